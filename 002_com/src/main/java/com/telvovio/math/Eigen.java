package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;

/**
 * Computes eigenvalues and eigenvectors of a real non-symmetric matrix.
 * The method solve() computes the eigenvalues of an (n x n) real
 * non-symmetric matrix A and, if requested, the right eigenvectors of A,
 * which are then available from getVectors().
 *
 * <p>The matrix is first balanced, then transformed to upper Hessenberg
 * form and further to Schur form with the shifted QR method to obtain the
 * eigenvalues and the matrix of Schur vectors. Back substitution is then
 * applied to the Schur vectors to obtain eigenvectors.</p>
 */
public class Eigen {
    /**
     * Balance applies a scaling only when it cuts the row-plus-column norm sum below this fraction
     * of the old sum.
     */
    private static final double const1     = 0.95;
    /**
     * Scaling factors are powers of 16, so multiplying by them changes no digits of the mantissa
     * unless the result overflows or underflows.
     */
    private static final double radix      = 16.0;
    /**
     * This is static, so setMaxIterations changes the budget for every Eigen object and for all
     * later solves.
     */
    private static int MAX_ITERATIONS    = 50;
    /**
     * This is the relative tolerance for deflation and the ulp in performanceIndex.
     */
    private static final double EPSILON_LARGE   = 2.2204460492503e-16;
    private static final int check   = Messages.check(0);
    private Complex[] eval;
    private Complex[][] evec;

    // Scaling thresholds used by dznrm2
    private static final double[] thres = new double[6];
    static {
        // thres[1] and thres[2] are reciprocals, as are thres[4] and thres[5], so each scaling in
        // dznrm2 is undone by its partner.
        thres[0]= Math.sqrt(2.2250738585072147e-308);
        thres[2]= EPSILON_LARGE*thres[0];
        thres[1]= 1.0/thres[2];
        thres[3]=Math.sqrt(3.9916806190694157E292);
        thres[4]= thres[0]/thres[3];
        thres[5]= 1.0/thres[4];
    }
    
    /**
     * Creates a new Eigen object.
     */
    public Eigen() {}

    /**
     * Computes eigenvalues and vectors of a matrix.
     * @param a input array of non-symmetric real values
     * @exception DidNotConvergeException if the QR iteration does not
     * converge
     */    
    public Eigen(double[][] a) throws DidNotConvergeException {
        this(a,true);
    }
    
    /**
     * Computes eigenvalues and vectors of a matrix.
     * @param a input array of non-symmetric real values
     * @param eigenVectors boolean input indicating to compute eigenVectors
     * @exception DidNotConvergeException if the QR iteration does not
     * converge
     */   
    public Eigen(double[][] a,boolean eigenVectors) throws DidNotConvergeException {
        solve(a,eigenVectors);
    }
    
    /**
     * Computes eigenvalues and vectors (if <code>eigenVectors==true</code>) 
     * of a matrix.
     * @param a input array of non-symmetric real values
     * @param eigenVectors boolean input indicating to compute eigenVectors
     * @exception DidNotConvergeException if the QR iteration does not
     * converge
     */
    public void solve(double[][] a,boolean eigenVectors) throws DidNotConvergeException {
        // check if matrix_a is square
        Matrix.checkSquareMatrix(a);
        int i,j;
        int n = a.length;
        eval = new Complex[n];
        double[] scale = new double[n];
        double[][] vt=null;
        if (eigenVectors) vt = new double[n][n];
        // All the private routines work on this transpose, so a2[c][r] holds A(r,c) and each inner
        // array is a column. vt and the eigenvector arrays use the same column-first layout until
        // the final transpose.
        double[][] a2 = Matrix.transpose(a);

        // balance
        int[] limits = balance(n,a2,scale);
        int low=limits[0], high=limits[1];

        double[] ort = new double[n];

        // reduce to Hessenberg form
        reduce(n,low,high,a2,ort);

        // accumulate the transformations
        if (eigenVectors)
            accumulate(n,low,high,a2,ort,vt);

        double[] wr = new double[n];
        double[] wi = new double[n];
        evalHessenberg(n,low,high,a2,wr,wi,vt,eigenVectors);
        // eval still has evalHessenberg's order here, matching the columns of vt.
        for (i=0; i<n; i++) eval[i] = new Complex(wr[i],wi[i]);

        // sort by decreasing magnitude
        int[] map = new int[n];
        double[] key = new double[n];
        for (i=0; i<n; i++) {
            map[i] = i;
            // Magnitudes are negated so that the ascending sort yields decreasing magnitude.
            key[i] = -Complex.abs(eval[i]);
        }
        sort(key,map);

        // place
        Object[] tmp;
        tmp = new Complex[n];
        
        for (i=0;i<n;i++) {
            ((Complex[])tmp)[i] = eval[map[i]];
        }
        // The columns of vt follow the unsorted order produced by evalHessenberg, so the complex
        // vectors must be built against this order before map is applied.
        Complex[] valReal = eval;
        eval = (Complex[]) tmp;

        //put complex conjugate eigenvalues next to each other
        // ripple out pairs
        for (j=0; j<n; j++) {
            // The sort keeps equal keys in their order, so the two members of a pair, being equal
            // in magnitude, stay adjacent. This step puts the member with positive imaginary part
            // first.
            if (eval[j].im==0.0) continue;
            if (eval[j].im<0.0) {
                Complex ctemp = eval[j];
                eval[j] = eval[j+1];
                eval[j+1] = ctemp;
            }
            j++;  // skip j+1
        }
        
        if (!eigenVectors) return;

        // complex vectors
        evec = new Complex[n][n];
        for (j=n-1; j >= 0; j--) {
            // This relies on evalHessenberg placing each conjugate pair next to each other,
            // positive imaginary part first. Here j is the second member, whose column holds the
            // imaginary part. Both members are filled before j steps past the pair.
            if (valReal[j].im==0.0) {
                for (i=0; i<n; i++) evec[j][i]= new Complex(vt[j][i]);
            } else {
                for (i=0; i<n; i++) {
                    evec[j-1][i]= new Complex(vt[j-1][i],vt[j][i]);
                    evec[j][i]= new Complex(vt[j-1][i],-vt[j][i]);
                }
                j--;
            }
        }

        // back
        backTransform(n,low,high,scale,evec);

        // sort evecs
        tmp = new Complex[n][];
        // This is the same map used for eval, so evec[j] still belongs to eval[j].
        for (j=0;j<n;j++) tmp[j] = evec[map[j]];
        evec = (Complex[][]) tmp;

        // nrmlz evecs
        for (j=0; j<n; j++) {
            // The vector is scaled to unit Euclidean length. An all-zero vector is left unchanged.
            double temp = dznrm2(n,evec[j]);
            if (temp>0.0) for (i=0; i<n; i++) {
                double[] comp = new double[2];
                divide(evec[j][i].re,  evec[j][i].im, temp,  0.0, comp);
                evec[j][i].re=comp[0];
                evec[j][i].im=comp[1];
            }
        }

        //put complex conjugate eigenvectors next to each other
        for (j=0; j<n; j++) {
            // These swaps must mirror the ones made on eval above, or vectors and values fall out
            // of step.
            if (eval[j].im==0.0) continue;
            if (eval[j].im<0.0) {
                Complex[] ctemp = evec[j];
                evec[j] = evec[j+1];
                evec[j+1] = ctemp;
            }
            j++;  // skip j+1
        }

        // make the largest component of each vector real
        int maxj;
        double maxc;
        double[] m2 = new double[n];
        for (j=0; j<n; j++) {
            for (i=0;i<n;i++)
                m2[i] = Complex.abs(evec[j][i]);
            maxj=0;
            maxc=m2[0];
            // Strict > keeps the first index when magnitudes tie.
            for (i=1;i<n;i++)
                if (m2[i]>maxc) {
                    maxj=i;
                    maxc=m2[maxj];
                }

            if (Complex.abs(evec[j][maxj])!=0.0) {
                double[] comp = new double[2];
                // Multiplying by conj(c)/|c|, where c is the largest component, turns c onto the
                // positive real axis without changing any magnitude, so the unit norm is kept. For
                // example, c = 3+4i gives the factor (3-4i)/5, and c becomes 5.
                divide(evec[j][maxj].re,-evec[j][maxj].im,Complex.abs(evec[j][maxj]),0.0,comp);
                for (i=0; i<n; i++) {
                    double[] comp2 = new double[2];
                    multiply(evec[j][i].re,evec[j][i].im,comp[0],comp[1],comp2);
                    evec[j][i].re = comp2[0];
                    evec[j][i].im = comp2[1];
                }
                // This clears the rounding residue so the largest component is exactly real.
                evec[j][maxj].im=0.0;
            }
        }
        // After this, column j of evec is the eigenvector for eval[j], which is how
        // performanceIndex reads it.
        evec = ComplexMatrix.transpose(evec);

    }
    
