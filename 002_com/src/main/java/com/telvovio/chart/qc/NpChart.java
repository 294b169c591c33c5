package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;

/**
 * An Np chart is an implementation of a NP chart used for attribute data.
 *
 * <p>The <code>NpChart</code> class is a specialized implementation of a np chart used for attribute data.
 * Two different constructors may be used depending on the sample size.
 * It is constructed with an rectangular area, the sample sizes of the data,
 * and the mean of the number of defectives is used to
 * calculate the position of the center line.</p>
 *
 * <p><b> Chart Layout</b><br>
 * The chart layout for an NpChart consists of:
 * <ul><li>One or more {@link com.telvovio.chart.qc.ControlLimit} 
 * instances. Each is rendered as a horizontal line using the attributes returned by the 
 * {@link com.telvovio.chart.qc.ControlLimit} instance.</li>
 * <li>A single {@link com.telvovio.chart.qc.CenterLine}
 * with an optional number in its label equal to the center line value. If a standard
 * deviation value is provided, it is shown in the center line supplemental label.
 * The center line is perpendicular to the data and contains a one line label.
 * </li>
 * <li>A single {@link com.telvovio.chart.Data} instance connecting the quality control data
 * points with straight lines.</li>
 * <li>Optionally, a single {@link com.telvovio.chart.Data} instance rendering each data point
 * as a marker.</li></ul>
 * </p>
 * 
 * <p>The following example demonstrates how to construct an NP control chart from constant as well as vary subgroup situations.
 *
 * <pre>
 *   //constant sample size
 * 		int[] numberDefective = { 3, 0, 1, 2, 0, 1, 3, 0, 0, 1, 0, 2 };
 * 		int SampleSize = 100; 
 * 	
 *    //vary sample size
 * 		 int[] nonNumberDefective = { 3, 0, 1, 2, 0, 1, 3, 0, 0, 1, 0, 2 };   //inspected for 12 consecutive periods
 *       int[] sampleSizeNonCons = {90, 95, 80, 94, 97, 105, 99, 101, 98, 100, 100, 92};
 *      
 * public class NpChartExample extends Frame {
 * 	public NpChartExample() {
 * 		super("NpChartExample");
 * 
 * 		addWindowListener(new WindowAdapter() {
 * 			public void windowClosing(WindowEvent event) {
 * 				System.exit(0);
 * 			}
 * 		});
 * 		setLayout(new GridLayout(0, 1));
 * 		
 * 		// Example 1
 * 		//constant sample size
 * 		int[] numberDefective = { 3, 0, 1, 2, 0, 1, 3, 0, 0, 1, 0, 2 };
 * 		int SampleSize = 100;
 * 		AxisXY npAxis = new AxisXY();
 *        NpChart p1 = new NpChart(npAxis, SampleSize,  numberDefective);
 *  	  Chart c = new Chart(npAxis);
 * 	      add(c);
 *     
 *       //Example 2
 *       //Vary Sumgroup Size
 *         int[] nonNumberDefective = { 3, 0, 1, 2, 0, 1, 3, 0, 0, 1, 0, 2 };
 *         int[] sampleSizeNonCons = {90, 95, 80, 94, 97, 105, 99, 101, 98, 100, 100, 92};
 *         AxisXY npAxis2 = new AxisXY();
 *         NpChart p2 = new NpChart(npAxis2, sampleSizeNonCons, nonNumberDefective);
 * 		   Chart c2 = new Chart(npAxis2);
 * 	       add(c2);
 * 		   
 * 
 * 		pack();
 * 		setSize(500, 400);
 * 		setVisible(true);
 * 	}
 * 
 * 	public static void main(String[] args) {
 * 		new NpChartExample();
 * 	}
 * }
 * </pre>
 * </p>
 *
 * <p><b> Chart Attributes</b><br>
 * A <code>NpChart</code> uses the following symbol attributes:</p>
 *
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
 * </table>
 *
 * <p><b> Input Parameters<br></b></p>
 * @param npaxis an AxisXY object representing the npaxis
 * @param x subgroup size
 * @param y the series of defective values
 */
public class NpChart extends ShewhartControlChart {

	private static final long serialVersionUID = -7307031636751108526L;

	private final static int check = Messages.check(0);

	/**
	 * Constructs an NpChart chart.
	 *
	 * @param axis
	 *            the Axis to use for rendering the chart.
	 * @param sampleSize
	 *            the constant sample size of the np chart.
	 * @param numberDefective
	 *            the number of defective items in each sample.
	 * @see com.telvovio.chart.Chart
	 * @see com.telvovio.chart.Axis
	 */
	public NpChart(AxisXY axis, int sampleSize, int[] numberDefective) {
		super(axis);
		// A constant sample size is wrapped in a one-element array so both constructors share the
		// same path.
		createChart(new int[] { sampleSize }, numberDefective);
	}

	/**
	 * Constructs an NpChart chart with a non-constant sample size.
	 * @param axis
	 *            the Axis to use for rendering the chart.
	 * @param sampleSize
	 *            the sample size for each data point.
	 * @param numberDefective
	 *            the number of defective items in each sample.
	 * @see com.telvovio.chart.Chart
	 * @see com.telvovio.chart.Axis
	 */
	public NpChart(AxisXY axis, int[] sampleSize, int[] numberDefective) {
		super(axis);
		// Each defective count needs its own sample size; a length mismatch throws before anything
		// is stored.
		if (numberDefective.length != sampleSize.length) {
			Messages.throwIllegalArgumentException("com.telvovio.chart.qc", "Length",
			new Object[]{"numberDefective", new Integer(numberDefective.length), "sampleSize", new Integer(sampleSize.length)});
		}
		createChart(sampleSize, numberDefective);
	}


	private void createChart(int[] sampleSize, int[] x) {

		// Negative counts are rejected with their index before any data or sample size is stored.
		for (int i = 0; i < x.length; i++) {
			if (x[i] < 0) {
				Messages
						.throwIllegalArgumentException(
								"com.telvovio.chart.qc",
								"NegativeDefective",
								new Object[] { new Integer(i),
										new Integer(x[i]) });
			}
		}
		// save original data
		checkSampleSize(sampleSize, 1, Integer.MAX_VALUE);
		setData(x);
		// collapse if constant sample size
		sampleSize = checkForConstantSampleSize(sampleSize);

		// The center is the mean number of defectives; the example counts sum to 13 over 12
		// samples, giving 1.083.
		setCenter(mean(x));
		setSampleSize(sampleSize);

		addUpperControlLimit();
		addCenterLine();
		// Numbers of defectives are never negative, so the lower line is held at 0 or above, and
		// the y labels use whole numbers.
		addLowerControlLimit().setMinimumValue(0);
		((AxisXY) getAxis()).getAxisY().getAxisLabel().setTextFormat("0");

		// The limits are computed now, after the sample size is set, because computeSigma uses it.
		prePaint();
	}

	/*
	 * Update derived information: the control limits, using the binomial
	 * standard deviation of the number of defectives.
	 * 
	 * @see com.telvovio.chart.qc.ShewhartControlChart#prePaint()
	 */
	public void prePaint() {
		setupControlLimits(new ShewhartControlChart.ComputeSigma() {
			public double computeSigma(double mu, int n) {
				// Binomial sigma of np: sqrt(np(1 - p)) with p = mu / n, and mu is a double so the
				// division is not integer division. Example: mu 1.083, n 100 gives ≈ 1.035, so the
				// upper limit is ≈ 4.19 and the lower limit falls below 0.
				return Math.sqrt((mu * (1 - (mu / n))));
			}
		});
	}
}
