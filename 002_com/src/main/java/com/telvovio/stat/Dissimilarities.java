package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.math.Matrix;

/**
 * Computes a distance matrix from rows or columns of a matrix.
 * 
 * <p>Class Dissimilarities contains methods to compute a distance matrix from
 * rows or columns of a matrix.  Methods available are Euclidean metric,
 * city block metric, maximum coordinate metric, Mahalanobis distance, cosine
 * of the angle between vectors, angle (in radians) between vectors,
 * correlation coefficient, absolute correlation coefficient, or a matrix of
 * counts of how many times coordinates of vectors agree.  Before the
 * distances are calculated, the rows or columns of the matrix can be scaled
 * in several ways.
 */
public class Dissimilarities implements java.io.Serializable, Cloneable {
    private static final int check = Messages.check(0);
    private static final long serialVersionUID = 4861802467963720094L;

    /** L2 distance method. */
    public static final int L2_NORM = 0;
    /** L1 distance method. */
    public static final int L1_NORM = 1;
    /** Maximum coordinates method. */
    public static final int INFINITY_NORM = 2;
    /** Mahalanobis distance method. */
    public static final int MAHALANOBIS = 3;
    /** Absolute cosine distance method. */
    public static final int ABS_COSINE = 4;
    /** Angle (in radians) between vectors. */
    public static final int ANGLE_IN_RADIANS = 5;
    /** Correlation coefficient distance method. */
    public static final int CORRELATION_COEFFICIENT = 6;
    /** Absolute correlation coefficient distance method. */
    public static final int ABS_CORRELATION_COEFFICIENT = 7;
    /** Exact matches distance method. */
    public static final int EXACT_MATCHES = 8;
    /** Scaling option: no scaling. */
    public static final int NO_SCALING = 0;
    /** Scaling option: standard deviation. */
    public static final int STD_DEV = 1;
    /** Scaling option: range (min to max) */
    public static final int RANGE = 2;

    /**
     * Error code set by the triangular solver when the system is
     * inconsistent; 0 if no such condition occurred.
     */
    private int errorCode = 0;

    /**
     * Distance matrix between observations of a matrix.
     */
    private double[][] distanceMatrix;
    /**
     * User data matrix to calculate distances from.
     */
    private double[][] x;
    /**
     * Array that contains user's index. The index ranges from 1 to the
     * size of the number of rows (iRow = 0) or the number of columns
     * (iRow = 1) of x.
     */
    private int[] indexArray;

    /** 
     * Thrown when computing distances with cosines, angles or correlation
     * coefficients and one of the observations has norm zero.
     */
    public static class ZeroNormException extends com.telvovio.IMSLException {
        private static final long serialVersionUID = 1021598580263564303L;
        // Constructor
        public ZeroNormException(int item) {
            // item is the one-based number of the observation.
            super("com.telvovio.stat", "Dissimilarities.ZeroNorm",
                  new Object[] { new Integer(item) });
        }
        
    } // ZeroNormException

   /** 
     * Thrown when a scale factor value is zero.
     */
    public static class ScaleFactorZeroException extends com.telvovio.IMSLException {
        private static final long serialVersionUID = -4567123316299394964L;
        // Constructor
        public ScaleFactorZeroException(int item) {
            // item is the zero-based position in the index list.
            super("com.telvovio.stat", "Dissimilarities.ScaleFactorZero",
                  new Object[] { new Integer(item) });
        }
        
    } // ScaleFactorZeroException

   /** 
     * Thrown by the Mahalanobis method when no variable has a positive
     * variance.
     */
    public static class NoPositiveVarianceException extends com.telvovio.IMSLException {
        private static final long serialVersionUID = 6570223128306315531L;
        // Constructor
        public NoPositiveVarianceException() {
            super("com.telvovio.stat", "Dissimilarities.NoPositiveVariance", null);
        }        
    } // NoPositiveVarianceException

    /**
     * Sets the type of distance method to use.
     * @param method the new method
     */
    public void setDistanceMethod(int method) {
	this.distanceMethod = method;
    } // setDistanceMethod
	
    /**
     * Gets the method being used.
     * @return the type of distance method currently being used
     */
    public int getDistanceMethod() {
	return this.distanceMethod;
    }

	
    /**
     * Sets the method for scaling distances.
     * @param scalingMethod the scaling option
     */
    public void setScalingOption(int scalingMethod) {
	this.distanceScale = scalingMethod;
    } // setScalingOption

    /**
     * Gets the method for scaling distances.
     * @return the type of scaling method currently being used
     */
    public int getScalingOption() {
	return this.distanceScale;
    }

    /**
     * Sets the option for whether to operate on the row or column of <code>x</code>.
     * If iRow is true, distances are computed between the rows of x.  If iRow is false,
     *  distances are computed between the columns of x.
     * @param iRow boolean indicator telling whether to operate on the row or column of <code>x</code>.
     */
    public void setRow(boolean iRow) {
	if (iRow) {
	    this.iRow = 1;
	} else {
	    this.iRow = 0;
	}
    } // setRow()

	
    /**
     * Returns true if rows are used for computing distances, and false if columns
     * are used.
     */
    public boolean getRow() {
	if (this.iRow == 1) {
	    return true;
	} else {
	    return false;
	}
    }

	
    /**
     * Sets the vector of indices that indicate which rows or columns of x are used in calculating
     * distances.
     * @param index int[]
     */
    public void setIndex(int[] index) {
	// indexSet stops compute from replacing this list with all coordinates. Entries are
	// zero-based.
	this.indexSet = true;
	this.indexArray = new int [index.length];
	System.arraycopy(index, 0, this.indexArray, 0, index.length);
    } // setIndex

	
    /**
     * Returns a copy of the index vector used for computing distances.
     */
    public int[] getIndex() {
	// Null until setIndex or compute has run.
	if (this.indexArray == null) {
	    throw new NullPointerException("The compute method must be invoked first before invoking the getIndex " +
					   "method.");
	}
	int[] tmp = new int [this.indexArray.length];
	System.arraycopy(this.indexArray, 0, tmp, 0, this.indexArray.length);
	return tmp;
    }

