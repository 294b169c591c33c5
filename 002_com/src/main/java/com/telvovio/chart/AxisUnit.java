package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Dimension;

/**
* The axis unit node.
*
* <p>
* The Axis element consists of a set of structure nodes.  This node renders a unit indicator
* that is located along the axis.  The unit specifies the measurement unit of the
* variable being plotted.
*
* @see ChartNode
*/
public class AxisUnit extends ChartNode {

    private static final long serialVersionUID = 8325629519583789089L;
    private static final int check = Messages.check(0);
   
    /**
     * Pixel gap kept between the unit text and the tick and label extents.
     */
    final private static int offset = 3;

    /**
     * Constructor for AxisUnit Note: Normally, the user should not create objects of 
     * type AxisUnit directly. Rather use the various get and set methods of this class.
     * @param parent the parent axis
     *
     */
    public AxisUnit(Axis1D parent) {
        super(parent);
    }    
 
    /**
     * Paints the axis unit indicator.
     * 
     * <p>
     * The various attributes for this node affect the painting operation.
     *
     *  @param      draw    graphics device to perform the drawing
     */
    @Override
    public void paint(Draw draw) {
        Dimension s1 = null;
        Dimension s2 = null;
        
        if (!getPaint()) return;
        getScreenAxis();
        int[] pos = new int[2];

        Axis1D parent = (Axis1D) getParent();
        if (parent == null) return;

        int position = parent.getType();
        
        AxisXY ax = (AxisXY) parent.getParent();
        if (ax == null) return;

        // Both windows are needed because the unit is anchored at the upper end of its own axis
        // window.
        double[] winX = ax.getAxisX().getWindow();
        double[] winY = ax.getAxisY().getWindow();
        if (winX == null) return;
        if (winY == null) return;
        
         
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

        Text unit = getTitle();
        
        if (unit == null) return;
        double[] cross = ax.computeCross();

        draw.startText(); 
        switch (position) {
	case 1:

            unit.setDefaultAlignment(20);
            // The anchor is the window maximum on the crossing line, offset past the ticks, the
            // labels and the fixed gap.
            ax.mapUserToDevice(winX[1], cross[1], pos);
            draw.drawText(unit, pos[0], pos[1]+s1.height+s2.height+offset);
            break;
	case 2:
            unit.setDefaultAlignment(68);
            ax.mapUserToDevice(cross[0], winY[1], pos); 
            draw.drawText(unit, pos[0]-s1.width-s2.width-offset, pos[1]);
            break;
	case 3:

            unit.setDefaultAlignment(68);
            ax.mapUserToDevice(winX[1], cross[1], pos);
            draw.drawText(unit, pos[0], pos[1]-s1.height-s2.height-offset);
            break;
	case 4:
            unit.setDefaultAlignment(65);
            ax.mapUserToDevice(cross[0], winY[1], pos);
            draw.drawText(unit, pos[0]+s1.width+s2.width+offset, pos[1]);
            break;
	} 
                    
        draw.endText(); 
    }    
}
