package com.telvovio.math;

public class ComplexLU implements java.io.Serializable, Cloneable {
/**
 * Keep fixed so serialized instances stay readable; change it only when the stored fields change
 * incompatibly.
 */
static final long serialVersionUID = 7020680933234316977L;
static final  private int check = com.telvovio.Messages.check(0);

/**
 * The lu factorization of <code>A</code>, contained
 * in a Complex array. Array element
 * <code>factor[i][j]</code> contains <code>l[i][j]</code> for
 * <code>i &#8805; j</code> or <code>u[i][j]</code> for <code>i &lt; j</code>.
 */
protected Complex factor[][];


/**
 * A pivoting array used by the <b>LU</b> classes. The pivoting index <code>
 * ipvt[i]</code> is constrained by <code>i &#8804; ipvt[i] &lt; n</code>
 * for all <code>i</code>.
 */
protected int ipvt[];

private static final Complex ZERO = new Complex(0.0);
private static final Complex ONE = new Complex(1.0);

/**
 * Constructor
 * @param A a Complex[][] matrix of rank <i>n x n</i>.
 * @exception SingularMatrixException  The matrix given to the LUFactor
 * class is computationally singular.
 */
public ComplexLU(Complex A[][])
throws SingularMatrixException {
// Check that A is square and 2-subscripted
ComplexMatrix.checkSquareMatrix(A);

    int n   = A.length;                      // dimension of matrix
    ipvt = new int[n];
    // Working copies are split into real and imaginary parts, so A itself is never modified.
    double re[][] = new double[n][n];
    double im[][] = new double[n][n];
    for (int i = 0; i < n; i++) {
        for (int j = 0; j < n; j++) {
            re[i][j] = A[i][j].real();
        im[i][j] = A[i][j].imag();
        }
    }

    // Compute the factorization A = L*U
    double  max, mag;
    int     k = 0, ipvti = 0, i, j;

    // Compute Factorization
    for (k = 0; k < n-1; k++) {
        double rek[] = re[k];
        double imk[] = im[k];

        // Find ipvti, row permutation index
        max = -1.0;
        for (i=k; i<n; i++) {
            // |re|+|im| ranks magnitudes without a square root; it lies within a factor sqrt(2) of
            // the modulus.
            mag = Math.abs(rek[i]) + Math.abs(imk[i]);
            if (mag > max) {
                ipvti = i;
                max = mag;
            }
        }              // ipvti, rek[ipvti] and imk[ipvti] determined
        ipvt[k] = ipvti;                           // permutation index

        // Exchange (row) elements ipvti and k, of column k;
        // compute multiplier (row elements);
        // exchange column elements
        if (rek[ipvti] == 0.0 && imk[ipvti] == 0.0) {
            throw new SingularMatrixException();
        }
        if (ipvti != k) {
            double dtemp = rek[ipvti];
            rek[ipvti] = rek[k];
            rek[k] = dtemp;
            dtemp = imk[ipvti];
            imk[ipvti] = imk[k];
            imk[k] = dtemp;
            }
            // Multipliers are stored negated (a pivot of 2 gives d = -0.5), so the update below
            // and both solves add rather than subtract.
            Complex d = Complex.divide(-1.0, new Complex(rek[k], imk[k]));
            double dk1 = d.real();
            double dk2 = d.imag();

            for (i = k+1; i<n; i++) {
                double dl1 = rek[i] * dk1 - imk[i] * dk2;
                double dl2 = rek[i] * dk2 + imk[i] * dk1;
                rek[i] = dl1;
                imk[i] = dl2;
            }

        // Compute elements of the remainder of the matrix.
        for(i=k+1; i<n; i++) {
            double rei[] = re[i];
            double imi[] = im[i];
            double ami1 = rei[ipvti];
            double ami2 = imi[ipvti];
            // Each later row gets the same column interchange as row k before its update, which
            // keeps the columns consistent with ipvt.
            if (ipvti != k) {
                rei[ipvti] = rei[k];
                rei[k] = ami1;
                imi[ipvti] = imi[k];
                imi[k] = ami2;
            }
            for (j=k+1; j<n; j++) {
                double a1 = ami1*rek[j] - ami2*imk[j];
                double a2 = ami1*imk[j] + ami2*rek[j];

                rei[j] = rei[j] + a1;
                imi[j] = imi[j] + a2;
            }
        }
    }
    // The loop stops at n-2, so the last step has no interchange and its diagonal must be checked
    // here; for n = 1 this is the only check.
    ipvt[n-1] = n-1;
    if (re[n-1][n-1] == 0.0 && im[n-1][n-1] == 0.0) {
        throw new SingularMatrixException();
    }
    factor = new Complex[n][n];
    for (i = 0; i < n; i++) {
        for (j = 0; j < n; j++) {
            factor[i][j] = new Complex(re[i][j], im[i][j]);
        }
    }
}

/**
 * Solve Ax = b using the LU factorization of A.
 * @param b  The right hand side of the system.
 * @return The returned solution of <i>Ax</i> = <i>b</i>.
 * @see com.telvovio.math.ComplexLU#ComplexLU
 */
public Complex[] solve(Complex [] b)
{
        int n   = factor.length;              // dimension of matrix
        if (n != b.length) {
          Object[] args = {(new Integer(n)),(new Integer(b.length))};
          com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.math",
            "LU.SizeofB",args);
        }
        // Work on a copy so the caller's array is left unchanged.
        b = (Complex[])b.clone();
        // Solve Ly = b by forward elimination
        Complex elim;
        double sumre, sumim;
        // The forward pass divides by the diagonal, which belongs to the lower part of factor
        // along with the summed entries.
        for (int i = 0; i < n; i++) {
          elim = ZERO;
          Complex factori[] = factor[i];
          sumre = 0.0;
          sumim = 0.0;
          for (int j = 0; j < i; j++) {
                sumre += factori[j].real()* b[j].real()
                                - factori[j].imag() * b[j].imag();
                sumim += factori[j].real()* b[j].imag()
                                + factori[j].imag() * b[j].real();
          }
          elim = new Complex(sumre, sumim);
          b[i] = Complex.subtract(b[i],elim);
          b[i] = Complex.divide(b[i],factori[i]);
        }

