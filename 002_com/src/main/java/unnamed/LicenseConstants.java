/*
 * Holds shared numeric codes, flag bits, sizes and key strings, plus one helper that appends text
 * to a file whose path comes from a named system property. Every constant is a compile-time value,
 * so classes that use one embed its value when they are compiled and must be recompiled to see a
 * change. The helper reads the property, opens the file for appending, writes, then closes it, and
 * prints any I/O error to standard error instead of throwing it.
 */
package unnamed;

import java.io.FileWriter;
import java.io.IOException;

public class LicenseConstants {

   public static final String VERSION_ID = "$Id";

   /**
    * Each error code is negative and equals the negated number in its name, but the sequence skips
    * values such as -6 and -19, so the names do not form a contiguous range.
    */
   public static final int ERR_1    = -1;
   public static final int ERR_2    = -2;
   public static final int ERR_3    = -3;
   public static final int ERR_4    = -4;
   public static final int ERR_5    = -5;
   public static final int ERR_7    = -7;
   public static final int ERR_8    = -8;
   public static final int ERR_9    = -9;
   public static final int ERR_10   = -10;
   public static final int ERR_11   = -11;
   public static final int ERR_12   = -12;
   public static final int ERR_13   = -13;
   public static final int ERR_14   = -14;
   public static final int ERR_15   = -15;
   public static final int ERR_16   = -16;
   public static final int ERR_17   = -17;
   public static final int ERR_18   = -18;
   public static final int ERR_20   = -20;
   public static final int ERR_21   = -21;
   public static final int ERR_22   = -22;
   public static final int ERR_23   = -23;
   public static final int ERR_24   = -24;
   public static final int ERR_25   = -25;
   public static final int ERR_30   = -30;
   public static final int ERR_31   = -31;
   public static final int ERR_33   = -33;
   public static final int ERR_35   = -35;
   public static final int ERR_42   = -42;
   public static final int ERR_44   = -44;
   public static final int ERR_47   = -47;
   public static final int ERR_48   = -48;
   public static final int ERR_50   = -50;
   public static final int ERR_52   = -52;
   public static final int ERR_57   = -57;
   public static final int ERR_58   = -58;
   public static final int ERR_59   = -59;
   public static final int ERR_60   = -60;
   public static final int ERR_61   = -61;
   public static final int ERR_71   = -71;
   public static final int ERR_77   = -77;
   public static final int ERR_83   = -83;
   public static final int ERR_86   = -86;
   public static final int ERR_87   = -87;
   public static final int ERR_88   = -88;
   public static final int ERR_89   = -89;
   public static final int ERR_114  = -114;
   public static final int ERR_115  = -115;
   public static final int ERR_116  = -116;

