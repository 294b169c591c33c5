package com.telvovio.stat;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Class ANOVA is used to perform an analysis of variance.
 * The table can be computed either from grouped responses or from
 * precomputed degrees of freedom and sums of squares.
 */
public class ANOVA implements Serializable, Cloneable {

    private static final long serialVersionUID = 5165916116763962117L;
    private static final int check = Messages.check(0);

    private double[][] y;
    private double[] anova;
    private double[] groupStdev;
    private double[][] stat;
    private int nmissing;
    private int ngroups;

    /**
     * Method flag for using Tukey comparisons.
     */
    public static final int TUKEY = 0;

    /**
     * Method flag for using the Tukey-Kramer method of comparisons for unbalanced data.  It may also be
     * used for balanced data.
     */
    public static final int TUKEY_KRAMER = 1;

    /**
     * Method flag for using the Dunn-Sidak method of comparisons.
     */
    public static final int DUNN_SIDAK = 2;

    /**
     * Method flag for the Bonferroni comparison.
     */
    public static final int BONFERRONI = 3;

    /**
     * Method flag for the Scheff&eacute; comparison.
     */
    public static final int SCHEFFE = 4;

    /**
     * Method flag for the one-at-a-time comparison.
     */
    public static final int ONE_AT_A_TIME = 5;

