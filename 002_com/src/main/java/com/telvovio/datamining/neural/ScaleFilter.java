package com.telvovio.datamining.neural;

import com.telvovio.Messages;
import com.telvovio.math.Matrix;
import com.telvovio.stat.Cdf;
import com.telvovio.stat.Summary;

import java.io.Serializable;

/**
 * A scaling class for data values. 3 linear methods and 3 non-linear methods
 * are supported each optionally bounded to a user-defined interval. Values
 * can be encoded and decoded for arrays or single values. The default range
 * is {0.0, 1.0}.
 *
 */

public class ScaleFilter implements Serializable {
    static final private int check = Messages.check(0);
    private static final long serialVersionUID = -8962161849298253922L;

    /**
     * center and spread are only meaningful while centerSet and spreadSet are true. The first
     * array encode in a z-score mode fills whichever one was not set. Later encodes and decodes
     * reuse those stored values rather than recomputing them from new data.
     */
    private double center;
    private double spread;
    private int scalingMethod;
    /**
     * Bounds default to 0, 1, 0, 1, giving a slope of 1 and no shift. setBounds keeps realMax >
     * realMin and targetMax > targetMin, so the slope used by scaleValues is always finite and
     * positive.
     */
    private double realMin, realMax, targetMin, targetMax;
    private boolean centerSet, spreadSet, isInitialized;

    //values used for the encoding mode
    /**
     * No scaling specified.
     */
    public static final int NO_SCALING = 0;
    /**
     * Bounded linear scaling to {targetMin, targetMax}.
     */
    public static final int BOUNDED_SCALING = 1;
    /**
     * Unbounded z-score scaling.
     */
    //Let y = (x - xmean) / xsd
    public static final int UNBOUNDED_Z_SCORE_SCALING_MEAN_STDEV = 2;
    /**
     * Unbounded z-score scaling.
     */
    //Let y = (x - median) / mad
    public static final int UNBOUNDED_Z_SCORE_SCALING_MEDIAN_MAD = 3;
    /**
     * Bounded z-score scaling.
     */
    //Let y = (x - xmean) / xsd
    public static final int BOUNDED_Z_SCORE_SCALING_MEAN_STDEV = 4;
    /**
     * Bounded z-score scaling.
     */
    //Let y = (x - median) / mad
    public static final int BOUNDED_Z_SCORE_SCALING_MEDIAN_MAD = 5;

    /**
     * Empty constructor. The ScaleFilter object created with this constructor
     * performs no scaling. If an invalid column index or number of
     * observations is passed an exception is thrown. Calling setBounds
     * throws an exception because bounds are not needed for this mode of
     * scaling.
     */
    public ScaleFilter() {
        scalingMethod = NO_SCALING;  //default values
        realMin = 0;
        realMax = 1;
        targetMin = 0;
        targetMax = 1;
        centerSet = false;
        spreadSet = false;
        isInitialized = false;
    }

