package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Rectangle;
import java.util.Date;

/**
* {@code HighLowClose} plots data points consisting of high, low, close and
* optionally open values, drawn as a vertical range with markers for the
* close and open values.
* <p>
* The x and y axis objects of the parent {@link AxisXY} determine
* the plot's associated x and y axes.
* <p>
* {@code HighLowClose} stores its values as the attributes "High", "Low",
* "Close" and "Open".
* <p>
* Sample usage:
* <blockquote><pre>
*   double[] xValues = new double[] { 0, 1, 2, 3, 4 };
*   double[] high   = new double[] {1000, 1100, 1200, 1150, 1300};
*   double[] low  = new double[] {900, 1000, 1100, 1100, 1200};
*   double[] close  = new double[] {950, 925, 1180, 1200, 1150};
*   double[] open  = new double[] {900, 950, 925, 1180, 1200};
*
*   HighLowClose hlc = new HighLowClose(axisXY, xValues, high, low, close, open);
* </pre></blockquote>
*/
public class HighLowClose extends Data {

    private static final long serialVersionUID = -4577277597260607250L; // change when
                                                                       // state
                                                                       // changes
    private static final int check = Messages.check(0);

    /**
     * One day in milliseconds, 86,400,000. The product fits in an int before widening to long.
     */
    public static final long DAY = 24 * 60 * 60 * 1000;

    /**
     * Constructs a HighLowClose chart item with one data point per day.
     * 
     * @param xy
     *            associated {@link AxisXY} object.
     * @param x
     *            The date of the first data point. Following data points
     *            are one day apart.
     * @param high
     *            An array of high data values.
     * @param low
     *            An array of low data values.
     * @param close
     *            An array of close data values.
     */
    public HighLowClose(AxisXY xy, Date x,
            double[] high, double[] low, double[] close) throws CloneNotSupportedException {
        super(xy);
        init(x, high, low, close, null);
    }

    /**
     * Constructs a HighLowClose chart item with one data point per day.
     * 
     * @param xy
     *            associated {@link AxisXY} object.
     * @param x
     *            The date of the first data point. Following data points
     *            are one day apart.
     * @param high
     *            An array of high data values.
     * @param low
     *            An array of low data values.
     * @param close
     *            An array of close data values.
     * @param open
     *            An array of open data values.
     */
    public HighLowClose(AxisXY xy, Date x,
            double[] high, double[] low, double[] close, double[] open) throws CloneNotSupportedException {
        super(xy);
        init(x, high, low, close, open);
    }

    /**
     * Constructs a HighLowClose chart item.
     * 
     * @param xy
     *            associated {@link AxisXY} object.
     * @param x
     *            An array of x values.
     * @param high
     *            An array of high data values.
     * @param low
     *            An array of low data values.
     * @param close
     *            An array of close data values.
     */
    public HighLowClose(AxisXY xy, double[] x,
            double[] high, double[] low, double[] close) throws CloneNotSupportedException {
        super(xy);
        init(x, high, low, close, null);
    }

    /**
     * Constructs a HighLowClose chart item.
     * 
     * @param xy
     *            associated {@link AxisXY} object.
     * @param x
     *            An array of x values.
     * @param high
     *            An array of high data values.
     * @param low
     *            An array of low data values.
     * @param close
     *            An array of close data values.
     * @param open
     *            An array of open data values.
     */
    public HighLowClose(AxisXY xy, double[] x,
            double[] high, double[] low, double[] close, double[] open) throws CloneNotSupportedException {
        super(xy);
        init(x, high, low, close, open);
    }

