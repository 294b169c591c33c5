package com.telvovio.math;

import com.telvovio.Messages;

/**
 * Creates a cubic spline that tends to flatten out near
 * areas occupied by outliers.
 *
 */
public class CsAkima extends Spline {

    // Customizing serialization
    static final long serialVersionUID = -8111955869602945951L;
    private static final int check = Messages.check(0);

    /**
     * Creates an Akima cubic spline.
     * @param xData Used to create the table of abscissas. <code>xData</code> must not
     * have elements with the same value.
     * @param yData Used to create the table of ordinates. <code>yData</code> and
     * <code>xData</code> must be the same length.
     */
    public CsAkima(double[] xData, double[] yData) {

        int nData = xData.length;
        int nDataM1 = nData - 1;
        int nDataM2 = nData - 2;

        // The slope setup below reads points 0, 1 and 2.
        if (nData < 4) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "TooFewPoints", new Object[]{"xData", new Integer(nData), new Integer(4)});
        }
        // Sort xData in increasing order, using the parent's method.
        copyAndSortData(xData, yData);

        double t1, t2, bmt, rn, slope, slope1, slope2, slope3, dSlope;
        // Slope of the first secant line and its change to the second one.
        slope1 = (coef[1][0] - coef[0][0]) / (breakPoint[1] - breakPoint[0]);
        // dSlope is m0 - m1, the change between the first two secant slopes. For example m0=1 and
        // m1=3 give dSlope=-2, so the extrapolated slopes are slope2=-1 and slope3=-3.
        dSlope = slope1 - (coef[1][0] - coef[2][0]) / (breakPoint[1] - breakPoint[2]);
        // Extrapolate two slopes before the first interval
        slope2 = slope1 + dSlope;
        slope3 = slope2 + dSlope;
        // Calculate the first derivatives at the data points

        for (int i = 0; i < nData; i++) {
            // At step i the window holds slope3=m(i-2), slope2=m(i-1) and slope1=m(i). Past the
            // last interval, m(i+1) is extrapolated linearly as 2*slope1 - slope2.
            if (i < nDataM2) {
                slope = (coef[i + 2][0] - coef[i + 1][0]) / (breakPoint[i + 2] - breakPoint[i + 1]);
            } else {
                slope = slope1 - slope2 + slope1;
            }

            t1 = Math.abs(slope - slope1);
            t2 = Math.abs(slope2 - slope3);
            rn = t1 + t2;
            // Both slope differences are zero, so the weighted formula would divide 0 by 0. The
            // mean of the two middle slopes is used instead.
            if (rn == 0.0) {
                coef[i][1] = 0.5 * (slope2 + slope1);
            } else {
                coef[i][1] = (slope2 * t1 + slope1 * t2) / (rn);
            }
            // Shift the window of secant slopes by one interval
            slope3 = slope2;
            slope2 = slope1;
            slope1 = slope;
        }
        // Calculate the coef's based on the derivatives just calculated.
        for (int i = 0; i < nDataM1; i++) {
            // Equal abscissas give a zero width and a division by zero here. coef[i][2] and
            // coef[i][3] become the second and third derivatives at breakPoint[i] of the cubic
            // with end values coef[i][0] and coef[i+1][0] and end slopes coef[i][1] and
            // coef[i+1][1].
            bmt = 1.0 / (breakPoint[i + 1] - breakPoint[i]);
            rn = bmt * (coef[i + 1][0] - coef[i][0]);
            t1 = bmt * (coef[i][1] + coef[i + 1][1] - rn - rn);
            // For example, width 1, secant slope 1 and both end slopes 1 give t1=0, so both
            // coefficients are 0 and the piece is a straight line.
            coef[i][3] = 6.0 * t1 * bmt;
            coef[i][2] = 2.0 * (-t1 + (rn - coef[i][1]) * bmt);
        }

    }
}
