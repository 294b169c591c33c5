/*
 * Holds the state of one license session: the license file name, key data, error codes, server and
 * feature lists, and a chain of byte buffers. The constructor allocates five BufferNode objects
 * linked through next and hands that chain to bufferQueue. It also allocates one spare node and a
 * flat buffer of the same size, fills default connection and checkout settings, and zeroes the
 * error codes. setErrorState stores three codes, getErrorMessage maps the negated main code into
 * ERROR_MESSAGES, and printError writes that text to standard output. Most fields are public with
 * no accessor; only state and callback also have getters and setters.
 */
package unnamed;

public class LicenseStatus {
   public static final String REVISION_TAG = "$Id";
   
   public static final int LEVEL_LIMIT = 7;
   public static final int PROTOCOL_VERSION = 2;

   /**
    * Filler for table slots that have no message, so getErrorMessage returns only the code suffix
    * for them.
    */
   public static final String EMPTY_STRING = "";
   
   /**
    * The constructor copies this into featureSettings.code.
    */
   public static final int CONNECT_TIMEOUT_CODE = 101;

   /**
    * The constructor copies this into status.
    */
   public static final int DEFAULT_STATUS = 102;

   public static final int SUCCESS_FLAG = 1;

   public int             status;

   // Status variables
   public int errorCode;

   /**
    * Created and given defaults in the constructor, so it is non-null right after construction.
    */
   public ConnState featureSettings;

   public CheckoutOptions checkoutOptions;

   /**
    * Filled from the second and third arguments of setErrorState; getErrorMessage shows
    * errorSubcode after the main code.
    */
   public int errorSubcode;
   public int errorDetail;
   public int errorSubcode2;

   public License   featureData;

   /**
    * One of the references that clearBuffers sets to null, together with servers, features,
    * featureData and cacheData.
    */
   public String hostNames[];

   public int retryCount;

   public int serverCount;

   public ConfigFileReader servers[];

   public String features[];   // Features requested.

   public static final int NO_INDEX = -1;
   /**
    * getErrorMessage compares the negated code with this value to detect the no-error case.
    */
   public static final int ZERO_INDEX = 0;

   /**
    * Holds the reference passed to the constructor, so later changes to that KeyData object show
    * up here.
    */
   public KeyData keyInfo;

   /**
    * Assigned twice in the constructor; the final value is a new String equal to the file name
    * argument.
    */
   public String licenseFile;

   /**
    * Used only while the constructor builds the chain, and left null once construction ends.
    */
   public BufferNode bufferHead;
   /**
    * After construction this is the first of the five chained nodes.
    */
   public BufferNode bufferQueue;   // Buffer queue
   /**
    * A separate node that is not linked into the chain.
    */
   public BufferNode spareBuffer;

   /**
    * BUFFER_SIZE (150) bytes, the same size as each node.
    */
   public byte[] buffer;

   public License    cacheData;

   public int counter;  

   public int active;

   public int lastByte;

   public SessionData session;

   // Flag bits
   public byte flags;
   /**
    * Single-bit masks for flags with values 1, 2, 4, 8 and 16, so all five fit in the byte.
    */
   public static final int FLAG_BIT0 = 1;
   public static final int FLAG_BIT1 = 2;
   public static final int FLAG_BIT2 = 4;
   public static final int FLAG_BIT3 = 8;
   public static final int FLAG_BIT4 = 16;

   public short portNumber; 

   public int serverFlags; 

   public int[] handles;

   public Feature handler;

   public LicenseVendor      callback; 

   /**
    * The constructor sets this to 1; getState and setState read and replace it with no check.
    */
   public int state;   // State flags

   public boolean connected;

   public int serverTimeout;

   public boolean queued;

   // Set once a checked license has been cached for this session
   public boolean verbose;

   // A failure that connect reports as 0, kept for getValueText
   public int licenseCount;

   // Retry rounds since the last successful heartbeat retry
   public int clientPort;

   // Time of the last retry round, in seconds; reset once counted
   public int connectionCount;

   // Window in minutes for counting reconnect times in handles
   public short shortValue;

   // The client that owns this session
   public LicenseClient license;

