package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.stat.Summary;

/**
An XmR chart is a variables control chart for monitoring the individuals of a process.
<em>m</em> is the moving range which is the range of the difference between
successive data points.  This type of chart is used when there is only one piece of output from one
process at a time. This chart is also called an Individuals and a Moving-Range chart.
<p>
The process standard deviation is estimated by the mean of the moving range
divided by <em>d2</em> for subgroups of size 2.
</p>
**/
public class XmR extends ShewhartControlChart {

    private static final int check = Messages.check(0);
    private static final long serialVersionUID = 5055162287539088530L;

/**
XmR chart constructor.
@param axis  <code>AxisXY</code> object
@param x     Array containing the individual observations.
**/
  public XmR(AxisXY axis, double[] x) {
      super(axis);
      createChart(x);
  }

  private void createChart(double[] x) {

      int n = x.length;

      // Compute the average of the moving range
      double mrbar = 0;
      for (int i = 1; i < n; i++) {
          mrbar += Math.abs(x[i] - x[i-1]);
      }
      // With a single observation this is 0.0 / 0, which is NaN. The mean is taken over n-1
      // ranges. Example: x = 1, 4, 2 gives ranges 3 and 2, so mrbar is 2.5.
      mrbar /= n-1;

      // MRBar must be stored before prePaint, which reads it.
      setMRBar(mrbar);
      setData(x);
      setCenter(Summary.mean(x));

      addUpperControlLimit();
      addCenterLine();
      addLowerControlLimit();

      prePaint();
  }

  @Override
  public void prePaint() {
      setupControlLimits(new ComputeSigma() {
          // This is captured when the anonymous object is created. A later setMRBar needs another
          // prePaint call.
          public final double mrBar = getMRBar();
          public double computeSigma(double cl, int ndx) {
              // Both cl and ndx are ignored, so sigma is the same at every point.
              return mrBar / d2[2];
          }
      });
  }

/**
Specifies the mean of the moving range.
@param mrbar    The mean of the moving range data.
**/
  public void setMRBar(double mrbar) {
	  setAttribute("MRBar", new Double(mrbar));
  }

/**
Returns the mean of the moving range control chart.
@return   The mean of moving-range control chart.
**/
  public double getMRBar(){
	return getDoubleAttribute("MRBar", 0.0);
  }

}
