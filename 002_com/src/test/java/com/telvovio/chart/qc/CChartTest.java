/*
 * Checks a c chart built from defect counts: centre at the mean count, limits three square roots
 * of the mean away, and a lower limit drawn at its minimum. Also checks that a negative count is
 * refused with a message naming it.
 */
package com.telvovio.chart.qc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Chart;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class CChartTest {

    @Test
    void poissonLimitsAroundTheMeanCountAndDrawn() throws Exception {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        CChart c = new CChart(axis, new int[] {8, 10, 4, 8, 6, 6, 6, 4, 4, 6, 10, 3});
        // The twelve counts sum to 75, so the centre is 75 / 12 = 6.25.
        assertEquals(6.25, c.getCenterLine().getValue()[0], 1e-12);
        // sqrt(6.25) = 2.5, so the limits are 6.25 plus or minus 7.5, giving 13.75 and -1.25.
        assertEquals(13.75, c.getUpperControlLimit().getValue()[0], 1e-12);
        assertEquals(-1.25, c.getLowerControlLimit().getValue()[0], 1e-12);
        // P(X <= 0) = exp(-6.25) is the count closest to Phi(-3), so the line is held at 1
        assertEquals(1, c.getLowerControlLimit().getMinimumValue());

        BufferedImage image = QcPaint.png(chart);
        assertTrue(QcPaint.drawnAt(image, axis, 1, 10), "data point");
        assertTrue(QcPaint.drawnAt(image, axis, 0.5, 13.75), "upper limit");
        assertTrue(QcPaint.drawnAt(image, axis, 0.5, 1), "lower limit at its minimum");
    }

    @Test
    void negativeDefectCountIsRefusedWithTheBundleMessage() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new CChart(new AxisXY(new Chart()), new int[] {3, 2, -1}));
        // The message must mention "defects" and the offending value -1.
        assertTrue(e.getMessage().contains("defects") && e.getMessage().contains("-1"), e.getMessage());
    }
}
