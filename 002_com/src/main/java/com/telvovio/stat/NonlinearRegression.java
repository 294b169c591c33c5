/*
 * Fits a nonlinear least squares model with a trust region iteration that chooses between
 * Gauss-Newton and Levenberg-Marquardt steps, driven by a residual function the caller supplies.
 * solve walks every observation through Function.f and builds each Jacobian row by forward
 * differences or through Derivative. It feeds each row, with its frequency, weight and residual,
 * into dr2ivn, which builds an R factor with modified Givens rotations and, on its closing call,
 * drops dependent columns and solves for the Gauss-Newton step. dr4lin then tests for termination.
 * Otherwise dr5lin chooses a step inside the trust region, and dr6lin evaluates it and adjusts the
 * radius until a step is accepted. Tolerances and limits are fields set by the constructor and
 * setters before solve, and results are read afterwards through the getters.
 */
package com.telvovio.stat;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.math.BLAS;
import com.telvovio.math.IEEE;
import com.telvovio.math.Matrix;

/**
 * Computes the least squares estimates of parameters in a non linear model.
 * <p>Class <code>NonlinearRegression</code> fits a nonlinear regression model using
 * least squares.  The method is similar to the Levenberg-Marquardt algorithm, but
 * uses a trust region approach.</p>
 * <p>The function passed to {@link #solve} computes the residual of the nonlinear
 * model for each observation and, if it implements
 * {@link NonlinearRegression.Derivative}, also the gradient of the residual.</p>
 */

public class NonlinearRegression {
    private static final int check = Messages.check(0);
    private int nParm, nObservations;
    /**
     * Holds the factor from the last solve with R(i, j) at matrixR[j][i] for j >= i, so the lower
     * triangle carries R by columns; getR transposes it to the usual upper triangular form.
     */
    private double [][] matrixR;
    private double[] rhs;
    /**
     * Starting parameters, all zeros unless setGuess replaced them; solve copies the first NPARM
     * entries into theta, so a shorter guess makes that copy fail.
     */
    private double[] THETAGUESS;
    private ANOVA anova;
    /**
     * Null until solve runs; afterwards it is the very array solve returns and getCoefficients
     * hands out, so writes by a caller show up in getCoefficient.
     */
    private double[] theta;
    /**
     * Cosine and sine of the last plane rotation computed by drotg.
     */
    private double rotC, rotS;
    /**
     * Set by solve when the function implements Derivative; it makes solve call derivative instead
     * of building forward differences.
     */
    private boolean ANALYT;
    private int NPARM;
    /**
     * Number of accurate digits of the model, which sets the forward difference increment h in
     * solve.
     */
    private int FDIGIT;
    private int MXITER;
    private int MAXFCN;
    private int MAXJAC;
    /**
     * Only the value 1 is assigned; with it solve resets scale to the column norms of R at every
     * iteration.
     */
    private int MODE;
    private int ITER;
    private int NFCN;
    /**
     * Counts accepted steps of at least 0.99 of the maximum step; dr4lin resets it only on the
     * iteration 0 call and reports INFO 4 when it reaches five.
     */
    private int NMAXS;
    private int NJAC;
    private int RANK;
    /**
     * Gradient tolerance from setGradientTolerance; solve copies it into GRADTL, the field that
     * dr4lin actually compares against.
     */
    private double FJACTL;
    private double GRADTL;
    /**
     * Scaled step tolerance used by dr4lin to stop and by dr6lin to give code 1 for a rejected
     * step that is already tiny.
     */
    private double STEPTL;
    /**
     * Relative function reduction tolerance; dr6lin returns code 2 when both the actual and the
     * predicted change are within this fraction of the SSE.
     */
    private double RFTOL;
    /**
     * dr4lin stops the fit as soon as the SSE is at or below this value.
     */
    private double AFTOL;
    /**
     * Column drop tolerance passed to dr2ivn as dropChk, which rejects values outside [0, 1].
     */
    private double TOL;
    /**
     * False convergence tolerance; dr6lin returns code 3 when an accepted step's relative size
     * falls below it.
     */
    private double FALSTL;
    /**
     * Maximum scaled step length; a value of zero or less makes solve derive one and store it
     * here.
     */
    private double STEPMX;
    /**
     * Initial trust region radius; -999 makes dr5lin compute its own from the Cauchy step on the
     * first call.
     */
    private double DELTA;
    /**
     * Set by dr5lin to nParm when no diagonal of R is zero, otherwise to one less than the index
     * of the first zero diagonal.
     */
    private int NSING;
    /**
     * Warning code left by dr4lin, 1 to 4, read through getErrorStatus.
     */
    private int INFO;
    /**
     * Counts dr2ivn calls since the last code 0 or 1 call; it is reported in the negative
     * frequency and weight exceptions.
     */
    private int ICALL = 0;
    /**
     * DELTAP through SGNORM carry dr5lin's state between calls: the radius at the end of the last
     * call, the scaled Gauss-Newton length, phi and its derivatives at the last lambda and at
     * lambda 0, and the scaled gradient norm.
     */
    private double DELTAP;
    private double GNLENG;
    private double PHI;
    private double PHIP;
    private double PHIPI;
    private double SGNORM;
    /**
     * SSE of the point dr6lin saved when it returned code 5, read back on the next call to decide
     * whether the enlarged radius helped.
     */
    private double FPNRMP;
    /**
     * Error degrees of freedom from the last solve: frequencies of used rows minus the rank.
     */
    private double DFE;
    /**
     * Weighted, frequency-scaled sum of squared residuals at the point solve returned.
     */
    private double SSE;
    /**
     * Positive per-parameter scale factors; solve works on this same array and, with MODE 1,
     * overwrites it with the column norms of R.
     */
    private double[] SCALE;
    /**
     * Function stored by solve; dr6lin evaluates trial points through this field rather than its
     * own parameter.
     */
    private Function F;

    /**
    * Constructs a <code>NonlinearRegression</code> object.
    * @param nParm the number of parameters to be estimated (the size of the parameter vector).
    * @exception IllegalArgumentException <code>nParm</code> is less than one.
    */

    public NonlinearRegression(int nParm){
        F = F;
        // A count of zero or less is rejected before any array is sized by it.
        if (nParm <= 0) Messages.throwIllegalArgumentException(
                                "com.telvovio.stat","NotStrictlyPositive",new Object [] {"nParm",new Integer(nParm)});
        double[] scratch = new double[nParm];
        THETAGUESS = new double[nParm];
        this.nParm = nParm;
        NPARM = nParm;
        rhs = new double[this.nParm];
        theta = null;
        ANALYT = false;
        SCALE = new double [this.nParm];
        double R = 0.0D;
        int NRDA = 0;
        int NMRDA = -nParm;
        int NDROP = -1;
        int MG = nParm + 1;
        int MH = nParm + 2;
        int MO = 0;
        double TJRDA = 2.220446049250313E-14D;
        double U = 2.220446049250313E-16D;
        int INF = nParm + 3;   //not used
        NPARM = nParm;
        FDIGIT = 15;
        MXITER = 100;
        MAXFCN = 400;
        MAXJAC = 100;
        MODE = 1;
        // FJACTL and STEPTL are U raised to the powers one third and two thirds; GRADTL starts
        // equal to FJACTL.
        FJACTL = Math.pow(U, 0.3333333333333333D);
        STEPTL = Math.pow(U, 0.6666666666666666D);
        GRADTL = FJACTL;
        RFTOL = 3.666852862501036E-11D;
        // The absolute tolerance is U squared, but never below 1e-40.
        AFTOL = Math.max(1.0E-40D, U * U);
        FALSTL = 2.220446049250313E-14D;
        // -999 in STEPMX and DELTA marks them as unset: solve derives the maximum step and dr5lin
        // derives the first radius.
        STEPMX = -999.0D;
        DELTA = -999.0D;
        // TOL is handed to dr2ivn as its column drop tolerance and must lie in [0, 1].
        TOL = TJRDA;
        // Unit scales make the first forward difference increments and relative tests use
        // max(|theta|, 1).
        for (int i = 0; i < nParm; i++){
            SCALE[i] = 1.0D;
        }
    }

    /**
     * Returns the array from the last solve itself, or null before solve has run.
     */
    public double[] getCoefficients(){
        return theta;
    }

    /**
     * Transposes the stored factor so the caller sees R as an upper triangular matrix.
     */
    public double[][] getR(){
        return Matrix.transpose(matrixR);
    }

