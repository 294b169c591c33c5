package unnamed;

public class CheckoutOptions {
   public static final String REVISION_TAG = "$Id";

   public short priority;
   public String userName;
   public short portShort; 
   public short flagShort; 

   public int pollTimeout;

   public int retryInterval;

   public int maxRetries;

   public int graceTime;

   public String hostName;
   public short level;

   public int bufferSize;

   public int sequence;

   // Version asked for when a server redirects the login
   public int versionMajor;
   public int versionMinor;

   // Nonzero skips the login exchange, so login fails
   public int skipCheck;

   // Option bits, see the OPT_ constants
   public int options;

   /**
    * Bits combined into the options field. Check and cache bits sit in the low byte, and debug
    * bits sit above it.
    */
   public static final int OPT_CHECK_HOST = 0x01; 

   public static final int OPT_CHECK_USER = 0x02;
   public static final int OPT_NO_CACHE = 0x04;
  
   /* DEBUG FLAGS */
   public static final int OPT_LOG = 0x100;
   public static final int OPT_TRACE = 0x800;
   public static final int OPT_DEBUG = 0x1000;
}