    /**
     * Constructs a Dissimilarities class instance from a user matrix and the
     * specified distance method and scaling option, and computes the distances.
     * @param xData 2D double array
     * @param method the distance method
     * @param scalingOption the scaling option
     * @param row whether to use the row or column of <code>x</code>
     * @throws ScaleFactorZeroException If a scale factor value is zero, a
     * ScaleFactorZeroException will be thrown.
     * @throws ZeroNormException if computing distances with cosines,
     * correlation coefficients, or angles, and one of the observations
     * has norm zero.
     * @throws NoPositiveVarianceException if, for the Mahalanobis method, no
     * variable has a positive variance.
     */
    public Dissimilarities(double[][] xData,
			   int method,
			   int scalingOption,
			   int row)  throws ScaleFactorZeroException,
					    ZeroNormException,
					    NoPositiveVarianceException {
	// Rows are copied, so later changes to xData do not reach this object.
	Matrix.checkMatrix(xData);
	this.x = new double [xData.length][];
	for (int i = 0; i < xData.length;i++) {
	    this.x[i] = new double [xData[i].length];
	    // Use a one-level deep clone
	    System.arraycopy(xData[i], 0, this.x[i], 0, xData[i].length);
	}
	this.distanceMethod = method;
	this.distanceScale = scalingOption;
	// row is 1 for distances between rows and 0 for distances between columns.
	this.iRow = row;
	// Call compute()
	this.compute();
    } // Constructor

    /**
     * Constructs a Dissimilarities class instance from a user matrix and the
     * specified distance method, scaling option and index, and computes the
     * distances.
     * @param xData 2D double array
     * @param method the distance method
     * @param scalingOption the scaling option
     * @param row Whether to use rows or columns of x
     * @param index the rows or columns of x used in calculating distances
     * @throws ScaleFactorZeroException If a scale factor value is zero, a
     * ScaleFactorZeroException will be thrown.
     * @throws ZeroNormException if computing distances with cosines,
     * correlation coefficients, or angles, and one of the observations
     * has norm zero.
     * @throws NoPositiveVarianceException if, for the Mahalanobis method, no
     * variable has a positive variance.
     */
    public Dissimilarities(double[][] xData,
			   int method,
			   int scalingOption,
			   int row,
			   int[] index)  throws ScaleFactorZeroException,
						ZeroNormException,
						NoPositiveVarianceException {
	Matrix.checkMatrix(xData);
	this.x = new double [xData.length][];
	for (int i = 0; i < xData.length;i++) {
	    this.x[i] = new double [xData[i].length];
	    // Use a one-level deep clone
	    System.arraycopy(xData[i], 0, this.x[i], 0, xData[i].length);
	}
	this.distanceMethod = method;
	this.distanceScale = scalingOption;
	this.iRow = row;
	this.indexSet = true;
	this.indexArray = new int [index.length];
	// Use a one-level deep clone
	System.arraycopy(index, 0, this.indexArray, 0, index.length);
	// Call compute()
	this.compute();
    } // Constructor

    /**
     * @param array the user data matrix
     */
    public Dissimilarities(double[][] array) {
	// Leaves L2_NORM, NO_SCALING and rows as settings. compute must run before the distance matrix
	// is read.
	Matrix.checkMatrix(array);
	this.x = new double [array.length][];
	for (int i = 0; i < array.length; i++) {
	    this.x[i] = new double [array[i].length];
	    // Use a one-level deep clone
	    System.arraycopy(array[i], 0, this.x[i], 0, array[i].length);
	}
    } // Constructor

    /*
     * The compute method sets up the arguments for the distance calculation
     * in <code>computeDistances</code>.
     */

    /**
     * Executes the algorithm for calculating distances.
     * @throws ScaleFactorZeroException If a scale factor value is zero, a
     * ScaleFactorZeroException will be thrown.
     * @throws ZeroNormException if computing distances with cosines,
     * correlation coefficients, or angles, and one of the observations
     * has norm zero.
     * @throws NoPositiveVarianceException if, for the Mahalanobis method, no
     * variable has a positive variance.
     * @see Dissimilarities
     */
    public void compute () throws ScaleFactorZeroException, 
				  ZeroNormException, 
				  NoPositiveVarianceException {
	int nrow, ip, nCp, dim;
	// Compute the dimensions of the user's data array
	nrow = this.x.length;       // # rows in user's data array
	ip = this.x[0].length;      // # columns in user's data array

	// Define the index vector for use in the main algorithm
	if (!this.indexSet) {
	    // no index given,
	    // then run through all observations in order
	    if (this.iRow == 1) {
		// For distances between rows the index selects columns, that is, coordinates.
		nCp = ip;
	    } else {
		nCp = nrow;
	    }
	    // Default index: every coordinate in order, zero-based like a user index.
	    this.indexArray = new int [nCp];
	    for (int i=0; i<nCp; i++) {
		this.indexArray[i] = i;
	    }
	}

	// Compute the length of the index array 
	nCp = this.indexArray.length;     
	
	// Compute the order of the distance matrix
	if (this.iRow == 1) {
	    // The matrix has one row and column per observation: per row of x when iRow is 1, per
	    // column otherwise.
	    dim = nrow;
	} else {
	    dim = ip;
	}

	//  Add 1 to the contents of this.indexArray, in a copy
	int[] oneBased = new int [this.indexArray.length];
	for (int i = 0; i < this.indexArray.length; i++) {
	    // Indices become one-based, the form computeDistances checks and uses. The stored
	    // array is left as it is, so getIndex afterwards returns zero-based values.
	    oneBased[i] = this.indexArray[i] + 1;
	}

	// Allocate memory for the distance matrix      
	this.distanceMatrix = new double[dim][dim];
	double[][] work = this.x;
	int[] index = oneBased;
	int method = this.distanceMethod;
	int irow = this.iRow;
	int scale = this.distanceScale;
	double[][] distanceMatrixTemp = this.distanceMatrix;
	int ldd = distanceMatrixTemp.length;

	// Carry out the main algorithm to calculate the distance matrix
	computeDistances(nrow, ip, work, nrow, nCp, index, method, irow, scale, distanceMatrixTemp, ldd);
    }

