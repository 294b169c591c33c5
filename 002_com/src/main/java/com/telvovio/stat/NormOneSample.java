package com.telvovio.stat;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Class NormOneSample contains non-graphical analyses, including descriptive statistics
 * normal one-sample tests and confidence intervals.
 */
public class NormOneSample implements Serializable, Cloneable {

	private int code;
	private int ner;
	
	private double confLevMean;
	private int ciMean;	
	private int return_Std;
	private int t_Test;
	
	private double t_Null;	
	private double confLevVar;
	private int ci_Variance;
	
	private int chi_Sqr_Test;
	private double chi_Sqr_Null;	
	private double t;
	private int t_df;
	private double t_p_value;
	private int chi_sqr_df;
	private double chi_squared;
	private double chi_sqr_p_value;
	private double num;
	private double denom;
	
	private Summary summary;
	private double[] data;


	/*
	 *  Constructor for NormOneSample class.
	 *  @param data double[] array of sample values
	 */
	public NormOneSample (double[] data) {

		// initialize default values of parameters to be set by user
		code			= 1;
		ner				= 0;
		
		confLevMean  	= 0.95;		// confidence level for the mean interval
		ciMean       	= 0;
		return_Std   	= 0;
		
		t_Test      	= 0;
		t_Null       	= 0.;		// null hypothesis value
		
		confLevVar    	= 0.95;		// confidence level for the variance interval
		ci_Variance   	= 0;
		
		chi_Sqr_Test   	= 0;
		chi_Sqr_Null 	= 1.;
		

		// A copy, so later changes to the caller's array affect neither the tests nor the summary.
		this.data = new double[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		
		// The summary is filled once here. Intervals and the standard deviation come from it,
		// while the mean and test statistics are recomputed from data.
		summary = new Summary();
		summary.update(this.data);
	}


	/*
	 * Get the sample mean
	 * @return double
	 */
	public double getMean() {

		Summary localVar = null;
		return localVar.mean(data);

	}


	/*
	 * Set the confidence level for mean inferences
	 * @param confLev double
	 */
	public void setConfidenceMean (double confLev) {

		// No range check; the level is passed unchanged to Summary each time an interval is
		// requested.
		confLevMean = confLev;

	}


	/*
	 * Get the lower end of the confidence interval around the mean.
	 * @return double
	 */
	public double getLowerCIMean() {

		double a[] = new double [2];

		// Each call recomputes the interval; element 0 is the lower bound and element 1 the upper.
		double localVar = summary.confidenceMean(confLevMean)[0];
		
		return localVar;
	}
	
	
	/*
	 * Get the upper end of the confidence interval around the mean.
	 * @return double
	 */
	public double getUpperCIMean() {

		double a[] = new double [2];

		double localVar = summary.confidenceMean(confLevMean)[1];
		
		return localVar;
	}

	/*
	 * Get the standard deviation for sample
	 * @return double
	 */
	public double getStdDev() {

		return summary.getSampleStandardDeviation();

	}


	/*
	 * Set the null H0 value (mean) for t-test.
	 * @param tNull double
	 */
	public void setTTestNull (double tNull) {

		t_Null = tNull;

	}


	/*
	 * Get the degrees of freedom for the t-test
	 * @return int
	 */
	public int getTTestDF() {

		// n - 1: 0 for a single value, -1 for an empty array.
		return data.length - 1;

	}


	/*
	 * Get the t-test of the sample mean data <code>data[]</code> against the 
	 * null H0 value of mean.
	 * @return double
	 */
	public double getTTest() {

		Summary localVar = null;
		// Also stores num and denom. Example: mean 5, null 4, standard deviation 2 and n = 16 give
		// t = 1 / 0.5 = 2.
		num=localVar.mean(data)-t_Null;
		denom=getStdDev()/Math.sqrt(data.length);
		double t=num/denom;

		return t;

	}


	/*
	 * Get the P-value for the t-test of the sample mean data <code>data[]</code> 
	 * against the null H0 value of mean.
	 * @return double
	 */
	public double getTTestP() {

		double t = getTTest();
		t_df = getTTestDF();
		// Two-sided: twice the upper tail beyond |t|.
		double t_p_value=2.0*Cdf.complementaryStudentsT(Math.abs(t), t_df);

		return t_p_value;

	}


	/*
	 * Set the confidence level for variance inferences
	 * @param confLev double
	 */
	public void setConfidenceVariance (double confLev) {

		// No range check; the level is passed unchanged to Summary each time an interval is
		// requested.
		confLevVar = confLev;

	}


	/*
	 * Get the lower end of the confidence interval around the variance.
	 * @return double
	 */
	public double getLowerCIVariance() {

		double a[] = new double [2];

		double localVar = summary.confidenceVariance(confLevVar)[0];

		return localVar;
	}


	/*
	 * Get the upper end of the confidence interval around the variance.
	 * @return double
	 */
	public double getUpperCIVariance() {

		double a[] = new double [2];

		double localVar = summary.confidenceVariance(confLevVar)[1];

		return localVar;
	}


	/*
	 * Get the degrees of freedom for the chi-squared test
	 * @return int
	 */
	public int getChiSquaredTestDF() {

		return data.length - 1;

	}

	/*
	 * Get the chi-squared test of the sample variance <code>data[]</code> against the 
	 * null H0 value of variance.
	 * @return double
	 */
	public double getChiSquaredTest() {

		Summary localVar = null;
		double temp=localVar.sampleStandardDeviation(data);
		// (n - 1) s^2 / null variance, with a default null variance of 1. Example: n = 11 and s =
		// 2 give 40.
		double chi_squared=((data.length-1)*(temp*temp))/chi_Sqr_Null;

		return chi_squared;

	}


	/*
	 * Get the P-value for the chi-squared test of the sample variance 
	 * <code>data[]</code> against the null H0 value of variance.
	 * @return double
	 */
	public double getChiSquaredTestP() {

		chi_squared=getChiSquaredTest();
		chi_sqr_df=getChiSquaredTestDF();
		// Upper tail only, so a small sample variance does not give a small p-value.
		double chi_sqr_p_value=Cdf.complementaryChi(chi_squared,chi_sqr_df);

		return chi_sqr_p_value;

	}
	/*
	 * Set the null H0 value (variance) for chi-squared test.
	 * @param chiNull double
	 */
	public void setChiSquaredTestNull (double chiNull) {

		chi_Sqr_Null = chiNull;

	}


	static private final int check = Messages.check(0);
	
	private static final long serialVersionUID = 3530554923668996562L;
}
