/*
 * Checks the X-bar and S pair built from samples or from per-sample means and standard deviations.
 * Limits come from the mean of the sample standard deviations divided by c4 for the sample size;
 * createCharts puts both charts on one Chart with separate axes stacked one over the other.
 * Summary constructors must match the raw one, and a size per sample must give one limit per
 * sample.
 */
package com.telvovio.chart.qc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Chart;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class XbarSTest {

    static final double[][] X = {{1, 2, 3}, {2, 3, 4}, {1.5, 2.5, 2}, {3, 2, 2.5}};
    // sample means 2, 3, 2, 2.5; sample standard deviations 1, 1, .5, .5; c4(3) = sqrt(pi)/2
    static final double C4 = Math.sqrt(Math.PI) / 2;
    // c4(4) = sqrt(2/3) Gamma(2) / Gamma(3/2)
    static final double C4_4 = 2 * Math.sqrt(2.0 / 3) / Math.sqrt(Math.PI);

    @Test
    void createChartsStacksXbarAndSChartsWithTheirLimits() throws Exception {
        Chart chart = new Chart();
        ShewhartControlChart[] charts = XbarS.createCharts(chart, X);
        XbarS xbar = (XbarS) charts[0];
        SChart s = (SChart) charts[1];

        // sbar is 0.75, so the sigma of a mean of 3 is 0.75 / (c4 * sqrt(3)).
        double sigmaXbar = 0.75 / (C4 * Math.sqrt(3));
        // The sample means 2, 3, 2, 2.5 average to 2.375.
        assertEquals(2.375, xbar.getCenterLine().getValue()[0], 1e-12);
        assertEquals(2.375 + 3 * sigmaXbar, xbar.getUpperControlLimit().getValue()[0], 1e-12);
        assertEquals(2.375 - 3 * sigmaXbar, xbar.getLowerControlLimit().getValue()[0], 1e-12);

        // c4(3) is about 0.886, so this factor is about 1.57 and the S lower limit comes out
        // negative.
        double factor = 3 * Math.sqrt(1 - C4 * C4) / C4;
        assertEquals(0.75, s.getCenterLine().getValue()[0], 1e-12);
        assertEquals(0.75 * (1 + factor), s.getUpperControlLimit().getValue()[0], 1e-12);
        assertEquals(0.75 * (1 - factor), s.getLowerControlLimit().getValue()[0], 1e-12);
        // The negative lower limit is held at a minimum of 0.
        assertEquals(0, s.getLowerControlLimit().getMinimumValue());

        // Cp = 6 / (6 sigma), Cpk = (2.375 - 0) / (3 sigma), sigma = wbar / c4
        assertEquals(6 / (6 * 0.75 / C4), xbar.capabilityIndexCp(0, 6), 1e-12);
        assertEquals(2.375 / (3 * 0.75 / C4), xbar.capabilityIndexCpk(0, 6), 1e-12);

        AxisXY xbarAxis = (AxisXY) xbar.getAxis();
        AxisXY sAxis = (AxisXY) s.getAxis();
        BufferedImage image = QcPaint.png(chart);
        assertTrue(QcPaint.drawnAt(image, xbarAxis, 1, 3), "X-bar point");
        assertTrue(QcPaint.drawnAt(image, xbarAxis, 1.5, 2.375 + 3 * sigmaXbar), "X-bar limit");
        assertTrue(QcPaint.drawnAt(image, sAxis, 2, 0.5), "S point");
        assertTrue(QcPaint.drawnAt(image, sAxis, 1.5, 0.75 * (1 + factor)), "S limit");
        assertTrue(QcPaint.drawnAt(image, sAxis, 1.5, 0), "S lower limit held at 0");
        int[] top = new int[2];
        int[] bottom = new int[2];
        xbarAxis.mapUserToDevice(0, 2.375, top);
        sAxis.mapUserToDevice(0, 0.75, bottom);
        // The two centre lines lie more than 100 pixels apart vertically, so the charts get
        // separate regions.
        assertTrue(Math.abs(top[1] - bottom[1]) > 100, "stacked, not overlaid");
    }

    @Test
    void summaryConstructorsMatchTheRawOneAndVaryingSizesGiveStepLimits() {
        Chart chart = new Chart();
        double[] means = {2, 3, 2, 2.5};
        double[] sds = {1, 1, .5, .5};
        double ucl = new XbarS(new AxisXY(chart), X).getUpperControlLimit().getValue()[0];
        assertEquals(ucl, new XbarS(new AxisXY(chart), 3, means, sds)
                .getUpperControlLimit().getValue()[0], 1e-12);
        XbarS same = new XbarS(new AxisXY(chart), new int[] {3, 3, 3, 3}, means, sds);
        // Equal sizes given as an array still give one value, not four.
        assertArrayEquals(new double[] {ucl}, same.getUpperControlLimit().getValue(), 1e-12);

        XbarS varying = new XbarS(new AxisXY(chart), new int[] {3, 3, 4, 4}, means, sds);
        double[] v = varying.getUpperControlLimit().getValue();
        assertEquals(4, v.length);
        assertEquals(ucl, v[0], 1e-12);
        // For the last two samples n is 4, so sqrt(n) = 2 and c4(4) replace the size-3 factors,
        // while the centre stays 2.375.
        assertEquals(2.375 + 3 * 0.75 / (C4_4 * 2), v[3], 1e-12);

        SChart s = new SChart(new AxisXY(chart), new int[] {3, 3, 4, 4}, sds);
        double[] su = s.getUpperControlLimit().getValue();
        // The S chart also uses c4(4) for samples of four, around the same sbar 0.75.
        assertEquals(0.75 * (1 + 3 * Math.sqrt(1 - C4_4 * C4_4) / C4_4), su[3], 1e-12);
    }

    @Test
    void mismatchedLengthsAndBadSampleSizesAreRefused() {
        Chart chart = new Chart();
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new XbarS(new AxisXY(chart), 3, new double[] {1, 2}, new double[] {1, 2, 3}));
        // Two means against three standard deviations are refused, and the message mentions xbar.
        assertTrue(e.getMessage().contains("xbar"), e.getMessage());
        assertThrows(IllegalArgumentException.class,
                () -> new XbarS(new AxisXY(chart), new int[] {3, 0}, new double[] {1, 2}, new double[] {1, 2}));
    }
}
