package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.stat.Summary;

/**
An S chart is a variables control chart for monitoring the standard deviation
of a process. The center line is the mean <em>s</em>-bar of the sample
standard deviations, and the limits are
<em>s</em>-bar(1 &plusmn; 3 sqrt(1 - c4<sup>2</sup>)/c4), the lower one not below 0.
**/
public class SChart extends ShewhartControlChart {

    private static final int check = Messages.check(0);
    private static final long serialVersionUID = 4466297916519946330L;

/**
Constructs an S chart from the raw observations of each sample.
@param axis <code>AxisXY</code> object
@param x     Array containing the observations of each sample.
**/
    public SChart(AxisXY axis, double[][] x) {
        super(axis);

        int n = x.length;
        int[] sampleSize = new int[n];
        double[] s = new double[n];

        for (int i = 0; i < n; i++) {
            sampleSize[i] = x[i].length;
            s[i] = Summary.sampleStandardDeviation(x[i]);
        }

        createChart(sampleSize, s);
    }

/**
S chart constructor.
@param axis  <code>AxisXY</code> object
@param sampleSize The sample size, the same for every sample.
@param s     Array containing the standard deviations of each sample.
**/
    public SChart(AxisXY axis, int sampleSize, double[] s) {
        super(axis);
        createChart(new int[]{sampleSize}, s);
    }

/**
S chart constructor.
@param axis  <code>AxisXY</code> object
@param sampleSize Array containing the sample size of each sample.
@param s     Array containing the standard deviations of each sample.
@exception IllegalArgumentException Thrown if <code>s</code> and
	<code>sampleSize</code> differ in length.
**/
    public SChart(AxisXY axis, int[] sampleSize, double[] s) {
        super(axis);

        if (s.length != sampleSize.length) {
            Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
                "Length", new Object[]{
                "s", new Integer(s.length), "sampleSize",
                    new Integer(sampleSize.length)});
        }

        createChart(sampleSize, s);
    }

  private void createChart(int[] sampleSize, double[] s) {

    checkSampleSize(sampleSize, 2, Integer.MAX_VALUE);
    sampleSize = checkForConstantSampleSize(sampleSize);

    setData(s);
    setCenter(Summary.mean(s));
    setSampleSize(sampleSize);

    addUpperControlLimit();
    addCenterLine();
    // A standard deviation is never negative.
    addLowerControlLimit().setMinimumValue(0);

    prePaint();
  }

  @Override
  public void prePaint() {
      setupControlLimits(new ComputeSigma() {
        public double computeSigma(double sbar, int ndx) {
          // The standard deviation of s is sigma sqrt(1 - c4^2), with sigma estimated by sbar/c4.
          double c4 = c4(ndx);
          return sbar * Math.sqrt(1 - c4 * c4) / c4;
        }
      });
  }
}
