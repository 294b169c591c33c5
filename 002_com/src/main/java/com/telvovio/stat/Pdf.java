package com.telvovio.stat;

import com.telvovio.IMSLException;
import com.telvovio.Messages;
import com.telvovio.math.Sfun;

/**
 * Calculates Probability Density Functions.
 * 
 */
public final class Pdf {

    /**
     * Only static methods, so no instances.
     */
    private Pdf() {
    }

    private final static int check = Messages.check(0);

    /*
     * Tiny values for convergence of infinite series
     */
    static private final double EPSILON_SMALL = 1.1102230246252e-16;

    static private final double EPSILON_LARGE = 2.2204460492503e-16;

    /**
     * Log of n choose i, computed via logGamma so large n does not overflow a factorial. Example:
     * n=5, i=2 gives log 10.
     */
    private static double logCombination(int n, int i) {
        return Sfun.logGamma(n + 1) - Sfun.logGamma(i + 1) - Sfun.logGamma(n - i + 1);
    }

    /**
     * Calculates probability density function (PDF) for the noncentral beta
     * distribution.
     * 
     * @param x
     *            A <code>double</code> scalar specifying a point at which the
     *            PDF is to be evaluated.
     * @param a
     *            A <code>double</code> scalar specifying the first parameter of
     *            the beta distribution.
     * @param b
     *            A <code>double</code> scalar specifying the second parameter
     *            of the beta distribution.
     * @param lambda
     *            A <code>double</code> scalar specifying the non-centrality
     *            parameter.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at x.
     *         <p>
     *         Parameters a, b must be positive and {@code lambda} must be
     *         non-negative.
     */
    static public double noncentralBeta(double x, double a, double b, double lambda) {
        if (Double.isNaN(x) || Double.isNaN(a) || Double.isNaN(b) || Double.isNaN(lambda))
            return Double.NaN;

        if (b <= 0.0 || a <= 0.0 || lambda < 0.0) {
            return Double.NaN;
        }

        double logTiny = Math.log(1e-300);

        if (x < 0.0) {
            return Double.NaN;
        } else if (x == 0.0) {
            if (a < 1.0) {
                return Double.POSITIVE_INFINITY;
            } else if (a == 1.0) {
                // Treat the density as 0 once its log falls below log(1e-300).
                if (-0.5 * lambda + Math.log(b) < logTiny)
                    return 0.0;
                else
                    return b * Math.exp(-0.5 * lambda);
            } else {
                return 0.0;
            }
        } else if (x > 1.0) {
            return Double.NaN;
        } else if (1.0 - x < 1.1102230246252e-14) {
            // x is treated as 1.0
            if (b < 1.0) {
                return Double.POSITIVE_INFINITY;
            } else if (b == 1.0) {
                return a + 0.5 * lambda;
            } else {
                return 0.0;
            }
        } else {
            // This maps x in (0,1) to an F variate with 2a and 2b degrees of freedom. The factor
            // (b+af)^2/(ab) is 1/(dx/df). Example: a=b=1, x=0.5 gives f=1 and a factor of 4.
            double f = (b / a) * (x / (1.0 - x));
            return (Math.pow((b + a * f), 2) / (a * b)) * noncentralF(f, 2.0 * a, 2.0 * b, lambda);
        }

    }

    /**
     * Calculates probability density function (PDF) for the binomial distribution.
     * 
     * @param x
     *            An <code>int</code> scalar specifying a point at which the PDF
     *            is to be evaluated.
     * @param n
     *            An <code>int</code> scalar specifying the first parameter of
     *            the binomial distribution, the sample size, a positive value.
     * @param p
     *            A <code>double</code> scalar specifying the second parameter
     *            of the binomial distribution, the probability of success on a
     *            trial.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at x.
     *         <p>
     *         Parameter p must be between 0.0 and 1.0.
     */
    static public double binomial(int x, int n, double p) {
        if (n <= 0 || p > 1.0 || p < 0.0 || x < 0 || x > n || Double.isNaN(p)) {
            return Double.NaN;
        } else if (p == 1.0 || p == 0.0) {
            return (p == 1.0 ? x == n : x == 0) ? 1.0 : 0.0;
        } else
            return Math.exp(logCombination(n, x) + x * Math.log(p) + (n - x) * Math.log(1.0 - p));
    }

    /**
     * Calculates probability density function (PDF) for the Poisson distribution.
     * 
     * @param x
     *            An <code>int</code> scalar specifying a point at which the PDF
     *            is to be evaluated.
     * @param mu
     *            A <code>double</code> scalar specifying the mean of the
     *            distribution.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at x.
     *         <p>
     *         Parameter {@code mu} must be greater than 0.0 for this
     *         function to produce a meaningful result.
     */
    static public double poisson(int x, double mu) {
        // This is e^-mu mu^x / x!, done in logs to keep large x and mu finite.
        return Math.exp(-mu + x * Math.log(mu) - Sfun.logGamma(x + 1));
    }

