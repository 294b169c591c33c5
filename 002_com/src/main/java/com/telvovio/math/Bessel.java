package com.telvovio.math;

import com.telvovio.Messages;

/**
 * Methods for computing Bessel functions of the first and second kinds
 * and modified Bessel functions of the first and third kinds
 * for a sequence of real orders at a point.
 */
public class Bessel {
  /**
   * Evaluated once when the class is initialized; the field itself is never read in this class.
   */
  @SuppressWarnings("unused")
  private static final  int     check = Messages.check( 0 );
  /**
   * Its negated base-ten logarithm, taken through Sfun.log10, becomes decimalDigits, the accuracy
   * target for the J start index.
   */
  private static final double EPSILON_SMALL = 1.1102230246252e-16;
  /**
   * Relative tolerance in b2js: a pass is accepted only when every element changes by at most this
   * multiple of its own magnitude.
   */
  private static final double EPSILON_LARGE = 2.2204460492503e-16;
  /**
   * Largest argument K accepts; a larger x is reported through Messages before any computation.
   */
  private static final double XMAX = 705.3304544168532;
  /**
   * Limit for the logarithmic estimate bskes makes for its highest orders; above it bskes throws
   * instead of recurring upward.
   */
  private static final double ALNBIG = 709.7827111495575;
  /**
   * Fallback for c0 in the small-x series of besselK when (x/2)^(2v) ≤ 0.5 or v is below
   * smallNuLimit.
   */
  private static final double EULER = 0.5772156649015329;
  /**
   * Multiplies both large-x results of besselK, the rational form and the 1/sqrt(x) leading term.
   */
  private static final double SQPI2 = 1.2533141373155003;
  /**
   * Subtracted from log x in besselK so that alnz equals 2·log(x/2).
   */
  private static final double ALN2 = 0.6931471805599453;
  /**
   * Numerator of the rational function in the small-x branch of Y, evaluated at g ≤ 0.5; entry 0
   * is the leading coefficient, applied before the Horner loop.
   */
  private static final double[] gammaNumCoef = {
    -0.7567002385927777,
     11.20291215052183,
     5.238165364187374,
    -62.72755430271489,
     1089.094443338164,
     3132.869061049571,
     232.6453044878145 };
  /**
   * Denominator partner of gammaNumCoef; entry 0 is added only after the Horner loop over entries
   * 1 to 6, so it acts as the constant term.
   */
  private static final double[] gammaDenCoef = {
     7194.088849193596,
    -10.31257393805081,
     14.38530488284558,
     201.4965441739692,
    -629.3447351061686,
    -1421.64535346449,
     4597.142440656356 };
  /**
   * Row interval-1 is read in the stepping branch of Y as a polynomial in the order; interval 1
   * reads all 11 entries, interval 2 reads 10 and intervals 3 to 6 read 9, so the trailing zeros
   * are never used.
   */
  private static final double[][] pCoef = {
    {  29.96658313030312, -1283.010655363861, 11565.60834089693,
      -60242.6405302403, 117480.2696182525, 103584.2456104611,
      -1.474322039587013E06, 2.297323909564352E06, 33817.90940190555,
      -7.508087256737443E06, 558368.4736658473 },
    {  82.78363774966752, -1264.69763244904, 5806.896173232501,
       21264.3684799831, -229280.6921271172, 172961.2541630675,
       2.653596599391173E06, -2.05519713780388E06, -8.342087713740136E06,
       228340.0125069858, 0.0 },
    { -38.41841386243427, 509.5620416199026, -133.8894652150571,
      -22354.56803824138, 29223.25901436595, 309444.2105858756,
      -143188.2601136736, -951910.1886031267, -51666.15975863705,
       0.0, 0.0 },
    {  46.62118833063557, -612.0302591957428, -875.981925071051,
       28479.48004507006, -1246.334165190915, -376177.7968333853,
      -27549.50380508723, 1.08490024990035E06, 152562.011265133,
       0.0, 0.0 },
    { -64.12263768871814, 676.8599087126759, 2340.58914842888,
      -31664.55804693871, -31298.22402499725, 408807.474841152,
       210436.5379274806, -1.150470702070658E06, -269244.4046808633,
       0.0, 0.0 },
    {  64.86847209747016, -564.477572918892, -3098.005122375489,
       27197.21524106658, 52257.16422763371, -352394.1871693544,
      -329172.3430333781, 986008.452277876, 334035.5050827399,
       0.0, 0.0 }
  };
  /**
   * Denominator partner of pCoef with the same row choice; step i reads index i-1, so a row uses
   * entries 0 to nterm-2 and its zero tail is not reached.
   */
  private static final double[][] qCoef = {
    { -16.72627215548251, 74.79404678240886, -149.6204702426569,
       1798.450858694618, -6233.159239446778, -6081.873234801904,
      -121004.1613665785, 293837.435291879, 1.091370984686865E06,
       6.326622251603179E06 },
    {  2.256478453899577, 71.15937165048632, -141.9595322185712,
      -609.2267131724827, -33128.7173625895, -179090.0610953547,
      -1.344728637560674E06, -3.926406056885575E06, -1.347875131808096E07,
       0.0 },
    {  4.86726273091568, 117.4910098129178, 629.5389161577737,
       6833.224831716728, 29956.74792452759, 196895.7304793264,
       517216.6685160174, 1.991008459425406E06, 0.0,
       0.0 },
    {  1.811233733198771, 110.9380833730455, 369.4827922418864,
       6512.826780641514, 22026.61766219181, 210970.9537615726,
       471293.7030545754, 2.740413372113315E06, 0.0,
       0.0 },
    { -0.1434361377535478, 111.3395935427214, 189.4328365663968,
       6601.30996480312, 15530.55699112496, 228473.8011804284,
       402354.4518646696, 3.442676849780185E06, 0.0,
       0.0 },
    { -1.353182810937362, 107.8245842570795, 64.64058535868723,
       6214.835916006827, 9648.306165137852, 217046.1115137195,
       294191.5154659347, 3.486400468219156E06, 0.0,
       0.0 }
  };
  /**
   * Polynomial in v for the near-integer-order branch of Y; Horner starts from entry 16 and ends
   * with entry 15, so entry 16 is the leading coefficient and entry 15 the constant term.
   */
  private static final double[] f1Coef = {
     5.261294847846131e-06,  3.13533730646244e-06,   4.689667788320029e-05,
     3.873950045710516e-05, -0.0004336001383058992,  0.00233918540353778,
    -0.000840830427176014,  -0.02106197478882918,    0.07479203020810922,
    -0.006038835595126177,  -0.417981294786837,      0.6686451109148545,
     0.6381413407183305,    -1.439703478090961,     -0.1345764335854826,
     0.3183098861837906,     2.587091360165836e-06 };
  /**
   * Second polynomial in v, evaluated from 0.0 through entries 0 to 15 in order, so entry 15 is
   * its constant term; the result is divided by 1 - v².
   */
  private static final double[] f2Coef = {
     5.728676696700379e-07,  2.293973113963538e-05,  2.098736860107191e-05,
     0.0001437171321630523, -0.0005102846543715874,  0.002138374798213107,
     0.001049550040420309,  -0.02094039298981525,    0.05215232727040974,
     0.07321166300266474,   -0.4276555564369056,     0.2743829933221429,
     1.309118997351739,     -0.6964360285494609,    -1.570796326794896,
     0.3674669051966159 };
  /**
   * Third polynomial, laid out like f1Coef; its value becomes termB[0] after division by 1 + v.
   */
  private static final double[] f3Coef = {
    -4.84943071073705e-06,   9.693668274589768e-06, -1.935097831400105e-05,
     3.872997550874589e-05, -7.66940410140475e-05,   0.0001560954919671787,
    -0.0002927094439742782,  0.000669702782215668,  -0.0009080253666546225,
     0.003550443023027073,  -8.498303191533861e-05,  0.02363419416221005,
     0.02596673988076431,    0.1310928487039347,     0.1345764335854826,
     0.3183098861837906,     2.42608782760488e-06 };

