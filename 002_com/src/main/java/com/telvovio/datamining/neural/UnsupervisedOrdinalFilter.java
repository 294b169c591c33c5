package com.telvovio.datamining.neural;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Filter class for encoding and decoding unsupervised ordinal variables.
 */

public class UnsupervisedOrdinalFilter implements Serializable {

	private static final int check = Messages.check(0);

	private static final long serialVersionUID = 1628045300971865448L;

	private int nClasses;
	private int transform;
	/**
	 * Cumulative percentages per class, non-decreasing and ending at 100.
	 */
	private double[] rawPercentages;
	/**
	 * Derived from rawPercentages; encode returns these values and decode compares against them.
	 */
	private double[] transformedPercentages;
	/**
	 * Set by setPercentages or by the first encode(int[]) call; encode(int) and decode require it.
	 */
	private boolean isInitialized;

	/**
	 * Do not transform the bin percentages.
	 */
	public static final int TRANSFORM_NONE = 0;

	/**
	 * Transform the bin percentages by the square root function.
	 */
	public static final int TRANSFORM_SQRT = 1;

	/**
	 * Transform the bin percentages by the inverse sine of the square
	 * root function.
	 */
	public static final int TRANSFORM_ASIN_SQRT = 2;

	/**
	 * Constructor.  Class percentages will be set by using the
	 * method, {@link #setPercentages(double[]) setPercentages}.
	 */
	public UnsupervisedOrdinalFilter() {
	}

	/**
	 * Constructor.
	 * @param nClasses the number of unique class values to use in the
	 * ordinal variables.
	 * @param transform the method by which to transform the percentages for each class.
	 * <br>&nbsp;&nbsp;&nbsp;&nbsp; TRANSFORM_NONE:   No transformation.
	 * <br>&nbsp;&nbsp;&nbsp;&nbsp; TRANSFORM_SQRT:   Square root transform.
	 * <br>&nbsp;&nbsp;&nbsp;&nbsp; TRANSFORM_ASIN_SQRT:  Inverse sine of square root transform.
	 * <br>Optional transformations are provided to help make the ordinal scale more symmetric.
	 */
	public UnsupervisedOrdinalFilter(int nClasses, int transform) {

		if (nClasses < 1)
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
				"InvalidNumberOfClasses", new Object [] {new Integer(nClasses)});