        // Solve Ux = y by back substitution
            Complex temp;

        // The back pass adds because the upper multipliers are stored negated. Interchanges are
        // undone from the last to the first, and row n-1 never swaps.
        for (int i = n-2; i >= 0; i--) {
          Complex factori[] = factor[i];
          for (int j = i + 1; j < n; j++) {
                temp = Complex.multiply(factori[j],b[j]);
                b[i] = Complex.add(b[i],temp);
          }
// pivot results
          int ll = ipvt[i];
          if (ll != i) {
                temp = b[ll];
                b[ll] = b[i];
                b[i] = temp;
          }
        }
    return (b);
}

public Complex[] solveTranspose(Complex [] b) {
        int n   = factor.length;              // dimension of matrix
        if (n != b.length) {
          Object[] args = {(new Integer(n)),(new Integer(b.length))};
          com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.math",
            "LU.SizeofB",args);
        }
    b = (Complex[]) b.clone();

    // forward substitution
    Complex temp;
        for (int i = 0; i < n-1; i++) {
      // Interchanges are applied here in factorization order; temp, taken before the swap, equals
      // the new b[i].
      int ll = ipvt[i];
      temp = b[ll];
      if (ll != i) {
         b[ll] = b[i];
         b[i] = temp;
      }

      Complex factori[] = factor[i];
      for (int k = i+1; k < n; k++) {
        b[k] = Complex.add(b[k], Complex.multiply(temp,factori[k]));
      }
    }

    // backward substitution
        for (int i = n-1; i >= 0; i--) {
        Complex factori[] = factor[i];
        b[i] = Complex.divide(b[i],factori[i]);
        temp = Complex.negate(b[i]);
        for (int k = 0; k < i; k++) {
          b[k] = Complex.add(b[k], Complex.multiply(temp,factori[k]));
        }
        }

    // return answer
    return  (b);
    }

/**
 * Return the determinant.
 * @return The determinant of the <i>n x n</i>
 *      matrix, <code>A</code>, whose LU factorization is given.
 */
public Complex determinant()
    {
    Complex det = ONE;
        double sign = 1.0;
        int n   = factor.length;
    for (int i = 0; i < n; i++) {
      det = Complex.multiply(det,factor[i][i]);
    }
    // ipvt[i] is never below i, so ipvt[i] > i counts actual interchanges. Each one flips the
    // sign, so two swaps leave it positive.
    for (int i = 0; i < n; i++) {
            if (ipvt[i] > i) {
                sign = -sign;
            }
          }
        return Complex.multiply(sign,det);
    }

/**
 * Solve a system of the form Ax = b.
 * @param A	an <i>n x n</i> nonsingular matrix of type Complex.
 * @param b	an array of length <i>n</i> of type Complex. This means that
 *                <i>b</i> is assumed to be a column vector of dimension <i>n</i>.
 * @return The vector <code>x</code> such that <code>A * x = b</code>.
 * @see com.telvovio.math.ComplexLU#ComplexLU
 */
