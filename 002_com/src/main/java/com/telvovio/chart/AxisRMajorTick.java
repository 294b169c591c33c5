package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Dimension;

/**
* The major tick marks that are part of the polar coordinate magnitude axis.
* <p>
* The polar coordinate magnitude axis consists of a set of structure nodes.
* This node renders the major tick marks that are 
* located along the polar coordinate magnitude axis.
* <p>
* The locations of the major ticks along the axis are taken from the
* parent axis.
*/
public class AxisRMajorTick extends ChartNode {

    private static final long serialVersionUID = -2706228430115749961L;
    private static final int check = Messages.check(0);

    /**
     * Constructor for AxisRMajorTick Note: Normally, the user should not create objects of 
     * type AxisRMajorTick directly. Rather use the various get and set methods of this class.
     * @param parent the parent magnitude axis
     *
     */
    public AxisRMajorTick(AxisR parent) {
        super(parent);
    }    
    
/**
* Paints the major tick marks that are part of the polar coordinate
* magnitude axis.
* <p>
* The various attributes for this node affect the painting operation.
*
* @param	draw	graphics device to perform the drawing
*/
    @Override
    public void paint(Draw draw){
        if (!getPaint()) return;

        draw.setNode(this);

        AxisR ax = (AxisR) getParent();
        if (ax == null) return;

        Polar polar = (Polar) ax.getParent();
        if (polar == null) return;

        if (!isAttributeSet("Number")) return;


        Dimension s = getScreenSize();
        if (s == null) return;
       
	   
        Object tickMark = null;
        // The tick length is in units of 1/75 of the screen height. A length of 1 on a 750-pixel
        // height gives h = 10.
        float length = (float) getTickLength()/75.0F;
        int h =  Math.round(length*s.height);

        double[] ticks = ax.getTicks();

        Dimension r = new Dimension();

        int[][] points = new int[2][2];

        draw.startLine();
        for (int i = 0; i < ticks.length; i++) {

            polar.mapUserToDevice(ticks[i],0.0, points[0]);
            points[1][0] = points[0][0];
            // Each tick extends h pixels below its axis point. A negative length draws it upward.
            points[1][1] = points[0][1]+h;
            draw.drawLine(points[0][0], points[0][1], points[1][0], points[1][1]);
        }
		// This runs once after the loop, so the reported height is |h|.
		r.height = Math.max(r.height, Math.abs(h));
	
        draw.endLine();
        // A negative length reports a zero size, so nothing is offset by it. Otherwise the height
        // is enlarged by 20%, so 10 becomes 12. The width stays 0.
        if (length < 0.0) {
            r.height = 0;
            r.width = 0;
        } else {
            r.width = (int) (r.width * 1.2);
            r.height = (int) (r.height * 1.2);
        }

        setSize(r);  
    }    
}
