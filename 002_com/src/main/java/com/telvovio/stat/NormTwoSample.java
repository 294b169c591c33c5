package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.math.Sfun;

import java.io.Serializable;

/**
 * NormTwoSample.java
 *
 * A Normal Two Sample statistics class
 * Contains point statistics & computations for two vectors
 *
 * Statistics include the differences in means, confidence intervals, F tests
 * t-tests, and homogeneity tests
 */

public class NormTwoSample implements Serializable, Cloneable {
    private static final int check = Messages.check(0);
    private static final long serialVersionUID = 2982545713331629393L;

    /** Constant used for checking double equality. */
    private static final double EPSILON_LARGE = 2.2204460492503e-16;

    /** true if any changes made to data since last compute. */
    private boolean dirty = true;

    private static final double udSign = 1.0, ddSign = -1.0;

    private boolean equalVar = true;

    private double confLevMean = 0.95;
    private double confLevVar = 0.95;
    private double tNull = 0.0;
    private double chiSqrNull = 1.0;

    // Internal storage vectors
    private double[] data1;
    private double[] data2;
    // Lengths of data1 & data2,
    // the up/down dating can cause
    // difference between the two
    private int data1_len = 0;
    private int data2_len = 0;

    // Summary Statistics
    private double x1_mean;
    private double x2_mean;
    private double x1_var;
    private double x2_var;
    private double x1_var_calc;
    private double x2_var_calc;
    private int x1_nobs;
    private int x2_nobs;
    private double pooledVar;
    private double tval_eq;
    private double pval_eq;
    private int df_eq;
    private double evCILowLimit;
    private double evCIUpLimit;
    private double lower_conf_common;
    private double upper_conf_common;
    private double tval_uneq;
    private double pval_uneq;
    private double df_uneq;
    private double uvCILowLimit;
    private double uvCIUpLimit;
    private double fval;
    private double fProb;
    private double lowConfRatio;
    private double UpConfRatio;

    // Missing values
    private double x1_miss;
    private double x2_miss;

    // Update directions of the two data sets and the standard deviation
    // of the difference of the means for unequal variances
    public double signx, signy, sdu;


    /**
     * constructor
     *
     * @param x_data double[]
     * @param y_data double[]
     */
    public NormTwoSample(double[] x_data, double[] y_data){

        // initVariables to zero
        initVariables();
        // initVariables must run first so the running sums start from zero before the first batch
        // is added.
        dirty = true;

        update(x_data, y_data);
    } // end of constructor(double[], double[])



    /**
     * getDiffMean
     *
     * Return the difference between the means of the x and y data sets
     *
     * @return double
     */
    public double getDiffMean(){

        if (dirty) solve();

        return x1_mean - x2_mean;

    } // end of getDiffMean(void)



    /**
     * getMeanX
     *
     * Return the mean of the x data set
     *
     * @return double
     */
    public double getMeanX(){

        if (dirty) solve();

        return x1_mean;

    } // end of getMeanX(void)



    /**
     * getMeanY
     *
     * Return the mean of the y data set
     *
     * @return double
     */
    public double getMeanY(){

        if (dirty) solve();

        return x2_mean;

    } // end of getMeanY(void)



    /**
     * setConfidenceMean
     *
     * Set the confidence interval percentage of the means.
     *
     * Note:
     * 1.  By default,
     * <code>confLevMean</code> = 0.95.
     * 2.  Values outside of (0, 1] are ignored.
     *
     * 3.  If <code>setConfidenceMean</code> is used, with
     * <code>confidenceLevel</code>=  99%, the upper
     * and lower limits of the interval are stored in
     * <code>evCIUpLimit</code>
     * & <code>evCILowLimit</code> if equal variances are assumed,
     * In unequal variance case they're stored in
     * <code>uvCIUpLimit</code> & <code>uvCILowLimit</code>,
     * for the duration of the use of the object.
     *
     * @param confidenceLevel double
     */
    public void setConfidenceMean(double confidenceLevel){

        // Values outside (0, 1] are ignored without notice and the previous level stays.
        if(confidenceLevel > 0 && confidenceLevel <= 1 ){
            confLevMean = confidenceLevel;
            dirty = true;
        }

    } // end of setConfidenceMean(double)



    /**
     * getUpperCIDiff
     *
     * Get the upper Confidence Interval Difference limiter
     *
     * @returns The upper boundary of the confidence interval depending upon
     * which variance mode is active
     */
    public double getUpperCIDiff(){

        if (dirty) solve();

        if(equalVar)
            return evCIUpLimit;
        else
            return uvCIUpLimit;
    }



