package com.telvovio.math;

import com.telvovio.Messages;

/**
 * Base class of the piecewise cubic splines.
 * <p>
 * The spline is stored by its break points and, for each break point
 * <code>breakPoint[i]</code>, the value and first three derivatives of the
 * piece that starts there: on [breakPoint[i], breakPoint[i+1]) the spline is
 * the sum over k of coef[i][k]*(x-breakPoint[i])<sup>k</sup>/k!. The last row
 * of <code>coef</code> holds only the value at the last break point. Outside
 * the range of the break points the first or the last piece is extended.
 * </p>
 */
public abstract class Spline implements java.io.Serializable {

    private static final long serialVersionUID = -1285311934658446521L;

    /** The break points, in increasing order. */
    protected double[] breakPoint;

    /** The derivatives of each piece at its left break point, <code>coef[i][k]</code> the k-th. */
    protected double[][] coef;

    /**
     * Copies the data into <code>breakPoint</code> and <code>coef[i][0]</code>,
     * sorted by abscissa, and allocates <code>coef</code>. The arrays passed
     * in are not changed.
     * @param xData the abscissas; they must be distinct
     * @param yData the ordinates, the same length as <code>xData</code>
     */
    protected void copyAndSortData(double[] xData, double[] yData) {
        int[] order = sortOrder(xData, yData);
        int n = order.length;
        breakPoint = new double[n];
        coef = new double[n][4];
        for (int i = 0; i < n; i++) {
            breakPoint[i] = xData[order[i]];
            coef[i][0] = yData[order[i]];
        }
    }

    /**
     * Copies and sorts the data as {@link #copyAndSortData(double[],double[])}
     * does, and puts the weights in the same order, in place.
     * @param xData the abscissas; they must be distinct
     * @param yData the ordinates, the same length as <code>xData</code>
     * @param weight the weights, the same length as <code>xData</code>;
     * on return in the order of the sorted abscissas
     */
    protected void copyAndSortData(double[] xData, double[] yData, double[] weight) {
        int[] order = sortOrder(xData, yData);
        copyAndSortData(xData, yData);
        double[] w = weight.clone();
        for (int i = 0; i < order.length; i++) {
            weight[i] = w[order[i]];
        }
    }

    /**
     * Returns the permutation that sorts xData, after checking the lengths
     * and that no abscissa is repeated.
     */
    private static int[] sortOrder(double[] xData, double[] yData) {
        if (xData.length != yData.length) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "UnequalLengths",
                    new Object[]{"xData", new Integer(xData.length), "yData", new Integer(yData.length)});
        }
        int n = xData.length;
        Integer[] index = new Integer[n];
        for (int i = 0; i < n; i++) {
            index[i] = new Integer(i);
        }
        java.util.Arrays.sort(index, (a, b) -> Double.compare(xData[a], xData[b]));
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = index[i].intValue();
            if (i > 0 && xData[order[i]] == xData[order[i - 1]]) {
                Messages.throwIllegalArgumentException("com.telvovio.math", "Spline.EqualAbscissas",
                        new Object[]{"xData", new Integer(order[i - 1]), new Integer(order[i]),
                            new Double(xData[order[i]])});
            }
        }
        return order;
    }

    /**
     * Returns a copy of the break points.
     * @return the break points, in increasing order
     */
    public double[] getBreakpoints() {
        return breakPoint.clone();
    }

    /**
     * Returns the values of the spline at the points x.
     * @param x the points at which the spline is evaluated
     * @return the values of the spline at x
     */
    public double[] value(double[] x) {
        double[] y = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            y[i] = derivative(x[i], 0);
        }
        return y;
    }

    /**
     * Returns the value of a derivative of the spline at x.
     * @param x the point at which the derivative is evaluated
     * @param ideriv the order of the derivative, 0 for the value itself
     * @return the ideriv-th derivative of the spline at x
     */
    public double derivative(double x, int ideriv) {
        int n = breakPoint.length;
        if (n == 1) {
            return (ideriv == 0) ? coef[0][0] : 0.0;
        }
        // The piece whose interval [breakPoint[i], breakPoint[i+1]) holds x, or the first or last
        // piece outside the break points.
        int lo = 0;
        int hi = n - 2;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (breakPoint[mid] <= x) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        double h = x - breakPoint[lo];
        double sum = 0.0;
        for (int k = 3; k >= ideriv; k--) {
            sum = sum * h / (k - ideriv + 1) + coef[lo][k];
        }
        return sum;
    }
}
