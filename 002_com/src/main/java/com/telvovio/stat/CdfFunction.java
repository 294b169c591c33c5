package com.telvovio.stat;

/**
 * A cumulative distribution function (CDF) is a functional representation of 
 * a probabilistic distribution of a random variable's expected outcomes.
 * <p>
 * Interface {@code CdfFunction} supplies the method {@code cdf} to construct
 * a <em>custom</em> cumulative distribution function.</p>
 *
 */
public interface CdfFunction {

    /**
     * Determines the cumulative probability of the cumulative distribution function, {@code F(x)} of x.
     */
    public double cdf(double x); 
}
