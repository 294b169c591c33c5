package com.telvovio.chart.qc;

import com.telvovio.Messages;
import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Data;
import com.telvovio.chart.Draw;
import com.telvovio.chart.Text;

import java.awt.Rectangle;
import java.text.MessageFormat;

/**
 *Represents an upper or lower control limit on the chart.
 *
 *<p>The <code>ControlLimit</code> class represents an upper or 
 *lower control limit on the chart showing the nominal values and acceptable range.</p>
 * 
 *<p><b> Chart Layout</b><br>
 *The <code>ControlLimit</code> is a {@link com.telvovio.chart.Data} instance rendered as a 
 *collection of joined horizontal lines. The height of the <code>ControlLimit</code> at 
 *each data value is given by the user value of the <code>ControlLimit</code>. The use of multiple 
 *data points in the line allows the <code>ControlLimit</code> to rendered as a function of the
 *user index changing as index increases.</p>
 *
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
 *   <td>DefaultValue</td>
 *   <td>bound</td>
 *   <td>double[]</td>
 *   <td></td>
 *  </tr>
 *  <tr>
 *   <td>ControlLimit</td>
 *   <td>bound</td>
 *   <td>double </td>
 *   <td></td>
 *  </tr>
 *  <tr>
 *    <td>value</td>
 *    <td>bound</td>
 *    <td>double[]</td>
 *    <td></td>
 *  </tr>
 *  <tr>
 *    <td>MinimumValue</td>
 *    <td>bound</td>
 *    <td>double</td>
 *    <td>negative-infinity</td>
 *  </tr>
 *  <tr>
 *    <td>MaximumValue</td>
 *    <td>bound</td>
 *    <td>double</td>
 *    <td>positive-infinity</td>
 *  </tr>
 * </tbody>
 * </table>
 * </p>
 */
public class ControlLimit extends Data {

	private static final long serialVersionUID = -5439816812022257690L;

	private final static int check = Messages.check(0);

	/**
	 * Constructs a ControlLimit line for a Chart.
	 * 
	 * @param chart
	 *            the Chart that this ControlLimit is associated with.
	 */
	public ControlLimit(ShewhartControlChart chart) {
		super(chart);
		setDataType(1);
	}

	/**
	 * Constructs and initializes a ControlLimit line with the specified data.
	 * 
	 * @param chart
	 *            the Chart that this ControlLimit is associated with.
	 * @param data
	 *            the 1-dimensional array containing the y-coordinates.
	 */
	public ControlLimit(ShewhartControlChart chart, double[] data) {
		super(chart, data);
		setDataType(1);
	}

	/**
	 * Sets the default value of the ControlLimit attribute.
	 * 
	 * @param v
	 *            a double containing the new ControlLimit attribute value.
	 */
	public void setDefaultValue(double v) {
		setAttribute("#DefaultValue", new double[] { v });
	}

	/**
	 * Sets the default value of the ControlLimit attribute.
	 * 
	 * @param v
	 *            a double[] containing the new ControlLimit attribute value.
	 */
	public void setDefaultValue(double[] v) {
		setAttribute("#DefaultValue", v);

		// compute x-values if y-values different y-data
		double[] Y = getValue();
		double[] X = getX();
		// N stays -1 when the x-coordinates already fit, and then X is left alone.
		int N = -1;
		// The x-coordinates follow the array paint actually draws, getValue(), which is the
		// explicit Value if one is set and otherwise this default.
		if (Y != null && (X == null || X.length != Y.length)) {
			N = Y.length;
		} else if (getAttribute("Value") == null && (X == null || X.length != v.length)) {
			N = v.length;
		}
		if (N > -1) {
			// The x-coordinates are simply the indices; e.g. a 3-point default gives x = {0, 1,
			// 2}.
			double[] x = new double[N];
			for (int i = 0; i < x.length; i++) {
				x[i] = i;
			}
			setX(x);
		}
	}

	/**
	 * Gets the default value for the ControlLimit attribute.
	 * 
	 * @return a double[] containing the default data points.
	 */
	public double[] getDefaultValue() {
		return ((double[]) getAttribute("#DefaultValue"));
	}

	/**
	 * Sets the value of the ControlLimit attribute.
	 * 
	 * @param v
	 *            a double containing the new ControlLimit attribute value.
	 */
	public void setValue(double v) {
		setAttribute("Value", new double[] { v });
	}

	/**
	 * Sets the value of the ControlLimit attribute.
	 * 
	 * @param v
	 *            a double[] containing the new ControlLimit attribute value.
	 */
	public void setValue(double[] v) {
		setAttribute("Value", v);

		// compute x-values if y-values different y-data
		double[] X = getX();
		// x must be at least as long as the values, because paint reads x[i] for every y[i].
		if (X == null || X.length != v.length) {
			double[] x = new double[v.length];
			for (int i = 0; i < x.length; i++) {
				x[i] = i;
			}
			setX(x);
		}
	}

	/**
	 * Gets the ControlLimit attribute.
	 * 
	 * @return a double[] containing the data points.
	 */
	public double[] getValue() {
		// An explicit Value always wins over the default, so prePaint recomputing defaults never
		// overwrites a user-set limit.
		double[] retValue = (double[]) getAttribute("Value");
		if (retValue == null) {
			retValue = getDefaultValue();
		}
		return retValue;
	}

	/**
	 * Sets the value of the ControlLimit associated with this control line.
	 * 
	 * @param d
	 *            a double containing the control limit
	 */
	public void setControlLimit(double d) {
		setAttribute("ControlLimit", new Double(d));
	}

