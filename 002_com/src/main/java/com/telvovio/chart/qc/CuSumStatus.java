package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Bar;
import com.telvovio.chart.Chart;
import com.telvovio.chart.Data;
import com.telvovio.math.PrintMatrix;
import com.telvovio.math.PrintMatrixFormat;
import com.telvovio.stat.Summary;

import java.awt.Color;

/**
 *Implements the CuSum tabular algorithm for signaling true out of control conditions.
 *
 *<p>The <code>CuSumStatus</code> class implements the CUSUM control chart consisting of CUSUMs and
 *corresponding control limit(s). This control chart provides a tabular algorithm for
 *signaling true out of control conditions.</p>
 * 
 *<p><b> Chart Layout</b><br>
 *The chart layout for a CUSUM control charts containing two {@link com.telvovio.chart.Bar} objects and 
 *a single {@link com.telvovio.chart.Data} object.
 *<ul>
 * <li>The positive CUSUM values are rendered as bars within one {@link com.telvovio.chart.Bar} object.</li>
 * <li>The negated negative CUSUM values are rendered as bars within the other {@link com.telvovio.chart.Bar} object.</li>
 *<li> A index plot using the data is optionally displayed within the same chart or in another chart.</li></ul></p>
 *
 * <p>The following example demonstrates how to construct a CUSUM 
 * control chart to signal true statistical process shifts.</p>
 * <pre><code>
 *       import java.awt.Frame;
 *       
 *       import com.telvovio.chart.Data;
 * 	     import com.telvovio.chart.AxisXY;
 *       import com.telvovio.chart.qc.CuSumStatus;
 * 
 *       public class CuSumStatusExample extends Frame {
 *       
 * 	     static double[] X = {
 * 			5.15, 5.27, 5.65, 6.09, 6.66, 6.23, 6.35, 6.79, 6.19, 6.11, 
 * 			6.67, 6.49, 6.17, 6.77, 7.28, 7.31, 6.96, 6.71, 7.03, 7.30, 
 * 			7.18, 7.27, 7.28, 7.18, 6.82, 7.64, 7.26, 7.04, 6.92, 7.21, 
 * 			6.67, 7.01, 6.57, 7.56, 7.11, 7.09, 7.24, 6.82, 7.23, 7.07, 
 * 			7.55, 7.48, 7.55, 6.96, 6.74, 7.52, 6.65, 6.37, 6.40, 6.51, 
 * 			6.40, 5.91
 *  }; 
 *     
 *   public CuSumStatusExample() {
 * 		super("CuSumStatusExample");
 * 
 * 		addWindowListener(new WindowAdapter() {
 * 			public void windowClosing(WindowEvent event) {
 * 				System.exit(0);
 * 			}
 * 		});
 * 		setLayout(new GridLayout(0, 1));
 * 
 *      double expectedMean = 6.5;
 * 	    double sigma = Summary.sampleStandardDeviation(X);
 * 	    double slackValue = 0.25 * sigma;
 * 
 *      AxisXY axis = new AxisXY();
 *      // construct the chart
 *      CuSumStatus chart = new CuSumStatus(axis, X, expectedMean, slackValue);
 *      chart.addDataMarkers();
 *      ((AxisXY) chart.getAxis()).getAxisX().setTitle("Sample Group");
 * 
 *      chart.getBarPlus().getBarSet(1, 0).setFillColor(Color.RED);
 *      chart.getBarMinus().getBarSet(1, 0).setFillColor(Color.RED);
 *
 *      pack();
 *      setSize(640, 480);
 *      setVisible(true);
 * 	}
 * 
 * 	public static void main(String[] args) {
 * 		new CuSumStatusExample();
 * 	}
 * } 
 *     </code></pre>
 * 
 *     <p><b> Chart Attributes</b><br>
 * An <code>CuSumStatus</code> uses the following symbol attributes:</p>
 *       <table border="1">
 *        <thead>
 *         <tr>
 *          <th> Attribute</th>
 *          <th> Bound</th>
 *          <th> Type</th>
 *          <th> Default</th>
 *         </tr>
 *        </thead>
 *        <tbody>
 *         <tr>
 *          <td> Name</td>
 *          <td> bound</td>
 *          <td> String</td>
 *          <td> ""</td>
 *         </tr>
 *         <tr>
 *          <td> Description</td>
 *          <td> bound</td>
 *          <td> String</td>
 *          <td> ""</td>
 *         </tr>
 *         <tr>
 *          <td> VisualProperty</td>
 *          <td> bound</td>
 *          <td> {<code>BarVisualProperty</code>}</td>
 *          <td> 2 instances</td>
 *         </tr>
 *        </tbody>
 *       </table>
 *     <p></p>
 *     <p>The two <code>Bar</code> instances render the CUSUM values as stacked bars.
 *     One instance is used for the positive CUSUM while the other instance is used
 *     for the negative CUSUM. Values below the decision value are drawn in the first
 *     bar set, the others in the second bar set.
 *     The attributes of these bar sets may be changed as needed.</p>
 *     
 *     <p><b> Input Parameters<br></b></p> 
 *     @param axis an AxisXY object representing the x-axis
 *     @param x a double[] array containing the raw data
 *     @param mean  the expected mean value of the process
 *     @param slackValue the slack value <b>k</b>
 * 
 */
