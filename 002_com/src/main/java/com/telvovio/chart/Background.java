package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;

/**
* The background screen of the chart.
* <p>
* The background is an AxisXY covering the whole chart, filled with a color
* or tiled with an image.
*/
public class Background extends AxisXY {

    private static final long serialVersionUID = 5018295565812471789L;
    private static final int check = Messages.check(0);

    Background(Chart parent) {
        super(parent);

	setFillColor(Color.white);
       	// The background registers itself on the chart under the "Background" attribute.
       	parent.setAttribute("Background", this);
        setViewport(0.0, 1.0, 0.0, 1.0);

	getAxisX().setPaint(false);
        getAxisY().setPaint(false);

	setAutoscaleInput(0);
    }    
	
/**
* Performs painting of the background screen.
*
* @param	draw	graphics device to perform the drawing
*/
    @Override
    public void paint(Draw draw) {
        // Children and axes are painted after the fill. Picking skips the fill, so the background never
        // answers a pick.
        if (draw instanceof DrawPick) { super.paint(draw); return; }
        if (!getPaint()) { super.paint(draw); return; }

        int[] pos = getScreenViewport();
        if (pos == null) { super.paint(draw); return; }
        
        draw.setNode(this);
        Component comp = getComponent();
        
	// Bit 32 of the data type selects image tiling. Otherwise the viewport is filled with a solid
	// color.
	if (isBitSet(getDataType(), 32)) {
           
           Image image = getImage();
           int width = image.getWidth(comp);
           int height = image.getHeight(comp);
           // Image.getWidth and getHeight return -1 while the size is unknown. Drawing is skipped
           // then, which also stops the tiling loops from never advancing.
           if (height <= 0 || width <= 0) { super.paint(draw); return; }
           
           draw.startImage(); 
           // Tiles start at the viewport's top-left corner, and the last row and column may extend
           // past the viewport edge.
           for (int i = pos[0]; i < pos[1]; i+=width) {
              for (int j = pos[2]; j < pos[3]; j+=height) { 
                 draw.drawImage(image, i, j); 
              }
           }
	   
           draw.endImage(); 
        } else {
           
           draw.startFill();
	   // The +1 includes the last pixel row and column of the viewport.
	   draw.fillRectangle(pos[0], pos[2], pos[1]-pos[0]+1, pos[3]-pos[2]+1);
           draw.endFill(); 
        }
        super.paint(draw);
    }    
}