    /**
     * Constructor.  Use this constructor when {@code ni <> nj}.
     * @param y a {@code doubles[][]} with the dependent responses. {@code y} must
     * have dimension equal to the number of groups.
     * {@code y[i]} is the response for the ith group. Missing values are given as NaN.
     * @see #ANOVA(double, double, double, double, double)
     * @see #getAdjustedRSquared()
     * @see #getArray()
     * @see #getCoefficientOfVariation()
     * @see #getConfidenceInterval(double,int,int,int)
     * @see #getDegreesOfFreedomForError()
     * @see #getDegreesOfFreedomForModel()
     * @see #getDunnSidak(int,int)
     * @see #getErrorMeanSquare()
     * @see #getF()
     * @see #getTotalDegreesOfFreedom()
     * @see #getGroupInformation()
     * @see #getMeanOfY()
     * @see #getModelErrorStdev()
     * @see #getModelMeanSquare()
     * @see #getP()
     * @see #getRSquared()
     * @see #getSumOfSquaresForError()
     * @see #getSumOfSquaresForModel()
     * @see #getTotalMissing()
     * @see #getTotalSumOfSquares()
     */
    public ANOVA(double[][] y) {

        // y is kept as given. The comparison methods take group sizes from stat[i][1], which
        // excludes NaN entries.
        this.y = y;

        int k = y.length;
        int lastK = k;
        nmissing = 0;
        double sy = 0, meanY = 0.0;
        boolean firstTime = true;
        boolean sameValues = true;
        double firstValue = 0.0;

        int j2 = 0;
        int missingInGroup = 0;
        int group = 0;
        int n = 0;
        double ssT = 0.0;
        double ssE = 0.0;
        double[] groupMeans;
        int[] ni = new int[k];
        groupMeans = new double[k];

        ngroups = k;
        groupStdev = new double[k];
        stat = new double[k][4];
        for (int i = 0; i < k; i++) {
            double group_sY = 0.0;
            missingInGroup = 0;
            for (int j = 0; j < y[i].length; j++) {
                int index = j2 + j;
                if (!Double.isNaN(y[i][j])) {
                    group_sY += y[i][j];
                    if (firstTime) {
                        firstValue = y[i][j];
                        firstTime = false;
                    }
                    else if (y[i][j] != firstValue) {
                        sameValues = false;
                    }
                }
                else {
                    nmissing++;
                    missingInGroup++;
                } // end else
            } // end for

            // A group that is empty or all NaN does not count toward lastK, so it adds no model
            // degree of freedom.
            if (missingInGroup == y[i].length) {
                lastK--;
            }
            j2 += y[i].length;
            stat[i][0] = i;
            stat[i][1] = y[i].length - missingInGroup;
            ni[i] = y[i].length - missingInGroup;
            n += y[i].length - missingInGroup;
            // A group with no non-missing value gets a 0/0 = NaN mean in stat[i][2].
            groupMeans[i] = group_sY / ni[i];
            stat[i][2] = groupMeans[i];
            sy += group_sY;
        }

        // n is 0 when every value is missing, which makes meanY NaN.
        meanY = sy / n;

        // When all non-missing values are equal, or there are none, both sums of squares stay 0.
        if (!sameValues) {
            for (int i = 0; i < k; i++) {
                // Skipping empty groups keeps their NaN means out of the sums.
                if (ni[i] > 0.0) {
                    double term1 = groupMeans[i] - meanY;
                    // Between-group sum of squares, used as the model sum of squares. Example:
                    // groups {1, 3} and {5} have means 2 and 5 and an overall mean of 3, so ssT =
                    // 2*1 + 1*4 = 6 and ssE = 1 + 1 = 2.
                    ssT += ni[i] * term1 * term1;
                    for (int j = 0; j < y[i].length; j++) {
                        if (!Double.isNaN(y[i][j])) {
                            double term2 = y[i][j] - groupMeans[i];
                            // Until the loop below, groupStdev holds each group's sum of squared
                            // deviations; these add up to ssE.
                            groupStdev[i] += term2 * term2;
                        }
                    }
                } // if
                stat[i][3] = groupStdev[i];
            } // for

            for (int i = 0; i < groupStdev.length; i++) {
                ssE += groupStdev[i];
            }
        } //if

        for (int i = 0; i < k; i++) {
            // The clamp keeps the divisor non-negative for empty groups. A group with one value
            // gives 0/0 = NaN below, matching the equal-values branch.
            int ni_1 = Math.max(0, ni[i] - 1);

            if (sameValues) {
                if (ni_1 == 0) {
                    groupStdev[i] = Double.NaN;
                }
                else {
                    groupStdev[i] = 0.0;
                }
            }
            else {
                groupStdev[i] = Math.sqrt(groupStdev[i] / (ni_1));
            }
            stat[i][3] = groupStdev[i];
        } // for

        int varFactor = 0;
        int errFactor = 0;
        // Model df is lastK - 1 and error df is n - lastK. Example: non-missing counts 4, 4 and 2
        // give 2 and 7. With no non-missing values, both stay 0.
        if (lastK > 0) {
            varFactor = lastK - 1;
            errFactor = n - varFactor - 1;
        }

        compute(varFactor, ssT, errFactor, ssE, meanY);

    }

    /**
     * Constructor. Builds the table from precomputed values.
     * @param varFactor degrees of freedom for the model.
     * @param varY sum of squares for the model.
     * @param errFactor degrees of freedom for the error.
     * @param errY sum of squares for the error.
     * @param meanY mean of Y, the dependent variable.
     * @see #ANOVA(double[][])
     * @see #getAdjustedRSquared()
     * @see #getArray()
     * @see #getCoefficientOfVariation()
     * @see #getDegreesOfFreedomForError()
     * @see #getDegreesOfFreedomForModel()
     * @see #getErrorMeanSquare()
     * @see #getF()
     * @see #getTotalDegreesOfFreedom()
     * @see #getMeanOfY()
     * @see #getModelErrorStdev()
     * @see #getModelMeanSquare()
     * @see #getP()
     * @see #getRSquared()
     * @see #getSumOfSquaresForError()
     * @see #getSumOfSquaresForModel()
     * @see #getTotalSumOfSquares()
     */
    public ANOVA(double varFactor, double varY, double errFactor, double errY, double meanY) {
        compute(varFactor, varY, errFactor, errY, meanY);

    }

