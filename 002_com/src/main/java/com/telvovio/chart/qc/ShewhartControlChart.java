package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.chart.ChartNode;
import com.telvovio.chart.Data;
import com.telvovio.chart.Draw;

import org.apache.commons.math3.special.Gamma;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the control charts in this package. The chart holds the
 * quality control data as a {@link com.telvovio.chart.Data} child, and a
 * {@link ControlLimit} child for each control limit and the center line.
 * A control limit is the center plus its signed multiplier times the sigma
 * returned by a {@link ComputeSigma}.
 */
public class ShewhartControlChart extends Data {

	private static final long serialVersionUID = 2760421925180591836L;

	private final static int check = Messages.check(0);

	/**
	 * The bias constant d2 of the range, indexed by the subgroup size (2 to
	 * 25). Entries 0 and 1 are not defined.
	 */
	public static final double[] d2 = { Double.NaN, Double.NaN, 1.128, 1.693,
			2.059, 2.326, 2.534, 2.704, 2.847, 2.970, 3.078, 3.173, 3.258,
			3.336, 3.407, 3.472, 3.532, 3.588, 3.640, 3.689, 3.735, 3.778,
			3.819, 3.858, 3.895, 3.931 };

	/**
	 * Computes the standard deviation used to place the control limits.
	 */
	public interface ComputeSigma {
		/**
		 * Returns sigma for a sample.
		 * 
		 * @param center
		 *            the center line value.
		 * @param sampleSize
		 *            the size of the sample.
		 * @return the standard deviation.
		 */
		double computeSigma(double center, int sampleSize);
	}

	/**
	 * Constructs a control chart.
	 * 
	 * @param axis
	 *            the Axis to use for rendering the chart.
	 */
	public ShewhartControlChart(AxisXY axis) {
		super(axis);
	}

	/**
	 * Sets the control data, with x-values 0 to n-1. The data replaces any
	 * data set earlier.
	 * 
	 * @param y
	 *            a double[] containing the data.
	 */
	public void setData(double[] y) {
		Data data = getControlData();
		if (data == null) {
			setAttribute("ControlData", new Data(this, y));
		} else {
			double[] x = new double[y.length];
			for (int i = 0; i < x.length; i++) {
				x[i] = i;
			}
			data.setX(x);
			data.setY(y);
		}
	}

	/**
	 * Sets the control data, with x-values 0 to n-1. The data replaces any
	 * data set earlier.
	 * 
	 * @param y
	 *            an int[] containing the data.
	 */
	public void setData(int[] y) {
		double[] d = new double[y.length];
		for (int i = 0; i < d.length; i++) {
			d[i] = y[i];
		}
		setData(d);
	}

	/**
	 * Returns the Data node that renders the control data.
	 * 
	 * @return the control data, or null if no data is set.
	 */
	public Data getControlData() {
		return (Data) getAttribute("ControlData");
	}

	/**
	 * Sets the center line value.
	 * 
	 * @param center
	 *            a double containing the center.
	 */
	public void setCenter(double center) {
		setAttribute("Center", new Double(center));
	}

	/**
	 * Returns the center line value.
	 * 
	 * @return a double containing the center.
	 */
	public double getCenter() {
		return getDoubleAttribute("Center", 0.0);
	}

	/**
	 * Sets the sample sizes. A single element is the sample size of every
	 * sample.
	 * 
	 * @param sampleSize
	 *            an int[] containing the sample sizes.
	 */
	public void setSampleSize(int[] sampleSize) {
		setAttribute("SampleSize", sampleSize);
	}

	/**
	 * Returns the sample sizes, {1} if none are set.
	 * 
	 * @return an int[] containing the sample sizes.
	 */
	public int[] getSampleSize() {
		int[] sampleSize = (int[]) getAttribute("SampleSize");
		return (sampleSize == null ? new int[] { 1 } : sampleSize);
	}

	/**
	 * Returns the mean of the sample sizes.
	 * 
	 * @return a double containing the mean sample size.
	 */
	public double getMeanSampleSize() {
		return mean(getSampleSize());
	}

	/**
	 * Checks that every sample size lies in [min, max].
	 * 
	 * @param n
	 *            an int[] containing the sample sizes.
	 * @param min
	 *            the smallest allowed sample size.
	 * @param max
	 *            the largest allowed sample size.
	 * @exception IllegalArgumentException
	 *                thrown if a sample size is out of range.
	 */
	public static void checkSampleSize(int[] n, int min, int max) {
		for (int i = 0; i < n.length; i++) {
			if (n[i] < min || n[i] > max) {
				Messages.throwIllegalArgumentException("com.telvovio.chart.qc",
						"SampleSize", new Object[] { new Integer(i),
								new Integer(n[i]), new Integer(min),
								new Integer(max) });
			}
		}
	}

	/**
	 * Returns a one-element array if all the sample sizes are equal,
	 * otherwise the array itself.
	 * 
	 * @param n
	 *            an int[] containing the sample sizes.
	 * @return an int[] containing the sample sizes.
	 */
	public static int[] checkForConstantSampleSize(int[] n) {
		for (int i = 1; i < n.length; i++) {
			if (n[i] != n[0]) {
				return n;
			}
		}
		return (n.length > 1 ? new int[] { n[0] } : n);
	}

