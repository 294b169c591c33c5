package com.telvovio;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class prints the version of an IMSL installation.
 *
 **/
public class Version {
    private static boolean licensed;
    private static int licenseCheck = 0;
    private static boolean licenseManaged;

    static {
        try {
            // Messages.check(0) returns 2 at once for index 0, so licenseCheck becomes 2, licensed
            // true and licenseManaged false; a LicenseManagerException would leave licensed false.
            licenseCheck = Messages.check(0);
            licensed = true;
        } catch (LicenseManagerException e) {
            licensed = false;
        }
        licenseManaged = licenseCheck != 2;
    }

    public Version() {
    }
    public static void main(String[] argv) throws ParseException {
        printVersionEntry("copyright", null);
        printSystemInfo();
        printPackageInfo();
        printVersionEntry("isLicenseManaged", new Boolean(licenseManaged));
        printVersionEntry("isLicenseValid", new Boolean(licensed));
    }
    
    private static void printProperty(String key) {
        System.out.println(key + ": " + System.getProperty(key));
    }

    private static void printVersionEntry(String key, Object arg) {
        System.out.println(Messages.formatMessage("com.telvovio.ErrorMessages",
                                     "version." + key,
                                     new Object[] { arg }));
    }

    private static void printSystemInfo() {
        System.getProperties();
        printProperty("os.name");
        printProperty("os.arch");
        printProperty("os.version");
        printProperty("java.vendor");
        printProperty("java.compiler");
    }

    private static void printPackageInfo() throws ParseException {
        Package p = Package.getPackage("com.telvovio");
        // Manifest attributes that are absent come back null and print as the text null.
        System.out.println("SpecificationTitle: " + p.getSpecificationTitle());
        System.out.println("SpecificationVendor: " + p.getSpecificationVendor());
        System.out.println("SpecificationVersion: " + p.getSpecificationVersion());
        System.out.println("ImplementationTitle: " + p.getImplementationTitle());
        System.out.println("ImplementationVendor: " + p.getImplementationVendor());
        String version = p.getImplementationVersion();
        if(version != null) {
            // The implementation version must be 'build', then yyyyMMdd, a colon and HHmm;
            // otherwise parse throws ParseException out of main.
            Date d = new SimpleDateFormat("'build'yyyyMMdd':'HHmm").parse(version);
            System.out.println("ImplementationDate: " + version + " (" + d + ")");
        }
    }
}