    /**
     * getLowerCIDiff
     *
     * Get the lower Confidence Interval Difference limiter
     *
     * @returns The lower boundary of the confidence interval depending upon
     * which variance mode is active
     */
    public double getLowerCIDiff(){

        if (dirty) solve();

        if(equalVar)
            return evCILowLimit;
        else
            return uvCILowLimit;
    }



    /**
     * setUnequalVariances
     *
     * Set the type of variance statistics calculation
     *
     * Note:
     * 1.  By default, <code>setUnequalVariance</code> is false.
     *
     * @param unequal boolean
     */
    public void setUnequalVariances(boolean unequal){

        // Does not mark the object dirty, because solve computes both the equal and the unequal
        // variance results and the getters choose by equalVar.
        equalVar = !unequal;

    } // end of setUnequalVariances(boolean)



    /**
     * getSd
     *
     * Returns the standard deviation of the difference of the means.<BR>
     *
     * Called from getTTest & getTTestDF;
     * A Private function to encapsulate the possible variance types.
     */
    private double getSd(){

        double sd;

        if(!Double.isNaN(x1_var) && !Double.isNaN(x2_var))
            sd = Math.sqrt(x1_var / (double)x1_nobs + x2_var / (double)x2_nobs );
        else
            sd = Double.NaN;

        return sd;
    }



    /**
     * getTTestDF
     *
     * Returns the degrees of freedom for the t-test.<BR>
     *
     * Takes either Student's t-Test degrees of freedom
     * or Satterwaithe degrees, depending on the options set.
     *
     * Called by getTTestP()
     */
    public double getTTestDF(){

        double dfval;

        if (dirty) solve();

        if(equalVar){

            dfval = x1_nobs + x2_nobs - 2;
        }
        else{

            double temp1 = ((double)x1_var / (double)x1_nobs) *
                           ((double)x1_var / (double)x1_nobs) /
                           (x1_nobs - 1);

            // The Satterthwaite degrees of freedom divide by x2_nobs - 1, so a single
            // second-sample observation is rejected with an exception.
            if(x2_nobs == 1){

                // Throw IllegalArgumentException
                Messages.throwIllegalArgumentException("com.telvovio.stat",
                                                       "NormTwoSample.NobsSattherwaite",
                                                       new Object[]{new String("second")});
            }
            double temp2 = ((double)x2_var / (double)x2_nobs) *
                           ((double)x2_var / (double)x2_nobs) /
                           (x2_nobs - 1);

            // Call local getSD(), encapsulates the variance types
            double sd = getSd();

            dfval = sd * sd * sd * sd /( temp1 + temp2 );
        }

        return dfval;

    } // end of getTTestDF()



    /**
     * getTTest
     *
     * Returns the t-test statistic.  Manages either unequal or common variance mode.
     * <BR>
     * Called by getTTestP;
     *
     * @return The t test statistic as a double
     */
    public double getTTest(){

        double ttest;

        if (dirty) solve();

        if(equalVar){ // equal variances

            double tmp = Math.sqrt(
                        (double)pooledVar * (1.0/(double)x1_nobs +
                                             1.0/(double)x2_nobs) );
            ttest = (x1_mean - x2_mean - tNull ) / tmp;
        }
        else{

            double sd = getSd();

            ttest = (x1_mean - x2_mean - tNull)/sd;
        }

        return ttest;

    } // end of getTTest()



    /**
     * getTTestP
     *
     * The probablility from the t test.<BR>
     * getTTestDF - get Degrees of freedom from t test
     * getTTest - get T test statistic<BR>
     *
     * @return double or Double.NaN if there's an error
     */
    public double getTTestP(){

        double prval;

        if (dirty) solve();

        // Local function accesses the structure of the object and determines
        // whether to return the degrees of freedom of the quantitiy of equal
        // or unequal variances
        double dfval = getTTestDF();
        double ttest = getTTest();

        if(equalVar){ // equal variances

            if(Double.isNaN(ttest)){

                prval = Double.NaN;
            }
            else{
                // Distribution is symmetric, two-sided probability = 2 * lower tail
                prval = 2.0 * Cdf.studentsT(-1.0 * Math.abs(ttest), dfval);
            }
        }
        else{ // unequal variances

            // check for NaNs
            if(Double.isNaN(ttest) || Double.isNaN(dfval)){

                prval = Double.NaN;
            }
            else{
                // Distribution is symmetric, two-sided probability = 2 * lower tail
                prval = 2.0 * Cdf.studentsT(-1.0 * Math.abs(ttest), dfval);
            }
        }

        return prval;

    } // end of getTTestP()



