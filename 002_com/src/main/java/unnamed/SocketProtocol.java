package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

/**
 * Socket connection to the license server.
 * Frame format: [byte0=cmd, byte1=checksum, bytes2-146=data]. Total 147 bytes.
 */
public class SocketProtocol {

    public static final String revisionId = "$Id";

    // -------------------------------------------------------------------------
    // Frame size
    // -------------------------------------------------------------------------

    /** Fixed frame size in bytes. */
    public static final int FRAME_LENGTH = 147;

    /** Start code byte. */
    public static final byte START_CODE = '1';   // 0x31

    /** Frame bytes. When sending: 0=command, 1=checksum, 2-146=data. When receiving: the data part only. */
    public byte[] buffer = new byte[FRAME_LENGTH];

    public static final int CODE_1 = 1;
    public static final int CODE_3 = 3;
    public static final int CODE_88_A = 88;
    public static final int CODE_125_A = 125;
    public static final int CODE_125_B = 125;
    public static final int CODE_147 = 147;
    public static final int CODE_88_B = 88;
    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int COUNT_8_A = 8;
    public static final int COUNT_2 = 2;
    public static final int COUNT_7 = 7;
    public static final int COUNT_8_B = 8;
    public static final int CODE_39 = 39;
    public static final int CODE_50 = 50;
    public static final int CODE_61 = 61;
    public static final int CODE_72 = 72;
    public static final int CODE_93 = 93;
    public static final int CODE_126 = 126;
    public static final int CODE_139 = 139;
    public static final byte TYPE_T = 84;
    public static final int LAYOUT_A_OFFSET_2 = 2;
    public static final int LAYOUT_A_OFFSET_4 = 4;
    public static final int LAYOUT_A_OFFSET_25 = 25;
    public static final int LAYOUT_A_OFFSET_58 = 58;
    public static final int LAYOUT_A_OFFSET_69 = 69;
    public static final int LAYOUT_A_OFFSET_102 = 102;
    public static final int LAYOUT_A_OFFSET_104 = 104;
    public static final int LAYOUT_A_OFFSET_115 = 115;
    public static final int LAYOUT_A_OFFSET_126 = 126;
    public static final int LAYOUT_A_OFFSET_139 = 139;
    public static final int LAYOUT_A_OFFSET_140 = 140;
    public static final int LAYOUT_A_OFFSET_141 = 141;
    public static final int LAYOUT_A_OFFSET_144 = 144;
    public static final int LAYOUT_B_OFFSET_2 = 2;
    public static final int LAYOUT_B_OFFSET_4 = 4;
    public static final int LAYOUT_B_OFFSET_8 = 8;
    public static final int LAYOUT_B_OFFSET_13 = 13;
    public static final int LAYOUT_B_OFFSET_22 = 22;
    public static final int LAYOUT_B_OFFSET_31 = 31;
    public static final int LAYOUT_B_OFFSET_40 = 40;
    public static final int LAYOUT_B_OFFSET_49 = 49;
    public static final int LAYOUT_C_OFFSET_2 = 2;
    public static final int LAYOUT_C_OFFSET_44 = 44;
    public static final int LAYOUT_C_OFFSET_55 = 55;
    public static final int LAYOUT_D_OFFSET_2 = 2;
    public static final int LAYOUT_D_OFFSET_33 = 33;
    public static final int LAYOUT_D_OFFSET_54 = 54;
    public static final int LAYOUT_D_OFFSET_55 = 55;
    public static final int LAYOUT_D_OFFSET_88 = 88;
    /** String frame: decimal length at frame offset 2, text at frame offset 13, at most 134 characters per frame. */
    public static final int STRING_LENGTH_OFFSET = 2;
    public static final int STRING_TEXT_OFFSET = 13;
    public static final int STRING_MAX_CHUNK = 134;
    public static final int LAYOUT_E_OFFSET_2 = 2;
    public static final int LAYOUT_E_OFFSET_13 = 13;
    public static final int LAYOUT_F_OFFSET_2 = 2;
    public static final int LAYOUT_F_OFFSET_13 = 13;
    public static final int LAYOUT_F_OFFSET_24 = 24;
    public static final int LAYOUT_F_OFFSET_25 = 25;
    public static final int LAYOUT_F_OFFSET_36 = 36;
    public static final int LAYOUT_F_OFFSET_47 = 47;
    public static final int LAYOUT_F_OFFSET_112 = 112;
    public static final int LAYOUT_F_OFFSET_123 = 123;
    public static final int LAYOUT_G_OFFSET_2 = 2;
    public static final int LAYOUT_G_OFFSET_35 = 35;
    public static final int LAYOUT_G_OFFSET_46 = 46;
    public static final int LAYOUT_H_OFFSET_2 = 2;
    public static final int LAYOUT_H_OFFSET_3 = 3;
    public static final int LAYOUT_H_OFFSET_34 = 34;

