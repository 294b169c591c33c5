/*
 * Checks the linear-algebra and optimization classes against small problems with known answers.
 * These cover complex arithmetic, matrix products, complex LU, Hermitian tests, SVD, eigenvalues,
 * non-negative and bounded least squares, GMRES, and linear and quadratic programming. Most
 * expected values can be checked by hand from the inputs.
 */
package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LinearAlgebraTest {

    private static void assertComplex(double re, double im, Complex z, double tol) {
        assertEquals(re, z.re, tol, "real part");
        assertEquals(im, z.im, tol, "imaginary part");
    }

    @Test
    void complexArithmetic() {
        assertComplex(2, 0, Complex.multiply(new Complex(1, 1), new Complex(1, -1)), 0.0);
        assertEquals(5.0, Complex.abs(new Complex(3, 4)), 0.0);
        // (−1 + 3i)(1 − i)/2 = (2 + 4i)/2 = 1 + 2i.
        assertComplex(1, 2, Complex.divide(new Complex(-1, 3), new Complex(1, 1)), 1e-15);
        assertEquals(new Complex(1, -2), Complex.conjugate(new Complex(1, 2)));
    }

    @Test
    void realMatrix() {
        double[][] a = {{1, 2}, {3, 4}};
        assertArrayEquals(new double[]{3, 7}, Matrix.multiply(a, new double[]{1, 1}), 0.0);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> Matrix.multiply(a, new double[]{1, 1, 1}));
        assertEquals(Messages_MATRIX_MV, e.getMessage());
    }

    private static final String Messages_MATRIX_MV =
            "The number of columns of the matrix must equal the length of the vector.";

    @Test
    void complexLU() throws Exception {
        Complex[][] a = {{new Complex(1, 1), new Complex(2)}, {new Complex(3), new Complex(4, -1)}};
        ComplexLU lu = new ComplexLU(a);
        // The determinant is (1 + i)(4 − i) − 2·3 = (5 + 3i) − 6 = −1 + 3i.
        assertComplex(-1, 3, lu.determinant(), 1e-14);
        // b is built from the known x = (1 + 2i, −1), so solve must give that vector back.
        Complex[] b = ComplexMatrix.multiply(a, new Complex[]{new Complex(1, 2), new Complex(-1)});
        Complex[] x = lu.solve(b);
        assertComplex(1, 2, x[0], 1e-14);
        assertComplex(-1, 0, x[1], 1e-14);
        assertThrows(IllegalArgumentException.class, () -> lu.solve(new Complex[]{new Complex(1)}));
    }

    @Test
    void complexLUConditionIsScaleFree() throws Exception {
        Complex[][] a = {{new Complex(1, 1), new Complex(2)}, {new Complex(3), new Complex(4, -1)}};
        Complex[][] b = {{new Complex(1000, 1000), new Complex(2000)}, {new Complex(3000), new Complex(4000, -1000)}};
        double cond = new ComplexLU(a).condition(a);
        // An estimate of the 1-norm condition number 13.79 from below.
        assertEquals(11.68956528527008, cond, 1e-12);
        // b is a times 1000, and scaling a matrix by a constant leaves its condition number
        // unchanged, so both estimates must agree.
        assertEquals(cond, new ComplexLU(b).condition(b), 1e-12);
    }

    @Test
    void complexMatrixHermitian() {
        Complex i = new Complex(0, 1);
        // The off-diagonal entries i and −i are conjugates of each other. In the second matrix
        // both are i, so it fails.
        assertTrue(ComplexMatrix.isHermitian(new Complex[][]{{new Complex(1), i}, {Complex.negate(i), new Complex(1)}}));
        assertFalse(ComplexMatrix.isHermitian(new Complex[][]{{new Complex(1), i}, {i, new Complex(1)}}));
    }

    @Test
    void complexMatrixHermitianChecksDiagonal() {
        Complex i = new Complex(0, 1);
        // A Hermitian matrix needs a real diagonal, so i on the diagonal must fail even though the
        // off-diagonal 1s match.
        assertFalse(ComplexMatrix.isHermitian(new Complex[][]{{i, new Complex(1)}, {new Complex(1), new Complex(2)}}));
    }

    @Test
    void singularValues() throws Exception {
        double[][] a = {{3, 2, 2}, {2, 3, -2}};
        SVD svd = new SVD(a);
        double[] s = svd.getS();
        assertEquals(5.0, s[0], 1e-14);
        assertEquals(3.0, s[1], 1e-14);
        double[][] u = svd.getU(), v = svd.getV();
        // Rebuilds a from U·diag(s)·Vᵀ, pairing column k of u and of v with s[k].
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                double sum = 0;
                for (int k = 0; k < 2; k++) {
                    sum += u[i][k] * s[k] * v[j][k];
                }
                assertEquals(a[i][j], sum, 1e-14);
            }
        }
    }

    @Test
    void svdRelativeThresholdSameRankForNegatedMatrix() throws Exception {
        // Negating a matrix leaves its singular values unchanged. Both calls must therefore count
        // only the value 1 and drop 1e-12 under the same tolerance argument.
        assertEquals(1, new SVD(new double[][]{{1, 0}, {0, 1e-12}}, -1e-10).getRank());
        assertEquals(1, new SVD(new double[][]{{-1, 0}, {0, -1e-12}}, -1e-10).getRank());
    }

    @Test
    void eigenvalues() throws Exception {
        // The trace is 5 and the determinant −2, so the eigenvalues are (5 ± √33)/2. They are
        // sorted because their order isn't fixed.
        Complex[] ev = new Eigen(new double[][]{{1, 2}, {3, 4}}).getValues();
        double[] re = {ev[0].re, ev[1].re};
        java.util.Arrays.sort(re);
        assertEquals(-0.3722813232690143, re[0], 1e-13);
        assertEquals(5.372281323269014, re[1], 1e-13);
        // The rotation [[0, −1], [1, 0]] has eigenvalues ±i, in either order.
        ev = new Eigen(new double[][]{{0, -1}, {1, 0}}).getValues();
        assertEquals(0.0, ev[0].re, 1e-15);
        assertEquals(1.0, Math.abs(ev[0].im), 1e-15);
        assertEquals(-ev[0].im, ev[1].im, 1e-15);
    }

    @Test
    void eigenPerformanceIndexUsesEigenvectorColumns() throws Exception {
        double[][] a = {{1, 1}, {0, 1}};
        // This matrix has the repeated eigenvalue 1 with only one independent eigenvector.
        assertTrue(new Eigen(a).performanceIndex(a) < 1);
    }

    @Test
    void nonNegativeLeastSquares() throws Exception {
        NonNegativeLeastSquares nnls = new NonNegativeLeastSquares(
                new double[][]{{1, 0}, {0, 1}, {1, 1}}, new double[]{2, -1, 1});
        nnls.solve();
        // The unconstrained fit is (2, −1). With the second unknown held at 0, the best first
        // value is the mean of 2 and 1, which is 1.5.
        assertArrayEquals(new double[]{1.5, 0}, nnls.getSolution(), 1e-14);
    }

    @Test
    void gmresAllMethods() throws Exception {
        final double[][] a = {{4, 1, 0}, {1, 3, 1}, {0, 1, 2}};
        GenMinRes.Function f = (in, out) -> {
            for (int i = 0; i < 3; i++) {
                // Computes out = a·in. Here a·(1, 2, 3) = (6, 10, 8), the right-hand side used
                // below.
                out[i] = a[i][0] * in[0] + a[i][1] * in[1] + a[i][2] * in[2];
            }
        };
        for (int method = 1; method <= 4; method++) {
            GenMinRes g = new GenMinRes(3, f);
            g.setMethod(method);
            assertArrayEquals(new double[]{1, 2, 3}, g.solve(new double[]{6, 10, 8}), 1e-10, "method " + method);
        }
        assertThrows(IllegalArgumentException.class, () -> new GenMinRes(3, f).solve(new double[]{1, 2}));
        // The tolerance stays for the next solve; the residual norm is reported apart.
        GenMinRes g = new GenMinRes(3, f);
        g.setRelativeError(1e-3);
        g.solve(new double[]{6, 10, 8});
        assertEquals(1e-3, g.getRelativeError(), 0);
        // √200 is the norm of (6, 10, 8), so the residual must be below the relative error times
        // ‖b‖.
        assertTrue(g.getResidualNorm() < 1e-3 * Math.sqrt(200));
    }

    @Test
    void gmresPreconditionedLinearResidualAndIterationLimit() throws Exception {
        final double[][] a = {{4, 1, 0}, {1, 3, 1}, {0, 1, 2}};
        GenMinRes.Preconditioner p = new GenMinRes.Preconditioner() {
            public void amultp(double[] in, double[] out) {
                for (int i = 0; i < 3; i++) {
                    out[i] = a[i][0] * in[0] + a[i][1] * in[1] + a[i][2] * in[2];
                }
            }

            public void preconditioner(double[] in, double[] out) {
                for (int i = 0; i < 3; i++) {
                    // Divides by the diagonal of a, which makes this a Jacobi preconditioner.
                    out[i] = in[i] / a[i][i];
                }
            }
        };
        GenMinRes g = new GenMinRes(3, p);
        g.setMethod(4);
        // A Krylov dimension of 1 ends each cycle after one step, so the solve goes through many
        // restarts.
        g.setMaxKrylovDim(1);
        assertArrayEquals(new double[]{1, 2, 3}, g.solve(new double[]{6, 10, 8}), 1e-6);
        // A cycle that ends at its first step scales its basis vector too.
        GenMinRes second = new GenMinRes(3, p);
        second.setMethod(2);
        second.setMaxKrylovDim(1);
        assertArrayEquals(new double[]{1, 2, 3}, second.solve(new double[]{6, 10, 8}), 1e-6);
        GenMinRes limited = new GenMinRes(3, p);
        limited.setMaxIterations(1);
        assertThrows(GenMinRes.TooManyIterationsException.class, () -> limited.solve(new double[]{6, 10, 8}));
    }

    private static BoundedLeastSquares rosenbrock() {
        BoundedLeastSquares.Function f = (x, r) -> {
            // Rosenbrock's function written as two residuals. Their squares vanish only at (1, 1).
            r[0] = 10 * (x[1] - x[0] * x[0]);
            r[1] = 1 - x[0];
        };
        return new BoundedLeastSquares(f, 2, 2, 0, new double[]{-1e6, -1e6}, new double[]{1e6, 1e6});
    }

    @Test
    void boundedLeastSquaresRosenbrock() throws Exception {
        BoundedLeastSquares bls = rosenbrock();
        bls.setGuess(new double[]{-1.2, 1});
        bls.solve();
        assertArrayEquals(new double[]{1, 1}, bls.getSolution(), 1e-6);
    }

    @Test
    void boundedLeastSquaresSolveAgainAndIdleVariable() throws Exception {
        BoundedLeastSquares bls = rosenbrock();
        bls.setGuess(new double[]{-1.2, 1});
        // The first solve stops after two iterations. The second, with a higher limit, must still
        // end at (1, 1).
        bls.setMaximumIteration(2);
        bls.solve();
        bls.setMaximumIteration(100);
        bls.solve();
        assertArrayEquals(new double[]{1, 1}, bls.getSolution(), 1e-6);
        // The residuals depend only on x[0] and are smallest at 5, outside the bound 1. So x[0]
        // must stop at 1, and the unused x[1] must keep its guess of 0 exactly.
        BoundedLeastSquares idle = new BoundedLeastSquares((x, r) -> {
            r[0] = x[0] - 5;
            r[1] = 2 * (x[0] - 5);
        }, 2, 2, 0, new double[]{-1, -1}, new double[]{1, 1});
        idle.setGuess(new double[]{1, 0});
        idle.solve();
        assertArrayEquals(new double[]{1, 0}, idle.getSolution(), 0.0);
    }

    @Test
    void denseLP() throws Exception {
        DenseLP lp = new DenseLP(new double[][]{{1, 2}, {3, 1}}, new double[]{2, 3}, new double[]{1, 1});
        lp.setConstraintType(new int[]{2, 2});
        lp.setLowerBound(new double[]{0, 0});
        lp.solve();
        // Both rows hold with equality at (0.8, 0.6): 0.8 + 1.2 = 2 and 2.4 + 0.6 = 3. The duals
        // (0.4, 0.2) solve y1 + 3y2 = 1 and 2y1 + y2 = 1.
        assertArrayEquals(new double[]{0.8, 0.6}, lp.getPrimalSolution(), 1e-14);
        assertArrayEquals(new double[]{0.4, 0.2}, lp.getDualSolution(), 1e-14);
    }

    @Test
    void denseLPInfeasibleAndUnbounded() {
        DenseLP infeasible = new DenseLP(new double[][]{{1, 1}}, new double[]{-1}, new double[]{1, 1});
        infeasible.setConstraintType(new int[]{1});
        assertThrows(DenseLP.AllConstraintsNotSatisfiedException.class, infeasible::solve);
        DenseLP unbounded = new DenseLP(new double[][]{{1, 1}}, new double[]{2}, new double[]{-2, -5});
        unbounded.setLowerBound(new double[]{-1e25, -1e25});
        unbounded.setUpperBound(new double[]{1e25, 1e25});
        assertThrows(DenseLP.ProblemUnboundedException.class, unbounded::solve);
    }

    @Test
    void quadraticProgramming() throws Exception {
        double[][] h = {{2, 0}, {0, 2}};
        double[] q = {-2, -5};
        double[][] g = {{1, -2}, {-1, -2}, {-1, 2}, {1, 0}, {0, 1}};
        double[] c = {-2, -6, -2, 0, 0};
        // The objective is x² + y² − 2x − 5y. The expected point lies on the first row, where 1.4
        // − 2·1.7 = −2, and satisfies the other rows.
        QuadraticProgramming qp = new QuadraticProgramming(h, q, null, null, g, c);
        assertArrayEquals(new double[]{1.4, 1.7}, qp.getSolution(), 1e-12);
        // With x + y = 2, equal gradients give 2x − 2 = 2y − 5, so x = 0.25 and y = 1.75.
        qp = new QuadraticProgramming(h, q, new double[][]{{1, 1}}, new double[]{2}, null, null);
        assertArrayEquals(new double[]{0.25, 1.75}, qp.getSolution(), 1e-12);
    }

    @Test
    void nonNegativeLeastSquaresDropsColumnZero() throws Exception {
        NonNegativeLeastSquares nnls = new NonNegativeLeastSquares(
                new double[][]{{8, 3, 7, -4}, {4, 4, -5, -1}, {4, 2, -4, 7}}, new double[]{3, 5, 4});
        nnls.solve();
        assertArrayEquals(new double[]{0, 2464 / 1910., 0, 393 / 1910.}, nnls.getSolution(), 1e-12);
    }

    @Test
    void nonNegativeLeastSquaresGoesOnAfterARemoval() throws Exception {
        // Four rows, five columns: a non-negative exact fit exists.
        NonNegativeLeastSquares nnls = new NonNegativeLeastSquares(new double[][]{{-4, -4, 3, -2, 1},
                {-4, 1, 0, -1, -6}, {-6, -5, 6, -7, 4}, {-7, 1, 5, -4, -1}}, new double[]{-1, -5, -3, -2});
        nnls.solve();
        assertEquals(0.0, nnls.getResidualNorm(), 1e-12);
    }

    @Test
    void threadedMultiplyKeepsTheInterrupt() {
        double[][] a = {{1, 2}, {3, 4}};
        Thread.currentThread().interrupt();
        // The call runs with the interrupt flag already set. It must still return the product and
        // leave the flag set, which Thread.interrupted() then clears for later tests.
        double[][] c = Matrix.multiply(a, a, 2);
        assertTrue(Thread.interrupted());
        // The first row of a·a is 1·1 + 2·3 = 7 and 1·2 + 2·4 = 10.
        assertArrayEquals(new double[]{7, 10}, c[0], 0.0);
    }
}
