package com.telvovio.stat;

import org.apache.commons.math3.special.Beta;
import org.apache.commons.math3.special.Erf;
import org.apache.commons.math3.special.Gamma;

/**
 * Static cumulative distribution functions. The inverses are those of InvCdf and the
 * probabilities of single values those of Pdf; the regularized gamma and beta functions come
 * from Commons Math. Invalid arguments give NaN.
 */
public final class Cdf {

    /** Series of the noncentral distributions stop when a term falls below this share. */
    private static final double EPSILON = 1.0e-14;

    private Cdf() {
    }

    /**
     * Standard normal CDF, Φ(x) = erfc(-x/√2)/2.
     */
    public static double normal(double x) {
        if (Double.isNaN(x)) return Double.NaN;
        return 0.5 * Erf.erfc(-x / Math.sqrt(2.0));
    }

    /**
     * Inverse of the standard normal CDF.
     */
    public static double inverseNormal(double p) {
        return InvCdf.normal(p);
    }

    /**
     * Student's t CDF, P(T &le; t) with df degrees of freedom.
     */
    public static double studentsT(double t, double df) {
        if (Double.isNaN(t) || Double.isNaN(df) || df <= 0.0) return Double.NaN;
        double tail = tTail(t, df);
        return (t > 0.0) ? 1.0 - tail : tail;
    }

    /**
     * Complement of Student's t CDF, P(T &gt; t).
     */
    public static double complementaryStudentsT(double t, double df) {
        if (Double.isNaN(t) || Double.isNaN(df) || df <= 0.0) return Double.NaN;
        double tail = tTail(t, df);
        return (t > 0.0) ? tail : 1.0 - tail;
    }

    /** P(T &gt; |t|) = I_{df/(df+t²)}(df/2, 1/2)/2. */
    private static double tTail(double t, double df) {
        if (Double.isInfinite(t)) return 0.0;
        return 0.5 * Beta.regularizedBeta(df / (df + t * t), 0.5 * df, 0.5);
    }

    /**
     * Inverse of Student's t CDF.
     */
    public static double inverseStudentsT(double p, double df) {
        return InvCdf.studentsT(p, df);
    }

    /**
     * Chi-squared CDF with df degrees of freedom.
     */
    public static double chi(double x, double df) {
        if (Double.isNaN(x) || Double.isNaN(df) || df <= 0.0) return Double.NaN;
        if (x <= 0.0) return 0.0;
        return Gamma.regularizedGammaP(0.5 * df, 0.5 * x);
    }

    /**
     * Complement of the chi-squared CDF.
     */
    public static double complementaryChi(double x, double df) {
        if (Double.isNaN(x) || Double.isNaN(df) || df <= 0.0) return Double.NaN;
        if (x <= 0.0) return 1.0;
        return Gamma.regularizedGammaQ(0.5 * df, 0.5 * x);
    }

    /**
     * Inverse of the chi-squared CDF.
     */
    public static double inverseChi(double p, double df) {
        return InvCdf.chi(p, df);
    }

    /**
     * Complement of the F CDF, I_{df2/(df2+df1·f)}(df2/2, df1/2).
     */
    public static double complementaryF(double f, double df1, double df2) {
        if (Double.isNaN(f) || Double.isNaN(df1) || Double.isNaN(df2) || df1 <= 0.0 || df2 <= 0.0)
            return Double.NaN;
        if (f <= 0.0) return 1.0;
        if (Double.isInfinite(f)) return 0.0;
        return Beta.regularizedBeta(df2 / (df2 + df1 * f), 0.5 * df2, 0.5 * df1);
    }

    /**
     * Inverse of the F CDF.
     */
    public static double inverseF(double p, double df1, double df2) {
        return InvCdf.F(p, df1, df2);
    }

    /**
     * Beta CDF, the regularized incomplete beta function I_x(a, b).
     */
    public static double beta(double x, double a, double b) {
        if (Double.isNaN(x) || Double.isNaN(a) || Double.isNaN(b) || a <= 0.0 || b <= 0.0)
            return Double.NaN;
        if (x <= 0.0) return 0.0;
        if (x >= 1.0) return 1.0;
        return Beta.regularizedBeta(x, a, b);
    }

    /**
     * Gamma CDF with shape a and scale 1, the regularized incomplete gamma function P(a, x).
     */
    public static double gamma(double x, double a) {
        if (Double.isNaN(x) || Double.isNaN(a) || a <= 0.0) return Double.NaN;
        if (x <= 0.0) return 0.0;
        return Gamma.regularizedGammaP(a, x);
    }

    /**
     * Noncentral chi-squared CDF: Poisson(lambda/2) weights times central chi-squared CDFs with
     * df + 2j degrees of freedom.
     */
    public static double noncentralchi(double x, double df, double lambda) {
        if (Double.isNaN(x) || Double.isNaN(df) || Double.isNaN(lambda) || df <= 0.0 || lambda < 0.0)
            return Double.NaN;
        if (x <= 0.0) return 0.0;
        if (lambda == 0.0) return chi(x, df);
        final double halfX = 0.5 * x;
        return poissonMixture(0.5 * lambda, new Term() {
            public double at(int j) {
                return Gamma.regularizedGammaP(0.5 * df + j, halfX);
            }
        });
    }

