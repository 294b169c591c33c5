/*
 * Renders a yellow background, a point light and a shaded sphere on a 200x200 canvas. It reads the
 * raster until the corner shows the fill color, then checks that the sphere is brighter on the
 * side that faces the light.
 */
package com.telvovio.chart3d;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.j3d.utils.geometry.Sphere;

import java.awt.Color;
import java.awt.Frame;
import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.media.j3d.Group;
import javax.media.j3d.Material;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The background in the fill color, and a shape lit by a point light.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class BackgroundLightTest {

    /** A user node adding a white, shaded sphere at the origin. */
    static class Ball extends ChartNode3D {
        Ball(Chart3D chart) {
            super(chart);
        }

        @Override
        public void addToSceneGraph(Group g) {
            Appearance a = new Appearance();
            a.setMaterial(new Material());
            // The Material makes the sphere respond to the light, and GENERATE_NORMALS supplies
            // the normals the shading needs; 0.3 is the radius and 40 the divisions.
            g.addChild(new Sphere(0.3f, Sphere.GENERATE_NORMALS, 40, a));
        }
    }

    @Test
    void backgroundFillAndLitSphere() throws Exception {
        Chart3D chart = new Chart3D();
        new Background(chart).setFillColor(Color.yellow);
        new PointLight(chart, 2, 2, 2);
        new Ball(chart);
        Canvas3DChart canvas = new Canvas3DChart(chart, false);
        canvas.setSize(200, 200);
        Frame frame = new Frame();
        try {
            Canvas3DChartTest.show(frame, canvas);
            BufferedImage image = canvas.readRaster();
            // Rendering runs apart from this thread, so the raster is read again up to 100 times,
            // 100 ms apart, until the corner pixel turns yellow.
            for (int i = 0; i < 100 && image.getRGB(5, 5) != Color.yellow.getRGB(); i++) {
                Thread.sleep(100);
                image = canvas.readRaster();
            }
            assertEquals(Color.yellow.getRGB(), image.getRGB(5, 5));
            // Unlit, the sphere would be black; the light at (2, 2, 2) brightens its upper right.
            Color upperRight = new Color(image.getRGB(115, 85));
            Color lowerLeft = new Color(image.getRGB(85, 115));
            assertTrue(upperRight.getRed() > 100, upperRight.toString());
            assertTrue(upperRight.getRed() > lowerLeft.getRed(), upperRight + " " + lowerLeft);
        } finally {
            // Disposing in finally releases the frame and canvas even when an assertion fails.
            frame.dispose();
        }
    }
}
