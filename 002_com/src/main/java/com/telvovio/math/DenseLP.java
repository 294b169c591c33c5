package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;

/**
 * Solves a linear programming problem by the two-phase simplex method on a
 * dense tableau:
 * <p>
 * minimize c<sup>T</sup>x subject to (A x)<sub>i</sub> = b<sub>i</sub>,
 * &le; b<sub>i</sub> or &ge; b<sub>i</sub> (by constraint type) and
 * lower &le; x &le; upper.
 * </p>
 * <p>
 * By default every constraint is an equality, the lower bounds are 0 and
 * the upper bounds are infinite. A bound of magnitude 1.0e25 or more is
 * taken as infinite. Bland's rule chooses the pivots, so the method does
 * not cycle.
 * </p>
 */
public class DenseLP implements java.io.Serializable {

    private static final long serialVersionUID = -5618375434470373251L;

    private static final int check = Messages.check(0);

    /** Bounds of this magnitude or more are infinite. */
    private static final double INFINITE_BOUND = 1.0e25;

    /** Raised when the objective is unbounded below on the feasible set. */
    public static class ProblemUnboundedException extends IMSLException {
        private static final long serialVersionUID = 6402185633212873441L;

        public ProblemUnboundedException() {
            super("com.telvovio.math", "DenseLP.ProblemUnbounded", null);
        }
    }

    /** Raised when the simplex iterations find no acceptable pivot within their limit. */
    public static class NoAcceptablePivotException extends IMSLException {
        private static final long serialVersionUID = -1530637823140306622L;

        public NoAcceptablePivotException() {
            super("com.telvovio.math", "DenseLP.NoAcceptablePivot", null);
        }
    }

    /** Raised when no point satisfies all the constraints and bounds. */
    public static class AllConstraintsNotSatisfiedException extends IMSLException {
        private static final long serialVersionUID = 2978104585632904071L;

        public AllConstraintsNotSatisfiedException() {
            super("com.telvovio.math", "DenseLP.AllConstraintsNotSatisfied", null);
        }
    }

    private final double[][] a;
    private final double[] b;
    private final double[] c;
    private int[] constraintType;
    private double[] lowerBound;
    private double[] upperBound;
    private double[] primal;
    private double[] dual;