  /**
   * Reciprocal factorials 1/k! for k = 0 to 34, then 0.0 at index 35; the asymptotic branch of Y
   * reads fact[2m + 1], which reaches that zero when m = 17.
   */
  private static final double[] fact = new double[] {
    1.0,
    1.0,
    0.5,
    0.1666666666666666,
    0.04166666666666666,
    0.008333333333333331,
    0.001388888888888888,
    0.0001984126984126984,
    2.48015873015873e-05,
    2.755731922398589e-06,
    2.755731922398589e-07,
    2.505210838544171e-08,
    2.087675698786809e-09,
    1.605904383682161e-10,
    1.147074559772972e-11,
    7.647163731819816e-13,
    4.779477332387385e-14,
    2.81145725434552e-15,
    1.561920696858622e-16,
    8.22063524662433e-18,
    4.110317623312164e-19,
    1.957294106339126e-20,
    8.896791392450572e-22,
    3.868170170630684e-23,
    1.611737571096118e-24,
    6.446950284384472e-26,
    2.479596263224797e-27,
    9.183689863795545e-29,
    3.279889237069837e-30,
    1.130996288644771e-31,
    3.769987628815905e-33,
    1.216125041553517e-34,
    3.800390754854743e-36,
    1.151633562077194e-37,
    3.387157535521161e-39,
    0.0
  };
  /**
   * Chebyshev coefficients that besselK passes to Sfun.csevl at 8v² - 1 to form c0.
   */
  private static final double[] c0Chebyshev = {
    0.06018305724262611,
    -0.15364871433017285,
    -0.011751176008210492,
    -0.0008524878889197951,
    -6.132983876749679e-05,
    -4.405228124551045e-06,
    -3.163124672838449e-07,
    -2.271071938289959e-08,
    -1.630564460807761e-09,
    -1.1706939299414777e-10,
    -8.405206378646444e-12,
    -6.034667011897999e-13,
    -4.332696033568137e-14,
    -3.1107358030203544e-15,
    -2.233407822673698e-16,
    -1.6035146716864228e-17,
    -1.1512717363666556e-18,
    -8.265759174683695e-20,
    -5.934548080638395e-21,
    -4.260813819646714e-22,
    -3.0591266864812876e-23,
    -2.1963541426734577e-24,
    -1.5769113261495835e-25,
    -1.1321713935950322e-26,
    -8.128624883459841e-28,
    -5.836090089345322e-29,
    -4.1901241623610924e-30,
    -3.0083737960206433e-31,
    -2.1599152067808648e-32
  };
  /**
   * Chebyshev coefficients passed to Sfun.csevl at vlnz/0.35 + 1 when alpha[0] is formed without
   * dividing by v.
   */
  private static final double[] znu1Chebyshev = {
    0.20330675699419173,
    0.14007793341321978,
    0.007916796961001614,
    0.00033980118253210405,
    1.1741975688989337e-05,
    3.393575706122617e-07,
    8.4259417697622e-09,
    1.8333667702485008e-10,
    3.549698447044163e-12,
    6.190324964698874e-14,
    9.819645356804393e-16,
    1.4285131439649047e-17,
    1.9189492188782529e-19,
    2.3943097973949892e-21,
    2.7889024681534736e-23,
    3.0460665063303345e-25,
    3.1317323704219182e-27,
    3.0413309898785495e-29,
    2.798403846368331e-31,
    2.446371862744976e-33
  };
  /**
   * Orders at or below this count as order zero: besselK then uses -EULER for c0 and xmu = 0 on
   * its first rational pass.
   */
  private static final double smallNuLimit = 3.7252902e-09;
  /**
   * For x at or below this, besselK sets z to zero, so its Horner sums reduce to their first
   * coefficients.
   */
  private static final double smallXLimit = 1.1102230246252e-17;
  /**
   * When vlnz is at or below this, (x/2)^(2v) is set to zero instead of being squared from exp.
   */
  private static final double alnsml = -708.3964185322641;
  /**
   * Overflow limit besselK uses in its argument check and in the test that sets iswtch.
   */
  private static final double alnbig = 709.782712893384;
  private static final double alneps = -39.03938566267111;
  /**
   * Cap on the start-index estimate in b2js; its value equals Integer.MAX_VALUE, the bound of the
   * int index m.
   */
  private static final double over = 2.147483647E09;
  /**
   * Natural log of the smallest positive double, about -744.4; b2js uses it to drop an
   * underflowing (x/2)^nu and in its degree and product guards.
   */
  private static final double logMinDouble = Math.log(Double.MIN_VALUE);
  private static final double decimalDigits = - Sfun.log10( EPSILON_SMALL );
  private static final double small = Double.MIN_VALUE;
  /**
   * Bound on |x| in I; larger magnitudes throw.
   */
  private static final double expx = 709.0;
  private static final double sigLimit = 15.954589770190985;
  private static final double xnten = 308.0;
  private static final int    nsig = 15;
  private static final int    imsl_isum = -3;
  private static final double rtnsig = 0.01;
  private static final int    inten = 308;
  private static final double enten = Math.pow( 10.0, xnten );
  private static final double ensig = 1E16;
  /**
   * Underflow floor in I: normalized entries below it (times norm when norm > 1) become zero, and
   * the series branch keeps halfx only for |x| above it.
   */
  private static final double enmten = 2e-323;
  /**
   * Y steps by Taylor series for 1/32 ≤ x below this and uses the asymptotic form at or above it.
   */
  private static final double zStopConst = 17.5;
  /**
   * From this x on, the asymptotic branch of Y uses 13 terms instead of 17; conHigh lowers it to
   * 9, and 130 lowers it to 4.
   */
  private static final double conLow = 21.0;
  private static final double conHigh = 25.0;
  private static final int    iend = 16;
  private static final int    mend = 14;
  private static final int    mOne = 13;
  private static final int    mTwo = 9;
  private static final int    mThree = 4;
  private static final int    ip2Const = 18;
  private static final int    mmThree = 11;
  /**
   * ra to rz are multiples of 1/64; in the argument reduction of Y they are joined with powers of
   * rSmall into the constant that xna periods remove, so each product with the integer-valued xna
   * has few significant bits.
   */
  private static final double ra = 0.28125;
  private static final double rb = 0.109375;
  private static final double rc = 0.921875;
  private static final double rd = 0.328125;
  private static final double re = 0.0625;
  private static final double rf = 0.25;
  private static final double rg = 0.703125;
  private static final double rh = 0.09375;
  private static final double rj = 0.0625;
  private static final double rk = 0.40625;
  private static final double rl = 0.375;
  private static final double rm = 0.59375;
  private static final double rn = 0.1875;
  private static final double rp = 0.765625;
  private static final double rq = 0.25;
  private static final double rr = 0.984375;
  private static final double rs = 0.65625;
  private static final double rt = 0.96875;
  private static final double ru = 0.296875;
  private static final double rv = 0.9375;
  /**
   * Y divides by this to turn an order into a phase: alpha/twoOverPi equals alpha·π/2.
   */
  private static final double twoOverPi = 0.6366197723675813;
  /**
   * Amplitude factor xc = rtpi2/sqrt(x) in the asymptotic form of Y.
   */
  private static final double rtpi2 = 0.7978845608028652;
  /**
   * Threshold on v·ln(x²/4) that picks between a direct power and the series form in the
   * near-integer branch of Y.
   */
  private static final double negLnHalf = -0.6931471805599452;
  private static final double rSmall = 0.015625;
  private static final double rw = 0.140625;
  private static final double rx = 0.25;
  private static final double ry = 0.6875;
  private static final double rz = 0.234375;
  /**
   * Y returns -Double.MAX_VALUE for arguments below this, and treats orders below it as 0.
   */
  private static final double zmin = 1.763241526233431e-38;
  /**
   * Orders from gnuLow to gnuHigh take the sine–cosine path of the small-x branch of Y; orders
   * outside it use the f1Coef to f3Coef polynomials.
   */
  private static final double gnuLow = 0.050048828125;
  private static final double gnuHigh = 0.99609375;
  private static final double twopi = 6.283185307179586;
  /**
   * Y returns zeros for arguments above this.
   */
  private static final double zMaxLimit = 6.8719476736E10;
  /**
   * Constant term added to the rational function in the small-x branch of Y.
   */
  private static final double sqrtPiOverTwo = 0.8862269254527579;

  /**
   * The constructor for this class should not be called.
   */
  private Bessel() {}

  /**
   * Computes the modified Bessel functions of the third kind
   * K<sub>0</sub>(x), ..., K<sub>n</sub>(x).
   * @param x the argument, 0 &lt; x &le; 705.33
   * @param n the highest order, n &ge; 0
   * @return n + 1 element array with K<sub>j</sub>(x), j = 0,1,...,n
   */
  public static double[] K( double x, int n ) {
    return K(0.0, x, n);
  }

  /**
   * Computes the modified Bessel functions of the third kind
   * K<sub>&nu;</sub>(x), ..., K<sub>&nu;+n</sub>(x).
   * @param nu the lowest order, 0 &le; nu &lt; 1
   * @param x the argument, 0 &lt; x &le; 705.33
   * @param n the number of additional orders, n &ge; 0
   * @return n + 1 element array with K<sub>&nu;+j</sub>(x), j = 0,1,...,n
   * @exception IllegalArgumentException if x is NaN, x &le; 0, x is too large,
   * n &lt; 0 or nu is out of range
   */
  public static double[] K( double nu, double x, int n ) {
    double[] res;
    // isNaN is tested on its own because NaN fails every comparison and would pass the x <= 0.0
    // test.
    if (Double.isNaN(x) || x <= 0.0) {
      throw new IllegalArgumentException("x=" + x);
    }
    if (x > XMAX) {
      Messages.throwIllegalArgumentException("com.telvovio.math", "Sfun.TooLarge",
                                             new Object[]{new Double(x),
                                                          new Double(XMAX) });
    }
    if (n < 0) {
      throw new IllegalArgumentException("n=" + n);
    }
    res = new double[n+1];
    // bskes fills res with e^x·K values for orders nu to nu+n; multiplying by e^-x below removes
    // that factor.
    bskes( nu, x, n+1, res );
    double ex = Math.exp(-x);
    for(int i=0; i<n+1; i++) {
      res[i] *= ex;
    }
    return res;
  }

