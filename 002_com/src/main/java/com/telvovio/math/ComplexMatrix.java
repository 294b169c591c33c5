package com.telvovio.math;

import com.telvovio.Messages;

/**
Methods for manipulating two-dimensional  arrays  of  class  Complex
objects.
**/
public class ComplexMatrix {
	private static final int check = Messages.check(0);

	private ComplexMatrix() {} // Matrices are two-dimensional arrays.

/**
Checks that a Complex matrix has values dimensioned consistently.

@param	A Complex[][] matrix to be examined.
**/
public static void checkMatrix(Complex A[][]) {
	// The loop starts at 1 because every row is compared against row 0, so a matrix with zero or
	// one row always passes.
	for (int i=1; i<A.length; i++)
		if (A[i].length != A[0].length)
			Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.Rows", null);
} // checkMatrix(A)

/**
Checks that a Complex matrix has values dimensioned consistently.

@param	A Complex[][] matrix to be examined.

**/
public static void CheckMatrix(Complex A[][]) {
	for (int i=1; i<A.length; i++)
		if (A[i].length != A[0].length)
			Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.Rows", null);
} // CheckMatrix(A)


/**
Checks that a Complex matrix is square.

@param	A Complex[][] matrix to be examined.
**/
public static void checkSquareMatrix(Complex A[][]) {
	// Rows must match the first row's length first, then every row must match it too; an empty A
	// fails on A[0] with ArrayIndexOutOfBoundsException.
	if (A.length != A[0].length)
		Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.NotSquare", null);

	for (int i=1; i<A.length; i++)
		if (A[i].length != A[0].length)
			Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.NotSquare", null);
} // end checkSquareMatrix(A)


/**
Checks that a Complex matrix is square.

@param	A Complex[][] matrix to be examined.
**/
public static void CheckSquareMatrix(Complex A[][]) {
	// Same rule as checkSquareMatrix: row count equals the first row's length, and all rows share
	// that length.
	if (A.length != A[0].length)
		Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.NotSquare", null);

	for (int i=1; i<A.length; i++)
		if (A[i].length != A[0].length)
			Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.NotSquare", null);
} // CheckSquareMatrix(A)


/**
Transposes a Complex matrix. For converting column major matrices to row major
matrices and vice versa.

@param	A Complex[][] matrix to be transposed.

@return	a newly allocated Complex[][] matrix.
**/
public static Complex[][] transpose(Complex A[][]) {
	checkMatrix(A);
	int m = A.length;
	int n = A[0].length;
	// The result is n by m, so a 2x3 input gives 3x2. The Complex references are shared with A,
	// not duplicated.
	Complex B[][] = new Complex[n][m];

	for (int i=0; i<n; i++)
		for (int j=0; j<m; j++)
			B[i][j] = A[j][i];

	return B;
} // end transpose(A)


/**
Multiplies a row vector by a matrix.

@param	b Complex[] row vector to be multiplied.<br>
@param	A Complex[][] matrix to be multiplied.<br>

@return	a newly allocated Complex[] vector.

@throws IllegalArgumentException	if the number of elements of b != # rows of A.
**/
public static Complex[] multiply(Complex b[], Complex A[][]) {
	checkMatrix(A);
	int m = A.length;
	int n = A[0].length;
	// b must have one entry per row of A, and the result has one entry per column.
	if (b.length != m)
		Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.InconsistentVM", null);

	Complex c[] = new Complex[n];

	for (int j=0; j<n; j++) {
		double cReal=0.0, cImag=0.0;
		for (int i=0; i<m; i++) {
			// The complex product is expanded inline: (1+2i)(3+4i) gives real 3-8=-5 and imaginary
			// 4+6=10.
			cReal += A[i][j].real()*b[i].real() - A[i][j].imag()*b[i].imag();
			cImag += A[i][j].real()*b[i].imag() + A[i][j].imag()*b[i].real();
		}
		c[j] = new Complex(cReal, cImag);
	}

	return c;
} // end multiply(b, A)


/**
Multiplies a matrix by a column vector.

@param	A Complex[][] matrix to be multiplied.<br>
@param	b Complex[] column vector to be multiplied.<br>

@return	a newly allocated Complex[] vector.

@throws IllegalArgumentException	if # columns of A != # elements of b.
**/
public static Complex[] multiply(Complex A[][], Complex b[]) {
	checkMatrix(A);
	int m = A.length;
	int n = A[0].length;
	// b must have one entry per column of A, and the result has one entry per row.
	if (b.length != n)
		Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.InconsistentMV", null);

	Complex c[] = new Complex[m];

	for (int i=0; i<m; i++) {
		double cReal=0.0, cImag=0.0;
		for (int j=0; j<n; j++) {
			cReal += A[i][j].real()*b[j].real() - A[i][j].imag()*b[j].imag();
			cImag += A[i][j].real()*b[j].imag() + A[i][j].imag()*b[j].real();
		}
		c[i] = new Complex(cReal, cImag);
	}

	return c;
}


/**
Multiplies two matrices.

@param	A Complex[][] matrix to be multiplied.<br>
@param	B Complex[][] matrix to be multiplied.<br>

@return	a newly allocated Complex[][] matrix.

@throws IllegalArgumentException	if # columns of A != # rows of B.
**/
public static Complex[][] multiply(Complex A[][], Complex B[][]) {
	// # columns in A must equal # rows in B.
	int tileSize=32, fastIterations=32;
	// This buffer holds the real parts of a block of at most 32 inner indices by 32 rows of A. It
	// is indexed by inner offset, then row offset.
	double Aa[][] = new double[fastIterations][tileSize];
	double Ai[][] = new double[fastIterations][tileSize];
	checkMatrix(A);
	checkMatrix(B);
	if (A[0].length != B.length)
		Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.InconsistentMM", null);

	// Determine the dimensions of the resulting matrix.
	int m = A.length, n = B[0].length, p = B.length;
	// Java zero-fills these arrays. That is required because each block of the inner axis adds its
	// partial sums into them.
	double Cr[][] = new double[m][n], Ci[][] = new double[m][n]; // Results, assigned to Complex later

	/**
	The queue of iterations is broken into tiles.  In the innermost loop, the tiles are unrolled
	2X in each dimension, and computation is done with explicit scalar variables.
	The fastIterations loop breaks the fastest axis of the matrices into blocks as it iterates;
	this blocking is done irrespective of tiling.
	**/
	int jt, it, pt, jtt, itt, ptt;
	// These accumulate one 2x2 block of C. The first digit is the row offset and the second the
	// column offset.
	double Cr00, Cr10, Cr01, Cr11, Ci00, Ci10, Ci01, Ci11;
	double aa, ai, ba, bi;
	int pt2, j=0, i=0;
	// The inner axis is cut into chunks of 32, with a shorter last chunk: p=70 gives 32, 32 and 6.
	for (pt=1; pt<=p; pt+=fastIterations) {
		ptt = fastIterations; if (ptt > p-pt+1) ptt=p-pt+1;
		for (it=1; it<=m; it+=tileSize) {
			itt = tileSize; if (itt > m-it+1) itt=m-it+1;
			// This is the even part of the row tile: itt=5 gives itt2=4, leaving row it+4 for the
			// odd-row pass.
			int itt2 = 2*(itt/2);
			// Copy part of A for reuse.
			for (pt2=pt; pt2<=pt+ptt-1; pt2++)
				for (i=it; i<=it+itt-1; i++) {
					Aa[pt2-pt][i-it] = A[i-1][pt2-1].real();
					Ai[pt2-pt][i-it] = A[i-1][pt2-1].imag();
				}
			for (jt=1; jt<=n; jt+=tileSize) {
				jtt = tileSize; if (jtt > n-jt+1) jtt=n-jt+1;
				int jtt2 = 2*(jtt/2);
				for (j=jt; j<=jt+jtt2-1; j+=2)
					for (i=it; i<=it+itt2-1; i+=2) {
						Cr00=0.0; Cr10=0.0; Cr01=0.0; Cr11=0.0;
						Ci00=0.0; Ci10=0.0; Ci01=0.0; Ci11=0.0;
						for (pt2=pt; pt2<=pt+ptt-1; pt2++) {
							aa=Aa[pt2-pt][i-it]; ai=Ai[pt2-pt][i-it];
							ba=B[pt2-1][j-1].real(); bi=B[pt2-1][j-1].imag();
							// (aa + i·ai)(ba + i·bi) is split into its real and imaginary parts.
							double aaTimesba = aa*ba - ai*bi ;
							double aaTimesbi = aa*bi + ai*ba;
							Cr00 += aaTimesba; Ci00 += aaTimesbi;
							aa=Aa[pt2-pt][i-it+1]; ai=Ai[pt2-pt][i-it+1];
							aaTimesba = aa*ba - ai*bi ;
							aaTimesbi = aa*bi + ai*ba;
							Cr10 += aaTimesba; Ci10 += aaTimesbi;
							aa=Aa[pt2-pt][i-it]; ai=Ai[pt2-pt][i-it];
							ba=B[pt2-1][j].real(); bi=B[pt2-1][j].imag();
							aaTimesba = aa*ba - ai*bi ;
							aaTimesbi = aa*bi + ai*ba;
							Cr01 += aaTimesba; Ci01 += aaTimesbi;
							aa=Aa[pt2-pt][i-it+1]; ai=Ai[pt2-pt][i-it+1];
							aaTimesba = aa*ba - ai*bi ;
							aaTimesbi = aa*bi + ai*ba;
							Cr11 += aaTimesba; Ci11 += aaTimesbi;
						}
						// These use += because each chunk of the inner axis supplies only part of
						// the sum.
						Cr[i-1][j-1] += Cr00; Cr[i][j-1] += Cr10; Cr[i-1][j] += Cr01; Cr[i][j] += Cr11;
						Ci[i-1][j-1] += Ci00; Ci[i][j-1] += Ci10; Ci[i-1][j] += Ci01; Ci[i][j] += Ci11;
					}
				// Complete j when jtt is not even.
				if (jtt2 < jtt)
					for (i=it; i<=it+itt2-1; i+=2) {
						// j still holds jt+jtt2 from the exit of the paired column loop, which is
						// the single odd column left.
						Cr00=0.0; Cr10=0.0;
						Ci00=0.0; Ci10=0.0;
						for (pt2=pt; pt2<=pt+ptt-1; pt2++) {
							aa=Aa[pt2-pt][i-it]; ai=Ai[pt2-pt][i-it];
							ba=B[pt2-1][j-1].real(); bi=B[pt2-1][j-1].imag();
							double aaTimesba = aa*ba - ai*bi ;
							double aaTimesbi = aa*bi + ai*ba;
							Cr00 += aaTimesba; Ci00 += aaTimesbi;
							aa=Aa[pt2-pt][i-it+1]; ai=Ai[pt2-pt][i-it+1];
							aaTimesba = aa*ba - ai*bi ;
							aaTimesbi = aa*bi + ai*ba;
							Cr10 += aaTimesba; Ci10 += aaTimesbi;
						}
						Cr[i-1][j-1] += Cr00; Cr[i][j-1] += Cr10;
						Ci[i-1][j-1] += Ci00; Ci[i][j-1] += Ci10;
					}
				// Complete i when itt is not even.
				if (itt2 < itt)
					for (j=jt; j<=jt+jtt2-1; j+=2) {
						// i still holds it+itt2 from the preceding row loop, which is the single
						// odd row left.
						Cr00=0.0; Cr01=0.0;
						Ci00=0.0; Ci01=0.0;
						for (pt2=pt; pt2<=pt+ptt-1; pt2++) {
							// A's entry is loaded once and reused for both columns j-1 and j.
							aa=Aa[pt2-pt][i-it]; ai=Ai[pt2-pt][i-it];
							ba=B[pt2-1][j-1].real(); bi=B[pt2-1][j-1].imag();
							double aaTimesba = aa*ba - ai*bi ;
							double aaTimesbi = aa*bi + ai*ba;
							Cr00 += aaTimesba; Ci00 += aaTimesbi;
							ba=B[pt2-1][j].real(); bi=B[pt2-1][j].imag();
							aaTimesba = aa*ba - ai*bi ;
							aaTimesbi = aa*bi + ai*ba;
							Cr01 += aaTimesba; Ci01 += aaTimesbi;
						}
						Cr[i-1][j-1] += Cr00; Cr[i-1][j] += Cr01;
						Ci[i-1][j-1] += Ci00; Ci[i-1][j] += Ci01;
					}
				// Complete the corner element when both itt and jtt are odd.
				if (jtt2 < jtt && itt2 < itt) {
					// i and j keep the values it+itt2 and jt+jtt2 left by the loops above, naming
					// the bottom-right element of the tile.
					Cr00=0.0;
					Ci00=0.0;
					for (pt2=pt; pt2<=pt+ptt-1; pt2++) {
						aa=Aa[pt2-pt][i-it]; ai=Ai[pt2-pt][i-it];
						ba=B[pt2-1][j-1].real(); bi=B[pt2-1][j-1].imag();
						double aaTimesba = aa*ba - ai*bi ;
						double aaTimesbi = aa*bi + ai*ba;
						Cr00 += aaTimesba; Ci00 += aaTimesbi;
					}
					Cr[i-1][j-1] += Cr00;
					Ci[i-1][j-1] += Ci00;
				}
			} // jt
		} // it
	} // pt

	Complex C[][] = new Complex[m][n];
	for (int mi=0; mi<m; mi++)
		for (int ni=0; ni<n; ni++) {
			// Complex objects are built only once all blocks have been added.
			C[mi][ni] = new Complex(Cr[mi][ni], Ci[mi][ni]);
		}

	return C;
} // multiply(A, B)


/**
Multiplies two matrices.

@param	A Complex[][] matrix to be multiplied.<br>
@param	B Complex[][] matrix to be multiplied.<br>
@param	nThreads number of threads performing the computation.

@return	a newly allocated Complex[][] matrix.

@throws IllegalArgumentException	if # columns of A != # rows of B.
**/
public static Complex[][] multiply(final Complex A[][], final Complex B[][], int nThreads) {
	checkMatrix(A);
	checkMatrix(B);
	if (A[0].length != B.length)
		Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.InconsistentMM", null);

	// Pragmatic check to ensure at least one thread exists
   if (nThreads < 1)
		nThreads = 1;
 // C is shared by all threads. Each thread writes only its own disjoint range of elements, so no
 // locking is done.
 final Complex[][] C = new Complex[A.length][B[0].length];
 // With B transposed, each C[i][j] is a dot product of two rows.
 final Complex[][] BT = transpose(B);

 class MultiplyThread implements Runnable {
		private int id, threads;
		private Complex A[][], BTranspose[][], C[][];

		public MultiplyThread(Complex A[][], Complex BT[][], Complex C[][], int id, int threads) {
			this.A = A;
			BTranspose = BT;
			this.C = C;
			this.id = id;
			this.threads = threads;
		}

		public void run() {
			// dimensionality of the matrices
			int m = A.length;
			int n = C[0].length; int p = A[0].length;
			// split total operations by threads
	   	double opsPerThread = (double) (m * n )/ (double) threads;
			// from 'start' to 'end'
			int start = 0, end = 0;
			for (int i = 0; i < threads; i++) {
				// Ranges are rounded to the nearest element. For m*n=10 and 3 threads the ends are
				// 3, 7 and 10, giving ranges [0,3), [3,7) and [7,10).
				end = (int)(opsPerThread * (i + 1) + 0.5);
				if (i == id)
					break;
				start = end;
			} // end for i-th thread

			int total = end - start;

			// The range is empty when there are more threads than elements of C.
			if (start == end)
				return;
			// From here on, end is the inclusive last element index.
			end--;
			// first and last (row, column) handled by this thread
			int startRow = start / n; int startCol = start - startRow * n;
			int mm = end / n;
			int nn = end - mm * n;

			int tileSize = 32;
			double[] AaR_tile = new double[tileSize];
			double[] AaI_tile = new double[tileSize];
			double[] BaR_tile = new double[tileSize];
			double[] BaI_tile = new double[tileSize];

			for (int ti=startRow; ti<= mm; ti+=tileSize) {
				int itt=Math.min(ti+tileSize, mm+1);
				for (int tj=0; tj<n; tj+=tileSize) {
					int jtt=Math.min(tj+tileSize, n);
					for (int i=ti; i< itt; i++) {
						for (int j=tj; j< jtt; j++) {
							// In the first row, columns before startCol belong to an earlier
							// thread.
							if (i == startRow && j < startCol)
								continue;
							// In the last row, columns after nn belong to a later thread.
							if (i == mm && j > nn)
								break;
							Complex t[] = A[i];
							Complex t2[] = BTranspose[j];
							double tmpR=0.0, tmpI=0.0;
							// The inner axis is copied in chunks of 32 into buffers before
							// multiplying.
							for (int ti1=0; ti1<p; ti1+=tileSize) {
								int ti2=Math.min(ti1+tileSize, p);
								int k=0;
								for (k=ti1; k < ti2; k++) {
									AaR_tile[k-ti1] = t[k].real();
									AaI_tile[k-ti1] = t[k].imag();

									BaR_tile[k-ti1] = t2[k].real();
									BaI_tile[k-ti1] = t2[k].imag();
								}
								for (k=0;k<ti2-ti1; k++) {
									double aR_dotbR1 = AaR_tile[k]*BaR_tile[k] - AaI_tile[k]*BaI_tile[k];
									double aR_dotbI1 = AaR_tile[k]*BaI_tile[k] + AaI_tile[k]*BaR_tile[k];
									tmpR += aR_dotbR1;
									tmpI += aR_dotbI1;
								}
							}
							C[i][j] = new Complex(tmpR, tmpI);
						} // for each column
					} // end for each row

				} // tj

			} // ti
		}
	}
	MultiplyThread[] threadObj = new MultiplyThread[nThreads];
   Thread[] threads = new Thread[nThreads];
   for (int i = 0; i < nThreads; i++) {
			threadObj[i] = new MultiplyThread(A, BT, C, i, nThreads);
			threads[i] = new Thread(threadObj[i]);
			threads[i].start();
	   }

	// Joining every thread ensures C is fully filled before it is returned.
	boolean interrupted = false;
	for (int i = 0; i < nThreads; i++)
			try { threads[i].join(); } catch (InterruptedException err) { interrupted = true; i--; }
	if (interrupted)
		Thread.currentThread().interrupt();

	return C;
} // end multiply(A, B, nThreads)


/**
Adds two Complex matrices.

@param	A Complex[][] matrix to be added.<br>
@param	B Complex[][] matrix to be added.<br>

@return	a newly allocated Complex[][] matrix.

@throws IllegalArgumentException	if the dimensions of A and B differ.
**/
public static Complex[][] add(Complex A[][], Complex B[][]) {
	checkMatrix(A);
	int m = A.length;
	int n = A[0].length;

	checkMatrix(B);
	int mb = B.length;
	int nb = B[0].length;
	// Both matrices must have identical row and column counts.
	if (m != mb  ||  n != nb)
		Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.Size", null);

	Complex C[][] = new Complex[m][n];

	for (int i=0; i<m; i++)
		for (int j=0; j<n; j++)
			C[i][j] = Complex.add(A[i][j], B[i][j]);

	return C;
} // end add(A, B)


/**
Subtracts two Complex matrices.

@param	A Complex[][] matrix.<br>
@param	B Complex[][] matrix.<br>

@return	a newly allocated Complex[][] matrix.

@throws IllegalArgumentException	if the dimensions of A and B differ.
**/
public static Complex[][] subtract(Complex A[][], Complex B[][]) {
	checkMatrix(A);
	int m = A.length;
	int n = A[0].length;

	checkMatrix(B);
	int mb = B.length;
	int nb = B[0].length;
	// Both matrices must have identical row and column counts.
	if (m != mb  ||  n != nb)
		Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.Size", null);

	Complex C[][] = new Complex[m][n];

	for (int i=0; i<m; i++)
		for (int j=0; j<n; j++)
			C[i][j] = Complex.subtract(A[i][j], B[i][j]);

	return C;
} // end subtract(A, B)


/**
Computes the 1 norm of the input Complex matrix A; that is, 1_norm(A) =
maximum column sum = the largest ([say] j) of the sums
sum_{i=0}^{n-1} | a_{i,j} |, where || denotes the modulus.

@param	A Complex[][] matrix whose 1-norm is to be computed.  A is row major.

@return	a double scalar that is the 1 norm of the matrix A.
**/
public static double oneNorm(Complex A[][]) {
	checkMatrix(A);
	int m = A.length;
	int n = A[0].length;
	// Starting at 0.0 is valid because column sums are never negative, and a matrix with no
	// columns yields 0.0.
	double max = 0.0;
	for (int j=0; j<n; j++) {
		double col = 0.0;
		for (int i=0; i<m; i++)
			col += Complex.abs(A[i][j]);
		if (col > max)
			max = col;
	}
	return max;
} // oneNorm(A)


/**
Computes the Frobenius norm of the input Complex matrix A; that is,
Frobenius_norm(A) = sqrt(sum_{i=0}^{N-1}_{j=0}^{N-1} |a_{i,j}|^2)
where |.| denotes the modulus.

@param	A Complex[][] matrix whose Frobenius norm is to be computed.

@return	a double scalar which is the Frobenius norm of the matrix A.
**/
public static double frobeniusNorm(Complex A[][]) {
	checkMatrix(A);
	double sum = 0.0;
	for (int i=0; i<A.length; i++)
		for (int j=0; j<A[i].length; j++) {
			Complex a = A[i][j];
			sum += a.real()*a.real() + a.imag()*a.imag();
		} // for
	return Math.sqrt( sum );
} // frobeniusNorm(A)


/**
Computes the infinity norm of the input Complex matrix A; that is, infinity_norm
(A) = maximum row sum = the largest ([say] i) of the sums
sum_{j=0}^{n-1}  | a_{i,j} |, where || denotes the modulus.

@param	A Complex[][] matrix whose infinity norm is to be computed.  A is row major.

@return	a double scalar that is the infinity norm of the matrix A.
**/
public static double infinityNorm(Complex A[][]) {
	checkMatrix(A);
	int m = A.length;
	int n = A[0].length;
	double max = 0.0;
	for (int i=0; i<m; i++) {
		double row = 0.0;
		for (int j=0; j<n; j++)
			row += Complex.abs(A[i][j]);
		if (row > max)
			max = row;
	}
	return max;
} // infinityNorm(A)


/**
Determines if the input matrix is square and Hermitian; that is, A[i][j] =
conjugate(A[j][i]) for i=0, n-1 and j=0,n-1 where n is the order of A.
Note that Hermitian does not necessarily imply positive definite.

@param	A Complex[][].

@return	true if matrix is square and Hermitian
		false otherwise (Hermitian is defined only for square matrices)
**/
 public static boolean isHermitian(Complex A[][]) {
	checkMatrix(A);
	int n = A.length;

	// A non-square matrix returns false, but ragged rows still throw from checkMatrix.
	if (n != A[0].length)
		return false;

	// Only pairs on or below the diagonal are compared with their mirrors, each pair once. Diagonal
	// entries are compared with their own conjugates.
	for (int j=0; j<n; j++) {
		for (int i=0; i<=j; i++) {
			if (!A[j][i].equals(Complex.conjugate(A[i][j])))
				return false;
		}
	}

	return true;
} // end isHermitian(A)


} // class ComplexMatrix
