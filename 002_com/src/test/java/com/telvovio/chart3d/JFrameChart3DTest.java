/*
 * Builds a demo chart once on the Swing event thread, shows it in a JFrameChart3D and waits until
 * the scene appears. The tests then read the raster and drive the menus by index: menu 1 item 0
 * copies to the system clipboard, menu 0 item 1 saves through a file chooser, and menu 2 item 0
 * opens the About dialog. Every test shares the static frame, which is disposed after the last
 * one. Windows opened by a menu are found by polling and closed on the event thread.
 */
package com.telvovio.chart3d;

import static org.junit.jupiter.api.Assertions.*;

import com.telvovio.chart.About;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The demo chart (background, axes, light, colormap legend) in a JFrameChart3D, and its menus.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class JFrameChart3DTest {

    /**
     * Created in show before any test and disposed after the last one.
     */
    private static JFrameChart3D frame;

    @BeforeAll
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    static void show() throws Exception {
        Chart3D chart = new Chart3D();
        new Background(chart);
        AxisXYZ axis = new AxisXYZ(chart);
        axis.getAxisX().setAttribute("Window", new double[] {0.13, 9.7});
        axis.getAxisZ().setAttribute("Window", new double[] {0, 100});
        axis.getAxisZ().setTitle("Height");
        new PointLight(chart, 2, 2, 2);
        ColormapLegend legend = new ColormapLegend(chart,
            p -> new Color((float)p, 0f, (float)(1 - p)), 0, 1);
        legend.setTitle("Legend");
        legend.setPosition(10, 10);
        // invokeAndWait returns only after the frame is built, rendered and visible, so the canvas
        // can be polled right after.
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrameChart3D(chart);
            frame.render();
            frame.setVisible(true);
        });
        Canvas3DChartTest.waitForScene(frame.getCanvas());
    }

    @AfterAll
    static void dispose() {
        if (frame != null) frame.dispose();
    }

    @Test
    void showsAxesAndLegend() {
        // One read, as Edit > Copy makes it, gives the whole scene.
        BufferedImage image = frame.getCanvas().readRaster();
        // The frame's canvas is expected to be 500 pixels wide, with background at its center.
        assertEquals(500, image.getWidth());
        assertEquals(Color.white.getRGB(), image.getRGB(250, 250));
        int dark = Canvas3DChartTest.dark(image), blue = 0, red = 0;
        for (int y = 0; y < 500; y++) {
            for (int x = 0; x < 500; x++) {
                Color c = new Color(image.getRGB(x, y));
                // Blue needs blue above 200 and red below 60, and red the other way round, so
                // purples from the middle of the bar fall in neither count.
                if (c.getBlue() > 200 && c.getRed() < 60) blue++;
                if (c.getRed() > 200 && c.getBlue() < 60) red++;
            }
        }
        assertTrue(dark > 1000 && dark < 30000, "dark " + dark);
        // The legend bar runs from blue at 0 to red at 1.
        assertTrue(blue > 100, "blue " + blue);
        assertTrue(red > 100, "red " + red);
    }

    @Test
    void copyPutsTheImageOnTheClipboard() throws Exception {
        // invokeAndWait returns only after the click has run, so the clipboard already holds the
        // image when it is read.
        SwingUtilities.invokeAndWait(() -> frame.getJMenuBar().getMenu(1).getItem(0).doClick());
        Image image = (Image)Toolkit.getDefaultToolkit().getSystemClipboard()
            .getData(DataFlavor.imageFlavor);
        assertEquals(500, image.getWidth(null));
        assertEquals(Color.white.getRGB(), ((BufferedImage)image).getRGB(250, 250));
        assertTrue(Canvas3DChartTest.dark((BufferedImage)image) > 1000);
    }

    /**
     * Polls every showing window 100 times, 100 ms apart, and fails the test if none of the type
     * appears; fail's generic return type lets it serve as the return value.
     */
    private static <T extends Window> T waitForWindow(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) return type.cast(w);
            }
            Thread.sleep(100);
        }
        return fail("no " + type.getName());
    }

    /**
     * Searches the component tree depth first and returns the first JFileChooser, or null if there
     * is none.
     */
    private static JFileChooser findChooser(java.awt.Container c) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JFileChooser) return (JFileChooser)child;
            if (child instanceof java.awt.Container) {
                JFileChooser found = findChooser((java.awt.Container)child);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    void saveAsWritesPng(@TempDir Path dir) throws Exception {
        File file = dir.resolve("chart.png").toFile();
        // The click is queued with invokeLater because it opens a modal dialog that keeps the
        // event thread busy until it closes, so the test thread must stay free to find and approve
        // it.
        SwingUtilities.invokeLater(() -> frame.getJMenuBar().getMenu(0).getItem(1).doClick());
        JFileChooser chooser = findChooser(waitForWindow(JDialog.class).getContentPane());
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        for (int i = 0; i < 100 && !file.exists(); i++) Thread.sleep(100);
        // The empty task returns only once the events queued before it have run, so work that the
        // approval queued has finished before the file is read.
        SwingUtilities.invokeAndWait(() -> { });
        BufferedImage image = ImageIO.read(file);
        assertEquals(500, image.getWidth());
        assertEquals(Color.white.getRGB(), image.getRGB(250, 250));
        assertTrue(Canvas3DChartTest.dark(image) > 1000);
    }

    @Test
    void aboutOpensTheAboutDialog() throws Exception {
        SwingUtilities.invokeLater(() -> frame.getJMenuBar().getMenu(2).getItem(0).doClick());
        About about = waitForWindow(About.class);
        // The dialog is disposed on the event thread so it does not stay open for later tests.
        SwingUtilities.invokeAndWait(about::dispose);
    }
}
