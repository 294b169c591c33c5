package com.telvovio.stat;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * The <tt>PoissonDistribution</tt> class implements 
 *    the Poisson distribution.
 */


public class PoissonDistribution implements ProbabilityDistribution, Serializable {
    private static final int check = Messages.check(0);


    private static final long serialVersionUID = 7328077668315499996L;

    private double theta;

    /**
     * Computes values of the Poisson CDF.
     *
     * @param  x  a <tt>double[]</tt> of points at which the probabilities
     *            are computed.
     * @return a <tt>double[]</tt> of values from the Poisson CDF.
     *            <tt>double[i]</tt> is the probability that a 
     *            Poisson random variable is less than or equal to <tt>int(x[i])</tt>.
     * <p>
     * <strong>Computational Details:</strong> If 
     *  <i>a<sub>i</sub></i> is sample mean, then
     * <i>&theta;</i> is the MLE for <i>a<sub>i</sub></i> over all <i>i</i>.
     * See <tt>com.telvovio.stat.Cdf.poissonProb()</tt> for details about the algorithm.
     *
     */
    public double[] eval(double[] x)
                  {
        // The sample mean is the maximum-likelihood estimate of theta for Poisson data. This
        // overload therefore fits theta from the same points it then evaluates. The estimate stays
        // in the field, and getParameters and getTheta report it afterwards.
        theta = Summary.mean(x);

        double[] prob = new double[x.length];

        for (int i = 0; i < x.length; i++) {
            // The cast truncates toward zero, so 2.9 and 2.0 give the same probability, and -0.5
            // is passed as 0.
            prob[i] = Cdf.poissonProb((int)x[i], theta);
        }
        return prob;
    }

    /**
     * Computes values of the Poisson CDF.
     *
     * @param x  a <tt>double[]</tt> of points at which the probabilities
     *            are computed.
     * @param parameters  an <tt>Object[]</tt> of parameters for the Poisson
     *            distribution
     * where  <tt>parameters[0]</tt> is <i>&theta;</i>.
     * <p>
     * @return a <tt>double[]</tt> of values from the Poisson CDF.
     *            <tt>double[i]</tt> is the probability that a 
     *            Poisson random variable is less than or equal to <tt>int(x[i])</tt>.
     * <p>
     * <strong>Computational Details:</strong> Here <i>&theta;</i> is the 
     * MLE for <i>a<sub>i</sub></i> over all <i>i</i>.
     * See <tt>com.telvovio.stat.Cdf.poissonProb()</tt> for details about the algorithm.
     *
     */
    public double[] eval(double[] x, Object[] parameters)
                    {

        // parameters[0] must be a Double, or this line throws ClassCastException. The given theta
        // overwrites any earlier estimate, so getParameters then returns it.
        theta = ((Double)parameters[0]).doubleValue();

        double[] prob = new double[x.length];

        for (int i = 0; i < x.length; i++) {
            prob[i] = Cdf.poissonProb((int)x[i], theta);
        }

        return prob;
    }

    /**
     * Computes value of the Poisson CDF at one point.
     *
     * @param x scalar value at which the probability is computed.
     * @param parameters  an <tt>Object[]</tt> of parameters for Poisson
     *            distribution where  <tt>parameters[0]</tt> is <i>&theta;</i>.
     * <p>
     * @return value from the Poisson distribution.
     *            The value returned is the probability that a
     *            Poisson random variable is less than or equal to <tt>int(x)</tt>.
     * <p>
     * <strong>Computational Details:</strong> Here <i>&theta;</i> is the
     * MLE for <i>a<sub>i</sub></i> over all <i>i</i>.
     * See <tt>com.telvovio.stat.Cdf.poissonProb()</tt> for details about the algorithm.
     *
     */
    public double eval(double x, Object[] parameters)
                    {
        // Like the array overload, this replaces the stored theta with parameters[0].
        theta = ((Double)parameters[0]).doubleValue();
        return Cdf.poissonProb((int) x, theta);
    }


    /**
     * Returns the theta parameter of the Poisson distribution.
     *
     * @return  an <tt>Object[]</tt> of parameters computed by the eval method.
     */
    @Override
    public Object[] getParameters() {

        // A fresh one-element array is built on each call, so changes made by the caller never
        // reach theta.
        Double[] parameters = new Double[1];
        parameters[0] = theta;
         return parameters;
    }

    /**
     * Returns the theta parameter for the Poisson distribution
     *
     * @return The <i>&theta;</i> estimate for the Poisson distribution.
     */
    public double getTheta() {
        return theta;
    }

}
