/*
 * A node that adds its bias to the weighted values of the nodes feeding it and passes that sum
 * through its Activation. evaluate reads the current values of the source nodes, so those nodes
 * must be evaluated first. evaluateDelta reads the deltas of the downstream nodes, so it must run
 * after evaluate and after those nodes.
 */
package com.telvovio.datamining.neural;

import com.telvovio.Messages;

public class Perceptron extends Node {
    private static final int check = Messages.check(0);

    private static final long serialVersionUID = 660597947758997285L;
    private double bias;
    private Activation activation;
    public Perceptron(Layer layer, Activation activation, double bias) {
        super(layer);
        this.activation = activation;
        this.bias = bias;
    }
    public Activation getActivation() {
        return activation;
    }
    public void setActivation(Activation activation) {
        this.activation = activation;
    }

    public double getBias() {
        return bias;
    }

    public void setBias(double bias) {
        this.bias = bias;
    }

    private double potential() {
        // want sum of weight*(value) over all inward links
        double potential = getBias();
        Link[] inward = getInwardLinks();
        for (int i = 0; i < inward.length; ++i) {
            Link link = inward[i];
            potential += link.getWeight() * link.getFrom().getValue();
        }
        return potential;
    }
    public void evaluate() {
        double potential = potential();
        setValue(activation.g(potential));
    }
    public void evaluateDelta() {
        // potential should be set but may not be.
        double potential = potential();
        double output = getValue();
        double derivative = activation.derivative(potential, output);
        // want derivative * sum of weight*(output delta) over all outward links
        Link[] outward = getOutwardLinks();
        double sum = 0.0;
        for (int i = 0; i < outward.length; ++i) {
            Link link = outward[i];
            sum += link.getWeight() * link.getTo().getDelta();
        }

        // handle case of no outward links
        if (outward.length == 0)
            sum = 1.0;

        setDelta(sum * derivative);
    }

}
