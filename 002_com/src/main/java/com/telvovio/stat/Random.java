/*
 * Draws pseudorandom values from many probability distributions on top of java.util.Random, and
 * every sampler gets its uniforms through nextFloat and so through the overridden next(bits). That
 * method sends each request to a user BaseGenerator when one is set, else to a multiplicative
 * generator modulo 2147483647 when a nonzero multiplier is set, else to the inherited generator,
 * so setMultiplier and skip only matter in the multiplicative mode. Gamma, hypergeometric and
 * Student's t sampling cache setup values keyed by their parameters in transient fields, each
 * guarded by a synchronized block and rebuilt by readObject after deserialization. Several
 * samplers build on others: chi-squared and negative binomial use nextGamma, F uses
 * nextChiSquared, Rayleigh uses nextWeibull, and the copula methods combine independent draws with
 * the matrix a Cholesky object returns.
 */
package com.telvovio.stat;

import com.telvovio.Warning;
import com.telvovio.math.BLAS;
import com.telvovio.math.Cholesky;
import com.telvovio.math.Sfun;

import java.io.Serializable;

/**
 * Because this extends java.util.Random, inherited methods such as nextInt, nextDouble and
 * nextGaussian also go through the overridden next(bits), so they follow whichever source next
 * selects.
 */
public class Random extends java.util.Random implements Serializable, Cloneable {
    
    private static final long serialVersionUID = -5897953277302592472L;
    private static final int check = com.telvovio.Messages.check(0);
    /**
     * Holds the breakpoints, scaled density heights and cumulative region areas of the piecewise
     * envelope that nextGamma uses when a > 1; one instance belongs to each Random and is rebuilt
     * only when the requested shape differs from the cached one.
     */
    class StateGamma {
        public double   a;
        public double   xll;
        public double   xlr;
        public double[] x;
        public double[] f;
        public double[] p;
        public StateGamma() {
            // The shape starts as NaN, which compares unequal to every double, so the first init
            // call always builds the tables.
            a = Double.NaN;
        }
        public void init(double a) {
            // Skips the rebuild for a repeated shape; nextGamma holds the stateGamma lock around
            // this call and the sampling loop, so the arrays it reads always match a.
            if (this.a==a)
                return;
            this.a = a;
            // The arrays are indexed from 1: slot 0 of x, f and p is never read, and f[3] is never
            // set.
            f = new double[6];
            p = new double[11];
            x = new double[6];
            // x[3] = a-1 is the mode of the density x^(a-1)e^-x that the envelope covers, and each
            // f value below is that density divided by its value at the mode. nextGamma only calls
            // this for a > 1, so x[3] is positive and its square root is real.
            x[3] = a-1.0;
            double sqrta = Math.sqrt(x[3]);
            x[1] = 0.0;
            x[2] = 0.0;
            f[1] = 0.0;
            f[2] = 0.0;
            xll = 1.0;
            // The left points exist only when sqrt(a-1) is below a-1, that is for a above about 2;
            // otherwise x[1], x[2], f[1] and f[2] stay 0 and xll stays 1, so the left rectangle,
            // triangle and tail pieces get zero area.
            if (sqrta*1.0000000000000002<x[3]) {
                // Example a = 5: x[3] = 4 and sqrta = 2, so x[2] = 2, x[1] = 2*(1-0.5) = 1 and xll
                // = 1-4/1 = -3; on the right x[4] = 6, x[5] = 6*1.5 = 9 and xlr = 1-4/9, about
                // 0.556.
                x[2] = x[3]-sqrta;
                x[1] = x[2]*(1.0-1.0/sqrta);
                xll = 1.0-x[3]/x[1];
                // The exponent (a-1)log(x/(a-1)) + (a-1) - x is the log of the density at x over
                // the density at the mode; for a = 5 at x[2] = 2 it is 4*log(0.5)+2, about -0.773,
                // so f[2] is about 0.462.
                double tmp1 = x[3]*Math.log(x[1]/x[3])+x[3]-x[1];
                // Each exponent is compared with MAX_GAMMA before Math.exp, so a value that would
                // overflow is reported as a too-large shape a instead of becoming infinity.
                if (tmp1>=MAX_GAMMA)
                    com.telvovio.Messages.throwIllegalArgumentException(
                        "com.telvovio.stat", "TooLarge", new Object[]{"a", new Double(a)});
                f[1] = Math.exp(tmp1);
                tmp1 = x[3]*Math.log(x[2]/x[3])+x[3]-x[2];
                if (tmp1>=MAX_GAMMA)
                    com.telvovio.Messages.throwIllegalArgumentException(
                        "com.telvovio.stat", "TooLarge", new Object[]{"a", new Double(a)});
                f[2] = Math.exp(tmp1);
            }
            // The right points always exist: x[4] lies one sqrt(a-1) above the mode and x[5] a
            // further factor 1+1/sqrt(a-1) out, and xlr is the decay rate of the exponential tail
            // that starts at x[5].
            x[4] = x[3]+sqrta;
            x[5] = x[4]*(1.0+1.0/sqrta);
            xlr = 1.0-x[3]/x[5];
            double tmp2 = x[3]*Math.log(x[4]/x[3])+x[3]-x[4];
            if (tmp2>=MAX_GAMMA)
                com.telvovio.Messages.throwIllegalArgumentException(
                    "com.telvovio.stat", "TooLarge", new Object[]{"a", new Double(a)});
            f[4] = Math.exp(tmp2);
            tmp2 = x[3]*Math.log(x[5]/x[3])+x[3]-x[5];
            if (tmp2>=MAX_GAMMA)
                com.telvovio.Messages.throwIllegalArgumentException(
                    "com.telvovio.stat", "TooLarge", new Object[]{"a", new Double(a)});
            f[5] = Math.exp(tmp2);
            // p holds cumulative areas in the order nextGamma tests them: p[1] to p[4] are
            // rectangles of height f under the four inner intervals, p[5] and p[6] the strips
            // between those rectangles and height 1 beside the mode, p[7] and p[8] triangles over
            // the outer intervals, and p[9] and p[10] the exponential tails, so p[10] is the total
            // envelope area.
            p[1] = f[2]*(x[3]-x[2]);
            p[2] = f[4]*(x[4]-x[3])+p[1];
            p[3] = f[1]*(x[2]-x[1])+p[2];
            p[4] = f[5]*(x[5]-x[4])+p[3];
            p[5] = (1.0-f[2])*(x[3]-x[2])+p[4];
            p[6] = (1.0-f[4])*(x[4]-x[3])+p[5];
            p[7] = (f[2]-f[1])*(x[2]-x[1])*.5+p[6];
            p[8] = (f[4]-f[5])*(x[5]-x[4])*.5+p[7];
            // xll = 1 - x[3]/x[1] is negative whenever x[1] < x[3], so -f[1]/xll is a positive
            // tail area; with the defaults xll = 1 and f[1] = 0 the term adds nothing.
            p[9] = -f[1]/xll+p[8];
            p[10] = f[5]/xlr+p[9];
        }

    }
    /**
     * Transient, like the two caches below, so readObject must recreate it; nextGamma locks on
     * this object.
     */
    private transient StateGamma stateGamma = new StateGamma();
    /**
     * Slots hold the last n, m and population and the probability of the smallest possible count
     * for those arguments.
     */
    private transient double[] stateHypergeometric = new double[4];  //used in nextHypergeometric  
    /**
     * Slot 0 holds the last df and slot 1 the matching probability fratio of the uniform piece.
     */
    private transient double[] stateStudentsT = new double[2];  //used in nextStudentsT
    private long       seed;          // state of the multiplicative generator
    private long       multiplier;    // multiplier of the multiplicative generator
    /**
     * When non-null it takes priority in next(bits) over both the multiplicative and the inherited
     * generator.
     */
    private BaseGenerator baseGenerator;
    static private final double modulus    = 2147483647;
    /**
     * 4*asin(1) is 2 pi, so this constant is 1/sqrt(2 pi), about 0.3989.
     */
    private static final double rsqr2p = 1.0/Math.sqrt(4.0 * Math.asin(1.0));
    /**
     * These constants are used in this class by nextStudentsT: b1 to b8, p1 and p2 set the region
     * boundaries and shapes of its rejection method, ulo and uhi bracket b1/b2, where b1 - b2*re
     * would be zero, and xminStudentsT is the smallest log-density exponent it still passes to
     * exp.
     */
    public static final double
    b1 = 1.0680176321,
    b2 = 1.5680176321,
    b3 = 11.5909050257,
    b4 = 2.406629332,
    b5 = 0.13528,
    b6 = 7.840088159,
    b7 = 0.2087,
    b8 = 1.7922,
    p1 = 0.3622520694,
    p2 = 0.053009608,
    ulo = 0.6811260347051296,
    uhi = 0.68112603470513,
    xminStudentsT = Math.log(Double.MIN_VALUE)+3;
    static private final double BINASIZE = 8d;              // for nextChiSquaredSmall
    /**
     * BINB = 16^8 is the factor nextChiSquaredSmall multiplies a tiny product by; each rescale is
     * recorded as -BINASIZE in a count of powers of 16, which LOG16 turns back into a log.
     */
    static private final double BINB     = Math.pow(16.0,BINASIZE);
    static private final double LOG16    = Math.log(16.0);
    /**
     * EPSILON1 and EPSILON2 are tiny positive floors, used to clamp results away from 0 and to
     * stop inverse-CDF loops once term probabilities become negligible.
     */
    static private final double EPSILON1 = 1.1102230246252e-16;
    static private final double EPSILON2 = 2.2204460492503e-16;
    /**
     * Exponents at or above MAX_GAMMA would overflow Math.exp, so the gamma setup and the large-df
     * chi-squared check compare against it.
     */
    static private final double MAX_GAMMA= Math.log(Double.MAX_VALUE)-.001;
    // + + + ZIGGURAT ALGORITHM + + +
    // (tables for nextZigguratNormalAR)
    private static final double[] lv_ziggurat_x = 
        {3.71308624674059, 3.4426198558968952, 
        3.22308498457888, 3.0832288582144884, 2.978696252645303, 2.8943440070189665, 
        2.8231253505462712, 2.7611693723844666, 2.7061135731190427, 2.65640641125852, 
        2.610972248428948, 2.5690336259219806, 2.5300096723858148, 2.4934545220923052, 
        2.4590181774087108, 2.426420645530578, 2.3954342780078397, 2.3658713701143657, 
        2.3375752413359145, 2.3104136836953915, 2.284274059674052, 2.25905957386573, 
        2.234686395587463, 2.2110814088751396, 2.188180432072438, 2.1659267937452635, 
        2.1442701823566894, 2.1231657086702236, 2.102573135185438, 2.0824562379881693, 
        2.0627822745044133, 2.043521536651125, 2.024646973373395, 2.0061338699594335, 
        1.987959574123533, 1.9701032608501912, 1.9525457295493724, 1.9352692282923893, 
        1.9182573008602268, 1.901494653100818, 1.8849670357033756, 1.8686611409900542, 
        1.8525645117236051, 1.836665460253908, 1.8209529965915354, 1.8054167642145853, 
        1.7900469825951617, 1.7748343955813184, 1.7597702248947873, 1.7448461281089385, 
        1.730054160558812, 1.7153867407086916, 1.7008366185648829, 1.6863968467740753, 
        1.6720607540924481, 1.6578219209488105, 1.6436741568575928, 1.6296114794652958, 
        1.615628095037758, 1.6017183802159096, 1.587876864885041, 1.574098216017398, 
        1.5603772223604968, 1.5467087798541677, 1.5330878776682286, 1.5195095847600517, 
        1.5059690368572398, 1.4924614237753138, 1.4789819769838055, 1.4655259573365116, 
        1.452088642882943, 1.4386653166781975, 1.4252512545076077, 1.4118417124405165, 
        1.398431914124373, 1.385017037725926, 1.3715922024205207, 1.3581524543232228, 
        1.3446927517465248, 1.3312079496585005, 1.3176927832021794, 1.304141850121271, 
        1.2905495919187358, 1.276910273552576, 1.2632179614469186, 1.249466499565239, 
        1.2356494832554017, 1.2217602305318989, 1.2077917504077103, 1.1937367078247418, 
        1.179587384655448, 1.1653356361560527, 1.1509728421400012, 1.136489852004121, 
        1.1218769225733205, 1.107123647524624, 1.0922188768976655, 1.0771506248830738, 
        1.0619059636847812, 1.0464709007537691, 1.030830236057673, 1.0149673952405471, 
        0.9988642334819232, 0.9825008035040742, 0.9658550793894808, 0.948902625499301, 
        0.9316161966027845, 0.9139652510102774, 0.8959153525677627, 0.8774274290992926, 
        0.8584568431796852, 0.8389522142829048, 0.8188539066850844, 0.7980920606281185, 
        0.7765839878780781, 0.7542306644365366, 0.7309119106240181, 0.7064796113158716, 
        0.6807479186483152, 0.6534786387176278, 0.6243585973118841, 0.5929629424450339, 
        0.5586921783789053, 0.5206560387289726, 0.4774378372582363, 0.42654798630870916, 
        0.36287143103553265, 0.272320864715997, 0.0000030056790906549268 
        };
    /**
     * nextZigguratNormalAR scales a draw in layer ic by lv_ziggurat_x[ic] and, in the wedge test,
     * compares with exp(-x^2/2) a value interpolated between lv_ziggurat_f[ic] and
     * lv_ziggurat_f[ic+1]; ic runs from 0 to 127.
     */
    private static final double[] lv_ziggurat_f = {0.0010143525641277623, 
        0.0026696290839002684, 0.005548995220811799, 0.008624484412923164, 
        0.011839478657972224, 0.015167298010659054, 0.018592102737149816, 
        0.022103304616092504, 0.025693291936127342, 0.02935631744022828, 
        0.033087886146476245, 0.036884388786936416, 0.04074286807475472, 
        0.04466086220083296, 0.04863629586024092, 0.05266740190345634, 
        0.056752663481487955, 0.06089077034851192, 0.06508058521357347, 
        0.0693211173941179, 0.07361150188468846, 0.07795098251458416, 
        0.08233889824288265, 0.08677467189546396, 0.09125780082755139, 
        0.09578784912249046, 0.10036444102945341, 0.10498725541025788, 
        0.10965602101571653, 0.11437051244978237, 0.11913054670860802, 
        0.12393598020386638, 0.1287867061969837, 0.13368265258452247, 
        0.1386237799857209, 0.14361008009179776, 0.14864157424355665, 
        0.15371831220944107, 0.1588403711407843, 0.16400785468477164, 
        0.16922089223876324, 0.17447963833223534, 0.1797842721247896, 
        0.1851349970105352, 0.1905320403207297, 0.1959756531179206, 
        0.2014661100760075, 0.20700370944167204, 0.2125887730735283, 
        0.21822164655615664, 0.2239026993869137, 0.22963232523407617, 
        0.23541094226549464, 0.2412389935475117, 0.2471169475144505, 
        0.25304529850951285, 0.25902456739845103, 0.2650553022578952, 
        0.27113807914075144, 0.2772735029216168, 0.2834622082257243, 
        0.2897048604455149, 0.2960021568495528, 0.3023548277891691, 
        0.3087636380089336, 0.3152293880678314, 0.32175291587887456, 
        0.32833509837581015, 0.3349768533166205, 0.34167914123465465, 
        0.3484429675495049, 0.3552693848511709, 0.3621594953726481, 
        0.36911445366788104, 0.37613546951405114, 0.383223811059471, 
        0.3903808082409673, 0.39760785649761055, 0.40490642081104633, 
        0.4122780401065724, 0.4197243320535756, 0.42724699830908913, 
        0.43484783025417784, 0.4425287152797515, 0.4502916436864205, 
        0.4581387162723538, 0.46607215269404084, 0.47409430069770725, 
        0.48220764633428387, 0.49041482528875396, 0.4987186354760034, 
        0.5071220510807102, 0.5156282382492636, 0.52424057267837, 
        0.53296265938935, 0.5417983550310711, 0.5507517931203865, 
        0.5598274127100097, 0.5690299910740195, 0.5783646811259827, 
        0.5878370544410828, 0.5974531509510557, 0.6072195366318287, 
        0.6171433708257659, 0.6272324852569966, 0.6374954773423046, 
        0.6479418211176872, 0.6585820000577655, 0.669427667356792, 
        0.6804918410054728, 0.6917891434450653, 0.7033360990248159, 
        0.7151515074194424, 0.7272569183534358, 0.7396772436822296, 
        0.7524415591845537, 0.7655841739080402, 0.7791460859404572, 
        0.7931770117825574, 0.8077382946947564, 0.8229072113938255, 
        0.8387836053091273, 0.8555006078834453, 0.8732430489251133, 
        0.8922816508004077, 0.9130436479899334, 0.936282681705954, 
        0.9635996931527937,0.999999999995483 };
    /**
     * A draw whose absolute value is below lv_ziggurat_ratio[ic] is accepted at once for layer ic,
     * so most results need no call to exp.
     */
    private static final double[] lv_ziggurat_ratio = {0.9271586026095907, 
        0.9362302895738046, 0.9566079929528558, 0.9660963845448305, 
        0.9716814879827288, 0.9753938521820539, 0.9780541171684721, 
        0.9800606946404453, 0.9816315315239226, 0.9828963811271457, 
        0.9839375456662925, 0.9848098704733144, 0.9855513792328557, 
        0.9861893030819354, 0.9867436799867484, 0.9872295978111566, 
        0.9876586437102921, 0.9880398701569801, 0.9883804563120713, 
        0.9886861715692704, 0.9889617072428167, 0.9892109183129866, 
        0.989437002543653, 0.9896426351780723, 0.9898300715969305, 
        0.9900012265183137, 0.9901577357834307, 0.990301005050763, 
        0.9904322485336547, 0.9905525200842815, 0.990662738335816, 
        0.9907637071891783, 0.9908561326209302, 0.9909406365606758, 
        0.9910177684165361, 0.9910880146996752, 0.9911518071021208, 
        0.9912095293081401, 0.9912615227624095, 0.9913080915739151, 
        0.9913495066998681, 0.9913860095266278, 0.9914178149429708, 
        0.9914451139837951, 0.9914680761084823, 0.9914868511669603, 
        0.9915015710974309, 0.9915123513923129, 0.991519292362876, 
        0.9915224802280085, 0.9915219880484072, 0.9915178765239858, 
        0.991510194669379, 0.9914989803799439, 0.9914842608985425, 
        0.9914660531915752, 0.991444364241157, 0.9914191912589336, 
        0.9913905218258022, 0.9913583339606786, 0.9913225961204236, 
        0.9912832671320748, 0.9912402960576085, 0.9911936219905448, 
        0.9911431737828174, 0.991088869699397, 0.9910306169972029, 
        0.990968311423815, 0.9909018366303991, 0.9908310634920516, 
        0.9907558493274247, 0.9906760370079942, 0.9905914539456245, 
        0.9905019109451277, 0.990407200906276, 0.9903070973571215, 
        0.9902013527974423, 0.9900896968275884, 0.9899718340338268, 
        0.9898474415963425, 0.9897161665802117, 0.989577622862673, 
        0.9894313876416935, 0.9892769974607823, 0.9891139436729285, 
        0.9889416672518672, 0.9887595528410609, 0.9885669219089679, 
        0.988363024852402, 0.9881470318567341, 0.9879180222806823, 
        0.9876749722822961, 0.9874167403385886, 0.9871420502303373, 
        0.986849470960811, 0.9865373929458706, 0.9862039996439252, 
        0.9858472335752045, 0.9854647553937329, 0.9850538942986087, 
        0.9846115875706245, 0.9841343063490158, 0.9836179638539985, 
        0.983057801016318, 0.9824482427520126, 0.9817827157055018, 
        0.981053414853807, 0.9802510014220314, 0.9793642073266383, 
        0.9783793105954286, 0.9772794298842838, 0.976043560937497, 
        0.9746452378287908, 0.9730506368737549, 0.9712158326846021, 
        0.9690827290482291, 0.9665728537830403, 0.9635775863090668, 
        0.9599421765624595, 0.9554384188243885, 0.9497153478753697, 
        0.9422042060085307, 0.9319193267385667, 0.9169927970561127, 
        0.8934105196987103, 0.8507165493284234, 0.7504610212462031, 
        0.000011037270661539449, 0 };
    /**
     * Lower end of the probability range from which the base layer draws its tail value through
     * l_anorin.
     */
    private static final double lv_ziggurat_phi1 = 0.999711945743803;
    /**
     * Smallest alpha for which (-log Double.MIN_VALUE)^(1/alpha) stays below Double.MAX_VALUE,
     * about 0.0093; below it nextWeibull bounds its uniform away from 0.
     */
    private static final double aminWeibull = Math.log(-Math.log(Double.MIN_VALUE)) / Math.log(Double.MAX_VALUE);