    /**
     * Compute the remaining values in the ANOVA table.
     *
     * @param varFactor degrees of freedom for the model.
     * @param varY sum of squares for the model.
     * @param errFactor degrees of freedom for the error.
     * @param errY sum of squares for the error.
     * @param meanY The mean of the dependent variable, Y.
     *
     */
    private void compute(double varFactor, double varY, double errFactor, double errY, double meanY) {

        // Layout: 0-2 model, error and total df; 3-5 the matching sums of squares; 6-7 mean
        // squares; 8 F; 9 p-value; 10 R-squared and 11 adjusted R-squared, both in percent; 12
        // error standard deviation; 13 mean of Y; 14 coefficient of variation.
        anova = new double[15];
        anova[0] = varFactor;
        anova[1] = errFactor;
        anova[2] = varFactor + errFactor;

        anova[3] = varY;
        anova[4] = errY;
        anova[5] = varY + errY;

        // Zero degrees of freedom give infinity or NaN through floating-point division, not an
        // exception.
        anova[6] = varY / varFactor;
        anova[7] = errY / errFactor;
        anova[8] = anova[6] / anova[7];
        // A NaN F gives a NaN p. An infinite F, from a zero error mean square, gets p = 0 without
        // calling the CDF.
        if (Double.isNaN(anova[8])) {
            anova[9] = Double.NaN;
        }
        else if (anova[8] == Double.POSITIVE_INFINITY) {
            anova[9] = 0.0;
        }
        else {
            anova[9] = Cdf.complementaryF(anova[8], varFactor, errFactor);
        }
        anova[10] = 100.0 * varY / anova[5];

        // Adjusted R-squared is 100 * (1 - MSE / (SST / total df)), floored at 0. Example: MSE 2,
        // SST 10 and total df 4 give 100 * (1 - 0.8) = 20.
        double result = anova[5] / anova[2];
        result = anova[7] / result;

        if (!Double.isNaN(result)) {
            if (result > 1.0) {
                result = 0.0;
            }
            else {
                result = 100.0 * (1.0 - result);
            }
        }
        anova[11] = result;

        if (Double.isNaN(anova[7])) {
            anova[12] = Double.NaN;
            anova[14] = Double.NaN;
        }
        else {
            anova[12] = Math.sqrt(anova[7]);
            // A mean of Y of zero makes the coefficient of variation infinite or NaN.
            anova[14] = 100 * anova[12] / meanY;
        }

        anova[13] = meanY;

    }

    /**
     * Return the ANOVA array.
     * @return a {@code doubles[]} with 15 elements containing the values
     * in source, df, sum of squares, mean square, F-ratio, probability
     * of F, r&sup2;, adjusted r&sup2;, error standard deviation,
     * mean of the dependent variable, and coefficient of variation
     */
    public double[] getArray() {
        // Returns a copy, so callers cannot alter the stored table.
        double[] result = new double[anova.length];
        System.arraycopy(anova, 0, result, 0, anova.length);
        return result;
    }

    /**
     * Return the degrees of freedom associated with the model.
     */
    public double getDegreesOfFreedomForModel() {
        return anova[0];
    }

    /**
     * Return the degrees of freedom associated with the error.
     */
    public double getDegreesOfFreedomForError() {
        return anova[1];
    }

    /**
     * Return the total degrees of freedom.
     */
    public double getTotalDegreesOfFreedom() {
        return anova[2];
    }

    /**
     * Return the sum of squares for the model.
     */
    public double getSumOfSquaresForModel() {
        return anova[3];
    }

    /**
     * Return the sum of squares for the error.
     */
    public double getSumOfSquaresForError() {
        return anova[4];
    }

    /**
     * Return the total sum of squares.
     */
    public double getTotalSumOfSquares() {
        return anova[5];
    }

    /**
     * Return the mean square for the model.
     */
    public double getModelMeanSquare() {
        return anova[6];
    }

    /**
     * Return the mean square for the error.
     */
    public double getErrorMeanSquare() {
        return anova[7];
    }

