package fs;

import java.util.Random;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.core.Instances;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.Remove;

/**
 * Wrapper feature selection: a dimension whose position is above THRESHOLD selects that feature,
 * and the fitness is the cross-validated balanced accuracy of the classifier on the training set
 * reduced to the selected features.
 */
public class Featureselection extends Problem {
	public static final double THRESHOLD = 0.6;
	private Classifier _classifier;
	private int _numFolds;
	private Instances _training;
	private Instances _test;

	@Override
	public double fitness(double[] position) {
		try {
			Remove remove = new Remove();
			remove.setInvertSelection(true);
			remove.setAttributeIndicesArray(selFeaIdx(position));
			remove.setInputFormat(_training);
			Instances data = Filter.useFilter(_training, remove);
			Evaluation eval = new Evaluation(data);
			eval.crossValidateModel(_classifier, data, _numFolds, new Random(1));
			return MyClassifier.balancedAccuracy(eval);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public double getWorstFitness() {
		return 0;
	}

	@Override
	public int subsetSize(double[] position) {
		int size = 0;
		for (int d = 0; d < getDimension(); d++)
			if (position[d] > THRESHOLD)
				size++;
		return size;
	}

	/** The 0-based indices of the selected features in ascending order, then the class index. */
	@Override
	public int[] selFeaIdx(double[] position) {
		int[] idx = new int[subsetSize(position) + 1];
		int i = 0;
		for (int d = 0; d < getDimension(); d++)
			if (position[d] > THRESHOLD)
				idx[i++] = d;
		idx[i] = _training.classIndex();
		return idx;
	}

	@Override
	public void setClassifier(Classifier classifier) {
		_classifier = classifier;
	}

	@Override
	public void setNumFolds(int numFolds) {
		_numFolds = numFolds;
	}

	@Override
	public void setTraining(Instances training) {
		_training = training;
	}

	@Override
	public Instances getTraining() {
		return _training;
	}

	@Override
	public void setTestSet(Instances test) {
		_test = test;
	}

	@Override
	public Instances getTestSet() {
		return _test;
	}
}