    /**
     * Set the maximum number of iterations to use in the QR algorithm.
     * @param maxIterations maximum number of iterations to use in the QR algorithm
     * @see Eigen#getMaxIterations
     */
    public void setMaxIterations(int maxIterations) {
	    // Zero and negative limits are rejected, and the old limit stays.
	    if (maxIterations <= 0) {
	    	Messages.throwIllegalArgumentException(
		    "com.telvovio.math", "NotPositive", 
		    new Object [] {"MaxIterations", new Integer(maxIterations)});
	    } else {
            MAX_ITERATIONS = maxIterations;
	    }
    }

    /**
     * Returns the current maximum number of iterations of the QR Algorithm.
     * @return the current maximum number of iterations
     * @see Eigen#setMaxIterations
     */
    public int getMaxIterations() {
        return MAX_ITERATIONS;
    }

    /**
     * Returns the array of eigenvalues in descending order of magnitude.
     * @return the array of the computed eigenvalues
     */
    public Complex[] getValues() {
        // This is null until a solve has run.
        return eval;
    }

    /**
     * Given an array of nxn double elements,
     * by orthogonal similarity transformations,
     * reduce a submatrix situated in rows and columns
     * low through high to upper hessenberg form stored
     * in the remaining triangle.
     *
     *     on input
     *
     *     n is the order of the array argument a.
     *
     *     low and high are integers determined by the balancing
     *     procedure balance.  if balance has not been used,
     *     set low = 0, high = n-1.
     *
     *     a contains the input matrix.
     *
     *     on output
     *
     *     a contains the hessenberg matrix.  information about
     *     the orthogonal transformations used in the reduction
     *     is stored in the remaining triangle under the
     *     hessenberg matrix.
     *
     *     int_trans contains further information about the
     *     transformations.  only elements low through high are used.
     **/
    private strictfp void reduce(int n,int low,int high,double[][] a,double[] int_trans) {
        int i,j,m;
        double[] scale = new double[2];

        // One Householder reflection per column m-1 zeroes A(m+1..high, m-1).
        for (m=low+1; m<=high-1; m++) {
            double h=0.0;
            int_trans[m]=0.0;

            // norm
            scale[0] = 0.0;
            // This is the 1-norm of the part to be zeroed. If it is not above Double.MIN_VALUE, no
            // reflection is formed and int_trans[m] stays zero.
            for (i=m; i<=high; i++)
                scale[0] += Math.abs(a[m-1][i]);

            // work
            if (scale[0]>Double.MIN_VALUE) {
                int mp = m+high;

                // vector
                for (i=m; i<=high; i++) {
                    // Dividing by the 1-norm keeps h, the sum of squares, from overflowing or
                    // underflowing.
                    scale[1] = a[m-1][i] / scale[0];
                    int_trans[i] = scale[1];
                    h += scale[1] * scale[1];
                }

                // vector
                double g = -Math.sqrt(h);
                // g takes the sign opposite to int_trans[m], so the subtraction below adds
                // magnitudes instead of cancelling.
                if (int_trans[m]<0.0) g = -g;
                double hInv = 1.0 / (h - int_trans[m] * g);
                int_trans[m] -= g;

                // zero
                for (j=m; j<n; j++) {
                    // This is the left application, to columns m..n-1. The loop after it applies
                    // the reflection from the right to rows 0..high, so together they form a
                    // similarity transform.
                    double f = 0.0;
                    // to nxn vector
                    for (i=m; i<=high; i++)
                        f += int_trans[i]*a[j][i];
                    f = -f * hInv;
                    // on a
                    for (i=m; i<=high; i++)
                        a[j][i] += f*int_trans[i];
                }
                for (i=0; i<=high; i++) {
                    double f = 0.0;
                    // nxn to vector
                    for (j=m; j<=high; j++)
                        f += int_trans[j]*a[j][i];
                    f = -f * hInv;
                    // on a
                    for (j=m; j<=high; j++) a[j][i] += f*int_trans[j];
                }
                // The rest of the vector stays, unscaled, in a[m-1][m+1..high]. accumulate reads
                // it from there together with int_trans[m].
                int_trans[m] *= scale[0];
                a[m-1][m] = scale[0] * g;
            }
        }
    }

