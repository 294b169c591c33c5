// Stand-in for the jsc statistics library's MatchedData (no package registry serves jsc): only the
// members this project calls.
package jsc.datastructures;

/**
 * Matched samples: rows are blocks, columns are treatments.
 */
public class MatchedData {
	private final double[][] data;

	public MatchedData(double[][] d) {
		if (d.length == 0)
			throw new IllegalArgumentException("No data.");
		data = new double[d.length][];
		for (int i = 0; i < d.length; i++) {
			if (d[i].length != d[0].length)
				throw new IllegalArgumentException("Rows must have equal length.");
			data[i] = d[i].clone();
		}
	}

	public double[][] getData() {
		return data;
	}
}
