package com.telvovio.math;

import com.telvovio.IMSLException;
import com.telvovio.Messages;

/**
 * Compute a Gaussian quadrature rule.
 * <P>GaussQuadrature uses an <EM>n</EM>-point Gaussian process to compute the
 * rule for integrating using one of several weight functions.
 */
public class GaussQuadrature implements java.lang.Cloneable {

    private static final int check = Messages.check(0);
    /**
     * Double-precision machine epsilon, 2^-52. It scales the off-diagonal split test in the QL
     * loop.
     */
    private static final double EPSILON = 2.2204460492503131e-16;

    /**
     * Use Legendre weights.
     */
    public static final int LEGENDRE_WEIGHTS = 1;
    /**
     * Use Chebyshev weights of the first kind.
     */
    public static final int CHEBYSHEV_FIRST_WEIGHTS = 2;
    /**
     * Use Chebyshev weights of the second kind.
     */
    public static final int CHEBYSHEV_SECOND_WEIGHTS = 3;
    /**
     * Use Hermite weights.
     */
    public static final int HERMITE_WEIGHTS = 4;
    /**
     * Use Jacobi weights.
     */
    public static final int JACOBI_WEIGHTS = 5;
    /**
     * Use Laguerre weights.
     */
    public static final int LAGUERRE_WEIGHTS = 6;
    /**
     * Use Cosh weights.
     */
    public static final int COSH_WEIGHTS = 7;

    //------
    // GaussQuadrature Exceptions
    //------

    static class RecurrenceCoeffException extends IMSLException {
        public RecurrenceCoeffException(String key) {
            super(key);
        }
        public RecurrenceCoeffException(String key, Object[] arguments) {
            super("com.telvovio.math", key, arguments);
        }

    }

    static class FixedPointLocationException extends IMSLException {
        public FixedPointLocationException(String key) {
            super(key);
        }
        public FixedPointLocationException(String key, Object[] arguments) {
            super("com.telvovio.math", key, arguments);
        }

    }

    static class NoConvergenceException extends IMSLException {
        public NoConvergenceException(String key) {
            super(key);
        }
        public NoConvergenceException(String key, Object[] arguments) {
            super("com.telvovio.math", key, arguments);
        }

    }

