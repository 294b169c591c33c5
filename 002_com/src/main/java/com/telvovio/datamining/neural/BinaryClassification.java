package com.telvovio.datamining.neural;

import com.telvovio.Messages;
import com.telvovio.Warning;

import java.io.Serializable;

/**
 * Objects of class BinaryClassification
 * are used to train and evaluate a {@link Network} that acts as a binary classifier.
 * The network must have a single output node.
 * Labels 0 and 1 are the two categories of the classification.
 * <p>
 * The output <i>t</i> of the trained network estimates the probability that the label is 1.
 * <code>predictedClass(double[] x)</code> returns 1 if <i>t</i> is larger than 0.5 and 0 otherwise;
 * <code>probabilities(double[] x)</code> returns <code>{t, 1 - t}</code>.
 * @see Network
 */
public class BinaryClassification implements Serializable
{
	private static final long serialVersionUID = 1515911072471604807L;
	private static final int check = com.telvovio.Messages.check(0);
	
	/* static error object for binary response and binomial distribution */
	private static final QuasiNewtonTrainer.Error ERROR = new BinaryClassificationError();
	
	private Network network;
	
	private BinaryClassification() {}
	
	/**
	 * Constructs a binary classifier from the neural network passed in.
	 * Only networks with one output node are acceptable.
	 * @param network the network to be used for classification
	 */
	public BinaryClassification(Network network)
	{
		this.network = network;
		// The network is stored before the check; anything other than exactly one output throws.
		if (network.getNumberOfOutputs() != 1) {
			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural","BinaryClassification.OneOutput", null);
		}
	}
	
	/**
	 * Returns the neural network structure used in this classification.
	 */
	public Network getNetwork()
	{
		return network;
	}
	
	/**
	 * Trains the neural network to do the classification.
	 * @param trainer the trainer; a warning is printed if a <code>QuasiNewtonTrainer</code>,
	 * alone or inside an <code>EpochTrainer</code>, does not use the error returned by
	 * <code>getError()</code>
	 * @param data the network training data
	 * @param label the labels marking the correct output class for the corresponding training data
	 * @throws <code>IllegalArgumentException</code> if a label is not 0 or 1.
	 */
	public void train(Trainer trainer, double[][] data, int[] label)
	{
		checkData(label);
		checkError(trainer);
		// Labels become a one-column response matrix, one row per record, as the trainer expects.
		double[][] responses = new double[label.length][1];
		for (int i=0; i<responses.length; i++) {
			responses[i][0] = label[i];
		}
		trainer.train(network, data, responses);
    }
    
    /*
     * Verifies that the labels are valid
     * @param label class labels.
     */
    private void checkData(int label[])
    {
    	for (int i=0; i<label.length; i++) {
    		// Only 0 and 1 pass; the exception reports the index and the bad value. An empty label
    		// array passes.
    		if (label[i] < 0 || label[i] > 1) {
    			Messages.throwIllegalArgumentException("com.telvovio.datamining.neural","BinaryClassification.OutOfRange", new Object[] {new Integer(i), new Integer(label[i])});
    		}
    	}
    }
    
    /*
     * Verifies comparable Errors are being used.
     */
    private void checkError(Trainer trainer)
    {
    	// A null trainer and trainer types other than these two are not checked. An EpochTrainer
    	// is checked through both of its stages. A mismatch only prints a warning, and training
    	// still runs.
    	if (trainer != null) {
    		if (trainer instanceof EpochTrainer) {
    			EpochTrainer t = (EpochTrainer) trainer;
    			checkError(t.getStage1Trainer());
    			checkError(t.getStage2Trainer());
    		} else if (trainer instanceof QuasiNewtonTrainer) {
    			QuasiNewtonTrainer q = (QuasiNewtonTrainer) trainer;
    			// BinaryClassificationError does not override equals, so only the very object
    			// returned by getError passes.
    			if (!q.getError().equals(ERROR)) {
    				Warning.print(this, "com.telvovio.datamining.neural","BinaryClassification.TrainerError", null);
    			}
    		}
    	}
    }
    
    /**
     * Returns the error function for the classification.
     */
    public QuasiNewtonTrainer.Error getError()
    {
    	return ERROR;
    }

    /**
     * Returns the predicted class label for an input point.
     * @param x the input variables of the record to be classified
     * @return the predicted classification
     */
    public int predictedClass(double[] x)
    {
    	double[] prob = network.forecast(x);
    	// An output of exactly 0.5 maps to class 0.
    	return (prob[0] > 0.5) ? 1 : 0;
    }
    
