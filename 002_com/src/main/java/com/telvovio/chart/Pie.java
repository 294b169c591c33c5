package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Color;
import java.awt.Dimension;

/**
* Pie is the Pie axis node.
* <p>
* Pie is a <I>polar</I> mapping and inherits the methods of
* {@link com.telvovio.chart.Axis Axis}.  The viewport, if not set, defaults
* to (0.2, 0.8, 0.2, 0.8).  A Pie chart will have a set of PieSlice children.
* Each child is a wedge determined by its starting angle and ending angle.
*/
public class Pie extends Axis {
    private static final long serialVersionUID = 6599193505282767278L;
    private static final int check = Messages.check(0);

    private transient double screenMinX;
    private transient double screenMaxX;
    private transient double screenMinY;
    private transient double screenMaxY;
    private transient double scaleX;
    private transient double scaleY;
    
    /**
     * The user window of the pie: the left and right x values are -1.5
     * and +1.5, and the bottom and top y values are -1.5 and +1.5.
     */
    private static final double[] window= {-1.5, 1.5, -1.5, 1.5};
    
    /**
     * Construct a Pie and insert it into a Chart.
     * The default viewport is (0.2, 0.8, 0.2, 0.8).
     * @param  chart an existing Chart.
     */
    public Pie(Chart chart) {
        super(chart);
        setViewport(0.2, 0.8, 0.2, 0.8);
    }

    /**
     * Construct a Pie and insert it into a Chart.
     * The default viewport is (0.2, 0.8, 0.2, 0.8).
     * @param  chart an existing Chart.
     * @param  y the values to plot.  Each value i is represented a PieSlice[i].
     */
    public Pie(Chart chart, double[] y) {
        this(chart);
        PieSlice[] pieSlice = new PieSlice[y.length];
        for (int i=0; i<pieSlice.length; i++) {
            pieSlice[i] = new PieSlice(this, i);
            pieSlice[i].setName("PieSlice["+i+"]");
        }
        setPieSlice(pieSlice);
        setData(y);
    }

    /**
     * Change the data associated with a Pie.
     * New PieSlices will be created if the size of the array is changed.
     * @param  y the new values.
     * @return the array of new PieSlices.
     */
    public PieSlice[] setData(double[] y) {
        // Slices are rebuilt only when the value count changes. Otherwise the existing slices,
        // with their colors and settings, are kept and only their angles are reset.
        PieSlice[] pieSlice = getPieSlice();
        // A pie made by the one-argument constructor has no slices yet.
        if (pieSlice == null) pieSlice = new PieSlice[0];
        if (pieSlice.length != y.length) {
            // Old slices are removed from the chart before their replacements are created, so only
            // the new set is painted.
            for (int i=0; i<pieSlice.length; i++)
                pieSlice[i].remove();
            pieSlice = new PieSlice[y.length];
            for (int i=0; i<pieSlice.length; i++) {
                pieSlice[i] = new PieSlice(this, i);
                // Only slices created here get a random color. Slices made by the two-argument
                // constructor keep their default fill, because setData then finds a matching
                // count.
                pieSlice[i].setFillColor(randomColor());
            }
            setPieSlice(pieSlice);
        }
        // Negative values are drawn by their magnitude. The stored Y data is the absolute values,
        // so labels show magnitudes too.
        double[] absY = new double[y.length];
        for (int i=0; i<y.length; i++) {
            absY[i] = Math.abs(y[i]);
        }
        setY(absY);
        double sum = 0.0;
        for (int i=0; i<absY.length; i++)
            sum += absY[i];
        
        double angleA = 0.0;
        for (int i=0; i<absY.length; i++) {
            // Slices run clockwise from 0 degrees, with decreasing angles. For y = {1, 3}, slice 0
            // gets (0, -90) and slice 1 gets (-90, -360).
            double angleB = (sum == 0.0) ? angleA : angleA - 360.0*absY[i]/sum;
            pieSlice[i].setAngles(angleA, angleB);
            angleA = angleB;
        }
        return pieSlice;
    }

    /**
     * Map user coordinates to device coordinates.
     * @param  x the x coordinate of the user coordinate.
     * @param  y the y coordinate of the user coordinate.
     * @param deviceXY the location relative to the top-left corner of the
     * component in pixel units.
     */
    @Override
    public void mapUserToDevice(double x, double y, int[] deviceXY) {
        // The window is fixed at -1.5..1.5 on both axes, so a unit-radius pie fills two thirds of
        // the viewport. Device y grows downward, hence the flip.
        deviceXY[0] = (int) Math.round(scaleX*(x-window[0]) + screenMinX);
        deviceXY[1] = (int) Math.round(screenMaxY - scaleY*(y-window[2]));
    }

    /**
     * Map device coordinates to user coordinates.
     * @param  x the x location relative to the top-left corner of the component
     * @param  y the y location relative to the top-left corner of the component.
     * @param userXY the point in user coordinates: array elements 0 and 1 equal
     * the x and y values, respectively.
     */
    @Override
    public void mapDeviceToUser(int x, int y, double[] userXY) {
        userXY[0] = (x-screenMinX)/scaleX + window[0];
        userXY[1] = (screenMaxY - y)/scaleY + window[2];
    }

    /**
     * Set the mapping parameters
     */
    @Override
    public void setupMapping() {
        Dimension screenSize = getScreenSize();
        // Without a screen size or viewport, the previous scale and offsets stay in effect.
        if (screenSize == null) return;
        double[] viewport = getConcatenatedViewport();
        if (viewport == null) return;
        // For a 500-pixel width and viewport 0.2..0.8, 300 pixels span 3 user units, giving scaleX
        // = 100.
        scaleX = screenSize.width * (viewport[1]-viewport[0])
                                            / (window[1]-window[0]);
        screenMinX = screenSize.width * viewport[0];
        screenMaxX = screenSize.width * viewport[1];
        scaleY = screenSize.height * (viewport[3]-viewport[2])
                                            / (window[3]-window[2]);
        screenMinY = screenSize.height * viewport[2];
        screenMaxY = screenSize.height * viewport[3];
    }
    
    private void setPieSlice(PieSlice[] pieSlice) {
        setAttribute("PieSlice", pieSlice);
    }
    
    /**
     * Get all of the PieSlices.
     * @return a PieSlice for each value associated with a Pie.
     */
    public PieSlice[] getPieSlice() {
        return (PieSlice[]) getAttribute("PieSlice");
    }

    /**
     * Get an indivual PieSlice.
     * @param index the index of the PieSlice.
     * @return the indicated the PieSlice.
     */
    public PieSlice getPieSlice(int index) {
        // An index outside 0..count-1 throws ArrayIndexOutOfBoundsException.
        return getPieSlice()[index];
    }

    private Color randomColor() {
        // Math.random() is below 1 and the cast truncates, so each component is 0..254.
        int r = (int) (255.0*Math.random());
        int g = (int) (255.0*Math.random());
        int b = (int) (255.0*Math.random());
        return new Color(r, g, b);
    }
}