    /**
     * Computes estimates of the parameters.
     * Estimates the parameters of nonlinear functions using a modified Levenberg-Marquardt algorithm.
     * @param function the function that returns the residuals of the nonlinear model. If
     * it implements <code>NonlinearRegression.Derivative</code> then the coded gradient is used.
     * @return the estimated parameters.
     * @exception NonlinearRegression.TooManyIterationsException
     * @exception NonlinearRegression.NegativeFreqException
     * @exception NonlinearRegression.NegativeWeightException
     */
    public double[] solve(NonlinearRegression.Function function) throws NonlinearRegression.TooManyIterationsException, NonlinearRegression.NegativeFreqException, NonlinearRegression.NegativeWeightException{
        // Stored so that dr6lin, which evaluates trial points through the field, uses the same
        // function as the rest of solve.
        F = function;
        double[] freq = new double[1];
        double[] weight = new double[1];
        double[] resid = new double[1];
        double[] gradRow = new double[NPARM];
        double[] residShifted = new double[1];
        double[] dfError = new double[1];
        double[] newSSE = new double[1];
        double[] rColumn = new double[NPARM];
        double[] spare = new double[NPARM];
        int[] perm = new int[NPARM];
        double[] gradient = new double[NPARM];
        double[] step = new double[NPARM];
        double[][] yWork = new double[1][NPARM];
        double[] trialTheta = new double[NPARM];
        double[] xMin = new double[NPARM];
        double[] xMax = new double[NPARM];
        double[] rowScale = new double[NPARM];
        double[][] ss = new double[1][NPARM];
        // One observation as dr2ivn expects it: NPARM Jacobian entries, then frequency, weight and
        // residual, so 1-based columns NPARM+1 and NPARM+2 are the frequency and weight columns
        // passed below and the residual in the last column is the response.
        double[] row = new double[NPARM + 3];
        double[] work = new double[NPARM + 1];
        double[] trustRadius = new double[1];
        double[] lambda = new double[1];
        int[] rank = new int[1];
        int[] freeCols = new int[1];
        int[] depCols = new int[1];
        int[] nFcn = new int[1];
        int[] nJac = new int[1];
        int[] convCode = new int[1];
        int[] nDropped = new int[1];
        boolean[] newJacobian = new boolean[1];
        boolean[] newtonTaken = new boolean[1];
        boolean[] maxStepTaken = new boolean[1];
        theta = new double[NPARM];
        System.arraycopy(THETAGUESS, 0, theta, 0, NPARM);//Copies theta from THETAGUESS.
        int nRows = 0;
        int nFixed = 0;
        // Negative counts make dr2ivn take the first NPARM columns as regressors and the last
        // column as the one response; nFixed 0 adds no constant column and weightFlag 0 goes with
        // it.
        int nFree = -NPARM;
        int nDep = -1;
        int freqColumn = NPARM + 1;
        int weightColumn = NPARM + 2;
        int weightFlag = 0;
        int nColumns = NPARM + 3;
        int rDim = NPARM;
        double[][] rMat = new double[rDim][rDim];
        int ldr = NPARM;
        // scale aliases the SCALE field, so the column norms written later stay in the field after
        // solve returns.
        double[] scale = SCALE;
        double sse = 0.0D;
        int digits = FDIGIT;
        int maxIter = MXITER;
        int maxFcn = MAXFCN;
        int maxJac = MAXJAC;
        int mode = MODE;
        double jacTol = FJACTL;
        // The gradient tolerance in force for this fit is whatever FJACTL holds when solve starts.
        GRADTL = FJACTL;
        double stepTol = STEPTL;
        double relTol = RFTOL;
        double absTol = AFTOL;
        double tol = TOL;
        double falseTol = FALSTL;
        double maxStep = STEPMX;
        trustRadius[0] = DELTA;
        int status = 0;
        boolean error = false;
        // gradient is still all zeros here, so sum is 0 and maxStep becomes 1000 times the norm of
        // scale: two parameters with scale 1 give 1000 * sqrt(2), about 1414.2; storing it in
        // STEPMX makes later solves on this object reuse it.
        if (maxStep <= 0.0D) {
            double sum = 0.0D;
            for (int j = 0; j < NPARM; j++) {
                sum += scale[j] * gradient[j] * gradient[j];
            }
            maxStep = 1000.0D * Math.max(Math.sqrt(sum), BLAS.nrm2(NPARM, scale, 0));
            STEPMX = maxStep;
        }
        // A function implementing Derivative switches the object to coded gradients.
        if (function instanceof Derivative) {
            ANALYT = true;
        }
        int nEval = 0;
        int iteration = 0;
        nFcn[0] = 0;
        nJac[0] = 0;
        int nJacTotal = 0;
        if (ANALYT) {
            nJac[0] = 0;
        }
        convCode[0] = 0;
        maxStepTaken[0] = false;

        // Residuals and gradients at the initial guess.
        int obs = -1;
        boolean more = true;
        // f is called with obs 0, 1, 2 and so on until it returns false; each pass before that
        // adds one row to the factor, and the pass that ends the loop makes the code 3 call that
        // finishes it.
        while (more) {
            obs++;
            more = function.f(theta, obs, freq, weight, resid);
            if (more) {
                if (!Double.isNaN(resid[0]) && !Double.isNaN(freq[0]) && !Double.isNaN(weight[0])) {
                    // Rows with a NaN residual, frequency or weight add nothing to the SSE; a zero
                    // frequency adds 0.
                    sse += weight[0] * freq[0] * resid[0] * resid[0];
                    if (!ANALYT) {
                        // Forward difference approximation of the gradient.
                        double h = Math.sqrt(Math.max(2.220446049250313E-16D, Math.pow(10.0D, -digits)));
                        for (int j = 0; j < NPARM; j++) {
                            // The increment scales with |theta[j]| but is at least h / scale[j],
                            // and it takes the sign of a negative theta[j]; theta[j] = -2 with
                            // scale 1 and h = 0.01 gives delta = -0.02.
                            double delta = h * Math.max(Math.abs(theta[j]), 1.0D / scale[j]);
                            if (theta[j] < 0.0D) {
                                delta = -delta;
                            }
                            double saved = theta[j];
                            theta[j] = saved + delta;
                            // more takes the result of the last shifted call, so f must keep
                            // returning true for an obs index it has already accepted.
                            more = function.f(theta, obs, freq, weight, residShifted);
                            // Restoring theta[j] before the next column keeps each difference a
                            // change in one parameter only.
                            theta[j] = saved;
                            gradRow[j] = (residShifted[0] - resid[0]) / delta;
                        }
                    } else {
                        // The value returned by derivative, not by f, decides whether the loop
                        // goes on.
                        more = ((NonlinearRegression.Derivative) function).derivative(theta, obs, freq, weight, gradRow);
                    }
                    // gradient accumulates the residual times the Jacobian row over all valid
                    // observations, with no weight or frequency applied.
                    BLAS.axpy(NPARM, resid[0], gradRow, 0, gradient, 0);
                }
                // A NaN residual, frequency or weight turns the whole Jacobian row into NaN so
                // that dr2ivn drops the row instead of rotating it into R.
                if (Double.isNaN(resid[0]) || Double.isNaN(weight[0]) || Double.isNaN(freq[0])) {
                    for (int j = 0; j < NPARM; j++) {
                        gradRow[j] = Double.NaN;
                    }
                }
                System.arraycopy(gradRow, 0, row, 0, gradRow.length);
                row[NPARM] = freq[0];
                row[NPARM + 1] = weight[0];
                row[NPARM + 2] = resid[0];
            }
            int code;
            // Code 1 on obs 0 resets the factor and adds this row, code 2 adds one more row, and
            // code 3, reached when f returns false, adds no row (nRows 0) but drops dependent
            // columns and solves; nFcn and nJac grow by one per full pass.
            if (obs == 0) {
                code = 1;
                nRows = 1;
            } else if (more) {
                code = 2;
            } else {
                code = 3;
                nRows = 0;
                nFcn[0]++;
                if (ANALYT) {
                    nJac[0]++;
                }
            }
            // error is true only if dr2ivn rejected its arguments or met a row status of 3.
            error = dr2ivn(code, nRows, nColumns, row, 1, nFixed, nFree, freeCols, nDep, depCols, freqColumn, weightColumn,
                    weightFlag, tol, yWork, 1, rMat, ldr, rowScale, rank, dfError, ss, 1, nDropped, xMin, xMax, work);
        }

        // After code 3, yWork[0] holds the solution of R x = y, which dr5lin later negates into
        // the Gauss-Newton step; dr4lin does not read the step on iteration 0.
        boolean converged = dr4lin(NPARM, theta, yWork[0], sse, gradient, scale, convCode, iteration, nFcn, nJac, nJacTotal, maxStepTaken);
        // The iteration runs only if the factorization succeeded and neither the SSE nor the
        // gradient test has already ended the fit.
        if (!error && !converged && convCode[0] != -999) {
            while (!converged && convCode[0] != -999) {
                // Setting convCode to 6 makes the step loop below run at least once; newJacobian
                // tells dr5lin that R and the Gauss-Newton solution are new.
                convCode[0] = 6;
                newJacobian[0] = true;
                iteration++;
                // work[j] is the sum over k of R(j, k) times yWork[0][k], that is R times the
                // solution, which dr5lin passes on to du11sf as its right side.
                for (int j = 0; j < NPARM; j++) {
                    perm[j] = j;
                    work[j] = 0.0D;
                    for (int k = 0; k < NPARM; k++) {
                        work[j] += rMat[k][j] * yWork[0][k];
                    }
                }
                // With mode 1 each scale[j] becomes the Euclidean norm of column j of R, the
                // entries rMat[j][0..j]; a norm at or below the square root of the given small
                // constant becomes 1 so that 1 / scale stays finite.
                if (mode == 1) {
                    for (int j = 0; j < NPARM; j++) {
                        for (int k = 0; k < NPARM; k++) {
                            rColumn[k] = rMat[j][k];
                        }
                        scale[j] = BLAS.nrm2(j + 1, rColumn, 0, 1);
                        if (scale[j] <= Math.sqrt(2.2250738585072014E-308D)) {
                            scale[j] = 1.0D;
                        }
                    }
                }
                // dr5lin proposes a step and dr6lin judges it; codes 4 (shrink and retry) and 5
                // (grow and retry) repeat the pair, while codes 0 to 3 leave the loop with
                // trialTheta and newSSE set.
                while (convCode[0] >= 4) {
                    // rowScale, ss[0] and xMin are lent to dr5lin as sdiag and scratch, and xMax
                    // is lent to dr6lin as the saved point for code 5; dr2ivn sets again what it
                    // reads from them on its next code 1 call.
                    dr5lin(NPARM, gradient, rMat, ldr, perm, scale, work, maxStep, trustRadius, lambda, newJacobian, step,
                            yWork[0], newtonTaken, rowScale, ss[0], xMin);
                    dr6lin(function, NPARM, theta, sse, gradient, rMat, ldr, step, scale, newtonTaken, maxStep, trustRadius,
                            convCode, xMax, trialTheta, newSSE, maxStepTaken, nFcn);
                }
                // Both are sums built up with +=, so they must start from zero before the pass at
                // the new point.
                newSSE[0] = 0.0D;
                for (int j = 0; j < NPARM; j++) {
                    gradient[j] = 0.0D;
                }

                // Residuals and gradients at the accepted trial point.
                int trialObs = -1;
                boolean moreTrial;
                boolean rError;
                // Same pass as at the start but at trialTheta; trialObs 0 sends code 1, so R is
                // built from scratch at the new point.
                do {
                    trialObs++;
                    moreTrial = function.f(trialTheta, trialObs, freq, weight, resid);
                    if (moreTrial) {
                        if (!Double.isNaN(resid[0]) && !Double.isNaN(freq[0]) && !Double.isNaN(weight[0])) {
                            newSSE[0] += weight[0] * freq[0] * resid[0] * resid[0];
                            if (!ANALYT) {
                                // The same increment rule as the first pass, now scaled by the
                                // trial parameters.
                                double h = Math.sqrt(Math.max(2.220446049250313E-16D, Math.pow(10.0D, -digits)));
                                for (int k = 0; k < NPARM; k++) {
                                    double delta = h * Math.max(Math.abs(trialTheta[k]), 1.0D / scale[k]);
                                    if (trialTheta[k] < 0.0D) {
                                        delta = -delta;
                                    }
                                    double saved = trialTheta[k];
                                    trialTheta[k] = saved + delta;
                                    moreTrial = function.f(trialTheta, trialObs, freq, weight, residShifted);
                                    trialTheta[k] = saved;
                                    gradRow[k] = (residShifted[0] - resid[0]) / delta;
                                }
                            } else {
                                moreTrial = ((NonlinearRegression.Derivative) function).derivative(trialTheta, trialObs, freq, weight, gradRow);
                            }
                            // The gradient at the trial point replaces the old one for dr4lin and
                            // the next dr5lin call.
                            BLAS.axpy(NPARM, resid[0], gradRow, 0, gradient, 0);
                        }
                        if (Double.isNaN(resid[0]) || Double.isNaN(weight[0]) || Double.isNaN(freq[0])) {
                            for (int k = 0; k < NPARM; k++) {
                                gradRow[k] = Double.NaN;
                            }
                        }
                        for (int k = 0; k < NPARM; k++) {
                            row[k] = gradRow[k];
                        }
                        row[NPARM] = freq[0];
                        row[NPARM + 1] = weight[0];
                        row[NPARM + 2] = resid[0];
                    }
                    int code;
                    if (trialObs == 0) {
                        code = 1;
                        nRows = 1;
                    } else if (moreTrial) {
                        code = 2;
                    } else {
                        code = 3;
                        nRows = 0;
                        nFcn[0]++;
                        if (ANALYT) {
                            nJac[0]++;
                        }
                    }
                    nEval++;
                    rError = dr2ivn(code, nRows, nColumns, row, 1, nFixed, nFree, freeCols, nDep, depCols, freqColumn,
                            weightColumn, weightFlag, tol, yWork, 1, rMat, ldr, rowScale, rank, dfError, ss, 1, nDropped,
                            xMin, xMax, work);
                } while (moreTrial);
                // dr4lin now sees the step just taken and the SSE at the new point.
                converged = dr4lin(NPARM, trialTheta, step, newSSE[0], gradient, scale, convCode, iteration, nFcn, nJac, nJacTotal, maxStepTaken);
                // A failed factorization, a stop reported by dr4lin or a convCode of -999 ends the
                // iteration before the copy below; the copy after the loop still moves theta to
                // trialTheta.
                if (rError || converged || convCode[0] == -999) {
                    break;
                }
                // Accepting the point: the next iteration starts from trialTheta with its SSE.
                for (int k = 0; k < NPARM; k++) {
                    theta[k] = trialTheta[k];
                }
                sse = newSSE[0];
            }
            // Whichever way the loop ended, the returned parameters are the last trial point.
            for (int j = 0; j < NPARM; j++) {
                theta[j] = trialTheta[j];
            }
        }
        // With no iteration the SSE at the guess is reported, otherwise the SSE at the last
        // evaluated trial point.
        double finalSSE = iteration == 0 ? sse : newSSE[0];
        ITER = iteration;
        NFCN = nFcn[0];
        if (ANALYT) {
            NJAC = nJac[0];
        }
        SSE = finalSSE;
        DFE = dfError[0];
        RANK = rank[0];
        // The getters read this same array, so getR reflects the factor at the last evaluated
        // point.
        matrixR = rMat;
        return theta;
    }