		switch (transform) {
			case TRANSFORM_NONE:
			case TRANSFORM_SQRT:
			case TRANSFORM_ASIN_SQRT:
				break;
			default:
				Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
					"UnsupervisedOrdinalFilter.InvalidTransform", new Object [] {
						new Integer(transform)});
		}

		this.nClasses = nClasses;
		this.transform = transform;
		this.isInitialized = false;
	}

	/**
	 * Set user-defined cumulative class percentages.  The values must be
	 * non-decreasing, lie in [0, 100] and the last one must be 100.
	 * @param temp the class percentages to use in the ordinal encoding.
	 */
	public void setPercentages(double[] temp) {

		if (nClasses == 0)
			nClasses = temp.length;

		if (temp.length != nClasses)
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
				"UnsupervisedOrdinalFilter.PercentageLength", new Object [] {
					new Integer(temp.length),
					new Integer(nClasses)});

		// Starting at temp[0] means the decreasing check cannot fire at i = 0, so temp[i-1] is
		// never read there.
		double lastVal = temp[0];
		for (int i = 0; i < nClasses; i++) {
			if (temp[i] < 0.0 || temp[i] > 100.0)
				Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
					"UnsupervisedOrdinalFilter.PercentageInterval", new Object [] {
						new Integer(i),
						new Double(temp[i])});

			if (temp[i] < lastVal)
				Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
					"UnsupervisedOrdinalFilter.PercentageDecreasing", new Object [] {
						new Integer(i-1),
						new Double(temp[i-1]),
						new Integer(i),
						new Double(temp[i])});

			lastVal = temp[i];
		}
		// Exact comparison: the last value must be exactly 100.0.
		if (temp[nClasses-1] != 100.0)
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
				"UnsupervisedOrdinalFilter.LastPercentageNot100", new Object [] {
					new Integer(nClasses-1),
					new Double(temp[nClasses-1])});

		// Copied so later changes to the caller's array do not alter the filter.
		rawPercentages = new double[nClasses];

		for (int i = 0; i < nClasses; i++) {
			rawPercentages[i] = temp[i];
		}

		// Transformed values must be rebuilt whenever the raw percentages change.
		createTransformedPercentages();
		isInitialized = true;
	}

	/**
	 * Get the percentage breaks created by the filter.
	 * @return the percentages breaks used for the ordinal encoding.
	 */
	public double[] getPercentages() {

		if (!isInitialized)
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
				"UnsupervisedOrdinalFilter.PercentagesNotAvailable", null);

		// Returns a copy of the transformed breaks, not the raw ones; with TRANSFORM_SQRT they lie
		// in [0, 1].
		double[] temp = new double[transformedPercentages.length];

		System.arraycopy(transformedPercentages, 0, temp, 0,
			transformedPercentages.length);

		return temp;
	}

	/**
	 * Get the number of ordinal classes.
	 * @return the number of ordinal classes.
	 */
	public int getNumberOfClasses() {

		return nClasses;
	}

	/**
	 * Get the percentage transformation method.
	 * @return the percentage transformation method.
	 */
	public int getTransform() {

		return transform;
	}

	/**
	 * Encode ordinal class values to their corresponding ordinal
	 * class percentages.  If the percentages have not been
	 * pre-specified, they will be calculated from the frequency of
	 * each class in the input array.
	 *
	 * @param x an array containing class values from 1 to N, the
	 * number of classes.
	 * @return the encoded ordinal class percentage values.
	 */
	public double[] encode(int[] x) {

		if (x.length < 1)
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
				"TooFewObservations", new Object [] {new Integer(x.length)});

		return ordinalForward(x);
	}

	/**
	 * Encode an ordinal class value to its corresponding percentage.
	 * The percentages must already be available.
	 * @param x an integer from 1 to N, where N is the number of
	 * classes, which represents the class value to be encoded.
	 * @return the corresponding class percentage.
	 */
	public double encode(int x) {

		if (!isInitialized)
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
				"FilterNotInitialized", null);

		if (x < 1 || x > nClasses)
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
				"UnsupervisedOrdinalFilter.XOutOfRange", new Object [] {
					new Integer(nClasses),
					new Integer(x)});

		return transformedPercentages[x-1];
	}

	/**
	 * Decode an ordinal class percentage value to its corresponding class value.
	 * @param y a class percentage, according to the percentage upper bound.
	 * @return the decoded class representation.
	 */
	public int decode(double y) {
		if (!isInitialized)
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
				"FilterNotInitialized", null);

		return ordinalInverse(y);
	}

	/**
	 * Decode ordinal class percentage values to their corresponding class values.
	 * @param y an array of class percentages, according to the percentage upper bound.
	 * @return an array containing the decoded class representation.
	 */
	public int[] decode(double[] y) {
		if (!isInitialized)
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
				"FilterNotInitialized", null);

		int[] x = new int[y.length];
		for (int i = 0; i < y.length; i++) {
			x[i] = ordinalInverse(y[i]);
		}
		return x;
	}

	//
	// private methods
	//

	private double[] ordinalForward(int[] x) {
		int i;
		int n = x.length;

		for (i = 0; i < n; i++) {
			if (x[i] < 1 || x[i] > nClasses) {
				Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
					"UnsupervisedOrdinalFilter.XElementOutOfRange", new Object [] {
						new Integer(nClasses),
						new Integer(i),
						new Integer(x[i])});
			}
		}

		// Breaks are derived from data only when none exist; later calls reuse them even when
		// given different data.
		if (rawPercentages == null) {
			rawPercentages = new double[nClasses];

			for (i = 0; i < nClasses; i++) {
				rawPercentages[i] = 0;
			}

			for (i = 0; i < n; i++) {
				rawPercentages[x[i]-1] += 1;
			}

			// cumulative class counts
			for (i = 1; i < nClasses; i++) {
				for (int j = i-1; j < i; j++) {
					rawPercentages[i] += rawPercentages[j];
				}
			}
			for (i = 0; i < nClasses; i++) {
				// Scales cumulative counts to percentages: with n = 6, {2, 3, 6} becomes {33.3,
				// 50, 100}.
				rawPercentages[i] *= (100.0 / n);
			}
			createTransformedPercentages();
			isInitialized = true;
		}

		double[] y = new double[n];

		for (i = 0; i < n; i++) {
			y[i] = transformedPercentages[x[i]-1];
		}

		return y;
	}

	private int ordinalInverse(double x) {

		// Class k covers (p[k-2], p[k-1]]; with breaks {33.3, 50, 100}, 40 decodes to 2 and
		// anything above 50, including values past 100, decodes to 3.
		if (x <= transformedPercentages[0])
			return 1;

		for (int i = 1; i < nClasses - 1; i++) {
			if (x > transformedPercentages[i-1] && x <= transformedPercentages[i])
				return i + 1;
		}

		return nClasses;
	}

	private void createTransformedPercentages() {

		transformedPercentages = new double[nClasses];

		for (int i = 0; i < nClasses; i++) {
			transformedPercentages[i] = rawPercentages[i];
		}

		// Both transforms are increasing, so the breaks keep their order and decoding still works:
		// 25% becomes 0.5 under sqrt and about 0.524 under asin of sqrt.
		if (transform == TRANSFORM_SQRT) {
			for (int i = 0; i < nClasses; i++) {
				transformedPercentages[i] =
					Math.sqrt((double) transformedPercentages[i] / 100.0);
			}
		}
		else if (transform == TRANSFORM_ASIN_SQRT) {
			for (int i = 0; i < nClasses; i++) {
				transformedPercentages[i] =
					Math.asin(Math.sqrt((double)transformedPercentages[i] / 100.0));
			}
		}
	}
}