  /**
   * Computes the exponentially scaled modified Bessel functions of the third kind
   * e<sup>x</sup>K<sub>&nu;+j</sub>(x), j = 0,1,...,n.
   * @param nu the lowest order, 0 &le; nu &lt; 1
   * @param x the argument, x &gt; 0
   * @param n the number of additional orders
   * @return n + 1 element array with the scaled values
   */
  public static double[] scaledK( double nu, double x, int n ) {
    // No checks of its own: bskes rejects x ≤ 0 and |nu| ≥ 1, and n = -1 reaches bskes as a zero
    // count, which also throws.
    double[] res = new double[n+1];
    bskes( nu, x, n+1, res );
    return res;
  }

  /**
  Calculate an array of scaled K Bessel functions for consecutive orders.
  */
  private static void bskes( double nu, double x, int n, double[] res ) {
    int ke = 0;
    double k1 = 0.0;
    double dktemp = 0.0;

    // nn is the number of values to fill; callers pass n+1, so it is at least 1 once the zero
    // check passes.
    int nn = Math.abs(n);
    double absxnu = Math.abs(nu);
    if (absxnu >= 1.0) {
      throw new IllegalArgumentException("xnu=" + nu);
    }
    if (x <= 0.0) {
      throw new IllegalArgumentException("x="+x);
    }
    if (nn == 0) {
      throw new IllegalArgumentException("nin="+n);
    }
    // besselK returns two values through one-element arrays: y2 receives order absxnu and dy2
    // order absxnu + 1.
    double[] y2 = new double[1];
    y2[0] = res[0];
    double[] dy2 = new double[1];
    dy2[0] = dktemp;
    besselK( absxnu, x, y2, dy2, ke );
    res[0] = y2[0];
    dktemp = dy2[0];
    if (nn == 1) {
      return;
    }
    res[1] = dktemp;
    if ( ke == 1 ) {
      throw new IllegalArgumentException();
    }
    if ((n < 0) && (nu > 0.0)) {
      // the sequence starts at order -nu; K(-nu) = K(nu) is kept aside
      k1 = res[0];
      // Orders 1 - nu and 2 - nu are computed next; nn drops by one because K(nu) takes the first
      // slot after the shift at the end.
      absxnu = 1.0 - nu;
      y2[0] = res[0];
      dy2[0] = res[1];
      besselK( absxnu, x, y2, dy2, ke );
      res[0] = y2[0];
      res[1] = dy2[0];
      nn--;
    }
    if (nn > 2) {
      // xnud is the order held at res[nn-2]; the inequality is a closed-form estimate of the log
      // of the scaled values that high, compared with ALNBIG before any recurrence runs.
      double xnud = absxnu + (nn - 2);
      // overflow test for the highest order
      if (x+(xnud-0.5)*Math.log(xnud)+0.27-xnud*(Math.log(x)+0.306) > ALNBIG) {
        throw new IllegalArgumentException();
      }
      // forward recurrence
      for (int i = 2; i < nn; i++) {
        // absxnu is raised first, so step i uses the order of res[i-1]: K(v+1) = 2v/x·K(v) +
        // K(v-1), which the common e^x factor leaves unchanged. With nu = 0 and x = 2 the first
        // step gives res[2] = res[1] + res[0].
        absxnu += 1.0;
        res[i] = 2.0*absxnu*res[i-1]/x+res[i-2];
      }
    }
    if ((n < 0) && (nu > 0.0)) {
      // Shifts each value up one slot and puts the kept K(nu) first, giving orders -nu, 1 - nu, 2
      // - nu and so on, with K(-nu) stored as K(nu).
      for (int i = nn; i >= 1; i--) {
        res[i] = res[i - 1];
      }
      res[0] = k1;
    }
  }

  /**
  Computes the scaled modified Bessel functions of the third kind of orders
  nu and nu+1, 0 &le; nu &lt; 1, for a positive argument x.
  @param nu     order of the first function
  @param x      positive argument
  @param eResult on return, the function of order nu
  @param eDkResult on return, the function of order nu+1
  @param ke     not used
  */
  private static void besselK( double nu, double x, double[] eResult,
                               double[] eDkResult, int ke ) {
    double bk = Double.NaN;
    double kIn = eResult[0];
    double k1In = eDkResult[0];
    double[] an = new double[32];
    double[] alpha = new double[32];
    double[] beta = new double[32];
    double bk0 = Double.NaN;
    double bk1 = Double.NaN;
    int iswtch = 0;
    // Accepts 0 ≤ nu < 1; any other order falls through to the exception at the end.
    if (!(nu < 0.0) && !(nu >= 1.0)) {
      if (x <= 0.0) {
        throw new IllegalArgumentException("x=" + x);
      }
      double bknu;
      double bknu1;
      if (x <= 2.0) {
        // series expansion for small x
        double v;
        // v folds the order into [0, 0.5]: nu = 0.7 gives v = 0.3, and orders nu and nu+1 are
        // rebuilt from order v further down.
        if (nu <= 0.5) {
          v = nu;
        } else {
          v = 1.0 - nu;
        }
        // alnz = 2·log(x/2); it is about -1.386 at x = 1 and 0 at x = 2.
        double alnz = 2.0 * (Math.log(x) - ALN2);
        // Rejects x ≤ nu when the estimated log of the order-nu value exceeds alnbig.
        if (x <= nu && -0.5 * nu * alnz - ALN2 - Math.log(nu) > alnbig) {
          throw new IllegalArgumentException();
        }
        // x2tov is (x/2)^v and xTo2v is (x/2)^(2v); with v = 0 both are 1.
        double vlnz = v * alnz;
        double x2tov = Math.exp(0.5 * vlnz);
        double xTo2v;
        if (vlnz <= alnsml) {
          xTo2v = 0.0;
        } else {
          xTo2v = x2tov * x2tov;
        }
        double a0 = 0.5 * Sfun.gamma(1.0 + v);
        double b0 = 0.5 * Sfun.gamma(1.0 - v);
        double c0;
        if (!(xTo2v <= 0.5) && !(v <= smallNuLimit)) {
          c0 = -0.75 + Sfun.csevl(8.0 * v * v - 1.0, c0Chebyshev);
        } else {
          c0 = -EULER;
        }
        // Division by v happens only when xTo2v ≤ 0.5; with v = 0, xTo2v is 1, so order zero
        // always takes the Chebyshev form and never divides by zero.
        if (xTo2v <= 0.5) {
          alpha[0] = (a0 - xTo2v * b0) / v;
        } else {
          alpha[0] = c0 - alnz * (0.75 + Sfun.csevl(vlnz / 0.35 + 1.0, znu1Chebyshev)) * b0;
        }
        beta[0] = -0.5 * (a0 + xTo2v * b0);
        double z;
        // z = x²/4 is the variable of the Horner sums below.
        if (x <= smallXLimit) {
          z = 0.0;
        } else {
          z = 0.25 * x * x;
        }
        // The term count rises with x: 14 at x = 2 (alnz = 0), 11 at x = 1, and toward 3 as x
        // approaches 0, so it stays within the 32-element arrays.
        int nterms = (int) Math.max(2.0, 11.0 + (8.0 * alnz - 25.19 - alneps) / (4.28 - alnz));
        // Each step divides a0 and b0 by i(i-v) and i(i+v) and builds alpha[i] from alpha[i-1], so
        // the coefficients must be formed in increasing i.
        for (int i = 1; i < nterms; i++) {
          double xi = i;
          a0 /= xi * (xi - v);
          b0 /= xi * (xi + v);
          alpha[i] = (alpha[i - 1] + 2.0 * xi * a0) / (xi * (xi + v));
          beta[i] = (xi - 0.5 * v) * alpha[i] - xTo2v * b0;
        }
        double sumAlpha = alpha[nterms - 1];
        double sumBeta = beta[nterms - 1];
        // Evaluates Σ alpha[i]·z^i and Σ beta[i]·z^i by Horner's rule from the highest term down.
        for (int i = 2; i <= nterms; i++) {
          int j = nterms + 1 - i;
          sumAlpha = alpha[j - 1] + sumAlpha * z;
          sumBeta = beta[j - 1] + sumBeta * z;
        }
        double expX = Math.exp(x);
        // bkv is the scaled value of order v: exp(x) supplies the e^x scaling and the division by
        // x2tov supplies the (x/2)^-v factor.
        double bkv = expX * sumAlpha / x2tov;
        // When the estimate for order nu+1 exceeds alnbig, iswtch is set and only bkv is produced;
        // the second output receives bk1, still NaN from its initialization.
        if (-0.5 * (nu + 1.0) * alnz - 1.3862943611198906 > alnbig) {
          iswtch = 1;
        }
        if (iswtch == 1) {
          eResult[0] = bkv;
          eDkResult[0] = bk1;
          return;
        }
        // bkvPrime applies the same scaling to the beta sum; the order above v then follows as
        // v·bkv/x - bkvPrime.
        double bkvPrime = expX * sumBeta * 2.0 / (x2tov * x);
        if (nu <= 0.5) {
          double bkv1 = v * bkv / x - bkvPrime;
          eResult[0] = bkv;
          eDkResult[0] = bkv1;
          return;
        }
        // For nu > 0.5, v = 1 - nu. Using -v in the same combination gives order v-1 = -nu, whose
        // value equals order nu; then K(nu+1) = 2nu/x·K(nu) + K(nu-1), where K(nu-1) = K(1-nu) is
        // the saved bkv.
        double bkvSaved = bkv;
        bknu = -v * bkv / x - bkvPrime;
        bknu1 = 2.0 * nu * bknu / x + bkvSaved;
      } else {
        double sqrtx = Math.sqrt(x);
        // Up to this argument a rational approximation is used; beyond it both orders receive the
        // leading term SQPI2/sqrt(x).
        if (x <= 9.007199254740638E16) {
          // rational approximation for orders nu and nu+1
          int nterms = (int) Math.min(32.0,
                  Math.max(3.0, -0.6 - 1.02 / x + (-0.27 - 0.53 / x) * alneps));
          // Pass 1 uses order nu (xmu = 4nu², or 0 when nu ≤ smallNuLimit); pass 2 uses order nu+1
          // with xmu = 4(nu+1)².
          for (int inu = 1; inu <= 2; inu++) {
            double xmu;
            if (inu == 1 && nu > smallNuLimit) {
              xmu = 4.0 * nu * nu;
            } else if (inu == 2) {
              xmu = 4.0 * Math.pow(Math.abs(nu) + 1.0, 2.0);
            } else {
              xmu = 0.0;
            }
            an[0] = 1.0 - xmu;
            an[1] = 9.0 - xmu;
            an[2] = 25.0 - xmu;
            // an[1] is zero exactly when xmu = 9, that is order 1.5 on the second pass with nu =
            // 0.5; a closed form then replaces the ratio, which would divide by an[1].
            if (an[1] == 0.0) {
              bk = SQPI2 * (16.0 * x + xmu + 7.0) / (16.0 * x * sqrtx);
            }
            if (an[1] != 0.0) {
              alpha[0] = 1.0;
              alpha[1] = (16.0 * x + an[1]) / an[1];
              alpha[2] = ((768.0 * x + 48.0 * an[2]) * x + an[1] * an[2]) / (an[1] * an[2]);
              beta[0] = 1.0;
              beta[1] = (16.0 * x + (xmu + 7.0)) / an[1];
              beta[2] = ((768.0 * x + 48.0 * (xmu + 23.0)) * x + ((xmu + 62.0) * xmu + 129.0))
                      / (an[1] * an[2]);
              // Terms 4 to nterms come from a recurrence that reads alpha and beta at j-1, j-2 and
              // j-3, so the first three must be set beforehand.
              if (nterms >= 4) {
                for (int i = 4; i <= nterms; i++) {
                  int j = i - 1;
                  int k = i - 1;
                  double x2n = 2 * k - 1;
                  an[j] = Math.pow(x2n + 2.0, 2.0) - xmu;
                  double qq = 16.0 * x2n / an[j];
                  double p1 = -x2n * (12 * k * k - 20 * k - an[0]) / ((x2n - 2.0) * an[j])
                          - qq * x;
                  double p2 = (12 * k * k - 28 * k + 8 - an[0]) / an[j] - qq * x;
                  double p3 = -x2n * an[j - 3] / ((x2n - 2.0) * an[j]);
                  alpha[j] = -p1 * alpha[j - 1] - p2 * alpha[j - 2] - p3 * alpha[j - 3];
                  beta[j] = -p1 * beta[j - 1] - p2 * beta[j - 2] - p3 * beta[j - 3];
                }
              }
              // The result is SQPI2/sqrt(x) times the ratio of the last beta term to the last
              // alpha term.
              bk = SQPI2 * beta[nterms - 1] / (sqrtx * alpha[nterms - 1]);
            }
            if (inu == 1) {
              bk0 = bk;
            }
            if (inu == 2) {
              bk1 = bk;
            }
          }
          eResult[0] = bk0;
          eDkResult[0] = bk1;
          return;
        }
        bknu = SQPI2 / sqrtx;
        bknu1 = bknu;
      }
      eResult[0] = bknu;
      eDkResult[0] = bknu1;
      return;
    }
    throw new IllegalArgumentException("xnu=" + nu);
  }