    /**
     * setTTestNull
     *
     * Set the null hypothesis of greater or less than the x quantity minus,
     * the y plus a constant (0.0 default)
     *
     * @param hypothesis double  The difference of the x & y quantities
     */
    public void setTTestNull(double hypothesis){

        tNull = hypothesis;
        dirty = true;
    }



    /**
     * getPooledVariance
     *
     * Fetch the pooled variance statistic
     *
     * return double
     */
    public double getPooledVariance(){

        if (dirty) solve();
        return pooledVar;

    }



    /**
     * setConfidenceVariance
     *
     * Set the confidence interval percentage of the variances.
     *
     * Note:
     * 1.  By default,
     * <code>confLevVar</code> = 0.95.
     * 2.  <code>0</code>, <code>setConfidenceVariance</code>
     * cancels the confidence interval of the variances calculation.
     *
     * @param confidenceLevel double
     */
    public void setConfidenceVariance(double confidenceLevel){

        // There is no range check here. A level of zero or below makes solve return the point
        // estimates as both limits.
        confLevVar = confidenceLevel;
        dirty = true;

    } // setConfidenceVariance(double)



    /**
     * getLowerCICommonVariance
     *
     * Return lower confidence interval for the variance when assumed equal.
     * @return double
     */
    public double getLowerCICommonVariance(){

        if (dirty) solve();
        return lower_conf_common;
    }



    /**
     * getUpperCICommonVariance
     *
     * Return upper confidence interval for the variance when assumed equal.
     * @return double
     */
    public double getUpperCICommonVariance(){

        if (dirty) solve();
        return upper_conf_common;

    } // end of getUpperCICommonVariance(void)



    /**
     * getChiSquaredTestDF
     *
     * @return int
     */
    public int getChiSquaredTestDF(){

        if (dirty) solve();
        return (x1_nobs + x2_nobs - 2);

    } // end of getChiSquaredTestDF(void)



    /**
     * getChiSquaredTest
     *
     * @return double
     */
    public double getChiSquaredTest(){

        if (dirty) solve();
        // The statistic is (n1 + n2 - 2)·s_p²/σ0². Example: 8 degrees of freedom, a pooled
        // variance of 2 and a null of 1 give 16.
        return (double)getChiSquaredTestDF() * pooledVar / chiSqrNull;

    } // end of getChiSquaredTest(void)



    /**
     * getChiSquaredTestP
     *
     * @return double
     */
    public double getChiSquaredTestP(){

        if (dirty) solve();

        double dof = getChiSquaredTestDF();
        // Upper tail, so a pooled variance far above the null value gives a small probability.
        return Cdf.complementaryChi(getChiSquaredTest(), dof);

    } // end of getChiSquaredTestP(void)