    /**
     * Creates a random number generator.
     */    
    public Random() {
        //no-op
    }

    /**
     * Creates a random number generator.
     *
     * @param   initialSeed  Initial state of the random number generator.
     */
    public Random(long initialSeed) {
        // setSeed is overridden, so this seeds both the inherited generator and the multiplicative
        // state; the multiplier is still 0, so output comes from the inherited generator until
        // setMultiplier is called.
        this();
        setSeed(initialSeed);
    }

    /**
     * Creates a random number generator.
     *
     * @param baseGen a user supplied base generator.
     */
    public Random(BaseGenerator baseGen) {
        this();
        // With a base generator set, next(bits) never reads seed or multiplier, so setSeed,
        // setMultiplier and skip have no effect on the values produced.
        this.baseGenerator = baseGen;
    }

    /**
     * Field initializers do not run for deserialized objects, so the transient caches are
     * recreated here; without this they would be null, and the synchronized blocks in nextGamma,
     * nextHypergeometric and nextStudentsT would throw NullPointerException.
     */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        stateGamma = new StateGamma();
        stateHypergeometric = new double[4];
        stateStudentsT = new double[2];
    }
    
    /**
     * Set the seed for the random number generator.
     *
     * @param    newSeed  Seed for the random number generator.
     */
    @Override
    public void setSeed(long newSeed) {
        super.setSeed(newSeed);
        // Reduces the seed into the multiplicative generator's range. Java's % keeps the sign, so
        // a negative remainder is moved up by 2147483647. A multiple of 2147483647 gives 0, after which the
        // multiplicative sequence stays 0. super.setSeed still seeds the inherited generator,
        // which is used while no multiplier is set.
        seed = newSeed % 2147483647;
        // Example: newSeed = -5 gives -5 % 2147483647 = -5, which becomes 2147483642.
        if (seed < 0)
            seed += 2147483647;
    }

    /**
     * Sets the multiplier for the random number generator.
     *
     * @param    mult  Multiplier for the random number generator.
     */
    public void setMultiplier(int mult) {
        // Zero switches back to the inherited generator; any other value makes next(bits) and skip
        // use the multiplicative recurrence.
        multiplier = mult;
    }

    /**
     * Skips ahead in the sequence of random numbers.
     *
     * @exception IllegalArgumentException If <I>n</I> &lt; 0.
     *
     * @param    n Number of random numbers to skip.
     */
    public void skip(int n) {
        // Skipping is defined only for the multiplicative generator, so a zero multiplier is
        // rejected before n is looked at.
        if (multiplier == 0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "Random.NoMultiplier", null);
        } else if ( n<0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "NotPositive", new Object[] {"n", new Integer(n)});
        } else if (n==0)
            return;

        // Advances the state n steps at once by computing multiplier^n mod 2147483647 by
        // square-and-multiply: z holds multiplier^(2^i) and y the product of the powers for the
        // set bits of n seen so far, and y is then multiplied into seed. Both factors stay below
        // 2^31, so every product fits in a long.
        long y = 1;
        long z = multiplier;
        // Example n = 5 (binary 101): the first pass sets y = a and squares z to a^2, the second
        // squares z to a^4, and the third sets y = a^5 with n now 0, so seed becomes a^5*seed.
        do {
            int aint = (n&1)==1?1:0;
            n /= 2;
            if (aint==1) {
                y = (z*y)%2147483647;
                if (n==0) {
                    seed = (y*seed)%2147483647;
                    return;
                }
            }        
            z = (z*z)%2147483647;
        } while (true);
    }

    /**
    * Returns a sequence of uniformly distributed pseudorandom ints.
    * If a multiplier other than zero was set, then the standard generator is
    * bypassed, the state is updated as (seed*multiplier) % 2147483647 and its
    * high bits are returned.
    *
    * @param    bits  where 0 &le; <I>bits</I> &le; 31.
    *
    * @return a random integer; if a user supplied base generator
    * was used, then the value obtained from it is returned.
    */
    @Override
    public synchronized int next(int bits) {
        // The order of the checks sets priority: a base generator wins even when a multiplier is
        // set.
        if (baseGenerator!=null) {
            return baseGenerator.next(bits);
        } else if (multiplier==0) {
            return super.next(bits);
        } else {
            // Lehmer step modulo 2147483647; the state has 31 significant bits, so the requested
            // top bits come from shifting right by 31-bits, which gives seed >>> 7 for the 24 bits
            // nextFloat asks for.
            seed = (seed * multiplier) % 2147483647;
            return (int)(bits > 31 ? seed << (bits - 31) : seed >>> (31 - bits));
        }
    }

