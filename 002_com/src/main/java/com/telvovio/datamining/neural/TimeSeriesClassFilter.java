/*
 * Builds a matrix of lagged response values for several time series stored back to back in one
 * array, where a parallel array of class labels says which series each observation belongs to.
 * computeLags checks the lags and labels, counts the observations in each class, then fills one
 * column per lag, series by series, taking values from later in the same series and padding each
 * series' tail with NaN. The only state is nClasses; the no-argument constructor leaves it at 0,
 * so every label then fails the range check in computeLags.
 */
package com.telvovio.datamining.neural;

import com.telvovio.Messages;
import com.telvovio.Warning;

import java.io.Serializable;

/**
 * This class is a filter to encode lagged variables for
 * dependent variables for multiple time series classes.
 */

public class TimeSeriesClassFilter implements Serializable {
    static final private int check = Messages.check(0);
    private static final long serialVersionUID = -938507185324134454L;

    /**
     * Number of series; valid class labels run from 1 to nClasses.
     */
    private int nClasses;

    /**
     * Constructor for TimeSeriesClassFilter.
     *
     */
    public TimeSeriesClassFilter() { }

    /**
     * Constructor for TimeSeriesClassFilter
     *
     * @param nClasses the number of time series classes
     */
    public TimeSeriesClassFilter(int nClasses) {
        if (nClasses < 1) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                    "InvalidNumberOfClasses", new Object[] {new Integer(nClasses)});
        }

        this.nClasses = nClasses;
    }


    /**
     * Computes lagged variables for dependent variables for multiple time series
     * classes.
     *
     * @param lags array containing the lags to construct
     * @param classes the array containing indices indicating which
     * series each observation belongs to
     * @param y an array containing the dependent variables for
     * the multiple time series
     * @return the matrix containing the lagged variables for multiple time
     * series
     */
    public double[][] computeLags(int[] lags, int[] classes, double[] y) {
        int nObs = y.length;
        int nLags = lags.length;
        int nVars = 0;
        double missing = Double.NaN;

        if (nObs < 1) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                    "TooFewObservations", new Object [] {new Integer(nObs)});
        }
        if (nLags < 1) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                    "TimeSeriesClassFilter.InvalidNumberOfLags", null);
        }
        if (nObs != classes.length) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                    "TimeSeriesClassFilter.InconsistentArrayLengths",
                    new Object[] {new Integer(nObs), new Integer(classes.length)});
        }

        int maxLags = lags[0];
        for (int i = 0; i < nLags; i++) {
            maxLags = Math.max(maxLags, lags[i]);
            // Each lag must lie in [0, nObs-1]; a lag that only exceeds one class's size is
            // allowed and just warned about further down.
            if (lags[i] < 0 || lags[i] >= nObs) {
                Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                        "TimeSeriesClassFilter.InvalidLagValue", new Object[] {new Integer(i),
                    new Integer(lags[i]), new Integer(nObs)});
            }
        }

        //iClass must be nondecreasing
        int lastVar = classes[0];
        // Labels must be nondecreasing so each series forms one contiguous block; at i = 0 the
        // comparison is against itself, so classes[i-1] is never read there.
        for (int i = 0; i < nObs; i++) {
            if (classes[i] < lastVar) {
                Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                        "TimeSeriesClassFilter.IClassDecreasing", new Object[] {
                    new Integer(i-1), new Integer(classes[i-1]), new Integer(i),
                    new Integer(classes[i])});
            }
            if (classes[i] < 1 || classes[i] > nClasses) {
                Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                        "TimeSeriesClassFilter.InvalidIClass", new Object[]
                        {new Integer(nClasses), new Integer(i), new Integer(classes[i])});
            }
            lastVar = classes[i];
        }

        int [] iDist = new int[nClasses];
        for (int i = 0; i < nClasses; i++) {
            iDist[i] = 0;
        }
        // iDist[c-1] counts the rows of class c, which is also the length of its block.
        for (int i = 0; i < nObs; i++) {
            iDist[classes[i]-1] = iDist[classes[i]-1] + 1;
        }
        for (int i = 0; i < nClasses; i++) {
            // Every label from 1 to nClasses needs at least one row, otherwise the block layout
            // used below would be wrong.
            if (iDist[i] < 1) {
                Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                        "TimeSeriesClassFilter.ClassWithNoObservations", new Object[]
                        {new Integer(i+1)});
            }
            for (int k = 0; k < nLags; k++) {
                if (lags[k] >= iDist[i]) {
                    // Such a lag leaves that class's whole block NaN in that column.
                    Warning.print(this, "com.telvovio.datamining.neural",
                            "NNFilters.LagGreaterEqualNObs", new Object[]
                                {new Integer(i+1), new Integer(iDist[i]), new Integer(k), new Integer(lags[k])});
                }
            }
        }

        double [][] lagsMatrix = new double[nObs][nLags];

        // Column i holds, for row k of a block, the value lags[i] steps later in the same block.
        // Example: classes {1,1,1,2,2}, y {a,b,c,d,e}, lag 1 gives iDist {3,2} and the column b,
        // c, NaN, e, NaN.
        for (int i = 0; i < nLags; i++) {
            int count = 0;
            int startI = 0;
            for (int j = 0; j < nClasses; j++) {
                for (int k = 0; k < iDist[j] - lags[i]; k++) {
                    lagsMatrix[count++][i] = y[startI + lags[i] + k];
                }
                // Math.max keeps the start at 0 when the lag exceeds the block, so count still
                // advances by exactly iDist[j] and output rows stay aligned with y.
                for (int k = Math.max(0, iDist[j] - lags[i]); k < iDist[j]; k++) {
                    lagsMatrix[count++][i] = missing;
                }
                // startI moves to the first row of the next class block.
                startI += iDist[j];
            }

        }
        return lagsMatrix;

    }
}