public class CuSumStatus extends ShewhartControlChart {

	private static final long serialVersionUID = -1547638060556992433L;

	private final static int check = Messages.check(0);

	/**
	 * Constructs a CuSumStatus chart.
	 * 
	 * @param axis
	 *            the Axis associated with the CuSumStatus.
	 * @param rawDataY
	 *            a double[] containing the raw data.
	 * @param expectedMean
	 *            the expected mean value of the process.
	 * @param slackValue
	 *            the slack value, also known as "k".
	 */
	public CuSumStatus(AxisXY axis, double[] rawDataY, double expectedMean,
			double slackValue) {
		super(axis);

		// set the frequency plot parameters
		int n = rawDataY.length;
		double[] dataX = new double[n];
		for (int i = 0; i < n; i++) {
			dataX[i] = i;
		}
		double sigma = Summary.sampleStandardDeviation(rawDataY);
		// Sigma is the sample standard deviation of the raw data. It scales H, so changing it
		// moves the decision lines at the next prePaint.
		setAttribute("Sigma", sigma);
		// The x-coordinates default to the indices 0..n-1, and setX later requires the same
		// length.
		setAttribute("#RawDataX", dataX);
		setAttribute("#RawDataY", rawDataY);
		setAttribute("ExpectedMean", expectedMean);
		setAttribute("SlackValue", slackValue);

		// create the chart
		createChart();
	}

	private void createChart() {

		ControlLimit ucl = addUpperControlLimit();
		// The {0} in the title is filled with the line's value when painted, so it shows the
		// current H.
		ucl.setTitle("H = {0}");
		ControlLimit lcl = addLowerControlLimit();
		lcl.setTitle("H = {0}");
		prePaint();
	}

	/**
	 * Sets the x-coordinates of the chart's data.
	 * 
	 * @param v
	 *            a double[] containing the new x-values.
	 */
	public void setX(double[] v) {
		// verify the array has correct length
		double[] X = (double[]) getAttribute("#RawDataX");

		// New x-values must match the raw data one to one, because the bars pair x[i] with C+[i]
		// and C-[i].
		if (X.length != v.length) {
			Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
					"CuSumStatus.LengthX", new Object[] { new Integer(v.length),
							new Integer(X.length) });
		}

		// set x-values on ChartNode
		super.setX(v);

		// set x-values on the hidden generic raw data chart
		setAttribute("#RawDataX", v);

