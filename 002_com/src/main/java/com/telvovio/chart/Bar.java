package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * Bar is a Data node that stacks bars into groups
 * @see ChartNode
 * @see Data
 * @see BarSet
 * @see BarItem
 */
public class Bar extends Data {

    private static final long serialVersionUID = 7345202215000122497L;
    private static final int check = Messages.check(0);

    /**
     * Create Bar.
     * @param parent the parent AxisXY
     */
    public Bar(AxisXY parent) {
        super(parent);
    }
    /**
     * Create a Bar node
     * @param parent the parent
     * @param y the array of y values
     */
    public Bar(AxisXY parent, double[] y) {
        // One stack holding one group; x defaults to the positions 0 to n-1.
        this(parent, indexArray(y.length), new double[][][]{{y}});
    }

    /**
     * Returns the positions 0..n-1 as doubles, for example n = 3 gives {0, 1, 2}; n = 0 gives an
     * empty array.
     */
    private static double[] indexArray(int n) {
        double[] x = new double[n];
        for (int i = 0; i <n ; i++) {
            x[i] = i;
        }
        return x;
    }
    /**
     * Create a Bar node
     * @param parent the parent
     * @param x the array of x values
     * @param y the array of y values
     */
    public Bar(AxisXY parent, double[] x, double[] y) {
        this(parent, x, new double[][][]{{y}});
    }
    /**
     * Create a Bar node
     * @param parent the parent
     * @param y the array of array of y values
     */
    public Bar(AxisXY parent, double[][] y) {
        // x is sized from the first group only; the main constructor checks every other group
        // against it.
        this(parent, indexArray(y[0].length), new double[][][]{y});
    }

    /**
     * Create a Bar node
     * @param parent the parent
     * @param x the array of x values
     * @param y the array of array of y values
     */
    public Bar(AxisXY parent, double[] x, double[][] y) {
        this(parent, x, new double[][][]{y});
    }

    /**
     * Create a Bar node
     * @param parent the parent
     * @param y the array of array of array of y values
     */
    public Bar(AxisXY parent, double[][][] y) {
        // y must have at least one stack with one group, or reading y[0][0] throws.
        this(parent, indexArray(y[0][0].length), y);
    }

    /**
     * Create a Bar node
     * @param parent the parent
     * @param x the array of x values
     * @param y the array of array of array of y values
     */
    public Bar(AxisXY parent, double[] x, double[][][] y) {
        super(parent);

        // check for equal lengths
        for (int i = 0; i<y.length; i++) {
            for (int j = 0; j<y[i].length; j++) {
                if (x.length != y[i][j].length) {
                    Messages.throwIllegalArgumentException("com.telvovio.chart", "Length",
                            new Object[] {"x", new Integer(x.length), "y[" + i + "][" + j + "]", new Integer(y[i][j].length)});
                }
            }
        }

        setX(x);
        // The data is stored before the items are created, since BarItem reads its values back
        // through getBarData when it paints and when it computes ranges.
        setBarData(y);
        createBarItems(y);
    }

