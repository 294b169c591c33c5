package com.telvovio.math;

import com.telvovio.Messages;

/**
Matrix operations.
*/
public class Matrix {
private final static int check = Messages.check(0);
private Matrix(){
  }

/**
Check if the input matrix is proper for static methods in this class.
@param a a 2-dimensional array where the first index is the row and the
second is the column.
@exception IllegalArgumentException if the number of elements of any row does 
not equal the number of elements of the first row.
*/
public static void checkMatrix( double [][] a ) {
  // With zero rows the loop does not run and nothing is thrown. Callers that then read a[0] fail
  // with ArrayIndexOutOfBoundsException. A null row gives NullPointerException.
  for( int row=1; row<a.length; row++){
    if( a[row].length != a[0].length ){
      Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.Rows",null);
    }
  }
}

// Check if the input matrix is proper for static methods in this class
private static void checkMatrix( int [][] a ) {
  // Same rule as the double version: every row must be as wide as row 0, and an array with no rows
  // passes.
  for( int row=1; row<a.length; row++){
    if( a[row].length != a[0].length ){
      Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.Rows",null);
    }
  }
}

/**
Check if input matrix is proper for static methods in this class.
@param a a 2-dimensional array where the first index is the row and the
second is the column.
@exception IllegalArgumentException if the number of elements of any row does 
not equal the number of elements of the first row.
*/
public static void CheckMatrix( double [][] a ) {
  for( int row=1; row<a.length; row++){
    if( a[row].length != a[0].length ){
      Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.Rows",null);
    }
  }
}

/**
Check if the input matrix is square and proper for static methods 
in this class.
@param a a 2-dimensional array where the first index is the row and the
second is the column.
@exception IllegalArgumentException if number of rows does not equal 
number of columns or if
the number of elements of any row does not equal the number of elements of 
the first row.
*/
public static void checkSquareMatrix( double [][] a ) {
  // a[0] is read before any row is checked, so an array with no rows fails here with
  // ArrayIndexOutOfBoundsException rather than the NotSquare message. The loop below then makes
  // every row n entries wide.
  if( a.length != a[0].length ){
    Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.NotSquare",null);
  }
  for( int row=1; row<a.length; row++){
    if( a[row].length != a[0].length ){
      Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.NotSquare",null);
    }
  }
}

/**
Check if input matrix is square and proper for static methods in this class.
@param a a 2-dimensional array where the first index is the row and the
second is the column.
@exception IllegalArgumentException if number of rows does not equal 
number of columns or if
the number of elements of any row does not equal the number of elements of 
the first row.
*/
public static void CheckSquareMatrix( double [][] a ) {
  if( a.length != a[0].length ){
    Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.NotSquare",null);
  }
  for( int row=1; row<a.length; row++){
    if( a[row].length != a[0].length ){
      Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.NotSquare",null);
    }
  }
}

/**
Return the transpose of a specified matrix <code>a</code>.
@param a a 2-dimensional array <code>(m by n)</code>.
@return a <code>(n by m)</code> matrix equal to the transpose of 
<code>a</code>.
@exception IllegalArgumentException if the number of elements of any row does 
not equal the number of elements of the first row.
*/
public static double [][] transpose( double [][] a ) {
  checkMatrix(a);
  int m=a.length;
  int n=a[0].length;
  double [][] b=new double [n][m];
  for( int i=0; i<n; i++){
    for( int j=0; j<m; j++){
      b[i][j]=a[j][i];
    }
  }
  return b;
}

// Return the transpose of a specified matrix a.
private static int [][] transpose( int [][] a ) {
  checkMatrix(a);
  int m=a.length;
  int n=a[0].length;
  int [][] b=new int [n][m];
  for( int i=0; i<n; i++){
    for( int j=0; j<m; j++){
      b[i][j]=a[j][i];
    }
  }
  return b;
}

/**
Multiply a vector by a matrix (<code>b * a</code>).
@param b a 1-dimensional array equal in size to the number of rows 
of <code>a</code>.
@param a a 2-dimensional array.
@return a 1-dimensional array equal to the product of <code>b</code> *
<code>a</code>.
@exception IllegalArgumentException if the number of elements of any row of 
<code>a</code> does not equal the number of elements of the
first row or if the size of the vector <code>b</code> does not equal the 
number of rows of <code>a</code>.
*/
public static double [] multiply( double [] b, double [][] a ) {
  checkMatrix(a);
  int m=a.length;
  int n=a[0].length;
  if( b.length != m ){
      Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.InconsistentVM",null);
  }
  double [] c=new double [n];
  for( int i=0; i<n; i++){
    for( int j=0; j<m; j++){
      // c starts as zeros, so this accumulates c[i] = sum over j of b[j]*a[j][i], the dot product
      // of b with column i.
      c[i] += b[j] * a[j][i];
    }
  }
  return c;
}

/**
Multiply a matrix by a vector (<code>a * b</code>).
@param a a 2-dimensional array.
@param b a 1-dimensional array the size of the number of columns of 
<code>a</code> 
@return a one-dimensional array equal to the product of <code>a</code> *
<code>b</code>.
@exception IllegalArgumentException if the number of elements of any row of 
<code>a</code> does
not equal the number of elements of the first row or if the size of the vector
<code>b</code> does not equal the number of columns of <code>a</code>.
*/
public static double [] multiply( double [][] a, double [] b ) {
  checkMatrix(a);
  int m=a.length;
  int n=a[0].length;
  if( b.length != n ){
      Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.InconsistentMV",null);
  }
  double [] c=new double [m];
  for( int i=0; i<m; i++ ){
    for( int j=0; j<n; j++ ){
      c[i] += a[i][j]*b[j];
    }
  }
  return c;
}

/**
Return the product of two matrices (<code>a * b</code>).
@param a a 2-dimensional array that is <code>(m by n)</code>.
@param b a 2-dimensional array that is <code>(n by p)</code>.
@return a <code>(m by p)</code> matrix that is the product of <code>a</code> *
<code>b</code>.
@exception IllegalArgumentException if the number of elements of any row of 
<code>a</code> or <code>b</code>does not equal the number
of elements of the first row or if the <code>number of columns of a</code>
does not equal the <code>number of rows of b</code>.
*/
public static double [][] multiply( double [][] a, double [][] b ) {
  // Work is tiled: NT rows of b (the shared dimension), LX rows of a and LY columns of b at a
  // time. a_t must be at least NT by LX.
  final int NT = 32;
  final int LX = 32, LY = 32;
  int i, j, k, m, n, p, m0, p0, n0, m1, p1, n1, m0_NT, p0_NT, p2;
  double [][] a_t = new double [NT][LX];
  double tem0, tem1, tem2, tem3;

  checkMatrix(a);
  checkMatrix(b);
  if( a[0].length != b.length ){
      Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.InconsistentMM",null);
  }
  m = a.length;
  p = b[0].length;
  n = b.length;
  m1 = p1 = n1 = m;
  double [][] c=new double [m][p];
  // Loop indices are 1-based, and every array access subtracts 1. Each pass over n0 adds a partial
  // sum into c, so c must start as zeros, which new double[][] provides.
  for( n0 = 1; n0 <= n; n0 += NT ){
    n1 = NT <= (n-n0+1) ? NT : (n-n0+1);
    for( m0 = 1; m0 <= m; m0 += LX ){
      m1 = LX <= (m-m0+1) ? LX : (m-m0+1);
      // The row count is rounded down to even for the 2x2 unrolled kernel. For example, m1=5 gives
      // m0_NT=4, and row 5 goes through the remainder loop below.
      m0_NT = 2*(m1/2);

      // a_t holds the current tile of a transposed, so a_t[i-n0][j-m0] = a[j-1][i-1]. Only the
      // first n1 by m1 entries are refreshed and only those are read, so values from an earlier,
      // larger tile never leak in.
      for( i = n0; i <= n0 + n1 - 1; i++ )
        for( j = m0; j <= m0 + m1 - 1; j++ )
          a_t[i-n0][j-m0] = a[j-1][i-1];

      for( p0 = 1; p0 <= p; p0 += LY ){
        p1 = LY <= (p-p0+1) ? LY : (p-p0+1);
        p0_NT = 2*(p1/2);

        // Each step computes a 2x2 block of c, rows j and j+1 times columns k and k+1, so every
        // loaded a_t and b value is used twice.
        for( k = p0; k <= p0 + p0_NT - 1; k += 2 ){
          for( j = m0; j <= m0 + m0_NT - 1; j += 2 ){
            tem0=0.0; tem2=0.0; tem1=0.0; tem3=0.0;
            for( i = n0; i <= n0 + n1 - 1; i++ ){
              tem0 += a_t[i-n0][j-m0] * b[i-1][k-1];
              tem1 += a_t[i-n0][j-m0+1] * b[i-1][k-1];
              tem2 += a_t[i-n0][j-m0] * b[i-1][k];
              tem3 += a_t[i-n0][j-m0+1] * b[i-1][k];
            }
            c[j-1][k-1] += tem0;
            c[j][k-1] += tem1;
            c[j-1][k] += tem2;
            c[j][k] += tem3;
          }

          // An odd m1 leaves one row per column pair. It is finished here with the same two
          // columns.
          if( m0_NT < m1 )
            for( j = m0+m0_NT; j <= m0+m1-1; j++ ){
              tem0=0.0; tem1=0.0;
              for( i = n0; i <= n0 + n1 - 1; i++ ){
                tem0 = tem0 + a_t[i-n0][j-m0]*b[i-1][k-1];
                tem1 = tem1 + a_t[i-n0][j-m0]*b[i-1][k];
              }
              c[j-1][k-1] = c[j-1][k-1] + tem0;
              c[j-1][k] = c[j-1][k] + tem1;
            }
        }

        // An odd p1 leaves one column of b. It is handled alone, still pairing rows where
        // possible.
        if( p0_NT < p1 )
          for( k = p0 + p0_NT; k <= p0 + p1 - 1; k++ ){
            p2 = 2*(m1/2);
            for( j = m0; j <= m0 + p2 - 1; j += 2 ){
              tem0=0.0;
              tem1=0.0;
              for( i = n0; i <= n0 + n1 - 1; i++ ){
                tem0 = tem0 + a_t[i-n0][j-m0]*b[i-1][k-1];
                tem1 = tem1 + a_t[i-n0][j-m0+1]*b[i-1][k-1];
              }
              c[j-1][k-1] = c[j-1][k-1] + tem0;
              c[j][k-1] = c[j][k-1] + tem1;
            }

            // This covers the last odd row of the last odd column as a single dot product.
            if( p2 < m1 )
              for( j = m0+p2; j <= m0+m1-1; j++ ){
                tem0 = 0.;
                for( i = n0; i <= n0 + n1 - 1; i++ )
                  tem0 = tem0 + a_t[i-n0][j-m0]*b[i-1][k-1];

                c[j-1][k-1] = c[j-1][k-1] + tem0;
              }
          }
      }
    }
  }
  return c;
}

/**
Return the product of two matrices (<code>a * b</code>) based on the specified
number of threads.
@param a a 2-dimensional array that is <code>(m by n)</code>.
@param b a 2-dimensional array that is <code>(n by p)</code>.
@param numberOfThreads the number of threads to use when doing the matrix
  multiply.
@return a <code>(m by p)</code> matrix that is the product of <code>a</code> *
<code>b</code>.
@exception IllegalArgumentException if the number of elements of any row of 
<code>a</code> or <code>b</code> does not equal the number
of elements of the first row or if the <code>number of columns of a</code>
does not equal the <code>number of rows of b</code>.
@see com.telvovio.math.Matrix#multiply
*/
public static double [][] multiply( double [][] a, double [][] b,
    int numberOfThreads
){
  checkMatrix(a);
  checkMatrix(b);
  if( a[0].length != b.length ){
      Messages.throwIllegalArgumentException("com.telvovio.math","Matrix.InconsistentMM",null);
  }
  // Values below 1 are raised to 1, so the work still runs on one new thread.
  if( numberOfThreads < 1 ){
    numberOfThreads = 1;
  }
  int blockSize = 32;

  int M = a.length;
  int P = b[0].length;
  double [][] c = new double[M][P];
  // b is replaced by its transpose so that each cell of c is the dot product of two contiguous
  // rows. This rebinds the local variable only.
  b = transpose( b );

  /**
   * A local class that runs the matrix multiply in a thread.
   */
  class MultiplyThread implements Runnable {
    private int id;
    private int threads;
    private double [][] rowsA;
    private double [][] transB;
    private double [][] c;

    /**
     * Construct a new multiply thread.
     */
    public MultiplyThread( 
        double [][]rowsA, double [][]transB, double [][]c, int id, int threads
    ){
      this.rowsA = rowsA;
      this.transB = transB;
      this.c = c;
      this.id = id;
      this.threads = threads;
    }

    /**
     * Run the thread.
     */
    public void run() {
      int M = rowsA.length;
      int P = c[0].length;
      int N = rowsA[0].length;
  
      // Get the section of the C array that the multiply thread will
      // calculate.
      double PMNKPerThread = (double)(M*P)/threads;
      int myStartIndex = 0;
      int myStopIndex = 0;
      
      // Every thread computes the same sequence of stops, so the runs meet with no gaps or
      // overlaps.
      for( int i=0; i<threads; i++ ){
        int curStopIndex = (int)(PMNKPerThread*(i+1)+0.5);
        
        if( i == id ){
          myStopIndex = curStopIndex;
          break;
        }
        
        myStartIndex = curStopIndex;
      }
      
      int range = myStopIndex - myStartIndex;
      // This happens when there are more threads than cells, for example 4 cells and 8 threads.
      if( range == 0 ){
        // Nothing assigned to this thread.
        return;
      }
      
      // The stop is made inclusive, then both flat indices are split into row and column using
      // index = row*P + col.
      myStopIndex -= 1;
      int myStartRow = myStartIndex / P;
      int myStartCol = myStartIndex - (myStartRow*P);
      int myStopRow = myStopIndex / P;
      int myStopCol = myStopIndex - (myStopRow*P);

      // For each row of A multiplied by each row of B.
      for( int sliceStartRow=myStartRow; sliceStartRow<=myStopRow; 
        sliceStartRow+=blockSize
      ){ // For each block of rows of A.
        // This is the exclusive end of this block of rows, clipped to the thread's last row.
        int curBlockRows = Math.min( sliceStartRow+blockSize, myStopRow+1 );

        for( int sliceStartCol=0; sliceStartCol<P; sliceStartCol+=blockSize ){
          // For each block of rows of B.
          int curBlockCols = Math.min( sliceStartCol+blockSize, P );
          
          for( int curRow=sliceStartRow; curRow<curBlockRows; curRow++ ){
            for( int curCol=sliceStartCol; curCol<curBlockCols; curCol++ ){
            // Multiply each block and accumulate in place in C.
              if( curRow == myStartRow && curCol < myStartCol ){
                continue;
              }else if( curRow == myStopRow && curCol > myStopCol ){
                break;
              }

              double [] curRowOfA = rowsA[curRow];
              double [] curRowOfTransB = transB[curCol];
              double tmp = 0.d;

              for( int i=0; i<N; i++ ){
                tmp += curRowOfA[i] * curRowOfTransB[i];
              }

              // This is a plain assignment, not an accumulation, because each cell is computed in
              // one pass over all N.
              c[curRow][curCol] = tmp;
            }
          }
        }
      }
    }
  }

  // Create the threads and the runnable classes that actually do the work.
  MultiplyThread[] threadObjects = new MultiplyThread[numberOfThreads];
  Thread[] threads = new Thread[numberOfThreads];

  // All runnables share a, the transposed b and c, and only id differs.
  for( int i=0; i<numberOfThreads; i++ ){
    threadObjects[i] = new MultiplyThread( a, b, c, i, numberOfThreads );
    threads[i] = new Thread( threadObjects[i] );
    threads[i].start();
  }

  // Wait for all of the threads to finish.  
  boolean interrupted = false;
  for( int i=0; i<numberOfThreads; i++ ){
    try {
      // Joining every thread before returning makes all writes to c visible to the caller.
      threads[i].join();
    }catch( InterruptedException e ){
      interrupted = true;
      i--;
    }
  }
  if( interrupted ){
    Thread.currentThread().interrupt();
  }

  // Return the resulting array of doubles.
  return c;
}

/**
Add two matrices (<code>a + b</code>).
@param a a 2-dimensional array that is <code>(m by n)</code>.
@param b a 2-dimensional array that is <code>(m by n)</code>.
@return a <code>(m by n)</code> matrix equal to the addition of two 
matrices (<code>result = a + b</code>).
@exception IllegalArgumentException if the number of elements of any row of 
<code>a</code> or <code>b</code> 
does not equal the number of elements of the first row of either matrix or 
if <code>a</code> and <code>b</code> are different dimensions.
*/
public static double [][] add( double [][] a, double [][] b ) {
  int i, j;

  checkMatrix(a);
  int m=a.length, n=a[0].length;
  checkMatrix(b);
  int age=b.length, nge=b[0].length;
  // Both shapes must match exactly. checkMatrix has already made every row as wide as row 0.
  if( m != age || n != nge ){
      Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.Size",null);
  }
  double [][] result = new double [m][n];

  for( i = 0; i < m; i++ )
    for( j = 0; j < n; j++ )
      result[i][j] = a[i][j] + b[i][j];

  return( result );
}

/**
Subtracts two matrices (<code>a - b</code>).
@param a a 2-dimensional array that is <code>(m by n)</code>.
@param b a 2-dimensional array that is <code>(m by n)</code>.
@return the <code>(m by n)</code> matrix equal to result 
<code>(a - b)</code>.
@exception IllegalArgumentException if the number of elements of any row of 
<code>a</code> or <code>b</code> does not equal the number of elements of the
first row of either matrix or if <code>a</code> and <code>b</code> are 
different dimensions.
*/
public static double [][] subtract( double [][] a, double [][] b ) {
  int i, j;

  checkMatrix(a);
  int m=a.length, n=a[0].length;
  checkMatrix(b);
  int age=b.length, nge=b[0].length;
  // Both shapes must match exactly. checkMatrix has already made every row as wide as row 0.
  if( m != age || n != nge ){
      Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.Size",null);
  }
  double [][] result = new double [m][n];

  for( i=0; i<m; i++ )
    for( j=0; j<n; j++ )
      result[i][j] = a[i][j] - b[i][j];

  return( result );
}

/**
Return the one-norm of a matrix, defined as the largest sum of the
absolute values of the elements of a column.
@param a a 2-dimensional array that is <code>(m by n)</code>.
@return the one-norm of <code>a</code>.
@exception IllegalArgumentException if the number of elements of 
any row of <code>a</code> does not equal the number of elements of the
first row of the matrix.
*/
public static double oneNorm( double [][] a ) {
  int m, n;
  double result;

  checkMatrix(a);
  m = a.length;
  n = a[0].length;

  // Column sums are never negative, so 0 is a valid start and is the result for a matrix with no
  // columns.
  result = 0.;
  for( int j=0; j<n; j++ ){
    double norm = 0.;
    for( int i=0; i<m; i++ )
      norm = norm + Math.abs(a[i][j]);

    if( norm > result )
      result = norm;
  }

  return( result );
}

/**
Return the Frobenius norm of a matrix, defined as the 
square root of the sum of the squares of the matrix elements
(<code>(sum(a(i,j)**2))**.5</code>).
@param a a 2-dimensional array.
@return Frobenius norm of <code>a</code>.
@exception IllegalArgumentException if the number of elements of 
any of the rows of <code>a</code> do not equal the number of elements of
the first row.
*/
public static double frobeniusNorm( double [][] a ) {
  checkMatrix(a);
  double result = 0.;
  for( int i = 0; i < a.length; i++ ){
     double [] ai = a[i];
     for( int j = 0; j < ai.length; j++ ){
      double aij = ai[j];
      result += aij * aij;
    }
  }

  return( Math.sqrt(result) );
}

/**
Return the infinity norm of a matrix, defined as the largest sum of the
absolute values of the elements of a row.
@param a a 2-dimensional array.
@return the infinity norm of <code>a</code>.
@exception IllegalArgumentException if the number of elements of any 
of the rows of <code>a</code> does not equal the number of elements of the
first row.
*/
public static double infinityNorm( double [][] a ) {
  int m, n;
  double result;

  checkMatrix(a);
  m = a.length;
  n = a[0].length;

  // Row sums are never negative, so 0 is a valid start and is the result for a matrix with no
  // rows.
  result=0.;
  for( int i=0; i<m; i++ ){
    double norm = 0.;
    for( int j=0; j<n; j++){
      norm = norm + Math.abs(a[i][j]);
    }

    if( norm > result )
      result = norm;
  }

  return( result );
}

/**
Determine if a matrix is symmetric.
@param a a 2-dimensional array.
@return <code>true</code> if the matrix is symmetric; 
<code>false</code> otherwise.
@exception IllegalArgumentException if the number of elements of any row of 
<code>a</code>
does not equal the number of elements of the first row.
*/
public static boolean isSymmetric( double [][] a ) {
  checkMatrix(a);
  int n = a.length;
  // A non-square matrix returns false instead of throwing.
  if( n != a[0].length ) return( false );

  // Only entries below the diagonal are compared with their mirrors. The comparison is exact, with
  // no tolerance.
  for( int k=1; k<n; k++ )
    for( int j=0; j<k; j++ )
      if( a[k][j] != a[j][k] ) return( false );

  return( true );
}

/** 
Return the inverse of a matrix known to be lower triangular 
(<code>a<sup>-1</sup></code>).  Only the lower triangle of the input 
matrix is used.
@param a the lower triangular matrix <code>a</code>
@return the inverse of the lower triangular <code>a</code>
@exception IllegalArgumentException if <code>a</code> is singular.
@exception IllegalArgumentException if the number of elements of any row of 
<code>a</code> does not equal the number of elements of the first row.
*/
public static double [][] inverseLowerTriangular( double [][] a ) {
  // A pivot whose magnitude is at or below this value is reported as singular before any division,
  // so no infinities are produced.
  double epsMachine=2.225073858507201e-308;
  checkSquareMatrix(a);
  int n = a.length;

  // beta holds the transpose of the lower triangle of a.
  double [][] beta = new double [n][n];
  // This reads only a[j][i] with j >= i, so entries above the diagonal of a are ignored. beta
  // holds the upper-triangular transpose.
  for( int i=0; i<n; i++)
    for( int j=i; j<n; j++)
      beta[i][j] = a[j][i];

  int ncol,k;
  double ajj, cajj;

  // Columns are processed from the last (ncol = n-1) back to the first. At step k, rows
  // ncol+1..n-1 of beta already hold the inverted trailing block.
  for( k = 0; k < n; k++ ){
    ncol = n - k - 1;

    // Compute 1/A(K,K) (ajj).
    ajj = beta[ncol][ncol];
    if (Math.abs(ajj) <= epsMachine){
      Messages.throwIllegalArgumentException("com.telvovio.math","SingularMatrixException.Message",null);
    }
    beta[ncol][ncol] = 1.0 / beta[ncol][ncol];
    ajj = beta[ncol][ncol];

    cajj = -ajj;
    // This scales the already inverted part of row ncol by -1/a(ncol,ncol). It is skipped at the
    // first step, where nothing is inverted yet.
    if( ncol != n-1 )
      for( int j = ncol+1; j <= ncol+k; j++ )
	beta[ncol][j] *= cajj;

    // Column ncol of each earlier row is folded into that row through row ncol, then cleared.
    for( int j = 0; j <= (ncol-1); j++ ){
      cajj = beta[j][ncol];
      beta[j][ncol] = 0.;
      for( int i = ncol; i < ncol+(k+1); i++ )
	beta[j][i] += cajj * beta[ncol][i];
    }
  }

  // Move the resultant upper triangle matrix into alpha.

  double [][] alpha = new double [n][n];
  for( int i=0; i<n; i++)
    for( int j=0; j<n; j++)
      if( j>= i )
        alpha[j][i] = beta[i][j];
      else
        alpha[j][i] = 0.;

  // Example: a = {{2,0},{3,4}} gives {{0.5,0},{-0.375,0.25}}. The off-diagonal entry is -3/(2*4).
  return(alpha);
}

/** 
Return the inverse of a matrix known to be upper triangular 
(<code>a<sup>-1</sup></code>).  Only the upper triangle is used.
@exception IllegalArgumentException if <code>a</code> is singular.
@exception IllegalArgumentException if the number of elements of any row 
of <code>a</code> does not  equal the number of elements of the first row.
*/
public static double [][] inverseUpperTriangular( double [][] a ) {
  checkSquareMatrix(a);
  int n = a.length;
  // A pivot whose magnitude is at or below this value is reported as singular before any division.
  double epsMachine=2.225073858507201e-308;
  double [][] beta = new double [n][n];
  // This reads only a[i][j] with j >= i, so entries below the diagonal of a are ignored. beta
  // holds their transpose as a lower triangle.
  for( int i=0; i<n; i++)
    for( int j=i; j<n; j++)
      beta[j][i] = a[i][j];

  int k;
  double ajj, cajj;

  // Here k is 1-based and runs forward. Rows 1..k-1 of beta already hold the inverted leading
  // block.
  for( k = 1; k <= n; k++ ){

    // Compute 1/a(k,k) in beta[k-1][k-1].
    if( Math.abs(beta[k-1][k-1]) <= epsMachine)
      Messages.throwIllegalArgumentException("com.telvovio.math","SingularMatrixException.Message",null);
    beta[k-1][k-1] = 1./beta[k-1][k-1];
    ajj = beta[k-1][k-1];
    cajj = -ajj;

    if( k != 1 )
      for( int j = 1; j < k; j++ )
	beta[k-1][j-1] *= cajj;

    if( n > k ){
      for( int j = k+1; j <= n; j++ ){
  	cajj = beta[j-1][k-1];
	beta[j-1][k-1] = 0.;
	for( int i = 1; i < k+1; i++ )
  	  beta[j-1][i-1] += cajj * beta[k-1][i-1];
      }
    }
  }

  // Move the transpose of the resultant lower triangle matrix into alpha.

  double [][] alpha = new double [n][n];
  for( int i=0; i<n; i++)
    for( int j=0; j<n; j++)
      if( j >= i )
        alpha[i][j] = beta[j][i];
      else
        alpha[i][j] = 0.;

  // Example: a = {{2,3},{0,4}} gives {{0.5,-0.375},{0,0.25}}.
  return(alpha);
}

}