    /**
     *    Given an array of nxn double elements, balance is used
     *    to isolate eigenvalues whenever possible and to balance
     *    the matrix to reduce round-off errors in eigensystem
     *    computation.
     *
     *     on input
     *
     *     n is the order of the double array argument a.
     *
     *     a contains the matrix to be balanced
     *
     *     on output
     *
     *     the returned array holds low and high, two integers
     *     bounding the part of the matrix that was not isolated.
     *
     *     scale contains information determining the
     *     permutations and scaling factors used.
     *
     *     on restoring back transformed eigenvectors to the
     *     original full matrix, the same transformations are
     *     required.
     **/
    private int[] balance(int n,double[][] a,double[] scale) {
        int i,j,k,l,m,iexc=1,found=1;
        int limits[] = new int[2];
        double[] temp = new double[5];
        double sqrdx=radix*radix;

        // l and k are 1-based bounds of the block that is not isolated. limits converts them to
        // 0-based inclusive indices, so n = 0 gives low 0 and high -1.
        l=1;
        k=n;
        if (k > 0) {
            /* search for rows isolating an eigenvalue and push them down */
            rowSearch:
            while (k > 0) {
                nextRow:
                for (j=k-1; j>=0; j--) {
                    // a[i][j] is A(j,i). If row j of A is zero off the diagonal within the first k
                    // columns, A(j,j) is an eigenvalue, and index j is swapped to position k-1.
                    for (i=0; i<k; i++)
                        if (i!=j && a[i][j]!=0.0) continue nextRow;
                    m=k-1;
                    // Below low and above high, scale holds the swapped index rather than a
                    // factor. backTransform reads it back as an int.
                    scale[m]=j;
                    if (j!=m) {
                        for (i=0; i<k; i++) {
                            temp[0] = a[j][i];
                            a[j][i] = a[m][i];
                            a[m][i] = temp[0];
                        }
                        for (i=l-1; i<n; i++) {
                            temp[0] = a[i][j];
                            a[i][j] = a[i][m];
                            a[i][m] = temp[0];
                        }
                    }
                    k--;
                    continue rowSearch;
                }
                l--;
                break;
            }
            l++;

            /* search for columns isolating an eigenvalue and push them left */
            for (; l<=k && found!=0; l++) {
                found=0;
                nextColumn:
                for (j=l-1; j<k; j++) {
                    // a[j][i] is A(i,j). If column j is zero off the diagonal within the block,
                    // index j is swapped to position l-1.
                    for (i=l-1; i<k; i++)
                        if (i!=j && a[j][i]!=0.0) continue nextColumn;
                    found=1;
                    m=l-1;
                    scale[m]=j;
                    if (j!=m) {
                        for (i=0; i<k; i++) {
                            temp[0] = a[j][i];
                            a[j][i] = a[m][i];
                            a[m][i] = temp[0];
                        }
                        for (i=l-1; i<n; i++) {
                            temp[0] = a[i][j];
                            a[i][j] = a[i][m];
                            a[i][m] = temp[0];
                        }
                    }
                    break;
                }
            }
            l--;

            /* balance the submatrix */
            for (j=l-1; j<k; j++) scale[j] = 1.0;
            // Passes repeat until one of them applies no scaling.
            while (iexc!=0) {
                iexc=0;
                for (j=l-1; j<k; j++)
                    {
                        temp[3] = 0.0;
                        temp[1] = 0.0;
                        for (i=l-1; i<k; i++) {
                            if (i==j) continue;
                            // temp[3] is the column norm and temp[1] the row norm of index j
                            // within the block, with the diagonal excluded.
                            temp[3] += a[j][i] > 0 ? a[j][i] : -a[j][i];
                            temp[1] += a[i][j] > 0 ? a[i][j] : -a[i][j];
                        }
                        if (temp[3] == 0.0 || temp[1] == 0.0) continue;
                        temp[2]=temp[1]/radix;
                        temp[0]=1.0;
                        temp[4]=temp[3]+temp[1];
                        // This finds the power of 16, f, that brings the column norm times f^2
                        // within a factor 16 of the row norm. For example, with column 1 and row
                        // 1000, f = 16 and the scaled column norm is 256.
                        while (temp[3] < temp[2]) {
                            temp[0] *= radix;
                            temp[3] *= sqrdx;
                        }
                        temp[2] = temp[1]*radix;
                        while (temp[3]>=temp[2]) {
                            temp[0] /= radix;
                            temp[3] /= sqrdx;
                        }
                        // The scaling is applied only if c*f + r/f falls below 95% of the old sum.
                        // In the example, (256+1000)/16 = 78.5 is below 0.95*1001, so it is
                        // applied.
                        if ((temp[3]+temp[1])/temp[0]<const1*temp[4]) {
                            temp[3] = 1.0/temp[0];
                            scale[j] *= temp[0];
                            iexc=1;
                            // Row j of A is divided by f and column j is multiplied by f, a
                            // similarity transform that leaves the eigenvalues unchanged.
                            for (i=l-1; i<n; i++) a[i][j] *= temp[3];
                            for (i=0;   i<k; i++) a[j][i] *= temp[0];
                        }
                    }
            }
        }
        limits[0] = l-1;
        limits[1] = k-1;
        return limits;
    }

    // Sorts val in ascending order, applying the same swaps to map
    private void sort(double[] val, int[] map) {
        int m,i,iup;
        double valueTemp;
        int mapTemp;
        m=val.length;
        // This bubble sort swaps only on strict >, so equal keys keep their order. m shrinks to
        // just past the last swap and reaches 0 after a pass with no swap.
        while(m!=0) {
            iup=-1;
            for(i=0; i<m-1; i++)
                if (val[i]>val[i+1]) {
                    valueTemp=val[i+1];
                    val[i+1]=val[i];
                    val[i]=valueTemp;
                    mapTemp=map[i+1];
                    map[i+1]=map[i];
                    map[i]=mapTemp;
                    iup=i;
                }
            m=iup+1;
        }
        return;
    }

    /**
     * Returns the matrix of right eigenvectors.
     * @return matrix of complex eigenvectors   
     */
    public Complex[][] getVectors(){
        return evec;
    }

