package com.telvovio.math;

import com.telvovio.Messages;
import com.telvovio.stat.FaureSequence;
import com.telvovio.stat.RandomSequence;

import java.io.Serializable;

/**
 * Quasi-Monte Carlo estimation of the value of the integral of a function of
 * <EM>k</EM> variables.
 * <P/>HyperRectangleQuadrature uses a quasi-random sequence, by default a
 * Faure sequence, to estimate the value of the multidimensional integral.
 */
public class HyperRectangleQuadrature implements Serializable, java.lang.Cloneable
{
    private static final int check = Messages.check(0);
    private static final long serialVersionUID = -127777670730446008L;
    private RandomSequence sequence;
    private int dim;
    private double errorAbsolute;
    private double errorRelative;
    private double errorEstimate;

/**
 * Construct an instance that uses Faure Sequence to estimate a multidimensional
 * integral for which <EM>dim</EM> is the dimension of the region of
 * integration.
 *
 * @param dim Dimension of the region of integration.
 */

public HyperRectangleQuadrature(int dim)
{
    // Uses a Faure sequence of the given dimension.
    this(new FaureSequence(dim));
}

/**
 * Construct an instance that uses a specified RandomSequence to estimate a
 * multidimensional integral.
 *
 * @param rs Specified random sequence for estimation.
 * @see com.telvovio.stat.FaureSequence
 */
public HyperRectangleQuadrature(RandomSequence rs)
{
    sequence = rs;
    dim = rs.getDimension();
    // The default tolerances are 1e-3, and meeting either one ends an evaluation.
    errorRelative = 1e-3;
    errorAbsolute = 1e-3;
    // Stays NaN until an evaluation has reached its first stopping test.
    errorEstimate = Double.NaN;
}

/**
 * Set the absolute error of the estimate of the integral.
 *
 * @param absoluteError Absolute error of the estimate of the integral.
 * @exception IllegalArgumentException Requested error tolerance is negative.
 */
public synchronized void setAbsoluteError(double absoluteError)
{
    if (absoluteError < 0.0)
        Messages.throwIllegalArgumentException("com.telvovio.math", "Negative", new Object[] { "AbsoluteError", new Double(absoluteError)});
    errorAbsolute = absoluteError;
}

 /**
  * Set the relative error of the estimate of the integral.
  *
  * @param relativeError Relative error of the estimate of the integral.
  * @exception IllegalArgumentException Requested error tolerance is less than 0 or greater than 1.
  */
 public synchronized void setRelativeError(double relativeError)
 {
     if (relativeError < 0.0 || relativeError > 1.0)
         Messages.throwIllegalArgumentException("com.telvovio.math", "NotInInterval", new Object[] { "RelativeError", new Double(relativeError),"[0,1]"});
     errorRelative = relativeError;
 }

 /**
  * Return the error estimate of the integral.
  *
  * @return The error estimate of the integral.
  */
 public double getErrorEstimate()
 {
    return errorEstimate;
 }

 /**
  * Public interface for the function to be integrated.
  *
  */
 public static interface Function {

    /**
     * Returns the value of the  function to be integrated at the point given by the
     * array <EM>x</EM>.
     *
     * @param x An array of length equal to the dimension.
     * @return The value of the function at (x[0], x[1], ...). The function is f(x[0], x[1], ...).
     */
    double f(double[] x);
}

 /**
  * Evaluate the integral.
  *
  * @param f The function to be integrated.
  * @return The value of the integral.
  */
public double eval(Function f)
{
    return doEval(f, null, null);
}

/**
 * Returns an estimate for f over a <EM>k</EM>-dimensional hyper-rectangle whose
 * corners are given by the arrays <EM>a</EM> and <EM>b</EM>.
 *
 * @param f The function to be integrated.
 * @param a First corner of hyper-rectangle.
 * @param b Second corner of hyper-rectangle.
 * @return The value of the integral.
 */
public double eval(Function f, double[] a, double[] b)
{
    // The dimension comes from the sequence, and both corners must match it.
    int dim = sequence.getDimension();
    if (a.length != dim)
        Messages.throwIllegalArgumentException("com.telvovio.math", "HyperRectangleQuadrature.Limits", new Object[] { "a", new Integer (a.length), new Integer (dim)});
    else if (b.length != dim)
        Messages.throwIllegalArgumentException("com.telvovio.math", "HyperRectangleQuadrature.Limits", new Object[] { "b", new Integer (b.length), new Integer (dim)});

    return doEval(f, a, b);
}

/**
 * Synchronized because the sequence position and errorEstimate are shared. Nothing here resets the
 * sequence, so each call continues where the last one stopped.
 */
private synchronized double doEval(Function f, double[] a, double[] b)
{
    double sum = 0.0;
    double vol = 0.0;
    double mean = 0.0;
    double w = 0.0;
    double sw = 0.0;
    double sfw = 0.0;
    double sf = 0.0;
    double sf2 = 0.0;
    int nIters = 0;
    int n = 0;
    for (;;)
    {
        double[] x = sequence.nextPoint();
        if (a != null && b != null)
        {
            for (int i = 0; i < a.length; i++)
            {
                // Affine map: coordinate 0 goes to a[i] and 1 to b[i]. For example, 0.25 on [2, 6]
                // becomes 3.
                x[i] = a[i] + x[i]*(b[i] - a[i]);
            }
        }
        sum += f.f(x);
        // The first 1000 or so samples only build the sum. After that, every running mean is
        // recorded against 1/n. sum holds n+1 samples here, since n counts the earlier ones.
        if (n > 1000)
        {
            mean = sum / (n + 1);
            w = 1 / (double)n;
            sw += w;
            sf += mean;
            sf2 += w*w;
            sfw += w*mean;
            nIters++;
            // The fit and the stopping test run every 1000 samples.
            if (n%1000 == 0)
            {
                // least squares fit of the running means against 1/n
                double einc = (nIters*sfw - sw*sf) / (nIters*sf2 - sw*sw);
                // cbar is the mean extrapolated to 1/n = 0. The slope divided by the number of
                // recorded means is taken as the error.
                double cbar = (sf - einc*sw) / nIters;
                double err = einc / nIters;
                // If cbar is 0, the relative estimate is infinite or NaN, and only the absolute
                // test can stop the loop.
                errorEstimate =  Math.abs(err/cbar);
                // There is no point limit; the loop ends only here.
                if ((Math.abs(err) < errorAbsolute) || (errorEstimate < errorRelative)) break;
            }
        }
        n++;
    }
    vol = 1;
    if (a != null && b != null)
    {
        for (int i = 0; i < a.length; i++)
        {
            vol *= (b[i] - a[i]);
        }
    }
    // The result is volume times mean. For example, a = {0,0} and b = {2,3} give 6 times the mean.
    // Any b[i] < a[i] flips the sign.
    return vol * mean;
}

}
