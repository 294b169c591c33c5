// Stand-in for the jsc statistics library's KruskalWallisTest (no package registry serves jsc): only
// the members this project calls. The p-value is the chi-squared approximation (commons-math3).
package jsc.independentsamples;

import java.util.List;

import jsc.datastructures.GroupedData;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.stat.ranking.NaturalRanking;
import org.apache.commons.math3.stat.ranking.TiesStrategy;

public class KruskalWallisTest {
	private final double sp;

	public KruskalWallisTest(GroupedData data) {
		List<double[]> groups = data.getGroups();
		int k = groups.size();
		if (k < 2)
			throw new IllegalArgumentException("Less than two groups.");
		int n = 0;
		for (double[] g : groups)
			n += g.length;
		double[] all = new double[n];
		int pos = 0;
		for (double[] g : groups) {
			System.arraycopy(g, 0, all, pos, g.length);
			pos += g.length;
		}
		double[] ranks = new NaturalRanking(TiesStrategy.AVERAGE).rank(all);
		double h = 0;
		pos = 0;
		for (double[] g : groups) {
			double r = 0;
			for (int i = 0; i < g.length; i++)
				r += ranks[pos++];
			h += r * r / g.length;
		}
		h = 12.0 / ((double) n * (n + 1)) * h - 3.0 * (n + 1);
		double ties = Ties.sumCubes(all);
		double correction = 1 - ties / ((double) n * n * n - n);
		if (correction <= 0)
			throw new IllegalArgumentException("All values are tied.");
		h /= correction;
		sp = 1 - new ChiSquaredDistribution(k - 1).cumulativeProbability(h);
	}

	/** Significance probability of the test. */
	public double getSP() {
		return sp;
	}
}