    /**
     * Determines how accurate the eigenvalue / eigenvector problem was solved.
     * The performance index
     * <blockquote><pre>
     *    || A*x - lambda*x ||
     *   -----------------------
     *   ||absA||*||x||*10*ulp*n
     * </pre></blockquote>
     * should be less than one.
     * @param a the matrix whose eigensystem was computed
     * @return a performance index for the eigenvalue/eigenvector solution
     */
    public double performanceIndex(double a[][]) {
        int i,j;
        int n= a.length;
        double anormi = Matrix.oneNorm(a);
        // A zero matrix gives Double.MAX_VALUE instead of a division by zero. This method needs
        // the eigenvectors from solve(a, true).
        if (anormi==0.0) return Double.MAX_VALUE;

        if (evec==null) getVectors();

	double[] b = new double[2];
	Complex[] zwork = new Complex[n];

	double rnorm, enorm;
	double resmax = 0.0;
	for (i=0; i<n; i++) {
	    // residual A*x - lambda*x for the i-th eigenpair
	    for (j=0; j<n; j++) {
		// zwork[j] starts at -lambda*x_j and adds row j of A times x, giving the residual A*x -
		// lambda*x. Here a is used untransposed.
		multiply(eval[i].re, eval[i].im, evec[j][i].re, evec[j][i].im, b);
		zwork[j] = new Complex(-b[0], -b[1]);
		for (int k=0; k<n; k++) {
		    b[0] = a[j][k] * evec[k][i].re;
		    b[1] = a[j][k] * evec[k][i].im;
		    b[0] += zwork[j].re;
		    b[1] += zwork[j].im;
		    zwork[j].re = b[0];
		    zwork[j].im = b[1];
		}
	    }

	    enorm = 0.0;
	    for (j=0; j<n; j++) enorm += Math.abs(evec[j][i].re) + Math.abs(evec[j][i].im);
	    if (enorm==0.0) return Double.MAX_VALUE;
	    rnorm = norm(zwork);
	    // The residual is normalised as in the formula above, using the sums from norm.
	    double res = rnorm/(anormi * enorm * 10.0 * EPSILON_LARGE * n);
	    resmax = resmax >= res? resmax : res;
	}
	return resmax;
    }

    /**
     * This sums |re| + |im| over all entries, not moduli.
     */
    private static double norm(Complex[] x) {
	        double xnorm = 0.0;
	
        for (int i=0; i<x.length; i++) {
	            double real = x[i].re;
	            double imag = x[i].im;
		    if (real <= 0.0) real = 0.0-real;
		    if (imag <= 0.0) imag = 0.0-imag;
		    xnorm += real + imag;
        }
	    return xnorm;
    }

    /**
     * Performs the accumulation of the eigenvectors
     */
   private void accumulate(int n,int low,int high,double[][] a,double[] int_trans,double[][] vt) {
        int i,j,m;

        /* initialize eigenv */
        for (i=0; i<n; i++) {
            for (j=0; j<n; j++) vt[i][j]=0.0;
            vt[i][i]=1.0;
        }

        /* set up eigenv */
        for (m=high-1; m>=low+1; m--) {
            // The stored reflections are applied to the identity in reverse order of creation. A
            // zero subdiagonal means reduce formed no reflection there.
            if ((a[m-1][m] >= 0 ? a[m-1][m] : -a[m-1][m])<Double.MIN_VALUE) continue;
            for (i=m+1; i<=high; i++) int_trans[i]=a[m-1][i];
            for (j=m; j<=high; j++) {
                double g = 0.0;
                /* to spectral */
                for (i=m; i<=high; i++) g += int_trans[i]*vt[j][i];
                // The product of int_trans[m] and a[m-1][m] is minus the reflection's normalising
                // factor times scale squared. These two divisions therefore complete I - u u'/H
                // without a stored H.
                g /= int_trans[m];
                g /= a[m-1][m];
                /* on acc */
                for (i=m; i<=high; i++) vt[j][i] += g*int_trans[i];
            }
        }
    }

