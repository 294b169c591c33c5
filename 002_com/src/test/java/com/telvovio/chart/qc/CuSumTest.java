/*
 * Checks that CuSum plots running sums of deviations from a mean, the data mean by default, and
 * recomputes them when setExpectedMean changes it.
 */
package com.telvovio.chart.qc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Chart;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class CuSumTest {

    @Test
    void cumulativeDeviationsFromTheMeanReplacedWhenTheMeanChanges() throws Exception {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        CuSum cusum = new CuSum(axis, new double[] {1, 3, 2});
        // The mean of 1, 3, 2 is 2, so deviations -1, 1, 0 sum to -1, 0, 0.
        assertArrayEquals(new double[] {-1, 0, 0}, cusum.getControlData().getY(), 1e-12);

        cusum.setExpectedMean(1);
        // With mean 1 the deviations 0, 2, 1 sum to 0, 2, 3.
        assertArrayEquals(new double[] {0, 2, 3}, cusum.getControlData().getY(), 1e-12);

        BufferedImage image = QcPaint.png(chart);
        assertTrue(QcPaint.drawnAt(image, axis, 2, 3), "last sum");
        // Halfway between the sums 0 and 2 the connecting line passes through 1.
        assertTrue(QcPaint.drawnAt(image, axis, 0.5, 1), "line between sums");
    }
}
