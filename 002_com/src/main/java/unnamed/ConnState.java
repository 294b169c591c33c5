package unnamed;

import java.net.Socket;

/**
 * State of a session's connection to its license server: the socket and the server entry it was
 * opened for, the protocol levels agreed at login and the settings of the exchange.
 */
public class ConnState {
   public Socket socket;
   public FeatureEntry server;
   // vendor name the connection was opened for
   public String host;

   // 1 once a socket is open
   public int phase;
   // open references; releaseConnection closes the socket at the last one
   public int depth;
   // number of connections made; features remember the one they were registered under
   public int epoch;
   public int retryState;

   // protocol levels sent in the login frame and those the server answered with
   public int majorLevel;
   public int minorLevel;
   public int loginMajor;
   public int loginMinor;
   // server version from the login reply
   public byte kind;
   public byte subkind;
   public byte flag;

   // key of the XOR encryption of frames, 0 while none is agreed
   public int xorKey;

   public int code;
   public int version;
   public int mode;
   public int attempts;
   // heartbeat interval in seconds
   public int interval;
   public int bufferLength;

   public Object table;
   public int size;
}