    /**
     * Gets the distance matrix.
     * @return the distance matrix 
     */
    public final double[][] getDistanceMatrix() {
        // Returns a row-by-row copy, so callers cannot alter the stored matrix.
        double[][] temp = new double[this.distanceMatrix.length][];
        for (int i = 0; i < this.distanceMatrix.length; i++) {
            temp[i] = new double[this.distanceMatrix[i].length];
            System.arraycopy(this.distanceMatrix[i], 0, temp[i], 0, this.distanceMatrix[i].length);
        }
	return temp;
    } // getDistanceMatrix ()


    /*
     * Checks the arguments, builds the index of coordinates and computes the
     * distance matrix of the n x p matrix x.
     */
    private void computeDistances(int n, int p, double[][] x, int ldx, 
				  int nCp, int[] idx,
				  int imeth, int irow, int iScalOpt, double[][] distmt, int ldd)
			throws ScaleFactorZeroException, ZeroNormException, NoPositiveVarianceException {
	int i;

	double[] rpd = new double [nCp];
	double[] rp = new double [nCp];
	// rps needs nCp entries for scale factors and 2 per observation for correlations. 2*n*p covers
	// both whichever way the data are turned.
	double[] rps = new double [2*n*p];
	double[][] rb = new double [nCp][nCp];
	int[] izrow = new int[nCp];
		
	// * Error Checking 
	if (n < 1) {
	    Messages.throwIllegalArgumentException("com.telvovio.stat", 
						   Dissimilarities.NPOS,
						   new Object[] { "x.length",
								  new Integer(n), 
								  new Integer(0) });
	} else {
	    if (irow == 0) {
		if (nCp < 1 || nCp > n) {
		    Messages.throwIllegalArgumentException("com.telvovio.stat", 
							   Dissimilarities.NIN, 
							   new Object[] { "indexArray.length",
									  new Integer(nCp), 
									  new Integer(1), 
									  new Integer(n) });
		} else {
		    if (idx[0] == 0) {
			for (i=1; i<=nCp; i++) {
			    izrow[i-1] = i;
			}
		    } else {
			for (i=1; i<=nCp; i++) {
			    // Indices arrive one-based here, so a valid entry lies in 1..n. The message
			    // reports it zero-based, as the caller gave it.
			    if (idx[i-1] < 1 || idx[i-1] > n) {
				Messages.throwIllegalArgumentException("com.telvovio.stat", 
								       IndexValue1, 
								       new Object [] { new Integer(i-1),
									      new Integer(idx[i-1]-1) });
			    }
			}
			System.arraycopy(idx, 0 , izrow, 0, nCp);
		    }
		} // nCp < 1 || nCp > n
	    } // irow = 0
	} // n < 1
	if (p < 1) {
	    Messages.throwIllegalArgumentException("com.telvovio.stat", 
						   Dissimilarities.NPOS, 
						   new Object[] { "x[0].length",
								  new Integer(p), 
								  new Integer(0) });
	} else {
	    if (irow == 1) {
		if (nCp < 1 || nCp > p) {
		    Messages.throwIllegalArgumentException("com.telvovio.stat", 
							   Dissimilarities.NIN, 
							   new Object[] { "indexArray.length",
									  new Integer(nCp), 
									  new Integer(1), 
									  new Integer(p) });
		} else {
		    if (idx[0] == 0) {
			for (i=1; i<=nCp; i++) {
			    izrow[i-1] = i;
			}
		    } else {
			for (i=1; i<=nCp; i++){
			    if (idx[i-1] < 1 || idx[i-1] > p) {
				Messages.throwIllegalArgumentException("com.telvovio.stat", 
								       IndexValue2, 
												    new Object[] { new Integer(i-1), 
						    new Integer(idx[i-1]-1) });
			    }
			}
			System.arraycopy(idx, 0, izrow, 0, nCp );
		    }
		}
	    }
	} // p < 1 
	if ((imeth < 0) || (imeth > 8)) {
	    // This is an error
	    Messages.throwIllegalArgumentException("com.telvovio.stat", 
						   Dissimilarities.NIN,
						   new Object[] { "distanceMethod", 
								  new Integer(imeth), 
								  new Integer (1), 
								  new Integer (8) });
	}
	// Only methods 0 to 2 use scaling; the other methods ignore the option, so it is not checked
	// for them.
	if (0<= imeth && imeth <= 2) {
	    if (iScalOpt < 0 || iScalOpt > 2) {
		Messages.throwIllegalArgumentException("com.telvovio.stat", 
						   Dissimilarities.ScaleOption,
						   new Object[] { new Integer(iScalOpt), 
								  new Integer(imeth) });
	    }
	}

	// Compute the distance matrix
	if (irow == 1) {
	    // Distances between rows are found by transposing, so rows become the columns
	    // fillDistanceMatrix compares, and n and p swap.
	    int n1 = n;
	    n = p;
	    p = n1;
	    double[][] tmpx = Matrix.transpose(x);
	    fillDistanceMatrix(n, p, tmpx, n, nCp, izrow, imeth, iScalOpt, distmt, ldd, rps, rpd, rp, rb);
	    Matrix.transpose(tmpx);
	} // irow == 1
	else {
	    fillDistanceMatrix(n, p, x, ldx, nCp, izrow, imeth, iScalOpt, distmt, ldd, rps, rpd, rp, rb);
	}
    } // computeDistances


