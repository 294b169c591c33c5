/*
 * Fits several kinds of cubic spline and a least-squares B-spline to small data sets. The checks
 * cover exact reproduction of lines and cubics, sorting of unsorted input with its values and
 * weights, stable re-finishing, and rejection of bad abscissas. The map helper builds the
 * ordinates from a function, so each expected value can be computed from the same function.
 */
package com.telvovio.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SplineTest {

    private static final double[] X = {0, 1, 2, 3, 4};

    /**
     * Applies f to each x into a new array and leaves x unchanged.
     */
    private static double[] map(double[] x, java.util.function.DoubleUnaryOperator f) {
        double[] y = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            y[i] = f.applyAsDouble(x[i]);
        }
        return y;
    }

    @Test
    void akimaReproducesLinesAndEvaluatesInside() {
        // A line is reproduced exactly: 2 * 2.5 + 1 = 6. At this point the parabola is also
        // matched, since 2.5^2 = 6.25.
        assertEquals(6.0, new CsAkima(X, map(X, x -> 2 * x + 1)).value(new double[]{2.5})[0], 1e-12);
        assertEquals(6.25, new CsAkima(X, map(X, x -> x * x)).value(new double[]{2.5})[0], 1e-12);
    }

    @Test
    void interpolantPassesThroughDataAndReproducesCubic() {
        // The abscissas are deliberately out of order. The break points come back sorted, so the
        // ordinates must be permuted with them.
        double[] x = {3, 0, 4, 1, 2, 5};
        CsInterpolate s = new CsInterpolate(x, map(x, t -> t * t * t - 2 * t));
        assertArrayEquals(new double[]{0, 1, 2, 3, 4, 5}, s.getBreakpoints(), 0.0);
        // A cubic lies in the spline space, so the value and the first three derivatives match
        // exactly. At 4.5 the third derivative of t^3 - 2t is 6.
        assertEquals(2.5 * 2.5 * 2.5 - 5, s.value(new double[]{2.5})[0], 1e-12);
        assertEquals(3 * 2.5 * 2.5 - 2, s.derivative(2.5, 1), 1e-12);
        assertEquals(6 * 2.5, s.derivative(2.5, 2), 1e-12);
        assertEquals(6, s.derivative(4.5, 3), 1e-12);
        // Outside the break points the end pieces continue.
        assertEquals(6 * 6 * 6 - 12, s.value(new double[]{6})[0], 1e-9);
        // Two and three points give the line and the parabola.
        assertEquals(2.0, new CsInterpolate(new double[]{0, 1}, new double[]{1, 3}).value(new double[]{0.5})[0], 1e-15);
        assertEquals(2.25, new CsInterpolate(new double[]{0, 1, 2}, new double[]{0, 1, 4}).value(new double[]{1.5})[0], 1e-15);
    }

    @Test
    void periodicSplineOfSine() {
        double[] x = new double[9];
        for (int i = 0; i < 9; i++) {
            // Nine points span one full period, with the last at 2pi, so the first and last values
            // agree, as a periodic fit needs.
            x[i] = 2 * Math.PI * i / 8;
        }
        double v = new CsPeriodic(x, map(x, Math::sin)).value(new double[]{1})[0];
        // 0.8407 is the spline's own value. It sits about 8e-4 below sin 1 at this spacing of
        // pi/4.
        assertEquals(0.8407, v, 5e-5);
    }

    @Test
    void smoothingSplineKeepsLine() {
        // Smoothing must leave data that already lie on a line unchanged.
        assertEquals(6.0, new CsSmooth(X, map(X, x -> 2 * x + 1)).value(new double[]{2.5})[0], 1e-8);
    }

    @Test
    void smoothingSplineFinishingTwiceKeepsValues() {
        CsSmooth s = new CsSmooth(X, new double[]{1, 3, 2, 5, 4});
        double v = s.value(new double[]{2.5})[0];
        // Calling the finishing step again must leave the fitted values as they were.
        s.c5scv();
        assertEquals(v, s.value(new double[]{2.5})[0], 1e-12);
    }

    @Test
    void smoothingSplineSortsWeightsWithData() {
        double[] y = {1, 4, 2, 8, 5};
        double[] w = {1, 2, 3, 4, 5};
        // The reference fit uses data already sorted by x.
        double sorted = new CsSmooth(X, y, w).value(new double[]{2.5})[0];
        int[] p = {3, 0, 4, 1, 2};
        double[] xs = new double[5], ys = new double[5], ws = new double[5];
        for (int i = 0; i < 5; i++) {
            xs[i] = X[p[i]];
            ys[i] = y[p[i]];
            ws[i] = w[p[i]];
        }
        // The copy is taken before fitting so the test can show that the caller's weight array is
        // not reordered.
        double[] wsCopy = ws.clone();
        assertEquals(sorted, new CsSmooth(xs, ys, ws).value(new double[]{2.5})[0], 1e-10);
        assertArrayEquals(wsCopy, ws, 0.0);
    }

    @Test
    void smoothingSplineC2InterpolatesAtSigmaZero() {
        double[] y = {1, 3.2, 2, 5, 4};
        // Smoothing parameter 0 means plain interpolation, and derivative order 0 is the value
        // itself, so x = 1 returns y[1] = 3.2.
        assertEquals(3.2, new CsSmoothC2(X, y, 0.0).derivative(1, 0), 1e-12);
    }

    @Test
    void splineRejectsBadData() {
        // Five abscissas against three ordinates is rejected. The message names xData and the
        // length 5.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new CsAkima(X, new double[]{1, 2, 3}));
        assertTrue(e.getMessage().contains("xData") && e.getMessage().contains("5"), e.getMessage());
        // The repeated abscissa 1 is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> new CsInterpolate(new double[]{0, 1, 1, 2}, new double[]{0, 1, 2, 3}));
    }

    @Test
    void leastSquaresBSplineReproducesCubic() {
        double[] x = new double[20];
        for (int i = 0; i < 20; i++) {
            x[i] = 3.0 * i / 19;
        }
        java.util.function.DoubleUnaryOperator f = t -> 1 + t - 2 * t * t + 0.5 * t * t * t;
        // The cubic lies in the cubic B-spline space, so the least-squares fit reproduces it to
        // 1e-12.
        BsLeastSquares bs = new BsLeastSquares(x, map(x, f), 6);
        // Sum coef * B-spline at a few points, through the base class's basis evaluation.
        double[] b = new double[bs.order], dr = new double[bs.order], dl = new double[bs.order];
        for (double t : new double[]{0.0, 0.7, 1.9, 3.0}) {
            // left starts at order and moves to one past the last knot not above t. It is capped
            // at nCoef, so the end point 3.0 still uses the last interval.
            int left = bs.order;
            while (left < bs.nCoef && t >= bs.knot[left]) {
                left++;
            }
            bs.b4int(bs.knot, bs.order, t, left, b, dr, dl);
            double v = 0;
            for (int j = 0; j < bs.order; j++) {
                // Only the order B-splines ending at left are nonzero at t. Their coefficients
                // start at left - order.
                v += bs.coef[left - bs.order + j] * b[j];
            }
            assertEquals(f.applyAsDouble(t), v, 1e-12);
        }
    }
}
