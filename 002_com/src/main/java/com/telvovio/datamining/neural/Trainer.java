package com.telvovio.datamining.neural;

import java.io.Serializable;

/**
 * Defines standard service for neural network trainers. Any class that
 * trains a weight vector for a neural net implements this interface.
 *
 */
public interface Trainer extends Serializable {

    /**
     * Trains a weight vector to a neural net.
     *
     * @param nn the neural net to be trained. Implementation classes
     * must retrieve information about the neural net from this object.
     * @param x the input matrix
     * @param y the output matrix
     */
    public void train(Network nn, double[][] x, double[][] y);

    /**
     * Returns the global error of the neural net on the last iteration.
     *
     * @return the global error of the network.
     */
    public double getErrorValue();

    /**
     * Retrieves the error status indicator computed by this trainer upon
     * exit from the most recent training.
     * @return an integer code corresponding to the error status
     */
    public int getErrorStatus();

    /**
     * Returns the gradient of the error with respect to the
     * weight vector on the last iteration.
     *
     * @return the gradient of the error as a double[].
     */
    public double[] getErrorGradient();
}