    // -------------------------------------------------------------------------
    // Command bytes
    // -------------------------------------------------------------------------

    public static final byte CMD_LOWER_A = 97;
    public static final byte CMD_LOWER_G = 103;
    public static final byte CMD_LOWER_H = 104;
    public static final byte CMD_LOWER_I = 105;
    public static final byte CMD_LOWER_O = 111;
    public static final byte CMD_PLUS = 43;
    public static final byte CMD_EQUALS = 61;
    public static final byte CMD_TILDE = 126;
    public static final byte CMD_BACKQUOTE = 96;
    public static final byte CMD_MINUS = 45;
    public static final byte CMD_A = 65;
    public static final byte CMD_B = 66;
    public static final byte CMD_D = 68;
    public static final byte CMD_F = 70;
    public static final byte CMD_G = 71;
    public static final byte CMD_L = 76;
    public static final byte CMD_N = 78;
    public static final byte CMD_O = 79;
    public static final byte CMD_Q = 81;
    public static final byte CMD_T = 84;
    public static final byte CMD_W = 87;
    public static final byte CMD_QUERY = 63;

    private static final int RESPONSE_BUFFER_SIZE = FRAME_LENGTH + 1;

    public static final int TIMEOUT_LIMIT = 116;

    private byte lastCommand;

    // -------------------------------------------------------------------------
    // Response dispatch
    // -------------------------------------------------------------------------

    /**
     * Find a queued response whose command byte matches {@code code}.
     */
    private static BufferNode findQueuedResponse(LicenseStatus licenseStatus, byte code) {
        BufferNode node = licenseStatus.bufferHead;
        while (node != null && node.data[0] != code) {
            node = node.next;
        }
        return node;
    }

    /**
     * Handshake — wait for a 'G' frame, clear {@code buffer}, then send 'g'.
     * Returns 1 if the 'G' frame arrived, else 0.
     */
    public static int handshake(LicenseStatus licenseStatus) {
        boolean ok = false;
        SocketProtocol protocol = new SocketProtocol();
        if (protocol.readUntilByte(licenseStatus, CMD_G) == CMD_G) {
            SocketProtocol.clearBuffer(licenseStatus, null, protocol.buffer);
            protocol.sendCommand(licenseStatus, CMD_LOWER_G);
            ok = true;
        }
        return ok ? 1 : 0;
    }

    // -------------------------------------------------------------------------

    /**
     * Zero all bytes in {@code buf}. Returns 1.
     *
     * @param flag  unused
     * @param buf   byte array to zero
     */
    private static int clearBuffer(LicenseStatus licenseStatus, byte[] flag, byte[] buf) {
        for (int i = 0; i < buf.length; i++) {
            buf[i] = 0;
        }
        return 1;
    }

    /**
     * Compute the frame checksum:
     * {@code buf[1] = buf[0] + buf[2] + ... + buf[length-1]}.
     */
    public static void setChecksum(byte[] buf) {
        byte sum = buf[0];
        for (int i = 2; i < buf.length; i++) {
            sum += buf[i];
        }
        buf[1] = sum;
    }