    /**
     * Noncentral F CDF: Poisson(lambda/2) weights times I_y(df1/2 + j, df2/2), y =
     * df1·f/(df1·f + df2).
     */
    public static double noncentralF(double f, double df1, double df2, double lambda) {
        if (Double.isNaN(f) || Double.isNaN(df1) || Double.isNaN(df2) || Double.isNaN(lambda)
                || df1 <= 0.0 || df2 <= 0.0 || lambda < 0.0)
            return Double.NaN;
        if (f <= 0.0) return 0.0;
        if (Double.isInfinite(f)) return 1.0;
        final double y = df1 * f / (df1 * f + df2);
        if (lambda == 0.0) return Beta.regularizedBeta(y, 0.5 * df1, 0.5 * df2);
        return poissonMixture(0.5 * lambda, new Term() {
            public double at(int j) {
                return Beta.regularizedBeta(y, 0.5 * df1 + j, 0.5 * df2);
            }
        });
    }

    /** One term of a Poisson mixture series, a CDF value in [0, 1]. */
    private interface Term {
        double at(int j);
    }

    /**
     * Sum over j of e^-mu mu^j / j! times term.at(j), from the Poisson mode outward in both
     * directions until the remaining weight is negligible.
     */
    private static double poissonMixture(double mu, Term term) {
        int mode = (int) Math.floor(mu);
        double logMu = Math.log(mu);
        double sum = 0.0;
        double weightSum = 0.0;
        for (int j = mode; j >= 0; j--) {
            double w = Math.exp(-mu + j * logMu - Gamma.logGamma(j + 1.0));
            sum += w * term.at(j);
            weightSum += w;
            if (w < EPSILON * weightSum) break;
        }
        for (int j = mode + 1;; j++) {
            double w = Math.exp(-mu + j * logMu - Gamma.logGamma(j + 1.0));
            double t = term.at(j);
            sum += w * t;
            weightSum += w;
            // The terms fall with j, so the rest of the series is below its weight.
            if (w * t < EPSILON * sum || w < EPSILON * weightSum || j > mode + 100000) break;
        }
        return Math.min(1.0, sum);
    }

    /**
     * Noncentral Student's t CDF with df degrees of freedom and noncentrality delta, by the series
     * in incomplete beta functions (Lenth 1989); negative t by reflection.
     */
    public static double noncentralstudentsT(double t, int df, double delta) {
        if (Double.isNaN(t) || Double.isNaN(delta) || df <= 0) return Double.NaN;
        if (Double.isInfinite(t)) return (t > 0.0) ? 1.0 : 0.0;
        boolean negative = t < 0.0;
        double tt = negative ? -t : t;
        double del = negative ? -delta : delta;
        double result = 0.0;
        double x = tt * tt / (tt * tt + df);
        if (x > 0.0) {
            double lambda = del * del;
            double p = 0.5 * Math.exp(-0.5 * lambda);
            double q = Math.sqrt(2.0 / Math.PI) * p * del;
            double s = 0.5 - p;
            double a = 0.5;
            double b = 0.5 * df;
            double rxb = Math.pow(1.0 - x, b);
            double albeta = 0.5 * Math.log(Math.PI) + Gamma.logGamma(b) - Gamma.logGamma(0.5 + b);
            double xodd = Beta.regularizedBeta(x, a, b);
            double godd = 2.0 * rxb * Math.exp(a * Math.log(x) - albeta);
            double xeven = 1.0 - rxb;
            double geven = b * x * rxb;
            result = p * xodd + q * xeven;
            for (int en = 1; en <= 10000; en++) {
                a += 1.0;
                xodd -= godd;
                xeven -= geven;
                godd *= x * (a + b - 1.0) / a;
                geven *= x * (a + b - 0.5) / (a + 0.5);
                p *= lambda / (2.0 * en);
                q *= lambda / (2.0 * en + 1.0);
                s -= p;
                result += p * xodd + q * xeven;
                if (Math.abs(2.0 * s * (xodd - godd)) <= EPSILON && en > lambda) break;
            }
        }
        result += normal(-del);
        result = Math.max(0.0, Math.min(1.0, result));
        return negative ? 1.0 - result : result;
    }

    /**
     * Probability that a Poisson variable with mean theta equals k.
     */
    public static double poissonProb(int k, double theta) {
        return Pdf.poisson(k, theta);
    }

    /**
     * Poisson CDF, P(X &le; k) for mean theta.
     */
    public static double poisson(int k, double theta) {
        if (Double.isNaN(theta) || theta <= 0.0) return Double.NaN;
        if (k < 0) return 0.0;
        return Gamma.regularizedGammaQ(k + 1.0, theta);
    }

    /**
     * Hypergeometric probability of k special items in a sample of n drawn from a population of
     * L holding m special items.
     */
    public static double hypergeometricProb(int k, int n, int m, int L) {
        return Pdf.hypergeometric(k, n, m, L);
    }

    /**
     * Empirical CDF of x[0..n-1] at each x[j]: the number of values at or below x[j] over n + 1,
     * which keeps every value strictly inside (0, 1).
     */
    public static void empiricalCdf(int n, double[] x, double[] out) {
        for (int j = 0; j < n; j++) {
            int count = 0;
            for (int i = 0; i < n; i++) {
                if (x[i] <= x[j]) count++;
            }
            out[j] = count / (n + 1.0);
        }
    }
}
