package unnamed;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * One entry of the license list: a FEATURE or INCREMENT line from a license source, or a port-line
 * entry that stands for a whole source. Entries are chained through next and previous, starting at
 * status.featureData.
 */
public class License {
    public final static String revisionTag = "$Id";

    public static final short FEATURE_KIND = 0;
    public static final short INCREMENT_KIND = 1;
    public static final short PORT_HOST_KIND = 100;
    public static final short UNKNOWN_KIND = 9999;
    public short kind;

    public String featureName;
    public String version;
    public String vendor;
    public String expiration;
    public String startDate;
    public int count;
    public String code;
    public static final String PORT_AT_HOST_MARKER = "PORT_AT_HOST_PLUS   ";

    public FeatureEntry servers;
    public int fileIndex;

    public String vendorString;
    public HostId hostId;


    public int flags;
    public int dupGroup;
    public int overdraft;
    public int checksum;
    public int supersedeFlags;
    public int typeFlags;
    public String[] supersedes;
    public int suiteDupGroup;

    public String vendorInfo;
    public String distInfo;
    public String userInfo;
    public String assetInfo;
    public String issuer;
    public String notice;
    public String serialNumber;
    public String issued;

    public int userCount;
    public int minimum;
    public int hostCount;
    public String[] platforms;

    public byte flag;

    public byte entryKind;
    public static final byte STATUS_NONE = 0;
    public static final byte STATUS_READ = 1;
    public static final byte STATUS_SERVER = 2;
    public static final byte STATUS_PORT = 3;
    public static final byte STATUS_HOST = 4;
    public byte state;

    public String signature;

    public License next;
    public License previous;


    public static String[] keywords = {"VENDOR_STRING",
                                    "HOSTID",
                                       "CAPACITY",
                                       "DUP_GROUP",
                                       "HOST_BASED",
                                    "ISSUED",
                                    "ISSUER",
                                    "MINIMUM",
                                    "NOTICE",
                                       "OVERDRAFT",
                                       "PLATFORMS",
                                    "SN",
                                    "SUITE_DUP_GROUP",
                                       "SUPERSEDE",
                                       "USER_BASED",
                                   "asset_info",
                                    "ck",
                                   "dist_info",
                                   "user_info",
                                   "vendor_info",
                                   "START",
                                    "SIGN"};


    /**
     * Matches only when the text before '=' equals a keyword exactly, case included. For example,
     * "SN=12" gives "SN", while "SNX=1" and "sn=1" give null.
     */
    public static String matchKeyword(String arg) { // arg "keyword=[value]"
        String result = null;
        boolean found = false;
        int i = 0;
        while (found == false && i < keywords.length) {
            // match on everything before the =
            int tmp;
            if ( (tmp = arg.indexOf('=')) == -1)
                tmp = arg.length();
            if (arg.substring(0,tmp).equals(keywords[i]) ) {
                result = keywords[i];
                found = true;
            }
            ++i;
        }
        return result; // null if no keywords in arg match the input string
    }


    /**
     * Only the ASCII digits 0 to 9 count.
     */
    public static boolean isDigit(char match) {
        boolean result = true;
        if ("0123456789".indexOf(match) == -1 ) {
            result = false;
        }
        return result;
    }


    /**
     * Appends the entries of one source to the tail of status.featureData and returns how many
     * were added. A port line counts as one entry. fileIndex is the position of the source in the
     * path list.
     */
    public static int readLicenseLines (LicenseStatus status,  ConfigFileReader server, FeatureEntry server_list, int fileIndex) {

        int count = 0;
        License current, last;
        String one_line;

        // find the last feature known so far, new entries are appended after it
        if (status.featureData != null) {
            current = status.featureData;
            while (current.next != null )
                current = current.next;
            last = current;
        } else {
            last = null;
        }

        if (server.state == ConfigFileReader.STATE_REMOTE) {
            // a remote source has no lines to read, only a port line is added
            count = addPortLine(status, last, server_list, fileIndex);
        } else {
            // read the whole file in one pass
            server.seekTo(0);
            while( (one_line = server.readLogicalLine()) != null) {
                if (one_line.length() == 0) {
                    continue;
                }

                char first = '\0';
                try {
                    first = one_line.charAt(0);
                } catch (StringIndexOutOfBoundsException e) {
                    // will not cause a problem for the logic below
                }

                // skip lines that hold only a carriage return
                if ( first == '\r') {
                    continue;
                }

                // a "+" line or a USE_SERVER line replaces the rest of the file by a port line
                if ((status.checkoutOptions.options & 2) != 0 &&
                    (first == '+' || one_line.equals("USE_SERVER") ) ) {
                    count = addPortLine(status, last, server_list, fileIndex);
                    break; // jump out of while loop
                }

                License feature = new License();

                // Lines that are neither FEATURE nor INCREMENT, or that fail to parse, are dropped
                // without being counted. A failure may still leave an error in status.
                if (parseFeatureLine(status, one_line, feature, server) ) {
                    feature.entryKind = 0;
                    feature.servers = server_list;
                    feature.fileIndex= fileIndex;

                    ++count; // added one more license

                    // set up the list
                    feature.previous = last;
                    if (last != null) {
                        last.next = feature;
                    }
                    else {
                        status.featureData = feature;
                    }
                    last = feature;
                }
            } //while each line
        }
        return count;
    }


