// Stand-in for the jsc statistics library's FriedmanTest (no package registry serves jsc): only the
// members this project calls; tie-corrected statistic, chi-squared p-value by commons-math3.
package jsc.relatedsamples;

import jsc.datastructures.MatchedData;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.stat.ranking.NaturalRanking;
import org.apache.commons.math3.stat.ranking.TiesStrategy;

public class FriedmanTest {
	private final MatchedData ranks;
	private final double sp;

	public FriedmanTest(MatchedData data) {
		double[][] d = data.getData();
		int n = d.length, k = d[0].length;
		if (k < 2)
			throw new IllegalArgumentException("Less than two treatments.");
		NaturalRanking ranking = new NaturalRanking(TiesStrategy.AVERAGE);
		double[][] r = new double[n][];
		double[] colSum = new double[k];
		double sumSq = 0;
		for (int i = 0; i < n; i++) {
			r[i] = ranking.rank(d[i]);
			for (int j = 0; j < k; j++) {
				colSum[j] += r[i][j];
				sumSq += r[i][j] * r[i][j];
			}
		}
		double c = n * k * (k + 1) * (k + 1) / 4.0;
		double num = 0;
		for (int j = 0; j < k; j++)
			num += colSum[j] * colSum[j];
		double chi2 = (k - 1) * (num - n * c) / (sumSq - c);
		ranks = new MatchedData(r);
		sp = 1 - new ChiSquaredDistribution(k - 1).cumulativeProbability(chi2);
	}

	/** Within-block ranks, ascending, ties averaged. */
	public MatchedData getRanks() {
		return ranks;
	}

	/** Significance probability of the test. */
	public double getSP() {
		return sp;
	}
}
