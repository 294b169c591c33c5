package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Chart;
import com.telvovio.stat.Summary;

/**
An X-bar chart is a variables control chart for monitoring the average of a process.
The process standard deviation is estimated from the average of the sample
standard deviations from <em>m</em> samples or subgroups, divided by
<em>c4</em> times the square root of the sample size.
<p>
The method <code>prePaint</code> is called from the constructors of this class
so there is no need to call <code>prePaint</code> explicitly.
</p>
**/
public class XbarS extends ShewhartControlChart {

    private static final int check = Messages.check(0);
    private static final long serialVersionUID = -1317883473446180319L;

/**
Constructs an X-bar chart from the raw observations of each sample.
@param axis <code>AxisXY</code> object
@param x     Array containing the observations of each sample.
@see	#createCharts(Chart chart, double[][] x)
**/
    public XbarS(AxisXY axis, double[][] x) {
	super(axis);

        int n = x.length;
        int[] sampleSize = new int[n];
        double[] xbar = new double[n];
        double[] s = new double[n];

        for (int i = 0; i < n; i++) {
            // Rows may differ in length, so each sample keeps its own size.
            sampleSize[i] = x[i].length;
            xbar[i] = Summary.mean(x[i]);
            s[i] = Summary.sampleStandardDeviation(x[i]);
        }

        // Wbar is the plain mean of the per-sample standard deviations.
        createChart(sampleSize, xbar, Summary.mean(s));
    }

/**
X-bar chart constructor.
@param axis  <code>AxisXY</code> object
@param sampleSize The sample size. For variable sample sizes, use the
	constructor with parameter <code>sampleSize</code> specified as an array
	of values.
@param xbar  Array containing the means of each sample.
@param w     Array containing the standard deviations of each sample.
@exception IllegalArgumentException Thrown if <code>xbar</code> and
	<code>w</code> differ in length.
**/
    public XbarS(AxisXY axis, int sampleSize, double[] xbar, double[] w) {
	super(axis);

        if (xbar.length != w.length) {
            Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
	        "Length", new Object[]{
		"xbar", new Integer(xbar.length), "w", new Integer(w.length)});
        }

	// A one-element array carries the single sample size shared by all samples.
	createChart(new int[]{sampleSize}, xbar, Summary.mean(w));
    }

/**
X-bar chart constructor.
@param axis  <code>AxisXY</code> object
@param sampleSize Array containing the sample size of each sample.
@param xbar  Array containing the means of each sample.
@param w     Array containing the standard deviations of each sample.
@exception IllegalArgumentException Thrown if <code>xbar</code>,
	<code>w</code> and <code>sampleSize</code> differ in length.
**/
    public XbarS(AxisXY axis, int[] sampleSize, double[] xbar, double[] w) {
	super(axis);

        if (xbar.length != w.length) {
            Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
	        "Length", new Object[]{
		"xbar", new Integer(xbar.length), "w", new Integer(w.length)});
        }

        if (xbar.length != sampleSize.length) {
            Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
	        "Length", new Object[]{
		"xbar", new Integer(xbar.length), "sampleSize",
		    new Integer(sampleSize.length)});
        }

	createChart(sampleSize, xbar, Summary.mean(w));
    }

  private void createChart(int[] sampleSize, double[] xbar, double wbar) {

    // Every sample size must lie in the range 2 to Integer.MAX_VALUE; c4(1) is undefined.
    checkSampleSize(sampleSize, 2, Integer.MAX_VALUE);
    sampleSize = checkForConstantSampleSize(sampleSize);

    setData(xbar);
    // setAttribute in the next statement
    setWbar(wbar);
    // The center line is the unweighted mean of the sample means, even when sample sizes differ.
    setCenter(Summary.mean(xbar));
    setSampleSize(sampleSize);

    addUpperControlLimit();
    addCenterLine();
    addLowerControlLimit();

    prePaint();
  }

  @Override
  public void prePaint() {
      // Wbar is read once, when prePaint runs. A later setWbar has no effect on the limits until
      // prePaint is called again.
      final double wbar = getWbar();
      setupControlLimits(new ComputeSigma() {
        public double computeSigma(double cl, int ndx) {
          double sigma;
          double c4 = c4(ndx);
          // This is sigma of a sample mean, so it shrinks with the square root of the sample size.
          // Example: with wbar 2.0 and ndx 4, sigma is 2.0 / (c4(4) * 2), which is 1.0 / c4(4).
          sigma = wbar / (c4 * Math.sqrt((double)ndx));
          return sigma;
        }
      });
  }

  /**
   * Spec width over six sigma. Sigma here estimates the spread of single observations, so there is
   * no square-root-of-n factor as in the limits. The mean sample size is used because sizes may
   * vary. Example: lsl 4, usl 10 and sigma 0.5 give Cp = 6 / 3 = 2.
   */
  public double capabilityIndexCp(double lsl, double usl) {
    double ndx = getMeanSampleSize();
    double sigma = getWbar() / c4(ndx);
    return (usl - lsl)/(6*sigma);
  }

  public double capabilityIndexCpk(double lsl, double usl) {
    double xbarbar = getCenter();
    double ndx = getMeanSampleSize();
    double sigma = getWbar() / c4(ndx);
    // The distance from the center line to the nearer spec limit, over three sigma. If the center
    // lies outside [lsl, usl], the result is negative.
    return Math.min(usl-xbarbar, xbarbar-lsl)/(3*sigma);
  }

