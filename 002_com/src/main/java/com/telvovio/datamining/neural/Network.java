package com.telvovio.datamining.neural;

import com.telvovio.Messages;

/**
    A neural network made of layers of nodes connected by links.
*/
public abstract class Network implements java.io.Serializable {
    private static final int check = Messages.check(0);

    private static final long serialVersionUID = -6101313673345094916L;

    public abstract int getNumberOfInputs();
    public abstract int getNumberOfOutputs();
    public abstract InputLayer getInputLayer();
    public abstract HiddenLayer createHiddenLayer();
    public abstract OutputLayer getOutputLayer();
    public abstract Perceptron[] getPerceptrons();
    public abstract Link[] getLinks();
    public abstract int getNumberOfLinks();
    public abstract double[] getWeights();
    public abstract void setWeights(double[] weights);
    public abstract int getNumberOfWeights();
    public abstract double[] forecast(double[] x);
    public abstract double[][] getForecastGradient(double[] x);

    /**
        Computes forecast statistics.

        @param  xData The input independent variable values.
        @param  yData The target values.
        @return An array where <code>[0]</code> is half the sum of squared
        errors, <code>[1]</code> is the sum of squared errors divided by the
        sum of squared deviations of the targets from their mean,
        <code>[2]</code> is the sum of absolute errors, <code>[3]</code> is
        the sum of absolute errors divided by the sum of absolute deviations
        of the targets from their mean, and <code>[4]</code> is the maximum
        absolute error.
    */
    public double[] computeStatistics(double[][] xData, double[][] yData) {
        EpochTrainer.checkDataSizes(this, xData, yData);
        int nObs = yData.length;
        // The output count comes from the first target row.
        int nOutputs = yData[0].length;

        // mean of all target values
        double sum = 0.0;
        for (int i = 0; i < nObs; i++) {
            for (int j = 0; j < nOutputs; j++) {
                sum += yData[i][j];
            }
        }
        // One pooled mean over every target of every output, not one per output. Example: 2 rows
        // with targets {1, 3} and {5, 7} give mean 4 for both columns.
        double mean = sum / ((double) nObs * nOutputs);

        double sumSquaredError = 0.0;
        double sumAbsoluteError = 0.0;
        double sumSquaredDeviation = 0.0;
        double sumAbsoluteDeviation = 0.0;
        double maxAbsoluteError = 0.0;
        for (int i = 0; i < nObs; i++) {
            double[] forecast = forecast(xData[i]);
            for (int j = 0; j < nOutputs; j++) {
                double residual = forecast[j] - yData[i][j];
                double deviation = yData[i][j] - mean;
                sumSquaredError += residual * residual;
                sumAbsoluteError += Math.abs(residual);
                sumSquaredDeviation += deviation * deviation;
                sumAbsoluteDeviation += Math.abs(deviation);
                maxAbsoluteError = Math.max(maxAbsoluteError, Math.abs(residual));
            }
        }
        // If all targets equal the pooled mean, both deviation sums are 0 and ratios [1] and [3]
        // become NaN or infinity.
        return new double[]{0.5 * sumSquaredError, sumSquaredError / sumSquaredDeviation,
            sumAbsoluteError, sumAbsoluteError / sumAbsoluteDeviation, maxAbsoluteError};
    }
}
