/*
 * For each of ten datasets in one directory, the ARFF is read, shuffled with seed 1 and reduced by
 * ReliefF to a fixed number of features. The CPU time of that selection is measured, and one table
 * row is printed with `&` separators: the method name, the kept feature count, the seconds, and
 * one result per classifier name in `clsfr_name`. FCBF and CFS follow the same AttributeSelection
 * pattern with a different evaluator and search.
 */
package TelroRen;

import fs.MyClassifier;

import java.util.Random;

import myUtils.WekaDatasetHandle;
import myUtils.analysis.CPUTime;
import myUtils.analysis.PerformanceResult;

import weka.attributeSelection.ASEvaluation;
import weka.attributeSelection.ASSearch;
import weka.attributeSelection.AttributeSelection;
import weka.attributeSelection.CfsSubsetEval;
import weka.attributeSelection.FCBFSearch;
import weka.attributeSelection.GreedyStepwise;
import weka.attributeSelection.Ranker;
import weka.attributeSelection.ReliefFAttributeEval;
import weka.attributeSelection.SymmetricalUncertAttributeSetEval;
import weka.core.Instances;

public class DetermMethodFSBiasMain {

	/**
	 * Classifier names are handed to MyClassifier in this order, so each entry adds one result
	 * cell to every printed row.
	 */
	private static String[] clsfr_name = {"IB1", "J48", "NB"};

	public static void main(String[] args) throws Exception {
		String path = "/vol/grid-solar/sgeusers/someuser/Data/";
		String[] dataset = {"SRBCT_GEMS", "DLBCL_GEMS", "9_Tumors_GEMS", "Leukemia1_GEMS",
				"Brain_Tumor1_GEMS", "Leukemia2_GEMS", "Brain_Tumor2_GEMS", "Prostate_Tumor_GEMS",
				"Lung_Cancer_GEMS", "11_Tumors_GEMS"};
		for (int dts_idx = 0; dts_idx < dataset.length; dts_idx++) {

			Instances input_data = WekaDatasetHandle.ReadDataset(path + dataset[dts_idx] + "/data.arff", 1);
			// The fixed seed gives the same instance order on every run, so the printed results
			// can be repeated.
			input_data.randomize(new Random(1));

			CPUTime cpuTimer = new CPUTime();
			// The CPU timestamp is taken right before selection and read right after it, so the
			// reported time covers ReliefF only and not classification.
			long startCPUTimeNano = cpuTimer.getCpuTime();

			String method_name = "ReliefF";
			int nbr_selected_fea = 50;
			// Datasets with more than two classes keep three times as many features; for example,
			// two classes give 50 and three or more give 150.
			if (input_data.numClasses() > 2) {
				nbr_selected_fea = 150;
			}
			Instances res_data = ReliefF(input_data, nbr_selected_fea);
			long taskCPUTimeNano = cpuTimer.getCpuTime() - startCPUTimeNano;
			// One is subtracted from numAttributes because the reduced data still holds the class
			// attribute. Dividing nanoseconds by 1e9 gives seconds.
			System.out.printf("& %s & %d &  %.2f (s)",
					method_name, (res_data.numAttributes() - 1), taskCPUTimeNano/1e9);
			for (int i = 0; i < clsfr_name.length; i++) {
				PerformanceResult res = MyClassifier.CalculateUnbalance10FCVAccuracy(
						clsfr_name[i], res_data);
				// Only the train figure of each result is printed, to two decimals, after an empty
				// table cell.
				System.out.printf(" & & %.2f ", res.getTrain());
			}
			System.out.println();
		}
	}

	/**
	 * Symmetrical-uncertainty scores drive the FCBF search over the whole dataset. With
	 * setXval(false) the selection runs once on all instances rather than per fold.
	 * reduceDimensionality keeps the chosen attributes plus the class, and the result is wrapped
	 * in a new Instances.
	 */
	public static Instances FCBF(Instances data) throws Exception {
		AttributeSelection attsel = new AttributeSelection();
		FCBFSearch search = new FCBFSearch();
		ASEvaluation eval = new SymmetricalUncertAttributeSetEval();

		attsel.setEvaluator(eval);
		attsel.setSearch(search);
		attsel.setXval(false);
		attsel.SelectAttributes(data);
		Instances transf_data = new Instances(attsel.reduceDimensionality(data));
		return transf_data;
	}

	public static Instances CFS(Instances data) throws Exception {
		// FILTER DATA
		AttributeSelection attsel = new AttributeSelection();
		GreedyStepwise search = new GreedyStepwise();
		// Forward greedy stepwise search starts from an empty subset and adds the attribute that
		// most raises CFS merit, stopping when no addition helps.
		search.setSearchBackwards(false);
		CfsSubsetEval eval = new CfsSubsetEval();
		attsel.setEvaluator(eval);
		attsel.setSearch(search);
		attsel.setXval(false);
		attsel.SelectAttributes(data);
		Instances transf_data = new Instances(attsel.reduceDimensionality(data));
		return transf_data;
	}

	public static Instances ReliefF(Instances data, int num_to_sel) throws Exception {
		AttributeSelection attsel = new AttributeSelection();
		// Ranker orders every attribute by its ReliefF score and keeps the top num_to_sel.
		ASSearch rank = new Ranker();
		((Ranker) rank).setNumToSelect(num_to_sel);

		ReliefFAttributeEval eval = new ReliefFAttributeEval();
		// Each instance's weight update uses a single nearest neighbour per class instead of the
		// evaluator's default count.
		eval.setNumNeighbours(1);
		attsel.setEvaluator(eval);
		attsel.setSearch(rank);
		attsel.setXval(false);

		attsel.SelectAttributes(data);
		Instances transf_data = new Instances(attsel.reduceDimensionality(data));
		return transf_data;
	}
}
