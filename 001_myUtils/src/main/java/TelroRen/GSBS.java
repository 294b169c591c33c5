/*
 * A wine ARFF file is loaded, the class defaults to the last attribute, and three
 * attribute-selection demos then run in order on the same data. The demos are a cross-validated
 * meta-classifier, a supervised selection filter, and a low-level wrapper run whose chosen
 * attributes are printed and written to a text file. All three use backward greedy stepwise
 * search, which starts from the full attribute set and removes attributes while the subset score
 * improves. Two of them score subsets with a wrapper around a 5-nearest-neighbour IBk.
 */
package TelroRen;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Random;

import weka.attributeSelection.CfsSubsetEval;
import weka.attributeSelection.GreedyStepwise;
import weka.attributeSelection.WrapperSubsetEval;
import weka.classifiers.Evaluation;
import weka.classifiers.lazy.IBk;
import weka.classifiers.meta.AttributeSelectedClassifier;
import weka.classifiers.trees.REPTree;
import weka.core.Instances;
import weka.core.Utils;
import weka.filters.Filter;
import weka.filters.supervised.attribute.AttributeSelection;

public class GSBS {
	/**
	 * example showing three different ways of using attribute selection
	 */
	public static void main(String[] args) throws Exception {
		// load data
		final BufferedReader reader = new BufferedReader(new FileReader(
				"/u/students/someuser/localdir/Java/weka-3-6-5/weka-3-6-5/data/wineTrain.arff"));
		Instances data;
		try {
			data = new Instances(reader);
		} finally {
			// Closing in finally releases the file even when ARFF parsing throws.
			reader.close();
		}
		// Evaluators and classifiers below need a class attribute, so if the file names none, the
		// last attribute is used.
		if (data.classIndex() == -1) {
			data.setClassIndex(data.numAttributes() - 1);
		}
		System.out.println("data.numAttributes()  " + data.numAttributes());

		useClassifier(data);
		useWrapper(data);
		useLowLevel(data);
	}

	/**
	 * uses the meta-classs
	 * 
	 * @throws Exception
	 *             if something goes wrong
	 */
	protected static void useClassifier(Instances data) throws Exception {
		System.out.println("\n1. Meta-classfier");
		// The meta-classifier runs attribute selection on each training set it receives, then
		// trains REPTree on the reduced data. Under crossValidateModel the selection is therefore
		// redone inside each of the 10 folds.
		final AttributeSelectedClassifier classifier = new AttributeSelectedClassifier();
		final WrapperSubsetEval eval = new WrapperSubsetEval();
		// The wrapper scores each candidate subset by 10-fold cross-validation of the IBk set
		// below.
		eval.setFolds(10);
		final GreedyStepwise search = new GreedyStepwise();
		search.setSearchBackwards(true);
		
		IBk classIbk = new IBk(5);
		classIbk.setKNN(5);
		eval.setClassifier(classIbk);
		// Use REPTree
		final REPTree wrapperClassfier = new REPTree();
		classifier.setClassifier(wrapperClassfier);
		classifier.setEvaluator(eval);
		classifier.setSearch(search);
		final Evaluation evaluation = new Evaluation(data);
		// Seed 1 fixes the fold assignment, so repeated runs give the same summary.
		evaluation.crossValidateModel(classifier, data, 10, new Random(1));
		System.out.println(evaluation.toSummaryString());
	}

	/**
	 * uses the filter
	 * 
	 * @throws Exception
	 *             if something goes wrong
	 */
	protected static void useWrapper(Instances data) throws Exception {
		System.out.println("\n2. Wrapper");
		final AttributeSelection filter = new AttributeSelection();
		final CfsSubsetEval eval = new CfsSubsetEval();
		final GreedyStepwise search = new GreedyStepwise();
		search.setSearchBackwards(true);
		filter.setEvaluator(eval);
		filter.setSearch(search);
		// setInputFormat must come before useFilter, because it fixes the header that the filter's
		// output is built from.
		filter.setInputFormat(data);
		Filter.useFilter(data, filter);
	}

	/**
	 * uses the low-level attribute selection
	 * 
	 * @throws Exception
	 *             if something goes wrong
	 */
	protected static void useLowLevel(Instances data) throws Exception {
		System.out.println("\n3. Low-level");
		// The fully qualified name is needed because the imported filter class has the same simple
		// name.
		final weka.attributeSelection.AttributeSelection attsel = new weka.attributeSelection.AttributeSelection();
		
		IBk classIbk = new IBk(5);
		classIbk.setKNN(5);
		final WrapperSubsetEval eval = new WrapperSubsetEval();
		eval.setFolds(10);
		eval.setClassifier(classIbk);
		
		final GreedyStepwise search = new GreedyStepwise();
		search.setSearchBackwards(true);
		
		attsel.setEvaluator(eval);
		attsel.setSearch(search);
		attsel.SelectAttributes(data);
		// The returned indices end with the class index, so both loops stop at length-2 and the
		// count printed is length-1. For example, indices {0,3,7,12} with class 12 print "1,4,8 :
		// 3".
		int[] indices = attsel.selectedAttributes();
		System.out
				.println("selected attribute indices (starting with 0):\n"
						+ Utils.arrayToString(indices));
		System.out.print("Selected attributes: ");
		for (int i = 0; i < indices.length-2; i++) {
			// Adding 1 turns 0-based indices into 1-based attribute numbers.
			System.out.print((indices[i] + 1) + ",");
		}
		System.out.print((indices[indices.length-2] + 1) + " ");
		System.out.print(": " + (indices.length-1));
		System.out.println("");
		
		PrintWriter wf;
		// FileWriter without append replaces any existing file of this name in the working
		// directory.
		wf = new PrintWriter(new FileWriter("isolet5GSBS.txt"));
		
		wf.print("Selected attributes: ");
		for (int i = 0; i < indices.length-2; i++) {
			wf.print((indices[i] + 1) + ",");
		}
		wf.print((indices[indices.length-2] + 1) + " ");
		wf.print(": " + (indices.length-1));
		wf.println("");
		// Closing flushes the buffered line to disk.
		wf.close();
		
	}
}
