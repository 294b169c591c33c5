package com.telvovio.stat;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 Provides static and non-static methods to compute several basic summary
 statistics:  minimum, maximum, mean, variance, standard deviation, skewness,
 kurtosis, median and mode.

*/
public class Summary implements Serializable, Cloneable
{
 /**
  * This keeps the serialized form stable; stored streams must still match the fields below.
  */
 private static final long serialVersionUID = 8891031865797959919L;
private static final int check = Messages.check (0);
private int nObs;
private double sumw = 0;
private double sumx;
private double sumx2;
private double sumx3;
private double sumx4;
private double max, min;


/**
Default constructor.
*/
public Summary() {
    sumx = sumx2 = sumx3 = 0;          // sumx = sum(x)
    // NaN in min and max marks that no value has been seen yet; update tests min for it and seeds
    // both from the first value.
    min = max = Double.NaN;     // sumx2 = sum((x-xbar)^2)
                                // sumx3 = sum((x-xbar)^3)
                                // sumx4 = sum((x-xbar)^4)
}


/**
 * Updates the sample summary statistics with a new value.
 * @param xval The new value.
 */
public synchronized void update (double xval) {
  // NaN values are ignored entirely, so nObs counts only non-NaN values.
  if (!Double.isNaN(xval)) {
    double xbar, xm, xm2, xbarm1, xm1;
    // xbar is the mean before this value and xm the mean after it. Their difference, xbarm1,
    // shifts the old central sums to the new mean. Example: with 1 already seen, adding 3 gives
    // xbar 1, xm 2, xm1 1 and xbarm1 1, so sumx2 becomes 1 + 1*1 = 2, sumx3 stays 0 and sumx4
    // becomes 2.
    xbar = nObs == 0 ? 0.0 : sumx / sumw;
    sumx += xval;
    // nObs still holds the old count here, so nObs + 1 is the count including xval.
    xm = sumx / (nObs + 1);
    xm1 = xval - xm;
    xm2 = xm1 * xm1;
    xbarm1 = xm - xbar;
    // The fourth, third and second moment sums must be updated in this order, because each one
    // uses the older values of the lower sums. Updating sumx2 or sumx3 first corrupts the higher
    // moments.
    sumx4 += xm2 * xm2 - 4.0 * xbarm1 * sumx3 +
        6.0 * xbarm1 * xbarm1 * sumx2 + nObs * xbarm1 * xbarm1 * xbarm1 * xbarm1;
    sumx3 += xm2 * xm1 - 3.0 * xbarm1 * sumx2 - nObs * xbarm1 * xbarm1 * xbarm1;
    sumx2 += xm2 + nObs * xbarm1 * xbarm1;
    sumw += 1;
    if (Double.isNaN(min)) {
      max = min = xval;
    } else {
        min = xval < min ? xval : min;
        max = xval > max ? xval : max;
    }
    // nObs is incremented last because the moment terms above need the count before this value.
    ++nObs;
  }
}


/**
 * Updates the sample summary statistics with a new weighted value.
 * @param xval The new value.
 * @param weight The weight for the value.
 * @see #mean(double[] x, double[] weights)
 * @see #skewness(double[] x, double[] weights)
 * @see #kurtosis(double[] x, double[] weights)
 * @see #variance(double[] x, double[] weights)
 * @see #sampleVariance(double[] x, double[] weights)
 * @see #standardDeviation(double[] x, double[] weights)
 * @see #sampleStandardDeviation(double[] x, double[] weights)
 */
public synchronized void update (double xval, double weight) {
  if (!Double.isNaN(xval)) {
    double xbar, xm, xm2, xbarm1, xm1;
    xbar = nObs == 0 ? 0.0 : sumx / sumw;
    sumx += weight * xval;
    xm = sumx / (sumw + weight);
    xm1 = xval - xm;
    xm2 = xm1 * xm1;
    xbarm1 = xm - xbar;
    // This is the same update as the unweighted form, with the old total weight sumw in place of
    // nObs. nObs still counts values, not weight.
    sumx4 += weight * xm2 * xm2 - 4 * xbarm1 * sumx3 +
        6 * xbarm1 * xbarm1 * sumx2 + sumw * xbarm1 * xbarm1 * xbarm1 * xbarm1;
    sumx3 += weight * xm2 * xm1 - 3 * xbarm1 * sumx2 - sumw * xbarm1 * xbarm1 * xbarm1;
    sumx2 += weight * xm2 + sumw * xbarm1 * xbarm1;
    sumw += weight;
    if (Double.isNaN(min)) {
      max = min = xval;
    } else {
        min = xval < min ? xval : min;
        max = xval > max ? xval : max;
    }
    ++nObs;
  }
}


/**
 * Updates the sample summary statistics with the specified values.
 * @param xval The new values.
 * @see #mean(double[])
 * @see #skewness(double[])
 * @see #kurtosis(double[])
 * @see #variance(double[])
 * @see #sampleVariance(double[])
 * @see #standardDeviation(double[])
 * @see #sampleStandardDeviation(double[])
 */
public synchronized void update (double[] xval) {
  // Each element goes through update(double), so NaN entries are skipped. The lock is reentrant,
  // so the nested synchronized call does not block.
  for (int i = 0; i < xval.length; i++)
   update (xval[i]);
}


/**
 * Updates the sample statistics with the specified weighted values.
 * @param xval The new values.
 * @param weight The weights for the values.
 * @see #update(double)
 * @see #update(double, double)
 * @see #update(double[])
 * @see #mean(double[] x, double[] weights)
 */
public synchronized void update (double[] xval, double[] weight) {
  // weight must be at least as long as xval.
  for (int i = 0; i < xval.length; i++)
   update (xval[i], weight[i]);
}


/**
Gets the smallest value seen so far.
@see #update(double)
@return The minimum value.
*/
public double getMinimum() {
    return min;
}


/**
Gets the largest value seen so far.
@see #update(double)
@return The maximum.
*/
public double getMaximum() {
    return max;
}


/**
Gets the sample mean.
@see #update(double)
@see #mean(double[])
@return The mean value.
*/
public double getMean() {
    // An empty summary gives 0/0, which is NaN. After only unweighted updates, sumw equals nObs.
    return sumx / sumw;
}


/**
Gets the sample variance.
@see #update(double)
@see #variance(double[])
@return The variance.
*/
public double getVariance() {
    return sumx2 / nObs;
}


/**
Gets the sample variance using the unbiased estimator for the variance.
@see #update(double)
@see #sampleVariance(double[])
@return The variance.
*/
public double getSampleVariance() {
    // This needs at least two values; with one value sumx2 is 0 and this is 0/0, NaN.
    return sumx2 / (nObs - 1);
}


/**
Gets the sample standard deviation.
@see #update(double)
@see #standardDeviation(double[])
@return The standard deviation.
*/
public double getStandardDeviation() {
    return Math.sqrt(getVariance());
}


/**
Gets the sample standard deviation using the unbiased estimator for the
variance.
@see #update(double)
@see #sampleStandardDeviation(double[])
@return The standard deviation.
*/
public double getSampleStandardDeviation() {
    return Math.sqrt(getSampleVariance());
}


/**
Gets the sample coefficient of skewness.
@see #update(double)
@see #skewness(double[])
@return The skewness.
*/
public double getSkewness() {
    double var = getVariance();
    // Constant data gives a zero variance and a NaN or infinite result.
    return (sumx3/nObs)/(Math.sqrt(var)*var);
}


/**
Gets the sample kurtosis.
@see #update(double)
@see #kurtosis(double[])
@return The kurtosis.
*/
public double getKurtosis() {
    double var = getVariance();
    // Subtracting 3 gives excess kurtosis, which is 0 for a normal distribution.
    return (sumx4 / nObs)/(var*var) - 3.0;
}


/**
Gets the confidence interval for the sample mean.
@see #update(double)
@see #mean(double[])
@param p A Probability.
@throws IllegalArgumentException The probability does not belong to [0,1]
@return A two element array with the lower bound and the upper bound,
 i.e., [lower, upper].
*/
public double[] confidenceMean(double p) {
  if (p < 0 || p > 1)
   Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange",
   new Object[] { new String("p"), new Double(p), new Double(0), new Double(1) });

