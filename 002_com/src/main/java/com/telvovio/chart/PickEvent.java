/*
 * A mouse event that can carry a ChartNode, set after construction, together with a static helper
 * that measures the distance from a point to a line segment.
 */
package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Component;
import java.awt.event.MouseEvent;

public class PickEvent extends MouseEvent {

    // ----------------------------------------------------------------------
    // Variable Declarations
    // ----------------------------------------------------------------------
    private static final int                check = Messages.check(0);
    private static final long               serialVersionUID = -7761160627994872475L;
    
    private ChartNode                       node = null;
    
    // ----------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------

    public PickEvent(MouseEvent e) {
        // Copies the source event's component, id, time, modifiers, position, click count and
        // popup flag; node stays null until setNode is called.
        this(e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger());
    }
    
    public PickEvent(Component source, int id, long when, int modifiers, int x, int y, int clickCount, boolean popupTrigger) {
        super(source, id, when, modifiers, x, y, clickCount, popupTrigger);
    }

    // ----------------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------------
    public ChartNode getNode() {
        return node;
    }
    
    public void setNode(ChartNode node) {
        this.node = node;
    }
    
    /**
     * Projects the point onto the segment and returns the distance to the nearest point on it. For
     * point1 (0,0), point2 (10,0) and point (4,3), t = 60/100 = 0.6, the nearest point is (4,0)
     * and the distance is 3.
     */
    public static double pointToLine(int px, int py, int[] point1, int[] point2) {
        
        // Distance from a point to a line segment
        int         vector1[] = new int[2];
        int         vector2[] = new int[2];
        vector1[0] = point2[0] - point1[0];
        vector1[1] = point2[1] - point1[1];
        vector2[0] = point2[0] - px;
        vector2[1] = point2[1] - py;
        
        double      distance = vector1[0]*vector1[0] + vector1[1]*vector1[1];
        // When both ends are equal the segment is a single point, so the plain distance to point2
        // is returned.
        if (distance == 0.) {
            return Math.sqrt(vector2[0] * vector2[0] + vector2[1] * vector2[1]);
        }
        
        double      t = (vector1[0]*vector2[0] + vector1[1]*vector2[1])/distance;
        // t is measured from point2 toward point1, so clamping it to the range 0 to 1 keeps the
        // nearest point on the segment; beyond either end, the distance is to that end.
        t = Math.max(Math.min(t, 1.), 0.); // For segments
        double      perp[] = new double[2];
        perp[0] = t*point1[0] + (1.-t)*point2[0];
        perp[1] = t*point1[1] + (1.-t)*point2[1];
        return Math.sqrt((perp[0]-px)*(perp[0]-px) + (perp[1]-py)*(perp[1]-py));
    }
}
