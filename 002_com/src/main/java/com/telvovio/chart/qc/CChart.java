package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.stat.Cdf;

import java.util.List;

/**
 * A CChart is an implementation of a c chart used for attribute data.
 *
 * <p>The <code>CChart</code> class is an implementation of a c chart used for attribute data.
 * It is constructed with a rectangular area, and the mean of the data is used to
 * calculate the position of the center line.</p>
 * The following example demonstrates how to construct a CChart from a set of defect counts.
 * <pre>
 * <code>import com.telvovio.chart.AxisXY;
 * import com.telvovio.chart.Chart;
 * import com.telvovio.chart.qc.CChart;
 * 
 * public class CChartExample extends Frame {
 * 	public CChartExample() {
 * 		super("CChartExample");
 * 		addWindowListener(new WindowAdapter() {
 * 			public void windowClosing(WindowEvent event) {
 * 				System.exit(0);
 * 			}
 * 		});
 * 
 * 		setLayout(new GridLayout(0, 1));
 * 
 * 		int[] x = { 8, 10, 4, 8, 6, 6, 6, 4, 4, 6, 10, 3 };
 * 
 * 		AxisXY cAxis = new AxisXY();
 * 		CChart chart = new CChart(cAxis, x);
 * 		
 * 		Chart c = new Chart(cAxis);
 * 		add(c);
 * 
 * 		pack();
 * 		setSize(500, 400);
 * 		setVisible(true);
 * 	}
 * 
 * 	public static void main(String[] args) {
 * 		new CChartExample();
 * 	}
 * }
 * </code>
 * </pre>
 * <p><b> Chart Layout</b><br>
 * The chart layout for a CChart consists of:
 * <ul>
 *   <li>One or more {@link com.telvovio.chart.qc.ControlLimit} 
 *   instances. Each is rendered as a horizontal line using the attributes returned by the 
 *   {@link com.telvovio.chart.qc.ControlLimit} instance.</li>
 *   <li>A single {@link com.telvovio.chart.qc.CenterLine}
 *   line perpendicular to the data with a one line label with the average of the data.
 *   </li>
 *   <li>A single {@link com.telvovio.chart.Data} instance connecting the quality control data
 *   points with straight lines.</li>
 *   <li>Optionally, a single {@link com.telvovio.chart.Data} instance rendering each data point
 *    as marker.</li>
 * </ul>
 * </p>
 * 
 * <p><b> Chart Attributes</b><br>
 * <table border="1">
 *  <thead>
 *   <tr>
 *    <th>Attribute</th>
 *    <th>Bound</th>
 *    <th>Type</th>
 *    <th>Default</th>
 *   </tr>
 *  </thead>
 *  <tbody>
 *   <tr>
 *    <td>Name</td>
 *    <td>bound</td>
 *    <td>String</td>
 *    <td>""</td>
 *   </tr>
 *   <tr>
 *    <td>Description</td>
 *    <td>bound</td>
 *    <td>String</td>
 *    <td>""</td>
 *   </tr>
 *   <tr>
 *    <td>VisualProperty</td>
 *    <td>bound</td>
 *    <td>{ScatterVisualProperty}</td>
 *    <td>1 instance</td>
 *   </tr>
 *  </tbody>
 * </table></p>
 *  
 * <p><b>Input Parameters<br></b></p> 
 *  @param cAxis an AxisXY object representing the <code>cAxis</code>
 *  @param x an array containing quality control data
 */
public class CChart extends ShewhartControlChart {

	private static final long serialVersionUID = 3183019001905573353L;

	private final static int check = Messages.check(0);

	public CChart(AxisXY cAxis, int[] x) {
		super(cAxis);
		createChart(x);
	}

	/**
	 * Every count is checked before anything is stored, so a negative value throws with its index
	 * and value and leaves no data set on the chart.
	 */
	private void createChart(int[] x) {
		for (int i = 0; i < x.length; i++) {
			if (x[i] < 0) {
				Messages
						.throwIllegalArgumentException(
								"com.telvovio.chart.qc",
								"NegativeDefects",
								new Object[] { new Integer(i),
										new Integer(x[i]) });
			}
		}
		// The data has to be set before the center is taken from its mean, and the center before
		// the limits are added, because prePaint builds the limits from that center.
		setData(x);
		setCenter(mean(x));
		addUpperControlLimit();
		addCenterLine();
		// Defect counts are never negative, so the lower line is held at 0 or above even when
		// center minus three sigma is below zero.
		addLowerControlLimit().setMinimumValue(0);
		((AxisXY) getAxis()).getAxisY().getAxisLabel().setTextFormat("0");
		// Fills in the limit values now, so the chart draws correctly without any later call.
		prePaint();
	}

	/* (non-Javadoc)
	 * @see com.telvovio.chart.qc.ShewhartControlChart#prePaint()
	 */
	public void prePaint() {
		// The count is treated as Poisson, so sigma is the square root of the mean; e.g. mean 9
		// gives sigma 3 and limits at 0 and 18.
		setupControlLimits(new ShewhartControlChart.ComputeSigma() {
			public double computeSigma(double mean, int ignore) {
				return Math.sqrt(mean);
			}
		});

		// if the center line is not too large, compute a better lower edge
		double center = getCenter();
		// A Poisson distribution with a small mean is far from normal, so the lower edge is moved
		// to the first count the Poisson CDF clearly allows.
		if (center <= 10) {
			List lines = getControlLimits();
			for (int i = 0; i < lines.size(); i++) {
				ControlLimit limit = (ControlLimit) lines.get(i);
				double sigma = limit.getControlLimit();
				// Only a negative multiplier, the lower limit, is adjusted; the upper limit keeps
				// its normal-approximation value.
				if (sigma < 0) {
					// this is the lower limit
					// compute a probability for which
					// CDF of poisson goes
					// from 0 to 1 for the two limits
					double p = Cdf.normal(sigma);
					// Example: center 4 and multiplier -3 give p ≈ 0.00135; P(0) ≈ 0.018 is the
					// closest match, so edge is 0 and the line's minimum becomes 1.
					int edge = computePoissonEstimate(p, center);
					// Math.max never lowers a larger minimum already set, such as the 0 from
					// createChart or the value from an earlier pass.
					limit.setMinimumValue(Math.max(edge + 1, limit
							.getMinimumValue()));
				}
			}
		}
	}

	/**
	 * Compute an estimate of where the poisson distribution goes from 0 to 1
	 * for the given probability and the given mean.
	 */
	public static int computePoissonEstimate(double p, double mean) {
		// brute force hunt for a CDF value that approximates
		// a probability of p

		// compare this probability with the CDF of the poisson
		// for various values
		int minIndex = 1;
		double minValue = Double.MAX_VALUE;

		// The Poisson CDF rises with i, so |CDF - p| falls until the CDF passes p and then rises.
		// The first value that does not improve ends the search, and a tie keeps the lower index.
		for (int i = 0; i < 1000; i++) {

			double r = Math.abs(Cdf.poisson(i, mean) - p);
			if (r < minValue) {
				minIndex = i;
				minValue = r;
			} else if (minValue < Double.MAX_VALUE) {
				// Because minValue is MAX_VALUE until the first finite difference, a NaN
				// difference never breaks the loop; all 1000 values are tried and 1 is returned.
				break;
			}
		}
		return minIndex;
	}

}
