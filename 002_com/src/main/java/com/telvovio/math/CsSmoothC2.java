package com.telvovio.math;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.stat.LinearRegression;

/**
 * Spline - modified smoothing cubic spline.
 * 
 * <p>Class CsSmoothC2 computes a smoothing cubic spline whose weighted sum
 * of squared residuals is brought to the tolerance sigma. If sigma is zero,
 * an interpolating cubic spline is computed. If the weighted least squares
 * line already has a sum of squared errors below sigma, the spline
 * interpolates that line.
 * </p>
 */
public class CsSmoothC2 extends Spline {
    private static final long serialVersionUID = 2672093147511539014L;

    /* check status parameter */
    private static final int
            check = Messages.check(0);

    // Sum of squared errors of the weighted least squares line fit.
    private transient double sse;

    // Maximum number of iterations for solving the nonlinear equations
    private static final int
            itmax = 50;


    /**
     * Constructor.
     * <p>
     * Calls the general constructor with unit weights.
     *
     * @param xData double[] xData[i] is the abscissa of the ith data point;
     * values are assumed to be distinct.
     * @param yData double[] yData[i] is the ordinate value of the ith data point.
     * @param sigma double smoothing parameter expressed as a tolerance on the
     * residuals. The spline is not constrained to interpolate the given data;
     * instead, the sum of squared residuals of the spline fit is brought to
     * sigma. If sigma = 0.0, a cubic interpolant to (xData, yData) is computed.
     */
    public CsSmoothC2(double[] xData,
                      double[] yData,
                      double sigma) {
        this(xData, yData, defaultWeight(xData.length), sigma);
    }

    private static double[] defaultWeight(int n) {
        double[] result = new double[n];
        for (int i = 0; i < n; i++) {
            result[i] = 1.0;
        }
        return result;
    }

