// Stand-in for the jsc statistics library's GroupedData (no package registry serves jsc): only the
// members this project calls.
package jsc.datastructures;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Observations split into groups by an integer label; groups are ordered by label.
 */
public class GroupedData {
	private final List<double[]> groups = new ArrayList<double[]>();

	public GroupedData(double[] data, int[] groupLabels) {
		if (data.length == 0 || data.length != groupLabels.length)
			throw new IllegalArgumentException("Data and group labels must be non-empty and of equal length.");
		TreeMap<Integer, List<Double>> byLabel = new TreeMap<Integer, List<Double>>();
		for (int i = 0; i < data.length; i++) {
			List<Double> g = byLabel.get(groupLabels[i]);
			if (g == null) {
				g = new ArrayList<Double>();
				byLabel.put(groupLabels[i], g);
			}
			g.add(data[i]);
		}
		for (List<Double> g : byLabel.values()) {
			double[] values = new double[g.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = g.get(i);
			groups.add(values);
		}
	}

	/** The groups' values, in label order (read by KruskalWallisTest and OneWayANOVA). */
	public List<double[]> getGroups() {
		return groups;
	}
}