    /**
     *     Finds the eigenvalues of a real upper hessenberg
     *     matrix by the qr method and, if requested, the
     *     eigenvectors.
     *
     *     on input
     *
     *     n is the order of the array argument a.
     *
     *     low and high are integers determined by the balancing
     *     procedure balance.  if balance has not been used,
     *     set low=0, high=n-1.
     *
     *     a contains the hessenberg matrix.
     *
     *     vt contains the orthogonal transformations used in
     *     the reduction by reduce, as accumulated by accumulate,
     *     if eigenvectors are wanted.
     *
     *     on output
     *
     *     wr and wi contain the real and imaginary parts,
     *     respectively, of the eigenvalues.  the eigenvalues
     *     are unordered except that complex conjugate pairs
     *     of values appear consecutively with the eigenvalue
     *     having positive imaginary part first.
     *
     *     vt contains the real and imaginary parts of the
     *     eigenvectors if they were wanted.
     *
     *     a has been destroyed.
     *
     *     an exception is thrown if more than MAX_ITERATIONS
     *     iterations are performed in determining an eigenvalue.
     **/
    private void evalHessenberg(int n,int low,int high,double[][] a,double[] wr,double[] wi,double[][] vt, boolean wantEigenv) throws DidNotConvergeException {
        double shiftScale = 0.75;
        double shiftSquareScale = -0.4375;
        double eps = 0.01;
        double p = 0.0;
        double q = 0.0;
        double r = 0.0;
        double s = 0.0;
        double zz = 0.0;
        double anorm = 0.0;
        int i,j,k,l,m;

        /* compute matrix norm */
	for (i=0; i<n; i++) {
	    // Only entries with row at most column+1, the Hessenberg part, are summed.
	    for (j=0; j<=(n-1<=i+1? n-1: i+1); j++) {
		anorm += a[i][j] >= 0 ? a[i][j] : -a[i][j];
	    }
	}

        /* store roots isolated by balance */
        for (i=0; i<=low-1; i++) wr[i]=a[i][i];
        // Eigenvalues isolated by balance are the diagonal entries outside low..high.
        for (i=high+1; i<n; i++) wr[i]=a[i][i];

        int en = high;
        double shift = 0.0;
        // The iteration budget is per eigenvalue. It is reset whenever one or two roots deflate.
        int its = MAX_ITERATIONS;
        int iteration = 1;
        int na = en-1;
        int enm2 = na-1;

        /* search for next eigenvalues */
        while (en >= low) {
            /* look for single small sub-diagonal element */
            for (l=en; l>low; l--) {
                s = Math.abs(a[l-1][l-1]) + Math.abs(a[l][l]);
                // Once the budget is spent, the small-subdiagonal test is measured against the
                // whole-matrix norm.
                if (its==0) s = anorm;
                // a[l-1][l] is the subdiagonal A(l,l-1). If no entry qualifies, the loop leaves l
                // = low.
                if (Math.abs(a[l-1][l]) <= EPSILON_LARGE*s) break;
            }
            double x = a[en][en];

            if (l != en) {
                double y = a[na][na];
                double w = a[na][en] * a[en][na];

                /* two roots found */
                if (l == na) {
                    // The eigenvalues of the trailing 2x2 block are x + p ± sqrt(q). For example,
                    // y=3, x=1, w=0 gives p=1, q=1 and roots 3 and 1.
                    p = (y - x)/2.0;
                    q = p*p + w;
                    zz = Math.sqrt(Math.abs(q));
                    // The accumulated exceptional shift is added back before the roots are stored.
                    a[en][en] = x + shift;
                    x = a[en][en];
                    a[na][na] = y + shift;

                    // A negative q means a conjugate pair, with the positive imaginary part stored
                    // at na. For example, x=y=0 and w=-1 give p=0, q=-1 and roots ±i.
                    if (q >= 0.0) {
                        /* real pair */
                        if (p < 0.0) zz = -zz;
                        // Adding sqrt|q| with the sign of p avoids cancellation. The second root
                        // comes from the product, x - w/zz. In the first example zz = 2, giving
                        // 1+2 and 1-0/2.
                        zz += p;
                        wr[na] = x + zz;
                        wr[en] = wr[na];
                        if (zz != 0.0) wr[en] = x - w/zz;
                        wi[na] = 0.0;
                        wi[en] = 0.0;
                        x = a[na][en];
                        s = Math.abs(x) + Math.abs(zz);
                        // This plane rotation makes the 2x2 block upper triangular. It is applied
                        // to A and vt so that back substitution sees a triangular form.
                        p = x/s;
                        q = zz/s;
                        r = Math.sqrt(p*p + q*q);
                        p = p/r;
                        q = q/r;

                        /* row modification */
                        for (j=na; j<n; j++) {
                            double hold = a[j][na];
                            a[j][na] = q*hold + p*a[j][en];
                            a[j][en] = q*a[j][en] - p*hold;
                        }

                        /* column modification */
                        for (i=0; i<=en; i++) {
                            double hold = a[na][i];
                            a[na][i] = q*hold + p*a[en][i];
                            a[en][i] = q*a[en][i] - p*hold;
                        }

                        /* accumulate transformations */
                        if (wantEigenv) {
                            for (i=low; i<=high; i++) {
                                double hold = vt[na][i];
                                vt[na][i] = q*hold + p*vt[en][i];
                                vt[en][i] = q*vt[en][i] - p*hold;
                            }
                        }
                    } else {
                        /* complex pair */
                        wr[na] = x + p;
                        wr[en] = x + p;
                        wi[na] = zz;
                        wi[en] = -zz;
                    }

                    en = enm2;
                    its = MAX_ITERATIONS;
                    iteration = 1;
                    na = en-1;
                    enm2 = na-1;
                    continue;
                }

                if (its == 0) {
                    Object[] parameter = new Object[1];
                    parameter[0] = new Integer(MAX_ITERATIONS);
                    throw new DidNotConvergeException("Eigen.DidNotConverge", parameter);
                }

                /* form exceptional shift */
                if (10*(iteration/10) == iteration) {
                    // Integer division makes the test true on iterations 10, 20, 30 and so on. On
                    // those iterations shifts built from shiftScale and shiftSquareScale replace
                    // the usual ones.
                    shift += x;
                    for (i=low; i<=en; i++) a[i][i] -= x;
                    s = Math.abs(a[na][en]) + Math.abs(a[enm2][na]);
                    x = shiftScale*s;
                    y = x;
                    w = shiftSquareScale*s*s;
                }
                iteration++;
                its--;

                /* look for two consecutive small sub-diagonal elements */
                for (m=en-2; m>=l; m--) {
                    // p, q and r form the first column of the double-shift product. The search
                    // stops at the highest m where starting the sweep leaves A(m,m-1) negligible.
                    zz = a[m][m];
                    double rr = x - zz;
                    s = y - zz;
                    double pp = rr*s - w;
                    q = a[m+1][m+1] - zz - rr - s;
                    r = a[m+1][m+2];
                    // p, q and r matter only up to a common factor. A large subdiagonal A(m+1,m)
                    // is therefore divided out and a small one multiplied in, keeping them in
                    // range.
                    if (Math.abs(a[m][m+1]) > 1.0) {
                        p = pp/a[m][m+1] + a[m+1][m];
                    } else {
                        p = pp + a[m+1][m]*a[m][m+1];
                        q *= a[m][m+1];
                        r *= a[m][m+1];
                    }
                    if (m == l) break;
                    double tst1 = Math.abs(p)*(Math.abs(a[m-1][m-1]) + Math.abs(zz) + Math.abs(a[m+1][m+1]));
                    double tst2 = Math.abs(a[m-1][m])*(Math.abs(q) + Math.abs(r));
                    if (tst2 <= EPSILON_LARGE*tst1) {
                        s = Math.abs(p) + Math.abs(q) + Math.abs(r);
                        if (s > Double.MIN_VALUE) {
                            p = p/s;
                            q = q/s;
                            r = r/s;
                            break;
                        }
                    }
                }

                // Row updates start at column k, so the entries below the subdiagonal are never
                // updated by them. They are zeroed here before each sweep.
                a[m][m+2] = 0.0;
                for (i=m+3; i<=en; i++) {
                    a[i-2][i] = 0.0;
                    a[i-3][i] = 0.0;
                }

                /* double qr step */
                for (k=m; k<=na; k++) {
                    // At k == na only two rows remain, so a two-element reflection replaces the
                    // three-element one.
                    int notlast = k != na ? 1 : 0;
                    double yy;
                    if (k == m) {
                        s = Math.sqrt(p*p + q*q + r*r);
                        if (p < 0.0) s = -s;
                        // A zero column needs no reflection.
                        if (Math.abs(s) <= Double.MIN_VALUE) continue;
                        if (k == m) {
                            // When the sweep starts inside the active block, the reflection flips
                            // the sign of A(m,m-1).
                            if (l != m) a[k-1][k] = -a[k-1][k];
                        } else {
                            a[k-1][k] = -s*x;
                        }
                        p = p + s;
                        x = p/s;
                        yy = q/s;
                        zz = r/s;
                        q = q/p;
                        r = r/p;
                        if (notlast == 0) {
                            // row modification
                            for (j=k; j<n; j++) {
                                double h = a[j][k] + q*a[j][k+1];
                                a[j][k] = a[j][k] - h*x;
                                a[j][k+1] = a[j][k+1] - h*yy;
                            }

                            // Below row min(en, k+3), columns k..k+2 are zero, so the column
                            // update stops there.
                            int last = (en <= k+3 ? en : k+3);

                            // column modification
                            for (i=0; i<=last; i++) {
                                double h = x*a[k][i] + yy*a[k+1][i];
                                a[k][i] -= h;
                                a[k+1][i] -= h*q;
                            }
                            if (wantEigenv) {
                                for (i=low; i<=high; i++) {
                                    double h = x*vt[k][i] + yy*vt[k+1][i];
                                    vt[k][i] -= h;
                                    vt[k+1][i] -= h*q;
                                }
                            }
                            continue;
                        }
                    } else {
                        p = a[k-1][k];
                        q = a[k-1][k+1];
                        r = 0.0;
                        if (notlast != 0) r = a[k-1][k+2];
                        x = Math.abs(p) + Math.abs(q) + Math.abs(r);
                        if (x <= Double.MIN_VALUE) continue;
                        // Normalising by the 1-norm x before squaring keeps s from overflowing.
                        double xInv = 1.0/x;
                        double ps = p*xInv;
                        double qs = q*xInv;
                        double rs = r*xInv;
                        s = Math.sqrt(ps*ps + qs*qs + rs*rs);
                        if (ps < 0.0) s = -s;
                        double sInv = 1.0/s;
                        if (k == m) {
                            if (l != m) a[k-1][k] = -a[k-1][k];
                        } else {
                            // The reflection leaves -s*x as the new subdiagonal entry.
                            a[k-1][k] = -s*x;
                        }
                        p = ps + s;
                        double pInv = 1.0/p;
                        x = p*sInv;
                        yy = qs*sInv;
                        zz = rs*sInv;
                        q = qs*pInv;
                        r = rs*pInv;

                        if (notlast == 0) {
                            // row modification
                            for (j=k; j<n; j++) {
                                double h = a[j][k] + q*a[j][k+1];
                                a[j][k] -= h*x;
                                a[j][k+1] -= h*yy;
                            }

                            int last = (en <= k+3 ? en : k+3);

                            // column modification
                            for (i=0; i<=last; i++) {
                                double h = x*a[k][i] + yy*a[k+1][i];
                                a[k][i] -= h;
                                a[k+1][i] -= h*q;
                            }
                            if (wantEigenv) {
                                for (i=low; i<=high; i++) {
                                    double h = x*vt[k][i] + yy*vt[k+1][i];
                                    vt[k][i] -= h;
                                    vt[k+1][i] -= h*q;
                                }
                            }
                            continue;
                        }
                    }

                    /* row modification */
                    for (j=k; j<n; j++) {
                        // Row updates run to column n-1, beyond en, so the full quasi-triangular
                        // form needed for eigenvectors is kept.
                        double h = a[j][k] + q*a[j][k+1] + r*a[j][k+2];
                        a[j][k] -= h*x;
                        a[j][k+1] -= h*yy;
                        a[j][k+2] -= h*zz;
                    }

                    int last = (en <= k+3 ? en : k+3);

                    /* column modification */
                    for (i=0; i<=last; i++) {
                        double h = x*a[k][i] + yy*a[k+1][i] + zz*a[k+2][i];
                        a[k][i] = a[k][i] - h;
                        a[k+1][i] -= h*q;
                        a[k+2][i] -= h*r;
                    }
                    if (wantEigenv) {
                        for (i=low; i<=high; i++) {
                            double h = x*vt[k][i] + yy*vt[k+1][i] + zz*vt[k+2][i];
                            vt[k][i] = vt[k][i] - h;
                            vt[k+1][i] -= h*q;
                            vt[k+2][i] -= h*r;
                        }
                    }
                }
            } else {
                /* one root found */
                a[en][en] = x + shift;
                wr[en] = a[en][en];
                wi[en] = 0.0;
                en = na;
                its = MAX_ITERATIONS;
                iteration = 1;
                na = en-1;
                enm2 = na-1;
            }
        }

        /* all roots found, back substitute */
        if (anorm != 0.0) {
            // If the Hessenberg part is all zero, this is skipped and vt stays as accumulated.
            // Each vector is solved from the last row upward and stored in place in a[en].
            for (en=n-1; en>=0; en--) {
                p = wr[en];
                q = wi[en];
                na = en-1;
                if (q == 0.0) {
                    /* real vector */
                    m = en;
                    a[en][en] = 1.0;
                    if (na != -1) {
                        for (i=en-1; i>=0; i--) {
                            double w = a[i][i] - p;
                            r = 0.0;
                            for (j=m; j<=en; j++) r += a[j][i]*a[en][j];
                            // wi[i] < 0 marks the lower row of a 2x2 block. Its w and r are saved
                            // in zz and s, and the block is solved when its upper row comes next.
                            if (wi[i] >= 0.0) {
                                m = i;
                                if (wi[i] == 0.0) {
                                    double t = w;
                                    // A zero pivot becomes eps*anorm, cut by factors of 0.01 until
                                    // adding it to anorm changes nothing. For anorm = 1 this stops
                                    // at 1e-16.
                                    if (t == 0.0) {
                                        double tst1 = anorm;
                                        t = eps*tst1;
                                        for (double tst2 = anorm + t; tst2 > tst1; tst2 = anorm + t) t = eps*t;
                                    }
                                    a[en][i] = -r/t;
                                } else {
                                    /* solve real equations */
                                    double x = a[i+1][i];
                                    double y = a[i][i+1];
                                    double t = (x*s - zz*r)/((wr[i]-p)*(wr[i]-p) + wi[i]*wi[i]);
                                    a[en][i] = t;
                                    if (Math.abs(x) <= Math.abs(zz)) {
                                        a[en][i+1] = (-s - y*t)/zz;
                                    } else {
                                        a[en][i+1] = (-r - w*t)/x;
                                    }
                                }

                                /* overflow control */
                                double t = Math.abs(a[en][i]);
                                if (t > Double.MIN_VALUE) {
                                    double tst1 = t;
                                    // This is true only when 1/t is lost in t's rounding, roughly
                                    // t above 1e8. Components i..en are then rescaled by 1/t so
                                    // that later steps cannot overflow.
                                    if (tst1 + 1.0/tst1 <= tst1) {
                                        double tInv = 1.0/t;
                                        for (j=i; j<=en; j++) a[en][j] *= tInv;
                                    }
                                }
                            } else {
                                zz = w;
                                s = r;
                            }
                        }
                    }
                } else if (q < 0.0) {
                    /* complex vector */
                    m = na;
                    // q < 0 marks the second member of a pair. The real part goes to a[na] and the
                    // imaginary part to a[en], with component en fixed at 0 + 1i. The branch
                    // divides by the larger off-diagonal entry of the block.
                    if (Math.abs(a[na][en]) <= Math.abs(a[en][na])) {
                        double[] comp2 = new double[2];
                        divide(0.0,-a[en][na],a[na][na]-p,q, comp2);
                        a[na][na]=comp2[0];
                        a[en][na]=comp2[1];
                    } else {
                        a[na][na]=q/a[na][en];
                        a[en][na]=-(a[en][en]-p)/a[na][en];
                    }
                    a[na][en]=0.0;
                    a[en][en]=1.0;
                    if (na - 1 != -1) {
                        for (i=en-2; i>=0; i--) {
                            double w = a[i][i]-p;
                            double x2 = 0.0;
                            double z2 = 0.0;
                            for (j=m; j<=en; j++) {
                                x2 += a[j][i]*a[na][j];
                                z2 += a[j][i]*a[en][j];
                            }
                            if (wi[i] >= 0.0) {
                                m = i;
                                if (wi[i] == 0.0) {
                                    double[] comp2 = new double[2];
                                    divide(-x2,-z2,w,q,comp2);
                                    a[na][i]=comp2[0];
                                    a[en][i]=comp2[1];
                                } else {
                                    /* solve complex equations */
                                    double x = a[i+1][i];
                                    double y = a[i][i+1];
                                    double vr = (wr[i]-p)*(wr[i]-p) + wi[i]*wi[i] - q*q;
                                    double vi = (wr[i]-p)*2.0*q;
                                    // When the 2x2 system is singular, the same perturbation as in
                                    // the real case is used.
                                    if (vr == 0.0 && vi == 0.0) {
                                        double tst1 = anorm*(Math.abs(w) + Math.abs(q) + Math.abs(x)
                                                + Math.abs(y) + Math.abs(zz));
                                        vr = eps*tst1;
                                        for (double tst2 = tst1 + vr; tst2 > tst1; tst2 = tst1 + vr) vr = eps*vr;
                                    }
                                    double[] comp2 = new double[2];
                                    divide(x*r - zz*x2 + q*z2, x*s - zz*z2 - q*x2, vr, vi, comp2);
                                    a[na][i] = comp2[0];
                                    a[en][i] = comp2[1];
                                    if (Math.abs(x) <= Math.abs(zz) + Math.abs(q)) {
                                        divide(-r - y*a[na][i], -s - y*a[en][i], zz, q, comp2);
                                        a[na][i+1] = comp2[0];
                                        a[en][i+1] = comp2[1];
                                    } else {
                                        a[na][i+1] = (-x2 - w*a[na][i] + q*a[en][i])/x;
                                        a[en][i+1] = (-z2 - w*a[en][i] - q*a[na][i])/x;
                                    }
                                }

                                /* overflow control */
                                double tr = Math.abs(a[na][i]);
                                double ti = Math.abs(a[en][i]);
                                double t = (tr >= ti ? tr : ti);
                                if (t > Double.MIN_VALUE) {
                                    double tInv = 1.0/t;
                                    double tst1 = t;
                                    if (tst1 + tInv <= tst1) {
                                        for (j=i; j<=en; j++) {
                                            a[na][j] *= tInv;
                                            a[en][j] *= tInv;
                                        }
                                    }
                                }
                            } else {
                                zz = w;
                                r = x2;
                                s = z2;
                            }
                        }
                    }
                }
            }
            if (!wantEigenv) return;

            /* vectors of isolated roots */
            for (i=0; i<=low-1; i++) for (j=i; j<n; j++) vt[j][i]=a[j][i];

            // vt is the identity outside low..high, so these components come straight from the
            // triangular solution.
            for (i=high+1; i<n; i++) for (j=i; j<n; j++) vt[j][i]=a[j][i];

            /* back-transform vt */
            for (j=n-1; j >= low; j--) {
                // j must descend, because vt[j] is rebuilt from vt[k] with k ≤ j, which must still
                // hold the accumulated transformations.
                for (i=low; i<=high; i++) {
                    double g=0.0;
                    // The limit min(j, high) reflects that the triangular solution is zero below
                    // row j.
                    for (k=low; k<=(j <= high ? j : high); k++) g += vt[k][i]*a[j][k];
                    vt[j][i]=g;
                }
            }
        }
    }