/**
 * Generates a standard normal pseudorandom number using a uniform random
 * number generated from <I>random()</I> and then calling Cdf.inverseNormal().
 * @return a pseudorandom value.
 */
    public double nextNormal() {
        // nextFloat can return 0, where the inverse normal CDF is unbounded, so such draws are
        // replaced.
        double rnd = nextFloat();
        while (rnd==0 || rnd==1) {
            rnd = nextFloat();
        }
        return Cdf.inverseNormal(rnd);
    }

/**
 * Generates a standard normal pseudorandom number using an
 * acceptance/rejection method.
 * 
 * @return a pseudorandom value.
 */
    public double nextNormalAR() {
        double adr4, adr2, adr3, r17, r23;
        final double 
            r13  = 1.13113163544418,         
            r14  = 0.63083480192196,
            r15 = 0.034240503750111,
            r16  = 0.180025191068563,        
            r18  = 0.479727404222441,
            r19  = 1.10547366102207,         
            r20  = 0.049264496373128,
            r21 = 0.59550713801594,          
            r22 = 0.053377549506886,
            r2   = 0.884070402298758,        
            r25  = 0.973310954173898,
            r26  = 0.986655477086949,        
            r27 = 0.958720824790463,
            r28 = 0.755591531667601,         
            r29 = 0.911312780288703,
            r30 = 0.87283497667179,          
            r31 = 0.805577924423817,
            r32  = 2.216035867166471,        
            r33 = 2.45540748228412;

        // The first uniform picks one of five regions by comparing with r2, r25, r27 and r29: the
        // central region, taken with probability r2, returns a combination of two uniforms at
        // once; the tail region samples beyond sqrt(2*r33); and the three middle strips reject
        // against the normal density rsqr2p*exp(-x^2/2). Each region redraws until accepted, so
        // the number of uniforms used per value varies.
        adr3 = nextFloat();
        if (adr3 < r2) {
            // adr3 is below r2 here, so r13*adr3 stays under about 1 and, with another uniform
            // added and 1 subtracted, lies roughly in (-1, 1) before scaling by r32.
            return r32*(r13*adr3 + nextFloat() - 1.0);
        } else if (adr3 >= r25) {
            do {
                adr2 = nextFloat();
                // adr4 is r33 plus an exponential, accepted when U^2*adr4 <= r33; sqrt(2*adr4) is
                // then at least sqrt(2*r33), which matches r32 to the printed digits, so tail
                // values begin where the central range ends.
                adr4 = r33 - Math.log(nextFloat());
                if (adr2*adr2*adr4 <= r33) break;
            } while (true);
            adr4 = Math.sqrt(2.0*adr4);
            // adr3 lies in [r25, 1) here and r26 is the midpoint of that interval, so each tail
            // sign is chosen with equal probability.
            return ((adr3 >= r26) ? -adr4 : adr4);
        } else if (adr3 >= r27) {
            do {
                adr2 = nextFloat();
                adr3 = nextFloat();
                r17 = adr2 - adr3;
                // The smaller of two uniforms places the candidate inside the strip, which makes
                // the proposal density linear; if the larger uniform is at most r28 the point is
                // accepted without exp, otherwise it is compared with the normal density minus the
                // linear term r23.
                adr4 = r32 - r14*((adr2 < adr3) ? adr2 : adr3);
                if (((adr2 > adr3) ? adr2 : adr3) > r28) {
                    r23 = r16*(r32 - Math.abs(adr4));
                    if (r15*Math.abs(r17) <= rsqr2p*Math.exp(-0.5*(adr4*adr4))-r23) {
                        break;
                    } 
                } else {
                    break;
                }
            } while(true);
            // The sign comes from which uniform was larger, and the swapped pair gives the same
            // magnitude, so both signs are equally likely.
            return ((r17 < 0.0) ? adr4 : -adr4);

        }
        else if (adr3 >= r29) {
            do {
                adr2 = nextFloat();
                adr3 = nextFloat();
                r17 = adr2 - adr3;
                adr4 = r18+r19*((adr2 < adr3) ? adr2 : adr3);
                if (((adr2 > adr3) ? adr2 : adr3) > r30) {
                    r23 = r16*(r32 - Math.abs(adr4));
                    if (r20*Math.abs(r17) <= rsqr2p*Math.exp(-0.5*(adr4*adr4)) - r23) {
                        break;
                    } 
                } else {
                    break;
                }
            } while(true);
        }
        else {
            do {
                adr2 = nextFloat();
                adr3 = nextFloat();
                r17 = adr2 - adr3;
                adr4 = r18 - r21*((adr2 < adr3) ? adr2 : adr3);
                // A negative position lies outside this strip, so the pair is redrawn; continue in
                // a do-while jumps to its always-true condition.
                if (adr4 < 0.0) continue;
                if (((adr2 > adr3) ? adr2 : adr3) > r31) {
                    r23 = r16*(r32 - Math.abs(adr4));
                    if (r22*Math.abs(r17)<=rsqr2p*Math.exp(-0.5*(adr4*adr4))-r23) break;
                    else continue;
                } else {
                    break;
                }
            } while(true);
        }
        return ((r17 < 0.0) ? adr4 : -adr4);
    }