    /**
     * Calculates probability density function (PDF) for the beta distribution.
     * 
     * @param x
     *            A <code>double</code> scalar point at which the PDF of the
     *            distribution is evaluated.
     * @param a
     *            A <code>double</code> scalar specifying a positive parameter
     *            of the beta distribution.
     * @param b
     *            A <code>double</code> scalar specifying a positive parameter
     *            of the beta distribution.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at {@code x}.
     *         <p>
     *         Parameters {@code a}, {@code b} must be positive and {@code x}
     *         must lie strictly between 0.0 and 1.0.
     */
    static public double beta(double x, double a, double b) {
        if (a <= 0.0 || b <= 0.0 || x <= 0.0 || x >= 1.0) {
            return Double.NaN;
        }
        // The interval is open at both ends, since the powers can be infinite there. Example:
        // a=b=2, x=0.5 gives 6 * 0.5 * 0.5 = 1.5.
        return 1.0 / Sfun.beta(a, b) * Math.pow((1.0 - x), (b - 1.0)) * Math.pow(x, (a - 1.0));
    }

    /**
     * Calculates probability density function for the F-distribution.
     * 
     * @param x
     *            A <code>double</code> scalar value specifying a point at which
     *            the PDF is to be evaluated.
     * @param dfNum
     *            A <code>double</code> scalar value specifying the number of
     *            degrees of freedom in the sample variance the numerator.
     * @param dfDen
     *            A <code>double</code> scalar value specifying the number of
     *            degrees of freedom in the sample variance the denominator.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at x.
     *         <p>
     *         Parameter {@code dfNum} must be greater than 0, as should {@code dfDen}; otherwise returned result is NaN.
     */
    public static double F(double x, double dfNum, double dfDen) {
        if (Double.isNaN(x) || Double.isNaN(dfNum) || Double.isNaN(dfDen) || dfNum <= 0 || dfDen <= 0) {
            return Double.NaN;
        }
        if (x <= 0.0)
            return 0.0;
        double pw = 0.5 * dfNum;
        double qw = 0.5 * dfDen;
        double u = pw / qw;
        double w = Sfun.beta(pw, qw);
        double v = u * x;
        // Example: dfNum=dfDen=2, x=1 gives v=1 and B(1,1)=1, so 1 * (1/2) * (1/2) = 0.25.
        return 1.0 / (x * w) * Math.pow(v / (1 + v), pw) * Math.pow(1 + v, -qw);
    }

    /**
     * Calculates probability density function for the hypergeometric
     * distribution.
     * 
     * @param x
     *            An <code>int</code> scalar specifying a point at which the PDF
     *            is to be evaluated.
     * @param n
     *            An <code>int</code> scalar specifying the sample size.
     * @param m
     *            An <code>int</code> scalar specifying the number of special
     *            items in the population.
     * @param t
     *            An <code>int</code> scalar specifying the population size.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at x.
     */
    static public double hypergeometric(int x, int n, int m, int t) {

        if (n < 0 || n > t || m < 0 || m > t || t < 0)
            return Double.NaN;

        if (x < 0)
            return 0.0;

        // The sample must contain at least n-(t-m) special items, so smaller x is outside the
        // support. Example: t=10, m=4, n=8 gives a minimum of 2.
        int m2 = n - t + m;
        if (m2 < 0)
            m2 = 0;
        if (x < m2)
            return 0.0;

        // Computed in log space as C(m,x)C(t-m,n-x)/C(t,n) so large populations do not overflow.
        return Math.exp(logCombination(m, x) + logCombination(t - m, n - x) - logCombination(t, n));
    }

    /**
     * Calculates probability density function for the gamma distribution.
     * 
     * @param x
     *            A <code>double</code> scalar value specifying a point at which
     *            the PDF is to be evaluated.
     * @param a
     *            A <code>double</code> scalar value specifying a positive
     *            parameter of the gamma distribution.
     * @param b
     *            A <code>double</code> scalar value specifying a positive
     *            parameter of the gamma distribution.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at x.
     *         <p>
     *         Parameters a, b must be positive and x must be positive.
     */
    static public double gamma(double x, double a, double b) {
        if (a <= 0.0 || b <= 0.0 || x <= 0.0) {
            return Double.NaN;
        }

        // b is a scale, so the mean is a*b.
        return 1.0 / (Math.pow(b, a) * Sfun.gamma(a)) * Math.pow(x, a - 1.0) * Math.exp(-(x / b));
    }

    /**
     * Calculates probability density function for the exponential distribution.
     * 
     * @param x
     *            A <code>double</code> scalar value specifying a point at which
     *            the PDF is to be evaluated.
     * @param b
     *            A <code>double</code> scalar value specifying the scaling
     *            parameter.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at x.
     *         <p>
     *         Parameter {@code b} must be positive.
     */
    static public double exponential(double x, double b) {
        if (Double.isNaN(b) || Double.isNaN(x)) {
            return Double.NaN;
        }

        if (b <= 0.0) {
            return Double.NaN;
        }

        // A gamma with shape 1, so x <= 0, including x = 0, returns NaN from gamma.
        return gamma(x, 1.0, b);
    }