    private void init(Object x, double[] high, double[] low,
            double[] close, double[] open) throws CloneNotSupportedException {

        // Only the first mismatch among high, low and close is reported. open is checked
        // separately, and only when given. An x array's length is not compared here.
        if (high.length != low.length) {
            Messages
                    .throwIllegalArgumentException(
                            "com.telvovio.chart",
                            "Length",
                            new Object[] { "high", new Integer(high.length),
                                    "low", new Integer(low.length) });
        } else if (high.length != close.length) {
            Messages.throwIllegalArgumentException("com.telvovio.chart", "Length",
                    new Object[] { "high", new Integer(high.length), "close",
                            new Integer(close.length) });
        }
        if (open != null && open.length != high.length) {
            Messages
                    .throwIllegalArgumentException(
                            "com.telvovio.chart",
                            "Length",
                            new Object[] { "high", new Integer(high.length),
                                    "open", new Integer(open.length) });
        }

        double[] tx;
        // A null x (including a null Date) numbers the points 0, 1, 2 and so on.
        if (x == null) {
            tx = new double[close.length];
            for (int i = 0; i < tx.length; i++)
                tx[i] = i;
        } else if (x instanceof Date) { // one data point per day
            tx = new double[close.length];
            double t0 = ((Date) x).getTime();
            for (int i = 0; i < tx.length; i++)
                tx[i] = t0 + i * DAY;
        } else
            tx = (double[]) x;

        setX(tx);
        setHigh(high);
        setLow(low);
        setClose(close);
        if (open != null)
            setOpen(open);
    }

    /**
     * Configures the x-axis for daily dates: sets an explicit window covering
     * the data, hides the minor ticks, rotates the axis labels and formats
     * them with the given pattern.
     * 
     * @param pattern
     *            The date format pattern used for the axis labels.
     */
    public void setDateAxis(String pattern) {

        Axis1D xaxis = ((AxisXY) getParent()).getAxisX();
        double[] xData = getX();
        int nxAxisTicks = xaxis.getNumber();
        // A non-positive getNumber() value falls back to 4 ticks.
        if (nxAxisTicks <= 0) nxAxisTicks = 4;
        // The window spans nValues × nxAxisTicks days, a whole multiple of the tick count. The +2
        // leaves a day of margin on each side. For 10 points and 4 ticks, ceil(12 / 4) = 3, so the
        // window runs from x0 - DAY to x0 + 11 DAY. This assumes points one DAY apart.
        int nValues = (int)Math.ceil((xData.length+2)/((double) nxAxisTicks));
        xaxis.setAutoscaleInput(0);
        xaxis.setWindow(xData[0]-DAY, xData[0]+(nValues*nxAxisTicks-1)*DAY);
        xaxis.getMinorTick().setPaint(false);
        xaxis.getAxisLabel().setTextAngle(270);
        xaxis.getAxisLabel().setTextFormat(pattern);

    }

    /**
     * Renders the data point indicators.
     * 
     * @param draw
     *            A reference to a {@link Draw} object, provided by the
     *            enclosing object to supply data and methods, which support
     *            drawing.
     */
    @Override
    public void paint(Draw draw) {
        draw.setNode(this);
        if (!getPaint())
            return;

        double[] x = getX();
        double[] high = getHigh();
        double[] low = getLow();
        double[] close = getClose();
        // Nothing is drawn until x, high, low and close are all set. open is optional.
        if (x == null || high == null || low == null  || close == null) return;
        double[] open = getOpen();
        int[] high1 = new int[2];
        int[] low1 = new int[2];
        int[] open1 = new int[2];
        int[] close1 = new int[2];
        Axis axis = getAxis();

        // Marker length scales with screen width. A marker size of 1 on a 1000-pixel-wide screen
        // gives 8 pixels.
        int markerSize = (int)Math.round(0.008f * getMarkerSize()
                * getScreenSize().width);

        // For each (x,y)
        for (int i = 0; i < x.length; i++) {
            // Map high and low to device coordinates.
            axis.mapUserToDevice(x[i], high[i], high1);
            axis.mapUserToDevice(x[i], low[i], low1);
            axis.mapUserToDevice(x[i], close[i], close1);
            if (open != null)
                axis.mapUserToDevice(x[i], open[i], open1);


            // Draw the error bars.
            draw.startErrorBar();
            // Vertical bar from low to high at x[i].
            draw.drawErrorBar(low1[0], low1[1], high1[0], high1[1],
                    0);
            // Clipping is lifted so a close or open marker can extend past the plot area, but each
            // marker is drawn only when its data point lies inside the saved clip. The clip is
            // restored before the next point.
            Rectangle clip = draw.getClipBounds();
            draw.setClip(null);
            // Indicate close.
            if (clip.contains(close1[0], close1[1])) {
                // The close marker extends to the right of the bar.
                draw.drawErrorBar(close1[0], close1[1], close1[0]+markerSize, close1[1],
                        0);
            }
            // Indicate open.
            if ((open != null) && clip.contains(open1[0], open1[1])) {
                // The open marker extends to the left of the bar.
                draw.drawErrorBar(open1[0]-markerSize, open1[1], open1[0], open1[1],
                        0);
            }
            draw.setClip(clip);
            draw.endErrorBar();
       }
    }

