/*
 * Checks the one-variable minimiser, the quasi-Newton minimiser and nonlinear least squares on
 * functions with known minima. It also checks the exceptions for an iteration limit and for a
 * function unbounded below.
 */
package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** MinUncon, MinUnconMultiVar and NonlinLeastSquares on their known answers. */
class MinUnconTest {

    @Test
    void oneVariable() {
        MinUncon m = new MinUncon();
        m.setGuess(1);
        m.setBound(10);
        assertEquals(3.0, m.computeMin(x -> (x - 3) * (x - 3)), 1e-7);
    }

    @Test
    void oneVariableStaysWhereTheFunctionIsDefined() {
        MinUncon m = new MinUncon();
        m.setGuess(0.5);
        m.setBound(1e3);
        // The derivative 1 − 0.1/x vanishes at x = 0.1, and the function is defined only for x >
        // 0.
        assertEquals(0.1, m.computeMin(x -> x - 0.1 * Math.log(x)), 1e-6);
    }

    @Test
    void rosenbrockQuasiNewton() throws Exception {
        MinUnconMultiVar m = new MinUnconMultiVar(2);
        m.setGuess(new double[] {-1.2, 1});
        double[] x = m.computeMin(v -> 100 * Math.pow(v[1] - v[0] * v[0], 2) + Math.pow(1 - v[0], 2));
        assertArrayEquals(new double[] {1, 1}, x, 1e-6);
        // The minimum is at (1, 1), and any error status from 0 to 3 is accepted.
        assertTrue(m.getErrorStatus() >= 0 && m.getErrorStatus() <= 3);
    }

    @Test
    void quasiNewtonIterationLimit() {
        MinUnconMultiVar m = new MinUnconMultiVar(2);
        m.setGuess(new double[] {-1.2, 1});
        m.setMaxIterations(3);
        assertThrows(MinUnconMultiVar.MaxIterationsException.class,
                () -> m.computeMin(v -> 100 * Math.pow(v[1] - v[0] * v[0], 2) + Math.pow(1 - v[0], 2)));
    }

    @Test
    void quasiNewtonUnboundedBelow() {
        MinUnconMultiVar m = new MinUnconMultiVar(1);
        m.setMaximumStepsize(1);
        // −v[0] decreases without end, so with steps capped at 1 the search must throw.
        assertThrows(MinUnconMultiVar.UnboundedBelowException.class, () -> m.computeMin(v -> -v[0]));
    }

    @Test
    void rosenbrockLeastSquares() throws Exception {
        NonlinLeastSquares n = new NonlinLeastSquares(2, 2);
        n.setGuess(new double[] {-1.2, 1});
        double[] x = n.solve((v, f) -> {
            f[0] = 10 * (v[1] - v[0] * v[0]);
            f[1] = 1 - v[0];
        });
        assertArrayEquals(new double[] {1, 1}, x, 1e-5);
    }

    @Test
    void leastSquaresJacobianIsIndexedByUnknownFirst() throws Exception {
        // Three residuals, two unknowns: the fit of y = a + b·t to (0,1), (1,3), (2,5).
        NonlinLeastSquares n = new NonlinLeastSquares(3, 2);
        double[] x = n.solve(new NonlinLeastSquares.Jacobian() {
            public void f(double[] v, double[] f) {
                for (int t = 0; t < 3; t++) f[t] = v[0] + v[1] * t - (1 + 2 * t);
            }

            public void jacobian(double[] v, double[][] fjac) {
                for (int t = 0; t < 3; t++) {
                    // The first index picks the unknown and the second the residual: ∂f[t]/∂v0 = 1
                    // and ∂f[t]/∂v1 = t.
                    fjac[0][t] = 1;
                    fjac[1][t] = t;
                }
            }
        });
        // The data fit y = 1 + 2t exactly, so the solution is (1, 2).
        assertArrayEquals(new double[] {1, 2}, x, 1e-8);
    }

    @Test
    void oneVariableMinimumBetweenLastStepAndBound() {
        MinUncon m = new MinUncon();
        // No guess is set, and the bound 3.2 lies just past the minimum at 3.
        m.setBound(3.2);
        assertEquals(3.0, m.computeMin(x -> (x - 3) * (x - 3)), 1e-7);
    }
}