    /**
     * Calculates probability density function for the normal distribution.
     * 
     * @param x
     *            A <code>double</code> scalar value specifying a point at which
     *            the PDF is to be evaluated.
     * @param mu
     *            A <code>double</code> scalar value specifying the mean of the
     *            distribution.
     * @param sigma
     *            A <code>double</code> scalar value specifying a positive
     *            standard deviation of the distribution.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at x.
     */
    static public double normal(double x, double mu, double sigma) {
        // Shortcut for the standard normal. Example: x=0 gives 1/sqrt(2*pi), about 0.3989.
        if (mu == 0 && sigma == 1.0)
            return 1.0 / Math.sqrt(2 * Math.PI) * Math.pow(Math.E, -0.5 * x * x);
        else {
            double dev = x - mu;
            return Math.exp(-0.5 * (dev * dev / (sigma * sigma))) / (sigma * Math.sqrt(2 * Math.PI));
        }
    }

    /**
     * Calculates probability density function for the chi-distribution.
     * 
     * @param x
     *            A <code>double</code> scalar value specifying a point at which
     *            the PDF is to be evaluated.
     * @param df
     *            A <code>double</code> scalar value specifying the number of
     *            degrees of freedom.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at x.
     *         <p>
     *         Parameter {@code df} must be positive.
     */
    static public double chi(double x, double df) {
        if (Double.isNaN(x) || Double.isNaN(df)) {
            return Double.NaN;
        }

        if (df <= 0.0) {
            return Double.NaN;
        }

        if (x <= 0.0) {
            return Double.NaN;
        }

        // A gamma with shape df/2 and scale 2. x <= 0 is rejected before the call.
        return gamma(x, df / 2.0, 2.0);
    }

    /**
     * Calculates probability density function (PDF) for the noncentral
     * chi-squared distribution.
     * 
     * @param x
     *            A <code>double</code> scalar specifying a point at which the
     *            PDF is to be evaluated.
     * @param n
     *            A <code>double</code> scalar specifying the first parameter of
     *            the chi-squared distribution, the degrees of freedom.
     * @param lambda
     *            A <code>double</code> scalar specifying the second parameter,
     *            the non-centrality parameter, of the chi-squared distribution.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at x.
     *         <p>
     *         Parameter {@code n} must be positive and {@code lambda} must be non-negative.
     */
    static public double noncentralChi(double x, double n, double lambda) {
        long itmax = 100000;

        if (Double.isNaN(x) || Double.isNaN(n) || Double.isNaN(lambda))
            return Double.NaN;

        if (n <= 0.0 || lambda < 0.0 || x < 0.0)
            return Double.NaN;

        if ((n < 2.0) && (x == 0.0))
            return Double.POSITIVE_INFINITY;

        if (x == 0.0)
            return 0.0;

        // too many terms would be needed to sum up the series
        if (Math.sqrt(lambda * x / 4.0) + itmax > 4.503599627370523E15)
            return Double.NaN;

        double tiny = 1e-300;
        double logTiny = Math.log(tiny);
        double logCutoff = Math.log(tiny);
        double sum = 0.0;

        if (lambda == 0.0) {
            if (n == 2.0 && x == 0.0)
                return 0.5;
            if (x <= 0.0)
                return sum;
            double p = 0.5 * n;
            double halfX = 0.5 * x;
            // Log of the central chi-squared density, (x/2)^p e^(-x/2)/(x Gamma(p)). Results are
            // capped at 1e+300 (infinity) and 1e-300 (0).
            double logtmp = -halfX + Math.log(halfX) * p - Math.log(x) - Sfun.logGamma(p);
            if (logtmp > -logTiny)
                return Double.POSITIVE_INFINITY;
            if (logtmp < logTiny)
                return sum;
            else
                return Math.exp(logtmp);
        }

        if (x == 0.0 && n == 2.0) {
            if (-0.5 * lambda >= logTiny)
                sum = 0.5 * Math.exp(-0.5 * lambda);
            return sum;
        }

        if (x > 0.0) {
            double eps = EPSILON_SMALL;
            double q = 0.25 * lambda * x;
            double logq = Math.log(q);
            double p = 0.5 * n;
            double h = p - 1.0;
            // Log of the prefactor shared by every term. Term k adds k*log(q) - logGamma(k+1) -
            // logGamma(p+k).
            double g = -0.5 * (x + lambda) + Math.log(0.5 * x) * p - Math.log(x);
            // index of the largest term of the series
            double kapmd = (Math.sqrt(h * h + 4.0 * q) - h) / 2.0 - 1.0;
            double kapFloor;
            // A negative peak index is clamped to 0 below, so only its sign matters here.
            if (kapmd < 0.0) {
                kapFloor = Math.floor(kapmd - 1.0);
            } else {
                kapFloor = Math.floor(kapmd);
            }
            double kap0 = kapFloor;
            if (kapFloor < 0.0)
                kap0 = 0.0;

            double kapu = kap0 + 1.0;
            double kapd = kap0 - 1.0;
            double lgam = Sfun.logGamma(p + kap0);
            double xl = g + (logq * kap0 - Sfun.logGamma(kap0 + 1.0) - lgam);
            double xlu = xl + logq - Math.log((p + kap0) * kapu);
            double xld = 0.0;

            // If the next term up is larger than the one at kap0, the peak is one higher, so shift
            // the start up by one. The old term then becomes the first downward neighbour.
            if (kapFloor >= 0.0 && xlu > xl) {
                double k = kapu;
                kapu = k + 1.0;
                kapd = k - 1.0;
                xld = xl;
                xl = xlu;
                xlu = xl + logq - Math.log((p + k) * kapu);
            } else if (kapd >= 0.0) {
                xld = xl + Math.log((p + kapd) * kap0) - logq;
            }

            // The largest term alone already exceeds 1e+300.
            if (xl > -logTiny) {
                return Double.POSITIVE_INFINITY;
            }

            // sum outward from the largest term in both directions
            for (long iterw = 1; iterw <= itmax; iterw++) {
                if (xl < logCutoff)
                    return sum;
                double prev = sum;
                double term = Math.exp(xl);
                // This tests log(prev + term) against -log(1e-300), about 690.8, so overflow is
                // detected before the addition is made. The test is skipped on the first pass
                // because prev is still 0 and its log would be -infinity.
                if (iterw > 1 && Math.log(prev) + Math.log(1.0 + term / prev) > -logTiny)
                    return Double.POSITIVE_INFINITY;
                sum = prev + term;
                if ((term / sum) <= eps) {
                    return sum;
                }

                // Step down only while a downward index exists and its term is at least the upward
                // one. Otherwise step up, which is also the only direction left once the index
                // reaches 0.
                if (!(kapd < 0.0) && !(xlu > xld)) {
                    double k = kapd;
                    kapd = k - 1.0;
                    xl = xld;
                    xld = xl + Math.log((p + kapd) * k) - logq;
                } else {
                    double k = kapu;
                    kapu = k + 1.0;
                    xl = xlu;
                    xlu = xl + logq - Math.log((p + k) * kapu);
                }
            }
        }

        return sum;

    }