/**
 * Generates a standard normal pseudorandom number using a ziggurat method.
 * 
 * @return a pseudorandom value.
 *   
 */
   public double nextZigguratNormalAR() { 
       // Samples a batch of one; the batch method buffers uniforms sized for the results still
       // needed.
       return nextZigguratNormalAR(1)[0];
   }

   private double[] nextZigguratNormalAR(int n) {
        double[] dvector = new double[n];                        
        double tmp1,tmp2,u;
        double xdraw=0, ydraw=0;
        double[] sortA;
        // sortA buffers uniforms: iczero[0] is the next read position and icone[0] the number
        // filled, held in one-element arrays so l_fill can reset them. An attempt uses two
        // uniforms, plus a third in the tail or wedge case, and the buffer is refilled whenever
        // the read position reaches the fill count.
        sortA = new double[n*2];
        int[] iczero = new int[1];
        int[] icone = new int[1];
        int ic = 0;
        iczero[0] = 0;
        icone[0] = 0;
        
        for (int gg = 0; gg < n; gg++){
            do {
                if(iczero[0]==icone[0]) {
                    // 2*(n-gg) covers two uniforms for each result still needed, and since gg
                    // starts at 0 it never exceeds the 2n capacity of sortA.
                    l_fill(2 * (n - gg), iczero, icone, sortA);
                }
                xdraw = sortA[iczero[0]++]; 
                // Mapping to [-1, 1) supplies both the sign and the position across the layer.
                xdraw = 2.0 * xdraw - 1.0; 
                if (iczero[0] == icone[0]) {
                    l_fill(2 * (n - gg) - 1, iczero, icone, sortA);
                }
                // The layer index comes from a separate uniform and lies in 0 to 127.
                ic = (int) (128.0 * sortA[iczero[0]++]); 
                // Inside the part of the layer that lies fully under the curve the point is
                // accepted without computing the density.
                if (Math.abs(xdraw) < lv_ziggurat_ratio[ic]) {
                    dvector[gg] = xdraw * lv_ziggurat_x[ic];
                    break;
                } else if (ic == 0) {           
                    // tail of the distribution
                    if (iczero[0] == icone[0]) {
                        l_fill(2 * (n - gg) - 2 + 1, iczero, icone, sortA);
                    }
                    // Layer 0 carries the tail: its value is the inverse normal CDF at a
                    // probability lifted above lv_ziggurat_phi1, and a probability of 1 or more is
                    // clamped to 8.3, the same bound l_anorin applies.
                    ydraw = 0.0002880542561970456 * sortA[iczero[0]++] + lv_ziggurat_phi1;
                    if (ydraw >= 1.0) {
                        ydraw = 8.3;    
                    } else {
                        ydraw =  l_anorin(ydraw);  
                    }
                    if (xdraw < 0.0) {
                        ydraw = -ydraw;
                    }
                    dvector[ic] = ydraw;
                    break;              
                } else {
                    xdraw = lv_ziggurat_x[ic] * xdraw;
                    // Wedge test: the uniform interpolates between the layer bounds f[ic] and
                    // f[ic+1], each divided by the density exp(-x^2/2) at the candidate, and the
                    // point is kept when it falls below the curve.
                    ydraw = Math.exp(-.5 * xdraw * xdraw);
                    tmp1 = lv_ziggurat_f[ic] / ydraw;
                    tmp2 = lv_ziggurat_f[ic + 1] / ydraw;
                    if (iczero[0] == icone[0]) {
                        l_fill(2 * (n - gg) - 2 + 1, iczero, icone, sortA);
                    }
                    u = sortA[iczero[0]++];
                    if ((tmp2 + u * (tmp1 - tmp2)) < 1.0) {
                        dvector[gg] = xdraw;
                        break;
                    }
                }
            } while (true);
        }
        return dvector;
    }

    // Refills the buffer with n uniform deviates and resets the read position.
    private void l_fill(int n, int[] iczero, int[] icone, double[] sortA ){
        // icone[0] marks how many entries are valid, so reads stop at n even when sortA still
        // holds older values beyond it.
        icone[0] = n;      
        for(int i = 0; i < n; i++) {
             sortA[i] = nextFloat();
        }
        iczero[0] = 0;
    }

    /**
    * Generates a beta pseudorandom number.
    *
    * @param    p    Beta parameter (</I>p</I>)
    * @param    q    Beta parameter (</I>q</I>)
    *
    * @return The sampled value.
    */
    public double nextBeta(double p, double q) {
        if (p <= 0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "NotStrictlyPositive", new Object[] {"p", new Double(p)});
            return Double.NaN;
        } else if (q <= 0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "NotStrictlyPositive", new Object[] {"q", new Double(q)});
            return Double.NaN;
        }
        // Dispatch: both shapes below 1 uses Johnk's method; one below and one above 1 uses
        // Atkinson's; both above 1 uses the BB rejection; a shape equal to 1 uses the closed-form
        // inverse CDF. Examples: (0.5, 3) goes to Atkinson, (2, 3) to BB, (1, 0.3) to the CDF.
        if (p < 1.0 && q < 1.0)
            return nextBetaJohnks(p, q);
        else if (p != 1.0 && q != 1.0)  {
            if (p < 1.0 && q > 1.0 || q < 1.0 && p > 1.0)
                return nextBetaAtkinson(p, q);
            else 
                return nextBetaBB(p, q);
        } else
            return nextBetaCDF(p, q);
    }

    /**
     * Generate a beta pseudorandom number.
     * This function uses the algorithm given by Johnk.
     *
     * @param   p   Beta parameter (</I>p</I>)
     * @param   q   Beta parameter (</I>q</I>)
     *
     * @return The sampled value.
     */
    private double nextBetaJohnks(double p, double q) {
        double x, y, retval;
        final double max_db=Math.log(Double.MAX_VALUE);
        double p1=1.0/p;
        double q1=1.0/q;
        // dlarge holds when both shapes are below 0.5, where powers of small uniforms can
        // underflow, and turns on the extra precision checks.
        boolean dlarge=p1>2.0 && q1>2.0;
        int numloop=0;

        for (;;) {
            double u = nextFloat();
            double v = nextFloat();
            // With x = U^(1/p) and y = V^(1/q), pairs with x + y <= 1 are kept and x/(x+y) is
            // returned.
            x = Math.pow(u, p1);
            y = Math.pow(v, q1);
            double sum = y + x;

            if (sum > 1)
                continue;
            if (!dlarge)
                break;
            // Under dlarge, pairs whose x or sum is below EPSILON1 are rejected so the ratio keeps
            // its precision.
            if (!(x<EPSILON1 || sum<EPSILON1) && 
                    !((Math.log(x)-Math.log(sum)) > max_db))
                break;
            
            // we do not want to loop indefinitely for extreme p and q values
            if (++numloop>1000)
                return Double.NaN;
        }
        double z = x / (x + y);
        // Clamping keeps the result strictly inside (0, 1) even when rounding drives the ratio to
        // 0 or 1.
        retval = Math.max(Math.min(z,0.9999999999999998),EPSILON1);
        return retval;
    }

    /**
     * Generate a beta pseudorandom number.
     * This function uses a CDF inverse for special cases.
     *
     * @param   p Beta parameter (</I>p</I>)
     * @param   q Beta parameter (</I>q</I>)
     *
     * @return The sampled value.
     */
    private double nextBetaCDF(double p, double q) {
        double u = nextFloat();
        double x;
        if (q==1.0) {
            // With q = 1 the CDF is x^p and is inverted directly; with p = 1 it is 1-(1-x)^q, and
            // U stands in for 1-U since both are uniform. Example p = 2, q = 1, U = 0.25 gives x =
            // 0.5.
            x = Math.pow(u,1.0/p);
        } else {    // when p==1

            x = 1.0 - Math.pow(u, 1.0/q);
        }

        return Math.max(Math.min(x,0.9999999999999998),EPSILON1);
    }

    /**
     * Generate a beta pseudorandom number.
     * This function uses the algorithm given by Atkinson.
     *
     * @param   p Beta parameter (</I>p</I>)
     * @param   q Beta parameter (</I>q</I>)
     *
     * @return The sampled value.
     */
    private double nextBetaAtkinson(double p, double q) {
        double a, b, m, t2, y, SW, f0, Am, F, Bm, g0, one, dum, dum4, dum2, k1, k2;
        boolean ibes;

        // Let a be the parameter that is less than one.
        one = 1.0;
        // The dispatcher guarantees one shape below 1 and the other above 1; a is made the one
        // below 1, and the result is flipped at the end if that meant swapping.
        ibes = p >= one;
        if (ibes) {
            a = q;
            b = p;
        } else {
            a = p;
            b = q;
        }

        // Compute constants.
        dum = a - 1;
        dum2 = b - 1;
        // m = (1-a)/(b+1-a) splits [0, 1]: on [0, m] the proposal follows x^(a-1) and on [m, 1] it
        // follows (1-x)^(b-1); y is the probability of choosing the left piece, and f0 = m^(a-1)
        // rescales the right-piece test.
        m = -dum / (b + one - a);
        t2 = Math.pow(m, dum);
        dum4 = b * m;
        y = dum4 / (dum4 + a * Math.pow(one - m, b));
        f0 = t2;
        SW = y;
        k1 = one - m;
        k2 = one - y;
        Am = one / a;
        Bm = one / b;

        // Start computation...
        for (;;) {
            double r1 = nextFloat();
            double r2 = nextFloat();
            if (r1 <= SW) {
                // Left piece: r1/SW is again uniform, and F = m*(r1/SW)^(1/a) inverts the x^(a-1)
                // proposal; F is accepted with probability (1-F)^(b-1).
                F = m * Math.pow((r1 / SW), Am);
                g0 = one;
                if (r2 * g0 <= Math.pow(one - F, dum2))
                    break;
            } else {
                // Right piece: (1-r1)/k2 is uniform on (0, 1], and F = 1-(1-m)*that^(1/b) inverts
                // the (1-x)^(b-1) proposal; since F >= m and a-1 < 0, F^(a-1) never exceeds f0, so
                // the test is a valid probability.
                F = one - k1 * Math.pow((one - r1) / k2, Bm);
                g0 = f0;
                if (r2 * g0 <= Math.pow(F, dum))
                    break;
            }
        }

        // F has shapes (a, b); when p was the larger shape, a is q, so 1-F has shapes (p, q).
        if (ibes)
            F = one - F;
        return Math.max(Math.min(F,0.9999999999999998),EPSILON1);

    }

    /**
     * Generate a beta pseudorandom number.
     * This function uses a complicated rejection algorithm.
     *
     * @param   p Beta parameter (</I>p</I>)
     * @param   q Beta parameter (</I>q</I>)
     *
     * @return The sampled value.
     */
    private double nextBetaBB(double p, double q) {
        double a, b, alpha, beta, r, s, t, u1, u2, v, w, y, z;
        final double  k1=1.386294, k2=2.609438;
        // Both shapes are above 1 here, so alpha - 2 and 2ab - alpha are positive and beta is
        // real; a is the smaller shape and b the larger.
        boolean swtch = p <= q;
        if (swtch) {
            a = p;
            b = q;
        } else {
            a = q;
            b = p;
        }

        alpha = a + b;
        beta = Math.sqrt((alpha - 2.0) / (2.0 * a * b - alpha));
        double gamma = a + 1.0 / beta;

        // start loop
        for (;;) {
            u1 = nextFloat();
            u2 = nextFloat();
            // v is beta times the logit of u1, so w = a*e^v is positive and w/(b+w) is the beta
            // candidate. The three exit tests go from cheapest to full: a linear bound on z, then
            // s >= log z, then the complete log-density comparison.
            v = beta * Math.log(u1 / (1.0 - u1));
            w = a * Math.exp(v);
            z = u1 * u1 * u2;
            r = gamma * v - k1;
            s = a + r - w;
            if (s + k2 >= 5.0 * z)
                break; // *** exit ***
            t = Math.log(z);
            if (s >= t)
                break; // *** exit ***
            if (r + alpha * Math.log(alpha / (b + w)) >= t)
                break; // *** exit ***
        }
        // End loop

        if (swtch) {
            // When w is much larger than b, rounding can make w/(b+w) equal 1, so results are
            // clamped into [EPSILON1, 0.9999999999999998] like the other beta paths.
            y = w/(b+w);
            if (y>=1.0)
                y=0.9999999999999998;
            if (y<=EPSILON1)
                y=EPSILON1;
        } else {
            y = b/(b+w);
            if (y>=1.0)
                y=0.9999999999999998;
            if (y<=EPSILON1)
                y=EPSILON1;
        }
        return y;
    }

    /**
    * Generates a binomial pseudorandom number.
    *
    * @param    n  Binomial parameter (</I>n</I>) &gt; 0
    * @param    p  Binomial parameter (</I>p</I>)
    * @return a pseudorandom value.
    */
    public int nextBinomial(int n, double p) {
        // checks
        if (p <= 0.0 || p >= 1.0){
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange", new Object[] {"p", new Double(p), new Double(0.0), new Double(1.0)});
        }
        if (n <= 0){
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "NotStrictlyPositive", new Object[] {"n", new Integer(n)});
        }

        // work with the smaller of p and 1-p
        boolean flip = p > 0.5;
        double q, pp;
        if (flip) {
            q = p;
            pp = 1.0 - p;
        } else {
            q = 1.0 - p;
            pp = p;
        }
        double np = n * pp;
        if (!(np <= 10.0) && !(p < EPSILON2)) {
            // acceptance/rejection for large n*p
            double ffm = np + pp;
            int m = (int) ffm;
            double xm = m;
            double npq = np * q;
            // Example n = 100, p = 0.3: np = 30, m = 30, npq = 21, p1 = (int)(10.06 - 3.22) + 0.5
            // = 6.5, xmid = 30.5, xl = 24, xr = 37 and c is about 0.587.
            double p1 = (int) (2.195 * Math.sqrt(npq) - 4.6 * q) + 0.5;
            double xmid = m + 0.5;
            double xl = xmid - p1;
            double xr = xmid + p1;
            double c = 0.134 + 20.5 / (15.3 + xm);
            double al = (ffm - xl) / (ffm - xl * pp);
            double xll = al * (1.0 + 0.5 * al);
            al = (xr - ffm) / (xr * q);
            double xlr = al * (1.0 + 0.5 * al);
            // p1 to p4 are cumulative areas of four envelope pieces: a triangle of half-width p1
            // around xmid, two parallelograms beside it, and exponential tails left of xl and
            // right of xr with rates xll and xlr; u, scaled to p4, picks the piece.
            double p2 = p1 * (1.0 + c + c);
            double p3 = p2 + c / xll;
            double p4 = p3 + c / xlr;
            double s = pp / q;
            double a = (n + 1) * s;
            while (true) {
                double u = nextFloat() * p4;
                double v = nextFloat();
                int ix;
                if (u <= p1) {
                    // Points in the triangle lie under the distribution and are returned without a
                    // density test.
                    ix = (int) (xmid - p1 * v + u);
                } else {
                    double w;
                    if (u <= p2) {
                        double x = xl + (u - p1) / c;
                        // w > 1 places the point outside the parallelogram, so it is redrawn.
                        w = v * c + 1.0 - Math.abs(xm - x + 0.5) / p1;
                        if (w > 1.0) {
                            continue;
                        }
                        ix = (int) x;
                    } else if (u <= p3) {
                        ix = (int) (xl + Math.log(v) / xll);
                        // Counts below 0 have zero probability, so the draw is redone.
                        if (ix < 0) {
                            continue;
                        }
                        w = v * ((u - p2) * xll);
                    } else {
                        ix = (int) (xr - Math.log(v) / xlr);
                        // Counts above n have zero probability, so the draw is redone.
                        if (ix > n) {
                            continue;
                        }
                        w = v * ((u - p3) * xlr);
                    }
                    int k = Math.abs(ix - m);
                    // For k > 20 with k below npq/2 - 1, log w is squeezed between t - rho and t +
                    // rho and only points between the bounds get the full Stirling-series test;
                    // otherwise the density ratio P(ix)/P(m) is built term by term.
                    if (k > 20 && !(k >= npq / 2.0 - 1.0)) {
                        // squeeze followed by the Stirling bound
                        double rho = k / npq * ((k * (k / 3.0 + 0.625) + 0.1666666666666) / npq + 0.5);
                        double t = -k * k / (2.0 * npq);
                        double alv = Math.log(w);
                        if (!(alv < t - rho)) {
                            if (alv > t + rho) {
                                continue;
                            }
                            double x1 = ix + 1;
                            double f1 = xm + 1.0;
                            double z = n + 1 - xm;
                            double w1 = n - ix + 1.0;
                            double z2 = z * z;
                            double x2 = x1 * x1;
                            double f2 = f1 * f1;
                            double w2 = w1 * w1;
                            if (alv > xmid * Math.log(f1 / x1) + (n - m + 0.5) * Math.log(z / w1)
                                    + (ix - m) * Math.log(w1 * pp / (x1 * q))
                                    + (13860.0 - (462.0 - (132.0 - (99.0 - 140.0 / f2) / f2) / f2) / f2) / f1 / 166320.0
                                    + (13860.0 - (462.0 - (132.0 - (99.0 - 140.0 / z2) / z2) / z2) / z2) / z / 166320.0
                                    + (13860.0 - (462.0 - (132.0 - (99.0 - 140.0 / x2) / x2) / x2) / x2) / x1 / 166320.0
                                    + (13860.0 - (462.0 - (132.0 - (99.0 - 140.0 / w2) / w2) / w2) / w2) / w1 / 166320.0) {
                                continue;
                            }
                        }
                    } else {
                        // explicit evaluation of the density ratio
                        double f = 1.0;
                        if (m < ix) {
                            for (int i = m + 1; i <= ix; i++) {
                                // P(i)/P(i-1) = (n-i+1)/i * pp/q, which equals a/i - s with a =
                                // (n+1)s, so after the loop f is P(ix)/P(m).
                                f *= a / i - s;
                            }
                        } else if (m > ix) {
                            for (int i = ix + 1; i <= m; i++) {
                                f /= a / i - s;
                            }
                        }
                        if (w > f) {
                            continue;
                        }
                    }
                }
                // A flipped p mirrors the count back to the original success probability.
                return flip ? n - ix : ix;
            }
        }

        // inverse CDF for small n*p
        double umin = EPSILON1;
        double umax = 1.0 - umin;
        // Inverse CDF from P(0) = q^n with P(x)/P(x-1) = a/x - s. Example n = 5, p = 0.2, u = 0.5:
        // P(0) = 0.32768 < u, so x = 1 and the sum becomes 0.32768 + 0.4096 = 0.73728, which
        // covers u, giving 1.
        double pr = Math.pow(q, n);   // == P(X=0)
        double s = pp / q;
        double a = (n + 1) * s;
        double sum = pr;
        double x = 0.0;
        double u = nextFloat();
        // The loop also ends when the sum passes umax or a term drops below umin, which bounds it
        // when q^n is tiny or rounding keeps the sum below u.
        for (double f = pr; u > sum && sum <= umax && f >= umin; f *= a / x - s, sum += f) {
            x += 1.0;
        }
        if (flip)
            return (int) (n - x);
        else
            return (int) x;
    }
    
    /**
     * Generates a Cauchy pseudorandom number.
     *
     * @return a pseudorandom value.
     */
    public double nextCauchy() {
        double x, y;
        do {
            // Points are drawn uniformly in the upper half of the unit disk; the ratio x/y is the
            // tangent of a uniform angle, which is Cauchy distributed.
            x = 2.0 * (nextFloat() - 0.5);
            y = nextFloat();
        } while (!(x * x + y * y <= 1.0));
        return x / y;
    }
    
    /**
     * Generates a chi-squared pseudorandom number with 2*df degrees of freedom
     * from a product of uniforms.
     *
     * @param   df  Half the degrees of freedom.
     * @param   oddDF  If true, the square of a uniform is added.
     * @return  a pseudorandom value.
     */
    private double nextChiSquaredSmall(int df, boolean oddDF) {

        double nbin = 0.0; 
        double prod = 1.0;
        // -2 times the log of a product of df uniforms is a sum of df exponentials doubled, which
        // is chi-squared with 2*df degrees of freedom.
        for(int ix=0; ix<df; ix++) {
            prod *= ((double)nextFloat());
            // To avoid underflow a tiny product is multiplied by BINB and nbin lowered by 8.
            // Example: 1e-10 becomes about 0.429 with nbin = -8, and log(0.429) - 8*log(16) is
            // about -23.03, which is log(1e-10).
            if (prod<=(9.313226e-10)) {
                while ( prod < 1.0) {
                    prod *= BINB;
                    nbin -= BINASIZE;
                }
            }
        }
        double y = -2.0 * (Math.log(prod) + (nbin*LOG16));
        if(oddDF) {
            double rn = nextFloat();
            y += rn*rn;
        }
        return y;
    }

    /**
     * Generates a chi-squared pseudorandom number.
     *
     * @param   df  Degrees of freedom in chi-squared distribution
     * @return  a pseudorandom value.
     */
    public double nextChiSquared(double df) {
        if (df <= 0)
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "NotStrictlyPositive", new Object[] {"df", new Double(df)});
        // (int) binds before the division, so idf is the integer part of df halved; df = 6 gives
        // idf = 3 and the product of three uniforms, while df = 7 also gives idf = 3 but fails the
        // evenness test.
        int idf = (int) df/2;
        if (2.0*idf==df && df<=16.0) {  // df<=16 use chi-square relation to uniform
            return nextChiSquaredSmall(idf, false);
        } else {     
            df /= 2.0;
            // For a halved df of at least 1e5, the overflow checks of StateGamma.init are repeated
            // with a-1 = df-1, and if any exponent would reach MAX_GAMMA the product of uniforms
            // is used instead of nextGamma.
            if (df>=1.e+05) {
                double sig = Math.sqrt(df-1.0);
                double rsig = sig*1.0000000000000002;
                boolean bad = false;
                double t;
                if(rsig<(df-1.0)) {
                    t = df-1.0-sig;
                    double y = t * (1.0-1.0/sig);
                    double x = (df-1.0)*Math.log(y/(df-1.0))+(df-1.0)-y;
                    if (x>=MAX_GAMMA || (df-1.0)*Math.log(t/(df-1.0))+(df-1.0)-t>=MAX_GAMMA)
                        bad = true;
                }
                t = df-1.0+sig;
                double y = t * (1.0+1.0/sig);
                double x = (df-1.0)*Math.log(t/(df-1.0))+(df-1.0)-t;
                if (x>=MAX_GAMMA || (df-1.0)*Math.log(y/(df-1.0))+(df-1.0)-y>=MAX_GAMMA)
                    bad = true;
                if (bad)
                    return nextChiSquaredSmall(idf, (2.0*idf<2.0*df));
            }
            // Chi-squared with df degrees of freedom is twice a gamma with shape df/2; example df
            // = 7 gives 2*nextGamma(3.5).
            return 2.0 * nextGamma(df);
        }
 
    }
       
    /**
     * Generates a gamma pseudorandom number using a rejection method.
     *
     * @param    a    Gamma parameter (</I>a</I>)
     * @return   a pseudorandom value.
     */
    public double nextGamma(double a) {
        if (a <= 0.0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "NotStrictlyPositive", new Object[] {"a", new Double(a)});
        } else if (a == 0.5) {
            // Shape 0.5 is half a squared standard normal, and shape 1 is an exponential, so
            // neither needs rejection.
            double z = nextNormal();
            return 0.5 * z * z;
        } else if (a == 1.0) {
            return -Math.log(nextFloat());
        } else if (a <= 1.0) {
            // Rejection method for a < 1.
            final double e = Math.E;
            double t, x, s, u;
        
            // Candidates come from a mixture split at 1: with x = t*U, x <= 1 gives x^(1/a),
            // accepted when it is at most the exponential u; x > 1 gives -log((t-x)/a), accepted
            // when (1-a) times its log is at most u.
            t = (e + a) / e;
            double x1 = 1.0 / a;
            final double xminGamma = Math.log(Double.MIN_VALUE);
        
            do {
                u = -Math.log(nextFloat());
                x = t * nextFloat();
                if (x <= 1.0) {
                    // x^(1/a) can underflow to 0 for tiny a; in that case s is set to
                    // Double.MIN_VALUE so the result stays positive. Example a = 0.01, x = 1e-5:
                    // 100*log(1e-5) is about -1151, below log(Double.MIN_VALUE), about -744.
                    if (x1 * Math.log(x) < xminGamma) {
                        s = Double.MIN_VALUE;
                    } else {
                        s = Math.pow(x, x1);
                    }
                    x = s;
                } else {
                    x = -Math.log((t - x) * x1);
                    s = -(a - 1.0) * Math.log(x);
                }
            } while (!(s <= u));
            return x;
        } 
        // The lock covers init and the whole sampling loop, so a thread asking for another shape
        // cannot rebuild the tables mid-sample; gamma draws on one instance for a > 1 run one at a
        // time.
        synchronized(stateGamma) {  
            stateGamma.init(a);
            final double[] f2_x = stateGamma.x;
            final double[] f2_p = stateGamma.p;
            final double[] f2_f = stateGamma.f;
            double tmp1, x=Double.NaN, f=Double.NaN, y=Double.NaN;
            double v;
            boolean test;
            
            while (true) {
                // test is true when the final log-density comparison is needed
                test = true;
                f = 0.0;
                // v is uniform over the total envelope area p[10], and the cumulative areas it
                // falls between pick the piece.
                v = f2_p[10]*nextFloat();
                // Pieces 1 to 4 lie under rectangles below the density, so their points are
                // accepted without a test, and v rescaled within the piece gives the position.
                if (v<=f2_p[4]) {
                    if (v<=f2_p[1]) {
                        x = f2_x[2]+v/f2_f[2];
                    } else if (v<=f2_p[2]) {
                        x = f2_x[3]+(v-f2_p[1])/f2_f[4];
                    } else if (v<=f2_p[3]) {
                        x = f2_x[1]+(v-f2_p[2])/f2_f[1];
                    } else {
                        x = f2_x[4]+(v-f2_p[3])/f2_f[5];
                    }
                    test = false;
                } else {
                    // Outside the rectangles a second uniform y places x in the piece, and f
                    // becomes a height to compare with the density.
                    y = nextFloat();
                    if (v<=f2_p[5]) {
                        x = f2_x[2]+(f2_x[3]-f2_x[2])*y;
                        // Points under the straight line through the strip are accepted at once;
                        // only the rest get a height f and the final test.
                        if ((v-f2_p[4])/(f2_p[5]-f2_p[4]) <= y) {
                            test = false;
                        } else {
                            f = f2_f[2]+(v-f2_p[4])/(f2_x[3]-f2_x[2]);
                        }
                    } else if (v<=f2_p[6]) {
                        x = f2_x[3]+(f2_x[4]-f2_x[3])*y;
                        if ((f2_p[6]-v)/(f2_p[6]-f2_p[5]) >=  y) {
                            test = false;
                        } else {
                            f = f2_f[4]+(v-f2_p[5])/(f2_x[4]-f2_x[3]);
                        }
                    } else if (v<=f2_p[8]) {
                        // The larger of two uniforms has a linearly rising density, which shapes
                        // the triangles over the outer intervals.
                        double z = nextFloat();
                        if (z>y) y = z; 
                        if (v<=f2_p[7]) {
                            x = f2_x[1]+(f2_x[2]-f2_x[1])*y;
                            f = f2_f[1]+2.0*y*(v-f2_p[6])/(f2_x[2]-f2_x[1]);
                            test = f>f2_f[2]*y;
                        } else {
                            x = f2_x[5]-y*(f2_x[5]-f2_x[4]);
                            f = f2_f[5]+2.0*y*(v-f2_p[7])/(f2_x[5]-f2_x[4]);
                            test = f>f2_f[4]*y;
                        }
                    } else if (v<f2_p[9]) {
                        tmp1 = (f2_p[9]-v)/(f2_p[9]-f2_p[8]);
                        // Left tail below x[1] with rate -xll, which is positive; x <= 0 lies
                        // outside the gamma support, so the draw is redone.
                        x = f2_x[1]-Math.log(tmp1)/stateGamma.xll;
                        if (x<=0) {
                            continue;
                        }
                        if (y < ((stateGamma.xll*(f2_x[1]-x)+1.0)/tmp1)) {
                            test = false;
                        } else {
                            f = y*f2_f[1]*tmp1;
                        }
                    } else {
                        // v equal to p[10] would make tmp1 zero and the log infinite, so that draw
                        // is redone.
                        if (f2_p[10]==v) {
                            continue;
                        }
                        tmp1 = (f2_p[10]-v)/(f2_p[10]-f2_p[9]);
                        x = f2_x[5]-Math.log(tmp1)/stateGamma.xlr;
                        if (y < ((stateGamma.xlr*(f2_x[5]-x)+1.0)/tmp1)) {
                            test = false;
                        } else {
                            f = y*f2_f[5]*tmp1;
                        }
                    }
                }
                // When test is still true, x is kept only if log f is at most the log density
                // ratio (a-1)log(x/(a-1)) + (a-1) - x used to build the f table.
                if (!test || !(Math.log(f) > f2_x[3]*Math.log(x/f2_x[3])+f2_x[3]-x)) {
                    return x;
                }
            }
        }
    }

    /**
     * Generates a geometric pseudorandom number.
     *
     * @param    p  Geometric parameter (</I>p</I>)
     * @return   A pseudorandom number.
     */
    public int nextGeometric(double p) {
        double tmp;

        if (p<=0 || p >=1.0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange", new Object[] {"p", new Double(p), new Double(0.0), new Double(1.0)});
        }

        // Counts trials up to the first success as 1 + floor(log U / log(1-p)).
        tmp = Math.log(1.0 - p);

        // Example p = 0.5, U = 0.3: log 0.3 / log 0.5 is about 1.737, and (int)(1 + 1.737) = 2.
        return ((int)((double) 1 + (Math.log(nextFloat())/tmp)));
    }

    /**
    * Generates a hypergeometric pseudorandom number.
    *
    * @param    n  Sample size.
    * @param    m  Number of special items in the population.
    * @param    population  Population size.
    *
    * @return A pseudorandom number.
    */
    public int nextHypergeometric(int n, int m, int population) {
        int j_state_2;
        double drand, p_state_2;
        final double UMIN = EPSILON2;
        final double UMAX = 0.9999999999999998;
        // lb is the smallest possible count of special items; example n = 8, m = 5, population =
        // 10 gives 3, since only 5 non-special items exist.
        int lb = Math.max(0, n-population+m);
        if (n<=0)
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "NotStrictlyPositive", new Object[] {"n", new Integer(n)});
        if (m<=0)
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "NotStrictlyPositive", new Object[] {"m", new Integer(m)});
        if (population<=m && population<=n)
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "Random.Hypergeometric", new Object[] {new Integer(n), new Integer(m), new Integer(population)});
        synchronized(stateHypergeometric) {
            // The cache is keyed by all three arguments; a hit reuses P(lb) and skips the
            // Cdf.hypergeometricProb call.
            int j_state_1 = (int) stateHypergeometric[0];
            int j_state_3 = (int) stateHypergeometric[1];
            j_state_2 = (int) stateHypergeometric[2];
            if (n==j_state_1 && m==j_state_3 && population==j_state_2) {
                p_state_2 = stateHypergeometric[3];
            } else {
                p_state_2 = Cdf.hypergeometricProb(lb, n, m, population);
                if (p_state_2<=0.0 || p_state_2>=1.0)
                    com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "Random.HypergeometricOmega", new Object[] {new Integer(n), new Integer(m), new Integer(population), new Double(p_state_2)});
                stateHypergeometric[0] = n;
                stateHypergeometric[1] = m;
                stateHypergeometric[2] = population;
                stateHypergeometric[3] = p_state_2;
            }
        }
        // When P(lb) is outside [UMIN, UMAX], the walk up the CDF from lb would start too near 0
        // or 1, so draws without replacement are simulated instead.
        if (p_state_2>UMAX || p_state_2<UMIN) { // Use simulation.
            int m_a = m;
            int population_a = population;
            int ivalue = 0;
            for(int ix=1; ix<=n; ++ix){
                // (int)(population_a*U + 1) is uniform on 1 to population_a, and values up to m_a
                // count as a special item, so each draw takes a special item with probability
                // m_a/population_a.
                if((int)(population_a*nextFloat()+1.0) <= m_a) {
                    ++ivalue;
                    --m_a;
                }
                // Once all m special items are taken no more can occur, so the loop stops early.
                if(ivalue>=m) 
                    break; 
                --population_a;
            }
            return ivalue;
        } else {
            double p_new  = p_state_2;
            int res_state = lb;
            // compute with Inverse CDF method
            drand = nextFloat();
            double s_new = p_state_2;
            // Walks up from lb with P(k+1) = P(k)*(m-k)(n-k)/((k+1)(population-m-n+k+1)). Example
            // n = 2, m = 3, population = 5: P(0) = 0.1, P(1) = 0.6 and P(2) = 0.3, so u = 0.5
            // gives 1.
            while(!(drand <= s_new || s_new>UMAX || p_new<UMIN)){
                p_new = p_new*((double)(m-res_state)*(n-res_state)) /
                (( (double)(res_state+1) *(population-m-n+res_state+1) ));
                ++res_state;
                s_new = s_new + p_new;
            }
            return res_state;
         }
    }

    /**
     * Generates a logarithmic pseudorandom number.
     *
     * @param   a   Logarithmic parameter (</I>a</I>)
     * @return a pseudorandom value.
     */
    public int nextLogarithmic(double a) {
        double p, t, u;
        int x=0;

        if (a<=0 || a>=1.0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange", new Object[] {"a", new Double(a), new Double(0), new Double(1.0)});
        }

        if (a<0.95) {
            // Inverse CDF method
            double xr = 1.0;
            // t = -a/log(1-a) is P(1), and each later term is P(k+1) = P(k)*a*k/(k+1). Example a =
            // 0.5, u = 0.9: P(1) is about 0.721, u drops to 0.179, and P(2), about 0.180, covers
            // it, giving 2.
            t = -a/Math.log(1.0-a);
            u = nextFloat();
            for (p = t; !(u <= p); p = p*a*(xr-1.0)/xr) {
                u -= p;
                xr += 1.0;
            }
            x = (int) Math.rint(xr);
        } else {
            double q, v, w;

            // For a at or above 0.95: v > a gives 1 directly; otherwise w = 1-(1-a)^U, and the
            // result is 1 + floor(log v / log w) when v < w^2, else 1 or 2 depending on whether v
            // exceeds w.
            q = Math.log(1.0-a);
            v = nextFloat();
            if (v>a) {
                x = 1;
            } else {
                w = 1.0 - Math.exp(nextFloat()*q);
                if (v<w*w) {
                    x = (int) (1.0+Math.log(v)/Math.log(w));
                } else {
                    if (v>w) {
                        x = 1;
                    } else {
                        x = 2;
                    }
                }
            }
        }
        return x;
    }

    /**
     * Generates a negative binomial pseudorandom number.
     *
     * @param    a  Negative binomial parameter (</I>a</I>)
     * @param    p  Probability of success.
     *
     * @return A pseudorandom number.
     */
    public int nextNegativeBinomial(double a, double p) {
        int x;
        double a1, r;

        if (p <= EPSILON2 || p >= 1){
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "OutOfRange", new Object[] {"p", new Double(p), "2.2204460492503E-16", new Double(1.0)});
        }

        if (a<=0)
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "NotStrictlyPositive", new Object[] {"rk", new Double(a)});

        a1 = 1.0 - p;
        // r = (1-p)^a is the probability of 0 in the recurrence below.
        r = Math.pow(a1, a);

        // When r is tiny or rounds to 1, or the mean a*p/(1-p) is 100 or more, the count is drawn
        // as a Poisson whose mean is a gamma sample times p/(1-p), which avoids a long or
        // imprecise inverse-CDF walk.
        if (r <= EPSILON2 || r>=1.0 || a*p/(1.0-p) >=100.0) {
            double gamma = nextGamma(a);
            double poissonParam = gamma * p / (1.0-p);
            x = nextPoisson(poissonParam);
        } else {
            // Inverse CDF method
            int i;
            double pok, u, ok;
            final double UMAX = 0.9999999999999998;
            double c = p*(a-1.0);
            pok = r;
            ok = r;
            u = nextFloat();
            i = 0;
            // P(i) = P(i-1)*(c/i + p) = P(i-1)*p*(a+i-1)/i; the walk stops when u is covered, the
            // sum passes UMAX, or a term falls below EPSILON2.
            while (u>ok && ok<=UMAX && pok>=EPSILON2) {
                ++i;
                pok *= c/i + p;
                ok += pok;
            }
            x = i;
        }

        return x;
    }

    /**
    * Generates a Poisson pseudorandom number.
    * @param theta A positive, single-precision real number.
    * @return a number.
    */
    public int nextPoisson(double theta) {
        if (theta <= 0)
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "NotStrictlyPositive", new Object[] {"theta", new Double(theta)});
        // From theta = 15 up, rejection replaces the inverse CDF, whose walk would need more terms
        // and start from a smaller exp(-theta).
        if (theta >= 15.0) {
            return nextPoissonAR(theta);
        }
        double x = 0.0;
        double p = Math.exp(-theta);
        // Inverse CDF by subtracting terms from u. Example theta = 2, u = 0.5: subtracting P(0),
        // about 0.135, leaves 0.365 > P(1), about 0.271, which leaves 0.094 <= P(2), so 2 is
        // returned.
        for (double u = nextFloat(); u > p; u -= p, p *= theta / x) {
            x += 1.0;
        }
        return (int) x;
    }

    // Acceptance/rejection for theta >= 15.
    private int nextPoissonAR(double theta) {
        int m = (int) theta;
        double xm = m;
        // Same four-piece envelope as the binomial path. Example theta = 20: m = 20, p1 =
        // (int)(9.816 - 2.2) + 0.5 = 7.5, xl = 13, xr = 28 and c is about 0.452.
        double p1 = (int) (2.195 * Math.sqrt(xm) - 2.2) + 0.5;
        double c = 0.133 + 8.56 / (6.83 + theta);
        double xmid = m + 0.5;
        double xl = xmid - p1;
        double xr = xmid + p1;
        double al = (theta - xl) / theta;
        double xll = al * (1.0 + 0.5 * al);
        al = (xr - theta) / xr;
        double xlr = al * (1.0 + 0.5 * al);
        double p2 = p1 * (1.0 + c + c);
        double p3 = p2 + (0.109 + 8.25 / (10.86 + theta)) / xll;
        double p4 = p3 + c / xlr;
        while (true) {
            double u = nextFloat() * p4;
            double v = nextFloat();
            int k;
            // Points in the central triangle are returned at once.
            if (u <= p1) {
                k = (int) (xmid - p1 * v + u);
                return k;
            }
            double w;
            if (u <= p2) {
                double x = xl + (u - p1) / c;
                w = v * c + 1.0 - Math.abs(xm - x + 0.5) / p1;
                if (w > 1.0) {
                    continue;
                }
                k = (int) x;
            } else if (u <= p3) {
                k = (int) (xl + Math.log(v) / xll);
                if (k < 0) {
                    continue;
                }
                w = v * ((u - p2) * xll);
            } else {
                // The right tail has no upper bound here, because Poisson counts are unbounded.
                k = (int) (xr - Math.log(v) / xlr);
                w = v * ((u - p3) * xlr);
            }
            // For m >= 100 and k > 50 a squeeze on log w with a Stirling-based bound replaces the
            // product of up to |k - m| ratios.
            if (m >= 100 && k > 50) {
                // squeeze followed by the Stirling bound
                double xk = k;
                double rho = (theta - xk) / xk;
                double t = xk - theta + (xk + 0.5) * rho * (1.0 + rho * (-0.5 + rho / 3.0)) + 0.00084;
                double alv = Math.log(w);
                if (alv > t) {
                    continue;
                }
                double e = (xk + 0.5) * 0.25 * rho * rho * rho * rho;
                if (rho < 0.0) {
                    e /= 1.0 + rho;
                }
                if (alv >= t - e - 0.004 && alv > (xm + 0.5) * Math.log(xm / theta) + (xk + 0.5) * Math.log(theta / xk)
                        - xm + xk + (1.0 / xm - 1.0 / xk) / 12.0 + 1.0 / (360.0 * xk * xk * xk)
                        - 1.0 / (360.0 * xm * xm * xm)) {
                    continue;
                }
            } else {
                // explicit evaluation of the density ratio
                double f = 1.0;
                // P(k)/P(m) is built from P(i)/P(i-1) = theta/i, multiplied upward or divided
                // downward.
                if (m < k) {
                    for (int i = m + 1; i <= k; i++) {
                        f = f * theta / i;
                    }
                } else if (m > k) {
                    for (int i = k + 1; i <= m; i++) {
                        f = f * i / theta;
                    }
                }
                if (w > f) {
                    continue;
                }
            }
            return k;
        }
    }

    public double nextExponential() {
        return -Math.log(nextFloat());
    }

    /**
    * Generates an exponential mixture pseudorandom number.
    *
    * @param theta1 The first exponential parameter.
    * @param theta2 The second exponential parameter.
    * @param p Probability that X is generated by an exponential with parameter theta1.
    * @return a pseudorandom number.
    */
    public double nextExponentialMix(double theta1, double theta2, double p) {
        double result;
        // pmin and pmax are 1/64 and 63/64; p outside that range uses separate uniforms for the
        // choice and the value.
        final double pmin = 0.015625, pmax = 0.984375;

        // checks
        if (theta2<=0 || theta2>theta1) {
            // theta2 must be positive and at most theta1, and p may exceed 1 only up to
            // theta1/(theta1-theta2), where the mixture density at 0 is still nonnegative.
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "Random.ExponentialMixTheta", new Object[] {new Double(theta1), new Double(theta2)});
        }
        if (p < 0 || theta1!=theta2 && p > theta1/(theta1-theta2)) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "Random.ExponentialMixP", new Object[] {new Double(theta1/(theta1-theta2)), new Double(p)});
        }

        if (p>0 && p<1 && theta1!=theta2) {
            if (p<pmin || p>pmax) {
                // One uniform picks the component with probability p and another gives the
                // exponential value.
                result = -(p>=nextFloat() ? theta1 : theta2)*Math.log(nextFloat());
            } else {
                // One uniform does both jobs: when ur <= p, ur/p is uniform, so -theta1*log(ur/p)
                // is the value; otherwise (ur-p)/(1-p) serves the theta2 branch. Example p = 0.25,
                // ur = 0.1 gives -theta1*log(0.4).
                double ur = nextFloat();
                double alqm = -Math.log(1.0-p);
                double alpm = -Math.log(p);
                if (p>=ur) {
                    result = -theta1*(Math.log(ur)+alpm);
                } else {
                    result = -theta2*(Math.log(ur-p)+alqm);
                }
            }
        } else if (p == 0 || p == 1 || theta1==theta2) {
            // With p at 0 or 1, or equal thetas, the mixture is a single exponential with mean
            // theta2 or theta1.
            result = (p==0 ? theta2 : theta1)*nextExponential();
        } else {  // p > 1
            // For p > 1 the result is a theta1 exponential plus, with probability alqp, a theta2
            // exponential; alqpm is the complement of that probability.
            double alqpm = p - (p-1)*theta1/theta2;
            double alqp  = 1 - alqpm;
            double alqq = -Math.log(alqp);
            if (alqpm>=pmin && alqpm<=pmax) {
                double ur = nextFloat();
                result = -theta1*Math.log(nextFloat());
                if (alqp >= ur) {
                    result -= theta2*(Math.log(ur)+alqq);
                }
            } else {
                double ur1 = nextFloat();
                double ur2 = nextFloat();
                double ur3 = nextFloat();
                result = -theta1*Math.log(ur2);
                if (alqp >= ur1) {
                    result -= theta2*Math.log(ur3);
                }
            }
        }
        return result;
    }

    /**
    * Generates a lognormal pseudorandom number.
    *
    * @param    mu  Mean of the normally distributed random variable's natural logarithm.
    * @param    stdev  Standard deviation of the normally distributed random variable's natural logarithm.
    * @return a pseudorandom value.
    */
    public double nextLogNormal(double mu, double stdev) {
        if(stdev<=0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "NotStrictlyPositive", new Object[] {"stdev", new Double(stdev)});
        }
        // Uses the rejection normal sampler, not the inverse-CDF nextNormal, so the number of
        // uniforms used per value varies.
        return Math.exp(mu+stdev*nextNormalAR());
    }

    /**
     * Generates a triangular pseudorandom number.
     *
     * @return The result is a pseudorandom value.
     */
    public double nextTriangular() {
        double x = nextFloat();
        // Inverse CDF of the symmetric triangle on [0, 1] peaking at 0.5, whose CDF is 2x^2 up to
        // the peak. Examples: 0.18 maps to 0.3 and 0.82 to 0.7.
        if (x>0.5)
            return 1.0-Math.sqrt(0.5*(1.0-x));
        else
            return Math.sqrt(0.5*x);
    }

    /**
    * Generates a Student's t pseudorandom number.
    *
    * @param    df  Degrees of freedom (</I>df</I>) &gt; 0.
    * @return a pseudorandom value.
    */
    public double nextStudentsT(double df) {
        if (df<=0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "NotStrictlyPositive", new Object[] {"df", new Double(df)});
        }
        double fratio;
        synchronized (stateStudentsT) {
            // The cache is keyed by df alone, so repeated calls with the same df skip the
            // Sfun.poch call.
            if(stateStudentsT[0]==df) {  
                fratio = stateStudentsT[1];
            } else {
                fratio = 2*Sfun.poch(df/2d, 0.5)/Math.sqrt(Math.PI*df);
                stateStudentsT[0] = df;
                stateStudentsT[1] = fratio;
            }
        }

        double g = nextFloat();
        // f(z) is uniform (-Z, Z) with probability FRATIO
        if (g<fratio) {
            // g/fratio is uniform on [0, 1) in this branch, so a second uniform minus 1 plus it
            // lies in (-1, 1) and the result in (-2, 2).
            return 2.0*(nextFloat()-1.0+g/fratio);
        } else {
            while (true) {
                double re = nextFloat();

                // re above p1 selects the outer region, where t = 1/(b1 - b2*re) can be large; re
                // between p2 and p1 gives a linear t, and the rest a t shifted by b8 away from 0.
                if (re>p1) {
                    // Draws inside (ulo, uhi) would make the denominator b1 - b2*re nearly zero,
                    // so they are skipped.
                    if (re>ulo && re<uhi) continue;
                    double t = 1.0/(b1 - b2 * re);
                    double y = nextFloat();
                    double z = -0.5*(df+1.0)*Math.log(1.0+(t*t)/df);

                    // z is the log of (1 + t^2/df)^(-(df+1)/2); values below xminStudentsT are
                    // rejected before exp so the density test does not work with underflowed
                    // values.
                    if (z<xminStudentsT || !(y <= t*t*Math.exp(z))) continue;
                    return t;
                } else if (re>p2) {
                    double t = b3*re - b4;
                    double y = nextFloat();
                    double z = - 0.5*(df+1.0)*Math.log(1.0+(t*t)/df);

                    if (z<xminStudentsT || !(b5*y <= Math.exp(z) - 1.0 + Math.abs(t)/2.0)) continue;
                    return t;
                } else {
                    double t, z;
                    Sfun.sign(Math.abs(b6*re - b7)+b8, b6*re - b7);
                    // The magnitude is |b6*re - b7| + b8 with the sign of b6*re - b7, so t is
                    // never closer to 0 than b8.
                    t = Math.abs(b6*re - b7)+b8;
                    if (b6*re - b7 < 0.0) t = -t;
                    double y = nextFloat();
                    z = -0.5*(df+1.0)*Math.log(1+(t*t)/df);

                    if (!(z<xminStudentsT) && (0.2*y) <= Math.exp(z)-1.0 + Math.abs(t)/2.) return t;
                }
            }        
        }

    }

    /**
    * Generates a von Mises pseudorandom number.
    *
    * @param c A nonnegative, single-precision real number.
    * @return The result is a pseudorandom angle from the von Mises distribution with parameter <I>c</I>.
    */
    public double nextVonMises(double c) {
        double fs;

        if (c < 7.450580596923806e-9) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "NotLargeEnough", new Object[] {"c", new Double(c), "7.450580596923806e-9"});
        }

        // r and rho depend only on c and shape the envelope for every draw.
        fs = 1.0 + Math.sqrt(1.0+4.0*(c*c));
        double r = (fs - Math.sqrt(2.0*fs))/(2.0*c);
        double rho = (1.0 + r*r)/(2.0*r);
        double u, u1, u2, z, v;

        do {
            u1 = nextFloat();
            u2 = nextFloat();
            double temp1=(u1-0.5)*(u1-0.5);
            double temp2=(u2-0.5)*(u2-0.5);
            // Points outside the circle of radius 0.5 around (0.5, 0.5) are redrawn, which makes
            // the angle of the kept point uniform.
            if((temp1+temp2) > 0.25) continue;
            double ratio = temp1/temp2;
            // With ratio = tan^2 of that angle, (1-ratio)/(1+ratio) is the cosine of twice it; the
            // next line maps it through the envelope. A candidate is accepted when z(2-z) > v, or
            // failing that when z > 0 and log(z/v) + 1 >= z.
            u = (1.0-ratio)/(1.0+ratio);
            u = (1.0 + rho*u)/(rho+u);
            z = c*(rho-u);
            v = nextFloat();
            if (!(z*(2.0-z) <= v) || (!(z<=0) && !(Math.log(z/v)+1.0 < z)))
                break;
        } while(true);

        // atan2 returns the angle in [0, pi] whose cosine is u, and the first uniform, reused,
        // picks its sign.
        u = Math.atan2(Math.sqrt(1.0-u*u),u);
        return (u1 >= 0.5) ? u:-u; 
    }

    /**
     * Returns a pseudorandom Weibull deviate.
     *
     * @param    alpha  Weibull distributed random variate's alpha parameter (with beta assumed equal to 1.0)
     * @return   a pseudorandom value from the specified Weibull distribution.
     */
    public double nextWeibull(double alpha) {
        final double ALPHAHIGH=0.06;
        double power;
        // The inverse Weibull CDF: (-log U)^(1/alpha).
        power = 1.0 / alpha;
        if (alpha <= 0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "NotStrictlyPositive", new Object[] {"a", new Double(alpha)});
        }
        if (alpha > ALPHAHIGH) {
            return Math.pow(-Math.log(nextFloat()), power);
         }
        else if (alpha > aminWeibull) {
            return Math.pow(-Math.log(nextFloat()), power);
        } else {
            // For alpha at or below aminWeibull, large values of -log U would overflow when raised
            // to 1/alpha, so uniforms at or below ulow = exp(-MAX_VALUE^alpha) are redrawn, with a
            // warning when that cut exceeds EPSILON2. Example alpha = 0.002: MAX_VALUE^alpha is
            // about 4.14 and ulow about 0.016.
            double u, ulow = 1 / Math.exp(Math.pow(Double.MAX_VALUE, alpha));
            if ( ulow > EPSILON2) {
                Warning.print(this, "com.telvovio.stat", "Random.Weibull.SmallA", new Object[] {new Double(alpha)});
            }
            do {
                u = nextFloat();
            } while (u<=ulow);
        return Math.pow(-Math.log(u), power);
        }
    }


