package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Dimension;
import java.text.DateFormat;

/**
 * A horizontal or vertical 1D axis.
 * 
 * A 1-D <code>Axis</code> is a straight line segments with children objects.
 * The children are <code>MajorTick</code>, <code>AxisLabel</code>,
 * <code>AxisTitle</code>, <code>Grid</code> and <code>Data</code>.
 */
public class Axis1D extends ChartNode {
    private static final long serialVersionUID = 8468397308628239496L;
	private static final int check = Messages.check(0);
    private double scale, screenMin, screenMax;
    private double [] window;
    private boolean isXAxis, isYAxis;
    private int type;
    private transient Transform customTransform;
    /**
     * Converts a natural log to base 10: LOG10_RECIP*ln(100) is about 0.4343*4.605, which gives 2.
     */
    private static final double LOG10_RECIP = 1.0/Math.log(10.0);

    /**
     * Instantiate the Axis1D.
     * @param parent The parent <code>ChartNode</code>.
     * @param type The axis type.
     */
    public Axis1D (AxisXY parent, int type) {
        super (parent);
        this.type = type;
        // Default window of 0..1. setupMapping at the end of the constructor reads it unless
        // autoscaling replaces it.
        setWindow (0.0, 1.0);

        setAttribute ("Grid", new Grid (this));
        setAttribute ("MajorTick", new MajorTick (this));
        setAttribute ("MinorTick", new MinorTick (this));
        setAttribute ("AxisLabel", new AxisLabel (this));
        AxisTitle axisTitle = new AxisTitle (this);
        setAttribute ("AxisTitle", axisTitle);
        setAttribute ("AxisUnit", new AxisUnit (this));
        setAttribute ("AxisLine", new AxisLine (this));
        // Five major ticks by default. Autoscaling with output bit 4 may change this count.
        setNumber (5);
        // Types 1 and 3 are horizontal and 2 and 4 are vertical. Any other type leaves both flags
        // false, so setupMapping sets no screen range.
        switch (type) {
        case 1:
        case 3:
            isXAxis = true;
            isYAxis = false;
            break;
        case 2:
        case 4:
            isXAxis = false;
            isYAxis = true;
            // Vertical axis titles are turned 90 degrees to run along the axis.
            axisTitle.setTextAngle (90);
            break;
        default:
            break;
        }
        // Mapping needs the type flags and children set above, so it must come last.
        setupMapping ();
    }

    /**
     * Setup various data.
     * 
     * Setup and perform all scaling, etc.
     * for mapping from user/device, device/user coordinates.
     * This method uses the size of the axis relative to the
     * entire graphics display area.
     */
    public void setupMapping ()
    {
        // Autoscaling runs first because it may store a new window, which is read on the next
        // line.
        doAutoscale ();
        window = getWindow();
        // If the window, screen size or viewport is missing, scale and the screen range keep their
        // values from the previous call.
        if (window == null) {
            return;
        }
        Dimension dim = getScreenSize();
        if (dim == null) {
            return;
        }

        double [] viewport = getConcatenatedViewport();
        if (viewport == null) {
            return;
        }
        scale = 0.0;

        switch (getTransform()) {
        case 0:	// Linear
            if (isXAxis) {
                // Pixels per user unit. Example: width 500, viewport 0.1..0.9 and window 0..100
                // give 500*0.8/100 = 4.
                scale = dim.width*(viewport[1]-viewport[0])/(window[1]-window[0]);
            } else if (isYAxis) {
                scale = dim.height*(viewport[3]-viewport[2])/(window[1]-window[0]);
            }
            break;
        case 1:	// Logarithmic
            if (isXAxis) {
                scale = dim.width*(viewport[1]-viewport[0]);
            } else if (isYAxis) {
                scale = dim.height*(viewport[3]-viewport[2]);
            }
            // Pixels per decade. Example: 400 pixels over window 1..1000, which is 3 decades,
            // gives about 133.3.
            scale /= LOG10_RECIP*Math.log(window[1]/window[0]);
            break;
        case 2: // custom
            customTransform = getCustomTransform();
            customTransform.setupMapping (this);
            if (isXAxis) {
                // The span is not divided by the window here. mapUserToDevice applies this scale
                // directly to the value from mapUserToUnit.
                scale = dim.width*(viewport[1]-viewport[0]);
            } else if (isYAxis) {
                scale = dim.height*(viewport[3]-viewport[2]);
            }
            break;
        default:
            break;
        }
        // Vertical mapping counts down from screenMax, because device y grows downward and larger
        // values must be drawn higher.
        if (isXAxis) {
            screenMin = dim.width*viewport[0];
            screenMax = dim.width*viewport[1];
        } else if (isYAxis) {
            screenMin = dim.height*viewport[2];
            screenMax = dim.height*viewport[3];
        }
    }

