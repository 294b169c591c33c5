package myUtils.algo;

public class QSort {

	/**
	 * Sorts keys[lo..hi] (hi inclusive) ascending and applies the same moves to idx.
	 */
	public static void sort(double[] keys, int[] idx, int lo, int hi) {
		if (lo >= hi)
			return;
		double pivot = keys[(lo + hi) >>> 1];
		int i = lo, j = hi;
		while (i <= j) {
			while (keys[i] < pivot)
				i++;
			while (keys[j] > pivot)
				j--;
			if (i <= j) {
				double k = keys[i];
				keys[i] = keys[j];
				keys[j] = k;
				int t = idx[i];
				idx[i] = idx[j];
				idx[j] = t;
				i++;
				j--;
			}
		}
		sort(keys, idx, lo, j);
		sort(keys, idx, i, hi);
	}
}
