package com.telvovio.math;

/**
 * Base class of the splines in B-spline representation: the spline is the
 * sum of <code>coef[j]</code> times the j-th B-spline of order
 * <code>order</code> on the knot sequence <code>knot</code>.
 */
public abstract class BSpline implements java.io.Serializable {

    private static final long serialVersionUID = -2786350434339452046L;

    /** The order of the spline (degree plus one). */
    protected int order;

    /** The knot sequence, nondecreasing. */
    protected double[] knot;

    /** The B-spline coefficients. */
    protected double[] coef;

    /**
     * Evaluates the B-splines of order k that are nonzero at x.
     * <p>
     * <code>left</code> is 1-based with <code>t[left-1] &le; x &lt; t[left]</code>
     * (or x the right end of the last interval); on return
     * <code>biatx[j]</code>, j = 0, ..., k-1, holds the value at x of the
     * B-spline that starts at knot <code>left-k+j</code> (0-based).
     * </p>
     * @param t the knot sequence
     * @param k the order of the B-splines
     * @param x the point of evaluation
     * @param left the interval holding x, as above
     * @param biatx output, the k values, length at least k
     * @param dr work array of length at least k
     * @param dl work array of length at least k
     */
    protected void b4int(double[] t, int k, double x, int left, double[] biatx, double[] dr, double[] dl) {
        biatx[0] = 1.0;
        for (int j = 1; j < k; j++) {
            dr[j - 1] = t[left + j - 1] - x;
            dl[j - 1] = x - t[left - j];
            double saved = 0.0;
            for (int i = 1; i <= j; i++) {
                double term = biatx[i - 1] / (dr[i - 1] + dl[j - i]);
                biatx[i - 1] = saved + dr[i - 1] * term;
                saved = dl[j - i] * term;
            }
            biatx[j] = saved;
        }
    }
}