    private int nfix = 0;
    private double[] fixed_points = null;
    private double alpha = 0.0;
    private double beta = 0.0;
    private int iweigh = LEGENDRE_WEIGHTS;
    private double[] points = null;
    private double[] weights = null;
    private double[] wk = null;
    private int n;


/**
 * Construct a GaussQuadrature object.
 *
 * @param n Number of quadrature points.
 */
public GaussQuadrature(int n) {

    this.n = n;
    if (n <= 0)
        Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive", new Object[] {"n", new Integer(n)});

    // points and weights first receive the recurrence coefficients (diagonal terms, and squared
    // off-diagonal terms). The eigen solve then overwrites them in place with nodes and weights.
    // wk is only scratch.
    this.weights = new double[n];
    this.points = new double[n];
    this.wk = new double[n];
    // There are always two slots, and nfix says how many hold values.
    this.fixed_points = new double[2];
}

/**
 * Numerically integrate a weighted function using a Gauss quadrature rule.
 *
 * @throws RecurrenceCoeffException If some of the recurrence coefficients
 *  of the rank <EM>n</EM> Gauss quadrature tridiagonal matrix are not positive.
 * @throws FixedPointLocationException If one of the specified fixed points
 *  locations is not valid.
 * @throws NoConvergenceException If the symmetric tridiagonal eigenvalue
 *  problem does not converge.
 * @see GaussQuadrature#setWeights
 * @see GaussQuadrature#setFixedPoint
 * @see GaussQuadrature#setExponent
 * @see GaussQuadrature#setExponents
 * @see GaussQuadrature#getGaussPoints
 * @see GaussQuadrature#getGaussWeights
 */

public final void integrate()
throws GaussQuadrature.RecurrenceCoeffException,
       GaussQuadrature.FixedPointLocationException,
       GaussQuadrature.NoConvergenceException {


    // At least one node must stay free beyond the fixed ones, e.g. n = 3 allows at most two fixed
    // points.
    if (!(n > nfix))
        Messages.throwIllegalArgumentException("com.telvovio.math", "GaussQuadrature.NeedMoreQuadPoints", new Object[] {new Integer (n), new Integer (nfix)});
    // The Laguerre weight lives on [0, inf), so only a single fixed point at or left of zero is
    // accepted.
    if (iweigh==LAGUERRE_WEIGHTS) {
        if (nfix==2) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "GaussQuadrature.NfixCannotEqualTwo", null);
        }
        else if ((nfix==1) && (fixed_points[0]>0.0)) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "GaussQuadrature.BadFixedPointValue", new Object[] {new Double (fixed_points[0])});
        }
    }
    else if ((iweigh==HERMITE_WEIGHTS) || (iweigh==COSH_WEIGHTS)) {
        if (nfix>0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "GaussQuadrature.NoFixedPointsAllowed", null);
        }
    }
    else {
        // The remaining weights live on [-1, 1]. A fixed point must lie on the boundary or outside
        // it, e.g. -1 or 1.5, never 0.3.
        if (nfix>=1 && (fixed_points[0]>-1.0 && fixed_points[0]<1.0)) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "GaussQuadrature.FixedPointOutsideInterval", new Object[] {"a", new Double (fixed_points[0])});
        }
        if (nfix==2) {
            if (fixed_points[1]>-1.0 && fixed_points[1]<1.0) {
                Messages.throwIllegalArgumentException("com.telvovio.math", "GaussQuadrature.FixedPointOutsideInterval", new Object[] {"b", new Double (fixed_points[1])});
            }
            // With two points, one must be <= -1 and the other >= 1, in either order.
            if (((fixed_points[0]<=-1.0) && (fixed_points[1]<1.0)) || ((fixed_points[0]>=1.0) && (fixed_points[1]>-1.0))) {
                Messages.throwIllegalArgumentException("com.telvovio.math", "GaussQuadrature.FixedPointsOnOppositeSides", new Object[] {new Double (fixed_points[0]), new Double (fixed_points[1])});
            }
        }
    }
    // An exponent at or below -1 makes the weight non-integrable at an endpoint.
    if (iweigh==JACOBI_WEIGHTS) {
        if (alpha<=-1.0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "GaussQuadrature.WeightFunctionExponent", new Object[] {"alpha", new Double (alpha)});
        }
        if (beta<=-1.0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "GaussQuadrature.WeightFunctionExponent", new Object[] {"beta", new Double (beta)});
        }
    }
    if (iweigh==LAGUERRE_WEIGHTS && alpha<=-1.0) {
        Messages.throwIllegalArgumentException("com.telvovio.math", "GaussQuadrature.WeightFunctionExponent", new Object[] {"alpha", new Double (alpha)});
    }
    // The coefficients must be in points/weights before the in-place solve reads them.
    imsl_reccf(n, iweigh, alpha, beta, points, weights);
    imsl_g2rcf(n, points, weights, nfix, fixed_points, points, weights, wk);
}


/**
 * Fills the three-term recurrence of the chosen weight. ajj[j] holds the diagonal entries and
 * bjsq[j] for j >= 1 the squared off-diagonals. bjsq[0] holds the zeroth moment (the integral of
 * the weight), later read as mu0.
 */