    /**
     * Calculates probability density function for the Student's T distribution.
     * 
     * @param x
     *            A <code>double</code> scalar value specifying a point at which
     *            the PDF is to be evaluated.
     * @param df
     *            A <code>double</code> scalar value specifying the number of
     *            degrees of freedom.
     * @param lamb
     *            A <code>double</code> scalar value specifying the
     *            non-centrality parameter.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at x.
     *         <p>
     *         Parameter {@code df} must be positive. Parameter {@code lamb} must be non-negative.
     *         <p>
     *         See {@link com.telvovio.stat.Pdf.AltSeriesAccuracyLossException AltSeriesAccuracyLossException} for accuracy information.
     * @throws AltSeriesAccuracyLossException
     *             if the accuracy of the alternating series is lost due to a
     *             combination of large values of {@code x}, {@code lamb},
     *             and {@code df}.
     */
    static public double noncentralStudentsT(double x, double df, double lamb) throws AltSeriesAccuracyLossException {
        long nl = 5;
        double result = 0.0;

        if (Double.isNaN(x) || Double.isNaN(df) || Double.isNaN(lamb))
            return Double.NaN;

        if (df <= 0.0) {
            return Double.NaN;
        }

        long itmax = 100000 / 2;
        double LOGTINY = Math.log(1e-300);
        double halfDf = 0.5 * df;
        double halfDfPlus = halfDf + 0.5;
        double xsq = x * x;
        double c = Sfun.logGamma(halfDfPlus) - 0.5 * Math.log(df * Math.PI) - Sfun.logGamma(halfDf);
        // nl is always 5, so the nl tests here and below are always true.
        if ((lamb == 0.0) && (nl != 1)) {
            if (x != 0.0) {
                // This is the central Student's t density in log form: c minus (df+1)/2 times
                // log(1+x^2/df).
                c += -halfDfPlus * Math.log(1.0 + xsq / df);
            }
            if (c > -LOGTINY)
                return Double.POSITIVE_INFINITY;
            else
                return Math.exp(c);
        }

        if ((x == 0.0) && (nl != 1)) {
            return Math.exp(c + -0.5 * lamb * lamb);
        }

        double eps = EPSILON_SMALL;
        double epsSqrt = Math.pow(eps, 0.5);

        if (nl == 5) {
            // Adding one to a double this large no longer changes it reliably, so the series is
            // abandoned and 0 is returned.
            if (lamb * lamb + itmax > 4.503599627370523E15)
                return 0.0;
            double g = halfDf * Math.log(df) - 0.5 * ((lamb * lamb) + Math.log(Math.PI)) - Sfun.logGamma(halfDf)
                    - halfDfPlus * Math.log(df + xsq);

            double phi = (lamb * lamb) * xsq / (df + xsq);
            // x and lamb are both nonzero here, so r is exactly +1 or -1. With -1, the odd terms
            // carry a minus sign and the series alternates.
            double r = lamb * x / Math.abs(lamb * x);
            // Approximate index of the largest term of the combined series. Terms follow
            // t(k+2)/t(k) = phi(df+k+1)/((k+2)(k+1)).
            double tsqpn = 0.5 * ((phi - 3.0) + Math.sqrt((Math.pow(phi - 1.0, 2.0)) + 4.0 * phi * df));

            double kapFloor;
            if (tsqpn < 0.0) {
                kapFloor = Math.floor(tsqpn - 1.0);
            } else {
                kapFloor = Math.floor(tsqpn);
            }

            double k1 = kapFloor;
            if (kapFloor < 0.0) {
                k1 = 0.0;
            } else {
                // start from an even index
                long il = (long) k1;
                if (il - (il / 2) * 2 > 0)
                    k1 = k1 + 1.0;
            }
            double k2 = k1 + 1.0;

            double lt1 = g + (Sfun.logGamma(0.5 * (df + 1.0 + k1)) + 0.5 * k1 * Math.log(2.0 * phi)
                    - Sfun.logGamma(k1 + 1.0));
            if (lt1 < LOGTINY)
                return 0.0;

            double lt2 = g + (Sfun.logGamma(0.5 * (df + 1.0 + k2)) + 0.5 * k2 * Math.log(2.0 * phi)
                    - Sfun.logGamma(k2 + 1.0));
            if (lt2 < LOGTINY)
                return 0.0;

            if (lt1 > -LOGTINY || lt2 > -LOGTINY)
                return Double.POSITIVE_INFINITY;

            double term1 = Math.exp(lt1);
            double term2 = r * Math.exp(lt2);
            double ku1 = k1 + 2.0;
            double tu1 = term1 * phi * (df + k1 + 1.0) / ((k1 + 2.0) * (k1 + 1.0));
            double ku2 = k2 + 2.0;
            double tu2 = term2 * phi * (df + k2 + 1.0) / ((k2 + 2.0) * (k2 + 1.0));
            double kd1 = k1 - 2.0;
            double td1 = 0.0;
            double kd2 = k2 - 2.0;
            double td2 = 0.0;
            // The downward ratios are t(k-2)/t(k) = k(k-1)/(phi(df+k-1)). They exist only when k1
            // >= 2; otherwise they stay 0 so the walk goes upward.
            if (kd1 >= 0.0) {
                td1 = term1 * k1 * (k1 - 1.0) / (phi * (df + k1 - 1.0));
                td2 = term2 * k2 * (k2 - 1.0) / (phi * (df + k2 - 1.0));
            }

            result = 0.0;
            double sum1 = 0.0;
            double sum2 = 0.0;
            for (long iterw = 1; iterw <= itmax; iterw++) {
                double pair = term1 + term2;
                result += pair;
                double rel;
                if (r > 0.0) {
                    rel = Math.abs(pair / result);
                } else {
                    // alternating series: track both partial sums
                    sum1 += term1;
                    sum2 += term2;
                    rel = Math.abs(term1 / sum1);
                    double rel2 = Math.abs(term2 / sum2);
                    if (rel2 > rel)
                        rel = rel2;
                }

                if (rel < eps) {
                    if (r < 0.0) {
                        result = sum1 + sum2;
                        // epsSqrt is about 1.05e-8. A total smaller than that fraction of the even
                        // sum means cancellation has wiped out about half the significant digits,
                        // so the result is refused.
                        if ((Math.abs(result / sum1)) / epsSqrt < 1.0)
                            throw new AltSeriesAccuracyLossException("Pdf.noncentralStudentsT.AltSeriesAccuracyLoss",
                                    null);
                    }
                    return result;
                }

                // Stepping direction is decided by the even-index stream alone, and the odd stream
                // moves in lockstep so term1 and term2 stay a matched pair (k, k+1). Once kd1
                // drops below zero, the walk only goes upward.
                if (!(kd1 < 0.0) && !(Math.abs(tu1) > Math.abs(td1))) {
                    double k = kd1;
                    term1 = td1;
                    kd1 = k - 2.0;
                    td1 = term1 * k * (k - 1.0) / (phi * (df + k - 1.0));
                    k = kd2;
                    term2 = td2;
                    kd2 = k - 2.0;
                    td2 = term2 * k * (k - 1.0) / (phi * (df + k - 1.0));
                } else {
                    double k = ku1;
                    term1 = tu1;
                    ku1 = k + 2.0;
                    tu1 = term1 * phi * (df + k + 1.0) / ((k + 2.0) * (k + 1.0));
                    k = ku2;
                    term2 = tu2;
                    ku2 = k + 2.0;
                    tu2 = term2 * phi * (df + k + 1.0) / ((k + 2.0) * (k + 1.0));
                }
            }
        }

        return result;
    }

