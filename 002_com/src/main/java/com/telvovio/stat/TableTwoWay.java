package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.math.BLAS;

import java.io.Serializable;

/**
 * Generates a two-way frequency table from two data sets.
 * 
 * 
 */
public class TableTwoWay implements Serializable, Cloneable {
	private static final int check = Messages.check(0);

	private static final long serialVersionUID = -7425749030256908047L;
	/**
	 * These are at least 1 after construction.
	 */
	private int xIntervals, yIntervals; // number of bins
	/**
	 * These are private copies of equal length and contain no NaN.
	 */
	private double xData[], yData[]; // data for inputs 1 and 2

	// Define several constants to avoid numerical discrepancies
	private static final double EPSILON_LARGE = 2.220446049250313E-16;
	/**
	 * Multiplying an upper edge by EPS widens it by about one unit in the last place, so a value
	 * that lands on the edge after rounding is counted in the lower bin rather than the next one.
	 */
	private static final double EPS = (1. + EPSILON_LARGE);

	private static final int CUTPOINTS = 1, CLASS_MARKS = 2;

	/**
	 * TableTwoWay constructor.
	 * <p>
	 * A <code>TableTwoWay</code> object is used to compute a two-way frequency
	 * table from two sets of data.
	 * 
	 * @param   x data for the first independent variable.
	 * @param   xIntervals the number of intervals for discretizing the values of
	 *          the x data.
	 * @param   y data for the second independent variable.
	 * @param   yIntervals the number of intervals for discretizing the values of
	 *          the y data.
	 */
	public TableTwoWay(double[] x, int xIntervals, double[] y, int yIntervals) {
		this.xIntervals = xIntervals;
		this.yIntervals = yIntervals;
		if (x.length > 0) {
			for (int i = 0; i < x.length; i++) {
				// NaN is rejected first, and the error reports the first offending index. A NaN
				// would fail every comparison and could never be placed in a bin.
				if (Double.isNaN(x[i])) {
					Messages.throwIllegalArgumentException("com.telvovio.stat", "ContainsNaN",
							new Object[] { new String("X"), new Integer(i) });
				}
			}
		}
		if (y.length > 0) {
			for (int i = 0; i < y.length; i++) {
				if (Double.isNaN(y[i])) {
					Messages.throwIllegalArgumentException("com.telvovio.stat", "ContainsNaN",
							new Object[] { new String("Y"), new Integer(i) });
				}
			}
		}
		// Entries are paired by position, so both data sets must have the same length.
		if (x.length != y.length) {
			Messages.throwIllegalArgumentException("com.telvovio.stat", "NotEqual",
					new Object[] { new String("y.length"), new Integer(y.length), new Integer(x.length) });
		}
		// Every table needs at least one bin per variable. The binning methods raise this limit
		// further.
		if (xIntervals < 1) {
			Messages.throwIllegalArgumentException("com.telvovio.stat", "TableTwoWay.IncreaseIntervals",
					new Object[] { new String("xIntervals"), new Integer(xIntervals) });
		}

		if (yIntervals < 1) {
			Messages.throwIllegalArgumentException("com.telvovio.stat", "TableTwoWay.IncreaseIntervals",
					new Object[] { new String("yIntervals"), new Integer(yIntervals) });
		}
		// The input arrays are copied, so later changes by the caller do not alter the table.
		xData = new double[x.length];
		System.arraycopy(x, 0, xData, 0, x.length);
		yData = new double[y.length];
		System.arraycopy(y, 0, yData, 0, y.length);
	}

	/**
	 * Returns the minimum value of the first data set of a
	 * <code>TwoWayTable</code> object.
	 * <p>
	 * 
	 * @return The minimum value of the first data set of a
	 *          <code>TwoWayTable</code> object.
	 */

	public double getMinimumX() {
		// BLAS.ismin returns a 1-based index, hence the -1.
		int ismin = BLAS.ismin(xData.length, xData, 0, 1);
		return xData[ismin - 1];
	}

