/*
 * Computes a variance-covariance matrix, a corrected sums-of-squares-and-cross-products matrix, a
 * correlation matrix, or a correlation matrix with standard deviations on its diagonal, from a
 * row-major copy of observation data in which NaN marks a missing value. The constructor copies
 * the data. setWeights, setFrequencies and setMissingValueMethod only change fields that the next
 * compute call reads. compute validates weights and frequencies, supplies unit values when none
 * were set, and sends the work to the listwise or the pairwise routine. It then stores the means,
 * missing-row count, total frequency, total weight and incidence counts in fields that the getters
 * return. getMeans and getIncidenceMatrix throw until compute has run at least once.
 */
package com.telvovio.stat;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.math.BLAS;
import com.telvovio.math.Matrix;

import java.io.Serializable;

/**
 * Keeps the flattened data and settings between calls; each compute call overwrites the results of
 * the one before.
 */
public class Covariances implements Serializable, Cloneable {
    private static final int check = Messages.check(0);

    private static final long serialVersionUID = -1829942353762349947L;

    /**
     * Codes accepted by compute, which rejects any value outside 0..3. The SSCP code leaves cross
     * products undivided; the other three divide them by a frequency count minus one.
     */
    public static final int VARIANCE_COVARIANCE_MATRIX = 0;
    public static final int CORRECTED_SSCP_MATRIX = 1;
    public static final int CORRELATION_MATRIX = 2;
    /**
     * Same as the correlation matrix except that the diagonal holds each variable's standard
     * deviation instead of 1.
     */
    public static final int STDEV_CORRELATION_MATRIX = 3;

    private int l_nrows; // number of rows in l_x
    private int l_nvariables; // number of columns in l_x
    /**
     * Element (i, j) is stored at i * l_nvariables + j. For example, with 3 variables, row 2
     * column 1 is at index 7.
     */
    private double[] l_x; // 2-D array of data values flattened
    /**
     * 0 selects listwise deletion; 1, 2 and 3 select the pairwise variants handled in l_pairwise.
     */
    private int l_missingValueMethod = 0; //specifies missing value imputation scheme
    private int l_nrmiss; // number of rows with missing values in the input
    /**
     * Truncated to int from a double sum, so fractional frequencies lose their fractional part.
     */
    private int l_sumfreq; // total of the input frequencies
    private double l_sum_weight; // the sum of the input weights
    private double[] l_means; // array of means used for recentering the L_X variables
    /**
     * After compute this has length 1 with listwise deletion and length l_nvariables squared with
     * pairwise deletion; getIncidenceMatrix uses that length to choose its shape.
     */
    private int[] l_incidenceMatrix;
    /**
     * A null array here means compute uses a weight or frequency of 1 for every row.
     */
    private double[] user_weights = null;
    private double[] user_freq = null;

    /**
     * Creates a Covariances object for the given data, one row per observation
     * and one column per variable.
     *
     * @param x double[][]
     */
    public Covariances(double[][] x) {
        Matrix.checkMatrix(x);
        this.l_nrows = x.length;

        // An empty outer array is rejected here, before x[0] is read.
        if (l_nrows <= 0) {
            String argName = "x.length";
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotPositive", new Object[] {argName, new Integer(x.length)});
        }

        // Only the first row fixes the variable count, and the copy below reads that many values
        // from every row.
        this.l_nvariables = x[0].length;

        if (l_nvariables <= 0) {
            String argName = "x[0].length";
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotPositive", new Object[] {argName, new Integer(x[0].length)});
        }

        // The data is copied, so later changes to the caller's array do not affect compute.
        l_x = new double[l_nrows * l_nvariables];

        for (int i = 0; i < l_nrows; i++) {
            System.arraycopy(x[i], 0, l_x, i * l_nvariables, l_nvariables);
        }
    }