   /*
    * Computes the distances between the p observations (columns) of x,
    * using the nCp coordinates (rows) listed one-based in idx.
    */
    private void fillDistanceMatrix(int n, int p, double[][] x, int ldx, int nCp, int[] idx,
				    int imeth, int iScalOpt, double[][] distmt, int ldd,
				    double[] rps, double[] rpd, double[] rp, double[][] rb)
			throws ScaleFactorZeroException, ZeroNormException, NoPositiveVarianceException {
	int[] ipvt = new int [1];
	int i, j, k, m, mn;
	double[] param = new double [5];
	double[] dpar = new double [4]; 
	double[] rbRow = new double [nCp];

	// For every method only entries above the diagonal are written; the diagonal and the lower
	// triangle keep the zeros they got when compute allocated the matrix.
	if (imeth <= 2) {
	    // Scale factors are reciprocals of each coordinate's standard deviation over the p
	    // observations, divisor p-1. Example: values 1, 2, 3 have mean 2, squared deviations
	    // summing to 2, and deviation sqrt(2/2) = 1.
	    if (iScalOpt == 1) {
		for (i=1; i<=nCp; i++) {
		    m = i-1;
		    mn = idx[m];
		    double temp = 0;
		    for (j=0; j<p; j++) {
			temp += x[mn-1][j];
		    }
		    double mean = temp/p;
		    temp = 0;
		    for (j=1; j<=p; j++) {
			double dev = x[mn-1][j-1] - mean;
			temp += dev * dev;
		    }
		    rps[m] = Math.sqrt(temp/(p-1));
		    if (rps[m] == 0.0) {
			// m is the zero-based position in the index list, not a row or column of x.
			throw new ScaleFactorZeroException(m);
		    }
		    rps[m] = 1.0/rps[m];
		}
	    } else {
		if (iScalOpt == 2) {
		    for (i=1; i<=nCp; i++) {
			m = i-1;
			double xmin = Double.MAX_VALUE;
			double xmax = -Double.MAX_VALUE;
			mn = idx[m];
			for (j=1; j<=p; j++) {
			    double dTmp = x[mn-1][j-1];
			    xmin = Math.min(xmin, dTmp);
			    xmax = Math.max(xmax, dTmp);
			}
			// Example: values 1, 4, 2 give range 3 and factor 1/3.
			rps[m] = xmax - xmin;
			if (rps[m] == 0.0) {
			    throw new ScaleFactorZeroException(m);
			}
			rps[m] = 1.0/rps[m];
		    }
		}
	    }
	    for (i=1; i<=p; i++) {   
		m = i-1;
		for (k=1; k<=nCp; k++) {
		    int m1 = k-1;
		    rpd[m1] = x[idx[m1]-1][m];
		}
		for (j=i+1; j<=p; j++) {
		    m = j-1;
		    for (k=1; k<=nCp; k++) {
			int m1 = k-1;
			rp[m1] = x[idx[m1]-1][m];
		    }
		    // rp becomes observation j minus observation i over the selected coordinates, then is
		    // scaled coordinate by coordinate. iamax returns a one-based position. Example: a
		    // difference of (3, -4) gives 5 for L2_NORM, 7 for L1_NORM and 4 for INFINITY_NORM.
		    com.telvovio.math.BLAS.axpy(nCp, -1.0, rpd, 0, 1, rp, 0, 1);
		    if (iScalOpt > 0) {
			for (k=0; k<nCp; k++) {
			    rp[k] *= rps[k];
			}
		    }
		    if (imeth == 0) {
			// Euclidean distance
			distmt[i-1][m] = com.telvovio.math.BLAS.nrm2(nCp, rp, 0, 1);
		    } else if (imeth == 1) {
			// City block distance
			distmt[i-1][m] = com.telvovio.math.BLAS.asum(nCp, rp, 0, 1);
		    } else {
			// Maximum coordinate distance
			distmt[i-1][m] = Math.abs(rp[com.telvovio.math.BLAS.iamax(nCp, rp, 0, 1) - 1]);
		    }
		}
	    } // for (i=1; i<=p; i++)
	} else if (imeth == 3) {
	    // Means of each selected coordinate over the p observations. The loop also clears rb
	    // column by column, so all of rb starts at zero.
	    for (i=1; i<=nCp; i++) {
		mn = i-1;
		rpd[mn] = 0;
		for (k=0; k<p; k++) {
		    rpd[mn] += x[idx[mn]-1][k];
		}
		rpd[mn] /= p; // mean
		for (k=0; k<nCp; k++) {
		    rb[k][mn] = 0.0;
		}
	    }
	    // rps holds the scale factors of the rows of R, which modified Givens rotations require.
	    // They start at 1 for an empty factor.
	    com.telvovio.math.BLAS.set(nCp, 1.0, rps, 1);
	    for (i=1; i<=p; i++) {
		mn = i-1;
		for (k=1; k<=nCp; k++) {
		    int m1 = k-1;
		    rp[m1] = x[idx[m1]-1][mn] - rpd[m1];
		}
		// rtemp is the weight of the incoming centred observation, 1 for each new one.
		double rtemp=1.;
		// Each rotation zeroes rp[j1] against the pivot of row j1 and applies the same transform
		// to the rest of that row and of rp. rotm works on a contiguous array, hence the copy of
		// the row into rbRow and back.
		for (j=1; j<=(nCp-1); j++) {
		    int j1 = j-1;  
		    dpar[0] = rps[j1];   
		    dpar[1] = rtemp;
		    dpar[2] = rb[j1][j1];
		    dpar[3] = rp[j1];
		    com.telvovio.math.BLAS.rotmg(dpar, param);
		    rps[j1] = dpar[0];    
		    rtemp = dpar[1];  
		    rb[j1][j1] = dpar[2]; 
		    //apply equiv transformation on rest of elems of row j
		    for (k=0; k<nCp-j; k++) {
			rbRow[k] = rb[j1][j1 + 1 + k];
		    }
		    com.telvovio.math.BLAS.rotm(nCp-j, rbRow, 0, 1, rp, j1+1, 1, param);
		    for (k=0; k<nCp-j; k++) {
			rb[j1][j1 + 1 + k] = rbRow[k];
		    }
		}
		// The last pivot has no entries to its right, so only the rotation itself is built.
		j = nCp;
		int j1 = j-1;
		dpar[0] = rps[j-1];
		dpar[1] = rtemp;
		dpar[2] = rb[j1][j1];
		dpar[3] = rp[j1];
		com.telvovio.math.BLAS.rotmg(dpar, param);
		rps[j1] = dpar[0];
		rtemp = dpar[1];     
		rb[j1][j1] = dpar[2];
	    }
	    //
	    // Check for zero pivots in r 
	    m = 0;
	    int kk = 1 ;  // set once the warning has been issued
	    // Multiplying row i by sqrt(rps[i]/(p-1)) turns the scaled factor into an upper triangular
	    // R whose R'R is the covariance matrix of the coordinates, with divisor p-1. sum is then
	    // diagonal entry mn of R'R, the variance of that coordinate.
	    for (i=1; i<=nCp; i++) {  // done for each row of the pxp matrix
		mn = i-1;
		for (k=0; k< nCp-i+1; k++) {
		    rb[mn][mn + k] = rb[mn][mn + k] * 
			Math.sqrt(rps[mn]/(p-1));
		}
		double sum = 0;
		for (k=1; k<=i; k++) {
		    int k1 = k-1;
		    sum += rb[k1][mn] * rb[k1][mn];
		}
		// Flags a coordinate whose pivot is tiny against its variance, so it is almost a
		// combination of earlier coordinates, or whose variance is tiny against its mean. Its row
		// and column of R are cleared, which also meets the rule checkTriangularZeros enforces.
		if (rb[mn][mn]*rb[mn][mn]  <= 1.0e-10*sum || 
		    sum <= 1.0e-10*Math.abs(rpd[mn])) {
		    m++;
		    // only the first linearly dependent variable is reported
		    if (kk == 1) {
			kk++;
			Warning.print(this, "com.telvovio.stat", VarLinearDependent, new Object[] { new Integer(i) });
		    }
		    for (k=0; k< nCp-i+1; k++) {
			rb[mn][mn + k] = 0.0;
		    }
		    for (k=1; k<=i; k++) {
			int k1 = k-1;
			rb[k1][mn] = 0;
		    }
		}
	    }
	    // Every coordinate was dropped, so no distance can be formed.
	    if (m == nCp) {
		throw new NoPositiveVarianceException();
	    }

	    // Transposing and then flattening row by row lays rb out column by column. triangularSolve
	    // indexes that layout as r[(i-1) + ldr*(j-1)].
	    double[][] transb = Matrix.transpose(rb);
	    double[] workspace = new double[nCp*nCp];

	    for (int a = 0;a < transb.length;a++) {
		for (int b = 0;b < transb[a].length;b++) {
		    workspace[a*nCp+b] = transb[a][b];
		}
	    }
	    // With nb = 0 nothing is solved. Job 3 only replaces the triangle by its inverse, in
	    // place, since r and inv are the same array. A zero pivot leaves a zero row and column in
	    // the result.
	    triangularSolve(nCp,
				     workspace, // the upper triangular matrix R
				     nCp,
				     0, // this is for B
				     workspace, // dummy value
				     nCp, // this is for B
				     3, // job code (1 = solve Rx = b; 2 = solve 
				        // R_t x = b; 3 and 4 also compute R-inverse)
				     ipvt, // rank of n x n matrix
				     workspace, // dummy for x
				     nCp, // this is for x
				     workspace,
				     nCp);
	    // Reading back row by row gives transb[a][b] = inverse(R)[b][a], so transb holds the
	    // transpose of R's inverse, which is lower triangular.
	    for (int a = 0;a < transb.length;a++) {
		for (int b = 0;b < transb[a].length;b++) {
		    transb[a][b] =  workspace[a*nCp+b];
		}
	    }


	    for (i=1; i<=p; i++){ 
		mn = i-1;
		for (k=1; k<=nCp; k++) {
		    int k1 = k-1;
		    rpd[k1] = x[idx[k1]-1][mn];
		}
		for (j=i+1; j<=p; j++) {
		    int j1 = j-1;           
		    for (k=1; k<=nCp; k++) {
			int k1 = k-1;
			rps[k1] = x[idx[k1]-1][j1] - rpd[k1];
		    }
		    // Computes rps = transb * rps in place. Running from the last row down, row k reads
		    // only entries 0..k-1, which are not yet overwritten. The norm of the result is
		    // sqrt(d' * inverse(R'R) * d), the Mahalanobis distance of the difference d.
		    for (k= nCp; k>=1; k--) {
			int k1 = k-1;
			double sum = 0;
			for (m=0; m<k; m++) {
			    sum += transb[k1][m] * rps[m];
			}
			rps[k1] = sum;
		    }
		    distmt[i-1][j-1] = com.telvovio.math.BLAS.nrm2(nCp, rps, 0, 1);
		}
	    }
	} else {
	    //
	    // Cosine, angles and correlations 
	    int nz = 0;
	    if (imeth == 4 || imeth == 5) {
		// Cosine and angle distance computation
		for (i=1; i<=p; i++) {
		    m = i-1;
		    for(j=1; j<=nCp; j++) {
			int j1 = j-1;
			rp[j1] = x[idx[j1]-1][m];
		    }    
		    // Norms of all observations come first; a zero norm throws with the one-based
		    // observation number.
		    rps[m] = com.telvovio.math.BLAS.nrm2(nCp, rp, 0, 1);
		    if (rps[m] == 0.0) {
			throw new ZeroNormException(i);
		    }
		}
		for (i=1; i<=p; i++) {
		    m = i-1;
		    for(j=1; j<=nCp; j++) {
			int j1 = j-1;
			rp[j1] = x[idx[j1]-1][m];
		    }
		    for (j=i+1; j<=p; j++) {
			int j1 = j-1;
			// rpd holds column j
			for (k=1; k<=nCp; k++) {
			    int k1 = k-1;
			    rpd[k1] = x[idx[k1]-1][j1];
			}
			// The cosine is taken in absolute value, so the angle for method 5 lies in [0, pi/2].
			// Example: (1,0) and (1,1) give 1/sqrt(2) = 0.7071 and an angle of pi/4 = 0.7854.
			distmt[i-1][j-1] = 
			    Math.abs(com.telvovio.math.BLAS.dot(nCp, rp, 0, rpd, 0)) / 
			    (rps[m]*rps[j1]);
			if (imeth == 5) {
			    distmt[i-1][j-1] = Math.acos(distmt[i-1][j-1]);
			}
		    } // for (j=i+1; j<=p; j++) {
		} // for (i=1; i<=p; i++)
	    } // if (imeth == 4 || imeth == 5) 
	    else {
		if (imeth == 6 || imeth == 7) {
		    // correlation matrix
		    for (i=1; i<=p; i++) {
			m = i-1;
			for (j=1; j<=nCp; j++) {
			    int j1 = j-1;
			    rp[j1] = x[idx[j1]-1][m];
			}
			// rps[p + m] holds the mean and rps[m] the norm of the centred observation. All norms
			// are found first, so a zero norm throws before any distance is written.
			rps[p + m] = (com.telvovio.math.BLAS.sum(nCp, rp, 0, 1)) / nCp;
			com.telvovio.math.BLAS.add(nCp, -rps[p+m], rp, 0, 1);
			rps[m] = com.telvovio.math.BLAS.nrm2(nCp, rp, 0, 1);
			// if rps[m] == 0, then throw error
			if(rps[m] == 0) {
			    throw new ZeroNormException(m+1);
			}
		    }
		    for (i=1; i<=p; i++) {
			m = i-1;
			for (k=1; k<=nCp; k++) {
			    int k1 = k-1;
			    rp[k1] = x[idx[k1]-1][m];
			}
			// Only rp is centred. Since the centred entries sum to zero, the dot with the raw rpd
			// equals the dot of both centred vectors. Example: (1,2,3) and (2,4,6) centre to
			// (-1,0,1) and (-2,0,2); the dot 4 over the norms sqrt(2)*sqrt(8) gives 1.
			com.telvovio.math.BLAS.add(nCp, -rps[p+m], rp, 0, 1);
			for (j=i+1; j<=p; j++) {
			    int j1 = j-1;
			    for (k=1; k<=nCp; k++) {
				int k1 = k-1;
				rpd[k1] = x[idx[k1]-1][j1];
			    }
			    distmt[i-1][j1] = com.telvovio.math.BLAS.dot(nCp, rp, 0, 1, rpd, 0, 1) / (rps[m] * rps[j1]); 
			    if (imeth == 7) {
				distmt[i-1][j-1] = Math.abs(distmt[i-1][j-1]);
			    }
			}
		    }
		} // if (imeth == 6 || imeth == 7) 
		else {
		    if (imeth == 8)  {  
			for (i=1; i<=p; i++) { 
			    for (j=i+1; j<=p; j++) {  
				nz = 0;
				for (k=1; k<=nCp; k++) {
				    int k1 = k-1;  
				    // Values are compared with ==, so NaN never matches and 0.0 matches -0.0. The
				    // entry is a count of agreeing coordinates, from 0 to nCp.
				    if (x[idx[k1]-1][i-1] == x[idx[k1]-1][j-1])
					++nz;           
				}
				distmt[i-1][j-1] = nz;                    
			    }
			}
		    } // EXACT_MATCHES
		    else {
			// Illegal method
			Messages.throwIllegalArgumentException("com.telvovio.stat", 
							       NIN,
							       new Object[] { "imeth", 
									      new Integer(imeth), 
									      new Integer(0), 
									      new Integer(8) });
		    }
		}
	    }
	} // if imeth <= 2
    } // fillDistanceMatrix

