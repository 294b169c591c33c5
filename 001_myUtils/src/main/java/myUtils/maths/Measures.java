/*
 * Scores each feature of a Weka dataset by how well it separates the classes, reading attributes 0
 * to numAttributes-2 as features. The scorers are a between/within variance measure shifted to be
 * non-negative, a thresholded mean gap, a t-test or Kruskal–Wallis result, and a Fisher score
 * divided by an ANOVA p-value. Feature-wise methods return one score per non-class attribute.
 * MeanDifference, tTest and fisherOverPvalue split class 0 against all other classes, while
 * Liang08DistMeasure and Kruskal–Wallis keep each class value as its own group. sigmaFk, sigmaFkCi
 * and mean_var are the variance helpers behind them, and Entropy gives the base-2 entropy of a
 * count vector.
 */
package myUtils.maths;

import java.util.HashMap;

import jsc.datastructures.GroupedData;
import jsc.independentsamples.KruskalWallisTest;
import jsc.independentsamples.OneWayANOVA;
import jsc.independentsamples.TwoSampleTtest;
import jsc.tests.H1;

import weka.core.Instances;

public class Measures {
	/**
	 * Population variance of one attribute around the given mean, dividing by the instance count,
	 * so an empty dataset gives 0/0 = NaN.
	 */
	public static double sigmaFk(Instances data, int feature, double meanK)
	{
		double sigma = 0;
		for (int i = 0; i < data.numInstances(); i++)
		{
			sigma += (data.instance(i).value(feature) - meanK)*(data.instance(i).value(feature) - meanK);
		}
		sigma = sigma / data.numInstances();
		return sigma;
	}
	/**
	 * Sample variance (divided by count - 1) of one attribute over the instances whose class value
	 * equals class_i. A class with one instance gives 0/0 = NaN, and an empty class gives 0/-1 =
	 * -0.
	 */
	public static double sigmaFkCi(Instances data, int feature, int class_i, double meanKC)
	{
		double sigma = 0;
		double count=0;
		for (int i = 0; i < data.numInstances(); i++)
		{
			if (data.instance(i).classValue()==class_i)
			{
				count++;
				sigma += (data.instance(i).value(feature) - meanKC)*(data.instance(i).value(feature) - meanKC);	
			}		
		}
		sigma = sigma / (count - 1);
		return sigma;
	}
	public static double[] Liang08DistMeasure(Instances data)
	{
		// Arrays are sized numAttributes - 1 because only indices 0 to numAttributes-2 are read as
		// features. The class value is cast to int to index the per-class arrays, so it must lie
		// in 0 to numClasses-1.
		double[] measure = new double[data.numAttributes() - 1];
		double[] meanAllSample = new double[data.numAttributes() - 1];
		double[][] meanSampleInOneClass = new double[data.numAttributes() - 1][data.numClasses()];
		double[] probOneClass = new double[data.numClasses()];
		double[] nbrInsOneClass = new double[data.numClasses()];

		HashMap<Integer, Double> sigmKCi = new HashMap<Integer, Double>();
		for(int i=0;i<data.numAttributes() - 1;i++)
		{
			measure[i] = 0;
			meanAllSample[i] = 0;
			for(int c=0;c<data.numClasses();c++)
				meanSampleInOneClass[i][c] = 0;					
		}
		for(int c=0;c<data.numClasses();c++)
		{
			probOneClass[c] = 0;
			nbrInsOneClass[c] = 0;
		}
		//calculate mean for all samples, and mean for the samples in one class
		for(int i = 0;i < data.numInstances();i++)
		{
			nbrInsOneClass[(int)data.instance(i).classValue()] = nbrInsOneClass[(int)data.instance(i).classValue()] + 1;
			for (int fea = 0;fea < data.numAttributes() - 1; fea++)
			{ 	
				meanAllSample[fea] = meanAllSample[fea] + data.instance(i).value(fea);
				meanSampleInOneClass[fea][(int)data.instance(i).classValue()]= 
						meanSampleInOneClass[fea][(int)data.instance(i).classValue()] + data.instance(i).value(fea);
			}
		}	
		for (int fea = 0;fea < data.numAttributes() - 1; fea++)
		{
			meanAllSample[fea] = meanAllSample[fea]/data.numInstances();
			for (int cls = 0; cls < data.numClasses(); cls++)
			{
				// A class with no instances gives 0/0 = NaN here, and through its prior it turns
				// every feature's score into NaN.
				meanSampleInOneClass[fea][cls] = meanSampleInOneClass[fea][cls] / nbrInsOneClass[cls];
			}
		}
		//prior probability of each class
			for (int cls = 0; cls < data.numClasses(); cls++)
			{
				probOneClass[cls] = nbrInsOneClass[cls]/data.numInstances();
			}
		for (int fea = 0; fea < data.numAttributes() - 1; fea++)
		{
			double sigmaFk1Strip = 0;
			double sigmaFk2Strip = 0;
			double mu1 = 0;
			double mu2 = 0;
			for (int c = 0; c < data.numClasses(); c++)
			{			
				// mu1 is the prior-weighted mean of the squared class means and mu2 the
				// prior-weighted mean of the class means, so mu1 - mu2^2 is the between-class
				// variance. Two equal-prior classes with means 1 and 3 give 5 - 2^2 = 1.
				mu1 += probOneClass[c] * meanSampleInOneClass[fea][c] * meanSampleInOneClass[fea][c];
				mu2 += probOneClass[c] * meanSampleInOneClass[fea][c];
				sigmaFk1Strip += probOneClass[c] * sigmaFkCi(data, fea, c, meanSampleInOneClass[fea][c]);
				
			}
			sigmaFk2Strip = mu1 - mu2 * mu2;
		    // Between-class variance minus twice the weighted within-class variance, scaled by the
		    // feature's overall variance. The score may be negative, and a feature with zero
		    // overall variance divides by 0.
		    measure[fea] = (1/sigmaFk(data, fea, meanAllSample[fea])) * (sigmaFk2Strip - 2 * sigmaFk1Strip);
		}
		
		double min = measure[0];
		for (int i = 1; i< measure.length; i++) 
			if (measure[i] < min) min = measure[i];
		// Only a negative minimum shifts the scores: {-0.2, 0.5} become {0, 0.7}, {0.1, 0.5} stay.
		min = min < 0 ? -min : 0;
		for (int i=0;i<measure.length;i++) measure[i] += min;
		return measure;		
	}
	

