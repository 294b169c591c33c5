package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * The radial axis object.
 */
public class AxisR extends ChartNode {
    private static final long serialVersionUID = -3527693052105813538L;
	private static final int check = Messages.check(0);

    
	AxisR (Polar parent) {
        super (parent);
        // Four radial ticks by default.
        setNumber (4);
        setAttribute ("AxisRLine", new AxisRLine (this));
        setAttribute ("AxisRMajorTick", new AxisRMajorTick (this));
        setAttribute ("AxisRLabel", new AxisRLabel (this));
    }

    /* (non-Javadoc)
     * Render this <code>AxisR</code> and its children.
     * @param g The drawing context.
     */
    public void paint (Draw g) {
        // Every child is painted, not only Data children.
        ChartNode [] childs = getChildren ();
        for (int i = 0; i < childs.length; i++) {
            childs[i].paint (g);
        }
    }

    //  This method should be called after the children are
    // all defined.
    void setupMapping () {
        // Autoscaling may change the tick count and the window maximum that getTicks reads.
        doAutoscale ();
    }

    private void doAutoscale () {
        int autoscale = getAutoscaleInput();
        switch (autoscale) {
        case 1:	// Data
            doAutoscaleData ();
            break;
        case 2:	// Window
            doAutoscale (getWindow());
            break;
        default:
            break;
        }
    }

    private void doAutoscale (double b)
    {
        int n;
        int autoscale = getAutoscaleOutput();
        if (autoscale == 0) {
            return;
        }
        // The radial range always starts at zero, so only the maximum is autoscaled.
        Nice noffset = new Nice (0.0, b);
        // Bit 4 lets Nice pick the intervals. The tick count is intervals plus one.
        if (isBitSet (autoscale, 4)) {	// Bit 2^2 (4)	# of tick marks
            n = noffset.getBestN ();
            setNumber (n+1);
        } else {
            n = getNumber ()-1;
            noffset.setN (n);
        }
        // Bit 2 stores the rounded maximum as the window.
        if (isBitSet (autoscale, 2)) {	// Bit 2^1 (2)	window
            setWindow (noffset.getBestB ());
        }
    }

    private void doAutoscaleData ()
    {
        ChartNode parent = getParent();
        ChartNode [] childs = parent.getChildren();
        if (childs.length == 0) {
            return;
        }
        double [] minmax = new double[4];
        // Set the minimum and maximum floating point values.
        minmax[0] = Double.MAX_VALUE;
        minmax[1] = -Double.MAX_VALUE;
        minmax[2] = Double.MAX_VALUE;
        minmax[3] = -Double.MAX_VALUE;
        for (int i = 0; i < childs.length; i++) {
            if (childs[i] instanceof Data) {
                ((Data)childs[i]).dataRange (minmax);
            }
        }
        double [] autoWindow = new double[2];
        // Only minmax[1] from dataRange is passed on as the radial maximum.
        doAutoscale (minmax[1]);
    }

    /**
     * Return the axis tick marks values.
     * @return An n-element array containing the positions of the axis tick marks.
     */
    public double [] getTicks () {
        double [] ticks = (double [])getAttribute ("Ticks");
        if (ticks != null)
            return ticks;
        int n = getNumber ();
        double y = getTickInterval ();
        ticks = new double[n];
        for (int i = 0; i < n; i++) {
            // Ticks start at zero. A window of 10 with 6 ticks gives 0, 2, 4, 6, 8, 10.
            ticks[i] = i*y;
        }
        return ticks;
    }

    /**
     * Return a reference to a AxisRMajorTick instance for this AxisR.
     * @return The AxisRMajorTick reference for this AxisR.
     */
    public AxisRMajorTick getAxisRMajorTick ()
    {
        return (AxisRMajorTick) getAttribute ("AxisRMajorTick");
    }

    /**
     * Sets the difference value between two sequential tick marks.
     * The first tick mark is at zero.
     * @param y The difference value between two sequential tick marks.
     * Default when not specified = window/(n-1).
     *
     */
    public void setTickInterval (double y)
    {
        setAttribute ("TickInterval", new Double (y));
    }

    /**
     * Return the difference value between two sequential tick marks.
     * @return The difference value between two sequential tick marks.
     * @default Computes the interval based on the tick number.
     */
    public double getTickInterval ()
    {
        Double d = (Double)getAttribute ("TickInterval");
        if (d == null) {
            int n = getNumber ();
            double y = getWindow ();
            // Divides by intervals, not by ticks: 10/(6-1) = 2.
            y /= n-1;
            return y;
        } else
            return d.doubleValue ();
    }

    /**
     * Return a reference to a AxisRLine instance for this AxisR.
     * @return The AxisRLine reference for this AxisR.
     */
    public AxisRLine getAxisRLine ()
    {
        return (AxisRLine)getAttribute ("AxisRLine");
    }

    /**
     * Return a reference to a AxisRLabel instance for this AxisR.
     * @return The AxisRLabel reference for this AxisR.
     */
    public AxisRLabel getAxisRLabel ()
    {
        return (AxisRLabel)getAttribute ("AxisRLabel");
    }

    /**
     * Define the axis range.
     * @param r Maximum value represented by this axis.
     */
    public void setWindow (double r)
    {
        setAttribute ("Window", new Double (r));
    }

    /**
     * Return the maximum value for this axis.
     * @return The maximum value represented by this axis.
     * @default Default = 1.0.
     */
    public double getWindow ()
    {
        // The window holds only the maximum, and defaults to 1.0 when unset.
        return getDoubleAttribute ("Window", 1.0);
    }
}
