package com.telvovio.datamining.neural;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Filter class for encoding and decoding unsupervised nominal variables.
 */

public class UnsupervisedNominalFilter implements Serializable {

	private static final int check = Messages.check(0);
	
	private static final long serialVersionUID = 267558733380348486L;

	/**
	 * Zero when built with the no-argument constructor; then every class value fails the range
	 * check in binaryForward and only a zero-length vector passes decode's length check.
	 */
	private int nClasses;

	/**
	 * Constructor.
	 */
	public UnsupervisedNominalFilter() {
		nClasses = 0;
	}

	/**
	 * Constructor.
	 * @param nClasses the number of classes to use in the nominal variables.
	 */
	public UnsupervisedNominalFilter(int nClasses) {

		if (nClasses < 1)
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
				"InvalidNumberOfClasses", new Object [] {new Integer(nClasses)});

		this.nClasses = nClasses;
	}

	/**
	 * Returns the number of nominal classes.
	 * @return the number of nominal classes.
	 */
	public int getNumberOfClasses() {

		return nClasses;
	}

	/**
	 * Encode an array of nominal variables with a binary transform.
	 * @param x an array containing the class values from which to
	 * encode the corresponding binary arrays.  The class values must be
	 * integers from 1 to the number of classes.
	 * @return the arrays of binary values.
	 */
	public int[][] encode(int[] x) {

		int n = x.length;

		if (n < 1)
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
				"TooFewObservations", new Object [] {new Integer(n)});

		return binaryForward(x);
	}

	/**
	 * Encode an array of nominal variables with a binary transform.
	 * @param x an array containing the class value from which to
	 * encode the corresponding binary array.  The class value must be
	 * an integer from 1 to the number of unique class variables.
	 * @return the array of binary values.
	 */
	public int[] encode(int x) {

		// A single value goes through the array path so it gets the same range check and one-hot
		// layout.
		return binaryForward(new int[] {x})[0];

	}

	/**
	 * Decode an array of binary values to a nominal class value.
	 * @param binary an array of binary values, one for each class.
	 * @return an integer class value.
	 */
	public int decode(int[] binary) {

		if (binary.length != nClasses)
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
				"UnsupervisedNominalFilter.IncorrectArrayLength", new Object [] {
					new Integer(binary.length),
					new Integer(nClasses)});

		return binaryInverse(binary);
	}

	/**
	 * Decode an array of binary vectors to a nominal class values.
	 * @param binary an array of binary vectors, each with one value for
	 * each class.
	 * @return an array of integer class values.
	 */
	public int[] decode(int[][] binary) {

		// Only the first row's length is checked; binaryInverse reads just the first nClasses
		// entries of each row.
		if (binary[0].length != nClasses)
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
				"UnsupervisedNominalFilter.IncorrectArraySize", new Object [] {
					new Integer(binary[0].length),
					new Integer(nClasses)});

		int[] x = new int[binary.length];

		for (int i = 0; i < binary.length; i++) {
			x[i] = binaryInverse(binary[i]);
		}
		return x;
	}

	private int[][] binaryForward(int[] x) {

		int n = x.length;

		if (n < 1)
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
				"TooFewObservations", new Object [] {new Integer(n)});

		// All values are checked before the result is allocated, so a bad value at any index
		// throws before anything is built.
		for (int i = 0; i < n; i++) {
			if (x[i] < 1 || x[i] > nClasses) {
				Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
					"UnsupervisedNominalFilter.XOutOfRange", new Object [] {
						new Integer(i),
						new Integer(x[i])});
			}
		}
		int[][] y = new int[n][nClasses];

		for (int i = 0; i < n; i++) {
			for (int j = 0; j < nClasses; j++)
				y[i][j] = 0;
		}

		for (int i = 0; i < n; i++) {
			// Class values are 1-based, so class 3 of 4 becomes {0, 0, 1, 0}.
			y[i][x[i]-1] = 1;
		}

		return y;
	}

	private int binaryInverse(int[] y) {

		// Counts the ones; any entry other than 0 or 1 is rejected.
		int count = 0;
		for (int i = 0; i < nClasses; i++) {
			if (y[i] == 0 || y[i] == 1)
				count = y[i] == 1 ? count + 1 : count;
			else
				Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
					"UnsupervisedNominalFilter.InvalidBinaryValue", new Object [] {
						new Integer(i),
						new Integer(y[i])});
		}
		// At most one 1 is allowed; an all-zero vector passes and falls through to the final
		// return of 0.
		if (count > 1)
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
				"UnsupervisedNominalFilter.InvalidBinaryTotal", null);
		for (int i = 0; i < nClasses; i++) {
			if (y[i] == 1)
				return (i + 1);
		}
		// if there's no decoded value, then return 0
		return 0;
	}
}
