package com.telvovio.math;

import org.apache.commons.math3.special.Beta;
import org.apache.commons.math3.special.Erf;
import org.apache.commons.math3.special.Gamma;

/**
 * Special functions.
 * <p>
 * The gamma, beta and inverse error functions are computed by Apache
 * Commons Math.
 * </p>
 */
public final class Sfun {

    /** ln(sqrt(2*pi)). */
    private static final double LN_SQRT_2PI = 0.9189385332046727418;

    /** Coefficients B<sub>2k</sub>/(2k(2k-1)) of Stirling's series, k = 1, ..., 8. */
    private static final double[] STIRLING = {
        1.0 / 12.0,
        -1.0 / 360.0,
        1.0 / 1260.0,
        -1.0 / 1680.0,
        1.0 / 1188.0,
        -691.0 / 360360.0,
        1.0 / 156.0,
        -3617.0 / 122400.0
    };

    private Sfun() {
    }

    /**
     * Returns the gamma function.
     * @param x the argument; not zero or a negative integer
     * @return the value of the gamma function at x
     */
    public static double gamma(double x) {
        return Gamma.gamma(x);
    }

    /**
     * Returns the logarithm of the absolute value of the gamma function.
     * @param x the argument
     * @return ln|&Gamma;(x)|
     */
    public static double logGamma(double x) {
        if (x > 0.0) {
            return Gamma.logGamma(x);
        }
        // Reflection, ln|Gamma(x)| = ln(pi/|sin(pi x)|) - lnGamma(1-x), as Gamma(x) itself
        // underflows to 0 for x far below zero.
        return Math.log(Math.PI / Math.abs(Math.sin(Math.PI * (x - Math.rint(x)))))
                - Gamma.logGamma(1.0 - x);
    }

    /**
     * Returns the logarithm of the gamma function less its Stirling
     * approximation, lnGamma(x) - ((x-0.5)ln x - x + ln sqrt(2 pi)).
     * @param x the argument, x &gt; 0 (the series is used for x &ge; 10)
     * @return the correction term
     */
    public static double logGammaCorrection(double x) {
        if (x >= 10.0) {
            double t = 1.0 / (x * x);
            double sum = 0.0;
            for (int k = STIRLING.length - 1; k >= 0; k--) {
                sum = sum * t + STIRLING[k];
            }
            return sum / x;
        }
        return logGamma(x) - ((x - 0.5) * Math.log(x) - x + LN_SQRT_2PI);
    }

    /**
     * Returns the complete beta function B(a,b).
     * @param a first parameter, a &gt; 0
     * @param b second parameter, b &gt; 0
     * @return &Gamma;(a)&Gamma;(b)/&Gamma;(a+b)
     */
    public static double beta(double a, double b) {
        return Math.exp(Beta.logBeta(a, b));
    }

    /**
     * Returns the regularized incomplete beta function I<sub>x</sub>(a,b).
     * @param x the upper limit, 0 &le; x &le; 1
     * @param a first parameter, a &gt; 0
     * @param b second parameter, b &gt; 0
     * @return the regularized incomplete beta function
     */
    public static double betaIncomplete(double x, double a, double b) {
        return Beta.regularizedBeta(x, a, b);
    }

    /**
     * Returns ln(1+x), accurate also for x near zero.
     * @param x the argument, x &gt; -1
     * @return ln(1+x)
     */
    public static double dlnrel(double x) {
        return Math.log1p(x);
    }

    /**
     * Returns the inverse of the complementary error function.
     * @param x the argument, 0 &lt; x &lt; 2
     * @return y such that erfc(y) = x
     */
    public static double erfcInverse(double x) {
        double y = Erf.erfcInv(x);
        // erfcInv works on 1 - x, which drops the digits of a small x (and is 1 for x below
        // 5.6e-17, where y comes back infinite). Newton steps on ln erfc(y) = ln x restore them;
        // an infinite y first restarts from erfc(y) ~ exp(-y^2)/(y sqrt(pi)).
        if (x > 0.0 && x < 0.5) {
            if (Double.isInfinite(y)) {
                y = Math.sqrt(-Math.log(x) - 0.5 * Math.log(-Math.PI * Math.log(x)));
            }
            for (int i = 0; i < 4; i++) {
                double lnErfc = Math.log(Erf.erfc(y));
                y += (lnErfc - Math.log(x)) * 0.5 * Math.sqrt(Math.PI) * Math.exp(y * y + lnErfc);
            }
        }
        return y;
    }

    /**
     * Returns the Pochhammer symbol (a)<sub>x</sub> = &Gamma;(a+x)/&Gamma;(a).
     * @param a the first argument
     * @param x the second argument
     * @return &Gamma;(a+x)/&Gamma;(a)
     */
    public static double poch(double a, double x) {
        if (x == 0.0) {
            return 1.0;
        }
        if (a > 0.0 && a + x > 0.0) {
            return Math.exp(Gamma.logGamma(a + x) - Gamma.logGamma(a));
        }
        return Gamma.gamma(a + x) / Gamma.gamma(a);
    }

    /**
     * Returns the common logarithm.
     * @param x the argument
     * @return log<sub>10</sub>(x)
     */
    public static double log10(double x) {
        return Math.log10(x);
    }

    /**
     * Returns |x| with the sign of y (positive when y &ge; 0).
     * @param x the magnitude
     * @param y the sign source
     * @return |x| if y &ge; 0, else -|x|
     */
    public static double sign(double x, double y) {
        double abs = Math.abs(x);
        return (y >= 0.0) ? abs : -abs;
    }

    /**
     * Evaluates a Chebyshev series. The first coefficient is halved, so the
     * result is cs[0]/2 + sum cs[k]*T<sub>k</sub>(x), k = 1, ..., cs.length-1.
     * @param x the argument, in [-1,1]
     * @param cs the coefficients of the series
     * @return the value of the series at x
     */
    public static double csevl(double x, double[] cs) {
        double b0 = 0.0;
        double b1 = 0.0;
        double b2 = 0.0;
        double twox = 2.0 * x;
        for (int i = cs.length - 1; i >= 0; i--) {
            b2 = b1;
            b1 = b0;
            b0 = twox * b1 - b2 + cs[i];
        }
        return 0.5 * (b0 - b2);
    }
}
