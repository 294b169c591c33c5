package com.telvovio.stat;

import com.telvovio.Messages;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 The Faure sequence

 <p><b>Introduction</b></p>
 A quasi-random sequence is an ordered sequence that is well distributed. For a given set,
 a quasi-random sequence will perform better than more or less evenly spaced samples or random samples.
 */
public class FaureSequence implements  Serializable, RandomSequence, Cloneable {

	private static final long serialVersionUID = 8835883300561535875L;
	
	private  transient int dim;
	private  transient int maxDigits;
	private  int base;
	private  int[] digitsN;
	private  int[][] digitsY;
	private  transient int[][] binomial;
	private  transient int[][] power;
	private  transient double scale;
	private  int nSkip;

	/**
	 * Creates a Faure sequence with the specified dimension.
	 * @param dim - The dimension of the Faure sequence.
	 */
	public FaureSequence(int dim) {
		this(dim, nextPrime(dim), -1);
	}

	/**
	 * Constructs a Faure sequence with the specified dimension and base.
	 * 
	 * @param dim - The dimension of the Faure sequence.
	 * @param base - The base of the Faure sequence.
	 * @param numberOfSkips The number of initial points to skip.
	 */
	public FaureSequence(int dim, int base, int numberOfSkips) {	
		this.dim = dim;
		// check the dimension
		if(dim < 1) { 
        	Messages.throwIllegalArgumentException("com.telvovio.stat", "NotStrictlyPositive", 
				new Object[] { "dim", new Integer(dim)});
        }

		// check the base
		if(base < dim) {
        	Messages.throwIllegalArgumentException("com.telvovio.stat", "FaureSequence.Base", new Object[] { 
        		new Integer(base), new Integer(dim)});
        }
		this.base = base;
		computeParameters();
		// allocate the digits
		digitsN = new int[maxDigits+1];
		digitsY = new int[dim][maxDigits];

		// skip the initial numberOfSkips points
		if(numberOfSkips < 0) numberOfSkips = (int) Math.pow(base, maxDigits/2-1);
		nSkip = numberOfSkips;
		for(int i=0; i<numberOfSkips; i++) {
			next();
		}
	}

	private FaureSequence(FaureSequence seq) {
		digitsY = new int[seq.digitsY.length][];
		for(int i=0; i<digitsY.length; i++) {
			if(seq.digitsY[i] != null) {
				digitsY[i] = new int[seq.digitsY[i].length];
				System.arraycopy(seq.digitsY[i], 0, digitsY[i], 0, seq.digitsY[i].length);
			}
		}

		digitsN = new int[seq.digitsN.length];
		System.arraycopy(seq.digitsN, 0, digitsN, 0, seq.digitsN.length);
		
		nSkip = seq.nSkip;
		base = seq.base;
		dim = seq.dim;
		computeParameters();
	}

	/**
	 * Clones this object.
	 * 
	 * @return a clone of this object
	 */
	@Override
	public Object clone() {
		return new FaureSequence(this);
	}

	/**
	 * Reads a FaureSequence object from an ObjectInputStream. 
	 * 
	 * @param in The ObjectInputStream from which the FaureSequence object is read.
	 * @exception IOException 
	 * @exception ClassNotFoundException 
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		try {
			in.defaultReadObject();	    
			// dim, maxDigits and the tables are transient. dim is recovered from the number of
			// digit rows before the tables are rebuilt.
			dim=digitsY.length;
			computeParameters();
		} catch (NotActiveException e) { }
	}

	/**
	 * Returns the number of initial points that were skipped.
	 * @return The number of initial points that were skipped
	 */
	public int getSkip() {
		return nSkip;
	}

	/**
	 * Returns the dimension of the Faure sequence.
	 * @return the dimension of the Faure sequence.
	 */
	public int getDimension() {
		return dim;
	}