/**
Returns the average standard deviations of the control chart.
@return    The mean of the sample standard deviations.
**/
  public double getWbar() {
    return getDoubleAttribute("Wbar", 0.0);
  }

  public void setWbar(double wbar) {
    setAttribute("Wbar", new Double(wbar));
  }

/**
Creates an X-bar chart and an S chart from the raw observations of each sample.
@param chart       <code>Chart</code> object
@param x               Two-dimensional array containing the observations of each sample.
@return        {@code ShewhartControlChart[]} with 2 elements, the X-bar chart and the S chart.
*/
  public static ShewhartControlChart[] createCharts(Chart chart, double[][] x) {

    AxisXY axis = new AxisXY(chart);
    XbarS xbar = new XbarS(axis, x);
    AxisXY sAxis = new AxisXY(chart);
    SChart s = new SChart(sAxis, x);
    // Formatting runs after both charts are built, on their two axes of the same chart.
    formatCombos(axis, sAxis);

    return (new ShewhartControlChart[]{xbar, s});
  }

/**
Creates an X-bar chart and an S chart for a constant sample size.
@param chart  <code>Chart</code> object
@param sampleSize The sample size.
@param xbar {@code <double[]>} Array containing the means of each sample.
@param w  {@code <double[]>} Array containing the standard deviations of each sample.
@return       {@code ShewhartControlChart[]} with 2 elements.
**/
  public static ShewhartControlChart[] createCharts(Chart chart, int sampleSize, double[] xbar,
      double[] w) {

    AxisXY axis = new AxisXY(chart);
    XbarS xbarS = new XbarS(axis, sampleSize, xbar, w);
    AxisXY sAxis = new AxisXY(chart);
    SChart s = new SChart(sAxis, sampleSize, w);
    formatCombos(axis, sAxis);

    return (new ShewhartControlChart[]{xbarS, s});
  }

  private static void formatCombos(AxisXY xbaraxes, AxisXY saxes) {

    // The X-bar chart takes the band 0.1 to 0.4 and the S chart takes 0.5 to 0.8, so the two stack
    // without overlap.
    xbaraxes.setViewport(0.2,0.9,0.1,0.4);
    xbaraxes.getAxisX().getAxisTitle().setTitle("Sample Number");
    xbaraxes.getAxisX().getAxisLabel().setTextFormat("0");
    // the localized title is looked up and set on the y axis
    xbaraxes.getAxisY().getAxisTitle().setTitle(Messages.formatMessage("com.telvovio.chart.qc.ErrorMessages", "XbarS.Xbar.Title"));

    saxes.setViewport(0.2, 0.9, 0.5, 0.8);
    saxes.getAxisX().getAxisTitle().setTitle("Sample Number");
    saxes.getAxisX().getAxisLabel().setTextFormat("0");
    saxes.getAxisY().getAxisTitle().setTitle(Messages.formatMessage("com.telvovio.chart.qc.ErrorMessages", "XbarS.S.Title"));
  }

/**
Creates an X-bar chart and an S chart for variable sample sizes.
@param chart   {@code <Chart>} object
@param sampleSize  {@code <int[]>} Array containing the sample sizes of each data element.
@param xbar {@code <double[]>} Array containing the means of each sample.
@param w  {@code <double[]>} Array containing the standard deviations of each sample.
@return        {@code ShewhartControlChart[]} with 2 elements.
**/
  public static ShewhartControlChart[] createCharts(Chart chart, int[] sampleSize, double[] xbar, double[] w) {

    AxisXY axes = new AxisXY(chart);
    // This overload lays out its own viewports and titles before construction instead of calling
    // formatCombos.
    axes.setViewport(0.2, 0.9, 0.1, 0.45);
    axes.getAxisY().getAxisTitle().setTitle(Messages.formatMessage("com.telvovio.chart.qc.ErrorMessages", "XbarS.Xbar.Title"));
    XbarS xbarS = new XbarS(axes, sampleSize, xbar, w);

    axes = new AxisXY(chart);
    axes.setViewport(0.2, 0.9, 0.55, 0.9);
    axes.getAxisY().getAxisTitle().setTitle(Messages.formatMessage("com.telvovio.chart.qc.ErrorMessages", "XbarS.S.Title"));
    SChart s = new SChart(axes, sampleSize, w);

    return (new ShewhartControlChart[]{xbarS, s});
  }
}
