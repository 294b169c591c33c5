package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * A class for horizontal and vertical grid lines on an axis system.
 * If paint attribute is false, the grid lines are not drawn.
 */

public class Grid extends ChartNode {

	static private final int check = Messages.check(0);
	
	private static final long serialVersionUID = -4397521322443438890L;

    private int type;

    /**
     * Constructs a Grid chart node.
     * 
     * @param parent The parent chart node for this grid node.
     */
    public Grid(Axis1D parent) {
        super(parent);
        // The type is copied from the parent axis once, so later changes to the axis type are not
        // seen here.
        type = parent.getType();
        // Grid lines stay hidden until setPaint(true) is called.
        setPaint(false);

    }

    /**
     * Draws the grid lines of the parent axis.
     *
     * @param g The Draw object that paints the chart element.
     */
    public void paint(Draw g) {
    	// The node is set before the early returns, so g refers to this grid even when nothing is
    	// drawn.
    	g.setNode(this);
        double w[] = null, lim[], ticks[];
        int[] d0 = new int[2], d1 = new int[2];
        if (!getPaint()) {
            return;
        }
        Axis1D a1d = (Axis1D) (this.getParent());
        if (a1d == null) {
            return;
        }
        AxisXY xy = (AxisXY) ((Axis1D) (this.getParent())).getParent();
        if (xy == null) {
            return;
        }
        // w is the x window and lim the y window, both taken from the enclosing AxisXY. Each grid
        // line spans the full window of the other axis.
        w = ((AxisXY) a1d.getParent()).getAxisX().getWindow();
        lim = ((AxisXY) a1d.getParent()).getAxisY().getWindow();
        if (w == null || lim == null) {
            return;
        }
        // Nothing is drawn unless the "Number" attribute is set.
        if (!isAttributeSet("Number")) {
            return;
        }
        g.startLine();
        // Types other than 1 to 4 draw nothing but still open and close the line batch.
        switch (type) {
            // horizontal axes: lines at the x ticks
            case 1:
            case 3:
                ticks = a1d.getTicks();
                for (int i = 0; i < ticks.length; i++) {
                    // d0 and d1 are reused, and each call overwrites them with the device
                    // coordinates for the current tick.
                    xy.mapUserToDevice(ticks[i], lim[0], d0);
                    xy.mapUserToDevice(ticks[i], lim[1], d1);
                    g.drawLine(d0[0], d0[1], d1[0], d1[1]);
                }
                break;
            // vertical axes: lines at the y ticks
            case 2:
            case 4: {
                ticks = a1d.getTicks();
                for (int i = 0; i < ticks.length; i++) {
                    xy.mapUserToDevice(w[0], ticks[i], d0);
                    xy.mapUserToDevice(w[1], ticks[i], d1);
                    g.drawLine(d0[0], d0[1], d1[0], d1[1]);
                }
            }
            break;
        }
        g.endLine();
    }

    /**
     * Returns the type of this grid node.
     *
     * @return Type as integer
     */
    public int getType() {
        return this.type;
    }
}