/**
*  Generates multivariate normal pseudorandom numbers, given
*  the Cholesky decomposition of a symmetric, positive definite, matrix.
* @param    k Number of components of the multivariate normal (>= 1).
* @param    chol Cholesky object
* @return   new array containing the pseudorandom values
*/
    public double[] nextMultivariateNormal(int k, Cholesky chol) {
        // Only entries r[i][j] with j <= i are read from the matrix getR returns.
        double[][] r=chol.getR();        
        double[] bm = new double[k];
        double[] iz = new double[k];

        if (k <= 0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "NotStrictlyPositive", new Object[] {"k", new Integer(k)});
        }

        for (int i = 0; i<k; i++)
            iz[i]=this.nextNormalAR();

        // Each component is the weighted sum of the first i+1 independent normals with weights
        // r[i][0..i], so each entry depends only on its own row; the loop order does not matter.
        for(int i=k-1; i>=0; i--) {
            for(int j=0; j<=i; j++) {
                bm[i] += iz[j]*r[i][j];
            }
        }

        return bm;
    }

/**
*  Generate a pseudorandom numbers "correlated" uniforms using a Gaussian copula.
*/
    public double[] nextGaussianCopula(int k, Cholesky chol) {
        double[][] r=chol.getR();        
        double[] rnd = new double[k];
        double[] iz = new double[k];

        for (int i = 0; i<k; i++)
            iz[i]=this.nextNormal();

        for(int i=k-1; i>=0; i--) {
            // sigi accumulates the squared weights of row i, which is the variance of that row's
            // sum.
            double sigi=0.0;
            for(int j=0; j<=i; ++j) {
                rnd[i] += iz[j]*r[i][j];
                sigi += r[i][j]*r[i][j];
            }
            // Dividing by the row's standard deviation gives each combined value variance 1, so
            // Cdf.normal maps it to a uniform while the correlation between rows remains.
            sigi = Math.sqrt(sigi);
            rnd[i] /= sigi;
            rnd[i] = Cdf.normal(rnd[i]);
        }

        return rnd;
    }


    /**
    *  Converts a data in original space (columns are variables) of a 
    *  distribution with non-normal marginals to a modified set of data wherein 
    *  the marginals are standard normal (as needed for the Gaussian copula).
    *  Allows use of the Gaussian copula method for non-normal marginals.
    */
