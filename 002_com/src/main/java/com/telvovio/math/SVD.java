package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;

/**
    A class for computing the singular value decomposition of a Matrix A
    as follows, <em>A</em> = <em>USV</em> <sup>T</sup>, where
    <em>A</em> is an <em>m x n</em> matrix 
    <em>U</em> is an <em>m x m</em> 
        orthogonal matrix,
    <em>S</em> is an <em>m x n</em> diagonal matrix, and
    <em>V</em> is an <em>n x n</em> 
        orthogonal matrix.
    <p>
    The singular value decomposition provides a robust matrix rank calculation
    and allows for pseudo-inverse calculations when <em>m &gt; n</em>.
 */
public class SVD
{
    private static final int check = Messages.check(0);

    private static final double EPSILON_LARGE = 2.2204460492503e-16;
    private static final int maxit = 30;

    private double[][] uMat;
    private double[][] vMat;
    private double[] sv;

    private int info;
    private int rank;


    /**
    Constructs an SVD object for a Matrix A.
    @param a A two-dimensional array.
    @param threshold the tolerance value. If <code>threshold</code> &lt; 0,
    the tolerance is <code>-threshold</code> times the largest absolute row sum of
    <em>A</em>; otherwise the tolerance is <code>threshold</code>. Singular
    values not larger than the tolerance are not counted in the rank.
    @exception DidNotConvergeException Thrown if an error occurs.
    */
    public SVD(double[][] a, double threshold)
        throws DidNotConvergeException
    {
        Matrix.checkMatrix(a);
        int i, j, k, l, l1, l2;
        int L1;
        double tst1, tst2;
        int l_opt;
        double tol, anorm;
        int case_opt, stage, its;
        double scale, sn[] = new double[1], cs[] = new double[1], h[] = new double[1]; 
        double f[] = new double[1], g[] = new double[1];
        double sv_1, sv_kk, e_kk, sv_m, e_m, sh, c, shift_opt;
        double[] e;
        double[] tmpn;
        int m = a.length;
        int n = a[0].length;
        int th = 0;

        anorm = 0.0e0;
        for (i = 0; i < m; ++i) {
            scale = 0.0e0;
            for (j = 0; j < n; ++j)
                scale += Math.abs(a[i][j]);
            anorm = Math.max(anorm, scale);
        }
            
        // Example: threshold = -1e-10 with a largest absolute row sum of 50 gives tol = 5e-9.
        if (threshold < 0.0e0) 
            tol = - threshold * anorm;
        else 
            tol = threshold;
    
        th = m;
        its = 0;
        info = 0;
        stage = 0;
        // l1 counts left reflectors and l2 right reflectors. For m=5, n=3: l1=3, l2=1, L1=3. For
        // m=3, n=5: l1=2, l2=3, L1=3.
        l1 = Math.min(m-1, n);
        l2 = Math.max(0, Math.min(n-2, m));
        L1 = Math.max(l1, l2);

        e = new double[n];
        // Scratch for gemv results. Some steps write from offset m and others from offset k, so it
        // must hold m plus max(m, n) entries.
        tmpn = new double[m + Math.max(m, n)];

        // The bidiagonal has order min(m+1, n). When m < n, the extra entry is dropped once
        // iteration ends.
        sv = new double[Math.min(m+1, n)];
        uMat = new double[th][m];
        vMat = new double[n][n];

        // Work on the transpose so each a[k] is column k of the input; the BLAS calls can then
        // treat a column as one contiguous row with an offset.
        a = Matrix.transpose(a);
        
        if (L1 >= 1) {
            for ( k = 1; k <= L1; k++) {
                sv[k-1] = 0.0e0;

                if (k <= l1) {
                    // Norm of column k from the diagonal down. It takes the sign of the diagonal
                    // entry so that adding 1 below cannot cancel.
                    sv[k-1] = BLAS.nrm2(m-k+1, a[k-1], k-1);
                    if (sv[k-1] >= Double.MIN_VALUE) { 
                        if (a[k-1][k-1] != 0.0e0) { 
                            sv[k-1] = Math.abs(sv[k-1]);
                            if (a[k-1][k-1] < 0.0e0) 
                                sv[k-1] = -sv[k-1];
                        }
                                    
                        BLAS.scal(m-k+1, 1.0e0/sv[k-1], a[k-1], k-1);
                        // The column now holds the reflector vector, with 1 added at its head. The
                        // diagonal of the bidiagonal is the negated norm, stored in sv.
                        a[k-1][k-1] = 1.0e0 + a[k-1][k-1];
                    }

                    sv[k-1] = -sv[k-1];
                }
                        
                if (n >= k+1) {
                    if (k <= l1 && Math.abs(sv[k-1]) >= Double.MIN_VALUE) {
                        // Apply the left reflector to the remaining columns, then copy row k of
                        // the result into e for the right reflector.
                        BLAS.gemv('T', m-k+1, n-(k+1)+1, -1.0e0/a[k-1][k-1],
                                 a, k, k-1, a[k-1], k-1, 0.0e0, tmpn, m);
                        BLAS.ger(m-k+1, n-(k+1)+1, 1.0e0, a[k-1], k-1, tmpn, 
                                m, a, k, k-1);
                    }
                    for (i=k; i<n; i++)
                        e[i] = a[i][k-1];
                }
                            
                // Save the reflector vector. U is rebuilt from these rows after the reduction.
                if (k <= l1)
                    for (i=(k-1); i<m; i++)
                        uMat[k-1][i] = a[k-1][i];
                        
                if (k <= l2) { 
                    // Right reflector on row k, built like the left one but stored in e and then
                    // in vMat.
                    e[k-1] = BLAS.nrm2(n-k, e, k);
                    if (e[k-1] >= Double.MIN_VALUE) {
                        if (e[k] != 0.0e0) {  
                            e[k-1] = Math.abs(e [k-1]);
                            if (e[k]  < 0.0e0) 
                                e[k-1] = -e[k-1];
                        }

                        BLAS.scal(n-k, 1.0e0/ e[k-1], e, k);
                        e [k] = 1.0e0 + e[k];
                    }
                    
                    e[k-1] = -e[k-1];

                    if ((k+1) <= m && Math.abs(e [k-1]) >= Double.MIN_VALUE) {
                        BLAS.gemv('N', m-k, n-(k+1)+1, 1.0e0, a, k, k, 
                                e, k, 0.0e0, tmpn, k);
                        BLAS.ger(m-k, n-(k+1)+1, -1.0e0/e[k], tmpn, k, e, k, 
                                a, k, k);
                    } 

                    for ( i=k; i<n; i++) 
                        vMat[k-1][i] = e[i];
                }
            }
        }

        int nsv  = Math.min(n, m+1);

        // Fill the last diagonal and superdiagonal entries that no reflector produced. e[nsv-1] =
        // 0 ends the superdiagonal.
        if (l1 < n)
            sv[l1]      = a[l1][l1];
        if (m < nsv)
            sv[nsv - 1] = 0.0e0;
        if (l2+1 < nsv)
            e [l2]      = a[nsv - 1][l2];
        e[nsv - 1] = 0.0e0;

        // set up U
        if (th >= l1 + 1) {
            for (j = l1; j < th; j++) 
                uMat[j][j] = 1.0e0;
        }

        if (l1 >= 1){
            // Reflectors are applied last to first, so each one touches only rows at or after its
            // own index.
            for (j=l1; j>0; j--) {
                if (Math.abs (sv [j-1]) >= Double.MIN_VALUE)
                {
                    if ((th >= j+1)) {
                        BLAS.gemv('T', m-j+1, th-(j+1) + 1, -1.0e0/uMat[j-1][j-1],
                            uMat, j, j-1, uMat[j-1] , j-1, 0.0e0, tmpn, m);
                        BLAS.ger (m-j+1, th-(j+1)+1, 1.0e0, uMat[j-1], j-1, tmpn, m,
                            uMat, j, j-1);
                    }   
                        
                    BLAS.scal(m-j+1, -1.0e0, uMat[j-1], j-1);
                    uMat[j-1][j-1] = 1.0e0 + uMat[j-1][j-1];
                    if (j-1 >= 1) 
                        BLAS.set(j-1, 0.0e0, uMat [j-1], 0);
                }   
                else 
                {
                    // A zero-norm column made no reflector, so its row of U is simply a unit
                    // vector.
                    BLAS.set(m, 0.0e0, uMat[j-1], 0);
                    uMat[j-1][j-1] = 1.0e0;
                }
            }   
        }

        // set up V
        for (j=n; j>0; j--)
        {
            if (j <= l2 && Math.abs (e[j-1]) >= Double.MIN_VALUE) {
                BLAS.gemv('T', n-j, n-(j+1)+1, -1.0e0/vMat[j-1][j], vMat, j, j,
                    vMat[j-1], j, 0.0e0, tmpn, m);
                BLAS.ger (n-j, n-(j+1)+1, 1.0e0, vMat[j-1], j, tmpn, m, vMat, j, j);
            }   
            // The reflector in this row has already been applied to later rows, so the row itself
            // becomes a unit vector.
            BLAS.set(n, 0.0e0, vMat[j-1], 0);
            vMat[j-1][j-1] = 1.0e0;
        }   

        // nsn is the size of the part not yet converged. It shrinks by one each time a singular
        // value settles.
        int nsn = nsv;

        // Main iteration loop for the singular values. 
        while (nsn != 0 && its <= maxit) 
        {
       
            // Test for splitting. 
            // The following loop exits with l_opt defined. 
       
            l_opt = -1;
            // Scan the superdiagonal upward for a negligible entry. l_opt == 0 means the whole
            // active block stays coupled.
            for (l=1; l<=nsn; l++) {
                l_opt = nsn - l;

                if (l_opt == 0) {
                    break;
                }

                tst1 = Math.abs(sv[l_opt-1]) + Math.abs(sv[l_opt]);
                tst2 = tst1 + Math.abs(e[l_opt-1]);
                // From the last allowed sweep onward, stage stays 1. The split test then also
                // accepts superdiagonal entries small relative to anorm.
                stage = stage == 0 && its != maxit-1 ? 0 : 1;
                if (Math.abs(tst2-tst1) <= EPSILON_LARGE * tst2 ||
                        (stage != 0 && Math.abs(e[l_opt-1]) 
                            <= EPSILON_LARGE * anorm)) 
                {
                   e[l_opt-1] = 0.0e0;
                   break;
                }
            }

            // Look for a negligible diagonal element, unless l_opt = nsn-1.

            case_opt = 0;
            k = -1;
            // Case 4 means sv[nsn-1] is decoupled. Case 3 means no diagonal entry vanished, so a
            // shifted QR sweep runs. Cases 1 and 2 handle a vanished diagonal entry.
            if (l_opt != nsn-1)
            {
                for ( l=l_opt+1; l<=nsn+1; l++) {
                    k = nsn - l + (l_opt+1);
                    if (k == l_opt)
                        break;
                   
                    tst1 = 0.0e0; 
                    tst2 = 0.0e0; 
                    if (k != nsn) 
                        tst1 = tst1 + Math.abs(e[k-1]);
                    if (k != l_opt + 1) 
                        tst1 = tst1 + Math.abs(e[k - 1 - 1]);
                    tst2 = tst1 + Math.abs(sv[k-1]);
                    
                    if (tst2 == tst1)
                    {   
                        sv[k-1] = 0.0e0;
                        break;
                    }   
                }
                if (k == l_opt)
                    case_opt = 3;
                else if (k == nsn)
                    case_opt = 1;
                else {
                    case_opt = 2;
                    l_opt = k;
                }   
            }
            else {
               case_opt = 4;
            }

            
            // Make l_opt the 1-based first index of the active block.
            ++l_opt;
            switch (case_opt)
            {
                // Deflate a negligible last diagonal element
                case 1:
                    // The last diagonal entry is negligible. Rotations against V chase e[nsn-2] up
                    // and out of the block.
                    f[0] = e[nsn-1-1];

                    e[nsn-1-1] = 0.0e0;
                    for ( i=l_opt; i<=nsn-1; i++)
                    {
                        k = nsn-1-i+l_opt;
                        h[0] = sv[k-1];
                        BLAS.rotg(h, f,  cs, sn);
                        sv[k-1] = h[0];

                        if (k != l_opt) {
                            f[0]   = -sn[0] * e[k-1-1];
                            e[k-1-1] = cs[0] *  e[k-1-1];
                        }

                        BLAS.rot(n, vMat[k-1], 0, vMat[nsn-1], 0, cs,  sn);
                    }
                    break;

                // Split at a negligible diagonal element
                case 2:
                    // A diagonal entry inside the block is negligible. Rotations against U chase
                    // the superdiagonal entry beside it out to the right.
                    f[0] = e[l_opt-1-1];
                    e[l_opt-1-1]= 0.0e0;

                    for (i = l_opt; i<=nsn; i++) {
                        h[0] = sv[i-1];
                        BLAS.rotg(h, f, cs, sn);
                       
                        sv[i-1] = h[0];
                        f[0] = -sn[0] * e[i-1];
                        e[i-1] = cs[0] *  e[i-1];
                       
                        BLAS.rot(m, uMat[i-1], 0, uMat[l_opt-1-1], 0, cs, sn);
                    }
                    break;

                // QR sweep with shift
                case 3:
                    // Scale the trailing entries by their largest magnitude so the squares below
                    // cannot overflow.
                    scale = Math.max(Math.abs(sv[nsn-1]),
                                       Math.abs(sv[nsn-1-1]));
                    scale = Math.max(scale, Math.abs(e[nsn-1-1]));
                    scale = Math.max(scale, Math.abs(sv[l_opt-1]));
                    scale = Math.max(scale, Math.abs(e[l_opt-1]));

                    sv_1  = sv[nsn-1]/scale;
                    sv_kk = sv[nsn-1-1]/scale;
                    e_kk  = e [nsn-1-1]/scale;
                    sv_m  = sv[l_opt-1]/scale;
                    e_m   = e [l_opt-1]/scale;

                    // Shift from the trailing 2 by 2 block. c/(sh + sign(sh)·sqrt(sh²+c)) is used
                    // instead of a difference, to avoid cancellation.
                    sh = ((sv_kk + sv_1) * (sv_kk - sv_1) + e_kk * e_kk)/2.0e0;
                    c  = (sv_1 * e_kk) * (sv_1 * e_kk);
                    shift_opt = 0.0e0;
                    if (sh != 0.0e0 || c != 0.0e0) 
                    {
                        shift_opt = Math.sqrt((sh * sh) + c);
                        if (sh < 0.0e0)
                            shift_opt = -shift_opt;
                        shift_opt = c / (sh + shift_opt);
                    }
                    
                    f[0] = (sv_m + sv_1) * (sv_m - sv_1) + shift_opt;
                    g[0] = sv_m * e_m;

                    for ( i=l_opt; i<=nsn-1; i++)
                    {
                        BLAS.rotg(f, g, cs, sn);

                        // From the second rotation on, the bulge left by the previous step becomes
                        // a superdiagonal entry.
                        if (i != l_opt)
                            e[i-1-1] = f[0];

                        f[0] = cs[0] * sv[i-1] + sn[0] * e[i-1];
                        e[i-1] = cs[0] *  e[i-1] - sn[0] * sv[i-1];
                        g[0] = sn[0] * sv[i];
                        sv[i]  = cs[0] * sv[i];

                        BLAS.rot(n, vMat[i-1], 0, vMat[i], 0, cs, sn);

                        BLAS.rotg(f, g, cs, sn);
                        
                        sv[i-1] = f[0];
                        f[0] = cs[0] * e[i-1] + sn[0] * sv[i];
                        sv[i]  = -sn[0] * e[i-1] + cs[0] * sv[i];
                        g[0] = sn[0] * e[i];
                        e[i] = cs[0] *  e[i];

                        // U has only m rows. When n = m+1, the last column pair has no matching
                        // row in U.
                        if (i < m) {
                            BLAS.rot(m, uMat[i-1], 0, uMat[i], 0, cs, sn);
                        }       
                    }
                    e[nsn-1-1] = f[0];
                    its = its + 1;
                    break;

                // Convergence 
                case 4:
                    // Make the singular value nonnegative. Negating its V row keeps A = USVᵀ.
                    if (sv[l_opt-1] < 0.0e0)
                    {
                        sv[l_opt-1] = -sv[l_opt-1];
                        BLAS.scal(n, -1.0e0, vMat[l_opt-1], 0);
                    }
                  
                    // Bubble the new value down so sv stays in descending order. Later entries are
                    // already sorted.
                    for (; l_opt!= nsv ; ++l_opt) {       //do while (l_opt != nsv)
                        if (sv[l_opt-1] < sv[l_opt]) {
                            tst1 = sv[l_opt-1];
                            sv[l_opt-1] = sv[l_opt];
                            sv[l_opt] = tst1;

                            if (l_opt < n) 
                                BLAS.swap(n, vMat[l_opt-1], 0, vMat[l_opt], 0);
                    
                            if (l_opt < m) 
                                BLAS.swap(m, uMat[l_opt-1], 0, uMat[l_opt], 0);
                        }
                    }
                   
                    // The sweep limit counts per singular value. The loop stops after 31 sweeps on
                    // one value without convergence, which then throws.
                    its=0;
                    --nsn;
                    break;
            }
        }


        // Compute the rank, or report non-convergence.
        if (its < maxit) {
            l = Math.min(n + 1, m);
            l = Math.min(n, m);
            rank = l;
            // sv is descending, so the first value at or below tol ends the count.
            for (int s = 0; s < l; ++s)
                if (Math.abs(sv[s]) <= tol) {rank = s; break;}
            if (m < n) {
                tmpn = new double[m];

                for (int s = 0; s < m; ++s)
                    tmpn[s] = sv[s];

                sv = tmpn;
            }

            return;
        }

        info = nsn;
        // Arguments are the number of values still unconverged and min(m, n).
        Object args[] = {new Integer(nsn), new Integer(Math.min(m, n))};
        throw new SVD.DidNotConvergeException("SVD.DidNotConverge", args);
    }