  // p = 0.95 gives alpha 0.975, the upper quantile of a two-sided interval with nObs - 1 degrees
  // of freedom.
  double alpha = 0.5*(1+p),
         t = Cdf.inverseStudentsT(alpha, nObs-1),
         xbar = getMean(),
         s = t*getSampleStandardDeviation()/Math.sqrt(nObs);

  double[] out = new double[] { xbar-s, xbar+s };
  return out;
}


/**
Gets the confidence interval for the sample variance.
@see #update(double)
@see #mean(double[])
@param p A Probability.
@throws IllegalArgumentException The probability does not belong to [0,1]
@return A two element array with the lower bound and the upper bound,
 i.e., [lower, upper].
*/
public double[] confidenceVariance(double p) {
  if (p < 0 || p > 1)
   Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange",
  new Object[] { new String("p"), new Double(p), new Double(0), new Double(1) });

  // This is a two-sided interval. With p = 0.95 the 0.975 quantile gives the lower bound and the
  // 0.025 quantile gives the upper one, since dividing by the larger chi-square value gives the
  // smaller bound. df is nObs - 1, so at least two values are needed.
  double df = nObs-1,
         alpha = 0.5*(1+p), c, lower, upper;

  c = Cdf.inverseChi(alpha, df);
  lower = getSampleVariance()*df/c;

  // alpha is reused for the other tail.
  alpha = 0.5*(1-p);
  c = Cdf.inverseChi(alpha, df);
  upper = getSampleVariance()*df/c;

  double[] out = new double[] { lower, upper };
  return out;
}


