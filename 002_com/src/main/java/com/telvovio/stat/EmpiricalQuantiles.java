package com.telvovio.stat;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.math.BLAS;

import java.io.Serializable;

/**
Computes an estimate of sample quantiles.

<p> The {@code EmpiricalQuantiles} class is used to estimate various
quantiles from a data sample.
*/
public class EmpiricalQuantiles implements Serializable, Cloneable {
  private static final int check=Messages.check(0);
  private static final long serialVersionUID = 7275015374683873211L;

  private int NOBS;
  private int nqprop;
  private double[] Q;
  private double[] XLo;
  private double[] XHi;
  private int nMissing;
  private double AMACH3;
  private double AMACH4;
  private double AMACH8;

  /**
    Return the total number of missing {@code double} values.
    
  */
  public int getTotalMissing() {
    return nMissing;
  }

  /**
    Returns an array that contains estimates of sample quantiles of the
    input data at the {@code qProp(i)} quantiles of the data.
    @return array of estimated quantiles
    <p>
  */
  final public double[] getQ() {
    if (Q == null) {
      return null;
    } else {
      double[] ret = new double[Q.length];
      System.arraycopy(Q, 0, ret, 0, Q.length);
      return ret;
    }
  }

  /**
    Estimates of the lower endpoint of confidence intervals for the
    quantiles.
    <p>
    @return array of Lower endpoints of confidence intervals
    <p>
  */
  final public double[] getXLo() {
    if (XLo == null) {
      return null;
    } else {
      double[] ret = new double[XLo.length];
      System.arraycopy(XLo, 0, ret, 0, XLo.length);
      return ret;
    }
  }

  /**
   Returns an estimate of the upper endpoint of confidence intervals for
   the quantiles.
   <p>
   @return array of Upper endpoints of confidence intervals
   <p>
  */
  final public double[] getXHi() {
    if (XHi == null) {
      return null;
    } else {
      double[] ret = new double[XHi.length];
      System.arraycopy(XHi, 0, ret, 0, XHi.length);
      return ret;
    }
  }

  /**
    Inner class for exception classes for data fitting.
    <p> Signals that one scale factor is zero.
  */
  public static class ScaleFactorZeroException extends IMSLException {
    private static final long serialVersionUID = -4567123316299394964L;

    public ScaleFactorZeroException(int pos) {
      super("com.telvovio.stat", "Dissimilarities.ScaleFactorZero",
	    new Object[] {new Integer(pos)});
    }
  }

  /**
  Constructor.
  <p>Compute an estimate of the {@code qProp[i]} sample quantiles
     of the data in {@code x}. 
  For each {@code i},
     let {@code r} = ({@code n} + 1) * {@code qProp[i]}. If {@code r} is sufficiently close
     to an integer, then the approximate
     {@code qProp(i)} quantile is {@code q[i]} = {@code x}<sub>{@code r}</sub>.
     Otherwise, {@code x}<sub>{@code r}</sub> and {@code x}<sub>{@code r}+1</sub>
     are determined so that {@code x}<sub>{@code r}</sub> &lt; {@code q(i)} &lt; {@code x}<sub>{@code r}+1</sub>,
     and the quantile is determined by linear interpolation.
     <ul>
     <li> <b>Large Samples:</b>
     This function sorts missing values last.  Therefore 
     <code>getTotalMissing()</code> returns the number of missing
     values at the <b>end</b> of the array.  In either case they are ignored&#46; If after the
    missing values are ignored there are no data, then
    getQ(i) = XLo(i) = XHi(i) = {@code NaN}, for i = 0, 
    ...,{@code qProp.length}-1.
     </ul>
     
    @param x	 Array of length {@code n} containing sample data.
    @param qProp Array of length {@code nqprop} containing the proportions of interest 
		   (each strictly between 0 and 1).
  */

