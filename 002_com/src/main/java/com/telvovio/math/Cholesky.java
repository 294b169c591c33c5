package com.telvovio.math;

import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;

/**
 * Cholesky factorization A = L·Lᵀ of a symmetric positive definite matrix.
 */
public class Cholesky {

    private final double[][] r;

    /**
     * Factors a symmetric positive definite matrix.
     *
     * @param a the matrix to factor
     */
    public Cholesky(double[][] a) {
        r = new CholeskyDecomposition(MatrixUtils.createRealMatrix(a)).getL().getData();
    }

    /**
     * Returns the lower triangular factor L, with A = L·Lᵀ, as a full square array.
     */
    public double[][] getR() {
        double[][] copy = new double[r.length][];
        for (int i = 0; i < r.length; i++) copy[i] = r[i].clone();
        return copy;
    }
}