    /**
     * Returns the user data range of input.
     * 
     * @param input
     *            an array of length 4 containing the ranges in x- and
     *            y-directions. On input, the i-th component of {@code input}
     *            contains the maximum value in the range of the previously
     *            known data set and on output, the i-th component may be
     *            updated to contain the larger value.
     */
    @Override
    public void dataRange(double[] input) {
        double[] x = getX();
        double[] high = getHigh();
        double[] low = getLow();
        if (x == null)
            return;
        for (int i = 0; i < x.length; i++) {
            if (x[i] < input[0])
                input[0] = x[i];
            if (x[i] > input[1])
                input[1] = x[i];
        }
        // The y range uses low for the minimum and high for the maximum. close and open are not
        // considered. init keeps low and high the same length.
        for (int i = 0; i < low.length; i++) {
            if (low[i] < input[2])
                input[2] = low[i];
            if (high[i] > input[3])
                input[3] = high[i];
        }
    }

    /**
     * Specifies the data values of high. Every time the method is invoked, the
     * previous values are overwritten.
     * 
     * @param high
     *            An array of high values. high[i] contains a single y-coordinate
     *            value. Array elements correspond to x-coordinate values
     *            previously defined using {@link #setX}.
     */
    public void setHigh(double[] high) throws CloneNotSupportedException {
        // Stores a copy, so later changes to the caller's array do not affect the chart.
        setAttribute("High", high.clone());
    }

    /**
     * Returns the high data values.
     * 
     * @return the array of high data values that is internally stored in the Data object.
     */
    public double[] getHigh() {
        // Returns the stored array itself, so changes to it affect the chart.
        return (double[]) getAttribute("High");
    }

    /**
     * Specifies the data values of low. Every time the method is invoked, the
     * previous values are overwritten.
     * 
     * @param low
     *            An array of low values. low[i] contains a single y-coordinate
     *            value. Array elements correspond to x-coordinate values
     *            previously defined using {@link #setX}.
     */
    public void setLow(double[] low) throws CloneNotSupportedException {
        setAttribute("Low", low.clone());
    }

    /**
     * Returns the low data values.
     * 
     * @return the array of low data values that is internally stored in the Data object.
     */
    public double[] getLow() {
        return (double[]) getAttribute("Low");
    }

    /**
     * Specifies the data values of close. Every time the method is invoked,
     * the previous values are overwritten.
     * 
     * @param close
     *            An array of close values. close[i] contains a single y-coordinate
     *            value. Array elements correspond to x-coordinate values
     *            previously defined using {@link #setX}.
     */
    public void setClose(double[] close) throws CloneNotSupportedException {
        setAttribute("Close", close.clone());
    }

    /**
     * Returns the close data values.
     * 
     * @return the array of close data values that is internally stored in the Data object.
     */
    public double[] getClose() {
        return (double[]) getAttribute("Close");
    }

    /**
     * Specifies the data values of open. Every time the method is invoked,
     * the previous values are overwritten.
     * 
     * @param open
     *            An array of open values. open[i] contains a single y-coordinate
     *            value. Array elements correspond to x-coordinate values
     *            previously defined using {@link #setX}.
     */
    public void setOpen(double[] open) throws CloneNotSupportedException {
        setAttribute("Open", open.clone());
    }

    /**
     * Returns the open data values.
     * 
     * @return the array of open data values that is internally stored in the Data object.
     */
    public double[] getOpen() {
        return (double[]) getAttribute("Open");
    }

}
