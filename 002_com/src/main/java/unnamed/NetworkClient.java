/*
 * Opens and authenticates a client socket to a license server over a fixed-layout 147-byte packet
 * protocol, with all connection state kept in the shared LicenseStatus. getConnection resolves a
 * port from a FeatureEntry and either reuses the cached socket or calls tryPorts, which calls
 * connectTo once or over a port range. connectTo builds a login packet, gets a socket through
 * SocketFetcher and openConnection, follows redirect and fallback replies along the entry chain,
 * and on success records the socket, server chain and host for later reuse. login then runs a
 * challenge exchange whose random key becomes the session xorKey, and releaseConnection counts
 * down nesting depth before closing the socket.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Random;

public class NetworkClient {
    public static final String idKeyword = "$Id";

    /**
     * Reports failure through setErrorState. The version gate combines kind and subkind: kind 5
     * with subkind 78 gives 578, so a check call (replyType -1) returns true at once, while 579 or
     * more goes on to the comparison. A replyType other than 97 or -1 fails with detail 375. The
     * seed is scrambled, hex-written into the zeroed buffer and XOR-crypted with cryptOffset, and
     * the first eight bytes of buffer are compared with expected. The call returns true as soon as
     * any byte differs and returns false with detail 376 or 377 when all eight match.
     * expectedOffset is not read.
     */
    private static boolean verifyReply(LicenseStatus status, int seed, byte[] expected, int expectedOffset,
            int cryptOffset, byte[] buffer, int replyType) {
        int version = status.featureSettings.kind * 100 + status.featureSettings.subkind;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }

        ByteArrayCodec.writeHexString(buffer, 0, scramble(seed));
        if (replyType == -1 && version < 579) {
            return true;
        }
        if (replyType != 97 && replyType != -1) {
            status.setErrorState(-33, 375, 0);
            return false;
        }

        SocketProtocol.xorCrypt(buffer, 8, cryptOffset, 1);
        for (int i = 0; i < 8; i++) {
            if (buffer[i] != expected[i]) {
                return true;
            }
        }

        if (replyType == -1) {
            status.setErrorState(-33, 376, 0);
        } else {
            status.setErrorState(-33, 377, 0);
        }
        return false;
    }

    /**
     * Zeroes the scratch buffer first so leftovers from an earlier call cannot leak into the
     * encrypted block. It then copies the first eight bytes returned by xorCrypt into target
     * starting at targetOffset.
     */
    private static void buildAuthBlock(int seed, byte[] target, int targetOffset, int cryptOffset, byte[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        ByteArrayCodec.writeHexString(buffer, 0, seed);
        byte[] encrypted = SocketProtocol.xorCrypt(buffer, 8, cryptOffset, 1);
        for (int i = 0; i < 8; i++) {
            target[i + targetOffset] = encrypted[i];
        }
    }

    /**
     * Sends one request and reads one reply with a single read call, so a short read leaves the
     * rest of reply as it was. Connect, stream and write failures each set a distinct error code.
     */
    public static Socket openConnection(LicenseStatus status, byte[] request, int port, String host, byte[] reply) {
        Socket socket = null;
        int tries = 1;
        int keepOpen = 0;
        Object reader = null;
        Object writer = null;
        try {
            socket = new Socket(host, port);
        } catch (UnknownHostException e) {
            status.setErrorState(-14, 400, 0);
            return socket;
        } catch (IOException e) {
            status.setErrorState(-15, 408, 0);
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e1) {
                }
                socket = null;
            }
            return socket;
        } catch (SecurityException e) {
            status.setErrorState(-15, 12, 0);
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e1) {
                }
                socket = null;
            }
            return socket;
        }

        // Marks that a TCP connection now exists, before any data is exchanged.
        status.featureSettings.phase = 1;

        InputStream inputStream;
        try {
            inputStream = socket.getInputStream();
        } catch (IOException e) {
            status.setErrorState(-7, 403, 0);
            return socket;
        }
        OutputStream outputStream;
        try {
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            status.setErrorState(-7, 404, 0);
            return socket;
        }
        try {
            outputStream.write(request, 0, request.length);
        } catch (IOException e) {
            System.out.println(e);
            status.setErrorState(-17, 13, 0);
            // The local socket is dropped without a local close. releaseConnection with keep 1
            // closes and clears whatever socket is cached in featureSettings.
            socket = null;
            releaseConnection(status, 1);
            return socket;
        }
        try {
            inputStream.read(reply, 0, reply.length);
        } catch (IOException e) {
            System.out.println(e);
            status.setErrorState(-16, 289, 0);
            try {
                socket.close();
            } catch (IOException e1) {
            }
            return null;
        }

        byte replyCode = reply[2];
        // Reply type 79 is the only case that keeps the socket open. The zero-terminated name
        // starting at offset 112 is compared with a fixed daemon name, and a match sets bit 8 of
        // lastByte, which releaseConnection clears again.
        if (reply[0] == 79) {
            int end;
            for (end = 112; reply[end] != 0; end++) {
                continue;
            }
            if (new String(reply, 0, 112, end - 112).equals("flexlmd")) {
                status.lastByte |= 8;
            }
            return socket;
        }

        if (reply[0] == 87) {
            if (ByteArrayCodec.readAsciiInt(reply, 2) == -83) {
                status.setErrorState(-83, 274, 0);
            } else {
                status.setErrorState(-12, 16, 0);
            }
        }
        // keepOpen is never changed from 0, so every reply other than type 79 closes the socket
        // and returns null.
        if (keepOpen == 0) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
                socket = null;
            }
        }
        return socket;
    }

    /**
     * Fills the packet in place without clearing it first, so connectTo can reuse one request
     * array across retries because every field written here is rewritten each time. The level
     * bytes are ASCII digits: majorLevel 1 is stored as 48 + 1. Each string field is followed by
     * an explicit zero byte, at 24, 57, 68 and 101. The checksum must be set last because it
     * covers the finished packet.
     */
    private static void fillLoginPacket(LicenseStatus status, String host, byte[] packet, int mode) {
        int minorLevel = status.featureSettings.minorLevel;
        String licenseKey = status.license.getPlaceholder();
        String username = status.license.getUsername();
        String hostName = status.license.getLocalHost();

        if (mode != 0) {
            packet[0] = 104;
        } else {
            packet[0] = 96;
        }
        packet[2] = (byte) (48 + status.featureSettings.majorLevel);
        packet[3] = (byte) (48 + status.featureSettings.minorLevel);
        ByteArrayCodec.writeAsciiString(packet, 4, username, 20);
        packet[24] = 0;
        ByteArrayCodec.writeAsciiString(packet, 25, licenseKey, 32);
        packet[57] = 0;
        ByteArrayCodec.writeAsciiString(packet, 58, host, 10);
        packet[68] = 0;
        ByteArrayCodec.writeAsciiString(packet, 115, "54321", 5);
        ByteArrayCodec.writeAsciiString(packet, 126, "java_01", 12);

        // The local host name and the marker byte at 102 are sent only to servers at higher minor
        // levels. connectTo always sets minorLevel to 3, so both are written there.
        if (minorLevel >= 1) {
            ByteArrayCodec.writeAsciiString(packet, 69, hostName, 32);
            packet[101] = 0;
            if (minorLevel >= 3) {
                packet[102] = 84;
            }
        }

        packet[139] = 7;
        packet[140] = 2;
        // The interval is sent in minutes, truncated to one byte: an interval of 600 is sent as
        // 10, and 15360 (256 minutes) wraps to 0.
        ByteArrayCodec.writeHexString(packet, 141, status.featureSettings.interval / 60 & 0xff);
        SocketProtocol.setChecksum(packet);
    }

    /**
     * The attempt argument is not forwarded; tryPorts always receives 1.
     */
    public static Socket getConnection(LicenseStatus status, FeatureEntry entry, String host, int attempt) {
        if (host == null || entry == null) {
            return null;
        }

        int port = resolvePort(status, entry);
        // Reuse the open socket if it was made for the same server chain and host
        if (status.featureSettings.socket != null && sameChain(entry, status.featureSettings.server)
                && host.equals(status.featureSettings.host)) {
            return status.featureSettings.socket;
        }
        return tryPorts(status, port, null, entry, host, 1);
    }

    private static Socket tryPorts(LicenseStatus status, int port, String unusedHost, FeatureEntry entry, String host,
            int attempt) {
        Socket socket = null;
        // A port of 0xffff means: scan the range 27000..27009
        if ((port & 0xffff) == 65535) {
            int candidate = 27000;
            while (candidate < 27010 && socket == null) {
                socket = connectTo(status, candidate, unusedHost, entry, host, attempt);
                candidate++;
            }
        } else {
            socket = connectTo(status, port, unusedHost, entry, host, attempt);
        }
        return socket;
    }

    /**
     * A limit of zero falls back to port 744.
     */
    private static int resolvePort(LicenseStatus status, FeatureEntry entry) {
        if (entry.limit == 0) {
            return 744;
        }
        return entry.limit;
    }

    /**
     * Returns false without sending anything when skipCheck is set, and xorKey is left at 0 in
     * that case.
     */
    public static boolean login(LicenseStatus status) {
        boolean ok = false;
        SocketProtocol protocol = new SocketProtocol();
        SocketProtocol reply = new SocketProtocol();
        int fixedSeed = 77227722;
        byte[] expected = new byte[9];
        byte[] buffer = new byte[9];

        KeyData keyData = status.keyInfo;
        int checksum = Checksum.compute(status.licenseFile, status.keyInfo);
        // checksum is XORed in twice and cancels out, so key equals primary[0] ^ primary[1].
        int key = keyData.primary[0] ^ checksum ^ (keyData.primary[1] ^ checksum);
        status.featureSettings.xorKey = 0;

        if (status.checkoutOptions.skipCheck != 0) {
            return false;
        }
        protocol.buffer[2] = 49;
        DateCodec dateCodec = new DateCodec();
        ByteArrayCodec.writeHexString(protocol.buffer, 13, dateCodec.epochSeconds);

        int[] keys = new int[4];
        randomizeKeys(keys);
        // Four encrypted random blocks are placed at offsets 22, 31, 40 and 4. Each block is eight
        // bytes with a gap byte between the blocks, and the fixed seed goes little-endian at 49.
        buildAuthBlock(keys[1], protocol.buffer, 22, key, expected);
        buildAuthBlock(keys[2], protocol.buffer, 31, key, expected);
        buildAuthBlock(keys[3], protocol.buffer, 40, key, expected);
        buildAuthBlock(keys[0], protocol.buffer, 4, key, expected);
        ByteArrayCodec.writeIntLittleEndian(protocol.buffer, 49, fixedSeed);
        protocol.sendCommand(status, (byte) 97);
        byte code = protocol.readByte(status);

        // The && chain stops at the first failing check. Only the last call passes the real reply
        // code, so it alone can reject a reply that is not type 97.
        if (verifyReply(status, keys[1], reply.buffer, 20, key, buffer, -1)
                && verifyReply(status, keys[2], reply.buffer, 29, key, buffer, -1)
                && verifyReply(status, keys[3], reply.buffer, 38, key, buffer, -1)
                && verifyReply(status, keys[0], reply.buffer, 2, key, buffer, code)) {
            ok = true;
        }

        if (ok) {
            status.featureSettings.xorKey = keys[0];
        } else {
            // Keep 0 means a nested holder only lowers depth, and the socket is closed only at
            // depth 1 or below.
            releaseConnection(status, 0);
        }
        return ok;
    }

    /**
     * XOR with a constant is its own inverse: scramble(scramble(x)) == x.
     */
    private static int scramble(int value) {
        return value ^ 0x12ff210;
    }

    /**
     * Returns the remaining depth. For example, depth 3 with keep 0 becomes 2 and the socket stays
     * open, while depth 1 or any nonzero keep resets everything.
     */
    public static int releaseConnection(LicenseStatus status, int keep) {
        int code = -7;
        if (keep != 0 || status.featureSettings.depth <= 1) {
            status.featureSettings.depth = 0;
            if (status.featureSettings.socket != null) {
                try {
                    status.featureSettings.socket.close();
                } catch (IOException e) {
                }
            }
            // Clears the bit openConnection sets when the reply names the expected daemon.
            status.lastByte &= 0xfffffff7;
            status.featureSettings.socket = null;
            status.featureSettings.xorKey = 0;
        } else {
            status.featureSettings.depth--;
        }
        return status.featureSettings.depth;
    }

    /**
     * Two chains match only if they have the same length and each node pair has equal name and
     * limit. Two null chains count as equal.
     */
    private static boolean sameChain(FeatureEntry first, FeatureEntry second) {
        FeatureEntry a = first;
        FeatureEntry b = second;
        while (a != null && b != null) {
            if (!a.name.equals(b.name)) {
                return false;
            }
            if (a.limit != b.limit) {
                return false;
            }
            a = a.next;
            b = b.next;
        }
        if (a == null && b == null) {
            return true;
        }
        return false;
    }

    private static void randomizeKeys(int[] keys) {
        Random random = new SecureRandom();
        keys[0] = random.nextInt();
        // Each of keys 1 to 3 XORs four random ints shifted by 0, 8, 16 and 24 bits. keys[0] is
        // then XORed with keys[3], so the session key depends on both values.
        keys[1] = random.nextInt() ^ random.nextInt() << 8 ^ random.nextInt() << 16 ^ random.nextInt() << 24;
        keys[2] = random.nextInt() ^ random.nextInt() << 8 ^ random.nextInt() << 16 ^ random.nextInt() << 24;
        keys[3] = random.nextInt() ^ random.nextInt() << 8 ^ random.nextInt() << 16 ^ random.nextInt() << 24;
        keys[0] ^= keys[3];
    }

    /**
     * start and end are ignored, and the value is always read from offset 35.
     */
    private static int extractKey(byte[] data, int start, int end) {
        return ByteArrayCodec.readAsciiInt(data, 35);
    }

    private static Socket connectTo(LicenseStatus status, int port, String host, FeatureEntry entry, String user,
            int attempt) {
        int retries = 0;
        SocketProtocol protocol = new SocketProtocol();
        byte[] request = new byte[147];
        byte[] reply = new byte[147];
        Socket socket = null;
        int unused = 3;
        FeatureEntry current = entry;
        int unusedCount = 0;
        // For depth 0 or below, releaseConnection(status, 0) resets depth to 0 and returns 0, so
        // the second test passes whenever depth <= 0. With a live cached socket and a positive
        // depth, no connection is made and null is returned.
        if (status.featureSettings.socket == null || (status.featureSettings.depth <= 0
                && releaseConnection(status, 0) <= 0)) {
            status.featureSettings.server = null;
            status.featureSettings.minorLevel = 3;
            status.featureSettings.majorLevel = 1;
            if (host == null) {
                host = entry.name;
            }
            while (retries == 0) {
                reply[0] = 0;
                status.setErrorState(0, 27, 0);
                fillLoginPacket(status, user, request, attempt);
                // run is invoked directly on this thread. awaitSocket(10) then collects whatever
                // socket openConnection produced.
                SocketFetcher fetcher = new SocketFetcher(status, request, port, host, reply);
                fetcher.run();
                socket = fetcher.awaitSocket(10);
                if (socket != null) {
                    retries = 1;
                } else {
                    // Error -15 (connect or security failure) moves to the next server in the
                    // chain and its own port. The packet is rebuilt on the next pass.
                    if (status.errorCode == -15 && entry != null && entry.next != null) {
                        entry = entry.next;
                        unusedCount = 0;
                        String name = entry.name;
                        port = resolvePort(status, entry);
                    } else if (reply[0] == 65 && entry != null) {
                        unusedCount = 1;
                        if (reply[2] != 0) {
                            String head = new String(reply, 0, 2, 32);
                            String tail = new String(reply, 0, 46, 32);
                            new StringBuffer(String.valueOf(head)).append(tail).toString();
                        }
                        int nextPort = extractKey(reply, status.checkoutOptions.versionMajor,
                                status.checkoutOptions.versionMinor);
                        if (nextPort != -1) {
                            port = nextPort;
                        } else {
                            entry = entry.next;
                            if (entry == null) {
                                status.setErrorState(-15, 28, 0);
                                break;
                            }
                            String name = entry.name;
                            port = resolvePort(status, entry);
                            if (port == -1) {
                                return null;
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
            // Any other reply type, or an exhausted chain, leaves the loop with no socket and is
            // handled below.
            if (reply[0] == 79) {
                status.setErrorState(0, 29, 0);
                status.featureSettings.socket = socket;
                SocketProtocol.recycleBuffers(status);
                status.featureSettings.epoch++;
                // A zero at reply[2] means the server sent no version data, so the login levels
                // default to the client's own levels. Otherwise the levels, kind, subkind and flag
                // are parsed from fixed reply offsets.
                if (reply[2] == 0) {
                    ConnState majorState = status.featureSettings;
                    majorState.loginMajor = majorState.majorLevel;
                    ConnState minorState = status.featureSettings;
                    minorState.loginMinor = minorState.minorLevel;
                } else {
                    unusedCount = 0;
                    status.featureSettings.loginMajor = ByteArrayCodec.readInt(reply, 25);
                    status.featureSettings.loginMinor = ByteArrayCodec.readInt(reply, 36);
                    int major = ByteArrayCodec.readInt(reply, 2);
                    status.featureSettings.kind = (byte) major;
                    int minor = ByteArrayCodec.readInt(reply, 13);
                    status.featureSettings.subkind = (byte) minor;
                    status.featureSettings.flag = reply[24];
                }
                // server and host are the values getConnection compares before reusing this
                // socket.
                status.featureSettings.server = entry;
                status.featureSettings.host = user;
                protocol.sendCommand(status, (byte) 103);
                // Keeps error -47 from the follow-up command and otherwise records success.
                if (status.errorCode != -47) {
                    status.setErrorState(0, 120, 0);
                }
                status.errorDetail = 0;
                return status.featureSettings.socket;
            }
            if (reply[0] == 63) {
                status.setErrorState(-3, 121, 0);
            } else if (status.errorCode == 0 && reply[0] != 79) {
                status.setErrorState(-12, 122, 0);
            }
            return null;
        }
        return null;
    }
}