  public EmpiricalQuantiles(double[] x, double[] qProp) {
    int[] exp = new int[1];
    NOBS = x.length;
    nqprop = qProp.length;
    Q = new double[nqprop];
    XLo  = new double[nqprop];
    XHi  = new double[nqprop];
    double[] qWork = new double[NOBS];
    // Half and full double machine epsilon, 2^-53 and 2^-52, used as relative tolerances for
    // integer positions and equal neighbours.
    AMACH3 = 1.110223024625157e-16;
    AMACH4 = 2.220446049250313e-16;
    // Negative infinity as the first previous value lets any first non-missing value pass the
    // order check.
    AMACH8 = Double.NEGATIVE_INFINITY;
    // exp receives the missing count. x is only read: the unsorted path works on qWork.
    imsls_e2til(NOBS, x, nqprop, qProp, Q, XLo, XHi, exp, qWork);
    nMissing = exp[0];
  }

  /**
    Estimate sample quantiles of the data.
  */
  final private void  imsls_e2til ( int  NOBS,  double x[],
          int nqprop,
          double qProp[], double  q[], double xLo[],
          double  xHi[], int totalMissing[], double[] Work)
  {
    int[] missMark = new int[1];
    int[] idx = new int[1];
    int nX;


    /* Check the number of observations and the number of quantiles. */

     if (NOBS < 1)
        Messages.throwIllegalArgumentException("com.telvovio.stat", 
					 "NotPositive", new Object[] { "x.length", 
						    new Integer(x.length) });
    if (nqprop < 1)
        Messages.throwIllegalArgumentException("com.telvovio.stat", 
					 "NotPositive", new Object[] { "qProp.length", 
						    new Integer(qProp.length) });
    else
    {
        // Each proportion must lie strictly inside (0, 1), which keeps s strictly between 0 and nX
        // + 1.
        for (int i = 1; i <= nqprop; i++)
        if(qProp[i - 1] <= 0.0 || qProp[i - 1] >= 1.0) {
            Messages.throwIllegalArgumentException("com.telvovio.stat", 
		  "EmpiricalQuantiles.OutOfRange", new Object[] { new Integer(i - 1), 
				    new Double(qProp[i - 1]) });
        }
    }
    l_c1srt(NOBS, x, missMark, idx);
    // missMark is 1 only when the non-missing values are already non-decreasing, and idx is
    // negative when a non-missing value follows a missing one. Together they mean x is sorted with
    // every missing value at the end, so x is read in place without a copy.
    if (missMark[0] == 1 && idx[0] >= 0) {

        /* The data are already sorted with any missing values at
           the end, so they are used directly.  */

        totalMissing[0] = idx[0];
        nX = NOBS - totalMissing[0];
        if (nX > 0) {
             for (int j = 1; j <= nqprop; j++)
            {
                int jj = j - 1;
                double s =  (nX + 1) * qProp[jj];
                // Position s counts 1-based order statistics from n + 1. The one-epsilon nudge
                // lets a product that rounds just below an integer truncate to that integer, which
                // can leave p slightly negative, hence Math.abs below. For nX = 10 and qProp 0.5,
                // s = 5.5, l = 5, m = 6 and p = 0.5, giving the mean of the 5th and 6th smallest
                // values.
                int l = (int) (s + s * AMACH4);
                int m = l + 1;
                double p = s - (double)l;
                // For nX = 9 and qProp 0.5, s is exactly 5 and the 5th smallest value is returned.
                // With l = 0 this test cannot pass, so s < 1 falls through to the next branch.
                if (Math.abs(p) < (double)l * AMACH4)   /* s is */
                {                 /*     sufficiently close */
                    q[jj] = x[l - 1];     /*     to an integer */
                    xLo[jj] = x[l - 1];
                    xHi[jj] = x[l - 1];
                }
                else if (l == 0)        /* q is less than */
                {                      /*     the smallest */
                    q[jj] = x[0];     /*     in the sample */
                    xLo[jj] = x[0];
                    xHi[jj] = x[0];
                }
                else if (l == nX)       /* q is greater than */
                {                      /*     largest in the */
                    q[jj] = x[nX - 1];    /*     sample */
                    xLo[jj] = x[nX - 1];
                    xHi[jj] = x[nX - 1];
                }
                else                   /* x(l) < q < x(l+1) */
                {
                    // xLo and xHi are the two order statistics that bracket position s. q is
                    // interpolated between them with weight p on the upper one.
                    xLo[jj] = x[l - 1];
                    xHi[jj] = x[m - 1];

                    // Equal neighbours return xLo exactly rather than a weighted sum that may
                    // round away from it.
                    if (Math.abs(xHi[jj] - xLo[jj]) <
                        AMACH3)            /* x(m) = x(l) */
                        q[jj] = x[l - 1];
                    else
                        q[jj] = (1.0
                            - p )
                            * xLo[jj]
                            + p * xHi[jj];
                }
            }
        } else {

            /* There are no data.  Set the quantiles, lower and upper
               bounds to NaN and issue a warning.  */

            Warning.print(this, "com.telvovio.stat", "EmpiricalQuantiles.AllMissing", null);

            for (int j = 0; j < nqprop; j++)
            {
                q[j] = Float.NaN;
                xLo[j] = Float.NaN;
                xHi[j] = Float.NaN;
            }
        }
    } else {


        /* Copy X to Work and sort the elements of Work.  When
           total missing is greater than zero all missing
           values are arranged to occur last in the array   */

        for (int i = 0; i < NOBS; i++) Work[i] = x[i];
        // Work is a copy, so the caller's x keeps its order. Missing values are moved to the end
        // and counted, and only the first nX entries are ordered below.
        l_u1mvv(NOBS, Work, totalMissing);
        nX = NOBS - totalMissing[0];
        // qProp were checked to be positive, so the largest and smallest absolute values are the
        // largest and smallest proportions. The indices are 1-based here, hence the - 1.
        double f = qProp[BLAS.iamax(nqprop, qProp,0,1) - 1];
        double g = qProp[BLAS.iamin(nqprop, qProp,0,1) - 1];
        // When every proportion is at most 0.2, only the smallest l values need to be in order, so
        // a partial selection replaces the full sort. For nX = 100 and f = 0.1, l = 12, which
        // covers positions 10 and 11 needed for s = 10.1.
        if (f <= 0.2)
        {
            int l =  (int)( f * (double)(nX + 1) + 2.0 );
            if (l >  nX)
                l =  nX;
            l_u1psr(nX, Work, -l, Work, 0);
        }
        else if (g >= 0.8)
        {
            // When every proportion is at least 0.8, only the l largest values are placed, in
            // ascending order, in the last l slots of the first nX entries.
            int l = (int)( (1.0 - g )* (nX + 1) + 2.0);
            if (l > nX)
                l = nX;
            l_u1psr(nX, Work, l, Work, nX - l);
        }
        else
        {
            l_svrgn(nX, Work, Work);
        }

        for (int j = 1; j <= nqprop; j++)
        {
            int jj = j - 1;
            double s = (nX + 1) * qProp[jj];
            int l =  (int)(s + s * AMACH4);
            int m = l + 1;
            double p = s - l;
            if (Math.abs(p) <= l * AMACH4)   /* s is */
            {                 /*     sufficiently close */
                q[jj] =  Work[l - 1];     /*     to an integer */
                xLo[jj] =  Work[l - 1];
                xHi[jj] =  Work[l - 1];
            }
            else if (l == 0)        /* q is less than */
            {                      /*     the smallest */
                q[jj] =  Work[0];     /*     in the sample */
                xLo[jj] =  Work[0];
                xHi[jj] =  Work[0];
            }
            else if (l == nX)       /* q is greater than */
            {                      /*     largest in the */
                q[jj] = Work[nX - 1];    /*     sample */
                xLo[jj] = Work[nX - 1];
                xHi[jj] = Work[nX - 1];
            }
            else                   /* x(l) < q < x(l+1) */
            {
                xLo[jj] = Work[l - 1];
                xHi[jj] = Work[m - 1];

                if (Math.abs(xHi[jj] - xLo[jj]) <
                    AMACH3)           /* x(m) = x(l) */
                    q[jj] =  Work[l - 1];
                else
                    q[jj] = (1.0
                        - p )
                        * xLo[jj]
                        + p * xHi[jj];
            }
        }
    }
    return ;
  }