    /**
     * Calculates probability density function (PDF) for the noncentral
     * F-distribution.
     * <p>
     * 
     * @param x
     *            A <code>double</code> scalar specifying a point at which the
     *            PDF is to be evaluated.
     * @param n1
     *            A <code>double</code> scalar, positive, specifying the degrees
     *            of freedom for the numerator sum of squares.
     * @param n2
     *            A <code>double</code> scalar, positive, specifying the degrees
     *            of freedom for the denominator sum of squares.
     * @param lambda
     *            A <code>double</code> scalar, &gt;= 0.0, specifying the
     *            non-centrality parameter.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at x.
     *         <p>
     *         Parameters {@code n1}, {@code n2} must be positive and {@code lambda} must be non-negative.
     */
    static public double noncentralF(double x, double n1, double n2, double lambda) {
        long itmax = 100000;

        if (Double.isNaN(x) || Double.isNaN(n1) || Double.isNaN(n2) || Double.isNaN(lambda))
            return Double.NaN;

        double sum = 0.0;

        if (n2 <= 0.0 || n1 <= 0.0 || lambda < 0.0)
            return Double.NaN;

        if ((n1 < 2.0) && (x == 0.0))
            return Double.POSITIVE_INFINITY;

        if (x < 0.0)
            return 0.0;

        double p = 0.5 * n1;
        double q = 0.5 * n2;
        double pq = p + q;
        double midal = n2 + n1 * x;
        double midq = lambda * n1 * x / (2 * midal);
        // This is -infinity when lambda or x is 0. Both cases return below before logq is used.
        double logq = Math.log(midq);
        // index of the largest term of the series
        double kapmd = (2 * (midq - 1) - n1 + Math.sqrt(Math.pow((2 * (midq - 1) + n1), 2) + 8 * midq * n2)) / 4;

        double kapFloor;
        if (kapmd < 0.0) {
            kapFloor = Math.floor(kapmd - 1.0);
        } else {
            if (kapmd + itmax > 4.503599627370523E15)
                return Double.NaN;
            kapFloor = Math.floor(kapmd);
        }

        double tiny = 1e-300;
        double LOGTINY = Math.log(tiny);
        double logCutoff = Math.log(tiny);

        // With no noncentrality, the central F density is used directly.
        if (lambda == 0.0) {
            if (x == 0.0) {
                // At x=0 the density is 1 only when n1 is exactly 2. n1 below 2 returned infinity
                // above, and above 2 it is 0.
                if (n1 == 2.0)
                    sum = 1.0;
                return sum;
            }
            // Log of the central F density, computed in log space to avoid overflow of the gamma
            // functions and powers.
            double logtmp = p * Math.log(x * n1) + q * Math.log(n2) + Sfun.logGamma(pq) - Math.log(x) - (pq)
                    * Math.log(midal) - Sfun.logGamma(p) - Sfun.logGamma(q);
            if (logtmp > -LOGTINY)
                return Double.POSITIVE_INFINITY;
            if (logtmp < LOGTINY)
                return sum;
            else
                return Math.exp(logtmp);
        }

        if (x == 0.0) {
            // At x=0 only n1 == 2 gives a nonzero value, exp(-lambda/2), kept only if that is not
            // below 1e-300.
            if (n1 == 2.0 && (-0.5 * lambda) >= LOGTINY)
                sum = Math.exp(-0.5 * lambda);
            return sum;
        }

        double eps = EPSILON_SMALL;
        // Log of the prefactor shared by every term. Term k adds logGamma(pq+k) + k*log(midq) -
        // logGamma(k+1) - logGamma(p+k).
        double g = -0.5 * lambda + p * Math.log(n1 / midal) + q * Math.log(n2 / midal) + (p - 1) * Math.log(x)
                - Sfun.logGamma(q);
        double kapk = kapFloor;
        if (kapFloor < 0.0) {
            kapk = 0.0;
        }
        double kapu = kapk + 1.0;
        double kapd = kapk - 1.0;
        double xl = g + (Sfun.logGamma(pq + kapk) + kapk * Math.log(midq) - Sfun.logGamma(kapu) - Sfun
                .logGamma(p + kapk));
        double xlu = xl + (logq + Math.log(n2 + n1 + 2.0 * kapk) - Math.log(kapu) - Math.log(n1 + 2.0 * kapk));
        double xld = 0.0;

        if (kapFloor >= 0.0 && xlu > xl) {
            double k = kapu;
            kapu = k + 1.0;
            kapd = k - 1.0;
            xld = xl;
            xl = xlu;
            xlu = xl + (logq + Math.log(n2 + n1 + 2.0 * k) - Math.log(kapu) - Math.log(n1 + 2.0 * k));
        } else if (kapd >= 0.0) {
            xld = xl - (logq + Math.log(n2 + n1 + 2.0 * kapd) - Math.log(kapk) - Math.log(n1 + 2.0 * kapd));
        }

        if (xl > -LOGTINY)
            return Double.POSITIVE_INFINITY;

        // sum outward from the largest term in both directions
        for (long iterw = 1; iterw <= itmax; iterw++) {
            if (xl < logCutoff)
                return sum;
            double prev = sum;
            double term = Math.exp(xl);
            if (iterw > 1 && Math.log(prev) + Math.log(1.0 + term / prev) > -LOGTINY)
                return Double.POSITIVE_INFINITY;
            sum = prev + term;
            if ((term / sum) <= eps)
                return sum;
            // Same outward walk as noncentralChi: take the larger neighbour and go down only while
            // the index is non-negative.
            if (!(kapd < 0.0) && !(xlu > xld)) {
                double k = kapd;
                kapd = k - 1.0;
                xl = xld;
                xld = xl - (logq + Math.log(n2 + n1 + 2.0 * kapd) - Math.log(k) - Math.log(n1 + 2.0 * kapd));
            } else {
                double k = kapu;
                kapu = k + 1.0;
                xl = xlu;
                xlu = xl + (logq + Math.log(n2 + n1 + 2.0 * k) - Math.log(kapu) - Math.log(n1 + 2.0 * k));
            }
        }

        return sum;

    }

