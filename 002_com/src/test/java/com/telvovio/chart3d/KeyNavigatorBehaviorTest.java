/*
 * Renders the default axes on a 300x300 canvas and finds the leftmost column holding a dark pixel.
 * It then sends key presses to the canvas and waits for that column to move: the left arrow moves
 * it right and Home brings it back. Both helpers read the raster more than once, because the
 * repaint after a key press shows up in a later frame.
 */
package com.telvovio.chart3d;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The arrow keys pan a rendered chart, Home puts it back.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class KeyNavigatorBehaviorTest {

    /** Returns the leftmost column holding a dark pixel, once two reads agree. */
    private static int left(Canvas3DChart canvas) throws InterruptedException {
        // A scan gives −1 or a column index, never −2, so the first read can never count as
        // agreeing.
        int last = -2;
        for (int i = 0; i < 50; i++) {
            BufferedImage image = canvas.readRaster();
            int x = -1;
            // The scan runs column by column and stops at the first column holding a pixel whose
            // blue channel is below 100; x stays −1 on a blank image.
            for (int c = 0; c < image.getWidth() && x < 0; c++)
                for (int y = 0; y < image.getHeight(); y++)
                    if ((image.getRGB(c, y) & 0xff) < 100) {
                        x = c;
                        break;
                    }
            if (x == last) return x;
            last = x;
            Thread.sleep(100);
        }
        // If 50 reads never agree twice in a row, the last reading is returned anyway.
        return last;
    }

    private static int leftAfterKey(Canvas3DChart canvas, int keyCode, int before)
            throws InterruptedException {
        // dispatchEvent hands the press straight to the canvas, with no modifiers and no key
        // character.
        canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
            0, keyCode, KeyEvent.CHAR_UNDEFINED));
        int x = left(canvas);
        // The scene may not have changed yet when the key is handled, so the column is read again
        // until it differs from before or 50 more tries pass.
        for (int i = 0; i < 50 && x == before; i++) {
            Thread.sleep(100);
            x = left(canvas);
        }
        return x;
    }

    @Test
    void arrowKeysPanAndHomeResets() throws Exception {
        Chart3D chart = new Chart3D();
        new Background(chart);
        new AxisXYZ(chart);
        Canvas3DChart canvas = new Canvas3DChart(chart, false);
        canvas.setSize(300, 300);
        Frame frame = new Frame();
        try {
            Canvas3DChartTest.show(frame, canvas);
            Canvas3DChartTest.waitForScene(canvas);
            int start = left(canvas);
            assertTrue(start > 0, "start " + start);
            // Left moves the chart right by 0.05, Home puts it back.
            int moved = leftAfterKey(canvas, KeyEvent.VK_LEFT, start);
            assertTrue(moved > start, start + " -> " + moved);
            // Home must restore exactly the starting column.
            assertEquals(start, leftAfterKey(canvas, KeyEvent.VK_HOME, moved));
        } finally {
            frame.dispose();
        }
    }
}