    /**
     * Number of nonzero diagonals of R after dr2ivn dropped dependent columns in the last solve.
     */
    public int getRank(){
        return RANK;
    }

    /*
    Generate plane rotation
    */
    private void drotg(double a, double b){
        // Only the ratio of the smaller entry to twice the larger one is squared, and it stays
        // below 0.5 in magnitude, so nothing overflows; a = 3 and b = 4 take the last branch with
        // halfT = 0.375, giving s = 0.8 and c = 0.6.
        if (Math.abs(a) > Math.abs(b)) {
            double twice = a + a;
            double halfT = b / twice;
            this.rotC = a / (Math.sqrt(0.25D + halfT * halfT) * twice);
            double rotC = this.rotC;
            this.rotS = halfT * (rotC + rotC);
        } else if (b == 0.0D) {
            this.rotC = 1.0D;
            this.rotS = 0.0D;
        } else {
            double twice = b + b;
            double halfT = a / twice;
            this.rotS = b / (Math.sqrt(0.25D + halfT * halfT) * twice);
            double rotS = this.rotS;
            this.rotC = halfT * (rotS + rotS);
        }
    }
    //end drotg

    public double getCoefficient(int i){
        return theta[i];
    }

    /**
     * Sum over used observations of weight times frequency times residual squared, at the returned
     * parameters.
     */
    public double getSSE(){
        return SSE;
    }

    /**
     * Positive unless the data had no more used frequency than the rank; dr2ivn prints a warning
     * in that case.
     */
    public double getDFError(){
        return DFE;
    }