  /**
   * Computes the Bessel functions of the first kind J<sub>0</sub>(x), ..., J<sub>n</sub>(x).
   * @param x the argument
   * @param n the highest order, n &ge; 0
   * @return n + 1 element array with J<sub>j</sub>(x), j = 0,1,...,n
   */
  public static double[] J( double x, int n ) {
    return J(0.0, x, n);
  }

  /**
   * Computes the Bessel functions of the first kind
   * J<sub>&nu;</sub>(x), ..., J<sub>&nu;+n</sub>(x).
   * @param nu the lowest order, 0 &le; nu &lt; 1
   * @param x the argument
   * @param n the number of additional orders, n &ge; 0
   * @return n + 1 element array with J<sub>&nu;+j</sub>(x), j = 0,1,...,n
   * @exception IllegalArgumentException if x is NaN, n &lt; 0 or nu is out of range
   */
  public static double[] J( double nu, double x, int n ) {
    // NaN would otherwise reach b2js through Math.abs.
    if (Double.isNaN(x)) {
      throw new IllegalArgumentException("x=" + x);
    }
    if (n < 0) {
      throw new IllegalArgumentException("n=" + n);
    }
    if (!(nu < 0.0) && !(nu >= 1.0)) {
      n++;
      double[] res = new double[n];
      // At x = 0 with order 0 the first value is 1 and the rest stay at the array default 0.
      if (x == 0.0 && nu == 0.0) {
        res[0] = 1.0;
        return res;
      }
      // work holds 2n doubles: the first n keep the previous pass of b2js, the last n its ratios.
      double[] work = new double[2 * n];
      b2js(nu, Math.abs(x), n, res, work);
      // Values are computed at |x|, then entries at odd offsets are negated; for nu = 0 this is
      // J_k(-x) = (-1)^k·J_k(x).
      if (x < 0.0) {
        for (int i = 1; i < n; i += 2) {
          res[i] = -res[i];
        }
      }
      return res;
    }
    throw new IllegalArgumentException("xnu=" + nu);
  }

