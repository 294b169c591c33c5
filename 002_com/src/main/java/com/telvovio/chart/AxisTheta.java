package com.telvovio.chart;

import com.telvovio.Messages;

import java.text.Format;
import java.text.MessageFormat;

/**
* The angular axis that is part of the polar coordinate plot.
* <p>
* This node renders the axis as a circle at the outer radius of the
* polar plot.
* <p>
* Located along the axis is a set of axis labels that are computed from
* the polar angle of each tick using the text format.
*
*/
public class AxisTheta extends ChartNode {

    private static final long serialVersionUID = 5406020561932335098L;
    private static final int check = Messages.check(0);
    
    AxisTheta(Polar parent) {
        super(parent);
        // The defaults are nine ticks over a full turn, which makes them 45 degrees apart, with
        // the first and last at the same angle.
        setNumber(9);
        setTextFormat("0.##\u00b0");
	setWindow(0.0, 2*Math.PI);
    }    
    
/**
* Paints the polar coordinate theta axis labels and the axis circle.
* <p>
* The various attributes for this node affect the painting operation.
*
* @param	draw	graphics device to perform the drawing
*/
    @Override
    public void paint(Draw draw) {
        if (!getPaint()) return;
        Polar polar = (Polar)getParent();
        double[] window = getWindow();
        double y = polar.getAxisR().getWindow();
	int[][] points = new int[2][2];
	int textAlign;
  
        double[] ticks = getTicks();
       
        draw.setNode(this);
        draw.startLine();
        // The circle is drawn as straight segments, each spanning one 360th of the angular window.
        double deltaTheta = (window[1] - window[0])/360;
	polar.mapUserToDevice(y, window[0], points[0]);
	for (int i = 0; i < 360; i++) {
            polar.mapUserToDevice(y, window[0]+(i+1)*deltaTheta, points[1]);
	    draw.drawLine(points[0][0], points[0][1], points[1][0], points[1][1]);
	    points[0][0] = points[1][0];
	    points[0][1] = points[1][1];
	}
        draw.endLine();	

  
        Format textFormat = getTextFormat();
        draw.startText();
        for (int i = 0; i < ticks.length; i++) {

	    textAlign = 0;

            double theta = ticks[i];

	    // The alignment combines one bit chosen by the cosine and one chosen by the sine. Values
	    // within 0.0001 of zero get their own bit, so labels lying on the axes are aligned apart
	    // from the rest.
	    if (Math.abs(Math.cos(theta)) < 0.0001) {
	      textAlign |= 2;
	    } else {
	        if (Math.cos(theta) < 0.0) {
	          textAlign |= 4;
	        } else {
		  textAlign |= 1;
		}
	    }

	    if (Math.abs(Math.sin(theta)) < 0.0001) {
	      textAlign |= 0x20;
	    } else {
	        if (Math.sin(theta) < 0.0) {
	          textAlign |= 0x10;
	        } else {
		  textAlign |= 0x40;
		}
	    }

            String str = "";

            // a last tick a full turn from the first gets the first tick's label
            double th;
            if ((i == ticks.length-1) && Math.abs((ticks[i] - ticks[0])%(2*Math.PI)) < 0.001)
              th = ticks[0];
            else
              th = ticks[i];
	    // Converts radians to degrees, for example pi/2 gives 90.
	    double xy = (th*180)/(Math.PI);
            Double angle = new Double(xy);
            if (textFormat instanceof MessageFormat) {
	       // A MessageFormat receives three arguments: degrees, the tick in radians, and the tick
	       // as a multiple of pi. The last two use the raw tick, not the substituted first tick.
	       Object[] objects = {angle, new Double(ticks[i]), new Double(ticks[i]/(Math.PI))};
               str = textFormat.format(objects);
	    } else str = textFormat.format(angle);
	  
            Text label = new Text(str, textAlign);
            // Labels are placed 3% beyond the outer radius so they clear the circle.
            polar.mapUserToDevice(1.03*y, ticks[i], points[0]);
            draw.drawText(label, points[0][0], points[0][1]);
        }
        draw.endText();
    
    }
    
/**
* Returns the locations of the major tick marks in world coordinates.
*
* @return	a double array of the tick marks
*/

    public double[] getTicks() {
        // An explicit "Ticks" attribute wins. Otherwise Number ticks are spaced evenly and include
        // both window ends, so a window of 0 to 2*pi with 9 ticks gives a step of pi/4.
        double[] zz = (double[]) getAttribute("Ticks");
        if (zz != null) 
           return zz;
        double[] y = getWindow();
        
        int number = getNumber();
        double[] ticks = new double[number];
         
        double dx = (y[1] - y[0])/(number-1);
        
        for (int i = 0; i < number; i++) 
            ticks[i] = y[0] + i*dx;
        
        return ticks;
    }


    
 /**
     * Assigns the world coordinate limits for the angular axis.
     * 
     * @param min
     *            the world coordinate minimum for the angular axis
     * 
     * @param max
     *            the world coordinate maximum for the angular axis
     */
    public void setWindow(double min, double max) {
        double[] window = {min, max};
        setAttribute("Window", window);
    }    
    
 /**
     * Assigns the world coordinate limits for the angular axis.
     * 
     * @param window
     *            the world coordinate limits for the angular axis
     */
    public void setWindow(double[] window) {
        setAttribute("Window", window);
    }    
   
   /**
     * Returns the world coordinate limits for the angular axis.
     * 
     * @return the world coordinate limits for the angular axis
     */
    public double[] getWindow() {
        return (double[]) getAttribute("Window");
    }    
        
}
