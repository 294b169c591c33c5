package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * BarSet holds the BarItem nodes of one stack and group of a Bar data node.
 * @see ChartNode
 * @see Bar
 * @see BarItem
 */
public class BarSet extends ChartNode {

    private static final long serialVersionUID = -2825934605150635999L;
    private static final int check = Messages.check(0);
    private int stack;
    private int group;

    /**
     * Create a BarSet.
     * @param parent the parent Bar
     * @param stack the stack index
     * @param group the group index
     * @param nitem the number of items in the group
     */
    public BarSet(Bar parent, int stack, int group, int nitem) {
        super(parent);
        this.stack = stack;
        this.group = group;
        // There is one item per x position; the Bar takes nitem from its first series.
        BarItem[] item = new BarItem[nitem];
        for (int i = 0; i<nitem; i++) {
            item[i] = new BarItem(this, stack, group, i);
        }
        // getBarItem reads this array back, while painting and range computation walk the child
        // list.
        setAttribute("BarItem",item);
    }
    /**
     * Get the attribute containing the BarItem nodes
     * @return the BarItem[] array of attributes
     */
    public BarItem[] getBarItem() {
        return (BarItem[]) getAttribute("BarItem");
    }
    /**
     * Get the indexed BarItem attribute
     * @param i the index
     * @return the BarItem object indexed by i
     */
    public BarItem getBarItem(int i) {
        return getBarItem()[i];
    }
    /**
     * Paint the data onto the graphics context
     * @param draw the graphics context
     */
    @Override
    public void paint(Draw draw) {
        // When this is off, none of the set's bars are drawn, whatever their own paint setting is.
        if (!getPaint()) {
            return;
        }
        final ChartNode[] list = getChildren();
        for (int i = 0; i<list.length; i++) {
            list[i].paint(draw);
        }
    }
    /**
     * Compute the data range
     * @param dataRange the ranges of the data isomorphic to (x,y)-data space: {xlow, xhigh, ylow, yhigh}
     */
    public void dataRange(double[] dataRange) {
        final ChartNode[] list = getChildren();
        for (int i = 0; i<list.length; i++) {
            // Only BarItem children widen the range; other child nodes are ignored.
            if (list[i] instanceof BarItem) {
                ((BarItem) list[i]).dataRange(dataRange);
            }
        }
    }
}
