/*
 * Verifies ECDSA signatures over license data through the Certicom security provider.
 * getProviderName registers the provider with the JCA and caches its name in a static field;
 * verifySignature needs that name, maps a strength to a curve, sets the Certicom SystemConfig,
 * rebuilds the vendor's public key and runs a Signature check. Every failure prints a message and
 * returns -1, the same value as a signature that does not match. Two print helpers dump byte
 * arrays as hex.
 */
package unnamed;

import com.certicom.ecc.jcae.Certicom;
import com.certicom.ecc.system.SystemConfig;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * ECDSA signature verification using the Certicom provider.
 *
 * Curve selection by strength:
 *   2 → sect113r1, 3 → ec163a02, 4 → ec239a03
 */
public class SignatureVerifier {

    public static final String revisionId = "$Id";

    /**
     * Null until a registration succeeds; once set, later calls return it without adding another
     * provider.
     */
    public static String providerName;
    public static final String ALGORITHM_ECDSA = "ECDSA";

    /**
     * Return the Certicom provider name, registering it if not already done.
     *
     * @return provider name, or null if it could not be registered
     */
    public static String getProviderName() {
        if (providerName != null) {
            return providerName;
        }
        Provider certicomProvider = new Certicom();
        // Security.addProvider returns -1 when a provider of the same name is already installed,
        // so this also yields null then, and because the name stays uncached every later call
        // tries again.
        if (Security.addProvider(certicomProvider) < 0) {
            return null;
        }
        providerName = certicomProvider.getName();
        return providerName;
    }

    /**
     * Verify an ECDSA signature over a data buffer using a vendor's public key.
     *
     * @param dateModified  data bytes to verify (excludes signature)
     * @param signature     raw signature bytes
     * @param vendor        vendor record whose public key is used
     * @param strength      crypto strength (2=sect113r1, 3=ec163a02, 4=ec239a03)
     * @return 0 if signature valid, -1 on any failure
     */
    public static int verifySignature(byte[] dateModified, byte[] signature, LicenseVendor vendor, int strength) {
        String provider = getProviderName();
        if (provider == null) {
            System.out.println("No Certicom module available");
            return -1;
        }

        // An unsupported strength returns -1 before SystemConfig is touched; for example strength
        // 3 selects "ec163a02".
        String curveName;
        switch (strength) {
            case 2:
                curveName = "sect113r1";
                break;
            case 3:
                curveName = "ec163a02";
                break;
            case 4:
                curveName = "ec239a03";
                break;
            default:
                System.out.println(new StringBuffer("No curve available for strength ").append(strength).toString());
                return -1;
        }

        // The curve and encoding settings go on the object returned by getConfig before the vendor
        // key is decoded below.
        SystemConfig config = SystemConfig.getConfig();
        config.setCurve(curveName);
        config.setConformance(16);
        config.setPtCompression(2);
        config.setFormat(10);

        Key vendorKey = vendor.getPublicKey(strength);
        if (vendorKey == null) {
            System.out.println(new StringBuffer("No public key availble for strength ").append(strength).toString());
            return -1;
        }

        // The vendor key is turned back into its X.509 encoding and decoded by an ECDSA
        // KeyFactory; that factory comes from whichever installed provider offers ECDSA, while the
        // Signature below names the Certicom provider explicitly.
        byte[] keyBytes = vendorKey.getEncoded();
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory;
        try {
            keyFactory = KeyFactory.getInstance(ALGORITHM_ECDSA);
        } catch (NoSuchAlgorithmException e) {
            System.out.println("KeyFactory NoSuchAlgorithmException");
            return -1;
        }

        PublicKey publicKey;
        try {
            publicKey = keyFactory.generatePublic(keySpec);
        } catch (InvalidKeySpecException e) {
            System.out.println("KeyFactory InvalidKeySpecException");
            return -1;
        }

        try {
            Signature sig = Signature.getInstance(ALGORITHM_ECDSA, provider);
            sig.initVerify(publicKey);
            sig.update(dateModified);
            // Only the bytes in dateModified are hashed, so the caller must pass the signed data
            // with the signature already stripped off.
            return sig.verify(signature) ? 0 : -1;
        } catch (NoSuchProviderException e) {
            System.out.println("NoSuchProviderException");
            return -1;
        } catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException");
            return -1;
        } catch (InvalidKeyException e) {
            System.out.println("InvalidKeyException");
            return -1;
        } catch (SignatureException e) {
            System.out.println("SignatureException");
            return -1;
        }
    }

    /**
     * For example label "sig" with bytes {1, -1} prints "sig = { 1 ff  }", with two spaces because
     * each byte is followed by one.
     */
    public static void printLabeledHex(String label, byte[] bytes) {
        System.out.print(new StringBuffer(String.valueOf(label)).append(" = { ").toString());
        printHexBytes(bytes);
        System.out.println(" }");
    }

    public static void printHexBytes(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            // Masking with 255 keeps negative bytes positive; the hex has no padding, so 0x0A
            // prints as "a" and 0xF0 as "f0".
            System.out.print(Integer.toString(data[i] & 255, 16));
            System.out.print(" ");
        }
    }
}