    /**
    Constructs an SVD object for a Matrix A.
    Uses a default threshold of 2.2204460492503e-14.
    @param m A two-dimensional array
    @exception DidNotConvergeException Thrown if an error occurs.
    */
    public SVD(double[][] m)
        throws DidNotConvergeException
    {
        // The default is 100 times EPSILON_LARGE, used as an absolute tolerance.
        this(m, 2.2204460492503e-14);
    }

    /**
    Returns the rank of the original matrix A.
    @return  An int, the rank of the original matrix A.
    */
    public int getRank()
    {
        return rank;
    }

    /**
    Returns the left singular vectors.
    @return A two-dimensional double array.  
    <p>U is an <em>m x m</em> orthogonal array, where
    <em>A</em> = <em>USV</em> <sup>T</sup>.
    */
    public double[][] getU()
    {
        // uMat stores U transposed, so transposing returns U itself.
        return Matrix.transpose(uMat);
    }

    /**
    Returns the right singular vectors.
    @return A two-dimensional double array.  
    <p>V is an <em> n x n</em> orthogonal array, where
    <em>A</em> = <em> USV</em> <sup> T</sup>.
    */
    public double[][] getV()
    {
        return Matrix.transpose(vMat);
    }

    /**
    Returns the singular values.
    @return  A double array, the singular values.
    <p>        S is a diagonal matrix with singular values.
      S is an <em>m x n</em> matrix, where
      <em>A</em> = <em>USV</em> <sup>T</sup>.
    */
    public double[] getS()
    {
        return sv;
    }

