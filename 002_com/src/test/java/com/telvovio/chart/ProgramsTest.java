/*
 * Runs the two small programs: Nice.main prints bounds for an input range, and About shows a
 * tabbed dialog. Output of Nice is captured by swapping System.out and restoring it in finally.
 * The last test runs About.main on its own thread, waits for its dialog, closes it with a
 * WINDOW_CLOSING event on the event thread, and checks that main returns and leaves no displayable
 * window.
 */
package com.telvovio.chart;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import org.junit.jupiter.api.Test;

/** The programs Nice and About (About needs the X display .ci/run starts). */
public class ProgramsTest {

    @Test
    public void niceMainPrintsBounds() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Autoflush makes each println reach the buffer before the stream is swapped back.
        System.setOut(new PrintStream(out, true));
        try {
            Nice.main(new String[] {"0.13", "9.7"});
        } finally {
            System.setOut(old);
        }
        // The input 0.13 to 9.7 must yield bestA 0.0, bestB 10.0 and bestN 5; the whole output is
        // the failure message.
        assertTrue(out.toString().startsWith("bestA=0.0   bestB=10.0   bestN=5"), out.toString());
    }

    @Test
    public void aboutDialogShowsItsTabs() {
        JFrame owner = new JFrame();
        About about = new About(owner, false);
        try {
            about.setVisible(true);
            JTabbedPane tabs = (JTabbedPane) about.getContentPane().getComponent(0);
            assertEquals("About", tabs.getTitleAt(0));
            assertEquals("Version", tabs.getTitleAt(1));
        } finally {
            about.dispose();
            owner.dispose();
        }
    }

    @Test
    public void aboutMainEndsWhenTheDialogCloses() throws Exception {
        Thread main = new Thread(() -> About.main(new String[0]));
        main.start();
        java.awt.Window about = null;
        // Polls every 50 ms, at most 200 times, so the dialog has about ten seconds to appear.
        for (int i = 0; i < 200 && about == null; i++) {
            Thread.sleep(50);
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof About && w.isShowing()) about = w;
        }
        assertNotNull(about);
        java.awt.Window dialog = about;
        // The close event is dispatched on the event thread, where Swing expects component calls.
        javax.swing.SwingUtilities.invokeLater(() -> dialog.dispatchEvent(
            new java.awt.event.WindowEvent(dialog, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        main.join(10000);
        assertFalse(main.isAlive());
        // no window is left to keep the program running
        assertFalse(dialog.isDisplayable());
        assertFalse(dialog.getOwner().isDisplayable());
    }
}