  /**
    Check whether a vector is sorted and count its missing values.
  */
  final private void  l_c1srt(int n, double[] x, int[] list, int[] idx) {

    /********************************  Compute LIST[0] and IDX. ****/
    idx[0] = 0;
    // list[0] becomes 0 as soon as a non-missing value is smaller than the previous one. idx[0]
    // counts missing values and is negated if any non-missing value follows one. For {1, NaN, 2},
    // list is 1 and idx is -1.
    int sign = 1;
    list[0] = 1;
    double xOld = AMACH8;
    for (int i = 1; i <= n; i++)
    {
        // Double.equals compares bit patterns, so unlike == it is true for two NaN values. A value
        // counts as missing only if it has the bit pattern of Float.NaN widened to double.
        if (! new Double(x[(i) - 1]).equals(new Double(Float.NaN))) {
            if (x[(i) - 1] < xOld) {
                list[0] = 0;
                // On this early return idx[0] holds only the missing values seen so far, and the
                // caller does not use it.
                return;
            }
            xOld = x[(i) - 1];
            if (idx[0] > 0) {
                sign =  -1;
            }
        } else {
            idx[0]++;
        }
    }
    idx[0] *=  sign;

    return ;
}

  /**
    Move the {@code NaN} values to the end of the vector.
  */
  final private void  l_u1mvv(int n, double[] x, int[] n_missing)  {
    int j;
    n_missing[0] = 0;
    j = l_isanan(n, x, 1);
    if (j == 0)
        return;
    // i scans down from the end. Trailing missing values are only counted. Each non-missing value
    // at i is swapped with the first missing value before it, so the order of the non-missing
    // values is not kept.
    int i = n;
    while (true)
    {
        if (new Double(x[i - 1]).equals(new Double(Float.NaN)))
        {
            n_missing[0]++;
            i--;
            // Once i drops below the first missing value, positions 1 to i hold no missing value
            // and every missing one has been counted.
            if (i < j)
                return;
            continue;
        }
        j = l_isanan(i, x, 1);
        if (j == 0)
            return;

        n_missing[0]++;
        x[j - 1] = x[i - 1];
        x[i - 1] = Float.NaN;
        i--;
    }
  }

