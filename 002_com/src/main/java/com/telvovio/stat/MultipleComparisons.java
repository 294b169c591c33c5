package com.telvovio.stat;

import com.telvovio.Messages;

import java.io.Serializable;

/**
* Finds the homogeneous groups of means when there are multiple groups among which means need to be compared.
*/
public class MultipleComparisons implements Serializable, Cloneable {

	private int	l_ngroups;
	private double[] l_means;
	private int	l_df;
	private double	l_std_error;
	/**
	 * Set to 1 by setAlpha; while it is 0, compute ignores l_alpha and uses 0.01.
	 */
	private int	l_user_alpha	= 0;
	private double l_alpha;



	/*
	 * Constructor for multiple comparisons.
	 * 
	 * @param means double[] specifies an array of means.
	 * @param df int specifies the degrees of freedom associated with the
	 * error.
	 * @param stdError double specifies the standard error.
	 * @exception IllegalArgumentException if the size of the means
	 * array is 1 or less.
	 * @exception IllegalArgumentException if the degrees of freedom associated
	 * with the error is less than 1.
	 * @exception IllegalArgumentException if the standard error is negative.
	 */
	public MultipleComparisons(double[] means, int df, double stdError) {

		// At least two means are needed, because the grouping array has one entry fewer than the
		// means.
		if (means.length < 2) {
			Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough", new Object[] { "means.length",
					new Integer(means.length), new Integer(1) });
		}

		this.l_ngroups = means.length;
		// A private copy, so later changes to the caller's array do not affect compute.
		this.l_means = new double[means.length];
		System.arraycopy(means, 0, this.l_means, 0, means.length);

		if (df < 1) {
			Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough", new Object[] { "df",
					new Integer(df), new Integer(0) });
		}
		this.l_df = df;
		// A zero standard error is accepted; every critical difference is then 0, so only equal
		// means group together.
		if (stdError < 0.0) {
			Messages.throwIllegalArgumentException("com.telvovio.stat", "Negative",
					new Object[] { "stdError", new Double(stdError) });

		}
		this.l_std_error = stdError;
	}



	/*
	 * Computes the homogeneous groups in the samples.
	 * 
	 * The means are sorted and compared. For means of length M the returned
	 * array has M&nbsp;-&nbsp;1 elements. A nonzero element i gives the number
	 * of consecutive sorted means, starting at position i, that form a
	 * homogeneous group; all other elements are 0.
	 * 
	 * If no significance level was set, 0.01 is used.
	 * 
	 * @return grouping int[].
	 */
	public final int[] compute() {

		int n = l_ngroups;
		double[] x = l_means;
		int degf = l_df;
		double errsd = l_std_error;
		int ie = l_user_alpha;
		double userAlphaTemp = l_alpha;

		double compalp = 0.01;
		double alpha = 0.1;
		double[] xwork = null;
		int[] iwork = null;
		int[] igroup = null;

		if (ie == 0) {
			compalp = 0.01;
		} else {
			compalp = userAlphaTemp;
		}

		// One entry per starting position; the last sorted mean can only end a group, never start
		// one.
		igroup = new int[n - 1];

		// The double work array receives the sorted means. The int array holds 2n entries because
		// the sort carries the original positions in its upper half, starting at index n.
		findHomogeneousGroups(n, x, errsd, degf, compalp, 1, igroup, new double[n], new int[n << 1]);
		
		return igroup;

	}


	/*
	 * Sorts the means into smean and, for each range size j from 2 to n, marks in
	 * nMember the start of every run of j consecutive sorted means whose spread
	 * SORTED(i + j - 1) - SORTED(i) does not exceed the critical studentized range
	 * times the standard error.
	 *
	 * @param n			Input, Number of Averages
	 * @param mean		Input, vector of means
	 * @param stdErr	Input, pooled Standard Error
	 * @param df		Input, error degrees of freedom
	 * @param alpha:	Input, significance level 
	 * @param type		Input, type of test to use
	 * @param nMember	Output, number of members in the homogeneous group starting at each sorted mean
	 * @param sortedMeans 	Output, sorted means
	 * @param sortIdx	Output, work vector for the actual sorting
	 * 
	 */

	private void findHomogeneousGroups(int n, double[] mean, double stdErr, double df2, double alpha, int type,

	int[] nMember, double[] smean, int[] iwrk) {

		int i, j;
		double alphaLocal, minDif, refValue;

		// The original 1-based positions of the means, stored from index n on so sortWithIndices
		// permutes them along with the values.
		for (i = 1; i <= n; i++) {
			iwrk[n + i - 1] = i;

		}

		sortWithIndices(n, mean, smean, iwrk, n);

		for (i = 0; i < n - 1; i++) {
			nMember[i] = 0;

		}

		// The quantile is taken at 1 - alpha; the levels 0.01 and 0.10 use literal constants
		// instead of the subtraction.
		if (alpha == 0.01) {
			alphaLocal = 0.99;
		} else if (alpha == 0.10) {
			alphaLocal = 0.90;
		} else {
			alphaLocal = 1 - alpha;
		}

		// Range sizes grow, so a wider group later overwrites the mark a narrower one left at the
		// same start.
		for (j = 2; j <= n; j++) {

			// The critical difference depends only on the group size j, so it is computed once per
			// j.
			minDif = studentizedRangeInverse(alphaLocal, df2, j) * stdErr;
			for (i = 1; i <= n - j + 1; i++) {

				// The spread of the j sorted means from index i-1 to i+j-2; because the means are
				// sorted, this is their range.
				refValue = smean[i + j - 2] - smean[i - 1];

				if (refValue <= minDif) {
					nMember[i - 1] = j;
					// A run of j means starting at i-1 covers the run of j-1 starting at i, so
					// that narrower mark is cleared. For j = 2 nothing is cleared, and at i = n-1
					// the index would be past the end of nMember. Example: n = 3 with all spreads
					// small gives {2, 2} after j = 2, then {3, 0}.
					if (j > 2) {
						nMember[i] = 0;
					}
				}
			}
		}
	}

	/*
	 * Inverts the studentized range distribution function by a secant search
	 * that starts from an initial approximation.
	 */
	private double studentizedRangeInverse(double alpha, double df, double range) {

		double p0 = 0.0, p1, p2, result = 0.;
		double g, x0, x1, x2;
		int iter;
		final double alphaTol = 0.005;
		final double alphaInitialTol = 0.001;
		final int maxIter = 8;

		// Starts from the closed-form approximation; if its probability is within 0.001 of the
		// target, no iteration is done.
		x2 = initialStudentizedRangeApprox(alpha, df, range);
		p2 = studentizedRangeCdf(x2, df, range);
		result = x2;

		if (Math.abs(p2 - alpha) < alphaInitialTol) {

			return result;
		}
		// A second probability is picked on the far side of alpha. Example: alpha 0.95 and p2 0.97
		// give p0 = 1.6625 - 0.7275 = 0.935.
		if (p2 > alpha) {
			p0 = 1.75 * alpha - 0.75 * p2;
		} else if (p2 < alpha) {
			p0 = alpha + (alpha - p2) * (1.0 - alpha) / (1.0 - p2) * 0.75;
		}

		// Keeps the second starting probability within [0.80, 0.995].
		if (p0 < 0.80) {
			p0 = 0.80;
		} else if (p0 > 0.995) {
			p0 = 0.995;
		}

		x0 = initialStudentizedRangeApprox(p0, df, range);
		x1 = x0;

		// At most seven secant steps; if none meets the tolerance, the latest estimate is
		// returned.
		for (iter = 2; iter <= maxIter; iter++) {

			p1 = studentizedRangeCdf(x1, df, range);
			g = p2 - alpha;
			// Secant step: the x where the line through (x1, p1 - alpha) and (x2, p2 - alpha)
			// crosses zero.
			result = (p1 - alpha) * x2 - g * x1;
			result = result / (p1 - alpha - g);
			// x2 keeps whichever point so far has its probability closest to alpha.
			if (Math.abs(g) >= Math.abs(p1 - alpha)) {
				p2 = p1;
				x2 = x1;
			}
			// Convergence is judged on the retained point with the looser tolerance 0.005, but the
			// new secant estimate is what is returned.
			if (Math.abs(p2 - alpha) < alphaTol) {

				return result;
			}
			x1 = result;
		}
		return result;
	}

	/*
	 * Compute initial estimate for studentizedRangeInverse.
	 */
	private double initialStudentizedRangeApprox(double alpha, double df, double range) {
		double x1, b0, result = 0., t;

		// Below 120 degrees of freedom the normal quantile gets a 1/df correction; at 120 and
		// above it is used as is.
		t = Cdf.inverseNormal(0.5 + 0.5 * alpha);
		if (df < 120) {

			x1 = t + (t * t * t + t) / df / 4.;
		} else {
			x1 = t;
		}

		b0 = 0.8843 - 0.2368 * x1;

		if (df < 120) {

			b0 += -1.214 / df + 1.208 * x1 / df;
		}
		// range must exceed 1 for the logarithm. For range 2, log 1 = 0, so the result is 1.4142 *
		// x1.
		result = x1 * (b0 * Math.log(range - 1.0) + 1.4142);
		return result;
	}
	
	
	/*
	 * Cdf of the studentized range for the value u with df degrees of freedom
	 * and q1 groups, computed by numerical integration.
	 */
	private double studentizedRangeCdf(double u, double df, double q1) {
	    // Two halves of 30 cached nodes: indices 0-29 for the positive step, 30-59 for the
	    // negative one.
	    double[] ydels = new double[60];
	    double[] wdel = new double[60];
	    double[] A = new double[4];
	    final int equal = 0;

	    if (equal == 0) {
	        A[0] = 0.318309886;
	        A[1] = -0.00268132716;
	        A[2] = 0.00347222222;
	        A[3] = 0.0833333333;
	    }
	    double result = 0.0;
	    double hk = 0.0;
	    double tau = 0.225 * Math.pow(q1, -0.2);
	    double xi = 0.5 * Math.log(q1);
	    double qm1 = q1 - 1.0;
	    double fl = Math.log(q1 * tau * 0.39894228);
	    // Above 120 degrees of freedom only the outer sum is used, and the inner integral is
	    // skipped.
	    if (df <= 120.0) {
	        hk = 0.225 / Math.sqrt(df);
	        double vk1 = df * 0.5;
	        double cnull;
	        if (df == 1.0) {
	            cnull = 0.193064705;
	        } else if (df == 2.0) {
	            cnull = 0.293525326;
	        } else {
	            cnull = Math.sqrt(vk1) * A[0] / (1.0 + ((A[1] / vk1 + A[2]) / vk1 + A[3]) / vk1);
	        }
	        fl = Math.log(cnull * q1 * tau * hk);
	    }
	    double eh = tau;
	    // A value of -1 or 0 marks a cached node as not yet computed.
	    wdel[0] = -1.0;
	    wdel[30] = -1.0;
	    double fPrev = 1.0;
	    double fPrev2 = 1.0;
	    int k = 1;
	    // k = 1 evaluates xi alone; each later k evaluates xi + (k-1)tau, then xi - (k-1)tau.
	    while (k <= 30) {
	        eh -= tau;
	        while (true) {
	            eh = -eh;
	            double xh = xi + eh;
	            double term = 0.0;
	            // After k = 14, a node's term is taken as 0 once the term two evaluations back is
	            // 1e-4 or less.
	            if (fPrev2 > 0.0001 || k <= 14) {
	                double logBase = fl - xh * xh * 0.5;
	                double phiLow = Cdf.normal(-xh);
	                double diff = Cdf.normal(-xh + u) - phiLow;
	                // A difference of 0 or less would break the logarithm; such nodes add nothing.
	                if (diff > 0.0) {
	                    term = Math.exp(logBase + qm1 * Math.log(diff));
	                }
	                if (df <= 120.0) {
	                    // first pass integrates with a positive step, second with a negative one
	                    int offset = -30;
	                    // Runs exactly twice: hk turns negative after the first pass and positive
	                    // again after the second, so every outer node starts with a positive step.
	                    do {
	                        offset += 30;
	                        for (int ln = 1; ln <= 30; ln++) {
	                            int idx = ln + offset;
	                            // A cached node depends only on u, hk and df, not on xh, so it is
	                            // computed once and reused for later outer nodes.
	                            if (wdel[idx - 1] <= 0.0) {
	                                double ydel = hk * ln;
	                                if (ln < 30) {
	                                    wdel[idx] = -1.0;
	                                }
	                                double scale = Math.exp(ydel);
	                                wdel[idx - 1] = u * scale;
	                                ydels[idx - 1] = df * (ydel + 0.5 - scale * scale * 0.5);
	                            }
	                            double tjk = 0.0;
	                            double p = Cdf.normal(-xh + wdel[idx - 1]) - phiLow;
	                            if (p > 0.0) {
	                                tjk = Math.exp(logBase + ydels[idx - 1] + qm1 * Math.log(p));
	                            }
	                            term += tjk;
	                            // The inner sum stops once a term is 3e-5 or less, except within
	                            // the first six positive-side nodes while k is at most 14.
	                            if (!(tjk > 3e-05) && (idx > 6 || k > 14)) {
	                                break;
	                            }
	                        }
	                        hk = -hk;
	                    } while (hk < 0.0);
	                }
	            }
	            result += term;
	            // Ends early after k = 14 once two consecutive terms are at most 1e-4.
	            if (k > 14 && term <= 0.0001 && fPrev <= 0.0001) {
	                return result;
	            }
	            fPrev2 = fPrev;
	            fPrev = term;
	            if (!(eh > 0.0)) {
	                k++;
	                break;
	            }
	        }
	    }
	    return result;
	}

    /*
     * Copies the first n values of a into result and sorts them from low to high.
     * The entries of iwork starting at offset are permuted along with the values.
     */
    private void sortWithIndices(int n, double a[], double result[], int iwork[], int offset) {
        // An explicit stack of pending segments, with 1-based bounds, takes the place of
        // recursion.
        int[] lowStack = new int[21];
        int[] highStack = new int[21];
        System.arraycopy(a, 0, result, 0, n);
        int fromStack = 0;
        int top = 1;
        int lo = 1;
        int hi = n;
        // The pivot's fractional position in the segment. Before each partition it rises by
        // 0.0390625 up to 0.609375, then drops by 0.21875: 0.4140625, 0.453125, ... 0.609375,
        // 0.390625.
        double r = 0.375;
        while (true) {
            int small = 0;
            if (lo == hi) {
                fromStack = 0;
                small = 1;
            }
            if (small == 0) {
                // vary the pivot position between passes
                if (r <= 0.5898437) {
                    r += 0.0390625;
                } else {
                    r -= 0.21875;
                }
            }
            int partition;
            do {
                partition = 0;
                if (small == 0) {
                    int left = lo;
                    int mid = (int) (lo + (hi - lo) * r);
                    double pivot = result[mid - 1];
                    int pivotIdx = iwork[offset + mid - 1];
                    // Orders the first, middle and last values so that result[lo-1] <= pivot <=
                    // result[hi-1]; these two values stop the inward scans below without a bounds
                    // check.
                    if (result[lo - 1] > pivot) {
                        result[mid - 1] = result[lo - 1];
                        result[lo - 1] = pivot;
                        pivot = result[mid - 1];
                        iwork[offset + mid - 1] = iwork[offset + lo - 1];
                        iwork[offset + lo - 1] = pivotIdx;
                        pivotIdx = iwork[offset + mid - 1];
                    }
                    int right = hi;
                    int ordered = 0;
                    if (result[hi - 1] >= pivot) {
                        ordered = 1;
                    }
                    if (ordered == 0) {
                        result[mid - 1] = result[hi - 1];
                        result[hi - 1] = pivot;
                        pivot = result[mid - 1];
                        iwork[offset + mid - 1] = iwork[offset + hi - 1];
                        iwork[offset + hi - 1] = pivotIdx;
                        pivotIdx = iwork[offset + mid - 1];
                        if (result[lo - 1] <= pivot) {
                            ordered = 1;
                        }
                    }
                    if (ordered == 0) {
                        result[mid - 1] = result[lo - 1];
                        result[lo - 1] = pivot;
                        pivot = result[mid - 1];
                        iwork[offset + mid - 1] = iwork[offset + lo - 1];
                        iwork[offset + lo - 1] = pivotIdx;
                        pivotIdx = iwork[offset + mid - 1];
                        ordered = 1;
                    }
                    while (true) {
                        if (ordered == 0 && result[right - 1] != result[left - 1]) {
                            double tmp = result[right - 1];
                            result[right - 1] = result[left - 1];
                            result[left - 1] = tmp;
                            int tmpIdx = iwork[offset + right - 1];
                            iwork[offset + right - 1] = iwork[offset + left - 1];
                            iwork[offset + left - 1] = tmpIdx;
                        }
                        do {
                            right--;
                        } while (result[right - 1] > pivot);
                        do {
                            left++;
                        } while (result[left - 1] < pivot);
                        if (left > right) {
                            break;
                        }
                        ordered = 0;
                    }
                    // push the larger part, continue with the smaller one
                    if (right - lo <= hi - left) {
                        lowStack[top - 1] = left;
                        highStack[top - 1] = hi;
                        hi = right;
                        top++;
                    } else {
                        lowStack[top - 1] = lo;
                        highStack[top - 1] = right;
                        lo = left;
                        top++;
                    }
                    fromStack = 1;
                }
                while (true) {
                    if (fromStack == 0) {
                        if (--top == 0) {
                            return;
                        }
                        lo = lowStack[top - 1];
                        hi = highStack[top - 1];
                    }
                    // Segments spanning 12 or more positions are partitioned again; shorter ones
                    // are insertion sorted.
                    if (hi - lo >= 11) {
                        partition = 1;
                        break;
                    }
                    // The insertion sort scans left without a bounds check and relies on the value
                    // just before the segment being no larger. The leftmost segment has no such
                    // value, so it is partitioned instead.
                    if (lo == 1) {
                        break;
                    }
                    // insertion sort of a short segment
                    lo--;
                    while (true) {
                        if (++lo == hi) {
                            fromStack = 0;
                            break;
                        }
                        double value = result[lo];
                        int valueIdx = iwork[offset + lo];
                        if (result[lo - 1] <= value) {
                            continue;
                        }
                        int pos = lo;
                        do {
                            result[pos] = result[pos - 1];
                            iwork[offset + pos] = iwork[offset + pos - 1];
                            pos--;
                        } while (value < result[pos - 1]);
                        result[pos] = value;
                        iwork[offset + pos] = valueIdx;
                    }
                }
            } while (partition == 1);
        }
    }


    /**
     * Set the significance level, between 0.01 and 0.1.
     * @param alpha	double
     */
    public void setAlpha(double alpha) {
    	// The bounds lie slightly outside 0.01 and 0.1, so values that land just past either end
    	// through rounding are still accepted.
    	if (alpha < 0.009999999999999778 || alpha > 0.10000000000000023) {
    		Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange",
    				 new Object[] {"alpha", new Double(alpha), new Double(0.01), new Double(0.1)});
    	}
    	this.l_alpha = alpha;
    	// Marks alpha as set, so compute uses it instead of 0.01.
    	l_user_alpha = 1;
    }    
    
    static private final int check = Messages.check(0);
	private static final long serialVersionUID = 4618755903674943586L;
}
