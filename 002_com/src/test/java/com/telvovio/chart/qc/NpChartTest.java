/*
 * Checks the np chart for counts of defective items: with one sample size the limits are constant,
 * with a size per sample each sample gets its own limit, and negative counts, length mismatches
 * and zero sizes are refused.
 */
package com.telvovio.chart.qc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Chart;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class NpChartTest {

    static final int[] DEFECTIVE = {1, 2, 0, 3, 1, 2};

    @Test
    void constantSampleSizeGivesBinomialLimitsWithLowerHeldAtZero() throws Exception {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        NpChart np = new NpChart(axis, 100, DEFECTIVE);
        // The six counts sum to 9, so the mean count is 1.5 and p is 0.015.
        assertEquals(1.5, np.getCenterLine().getValue()[0], 1e-12);
        // sqrt(1.5 * 0.985) is about 1.2155, so the limits lie 3.6466 either side of 1.5.
        assertEquals(5.1466, np.getUpperControlLimit().getValue()[0], 1e-4);
        assertEquals(-2.1466, np.getLowerControlLimit().getValue()[0], 1e-4);

        BufferedImage image = QcPaint.png(chart);
        assertTrue(QcPaint.drawnAt(image, axis, 3, 3), "data point");
        assertTrue(QcPaint.drawnAt(image, axis, 0.5, 5.1466), "upper limit");
        // The negative lower value is drawn at 0.
        assertTrue(QcPaint.drawnAt(image, axis, 0.5, 0), "lower limit shown at 0");
    }

    @Test
    void varyingSampleSizesGiveALimitPerSample() {
        int[] n = {90, 100, 110, 100, 95, 105};
        NpChart np = new NpChart(new AxisXY(new Chart()), n, DEFECTIVE);
        double[] ucl = np.getUpperControlLimit().getValue();
        assertEquals(6, ucl.length);
        for (int i = 0; i < n.length; i++) {
            // The mean count stays 1.5, and each limit uses its own sample size in 1.5 * (1 - 1.5
            // / n).
            assertEquals(1.5 + 3 * Math.sqrt(1.5 * (1 - 1.5 / n[i])), ucl[i], 1e-12);
        }
    }

    @Test
    void negativeCountsLengthsAndSampleSizesAreRefused() {
        Chart chart = new Chart();
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new NpChart(new AxisXY(chart), 100, new int[] {1, -3}));
        // The message names the negative count.
        assertTrue(e.getMessage().contains("-3"), e.getMessage());
        assertThrows(IllegalArgumentException.class,
                () -> new NpChart(new AxisXY(chart), new int[] {100}, DEFECTIVE));
        assertThrows(IllegalArgumentException.class,
                () -> new NpChart(new AxisXY(chart), 0, DEFECTIVE));
    }
}
