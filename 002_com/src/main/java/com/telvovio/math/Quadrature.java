/*
 * Computes definite integrals of a user Function by adaptive bisection. The public eval orders the
 * limits and, when a limit is infinite, picks a change of variable that maps the range onto [0,1].
 * The private eval(lower, upper) then keeps halving the subinterval with the largest error
 * estimate, integrating each piece with doQuadRule and quadRule, which sample the integrand
 * through eval(t). The method order keeps subinterval slots ranked by error, and an
 * EpsilonAlgorithm object is fed the running total to produce extrapolated values. Tolerances and
 * the rule persist between calls, the transient fields are per-call scratch shared by these
 * methods, and the setters and eval are synchronized on the object.
 */
package com.telvovio.math;

import com.telvovio.Messages;

import java.io.Serializable;

/**
 * Integrates a real-valued, univariate Function <code>f</code> over finite or
 * infinite intervals.
 *
 */
public class Quadrature implements Serializable, Cloneable {
/**
 * A user supplies a univariate function to be integrated by implementing the
 * <code>Function</code> interface. This class must contain a definition of the
 * method <code>f</code> defined below.
 *
 * <pre>
 * public double f(double x) {
 *     &#160;
 * }
 * </pre>
 *
 */
    public interface Function {

/**
 * Function method to evaluate at <code>x</code>.
 *
 * @param x value at which to evaluate the function
 *
 * @return double
 */
        public double f(double x);
    }