    /**
     * Creates the problem.
     * @param a the m by n constraint matrix
     * @param b the m right-hand sides
     * @param c the n objective coefficients
     */
    public DenseLP(double[][] a, double[] b, double[] c) {
        this.a = a;
        this.b = b;
        this.c = c;
        int m = b.length;
        int n = c.length;
        constraintType = new int[m];
        lowerBound = new double[n];
        upperBound = new double[n];
        for (int j = 0; j < n; j++) {
            upperBound[j] = Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Sets the type of each constraint: 0 for (A x)<sub>i</sub> = b<sub>i</sub>,
     * 1 for (A x)<sub>i</sub> &le; b<sub>i</sub>, 2 for (A x)<sub>i</sub> &ge; b<sub>i</sub>.
     * @param type the m constraint types
     */
    public void setConstraintType(int[] type) {
        constraintType = type.clone();
    }

    /**
     * Sets the lower bounds of the variables.
     * @param lower the n lower bounds; -1.0e25 or less for none
     */
    public void setLowerBound(double[] lower) {
        lowerBound = lower.clone();
    }

    /**
     * Sets the upper bounds of the variables.
     * @param upper the n upper bounds; 1.0e25 or more for none
     */
    public void setUpperBound(double[] upper) {
        upperBound = upper.clone();
    }

    /**
     * Solves the problem.
     * @throws ProblemUnboundedException if the objective is unbounded below
     * @throws NoAcceptablePivotException if the iteration limit is reached
     * @throws AllConstraintsNotSatisfiedException if the problem is infeasible
     */
    public void solve() throws ProblemUnboundedException, NoAcceptablePivotException,
            AllConstraintsNotSatisfiedException {
        int m = b.length;
        int n = c.length;

        // Each x[j] is written through nonnegative tableau variables: l + y, u - y, or y+ - y-.
        int[] kind = new int[n];     // 0: l + y, 1: u - y, 2: y+ - y-
        int[] col = new int[n];
        int nv = 0;
        int nUpperRows = 0;
        for (int j = 0; j < n; j++) {
            boolean hasLower = lowerBound[j] > -INFINITE_BOUND;
            boolean hasUpper = upperBound[j] < INFINITE_BOUND;
            col[j] = nv;
            if (hasLower) {
                kind[j] = 0;
                nv++;
                if (hasUpper) {
                    nUpperRows++;
                }
            } else if (hasUpper) {
                kind[j] = 1;
                nv++;
            } else {
                kind[j] = 2;
                nv += 2;
            }
        }

        int rows = m + nUpperRows;
        double[][] rowA = new double[rows][nv];
        double[] rhs = new double[rows];
        int[] type = new int[rows];
        for (int i = 0; i < m; i++) {
            rhs[i] = b[i];
            type[i] = constraintType[i];
            for (int j = 0; j < n; j++) {
                double aij = a[i][j];
                switch (kind[j]) {
                    case 0:
                        rowA[i][col[j]] += aij;
                        rhs[i] -= aij * lowerBound[j];
                        break;
                    case 1:
                        rowA[i][col[j]] -= aij;
                        rhs[i] -= aij * upperBound[j];
                        break;
                    default:
                        rowA[i][col[j]] += aij;
                        rowA[i][col[j] + 1] -= aij;
                }
            }
        }
        int r = m;
        for (int j = 0; j < n; j++) {
            if (kind[j] == 0 && upperBound[j] < INFINITE_BOUND) {
                rowA[r][col[j]] = 1.0;
                rhs[r] = upperBound[j] - lowerBound[j];
                type[r] = 1;
                r++;
            }
        }

        // Tableau columns: nv variables, one slack per inequality row, one artificial per row.
        int nSlack = 0;
        for (int i = 0; i < rows; i++) {
            if (type[i] != 0) {
                nSlack++;
            }
        }
        int nArt0 = nv + nSlack;
        int ncol = nArt0 + rows;
        double[][] t = new double[rows][ncol + 1];
        double[] sigma = new double[rows];
        int[] basis = new int[rows];
        int s = nv;
        for (int i = 0; i < rows; i++) {
            System.arraycopy(rowA[i], 0, t[i], 0, nv);
            if (type[i] == 1) {
                t[i][s++] = 1.0;
            } else if (type[i] == 2) {
                t[i][s++] = -1.0;
            }
            t[i][ncol] = rhs[i];
            sigma[i] = 1.0;
            if (rhs[i] < 0.0) {
                sigma[i] = -1.0;
                for (int k = 0; k <= ncol; k++) {
                    t[i][k] = -t[i][k];
                }
            }
            t[i][nArt0 + i] = 1.0;
            basis[i] = nArt0 + i;
        }

        // Phase 1: minimize the sum of the artificial variables.
        double[] cost = new double[ncol];
        for (int k = nArt0; k < ncol; k++) {
            cost[k] = 1.0;
        }
        double scale = 1.0;
        for (int i = 0; i < rows; i++) {
            scale = Math.max(scale, Math.abs(t[i][ncol]));
        }
        int maxIter = 100 * (rows + ncol);
        int[] iter = {0};
        if (!simplex(t, basis, cost, ncol, ncol, iter, maxIter)) {
            // Phase 1 is bounded below by zero, so it cannot be unbounded.
            throw new NoAcceptablePivotException();
        }
        double infeasibility = 0.0;
        for (int i = 0; i < rows; i++) {
            if (basis[i] >= nArt0) {
                infeasibility += t[i][ncol];
            }
        }
        if (infeasibility > 1.0e-9 * scale) {
            throw new AllConstraintsNotSatisfiedException();
        }
        // Drive the artificial variables left in the basis at zero out of it where possible.
        for (int i = 0; i < rows; i++) {
            if (basis[i] >= nArt0) {
                for (int k = 0; k < nArt0; k++) {
                    if (Math.abs(t[i][k]) > 1.0e-9) {
                        pivot(t, basis, i, k, ncol);
                        break;
                    }
                }
            }
        }

        // Phase 2: the objective in the tableau variables; artificial variables may not enter.
        cost = new double[ncol];
        for (int j = 0; j < n; j++) {
            if (kind[j] == 0) {
                cost[col[j]] = c[j];
            } else if (kind[j] == 1) {
                cost[col[j]] = -c[j];
            } else {
                cost[col[j]] = c[j];
                cost[col[j] + 1] = -c[j];
            }
        }
        if (!simplex(t, basis, cost, nArt0, ncol, iter, maxIter)) {
            throw new ProblemUnboundedException();
        }

        double[] y = new double[ncol];
        for (int i = 0; i < rows; i++) {
            y[basis[i]] = t[i][ncol];
        }
        primal = new double[n];
        for (int j = 0; j < n; j++) {
            if (kind[j] == 0) {
                primal[j] = lowerBound[j] + y[col[j]];
            } else if (kind[j] == 1) {
                primal[j] = upperBound[j] - y[col[j]];
            } else {
                primal[j] = y[col[j]] - y[col[j] + 1];
            }
        }
        // The multiplier of row i is c_B B^-1 e_i; the artificial column of row i holds
        // B^-1 sigma_i e_i.
        dual = new double[m];
        for (int i = 0; i < m; i++) {
            double sum = 0.0;
            for (int k = 0; k < rows; k++) {
                sum += cost[basis[k]] * t[k][nArt0 + i];
            }
            dual[i] = sigma[i] * sum;
        }
    }

    /**
     * Runs simplex iterations with Bland's rule; columns at or past nEnter may not enter.
     * Returns false if the objective is unbounded; throws at the iteration limit.
     */
    private static boolean simplex(double[][] t, int[] basis, double[] cost, int nEnter, int ncol,
            int[] iter, int maxIter) throws NoAcceptablePivotException {
        int rows = t.length;
        final double tol = 1.0e-11;
        for (;;) {
            int enter = -1;
            for (int k = 0; k < nEnter && enter < 0; k++) {
                double d = cost[k];
                for (int i = 0; i < rows; i++) {
                    d -= cost[basis[i]] * t[i][k];
                }
                if (d < -tol) {
                    enter = k;
                }
            }
            if (enter < 0) {
                return true;
            }
            int leave = -1;
            double best = 0.0;
            for (int i = 0; i < rows; i++) {
                if (t[i][enter] > tol) {
                    double ratio = t[i][ncol] / t[i][enter];
                    if (leave < 0 || ratio < best - tol
                            || (Math.abs(ratio - best) <= tol && basis[i] < basis[leave])) {
                        leave = i;
                        best = ratio;
                    }
                }
            }
            if (leave < 0) {
                return false;
            }
            if (++iter[0] > maxIter) {
                throw new NoAcceptablePivotException();
            }
            pivot(t, basis, leave, enter, ncol);
        }
    }

    private static void pivot(double[][] t, int[] basis, int row, int column, int ncol) {
        double p = t[row][column];
        for (int k = 0; k <= ncol; k++) {
            t[row][k] /= p;
        }
        for (int i = 0; i < t.length; i++) {
            if (i != row) {
                double f = t[i][column];
                if (f != 0.0) {
                    for (int k = 0; k <= ncol; k++) {
                        t[i][k] -= f * t[row][k];
                    }
                }
            }
        }
        basis[row] = column;
    }

    /**
     * Returns the solution x.
     * @return the n values of the variables at the optimum
     */
    public double[] getPrimalSolution() {
        return primal;
    }

    /**
     * Returns the Lagrange multipliers of the constraints, c<sub>B</sub>B<sup>-1</sup>.
     * @return the m multipliers
     */
    public double[] getDualSolution() {
        return dual;
    }
}
