package unnamed;

public class FeatureFinder {

    public static final String revisionTag = "$Id";
    private static final boolean ENABLED = true;

    private static final int NO_MATCH = -1;
    private License featureInfo;
    private int fuzzyIndex;

    /**
     * Returns the next entry named feature, continuing after the entry returned by the previous
     * call on this instance. Once the end of the list is reached, every later call on this
     * instance returns null.
     */
    public final License findFeature(LicenseStatus status, String feature, int version, int licenseCount) {
        License match = null;
        License current;
        String seconds = "XXX";
        boolean exclusiveToNearest = false;


        if (status.featureData == null)
            License.loadLicenseFile(status);
        if ( (status.errorCode != -1) &&
             (status.errorCode != -2 ||
              status.errorCode != -30) &&
            status.errorCode != -61) {
            // Stays -5 unless a matching entry is found below.
            status.setErrorState(-5, 154, 0);
            // continue after the entry returned last time
            if (featureInfo == null) {
                featureInfo = status.featureData;
                current = featureInfo;
            } else {
                current = featureInfo;
            }

            if (fuzzyIndex == NO_MATCH)  {
                current = null;
            } else {
                while (current != null) {
                    // A port-line entry is returned for any name, whenever version is nonzero.
                    if (current.kind == License.PORT_HOST_KIND && version != 0) {
                        featureInfo = current.next;
                        if (featureInfo == null)
                            fuzzyIndex = NO_MATCH;
                        return current;

                    }
                    if (feature.equals(current.featureName) &&
                        (current.kind == License.FEATURE_KIND || current.kind == License.INCREMENT_KIND)) {

                        seconds = current.version;

                        if (exclusiveToNearest == false) {
                            match = current;
                            featureInfo = current.next;
                            if (featureInfo == null)
                                fuzzyIndex = NO_MATCH;
                        }
                        break;
                    }
                    current = current.next;
                }
            }
            // The error is cleared only when the matching entry's version compares at or above
            // "0".
            if (!seconds.equals("XXX") && ByteArrayCodec.compareVersions(status, seconds, "0") >= 0) {
                status.setErrorState(0, 155, 0);
            }

            return (match != null) ? match : match;
        } else {
            return null;
        }
    }

}