		// adjust bar width
		if (v.length > 1) {
			// The bar width is half the spacing of the first two x-values, assuming evenly spaced
			// x. Example: x 0, 1, 2 gives width 0.5.
			double w = .5 * (v[1] - v[0]);
			getBarPlus().setBarWidth(w);
			getBarMinus().setBarWidth(w);
		}

	}

	/*
	 * Update derived information. This includes the CUSUM values, the run
	 * lengths, the bars and the control limits.
	 * 
	 * @see com.telvovio.chart.qc.ShewhartControlChart#prePaint()
	 */
	public void prePaint() {

		AxisXY axis = (AxisXY) getAxis();

		double mean = getExpectedMean();
		double slackValue = getSlackValue();
		double H = getAbsoluteH();

		// get raw data
		double[] x = (double[]) getAttribute("#RawDataX");
		double[] rawDataY = (double[]) getAttribute("#RawDataY");

		// loop through the data computing CUSUM+, CUSUM-
		// N+, N-

		int m = rawDataY.length;
		double[] cusumPlus = new double[m];
		double[] cusumMinus = new double[m];
		int[] nPlus = new int[m];
		int[] nMinus = new int[m];

		// use the initial value if specified
		double initialCPlus = getInitialCPlus();
		double initialCMinus = getInitialCMinus();
		if (m > 0) {
			// The tabular CUSUM starts from the initial values. Example: mean 6.5, k 0.25, x 7.0
			// and start 0 give C+ = max(0, 7.0 - 6.75) = 0.25 and C- = max(0, 6.25 - 7.0) = 0.
			cusumPlus[0] = Math
					.max(0.0, rawDataY[0] - (mean + slackValue)
							+ initialCPlus);
			cusumMinus[0] = Math.max(0.0, mean - slackValue - rawDataY[0]
					+ initialCMinus);
		}
		// compute the rest
		for (int i = 1; i < m; i++) {
			// Clamping at 0 resets a sum once the data stops drifting that way, so C+ and C- are
			// never negative.
			cusumPlus[i] = Math.max(0.0, rawDataY[i] - (mean + slackValue)
					+ cusumPlus[i - 1]);
			cusumMinus[i] = Math.max(0.0, mean - slackValue - rawDataY[i]
					+ cusumMinus[i - 1]);
		}

		setAttribute("CPlus", cusumPlus);
		setAttribute("CMinus", cusumMinus);

		// compute and set N, counting separately for C+ and C-
		int nPlusCount = 0;
		int nMinusCount = 0;
		for (int i = 0; i < m; i++) {
			// N counts the consecutive periods a sum has stayed above zero; C+ of {0, 0.25, 0.5,
			// 0} gives N+ of {0, 1, 2, 0}.
			if (cusumPlus[i] == 0.0) {
				nPlusCount = 0;
				nPlus[i] = 0;
			} else {
				nPlus[i] = ++nPlusCount;
			}

			if (cusumMinus[i] == 0.0) {
				nMinusCount = 0;
				nMinus[i] = 0;
			} else {
				nMinus[i] = ++nMinusCount;
			}
		}

		setAttribute("NPlus", nPlus);
		setAttribute("NMinus", nMinus);

		// compute the bar stack for the bar plus
		// set map
		double[][][] barPlusStack = new double[2][1][m];
		for (int i = 0; i < m; i++) {
			// Each point goes in exactly one of the two stacked sets, the other holding 0: set 0
			// below H, set 1 at or above H. The full bar height is kept and only the color shows
			// the signal.
			if (cusumPlus[i] < H) {
				barPlusStack[0][0][i] = cusumPlus[i];
			} else {
				barPlusStack[1][0][i] = cusumPlus[i];
			}
		}

		Bar barPlus = getBarPlus();
		// The bars are created on the first prePaint and kept as attributes. Later passes only
		// replace their x-values and data, so colors changed by the user survive.
		if (barPlus == null) {
			// create chart
			barPlus = new Bar(axis, x, barPlusStack);
			barPlus.setFillColor(Color.green);
			barPlus.setBarType(16);
			barPlus.getBarSet(0, 0).setFillColor(Color.green);
			barPlus.getBarSet(1, 0).setFillColor(Color.red);
			setAttribute("BarPlus", barPlus);
		} else {
			// update chart
			barPlus.setX(x);
			barPlus.setBarData(barPlusStack);
		}

		// compute the bar stack for the bar minus
		// set map
		double[][][] barMinusStack = new double[2][1][m];
		for (int i = 0; i < m; i++) {
			// note: these values must be negative
			if (cusumMinus[i] < H) {
				// C- is negated so its bars hang below the axis, mirroring the C+ bars above it.
				barMinusStack[0][0][i] = (-cusumMinus[i]);
			} else {
				barMinusStack[1][0][i] = (-cusumMinus[i]);
			}
		}

		Bar barMinus = getBarMinus();
		if (barMinus == null) {
			// create
			barMinus = new Bar(axis, x, barMinusStack);
			barMinus.setFillColor(Color.red);
			barMinus.setBarType(16);
			barMinus.getBarSet(0, 0).setFillColor(Color.green);
			barMinus.getBarSet(1, 0).setFillColor(Color.red);
			setAttribute("BarMinus", barMinus);

		} else {
			barMinus.setX(x);
			barMinus.setBarData(barMinusStack);
		}

		ControlLimit ucl = getUpperControlLimit();
		// The limits are set as explicit Values, overriding any computed default, at +H and -H to
		// match the two bar directions.
		ucl.setValue(H);
		ControlLimit lcl = getLowerControlLimit();
		lcl.setValue(-H);

		// The mapping is recomputed because the bar heights and limits have just changed.
		axis.setupMapping();

	}

	/**
	 * Gets the <code>Bar</code> object associated with the positive segments
	 * of the chart.
	 * 
	 * @return the <code>Bar</code> object that renders the positive segments
	 *         of the chart.
	 * @see com.telvovio.chart.Bar
	 */
	public Bar getBarPlus() {
		return ((Bar) getAttribute("BarPlus"));
	}

	/**
	 * Gets the <code>Bar</code> object associated with the negative segments
	 * of the chart.
	 * 
	 * @return the <code>Bar</code> object that renders the negative segments
	 *         of the chart.
	 * @see com.telvovio.chart.Bar
	 */
	public Bar getBarMinus() {
		return ((Bar) getAttribute("BarMinus"));
	}

	/**
	 * Adds a dataplot to the chart along with a matching y-axis created by
	 * <code>createDataAxis()</code>. A scatter plot is constructed using the
	 * raw data.
	 */
	public Data addDataMarkers() {
		return addDataMarkers(createDataAxis());
	}

	/**
	 * Adds a dataplot of the raw data to the given axis. A scatter plot is
	 * constructed using the raw x- and y-values.
	 * 
	 * @param axis
	 *            the <code>AxisXY</code> object where the data and markers
	 *            are rendered.
	 */
	public Data addDataMarkers(AxisXY axis) {
		// set the frequency plot parameters
		double[] dataX = (double[]) getAttribute("#RawDataX");
		double[] dataY = (double[]) getAttribute("#RawDataY");
		Data myDataPlot = new Data(axis, dataX, dataY);
		myDataPlot.setDataType(2);
		myDataPlot.setMarkerType(15);

		// set data
		setAttribute("DataMarkers", myDataPlot);
		setAttribute("DataMarkersAxis", axis);

		return myDataPlot;
	}

	/**
	 * Creates an <code>AxisXY</code> whose x-axis window matches the window
	 * of this chart's x-axis.
	 * 
	 * @return an <code>AxisXY</code> object associated with the <code>Chart</code>.
	 */
	public AxisXY createDataAxis() {

		Chart chart = getChart();
		// construct axis
		AxisXY axis = new AxisXY(chart);
		// Only the y-axis of the new axis is shown, because the raw data shares the x-positions of
		// the bars.
		axis.getAxisX().setPaint(false);
		axis.getAxisY().setType(4);

		// get current axis
		// set range of x-axis
		AxisXY myAxis = (AxisXY) getAxis();
		// The mapping is set up first so the window copied below is the one actually in use.
		// Turning autoscale input off keeps the new axis from replacing that window.
		myAxis.setupMapping();

		axis.getAxisX().setWindow(myAxis.getAxisX().getWindow());
		axis.getAxisX().setAutoscaleInput(0);

		return axis;
	}

	/**
	 * Creates a tabulation of the data and prints it to the console.
	 */
	public void print() {
		// The sums are recomputed first, so the table matches the current mean, slack value and
		// initial values.
		prePaint();

		// get data
		double[] dataY = (double[]) getAttribute("#RawDataY");
		double[] cPlus = getCPlus();
		double[] cMinus = getCMinus();
		int[] nPlus = getNPlus();
		int[] nMinus = getNMinus();

		// create tabulated data
		int m = dataY.length;
		double[][] tabulatedData = new double[m][5];

		for (int i = 0; i < m; i++) {
			tabulatedData[i][0] = dataY[i];
			tabulatedData[i][1] = cPlus[i];
			tabulatedData[i][2] = nPlus[i];
			tabulatedData[i][3] = cMinus[i];
			tabulatedData[i][4] = nMinus[i];
		}

		PrintMatrixFormat frmt = new PrintMatrixFormat();
		frmt.setColumnLabels(new String[] { "Data", "C+", "N+", "C-", "N-" });

		PrintMatrix peer = new PrintMatrix("Tabular CuSum");
		peer.print(frmt, tabulatedData);
	}

	/**
	 * Sets the standard deviation of the process.
	 * 
	 * @param sigma
	 *            a double containing the standard deviation value.
	 */
	public void setSigma(double sigma) {
		// Unlike setExpectedMean, this and the other setters below do not call prePaint, so the
		// change only shows at the next prePaint.
		setAttribute("Sigma", sigma);
	}

	/**
	 * Gets the standard deviation of the process.
	 * 
	 * @return a double containing the standard deviation value.
	 */
	public double getSigma() {
		return getDoubleAttribute("Sigma", 0.0);
	}

	/**
	 * Sets the expected mean for the chart.
	 * 
	 * @param d
	 *            a double containing the mean value.
	 */
	public void setExpectedMean(double d) {
		setAttribute("ExpectedMean", new Double(d));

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

	/**
	 * Gets the slack value. The slack value is also known as "k".
	 * 
	 * @return a double containing the slack value.
	 */
	public double getSlackValue() {
		return getDoubleAttribute("SlackValue", 0.0);
	}

	/**
	 * Sets the initial C+ value.
	 * 
	 * @param value
	 *            a double containing the initial C+ value.
	 */
	public void setInitialCPlus(double value) {
		setAttribute("InitialCPlus", value);
	}

	/**
	 * Sets the initial C- value.
	 * 
	 * @param value
	 *            a double containing the initial C- value.
	 */
	public void setInitialCMinus(double value) {
		setAttribute("InitialCMinus", value);
	}

	/**
	 * Gets the initial C+ value.
	 * 
	 * @return a double containing the initial C+ value.
	 */
	public double getInitialCPlus() {
		return getDoubleAttribute("InitialCPlus", 0.0);
	}

	/**
	 * Gets the initial C- value.
	 * 
	 * @return a double containing the initial C- value.
	 */
	public double getInitialCMinus() {
		return getDoubleAttribute("InitialCMinus", 0.0);
	}

	/**
	 * Gets the absolute decision value. The decision may also be known as "H".
	 * 
	 * @return a double containing the decision value.
	 */
	public double getAbsoluteH() {
		// H is given in units of sigma; the default relative value 3 gives H = 3 * sigma.
		return getRelativeH() * getSigma();
	}

	/**
	 * Sets the absolute decision value. The decision may also be known as "H".
	 * 
	 * @param aH
	 *            a double containing the decision value.
	 */
	public void setAbsoluteH(double aH) {
		double sigma = getSigma();
		// Stored as a multiple of sigma. With sigma 0 the division gives an infinite or NaN
		// relative value.
		setRelativeH(aH / sigma);
	}

	/**
	 * Sets the relative decision value. The decision value is given in units
	 * of the standard deviation. A typical value for H is 3.
	 * 
	 * @param h
	 *            a double containing the relative decision value.
	 */
	public void setRelativeH(double h) {
		setAttribute("RelativeH", h);
	}

	/**
	 * Gets the relative decision value. The decision value is given in units of
	 * the standard deviation. The default value is 3.
	 * 
	 * @return a double containing the relative decision value.
	 */
	public double getRelativeH() {
		return getDoubleAttribute("RelativeH", 3);
	}

	/**
	 * Gets the cumulative C+ value.
	 * 
	 * @return a double[] containing the cumulative C+ value.
	 */
	public double[] getCPlus() {
		return ((double[]) getAttribute("CPlus"));
	}

	/**
	 * Gets the cumulative C- value.
	 * 
	 * @return a double[] containing the cumulative C- value.
	 */
	public double[] getCMinus() {
		return ((double[]) getAttribute("CMinus"));
	}

	/**
	 * Gets the N+ value.
	 * 
	 * @return an int[] array containing the N+ value.
	 */
	public int[] getNPlus() {
		return ((int[]) getAttribute("NPlus"));
	}

	/**
	 * Gets the N- value.
	 * 
	 * @return an int[] array containing the N- value.
	 */
	public int[] getNMinus() {
		return ((int[]) getAttribute("NMinus"));
	}

	/**
	 * Gets the axis associated with the data markers.
	 * 
	 * @return the axis associated with the data markers.
	 */
	public AxisXY getDataMarkersAxis() {
		return ((AxisXY) getAttribute("DataMarkersAxis"));
	}

	/**
	 * Gets the data markers for the chart.
	 * 
	 * @return the data markers for the chart.
	 */
	public Data getDataMarkers() {
		return (Data) getAttribute("DataMarkers");
	}

}
