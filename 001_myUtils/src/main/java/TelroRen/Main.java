/*
 * For each of ten datasets, the data is read, shuffled with seed 1 and stratified into REPLICATE
 * folds. For each fold, normalization is fitted on the training part and applied to both parts,
 * and a feature-selection method run on the training part only. Its attribute choice is applied to
 * the test part, and each classifier is then evaluated on that pair through
 * MyClassifier.CalculateUnbalanceAccuracy. Kept-feature counts, CPU time and per-fold train and
 * test figures are stored, then printed as means per dataset. Every selection method shares the
 * signature (fold, train, test) and returns {train, test}, so the method in use is chosen by the
 * single call inside the fold loop.
 */
package TelroRen;

import fs.MyClassifier;

import java.util.Random;

import myUtils.WekaDatasetHandle;
import myUtils.analysis.CPUTime;
import myUtils.analysis.PerformanceResult;
import myUtils.maths.MyStatistics;

import weka.attributeSelection.ASEvaluation;
import weka.attributeSelection.ASSearch;
import weka.attributeSelection.AttributeSelection;
import weka.attributeSelection.BestFirst;
import weka.attributeSelection.CfsSubsetEval;
import weka.attributeSelection.FCBFSearch;
import weka.attributeSelection.GreedyStepwise;
import weka.attributeSelection.LinearForwardSelection;
import weka.attributeSelection.Ranker;
import weka.attributeSelection.ReliefFAttributeEval;
import weka.attributeSelection.SymmetricalUncertAttributeSetEval;
import weka.attributeSelection.WrapperSubsetEval;
import weka.classifiers.lazy.IB1;
import weka.core.Instances;
import weka.filters.Filter;
import weka.filters.supervised.attribute.Discretize;
import weka.filters.unsupervised.attribute.Normalize;

public class Main {
	// ***add classifier here
	private static String[] clsfr_name = { "IB1", "J48", "NB" };
	/**
	 * REPLICATE is both the fold count given to stratify, trainCV and testCV and the length of the
	 * per-fold result arrays.
	 */
	static int REPLICATE = 10;

	public static void main(String[] args) throws Exception {
		String path = "/vol/grid-solar/sgeusers/someuser/Data/";
		String[] dataset = { "SRBCT_GEMS", "DLBCL_GEMS", "9_Tumors_GEMS",
				"Leukemia1_GEMS", "Brain_Tumor1_GEMS", "Leukemia2_GEMS",
				"Brain_Tumor2_GEMS", "Prostate_Tumor_GEMS", "Lung_Cancer_GEMS",
				"11_Tumors_GEMS" };
		for (int dts_idx = 0; dts_idx < dataset.length; dts_idx++) {
			String dataset_path = path + dataset[dts_idx];

			Instances input_data = WekaDatasetHandle.ReadDataset(dataset_path
					+ "/data.arff", 1);
			input_data.randomize(new Random(1));

			// stratify reorders instances so each of the folds keeps roughly the overall class
			// proportions; trainCV and testCV then split by that order.
			input_data.stratify(REPLICATE);

			// Rows are classifiers and columns are folds, so `train_acc[c][fold]` holds one
			// classifier's figure for one fold.
			double[][] train_acc = new double[clsfr_name.length][REPLICATE];
			double[][] test_acc = new double[clsfr_name.length][REPLICATE];
			double[] size = new double[REPLICATE];

			CPUTime cpuTimer = new CPUTime();

			String method_name = "CFS-BestFirst";
			// CPU time accumulates over all folds, so the printed seconds are a total, not a
			// per-fold mean.
			long taskCPUTimeNano = 0;
			for (int fold = 0; fold < REPLICATE; fold++) {
				// Timing covers normalization and selection but not classification.
				long startCPUTimeNano = cpuTimer.getCpuTime();

				// Copies are taken so that filtering the folds never alters input_data.
				Instances train = new Instances(input_data.trainCV(REPLICATE,
						fold));
				Instances test = new Instances(input_data.testCV(REPLICATE,
						fold));

				// Filter first with normalization
				Normalize filter = new Normalize();
				// Normalize takes its min and max from the training fold only. The same filter
				// instance is then applied to the test fold, so test values can fall outside 0 to
				// 1.
				filter.setInputFormat(train);
				train = Filter.useFilter(train, filter);
				test = Filter.useFilter(test, filter);

				// ***Indicate Run here
				Instances[] res_data = CFS(fold, train, test);
				
				taskCPUTimeNano += (cpuTimer.getCpuTime() - startCPUTimeNano);
				// One is subtracted for the class attribute still present in the reduced training
				// data.
				size[fold] = res_data[0].numAttributes() - 1;

				for (int c = 0; c < clsfr_name.length; c++) {
					PerformanceResult res = MyClassifier
							//Hold out cross-validation
							.CalculateUnbalanceAccuracy(clsfr_name[c],
									res_data[0], res_data[1]);
					train_acc[c][fold] = res.getTrain();
					test_acc[c][fold] = res.getTest();
				}
			}
			MyStatistics size_stat = new MyStatistics(size);
			System.out.printf("\n%s \t %s \t %.2f \t %.2f", dataset[dts_idx],
					method_name, size_stat.getMean(), taskCPUTimeNano/1e9);

			for (int c = 0; c < clsfr_name.length; c++) {
				MyStatistics train_acc_stat = new MyStatistics(train_acc[c]);
				MyStatistics test_acc_stat = new MyStatistics(test_acc[c]);
				System.out.printf("\t %.2f \t %.2f", train_acc_stat.getMean(),
						test_acc_stat.getMean());
			}
		}
	}

