package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.math.BLAS;

import java.io.Serializable;

/**
 * Fits a linear regression model to observations of a dependent response
 * variable and one or more independent predictor variables.
 * <p>
 * LinearRegression fits a linear regression model,
 * <img src="Equation-7.png"><br>
 * by least squares. The response variable <i>y</i> is written as the sum of
 * <i>k</i> terms; the predictor variables <i>x</i><sub><i>1</i></sub>,
 * <i>x</i><sub><i>2</i></sub>, ... <i>x</i><sub><i>k</i></sub> are
 * functions of one or more independent variables (<i>z</i><sub><i>1</i></sub>,
 * <i>z</i><sub><i>2</i></sub>, ..., <i>z</i><sub><i>q</i></sub>),
 * and &#x025B; has a normal distribution with mean zero and variance
 * &sigma;<sup>2</sup>. The parameters of the model,
 * &beta;<sub>1</sub>,&beta;<sub>2</sub>, ...,
 * &beta;<sub><i>k</i></sub>, are unknown and must be estimated from the data.
 * This class provides different methods which allow the user to enter the
 * values for the predictor and response variables.
 * <p>
 * After entering data into a LinearRegression instance, the
 * user should call the method <code>getCoefficients</code> to obtain the
 * least squares estimates of the &beta;. The result can be stored for further
 * processing in a variable, for example, <code>beta</code>:
 * <pre>
 *   double[] beta = regress.getCoefficients();
 *</pre>
 * The <code>getANOVA</code> method returns an <code>ANOVA</code> object
 * containing the analysis of variance for the model.
 * The model sums of squares does not include the effect of including an
 * intercept term if the model also has an intercept.
 * <p>
 * <code>LinearRegression</code> also provides two methods for computing
 * diagnostic statistics, t-tests on the coefficients and case statistics.
 */
public class LinearRegression implements Serializable, Cloneable {

    private final static long serialVersionUID = -9070175427330103613L;
    private final static int check = Messages.check(0);

    /**
      * nVariables is total number of predictor variables.
      * This is one more than the number given on the constructor if
      * <code>hasIntercept = true</code>.
      */
    private int nVariables, nObservations, intcep, ncoef;
    private boolean hasIntercept;
    /**
     * Row nVariables is scratch space for the observation being added. Column nVariables carries
     * the response, so the same rotations that triangularize the predictors carry the response
     * along. Rows 0..nVariables-1 hold R.
     */
    private double[][] matrixR;
    /**
     * Accumulated weighted X'y, whose entry 0 is the weighted sum of y when there is an intercept.
     * It forms the model sum of squares as beta'X'y.
     */
    private double[] rhs;
    private double sumY;
    private double sumW;
    /**
     * sst is the weighted uncorrected sum of y squared. The rest are shared by all CaseStatistics
     * objects of this model: error DF and SS, rank, and t quantiles with the levels they were
     * computed for.
     */
    private double sst, dfe, sse, dfesv, pcmsv, pcpsv, tmsv, tpsv, rank;
    private boolean initialized;
    /**
     * Null means not computed for the current data. Being transient, both are rebuilt on first use
     * after deserialization.
     */
    transient private ANOVA anova;
    transient private double[] beta;
    /**
     * Cosine and sine written by drotg and read right after in updateMatrix.
     */
    transient private double rotC, rotS;