   // Error messages, indexed by the negated error code
   public static final String[] ERROR_MESSAGES = {

      EMPTY_STRING,
      "Cannot find license file",
      "Invalid license file syntax",
      "No server for this feature",
      "Licensed number of users already reached",  
      "No such feature exists",
      EMPTY_STRING,
      "No socket connection to license manager server", 
      "Invalid license key (inconsistent license key)", 
      "Invalid host", 
      "Feature has expired",
      "Invalid date format in license file",
      "Invalid returned data from license server", 
      "No SERVER lines in license file", 
      "Cannot find SERVER hostname in network database",
      "Cannot connect to license server", 
      "Cannot read data from license server",
      "Cannot write data to license server",
      "License server does not support this feature", 
      EMPTY_STRING,
      "License server busy (no majority)",
      "License file does not support this version",
      "Feature checkin failure detected at license server", 
      "License server temporarily busy (new server connecting)", 
      "Users are queued for this feature", 
      "License server does not support this version of this feature", 
      "Request for more licenses than this feature supports", 
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      "Cannot read license file",
      "Feature start date is in the future",
      EMPTY_STRING,
      "Bad encryption handshake with daemon", 
      EMPTY_STRING,
      "In the queue for this feature",
      "Feature database corrupted in daemon",
      "Duplicate selection mismatch for this feature",
      "User/host on EXCLUDE list for feature",
      "User/host not on INCLUDE list for feature",
      EMPTY_STRING,
      EMPTY_STRING,
      "Invalid parameter",
      EMPTY_STRING,
      "Invalid FLEXlm key data supplied", 
      EMPTY_STRING,
      EMPTY_STRING,
      "Clock setting check not available in daemon", 
      "FLEXlm platform not enabled", 
      EMPTY_STRING,
      "FLEXlm key data has expired", 
      EMPTY_STRING,  
      "FLEXlm vendor daemon did not respond within timeout interval",
      "Checkout request rejected by vendor-defined checkout filter",
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      "socket() call failed",
      EMPTY_STRING,
      "Message checksum failure", 
      "Server message checksum failure", 
      "Cannot read license file data from server",
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      "Invalid TZ environment variable",
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      "Bad version number - must be floating point number, with no letters",   
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      "Invalid PACKAGE line in license file", 
      "FLEXlm version of client newer than server", 
      EMPTY_STRING,
      EMPTY_STRING,
      "License object already in use", 
      "Checkout exceeds MAX specified in options file", 
      "System clock has been set back", 
      "This platform not authorized by license",
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      EMPTY_STRING,
      "SIGN= attribute required, but missing from license", 
      "Error in Public Key package",
      "CRO not supported for this platform"
   };

    
   /**
    * A null f_file makes the new String copy throw NullPointerException, after keyInfo, both
    * option objects and the buffers have already been set.
    */
   public LicenseStatus(String f_file, KeyData keys)
   {
      BufferNode ptr;
      BufferNode prev;
      int   errcode;
      int   errsubcode;
      int   errsubcode2;
      int   errdetail;
      int   i;
      // Length of the chain built below; each node holds 150 bytes, so the chain holds 750 bytes
      // in all.
      int   num_nodes = 5;

      // All codes start at zero, so the final setErrorState call leaves the object with no error
      // recorded.
      errcode =0;
      errsubcode = 0;
      errsubcode2 = 0;
      errdetail = 0;

   /*
    *    Copy the file name and key data
    */
      licenseFile = f_file;
      keyInfo = keys;
      featureSettings = new ConnState();
      checkoutOptions = new CheckoutOptions();

   /*
    *    Allocate a chain of buffer nodes
    */
      prev = null;
      // prev tracks the last node made: the first node becomes bufferHead, and each later node is
      // linked from its predecessor's next, so the list keeps creation order.
      for (i = 0; i < num_nodes; i++) {
	    ptr = new BufferNode();
	    if (prev == null) {
	       bufferHead = ptr;
	    } else {
	       (prev).next = ptr;
            }
 	    prev = ptr;
      }
             
   /*
    *    Initialize the transaction buffer
    */ 
      state = 1;
      // Moving the chain to bufferQueue and then clearing bufferHead leaves the chain reachable
      // only through bufferQueue.
      bufferQueue = bufferHead;
      bufferHead = null;

   /*
    *    Allocate the spare buffer
    */ 
      spareBuffer = new BufferNode();
   /*
    *    Initialize the state flags
    */ 
      status = DEFAULT_STATUS;
          
   /*
    *    Copy the file name
    */
      licenseFile = new String(f_file);
      retryCount = 0;

   /*
    *    Allocate a buffer
    */ 
      buffer = new byte [BufferNode.BUFFER_SIZE];
   /*
    *    Set sane defaults
    */
      featureSettings.code = CONNECT_TIMEOUT_CODE;
      featureSettings.version = 1;
      featureSettings.mode = 1;
      featureSettings.attempts = 3;
      featureSettings.interval = 7200;

     
      checkoutOptions.pollTimeout = 120;
      checkoutOptions.retryInterval = 60;
      checkoutOptions.maxRetries = 5;
      checkoutOptions.graceTime = 10;
      checkoutOptions.bufferSize = 1;
      // options starts at 0 in a fresh CheckoutOptions, so after these two ORs it is 0x06, with
      // OPT_CHECK_HOST and every debug bit still clear.
      checkoutOptions.options |= CheckoutOptions.OPT_CHECK_USER;
      checkoutOptions.options |= CheckoutOptions.OPT_NO_CACHE;
 
      // With every code zero, isSuccess returns true and getErrorMessage reports No Error right
      // after construction.
      setErrorState(errcode, errsubcode2, errsubcode );
   }

