package com.telvovio.chart;

import com.telvovio.Messages;
import com.telvovio.math.Spline;

/**
* SplineData extends a Data object by using Spline and the Spline.value method
* to draw a curve.
*/
public class SplineData extends Data {
    private static final long serialVersionUID = -3198431932098243137L;
    private static final int check = Messages.check(0);
    
    /**
     * Construct a Spline curve object.
     * @param  parent the parent node.
     * @param  spline the Spline object.
     * @see com.telvovio.math.Spline
     */
    public SplineData(ChartNode parent, Spline spline) {
        super(parent);
        // The curve is drawn from 1000 evenly spaced samples between the first and last
        // breakpoint. With a single breakpoint, the step is 0 and every sample is equal.
        final int nSpline=1000;
        double[] x = new double[nSpline];
        double[] y = new double[x.length];
        double[] breakPt = spline.getBreakpoints();
        double xMin = breakPt[0];
        double xMax = breakPt[breakPt.length-1];
        double step = (xMax-xMin)/(x.length-1);
        for (int i=0; i<x.length; i++)
            x[i] = xMin + step*i;
        setX(x);
        y = spline.value(x);
        setY(y);
    }

}