    /**
     * Splits the license path at the platform path separator, opens every piece, and reads its
     * servers and features. For example, "a.dat:b.dat" on a ':' platform gives portNumber 2.
     * Returns status.errorCode.
     */
    public static int loadLicenseFile(LicenseStatus status) {

        String server_and_license = null;
        String path_env = null;
        char path_delim = ':';
        int countHostsRead = 0;
        int status_unused = 0;
        FeatureEntry[] server_list = null;
        status.setErrorState(0, 59, 0);

        try {
            path_env = System.getProperty("path.separator");
        } catch (SecurityException et) {
            path_delim = ':';
        }
        if (path_env != null) {
            path_delim = path_env.charAt(0);
        }

        if (server_and_license == null) {
            if (status.checkoutOptions.flagShort != 0)
                server_and_license = status.checkoutOptions.hostName;
        }

        if (server_and_license == null) {
            // default license file location, chosen by the path separator of the platform
            String dir_sep;
            dir_sep = File.separator;
            // A ':' separator selects the Unix-style default file; any other separator selects the
            // drive-letter form.
            if (path_delim == ':') {
                server_and_license =   new StringBuffer(String.valueOf(dir_sep)).append("usr").append(dir_sep).append("local").append(dir_sep).append("flexlm").append(dir_sep).append("licenses").append(dir_sep).append("license.dat").toString();
            } else {
                server_and_license =    new StringBuffer("C:").append(dir_sep).append("FLEXLM").append(dir_sep).append("LICENSE.DAT").toString();
            }
        }
        status.clearBuffers();
        status.portNumber= 1;

        int pc = 0;
        // One source for the whole string plus one for every separator. For example, "x:y:z" gives
        // 3.
        for (pc=0; pc<server_and_license.length(); pc++) {
            if (server_and_license.charAt(pc) == path_delim)
                ++status.portNumber;
        }

        status.hostNames = new String[status.portNumber];
        status.servers= new ConfigFileReader[status.portNumber];
        if (status.portNumber != 1) {
            for (int hn=0, param=0; hn < status.portNumber; ++hn) {
                try {
                    status.servers[hn] = new ConfigFileReader();
                    if (hn != 0) {
                        status.servers[hn - 1].next = status.servers[hn];
                    }
                    // Consecutive separators produce an empty host name for that slot. The last
                    // piece has no separator after it and takes the rest of the string.
                    int end_mark = server_and_license.indexOf(path_delim, param);
                    if (end_mark == -1) {
                        status.hostNames[hn] = server_and_license.substring(param);
                    } else {
                        status.hostNames[hn] = server_and_license.substring(param, end_mark);
                    }
                    param = end_mark + 1;
                } catch (StringIndexOutOfBoundsException e) {
                }
            }
        } else { //portNumber == 1
            status.hostNames[0] = server_and_license;
            // single curly braces, single iteration inside
            for (int hn=0; hn<1; ++hn) {
                status.servers[hn] = new ConfigFileReader();
            }
        }

        status.retryCount = 0;
        for (int hn = 0; hn < status.portNumber; ++hn) {
            int i;

            // Five entries per source, which matches the limit of five SERVER lines in
            // parseServerList.
            server_list = new FeatureEntry[5];

            for (i=0; i<5; ++i) {
                server_list[i]  = new FeatureEntry();
            }

            ConfigFileReader server = status.servers[hn];
            status_unused = server.open(status.hostNames[hn]);

            if (status_unused == 0) {
                ++countHostsRead;
                // A source with no SERVER lines sets -13. That is cleared here so its feature
                // lines are still read.
                FeatureEntry first_server = parseServerList(status, server, server_list);
                if (status.errorCode == -13) {
                    status.setErrorState(0, 61, 0);
                }
                // retryCount is the running source index, so every entry records which path piece
                // it came from.
                License.readLicenseLines(status, server, first_server, status.retryCount);
                if (server.state == ConfigFileReader.STATE_OPEN) {
                    server.close();
                }

            } else if (status.errorCode == 0) {
                status.setErrorState(-1, 62, 0);
            }
            ++status.retryCount;
        }
        status.retryCount = 0;
        // Reading at least one source is treated as success when the only error left is -1 or -61.
        if ( (countHostsRead != 0) && (status.errorCode == -1 || status.errorCode == -61) ) {
            status.setErrorState(0, 63, 0);
        }
        return status.errorCode;
    }

