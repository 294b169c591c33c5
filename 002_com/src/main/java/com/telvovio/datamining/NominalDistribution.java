package com.telvovio.datamining;

import com.telvovio.Messages;
import com.telvovio.stat.ProbabilityDistribution;

import java.io.Serializable;

/**
 * Class NominalDistribution represents a univariate non-continuous
 * distribution. Training and evaluation are delegated to an internal
 * probability distribution.
 */
public class NominalDistribution implements Serializable
{
	private static final int check = com.telvovio.Messages.check(0);

	private static final long serialVersionUID = 7123884210031695679L;
	
	/* The distribution used internally */
	private ProbabilityDistribution pdf;
	/* The parameters of the distribution */
	private Object[] params;
	/* Number of categories represented by this nominal. */
	private int nCategories;

	public NominalDistribution(int nCategories)
	{
		// Only the category count is kept at construction.
		this.nCategories = nCategories;
	}
	
	public double[] train(double[] x)
	{
		double[] y = pdf.eval(x);
		// Parameters are read after eval, so later evaluate calls reuse whatever parameters eval
		// left in the distribution.
		params = pdf.getParameters();
		return y;
	}
	
	public double[] evaluate(double[] x)
	{
		// Uses the parameters cached by the last train call; before any train call they are null.
		return pdf.eval(x, params);
	}
	
	public double evaluate(double x)
	{
		return pdf.eval(x, params);
	}
	
	public Object[] getParams()
	{
		return params;
	}

}