    /**
     * Set the labels for the bar.
     * @param labels the array of labels to be applied to the bar
     * @param type the bar type, vertical (16) or horizontal
     * @throws CloneNotSupportedException Thrown if this.x cannot be cloned.
     */
    public void setLabels(String[] labels, int type) throws CloneNotSupportedException {
        setBarType(type);
        final int n = labels.length;
        final AxisXY parent = (AxisXY) getParent();
        // The axis gets its own copy for the ticks, so later changes to x do not move the label
        // positions.
        final double[] tmp = this.getX().clone();

        // Type 16 puts the labels on the x axis; any other type puts them on the y axis.
        final Axis1D axis = (type == 16)?parent.getAxisX():parent.getAxisY();
        axis.getAxisLabel().setLabels(labels);
        axis.getMajorTick().setPaint(false);
        axis.getMinorTick().setPaint(false);
        // Autoscaling is turned off so the fixed window below is kept.
        axis.setAutoscaleInput(0);
        // This leaves half a unit past each end of the positions 0..n-1; for n = 3 the window is
        // [-0.5, 2.5].
        axis.setWindow(-0.5, n - 0.5);
        axis.setNumber(n);
        axis.setTicks(tmp);
    }
    /**
     * Set the labels for the bar.
     * @param labels the array of labels to be applied to the bar
     * @throws CloneNotSupportedException Thrown if this.x cannot be cloned.
     */
    public void setLabels(String[] labels) throws CloneNotSupportedException {
        setLabels(labels, getBarType());
        getBarType();
    }
   /**
     * Create the barItems attribute
     * @param y the corresponding bar set data
     */
    private void createBarItems(double[][][] y) {
        // The group and item counts come from the first stack and group and are used for every
        // stack.
        int nset =  y.length;
        int ngroup = y[0].length;
        int nitem =  y[0][0].length;
        BarSet[][]  item = new BarSet[nset][ngroup];
        for (int i = 0; i<nset; i++) {
            for (int j = 0; j<ngroup; j++) {
                item[i][j] = new BarSet(this, i, j, nitem);
            }
        }
        setAttribute("BarSet", item);
    }
    /**
     * Paint the data onto the graphics context
     * @param draw the graphics context
     */
    @Override
    public void paint(Draw draw) {
        // This is null when the node was built with the parent-only constructor, so there is
        // nothing to draw.
        BarSet[][] item = getBarSet();
        if (item == null) {
            return;
        }

        final Chart chart = getChart();
        for (int i = 0; i< item.length; i++) {
            for (int j = 0; j< item[i].length; j++) {
                item[i][j].paint(draw);
                chart.addLegendItem(4, item[i][j]);
            }
        }
    }
    /**
     * Get the data range of the Data node
     * @param dataRange double[] = {xleft, xright, ybottom, ytop}
     */
    @Override
    public void dataRange(double[] dataRange) {
    	// The base range comes first; the reference value and the bars can then only widen it.
    	super.dataRange(dataRange);

        BarSet[][] item = getBarSet();
        if (item == null) {
            return;
        }

        final int    type  = getBarType();
        final double ref   = getReference();

        // The reference lies on the value axis, y for vertical bars and x otherwise. It is always
        // kept in range, so for a reference of 0 and data from 5 to 10 the range still reaches 0.
        if (type == 16) {
            if (ref < dataRange[2]) {
                dataRange[2] = ref;
            }
            if (ref > dataRange[3]) {
                dataRange[3] = ref;
            }
        } else {
            if (ref < dataRange[0]) {
                dataRange[0] = ref;
            }
            if (ref > dataRange[1]) {
                dataRange[1] = ref;
            }
        }
        for (int i = 0; i< item.length; i++) {
            for (int j = 0; j< item[i].length; j++) {
                item[i][j].dataRange(dataRange);
            }
        }
    }

    /**
     * Get the attribute containing the BarSet nodes
     * @return the BarSet[][] array of attributes
     */
    public BarSet[][] getBarSet() {
        return (BarSet[][]) getAttribute("BarSet");
    }
    /**
     * Get the stack,group indexed BarSet attribute
     * @param stack the stack index
     * @param group the group index
     * @return the BarSet object indexed by stack,group
     */
    public BarSet getBarSet(int stack, int group) {
        return ((BarSet[][]) getAttribute("BarSet"))[stack][group];
    }
    /**
     * Get the BarSet of the first stack at the given group index
     * @param stack the group index within the first stack
     * @return the BarSet of the first stack at that index
     */
    public BarSet getBarSet(int stack) {
        // Despite its name, the argument is a group index within stack 0.
        return ((BarSet[][]) getAttribute("BarSet"))[0][stack];
    }
    /**
     * Set the bar data
     * @param b the corresponding bar set data
     */
    public void setBarData(double[][][] b) {
        setAttribute("BarData", b);
    }
    /**
     * Get the bar data attribute
     * @return b the double[][][] bar set data
     */
    public double[][][] getBarData() {
        return (double[][][]) getAttribute("BarData");
    }
}
