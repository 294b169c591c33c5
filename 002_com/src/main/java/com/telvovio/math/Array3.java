package com.telvovio.math;

/** 
 * This class is a utility class for 
  * 3-dimensional index operations on a 1-dimensional array.
  */
public final class Array3 {
   private static final int check =  com.telvovio.Messages.check(0);
    private double[] values;
    private int dim1;
    private int dim2;

    /**
     * dim1 is the row length and dim3 the rows per page, so one page holds dim1*dim3 values. The
     * array is kept, not copied.
     */
    public Array3(double[] values, int dim1, int dim3){
	this.values = values;
	this.dim1    = dim1;
	this.dim2   = dim1*dim3;
    }

    final public double get(int page, int row, int col){
	// For example, with dim1 4 and dim3 3, (1,2,3) maps to 12+8+3 = 23.
	return values[page*dim2+row*dim1+col];
    }

    final public void set(int page, int row, int col, double x){
	values[page*dim2+row*dim1+col] = x;
    }
    final public void plusEqual(int page, int row, int col, double x){
	values[page*dim2+row*dim1+col] += x;
    }
}