    private static final long serialVersionUID = 4473825263205812500L;
    private static final int check = Messages.check(0);
    /**
     * Its square root, about 1.05e-8, is the default for both error requests, and it scales the
     * too-small-subinterval test in the bisection loop.
     */
    private static final double EPSILON_SMALL = 1.1102230246252e-16;
    /**
     * Absolute tolerance; the target used in eval is the larger of this and errorRelative times
     * the current estimate, e.g. 1e-8 and 1e-6 with an estimate of 50 give 5e-5.
     */
    private double errorAbsolute;
    private double errorRelative;
    /**
     * Holds the running sum of subinterval error estimates during refinement and the error
     * reported for the last call once eval returns.
     */
    private double errorEstimate;
    /**
     * Selects one of six table sets in doQuadRule; setRule accepts only 1 to 6.
     */
    private int rule;
    /**
     * Also sets the length of the per-call work arrays in the private eval.
     */
    private int maxSubintervals = 500;
    private boolean doExtrapolation = false;
    /**
     * Reset to 0 at the start of each integration; the loop sets 1 at the subinterval limit, 2 for
     * roundoff, 3 for repeated roundoff while extrapolating, 4 for a subinterval too narrow for
     * its position, 5 for stalled extrapolation and 6 for a doubtful extrapolated value.
     */
    private int errorStatus = 0;
    /**
     * The transient fields from here on are scratch for one integration and are not serialized;
     * result, resabs and resasc are written by each quadRule call and read right after it.
     */
    private transient double result;
    private transient double abserr;
    private transient double resabs;
    private transient double resasc;
    /**
     * maxerr is the zero-based slot to bisect next and errmax its error; both are shared by the
     * bisection loop and order.
     */
    private transient int maxerr;
    private transient double errmax;
    private transient int nres;
    /**
     * Function values at the left and right nodes of the latest quadRule call, kept for its resasc
     * sum; allocated at the length of the largest table so any rule fits.
     */
    private transient double[] fv1;
    private transient double[] fv2;
    /**
     * Recreated at the start of each private eval, so the two half-line integrations of a doubly
     * infinite range never share extrapolation history.
     */
    private transient EpsilonAlgorithm ea;
    private transient Function objectF;
    private static final int TRANSFORM_NONE = 0;
    private static final int TRANSFORM_POSITIVE_INFINITY = 1;
    private static final int TRANSFORM_NEGATIVE_INFINITY = 2;
    /**
     * 0 leaves the variable unchanged, while 1 and 2 select the maps eval(t) uses for an infinite
     * upper or lower limit; bound holds the finite end of that range.
     */
    private transient int transform;
    private transient double bound;
    /**
     * xgk lists abscissae on [0,1] in decreasing order ending with the center 0, wgk their
     * weights, and wg the Gauss weights for the nodes at odd positions of xgk, plus the center
     * when the xgk length is even. Rule 1's eight entries yield 15 function evaluations per
     * subinterval, rule 6's thirty-one yield 61.
     */
    private static final double[] xgk1 = {0.9914553711208126,
        0.9491079123427585, 0.8648644233597691,
        0.7415311855993945, 0.5860872354676911,
        0.4058451513773972, 0.20778495500789848,
        0.0};
    private static final double[] wgk1 = {0.022935322010529224,
        0.06309209262997856, 0.10479001032225019,
        0.14065325971552592, 0.1690047266392679,
        0.19035057806478542, 0.20443294007529889,
        0.20948214108472782};
    private static final double[] wg1 = {0.1294849661688697,
        0.27970539148927664, 0.3818300505051189,
        0.4179591836734694};
    private static final double[] xgk2 = {0.9956571630258081,
        0.9739065285171717, 0.9301574913557082,
        0.8650633666889845, 0.7808177265864169,
        0.6794095682990244, 0.5627571346686047,
        0.4333953941292472, 0.2943928627014602,
        0.14887433898163122, 0.0};
    private static final double[] wgk2 = {0.011694638867371874,
        0.032558162307964725, 0.054755896574351995,
        0.07503967481091996, 0.0931254545836976,
        0.10938715880229764, 0.12349197626206584,
        0.13470921731147334, 0.14277593857706009,
        0.14773910490133849, 0.1494455540029169};
    private static final double[] wg2 = {0.06667134430868814,
        0.1494513491505806, 0.21908636251598204,
        0.26926671930999635, 0.29552422471475287};
    private static final double[] xgk3 = {0.9980022986933971,
        0.9879925180204854, 0.9677390756791391,
        0.937273392400706, 0.8972645323440819,
        0.8482065834104272, 0.790418501442466,
        0.7244177313601701, 0.650996741297417,
        0.5709721726085388, 0.4850818636402397,
        0.3941513470775634, 0.29918000715316884,
        0.20119409399743451, 0.1011420669187175,
        0.0};
    private static final double[] wgk3 = {0.005377479872923349,
        0.015007947329316122, 0.02546084732671532,
        0.03534636079137585, 0.04458975132476488,
        0.05348152469092809, 0.06200956780067064,
        0.06985412131872826, 0.07684968075772038,
        0.08308050282313302, 0.08856444305621176,
        0.09312659817082532, 0.09664272698362368,
        0.09917359872179196, 0.10076984552387559,
        0.10133000701479154};
    private static final double[] wg3 = {0.03075324199611727,
        0.07036604748810812, 0.10715922046717194,
        0.13957067792615432, 0.16626920581699392,
        0.1861610000155622, 0.19843148532711158,
        0.2025782419255613};
    private static final double[] xgk4 = {0.9988590315882777,
        0.9931285991850949, 0.9815078774502503,
        0.9639719272779138, 0.9408226338317548,
        0.912234428251326, 0.878276811252282,
        0.8391169718222188, 0.7950414288375512,
        0.7463319064601508, 0.6932376563347514,
        0.636053680726515, 0.5751404468197103,
        0.5108670019508271, 0.4435931752387251,
        0.37370608871541955, 0.301627868114913,
        0.22778585114164507, 0.15260546524092267,
        0.07652652113349734, 0.0};
    private static final double[] wgk4 = {0.0030735837185205317,
        0.008600269855642943, 0.014626169256971253,
        0.020388373461266523, 0.02588213360495116,
        0.0312873067770328, 0.036600169758200796,
        0.041668873327973685, 0.04643482186749767,
        0.05094457392372869, 0.05519510534828599,
        0.05911140088063957, 0.06265323755478117,
        0.06583459713361842, 0.06864867292852161,
        0.07105442355344407, 0.07303069033278667,
        0.07458287540049918, 0.07570449768455667,
        0.07637786767208074, 0.07660071191799965};
    private static final double[] wg4 = {0.017614007139152118,
        0.04060142980038694, 0.06267204833410907,
        0.08327674157670475, 0.10193011981724044,
        0.11819453196151841, 0.13168863844917664,
        0.14209610931838204, 0.14917298647260374,
        0.15275338713072584};
    private static final double[] xgk5 = {0.9992621049926098,
        0.9955569697904981, 0.9880357945340772,
        0.9766639214595175, 0.9616149864258425,
        0.9429745712289743, 0.9207471152817016,
        0.8949919978782753, 0.8658470652932756,
        0.833442628760834, 0.7978737979985001,
        0.7592592630373576, 0.7177664068130843,
        0.6735663684734684, 0.6268100990103174,
        0.577662930241223, 0.5263252843347191,
        0.473002731445715, 0.4178853821930377,
        0.36117230580938786, 0.30308953893110785,
        0.24386688372098844, 0.1837189394210489,
        0.1228646926107104, 0.06154448300568508, 0.0};
    private static final double[] wgk5 = {0.001987383892330316,
        0.005561932135356714, 0.009473973386174152,
        0.013236229195571676, 0.0168478177091283,
        0.020435371145882834, 0.024009945606953215,
        0.02747531758785174, 0.030792300167387487,
        0.034002130274329335, 0.03711627148341554,
        0.04008382550403238, 0.04287284502017005,
        0.04550291304992179, 0.04798253713883671,
        0.05027767908071567, 0.05236288580640747,
        0.05425112988854549, 0.055950811220412316,
        0.057437116361567835, 0.058689680022394206,
        0.05972034032417406, 0.06053945537604586,
        0.061128509717053046, 0.061471189871425316,
        0.061580818067832936};
    private static final double[] wg5 = {0.011393798501026288,
        0.026354986615032137, 0.040939156701306316,
        0.054904695975835194, 0.06803833381235691,
        0.08014070033500102, 0.09102826198296365,
        0.10053594906705064, 0.10851962447426365,
        0.11485825914571164, 0.11945576353578477,
        0.12224244299031004, 0.12317605372671545};
    private static final double[] xgk6 = {0.9994844100504906,
        0.9968934840746495, 0.9916309968704046,
        0.9836681232797472, 0.9731163225011262,
        0.9600218649683075, 0.94437444474856,
        0.9262000474292743, 0.9055733076999078,
        0.8825605357920527, 0.8572052335460612,
        0.8295657623827684, 0.799727835821839,
        0.7677774321048262, 0.7337900624532268,
        0.6978504947933158, 0.6600610641266269,
        0.6205261829892429, 0.5793452358263617,
        0.5366241481420199, 0.49248046786177857,
        0.44703376953808915, 0.4004012548303944,
        0.3527047255308781, 0.30407320227362505,
        0.25463692616788985, 0.20452511668230988,
        0.15386991360858354, 0.10280693796673702,
        0.0514718425553177, 0.0};
    private static final double[] wgk6 = {0.0013890136986770077,
        0.003890461127099884, 0.0066307039159312926,
        0.009273279659517764, 0.011823015253496341,
        0.014369729507045804, 0.01692088918905327,
        0.019414141193942382, 0.021828035821609193,
        0.0241911620780806, 0.0265099548823331,
        0.02875404876504129, 0.030907257562387762,
        0.03298144705748372, 0.034979338028060025,
        0.03688236465182123, 0.038678945624727595,
        0.040374538951535956, 0.041969810215164244,
        0.04345253970135607, 0.04481480013316266,
        0.04605923827100699, 0.04718554656929915,
        0.04818586175708713, 0.04905543455502978,
        0.04979568342707421, 0.05040592140278235,
        0.05088179589874961, 0.051221547849258774,
        0.05142612853745902, 0.05149472942945157};
    private static final double[] wg6 = {0.007968192496166605,
        0.01846646831109096, 0.02878470788332337,
        0.03879919256962705, 0.04840267283059405,
        0.057493156217619065, 0.06597422988218049,
        0.0737559747377052, 0.08075589522942021,
        0.08689978720108298, 0.09212252223778612,
        0.09636873717464425, 0.09959342058679527,
        0.1017623897484055, 0.10285265289355884};
/**
 * Sets the absolute error requested for integration of the function.
 *
 * @param errorAbsolute absolute error request
 *
 */
    public synchronized void setAbsoluteError(final double errorAbsolute) {
        // Zero is accepted, leaving errorRelative alone to set the target.
        if (errorAbsolute < 0.) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "Negative",
                    new Object[] {"AbsoluteError", new Double(errorAbsolute)});
        }
        this.errorAbsolute = errorAbsolute;
    }