    /**
     * Constructs a new linear regression object.
    * @param t the number of variables (i.e., regressors) used to estimate the
    * model (does not include an intercept if the model has one)
    * @param withIntercept <code>true</code> if the model has an intercept and
    * <code>false</code> if it does not
     */
    public LinearRegression(int t, boolean withIntercept) {
        // Checked before the intercept is added, so at least one real predictor is required.
        if (t < 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "NotStrictlyPositive", new Object[] {"nVariables", new Integer(t)});
        }
        hasIntercept = withIntercept;
        if (withIntercept) {
            t++;
        }
        nVariables = t;
        rhs = new double[nVariables];
        sumY = 0.0;
        sumW = 0.0;
        sst = 0.0;
        beta = null;
        anova = null;
        // One extra row and column beyond the model size. For 2 predictors with an intercept,
        // nVariables is 3 and the array is 4 x 4.
        matrixR = new double[nVariables + 1][nVariables + 1];
        initialized = false;
        dfesv = 0.0;
        pcmsv = 0.0;
        pcpsv = 0.0;
        tmsv = 0.0;
        tpsv = 0.0;
    }

    /**
     * Updates the model with values for one observation, using the
     * default value for the weight.
     * @param x an array of observed values for the predictor (i.e.,
     * independent) variables
     * @param y the observed value for the response (i.e., dependent) variable
     */
    public void update(double[] x, double y) {
        update(x, y, 1.0);
    }

    /**
     * Updates the model for one observation, using
     * the specified weight.
     * @param x an array of observed values for the predictor (i.e., independent) variables
     * @param y the observed value for the response (i.e., dependent) variable
     * @param w the weight for this observation
     */
    public synchronized void update(double[] x, double y, double w) {

        int j, offset;

        // With an intercept the model has one more column than the caller supplies, and offset
        // shifts the predictors past it.
        offset = (hasIntercept) ? 1 : 0;
        if (x.length != nVariables - offset) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
            "LinearRegression.updateX",
            new Object[] {new Integer(x.length), new Integer(nVariables)});
        }
        // New data makes cached coefficients and ANOVA stale, so they are recomputed on the next
        // request.
        beta = null;
        anova = null;
        initialized = false;
        // Accumulate the dependent/independent variable inner product
        // vector.
        if (hasIntercept) {
            rhs[0] += w * y; // Constant term
        }
        for (j = 0; j < x.length; j++) {
            rhs[j + offset] += w * x[j] * y;
        }
        updateMatrix(x, y, w);
        sumY += w * y;
        sumW += w;
        // Uncorrected; getANOVA subtracts the mean term when there is an intercept.
        sst += w * y * y;
        // Counted even when w is zero. A zero-weight row leaves R unchanged but still adds one to
        // the error DF, nObservations - rank.
        nObservations++;
    }

    /**
     * Updates the model with values for multiple observations,
     * using the default weight = <code>1</code> for all observations.
     * @param x an <code>nObservations x nVariables</code> array of observed
     * values for the predictor (i.e., independent) variables
     * @param y a vector containing the observed value of the response (i.e.,
     * dependent) variable
     */
    public void update(double[][] x, double[] y) {

        int offset, j;

        offset = (hasIntercept) ? 1 : 0;
        if (x.length != y.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                "LinearRegression.updateXY",
                new Object[] {new Integer(x.length), new Integer(y.length)});
        }
        // All rows are checked before any is added, so a bad row leaves the model unchanged rather
        // than half-updated.
        for (j = 0; j < y.length; j++) {
            if (x[j].length != nVariables - offset) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "LinearRegression.updateXYrow",
                    new Object[] {new Integer(j),
                    new Integer(x[j].length),
                    new Integer(nVariables - offset)});
            }
        }
        for (j = 0; j < y.length; j++) {
            update(x[j], y[j], 1.0);
        }
    }

    /**
     * Updates the model with values for multiple observations,
     * using a vector of weights.
     * @param x an <code>nObservations x nVariables</code> array of observed
     * values for the predictor (i.e., independent) variables
     * @param y a vector containing the observed value of the response (i.e.,
     * dependent) variable
     * @param w a vector containing the weight for each observation
     */
    public void update(double[][] x, double[] y, double[] w) {

        int offset, j;

        offset = (hasIntercept) ? 1 : 0;
        if (x.length != y.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                "LinearRegression.updateXY",
                new Object[] {new Integer(x.length), new Integer(y.length)});
        }
        for (j = 0 ; j < y.length ; j++) {
            if (x[j].length != nVariables - offset) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "LinearRegression.updateXYrow",
                    new Object[] {new Integer(j),
                    new Integer(x[j].length),
                    new Integer(nVariables - offset)});
            }
        }
        // Also checked before the first row is added, for the same reason.
        if (y.length != w.length) {
            Messages.throwIllegalArgumentException("com.telvovio.stat",
                "LinearRegression.updateWY",
                new Object[] {new Integer(w.length), new Integer(y.length)});
        }
        for (j = 0 ; j < y.length ; j++) {
            update(x[j], y[j], w[j]);
        }
    }

    /**
     * Returns the estimates for the coefficients of the
     * regression model in the order of the predictor variables.
     * <p>
     * The coefficients estimates are computed using the least squares
     * method.
     * @return an array containing the coefficients (&beta;), with the same
     * length as the number of predictor variables plus one if there is an
     * intercept (i.e., if the object was constructed with
     * <code>hasIntercept=true</code>)
     */
    public synchronized double[] getCoefficients() {

        if (beta == null) {
            beta = solve();
        }
        return beta;
    }

    /**
     * Returns the triangular matrix R from the Given's triangularization.
     * @return a copy of the <code>nVariables x nVariables</code> upper
     * triangular matrix R accumulated from the Given's triangularization.
     * <p>
     * The matrix R is the Cholesky factor R of the cross-products matrix (X'X).
     */
    public synchronized double[][] getR() {

        int nv = nVariables;
        double[][] r = new double[nv][nv];
        // Copies only the leading nVariables x nVariables block, dropping the scratch row and the
        // response column.
        for (int i = 0; i < nVariables; i++) {
            System.arraycopy(matrixR[i], 0, r[i], 0, nVariables);
        }
        return r;
    }

    /**
     * Returns an ANOVA object containing analysis of variance
     * information for the model.
     * @return the analysis of variance table for the regression
     */
    public synchronized ANOVA getANOVA() {

        if (anova == null) {
            double dfm = (hasIntercept) ? nVariables - 1 : nVariables;// Model DF
            double dfe = nObservations - getRank();                 // Error DF
            // With no observations sumW is zero and the mean is NaN.
            double meanY = sumY / sumW;                                 // Mean response
            if (beta == null) {
                getCoefficients();
            }

            // Uncorrected model sum of squares beta'X'y. Example: with an intercept, y = 1, 2, 3
            // at x = 1, 2, 3 gives beta = (0, 1) and rhs = (6, 14), so ssm = 14.
            double ssm = 0.0;
            for (int i = 0; i < nVariables; i++) {
                ssm += beta[i] * rhs[i];
            }
            // This must be taken before the mean correction below, since sst is also uncorrected.
            // In the example sse = 14 - 14 = 0, and the corrected ssm becomes 14 - 36 / 3 = 2.
            double sse = sst - ssm;      // Error SS
            if (hasIntercept) {
            // SST is not corrected for the mean,
                ssm -= sumY * sumY / sumW; // so must correct.
            }
            // Rounding can make either sum of squares slightly negative, so both are clamped at
            // zero.
            ssm = Math.max(0.0, ssm);
            sse = Math.max(0.0, sse);
            anova = new ANOVA(dfm, ssm, dfe, sse, meanY);
        }
        return anova;
    }

    /**
     * Adds one observation, scaled by the square root of its weight, as a
     * new row below the triangular factor R and rotates it into R
     * using Given's rotations.
     * @param x an array of observed values for the predictor (i.e., independent) variables
     * @param y the observed value for the response (i.e., dependent) variable
     * @param w the weight for this observation
     */
    private synchronized void updateMatrix(double[] x, double y, double w) {

        int i;

        // Add constant, then the data
        if (w == 1) {
            if (hasIntercept) {
                matrixR[nVariables][0] = 1.0; // Constant Term
                for (i = 1; i < nVariables; i++) {
                    matrixR[nVariables][i] = x[i - 1];
                }
                matrixR[nVariables][nVariables] = y;
            } else {
                for (i = 0; i < nVariables; i++) {
                    matrixR[nVariables][i] = x[i];
                }
                matrixR[nVariables][nVariables] = y;
            }
        } else {
            // Scaling the row by sqrt(w) makes R'R accumulate w * x * x' and the response column
            // accumulate w * x * y. The w == 1 branch gives the same values without the square
            // root.
            double sw = Math.sqrt(w);
            if (hasIntercept) {
                matrixR[nVariables][0] = sw; // Constant Term
                for (i = 1; i < nVariables; i++) {
                    matrixR[nVariables][i] = sw * x[i - 1];
                }
                matrixR[nVariables][nVariables] = sw * y;
            } else {
                for (i = 0; i < nVariables; i++) {
                    matrixR[nVariables][i] = sw * x[i];
                }
                matrixR[nVariables][nVariables] = sw * y;
            }
        }

        // Apply the generalized Given's sweep
        for (i = 0; i < nVariables + 1; i++) {
            // Choose the rotation that zeroes the new row's entry in column i against the diagonal
            // of row i. After step i the scratch row is zero in columns 0..i, so R stays upper
            // triangular.
            drotg(matrixR[i][i], matrixR[nVariables][i]);
            double[] rr = matrixR[i];
            double[] ar = matrixR[nVariables];

            // Rotate row i of R against the new row
            for (int j = 0; j < nVariables + 1; j++) {
                // Columns left of i are already zero in both rows, so rotating them changes
                // nothing.
                double rj = rr[j];
                double aj = ar[j];
                double tmp = rotC * rj + rotS * aj;
                ar[j]   = -rotS * rj + rotC * aj;
                rr[j] = tmp;
            }
            // drotg can return a negative cosine or sine, which leaves a negative diagonal.
            // Flipping the row from column i on keeps the diagonal nonnegative, and the r[i][i] <=
            // 0 test in r2tin relies on that.
            if (matrixR[i][i] < 0.0) { // Turn to + row
                for (int k = i; k < nVariables + 1; k++) {
                    matrixR[i][k] = -matrixR[i][k];
                }
            }
        }
    }

    // Copies the right-hand side column of R into a vector and back
    // solves for the coefficient estimates.
    private synchronized double[] solve() {
        double[] d = new double[nVariables];
        // Copy the right-hand side column of R.
        for (int i = 0; i < nVariables; i++) {
            d[i] = matrixR[i][nVariables];
        }
        // With a rank below nVariables a warning is printed, but a solution is still returned.
        int irank = getRank();
        if (irank < nVariables) {
            Warning.print(this, "com.telvovio.stat",
            "LinearRegression.NotFullRank", new Object[] {new Integer(irank)});
        }
        for (int k = nVariables - 1; k >= 0; k--) {
            // Coefficients at positions irank and above are fixed at zero, and the rows above them
            // are back-solved with those zeros in place.
            if (k >= irank) {
                d[k] = 0.0;
            } else {
                double t = 0.0;
                for (int i = k + 1; i < nVariables; i++) {
                    t += matrixR[k][i] * d[i];
                }
                d[k] = (d[k] - t) / matrixR[k][k];
            }
        }
        return d;
    }

     /*
     * <p>
     * An estimate for the rank of the matrix is found by finding the number of
     * diagonal elements of R that are greater than 1e-13 * normR,
     * where normR is the maximum of the absolute
     * values of the diagonal elements of R.
     */
    public int getRank() {

        double[][] r = matrixR;
        // r has one row more than the model, so n equals nVariables and the scratch row is never
        // examined.
        int n = r.length - 1;
        int irank = 0;

        // Find the maximum value of the diagonals of r.
        double normR = r[0][0];
        // Example: diagonals 1e6, 3 and 1e-9 give normR = 1e6 and a tolerance of 1e-7, so the rank
        // is 2. With no observations every diagonal is zero, the tolerance is zero and the rank is
        // 0.
        for (int i = 1; i < n; i++) {
            double rii = Math.abs(r[i][i]);
            normR = Math.max(normR, rii);
        }

        // Diagonal elements at or below this tolerance are treated as zero.
        double tol = 1e-13 * normR;

        for (int i = 0; i < n; i++) {
            if (Math.abs(r[i][i]) > tol) {
                irank++;
            }
        }
        return irank;
    }

    // Computes the Given's rotation that zeroes b against a and stores
    // its cosine and sine in rotC and rotS.
    private synchronized void drotg(double a, double b) {
        double aa, ab, r = 0.0, s = 0.0, scale, z;

        // Dividing by twice the larger magnitude keeps the squared ratio at most 0.25, so no
        // intermediate overflows the way a * a + b * b could.
        aa = Math.abs(a);
        ab = Math.abs(b);

        // Example: a = 4, b = 3 gives r = 0.375, sqrt(0.390625) = 0.625, c = 0.8 and s = 0.6, and
        // the rotated entries become 5 and 0. Here the cosine takes the sign of a.
        if (aa > ab) {

            scale = a + a;
            r = b / scale;
            s = 0.25 + r * r;
            z = a / (scale * Math.sqrt(s));
            rotC = z;
            rotS = r * (z + z);
        } else if (b == 0) {
            rotC = 1;
            rotS = 0.0;
        } else {
            // Example: a = 3, b = 4 gives c = 0.6 and s = 0.8. Here the sine takes the sign of b,
            // so the diagonal can turn negative.
            scale = b + b;
            r = a / scale;
            z = r;
            r = b / (scale * Math.sqrt(0.25 + r * r));
            rotS = r;
            rotC = z * (r + r);
        }
    }

    /**
     * Returns a <code>CoefficientTTests</code> object that contains t statistics and
     * standard errors for coefficients.
     * @return a <code>CoefficientTTests</code> object that contains t statistics and
     * standard errors for coefficients.
     * <p>
     * These statistics are needed to perform hypothesis tests of the
     * coefficients of the regression model.
     */
    public CoefficientTTests getCoefficientTTests() {
        return this.new CoefficientTTests();
    }

    /**
     * Returns a <code>CaseStatistics</code> object that contains diagnostic
     * information for the case defined by predictor variables <code>x</code> and
     * response variable <code>y</code>.
     * @param x an <code>nVariables</code> length array of observed
     * values for the predictor (i.e., independent variables for the
     * case). These values are used as inputs to
     * the model to calculate the statistics.
     * @param y the observed value for the response (i.e., dependent)
     * variable for the case. This value, the value of the response variable
     * predicted by the model, and the predictor variable values, are used to
     * calculate the statistics.
     * @return a CaseStatistics object corresponding to the specified
     * predictor and response variables.
     */
    public CaseStatistics getCaseStatistics(double[] x, double y) {
        return this.new CaseStatistics(x, y);
    }

    /**
     * Returns a <code>CaseStatistics</code> object that contains
     * diagnostic information for the case defined by predictor variables
     * <code>x</code>
     * and response variable <code>y</code>, with specified value for the weight
     * (<i>w</i>).
     * @param x an <code>nVariables</code> length array of observed
     * values for the predictor (i.e., independent variables for the
     * case). These values are used as inputs to
     * the model to calculate the statistics.
     * @param y the observed value for the response (i.e., dependent)
     * variable for the case. This value, the value of the response variable
     * predicted by the model, and the predictor variable values, are used to
     * calculate the statistics.
     * @param w the weight for the case
     * @return a CaseStatistics object corresponding to the specified
     * predictor and response variables and weight w.
     */
    public CaseStatistics getCaseStatistics(double[] x, double y, double w) {
        return this.new CaseStatistics(x, y, w);
    }

    /**
     * Returns a <code>CaseStatistics</code> object that contains diagnostic
     * information for the case defined by predictor variables <code>x</code> and
     * response variable <code>y</code>,
     * with specified value for the number of future observations to predict
     * (<i>k</i>).
     * @param x an <code>nVariables</code> length array of observed values for
     * the predictor (i.e., independent variables for the case). These values are used as
     * inputs to the model to calculate the statistics.
     * @param y the observed value for the response (i.e., dependent)
     * variable for the case. This value, the value of the response variable
     * predicted by the model, and the predictor variable values, are used to
     * calculate the statistics.
     * @param k the number of future observations to predict
     * @return a CaseStatistics object corresponding to the specified
     * predictor and response variables and conpred value k.
     */
    public CaseStatistics getCaseStatistics(double[] x, double y, int k) {
        return this.new CaseStatistics(x, y, k);
    }

    /**
     * Returns a CaseStatistics object that contains diagnostic
     * information for the case defined by predictor variables <code>x</code>
     * and response variable <code>y</code>,
     * with specified values for the number of future observations to
     * predict (<i>k</i>) and weight (<i>w</i>).
     * @param x an <code>nVariables</code> length array of observed values for
     * the predictor (i.e., independent variables for the case). These values are used as
     * inputs to the model to calculate the statistics.
     * @param y the observed value for the response (i.e., dependent)
     * variable for the case. This value, the value of the response variable
     * predicted by the model, and the predictor variable values, are used to
     * calculate the statistics.
     * @param w the weight for the case
     * @param k the number of future observations to predict
     * @return a CaseStatistics object corresponding to the specified
     * predictor and response variables, weight w, and conpred value k.
     */
    public CaseStatistics getCaseStatistics(double[] x, double y, double w, int k) {
        return this.new CaseStatistics(x, y, w, k);
    }

    // Computes the diagnostics for one case into rstat: residual, leverage,
    // standardized and jackknife residuals, Cook's distance and DFFITS.
    private final boolean r2tin(int ldst, int ncols, double[] st,
        int ldr, int intcep, int ldstd, int[] nonest, double rss,
        double[][] r, int ldr1, double l, double s, double[] rstv,
        double[] rstat, int ldstat, int[] npts, double[] work) {

        // At the only call site, rss receives the case weight, l the error degrees of freedom and
        // s the error sum of squares. st receives the predictor values, work is a scratch array of
        // at least ncol entries, and rstat is the 12-entry kase array.
        int[] nrank = new int[1];
        double[][] dum = new double[1][1];

        boolean nonestCoeff = false;

        // ldstd is passed negative, so its absolute value is the predictor count, and ncol is the
        // full coefficient count including the intercept.
        int ncol = intcep + Math.abs(ldstd);
        int nh = intcep + 1;
        // npts counts each reason a statistic could not be computed. Entries of rstat not reached
        // keep the NaN the caller gave them.
        npts[0] = 0;
        double u = rstv[0];
        rstat[2] = u; // Residual

        // With a NaN weight nothing beyond the residual is filled in.
        if (!Double.isNaN(rss)) {

            if (intcep == 1) {
                work[0] = 1.0;
            }
            boolean naN = false; // Case values contain NaN.
            for (int i = 0; i < -ldstd; i++) {
                work[intcep + i] = st[i];
                if (Double.isNaN(st[i])) {
                    naN = true;
                }
            }
            if (naN) {
                npts[0]++;
            } else {
                nonestCoeff = Girts.girts(ncol, r, ldr1, 1, work, ncol, 2,
                    nrank, work, 0, 1, dum, 1);
                if (nonestCoeff) {
                    Warning.print(this, "com.telvovio.stat",
                        "LinearRegression.CoefficientsNonestimable", null);
                    nonestCoeff = false;
                }
                    // Determine the number of regression
                    // coefficients omitted due to singularity
                nrank[0] = 0;
                // Columns with a non-positive diagonal are zeroed in work so they add nothing to
                // the leverage, and nrank counts only the remaining ones.
                for (int i = 0; i < ncol; i++) {
                    if (r[i][i] <= 0.0) {
                        work[i] = 0.0;
                    } else {
                        nrank[0]++;
                    }
                }
                // Leverage is the weight times the squared norm of the vector left in work by
                // girts.
                double h = rss * BLAS.dot(ncol, work, 0, work, 0);
                // Leverage above 1 - 2.2e-15 is treated as exactly 1. A warning is given only when
                // it exceeds 1 by more than about 2.2e-13.
                if (!Double.isNaN(u) && h > 0.9999999999999978) {
                    if (h > 1.000000000000222) {
                        Warning.print(this, "com.telvovio.stat",
                            "LinearRegression.LeverageTooHigh", new Object[] {new Double(h)});
                    }
                    h = 1.0;
                }

                // Output: 4      LEVERAGE
                rstat[3] = h;
                // Exactly 1 leverage, zero error DF, zero weight or a NaN residual leave the
                // scaled residuals undefined, so they stay NaN.
                if (Double.isNaN(u) || l == 0.0 || rss == 0.0 || h == 1.0) {
                    npts[0]++;
                } else {
                    double oneMinusH = 1.0 - h;
                    // f is (1 - h) / w and a is the error mean square. Example: s = 10, l = 5, u =
                    // 1, h = 0.5, w = 1 give f = 0.5, a = 2 and a standardized residual of 1 /
                    // sqrt(2 * 0.5) = 1.
                    double f = oneMinusH / rss;
                    double a = s / l;
                    if (a != 0.0 && f != 0.0) {
                            // Output: 5      STANDARDIZED RESIDUALS
                        rstat[4] = c1div(u, Math.sqrt(a * f));

                            // Output: 7      COOK'S DISTANCE
                        if (nrank[0] == 0) {
                            // With no estimable coefficient Cook's distance has no divisor.
                            rstat[6] = Double.NaN;
                        } else {
                            // In the example with nrank = 2: (1 * 1 * 0.5 / 2) / (2 * 0.25) = 0.5.
                            rstat[6] = c1div(u * u * rss * h / nrank[0], a * oneMinusH * oneMinusH);
                        }

                            // Compute the residual mean square with this case deleted
                        if (l == 1.0) {
                            // With one error DF, deleting this case leaves none for the deleted
                            // mean square.
                            npts[0]++;
                        } else {
                            // a1 is the residual mean square with this case removed. In the
                            // example a1 = (10 - 1 / 0.5) / 4 = 2, giving a jackknife residual of
                            // 1 / sqrt(2 * 0.5) = 1 and DFFITS of sqrt(0.5) / (sqrt(2) * 0.5) = 1.
                            double a1 = (s - u * u / f) / (l - 1.0);
                            double a2 = (s + u * u / f) / (l - 1.0);
                            /*
                             * A1 IS PROBABLY SMALL COMPARED TO A2.
                             * THEN THE FORMULA A1 = (SST2 - U*U/F)/(L-1)
                             * SUFFERS CANCELLATION.  A1 VALUES BELOW THE
                             * PRECISION THRESHOLD ARE SET TO ZERO, WITH A
                             * WARNING IF A1 IS CLEARLY NEGATIVE.
                             */
                            if (a1 < 2.220446049250313e-15 * a2) {
                                if (a1 < -2.220446049250313e-13 * a2) {
                                    Warning.print(this, "com.telvovio.stat",
                                        "LinearRegression.DeletedResidualMean",
                                        new Object[] {new Double(a1)});
                                }
                                // A zero a1 makes the jackknife residual and DFFITS below come out
                                // as signed infinity, or NaN when u is zero.
                                a1 = 0.0;
                            }

                            // Output: 6      JACKNIFE RESIDUALS
                            rstat[5] = c1div(u, Math.sqrt(a1 * f));

                            // Output: 8      DFFITS
                            rstat[7] = c1div(u * Math.sqrt(rss * h),
                                Math.sqrt(a1) * oneMinusH);

                        }
                    }
                }
            }
        } else {
            npts[0]++;
        }
        return nonestCoeff;
    } //r2tin

    /*
     * Returns a safeguarded quotient t / s: NaN for NaN input or 0 / 0,
     * signed infinity on overflow and zero on underflow.
     */
    private double c1div(double t, double s) {
        double c1div;
        if (Double.isNaN(t) || Double.isNaN(s)) {
            c1div = Double.NaN;
        } else {
            double ast = Math.abs(s);
            if (ast <= 1.0) {
                // For |s| <= 1 the quotient can overflow, so the test multiplies instead of
                // dividing. Example: t = 1e300, s = 1e-10 fails the test and gives positive
                // infinity.
                if (Math.abs(t) < Double.MAX_VALUE * ast) {
                    c1div = t / s;
                } else if (t == 0.0) {
                    c1div = Double.NaN;
                } else if (s >= 0.0) {
                    if (t >= 0.0) {
                        c1div = Double.POSITIVE_INFINITY;
                    } else {
                        c1div = Double.NEGATIVE_INFINITY;
                    }
                } else if (t >= 0.0) {
                    c1div = Double.NEGATIVE_INFINITY;
                } else {
                    c1div = Double.POSITIVE_INFINITY;
                }
            } else if (Math.abs(t) >= 2.2250738585072014e-308 * ast) {
                c1div = t / s;
            } else {
                c1div = 0.0;
            }
        }
        return c1div;
    }

    /**
     * Return t statistics for linear regression model coefficients
     * and obtain the standard errors for the coefficients.
     * <p>
     * To instantiate an object of the CoefficientTTests class
     * and tests on the coefficients of the model, use
     * getCoefficientTTests(). The <code>CoefficientTTests</code> object
     *will give:
     * <ol>
     * <li> t ratio: Ratio of the coefficient and the standard error of the
     * coefficient (ratio=coef/seCoef)
     * <li> p-value: probability of a more extreme value of a random sample of
     * size n being greater or less than the calculated ratio of coef/seCoef
     * </ol>
     * A large p value indicates that a high
     * probability exists that the coefficient is zero.
     */
    public class CoefficientTTests implements Serializable {
       private final static long serialVersionUID = -8916227984228664483L;
       /**
        * @serial
        */
       private double[] coef, stderr, tstat, pValue;

       /**
        * Creates new instance of class
        * <code>CoefficientTTests</code> and calculates the standard errors,
        * t statistics and p values for the coefficients.
        */
       private CoefficientTTests() {
           coef = getCoefficients();
           double[] anv = getANOVA().getArray();
           double sse = anv[4], dfe = anv[1];
           stderr = new double[nVariables];
           tstat = new double[nVariables];
           pValue = new double[nVariables];
           // Each column of (R'R)^-1 comes from solving against a unit vector. Because the matrix
           // is symmetric, storing the solution as row i gives the same result.
           double[][] ainv = inverse();

           for (int i = 0; i < nVariables; i++) {
                // The standard error is the square root of the i-th diagonal of (R'R)^-1 times the
                // error mean square. Zero error DF divides by zero here.
                stderr[i] = Math.sqrt(ainv[i][i] * sse / dfe);
                tstat[i] = coef[i] / stderr[i];
                // Two-sided p-value: twice the upper tail beyond |t|.
                pValue[i] = 2.0 * Cdf.complementaryStudentsT(Math.abs(tstat[i]), dfe);
            }
       }

       /**
        * Returns a double containing a particular coefficient estimate
        * of the <code>CoefficientTTests</code> object.
        * @param i the array index of the coefficient.
        * @return the value of the coefficient.
        */
       public double getCoefficient(int i) {
           return coef[i];
       }

       /**
        * Returns a double containing the standard error for a particular
        * coefficient.
        *
        * @param i the array index of the standard error.
        * @return the value of the standard error of the coefficient.
        */
       public double getStandardError(int i) {
           return stderr[i];
       }

       /**
     * Returns a double containing the t statistic of the
     * <code>CoefficientTTests</code> object.
     * @param i the array index of the value.
     * @return the value of the t statistic.
     */
       public double getTStatistic(int i) {
           return tstat[i];
       }

       /**
        * Returns a double containing the p value of the
        * <code>CoefficientTTests</code> object.
        * @param i the array index of the value.
        * @return the p value of the coefficient test.
        */
       public double getPValue(int i) {
           return pValue[i];
       }

       /**
        * Private method returning the inverse of the SSCP
        * @return the inverse array.
        */
       private double[][] inverse() {
           double[] e = new double[nVariables];
           double[][] ainv = new double[nVariables][nVariables];
           for (int i = 0; i < nVariables; i++) {
              e[i] = 1.0;
              ainv[i] = solve(e);
              e[i] = 0.0;
           }
           return ainv;
       }

       /**
         * Solves a system of linear equations A * x = b and returns an array
         * containing the solution to the system.  A is R'R, where R is the
         * matrix stored to do the regression, and b is an arbitrary vector with
         * nVariables elements.
         * @param b an array containing the right-hand side of the system of equations.
         * @return the solution.
         */
       private double[] solve(double[] b) {

          // Works on a copy so inverse can reset its unit vector and reuse it.
          double[] x = new double[b.length];
          System.arraycopy(b, 0, x, 0, b.length);

          // Forward solve with R', with column-oriented access on R
          for (int i = 0; i < nVariables; i++) {
             // R' is lower triangular, so row i of R' is read as column i of R.
             double dot = 0.0;
             for (int j = 0; j < i; j++) {
                dot += matrixR[j][i] * x[j];
             }
             x[i] = x[i] - dot;
             x[i] = x[i] / matrixR[i][i];
          }

     // Back-substitute with R, with row-oriented access on R. Only the
     // elements matrixR[i][j] with j >= i (upper triangle) are used.
          for (int i = nVariables - 1; i >= 0; i--) {
             double dot = 0.0;
             for (int j = i + 1; j < nVariables; j++) {
                dot += matrixR[i][j] * x[j];
             }
             x[i] = x[i] - dot;
             x[i] = x[i] / matrixR[i][i];
          }
          return x;
       }
    }

    /**
     * Diagnostic statistics for the case defined by predictor variables
     * <code>x</code> and response variable <code>y</code>.
     * <p>
     * Only data (x and y values) entered thus far in the model are used
     * to calculate the statistics for the case.
     * Default values can be set for each parameter of the object by its
     * constructor, and changed using the following
     * <ol>
     *  <li> setConLevelMean(double) - Sets conditional level for the mean
     * (0 &lt;= p<sub>cm</sub> &lt;= 1). The default is 0.95.
     *  <li> setConLevelPred(double) - Sets the conditional level for the predicted
     * value (0 &lt;= c<sub>p</sub> &lt;= 1). The default is 0.95.
     *  <li> setEffects(int)  - Sets the effects value used in the case statistics.
     * </ol>
     * If no weight is given, a weight of 1.0 is used (w &gt;= 0).
     * If no number of future observations is given, 1 is used (k &gt;= 0).
     */
    public class CaseStatistics
    {
        /**
         * Twelve statistics in the order listed at getCaseStatistics(); entries that cannot be
         * computed stay NaN.
         */
        private double[] kase = new double[12];
        private double[] confInt = new double[2];
        private double[] predInt = new double[2];
        private double[] x;
        private double y;
        private boolean caseSolved;
        private double CONPCP, CONPCM, conw;
        private int conpred, IEF;

        /**
         * Creates the case statistics object and sets the default values.
         * @param x1 X values entered by the user, to be used in the calculation of the statistics.
         * @param y1 Y value entered by the user, to be used in the calculation of the statistics.
         */
        public CaseStatistics(double[] x1, double y1) {
            int offset = (hasIntercept) ? 1 : 0;

            if (x1.length != nVariables - offset) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "LinearRegression.updateXYrow",
                    new Object[] {new Integer(0), new Integer(x1.length),
                    new Integer(nVariables - offset)});
            }
            caseSolved = false;
            // Copied so later changes to the caller's array do not affect this case.
            x = new double[x1.length];
            System.arraycopy(x1, 0, x, 0, x1.length);
            y = y1;
            conw = -1.0;  // Use the default weight, if w < 0.
            // -1 marks the default of one future observation, replaced in solveForCase.
            conpred = -1;
            CONPCP = 0.95;
            CONPCM = 0.95;
            // A positive value here; solveForCase always resets it through setEffects before it is
            // used.
            IEF = x1.length;
        }

        /**
         * Creates the case statistics object and sets the default values.
         * @param x1 X values entered by the user, to be used in the calculation of the statistics.
         * @param y1 Y value entered by the user, to be used in the calculation of the statistics.
         * @param w Weight value, used in the calculation of case statistics.
         */
        public CaseStatistics(double[] x1, double y1, double w) {
            int offset = (hasIntercept) ? 1 : 0;

            if (x1.length != nVariables - offset) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "LinearRegression.updateXYrow",
                    new Object[] {new Integer(0), new Integer(x1.length),
                    new Integer(nVariables - offset)});
            }
            if (w < 0.0) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                     "NegativeWeight",
                     new Object[] {new Integer(0), new Double(w)});
            }
            caseSolved = false;
            x = new double[x1.length];
            System.arraycopy(x1, 0, x, 0, x1.length);
            y = y1;
            conw = w;
            conpred = -1;
            CONPCP = 0.95;
            CONPCM = 0.95;
            IEF = x1.length;
        }

        /**
         * Creates the case statistics object and sets the default values.
         * @param x1 X values entered by the user, to be used in the calculation of the statistics.
         * @param y1 Y value entered by the user, to be used in the calculation of the statistics.
         * @param n The number of future observations to be predicted.
         */
        public CaseStatistics(double[] x1, double y1, int n) {
            int offset = (hasIntercept) ? 1 : 0;

            if (x1.length != nVariables - offset) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "LinearRegression.updateXYrow",
                    new Object[] {new Integer(0), new Integer(x1.length),
                    new Integer(nVariables - offset)});
            }
             // Zero is accepted and makes the prediction interval infinite.
             if (n < 0.0) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "LinearRegression.FutureObservation",
                    new Object[] {new Integer(0), new Double(n)});
            }
            caseSolved = false;
            x = new double[x1.length];
            System.arraycopy(x1, 0, x, 0, x1.length);
            y = y1;
            conw = -1.0; // Use the default weight, if w < 0.
            conpred = n;
            CONPCP = 0.95;
            CONPCM = 0.95;
            IEF = x1.length;
        }

        /**
         * Creates the case statistics object and sets the default values.
         * @param x1 X values entered by the user, to be used in the calculation of the statistics.
         * @param y1 Y value entered by the user, to be used in the calculation of the statistics.
         * @param w Weight value, used in the calculation of case statistics.
         * @param n The number of future observations to be predicted.
         */
        public CaseStatistics(double[] x1, double y1, double w, int n) {
            int offset = (hasIntercept) ? 1 : 0;

            if (x1.length != nVariables - offset) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "LinearRegression.updateXYrow",
                    new Object[] {new Integer(0), new Integer(x1.length),
                    new Integer(nVariables - offset)});
            }
            if (w < 0.0) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "NegativeWeight",
                    new Object[] {new Integer(0), new Double(w)});
            }
            if (n < 0.0) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "LinearRegression.FutureObservation",
                    new Object[] {new Integer(0), new Double(n)});
            }
            caseSolved = false;
            x = new double[x1.length];
            System.arraycopy(x1, 0, x, 0, x1.length);
            y = y1;
            conw = w;
            conpred = n;
            CONPCP = 0.95;
            CONPCM = 0.95;
            IEF = x1.length;
        }

        private double[] solveForCase(double[] x1, double y1, double w, int n) {

            int[] nonest = new int[1];
            int[] npts = new int[1];
            if (beta == null) {
                getCoefficients();
            }
            ncoef = beta.length;
            double[] st = new double[ncoef + 1];
            double[] rstv = new double[1];
            double s, u;

            if (n == -1) {
                n = 1;
            }
            // t quantiles for the mean and the prediction intervals
            double t3 = 0.0, s2 = 0.0;
            // This sets IEF to minus the number of non-intercept coefficients. The copy loop below
            // runs to -IEF, so the positive value left by the constructor would copy nothing.
            if (hasIntercept) {
                setEffects(-ncoef + 1);
            } else {
                setEffects(-ncoef);
            }

            // initialized is a field of the enclosing model, reset by update, so this block runs
            // once per state of the data and its results are shared by the CaseStatistics objects.
            if (!initialized) {
                initialized = true;
                intcep = 0;
                int nv = ncoef;
                if (hasIntercept) {
                     intcep = 1;
                }
                rank = getRank();
                if (anova == null) {
                    // Without an ANOVA object the error SS is found as in getANOVA: uncorrected
                    // sst minus beta'X'y, clamped at zero.
                    dfe = nObservations - rank;
                    s = 0.0;
                    for (int i = 1; i <= nVariables ; i++) {
                        s += beta[i - 1] * rhs[i - 1];
                    }
                    sse = sst - s;
                    sse = Math.max(0.0, sse);
                } else {
                    dfe = anova.getArray()[1];
                    sse = anova.getArray()[4];
                }

        // Cache the t quantiles for the current error degrees of freedom
        // and conditional levels.
                dfesv = dfe;
                pcmsv = CONPCM;
                pcpsv = CONPCP;
                if (dfe > 0.0) {
                    // (100 + p * 100) / 200 is (1 + p) / 2, the upper quantile for a two-sided
                    // interval. For p = 0.95 it is 0.975.
                    tmsv = (100.0 + CONPCM * 100.0) / 200.0;
                    tmsv = Cdf.inverseStudentsT(tmsv, dfe);
                    tpsv = Cdf.inverseStudentsT((100.0 + CONPCP * 100.0) / 200.0, dfe);
                }
            }

            double t1, t2;
            int nv = nVariables ;

            // t1 is the error mean square. It is NaN with zero error DF, which suppresses the
            // intervals below.
            if (dfe == 0.0) {
                t1 = Double.NaN;
            } else {
                t1 = sse / dfe;
            }
            if (dfe + rank == 0.0) {
                t2 = 0.0;
            } else {
                t2 = 2.0 * rank / (dfe + rank);
            }
            // Cached quantiles are reused only when the error DF and the level match those they
            // were computed for. Without positive error DF both quantiles stay zero.
            if (dfe > 0.0) {
                if (dfe == dfesv && CONPCM == pcmsv) {
                    t3 = tmsv;
                } else {
                    t3 = Cdf.inverseStudentsT((100.0 + CONPCM * 100.0) / 200.0, dfe);
                }
                if (dfe == dfesv && CONPCP == pcpsv) {
                    s2 = tpsv;
                } else {
                    s2 = Cdf.inverseStudentsT((100.0 + CONPCP * 100.0) / 200.0, dfe);
                }
            }

            // Start from all NaN so any statistic that is skipped reads as NaN.
            BLAS.set(12, Double.NaN, kase, 0);
            kase[0] = y1;
            if (hasIntercept) {
                st[0] = 1.0;  // includes intercept
            }
            // st gets the intercept 1 in slot 0 followed by the predictors, matching the order of
            // beta.
            for (int i = 0; i < -IEF; i++) {
                st[intcep + i] = x1[i];
            }
    //Check if any element in st is NaN before calling dot product
            boolean naN = false;
            for (int i = 0; i < ncoef; i++) {
                if (Double.isNaN(st[i]))
                    naN = true;
            }
            if (!naN)
                    u = BLAS.dot(ncoef, beta, 0, st, 0);
            else
                    u = Double.NaN;

            kase[1] = u;
            if (Double.isNaN(y1) || Double.isNaN(u)) {
                    rstv[0] = Double.NaN;
            } else {
                    rstv[0] = y1 - u;
            }
            int ldstd = ncoef - intcep;

            // A negative weight, which is the -1 default marker, is replaced by 1.
            if (w >= 0.0) {
                st[ncoef] = w;
                ldstd++;
               } else {
                   w = 1.0;
               }
            nv = -(ncoef-intcep);

            // Fills kase[2] to kase[7]: residual, leverage, standardized and jackknife residuals,
            // Cook's distance and DFFITS.
            r2tin(1, ldstd, x1, 1, intcep, nv, nonest, w, matrixR,
            nVariables, dfe, sse, rstv, kase, 1, npts, st);
            if (!Double.isNaN(w) && w != 0.0 && !Double.isNaN(u) && !Double.isNaN(t1)) {
                // The variance of the mean response is the error mean square times the leverage
                // over the weight. Example: t1 = 2, h = 0.5, w = 1 give varMean = 1, so with t3 =
                // 2 the interval is u +/- 2.
                double varMean = (t1 * kase[3]) / w;
                double cohalf = t3 * Math.sqrt(varMean);
                kase[8] = u - cohalf;
                kase[9] = u + cohalf;
                if (Double.isNaN(n)) {
                    return kase;
                }
                // Prediction adds the variance of the mean of n future observations. In the
                // example with n = 1 the half-width is s2 * sqrt(3). n = 0 makes it infinite.
                double prhalf = s2 * Math.sqrt(t1 / (w * n) + varMean);
                kase[10] = u - prhalf;
                kase[11] = u + prhalf;
            }

            // Once set, the getters return the stored kase without recomputing.
            caseSolved = true;
            return kase;

        }

        /**
         * Return all the case statistics in a double array. If the user
         * enters this method without previously calling any other of the
         * other methods, the default values (see the constructor for this
         * class) for the instance of the CaseStatistics object are used.
         * The calculated values are returned in a single double array, and
         * may be obtained using the method call getCaseStatistics()[0],
         * for example.  The following are the order
         * of the values in the double array:
         *
         * <ol>
         * <li>[0] Observed response
         * <li>[1] Predicted response (predicted value for this case)
         * <li>[2] Residual (observed minus predicted response)
         * <li>[3] Leverage (<i>h</i>(<i>x</i>))
         * <li>[4] Standardized residual
         * <li>[5] Jackknife residual
         * <li>[6] Cook's distance (<i>D</i>)
         * <li>[7] DFFITS (DFFITS(x))
         * <li>[8] Lower bound of the confidence interval for the mean
         * <li>[9] Upper bound of the confidence interval for the mean
         * <li>[10] Lower bound of the prediction interval
         * <li>[11] Upper bound of the prediction interval
         * </ol>
         * @return a double array containing the calculated case statistics.
         */
        public double[] getCaseStatistics() {
            if (!caseSolved) {
                kase = solveForCase(x, y, conw, conpred);
            }
            // Returned as a copy, so callers cannot alter kase.
            double[] b = new double[kase.length];
            System.arraycopy(kase, 0, b, 0, kase.length);
            return b;
        }

        /**
         * Returns the observed response for this case.
         * If the user enters this method without previously calling any other of the
         * other methods, the default values (see constructor for this class)
         * for the instance of this object are used.
         * @return the observed response for this case.
         */
        public double getObservedResponse() {
            if (!caseSolved) {
                kase = solveForCase(x, y, conw, conpred);
            }
            return kase[0];
        }

        /**
         * Returns the predicted response for this case.
         * If the user enters this method without previously calling any other
         * other methods, the default values (see constructor for this class)
         * for the instance of this object are used.
         * @return the predicted response for this case.
         */
        public double getPredictedResponse() {
            if (!caseSolved) {
                kase = solveForCase(x, y, conw, conpred);
            }
            return kase[1];
        }

        /**
         * Returns the residual for this case.
         * If the user enters this method without previously calling any other
         * other methods, the default values (see constructor for this class)
         * for the instance of this object are used.
         * @return the residual for this case.
         */
        public double getResidual() {
            if (!caseSolved) {
                kase = solveForCase(x, y, conw, conpred);
            }
            return kase[2];
        }

        /**
         * Returns the leverage for this case.
         * If the user enters this method without previously calling any other
         * other methods, the default values (see constructor for this class)
         * for the instance of this object are used.
         * @return the leverage for this case.
         */
        public double getLeverage() {
            if (!caseSolved) {
                kase = solveForCase(x, y, conw, conpred);
            }
            return kase[3];
        }

        /**
         * Returns the standardized residual for this case.
         * If the user enters this method without previously calling any other
         * other methods, the default values (see constructor for this class)
         * for the instance of this object are used.
         * @return the standardized residual for this case.
         */
        public double getStandardizedResidual() {
            if (!caseSolved) {
                kase = solveForCase(x, y, conw, conpred);
            }
            return kase[4];
        }

        /**
         * Returns the jackknife residual for this case.
         * If the user enters this method without previously calling any other
         * other methods, the default values (see constructor for this class)
         * for the instance of this object are used.
         * @return the jackknife residual for this case.
         */
        public double getJackknifeResidual() {
            if (!caseSolved) {
                kase = solveForCase(x, y, conw, conpred);
            }
            return kase[5];
        }

        /**
         * Returns Cooks Distance for this case, defined as <i>D</i>,
         *  with default values set in the object constructor or otherwise.
         * @return Cooks Distance.
         */
        public double getCooksDistance() {
            if (!caseSolved) {
                kase = solveForCase(x, y, conw, conpred);
            }
            return kase[6];
        }

        /**
         * Returns DFFITS for this case.
         * If the user enters this method without previously calling any other
         * other methods, the default values (see constructor for this class)
         * for the instance of this object are used.
         * @return DFFITS for this case.
         */
        public double getDFFITS() {
            if (!caseSolved) {
                kase = solveForCase(x, y, conw, conpred);
            }
            return kase[7];
        }

        /**
         * Returns the confidence interval for the mean response for
         * this case at a specified conditional level PCM.
         * If the user enters this method without previously calling any other
         * other methods, the default values (see constructor for this class)
         * for the instance of this object are used.
         * @return the confidence interval for the mean response for
         * this case at a specified conditional level PCM.
         */
        public double[] getConfidenceInterval() {
            if (!caseSolved) {
                kase = solveForCase(x, y, conw, conpred);
            }
            // Fills and returns this object's own array, not a copy.
            confInt[0] = kase[8];
            confInt[1] = kase[9];
            return confInt;
        }

        /**
         * Return the prediction interval for this case
         * considering the number of future observations at a specified
         * conditional level PCP.
         * If the user enters this method without previously calling any other
         * other methods, then the default values are used.
         * @return the prediction interval for this
         * case at a specified conditional level PCP.
         */
        public double[] getPredictionInterval() {
            if (!caseSolved) {
                kase = solveForCase(x, y, conw, conpred);
            }
            predInt[0] = kase[10];
            predInt[1] = kase[11];
            return predInt;
        }

        /**
         * Sets the conditional level for the predicted value at a certain level
         * <i>c</i><sub>p</sub>.
         * @param conPred the conditional level for this case at a certain
         *                level <i>c</i><sub>p</sub>. (0 &lt;= <i>c</i><sub>p</sub> &lt;= 1).
         */
        public void setConLevelPred(double conPred) {
            if (conPred < 0.0 || conPred > 1.0) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "GreaterEqual",
                    new Object[] {"ConLevelPred", new Double(conPred),
                            new Double(0.0), new Double(1.0)});

            } else {
                CONPCP = conPred;
            }
        }

        /**
         * Sets the conditional level for the mean response at the
         * <code>x</code>ith case using PCM as the probability.
         * @param conmean the conditional level for the mean response. (0 &lt;= <i>p</i><sub>cm</sub> &lt;= 1).
         */
        public void setConLevelMean(double conmean) {
            if (conmean < 0.0 || conmean > 1.0) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "GreaterEqual",
                    new Object[] {"ConLevelMean", new Double(conmean),
                            new Double(0.0), new Double(1.0)});

            } else {
                CONPCM = conmean;
            }
        }

        /**
         * Sets the effects value used for the statistics calculation.
         * The value must not be positive, and its negation must equal the
         * number of predictor variables in the regression equation, not
         * counting the intercept.
         * @param effects the effects value for the statistics calculations.
         */
        public void setEffects(int effects) {
            if (effects > 0) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "LinearRegression.Effects",
                    new Object[] {new Integer(effects)});
            }
            // Computes the coefficients if they are not cached yet.
            if (beta == null) {
                getCoefficients();
            }
            ncoef = beta.length;
            // Example: with 3 predictors ncoef is 4 with an intercept and 3 without, and in both
            // cases effects must be -3.
            if (hasIntercept && ncoef != 1 - effects) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "LinearRegression.Effects1",
                    new Object[] {new Integer(ncoef - 1), new Integer(ncoef),
                    new Integer(-effects), new Integer(ncoef - 1)});
            } else if (!hasIntercept && ncoef != -effects) {
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                    "LinearRegression.Effects2",
                    new Object[] {new Integer(ncoef), new Integer(-effects),
                    new Integer(ncoef)});
            }
            IEF = effects;
        }
    }
}
