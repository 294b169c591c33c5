package com.telvovio.math;

import com.telvovio.IMSLException;

/**
 * Nonlinear least squares: finds x minimizing ½·Σ f_i(x)² over m functions of n unknowns, by a
 * Levenberg-Marquardt method. The Jacobian is the function's own when it implements Jacobian,
 * else forward differences.
 */
public class NonlinLeastSquares {

    /** The m functions of the n unknowns. */
    public interface Function {
        /** Sets fx[i], i &lt; m, to the i-th function at x. */
        void f(double[] x, double[] fx);
    }

    /** Functions that also compute their Jacobian. */
    public interface Jacobian extends Function {
        /** Sets fjac[k][i], k &lt; n, i &lt; m, to the derivative of function i by x[k]. */
        void jacobian(double[] x, double[][] fjac);
    }

    private static final double EPS = 2.220446049250313E-16;

    private final int m;
    private final int n;
    private double[] guess;
    private int maxIterations = 100;
    private double maximumStepsize = -1.0;
    private double initialTrustRegion = -1.0;
    private double relativeTolerance = Math.max(1.0e-10, Math.pow(EPS, 2.0 / 3.0));
    private double falseConvergenceTolerance = 100.0 * EPS;
    private double gradientTolerance = Math.pow(EPS, 1.0 / 3.0);
    private double stepTolerance = Math.pow(EPS, 2.0 / 3.0);
    private int errorStatus;

    /**
     * @param m the number of functions
     * @param n the number of unknowns
     */
    public NonlinLeastSquares(int m, int n) {
        this.m = m;
        this.n = n;
        this.guess = new double[n];
    }

    /** Sets the starting point; 0 by default. */
    public void setGuess(double[] guess) {
        this.guess = guess.clone();
    }

    /** Sets the maximum number of iterations; 100 by default. */
    public void setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    /** Sets the longest step allowed; by default 1000·max(‖guess‖, 1). */
    public void setMaximumStepsize(double maximumStepsize) {
        this.maximumStepsize = maximumStepsize;
    }

    /** Sets the longest first step; by default the first step is not limited beyond the maximum. */
    public void setInitialTrustRegion(double initialTrustRegion) {
        this.initialTrustRegion = initialTrustRegion;
    }

    /** Sets the relative function convergence tolerance. */
    public void setRelativeTolerance(double relativeTolerance) {
        this.relativeTolerance = relativeTolerance;
    }

    /** Sets the false convergence tolerance. */
    public void setFalseConvergenceTolerance(double falseConvergenceTolerance) {
        this.falseConvergenceTolerance = falseConvergenceTolerance;
    }

    /** Sets the scaled gradient tolerance. */
    public void setGradientTolerance(double gradientTolerance) {
        this.gradientTolerance = gradientTolerance;
    }

    /** Sets the scaled step tolerance. */
    public void setStepTolerance(double stepTolerance) {
        this.stepTolerance = stepTolerance;
    }

    /**
     * How the last solve ended: 0 the scaled gradient is below its tolerance, 1 the scaled step
     * is below the step tolerance, 2 relative function convergence, 3 false convergence (no
     * step lowers the sum of squares), 4 five successive steps of the maximum length.
     */
    public int getErrorStatus() {
        return errorStatus;
    }