/**
 * Sets the relative error requested for integration of the function.
 *
 * @param errorRelative relative error request
 *
 */
    public synchronized void setRelativeError(final double errorRelative) {
        // The relative request must lie in [0,1]; if both requests are zero the target is zero,
        // which only a zero error estimate meets.
        if (errorRelative < 0. || errorRelative > 1.0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotInInterval",
                    new Object[] {"RelativeError", new Double(errorRelative), "[0,1]"});
        }
        this.errorRelative = errorRelative;
    }

/**
 * Sets the value of the <code>doExtrapolation</code> flag. By default this
 * flag is set to <code>false</code>. When set to <code>true</code> the
 * epsilon algorithm is used to extrapolate the sequence of approximations
 * to the integral from the start.
 *
 * @param doExtrapolation a boolean value
 *
 */
    public synchronized void setExtrapolation(final boolean doExtrapolation) {
        // Copied into a local at the start of each integration, and the loop turns the copy on and
        // off.
        this.doExtrapolation = doExtrapolation;
    }

/**
 * Sets the rule for Gauss-Kronrod quadrature. By default the rule is 3.
 *
 * @param rule the Gauss-Kronrod rule, from 1 to 6
 *
 */
    public synchronized void setRule(final int rule) {
        if (rule < 1 || rule > 6) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "Quadrature.Rule", new Object[] {new Integer(rule)});
        }
        this.rule = rule;
        // The work arrays are dropped so the next integration allocates them again.
        fv1 = null;
        fv2 = null;
    }

