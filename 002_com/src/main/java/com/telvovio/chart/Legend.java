package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * A Legend is a key to the graphical elements of the <code>Chart</code> and
 * <code>ChartNodes</code>. The text and images in the Legend usually describe
 * or label each of the plots on the Chart, although there may be more sources
 * for elements shown in the Legend.
 * <p>
 * To enable the Legend on a chart, set <code>Paint</code> to <b>true</b>.
 * The
 * Legend is drawn to be proportional to its viewport (0.83, 0.0, 0.20,
 * 0.20) within the Chart viewport.
 */
public class Legend extends AxisXY {
	private static final long serialVersionUID = 8072493207759271668L;
	private static final int __LINE = Messages.check(0);

    /**
     * Each row advances by 1.5 times its text height.
     */
    private static final double SPACING = 1.5;
    
    private Vector items = null;

    /**
     * By default the legend is hidden, has no visible axes, and sits in the top-right of the chart
     * viewport.
     */
    protected Legend(Chart c) {
        super(c);
        // Set default attributes for legend.
        setFillType(0);
        setFillColor(Color.lightGray);
        setFillOutlineType(1);
        setFillOutlineColor(Color.lightGray);
        setViewport(0.83, 0.0, 0.2, 0.2);
        setPaint(false);
        getAxisX().setPaint(false);
        getAxisY().setPaint(false);
        setAutoscaleInput(0);
    }  
        
    void addItem(LegendItem item) {
        if (null == items) {
            items = new Vector();
        }
        items.addElement(item);
    }
    
    void removeAllItems() {
        if (null != items) {
            items.removeAllElements();
        }
    }   
        
    /** 
     * Draws the Legend on the screen. 
     * 
     * @param d an instance of the <code>Draw</code> class.
     */
    public void paint(Draw d) {
        // With no items, or painting off, nothing is drawn and the stored size is left unchanged.
        if (null == items || !getPaint()) return;

        int[] xy = {0, 0};
        
        // First pass: measure only (drawText with true) to size the box. The alignments set here
        // are also used by the drawing pass that follows.
        Dimension d1 = new Dimension(0, 0);
        int fontSize = (int)Math.round(10.0*d.getScaleFont());
        
        d.setNode(this);
        Text title = getTitle();
        if (title != null) {
        	d.startText();
            title.setDefaultAlignment(18);
            Dimension d2 = d.drawText(title, 0, 0, true);
            d1.height += (int)(SPACING*d2.height);
            d1.width = Math.max(d2.width, d1.width);
            d.endText();
        }
        
        for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
            LegendItem item = (LegendItem) e.nextElement();
            if (null == item) continue;
            ChartNode node = item.getNode();
            d.setNode(this);
            
            Text t = node.getTitle();
            if (t != null && t.getString().length() != 0) {
            	d.startText();
                t.setDefaultAlignment(17);
                Dimension d2 = d.drawText(t, 0, 0, true);
                d.endText();
                d1.height += (int)(SPACING*d2.height);
                // The extra 1.5 font sizes leave room for the symbol before each title. For
                // example, fontSize 10 and text 60 wide gives 75.
                d1.width = Math.max((int)(d2.width + SPACING*fontSize), d1.width);
            }
        }

        d.setNode(this);
        // User point (0, 1) is the top-left corner of the legend viewport. Both the box and the
        // items hang from it.
        mapUserToDevice(0.0, 1.0, xy);
        // The border is 7% of the width on each side. For example, width 100 gives a border of 7
        // and a 114-wide box shifted 7 to the left.
        int border = (int)(0.07F*d1.width);
        d1.width += 2*border;
        xy[0] -= border;

        d.startFill();
        d.fillRectangle(xy[0], xy[1], d1.width, d1.height);
        d.endFill();
        
        int translateForward = 0;
        if (title != null) {
            d.startText();
            Dimension d2 = d.drawText(title, xy[0]+d1.width/2, xy[1]);
            d.endText();
            int dy = (int)(SPACING*d2.height);
            translateForward += dy;
            d.translate(0, dy);
        }
        
        // Every item draws at the same anchor, and translate moves the next one down. Items with
        // empty titles are skipped here as in the measuring pass, so the rows fill the measured
        // height.
        for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
            LegendItem item = (LegendItem) e.nextElement();
            Text t = item.getNodeTitle();
            if (t != null && t.getString().length() != 0) {
                item.paint(d);
                Dimension d2 = item.getSize();
                translateForward += (int)(SPACING*d2.height);
                d.translate(0, (int)(SPACING*d2.height));
            }
        }
        
        // Move draw back to where we started.
        d.translate(0, -translateForward);
        setSize(d1);
    }
}