private  void imsl_reccf(int n, int iweigh, double alpha, double beta, double[] ajj, double[] bjsq) {
   int j;

   // Legendre: alpha=0.0, beta=0.0
   if (iweigh==LEGENDRE_WEIGHTS) {
      bjsq[0] = 2.0;
      for (j=1; j<=n-1; j++) {
         ajj[j-1] = 0.0;
         // b_j^2 = j^2/(4j^2-1), so j = 1 gives 1/3 and j = 2 gives 4/15.
         bjsq[j] = (j*j)/(Math.pow((double)(2*j), 2.0)-1.0);
      }
      ajj[n-1] = 0.0;
   }

   // Chebyshev first kind: alpha=-0.5, beta=-0.5
   else if (iweigh==CHEBYSHEV_FIRST_WEIGHTS) {
      bjsq[0] = Math.PI;
      BLAS.set(n-1, 0.0, ajj, 0);
      BLAS.set(n-1, 0.25, bjsq, 1);
      // The first off-diagonal is 0.5 rather than 0.25. The guard is needed because bjsq has no
      // index 1 when n = 1.
      if (n>1) bjsq[1] = 0.5;
      ajj[n-1] = 0.0;
   }

   // Chebyshev second kind: alpha=0.5, beta=0.5
   else if (iweigh==CHEBYSHEV_SECOND_WEIGHTS) {
      bjsq[0] = (Math.PI/2.0);
      BLAS.set(n-1, 0.0, ajj, 0);
      BLAS.set(n-1, 0.25, bjsq, 1);
      ajj[n-1] = 0.0;
   }

   // Hermite: alpha=0.0, beta=0.0
   else if (iweigh==HERMITE_WEIGHTS) {
      // bjsq(i) = i/2, i = 1,2,...,n-1
      // pi = 3.14159265358979323846
      bjsq[0] = Math.sqrt(Math.PI);
      BLAS.set(n-1, 0.0, ajj, 0);
      for (j=1; j<=n-1; j++) {
         bjsq[j] = j/2.0;
      }
      ajj[n-1] = 0.0;
   }

   // Jacobi: -1.0 < alpha, -1.0 < beta
   else if (iweigh==JACOBI_WEIGHTS) {
      double temp = alpha + beta;
      double temp2 = 2.0 + temp;
      // Zeroth moment 2^(a+b+1) Γ(a+1)Γ(b+1)/Γ(a+b+2).
      bjsq[0] = Math.pow(2.0, (temp+1.0)) * Sfun.gamma(alpha+1.0) * Sfun.gamma(beta+1.0) / Sfun.gamma(temp2);
      // The j = 1 terms are written out because the loop formulas divide by a+b and by a+b+1 at j
      // = 1. Those are zero e.g. for a = b = 0 or a+b = -1. Here the factors are cancelled by
      // hand.
      ajj[0] = (beta - alpha) / temp2;
      if (n>1) bjsq[1] = 4.0 * (1.0+alpha) * (1.0+beta) / ((temp2+1.0)*temp2*temp2);
      double temp3 = beta*beta - alpha*alpha;
      for (j=2; j<=n-1; j++) {
         double temp4 = 2.0*j + temp;
         ajj[j-1] = temp3 / ((temp4-2.0)*temp4);
         bjsq[j] = 4.0*j*(j+alpha)*(j+beta)*(j+temp) / ((temp4*temp4-1.0)*temp4*temp4);
      }
      // The last diagonal uses j = n, since the loop only fills up to index n-2.
      double temp4 = 2.0*n + temp;
      if (n>1) ajj[n-1] = temp3 / ((temp4-2.0)*temp4);
   }

   // Laguerre: alpha > -1.0, beta = 0.0
   else if (iweigh==LAGUERRE_WEIGHTS) {
      bjsq[0] = Sfun.gamma(alpha+1.0);
      for (j=1; j<=n-1; j++) {
         // alpha = 0 gives diagonals 1, 3, 5, ... and squared off-diagonals 1, 4, 9, ...
         ajj[j-1] = 2.0*j - 1.0 + alpha;
         bjsq[j] = j*(j+alpha);
      }
      ajj[n-1] = 2.0*n - 1.0 + alpha;
   }
   // Cosh: alpha=0.0, beta=0.0
   else if (iweigh==COSH_WEIGHTS) {
      bjsq[0] = Math.PI;
      for (j=1; j<=n-1; j++) {
         ajj[j-1] = 0.0;
         // Squared off-diagonal (jπ/2)^2; j = 1 gives about 2.467.
         bjsq[j] = Math.pow((j*Math.PI/2), 2.0);
      }
      ajj[n-1] = 0.0;
   }
}

private void imsl_g2rcf(int n, double[] ajj, double[] bjsq, int nfix, double[] fixed_points, double[] eig, double[] wk, double[] s)
throws GaussQuadrature.RecurrenceCoeffException,
       GaussQuadrature.FixedPointLocationException,
       GaussQuadrature.NoConvergenceException {
   int i;
   double aim1;

   //------
   // Check coefficients for non-positive values
   //------
   for (i=1; i<=n; i++) {
      // Every entry must be positive, including the zeroth moment at index 0. The later square
      // roots and the weight scaling rely on it.
      if (bjsq[i-1] <= 0.0) {
          Object[] objects = new Object[] {new Integer(i-1), new Double(bjsq[i-1])};
          throw new RecurrenceCoeffException("GaussQuadrature.RecurrenceCoeffNotPositive", null);
      }
   }
   BLAS.copy(n, ajj, eig);
   BLAS.copy(n, bjsq, wk);

   //------
   // Deal with fixed point(s)
   //------
   if (nfix == 1) {
      // One fixed point: replace the last diagonal so that the fixed point becomes an eigenvalue,
      // i.e. a node of the rule.
      aim1 = imsl_g3rcf(fixed_points[0], n, eig, wk);
      eig[n-1] = fixed_points[0] + wk[n-1] * aim1;
   }
   else if (nfix == 2) {
      aim1 = imsl_g3rcf(fixed_points[0], n, eig, wk);
      double bim1 = imsl_g3rcf(fixed_points[1], n, eig, wk);
      // Two fixed points: pick a new last diagonal and last squared off-diagonal so that both
      // points are eigenvalues.
      double rho = (fixed_points[0] - fixed_points[1]) / (bim1 - aim1);
      wk[n-1] = rho;
      eig[n-1]= fixed_points[0] + rho * aim1;
   }

   //------
   // Check for valid fixed point location
   //------
   if (nfix == 2) {
      for (i=1; i<=n; i++) {
         if (wk[i-1] <= 0.0) {
            Object[] objects = new Object[] {new Integer(n-2)};
            throw new FixedPointLocationException("GaussQuadrature.FixedPointLocation", objects);
         }
      }
   }
   // The arrays are aliased. Diagonal and eigenvalues share points; squared off-diagonals and
   // weights share weights. s holds the off-diagonals.
   imsl_g4rcf(n, eig, wk, eig, wk, s);
}

