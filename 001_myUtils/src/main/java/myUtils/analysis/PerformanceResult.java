package myUtils.analysis;

/**
 * Accuracy of one classifier on the training and on the test set.
 */
public class PerformanceResult {
	private double train;
	private double test;

	public PerformanceResult(double train, double test) {
		this.train = train;
		this.test = test;
	}

	public double getTrain() {
		return train;
	}

	public double getTest() {
		return test;
	}
}
