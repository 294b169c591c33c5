package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

/**
* ToolTip displays a tool tip when the user moves the cursor over a node with
* a JavaChart.  The tool tip will be the node's <code>toolTip</code>
* attribute value, (or <code>title.string</code> if toolTip is <code>null</code>.)
* <p>
* To create a ToolTip:
* <pre>
* Plot plot = new Plot(chart);
* ToolTip toolTip = new ToolTip(plot);
* </pre>
*/
public class ToolTip extends ChartNode
            implements PickListener, MouseMotionListener {
    private static final long serialVersionUID = 5762973983908407192L;
    private static final int check = Messages.check(0);

    /**
     * Constructor creates a ToolTip object and associates it with an existing
     * node.
     * @param chartNode the chart node already attached to a chart.
     */
    public ToolTip(ChartNode chartNode) {
        super(chartNode);
        // Registered twice: a mouse move on the chart triggers a pick, and the pick result comes
        // back through pickPerformed on this node.
        chartNode.addPickListener(this);
        getChart().addMouseMotionListener(this);
        // The tool tip starts empty rather than unset.
        setText("");
    }

    /**
     * Overridden by a ToolTip and should not be called by the user otherwise.
     *
     * @param draw is the Draw object passed to the callback method.
     * @see com.telvovio.chart.Draw
     */
    @Override
    public void paint(Draw draw) {
    }
    
    /**
     * A callback required by the MouseMotionListener interface.
     * @param  e the MouseEvent object.
     */
    public void mouseDragged(MouseEvent e) {
    }
    
    /**
     * A MouseMotionListener interface method that detects when the cursor
     * moves over a ChartNode.
     * @param  e the MouseEvent object.
     */
    public void mouseMoved(MouseEvent e) {
    	getChart().pick(e);
    }
    
    /**
     * A PickListener interface method that detects when the cursor
     * moves over a data item.
     * @param  event the PickEvent object.
     */
    public void pickPerformed(PickEvent event) {
    	ChartNode node = event.getNode();
        // With no node, and neither a tool tip nor a title, s stays null. For a JComponent, null
        // turns the tool tip off.
        String s = null;
        if (node != null) {
        	s = node.getToolTip();
		    if (s == null) {
		    	Text title = node.getTitle();
		    	if (title != null) s = title.getString();
		    }
        }
        setText(s);
    }
	
	private void setText(String text){
    	Component comp = getComponent();
    	// Components that are not Swing JComponents have no tool-tip text, so the call is skipped.
    	if (comp != null && comp instanceof JComponent) {
    		((JComponent) comp).setToolTipText(text);
    	}
    }
}
