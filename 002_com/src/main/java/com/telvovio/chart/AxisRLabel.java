package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Dimension;
import java.text.Format;

/**
* The labels along the magnitude axis of a polar plot.
* <p>
* The polar coordinate magnitude axis consists of a line spanned from the 
* origin to the coordinate limit. Located along the axis are a set of
* axis labels.
* <p>
* Each label is described by a text string.
* @see AxisR
*/
public class AxisRLabel extends ChartNode {

    private static final long serialVersionUID = 6105118922124029996L;
    private static final int check = Messages.check(0);

    /**
     * Constructor for AxisRLabel.
     * Note: Normally, the user should not create objects of type AxisRLabel directly. Rather
     * use the various get and set methods of this class to access attributes.
     * @param parent the parent magnitude axis
     *
     */
    public AxisRLabel(AxisR parent) {
        super(parent);
    }    
    
/**
* Paints the polar coordinate magnitude axis labels.
* <p>
* The various attributes for this node affect the painting operation.
*
* @param	draw	graphics device to perform the drawing
*/  
    @Override
    public void paint(Draw draw) {
        draw.setNode(this);

        double[] x = null;
        int[] pos = new int[2];
        getScreenAxis();
        Dimension s = new Dimension(0, 0);
        if (!getPaint()) return;
        
        AxisR ax = (AxisR) getParent();
        if (ax == null) return;

        Polar polar = (Polar) ax.getParent();
        if (polar == null) return;

        // Without a "Number" attribute nothing is painted, and the size recorded on an earlier
        // paint is left as it was.
        if (!isAttributeSet("Number")) return;
        int number = getNumber();
 	
        getTextAngle();
        Dimension sr = getScreenSize();
        if (sr == null) return;
 
        double dz = sr.height;
        // The gap between tick and label is one percent of the screen height, for example 5 pixels
        // for a height of 500.
        int dy = sr.height/100;
        
        // size of the major ticks, used to offset the labels below them
        Dimension tickSize;
        AxisRMajorTick mt = null;
        // Any failure while reading the major tick size, including a missing tick node, leaves the
        // labels with no tick offset.
        try {
        	mt = ax.getAxisRMajorTick();
        	tickSize = mt.getSize(); 
        } catch (Exception e) { tickSize = null; }
        if (tickSize == null) tickSize = new Dimension(0, 0);
           
        Format textFormat = getTextFormat();
        
        double[] ticks = ax.getTicks();
        	
        Text[] labels = getLabels();
        // With no labels set, one label is formatted from each tick value. When labels are set,
        // their count, limited to the tick count, replaces Number.
        if (labels == null) {
            labels = new Text[number];
            for (int i = 0; i < number; i++) {
               labels[i] = new Text(textFormat, ticks[i]);
            }
           
        } else
            number = Math.min(labels.length, ticks.length);
        
        draw.startText(); 
        for (int i = 0; i < number; i++) {
            labels[i].setDefaultAlignment(18);
            // Labels sit under the point at angle zero for each tick magnitude, pushed down by the
            // tick height plus the gap.
            polar.mapUserToDevice(ticks[i],0.0, pos);
            Dimension d = draw.drawText(labels[i], pos[0], pos[1]+tickSize.height+dy);
            s.width = Math.max(s.width, d.width);
            s.height = Math.max(s.height, d.height+dy);
        }
        draw.endText(); 

        // The recorded size is the widest label and the tallest label plus the gap.
        setSize(s);
    }
    
/**
     * Adds a set of text strings to be used as labels for the axis.
     * 
     * @param strings the text strings to be used as labels for the axis
     */
    public void setLabels(String[] strings) {
        // The label count also becomes the parent axis's Number. A null array throws after the
        // attribute has already been stored.
        setAttribute("Labels", strings);
        AxisR parent = (AxisR) getParent();
        parent.setNumber(strings.length);
        return;
    }    
    
    /**
     * Returns the set of text strings to be used as labels for the axis.
     * 
     * @return the text strings to be used as labels for the axis
     */
    public Text[] getLabels() {
        Object obj = getAttribute("Labels");
        if (obj == null) return null;
        // Labels may be stored as Text[] or String[]. Strings are wrapped in new Text objects on
        // every call, so changes made to the returned objects are not kept. Any other stored type
        // gives null.
        if (obj instanceof Text[]) {
            return (Text[]) obj;
        } else if (obj instanceof String[]) {
            String[] str = (String[]) obj;
            Text[] texts = new Text[str.length];
            for (int i = 0; i < str.length; i++) {
               texts[i] = new Text(str[i]);
            }
            return texts;
        }  else {
            return null;
        }
    }  
}
