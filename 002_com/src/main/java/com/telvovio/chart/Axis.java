package com.telvovio.chart;

import com.telvovio.Messages;

/**
 * The superclass of axes.
 * 
 * This is an abstract class and is not instantiated directly.
 * It defines the data and methods common to all axes.
 */
public abstract class Axis extends ChartNode {
    private static final long serialVersionUID = 6432112139179797210L;
	private static final int check = Messages.check(0);
    /**
     * Instantiate the <code>Axis</code>.
     * @param parent The parent <code>ChartNode</code>.
     */
    public Axis (Chart parent)
    {
        super (parent);
        // This axis is stored under the "Axis" attribute key at construction.
        setAttribute ("Axis", this);
    }

    /* (non-Javadoc)
     * Render the <code>Data</code> children of this <code>Axis</code>.
     * @param g The drawing context.
     */
    public void paint (Draw g) {
        // Only Data children are painted by this loop. Any other child nodes of an axis are
        // skipped here.
        ChartNode [] childs = getChildren();
        for (int i = 0; i < childs.length; i++) {
            // Non-Data children need their own paint call if they are to be drawn.
            if (childs[i] instanceof Data) {	// ONLY Data objects
                childs[i].paint (g);
            }
        }
    }

    /* (non-Javadoc)
     * Convert user to device coordinates.
     * Upon return, <code>xy[0]</code> and <code>xy[1]</code> hold
     * the device coordinates.
     * @param xUser The x position in user units
     * @param yUser The y position in user units.
     * @param xy Returned position in device units
     */
    public abstract void mapUserToDevice (
    		double xUser, double yUser,
    		int [] xy);

    /* (non-Javadoc)
     * Convert device to user coordinates.
     * Upon return, <code>xy[0]</code> and <code>xy[1]</code> hold
     * the user coordinates.
     * @param xDevice The x position in device units
     * @param yDevice The y position in device units.
     * @param xy Returned position in user units
     */
    public abstract void mapDeviceToUser (
    		int xDevice, int yDevice,
    		double [] xy);

    /**
     * Perform and setup any mapping.
     */
    public abstract void setupMapping ();
}