   /**
    * STATE, LEVEL and MODE values are small consecutive integers. The FLAG, OPT and BIT values are
    * single bits, with OPT_ZERO meaning no bit, so only these can be OR-ed together without
    * overlapping.
    */
   public static final int STATE_ZERO  = 0x0;
   public static final int STATE_ONE   = 0x1;
   public static final int STATE_TWO   = 0x2;
   public static final int STATE_THREE = 0x3;
   public static final int STATE_FOUR  = 0x4;
   public static final int FLAG_16384  = 0x4000;
   public static final int OPT_ZERO    = 0x000;
   public static final int OPT_ONE     = 0x001;
   public static final int OPT_TWO     = 0x002;
   public static final int OPT_FOUR    = 0x004;
   public static final int OPT_EIGHT   = 0x008;
   public static final int MODE_ONE    = 0x01;
   public static final int MODE_TWO    = 0x02;
   public static final int MODE_THREE  = 0x03;
   public static final int MODE_FOUR   = 0x04;
   public static final int FLAG_256    = 0x100;
   public static final int FLAG_512    = 0x200;
   public static final int FLAG_1024   = 0x400;
   public static final int LEVEL_ZERO  = 0;
   public static final int LEVEL_ONE   = 1;
   public static final int LEVEL_TWO   = 2;
   public static final int LEVEL_THREE = 3;
   public static final int LEVEL_FOUR  = 4;
   public static final int KIND_TWO    = 2;
   public static final int KIND_FOUR   = 4;
   public static final int DEFAULT_MINUS_ONE = -1;
   public static final int LIMIT_30    = 30;
   public static final int LIMIT_11    = 11;
   public static final int LIMIT_10    = 10;
   public static final String FEATURE_KEY   = "FEATURE";
   public static final String INCREMENT_KEY = "INCREMENT";
   public static final String SERVER_KEY    = "SERVER";
   public static final String USE_SERVER_KEY = "USE_SERVER";
   public static final int FLAG_2048   = 0x0800;
   public static final int COUNT_5     = 5;
   public static final int OFFSET_ZERO = 0;
   public static final int FLAG_64     = 0x40;
   public static final int FLAG_32     = 0x20;
   public static final int LIMIT_41    = 41;
   public static final int SIZE_10     = 10;
   public static final int SIZE_20     = 20;
   public static final int SIZE_32     = 32;
   public static final int SIZE_6      = 6;
   public static final int LENGTH_20   = 20;
   public static final int LENGTH_10   = 10;
   public static final int LENGTH_32   = 32;
   public static final int LENGTH_12   = 12;
   /**
    * This has the same value as LENGTH_20 but is a separate constant, so changing one leaves the
    * other as it is.
    */
   public static final int LENGTH_20_ALT = 20;
   public static final int PRIORITY_ONE = 1;
   public static final int PRIORITY_EIGHT = 8;
   /**
    * These two codes lie well outside the -1 to -116 range of the ERR_n codes above.
    */
   public static final int ERR_9999    = -9999;
   public static final int ERR_999     = -999;

   public final static String LICENSE_FILE_PROPERTY = "LM_LICENSE_FILE";
   public final static char   SEPARATOR_PLUS  = '+';

   public static final int OPTION_TWO = 2;
   /**
    * FLAG_32_ALT, FLAG_256_ALT and FLAG_512_ALT repeat the values of FLAG_32, FLAG_256 and
    * FLAG_512, and BIT_THIRTYTWO also equals 0x20, so one value can be reached by several names.
    */
   public final static int FLAG_32_ALT      = 0x20;
   public final static int FLAG_128         = 0x80;
   public final static int FLAG_256_ALT     = 0x100;
   public final static int FLAG_512_ALT     = 0x200;
   public final static int BIT_ONE    = 0x01;
   public final static int BIT_FOUR   = 0x4;
   public final static int BIT_EIGHT  = 0x8;
   public final static int BIT_SIXTEEN = 0x10;
   public final static int BIT_THIRTYTWO = 0x20;
   public final static int OPTION_TWO_ALT = 2;

   // Appends the text to the file named by the given system property, if that property is set
   public static void appendToPropertyFile( String keyPropName, String appendData ) {
      FileWriter fileWriter = null;
      // When the property is not set this is null, and the method then does nothing and creates no
      // file.
      String nativeValue = System.getProperty( keyPropName );
      if( nativeValue != null ) {
         try {
            // Passing true opens the file in append mode, which keeps the existing content and
            // adds the text at the end. The file is created if it is absent.
            fileWriter = new FileWriter( nativeValue, true );
            fileWriter.write( appendData );
         } catch( IOException ioExc ) {
            // Failures are only printed, so the caller has no exception or return value to tell
            // success from failure.
            System.err.println( ioExc.getMessage() );
         }
         // Closing has its own try so that it still runs after a write error. If the constructor
         // threw, fileWriter is still null and there is nothing to close.
         try {
            if( fileWriter != null )
               fileWriter.close();
         } catch( IOException ioExc ) {
            System.err.println( ioExc.getMessage() );
         }
      }
   }
}
