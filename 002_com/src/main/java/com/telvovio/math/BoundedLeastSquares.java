/*
 * Solves a bound-constrained nonlinear least squares problem: it minimizes half the sum of squares
 * of m scaled functions of n variables using a trust region Levenberg-Marquardt iteration over the
 * variables that are not held at a bound. The constructor and setters store the problem and
 * options in fields. solve copies those fields into option arrays, one double work array and one
 * int work array, then runs either the finite difference path or the user Jacobian path; both
 * drive the same private helpers. Each iteration QR-factors the scaled Jacobian of the free
 * variables, computes a step for the current radius, clips and tries it, then refreshes the
 * Jacobian, gradient, active set and convergence state. Results go into the solution and residual
 * arrays read by the getters. A warning sets errorCode, which ends the iteration.
 */
package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.Warning;

import java.io.Serializable;

/**
 * An instance keeps both the problem definition and the scratch state of a running solve in its
 * fields, so concurrent solve calls on one instance would share that state.
 */
public class BoundedLeastSquares
implements Serializable, Cloneable {
    private static final long serialVersionUID = -5119660262387612903L;
    private static final int check = Messages.check(0);
    private int numFunctions;
    private int numVariables;
    /**
     * 0 uses the given bounds as they are, 1 makes every variable nonnegative, 2 makes every
     * variable nonpositive, and 3 copies the first lower and upper bound to all variables.
     */
    private int boundType;
    private double[] lowerBounds;
    private double[] upperBounds;
    private double[] solution;
    private int errorCode;
    /**
     * Transient, so neither callback is serialized with the instance; setJacobian supplies the
     * second one.
     */
    private transient Function function;
    private transient Jacobian jacobian;
    /**
     * Limits on iterations, function evaluations and Jacobian evaluations, which solve passes to
     * the iterate methods in iopt.
     */
    private int maxitn;
    private int maxfcn;
    private int maxjacobian;
    /**
     * Number of good digits in the function values. The finite difference noise level is max(eps,
     * 10^-ndigit).
     */
    private int ndigit;
    /**
     * Set to 1 by setInternalScale. The solver then resets xscale to ones and scales the trust
     * region by running column norms of the Jacobian.
     */
    private int iscale;
    /**
     * Flags that the matching setters set to 1. While a flag is 0, solve overwrites the stored
     * array with its default: a zero guess or unit scales.
     */
    private int user_xguess;
    private int user_xscale;
    private int user_fscale;
    private int user_jacobian;
    private int user_fjac;
    private double[] initialGuess;
    private double[] scalingVector;
    private double[] diagonalScaling;
    private double[] residuals;
    /**
     * Row-major m by n. solve fills it only when user_fjac is 1.
     */
    private double[] jacobianMatrix;
    /**
     * The value -999 marks an unset option. checkOptions then computes the step limit, and
     * computeTrustStep computes the first radius.
     */
    private double max_step;
    private double trust_region;
    /**
     * Tolerances as the user set them. solve hands them to the iterate methods through rparam.
     */
    private double grad_tol;
    private double rfcn_tol;
    private double step_tol;
    private double afcn_tol;
    /**
     * Working copies of the tolerances, read during a solve by lineSearchStep, releaseActiveBounds
     * and checkConvergence.
     */
    private double gradtl;
    private double steptl;
    private double rftol;
    private double aftol;
    private double falstl;
    /**
     * Working limits read by checkConvergence.
     */
    private int mxiter;
    private int maxfcnsf;
    private int maxjac;
    /**
     * Function value at the point saved before a doubled-radius trial (iend 5). lineSearchStep
     * compares the next trial with it and resets it to zero whenever the previous trial was not
     * such a doubling.
     */
    private double[] prevFpNorm = new double[]{0.0};
    /**
     * Count of steps longer than 0.99 maxStep over the whole run. checkConvergence warns when it
     * reaches 5 and resets it only at iteration 0.
     */
    private int[] maxStepCount = new int[]{0};
    /**
     * Trust radius at the end of the last computeTrustStep call, used to correct the damping
     * parameter when the radius changes between trials.
     */
    private double[] prevDelta = new double[]{0.0};
    /**
     * Scaled length of the Gauss-Newton step. It and scaledGradNorm are computed on the first
     * computeTrustStep call after a factorization and reused on retries.
     */
    private double[] gaussNewtonLength = new double[]{0.0};
    /**
     * Number of leading nonzero diagonal entries of R, also computed once per factorization.
     */
    private int[] singularCount = new int[]{0};
    /**
     * Value and slope of phi(par) = ||D p(par)|| - delta from the last trial, plus the slope at
     * par 0 when R has full rank.
     */
    private double[] phiValue = new double[]{0.0};
    private double[] phiDeriv = new double[]{0.0};
    private double[] phiDerivInit = new double[]{0.0};
    private double[] scaledGradNorm = new double[]{0.0};

    /**
     * Validates the sizes (m >= n >= 1), the bound type and the bound lengths before any field is
     * set. It then copies the bounds and sets the defaults; a failed check throws through
     * Messages.
     */
    public BoundedLeastSquares(Function fcn, int mFunctions, int nVariables, int boundType, double[] lowerBound, double[] upperBound) {
        double oneThird = 0.3333333333333333;
        double twoThirds = 0.6666666666666666;
        // Double machine epsilon: eps^(1/3) is about 6.06e-6 and eps^(2/3) about 3.67e-11.
        double eps = 2.220446049250313e-16;
        double eps23 = Math.pow(eps, twoThirds);
        double eps13 = Math.pow(eps, oneThird);
        if (mFunctions <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive", new Object[]{"mFunctions", new Integer(mFunctions)});
        }
        if (nVariables <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive", new Object[]{"nVariables", new Integer(nVariables)});
        }
        if (mFunctions < nVariables) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "XLessOrEqualY", new Object[]{"nVariables", "mFunctions"});
        }
        if (boundType < 0 || boundType >= 4) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotInInterval", new Object[]{"boundType", new Integer(boundType), "0 <= boundType <= 3"});
        }
        if (lowerBound.length != nVariables) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual", new Object[]{"lowerBound", new Integer(lowerBound.length), new Integer(nVariables)});
        }
        if (upperBound.length != nVariables) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual", new Object[]{"upperBound", new Integer(upperBound.length), new Integer(nVariables)});
        }
        this.numFunctions = mFunctions;
        this.numVariables = nVariables;
        this.boundType = boundType;
        this.lowerBounds = new double[lowerBound.length];
        System.arraycopy(lowerBound, 0, this.lowerBounds, 0, lowerBound.length);
        this.upperBounds = new double[upperBound.length];
        System.arraycopy(upperBound, 0, this.upperBounds, 0, upperBound.length);
        this.function = fcn;
        this.maxitn = 100;
        this.maxfcn = 400;
        this.maxjacobian = 400;
        // -log10(eps) is about 15.65, so ndigit defaults to 15.
        this.ndigit = (int)(-Sfun.log10(2.220446049250313e-16) + 0.1);
        this.max_step = -999.0;
        this.trust_region = -999.0;
        this.grad_tol = eps13;
        // eps^(2/3) exceeds 1e-20, so rfcn_tol defaults to about 3.67e-11. afcn_tol below defaults
        // to 1e-10, the larger of its two candidates.
        this.rfcn_tol = Math.max(1.0E-20, eps23);
        this.step_tol = eps23;
        this.afcn_tol = Math.max(1.0E-10, Math.pow(eps, twoThirds));
        this.iscale = 0;
        this.user_xguess = 0;
        // Arrays are sized once here. The setters replace them with copies of the same length, and
        // solve writes results into solution and residuals in place.
        this.initialGuess = new double[this.numVariables];
        this.user_xscale = 0;
        this.scalingVector = new double[this.numVariables];
        this.user_fscale = 0;
        this.diagonalScaling = new double[this.numFunctions];
        this.residuals = new double[this.numFunctions];
        this.user_jacobian = 0;
        this.user_fjac = 0;
        this.jacobianMatrix = new double[this.numFunctions * this.numVariables];
        this.solution = new double[this.numVariables];
    }

    /**
     * Runs one solve from the current settings. iopt[0] is 1, so setDefaultOptions is skipped and
     * checkOptions validates the field values instead. Throws FalseConvergenceException when the
     * iteration reports false convergence; other problems only print warnings and set errorCode.
     */
    public final void solve() throws FalseConvergenceException {
        this.errorCode = 0;
        Function fcn = this.function;
        Jacobian gcn = this.jacobian;
        int m = this.numFunctions;
        int n = this.numVariables;
        int boundType = this.boundType;
        double[] lowerBound = this.lowerBounds;
        double[] upperBound = this.upperBounds;
        // ldfjac is n for the row-major output. The solver itself works in column-major storage
        // with leading dimension m.
        int ldfjac = n;
        double[] rparam = new double[7];
        int[] iopt = new int[7];
        iopt[0] = 1;
        iopt[1] = this.ndigit;
        iopt[2] = this.maxitn;
        iopt[3] = this.maxfcn;
        iopt[4] = this.maxjacobian;
        iopt[5] = this.iscale;
        iopt[6] = 100;
        rparam[0] = this.grad_tol;
        rparam[1] = this.step_tol;
        rparam[2] = this.rfcn_tol;
        rparam[3] = this.afcn_tol;
        // 100 * eps, the false convergence tolerance falstl.
        rparam[4] = 2.220446049250313e-14;
        rparam[5] = this.max_step;
        rparam[6] = this.trust_region;
        double[] diagonalScale = this.diagonalScaling;
        double[] xscale = this.scalingVector;
        double[] residual = this.residuals;
        double[] fjac = this.jacobianMatrix;
        double[] guess = this.initialGuess;
        double[] sol = this.solution;
        // 11n + 3m - 1 is the end of the last work slice, the new function values; the layout is
        // listed at boundedFunctionSolve. iwork holds n pivot indices followed by n active-bound
        // flags.
        int lenWork = n * 11 + m * 3 - 1;
        double[] work = new double[lenWork];
        int lenIwork = n << 1;
        int[] iwork = new int[lenIwork];
        double[] fjacTmp = new double[m * n];
        double[] checkfjac = new double[m * ldfjac];
        // Without setGuess the start is the origin, which the iterate methods then move into the
        // bounds.
        if (this.user_xguess == 0) {
            for (int i = 0; i < n; ++i) {
                guess[i] = 0.0;
            }
        }
        if (this.user_xscale == 0) {
            for (int i = 0; i < n; ++i) {
                xscale[i] = 1.0;
            }
        }
        if (this.user_fscale == 0) {
            for (int i = 0; i < m; ++i) {
                diagonalScale[i] = 1.0;
            }
        }
        // setJacobian selects the analytic path; otherwise the Jacobian columns are forward
        // differences.
        if (this.user_jacobian != 0) {
            this.boundedJacobianSolve(fcn, gcn, m, n, guess, boundType, lowerBound, upperBound, xscale, diagonalScale, iopt, rparam, sol, residual, fjacTmp, m, work, iwork);
        } else {
            this.boundedFunctionSolve(fcn, m, n, guess, boundType, lowerBound, upperBound, xscale, diagonalScale, iopt, rparam, sol, residual, fjacTmp, m, work, iwork);
        }
        if (this.user_fjac != 0) {
            // fjacTmp is stored by columns; the result is stored by rows
            for (int i = 0; i < m; ++i) {
                // Copies row i, read with stride m from the column-major fjacTmp, into row i of
                // jacobianMatrix. Example with m=3, n=2: entry (1,1) sits at 1*3+1=4 in fjacTmp
                // and at 1*2+1=3 in jacobianMatrix.
                BLAS.copy(n, fjacTmp, i, m, fjac, i * ldfjac, 1);
            }
        }
    }

    /**
     * Copies the guess into x and expands the bound type into explicit bounds, written into the
     * arrays the instance holds. It then calls boundedFunctionIterate with these work slices: new
     * x at 0, step at n, Gauss-Newton step at 2n, gradient at 3n, qraux at 4n, column norms at 5n,
     * scratch at 6n, saved x at 8n-1, saved f at 9n-1, Q^T f at 9n+m-1 followed by the free scales
     * and free gradient, and new f at 11n+2m-1. Active flags start at iwork[n].
     */
    private void boundedFunctionSolve(Function fcn, int m, int n, double[] guess, int boundType, double[] lowerBound, double[] upperBound, double[] xscale, double[] fscale, int[] iopt, double[] rparam, double[] x, double[] fvec, double[] fjac, int ldfjac, double[] work, int[] iwork) throws FalseConvergenceException {
        System.arraycopy(guess, 0, x, 0, n);
        if (boundType == 1) {
            for (int i = 1; i <= n; ++i) {
                // Type 1: every variable gets lower bound 0 and upper bound 1e20.
                lowerBound[i - 1] = 0.0;
                upperBound[i - 1] = 1.0E20;
            }
        } else if (boundType == 2) {
            for (int i = 1; i <= n; ++i) {
                lowerBound[i - 1] = -1.0E20;
                upperBound[i - 1] = 0.0;
            }
        } else if (boundType == 3) {
            // Type 3: the first lower and upper bound apply to every variable.
            for (int i = 2; i <= n; ++i) {
                lowerBound[i - 1] = lowerBound[0];
                upperBound[i - 1] = upperBound[0];
            }
        }
        // the remaining arguments are offsets into the work array
        this.boundedFunctionIterate(fcn, m, n, lowerBound, upperBound, xscale, fscale, iopt, rparam, n, x, fvec, work, n * 11 + (m << 1) - 1, 0, n, n << 1, n * 3, fjac, ldfjac, iwork, n << 2, n * 5, n * 6, (n << 3) - 1, n * 9 - 1, n * 9 + m - 1);
    }

    /**
     * Main loop of the finite difference path. Each pass scales the Jacobian rows by fscale, moves
     * the columns of held variables out and QR-factors the rest. It then repeats computeTrustStep
     * and lineSearchStep until a trial ends with iend below 4, and finally refreshes the Jacobian,
     * gradient and active set at the new point and tests convergence. It stops on convergence with
     * no bound to release, on any warning that sets errorCode, or when every variable is held and
     * none may leave its bound.
     */
    private void boundedFunctionIterate(Function fcn, int m, int n, double[] lowerBound, double[] upperBound, double[] xscale, double[] fscale, int[] iopt, double[] rparam, int iact, double[] x, double[] fvec, double[] work, int ifnew, int ixnew, int ip, int ignstp, int igrad, double[] fjac, int ldfjac, int[] iwork, int iqraux, int inorms, int iwa, int ixsave, int ifsave, int iqtf) throws FalseConvergenceException {
        int[] mxtake = new int[1];
        int[] firstCall = new int[1];
        int[] newtonTaken = new int[1];
        int[] hasActive = new int[1];
        int[] stop = new int[1];
        int[] iend = new int[1];
        int[] nactive = new int[1];
        int[] nsteps = new int[1];
        double[] delta = new double[1];
        double[] fnew = new double[1];
        double[] par = new double[]{0.0};
        int iterm = 0;
        if (iopt[0] == 0) {
            this.setDefaultOptions(iopt, rparam);
        }
        // Replaces invalid options with defaults. Every warning it prints leaves errorCode
        // nonzero, so the run ends after the first convergence test.
        this.checkOptions(m, n, x, xscale, fscale, 0, iopt, rparam);
        double nd = iopt[1];
        this.mxiter = iopt[2];
        this.maxfcnsf = iopt[3];
        this.maxjac = iopt[4];
        int ividup = iopt[5];
        this.gradtl = rparam[0];
        this.steptl = rparam[1];
        this.rftol = rparam[2];
        this.aftol = rparam[3];
        this.falstl = rparam[4];
        double maxStep = rparam[5];
        delta[0] = rparam[6];
        if (ividup == 1) {
            BLAS.set(n, 1.0, xscale, 0);
        }
        double eta = 2.220446049250313e-16;
        // Noise level for the difference step: with the default 15 digits, 10^-15 exceeds eps, so
        // rnoise is 1e-15.
        double rnoise = Math.max(eta, Math.pow(10.0, -nd));
        // Clears the free-scale and free-gradient slices that follow Q^T f.
        BLAS.set(2 * n, 0.0, work, iqtf + m);
        // The start must lie inside the bounds: a component below its lower bound moves onto it,
        // and one above its upper bound moves onto that.
        for (int i = 1; i <= n; ++i) {
            if (x[i - 1] < lowerBound[i - 1]) {
                x[i - 1] = lowerBound[i - 1];
            } else if (x[i - 1] > upperBound[i - 1]) {
                x[i - 1] = upperBound[i - 1];
            }
        }
        int k = 0;
        nsteps[0] = 0;
        int njacs = 0;
        iend[0] = 0;
        // One call for f plus n for the difference columns are charged to nsteps, which
        // checkConvergence compares with maxfcnsf.
        fcn.compute(x, fvec);
        double f = 0.5 * Math.pow(BLAS.nrm2(m, fvec, 0), 2.0);
        ++nsteps[0];
        this.finiteDiffJacobian(fcn, m, n, x, 0, xscale, fvec, 0, rnoise, fjac, ldfjac, work, iqtf);
        nsteps[0] += n;
        ++njacs;
        mxtake[0] = 0;
        BLAS.set(n, 0.0, work, igrad);
        // Gradient g = J^T D^2 F with D = diag(fscale); element (i,j) of the column-major J is at
        // (j-1)*m + i-1.
        for (int j = 1; j <= n; ++j) {
            for (int i = 1; i <= m; ++i) {
                work[igrad + j - 1] += fjac[(j - 1) * ldfjac + (i - 1)] * fscale[i - 1] * fscale[i - 1] * fvec[i - 1];
            }
        }
        hasActive[0] = 0;
        this.updateActiveSet(n, x, 0, lowerBound, upperBound, iwork, iact, eta, hasActive);
        // At iteration 0 only the function value and gradient are tested, and the max-step counter
        // is reset.
        this.checkConvergence(m, n, x, 0, work, ip, f, igrad, xscale, fscale, iend, k, nsteps[0], njacs, 0, mxtake[0]);
        if (this.errorCode != 0 || iend[0] == -999) {
            iterm = 1;
        }
        while (iterm == 0) {
            ++k;
            for (int i = 1; i <= m; ++i) {
                // Row i of the column-major J is strided by ldfjac, so this scales each row by
                // fscale[i]; J now belongs to the scaled residual D F.
                BLAS.scal(n, fscale[i - 1], fjac, i - 1, ldfjac);
            }
            int nfree;
            // Active columns are moved out so the QR works on the leading nfree columns only.
            if (hasActive[0] != 0) {
                this.compactActiveColumns(m, n, iwork, iact, fjac, ldfjac, nactive);
                nfree = n - nactive[0];
            } else {
                nfree = n;
            }
            // All variables are held: the first variable whose negative gradient points into the
            // box is freed. If none qualifies the loop ends with x unchanged; otherwise one column
            // is factored.
            if (nfree == 0) {
                stop[0] = 1;
                this.releaseActiveBounds(n, iwork, iact, work, igrad, stop);
                if (stop[0] != 0) {
                    break;
                }
                nfree = 1;
            }
            // scale and gradient of the free variables
            int jfree = 1;
            // Packs the xscale and gradient entries of free variables, in variable order, into the
            // slices that computeTrustStep reads as its diagonal and gradient.
            for (int j = 1; j <= n; ++j) {
                if (iwork[iact + j - 1] == 0) {
                    work[iqtf + jfree + m - 1] = xscale[j - 1];
                    work[iqtf + jfree + n + m - 1] = work[igrad + j - 1];
                    ++jfree;
                }
            }
            // Zero pivot flags let qrFactorPivot move any free column.
            for (int j = 0; j < nfree; ++j) {
                iwork[j] = 0;
            }
            this.qrFactorPivot(m, nfree, fjac, ldfjac, 1, iwork, fjac, ldfjac, work, iqraux, inorms, iwa);
            // With internal scaling, the diagonal becomes the running maximum of the column norms
            // instead of xscale.
            if (ividup == 1) {
                this.updateScaling(k, nfree, work, inorms, iqtf + m);
            }
            // Q^T (D F) is the right side for both the Gauss-Newton step and the damped steps.
            this.scaleVector(m, fscale, 0, 1, fvec, 0, work, iqtf);
            this.applyHouseholder(m, nfree, fjac, ldfjac, work, iqraux, iqtf, iqtf);
            // iend 6 marks the first trial of this iteration. lineSearchStep sets 4 for a retry
            // with a smaller radius and 5 for a doubled-radius trial, and the inner loop repeats
            // while iend >= 4. firstCall makes computeTrustStep build the Gauss-Newton step only
            // once per factorization.
            iend[0] = 6;
            firstCall[0] = 1;
            do {
                this.computeTrustStep(nfree, work, iqtf + n + m, fjac, ldfjac, iwork, work, iqtf + m, iqtf, maxStep, delta, par, firstCall, ip, ignstp, newtonTaken, iqraux, inorms, iwa);
                // expand the step of the free variables to all variables
                int jstep = 1;
                // Held variables get a zero step, and free entries are taken in order from the
                // packed step. The expanded step overwrites qraux, which is no longer read once
                // applyHouseholder has run.
                for (int j = 1; j <= n; ++j) {
                    if (iwork[iact + j - 1] != 0) {
                        work[iqraux + j - 1] = 0.0;
                    } else {
                        work[iqraux + j - 1] = work[ip + jstep - 1];
                        ++jstep;
                    }
                }
                this.lineSearchStep(fcn, m, n, x, f, work, igrad, fjac, ldfjac, iwork, iqraux, ip, xscale, newtonTaken[0], maxStep, delta, iend, ixsave, ifsave, ixnew, fvec, ifnew, fnew, mxtake, nsteps, lowerBound, upperBound, nfree);
            } while (iend[0] >= 4);
            // iend 1 means the step was too small to move x. It is treated as convergence, and the
            // restored point is kept.
            if (iend[0] == 1) {
                iend[0] = -999;
            } else {
                // Jacobian at the accepted point, whose function values are at ifnew.
                this.finiteDiffJacobian(fcn, m, n, work, ixnew, xscale, work, ifnew, rnoise, fjac, ldfjac, work, iqtf);
                ++njacs;
                BLAS.set(n, 0.0, work, igrad);
                for (int j = 1; j <= n; ++j) {
                    for (int i = 1; i <= m; ++i) {
                        work[igrad + j - 1] += fjac[(j - 1) * ldfjac + (i - 1)] * fscale[i - 1] * fscale[i - 1] * work[ifnew + i - 1];
                    }
                }
                this.updateActiveSet(n, work, ixnew, lowerBound, upperBound, iwork, iact, eta, hasActive);
                // Projected gradient: components of held variables are zeroed so only free
                // variables count in the gradient test.
                for (int i = 1; i <= n; ++i) {
                    if (iwork[iact + i - 1] <= 0) {
                        work[iqraux + i - 1] = work[igrad + i - 1];
                    } else {
                        work[iqraux + i - 1] = 0.0;
                    }
                }
                this.checkConvergence(m, n, work, ixnew, work, ip, fnew[0], iqraux, xscale, fscale, iend, k, nsteps[0], njacs, 0, mxtake[0]);
            }
            // On convergence with some variable held, a held variable whose negative gradient
            // points inward is freed and the iteration continues from the new point. Otherwise, or
            // after any warning, the new point is kept and the loop ends.
            if (this.errorCode == 0) {
                stop[0] = 0;
                if (iend[0] == -999) {
                    stop[0] = 1;
                    if (n != nfree) {
                        this.releaseActiveBounds(n, iwork, iact, work, igrad, stop);
                    }
                }
                if (stop[0] == 0) {
                    System.arraycopy(work, ixnew, x, 0, n);
                    System.arraycopy(work, ifnew, fvec, 0, m);
                    f = fnew[0];
                    continue;
                }
            }
            System.arraycopy(work, ixnew, x, 0, n);
            System.arraycopy(work, ifnew, fvec, 0, m);
            f = fnew[0];
            break;
        }
        // Writes the iteration, function evaluation and Jacobian evaluation counts into iopt.
        iopt[2] = k;
        iopt[3] = nsteps[0];
        iopt[4] = njacs;
    }

    // Tries the step, adjusts the trust region radius and sets the return code in iend.
    private void lineSearchStep(Function fcn, int m, int n, double[] x, double f, double[] work, int igrad, double[] fjac, int ldfjac, int[] ipvt, int istep, int ip, double[] xscale, int newtonTaken, double maxStep, double[] delta, int[] iend, int ixsave, int ifsave, int ixnew, double[] fvec, int ifnew, double[] fnew, int[] mxtake, int[] nfcn, double[] lowerBound, double[] upperBound, int nfree) {
        // stl is the step length in the xscale metric, taken before the step is clipped to the
        // bounds; it feeds the radius update and the max-step flag.
        mxtake[0] = 0;
        boolean xbounded = true;
        this.scaleVector(n, xscale, 0, 1, work, istep, work, ixnew);
        double stl = BLAS.nrm2(n, work, ixnew);
        // Clips x + step into the bounds component by component and shortens the step to match.
        // xbounded becomes false if any component was cut, which rules out a doubled-radius trial.
        for (int i = 1; i <= n; ++i) {
            work[ixnew + i - 1] = x[i - 1] + work[istep + i - 1];
            if (work[ixnew + i - 1] > upperBound[i - 1]) {
                work[istep + i - 1] = upperBound[i - 1] - x[i - 1];
                work[ixnew + i - 1] = upperBound[i - 1];
                xbounded = false;
            } else if (work[ixnew + i - 1] < lowerBound[i - 1]) {
                work[istep + i - 1] = lowerBound[i - 1] - x[i - 1];
                work[ixnew + i - 1] = lowerBound[i - 1];
                xbounded = false;
            }
        }
        // The callback gets arrays of exactly n and m entries, which are copied back into the work
        // slices afterwards.
        double[] xval = new double[n];
        double[] fval = new double[m];
        System.arraycopy(work, ixnew, xval, 0, n);
        System.arraycopy(work, ifnew, fval, 0, m);
        fcn.compute(xval, fval);
        System.arraycopy(xval, 0, work, ixnew, n);
        System.arraycopy(fval, 0, work, ifnew, m);
        ++nfcn[0];
        fnew[0] = 0.5 * Math.pow(BLAS.nrm2(m, work, ifnew), 2.0);
        // pfpf is the actual change of f. dgrad is the change predicted by the linear term g·s,
        // negative for a descent step.
        double pfpf = fnew[0] - f;
        double dgrad = BLAS.dot(n, work, igrad, work, istep);
        if (iend[0] != 5) {
            this.prevFpNorm[0] = 0.0;
        }
        // A doubled-radius trial that does not beat the saved point, or fails the decrease test,
        // falls back to the saved x and f and halves the radius.
        if (iend[0] == 5 && (fnew[0] >= this.prevFpNorm[0] || pfpf > 1.0E-4 * dgrad)) {
            iend[0] = 0;
            System.arraycopy(work, ixsave, work, ixnew, n);
            System.arraycopy(work, ifsave, work, ifnew, m);
            fnew[0] = this.prevFpNorm[0];
            delta[0] *= 0.5;
        } else if (pfpf >= 1.0E-4 * dgrad) {
            // rlncmp is the largest step component relative to max(|x_i|, 1/xscale_i). Below
            // steptl the step cannot move x, so x and F are restored and iend becomes 1.
            double rlncmp = 0.0;
            for (int i = 1; i <= n; ++i) {
                rlncmp = Math.max(rlncmp, Math.abs(work[istep + i - 1]) / Math.max(Math.abs(work[ixnew + i - 1]), 1.0 / xscale[i - 1]));
            }
            if (rlncmp < this.steptl) {
                iend[0] = 1;
                System.arraycopy(x, 0, work, ixnew, n);
                System.arraycopy(fvec, 0, work, ifnew, m);
            } else {
                iend[0] = 4;
                // com is the smallest normal double unless its reciprocal would overflow; it
                // guards the division below.
                double com = 2.225073858507201E-308;
                double dum = Double.MAX_VALUE;
                if (dum * com < 1.0) {
                    com = 1.0 / dum;
                }
                double sf;
                if (Math.abs(pfpf - dgrad) > com) {
                    // sf is the minimizer of a one-dimensional quadratic fitted to f, dgrad and
                    // the new value, clamped to between 0.1 and 0.5 times delta. Example: dgrad =
                    // -2, pfpf = 1 and stl = 1 give sf = 2/6 ≈ 0.333, so delta = 1 becomes 0.333.
                    sf = -dgrad * stl / (2.0 * (pfpf - dgrad));
                } else {
                    sf = -dgrad * stl / 2.0;
                }
                if (sf < 0.1 * delta[0]) {
                    delta[0] *= 0.1;
                } else if (sf > 0.5 * delta[0]) {
                    delta[0] *= 0.5;
                } else {
                    delta[0] = sf;
                }
            }
        } else {
            // dum is the change predicted by the quadratic model: dgrad plus a nonnegative term
            // built from the rows of R and the step.
            double dum = dgrad;
            for (int i = 1; i <= nfree; ++i) {
                double rowDot = BLAS.dot(nfree - i + 1, fjac, (i - 1) * ldfjac + (i - 1), ldfjac, work, ip + ipvt[i - 1] - 1, 0);
                dum += 0.5 * rowDot * rowDot;
            }
            // usenwt holds when the actual change is within 10% of the predicted one.
            boolean usenwt = Math.abs(dum - pfpf) <= 0.1 * Math.abs(pfpf);
            // Unless this trial follows a shrink, a step is retried with twice the radius when
            // agreement is good, no component was clipped, it is not a Gauss-Newton step and delta
            // is below 0.99 maxStep. The current point is saved so that a worse doubled trial can
            // fall back to it.
            if (iend[0] != 4 && (usenwt || pfpf <= dgrad) && xbounded && newtonTaken == 0 && delta[0] <= 0.99 * maxStep) {
                iend[0] = 5;
                System.arraycopy(work, ixnew, work, ixsave, n);
                System.arraycopy(work, ifnew, work, ifsave, m);
                this.prevFpNorm[0] = fnew[0];
                delta[0] = Math.min(2.0 * delta[0], maxStep);
            } else {
                // Step accepted. A step longer than 0.99 maxStep is flagged for the unbounded test
                // in checkConvergence. For negative dum, the radius halves when the decrease is
                // under 10% of the prediction and doubles, capped by maxStep, when it is at least
                // 75%.
                iend[0] = 0;
                if (stl > 0.99 * maxStep) {
                    mxtake[0] = 1;
                }
                if (pfpf >= 0.1 * dum) {
                    delta[0] *= 0.5;
                } else if (pfpf <= 0.75 * dum) {
                    delta[0] = Math.min(2.0 * delta[0], maxStep);
                }
            }
            // If pfpf <= 2*dum, iend 2 is set when both changes are within rftol·|f|. Otherwise
            // iend 3 (false convergence) is set when the relative step is below falstl.
            if (pfpf <= 2.0 * dum) {
                if (Math.abs(pfpf) <= this.rftol * Math.abs(f) && Math.abs(dum) <= this.rftol * Math.abs(f)) {
                    iend[0] = 2;
                }
            } else {
                double relmax = 0.0;
                for (int i = 1; i <= n; ++i) {
                    relmax = Math.max(relmax, Math.abs(work[istep + i - 1]) / Math.max(Math.abs(work[ixnew + i - 1]), 1.0 / xscale[i - 1]));
                }
                if (relmax < this.falstl) {
                    iend[0] = 3;
                }
            }
        }
    }

    // Moves the columns of the free variables to the front and counts the active ones.
    private void compactActiveColumns(int m, int n, int[] iwork, int iact, double[] fjac, int ldfjac, int[] nactive) {
        // ibak is the first column slot to fill; each later free column is copied down, keeping
        // the order. Example flags (0,1,0,1,0): column 3 moves to 2 and column 5 to 3, giving
        // nactive = 2. Columns past nfree keep stale values.
        int ibak = 0;
        nactive[0] = 0;
        for (int i = 1; i <= n; ++i) {
            if (iwork[iact + i - 1] != 0) {
                ++nactive[0];
                if (ibak == 0) {
                    ibak = i;
                }
            } else if (ibak != 0) {
                System.arraycopy(fjac, (i - 1) * ldfjac, fjac, (ibak - 1) * ldfjac, m);
                ++ibak;
            }
        }
    }

    // Marks variables at the lower bound with 1 and at the upper bound with 2.
    private void updateActiveSet(int n, double[] x, int ix, double[] lowerBound, double[] upperBound, int[] iwork, int iact, double eps, int[] hasActive) {
        // The test is an absolute distance of eps, so a variable counts as held only when it sits
        // on a bound, as clipping leaves it. With equal bounds the lower flag wins. hasActive is
        // only ever set here, never cleared.
        double acteps = eps;
        for (int i = 1; i <= n; ++i) {
            if (Math.abs(x[ix + i - 1] - lowerBound[i - 1]) <= acteps) {
                iwork[iact + i - 1] = 1;
                hasActive[0] = 1;
            } else if (Math.abs(x[ix + i - 1] - upperBound[i - 1]) <= acteps) {
                iwork[iact + i - 1] = 2;
                hasActive[0] = 1;
            } else {
                iwork[iact + i - 1] = 0;
            }
        }
    }

    /**
     * Frees at most one variable: the first at its lower bound with gradient below -gradtl, or at
     * its upper bound with gradient above gradtl, since moving that variable into the box lowers
     * f. stop is cleared only when a variable is freed; otherwise it keeps the caller's value.
     */
    private void releaseActiveBounds(int n, int[] iwork, int iact, double[] work, int igrad, int[] stop) {
        for (int i = 1; i <= n; ++i) {
            int ia = iwork[iact + i - 1];
            double wi = work[igrad + i - 1];
            if (ia == 1 && wi < -this.gradtl) {
                iwork[iact + i - 1] = 0;
                stop[0] = 0;
                return;
            }
            if (ia == 2 && wi > this.gradtl) {
                iwork[iact + i - 1] = 0;
                stop[0] = 0;
                return;
            }
        }
    }

    /**
     * Forward difference Jacobian: column j = (F(x + d e_j) - F(x)) / d, stored column-major with
     * leading dimension ldfjac. Each column costs one function call, and x_j is restored after it.
     * Throws when any xscale entry is not positive, because 1/xscale enters the step size.
     */
    private void finiteDiffJacobian(Function fcn, int m, int n, double[] x, int ix, double[] xscale, double[] fvec, int ifvec, double rnoise, double[] fjac, int ldfjac, double[] work, int iwk) {
        for (int j = 1; j <= n; ++j) {
            if (xscale[j - 1] <= 0.0) {
                Messages.throwIllegalArgumentException("com.telvovio.math", "BoundedLeastSquares.PositiveXscaleNeeded", new Object[]{new Integer(j), new Double(xscale[j - 1])});
            }
        }
        if (this.errorCode == 0) {
            // Step d = sqrt(max(rnoise, eps)) * max(|x_j|, 1/xscale_j), signed like x_j. Example:
            // rnoise 1e-15, x_j = 2 and xscale 1 give d ≈ 3.16e-8 * 2 = 6.32e-8.
            double sqrteta = Math.sqrt(Math.max(rnoise, 2.220446049250313e-16));
            for (int j = 1; j <= n; ++j) {
                double d = sqrteta * Math.max(Math.abs(x[ix + j - 1]), 1.0 / xscale[j - 1]);
                if (x[ix + j - 1] < 0.0) {
                    d = -d;
                }
                double xsj = x[ix + j - 1];
                x[ix + j - 1] = xsj + d;
                double[] xval = new double[n];
                double[] fval = new double[m];
                System.arraycopy(x, ix, xval, 0, n);
                // The work slice at iwk holds F(x + d e_j) as scratch, so it must not overlap
                // fvec.
                System.arraycopy(work, iwk, fval, 0, m);
                fcn.compute(xval, fval);
                System.arraycopy(xval, 0, x, ix, n);
                System.arraycopy(fval, 0, work, iwk, m);
                x[ix + j - 1] = xsj;
                for (int i = 1; i <= m; ++i) {
                    fjac[(j - 1) * ldfjac + (i - 1)] = (work[iwk + i - 1] - fvec[ifvec + i - 1]) / d;
                }
            }
        }
    }

    // Applies the Householder transformations of the QR factorization to the vector at iqtf.
    private void applyHouseholder(int m, int n, double[] fjac, int ldfjac, double[] work, int iqraux, int iqtf, int iout) {
        // Reflector j is I - u u^T / u_j, with u_j in qraux and the rest of u below the diagonal
        // of column j; a zero qraux means no reflection. Applying reflectors 1..n in order gives
        // Q^T b, and each finished entry is also copied to iout.
        for (int j = 1; j <= n; ++j) {
            if (work[iqraux + j - 1] != 0.0) {
                double temp = work[iqraux + j - 1] * work[iqtf + j - 1];
                if (j < m) {
                    temp += BLAS.dot(m - j, fjac, (j - 1) * ldfjac + j, work, iqtf + j);
                }
                temp = -temp / work[iqraux + j - 1];
                work[iqtf + j - 1] += work[iqraux + j - 1] * temp;
                if (j < m) {
                    BLAS.axpy(m - j, temp, fjac, (j - 1) * ldfjac + j, work, iqtf + j);
                }
            }
            work[iout + j - 1] = work[iqtf + j - 1];
        }
    }

    // Multiplies (mode > 0) or divides (mode < 0) a vector elementwise by a power of xscale.
    private void scaleVector(int n, double[] xscale, int idiaw, int mode, double[] work, int iwa1, double[] work2, int iwa2) {
        // The solver calls only modes 1 and -1; other modes use a power of xscale.
        if (mode < 0) {
            if (mode == -1) {
                for (int i = 1; i <= n; ++i) {
                    work2[iwa2 + i - 1] = work[iwa1 + i - 1] / xscale[idiaw + i - 1];
                }
            } else {
                for (int i = 1; i <= n; ++i) {
                    work2[iwa2 + i - 1] = work[iwa1 + i - 1] / Math.pow(xscale[idiaw + i - 1], -mode);
                }
            }
        } else if (mode == 1) {
            for (int i = 1; i <= n; ++i) {
                work2[iwa2 + i - 1] = work[iwa1 + i - 1] * xscale[idiaw + i - 1];
            }
        } else {
            for (int i = 1; i <= n; ++i) {
                work2[iwa2 + i - 1] = Math.pow(xscale[idiaw + i - 1], mode) * work[iwa1 + i - 1];
            }
        }
    }

    // Solves the damped least squares system R x = Q^T b with diagonal D using Givens rotations.
    private void solveDampedSystem(int n, double[] r, int ldr, int[] ipvt, double[] work, int idiag, int iqtb, int ix, int isdiag, int iwa) {
        // R's strict upper triangle is mirrored into the lower triangle, and its diagonal is saved
        // at ix. The rotations then work only in the lower triangle and the diagonal, leaving the
        // upper triangle of R for the next call with another damping.
        this.copyUpperToLower(n, r, 0, ldr);
        BLAS.copy(n, r, 0, ldr + 1, work, ix, 1);
        System.arraycopy(work, iqtb, work, iwa, n);
        // For each column in pivot order, a row holding the damping entry for variable l is folded
        // into the triangle with Givens rotations, which are also applied to Q^T b. The result is
        // the triangular S of [R; D P], stored below the diagonal with its diagonal at isdiag.
        for (int j = 1; j <= n; ++j) {
            int l = ipvt[j - 1];
            if (work[idiag + l - 1] != 0.0) {
                BLAS.set(n - j + 1, 0.0, work, isdiag + j - 1);
                work[isdiag + j - 1] = work[idiag + l - 1];
                double qtbpj = 0.0;
                for (int k = j; k <= n; ++k) {
                    if (work[isdiag + k - 1] != 0.0) {
                        double si;
                        double co;
                        // The rotation is built so that the ratio used is at most 1 in magnitude,
                        // avoiding overflow; it zeroes the damping row entry against r_kk.
                        if (Math.abs(r[(k - 1) * ldr + (k - 1)]) < Math.abs(work[isdiag + k - 1])) {
                            double ratio = r[(k - 1) * ldr + (k - 1)] / work[isdiag + k - 1];
                            si = 0.5 / Math.sqrt(0.25 + 0.25 * ratio * ratio);
                            co = si * ratio;
                        } else {
                            double ratio = work[isdiag + k - 1] / r[(k - 1) * ldr + (k - 1)];
                            co = 0.5 / Math.sqrt(0.25 + 0.25 * ratio * ratio);
                            si = co * ratio;
                        }
                        r[(k - 1) * ldr + (k - 1)] = co * r[(k - 1) * ldr + (k - 1)] + si * work[isdiag + k - 1];
                        double temp = co * work[iwa + k - 1] + si * qtbpj;
                        qtbpj = -si * work[iwa + k - 1] + co * qtbpj;
                        work[iwa + k - 1] = temp;
                        int kp1 = k + 1;
                        if (n >= kp1) {
                            for (int i = kp1; i <= n; ++i) {
                                double rik = co * r[(k - 1) * ldr + (i - 1)] + si * work[isdiag + i - 1];
                                work[isdiag + i - 1] = -si * r[(k - 1) * ldr + (i - 1)] + co * work[isdiag + i - 1];
                                r[(k - 1) * ldr + (i - 1)] = rik;
                            }
                        }
                    }
                }
            }
            // Saves S's diagonal entry and restores R's.
            work[isdiag + j - 1] = r[(j - 1) * ldr + (j - 1)];
            r[(j - 1) * ldr + (j - 1)] = work[ix + j - 1];
        }
        // nsing is the index before the first zero diagonal entry of S. Right-side entries from
        // that point on are zeroed, so the rank deficient part of the solution is zero.
        int nsing = n;
        for (int j = 1; j <= n; ++j) {
            if (work[isdiag + j - 1] == 0.0 && nsing == n) {
                nsing = j - 1;
            }
            if (nsing < n) {
                work[iwa + j - 1] = 0.0;
            }
        }
        // Back substitution with S, whose off-diagonal entries lie below the diagonal of each
        // column.
        if (nsing >= 1) {
            for (int k = 1; k <= nsing; ++k) {
                int j = nsing - k + 1;
                double sum = 0.0;
                int jp1 = j + 1;
                if (nsing >= jp1) {
                    sum = BLAS.dot(nsing - j, r, (j - 1) * ldr + (jp1 - 1), work, iwa + jp1 - 1);
                }
                work[iwa + j - 1] = (work[iwa + j - 1] - sum) / work[isdiag + j - 1];
            }
        }
        // Undoes the column pivoting: entry j belongs to variable ipvt[j].
        for (int j = 1; j <= n; ++j) {
            work[ix + ipvt[j - 1] - 1] = work[iwa + j - 1];
        }
    }

    // Solves R x = b for the upper triangular R.
    private void backSubstituteTriangular(int n, double[] r, int ldr, double[] work, int ib, int ix) {
        // Requires nonzero diagonal entries. It works in place when ib equals ix, since b_j is
        // read before x_j overwrites it and only later entries feed the dot product. Row j of R is
        // read with stride ldr.
        work[ix + n - 1] = work[ib + n - 1] / r[(n - 1) * ldr + (n - 1)];
        for (int j = n - 1; j >= 1; --j) {
            double sum = BLAS.dot(n - j, r, j * ldr + (j - 1), ldr, work, ix + j, 1);
            work[ix + j - 1] = (work[ib + j - 1] - sum) / r[(j - 1) * ldr + (j - 1)];
        }
    }

    /**
     * Maps codes 2 to 8 to errorCode 8066 to 8072 and prints the matching warning; other codes do
     * nothing. Any nonzero errorCode ends the iteration.
     */
    private void warnBadOption(int code, Object[] args) {
        if (code == 2) {
            this.errorCode = 8066;
            Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.NeedPositiveXscaleElem", args);
        } else if (code == 3) {
            this.errorCode = 8067;
            Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.NeedPositiveFscaleElem", args);
        } else if (code == 4) {
            this.errorCode = 8068;
            Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.NeedPositiveNDigit", args);
        } else if (code == 5) {
            this.errorCode = 8069;
            Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.NeedPositiveMxIter", args);
        } else if (code == 6) {
            this.errorCode = 8070;
            Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.NeedPositiveMaxfcn", args);
        } else if (code == 7) {
            this.errorCode = 8071;
            Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.NeedPositiveMaxjac", args);
        } else if (code == 8) {
            this.errorCode = 8072;
            Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.NeedPositiveGradtl", args);
        }
    }

    // Transposes an nrows by ncols matrix; a and b may be the same array.
    private void transposeMatrix(int nrows, int ncols, double[] a, double[] b) {
        // a is read as row-major nrows by ncols and written column-major, which is how the user
        // Jacobian enters the column-major solver.
        int ibt = 0;
        int msize = nrows * ncols - 1;
        if (nrows != ncols) {
            ibt = 1;
        }
        // Square case: swaps mirrored pairs in place in b. For n = 2 the single swap exchanges
        // b[1] and b[2].
        if (ibt == 0) {
            if (b != a) {
                System.arraycopy(a, 0, b, 0, nrows * ncols);
            }
            int k = 2;
            int k1 = nrows + 1;
            int kn = nrows - 1;
            for (int j = nrows; j <= msize; j += nrows) {
                int l = k + kn;
                for (int i = k; i <= j; ++i) {
                    double sv = b[i - 1];
                    b[i - 1] = b[l - 1];
                    b[l - 1] = sv;
                    l += nrows;
                }
                k += k1;
            }
            return;
        }
        double[] fjacTmp;
        // Transposing a non-square matrix in place needs a temporary, which is copied back at the
        // end.
        if (a == b) {
            fjacTmp = new double[ncols * nrows];
        } else {
            fjacTmp = b;
        }
        for (int j = 0; j < nrows; ++j) {
            for (int i = 0; i < ncols; ++i) {
                fjacTmp[j + nrows * i] = a[i + ncols * j];
            }
        }
        if (a == b) {
            System.arraycopy(fjacTmp, 0, b, 0, nrows * ncols);
        }
    }

    // Copies the strict upper triangle of a square matrix into its lower triangle.
    private void copyUpperToLower(int n, double[] a, int offset, int lda) {
        // The entries of row j right of the diagonal, read with stride lda, go into column j below
        // the diagonal.
        for (int j = 1; j <= n - 1; ++j) {
            BLAS.copy(n - j, a, offset + j * lda + (j - 1), lda, a, offset + (j - 1) * lda + j, 1);
        }
    }

    // Householder QR factorization with column pivoting.
    private void qrFactorPivot(int m, int n, double[] fjac, int ldfjac, int pivot, int[] ipvt, double[] qrmat, int ldqr, double[] work, int iqraux, int inorms, int iwa) {
        double zero = 0.0;
        double one = 1.0;
        // tol is the smallest normal double unless its reciprocal would overflow. A column whose
        // remaining norm is below tol gets no reflection.
        double tol = 2.225073858507201E-308;
        double huge = Double.MAX_VALUE;
        if (tol * huge < one) {
            tol = one / huge;
        }
        // Copies fjac into qrmat; the solver passes the same array for both.
        for (int j = 1; j <= n; ++j) {
            System.arraycopy(fjac, (j - 1) * ldfjac, qrmat, (j - 1) * ldqr, m);
        }
        int npvt = 1;
        int lpvt = 0;
        // On entry, a positive ipvt entry moves its column to the front, a negative one to the
        // end, and zero leaves it free. On exit, ipvt[j] is the original index of column j. The
        // solver passes all zeros, so npvt = 1, lpvt = n and every column may be pivoted.
        if (pivot != 0) {
            for (int j = 1; j <= n; ++j) {
                boolean np = ipvt[j - 1] > 0;
                boolean q = ipvt[j - 1] < 0;
                ipvt[j - 1] = j;
                if (q) {
                    ipvt[j - 1] = -j;
                }
                if (np) {
                    if (j != npvt) {
                        BLAS.swap(m, qrmat, (npvt - 1) * ldqr, qrmat, (j - 1) * ldqr);
                    }
                    ipvt[j - 1] = ipvt[npvt - 1];
                    ipvt[npvt - 1] = j;
                    ++npvt;
                }
            }
            lpvt = n;
            for (int j = n; j >= 1; --j) {
                if (ipvt[j - 1] < 0) {
                    ipvt[j - 1] = -ipvt[j - 1];
                    if (j != lpvt) {
                        BLAS.swap(m, qrmat, (lpvt - 1) * ldqr, qrmat, (j - 1) * ldqr);
                        int l = ipvt[lpvt - 1];
                        ipvt[lpvt - 1] = ipvt[j - 1];
                        ipvt[j - 1] = l;
                    }
                    --lpvt;
                }
            }
        }
        // Column norms are kept at inorms and copied to qraux as running norms. With pivoting they
        // are also copied, from iwa+n-1 onward, as reference norms for the update test.
        for (int j = 1; j <= n; ++j) {
            work[inorms + j - 1] = BLAS.nrm2(m, qrmat, (j - 1) * ldqr);
        }
        System.arraycopy(work, inorms + npvt - 1, work, iqraux + npvt - 1, lpvt - npvt + 1);
        if (pivot != 0) {
            System.arraycopy(work, iqraux + npvt - 1, work, iwa + npvt + n - 2, lpvt - npvt + 1);
        }
        int ms = Math.min(m, n);
        for (int l = 1; l <= ms; ++l) {
            if (l >= npvt && l < lpvt) {
                // Moves the free column with the largest remaining norm to position l.
                int kmax = BLAS.ismax(lpvt - l + 1, work, iqraux + l - 1, 1) + l - 1;
                double maxnrm = work[iqraux + kmax - 1];
                if (kmax != l) {
                    BLAS.swap(m, qrmat, (l - 1) * ldqr, qrmat, (kmax - 1) * ldqr);
                    work[iqraux + kmax - 1] = work[iqraux + l - 1];
                    if (pivot != 0) {
                        work[iwa + kmax + n - 2] = work[iwa + l + n - 2];
                    }
                    int j = ipvt[kmax - 1];
                    ipvt[kmax - 1] = ipvt[l - 1];
                    ipvt[l - 1] = j;
                }
            }
            work[iqraux + l - 1] = zero;
            if (l != m) {
                // Householder vector for column l: the column is divided by its norm, signed like
                // the diagonal to avoid cancellation, and 1 is added to its first entry, which
                // becomes u_l.
                double nrmxl = BLAS.nrm2(m - l + 1, qrmat, (l - 1) * ldqr + (l - 1));
                if (nrmxl >= tol) {
                    if (qrmat[(l - 1) * ldqr + (l - 1)] < zero) {
                        nrmxl = -nrmxl;
                    }
                    BLAS.scal(m - l + 1, one / nrmxl, qrmat, (l - 1) * ldqr + (l - 1));
                    qrmat[(l - 1) * ldqr + (l - 1)] += one;
                    if (l < n) {
                        int m1 = m - l + 1;
                        int n1 = n - l;
                        double alpha = -one / qrmat[(l - 1) * ldqr + (l - 1)];
                        int incx = 1;
                        int incy = 1;
                        // Applies the reflector to the remaining columns: w = -(A^T u)/u_l, then A
                        // += u w^T.
                        this.matrixVectorUpdate('T', m1, n1, alpha, qrmat, l * ldqr + (l - 1), ldqr, (l - 1) * ldqr + (l - 1), zero, work, iwa);
                        this.rankOneUpdate(m - l + 1, n - l, one, qrmat, (l - 1) * ldqr + (l - 1), work, iwa, l * ldqr + (l - 1), ldqr);
                    }
                    for (int j2 = l + 1; j2 <= n; ++j2) {
                        if (j2 >= npvt && j2 <= lpvt && work[iqraux + j2 - 1] != zero) {
                            // Downdates each remaining column norm by sqrt(1 - (|r_lj|/norm)^2).
                            // When 0.05 times the ratio term adds nothing to 1, the downdated norm
                            // has lost accuracy and is recomputed from the rows below l.
                            double temp = Math.max(one - Math.pow(Math.abs(qrmat[(j2 - 1) * ldqr + (l - 1)]) / work[iqraux + j2 - 1], 2.0), zero);
                            double temaux = temp;
                            double test;
                            if (pivot != 0) {
                                test = one + 0.05 * temp * Math.pow(work[iqraux + j2 - 1] / work[iwa + j2 + n - 2], 2.0);
                            } else {
                                test = one + 0.05 * temp;
                            }
                            if (test != one) {
                                work[iqraux + j2 - 1] *= Math.sqrt(temaux);
                            } else {
                                work[iqraux + j2 - 1] = BLAS.nrm2(m - l, qrmat, (j2 - 1) * ldqr + l);
                                if (pivot != 0) {
                                    work[iwa + j2 + n - 2] = work[iqraux + j2 - 1];
                                }
                            }
                        }
                    }
                    // qraux[l] keeps u_l, and the diagonal gets -nrmxl, the diagonal entry of R.
                    // For l = m no reflection is formed and qraux stays zero.
                    work[iqraux + l - 1] = qrmat[(l - 1) * ldqr + (l - 1)];
                    qrmat[(l - 1) * ldqr + (l - 1)] = -nrmxl;
                }
            }
        }
    }

    // A = A + alpha * x * y^T, where x and A share the array a.
    private void rankOneUpdate(int m, int n, double alpha, double[] a, int ix, double[] y, int iy, int ia, int lda) {
        // Column j of A, at ia + (j-1)*lda, gets alpha*y_j times x; x and A share one array.
        if (m != 0 && n != 0 && alpha != 0.0) {
            int jy = 1;
            int jcol = 1;
            for (int j = 1; j <= n; ++j) {
                BLAS.axpy(m, alpha * y[iy + jy - 1], a, ix, a, ia + jcol - 1);
                ++jy;
                jcol += lda;
            }
        }
    }

    // y = alpha * op(A) * x + beta * y, where x and A share the array a.
    private void matrixVectorUpdate(char trans, int m, int n, double alpha, double[] a, int ia, int lda, int ix, double beta, double[] y, int iy) {
        // qrFactorPivot uses only the transposed form: y_j += alpha * (column j of A) · x.
        boolean notrans = trans == 'N' || trans == 'n';
        if (m != 0 && n != 0 && (alpha != 0.0 || beta != 1.0)) {
            int leny;
            if (notrans) {
                leny = m;
            } else {
                leny = n;
            }
            int kx = 1;
            int ky = 1;
            if (beta != 1.0) {
                if (beta == 0.0) {
                    BLAS.set(leny, 0.0, y, iy);
                } else {
                    BLAS.scal(leny, beta, y, iy);
                }
            }
            if (alpha == 0.0) {
                return;
            }
            if (notrans) {
                int jx = kx;
                for (int j = 1; j <= n; ++j) {
                    BLAS.axpy(m, alpha * a[ix + jx - 1], a, ia + lda * (j - 1), y, iy);
                    ++jx;
                }
            } else {
                int jy = ky;
                for (int j = 1; j <= n; ++j) {
                    y[iy + jy - 1] += alpha * BLAS.dot(m, a, ia + lda * (j - 1), 1, a, ix, 1);
                    ++jy;
                }
            }
        }
    }

    private void updateScaling(int iter, int n, double[] work, int inorms, int iscaled) {
        // The first iteration takes the column norms; later iterations keep the larger of the
        // stored value and the new norm. Values at or below 1e-6 become 1 to keep the diagonal
        // away from zero. Example: stored 2 and new 3 give 3, and a norm of 1e-7 gives 1.
        if (iter == 1) {
            System.arraycopy(work, inorms, work, iscaled, n);
        } else {
            for (int i = 1; i <= n; ++i) {
                work[iscaled + i - 1] = Math.max(work[iscaled + i - 1], work[inorms + i - 1]);
            }
        }
        for (int i = 1; i <= n; ++i) {
            if (work[iscaled + i - 1] <= 1.0E-6) {
                work[iscaled + i - 1] = 1.0;
            }
        }
    }

    /**
     * Runs only when iopt[0] is 0, which solve never passes. Sets 15 digits; limits of 100
     * iterations, 400 function evaluations and 100 Jacobian evaluations; and internal scaling on.
     * Tolerances are sqrt(eps) ≈ 1.49e-8 for the gradient, eps^(2/3) for the step, 1e-10 relative,
     * 1e-20 absolute and 100·eps for false convergence, with -999 for the step limit and radius.
     */
    private void setDefaultOptions(int[] iopt, double[] rparam) {
        double eta = 2.220446049250313e-16;
        double twoThirds = 0.6666666666666666;
        iopt[0] = 1;
        iopt[1] = (int)(-Sfun.log10(eta) + 0.1);
        iopt[2] = 100;
        iopt[3] = 400;
        iopt[4] = 100;
        iopt[5] = 1;
        double tiny = 1.0E-10;
        rparam[0] = Math.sqrt(eta);
        rparam[1] = Math.pow(eta, twoThirds);
        rparam[2] = Math.max(tiny, Math.pow(eta, twoThirds));
        rparam[3] = Math.max(tiny * tiny, eta * eta);
        rparam[4] = 100.0 * eta;
        rparam[5] = -999.0;
        rparam[6] = -999.0;
    }

    /**
     * Validates scales, limits and tolerances, replacing bad values with defaults. Each
     * replacement prints a warning and sets errorCode, except a negative false convergence
     * tolerance and the -999 sentinels, which are filled silently. The Jacobian limit is checked
     * only when user is nonzero.
     */
    private void checkOptions(int m, int n, double[] x, double[] xscale, double[] fscale, int user, int[] iopt, double[] rparam) {
        double eta = 2.220446049250313e-16;
        // With internal scaling xscale is reset to ones later, so its entries are not checked.
        if (iopt[5] != 1) {
            for (int j = 1; j <= n; ++j) {
                if (xscale[j - 1] <= 0.0) {
                    this.warnBadOption(2, null);
                    BLAS.set(n, 1.0, xscale, 0);
                    break;
                }
            }
        }
        for (int j = 1; j <= m; ++j) {
            if (fscale[j - 1] <= 0.0) {
                this.warnBadOption(3, null);
                BLAS.set(m, 1.0, fscale, 0);
                break;
            }
        }
        if (iopt[1] <= 0) {
            this.warnBadOption(4, new Object[]{new Integer(iopt[1])});
            iopt[1] = 24;
        }
        if (iopt[2] <= 0) {
            this.warnBadOption(5, new Object[]{new Integer(iopt[2])});
            iopt[2] = 100;
        }
        if (iopt[3] <= 0) {
            this.warnBadOption(6, new Object[]{new Integer(iopt[3])});
            iopt[3] = 400;
        }
        if (user != 0 && iopt[4] <= 0) {
            this.warnBadOption(7, new Object[]{new Integer(iopt[4])});
            iopt[4] = 400;
        }
        double eta2 = Math.pow(eta, 0.6666666666666666);
        if (rparam[0] < 0.0) {
            this.warnBadOption(8, new Object[]{new Double(rparam[0]), new Double(eta2)});
            rparam[0] = eta2;
        }
        if (rparam[1] < 0.0) {
            this.errorCode = 8058;
            Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.NegativeStepTol", new Object[]{new Double(rparam[1]), new Double(eta2)});
            rparam[1] = eta2;
        }
        double tiny = 1.0E-10;
        if (rparam[2] < 0.0) {
            this.errorCode = 8059;
            double d2 = Math.max(tiny, eta2);
            Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.NegativeRelFcnTol", new Object[]{new Double(rparam[2]), new Double(d2)});
            rparam[2] = d2;
        }
        if (rparam[3] < 0.0) {
            double d2 = Math.max(tiny * tiny, eta * eta);
            this.errorCode = 8061;
            Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.NegativeAbsFcnTol", new Object[]{new Double(rparam[3]), new Double(d2)});
            rparam[3] = d2;
        }
        if (rparam[4] < 0.0) {
            rparam[4] = 100.0 * eta;
        }
        // Step limit: 1000 times the larger of ||xscale·x|| and ||xscale||, with x the start
        // before clipping. Example: x = (3, 4) and xscale = (1, 1) give max(5, 1.414), so the
        // limit is 5000.
        if (rparam[5] <= 0.0) {
            double snnorm = 0.0;
            for (int j = 1; j <= n; ++j) {
                snnorm += Math.pow(xscale[j - 1] * x[j - 1], 2.0);
            }
            double stepmx = 1000.0 * Math.max(Math.sqrt(snnorm), BLAS.nrm2(n, xscale, 0));
            if (iopt[0] != 0 && rparam[5] != -999.0) {
                this.errorCode = 8062;
                Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.NeedNonNegativeStepmx", new Object[]{new Double(rparam[5]), new Double(stepmx)});
            }
            rparam[5] = stepmx;
        }
        // A nonpositive radius becomes -999, so computeTrustStep derives the first radius.
        if (rparam[6] <= 0.0) {
            if (iopt[0] != 0 && rparam[6] != -999.0) {
                this.errorCode = 8063;
                Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.NeedNonNegativeDelta", new Object[]{new Double(rparam[6])});
            }
            rparam[6] = -999.0;
        }
    }

    /**
     * Decides whether to stop, marking convergence with iend = -999, and signals limits through
     * errorCode and warnings; fnorm is f = 0.5||F||^2. Tests run in this order: small f, then
     * small relative gradient. After iteration 0 it checks small step, then small change or false
     * convergence reported in iend, then the iteration, evaluation and max-step limits.
     */
    private void checkConvergence(int m, int n, double[] x, int ix, double[] work, int istep, double fnorm, int igrad, double[] xscale, double[] fscale, int[] iend, int iter, int nfcn, int njac, int user, int mxtake) throws FalseConvergenceException {
        if (fnorm <= this.aftol) {
            iend[0] = -999;
            return;
        }
        double stgr = 0.0;
        double com = 2.225073858507201E-308;
        double huge = Double.MAX_VALUE;
        if (huge * com < 1.0) {
            com = 1.0 / huge;
        }
        // Relative gradient: |g_i| max(|x_i|, 1/xscale_i) / f, without the division when f is
        // below com. Example: g_i = 1e-9, x_i = 2, xscale_i = 1 and f = 0.5 give 4e-9, below the
        // default gradtl of about 6.06e-6.
        for (int i = 1; i <= n; ++i) {
            double pcent;
            if (fnorm <= com) {
                pcent = Math.abs(work[igrad + i - 1]) * Math.max(Math.abs(x[ix + i - 1]), 1.0 / xscale[i - 1]);
            } else {
                pcent = Math.abs(work[igrad + i - 1]) * Math.max(Math.abs(x[ix + i - 1]), 1.0 / xscale[i - 1]) / fnorm;
            }
            stgr = Math.max(pcent, stgr);
        }
        if (stgr <= this.gradtl) {
            iend[0] = -999;
            return;
        }
        if (iter == 0) {
            this.maxStepCount[0] = 0;
            return;
        }
        // Largest step component relative to max(|x_i|, 1/xscale_i), read from the slice at istep.
        double stp = 0.0;
        for (int i = 1; i <= n; ++i) {
            stp = Math.max(Math.abs(work[istep + i - 1]) / Math.max(Math.abs(x[ix + i - 1]), 1.0 / xscale[i - 1]), stp);
        }
        if (stp <= this.steptl) {
            iend[0] = -999;
            this.errorCode = 8006;
            Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.StepTolerance", null);
            return;
        }
        if (iend[0] == 2) {
            this.errorCode = 8064;
            Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.LittleFcnChange", new Object[]{new Double(this.rftol)});
            return;
        }
        // False convergence flagged by lineSearchStep ends the solve with an exception.
        if (iend[0] == 3) {
            throw new FalseConvergenceException("BoundedLeastSquares.FalseConvergence", null);
        }
        if (iter >= this.mxiter) {
            this.errorCode = 8017;
            Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyIteration", null);
        } else if (nfcn >= this.maxfcnsf) {
            this.errorCode = 8029;
            Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyFcnEval", null);
        } else if (user != 0 && njac >= this.maxjac) {
            this.errorCode = 8065;
            Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.TooManyJacobianEval", null);
        } else if (mxtake != 0) {
            ++this.maxStepCount[0];
            if (this.maxStepCount[0] == 5) {
                this.errorCode = 8032;
                Warning.print(this, "com.telvovio.math", "BoundedLeastSquares.Unbounded", null);
            }
        }
    }

    // Computes the Levenberg-Marquardt step for the current trust region radius.
    private void computeTrustStep(int n, double[] work, int igrad, double[] r, int ldr, int[] ipvt, double[] diag, int idiag, int iqtf, double maxStep, double[] delta, double[] par, int[] firstCall, int ip, int ignstp, int[] newtonTaken, int iwa1, int iwa2, int iwa3) {
        double com = 2.225073858507201E-308;
        double huge = Double.MAX_VALUE;
        if (huge * com < 1.0) {
            com = 1.0 / huge;
        }
        double eta = 2.220446049250313e-16;
        // With no radius set yet, the first radius is the length of the minimizing step along the
        // scaled steepest descent direction: ||D^-1 g||^3 / ||R D^-2 g||^2 with the pivoting
        // applied, capped by maxStep. If the denominator is tiny, ||D^-1 g||^3 is used.
        if (delta[0] == -999.0) {
            par[0] = 0.0;
            this.scaleVector(n, diag, idiag, -1, work, igrad, work, iwa2);
            double stpmax = Math.pow(BLAS.nrm2(n, work, iwa2), 2.0);
            double sum = 0.0;
            for (int j = 1; j <= n; ++j) {
                double temp = 0.0;
                for (int k = j; k <= n; ++k) {
                    int l = ipvt[k - 1];
                    temp += r[(k - 1) * ldr + (j - 1)] * work[igrad + l - 1] / (diag[idiag + l - 1] * diag[idiag + l - 1]);
                }
                sum += temp * temp;
            }
            if (sum <= com) {
                delta[0] = stpmax * Math.sqrt(stpmax);
            } else {
                delta[0] = stpmax * Math.sqrt(stpmax) / sum;
            }
            delta[0] = Math.min(delta[0], maxStep);
        }
        // Once per factorization: the Gauss-Newton step p = -R^-1 Q^T f is solved on the leading
        // nonsingular block, the rest is zeroed, and the result is unpermuted into ignstp. Its
        // scaled length and ||D^-1 g|| are kept in fields for later trials.
        if (firstCall[0] != 0) {
            // Gauss-Newton step from the possibly rank deficient R
            this.singularCount[0] = n;
            for (int j = 1; j <= n; ++j) {
                if (r[(j - 1) * ldr + (j - 1)] == 0.0 && this.singularCount[0] == n) {
                    this.singularCount[0] = j - 1;
                }
                if (this.singularCount[0] < n) {
                    work[iwa2 + j - 1] = 0.0;
                }
            }
            if (this.singularCount[0] > 0) {
                this.backSubstituteTriangular(this.singularCount[0], r, ldr, work, iqtf, iwa2);
            }
            for (int j = 1; j <= n; ++j) {
                work[ignstp + ipvt[j - 1] - 1] = -work[iwa2 + j - 1];
            }
            this.scaleVector(n, diag, idiag, 1, work, ignstp, work, iwa2);
            this.gaussNewtonLength[0] = BLAS.nrm2(n, work, iwa2);
            this.scaleVector(n, diag, idiag, -1, work, igrad, work, iwa2);
            this.scaledGradNorm[0] = BLAS.nrm2(n, work, iwa2);
        }
        double dupbtl = 1.5;
        double dulwtl = 0.75;
        // A Gauss-Newton step no longer than 1.5 delta is taken as it is. Otherwise the damping
        // par is searched for so that ||D p|| lands between 0.75 and 1.5 times delta.
        if (!(this.gaussNewtonLength[0] <= dupbtl * delta[0])) {
            newtonTaken[0] = 0;
            // If a trial in this iteration left par positive, par is corrected for the change of
            // radius using the previous phi, slope and radius.
            if (par[0] > 0.0) {
                par[0] += -((this.phiValue[0] + this.prevDelta[0]) / delta[0]) * ((this.prevDelta[0] - delta[0] + this.phiValue[0]) / this.phiDeriv[0]);
            }
            // phi(0) = ||D p_GN|| - delta, positive on this branch.
            this.phiValue[0] = this.gaussNewtonLength[0] - delta[0];
            double pzxtrm;
            // With full rank, the lower bound for par is a Newton step from 0 using phi'(0),
            // computed once per factorization; with rank deficiency the lower bound is 0.
            if (this.singularCount[0] == n) {
                if (firstCall[0] != 0) {
                    firstCall[0] = 0;
                    for (int j = 1; j <= n; ++j) {
                        int l = ipvt[j - 1];
                        work[iwa2 + j - 1] = diag[idiag + l - 1] * diag[idiag + l - 1] * work[ignstp + l - 1];
                    }
                    this.backSubstituteTriangular(n, r, ldr, work, iwa2, iwa2);
                    this.phiDerivInit[0] = -Math.pow(BLAS.nrm2(n, work, iwa2), 2.0) / this.gaussNewtonLength[0];
                }
                pzxtrm = -this.phiValue[0] / this.phiDerivInit[0];
            } else {
                firstCall[0] = 0;
                pzxtrm = 0.0;
            }
            // Upper bound for par: ||D^-1 g|| / delta. Example: ||D^-1 g|| = 4 and delta = 2 give
            // 2.
            double pxval = this.scaledGradNorm[0] / delta[0];
            int done = 0;
            do {
                // A par outside the bounds is reset to max(sqrt(lower·upper), 0.001·upper); with a
                // lower bound of 0 this is 0.001·upper.
                if (par[0] < pzxtrm || par[0] > pxval) {
                    par[0] = Math.max(Math.sqrt(pzxtrm * pxval), 0.001 * pxval);
                }
                // Solves the damped system with diagonal sqrt(par) D, negates the result into the
                // step at ip and measures ||D p||.
                BLAS.dvcal(n, Math.sqrt(par[0]), diag, idiag, 1, work, iwa2, 1);
                this.solveDampedSystem(n, r, ldr, ipvt, work, iwa2, iqtf, ip, iwa1, iwa3);
                BLAS.scal(n, -1.0, work, ip, 1);
                this.scaleVector(n, diag, idiag, 1, work, ip, work, iwa3);
                double pnorm = BLAS.nrm2(n, work, iwa3);
                this.phiValue[0] = pnorm - delta[0];
                // phi'(par) = -||q||^2 / ||D p||, where q solves S^T q = P^T D^2 p. S comes from
                // solveDampedSystem, with its diagonal at iwa1 and its off-diagonals below R's
                // diagonal.
                for (int k = 1; k <= n; ++k) {
                    int l = ipvt[k - 1];
                    work[iwa2 + k - 1] = diag[idiag + l - 1] * work[iwa3 + l - 1];
                }
                for (int k = 1; k <= n; ++k) {
                    // A near-zero diagonal entry of S is skipped instead of divided by.
                    if (Math.abs(work[iwa1 + k - 1]) >= com) {
                        work[iwa2 + k - 1] /= work[iwa1 + k - 1];
                    }
                    if (k < n) {
                        BLAS.axpy(n - k, -work[iwa2 + k - 1], r, (k - 1) * ldr + k, work, iwa2 + k);
                    }
                }
                this.phiDeriv[0] = -Math.pow(BLAS.nrm2(n, work, iwa2), 2.0) / pnorm;
                // Stops when ||D p|| is within [0.75, 1.5] delta, or when the bracket has shrunk
                // to a relative width of eta. Otherwise it raises the lower bound, uses par as the
                // new upper bound when phi < 0, and takes a Newton step on par. Example: delta = 1
                // and ||D p|| = 2 give phi = 1 > 0 with a negative slope, so par grows.
                if (pnorm >= dulwtl * delta[0] && pnorm <= dupbtl * delta[0] || (pxval - pzxtrm) / (pxval > 1.0 ? pxval : 1.0) <= eta) {
                    done = 1;
                } else {
                    pzxtrm = Math.max(pzxtrm, par[0] - this.phiValue[0] / this.phiDeriv[0]);
                    if (this.phiValue[0] < 0.0) {
                        pxval = par[0];
                    }
                    par[0] += -(pnorm / delta[0]) * (this.phiValue[0] / this.phiDeriv[0]);
                }
            } while (done == 0);
        } else {
            // Gauss-Newton step taken; the radius shrinks to the step's length if that is smaller.
            newtonTaken[0] = 1;
            System.arraycopy(work, ignstp, work, ip, n);
            par[0] = 0.0;
            delta[0] = Math.min(delta[0], this.gaussNewtonLength[0]);
        }
        // Saved so the next call can correct par if the radius changes.
        this.prevDelta[0] = delta[0];
    }

    /**
     * Same setup as boundedFunctionSolve, with the same work layout, for the path with a user
     * Jacobian.
     */
    private void boundedJacobianSolve(Function fcn, Jacobian gcn, int m, int n, double[] guess, int boundType, double[] lowerBound, double[] upperBound, double[] xscale, double[] fscale, int[] iopt, double[] rparam, double[] x, double[] fvec, double[] fjac, int ldfjac, double[] work, int[] iwork) throws FalseConvergenceException {
        System.arraycopy(guess, 0, x, 0, n);
        if (boundType == 1) {
            for (int i = 1; i <= n; ++i) {
                lowerBound[i - 1] = 0.0;
                upperBound[i - 1] = 1.0E20;
            }
        } else if (boundType == 2) {
            for (int i = 1; i <= n; ++i) {
                lowerBound[i - 1] = -1.0E20;
                upperBound[i - 1] = 0.0;
            }
        } else if (boundType == 3) {
            for (int i = 2; i <= n; ++i) {
                lowerBound[i - 1] = lowerBound[0];
                upperBound[i - 1] = upperBound[0];
            }
        }
        // Offsets as listed at boundedFunctionSolve.
        this.boundedJacobianIterate(fcn, gcn, m, n, lowerBound, upperBound, xscale, fscale, iopt, rparam, n, x, fvec, work, n * 11 + (m << 1) - 1, 0, n, n << 1, n * 3, fjac, ldfjac, iwork, n << 2, n * 5, n * 6, (n << 3) - 1, n * 9 - 1, n * 9 + m - 1);
    }

    /**
     * Same iteration as boundedFunctionIterate, but the Jacobian comes from gcn. Each evaluation
     * is one Jacobian call, counted in njacs and checked against maxjac, and nsteps counts only
     * function calls.
     */
    private void boundedJacobianIterate(Function fcn, Jacobian gcn, int m, int n, double[] lowerBound, double[] upperBound, double[] xscale, double[] fscale, int[] iopt, double[] rparam, int iact, double[] x, double[] fvec, double[] work, int ifnew, int ixnew, int ip, int ignstp, int igrad, double[] fjac, int ldfjac, int[] iwork, int iqraux, int inorms, int iwa, int ixsave, int ifsave, int iqtf) throws FalseConvergenceException {
        int[] mxtake = new int[1];
        int[] newtonTaken = new int[1];
        int[] firstCall = new int[1];
        int[] stop = new int[1];
        int[] hasActive = new int[1];
        int[] iend = new int[1];
        int[] nactive = new int[1];
        int[] nsteps = new int[1];
        double[] fnew = new double[1];
        double[] delta = new double[1];
        double[] par = new double[]{0.0};
        int iterm = 0;
        if (iopt[0] == 0) {
            this.setDefaultOptions(iopt, rparam);
        }
        // user = 1 enables the Jacobian limit check.
        this.checkOptions(m, n, x, xscale, fscale, 1, iopt, rparam);
        this.mxiter = iopt[2];
        this.maxfcnsf = iopt[3];
        this.maxjac = iopt[4];
        int ividup = iopt[5];
        this.gradtl = rparam[0];
        this.steptl = rparam[1];
        this.rftol = rparam[2];
        this.aftol = rparam[3];
        this.falstl = rparam[4];
        double maxStep = rparam[5];
        delta[0] = rparam[6];
        if (ividup == 1) {
            BLAS.set(n, 1.0, xscale, 0);
        }
        double eta = 2.220446049250313e-16;
        for (int i = 1; i <= n; ++i) {
            if (x[i - 1] < lowerBound[i - 1]) {
                x[i - 1] = lowerBound[i - 1];
            } else if (x[i - 1] > upperBound[i - 1]) {
                x[i - 1] = upperBound[i - 1];
            }
        }
        int k = 0;
        nsteps[0] = 0;
        int njacs = 0;
        iend[0] = 0;
        fcn.compute(x, fvec);
        // gcn fills fjac row-major, m rows of n. transposeMatrix turns it into the column-major
        // layout with leading dimension m used below.
        gcn.compute(x, fjac);
        this.transposeMatrix(m, n, fjac, fjac);
        double f = 0.5 * Math.pow(BLAS.nrm2(m, fvec, 0), 2.0);
        ++nsteps[0];
        ++njacs;
        mxtake[0] = 0;
        BLAS.set(n, 0.0, work, igrad);
        for (int j = 1; j <= n; ++j) {
            for (int i = 1; i <= m; ++i) {
                work[igrad + j - 1] += fjac[(j - 1) * ldfjac + (i - 1)] * fscale[i - 1] * fscale[i - 1] * fvec[i - 1];
            }
        }
        hasActive[0] = 0;
        this.updateActiveSet(n, x, 0, lowerBound, upperBound, iwork, iact, eta, hasActive);
        this.checkConvergence(m, n, x, 0, work, ip, f, igrad, xscale, fscale, iend, k, nsteps[0], njacs, 1, mxtake[0]);
        if (this.errorCode != 0 || iend[0] == -999) {
            iterm = 1;
        }
        while (iterm == 0) {
            ++k;
            for (int i = 1; i <= m; ++i) {
                BLAS.scal(n, fscale[i - 1], fjac, i - 1, ldfjac);
            }
            int nfree;
            if (hasActive[0] != 0) {
                this.compactActiveColumns(m, n, iwork, iact, fjac, ldfjac, nactive);
                nfree = n - nactive[0];
            } else {
                nfree = n;
            }
            if (nfree == 0) {
                stop[0] = 1;
                this.releaseActiveBounds(n, iwork, iact, work, igrad, stop);
                if (stop[0] != 0) {
                    break;
                }
                nfree = 1;
            }
            int jfree = 1;
            for (int j = 1; j <= n; ++j) {
                if (iwork[iact + j - 1] == 0) {
                    work[iqtf + jfree + m - 1] = xscale[j - 1];
                    work[iqtf + jfree + m + n - 1] = work[igrad + j - 1];
                    ++jfree;
                }
            }
            for (int j = 0; j < nfree; ++j) {
                iwork[j] = 0;
            }
            this.qrFactorPivot(m, nfree, fjac, ldfjac, 1, iwork, fjac, ldfjac, work, iqraux, inorms, iwa);
            if (ividup == 1) {
                this.updateScaling(k, nfree, work, inorms, iqtf + m);
            }
            this.scaleVector(m, fscale, 0, 1, fvec, 0, work, iqtf);
            this.applyHouseholder(m, nfree, fjac, ldfjac, work, iqraux, iqtf, iqtf);
            iend[0] = 6;
            firstCall[0] = 1;
            do {
                this.computeTrustStep(nfree, work, iqtf + n + m, fjac, ldfjac, iwork, work, iqtf + m, iqtf, maxStep, delta, par, firstCall, ip, ignstp, newtonTaken, iqraux, inorms, iwa);
                int jstep = 1;
                for (int j = 1; j <= n; ++j) {
                    if (iwork[iact + j - 1] != 0) {
                        work[iqraux + j - 1] = 0.0;
                    } else {
                        work[iqraux + j - 1] = work[ip + jstep - 1];
                        ++jstep;
                    }
                }
                this.lineSearchStep(fcn, m, n, x, f, work, igrad, fjac, ldfjac, iwork, iqraux, ip, xscale, newtonTaken[0], maxStep, delta, iend, ixsave, ifsave, ixnew, fvec, ifnew, fnew, mxtake, nsteps, lowerBound, upperBound, nfree);
            } while (iend[0] >= 4);
            if (iend[0] == 1) {
                iend[0] = -999;
            } else {
                // The callback gets an array of exactly n entries, which is copied back
                // afterwards.
                double[] jtin = new double[n];
                System.arraycopy(work, ixnew, jtin, 0, n);
                gcn.compute(jtin, fjac);
                System.arraycopy(jtin, 0, work, ixnew, n);
                this.transposeMatrix(m, n, fjac, fjac);
                ++njacs;
                BLAS.set(n, 0.0, work, igrad);
                for (int j = 1; j <= n; ++j) {
                    for (int i = 1; i <= m; ++i) {
                        work[igrad + j - 1] += fjac[(j - 1) * ldfjac + (i - 1)] * fscale[i - 1] * fscale[i - 1] * work[ifnew + i - 1];
                    }
                }
                this.updateActiveSet(n, work, ixnew, lowerBound, upperBound, iwork, iact, eta, hasActive);
                for (int i = 1; i <= n; ++i) {
                    if (iwork[iact + i - 1] <= 0) {
                        work[iqraux + i - 1] = work[igrad + i - 1];
                    } else {
                        work[iqraux + i - 1] = 0.0;
                    }
                }
                this.checkConvergence(m, n, work, ixnew, work, ip, fnew[0], iqraux, xscale, fscale, iend, k, nsteps[0], njacs, 1, mxtake[0]);
            }
            if (this.errorCode == 0) {
                stop[0] = 0;
                if (iend[0] == -999) {
                    stop[0] = 1;
                    if (n != nfree) {
                        this.releaseActiveBounds(n, iwork, iact, work, igrad, stop);
                    }
                }
                if (stop[0] == 0) {
                    System.arraycopy(work, ixnew, x, 0, n);
                    System.arraycopy(work, ifnew, fvec, 0, m);
                    f = fnew[0];
                    continue;
                }
            }
            System.arraycopy(work, ixnew, x, 0, n);
            System.arraycopy(work, ifnew, fvec, 0, m);
            f = fnew[0];
            break;
        }
        iopt[2] = k;
        iopt[3] = nsteps[0];
        iopt[4] = njacs;
    }

    /**
     * Copy of the residual vector F at the last accepted point; all zeros before the first solve.
     */
    public double[] getResiduals() {
        if (this.residuals == null) {
            return null;
        }
        double[] r = new double[this.residuals.length];
        System.arraycopy(this.residuals, 0, r, 0, this.residuals.length);
        return r;
    }

    /**
     * Row weights D for the residuals. The copy is kept, and solve no longer resets it to ones;
     * nonpositive entries are replaced by ones with a warning during solve.
     */
    public void setDiagonalScalingMatrix(double[] diagonalScaling) {
        if (diagonalScaling.length != this.numFunctions) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual", new Object[]{"diagonalScalingMatrix", new Integer(diagonalScaling.length), new Integer(this.numFunctions)});
        }
        this.user_fscale = 1;
        this.diagonalScaling = new double[diagonalScaling.length];
        System.arraycopy(diagonalScaling, 0, this.diagonalScaling, 0, diagonalScaling.length);
    }

    /**
     * Variable scales. The copy is used unless internal scaling resets them to ones; nonpositive
     * entries are replaced by ones with a warning during solve.
     */
    public void setScalingVector(double[] scalingVector) {
        if (scalingVector.length != this.numVariables) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual", new Object[]{"scalingVector", new Integer(scalingVector.length), new Integer(this.numVariables)});
        }
        this.user_xscale = 1;
        this.scalingVector = new double[scalingVector.length];
        System.arraycopy(scalingVector, 0, this.scalingVector, 0, scalingVector.length);
    }

    /**
     * Starting point. Without it solve starts at zero, and components outside the bounds are moved
     * onto them.
     */
    public void setGuess(double[] guess) {
        if (guess.length != this.numVariables) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual", new Object[]{"guess", new Integer(guess.length), new Integer(this.numVariables)});
        }
        this.user_xguess = 1;
        this.initialGuess = new double[guess.length];
        System.arraycopy(guess, 0, this.initialGuess, 0, guess.length);
    }

    /**
     * Switches to internal scaling: xscale is reset to ones, and the trust region diagonal follows
     * the running column norms of the Jacobian.
     */
    public void setInternalScale() {
        this.iscale = 1;
    }

    /**
     * Tolerances are validated only in solve. A negative value becomes a default with a warning,
     * which ends the run.
     */
    public void setAbsoluteFcnTol(double absoluteFcnTol) {
        this.afcn_tol = absoluteFcnTol;
    }

    public void setScaledStepTol(double scaledStepTol) {
        this.step_tol = scaledStepTol;
    }

    public void setRelativeFcnTol(double relativeFcnTol) {
        this.rfcn_tol = relativeFcnTol;
    }

    public void setGradientTol(double gradientTol) {
        this.grad_tol = gradientTol;
    }

    /**
     * A nonpositive value other than the -999 default prints a warning in solve, which ends the
     * run, and falls back to a computed radius.
     */
    public void setTrustRegion(double trustRegion) {
        this.trust_region = trustRegion;
    }

    /**
     * A nonpositive value is replaced by 1000 times max(||xscale·x||, ||xscale||); any such value
     * other than -999 also prints a warning.
     */
    public void setMaximumStepSize(double maximumStepSize) {
        this.max_step = maximumStepSize;
    }

    /**
     * Sets the noise level 10^-goodDigit used for difference steps; a nonpositive value becomes 24
     * with a warning.
     */
    public void setGoodDigit(int goodDigit) {
        this.ndigit = goodDigit;
    }

    /**
     * This limit is checked only on the user Jacobian path.
     */
    public void setMaximumJacobianEvals(int maximumJacobianEvals) {
        if (maximumJacobianEvals <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive", new Object[]{"evaluations", new Integer(maximumJacobianEvals)});
        }
        this.maxjacobian = maximumJacobianEvals;
    }

    public void setMaximumFunctionEvals(int maxfcn) {
        if (maxfcn <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive", new Object[]{"evaluations", new Integer(maxfcn)});
        }
        this.maxfcn = maxfcn;
    }

    public void setMaximumIteration(int maxitn) {
        if (maxitn <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive", new Object[]{"iterations", new Integer(maxitn)});
        }
        this.maxitn = maxitn;
    }

    /**
     * Rows of the final Jacobian, available only after setJacobian; otherwise null.
     */
    public double[][] getJacobian() {
        if (this.user_fjac == 1) {
            double[][] j = new double[this.numFunctions][this.numVariables];
            for (int i = 0; i < this.numFunctions; ++i) {
                System.arraycopy(this.jacobianMatrix, i * this.numVariables, j[i], 0, this.numVariables);
            }
            return j;
        }
        return (double[][])null;
    }

    /**
     * Enables the analytic Jacobian path and the Jacobian output. The callback must fill fjac
     * row-major, with entry (i, j) at i*n + j.
     */
    public void setJacobian(Jacobian gcn) {
        this.user_jacobian = 1;
        this.user_fjac = 1;
        this.jacobian = gcn;
    }

    /**
     * Copy of the last accepted point; all zeros before the first solve.
     */
    public double[] getSolution() {
        if (this.solution == null) {
            return null;
        }
        double[] s = new double[this.solution.length];
        System.arraycopy(this.solution, 0, s, 0, this.solution.length);
        return s;
    }

    /**
     * Fills fjac, of length m*n, row-major with the partial derivatives at x.
     */
    public static interface Jacobian {
        public void compute(double[] x, double[] fjac);
    }

    /**
     * Writes the m function values at x into f. Changes made to x are copied back into the
     * solver's point.
     */
    public static interface Function {
        public void compute(double[] x, double[] f);
    }

    /**
     * Thrown by solve when lineSearchStep flags false convergence (iend 3) and no earlier stopping
     * test in checkConvergence applies.
     */
    public static class FalseConvergenceException
    extends IMSLException {
        private static final long serialVersionUID = 9109987067770982906L;

        public FalseConvergenceException(String message) {
            super(message);
        }

        public FalseConvergenceException(String key, Object[] args) {
            super("com.telvovio.math", key, args);
        }
    }
}
