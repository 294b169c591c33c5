package unnamed;

/**
 * Encoding and decoding integers to byte arrays — in ASCII decimal, little-endian binary, and hex.
 * Also compares version strings.
 */
public class ByteArrayCodec {

    public static final String revisionId = "$Id";

    /**
     * Copy the characters of {@code s} as bytes into {@code buf} starting at {@code offset},
     * stopping once the character index exceeds {@code maxIndex}.
     */
    public static void writeAsciiString(byte[] buf, int offset, String s, int maxIndex) {
        int length = s.length();
        if (length < 1) {
            return;
        }
        for (int i = 0; i < length; i++) {
            if (i > maxIndex) {
                return;
            }
            buf[offset + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Write {@code value} as a null-terminated decimal ASCII string into {@code buf}
     * starting at {@code offset}: [optional '-', digits…, 0x00].
     */
    public static void writeDecimalString(byte[] buf, int offset, int value) {
        String s = String.valueOf(value);
        for (int i = 0; i < s.length(); i++) {
            try {
                buf[offset + i] = (byte) s.charAt(i);
            } catch (StringIndexOutOfBoundsException ignored) {}
        }
        buf[offset + s.length()] = 0;  // null terminate
    }

    /**
     * Write a 4-byte little-endian binary integer into {@code buf[offset..offset+3]}.
     */
    public static void writeIntLittleEndian(byte[] buf, int offset, int value) {
        int v = value;
        for (int i = 0; i < 4; i++) {
            buf[offset + i] = (byte) (v & 0xFF);
            v >>= 8;
        }
    }

    /**
     * Compare two dotted version strings.
     * Format: {@code "MajorStr.MinorStr"} — splits at first '.', compares the left part numerically;
     * if equal, strips trailing zeros from the right parts and compares them as strings.
     * Returns negative if {@code v1 < v2}, 0 if equal, positive if {@code v1 > v2}.
     * Returns 1 if either string cannot be parsed.
     */
    public static int compareVersions(LicenseStatus licenseStatus, String v1, String v2) {
        if (v1.equals(v2)) {
            return 0;
        }
        int result = 1;
        try {
            int dot = v1.indexOf(46);
            String hundredth1;
            int tenth1;
            if (dot == -1) {
                hundredth1 = "";
                tenth1 = Integer.parseInt(v1);
            } else {
                hundredth1 = v1.substring(dot + 1);
                tenth1 = Integer.parseInt(v1.substring(0, dot));
            }
            int dot2 = v2.indexOf(46);
            String hundredth2;
            int tenth2;
            if (dot2 == -1) {
                hundredth2 = "";
                tenth2 = Integer.parseInt(v2);
            } else {
                hundredth2 = v2.substring(dot2 + 1);
                tenth2 = Integer.parseInt(v2.substring(0, dot2));
            }
            result = tenth1 - tenth2;
            if (result == 0) {
                while (hundredth1.endsWith("0")) {
                    hundredth1 = hundredth1.substring(0, hundredth1.length() - 1);
                }
                while (hundredth2.endsWith("0")) {
                    hundredth2 = hundredth2.substring(0, hundredth2.length() - 1);
                }
                result = hundredth1.compareTo(hundredth2);
            }
        } catch (NumberFormatException e) {
            System.out.println(e);
        } catch (StringIndexOutOfBoundsException e) {
            System.out.println(e);
        }
        return result;
    }

    /**
     * Write a hex-encoded string of {@code value} (lowercase) then a null byte.
     */
    public static void writeHexString(byte[] buf, int offset, int value) {
        String s = Integer.toHexString(value);
        int len = s.length();
        for (int i = 0; i < len; i++) {
            try {
                buf[offset + i] = (byte) s.charAt(i);
            } catch (StringIndexOutOfBoundsException ignored) {}
        }
        buf[offset + len] = 0;  // null terminate
    }

    public static int readInt(byte[] buf, int offset) {
        return ByteArrayCodec.readAsciiInt(buf, offset);
    }

    /**
     * Read an ASCII decimal integer starting at {@code buf[offset]}.
     * Handles an optional leading '-'. Stops at the first non-digit byte.
     * Returns {@link Integer#MIN_VALUE} if no number can be parsed.
     */
    public static int readAsciiInt(byte[] buf, int offset) {
        int pos = offset;
        boolean neg = false;
        String digits = new String("0123456789");
        if (buf[pos] == 45) {
            neg = true;
            pos++;
        }
        int end = pos;
        while (digits.indexOf((char) buf[end]) != -1) {
            end++;
        }
        String numStr;
        try {
            numStr = new String(buf, 0, pos, end - pos);
        } catch (StringIndexOutOfBoundsException e) {
            return Integer.MIN_VALUE;
        }
        int value;
        try {
            value = Integer.parseInt(numStr);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
        if (neg) {
            value *= -1;
        }
        return value;
    }
}
