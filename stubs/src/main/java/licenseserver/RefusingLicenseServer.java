/*
 * Stand-in for a network license server, which no package registry serves. It listens on this
 * machine only, accepts each client connection, reads the client's 147-byte login frame, keeps it
 * and closes the connection without an answer: it refuses every client, always.
 * Start it on a free port (port 0) and point the client at it with
 * -Dcom.telvovio.license.path=<port>@localhost.
 */
package licenseserver;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class RefusingLicenseServer implements Closeable {
    public static final int FRAME_LENGTH = 147;

    private final ServerSocket serverSocket;
    private final List<byte[]> frames = new ArrayList<byte[]>();

    /** Listens on the loopback address at the given port, 0 for any free one. */
    public RefusingLicenseServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        Thread thread = new Thread(this::serve, "refusing license server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The login frames received so far, in order. */
    public synchronized List<byte[]> getFrames() {
        return new ArrayList<byte[]>(frames);
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket client = serverSocket.accept()) {
                client.setSoTimeout(5000);
                byte[] frame = client.getInputStream().readNBytes(FRAME_LENGTH);
                synchronized (this) {
                    frames.add(frame);
                }
            } catch (IOException e) {
                // a closed server ends the loop; a failed client is dropped
            }
        }
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    /** Runs the server in the foreground: java licenseserver.RefusingLicenseServer [port] */
    public static void main(String[] args) throws Exception {
        RefusingLicenseServer server = new RefusingLicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("refusing every client at " + server.getPort() + "@localhost");
        for (int seen = 0; ; Thread.sleep(200)) {
            List<byte[]> frames = server.getFrames();
            for (; seen < frames.size(); seen++) {
                System.out.println("refused a client after its login frame of " + frames.get(seen).length + " bytes");
            }
        }
    }
}