    // reads the SERVER lines, or the comma separated port@host list of a remote source,
    // and returns the first server of the chain
    private static FeatureEntry parseServerList(LicenseStatus status, ConfigFileReader server, FeatureEntry[] server_list) {
        int site = -1;
        String one_line = null;

        if (server.state != ConfigFileReader.STATE_REMOTE) {
            while ( (one_line = server.readLogicalLine()) != null) {
                if (one_line.length() == 0)  {
                    continue; // go wait for the next newline
                }
                else {
                    // A failed parse writes into the same slot that the next SERVER line will use,
                    // so only valid servers stay chained.
                    if (parseServerLine(status, one_line, server_list[site+1]) != 0) {

                        site++; // keep count of the number of valid servers
                        if (site > 0) {
                            server_list[site-1].next = server_list[site];
                        }

                        // no room for more servers
                        if (site == 4) {
                            break;
                        }
                    }
                }
            }
        } //if server.state != STATE_REMOTE)
        else {
            char ch;
            String line_bites = server.location;
            int i=0;
            int last_read_invalid = 0;

            site++;
            do {
                ch = '\0';
                try {
                    ch = line_bites.charAt(i);
                } catch (StringIndexOutOfBoundsException e) {
                }
                // The plus sign is skipped only at the start of a clause.
                if (ch == '+') {
                    // skip a leading plus sign
                    ++i;
                }
                String server_line = null;
                int next = line_bites.indexOf(',', i);

                if (next == -1) {
                    // no more commas, this is the last clause
                    server_line = new String(line_bites.substring(i));
                    last_read_invalid = 1;
                } else {
                    try {
                        server_line = new String(line_bites.substring(i,next));
                    } catch (StringIndexOutOfBoundsException e) {
                    }
                }
                parseServerAddress(status, server_line, server_list[site]);
                if (last_read_invalid == 0) {
                    i = next + 1; // move past the comma
                    server_list[site].next = server_list[site+1];
                    ++site;
                } else {
                    server_list[site].next = null;
                }
            } while (last_read_invalid == 0); // for each server clause
        }

        // With an error of -2, null is returned even when some servers were read.
        if (site >= 0 && status.errorCode != -2) {
            return server_list[0];
        }
        if (site == -1 && status.errorCode != -2)
            status.setErrorState(-13, 66, 0); // no SERVER lines
        return null;
    }


    /**
     * Parses "port@host". For example, "1700@hostA" gives limit 1700 and name "hostA". A
     * non-numeric port leaves limit at -1. Without '@', only count is set, to 1.
     */
    private static void parseServerAddress(LicenseStatus status, String server_address, FeatureEntry server) {
        int portNum = -1;
        String vendor_daemon = null;
        String nuke = null;
        server.count = 1;

        int i = server_address.indexOf('@');
        if (i == -1) {
            return;
        }
        try {
            vendor_daemon = new String(server_address.substring(0,i));
        } catch (StringIndexOutOfBoundsException e) {
        }
        try {
            portNum = Integer.parseInt(vendor_daemon);
        } catch (NumberFormatException e) {
        }
        nuke = new String(server_address.substring(i+1));
        server.limit = portNum;
        server.name = nuke;
    }

