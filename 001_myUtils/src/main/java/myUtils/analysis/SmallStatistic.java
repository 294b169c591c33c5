/*
 * Keeps a running sum, count, maximum and minimum as values are added, without storing the values.
 */
package myUtils.analysis;

/**
 * Running maximum, minimum and average of added values.
 */
public class SmallStatistic {
	private double sum = 0;
	private int count = 0;
	/**
	 * Starts at negative infinity so the first added value always replaces it; with nothing added
	 * getMax stays at negative infinity.
	 */
	private double max = Double.NEGATIVE_INFINITY;
	private double min = Double.POSITIVE_INFINITY;

	public void add(double value) {
		sum += value;
		count++;
		if (value > max)
			max = value;
		if (value < min)
			min = value;
	}

	public double getMax() {
		return max;
	}

	public double getMin() {
		return min;
	}

	public double getAverage() {
		// With nothing added, count is 0 and this returns NaN (0 / 0).
		return sum / count;
	}
}
