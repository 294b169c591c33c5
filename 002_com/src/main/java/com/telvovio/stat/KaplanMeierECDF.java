package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.math.BLAS;

import java.io.Serializable;

/**
 * A censor value of 0 marks an observed event. Any other value is treated as censored when the CDF
 * is computed.
 */
public class KaplanMeierECDF implements Serializable, Cloneable {

    private static final long serialVersionUID = -1662518781663172491L;
    private static final int check = Messages.check(0);
    private int[] fr;//frequencies
    private int[] cn;//censor values
    private int ylen = 0;   //the number of data points
    private double[] x;   //the times at which the kme was evaluated
    private int nx = 0; //the number of points at which the kme was evaluated
    private boolean have_censor = false;//Have censor been set?
    private boolean have_freq = false;//Have frequency been set?
    private boolean isEvaluated = false;
    private double[] dy;

    /**
     * fr and cn stay all zero until a setter runs. computeEcdf reads them only when have_freq or
     * have_censor is set.
     */
    public KaplanMeierECDF(double[] y_) {
        ylen = y_.length;
        //Construct the frequency and censor arrays
        this.fr = new int[ylen];
        cn = new int[ylen];
        //Create internal copy of data to work with
        dy = new double[ylen];
        for (int i = 0; i < ylen; i++) {
            dy[i] = y_[i];
        }
    }

