package com.telvovio.chart;

import com.telvovio.Messages;

/**
* The radial line that is part of the polar coordinate magnitude axis.
* <p>
* The polar coordinate magnitude axis consists of a set of structure nodes.
* This node renders the span of the axis from the
* coordinate origin to the coordinate limit.
*/
public class AxisRLine extends ChartNode {

    private static final long serialVersionUID = 6452007028453255329L;
    private static final int check = Messages.check(0);

    /**
     * Constructs an AxisRLine with the given parent.
     * Note: Normally, the user should not create objects of type AxisRLine directly. Rather
     * use the various get and set methods of this class to access attributes.
     * @param parent the parent magnitude axis
     *
     */
    public AxisRLine(AxisR parent) {
        super(parent);
    }    
    
/**
* Computes the device coordinates of the endpoints of the magnitude axis.
*
* @param	ptr1
* The device coordinates of one end of the magnitude axis.
* @param	ptr2
* The device coordinates of the other end of the magnitude axis.
* @return	false if this node is not to be painted
*/
    private boolean computeEndpoints(int[] ptr1, int[] ptr2) { 
        // Returns false without filling the arrays when painting is off.
        if (!getPaint()) return false;

        AxisR ax = (AxisR) getParent();
        Polar polar = (Polar) ax.getParent();
        double y = ax.getWindow();

        // The axis runs from magnitude zero to the magnitude window limit, both taken at angle
        // zero.
        polar.mapUserToDevice(0.0, 0.0, ptr1);
        polar.mapUserToDevice(y, 0.0, ptr2);
        // The far end is forced onto the origin's device y, so the line is drawn exactly
        // horizontal.
        ptr2[1] = ptr1[1];
           
       return true;  
    } 
    
/**
* Paints the polar coordinate magnitude axis.
* <p>
* The various attributes for this node affect the painting operation.
*
* @param	draw graphics device to perform the drawing
*/
    @Override
    public void paint(Draw draw){
        if (!getPaint()) return;

        int[] ptr1 = new int[2];
        int[] ptr2 = new int[2];
           
        if (!computeEndpoints(ptr1, ptr2)) return;

        draw.setNode(this);
        draw.startLine();
        draw.drawLine(ptr1[0], ptr1[1], ptr2[0], ptr2[1]);
        draw.endLine();	
    }    
    
}
