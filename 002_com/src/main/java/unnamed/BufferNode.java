/*
 * Fixed 150-byte data node that links through next into singly linked lists.
 */
package unnamed;

public class BufferNode {
   public static final String REVISION_TAG = "$Id";

   public BufferNode next;
   public byte[] data;
   public static final int BUFFER_SIZE = 150;

   public BufferNode()
   {
      data = new byte[BUFFER_SIZE];
   }
}