    /**
     * Returns the unknowns that minimize the sum of squares.
     *
     * @exception TooManyIterationsException the maximum number of iterations is reached
     */
    public double[] solve(Function fcn) throws TooManyIterationsException {
        double[] x = guess.clone();
        double stepMax = maximumStepsize;
        if (stepMax <= 0.0) stepMax = 1000.0 * Math.max(norm(x), 1.0);
        errorStatus = 0;
        double[] fx = new double[m];
        double[] fNew = new double[m];
        double[] xNew = new double[n];
        double[][] fjac = new double[n][m];
        double[][] a = new double[n][n];
        double[] g = new double[n];
        double[] diag = new double[n];
        double[] delta = new double[n];
        fcn.f(x, fx);
        double sumSq = 0.5 * dot(fx, fx);
        double mu = -1.0;
        double nu = 2.0;
        int maxSteps = 0;
        boolean newJacobian = true;
        for (int iteration = 1;; iteration++) {
            if (iteration > maxIterations) {
                fcn.f(x, fx);
                throw new TooManyIterationsException();
            }
            if (newJacobian) {
                jacobian(fcn, x, fx, fjac);
                double maxDiag = 0.0;
                for (int k = 0; k < n; k++) {
                    g[k] = dot(fjac[k], fx);
                    for (int l = 0; l <= k; l++) a[k][l] = a[l][k] = dot(fjac[k], fjac[l]);
                    maxDiag = Math.max(maxDiag, a[k][k]);
                }
                for (int k = 0; k < n; k++) diag[k] = Math.max(a[k][k], Math.max(1.0e-12 * maxDiag, 1.0e-300));
                if (mu < 0.0) mu = 1.0e-3;
                double scaledGradient = 0.0;
                for (int k = 0; k < n; k++)
                    scaledGradient = Math.max(scaledGradient, Math.abs(g[k]) * Math.max(Math.abs(x[k]), 1.0));
                if (scaledGradient <= gradientTolerance * Math.max(sumSq, 1.0)) {
                    errorStatus = 0;
                    return x;
                }
            }
            // Step from (JᵀJ + mu·D)·delta = -Jᵀf.
            if (!dampedStep(a, diag, mu, g, delta)) {
                mu *= nu;
                nu *= 2.0;
                newJacobian = false;
                continue;
            }
            double length = norm(delta);
            double limit = (iteration == 1 && initialTrustRegion > 0.0)
                    ? Math.min(initialTrustRegion, stepMax) : stepMax;
            boolean maxStep = false;
            if (length > limit) {
                for (int k = 0; k < n; k++) delta[k] *= limit / length;
                maxStep = true;
            }
            double predicted = 0.0;
            double relStep = 0.0;
            for (int k = 0; k < n; k++) {
                xNew[k] = x[k] + delta[k];
                predicted += 0.5 * delta[k] * (mu * diag[k] * delta[k] - g[k]);
                relStep = Math.max(relStep, Math.abs(delta[k]) / Math.max(Math.abs(x[k]), 1.0));
            }
            fcn.f(xNew, fNew);
            double sumSqNew = 0.5 * dot(fNew, fNew);
            double actual = sumSq - sumSqNew;
            if (!Double.isNaN(sumSqNew) && actual > 0.0) {
                double rho = (predicted > 0.0) ? actual / predicted : 1.0;
                mu *= Math.max(1.0 / 3.0, 1.0 - Math.pow(2.0 * rho - 1.0, 3.0));
                nu = 2.0;
                System.arraycopy(xNew, 0, x, 0, n);
                System.arraycopy(fNew, 0, fx, 0, m);
                double sumSqOld = sumSq;
                sumSq = sumSqNew;
                newJacobian = true;
                maxSteps = maxStep ? maxSteps + 1 : 0;
                if (maxSteps >= 5) {
                    errorStatus = 4;
                    return x;
                }
                if (relStep <= stepTolerance) {
                    errorStatus = 1;
                    return x;
                }
                if (actual <= relativeTolerance * sumSqOld) {
                    errorStatus = 2;
                    return x;
                }
            } else {
                // No decrease: shorten the step by raising the damping.
                if (relStep <= falseConvergenceTolerance) {
                    fcn.f(x, fx);
                    errorStatus = 3;
                    return x;
                }
                mu *= nu;
                nu *= 2.0;
                newJacobian = false;
            }
        }
    }

    /** Solves (a + mu·diag(d))·delta = -g by a Cholesky factorization; false if not positive. */
    private boolean dampedStep(double[][] a, double[] d, double mu, double[] g, double[] delta) {
        double[][] l = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= i; j++) {
                double sum = a[i][j] + ((i == j) ? mu * d[i] : 0.0);
                for (int k = 0; k < j; k++) sum -= l[i][k] * l[j][k];
                if (i == j) {
                    if (!(sum > 0.0)) return false;
                    l[i][i] = Math.sqrt(sum);
                } else {
                    l[i][j] = sum / l[j][j];
                }
            }
        }
        for (int i = 0; i < n; i++) {
            double sum = -g[i];
            for (int k = 0; k < i; k++) sum -= l[i][k] * delta[k];
            delta[i] = sum / l[i][i];
        }
        for (int i = n - 1; i >= 0; i--) {
            double sum = delta[i];
            for (int k = i + 1; k < n; k++) sum -= l[k][i] * delta[k];
            delta[i] = sum / l[i][i];
        }
        return true;
    }

    private void jacobian(Function fcn, double[] x, double[] fx, double[][] fjac) {
        if (fcn instanceof Jacobian) {
            ((Jacobian) fcn).jacobian(x, fjac);
            return;
        }
        double[] xt = x.clone();
        double[] ft = new double[m];
        for (int k = 0; k < n; k++) {
            double step = Math.sqrt(EPS) * Math.max(Math.abs(x[k]), 1.0);
            xt[k] = x[k] + step;
            fcn.f(xt, ft);
            xt[k] = x[k];
            for (int i = 0; i < m; i++) fjac[k][i] = (ft[i] - fx[i]) / step;
        }
        fcn.f(x, ft);
    }

    private static double dot(double[] a, double[] b) {
        double sum = 0.0;
        for (int i = 0; i < a.length; i++) sum += a[i] * b[i];
        return sum;
    }

    private static double norm(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    /** The maximum number of iterations was reached. */
    public static class TooManyIterationsException extends IMSLException {
        public TooManyIterationsException() {
            super("com.telvovio.stat", "TooManyIterations", null);
        }
    }
}