    /**
     * Parses one FEATURE or INCREMENT line into feature. Positional fields are kind, name, vendor,
     * version, expiration, count and code, followed by keyword=value pairs. Returns true only when
     * the whole line is accepted. Other lines return false without setting an error.
     */
    public static boolean parseFeatureLine(LicenseStatus status, String line, License feature, ConfigFileReader server) {

        final int FieldIndexKind = 0;
        final int FieldIndexFeatureName = 1;
        final int FieldIndexVendor = 2;
        final int FieldIndexVersion = 3;
        final int FieldIndexExpiration = 4;
        final int FieldIndexCapacity = 5;
        final int FieldIndexCode = 6;
        final int FieldIndexVendorString = 7;
        final int FieldIndexHostId = 8;

        final int maxfields = 100;

        String[] field = new String[maxfields];
        Hashtable table;
        int fields;
        boolean status_unused = false;
        boolean match = false;
        // the line starts like a feature line; it may still be malformed
        fields = tokenize(line, field, maxfields, ' ');

        if (field[FieldIndexKind].equals("FEATURE")) {
            feature.kind = FEATURE_KIND;
            match = true;
        } else if (field[FieldIndexKind].equals("INCREMENT")) {
            feature.kind = INCREMENT_KIND;
            match = true;
        }
        if (match != true) {
            return status_unused; // not a feature line
        }
        // features only get to this point

        if (fields > FieldIndexVendorString && field[FieldIndexVendorString].startsWith("\"")) {
            // positional format: code, quoted vendor string and host id
            table = new Hashtable();
            table.put("code", field[FieldIndexCode]);
            String vendorString = new String(field[FieldIndexVendorString].substring(1));
            if (vendorString.endsWith("\"")) {
                vendorString = vendorString.substring(0, vendorString.length() - 1);
            }
            table.put("VENDOR_STRING", vendorString);
            if (fields > FieldIndexHostId) {
                table.put("HOSTID", field[FieldIndexHostId]);
            }
            table.put("nflds", new Integer(FieldIndexCapacity+1));
        } else {
            table = toFieldTable(field);
        }
        // nflds counts the tokens that are not keywords, the kind token included. For example,
        // "FEATURE f v 1.0 permanent 4 ABCDEF123456 ck=7" gives 7: the code is taken and the count
        // drops to 6, which still passes the test below.
        fields = ((Integer) table.get("nflds")).intValue();
        if (fields > FieldIndexCode) {
            // A code token longer than 21 characters is not taken as the code, and the field count
            // stays unchanged.
            if (field[FieldIndexCode].length() <= 21) {
                table.put("code", field[FieldIndexCode]);
                fields--;
            }
        }
        if (fields > FieldIndexCapacity) {
            feature.next = null;
            if (isVersion(field[FieldIndexVersion])) {
                feature.version = field[FieldIndexVersion];
                if (field[FieldIndexFeatureName].length() <= 30) {
                    feature.featureName = field[FieldIndexFeatureName];
                    feature.vendor = field[FieldIndexVendor];

                    // "permanent" is accepted in any case and stored as a fixed expiration string.
                    // Any other value is kept as written, but only up to 11 characters.
                    if (field[FieldIndexExpiration].equalsIgnoreCase("permanent")) {
                        feature.expiration = "01-jan-0000";
                    } else {
                        if (field[FieldIndexExpiration].length() > 11) {
                            status.setErrorState(-2, 6, 0); // invalid date
                            return false;
                        }
                        feature.expiration = field[FieldIndexExpiration];
                    }
                    // "uncounted" is stored as count 0.
                    if (field[FieldIndexCapacity].equalsIgnoreCase("uncounted")) {
                        feature.count = 0;
                    } else {
                        try {
                            feature.count = Integer.parseInt(field[FieldIndexCapacity]);
                        } catch (NumberFormatException e) {
                            status.setErrorState(-2, 411, 0); // bad text in numeric field
                            return false;
                        }
                    }

                    feature.code = (String)table.get("code"); // may be null
                    // A missing code is accepted. A code shorter than 12 characters sets error 410
                    // and rejects the line.
                    if (feature.code != null && feature.code.length() < 12) {
                        status.setErrorState(-2, 410, 0);
                        status_unused = false;
                    } else {
                        String vendorString = (String)table.get("VENDOR_STRING");
                        if (vendorString != null)
                            feature.vendorString = vendorString;

                        // 16384 is the value for no duplicate grouping (NONE)
                        feature.dupGroup = 16384;
                        String dup_group = (String)table.get("DUP_GROUP");
                        // The presence of the keyword alone sets flag 2, even for NONE. Letters
                        // combine: for example, "UHD" gives 1|2|4 = 7. A value with none of U, D,
                        // H or V gives 0, the same as SITE.
                        if (dup_group != null) {
                            feature.dupGroup = 0;
                            feature.flags |= 2;
                            if (dup_group.equals("SITE")) {
                                feature.dupGroup = 0;
                            } else if (dup_group.equals("NONE")) {
                                feature.dupGroup = 16384;
                            } else {
                                // combine the letters that appear
                                if (dup_group.indexOf('U') > -1)
                                    feature.dupGroup |= 1;
                                if (dup_group.indexOf('D') > -1)
                                    feature.dupGroup |= 4;
                                if (dup_group.indexOf('H') > -1)
                                    feature.dupGroup |= 2;
                                if (dup_group.indexOf('V') > -1)
                                    feature.dupGroup |= 8;
                            }
                        }
                        feature.suiteDupGroup = 16384;
                        String suite_dup_group = (String)table.get("SUITE_DUP_GROUP");
                        // Same rules as DUP_GROUP, but presence sets flag 0x200.
                        if (suite_dup_group != null) {
                            feature.suiteDupGroup = 0;
                            feature.flags |= 0x200;
                            if (suite_dup_group.equals("SITE")) {
                                feature.suiteDupGroup = 0;
                            } else if (suite_dup_group.equals("NONE")) {
                                feature.suiteDupGroup = 16384;
                            } else {
                                // combine the letters that appear
                                if (suite_dup_group.indexOf('U') > -1)
                                    feature.suiteDupGroup |= 1;
                                if (suite_dup_group.indexOf('D') > -1)
                                    feature.suiteDupGroup |= 4;
                                if (suite_dup_group.indexOf('H') > -1)
                                    feature.suiteDupGroup |= 2;
                                if (suite_dup_group.indexOf('V') > -1)
                                    feature.suiteDupGroup |= 8;
                            }
                        }
                        String hostid = (String)table.get("HOSTID");
                        if (hostid != null)
                            feature.hostId = HostId.parseHostIds(status, hostid, 0);

                        String sign_md5 = (String)table.get("SIGN");
                        if (sign_md5 != null) {
                            feature.signature = sign_md5;
                        }

                        String notice = (String)table.get("NOTICE");
                        if (notice != null) {
                            feature.notice = notice;
                        }
                        String capacity_type = (String)table.get("CAPACITY");
                        if (capacity_type != null) {
                            feature.typeFlags |= 1;
                        }
                        String user_count = (String)table.get("USER_BASED");
                        if (user_count != null) {
                            feature.flags |= 0x100;
                            feature.typeFlags |= 8;
                            // An empty value, as in "USER_BASED" or "USER_BASED=", takes the
                            // license count.
                            if (user_count.length() == 0) {
                                feature.userCount = feature.count; // implied by capacity
                            } else {
                                // A non-numeric value throws NumberFormatException out of this
                                // method. The same applies to HOST_BASED, MINIMUM, OVERDRAFT and
                                // ck.
                                feature.userCount = Integer.parseInt(user_count);
                            }
                        }
                        String host_count = (String)table.get("HOST_BASED");
                        if (host_count != null) {
                            feature.flags |= 0x100;
                            feature.typeFlags |= 4;
                            if (host_count.length() == 0) {
                                feature.hostCount = feature.count; // implied by capacity
                            } else {
                                feature.hostCount = Integer.parseInt(host_count);
                            }
                        }
                        String minimum_users = (String)table.get("MINIMUM");
                        if (minimum_users != null) {
                            feature.flags |= 0x100;
                            feature.typeFlags |= 0x10;
                            feature.minimum = Integer.parseInt(minimum_users);
                        }
                        String overdraft = (String)table.get("OVERDRAFT");
                        if (overdraft != null) {
                            feature.flags |= 0x20;
                            feature.overdraft = Integer.parseInt(overdraft);
                        }
                        String platforms = (String)table.get("PLATFORMS");
                        if (platforms != null) {
                            feature.flags |= 0x100;
                            feature.typeFlags |= 0x20;
                            // Split at whitespace. An empty or blank value leaves platforms null.
                            feature.platforms = splitTokens(platforms);
                        }
                        String trusted = (String)table.get("SUPERSEDE");
                        if (trusted != null) {
                            feature.flags |= 0x80;
                            feature.supersedes = splitTokens(trusted);
                            feature.supersedeFlags |= 2;
                        }

                        String issuer = (String)table.get("ISSUER");
                        if (issuer != null) {
                            feature.issuer = issuer;
                        }

                        String issued_text = (String)table.get("ISSUED");
                        if (issued_text != null) {
                            feature.issued = issued_text;
                        }

                        String serial = (String)table.get("SN");
                        if (serial != null) {
                            feature.serialNumber = serial;
                        }

                        String start_date = (String)table.get("START");
                        if (start_date != null) {
                            feature.startDate = start_date;
                        }
                        String ck = (String)table.get("ck");
                        if (ck != null) {
                            feature.checksum = Integer.parseInt(ck);
                        }

                        String vendor_info = (String)table.get("vendor_info");
                        if (vendor_info != null) {
                            feature.vendorInfo = vendor_info;
                        }

                        String asset_info = (String)table.get("asset_info");
                        if (asset_info != null) {
                            feature.assetInfo = asset_info;
                        }

                        String user_info = (String)table.get("user_info");
                        if (user_info != null) {
                            feature.userInfo = user_info;
                        }
                        String dist_info = (String)table.get("dist_info");
                        if (dist_info != null) {
                            feature.distInfo = dist_info;
                        }
                        status_unused = true;
                    }
                } else {
                    status.setErrorState(-2, 5, 0);
                    status_unused = false;
                }
            } else {
                status.setErrorState(-77, 4, 0);
                status_unused = false;
            }
        }
        return status_unused;
    }

