/*
 * Ends the checkout of a feature. When Feature.releaseFeature returns a string, sends command 105
 * with the feature at offset 2, that string at 33 and up to 32 bytes of extra data at 55, then
 * reads one reply byte. Replies 0 and 79 are accepted; other replies record an error. Returns the
 * session error code.
 */
package unnamed;

public class LoginFinisher {
    public static final String cvsId = "$Id";

    public static int finishLogin(LicenseStatus session, String feature, int keepConnection) {
        int ret;
        SocketProtocol conn = new SocketProtocol();
        String isc = null;
        session.setErrorState(0, 109, 0);
        isc = Feature.releaseFeature(session, feature, isc);
        if (isc != null) {
            ByteArrayCodec.writeAsciiString(conn.buffer, 2, feature, 30);
            ByteArrayCodec.writeAsciiString(conn.buffer, 33, isc, 20);
            // extra data
            byte[] data = session.license.getExtraData();
            if (data != null) {
                for (int i = 0; i < 32 && i < data.length; i++)
                    conn.buffer[55 + i] = data[i];
            }
            conn.sendCommand(session, (byte) 105);
            // Stops right after sending when the send left -7, without reading a reply or changing
            // the connection.
            if (session.errorCode == -7)
                return session.errorCode;
            byte code = conn.readByte(session);
            switch (code) {
                case 0:
                    break;
                case 79:
                    break;
                default:
                    ret = ByteArrayCodec.readInt(conn.buffer, 2);
                    // A non-negative server code is replaced by -22, so the recorded error is
                    // always negative.
                    if (ret >= 0) ret = -22;
                    session.setErrorState(ret, 111, 0);
            }
            // With keepConnection 0 the connection is dropped; otherwise only the checkout depth
            // that handleChallenge raised is lowered.
            if (keepConnection == 0)
                NetworkClient.releaseConnection(session, 0);
            else if (session.featureSettings.depth > 0)
                session.featureSettings.depth--;
        }
        return session.errorCode;
    }
}