    // Accumulates rows into the R factor with modified Givens rotations; on the last call
    // drops singular columns and solves for the coefficients.
    private boolean dr2ivn(int code, int nRows, int nCols, double[] x, int ldx, int nFixed, int nFreeSigned, int[] freeCols, int nDepSigned, int[] depCols, int freqColumn,
            int weightColumn, int rowWeightCodeFlag, double dropChk, double[][] yWork, int ldy, double[][] rMat, int ldr, double[] d1m, int[] rank, double[] dfError, double[][] SS,
            int ldSS, int[] NDROP, double[] XMIN, double[] XMAX, double[] work) throws NegativeFreqException, NegativeWeightException {
        double[] ddot = new double[4];
        double[] rotH = new double[5];
        double[] rowFreq = new double[1];
        double[] rowWeight = new double[1];
        int[] status = new int[1];

        int yLen = yWork[0].length;
        int rLen = rMat.length;
        boolean error = false;

        // Every check only sets error, and the method returns before touching R when any failed,
        // so a bad argument leaves the factor as it was.
        if (code < 0 || code > 3) error = true;
        if (nCols < 0) error = true;
        if (nFixed < 0 || nFixed > 1) error = true;
        if (freqColumn < 0) error = true;
        if (nCols > 0 && nCols < freqColumn) error = true;
        if (weightColumn < 0) error = true;
        if (nCols > 0 && nCols < weightColumn) error = true;
        if (dropChk < 0.0D || dropChk > 1.0D) error = true;
        if (nFixed == 0) {
            if (rowWeightCodeFlag != 0) error = true;
        } else {
            if (rowWeightCodeFlag < 0 || rowWeightCodeFlag > 1) error = true;
        }
        if (Math.abs(nRows) < 0) error = true;
        if (ldx < Math.abs(nRows)) error = true;
        if (ldx < 1) error = true;
        // A positive count lists 1-based column numbers in freeCols or depCols. A negative count
        // takes the first |count| columns of x as independent and the last |count| columns as
        // responses. solve passes -NPARM and -1, so the residual in the last column is the
        // response.
        int nFree = Math.abs(nFreeSigned);
        int nDep = Math.abs(nDepSigned);

        // yw1 and yw2 hold one column of yWork so that rotm, which works on flat arrays, can
        // rotate it.
        double[] yw1 = new double[nDep];
        double[] yw2 = new double[nDep];

        // At least one response column is required; nDep 0 is reported as an error.
        if (nDep > 0) {
            if (nFixed + nFree < 0) error = true;
            if (yLen < nFixed + nFree) error = true;
            if (yLen < 1) error = true;
            if (rLen < nFixed + nFree) error = true;
            if (rLen < 1) error = true;
            if (nDep < 0) error = true;
            if (ldSS < nDep) error = true;
            if (ldSS < 1) error = true;
        } else {
            error = true;
        }

        // These loops run only for positive counts; solve's negative counts skip them.
        for (int nf = 0; nf < nDepSigned; ++nf) {
            if (depCols[nf] <= 0 || depCols[nf] > nCols) error = true;
        }
        for (int nf = 0; nf < nFreeSigned; ++nf) {
            if (freeCols[nf] <= 0 || freeCols[nf] > nCols) error = true;
        }
        if (error) {
            return error;
        }
        if (!error) {
            int nDepSigned2 = Math.abs(nDepSigned);
            int nFreeSigned2 = Math.abs(nFreeSigned);
            int nTotSigned2 = nFixed + nFreeSigned2;
            double[] y1 = new double[NPARM];
            double[] y2 = new double[NPARM];
            // nStopFixed is the 1-based first free column and nTotSigned the 1-based position of
            // the first response in work; with solve's counts nTotSigned is NPARM + 1.
            int nStopFixed = nFixed + 1;
            int nTotSigned = nTotSigned2 + 1;
            // The drop test below compares squared quantities, so the tolerance is squared once
            // here.
            double chopSquared = dropChk * dropChk;
            // Code 0 or 1 starts a new factor: R, y and SS are zeroed, XMIN and XMAX become NaN so
            // the first used row sets them, and every d1m factor becomes 1.
            if (code <= 1) {
                ICALL = 1;
                NDROP[0] = 0;
                dfError[0] = 0.0D;
                for (int nf = 0; nf < nTotSigned2; ++nf) {
                    for (int ncPointer = 0; ncPointer < nTotSigned2; ++ncPointer) {
                        rMat[nf][ncPointer] = 0.0D;
                    }
                }
                for (int nf = 0; nf < nDepSigned2; ++nf) {
                    for (int ncPointer = 0; ncPointer < nTotSigned2; ++ncPointer) {
                        yWork[nf][ncPointer] = 0.0D;
                    }
                }
                for (int nf = 0; nf < nDepSigned2; ++nf) {
                    for (int ncPointer = 0; ncPointer <= nf; ++ncPointer) {
                        SS[nf][ncPointer] = 0.0D;
                    }
                }
                for (int nf = 0; nf < nTotSigned2; ++nf) {
                    XMIN[nf] = Double.NaN;
                    XMAX[nf] = Double.NaN;
                    d1m[nf] = 1.0D;
                }
            } else {
                ++ICALL;
            }
            int nIIStart;
            int nIncrement;
            // A negative nRows removes rows (nIncrement -1) instead of adding them; solve only
            // ever passes 1 or 0.
            if (nRows < 0) {
                nIIStart = -nRows;
                nIncrement = -1;
            } else {
                nIIStart = nRows;
                nIncrement = 1;
            }
            int iStartRow;
            // Flag 1 handles a leading fixed column by running sums and is only allowed with
            // nFixed 1; solve passes 0, so rotations start at column 0.
            if (rowWeightCodeFlag == 0) iStartRow = 1; else iStartRow = 2;
            for (int ii = 0; ii < nIIStart; ++ii) {
                // status is 1 for a zero frequency and 2 for a missing frequency or weight. Either way
                // the row is skipped, and only code 2 counts it in NDROP.
                l_c1wfr(code, ICALL, x, ldx, ii, nIncrement, freqColumn, weightColumn, Double.NaN, NDROP, rowFreq, rowWeight, status);
                if (status[0] == 3) {
                    return true;
                }
                if (status[0] != 2 && status[0] != 1) {
                    // With a negative free count the first |count| columns of row ii are copied;
                    // ldx is the stride between columns of x.
                    if (nFixed == 1) work[0] = 1.0D;
                    for (int i = 0; i < nFreeSigned; ++i) {
                        work[nFixed + i] = x[(freeCols[i] - 1) * ldx + ii];
                    }
                    for (int i = 0; i < -nFreeSigned; ++i) {
                        work[nFixed + i] = x[i * ldx + ii];
                    }
                    // A NaN regressor drops the row and moves NDROP by nIncrement.
                    int nSETROW = -1;
                    for (int i = nStopFixed - 1; i < nStopFixed - 1 + nFreeSigned2; ++i) {
                        if (Double.isNaN(work[i])) {
                            nSETROW = i;
                        }
                    }
                    if (nSETROW > -1) {
                        NDROP[0] += nIncrement;
                    } else {
                        // Response values go right after the regressors; for solve's nDepSigned of
                        // -1 the one loop pass copies the last column of x, the residual, into
                        // work[NPARM].
                        int i = nTotSigned;
                        for (int j = 0; j < nDepSigned; ++j) {
                            work[i - 1] = x[(depCols[j] - 1) * ldx + ii];
                            ++i;
                        }
                        for (int j = nDepSigned + 1; j <= 0; ++j) {
                            work[i - 1] = x[(nCols + j - 1) * ldx + ii];
                            ++i;
                        }
                        int kk = -1;
                        for (int k = nTotSigned - 1; k < nTotSigned - 1 + nDepSigned2; ++k) {
                            if (Double.isNaN(work[k])) {
                                kk = k;
                            }
                        }
                        if (kk > -1) {
                            NDROP[0] += nIncrement;
                        } else {
                            // dfError collects the frequencies of used rows; once the rank is
                            // subtracted it is the error degrees of freedom. Example: 10 rows of
                            // frequency 1 and rank 3 give 7.
                            dfError[0] += rowFreq[0];
                            // Adding rows widens each column's range, with the first used row
                            // setting both bounds; the range later tells the closing call which
                            // columns are constant.
                            if (nIncrement == 1) {
                                if (nTotSigned2 > 0 && Double.isNaN(XMIN[0])) {
                                    for (int k = 0; k < nTotSigned2; ++k) {
                                        XMIN[k] = work[k];
                                        XMAX[k] = work[k];
                                    }
                                }
                                for (int k = 0; k < nTotSigned2; ++k) {
                                    double xval = work[k];
                                    if (xval < XMIN[k]) {
                                        XMIN[k] = xval;
                                    }
                                    if (xval > XMAX[k]) {
                                        XMAX[k] = xval;
                                    }
                                }
                            } else {
                                for (int k = nStopFixed - 1; k < nTotSigned2; ++k) {
                                    double xval = work[k];
                                    if (xval == XMIN[k]) {
                                        Messages.throwIllegalArgumentException("com.telvovio.stat", "NonlinearRegression.downdateXMIN",
                                        new Object[] {new Integer(k), new Double(xval)});
                                    }
                                    if (xval == XMAX[k]) {
                                        Messages.throwIllegalArgumentException("com.telvovio.stat", "NonlinearRegression.downdateXMAX",
                                        new Object[] {new Integer(k), new Double(xval)});
                                    }
                                }
                            }
                            // A zero weight leaves R unchanged, but the row's frequency is already
                            // counted in dfError.
                            if (rowWeight[0] != 0.0D) {
                                // The row enters R with weight times frequency; a frequency of 2
                                // and a weight of 0.5 count like one unit row.
                                double sw = rowWeight[0] * rowFreq[0];
                                if (rowWeightCodeFlag == 1) {
                                    double sg = rMat[0][0];
                                    rMat[0][0] = sg + sw;
                                    if (nFreeSigned2 > 0) {
                                        BLAS.axpy(nFreeSigned2, sw, work, 1, 1, rMat[1], 0, 1);
                                    }
                                    BLAS.axpy(nDepSigned2, sw, work, nTotSigned - 1, 1, yWork[0], 0, 1);
                                    if (rMat[0][0] == 0.0D) {
                                        continue;
                                    }
                                    d1m[0] = 1.0D / rMat[0][0];
                                    if (nFreeSigned2 > 0) {
                                        BLAS.axpy(nFreeSigned2, -d1m[0], rMat[1], 0, 1, work, 1, 1);
                                    }
                                    BLAS.axpy(nDepSigned2, -d1m[0], yWork[0], 0, 1, work, nTotSigned - 1, 1);
                                    if (sg == 0.0D) {
                                        continue;
                                    }
                                    sw = sw * rMat[0][0] / sg;
                                }
                                // Each pass folds work[n] into diagonal n with a modified Givens
                                // rotation that BLAS.rotmg builds from d1m[n], the row weight sw,
                                // R(n, n) and work[n]; the same rotation is applied to the
                                // response entries and to the rest of row n, and sw carries the
                                // updated weight to the next column.
                                for (int n = iStartRow - 1; n < nTotSigned2; ++n) {
                                    ddot[0] = d1m[n];
                                    ddot[1] = sw;
                                    ddot[2] = rMat[n][n];
                                    ddot[3] = work[n];
                                    BLAS.rotmg(ddot, rotH);
                                    d1m[n] = ddot[0];
                                    sw = ddot[1];
                                    rMat[n][n] = ddot[2];
                                    for (int nf = 0; nf < nDepSigned2; ++nf) {
                                        yw1[nf] = yWork[nf][n];
                                    }
                                    rotm(nDepSigned2, yw1, 0, 1, work, nTotSigned - 1, 1, rotH);
                                    for (int nf = 0; nf < nDepSigned2; ++nf) {
                                        yWork[nf][n] = yw1[nf];
                                    }
                                    if (n != nTotSigned2 - 1) {
                                        // Row n of R lies down rMat[n+1..][n], so it is copied to
                                        // a flat array for rotm and copied back.
                                        for (int j = 0; j < NPARM; ++j) {
                                            y1[j] = rMat[j][n];
                                        }
                                        rotm(nTotSigned2 - n - 1, y1, n + 1, 1, work, n + 1, 1, rotH);
                                        for (int j = 0; j < NPARM; ++j) {
                                            rMat[j][n] = y1[j];
                                        }
                                    }
                                }
                                // After the last column, the response entries left in work, times
                                // sw, add to the lower triangle of SS, the residual sums of
                                // squares and cross products.
                                int jj = nTotSigned - 1;
                                for (int n = 0; n < nDepSigned2; ++n) {
                                    int i1 = nTotSigned - 1;
                                    for (int j = 0; j <= n; ++j) {
                                        SS[n][j] = SS[n][j] + work[i1] * sw * work[jj];
                                        ++i1;
                                    }
                                    ++jj;
                                }
                            }
                        }
                    }
                }
            }
            // Codes 0 and 3 close the factor: weak or redundant columns are dropped, the system is
            // solved and the scaling is folded into R.
            if (code == 0 || code == 3) {
                int nConstant = 0;
                for (int n = 0; n < nTotSigned2; ++n) {
                    int dropColumn = 0;
                    // A column with varying values goes through the tolerance test; a constant
                    // column is dropped if it is all zeros, and of the nonzero constant columns
                    // only the first is kept, so two Jacobian columns both constantly 2 keep the
                    // first and drop the second.
                    if (Double.isNaN(XMIN[n]) || Double.isNaN(XMAX[n]) || XMIN[n] != XMAX[n]) {
                        if (n >= nStopFixed) {
                            double r3 = BLAS.xyz(n - nFixed, rMat[n], nStopFixed - 1, 1, d1m, nStopFixed - 1, 1, rMat[n], nStopFixed - 1, 1);
                            // The test weighs d1m[n] R(n, n)^2 against dropChk squared times r3,
                            // which BLAS.xyz builds from column n above the diagonal and the d1m
                            // factors; with dropChk 0.01 the column goes when the first is at most
                            // 1e-4 of r3. Column 0 never reaches this test.
                            if (d1m[n] * rMat[n][n] * rMat[n][n] <= chopSquared * r3) {
                                dropColumn = 1;
                            }
                        }
                    } else if (XMIN[n] == 0.0D) {
                        dropColumn = 1;
                    } else if (++nConstant > 1) {
                        dropColumn = 1;
                    }
                    if (dropColumn == 1) {
                        // Each rotation eliminates row n's entry in column k into row k and
                        // rotates the rest of both rows and the responses alike, so what row n
                        // held is passed on to later rows before it is cleared.
                        for (int k = n + 1; k < nTotSigned2; ++k) {
                            ddot[0] = d1m[k];
                            ddot[1] = d1m[n];
                            ddot[2] = rMat[k][k];
                            ddot[3] = rMat[k][n];
                            BLAS.rotmg(ddot, rotH);
                            d1m[k] = ddot[0];
                            d1m[n] = ddot[1];
                            rMat[k][k] = ddot[2];
                            for (int nf = 0; nf < nDepSigned2; ++nf) {
                                yw1[nf] = yWork[nf][k];
                            }
                            for (int nf = 0; nf < nDepSigned2; ++nf) {
                                yw2[nf] = yWork[nf][n];
                            }
                            rotm(nDepSigned2, yw1, 0, 1, yw2, 0, 1, rotH);
                            for (int nf = 0; nf < nDepSigned2; ++nf) {
                                yWork[nf][k] = yw1[nf];
                            }
                            for (int nf = 0; nf < nDepSigned2; ++nf) {
                                yWork[nf][n] = yw2[nf];
                            }
                            if (k != nTotSigned2) {
                                for (int j = 0; j < NPARM; ++j) {
                                    y1[j] = rMat[j][k];
                                }
                                for (int j = 0; j < NPARM; ++j) {
                                    y2[j] = rMat[j][n];
                                }
                                rotm(nTotSigned2 - k - 1, y1, k + 1, 1, y2, k + 1, 1, rotH);
                                for (int j = 0; j < NPARM; ++j) {
                                    rMat[j][k] = y1[j];
                                }
                                for (int j = 0; j < NPARM; ++j) {
                                    rMat[j][n] = y2[j];
                                }
                            }
                        }
                        // The response left in row n is no longer explained by any column, so its
                        // weighted square joins SS.
                        for (int k = 0; k < nDepSigned2; ++k) {
                            for (int i1 = 0; i1 <= k; ++i1) {
                                SS[k][i1] += yWork[i1][n] * d1m[n] * yWork[k][n];
                            }
                        }
                        for (int k = 0; k < nDepSigned2; ++k) {
                            yWork[k][n] = 0.0D;
                        }
                        // Clearing row n leaves a zero diagonal, which girts counts as a lost rank
                        // and solves as a zero coefficient.
                        for (int k = n; k < nTotSigned2; ++k) {
                            rMat[k][n] = 0.0D;
                        }
                    }
                }
                // girts writes the solution over yWork and counts the nonzero diagonals as the
                // rank.
                error = girts(nTotSigned2, rMat, rLen, nDepSigned2, yWork, yLen, 1, rank, yWork, yLen, rMat, rLen);
                // Each estimated parameter costs one degree of freedom: 3 observations of
                // frequency 1 with rank 3 leave 0 and print the warning.
                dfError[0] -= (double) rank[0];
                if (dfError[0] <= 0.0D) {
                    Warning.print(this, "com.telvovio.stat", "NonlinearRegression.moreObservationsNeeded", new Object[] {new Double(dfError[0])});
                }
                // Folding sqrt(d1m[n]) into row n turns the modified Givens form into an ordinary
                // R, with copysign making each diagonal nonnegative: R(n, n) = -3 with d1m 4 gives
                // a factor of -2 and a diagonal of 6. The solution from girts stays valid because
                // row n of R and y[n] share the factor d1m[n].
                for (int n = 0; n < nTotSigned2; ++n) {
                    d1m[n] = IEEE.copysign(Math.sqrt(d1m[n]), rMat[n][n]);
                }
                for (int n = 0; n < nTotSigned2; ++n) {
                    for (int i = n; i < nTotSigned2; ++i) {
                        rMat[i][n] = rMat[i][n] * d1m[n];
                    }
                }
                for (int n = 0; n < nTotSigned2; ++n) {
                    d1m[n] = 1.0D;
                }
            }
            // The upper triangle of SS is filled from the lower so callers can read it as a full
            // symmetric matrix.
            if (nDepSigned2 > 0) {
                for (int k = 0; k < nDepSigned2; ++k) {
                    for (int i = k + 1; i < nDepSigned2; ++i) {
                        SS[k][i] = SS[i][k];
                    }
                }
            }
        }
        return error;
    }//end dr2ivn

