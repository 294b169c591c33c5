/*
 * Parses license host-id strings into a singly linked chain of HostId nodes, checks the local
 * machine's address against that chain, and prints a chain back as text. parseHostIds strips
 * surrounding quotes, splits on spaces and hands each token to parseHostId, which picks a type
 * from the token's prefix or shape and fills the matching field. The nodes are linked through
 * next. checkHostId takes the address text after the '/' in InetAddress.getLocalHost().toString(),
 * parses it as an INTERNET= token, and compares it with each INTERNET node through compareAddress.
 * It reports the outcome through status.setErrorState and status.errorCode. toString walks the
 * same chain and calls appendTo for each node.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class HostId
{
    public static final String versionId = "$Id";

    public short extraFlags;
    public static final int FLAG_SET    = 0x01;

    /**
     * type of HOSTID
     */
    public short type;
    /**
     * Values stored in type. appendTo prints HOSTID, ETHER, ANY, USER, DISPLAY, HOSTNAME, INTERNET
     * and DEMO in their own form, and every other type, including ID, DOMAIN and DISK_SERIAL, as
     * UNKNOWN= followed by the number.
     */
    public static final short TYPE_HOSTID           = 1;
    public static final short TYPE_ETHER            = 2;
    public static final short TYPE_ANY              = 3;
    public static final short TYPE_USER             = 4;
    public static final short TYPE_DISPLAY          = 5;
    public static final short TYPE_HOSTNAME         = 6;
    public static final short TYPE_8                = 8;
    public static final short TYPE_9                = 9;
    public static final short TYPE_10               = 10;
    public static final short TYPE_DISK_SERIAL      = 11;
    public static final short TYPE_INTERNET         = 12;
    public static final short TYPE_DEMO             = 13;
    public static final short TYPE_14               = 14;
    public static final short TYPE_15               = 15;
    public static final short TYPE_16               = 16;
    public static final short TYPE_17               = 17;
    public static final short TYPE_ID               = 18;
    public static final short TYPE_DOMAIN           = 19;
    public static final short TYPE_22               = 22;
    public static final short TYPE_23               = 23;
    public static final short TYPE_24               = 24;
    public static final short TYPE_25               = 25;
    public static final short TYPE_26               = 26;
    public static final short TYPE_27               = 27;

    public short typeCode;
    /**
     * NONE (0) is also the default value of type, and parseHostId returns null for any node whose
     * type is still 0 after parsing.
     */
    public static final short NONE                  = 0;
    public static final short FIRST                 = 1;

    public long lastSeen;
    public String userName;
    public String displayName;
    public String hostName;
    public String domainName;
    // four address parts, -1 standing for a wildcard
    public short internetAddress[];
    public String idString;
    public byte etherAddress[];
    /**
     * Holds the hex value of a plain host id, or the hex value that follows DISK_SERIAL_NUM= or
     * VSN=.
     */
    public int serialNumber;
    /**
     * Link to the next node in a chain built by parseHostIds; toString follows it to print the
     * whole chain.
     */
    public HostId next;

    /**
     * parseHostId tests these prefixes with case-sensitive startsWith, so "user=x" does not match
     * USER= and is handled by the hex fallback instead.
     */
    public static final String USER_PREFIX = "USER=";
    public static final String HOSTNAME_PREFIX = "HOSTNAME=";
    public static final String DISPLAY_PREFIX = "DISPLAY=";
    public static final String ID_STRING_PREFIX = "ID_STRING=";
    public static final String ID_PREFIX = "ID=";
    public static final String INTERNET_PREFIX = "INTERNET=";
    public static final String FLEXID6_PREFIX = "FLEXID=6-";
    public static final String FLEXID7_PREFIX = "FLEXID=7-";
    public static final String FLEXID8_PREFIX = "FLEXID=8-";
    public static final String FLEXID9_PREFIX = "FLEXID=9-";
    public static final String FLEXIDA_PREFIX = "FLEXID=A-";
    public static final String FLEXID_FILE_PREFIX = "FLEXID=FILE-";
    public static final String DISK_SERIAL_PREFIX = "DISK_SERIAL_NUM=";
    public static final String DOMAIN_PREFIX = "DOMAIN=";
    public static final String IDS_PREFIX = "IDS=";
    public static final String VSN_PREFIX = "VSN=";
    public static final String FLX_PREFIX = "FLX=";
    public static final String FL6_PREFIX = "FL6=";

    public static final int FLEX_FIELD_COUNT = 6;

    /*
     * Parses a hexadecimal number, returning 0 if it is not valid.
     */
    public static int parseHex(String number)
    {
        int rtn = 0;
        try
        {
            // Integer.parseInt with radix 16 accepts a leading minus sign. It rejects a 0x prefix,
            // an empty string and values above 7fffffff, so "80000000" yields 0 here, the same as
            // invalid text.
            rtn = Integer.parseInt(number, 16);
        }
        catch (NumberFormatException e)
        {
        }
        return rtn;
    }

    public void hook()
    {
    }

    /**
     * Parses a dotted address into domain, which MUST BE A SHORT[4].
     * A '*' part becomes -1.
     */
    private static void parseAddress(String address, short[] domain)
    {
        int count_dot = 0;
        int first_dot = 0;
        int diameter;

        // Has room for four parts; an address with more than four parts throws
        // ArrayIndexOutOfBoundsException out of this method.
        int[] parts = new int[4];

        // Handles each dot-terminated part in turn. An empty part (as in "10..2") or a non-numeric
        // part is caught and not counted, so the parts after it shift down one place.
        while ((diameter = address.indexOf('.', first_dot)) != -1)
        {
            try
            {
                String temp = address.substring(first_dot, diameter);

                if (temp.charAt(0) == '*')
                {
                    parts[count_dot] = -1;
                }
                else
                {
                    parts[count_dot] = Integer.parseInt(temp);
                }

                count_dot++;
            }
            catch (StringIndexOutOfBoundsException e)
            {
            }
            catch (NumberFormatException e)
            {
            }
            // skip to the next part, also past an unreadable one
            first_dot = diameter + 1;
        }

        try
        {
            // Only NumberFormatException is caught here, so an empty address or one ending in a
            // dot throws StringIndexOutOfBoundsException to the caller.
            String temp = address.substring(first_dot);

            if (temp.charAt(0) == '*')
            {
                parts[count_dot] = -1;
            }
            else
            {
                parts[count_dot] = Integer.parseInt(temp);
            }

            count_dot++;
        }
        catch (NumberFormatException e)
        {
        }

        // Copies every part except the last one read; the switch below spreads that last part over
        // the remaining bytes.
        for (int i = 0; i < count_dot - 1; i++)
        {
            domain[i] = (short)parts[i];
        }

        // the last part read fills the remaining bytes
        switch (count_dot)
        {
            case 2:
                if (parts[1] == -1)
                {
                    domain[1] = domain[2] = domain[3] = -1;
                }
                else
                {
                    domain[1] = (short)((parts[1] & 0xff0000) >> 16);
                    domain[2] = (short)((parts[1] & 0xff00) >> 8);
                    domain[3] = (short)(parts[1] & 0xff);
                }
                break;

            // Three parts: "10.1.258" (0x0102) becomes 10.1.1.2.
            case 3:
                if (parts[2] == -1)
                {
                    domain[2] = domain[3] = -1;
                }
                else
                {
                    domain[2] = (short)((parts[2] & 0xff00) >> 8);
                    domain[3] = (short)(parts[2] & 0xff);
                }
                break;

            // Four parts are stored as read, with no range check, so a part of 300 stays 300.
            case 4:
                domain[3] = (short)parts[3];
                break;

            default:
                domain[0] = domain[1] = domain[2] = domain[3] = 0;
                break;
        }
    }

    /*
     * Parses a space separated, optionally quoted, list of host ids into a chain.
     */
    public static HostId parseHostIds(LicenseStatus status, String license_hosts, int dispose)
    {
        HostId hid = null;
        HostId last_hid = null;
        HostId first_hid = null;
        String currentToken;

        // strip a leading quote
        if (license_hosts.startsWith("\""))
        {
            license_hosts = license_hosts.substring(1);
        }
        // strip a trailing quote
        if (license_hosts.endsWith("\""))
        {
            try
            {
                license_hosts = license_hosts.substring(0, license_hosts.length() - 1);
            }
            catch (StringIndexOutOfBoundsException e)
            {
            }
        }

        // Runs of spaces produce no empty tokens, and tabs are not treated as separators.
        StringTokenizer st = new StringTokenizer(license_hosts, " ");

        while (true)
        {
            try
            {
                currentToken = st.nextToken();
            }
            // no more tokens
            catch (NoSuchElementException e)
            {
                break;
            }

            hid = parseHostId(status, currentToken, dispose);

            // When the first token parses to null, first_hid stays null and the next token starts
            // the chain.
            if (first_hid == null)
            {
                last_hid = first_hid = hid;
            }
            else
            {
                last_hid.next = hid;
                last_hid = hid;
            }
        }
        // Input with no tokens returns null.
        return first_hid;
    }

    /**
     * gets address in form 'hostname/address'
     */
    private static String localAddress()
    {
        InetAddress ia = null;
        String host = null;
        try
        {
            ia = InetAddress.getLocalHost();
        }
        catch (UnknownHostException e)
        {
            // A local host name that cannot be resolved makes both localHostName and
            // localDomainName return null.
            return null;
        }
        host = ia.toString();
        return host;
    }

    /**
     * the part of the local address before the '/'
     */
    public static String localHostName()
    {
        String addr = localAddress();
        String host = null;
        if (addr == null)
        {
            return null;
        }
        int idx = addr.indexOf("/");
        if (idx == -1)
        {
            return null;
        }
        try
        {
            // If the host name part is empty, the text begins with '/' and this yields an empty
            // string.
            host = addr.substring(0, idx);
        }
        catch (StringIndexOutOfBoundsException e)
        {
        }
        return host;
    }

    /**
     * the part of the local address after the '/'
     */
    public static String localDomainName()
    {
        String addr = localAddress();
        if (addr == null)
        {
            return null;
        }
        int idx = addr.indexOf("/");
        if (idx == -1)
        {
            return null;
        }
        return addr.substring(idx + 1);
    }

    /**
     * Turns one token into a node, trying DEMO and ANY first (case-insensitive), then the prefixed
     * forms, then the length- and digit-based forms, and finally a plain hex host id.
     */
    private static HostId parseHostId(LicenseStatus status, String token, int dispose)
    {
        HostId hid;
        hid = new HostId();
        int length = token.length();
        String hexDigits = "0123456789abcdefABCDEF";
        boolean legalHexStr = true;

        // Checks the whole token for hex digits; the result is used only by the 12-character
        // Ethernet test below.
        for (int k = 0; k < token.length(); k++)
        {
            if (hexDigits.indexOf(token.charAt(k)) == -1)
            {
                legalHexStr = false;
                break;
            }
        }

        if (token.equalsIgnoreCase("DEMO"))
        {
            hid.type = HostId.TYPE_DEMO;
        }
        else if (token.equalsIgnoreCase("ANY"))
        {
            hid.type = HostId.TYPE_ANY;
        }
        else if (token.startsWith(USER_PREFIX))
        {
            hid.type = HostId.TYPE_USER;
            hid.userName = token.substring(USER_PREFIX.length());
        }
        else if (token.startsWith(DISPLAY_PREFIX))
        {
            hid.type = HostId.TYPE_DISPLAY;
            hid.displayName = token.substring(DISPLAY_PREFIX.length());
        }
        else if (token.startsWith(ID_PREFIX))
        {
            hid.type = HostId.TYPE_ID;
            hid.idString = token.substring(ID_PREFIX.length());
        }
        else if (token.startsWith(HOSTNAME_PREFIX))
        {
            hid.type = HostId.TYPE_HOSTNAME;
            hid.hostName = token.substring(HOSTNAME_PREFIX.length());
        }
        else if (token.startsWith(DOMAIN_PREFIX))
        {
            hid.type = HostId.TYPE_DOMAIN;
            // DOMAIN= text is stored in hostName, not in domainName.
            hid.hostName = token.substring(DOMAIN_PREFIX.length());
        }
        else if (token.startsWith(INTERNET_PREFIX))
        {
            hid.type = HostId.TYPE_INTERNET;
            hid.internetAddress = new short[4];
            parseAddress(token.substring(INTERNET_PREFIX.length()), hid.internetAddress);
        }
        else
        {
            /* 12 hex digits: a 6-byte Ethernet address */
            String furryHand = null;
            // A 12-digit hex token such as "0a1b2c3d4e5f" becomes six bytes 0x0a..0x5f; a digit
            // pair such as "ff" parses to 255 and is cast to byte -1.
            if (token.length() == 12 && legalHexStr)
            {
                hid.type = HostId.TYPE_ETHER;
                hid.etherAddress = new byte[6];
                for (int j = 0; j < 6; j++)
                {
                    // two hex digits per byte
                    try
                    {
                        furryHand = token.substring(j << 1, (j << 1) + 2);
                    }
                    catch (NumberFormatException e)
                    {
                    }
                    hid.etherAddress[j] = (byte)Integer.parseInt(furryHand, 16);
                }
            }
            else if (token.length() >= 6 && token.charAt(5) == '-'
                    && (length == 9 || length == 19 || length == 29))
            {
                parseFlexId(token, hid);
            }
            else if (token.startsWith(DISK_SERIAL_PREFIX))
            {
                hid.type = HostId.TYPE_DISK_SERIAL;
                hid.serialNumber = parseHex(token.substring(DISK_SERIAL_PREFIX.length()));
            }
            else if (token.startsWith(VSN_PREFIX))
            {
                // VSN= is treated exactly like DISK_SERIAL_NUM=, and both give the same type.
                hid.type = HostId.TYPE_DISK_SERIAL;
                hid.serialNumber = parseHex(token.substring(VSN_PREFIX.length()));
            }
            else
            {
                // anything else is taken as a hexadecimal host id
                hid.type = HostId.TYPE_HOSTID;
                try
                {
                    // The cast keeps the low 32 bits, so "80000000" becomes -2147483648 and
                    // appendTo prints it back as 80000000. Text that is not hex leaves
                    // serialNumber at 0 but keeps type HOSTID.
                    hid.serialNumber = (int)Long.parseLong(token, 16);
                }
                catch (NumberFormatException e)
                {
                }
            }
        }

        if (hid.type == NONE)
        {
            hid = null;
        }
        return hid;
    }

    /*
     * Checks the local address against the INTERNET= entries of the chain.
     * ANY and DEMO always pass.
     */
    public static int checkHostId(LicenseStatus status, HostId host_ids)
    {
        HostId myhostid = null;
        String my_name;
        HostId check_id;

        // Only the head of the chain is tested for ANY or DEMO; in that case the current errorCode
        // is returned unchanged.
        if (host_ids.type == TYPE_ANY || host_ids.type == TYPE_DEMO)
        {
            return status.errorCode;
        }

        my_name = localDomainName();
        if (my_name == null)
        {
            // Records the failure in status and returns the resulting errorCode.
            status.setErrorState(-9, 405, 0);
            return status.errorCode;
        }
        myhostid = parseHostId(status, INTERNET_PREFIX + my_name, 0);

        // Nodes of any type other than INTERNET, such as HOSTNAME= or plain hex ids, are skipped
        // and never match.
        for (check_id = host_ids; check_id != null; check_id = check_id.next)
        {
            if (check_id.type == TYPE_INTERNET)
            {
                if (compareAddress(myhostid.internetAddress, check_id.internetAddress) == 0) // there was a match
                {
                    return status.errorCode;
                }
            }
        }
        // Reached when no INTERNET node matched the local address.
        status.setErrorState(-9, 57, 0);
        return status.errorCode;
    }

    /*
     * Compares two addresses part by part, skipping wildcard (-1) parts.
     */
    private static int compareAddress(short[] me, short[] fat)
    {
        for (int i = 0; i <= 3; i++)
        {
            if (fat[i] != -1 && me[i] != -1)
            {
                if (fat[i] > me[i])
                {
                    return 1;
                }
                else if (fat[i] < me[i])
                {
                    return -1;
                }
            }
        }
        return 0;
    }

    /**
     * Leaves hid.type at NONE, so parseHostId discards the node.
     */
    public static void parseFlexId(String flexId, HostId hid)
    {
        // not supported
    }

    public String toString()
    {
        HostId tid;
        StringBuffer buffer = new StringBuffer();
        buffer.append("HOSTID=");

        // Quotes are added only when the chain has more than one node, for example HOSTID="ANY
        // USER=build".
        if (next != null)
        {
            buffer.append("\"");
        }

        for (tid = this; tid != null; tid = tid.next)
        {
            if (tid != this)
            {
                buffer.append(" ");
            }
            tid.appendTo(buffer);
        }

        if (next != null)
        {
            buffer.append("\"");
        }

        return buffer.toString();
    }

    public void appendTo(StringBuffer buffer)
    {
        if (type == TYPE_HOSTID)
        {
            // printed as an unsigned 32-bit value
            buffer.append(Long.toString(serialNumber & 0xffffffffL, 16));
        }
        else if (type == TYPE_ETHER)
        {
            buffer.append("ETHER=");

            if (etherAddress == null || etherAddress.length == 0)
            {
                buffer.append("none");
            }

            for (int i = 0; i < etherAddress.length; i++)
            {
                // Each byte is appended as a signed decimal with no separator, so bytes 0x0a and
                // 0xff print as "10-1".
                buffer.append(etherAddress[i]);
            }
        }
        else if (type == TYPE_ANY)
        {
            buffer.append("ANY");
        }
        else if (type == TYPE_USER)
        {
            buffer.append("USER=");
            buffer.append(userName);
        }
        else if (type == TYPE_DISPLAY)
        {
            buffer.append("DISPLAY=");
            buffer.append(displayName);
        }
        else if (type == TYPE_HOSTNAME)
        {
            buffer.append("HOSTNAME=");
            buffer.append(hostName);
        }
        else if (type == TYPE_INTERNET)
        {
            buffer.append("INTERNET=");

            if (internetAddress == null || internetAddress.length == 0)
            {
                buffer.append("none");
            }

            // Parts are joined with dots, and a -1 wildcard part is printed as "*".
            for (int i = 0; i < internetAddress.length; i++)
            {
                if (internetAddress[i] == -1)
                {
                    buffer.append("*");
                }
                else
                {
                    buffer.append(internetAddress[i]);
                }

                if (i < internetAddress.length - 1)
                {
                    buffer.append(".");
                }
            }
        }
        else if (type == TYPE_DEMO)
        {
            buffer.append("DEMO");
        }
        else
        {
            // Covers every type not handled above, including 0 and types set outside parseHostId.
            buffer.append("UNKNOWN=" + type);
        }
    }
}
