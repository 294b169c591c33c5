package com.telvovio.math;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.WarningObject;
import com.telvovio.stat.ANOVA;
import com.telvovio.stat.FaureSequence;
import com.telvovio.stat.LinearRegression;

import java.io.Serializable;

public class RadialBasis implements Serializable, Cloneable {

    private static final long serialVersionUID = 7552093779084269389L;

    private static final int check = Messages.check(0);

    private int nDim;

    private int nCenters;
    
    private boolean haveIntercept=true;

    private double[][] centers;
    
    private double[] coefficients;

    private Function radialFunction;

    private LinearRegression lr;

    private ListData listData;

    /**
     * One shared default instance with delta 1, so f(r) = sqrt(1 + r * r). For example, f(0) = 1.
     */
    private static final Function defaultBasisFunction = new HardyMultiquadric(
            1.0);

    /**
     * Creates an instance of RadialBasis
     * 
     * @param numDimensions
     *            an <code>int</code>, the number of dimensions in the input
     *            data.
     * @param numCenters
     *            an <code>int</code>, the number of centers used to compute
     *            the result.
     */
    public RadialBasis(int numDimensions, int numCenters) {
        // Both sizes must be positive because they size the center array, the regression and the
        // data lists.
        if (numDimensions <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "NotPositive", new Object[] { "nDim",
                            new Integer(numDimensions) });
        }

