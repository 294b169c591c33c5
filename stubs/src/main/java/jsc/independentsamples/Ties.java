// Part of the stand-in for the jsc statistics library (no package registry serves jsc).
package jsc.independentsamples;

import java.util.Arrays;

/** Tie term sum(t^3 - t) over the groups of equal values. */
class Ties {
	static double sumCubes(double[] values) {
		double[] v = values.clone();
		Arrays.sort(v);
		double sum = 0;
		int i = 0;
		while (i < v.length) {
			int j = i;
			while (j + 1 < v.length && v[j + 1] == v[i])
				j++;
			double t = j - i + 1;
			sum += t * t * t - t;
			i = j + 1;
		}
		return sum;
	}
}