    /**
     * Calculates probability density function for the Weibull distribution.
     * 
     * @param x
     *            A <code>double</code> scalar specifying a point at which the
     *            PDF is to be evaluated.
     * @param gamma
     *            A <code>double</code> scalar specifying the shape parameter of
     *            the Weibull distribution.
     * @param delta
     *            A <code>double</code> scalar specifying the scale parameter of
     *            the Weibull distribution.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at x.
     *         <p>
     *         Parameters {@code gamma}, {@code delta} must be
     *         positive and {@code x} must be non-negative.
     */
    static public double Weibull(double x, double gamma, double delta) {
        if (x < 0.0)
            return Double.NaN;
        if (gamma <= 0.0 || delta <= 0.0)
            return Double.NaN;
        // When x=0 and gamma<1, pow(0, negative) gives positive infinity.
        return (gamma / delta) * Math.pow(x / delta, gamma - 1.0) * Math.exp(-Math.pow(x / delta, gamma));
    }

    /**
     * Calculates probability density function for the log-normal distribution.
     * 
     * @param x
     *            A <code>double</code> scalar specifying a point at which the
     *            PDF is to be evaluated.
     * @param mu
     *            A <code>double</code> scalar specifying the scale parameter of
     *            the lognormal distribution.
     * @param sigma
     *            A <code>double</code> scalar specifying the shape parameter of
     *            the lognormal distribution.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at x.
     *         <p>
     *         Parameters must obey {@code x} &gt;= 0.0 and {@code sigma} &gt; 0.0
     */
    static public double logNormal(double x, double mu, double sigma) {
        if (sigma <= 0.0)
            return Double.NaN;
        if (x < 0.0) {
            return Double.NaN;
        }
        // With tmp = 1/(sqrt(2)*sigma), the exponent below is -(ln x - mu)^2/(2 sigma^2).
        double tmp = 1 / (Math.sqrt(2.0) * sigma);
        double sigterm = 1 / Math.sqrt(2.0 * Math.PI);
        // log(0) is -infinity, so x=0 is answered directly.
        if (x == 0.0)
            return 0.0;
        else {
            return (sigterm / (x * sigma)) * Math.exp(-Math.pow((Math.log(x) - mu) * tmp, 2.0));
        }
    }