	/**
	 * Returns the minimum value of the second data set of a
	 * <code>TwoWayTable</code> object.
	 * <p>
	 * 
	 * @return The minimum value of the second data set of a
	 *          <code>TwoWayTable</code> object.
	 */

	public double getMinimumY() {
		int ismin = BLAS.ismin(yData.length, yData, 0, 1);
		return yData[ismin - 1];
	}

	/**
	 * Returns the maximum value of the first data set of a
	 * <code>TwoWayTable</code> object.
	 * <p>
	 * 
	 * @return The maximum value of the first data set of a
	 *          <code>TwoWayTable</code> object.
	 */

	public double getMaximumX() {
		// BLAS.ismax returns a 1-based index, hence the -1.
		int ismax = BLAS.ismax(xData.length, xData, 0, 1);
		return xData[ismax - 1];
	}

	/**
	 * Returns the maximum value of the second data set of a
	 * <code>TwoWayTable</code> object.
	 * <p>
	 * 
	 * @return The maximum value of the second data set of a
	 *          <code>TwoWayTable</code> object.
	 */

	public double getMaximumY() {
		int ismax = BLAS.ismax(yData.length, yData, 0, 1);
		return yData[ismax - 1];
	}

	/**
	 * Returns a two-way frequency table from two data sets.
	 * <p>
	 * The range of data values is divided into the indicated number of
	 * intervals. There are n1*n2 categories, where n1 is xIntervals and n2 is
	 * yIntervals. The first and second data set is partitioned into 1,n1 and
	 * 1,n2 ranges.
	 * <p>
	 * 
	 * @return The two-way frequency table.
	 */

	public double[][] getFrequencyTable() {
		int xBin = 0;
		int yBin = 0;
		double[][] frequencyMatrix = new double[xIntervals][yIntervals]; // define
																																			// the
																																			// output
																																			// matrix
		for (int i = 0; i < xIntervals; i++) {
			for (int j = 0; j < yIntervals; j++) {
				frequencyMatrix[i][j] = 0.0;
			}
		}
		double xMarks[] = new double[xIntervals]; // define the output arrays for
																							// the midpoints
		double yMarks[] = new double[yIntervals];
		double minimumX = getMinimumX();
		double maximumX = getMaximumX();
		double minimumY = getMinimumY();
		double maximumY = getMaximumY();
		// Bin k covers ((k-1)*width, k*width] measured from the minimum, and the minimum itself
		// goes into bin 1. For example, min 0, max 10 and 5 intervals give a width of 2, so 4 goes
		// to bin 2 and 10 goes to bin 5.
		double xWidth = (maximumX - minimumX) / xIntervals;
		double yWidth = (maximumY - minimumY) / yIntervals;
		int notFound = 1;

		for (int i = 1; i <= xData.length; i++) {
			double xArrIJ = xData[i - 1] - minimumX;
			for (int k = 1; k <= xIntervals - 1; k++) {
				if (k == 1) {
					if (xArrIJ <= xWidth * EPS) {
						xBin = 1;
						notFound = 0;
						break;
					}
				} else if (xArrIJ > (k - 1) * xWidth && xArrIJ <= k * xWidth * EPS) {
					xBin = k;
					notFound = 0;
					break;
				}
			}

			// No edge matched, either because the value lies past the last inner edge or because
			// xIntervals is 1 and the loop never ran. The value goes to the last bin.
			if (notFound != 0) {
				xBin = xIntervals;
			} else {
				// The flag is reset after a hit so that the y search below starts from "not found"
				// again.
				notFound = 1;
			}

			double yArrIJ = yData[i - 1] - minimumY;
			for (int m = 1; m <= yIntervals - 1; m++) {
				if (m == 1) {
					if (yArrIJ <= yWidth * EPS) {
						yBin = 1;
						notFound = 0;
						break;
					}
				} else if (yArrIJ > (m - 1) * yWidth && yArrIJ <= m * yWidth * EPS) {
					yBin = m;
					notFound = 0;
					break;
				}
			}
			if (notFound != 0) {
				yBin = yIntervals;
			} else {
				notFound = 1;
			}
			// Bin numbers are 1-based, so they are shifted to index the matrix.
			frequencyMatrix[xBin - 1][yBin - 1] = frequencyMatrix[xBin - 1][yBin - 1] + 1;
		}
		for (int i = 1; i <= xIntervals; i++) {
			xMarks[i - 1] = minimumX + xWidth * ((i - 1) + 0.5);
		}
		for (int j = 1; j <= yIntervals; j++) {
			yMarks[j - 1] = minimumY + yWidth * ((j - 1) + 0.5);
		}
		return frequencyMatrix;
	}

