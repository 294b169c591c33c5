package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SpecialFunctionsTest {

    @Test
    void besselFunctions() {
        double[] j = Bessel.J(1.0, 2);
        assertEquals(0.7651976866, j[0], 1e-10);
        assertEquals(0.4400505857, j[1], 1e-10);
        assertEquals(0.2283351, Bessel.K(0.5, 1.5, 1)[0], 1e-7);
        assertEquals(0.0882569642, Bessel.Y(0, 1, 1)[0], 1e-10);
    }

    @Test
    void besselKFractionalOrderMatchesIntegral() {
        // K_nu(x) = integral over t > 0 of exp(-x cosh t) cosh(nu t): Chebyshev series path.
        for (double nu : new double[]{0.3, 0.7}) {
            final double n = nu;
            double integral = new Quadrature().eval(t -> Math.exp(-1.5 * Math.cosh(t)) * Math.cosh(n * t),
                    0, 40);
            assertEquals(integral, Bessel.K(nu, 1.5, 1)[0], 1e-12, "nu " + nu);
        }
    }

    @Test
    void sfunValues() {
        assertEquals(24.0, Sfun.gamma(5), 1e-12);
        assertEquals(12.8018274800814696, Sfun.logGamma(10), 1e-12);
        assertEquals(1.3859038243496777, Sfun.erfcInverse(0.05), 1e-12);
        assertEquals(1.0 / 12, Sfun.beta(2, 3), 1e-15);
        assertEquals(0.6875, Sfun.betaIncomplete(0.5, 2, 3), 1e-15);
        assertEquals(0.00833056343336287, Sfun.logGammaCorrection(10), 1e-15);
        assertEquals(1.5045055561273, Sfun.poch(2.5, 0.5), 1e-12);
        assertEquals(-2.0, Sfun.sign(2, -0.5), 0.0);
        // Chebyshev series with the first coefficient halved: 1 + 0.3 + T2(0.3).
        assertEquals(0.48, Sfun.csevl(0.3, new double[]{2, 1, 1}), 1e-15);
    }

    @Test
    void polynomialRoots() throws Exception {
        Complex[] r = new ZeroPolynomial().computeRoots(new double[]{2, -3, 1});
        double[] re = {r[0].re, r[1].re};
        java.util.Arrays.sort(re);
        assertArrayEquals(new double[]{1, 2}, re, 1e-12);
        r = new ZeroPolynomial().computeRoots(new double[]{1, 0, 1});
        assertEquals(0.0, r[0].re, 1e-12);
        assertEquals(1.0, Math.abs(r[0].im), 1e-12);
        assertEquals(-r[0].im, r[1].im, 1e-12);
    }

    @Test
    void zerosOfSine() {
        ZerosFunction z = new ZerosFunction();
        z.setBounds(1, 10);
        z.setNumberOfRoots(3);
        double[] roots = z.computeZeros(Math::sin);
        assertArrayEquals(new double[]{Math.PI, 2 * Math.PI, 3 * Math.PI}, roots, 1e-8);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> z.setBounds(10, 1));
        assertTrue(e.getMessage().contains("upperBound"), e.getMessage());
        assertArrayEquals(new double[]{Math.log(2)},
                new ZeroFunction().computeZeros(x -> Math.exp(x) - 2, new double[]{0.1}), 1e-10);
    }
}