    /**
     * Solves R*X = B (job 1 or 3) or R'*X = B (job 2 or 4) for nb columns. R is upper triangular,
     * stored column by column with leading dimension ldr. Jobs 3 and 4 also write the inverse of R
     * to inv.
     */
    private void triangularSolve(int n, double[] r, int ldr, int nb, double[] b, int ldb, 
				 int job, int[] rank, double[] x, int ldx, double[] inv, int ldInv) {
	int i,j;
	int[] ier = new int [1];
	ier[0] = 1;
	checkDimensions(1, n, "n", ldr, "ldr", ier);
	int incr = 1;
	ier[0]++;
	ier[0]++;

	// a zero diagonal element requires the rest of its row to be zero
	checkTriangularZeros(n, r, ldr, ier);
    	rank[0] = 0;
	// Rank is the number of nonzero pivots; pivot i sits at r[(i-1) + ldr*(i-1)].
	for (i=1; i<= n; i++) {
	    if (r[i+ldr*(i-1)-1] != 0.0) {
		++rank[0];
	    }
	}
	
	for (j=1; j<= nb; j++) {
	    System.arraycopy(b, ldb*(j-1), x, ldx*(j-1), n);
	}

	if (job == 1 || job == 3) {
		
	    //
	    // solve R*X=B for X, R upper triangular.
	    //                   also invert R if job=3
		
	    if (rank[0] < n) {
		// Back substitution by columns. A zero pivot forces x_i to 0, and a nonzero b_i there
		// means no solution exists, reported as a warning. After dividing by the pivot, x_i times
		// column i of R is removed from the entries above.
		for (j=1; j<=nb; j++) {
		    for (i=n; i>=1; i--) {
			if (r[i+ldr*(i-1)-1]==0.0) {
			    if (x[(i + ldx*(j-1))-1] != 0.0) {
				errorCode = RtimesLnotEqualToB;
				Warning.print(this, "com.telvovio.stat",
					      Dissimilarities.ToleranceInconsistent,
					      new Object [] { new Integer(i), 
							      new Integer(j), 
							      new Double(x[ (i + ldx*(j-1)) -1 ])});
			    }
			    x[ (i + ldx*(j-1)-1) ] = 0.0;
			} else {
			    x[ i + ldx*(j-1) -1 ] /=  r[i+ldr*(i-1) -1];
			    double dtemp = -x[ i+ldx*(j-1)-1];
			    com.telvovio.math.BLAS.axpy(i-1, dtemp, r,ldr*(i-1),
				       incr, x, ldx*(j-1), incr);
			}
		    }
		}
	    } else {
		for (j=1; j<=nb; j++) {
		    com.telvovio.math.BLAS.trsv('U', // This is the 'uplo' parameter which designates the upper triangular
                                     // portion of A
                         'N', // no transpose
                         'N', // The matrix A is non-unit
                         n, // n for x-array and A-matrix
                         r, // The array containing the n x n matrix a
                         0, // The (starting) offset into the array a
                         ldr, // the 'l' dimension of a - may be > = n 
                         x,   // The source array for b[] and the destination array for the results
                         ldx*(j-1), // Starting offset into x[] (0-based)
                         1  // Stride through x[] (needed for vectors)
                         );
		}
	    } 
	} else if (job == 2 || job == 4) {
	    //
	    // solve R(trans)*X=B for X, R upper triangular.
	    //                   also invert R if job=4
	    if (rank[0] < n) {
		for (j=1; j<=nb; j++) {
		    // Forward substitution with R'. At a zero pivot the residual must be negligible
		    // against |b_i| plus the sum of |r_ki * x_k|, or the system is inconsistent. x_i is
		    // set to 0 either way.
		    for (i=1; i<=n; i++) {
			double dTmp = com.telvovio.math.BLAS.dot(i-1, r, ldr*(i-1), 1, x, ldx*(j-1), 1);
			dTmp = x[i+ldx*(j-1) -1] - dTmp;
			if (r[i+ldr*(i-1)-1]==0.0) {   
			    // if element is zero
			    double sum = 0.0;
			    sum = absProductSum(i-1, r, ldr*(i-1), 1, x, ldx*(j-1), 1);

			    sum = (Math.abs(x[i+ldx*(j-1)-1]) +sum)*4.440892098500626e-14;

			    if (Math.abs(dTmp) > sum){
				errorCode=RtimesXNotEqualToB;
				Warning.print(this,"com.telvovio.stat",
					      Dissimilarities.ToleranceInconsistent, 
					      new Object[] {new Integer(i), 
							    new Integer(j)}); 
			    }
			    x[ (i + ldx*(j-1)) -1] = 0.0;
			} else { // if elt of r is nonzero
			    x[ (i + ldx*(j-1)) -1] = dTmp/
				r[ (i +ldr*(i-1) ) -1];
			}
		    }
		}
	    } // if zero elements in r
	    else {  // no zeros in r, calls Blas directly
		for (j=1; j<=nb; j++) {
		    com.telvovio.math.BLAS.trsv('U', // UPLO parameter designates the upper triangular portion of A
                         'T', // (transpose), Solve for X in A'*X = B
                         'N', // The matrix A is non-unit
                         n, // n for x-array and A-matrix
                         r, // The array containing the n x n matrix a
                         0, // The (starting) offset into the array a
                         ldr, // the 'l' dimension of a - may be > = n 
                         x,   // The source array for b[] and the destination array for the results
                         ldx*(j-1),
                         1  // Stride through x[] (needed for vectors)
                         );
		    
		}
	    } // if rank < n for loop
		
	} // job = 2 or 4

	if (job == 3 || job == 4) {
	    //
	    // return r-inverse in triangular matrix
	    for (j=1; j<= n; j++) {
		// Copies the upper triangle, j entries of column j. When inv and r are the same array this
		// is a copy onto itself.
		System.arraycopy(r, ldr*(j-1), inv, ldInv*(j-1), j);
	    }
	    //
	    for (j=1; j<= n; j++) {
		// A zero pivot clears column j down to the diagonal and row j to its right, so the result
		// has zeros there.
		if (inv[j + ldInv*(j-1) -1] == 0.0) {
		    com.telvovio.math.BLAS.set(j, 0.0, inv,
			      ldInv*(j-1), 1);
		    com.telvovio.math.BLAS.set(n-j,0.0, inv,
			      ldInv*j +j-1,ldInv);

		} else {
		    // Pivot j is inverted and the entries above it are scaled by minus the reciprocal. The
		    // rank-one update and row scaling then carry this step into the columns right of j.
		    // Example: R = [[a, b], [0, c]] becomes [[1/a, -b/(a*c)], [0, 1/c]].
		    inv[j+ldInv*(j-1)-1] = 1.0/inv[j + ldInv*(j-1)-1];
		    double dtemp = -inv[j+ldInv*(j-1)-1];
		    com.telvovio.math.BLAS.scal(j-1, dtemp, inv,
			      ldInv*(j-1), incr);
		    if (j < n) {
			com.telvovio.math.BLAS.ger(j-1, n-j, 1.0, inv,
			    ldInv*(j-1), incr, inv,
			    j + ldInv*j -1, ldInv, inv,
			    ldInv*j, ldInv);
			com.telvovio.math.BLAS.scal(n-j,
                     inv[j + ldInv*(j-1)-1],
                     inv,
                     j + ldInv*j -1,
				 ldInv
				 );
		    }
		}
	    }
	    // zero out lower triangular part

	    for (j=1;j<= n-1; j++) {
		// Clears the n-j entries below pivot j.
		com.telvovio.math.BLAS.set(n-j, 0.0, inv, j+1+ldInv*(j-1) -1, 1);
	    }        
	}
	return;
    } //triangularSolve

