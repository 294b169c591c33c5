/*
 * Computes inverse cumulative distribution functions: given a probability p and the distribution's
 * parameters, each static method returns the point x where the distribution's CDF reaches p. Beta,
 * gamma, chi-square and the noncentral F, chi-square and t quantiles have no closed form, so they
 * solve Cdf(x) - p = 0 from the matching Cdf method. They start from an approximate guess and
 * double a step outward until the residual changes sign, then refine with secant steps that halve
 * the retained end's residual when progress stalls. Other quantiles use closed formulas or map
 * onto these solvers: F and Student's t through beta, noncentral beta through noncentral F,
 * exponential through gamma, Rayleigh through Weibull. No state is shared between calls;
 * bracketing and convergence failures in the noncentral solvers are reported through
 * Warning.print.
 */
package com.telvovio.stat;

import com.telvovio.Messages;
import com.telvovio.Warning;
import com.telvovio.math.Sfun;

public final class InvCdf {
	static private final int check = Messages.check(0);
	private static final double EPSILON_SMALL = 1.1102230246252e-16;
	private static final double EPSILON_LARGE = 2.2204460492503e-16;

    private InvCdf() {}
    /**
     * Returns x in [0, 1] with Cdf.beta(x, a, b) = p, starting from x0 = p; invalid shapes or p
     * outside (0, 1] give NaN and p of 1 gives 1. The answer is the midpoint of the final pair
     * (x0, x1).
     */
    public static double beta(double p, double a, double b) {
        if (a <= 0.0 || b <= 0.0 || p <= 0.0 || p > 1.0)
          return Double.NaN;
        if (p == 1.0)
          return 1.0;
        double pinit = p;
        double x0 = p;
        double x1;
        // The residual y0 is the CDF minus the target; a value of exactly zero means the start
        // point already solves the equation.
        double y0 = Cdf.beta(x0, a, b) - pinit;
        if (y0 != 0.0) {
          x1 = p + .05;
          double dx = .05;
          // Points at or below 0 take residual -p and points at or above 1 take 1 - p, the CDF's
          // limits, so Cdf.beta is only called strictly inside (0, 1).
          double y1 = ((x1 <= 0.0) ? -pinit : ((x1 >= 1.0) ? 1. - pinit :
                                               Cdf.beta(x1, a, b) - pinit));
          // Newton-style step -y0 / derivative, with the difference-quotient derivative floored at
          // .01 so that a flat or falling estimate cannot flip or explode the step. Example: y0 =
          // -0.2 and quotient 0.5 give 0.4, doubled to 0.8 on the first pass.
          double slope = -y0 / Math.max(.01, (y1 - y0) / dx);

          // Widen the step until the root is bracketed.
          for (int i = 1;; ++i) {
            slope = 2. * slope;
            // After 100 doublings the search stops widening and takes x1 = 1, where the residual 1
            // - p is never negative.
            if (i > 100) {
              x1 = 1.0;
              break;
            }
            x1 = x0 + slope;
            y1 = ((x1 <= 0.0) ? -pinit : ((x1 >= 1.0) ? 1. - pinit :
                                          Cdf.beta(x1, a, b) - pinit));
            // A strict sign change between y0 and y1 means the root lies between x0 and x1.
            if (y0 * y1 < 0.0)
              break;
            x0 = x1;
          }
          // Secant steps, halving the retained end's value when it stalls.
          boolean st = false;
          for (int i = 1; i <= 100; ++i) {
            double xnew;

            double xx = (x0 + x1) * 0.5;
            double dy = x1 - x0;
            // Stops once the bracket is narrower than EPSILON_LARGE relative to its midpoint, or
            // in absolute terms when the midpoint is exactly zero.
            if ( (xx == 0.0) ? Math.abs(dy) < EPSILON_LARGE :
                 Math.abs(dy) < Math.abs(xx*EPSILON_LARGE)) break;
            // st is set when the previous secant step made no progress, so this step bisects
            // instead.
            if (st) xnew = xx;
            else xnew = (x1 - y1 * dy / (y1 - y0));
            st = false;
            dy = ( (xnew <= 0.0) ? -pinit : ( (xnew >= 1.0) ? 1. - pinit :
                                               Cdf.beta(xnew, a, b) - pinit));
            // The new point lies on the other side of the root from x1, so the old x1 becomes the
            // fixed end and the bracket stays valid.
            if (dy * y1 <= 0.) {
              x0 = x1;
              y0 = y1;
              x1 = xnew;
              y1 = dy;
            }
            else {
              x1 = xnew;
              y1 = dy;
              // Same side as x1: the kept end's residual is halved to pull the next secant point
              // toward it; if the new residual still outweighs the halved one, the halving is
              // undone and the next step bisects.
              y0 *= 0.5;
              if (Math.abs(y1) > Math.abs(y0)) {
                y0 = 2. * y0;
                st = true;
              }
            }
          }
        }
        else {
          // Exact root at x0; setting x1 = x0 makes the returned midpoint equal x0.
          x1 = x0;
        }
        return (0.5 * (x0 + x1));
      }
    /**
     * F quantile from a beta quantile with shapes df1/2 and df2/2 through F = df2·X / (df1·(1 -
     * X)). Example: df1 = 2, df2 = 4 and X = 0.5 give 4·0.5 / (2·0.5) = 2.
     */
    public static double F(double p, double df1, double df2) {
      if (Double.isNaN(p) || Double.isNaN(df1) || Double.isNaN(df2))
        return Double.NaN;

      // p of 0 maps to 0 and p of 1 maps to positive infinity, before the range checks.
      if (p == 0.0) return 0.0;

      if (p == 1.0) return Double.POSITIVE_INFINITY;

      if (p < 0.0 || p > 1.0 || df1 <= 0. || df2 <= 0.)
        return Double.NaN;

      double result;
      // Beta values at or above this bound are treated as 1, so 1 - c in the denominator cannot
      // reach zero and the result becomes infinity.
      double pbarl = 0.9999999999999998;

      double a = 0.5 * df1;
      double b = 0.5 * df2;
      if (p <= 0.5) {
        double c = beta(p, a, b);
        if (c >= pbarl) {
          result = Double.POSITIVE_INFINITY;
        }
        else {
          result = df2 * c / (df1 * (1.0 - c));
        }
      }
      else {
        // For p above 0.5 the upper tail is solved with swapped shapes, so the probability passed
        // to beta stays below 0.5; d plays the role of 1 - X, and (1/d - 1)·df2/df1 equals the
        // same formula as above.
        double d = beta(1.0 - p, b, a);
        if (d == 0.0) {
          result = Double.POSITIVE_INFINITY;
        }
        else {
          result = (1.0 / d - 1.0) * df2 / df1;
        }
      }
      return result;
    }

/**
 * Quantile of the gamma distribution with shape alpha as used by Cdf.gamma(x, alpha). Shapes above
 * MAX_VALUE / ln(MAX_VALUE) are rejected; p of 0 is raised to EPSILON_SMALL so a small positive
 * value comes back instead of 0.
 */
public static double gamma(double p, double alpha) {
      double mex = Double.MAX_VALUE / Math.log(Double.MAX_VALUE);
      if (p < 0.0 || p > 1.0 || alpha <= 0 || alpha > mex)
        return Double.NaN;
      if (p == 0.0) p = EPSILON_SMALL;
      if (p == 1.0) return Double.POSITIVE_INFINITY;
      double p0 = p,
             x0, x1, y1;

      double z = normal(p);
      double w = 1. / (alpha * 9.);
      double alp3 = Math.sqrt(9.0 * alpha);
      // Cube-root normal approximation: alpha·(1 - 1/(9·alpha) + z/sqrt(9·alpha))³ with z the
      // standard normal quantile of p.
      double root = 1.0 - w + z / alp3;
      double d2v = Math.pow(Double.MAX_VALUE,(1. / 3.0));
      double absroot = Math.abs(root);
      // A root larger than the cube root of MAX_VALUE would overflow when cubed.
      if (absroot > d2v) return Double.NaN;

      // The approximation seeds the search only when z² is at least 9·alpha; otherwise the search
      // starts at 0. Example: alpha = 0.1 and z = 1.28 give 1.64 ≥ 0.9, so the approximation is
      // used.
      x0 = ((9. * alpha <= Math.pow(z,2.)) ? alpha * Math.pow(root, 3.) : 0.);

      double y0 = ((x0 <= 0.0) ? -p0 : (Cdf.gamma(x0, alpha) - p0));

      if (y0 != 0.0) {
        double dx;
        // Probe step is an absolute .05 near the origin and 5% of x0 elsewhere.
        if(Math.abs(x0)< 1.) {
          x1 = x0 + .05;
          dx = .05;
        }
        else{
          x1 = x0 * 1.05;
          dx = x1 - x0;
        }
        y1 = ((x1 <= 0.0) ? -p0 : (Cdf.gamma(x1, alpha) - p0));
        double slope = -y0 / Math.max(.01, (y1 - y0) / dx);

        // Widen the step until the root is bracketed.
        for (int i = 0;; ++i) {
          double slpeps;

          slope *= 2.;
          x1 = x0 + slope;
          // slpeps is non-negative once x1 reaches the cube root of MAX_VALUE; if alpha is also at
          // least x1/2, or 100 doublings pass, the method returns NaN.
          if (x1 > 0.) slpeps = Math.log(x1) - Math.log(Double.MAX_VALUE) / 3.0;
          else slpeps = -1.0;

          if (i > 100 || (slpeps >= 0.0 && alpha >= .5 * x1))
            return Double.NaN;
          y1 = ((x1 <= 0.0) ? -p0 : Cdf.gamma(x1, alpha) - p0);
          if (y0 * y1 >= 0.0)
            x0 = x1;
          else
            break;
        }

        // Secant steps, halving the retained end's value when it stalls.
        boolean st = false;
        for (int i = 1; i < 102; ++i) {
          double xnew;

          double xx = (x0 + x1)*0.5;
          double dy = x1 - x0;
          // Tolerance here is ten times EPSILON_LARGE, looser than in beta, and at most 101 secant
          // steps run.
          if ( (xx == 0.0) ? Math.abs(dy) < 2.2204460492503e-15 : Math.abs(dy) < Math.abs(xx*2.2204460492503e-15))break;
          if (st) xnew = xx;
          else xnew = (x1 - y1 * dy / (y1 - y0));
          st = false;
          dy = ( (xnew <= 0.0) ? -p0 : (Cdf.gamma(xnew, alpha) - p0));
          if (dy * y1 <= 0.0) {
            x0 = x1;
            y0 = y1;
            x1 = xnew;
            y1 = dy;
          }
          else {
            x1 = xnew;
            y1 = dy;
            y0 *= 0.5;
            if (Math.abs(y1) > Math.abs(y0)) {
              y0 = 2. * y0;
              st = true;
            }
          }
        }
      }
      else {
        x1 = x0;
      }

      return (0.5 * (x0 + x1));
    }

/**
 * Exponential quantile with scale beta, taken as the gamma quantile with shape 1 times beta; the
 * checks on p happen inside gamma.
 */
public static double exponential(double p, double beta) {
      if (beta <= 0.) return Double.NaN;
      double b = 1.;
      return gamma(p, b)*beta;
    }


/**
 * Standard normal quantile from the identity -sqrt(2)·erfcInverse(2p). Example: p = 0.5 gives
 * erfcInverse(1) = 0, so the median is 0.
 */
public static double normal(double p) {
      if (p < 0.0 || p > 1.0) return Double.NaN;
      if (p == 0.0) {
        return Double.NEGATIVE_INFINITY;
      }
      if (p == 1.0) {
        return Double.POSITIVE_INFINITY;
      }
      return -1.4142135623730951*Sfun.erfcInverse(2.0* p);
    }

/**
 * Chi-square quantile; p of 1 is moved just below 1 so the search can return a finite value, while
 * p of 0 gives NaN.
 */
public static double chi(double p, double df) {
      if (Double.isNaN(p) || Double.isNaN(df))
        return Double.NaN;

      if (p <= 0.0 || p > 1.0 || df <= 0.)
        return Double.NaN;
      if (p == 1.0) p -= EPSILON_SMALL;

      double pinit = p;

      double normz = normal(p);
      double nineDf = 9. * df;
      double small = 2. / nineDf;
      // Cube-root normal start df·(1 - s + z·sqrt(s))³ with s = 2/(9·df), clamped at 0 below.
      // Example: df = 9 and p = 0.5 give z = 0, s = 2/81 and x0 ≈ 9·0.9277 ≈ 8.35.
      double x0 = df * Math.pow(1. - small + normz * Math.sqrt(small), 3.0);

      if (x0 < 0.0) x0 = 0;
      double x1;
      double y0 = Cdf.chi(x0, df) - pinit;

      if (y0 != 0.0) {
        double dx;
        if (Math.abs(x0) < 1.) {
          x1 = x0 + .05;
          dx = .05;
        }
        else {
          x1 = x0 * 1.05;
          dx = x1 - x0;
        }
        if (x1 < 0.0) x1 = 0.0;
        double y1 = Cdf.chi(x1, df) - pinit;
        double slope = -y0 / Math.max(.01, (y1 - y0) / dx);

        // Widen the step until the root is bracketed.
        for (int i = 0; i <= 100; ++i) {
          slope = 2. * slope;
          if (i > 100)
            return Double.NaN;
          x1 = x0 + slope;
          // Trial points are clamped to 0, the lower end of the support, because Cdf.chi is called
          // on them directly.
          if (x1 < 0.0) x1 = 0.0;
          y1 = Cdf.chi(x1, df) - pinit;
          // A zero residual at either end counts as the same side, so widening continues.
          if ( ( (y0 >= 0.) && (y1 >= 0.)) ||
              ( (y0 <= 0.) && (y1 <= 0.)))
            x0 = x1;
          else
            break;
        }

        // Secant steps, halving the retained end's value when it stalls.
        boolean st = false;
        for (int i = 1; i <= 100000; ++i) {
          double xnew;
          double xx;
          double dy;

          xx = (x0 + x1) / 2.;
          dy = x1 - x0;
          // Relative tolerance 10·EPSILON_LARGE of the midpoint, with up to 100000 secant steps.
          if ( (Math.abs(xx) == 0.0) ? (Math.abs(dy) < 2.2204460492503e-15) :
              (Math.abs(dy) < xx * 10.0 * EPSILON_LARGE)) break;
          if (st) xnew = xx;
          else xnew = (x1 - y1 * dy / (y1 - y0));
          st = false;
          if (xnew < 0.0) xnew = 0;
          dy = Cdf.chi(xnew, df) - pinit;
          if ( ( (dy >= 0.) && (y1 <= 0.)) || ( (dy <= 0.) && (y1 >= 0.))) {
            x0 = x1;
            y0 = y1;
            x1 = xnew;
            y1 = dy;
          }
          else {
            x1 = xnew;
            y1 = dy;
            y0 = y0 / 2.;
            if (Math.abs(y1) > Math.abs(y0)) {
              y0 = 2. * y0;
              st = true;
            }
          }
        }
      }
      else {
        x1 = x0;
      }
      return ( (x0 + x1) / 2.);
    }
    /**
     * Quantile of the noncentral F distribution with noncentrality alambd; p of 0 gives 0 and p of
     * 1 gives infinity before the check for p above 1.
     */
    public static double noncentralF(double p, double df1, double df2, double alambd) {
      if (Double.isNaN(p) || Double.isNaN(df1) ||
          Double.isNaN(df2) || Double.isNaN(alambd))
        return Double.NaN;

      if (df2 <= 0. || df1 <= 0. || alambd < 0. || p < 0.)
        return Double.NaN;

      if (p == 0.0) return 0.;

      if (p == 1.0) return Double.POSITIVE_INFINITY;

      if (p > 1.0) return Double.NaN;

      double a = .5 * df1;
      double b = .5 * df2;
      double c = alambd / 2.;
      long j = 0L;

      double y = Math.log(a / b);
      double dx = Math.exp(Math.log(EPSILON_SMALL) * 0.667);
      dx = Math.log(dx);
      // tt2 is the threshold on ln x: when (a/b)·x is at most EPSILON_SMALL raised to 0.667, the
      // leading-term solution is returned without iterating.
      double tt2 = dx - y;
      dx = -c + a * y + Sfun.logGamma(a + b)
          - Sfun.logGamma(a) - Sfun.logGamma(b);
      // xx0 solves p = e^(-c)·(a·x/b)^a / (a·B(a, b)) for ln x, the leading term of the CDF near
      // zero, with dx holding -c + a·ln(a/b) - ln B(a, b).
      double xx0 = (Math.log(p * a) - dx) / a;

      // Small quantiles follow from the leading term of the series.
      if (xx0 <= tt2) return Math.exp(xx0);

      double eps = 2.2204460492503e-15;

      // The root search starts at the noncentrality value itself.
      double x0 = alambd;

      double y0 = Cdf.noncentralF(x0, df1, df2, alambd) - p;

      if (y0 == 0.0) return ( (x0 + x0) * .5);

      double x1;
      double dx0;
      double yp;
      if (Math.abs(alambd) >= 1.) {
        x1 = alambd * 1.05;
        dx0 = x1 - x0;
      }
      else {
        x1 = alambd + .05;
        dx0 = .05;
      }
      if (x1 <= 0.0) yp = -p;
      else yp = Cdf.noncentralF(x1, df1, df2, alambd) - p;
      double sl = -y0 / Math.max(.01, (yp - y0) / dx0);

      // Widen the step until the root is bracketed.
      while ( ( (y0 >= 0.) && (yp >= 0.)) || ( (y0 <= 0.) && (yp <= 0.))) {
        sl = 2. * sl;
        ++j;
        if (j > 100) {
          Object[] args = {new Double(p), new Double(df1),new Double(df2),new Double(alambd)};
          Warning.print(new InvCdf(), "com.telvovio.stat", "UnableToBracket", args);
          return Double.NaN;
        }
        x1 = x0 + sl;
        if (x1 <= 0.0) yp = -p;
        else yp = Cdf.noncentralF(x1, df1, df2, alambd) - p;
        if ( ( (y0 >= 0.) && (yp >= 0.)) || ( (y0 <= 0.) && (yp <= 0.)))
          x0 = x1;
      }

      // Secant steps, halving the retained end's value when it stalls.
      boolean st = false;
      for (int i = 1; i <= 100000; i++) {
        double xmid = (.5 * (x0 + x1));
        double xinc = (x1 - x0);
        if (xmid != 0.0) {
          // Returns the midpoint as soon as the bracket is narrower than eps relative to it, or
          // eps absolutely when the midpoint is zero.
          if (Math.abs(xinc) < Math.abs(xmid * eps)) return ( (x0 + x1) * .5);
        }
        else if (Math.abs(xinc) < eps) {
          return ( (x0 + x1) * .5);
        }

        double xnew;
        if (st)
          xnew = xmid;
        else
          xnew = (x1 - yp * xinc / (yp - y0));
        st = false;
        double ynew;
        if (xnew <= 0.0) ynew = -p;
        else ynew = Cdf.noncentralF(xnew, df1, df2, alambd) - p;

        if ( ( (ynew >= 0.) && (yp <= 0.)) || ( (ynew <= 0.) && (yp >= 0.))) {
          x0 = x1;
          y0 = yp;
          x1 = xnew;
          yp = ynew;
        }
        else {
          x1 = xnew;
          yp = ynew;
          y0 = y0 / 2.;
          if (Math.abs(yp) > Math.abs(y0)) {
            y0 = 2. * y0;
            st = true;
          }
        }
      }
      // Reached only when all 100000 secant steps run without meeting the tolerance; a warning is
      // printed and the current midpoint is still returned.
      Warning.print(new InvCdf(), "com.telvovio.stat", "InvCdf.noncentralF.ConvergenceAssumed", null);
      return ( (x0 + x1) * .5);
    }
    /**
     * Noncentral beta quantile from the noncentral F quantile with 2a and 2b degrees of freedom,
     * mapped by x = a·f / (b + a·f). Example: a = b = 1 and f = 1 give 0.5.
     */
    public static double noncentralBeta(double p, double a, double b, double alambd) {
      if (Double.isNaN(p) || Double.isNaN(a) ||
          Double.isNaN(b) || Double.isNaN(alambd))
        return Double.NaN;

      if (b <= 0. || a <= 0. || alambd < 0. || p < 0.|| p > 1.)
        return Double.NaN;

      if (p == 1.0) return 1.;

      if (p == 0.0) return 0.;

      double f = noncentralF(p,2. * a, 2. * b, alambd);
      double x = a * f / (b + a * f);
      return x;
    }
    /**
     * Noncentral chi-square quantile; p must lie strictly inside (0, 1), df in [0.5, 200000] and
     * alambda + df at most 200000, otherwise NaN is returned.
     */
    public static double noncentralchi(double p, double df, double alambda) {
      if (Double.isNaN(p) || Double.isNaN(df) || Double.isNaN(alambda))
        return Double.NaN;
      double eps = 2.2204460492503e-15;
      double xmid = Double.NaN;
      if (p <= 0.0 || p >= 1. || df < .5 || df > 200000. ||
          (alambda < 0.) || (alambda + df > 200000.))
        return Double.NaN;

      // The start point is the central chi-square quantile shifted by the noncentrality.
      double xstart = chi(p, df) + alambda;
      double x0 = xstart;
      double yp;

      double y0 = Cdf.noncentralchi(x0, df, alambda) - p;
      if (y0 == 0.0) return (x0 + x0) * .5;

      double x1;
      double dx;

      if (Math.abs(xstart) >= 1.) {
        x1 = xstart * 1.05;
        dx = x1 - x0;
      }
      else {
        x1 = xstart + .05;
        dx = .05;
      }

      if (x1 <= 0.0) yp = -p;
      else yp = Cdf.noncentralchi(x1, df, alambda) - p;
      double sl = -y0 / Math.max(.01, (yp - y0) / dx);

      int j = 0;
      // The first widening step is done before the loop, so j already counts one doubling when the
      // loop begins.
      sl = 2. * sl;
      ++j;

      x1 = x0 + sl;
      if (x1 <= 0.0) yp = -p;
      else yp = Cdf.noncentralchi(x1, df, alambda) - p;
      if (y0 * yp >= 0.) x0 = x1;

      // Widen the step until the root is bracketed.
      while (y0 * yp >= 0.) {
        sl = 2. * sl;
        ++j;
        if (j > 100) {
          Object[] args = {new Double(p), new Double(df), new Double(alambda)};
          Warning.print(new InvCdf(), "com.telvovio.stat", "InvCdf.noncentralchi.UnableToBracket", args);
          return Double.NaN;
        }
        x1 = x0 + sl;
        if (x1 <= 0.0) yp = -p;
        else yp = Cdf.noncentralchi(x1, df, alambda) - p;

        if (y0 * yp >= 0.) x0 = x1;
      }

      // Secant steps, halving the retained end's value when it stalls.
      boolean st = false;
      // At most 100 secant steps; after that a ConvergenceAssumed warning is printed and the
      // midpoint returned.
      for (int i = 1; i <= 100; i++) {
        xmid = (.5 * (x0 + x1));
        dx = (x1 - x0);
        if (xmid != 0.0) {
          if (Math.abs(dx) < Math.abs(xmid * eps)) return ( (x0 + x1) * .5);
        }
        else if (Math.abs(dx) < eps) {
          return ( (x0 + x1) * .5);
        }

        double xnew;
        if (st)
          xnew = xmid;
        else
          xnew = (x1 - yp * dx / (yp - y0));
        st = false;
        double ynew;
        if (xnew <= 0.0) ynew = -p;
        else ynew = Cdf.noncentralchi(xnew, df, alambda) - p;

        if (ynew * yp <= 0.) {
          x0 = x1;
          y0 = yp;
          x1 = xnew;
          yp = ynew;
        }
        else {
          x1 = xnew;
          yp = ynew;
          y0 = y0 / 2.;
          if (Math.abs(yp) > Math.abs(y0)) {
            y0 = 2. * y0;
            st = true;
          }
        }
      }
      Warning.print(new InvCdf(), "com.telvovio.stat", "InvCdf.noncentralchi.ConvergenceAssumed", null);
      return (x0 + x1) * .5;
    }


/**
 * Student's t quantile for real df ≥ 1. The positive upper-tail quantile is computed from the
 * two-sided probability p0 = 2·min(p, 1 - p) and negated for p below 0.5; p within EPSILON_LARGE
 * of 0.5 returns 0.
 */
public static double studentsT(double p, double df) {

      if (Double.isNaN(p) || Double.isNaN(df))
        return Double.NaN;
      if (p < 0.0 || p > 1.0 || df < 1.0)
        return Double.NaN;

      if (p == 0.0) return Double.NEGATIVE_INFINITY;
      if(Math.abs(p - .5) < EPSILON_LARGE) return 0.0;

      double pinit = p;
      double p0;
      double result;

      if (p < .5) p0 = 2.0 * p;
      else p0 = 2.0 * (1.0 - p);

      if (Math.abs(df - 1) <= EPSILON_LARGE) {
        double alpha = p0*.5*3.1415926535897931;
        // One degree of freedom: t = cot(π·p0/2). Example: p = 0.75 gives p0 = 0.5 and cot(π/4) =
        // 1.
        result = Math.cos(alpha)/Math.sin(alpha);
      }
      else if (Math.abs(df - 2) < EPSILON_LARGE)
        result = Math.sqrt(2.0 / (p0 * (2.0 - p0)) - 2.0);
      else if (df <= 2.0) {
        double dfNum = 1.0;
        double dfDen = df;
        // diff works out to 1 - p0 for either tail, so beta receives p0 and solves for X with t² =
        // df·(1 - X)/X.
        double diff = 1. - 2. * pinit;
        if (pinit > .5) diff = -diff;
        if (p0 == 0.0) return Double.POSITIVE_INFINITY;
        double betaQuantile = beta(1.0 - diff, .5 * dfDen, .5 * dfNum);

        if (betaQuantile == 0.0)
          return Double.POSITIVE_INFINITY;
        result = Math.sqrt( (1.0 / betaQuantile - 1.0) * dfDen / dfNum);
      }
      else {
        // Series approximation for larger degrees of freedom.
        double a = 1.0 / (df - .5);
        double b = 48. / (a * a);
        double c = ((20700. * a / b - 98.) * a - 16.) * a + 96.36;
        double d = ((94.5 / (b + c) - 3.) / b + 1.) * Math.sqrt(a * .5 * 3.1415926535897931) * df;
        // x measures how far into the tail p0 lies for this df; small values take the direct tail
        // formula below, others the normal-based expansion.
        double x = Math.pow(d * p0, 2. / df);
        double y;

        if (x <= a + .05) {
          y = ((1. / (((df + 6.) / (df * x) - .089 * d - .822) * (df + 2.) * 3.) + .5 / (df + 4.))
              * x - 1.) * (df + 1.) / (df + 2.) + 1. / x;
        }
        else {
          // dz is the normal quantile of p0/2, and for df below 5 the term c gets an extra
          // correction.
          double dz = normal(.5 * p0);
          double dpn = dz * dz;
          if (df < 5.) c += .3 * (df - 4.5) * (dz + .6);
          double u = (((((.4 * dpn + 6.3) * dpn + 36.) * dpn + 94.5)
              / (c + ((((.05 * d * dz - 5.) * dz - 7.) * dz - 2.) * dz + b)) - dpn
              - 3.) / b + 1.) * dz;
          double v = u * (a * u);
          // For small v, v + v²/2 stands in for exp(v) - 1, avoiding the loss of digits from
          // subtracting 1.
          if (v <= .002)
            y = .5 * v * v + v;
          else
            y = Math.exp(v) - 1.;
        }
        result = Math.sqrt(df * y);
      }

      if (p < .5) result = -result;

      return result;
    }

/**
 * Noncentral t quantile for integer df > 0 and p strictly inside (0, 1). Its support is the whole
 * real line, so no point is clamped and Cdf.noncentralstudentsT is called at every trial point.
 */
public static double noncentralstudentsT(double p, int df, double delta) {

      if (Double.isNaN(p) || Double.isNaN(delta))
        return Double.NaN;
      if (p <= 0.0 || p >= 1.0) return Double.NaN;

      if (df <= 0) return Double.NaN;

      double xmid = Double.NaN;
      double eps = EPSILON_LARGE;
      // Starting guess is the standard normal quantile shifted by delta.
      double xstart = normal(p) + delta;

      double x0 = xstart;
      double yp;
      double y0 = Cdf.noncentralstudentsT(x0, df, delta) - p;
      if (y0 == 0.0) return ( (x0 + x0) * .5);

      double x1;
      double dx;

      if (Math.abs(xstart) >= 1.) {
        x1 = xstart * 1.05;
        dx = x1 - x0;
      }
      else {
        x1 = xstart + .05;
        dx = .05;
      }
      yp = Cdf.noncentralstudentsT(x1, df, delta) - p;
      double sl = -y0 / Math.max(.01, (yp - y0) / dx);
      int j = 0;
      // As in noncentralchi, the first doubling runs before the loop, and j counts it.
      sl = 2. * sl;
      ++j;
      x1 = x0 + sl;
      yp = Cdf.noncentralstudentsT(x1, df, delta) - p;
      if (y0 * yp >= 0.) x0 = x1;

      // Widen the step until the root is bracketed.
      while (y0 * yp >= 0.) {
        sl = 2. * sl;
        ++j;
        if (j > 100) {
          Object[] args = {new Double(p), new Integer(df), new Double(delta)};
          Warning.print(new InvCdf(), "com.telvovio.stat", "InvCdf.noncentralstudentsT.UnableToBracket", args);
          return Double.NaN;
        }
        x1 = x0 + sl;
        yp = Cdf.noncentralstudentsT(x1, df, delta) - p;

        if (y0 * yp >= 0.) x0 = x1;
      }

      // Secant steps, halving the retained end's value when it stalls.
      boolean st = false;
      // At most 100 secant steps with tolerance EPSILON_LARGE, then a warning and the current
      // midpoint.
      for (int i = 1; i <= 100; i++) {
        xmid = (.5 * (x0 + x1));
        dx = (x1 - x0);
        if (xmid != 0.0) {
          if (Math.abs(dx) < Math.abs(xmid * eps)) return ( (x0 + x1) * .5);
        }
        else if (Math.abs(dx) < eps) {
          return ( (x0 + x1) * .5);
        }

        double xnew;
        if (st)
          xnew = xmid;
        else
          xnew = (x1 - yp * dx / (yp - y0));
        st = false;

        double ynew = Cdf.noncentralstudentsT(xnew, df, delta) - p;

        if (ynew * yp <= 0.) {
          x0 = x1;
          y0 = yp;
          x1 = xnew;
          yp = ynew;
        }
        else {
          x1 = xnew;
          yp = ynew;
          y0 = y0 / 2.;
          if (Math.abs(yp) > Math.abs(y0)) {
            y0 = 2. * y0;
            st = true;
          }
        }
      }
      Warning.print(new InvCdf(), "com.telvovio.stat", "InvCdf.noncentralstudentsT.ConvergenceAssumed", null);
      return (x0 + x1) * .5;
    }

/**
 * Weibull quantile scale·(-Sfun.dlnrel(-p))^(1/shape); p of 0 gives 0 and p of 1 gives MAX_VALUE
 * rather than infinity.
 */
public static double Weibull(double p, double shape, double scale) {

      double result = 0.0D;
      if ((p < 0.0D) || (p > 1.0)) return Double.NaN;
      if (scale <= 0.0D) return Double.NaN;
      if (shape <= 0.0D) return Double.NaN;
      if (p == 0.0) return 0.0;
      if (p == 1.0) return Double.MAX_VALUE;

      result = scale * Math.pow(-Sfun.dlnrel(-p), 1. / shape);

      return result;
    }

/**
 * Log-normal quantile exp(mu + sigma·z) with z the standard normal quantile. Example: p = 0.5
 * gives z = 0 and exp(mu).
 */
public static double logNormal(double p, double mu, double sigma) {

      double result = 0.0D;
      if ((p < 0.0D) || (p > 1.0)) return Double.NaN;
      if (sigma <= 0.0D) return Double.NaN;
      if (p == 0.0D) return 0.0D;
      if (p == 1.0D) return Double.MAX_VALUE;

      double z = normal(p);
      result = mu + sigma * z;
      result = Math.exp(result);

      return result;
    }

/**
 * Extreme-value quantile mu + beta·ln(-Sfun.dlnrel(-p)); the end points map to MIN_VALUE and
 * MAX_VALUE instead of infinities.
 */
public static double extremeValue(double p, double mu, double beta) {

      double result = 0.0D;
      if ((p < 0.0D) || (p > 1.0)) return Double.NaN;
      if (beta <= 0.0D) return Double.NaN;
      if (p == 0.0D) return Double.MIN_VALUE;
      if (p == 1.0D) return Double.MAX_VALUE;

      result = mu + beta * Math.log( -Sfun.dlnrel(-p));

      return result;
    }

/**
 * Rayleigh quantile as a Weibull quantile with shape 2 and scale sqrt(2)·sigma, since 1 -
 * exp(-x²/(2σ²)) is that Weibull CDF.
 */
public static double Rayleigh(double p, double sigma) {

      double result = 0.0D;
      if (sigma <= 0.0D) return Double.NaN;
      if ((p < 0.0D) || (p > 1.0)) return Double.NaN;
      if (p == 0.0D) return 0.0D;
      if (p == 1.0D) return Double.MAX_VALUE;
      double shape = 2.0;
      double scale = Math.sqrt(2.0) * sigma;
      result = Weibull(p, shape, scale);

      return result;
    }

/**
 * Linear map of p onto [low, high]. Example: low = 2, high = 6 and p = 0.25 give 3.
 */
public static double uniform(double p, double low, double high) {

      if (low >= high) return Double.NaN;
      if ((p < 0.0D) || (p > 1.0)) return Double.NaN;
      if (p == 0.0D) return low;
      if (p == 1.0D) return high;

      double result = (high - low) * p + low;
      return result;
    }


/**
 * Returns ceil(p·k), written as -floor(-p·k), so results run from 1 to k; -1 signals k ≤ 0 or p
 * outside the open interval (0, 1). Example: p = 0.3 and k = 4 give ceil(1.2) = 2.
 */
public static int discreteUniform (double p, int k) {
      if (k<=0) return -1;
      if (p <= 0.0 || p >= 1.0) return - 1;

      int result = (int) (-Math.floor( -p *k));
      return result;
    }

/**
 * Floor of the ratio of Sfun.dlnrel(-p) to Sfun.dlnrel(-prob), clamped at 0; both probabilities
 * must lie strictly inside (0, 1).
 */
public static double geometric(double p, double prob) {

      if (prob <= 0.0 || prob >= 1.0) {
        return Double.NaN;
      }

      if (p <= 0.0 || p >= 1.0) {
        return Double.NaN;
      }
      double result = Math.max(Math.floor(Sfun.dlnrel( -p) / Sfun.dlnrel(
        - (prob))), 0.0D);

      return result;
    }

/**
 * Logistic quantile theta + beta·ln(p/(1 - p)); p of 0 and 1 give negative and positive infinity.
 * A NaN p passes the range tests because NaN comparisons are false, and is caught by the later
 * check. Example: p = 0.5 gives theta.
 */
public static double logistic(double p, double theta, double beta) {

      if (p < 0.0 || p > 1) return Double.NaN;
      if (beta <= 0) return Double.NaN;
      if (Double.isNaN(p) || Double.isNaN(beta) || Double.isNaN(theta))
        return Double.NaN;

      double result = theta + beta * Math.log(p / (1.0 - p));
      return result;
    }

/**
 * Pareto quantile beta/(1 - p)^(1/alpha); p of 1 divides by zero and gives infinity. Example: beta
 * = 1, alpha = 2 and p = 0.75 give 1/sqrt(0.25) = 2.
 */
public static double Pareto(double p, double beta, double alpha) {

      if (p < 0.0 || p > 1) return Double.NaN;
      if (Double.isNaN(beta) || Double.isNaN(alpha) ||
          Double.isNaN(p))
        return Double.NaN;
      if (beta <= 0) return Double.NaN;
      if (alpha < 0.0) return Double.NaN;

      double result = beta /
          Math.pow(1.0 - p, 1. / alpha);
      return result;
    }
}
