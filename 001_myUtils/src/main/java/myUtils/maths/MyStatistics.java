/*
 * Computes the mean, maximum and sample standard deviation of one array held by reference,
 * recomputing each on every call.
 */
package myUtils.maths;

/**
 * Descriptive statistics of one sample.
 */
public class MyStatistics {
	private double[] data;

	public MyStatistics(double[] data) {
		this.data = data;
	}

	public double getMean() {
		double sum = 0;
		for (double x : data)
			sum += x;
		return sum / data.length;
	}

	public double getMax() {
		// Starts from the first element, so an empty array throws ArrayIndexOutOfBoundsException.
		double max = data[0];
		for (double x : data)
			if (x > max)
				max = x;
		return max;
	}

	/** Sample standard deviation (divides by n - 1). */
	public double getStdDev() {
		double mean = getMean();
		double sum = 0;
		for (double x : data)
			sum += (x - mean) * (x - mean);
		// For {1, 2, 3, 4} the mean is 2.5 and the squared deviations sum to 5, so the result is
		// sqrt(5 / 3) ≈ 1.2910; a single value gives 0 / 0, which is NaN.
		return Math.sqrt(sum / (data.length - 1));
	}

	public void printData() {
		System.out.println();
		for (double x : data)
			System.out.print(x + " ");
	}
}
