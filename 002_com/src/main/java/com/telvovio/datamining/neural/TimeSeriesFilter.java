package com.telvovio.datamining.neural;

import com.telvovio.Messages;
import com.telvovio.math.Matrix;

import java.io.Serializable;

/**
 * This class is a filter to encode lagged variables for time series data.
 */

public class TimeSeriesFilter implements Serializable {
    static final private int check = Messages.check(0);
    private static final long serialVersionUID = -3640852177847529770L;

    /**
     * Constructor for TimeSeriesFilter.
     *
     */
    public TimeSeriesFilter() { }

    /**
     * Computes lagged variables for dependent variables in a time series.
     *
     * @param nLags the number of lags to construct
     * @param x a matrix containing the dependent variables
     * for the time series
     * @return the matrix containing both the lagged and original
     * variables for the time series
     */
    public double[][] computeLags(int nLags, double[][] x) {
        int nObs = x.length;
        int nVars = x[0].length;
        Matrix.checkMatrix(x);
        int missing = 0;

        if (nObs < 1) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                    "TooFewObservations", new Object [] {new Integer(nObs)});
        }
        if (nVars < 1) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                    "TooFewVariables", new Object [] {new Integer(nVars)});
        }
        // nLags is at most nObs - 1, so at least one output row remains.
        if (nLags < 1 || nLags >= nObs) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "GreaterEqual",
                    new Object[] {"nLags", new Integer(nLags), new Integer(1), "nObs-1"});
        }

        // Row i holds rows i to i + nLags of x side by side: column j is variable j % nVars taken
        // from row i + j / nVars. Example: nVars = 2 and nLags = 1 give x[i][0], x[i][1],
        // x[i+1][0], x[i+1][1].
        double [][] lagsMatrix = new double[nObs - nLags][nVars*(nLags+1)];

        for (int i = 0; i < nObs - nLags; i++) {
            int startJ = i*nVars;
            for (int j = 0; j < nVars*(nLags+1); j++) {
                lagsMatrix[i][j] = x[i + ((j/nVars))][j%nVars];
            }
        }
        return lagsMatrix;
    }
}
