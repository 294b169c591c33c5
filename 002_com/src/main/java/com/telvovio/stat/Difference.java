package com.telvovio.stat;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Applies differencing filter/operators to time series to remove unwanted trends and cycles.
 *
 */
public class Difference implements Serializable, Cloneable {

  //******************************************************************************
  //  PRIVATE FIELDS
  //******************************************************************************
  private final static int check = Messages.check(0);

  private static final long serialVersionUID = 7580610626473671643L;

  private int nlost, nobsx, imiss, ndiff;
  private int[] iord, iper;
  private boolean user_supplied_order = false;

  //******************************************************************************
  //  CONSTRUCTORS
  //******************************************************************************
  /**
  Constructs a new Difference object.
  */
  public Difference() {
    this.nlost = 0;
    this.nobsx = 0;
    this.imiss = 0;    
  }
  
  //******************************************************************************
  //  PUBLIC GET/SET METHODS
  //******************************************************************************
  /**
   * The order of a difference corresponding to each period. The input array must not contain
   * negative values and must be the same length as the input 'periods' array. The default is one
   * difference of order one. If any element equals zero then the operator is not applied at the
   * corresponding period. If ALL elements equal zero then no action is taken.
   *
   * @param iord The integer array of the orders of difference corresponding to each period.
   */
  public void setOrders(int[] iord) {
    // The array is stored by reference, so later changes by the caller affect compute.
    this.iord = iord;
    for (int i = 0; i < this.iord.length; i++) {
      if (this.iord[i] < 0) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "Difference.OrderNeg",
            new Object[] {new Integer(i), new Integer(this.iord[i])});
      }
    }
    this.user_supplied_order = true;
  }

  /**
   * Returns the number of observations lost by differencing in the last call to compute.
   *
   * @return the number of observations lost by differencing
   */
  public int getObservationsLost() {
    return nlost;
  }

  /**
   * Sets the value of <code>myMiss</code> flag. If myMiss = true, exclude missing observation of a
   * differenced time series.
   *
   * @param myMiss the flag to evaluate
   */
  public void excludeFirst(boolean myMiss) {
    if (myMiss) {
      this.imiss = 1;
    } else {
      this.imiss = 0;
    }
  }

  //******************************************************************************
  //  PUBLIC METHODS
  //******************************************************************************
  /**
   * Applies differencing filter/operators to the given univariate time series {z_i:i=1,....,n} and
   * stores the differenced results in wdiff.
   *
   * @param z the user specified time series
   * @param periods the user specified periods of difference
   * @return double[] the differenced results
   * @exception IllegalArgumentException is thrown wherever NaN appears and for array length
   *     mismatches and non-positive periods
   */
  public final double[] compute(double[] z, int[] periods) throws IllegalArgumentException {

    double[] wdiff, zz;
    int i, i1, nobsd, istdz;

    ndiff = periods.length;
    iper = new int[periods.length];

    for (i = 0; i < periods.length; i++) {
      iper[i] = periods[i];
    }

    double[] next = new double[z.length];
    zz = new double[z.length]; // make working copy of z

    System.arraycopy(z, 0, next, 0, z.length);
    System.arraycopy(z, 0, zz, 0, z.length);

    // Without setOrders, every period gets one difference of order one.
    if (!user_supplied_order) {
      iord = new int[iper.length]; // first order differences
      for (i = 0; i < iper.length; i++) {
        iord[i] = 1;
      }
    } else {

      if (iord.length != iper.length) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "Difference.OrderInvalid",
            new Object[] {new Integer(iord.length), new Integer(iper.length)});
      }
    }

    for (i = 1; i <= ndiff; i++) {
      if (iper[i - 1] < 1) {
        Messages.throwIllegalArgumentException("com.telvovio.stat", "Difference.PeriodZero",
            new Object[] {new Integer(i - 1), new Integer(iper[i - 1])});
      }
    }

    if (z.length > 0) {
      for (i = 0; i < z.length; i++) {
        // NaN marks lost observations in the output, so the input may not contain it.
        if (Double.isNaN(z[i])) {
          Messages.throwIllegalArgumentException("com.telvovio.stat", "Difference.ZContainsNaN",
              new Object[] {new Integer(i)});
        }
      }
    }

    // --compute
    istdz = zz.length;
    nobsd = 0;

    // Periods are applied from last to first, each repeated as many times as its order, and every
    // pass adds its period to nobsd. For example, periods {1, 12} with orders {1, 1} on 24 points
    // give nobsd 12, then 13, so 13 leading values are lost.
    for (int m = ndiff; m >= 1; m--) {
      for (int iterative_diff = 1; iterative_diff <= iord[m - 1]; iterative_diff++) {
        // --start differencing
        nobsd += iper[m - 1];

        for (i1 = 1; i1 <= zz.length; i1++) {
          // The first nobsd positions lack a full lag history and are marked NaN.
          if (i1 <= nobsd) {
            next[i1 - 1] = Double.NaN;
          } else if (i1 > nobsd) {
            // Because i1 exceeds nobsd, which already includes this period, the lag index is at
            // least zero and lies past every NaN left by earlier passes.
            next[i1 - 1] = zz[i1 - 1] - zz[i1 - iper[m - 1] - 1];
          }
        }

        // The copy waits until the whole pass is done, so the next pass reads this pass's results
        // rather than a mix of old and new values.
        for (i1 = 0; i1 < next.length; i1++) {
          zz[i1] = next[i1];
        }
      } // end iterative_diff
    } // end periods

    // Overwritten on every call, so getObservationsLost reports only the latest compute.
    nlost = nobsd;
    nobsx = istdz - nlost * imiss;
    if (imiss == 1) {
      nobsx = Math.max(0, nobsx);
    }

    // When imiss is 1 the leading lost values are dropped; otherwise the result has the length of
    // z, with NaN in front.
    wdiff = new double[nobsx];
    for (i1 = next.length - nobsx; i1 < next.length; i1++) {
      wdiff[i1 - (next.length - nobsx)] = next[i1];
    }

    return wdiff;
  }

}
