package com.telvovio.stat;

/**
 * The basis functions of a UserBasisRegression.
 */
public interface RegressionBasis {

    /**
     * Returns the value of basis function j at x.
     *
     * @param j the number of the basis function, from 0
     * @param x the independent values
     * @return the value of the basis function
     */
    double basis(int j, double... x);
}