////////////////////////////////////////////////
//             STATIC METHODS
////////////////////////////////////////////////



/**
Computes the minimum value of an array of doubles.
  @param x The array of data values from which to compute the minimum.
  @return The minimum of the data values.
*/
public static double minimum (double[] x) {
 int n = x.length;
 if (n == 0) return Double.NaN;
 // x[0] seeds the result without a check. Later NaN entries are skipped, but a NaN in x[0] makes
 // the result NaN, since Math.min returns NaN for a NaN argument.
 double min = x[0];

 for (int i = 1; i < n; i++)
    if (!Double.isNaN(x[i]))
      min = Math.min (min, x[i]);

 return min;
}


/**
Computes the minimum value of an array of integers.
@param x The array of data values from which to compute the minimum.
  @return The minimum value.
 */
public static int minimum (int[] x) {
 // An empty array throws ArrayIndexOutOfBoundsException here.
 int min = x[0];

 for (int i = 1; i < x.length; i++)
    min = Math.min (min, x[i]);

 return min;
}

/**
Computes the maximum value of an array of doubles.
  @param x The array of data values from which to compute the maximum.
  @return The maximum of the data values.
*/
public static double maximum (double[] x) {
 int n = x.length;
 if (n == 0) return Double.NaN;
 double max = x[0];

 for (int i = 1; i < n; i++)
    if (!Double.isNaN(x[i]))
      max = Math.max (max, x[i]);

 return max;
}


/**
Computes the maximum value of an array of integers.
@param x The array of data values from which to compute the maximum.
  @return The maximum value.
 */
public static int maximum (int[] x) {
 int max = x[0];

 for (int i = 1; i < x.length; i++)
    max = Math.max (max, x[i]);

 return max;
}


/**
Computes the mean or average value of an array of doubles.

@param x A vector of doubles from which to compute the mean.
@return The mean of the data values.
*/
public static double mean (double[] x) {
 int n = x.length;
 if (n == 0) return Double.NaN;
 double sum = 0;
 int m = 0;

 for (int i = 0; i < n; i++)
 {
    if (!Double.isNaN(x[i])) {
     sum += x[i];
     m++;
    }
 }

 // If every entry is NaN, m stays 0.
 if (m==0) return Double.NaN;
 return sum / m;
}


/**
Computes the mean or average value of an array of weighted doubles.

@param x A vector of doubles from which to compute the mean.
@param w A vector of weights.
@return The mean of the data values.
*/
public static double mean (double[] x, double[] w) {
 int n = x.length;
 if (n == 0) return Double.NaN;
 double sum = 0, sw = 0;
 int m = 0;

 for (int i = 0; i < n; i++)
 {
    if (!Double.isNaN(x[i])) {
     // Only the weights of non-NaN values enter sw; w must be at least as long as x.
     sum += w[i]*x[i];
     sw += w[i];
     m++;
    }
 }

 if (m==0) return Double.NaN;
 return sum / sw;
}