    /**
     * Calculates probability density function for the extreme value (Gumbel)
     * distribution.
     * 
     * @param x
     *            A <code>double</code> scalar specifying a point at which the
     *            PDF is to be evaluated.
     * @param a
     *            A <code>double</code> scalar specifying the location parameter
     *            of the extreme value distribution.
     * @param b
     *            A <code>double</code> scalar specifying the scale parameter of
     *            the extreme value distribution.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at x.
     *         <p>
     *         Parameter {@code b} must be positive or the returned result will be NaN.
     */
    static public double extremeValue(double x, double a, double b) {
        if (Double.isNaN(a) || Double.isNaN(b) || Double.isNaN(x))
            return Double.NaN;
        if (b <= 0.0)
            return Double.NaN;

        // the pdf
        double z = Math.exp((x - a) / b);
        double f = z * Math.exp(-z);
        f = f / b;
        return f;
    }

    /**
     * Calculates probability density function for the Rayleigh distribution.
     * 
     * @param x
     *            A <code>double</code> scalar specifying a point at which the
     *            PDF is to be evaluated.
     * @param b
     *            A <code>double</code> scalar specifying the parameter of the
     *            Rayleigh distribution.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at {@code x}.
     *         <p>
     *         Parameter {@code b} must be positive and {@code x} must be non-negative.
     */
    static public double Rayleigh(double x, double b) {
        if (x < 0.0)
            return Double.NaN;
        if (b <= 0.0)
            return Double.NaN;

        if (x == 0.0)
            return 0.0;
        else
            return Weibull(x, 2.0, Math.sqrt(2.0) * b);
    }

