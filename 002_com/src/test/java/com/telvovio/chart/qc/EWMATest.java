/*
 * Checks the EWMA chart: a start point at the data mean followed by one smoothed point per
 * observation, limits that widen from the first observation toward a constant width, and refusal
 * of lambda 0. sd is recomputed here as the sample standard deviation about the mean 10.498.
 */
package com.telvovio.chart.qc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Chart;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class EWMATest {

    static final double[] Y = {23.99, 12.36, 21.19, 13.54, 18.26, 11.27, 6.04, 4.67, -3.52, -2.82};

    @Test
    void smoothedPointsFromTheMeanAndLimitsWideningToAConstant() throws Exception {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        EWMA ewma = new EWMA(axis, Y, 0.5);
        double[] m = ewma.getControlData().getY();
        assertEquals(11, m.length);
        // The ten values sum to 104.98, so the start point is the mean 10.498.
        assertEquals(10.498, m[0], 1e-12);
        // 0.5 * 23.99 + 0.5 * 10.498 = 17.244.
        assertEquals(17.244, m[1], 1e-12);

        double sd = 0;
        for (double y : Y) {
            sd += (y - 10.498) * (y - 10.498);
        }
        sd = Math.sqrt(sd / 9);
        double[] ucl = ewma.getUpperControlLimit().getValue();
        assertEquals(11, ucl.length);
        // At point 1 the width factor is lambda / (2 - lambda) * (1 - (1 - lambda)^2) = 0.5 / 1.5
        // * 0.75.
        assertEquals(10.498 + 3 * sd * Math.sqrt(0.5 * 0.75 / 1.5), ucl[1], 1e-9);
        // By point 10, (1 - lambda)^20 is below 1e-6, so the limit is near the constant width
        // sqrt(lambda / (2 - lambda)) = 1 / sqrt(3) and a looser tolerance is used.
        assertEquals(10.498 + 3 * sd / Math.sqrt(3), ucl[10], 1e-5);
        for (int i = 1; i < ucl.length; i++) {
            assertTrue(ucl[i] >= ucl[i - 1]);
        }

        BufferedImage image = QcPaint.png(chart);
        assertTrue(QcPaint.drawnAt(image, axis, 1, 17.244), "smoothed point");
        assertTrue(QcPaint.drawnAt(image, axis, 10, ucl[10]), "upper limit");
        assertTrue(QcPaint.drawnAt(image, axis, 5, 10.498), "center line");
    }

    @Test
    void lambdaOutsideZeroToOneIsRefused() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new EWMA(new AxisXY(new Chart()), Y, 0));
        // Lambda 0 is refused and the message names lambda.
        assertTrue(e.getMessage().contains("lambda"), e.getMessage());
    }

    @Test
    void startPointHasNoBandAndTheFirstObservationItsOwnLimits() {
        double sd = 0;
        for (double y : Y) {
            sd += (y - 10.498) * (y - 10.498);
        }
        sd = Math.sqrt(sd / 9);
        // sqrt(lambda / (2 - lambda) * (1 - (1 - lambda)^2)) is lambda itself
        for (double lambda : new double[] {0.5, 0.2}) {
            double[] ucl = new EWMA(new AxisXY(new Chart()), Y, lambda).getUpperControlLimit().getValue();
            // The start point has no spread, so its limit equals the mean.
            assertEquals(10.498, ucl[0], 1e-9);
            assertEquals(10.498 + 3 * lambda * sd, ucl[1], 1e-9);
        }
    }
}
