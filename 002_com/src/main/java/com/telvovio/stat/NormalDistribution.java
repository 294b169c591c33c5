package com.telvovio.stat;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * NormalDistribution.java
 *
 * The base Normal Probability Density Function
 *
 * Implements the ProbabilityDistribution interface
 * Holds the properties of a Normal Distribution Curve
 */
public class NormalDistribution implements ProbabilityDistribution, Serializable {
    private static final int check = Messages.check(0);
    private static final long serialVersionUID = 3612154147484926139L;
    
    /**
     * Field for the mean of data passed to <code>eval</code>
     */
    private double mean;
    
    /**
     * Field for the standard deviation of data passed to <code>eval</code>
     */
    private double stdDev;
    
    
    /**
     * constructor, no parameters
     */
    public NormalDistribution(){}

    /**
     * eval
     *
     * return a double[] of evaluations of this PDF using the values from the passed data
     *
     * @param dataset a double[] of values to be evaluated
     */
    public double[] eval(double[] dataset) {
        // The mean and sample standard deviation are fitted from this same data and kept, so
        // getParameters, getMean and getStandardDeviation report them after this call.
        mean = Summary.mean(dataset);
        stdDev = Summary.sampleStandardDeviation(dataset);
        double[] prob = new double[dataset.length];
        for(int i = 0; i<dataset.length; i++) {
            // Arguments go as point, mean, standard deviation in every call here.
            prob[i] = Pdf.normal(dataset[i], mean, stdDev);
        }
            
        return prob;
    }

    /**
     * eval
     *
     * return a double[] of evaluations of this PDF using the values from the passed data
     *
     * @param dataset a double[] of values to be evaluated
     * @param parms Object[] of the parameters required to describe this distribution
     */
    public double[] eval(double[] dataset, Object[] parms) {
        // parms[0] is the mean and parms[1] the standard deviation, the same order getParameters
        // returns. Any element that is not a Double throws ClassCastException.
        double parmMean = ((Double)parms[0]).doubleValue();
        double parmStdDev = ((Double)parms[1]).doubleValue();
        double[] prob = new double[dataset.length];
        for(int i = 0; i<dataset.length; i++) {
            prob[i] = Pdf.normal(dataset[i], parmMean, parmStdDev);
        }
        return prob;
    }

    /**
     * eval
     *
     * return a value of the PDF at the passed point
     *
     * @param point a double containing the value to be evaluated
     * @param parm Object[] array of parameters to construct the distribution
     */
    public double eval(double point, Object[] parm){
        double parmMean = ((Double)parm[0]).doubleValue();
        return Pdf.normal(point, parmMean, (Double)parm[1]);
    }
    

    /**
     * getParameters
     *
     * return an Object[] containing the parameters necessary to construct this distribution
     */
    public Object[] getParameters(){
        Double[] parms = new Double[2];
        // Before any one-argument eval both values are 0.0.
        parms[0] = mean;
        parms[1] = stdDev;

        return parms;
    }   
 
    /**
     * getMean
     *
     * return a double containing the mean
     */
    public double getMean(){
        return mean;
    }
    
    /**
     * getStandardDeviation
     *
     * return a double containing the standard deviation
     */
    public double getStandardDeviation(){
        return stdDev;
    }   
}