   /** 
    * Set the error state for the license object.
    *
    * @param  errcode  Error Code
    * @param  errsubcode  Secondary Code
    * @param  errdetail  Tertiary Code
    */
   public final void setErrorState (
      int   errcode,
      int   errsubcode, 
      int   errdetail
      ) {  
      // Each call overwrites all three codes; errorSubcode2 keeps whatever value it had.
      errorCode     = errcode;
      errorSubcode  = errsubcode;
      errorDetail   = errdetail;
   }

   /**
    * Returns the state value of the object.
    */
   public int getState()
   {
      return state;
   }

   /** 
    * Retrieves the callback of the object.
    */
   public LicenseVendor getCallback()
   {
      return callback;
   }

   public final void clearBuffers()
   {
      // Clears these references so the data can be reclaimed if nothing else holds it; the buffer
      // chain, option objects and error codes stay in place.
      features = null;
      hostNames = null;
      servers = null;
      featureData = null;
      cacheData = null;
   }

   public final String getErrorMessage()
   {
      // error keeps the signed code for the suffix, while idx holds its negation for the table
      // lookup.
      int error = errorCode;
      int    idx;
      String    errMsg;

      // Error codes are negative, so for example errorCode -4 gives idx 4 and the text Licensed
      // number of users already reached.
      idx = -1 * errorCode;

      // A positive code gives a negative idx and falls through to Error out of Range, as does any
      // negative code whose negation reaches the table length.
      if ( idx > 0 && idx < ERROR_MESSAGES.length ) {
         // Slots that hold EMPTY_STRING yield an empty text, so the result shows only the code
         // pair.
         errMsg = ERROR_MESSAGES[ idx ];
      } else if ( idx == ZERO_INDEX ) {
      /*
      ** NO ERROR
      */
         errMsg = "No Error";
      } else {
         errMsg = "Error out of Range";
      }
     
      // Appends the signed main code and errorSubcode, so code -4 with subcode 0 gives Licensed
      // number of users already reached(-4,0) followed by a newline.
      errMsg = new StringBuffer(errMsg).append("(").append(error).append(",").append(errorSubcode).append(")").append("\n").toString();
      return errMsg;
   }

   public final void printError(String    userMsg)
   {
      String errMsg;

      errMsg = getErrorMessage();
      // String.valueOf turns a null userMsg into the text null instead of throwing, and the
      // message already ends in a newline, so print adds none.
      errMsg = new StringBuffer(String.valueOf(userMsg)).append(" ").append(errMsg).toString();
      System.out.print(errMsg);
      return;
   }

   /** Determines whether operation was successful or not.
    *
    * @return  True if successful, otherwise False.
    */
   public final boolean isSuccess()
   {
      // Only a zero main code counts as success; the subcodes are not checked.
      return (errorCode == 0);
   }

   public void setState(int state) {
      this.state = state;
   }

   public void setCallback(LicenseVendor callback) {
      this.callback = callback;
   }
}
