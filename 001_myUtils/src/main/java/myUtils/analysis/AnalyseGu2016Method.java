/*
 * Summarises stored results of a feature-selection experiment over several gene-expression
 * datasets, with NBR_RUNS runs of NBR_FOLDS folds each. Every method builds a result file path
 * from the dataset name, a 1-based run number and a 0-based fold. It then pulls single numbers out
 * of that file through Read1ValueFromFile. CalcGuTime and CalcGuRes read precomputed run time and
 * test accuracy. ReCalcGuResInBalAcc instead reloads the ARFF data, rebuilds the fold split, keeps
 * the features listed in each .res file and rescores them with MyClassifier. Each method prints
 * figures per dataset, and main runs only CalcGuRes.
 */
package myUtils.analysis;

import fs.MyClassifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import myUtils.WekaDatasetHandle;
import myUtils.maths.MyStatistics;

import weka.core.Instances;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.Normalize;
import weka.filters.unsupervised.attribute.Remove;

public class AnalyseGu2016Method {
	/**
	 * These are shared loop bounds for every method. NBR_RUNS also sizes the per-run accuracy
	 * arrays, and each run's fold sum is divided by NBR_FOLDS.
	 */
	public static int NBR_RUNS = 30;
	public static int NBR_FOLDS = 10;

	public static void main(String[] args) throws Exception {
        String dataset[] = new String[]{
        		"SRBCT_GEMS",
        		"DLBCL_GEMS",
				"9_Tumors_GEMS",
				"Leukemia1_GEMS",
				"Brain_Tumor1_GEMS",
				"Leukemia2_GEMS",
				"Brain_Tumor2_GEMS",
				"Prostate_Tumor_GEMS",
				"Lung_Cancer_GEMS",
				"11_Tumors_GEMS"
		};
        CalcGuRes(dataset);
	}

	public static void CalcGuTime(String[] dataset) throws Exception{

		String folder = "/vol/grid-solar/sgeusers/user1/Programs/VarLenPSO/results/Gu2016Feature/";
		String file_path = "";
		File f = null;
		SmallStatistic time;
		for (int dts = 0; dts < dataset.length; dts++) {
			time = new SmallStatistic();
			for (int r = 0; r < NBR_RUNS; r++) {
				for (int fold = 0; fold < NBR_FOLDS; fold++) {
					// Runs are 1-based in file names and folds are 0-based, so r = 0 with fold = 3
					// gives S1F3.txt.
					file_path = folder+dataset[dts]+"/S"+(r+1)+"F"+fold+".txt";
					f = new File(file_path);

					if (!f.exists()){
						// A missing file is reported as a qsub command line naming the run,
						// dataset and fold, and it adds nothing to the statistics.
						System.err.printf("\nqsub -t %d Gu2016Feature_onerun.sh Gu2016Feature %s %d", r+1,dataset[dts],fold);
						continue;
					} else {
						// Run time in milliseconds, converted to minutes
						double t = Read1ValueFromFile(file_path,0,33," ");
						time.add(t/1000.0/60.0);
					}
				}
			}
			System.out.printf("\n\n%s: Time: max = %.2f - min = %.2f", dataset[dts],
					time.getMax(), time.getMin());
		}
	}
	
	public static void CalcGuRes(String[] dataset) throws Exception{

		String folder = "/vol/grid-solar/sgeusers/user1/Programs/VarLenPSO/results/Gu2016Feature/";
		String file_path = "";
		File f = null;
		for (int dts = 0; dts < dataset.length; dts++) {
			double[] test_acc = new double[NBR_RUNS];
			double t_acc;
			for (int r = 0; r < NBR_RUNS; r++) {
				for (int fold = 0; fold < NBR_FOLDS; fold++) {
					file_path = folder+dataset[dts]+"/S"+(r+1)+"F"+fold+".txt";
					f = new File(file_path);

					if (!f.exists()){
						System.err.printf("\nNot exist file");
					} else {
						// The fold's test accuracy is read from line index 32 of the file, split
						// on tabs, in column 0.
						t_acc = Read1ValueFromFile(file_path,0,32,"\t");
						test_acc[r] += t_acc;
					}
				}
				// This turns the fold sum into a mean; for example, ten folds summing to 9.1 give
				// 0.91 for that run. The per-run values then feed MyStatistics for the max, mean
				// and standard deviation.
				test_acc[r] /= NBR_FOLDS;
			}
			MyStatistics acc_stat = new MyStatistics(test_acc);
			System.out.printf("\n\n%s: test acc: %.2f, %.2f(%.2f)", dataset[dts],
					acc_stat.getMax(),
					acc_stat.getMean(), acc_stat.getStdDev());
		}
	}
	