	/**
	 * Absolute gap between the mean of class 0 and the mean of all other instances, for each
	 * feature. A side with no instances gives 0/0 = NaN.
	 */
	static double[] MeanDifference(Instances data) {
		double[] measure = new double[data.numAttributes()-1];
		for (int fea = 0; fea < data.numAttributes()-1; fea++){
			double mu0 = 0;
			double mu1 = 0;
			int count0 = 0;
			int count1 = 0;
			for (int i = 0; i < data.numInstances(); i++){
				if (data.instance(i).classValue() == 0 ){
					count0++;
					mu0+=data.instance(i).value(fea);
				}
				else{
					count1++;
					mu1+=data.instance(i).value(fea);
				}
			}
			mu0 = mu0/count0;
			mu1 = mu1/count1;
			measure[fea] = Math.abs(mu0-mu1);
		}
		double max = measure[0];
		for (int i = 1; i< measure.length; i++) 
			if (measure[i] > max) max =measure[i];
		// Scores below a tenth of the largest are zeroed: with a maximum of 2.0, a score of 0.15
		// becomes 0 and 0.25 stays.
		for (int i = 0; i< measure.length; i++) 
				if (measure[i] < max*0.1 ) measure[i] = 0;
		
		return measure;
	}
	public static double[] tTest(Instances data){
		double[] measure = new double[data.numAttributes()-1];
		// Both buffers are sized for the whole dataset and reused for every feature. m and n count
		// how far each is filled, and only those prefixes are copied out for the test.
		double[] group0 = new double[data.numInstances()];
		double[] group1 = new double[data.numInstances()];
		for (int fea = 0; fea < data.numAttributes()-1; fea++){
			int m = 0;
			int n = 0;
			for (int i = 0; i < data.numInstances(); i++){
				if (data.instance(i).classValue() == 0 ){
					group0[m]=data.instance(i).value(fea);m++;
				}
				else {
					group1[n]=data.instance(i).value(fea);n++;
				}
			}
			double[] group0_new = new double[m];
			double[] group1_new = new double[n];
			System.arraycopy(group0, 0, group0_new, 0, m);
			System.arraycopy(group1, 0, group1_new, 0, n);
			TwoSampleTtest test = new TwoSampleTtest(group0_new, group1_new, H1.NOT_EQUAL, false);
			// The score is binary: 1 when the two-sided test gives p at most 0.05, else 0.
			if (test.getSP() > 0.05) // not reject the null hypothesis
				measure[fea] = 0;
			else measure[fea]=1;
		}
		return measure;
	}
	public static double fisherOverPvalue(double[] new_feature, int[] class_val) {
		double[] group0 = new double[new_feature.length];
		double[] group1 = new double[new_feature.length];
				int m = 0;
				int n = 0;
				for (int i = 0; i < new_feature.length; i++){
					if (class_val[i] == 0 ){
						group0[m]=new_feature[i];m++;
					}
					else {
						group1[n]=new_feature[i];n++;
					}
				}
				double[] group0_new = new double[m];
				double[] group1_new = new double[n];
				System.arraycopy(group0, 0, group0_new, 0, m);
				System.arraycopy(group1, 0, group1_new, 0, n);
				double[] mean_var_group0 = mean_var(group0_new);
				double[] mean_var_group1 = mean_var(group1_new);
				// Equal means and equal variances return 0 before the division, which covers two
				// constant groups of the same value, where the Fisher score would be 0/0.
				if ((mean_var_group0[0] == mean_var_group1[0]) && (mean_var_group0[1] == mean_var_group1[1]))
					return 0;
				// |mean0 - mean1| / sqrt(var0 + var1), then divided by the one-way ANOVA p-value
				// over every label in class_val, so a smaller p gives a larger score.
				double fisher = Math.abs(mean_var_group0[0]-mean_var_group1[0])/Math.sqrt(mean_var_group0[1]+mean_var_group1[1]);
				GroupedData g = new GroupedData(new_feature, class_val);
				OneWayANOVA aov = new OneWayANOVA(g);
				return fisher/aov.getSP();
	}
	private static double[] mean_var(double[] group) {
		double mean=0,var=0,sum_sq=0,sum=0;
		for (int i=0; i<group.length; i++){
			sum_sq+=group[i]*group[i];
			sum+=group[i];
		}
		mean = sum/group.length;
		// One-pass sample variance, (sum of squares - sum^2/n)/(n-1). For {1, 2, 3} this gives
		// mean 2 and (14 - 36/3)/2 = 1, and a single value gives 0/0 = NaN.
		var = (sum_sq-sum*sum/group.length)/(group.length-1);
		return new double[]{mean,var};
	}
	public static void main(String[] args)
	{
		double[] sample={0.4,0.6,0.1,0.7,0.9};
		int[] class_val ={0,1,0,0,1};
		double[] Taste = new double[]{5.4,5.5,5.55,5.85,5.7,5.75,5.2,5.6,5.5,5.55,5.5,5.4,5.9,5.85,5.7,5.45,5.55,5.6,5.4,5.4,5.35,
				5.45,5.5,5.35,5.25,5.15,5.0,5.85,5.8,5.7,5.25,5.2,5.1,5.65,5.55,5.45,5.6,5.35,5.45,5.05,5.0,4.95,5.5,5.5,5.4,5.45,5.55,5.5,
				5.55,5.55,5.35,5.45,5.5,5.55,5.5,5.45, 5.25, 5.65,5.60,5.4,5.70,5.65,5.55,6.3,6.3,6.25};
		double[] r = mean_var(Taste);
		System.out.println(r[0] + ", " + r[1]);
	}
	public static double[] KWTest(Instances data) {
	
		double[] measure = new double[data.numAttributes()-1];
		double[] feature = new double[data.numInstances()];
		int[] class_label = new int[data.numInstances()];
	// Class labels do not change between features, so they are filled once before the feature
	// loop.
	for (int i = 0; i < data.numInstances(); i++){
		class_label[i] = (int) data.instance(i).classValue() ;
	}
	 int count=0;
	for (int fea = 0; fea < data.numAttributes()-1; fea++){
		for (int i=0;i<data.numInstances();i++){	
			feature[i] = data.instance(i).value(fea);		
		}
		GroupedData g = new GroupedData(feature, class_label);
		KruskalWallisTest test = new KruskalWallisTest(g);
		// Stored as 1 - p, so a smaller Kruskal–Wallis p-value gives a score closer to 1.
		measure[fea] = 1-test.getSP();
	}
	return measure;	
	}
	/**
	 * Gives the same 1 - p score for one feature already split into values and integer labels.
	 */
	public static double KWTest(double[] feature, int[] class_label) {
		GroupedData g = new GroupedData(feature, class_label);
		KruskalWallisTest test = new KruskalWallisTest(g);
		return (1-test.getSP());
	}

	/**
	 * Base-2 entropy of a count vector, computed as the natural log divided by ln 2. {2, 2} gives
	 * 1 bit, {4, 0} gives 0 since zero frequencies are skipped, and all-zero counts make every
	 * frequency NaN, so the result is NaN.
	 */
	public static double Entropy(int[] nbrValPerType) {
		double entr=0;
		int sum=0;
		int i=0;
		for (i=0; i<nbrValPerType.length;i++)
			sum+=nbrValPerType[i];
		for (i=0; i<nbrValPerType.length;i++){
			double frequency = (double)nbrValPerType[i]/sum;
			if (frequency != 0) // 0*log0=0
				entr-=frequency*(Math.log(frequency)/Math.log(2));
		}
		return entr;
	}
}