/**
 * Returns the reciprocal of the last pivot of the leading (n-1)x(n-1) block of J - lambda I.
 * Pivots follow g_i = (z_i - lambda) - b_i/g_{i-1}, where b holds squared off-diagonals. For n = 2
 * the result is 1/(z[0]-lambda).
 */
private double imsl_g3rcf(double lambda, int n, double[] z, double[] b) {
     double g = z[0] - lambda;
   for (int i=2; i<=n-1; i++) {
      g = z[i-1] - lambda - b[i-1]/g;
   }
   return 1.0/g;
}

/**
 * Implicit QL solve of the symmetric tridiagonal matrix. Only the first component of each
 * eigenvector is tracked, since a weight is mu0 times that component squared.
 */
private void imsl_g4rcf(int n, double[] d, double[] e, double[] b, double[] zmat, double[] c) throws GaussQuadrature.NoConvergenceException {

   int l, m, iter, i;
   double p, b1, f, g, r, s, c1;
   double macheps = EPSILON;
   boolean converged = false;
   // zeroth moment of the weight function, used to scale the weights
   double mu0 = e[0];

   // mu0 must be read before this loop: zmat aliases e and is zeroed here. Within each pass,
   // e[i-1] is read for the square root before zmat[i-1] is cleared.
   for (i=1; i<=n; i++) {
     if (i > 1)
        c[i-2] = Math.sqrt(e[i-1]);
     b[i-1] = d[i-1];
     zmat[i-1] = 0.0;
   }
   // The first components start as the unit vector e1.
   zmat[0] = 1.0;
   // A zero sentinel past the last off-diagonal makes the split scan stop at n.
   c[n-1] = 0.0;
   for (l=1; l<=n; l++) {
      converged = false;
      // At most 100 QL sweeps are allowed per eigenvalue.
      for (iter=1; iter<=100; iter++) {
         for (m=l; m<=n; m++) {
            if (m == n) break;
            // An off-diagonal that is negligible next to its neighbouring diagonals splits the
            // matrix at m. When m == l, b[l-1] has converged.
            if (Math.abs(c[m-1])<=(macheps*(Math.abs(b[m-1])+Math.abs(b[m])))) {
               break;
            }
         }

         p = b[l-1];
         if (m == l) {
            converged = true;
            break;
         }
         // The shift comes from the leading 2x2 block. r takes the sign of g so that g+r has no
         // cancellation.
         g = (b[l] - p) / (2.0 * c[l-1]);
         r = Math.sqrt(g*g + 1.0);
         if (g<0.0) r = -r;
         g = b[m-1] - p + (c[l-1]/(g+r));

         // begin QL iteration. scan backwards l to m
         s = 1.0;
         c1 = 1.0;
         p = 0.0;
         for (i=1; i<=m-l; i++) {
            f = s * c[m-i-1];
            b1 = c1 * c[m-i-1];
            // The rotation is built from the ratio of the smaller to the larger of f and g, so
            // squaring cannot overflow.
            if (!(Math.abs(f)<Math.abs(g))) {
               c1 = g / f;
               r = Math.sqrt(c1*c1+1.0);
               c[m-i] = f * r;
               s = 1.0/r;
               c1 *= s;
            }
            else {
               s = f / g;
               r = Math.sqrt(s*s+1.0);
               c[m-i] = g * r;
               c1 = 1.0/r;
               s *= c1;
            }
            g = b[m-i] - p;
            r = (b[m-i-1]-g)*s+2.0*c1*b1;
            p = s * r;
            b[m-i] = g + p;
            g = c1 * r - b1;
            // Apply the same rotation to the tracked first eigenvector components.
            f = zmat[m-i];
            zmat[m-i] = s*zmat[m-i-1] + c1*f;
            zmat[m-i-1] = c1*zmat[m-i-1] - s*f;
         }
         b[l-1] = b[l-1] - p;
         c[l-1] = g;
         c[m-1] = 0.0;
      }
      if (converged == false) convergenceError();
      // Weight = mu0 * z^2. For Legendre with n = 1: z = 1, so the weight is 2.
      zmat[l-1] *= mu0*zmat[l-1];
   }
   int j;
   // Order according to increasing eigenvalues.
   for (i=2; i<=n; i++) {
      j = i - 1;
      int k = j;
      p = b[j-1];
      for (l=i; l<=n; l++) {
         if (b[l-1]>=p) continue;
         k = l;
         p = b[l-1];
      }
      if (k == j) continue;
      b[k-1] = b[j-1];
      b[j-1] = p;
      p = zmat[j-1];
      zmat[j-1] = zmat[k-1];
      zmat[k-1] = p;
   }
}

