/*
 * Holds key numbers in three int arrays: two primary, four secondary and two extra values, with
 * the extra values left zero unless the eight-argument constructor fills them.
 */
package unnamed;

public class KeyData implements Cloneable {
	public static final String	REVISION_TAG = "$Id";

	private static final short HEADER_LENGTH = 4;

	public static final short COUNT = 4;
	public KeyData(int id1, int id2, int req1, int req2, int req3, int req4)
	{
	   primary[0] = id1;
	   primary[1] = id2;
	   secondary = new int[4];
	   secondary[0] = req1;
	   secondary[1] = req2;
	   secondary[2] = req3;
	   secondary[3] = req4;
	   extra = new int[2];
	}

	/**
	 * This initializer runs before either constructor body, so those bodies can write into primary
	 * directly.
	 */
	public int[] primary = new int[2];

	public int[] secondary;

	public static final short LEVEL_MAJOR = 7;
	public static final short LEVEL_MINOR = 2;

	public int[] extra;

	public KeyData(
		int id1, int id2, 
		int req1, int req2, int req3, int req4,
		int ext1, int ext2)
	{
		this(id1, id2, req1, req2, req3, req4);
		extra[0] = ext1;
		extra[1] = ext2;
	}
}
