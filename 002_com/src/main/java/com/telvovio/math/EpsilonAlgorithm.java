package com.telvovio.math;

/**
 * Wynn's epsilon algorithm for the limit of a sequence, as used to
 * extrapolate a sequence of quadrature results. The terms are given one at a
 * time to {@link #extrapolate}; it returns the best estimate of the limit
 * and {@link #getErrorEstimate} its error.
 * <p>
 * The table is kept to its last 50 elements. The error estimate is
 * <code>Double.MAX_VALUE</code> until three estimates of the limit (from at
 * least three terms each) can be compared.
 * </p>
 */
public class EpsilonAlgorithm implements java.io.Serializable {

    private static final long serialVersionUID = 2330812553616373937L;

    private static final double EPMACH = 2.220446049250313e-16;
    private static final double OFLOW = Double.MAX_VALUE;
    private static final int LIMEXP = 50;

    /** The epsilon table, 1-based as in the recurrence; entries 1..n hold the last row. */
    private final double[] epstab = new double[LIMEXP + 3];
    /** The last three estimates of the limit. */
    private final double[] res3la = new double[3];
    /** The number of elements in the table. */
    private int n;
    /** The number of extrapolations done (calls with at least three elements). */
    private int nres;
    private double abserr = OFLOW;

    /** Creates an empty table. */
    public EpsilonAlgorithm() {
    }

    /**
     * Adds the next term of the sequence and returns the best estimate of its limit.
     * @param s the next term
     * @return the extrapolated limit
     */
    public double extrapolate(double s) {
        n++;
        epstab[n] = s;
        double result = s;
        abserr = OFLOW;
        if (n < 3) {
            abserr = Math.max(abserr, 5.0 * EPMACH * Math.abs(result));
            return result;
        }
        nres++;
        epstab[n + 2] = epstab[n];
        int newelm = (n - 1) / 2;
        epstab[n] = OFLOW;
        int num = n;
        int k1 = n;
        boolean converged = false;
        for (int i = 1; i <= newelm; i++) {
            int k2 = k1 - 1;
            int k3 = k1 - 2;
            double res = epstab[k1 + 2];
            double e0 = epstab[k3];
            double e1 = epstab[k2];
            double e2 = res;
            double e1abs = Math.abs(e1);
            double delta2 = e2 - e1;
            double err2 = Math.abs(delta2);
            double tol2 = Math.max(Math.abs(e2), e1abs) * EPMACH;
            double delta3 = e1 - e0;
            double err3 = Math.abs(delta3);
            double tol3 = Math.max(e1abs, Math.abs(e0)) * EPMACH;
            if (err2 <= tol2 && err3 <= tol3) {
                // e0, e1 and e2 are equal to within machine accuracy: convergence is assumed.
                result = res;
                abserr = err2 + err3;
                converged = true;
                break;
            }
            double e3 = epstab[k1];
            epstab[k1] = e1;
            double delta1 = e1 - e3;
            double err1 = Math.abs(delta1);
            double tol1 = Math.max(e1abs, Math.abs(e3)) * EPMACH;
            boolean irregular = (err1 <= tol1 || err2 <= tol2 || err3 <= tol3);
            double ss = 0.0;
            if (!irregular) {
                ss = 1.0 / delta1 + 1.0 / delta2 - 1.0 / delta3;
                irregular = Math.abs(ss * e1) <= 1.0e-4;
            }
            if (irregular) {
                // Two elements are nearly equal: the table is cut off here.
                n = i + i - 1;
                break;
            }
            res = e1 + 1.0 / ss;
            epstab[k1] = res;
            k1 -= 2;
            double error = err2 + Math.abs(res - e2) + err3;
            if (error <= abserr) {
                abserr = error;
                result = res;
            }
        }
        if (converged) {
            abserr = Math.max(abserr, 5.0 * EPMACH * Math.abs(result));
            return result;
        }
        // Shift the table.
        if (n == LIMEXP) {
            n = 2 * (LIMEXP / 2) - 1;
        }
        int ib = ((num / 2) * 2 == num) ? 2 : 1;
        int ie = newelm + 1;
        for (int i = 1; i <= ie; i++) {
            int ib2 = ib + 2;
            epstab[ib] = epstab[ib2];
            ib = ib2;
        }
        if (num != n) {
            int indx = num - n + 1;
            for (int i = 1; i <= n; i++) {
                epstab[i] = epstab[indx];
                indx++;
            }
        }
        if (nres < 4) {
            res3la[nres - 1] = result;
            abserr = OFLOW;
        } else {
            abserr = Math.abs(result - res3la[2]) + Math.abs(result - res3la[1])
                    + Math.abs(result - res3la[0]);
            res3la[0] = res3la[1];
            res3la[1] = res3la[2];
            res3la[2] = result;
        }
        abserr = Math.max(abserr, 5.0 * EPMACH * Math.abs(result));
        return result;
    }

    /**
     * Returns the error estimate of the last extrapolated value.
     * @return the estimated absolute error, or about <code>Double.MAX_VALUE</code>
     * while too few terms have been given
     */
    public double getErrorEstimate() {
        return abserr;
    }
}