    /**
     * Parses "SERVER host hostid [port]" into side and returns 1 on success, 0 otherwise. Only the
     * first five tokens are looked at.
     */
    private static int parseServerLine(LicenseStatus status, String line, FeatureEntry side) {
        int fields = 0;
        String[] field = new String[5];
        boolean parsed = false;
        fields = tokenize(line, field, 5, ' ');

        if (fields >= 3 && field[0].equals("SERVER")) {
            if (field[1].length() <= 64) {
                side.name = field[1];
                // this_host, in any case, is replaced by the local host name. A lookup failure is
                // rethrown unchecked.
                if (side.name.equalsIgnoreCase("this_host")) {
                    try {
                        side.name = InetAddress.getLocalHost().getHostName();
                    } catch (UnknownHostException e) {
                        throw new RuntimeException(e.getMessage());
                    }
                }
                // The host id is quoted before parsing. A null result rejects the line, and no
                // error is set here.
                side.type = HostId.parseHostIds(status, new StringBuffer("\"").append(field[2]).append("\"").toString(),
                                                0);
                if (side.type == null) {
                    return 0;
                }
                // Without a port field, limit stays -1. A non-numeric port is printed and also
                // leaves limit at -1.
                side.limit = -1;
                side.count = 0;
                if (fields > 3) {
                    try {
                        side.limit = Integer.parseInt(field[3]);
                    } catch (NumberFormatException e) {
                        System.out.println(e);
                    }
                }
                side.next = null;
                parsed = true;
            } else {
                status.setErrorState(-2, 68, 0);// host name too long
                parsed = false;
            }
        } else {
            // lines other than SERVER lines are not parsed here
            parsed = false;
        }
        return parsed ? 1 : 0;
    }



