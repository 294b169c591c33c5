package com.telvovio.stat;

import java.io.Serializable;

/**
 * The <tt>ProbabilityDistribution</tt> interface defines the requirements of an 
 * IMSL probability distribution.
 */

public interface ProbabilityDistribution extends Distribution, Serializable {

    /**
     * Computes probabilities of the distribution
     *
     * @param x  a <tt>double[]</tt> of points at which the probabilities
     *            are computed.
     * @param parameters Each class that implements the 
     * <tt>ProbabilityDistribution</tt> interface determines the contents 
     * of this <tt>Object[]</tt>.
     *
     * @return a <tt>double[]</tt> of probabilities computed from the 
     * probability distribution for each point in the input x array.
     *
     */
    public double[] eval(double[] x, Object[] parameters)  ;

    /**
     * Computes a probability of the distribution.
     *
     * @param x  a scalar at which the probability is computed.
     * @param parameters Each class that implements the 
     * <tt>ProbabilityDistribution</tt> interface determines the contents 
     * of this <tt>Object[]</tt>.
     *
     * @return The probability computed from the distribution for input x. 
     *
     */
    public double eval(double x, Object[] parameters);

    /**
    * Returns the parameters for the distribution. These may differ from the
    * parameters specified in the eval methods if the particular
    * implementation of the <tt>ProbabilityDistribution</tt> interface
    * computes parameter estimates.
    *
    * @return an <tt>Object[]</tt> containing the parameters for the 
    * ProbabilityDistribution.
    */
    public Object[] getParameters();
}
