package com.telvovio.datamining.neural;

import com.telvovio.Messages;

/**
 * Internal layer of nodes in an artificial neural network that produces complex
 * nonlinear functions.
 */
public class HiddenLayer extends Layer {

	private static final long serialVersionUID = 1360909424531526810L;
	private static final int check = Messages.check(0);

	public HiddenLayer(FeedForwardNetwork ann, int layer) {
		super(ann);
		setIndex(layer);
	}


	public Perceptron createPerceptron(Activation act, double w) {
		Perceptron n = new Perceptron(this, act, w);
		super.addNode(n);
		return n;
	}


	public Perceptron createPerceptron() {
		// Defaults to a logistic activation and a weight of 0.0.
		return createPerceptron(Activation.LOGISTIC, 0.0);
	}


	/**
	 * 
	 * @param n
	 *            the number of perceptrons to create
	 */
	public Perceptron[] createPerceptrons(int n) {
		// Zero or a negative count is rejected; valid calls get logistic perceptrons with weight
		// 0.0.
		if (n <= 0) {
			Messages.throwIllegalArgumentException(
					"com.telvovio.datamining.neural", "NotPositive",
					new Object[] { "n", new Integer(n) });
		}
		return createPerceptrons(n, Activation.LOGISTIC, 0.0);
	}


	/**
	 * 
	 * @param n
	 *            the number of perceptrons to create
	 * @param act
	 *            type of the activation function for the perceptron
	 * @param w
	 *            the weight related to this node. The effect of the perceptron
	 *            is determined by its weight and the value of the activation
	 *            function. The output y is computed as follows: y = act.f( sum
	 *            (w[i+1] * x[i] + w[0])
	 */
	public Perceptron[] createPerceptrons(int n, Activation act, double w) {
		// This overload does not check n, and n = 0 returns an empty array. Each node is added to
		// this layer as it is created.
		Perceptron nd[] = new Perceptron[n];
		for (int i = 0; i < n; i++) {
			nd[i] = new Perceptron(this, act, w);
			super.addNode(nd[i]);
		}
		return nd;
	}

}