	/**
	 * Returns the mean of an int array.
	 * 
	 * @param x
	 *            an int[] containing the values.
	 * @return a double containing the mean.
	 */
	public static double mean(int[] x) {
		double sum = 0.0;
		for (int i = 0; i < x.length; i++) {
			sum += x[i];
		}
		return sum / x.length;
	}

	/**
	 * Returns the bias constant c4 for a sample size, the mean of the sample
	 * standard deviation over sigma for normal data.
	 * 
	 * @param n
	 *            the sample size.
	 * @return a double containing c4.
	 */
	public static double c4(int n) {
		return c4((double) n);
	}

	/**
	 * Returns the bias constant c4 for a (mean) sample size,
	 * sqrt(2/(n-1))*Gamma(n/2)/Gamma((n-1)/2).
	 * 
	 * @param n
	 *            the sample size.
	 * @return a double containing c4.
	 */
	public static double c4(double n) {
		return Math.sqrt(2.0 / (n - 1))
				* Math.exp(Gamma.logGamma(n / 2) - Gamma.logGamma((n - 1) / 2));
	}

	/**
	 * Adds an upper control limit, three sigma above the center.
	 * 
	 * @return the new ControlLimit.
	 */
	public ControlLimit addUpperControlLimit() {
		ControlLimit limit = addControlLimit(3.0);
		setAttribute("UpperControlLimit", limit);
		return limit;
	}

	/**
	 * Adds a lower control limit, three sigma below the center.
	 * 
	 * @return the new ControlLimit.
	 */
	public ControlLimit addLowerControlLimit() {
		ControlLimit limit = addControlLimit(-3.0);
		setAttribute("LowerControlLimit", limit);
		return limit;
	}

	/**
	 * Adds the center line, a control limit with multiplier 0.
	 * 
	 * @return the new ControlLimit.
	 */
	public ControlLimit addCenterLine() {
		ControlLimit limit = addControlLimit(0.0);
		setAttribute("CenterLine", limit);
		return limit;
	}

	private ControlLimit addControlLimit(double multiplier) {
		ControlLimit limit = new ControlLimit(this);
		limit.setControlLimit(multiplier);
		return limit;
	}

	/**
	 * Returns the upper control limit.
	 * 
	 * @return the ControlLimit, or null if none was added.
	 */
	public ControlLimit getUpperControlLimit() {
		return (ControlLimit) getAttribute("UpperControlLimit");
	}

	/**
	 * Returns the lower control limit.
	 * 
	 * @return the ControlLimit, or null if none was added.
	 */
	public ControlLimit getLowerControlLimit() {
		return (ControlLimit) getAttribute("LowerControlLimit");
	}

	/**
	 * Returns the center line.
	 * 
	 * @return the ControlLimit, or null if none was added.
	 */
	public ControlLimit getCenterLine() {
		return (ControlLimit) getAttribute("CenterLine");
	}

	/**
	 * Returns the ControlLimit children, the center line included, in the
	 * order they were added.
	 * 
	 * @return a List of ControlLimit.
	 */
	public List getControlLimits() {
		List list = new ArrayList();
		ChartNode[] child = getChildren();
		for (int i = 0; i < child.length; i++) {
			if (child[i] instanceof ControlLimit) {
				list.add(child[i]);
			}
		}
		return list;
	}

	/**
	 * Sets the default value of each control limit to the center plus its
	 * multiplier times sigma. With varying sample sizes each limit gets a
	 * value per sample.
	 * 
	 * @param computeSigma
	 *            computes sigma from the center and a sample size.
	 */
	public void setupControlLimits(ComputeSigma computeSigma) {
		double center = getCenter();
		int[] sampleSize = getSampleSize();
		List limits = getControlLimits();
		for (int i = 0; i < limits.size(); i++) {
			ControlLimit limit = (ControlLimit) limits.get(i);
			double k = limit.getControlLimit();
			if (sampleSize.length == 1) {
				limit.setDefaultValue(center + k
						* computeSigma.computeSigma(center, sampleSize[0]));
			} else {
				double[] value = new double[sampleSize.length];
				for (int j = 0; j < value.length; j++) {
					value[j] = center + k
							* computeSigma.computeSigma(center, sampleSize[j]);
				}
				limit.setDefaultValue(value);
			}
		}
	}

	/**
	 * Paints the control data and the control limits.
	 * 
	 * @param draw
	 *            the Draw object to use for rendering.
	 */
	public void paint(Draw draw) {
		if (!getPaint()) {
			return;
		}
		ChartNode[] child = getChildren();
		for (int i = 0; i < child.length; i++) {
			child[i].paint(draw);
		}
	}

	/**
	 * Returns the data range of the chart, which includes the control data
	 * and the control limits.
	 * 
	 * @param range
	 *            a double[] containing {xMin, xMax, yMin, yMax}, widened in
	 *            place.
	 */
	public void dataRange(double[] range) {
		super.dataRange(range);
		ChartNode[] child = getChildren();
		for (int i = 0; i < child.length; i++) {
			if (child[i] instanceof Data) {
				((Data) child[i]).dataRange(range);
			}
		}
	}
}
