package com.telvovio.math;

import com.telvovio.Messages;

/**
 * Creates a cubic spline interpolant in which the first derivative of the
 * interpolant is periodic; that is, it has the same values at both endpoints.
 *
 */
public class CsPeriodic extends Spline {

    // Customizing serialization
    static final long serialVersionUID = 3721996239849522098L;
    private static final int check = Messages.check(0);

    /**
     * Creates the periodic cubic spline.
     * @param xData dependent variable abscissas.
     * @param yData dependent variable ordinates.
     */
    public CsPeriodic(double[] xData, double[] yData) {
        int nData = xData.length;
        int nDataM1 = nData - 1;
        int nDataM2 = nData - 2;
        if (nData < 4) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "TooFewPoints", new Object[]{"xData", new Integer(nData), new Integer(4)});

        }
        // Runs after the point-count check, so a length mismatch with fewer than 4 points reports
        // TooFewPoints.
        if (xData.length != yData.length) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "UnequalLengths", new Object[]{"xData", new Integer(xData.length), "yData", new Integer(yData.length)});
        }
        copyAndSortData(xData, yData);
        double[][] t = new double[nData][6];
        double[] hd = new double[7];// widths of the neighbouring intervals
        double[] hs = new double[6];// sums of adjacent widths in hd
        int[] j = new int[nData];

        int jm1, jp1, jp2;
        double alpha, beta, gamma, delta, epsln;
        // fill up matrix t
        for (int k = 0; k < nDataM1; k++) {
            for (int m = 0; m < 4; m++) {
                // interval widths around interval k, wrapping periodically
                int ip1 = (nDataM1 + k + m - 2) % nDataM1 + 1;
                hd[m] = breakPoint[ip1] - breakPoint[ip1 - 1];

            }
            alpha = hd[2] + hd[3];
            beta = hd[0] + hd[1];
            gamma = hd[1] + hd[2];
            epsln = (alpha + hd[2]) * hd[1] * beta + (beta + hd[1]) * hd[2] * alpha;
            // Load t with the relevant portion of the matrix
            t[k][0] = 0.0;// periodic corner column
            t[k][1] = hd[0] * hd[0] * (gamma + hd[3]) * gamma / beta / epsln;// sub-diagonal
            t[k][2] = 1.0;// diagonal
            t[k][3] = hd[3] * hd[3] * gamma * (hd[0] + gamma) / alpha / epsln;// super-diagonal
            t[k][4] = 0.0;// periodic corner row
            // right-hand side
            t[k][5] = coef[k][0];
        }
        // Fill in the periodic corner elements
        t[0][0] = t[nDataM2][3];
        // Columns hold A[k-1][k] in slot 1, the diagonal in slot 2 and A[k+1][k] in slot 3. Row
        // k's entry in the last column goes in slot 0 and the last row's entry in column k in slot
        // 4. The wrapped neighbours land in these corner slots. With at least 4 points, rows 0,
        // nDataM2-1 and nDataM2 are distinct.
        t[0][4] = t[0][1];
        t[nDataM2 - 1][0] = t[nDataM2][1];
        t[nDataM2 - 1][4] = t[nDataM2 - 1][3];
        // The last row's diagonal is kept in slot 0, not slot 2.
        t[nDataM2][0] = 1.0;
        // Forward elimination of the cyclic tridiagonal system
        for (int k = 0; k < nDataM2; k++) {
            // Each step folds row k into the last row through slot 4. For non-final rows it also
            // eliminates row k+1's entry below the diagonal and carries the last-column term
            // along.
            double factor = t[k][4] / t[k][2];
            t[nDataM2][0] += -factor * t[k][0];
            t[nDataM2][5] += -factor * t[k][5];
            // Row nDataM2 is updated only through the corner slots, so stepping into it is
            // skipped.
            if (k != nDataM2 - 1) {
                t[k + 1][4] += -factor * t[k + 1][1];
                double factor1 = t[k][3] / t[k][2];
                t[k + 1][2] += -factor1 * t[k + 1][1];
                t[k + 1][0] += -factor1 * t[k][0];
                t[k + 1][5] += -factor1 * t[k][5];
            }
        }
        // Back substitution
        t[nDataM2][5] /= t[nDataM2][0];
        // This row's right neighbour is the last unknown, already held in slot 0, so it is solved
        // apart from the general loop to avoid counting that term twice.
        t[nDataM2 - 1][5] = (t[nDataM2 - 1][5] - t[nDataM2 - 1][0] * t[nDataM2][5]) / t[nDataM2 - 1][2];
        for (int k = nDataM2 - 2; k >= 0; k--) {
            t[k][5] = (t[k][5] - t[k + 1][1] * t[k + 1][5] - t[k][0] * t[nDataM2][5]) / t[k][2];
        }
        // Calculate the x-derivatives.

        for (int k = 0; k < nDataM1; k++) {
            // Neighbour indices wrap the same way, giving solution rows in 0..nDataM2.
            jm1 = (nDataM1 + k - 1) % nDataM1;
            jp1 = (nDataM1 + k + 1) % nDataM1;
            jp2 = (nDataM1 + k + 2) % nDataM1;
            for (int n = 0; n < 7; n++) {
                // hd[n] is the width of interval (k+n-3) mod nDataM1, so the window covers
                // intervals k-3 to k+3.
                int ip1 = (nDataM1 + k + n - 3) % nDataM1;
                hd[n] = breakPoint[ip1 + 1] - breakPoint[ip1];
            }
            for (int i = 0; i < 6; i++) {
                hs[i] = hd[i] + hd[i + 1];
            }

            delta = hd[3] + hs[3];
            alpha = hd[2] + hs[1];
            beta = hd[4] + hs[4];
            gamma = hd[3] + hs[2];
            epsln = (hd[2] + hs[2]) * hd[1] * hs[0] + (hd[1] + hs[0]) * hd[2] * hs[2];
            double denMid = delta * hd[2] * hs[1] + alpha * hd[3] * hs[3];
            double denNext = beta * hd[3] * hs[2] + gamma * hd[4] * hs[4];
            double denNext2 = (hd[5] + hs[5]) * hd[4] * hs[3] + (hd[4] + hs[3]) * hd[5] * hs[5];
            // weights of the solution values at jm1, k, jp1 and jp2
            double w3Next2 = hs[4] * (hs[4] + hd[6]) / hd[3] / hs[3] / denNext2;
            double w1Next = 3.0 * hd[2] * hs[3] * (hs[3] + hd[5]) / hs[2] / denNext;// use for first derivative
            double w2Next = w1Next / hd[2];// use for second derivative
            double w3Next = -(beta * gamma + 3.0 * hs[2] * hd[3] + hd[2] * hd[2] + hd[4] * hs[4]) / hs[2] / hd[3] / denNext;
            double w1Mid = 3.0 * (hd[3] * hs[3] - hd[2] * hs[1]) / denMid;
            double w2Mid = -3.0 * (delta + alpha) / denMid;
            double w3Mid = (delta * alpha + 3.0 * hd[3] * hs[3] + hd[4] * hd[4] + hd[2] * hs[1]) / hs[3] / hd[3] / denMid;
            double w1Prev = -3.0 * hd[3] * hs[1] * (hs[0] + hd[2]) / hs[2] / epsln;// use for first derivative
            double w2Prev = -w1Prev / hd[3];// use for second derivative
            double w3Prev = -w2Prev / hd[3] / 3.0;// use for third derivative
            coef[k][1] = t[jm1][5] * w1Prev + t[k][5] * w1Mid + t[jp1][5] * w1Next;//1st deriv at breakPoint[k]
            // Scaled by 2 and 6 like the second and third columns written by CsAkima. Only the
            // third-derivative sum uses the solution at jp2.
            coef[k][2] = 2.0 * (t[jm1][5] * w2Prev + t[k][5] * w2Mid + t[jp1][5] * w2Next);
            coef[k][3] = 6.0 * (t[jm1][5] * w3Prev + t[k][5] * w3Mid + t[jp1][5] * w3Next + t[jp2][5] * w3Next2);
        }
    }
}
