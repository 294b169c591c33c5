/*
 * A named entry with type, count and limit, chained through next into lists.
 */
package unnamed;

public class FeatureEntry {
   public static final String REVISION_TAG = "$Id";

   public String  name;
   public HostId  type;
   public FeatureEntry next;
   public int count;
   public int limit;

   public void reset()
   {
   }
}
