/*
 * Runs a Friedman test on a table of blocks by methods through the jsc library. It prints the
 * table and its ranks, and when the p-value is at most 0.05 it compares each method's mean rank
 * with that of method 0. A gap counts as significant when it reaches a Bonferroni critical
 * distance. That distance is built from the 95% row of BonferroniTable, the number of methods and
 * the number of blocks.
 */
package myUtils.analysis.statisticalTest;

import jsc.datastructures.MatchedData;

import myUtils.maths.MyStatistics;

import org.apache.commons.math.linear.BigMatrix;
import org.apache.commons.math.linear.MatrixUtils;

public class FriedmanTest {

	/**
	 * The Nemeyi's post-hoc tests: if the difference is larger than some critical distance,
	 * two methods significantly differ.
	 * */
	private static final double NemenyiTable[][] = new double[][]{
			{1.960, 2.343, 2.569, 2.728, 2.850, 2.949, 3.031, 3.102, 3.164},
			{1.645, 2.052, 2.291, 2.459, 2.589, 2.693, 2.780, 2.855, 2.920}};
	/**
	 * Use Bonferroni correction to compare pairs
	 * */
	private static final double BonferroniTable[][] = new double[][]{
			{1.960, 2.241, 2.394, 2.498, 2.576, 2.638, 2.690, 2.724, 2.773}, // 95%
			{1.645, 1.960, 2.128, 2.241, 2.326, 2.394, 2.450, 2.498, 2.539}}; // 90%
	private static final boolean COMPARE_ALL_PAIRS = false; // false== compare to the first method
    
	public static void main(String[] args){
		double d[][] = new double[][]{
				{0.763,0.768,0.771,0.798},
		{0.599,0.591,0.590,0.569},
		{0.954,0.971,0.968,0.967},
		{0.628,0.661,0.654,0.657},
		{0.882,0.888,0.886,0.898},
		{0.936,0.931,0.916,0.931},
		{0.661,0.668,0.609,0.685},
		{0.583,0.583,0.563,0.625},
		{0.775,0.838,0.866,0.875},
		{1.000,1.000,1.000,1.000},
		{0.940,0.962,0.965,0.962},
		{0.619,0.666,0.614,0.669},
		{0.972,0.981,0.975,0.975},
		{0.957,0.978,0.946,0.970}};

		
		// Rows are the 22 blocks and columns the three methods, and this is the table passed to
		// MyFriedmanTest.
		d = new double[][] {
				{5.400,5.500,5.550},
				{5.850,5.700,5.750},
				{5.200,5.600,5.500},
				{5.550,5.500,5.400},
				{5.900,5.850,5.700},
				{5.450,5.550,5.600},
				{5.400,5.400,5.350},
				{5.450,5.500,5.350},
				{5.250,5.150,5.000},
				{5.850,5.800,5.700},
				{5.250,5.200,5.100},
				{5.650,5.550,5.450},
				{5.600,5.350,5.450},
				{5.050,5.000,4.950},
				{5.500,5.500,5.400},
				{5.450,5.550,5.500},
				{5.550,5.550,5.350},
				{5.450,5.500,5.550},
				{5.500,5.450,5.250},
				{5.650,5.600,5.400},
				{5.700,5.650,5.550},
				{6.300,6.300,6.250}};
		
		MyFriedmanTest(d);
	}
	
	public static void MyFriedmanTest(double[][] d){
		jsc.relatedsamples.FriedmanTest Ftest;
		Ftest = new jsc.relatedsamples.FriedmanTest(new MatchedData(d));
		
		// One row of ranks per row of d and one column per method, and these columns feed the
		// mean-rank comparison below.
		double[][] rank = Ftest.getRanks().getData();
		
		for (int i=0; i < d.length; i++){
			for (int j=0; j< d[i].length; j++) System.out.print(d[i][j] + ", ");
			System.out.println();
			}
		for (int i=0; i < rank.length; i++){
			for (int j=0; j< rank[i].length; j++) System.out.print(rank[i][j] + ", ");
			System.out.println();
		}
		
    	
		if (Ftest.getSP() > 0.05){ // not reject the H0 -> stop
			System.out.println("They are not significantly different with p_value= w0.getSP() = " + Ftest.getSP());
			}
		
		else{
			System.out.println("They are significantly different with p_value= w0.getSP() = " + Ftest.getSP());
			int nbr_algo = rank[0].length;
	    	BigMatrix matrix = MatrixUtils.createBigMatrix(rank);
	    	
	    	MyStatistics m1, m2;
			double CriticalValue;
			
			// Method 0 is the control, and the loop starts at i = 0, comparing the control with
			// itself, which gives a gap of 0, below any positive critical value.
			int control_method = 0;
			m1 = new MyStatistics(matrix.getColumnAsDoubleArray(control_method));
			for (int i=0; i < nbr_algo; i++){
				m2 = new MyStatistics(matrix.getColumnAsDoubleArray(i));
				/**
				 * For Bonferroni Correction
				 * */
				CriticalValue = BonferroniTable[0][nbr_algo-2]*Math.sqrt((double)nbr_algo*(nbr_algo+1)/(6*d.length));
				if (Math.abs(m1.getMean()-m2.getMean()) >= CriticalValue){
					// A higher mean rank for method i is reported as the control being worse.
					if (m1.getMean() < m2.getMean())
						System.out.println("Method " + control_method + " (" + m1.getMean() + ") is significant worse than "
								+ i + " (" + m2.getMean() + ")");
					else
						System.out.println("Method " + control_method + " (" + m1.getMean() + ") is significant better than "
								+ i + " (" + m2.getMean() + ")");
				}
			}
		}
	}

}