public static double[][] canonicalCorrelation(double[][] data){
        // Rows of data are observations and columns are variables; the result is square with one
        // row and column per variable.
        double[] rnd = new double[data.length];
        double[][] rndMat = new double[data[0].length][data[0].length];
        double[][] simCopula = new double[data.length][data[0].length];
        for (int i=0; i<data[0].length; i++){
            double[] dataCDF = new double[data.length];
            for(int j=0; j<data.length; j++)
                rnd[j] = data[j][i];
            Cdf.empiricalCdf(data.length, rnd, dataCDF);
            for(int j=0; j<data.length; j++){
                simCopula[j][i] = Cdf.inverseNormal(dataCDF[j]);
            }
        }        
        double[][] cov = new double[data[0].length][data[0].length];
        for (int i=0; i<rndMat[0].length; i++)
            for(int j=0; j<rndMat[0].length; j++){
                double sum=0.0;
                for(int k=0; k<data.length; k++)
                    sum += simCopula[k][i]*simCopula[k][j];
                // Products are not centred, so this is the mean of the products of normal scores
                // rather than a sample covariance.
                cov[i][j] = sum/data.length;
            }
        for (int i=0; i<rndMat[0].length; i++)
            for(int j=0; j<rndMat[0].length; j++){
                // Dividing by the square roots of the diagonal gives a matrix with 1 on the
                // diagonal.
                rndMat[i][j] = cov[i][j] / Math.sqrt(cov[i][i]*cov[j][j]);
            }        

    return rndMat;
    }
    /**
    *  Generate a pseudorandom numbers "correlated" uniforms using a Student 
    *  T copula. Returns the correlated uniform distribution only.
    */
    public double[] nextStudentsTCopula(int k, double inu, Cholesky chol) {
        double[][] r=chol.getR();        
        // t with inu degrees of freedom has variance inu/(inu-2), so scalen rescales each draw to
        // variance 1; inu must exceed 2 for this, as inu = 2 gives 0 and smaller values give NaN.
        double scalen = Math.sqrt((inu-2.)/inu);
        double[] rnd = new double[k];
        double[] iz = new double[k];

        for (int i = 0; i<k; i++) {
            double u = nextFloat();
            while (u==0 || u==1) {
                u = nextFloat();
            }
            iz[i]=Cdf.inverseStudentsT(u, inu);
        }

        for(int i=k-1; i>=0; i--) {
            double sigi = 0.0;
            for(int j=0; j<=i; ++j) {
                // Same triangular combination as nextGaussianCopula, applied to the scaled t
                // draws, with Cdf.studentsT mapping each normalized sum to (0, 1).
                rnd[i] += iz[j]*r[i][j]*scalen;
                sigi += r[i][j]*r[i][j];
            }
            sigi = Math.sqrt(sigi);
            rnd[i] /= sigi;
            rnd[i] = Cdf.studentsT(rnd[i], inu);
        }

    return rnd;

    }

