/*
 * Adds a pulsing and a rotating marker, each wrapping a small color cube, to a rendered chart
 * through a user node. It samples their transforms twice while the interpolators run. The markers
 * are static so that Markers.addToSceneGraph can reach them, and they must be built and given read
 * capability before the chart is shown.
 */
package com.telvovio.chart3d;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.j3d.utils.geometry.ColorCube;

import java.awt.Frame;

import javax.media.j3d.Group;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Pulsing and rotating markers animating shapes in a rendered chart.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MarkerTest {

    /**
     * Set by the test before the chart is built, and read by Markers when the scene is assembled.
     */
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

    @Test
    void markersPulseAndRotate() throws Exception {
        // 0.5 and 1.5 bound the scale, and the test checks each sampled scale against that range.
        pulsing = new PulsingMarker(new ColorCube(0.05), 2, 0, 0.5f, 1.5f);
        rotating = new RotatingMarker(new ColorCube(0.05), 2, 0, new double[] {0, 0, 1});
        // In Java 3D a transform can be read back from a live group only if ALLOW_TRANSFORM_READ
        // was set before the group went live.
        pulsing.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        rotating.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        Chart3D chart = new Chart3D();
        new Background(chart);
        new Markers(chart);
        Canvas3DChart canvas = new Canvas3DChart(chart, false);
        canvas.setSize(200, 200);
        Frame frame = new Frame();
        try {
            Canvas3DChartTest.show(frame, canvas);

            Transform3D t = new Transform3D();
            double[] scales = new double[2];
            Transform3D[] rotations = new Transform3D[2];
            for (int i = 0; i < 2; i++) {
                // Wait for the interpolators to move the groups.
                for (int k = 0; k < 100; k++) {
                    Thread.sleep(100);
                    pulsing.getTransform(t);
                    // The first sample waits for the scale to leave 1.0, the second for it to
                    // differ from the first, polling every 100 ms for at most 10 s; the rotation
                    // is read right after each scale.
                    if (t.getScale() != (i == 0 ? 1.0 : scales[0])) break;
                }
                scales[i] = t.getScale();
                rotations[i] = new Transform3D();
                rotating.getTransform(rotations[i]);
            }
            for (double s : scales) assertTrue(s >= 0.5 - 1e-6 && s <= 1.5 + 1e-6, "scale " + s);
            assertNotEquals(scales[0], scales[1]);
            assertNotEquals(rotations[0], rotations[1]);
            // The rotation is about z, which it leaves in place.
            for (Transform3D r : rotations) {
                Vector3d z = new Vector3d(0, 0, 1);
                // z.z stays 1 only if the rotation maps the z unit vector onto itself.
                r.transform(z);
                assertEquals(1.0, z.z, 1e-6);
            }
        } finally {
            frame.dispose();
        }
    }
}