    /**
     * Return the F-ratio, which is the ratio of the model mean square to the error mean square.
     */
    public double getF() {
        return anova[8];
    }

    /**
     * Return the probability of F.
     * If Pr(F) is small, then the null hypothesis that the model parameters
     * are equal (H<sub>0</sub> :  <i>&beta;</i><sub>1</sub>= <i>&beta;</i><sub>2</sub>=  ... = <i>&beta;</i><sub>p</sub> = 0) is rejected.
     * Conversely, if Pr(F) is not sufficiently small, then the null
     * hypothesis may be accepted.  (R<sup>2</sup> and adjusted R<sup>2</sup>
     * may help judge the reliability of this hypothesis.) In many cases,
     * 0.05 is the borderline between the acceptance and rejection of the
     * null hypothesis.
     */
    public double getP() {
        return anova[9];
    }

    /**
     * Return the r&sup2; value.
     */
    public double getRSquared() {
        return anova[10];
    }

    /**
     * Return the adjusted r&sup2; value.
     */
    public double getAdjustedRSquared() {
        return anova[11];
    }

    /**
     * Return the model error standard deviation; that is, the square root of the error mean square.
     */
    public double getModelErrorStdev() {
        return anova[12];
    }

    /**
     * Return the mean of Y, the dependent variable.
     */
    public double getMeanOfY() {
        return anova[13];
    }

    /**
     * Return the total number of missing observations in the unclassified data.
     *
     */
    public int getTotalMissing() {
        return nmissing;
    }

    /**
     * Return the coefficient of variation. The coefficient of variation is 100 times the model error
     * standard deviation divided by the mean of Y.
     */
    public double getCoefficientOfVariation() {
        return anova[14];
    }

    /**
     * Get information on groups including the class variable, frequency,
     * mean, and standard deviation.
     @return a {@code double[k][4]} array containing the following information for each of the k groups.
     @see #getConfidenceInterval(double,int,int,int)
     @see #getDunnSidak(int,int)
     */
    public double[][] getGroupInformation() {
        // Needs the grouped-data constructor, since the other one never sets stat. Each row holds
        // group index, non-missing count, mean and standard deviation, and is copied.
        double[][] result = new double[stat.length][4];
        for (int i = 0; i < stat.length; i++) {
            System.arraycopy(stat[i], 0, result[i], 0, 4);
        }
        return result;
    }

