package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.stat.Summary;

import java.util.List;

/**
 *Implements the exponentially weighted moving average control chart.
 *
 *<p>The <code>EWMA</code> class implements the exponentially weighted moving average control chart.</p>
 * 
 * <p><b> Chart Layout</b><br>
 *The chart layout for an EWMA consists of:
 * <ul><li>A single {@link com.telvovio.chart.qc.CenterLine} 
 *containing an optional number in its label equal to the center line value and an optional 
 *standard deviation value in its supplemental label equal to the control limit value.</li>
 *<li> A single {@link com.telvovio.chart.Data} object connecting the mean values of each 
 *consecutive sample with line segments.</li>
 *<li>Optionally, a single {@link com.telvovio.chart.Data} instance
 *rendering each sample as a marker.</li></ul>
 *</p>
 * 
 *<p> The following example demonstrates how to construct an EWMA from a set of data
 *and the smoothing parameter lambda.
 *<pre>
 *<code>import com.telvovio.chart.AxisXY;
 *    import com.telvovio.chart.Chart;
 *    import com.telvovio.chart.qc.EWMA;
 *public class EWMAExample extends Frame {
 *	public EWMAExample() {
 *		super("EWMAExample");
 *		addWindowListener(new WindowAdapter() {
 * 			public void windowClosing(WindowEvent event) {
 *				System.exit(0);
 *			}
 *		});
 *		setLayout(new GridLayout(0, 1));
 *		
 *		double[] stuff = { 
 *							23.99, 12.36, 
 *							21.19, 13.54, 
 *							18.26, 11.27, 
 *							6.04, 4.67, 
 *							-3.52, -2.82 
 *						 };
 *		
 *		AxisXY eAxis = new AxisXY();
 *		EWMA echart = new EWMA(eAxis, stuff, 0.5);
 *		Chart c = new Chart(eAxis);
 *		add(c);
 *		
 *		pack();
 *		setSize(500, 400);
 *		setVisible(true);
 *	}
 *	
 *	public static void main(String[] args) {
 *		new EWMAExample();
 *	}
 *}
 * </code>
 *</pre>
 *<p><b> Chart Attributes</b><br>
 *<table border="1">
 * <thead>
 *  <tr>
 *   <th>Attribute</th>
 *   <th>Bound</th>
 *   <th>Type</th>
 *   <th>Default</th>
 *  </tr>
 * </thead>
 * <tbody>
 *  <tr>
 *   <td>Name</td>
 *   <td>bound</td>
 *   <td>String</td>
 *   <td>""</td>
 *  </tr>
 *  <tr>
 *   <td>Description</td>
 *   <td>bound</td>
 *   <td>String</td>
 *   <td>""</td>
 *  </tr>
 *  <tr>
 *   <td>Lambda</td>
 *   <td>bound</td>
 *   <td>double</td>
 *   <td>.25</td>
 *  </tr>
 *  <tr>
 *   <td>VisualProperty</td>
 *   <td>bound</td>
 *   <td>{ScatterVisualProperty}</td>
 *   <td>1 instance</td>
 *  </tr>
 * </tbody>
 * </table></p>
 * <p><b>Input Parameters<br></b></p> 
 *  @param eAxis an AxisXY object representing the eAxis
 *  @param x an array containing quality control data
 *  @param lambda a double representing the lambda value to be used
 */
public class EWMA extends ShewhartControlChart {

	private static final long serialVersionUID = 2445501021667795309L;

	private final static int check = Messages.check(0);

	private double expectedStandardDeviation;

	/**
	 * Constructs an EWMA chart.
	 * 
	 * @param axis
	 *            the Axis to use for rendering the chart.
	 * @param y
	 *            the raw data values.
	 * @param lambda
	 *            the smoothing parameter.
	 * @see com.telvovio.chart.Chart
	 * @see com.telvovio.chart.Axis
	 */
	public EWMA(AxisXY axis, double[] y, double lambda) {
		this(axis, y, lambda, Summary.mean(y), Summary.sampleStandardDeviation(y));
	}