    /**
     * Complex division, out = (ar + i*ai) / (br + i*bi), scaling the
     * divisor to avoid overflow and handling infinite and NaN operands.
     **/
    private void divide(double ar,double ai, double br,double bi, double[] out) {
        // Dividing both parts by the larger magnitude keeps denom between 1 and 2, so squaring can
        // neither overflow nor underflow. For example, 1/(2i) gives maxB 2, denom 1 and result (0,
        // -1)/2 = -0.5i.
        double absBr = Math.abs(br);
        double absBi = Math.abs(bi);
        double maxB = absBr >= absBi ? absBr : absBi;
        boolean finite = isFinite(maxB);
        if (finite) {
            br /= maxB;
            bi /= maxB;
        }
        double denom = br*br + bi*bi;
        out[0] = (ar*br + ai*bi)/denom;
        out[1] = (ai*br - ar*bi)/denom;
        if (finite) {
            out[0] /= maxB;
            out[1] /= maxB;
        }
        if (Double.isNaN(out[0]) && Double.isNaN(out[1])) {
            if (denom == 0.0 && (!Double.isNaN(ar) || !Double.isNaN(ai))) {
                double inf = IEEE.copysign(Double.POSITIVE_INFINITY, br);
                out[0] = inf*ar;
                out[1] = inf*ai;
            } else if (!Double.isInfinite(ar) && !Double.isInfinite(ai) || !isFinite(br) || !isFinite(bi)) {
                // An infinite divisor with a finite numerator yields signed zeros.
                if (Double.isInfinite(maxB) && isFinite(ar) && isFinite(ai)) {
                    double cr = IEEE.copysign(Double.isInfinite(br) ? 1.0 : 0.0, br);
                    double ci = IEEE.copysign(Double.isInfinite(bi) ? 1.0 : 0.0, bi);
                    out[0] = 0.0*(ar*cr + ai*ci);
                    out[1] = 0.0*(ai*cr - ar*ci);
                }
            } else {
                // An infinite numerator with a finite divisor yields an infinity pointing the
                // numerator's way.
                double cr = IEEE.copysign(Double.isInfinite(ar) ? 1.0 : 0.0, ar);
                double ci = IEEE.copysign(Double.isInfinite(ai) ? 1.0 : 0.0, ai);
                out[0] = Double.POSITIVE_INFINITY*(cr*br + ci*bi);
                out[1] = Double.POSITIVE_INFINITY*(ci*br - cr*bi);
            }
        }
    }

