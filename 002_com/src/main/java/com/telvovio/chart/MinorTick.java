/*
 * Draws minor tick segments between each pair of neighbouring major tick values of the parent
 * axis. createTickSegments repeats MajorTick's checks and per-type length rule at half the scale,
 * places density-1 evenly spaced ticks inside each major interval, and returns their device end
 * points. paint only draws those points, and it does nothing when that method returns null.
 */
package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Dimension;

public class MinorTick extends ChartNode {

    // ----------------------------------------------------------------------
    // Variable Declarations
    // ----------------------------------------------------------------------
    
    private static final int                check = Messages.check(0);
    private static final long               serialVersionUID = -3285492702480329817L;
    private static final double             LOG10 = 1.0/Math.log(10.0);
    
    // ----------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------
    public MinorTick(Axis1D parentNode) {
        super(parentNode);
    }
    
    // ----------------------------------------------------------------------
    // Private methods
    // ----------------------------------------------------------------------

    private double[] createMinorTicks(double start, double end, int density, int transform) {
        // Returns density-1 evenly spaced values strictly between start and end; for start 0, end
        // 10 and density 5 the step is 2 and the result is 2, 4, 6, 8. A density of 1 gives an
        // empty array, and density must not be below 1.
        double          ticks[] = new double[density-1];
        double          increment = (end-start)/density;
        for (int i=0; i<density-1; i++) {
            ticks[i] = start + increment*(i+1);
        }
        return ticks;
    }

    /**
     * Returns one pair of device points, start then end, per minor tick, or null when the node is
     * switched off or lacks a parent axis, cross axis, "Number" attribute or screen size.
     */
    private int[][][] createTickSegments() {

        // Return if not painted
        if (!getPaint()) {
            return null;
        }

        // Get parent Axis1D
        Axis1D parentAxis = (Axis1D)getParent();
        if (parentAxis == null) return null;

        // Get cross axis
        AxisXY  crossAxis = (AxisXY)parentAxis.getParent();
        if (crossAxis == null) {
            return null;
        }

        // Only paint if a value has been set. But don't
        // set any attribute. It would alter default value.
        if (!isAttributeSet("Number")) {
            return null;
        }

        // Get length of ticks based on window size.
        Dimension       screenSize = getScreenSize();
        if (screenSize == null) {
            return null;
        }
        
        // Determine length of tick segments
        int             type = parentAxis.getType();
        int             length = 0;
        double          ticks[] = null;
        // This is half the major tick scale: a tick length of 3 on a 500-pixel-high screen gives
        // 3/150*500 = 10 pixels, with the same per-type sign and dimension as the major ticks.
        float           ratio = (float)getTickLength()/150f;
        switch (type) {
        case 1:
            length = Math.round(ratio * screenSize.height);
            ticks = parentAxis.getTicks();
            break;
        case 3:
            length = - Math.round(ratio * screenSize.height);
            ticks = parentAxis.getTicks();
            break;
        case 2:
            length = - Math.round(ratio * screenSize.width);
            ticks = parentAxis.getTicks();
            break;
        case 4:
            length = Math.round(ratio * screenSize.width);
            ticks = parentAxis.getTicks();
            break;
        default:
            break;
        }
     
        // Create the minor tick segments between each pair of major ticks
        int         transform = getTransform();
        int         density = getDensity();
        double      cross[] = crossAxis.computeCross();
        // Each major interval holds density-1 minor ticks, so 5 major ticks with density 5 give
        // 4*4 = 16 segments; index i*(density-1)+j stores them interval by interval.
        int         points[][][] = new int[(density-1)*(ticks.length-1)][2][2];
        
        switch (type) {
        case 1:
        case 3:
            for (int i=0; i<ticks.length-1; i++) {
                double  minorTicks[] = createMinorTicks(ticks[i], ticks[i+1], density, transform);
                for (int j=0; j<density-1; j++) {
                    int index = i*(density-1) + j;
                    // The minor tick value is the first user coordinate and computeCross()[1] the
                    // second, and the end point is offset by length along y.
                    crossAxis.mapUserToDevice(minorTicks[j], cross[1], points[index][0]);
                    points[index][1][0] = points[index][0][0];
                    points[index][1][1] = points[index][0][1] + length;
                }
            }
            break;
        case 2:
        case 4:
            for (int i=0; i<ticks.length-1; i++) {
                double  minorTicks[] = createMinorTicks(ticks[i], ticks[i+1], density, transform);
                for (int j=0; j<density-1; j++) {
                    int index = i*(density-1) + j;
                    // computeCross()[0] is the first coordinate and the minor tick value the
                    // second, and the end point is offset by length along x.
                    crossAxis.mapUserToDevice(cross[0], minorTicks[j], points[index][0]);
                    points[index][1][0] = points[index][0][0] + length;
                    points[index][1][1] = points[index][0][1];
                }
            }
            break;
        default:
            break;
        }
        
       return points;
        
    }

    // ----------------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------------

    @Override
    public void paint(Draw draw) {
        // Set before the null check, so the Draw gets this node even when no segments are
        // produced.
        draw.setNode(this);
        
        int[][][] points = createTickSegments();
        if (points == null) {
            return;
        }
        
        draw.startLine();
        // All segments are drawn between a single startLine and endLine pair.
        for (int i=0; i<points.length; i++) {
            draw.drawLine(points[i][0][0], points[i][0][1], points[i][1][0], points[i][1][1]);
        }
        draw.endLine();
	}
}
