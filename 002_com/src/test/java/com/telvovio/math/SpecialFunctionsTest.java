/*
 * Compares Bessel functions, gamma, beta, error-function and Chebyshev helpers, a polynomial root
 * finder and two zero finders with reference values. The Bessel methods return consecutive orders:
 * the last argument n yields n + 1 entries, as the array lengths asserted here show. Several tests
 * rerun a zero finder after changing its settings, so no result may leak from an earlier run.
 */
package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SpecialFunctionsTest {

    @Test
    void besselFunctions() {
        // The first argument is x. J(1.0, 2) gives orders 0 and 1 at x = 1, among others.
        double[] j = Bessel.J(1.0, 2);
        assertEquals(0.7651976866, j[0], 1e-10);
        assertEquals(0.4400505857, j[1], 1e-10);
        // With three arguments, the first is the starting order and the second is x. Here that is
        // K of order 0.5 at 1.5.
        assertEquals(0.2283351, Bessel.K(0.5, 1.5, 1)[0], 1e-7);
        assertEquals(0.0882569642, Bessel.Y(0, 1, 1)[0], 1e-10);
    }

    @Test
    void besselYSingleOrderAndLargeArgument() {
        assertArrayEquals(new double[]{0.0882569642156769}, Bessel.Y(0, 1, 0), 1e-15);
        // At x = 1e8 the function is tiny, about 7.3e-5, and must still match to 1e-15.
        assertEquals(7.30639116552171e-5, Bessel.Y(0, 1e8, 1)[0], 1e-15);
    }

    @Test
    void besselKFractionalOrderMatchesIntegral() {
        // K_nu(x) = integral over t > 0 of exp(-x cosh t) cosh(nu t): Chebyshev series path.
        for (double nu : new double[]{0.3, 0.7}) {
            final double n = nu;
            // Cutting the integral off at 40 costs nothing, because exp(-1.5 cosh 40) is far below
            // double precision.
            double integral = new Quadrature().eval(t -> Math.exp(-1.5 * Math.cosh(t)) * Math.cosh(n * t),
                    0, 40);
            assertEquals(integral, Bessel.K(nu, 1.5, 1)[0], 1e-12, "nu " + nu);
        }
    }

    @Test
    void besselKHigherOrdersAtSmallArgument() {
        // Near zero, K grows like 1/x per order step: at x = 0.001, order 1 is about 1000 and
        // order 2 is about 2/x^2 = 2e6.
        assertArrayEquals(new double[]{7.0236888005623813, 999.99623815608555, 1999999.5000009716},
                Bessel.K(0.001, 2), 1e-9);
        assertArrayEquals(new double[]{8.6673775355160909, 1083.0774124897746}, Bessel.K(0.3, 0.005, 1), 1e-11);
        assertArrayEquals(new double[]{499.71226556252132}, Bessel.K(0.9, 0.001, 0), 1e-10);
    }

    @Test
    void besselNegativeArgumentNegatesOddOrdersOnly() {
        // J_n(-x) = (-1)^n J_n(x). Order 0 keeps the value of J_0(2.5), which is itself negative,
        // while order 1 flips sign.
        assertArrayEquals(new double[]{-0.048383776468198, -0.497094102464274}, Bessel.J(-2.5, 1), 1e-14);
        assertArrayEquals(new double[]{-0.048383776468198, -0.497094102464274, 0.446059058439617},
                Bessel.J(-2.5, 2), 1e-14);
        assertArrayEquals(new double[]{1.646723189772891, -0.981666428577908, 0.337834618335681, -0.080774113016092},
                Bessel.I(-1.5, 3), 1e-14);
    }

    @Test
    void sfunTails() {
        // These are deep tails, down to 1e-17, where a naive inversion would lose all accuracy.
        assertEquals(4.5728249673894853, Sfun.erfcInverse(1e-10), 1e-13);
        assertEquals(6.0626939981635688, Sfun.erfcInverse(1e-17), 1e-13);
        assertEquals(-8.2220822161304356, com.telvovio.stat.InvCdf.normal(1e-16), 1e-13);
        // logGamma must accept a negative non-integer argument.
        assertEquals(-864.73828787067972, Sfun.logGamma(-200.5), 1e-10);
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
        // sign(a, b) returns |a| with the sign of b, which gives -2.
        assertEquals(-2.0, Sfun.sign(2, -0.5), 0.0);
        // Chebyshev series with the first coefficient halved: 1 + 0.3 + T2(0.3).
        assertEquals(0.48, Sfun.csevl(0.3, new double[]{2, 1, 1}), 1e-15);
    }

    @Test
    void polynomialRoots() throws Exception {
        // Coefficients run from the constant term upward: 2 - 3x + x^2 has roots 1 and 2. Read the
        // other way they would give 0.5 and 1.
        Complex[] r = new ZeroPolynomial().computeRoots(new double[]{2, -3, 1});
        double[] re = {r[0].re, r[1].re};
        java.util.Arrays.sort(re);
        assertArrayEquals(new double[]{1, 2}, re, 1e-12);
        // 1 + x^2 has the conjugate pair +-i, so the real parts are 0 and the imaginary parts are
        // opposite.
        r = new ZeroPolynomial().computeRoots(new double[]{1, 0, 1});
        assertEquals(0.0, r[0].re, 1e-12);
        assertEquals(1.0, Math.abs(r[0].im), 1e-12);
        assertEquals(-r[0].im, r[1].im, 1e-12);
    }

    @Test
    void zerosOfSine() {
        ZerosFunction z = new ZerosFunction();
        // [1, 10] holds the sine zeros pi, 2pi and 3pi, and exactly three are requested.
        z.setBounds(1, 10);
        z.setNumberOfRoots(3);
        double[] roots = z.computeZeros(Math::sin);
        assertArrayEquals(new double[]{Math.PI, 2 * Math.PI, 3 * Math.PI}, roots, 1e-8);
        // A lower bound above the upper bound is rejected by the setter itself, and the message
        // names upperBound.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> z.setBounds(10, 1));
        assertTrue(e.getMessage().contains("upperBound"), e.getMessage());
        // From the single guess 0.1, Newton-style search on e^x - 2 ends at ln 2.
        assertArrayEquals(new double[]{Math.log(2)},
                new ZeroFunction().computeZeros(x -> Math.exp(x) - 2, new double[]{0.1}), 1e-10);
    }

    @Test
    void zerosNotFoundDoNotDisplaceFoundOnes() {
        assertEquals(0.7390851332151607,
                new ZeroFunction().computeZeros(x -> Math.cos(x) - x, new double[]{0, 1})[0], 1e-8);
        // Three guesses for x^2 - 4 lead to only two distinct roots. The found roots must sit in
        // the first two slots rather than be pushed aside by a failed guess.
        double[] two = new ZeroFunction().computeZeros(x -> x * x - 4, new double[]{-1, 0, 1});
        assertArrayEquals(new double[]{-2, 2}, new double[]{two[0], two[1]}, 1e-8);
        ZerosFunction z = new ZerosFunction();
        z.setNumberOfRoots(3);
        // Three roots are asked of a quadratic. The returned array must have length 2, holding
        // only the roots found.
        assertArrayEquals(new double[]{1, 2}, z.computeZeros(x -> (x - 1) * (x - 2)), 1e-8);
    }

    @Test
    void zerosAgainAfterASetter() {
        ZerosFunction z = new ZerosFunction();
        z.setBounds(1, 10);
        z.setNumberOfRoots(3);
        z.computeZeros(Math::sin);
        // After new bounds, the second run must search [10, 20] and return 4pi, about 12.57, 5pi,
        // about 15.71, and 6pi, about 18.85.
        z.setBounds(10, 20);
        assertArrayEquals(new double[]{4 * Math.PI, 5 * Math.PI, 6 * Math.PI}, z.computeZeros(Math::sin), 1e-8);
    }

    @Test
    void zerosOneRootBothBoundsZero() {
        ZerosFunction z = new ZerosFunction();
        z.setBounds(0, 1);
        // Both bounds are roots of x(x - 1), yet with the default count only one root comes back.
        assertEquals(1, z.computeZeros(x -> x * (x - 1)).length);
    }
}