	/**
	 * Returns the control limit that was used to compute the control line
	 * value. A control limit is a signed number value that scales a standard
	 * deviation value.
	 * 
	 * @return a double containing the control limit
	 */
	public double getControlLimit() {
		// The multiplier is signed: a negative value marks a lower limit. Before it is set it
		// reads 0.
		return getDoubleAttribute("ControlLimit", 0.0);
	}

	/**
	 * Returns the minimum displayed y-coordinate value of the control line.
	 * 
	 * @return a double containing the minimum value.
	 */
	public double getMinimumValue() {
		return getDoubleAttribute("MinimumValue", Double.NEGATIVE_INFINITY);
	}

	/**
	 * Sets the minimum displayed y-coordinate value of the control line.
	 * 
	 * @param d
	 *            a double containing the new minimum value.
	 */
	public void setMinimumValue(double d) {
		setAttribute("MinimumValue", new Double(d));
	}

	/**
	 * Returns the maximum displayed y-coordinate value of the control line.
	 * 
	 * @return a double containing the maximum value.
	 */
	public double getMaximumValue() {
		return getDoubleAttribute("MaximumValue", Double.POSITIVE_INFINITY);
	}

	/**
	 * Sets the maximum displayed y-coordinate value of the control line.
	 * 
	 * @param d
	 *            a double containing the new maximum value.
	 */
	public void setMaximumValue(double d) {
		setAttribute("MaximumValue", new Double(d));
	}

	/**
	 * Draws the upper and lower control limits on the chart.
	 * 
	 * @param draw
	 *            the Draw object to use for rendering.
	 * @see com.telvovio.chart.Draw
	 */
	public void paint(Draw draw) {

		// do nothing when paint property not set
		if (!getPaint()) {
			return;
		}

		AxisXY axis = ((AxisXY) getAxis());

		double[] window = axis.getAxisX().getWindow();
		double[] y = getValue();
		double minimum = getMinimumValue();
		double maximum = getMaximumValue();
		double[] x = getX();
		int[][] vertex = null;

		if (y.length > 1) {

			// render as collection of joined lines
			// compute vertex
			int[][] X = new int[y.length][2];
			for (int i = 0; i < y.length; i++) {
				// Each value is clamped to [MinimumValue, MaximumValue] before mapping, so a limit
				// below its minimum is drawn at the minimum.
				double yy = Math.min(maximum, Math.max(minimum, y[i]));
				axis.mapUserToDevice(x[i], yy, X[i]);
			}

			// add step vertices halfway between the points
			vertex = new int[2 * y.length][2];
			int n = 0;
			vertex[n][0] = X[0][0];
			vertex[n++][1] = X[0][1];
			for (int i = 0; i < y.length - 1; i++) {
				// The integer division rounds the midpoint down to a whole pixel.
				vertex[n][0] = (X[i][0] + X[i + 1][0]) / 2;
				vertex[n][1] = X[i][1];
				vertex[n + 1][0] = vertex[n][0];
				vertex[n + 1][1] = X[i + 1][1];
				n += 2;
			}
			vertex[n][0] = X[y.length - 1][0];
			vertex[n][1] = X[y.length - 1][1];

		} else {
			// render as a single horizontal line across the x-axis window
			vertex = new int[2][2];
			double yy = Math.min(maximum, Math.max(minimum, y[0]));
			// A single value spans the full x-axis window rather than a data range.
			axis.mapUserToDevice(window[0], yy, vertex[0]);
			axis.mapUserToDevice(window[1], yy, vertex[1]);
		}

		draw.setNode(this);

		// render each segment as line
		draw.startLine();
		for (int i = 0; i < vertex.length - 1; i++) {
			draw.drawLine(vertex[i][0], vertex[i][1], vertex[i + 1][0],
					vertex[i + 1][1]);
		}
		draw.endLine();

		// if a title is set for a single-valued line,
		// draw it at the end of the line with clipping disabled
		Text title = getTitle();
		// Only a single-valued line gets a title. The title is drawn past the line's right end, so
		// clipping is turned off and restored afterwards to keep it from being cut at the plot
		// edge.
		if (title != null && y.length == 1) {

			Rectangle clipBounds = draw.getClipBounds();
			if (clipBounds != null) {
				draw.setClip(null);
			}

			// The title is a MessageFormat pattern whose {0} receives the clamped value, so "H =
			// {0}" shows the drawn height.
			MessageFormat format = new MessageFormat(title.getString());
			double yy = Math.min(maximum, Math.max(minimum, y[0]));
			Text xtitle = new Text(format, yy);

			draw.startText();
			xtitle.setDefaultOffset(1);
			xtitle.setDefaultAlignment(68);
			int last = vertex.length - 1;
			draw.drawText(xtitle, (int) vertex[last][0], (int) vertex[last][1]);
			draw.endText();

			if (clipBounds != null) {
				draw.setClip(clipBounds);
			}
		}
	}

	/**
	 * Returns the data range of the control line. This overrides the default
	 * Data range method because the range should include the values of the line.
	 * 
	 * @param trange
	 *            a double[] containing the user coordinates to be modified.
	 * @see com.telvovio.chart.ChartNode
	 */

	public void dataRange(double[] trange) {
		super.dataRange(trange);
		// Entries 2 and 3 of trange hold the y-range. It is only widened, never narrowed.
		double minimum = trange[2];
		double maximum = trange[3];
		double[] y = getValue();
		// The unclamped values are used, so the axis range also covers parts of the line that
		// paint clips to its minimum or maximum.
		for (int i = 0; i < y.length; i++) {
			if (y[i] < minimum) {
				minimum = y[i];
			}
			if (y[i] > maximum) {
				maximum = y[i];
			}
		}

		trange[2] = minimum;
		trange[3] = maximum;
	}
}