    // Computes the rank of R and solves R * x = y for each column of y.
    private static boolean girts(int nRows, double[][] rMat, int ldx, int nCols, double[][] yWork, int ldy, int nCoefSigned, int[] IRANK, double[][] RS, int ldrs, double[][] DYN1, int lddyn1){
        int nRows4 = nRows;
        int nCols2 = nCols;
        int[] mode = new int[] {0};
        boolean error = false;
        boolean nonzeroInZeroRow = false;

        //Evaluate parameters
        if (nRows < 1 || ldx < nRows || ldx < 1) {
            mode[0] = 1;
        }

        // c1r raises IllegalArgumentException when a row with a zero diagonal has a nonzero entry
        // to its right; its result is what girts returns.
        nonzeroInZeroRow = c1r(nRows4, rMat);

        // Rank is the count of nonzero diagonals: diagonals 4, 0 and 2 give rank 2.
        IRANK[0] = 0;
        for (int j = 0; j < nRows4; ++j) {
            if (rMat[j][j] != 0.D) {
                ++IRANK[0];
            }
        }

        // RS may be the same array as yWork, as it is when dr2ivn calls, and System.arraycopy
        // copies correctly onto itself.
        for (int j = 0; j < nCols2; ++j) {
            System.arraycopy(yWork[j], 0, RS[j], 0, nRows4);
        }

        if (nCoefSigned == 1 || nCoefSigned == 3) {
            // Back substitution by columns from the last row: a zero diagonal forces that
            // coefficient to 0, with a warning if y was nonzero there; otherwise the solved value
            // times the part of column i above the diagonal, rMat[i][0..i-1], is subtracted from
            // the earlier entries.
            if (IRANK[0] < nRows4) {
                for (int j = 0; j < nCols2; ++j) {
                    for (int i = nRows4 - 1; i >= 0; i--) {
                        if (rMat[i][i] == 0.D) {
                            if (RS[j][i] != 0.D) {
                                Warning.print((Object)null, "com.telvovio.stat", "NonlinearRegression.ToleranceInconsistent", new Object[] {new Integer(i), new Integer(j), new Double(RS[j][i])});
                            }
                            RS[j][i] = 0.D;
                        } else {
                            RS[j][i] /= rMat[i][i];
                            BLAS.axpy(i, -RS[j][i], rMat[i], 0, 1, RS[j], 0, 1);
                        }
                    }
                }
            } else {
                // With full rank the ordinary upper triangular solve is used on each response
                // column.
                for (int j = 0; j < nCols2; ++j) {
                    l_trsv('U', 'N', 'N', nRows4, rMat, ldx, RS[j], 0, 1);
                }
            }
        }
        return nonzeroInZeroRow;
    } //end girts

    /**
     * Scans each row whose diagonal is zero and raises IllegalArgumentException at the first
     * nonzero entry to its right.
     */
    private static boolean c1r(int nRows, double[][] rMat) {
        boolean nonzeroInZeroRow = false;
        for (int i = 0; i < nRows; ++i) {
            if (rMat[i][i] == 0.D) {
                for (int j = i + 1; j < nRows; ++j) {
                    if (rMat[i][j] != 0.D) {
                        Messages.throwIllegalArgumentException("com.telvovio.stat", "NonlinearRegression.RmnElmntsNotZero", null);
                        nonzeroInZeroRow = true;
                    }
                }
            }
        }
        return nonzeroInZeroRow;
    }//end c1r


    /*
    	Solves a triangular system A x = b
    */
    private static void l_trsv(char uplo, char trans, char diag, int nRows, double[][] a, int ldx, double[] x, int xOffset, int xIndex)
    {
        // Only the upper triangular case with a positive stride is handled; a lower request
        // returns with x unchanged.
        double[] helpColumn = new double[nRows];

        if (nRows == 0)
            return;

        boolean nonUnit = false;
        if (diag == 'N' || diag == 'n')
            nonUnit = true;

        boolean upper = false;
        if (uplo == 'U' || uplo == 'u')
            upper = true;

        boolean forward = true;
        if (trans == 'T' || trans == 't' || trans == 'C' || trans == 'c')
            forward = false;

        // Without transpose the solve runs from the last row up: x[i-1] loses the dot product of
        // row i-1, read as a[i..][i-1], with the solved tail, then is divided by a[i-1][i-1]
        // unless diag is 'U'. R = [[2, 1], [0, 4]] and b = (4, 8) give x1 = 2, then x0 = (4 - 1 *
        // 2) / 2 = 1.
        if (upper) {
            if (!forward) {
                if (xIndex > 0) {
                    int index2 = 0;
                    for (int i = 0; i < nRows; ++i) {
                        x[index2] -= BLAS.dot(i, a[i], 0, 1, x, xOffset, xIndex);
                        if (nonUnit)
                            x[index2] /= a[i][0];
                        index2 += xIndex;
                    }
                }
            } else if (xIndex > 0) {
                int index2 = (nRows - 1) * xIndex;
                for (int i = nRows; i >= 1; i--) {
                    if (i < nRows) {
                        for (int j = 0; j < nRows; ++j)
                            helpColumn[j] = a[j][i - 1];
                        x[index2] -= BLAS.dot(nRows - i, helpColumn, i, 1, x, index2 + xIndex, xIndex);
                        for (int j = 0; j < nRows; ++j)
                            a[j][i - 1] = helpColumn[j];
                    }
                    if (nonUnit)
                        x[index2] /= a[i - 1][i - 1];
                    index2 -= xIndex;
                }
            }
        }
    }//end l_trsv

    //l_ger
    private void l_ger(int nRows2, int m, double a, double[] x, int xOffset, int xIndex, double[] y, int yOffset, int yIndex, double[] a2,
            int aOffset, int ldx) {

        // Adds a times x times y transposed to a2, stored column by column with column j starting
        // ldx entries after column j - 1; an empty shape or a zero multiplier changes nothing.
        if (nRows2 == 0 || m == 0 || a == 0.D) {
            return;
        }

        // A negative y stride starts at the far end of y: m = 3 and yIndex = -1 start at position
        // 3 and move back.
        int jx = 1;
        if (yIndex < 0) {
            jx = (-m + 1) * yIndex + 1;
        }

        int jy = 1;
        for (int j = 1; j <= m; ++j) {
            BLAS.axpy(nRows2, a * y[yOffset + jx - 1], x, xOffset, xIndex, a2, aOffset + jy - 1, 1);
            jx += yIndex;
            jy += ldx;
        }
    }//end l_ger


    /**
     * status is 0 for a usable row, 1 for a zero frequency and 2 when the frequency or weight is
     * NaN; a NaN row adds nIncrement to ndrop once. A missing frequency or weight column means 1.
     */
    private void l_c1wfr(int iErrorProc, int iCall, double[] x, int ldx, int iIndex, int nIncrement, int freqColumn, int weightColumn, double ddf1, int[] ndrop, double[] rowFreq, double[] rowWeight, int[] status) throws NegativeFreqException, NegativeWeightException {

        status[0] = 0;
        //eprocessfreq
        if (freqColumn > 0) {
            rowFreq[0] = x[(freqColumn - 1) * ldx + iIndex];
            if (Double.isNaN(rowFreq[0])) {
                ndrop[0] += nIncrement;
                status[0] = 2;
            } else if (rowFreq[0] == 0.D) {
                status[0] = 1;
                return;
            }
        }
        // A NaN weight is counted in ndrop only when a NaN frequency has not already counted the
        // row.
        if (weightColumn > 0) {
            rowWeight[0] = x[ldx * (weightColumn - 1) + iIndex];
            if (Double.isNaN(rowWeight[0]) && status[0] != 2) {
                ndrop[0] += nIncrement;
                status[0] = 2;
            }
        }
        //eweighte
        if (freqColumn > 0) {
            // A negative frequency or weight aborts with an exception carrying nIncrement, the
            // call count when the code is positive (0 otherwise), and the value; NaN values skip
            // this test because they were already flagged.
            if (!Double.isNaN(rowFreq[0]) && rowFreq[0] < 0.D) {
                if (iErrorProc > 0) {
                    throw new NegativeFreqException(nIncrement, iCall, rowFreq[0]);
                }
                throw new NegativeFreqException(nIncrement, 0, rowFreq[0]);
            }
        } else {
            rowFreq[0] = 1.D;
        }
        // When rows are being removed the frequency is negated, so dfError in dr2ivn subtracts it.
        if (nIncrement == -1) {
            rowFreq[0] = -rowFreq[0];
        }
        if (weightColumn > 0) {
            if (!Double.isNaN(rowWeight[0]) && rowWeight[0] < 0.D) {
                if (iErrorProc > 0) {
                    throw new NegativeWeightException(nIncrement, iCall, rowWeight[0]);
                }
                throw new NegativeWeightException(nIncrement, 0, rowWeight[0]);
            }
        } else {
            rowWeight[0] = 1.D;
        }
    }//end l_c1wfr

    // Tests for termination of the iteration.
    private boolean dr4lin(int nParms, double[] theta2, double[] step, double sse, double[] gradient, double[] xScale, int[] convCode, int nIterTotal, int[] fcn, int[] jac, int nJac2, boolean[] maxStepTaken)
            throws TooManyIterationsException{

        // Tests run in a fixed order and the first that applies wins. First SSE at most AFTOL,
        // then scaled gradient at most GRADTL. After the first iteration come the scaled step,
        // codes 2 and 3 from dr6lin, the iteration limit and five maximum-length steps. convCode -999
        // means stop; the result is true only when a warning was printed, which also stops solve.
        boolean warned = false;

        // Test for successful termination
        if (sse <= AFTOL) {
            convCode[0] = -999;
        } else {
            // eps is replaced by 1 / big if big * eps falls below 1, so dividing by eps cannot
            // overflow.
            double maxRelGrad = 0.D;
            double eps = 2.2250738585072014E-308D;
            double big = Double.MAX_VALUE;
            if (big * eps < 1.D) {
                eps = 1.D / big;
            }
            for (int i = 0; i < nParms; ++i) {
                double relGrad;
                // Below eps the SSE is left out of the quotient to avoid a huge result; gradient
                // 0.5, theta 2, scale 1 and SSE 100 give 0.5 * 2 / 100 = 0.01.
                if (sse <= eps) {
                    relGrad = Math.abs(gradient[i]) * Math.max(Math.abs(theta2[i]), 1.D / xScale[i]);
                } else {
                    relGrad = Math.abs(gradient[i]) * Math.max(Math.abs(theta2[i]), 1.D / xScale[i]) / sse;
                }
                maxRelGrad = Math.max(relGrad, maxRelGrad);
            }

            if (maxRelGrad <= GRADTL) {
                convCode[0] = -999;
            } else if (nIterTotal == 0) {
                // On the first call NMAXS starts over, and the step tests are skipped because no
                // step has been taken.
                NMAXS = 0;
            } else {
                double maxRelStep = 0.D;
                for (int i = 0; i < nParms; ++i) {
                    // Each step is measured against max(|theta|, 1 / scale): a step of 0.001 at
                    // theta 4 gives 0.00025.
                    maxRelStep = Math.max(Math.abs(step[i]) / Math.max(Math.abs(theta2[i]), 1.D / xScale[i]), maxRelStep);
                }

                if (maxRelStep <= STEPTL) {
                    convCode[0] = -999;
                    INFO = 1;
                    warned = true;
                    Warning.print(this, "com.telvovio.stat", "NonlinearRegression.StepTolerance", null);
                } else if (convCode[0] == 2) {
                    INFO = 2;
                    warned = true;
                    Warning.print(this, "com.telvovio.stat", "NonlinearRegression.RelTolerance", null);
                } else if (convCode[0] == 3) {
                    INFO = 3;
                    warned = true;
                    Warning.print(this, "com.telvovio.stat", "NonlinearRegression.Noncritical", null);
                } else {
                    // The limit is checked only after the stopping tests fail; with the default
                    // MXITER of 100, iteration 101 throws.
                    if (nIterTotal > MXITER) {
                        int failed = 1;
                        throw new TooManyIterationsException();
                    }
                    // Only steps that dr6lin marked as at least 0.99 of the maximum are counted,
                    // and the warning fires at the fifth.
                    if (maxStepTaken[0]) {
                        ++NMAXS;
                        if (NMAXS == 5) {
                            INFO = 4;
                            warned = true;
                            Warning.print(this, "com.telvovio.stat", "NonlinearRegression.MaxStepsize", null);
                        }
                    }
                }
            }
        }
        return warned;
    }//end dr4lin

