/*
 * Builds the output layer of a FeedForwardNetwork. Every create method makes OutputPerceptron
 * objects and registers them with addNode. The defaults are a linear activation and a bias of 0.0.
 * getNodes returns the registered nodes in an OutputPerceptron array.
 */
package com.telvovio.datamining.neural;

import com.telvovio.Messages;

public class OutputLayer extends Layer {
    private static final int check = Messages.check(0);

    private static final long serialVersionUID = 3973811279067242920L;

    public OutputLayer(FeedForwardNetwork network) {
        super(network);
        setIndex(1);
    }
    public Perceptron createPerceptron(Activation activation, double bias) {
        Perceptron p = new OutputPerceptron(this, activation, bias);
        super.addNode(p);
        return p;
    }
    public Perceptron createPerceptron() {
        return createPerceptron(Activation.LINEAR, 0.0);
    }
    public Perceptron[] createPerceptrons(int n) {
        return createPerceptrons(n, Activation.LINEAR, 0.0);
    }
    public Perceptron[] createPerceptrons(int n, Activation activation,
            double bias) {
        // A zero or negative n is rejected before any perceptron is made, so the layer is left
        // unchanged.
        if (n <= 0)
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural", "NotPositive",
                    new Object[] { "n", new Integer(n) });

        Perceptron[] p = new Perceptron[n];
        for (int i = 0; i < n; ++i) {
            p[i] = new OutputPerceptron(this, activation, bias);
            addNode(p[i]);
        }
        return p;
    }
    @Override
    public Node[] getNodes() {
        Node[] nodes = super.getNodes();
        int nNodes = nodes.length;
        // If the layer held a node that is not an OutputPerceptron, arraycopy would throw
        // ArrayStoreException.
        OutputPerceptron[] newNodes = new OutputPerceptron[nNodes];
        // Copy into an OutputPerceptron[] so the returned array has that runtime type.
        System.arraycopy(nodes, 0, newNodes, 0, nNodes);
        return newNodes;
    }
}
