/*
 * Draws many variates from fixed seeds and compares sample moments with their exact values. One
 * case checks a sample correlation for a multivariate normal built from a Cholesky factor.
 * Tolerances are set wide enough for the sample sizes used. The remaining tests check that a
 * negative seed with a custom multiplier stays in range and that very large hypergeometric counts
 * still give the right mean.
 */
package com.telvovio.stat;

import static org.junit.jupiter.api.Assertions.*;

import com.telvovio.math.Cholesky;
import org.junit.jupiter.api.Test;

/** Random's distributions and the multivariate normal through a Cholesky factor. */
class RandomTest {

    @Test
    void normalMoments() {
        Random r = new Random(123457);
        double sum = 0, sumSq = 0;
        int n = 100000;
        for (int i = 0; i < n; i++) {
            double x = r.nextNormal();
            sum += x;
            sumSq += x * x;
        }
        assertEquals(0.0, sum / n, 0.02);
        // Over 100000 draws, the mean and the variance must lie within 0.02 of 0 and 1.
        assertEquals(1.0, sumSq / n - (sum / n) * (sum / n), 0.02);
    }

    @Test
    void multivariateNormalCorrelation() {
        Cholesky c = new Cholesky(new double[][] {{1, .5}, {.5, 1}});
        double[][] l = c.getR();
        assertArrayEquals(new double[] {1, 0}, l[0], 1e-12);
        // The factor's rows form a lower triangle whose product with its transpose gives back the
        // input. 0.8660254 is sqrt(1 - 0.5^2).
        assertArrayEquals(new double[] {.5, .8660254}, l[1], 1e-7);
        Random r = new Random(123457);
        int n = 20000;
        double sx = 0, sy = 0, sxy = 0, sxx = 0, syy = 0;
        for (int i = 0; i < n; i++) {
            double[] v = r.nextMultivariateNormal(2, c);
            sx += v[0]; sy += v[1]; sxy += v[0] * v[1]; sxx += v[0] * v[0]; syy += v[1] * v[1];
        }
        // Sample correlation from raw sums: the covariance over the product of the standard
        // deviations.
        double corr = (sxy / n - sx / n * sy / n) / Math.sqrt((sxx / n - sx * sx / n / n) * (syy / n - sy * sy / n / n));
        assertEquals(0.5, corr, 0.03);
    }

    @Test
    void hypergeometricAndGammaMeans() {
        Random r = new Random(1234);
        double h = 0, g = 0;
        for (int i = 0; i < 10000; i++) {
            h += r.nextHypergeometric(5, 4, 10);
            g += r.nextGamma(2.0);
        }
        // The hypergeometric mean is 5 * 4 / 10 = 2. Gamma with shape 2 and unit scale also has
        // mean 2.
        assertEquals(2.0, h / 10000, 0.05);
        assertEquals(2.0, g / 10000, 0.05);
    }

    @Test
    void multiplierWithNegativeSeed() {
        Random r = new Random(-12345);
        r.setMultiplier(16807);
        for (int i = 0; i < 100; i++) {
            float f = r.nextFloat();
            // Even with a negative seed, every float must fall in [0, 1).
            assertTrue(f >= 0 && f < 1);
        }
        assertNotEquals(0, r.nextInt());
    }

    @Test
    void hypergeometricWithLargeCounts() {
        Random r = new Random(3);
        double h = 0;
        // The two counts multiply to 2.5e9, beyond the int range. The expected mean is 50000 *
        // 50000 / 1e9 = 2.5.
        for (int i = 0; i < 2000; i++) h += r.nextHypergeometric(50000, 50000, 1000000000);
        assertEquals(2.5, h / 2000, 0.2);
    }
}