  /**
    Partial maxims swap routine.
  */
  final private void  l_u1psr(int n, double[] z, int mm, double[] r, int sr)
  {
    int i;

    double sfmin, trght ;
    double trmax;
    // For mm < 0, the -mm smallest values of z[0..n-1] are written in ascending order to r from
    // sr. For mm > 0, the mm largest are written in ascending order to r[sr..sr+mm-1], filled from
    // the top. Each selected value is swapped out of the part still searched, so with r == z the
    // call orders z in place at about |mm| * n comparisons.
    int m=mm;

    if (m == 0)
        return ;
    else if (m < 0)
    {
        m =  -m;

        for (int j = 1; j <= m; j++)
        {
            int k = j - 1;
            i = j;
            sfmin = z[k];
            int imin = n;
            for (int ii = j; ii <= imin; ii++)
            {
                k = ii - 1;
                if (z[k] < sfmin) {
                    i = ii;
                    sfmin = z[k];
                }
            }
            k = i - 1;
            trght = z[k];
            z[k] = z[j - 1];
            r[j - 1 + sr] = trght;
        }
        return ;
    } else {


        /* Swap the m largest elements of a vector to the top of the vector   */

        i = n + 1;
        for (int j = m; j >= 1; j--)
        {
            i--;
            int k = i - 1;
            sfmin = z[k];
            int imax = i;
            int imin = i;
            for (int ii = 1; ii <= imin; ii++)
            {
                k = ii - 1;
                if (z[k] > sfmin)
                {
                    imax = ii;
                    sfmin = z[k];
                }
            }
            k = imax - 1;
            trmax = z[k];
            z[k] = z[i - 1];
            r[j - 1 + sr] = trmax;
        }
        return ;
    }
  }

