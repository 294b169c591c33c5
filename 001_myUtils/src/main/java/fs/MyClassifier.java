package fs;

import java.util.Random;

import myUtils.analysis.PerformanceResult;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.classifiers.bayes.NaiveBayes;
import weka.classifiers.lazy.IB1;
import weka.classifiers.trees.J48;
import weka.core.Instances;

/**
 * Balanced accuracy (the mean of the per-class recall) of IB1, J48 or NB.
 */
public class MyClassifier {

	/**
	 * Builds the classifier on train; returns the balanced accuracy on train and on test.
	 */
	public static PerformanceResult CalculateUnbalanceAccuracy(String clsName, Instances train, Instances test)
			throws Exception {
		Classifier cls = create(clsName);
		cls.buildClassifier(train);
		Evaluation trainEval = new Evaluation(train);
		trainEval.evaluateModel(cls, train);
		Evaluation testEval = new Evaluation(train);
		testEval.evaluateModel(cls, test);
		return new PerformanceResult(balancedAccuracy(trainEval), balancedAccuracy(testEval));
	}

	/**
	 * Balanced accuracy by stratified 10-fold cross-validation (seed 1), in both slots.
	 */
	public static PerformanceResult CalculateUnbalance10FCVAccuracy(String clsName, Instances data) throws Exception {
		Evaluation eval = new Evaluation(data);
		eval.crossValidateModel(create(clsName), data, 10, new Random(1));
		double acc = balancedAccuracy(eval);
		return new PerformanceResult(acc, acc);
	}

	static Classifier create(String clsName) throws Exception {
		if (clsName.equals("IB1"))
			return new IB1();
		if (clsName.equals("J48"))
			return new J48();
		if (clsName.equals("NB"))
			return new NaiveBayes();
		throw new Exception("Unknown classifier: " + clsName);
	}

	/** Mean over the classes present in the evaluated data of correct / instances of that class. */
	static double balancedAccuracy(Evaluation eval) {
		double[][] cm = eval.confusionMatrix();
		double sum = 0;
		int present = 0;
		for (int c = 0; c < cm.length; c++) {
			double n = 0;
			for (int p = 0; p < cm[c].length; p++)
				n += cm[c][p];
			if (n > 0) {
				sum += cm[c][c] / n;
				present++;
			}
		}
		return sum / present;
	}
}
