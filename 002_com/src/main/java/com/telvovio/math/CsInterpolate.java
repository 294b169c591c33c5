package com.telvovio.math;

import com.telvovio.Messages;

/**
 * Cubic spline interpolant with the not-a-knot end condition: the third
 * derivative is continuous at the second and the next-to-last data points.
 * With three points the interpolant is the parabola through them, with two
 * the straight line.
 */
public class CsInterpolate extends Spline {

    private static final long serialVersionUID = 6105622540307917937L;

    private static final int check = Messages.check(0);

    /**
     * Constructs a cubic spline that interpolates the given data.
     * @param xData the abscissas; they must be distinct
     * @param yData the ordinates, the same length as <code>xData</code>
     */
    public CsInterpolate(double[] xData, double[] yData) {
        int n = xData.length;
        if (n < 2) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "TooFewPoints", new Object[]{"xData", new Integer(n), new Integer(2)});
        }
        copyAndSortData(xData, yData);

        // h[i] and d[i] are the width and the slope of the chord of interval i.
        double[] h = new double[n - 1];
        double[] d = new double[n - 1];
        for (int i = 0; i < n - 1; i++) {
            h[i] = breakPoint[i + 1] - breakPoint[i];
            d[i] = (coef[i + 1][0] - coef[i][0]) / h[i];
        }

        // The slopes s at the data points solve a tridiagonal system with sub-diagonal a,
        // diagonal b, super-diagonal c and right-hand side r.
        double[] s = new double[n];
        if (n == 2) {
            s[0] = d[0];
            s[1] = d[0];
        } else {
            double[] a = new double[n];
            double[] b = new double[n];
            double[] c = new double[n];
            double[] r = new double[n];
            double g = h[0] + h[1];
            b[0] = h[1];
            c[0] = g;
            r[0] = ((h[0] + 2.0 * g) * h[1] * d[0] + h[0] * h[0] * d[1]) / g;
            for (int i = 1; i < n - 1; i++) {
                a[i] = h[i];
                b[i] = 2.0 * (h[i - 1] + h[i]);
                c[i] = h[i - 1];
                r[i] = 3.0 * (h[i] * d[i - 1] + h[i - 1] * d[i]);
            }
            if (n == 3) {
                // The parabola through the three points: s[1] + s[2] = 2*d[1].
                a[2] = 1.0;
                b[2] = 1.0;
                r[2] = 2.0 * d[1];
            } else {
                g = h[n - 3] + h[n - 2];
                a[n - 1] = g;
                b[n - 1] = h[n - 3];
                r[n - 1] = ((h[n - 2] + 2.0 * g) * d[n - 2] * h[n - 3] + h[n - 2] * h[n - 2] * d[n - 3]) / g;
            }
            // Forward elimination and back substitution.
            for (int i = 1; i < n; i++) {
                double m = a[i] / b[i - 1];
                b[i] -= m * c[i - 1];
                r[i] -= m * r[i - 1];
            }
            s[n - 1] = r[n - 1] / b[n - 1];
            for (int i = n - 2; i >= 0; i--) {
                s[i] = (r[i] - c[i] * s[i + 1]) / b[i];
            }
        }

        for (int i = 0; i < n - 1; i++) {
            coef[i][1] = s[i];
            coef[i][2] = 2.0 * (3.0 * d[i] - 2.0 * s[i] - s[i + 1]) / h[i];
            coef[i][3] = 6.0 * (s[i] + s[i + 1] - 2.0 * d[i]) / (h[i] * h[i]);
        }
    }
}