    private void doAutoscale ()
    {
        // Input 1 takes the range from the Data children and 2 takes it from the Window attribute.
        // Any other value does no autoscaling.
        int autoscale = getAutoscaleInput();
        switch (autoscale) {
        case 1:	// Data
            doAutoscaleData ();
            break;
        case 2:	// Window
            // This uses the current Window attribute from getWindow.
            doAutoscale (getWindow());
            break;
        default:
            break;
        }
    }

    private void doAutoscale (double [] autoWindow)
    {
        // Output bits: 2 replaces the window, 4 lets the tick count be chosen, and 8 also sets the
        // density on date axes. 0 turns autoscaling off.
        int autoscale = getAutoscaleOutput();
        if (autoscale == 0) {
            return;
        }
        int scaleflag = getTransform();
        double a = autoWindow[0];
        double b = autoWindow[1];
        // The range still holds its starting sentinels when dataRange reported nothing, so nothing
        // is rescaled.
        if (a==Double.MAX_VALUE && b==-Double.MAX_VALUE) {
            return;
        }
        // Log axes are scaled in decades, since 0.4342944819032518 equals LOG10_RECIP. A window of
        // 1..1000 becomes 0..3.
        if (scaleflag == 1) {		// Log
            a = 0.4342944819032518*Math.log(a);
            b = 0.4342944819032518*Math.log(b);
        }
        AxisLabel axisLabel = getAxisLabel();
        Object formatObject = axisLabel.getTextFormat();
        // A DateFormat on the labels selects date-based tick placement.
        if (formatObject instanceof DateFormat) {
        	doAutoscaleDate (autoscale, scaleflag, a, b);
        }
        else {
        	doAutoscaleReal (autoscale, scaleflag, a, b);
        }
    }

    private void doAutoscaleDate (int autoscale, int scaleflag,
    		double a, double b)
    {
    	int i;
    	NiceDate ndate;
    	double [] ticks;
	
    	// Bit 4 lets NiceDate choose the tick count. Otherwise the current count is passed in and
    	// kept.
    	if (isBitSet (autoscale, 4)) {	// # of tick marks
            ndate = new NiceDate (a, b);
            ndate.setSkipWeekends (getSkipWeekends ());
            ndate.setAutoscaleMinimumTimeInterval (getAutoscaleMinimumTimeInterval ());
            if (isBitSet (autoscale, 8)) {	// tick mark density
                setDensity (ndate.getDensity ());
            }
            ticks = ndate.getTicks ();
            setNumber (ticks.length);
    	} else {	// tick mark density
            int n = getNumber();
            ndate = new NiceDate (a, b, n);
            ndate.setAutoscaleMinimumTimeInterval (getAutoscaleMinimumTimeInterval ());
            ticks = ndate.getTicks ();
    	}
    	if (scaleflag == 1) {	// Log
            // Ticks are in decades on log axes. The array is cloned so the one returned by
            // ndate.getTicks is left unchanged, then each entry becomes 10^tick.
            ticks = (double[])ticks.clone ();
            for (i = 0; i < ticks.length; i++) {
                ticks[i] = Math.pow (10.0, ticks[i]);
            }
    	}
    	// Bit 2: the window spans the first to the last tick.
    	if (isBitSet (autoscale, 2)) {	// window
            double [] window = new double[2];
            window[0] = ticks[0];
            window[1] = ticks[ticks.length-1];
            setWindow (window);
            try {
                setTicks (ticks);
            } catch (CloneNotSupportedException e) {
                // Passes the checked exception up unchanged, without wrapping it.
                throw rethrow (e);
            }
            // Keeps the field in step with the stored Window attribute.
            this.window = window;
    	}
    }
    
