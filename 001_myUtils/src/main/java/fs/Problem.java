package fs;

import weka.classifiers.Classifier;
import weka.core.Instances;

/**
 * A problem optimised by the swarm: the search space (dimension, domain, velocity bounds) and the
 * fitness of a position, where a higher fitness is better.
 */
public abstract class Problem {
	private double _maxVelocity;
	private double _minVelocity;
	private int _dimension;
	private double _minDomain = 0;
	private double _maxDomain = 1;

	public double getMaxVelocity() {
		return _maxVelocity;
	}

	public void setMaxVelocity(double maxVelocity) {
		_maxVelocity = maxVelocity;
	}

	public double getMinVelocity() {
		return _minVelocity;
	}

	public void setMinVelocity(double minVelocity) {
		_minVelocity = minVelocity;
	}

	public int getDimension() {
		return _dimension;
	}

	public void setDimension(int dimension) {
		_dimension = dimension;
	}

	public double getMinDomain() {
		return _minDomain;
	}

	public double getMaxDomain() {
		return _maxDomain;
	}

	/** Greater than 0 when a is better than b, 0 when equal, less than 0 when worse. */
	public int compare(double a, double b) {
		return Double.compare(a, b);
	}

	public abstract double fitness(double[] position);

	public abstract double getWorstFitness();

	public abstract int subsetSize(double[] position);

	public abstract int[] selFeaIdx(double[] position);

	public abstract void setClassifier(Classifier classifier);

	public abstract void setNumFolds(int numFolds);

	public abstract void setTraining(Instances training);

	public abstract Instances getTraining();

	public abstract void setTestSet(Instances test);

	public abstract Instances getTestSet();
}