	/**
	 * Returns the base of the Faure sequence.
	 * @return The base of the Faure sequence.
	 */
	public int getBase() {
		return base;
	}
	// computes maxDigits, scale, binomial, power
	private void computeParameters() {
		// determine the maximum number of digits
		maxDigits = (int) Math.floor( Math.log(Integer.MAX_VALUE) / Math.log(base));
		scale = Math.pow(base, maxDigits);

		// determine the base inverses
		int[] baseInverses = new int[base];
		for(int i=1; i<base; i++) {
			for(int j=1; j<base; j++) {
				// Inverses exist for every i only when base is prime. Entries with no inverse stay
				// 0.
				if( (i*j) % base == 1 ) {
					baseInverses[i] = j;
					break;
				}
			}
		}

		// compute the powers up to n (and for -n) 
		power = new int[dim][2*maxDigits];
		for(int i=0; i<dim; i++) {
			// Row i holds i^j mod base at maxDigits + j and its inverse at maxDigits - j, so an
			// offset n - i below zero still indexes the row.
			power[i][maxDigits] = 1;
			for(int j=1; j<maxDigits; j++) {
				int Ci_n_1__n_plus_j = (i*power[i][j+maxDigits-1]) % base;
				power[i][j+maxDigits] = Ci_n_1__n_plus_j;
				power[i][-j+maxDigits] = baseInverses[Ci_n_1__n_plus_j];
			}
		}

		// compute the binomial coefficients choose(n, k)
		binomial = new int[maxDigits][maxDigits];
		for(int k=0; k<maxDigits; k++) {
			binomial[0][k] = 1;
			for(int n=0; n<k; n++) {
				// Builds column k of Pascal's triangle. binomial[n][k] * (k - n) equals (n + 1) *
				// C(k, n + 1), so the division is exact. Rows above k stay 0.
				binomial[n+1][k] = binomial[n][k]*(k-n)/(n+1);
			}
		}
	}
	
	/**
	 * Returns the index of the current point.
	 * @return The index of the current point.
	 */
	public long getCount() {
		// convert digit array to index
		long count = 0;
		for(int i=digitsN.length-1; i>=0; i--) {
			count *= base;
			count += digitsN[i];
		}
		return count;
	}

	private void next() {
		// find next n
		int n=0;
		// Adds 1 to the base digits of the index, least significant first. n ends at the digit
		// that took the carry.
		for(; n<maxDigits; n++) {
			digitsN[n]++;
			if(digitsN[n] == base) digitsN[n] = 0;
			else break;
		}

		for(int j=0; j<dim; j++) {
			// find next Y
			int[] Y = digitsY[j];
			int[] power = this.power[j];
			for(int i=0; i<maxDigits; i++) {
				// For i > n, binomial[i][n] is 0, so those terms add nothing.
				int c = power[n-i+maxDigits] * binomial[i][n];
				Y[i] = (Y[i]+c) % base;
			}
		}
	}

	/**
	 * Returns the next point in the Faure sequence.
	 * @return The next point in the Faure sequence.
	 */
	public double[] nextPoint() {
		next();
		double[] p = new double[dim];
		for(int i=0; i<dim; i++) {
			int Xi_digit = 0;
			for(int k=0; k<maxDigits; k++) {
				// digitsY[i][0] gets the highest weight, so after dividing by scale it is the
				// coefficient of 1/base. The result lies in [0, 1).
				Xi_digit = Xi_digit*base + digitsY[i][k];
			}
			p[i] = Xi_digit/scale;
		}
		return p;
	}

	/**
	 * Returns the next double in the Faure sequence. This method is used to ensure
	 * conformance with RandomSequence.
	 * Note that nextDouble() calls nextPoint()[0]. Therefore, if this 
	 * Faure sequence was constructed with a dimension greater than 1, 
	 * one should use the nextPoint() method.
	 * @return The next double in the Faure sequence.
	 */
	public double nextDouble() {
		return nextPoint()[0];
	}

	/**
	 * Calculates the smallest prime greater than or equal to x.
	 * @param x - The number for which the smallest prime is desired.
	 * @return The smallest prime greater than or equal to x.
	 */
	public static int nextPrime(int x) {
		if(x <= 2) return 2;
		// prime must be odd
		x |= 1;

		// Odd x is tested by trial division with odd divisors below sqrt(x) + 1. For input 8, x
		// becomes 9, fails on 3, and 11 is returned.
		while(true) {
			// check if x is a prime
			int root = (int) Math.sqrt(x) + 1;
			int i=3;
			for(; i<root; i+=2) {
				if(x % i == 0) break;
			}
			if(i>=root) break;
			
			x += 2;
		}
		return x;
	}
}
