/*
 * Declares one contract whose eval method maps a double array to another double array.
 */
package com.telvovio.stat;

public interface Distribution {
  public double[] eval(double[] m);
}