/**
 * Sets the maximum number of subintervals to compute the integral. By default
 * this number is 500.
 *
 * @param maxSubintervals the max number of subintervals
 *
 */
    public synchronized void setMaxSubintervals(final int maxSubintervals) {
        // The private eval sizes its arrays from this value and bisects up to this many times, so
        // zero or negative counts are rejected.
        if (maxSubintervals <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.math", "NotPositive",
                    new Object[] {"MaxSubintervals", new Integer(maxSubintervals)});
        }
        this.maxSubintervals = maxSubintervals;
    }

/**
 * Returns an absolute estimate of the error.
 *
 * @return double
 */
    public double getErrorEstimate() {
        return errorEstimate;
    }

/**
 * Returns the status about the error in the integration.
 *
 * @return int
 */
    public int getErrorStatus() {
        return errorStatus;
    }

/**
 * Constructs and initializes a Quadrature object.
 *
 */
    public Quadrature() {
        rule = 3;
        // Both requests default to sqrt(EPSILON_SMALL), about 1.05e-8.
        errorAbsolute = errorRelative = Math.sqrt(EPSILON_SMALL);
        errorStatus = 0;
    }

/**
 * Evaluates a Function between limits of integration.
 *
 * @param objectF Function f to evaluate
 * @param bound limit of integration
 * @param bound1 limit of integration
 * @return double
 */
    public synchronized double eval(Function objectF, double bound, double bound1) {
        // Stored so eval(t) can reach the integrand.
        this.objectF = objectF;
        double result = 0.;
        double sign = 1.;
        // Equal limits give 0 at once without evaluating the integrand.
        if (bound == bound1) {
            return result;
        }
        // Reversed limits are swapped and the result negated, so the integral from 3 to 1 is minus
        // the one from 1 to 3.
        if (bound > bound1) {
            sign = -1.;
            double temp = bound;
            bound = bound1;
            bound1 = temp;
        }
        boolean lowerInf = Double.isInfinite(bound);
        boolean upperInf = Double.isInfinite(bound1);
        if (lowerInf && upperInf) {
            // split at zero and integrate both halves
            this.bound = 0.;
            transform = 2;
            // Transform 2 with bound 0 covers the negative half-line; each private eval resets
            // errorStatus and errorEstimate, so the first half's values are saved before the
            // second call.
            double result1 = eval(0.0, 1.0);
            double errorEstimate1 = errorEstimate;
            int errorStatus1 = errorStatus;
            // Transform 1 with bound 0 covers the positive half-line; the larger status and the
            // sum of both error estimates are reported.
            transform = 1;
            double result2 = eval(0.0, 1.0);
            errorStatus = Math.max(errorStatus, errorStatus1);
            errorEstimate += errorEstimate1;
            double finalResult = sign * (result1+result2);
            return finalResult;
        } else { // one or no endpoints infinite
            // A single infinite end is mapped onto [0,1] with the finite end kept in bound; e.g.
            // [2, +inf) becomes transform 1, bound 2, limits 0 and 1.
            if (lowerInf) { // lower is infinite
                transform = 2;
                this.bound = bound1;
                bound = 0.;
                bound1 = 1.;
            } else if (upperInf) {
                transform = 1;
                this.bound = bound;
                bound = 0.;
                bound1 = 1.;
            } else {
                transform = 0;
            }
        }
        return sign * eval(bound, bound1);
    }

    /**
     * Integrates over [lower, upper] and returns either the plain sum of subinterval results or an
     * extrapolated value; success ends false when the sum is taken, and findBestEstimate is
     * cleared when the value already in this.result stands.
     */
    private double eval(double lower, double upper) {

        boolean locdoExtrapolation = doExtrapolation;
        double correction = 0.0;
        boolean success = true;
        int findBestEstimate = 1;
        int ierro = 0;
        // Initialization
        ea = new EpsilonAlgorithm();
        this.result = 0.;
        errorStatus = 0;
        // Parallel arrays indexed by subinterval slot hold limits, integral and error; arrayOrder
        // holds one-based slot numbers ranked by decreasing error, kept by order.
        double lower_range[] = new double[maxSubintervals];
        double upper_range[] = new double[maxSubintervals];
        double sub_results[] = new double[maxSubintervals];
        double errorArrayReq[] = new double[maxSubintervals];
        int arrayOrder[] = new int[maxSubintervals];

        // Allocated once and reused until setRule clears them.
        if (fv1 == null) {
            fv1 = new double[xgk6.length];
            fv2 = new double[xgk6.length];
        }

        lower_range[0] = lower;
        upper_range[0] = upper;
        sub_results[0] = 0.0;
        errorArrayReq[0] = 0.0;
        arrayOrder[0] = 0;

        // The first estimate covers the whole interval and seeds both slot 0 and the extrapolation
        // table.
        abserr = doQuadRule(lower, upper); // initial integration over the whole interval
        sub_results[0] = this.result;
        errorArrayReq[0] = abserr;
        arrayOrder[0] = 1;
        ea.extrapolate(this.result);
        double match_result = this.result;
        double errorRequestResult = Math.max(errorAbsolute, errorRelative * Math.abs(this.result));

        // roundoff error prevents the requested accuracy
        if ((abserr <= 5.551115123126e-15 * resabs) && (abserr > errorRequestResult))
        {
            errorStatus = 2;
        }
        // Refinement runs only with no status and a nonzero error, and when the request is unmet
        // or abserr equals resasc, which happens when quadRule capped its estimate; otherwise the
        // single-rule result is returned at the end.
        if (errorStatus == 0 && (!(abserr <= errorRequestResult) || abserr == resasc) && abserr != 0.0) {
            errmax = abserr;
            maxerr = 0;
            double area = this.result;
            errorEstimate = abserr;
            // From here abserr holds the error of the best accepted extrapolation; the maximum
            // value marks that none has been accepted, which is checked after the loop.
            abserr = Double.MAX_VALUE;

            int extro = 0;
            int iroff1 = 0;
            int iroff2 = 0;
            int iroff3 = 0;
            nres = 0;
            double small = 0.0;
            int numrl2 = 2;
            int ktmin = 0;
            int noext = 0;
            double erlarg = errorEstimate;
            double ertest = errorRequestResult;
            int idx = -1;
            // idx becomes 1 when |result| nearly equals resabs, so the integrand hardly changes
            // sign; it gates the small-result test after the loop.
            if (Math.abs(this.result) >= 0.9999999999999944 * resabs) {
                idx = 1;
            }

            int i;
// Pass i bisects slot maxerr, putting one half back there and the other in new slot i, so after
// pass i there are i+1 subintervals.
gotoL1:
            for (i = 1; i < maxSubintervals; i++) {
                // bisect the subinterval with the largest error estimate
                double a1 = lower_range[maxerr];
                double b1 = 0.5 * (lower_range[maxerr] + upper_range[maxerr]);
                double erro1 = doQuadRule(a1, b1);  // LEFT
                double area1 = this.result;
                double defab1 = this.resasc;
                double a2 = b1;
                double b2 = upper_range[maxerr];
                double errbnd_old = errmax;
                double erro2 = doQuadRule(a2, b2);  // RIGHT
                double area2 = this.result;
                double defab2 = this.resasc;
                double area12 = area1 + area2;
                double erro12 = erro1 + erro2;
                // The running totals swap the parent's contribution for its two halves instead of
                // re-summing all slots.
                errorEstimate += erro12 - errmax;
                area += area12 - sub_results[maxerr];

                // Halves whose area matches the parent within 1e-5 relative while their error
                // stays above 0.99 of it count toward iroff1, or iroff2 while extrapolating; after
                // nine passes a rise in error counts toward iroff3. Halves whose error equals
                // their resasc cap are skipped.
                if (defab1 != erro1 && defab2 != erro2)
                {
                    if (Math.abs(sub_results[maxerr] - area12) <= 1.E-5 * Math.abs(area12)
                            && erro12 >= 0.99 * errmax) {
                        if (locdoExtrapolation) {
                            iroff2++;
                        } else {
                            iroff1++;
                        }
                    }
                    if (i > 9 && erro12 > errmax) {
                        iroff3++;
                    }
                }
                sub_results[maxerr] = area1;
                sub_results[i] = area2;
                // check error
                errorRequestResult = Math.max(errorAbsolute, errorRelative * Math.abs(area));
                // Ten such stalls or twenty rises end refinement with status 2; more than five
                // while extrapolating set ierro to 3, which later adds correction to the reported
                // error.
                if (iroff1 + iroff2 >= 10 || iroff3 >= 20) {
                    errorStatus = 2;
                }
                if (iroff2 > 5) {
                    ierro = 3;
                }

                // The last pass sets status 1 because no slot is left for another bisection.
                if (i + 1 == maxSubintervals)
                {
                    errorStatus = 1; // Max number of subintervals achieved
                }
                // subinterval too small compared with its position
                if (Math.max(Math.abs(a1), Math.abs(b2))
                        <= (1 + rule * 1000.0 * EPSILON_SMALL) * (Math.abs(a2) + 4.9407e-320)) {
                    errorStatus = 4;
                }
                // insert the halves and update the error array
                if (erro2 > erro1) {
                    lower_range[maxerr] = a2;
                    lower_range[i] = a1;
                    upper_range[i] = b1;
                    sub_results[maxerr] = area2;
                    sub_results[i] = area1;
                    errorArrayReq[maxerr] = erro2;
                    errorArrayReq[i] = erro1;
                } else {
                    lower_range[i] = a2;
                    upper_range[maxerr] = b1;
                    upper_range[i] = b2;
                    errorArrayReq[maxerr] = erro1;
                    errorArrayReq[i] = erro2;
                }
                order(maxSubintervals, i, errorArrayReq, arrayOrder, extro);
                // The plain sum meets the request, so the loop ends with success false and the
                // subinterval results are summed.
                if (errorEstimate <= errorRequestResult) {
                    success = false;
                    break gotoL1;
                }
                if (errorStatus != 0) {
                    break gotoL1;
                }
                if (i == 1)
                {
                    // small is 0.375 of the full width: on [0,1] it is 0.375, so halves of width
                    // 0.5 count as large and quarters as small. The first total is also added to
                    // the extrapolation table.
                    small = 0.375 * Math.abs(upper - lower);
                    erlarg = errorEstimate;
                    ertest = errorRequestResult;
                    ea.extrapolate(area);
                } else if (noext == 0) {
                    // erlarg tracks error on subintervals wider than small: the parent's error
                    // leaves it, and the halves' errors return only if they are still wider.
                    erlarg -= errbnd_old;
                    if (Math.abs(b1 - a1) > small) {
                        erlarg += erro12;
                    }
                    // Without extrapolation active, bisection goes on while the worst subinterval
                    // is wider than small; once it is not, extrapolation is switched on for this
                    // round.
                    if (!locdoExtrapolation) {
                        if (Math.abs(upper_range[maxerr] - lower_range[maxerr]) > small) {
                            continue;
                        }
                        extro = 1;
                        locdoExtrapolation = true;
                    }
                    // look for a large subinterval to bisect before extrapolating
                    if (ierro != 3 && erlarg > ertest) {
                        int k = i + 1;
                        // The scan stops where order stops sorting: with maxSubintervals 500 and i
                        // 300, k is 202.
                        if ((i + 1) > (2 + maxSubintervals / 2)) {
                            k = maxSubintervals + 3 - (i + 1);
                        }
                        for (int j = extro + 1; j <= k; j++) {
                            maxerr = arrayOrder[extro] - 1;
                            errmax = errorArrayReq[maxerr];
                            if (Math.abs(upper_range[maxerr] - lower_range[maxerr]) > small) {
                                continue gotoL1;
                            }
                            extro++;
                        }
                    }
                    double extrapolated = ea.extrapolate(area);
                    double extrapolationError = ea.getErrorEstimate();
                    // ktmin counts extrapolations since the last improvement; more than five while
                    // abserr is below 1e-3 of the summed error set status 5.
                    if (++ktmin > 5 && abserr < 1.E-3 * errorEstimate)
                    {
                        errorStatus = 5;
                    }
                    // An extrapolation with smaller error replaces the stored result, records
                    // erlarg as correction and recomputes ertest; meeting ertest ends the loop.
                    if (extrapolationError < abserr) {
                        ktmin = 0;
                        abserr = extrapolationError;
                        this.result = extrapolated;
                        correction = erlarg;
                        ertest = Math.max(errorAbsolute, errorRelative * Math.abs(extrapolated));
                        if (abserr < ertest) {
                            break;
                        }
                    }
                    if (errorStatus >= 5) {
                        break;
                    }
                    // continue with the subinterval of largest error
                    maxerr = arrayOrder[0] - 1;
                    errmax = errorArrayReq[maxerr];
                    extro = 0;
                    locdoExtrapolation = false;
                    small /= 2.;
                    erlarg = errorEstimate;
                }
            } // end of i loop
            // No extrapolation was accepted, so the plain sum is used.
            if (abserr == Double.MAX_VALUE) {
                success = false;
            } else if (errorStatus + ierro != 0) {
                if (ierro == 3) {
                    abserr += correction;
                }
                if (errorStatus == 0) {
                    errorStatus = 3;
                }
                if (this.result != 0.0 && area != 0.0) {
                    if (abserr / Math.abs(this.result) > errorEstimate / Math.abs(area)) {
                        success = false;
                    }
                } else if (abserr > errorEstimate) {
                    success = false;
                } else if (area == 0.0) {
                    success = false;
                    findBestEstimate = 0;
                }
            }
            // An accepted extrapolated value is kept; if the integrand changes sign and both
            // values are below a hundredth of errorAbsolute it stands unchecked, otherwise status
            // 6 flags a ratio to the sum outside [0.01, 100], e.g. 5 against 0.02 gives 250, or a
            // summed error larger than the sum.
            if (success) {
                if (idx == -1 && Math.max(Math.abs(this.result), Math.abs(area)) <= errorAbsolute * .01) {
                    findBestEstimate = 0;
                } else {
                    if (.01 > this.result / area || this.result / area > 100.0 || errorEstimate > Math.abs(area)) {
                        errorStatus = 6;
                    }
                    findBestEstimate = 0;
                }
            }
            // The sum covers slots 0 to i, with the accumulated error as its estimate.
            if (findBestEstimate != 0) {
                // sum the results over all subintervals
                this.result = 0;
                for (int l = 0; l < i + 1; l++) {
                    this.result += sub_results[l];
                }
                abserr = errorEstimate;
            }
            errorEstimate = abserr;
            return this.result;

        }
        errorEstimate = abserr;
        return this.result;
    }

    /**
     * Returns the integrand at t after the change of variable. For transform 1, x = bound + (1 -
     * t)/t, so t = 0.5 and bound 2 give x = 3; transform 2 uses (t - 1)/t and gives x = 1. The
     * value is divided by t squared, the derivative factor, so at t = 0.5 it is multiplied by 4; t
     * = 0 maps to infinity and returns 0.
     */
    private double eval(double t) {
        double t_bak = t;
        switch (transform) {
            case 1:
                // TRANSFORM_POSITIVE_INFINITY
                if (t == 0.0) {
                    return 0.0;
                }
                t = bound + (1 - t) / t;
                break;
            case 2:
                // TRANSFORM_NEGATIVE_INFINITY
                if (t == 0.0) {
                    return 0.0;
                }
                t = bound + (t - 1) / t;
                break;
        }
        double fx = objectF.f(t);
        if (transform != TRANSFORM_NONE) {
            fx = fx / t_bak / t_bak;
        }
        return fx;
    }