    /**
     * Calculates probability density function for the discrete uniform
     * distribution.
     * 
     * @param x
     *            An <code>int</code> scalar specifying a point at which the PDF
     *            is to be evaluated.
     * @param n
     *            An <code>int</code> scalar specifying the number of discrete
     *            values of the uniform distribution.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at {@code x}.
     *         <p>
     *         Parameters {@code x}, {@code n} must be positive.
     */
    static public double discreteUniform(int x, int n) {
        if (x <= 0.0)
            return Double.NaN;
        if (n <= 0.0)
            return Double.NaN;
        // The support is 1..n, each with weight 1/n. Example: n=4 gives 0.25.
        if (x > n)
            return 0.0;
        else
            return 1.0 / (double) n;
    }

    /**
     * Calculates probability density function for the geometric distribution.
     * 
     * @param x
     *            An <code>int</code> scalar specifying a point at which the PDF
     *            is to be evaluated.
     * @param p
     *            A <code>double</code> scalar specifying the parameter of the
     *            geometric distribution.
     * @return A <code>double</code> scalar containing the PDF of the
     *         distribution evaluated at {@code x}.
     *         <p>
     *         Parameter {@code p} must be less than 1.0 and greater than 0.0; {@code x} must be non-negative.
     */
    static public double geometric(int x, double p) {
        if (p <= 0.0)
            return Double.NaN;
        if (p >= 1.0) {
            return Double.NaN;
        }
        if (x < 0.0)
            return Double.NaN;
        // At x=0 the exponent is 0, so the result is p.
        return p * Math.exp((double) x * Sfun.dlnrel(-p));
    }

    /**
     * Calculates the probability density function for the logistic distribution.
     * 
     * @param x
     *            A <code>double</code> value specifying a point at which the
     *            PDF is evaluated.
     * @param mu
     *            A <code>double</code> value specifying the location parameter
     *            of the logistic distribution.
     * @param s
     *            A <code>double</code> value specifying the scale parameter of
     *            the logistic distribution.
     * @return A <code>double</code> value specifying the PDF of the logistic
     *         distribution.
     *         <p>
     *         Parameter {@code s} must be positive or the returned result will be NaN.
     */
    static public double logistic(double x, double mu, double s) {
        if ((s <= 0.0) || Double.isNaN(s) || Double.isNaN(mu) || Double.isNaN(x))
            return Double.NaN;
        else {
            // At x=mu, z=1 and the density is 1/(4s).
            double z = Math.exp(-(x - mu) / s);
            return (z / (s * (1.0 + z) * (1.0 + z)));
        }
    }

    /**
     * Calculates the probability density function for the Pareto distribution.
     * 
     * @param x
     *            A <code>double</code> value specifying a point at which the
     *            PDF is to be evaluated.
     * @param a
     *            A <code>double</code> value specifying a scale parameter of
     *            the Pareto distribution.
     * @param b
     *            A <code>double</code> value specifying a shape parameter of
     *            the Pareto distribution.
     * @return A <code>double</code> value specifying the PDF of the Pareto
     *         distribution.
     *         <p>
     *         Parameters must obey {@code a}, {@code b} &gt; 0.0 and {@code x} &gt;= {@code a}; otherwise returned result is NaN.
     */
    static public double Pareto(double x, double a, double b) {
        if (Double.isNaN(b) || Double.isNaN(a) || Double.isNaN(x))
            return Double.NaN;
        if (a <= 0.0) {
            return Double.NaN;
        } else if (b <= 0.0) {
            return Double.NaN;
        } else if (x < a) {
            return Double.NaN;
        } else {
            // With infinite shape, all mass sits at x=a, which the general formula below cannot
            // evaluate.
            if (b == Double.POSITIVE_INFINITY) {
                if (x == a)
                    return Double.POSITIVE_INFINITY;
                else
                    return 0.0;
            }
            // Example: a=1, b=2, x=1 gives 2.
            double f = b * Math.pow(a, b) / Math.pow(x, b + 1.0);
            return f;
        }

    }

    /**
     * Exception thrown when it is determined that the accuracy of an alternating
     * series method will be lost due to large x or lambda.
     * 
     */
    public static class AltSeriesAccuracyLossException extends IMSLException {
        private static final long serialVersionUID = -5497503384035651323L;

        /**
         * Object constructor.
         * @param err
         *            Error message.
         */
        public AltSeriesAccuracyLossException(String err) {
            super(err);
        }


		/**
		 * Used by noncentralStudentsT with a message key and null arguments.
		 */
		public AltSeriesAccuracyLossException(String err, Object[] args) {
			super("com.telvovio.stat", err, args);
		}

    }

}