    private void doAutoscaleReal (int autoscale, int scaleflag,
    		double a, double b)
    {
    	int n;
    	Nice noffset;
    	
    	noffset = new Nice (a, b);
    	// Nice works in intervals, and the tick count is intervals plus one. Example: 4 intervals
    	// over 0..100 give 5 ticks 25 apart.
    	if (isBitSet (autoscale, 4)) {	// Bit 2^2 (4)	# of tick marks
            n = noffset.getBestN();
            setNumber (n+1);
    	} else {	// # of tick marks
            // Keeps the current tick count, converted to the number of intervals that Nice
            // expects.
            n = getNumber()-1;
            noffset.setN (n);
    	}
    	if (isBitSet (autoscale, 2)) {	// Bit 2^1 (2)	window
            double [] window;
            window = new double [2];
            window[0] = noffset.getBestA ();
            window[1] = noffset.getBestB ();
            switch (scaleflag) {
            case 1:	// Log
                // The log bounds came back in decades and are turned into user values, so 0..3
                // becomes 1..1000.
                window[0] = Math.pow (10.0, window[0]);
                window[1] = Math.pow (10.0, window[1]);
                break;
            case 2:	// custom
                customTransform = getCustomTransform();
                window[0] = customTransform.mapUserToUnit (window[0]);
                window[1] = customTransform.mapUserToUnit (window[1]);
                break;
            default:
                break;
            }
            setWindow (window);
            this.window = window;
    	}
    }

    private void doAutoscaleData ()
    {
        // Counts the Data siblings first. With none, the window is left as it is.
        int i, n = 0;
        ChartNode parent = getParent();
        ChartNode [] childs = parent.getChildren();
        for (i = 0; i < childs.length; i++) {
            if (childs[i] instanceof Data) {
                n++;
            }
        }
        if (n == 0) {
            return;
        }
        // dataRange fills minmax from each Data child. Indices 0 and 1 are used for x below, and 2
        // and 3 for y.
        double [] minmax = new double[4];
        // Set the minimum and maximum floating point values.
        minmax[0] = Double.MAX_VALUE;
        minmax[1] = -Double.MAX_VALUE;
        minmax[2] = Double.MAX_VALUE;
        minmax[3] = -Double.MAX_VALUE;
        for (i = 0; i < childs.length; i++) {
            if (childs[i] instanceof Data) {
                ((Data)childs[i]).dataRange (minmax);
            }
        }
        double [] autoWindow = new double[2];
        // An axis that is neither x nor y leaves autoWindow at 0..0.
        if (isXAxis) {
            autoWindow[0] = minmax[0];
            autoWindow[1] = minmax[1];
        } else if (isYAxis) {
            autoWindow[0] = minmax[2];
            autoWindow[1] = minmax[3];
        }
        doAutoscale (autoWindow);
    }

    /**
     * Return the device value corresponding to the user value.
     * @param x The input <code>double</code> value.
     * @return The <code>int</code> device value.
     */
    public int mapUserToDevice (double x)
    {
        // Linear uses the offset from window[0], log uses decades above window[0], and custom uses
        // the transform's unit value. Example: scale 4, screenMin 50 and x = 25 on 0..100 give
        // 150.
        switch (getTransform ()) {
        case 0:	// Linear
            x -= window[0];
            break;
        case 1:	// Log
            x = LOG10_RECIP*Math.log (x/window[0]);
            break;
        case 2:	// custom
            x = customTransform.mapUserToUnit (x);
            break;
        default:
            break;
        }
        // Rounds to the nearest pixel. Vertical axes subtract from screenMax so larger values are
        // drawn higher.
        return (int)Math.round (isXAxis ? scale*x+screenMin : screenMax-scale*x);
    }
    /**
     * Return the user value corresponding to the device value.
     * @param x The input <code>int</code> compressed device point value.
     * @return The <code>double</code> user value.
     */
    public double mapDeviceToUser (int x)
    {
        // Inverse of mapUserToDevice. Rounding there means a round trip can differ by up to half a
        // pixel's worth of user units.
        double y = (isXAxis
                ? x-screenMin
                : screenMax-x)/scale;
        switch (getTransform ()) {
        case 0:	// Linear
            y += window[0];
            break;
        case 1:	// Log
            y = Math.pow (10.0, y)*window[0];
            break;
        case 2:	// custom
            y = customTransform.mapUnitToUser (y);
            break;
        default:
            break;
        }
        return y;
    }

