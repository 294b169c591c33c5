package myUtils.maths;

public class NewMath {

	/**
	 * Maps v linearly from [srcMin, srcMax] to [dstMin, dstMax].
	 */
	public static double Scale(double srcMin, double srcMax, double v, double dstMin, double dstMax) {
		return dstMin + (v - srcMin) * (dstMax - dstMin) / (srcMax - srcMin);
	}
}