	public static void ReCalcGuResInBalAcc(String[] dataset) throws Exception{

		String folder = "/vol/grid-solar/sgeusers/user1/Programs/VarLenPSO/results/Gu2016Feature/";
		String file_path = "";
		File f = null;
		PerformanceResult res;
		for (int dts = 0; dts < dataset.length; dts++) {
			Instances input_data = WekaDatasetHandle.ReadDataset("/vol/grid-solar/sgeusers/user1/Data/"+dataset[dts]+"/data.arff", 1);
			WekaDatasetHandle.PrintDatasetCharacter(input_data);
			
			double[] test_acc = new double[NBR_RUNS];
			SmallStatistic nbr_feat = new SmallStatistic();
			for (int r = 0; r < NBR_RUNS; r++) {
				Instances data = new Instances(input_data);
				// Seed 1 is reused for every run, so each r rebuilds the same shuffled, stratified
				// split. The .res file for fold k is matched to testCV fold k of that split.
				data.randomize(new Random(1));
				data.stratify(NBR_FOLDS);
				int size;
				for (int fold = 0; fold < NBR_FOLDS; fold++) {
					file_path = folder+dataset[dts]+"/S"+(r+1)+"F"+fold+".txt.res";
					f = new File(file_path);

					if (!f.exists()){
						System.err.printf("\nqsub -t %d Gu2016Feature_onerun.sh Gu2016Feature %s %d", r+1,dataset[dts],fold);
					} else {
						// The first line, column 0, holds the number of selected features. The
						// second line lists their attribute indices, one per column.
						size = (int) Read1ValueFromFile(file_path,0,0,",");
						nbr_feat.add(size);
						// One spare slot holds the class index so that the inverted Remove keeps
						// the class. If the class index itself appears in the list, the array is
						// cut back to size so the class is not listed twice.
						int[] sel_fea_idx = new int[size + 1];

						for (int fea = 0; fea < size; fea++) {
							sel_fea_idx[fea] = (int) Read1ValueFromFile(file_path,fea,1,",");
							if (sel_fea_idx[fea] == data.classIndex()){
								int[] new_sel_fea_idx = Arrays.copyOf(sel_fea_idx, size);
								sel_fea_idx = new_sel_fea_idx;	
							} else if (sel_fea_idx.length > size)
								sel_fea_idx[size] = data.classIndex();
						}
						
		                Instances train = data.trainCV(NBR_FOLDS, fold);
		                Instances test = data.testCV(NBR_FOLDS, fold);
						
						Remove delTransform = new Remove(); 
						// With the selection inverted, only the listed attributes are kept and all
						// others are dropped.
						delTransform.setInvertSelection(true); 
						delTransform.setAttributeIndicesArray(sel_fea_idx); 
						delTransform.setInputFormat(train); 
						Instances new_train = Filter.useFilter(train, delTransform);
						Instances new_test = Filter.useFilter(test, delTransform);
						
						Normalize filter = new Normalize();
						// Normalize takes its ranges from the training fold alone and applies
						// those same ranges to the test fold.
						filter.setInputFormat(new_train);
						new_train = Filter.useFilter(new_train, filter);
						new_test = Filter.useFilter(new_test, filter);
						
						res = MyClassifier.CalculateUnbalanceAccuracy("IB1",new_train, new_test);
						test_acc[r] += res.getTest();
					}
				}
				test_acc[r] /= NBR_FOLDS;
			}
			MyStatistics acc_stat = new MyStatistics(test_acc);
			System.out.printf("\n\n%s: #F = %.2f - test acc: %.2f, %.2f(%.2f)", dataset[dts],
					nbr_feat.getAverage(),
					acc_stat.getMax(),
					acc_stat.getMean(), acc_stat.getStdDev());
			acc_stat.printData();
			
			
		}
	}

    /**
     * Reads one number by skipping line lines, splitting the next line on the regex delim and
     * parsing column col; with line = 33, the 34th line is used. It returns 0 when the file has
     * too few lines, and it throws on a short row or a non-numeric cell.
     */
    public static double Read1ValueFromFile(String fileName, int col, int line, String delim) throws FileNotFoundException, IOException{
        FileReader inputFileReader = new FileReader(fileName);  
        BufferedReader inputStream = new BufferedReader(inputFileReader); 
        try {
        // Skip the lines before the requested one
        String inLine = null;
        String[] parts;
        for (int i = 0; i < line; i++) {
        	inLine = inputStream.readLine();
		}

        double read_val = 0;
        if ((inLine = inputStream.readLine()) != null) {
			parts = inLine.split(delim);
			read_val = Double.parseDouble(parts[col]);
		}
    	return read_val;
        } finally {
    	inputFileReader.close();
        }
    }
}
