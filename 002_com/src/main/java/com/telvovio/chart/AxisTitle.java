package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Dimension;

/**
* The Axis title node.
*
* <p>
* The Axis element consists of a set of structure nodes.  This node renders a title
* that is located along the axis.  The title specifies the variable being 
* plotted along the axis.
*
* @see ChartNode
*/
public class AxisTitle extends ChartNode {

    private static final long serialVersionUID = -6024845470323774148L;
    private static final int check = Messages.check(0);

    
    /**
     * Pixel gap kept between the title and the tick and label extents.
     */
    final private static int offset = 3;

    AxisTitle(Axis1D parent) {
        super(parent);
    }    
 
    /**
     * Paints the axis title.
     * 
     * <p>
     * The various attributes for this node affect the painting operation.
     *
     * @param draw graphics device to perform the drawing
     */
    @Override
    public void paint(Draw draw) {
        Dimension s1 = null;
        Dimension s2 = null;
        
        double[] pt = {0.0,0.0};

        if (!getPaint()) return;
        getScreenAxis();

        Axis1D parent = (Axis1D) getParent();
        if (parent == null) return;

        // Types 1 and 3 place the title off the crossing line vertically, and 2 and 4
        // horizontally. Any other type draws nothing.
        int position = parent.getType();
        
        AxisXY ax = (AxisXY) parent.getParent();
        if (ax == null) return;

        double ix = center(ax.getAxisX());
        double jy = center(ax.getAxisY());
 
        draw.setNode(this);
        Dimension s = getScreenSize();
        if (s == null) return;
        
        MajorTick mt = null;

        // A missing tick or label node, or any failure reading its size, counts as zero size.
        try {
           mt = parent.getMajorTick();
           s1 = mt.getSize(); 
        } catch (Exception e) { s1 = null; }
        if (s1 == null) s1 = new Dimension(0, 0);
    
    	AxisLabel al = null;

        try {
           al = parent.getAxisLabel();
           s2 = al.getSize();
        } catch (Exception e) { s2 = null; }
        if (s2 == null) s2 = new Dimension(0, 0);

        Text title = getTitle();
        
        if (title == null) return;
        int[] pass = new int[2];
        double[] cross = ax.computeCross();

        draw.startText(); 
        switch (position) {
        case 1:
            title.setDefaultAlignment(18);
            ax.mapUserToDevice(ix, cross[1], pass);
            // The title is pushed past the tick height, the label height and the fixed offset.
            draw.drawText(title, pass[0], pass[1]+s1.height+s2.height+offset);
            break;
        case 2:
            title.setDefaultAlignment(36);
            ax.mapUserToDevice(cross[0], jy, pass);
            draw.drawText(title, pass[0]-s1.width-s2.width-offset, pass[1]);
            break;
        case 3:
            title.setDefaultAlignment(66);
            ax.mapUserToDevice(ix, cross[1], pass);
            draw.drawText(title, pass[0], pass[1]-s1.height-s2.height-offset);
            break;
        case 4:
            title.setDefaultAlignment(33);
            ax.mapUserToDevice(cross[0], jy, pass);
            draw.drawText(title, pass[0]+s1.width+s2.width+offset, pass[1]);
            break;
        }
       
        draw.endText(); 
    }
    
    
    /**
     * Returns the axis center in world coordinates
     */
    private double center(Axis1D axis) {
       // Returns the midpoint in unit space for each transform. Transform 0 uses the arithmetic
       // mean, and transform 1 the geometric mean, so 1 and 100 give 10. A custom transform maps
       // the ends to unit space and the average back. A missing window or an unknown transform
       // gives 0.
       double[] window = axis.getWindow();
       if (window == null) return 0.0;
       
       switch (axis.getTransform()) {
            case 0:
	       return 0.5*(window[1] + window[0]);
            case 1:
	       return Math.sqrt(window[0]*window[1]);
            case 2:
	       Transform trans = axis.getCustomTransform();
               double x = trans.mapUserToUnit(window[0]);
               double y = trans.mapUserToUnit(window[1]);
               double z = (x+y)/2;
	       return  trans.mapUnitToUser(z);
       }
       return 0.0;
    }    
}