	/**
	 * Constructs an EWMA chart whose mean and standard deviation are expected.
	 * 
	 * @param axis
	 *            the Axis to use for rendering the chart.
	 * @param y
	 *            the raw data values.
	 * @param lambda
	 *            the smoothing parameter.
	 * @param expectedMean
	 *            the mean of the process.
	 * @param expectedStandardDeviation
	 *            the standard deviation of the process.
	 * @see com.telvovio.chart.Chart
	 * @see com.telvovio.chart.Axis
	 */
	public EWMA(AxisXY axis, double[] y, double lambda, double expectedMean,
			double expectedStandardDeviation) {
		super(axis);

		// validate parameters
		if (lambda <= 0 || lambda > 1) {
			// Lambda must lie in (0, 1]: 1 plots the raw data itself, and values near 0 smooth
			// heavily.
			Messages.throwIllegalArgumentException(
					"com.telvovio.chart.qc", "EWMA.LambdaRange",
					new Object[] { new Double(lambda) });
		}

		if (expectedStandardDeviation < 0) {
			Messages
					.throwIllegalArgumentException(
							"com.telvovio.chart.qc",
							"EWMA.ExpectedStandardDeviation", new Object[] { new Double(
									expectedStandardDeviation) });
		}

		// create the chart
		createChart(y, lambda, expectedMean, expectedStandardDeviation);
	}

	private void createChart(double[] y, double lambda, double expectedMean,
			double expectedStandardDeviation) {

		this.expectedStandardDeviation = expectedStandardDeviation;

		// Compute the EWMA
		double[] m = new double[y.length + 1];

		// There is one more point than the data, starting at the expected mean. Example: lambda
		// 0.5, mean 10 and y {12, 8} give {10, 11, 9.5}.
		m[0] = expectedMean;
		for (int i = 1; i <= y.length; i++) {
			m[i] = (lambda * y[i - 1]) + ((1 - lambda) * m[i - 1]);
		}

		// The smoothed points are computed only here, so a later setLambda changes the limits but
		// not the plotted points.
		setData(m);

		// set the center-line and lambda
		setCenter(expectedMean);
		setLambda(lambda);

		// set the control limits
		addUpperControlLimit();
		addCenterLine();
		addLowerControlLimit();
		prePaint();
	}

	/*
	 * Update derived information. This includes the center line default
	 * value and the default values of the control limits.
	 * 
	 * @see com.telvovio.chart.qc.ShewhartControlChart#prePaint()
	 */
	public void prePaint() {

		double lambda = getLambda();
		double mean = getCenter();
		getSampleSize();

		// create array of default values for the control limits
		List list = getControlLimits();
		int m = list.size();
		// One limit value is computed for each x-coordinate of the control data, so the limits can
		// vary along the chart.
		double[] x = getControlData().getX();
		int nd = x.length;

		ControlLimit[] limits = (ControlLimit[]) list
				.toArray(new ControlLimit[m]);
		double[][] data = new double[m][nd];
		double[] sigma = new double[m];

		// get the multipliers
		for (int i = 0; i < m; i++) {
			sigma[i] = limits[i].getControlLimit();
		}

		double factor, sigmaFactor;

		// compute the control limits
		for (int i = 0; i < nd; i++) {
			// The factor grows toward 1 with i, from 0 at the start point. Example: lambda 0.25 at
			// i = 1 gives 1 - 0.75^2 = 0.4375 and a sigma factor of sqrt(0.25 * 0.4375 / 1.75) =
			// 0.25 sigma, widening toward sqrt(0.25 / 1.75) ≈ 0.378 sigma.
			factor = 1 - Math.pow((1 - lambda), (2 * i));
			for (int j = 0; j < m; j++) {
				sigmaFactor = expectedStandardDeviation
						* Math.sqrt(lambda * factor/(2 - lambda));
				// Each limit is the center plus its signed multiplier times the sigma factor, so
				// negative multipliers give lower limits.
				data[j][i] = mean + (sigma[j] * sigmaFactor);
			}
		}

		// set the default values
		for (int i = 0; i < m; i++) {
			// These are only defaults, so any explicit Value set on a limit still takes
			// precedence.
			limits[i].setDefaultValue(data[i]);
		}

		// set the default value for the center line
		getCenterLine().setDefaultValue(mean);

	}

	/**
	 * Gets the lambda parameter.
	 * 
	 * @return the lambda parameter.
	 */
	public double getLambda() {
		return getDoubleAttribute("Lambda", 0.25);
	}

	/**
	 * Sets the lambda parameter.
	 * 
	 * @param lambda
	 *            the new smoothing parameter.
	 * @see #getLambda
	 */
	public void setLambda(double lambda) {
		setAttribute("Lambda", new Double(lambda));
	}
}