    /**
    Returns the information flag.
    @return An int, a flag about the quality of the decomposition.
    */
    public int getInfo()
    {
        // info is 0 whenever the constructor returns normally, so this then yields 1.
        return info + 1;
    }

    /**
    Computes the inverse of a Matrix A.
    @return A two-dimensional double array equal to <em>A</em> <sup>
    -1 </sup>.
    */
    public double[][] inverse()
    {
        // Result is n by m. Only the first rank singular values contribute, so values at or below
        // tol add nothing instead of dividing by a tiny number.
        double[][] inverse = new double[vMat.length][uMat.length];

        for (int j=0; j<inverse.length; ++j)
            for (int i=0; i<inverse[j].length; ++i)
            {
                double inv = 0.0e0;
                for (int k=0; k<rank; ++k)
                    inv += uMat[k][i] * vMat[k][j] / sv[k];
                inverse[j][i] = inv;
            }

        return inverse;
    }

    /**
    The <code>DidNotConvergeException</code> is a problem-related exception
    indicating the singular value decomposition did not converge.
 */
    public static class DidNotConvergeException 
        extends IMSLException
    {
        /**
         * Fixed so serialized instances stay readable across builds.
         */
        private static final long serialVersionUID = 2601109516729537550L;

        /**
        Constructs a DidNotConvergeException object with an errmsg string.
        @param errmsg A String, an error message.
        */
        public DidNotConvergeException(String errmsg)
        {
            super(errmsg);
        }

        /**
        Constructs a DidNotConvergeException object with an errmsg string.
        @param key A string containing the name of a property in the error
               messages file.
        @param args An Object array with either no elements or at least as many
               elements as there are tokens defined in the <code>errMessageKey
               </code> string in the error-messages file.  */
        public DidNotConvergeException(String key, Object[] args)
        {
          super("com.telvovio.math", key, args);
        }        
    }
}