    /* (non-Javadoc)
     * Render this <code>ChartNode</code> and its children.
     * @param g The drawing context.
     */
    public void paint (Draw g)
    {
        if (getPaint()) {
            ChartNode [] childs = getChildren();
            for (int i = 0; i < childs.length; i++) {
                // Level 1 paints only Grid children and level 2 paints all others, so grids are
                // drawn in a separate pass. Other levels paint nothing.
                int level = getIntegerAttribute ("AxisXY#Level",0);
                if (childs[i] instanceof Grid) {
                    if (level == 1) {
                        childs[i].paint (g);
                    }
                } else {
                    if (level == 2) {
                        childs[i].paint (g);
                    }
                }
            }
        }
    }

    /**
     * Define an axis range.
     * @param yMin Lower limit.
     * @param yMax Upper limit.
     */
    public void setWindow (double yMin, double yMax)
    {
        setAttribute ("Window", new double [] {yMin, yMax});
    }

    /**
     * Define an axis range.
     * @param window An array containing the lower and upper limit of the axis.
     */
    public void setWindow (double [] window)
    {
        setAttribute ("Window", window);
    }

    /**
     * Return the axis range.
     * @return An 2-element array containing the lower and upper limit of the axis.
     */
    public double [] getWindow ()
    {
        return (double [])getAttribute ("Window");
    }

    /**
     * Set the axis type.
     * @param type Horizontal bottom (1), vertical left (2), horizontal top (3),
     * vertical right (4).
     */
    public void setType (int type)
    {
        this.type = type;
        isXAxis = (type == 1 || type == 3);
        isYAxis = (type == 2 || type == 4);
        setupMapping ();
    }

    /**
     * Return the axis type.
     * @return An integer defining the axis location.
     * 1=horizontal bottom, 2=vertical left, 3=horizontal top,
     * 4=vertical right.
     */
    public int getType ()
    {
        return type;
    }

    /**
     * Return a reference to an AxisLabel instance for this Axis1D.
     * @return The <code>AxisLabel</code> reference for this Axis1D.
     */
    public AxisLabel getAxisLabel ()
    {
        return (AxisLabel)getAttribute ("AxisLabel");
    }

    /**
     * Return a reference to an AxisLine instance for this Axis1D.
     * @return The <code>AxisLine</code> reference for this Axis1D.
     */
    public AxisLine getAxisLine ()
    {
        return (AxisLine)getAttribute ("AxisLine");
    }

    /**
     * Return a reference to an AxisTitle instance for this Axis1D.
     * @return The <code>AxisTitle</code> reference for this Axis1D.
     */
    public AxisTitle getAxisTitle ()
    {
        return (AxisTitle)getAttribute ("AxisTitle");
    }

    /**
     * Return a reference to an AxisUnit instance for this Axis1D. 
     * @return The <code>AxisUnit</code> reference for this Axis1D.
     */
    public AxisUnit getAxisUnit ()
    {
        return (AxisUnit)getAttribute ("AxisUnit");
    }

    /**
     * Return a reference to a MajorTick instance for this Axis1D.
     * @return The <code>MajorTick</code> reference for this Axis1D.
     */
    public MajorTick getMajorTick ()
    {
        return (MajorTick)getAttribute ("MajorTick");
    }

    /**
     * Return a reference to a MinorTick instance for this Axis1D.
     * @return The <code>MinorTick</code> reference for this Axis1D.
     */
    public MinorTick getMinorTick ()
    {
        return (MinorTick)getAttribute ("MinorTick");
    }

