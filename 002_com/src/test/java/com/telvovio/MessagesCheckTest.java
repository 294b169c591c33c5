/*
 * Exercises Messages.check against three setups: product index 0, a local server that refuses
 * every login, and a port where nothing listens. Each test that sets the license path clears it
 * afterwards, so no server address reaches a later test. Expected error texts are built with
 * Messages.formatMessage from the same bundle keys, so the tests follow the bundle wording instead
 * of fixed strings.
 */
package com.telvovio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import licenseserver.RefusingLicenseServer;

/** Runs with com.telvovio.license.queue=false and com.telvovio.license.popup=false (surefire). */
class MessagesCheckTest {

    /**
     * Runs after every test, since the refusing-server and no-server tests both set the path.
     */
    @AfterEach
    void clearPath() {
        System.clearProperty("com.telvovio.license.path");
    }

    @Test
    void freeFeaturesNeedNoLicense() {
        // Index 0 gives 2 with no path set at all, so this check needs no server.
        assertEquals(2, Messages.check(0));
    }

    @Test
    void refusingServerSeesLoginFrameAndCheckFails() throws Exception {
        try (RefusingLicenseServer server = new RefusingLicenseServer(0)) {
            // Port 0 lets the server take any free port; the path has the form port@host, such as
            // 50123@localhost.
            System.setProperty("com.telvovio.license.path", server.getPort() + "@localhost");
            // Both indexes 1 and 2 must fail the same way against the refusing server.
            for (int product = 1; product <= 2; product++) {
                final int index = product;
                LicenseManagerException e = assertThrows(LicenseManagerException.class, () -> Messages.check(index));
                assertEquals(-12, e.getErrorNumber());
                // The localized text is the license.message pattern filled with the plain message,
                // the error number, the feature and the path, in that order.
                assertEquals(Messages.formatMessage("com.telvovio.ErrorMessages", "license.message",
                        new Object[] { e.getMessage(), Integer.valueOf(-12), e.getFeature(), server.getPort() + "@localhost" }),
                        e.getLocalizedMessage());
            }
            List<byte[]> frames = server.getFrames();
            // Two checks send at least two login frames, and every frame must have the length the
            // server expects.
            assertTrue(frames.size() >= 2);
            for (byte[] frame : frames) {
                assertEquals(RefusingLicenseServer.FRAME_LENGTH, frame.length);
            }
        }
    }

    @Test
    void noServerRefusesToo() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port that is most likely unused,
        // so connecting to it is refused.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        System.setProperty("com.telvovio.license.path", port + "@localhost");
        LicenseManagerException e = assertThrows(LicenseManagerException.class, () -> Messages.check(1));
        // -15 marks a server that cannot be reached, unlike -12 for a refusal; the text starts
        // with the noserver line and then a newline.
        assertEquals(-15, e.getErrorNumber());
        assertTrue(e.getLocalizedMessage().startsWith(
                Messages.formatMessage("com.telvovio.ErrorMessages", "license.noserver") + "\n"));
    }
}
