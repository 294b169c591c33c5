package com.telvovio.chart3d;

import com.telvovio.Messages;

/**
 * Class Nice contains methods and fields that compute nicely rounded chart
 * axis ranges and numbers of intervals.
 */
public class Nice
{
  private static final int check = Messages.check(0);

  private static final double log10 = Math.log(10.);

  private double rangeMin, rangeMax; // axis range
  private double scale; // scale factor
  private int minN = 3, maxN = 10, targetN = 6; // target range of number of intervals

  // best solution found
  public double bestA;
  public double bestB;
  public int bestN;

  // if the min and max axis values are both less than zero, then the
  // range is labelled by taking its negative and reversing the range
  private boolean isNegative = false;

  private boolean isDirty;

  /**
   * Class constructor -- takes a,b from Range. If Range(0) = Range(1) then the
   * original range is expanded to +- 50% of the original value and then proceeds
   * as normal (we sort a and b also to be safe).
   *
   * @param rangeMin the minimum of the range
   * @param rangeMax the maximum of the range
   */
  public Nice(double rangeMin, double rangeMax)
  {
    // A range that is all negative is mirrored to positive, solved, and mirrored back in
    // compute(). For example, (-8,-2) becomes (2,8).
    if(rangeMin < 0.0 && rangeMax < 0.0)
    {
      double temp = -rangeMin;
      rangeMin = -rangeMax;
      rangeMax = temp;
      isNegative = true;
    }

    // A zero-width range is widened: 0 gives [0,1], and x gives [0.5x,1.5x], so 4 gives [2,6].
    if(rangeMin == rangeMax)
    {
      if(rangeMin == 0.0)
      {
        this.rangeMin = 0.0;
        this.rangeMax = 1.0;
      }
      else
      {
        this.rangeMin = 0.5 * rangeMin;
        this.rangeMax = 1.5 * rangeMin;
      }
    }
    else if(rangeMin < rangeMax)
    {
      this.rangeMin = rangeMin;
      this.rangeMax = rangeMax;
    }
    else
    {
      // Reversed bounds are swapped, so rangeMin < rangeMax always holds from here on.
      this.rangeMin = rangeMax;
      this.rangeMax = rangeMin;
    }

    scale();
    isDirty = true;
  }

  /**
   * Force the number of intervals, n, to be the value specified.
   *
   * @param n the number of intervals to use
   */
  public void setN(int n)
  {
    // Pins the search to exactly n intervals.
    maxN = n;
    minN = maxN;
    bestN = maxN;
    isDirty = true;
  }

  /**
   * Get optimal left axis value.
   *
   * @returns The optimal left axis value.
   */
  public double getBestA()
  {
    if(isDirty)
    {
      compute();
    }
    // Best values are kept in scaled units and converted back here.
    return bestA*scale;
  }

  /**
   * Get optimal right axis value.
   *
   * @returns The optimal right axis value.
   */
  public double getBestB()
  {
    if(isDirty)
    {
      compute();
    }
    return bestB*scale;
  }

  /**
   * Get the number of intervals.
   *
   * @returns bestN -- The optimum number of intervals
   */
  public int getBestN()
  {
    if(isDirty)
    {
      compute();
    }
    return bestN;
  }

  /**
   * Set the target number of tick marks to use on the axis.
   *
   * @param n the target number of ticks
   */
  public void setTargetN(int n)
  {
    targetN = n;
    isDirty = true;
  }

  /**
   * Set the minimum number of intervals to use in the axis range.
   *
   * @param n the minimum number of intervals allowed
   */
  public void setMinN(int n)
  {
    minN = n;
    isDirty = true;
  }

  /**
   * Set the maximum number of intervals to use in the axis range.
   *
   * @param n the maximum number of intervals allowed
   */
  public void setMaxN(int n)
  {
    maxN = n;
    isDirty = true;
  }

