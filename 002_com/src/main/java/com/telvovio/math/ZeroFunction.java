package com.telvovio.math;

import java.util.Arrays;

/**
 * Finds real zeros of a real-valued function of a single variable, starting from initial
 * guesses. The search is the one of {@link ZerosFunction}: Muller's method from each guess, then,
 * for zeros not yet found, its trial-point search over the real line. The function is given
 * through the inherited <TT>Function</TT> interface.
 */
public class ZeroFunction extends ZerosFunction {

	private static final long serialVersionUID = 4125349377810529385L;

	/**
	 * Constructs a ZeroFunction.
	 */
	public ZeroFunction() {
		super();
	}

	/**
	 * Sets the accuracy desired on the location of a zero. It is the threshold of
	 * {@link ZerosFunction#setError setError}.
	 * @param errorRelative accuracy on the location of a zero.
	 */
	public void setRelativeError(double errorRelative) {
		setError(errorRelative);
	}

	/**
	 * Finds as many zeros of the function as there are guesses.
	 * @param objectF the function.
	 * @param guess the initial guesses, one for each zero wanted.
	 * @return one entry for each guess: the zeros found, sorted ascending, followed by
	 * <TT>Double.NaN</TT> for each zero that was not found within the evaluation limit.
	 */
	public double[] computeZeros(Function objectF, double[] guess) {
		setGuess(guess);
		double[] found = computeZeros(objectF);
		if (found.length >= guess.length) {
			return found;
		}
		double[] zeros = new double[guess.length];
		Arrays.fill(zeros, Double.NaN);
		System.arraycopy(found, 0, zeros, 0, found.length);
		return zeros;
	}
}
