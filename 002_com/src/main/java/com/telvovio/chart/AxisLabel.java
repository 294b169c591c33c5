package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Dimension;
import java.text.Format;

/**
 * Defines 1-D Axis Labels.
 * 
 * Defines and manages the text labeling the
 * major tick marks for a 1-D axis.
 *
 * Default tick mark labels are created automatically for each
 * major tick mark from the label format.
 * Call <code>setLabels</code> to label  each major tick
 * with a user-defined label.
 * The number of major tick marks is set to the number of labels specified.
 */
public class AxisLabel extends ChartNode
{
    private static final long serialVersionUID = -5748286934813316846L;
	private static final int check = Messages.check(0);
	
    AxisLabel (Axis1D parent)
    {
        super (parent);
    }

    /* (non-Javadoc)
     * Render this <code>AxisLabel</code> and children.
     * @param g The drawing context.
     */
    public void paint (Draw g)
    {
        g.setNode (this);
        int type, n, i, u;
        int [] xy = new int[2];
        getScreenAxis ();
        Dimension bounds = new Dimension(0, 0);
        Text [] labels;
        double [] window;
        AxisXY parent;
        Dimension gap;
        Dimension d;

        if (!getPaint()) {
            return;
        }
        Axis1D axis1D = (Axis1D)getParent();
        if (axis1D == null) {
            return;
        }
        type = axis1D.getType ();
        u = getTransform ();
        parent = (AxisXY)axis1D.getParent();
        if (parent == null) {
            return;
        }
        // Without a Number attribute on this node, nothing is drawn and the recorded size is left
        // unchanged.
        if (isAttributeSet("Number") == false) {
            return;
        }
        n = getNumber ();
        getTextAngle ();
        gap = getScreenSize ();
        if (gap == null) {
            return;
        }
        int gapW = gap.height;
        // The gap between tick and label is 1% of the screen height in whole pixels, e.g. 6 for a
        // height of 600.
        int gapH = gap.height/100;
        // A tick size that is missing or fails to load counts as zero.
        try {
           d = axis1D.getMajorTick ().getSize ();
        }
        catch (Exception e) {
           d = null;
        }
        if (d == null)
           d = new Dimension (0,0);
        Format fmt = getTextFormat ();
        Dimension extents = new Dimension (0,0);
        double [] ticks = axis1D.getTicks ();
        labels = getLabels ();
        // Without user labels, each tick value is formatted with the label format. Every transform
        // type does the same.
        if (labels == null) {
            labels = new Text [n];
            switch (u) {
            case 0:
            case 1:
            case 2:
            default:
                for (i = 0; i < n; i++) {
                    labels[i] = new Text (fmt, ticks[i]);
                }   
                break;
            }
        } else {
            // User labels decide how many are drawn, one per tick in order.
            n = labels.length;
        }
        // Labels sit where the other axis crosses: cross[1] for horizontal axes and cross[0] for
        // vertical ones.
        double [] cross = parent.computeCross ();
        g.startText ();	// TEXT LABEL BEGIN
        // Labels go below, left of, above or right of the tick for types 1 to 4, each with its own
        // alignment code.
        switch (type) {
        case 1:
            for (i=0; i<n; i++) {
                labels[i].setDefaultAlignment (18);
                parent.mapUserToDevice (ticks[i], cross[1], xy);
                window = axis1D.getWindow ();
                // Ticks outside the window are neither drawn nor counted in the size.
                if (ticks[i]>=window[0] && ticks[i]<=window[1]) {
                    extents = g.drawText (labels[i], xy[0], xy[1]+d.height+gapH);
                    bounds.width = Math.max (bounds.width, extents.width);
                    bounds.height = Math.max (bounds.height, extents.height+gapH);
                }
            }
            break;
        case 2:
            for (i=0; i<n; i++) {
                labels[i].setDefaultAlignment (36);
                parent.mapUserToDevice (cross[0], ticks[i], xy);
                window = axis1D.getWindow ();
                if (ticks[i]>=window[0] && ticks[i]<=window[1]) {
                    extents = g.drawText (labels[i], xy[0]-d.width-gapH, xy[1]);
                    bounds.width = Math.max (bounds.width, extents.width+gapH);
                    bounds.height = Math.max (bounds.height, extents.height);
                }
            }
            break;
        case 3:
            for (i=0; i<n; i++) {
                labels[i].setDefaultAlignment (66);
                parent.mapUserToDevice (ticks[i], cross[1], xy);
                window = axis1D.getWindow ();
                if (ticks[i]>=window[0] && ticks[i]<=window[1]) {
                    extents = g.drawText (labels[i], xy[0], xy[1]-d.height-gapH);
                    bounds.width = Math.max (bounds.width, extents.width);
                    bounds.height = Math.max (bounds.height, extents.height+gapH);
                }
            }
            break;
        case 4:
            for (i=0; i<n; i++) {
                labels[i].setDefaultAlignment (33);
                parent.mapUserToDevice (cross[0], ticks[i], xy);
                window = axis1D.getWindow ();
                if (ticks[i]>=window[0] && ticks[i]<=window[1]) {
                    extents = g.drawText (labels[i], xy[0]+d.width+gapH, xy[1]);
                    bounds.width = Math.max (bounds.width, extents.width+gapH);
                    bounds.height = Math.max (bounds.height, extents.height);
                }
            }
            break;
        default:
            break;
        }
        g.endText ();	// TEXT LABEL END
        // The recorded size is the largest label extent plus the gap across the axis.
        setSize (bounds);
    }

    /**
     * Set 1-D Axis Label text.
     * An <code>AxisLabel</code> is a list of labels used for a 1-D <code>Axis</code>.
     * @param labels An array of axis labels, in order of occurence along the axis.
     */
    public void setLabels (String [] labels)
    {
        setAttribute ("Labels", labels);
        // Setting labels also sets the parent axis tick count to the number of labels.
        ChartNode parent = getParent ();
        parent.setNumber (labels.length);
    }

    /**
     * Return 1-D Axis Label text.
     * @return The Text array containing the axis labels
     */
    public Text [] getLabels ()
    {
        Object object = getAttribute ("Labels");
        if (object == null) {
            return null;
        } else if (object instanceof Text []) {
        	return (Text [])object;
        } else if (object instanceof String []) {
        	String [] strings = (String [])object;
            Text [] labels = new Text [strings.length];
            for (int i=0; i<strings.length; i++) {
                labels[i] = new Text (strings[i]);
            }
            return labels;
        }   
        else {
            return null;
        }
    }
}
