/*
 * Computes the value and derivative of each activation function behind the constants in
 * Activation. Every derivative method receives both the input x and the output y, and the
 * Logistic, Tanh and Squash versions use only y, so callers must pass y = g(x). TableLogistic
 * precomputes 40000 logistic values on [0, 20] and answers through UniformGridLinearInterpolate.
 * That table is transient and is rebuilt after deserialization.
 */
package com.telvovio.datamining.neural;

import com.telvovio.Messages;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Utility classes for implementation of Activation objects.
 */
public class ActivationImpl
{
	private static final int check = com.telvovio.Messages.check(0);
	
	static class Linear implements Activation
	{
		private static final long serialVersionUID = -5119573935614154483L;

		public Linear() {}
		
		public double g(double x)
		{
			return x;
		}
		
		public double derivative(double x, double y)
		{
			return 1.0;
		}
	}
	
	static class Logistic implements Activation
	{
		private static final long serialVersionUID = 1554385081545471592L;

		public Logistic() {}
		
		public double g(double x)
		{
			return 1.0/(1.0+Math.exp(-x));
		}
		
		public double derivative(double x, double y)
		{
			// Uses g'(x) = g(x)(1 - g(x)); for example y = 0.5 gives 0.25.
			return y - y*y;
		}
	}
	
	/*
	 * For very large |x|, the value of the logistic function
	 * is 1 for positive x, 0 for negative x.
	 * The value and derivative of the logistic function are
	 * computed using linear interpolation between values
	 * for |x| less than a maximum.
	 * Saturation is used for values larger than the maximum
	 * by making the value change very slowly, ending at 1.
	 */
	static class TableLogistic extends Logistic
	{
		private static final long serialVersionUID = 7212271293486594422L;
				
		static private final double xMax = 20.0;
		static private final int nPoints = 40000;
		
		transient private UniformGridLinearInterpolate linearLogistic;
		
		public TableLogistic()
		{
			createTable();
		}
		
		private void createTable()
		{
			double[] x = new double[nPoints];
			double[] y = new double[nPoints];
			// Spacing is 20/39999, so the last grid point falls exactly on xMax.
			double h = xMax/(nPoints-1);
			for (int i=0; i<nPoints; i++) {
				x[i] = i*h;
				y[i] = super.g(x[i]);
			}
			linearLogistic = new UniformGridLinearInterpolate(x, y);
		}
		
		/**
		 * Rebuilds the table because linearLogistic is transient and is not restored from the
		 * stream.
		 */
		private void readObject(java.io.ObjectInputStream in)
		throws IOException, ClassNotFoundException
		{
			createTable();
		}
		
		@Override
		public double g(double x)
		{
			// Uses the symmetry g(-x) = 1 - g(x), so only non-negative x reaches the table.
			if (x < 0.0) {
				return 1.0-g(-x);
			}
			if (x >= xMax) {
				// A ratio whose numerator and denominator differ by a small constant, so the value
				// rises slowly toward 1 as x grows.
				return (x+1744.89795144362)/(x + 1744.89795333346);
			}
			return linearLogistic.value(x);
		}
		
		@Override
		public double derivative(double x, double fx)
		{
			if (x < 0.0) {
				// The derivative is even, so a negative x is mirrored; fx is passed along but
				// never used here.
				return derivative(-x, fx);
			}
			if (x >= xMax) {
				final double a = 867.564754004932;
				final double b = 1.88984037984349e-06;
				final double t = x + a;
				// Decays toward 0 like 1/x² as x grows past xMax.
				return b/(t*t);				
			}
			return linearLogistic.derivative(x);
		}
	}
	
	static class Tanh implements Activation
	{
		private static final long serialVersionUID = 50671328227863539L;

		public Tanh() {}
		
		public double g(double x)
		{
			final double p = Math.exp(x);
			final double q = 1.0/p;
			// For large |x|, exp overflows to infinity and the ratio would become NaN, so the
			// limits ±1 are returned directly.
			if (Double.isInfinite(p)) return 1.0;
			if (Double.isInfinite(q)) return -1.0;
			return (p - q)/(p + q);
		}
		
		public double derivative(double x, double fx)
		{
			return 1.0 -fx*fx;
		}
	}
	
	static class Squash implements Activation
	{
		private static final long serialVersionUID = 895734903674114129L;
		
		public Squash() {}
		
		public double g(double x)
		{
			return x/(1.0 + ((x >= 0.0) ? x : -x ) );
		}
		
		public double derivative(double x, double fx)
		{
			// Since 1 - |g| = 1/(1+|x|), the derivative is (1 - |g|)²; for example x = 1 gives g =
			// 0.5 and 0.25.
			final double t = 1.0 - ((fx >= 0.0) ? fx : -fx );
			return t*t;
		}		
	}
	
	static class UniformGridLinearInterpolate
	{
		private static final long serialVersionUID = 1263584149118830121L;

		private double[] xGrid;
		private double[] yGrid;
		
		private double xMin;
		private double h;
		
		/**
		 * The grid must be uniform with at least two points, because xMin and h come from the
		 * first two.
		 */
		public UniformGridLinearInterpolate(double[] xGrid, double[] yGrid)
		{
			this.xGrid = xGrid;
			this.yGrid = yGrid;
			
			xMin = xGrid[0];
			h = xGrid[1]-xGrid[0];
		}
		
		public double value(double x)
		{
			// i is the cell holding x, and t in [0, 1) is how far x lies across that cell.
			int i = (int)((x-xMin)/h);
			final double t = (x-xGrid[i])/h;
			return (1.0-t)*yGrid[i] + t*yGrid[i+1];
		}
		
		public double derivative(double x)
		{
			int i = (int)((x-xMin)/h);
			// The slope of the segment containing x, so the derivative is constant within each
			// cell.
			return (yGrid[i+1]-yGrid[i])/h;
		}
	}
};