// Gauss-Kronrod rule on [a, b]; sets result, resabs and resasc and returns the error estimate
    private double quadRule(double a, double b, double[] abscissa, double[] weights, double[] w2) {
        double errabs;
        double result_gauss = 0.0;
        double hh;
        // n is the center's position, weighted by weights[n]; odd positions of abscissa are Gauss
        // nodes, so the center joins the Gauss sum only when n is odd, as in rule 1 (n = 7, weight
        // w2[3]).
        int n = abscissa.length - 1;
        int m = (n + 1) / 2;
        double center = 0.5 * (a+b);
        double half = 0.5 * (b-a);
        double  absc = Math.abs(half);
        double  fc = eval(center);
        if (n%2 != 0){
            result_gauss = fc*w2[n/2];
        }
        double result_kronrod = fc * weights[n];
        resabs = Math.abs(result_kronrod);

        // Pairs at odd positions feed both sums, w2[j] weighting node 2j+1.
        for(int j = 0; j< (n/2) ; j++){
            int jtw = 2*j+1;
            hh = half*abscissa[jtw];
            double fval1 = eval(center-hh);
            double fval2 = eval(center+hh);
            fv1[jtw] = fval1;
            fv2[jtw] = fval2;
            double fsum = fval1+fval2;
            result_gauss += w2[j]*fsum;
            result_kronrod += weights[jtw]*fsum;
            resabs     += weights[jtw]*(Math.abs(fval1)+Math.abs(fval2));
        }
        // Pairs at even positions feed only the Kronrod sum; the two loops together fill positions
        // 0 to n-1 of fv1 and fv2.
        for(int j=0;j< m ;j++){
            int jtwm1 = 2*j;
            hh = half*abscissa[jtwm1];
            double fval1 = eval(center-hh);
            double fval2 = eval(center+hh);
            fv1[jtwm1] = fval1;
            fv2[jtwm1] = fval2;
            result_kronrod += weights[jtwm1]*(fval1+fval2);
            resabs     += weights[jtwm1]*(Math.abs(fval1)+Math.abs(fval2));
        }
        // reskh is the mean of f on the subinterval, since the Kronrod weights over [-1,1] sum to
        // 2, so resasc approximates the integral of |f - mean|.
        double reskh = 0.5*result_kronrod;
        resasc = weights[n]*Math.abs(fc-reskh);
        for(int j=0;j<n;j++){
            resasc += weights[j]*(Math.abs(fv1[j]-reskh)+Math.abs(fv2[j]-reskh));
        }
        // Values are scaled by the half-width to the real interval; the caller reads result as the
        // estimate and resabs as the integral of |f|.
        result = result_kronrod*half;
        resabs = resabs*absc;
        resasc = resasc*absc;
        // The raw error is the Kronrod-Gauss gap, then rescaled by resasc: with resasc 1 and gap
        // 1e-4, 0.02 to the power 1.5 gives about 2.83e-3, and the min caps it at resasc.
        errabs = Math.abs((result_kronrod-result_gauss)*half);

        if ((resasc != 0.0) && (errabs != 0.0)){
            errabs = resasc*Math.min(1.,Math.pow((200. * errabs/resasc),1.5));
        }
        // A floor proportional to resabs keeps the estimate from dropping below roundoff level.
        if (resabs > 8.90029543402847e-310){
            errabs = Math.max(5.551115123126e-15 * resabs, errabs);
        }
        return errabs;
    }

    private double doQuadRule(double a, double b) {
        // The rule number picks the table set passed to quadRule.
        switch (rule) {
        case 1:
            return quadRule(a, b, xgk1, wgk1, wg1);
        case 2:
            return quadRule(a, b, xgk2, wgk2, wg2);
        case 3:
            return quadRule(a, b, xgk3, wgk3, wg3);
        case 4:
            return quadRule(a, b, xgk4, wgk4, wg4);
        case 5:
            return quadRule(a, b, xgk5, wgk5, wg5);
        case 6:
            return quadRule(a, b, xgk6, wgk6, wg6);
        }
        return 0.;
    }

    // keeps ier ordered by decreasing error and selects the next subinterval to bisect
    private void order (int ncnst,int l, double error[], int ier[], int iord){

        // Ranks slots in ier by decreasing error using one-based numbers, with l the newest slot.
        // With l below 2 only the first two halves exist and slot 0 holds the larger error, so the
        // ranking is 1 then 2.
        if(l < 2){
            ier[0] = 1;
            ier[1] = 2;
            maxerr = ier[iord]-1;
            errmax = error[maxerr];
            return;
        }
        // errmax is the new, smaller error of the bisected slot; during extrapolation iord is its
        // position, and it first moves forward past entries with smaller error.
        errmax = error[maxerr];
        int i=0;
        while(i < iord){
            int ibeg = ier[iord-1];
            if(errmax <= error[ibeg-1]){
                break;
            }
            ier[iord]=ibeg;
            iord--;
            i++;
        }
        // Only the first jbnd positions are kept sorted, since fewer bisections remain late in the
        // run: with ncnst 500 and l 300, jbnd is 202.
        int jbnd = l+1;
        if( (l+1) > (ncnst/2+2) ) jbnd = ncnst+2-l;
        double errmin = error[l];
        int jupbn = jbnd-1;
        int ibegin  = iord+2;
        int i1, j;
        // Entries after the old position with larger error shift forward one place, opening the
        // spot where the bisected slot goes.
        for(j=ibegin; j<=jupbn; j++ ){
            i1=ier[j-1];
            if(errmax >= error[i1-1]){
                break;
            }
            ier[j-2] = i1;
        }
        if(j <= jupbn) {
            ier[j-2] = maxerr + 1; // save current subinterval into appropriate location
            // The new slot l, with error errmin, is then inserted by scanning upward from the
            // bottom of the sorted range.
            int k = jupbn;
            for(i=j; i<=jupbn; i++ ){
                i1=ier[k-1];
                if(errmin < error[i1-1]){
                    break;
                }
                ier[k] = i1;
                k--;
            }

            if(i > jupbn){
                ier[j-1] = l+1;
            } else {
                ier[k] = l+1;
            }
        }else{
            ier[jupbn-1]=maxerr+1;
            ier[jbnd-1] = l+1;
        }
        // The next slot to bisect is the one at position iord.
        maxerr=ier[iord]-1;
        errmax=error[maxerr];
    }
}