/**
Computes the variance of an array of doubles.
@param x A vector of doubles from which to compute the variance.
@return The variance of the data values.
*/
public static double variance (double[] x) {
 int n = x.length;
 // The length check counts NaN entries, while m below counts only the rest, so both tests are
 // needed.
 if (n < 2) return Double.NaN;
 double s = 0, avg = mean(x);
 int m = 0;

 for (int i = 0; i < n; i++)
    if (!Double.isNaN(x[i])) {
     s += (x[i] - avg) * (x[i] - avg);
     m++;
    }
 if (m<2) return Double.NaN;
 return s / m;
}


/**
Computes the variance of an array of weighted doubles.
@param x A vector of doubles from which to compute the variance.
@param w A vector of weights.
@return The variance of the data values.
*/
public static double variance (double[] x, double[] w) {
 int n = x.length;
 if (n < 2) return Double.NaN;
 double s = 0, avg = mean(x, w);
 int m = 0;

 for (int i = 0; i < n; i++)
    if (!Double.isNaN(x[i])) {
     s += w[i] * (x[i] - avg) * (x[i] - avg);
     m++;
    }
 if (m<2) return Double.NaN;
 // This divides by the count of non-NaN values, not by their total weight.
 return s / m;
}


/**
Computes the sample variance of an array of doubles using an unbiased
estimator.
@param x The array of doubles from which to compute the variance.
@return The sample variance.
*/
public static double sampleVariance (double[] x) {
 int n = x.length;
 if (n == 0) return Double.NaN;
 double s = 0, avg = mean(x);
 int m = 0;

 for (int i = 0; i < n; i++)
    if (!Double.isNaN(x[i])) {
     s += (x[i] - avg) * (x[i] - avg);
     m++;
    }
 if (m==0) return Double.NaN;
 // With one non-NaN value, s is 0 and this is 0/0, NaN.
 return s / (m-1);
}


/**
Computes the sample variance of an array of weighted doubles using an unbiased
estimator.
@param x A vector of doubles from which to compute the variance.
@param w A vector of weights.
@return The variance of the data values.
*/
public static double sampleVariance (double[] x, double[] w) {
 int n = x.length;
 if (n == 0) return Double.NaN;
 double s = 0, avg = mean(x, w);
 int m = 0;

 for (int i = 0; i < n; i++)
    if (!Double.isNaN(x[i])) {
     s += w[i] * (x[i] - avg) * (x[i] - avg);
     m++;
    }
 if (m==0) return Double.NaN;
 return s / (m-1);
}


/**
Computes the standard deviation of an array of doubles.
@param x The array of doubles from which to compute the standard deviation.
@return The standard deviation of the data values.
*/
public static double standardDeviation (double[] x) {
 return Math.sqrt(variance(x));
}


/**
Computes the standard deviation of an array of weighted doubles.
@param x The array of doubles from which to compute the standard deviation.
@param w A vector of weights.
@return The standard deviation of the data values.
*/
public static double standardDeviation (double[] x, double[] w) {
 return Math.sqrt(variance(x, w));
}


/**
Computes the sample standard deviation of an array of doubles using the
unbiased estimator for the variance.
@param x The array of doubles from which to compute the standard deviation.
@return The standard deviation.
*/
public static double sampleStandardDeviation (double[] x) {
 return Math.sqrt(sampleVariance(x));
}


/**
Computes the sample standard deviation of an array of weighted doubles using
the unbiased estimator for the variance.
@param x The array of doubles from which to compute the standard deviation.
@param w A vector of weights.
@return The standard deviation.
*/
public static double sampleStandardDeviation (double[] x, double[] w) {
 return Math.sqrt(sampleVariance(x, w));
}


/**
Computes the coefficient of skewness of an array of doubles.

@param x The array of doubles from which to compute the skewness.
@return The skewness.
*/
public static double skewness (double[] x) {
 int n = x.length;
 if (n == 0) return Double.NaN;
 double diff, var, skew, xbar = mean(x), sum2 = 0, sum3 = 0, y;
 int m = 0;

 for (int i = 0; i < n; i++)
    if (!Double.isNaN(x[i])) {
     diff = x[i] - xbar;
     y = diff * diff;
     sum2 += y;
     sum3 += y * diff;
     m++;
    }
 if (m==0) return Double.NaN;
 // A single value or constant data gives var 0 and a NaN skewness.
 var = sum2 / m;
 skew = (sum3 / m) / (Math.sqrt(var) * var);
 return skew;
}


