package com.telvovio.chart;

import com.telvovio.Messages;
import com.telvovio.math.Spline;

/**
 * The ChartSpline class wraps a {@link Spline} as a generic function
 * that can be passed into the Axis.setProportional method.
 * 
 */
public class ChartSpline implements ChartFunction {

  private static final int check = Messages.check(0);

  private Spline spline;
  private int ideriv;

  public ChartSpline(Spline spline) {
    this(spline, 0);
  }

  /**
   * Create a ChartSpline function object.
   * @param spline  spline
   * @param ideriv  order of the derivative to evaluate
   */
  public ChartSpline(Spline spline, int ideriv) {
    // An ideriv of 0 evaluates the spline itself, and 1 gives its first derivative.
    this.spline = spline;
    this.ideriv = ideriv;
  }

  /**
   * Compute the derivative of order ideriv of the spline at x.
   * @param x double value
   * @return double
   */
  public double f(double x) {
    return spline.derivative(x, ideriv);
  }
}