	/**
	 * Supervised discretization cut points are learned from train and applied unchanged to test,
	 * with no attribute selection, so both parts keep every attribute.
	 */
	private static Instances[] MDLSelectedFS(int fold, Instances train,
			Instances test) throws Exception {
		// FILTER DATA
		Discretize disTransform = new Discretize();
		disTransform.setUseBetterEncoding(true);
		disTransform.setInputFormat(train);
		Instances dis_train = new Instances(Filter.useFilter(train,
				disTransform));
		Instances dis_test = new Instances(Filter.useFilter(test, disTransform));

		return new Instances[] { dis_train, dis_test };
	}

	/**
	 * Attributes are chosen on train alone. Reducing test with the same attsel gives it exactly
	 * the same columns, which requires test to share train's header.
	 */
	public static Instances[] FCBF(int fold, Instances train, Instances test)
			throws Exception {
		AttributeSelection attsel = new AttributeSelection();
		FCBFSearch search = new FCBFSearch();
		ASEvaluation eval = new SymmetricalUncertAttributeSetEval();

		attsel.setEvaluator(eval);
		attsel.setSearch(search);
		attsel.setXval(false);
		attsel.SelectAttributes(train);
		Instances new_train = new Instances(
				attsel.reduceDimensionality(train));

		Instances new_test = new Instances(attsel.reduceDimensionality(test));

		return new Instances[] { new_train, new_test };
	}

	public static Instances[] CFS(int fold, Instances train, Instances test)
			throws Exception {
		AttributeSelection attsel = new AttributeSelection();
		// BestFirst with default settings searches forward and can backtrack past a run of
		// non-improving expansions before stopping.
		BestFirst search = new BestFirst();
		CfsSubsetEval eval = new CfsSubsetEval();
		attsel.setEvaluator(eval);
		attsel.setSearch(search);
		attsel.setXval(false);
		attsel.SelectAttributes(train);

		attsel.selectedAttributes();

		Instances new_train = new Instances(
				attsel.reduceDimensionality(train));
		Instances new_test = new Instances(attsel.reduceDimensionality(test));
		return new Instances[] { new_train, new_test };
	}

	public static Instances[] ReliefF(int fold, Instances train,
			Instances test, int num_to_sel) throws Exception {
		// Train is discretized into binary attributes with cut points learned from train, and test
		// is passed through the same filter so the headers match. ReliefF with one neighbour then
		// ranks the binary attributes, and Ranker keeps num_to_sel of them.
		Discretize disTransform = new Discretize();
		disTransform.setUseBetterEncoding(true);
		disTransform.setInputFormat(train);
		disTransform.setMakeBinary(true);
		Instances dis_train = Filter.useFilter(train, disTransform);
		Instances dis_test = Filter.useFilter(test, disTransform);

		AttributeSelection attsel = new AttributeSelection();
		ASSearch rank = new Ranker();
		((Ranker) rank).setNumToSelect(num_to_sel);

		ReliefFAttributeEval eval = new ReliefFAttributeEval();
		eval.setNumNeighbours(1);

		attsel.setEvaluator(eval);
		attsel.setSearch(rank);
		attsel.setXval(false);
		attsel.SelectAttributes(dis_train);

		Instances new_train = new Instances(
				attsel.reduceDimensionality(dis_train));
		Instances new_test = new Instances(
				attsel.reduceDimensionality(dis_test));

		return new Instances[] { new_train, new_test };
	}

	public static Instances[] LFS(int fold, Instances train, Instances test)
			throws Exception {
		AttributeSelection attsel = new AttributeSelection();
		WrapperSubsetEval eval = new WrapperSubsetEval();
		// The wrapper scores subsets by cross-validated accuracy of IB1, a one-nearest-neighbour
		// classifier.
		eval.setClassifier(new IB1());
		LinearForwardSelection search = new LinearForwardSelection();
		// With ranking on, attributes are ranked first, which limits the candidates tried at each
		// forward step.
		search.setPerformRanking(true);
		search.setVerbose(false);

		attsel.setEvaluator(eval);
		attsel.setSearch(search);
		attsel.setXval(false);
		attsel.SelectAttributes(train);

		Instances new_train = new Instances(
				attsel.reduceDimensionality(train));
		Instances new_test = new Instances(attsel.reduceDimensionality(test));

		return new Instances[] { new_train, new_test };
	}

	public static Instances[] GSBS(int fold, Instances train, Instances test)
			throws Exception {
		// FILTER DATA
		Discretize disTransform = new Discretize();
		disTransform.setUseBetterEncoding(true);
		disTransform.setInputFormat(train);
		Instances dis_train = Filter.useFilter(train, disTransform);
		Instances dis_test = Filter.useFilter(test, disTransform);

		// FILTER DATA
		AttributeSelection attsel = new AttributeSelection();
		WrapperSubsetEval eval = new WrapperSubsetEval();
		eval.setClassifier(new IB1());
		GreedyStepwise search = new GreedyStepwise();
		search.setSearchBackwards(true);
		// With -1 no fixed subset size is requested, so the result is the subset where the
		// backward search stops.
		search.setNumToSelect(-1);

		attsel.setEvaluator(eval);
		attsel.setSearch(search);
		attsel.setXval(false);
		attsel.SelectAttributes(dis_train);

		Instances new_train = new Instances(
				attsel.reduceDimensionality(dis_train));
		Instances new_test = new Instances(
				attsel.reduceDimensionality(dis_test));

		return new Instances[] { new_train, new_test };
	}

}
