/*
 * Runs a connection attempt, usually on a separate thread, and lets another caller wait for the
 * result with a timeout. run passes the stored arguments to NetworkClient.openConnection and hands
 * the result to setSocket, which sets ready and wakes one waiter. awaitSocket returns the socket
 * once ready is set, or null otherwise. Both methods synchronize on this object.
 */
package unnamed;

import java.net.Socket;

public class SocketFetcher implements Runnable {

   public static final String VERSION_ID = "$Id";

   public LicenseStatus   session;
   public boolean   ready = false;
   public byte[]   data;
   public int   port;
   public String   host;
   public Socket   socket;
   public byte[]   extraData;

   public SocketFetcher( LicenseStatus session, byte[] data, int port, String host, byte[] extraData ) {
      this.session = session;
      this.data = data;
      this.port = port;
      this.host = host;
      this.extraData = extraData;
   }

   // Waits up to the given number of seconds for the connection attempt to finish
   public synchronized Socket awaitSocket( int timeoutSeconds ) {
      Socket result = null;
      if( ready )
         result = socket;
      else {
         try {
            // The wait is timeoutSeconds * 1000 ms, so 5 gives 5000 ms, and 0 waits until
            // notified. ready is checked once after the wait, so an early wakeup returns null.
            wait( timeoutSeconds * 1000 );
         } catch( InterruptedException ignored ) {
         }
         if( ready )
            result = socket;
      }
      return result;
   }

   public void run() {
      setSocket( NetworkClient.openConnection( session, data, port, host, extraData ) );
   }

   public synchronized void setSocket( Socket newSocket ) {
      socket = newSocket;
      ready = true;
      notify();
   }
}