    /**
     * Return a reference to a Grid instance for this Axis1D.
     * @return The Grid reference for this Axis1D.
     */
    public Grid getGrid ()
    {
        return (Grid)getAttribute ("Grid");
    }

    /**
     * Sets the first tick mark position. 
     * @param y The position of the first tick mark.  Default = window[0].
     * @see #getFirstTick
     */
    public void setFirstTick (double y)
    {
        setAttribute ("FirstTick", new Double (y));
    }

    /**
     * Return the first tick mark position.
     * @return The position of the first tick mark.
     * @see #setFirstTick
     * @default Default Action: If not set, return window[0].
     */
    public double getFirstTick ()
    {
        Double d = (Double)getAttribute ("FirstTick");
        // Without an explicit first tick, ticks start at the window minimum.
        if (d == null)
            return getWindow ()[0];
        else
            return d.doubleValue ();
    }

	/**
	* Sets the difference value between two sequential tick marks.
	* The first tick mark position is defined by FirstTick.
	* @param y The difference value between two sequential tick marks.
	*   Default when not specified = (window[1] - window[0])/(n - 1).
	* @see #getTickInterval
	*/
    public void setTickInterval (double y)
    {
        setAttribute ("TickInterval", new Double (y));
    }

	/**
	* Return the difference value between two sequential tick marks.
	* @return The difference value between two sequential tick marks.
	*/
    public double getTickInterval ()
    {
        Double d = (Double)getAttribute ("TickInterval");
        if (d == null) {
            // The default interval is linear (max-min)/(n-1), so 0..100 with 5 ticks gives 25. For
            // log it is a ratio, so 1..1000 with 4 ticks gives 10. For custom it is in transform
            // units.
            int type = getTransform ();
            int n = getNumber ();
            double [] window = getWindow ();
            double y;
            switch (type) {
            case 0:
                y = (window[1]-window[0])/(n-1);
                break;
            case 1:
                y = Math.pow (window[1]/window[0], 1.0/(n-1));
                break;
            case 2:
                double window0 = customTransform.mapUserToUnit (window[0]);
                y = (customTransform.mapUserToUnit (window[1])-window0)/(n-1);
                break;
            default:
                y = Double.NaN;
                break;
            }
            return y;
        } else {
            return d.doubleValue ();
        }
    }

    /**
     * Sets the tick mark positions.
     * Size of this array defines how many tick marks exist for this axis.
     * @param a Array containing tick mark positions.
     */
    public void setTicks (double [] a) throws CloneNotSupportedException
    {
        // The tick count follows the array length. A clone of the caller's array is stored, so
        // later edits to that array do not reach the axis.
        setNumber (a.length);
        setAttribute ("Ticks", a.clone());
    }

    /**
     * Return the axis tick marks values.
     * @return An n-element array containing the positions of the axis tick marks.
     * If not set, the positions are computed from the first tick mark,
     * the tick interval and the number of tick marks.
     */
    public double [] getTicks ()
    {
        // Explicit ticks take priority. Otherwise ticks are rebuilt from the first tick, interval
        // and count on every call.
        double [] ticks = (double [])getAttribute ("Ticks");
        if (ticks != null) {
            return ticks;
        }
        getWindow();
        int n = getNumber();
        int type = getTransform ();
        double first = getFirstTick ();
        double delta = getTickInterval ();
        ticks = new double[n];
        int i;
        switch (type) {
        case 0:
            for (i = 0; i < n; i++) {
                ticks[i] = first+i*delta;
            }
            break;
        case 1:
            // Log ticks multiply by the ratio each step, e.g. 1, 10, 100, 1000.
            ticks[0] = first;
            for (i = 1; i < n; i++) {
                ticks[i] = delta*ticks[i-1];
            }
            break;
        case 2:
            // Steps evenly in transform units, then maps each step back to a user value.
            double firstTr = customTransform.mapUserToUnit (first);
            for (i = 0; i < n; i++) {
                ticks[i] = customTransform.mapUnitToUser (firstTr+i*delta);
            }
            break;
        default:
            break;
        }
        return ticks;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
    {
        // The cast is unchecked and erased, so the exception is thrown as it is. The
        // RuntimeException return type only lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
