package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Rectangle;

/**
* The axis pair on X and Y axes that are part of the Cartesian coordinate plot.
* <p>
* The axis consists of a set of structure nodes that are the Axis1D
* pair.
* <p>
* The axis pair is constructed from a pair of Axis1D in Cartesian
* coordinates.  The horizontal and vertical axes each have their own
* window and transform.
*/
public class AxisXY extends Axis {

    private static final long serialVersionUID = -3340585018141372005L;
    private static final int check = Messages.check(0);
  
    /**
     * Constructor for AxisXY.  
     * Note: Normally, the user should not create objects of type AxisXY directly. 
     * Rather use the various get and set methods of this class.
     * @param parent data type is Chart
     *
     */
    public AxisXY(Chart parent) {
        super(parent);
       
        // The X axis is built with type 1 and the Y axis with type 2. These types drive
        // computeCross and title placement.
        Axis1D mx = new Axis1D(this, 1);
        mx.setName("Axis1D (X)");
        setAttribute("AxisX", mx);
        
        Axis1D my = new Axis1D(this, 2);
        my.setName("Axis1D (Y)");
        setAttribute("AxisY", my);
        
        // Default viewport in fractions of the chart area.
        setViewport(0.2, 0.8, 0.1, 0.8);
    }
    
/**
* Sets up the coordinate mappings of the X and Y axes for the paint method.
*
*/
    @Override
    public void setupMapping() {
        getAxisX().setupMapping();
        getAxisY().setupMapping();
    }    
    
/**
* Paints the X and Y axes, then the child nodes, clipped to the data
* window if clipping is on.
* <p>
* The various attributes for this node affect the painting operation.
*
* @param	draw	graphics device to perform the drawing
*/
    @Override
    public void paint(Draw draw) {

        //draw axis level 1
        setAttribute("AxisXY#Level", new Integer(1));
        // Both axes are painted twice, first with the level attribute set to 1 and then to 2. The
        // attribute is removed afterward, so it exists only while the axes are painting.
        getAxisX().paint(draw);
        getAxisY().paint(draw);

        //draw axis level 2
        setAttribute("AxisXY#Level", new Integer(2));
        getAxisX().paint(draw);
        getAxisY().paint(draw);
	setAttribute("AxisXY#Level", null);

        Rectangle r = null;
        boolean clip = getClipData();
        if (clip) {
           r = draw.getClipBounds();
           double[] x = getAxisX().getWindow();
           double[] y = getAxisY().getWindow();
           int[] i, j;
           i = new int[2];
           j = new int[2];
           mapUserToDevice(x[0], y[0], i);
           mapUserToDevice(x[1], y[1], j);
           // The clip rectangle spans the window corners and assumes the upper world y maps to the
           // smaller device y. The +1 keeps the edge pixels. For example, i = (100, 400) and j =
           // (500, 50) give the rectangle (100, 50, 401, 351).
           draw.setClip(new Rectangle(i[0], j[1], j[0]-i[0]+1, i[1]-j[1]+1));
        }
       
        // Children are painted inside the data clip, after the axes, which are painted unclipped.
        super.paint(draw);
        
        if (clip) {
           // When there was no clip before, a 16000-pixel square is set in place of no clip at
           // all.
           if (r == null) r = new Rectangle(0, 0, 16000, 16000);
	   draw.setClip(r);
        }
    }    
    
/**
* Maps world coordinates to logical device coordinates, taking into account the viewports.
*
* @param	x
* The user x-coordinate to be mapped to device coordinates.
* @param	y
* The user y-coordinate to be mapped to device coordinates.
* @param	pos
* Receives the logical device coordinates:
* pos[0] = x-device coordinate,
* pos[1] = y-device coordinate
*/
    @Override
    public void mapUserToDevice(double x, double y, int[] pos) {  
       // Each coordinate is mapped independently by its own axis.
       pos[0] = getAxisX().mapUserToDevice(x);
       pos[1] = getAxisY().mapUserToDevice(y);
    }    
    
/**
* Maps logical device coordinates to world coordinates, taking into account the viewports.
*
* @param	devX
* The device x-coordinate to be mapped to world coordinates.
* @param	devY
* The device y-coordinate to be mapped to world coordinates.
* @param	user
* Receives the world coordinates:
* user[0] = x-world coordinate,
* user[1] = y-world coordinate
*/
   @Override
   public void mapDeviceToUser(int devX, int devY, double[] user) {
       user[0] = getAxisX().mapDeviceToUser(devX);
       user[1] = getAxisY().mapDeviceToUser(devY);	  
   }    
    
/**
     * Returns the Axis1D assigned to the X axis in the XY pair.
     * 
     * @return the Axis1D assigned to the X axis in the XY pair
     */
    public Axis1D getAxisX() {
        return (Axis1D) getAttribute("AxisX");
    }
    
/**
     * Returns the Axis1D assigned to the Y axis in the XY pair.
     * 
     * @return the Axis1D assigned to the Y axis in the XY pair
     */
    public Axis1D getAxisY() {
        return (Axis1D) getAttribute("AxisY");
    }

  /**
     * Sets the point through which the orthogonal coordinate axes pass.
     * 
     * @param x
     *            the x-coordinate of the point through which the orthogonal coordinate axes
     *            pass
     * @param y
     *            the y-coordinate of the point through which the orthogonal coordinate axes
     *            pass
     */
    public void setCross(double x, double y) {
        double[] pt = new double[2];
        pt[0] = x;
        pt[1] = y;
        setCross(pt);
    }    
  
/**
     * Sets the world coordinates of the point through which the orthogonal coordinate axes
     * pass.
     * 
     * @param pt
     *            the point through which the orthogonal coordinate axes pass
     */
    public void setCross(double[] pt) {
        setAttribute("Cross", pt);
    }
    
/**
     * Returns the world coordinates of the point through which the orthogonal coordinate axes
     * pass.
     * 
     * @return the point through which the orthogonal coordinate axes pass
     */
    public double[] getCross() {
        return (double[]) getAttribute("Cross");
    }

  
/**
* Returns the point through which the orthogonal coordinate axes pass.
* If none was set, it is derived from the axis windows and types.
*
*/  
    public double[] computeCross() {
        // An explicit cross point wins, and a computed one is not stored. If either window is
        // missing, the result is null. An X axis of type 1 or 3 puts the cross at the low or high
        // end of the Y window, and a Y axis of type 2 or 4 at the low or high end of the X window.
        // Any other type leaves that coordinate at 0.
        double[] pt = getCross();
        if (pt == null) {
            Axis1D x = getAxisX();
            Axis1D y = getAxisY();
            double[] winx = x.getWindow();
            double[] winy = y.getWindow();

            if (winx == null || winy == null) return null;

            pt = new double[2];
            switch (x.getType()) {
                case 1:
                   pt[1] = winy[0];
                   break;
                case 3:
                   pt[1] = winy[1];
                   break;
            }

            switch (y.getType()) {
                case 2:
                   pt[0] = winx[0];
                   break;
                case 4:
                   pt[0] = winx[1];
                   break;
            }
        }
        return pt;
    } 


     /**
     * Assigns the world coordinate limits for both the horizontal and the
     * vertical axis.
     * 
     * @param
     *            window the world coordinate limits for both the horizontal
     *            and the vertical axis
     */
    public void setWindow(double[] window) {
        setAttribute("Window", window);
    }    
}
