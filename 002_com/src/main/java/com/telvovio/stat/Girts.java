package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.math.BLAS;

/**
 * Matrices held as double[][] use a[j][i] for the element in row i, column j. So a[j] is column j,
 * and its entries 0..j hold the upper triangle.
 */
public class Girts {
    // Solves the triangular systems defined by a for each of the nrhs
    // columns of b, storing the solutions in x; for job 3 or 4 the inverse
    // of a is also computed in t
    public static boolean girts (int n, double a[][], int lda, int nrhs,
            double b[], int ldb, int job, int info[], double x[], int _x,
            int ldx, double t[][], int ldt) {
        // The counter sits in a one-element array so the helpers can change it. After the calls
        // below it holds 7, and girts does not read it again.
        int workspaceCount[] = new int[1];
        workspaceCount[0] = 0;
        double packedA[] = new double[n*n];
        boolean girts = false;
        workspaceCount[0] = 1;
        l_c1dim(1, n, 'n', lda, workspaceCount);
        workspaceCount[0] = workspaceCount[0]+2;
        // Check that any rows in a with zero diagonals don't have any nonzero
        // values to the right of the diagonal
        l_c1r(n, a, lda, workspaceCount);
        // Compute rank of upper triangular matrix a
        info[0] = 0;
        // Rank counts exact nonzero diagonals, with no tolerance. Diagonals 2, 0, 5 give info[0] =
        // 2.
        for (int i = 0; i<n; i++) {
            if (a[i][i]!=0.0)
                info[0] = info[0]+1;
        }
        // Copy b into x
        for (int i = 1; i<=nrhs; i++) {
            // Each right-hand side is a column of n values starting at ldb*(i-1) in b and at
            // _x+ldx*(i-1) in x.
            System.arraycopy(b, ldb*(i-1), x, _x+ldx*(i-1), n);
        }
        // Rank-deficient solve by column-oriented back substitution. x(k) is final only once
        // columns k+1..n have been subtracted from it, so k must run from n down to 1.
        if ((job==1||job==3)&&info[0]<n) {
            for (int i = 1; i<=nrhs; i++) {
                for (int k = n; k>=1; k--) {
                    if (a[k-1][k-1]==0.0) {
                        // Determine if x need be set to 0 at this position
                        if (x[_x+k+ldx*(i-1)-1]!=0.0) {
                            Warning.print("Girts", "com.telvovio.stat",
                                    "CategoricalGenLinModel.ToleranceInconsistent1",
                                    new Object[]{new Integer(k), new Integer(i),
                                    new Double(x[_x+k+ldx*(i-1)-1])}
                                    );
                        }
                    // Set x(k,i) to 0.0
                    x[_x+k+ldx*(i-1)-1] = 0.0;
                    } else {
                        x[_x+k+ldx*(i-1)-1] = x[_x+k+ldx*(i-1)-1]/a[k-1][k-1];
                        // Remove the contribution of x(k) from x(1) through
                        //x(k-1)
                        BLAS.axpy(k-1, -x[_x+k+ldx*(i-1)-1], a[k-1], 0, 1, x, _x
                                +ldx*(i-1), 1);
                    }
                }
            }
        } else if ((job==1||job==3)&&info[0]==n) {
            // Full rank: pack a column-major as packedA[j*n + i] = a[j][i], the layout l_trsv
            // reads. With n = 2, packedA is {a[0][0], a[0][1], a[1][0], a[1][1]}.
            int k = 0;
            for (int j = 0; j<n; j++) {
                for (int i = 0; i<n; i++) {
                    packedA[k] = a[j][i];
                    k = k+1;
                }
            }
            // TRSV Constraints
            // Matrix order(a) must be at least max (1, n).
            // INCX must not be zero.
            for (int i = 1; i<=nrhs; i++) {
                l_trsv('U', 'N', 'N', n, packedA, n, x,
                        _x+ldx*(i-1), 1);
            }
        } else if (job==2||job==4) {
            // Transposed solve by forward substitution. Each x(k) uses x(1..k-1), which are
            // already final, so k runs upward.
            if (info[0]<n) {
                for (int i = 1; i<=nrhs; i++) {
                    for (int k = 1; k<=n; k++) {
                        double sumXBX = (x[_x+k+ldx*(i-1)-1]
                                -BLAS.dot(k-1, a[k-1], 0, 1, x, _x
                                +ldx*(i-1), 1));
                        if (a[k-1][k-1]==0.0) {
                            // Determine if x need be set to 0 at this position
                            double tol = (Math.abs(x[_x+k+ldx*(i-1)-1])
                                    +l_a1ot(k-1, a[k-1], 0, 1, x, _x
                                    +ldx*(i-1), 1))*4.440892098500626E-14;
                            if (Math.abs(sumXBX)>tol) {
                                Warning.print("Girts", "com.telvovio.stat",
                                        "CategoricalGenLinModel.ToleranceInconsistent2",
                                        new Object[]{new Integer(k), new Integer(i)}
                                        );
                            }
                            // Set x(k,i) to 0.0
                            x[_x+k+ldx*(i-1)-1] = 0.0;
                        } else {
                            x[_x+k+ldx*(i-1)-1] = sumXBX/a[k-1][k-1];
                        }
                    }
                }
            } else {
                // Packs a with the indices swapped relative to the job 1 copy, packedA[j*n + i] =
                // a[i][j], before the transposed l_trsv call.
                int k = 0;
                for (int j = 0; j<n; j++) {
                    for (int i = 0; i<n; i++) {
                        packedA[k] = a[i][j];
                        k = k+1;
                    }
                }
                for (int i = 1; i<=nrhs; i++) {
                    l_trsv('U', 'T', 'N', n, packedA, n, x,
                            _x+ldx*(i-1), 1);
                }
            }
        }
        // Compute the inverse of the triangular matrix in t
        if (job==3||job==4) {
            // Copies only entries 0..i of each row of a, the stored triangle. Entries of t past
            // the diagonal are cleared at the end. t needs at least a.length rows.
            for (int i = 0; i<a.length; i++) {
                System.arraycopy(a[i], 0, t[i], 0, i+1);
            }
            for (int k = 1; k<=n; k++) {
                // A zero diagonal clears the whole of column k of t, diagonal included, instead of
                // dividing by zero.
                if (t[k-1][k-1]==0.0) {
                    BLAS.set(k, 0.0, t[k-1], 0);
                } else {
                    t[k-1][k-1] = 1.0/t[k-1][k-1];
                    BLAS.scal(k-1, -t[k-1][k-1], t[k-1], 0);
                    if (k<n) {
                        // ger and scal address t through flat offsets, where offset r*ldt + c
                        // means t[r][c]. This holds only when ldt equals t[0].length. Here
                        // ldt*(k-1) is t[k-1][0], k+ldt*k-1 is t[k][k-1], and ldt*k is t[k][0].
                        ger(k-1, n-k, 1.0, t, ldt*(k-1), 1, t, k+ldt*k
                                -1, ldt, t, ldt*k, ldt);
                        // With stride ldt this walks t[k..][k-1], which is row k of the matrix in
                        // columns k+1 onward.
                        scal(n-k, t[k-1][k-1], t, k+ldt*k-1, ldt);
                    }
                }
            }
            // Zero out the elements to the right of the diagonal in each row of t
            for (int k = 1; k<=n-1; k++) {
                // Clears t[k-1][k..n-1], the part below the diagonal of the matrix.
                BLAS.set(n-k, 0.0, t[k-1], k, 1);
            }
        }
        // girts is never assigned after its initialization, so this always returns false. The rank
        // is reported through info[0].
        return girts;
    }
    /**
     * Computes a := a + alpha*x*y' on matrices addressed through flat offsets. Column j of the
     * update starts at _a + (j-1)*lda.
     */
    public static void ger (int m, int n, double alpha,
            double[][] x, int _x, int incx, double[][] y, int _y, int incy,
            double[][] a, int _a, int lda) {
        if (m==0||n==0||alpha==0.0)
            return ;
        // The first call passes inc 0, so it reads the start position without moving the cursor.
        int[] tempy = {_y};
        int[] indy;
        indy = matrixIndicies(y[0].length, tempy, 0);
        int tempa = 1;
        for (int j = 1; j<=n; j++) {
            axpy(m, alpha*y[indy[0]][indy[1]], x,
                    _x, incx, a, _a+tempa-1, 1);
            indy = matrixIndicies(y[0].length, tempy, incy);
            tempa = tempa+lda;
        }
    }
    public static void axpy (int n, double alpha,
            double[][] x, int _x, int incx, double y[][], int _y, int incy) {
        int[] tempx = {_x};
        int[] tempy = {_y};
        int[] indx = matrixIndicies(x[0].length, tempx, 0);
        int[] indy = matrixIndicies(y[0].length, tempy, 0);
        if (n<=0||alpha==0.0)
            return ;
        for (int i = 0; i<n; i++) {
            y[indy[0]][indy[1]] = y[indy[0]][indy[1]]+alpha*x[indx[0]][indx[1]];
            indx = matrixIndicies(x[0].length, tempx, incx);
            indy = matrixIndicies(y[0].length, tempy, incy);
        }
    }
    /**
     * Advances the flat cursor t[0] by inc, then splits it into {row, column} with cols entries
     * per row. With cols 4 and a new cursor of 9 the result is {2, 1}.
     */
    private static int[] matrixIndicies (int cols, int[] t, int inc) {
        int[] ind_twod = new int[2];
        t[0] = t[0]+inc;
        ind_twod[0] = t[0]/cols;
        ind_twod[1] = t[0]%cols;
        return ind_twod;
    }
    private static void scal (int n, double alpha, double[][] x, int _x,
            int incx) {
        if (n>0) {
            // Flattens x row by row, scales it, then copies every row back. Every row must have
            // x[0].length entries.
            double[] a = new double[x[0].length*x.length];
            for (int i = 0; i<x.length; i++) {
                System.arraycopy(x[i], 0, a, i*x[0].length, x[0].length);
            }
            if (incx!=1) {
                // Code for increment not equal to 1
                for (int i = 0, ix = _x; i<n; i++, ix = ix+incx) {
                    a[ix] = alpha*a[ix];
                }
            } else {
                // Code for increment equal to 1
                for (int i = 0; i<n; i++) {
                    a[_x+i] = alpha*a[_x+i];
                }
            }
            for (int i = 0; i<x.length; i++) {
                System.arraycopy(a, i*x[0].length, x[i], 0, x[0].length);
            }
        }
    }
    /**
     *
     * Counts workspace dimension used by driver routines.
     */
    public static void l_c1dim (int itype, int n, char prec,
            int lda, int[] workspaceCount) {
        // Every path adds exactly 3 to workspaceCount[0]. Neither prec nor lda changes the count.
        if (prec=='*') {
            workspaceCount[0] = workspaceCount[0]+1;
            workspaceCount[0] = workspaceCount[0]+1;
            if (lda>=1) {
                workspaceCount[0] = workspaceCount[0]+1;
            } else {
                workspaceCount[0] = workspaceCount[0]+1;
            }
        } else {
            workspaceCount[0]=workspaceCount[0]+1;
            workspaceCount[0]=workspaceCount[0]+1;
            if (lda>=1) {
                workspaceCount[0]=workspaceCount[0]+1;
            } else {
                workspaceCount[0]=workspaceCount[0]+1;
            }
        }
    }
    /**
     *
     * Checks a positive-definite matrix to ensure that rows with zero
     * diagonals have all zero elements to the right of the diagonal
     */
    public static void l_c1r (int n, double[][] a, int lda,
                                       int[] workspaceCount) {
       // A zero diagonal at a[k-1][k-1] requires every later entry a[k..n-1][k-1] to be exactly
       // zero. Otherwise IllegalArgumentException is thrown before the counter is incremented.
       for (int k = 1; k <= n; k++) {
            if (a[k-1][k-1]==0.0) {
                for (int i = k+1; i <= n; i++) {
                    if (a[i-1][k-1] != 0.0) {
                        Messages.throwIllegalArgumentException(
                                "com.telvovio.stat","CholeskyFactor.RmnElmntsNotZero",null);
                    }
                }
            }
        }
        workspaceCount[0] = workspaceCount[0]+1;
    }
    /**
     * Sums |x_i*y_i| over n strided pairs. girts uses it as the scale of its rounding tolerance.
     */
    public static double l_a1ot (int n, double[] x, int _x, int incx,
            double[] y, int _y, int incy) {
        double sum = 0.0;
        if (n>0) {
            if (incx==1&&incy==1) {  //if both increments are 1, add consecutive products
                for (int i = 1; i<=n; i++) {
                    sum = sum+Math.abs(x[_x+i-1]*y[_y+i-1]);
                }
            } else {     // an increment is not equal to 1, so increment accordingly
                int kx = 1;
                int ky = 1;
                if (incx<0) {
                    // A negative increment starts at the far end: n = 3 and incx = -2 give kx = 5,
                    // visiting 5, 3, 1.
                    kx = 1+(1-n)*incx;
                }
                if (incy<0) {
                    ky = 1+(1-n)*incy;
                }
                for (int i = 1; i<=n; i++) {
                    sum = sum+Math.abs(x[_x+kx-1]*y[_y+ky-1]);
                    kx = kx+incx;         // increment
                    ky = ky+incy;
                }
            }
        }
        return sum;
    }
    /**
     * Solves a triangular linear system on vectors.
     */
    public static void l_trsv (
                        char uplo,
                        char trans,
                        char diag,
                        int n,
                        double[] a, int lda,
                        double[] x, int _x, int incx) {

// Local Scalars
    boolean nounit, upper, lside;

//  ********************************************************************
//  *  PURPOSE */
//  *  Solves a triangular linear system.   x := inv(op(a))*x. */
//  *  op(a) = a   or   op(a) = transpose(a).
//  *
//  *  ARGUMENTS */
//  *  uplo   - Character specifying whether a is an upper or lower */
//  *           triangular matrix. */
//  *           Set uplo = 'U' or 'u' to indicate that a is upper */
//  *           triangular; any other value indicates lower triangular. */
//  *  trans  - Character specifying op(A) in the matrix equation. */
//  *           Set trans = 'T', 't', 'C' or 'c' to indicate that op(A) */
//  *           should be transposed; any other value uses a itself. */
//  *  diag   - Set diag = 'N' or 'n' to divide by the diagonal of a; */
//  *           any other value takes the diagonal to be one. */
//  *  n      - The order of the matrix a. */
//  *  a      - Array containing the triangular matrix a, stored by */
//  *           columns with leading dimension lda. */
//  *  lda    - leading dimension of a. */
//  *  x      - Before the call x contains the right-hand side; upon */
//  *           return x contains the solution. */
//  *  _x     - Offset of the first element of x. */
//  *  incx   - The increment for x.  (incx != 0)   For incx > 0, entry */
//  *           j of the conceptual vector is stored in entry */
//  *           1 + (j-1)*incx of array x.  If incx < 0, entry j of the */
//  *           conceptual vector is stored in entry 1 + (j-n)*incx */
//  *           of array x. */
//  ********************************************************************
    // Local variables
    int j, jx;
    double temp;
        // Quick return if possible
    if (n==0) {
        // n == 0 leaves x unchanged.
        return;
    }
    nounit = diag=='N' || diag=='n';
    upper = uplo=='U' || uplo=='u';
    lside = trans=='T' || trans=='t' || trans=='C' || trans=='c';
    if (upper) {
        if (lside) {
            // Form  x := inv( a' )*x
            if (incx>0) {
                jx = 1;
                for (j = 1; j<= n; j++) {
                    // Forward order is required for the transpose of an upper matrix, because the
                    // dot uses x(1..j-1), which are already solved in place.
                    temp = x[_x+jx-1];
                    temp = temp-BLAS.dot(
                            j-1, a, lda*(j-1), 1, x, _x
                            , incx);
                    if (nounit) {
                        // The diagonal element (j, j) sits at flat index (j-1)*(lda+1).
                        temp = temp/a[j+lda*(j-1)-1];
                    }
                    x[_x+jx-1] = temp;
                    jx = jx+incx;
                }
            } else {
                jx = 1+(1-n)*incx;
                for (j = 1; j<= n; j++) {
                    temp = x[_x+jx-1];
                    temp = temp-BLAS.dot(
                            j-1, a, lda*(j-1), 1, x, _x
                            +jx-incx-1, incx);
                    if (nounit) {
                        temp = temp/a[j+lda*(j-1)-1];
                    }
                    x[_x+jx-1] = temp;
                    jx = jx+incx;
                }
            }
        } else {
            // Form x := inv(a)*x
            if (incx>0) {
                // Back substitution starts from the last entry, which for incx > 0 sits at
                // 1+(n-1)*incx.
                jx = 1+(n-1)*incx;
                for (j = n; j>= 1; j--) {
                    temp = x[_x+jx-1];
                    if (j<n) {
                        // The part of row j right of the diagonal starts at element (j, j+1), flat
                        // index j + lda*j - 1, and steps by lda along the row.
                        temp = temp - BLAS.dot(
                                (n-j), a, j+lda*j-1, lda, x, _x
                                +jx+incx-1, incx);
                    }
                    if (nounit) {
                        temp = temp/a[j+lda*(j-1)-1];
                    }
                    x[_x+jx-1] = temp;
                    jx = jx-incx;
                }
            } else {
                jx = 1;
                for (j = n; j >= 1 ; j--) {
                    temp = x[_x+jx-1];
                    if (j<n) {
                        temp = temp-BLAS.dot(
                                (n-j), a, j+lda*j-1, lda, x, _x
                                , incx);
                    }
                    if (nounit) {
                        temp = temp/a[j+lda*(j-1)-1];
                    }
                    x[_x+jx-1] = temp;
                    jx = jx-incx;
                }
            }
        }
    } else {
        if (lside) {
            // Form  x := inv( a' )*x
            if (incx>0) {
                jx = 1+(n-1)*incx;
                for (j = n; j>= 1; j--) {
                    temp = x[_x+jx-1];
                    if (j<n) {
                        temp = temp - BLAS.dot(
                                (n-j), a, j+lda*(j-1), 1, x, _x
                                +jx+incx-1, incx);
                    }
                    if (nounit) {
                        temp = temp/a[j+lda*(j-1)-1];
                    }
                    x[_x+jx-1] = temp;
                    jx = jx-incx;
                }
            } else {
                jx = 1;
                for (j = n; j >= 1 ; j--) {
                    temp = x[_x+jx-1];
                    if (j<n) {
                        temp = temp-BLAS.dot(
                                (n-j), a, j+lda*(j-1), 1, x, _x
                                , incx);
                    }
                    if (nounit) {
                        temp = temp/a[j+lda*(j-1)-1];
                    }
                    x[_x+jx-1] = temp;
                    jx = jx-incx;
                }
            }
        } else {
            // Form x := inv(a)*x
            if (incx>0) {
                jx = 1;
                for (j = 1; j<= n; j++) {
                    temp = x[_x+jx-1];
                    temp = temp-BLAS.dot(
                            j-1, a, j-1, lda, x, _x
                            , incx);
                    if (nounit) {
                        temp = temp/a[j+lda*(j-1)-1];
                    }
                    x[_x+jx-1] = temp;
                    jx = jx+incx;
                }
            } else {
                jx = 1+(1-n)*incx;
                for (j = 1; j<= n; j++) {
                    temp = x[_x+jx-1];
                    temp = temp-BLAS.dot(
                            j-1, a, j-1, lda, x, _x
                            +jx-incx-1, incx);
                    if (nounit) {
                        temp = temp/a[j+lda*(j-1)-1];
                    }
                    x[_x+jx-1] = temp;
                    jx = jx+incx;
                }
            }
        }
    }
      }
}
