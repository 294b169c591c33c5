package unnamed;

import java.util.Date;

/**
 * License date encoding.
 *
 * The date is stored in 4 hex characters:
 * bits 15-9 = year offset from 1900, bits 8-5 = month (0-indexed), bits 4-0 = day.
 *
 * The 4 characters are taken from positions [1], [3], [5], [7] of a 20-character body.
 */
public class DateCodec {

    public static final String revisionId = "$Id";

    private static String[] monthNames = new String[]{"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
    private static String hexDigitsUpper = "0123456789ABCDEF";
    private static String hexDigitsLower = "0123456789abcdef";
    public int day;
    public int month;
    public int year;
    public int epochSeconds;

    /**
     * Capture current date/time from system clock.
     * Note: uses deprecated {@code Date.getDate()/getMonth()/getYear()}.
     */
    public DateCodec() {
        Date now = new Date();
        this.day   = now.getDate();
        this.month = now.getMonth();   // 0-indexed, matches month table
        this.year  = now.getYear();
        long ms = now.getTime();
        this.epochSeconds = (int) (ms / 1000L);
    }

    /**
     * Format a 4-hex-char date code to a human-readable date string.
     *
     * @param hexCode 4 hex characters
     * @return formatted date string like "31-dec-2025", or "1-jan-2025" if invalid
     */
    public static String formatDate(String hexCode) {
        if (!isValidHexCode(hexCode)) {
            return "1-jan-2025";
        }

        int encoded;
        try {
            encoded = Integer.parseInt(hexCode, 16);
        } catch (NumberFormatException e) {
            return null;
        }

        int rawYear = (encoded >> 9) & 127;
        if (rawYear > 99) {
            rawYear += 1900;
        }
        int rawMonth = (encoded >> 5) & 15;
        int rawDay = encoded & 31;
        String monthName = monthNames[rawMonth];
        return new String(new StringBuffer(String.valueOf(rawDay)).append("-").append(monthName).append("-").append(rawYear).toString());
    }

    /**
     * Check whether the current date is not after the expiry date given as "day-mon-year".
     * Returns 0 if the license is still valid (today <= expiry) or the year is 0.
     * Treats expiry as valid through end of that day.
     *
     * Note on year: Date.getYear() returns years-since-1900 already, so a year of 1900 or
     * more is reduced by 1900 before comparing.
     *
     * @return 0 if valid, otherwise the error code recorded in {@code licenseStatus}
     */
    public static int checkExpiry(LicenseStatus licenseStatus, String dateStr) {
        String[] parts = new String[3];
        License.tokenize(dateStr, parts, 3, '-');

        int expiryDay = 1;
        int expiryYear = 1;
        try {
            expiryYear = Integer.parseInt(parts[2]);
            expiryDay  = Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {}

        if (expiryYear == 0) {
            return 0;
        }
        if (expiryYear >= 1900) {
            expiryYear -= 1900;
        }

        DateCodec today = new DateCodec();
        int expiryMonthIndex = monthIndex(parts[1]);
        if (expiryMonthIndex == -1) {
            licenseStatus.setErrorState(-11, 31, 0);
        } else {
            int todayDays  = (today.year * 372) + (today.month * 31) + today.day;
            int expiryDays = (expiryYear * 372) + (expiryMonthIndex * 31) + expiryDay;
            if (todayDays <= expiryDays) {
                return 0;
            }
            licenseStatus.setErrorState(-10, 32, 0);
        }
        return licenseStatus.errorCode;
    }

    /**
     * Extract the 4-char date hex code from fixed positions in the license body.
     * Positions: [1], [3], [5], [7] (0-indexed). Returns "8c21" unless the body has 20 characters.
     */
    public static String extractCode(String body) {
        char[] chars = new char[4];
        if (body == null || body.length() != 20) {
            return "8c21";
        }
        chars[0] = body.charAt(1);
        chars[1] = body.charAt(3);
        chars[2] = body.charAt(5);
        chars[3] = body.charAt(7);
        return new String(chars);
    }

    public static boolean isValidHexCode(String s) {
        if (s.length() != 4) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            String ch = s.substring(i, i + 1);
            int place = hexDigitsUpper.indexOf(ch);
            if (place == -1) {
                place = hexDigitsLower.indexOf(ch);
            }
            if (place == -1) {
                return false;
            }
        }
        return true;
    }

    private static int monthIndex(String name) {
        for (int i = 0; i < monthNames.length; i++) {
            if (name.equalsIgnoreCase(monthNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns 0 if today is on or after the date encoded in {@code hexCode};
     * otherwise records an error in {@code licenseStatus} and returns its error code.
     */
    public static int checkDateHex(LicenseStatus licenseStatus, String hexCode) {
        if (!isValidHexCode(hexCode)) {
            licenseStatus.setErrorState(-11, 244, 0);
            return licenseStatus.errorCode;
        }
        int encoded;
        try {
            encoded = Integer.parseInt(hexCode, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
        int expiryYear  = (encoded >> 9) & 127;
        int expiryMonth = (encoded >> 5) & 15;
        int expiryDay   = encoded & 31;
        DateCodec today = new DateCodec();
        if (today.month == -1) {
            licenseStatus.setErrorState(-11, 33, 0);
        } else {
            long todayDays  = (today.year * 372) + (today.month * 31) + today.day;
            long expiryDays = (expiryYear * 372) + (expiryMonth * 31) + expiryDay;
            if (todayDays >= expiryDays) {
                return 0;
            }
            licenseStatus.setErrorState(-31, 34, 0);
        }
        return licenseStatus.errorCode;
    }
}
