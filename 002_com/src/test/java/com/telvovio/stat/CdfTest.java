/*
 * Pins the distribution functions, their inverses and densities to known values. Inverses are
 * checked by round trips, and densities by central differences of the matching CDF. Several values
 * can be checked by hand, such as the F and Poisson cases below. Edge cases cover quantiles at p =
 * 0 and p = 1 and densities at the edges of the support.
 */
package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Cdf, InvCdf and Pdf: known values, inverses, and the noncentral densities. */
class CdfTest {

    @Test
    void knownValues() {
        assertEquals(0.9750021, Cdf.normal(1.96), 1e-7);
        assertEquals(1.959964, Cdf.inverseNormal(0.975), 1e-6);
        // 2.228139 is the 0.975 point of t with 10 degrees of freedom. The two-sided p for t = 2
        // with 8 degrees of freedom is 0.0805, the same value the two-sample test gives.
        assertEquals(0.975, Cdf.studentsT(2.228139, 10), 1e-7);
        assertEquals(0.0805162, 2 * Cdf.complementaryStudentsT(2, 8), 1e-7);
        assertEquals(0.95, Cdf.chi(3.841459, 1), 1e-7);
        // For F with 2 numerator degrees of freedom the upper tail is (1 + 2x/d2)^(-d2/2). Here
        // that is (1 + 54/6)^(-3) = 10^-3.
        assertEquals(0.001, Cdf.complementaryF(27, 2, 6), 1e-12);
        assertEquals(0.6875, Cdf.beta(0.5, 2, 3), 1e-12);
        // For shape 2 the CDF at 1 is 1 - 2/e, about 0.26424.
        assertEquals(0.2642411, Cdf.gamma(1, 2), 1e-7);
        // With mean 3, P(X <= 2) = e^-3 (1 + 3 + 4.5) and P(X = 2) = 4.5 e^-3.
        assertEquals(0.4231901, Cdf.poisson(2, 3), 1e-7);
        assertEquals(0.2240418, Cdf.poissonProb(2, 3), 1e-7);
        // C(4,1) C(6,4) / C(10,5) = 60 / 252, about 0.2381.
        assertEquals(0.2380952, Cdf.hypergeometricProb(1, 5, 4, 10), 1e-7);
        assertEquals(0.5934052, Cdf.noncentralchi(5, 3, 2), 1e-7);
        assertEquals(0.6313609, Cdf.noncentralF(2, 3, 10, 2), 1e-7);
        assertEquals(0.6786306, Cdf.noncentralstudentsT(1, 10, 0.5), 1e-7);
    }

    @Test
    void inverses() {
        assertEquals(2.2281388, InvCdf.studentsT(0.975, 10), 1e-7);
        assertEquals(11.14329, Cdf.inverseChi(0.975, 4), 1e-5);
        assertEquals(3.8852938, Cdf.inverseF(0.95, 2, 12), 1e-6);
        assertEquals(1.0, InvCdf.gamma(0.2642411, 2), 1e-6);
        // Feeding a CDF value back through its inverse must return the original argument to 1e-8.
        assertEquals(5.0, InvCdf.noncentralchi(Cdf.noncentralchi(5, 3, 2), 3, 2), 1e-8);
        assertEquals(1.0, InvCdf.noncentralstudentsT(Cdf.noncentralstudentsT(1, 10, 0.5), 10, 0.5), 1e-8);
    }

    @Test
    void fQuantileEnds() {
        // The quantile ends map to 0 and to positive infinity instead of failing.
        assertEquals(0.0, InvCdf.F(0.0, 2, 12), 0.0);
        assertEquals(Double.POSITIVE_INFINITY, InvCdf.F(1.0, 2, 12), 0.0);
    }

    @Test
    void noncentralDerivativesMatchPdf() throws Exception {
        // With h = 1e-5 the central difference of the CDF approximates the density to well inside
        // 1e-7. For t, points on both sides of zero are checked.
        double h = 1e-5;
        assertEquals(Pdf.noncentralChi(5, 3, 2), (Cdf.noncentralchi(5 + h, 3, 2) - Cdf.noncentralchi(5 - h, 3, 2)) / (2 * h), 1e-7);
        assertEquals(Pdf.noncentralF(2, 3, 10, 2), (Cdf.noncentralF(2 + h, 3, 10, 2) - Cdf.noncentralF(2 - h, 3, 10, 2)) / (2 * h), 1e-7);
        for (double t : new double[] {-1, 1}) {
            assertEquals(Pdf.noncentralStudentsT(t, 10, 0.5),
                    (Cdf.noncentralstudentsT(t + h, 10, 0.5) - Cdf.noncentralstudentsT(t - h, 10, 0.5)) / (2 * h), 1e-7);
        }
    }

    @Test
    void empiricalCdfStaysInsideUnitInterval() {
        double[] out = new double[4];
        Cdf.empiricalCdf(4, new double[] {3, 1, 2, 2}, out);
        // Each value maps to the count of values not above it divided by n + 1 = 5: 3 gives 4/5, 1
        // gives 1/5, and both 2s give 3/5. The results stay strictly inside (0, 1).
        assertArrayEquals(new double[] {0.8, 0.2, 0.6, 0.6}, out, 1e-12);
    }

    @Test
    void pdfAndFittedDistributions() {
        assertEquals(0.3989423, Pdf.normal(0, 0, 1), 1e-7);
        // The fitted-distribution object takes its parameters as an Object array, here mean 0 and
        // standard deviation 1, and gives 1/sqrt(2pi).
        assertEquals(0.3989423, new NormalDistribution().eval(0, new Object[] {0.0, 1.0}), 1e-7);
        assertEquals(0.2240418, new PoissonDistribution().eval(2, new Object[] {3.0}), 1e-7);
        GammaDistribution g = new GammaDistribution();
        g.eval(new double[] {1, 2, 3, 4, 5});
        // The fitted shape times the fitted scale is about 3.0, the sample mean of 1..5.
        assertEquals(3.7016, g.getShapeParameter(), 1e-4);
        assertEquals(0.8105, g.getScaleParameter(), 1e-4);
    }

    @Test
    void centralCases() {
        // Noncentrality 0 must reduce to the central F.
        assertEquals(1 - Cdf.complementaryF(2, 3, 10), Cdf.noncentralF(2, 3, 10, 0), 1e-12);
        // The quantile at p = 1 is infinite even for a fractional 1.5 degrees of freedom.
        assertEquals(Double.POSITIVE_INFINITY, InvCdf.studentsT(1.0, 1.5), 0.0);
    }

    @Test
    void pdfAtEdgesOfSupport() {
        // With p = 1, three successes in three trials is certain. A sample of 8 from 10 with 4
        // marked items must hold at least 2 of them, so 1 is impossible.
        assertEquals(1.0, Pdf.binomial(3, 3, 1.0), 0);
        assertEquals(0.0, Pdf.hypergeometric(1, 8, 4, 10), 0);
    }
}
