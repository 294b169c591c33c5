package com.telvovio.stat;

import com.telvovio.IMSLException;
import com.telvovio.Messages;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularMatrixException;

/**
 * Automatic selection of the order of an autoregressive model. AR(p) models, p = 1 to maxlag,
 * are fitted by least squares to the series less its mean, all on the observations after the
 * first maxlag so their criteria compare; the order with the smallest AIC, AICC or BIC is kept.
 */
public class ARAutoUnivariate {

    /** Model selection by Akaike's information criterion. */
    private static final int AIC = 0;
    /** Model selection by the bias-corrected AIC. */
    private static final int AICC = 1;
    /** Model selection by the Bayesian information criterion. */
    private static final int BIC = 2;

    private final int maxlag;
    private final double[] z;
    private int estimationMethod = 1;
    private int criterion = AIC;
    private double mean;
    private double constant;
    private double[] ar;
    private double aic, aicc, bic;

    /**
     * @param maxlag the largest order tried
     * @param z the time series
     */
    public ARAutoUnivariate(int maxlag, double[] z) {
        if (maxlag < 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotStrictlyPositive",
                    new Object[] {"maxlag", new Integer(maxlag)});
        }
        this.maxlag = maxlag;
        this.z = z.clone();
        double sum = 0.0;
        for (int i = 0; i < z.length; i++) sum += z[i];
        this.mean = sum / z.length;
    }

    /**
     * Sets the estimation method; 1, least squares, is the one fitted.
     */
    public void setEstimationMethod(int method) {
        this.estimationMethod = method;
    }

    /**
     * Sets the criterion that selects the order: AIC (0, the default), AICC (1) or BIC (2).
     */
    public void setModelSelectionCriterion(int criterion) {
        this.criterion = criterion;
    }

    /**
     * Sets the mean taken off the series before fitting; by default the sample mean.
     */
    public void setMean(double mean) {
        this.mean = mean;
    }

    /**
     * Fits the models and keeps the one the criterion selects.
     *
     * @exception ARAutoUnivariate.TriangularMatrixSingularException the lagged values are
     *            linearly dependent
     */
    public void compute() throws TriangularMatrixSingularException {
        int n = z.length - maxlag;
        double[] y = new double[n];
        for (int t = 0; t < n; t++) y[t] = z[t + maxlag] - mean;
        double best = Double.POSITIVE_INFINITY;
        for (int p = 1; p <= maxlag; p++) {
            double[][] x = new double[n][p];
            for (int t = 0; t < n; t++)
                for (int k = 0; k < p; k++)
                    x[t][k] = z[t + maxlag - k - 1] - mean;
            Array2DRowRealMatrix xm = new Array2DRowRealMatrix(x, false);
            RealVector phi;
            try {
                phi = new QRDecomposition(xm).getSolver().solve(new ArrayRealVector(y, false));
            } catch (SingularMatrixException e) {
                throw new TriangularMatrixSingularException();
            }
            RealVector resid = new ArrayRealVector(y, false).subtract(xm.operate(phi));
            double logVar = Math.log(resid.dotProduct(resid) / n);
            int k = p + 1;
            double a = n * logVar + 2.0 * k;
            double ac = n * logVar + 2.0 * k * n / (n - k - 1.0);
            double b = n * logVar + k * Math.log(n);
            double value = (criterion == AICC) ? ac : ((criterion == BIC) ? b : a);
            if (value < best) {
                best = value;
                ar = phi.toArray();
                aic = a;
                aicc = ac;
                bic = b;
            }
        }
        double sumAR = 0.0;
        for (int i = 0; i < ar.length; i++) sumAR += ar[i];
        constant = mean * (1.0 - sumAR);
    }

    /** The mean taken off the series. */
    public double getMean() {
        return mean;
    }

    /** The constant of the selected model, mean·(1 - Σ φ). */
    public double getConstant() {
        return constant;
    }

    /** The autoregressive coefficients of the selected model; their number is its order. */
    public double[] getAR() {
        return ar.clone();
    }

    /** AIC of the selected model. */
    public double getAIC() {
        return aic;
    }

    /** AICC of the selected model. */
    public double getAICC() {
        return aicc;
    }

    /** BIC of the selected model. */
    public double getBIC() {
        return bic;
    }

    /**
     * The triangular factor of the lagged values is singular.
     */
    public static class TriangularMatrixSingularException extends IMSLException {
        public TriangularMatrixSingularException() {
            super("com.telvovio.stat", "ARAutoUnivariate.TriangularMatrixSingular", null);
        }
    }
}