    /**
     * Constructor.
     *
     * @param xData double[] xData[i] is the abscissa of the ith data point;
     * values are assumed to be distinct.
     * @param yData double[] yData[i] is the ordinate value of the ith data point.
     * @param weight double[] weight[i] is the weight given to the ith data point
     * in determining the smoothing spline. Weights must be nonnegative and not
     * all zero.
     * @param sigma double smoothing parameter expressed as a tolerance on the
     * residuals. The spline is not constrained to interpolate the given data;
     * instead, the sum of squared residuals of the spline fit is brought to
     * sigma. If sigma = 0.0, a cubic interpolant to (xData, yData) is computed.
     */
    public CsSmoothC2(double[] xData,
                      double[] yData,
                      double[] weight,
                      double sigma) {

        int nData = xData.length;

        // Must have at least two data points in order to smooth.
        if (nData < 2) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.math", "TooFewPoints",
                    new Object[]{"xData",
                            new Integer(nData),
                            new Integer(2)});
        }
        if (xData.length != yData.length) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.math", "UnequalLengths",
                    new Object[]{"xData",
                            new Integer(xData.length),
                            "yData",
                            new Integer(yData.length)});
        }
        if (xData.length != weight.length) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.math", "UnequalLengths",
                    new Object[]{"xData",
                            new Integer(xData.length),
                            "weight",
                            new Integer(weight.length)});
        }

        // When sigma is 0 the constructor returns the interpolant before sigma and the weights are
        // checked, so the weights are not examined in that case.
        if (sigma == 0.0) {
            Spline S = new CsInterpolate(xData, yData);
            super.breakPoint = S.breakPoint;
            super.coef = S.coef;
            return;
        }

        if (sigma < 0.0) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.math", "CsSmoothC2.sigma",
                    new Object[]{
                            new Double(sigma)});
        }
        // Check the weight array.
        int
                n = 0;
        for (int i = 0; i < nData; i++) {
            if (weight[i] == 0.0) {
                n++;
            }
            if (weight[i] < 0.0) {
                Messages.throwIllegalArgumentException(
                        "com.telvovio.math", "CsSmooth.WeightNegative",
                        new Object[]{
                                new Integer(i),
                                new Double(weight[i])});
            }
        }
        if (n == nData) {
            Messages.throwIllegalArgumentException(
                    "com.telvovio.math", "CsSmooth.WeightAllZero", null);
        }
        // Sort a copy of the data and the weights.
        double[] w = new double[weight.length];
        System.arraycopy(weight, 0, w, 0, weight.length);
        copyAndSortData(xData, yData, w);

        double[]
                u = new double[nData],
                c0 = new double[nData + 1],
                c1 = new double[nData],
                c2 = new double[nData + 2],
                w1 = new double[nData],
                ru = new double[nData + 2],
                bg = new double[nData];

        // Generate copy of ordinates
        for (int i = 0; i < nData; i++) {
            // This copy is needed because the setup loop below overwrites coef[][0] with second
            // divided differences. u supplies the final smoothed values.
            u[i] = coef[i][0];
        }

        double
                hl = 0.0;
        int iter = 0;

        // Regression weights are the reciprocals of the squared weights.
        for (int i = 0; i < nData; i++) {
            w1[i] = 1.0 / (w[i] * w[i]);
        }
        // Calculate least squares estimate
        LinearRegression regr = new LinearRegression(1, true);
        double[][] x = new double[nData][1] ;
        for (int i=0; i<nData; i++) {
            x[i][0] = breakPoint[i];
        }
        regr.update(x,u,w1);
        double[] b = regr.getCoefficients();
        sse = regr.getANOVA().getSumOfSquaresForError();

        // The least squares line is already within the tolerance.
        if (sse < sigma) {
            for (int i = 0; i < nData; i++) {
                bg[i] = b[0] + breakPoint[i] * b[1];
            }
            Spline S = new CsInterpolate(breakPoint, bg);
            super.breakPoint = S.breakPoint;
            super.coef = S.coef;
            return;
        }

        // This is zero padding: the band recurrences read two places beyond either end, and those
        // entries must read as zero.
        c0[0] = 0.0;
        c0[1] = 0.0;
        c1[nData - 1] = 0.0;
        c2[nData] = 0.0;
        c2[nData + 1] = 0.0;
        ru[0] = 0.0;
        ru[1] = 0.0;
        ru[nData] = 0.0;
        ru[nData + 1] = 0.0;

        // p is the smoothing parameter and f the current residual measure.
        // hl, h and dy are reused below for the terms of the band recurrence.
        double
                p = 0.0,
                h = breakPoint[1] - breakPoint[0],
                f = -sigma,
                dy = (u[1] - u[0]) / h;

        // From here on w1 holds the interval-matrix diagonal, (h_{i-1} + h_i) * 2/3, since the
        // regression weights are no longer needed.
        for (int i = 2; i <= nData - 1; i++) {
            hl = h;
            h = breakPoint[i] - breakPoint[i - 1];
            double dyl = dy;
            dy = (u[i] - u[i - 1]) / h;
            coef[i - 1][0] = dy - dyl;
            w1[i - 1] = (hl + h) * (2.0 / 3.0);
            c2[i] = w[i - 2] / hl;
            c0[i] = w[i] / h;
            c1[i - 1] = -w[i - 1] / hl - w[i - 1] / h;
        }

        // Columns 1 to 3 of coef hold the three bands of the weighted difference operator times
        // its transpose. Every iteration reads them unchanged.
        for (int i = 2; i <= nData - 1; i++) {
            coef[i - 1][1] = c0[i] * c0[i] + c1[i - 1] * c1[i - 1] + c2[i] * c2[i];
            coef[i - 1][2] = c0[i] * c1[i] + c1[i - 1] * c2[i + 1];
            coef[i - 1][3] = c0[i] * c2[i + 2];
        }

        // The loop iterates on p until p * p * uerr equals sigma. Starting from p = 0, the first
        // update gives p = sqrt(sigma / uerr); for example, sigma = 4 and uerr = 1 give p = 2.
        while (true) {
            for (int i = 2; i <= nData - 1; i++) {
                // dy, hl and h carry band terms from the previous row. At i = 2 they hold stale
                // values, which add nothing only because c0[0] and c0[1] stay zero.
                c1[i - 2] = dy * c0[i - 1];
                c2[i - 2] = hl * c0[i - 2];
                c0[i] = 1.0 / (p * coef[i - 1][1] + w1[i - 1] - dy * c1[i - 2] - hl * c2[i - 2]);
                ru[i] = coef[i - 1][0] - c1[i - 2] * ru[i - 1] - c2[i - 2] * ru[i - 2];
                dy = p * coef[i - 1][2] + (breakPoint[i] - breakPoint[i - 1]) / 3.0 - h * c1[i - 2];
                hl = h;
                h = coef[i - 1][3] * p;
            }

            for (int i = nData - 1; i >= 2; i--) {
                // In this back substitution ru[1] and ru[nData] stay zero, giving zero second
                // derivatives at both ends.
                ru[i] = c0[i] * ru[i] - c1[i - 1] * ru[i + 1] - c2[i] * ru[i + 2];
            }

            double totalUerr = 0.0;
            double slope = 0.0;
            for (int i = 0; i < nData - 1; i++) {
                double slopeL = slope;
                slope = (ru[i + 2] - ru[i + 1]) / (breakPoint[i + 1] - breakPoint[i]);
                // bg holds the weighted jumps in slope of ru at each point, and totalUerr
                // accumulates their weighted squares.
                bg[i] = (slope - slopeL) * w[i] * w[i];
                totalUerr += bg[i] * (slope - slopeL);
            }

            double last = -slope * w[nData - 1] * w[nData - 1];
            bg[nData - 1] = last;
            double uerr = totalUerr + -last * slope;
            hl = f;
            // f is the residual measure for the current p. Every break below happens before p
            // changes, so ru and bg always match the p used for the final coefficients.
            f = p * uerr * p;

            // After itmax = 50 passes a warning is printed and the current fit is kept.
            if (++iter >= itmax) {
                Warning.print(this, "com.telvovio.math",
                        "CsSmoothC2.MaxIter",
                        null);
                break;
            }

            // Converged when f is within 100 machine epsilons of sigma.
            if (Math.abs(f - sigma) <= sigma * 100.0 * 2.2204460492503e-16) {
                break;
            }

            // This forward pass builds the derivative term. It overwrites c0[2] onward with
            // intermediate values, which the next pass rebuilds from c0[0] and c0[1].
            dy = 0.0;
            double dg = (bg[1] - bg[0]) / (breakPoint[1] - breakPoint[0]);
            for (int i = 1; i < nData - 1; i++) {
                double dgl = dg;
                dg = (bg[i + 1] - bg[i]) / (breakPoint[i + 1] - breakPoint[i]);
                hl = dg - dgl - c1[i - 1] * c0[i] - c2[i - 1] * c0[i - 1];
                dy += hl * c0[i + 1] * hl;
                c0[i + 1] = hl;
            }
            h = uerr - p * dy;
            // A zero or negative denominator stops the iteration with the current p.
            if (h <= 0.0) {
                break;
            }
            p += (sigma - f) / ((Math.sqrt(sigma / uerr) + p) * h);
        }

        for (int i = 0; i <= nData - 1; i++) {
            // These are the smoothed ordinates: each data value moves by p times its weighted
            // slope jump.
            coef[i][0] = u[i] - p * bg[i];
            coef[i][2] = ru[i + 1];
        }

        for (int i = 0; i <= nData - 2; i++) {
            double hi = breakPoint[i + 1] - breakPoint[i];
            // These are the t^3 and t coefficients, chosen so each piece matches the smoothed
            // values at both ends.
            coef[i][3] = (coef[i + 1][2] - coef[i][2]) / (3.0 * hi);
            coef[i][1] = (coef[i + 1][0] - coef[i][0]) / hi - (hi * coef[i][3] + coef[i][2]) * hi;
        }

        // The last row keeps only the end value.
        coef[nData - 1][1] = 0.0;
        coef[nData - 1][2] = 0.0;
        coef[nData - 1][3] = 0.0;

        for (int i = 0; i <= nData - 2; i++) {
            // This converts the t^2 and t^3 coefficients to the second and third derivatives at
            // the left break point.
            coef[i][2] *= 2.0;
            coef[i][3] *= 6.0;
        }
    }
}
