package com.telvovio.chart;

import com.telvovio.Messages;

import java.awt.Graphics;
import java.awt.print.PrinterJob;

import javax.swing.JPanel;

/**
 * Creates a Chart Panel. 
 */
public class JPanelChart extends JPanel {
	private static final long serialVersionUID = 3079953021328597513L;
	private static final int __LINE = Messages.check(0);

    /** The instance of a Chart needed by <code>JPanelChart</code>. */
    public Chart chart;

    /**
     * Simple constructor of a chart panel.
     *
     */
    public JPanelChart() {
    }

    /**
     * Constructs a <code>JPanelChart</code> with this chart.
     * 
     * @param chart the given instance of a <code>Chart</code> object.
     */
    public JPanelChart(Chart chart) {
        super();
        setChart(chart);
    }
    
    /**
     * Returns the current <code>Chart</code> instance of the
     * <code>JPanelChart</code>.
     * 
     * @return the <code>Chart</code> instance.
     */
    public Chart getChart() {
    	// When no chart has been set, as after the no-argument constructor, a chart bound to this
    	// panel is created here. So this method never returns null.
    	if (chart == null) {
    		chart = new Chart(this);
    	}
        return chart;
    }
    
    /**
     * Sets the <code>Chart</code> instance to be used by the
     * <code>JPanelChart</code>.
     * 
     * @param chart the <code>Chart</code> instance to be used.
     */
    public void setChart(Chart chart) {
    	// The chart is bound to this panel so it paints here. A null chart throws
    	// NullPointerException on the next line.
    	this.chart = chart;
    	chart.setComponent(this);
    }
    
    /**
     * Overrides the default <code>paintComponent</code> method, i.e., paints
     * the component graphics.
     * 
     * @param g the specified graphics context.
     */
    @Override
    public void paintComponent(Graphics g) {
    	// Nothing is painted while no chart is set.
    	if (chart != null) {
    		chart.paint(g);
    	}
    }
    
    /**
     * Prints the <code>Chart</code>.
     */
    public void print() {
    	// Uses the field directly, so no chart is created here. Print errors are only written to
    	// standard error.
    	PrinterJob printerJob = PrinterJob.getPrinterJob();
    	printerJob.setPrintable(chart);
    	if (printerJob.printDialog()) {
    		try {
    			printerJob.print();
    		}
    		catch (Exception e) {
                e.printStackTrace();
    		}
    	}
    }    
}
