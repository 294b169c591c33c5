package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.chart.ChartNode;
import com.telvovio.chart.Data;
import com.telvovio.stat.Summary;

/**
 *Implements the CuSum control chart object.
 *
 *<p>The <code>CuSum</code> class implements the CuSum control chart consisting of CuSums and
 *corresponding control limit(s).</p>
 * 
 *<p><b> Chart Layout</b><br>
 *The chart layout for a CuSum is associated with:
 *<ul>
 * <li>A single {@link com.telvovio.chart.Data} 
 *instance representing the CuSum.</li></ul></p>
 * 
 *<p>The CuSum is the cumulative sum of the deviations of the data from the
 *expected mean, which defaults to the mean of the data.</p>
 * 
 *The following example demonstrates how to construct a CuSum chart
 *<pre>
 * <code>import com.telvovio.chart.AxisXY;
 *  
 * import com.telvovio.chart.qc.CuSum;
 * import com.telvovio.chart.Chart;
 * import java.awt.*;
 *          import java.awt.event.WindowAdapter;
 *          import java.awt.event.WindowEvent;
 *  
 *          
 *           public class CuSumExample extends Frame { 
 *            public CuSumExample() {
 *                super("CuSumExample");
 *                addWindowListener(new WindowAdapter() {
 *                    public void windowClosing(WindowEvent event) {
 *                        System.exit(0); 
 *                    } 
 *                 }); 
 * 
 *               setLayout(new GridLayout(0, 1));  
 *              
 *  	         double[] insidePart = {                   //ten inside diameter values
 *                      35.93, 35.92, 35.92, 35.93, 35.95, 
 *                      35.94, 35.90, 35.92, 35.93, 35.93  
 *                      };
 *                
 *               AxisXY cusumAxis = new AxisXY();
 *               CuSum chart = new CuSum(cusumAxis, insidePart);
 *               Chart c = new Chart(cusumAxis);
 *               add(c);               
 *                                                                            
 *               pack(); 
 *               setSize(500, 400);
 *               setVisible(true);
 *            } 
 *
 *           public static void main(String[] args) { 
 *            new CuSumExample();
 *       	} 
 *          } 
 *           </code>
 *</pre>
 *<p><b> Chart Attributes</b><br>
 *<table border="1">
 * <thead>
 *  <tr>
 *   <th> Attribute</th>
 *   <th> Bound</th>
 *   <th> Type</th>
 *   <th> Default</th>
 *  </tr>
 * </thead>
 * <tbody>
 *  <tr>
 *   <td> Name</td>
 *   <td> bound</td>
 *   <td> String</td>
 *   <td> ""</td>
 *  </tr>
 *  <tr>
 *   <td> Description</td>
 *   <td> bound</td>
 *   <td> String</td>
 *   <td> ""</td>
 *  </tr>
 *  <tr>
 *   <td> VisualProperty</td>
 *   <td> bound</td>
 *   <td> {<code>ScatterVisualProperty</code>}</td>
 *   <td> 1 instance</td>
 *  </tr>
 * </tbody>
 * </table></p>
 *<p><b> Input Parameters</b><br>
 *@param cusumAxis the <code>AxisXY</code> containing the CuSum
 *@param insidePart the series of inside diameter values
 */
public class CuSum extends ShewhartControlChart {

	private static final long serialVersionUID = 8977584267441970966L;

	private final static int check = Messages.check(0);

	private double[] xbar;

	/**
	 * Constructs a CuSum chart.
	 * 
	 * @param axis
	 *            the Axis to use for rendering the chart.
	 * @see com.telvovio.chart.Chart
	 * @see com.telvovio.chart.Axis
	 */
	public CuSum(AxisXY axis, double[] xbar) {
		super(axis);

		// The array is kept by reference, so a later change to the caller's array appears at the
		// next prePaint.
		this.xbar = xbar;
		// set the expected mean
		setExpectedMean(Summary.mean(xbar));
		prePaint();
	}

	/**
	 * Sets the expected mean for the chart.
	 * 
	 * @param d
	 *            a double containing the mean value.
	 */
	public void setExpectedMean(double d) {
		setAttribute("ExpectedMean", new Double(d));

		// Each change of the expected mean rebuilds the cumulative sums right away.
		prePaint();
	}

	/**
	 * Gets the expected mean for the chart.
	 * 
	 * @return a double containing the mean value.
	 */
	public double getExpectedMean() {
		return getDoubleAttribute("ExpectedMean", 0.0);
	}

	/*
	 * Update derived information: the cumulative sums of the deviations
	 * from the expected mean.
	 * 
	 * @see com.telvovio.chart.qc.ShewhartControlChart#prePaint()
	 */
	public void prePaint() {

		double slackValue = getExpectedMean();
		double[] cusum = new double[xbar.length];
		// At least one value is needed, since cusum[0] is read unconditionally. Example: data {1,
		// 3, 2} with expected mean 2 give {-1, 0, 0}.
		cusum[0] = xbar[0] - slackValue;
		for (int i = 1; i < cusum.length; i++) {
			// Each entry is the running total of deviations, so the last one is sum(x) - n*mean,
			// about 0 when the default data mean is used.
			cusum[i] = cusum[i - 1] + (xbar[i] - slackValue);
		}
		setData(cusum);

	}

	/**
	 * Returns the data range of the chart. This overrides the default Data
	 * range method. The range of the chart includes the range of each Data
	 * child contained within the chart.
	 * 
	 * @param myRange
	 *            a double[] containing the user values to be modified.
	 * @see com.telvovio.chart.ChartNode
	 */

	public void dataRange(double[] myRange) {
		// The range is the union of the Data children's ranges only, built by passing the same
		// array through each child in turn.
		ChartNode[] child = getChildren();
		for (int i = 0; i < child.length; i++) {
			if (child[i] instanceof Data) {
				((Data) child[i]).dataRange(myRange);
			}
		}
	}
}