  /**
  Computes J Bessel functions of consecutive orders by backward recurrence,
  increasing the starting index until the results converge.
  */
  private static void b2js( double nu, double x, int n, double[] res, double[] work ) {
    double tolerance = 0.0;
    double tiny = 2.2250738585072147e-308;
    // work[0..n-1] serves as the previous pass; starting from zeros forces a second pass whenever
    // res[0] is nonzero, since the first difference then equals |res[0]|.
    for (int i = 0; i < n; i++) {
      work[i] = 0.0;
    }
    // scale is (x/2)^nu divided by Sfun.gamma(nu + 1), with the power taken as 0 when its log is
    // below logMinDouble; it becomes the numerator of res[0].
    double gamma = Sfun.gamma(nu + 1.0);
    double logTerm = nu * (Math.log(x) + Math.log(0.5));
    double power;
    if (logTerm < logMinDouble) {
      power = 0.0;
    } else {
      power = Math.exp(logTerm);
    }
    double scale = power / gamma;
    // t sets the precision target from decimalDigits and feeds both start-index estimates.
    double t = 2.3026 * decimalDigits + 1.3863;
    // starting index estimate from the number of orders
    double nStart = 0.0;
    if (n > 1) {
      double nm1 = n - 1;
      // u grows as the number of orders shrinks; above 10 a logarithmic formula replaces the
      // quintic in u, and nStart stays 0 for a single order.
      double u = 0.5 * t / nm1;
      double w;
      if (u > 10.0) {
        double v = Math.log(u) - 0.775;
        w = u * (1.0 / (1.0 + (0.775 - Math.log(v)) / (1.0 + v))) / v;
      } else {
        w = u * (u * (u * (u * (5.7941e-05 * u - 0.00176148) + 0.0208645) - 0.129013) + 0.85777)
                + 1.0125;
      }
      nStart = nm1 * w;
    }
    // starting index estimate from the argument
    double u2 = 0.73576 * (t / x);
    double w2;
    // Same two-branch formula as for nStart, applied to u2 = 0.73576·t/x.
    if (u2 > 10.0) {
      double v = Math.log(u2) - 0.775;
      w2 = u2 * (1.0 / (1.0 + (0.775 - Math.log(v)) / (1.0 + v))) / v;
    } else {
      double lnTerm = -9.7561 + Math.log(u2);
      double poly = 0.0;
      // degree = logMinDouble/lnTerm with both negative; it drops below 5 only for very small u2,
      // which then leaves out the highest coefficients of the quintic.
      int degree = (int) (logMinDouble / lnTerm);
      if (degree >= 5) {
        poly = 5.7941e-05 * u2 - 0.00176148;
      }
      if (degree >= 4) {
        poly = u2 * poly + 0.0208645;
      }
      if (degree >= 3) {
        poly = u2 * poly - 0.129013;
      }
      if (degree >= 2) {
        poly = u2 * poly + 0.85777;
      }
      w2 = u2 * poly + 1.0125;
    }
    // If 1.3591·x·w2 would exceed Double.MAX_VALUE, every result is set to Double.MAX_VALUE and no
    // recurrence runs; the same happens below when the estimate passes over.
    if (x > 1.0 && 1.3591 * w2 > Double.MAX_VALUE / x) {
      for (int i = 0; i < n; i++) {
        res[i] = Double.MAX_VALUE;
      }
      return;
    }
    double mStart = 1.3591 * x * w2;
    if (mStart > over) {
      for (int i = 0; i < n; i++) {
        res[i] = Double.MAX_VALUE;
      }
      return;
    }
    // m is one more than the larger of the two estimates.
    int m = (int) (1.0 + mStart);
    if (nStart > mStart) {
      m = (int) (1.0 + nStart);
    }
    double diff;
    // Each pass redoes the whole recurrence from start index m, which grows by 5 after a failed
    // comparison.
    do {
      diff = tolerance;
      int k = 0;
      double coef = 1.0;
      // coef is the product of (k + nu)/(k + 1) for k = 1 to m/2; the do-while runs at least once,
      // so j = 2k is at least 2.
      int half = m / 2;
      do {
        k++;
        double xk = k;
        coef = coef * (xk + nu) / (xk + 1.0);
      } while (k < half);
      int j = k + k;
      double ratio = 0.0;
      double sum = 0.0;
      // backward recurrence for the ratios
      do {
        // After step j, ratio is 1/(2(nu+j)/x - previous ratio), the quotient of orders nu+j and
        // nu+j-1, built from the top down.
        double denom = 2.0 * (nu + j) / x - ratio;
        // tiny takes the sign of denom, so a denominator smaller than tiny in magnitude becomes a
        // same-signed tiny value and 1/denom stays finite.
        tiny *= Sfun.sign(1.0, denom);
        if (Math.abs(denom) < Math.abs(tiny)) {
          denom = tiny;
        }
        ratio = 1.0 / denom;
        double term = 0.0;
        // Only even j add to the normalizing sum, each advancing coef by (j + 2)/(j + 2nu).
        if (j % 2 != 1) {
          double xj = j;
          coef = coef * (xj + 2.0) / (xj + (nu + nu));
          term = coef * (xj + nu);
        }
        sum = ratio * (term + sum);
        int idx = n + j;
        // Ratios for j < n are stored at work[n + j - 1] for the forward pass.
        if (j < n) {
          work[idx - 1] = ratio;
        }
      } while (--j >= 1);
      // res[0] is scale over 1 plus the sum; each higher entry is its predecessor times the stored
      // ratio.
      res[0] = scale / (1.0 + sum);
      if (n > 1) {
        // Up to 45 entries are multiplied directly; later entries start at 0 and take the product
        // under an extra test on the ratio and logMinDouble.
        int limit = Math.min(45, n - 1);
        for (int i = 1; i <= limit; i++) {
          res[i + 1 - 1] = work[n + i - 1] * res[i - 1];
        }
        if (limit != n - 1) {
          limit++;
          for (int i = limit; i <= n - 1; i++) {
            int next = i + 1;
            int r = n + i;
            res[next - 1] = 0.0;
            if (Math.abs(work[r - 1]) < 1.0) {
              if (Math.abs(res[i - 1]) > logMinDouble / Math.abs(work[r - 1])) {
                res[next - 1] = work[r - 1] * res[i - 1];
              }
            } else {
              res[next - 1] = work[r - 1] * res[i - 1];
            }
          }
        }
      }
      // The pass is accepted when each element differs from the previous pass by at most
      // EPSILON_LARGE times its size. On the first failing element the pass is copied into work, m
      // grows by 5 and the outer loop repeats; copying only n elements leaves the stored ratios in
      // place.
      for (int i = 1; i <= n; i++) {
        diff = Math.abs(res[i - 1] - work[i - 1]);
        tolerance = EPSILON_LARGE * Math.abs(res[i - 1]);
        if (diff > tolerance) {
          System.arraycopy(res, 0, work, 0, n);
          m += 5;
          break;
        }
      }
    } while (diff > tolerance);
  }

  /**
   * Computes the modified Bessel functions of the first kind
   * I<sub>0</sub>(x), ..., I<sub>n</sub>(x).
   * @param x the argument, |x| &le; 709
   * @param n the highest order, n &gt; 0
   * @return n + 1 element array with I<sub>j</sub>(x), j = 0,1,...,n
   */
  public static double[] I( double x, int n ) {
    return I(0.0, x, n);
  }