    /**
     * Compute the Dunn-Sidak comparison at the 95% confidence level.
     * The corresponding confidence interval is:
     *  <p align=center>(&#375;<sub>i</sub> - &#375;<sub>j</sub>)
     * &plusmn; t<sub>1 - &alpha;'/2</sub> &radic;[(MSE(1/<i>ni</i> + 1/<i>nj</i>))]</p>
     * where: <div style="margin-left: 2.5em">
     *   &alpha;' = 1 - [1 - &alpha;)<sup>(1/[k(k - 1)]/2)</sup> </div>
     * @param i group index 1.
     * @param j group index 2.
     * @return The Dunn-Sidak comparison.
     * @see #getConfidenceInterval(double,int,int,int)
     */
    public double getDunnSidak(int i, int j) {
        // Both indices must lie in 0 to y.length - 1. This method also needs the grouped-data
        // constructor, since the other one never sets y.
        if (i >= y.length | i < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange",
                    new Object[]{"i", new Integer(i),
                            new Integer(0), new Integer(y.length - 1)});

        }
        if (j >= y.length | j < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange",
                    new Object[]{"j", new Integer(j),
                            new Integer(0), new Integer(y.length - 1)});

        }

        // Equal to the error mean square; dak is MSE * (1/ni + 1/nj).
        double mse = anova[4] / anova[1];
        double dak = mse / stat[i][1];
        dak += mse / stat[j][1];
        int k = this.ngroups;
        // Sidak per-comparison level over k(k - 1)/2 pairs, turned into a two-sided quantile.
        // Example: k = 3 gives 0.95^(1/3) ≈ 0.98305 and p1 ≈ 0.99152.
        double p = Math.pow(.95, 1.0 / ((k * (k - 1) / 2.0)));
        double p1 = .5 + .5 * p;
        p = Cdf.inverseStudentsT(p1, getDegreesOfFreedomForError());
        // Returns the half-width of the interval, not the interval.
        return p * Math.sqrt(dak);
    }

    /**
     * Compute confidence intervals using various comparisons.
     * @param alpha the confidence level in percent. For the balanced Tukey comparison
     * it must be from 90.0 to 99.0, otherwise from 0.0 to 100.0.
     * @param i group index 1.
     * @param j group index 2.
     * @param method comparison method.
     * @return a {@code doubles[5]} array with the confidence intervals.
     * The 5 elements of the array are defined in the following listing.
     *       <ol>
     *         <li>Group i index</li>
     *         <li> Group j index.</li>
     *         <li>&#375;<sub>i</sub> - &#375;<sub>j</sub> = group i mean minus group j mean.</li>
     *         <li>lower limit.</li>
     *         <li>upper limit.</li>
     *       </ol>
     * The last two elements tell us the confidence interval. If 0 is not in the interval
     * (it doesn't contain 0.0), then there is a real difference between
     * group i and group j at the &alpha; level.
     * @see #getDunnSidak(int,int)
     * @see #getGroupInformation()
     */
    public double[] getConfidenceInterval(double alpha, int i, int j, int method) {
        if (i >= y.length | i < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange",
                    new Object[]{"i", new Integer(i),
                            new Integer(0), new Integer(y.length - 1)});

        }
        if (j >= y.length | j < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange",
                    new Object[]{"j", new Integer(j),
                            new Integer(0), new Integer(y.length - 1)});

        }

        double[] ci = new double[5];
        double interval = 0.0;

        // && binds tighter than ||, so this branch takes TUKEY_KRAMER, and also TUKEY when the two
        // groups differ in non-missing count.
        if (method == 0 && stat[i][1] != stat[j][1] || method == 1) {
            // Only this range includes 100; the other methods reject 100.
            if (alpha < 0 || alpha > 100) {
                Messages.throwIllegalArgumentException("com.telvovio.math", "OutOfRange",
                        new Object[]{"conLevel", new Double(alpha),
                                new Double(0), new Double(100)});
            }

            double mse = anova[4] / anova[1];
            double dak = mse / stat[i][1];
            dak += mse / stat[j][1];
            alpha = alpha / 100;

            double k = this.ngroups;
            interval = inverseStudentizedRange(alpha, getDegreesOfFreedomForError(), k);

            // Tukey-Kramer half-width q * sqrt(MSE/2 * (1/ni + 1/nj)). With ni = nj = n it equals
            // the balanced q * sqrt(MSE/n) below.
            interval *= Math.sqrt(0.5 * dak);
        }
        else if (method == 0) {
            // The balanced Tukey branch accepts only 90 to 99 percent.
            if (alpha < 90 || alpha > 99) {
                Messages.throwIllegalArgumentException("com.telvovio.math", "OutOfRange",
                        new Object[]{"conLevel", new Double(alpha),
                                new Double(90), new Double(99)});
            }
            if (stat[i][1] != stat[j][1]) {
                Messages.throwIllegalArgumentException("com.telvovio.math", "NotBalanced",
                        new Object[]{"NotBalanced", new Integer((int) stat[i][1]),
                                new Integer((int) stat[j][1])});

            }
            double mse = anova[4] / anova[1];
            double dak = mse / stat[i][1];

            alpha = alpha / 100;
            double k = this.ngroups;
            interval = inverseStudentizedRange(alpha, getDegreesOfFreedomForError(), k);

            interval *= Math.sqrt(dak);
        }
        else if (method == 2) {
            if (alpha < 0 || alpha >= 100) {
                Messages.throwIllegalArgumentException("com.telvovio.math", "OutOfRange",
                        new Object[]{"conLevel", new Double(alpha),
                                new Double(0), new Double(100)});
            }
            double mse = anova[4] / anova[1];
            double dak = mse / stat[i][1];
            dak += mse / stat[j][1];
            alpha = alpha / 100;
            int k = this.ngroups;
            // Same Sidak adjustment as getDunnSidak, with the caller's level in place of 0.95.
            double p = Math.pow(alpha, 1.0 / ((k * (k - 1) / 2.0)));
            double p1 = .5 + .5 * p;
            p = Cdf.inverseStudentsT(p1, getDegreesOfFreedomForError());
            interval = p * Math.sqrt(dak);
        }
        else if (method == 3) {
            if (alpha < 0 || alpha >= 100) {
                Messages.throwIllegalArgumentException("com.telvovio.math", "OutOfRange",
                        new Object[]{"conLevel", new Double(alpha),
                                new Double(0), new Double(100)});
            }
            double mse = anova[4] / anova[1];
            double dak = mse / stat[i][1];
            dak += mse / stat[j][1];
            alpha = alpha / 100;
            double p = (1 - alpha);
            int k = this.ngroups;
            // Bonferroni: 1 - (1 - alpha)/(2m) with m = k(k - 1)/2 pairs. Example: 95 percent and
            // k = 3 give 1 - 0.05/6 ≈ 0.99167.
            p = 1.0 - p / (2 * (k * (k - 1) / 2.0));
            p = Cdf.inverseStudentsT(p, getDegreesOfFreedomForError());
            interval = p * Math.sqrt(dak);
        }
        else if (method == 4) {
            if (alpha < 0 || alpha >= 100) {
                Messages.throwIllegalArgumentException("com.telvovio.math", "OutOfRange",
                        new Object[]{"conLevel", new Double(alpha),
                                new Double(0), new Double(100)});
            }

            double mse = anova[4] / anova[1];
            double dak = mse / stat[i][1];
            dak += mse / stat[j][1];
            alpha = alpha / 100;
            // Scheffé half-width sqrt((k - 1) * F * MSE(1/ni + 1/nj)), with the F quantile taken
            // on k - 1 and error df.
            double p = Cdf.inverseF(alpha, this.ngroups - 1, getDegreesOfFreedomForError());

            double f1 = (this.ngroups - 1);
            interval = f1 * (p * dak);
            interval = Math.sqrt(interval);
        }
        else if (method == 5) {
            if (alpha < 0 || alpha >= 100) {
                Messages.throwIllegalArgumentException("com.telvovio.math", "OutOfRange",
                        new Object[]{"conLevel", new Double(alpha),
                                new Double(0), new Double(100)});
            }

            double mse = anova[4] / anova[1];
            double dak = mse / stat[i][1];
            dak += mse / stat[j][1];

            alpha = alpha / 100;
            // Two-sided t quantile for a single pair; 95 percent becomes 0.975.
            alpha = 1 - (1 - alpha) / 2;
            double p = Cdf.inverseStudentsT(alpha, getDegreesOfFreedomForError());
            interval = p * Math.sqrt(dak);
        }
        else {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "ANOVA.InvalidCompMethod", null);
        }

        ci[0] = i;
        ci[1] = j;
        // The mean difference comes from stat, so an empty group makes this and both limits NaN.
        ci[2] = stat[i][2] - stat[j][2];
        ci[3] = ci[2] - interval;
        ci[4] = ci[2] + interval;

        return ci;

    }

    /**
     * Calculate the inverse studentized range.
     * Used for the Tukey and Tukey-Kramer comparisons.
     */
    private double inverseStudentizedRange(double kRatio, double qError, double k) {

        double m = 0.0;
        double r, stdnNormal, bestGuess, pObt, absDelta = 0.0;
        double relAccuracy = .001;
        bestGuess = initialStudentizedRangeGuess(kRatio, qError, k);
        pObt = studentizedRangeCdf(bestGuess, qError, k);
        r = bestGuess;
        // The first guess is accepted outright when its CDF is within 0.001 of the target.
        if (Math.abs(pObt - kRatio) < relAccuracy) {
            return r;
        }
        else {
            if (pObt > kRatio) {
                pObt = 1.75 * kRatio - .75 * pObt;
            }
            else if (pObt < kRatio) {
                absDelta = kRatio - pObt;
                // Example: a target of 0.95 with a first result of 0.93 gives m = 0.95 + 0.02 *
                // 0.05 / 0.07 * 0.75, about 0.961.
                m = kRatio + absDelta * (1.0 - kRatio) / (1.0 - pObt) * .75;
            }
            // m is clamped to [0.80, 0.995] before it seeds the second starting point, so an
            // overshoot, which leaves m at 0, starts from 0.80.
            if (m < .80) {
                m = .80;
            }
            else if (m > .995) {
                m = .995;
            }
        }

        double r0 = bestGuess;

        // second starting point for the secant iteration
        stdnNormal = initialStudentizedRangeGuess(m, qError, k);

        double guessEst = stdnNormal;

        relAccuracy = .005;
        int count = 1;
        double ratio = 0;
        double error = 0;
        double factResponse = 0;
        // At most seven secant steps run, and the last r is returned whether or not the 0.005
        // tolerance was met.
        while (count++ < 8) {
            factResponse = studentizedRangeCdf(guessEst, qError, k);

            error = pObt - kRatio;
            ratio = factResponse - kRatio;
            // Secant step: r is where the line through (r0, error) and (guessEst, ratio) reaches
            // the target probability.
            r = (ratio * r0 - error * guessEst) / (ratio - error);
            // r is interpolated guess
            if (Math.abs(error) >= Math.abs(ratio)) {
                r0 = guessEst;
                pObt = factResponse;
            }

            if (Math.abs(pObt - kRatio) < relAccuracy) {
                return r;
            }
            guessEst = r;
        }
        return r;
    }

    /**
     * Produce an initial guess for the studentized range quantile
     * from the two-sided normal quantile of the given probability.
     */
    private double initialStudentizedRangeGuess(double k, double v, double rho) {

        // Called with k as a probability in (0, 1), v as the error degrees of freedom and rho as
        // the number of groups.
        double rk = 0.0;
        double z = Cdf.inverseNormal(0.5 + 0.5 * k);
        double f;

        /* Correction of the normal quantile for finite degrees of freedom */
        if (v < 120) {
            z = z + (z * z * z + z) / v / 4.0;
        }
        /* Scale factor depending on the quantile and the degrees of freedom */
        f = .8843 - .2368 * z;
        if (v < 120) {
            f += -1.214 / v + 1.208 * z / v;
        }
        // rho must exceed 1; at rho = 1 the log term is negative infinity.
        rk = z * (1.4142 + f * Math.log(rho - 1.0));
        return rk;
    }

    /**
     * Calculate the CDF studentized range distribution.
     */
    private double studentizedRangeCdf(double rquant, double v, double k) {

        double[] r1 = new double[60];

        double[] g = new double[60];
        double[] vk1 = new double[4];

        int errdf = 120;

        if (1 != 0) {
            vk1[0] = .318309886;
            vk1[1] = -.00268132716;
            vk1[2] = .00347222222;
            vk1[3] = .0833333333;
        }

        double w1 = 0.0;
        double vhk = 0.0;
        // The step shrinks slowly with k. Example: k = 32 gives d = 0.45 * 0.5 = 0.225.
        double d = .45 * Math.pow(k, -.2);
        double hlog = .5 * Math.log(k);
        double vk = k - 1.0;
        double logScale = Math.log(k * d * .39894228);
        // With more than 120 error degrees of freedom, only the single term per point is summed
        // and the node loop is skipped.
        if (v <= errdf) {
            vhk = .45 / Math.sqrt(v);
            double dlog = v * .5;
            double vFactor;
            if (v == 1.0) {
                vFactor = .193064705;
            }
            else if (v == 2.0) {
                vFactor = .293525326;
            }
            else {
                vFactor = Math.sqrt(dlog) * vk1[0] / (1.0 + ((vk1[1] / dlog + vk1[2]) / dlog + vk1[3]) / dlog);
            }
            logScale = Math.log(vFactor * k * d * vhk);
        }
        double hk = d;
        // a non-positive entry marks points of g that are not computed yet
        g[0] = -1.0;
        g[15] = -1.0;
        double t1 = 1.0;
        double t2 = 1.0;
        int i = 1;
        while (i <= 15) {
            // The first step evaluates only the center hlog. Step i > 1 evaluates offset +(i-1)d
            // and then -(i-1)d, because hk flips sign on each inner iteration and the inner loop
            // exits on the non-positive one, -0.0 included.
            hk = hk - d;
            // integrate over symmetric points -hk and +hk
            while (true) {
                hk = -hk;
                double z = hlog + hk;
                double s = 0.0;
                // After seven steps, a point is skipped (s stays 0) once the previous contribution
                // t2 has dropped to 1e-4 or less.
                if (t2 > 1.0e-4 || i <= 7) {
                    double ub1 = logScale - z * z * .5;
                    double normalBase = Cdf.normal(-z);
                    double lb = Cdf.normal(-z + rquant) - normalBase;
                    // lb can underflow to 0, whose log would be negative infinity, so such a point
                    // adds nothing.
                    if (lb > 0.0) {
                        s = Math.exp(ub1 + vk * Math.log(lb));
                    }

                    if (v <= errdf) {
                        int lim2 = -15;
                        // two passes, with the step sign flipped for the second
                        do {
                            // The first pass fills indices 0 to 14 with a positive vhk, the second
                            // fills 15 to 29 with vhk negated. The two sign flips leave vhk
                            // positive again for the next point.
                            lim2 += 15;
                            for (int j = 1; j <= 15; j++) {
                                int ij = j + lim2;
                                // g and r1 cache nodes that depend only on rquant, v and j, so
                                // each is computed once per call and reused for every integration
                                // point. A non-positive g entry means the node is not computed
                                // yet. Setting g[ij] to -1 marks the next slot, so a pass that
                                // breaks early leaves it to be filled by a later point.
                                if (g[ij - 1] <= 0.0) {
                                    double r1lim2 = vhk * j;
                                    if (j < 15) {
                                        g[ij] = -1.0;
                                    }
                                    double expVal = Math.exp(r1lim2);
                                    g[ij - 1] = rquant * expVal;
                                    r1[ij - 1] = v * (r1lim2 + .5 - expVal * expVal * .5);
                                }
                                double term = 0.0;
                                double lb1 = Cdf.normal(-z + g[ij - 1]) - normalBase;
                                if (lb1 > 0.0) {
                                    term = Math.exp(ub1 + r1[ij - 1] + vk * Math.log(lb1));
                                }
                                s += term;
                                // A pass stops once a term is 3.0e-5 or below, NaN included. The
                                // exception is the first three nodes of the first pass, during the
                                // first seven steps.
                                if (!(term > 3.0e-5) && (ij > 3 || i > 7)) {
                                    break;
                                }
                            }
                            vhk = -vhk;
                        } while (vhk < 0.0);
                    }
                }
                w1 += s;
                // Stops early only after step seven, when both this contribution and the previous
                // one are at most 1e-4. Otherwise all 15 steps run.
                if (i > 7 && s <= 1.0e-4 && t1 <= 1.0e-4) {
                    return w1;
                }
                t2 = t1;
                t1 = s;

                if (!(hk > 0.0)) {
                    i++;
                    break;
                }
            }
        } /*while*/
        return w1;
    }
}
