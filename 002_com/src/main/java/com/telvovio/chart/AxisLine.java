package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * A linear axis line object.
 * 
 * This is one of the components that make up a
 * <code>Axis1D</code>. The axis line of an instance of
 * <code>Axis</code> is maintained by an instance of <code>AxisLine</code>.
 */
public class AxisLine extends ChartNode {
    private static final long serialVersionUID = 9088769486351238242L;
	private static final int check = Messages.check(0);
    private double scale, screenMin, screenMax;
    private boolean isXAxis, isYAxis;

    /**
     * Construct the AxisLine linked to a specified <code>Axis1D</code>.
     * @param parent The parent <code>Axis1D</code>.
     */
    public AxisLine (Axis1D parent)
    {
        super (parent);
    }

    /**
     * Returns false when painting is off or a window or the crossing point is missing. In that
     * case p1 and p2 are not filled.
     */
    private boolean computeEndpoints (int [] p1, int [] p2) {
        double [] window1, window2;
        if (!getPaint()) {
            return false;
        }
        Axis1D parent = (Axis1D)getParent();
        AxisXY parentAxis = (AxisXY)parent.getParent();
        window1 = parentAxis.getAxisX().getWindow();
        window2 = parentAxis.getAxisY().getWindow();
        if (window1 == null || window2 == null) {
            return false;
        }
        double [] cross = parentAxis.computeCross ();
        if (cross == null) {
            return false;
        }
        switch (parent.getType ()) {
        case 1:	//Axis1D.DATA_BOTTOM_AXIS:
        case 3:	//Axis1D.DATA_TOP_AXIS:
            parentAxis.mapUserToDevice (window1[0], cross[1], p1);
            parentAxis.mapUserToDevice (window1[1], cross[1], p2);
            // Forces both ends to the same y so the horizontal line stays level after rounding.
            p2[1] = p1[1];
            break;
        case 2:	//Axis1D.DATA_LEFT_AXIS:
        case 4:	//Axis1D.DATA_RIGHT_AXIS:
            parentAxis.mapUserToDevice (cross[0], window2[0], p1);
            parentAxis.mapUserToDevice (cross[0], window2[1], p2);
            // Forces both ends to the same x so the vertical line stays upright after rounding.
            p2[0] = p1[0];
            break;
        // An unknown type leaves both points at 0,0 and still returns true.
        default:
            break;
        }
        return true;
    }

    /* (non-Javadoc)
     * Render this AxisLine.
     * @param g The drawing context.
     */
    public void paint (Draw g) {
        g.setNode (this);
        int [] p1 = new int[2];
        int [] p2 = new int[2];
        if (!computeEndpoints (p1, p2)) {
            return;
        }
            g.startLine ();// Paint AxisXY Line Begin
            g.drawLine (p1[0], p1[1], p2[0], p2[1]);
            g.endLine ();	// Paint AxisXY Line End
    }
}