    /**
     * Constructor for ScaleFilter. By default the range is set to {0.0, 1.0}.
     * The created ScaleFilter object can encode by scaling values in
     * columns of the array passed to one of the encode() methods.
     *
     * @param scalingMethod one of 3 linear scaling methods or 3 non-linear
     *                      methods
     * @throws IllegalArgumentException if the scaling method is not one of [0, 1, 2, 3, 4, 5]
     */
    public ScaleFilter(int scalingMethod) {

        // The mode constants form the contiguous range 0 to 5, so this test accepts exactly the
        // six methods. scaleValues relies on this, since it has a case for every mode from -5 to 5
        // and none for anything else.
        if (scalingMethod < NO_SCALING || scalingMethod > BOUNDED_Z_SCORE_SCALING_MEDIAN_MAD) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "ScaleFilter.InvalidScalingMethod",
                    new Object[]{new Integer(scalingMethod)});
        }
        this.scalingMethod = scalingMethod;
        //default bounds;
        realMin = 0;
        realMax = 1;
        targetMin = 0;
        targetMax = 1;
        centerSet = spreadSet = isInitialized = false;

    }

    /**
     * Sets the bounded scaling bounds which defaults to [0,1]. Throws an
     * exception if the scaling method is not bounded.
     *
     * @param realMin   the minimum bound for the real interval in which to scale data
     * @param realMax   the maximum bound for the real interval in which to scale data
     * @param targetMin the minimum bound for the target to scale data
     * @param targetMax the maximum bound for the target to scale data
     * @throws IllegalArgumentException if the bounds were not valid or the scaling method is
     *                                  NO_SCALING or unbounded z-score.
     */
    public void setBounds(double realMin, double realMax, double targetMin, double targetMax) {

        //bounds are only used by the bounded scaling methods
        if (scalingMethod == NO_SCALING || scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEDIAN_MAD) {
            // Bounds are accepted only for BOUNDED_SCALING and the two bounded z-score modes.
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "ScaleFilter.BoundsNotNeeded", null);

        }
        // The inequalities are strict because equal bounds would make the slope zero or infinite,
        // and decoding divides by that slope.
        if (realMax <= realMin || targetMax <= targetMin) {
            Messages.
                    throwIllegalArgumentException("com.telvovio.datamining.neural", "ScaleFilter.InvalidBounds",
                            new Object[]{new Double(realMin), new Double(realMax), new Double(targetMin),
                                    new Double(targetMax)});
        }
        this.realMin = realMin;
        this.realMax = realMax;
        this.targetMin = targetMin;
        this.targetMax = targetMax;

    }

    /**
     * Returns the real and target bounds to be used in scaling.
     *
     * @return a double array containing the realMin, realMax, targetMin and
     * targetMax bounds
     */
    public double[] getBounds() {
        // A new array is built on each call, so changing it does not change the stored bounds.
        return new double[]{realMin, realMax, targetMin, targetMax};
    }

    /**
     * Sets the center parameter of the scale filter. This value can be used, or it
     * can be ignored (because it is not needed). If it is used, then it
     * might overwrite the value computed automatically. This is only needed
     * *before* encoding takes place. It will be used to encode or decode any
     * data passed to the ScaleFilter object. This value will be overridden
     * if set is called after encoding. If an inconsistent or invalid value is
     * passed it will be used in calculations and it is possible arithmetic
     * exceptions such as division by zero will occur.
     *
     * @param center the center
     */
    public void setCenter(double center) {
        // Once set, the center is fixed: array encoding keeps it instead of computing the mean or
        // median.
        this.center = center;
        centerSet = true;
    }

    /**
     * Returns the center value. The center value by default is unknown until
     * after an encoding is performed or explicitly set using setCenter. If it
     * is not set when needed, an exception is thrown. Encoding an array sets
     * it to the mean or the median if it was not previously set and the
     * scaling mode is one of the z-score modes.
     *
     * @return the center value used in scaling
     * @throws IllegalArgumentException if no value has been set prior to calling this method
     */
    public double getCenter() {
        if (!centerSet) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "ScaleFilter.CenterNotSet", null);
        }
        return center;
    }

    /**
     * Sets the spread parameter of the scale filter. This value can be used, or it
     * can be ignored (because it is not needed). If it is used, then it
     * might overwrite the value computed automatically. This is only needed
     * *before* encoding takes place. It will be used to encode or decode any
     * data passed to the ScaleFilter object. This value will be overridden
     * if set is called after encoding. If an invalid value is passed it will
     * be used in calculations and it is possible arithmetic exceptions such as
     * division by zero will occur.
     *
     * @param spread the spread
     */
    public void setSpread(double spread) {
        this.spread = spread;
        spreadSet = true;
    }

    /**
     * Returns the spread value. The spread value by default is unknown until
     * after an encoding is performed or explicitly set using setSpread. If it
     * is not set when needed, an exception is thrown. Encoding an array sets
     * it to the standard deviation or the scaled MAD if it was not previously
     * set and the scaling mode is one of the z-score modes.
     *
     * @return the spread used in scaling
     * @throws IllegalArgumentException if no value has been set prior to calling this method
     */
    public double getSpread() {
        if (!spreadSet) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "ScaleFilter.SpreadNotSet", null);
        }
        return spread;
    }

    /**
     * Encodes a value.
     *
     * @param value the value to encode
     * @return the encoded value
     * @throws IllegalArgumentException if the method is one of z-score/mean/standard deviation, z-score/median/mad
     *                                  bounded z-score/mean/standard deviation, or bounded z-score/median/mad and the
     *                                  center and spread have not been set.
     */
    public double encode(double value) {

        // A single value cannot supply a center or spread. The z-score modes therefore need both
        // set beforehand, either by the setters or by an earlier array encode.
        if ((scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEDIAN_MAD ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEDIAN_MAD) && (!centerSet)) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "ScaleFilter.CenterNotSet", null);

        }
        if ((scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEDIAN_MAD ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEDIAN_MAD) && (!spreadSet)) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "ScaleFilter.SpreadNotSet", null);
        }

        double[] minMax = new double[4];
        double[] centerSpread = new double[2];
        double[] original = new double[1];
        double[] returnVal = null;

        minMax[0] = realMin;
        minMax[1] = realMax;
        minMax[2] = targetMin;
        minMax[3] = targetMax;
        // NaN tells scaleValues to compute the value from the data. For a single value, NaN only
        // reaches the modes that never read center or spread.
        if (centerSet) {
            centerSpread[0] = center;
        } else {
            centerSpread[0] = Double.NaN;
        }
        if (spreadSet) {
            centerSpread[1] = spread;
        } else {
            centerSpread[1] = Double.NaN;
        }

        original[0] = value;
        returnVal = scaleValues(scalingMethod, original, minMax, centerSpread);

        return returnVal[0];

    }

    /**
     * Encodes the values in a data array by either scaling using default
     * bounds for bounded scaling or center and spread calculated from the
     * raw data.
     *
     * @param values the array of values to be encoded
     * @return the encoded data
     * @throws IllegalArgumentException if the array is empty
     */
    public double[] encode(double[] values) {
        double[] minMax = new double[4];
        double[] centerSpread = new double[2];
        double[] returnVal = null;

        minMax[0] = realMin;
        minMax[1] = realMax;
        minMax[2] = targetMin;
        minMax[3] = targetMax;
        if (centerSet) {
            centerSpread[0] = center;
        } else {
            centerSpread[0] = Double.NaN;
        }
        if (spreadSet) {
            centerSpread[1] = spread;
        } else {
            centerSpread[1] = Double.NaN;
        }

        // The input array is left unchanged and a new array is returned. Any center or spread that
        // scaleValues computes is written back into centerSpread.
        returnVal = scaleValues(scalingMethod, values, minMax, centerSpread);
        if (scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEDIAN_MAD ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEDIAN_MAD) {
            // Only unset values are replaced, so a value given through setCenter or setSpread
            // survives.
            if (!centerSet) {
                center = centerSpread[0];
            }
            if (!spreadSet) {
                spread = centerSpread[1];
            }
        }
        // Both flags become true after any array encode, so later calls reuse these values instead
        // of recomputing them. In the other modes, center and spread keep their previous values,
        // which are 0.0 if never set.
        centerSet = spreadSet = true;
        return returnVal;
    }

    /**
     * Encodes the values in a specified column data by either scaling using default
     * bounds for bounded scaling or center and spread calculated from the
     * raw data.
     *
     * @param j    the index of the column to encode
     * @param data the array of values to be encoded
     * @throws IllegalArgumentException if the array has no rows or j is an invalid index
     */
    public void encode(int j, double[][] data) {
        Matrix.checkMatrix(data);

        int nObs = data.length;
        int nVars = data[0].length;


        if (j < 0 || j > (nVars - 1)) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "ScaleFilter.InvalidColumnIndex",
                    new Object[]{new Integer(j), new Integer(nVars)});
        }

        double[] minMax = new double[4];
        double[] centerSpread = new double[2];

        minMax[0] = realMin;
        minMax[1] = realMax;
        minMax[2] = targetMin;
        minMax[3] = targetMax;
        if (centerSet) {
            centerSpread[0] = center;
        } else {
            centerSpread[0] = Double.NaN;
        }
        if (spreadSet) {
            centerSpread[1] = spread;
        } else {
            centerSpread[1] = Double.NaN;
        }

        // scaleValues works on a one-dimensional array, so the column is copied out and the result
        // is written back into data in place. Other columns are untouched.
        double[] jCol = new double[nObs];
        for (int i = 0; i < nObs; i++) {
            jCol[i] = data[i][j];
        }
        double[] returnVal = scaleValues(scalingMethod, jCol, minMax, centerSpread);

        for (int i = 0; i < nObs; i++) {
            data[i][j] = returnVal[i];
        }

        if (scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEDIAN_MAD ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEDIAN_MAD) {
            if (!centerSet) {
                center = centerSpread[0];
            }
            if (!spreadSet) {
                spread = centerSpread[1];
            }
        }
        centerSet = spreadSet = true;
    }

    /**
     * Decodes a value. For bounded scaling, the values are scaled to target
     * bounds and no exception is thrown if the values are not in this range.
     *
     * @param value the scaled data value
     * @return the value scaled to its original range and location
     * @throws IllegalArgumentException if the method is one of z-score/mean/standard deviation, z-score/median/mad
     *                                  bounded z-score/mean/standard deviation, or bounded z-score/median/mad and the
     *                                  center and spread have not been set.
     */
    public double decode(double value) {
        if ((scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEDIAN_MAD ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEDIAN_MAD) && (!centerSet)) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "ScaleFilter.CenterNotSet", null);
        }
        if ((scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEDIAN_MAD ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEDIAN_MAD) && (!spreadSet)) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "ScaleFilter.SpreadNotSet", null);
        }

        double[] minMax = new double[4];
        double[] centerSpread = new double[2];
        double[] scaled = new double[1];
        double[] returnVal = null;

        minMax[0] = realMin;
        minMax[1] = realMax;
        minMax[2] = targetMin;
        minMax[3] = targetMax;
        // Center and spread are passed only for z-score modes. The other modes leave them at 0.0,
        // and their formulas never read them.
        if (scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEDIAN_MAD ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEDIAN_MAD) {
            centerSpread[0] = center;
            centerSpread[1] = spread;
        }
        scaled[0] = value;
        // Negating the mode selects the inverse formula. NO_SCALING is 0, so its negation is still
        // NO_SCALING and decoding returns the values unchanged.
        returnVal = scaleValues(-scalingMethod, scaled, minMax, centerSpread);
        return returnVal[0];

    }

    /**
     * Decodes an array of values. For bounded scaling, the values are scaled to
     * target bounds and no exception is thrown if the values are not in this
     * range.
     *
     * @param values the array of scaled values to be decoded
     * @return the array of values scaled to their original ranges and locations
     * @throws IllegalArgumentException if the method is one of z-score/mean/standard deviation, z-score/median/mad
     *                                  bounded z-score/mean/standard deviation, or bounded z-score/median/mad and the
     *                                  center and spread have not been set.
     */
    public double[] decode(double[] values) {


        if ((scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEDIAN_MAD ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEDIAN_MAD) && (!centerSet)) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "ScaleFilter.CenterNotSet", null);
        }
        if ((scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEDIAN_MAD ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEDIAN_MAD) && (!spreadSet)) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "ScaleFilter.SpreadNotSet", null);
        }

        double[] minMax = new double[4];
        double[] centerSpread = new double[2];
        double[] scaled = new double[1];

        minMax[0] = realMin;
        minMax[1] = realMax;
        minMax[2] = targetMin;
        minMax[3] = targetMax;
        if (scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEDIAN_MAD ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEDIAN_MAD) {
            centerSpread[0] = center;
            centerSpread[1] = spread;
        }
        return scaleValues(-scalingMethod, values, minMax, centerSpread);

    }

    /**
     * Decodes a column of data. For bounded scaling, the values are scaled to
     * target bounds and no exception is thrown if the values are not in this
     * range.
     *
     * @param j    the index of the column in the array to be decoded
     * @param data the array with the column of scaled values to be
     *             decoded
     * @throws IllegalArgumentException if the method is one of z-score/mean/standard deviation, z-score/median/mad
     *                                  bounded z-score/mean/standard deviation, or bounded z-score/median/mad and the
     *                                  center and spread have not been set.
     */

    public void decode(int j, double[][] data) {
        Matrix.checkMatrix(data);

        int nObs = data.length;
        int nVars = data[0].length;

        if (j < 0 || j > (nVars - 1)) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "ScaleFilter.InvalidColumnIndex",
                    new Object[]{new Integer(j), new Integer(nVars)});
        }

        if ((scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEDIAN_MAD ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEDIAN_MAD) && (!centerSet)) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "ScaleFilter.CenterNotSet", null);
        }
        if ((scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEDIAN_MAD ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEDIAN_MAD) && (!spreadSet)) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "ScaleFilter.SpreadNotSet", null);
        }

        double[] minMax = new double[4];
        double[] centerSpread = new double[2];
        double[] scaled = new double[1];

        minMax[0] = realMin;
        minMax[1] = realMax;
        minMax[2] = targetMin;
        minMax[3] = targetMax;
        if (scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == UNBOUNDED_Z_SCORE_SCALING_MEDIAN_MAD ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                scalingMethod == BOUNDED_Z_SCORE_SCALING_MEDIAN_MAD) {
            centerSpread[0] = center;
            centerSpread[1] = spread;
        }
        double[] jCol = new double[nObs];
        for (int i = 0; i < nObs; i++) {
            jCol[i] = data[i][j];
        }
        double[] returnVal = scaleValues(-scalingMethod, jCol, minMax, centerSpread);
        for (int i = 0; i < nObs; i++) {
            data[i][j] = returnVal[i];
        }
    }

    // A negative mode decodes; computed center and spread are returned in centerSpread.
    private double[] scaleValues(int mode, double[] original, double[] minMax, double[] centerSpread) {
        int nObs;
        int returnInRowOrder = 0;
        double a = 0.0, b = 0.0, c = 0.0,
                add = 0.0;
        double realMin = 0.0, realMax = 0.0, targetMin = 0.0, targetMax = 0.0;
        double m = 0.0;
        double center = 0.0, spread = 0.0;

        double[] temp = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};


        nObs = original.length;

        // An empty array is rejected here for every mode, including NO_SCALING and all decodes.
        if (nObs < 1) {
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "TooFewObservations",
                    new Object[]{new Integer(nObs)});
        }

        // minMax holds realMin, realMax, targetMin and targetMax in that order. centerSpread holds
        // center and then spread, with NaN meaning "compute from the data".
        realMin = minMax[0];
        realMax = minMax[1];
        targetMin = minMax[2];
        targetMax = minMax[3];
        center = centerSpread[0];
        spread = centerSpread[1];


        if (mode == UNBOUNDED_Z_SCORE_SCALING_MEAN_STDEV ||
                mode == BOUNDED_Z_SCORE_SCALING_MEAN_STDEV) {
            // Only the NaN entries are computed. A center or spread that was already given is kept
            // even when the other one is derived.
            if (Double.isNaN(center) || Double.isNaN(spread)) {
                Summary s = new Summary();
                s.update(original);
                if (Double.isNaN(center)) {
                    center = s.getMean();
                    centerSpread[0] = center;
                }
                if (Double.isNaN(spread)) {
                    spread = s.getSampleStandardDeviation();
                    centerSpread[1] = spread;
                }
            }
        }
        if (mode == UNBOUNDED_Z_SCORE_SCALING_MEDIAN_MAD ||
                mode == BOUNDED_Z_SCORE_SCALING_MEDIAN_MAD) {
            if (Double.isNaN(center) || Double.isNaN(spread)) {
                double med = Summary.median(original);
                // getMAD overwrites its argument with absolute deviations, so it receives a copy
                // and the caller's data stays intact.
                double[] finalObs = new double[nObs];
                for (int i = 0; i < finalObs.length; i++) {
                    finalObs[i] = original[i];
                }

                double mad = getMAD(med, finalObs);
                if (Double.isNaN(center)) {
                    center = med;
                    centerSpread[0] = center;
                }
                if (Double.isNaN(spread)) {
                    // Dividing the median absolute deviation by the standard normal 0.75 quantile
                    // (about 0.6745) makes it comparable to a standard deviation for normal data.
                    // Example: data 1, 2, 3, 4, 5 has median 3 and absolute deviations 2, 1, 0, 1,
                    // 2, whose median is 1, so spread is about 1.483.
                    spread = mad / Cdf.inverseNormal(0.75);
                    centerSpread[1] = spread;
                }
            }
        }

        double[] scaledCol = new double[nObs];
        // The slope is computed for every mode except NO_SCALING, whose negation is the same
        // value. Example: real bounds 0 to 10 and target bounds 0 to 1 give m = 0.1.
        if (mode != NO_SCALING) {
            a = realMin;
            b = realMax;
            c = targetMin;
            add = targetMax;
            m = (add - c) / (b - a);
        }
        // Every mode from -5 to 5 matches a case, because the constructor keeps the method within
        // 0 to 5.
        switch (mode) {
            case NO_SCALING:
                for (int j = 0; j < nObs; j++) {
                    scaledCol[j] = original[j];
                }
                break;
            case BOUNDED_SCALING:
                for (int j = 0; j < nObs; j++) {
                    // This maps realMin to targetMin and realMax to targetMax, then clips to the
                    // target range. With real 0 to 10 and target 0 to 1, x = 5 gives 0.5, and x =
                    // 12 gives 1.2, which is clipped to 1.
                    scaledCol[j] = m * (original[j] - a) + c;
                    //check lower
                    if (scaledCol[j] < minMax[2]) {
                        scaledCol[j] = minMax[2];
                    }
                    //check upper
                    if (scaledCol[j] > minMax[3]) {
                        scaledCol[j] = minMax[3];
                    }
                }
                break;
            case UNBOUNDED_Z_SCORE_SCALING_MEAN_STDEV:
            case UNBOUNDED_Z_SCORE_SCALING_MEDIAN_MAD:
                // A zero spread, such as constant data produces, would divide by zero. Decoding
                // multiplies by spread, so it needs no such check.
                if (spread == 0) {
                    Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "ScaleFilter.ZeroSpread",
                            new Object[]{new Double(spread)});

                }
                //response is unbounded so no min or max
                for (int j = 0; j < nObs; j++) {
                    scaledCol[j] = (original[j] - center) / spread;
                }
                break;
            case BOUNDED_Z_SCORE_SCALING_MEAN_STDEV:
            case BOUNDED_Z_SCORE_SCALING_MEDIAN_MAD:
                if (spread == 0) {
                    Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "ScaleFilter.ZeroSpread",
                            new Object[]{new Double(spread)});

                }
                for (int j = 0; j < nObs; j++) {
                    // This equals m * (z - realMin) + targetMin, where z is the z-score, so the
                    // real bounds are read in standard units. Example: center 10, spread 2 and x =
                    // 12 give z = 1; with real bounds -3 to 3 and target 0 to 1, m = 1/6 and the
                    // result is 4/6, about 0.667.
                    scaledCol[j] = m * (original[j] - center) / spread - m * a + c;
                    //check lower
                    if (scaledCol[j] < minMax[2]) {
                        scaledCol[j] = minMax[2];

                    }
                    //check upper
                    if (scaledCol[j] > minMax[3]) {
                        scaledCol[j] = minMax[3];

                    }
                }
                break;
            case -BOUNDED_SCALING:
                for (int j = 0; j < nObs; j++) {
                    // This is the inverse of the bounded linear map, without clipping. A value
                    // outside the target range decodes outside the real range, and a value clipped
                    // during encoding decodes to the real bound rather than to its original input.
                    scaledCol[j] = (original[j] - c) / m + a;
                }
                break;
            case -UNBOUNDED_Z_SCORE_SCALING_MEAN_STDEV:
            case -UNBOUNDED_Z_SCORE_SCALING_MEDIAN_MAD:
                for (int j = 0; j < nObs; j++) {
                    scaledCol[j] = original[j] * spread + center;
                }
                break;
            case -BOUNDED_Z_SCORE_SCALING_MEAN_STDEV:
            case -BOUNDED_Z_SCORE_SCALING_MEDIAN_MAD:
                for (int j = 0; j < nObs; j++) {
                    // This is the inverse of the bounded z-score map: spread * ((y - targetMin) /
                    // m + realMin) + center. In the example above, 0.667 decodes back to 12. m is
                    // positive here because the bounds are strictly ordered.
                    scaledCol[j] = (spread * ((original[j] - c))) / m +
                            spread * a + center;
                }
                break;
        }

        return scaledCol;
    }

    /**
     * Replaces each non-NaN entry of original with its absolute deviation from med, in place, and
     * returns the median of those deviations. NaN entries are left as they are.
     */
    private double getMAD(double med, double[] original) {
        for (int i = 0; i < original.length; i++) {
            if (!Double.isNaN(original[i])) {
                original[i] = Math.abs(original[i] - med);
            }
        }

        return Summary.median(original);

    }
}
