package com.telvovio.datamining.neural;

import java.io.Serializable;

/**
 * Interface Activation specifies transfer functions
 */
public interface Activation extends Serializable
{
	/**
	 * Each constant is one shared instance. SOFTMAX is a separate Linear object, so it is neither
	 * == nor equals LINEAR. Logistic, Tanh and Squash compute derivative only from y, so callers
	 * must pass y = g(x) for the same x.
	 */
	public static final long serialVersionUID = -5847707243340752424L;
	
	/**
	 * Linear activation, <code>g(x) = x</code>
	 */
	public static final Activation LINEAR = new ActivationImpl.Linear();
	
	/**
	 * Logistic activation, <code>g(x) = 1/(1+exp(-x))</code>,
	 * derivative is computed from the activation value
	 */
	public static final Activation LOGISTIC = new ActivationImpl.Logistic();
	
	/**
	 * Logistic activation, <code>g(x) = 1/(1+exp(-x))</code>
	 * using an interpolation table for faster evaluation.
	 */
	public static final Activation LOGISTIC_TABLE = new ActivationImpl.TableLogistic();
	
	/**
	 * Hyperbolic tangent activation
	 * Activation function is <code>tanh(x)</code>.
	 * Derivative is computed using <code>tanh(x)</code>.
	 */
	public static final Activation TANH = new ActivationImpl.Tanh();
	
	/**
	 * "Squash" activation <code>g(x) = x/(1+|x|)</code>
	 * Derivative is computed from <code>x/(1+|x|)</code>.
	 */
	public static final Activation SQUASH = new ActivationImpl.Squash();

	/**
	 * Softmax output activation; evaluates as the linear activation.
	 */
	public static final Activation SOFTMAX = new ActivationImpl.Linear();
	
	/**
	 * Compute the activation function
	 */
	public double g(double x);
	
	/**
	 * Computes the derivative with respect to the logit.
	 * @param x the input to the activation function
	 * @param y the output of the activation function
	 * @return the derivative
	 */
	public double derivative(double x, double y);

}