    private static int getBufferLength(int resolved) {
        return FRAME_LENGTH;
    }

    /**
     * Check whether a response with command byte {@code code} is queued or arrives.
     * Every frame read meanwhile is queued. Returns 1 if one was seen, else 0.
     */
    public static int waitForReply(LicenseStatus licenseStatus, byte code) {
        int i = 0;
        Socket socket = licenseStatus.featureSettings.socket;
        if (findQueuedResponse(licenseStatus, code) != null) {
            i = 1;
        }
        while (readWithCheck(licenseStatus, -9999) != 0) {
            if (licenseStatus.spareBuffer.data[0] == code) {
                i = 1;
            }
            queueCurrentResponse(licenseStatus);
        }
        return i;
    }

    /**
     * Reads one frame from the socket, decrypts it if a XOR key is set and verifies the
     * checksum. Frames other than 'g' are copied to {@code spareBuffer}.
     * Returns 1 if a frame was stored, 0 otherwise.
     */
    private static int receiveMessage(LicenseStatus licenseStatus, int timeout) {
        byte[] frame = new byte[FRAME_LENGTH + 1];
        int i = 0;
        int length = getBufferLength(licenseStatus.featureSettings.bufferLength);
        Socket socket = licenseStatus.featureSettings.socket;
        InputStream inputStream = null;
        boolean failed = false;
        if (socket == null) {
            licenseStatus.setErrorState(-7, 85, 0);   // no socket
            return 0;
        }
        if (timeout == -9999) {
            timeout = licenseStatus.checkoutOptions.graceTime > 0 ? licenseStatus.checkoutOptions.graceTime : 7;
        }
        licenseStatus.lastByte |= 1;   // flags active receive
        try {
            inputStream = socket.getInputStream();
        } catch (IOException e) {
            licenseStatus.setErrorState(-7, 402, 0);
            failed = true;
        }
        if (!failed) {
            try {
                inputStream.read(frame, 0, length);
            } catch (IOException e) {
                licenseStatus.setErrorState(-16, 86, 0);   // connection error
                failed = true;
            }
        }
        if (failed) {
            licenseStatus.lastByte &= -2;   // clear receive flag
            NetworkClient.releaseConnection(licenseStatus, 1);   // release connection on error
            return 0;
        }
        if (licenseStatus.featureSettings.xorKey != 0) {
            xorCryptCopy(frame, length, licenseStatus.featureSettings.xorKey, 1);
        }
        if (!checkChecksum(frame, length)) {
            // XOR once more (undoing the first pass) and check again
            if (licenseStatus.featureSettings.xorKey != 0) {
                xorCryptCopy(frame, length, licenseStatus.featureSettings.xorKey, 1);
            }
            if (!checkChecksum(frame, length)) {
                licenseStatus.setErrorState(-12, 88, 0);   // checksum mismatch
                licenseStatus.lastByte &= -2;   // clear receive flag
                return 0;
            }
        }
        if (frame[0] != CMD_LOWER_G) {
            for (int i2 = 0; i2 < frame.length; i2++) {
                licenseStatus.spareBuffer.data[i2] = frame[i2];
            }
            i = 1;
        }
        licenseStatus.lastByte &= -2;   // clear receive flag
        return i;
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    /**
     * Verify frame checksum: sum all bytes except buf[1] and compare with buf[1].
     */
    private static boolean checkChecksum(byte[] buf, int size) {
        byte computed = computeChecksum(buf, size);
        return buf[1] == computed;
    }

    // -------------------------------------------------------------------------
    // Checksum helpers
    // -------------------------------------------------------------------------

    /**
     * Move every node of {@code bufferHead} onto the free list {@code bufferQueue}
     * and empty {@code bufferHead}.
     */
    public static void recycleBuffers(LicenseStatus licenseStatus) {
        BufferNode node = licenseStatus.bufferHead;
        while (node != null) {
            BufferNode next = node.next;
            if (licenseStatus.bufferQueue == null) {
                node.next = null;
            } else {
                node.next = licenseStatus.bufferQueue;
            }
            licenseStatus.bufferQueue = node;
            node = next;
        }
        licenseStatus.bufferHead = null;
    }

    /**
     * Compute checksum without writing it: {@code sum += buf[i]} for i from 2.
     */
    private static byte computeChecksum(byte[] buf, int size) {
        byte sum = buf[0];
        for (int i = 2; i < size; i++) {
            sum = SocketProtocol.addBytes(sum, buf[i]);
        }
        return sum;
    }

    /**
     * Send one command frame.
     * Sets buf[0] = cmd, computes checksum at buf[1], applies the XOR cipher if a key is set,
     * and writes the whole buffer to the socket.
     * Returns 1 on success, 0 on error.
     */
    public final int sendCommand(LicenseStatus licenseStatus, byte cmd) {
        OutputStream outputStream = null;
        Socket socket = licenseStatus.featureSettings.socket;
        if (socket == null) {
            licenseStatus.setErrorState(-7, 96, 0);
            return 0;
        }
        byte b = cmd;
        this.lastCommand = b;
        buffer[0] = b;
        setChecksum(buffer);
        if (licenseStatus.featureSettings.xorKey != 0) {
            xorCrypt(buffer, buffer.length, licenseStatus.featureSettings.xorKey, 1);
        }
        try {
            outputStream = socket.getOutputStream();
        } catch (IOException iOException) {
            licenseStatus.setErrorState(-7, 401, 0);
            return 0;
        }
        try {
            outputStream.write(buffer, 0, buffer.length);
            return 1;
        } catch (IOException iOException2) {
            licenseStatus.setErrorState(-17, 97, 0);
            return 0;
        }
    }

    /**
     * Read the next response other than 'G' and return its command byte.
     */
    public final byte readByte(LicenseStatus licenseStatus) {
        return readByteOfType(licenseStatus, -9999);
    }

    /**
     * Read a string sent as one or more 'L' frames: the first frame carries the total length
     * as decimal text, each frame up to 134 characters of text.
     * Returns null if a frame is not an 'L' frame.
     */
    public final String readString(LicenseStatus licenseStatus) {
        if (readByte(licenseStatus) != 76) {
            return null;
        }
        StringBuffer stringBuffer = new StringBuffer();
        int readInt = ByteArrayCodec.readInt(buffer, 0);   // total length as decimal text
        while (true) {
            int i = readInt;
            if (i <= 0) {
                return stringBuffer.toString();
            }
            int min = i < 134 ? i : 134;   // max chunk size
            stringBuffer.append(new String(buffer, 11, min));   // content starts at offset 11
            readInt = i - min;
            if (readInt > 0 && readByte(licenseStatus) != 76) {
                return null;
            }
        }
    }

    /**
     * Read the next response other than 'G', using {@code timeout} for socket reads.
     * Returns its command byte, or 0 if none arrived.
     */
    public final byte readByteOfType(LicenseStatus licenseStatus, int timeout) {
        return readMatching(licenseStatus, 0, timeout);
    }

    // -------------------------------------------------------------------------
    // Protocol helpers
    // -------------------------------------------------------------------------

    /**
     * Read frames until a response with command byte {@code code} arrives
     * (a 'W' frame also matches when waiting for 'G').
     */
    private final byte readUntilByte(LicenseStatus licenseStatus, byte code) {
        return readMatching(licenseStatus, code, -9999);
    }

    /**
     * Take a matching response from the queue, or read frames until one arrives, queuing
     * the others. With {@code mode == 0} any frame other than 'G' matches; otherwise a frame
     * with command byte {@code mode} matches, and a 'W' frame also matches when {@code mode} is 'G'.
     * Copies the data part (without command and checksum) into {@code buffer}.
     * Returns the matched command byte, or 0 if none was found.
     */
    private final byte readMatching(LicenseStatus licenseStatus, int mode, int timeout) {
        BufferNode node = null;
        BufferNode bufferNode = null;
        lastCommand = 0;
        BufferNode pending = licenseStatus.bufferHead;
        while (true) {
            if (pending == null) {
                break;
            }
            if (mode == MODE_NONE && pending.data[0] != CMD_G) {
                node = pending;   // take first non-'G' in queue
                break;
            } else if (mode == pending.data[0] || (mode == CMD_G && pending.data[0] == CMD_W)) {
                node = pending;   // exact match, or 'W' while waiting for 'G'
                break;
            } else {
                bufferNode = pending;
                pending = pending.next;
            }
        }
        // Only read from the socket when the queue has no matching node
        if (node == null) {
            while (readWithCheck(licenseStatus, timeout) != 0) {
                if ((mode == MODE_NONE && licenseStatus.spareBuffer.data[0] != CMD_G) || mode == licenseStatus.spareBuffer.data[0] || (mode == CMD_G && licenseStatus.spareBuffer.data[0] == CMD_W)) {
                    node = licenseStatus.spareBuffer;
                    break;
                }
                queueCurrentResponse(licenseStatus);
            }
        } else {
            unlinkNode(licenseStatus, node, bufferNode);
        }
        if (node != null) {
            lastCommand = node.data[0];
            for (int i = 0; i < 145; i++) {
                buffer[i] = node.data[i + 2];   // drop header bytes [0]=command [1]=checksum
            }
            if (node != licenseStatus.spareBuffer) {
                BufferNode previous = null;
                BufferNode current = licenseStatus.bufferHead;
                while (true) {
                    if (current == null) {
                        break;
                    } else if (node != current) {
                        BufferNode visited = current;
                        current = current.next;
                        previous = visited;
                    } else {
                        if (previous == null) {
                            licenseStatus.bufferHead = node.next;   // unlink at head
                        } else {
                            previous.next = node.next;
                        }
                        break;
                    }
                }
                if (licenseStatus.bufferQueue == null) {
                    node.next = null;   // bufferQueue empty
                } else {
                    node.next = licenseStatus.bufferQueue;   // push onto non-empty list
                }
                licenseStatus.bufferQueue = node;
            }
        }
        return lastCommand;
    }

    /**
     * Read one frame and record an error if it is a 'W' frame.
     * Returns the result of {@link #receiveMessage}.
     */
    private static int readWithCheck(LicenseStatus licenseStatus, int timeout) {
        int i = receiveMessage(licenseStatus, timeout);
        if (licenseStatus.spareBuffer.data[0] == CMD_W) {
            licenseStatus.setErrorState(-12, 89, 0);
        }
        return i;
    }

    /**
     * Apply {@link #xorCrypt} to {@code inputBuf} in place.
     */
    private static byte[] xorCryptCopy(byte[] inputBuf, int size, int key, int mode) {
        return xorCrypt(inputBuf, size, key, mode);
    }

    /**
     * XOR-encrypt/decrypt {@code output_bytes_count} bytes in-place using a 4-byte repeating
     * XOR key (little-endian). Symmetric — same call decrypts and re-encrypts.
     *
     * @param buf_in_out           The frame byte array (modified in-place).
     * @param output_bytes_count   Number of bytes to process.
     * @param xorKey               the 32-bit key
     * @param mode                 unused
     * @return            the same array
     */
    public static byte[] xorCrypt(byte[] buf_in_out, int output_bytes_count, int xorKey, int mode) {
        int keyIndex = 0;
        int offset = 0;
        byte[] keyByteArray = new byte[4];
        keyByteArray[0] = (byte) (xorKey & 0xff);
        keyByteArray[1] = (byte) ((xorKey >> 8) & 0xff);
        keyByteArray[2] = (byte) ((xorKey >> 16) & 0xff);
        keyByteArray[3] = (byte) ((xorKey >> 24) & 0xff);
        while (output_bytes_count-- > 0) {
            buf_in_out[offset] = (byte) (buf_in_out[offset] ^ keyByteArray[keyIndex]);
            keyIndex++;
            if (keyIndex > 3) {
                keyIndex = 0;
            }
            offset++;
        }
        return buf_in_out;
    }

    /**
     * Sets up the handle array on first use with a non-zero {@code window} (in minutes),
     * then calls {@link Feature#checkHeartbeat}. If that succeeds, a window is set and
     * {@code connectionCount} is non-zero, stores in {@code maxCount[0]} how many handles
     * are stamped within the window and resets {@code connectionCount}.
     *
     * @param licenseStatus The state to update.
     * @param maxCount      Output array; {@code maxCount[0]} = count, or 0.
     * @param window        The window length in minutes
     * @return              the result of {@link Feature#checkHeartbeat}
     */
    public static int getCountInWindow(LicenseStatus licenseStatus, int[] maxCount, int window) {
        int ret = licenseStatus.connectionCount;
        int arraySize;

        int now = (int) (new Date().getTime() / 1000L);
        // size the handles array on first use, at least 10 entries
        if (licenseStatus.shortValue == 0 && window != 0) {
            licenseStatus.shortValue = (short)window;
            arraySize = (licenseStatus.shortValue < 10) ? (short) 10 : licenseStatus.shortValue;
            licenseStatus.handles = new int[arraySize];
        } else {
            arraySize = (licenseStatus.shortValue < 10) ? (short) 10 : licenseStatus.shortValue;
        }

        if (maxCount != null) {
            maxCount[0] = 0;
        }
        ret = Feature.checkHeartbeat(licenseStatus);
        if (maxCount != null && (window != 0 || licenseStatus.shortValue != 0) && licenseStatus.connectionCount != 0 && ret == 0) {
            int count = 0;
            int windowStart = now - (licenseStatus.shortValue * 60);   // cutoff = now - (min * 60)
            for (int j = 0; j < arraySize; j++) {
                if (licenseStatus.handles[j] >= windowStart) {
                    count++;
                }
            }
            maxCount[0] = count;
            licenseStatus.connectionCount = 0;
        }
        return ret;
    }

    // -------------------------------------------------------------------------
    // Queue helpers
    // -------------------------------------------------------------------------

    /**
     * Append a copy of the current {@code spareBuffer} to {@code bufferHead}, reusing a node
     * from {@code bufferQueue} when one is free.
     */
    private static void queueCurrentResponse(LicenseStatus licenseStatus) {
        BufferNode last = null;
        BufferNode node;
        if (licenseStatus.bufferQueue == null) {
            node = new BufferNode();   // free list empty → allocate new
        } else {
            node = licenseStatus.bufferQueue;
            licenseStatus.bufferQueue = node.next;   // reuse from free list
        }
        for (int i = 0; i < 150; i++) {
            node.data[i] = licenseStatus.spareBuffer.data[i];
        }
        node.next = null;
        if (licenseStatus.bufferHead != null) {
            for (BufferNode n2 = licenseStatus.bufferHead; n2 != null; n2 = n2.next) {
                last = n2;
            }
            last.next = node;
        } else {
            licenseStatus.bufferHead = node;
        }
    }

    /**
     * Unlink {@code node} from {@code bufferHead}; {@code node2} is its predecessor,
     * or null when {@code node} is the head.
     */
    private static void unlinkNode(LicenseStatus licenseStatus, BufferNode node, BufferNode node2) {
        if (node2 == null) {
            licenseStatus.bufferHead = node.next;
            return;
        }
        node2.next = node.next;
    }

    /**
     * Modulo-256 byte addition: {@code (a & 0xFF) + (b & 0xFF)}, truncated to byte.
     */
    public static byte addBytes(byte a, byte b) {
        return (byte) (((a & 255) + (b & 255)) & 255);
    }
}