public static Complex[] solve(Complex[][] A,Complex [] b)
  throws SingularMatrixException
{
    // Length is checked before factoring, so a wrong b fails without the cost of the
    // factorization.
    int m = A.length, n = A[0].length;

    if (m != b.length){
      Object[] args = {(new Integer(m)),(new Integer(b.length))};
      com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.math",
"LU.SizeofB",args);
    }

    // Factor the matrix A
        ComplexLU tmp = new ComplexLU(A);

    // Solve the linear system
        Complex [] x = tmp.solve(b);

        return x;
}

/**
 * Return the Inverse of a LUFactor matrix.
 * @return The inverse of the n x n matrix <code>A</code>, whose
 *             LUFactor factorization is given.
 */
public Complex[][] inverse () {
        int n   = factor.length;
        Complex temp [] = new Complex[n];
        // temp is reused as each unit vector and reset afterwards; solve works on a copy, so temp
        // is not altered.
        for (int i = 0; i < n; i++) {
          temp[i] = ZERO;
        }
        Complex [][] x = new Complex[n][n];
        for (int i = 0; i < n; i++) {
          temp[i] = ONE;
          x[i] = solve(temp);
          temp[i] = ZERO;
        }
            // Each row of x holds a column of the inverse,
            // so x is the transpose of the inverse.
        return transpose(x);
}

/**
 * Compute conditional number of A given its LUFactor factor factored:
 * norm(A) * norm(inverse(A)), norm(A) = the 1-norm of A.
 * @return The condition of a <i>n x n</i> matrix.
 * @see com.telvovio.math.ComplexLU#ComplexLU
 */
public double condition (Complex[][] A) {
        int n = A.length;
        Complex [] x = new Complex[n];
        Complex [] y = new Complex[n];
        Complex v, yplus, yminus, sminus, splus;
        double normA;

        /* Compute norm(A) */
        normA = ComplexMatrix.oneNorm(A);
        /* Use rcond to estimate inverse(A) */
        for (int i = 0; i < n; i++) {
          x[i] = ZERO;
          y[i] = ZERO;
        }
        // For each k, both right-hand sides +1 and -1 are tried, and the one giving the larger sum
        // is kept, pushing x toward large growth.
        for (int k = n-1; k >= 0; k--) {
          Complex factork[] = factor[k];
          yplus = Complex.divide( Complex.subtract(1.0,y[k]),factork[k]);
          yminus = Complex.divide( Complex.subtract(-1.0, y[k]),factork[k]);
          sminus = yminus;
          splus = yplus;
          for (int i = 0; i < k; i++) {
                v = factork[i];
                splus = Complex.add(splus,
                   Complex.divide(Complex.add(y[i],Complex.multiply(v,yplus))
                                ,factor[i][i]));
                sminus = Complex.add(sminus,
                   Complex.divide(Complex.add(y[i],Complex.multiply(v,yminus))
                                ,factor[i][i]));
          }
          if (abs(splus) >= abs(sminus))
                x[k] = yplus;
          else x[k] = yminus;

          for (int i = 0; i < k; i++) {
                y[i] = Complex.add(y[i],Complex.multiply(factork[i],x[k]));
          }
        }

        // Scale x to a unit sum of |re|+|im|; x = (3, -1) gives temp 4 and then (0.75, -0.25).
        double temp = 0.0;
        for (int i = 0; i < n; i++)
          temp += abs(x[i]);

        for (int i = 0; i < n; i++)
          x[i] = Complex.divide(x[i],temp);

        // Solve linear system Ax = b
        y = solve(x);
        // The result multiplies norm(A) by this size of the solution of A y = x.
        temp = 0.0;
        for (int i = 0; i < n; i++)
                temp += abs(y[i]);

        /* Form estimate est = norm(A) * norm(inverse(A)) */
        return (normA*temp);
}

/* local functions */

private static Complex[][] transpose(Complex[][] x){
// Assumes rectangular input, taking the column count from row 0; an m x n array becomes n x m.
int m = x.length;
int n = x[0].length;
int i,j;
Complex [][]y = new Complex[n][m];
for ( i = 0; i < n; i++ ) {
  for ( j = 0; j < m; j++ ) {
        y[i][j] = x[j][i];
  }
}
return y;
}

private static Complex[][] copy(Complex[][] x){
int m = x.length;
Complex [][]y = new Complex[m][];
for ( int i = 0; i < m; i++ ) {
        y[i] = (Complex[])x[i].clone();
}
return y;
}
/**
 * The sum of absolute parts, not the modulus, is used for every complex magnitude in this class.
 */
private static double abs(Complex c)
{
 return (Math.abs(c.real())+Math.abs(c.imag()));
}
}