    // Chooses the step: the Gauss-Newton step if it lies inside the trust region,
    // otherwise a Levenberg-Marquardt step whose length matches the trust region radius.
    private void dr5lin(int nParmFit2, double[] gradient, double[][] r, int ldr, int[] perm, double[] xScale, double[] qtb, double xMaxStepLimit, double[] radius, double[] lambda, boolean[] newJacobian, double[] step, double[] gnStep, boolean[] newtonTaken, double[] sdiag, double[] wa1, double[] wa2){
        // tiny is replaced by 1 / big if big * tiny falls below 1, so divisions by values above
        // tiny cannot overflow.
        double tiny = 2.2250738585072014E-308D;
        double big = Double.MAX_VALUE;
        if (big * tiny < 1.0D) {
            tiny = 1.0D / big;
        }
        double eps = 2.220446049250313E-16D;
        // Initial trust region radius from the Cauchy step.
        if (radius[0] == -999.0D) {
            lambda[0] = 0.0D;
            // The Cauchy radius is |D^-1 g|^3 / |R D^-2 g|^2: gNorm 2 and rgNorm 4 give 2 / 4 * 2
            // / 4 * 2 = 0.5, then capped by the maximum step.
            for (int i = 0; i < nParmFit2; ++i) {
                wa1[i] = gradient[i] / xScale[i];
            }
            double gNorm = BLAS.nrm2(nParmFit2, wa1, 0);
            for (int i = 0; i < nParmFit2; ++i) {
                double sum = 0.0D;
                for (int j = 0; j < nParmFit2; ++j) {
                    int jp = perm[j];
                    sum += r[j][i] * gradient[jp] / (xScale[jp] * xScale[jp]);
                }
                wa1[i] = sum;
            }
            double rgNorm = BLAS.nrm2(nParmFit2, wa1, 0);
            // When R times the scaled gradient is negligible the radius falls back to gNorm to the
            // power 1.5.
            if (rgNorm <= tiny) {
                radius[0] = gNorm * Math.sqrt(gNorm);
            } else {
                radius[0] = gNorm / rgNorm;
                radius[0] *= gNorm;
                radius[0] /= rgNorm;
                radius[0] *= gNorm;
            }
            // The first radius never exceeds the maximum step length.
            radius[0] = Math.min(radius[0], xMaxStepLimit);
        }
        // newJacobian marks a fresh factorization. The step in gnStep is negated in place, and the
        // Gauss-Newton length and scaled gradient norm are computed only then.
        if (newJacobian[0]) {
            BLAS.scal(nParmFit2, -1.0D, gnStep, 0);
            // NSING stays nParmFit2 only if no diagonal of R is zero; a zero at index 2 leaves 1,
            // which makes the lower bound for lambda 0 below.
            NSING = nParmFit2;
            for (int i = 0; i < nParmFit2; ++i) {
                if (r[i][i] == 0.0D && NSING == nParmFit2) {
                    NSING = i - 1;
                }
            }
            for (int i = 0; i < nParmFit2; ++i) {
                wa1[i] = gnStep[i] * xScale[i];
            }
            // GNLENG is the scaled length of the Gauss-Newton step and SGNORM the inversely scaled
            // gradient norm; both last until R changes.
            GNLENG = BLAS.nrm2(nParmFit2, wa1, 0);
            for (int i = 0; i < nParmFit2; ++i) {
                wa1[i] = gradient[i] / xScale[i];
            }
            SGNORM = BLAS.nrm2(nParmFit2, wa1, 0);
        }
        double upperFactor = 1.5D;
        double lowerFactor = 0.75D;
        // A Gauss-Newton step up to 1.5 times the radius is taken whole, and the radius shrinks to
        // its length so the next update starts from the step actually taken.
        if (GNLENG <= upperFactor * radius[0]) {
            newtonTaken[0] = true;
            System.arraycopy(gnStep, 0, step, 0, nParmFit2);
            lambda[0] = 0.0D;
            radius[0] = Math.min(radius[0], GNLENG);
        } else {
            newtonTaken[0] = false;
            // The previous call's PHI, PHIP and DELTAP correct lambda for the change in radius
            // before the new search.
            if (lambda[0] > 0.0D) { // Update lambda
                lambda[0] -= (PHI + DELTAP) / radius[0] * ((DELTAP - radius[0] + PHI) / PHIP);
            }
            // PHI is positive here, because the Gauss-Newton step is longer than the radius.
            PHI = GNLENG - radius[0];
            double lambdaLow;
            // With full rank the lower bound is a Newton step on phi at lambda 0, -PHI / PHIPI,
            // where PHIPI = -|R^-T D^2 gn|^2 / GNLENG comes from du12sf and is kept until R
            // changes.
            if (NSING == nParmFit2) {
                if (newJacobian[0]) {
                    newJacobian[0] = false;
                    for (int i = 0; i < nParmFit2; ++i) {
                        int ip = perm[i];
                        wa1[i] = xScale[ip] * xScale[ip] * gnStep[ip];
                    }
                    du12sf(nParmFit2, r, ldr, wa1, wa1);
                    PHIPI = -Math.pow(BLAS.nrm2(nParmFit2, wa1, 0), 2.0D) / GNLENG;
                }
                lambdaLow = -PHI / PHIPI;
            } else {
                newJacobian[0] = false;
                lambdaLow = 0.0D;
            }
            // Any lambda of at least SGNORM / radius gives a step no longer than the radius, so
            // this bounds the search from above.
            double lambdaHigh = SGNORM / radius[0];
            int done = 0;
            while (done == 0) {
                // A lambda outside the bracket restarts at the geometric mean of the bounds, but
                // not below 0.001 of the upper bound: bounds 0 and 10 give 0.01.
                if (lambda[0] < lambdaLow || lambda[0] > lambdaHigh) {
                    lambda[0] = Math.max(Math.sqrt(lambdaLow * lambdaHigh), 0.001D * lambdaHigh);
                }
                // wa1 becomes sqrt(lambda) times the scales, the diagonal that du11sf adds to R
                // before solving for the step.
                BLAS.dvcal(nParmFit2, Math.sqrt(lambda[0]), xScale, 0, 1, wa1, 0, 1);
                du11sf(nParmFit2, r, perm, wa1, qtb, step, sdiag, wa2);
                BLAS.scal(nParmFit2, -1.0D, step, 0);
                for (int i = 0; i < nParmFit2; ++i) {
                    wa2[i] = step[i] * xScale[i];
                }
                double stepNorm = BLAS.nrm2(nParmFit2, wa2, 0);
                // phi is the scaled step length minus the radius; the search aims to bring it near
                // zero.
                PHI = stepNorm - radius[0];
                // The scaled step, permuted and solved against the updated factor (sdiag on the
                // diagonal, rows of r after it), gives PHIP = -|w|^2 / stepNorm, the slope of phi
                // in lambda.
                for (int i = 0; i < nParmFit2; ++i) {
                    int ip = perm[i];
                    wa1[i] = xScale[ip] * wa2[ip];
                }
                for (int i = 0; i < nParmFit2; ++i) {
                    if (Math.abs(sdiag[i]) >= tiny) {
                        wa1[i] /= sdiag[i];
                    }
                    if (nParmFit2 != i - 1) {
                        BLAS.axpy(nParmFit2 - i - 1, -wa1[i], r[i], i + 1, 1, wa1, i + 1, 1);
                    }
                }
                PHIP = -Math.pow(BLAS.nrm2(nParmFit2, wa1, 0), 2.0D) / stepNorm;
                // A step between 0.75 and 1.5 times the radius is accepted, so radius 2 accepts
                // lengths 1.5 to 3; a bracket narrower than eps * max(1, lambdaHigh) also ends the
                // search.
                if (stepNorm >= lowerFactor * radius[0] && stepNorm <= upperFactor * radius[0] || lambdaHigh - lambdaLow <= eps * Math.max(1.0D, lambdaHigh)) {
                    done = 1;
                    continue;
                }
                // The bracket tightens from the Newton estimate, a step shorter than the radius
                // lowers the upper bound, and lambda takes a Newton step on phi.
                lambdaLow = Math.max(lambdaLow, lambda[0] - PHI / PHIP);
                if (PHI < 0.0D) {
                    lambdaHigh = lambda[0];
                }
                lambda[0] -= stepNorm / radius[0] * (PHI / PHIP);
            }
        }
        // DELTAP keeps the radius for the lambda correction at the start of the next call.
        DELTAP = radius[0];
    }//end DR5Lin