  /**
    Sort a vector into ascending order.
  */
  final private void  l_svrgn(int n, double[] array, double[] sortArr)
  {
    int len;

    // Stack of pending segments [il, iu]. The larger part is pushed and the smaller processed
    // next, so each push at least halves the working segment.
    int[] il = new int[21];
    int[] iu = new int[21];
    int iflag, doPartition, noSwap;
    double t, tt, r;
    int i, j, k, l, ij, m;
    int popFlag, restart;

    for (len = 0; len < n; len++)
        sortArr[len] = array[len];

    popFlag = 0;
    restart = 0;
    m = 1;
    i = 1;
    j = n;

    // r sets the pivot position as a fraction of the segment. Each update steps it by 0.0390625 or
    // wraps it back by 0.21875, keeping it between 0.390625 and 0.609375.
    r =.375;

  L1:
    while (true) {
        iflag = 0;
        if (i == j) {
            popFlag = 0;
            iflag = 1;
        }
        if (iflag == 0) {
            if (r <= 0.5898437) r +=.0390625;
            else r -=.21875;
        }
        while (true) {
            if (iflag == 0)
            {
                /* Partition the segment [i, j] around a median of three */
                k = i;
                // After the swaps below, sortArr[i-1] <= t <= sortArr[j-1], with t the median of
                // the three. These end values stop the two scanning loops without index checks.
                ij = i + (int)((j - i) * r);
                t = sortArr[ij - 1];
                if (sortArr[i - 1] > t) {
                    sortArr[ij - 1] = sortArr[i - 1];
                    sortArr[i - 1] = t;
                    t = sortArr[ij - 1];
                }
                l = j;
                noSwap = 0;
                if (sortArr[j - 1] >= t)
                    noSwap = 1;
                if (noSwap == 0) {
                    sortArr[ij - 1] = sortArr[j - 1];
                    sortArr[j - 1] = t;
                    t = sortArr[ij - 1];
                    if (!(sortArr[i - 1] <= t)) {
                        sortArr[ij - 1] = sortArr[i - 1];
                        sortArr[i - 1] = t;
                        t = sortArr[ij - 1];
                    }
                    noSwap = 1;
                }
                while (true) {
                    if (noSwap == 0 && sortArr[l - 1] != sortArr[k - 1]) {
                        tt = sortArr[l - 1];
                        sortArr[l - 1] = sortArr[k - 1];
                        sortArr[k - 1] = tt;
                    }
                    do {
                        l--;
                    } while (sortArr[l - 1] > t);
                    do {
                        k++;
                    } while (sortArr[k - 1] < t);
                    if (k > l)
                        break;
                    noSwap = 0;
                }

                /* Save the larger segment and continue with the smaller one */
                if (l - i <= j - k) {
                    il[m - 1] = k;
                    iu[m - 1] = j;
                    j = l;
                    m++;
                } else {
                    il[m - 1] = i;
                    iu[m - 1] = l;
                    i = k;
                    m++;
                }
                popFlag = 1;
            }

          L3:
            while (true) {
                if (popFlag == 0) {
                    m--;
                    if (m == 0)
                        return;
                    i = il[m - 1];
                    j = iu[m - 1];
                }
                doPartition = 0;
              L4:
                {
                    // Only spans with j - i >= 11, twelve or more elements, are partitioned again.
                    // Shorter ones are finished by insertion.
                    if (j - i >= 11)
                    {
                        iflag = 0;
                        doPartition = 1;
                    }
                    else
                    {
                        /*  Sort small subsets by insertion method.
                            */
                        restart = 0;
                        // Insertion here has no lower bound check. It relies on sortArr[i-2], just
                        // left of the segment, being no larger than anything in it, which holds
                        // after partitioning. The segment starting at 1 has no such value to its
                        // left, so it goes back to be partitioned instead.
                        if (i != 1) {
                            i--;
                            while (true) {
                                i++;
                                if (i == j) {
                                    popFlag = 0;
                                    iflag = 1;
                                    if (iflag == 1)
                                        continue L3;
                                    break L4;
                                }
                                t = sortArr[i];
                                if (sortArr[i - 1] <= t)
                                    continue;
                                k = i;
                                do {
                                    sortArr[k] = sortArr[k - 1];
                                    k--;
                                } while (t < sortArr[k - 1]);
                                sortArr[k] = t;
                            }
                        }
                        restart = 1;
                    }
                }
                if (doPartition == 1)
                    break;
                if (restart == 1)
                    continue L1;
                return;
            }
        }
    }
  }

  /**
    Scan a vector to determine if any elements are {@code NaN}.
  */
  final private int  l_isanan(int n, double[] x, int ix)
  {
    int i;
    int idx=0;
    int ii;
    ii = 1;
    // Returns the 1-based position of the first NaN among n elements taken with stride ix, or 0 if
    // there is none.
    for (i = 1; i <= n; i++)
    {
        if (new Double(x[(ii) - 1]).equals(new Double(Float.NaN))) {
            idx = i;
            break;
        }
        else
            ii +=  ix;

    }
    return idx;
  }
}
