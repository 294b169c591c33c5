package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * BarItem is an element of the BarSet collection. Each bar is a rectangle located at an x data
 * value, extending from the reference value (raised by the lower stacks of the same sign)
 * by its own data value.
 *
 * @see     BarSet
 * @see     Bar
 */
public class BarItem extends Data {

    private static final long serialVersionUID = 4515245469513689463L;
    private static final int check = Messages.check(0);
    private int stack;
    private int group;
    private int index;
    /**
     * These limits are recomputed by computeLimits before each paint or range call, so they are
     * not serialized.
     */
    private transient double xleft;
    private transient double xcenter;
    private transient double xright;
    private transient double ylow;
    private transient double yhigh;

    /**
     * Create a BarItem.
     * @param parent the parent BarSet
     * @param stack the stack index
     * @param group the group index
     * @param index the item index
     */
    public BarItem(BarSet parent, int stack, int group, int index) {
        super(parent);
        this.stack = stack;
        this.group = group;
        this.index = index;
    }

    /**
     * Paint the data onto the graphics context
     * @param draw the graphics context
     */
    @Override
    public void paint(Draw draw) {
        if (!getPaint()) {
            return;
        }

        draw.setNode(this);
        // The grandparent is the Bar: BarItem, then BarSet, then Bar.
        final Bar bar = (Bar) getParent().getParent();
        computeLimits(bar);
        final Axis range = getAxis();
        final int[] ll = new int[2];
        final int[] ur = new int[2];
        final int type = bar.getBarType();

        if (type == 16) {
            range.mapUserToDevice(xleft, ylow, ll);
            range.mapUserToDevice(xright, yhigh, ur);
        } else {
            // Horizontal bars swap the coordinates, so the value runs along the device x axis.
            range.mapUserToDevice(ylow, xleft, ll);
            range.mapUserToDevice(yhigh, xright, ur);
        }

        final int width  = ur[0] - ll[0];
        final int height = ll[1] - ur[1];

        // The corner is taken from whichever end is nearer the origin, and the size is made
        // positive below, so bars below the reference draw as well.
        final int x = (width<0)?ur[0]:ll[0];
        final int y = (height<0)?ll[1]:ur[1];
        // bars with no extent along the value axis are not filled
        final boolean zero = (height == 0 && type == 16)
            || (width == 0  && type == 32);

        if (!zero) {
            draw.startFill();
            draw.fillRectangle(x, y, Math.abs(width), Math.abs(height));
            draw.endFill();
        }

        final int labelPos = getLabelType();
        if (labelPos == 1 || labelPos == 2 || labelPos == 4) {
            final Text t = formatLabel(xcenter, yhigh);
            draw.startText();
            if (type == 16) {
                int above = yhigh >= 0?64:16;
                t.setDefaultAlignment(above|2);
                draw.drawText(t, (ll[0]+ur[0]) / 2, ur[1]);
            } else {
                int justify = yhigh >= 0?1:4;
                t.setDefaultAlignment(justify|0x20);
                draw.drawText(t, ur[0], (ll[1]+ur[1]) / 2);
            }
            draw.endText();
        }
    }

    /**
     * Compute the data range
     * @param dataRange the ranges of the data isomorphic to (x,y)-data space: {xleft, xright, ybottom, ytop}
     */
    @Override
    public void dataRange(double[] dataRange) {
        final Bar bar = (Bar) getParent().getParent();
        computeLimits(bar);
        // Negative bars have yhigh below ylow, so each range takes the min and max of the two
        // ends.
        final double xlow = Math.min(xleft, xright);
        final double xhigh = Math.max(xleft, xright);
        final double rylow = Math.min(ylow, yhigh);
        final double ryhigh = Math.max(ylow, yhigh);

        final int type = bar.getBarType();
        if (type == 16) {
            if (xlow < dataRange[0]) {
                dataRange[0] = xlow;
            }
            if (dataRange[1] < xhigh) {
                dataRange[1] = xhigh;
            }
            if (rylow < dataRange[2]) {
                dataRange[2] = rylow;
            }
            if (ryhigh > dataRange[3]) {
                dataRange[3] = ryhigh;
            }
        } else {
            // For horizontal bars the category extent goes into the y slots and the value extent
            // into the x slots.
            if (xlow < dataRange[2]) {
                dataRange[2] = xlow;
            }
            if (dataRange[3] < xhigh) {
                dataRange[3] = xhigh;
            }
            if (rylow < dataRange[0]) {
                dataRange[0] = rylow;
            }
            if (ryhigh > dataRange[1]) {
                dataRange[1] = ryhigh;
            }
        }
    }
    private void computeLimits(Bar bar) {
        final double[] xData = getX();
        final double[][][] yData = bar.getBarData();
        final double nset = yData[stack].length;

        final double width = getBarWidth();
        final double gap   = getBarGap();
        // The groups and the gaps between them fill the bar width. With a width of 0.5, a gap of
        // 0.25 and 3 groups, w = 0.5/3.5 ≈ 0.143, and group 2 ends exactly at x + 0.25.
        final double w = width/(nset+(nset-1)*gap);
        xcenter = xData[index];
        xleft   = xData[index] - .5*width + group*(1+gap)*w;
        xright  = xleft + w;
        ylow    = yhigh = getReference();
        final double base = yData[stack][group][index];
        for (int i = 0; i<stack; i++) {
            final double val = yData[i][group][index];
            // Only lower stacks with the same sign raise the base; zeros and opposite signs are
            // skipped. For stacks 3, -2, 4 over a reference of 0, the third bar spans 3 to 7 and
            // the second spans 0 to -2.
            if (base*val > 0) {
                ylow  += val;
                yhigh += val;
            }
        }
        yhigh += base;
    }
}