private void convergenceError() throws NoConvergenceException {

   // Some weights are computed to be non-converged.
   // Some weights may be too small.
   throw new NoConvergenceException("GaussQuadrature.NoConvergence", null);
}

/**
 * Set the weight function for the integration.
 *
 * @param iweigh Type of weight function to use. Valid values are:
 * <ul>
 * <li>LEGENDRE_WEIGHTS -- Legendre weights.</li>
 * <li>CHEBYSHEV_FIRST_WEIGHTS — Chebyshev weights of the first kind.</li>
 * <li>CHEBYSHEV_SECOND_WEIGHTS — Chebyshev weights of the second kind.</li>
 * <li>HERMITE_WEIGHTS -- Hermite weights.</li>
 * <li>JACOBI_WEIGHTS -- Jacobi weights.</li>
 * <li>LAGUERRE_WEIGHTS — Laguerre weights.</li>
 * <li>COSH_WEIGHTS - Cosh weights.</li>
 * </ul>
 */
public void setWeights(int iweigh) {
    // Only 1..7 are accepted.
    if (iweigh < LEGENDRE_WEIGHTS || iweigh > COSH_WEIGHTS)
        Messages.throwIllegalArgumentException("com.telvovio.math", "XGeYLeZ",
            new Object[] { "iweigh", new Integer (iweigh), new Integer (LEGENDRE_WEIGHTS), new Integer (COSH_WEIGHTS)});
    this.iweigh = iweigh;
}

/**
 * Specify that no fixed points are to be used for the integration.
 *
 */
public void setFixedPoint() {
    this.nfix = 0;
}

/**
 * Specify a fixed point a for the integration.
 *
 * @param a One fixed point value.
 */
public void setFixedPoint(double a) {
    this.nfix = 1;
    // Stored only; validity is checked in integrate.
    this.fixed_points[0] = a;
}

/**
 * Specify fixed points a and b for the integration.
 *
 * @param a First fixed point value.
 * @param b Second fixed point value.
 */
public void setFixedPoint(double a, double b) {
    this.nfix = 2;
    this.fixed_points[0] = a;
    this.fixed_points[1] = b;
}

/**
 * Specify the exponent for the weight function when using JACOBI_WEIGHTS or
 * LAGUERRE_WEIGHTS.
 *
 * @param alpha Exponent of the Jacobi or Laguerre weight function.
 */
public void setExponent(double alpha) {
    // Stored only, checked in integrate for Jacobi and Laguerre. beta keeps its previous value.
    this.alpha = alpha;
}

/**
 * Specify alpha and beta, the exponents for the weight function when using
 * JACOBI_WEIGHTS.
 *
 * @param alpha First exponent of the Jacobi weight function.
 * @param beta Second exponent of the Jacobi weight function.
 */
public void setExponents(double alpha, double beta) {
    this.alpha = alpha;
    this.beta = beta;
}

/**
 * Return the Gaussian quadrature points.
 *
 * @return Gaussian quadrature points of size <EM>n</EM>.
 * @see GaussQuadrature#integrate
 */
public double[] getGaussPoints() {
    // A copy, so callers cannot alter the stored nodes.
    return (double[]) this.points.clone();
}

/**
 * Return the Gaussian quadrature weights.
 *
 * @return Gaussian quadrature weights of size <EM>n</EM>.
 * @see GaussQuadrature#integrate
 */
public double[] getGaussWeights() {
    return (double[]) this.weights.clone();
}
}