	/**
	 * Returns a two-way frequency table using cutpoints.
	 * <p>
	 * User defined cutpoints are used to generate a frequency table. The bin
	 * for x (i) and the bin for y (j) are both used to identify an element in
	 * the table.
	 * <p>
	 * 
	 * @param xCutpoints is a <code>double[]</code> array of length
	 *          xIntervals-1 that specifies the cutpoints used to determine the
	 *          bins for counting observations of data set x.
	 * @param yCutpoints is a <code>double[]</code> array of length
	 *          yIntervals-1 that specifies the cutpoints used to determine the
	 *          bins for counting observations of data set y.
	 * 
	 * @return The two-way frequency table.
	 */

	public double[][] getFrequencyTableUsingCutpoints(double[] xCutpoints, double[] yCutpoints) {
		return compute(CUTPOINTS, xCutpoints, yCutpoints);
	}

	/**
	 * Returns a two-way frequency table using class marks.
	 * <p>
	 * User defined class marks are used to generate a frequency table. Elements
	 * of data1 are associated with (i) if data1[k] has a value closest to
	 * xClassMarks[i] (1&lt;=i&lt;=xIntervals); similarly for data2. The bin
	 * for x (i) and the bin for y (j) are both used to identify an element in
	 * the table.
	 * <p>
	 * 
	 * @param xClassMarks is a <code>double[]</code> array of length
	 *          xIntervals that specifies the class marks used to determine the
	 *          bins for counting observations of data set x.
	 * @param yClassMarks is a <code>double[]</code> array of length
	 *          yIntervals that specifies the class marks used to determine the
	 *          bins for counting observations of data set y.
	 * 
	 * @return The two-way frequency table.
	 */

	public double[][] getFrequencyTableUsingClassmarks(double[] xClassMarks, double[] yClassMarks) {
		return compute(CLASS_MARKS, xClassMarks, yClassMarks);
	}