/**
 * Computes the correlation matrix using the empirical copula.
 *
 * @param  inu  number of degrees for freedom for Student's t distribution
 * @param  data  Array of length <I>k</I> (variables) containing arrays with replicates.
 * @param  rndMat  Correlation matrix of the columns of the array of length <I>k</I> containing arrays with replicates (replications).
 */
    public static void canonicalCorrelationSTC(double inu, double[][] data, double[][] rndMat) {
        // fac appears in every entry of cov, so it cancels in the normalization that produces
        // rndMat.
        double fac = (inu-2.)/inu;
        double[] dataCDF = new double[data.length];
        double[] newVec = new double[data.length];
        for (int i=0; i<data[0].length; i++){
            for(int j=0; j<data.length; j++)
                newVec[j] = data[j][i];
            // The columns of data are overwritten in place with Student's t scores, so callers
            // that still need the raw data must pass a copy.
            Cdf.empiricalCdf(data.length, newVec, dataCDF);
            for(int j=0; j<data.length; j++) 
                data[j][i] = Cdf.inverseStudentsT(dataCDF[j], inu);
        }        
        double[][] cov = new double[data[0].length][data[0].length];
        for (int i=0; i<data[0].length; i++)
            for(int j=0; j<data[0].length; j++){
                cov[i][j]=0.0;
                for(int k=0; k<data.length; k++)
                    cov[i][j] += data[k][i]*data[k][j];
                cov[i][j] = cov[i][j]*fac/data.length;
            }
        for (int i=0; i<data[0].length; i++)
            for(int j=0; j<data[0].length; j++){
                rndMat[i][j] = cov[i][j] / Math.sqrt(cov[i][i]*cov[j][j]);
            }        
                
    return;
    }

    /**
    * Generates a pseudorandom number from a continuous
    * Type 1 Extreme Value distribution.
    *
    * @param    a  Location parameter (<I>a</I>)
    * @param    b  Scale parameter (<I>b</I>)
    * @return a pseudorandom value.
    */
    public double nextExtremeValue(double a, double b) {
        // a shifts and b scales the log term; unlike most samplers here, neither parameter is
        // checked.
        return a+b*Math.log(-Sfun.dlnrel(-nextFloat()));
    }

    /**
    * Generates a pseudorandom number from a continuous F
    * distribution.
    *
    * @param    df1  Numerator degrees of freedom (<I>df1</I>) &gt; 0.
    * @param    df2  Denominator degrees of freedom (<I>df2</I>) &gt; 0.
    * @return a pseudorandom value.
    */
    public double nextF(double df1, double df2) {
        // Invalid or NaN degrees of freedom return NaN instead of raising; each chi-squared value
        // is divided by its own degrees of freedom before the ratio is taken.
        if (Double.isNaN(df1) || Double.isNaN(df2) || df1<=0 || df2<=0)
            return Double.NaN;

        double A = nextChiSquared(df1)/df1;
        double B = nextChiSquared(df2)/df2;

        return A/B;
    }

    /**
    * Generates a pseudorandom number from a Rayleigh
    * distribution.
    *
    * @param    alpha  Scale parameter of the Rayleigh distribution.
    * @return a pseudorandom value.
    */
    public double nextRayleigh(double alpha) {
        if (alpha <= 0) {
            com.telvovio.Messages.throwIllegalArgumentException("com.telvovio.stat", "NotStrictlyPositive", new Object[] {"alpha", new Double(alpha)});
        }
        // nextWeibull(2) is the square root of an exponential, so the result is alpha*sqrt(2E),
        // with E a standard exponential.
        return Math.sqrt(2.0)*alpha*nextWeibull(2.0);
    }