    /**
     * Returns the network output and one minus the network output.
     * @param x the input variables of the record to be classified
     * @return the two estimated probabilities associated with the classification
     */
	public double[] probabilities(double[] x)
	{
		double[] prob = network.forecast(x);
		// The probability of label 1 comes first.
		return new double[]{prob[0], 1.0-prob[0]};
	}
    
    /**
     * Computes statistics for a binary classification model.
     * The expected loss is the sum of the negative log-likelihood values
     *
     * Expected Log loss: Sum_i(-y<sub>i</sub>*log<sub>e</sub>(t<sub>i</sub>) - (1-y<sub>i</sub>)*log<sub>e</sub>(1-t<sub>i</sub>)).
     * If y<sub>i</sub> = 0 the first term is omitted, if y<sub>i</sub> = 1 the second term is omitted.
     * An infinite loss for an item is replaced by 10000.0.
     *
     * Misclassification estimate = #(x<sub>i</sub>: label is incorrect)/Number of training items.
     *
     * To compute these quantities the predicted values of the network are categorized as 0 or 1. In our implementation
     * the predicted category of an input point , x, is 1 if the output of the network (for the input point) is larger than 0.5.
     *
     * Let x be a vector of inputs.   If predicted(x) is not equal to the classification label then x is misclassified and the
     * misclassification counter in the returned array is incremented by one. Upon exit the second element of the returned
     * array equals the fraction of elements in the training set that are misclassified.
     *
     * @param x input matrix
     * @param label class labels.
     * @return <code>statistics</code> Returns an array containing the following statistics:
	 * <ul>
	 * <li>	Total Expected Log-Loss
	 * </li>
	 * <li>	Misclassification Error = #(x<sub>i</sub> for which the predicted label is incorrect)/Number of training items
	 * </li>
	 * </ul>
     */
    public double[] computeStatistics(double[][] x, int[] label)
    {
    	checkData(label);
		// This is the same conversion as in train, so ERROR sees each target as a one-element
		// array.
		double[][] responses = new double[label.length][1];
		for (int i=0; i<responses.length; i++) {
			responses[i][0] = label[i];
		}

    	double loss = 0.0;
    	double misClassify = 0.0;
    	
    	for (int i=0; i<label.length; i++) {
    		double[] out = network.forecast(x[i]);
    		// Same threshold as predictedClass.
    		int theClass = (out[0] > 0.5) ? 1 : 0;
    		loss += ERROR.error(out, responses[i]);
    		if (theClass != label[i]) {
    			misClassify += 1.0;
    		}
    	}
    	// An empty label array gives 0/0, so the misclassification rate is NaN; x needs at least
    	// label.length rows.
    	return new double[] {loss, misClassify/label.length};
    }
    
	/**
	 * Describes the loss function for binary classification.
	 * Gradient is the derivative of F = -A*log(p)-B*log(1-p)
	 * where p = probability of one category, 1.0 - p = probability of other category,
	 * and A and B are defined below.
	 * For data points with target <code>x<sub>i</sub></code> the values that define the error
	 * are: A = <code>x<sub>i</sub></code>, B = <code>1-x<sub>i</sub></code>.
	 * If <code>x<sub>i</sub></code> = 0 then A = 0 and B = 1.  If <code>x<sub>i</sub></code> = 1 then
	 * A = 1 and B = 0.
	 */
	static private final class BinaryClassificationError implements QuasiNewtonTrainer.Error, Serializable
	{
		private static final long serialVersionUID = 8674474183994052137L;

		public double error(double[] responses, double[] target)
		{
			double result = 0.0;
			// Each term is skipped when its weight is zero, so 0*log(0) is never formed for a
			// target of exactly 0 or 1. Example: target 1 and response 0.8 give -log(0.8), about
			// 0.223.
			if (target[0] != 0.0) {
				result -= target[0] * Math.log(responses[0]);
			}
			if (target[0] != 1.0) {
				result -= (1.0-target[0]) * Math.log(1-responses[0]);
			}
			// A response of exactly 0 or 1 against the opposite target gives an infinite log,
			// which is capped at 10000; NaN is left as is.
			if (Double.isInfinite(result)) result = 10000;
			return result;
		}
		
		public double[] errorGradient(double[] responses, double[] target)
		{
			double df = 0.0;
			if (target[0] != 0.0) {
				// dF/dp = -A/p + B/(1-p); e.g. target 1 and p = 0.8 give -1.25. Unlike error, this
				// result is not capped, so a response of exactly 0 or 1 can give an infinite
				// gradient.
				df -= target[0]/responses[0];
			}
			if (target[0] != 1.0) {
				df += (1.0-target[0])/(1-responses[0]);
			}
			// A one-element gradient, matching the single output node.
			return new double[] {df};
		}
	}
}