    /**
     * Complex multiply
     */
    private void multiply(double ar,double ai, double br,double bi, double[] out) {
		out[0] = ar*br - ai*bi;
		out[1] = ar*bi+ ai*br;
		// Infinities are recovered only when both parts come out NaN.
		if (Double.isNaN(out[0]) && Double.isNaN(out[1])) {
			multiplyNaN(ar,ai,br,bi,out);
		}
    }
    
    /**
     * When the result of a multiplication is Not-a-Number,
     * we check if either of the arguments are Infinite and
     * convert the NaN to a corresponding Infinity.
     */
    private void multiplyNaN(double ar,double ai, double br,double bi, double[] out) {
		boolean recalc = false;
		if (Double.isInfinite(ar) || Double.isInfinite(ai)) {
			ar = IEEE.copysign(Double.isInfinite(ar) ? 1.0 : 0.0, ar);
			ai = IEEE.copysign(Double.isInfinite(ai) ? 1.0 : 0.0, ai);
			if (Double.isNaN(br))
				br = IEEE.copysign(0.0, br);
			if (Double.isNaN(bi))
				bi = IEEE.copysign(0.0, bi);
			recalc = true;
		}
		if (Double.isInfinite(br) || Double.isInfinite(bi)) {
			br = IEEE.copysign(Double.isInfinite(br) ? 1.0 : 0.0, br);
			bi = IEEE.copysign(Double.isInfinite(bi) ? 1.0 : 0.0, bi);
			if (Double.isNaN(ar))
				ar = IEEE.copysign(0.0, ar);
			if (Double.isNaN(ai))
				ai = IEEE.copysign(0.0, ai);
			recalc = true;
		}
		if (!recalc && (Double.isInfinite(ar * br) || Double.isInfinite(ai * bi)
				|| Double.isInfinite(ar * bi) || Double.isInfinite(ai * br))) {
			if (Double.isNaN(ar))
				ar = IEEE.copysign(0.0, ar);
			if (Double.isNaN(ai))
				ai = IEEE.copysign(0.0, ai);
			if (Double.isNaN(br))
				br = IEEE.copysign(0.0, br);
			if (Double.isNaN(bi))
				bi = IEEE.copysign(0.0, bi);
			recalc = true;
		}
		if (recalc) {
			out[0] = Double.POSITIVE_INFINITY * (ar * br - ai * bi);
			out[1] = Double.POSITIVE_INFINITY * (ar * bi + ai * br);
		}
    }

