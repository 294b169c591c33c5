// Stand-in for the jsc statistics library's TwoSampleTtest (no package registry serves jsc): only the
// members this project calls, computed by commons-math3. Without equal variances it is Welch's test
// with the degrees of freedom rounded down.
package jsc.independentsamples;

import jsc.tests.H1;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.inference.TTest;

public class TwoSampleTtest {
	private final double sp;

	public TwoSampleTtest(double[] a, double[] b, H1 alt, boolean equalVariances) {
		if (equalVariances) {
			sp = new TTest().homoscedasticTTest(a, b);
		} else {
			double va = StatUtils.variance(a) / a.length;
			double vb = StatUtils.variance(b) / b.length;
			double t = (StatUtils.mean(a) - StatUtils.mean(b)) / Math.sqrt(va + vb);
			double df = Math.floor((va + vb) * (va + vb)
					/ (va * va / (a.length - 1) + vb * vb / (b.length - 1)));
			sp = 2 * new TDistribution(df).cumulativeProbability(-Math.abs(t));
		}
	}

	/** Two-sided significance probability. */
	public double getSP() {
		return sp;
	}
}