  /**
   * Computes the modified Bessel functions of the first kind
   * I<sub>&nu;</sub>(x), ..., I<sub>&nu;+n</sub>(x).
   * @param nu the lowest order, 0 &le; nu &lt; 1
   * @param x the argument, |x| &le; 709
   * @param n the number of additional orders, n &gt; 0
   * @return n + 1 element array with I<sub>&nu;+j</sub>(x), j = 0,1,...,n;
   * all elements are NaN if not all values could be computed
   * @exception IllegalArgumentException if x is NaN, |x| &gt; 709, n &le; 0
   * or nu is out of range
   */
  public static double[] I( double nu, double x, int n ) {
    double t2=0.0,t3=0.0,t4=0.0,t5=0.0,t6=0.0,t7=0.0,t8=0.0,t9=0.0,t10=0.0,t11=0.0,t12=0.0,t13=0.0,t14=0.0;
    double t15=0.0,t16=0.0,t17=0.0;

    if (Double.isNaN(x)) {
      throw new IllegalArgumentException("x=" + x);
    }
    double absx = Math.abs(x);
    if (absx > expx) {
      throw new IllegalArgumentException();
    }
    if (n <= 0) {
      throw new IllegalArgumentException("n=" + n);
    }
    if (!(nu < 0.0) && !(nu >= 1.0)) {
      n++;
      double[] out = new double[n];
      double ax = absx;
      // n2 is the integer part of |x|; the forward search starts at order n2 + 1, where p = en/ax
      // is already above 2.
      int n2 = (int) ax;
      int ncalc = n;
      // Arguments of at least rtnsig use backward recurrence; smaller ones use the two-term series
      // in the else branch.
      if (ax >= rtnsig) {
        // find the starting index for the backward recurrence
        int nbmx = n - n2;
        int k = n2 + 1;
        double en = k + k + (nu + nu);
        double plast = 1.0;
        double p = en / ax;
        // test is the growth target for p. For 2n2 ≤ 75 it is 2E16 over 1.585^n2: with |x| = 5,
        // 1.585^5 is about 10, so test is about 2E15; larger n2 use sqrt(2E16·p).
        double test = 2E16;
        double testSq = test * p;
        if (2 * n2 > 75) {
          test = Math.sqrt(testSq);
        }
        if (2 * n2 <= 75) {
          test /= Math.pow(1.585, n2);
        }
        // break recurrence skips the final forward loop, while a plain break leaves only the while
        // loop and still runs that do-while.
        recurrence: {
          // The stepwise overflow search runs only when at least 3 orders lie above n2.
          if (nbmx >= 3) {
            double tover = enten / ensig;
            int nstart = n2 + 2;
            int nend = n - 1;
            double enStart = nstart + nstart - 2.0 + (nu + nu);
            int j = nstart;
            while (true) {
              // Reaching nend without overflow raises test to at least sqrt(plast·ensig)·sqrt(2p)
              // and lets the final do-while continue from order nend.
              if (j > nend) {
                k = nend;
                en = k + k + (nu + nu);
                test = Math.max(test, Math.sqrt(plast * ensig) * Math.sqrt(p + p));
                break;
              }
              enStart += 2.0;
              double pold = plast;
              plast = p;
              p = enStart * plast / ax + pold;
              if (p > tover) {
                // rescale to avoid overflow
                double scaleFactor = enten;
                // After dividing by enten the recurrence runs on until the scaled value passes 1;
                // test is rebuilt from the last two values, and orders first to last are replayed
                // from the saved pair to find the first l where psave·psavel exceeds test.
                double pScaled = p / scaleFactor;
                plast /= scaleFactor;
                double psave = pScaled;
                double psavel = plast;
                int first = j + 1;
                double poldScaled;
                do {
                  j++;
                  enStart += 2.0;
                  poldScaled = plast;
                  plast = pScaled;
                  pScaled = enStart * plast / ax + poldScaled;
                } while (pScaled <= 1.0);
                double ratio = enStart / ax;
                test = poldScaled * plast * (0.5 - 0.5 / (ratio * ratio)) / ensig;
                p = plast * scaleFactor;
                k = j - 1;
                en = enStart - 2.0;
                int last = Math.min(n, k);
                for (int l = first; l <= last; l++) {
                  double psaveOld = psavel;
                  psavel = psave;
                  psave = en * psavel / ax + psaveOld;
                  if (psave * psavel > test) {
                    // ncalc drops below n, which at the end turns the whole array into NaN.
                    ncalc = l - 1;
                    break recurrence;
                  }
                }
                ncalc = last + 1;
                break;
              }
              j++;
            }
          }
          // Continues the forward recurrence until p reaches test; k is then the starting order of
          // the backward pass.
          do {
            k++;
            en += 2.0;
            double pold = plast;
            plast = p;
            p = en * plast / ax + pold;
          } while (p < test);
        }
        // backward recurrence with normalizing sum
        int m = k + 1;
        // Backward values start at 1/p with 0 above it; sum weights each value by empal and
        // rescales by emp2al/em, with emp2al forced to 1 when the order index reaches 2.
        double enDown = en + 2.0;
        double plastDown = 0.0;
        double pDown = 1.0 / p;
        double em = m - 1.0;
        double empal = em + nu;
        double emp2al = em - 1.0 + (nu + nu);
        double sum = pDown * empal * emp2al / em;
        // nend counts backward steps above the highest requested order; their values are not
        // stored.
        int nend = m - n;
        if (nend > 0) {
          for (int l = 1; l <= nend; l++) {
            m--;
            enDown -= 2.0;
            double pold = plastDown;
            plastDown = pDown;
            pDown = enDown * plastDown / absx + pold;
            em -= 1.0;
            emp2al -= 1.0;
            // At m == 1 the loop stops before updating sum, as no lower order remains.
            if (m == 1) {
              break;
            }
            if (m == 2) {
              emp2al = 1.0;
            }
            empal -= 1.0;
            sum = (sum + pDown * empal) * emp2al / em;
          }
        }
        double total;
        // When the start is at or above n, storage begins at out[m-1] and runs down to out[0],
        // each step also adding to sum.
        if (nend >= 0) {
          out[m - 1] = pDown;
          if (n <= 1) {
            total = sum + sum + pDown;
          } else {
            int l = m - 1;
            double enNext = enDown - 2.0;
            out[l - 1] = enNext * pDown / absx + plastDown;
            if (l != 1) {
              double emNext = em - 1.0;
              double emp2alNext = emp2al - 1.0;
              if (l == 2) {
                emp2alNext = 1.0;
              }
              double empalNext = empal - 1.0;
              sum = (sum + out[l - 1] * empalNext) * emp2alNext / emNext;
              int count = l - 2;
              if (count != 0) {
                for (int c = 1; c <= count; c++) {
                  l--;
                  enNext -= 2.0;
                  out[l - 1] = enNext * out[l] / absx + out[l + 1];
                  emNext -= 1.0;
                  emp2alNext -= 1.0;
                  if (l == 2) {
                    emp2alNext = 1.0;
                  }
                  empalNext -= 1.0;
                  sum = (sum + out[l - 1] * empalNext) * emp2alNext / emNext;
                }
              }
              // out[0] uses 2·empalNext as the order factor of the recurrence instead of enNext.
              out[0] = 2.0 * empalNext * out[1] / absx + out[2];
            }
            // total, twice the sum plus the lowest-order value, normalizes every entry.
            total = sum + sum + out[0];
          }
        } else {
          // A start below n leaves the entries above m at zero and recurs down from out[m-1].
          out[m - 1] = pDown;
          int shortfall = -nend;
          for (int l = m; l < n; l++) {
            out[l] = 0.0;
          }
          int count = m - 2;
          if (n != 0) {
            for (int c = 1; c <= count; c++) {
              m--;
              enDown -= 2.0;
              out[m - 1] = enDown * out[m] / absx + out[m + 1];
              em -= 1.0;
              emp2al -= 1.0;
              if (m == 2) {
                emp2al = 1.0;
              }
              empal -= 1.0;
              sum = (sum + out[m - 1] * empal) * emp2al / em;
            }
          }
          out[0] = 2.0 * empal * out[1] / absx + out[2];
          total = sum + sum + out[0];
        }
        // normalize
        if (nu != 0.0) {
          // For nonzero nu the total also takes Sfun.gamma(1 + nu) and (|x|/2)^-nu.
          total = total * Sfun.gamma(1.0 + nu) * Math.pow(absx * 0.5, -nu);
        }
        // Dividing by norm = total·e^-|x| fixes the scale of all backward values at once; entries
        // below enmten, or enmten·norm when norm > 1, are zeroed first.
        double norm = total * Math.exp(-absx);
        double limit = enmten;
        if (norm > 1.0) {
          limit *= norm;
        }
        for (int l = 1; l <= n; l++) {
          if (out[l - 1] < limit) {
            out[l - 1] = 0.0;
          }
          out[l - 1] = out[l - 1] / norm;
        }
      } else {
        // two-term power series for small x
        double pl = 1.0;
        // pl starts as (|x|/2)^nu over Sfun.gamma(1 + nu), or 1 for nu = 0, and xpot is the order
        // plus one; each entry is pl·(1 + sk0/xpot) with sk0 = x²/4.
        double xpot = 1.0 + nu;
        double halfx = 0.0;
        if (absx > enmten) {
          halfx = 0.5 * absx;
        }
        if (nu != 0.0) {
          pl = Math.pow(halfx, nu) / Sfun.gamma(xpot);
        }
        double tx = -absx;
        double sk0 = 0.0;
        // sk0 is kept only when |x| changes 1 + |x|; otherwise one term remains.
        if (absx + 1.0 > 1.0) {
          sk0 = halfx * halfx;
        }
        // With nu = 0 and x = 0.005: halfx = 0.0025, sk0 = 6.25e-6, out[0] = 1 + 6.25e-6, and the
        // loop gives out[1] = 0.0025·(1 + 3.125e-6).
        out[0] = pl + pl * sk0 / xpot;
        // A zero first value for nonzero x sets ncalc to 0, so the result becomes NaN.
        if (absx != 0.0 && out[0] == 0.0) {
          ncalc = 0;
        }
        if (n != 1) {
          // At x = 0 the higher orders are exactly 0 and the array returns at once.
          if (absx <= 0.0) {
            for (int l = 1; l < n; l++) {
              out[l] = 0.0;
            }
            return out;
          }
          double tk2 = halfx;
          // tover is an underflow floor: pl at or below tover·xpot becomes 0, and the first zero
          // entry lowers ncalc.
          double tover = 4e-323 / absx;
          if (sk0 != 0.0) {
            tover = 2e-323 / sk0;
          }
          for (int l = 2; l <= n; l++) {
            // Each order multiplies pl by halfx and divides by the previous xpot, adding one power
            // of x/2 and one factor of the order.
            double tk1 = pl / xpot;
            xpot += 1.0;
            pl = tk1 * tk2;
            if (pl <= tover * xpot) {
              pl = 0.0;
            }
            out[l - 1] = pl + pl * sk0 / xpot;
            if (out[l - 1] == 0.0 && ncalc > l) {
              ncalc = l - 1;
            }
          }
        }
      }
      // Any order left uncomputed makes every element NaN rather than returning a partial array.
      if (ncalc != n) {
        for (int l = 0; l < n; l++) {
          out[l] = Double.NaN;
        }
        return out;
      }
      // Odd offsets are negated for negative x, as in J.
      if (x < 0.0) {
        for (int l = 1; l < n; l += 2) {
          out[l] = -out[l];
        }
      }
      return out;
    }
    throw new IllegalArgumentException("xnu=" + nu);
  }

