package com.telvovio.math;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Holds step-size and error-control settings for subclasses, plus a hook to observe steps.
 */
abstract public class ODE
		implements Serializable, Cloneable
{
	private static final long serialVersionUID = 4999733042990553333L;
	private static final int check = Messages.check(0);
	/**
	 * Setters write both the public working fields and the private user copies. The getters for
	 * initial step, minimum step and scale return the user copies, so writes to the working fields
	 * do not change what they report.
	 */
	public int inorm;
	private double usrInitialStepsize = 0.0;
	public double floor;
	public double hInitial;
	public double hMax;
	public double usrMaxStepsize;
	public double hMin;
	private double usrMinStepsize;
	public double scale;
	private double usrScale = 1.0;
	public double tolerance;
	public int maxNumberSteps;

    /**
     * Override to observe steps. The default does nothing.
     */
    public void examineStep(int phase, double ti, double y[])
    {
    }

    /**
     * Set the floor, a positive absolute error control threshold.
     *
     * @param floor the floor
     *
     */
    public synchronized void setFloor(double floor)
    {
        // Zero is rejected because ERROR_NORM_MAX divides by at least the floor.
        if (floor <= 0.0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", 
                "NotPositive", new Object[] {"floor", new Double(floor)});
        }
        this.floor = floor;
    }

    /**
     * Set the initial step size to attempt.
     *
     * @param stepsize Real initial step size.
     *
     */
    public synchronized void setInitialStepsize(double stepsize)
    {
        // Zero is accepted here.
        if (stepsize < 0.0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", 
                "Negative", new Object[]{"stepsize", new Double(stepsize)});
        }

        hInitial = stepsize;
        usrInitialStepsize = stepsize;
    }

    /**
     * Maximum step size setting; this implementation ignores the value.
     *
     * @param stepsize Real maximum step size.
     *
     */
    public synchronized void setMaximumStepsize(double stepsize)
    {
    }

    /**
     * Set the maximum number of steps.
     *
     * @param maxSteps Integer maximum number of steps
     *
     */
    public synchronized void setMaxSteps(int maxSteps)
    {
        if (maxSteps <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", 
                "NotPositive", new Object[] { "maxSteps", new Integer(maxSteps) });
        }

        maxNumberSteps = maxSteps;
    }

    /**
     * Set the minimum step size to attempt.
     *
     * @param stepsize Real minimum step size.
     *
     */
    public synchronized void setMinimumStepsize(double stepsize)
    {
        if(stepsize<0.0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", 
                "Negative", new Object[] {"stepsize", new Double(stepsize) });
        }

        hMin = stepsize;
        usrMinStepsize = stepsize;
    }

    /**
     * Set the error norm method. If not set, 0 is used.
     *
     * @param normMethod Integer error norm method.
     *
     */
    public synchronized void setNorm(int normMethod)
    {
        // Relies on the norm constants being the contiguous range 0..3.
        if (normMethod < ERROR_NORM_MINABSREL || normMethod > ERROR_NORM_EUCLIDEAN) {
            Messages.throwIllegalArgumentException("com.telvovio.math", 
                "OutOfRange", new Object[] {"normMethod", 
                new Integer(normMethod), new Integer(ERROR_NORM_MINABSREL), 
                new Integer(ERROR_NORM_EUCLIDEAN)});
        }

        inorm = normMethod;
    }

    /**
     * Set the scale of the differential equation. The scale, S, is
     * the absolute value of the upper bound on the magnitude of
     * the second derivative of the solution. If not set, the default value is 1.
     *
     * @param scale Real scale.
     *
     */
    public synchronized void setScale(double scale)
    {
        if (scale <= 0.0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", 
                "NotPositive", new Object[] {"scale", new Double(scale)});
        }
        this.scale = scale;
        // Only lowers hMax, never raises it. For example, scale 4 caps hMax at 0.5.
        hMax = Math.min(hMax, 2.0 / scale);
        usrScale = scale;
    }

    /**
     * Set the convergence (error) tolerance.
     *
     * @param tolerance Real tolerance.
     *
     */
    public synchronized void setTolerance(double tolerance)
    {
        if (tolerance <= 0.0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", 
                "NotPositive", new Object[] {"tolerance", new Double(tolerance)});
        }

        this.tolerance = tolerance;
    }

    /**
     * Get the current convergence (error) tolerance.
     * 
     * @return Current convergence tolerance
     *
     */
    public synchronized double getTolerance()
    {
        return tolerance;
    }

    /**
     * Get the current initial step size to attempt.
     * 
     * @return Current initial step size
     *
     */
    public synchronized double getInitialStepsize()
    {
        return usrInitialStepsize;
    }

    /**
     * Get the current minimum step size to attempt.
     *
     * @return Current minimum step size
     *
     */
    public synchronized double getMinimumStepsize()
    {
        return usrMinStepsize;
    }

    /**
     * Get the current maximum step size to attempt.
     *
     * @return Current maximum step size
     *
     */
    public synchronized double getMaximumStepsize()
    {
        // Returns the field as it is; setMaximumStepsize does not change it.
        return usrMaxStepsize;
    }

    /**
     * Get the current scale.
     *
     * @return Current scale
     *
     */
    public synchronized double getScale()
    {
        return usrScale;
    }

    /**
     * Get the current error norm method.
     *
     * @return Current error norm method
     *
     */
    public synchronized int getNorm()
    {
        return inorm;
    }

    /**
     * Get the current floor.
     *
     * @return Current floor
     *
     */
    public synchronized double getFloor()
    {
        return floor;
    }

    /**
     * Get the current maximum number steps to take before giving up.
     *
     * @return Current maximum number of steps
     *
     */
    public synchronized int getMaxSteps()
    {
        return maxNumberSteps;
    }

    /**
     * Compute the error norm selected by the error norm method.
     *
     * @param err Real array of errors.
     * @param y Real array containing the solution values
     * @param yerr Real array of values used to scale the errors in the
     *             Euclidean norm.
     * @return the error norm, or NaN for an unknown norm method
     *
     */
    public double vnorm(double[] err, double[] y, double[] yerr)
    {
        double norm = 0.0;
        double one = 1.0;
        double ynorm1;
        double temp;
        int size;

        // y and yerr are read only at the indices of err. An empty err gives 0 for every known
        // method.
        size = err.length;
        switch (inorm) {
            case ERROR_NORM_MINABSREL:
                for (int i = 0; i < size; i++) {
                    // |y| below 1 counts as 1, so the test is absolute for small values. For
                    // example, err 0.01 gives 1e-4 when y is 100 and 0.01 when y is 0.5.
                    ynorm1 = Math.max(one, Math.abs(y[i]));
                    norm = Math.max(norm, Math.abs(err[i]) / ynorm1);
                }
                break;
            case ERROR_NORM_ABS:
                for (int i = 0; i < size; i++) {
                    norm = Math.max(norm, Math.abs(err[i]));
                }
                break;
            case ERROR_NORM_MAX:
                for (int i = 0; i < size; i++) {
                    ynorm1 = Math.max(Math.abs(y[i]), floor);
                    norm = Math.max(norm, Math.abs(err[i]) / ynorm1);
                }
                break;
            case ERROR_NORM_EUCLIDEAN:
                for (int i = 0; i < size; i++) {
                    // Scaled by yerr rather than y.
                    ynorm1 = Math.max(one, Math.abs(yerr[i]));
                    temp = err[i] / ynorm1;
                    norm = norm + temp * temp;
                }
                norm = Math.sqrt(norm);
                break;
            default:
                // Reached only when inorm was written directly, since setNorm rejects other
                // values.
                norm = Double.NaN;
        }
        return norm;
    }

	public static final int BEFORE_STEP = 1;
	public static final int AFTER_SUCCESSFUL_STEP = 2;
	public static final int AFTER_UNSUCCESSFUL_STEP = 3;
	public static final int ERROR_NORM_MINABSREL = 0;
	public static final int ERROR_NORM_ABS = 1;
	public static final int ERROR_NORM_MAX = 2;
	public static final int ERROR_NORM_EUCLIDEAN = 3;

}
