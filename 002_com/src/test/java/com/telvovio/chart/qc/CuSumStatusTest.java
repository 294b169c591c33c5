/*
 * Checks the tabular CuSum for target 6.5 and slack 0.25: upper and lower sums with their run
 * counts, decision lines at plus and minus H, a raw-data marker series on its own axis, and the
 * printed table. Also checks that x coordinates whose length differs from the data's are refused.
 */
package com.telvovio.chart.qc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Chart;
import com.telvovio.chart.Data;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class CuSumStatusTest {

    static final double[] RAW = {7, 7.5, 6, 5, 8};

    @Test
    void tabularSumsAsBarsWithDecisionLinesMarkersAndPrintout() throws Exception {
        Chart chart = new Chart();
        AxisXY axis = new AxisXY(chart);
        CuSumStatus status = new CuSumStatus(axis, RAW, 6.5, 0.25);
        // C+ adds x - 6.75 to the previous sum and floors at 0: 0.25, 0.25 + 0.75 = 1, 1 - 0.75 =
        // 0.25, max(0, 0.25 - 1.75) = 0, then 1.25.
        assertArrayEquals(new double[] {0.25, 1, 0.25, 0, 1.25}, status.getCPlus(), 1e-12);
        // C- adds 6.25 - x: 7 and 7.5 give 0, then 0.25, 0.25 + 1.25 = 1.5, and 1.5 - 1.75 is
        // floored at 0.
        assertArrayEquals(new double[] {0, 0, 0.25, 1.5, 0}, status.getCMinus(), 1e-12);
        // Each count is the length of the current run of nonzero sums, back to 0 when the sum
        // drops to 0.
        assertArrayEquals(new int[] {1, 2, 3, 0, 1}, status.getNPlus());
        assertArrayEquals(new int[] {0, 0, 1, 2, 0}, status.getNMinus());

        // H = 3 sigma, sigma the sample standard deviation of the raw data (sum of squares 5.8)
        double h = 3 * Math.sqrt(5.8 / 4);
        assertEquals(h, status.getUpperControlLimit().getValue()[0], 1e-12);
        assertEquals(-h, status.getLowerControlLimit().getValue()[0], 1e-12);

        Data markers = status.addDataMarkers();
        // Markers get an axis of their own, distinct from the bars' axis.
        assertNotSame(axis, markers.getAxis());
        assertArrayEquals(RAW, markers.getY(), 0);

        BufferedImage image = QcPaint.png(chart);
        // C+ at index 1 is 1, so 0.5 is inside its bar; C- at index 3 is 1.5, drawn downward, so
        // -0.75 is inside.
        assertTrue(QcPaint.drawnAt(image, axis, 1, 0.5), "C+ bar");
        assertTrue(QcPaint.drawnAt(image, axis, 3, -0.75), "C- bar");
        assertTrue(QcPaint.drawnAt(image, axis, 2, h), "H line");
        assertTrue(QcPaint.drawnAt(image, axis, 2, -h), "-H line");

        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(text, true));
            status.print();
        } finally {
            System.setOut(out);
        }
        assertTrue(text.toString().contains("Tabular CuSum") && text.toString().contains("C+"), text.toString());
    }

    @Test
    void xOfAnotherLengthIsRefused() {
        CuSumStatus status = new CuSumStatus(new AxisXY(new Chart()), RAW, 6.5, 0.25);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> status.setX(new double[] {0, 1}));
        // The message names the required length, the five data points.
        assertTrue(e.getMessage().contains("5"), e.getMessage());
    }
}