    /**
     * Accepts digits with at most one dot and at most 10 characters. For example, "1.05" and "12."
     * pass, "1.2.3" fails, and the empty string passes.
     */
    public static boolean isVersion(String arg) {
        boolean result = true;

        boolean dotFound = false; // at most one dot is allowed
        if (arg == null) {
            result = false;
        } else if (arg.length() > 10) {
            result = false; // implementation limit
        } else {
            for (int i=0; i<arg.length(); ++i) {
                char test = arg.charAt(i);
                if (isDigit(test)) {
                    // no-op
                } else if (test == '.' && dotFound == false) {
                    dotFound = true;
                } else {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }


    // splits source at delim, keeping quoted text with spaces in one field; maxout is not used
    public static int tokenize(String source, String [] output, int maxout, char delim) {
        char[] delim_array = new char[1];
        delim_array[0] = delim;
        StringTokenizer st = new StringTokenizer(source, new String(delim_array));
        String token = null;
        int i;
        int numfound = 0;


        for (i=0; i<output.length; ++i) {
            try {
                token = st.nextToken();
            } catch (NoSuchElementException e) {
                break;
            }
            output[i] = token;
            ++numfound;

            if (token.indexOf("\"") >= 0) {
                // An unclosed quote swallows the rest of the line into this field.
                while (token.endsWith("\"") == false) {
                    try {
                        token = st.nextToken();
                    } catch (NoSuchElementException e) {
                        break;
                    }
                    output[i] = new StringBuffer(String.valueOf(output[i])).append(" ").append(token).toString();
                }
            }
        }
        return numfound;
    }

    /**
     * Adds a single entry that stands for the whole source: kind PORT_HOST_KIND, code set to the
     * marker, and vendor holding the license file name. It is linked after license, or becomes the
     * head when license is null. Always returns 1.
     */
    private static int addPortLine(LicenseStatus status, License license, FeatureEntry server, int fileIndex) {

        int count = 0;

        License feature = new License();

        feature.kind = PORT_HOST_KIND;
        feature.entryKind = 1;
        feature.servers = server;
        feature.fileIndex = fileIndex;
        feature.code = PORT_AT_HOST_MARKER;
        feature.vendor = status.licenseFile;

        // set up the linked list
        feature.previous = license;
        if (license != null) {
            license.next = feature;
        } else {
            status.featureData = feature;
        }
        license = feature;
        ++count;

        return count;
    }

    /**
     * Maps each keyword field to its value, stopping at the first null. A missing value, or an '='
     * at the end, gives "". Surrounding quotes are removed, so NOTICE="a b" gives "a b" and ""
     * gives the empty string. Non-keyword fields are only counted, under "nflds".
     */
    public static Hashtable toFieldTable(String [] fields) {
        Hashtable table = new Hashtable();

        String key = null;
        String value = null;
        int nflds = 0;

        for (int i=0; i<fields.length && fields[i] != null; ++i) {
            key = matchKeyword(fields[i]);
            if (key == null) {
                ++nflds;
                continue; // continue to the next field
            }
            value = "";
            int x = fields[i].indexOf("=");
            if ( (x > -1) && (x < fields[i].length() - 1) ) {
                value = fields[i].substring(x+1).trim();
                if (value.startsWith("\"") && value.endsWith("\"") ) {
                    if (value.length() > 2) {
                        value = value.substring(1,value.length()-1);
                    } else {
                        value = "";
                    }
                }
            }
            table.put(key, value);
        }
        table.put("nflds", new Integer(nflds));
        return table;
    }

    /**
     * Writes "KIND name vendor version expiration count code", then the host id, VENDOR_STRING and
     * SIGN if they are set. Unset string fields print as "null".
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        switch(kind) {
        case FEATURE_KIND:
            buff.append("FEATURE");
            break;
        case INCREMENT_KIND:
            buff.append("INCREMENT");
            break;
        case PORT_HOST_KIND:
            buff.append("PORT_HOST_PLUS");
            break;
        default:
            buff.append("UNKNOWN");
            break;
        }
        buff.append(" ");
        buff.append(featureName);
        buff.append(" ");
        buff.append(vendor);
        buff.append(" ");
        buff.append(version);
        buff.append(" ");
        buff.append(expiration);
        buff.append(" ");
        buff.append(count);
        buff.append(" ");
        buff.append(code);

        if (hostId != null) {
            buff.append(" ");
            buff.append(hostId.toString());
        }
        if (vendorString != null) {
            buff.append(" VENDOR_STRING=");
            buff.append(vendorString);
        }
        if (signature != null) {
            buff.append(" SIGN=");
            buff.append(signature);
        }
        return buff.toString();
    }

    /**
     * Splits at whitespace. Returns null, not an empty array, when there are no tokens.
     */
    public static String[] splitTokens(String line) {
        StringTokenizer st = new StringTokenizer(line);
        String[] result = null;
        String token;
        int i = 0;
        int count = st.countTokens();
        if (count > 0) {
            result = new String[count];
            while (true) {
                try {
                    token = st.nextToken();
                } catch (NoSuchElementException e) {
                    break;
                }
                if (i >= count)
                    break;
                result[i] = token;
                i++;
            }
        }
        return result;
    }
}
