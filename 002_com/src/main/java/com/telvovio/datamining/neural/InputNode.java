package com.telvovio.datamining.neural;

import com.telvovio.Messages;

/**
 * A node in the input layer of an artificial neural network.
 * <p>
 * To create a {@code InputNode}, use the
 * {@code InputLayer.createInput()} method.
 * </p>
 * <b>Implementation Notes</b>
 * <ul>
 * <li>The {@code InputNode} has internal {@code double} values.</li>
 * </ul>
 * 
 */
public class InputNode extends Node {
	private static final long serialVersionUID = -2535561513841663978L;
	private static final int check = Messages.check(0);


	public InputNode(InputLayer layer) {
		super(layer);
	}


	/**
	 * Sets the value of the input.
	 * 
	 * @param x
	 *            value of the input
	 */
	@Override
	public void setValue(double x) {
		// Delegates unchanged to Node.setValue, with no scaling or range check in this class.
		super.setValue(x);
	}


	/**
	 * Returns the value of the input.
	 * 
	 * @return the value of the input.
	 */
	@Override
	public double getValue() {
		// Returns exactly what Node stores.
		return super.getValue();
	}
}