    /**
     * Returns true if the value is neither infinite nor NaN.
     */
    private boolean isFinite(double value) {
	    return (!Double.isInfinite(value) && !Double.isNaN(value));
    }

    // Undoes the scaling and permutations applied by balance on the
    // eigenvectors of the balanced matrix to produce vectors of the original matrix
    private void backTransform(int n, int low, int high, double[] scale, Complex[][] z)
    {
        if (n==0) return;

        /* back-transform eigenvectors corr to balanced matrix */
        for (int i=low; i<=high; i++) {
            // z[j][i] is component i of vector j. Within low..high the balancing factor is
            // multiplied back.
            for (int j=0; j<n; j++) {
                z[j][i].re *= scale[i];
                z[j][i].im *= scale[i];
            }
        }

        /* values less than low and greater than high */
        for (int i=low-1; i>=0; i--){
            // The permutations are undone in reverse of the order in which balance made them,
            // counting down from low-1.
            int k = (int)scale[i];
            // vector(i)<->vector(k)
            if (k == i) continue;
            for (int j=0; j<n; j++) {
                Complex ctemp = z[j][i];
                z[j][i] = z[j][k];
                z[j][k] = ctemp;
            }
        }

	    for (int i=high+1; i<n; i++){
            // Above high, balance recorded swaps from n-1 downward, so undoing counts up.
            int k = (int)scale[i];
            // vector(i)<->vector(k)
            if (k == i) continue;
            for (int j=0; j<n; j++) {
                Complex ctemp = z[j][i];
                z[j][i] = z[j][k];
                z[j][k] = ctemp;
            }
	    }
    }

    // Euclidean norm of the first n elements of zx, scaled to avoid
    // overflow and underflow
    private double dznrm2(int n, Complex[] zx)
    {
        double sum = 0.0;
        if (n == 0) return 0.0;

        /* sum of absolute values */
        double asum = 0.0;
        for (int i = 0; i < n; i++) {
            asum += Math.abs(zx[i].re) + Math.abs(zx[i].im);
            // The running 1-norm bounds the 2-norm. Once it passes thres[3], every term is scaled
            // down by thres[4] and the root is scaled back by thres[5].
            if (asum > thres[3]) {
                /* scale down to avoid overflow */
                double factor = thres[4];
                double inverse = thres[5];
                for (int j = 0; j < n; j++) {
                    sum += factor * zx[j].re * (factor * zx[j].re) + factor * zx[j].im * (factor * zx[j].im);
                }
                return Math.sqrt(sum) * inverse;
            }
        }

        // Small vectors are scaled up by thres[1] and the result back by thres[2], keeping the
        // squares out of underflow.
        if (asum < n * thres[0]) {
            /* scale up to avoid underflow */
            double factor = thres[1];
            double inverse = thres[2];
            for (int i = 0; i < n; i++) {
                sum += factor * zx[i].re * (factor * zx[i].re) + factor * zx[i].im * (factor * zx[i].im);
            }
            return Math.sqrt(sum) * inverse;
        }

        for (int i = 0; i < n; i++)
            sum += zx[i].re * zx[i].re + zx[i].im * zx[i].im;

        return Math.sqrt(sum);
    }
	
	/**
	 * evalHessenberg throws this when a single eigenvalue uses up MAX_ITERATIONS iterations
	 * without deflating.
	 */
	public static class DidNotConvergeException extends IMSLException {
        private static final long serialVersionUID = 2601109516729537550L;

        public DidNotConvergeException(String message){super(message);}
        public DidNotConvergeException(String key, Object[] params){
            super("com.telvovio.math", key, params);
        }
    }
	
}
