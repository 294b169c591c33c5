package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Solves min ||B - A x|| subject to x >= 0 by moving columns between a positive set and a zero
 * set. Each column that enters is triangularized with a Householder reflection, and each column
 * that leaves is removed with Givens rotations.
 */
public class NonNegativeLeastSquares
        implements Serializable, Cloneable
{
    private static final long serialVersionUID = -5957808312952790045L;
    private static final int check = Messages.check(0);
    private static final double FACTOR = .01;
    private static final double eps = BLAS.amach4;

    private int numberIterations;
    private int maximumIterations;
    private int M;
    private int N;
    /**
     * Stored transposed, so A[j] is column j of the input matrix. solve overwrites it in place
     * with the triangularized form.
     */
    private double[][] A;
    /**
     * A copy of the right-hand side. solve applies every reflection and rotation to it, so after a
     * call it no longer holds the input values.
     */
    private double[] B;
    private double[] W;
    private double[] X;
    private double residualNorm;
    /**
     * False only after setGuess. While false, the entering-column search skips columns whose guess
     * is not positive. The guess values themselves never become the starting X, which starts at
     * zero.
     */
    private boolean NORMAL = true;
    private double rankTolerance = eps;
    /**
     * With the default 0, the residual test stops early only when the residual is exactly zero.
     */
    private double normTolerance = 0.0;
    private double dualTolerance = 0.0;
    /**
     * Any value <= 0 disables the time limit, because solve checks maximumTime > 0.
     */
    private long maximumTime = -1L;
    private double[] guess;

    public static class TooMuchTimeException extends IMSLException
    {
        private static final long serialVersionUID = 897077977492786578L;

        public TooMuchTimeException(String prefix)
        {
            super(prefix);
        }

        public TooMuchTimeException(String prefix, Object[] message)
        {
            super("com.telvovio.math", prefix, message);
        }
    }

    public static class TooManyIterException extends IMSLException
    {
        private static final long serialVersionUID = 2079712456478518309L;

        public TooManyIterException(String prefix)
        {
            super(prefix);
        }

        public TooManyIterException(String prefix, Object[] message)
        {
            super("com.telvovio.math", prefix, message);
        }
    }

    /**
     * Constructor for NonNegativeLeastSquares.
     * @param _a Matrix of the least squares problem.
     * @param _b Constant array, _b.length == _a.length.
     */
    public NonNegativeLeastSquares(double[][] _a, double[] _b)
    {
        Matrix.checkMatrix(_a); // make sure M X N real entries
        // set size parameters
        this.M = _a.length;
        this.N = _a[0].length;

        // check for correct size B
        if (M != _b.length) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                "NonNegativeLeastSquares.SizeofB", 
                new Object[]{new Integer(_a.length),
                            new Integer(_b.length)});
        }

        // get the transpose of matrix _a and save it
        this.A = Matrix.transpose(_a);

        // copy the _b array for convenience
        this.B = (double[])_b.clone();

        // set default values of algorithm parameters
        this.maximumIterations = 3 * this.N;
        // allocate and initialize the guess array

        this.guess = new double[this.N];
        // initialize the number of iterations
        numberIterations = 0;

        // allocate the output arrays
        X = new double[N];
        W = new double[N];
    }

    /**
     * Change the maximum number of iterations.
     * @param _no New maximum number of iterations.
     */
    public void setMaxIterations(int _no)
    {
        // Not validated. numberIterations is never reset, so the limit applies to the total over
        // all solve calls. With 0, the first step throws.
        maximumIterations = _no;
    }

    /**
     * Set a guess for the solution vector.
     * @param _guess Guess for the solution vector
     */
    public void setGuess(double[] _guess)
    {
        // check the lengths of the vectors
        if (N != _guess.length) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                "NonNegativeLeastSquares.Guess", new Object[]{
                    new Integer(N), new Integer(_guess.length)});
        }
        // Zero entries are allowed. They only keep their column out of the first search pass.
        for (int i = 0; i < N; i++) {
            if (_guess[i] < 0.0) {
                Messages.throwIllegalArgumentException("com.telvovio.math",
                        "NonNegativeLeastSquares.NegativeGuess",
                        new Object[]{new Integer(i), new Double(_guess[i])});
            }
        }

        // Copied into the existing array, so a later setGuess replaces the earlier one.
        NORMAL = false;
        // copy the guess array
        System.arraycopy(_guess, 0, guess, 0, _guess.length);
    }

    /**
     * Set the maximum time to solve the least squares problem.
     * @param _mt Maximum time in milliseconds to solve the least 
     *            squares problem.
     */
    public void setMaximumTime(long _mt)
    {
        maximumTime = _mt;
    }

    /**
     * Set the relative tolerance to determine a column to be treated 
     * as linearly dependent.
     * @param _rankTol Relative tolerance required for acceptance of column 
     *                 vectors of the design matrix as linearly independent.
     */
    public void setRankTolerance(double _rankTol)
    {
        if (_rankTol < 0.0) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                "Negative", new Object[]{"rankTolerance", 
                new Double(_rankTol)});
        }

        // A column is accepted only if 0.01 * |new diagonal| > rankTolerance * (norm of its
        // entries above the diagonal).
        rankTolerance = _rankTol;
    }

    /**
     * Set the tolerance for components of the dual variables.
     * @param _dualTolerance Tolerance for the components of the 
     *                       dual variables.
     */
    public void setDualTolerance(double _dualTolerance)
    {
        if (_dualTolerance < 0.0) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                "Negative", new Object[]{"dualTolerance", 
                new Double(_dualTolerance)});
        }
        // The search stops once no dual component in the zero set exceeds this value.
        dualTolerance = _dualTolerance;
    }

    /**
     * Set the tolerance for the norm of the residual vector,
     * relative to the norm of B.
     * @param _normTolerance Tolerance for the norm of the residual vector.
     */
    public void setNormTolerance(double _normTolerance)
    {
        if (_normTolerance < 0.0) {
            Messages.throwIllegalArgumentException("com.telvovio.math",
                "Negative", new Object[]{
                    "normTolerance", new Double(_normTolerance)});
        }

        // Stops when residual <= normTolerance * ||B||. For example, normTolerance 1e-3 and ||B||
        // = 10 stop at a residual of 0.01.
        normTolerance = _normTolerance;
    }

    /**
     * This method does the non-negative least squares solve.
     * solve minimizes the Euclidean norm of the residual y - Ax,
     * where the n-vector x is required to be componentwise non-negative.  
     * A is a given m x n matrix and y is a given m-vector
     * @exception NonNegativeLeastSquares.TooManyIterException Maximum number 
     *                                                         of iterations 
     *                                                         exceeded.
     * @exception NonNegativeLeastSquares.TooMuchTimeException Maximum time 
     *                                                         exceeded.
     */
    public void solve()
            throws NonNegativeLeastSquares.TooManyIterException,
            NonNegativeLeastSquares.TooMuchTimeException
    {
        // index[0..nsetp-1] holds the positive set,
        // index[iz1-1..iz2-1] holds the zero set
        int[] index = new int[N];
        for (int i = 0; i < N; i++) {
            index[i] = i;
        }

        int jcol = 0;
        int j = 0;
        int pos = 0;
        int iz = 0;
        // iz1, iz2, npp1 and nsetp are 1-based. npp1 is always nsetp + 1, the first row not yet
        // used by the triangular part.
        int iz1 = 1;
        int iz2 = N;
        int izmax = 0;
        int npp1 = 1;
        int nsetp = 0;
        double up = 0.0;
        double[] zz = new double[M];
        // Taken before B is transformed, for use in the relative norm test.
        double bnormsq = normsq(B, 1, M);
        double resnormsq = bnormsq;
        int state = 0;
        long deadline = System.currentTimeMillis() + maximumTime;

        while (true) {
            switch (state) {
                case 0:
                    // check the time limit
                    if (maximumTime > 0L && System.currentTimeMillis() > deadline) {
                        computeNorm(npp1);
                        Object[] args = {new Long(maximumTime)};
                        throw new TooMuchTimeException(
                                "NonNegativeLeastSquares.TooMuchTimeException", args);
                    }
                    // Ends when the zero set is empty or there are as many positive columns as
                    // rows.
                    if (iz1 <= iz2 && nsetp < M) {
                        // compute the dual vector for the zero set
                        for (iz = iz1 - 1; iz < iz2; iz++) {
                            j = index[iz];
                            double sm = 0.0;
                            // Rows above npp1 are fitted exactly by the positive set, so only the
                            // lower rows carry residual.
                            for (int l = npp1 - 1; l < M; l++) {
                                sm += B[l] * A[j][l];
                            }
                            W[j] = sm;
                        }
                        state = 1;
                        continue;
                    }
                    // Leaves the switch, and the code after it stores the norm and returns.
                    break;
                case 1:
                    {
                        // find the largest dual component in the zero set
                        double wmax = 0.0;
                        for (iz = iz1 - 1; iz < iz2; iz++) {
                            j = index[iz];
                            if ((NORMAL || !(guess[j] <= 0.0)) && W[j] > wmax) {
                                wmax = W[j];
                                izmax = iz;
                            }
                        }
                        if (!(wmax <= dualTolerance)) {
                            double normTol = this.normTolerance;
                            if (!(resnormsq <= normTol * normTol * bnormsq)) {
                                iz = izmax;
                                j = index[iz];
                                // Kept so the column can be restored if it is rejected.
                                double asave = A[j][npp1 - 1];
                                // Householder transformation of column j
                                double unorm = norm(A[j], npp1, M);
                                // The sign is opposite to the leading entry, which avoids
                                // cancellation in up. For example, a leading entry of 3 with norm
                                // 5 gives unorm -5 and up 8, not 2.
                                if (A[j][npp1 - 1] > 0.0) {
                                    unorm = -unorm;
                                }
                                up = A[j][npp1 - 1] - unorm;
                                A[j][npp1 - 1] = unorm;
                                double pivotNorm = 0.0;
                                if (nsetp != -1) {
                                    // When nsetp is 0 the range is empty and pivotNorm is 0, so
                                    // the first column passes whenever its new diagonal is
                                    // nonzero.
                                    pivotNorm = norm(A[j], 1, nsetp);
                                }
                                // accept column j only if it is sufficiently
                                // independent of the columns already in the set
                                if (FACTOR * Math.abs(A[j][npp1 - 1]) > rankTolerance * pivotNorm) {
                                    // Applied to a copy, so B changes only if the column is
                                    // accepted in state 2.
                                    System.arraycopy(B, 0, zz, 0, M);
                                    double diag = A[j][npp1 - 1];
                                    // up in the pivot slot makes A[j][npp1-1..M-1] the Householder
                                    // vector u. diag is put back afterwards.
                                    A[j][npp1 - 1] = up;
                                    // up * diag equals -(u.u)/2, so this scale is the reflection
                                    // factor -2(u.z)/(u.u) without computing u.u.
                                    double scale = mult(A[j], zz, npp1, M) / up / diag;
                                    for (int l = npp1 - 1; l < M; l++) {
                                        zz[l] += scale * A[j][l];
                                    }
                                    A[j][npp1 - 1] = diag;
                                    // The coefficient column j would get on its own. It must be
                                    // positive to enter.
                                    if (zz[npp1 - 1] / A[j][npp1 - 1] > 0.0) {
                                        state = 2;
                                        continue;
                                    }
                                }
                                // reject column j
                                A[j][npp1 - 1] = asave;
                                // A zero dual keeps column j out of the next scan.
                                W[j] = 0.0;
                                state = 1;
                                continue;
                            }
                        }
                        // After the guess pass finds nothing, the search repeats over all columns.
                        if (!NORMAL) {
                            NORMAL = true;
                            continue;
                        }
                        break;
                    }
                case 2:
                    {
                        // move column j from the zero set to the positive set
                        System.arraycopy(zz, 0, B, 0, M);
                        resnormsq = normsq(B, npp1 + 1, M);
                        // Swaps column j to the front of the zero set, then moves the boundary
                        // past it.
                        index[iz] = index[iz1 - 1];
                        index[iz1 - 1] = j;
                        iz1++;
                        nsetp = npp1;
                        npp1++;
                        if (iz1 <= iz2) {
                            // apply the Householder transformation to the
                            // remaining columns of the zero set
                            double diag = A[j][nsetp - 1];
                            A[j][nsetp - 1] = up;
                            for (int l = iz1 - 1; l < iz2; l++) {
                                int jj = index[l];
                                double scale = mult(A[j], A[jj], nsetp, M) / up / diag;
                                if (scale != 0.0) {
                                    for (int k = nsetp - 1; k < M; k++) {
                                        A[jj][k] += scale * A[j][k];
                                    }
                                }
                            }
                            A[j][nsetp - 1] = diag;
                        }
                        // The reflection makes these entries zero; they are set exactly rather
                        // than left with rounding.
                        if (nsetp != M) {
                            for (int l = npp1 - 1; l < M; l++) {
                                A[j][l] = 0.0;
                            }
                        }
                        W[j] = 0.0;
                        // solve the triangular system by back substitution
                        int ip = nsetp;
                        pos = index[ip - 1];
                        zz[ip - 1] /= A[pos][ip - 1];
                        for (int l = 1; l < nsetp; l++) {
                            int ip2 = nsetp - l;
                            for (int k = 0; k < ip2; k++) {
                                zz[k] -= A[pos][k] * zz[ip2];
                            }
                            pos = index[ip2 - 1];
                            zz[ip2 - 1] /= A[pos][ip2 - 1];
                        }
                        state = 3;
                        continue;
                    }
                case 3:
                    {
                        // Counted on every entry to this state, after additions and after
                        // removals.
                        numberIterations++;
                        if (numberIterations > maximumIterations) {
                            computeNorm(npp1);
                            Object[] args = {new Long(maximumIterations)};
                            throw new TooManyIterException(
                                    "BoundedVariableLeastSquares.TooManyIterations", args);
                        }
                        // find the largest feasible step towards the new solution
                        double alpha = 2.0;
                        for (int l = 0; l < nsetp; l++) {
                            int jj = index[l];
                            if (zz[l] <= 0.0) {
                                double t = -X[jj] / (zz[l] - X[jj]);
                                if (alpha > t) {
                                    alpha = t;
                                    pos = l;
                                }
                            }
                        }
                        if (alpha == 2.0) {
                            state = 5;
                            continue;
                        }
                        for (int l = 0; l < nsetp; l++) {
                            int jj = index[l];
                            // Moves toward zz only until the blocking component reaches zero.
                            X[jj] += alpha * (zz[l] - X[jj]);
                        }
                        jcol = index[pos];
                        state = 4;
                        continue;
                    }
                case 4:
                    {
                        // move column jcol from the positive set to the zero set
                        X[jcol] = 0.0;
                        if (pos != nsetp) {
                            pos++;
                            for (j = pos; j < nsetp; j++) {
                                int jj = index[j];
                                index[j - 1] = jj;
                                // Rotation restoring the triangle after a column is deleted. It is
                                // applied to every row of A and to B so the system stays
                                // consistent.
                                double[] cs = givens(A[jj][j - 1], A[jj][j]);
                                double c = cs[0];
                                double s = cs[1];
                                for (int l = 0; l < N; l++) {
                                    double temp = A[l][j - 1];
                                    A[l][j - 1] = c * temp + s * A[l][j];
                                    A[l][j] = -s * temp + c * A[l][j];
                                }
                                A[jj][j] = 0.0;
                                double btemp = B[j - 1];
                                B[j - 1] = c * btemp + s * B[j];
                                B[j] = -s * btemp + c * B[j];
                            }
                        }
                        npp1 = nsetp;
                        nsetp--;
                        iz1--;
                        // The removed column becomes the first entry of the zero set.
                        index[iz1 - 1] = jcol;
                        resnormsq = normsq(B, npp1, M);
                        int next = -1;
                        // Any other positive-set column with X <= 0 is removed next by repeating
                        // state 4, with pos at its slot.
                        for (pos = 0; pos < nsetp; pos++) {
                            jcol = index[pos];
                            if (X[jcol] <= 0.0) {
                                next = jcol;
                                break;
                            }
                        }
                        if (next >= 0) {
                            jcol = next;
                            continue;
                        }
                        // solve the triangular system by back substitution
                        System.arraycopy(B, 0, zz, 0, M);
                        int ip = nsetp;
                        if (ip > 0) {
                            pos = index[ip - 1];
                            zz[ip - 1] /= A[pos][ip - 1];
                        }
                        for (int l = 1; l < nsetp; l++) {
                            int ip2 = nsetp - l;
                            for (int k = 0; k < ip2; k++) {
                                zz[k] -= A[pos][k] * zz[ip2];
                            }
                            pos = index[ip2 - 1];
                            zz[ip2 - 1] /= A[pos][ip2 - 1];
                        }
                        // Repeats until the unconstrained solution for the positive set is
                        // strictly positive.
                        state = 3;
                        continue;
                    }
                case 5:
                    // accept the new solution for the positive set
                    for (int l = 0; l < nsetp; l++) {
                        jcol = index[l];
                        X[jcol] = zz[l];
                    }
                    state = 0;
                    continue;
                default:
                    break;
            }
            computeNorm(npp1);
            return;
        }
    }

    /**
     * iter is npp1. The residual is the part of B below the triangular rows.
     */
    private void computeNorm(int iter)
    {
        double term = 0.0;
        if (iter <= M) {
            term = normsq(B, iter, M);
        } else { // no residual rows remain, so clear the dual vector
            for (int j = 0; j < N; j++) {
                W[j] = 0.0d;
            }
        }
        residualNorm = Math.sqrt(term);
    }

    /**
     * Get the residual norm. residual = A*X - B
     * @return double the residual norm
     */
    public double getResidualNorm()
    {
        return residualNorm;
    }

    /**
     * Get the number of iterations.
     * @return int the number of iterations
     */
    public int getIterations()
    {
        return numberIterations;
    }

    /**
     * Get the solution.
     * @return double[] Array of length A[0].length containing the solution
     *                  to the least squares problem.
     */
    public double[] getSolution()
    {
        // A copy, so callers cannot change the stored solution.
        return (double[])X.clone();
    }

    /**
     * Get the dual solution.
     * @return double[] Array containing the dual variables.
     */
    public double[] getDualSolution()
    {
        return (double[])W.clone();
    }

    // compute sum of squares of vector elements from _L to _U
    private double normsq(double[] _b, int _l, int _u)
    {
        double result = 0.0;
        for (int i = _l - 1; i < _u; i++) {
            result += _b[i] * _b[i];
        }

        return result;
    }

    // return Givens rotation numbers
    private double[] givens(double _tp, double _t)
    {
        double[] result = new double[2];

        double bp = Math.sqrt(_tp * _tp + _t * _t);
        result[0] = _tp / bp;
        result[1] = _t / bp;

        return result;
    }

    // return the vector norm of a subvector of an array
    private double norm(double[] _b, int _l, int _u)
    {
        double result = 0.0;
        int size = _u - _l + 1;
        for (int i = 0; i < size; i++) {
            result += _b[i + _l - 1] * _b[i + _l - 1];
        }

        return Math.sqrt(result);
    }

    // elementwise multiplication of subarrays
    private double mult(double[] _a, double[] _b, int _l, int _u)
    {
        double result = 0.0;
        int size = _u - _l + 1;
        for (int i = 0; i < size; i++) {
            result += _a[i + _l - 1] * _b[i + _l - 1];
        }

        return result;
    }
}