	private double[][] compute(int opt, double[] x, double[] y) {
		double frequencyMatrix[][]; // define the output matrix
		frequencyMatrix = new double[xIntervals][yIntervals];
		for (int i = 0; i < xIntervals; i++) {
			for (int j = 0; j < yIntervals; j++) {
				frequencyMatrix[i][j] = 0.0;
			}
		}
		switch (opt) {
			case CUTPOINTS:
				// Check of number of bins
				if (xIntervals < 3) {
					Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough", new Object[] {
							new String("xIntervals"), new Integer(xIntervals), new Integer(2) });
				}
				if (yIntervals < 3) {
					Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough", new Object[] {
							new String("yIntervals"), new Integer(yIntervals), new Integer(2) });
				}
				// Check for the number of cutpoints
				if (x.length != (xIntervals - 1))
					Messages.throwIllegalArgumentException("com.telvovio.stat", "TableTwoWay.InvalidSize",
							new Object[] { new String("xCutPoints"), new Integer(x.length),
									new Integer(xIntervals - 1), new String("xIntervals-1") });
				if (y.length != (yIntervals - 1))
					Messages.throwIllegalArgumentException("com.telvovio.stat", "TableTwoWay.InvalidSize",
							new Object[] { new String("yCutPoints"), new Integer(y.length),
									new Integer(yIntervals - 1), new String("yIntervals-1") });
				// Check for monotonic increasing of the cutpoints
				for (int k = 2; k <= xIntervals; k++) {
					// The loop's last step, k == xIntervals, is skipped because x holds only
					// xIntervals-1 cutpoints. Cutpoints must be strictly increasing, so equal
					// neighbours are rejected.
					if (k != xIntervals && x[k - 1] <= x[k - 2]) {
						Messages.throwIllegalArgumentException("com.telvovio.stat", "TableOneWay.NotMonotonic", new Object[] {
								new String("xCutpoints"), new Integer(k - 1), new Double(x[k - 1]), new Integer(k - 2),
								new Double(x[k - 2]) });
					}
				}
				for (int k = 2; k <= yIntervals; k++) {
					if (k != yIntervals && y[k - 1] <= y[k - 2]) {
						Messages.throwIllegalArgumentException("com.telvovio.stat", "TableOneWay.NotMonotonic", new Object[] {
								new String("yCutpoints"), new Integer(k - 1), new Double(y[k - 1]), new Integer(k - 2),
								new Double(y[k - 2]) });
					}
				}
				// The table is built only after all checks pass, and it replaces the zero matrix
				// allocated above.
				frequencyMatrix = compute2Cutpoints(x, y);
				break;
			case CLASS_MARKS:
				// Check of number of bins
				if (xIntervals < 2) {
					Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough", new Object[] {
							new String("xIntervals"), new Integer(xIntervals), new Integer(1) });
				}
				if (yIntervals < 2) {
					Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough", new Object[] {
							new String("yIntervals"), new Integer(yIntervals), new Integer(1) });
				}
				// Check for the number of class marks
				if (x.length != (xIntervals))
					Messages.throwIllegalArgumentException("com.telvovio.stat", "TableTwoWay.InvalidSize",
							new Object[] { new String("xClassMarks"), new Integer(x.length),
									new Integer(xIntervals), new String("xIntervals") });
				if (y.length != (yIntervals))
					Messages.throwIllegalArgumentException("com.telvovio.stat", "TableTwoWay.InvalidSize",
							new Object[] { new String("yClassMarks"), new Integer(y.length),
									new Integer(yIntervals), new String("yIntervals") });
				// Check for monotonic increasing of the class_marks
				for (int k = 2; k <= xIntervals; k++) {
					// Class marks must be strictly increasing. Equal marks would make the
					// half-width zero or negative.
					if (x[k - 1] <= x[k - 2]) {
						Messages.throwIllegalArgumentException("com.telvovio.stat", "TableOneWay.NotMonotonic", new Object[] {
								new String("xClass_marks"), new Integer(k - 1), new Double(x[k - 1]), new Integer(k - 2),
								new Double(x[k - 2]) });
					}
				}
				for (int k = 2; k <= yIntervals; k++) {
					if (y[k - 1] <= y[k - 2]) {
						Messages.throwIllegalArgumentException("com.telvovio.stat", "TableOneWay.NotMonotonic", new Object[] {
								new String("yClass_marks"), new Integer(k - 1), new Double(y[k - 1]), new Integer(k - 2),
								new Double(y[k - 2]) });
					}
				}
				frequencyMatrix = compute2ClassMarks(x, y);
				break;
			default:
				// Only CUTPOINTS and CLASS_MARKS are passed by the public methods, so this branch
				// is reached only if a new caller passes another option.
				Messages.throwIllegalArgumentException("com.telvovio.stat", "TableOneWay.InvalidArgument",
						new Object[] { new Integer(opt) });
		}
		return frequencyMatrix;
	}

	/**
	 * Returns a two-way frequency table using specified lo and hi values.
	 * <p>
	 * The data is divided into n1 intervals of length (hiX-loX)/(n1-2)
	 * beginning at loX, where n1 is xIntervals. The first and last categories
	 * are the (-infinity,loX] and the (hiX,infinity] ranges.
	 * <p>
	 * 
	 * @param loX is a <code>double</code> scalar specifying min value of x.
	 * @param hiX is a <code>double</code> scalar specifying max value of x.
	 * @param loY is a <code>double</code> scalar specifying the min value of y.
	 * @param hiY is a <code>double</code> scalar specifying the max value of y.
	 * 
	 * @return The two-way frequency table.
	 */

	public double[][] getFrequencyTable(double loX, double hiX, double loY, double hiY) {
		double hi_X = hiX;
		double lo_X = loX;
		double hi_Y = hiY;
		double lo_Y = loY;
		int xBin = 0;
		int yBin = 0;
		double[][] frequencyMatrix = new double[xIntervals][yIntervals]; // define
																																			// the
																																			// output
																																			// table
		for (int i = 0; i < xIntervals; i++) {
			for (int j = 0; j < yIntervals; j++) {
				frequencyMatrix[i][j] = 0.0;
			}
		}
		double[] xMarks = new double[xIntervals]; // define the output arrays for
																							// the class marks
		double[] yMarks = new double[yIntervals];

		// lo must be strictly below hi. Equal bounds would give a zero width.
		if (lo_X >= hi_X)
			Messages.throwIllegalArgumentException("com.telvovio.stat", "TableOneWay.hiLTlo",
					new Object[] { new String("x"), new Double(hi_X), new Double(lo_X) });

		if (lo_Y >= hi_Y)
			Messages.throwIllegalArgumentException("com.telvovio.stat", "TableOneWay.hiLTlo",
					new Object[] { new String("y"), new Double(hi_Y), new Double(lo_Y) });

		// At least three bins are needed here: two tails plus one interior bin. With two bins the
		// width divisor would be zero.
		if (xIntervals < 3) {
			Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough", new Object[] {
					new String("xIntervals"), new Integer(xIntervals), new Integer(2) });
		}
		if (yIntervals < 3) {
			Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough", new Object[] {
					new String("yIntervals"), new Integer(yIntervals), new Integer(2) });
		}

		// The two outer bins are open-ended tails, so only xIntervals-2 interior bins share the
		// range. For example, lo=0, hi=10 and xIntervals=7 give a width of 2, and a value of 3
		// falls into (2,4], which is bin 3.
		double xWidth = (hi_X - lo_X) / (xIntervals - 2);
		double yWidth = (hi_Y - lo_Y) / (yIntervals - 2);

		for (int i = 1; i <= xData.length; i++) {
			// Values at or just above lo fall into the lower tail bin. Values strictly above hi
			// fall into the upper tail bin.
			if (xData[i - 1] <= lo_X + Math.abs(lo_X) * EPSILON_LARGE) {
				xBin = 1;
			} else if ((xData[i - 1] > hi_X)) {
				xBin = xIntervals;
			} else {
				double xArrIJ = xData[i - 1] - lo_X;
				for (int k = 2; k <= xIntervals - 1; k++) {
					if (xArrIJ > (k - 2) * xWidth * EPS && xArrIJ <= (k - 1) * xWidth * EPS) {
						xBin = k;
					}
				}
			}
			if ((yData[i - 1] <= lo_Y + Math.abs(lo_Y) * EPSILON_LARGE)) {
				yBin = 1;
			} else if ((yData[i - 1] > hi_Y)) {
				yBin = yIntervals;
			} else {
				double yArrIJ = yData[i - 1] - lo_Y;
				for (int m = 2; m <= yIntervals - 1; m++) {
					if (yArrIJ > (m - 2) * yWidth * EPS && yArrIJ <= (m - 1) * yWidth * EPS) {
						yBin = m;
					}
				}
			}
			frequencyMatrix[xBin - 1][yBin - 1] = frequencyMatrix[xBin - 1][yBin - 1] + 1;
		}

		xMarks[0] = lo_X - xWidth / 2;
		xMarks[xIntervals - 1] = hi_X + xWidth / 2;

		for (int i = 1; i <= xIntervals - 2; i++) {
			xMarks[i] = lo_X + xWidth * ((i - 2) + 0.500);
		}

		yMarks[0] = lo_Y - yWidth / 2;
		yMarks[yIntervals - 1] = hi_Y + yWidth / 2f;

		for (int i = 1; i <= yIntervals - 2; i++) {
			yMarks[i] = lo_Y + yWidth * ((i - 2) + 0.500);
		}
		return frequencyMatrix;
	}

	// compute table when cutpoints are used
	private double[][] compute2Cutpoints(double x[], double y[]) {
		int xBin = 0, yBin = 0;
		double[][] frequencyMatrix = new double[xIntervals][yIntervals]; // define
																																			// output
																																			// matrix
		for (int i = 0; i < xIntervals; i++) {
			for (int j = 0; j < yIntervals; j++) {
				frequencyMatrix[i][j] = 0.0;
			}
		}
		// Bin 1 takes values up to the first cutpoint, and the last bin takes values above the
		// last cutpoint. Otherwise bin k covers (x[k-2], x[k-1]]. For example, cutpoints {1,2,3}
		// with xIntervals=4 put 2.5 in bin 3.
		for (int i = 1; i <= xData.length; i++) {
			for (int k = 1; k <= xIntervals - 1; k++) {
				if (k == 1) {
					if (xData[i - 1] <= x[0] + Math.abs(x[0]) * EPSILON_LARGE) {
						xBin = 1;
						break;
					} else {
						if (xData[i - 1] > x[xIntervals - 2]) {
							xBin = xIntervals;
							break;
						}
					}
				} else if (xData[i - 1] > x[k - 2] && xData[i - 1] <= x[k - 1] + Math.abs(x[k - 1]) * EPSILON_LARGE) {
					xBin = k;
				}
			}
			for (int m = 1; m <= yIntervals - 1; m++) {
				if (m == 1) {
					if (yData[i - 1] <= y[0] + Math.abs(y[0]) * EPSILON_LARGE) {
						yBin = 1;
						break;
					} else {
						if (yData[i - 1] > y[yIntervals - 2]) {
							yBin = yIntervals;
							break;
						}
					}
				} else if (yData[i - 1] > y[m - 2] && yData[i - 1] <= y[m - 1] + Math.abs(y[m - 1]) * EPSILON_LARGE) {
					yBin = m;
				}
			}
			frequencyMatrix[xBin - 1][yBin - 1] = frequencyMatrix[xBin - 1][yBin - 1] + 1;
		}
		return frequencyMatrix;
	}

	// compute table when class marks are used
	private double[][] compute2ClassMarks(double[] x, double[] y) {
		int xBin = 0, yBin = 0;
		double[][] frequencyMatrix = new double[xIntervals][yIntervals]; // define
																																			// output
																																			// matrix
		for (int i = 0; i < xIntervals; i++) {
			for (int j = 0; j < yIntervals; j++) {
				frequencyMatrix[i][j] = 0.0;
			}
		}
		// Each value goes to the class mark nearest to it. For example, with marks {1,3,5} the
		// value 2 is equally close to 1 and 3.
		// The tie goes to the lower mark, bin 1.
		for (int i = 1; i <= xData.length; i++) {
			xBin = 1;
			for (int k = 2; k <= xIntervals; k++) {
				if (Math.abs(xData[i - 1] - x[k - 1]) < Math.abs(xData[i - 1] - x[xBin - 1])) {
					xBin = k;
				}
			}
			yBin = 1;
			for (int m = 2; m <= yIntervals; m++) {
				if (Math.abs(yData[i - 1] - y[m - 1]) < Math.abs(yData[i - 1] - y[yBin - 1])) {
					yBin = m;
				}
			}
			frequencyMatrix[xBin - 1][yBin - 1] = frequencyMatrix[xBin - 1][yBin - 1] + 1;
		}
		return frequencyMatrix;
	}
}
