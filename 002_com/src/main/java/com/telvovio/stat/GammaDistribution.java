package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.WarningObject;
import com.telvovio.math.MinUncon;
import com.telvovio.math.Sfun;

import java.io.Serializable;

/**
 * The gamma probability distribution.
 */
public class GammaDistribution implements ProbabilityDistribution, Serializable {
	private static final int check=Messages.check(0);
	private static final long serialVersionUID = -2100487246831529723L;
	private  double gMean;
	private  double logMean;
	private  double mean;
	private double shapeParameter, scaleParameter;
	
	// function minimized to estimate the shape parameter
	class paramEstimator implements MinUncon.Function {
		private double gMean;
		private double logMean;
		private double mean;
		public paramEstimator(double gMean, double logMean) {
			this.gMean = gMean;
			this.logMean = logMean;
		}
		
		public double f(double x) {
			return -((x - 1.0) * gMean - x * (1.0 + logMean - Math.log(x)) - Sfun.logGamma(x));
		}
	}
	
	
	public double getShapeParameter() {
		return shapeParameter;
	}
	
	public double getScaleParameter() {
		return scaleParameter;
	}


	
	/**
	 * Fits the gamma distribution to the data and evaluates its PDF
	 * at each data point.
	 * 
	 * @param xdata - the positive sample values
	 * @return an array of PDF values
	 * @exception IllegalArgumentException
	 */
	public double[] eval(double[] xdata) {
        double sum=0.0;
        double start=0.0;

		// The logarithms below need every value to be positive.
		if(Summary.minimum(xdata) <= 0.0) {
			Messages.throwIllegalArgumentException("com.telvovio.stat", "CannotBe",
					new Object[] { "xData", "or less than 0.0"});
		}

        gMean=0.0;
        for (int i =0; i < xdata.length; i++)
        {
            sum += xdata[i];
            gMean += Math.log(xdata[i]);
        }

        mean = sum / xdata.length;
        gMean /= xdata.length;
        logMean = Math.log(mean);
        double diff = logMean - gMean;
        // diff is ln(mean) minus the mean of ln x, which is non-negative for positive data. start
        // is a closed-form estimate of the shape. For diff = 0.1, D = 10.81 and start is about
        // 5.16.
        double D =  diff * 24.0 + (diff - 3.0)*(diff - 3.0);

        if (D>0)
            start = (3.0 - diff + Math.sqrt(D))/(12.0*diff);
        else
        {
            start = (3.0 - diff)/(12.0*diff);
            if (start < 0.0)
                start = 0.01;
        }


        double newton = start;

        MinUncon m = new MinUncon();
        m.setBound(1e3);
        m.setGuess(newton);
        // Warnings are switched off while minimizing, and the previous handler is put back
        // afterwards.
        WarningObject warObj = Warning.getWarning();
        Warning.setWarning(null);
        // shape is where MinUncon finds the minimum of paramEstimator.f, starting from start.
        double shape = m.computeMin(new paramEstimator(gMean, logMean));
        Warning.setWarning(warObj);
        double rmin = 1.0e-2;
        double rmax = 1.0e3;
        // A shape at or beyond 0.01 or 1000 is replaced by the closed-form start value.
        if (shape <= rmin || shape >= rmax)
            shape = newton;

        shapeParameter = shape;
        // Scale is set so that shape * scale, the gamma mean, equals the sample mean.
        scaleParameter = mean/shape;

        double[] result = new double[xdata.length];

        for (int i =0; i < xdata.length; i++)
        result[i] = Pdf.gamma(xdata[i], shapeParameter, scaleParameter);

		return result;
	}
	
	/**
	 * Evaluate a Gamma PDF.
	 * 
	 * @param xdata -  input values
	 * @param params - The parameters from the getParameters method
	 * @return the PDF values
	 */
	public double[] eval(double[] xdata, Object[] params) {
		double[] result = new double[xdata.length];
		// params must hold Double values in getParameters order: shape, then scale.
		double a = ((Double) params[0]).doubleValue();
		double b = ((Double) params[1]).doubleValue();
		for (int i =0; i < xdata.length; i++)
            result[i] = Pdf.gamma(xdata[i], a, b);
        return result;
	}

	/**
	 * Evaluate the Gamma PDF.
	 * 
	 * @param xValue -  input value
	 * @param params - input parameters
	 * @return evaluated value
	 */
	public double eval(double xValue, Object[] params) {
		return Pdf.gamma(xValue, ((Double) params[0]).doubleValue(),
						((Double) params[1]).doubleValue());
	}
	
	
	/**
	 *  Return the parameters of the fitted distributions.
	 *  @return an array containing the parameters
	 */
	 public Object[] getParameters() {
		 Double[] result = new Double[2];
		 result[0] = new Double(shapeParameter);
		 result[1] = new Double(scaleParameter);
		 return result;
	 }
	

    private double shapeObjective(double a)
    {
        return -((a - 1) * gMean - a * (1 + logMean - Math.log(a)) - Sfun.logGamma(a));
    }
    
    private double gammaPdf(double x, double a, double b)
    {
        if (x <= 0.0 || Double.isNaN(x) || Double.isNaN(a) || Double.isNaN(b) || a <= 0.0 || b <= 0.0)
            return Double.NaN;

        double lnx = Math.log(x);
        double g = Sfun.logGamma(a);

        double t0 = -x / b;
        double t1 = (a - 1.0) * lnx;
        double t2 = -a * Math.log(b);

        double pdf = Math.exp(t0 + t1 + t2 - g);

        return pdf;	
    }
    
    
}
