/*
 * Simulates autoregressive series from fixed seeds and checks how order and seasonal period are
 * chosen. ARSeasonalFit's search runs on top of the univariate fit, so a seasonal pattern must win
 * over a plain period of 1. A constant series must fail as singular, and a run with no
 * differencing must return the series unchanged.
 */
package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** ARAutoUnivariate order selection and ARSeasonalFit's seasonal search built on it. */
class AutoRegressionTest {

    @Test
    void autoUnivariateFindsOrderOne() throws Exception {
        java.util.Random g = new java.util.Random(7);
        double[] z = new double[500];
        double prev = 0;
        // An order-one process with coefficient 0.6 and unit Gaussian noise. Seed 7 makes the run
        // repeatable.
        for (int i = 0; i < z.length; i++) z[i] = prev = 0.6 * prev + g.nextGaussian();
        ARAutoUnivariate a = new ARAutoUnivariate(5, z);
        a.compute();
        assertEquals(1, a.getAR().length);
        // The selected model keeps a single coefficient, close to the true 0.6.
        assertEquals(0.6, a.getAR()[0], 0.1);
    }

    @Test
    void seasonalFitFindsPeriodFour() throws Exception {
        java.util.Random g = new java.util.Random(7);
        double[] pattern = {5, -3, 2, -4};
        double[] s = new double[200];
        double prev = 0;
        for (int i = 0; i < s.length; i++) {
            prev = 0.5 * prev + 0.3 * g.nextGaussian();
            // A fixed period-4 pattern plus small AR noise. The candidates {1} and {4} are
            // searched, and 4 must be chosen.
            s[i] = pattern[i % 4] + prev;
        }
        assertArrayEquals(new int[] {4}, new ARSeasonalFit(3, new int[][] {{1}, {4}}, s).getOptimumS());
    }

    @Test
    void constantSeriesIsSingular() {
        ARAutoUnivariate a = new ARAutoUnivariate(2, new double[] {1, 1, 1, 1, 1, 1, 1, 1});
        // The constant series makes the system singular during compute, not during construction.
        Exception e = assertThrows(ARAutoUnivariate.TriangularMatrixSingularException.class, a::compute);
        assertTrue(e.getMessage().contains("singular"));
    }

    @Test
    void seasonalFitWithoutDifferencingKeepsSeries() throws Exception {
        java.util.Random g = new java.util.Random(3);
        double[] z = new double[60];
        for (int i = 0; i < z.length; i++) z[i] = g.nextGaussian();
        ARSeasonalFit f = new ARSeasonalFit(2, new int[][] {{1}}, z);
        f.setDInitial(new int[][] {{0}});
        f.setExclude(true);
        // Differencing order 0 with exclusion set must give back the input series unchanged.
        assertArrayEquals(z, f.getTransformedTimeSeries(), 1e-12);
    }
}
