package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Color;
import java.awt.Dimension;

/**
* Polar is a mapping in which theta is wrapped around the origin and
* the radius is the distance from the origin.
*/
public class Polar extends Axis {
    private static final long serialVersionUID = -8910000160054451120L;
    private static final int check = Messages.check(0);

    private double screenX;
    private double screenY;
    private double scale;

    /**
     * Constructor creates an axis with a default viewport.
     * @param chart is an existing Chart.
     */
    public Polar(Chart chart) {
        super(chart);
        setViewport(0.1, 0.9, 0.1, 0.9);
        setClipData(false);
        setAttribute("AxisR", new AxisR(this));
        setAttribute("AxisTheta", new AxisTheta(this));
        GridPolar gridPolar = new GridPolar(this);
        setAttribute("GridPolar", gridPolar);
        gridPolar.setLineColor(Color.lightGray);
    }
        
    /**
     * Initialize parameters for mapping the Axis.
     */
    @Override
    public void setupMapping() {
        // AxisR is set up first because its window is read below.
        getAxisR().setupMapping();
        Dimension screenSize = getScreenSize();
        if (screenSize == null) return;
        double[] viewport = getConcatenatedViewport();
        if (viewport == null) return;

        double windowR = getAxisR().getWindow();
        double[] windowTheta = getAxisTheta().getWindow();
        double a = windowTheta[0];
        double b = windowTheta[1];
        double left = Math.cos(a);
        double right = left;
        double bottom = Math.sin(a);
        double top = bottom;

        // include every multiple of pi/2 inside the theta range, and its end
        for (int i=-4; i<=5; i++) {
            a = 0.5*i*Math.PI;
            if (i == 5)
                a = windowTheta[1];
            else if (a < windowTheta[0] || a > windowTheta[1])
                continue;
            double x = Math.cos(a);
            double y = Math.sin(a);
            left = Math.min(left, x);
            right = Math.max(right, x);
            bottom = Math.min(bottom, y);
            top = Math.max(top, y);
        }
        // The origin is always inside the box. Theta 0..pi/2 gives the box [0,1] x [0,1].
        left = Math.min(0.0, left);
        right = Math.max(0.0, right);
        bottom = Math.min(0.0, bottom);
        top = Math.max(0.0, top);
        // The smaller scale is kept, so circles stay round and the arc fits both directions. Scale
        // is pixels per r unit.
        scale = Math.min(
                        (screenSize.width * (viewport[1]-viewport[0]))/
                            (windowR*(right-left)),
                        (screenSize.height * (viewport[3]-viewport[2]))/
                            (windowR*(top-bottom)) );
        // screenX is the origin's pixel, placed between the viewport edges in proportion to left
        // and right. With left -1, right 1 and edges 100..500, it comes to 300. It is rounded to a
        // whole pixel.
        screenX = right*(screenSize.width * viewport[0])
                    - left*(screenSize.width * viewport[1]);
        screenX /= right - left;
        screenX = (int) Math.round(screenX);
        screenY = top*(screenSize.height * viewport[3])
                    - bottom*(screenSize.height * viewport[2]);
        screenY /= top - bottom;
        screenY = (int) Math.round(screenY);

    }
    
    /**
     * Draw the axis, the polar grid and the polar coordinates.
     * @param draw is the Draw class.
     */
    @Override
    public void paint(Draw draw) {
        // The grid is painted first, so the axes draw over it.
        getGridPolar().paint(draw);
        getAxisTheta().paint(draw);
        getAxisR().paint(draw);
        super.paint(draw);
    }
    
    /**
     * Map user coordinates to device coordinates.
     * @param r is the radial coordinate of the user coordinate.
     * @param theta is the angular coordinate of the user coordinate.
     * @param deviceXY is the location relative to the top-left corner of the
     *        component in pixel units.
     */
    @Override
    public void mapUserToDevice(double r, double theta, int[] deviceXY) {
        double x = r*Math.cos(theta);
        double y = r*Math.sin(theta);
        deviceXY[0] = (int) Math.round(scale*x + screenX);
        deviceXY[1] = (int) Math.round(screenY - scale*y);
    }

    /**
     * Map device coordinates to user coordinates.
     * @param x is the x location relative to the top-left corner of the
     * component.
     * @param y is the y location relative to the top-left corner of the
     * component.
     * @param userRTheta is the point in user coordinates: array elements 0
     * and 1 equal the r and theta values, respectively.
     * The range of theta is [-pi,pi].
     */
    @Override
    public void mapDeviceToUser(int x, int y, double[] userRTheta) {
        double userX = (x - screenX)/scale;
        double userY = (screenY - y)/scale;
        userRTheta[0] = Math.sqrt(userX*userX + userY*userY);
        // atan2 returns theta in [-pi, pi]. Points in a theta window beyond that come back shifted
        // by a multiple of 2pi.
        userRTheta[1] = Math.atan2(userY, userX);
    }
    
    /**
     * Get the axis of the radial coordinate.
     * @return the AxisR child.
     */
    public AxisR getAxisR() {
        return (AxisR) getAttribute("AxisR");
    }
    
    /**
     * Get the axis of the angular coordinate.
     * @return the AxisTheta child.
     */
    public AxisTheta getAxisTheta() {
        return (AxisTheta) getAttribute("AxisTheta");
    }
    
    /**
     * Get the Polar grid.
     * @return the GridPolar.
     */
    public GridPolar getGridPolar() {
        return (GridPolar) getAttribute("GridPolar");
    }
    
}
