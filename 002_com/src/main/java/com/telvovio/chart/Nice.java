package com.telvovio.chart;

import com.telvovio.Messages;

// Finds "nice" values for the endpoints of a discrete axis.
public class Nice {

	// -----------------------------------------------------------------------
	// private Constants 
	// -----------------------------------------------------------------------
	private static final int     check = Messages.check(0);
	private static final double  log10 = Math.log(10.0);
	
	// -----------------------------------------------------------------------
	// private instance variables 
	// -----------------------------------------------------------------------
	
	private double  lowerBound; // lower bound for input data
	private double  upperBound; // upper bound for input data
	private double   scale; // scale factor for magnitude of endpoints
	public  double  bestA;  // automatically "nice" lower bound for axis
	public  double  bestB;  // automatically "nice" upper bound for axis
	public  int     bestN;  // automatically "nice" number of ticks for axis
	private int     minN = 3;  // minimum desired number of ticks
	private int     maxN = 10;  // maximum desired number of ticks
	private int     targetN = 6; // preferred number of ticks
	private boolean isNegative = false;
	private boolean isDirty;
	
	// ---------------------------------------------------------------------- 
	// Constructors 
	// ---------------------------------------------------------------------- 
	public Nice(double a, double b) {
		// A range that is all negative is mirrored to positive values here, and compute negates
		// and swaps the result back.
		if (a < 0. && b < 0.) {
			a = -a;
			b = -b;
			isNegative = true;
		}
		// An empty range is widened so the search has a span to score: 0 becomes [0,1], and 4
		// becomes [2,6].
		if (a == b) {
			if (a == 0) {
				lowerBound = 0;
				upperBound = 1;
			} else {
				lowerBound = .5*a;
				upperBound = 1.5*a;
			}
		} else {
			if (a < b) {
				lowerBound = a;
				upperBound = b;
			} else {
				lowerBound = b;
				upperBound = a;
			}
		}
		scale();
		isDirty = true;
	}

	// ---------------------------------------------------------------------- 
	// Public methods
	// ---------------------------------------------------------------------- 
	public void setN(int n) {
		maxN = n;
		minN = n;
		bestN = n;
		isDirty = true;
	}

	public double getBestA() {
		if (isDirty) compute();
		// The search runs on scaled bounds, so the result is multiplied back by scale.
		return bestA*scale;
	}
	
	public double getBestB() {
		if (isDirty) compute();
		return bestB*scale;
	}
	
	public int getBestN() {
		if (isDirty) compute();
		return bestN;
	}
	
	public void setTargetN(int n) {
		targetN = n;
		isDirty = true;
	}
	
	public void setMinN( int n ) {
		minN = n;
		isDirty = true;
	}
	
	public void setMaxN( int n ) {
		maxN = n;
		isDirty = true;
	}
	
	// -----------------------------------------------------------------------
	// Private methods
	// ----------------------------------------------------------------------- 
	
	// Scale bounds by a power of ten before searching.
	//
	// This routine sets "scale" and modifies the bounds.  The
	// original bounds are found by multiplying the bounds
	// by the scale factor.
	private void scale() {
        // Divides both bounds by a power of ten taken from the larger magnitude, truncated toward
        // zero. Bounds 250 and 730 give scale 100 and bounds 2.5 and 7.3. A zero bound gets
        // Integer.MIN_VALUE so it never wins the max.
        int scaleA, scaleB;
        
		if( lowerBound == 0 ) scaleA = Integer.MIN_VALUE;
		else                  scaleA = (int)( Math.log( Math.abs( lowerBound ) ) / log10 );
		
		if( upperBound == 0 ) scaleB = Integer.MIN_VALUE;
		else                  scaleB = (int)( Math.log( Math.abs( upperBound ) ) / log10 );
			
		scale = Math.pow( 10.0, Math.max( scaleA, scaleB ) );
		lowerBound /= scale;
		upperBound /= scale;
	}
	
	// Compute the "nice" values.
	// Go through all possibilities, find the best score.
	//
	// Use a different search range for A when (lowerBound < 0).
	private void compute() {
		final double       INFINITY = Double.MAX_VALUE;
		double  bestScore = INFINITY;

		int minA, maxA, minB, maxB;
		// Candidates are multiples of 0.1 with A at or below the lower bound and B at or above the
		// upper bound, up to 10.0. For 2.5 and 7.3, A runs 0.0 to 2.5 and B runs 7.3 to 10.0.
		if( lowerBound < 0 ) {
			minA = -100;
			maxA = (int)Math.floor(10 * lowerBound);
		}
		else {
			maxA = (int)Math.floor(10 * lowerBound);
			minA = 0;
		}
		minB = (int)Math.ceil(10 * upperBound);
		maxB = 100;
		for( int N = minN; N <= maxN; N++ ) {
			for( int i = minA; i <= maxA; i++ ) {
				for( int j = minB; j <= maxB; j++ ) {
					double score = score( 0.1 *i, 0.1 *j, N, bestScore );
					// Strict less-than keeps the first of any tied candidates, so the smallest N,
					// A and B win.
					if( score < bestScore  ) {
						bestA = 0.1 *i;
						bestB = 0.1 *j;
						bestN = N;
						bestScore = score;
					}
				}
			}
		}
		
		// Undo the sign change
		if( isNegative ) {
			double t = bestA;
			bestA = -bestB;
			bestB = -t;
		}
		
		isDirty = false;
	}
	
	// Criteria used to determine a "good" (low) score:
	//    the length (B-A)/(b-a) should not be too much greater than 1.0
	//    the number of tick marks should be close to targetN
	//    the endpoints and the interval should not have a lot of
	//       non-significant digits, like 20.0000001
	// A and B are the candidate values.
	private double score( double A, double B, int N, double upperScore ) {
		double score = 0.0;
		double delta = (B-A)/N;

		// Score goes up as length gets longer.
		// B-A should be slightly larger than b-a
		score = score + 4.0 * Math.abs( B - A ) / Math.abs( upperBound - lowerBound );
		// Every term added is non-negative, so once the running total passes the best score the
		// candidate cannot win and is dropped early.
		if( score > upperScore ) return score;

		// Score increases as N gets further away from the user's
		// preference. (But not much).
		score = score + 0.4 * Math.abs( N - targetN );
		if( score > upperScore ) return score;
			
		// Get scores for digits
		score += stringScore( A );
		if( score > upperScore ) return score;
		score += stringScore( B );
		if( score > upperScore ) return score;
		score += stringScore( delta );
		if (score > upperScore) return score;
		
		return score;
	}
	
	// Index of the last character that is not a trailing zero.
	private double stringScore( double x ) {
		// Shorter decimal text scores lower: "2.5" scores 2, and "20.0" also scores 2 because its
		// trailing zero is dropped.
		String s = Double.toString( x );
		int i = s.length()-1;
		while( s.charAt(i) == '0' ) i--;

		return i;
	}	
	
	/**
	 * Prints the nice A, B and N for two numbers on the command line, with the search time in
	 * milliseconds.
	 */
	public static void main( String[] args ) {
		if( args.length != 2 ) {
			System.out.println( "java main a b" );
			System.exit( 0 );
		}
		
		double a = Double.valueOf( args[0] ).doubleValue();
		double b = Double.valueOf( args[1] ).doubleValue();
		long start = System.currentTimeMillis();
		Nice n = new Nice( a, b );
		n.getBestA();
		long end = System.currentTimeMillis();
		System.out.println( "bestA=" + n.getBestA() + "   bestB=" + n.getBestB() +
				"   bestN=" + n.getBestN() );
		System.out.println( "time=" + (end-start) );
	}
}
