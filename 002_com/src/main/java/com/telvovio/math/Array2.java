package com.telvovio.math;

/** This class is a utility class for 
  * 2-dimensional index operations on a 1-dimensional array.
  */
public final class Array2 {
   private static final int check =  com.telvovio.Messages.check(0);
    private double[] values;
    private int dim;

    /**
     * Values are stored row by row, and dim is the row length. The array is kept, not copied, so
     * set and plusEqual write into the caller's array.
     */
    public Array2(double[] values, int dim){
	this.values = values;
	this.dim    = dim;
    }

    final public double get(int row, int col){
	// For example, with dim 3, (1,2) maps to index 5.
	return values[row*dim+col];
    }

    final public void set(int row, int col, double x){
	values[row*dim+col] = x;
    }
    final public void plusEqual(int row, int col, double x){
	values[row*dim+col] += x;
    }
    final public void overEqual(int row, int col, double x){
	values[row*dim+col] /= x;
    }
}