    //Throws IllegalArgumentException if frequency length is invalid (shorter than length of y)
    public void setFrequency(int[] frequency) {
        if (frequency.length < ylen) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "IncorrectLength",
                    new Object[]{new String("freq"), new Integer(frequency.length), new Integer(ylen)});
        }
        //Throw IllegalArgumentException if frequency is nonpositive
        for (int i = 0; i < frequency.length; i++) {
            if (frequency[i] <= 0) {
                Messages.throwIllegalArgumentException("com.telvovio.stat", "KaplanMeierECDF.FreqNotPostive",
                        new Object[]{new Integer(i)});
            }
        }
        //OK, all values are good. Copy into freq....up to the length of y, 
        //in case user included more frequencies than values of y
        for (int i = 0; i < ylen; i++) {
            fr[i] = frequency[i];
        }
        have_freq = true;
    }


    //Throws IllegalArgumentException if censor is shorter than y, or if
    //the censor data is rejected as bad censor data
    public void setCensor(int[] censor) {
        if (censor.length < ylen) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "IncorrectLength",
                    new Object[]{new String("censor"), new Integer(censor.length), new Integer(ylen)});
        }
        // The extremes are taken over the whole censor array, not just the first ylen entries.
        int iimin = BLAS.iimin(censor.length, censor, 0, 1);
        int iimax = BLAS.iimax(censor.length, censor, 0, 1);
        if (iimin == 1 && iimax == 1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "KaplanMeierECDF.BadCensorData", null);
        }
        //OK, passed tests,up to the length of y, in case user included more censors than values of y
        for (int i = 0; i < ylen; i++) {
            cn[i] = censor[i];
        }
        have_censor = true;
    }

    //returns the times at which the cdf was evaluated.  The ith entry is the time (as a double)
    //at which the ith entry of the array returned from evaluateCDF occurred.
    //THROWS: IllegalStateException is thrown if evaluateCDF has not been previously called.
    public double[] getTimes() {
        //If not yet evaluated, no available times yet
        if (!isEvaluated) {
            Messages.throwIllegalStateException("com.telvovio.stat", "KaplanMeierECDF.CDFNotEvaluated",
                    new Object[]{"times", "evaluateCDF"});
        }
        // Returns the stored array itself, so changes made by the caller show up in later calls
        // until evaluateCDF runs again.
        return this.x;
    }

    //returns the number of times at which the cdf was evaluated - i.e., the length
    //of the array that would be returned from a call to getTimes
    //THROWS: IllegalStateException is thrown if evaluateCDF has not been previously called.
    public int getNumberOfPoints() {
        //If not yet evaluated, no available times yet
        if (!isEvaluated) {
            Messages.throwIllegalStateException("com.telvovio.stat", "KaplanMeierECDF.CDFNotEvaluated",
                    new Object[]{"number of points", "evaluateCDF"});
        }
        return this.nx;
    }

    //Returns a double precision array of cumulative probabilities at the
    //times returned by getTimes.
    public double[] evaluateCDF() {
        // The temporary arrays are sized for one point per observation. computeEcdf sets nx, and
        // only the first nx entries are copied out.
        double[] tempY = new double[ylen];
        double[] tempX = new double[ylen];
        //determine the empirical cdf from the data, frequencies and censor values
        computeEcdf(dy, have_freq, have_censor, tempY, tempX);
        //Create arrays of exact size that will be returned
        double[] retVal = new double[nx];
        this.x = new double[nx];
        //Fill them with data from temp arrays
        for (int i = 0; i < nx; i++) {
            retVal[i] = tempY[i];
            this.x[i] = tempX[i];
        }
        isEvaluated = true;
        //Return values of cdf
        return retVal;
    }


    private void computeEcdf(double[] x_,                 // y in
            boolean have_freq, boolean have_censor,  // Using frequency, censor
            double[] CDFy, double[] eval_x){   // outputs
        int length = x_.length;
        double[] y = new double[length]; // copy of x_
        int[] idx = new int[length];
        int[] freq = new int[length]; //number of times each distinct observation occurs in sample
        int[] cens = new int[length]; //censor values
        //create a shadow copy of the data we must work with here, y
        for (int i = 0; i < length; i++) {
            idx[i] = i;
            y[i] = x_[i];
        }
        //Sort in ascending order
        Sort.ascending(y, idx);
        //Extract frequencies into second array
        if (have_freq)
        {
            for (int i = 0; i < length; i++) {
                freq[i] = this.fr[idx[i]];
            }
        } else { //otherwise, set freq elements to value of 1
            for (int i = 0; i < length; i++) {
                freq[i] = 1;
            }
        }
        if (have_censor)
        {
            for (int i = 0; i < length; i++) {
                cens[i] = this.cn[idx[i]] == 0 ? 0 : freq[i];
            }
        } else {//otherwise, set all censor data 0
            for (int i = 0; i < length; i++) {
                cens[i] = 0;
            }
        }

        //count number of distinct values in data set
        nx = 1;
        for (int i = 0; i < length - 1 && !Double.isNaN(y[i]); i++) {
            if (y[i] == y[i + 1]) {
                // Duplicate times merge into one entry whose frequency is the sum of both.
                freq[i] = freq[i] + freq[i + 1];
                //Combine censor data for duplicate entries: the count of censored
                //observations at this time
                cens[i] = cens[i] + cens[i + 1];
                //replace the duplicate entry with the next entry, and continue comparisons
                for (int j = i + 2; j < length; j++) {
                    y[j - 1] = y[j];
                    freq[j - 1] = freq[j];
                    cens[j - 1] = cens[j];
                }
                //at this point, we have one less number; compare entry i again with its new neighbour
                y[--length] = Double.NaN;
                i--;
            } //go on to next non-duplicate pair.
            else {
                nx++;
            }
        }

        int cenXC = -1; //index of the first uncensored value
        //find the first uncensored value in sorted, censor ordered array
        for (int i = 0; i < length; i++) {
            if (cens[i] < freq[i]) {
                cenXC = i;
                break;
            }
        }
        if (cenXC == -1) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", "KaplanMeierECDF.BadCensorData", null);
        }
        // The distinct count computed above is discarded. From here nx counts the uncensored times
        // that receive a CDF value.
        nx = 1;
        //Following statements compute empirical cdf values
        CDFy[nx - 1] = 0.0;
        for (int j = cenXC; j < length; j++) {
            // Number at risk: the total frequency of all sorted entries from this uncensored time
            // onward.
            CDFy[nx - 1] = CDFy[nx - 1] + freq[j];
        }
        //Subtract the deaths at this time, its frequency less its censored count
        CDFy[nx - 1] = (CDFy[nx - 1] - freq[cenXC] + cens[cenXC]) / CDFy[nx - 1];
        //time of the first uncensored value
        eval_x[nx - 1] = y[cenXC];

        int cenCounter = -1;
        int next = cenXC + 1;
        boolean stop_loop = true;
        // stop_loop is never cleared, so the loop ends only through the break when no uncensored
        // entry follows.
        while (stop_loop) {
            cenCounter = -1;
            for (int i = next; i < length; i++) {
                //find the next uncensored value in sorted y
                if (cens[i] < freq[i]) {
                    cenCounter = i;
                    break;
                }
            }
            if (cenCounter == -1 || cenCounter >= length)
            {
                break;
            } else {
                nx++;
                //remaining code for empirical cdf - calculation is located in here
                CDFy[nx - 1] = 0.0;
                for (int j = cenCounter; j < length; j++) {
                    CDFy[nx - 1] = CDFy[nx - 1] + freq[j];
                }
                // Product-limit step: the previous value times (r-d)/r for the current number at
                // risk r and d deaths. After 0.8, 3 at risk and 1 death give 0.8*2/3, about 0.533.
                CDFy[nx - 1] = CDFy[nx - 2] * (CDFy[nx - 1] - freq[cenCounter] + cens[cenCounter]) / CDFy[nx - 1];
                //time of this uncensored value
                eval_x[nx - 1] = y[cenCounter];
                next = cenCounter + 1;
            }
        } //Subtract each cdf value from one, to get proper values.

        for (int i = 0; i < nx; i++) {
            // Turns survival into cumulative probability, so 0.8 and 0.533 become 0.2 and about
            // 0.467.
            CDFy[i] = 1.0 - CDFy[i];
        }

    }
}