    // Evaluates the trial point and decides whether to accept the step and how to
    // update the trust region radius.
    private void dr6lin(Function function, int nparm, double[] point, double sse, double[] gradient, double[][] r ,int ldr, double[] step, double[] scale, boolean[] newtonTaken, double maxStep, double[] radius, int[] retCode, double[] savedPoint, double[] trialPoint, double[] trialSSE,  boolean[] maxStepTaken, int[] nfev){
        // alpha is the fraction of the first-order decrease the actual decrease must reach. Codes
        // left in retCode: 0 accept, 1 step too small and point reset, 2 relative reduction met, 3
        // false convergence, 4 retry with a smaller radius, 5 accepted but retry with a doubled
        // radius. solve keeps calling while the code is 4 or more.
        double alpha = 1.0E-4D;
        double[] spare = new double[2];
        double[] trialResid = new double[1];
        double[] trialFreq = new double[1];
        double[] trialWeight = new double[1];
        // prevSSE is read only after a code 5 call; otherwise it is set to 0 below.
        double prevSSE = FPNRMP;
        maxStepTaken[0] = false;
        // trialPoint first holds the scaled step so its length can be taken, then is overwritten
        // with the trial point.
        for (int i = 0; i < nparm; ++i) {
            trialPoint[i] = scale[i] * step[i];
        }
        double stepLength = BLAS.nrm2(nparm, trialPoint, 0);
        for (int i = 0; i < nparm; ++i) {
            trialPoint[i] = point[i] + step[i];
        }
        int obs = -1;
        trialSSE[0] = 0.0D;
        // Only the SSE is needed here, so rows with any NaN value are skipped and no gradient is
        // formed.
        while (true) {
            int pass = 0;
            obs++;
            if (!F.f(trialPoint, obs, trialFreq, trialWeight, trialResid)) {
                break;
            }
            if (!Double.isNaN(trialResid[0]) && !Double.isNaN(trialFreq[0]) && !Double.isNaN(trialWeight[0])) {
                trialSSE[0] += trialFreq[0] * trialWeight[0] * trialResid[0] * trialResid[0];
            }
        }
        nfev[0]++;
        // Both are negative for a good descent step: reduction is the new SSE minus the old, and
        // slope is the gradient times the step.
        double reduction = trialSSE[0] - sse;
        double slope = BLAS.dot(nparm, gradient, 0, 1, step, 0, 1);
        if (retCode[0] != 5) {
            prevSSE = 0.0D;
        }
        // A radius doubled by the previous call is undone: the point saved in savedPoint is restored
        // and the radius halved.
        if (retCode[0] == 5 && (trialSSE[0] >= prevSSE || reduction > alpha * slope)) {
            retCode[0] = 0;
            System.arraycopy(savedPoint, 0, trialPoint, 0, nparm);
            trialSSE[0] = prevSSE;
            radius[0] = 0.5D * radius[0];
        } else if (reduction >= alpha * slope) {
            double relStep = 0.0D;
            for (int i = 0; i < nparm; ++i) {
                relStep = Math.max(relStep, Math.abs(step[i]) / Math.max(Math.abs(trialPoint[i]), 1.0D / scale[i]));
            }
            // A rejected step that is already below the step tolerance ends the search with the
            // point unchanged.
            if (relStep <= STEPTL) {
                retCode[0] = 1;
                System.arraycopy(point, 0, trialPoint, 0, nparm);
            } else {
                retCode[0] = 4;
                double tiny = 2.2250738585072014E-308D;
                double big = Double.MAX_VALUE;
                if (big * tiny < 1.0D) {
                    tiny = 1.0D / big;
                }
                double newRadius;
                // The radius comes from the minimum of a quadratic through the old SSE, the slope
                // and the new SSE: slope -10, reduction 5 and stepLength 2 give 20 / 30, about
                // 0.667.
                if (Math.abs(reduction - slope) > tiny) {
                    newRadius = -slope * stepLength / (2.0D * (reduction - slope));
                } else {
                    newRadius = -slope * stepLength / 2.0D;
                }
                // The new radius is kept within 0.1 to 0.5 of the old, so the 0.667 above becomes
                // 0.5 when the radius was 1.
                if (newRadius < 0.1D * radius[0]) {
                    radius[0] = 0.1D * radius[0];
                } else if (newRadius > 0.5D * radius[0]) {
                    radius[0] = 0.5D * radius[0];
                } else {
                    radius[0] = newRadius;
                }
            }
        } else {
            // Reduction predicted by the quadratic model.
            double predicted = slope;
            // The model change is slope + 0.5 |R s|^2, with R(i, i + k) read from r[i + k][i].
            for (int i = 0; i < nparm; ++i) {
                double sum = 0.0D;
                for (int k = 0; k < nparm - i; ++k) {
                    sum += r[i + k][i] * step[i + k];
                }
                predicted += 0.5D * sum * sum;
            }
            // The model counts as close when it misses the actual change by at most 10 percent.
            int closeToModel = Math.abs(predicted - reduction) <= 0.1D * Math.abs(reduction) ? 1 : 0;
            // The radius is doubled and the point saved for comparison only when no shrink just
            // happened, the model fits or the decrease beat the slope, the step was not
            // Gauss-Newton and the radius is below 0.99 of the maximum.
            if (retCode[0] != 4 && (closeToModel != 0 || reduction <= slope) && !newtonTaken[0] && radius[0] <= 0.99D * maxStep) {
                retCode[0] = 5;
                // savedPoint and FPNRMP let the next call fall back to this point if the larger
                // step does worse.
                System.arraycopy(trialPoint, 0, savedPoint, 0, nparm);
                double savedSSE = trialSSE[0];
                FPNRMP = savedSSE;
                radius[0] = Math.min(2.0D * radius[0], maxStep);
            } else {
                retCode[0] = 0;
                // Steps longer than 0.99 of the maximum are flagged so that dr4lin can count them.
                if (stepLength > 0.99D * maxStep) {
                    maxStepTaken[0] = true;
                }
                // With predicted -10, a change of -0.5 (above -1) halves the radius, -8 (below
                // -7.5) doubles it, and -5 keeps it.
                if (reduction >= 0.1D * predicted) {
                    radius[0] = 0.5D * radius[0];
                } else if (reduction <= 0.75D * predicted) {
                    radius[0] = Math.min(2.0D * radius[0], maxStep);
                }
            }
            // A tiny step whose actual change is far from the model is reported as false
            // convergence, code 3, which replaces any code set above.
            if (reduction > 2.0D * predicted) {
                double relStep = 0.0D;
                for (int k = 0; k < nparm; ++k) {
                    relStep = Math.max(relStep, Math.abs(step[k]) / Math.max(Math.abs(trialPoint[k]), 1.0D / scale[k]));
                }
                if (relStep < FALSTL) {
                    retCode[0] = 3;
                }
            } else if (Math.abs(reduction) <= RFTOL * Math.abs(sse) && Math.abs(predicted) <= RFTOL * Math.abs(sse)) {
                retCode[0] = 2;
            }
        }
    }//end dr6lin

    // Solves the transposed upper triangular system R'x = b by forward substitution.
    private void du12sf(int nParm, double[][] u, int ldu, double[] b, double[] x){
        // Forward substitution from the first row; every diagonal must be nonzero. R(j, i) is
        // held in u[i][j].
        for (int i = 0; i < nParm; i++) {
            // b and x may be the same array, as in dr5lin, since x[i] reads b[i] and only earlier
            // x entries; R = [[2, 1], [0, 4]] and b = (4, 10) give x0 = 2 and x1 = (10 - 1 * 2) /
            // 4 = 2.
            double rtmp = BLAS.dot(i, u[i], 0, 1, x, 0, 1);
            x[i] = (b[i] - rtmp) / u[i][i];
        }
    }//end du12sf

    // Adds the diagonal rows to the factor with plane rotations and solves the
    // permuted triangular system; the solution is stored in x.
    private void du11sf(int iRows, double[][] r, int[] ipvt, double[] diag, double[] qtb, double[] x, double[] sdiag, double[] wa){
        // The factor is mirrored into row order in the upper half of r, which is changed in
        // place. The original diagonal is saved in x and restored row by row, while the
        // updated diagonal goes to sdiag. A zero diag entry adds nothing for that row.
        for (int j = 0; j < iRows; j++) {
            for (int i = j; i < iRows; i++) {
                r[j][i] = r[i][j];
            }
            x[j] = r[j][j];
        }
        System.arraycopy(qtb, 0, wa, 0, iRows);

        // For each row i with a nonzero diag entry, taken through ipvt, a new row holding diag[ip]
        // at position i is eliminated against rows i onward with plane rotations that also update
        // the right side wa.
        for (int i = 0; i < iRows; i++) {
            int ip = ipvt[i];
            if (diag[ip] != 0.D) {
                for (int j = i; j < iRows; j++) {
                    sdiag[j] = 0.D;
                }
                sdiag[i] = diag[ip];
                double qtbpj = 0.D;
                for (int j = i; j < iRows; j++) {
                    if (sdiag[j] != 0.D) {
                        double rotSin;
                        double rotCos;
                        // The tangent or cotangent stays at most 1 in magnitude: r[j][j] = 3 and
                        // sdiag[j] = 4 give sin 0.8 and cos 0.6, and the new diagonal 0.6 * 3 +
                        // 0.8 * 4 = 5.
                        if (Math.abs(r[j][j]) < Math.abs(sdiag[j])) {
                            double cotan = r[j][j] / sdiag[j];
                            rotSin = 0.5D / Math.sqrt(0.25D + 0.25D * cotan * cotan);
                            rotCos = rotSin * cotan;
                        } else {
                            double tan = sdiag[j] / r[j][j];
                            rotCos = 0.5D / Math.sqrt(0.25D + 0.25D * tan * tan);
                            rotSin = rotCos * tan;
                        }
                        r[j][j] = rotCos * r[j][j] + rotSin * sdiag[j];
                        double rtmp = rotCos * wa[j] + rotSin * qtbpj;
                        qtbpj = -rotSin * wa[j] + rotCos * qtbpj;
                        wa[j] = rtmp;
                        int next = j + 1;
                        if (iRows >= next) {
                            for (int k = next; k < iRows; k++) {
                                double rowTmp = rotCos * r[j][k] + rotSin * sdiag[k];
                                sdiag[k] = -rotSin * r[j][k] + rotCos * sdiag[k];
                                r[j][k] = rowTmp;
                            }
                        }
                    }
                }
            }
            // sdiag receives the updated diagonal and r[i][i] gets back the original value saved
            // in x.
            sdiag[i] = r[i][i];
            r[i][i] = x[i];
        }
        //Solve permuted lower triangular system
        int nsing = iRows;
        for (int i = 0; i < iRows; i++) {
            if (sdiag[i] == 0.D && nsing == iRows) nsing = i;
            if (nsing < iRows) wa[i] = 0.D;
        }
        if (nsing >= 1) {
            // Back substitution from row nsing - 1 upward, using row j of r to the right of the
            // diagonal and sdiag[j] as the pivot.
            for (int i1 = 0; i1 <= nsing - 1; i1++) {
                int j = nsing - i1 - 1;
                double sum = 0.D;
                int next = j + 1;
                if (nsing > next)
                    sum = BLAS.dot(nsing - j - 1, r[j], next, wa, next);
                wa[j] = (wa[j] - sum) / sdiag[j];
            }
        }
        //Store the result back permuted
        for (int i = 0; i < iRows; i++) {
            // The solution is returned in the original parameter order through ipvt.
            x[ipvt[i]] = wa[i];
        }
    }//End du11sf

