/*
 * Sets windows on the axes of an AxisXYZ and then calls addToSceneGraph, after which windows and
 * ticks are read back and points are mapped between user coordinates and the unit cube. With the
 * default settings the window is widened to nice values. Turning autoscaling off keeps the window
 * exact, labels fix the tick count, and a date text format puts the ticks on day boundaries.
 */
package com.telvovio.chart3d;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.media.j3d.BranchGroup;

import org.junit.jupiter.api.Test;

/**
 * Axes, their map onto the unit cube and their autoscaling with Nice and NiceDate.
 */
class AxisXYZTest {

    @Test
    void axesAutoscaleAndMapUserToCube() {
        Chart3D chart = new Chart3D();
        AxisXYZ axis = new AxisXYZ(chart);
        axis.getAxisX().setAttribute("Window", new double[] {0.13, 9.7});
        axis.getAxisY().setAttribute("Window", new double[] {-1, 1});
        axis.getAxisZ().setAttribute("Window", new double[] {0, 100});
        // The checks run only after addToSceneGraph, which the tests rely on to compute the
        // autoscaled window and ticks.
        chart.addToSceneGraph(new BranchGroup());

        // The window is widened to nice values, keeping the five ticks.
        assertArrayEquals(new double[] {0, 10}, axis.getAxisX().getWindow(), 0.0);
        // Five ticks over 0..10 give a step of 2.5.
        assertArrayEquals(new double[] {0, 2.5, 5, 7.5, 10}, axis.getAxisX().getTicks(), 1e-12);

        // Each window spans the unit cube, centered on the origin.
        double[] c = new double[3];
        // x 0 is the bottom of 0..10 and maps to −0.5, y 1 is the top of −1..1 and maps to 0.5,
        // and z 50 is the middle of 0..100 and maps to 0.
        axis.mapUserToCube(0, 1, 50, c);
        assertArrayEquals(new double[] {-0.5, 0.5, 0.0}, c, 1e-12);
        double[] u = new double[3];
        // Mapping to the cube and back must return the same user point to within 1e-12.
        axis.mapUserToCube(2.5, -0.25, 80, c);
        axis.mapCubeToUser(c[0], c[1], c[2], u);
        assertArrayEquals(new double[] {2.5, -0.25, 80}, u, 1e-12);
    }

    @Test
    void labelsSetTheNumberOfTicks() {
        Chart3D chart = new Chart3D();
        AxisXYZ axis = new AxisXYZ(chart);
        axis.getAxisX().setAttribute("Window", new double[] {0, 10});
        axis.getAxisX().getAxisLabel().setLabels(new String[] {"low", "mid", "high"});
        chart.addToSceneGraph(new BranchGroup());
        // Three labels give three ticks evenly spread over 0..10, a step of 5.
        assertArrayEquals(new double[] {0, 5, 10}, axis.getAxisX().getTicks(), 1e-12);
    }

    @Test
    void exactWindowWithoutAutoscale() {
        Chart3D chart = new Chart3D();
        // With autoscaling off the window stays at 0.13..9.7, so its upper end maps exactly to the
        // cube edge 0.5.
        chart.setAutoscaleInput(0);
        AxisXYZ axis = new AxisXYZ(chart);
        axis.getAxisX().setAttribute("Window", new double[] {0.13, 9.7});
        chart.addToSceneGraph(new BranchGroup());
        assertArrayEquals(new double[] {0.13, 9.7}, axis.getAxisX().getWindow(), 0.0);
        double[] c = new double[3];
        axis.mapUserToCube(9.7, 0, 0, c);
        assertEquals(0.5, c[0], 1e-12);
    }

    @Test
    void dateAxisTicksFallOnDays() {
        Chart3D chart = new Chart3D();
        AxisXYZ axis = new AxisXYZ(chart);
        Axis3D x = axis.getAxisX();
        x.setTextFormat(new SimpleDateFormat("dd-MMM"));
        // Autoscaling chooses the number of date ticks.
        x.setAutoscaleOutput(6);
        // The window runs from 10:00 to 17:00 five days later, neither at midnight, so the widened
        // window must reach out to day boundaries on both sides.
        double first = new GregorianCalendar(2024, Calendar.JANUARY, 1, 10, 0).getTimeInMillis();
        double last = new GregorianCalendar(2024, Calendar.JANUARY, 6, 17, 0).getTimeInMillis();
        x.setAttribute("Window", new double[] {first, last});
        chart.addToSceneGraph(new BranchGroup());

        double[] ticks = x.getTicks();
        double[] window = x.getWindow();
        assertTrue(window[0] <= first && window[1] >= last);
        assertEquals(window[0], ticks[0], 0.0);
        assertEquals(window[1], ticks[ticks.length-1], 0.0);
        Calendar c = new GregorianCalendar();
        for (int i = 0; i < ticks.length; i++) {
            c.setTimeInMillis((long)ticks[i]);
            // Ticks are read in the default time zone, the same one used to build the end points.
            assertEquals(0, c.get(Calendar.HOUR_OF_DAY), "tick " + i);
            assertEquals(0, c.get(Calendar.MINUTE), "tick " + i);
        }
    }
}
