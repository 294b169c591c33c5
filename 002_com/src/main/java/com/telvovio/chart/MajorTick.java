/*
 * Draws a short line segment at each tick value of the parent axis and records the space these
 * segments take as this node's size. Painting stops early when the node is switched off, has no
 * parent axis, has no cross axis above that, has no "Number" attribute set, or has no screen size.
 * The tick length scales with the screen height or width, chosen by the axis type.
 */
package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Dimension;

public class MajorTick extends ChartNode {

    // ---------------------------------------------------------------------- 
    // Variable Declarations 
    // ---------------------------------------------------------------------- 
    
    private static final int                check = Messages.check(0);
    private static final long               serialVersionUID = 816271425298433400L;
    
    // ----------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------
    public MajorTick(Axis1D parentNode) {
        super(parentNode);
    }

    // ----------------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------------
    @Override
	public void paint(Draw draw) {
        // Set before any early return, so the Draw is given this node on every call, even when
        // nothing is drawn.
        draw.setNode(this);
        
        // Return if not painted
        if (!getPaint()) {
            return;
        }
        
        // Get parent axis
        Axis1D  parentAxis = (Axis1D)getParent();
        if (parentAxis == null) {
            return;
        }

        // Get cross axis
        AxisXY  crossAxis = (AxisXY)parentAxis.getParent();
        if (crossAxis == null) {
            return;
        }

        // Only paint if a value has been set. But don't
        // set any attribute. It would alter default value.
        if (!isAttributeSet("Number")) {
            return;
        }

        // Get length of ticks based on window size.
        Dimension       screenSize = getScreenSize();
        if (screenSize == null) {
            return;
        }
        
        // Determine length of tick segments
        int             type = parentAxis.getType();
        int             length = 0;
        double          ticks[] = null;
        // The tick length is a fraction of the screen, tickLength/75 times the height or width; a
        // tick length of 3 on a 500-pixel-high screen gives 3/75*500 = 20 pixels.
        float           ratio = (float)getTickLength()/75f;
        // Types 1 and 3 use the height and types 2 and 4 the width, with 3 and 2 negated so their
        // ticks run the opposite way. Any other type leaves ticks null and length zero, and the
        // drawing switch below then draws nothing.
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
        
        Dimension       bounds = new Dimension();
        double          cross[] = crossAxis.computeCross();
        int             points2[][] = new int[2][2];

        draw.startLine();
        switch (type) {
        case 1:
        case 3:
            for (int i=0; i<ticks.length; i++) {
                // Each tick value is mapped with computeCross()[1] as the second user coordinate,
                // and the segment then runs length pixels along y from that device point.
                crossAxis.mapUserToDevice(ticks[i], cross[1], points2[0]);
                points2[1][0] = points2[0][0];
                points2[1][1] = points2[0][1] + length;
                draw.drawLine(points2[0][0], points2[0][1], points2[1][0], points2[1][1]);
            }
            bounds.height = Math.max(bounds.height, Math.abs(length));
            break;
        case 2:
        case 4:
            for (int i=0; i<ticks.length; i++) {
                // The roles are swapped here: computeCross()[0] is the first coordinate and the
                // tick value the second, so the segment runs length pixels along x.
                crossAxis.mapUserToDevice(cross[0], ticks[i], points2[0]);
                points2[1][0] = points2[0][0] + length;
                points2[1][1] = points2[0][1];
                draw.drawLine(points2[0][0], points2[0][1], points2[1][0], points2[1][1]);
            }
            bounds.width = Math.max(bounds.width, Math.abs(length));
            break;
        default:
            break;
        }
        draw.endLine();
        
        // Compute size of ticks + labels
        if (ratio < 0) {
            bounds.height = 0;
            bounds.width = 0;
        }
        else {
            bounds.width = (int)(bounds.width * 1.2);
            bounds.height = (int)(bounds.height * 1.2);
        }
        setSize(bounds);
	}
}