  /**
   * Computes the Bessel functions of the second kind
   * Y<sub>&nu;</sub>(x), ..., Y<sub>&nu;+n</sub>(x).
   * @param nu the lowest order, 0 &le; nu &lt; 1
   * @param x the argument, x &gt; 0
   * @param n the number of additional orders, n &ge; 0
   * @return n + 1 element array with Y<sub>&nu;+j</sub>(x), j = 0,1,...,n;
   * a one element array holding NaN if x is NaN, x &le; 0 or n &lt; 0;
   * NaN elements if nu is out of range
   */
  public static double[] Y( double nu, double x, int n ) {
    // This one-element NaN array is returned for NaN x, for x ≤ 0 and for n < 0.
    double[] nan = new double[1];
    nan[0] = Double.NaN;
    if (Double.isNaN(x)) {
      return nan;
    }
    // NaN was handled above, so only positive x with n ≥ 0 passes.
    if (!(x <= 0.0) && n >= 0) {
      n++;
      double[] by = new double[n];
      double[] termA = new double[6];
      double[] termB = new double[6];
      double[] deriv = new double[17];
      if (n <= 0) {
        for (int i = 0; i < n; i++) {
          by[i] = Double.NaN;
        }
        return by;
      }
      // An order outside [0, 1) skips to the NaN fill at the end, which returns n NaN elements.
      if (!(nu < 0.0) && !(nu >= 1.0)) {
        // Arguments below zmin give -Double.MAX_VALUE in every slot; above zMaxLimit they give
        // zeros.
        if (x < zmin) {
          for (int i = 0; i < n; i++) {
            by[i] = -Double.MAX_VALUE;
          }
          return by;
        }
        if (x > zMaxLimit) {
          for (int i = 0; i < n; i++) {
            by[i] = 0.0;
          }
          return by;
        }
        double ax = x;
        int ncalc = 0;
        double alpha = nu;
        int minOrders = 2;
        if (alpha < zmin) {
          alpha = 0.0;
        }
        // Below 1/32 a power series is used, below zStopConst Taylor stepping from a tabulated
        // point, otherwise an asymptotic form; each path that does not return early ends in the
        // shared forward recurrence.
        if (ax < 0.03125) {
          // series expansion for small x
          double halfx = ax * 0.5;
          double halfx2 = halfx * halfx;
          // Between gnuLow and gnuHigh, orders alpha and alpha+1 come from series in positive and
          // negative order, joined through sin and cos of the order times π.
          if (!(alpha < gnuLow) && !(alpha > gnuHigh)) {
            double negHalfx2 = -halfx2;
            double order = alpha;
            // piNu is alpha·π/2, or (1 - alpha)·π/2 above 0.5 with cos negated to match: alpha =
            // 0.75 gives sin ≈ 0.707 and cos ≈ -0.707, the values at 0.75π.
            double piNu = alpha / twoOverPi;
            if (alpha > 0.5) {
              piNu = (1.0 - alpha) / twoOverPi;
            }
            double twoPiNu = piNu + piNu;
            double sin = Math.sin(twoPiNu);
            double cos = Math.cos(twoPiNu);
            if (alpha > 0.5) {
              cos = -cos;
            }
            double pow = Math.pow(halfx, order);
            double invPow = 1.0 / pow;
            // i = 0 handles order alpha and i = 1 order alpha + 1; j = 0 uses +order with factor
            // pow, j = 1 uses -order with factor invPow = (x/2)^-alpha.
            for (int i = 0; i < 2; i++) {
              double factor = pow;
              for (int j = 0; j < 2; j++) {
                // g is order - 0.5, lowered by 1 when above 0.5; the rational value is then
                // multiplied by order or divided by order+1 and order+2, per i and j, to reach the
                // needed argument.
                double g = order - 0.5;
                if (j == 1) {
                  g += 2.0;
                }
                if (g > 0.5) {
                  g -= 1.0;
                }
                double num = gammaNumCoef[0] * g;
                double den = g;
                for (int l = 1; l < 7; l++) {
                  num = (num + gammaNumCoef[l]) * g;
                  den = (den + gammaDenCoef[l]) * g;
                }
                double gammaValue = sqrtPiOverTwo + num / (den + gammaDenCoef[0]);
                if (j < i) {
                  gammaValue *= order;
                }
                if (j == 1) {
                  gammaValue /= order + 1.0;
                }
                if (i * j == 1) {
                  gammaValue /= order + 2.0;
                }
                // series = Σ_{k=0}^{4} (-x²/4)^k / (k!·(order+1)···(order+k)), built by Horner
                // from fact[4] down to fact[0].
                double series = fact[4];
                double kk = 4.0;
                for (int l = 0; l < 4; l++) {
                  series = series * negHalfx2 / (order + kk) + fact[4 - l - 1];
                  kk -= 1.0;
                }
                termA[j] = factor * series / gammaValue;
                // For i = j = 1 the factor is still (x/2)^-alpha, so one more division by halfx
                // gives the power -(alpha + 1).
                if (i * j == 1) {
                  termA[j] /= halfx;
                }
                order = -order;
                factor = invPow;
              }
              // The two series meet through the cosine and sine of the order times π; the i < n
              // test keeps order alpha+1 out of a one-element array.
              if (i < n) {
                by[i] = (cos * termA[0] - termA[1]) / sin;
              }
              // With both starting orders known, higher ones follow from Y(v+1) = 2v/x·Y(v) -
              // Y(v-1), twoNu starting at 2(alpha + 1).
              if (i == 1 && n > 1) {
                double twoNu = alpha + alpha + 2.0;
                int limit = n;
                for (int l = 2; l < limit; l++) {
                  // If |by[l-1]| ≥ 1 and twoNu/ax would push the product past Double.MAX_VALUE,
                  // the remaining entries become -Double.MAX_VALUE and the array returns.
                  if (Math.abs(by[l - 1]) >= 1.0
                          && Math.abs(twoNu / ax) >= Math.abs(Double.MAX_VALUE / by[l - 1])) {
                    for (int m = l; m < n; m++) {
                      by[m] = -Double.MAX_VALUE;
                    }
                    return by;
                  }
                  by[l] = twoNu * by[l - 1] / ax - by[l - 2];
                  twoNu += 2.0;
                }
                return by;
              }
              // Order alpha + 1 adds π to the phase, flipping sin and cos, and pow gains a factor
              // halfx; invPow stays, which the extra division by halfx makes up.
              cos = -cos;
              sin = -sin;
              order = alpha + 1.0;
              pow *= halfx;
            }
          } else {
            // Orders near 0 or 1 use v = alpha or alpha - 1, so |v| is small; alpha above gnuHigh
            // gives a negative v.
            double v = alpha;
            if (alpha > gnuHigh) {
              v = alpha - 1.0;
            }
            // p1, p2 and termB[0] are the three polynomials in v, then divided by 1 - v, 1 - v²
            // and 1 + v.
            double p1 = f1Coef[16];
            double p2 = 0.0;
            termB[0] = f3Coef[16];
            for (int i = 0; i < 16; i++) {
              p1 = p1 * v + f1Coef[i];
              p2 = p2 * v + f2Coef[i];
              termB[0] = termB[0] * v + f3Coef[i];
            }
            double g1 = p1 / (1.0 - v);
            double g2 = p2 / (1.0 - v * v);
            termB[0] /= 1.0 + v;
            double lnHalfx2 = 2.0 * Math.log(halfx);
            double vLn = v * lnHalfx2;
            double pow;
            // If v·ln(x²/4) is below negLnHalf, (x/2)^(2v) is taken directly and termA[0] divides
            // by v. Otherwise, which covers v = 0 and every negative v here, expm1 =
            // ln(x²/4)·Σ_{k=1}^{17} (v·ln(x²/4))^(k-1)/k! stands for ((x/2)^(2v) - 1)/v with no
            // division by v.
            if (vLn < negLnHalf) {
              pow = Math.pow(halfx, v + v);
              termA[0] = (pow * g1 - termB[0]) / v;
            } else {
              double e = fact[17];
              for (int i = 1; i <= 16; i++) {
                e = e * vLn + fact[18 - i - 1];
              }
              double expm1 = lnHalfx2 * e;
              termA[0] = g2 + expm1 * g1;
              pow = v * expm1 + 1.0;
            }
            double k = 1.0;
            // termA[1..5] and termB[1..5] each follow from their predecessor for k = 1 to 5.
            for (int i = 1; i < 6; i++) {
              double km = k - v;
              termB[i] = termB[i - 1] / (km * k);
              termA[i] = (termA[i - 1] * (1.0 - v / k) / km - 2.0 * termB[i]) / (k + v);
              k += 1.0;
            }
            // Horner in -x²/4: sumA = Σ_{j=0}^{4} termA[j]·(-x²/4)^j and sumB = Σ_{j=1}^{5}
            // ((j+v)·termA[j] + termB[j])·(-x²/4)^(j-1).
            double kv = 5.0 + v;
            double sumA = termA[4];
            double sumB = kv * termA[5] + termB[5];
            // halfx2 below 1e-30 is dropped, leaving only the leading coefficients of both sums.
            if (halfx2 < 1e-30) {
              halfx2 = 0.0;
            }
            for (int i = 0; i < 4; i++) {
              int j = 4 - i;
              kv -= 1.0;
              sumB = -sumB * halfx2 + kv * termA[j] + termB[j];
              sumA = sumA * -halfx2 + termA[j - 1];
            }
            // sqrt is (x/2)^v; y0 = sumA/sqrt is the order-v value, and ratio = 2v/x with diff
            // gives order v + 1.
            double diff = pow * g1 / halfx - sumB * halfx;
            double sqrt = Math.sqrt(pow);
            double ratio = v / halfx;
            double y0 = sumA / sqrt;
            // Negative v means alpha = v + 1: the order-(v+1) formula yields by[0], and by[1]
            // follows by recurrence with factor2 = 2v/x + 2/x = 2alpha/x.
            if (v < 0.0) {
              by[0] = ratio * y0 - diff / sqrt;
              double factor2 = ratio + 2.0 / ax;
              // For negative by[0] the test holds when factor2·by[0] would fall below
              // -Double.MAX_VALUE; the higher entries then become -Double.MAX_VALUE.
              if (factor2 >= -Double.MAX_VALUE / by[0]) {
                for (int i = 1; i < n; i++) {
                  by[i] = -Double.MAX_VALUE;
                }
                return by;
              }
              if (n > 1) {
                by[1] = factor2 * by[0] - y0;
              }
            } else {
              by[0] = y0;
              if (n > 1) {
                by[1] = ratio * by[0] - diff / sqrt;
              }
            }
          }
        } else if (ax < zStopConst) {
          // Taylor series steps from a tabulated starting point
          int interval = (int) ((ax + 3.5) / 3.0);
          double x0 = interval * 3.0 - 2.0;
          // nterm is 11, 10, then 9 from interval 3 on; pa/qa and pa1/qa1 evaluate row interval-1
          // of pCoef and qCoef as rational functions of alpha and alpha + 1.
          int nterm = Math.max(9, 12 - interval);
          double alpha1 = alpha + 1.0;
          double pa = pCoef[interval - 1][0] * alpha + pCoef[interval - 1][1];
          double pa1 = pa + pCoef[interval - 1][0];
          double qa = alpha + qCoef[interval - 1][0];
          double qa1 = qa + 1.0;
          for (int i = 2; i < nterm; i++) {
            pa = pa * alpha + pCoef[interval - 1][i];
            qa = qa * alpha + qCoef[interval - 1][i - 1];
            pa1 = pa1 * alpha1 + pCoef[interval - 1][i];
            qa1 = qa1 * alpha1 + qCoef[interval - 1][i - 1];
          }
          // Steps are 1/16, or 1/8 beyond 4, signed toward x; the Taylor order is 14, or 11 beyond
          // 4.
          double step = 0.0625;
          if (ax > 4.0) {
            step += step;
          }
          double dist = ax - x0;
          if (dist < 0.0) {
            step = -step;
          }
          int order = 14;
          if (ax > 4.0) {
            order = 11;
          }
          // Both start values carry the factor x0^(alpha+1); deriv[0] belongs to order alpha + 1
          // and deriv[1], its derivative, to order alpha.
          double scale = 1.0;
          if (x0 != 1.0) {
            scale = Math.pow(x0, alpha) * x0;
          }
          deriv[0] = pa1 / qa1 * scale;
          deriv[1] = pa / qa * scale;
          double twoAlpha1 = 2.0 * alpha1 - 1.0;
          // Below 0.5 a larger distance sets the step count, which covers the shorter steps taken
          // from steps 9, 17 and 25. For x = 0.1: dist = -1.7 and steps = 27 + 1 = 28; eight steps
          // of -1/16 reach 0.5, eight of -1/32 reach 0.25, eight of -1/64 reach 0.125, three of
          // -1/128 reach about 0.1016, and the last step is x - x0.
          if (ax < 0.5) {
            dist = ax + ax - 1.5;
            if (ax < 0.25) {
              dist = 4.0 * ax - 2.0;
              if (ax < 0.125) {
                dist = 8.0 * ax - 2.5;
              }
            }
          }
          int steps = (int) (dist / step) + 1;
          double errA = 0.0;
          double errB = 0.0;
          double sumA = deriv[0];
          double sumB = deriv[1];
          int nderiv = order + 3;
          for (int i = 1; i <= steps; i++) {
            // On the last step the condition assigns step = x - x0, landing exactly on x, and
            // skips the update if that is 0; short-circuit evaluation leaves earlier steps at
            // their set size.
            if (i < steps || (step = ax - x0) != 0.0) {
              if (ax < 1.0) {
                if (i == 9) {
                  step = Math.max(step, -0.03125);
                }
                if (i == 17) {
                  step = Math.max(step, -0.015625);
                }
                if (i == 25) {
                  step = Math.max(step, -0.0078125);
                }
              }
              double recip = 1.0 / x0;
              // deriv[2] through deriv[order + 2] come from a three-term relation in 1/x0 using
              // the two known values.
              deriv[2] = twoAlpha1 * recip * deriv[1] - deriv[0];
              double kk = 1.0;
              double c = twoAlpha1;
              for (int j = 3; j < nderiv; j++) {
                c -= 1.0;
                deriv[j] = (c * deriv[j - 1] - kk * deriv[j - 3]) * recip - deriv[j - 2];
                kk += 1.0;
              }
              // incA = Σ_{k=1}^{order+1} deriv[k]·step^k/k! advances deriv[0]; incB, built from
              // deriv[k+1], advances deriv[1].
              double incA = fact[order + 1] * deriv[order + 1] * step;
              double incB = fact[order + 1] * deriv[order + 2] * step;
              int idx = order + 1;
              for (int j = 0; j < order; j++) {
                incA = (incA + fact[idx - 1] * deriv[idx - 1]) * step;
                incB = (incB + fact[idx - 1] * deriv[idx]) * step;
                idx--;
              }
              // compensated summation
              double tA = errA + incA;
              double newA = sumA + tA;
              // errA keeps the rounding lost in adding tA and feeds it into the next increment;
              // errB does the same for sumB.
              errA = tA + (sumA - newA);
              sumA = newA;
              double tB = errB + incB;
              double newB = sumB + tB;
              errB = tB + (sumB - newB);
              sumB = newB;
              x0 += step;
              deriv[0] = sumA;
              deriv[1] = sumB;
            }
          }
          // Dividing by x^(alpha+1) removes the common factor: deriv[1] gives order alpha and
          // deriv[0] order alpha + 1.
          double scaleX = Math.pow(ax, alpha) * ax;
          by[0] = deriv[1] / scaleX;
          if (n > 1) {
            by[1] = deriv[0] / scaleX;
          }
        } else {
          // asymptotic expansion for large x
          if (!(ax <= zMaxLimit)) {
            for (int i = 0; i < n; i++) {
              by[i] = 0.0;
            }
            return by;
          }
          // xc is the amplitude and aye = 1/(64x²) the expansion variable; m is 17 below conLow,
          // then 13, 9, and 4 from 130 on.
          double xc = rtpi2 / Math.sqrt(ax);
          double aye = 0.015625 / (ax * ax);
          int m = 17;
          if (ax >= conLow) {
            m = 13;
          }
          if (ax >= conHigh) {
            m = 9;
          }
          if (ax >= 130.0) {
            m = 4;
          }
          double xm = 4.0 * m;
          // xna counts whole periods twopi in x; the reduction removes xna times a constant built
          // from the ra–rz pieces, then (alpha + 0.5)·π/2, which is π/4 for alpha = 0.
          double xna = (int) (ax / twopi);
          // argument reduction in pieces to keep precision
          double reduced = ax - xna * 6.0 - xna * ra
                  - rSmall * (xna * rb + rSmall * (xna * rc + rSmall * xna * rd))
                  - Math.pow(rSmall, 4.0) * (xna * re
                  + rSmall * (xna * rf + rSmall * (xna * rg + rSmall * xna * rh)))
                  - Math.pow(rSmall, 8.0) * (xna * rj
                  + rSmall * (xna * rk + rSmall * (xna * rl + rSmall * xna * rm)))
                  - Math.pow(rSmall, 12.0) * (xna * rn
                  + rSmall * (xna * rp + rSmall * (xna * rq + rSmall * xna * rr)))
                  - Math.pow(rSmall, 16.0) * (xna * rs
                  + rSmall * (xna * rt + rSmall * (xna * ru + rSmall * xna * rv)))
                  - Math.pow(rSmall, 20.0) * (xna * rw
                  + rSmall * (xna * rx + rSmall * (xna * ry + rSmall * xna * rz)))
                  - (alpha + 0.5) / twoOverPi;
          double sin = Math.sin(reduced);
          double cos = Math.cos(reduced);
          double twoNu = alpha + alpha;
          // i = 0 gives order alpha and i = 1 order alpha + 1; P and Q are evaluated by Horner
          // from term m down, using the factors s and t and the reciprocal factorials.
          for (int i = 0; i < 2; i++) {
            double s1 = (xm - 1.0 - twoNu) * (xm - 1.0 + twoNu) * aye * 0.5;
            double t1 = (twoNu - (xm - 3.0)) * (twoNu + (xm - 3.0));
            double p0 = s1 * t1 * fact[2 * m];
            double q0 = s1 * ((twoNu - (xm + 1.0)) * (twoNu + (xm + 1.0))) * fact[2 * m + 1];
            double k = xm;
            int idx = m + m;
            double tPrev = t1;
            for (int j = 1; j < m; j++) {
              k -= 4.0;
              double s = (k - 1.0 - twoNu) * (k - 1.0 + twoNu);
              double t = (twoNu - (k - 3.0)) * (twoNu + (k - 3.0));
              p0 = (p0 + fact[idx - 2]) * s * t * aye;
              q0 = (q0 + fact[idx - 1]) * s * tPrev * aye;
              idx -= 2;
              tPrev = t;
            }
            // twoNu² - 1 equals 4ν² - 1 for the current order ν, the factor of the cosine term.
            if (i < n) {
              by[i] = xc * ((p0 + 1.0) * sin + (q0 + 1.0) * (twoNu * twoNu - 1.0) / (8.0 * ax) * cos);
            }
            // The next order shifts the phase by π/2: sin becomes -cos, cos becomes sin, and twoNu
            // grows by 2.
            double swap = sin;
            sin = -cos;
            cos = swap;
            twoNu += 2.0;
          }
        }
        // forward recurrence for the higher orders
        if (n > 1) {
          // Same recurrence and overflow guard as in the small-x series: twoNu = 2(alpha + 1)
          // first gives by[2] = 2(alpha + 1)/x·by[1] - by[0].
          double twoNu = alpha + alpha + 2.0;
          int limit = n;
          for (int i = 2; i < limit; i++) {
            if (Math.abs(by[i - 1]) >= 1.0
                    && Math.abs(twoNu / ax) >= Math.abs(Double.MAX_VALUE / by[i - 1])) {
              for (int j = i; j < n; j++) {
                by[j] = -Double.MAX_VALUE;
              }
              return by;
            }
            by[i] = twoNu * by[i - 1] / ax - by[i - 2];
            twoNu += 2.0;
          }
          return by;
        }
        return by;
      }
      // Reached only for an order outside [0, 1); every element is NaN.
      for (int i = 0; i < n; i++) {
        by[i] = Double.NaN;
      }
      return by;
    }
    return nan;
  }
}
