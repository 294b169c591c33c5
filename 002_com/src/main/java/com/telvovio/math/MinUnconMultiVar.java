package com.telvovio.math;

import com.telvovio.IMSLException;

/**
 * Unconstrained minimization of a smooth function of several variables by a quasi-Newton
 * (BFGS) method with a backtracking line search. The gradient is the function's own when it
 * implements Gradient, else central differences.
 */
public class MinUnconMultiVar {

    /** A function of several variables. */
    public interface Function {
        double f(double[] x);
    }

    /** A function that also computes its gradient. */
    public interface Gradient extends Function {
        void gradient(double[] x, double[] g);
    }

    private static final double EPS = 2.220446049250313E-16;

    private final int n;
    private double[] guess;
    private int maxIterations = 100;
    private double maximumStepsize = -1.0;
    private double relativeTolerance = Math.max(1.0e-10, Math.pow(EPS, 2.0 / 3.0));
    private double stepTolerance = Math.pow(EPS, 2.0 / 3.0);
    private double falseConvergenceTolerance = 100.0 * EPS;
    private double gradientTolerance = Math.pow(EPS, 1.0 / 3.0);
    private int iterations;
    private int errorStatus;

    /**
     * @param n the number of variables
     */
    public MinUnconMultiVar(int n) {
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

    /** Sets the relative function convergence tolerance. */
    public void setRelativeTolerance(double relativeTolerance) {
        this.relativeTolerance = relativeTolerance;
    }

    /** Sets the scaled step tolerance. */
    public void setStepTolerance(double stepTolerance) {
        this.stepTolerance = stepTolerance;
    }

    /** Sets the false convergence tolerance, the smallest relative step the line search tries. */
    public void setFalseConvergenceTolerance(double falseConvergenceTolerance) {
        this.falseConvergenceTolerance = falseConvergenceTolerance;
    }

    /** Sets the scaled gradient tolerance. */
    public void setGradientTolerance(double gradientTolerance) {
        this.gradientTolerance = gradientTolerance;
    }

    /** The number of iterations of the last computeMin. */
    public int getIterations() {
        return iterations;
    }

    /**
     * How the last computeMin ended: 0 the scaled gradient is below its tolerance, 1 no step
     * lowers the function (may be a local minimum), 2 relative function convergence, 3 the scaled
     * step is below the step tolerance.
     */
    public int getErrorStatus() {
        return errorStatus;
    }

    /**
     * Returns the point where the function is least.
     *
     * @exception FalseConvergenceException the line search fails far from a stationary point
     * @exception MaxIterationsException the maximum number of iterations is reached
     * @exception UnboundedBelowException five successive steps have the maximum length
     */
    public double[] computeMin(Function fcn) throws FalseConvergenceException,
            MaxIterationsException, UnboundedBelowException {
        double[] x = guess.clone();
        double stepMax = maximumStepsize;
        if (stepMax <= 0.0) stepMax = 1000.0 * Math.max(norm(x), 1.0);
        iterations = 0;
        errorStatus = 0;
        double fx = fcn.f(x);
        double[] g = new double[n];
        gradient(fcn, x, fx, g);
        if (scaledGradient(x, fx, g) <= gradientTolerance) return x;

        double[][] h = new double[n][n];
        for (int i = 0; i < n; i++) h[i][i] = 1.0;
        double[] p = new double[n];
        double[] xNew = new double[n];
        double[] gNew = new double[n];
        double[] s = new double[n];
        double[] y = new double[n];
        int maxSteps = 0;
        while (true) {
            if (iterations >= maxIterations) {
                fcn.f(x);
                throw new MaxIterationsException();
            }
            iterations++;
            // Search direction -H·g, turned to steepest descent if it does not go downhill.
            double slope = 0.0;
            for (int i = 0; i < n; i++) {
                double sum = 0.0;
                for (int j = 0; j < n; j++) sum -= h[i][j] * g[j];
                p[i] = sum;
                slope += sum * g[i];
            }
            if (slope >= 0.0) {
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < n; j++) h[i][j] = (i == j) ? 1.0 : 0.0;
                    p[i] = -g[i];
                }
                slope = -dot(g, g);
            }
            double pNorm = norm(p);
            boolean maxStep = false;
            if (pNorm > stepMax) {
                double scale = stepMax / pNorm;
                for (int i = 0; i < n; i++) p[i] *= scale;
                slope *= scale;
                pNorm = stepMax;
                maxStep = true;
            }
            // Backtracking line search for sufficient decrease.
            double relLength = 0.0;
            for (int i = 0; i < n; i++)
                relLength = Math.max(relLength, Math.abs(p[i]) / Math.max(Math.abs(x[i]), 1.0));
            double lambda = 1.0;
            double fNew;
            while (true) {
                for (int i = 0; i < n; i++) xNew[i] = x[i] + lambda * p[i];
                fNew = fcn.f(xNew);
                if (!Double.isNaN(fNew) && fNew <= fx + 1.0e-4 * lambda * slope) break;
                if (lambda * relLength < falseConvergenceTolerance) {
                    fcn.f(x);
                    if (scaledGradient(x, fx, g) <= Math.sqrt(gradientTolerance)) {
                        errorStatus = 1;
                        return x;
                    }
                    throw new FalseConvergenceException();
                }
                double next = (Double.isNaN(fNew) || Double.isInfinite(fNew)) ? 0.1 * lambda
                        : -slope * lambda * lambda / (2.0 * (fNew - fx - slope * lambda));
                lambda = Math.max(0.1 * lambda, Math.min(0.5 * lambda, next));
            }
            maxSteps = (maxStep && lambda == 1.0) ? maxSteps + 1 : 0;
            if (maxSteps >= 5) {
                fcn.f(xNew);
                throw new UnboundedBelowException();
            }
            gradient(fcn, xNew, fNew, gNew);
            double stepScaled = 0.0;
            for (int i = 0; i < n; i++) {
                s[i] = xNew[i] - x[i];
                y[i] = gNew[i] - g[i];
                stepScaled = Math.max(stepScaled, Math.abs(s[i]) / Math.max(Math.abs(xNew[i]), 1.0));
            }
            double fOld = fx;
            System.arraycopy(xNew, 0, x, 0, n);
            System.arraycopy(gNew, 0, g, 0, n);
            fx = fNew;
            if (scaledGradient(x, fx, g) <= gradientTolerance) {
                errorStatus = 0;
                return x;
            }
            if (fOld - fx <= relativeTolerance * Math.abs(fx)) {
                errorStatus = 2;
                return x;
            }
            if (stepScaled <= stepTolerance) {
                errorStatus = 3;
                return x;
            }
            bfgsUpdate(h, s, y, iterations == 1);
        }
    }

    /** Updates the inverse Hessian approximation; the first update rescales the identity. */
    private void bfgsUpdate(double[][] h, double[] s, double[] y, boolean first) {
        double ys = dot(y, s);
        if (ys <= Math.sqrt(EPS) * norm(y) * norm(s)) return;
        if (first) {
            double scale = ys / dot(y, y);
            for (int i = 0; i < n; i++) h[i][i] = scale;
        }
        double[] hy = new double[n];
        for (int i = 0; i < n; i++) {
            double sum = 0.0;
            for (int j = 0; j < n; j++) sum += h[i][j] * y[j];
            hy[i] = sum;
        }
        double yhy = dot(y, hy);
        double rho = 1.0 / ys;
        double c = (1.0 + rho * yhy) * rho;
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                h[i][j] += c * s[i] * s[j] - rho * (hy[i] * s[j] + s[i] * hy[j]);
    }

    private void gradient(Function fcn, double[] x, double fx, double[] g) {
        if (fcn instanceof Gradient) {
            ((Gradient) fcn).gradient(x, g);
            return;
        }
        double[] xt = x.clone();
        for (int i = 0; i < n; i++) {
            double step = Math.pow(EPS, 1.0 / 3.0) * Math.max(Math.abs(x[i]), 1.0);
            xt[i] = x[i] + step;
            double fPlus = fcn.f(xt);
            xt[i] = x[i] - step;
            double fMinus = fcn.f(xt);
            xt[i] = x[i];
            g[i] = (fPlus - fMinus) / (2.0 * step);
        }
        fcn.f(x);
    }

    /** max |g_i|·max(|x_i|, 1) / max(|f|, 1). */
    private double scaledGradient(double[] x, double fx, double[] g) {
        double result = 0.0;
        for (int i = 0; i < n; i++)
            result = Math.max(result, Math.abs(g[i]) * Math.max(Math.abs(x[i]), 1.0));
        return result / Math.max(Math.abs(fx), 1.0);
    }

    private static double dot(double[] a, double[] b) {
        double sum = 0.0;
        for (int i = 0; i < a.length; i++) sum += a[i] * b[i];
        return sum;
    }

    private static double norm(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    /** The iterates seem to converge to a point that is not a minimum. */
    public static class FalseConvergenceException extends IMSLException {
        public FalseConvergenceException() {
            super("com.telvovio.stat", "NonlinearRegression.Noncritical", null);
        }
    }

    /** The maximum number of iterations was reached. */
    public static class MaxIterationsException extends IMSLException {
        public MaxIterationsException() {
            super("com.telvovio.stat", "TooManyIterations", null);
        }
    }

    /** Five successive steps had the maximum length: the function may be unbounded below. */
    public static class UnboundedBelowException extends IMSLException {
        public UnboundedBelowException() {
            super("com.telvovio.stat", "NonlinearRegression.MaxStepsize", null);
        }
    }
}