    // Applies a modified Givens rotation.
    private static void rotm(int n,double[] dx,int xOffset,int incx,double[] dy,int yOffset,int incy,double[] param){

        // param holds the BLAS modified-rotation parameters: flag, h11, h21, h12, h22. Flag -2 is
        // the identity and leaves both vectors untouched. Flag 0 assumes unit diagonals, 1 assumes
        // h12 = 1 and h21 = -1, and -1 uses all four.
        double flag = param[0];
        if (n > 0 && flag != -2.D) {
            if (incx == 1 && incy == 1) {
                if (flag == 0.D) {
                    double h12 = param[3];
                    double h21 = param[2];
                    for (int i = 1; i <= n; i++) {
                        double w = dx[i - 1 + xOffset];
                        double z = dy[i - 1 + yOffset];
                        dx[i - 1 + xOffset] = w + z * h12;
                        dy[i - 1 + yOffset] = w * h21 + z;
                    }
                } else if (flag > 0.D) {
                    double h11 = param[1];
                    double h22 = param[4];
                    for (int i = 1; i <= n; i++) {
                        double w = dx[i - 1 + xOffset];
                        double z = dy[i - 1 + yOffset];
                        dx[i - 1 + xOffset] = w * h11 + z;
                        dy[i - 1 + yOffset] = -w + h22 * z;
                    }
                } else if (flag < 0.D) {
                    double h11 = param[1];
                    double h12 = param[3];
                    double h21 = param[2];
                    double h22 = param[4];
                    for (int i = 1; i <= n; i++) {
                        double w = dx[i - 1 + xOffset];
                        double z = dy[i - 1 + yOffset];
                        dx[i - 1 + xOffset] = w * h11 + z * h12;
                        dy[i - 1 + yOffset] = w * h21 + z * h22;
                    }
                }
            } else {
                // With a negative stride the walk starts at the far end: n = 3 and incx = -2 give
                // kx = 5, visiting offsets 4, 2 and 0.
                int kx = 1;
                int ky = 1;
                if (incx < 0) {
                    kx = 1 + (1 - n) * incx;
                }
                if (incy < 0) {
                    ky = 1 + (1 - n) * incy;
                }
                if (flag == 0.D) {
                    double h12 = param[3];
                    double h21 = param[2];
                    for (int i = 1; i <= n; i++) {
                        double w = dx[kx - 1 + xOffset];
                        double z = dy[ky - 1 + yOffset];
                        dx[kx - 1 + xOffset] = w + z * h12;
                        dy[ky - 1 + yOffset] = w * h21 + z;
                        kx += incx;
                        ky += incy;
                    }
                } else if (flag > 0.D) {
                    double h11 = param[1];
                    double h22 = param[4];
                    for (int i = 1; i <= n; i++) {
                        double w = dx[kx - 1 + xOffset];
                        double z = dy[ky - 1 + yOffset];
                        dx[kx - 1 + xOffset] = w * h11 + z;
                        dy[ky - 1 + yOffset] = -w + h22 * z;
                        kx += incx;
                        ky += incy;
                    }
                } else if (flag < 0.D) {
                    double h11 = param[1];
                    double h12 = param[3];
                    double h21 = param[2];
                    double h22 = param[4];
                    for (int i = 1; i <= n; i++) {
                        double w = dx[kx - 1 + xOffset];
                        double z = dy[ky - 1 + yOffset];
                        dx[kx - 1 + xOffset] = w * h11 + z * h12;
                        dy[ky - 1 + yOffset] = w * h21 + z * h22;
                        kx += incx;
                        ky += incy;
                    }
                }
            }
        }
    }//end rotm

/**
 * Copies the guess, so later changes to the caller's array do not affect solve.
 */
public void setGuess(double guess[]){
	THETAGUESS = new double[guess.length];
	System.arraycopy(guess, 0, THETAGUESS, 0, guess.length);
}

/**
 * The whole array is checked before it is copied, so one nonpositive entry leaves the old scales
 * in place; solve divides by each entry.
 */
public void setScale(double scale[]){
	for(int i = 0; i < scale.length; ++i)
	if(scale[i] <= 0){
		Messages.throwIllegalArgumentException("com.telvovio.stat", "ScaleNotPositive", null);
	}
		SCALE = new double[scale.length];
		System.arraycopy(scale, 0, SCALE, 0, scale.length);
}

	/**
	 * A positive value stops solve from deriving its own maximum step.
	 */
	public void setMaxStepsize(double maxStepsize) {
		if (maxStepsize <= 0) {
			Messages.throwIllegalArgumentException("com.telvovio.stat","NotStrictlyPositive", new Object[] { "maxStepsize", new Double(maxStepsize) });
		} else {
			STEPMX = maxStepsize;
		}
	}

	/**
	 * @param Digits - number of digits accurate in the model evaluation
	 * @exception IllegalArgumentException <code>Digits</code> is less than one.
	 */
	public void setDigits(int Digits) {
		// Digits 4 give a difference increment h of 0.01, and digits 15 give about 3.16e-8.
		if (Digits <= 0) {
			Messages.throwIllegalArgumentException("com.telvovio.stat",
					"NotStrictlyPositive", new Object[] {
					"nGood", new Integer(Digits) });
		} else {
			FDIGIT = Digits;
		}
	}

	/**
	 * Set the maximum number of iterations
	 * @param maxIterations the maximum number of iterations
	 * @exception IllegalArgumentException
	 *                <code>maxIterations</code> is less than one.
	 */

	public void setMaxIterations(int maxIterations) {
		// dr4lin throws TooManyIterationsException once the iteration count goes past this value.
		if (maxIterations <= 0) {
			Messages.throwIllegalArgumentException("com.telvovio.stat",
					"NotStrictlyPositive", new Object[] {
					"maxIterations", new Integer(maxIterations) });
		} else {
			MXITER = maxIterations;
		}
	}

	/**
	 * @param gradientTolerance
	 *        the value used in considering the gradient of the residual function
	 *        to be zero
	 * @exception IllegalArgumentException
	 *           <code>gradientTolerance</code> is less than zero.
	 */

	public void setGradientTolerance(double gradientTolerance) {
		// Stored in FJACTL, which solve copies into GRADTL at its start, so the value takes effect
		// at the next solve.
		if (gradientTolerance < 0.0) {
			Messages.throwIllegalArgumentException("com.telvovio.stat",
					"NonNegative", new Object[] {
					"gradientTolerance",
					new Double(gradientTolerance) });
		} else {
			FJACTL = gradientTolerance;
		}
	}

	/**
	 * @param stepTolerance
	 *        the value used as a lower bound for successive step length
	 *        change
	 * @exception IllegalArgumentException
	 *           <code>stepTolerance</code> is less than zero.
	 */

	public void setStepTolerance(double stepTolerance) {
		// Used both by dr4lin to stop and by dr6lin to end a rejected search.
		if (stepTolerance < 0.0) {
			Messages.throwIllegalArgumentException("com.telvovio.stat",
					"NonNegative", new Object[] {
					"stepTolerance",
					new Double(stepTolerance) });
		} else {
			STEPTL = stepTolerance;
		}
	}

	/**
	 * @param  relativeTolerance the value used as the tolerance for the relative function reduction.
	 * @exception IllegalArgumentException
	 *           <code>relativeTolerance</code> is less than zero.
	 */
	public void setRelativeTolerance(double relativeTolerance) {
		// Read by dr6lin when it decides on code 2.
		if (relativeTolerance < 0.0) {
			Messages.throwIllegalArgumentException("com.telvovio.stat",
					"NonNegative", new Object[] {
					"relativeTolerance",
					new Double(relativeTolerance) });
		} else {
			RFTOL = relativeTolerance;
		}
	}

	/**
	 * @param   absoluteTolerance the value used as the tolerance for considering
	 * the residual to be zero.
	 * @exception IllegalArgumentException
	 *           <code>absoluteTolerance</code> is less than zero.
	 */
	public void setAbsoluteTolerance(double absoluteTolerance) {
		// dr4lin stops as soon as the SSE is at or below this value, without a warning.
		if (absoluteTolerance < 0.0) {
			Messages.throwIllegalArgumentException("com.telvovio.stat",
					"NonNegative", new Object[] {
					"absoluteTolerance",
					new Double(absoluteTolerance) });
		} else {
			AFTOL = absoluteTolerance;
		}
	}

	/**
	 * Set the value used as the tolerance for false convergence.
	 * @param falseConvergenceTolerance
	 * @exception IllegalArgumentException
	 *           <code>falseConvergenceTolerance</code> is less than zero.
	 */

	public void setFalseConvergenceTolerance(double falseConvergenceTolerance) {
		// Read by dr6lin when it decides on code 3.
		if (falseConvergenceTolerance < 0.0) {
			Messages.throwIllegalArgumentException("com.telvovio.stat",
					"NonNegative", new Object[] {
					"falseConvergenceTolerance",
					new Double(falseConvergenceTolerance) });
		} else {
			FALSTL = falseConvergenceTolerance;
		}
	}

	/**
	 * @param initialTrustRegion
	 *        the value for the initial trust region radius
	 * @exception IllegalArgumentException
	 *           <code>initialTrustRegion</code> is not greater than zero.
	 */

	public void setInitialTrustRegion(double initialTrustRegion) {
		// Replaces the -999 marker, so dr5lin skips its Cauchy step estimate and starts from this
		// radius.
		if (initialTrustRegion <= 0.0) {
			Messages.throwIllegalArgumentException("com.telvovio.stat",
					"NotStrictlyPositive", new Object[] {
					"initialTrustRegion",
					new Double(initialTrustRegion) });
		} else {
			DELTA = initialTrustRegion;
		}
	}

/**
 * Returns the error status of the last fit.
 * @return an error code taken from the variable INFO.
 * Values are interpreted as follows: <br>
 * 0	no warning was issued.
 * <br>1	the scaled step length fell below the step tolerance.
 * <br>2  the relative function reduction fell below the relative tolerance.
 * <br>3  false convergence was detected.
 * <br>4  the maximum step size was taken five times.
 * */

	public int getErrorStatus(){
		// Returns INFO as set by dr4lin; the SSE and gradient stops leave it unchanged.
		return INFO;
	}

	/**
	 * The interface that specifies the nonlinear function to be minimized.
	 */
	public static interface Function{
		/**
		 * Computes the nonlinear function at <code>b[]</code>
		 * @param b
		 *        the parameter
		 * @param obs
		 *        the observation sequence number of the current observation. The
		 *         sequence starts at 0 on the first call to <code>f</code>
		 * @return if the function was computed
		 */
		boolean f(double [] b, int obs, double [] freq, double [] weight, double [] y);
		}

/**
 * solve calls derivative right after f for the same obs and uses its return value to decide
 * whether more observations follow.
 */
public static interface Derivative extends Function{
	/**
	 * @param grad
	 *        grad(i) is to be set to the partial derivative of the
	 *           function at <code>b[]</code> with respect to <code>b[i]</code>.
	 */
	boolean derivative(double [] b, int obs, double [] freq, double [] weight, double [] grad);
 }

/**
 * Exception thrown when a frequency is negative.
 */
public static class NegativeFreqException extends IMSLException{
	private static final long serialVersionUID = 8588234055587157665L;
	/**
	 * The arguments fill the message: argNum receives the direction of the row update, obs the
	 * dr2ivn call count, and val the negative frequency.
	 */
	public NegativeFreqException(int argNum, int obs, double val) {
		super("com.telvovio.stat", "NonlinearRegression.NegativeFreq", new Object[] {
		new Integer(argNum), new Integer(obs), new Double(val) });
	}
}

/**
 * Raised by l_c1wfr for a negative, non-NaN weight, with the same arguments as the frequency
 * exception.
 */
public static class NegativeWeightException extends IMSLException{
	private static final long serialVersionUID = -4377196587831506145L;
	public NegativeWeightException(int argNum, int obs, double val) {
		super("com.telvovio.stat", "NonlinearRegression.NegativeWeight", new Object [] {
		new Integer(argNum), new Integer(obs), new Double(val) });
	}
}

/**
 * Raised by dr4lin when the iteration count passes the maximum before any stopping test succeeds.
 */
public static class TooManyIterationsException extends IMSLException{
	private static final long serialVersionUID = 919296408977576890L;

	public TooManyIterationsException() {
		super("com.telvovio.stat", "TooManyIterations", null);
	}
}

}//end file