    /**
     * Computes the requested matrix from the data, using the weights,
     * frequencies and missing value method that have been set.
     *
     * @param matrixType Either VARIANCE_COVARIANCE_MATRIX, CORRELATION_MATRIX,
     *                   CORRECTED_SSCP_MATRIX, or STDEV_CORRELATION_MATRIX
     * @return the requested matrix
     * @throws NonnegativeFreqException
     * @throws NonnegativeWeightException
     * @throws TooManyObsDeletedException
     * @throws MoreObsDelThanEnteredException
     * @throws DiffObsDeletedException
     */

    public final double[][] compute(int matrixType) throws NonnegativeFreqException, NonnegativeWeightException,
                                                           TooManyObsDeletedException, MoreObsDelThanEnteredException, DiffObsDeletedException {
        int nrows = l_nrows;
        int nvariables = l_nvariables;
        double[] x = l_x;
        // Both leading dimensions equal the variable count because the data and the result are
        // packed with no padding.
        int lda = nvariables, ldcov = nvariables;
        // These one-element arrays act as output parameters that the helper routines fill in.
        double[] sum_weights = {0.0};
        int[] nrmiss = {0};
        int missingValueMethod = l_missingValueMethod;
        int[] integer_sum_freq = {0};
        if (matrixType < 0 || matrixType > 3) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange", new Object[] {
                           "matrixType", new Integer(matrixType), new Integer(0), new Integer(3)});
        }

        int l_matrixType = matrixType;
        double[] tweight = null;

        // With no user weights, every row gets weight 1.0, so weight times frequency reduces to
        // the frequency.
        if (user_weights == null) {
            tweight = new double[nrows];
            BLAS.set(nrows, 1.0, tweight, 0);
        } else {
            tweight = user_weights;

            // Only values below zero are rejected here. A NaN weight passes this test because NaN
            // < 0.0 is false, and the helper routines then treat that row as missing.
            for (int i = 0; i < nrows; i++) {
                if (user_weights[i] < 0.0) {
                    Object[] args = {new Integer(i), new Double(user_weights[i]), new Integer(2)};
                    throw new NonnegativeWeightException("Covariances.NonnegativeWeight",args);
                }
            }
        }

        double[] tfreq = null;

        if (user_freq == null) {
            tfreq = new double[nrows];
            BLAS.set(nrows, 1.0, tfreq, 0);
        } else {
            // user_freq is already a private copy made by setFrequencies, so the helpers read it
            // without copying it again.
            tfreq = user_freq;

            for (int i = 0; i < nrows; i++) {
                if (user_freq[i] < 0.0) {
                    Object[] args = {new Integer(i), new Double(user_freq[i]), new Integer(2)};
                    throw new NonnegativeFreqException("Covariances.NonnegativeFreq",args);
                }
            }
        }

        double[] means = new double[nvariables];

        // Listwise deletion gives one count for all entries, while pairwise deletion keeps one
        // count per variable pair.
        int[] freq_thresh = ((missingValueMethod == 0)
                       ? new int[1]
                       : new int[nvariables * nvariables]);

        double[] cov = new double[nvariables * ldcov];

        if (missingValueMethod == 0) {
            l_listwise(nrows, nvariables, x, lda, tweight, tfreq, means, freq_thresh, l_matrixType, cov, ldcov,
                       integer_sum_freq, sum_weights, nrmiss);
        } else {
            l_pairwise(nrows, nvariables, x, lda, tweight, tfreq, means, freq_thresh, missingValueMethod,
                       l_matrixType, cov, ldcov, integer_sum_freq, sum_weights, nrmiss);
        }

        // Results are saved only after the helper returns, so a warning or failure in the
        // computation leaves the previous results' fields untouched until this point.
        l_nrmiss = nrmiss[0];
        l_sumfreq = integer_sum_freq[0];
        l_sum_weight = sum_weights[0];
        l_means = means;
        l_incidenceMatrix = freq_thresh;

        // The flat result is unpacked row by row into a new array, so callers never hold a
        // reference to cov.
        double[][] m = new double[nvariables][nvariables];

        for (int r = 0; r < nvariables; r++) {
            System.arraycopy(cov, r * nvariables, m[r], 0, nvariables);
        }

        return m;
    }

    // Listwise deletion: a row with any missing value, or a missing weight or frequency, is left out entirely.
    private void l_listwise(int nrows, int nvariables, double[] x, int lda, double[] weight, double[] freq,
                            double[] means, int[] incidence, int matrixType, double[] cov, int ldcov,
                            int[] sumFreqOut, double[] sumWeightsOut, int[] nrmissOut) {
        int nrmiss = 0;
        double[] stddev = null;
        // Flags each row as kept (0) or dropped (1). Every later pass tests this flag, so all
        // entries use the same set of rows.
        int[] excluded = new int[nrows];

        if ((matrixType == Covariances.CORRELATION_MATRIX) || (matrixType == Covariances.STDEV_CORRELATION_MATRIX)) {
            stddev = new double[nvariables];
        }

        double sum_freq = 0.0;
        double i_sum_weights = 0.0;
        BLAS.set(nrows, 0, excluded, 0);

        for (int i = 0; i < nrows; i++) {
            // The product is NaN when either the weight or the frequency is NaN, and such a row is
            // dropped without its data being inspected.
            double wf = weight[i] * freq[i];

            if (!Double.isNaN(wf)) {
                for (int j = 0; j < nvariables; j++) {
                    if (Double.isNaN(x[i * lda + j])) {
                        excluded[i] = 1;

                        // A dropped row whose frequency is 0 is not counted as missing, because it
                        // would contribute nothing anyway.
                        if (freq[i] != 0.0) {
                            nrmiss++;
                        }

                        break;
                    }
                }
            } else {
                excluded[i] = 1;

                if (freq[i] != 0.0) {
                    nrmiss++;
                }
            }

            if (excluded[i] == 0) {
                sum_freq += freq[i];
                i_sum_weights += wf;
            }
        }

        // nrmiss leaves out zero-frequency rows, so those rows still count toward the two rows
        // required here.
        if ((nrows - nrmiss) < 2) {
            Warning.print(this, "com.telvovio.stat", "Covariances.InsufficientData", null);
        }

        // A zero or negative total weight only produces a warning. The mean division below then
        // gives infinite or NaN means.
        if (i_sum_weights <= 0.0) {
            if ((matrixType == Covariances.VARIANCE_COVARIANCE_MATRIX) || (matrixType ==
                    Covariances.CORRECTED_SSCP_MATRIX)) {
                Warning.print(this, "com.telvovio.stat", "Covariances.ZeroSumOfWeight2", null);
            } else {
                Warning.print(this, "com.telvovio.stat", "Covariances.ZeroSumOfWeight3", null);
            }
        }

        // Get means
        BLAS.set(nvariables, 0.0, means, 0);

        for (int i = 0; i < nrows; i++) {
            if (excluded[i] == 0) {
                double wf = weight[i] * freq[i];

                for (int j = 0; j < nvariables; j++) {
                    means[j] += wf * x[i * lda + j];
                }
            }
        }

        // Each mean is the weighted sum divided by the total weight. For example, values 2 and 4
        // with weights 1 and 3 give (2 + 12) / 4 = 3.5.
        BLAS.scal(nvariables, 1.0 / i_sum_weights, means, 0);

        // Get cross products of deviations from the means
        BLAS.set(nvariables * ldcov, 0.0, cov, 0);

        // Entry (j, k) accumulates weight * frequency * (x_j - mean_j) * (x_k - mean_k) over kept
        // rows, so the matrix comes out symmetric.
        for (int j = 0; j < nvariables; j++) {
            for (int i = 0; i < nrows; i++) {
                if (excluded[i] == 0) {
                    double dev = weight[i] * freq[i] * (x[i * lda + j] - means[j]);

                    for (int k = 0; k < nvariables; k++) {
                        cov[j * ldcov + k] += dev * (x[i * lda + k] - means[k]);
                    }
                }
            }
        }

        // The divisor counts frequencies, not weights. For example, kept frequencies 2 and 3 give
        // a divisor of 4. Under listwise deletion every entry shares this divisor, so a warning is
        // issued whenever the total frequency is at most 1.
        if (matrixType != Covariances.CORRECTED_SSCP_MATRIX) {
            int count = 0;

            for (int j = 0; j < nvariables; j++) {
                for (int k = 0; k < nvariables; k++) {
                    double divisor = sum_freq - 1.0;
                    cov[j * ldcov + k] /= divisor;

                    if (divisor <= 0.0) {
                        count++;
                    }
                }
            }

            if (count > 0) {
                Warning.print(this, "com.telvovio.stat", "Covariances.InsufficientData", null);
            }
        }

        if ((matrixType == Covariances.CORRELATION_MATRIX) || (matrixType ==
                Covariances.STDEV_CORRELATION_MATRIX)) {
            // Create correlation matrix
            for (int j = 0; j < nvariables; j++) {
                // A zero variance makes the standard-deviation division below produce infinite or
                // NaN entries, so it is reported with a 1-based variable number.
                if (cov[j * ldcov + j] == 0.0) {
                    Warning.print(this, "com.telvovio.stat", "Covariances.ConstantVariable", new Object[] {new Integer(j + 1)});
                }
            }

            for (int j = 0; j < nvariables; j++) {
                // These standard deviations come from the already divided variances, so they use
                // the same count-minus-one divisor.
                stddev[j] = Math.sqrt(cov[j * ldcov + j]);
            }

            for (int j = 0; j < nvariables; j++) {
                for (int k = 0; k < nvariables; k++) {
                    // Entry (j, k) becomes cov(j, k) / (sd_j * sd_k). The diagonal is then
                    // overwritten just below.
                    cov[j * ldcov + k] /= stddev[j] * stddev[k];
                }
            }

            if (matrixType == Covariances.CORRELATION_MATRIX) {
                // A stride of ldcov + 1 visits only the diagonal. For 3 variables that is indices
                // 0, 4 and 8.
                BLAS.set(nvariables, 1.0, cov, 0, ldcov + 1);
            } else if (matrixType == Covariances.STDEV_CORRELATION_MATRIX) {
                BLAS.copy(nvariables, stddev, 0, 1, cov, 0, ldcov + 1);
            }
        }

        if (incidence != null) {
            // With listwise deletion the single incidence value is the kept frequency total,
            // truncated; for example, 2.5 becomes 2.
            incidence[0] = (int) sum_freq;
        }

        if (sumFreqOut != null) {
            sumFreqOut[0] = (int) sum_freq;
        }

        if (sumWeightsOut != null) {
            sumWeightsOut[0] = i_sum_weights;
        }

        if (nrmissOut != null) {
            nrmissOut[0] = nrmiss;
        }
    }

    // Pairwise deletion: each entry uses the rows in which both of its variables are present.
    private void l_pairwise(int nrows, int nvariables, double[] x, int lda, double[] weight, double[] freq,
                            double[] means, int[] incidence, int missingValueMethod, int matrixType,
                            double[] cov, int ldcov, int[] sumFreqOut, double[] sumWeightsOut, int[] nrmissOut) {
        double[] pairMeans = null;
        double[] pairSumSquares = null;
        double[] stddev = null;
        int nrmiss = 0;
        double[] freqByVariable = new double[nvariables];
        double[] weightByVariable = new double[nvariables];
        double[] pairFreq = new double[nvariables * nvariables];
        double[] sumSquares = new double[nvariables];

        // Methods 2 and 3 need a mean for each variable pair, and method 3 also needs a sum of
        // squares for each pair.
        if (missingValueMethod == 2 || missingValueMethod == 3) {
            pairMeans = new double[nvariables * nvariables];
        }

        if (missingValueMethod == 3) {
            pairSumSquares = new double[nvariables * nvariables];
        }

        if ((matrixType == Covariances.CORRELATION_MATRIX) || (matrixType == Covariances.STDEV_CORRELATION_MATRIX)) {
            stddev = new double[nvariables];
        }

        BLAS.set(nvariables, 0.0, freqByVariable, 0);
        BLAS.set(nvariables, 0.0, weightByVariable, 0);
        BLAS.set(nvariables * nvariables, 0.0, pairFreq, 0);
        BLAS.set(nvariables, 0.0, sumSquares, 0);

        // Count the rows with at least one missing value
        for (int i = 0; i < nrows; i++) {
            // Ensures a row with several NaN values is counted only once. A row with frequency 0
            // is not counted at all.
            boolean counted = false;

            for (int j = 0; j < nvariables; j++) {
                if (Double.isNaN(x[i * lda + j]) && !counted) {
                    if (freq[i] != 0.0) {
                        nrmiss++;
                    }

                    counted = true;
                }
            }
        }

        // Mean of each variable over the rows in which it is present
        for (int j = 0; j < nvariables; j++) {
            double sumWeight = 0.0;
            double sum = 0.0;

            for (int i = 0; i < nrows; i++) {
                double value = x[i * lda + j];

                // Each variable's mean uses every row where that variable and the weight-frequency
                // product are not NaN, even if other variables in the row are missing.
                if (!Double.isNaN(value)) {
                    double wf = weight[i] * freq[i];

                    if (!Double.isNaN(wf)) {
                        sumWeight += wf;
                        freqByVariable[j] += freq[i];
                        weightByVariable[j] += wf;
                        sum += value * wf;
                    }
                }
            }

            // A variable with no usable rows gets 0/0 here, so its mean is NaN.
            means[j] = sum / sumWeight;
        }

        // Mean of each variable over the rows in which it and a second variable are present
        if (pairMeans != null) {
            BLAS.set(nvariables * nvariables, 0.0, pairMeans, 0);

            for (int k = 0; k < nvariables; k++) {
                for (int j = 0; j < nvariables; j++) {
                    double sum = 0.0;
                    double sumWeight = 0.0;

                    for (int i = 0; i < nrows; i++) {
                        double value = x[i * lda + j];
                        double other = x[i * lda + k];
                        double wf = weight[i] * freq[i];

                        if (!Double.isNaN(wf) && !Double.isNaN(value) && !Double.isNaN(other)) {
                            sum += value * wf;
                            sumWeight += wf;
                        }
                    }

                    pairMeans[j * nvariables + k] = sum / sumWeight;
                }
            }
        }

        // Sums of squared deviations from the pairwise means
        if (missingValueMethod == 3) {
            BLAS.set(nvariables * nvariables, 0.0, pairSumSquares, 0);

            for (int j = 0; j < nvariables; j++) {
                for (int k = 0; k < nvariables; k++) {
                    double sum = 0.0;

                    for (int i = 0; i < nrows; i++) {
                        double value = x[i * lda + j];
                        double other = x[i * lda + k];
                        double wf = weight[i] * freq[i];

                        if (!Double.isNaN(wf) && !Double.isNaN(value) && !Double.isNaN(other)) {
                            sum += wf * (value - pairMeans[j * nvariables + k]) * (value - pairMeans[j * nvariables + k]);
                        }
                    }

                    pairSumSquares[j * nvariables + k] = sum;
                }
            }
        }

        BLAS.set(nvariables * ldcov, 0.0, cov, 0);

        switch (missingValueMethod) {
        // Method 1 centres every cross product on the single-variable means and counts in pairFreq
        // the frequency of each row where both variables are present.
        case 1:

            for (int j = 0; j < nvariables; j++) {
                for (int i = 0; i < nrows; i++) {
                    double wf = weight[i] * freq[i];

                    if (!Double.isNaN(wf) && !Double.isNaN(x[i * lda + j])) {
                        double dev = wf * (x[i * lda + j] - means[j]);

                        for (int k = 0; k < nvariables; k++) {
                            if (!Double.isNaN(x[i * lda + k])) {
                                pairFreq[j * nvariables + k] += freq[i];
                                cov[j * ldcov + k] += dev * (x[i * lda + k] - means[k]);
                            }
                        }
                    }
                }
            }

            break;
        // Method 3 first accumulates per-variable sums of squares and then continues into the
        // method 2 loop, with no break between them.
        case 3:

            for (int j = 0; j < nvariables; j++) {
                for (int i = 0; i < nrows; i++) {
                    double wf = weight[i] * freq[i];

                    if (!Double.isNaN(wf) && !Double.isNaN(x[i * lda + j])) {
                        double dev = x[i * lda + j] - means[j];
                        sumSquares[j] += wf * dev * dev;
                    }
                }
            }

            // falls through
        case 2:

            for (int j = 0; j < nvariables; j++) {
                for (int i = 0; i < nrows; i++) {
                    double wf = weight[i] * freq[i];

                    if (!Double.isNaN(wf) && !Double.isNaN(x[i * lda + j])) {
                        for (int k = 0; k < nvariables; k++) {
                            if (!Double.isNaN(x[i * lda + k])) {
                                pairFreq[j * nvariables + k] += freq[i];
                                cov[j * ldcov + k] += wf * (x[i * lda + j] - pairMeans[j * nvariables + k])
                                                      * (x[i * lda + k] - pairMeans[k * nvariables + j]);
                            }
                        }
                    }
                }
            }

            break;
        default:
            break;
        }

        if (matrixType != Covariances.CORRECTED_SSCP_MATRIX) {
            int count = 0;

            for (int j = 0; j < nvariables; j++) {
                for (int k = 0; k < nvariables; k++) {
                    // Each entry has its own divisor: the frequency shared by that pair minus one.
                    // The warning is issued if any pair has a frequency of at most 1.
                    double divisor = pairFreq[j * nvariables + k] - 1.0;
                    cov[j * ldcov + k] /= divisor;

                    if (divisor <= 0.0) {
                        count++;
                    }
                }
            }

            if (count > 0) {
                Warning.print(this, "com.telvovio.stat", "Covariances.InsufficientData", null);
            }
        }

        if ((matrixType == Covariances.CORRELATION_MATRIX) || (matrixType ==
                Covariances.STDEV_CORRELATION_MATRIX)) {
            // mk correlation matrix
            for (int j = 0; j < nvariables; j++) {
                if (cov[j * ldcov + j] == 0.0) {
                    Warning.print(this, "com.telvovio.stat", "Covariances.ConstantVariable", new Object[] {new Integer(j + 1)});
                }
            }

            // Methods 1 and 2 scale by the diagonal variances. Method 3 scales each entry by
            // variances computed only over the rows that pair shares.
            if (missingValueMethod < 3) {
                for (int j = 0; j < nvariables; j++) {
                    stddev[j] = Math.sqrt(cov[j * ldcov + j]);
                }

                for (int j = 0; j < nvariables; j++) {
                    for (int k = 0; k < nvariables; k++) {
                        cov[j * ldcov + k] /= stddev[j] * stddev[k];
                    }
                }
            } else {
                int count = 0;

                for (int j = 0; j < nvariables; j++) {
                    for (int k = 0; k < nvariables; k++) {
                        double dfJK = pairFreq[j * nvariables + k] - 1.0;
                        double dfKJ = pairFreq[k * nvariables + j] - 1.0;
                        // For example, if the pair shares total frequency 5 and variable j's
                        // squared deviations over those rows sum to 8, varJ is 8 / 4 = 2.
                        double varJ = pairSumSquares[j * nvariables + k] / dfJK;
                        double varK = pairSumSquares[k * nvariables + j] / dfKJ;
                        cov[j * ldcov + k] /= Math.sqrt(varJ * varK);

                        if (dfJK <= 0.0) {
                            count++;
                        }
                    }
                }

                if (count > 0) {
                    Warning.print(this, "com.telvovio.stat", "Covariances.InsufficientData", null);
                }
            }

            if (matrixType == Covariances.CORRELATION_MATRIX) {
                BLAS.set(nvariables, 1.0, cov, 0, ldcov + 1);
            } else if (matrixType == Covariances.STDEV_CORRELATION_MATRIX) {
                if (missingValueMethod < 3) {
                    BLAS.copy(nvariables, stddev, 0, 1, cov, 0, ldcov + 1);
                } else {
                    for (int j = 0; j < nvariables; j++) {
                        // Under method 3 the diagonal standard deviation comes from the variable's
                        // own pair entry, which spans every row where that variable is present.
                        double df = pairFreq[j * nvariables + j] - 1.0;
                        cov[j * ldcov + j] = Math.sqrt(pairSumSquares[j * nvariables + j] / df);

                        if (df <= 0.0) {
                            Warning.print(this, "com.telvovio.stat", "Covariances.InsufficientData", null);
                        }
                    }
                }
            }
        }

        if (incidence != null) {
            // Each pair count is truncated to int on the way into the incidence matrix.
            for (int i = 0; i < (nvariables * nvariables); i++) {
                incidence[i] = (int) pairFreq[i];
            }
        }

        // Unlike the listwise total, this sums the frequency of every row whose weight and
        // frequency are not NaN, including rows with missing data values.
        if (sumFreqOut != null) {
            double total = 0.0;

            for (int i = 0; i < nrows; i++) {
                if (!Double.isNaN(weight[i]) && !Double.isNaN(freq[i])) {
                    total += freq[i];
                }
            }

            sumFreqOut[0] = (int) total;
        }

        if (sumWeightsOut != null) {
            double total = 0.0;

            for (int i = 0; i < nrows; i++) {
                if (!Double.isNaN(weight[i]) && !Double.isNaN(freq[i])) {
                    total += weight[i] * freq[i];
                }
            }

            sumWeightsOut[0] = total;
        }

        if (nrmissOut != null) {
            nrmissOut[0] = nrmiss;
        }
    }

    /**
     * Counts rows with at least one missing value and a nonzero frequency, as of the last compute
     * call; it is 0 before compute has run.
     */
    public int getNumRowMissing() {
        return l_nrmiss;
    }

    /**
     * Under listwise deletion this is the total over kept rows only; under pairwise deletion it
     * covers every row whose weight and frequency are not NaN.
     */
    public double getSumOfWeights() {
        return l_sum_weight;
    }

    /**
     * Sets the weight array to be use to ponderate the data in the construction of
     * the variance-covariance matrix.
     *
     * @param weights An array of weights.
     */
    public void setWeights(double[] weights) {
        // One weight per data row is required. The array is copied, and negative values are only
        // rejected later, by compute.
        if (weights.length != l_nrows) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotEqual", new Object[] {"weights", new Integer(weights.length), new Integer(l_nrows)});
        }

        user_weights = new double[weights.length];
        System.arraycopy(weights, 0, user_weights, 0, weights.length);
    }

    /**
     * Sets the frequency array to be used in the construction of the
     * variance-covariance matrix.
     *
     * @param frequencies An array of frequencies.
     */
    public void setFrequencies(double[] frequencies) {
        if (frequencies.length != l_nrows) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotEqual", new Object[] {"frequencies", new Integer(frequencies.length), new Integer(l_nrows)});
        }

        user_freq = new double[frequencies.length];
        System.arraycopy(frequencies, 0, user_freq, 0, frequencies.length);
    }

    /**
     * Returns the values used for centering in the calculation of
     * the variance-covariance matrix.
     *
     * @return a copy of the means
     */
    public double[] getMeans() {
        // l_means is set only by compute, so a null value here means compute has not run yet.
        if (l_means == null) {
            throw new NullPointerException("The compute method must be invoked first before " +
                                           "invoking the getMeans method.");
        }

        // Returns a copy, so callers cannot change the stored means.
        double[] means = new double[l_means.length];
        System.arraycopy(l_means, 0, means, 0, l_means.length);

        return means;
    }

    /**
     * Returns the number of observations.
     *
     * @return the number of observations.
     */
    public int getObservations() {
        // This is the truncated frequency total from the last compute call, not the number of data
        // rows.
        return l_sumfreq;
    }

    /**
     * Sets the missing value method.
     *
     * @param methodNum a value from 0 to 3; 0 selects listwise deletion,
     *                  the other values select pairwise deletion.
     */
    public void setMissingValueMethod(int methodNum) {
        // Checked here so that compute's branch on the method can assume a value from 0 to 3.
        if (methodNum < 0 || methodNum > 3) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange", new Object[] {
                "missingValueMethod", new Integer(methodNum), new Integer(0), new Integer(3)
            });
        }

        l_missingValueMethod = methodNum;
    }

    /**
     * Returns the incidence matrix resulting from the computation
     * of the variance-covariance matrix. If pairwise deletion is used, some
     * values of the incidence matrix may differ. If list-wise deletion
     * is used (the default), the incidence matrix will consist of just one
     * value, the number of observations used for the computation as a
     * 1x1 matrix.
     *
     * @return A matrix.
     */
    public int[][] getIncidenceMatrix() {
        if (l_incidenceMatrix == null) {
            throw new NullPointerException("The compute method must be invoked first before " +
                                           "invoking the getIncidenceMatrix method.");
        }

        // The size follows the incidence data stored by the last compute call.
        int size = (l_incidenceMatrix.length == 1) ? 1 : l_nvariables;
        int[][] incidenceMatrix = new int[size][size];

        for (int i = 0; i < size; i++) {
            // Row i starts at i * size in the flat array, matching how l_pairwise fills pairFreq.
            System.arraycopy(l_incidenceMatrix, i * size, incidenceMatrix[i], 0, size);
        }

        return incidenceMatrix;
    }

    /**
     * Listed in compute's throws clause. Like the other nested exceptions here, one constructor
     * takes a finished message and the other takes a message key and arguments resolved under this
     * package.
     */
    public static class DiffObsDeletedException extends IMSLException {
        private static final long serialVersionUID = -5468439983382059579L;

        public DiffObsDeletedException(String s) {
            super(s);
        }

        public DiffObsDeletedException(String key, Object[] args) {
            super("com.telvovio.stat", key, args);
        }
    }

    public static class MoreObsDelThanEnteredException extends IMSLException {
        private static final long serialVersionUID = 5387130416565002353L;

        public MoreObsDelThanEnteredException(String s) {
            super(s);
        }

        public MoreObsDelThanEnteredException(String key, Object[] args) {
            super("com.telvovio.stat", key, args);
        }
    }

    public static class TooManyObsDeletedException extends IMSLException {
        private static final long serialVersionUID = -4516751236894295518L;

        public TooManyObsDeletedException(String s) {
            super(s);
        }

        public TooManyObsDeletedException(String key, Object[] args) {
            super("com.telvovio.stat", key, args);
        }
    }

    /**
     * Thrown by compute for the first weight below zero; its arguments carry that row's index and
     * value.
     */
    public static class NonnegativeWeightException extends IMSLException {
        private static final long serialVersionUID = -7659772815705384035L;

        public NonnegativeWeightException(String s) {
            super(s);
        }

        public NonnegativeWeightException(String key, Object[] args) {
            super("com.telvovio.stat", key, args);
        }
    }

    /**
     * Thrown by compute for the first frequency below zero, with that row's index and value as
     * arguments.
     */
    public static class NonnegativeFreqException extends IMSLException {
        private static final long serialVersionUID = 5282683200869918415L;

        public NonnegativeFreqException(String s) {
            super(s);
        }

        public NonnegativeFreqException(String key, Object[] args) {
            super("com.telvovio.stat", key, args);
        }
    }
}