  /**
   * Scale the axis dimensions by powers of 10. The intent is to create a scale
   * factor so that rangeMin and rangeMax are both of order 1 while keeping rangeMin
   * and rangeMax positive and of the same magnitude.
   */
  private void scale()
  {
    // A zero end gives MIN_VALUE, so the other end sets the power. For example, 25..730 gives m=1
    // and M=2, so scale=100 and the range becomes 0.25..7.3.
    int m = (rangeMin == 0) ? Integer.MIN_VALUE : (int) (Math.log(Math.abs(rangeMin)) / log10);
    int M = (rangeMax == 0) ? Integer.MIN_VALUE : (int) (Math.log(Math.abs(rangeMax)) / log10);

    int magnitude = Math.max(m, M);
    scale = Math.pow(10.0, magnitude);

    rangeMin /= scale;
    rangeMax /= scale;
  }

  /**
   * This function computes the 'best' left and right axis labelling. It also
   * computes the best number of intervals.
   */
  private void compute()
  {
    double a, b, d;
    double bestScore = Double.MAX_VALUE;

    // create the range for 'a'
    double N;
    int nA, nB;
    // Candidates are in tenths, with a from -10.0 (or 0) up to floor(10*rangeMin)/10, and b from
    // ceil(10*rangeMax)/10 up to 10.0. So [a,b] always covers the range. For 0.25..7.3, a runs 0.0
    // to 0.2 and b runs 7.3 to 10.0.
    if(rangeMin < 0.0)
    {
      nA = -100;
      nB = (int) Math.floor(10.0 * rangeMin);
    }
    else
    {
      nB = (int) Math.floor(10.0 * rangeMin);
      nA = 0;
    }

    // create range for 'b'
    int kA = (int) Math.ceil(10.0 * rangeMax);
    int kB = 100;

    // do the loop looking for best axis label
    for(N=minN; N<=maxN; N++)
    {
      for(a=nA; a<=nB; a++)
      {
        for(b=kA; b<=kB; b++)
        {
          // Passing the current best lets score() stop early. A strictly lower score wins, so ties
          // keep the earlier candidate.
          d = score(.1 * a, .1 * b, (int)N, bestScore);
          if(d < bestScore)
          {
            this.bestA = .1 * a;
            this.bestB = .1 * b;
            this.bestN = (int) N;
            bestScore = d;
          }
        }
      }
    }

    // if the axis range was reversed, change to a negative range
    if(isNegative)
    {
      double swap = bestA;
      bestA = -bestB;
      bestB = -swap;
    }

    // Results stay valid until a setter changes the inputs.
    isDirty = false;
  }

  /**
   * This function computes the 'score' of a particular axis range based on the
   * number of decimal places needed for the labelling and the number of tic marks
   * the range has.
   */
  private double score(double a, double b, int N, double bestScore)
  {
    double score = 0.0;
    double h = (b - a) / N;

    // Lower is better. The terms are the width relative to the data range times 4, 0.4 per
    // interval away from targetN, and the label lengths of a, b and the step h.
    score += 4.0 * Math.abs(b - a) / Math.abs(rangeMax - rangeMin);
    // Every term is non-negative, so once over the best, a candidate cannot win.
    if(score > bestScore)
    {
      return score;
    }

    score += 0.4 * Math.abs(N - targetN);
    if(score > bestScore)
    {
      return score;
    }

    score += stringScore(a);
    if(score > bestScore)
    {
      return score;
    }

    score += stringScore(b);
    if(score > bestScore)
    {
      return score;
    }

    score += stringScore(h);
    if(score > bestScore)
    {
      return score;
    }

    return score;
  }

  /**
   * This function makes sure the decimal place labelling is not too complex.
   */
  private double stringScore(double q)
  {
    // Returns the index of the last character of Double.toString that is not a trailing zero.
    // "0.5" gives 2, "0.25" gives 3, and "1.0" gives 1.
    String s = Double.toString(q);

    // look for a zero at the end of the number indicating a more simple number
    int len = s.length();
    int i = len-1;
    while(s.charAt(i) == '0')
    {
      i--;
    }

    return i;
  }
}