/******************************************************************
  Utility functions
 ******************************************************************/
    // Inverse of the standard normal distribution function.
    private double l_anorin(double vin) {
        double r_sqrt2, r_sqrteps, r_packdps;
        r_sqrt2 = 1.4142135623730951;
        r_sqrteps = BLAS.amach4;
        r_packdps = BLAS.amach6;
        double u, t, tmp, rt, anorin;

        // Start
        if (vin>=1.0){
            // Probabilities outside (0, 1) are clamped to 8.3 and -8.3 instead of an infinite
            // quantile.
            anorin = 8.3;
        }
        else if (vin<=0.0)
        {
            anorin = -8.3;
        } else if (vin>r_sqrteps && vin<1.0-r_sqrteps) {
            // u = |1 - 2v| measures how far v is from the median, and the result is later given
            // the sign of v - 0.5.
            u = Math.abs(1.0 - (vin + vin));
            if (u>0.85) 
            {
                t = 1.0 - u;
                // t + t*u equals 1 - u^2, so tmp = sqrt(-log(1 - u^2)); the rational approximation
                // depends on whether tmp is below 2.5, from 2.5 to 4, or at least 4.
                tmp = Math.sqrt(-Math.log(t + t * u));

                if (tmp>=2.5)
                {
                    if (tmp>=4.0)
                    {
                        rt = 1.0 / tmp;
                        anorin = tmp + tmp * (0.0001851159 + ((0.01078639 * rt + -0.1498384) * rt + -0.002028152) * rt
                                / (((rt + -0.06888301) * rt + 0.5211733) * rt + 0.09952975));
                    } 
                    else
                    {
                        anorin = tmp + tmp * (-0.05668422 + ((0.06208963 * tmp + -0.3166501) * tmp + 0.3937021) * tmp
                                / (((tmp + -2.962883) * tmp + 4.666263) * tmp + -6.266786));
                    } 
                } else 
                {
                    anorin = tmp + tmp * (-0.1146666 + ((0.05073975 * tmp + -0.2368201) * tmp + -0.1314774) * tmp
                            / (((tmp + -7.586103) * tmp + 21.98546) * tmp + -44.27977));
                } 
            } else 
            {
                // Near the median a single continued-fraction approximation in u^2 is used.
                t = u * u;
                anorin = u + u * (-0.113773 + -0.5751703 * t
                        / (-3.293474 + t + -1.896513 / (-2.374996 + t + -0.05496261 / (-1.187515 + t))));
            }
            // The approximations are in a scaled variable, so multiplying by sqrt(2) gives the
            // standard normal quantile, with the sign chosen by which half v lies in.
            if (vin>=0.50) 
            {
                anorin = r_sqrt2 * anorin;
            } 
            else
            {
                anorin = -r_sqrt2 * anorin;
            } 
        } else {
            // For v within BLAS.amach4 of 0 or 1, t is twice the smaller tail probability, and t +
            // (t - t*t) = 1 - (1-t)^2 forms the same 1 - u^2 without subtracting numbers close to
            // 1.
            if (vin>=0.50) {
                t = 2.0 * (1.0 - vin);
            } else {
                t = vin + vin;
            }
            tmp = Math.sqrt(-Math.log(t + (t - t * t)));
            rt = 1.0 / tmp;
            double v = tmp + tmp * (0.0001851159 + ((0.01078639 * rt + -0.1498384) * rt + -0.002028152) * rt
                    / (((rt + -0.06888301) * rt + 0.5211733) * rt + 0.09952975));
            if (vin>=0.50) {
                anorin = r_sqrt2 * v;
            } else {
                anorin = -r_sqrt2 * v;
            }
        }
        return anorin;
    }

    /**
     * A user supplied source of random bits.
     */
    public interface BaseGenerator {
        /**
         * Random.next passes the requested bit count through unchanged, and inherited methods such
         * as nextFloat ask for 24 bits, so an implementation should return a value whose low bits
         * hold that many random bits.
         */
        int next(int bits);
    }

}
