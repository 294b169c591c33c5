package unnamed;

/**
 * License codes and key checksums, computed from the vendor name, the vendor key and the license
 * line.
 */
public class Checksum {

   /**
    * Checks that a session has the vendor name and key its codes are computed from. A missing name
    * records -42 and missing key data -44 in the status.
    */
   public static void setup(LicenseStatus status, KeyData key, String vendorName) {
      if (vendorName == null || vendorName.length() == 0) {
         status.setErrorState(-42, 0, 0);
      } else if (key == null || key.primary == null || key.secondary == null) {
         status.setErrorState(-44, 0, 0);
      }
   }

   /**
    * Folds the characters of the name into one word, starting from the key's secondary words.
    */
   public static int compute(String name, KeyData key) {
      int sum = key.secondary[0] ^ key.secondary[1] ^ key.secondary[2] ^ key.secondary[3];
      for (int i = 0; i < name.length(); i++) {
         sum = ((sum << 5) | (sum >>> 27)) ^ name.charAt(i);
         sum *= 0x01000193;
      }
      return sum;
   }

   /**
    * The 20 hex digit code of a license line. The four date code digits stand at places 1, 3, 5
    * and 7, where DateCodec.extractCode reads them; the other sixteen come from a hash of the
    * line's feature, vendor, version, expiry, count and host id with the key words.
    */
   public static String sign(LicenseStatus status, License license, String code, KeyData key) {
      String line = new StringBuffer().append(license.featureName).append(" ").append(license.vendor)
            .append(" ").append(license.version).append(" ").append(license.expiration).append(" ")
            .append(license.count).append(" ").append(license.hostId == null ? "" : license.hostId.toString())
            .toString();
      long hash = ((long) key.primary[0] << 32) ^ (key.primary[1] & 0xffffffffL);
      for (int i = 0; i < line.length(); i++) {
         hash = (hash ^ line.charAt(i)) * 0x100000001b3L;
      }
      for (int i = 0; i < key.secondary.length; i++) {
         hash = (hash ^ key.secondary[i]) * 0x100000001b3L;
      }
      String digits = Long.toHexString(hash);
      while (digits.length() < 16) {
         digits = "0" + digits;
      }
      StringBuffer result = new StringBuffer();
      int next = 0;
      for (int i = 0; i < 20; i++) {
         if (i < 8 && i % 2 == 1 && i / 2 < code.length()) {
            result.append(code.charAt(i / 2));
         } else {
            result.append(digits.charAt(next++ % 16));
         }
      }
      return result.toString().toUpperCase();
   }
}
