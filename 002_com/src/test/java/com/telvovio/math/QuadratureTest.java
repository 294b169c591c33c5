/*
 * Checks the package's integrators and ODE solver against cases with closed-form answers. The
 * cases cover adaptive quadrature over finite and infinite ranges, the epsilon algorithm on an
 * alternating series, one- and two-point Gauss rules, a sampled rule over boxes, and a Runge-Kutta
 * solver for y' = y. Most tests build fresh objects. Some feed a second run to the same object to
 * check that no state from the first run leaks into it.
 */
package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class QuadratureTest {

    @Test
    void adaptiveQuadratureWithExtrapolation() {
        Quadrature q = new Quadrature();
        // ln x / sqrt x is unbounded at the lower end, yet its integral over (0, 1] is finite and
        // equals -4, so the endpoint singularity has to be handled.
        assertEquals(-4.0, q.eval(x -> Math.log(x) / Math.sqrt(x), 0, 1), 1e-9);
        // With both bounds infinite, the integral of exp(-x^2) over the whole line is sqrt(pi).
        assertEquals(Math.sqrt(Math.PI),
                q.eval(x -> Math.exp(-x * x), Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY), 1e-9);
        // A relative error of 2 is outside the accepted range. The message must name the parameter
        // so the caller can see which setting failed.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> q.setRelativeError(2));
        assertTrue(e.getMessage().contains("RelativeError"), e.getMessage());
    }

    @Test
    void errorEstimateIsThatOfTheExtrapolatedValue() {
        Quadrature q = new Quadrature();
        assertEquals(-4.0, q.eval(x -> Math.log(x) / Math.sqrt(x), 0, 1), 1e-12);
        // Status 0 marks a run with no reported trouble. The estimate below must describe the
        // extrapolated result, which is far more accurate than the raw steps.
        assertEquals(0, q.getErrorStatus());
        assertTrue(q.getErrorEstimate() < 1e-10, "estimate " + q.getErrorEstimate());
        // x^-0.9 integrates to 1 / (1 - 0.9) = 10 over (0, 1], a stronger singularity than the
        // first case.
        assertEquals(10.0, q.eval(x -> Math.pow(x, -0.9), 0, 1), 1e-11);
        assertTrue(q.getErrorEstimate() < 1e-10, "estimate " + q.getErrorEstimate());
    }

    @Test
    void epsilonAlgorithmAcceleratesAlternatingSeries() {
        EpsilonAlgorithm ea = new EpsilonAlgorithm();
        double s = 0, r = 0;
        // The partial sums of 1 - 1/2 + 1/3 - ... go in one at a time, and each call returns the
        // current extrapolated limit, which should reach ln 2.
        for (int k = 1; k <= 12; k++) {
            s += ((k % 2 == 1) ? 1.0 : -1.0) / k;
            r = ea.extrapolate(s);
            // For the first five terms the estimate stays at Double.MAX_VALUE, which this test
            // takes to mean that too few terms have arrived for any estimate.
            if (k < 6) {
                assertEquals(Double.MAX_VALUE, ea.getErrorEstimate(), 0.0, "term " + k);
            }
        }
        assertEquals(Math.log(2), r, 1e-8);
        assertTrue(ea.getErrorEstimate() < 1e-6);
    }

    @Test
    void gaussLegendreTwoPoints() throws Exception {
        GaussQuadrature g = new GaussQuadrature(2);
        g.integrate();
        double[] p = g.getGaussPoints();
        // The order of the returned points is not fixed, so they are sorted before comparison.
        java.util.Arrays.sort(p);
        // The two-point Legendre nodes are +-1/sqrt(3), and each weight is 1, so the weights sum
        // to 2, the length of [-1, 1].
        assertArrayEquals(new double[]{-1 / Math.sqrt(3), 1 / Math.sqrt(3)}, p, 1e-15);
        assertArrayEquals(new double[]{1, 1}, g.getGaussWeights(), 1e-15);
    }

    @Test
    void gaussJacobiOnePoint() throws Exception {
        GaussQuadrature g = new GaussQuadrature(1);
        g.setWeights(GaussQuadrature.JACOBI_WEIGHTS);
        g.integrate();
        // With these weights and one point, the rule is expected to put its node at 0 with weight
        // 2.
        assertArrayEquals(new double[]{0}, g.getGaussPoints(), 1e-15);
        assertArrayEquals(new double[]{2}, g.getGaussWeights(), 1e-15);
    }

    @Test
    void hyperRectangleQuadrature() {
        // Without bounds the box is taken as the unit square, where x*y integrates to 1/4. The
        // loose 1e-3 tolerance allows for sampling error.
        assertEquals(0.25, new HyperRectangleQuadrature(2).eval(x -> x[0] * x[1]), 1e-3);
        // A constant over [0,2]x[0,3] is exact: the mean divides by the number of samples.
        assertEquals(6.0, new HyperRectangleQuadrature(2).eval(x -> 1.0, new double[]{0, 0}, new double[]{2, 3}), 1e-12);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new HyperRectangleQuadrature(2).eval(x -> 1.0, new double[]{0}, new double[]{1, 1}));
        // The exact message text is pinned, including the wrong length (1) and the dimension (2).
        assertEquals("The length of a is 1, but it must equal the dimension 2.", e.getMessage());
    }

    @Test
    void rungeKuttaExponential() throws Exception {
        // The lambda writes y' = y into yp, so starting from y(0) = 1 the solution at x = 1 is e.
        // The solve call overwrites y in place.
        OdeRungeKutta ode = new OdeRungeKutta((x, y, yp) -> yp[0] = y[0]);
        double[] y = {1};
        ode.solve(0, 1, y);
        assertEquals(Math.E, y[0], 1e-6);
    }

    @Test
    void rungeKuttaFreshSolverMayEndAtZero() throws Exception {
        double[] y = {1};
        // Solving backwards from 1 to 0 divides by e. Solving from -1 to 0 multiplies by e. Each
        // uses a fresh solver whose end point is 0.
        new OdeRungeKutta((x, yy, yp) -> yp[0] = yy[0]).solve(1, 0, y);
        assertEquals(Math.exp(-1), y[0], 1e-6);
        y[0] = 1;
        new OdeRungeKutta((x, yy, yp) -> yp[0] = yy[0]).solve(-1, 0, y);
        assertEquals(Math.E, y[0], 1e-6);
    }

    @Test
    void errorEstimateOfAFirstEstimateThatSuffices() {
        Quadrature q = new Quadrature();
        // The integral of x^2 over [0, 3] is 27/3 = 9. Even when the first estimate already meets
        // the tolerance, the reported error estimate must be positive rather than zero.
        assertEquals(9.0, q.eval(x -> x * x, 0, 3), 1e-12);
        assertTrue(q.getErrorEstimate() > 0, "estimate " + q.getErrorEstimate());
    }

    @Test
    void rungeKuttaSolverReusedForTheSameInterval() throws Exception {
        OdeRungeKutta ode = new OdeRungeKutta((x, y, yp) -> yp[0] = y[0]);
        double[] y = {1};
        ode.solve(0, 1, y);
        // Reusing the solver on the same interval with a start of 2 must scale the answer
        // linearly, to 2e.
        y[0] = 2;
        ode.solve(0, 1, y);
        assertEquals(2 * Math.E, y[0], 1e-5);
    }
}
