package com.telvovio.chart3d;

import static org.junit.jupiter.api.Assertions.*;

import com.telvovio.Warning;

import java.awt.Color;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A single-buffered Canvas3DChart writing its scene, with a BufferedPaint overlay, to a PNG.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class Canvas3DChartTest {

    private static Frame frame;
    private static Canvas3DChart canvas;

    @BeforeAll
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    static void render() {
        Chart3D chart = new Chart3D();
        new Background(chart);
        new AxisXYZ(chart);
        canvas = new Canvas3DChart(chart, false);
        canvas.setSize(400, 400);
        // A red 20x20 square painted into a 100x100 buffer, trimmed and anchored 10 pixels from
        // the right and bottom edges.
        BufferedPaint overlay = new BufferedPaint(g -> {
            g.setColor(Color.red);
            g.fillRect(5, 5, 20, 20);
        }, -10, -10, 100, 100, canvas);
        canvas.addPreRenderPaint(overlay);
        frame = new Frame();
        show(frame, canvas);
    }

    /**
     * Shows the canvas in the frame and renders its chart.
     */
    static void show(Frame frame, Canvas3DChart canvas) {
        frame.add(canvas);
        frame.pack();
        frame.setVisible(true);
        canvas.render();
    }

    /**
     * Counts the pixels darker than gray, that is, of the lines and text.
     */
    static int dark(BufferedImage image) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                Color c = new Color(image.getRGB(x, y));
                if (c.getRed() < 100 && c.getGreen() < 100 && c.getBlue() < 100) n++;
            }
        }
        return n;
    }

    /**
     * Waits until the scene shows on the canvas.
     */
    static BufferedImage waitForScene(Canvas3DChart canvas) throws InterruptedException {
        BufferedImage image = canvas.readRaster();
        int previous = -1, now = dark(image);
        // On a busy machine the scene comes in over several frames: wait until two reads agree.
        for (int i = 0; i < 300 && (now < 1000 || now > 100000 || now != previous); i++) {
            Thread.sleep(100);
            image = canvas.readRaster();
            previous = now;
            now = dark(image);
        }
        return image;
    }

    @AfterAll
    static void dispose() {
        if (frame != null) frame.dispose();
    }

    private static BufferedImage write(File file) throws Exception {
        // As the README writes an image: one write after render, with no repaint.
        canvas.write(file.getPath(), "png");
        for (int i = 0; i < 100 && !file.exists(); i++) Thread.sleep(100);
        Thread.sleep(200);
        return ImageIO.read(file);
    }

    @Test
    void writesSceneAndOverlayToPng(@TempDir Path dir) throws Exception {
        BufferedImage image = write(dir.resolve("chart.png").toFile());
        assertEquals(400, image.getWidth());
        assertEquals(400, image.getHeight());
        // A white background with the box, ticks and labels drawn in black.
        assertEquals(Color.white.getRGB(), image.getRGB(200, 200));
        int dark = dark(image);
        assertTrue(dark > 500 && dark < 20000, "dark " + dark);
        // The overlay covers x, y = 370..389.
        assertEquals(Color.red.getRGB(), image.getRGB(380, 380));
        assertEquals(Color.red.getRGB(), image.getRGB(370, 389));
        assertNotEquals(Color.red.getRGB(), image.getRGB(392, 380));
    }

    @Test
    void unwritableFileIsReported(@TempDir Path dir) throws Exception {
        File file = dir.resolve("missing").resolve("chart.png").toFile();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Warning.setOut(new PrintStream(out, true));
        try {
            canvas.write(file.getPath(), "png");
            for (int i = 0; i < 100 && out.size() == 0; i++) {
                canvas.repaint();
                Thread.sleep(200);
            }
        } finally {
            Warning.setOut(System.err);
        }
        assertTrue(out.toString().contains(file.getPath()), out.toString());
        assertFalse(file.exists());
    }

    @Test
    void bufferedPaintRejectsNegativeSize() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> new BufferedPaint(g -> { }, 0, 0, -1, 10, canvas));
        assertTrue(e.getMessage().contains("width"), e.getMessage());
    }

    @Test
    void bufferedPaintOfNothingVisible() {
        assertDoesNotThrow(() -> new BufferedPaint(g -> { }, 0, 0, 10, 10, canvas));
    }
}