    /**
     * Sum of |x_i * y_i| over n pairs with BLAS-style strides; a negative stride starts from the
     * far end. Positions are counted from one, hence offX - 1.
     */
    private double absProductSum(int n, double[] x, int offX, int stepX, double y[], int offY, int stepY){
        double temp = 0.0; 
        if(n > 0){
            if(stepX == 1 && stepY == 1){
                for(int i=1;i<=n;i++){
            	    temp += Math.abs((x[(offX-1)+i] * y[(offY-1)+i]));
                }
            }else{
                int ix = 1;
                int iy = 1;
                if(stepX < 0){
            	    ix = (-n+1)*stepX+1;
                }
                if(stepY < 0){
            	    iy = (-n+1)*stepY+1;
                }
                for(int i=1;i<=n;i++){
            	    temp += Math.abs((x[(offX-1)+ix] * y[(offY-1)+iy]));
            	    ix += stepX;
            	    iy += stepY;
                }
            }
        }
        return temp;
    } // absProductSum 

    /**
     * Throws if a zero pivot has a nonzero entry to its right in the same row; triangularSolve
     * relies on such rows being empty.
     */
    private void checkTriangularZeros(int n, double[] r,  int ldr, int[] ierr) {
	for (int i=1; i<=n; i++) {
	    if (r[i+ldr*(i-1) -1] == 0.0) {
		for (int j=i+1; j<=n; j++) {
		    if (r[i+ldr*(j-1)-1] != 0.0) {
			Messages.throwIllegalArgumentException("com.telvovio.stat", 
							       RmnElmntsNotZero,
							       new Object[] { new Integer(i-1),
									      new Integer(j-1),
									      new Double(r[i+ldr*(i-1)-1]),
									      new Double(r[i+ldr*(j-1)-1]) });
			// 	(note: throws exception)
							   
		    } // if (r[i+ldr*(j-1)-1] != 0.0)
		} // for j
	    } // if (r[i+ldr*(i-1) -1] == 0.0)
	} // for i
	ierr[0]++;

    } // checkTriangularZeros

