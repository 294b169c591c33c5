/*
 * Checks how a ControlLimit combines a value set by the caller with the default the chart
 * computes, and how minimum and maximum bound where the line is drawn. Setting a default of
 * another length must keep the x coordinates already tied to the stored values.
 */
package com.telvovio.chart.qc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Chart;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class ControlLimitTest {

    @Test
    void valueOverridesTheDefaultAndIsDrawnWithinMinimumAndMaximum() throws Exception {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        XmR xmr = new XmR(axis, new double[] {5, 6, 5.5, 7, 6, 5.8, 6.2});
        ControlLimit ucl = xmr.getUpperControlLimit();
        ucl.setValue(9);
        // 9 is above the maximum 8.5, so the line is expected at 8.5 while getValue still reports
        // 9.
        ucl.setMaximumValue(8.5);
        ControlLimit lcl = xmr.getLowerControlLimit();
        lcl.setMinimumValue(4.5);

        BufferedImage image = QcPaint.png(chart);
        // painting recomputes the defaults; the value set stays
        assertArrayEquals(new double[] {9}, ucl.getValue());
        assertTrue(QcPaint.drawnAt(image, axis, 0.5, 8.5), "upper drawn at its maximum");
        // Nothing is drawn at 9, so the line is held at the maximum rather than drawn twice.
        assertFalse(QcPaint.drawnAt(image, axis, 0.5, 9), "not above its maximum");
        assertTrue(QcPaint.drawnAt(image, axis, 0.5, 4.5), "lower drawn at its minimum");

        xmr.getCenterLine().setDefaultValue(new double[] {6, 6.5, 7});
        // A default of three values gives x coordinates 0, 1, 2.
        assertArrayEquals(new double[] {0, 1, 2}, xmr.getCenterLine().getX());
    }

    @Test
    void aShorterDefaultKeepsTheValuesXCoordinates() throws Exception {
        Chart chart = new Chart();
        XmR xmr = new XmR(new AxisXY(chart), new double[] {5, 6, 5.5, 7});
        ControlLimit center = xmr.getCenterLine();
        center.setValue(new double[] {5, 6, 6, 7});
        // The default has two values but the value set before has four, so x stays 0 to 3.
        center.setDefaultValue(new double[] {6, 6.5});
        assertArrayEquals(new double[] {0, 1, 2, 3}, center.getX());
        // Painting after the shorter default must not throw.
        QcPaint.png(chart);
    }
}