/**
Computes the coefficient of skewness of an array of weighted doubles.

@param x The array of doubles from which to compute the skewness.
@param w A vector of weights.
@return The skewness.
*/
public static double skewness (double[] x, double[] w) {
 int n = x.length;
 if (n == 0) return Double.NaN;
 double diff, var, skew, xbar = mean(x, w), sum2 = 0, sum3 = 0, y;
 int m = 0;

 for (int i = 0; i < n; i++)
    if (!Double.isNaN(x[i])) {
     diff = x[i] - xbar;
     y = diff * diff;
     sum2 += w[i] * y;
     sum3 += w[i] * y * diff;
     m++;
    }
 if (m==0) return Double.NaN;
 var = sum2 / m;
 skew = (sum3 / m) / (Math.sqrt(var) * var);
 return skew;
}


/**
Computes the kurtosis of an array of doubles.
@param x A vector of doubles from which to compute the kurtosis.
@return The kurtosis of the data values.
*/
public static double kurtosis (double[] x) {
 int n = x.length;
 if (n == 0) return Double.NaN;
 double avg = mean(x), s2 = 0, s4 = 0, var, diff, ktos;
 int m = 0;

 for (int i = 0; i < n; i++)
    if (!Double.isNaN(x[i])) {
     diff = x[i] - avg;
     var = diff * diff;
     s2 += var;
     s4 += var * var;
     m++;
    }
 if (m==0) return Double.NaN;
 var = s2 / m;
 ktos = (s4 / m) / (var * var) - 3.0;
 return ktos;
}


/**
Computes the kurtosis of an array of weighted doubles.
@param x A vector of doubles from which to compute the kurtosis.
@param w A vector of weights.
@return The kurtosis of the data values.
*/
public static double kurtosis (double[] x, double[] w) {
 int n = x.length;
 if (n == 0) return Double.NaN;
 double avg = mean(x, w), s2 = 0, s4 = 0, var, diff, ktos;
 int m = 0;

 for (int i = 0; i < n; i++)
    if (!Double.isNaN(x[i])) {
     diff = x[i] - avg;
     var = diff * diff;
     s2 += w[i] * var;
     s4 += w[i] * var * var;
     m++;
    }
 if (m==0) return Double.NaN;
 var = s2 / m;
 ktos = (s4 / m) / (var * var) - 3.0;
 return ktos;
}


/**
Computes the median of an array of data.
@param x The array of data values.
@return The median of these values.
*/
public static double median (double[] x) {
 int n = x.length;
 if (n == 0) return Double.NaN;
 // Copying keeps x in the caller's order while t is sorted; NaN entries are not removed.
 double[] t = new double[x.length];
 System.arraycopy(x, 0, t, 0, x.length);
 Sort.ascending(t);
 double med;

 if (n == 0)
    return Double.NaN;             // If no data, return NaN
 else if (n % 2==1)
    med = (t[n/2]);                // If n is odd, return middle value
 else
    med = 0.5*(t[(n/2) - 1] + t[n/2]);     // If n even, return average of
                                   // two middle values
 return med;
}


/**
Computes the mode of an array of data.  The mode is the value most frequently
found in the data and is used as a measure of central tendency.
@param x The array of data values.
@return The modal value.
*/
public static double mode (double[] x) {
 int n = x.length;
 if (n == 0) return Double.NaN;
 double t[] = new double[x.length];
 System.arraycopy(x, 0, t, 0, x.length);
 Sort.ascending (t);
 // Ties are decided by a random draw, so calls on the same data can return different values.
 Random random = new Random();
 double mode = t[0], old, current;
 int max = 0, count = 1;
 old = t[0];

 // t is sorted, so equal values are adjacent and count is the length of the current run. With no
 // repeated value, mode stays t[0], the smallest value. Example: for {1, 2, 2, 3, 3} the run of 2
 // sets max to 2, and the run of 3 only ties it, so the result is 2 or 3.
 for (int i = 1; i < n; i++) {
    current = t[i];
    if (current == old) {
        count++;
        if (count == max) {
             // ties between equally frequent values are broken at random
             if (random.nextFloat() > 0.5F)
               mode = old;
        }
        else if (count > max) {
             mode = old;
             max = count;
        }
    }
    else {
       count = 1;
       old = current;
    }
 }
 return mode;
}

}
