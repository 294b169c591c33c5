package com.telvovio.chart;

import com.telvovio.Messages;

/**	An ErrorBar object is a set of data points and
	low and high values for the error bars. 
	An ErrorBar object is a specialized 
	<code>Data</code> object which includes both high and low values
	for a set of x, y data points.
*/

public class ErrorBar
	extends Data
{
	private static final int check = Messages.check(0);
	/**
	 * Keep unchanged so serialized ErrorBar objects stay readable.
	 */
	private static final long serialVersionUID = -6028373839163031433L;

	/**
		Data type flag: error bars are drawn along the x-axis.
	*/
	public static final int DATA_TYPE_ERROR_X = 0x0008;
	/**
		Data type flag: error bars are drawn along the y-axis.
	*/
	public static final int DATA_TYPE_ERROR_Y = 0x0010;

	/**
		Constructs a new <code>ErrorBar</code> object for drawing error
		bars. The direction in which high and low values are drawn
		is given by the data type.
		@param axis the <code>AxisXY</code> for this data
		@param x values for error bars; must be of the same size as the y array
		@param y values for the error bars
		@param low low values for the error bars, will be drawn relative to the 
		horizontal or vertical axis according to the data type.
		@param high high values for the error bars, will be drawn relative to the 
		horizontal or vertical axis according to the data type.
		@throws CloneNotSupportedException
	*/
	public ErrorBar(
		final AxisXY axis, 
		double[] x, 
		final double[] y, 
		final double[] low, 
		final double[] high)
			throws CloneNotSupportedException
	{
		super(axis, x, y);

		// x, y, low and high must all have the same length; this is checked before high and low
		// are stored.
		if (x.length != y.length)
			Messages.throwIllegalArgumentException(
				"com.telvovio.chart",
				"Length", 
				new Object[] {
					"x", 
					new Integer(x.length),
					"y",
					new Integer(y.length)});
		else if (x.length != low.length)
			Messages.throwIllegalArgumentException(
				"com.telvovio.chart",
				"Length", 
				new Object[] {
					"x", 
					new Integer(x.length),
					"low",
					new Integer(low.length)});
		else if (x.length != high.length)
			Messages.throwIllegalArgumentException(
				"com.telvovio.chart",
				"Length", 
				new Object[] {
					"x", 
					new Integer(x.length),
					"high",
					new Integer(high.length)});
		// Both setters store clones, so later changes to the caller's arrays leave the bars
		// unchanged.
		setHigh(high);
		setLow(low);
	}

	/**
		Paint the error bars.
		@param draw the <code>Draw</code> to use
	*/
	@Override
	public void paint(final Draw draw) {
		if (!getPaint())
			return;
		// The data itself is drawn first, and the bars on top of it.
		super.paint(draw);

		final Axis axis = getAxis();
		final double[] x = getX();
		final double[] y = getY();
		final double[] high = getHigh();
		final double[] low = getLow();
		if (
			x == null 
			|| y == null
			|| high == null
			|| low == null)
		return;

		// Reused output buffers for the device coordinates of each bar end.
		int highV[] = new int[2];
		int lowV[] = new int[2];

		final int dataType = getDataType();
		if (x == null || y == null)
			return;

		// Makes the draw take HREF and PickListener from this ErrorBar rather than from the
		// previous node.
		draw.setNode(this);
		draw.startErrorBar();
		for (int i = 0; i < x.length; i++) {
			if (isBitSet(dataType, DATA_TYPE_ERROR_X)) {
				// Along x, the bar is horizontal at y[i] and runs from low[i] to high[i].
				axis.mapUserToDevice(high[i], y[i], highV);
				axis.mapUserToDevice(low[i], y[i], lowV);
				draw.drawErrorBar(
					lowV[0], lowV[1],
					highV[0], highV[1],
					3);
			}
			if (isBitSet(dataType, DATA_TYPE_ERROR_Y)) {
				axis.mapUserToDevice(x[i], high[i], highV);
				axis.mapUserToDevice(x[i], low[i], lowV);
				draw.drawErrorBar(
					lowV[0], lowV[1],
					highV[0], highV[1],
					3);
			}
		}
		draw.endErrorBar();
	}

	/**
		Sets data range for the data type.
		@param dataRange min x in double 0, max x in double 1, etc
	*/
	@Override
	public void dataRange(double[] dataRange) {
		super.dataRange(dataRange);
		int dataType = getDataType();
		// The range is laid out as xmin, xmax, ymin, ymax, so offset 0 widens x and offset 2
		// widens y.
		if ((dataType&DATA_TYPE_ERROR_X) != 0)
			dataRangeXorY(dataRange, 0);
		if ((dataType&DATA_TYPE_ERROR_Y) != 0)
			dataRangeXorY(dataRange, 2);
	}

	// Widens the range at offset with the low values and at offset+1 with the high values
	private void dataRangeXorY(double[] dataRange, int offset) {
		double[] high = getHigh();
		double[] low = getLow();
		// Low values can only lower the minimum and high values only raise the maximum; low and
		// high are taken to be the same length.
		for (int j = 0; j < low.length; j++) {
			if (low[j] < dataRange[offset])
				dataRange[offset] = low[j];
			if (high[j] > dataRange[offset+1])
				dataRange[offset+1] = high[j];
		}
	}

	/**
		Set the high values.
		@param high the high values for the error bars, must be
		of the same size as the y array
		@throws CloneNotSupportedException
	*/
	public void setHigh(final double[] high)
		throws CloneNotSupportedException
	{
		setAttribute("High", high.clone());
	}

	/**
		Returns the high values.
		@return the high values for the error bars
	*/
	public double[] getHigh() {
		return (double[])getAttribute("High");
	}

	/**
		Set the low values.
		@param low the low values for the error bars, must be
		of the same size as the y array
		@throws CloneNotSupportedException
	*/
	public void setLow(final double[] low)
		throws CloneNotSupportedException
	{
		setAttribute("Low", low.clone());
	}

	/**
		Returns the low values.
		@return the low values for the error bars
	*/
	public double[] getLow() {
		return (double[])getAttribute("Low");
	}
}
