/*
 * Declares the abstract contract by which a vendor supplies its name, a vendor code, and public
 * keys chosen by index.
 */
package unnamed;

import java.security.PublicKey;

public abstract class LicenseVendor {

   public static final String VERSION_ID = "$Id";

   public abstract PublicKey getPublicKey( int keyIndex );

   public abstract String getVendorName();

   public abstract KeyData getVendorCode();
}
