package com.telvovio.chart3d;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.j3d.utils.geometry.ColorCube;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.media.j3d.Group;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Key navigation of a rendered chart, and pulsing and rotating markers in its scene.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class BehaviorTest {

    private static Frame frame;
    private static Canvas3DChart canvas;
    private static PulsingMarker pulsing;
    private static RotatingMarker rotating;

    /** A user node adding the two markers to the scene. */
    static class Markers extends ChartNode3D {
        Markers(Chart3D chart) {
            super(chart);
        }

        @Override
        public void addToSceneGraph(Group g) {
            g.addChild(pulsing);
            g.addChild(rotating);
        }
    }

    @BeforeAll
    static void render() throws Exception {
        pulsing = new PulsingMarker(new ColorCube(0.05), 2, 0, 0.5f, 1.5f);
        rotating = new RotatingMarker(new ColorCube(0.05), 2, 0, new double[] {0, 0, 1});
        pulsing.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        rotating.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        Chart3D chart = new Chart3D();
        new Background(chart);
        new AxisXYZ(chart);
        new Markers(chart);
        canvas = new Canvas3DChart(chart, false);
        canvas.setSize(300, 300);
        frame = new Frame();
        frame.add(canvas);
        frame.pack();
        frame.setVisible(true);
        canvas.render();
        Canvas3DChartTest.waitForScene(canvas);
    }

    @AfterAll
    static void dispose() {
        frame.dispose();
    }

    /** Returns the leftmost column holding a dark pixel. */
    private static int left(BufferedImage image) {
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getRGB(x, y) & 0xff) < 100) return x;
        return -1;
    }

    private static int leftAfterKey(int keyCode, int before) throws InterruptedException {
        canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
            0, keyCode, KeyEvent.CHAR_UNDEFINED));
        int x = left(canvas.readRaster());
        for (int i = 0; i < 50 && x == before; i++) {
            Thread.sleep(100);
            x = left(canvas.readRaster());
        }
        return x;
    }

    @Test
    void arrowKeysPanAndHomeResets() throws Exception {
        int start = left(canvas.readRaster());
        // Left moves the chart right by 0.05, Home puts it back.
        int moved = leftAfterKey(KeyEvent.VK_LEFT, start);
        assertTrue(moved > start, start + " -> " + moved);
        assertEquals(start, leftAfterKey(KeyEvent.VK_HOME, moved));
    }

    @Test
    void markersPulseAndRotate() throws Exception {
        Transform3D t = new Transform3D();
        double[] scales = new double[2];
        Transform3D[] rotations = new Transform3D[2];
        for (int i = 0; i < 2; i++) {
            pulsing.getTransform(t);
            scales[i] = t.getScale();
            rotations[i] = new Transform3D();
            rotating.getTransform(rotations[i]);
            Thread.sleep(300);
        }
        for (double s : scales) assertTrue(s >= 0.5 - 1e-6 && s <= 1.5 + 1e-6, "scale " + s);
        assertNotEquals(scales[0], scales[1]);
        assertNotEquals(rotations[0], rotations[1]);
        // The rotation is about z, which it leaves in place.
        for (Transform3D r : rotations) {
            Vector3d z = new Vector3d(0, 0, 1);
            r.transform(z);
            assertEquals(1.0, z.z, 1e-6);
        }
    }
}
