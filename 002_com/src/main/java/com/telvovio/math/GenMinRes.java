package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.Warning;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class GenMinRes implements Serializable {

    /**
     * First Gram-Schmidt implementation method.
     */
    public final static int FIRST_GRAM_SCHMIDT = 1;

    /**
     * Second Gram-Schmidt implementation method.
     */
    public final static int SECOND_GRAM_SCHMIDT = 2;

    /**
     * First Householder implementation method.
     */
    public final static int FIRST_HOUSEHOLDER = 3;

    /**
     * Second Householder implementation method.
     */
    public final static int SECOND_HOUSEHOLDER = 4;

    /**
     * Linear update of the residual at restarts only.
     */
    public final static int LINEAR_AT_RESTART_ONLY = 1;

    /**
     * Linear update of the residual at restarts and at termination.
     */
    public final static int LINEAR_AT_RESTART_AND_TERMINATION = 2;

    /**
     * Direct computation of the residual at restarts only.
     */
    public final static int DIRECT_AT_RESTART_ONLY = 3;

    /**
     * Direct computation of the residual at restarts and at termination.
     */
    public final static int DIRECT_AT_RESTART_AND_TERMINATION = 4;

    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * These fields are transient, so they are null after deserialization.
     */
    private transient Function objF;
    private transient VectorProducts objV;

    private transient Logger logger;

    public String nameClass;
    public String nameMethod;
    public String keyMessage;

    private double RELERR;        /* Relative error tolerance.
                                          * Default: RELERR = sqrt (machine epsilon). */
    private int KDMAX;            /* Maximum subspace dimension.
                                          * Default: KDMAX = min(n, 20). */
    private int ITMAX;            /* Maximum number of iterations.
                                          * Default: ITMAX = 1000. */
    private int IMP;              /* Implementation method.
                                          * Default: IMP = 1. */
    private int IRESUP;           /* Residual updating method.
                                          * Default: linear at restarts only. */
    private double[] XGUESS;      /* Array to hold initial guess value.
                                          * Default: Zero vector of length n. */
    private int IPRINT;           /* Print level, raised when the logger is enabled.
                                          * Default: IPRINT = 0 (no output). */
    private int IRP;              /* Initial preconditioning flag.
                                          * Default: IRP = 0. */
    private int N;                // Problem size
    private int IDO;              // Not used

    private int NCALL;            // Not used
    /**
     * TMPV is instance scratch of length n, overwritten by every preconditioned product in atv.
     */
    private double[] TMPV;        // Temp vector for preconditioning
    private int TOTLITER;         // Iterations
    private int TOTLAVS;          // Matrix-vector products
    private int TOTLRTSLVS;       // Preconditioner solves
    private double RESNORM;       // Final residual norm

    /**
     * Construct a GenMinRes object.
     *
     * @param n Size of the problem.
     *
     * @param objF Instantiated user-defined Function.
     */
    public GenMinRes(int n, com.telvovio.math.GenMinRes.Function objF) {
        if (n <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "GenMinRes.NNotPos", new Object[]{new Double(n)});
        }
        this.XGUESS = new double[n];
        this.TMPV = new double[n];

        this.objF = objF;

        objV = null;
        ITMAX = 1000;
        IPRINT = 0;
        IRESUP = 1;
        IMP = 1;
        // The basis size is capped at the problem size: n = 5 gives 5, n = 500 gives 20.
        KDMAX = Math.min(n, 20);
        // This is 2^-26, the square root of the double epsilon 2^-52.
        RELERR = 1.4901161193847656e-08;
        IRP = 0;
        N = n;
        IDO = 0;
        NCALL = 0;

        // solve raises the print level only when logger is non-null. With a null logger no output
        // is written.
        try {
            logger = Logger.getLogger("com.telvovio.math.GenMinRes", "com.telvovio.math.ErrorMessages");
        } catch (NoClassDefFoundError e) {
            ; // If no logger, leave it null
        }
    }

    /**
     * An exception is thrown if a maximum number of iterations is reached when solving a system of linear equations.
     */
    public static class TooManyIterationsException extends IMSLException {
        private static final long serialVersionUID = -8512568350386495209L;

        /**
         * TooManyIteratons is constructed from an error message string.
         *
         * @param errorMessage the error message string.
         */
        public TooManyIterationsException(String errorMessage) {
            super(errorMessage);
        }

        /**
         * TooManyIteratons is constructed from an error message key and its message arguments.
         *
         * @param errorMessage the error message key.

         * @param parameters the message arguments.
         */
        public TooManyIterationsException(String errorMessage, Object[] parameters) {
            super("com.telvovio.math", errorMessage, parameters);

        }
    }

    /**
     * This interface can be implemented to specify an arbitrary norm for the generalized minimum residual algorithm.
     *
     */
    public interface Norm extends VectorProducts {
        /**
         * Param is the vector used in the norm function
         */
        double norm(double[] v);
    }

    /**
     * This interface can be implemented to specify an arbitrary inner product for the generalized minimum residual algorithm.
     *
     */
    public interface VectorProducts {
        /**
         * Computes the inner product of two vectors.
         *
         */
        double innerproduct(double[] x, double[] y);
    }

    /**
     * An interface with which the user can impose a preconditioner on the <i>GenMinRes</i> object.
     *
     */
    public interface Preconditioner extends Function {
        /**
         * Replaces the input vector by the preconditioned vector.
         *
         */
        void preconditioner(double[] in, double[] out);
    }

    /**
     * An interface that can be used to pass a matrix-vector product to the <i>GenMinRes</i> object.
     *
     */
    public interface Function {
        /**
         * Computes the matrix-vector product of the system matrix and <b>in</b>, stored in <b>out</b>.
         *
         */
        void amultp(double[] in, double[] out);
    }

    /**
     * Solves the linear system <b>Ax=b</b>.
     *
     * @param b Right-hand side of length n.
     *
     * @return The solution vector.
     */
    public double[] solve(double[] b) throws SingularMatrixException, TooManyIterationsException {
        double[] result = new double[N];
        if (N != b.length) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "GenMinRes.NotEqual",
                    new Object[]{"b", Integer.toString(b.length), Integer.toString(N)});
            return result;
        }
        // v needs KDMAX+1 rows because a full cycle also fills the vector after the last basis
        // vector.
        double[][] v = new double[KDMAX + 1][N];
        double[][] t = new double[KDMAX][KDMAX];
        double[] g = new double[KDMAX + 1];
        double[] cs = new double[KDMAX];
        double[] sn = new double[KDMAX];
        double[][] h = new double[KDMAX][KDMAX];
        double[] w = new double[N];
        double[] rtol = new double[1];
        double[] u = new double[KDMAX];
        int[] iparam = new int[10];
        int[] iend = new int[1];
        int[] irstrt = new int[1];
        int[] m = new int[1];
        int[] maxits = new int[1];
        Object[] args = new Object[10];
        int n = N;
        iparam[0] = IMP;
        int method = iparam[0];
        iparam[1] = KDMAX;
        m[0] = iparam[1];
        iparam[2] = ITMAX;
        maxits[0] = iparam[2];
        irstrt[0] = IRP;
        // Preconditioning is switched on only by the runtime type of objF.
        if (objF instanceof Preconditioner) {
            irstrt[0] = 1;
        }
        iparam[4] = IRESUP;
        int resup = iparam[4];
        iparam[7] = 0;
        iparam[8] = 0;
        iparam[9] = 0;
        rtol[0] = RELERR;
        // The solver works on a copy so the stored guess is unchanged; this copy is also what
        // solve returns.
        double[] x = (double[]) XGUESS.clone();
        if (objV != null) {
            iparam[5] = 1;
        }
        // user supplied norms and inner products are only supported by the Gram-Schmidt methods
        if (iparam[5] == 1 && iparam[0] > 2 && objV instanceof Norm) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "GenMinRes.NormUsage",
                    new Object[]{new Double(n)});
            iend[0] = 6;
            return x;
        }
        if (iparam[5] == 1 && iparam[0] > 2) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "GenMinRes.InnerProductUsage",
                    new Object[]{new Double(n)});
            iend[0] = 6;
            return x;
        }
        iparam[6] = IPRINT;
        // An enabled FINER level also passes the FINE check. The later block therefore wins,
        // setting print level 3 and its own key.
        if (logger != null && logger.isLoggable(Level.FINE)) {
            nameClass = "com.telvovio.math.GenMinRes";
            nameMethod = "solve";
            keyMessage = "GenMinRes.FineOutput";
            IPRINT = 2;
        }
        if (logger != null && logger.isLoggable(Level.FINER)) {
            nameClass = "com.telvovio.math.GenMinRes";
            nameMethod = "solve";
            keyMessage = "MinConNLP.FinerOutput";
            IPRINT = 3;
        }
        // IPRINT has been raised by this point, so logging depends on the logger level at the time
        // of this call.
        int iprint = IPRINT;
        if (method == 1) {
            gmrgs1d(n, m, b, x, v, g, cs, sn, h, w, rtol, maxits, resup, irstrt, iprint, iend);
        }
        if (method == 2) {
            gmrgs2d(n, m, b, x, v, g, u, h, w, rtol, maxits, resup, irstrt, iprint, iend);
        }
        if (method == 3) {
            gmrh1d(n, m, b, x, v, g, cs, sn, w, rtol, maxits, resup, irstrt, iprint, iend);
        }
        if (method == 4) {
            gmrh2d(n, m, b, x, v, g, cs, sn, t, w, rtol, maxits, resup, irstrt, iprint, iend);
        }
        // The worker reuses its in/out arrays for results. m holds the iterations, maxits the
        // products, irstrt the preconditioner solves and rtol the final residual norm.
        TOTLITER = m[0];
        TOTLAVS = maxits[0];
        TOTLRTSLVS = irstrt[0];
        RESNORM = rtol[0];
        if (iprint > 0) {
            keyMessage = "GenMinRes.BlankLine";
            logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
            keyMessage = "GenMinRes.BlankLine";
            logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
            keyMessage = "GenMinRes.FineOutput1";
            logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
            keyMessage = "GenMinRes.BlankLine";
            logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
            if (method == 1) {
                keyMessage = "GenMinRes.FineOutput6";
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
                keyMessage = "GenMinRes.BlankLine";
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
            } else if (method == 2) {
                keyMessage = "GenMinRes.FineOutput7";
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
                keyMessage = "GenMinRes.BlankLine";
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
            } else if (method == 3) {
                keyMessage = "GenMinRes.FineOutput8";
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
                keyMessage = "GenMinRes.BlankLine";
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
            } else if (method == 4) {
                keyMessage = "GenMinRes.FineOutput9";
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
                keyMessage = "GenMinRes.BlankLine";
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
            }
            keyMessage = "GenMinRes.FineOutput2";
            args[0] = Integer.toString(TOTLITER);
            logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
            keyMessage = "GenMinRes.BlankLine";
            logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
            keyMessage = "GenMinRes.FineOutput3";
            args[0] = Integer.toString(TOTLAVS);
            logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
            if (irstrt[0] > 0) {
                keyMessage = "GenMinRes.BlankLine";
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
                keyMessage = "GenMinRes.FineOutput4";
                args[0] = Integer.toString(irstrt[0]);
                logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
            }
            keyMessage = "GenMinRes.BlankLine";
            logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
            keyMessage = "GenMinRes.FineOutput5";
            args[0] = Double.toString(rtol[0]);
            logger.logp(Level.FINE, nameClass, nameMethod, keyMessage, args);
        }
        // Code 3 only warns and returns x. Codes 4 and 5 throw, so the partial x is not returned.
        if (iend[0] == 3) {
            args[0] = m[0];
            Warning.print(this, "com.telvovio.math", "GenMinRes.Stagnation", args);
        }
        if (iend[0] == 4) {
            throw new TooManyIterationsException("GenMinRes.TooManyIterations", args);
        }
        if (iend[0] == 5) {
            throw new SingularMatrixException();
        }
        return x;
    }

    /**
     * Generalized Minimum Residual Algorithm using the first Gram-Schmidt implementation.
     *
     * On return m[0] holds the number of iterations, maxits[0] the number of matrix-vector
     * products, rtol[0] the final residual norm, irstrt[0] the number of preconditioner solves
     * (if preconditioning is active) and iend[0] the termination code
     * (0 converged, 3 stagnation, 4 too many iterations, 5 singular Hessenberg matrix).
     */
    private final void gmrgs1d(int n, int m[], double b[], double x[], double v[][], double g[], double cs[], double sn[],
                               double h[][], double w[], double rtol[], int maxits[], int algType, int irstrt[],
                               int iprint, int iend[]) {

        Object[] args = new Object[10];
        double hmax = 0.0;
        double hmin = 0.0;
        double tmp;
        int j;
        int icall = 0;
        int ntamv = 0;
        int ntrtsl = 0;

        // The absolute stopping threshold is the relative tolerance times the norm of b. With b
        // zero it is zero, so only an exact zero residual stops at once.
        double tol = rtol[0] * dnorm(b);

        //**********************************************************************
        //         compute initial residual r_0 = b - A x_0 and store in v[0]
        //**********************************************************************

        int mnc = 0;
        ntamv++;
        atv(n, x, mnc, v[0], iend);
        BLAS.scal(n, -1.0, v[0], 0, 1);
        BLAS.axpy(n, 1.0, b, 0, 1, v[0], 0, 1);

        //**********************************************************************
        //         compute the initial stopping criteria
        //**********************************************************************

        double res = dnorm(v[0]);
        // Past this test res > tol >= 0, so the later scaling by 1/res never divides by zero.
        if (res <= tol) {
            iend[0] = 0;
            m[0] = icall;
            maxits[0] = ntamv;
            rtol[0] = res;
            if (irstrt[0] == 1) irstrt[0] = ntrtsl;
            return;
        }
        // An iteration limit of zero ends with code 4 before any iteration, reporting the one
        // product already spent.
        if (maxits[0] == 0) {
            iend[0] = 4;
            m[0] = icall;
            maxits[0] = ntamv;
            rtol[0] = res;
            if (irstrt[0] == 1) irstrt[0] = ntrtsl;
            return;
        }

        //**********************************************************************
        //         set machine precision for testing the condition of H
        //**********************************************************************

        double relprc = 1.0;
        do {
            relprc = relprc / 2.0;
        } while (!(1.0 + relprc <= 1.0));
        // The loop stops at the first power of two that no longer changes 1.0. For IEEE doubles
        // relprc ends at 2^-53, so relprc*2 is 2^-52 ≈ 2.2e-16 and tolsm ≈ 4.5e13. The factor is
        // treated as singular once hmax/hmin reaches that ratio.
        double tolsm = 1.0 / (100.0 * (relprc * 2.0));

        int stopit = 0;
        int i = 0;
        if (iprint > 0) {
            keyMessage = "GenMinRes.FinerOutput1";
            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, args);
            keyMessage = "GenMinRes.BlankLine";
            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, args);
            keyMessage = "GenMinRes.FinerOutput3";
            args[0] = Integer.toString(i);
            args[1] = Double.toString(res);
            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, args);
        }

        // restart loop
        l_20:
        while (true) {
            int k = 0;
            double norm0 = res;
            BLAS.scal(n, 1.0 / res, v[0], 0, 1); // get first unit vector
            g[0] = res;

            while (true) {
                k = k + 1;
                int k1 = k + 1;
                i = i + 1;

                if (irstrt[0] == 0) {
                    mnc = 0;
                } else {
                    mnc = 2; // multiply by preconditioner
                    ntrtsl++;
                }

                ntamv++;

                //**********************************************************************
                //         next Krylov vector, orthogonalized by classical Gram-Schmidt
                //**********************************************************************

                atv(n, v[k-1], mnc, v[k1-1], iend);

                for (j = 1; j <= k; j++) {
                    h[k-1][j-1] = dinpr(v[j-1], v[k1-1]);
                    BLAS.axpy(n, -h[k-1][j-1], v[j-1], 0, 1, v[k1-1], 0, 1);
                }

                double rho2 = dnorm(v[k1-1]);

                // apply the previous plane rotations
                for (j = 1; j <= k-1; j++) {
                    tmp = h[k-1][j-1];
                    h[k-1][j-1] = cs[j-1]*tmp + sn[j-1]*h[k-1][j];
                    h[k-1][j] = -sn[j-1]*tmp + cs[j-1]*h[k-1][j];
                }

                //**********************************************************************
                //         compute the next plane rotation.
                //**********************************************************************

                double rho = Math.sqrt(h[k-1][k-1]*h[k-1][k-1] + rho2*rho2);

                // hmax is the largest column absolute sum of the triangular factor and hmin its
                // smallest diagonal entry. Their ratio is a cheap condition estimate, checked on
                // every step.
                if (k == 1) {
                    hmax = rho;
                    hmin = rho;
                } else {
                    double sum = BLAS.asum(k-1, h[k-1], 0, 1) + rho;
                    if (sum > hmax) hmax = sum;
                    if (rho < hmin) hmin = rho;
                }

                //**********************************************************************
                //         Test for a rank deficient or ill conditioned
                //         Hessenberg matrix.
                //**********************************************************************

                if (hmax >= hmin*tolsm) {
                    // A rejected step does not count as an iteration. With k 1 there is no
                    // accepted step, so code 5 is set and the cycle ends. Otherwise k falls back
                    // to k-1, and those steps are still applied to x before code 5 is returned.
                    i = i - 1;
                    if (k == 1) {
                        if (algType == 2 || algType == 4) {
                            BLAS.scal(n, res, v[0], 0, 1); // reset residual to unscaled value
                        }
                        iend[0] = 5;
                        break;
                    }
                    k1 = k;
                    k = k - 1;
                    // This undoes the 1/rho2 scaling applied when the vector was accepted. rho2 =
                    // sn*rho and h[k-1][k-1] was set to rho, so the factor restores the
                    // unnormalized vector that the residual update below expects.
                    BLAS.scal(n, sn[k-1]*h[k-1][k-1], v[k1-1], 0, 1);
                } else {
                    // This plane rotation zeroes rho2 under the diagonal. Example h = 3, rho2 = 4:
                    // rho is 5, cs 0.6 and sn 0.8. With g[k-1] = 10 this gives g[k] = -8 and
                    // g[k-1] = 6, so the residual norm 8 is known without forming x.
                    cs[k-1] = h[k-1][k-1]/rho;
                    sn[k-1] = rho2/rho;
                    h[k-1][k-1] = rho;
                    g[k1-1] = -sn[k-1]*g[k-1];
                    g[k-1] = g[k-1]*cs[k-1];
                    res = Math.abs(g[k1-1]);
                    if (iprint > 0) {
                        keyMessage = "GenMinRes.FinerOutput2";
                        args[0] = Integer.toString(i);
                        args[1] = Double.toString(res);
                        logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, args);
                    }

                    // continue unless converged, subspace full or iteration limit reached
                    if (!(res <= tol) && k != m[0] && i != maxits[0]) {
                        // The next basis vector is normalized only when the cycle continues. The
                        // stopping path keeps it unnormalized for the residual update.
                        BLAS.scal(n, 1.0/rho2, v[k1-1], 0, 1);
                        continue;
                    }
                }

                if (res <= tol) {
                    iend[0] = 0;
                    stopit = 1;
                } else if (i == maxits[0]) {
                    iend[0] = 4;
                    stopit = 1;
                }

                if (hmax >= hmin*tolsm) {
                    iend[0] = 5;
                    stopit = 1;
                }
                // && binds tighter than ||. Type 1 therefore updates the residual linearly only
                // when restarting (stopit 0), while type 2 does it whenever the cycle ends,
                // including at termination. The same grouping selects the direct update for types
                // 3 and 4 further down.
                if (stopit == 0 && algType == 1 || algType == 2) {

                    //**********************************************************************
                    //         linear update of the residual
                    //**********************************************************************

                    BLAS.scal(n, -g[k-1]/h[k-1][k-1], v[k1-1], 0, 1);
                    // cs is overwritten as work space for the coefficients of v[0..k-1]. The
                    // rotations are not read again in this cycle.
                    cs[k-1] = -sn[k-1]*g[k1-1];
                    for (j = k-1; j >= 1; j--) {
                        tmp = cs[j];
                        cs[j] = cs[j-1]*tmp;
                        cs[j-1] = -sn[j-1]*tmp;
                    }
                    for (j = 1; j <= k; j++) {
                        BLAS.axpy(n, cs[j-1], v[j-1], 0, 1, v[k1-1], 0, 1);
                    }
                    res = dnorm(v[k1-1]);
                }

                // solve the upper triangular system h * y = g
                for (j = k; j >= 1; j--) {
                    // This is column-oriented back substitution. h[j-1] holds column j of the
                    // triangular factor, so once an entry is solved it is removed from the entries
                    // above it. On exit g holds y.
                    g[j-1] = g[j-1]/h[j-1][j-1];
                    if (j > 1)
                        BLAS.axpy(j-1, -g[j-1], h[j-1], 0, 1, g, 0, 1);
                }

                // v[0] is overwritten with the correction V*y. The linear residual update above
                // reads v[0], so it must run before this.
                BLAS.scal(n, g[0], v[0], 0, 1);
                for (j = 2; j <= k; j ++) {
                    BLAS.axpy(n, g[j-1], v[j-1], 0, 1, v[0], 0, 1);
                }

                if (irstrt[0] == 0) {
                    BLAS.axpy(n, 1.0, v[0], 0, 1, x, 0, 1);
                } else {
                    // With a preconditioner the basis was built for A applied to the
                    // preconditioned vector. The correction is therefore mapped through the
                    // preconditioner (mode 1) before it is added to x.
                    mnc = 1;
                    ntrtsl = ntrtsl + 1;
                    atv(n, v[0], mnc, w, iend);
                    BLAS.axpy(n, 1.0, w, 0, 1, x, 0, 1);
                }

                // For the linear modes, the updated residual becomes the start vector of the next
                // cycle.
                if (stopit == 0 && algType == 1 || algType == 2)
                    BLAS.copy(n, v[k1-1], 0, 1, v[0], 0, 1);

                // direct computation of the residual
                if (stopit == 0 && algType == 3 || algType == 4) {
                    // The direct residual b - A x costs one extra product, counted in ntamv, and
                    // replaces the value in res.
                    mnc = 0;
                    ntamv++;
                    atv(n, x, mnc, v[0], iend);
                    BLAS.scal(n, -1.0, v[0], 0, 1);
                    BLAS.axpy(n, 1.0, b, 0, 1, v[0], 0, 1);
                    res = dnorm(v[0]);
                }

                //       check for stagnation, otherwise restart

                if (stopit != 1) {
                    // Stagnation is judged once per cycle, against the residual at the start of
                    // the cycle. Code 3 only produces a warning in solve, and x is still returned.
                    if (res >= norm0) {
                        iend[0] = 3;
                        break;
                    }
                    continue l_20;
                }
                break;
            }

            m[0] = i;
            maxits[0] = ntamv;
            rtol[0] = res;
            if (irstrt[0] == 1) irstrt[0] = ntrtsl;
            return;
        }
    }

    /**
     * Generalized Minimum Residual Algorithm using the second Gram-Schmidt implementation.
     * The squared residual norm is downdated during the iteration and recomputed explicitly
     * when the downdate may have lost accuracy. Outputs as in gmrgs1d.
     */
    private final void gmrgs2d(int n, int m[], double b[], double x[], double v[][], double h[], double u[], double hes[][],
                               double wk[], double rtol[], int maxitt[], int algType, int irstrt[], int iprint, int iend[]) {

        Object[] args = new Object[10];
        double hmax = 0.0;
        double hmin = 0.0;
        int j;
        int icall = 0;
        int ntamv = 0;
        int ntrtsl = 0;

        // squared tolerance, compared against the squared residual norm
        double tol = rtol[0]*rtol[0]*dinpr(b, b);

        //----------------------------------------------------------------------
        //        compute initial residual b-ax
        //----------------------------------------------------------------------

        int mnc = 0;
        ntamv++;
        double dum = 0.0;

        atv(n, x, mnc, v[0], iend);
        BLAS.scal(n, -1.0, v[0], 0, 1);
        BLAS.axpy(n, 1.0, b, 0, 1, v[0], 0, 1);

        //----------------------------------------------------------------------
        //        compute the initial stopping criteria
        //----------------------------------------------------------------------

        double rho = dinpr(v[0], v[0]);
        if (rho <= tol) {
            iend[0] = 0;
            m[0] = icall;
            maxitt[0] = ntamv;
            rtol[0] = Math.sqrt(rho);
            if (irstrt[0] == 1) irstrt[0] = ntrtsl;
            return;
        }
        if (maxitt[0] == 0) {
            iend[0] = 4;
            m[0] = icall;
            maxitt[0] = ntamv;
            rtol[0] = Math.sqrt(rho);
            if (irstrt[0] == 1) irstrt[0] = ntrtsl;
            return;
        }

        //----------------------------------------------------------------------
        //        set machine precision for testing the tolerance level
        //        and for the downdating of the residual norm
        //----------------------------------------------------------------------

        double relprc = 1.0;
        do {
            relprc = relprc/2.0;
        } while (!(1.0+relprc <= 1.0));
        relprc = relprc*2.0;
        // The downdate tolerance grows with n. For n = 100, relerr is 505*100*2.2e-16 ≈ 1.1e-11
        // times the squared residual norm.
        double relerr = 505.0*n*relprc;
        double eps = relerr*rho;
        // Wherever irs is reset to 0, rho has just been recomputed from the residual held in v[0].
        int irs = 0; // downdates since the last explicit residual norm
        double tolsm = 1.0/(100.0*relprc);

        int stopit = 0;
        int i = 0;
        if (iprint > 0) {
            keyMessage = "GenMinRes.FinerOutput1";
            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, args);
            keyMessage = "GenMinRes.BlankLine";
            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, args);
            keyMessage = "GenMinRes.FinerOutput3";
            args[0] = Integer.toString(i);
            args[1] = Double.toString(Math.sqrt(rho));
            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, args);
        }

        // restart loop
        while (true) {
            int k = 0;
            double rho0 = rho;

            while (true) {

                k = k + 1;
                int k1 = k + 1;
                i = i + 1;

                if (irstrt[0] == 0) {
                    mnc = 0;
                } else {
                    mnc = 2; // multiply by preconditioner
                    ntrtsl = ntrtsl + 1;
                }

                ntamv++;

                atv(n, v[k-1], mnc, v[k1-1], iend);

                for (j = 2; j <= k; j++) {
                    // Orthogonalization runs only against v[1..k-1], because v[0] holds the
                    // current residual rather than a basis vector.
                    hes[k-1][j-2] = dinpr(v[j-1], v[k1-1]);
                    BLAS.axpy(n, -hes[k-1][j-2], v[j-1], 0, 1, v[k1-1], 0, 1);
                }
                // hes[k-1] holds column k of the triangular factor, with the norm of the new
                // vector as its diagonal.
                hes[k-1][k-1] = dnorm(v[k1-1]);
                double hkk = Math.abs(hes[k-1][k-1]);

                if (k == 1) {
                    hmax = hkk;
                    hmin = hkk;
                } else {
                    double sum = BLAS.asum(k-1, hes[k-1], 0, 1) + hkk;
                    if (sum > hmax)
                        hmax = sum;
                    if (hkk < hmin)
                        hmin = hkk;
                }

                l_done:
                {
                    //***************************************************************
                    //        test for potential numerical rank deficiency
                    //***************************************************************

                    if (hmax >= hmin*tolsm) {
                        i = i - 1;
                        if (k == 1) {
                            iend[0] = 5;
                            break l_done;
                        }
                        k1 = k;
                        k = k - 1;
                        if (irs > 0) {
                            // When irs > 0 the last component was subtracted from v[0] as the step
                            // continued, so it is added back here to return to the residual before
                            // step k.
                            BLAS.axpy(n, h[k-1], v[k1-1], 0, 1, v[0], 0, 1);
                        }
                    } else {
                        BLAS.scal(n, 1.0/hes[k-1][k-1], v[k1-1], 0, 1);
                        h[k-1] = dinpr(v[0], v[k1-1]);
                        double rhoNew = rho - h[k-1]*h[k-1];
                        // irs is 0 right after an explicit recompute, so the first downdate is
                        // accepted whenever it stays positive. Each further one needs the
                        // downdated value to exceed irs*eps; otherwise v[0] is updated explicitly
                        // and rho is recomputed.
                        if (irs*eps < rhoNew) {
                            rho = rhoNew;
                            irs++;
                        } else {
                            BLAS.axpy(n, -h[k-1], v[k1-1], 0, 1, v[0], 0, 1);
                            rho = dinpr(v[0], v[0]);
                            eps = relerr*rho;
                            irs = 0;
                        }

                        if (iprint > 0) {
                            keyMessage = "GenMinRes.FinerOutput2";
                            args[0] = Integer.toString(i);
                            args[1] = Double.toString(Math.sqrt(rho));
                            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, args);
                        }

                        if (!(rho <= tol) && k != m[0] && i != maxitt[0]) {
                            if (irs > 0) {
                                // This keeps v[0] equal to the current residual before the next
                                // step. In the explicit branch above the subtraction was already
                                // done.
                                BLAS.axpy(n, -h[k-1], v[k1-1], 0, 1, v[0], 0, 1);
                            }
                            continue;
                        }
                    }

                    if (rho <= tol) {
                        iend[0] = 0;
                        stopit = 1;
                    } else if (i == maxitt[0]) {
                        iend[0] = 4;
                        stopit = 1;
                    }
                    if (hmax >= hmin*tolsm) {
                        iend[0] = 5;
                        stopit = 1;
                    }

                    // solve the triangular system and form the correction in wk
                    BLAS.copy(k, h, 0, 1, u, 0, 1);
                    trsv('U', 'N', 'N', k, hes, 0, h, 0, 1);
                    BLAS.copy(n, v[0], 0, 1, wk, 0, 1);
                    // u[k-1] is the coefficient saved above. When irs is 0 the component was
                    // already removed from v[0], so adding it here makes wk start from the same
                    // residual as when irs > 0.
                    if (irs == 0) {
                        BLAS.axpy(n, u[k-1], v[k1-1], 0, 1, wk, 0, 1);
                    }
                    // wk becomes h[0] times the residual plus the other basis vectors' part.
                    if (k > 1) {
                        BLAS.axpy(k-1, h[0], u, 0, 1, h, 1, 1);
                        BLAS.gemv('N', n, k-1, 1.0, v, 1, 0, h, 1, h[0], wk, 0);
                    } else {
                        BLAS.scal(n, h[0], wk, 0, 1);
                    }
                    // The pending component is applied to v[0] and rho is recomputed exactly, so
                    // the next cycle starts from an explicit residual.
                    if ((stopit == 0 && algType == 1 || algType == 2) && irs > 0) {
                        BLAS.axpy(n, -u[k-1], v[k1-1], 0, 1, v[0], 0, 1);
                        rho = dinpr(v[0], v[0]);
                        eps = relerr*rho;
                        irs = 0;
                    }

                    if (irstrt[0] == 0) {
                        BLAS.axpy(n, 1.0, wk, 0, 1, x, 0, 1);
                    } else {
                        mnc = 1;
                        ntrtsl = ntrtsl + 1;
                        atv(n, wk, mnc, v[k1-1], iend);
                    }
                    if (irstrt[0] != 0) {
                        BLAS.axpy(n, 1.0, v[k1-1], 0, 1, x, 0, 1);
                    }

                    // direct computation of the residual
                    if (stopit == 0 && algType == 3 || algType == 4) {
                        mnc = 0;
                        ntamv++;
                        atv(n, x, mnc, v[0], iend);
                        BLAS.scal(n, -1.0, v[0], 0, 1);
                        BLAS.axpy(n, 1.0, b, 0, 1, v[0], 0, 1);
                        rho = dinpr(v[0], v[0]);
                        eps = relerr*rho;
                        irs = 0;
                    }

                    // restart unless stopped or stagnating
                    if (stopit != 1) {
                        // The unlabeled break leaves only the inner loop, so the outer loop starts
                        // a new cycle. Falling out of the labeled block reaches the return
                        // instead.
                        if (!(rho >= rho0)) {
                            break;
                        }
                        iend[0] = 3;
                    }
                }

                m[0] = i;
                maxitt[0] = ntamv;
                rtol[0] = Math.sqrt(rho);
                if (irstrt[0] == 1) irstrt[0] = ntrtsl;
                return;
            }
        }
    }

    /**
     * Generalized Minimum Residual Algorithm using the first Householder implementation.
     * Outputs as in gmrgs1d.
     */
    private final void gmrh1d(int n, int m[], double b[], double x[], double v[][], double g[], double cs[],
                              double sn[], double w[], double rtol[], int maxits[],  int algType, int irstrt[],
                              int iprint, int iend[]){

        Object[] args = new Object[10];
        double hmax = 0.0;
        double hmin = 0.0;
        double tmp;
        int j;
        int icall = 0;
        int ntamv = 0;
        int ntrtsl = 0;

        double tol = rtol[0]*BLAS.nrm2(n, b, 0, 1);

        //    compute initial residual r_0 = b - A x_0 and store in v[0]

        int mnc = 0;
        ntamv++;
        atv(n, x, mnc, v[0], iend);
        BLAS.scal(n, -1.0, v[0], 0, 1);
        BLAS.axpy(n, 1.0, b, 0, 1, v[0], 0, 1);

        //     compute the initial stopping criteria
        double res = BLAS.nrm2(n, v[0], 0, 1);

        if (res <= tol) {
            iend[0] = 0;
            m[0] = icall;
            maxits[0] = ntamv;
            rtol[0] = res;
            if (irstrt[0] == 1) irstrt[0] =  ntrtsl;
            return;
        }
        if (maxits[0] == 0) {
            iend[0] = 4;
            m[0] = icall;
            maxits[0] = ntamv;
            rtol[0] = res;
            if (irstrt[0] == 1) irstrt[0] =  ntrtsl;
            return;
        }

        //     set machine precision for testing the condition of H

        double relprc = 1.0;
        do {
            relprc = relprc/2.0;
        } while (!(1.0+relprc <= 1.0));
        double tolsm = 1.0/(100.0*(relprc*2.0));

        int stopit = 0;
        int i = 0;
        if (iprint > 0) {
            keyMessage = "GenMinRes.FinerOutput1";
            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, args);
            keyMessage = "GenMinRes.BlankLine";
            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, args);
            keyMessage = "GenMinRes.FinerOutput3";
            args[0] = Integer.toString(i);
            args[1] = Double.toString(res);
            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, args);
        }

        // restart loop
        l_20:
        while (true) {
            int k = 0;
            double norm0 = res;

            // Householder vector of the residual
            g[0] = -Math.abs(res);

            // g[0] takes the sign opposite to v[0][0]. After scaling by -1/g[0] the leading entry
            // is positive, so adding one below cannot cancel. Example r = (3, 4): res is 5 and
            // g[0] is -5. v[0] becomes (0.6, 0.8) and then u = (1.6, 0.8). Reflecting r gives r -
            // (u·r / u[0]) u = r - 5u = (-5, 0), which is g[0] e1.
            if (v[0][0] < 0.0)
                g[0] = -g[0];

            BLAS.scal(n, -1.0/g[0], v[0], 0, 1);

            // Every Householder vector is kept with this normalization and applied as w - (u·w /
            // u[j-1]) u. That form is used in every reflection below.
            v[0][0] = v[0][0] + 1.0;

            while (true) {
                k = k + 1;
                int k1 = k + 1;
                i = i + 1;

                // apply the Householder reflections to the k-th unit vector
                BLAS.copy(n-k+1, v[k-1], k-1, 1, w, k-1, 1);
                // P_k e_k equals e_k - u_k, because the reflector divides by its own leading
                // entry. Entries of w before k-1 still hold values from the previous step; the
                // backward sweep overwrites them.
                BLAS.scal(n-k+1, -1.0, w, k-1, 1);
                w[k-1] = w[k-1] + 1.0;

                for (j = k-1; j >= 1; j--) {
                    tmp = -BLAS.dot(n-j, v[j-1], j, 1, w, j, 1)/v[j-1][j-1];
                    // Before P_j is applied, w is zero in positions below j-1. Assigning w[j-1]
                    // therefore equals the update, and the stale value is never read.
                    w[j-1] = tmp*v[j-1][j-1];
                    BLAS.axpy(n-j, tmp, v[j-1], j, 1, w, j, 1);
                }

                //***************************************************************
                //        form w
                //***************************************************************

                if (irstrt[0] == 0) {
                    mnc = 0;
                } else {
                    mnc = 2; // multiply by preconditioner
                    ntrtsl = ntrtsl + 1;
                }

                ntamv++;

                atv(n, w, mnc, v[k1-1], iend);

                for (j = 1; j <= k; j++) {
                    // Applying P_1..P_k to the product puts the new column of R in entries 0..k.
                    // Each reflector touches only positions from j-1 on.
                    BLAS.axpy(n-j+1, -BLAS.dot(n-j+1, v[j-1], j-1, 1, v[k1-1], j-1, 1)/v[j-1][j-1],
                            v[j-1], j-1, 1, v[k1-1], j-1, 1);
                }

                //scale by the previous plane rotations
                for (j = 1; j <= k-1; j++) {
                    tmp = v[k1-1][j-1];
                    v[k1-1][j-1] = cs[j-1]*tmp+sn[j-1]*v[k1-1][j];
                    v[k1-1][j] = -sn[j-1]*tmp+cs[j-1]*v[k1-1][j];
                }

                //***************************************************************
                //        compute the next plane rotation
                //***************************************************************

                double rho2;
                // rho2 gets the sign opposite to the leading tail entry, as g[0] does above. It is
                // zero once k reaches n, since no entries remain below the diagonal.
                if (k < n)  {
                    rho2 = -Math.abs(BLAS.nrm2(n-k, v[k1-1], k1-1, 1));
                    if (v[k1-1][k1-1] < 0.0) rho2 = -rho2;
                } else {
                    rho2 = 0.0;
                }

                double rho = Math.sqrt(v[k1-1][k-1]*v[k1-1][k-1] + rho2*rho2);

                if (k == 1) {
                    hmax = rho;
                    hmin = rho;
                } else {
                    double sum = BLAS.asum(k-1, v[k1-1], 0, 1) + rho;
                    if (sum > hmax)
                        hmax = sum;
                    if (rho < hmin)
                        hmin = rho;
                }

                //***************************************************************
                //        test for potential numerical rank deficiency
                //***************************************************************

                if (hmax >= hmin*tolsm) {
                    i = i - 1;
                    if (k == 1) {
                        if (algType == 2 || algType == 4) {
                            // This undoes the first Householder normalization so v[0] holds the
                            // residual again.
                            v[0][0] = v[0][0] - 1.0;
                            BLAS.scal(n, -g[0], v[0], 0, 1); // reset residual to unscaled value
                        }

                        iend[0] = 5;
                        break;
                    }

                    k1 = k;
                    k = k - 1;
                    // This reverses the normalization done when the vector was accepted. It
                    // removes the added one, then multiplies by -sn*R(k,k), which equals -rho2,
                    // undoing the scaling by -1/rho2.
                    v[k1-1][k1-1] = v[k1-1][k1-1] - 1.0;
                    BLAS.scal(n-k, -sn[k-1]*v[k1-1][k-1], v[k1-1], k1-1, 1);
                } else {
                    cs[k-1] = v[k1-1][k-1]/rho;
                    sn[k-1] = rho2/rho;
                    v[k1-1][k-1] = rho;
                    g[k1-1] = -sn[k-1]*g[k-1];
                    g[k-1] = g[k-1]*cs[k-1];
                    res = Math.abs(g[k1-1]);
                    if (iprint > 0) {
                        keyMessage = "GenMinRes.FinerOutput2";
                        args[0] = Integer.toString(i);
                        args[1] = Double.toString(res);
                        logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, args);
                    }

                    if (!(res <= tol) && k != m[0] && i != maxits[0]) {
                        // The tail becomes the next Householder vector, with the same
                        // normalization as v[0].
                        BLAS.scal(n-k, -1.0/rho2, v[k1-1], k1-1, 1);
                        v[k1-1][k1-1] = v[k1-1][k1-1] + 1.0;
                        continue;
                    }
                }

                if (res <= tol) {
                    iend[0] = 0;
                    stopit = 1;
                } else if (i == maxits[0]) {
                    iend[0] = 4;
                    stopit = 1;
                }

                if (hmax >= hmin*tolsm) {
                    iend[0] = 5;
                    stopit = 1;
                }

                if (stopit == 0 && algType == 1 || algType == 2) {

                    //         linear update of the residual into w
                    w[k-1] = -sn[k-1]*g[k1-1];

                    // w is reused for the updated residual. Its first k entries come from the
                    // rotations and its tail from the unreflected vector, and then the reflectors
                    // are applied back.
                    for (j = k-1; j >= 1; j--) {
                        tmp = w[j];
                        w[j-1] = -sn[j-1]*tmp;
                        w[j] = cs[j-1]*tmp;
                    }

                    if (k < n) {
                        BLAS.copy(n-k, v[k1-1], k1-1, 1, w, k1-1, 1);
                        BLAS.scal(n-k, -g[k-1]/v[k1-1][k-1], w, k1-1, 1);
                    }

                    for (j = k; j >= 1; j--) {
                        BLAS.axpy(n-j+1, -BLAS.dot(n-j+1, v[j-1], j-1, 1, w, j-1, 1)/v[j-1][j-1],
                                v[j-1], j-1, 1, w, j-1, 1);
                    }
                    res = BLAS.nrm2(n, w, 0, 1);
                }

                // solve the upper triangular system for the coefficients
                for (j = k; j >= 1; j--) {
                    // Column j of the triangular factor R lives in v[j][0..j-1], and the rest of
                    // v[j] holds the next Householder vector. The diagonal R(j,j) is v[j][j-1].
                    g[j-1] = g[j-1]/v[j][j-1];
                    if (j > 1)
                        BLAS.axpy(j-1, -g[j-1], v[j], 0, 1, g, 0, 1);
                }

                //  form the correction in v[k1-1]

                BLAS.copy(n-k+1, v[k-1], k-1, 1, v[k1-1], k-1, 1);
                tmp = -g[k-1];
                BLAS.scal(n-k+1, tmp, v[k1-1], k-1, 1);
                v[k1-1][k-1] = v[k1-1][k-1] - tmp;

                // This builds the correction, the sum of y_j P_1..P_j e_j, by applying the
                // reflectors backward. v[k1-1] is free because the solve above has already read
                // its R column.
                for (j = k-1; j >= 1; j--) {
                    tmp = -(g[j-1] + BLAS.dot(n-j, v[j-1], j, 1, v[k1-1], j, 1)/v[j-1][j-1]);
                    v[k1-1][j-1] = g[j-1] + tmp*v[j-1][j-1];
                    BLAS.axpy(n-j, tmp, v[j-1], j, 1, v[k1-1], j, 1);
                }

                if (irstrt[0] == 0) {
                    BLAS.axpy(n, 1.0, v[k1-1], 0, 1, x, 0, 1);
                } else {
                    mnc = 1;
                    ntrtsl = ntrtsl + 1;
                    // The preconditioned correction is written into v[0], whose previous content
                    // is no longer needed.
                    atv(n, v[k1-1], mnc, v[0], iend);
                    BLAS.axpy(n, 1.0, v[0], 0, 1, x, 0, 1);
                }

                if (stopit == 0 && algType == 1 || algType == 2) {
                    BLAS.copy(n, w, 0, 1, v[0], 0, 1);
                }

                // direct computation of the residual
                if (stopit == 0 && algType == 3 || algType == 4) {
                    mnc = 0;
                    ntamv++;
                    atv(n, x, mnc, v[0], iend);
                    BLAS.scal(n, -1.0, v[0], 0, 1);
                    BLAS.axpy(n, 1.0, b, 0, 1, v[0], 0, 1);
                    res = BLAS.nrm2(n, v[0], 0, 1);
                }

                //   check for stagnation, otherwise restart

                if (stopit != 1) {
                    if (res >= norm0) {
                        iend[0] = 3;
                        break;
                    }
                    continue l_20;
                }
                break;
            }

            m[0] = i;
            maxits[0] = ntamv;
            rtol[0] = res;
            if (irstrt[0] == 1) irstrt[0] =  ntrtsl;
            return;
        }
    }

    /**
     * Generalized Minimum Residual Algorithm using the second Householder implementation,
     * which applies the reflections in blocked form with the triangular factor t.
     * Outputs as in gmrgs1d.
     */
    private final void gmrh2d(int n, int m[], double b[], double x[], double v[][], double g[], double cs[],
                              double sn[], double t[][], double h[], double rtol[], int maxits[], int algType,
                              int irstrt[], int iprint, int iend[]) {

        Object[] args = new Object[10];
        double one = 1.0;
        double zero = 0.0;
        double hmax = 0.0;
        double hmin = 0.0;
        double tmp;
        int j, l;
        int icall = 0;
        int ntamv = 0;
        int ntrtsl = 0;

        double tol = rtol[0]*BLAS.nrm2(n, b, 0, 1);

        //    compute initial residual r_0 = b - A x_0 and store in v[0]

        int mnc = 0;
        ntamv++;
        double dum = 0.0;

        atv(n, x, mnc, v[0], iend);
        BLAS.copy(n, v[0], 0, 1, h, 0, 1);
        BLAS.scal(n, -1.0, v[0], 0, 1);
        BLAS.axpy(n, 1.0, b, 0, 1, v[0], 0, 1);

        //     compute the initial stopping criteria

        double res = BLAS.nrm2(n, v[0], 0, 1);

        if (res <= tol) {
            iend[0] = 0;
            m[0] = 0;
            maxits[0] = ntamv;
            rtol[0] = res;
            if (irstrt[0] == 1) irstrt[0] =  ntrtsl;
            return;
        }

        if (maxits[0] == 0) {
            iend[0] = 4;
            m[0] = icall;
            maxits[0] = ntamv;
            rtol[0] = res;
            if (irstrt[0] == 1) irstrt[0] =  ntrtsl;
            return;
        }

        //     set machine precision for testing the condition of H

        double relprc = 1.0;
        do {
            relprc = relprc/2.0;
        } while (!(1.0+relprc <= 1.0));
        double tolsm = 1.0/(100.0*(relprc*2.0));

        int stopit = 0;
        int i = 0;
        if (iprint > 0) {
            keyMessage = "GenMinRes.FinerOutput1";
            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, args);
            keyMessage = "GenMinRes.BlankLine";
            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, args);
            keyMessage = "GenMinRes.FinerOutput3";
            args[0] = Integer.toString(i);
            args[1] = Double.toString(res);
            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, args);
        }

        // restart loop
        while (true) {
            int k = 0;
            double norm0 = res;

            // Householder vector of the residual
            g[0] = -Math.abs(res);

            if (v[0][0] < 0.0)
                g[0] = -g[0];

            BLAS.scal(n, -one/g[0], v[0], 0, 1);

            v[0][0] = v[0][0] + one;

            while (true) {
                k = k + 1;
                j = k-1;
                int k1 = k + 1;
                i = i + 1;

                // extend the triangular factor t of the blocked reflections
                t[k-1][k-1] = v[k-1][k-1];

                if (k > 1) {
                    BLAS.gemv('T', n-j, j, one, v, 0, k-1, v[k-1], k-1, 0.0, t[k-1], 0);
                }

                BLAS.copy(n-j, v[k-1], k-1, 1, h, k-1, 1);
                BLAS.scal(n-j, -1.0, h, k-1, 1);
                h[k-1] = h[k-1] + one;

                if (k > 1) {
                    for (l = 0; l < j; l++) {
                        v[k][l] = v[l][k-1];
                    }
                    BLAS.axpy(j, -one, t[k-1], 0, 1, v[k1-1], 0, 1);
                    trsv('U', 'N', 'N', j, t, 0, v[k1-1], 0, 1);
                    BLAS.scal(j, -1.0, v[k1-1], 0, 1);
                    BLAS.gemv('N', n-j, j, one, v, 0, k-1, v[k1-1], 0, one, h, k-1);
                    trmv('L', 'N', 'N', j, v, n, v[k1-1], 1);
                    BLAS.copy(j, v[k1-1], 0, 1, h, 0, 1);
                }

                //***************************************************************
                //        form w
                //***************************************************************

                if (irstrt[0] == 0) {
                    mnc = 0;
                } else {
                    mnc = 2; // multiply by preconditioner
                    ntrtsl = ntrtsl + 1;
                }

                ntamv++;
                atv(n, h, mnc, v[k1-1], iend);

                // apply the blocked reflections to the new vector

                BLAS.copy(n, v[k], 0, 1, h, 0, 1);
                BLAS.copy(k, v[k1-1], 0, 1, h, 0, 1);

                trmv('L', 'T', 'N', k, v, n, h, 1);

                if (k < n) {
                    BLAS.gemv('T', n-k, k, one, v, 0, k1-1, v[k1-1], k1-1, one, h, 0);
                }
                // Solving with t and mapping back through the block applies all k reflectors to
                // the new vector at once.
                trsv('U', 'T', 'N', k, t, 0, h, 0, 1);

                BLAS.scal(k, -1.0, h, 0, 1);

                if (k < n) {
                    BLAS.gemv('N', n-k, k, one, v, 0, k1-1, h, 0, one, v[k1-1], k1-1);
                }

                trmv('L', 'N', 'N', k, v, n, h, 1);

                BLAS.axpy(k, one, h, 0, 1, v[k1-1], 0, 1);

                //scale by the previous plane rotations

                for (l = 1; l <= j; l++) {
                    tmp = v[k1-1][l-1];
                    v[k1-1][l-1] = cs[l-1]*tmp+sn[l-1]*v[k1-1][l];
                    v[k1-1][l] = -sn[l-1]*tmp+cs[l-1]*v[k1-1][l];
                }

                //***************************************************************
                //        compute the next plane rotation
                //***************************************************************

                double rho2;
                if (k < n)  {
                    rho2 = -Math.abs(BLAS.nrm2(n-k, v[k1-1], k1-1, 1));
                    if (v[k1-1][k1-1] < 0.0) rho2 = -rho2;
                } else {
                    rho2 = 0.0;
                }

                double rho = Math.sqrt(v[k1-1][k-1]*v[k1-1][k-1] + rho2*rho2);

                if (k == 1) {
                    hmax = rho;
                    hmin = rho;
                } else {
                    double sum = BLAS.asum(k-1, v[k1-1], 0, 1) + rho;
                    if (sum > hmax)
                        hmax = sum;
                    if (rho < hmin)
                        hmin = rho;
                }

                l_done:
                {
                    //***************************************************************
                    //        test for potential numerical rank deficiency
                    //***************************************************************

                    if (hmax >= hmin*tolsm) {
                        i = i - 1;
                        if (k == 1) {
                            if (algType == 2 || algType == 4) {
                                v[0][0] = v[0][0] - one;
                                BLAS.scal(n, -g[0], v[0], 0, 1); // reset residual to unscaled value
                            }
                            iend[0] = 5;
                            break l_done;
                        }
                        k1 = k;
                        k = k - 1;
                        v[k1-1][k1-1] = v[k1-1][k1-1] - one;
                        BLAS.scal(n-k, -sn[k-1]*v[k1-1][k-1], v[k1-1], k1-1, 1);
                    } else {
                        cs[k-1] = v[k1-1][k-1]/rho;
                        sn[k-1] = rho2/rho;
                        v[k1-1][k-1] = rho;
                        g[k1-1] = -sn[k-1]*g[k-1];
                        g[k-1] = g[k-1]*cs[k-1];
                        res = Math.abs(g[k1-1]);
                        if (iprint > 0) {
                            keyMessage = "GenMinRes.FinerOutput2";
                            args[0] = Integer.toString(i);
                            args[1] = Double.toString(res);
                            logger.logp(Level.FINER, nameClass, nameMethod, keyMessage, args);
                        }
                        if (!(res <= tol) && k != m[0] && i != maxits[0]) {
                            BLAS.scal(n-k, -1.0/rho2, v[k1-1], k1-1, 1);
                            v[k1-1][k1-1] = v[k1-1][k1-1] + one;
                            continue;
                        }
                    }

                    if (res <= tol) {
                        iend[0] = 0;
                        stopit = 1;
                    } else if (i == maxits[0]) {
                        iend[0] = 4;
                        stopit = 1;
                    }

                    if (hmax >= hmin*tolsm) {
                        iend[0] = 5;
                        stopit = 1;
                    }

                    if (stopit == 0 && algType == 1 || algType == 2)  {
                        //         linear update of the residual into h, using cs as work space
                        h[k-1] = -sn[k-1]*g[k1-1];
                        for (l = k-1; l >= 1; l--) {
                            tmp = h[l];
                            h[l-1] = -sn[l-1]*tmp;
                            h[l] = cs[l-1]*tmp;
                        }

                        if (k < n) {
                            BLAS.copy(n-k, v[k1-1], k1-1, 1, h, k1-1, 1);
                            BLAS.scal(n-k, -g[k-1]/v[k1-1][k-1], h, k1-1, 1);
                        }

                        // cs is scratch here because the rotations are not read again in this
                        // cycle.
                        BLAS.copy(k, h, 0, 1, cs, 0, 1);
                        trmv('L', 'T', 'N', k, v, n, cs, 1);
                        if (k < n) {
                            BLAS.gemv('T', n-k, k, one, v, 0, k1-1, h, k1-1, one, cs, 0);
                        }
                        trsv('U', 'N', 'N', k, t, 0, cs, 0, 1);
                        BLAS.scal(k, -1.0, cs, 0, 1);
                        if (k < n) {
                            BLAS.gemv('N', n-k, k, one, v, 0, k1-1, cs, 0, one, h, k1-1);
                        }
                        trmv('L', 'N', 'N', k, v, n, cs, 1);
                        BLAS.axpy(k, 1.0, cs, 0, 1, h, 0, 1);
                        res = BLAS.nrm2(n, h, 0, 1);
                    }

                    // solve for the coefficients and form the correction in v[k1-1]
                    trsv('U', 'N', 'N', k, v, 1, g, 0, 1);

                    // g now holds y. The solve used offset 1, which reads column j of R from v[j],
                    // the same layout as the first Householder method.
                    BLAS.copy(k, g, 0, 1, v[k1-1], 0, 1);

                    trmv('L', 'T', 'N', k, v, n, g, 1);

                    trsv('U', 'N', 'N', k, t, 0, g, 0, 1);

                    BLAS.scal(k, -1.0, g, 0, 1);

                    if (k < n) {
                        BLAS.gemv('N', n-k, k, one, v, 0, k1-1, g, 0, zero, v[k1-1], k1-1);
                    }
                    trmv('L', 'N', 'N', k, v, n, g, 1);
                    BLAS.axpy(k, 1.0, g, 0, 1, v[k1-1], 0, 1);

                    if (irstrt[0] == 0) {
                        BLAS.axpy(n, 1.0, v[k1-1], 0, 1, x, 0, 1);
                    } else {
                        mnc = 1;
                        ntrtsl = ntrtsl + 1;
                        atv(n, v[k1-1], mnc, v[0], iend);
                        // h keeps the preconditioned correction unless it holds the updated
                        // residual; the direct residual path refills it from the new product.
                        if (!(stopit == 0 && algType == 1 || algType == 2)) {
                            BLAS.copy(n, v[0], 0, 1, h, 0, 1);
                        }
                        BLAS.axpy(n, 1.0, v[0], 0, 1, x, 0, 1);
                    }

                    if (stopit == 0 && algType == 1 || algType == 2) {
                        BLAS.copy(n, h, 0, 1, v[0], 0, 1);
                    }

                    // direct computation of the residual
                    if (stopit == 0 && algType == 3 || algType == 4)  {
                        mnc = 0;
                        ntamv++;
                        atv(n, x, mnc, v[0], iend);
                        BLAS.copy(n, v[0], 0, 1, h, 0, 1);
                        BLAS.scal(n, -1.0, v[0], 0, 1);
                        BLAS.axpy(n, 1.0, b, 0, 1, v[0], 0, 1);
                        res = BLAS.nrm2(n, v[0], 0, 1);
                    }

                    // restart unless stopped or stagnating
                    if (stopit != 1)  {
                        if (!(res >= norm0)) {
                            // The unlabeled break starts a new cycle; leaving the labeled block
                            // returns with the current code.
                            break;
                        }
                        iend[0] = 3;
                    }
                }

                m[0] = i;
                maxits[0] = ntamv;
                rtol[0] = res;
                if (irstrt[0] == 1) irstrt[0] =  ntrtsl;
                return;
            }
        }
    }


    // Compute x_out = A*x_in (iwhch 0), the preconditioner solve (iwhch 1), or A applied to the preconditioned x_in (iwhch 2).
    private void atv(int n, double x_in[], int iwhch, double x_out[], int iend[]) {
        // iend is cleared only for mode 2 products inside a cycle, so a code set at termination
        // is kept. Mode 1 needs objF to be a Preconditioner. solve turns
        // preconditioning on only for such objects, since IRP is 0 otherwise.
        if (iwhch == 2) iend[0] = 0;
        if (iwhch == 0) {
            objF.amultp(x_in, x_out);
        } else if (iwhch == 1) {
            ((Preconditioner) objF) . preconditioner(x_in, x_out);
        } else if (iwhch == 2) {
            // TMPV starts as a copy of x_in, so an object that is not a Preconditioner gets plain
            // A*x_in.
            BLAS.copy(n, x_in, 0, 1, TMPV, 0, 1);
            if (objF instanceof Preconditioner) {
                ((Preconditioner) objF).preconditioner(x_in, TMPV);
            }
            objF.amultp(TMPV, x_out);
        }
    }

    // Calculate norm of vector
    private double dnorm(double[] v) {
        double result;
        // Only a Norm replaces the Euclidean norm. A plain VectorProducts affects dinpr only, so
        // with it norms stay Euclidean.
        if (objV != null && objV instanceof Norm) {
            result = ((Norm)objV).norm(v);
        } else {
            result = BLAS.nrm2(N, v, 0, 1);
        }
        return result;
    }

    // Compute inner product
    private double dinpr(double x[], double y[]) {
        double result;
        // The user inner product is used whenever one is set, whether or not it is a Norm.
        if (objV != null) {
            result = (objV.innerproduct(x, y));
        } else {
            result = (BLAS.dot(N, x, 0, 1, y, 0, 1));
        }
        return result;
    }

    /**
    * Solves the equation <b>op(A)x=b</b>, where <b>A</b> is upper triangular.  The solution is overwritten on <b>x</b>.
    * Only the upper triangular case is implemented; for a lower triangular <b>A</b>, <b>x</b> is left unchanged.
    *
    * @param uplo - Specifies whether <b>A</b> is upper or lower triangular.
    *
    * @param trans - Specifies whether <b>op(A)</b> is <b>A</b> or <b>A</b><sup>T</sup>.
    *
    * @param diag - Specifies whether the diagonal elements of <b>A</b> are unity or non-unity.
    *
    * @param n - Order of <b>A</b>.
    *
    * @param a - Array containing the triangular matrix <b>A</b>.
    *
    * @param aOff - Offset applied to the indices of <b>a</b>.
    *
    * @param x - The vector <b>x</b> contains the n element right-hand side vector <b>b</b> on entry and the solution vector <b>x</b> on exit.
    *
    * @param xOff - On entry, <b>xOff</b> represents the location of <b>x[0]</b>
    *
    * @param incX Increment for the entries of x.
    */
    private static void trsv(char uplo, char trans, char diag, int n, double a[][],   int aOff, double x[], int xOff, int incX) {
        // Storage is one column per row: a[j-1] holds column j. In the transposed branch aOff
        // shifts the row index within a column; in the other branch it shifts which column is
        // read.
        if (n==0) return;
        int j, jx;
        double sum;

        // noUnit is nonzero if the diagonal elements of a are not assumed to be unity.
        int noUnit = (diag == 'N' || diag == 'n' ) ?  1: 0;
        //   upper is nonzero for upper triangular.
        int upper =  (uplo == 'U'  || uplo == 'u') ?  1: 0;
        // transpose is nonzero if the transpose of a is to be used.
        int transpose =  (trans == 'T' || trans == 't' || trans == 'C' || trans== 'c') ?  1: 0;

        if (upper!=0)  {
            if (transpose!=0)   {
                if (incX > 0) {
                    jx = 1;
                    for (j = 1; j <= n; j++) {
                        x[xOff+jx-1] = x[xOff+jx-1] - BLAS.dot(j-1,a[j-1],aOff,1,x,xOff,incX);
                        if (noUnit!=0) x[xOff+jx-1] = x[xOff+jx-1]/a[j-1][aOff+j-1];
                        jx = jx + incX;
                    }
                } else {
                    jx = (-n+1)*incX + 1;
                    for (j = 1; j <= n; j ++ ) {
                        x[xOff+jx-1] = x[xOff+jx-1] - BLAS.dot(j-1, a[aOff],0, 1, x, xOff+jx-incX-1, incX);
                        if (noUnit!=0) x[xOff+jx-1] = x[xOff+jx-1]/a[aOff][j-1];
                        jx =jx+incX;
                    }
                }
            } else {                                // trans = false
                if (incX > 0) {
                    jx = 1 + (n-1)*incX;
                    // This is a backward sweep. Entries after j are already solved and are
                    // subtracted before dividing by the diagonal.
                    for (j = n; j >= 1; j--) {
                        if (j < n) {
                            sum = 0.0;
                            for (int k = 0; k < n-j; k++) {
                                sum += a[aOff+j+k][j-1]*x[xOff+jx+incX+k-1];
                            }
                            x[xOff+jx-1] = x[xOff+jx-1]  - sum;
                        }
                        if (noUnit != 0) x[xOff+jx-1] = x[xOff+jx-1]/a[aOff+j-1][j-1];
                        jx = jx-incX;
                    }
                } else {                           // incX < 0
                    jx = 1;
                    for (j = n; j >= 1; j--) {
                        if (j < n) {
                            sum = 0.0;
                            for (int k = 0; k < n-j; k++) {
                                sum += a[aOff+j+k][j-1]*x[xOff+k-1];
                            }
                            x[xOff+jx-1] = x[xOff+jx-1] - sum;
                        }
                        if (noUnit!=0) x[xOff+jx-1] = x[xOff+jx-1]/a[aOff+j-1][j-1];
                        jx = jx-incX;
                    }
                }
            }
        }
    }


    // Forms x := op(A)*x for a triangular matrix A; lda is used as the increment along rows of a.
    private void trmv(char uplo,char trans, char diag, int n, double a[][], int lda, double x[], int incX) {
        if (n == 0) return;
        int j,ix,jx;

        boolean noUnit, unit, upper, lower, notrans, transFlag, conjTrans;

        noUnit =  (diag == 'N' || diag == 'n' ) ;
        unit = (diag == 'U'  || diag == 'u' ) ;

        upper =  (uplo == 'U'  || uplo == 'u') ;
        lower = (uplo == 'L'  || uplo == 'l') ;

        notrans =  (trans == 'N' || trans == 'n' ) ;
        transFlag =  (trans == 'T' || trans == 't' ) ;
        conjTrans =  (trans == 'C' || trans == 'c' ) ;

        if (incX > 0) {
            ix = 1;
            // Callers here always pass incX 1, so jx starts at n.
            jx = (int) Math.pow(n-1,incX) + 1;
        } else {
            ix = (int) Math.pow(-n+1,incX) + 1;
            jx = 1;
        }

        if (upper)  {
            if (!transFlag && !conjTrans)   {
                if (unit)   {
                    for (j = 1; j<= n-1; j++) {
                        int offs = (ix + incX);
                        if (incX < 0) offs = 1;
                        x[ix-1] += (BLAS.dot(n-j,a[j],j-1,lda,x,offs-1,incX)) ;
                        ix +=  incX ;
                    }
                } else {
                    for (j = 1; j<= n; j++) {
                        int offs = ix;
                        if (incX < 0) offs = 1;

                        x[ix-1] = (BLAS.dot(n-j+1,a[j-1],j-1,lda,x,offs-1,incX));
                        ix +=  incX ;
                    }
                }
            } else {
                    if (unit)     {
                        for (j=n; j >= 2; j --) {
                            int offs = 1;
                            if (incX < 0) offs = jx - incX;

                            x[jx-1] +=  (BLAS.dot(j-1,a[j-1],0,1,x,offs-1,incX));
                            jx = jx  - incX;
                        }
                    } else {
                        for (j=n; j >= 1; j --) {
                            int offs = 1;
                            if (incX < 0) offs = jx ;

                            x[jx-1] =  (BLAS.dot(j,a[j-1],0,1,x,offs-1,incX));
                            jx = jx  - incX;
                        }
                    }
                }
        } else {
            if (!transFlag && !conjTrans) {
                if (unit) {
                    for (j=n; j >= 2; j --) {
                        int offs = 1;
                        if (incX < 0) offs = jx - incX;

                        x[jx-1] += (BLAS.dot(j-1,a[0],j-1,lda,x,offs-1,incX));
                        jx = jx  - incX;
                    }
                } else {
                    // The sweep runs from the last entry down so each sum still reads the
                    // unchanged entries before j. a[i1][j-1] is the entry in row j, column i1+1.
                    for (j=n; j >= 1; j --) {
                        int offs = 1;
                        if (incX < 0) offs = jx ;

                        double sum = 0.0;
                        for (int i1 = 0; i1 < j; i1++)  {
                            sum += a[i1][j-1]*x[i1];
                        }
                        x[jx-1] = sum;
                        jx = jx  - incX;
                    }
                }
            } else {
                if (unit) {
                    for (j=1; j<= n-1; j++) {
                        int offs = (ix + incX);
                        if (incX < 0) offs = 1;

                        x[ix-1] += (BLAS.dot(n-j,a[j-1],j-1+1,1,x,offs-1,incX));
                        ix +=  incX ;
                    }
                } else {
                    // The sweep runs forward so entries from j on are still the inputs when entry
                    // j is formed.
                    for (j=1; j<= n; j++) {
                        int offs = ix;
                        if (incX < 0) offs = 1;

                        x[ix-1] = (BLAS.dot(n-j+1,a[j-1],j-1,1,x,offs-1,incX));
                        ix +=  incX ;
                    }
                }
            }
        }
    }

    /**
     * Sets initial guess.
     *
     * @param guess Array containing the initial guess.
     */
    public void setGuess(double[] guess) {
        // The guess is copied here, so later changes to the caller's array do not affect it.
        XGUESS =  (double[]) guess.clone();
    }


    /**
     * Returns the initial guess.
     *
     * @return The initial guess.
     */
    public double[] getGuess() {
        // This returns the stored array, not a copy. solve clones it, so edits made through this
        // reference change the starting point of later solves.
        return XGUESS;
    }


    /**
     * Specifies the minimum value for the relative 2-norm of the residual vector.
     * The default value is relative error =  Sqrt(machine epsilon).
     *
     * @param error Minimum value for the relative 2-norm of the residual vector.
     *
     * @throws IllegalArgumentException This exception is thrown if <b>error</b> is less than or equal to zero.
     */
    public void setRelativeError(double error) {
        if (error <= 0.0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive", new Object[]{"Function precision", new Double(error)});
        } else {
            RELERR = error;
        }
    }


    /**
     * Returns the minimum value for the relative 2-norm of the residual vector.
     * @return The minimum value for the relative 2-norm of the residual vector.
     */
    public double getRelativeError() {
        return RELERR;
    }


    /**
    * Returns the residual norm computed by the last call to <i>solve</i>.
    * @return the residual norm.
    */
    public double getResidualNorm() {
        return RESNORM;
    }


    /**
     * Specifies the maximum subspace dimension.
     *
     * @param dimension Maximum subspace dimension.
     *
     * @throws IllegalArgumentException This exception is thrown if <b>dimension</b> is less than one or greater than the size of the matrix.
     */
    public void setMaxKrylovDim(int dimension) {
        // The default min(n, 20) already lies within this range.
        if (dimension<1 || dimension > N) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotInInterval", new Object[]{"Subspace dimension", new Integer(dimension), "1 <= kdmax <= n"});
        }  else {
            KDMAX = dimension;
        }
    }

    /**
     * Returns The maximum subspace dimension.
     *
     * @return The maximum subspace dimension.
     */
    public int getMaxKrylovDim() {
        return KDMAX;
    }


    /**
     * Specifies the implementation method.
     *
     * @param method The implementation method.
     *
     * @throws IllegalArgumentException This exception is thrown if <b>method</b> is not an integer between one and four, inclusive.
     */
    public void setMethod(int method) {
        if (method<=0 || method >= 5) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotInInterval", new Object[]{"Implementation method", new Integer(method), "1 <= iMethod <= 4"});
        } else {
            IMP = method;
        }
    }

    /**
     * Returns the implementation method.
     *
     * @return The implementation method.
     */
    public int getMethod() {
        return IMP;
    }


    /**
     * Specifies the residual updating method.
     *
     * @param method updating method.
     *
     * @throws IllegalArgumentException This exception is thrown if <b>method</b> is not an integer between one and four, inclusive.
     */
    public void setResidualUpdating(int method) {
        if (method<=0 || method >= 5) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotInInterval", new Object[]{"Residual updating method", new Integer(method), "1 <= rMethod <= 4"});
        } else {
            IRESUP = method;
        }
    }

    /**
    * @return the residual updating method.
    */
    public int getResidualUpdating() {
        return IRESUP;
    }


    /**
    * Returns the number of iterations used by the last call to <i>solve</i>.
    *
    * @return The number of iterations used by the last call to <i>solve</i>.
    */
    public int getIterations() {
        return TOTLITER;
    }

    /**
    *
    * Returns the number of matrix-vector products used by the last call to <i>solve</i>.
    *
    * @return The number of matrix-vector products used by the last call to <i>solve</i>.
    */
    public int getProducts() {
        return TOTLAVS;
    }


    /**
    * Returns the number of preconditioner solves used by the last call to <i>solve</i>.
    *
    * @return The number of preconditioner solves.
    */
    public int getPreconditionerSolves() {
        return TOTLRTSLVS;
    }


    /**
     * Specifies the maximum number of iterations allowed.
     *
     * @param maxIterations maximum number of iterations allowed.
     *
     * @throws IllegalArgumentException This exception is thrown if <b>maxIterations</b> is less than one.
     */
    public void setMaxIterations(int maxIterations) {
        if (maxIterations <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive", new Object[]{"MaxIterations", new Integer(maxIterations)});
        } else {
            ITMAX = maxIterations;
        }
    }

    /**
     * Returns The maximum number of iterations allowed.
     *
     * @return The maximum number of iterations allowed.
     */
    public int getMaxIterations() {
        return ITMAX;
    }

    /**
    * Sets vector products.
    * @param vp An object of class VectorProducts.
    */
    public void setVectorProducts(VectorProducts vp) {
        objV = vp;
    }

    /**
    * Returns vector products.
    * @return An object of class VectorProducts.
    */
    public VectorProducts getVectorProducts() {
        return objV;
    }

    /**
    * Returns the logger for this class.
    *
    * @return the logger for this class.
    */
    public Logger getLogger() {
        return logger;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            logger = Logger.getLogger("com.telvovio.math.GenMinRes", "com.telvovio.math.ErrorMessages");
        } catch (NoClassDefFoundError e) {
            ; // If no logger, leave it null
        }
    }

    /**
     * The record message is treated as a key in the com.telvovio.math.ErrorMessages bundle, formatted
     * with the record parameters, and followed by the platform line separator.
     */
    public static class Formatter extends java.util.logging.Formatter {

        @Override
        public String format(LogRecord record) {
            String msgLocName = "com.telvovio.math.ErrorMessages";
            String s = record.getMessage();
            Object[] parameters = record.getParameters();

            return Messages.formatMessage(msgLocName, s, parameters) + NEWLINE;
        }
    }

    private static final long serialVersionUID = -7564677257597454296L;

}
