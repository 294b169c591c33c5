package com.telvovio.stat;

/**
 * A sequence of points in the unit hypercube, such as a quasi-random
 * (low-discrepancy) sequence.
 */
public interface RandomSequence {

    /**
     * Returns the dimension of the points.
     * @return the dimension of the sequence
     */
    int getDimension();

    /**
     * Returns the next point of the sequence.
     * @return an array of length <code>getDimension()</code> with entries in [0,1)
     */
    double[] nextPoint();

    /**
     * Returns the next value of a one-dimensional view of the sequence.
     * @return a value in [0,1)
     */
    double nextDouble();
}
