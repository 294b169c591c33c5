// Stand-in for the jsc statistics library's OneWayANOVA (no package registry serves jsc): only the
// members this project calls, computed by commons-math3.
package jsc.independentsamples;

import java.util.ArrayList;
import java.util.List;

import jsc.datastructures.GroupedData;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.apache.commons.math3.stat.inference.OneWayAnova;

public class OneWayANOVA {
	private final double sp;

	public OneWayANOVA(GroupedData data) {
		List<SummaryStatistics> stats = new ArrayList<SummaryStatistics>();
		for (double[] g : data.getGroups()) {
			SummaryStatistics s = new SummaryStatistics();
			for (double x : g)
				s.addValue(x);
			stats.add(s);
		}
		sp = new OneWayAnova().anovaPValue(stats, true);
	}

	/** Significance probability of the F test. */
	public double getSP() {
		return sp;
	}
}