    /**
     * setChiSquaredTestNull
     *
     * Set the 'null hypothesis' value of the test. Value must be positive.
     *
     * Note:
     * 1.  Default <code>setChiSquaredTestNull</code> = 1.0.
     *
     * @param newVal double
     */
    public void setChiSquaredTestNull(double newVal){

        // Zero, negatives and values up to machine epsilon are rejected, which keeps the division
        // in getChiSquaredTest finite.
        if(newVal <= EPSILON_LARGE )
            Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough",
              new Object[]{"varianceHypothesisValue", new Double(newVal), new Double(0)});
        else{
            chiSqrNull = newVal;
            dirty = true;
        }

    } // end of setChiSquaredTestNull(double)



    /**
     * getStdDevX
     *
     * @return double
     */
    public double getStdDevX(){

        if (dirty) solve();

        return Math.sqrt(x1_var);
    }


    /**
     * getStdDevY
     *
     * @return double
     */
    public double getStdDevY(){

        if (dirty) solve();

        return Math.sqrt(x2_var);

    } // end of getStdDevY(void)



    /**
     * getLowerCIRatioVariance
     *
     * @return double
     */
    public double getLowerCIRatioVariance(){

        if (dirty) solve();
        return lowConfRatio;
    }



    /**
     * getUpperCIRatioVariance
     *
     * @return double
     */
    public double getUpperCIRatioVariance(){

        if (dirty) solve();
        return UpConfRatio;

    } // end of getUpperCIRatioVariance(void)



    /**
     * getFTestDFnumerator
     *
     * @return int
     */
    public int getFTestDFnumerator(){

        if (dirty) solve();

        return x1_nobs - 1;

    } // end of getFTestDFnumerator(void)



    /**
     * getFTestDFdenominator
     *
     * @return int
     */
    public int getFTestDFdenominator(){

        if (dirty) solve();

        return x2_nobs - 1;

    } // end of getFTestDFdenominator(void)



    /**
     * getFTest
     *
     * @return double
     */
    public double getFTest(){

        double f_ratio;
        int df_num, df_den;

        if (dirty) solve();

        double[] stdevs = new double[2];
        stdevs[0] = getStdDevX();
        stdevs[1] = getStdDevY();

        // Find the larger variance
        if(stdevs[0] >= stdevs[1]){

            // stdevX is larger
            if(!Double.isNaN(x2_var)){

                f_ratio = x1_var / x2_var;

                df_num = x1_nobs - 1;
                df_den = x2_nobs - 1;
            }
            else{
                // NaN result
                f_ratio = Double.NaN;

                df_num = x1_nobs - 1;
                df_den = -1;
            }
        }
        else{
            // stdevY is larger
            if(!Double.isNaN(x1_var)){

                f_ratio = x2_var / x1_var;

                df_num = x2_nobs - 1;
                df_den = x1_nobs - 1;
            }
            else{

                // NaN result
                f_ratio = Double.NaN;

                df_num = x2_nobs - 1;
                df_den = -1;
            }
        }

        return f_ratio;

    } // end of getFTest(void)



    /**
     * getFTestP
     *
     * @return double
     */
    public double getFTestP(){

        if (dirty) solve();

        return fProb;

    } // end of getFTestP(void)



    /**
     * updateX
     *
     * Update the first array of values
     *
     * @param dataArray np
     */
    public void updateX(double[] dataArray){

        updateX(dataArray, udSign);
    }



    /**
     * downdateX
     *
     * Downdate a dataset, removing it from the presently held values
     *
     * @param dataArray np
     */
    public void downdateX(double[] dataArray){

        updateX(dataArray, ddSign);
    }



    /**
     * updateX
     *
     * add the incremental update
     *
     * @param dataArray np
     * @param sign - direction of an update
     */
    private void updateX(double[] dataArray, double sign){

        dirty = true;
        signx = sign;

        int j, nobsmiss;
        int n = dataArray.length;
        double d, x;

        double[] xbar = new double[6];

        // Instantiate objects
        data1 = new double[dataArray.length];
        System.arraycopy(dataArray, 0, data1, 0, dataArray.length);

        // Update len of internal data vector data1/data2
        data1_len += data1.length;

        j = n;

        // One value or none gives no spread. The NaN set here carries through every addition in
        // the loop, so x1_var ends as NaN.
        if(n <= 1){
            Warning.print(this, "com.telvovio.stat", "NormTwoSample.SampleSize",
                    new Object[]{new String("one"), new Integer(data1.length)});
            x1_var_calc = Double.NaN;
        }

        // Check sign
        signx = sign * isign(j);

        // loop for each value in data
        nobsmiss = 0;
        x = 0.0;
        for (int l=1; l<=Math.abs(j); l++){

            // Test for NaN
            if(Double.isNaN(data1[l-1])){

                nobsmiss += 1.0;
            }
            else{
                // signx is +1 or -1, so the count moves by one for each value that is not missing.
                x1_nobs = (int)(x1_nobs + signx);

                // Running update: d is measured from the mean before this value, the mean moves by
                // d/n and the sum of squares grows by d²(n-1)/n. With sign -1 the count drops
                // first, the mean moves back by d/n and the sum shrinks by d²(n+1)/n. Example {1, 3}: after 1
                // the mean is 1 and the sum 0; for 3, d = 2, the mean becomes 2 and the sum 0 +
                // 4·1/2 = 2.
                d = data1[l-1] - x1_mean;
                // When the count reaches zero because every value was removed, the mean and sum
                // restart from zero instead of dividing by zero.
                if(x1_nobs > 0.0){
                    x1_mean = x1_mean + signx * d / (double)x1_nobs;
                    // x1_var_calc holds a sum of squared deviations, not a variance; solve divides
                    // it by x1_nobs - 1.
                    x1_var_calc = x1_var_calc + signx * d * d * (double)(x1_nobs - signx) / (double)x1_nobs;
                }
                else{
                    x1_mean = 0.0;
                    x1_var_calc = 0.0;
                }
            }

        } // end of for-loop

        // Update variance
        x1_var = x1_var_calc;

        // Update missing values counter
        x1_miss += signx * nobsmiss;

    }// end of updateX(double[], double)



    /**
     * updateY
     *
     * Update the second set of values
     *
     * @param dataArray np
     */
    public void updateY(double[] dataArray){

        updateY(dataArray, udSign);
    }



    /**
     * downdateY
     *
     * Downdate a dataset, removing it from the presently held values
     *
     * @param dataArray np
     */
    public void downdateY(double[] dataArray){

        updateY(dataArray, ddSign);
    }



    /**
     * updateY
     *
     * add the incremental update
     *
     * @param dataArray np
     * @param sign - direction of an update
     */
    private void updateY(double[] dataArray, double sign){

        dirty = true;

        signy = sign;

        int j, nobsmiss;
        int n = dataArray.length;
        double d, x;

        double[] xbar = new double[6];

        // Instantiate objects
        data2 = new double[dataArray.length];
        System.arraycopy(dataArray, 0, data2, 0, dataArray.length);

        // Update length value
        data2_len += data2.length;

        j = n;

        if(n <= 1){
            Warning.print(this, "com.telvovio.stat", "NormTwoSample.SampleSize",
                    new Object[]{new String("two"), new Integer(data2.length)});
            x2_var_calc = Double.NaN;
        }

        // loop for each value in data
        nobsmiss = 0;
        x = 0.0;
        for (int l=1; l<=Math.abs(j); l++){

            // Test for NaN
            if(Double.isNaN(data2[l-1])){

                nobsmiss += 1.0;
            }
            else{
                x2_nobs = (int)(x2_nobs + signy);

                d = data2[l-1] - x2_mean;
                if(x2_nobs > 0.0){
                    x2_mean = x2_mean + signy * d / (double)x2_nobs;
                    x2_var_calc = x2_var_calc + signy * d * d * (double)(x2_nobs - signy) / (double)x2_nobs;
                }
                else{
                    x2_mean = 0.0;
                    x2_var_calc = 0.0;
                }
            }
        } // end of for-loop

        // Update variance
        x2_var = x2_var_calc;

        // Update missing values counter
        x2_miss += signy * nobsmiss;

    }// end of updateY(double[], double)



    /**
     * update
     *
     * Update both sets of values with new data
     *
     * @param x_data first data set
     * @param y_data second data set
     */
    public void update(double[] x_data, double[] y_data){

        updateX(x_data, udSign);
        updateY(y_data, udSign);

    } // end of update



    /**
     * solve
     *
     * Use the data from update/downdateX/Y to calculate statistics
     */
    private void solve(){

        double confLevMean = this.confLevMean;
        double confLevVar = this.confLevVar;

        /* Calculate the difference of means */

        sdu = 0.0;

        // Calculate the pooled variance of the two sets
        pooledVar = x1_var_calc + x2_var_calc;

        df_eq = x1_nobs + x2_nobs - 2;


        if(x1_nobs > 1.0){

            // Turns the sum of squares into the sample variance, so from here on x1_var
            // is a variance. Example: a sum of 2 over 2 observations gives 1.
            x1_var = x1_var_calc / (x1_nobs - 1.0);
        }
        else{
            Warning.print(this, "com.telvovio.stat", "NormTwoSample.SampleSize",
                    new Object[]{new String("one"), new Integer(data1.length)});
            x1_var   = Double.NaN;
        }

        if(x2_nobs > 1.0){

            x2_var = x2_var_calc / (x2_nobs - 1.0);
        }
        else{
            Warning.print(this, "com.telvovio.stat", "NormTwoSample.SampleSize",
                new Object[]{new String("two"), new Integer(data2.length)});

            x2_var = Double.NaN;
        }


        // A df_eq of 0 or 1 (for example two values against one) gives a NaN pooled variance with
        // a warning.
        if(df_eq > 1){
            pooledVar = pooledVar / (double)df_eq;
        }
        else{
            Warning.print(this,
                          "com.telvovio.stat",
                          "NormTwoSample.PooledVarSetToNaN",
                          new Object[]{new Integer(df_eq)});
            pooledVar = Double.NaN;
        }

        double diffmeans, t;
        diffmeans = x1_mean - x2_mean;
        double varEq;
        ComputeT ctVal;

        // Test if the vector state is suitable for equal variance tests
        // Equal variance requirements:
        // a positive pooled variance, and both sets greater than 1 -or-
        // one set is a scalar and the other greater than 1
        if((x1_nobs > 1 && x2_nobs > 1 ||
            x1_nobs == 1 && x2_nobs > 1 ||
            x1_nobs > 1 && x2_nobs == 1) &&
           pooledVar > 0){

            // Standard error of the mean difference under a common variance. Example: a pooled
            // variance of 2 with n1 = n2 = 2 gives sqrt(2·(1/2 + 1/2)) ≈ 1.414.
            varEq = Math.sqrt(pooledVar*(1/(double)x1_nobs + 1/(double)x2_nobs));

            ctVal = new ComputeT(diffmeans, varEq, df_eq);
            tval_eq = ctVal.getTvalue();
            pval_eq = ctVal.getProbability();
        }
        else{
            Warning.print(this,
                         "com.telvovio.stat",
                         "NormTwoSample.TTestSetToNaN",
                          null);
            varEq = Double.NaN;
            tval_eq = Double.NaN;
            pval_eq = Double.NaN;
        }

        // Test if the vector state is suitable for unequal variance tests
        // Unequal requirements:
        // x&y sets > 1 or one set is a scalar value and other set > 1
        if( (x1_nobs > 1 && x2_nobs > 1) &&
            (x1_var != 0.0 || x2_var != 0.0) ){

            // Satterthwaite degrees of freedom (a + b)² / (a²/(n1-1) + b²/(n2-1)) with a = s1²/n1
            // and b = s2²/n2. Example: s1² = 4, n1 = 5, s2² = 9, n2 = 10 give a = 0.8, b = 0.9 and
            // 1.7² / (0.16 + 0.09) = 11.56.
            sdu = x1_var/(double)x1_nobs + x2_var/(double)x2_nobs;

            double num = sdu;
            double denom = ((Math.pow(x1_var/(double)x1_nobs, 2)) /
                            (double)(x1_nobs-1))
                           +
                           (Math.pow(x2_var/(double)x2_nobs, 2) /
                            (double)(x2_nobs-1));

            df_uneq = num * num / denom;

            sdu = Math.sqrt(sdu);
            tval_uneq = diffmeans/sdu;

            // Two-sided t probability through the identity P(|T| > |t|) = I_x(df/2, 1/2) with x =
            // df/(df + t²). A t of 0 gives x = 1 and probability 1.
            pval_uneq = Cdf.beta(df_uneq/(df_uneq+tval_uneq*tval_uneq),0.5*df_uneq,0.5);
        }
        else if(x1_nobs == 1 && x2_nobs > 1 && x2_var > 0.0){
            // copied from above for case x1 = 1 x2 = n
            sdu = x2_var/(double)x2_nobs;

            double num = sdu;
            double denom = (Math.pow(x2_var/(double)x2_nobs, 2) /
                            (double)(x2_nobs-1));

            df_uneq = num * num / denom;

            sdu = Math.sqrt(sdu);
            tval_uneq = diffmeans/sdu;

            pval_uneq = Cdf.beta(df_uneq/(df_uneq+tval_uneq*tval_uneq),0.5*df_uneq,0.5);
        }
        else if(x2_nobs == 1 && x1_nobs > 1 && x1_var > 0.0){
            // copied from above for case x2 = 1 x1 = n
            sdu = x1_var/(double)x1_nobs;

            double num = sdu;
            double denom = (Math.pow(x1_var/(double)x1_nobs, 2) /
                            (double)(x1_nobs-1));

            df_uneq = num * num / denom;

            sdu = Math.sqrt(sdu);
            tval_uneq = diffmeans/sdu;

            pval_uneq = Cdf.beta(df_uneq/(df_uneq+tval_uneq*tval_uneq),0.5*df_uneq,0.5);
        }
        else{
            Warning.print(this,
                          "com.telvovio.stat",
                          "NormTwoSample.DFSetToNaN",
                          null);
            tval_uneq = Double.NaN;
            pval_uneq = Double.NaN;
            df_uneq = Double.NaN;
        }

        /*
         * Determine confidence intervals. One interval for equal variances and
         * one for unequal variances.
         */

        // equal variances case
        if(df_eq > 0.0 && pooledVar > 0.0){

            if(confLevMean > 0.0){

                // A two-sided interval needs the (1 + level)/2 quantile, so a level of 0.95 uses
                // the 0.975 point.
                t = Cdf.inverseStudentsT((1.0+confLevMean)*0.5, df_eq);
                evCILowLimit = diffmeans - t*varEq;
                evCIUpLimit = diffmeans + t*varEq;
            }
            else{
                evCILowLimit = diffmeans;
                evCIUpLimit = diffmeans;
            }
        }
        else{
            Warning.print(this,
            "com.telvovio.stat",
            "NormTwoSample.CILimitSetToNaN",
             null);
            evCILowLimit = Double.NaN;
            evCIUpLimit = Double.NaN;
        }

        // unequal variances case
        if(Double.isNaN(df_uneq)){

            Warning.print(this,
                          "com.telvovio.stat",
                          "NormTwoSample.CILimitSetToNaN",
                           null);
            uvCILowLimit = Double.NaN;
            uvCIUpLimit = Double.NaN;
        }
        else if(df_uneq > 0.0){
            if(confLevMean > 0.0){
                // T² follows F(1, df), so the square root of the F quantile at the level equals
                // the two-sided t quantile. A level of 0.95 here matches the 0.975 t point.
                t = Math.sqrt(Cdf.inverseF(confLevMean, 1, df_uneq));
                uvCILowLimit = diffmeans - t*sdu;
                uvCIUpLimit = diffmeans + t*sdu;
            }
            else{
                uvCILowLimit = diffmeans;
                uvCIUpLimit = diffmeans;
            }
        }
        else{
            uvCILowLimit = Double.NaN;
            uvCIUpLimit = Double.NaN;
        }


        // Confidence interval for the common variance when variances are equal
        double tmp;

        if(df_eq>0 && pooledVar > 0){
            // A level of zero or below collapses the interval to the point estimate.
            // setConfidenceVariance accepts any value.
            if(confLevVar > 0){
                tmp = 0.5*(1.0+confLevVar);
                // The larger chi-square quantile gives the lower limit, because df·s² is divided
                // by it.
                lower_conf_common = df_eq * pooledVar / Cdf.inverseChi(tmp, df_eq);
                upper_conf_common = df_eq * pooledVar / Cdf.inverseChi(1.0-tmp, df_eq);
            }
            else{
                lower_conf_common = pooledVar;
                upper_conf_common = pooledVar;
            }
        }
        else{
            Warning.print(this,
            "com.telvovio.stat",
            "NormTwoSample.CILimitSetToNaN",
            null);
        lower_conf_common = Double.NaN;
        upper_conf_common = Double.NaN;
        }


        // Test for homogeneity of variances

        // Do we have a state where we may compute the F test?
        if(!Double.isNaN(x1_var) && !Double.isNaN(x2_var) &&
           x1_var > 0.0 && x2_var > 0.0 &&
           x1_nobs > 1 && x2_nobs > 1){

            double x1,x2,df1,df2;

            // We have a good state, proceed with the computation
            if(x1_var >= x2_var){

                x1  = x1_var;
                x2  = x2_var;
                df1 = x1_nobs - 1;
                df2 = x2_nobs - 1;
            }
            else{
                x1  = x2_var;
                x2  = x1_var;
                df1 = x2_nobs - 1;
                df2 = x1_nobs - 1;
            }

            ComputeF fValue = new ComputeF(x1, x2, df1, df2);
            fval  = fValue.getFvalue();
            fProb = fValue.getProbability();

            // Doubling the one-sided upper tail gives the two-sided test. A NaN probability is
            // left unchanged.
            if(!Double.isNaN(fProb))
                fProb = 2.0*fProb;

            if(confLevVar > 0){
                tmp = 0.5*(1.0+confLevVar);

                lowConfRatio = (x1_var/x2_var) / Cdf.inverseF(tmp, x1_nobs - 1, x2_nobs - 1);
                UpConfRatio  = (x1_var/x2_var) * Cdf.inverseF(tmp, x2_nobs - 1, x1_nobs - 1);
            }
            else{
                lowConfRatio = (x1_var/x2_var);
                UpConfRatio  = (x1_var/x2_var);
            }

        }
        else{
            Warning.print(this,
                          "com.telvovio.stat",
                          "NormTwoSample.FTestSetToNaN",
                          null);
            fval = Double.NaN;
            fProb = Double.NaN;

            Warning.print(this,
                          "com.telvovio.stat",
                          "NormTwoSample.RatioVarSetToNaN",
                          null);
            lowConfRatio = Double.NaN;
            UpConfRatio = Double.NaN;
        }

        // Cleared only at the end. Every getter calls solve while this flag is set, and each
        // setter that changes an input sets it again.
        dirty = false;

    } // end of solve(void)





    /** Give the magnitude of the first argument the sign of the second */
    private int isign(int num, int den){
        int num2 = num;
        if(num < 0) num2 = -num;
        if(den < 0) return -1*num2;
        else  return num2;
    }



    /*
     * Function to return the sign of an value
     */
    private int isign(int num){
        // Zero counts as positive.
        if(num < 0) return -1;
        else return 1;
    }



    /** Initialize all the variables */
    private void initVariables(){

        x1_mean = 0.0;
        x2_mean = 0.0;
        x1_var = 0.0;
        x2_var = 0.0;
        x1_nobs = 0;
        x2_nobs = 0;
        pooledVar = 0.0;
        tval_eq = 0.0;
        pval_eq = 0.0;
        df_eq = 0;
        evCILowLimit = 0.0;
        evCIUpLimit = 0.0;
        lower_conf_common = 0.0;
        upper_conf_common = 0.0;
        tval_uneq = 0.0;
        pval_uneq = 0.0;
        df_uneq = 0.0;
        uvCILowLimit = 0.0;
        uvCIUpLimit = 0.0;
        fval = 0.0;
        fProb = 0.0;
        lowConfRatio = 0.0;
        UpConfRatio = 0.0;

        // Missing values
        x1_miss = 0.0;
        x2_miss = 0.0;
    }



    /**
    * ComputeF
    * Computes an F statistic from a numerator and a denominator
    */
    private class ComputeF implements Serializable{

        private static final long serialVersionUID = -7883878002420432849L;

        /** Public variables */
        public double f;
        public double pvalue;

        /**
        * constructor
        *
        * Compute an F statistics and an error probability value
        * to determine the significance of the results
        */
        public ComputeF(double num, double denom, double df1, double df2){

            f = num/denom;
            if(Double.isNaN(f) || df1 <= 0 || df2 <= 0){

                pvalue = Double.NaN;
            }
            else{

                // An infinite ratio from a zero denominator gives probability 0 directly.
                if(f == Double.POSITIVE_INFINITY){
                    pvalue = 0.0;
                }
                else{
                    // Upper tail P(F > f) through I_x(df2/2, df1/2) with x = df2/(df2 + df1·f). An
                    // f of 0 gives x = 1 and probability 1.
                    pvalue = Sfun.betaIncomplete(df2/(df2+(df1*f)), 0.5*df2, 0.5*df1);
                }
            }
        }



        /**
         * getFvalue
         *
         * @return double
         */
        public double getFvalue(){

            return f;
        }



        /**
         * getProbability
         *
         * @return double
         */
        public double getProbability(){

            return pvalue;

        } // end of ComputeF.getProbability(void)


    } // end of Class ComputeF





    /**
     * ComputeT
     * Computes a t statistic from a numerator and a denominator
     */
    private class ComputeT implements Serializable{

        private static final long serialVersionUID = -9116584323069886153L;

        private double tstat;
        private double pvalue;

        /**
        * constructor
        */
        public ComputeT( double num, double denom, int df){

            double NaN = Double.NaN;
            tstat = num/denom;
            // Test for NaN result
            if(Double.isNaN(tstat) || df == 0){
                pvalue = NaN;
            }
            else{ // Proceed with pvalue computation
                // An infinite t of either sign gives probability 0.
                if( (Math.abs(tstat) == Double.POSITIVE_INFINITY && tstat > 0.0) ||
                    (Math.abs(tstat) == - Double.NEGATIVE_INFINITY && tstat < 0.0)){
                    pvalue = 0.0;
                }
                else{
                    // Two-sided probability, twice the upper tail at |t|.
                    pvalue = 2.0 * Cdf.complementaryStudentsT(Math.abs(Math.abs(tstat)), df);
                }
            }

        } // end of constructor()



        /**
         * getTvalue
         *
         * @return double
         */
        public double getTvalue(){

            return tstat;
        }


        /**
         * getProbability
         *
         * @return double
         */
        public double getProbability(){

            return pvalue;

        } // end of ComputeT.getProbability(void)


    } // end of class ComputeT

}