    private void checkDimensions(int elementSize, int n, String nName, 
				 int ld, String ldName, int[] ier) {
	if (nName.charAt(0) == '*') {
	    ier[0]++;
	    ier[0]++;
	    if (ld >= 1) {
		ier[0]++;
	    } else {
		ier[0]++;
	    }
	} else {
	    ier[0]++;
	    ier[0]++;    
	    if (ld >= 1) {
		ier[0]++;
	    } else {
		ier[0]++;
	    }   
	} 
    } // checkDimensions


    /**
     * Type of distance method to use.
     */
    private int distanceMethod = L2_NORM;
    /**
     * Type of scaling method use.
     */
    private int distanceScale = NO_SCALING;
    /**
     * Indicates whether distances are computed between rows (1) or columns (0).
     */
    private int iRow = 1;
    private static final String NPOS = 
    "NotLargeEnough";
    private static final String NIN = 
    "GreaterEqual"; 
    
    private static final String RmnElmntsNotZero =
    "KalmanFilter.RmnElmntsNotZero";

    private static final String IndexValue1 = 
    "Dissimilarities.IndexValue1";
    
    private static final String IndexValue2 = 
    "Dissimilarities.IndexValue2";
 
   private static final String ScaleOption =
    "Dissimilarities.ScaleOption";
        
   private static final String ToleranceInconsistent =
    "KalmanFilter.ToleranceInconsistent";

   private static final String VarLinearDependent =
    "Dissimilarities.VarLinearDependent";

    /**
     * Whether the index vector was supplied by the user.
     */
    private boolean indexSet = false;
	
    /**
     * Error code for an inconsistent system R*X = B.
     */
    private static final int RtimesLnotEqualToB = 11058;
    /**
     * Error code for an inconsistent system R'*X = B.
     */
    private static final int RtimesXNotEqualToB = 11059;

} // End of class