        if (numCenters <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                    "NotPositive", new Object[] { "nCenters",
                            new Integer(numCenters) });
        }

        nDim = numDimensions;
        nCenters = numCenters;
        radialFunction = defaultBasisFunction;
        // The regression has nCenters regressors, one per radial basis column, plus an intercept
        // when haveIntercept is set.
        lr = new LinearRegression(nCenters, haveIntercept);
        listData = new ListData(nDim);
    }

    /**
     * Sets the radial function that will be used in subsequent calculations.
     * 
     * @param radialFunction
     *            a Function used in subsequent calculations
     */
    public void setRadialFunction(Function radialFunction) {
        this.radialFunction = radialFunction;
        // Clearing the centers makes the next compute() regenerate them.
        centers = (double[][]) null;
    }

    /**
     * Retrieves the radial function that is used in subsequent calculations.
     * 
     * @return A function used in subsequent calculations. The default is
     *         {@link HardyMultiquadric#HardyMultiquadric}.
     */
    public Function getRadialFunction() {
        return radialFunction;
    }

    /**
     * Updates the fit with one additional point.
     * 
     * @param x
     *            a <code>double[]</code>, the location where the value is
     *            known.
     * @param f
     *            a <code>double</code>, the value at the given location.
     */
    public void update(double[] x, double f) {
        // The point must have exactly nDim coordinates. They are used as distances against centers
        // of that length.
        if (x.length != nDim) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual",
                    new Object[] { "x", new Integer(x.length),
                            new Double(nDim) });
        }

        listData.add(x, f, 1.0);
        // Clearing the centers makes the next compute() re-place them over the possibly enlarged
        // data range.
        centers = (double[][]) null;
    }

    /**
     * Updates the fit with one additional point.
     * 
     * @param x
     *            a <code>double[]</code>, the location of interest
     * @param f
     *            a <code>double</code>, the function value at the given point
     * @param w
     *            a <code>double</code>, the weight of the given point
     */
    public void update(double[] x, double f, double w) {
        if (x.length != nDim) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual",
                    new Object[] { "x", new Integer(x.length),
                            new Double(nDim) });
        }
        listData.add(x, f, w);
        centers = (double[][]) null;
    }

    /**
     * Updates the fit with the additional given points.
     * 
     * @param x
     *            a <code>double[][]</code>, the location of the function
     *            evaluations.
     * @param f
     *            a <code>double[]</code> , the value of the function at the
     *            given locations.
     */
    public void update(double[][] x, double[] f) {
        listData.add(x, f, null);
        centers = (double[][]) null;
    }

    /**
     * Updates the fit with the additional given points.
     * 
     * @param x
     *            a <code>double[][]</code>, the location of the function
     *            evaluations.
     * @param f
     *            a <code>double[]</code> , the value of the function at the
     *            given locations.
     * @param w
     *            a <code>double[]</code> , the weight associated with each of
     *            the given points.
     */
    public void update(double[][] x, double[] f, double[] w) {
        listData.add(x, f, w);
        centers = (double[][]) null;
    }

    // Computes the model.
    private void compute() {
        if (centers == null) {
            // Centers are placed by a Faure sequence scaled into the bounding box of the data, so
            // they are rebuilt only after the data or the radial function changes. For example,
            // with range[j] = {2, 6} and point[j] = 0.25, centers[i][j] = 2 + 4 * 0.25 = 3.0.
            double[][] range = listData.range;
            FaureSequence fs = new FaureSequence(nDim);

            // Set up the centers.
            centers = new double[nCenters][nDim];
            for (int i = 0; i < nCenters; i++) {
                double[] point = fs.nextPoint();

                for (int j = 0; j < nDim; j++) {
                    centers[i][j] = range[j][0] + (range[j][1] - range[j][0])
                            * point[j];
                }
            }
        }

        lr = new LinearRegression(nCenters, haveIntercept);
        double[] basis = new double[nCenters];
        double[] buffer = new double[nDim];
        
        // Each point becomes one regression row: the nCenters basis values are the regressors and
        // f is the response, weighted by w.
        int n = listData.nSize;
        for (int i = 0; i < n; i++) {
            // Evaluate the radial basis functions followed by the linear model.
            for (int j = 0; j < nCenters; j++) {
                for (int k = 0; k < nDim; k++) {
                    buffer[k] = listData.x[i][k] - centers[j][k];
                }
                // r is the Euclidean distance from the data point to center j.
                double r = BLAS.nrm2(nDim, buffer, 0);
                basis[j] = radialFunction.f(r);
            }

            lr.update(basis, listData.f[i], listData.w[i]);
        }

        // Suppress warnings raised while computing the coefficients,
        // then restore the previous warning.
        WarningObject prevWarning = Warning.getWarning();
        Warning.setWarning(null);
        coefficients = lr.getCoefficients();
        Warning.setWarning(prevWarning);
    }

    /**
     * Computes the value of the model at the given location.
     * 
     * @param p
     *            a <code>double[]</code>, the location of interest
     * @return a <code>double</code>, the value of the model at the given
     *         point.
     */
    public double value(double[] p) {
        if (p.length != nDim) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual",
                    new Object[] { "x", new Integer(p.length),
                            new Double(nDim) });
        }

        // The model is built lazily on the first evaluation after the data or the radial function
        // changes.
        if (centers == null) {
            compute();
        }

        double[] buffer = new double[nDim];
        int i;
        
        double result = 0.0;
        // The coefficients hold the intercept first when haveIntercept is set, then one per center
        // in center order. The offset maps center i to its coefficient.
        int offset = 0;
        if (haveIntercept) {
            result += coefficients[0];
            offset = 1;
        }
        for (i = 0; i < nCenters; i++) {
            for (int j = 0; j < nDim; j++) {
                buffer[j] = p[j] - centers[i][j];
            }
            double r = BLAS.nrm2(nDim, buffer, 0);
            result += coefficients[i + offset] * radialFunction.f(r);
        }

        return result;
    }

    /**
     * Computes the gradient of the model at the given location.
     * 
     * @param p
     *            a <code>double[]</code>, the location where the value is
     *            known.
     * 
     * @return a <code>double[]</code>, the gradient at the given location.
     */
    public double[] gradient(double[] p) {
        if (p.length != nDim) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotEqual",
                    new Object[] { "x", new Integer(p.length),
                            new Double(nDim) });
        }

        if (centers == null) {
            compute();
        }

        double[] buffer = new double[nDim];
        double[] result = new double[nDim];
        int i;
        int offset = 0;
        if (haveIntercept) {
            offset = 1;
        }
        for (i = 0; i < nCenters; i++) {
            for (int j = 0; j < nDim; j++) {
                buffer[j] = p[j] - centers[i][j];
            }
            double r = BLAS.nrm2(nDim, buffer, 0);
            // At r = 0, p - c is zero, so this center adds nothing to the gradient.
            if (r == 0.0) {
                continue;
            }
            double fderivative = radialFunction.g(r);
            // Chain rule: the gradient of f(|p - c|) is g(r) * (p - c) / r, so beta carries the
            // scalar part and buffer holds p - c. The intercept is constant and adds nothing to
            // the gradient.
            double beta = coefficients[i + offset] * fderivative / r;
            for (int j = 0; j < nDim; j++) {
                result[j] += beta * buffer[j];
            }
        }

        return result;
    }

    /**
     * Evaluates the model at the given locations.
     * 
     * @param p
     *            <code>double[][]</code>, the location where the value is
     *            known.
     * @return a <code>double[]</code>, the values of the model at the given
     *         locations.
     */
    public double[] value(double[][] p) {

        if (centers == null) {
            compute();
        }

        int m = p.length;
        double[] result = new double[m];
        
        double[] buffer = new double[nDim];
        int i;

        for (int k = 0; k < m; k++) {
            double val = 0.0;
            int offset = 0;
            if (haveIntercept) {
                val += coefficients[0];
                offset = 1;
            }

            for (i = 0; i < nCenters; i++) {

                for (int j = 0; j < nDim; j++) {
                    buffer[j] = p[k][j] - centers[i][j];
                }
                double r = BLAS.nrm2(nDim, buffer, 0);
                val += coefficients[i + offset] * radialFunction.f(r);
            }
            result[k] = val;
        }
        return result;
    }


    /**
     * Computes an ANOVA that describes the model.
     * 
     * @return an object corresponding the ANOVA.
     */
    public ANOVA getANOVA() {
        if (centers == null) {
            compute();
        }
        // The ANOVA comes from the underlying regression on the basis values, so it follows the
        // same lazy build.
        return lr.getANOVA();
    }

    private static class ListData implements Serializable, Cloneable {
        private static final long serialVersionUID = 4066551872805224913L;

        private int nCapacity;

        private int nSize;

        private int nDim;

        private double[][] x;

        private double[] f;

        private double[] w;

        private double[][] range;

        public ListData(int nDim) {
            this.nDim = nDim;
            range = new double[nDim][2];
            clear();
        }

        public void add(double[] x, double f, double w) {
            ensureCapacity(1);
            for (int i = 0; i < nDim; i++) {
                this.x[nSize][i] = x[i];
                // Range tracks the per-dimension min and max of all points. compute() uses it to
                // place the centers.
                range[i][0] = Math.min(range[i][0], x[i]);
                range[i][1] = Math.max(range[i][1], x[i]);
            }
            this.f[nSize] = f;
            this.w[nSize] = w;
            nSize++;
        }

        public void add(double[][] x, double[] f, double[] w) {
            // The row count comes from f, so x must hold at least f.length rows, each with at
            // least nDim entries.
            int n = f.length;
            ensureCapacity(n);
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < nDim; j++) {
                    this.x[nSize][j] = x[i][j];
                    range[j][0] = Math.min(range[j][0], x[i][j]);
                    range[j][1] = Math.max(range[j][1], x[i][j]);
                }
                this.f[nSize] = f[i];
                // A null weight array means every point gets weight 1.0.
                this.w[nSize] = w == null ? 1.0 : w[i];
                nSize++;
            }
        }

        /**
         * Setting min to Double.MAX_VALUE and max to -Double.MAX_VALUE means the first added point
         * sets both bounds of every dimension.
         */
        public void clear() {
            nSize = 0;
            for (int i = 0; i < nDim; i++) {
                range[i][0] = Double.MAX_VALUE;
                range[i][1] = -Double.MAX_VALUE;
            }
        }

        /**
         * Grows only when the requested count reaches or passes capacity, and leaves 200 spare
         * rows. For example, the first add of one point on an empty list gives nCapacity = 0 + 1 +
         * 200 = 201. Because the start capacity is 0, the first call always allocates the arrays.
         */
        private void ensureCapacity(int i) {
            if (nCapacity <= nSize + i) {
                nCapacity = nSize + i + 200;

                double[][] tempX = new double[nCapacity][nDim];
                double[] tempF = new double[nCapacity];
                double[] tempW = new double[nCapacity];

                // Only the first nSize entries are live. Rows of x are moved by reference and not
                // copied element by element.
                for (int j = 0; j < nSize; j++) {
                    tempX[j] = x[j];
                    tempF[j] = f[j];
                    tempW[j] = w[j];
                }

                x = tempX;
                f = tempF;
                w = tempW;
            }
        }
    }

    /**
     * Defines a mathematical function.
     */
    public interface Function {
        /**
         * Evaluates the function.
         * 
         * @param x
         *            a <code>double</code>, the argument.
         * @return a <code>double</code>, the value of the function at x.
         */
        double f(double x);

        /**
         * Evaluates the derivative of the function.
         * 
         * @param x
         *            a <code>double</code>, the argument.
         * @return a <code>double</code>, the derivative of the function at x.
         */
        double g(double x);
    }

    /**
     * Defines a Gaussian function.
     */
    public static class Gaussian implements Function {
        private double a;

        /**
         * Constructs a Gaussian function.
         * 
         * @param a
         *            a <code>double</code>, the exponential coefficient.
         */
        public Gaussian(double a) {
            this.a = a;
        }

        /**
         * Computes the value of the basis function at the given radius.
         * 
         * @param r
         *            a <code>double</code>, the radius.
         * @return a <code>double</code>, the value of the basis function at the
         *         given radius.
         */
        public double f(double r) {
            // exp(-a * r^2). For example, a = 1 and r = 1 give exp(-1).
            return Math.exp(-a * r * r);
        }

        /**
         * Computes the derivative of the basis function at the given radius.
         * 
         * @param r
         *            a <code>double</code>, the radius.
         * @return a <code>double</code>, the derivative of the basis function
         *         at the given radius.
         */
        public double g(double r) {
            // Derivative of exp(-a * r^2) with respect to r. It is 0 at r = 0.
            return -2 * a * r * Math.exp(-a * r * r);
        }

    }

    /**
     * Describes a Hardy MultiQuadric function.
     */
    public static class HardyMultiquadric implements Function {
        private double delta;

        /**
         * Constructs a Hardy basis function with the given shape parameter.
         * 
         * @param delta
         *            a <code>double</code> parameter of the function.
         */
        public HardyMultiquadric(double delta) {
            this.delta = delta;
        }

        /**
         * Computes the value of the basis function at the given radius.
         * 
         * @param r
         *            the radius.
         * @return a <code>double</code>, the value of the basis function at the
         *         given point.
         */
        public double f(double r) {
            // sqrt(delta^2 + r^2). For example, delta = 1 and r = 0 give 1.
            return Math.sqrt(delta * delta + r * r);
        }

        /**
         * Computes the derivative of the basis function at the given radius.
         * 
         * @param r
         *            a <code>double</code>, the radius.
         * @return a <code>double</code>, the derivative of the basis function
         *         at the given radius.
         */
        public double g(double r) {
            // Derivative of sqrt(delta^2 + r^2) with respect to r. It is 0 at r = 0 and approaches
            // 1 as r grows.
            return r / Math.sqrt(delta * delta + r * r);
        }
    }
}
