/*
 * Checks that an XmR chart built from seven observations puts its center line at their mean and
 * its limits at the mean plus and minus three times the mean moving range over 1.128. It then
 * paints the chart and samples pixels at a data point, at the three lines and at an empty spot.
 */
package com.telvovio.chart.qc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Chart;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class XmRTest {

    @Test
    void limitsAreMeanPlusMinusThreeMovingRangesOverD2AndAreDrawn() throws Exception {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        XmR xmr = new XmR(axis, new double[] {5, 6, 5.5, 7, 6, 5.8, 6.2});

        // by hand: mean 41.5/7, moving ranges 1, .5, 1.5, 1, .2, .4 with mean 4.6/6
        double mean = 41.5 / 7;
        // The mean moving range 4.6/6 ≈ 0.7667 over 1.128 gives sigma ≈ 0.6797, so the limits are
        // 5.9286 ± 2.0390.
        double sigma = (4.6 / 6) / 1.128;
        assertEquals(mean, xmr.getCenterLine().getValue()[0], 1e-12);
        assertEquals(mean + 3 * sigma, xmr.getUpperControlLimit().getValue()[0], 1e-12);
        assertEquals(mean - 3 * sigma, xmr.getLowerControlLimit().getValue()[0], 1e-12);
        // The literal values check the limits apart from the formula: 5.9286 + 2.0390 ≈ 7.9676 and
        // 5.9286 − 2.0390 ≈ 3.8896.
        assertEquals(7.9676, xmr.getUpperControlLimit().getValue()[0], 1e-4);
        assertEquals(3.8896, xmr.getLowerControlLimit().getValue()[0], 1e-4);

        BufferedImage image = QcPaint.png(chart);
        // Counting x from zero, x 3 is the fourth observation, whose value is 7.
        assertTrue(QcPaint.drawnAt(image, axis, 3, 7), "data point");
        assertTrue(QcPaint.drawnAt(image, axis, 0.5, mean + 3 * sigma), "upper limit");
        assertTrue(QcPaint.drawnAt(image, axis, 0.5, mean), "center line");
        assertTrue(QcPaint.drawnAt(image, axis, 0.5, mean - 3 * sigma), "lower limit");
        // 7.2 lies above the largest value 7 and below the upper limit near 7.97, so nothing
        // should be drawn there.
        assertFalse(QcPaint.drawnAt(image, axis, 0.5, 7.2), "empty plot area");
    }
}
