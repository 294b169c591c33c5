/*
 * A Perceptron for an OutputLayer. The one-argument constructor defaults to a linear activation
 * and a bias of 0.0, and getValue returns the inherited value.
 */
package com.telvovio.datamining.neural;

import com.telvovio.Messages;

public class OutputPerceptron extends Perceptron {
    private static final int check = Messages.check(0);

    private static final long serialVersionUID = 7492459927676742624L;

    public OutputPerceptron(OutputLayer layer) {
        this(layer, Activation.LINEAR, 0.0);
    }
    public OutputPerceptron(OutputLayer layer, Activation activation,
            double bias) {
        super(layer, activation, bias);
    }

    public double getValue() {
        return super.getValue();
    }

}
