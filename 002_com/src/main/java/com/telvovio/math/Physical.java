package com.telvovio.math;

import com.telvovio.Messages;

import java.io.Serializable;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Represents units of a physical quantity.
 * <p>
 * This class is a Number subclass that has specific units or dimensions
 * within the SI system of units. The SI base units are meters (length), kilograms
 * (mass), seconds (time), amperes (electrical current), and Kelvin (temperature).
 * The SI system is a metric system that assumes that the derived units are
 * powers of these base units. Values are stored in SI units; units given as
 * a String are converted to SI units.
 */
public class Physical
    extends Number
    implements Serializable, Cloneable {
    private static final long serialVersionUID = 3184419887986270832L;

    private final static int check = Messages.check(0);

    /**
     * the value of the physical quantity in the SI units scale
     */
    public double value;

    /**
     * dim contains the 5 base unit exponents for
     * Length, mass, time, electric current and temperature.
     */
    public int[] dim;

    // some frequently used constants
    private static final Physical ZERO=new Physical();

    /**
     * toSI starts every result from a copy of ONE. The static block below must set ONE's value to
     * 1 before the unit and constant tables call toSI.
     */
    private static final Physical ONE=new Physical();

    static {

        ONE.value=1; // dim are 0 length, mass, time, electrical, temp
    }

    // equivalents for subscript arrays
    /** Index of the length exponent in dim. */
    public final static int LENGTH=0;

    /** Index of the mass exponent in dim. */
    public final static int MASS=1;

    /** Index of the time exponent in dim. */
    public final static int TIME=2;

    /** Index of the current exponent in dim. */
    public final static int CURRENT=3;

    /** Index of the temperature exponent in dim. */
    public final static int TEMPERATURE=4;

    /**
     * The order must match the LENGTH to TEMPERATURE indices used for dim.
     */
    private final static String[] UNIT_NAME = {"m","kg","s","a","K"};

    private final static double INCH=0.0254;
    private final static  double ATM=101325.0;
    private final static  double AU=1.496E11;  //astronomical unit(au)
    private final static double POUND=0.45359237;
     // speed of light
    private static final double CLIGHT = 299792458.0;

    // standard gravity
    private static final double STANDARD_GRAVITY = 9.80665;

    /**
     * A map from constant name to Physical
     */
    private final static HashMap<String,Physical> hashConstant;

    /**
     * The stored constant is factor times the SI scale of unit, e.g. ("C", 299792458, "m/s") keeps
     * 299792458 with length 1 and time -1.
     */
    private static void put(String name,double factor,String unit) {
        Physical res=new Physical();
        res.value=1;
        res=toSI(res,unit);
        res.value*=factor;
        hashConstant.put(name,res);
    }

    /**
     * A map from unit name to Physical
     */
    private final static HashMap<String,Physical> hashUnit;

    private static void put(String name,int length,int mass,int time,int current,
            int temperature,double units) {
        hashUnit.put(name,new Physical(units,length,mass,time,current,temperature));
    }

    /**
     * A map from prefix name to its scale factor
     */
    private final static HashMap<String,Double> hashPrefix;

    /**
     * Construct a zero Physical.
     */
    public Physical() {
        value=0.0;
        dim=new int[5];
    }

    /**
     * Construct an exact copy of a Physical.
     * @param physical Physical The physical to copy.
     */
    public Physical(Physical physical) {
        value=physical.value;
        // A fresh array is used so that the arithmetic methods can change res.dim without touching
        // their inputs.
        dim=new int[physical.dim.length];
        System.arraycopy(physical.dim,0,dim,0,physical.dim.length);
    }

    /**
     * Constructs a Physical whose value represents a quantity
     * with the units expressed as a String.
     * @param value double a quantity
     * @param units a String containing the name of physical units
     */
    public Physical(double value,String units) {
        this();
        // toSI gives the SI scale of units, e.g. (3, "km") stores 3000 with dim[LENGTH] = 1.
        Physical res=toSI(this,units);
        this.value=value*res.value;
        this.dim=new int[res.dim.length];
        System.arraycopy(res.dim,0,dim,0,res.dim.length);
    }

    /**
     * Constructs a Physical whose value represents a physical quantity
     * with the units expressed as the exponents of the five base units.
     * @param value double in SI base units times the scale
     * @param length exponent of length, used as index 0
     * @param mass exponent of mass, used as the index 1
     * @param time exponent of time, used as the index 2
     * @param current exponent of current, used as the index 3
     * @param temperature exponent of temperature, used as the index 4
     */
    public Physical(double value,int length,int mass,int time,int current,int temperature) {
        this();
        this.value=value;
        dim[LENGTH]=length;
        dim[MASS]=mass;
        dim[TIME]=time;
        dim[CURRENT]=current;
        dim[TEMPERATURE]=temperature;
    }

    /**
    * Returns the opposite of <tt>physical</tt>
    *
    * @param physical The Physical to negate
    * @return a Physical whose value is the negative of physical.value
    */
    public static Physical negate(Physical physical) {
        Physical res=new Physical(physical);
        res.value=-physical.value;
        return res;
    }

    /**
    * Returns the sum of <tt>physical1</tt> and <tt>physical2</tt>
    *
    * @param physical1 a Physical to add
    * @param physical2 a Physical to add
    * @return a Physical whose value is physical1.value+physical2.value
    */
    public static Physical add(Physical physical1, Physical physical2) {
        // Only exponents are compared; the result takes the exponents of physical1.
        Physical.checkCompatibility(physical1,physical2);
        Physical res=new Physical(physical1);
        res.value=physical1.value+physical2.value;
        return res;
    }

    /**
    * Returns a Physical from the <tt>subtraction</tt> of <tt>physical2</tt> from <tt>physical1</tt>
    *
    * @param physical1 a Physical to subtract from
    * @param physical2 a Physical to subtract
    * @return a Physical whose value is physical1.value-physical2.value
    */
    public static Physical subtract(Physical physical1, Physical physical2) {
        Physical.checkCompatibility(physical1,physical2);
        Physical res=new Physical(physical1);
        res.value=physical1.value-physical2.value;
        return res;
    }

    /**
    * Returns the product of <tt>physical1</tt> and <tt>physical2</tt>
    *
    * @param physical1 a Physical to multiply
    * @param physical2 a Physical to multiply
    * @return a Physical whose value is physical1.value*physical2.value
    */
    public static Physical multiply(Physical physical1, Physical physical2) {
        Physical res=new Physical(physical1);
        res.value*=physical2.value;
        // Exponents add: N times m is {1,1,-2} + {1,0,0} = {2,1,-2}, the dimensions of J.
        for (int i=0;i<res.dim.length;i++)
            res.dim[i]+=physical2.dim[i];
        return res;
    }

    /**
    * Returns the product of <tt>physical</tt> and <tt>d</tt>
    *
    * @param physical a Physical to multiply
    * @param d a double
    * @return a Physical whose value is physical.value*d
    */
    public static Physical multiply(Physical physical, double d) {
        Physical res=new Physical(physical);
        res.value*=d;
        return res;
    }

    /**
    * Returns the product of <tt>d</tt> and <tt>physical</tt>
    *
    * @param d a double
    * @param physical a Physical to multiply
    * @return a Physical whose value is d*physical.value
    */
    public static Physical multiply(double d, Physical physical) {
        Physical res=new Physical(physical);
        res.value*=d;
        return res;
    }

    /**
    * Returns the division of <tt>physical1</tt> by <tt>physical2</tt>
    *
    * @param physical1 a Physical to divide
    * @param physical2 a Physical to divide
    * @return a Physical whose value is physical1.value/physical2.value
    */
    public static Physical divide(Physical physical1, Physical physical2) {
        Physical res=new Physical(physical1);
        // No zero check is made; a zero divisor gives Infinity or NaN per IEEE doubles. Exponents
        // subtract.
        res.value/=physical2.value;
        for (int i=0;i<res.dim.length;i++)
            res.dim[i]-=physical2.dim[i];
        return res;
    }

    /**
    * Returns the division of <tt>physical</tt> by d
    *
    * @param physical a Physical to divide
    * @param d a double
    * @return a Physical whose value is physical.value/d
    */
    public static Physical divide(Physical physical, double d) {
        Physical res=new Physical(physical);
        res.value/=d;
        return res;
    }

    /**
    * Returns the division of <tt>d</tt> by <tt>physical</tt>
    *
    * @param d a double
    * @param physical a Physical to divide by
    * @return a Physical whose value is d/physical.value and whose
    *         exponents are the negated exponents of physical
    */
    public static Physical divide(double d, Physical physical) {
        // This assumes physical.dim has at least five entries, as every constructor makes.
        Physical res=new Physical();
        res.value=d/physical.value;
        for (int i=0;i<res.dim.length;i++)
            res.dim[i]=-physical.dim[i];
        return res;
    }

    /** The intValue() method returns the value of the specified Physical as
     *  an int.
     * @return the numeric value represented by this object after conversion to type int.
     * */
    @Override
    public int intValue() {
        // doubleValue throws IllegalArgumentException for any quantity with units, and so this
        // method does too.
        return (int)doubleValue();
    }

    /** The longValue() method returns the value of the specified Physical as
     *  a long.
     * @return the numeric value represented by this object after conversion to type long.
     * */
    @Override
    public long longValue() {
        return (long)doubleValue();
    }

    /** The floatValue() method returns the value of the specified Physical as
     *  a float.
     * @return the numeric value represented by this object after conversion to type float.
     * */
    @Override
    public float floatValue() {
        return (float)doubleValue();
    }

    /** The doubleValue() method returns the value of the specified Physical as
     *  a double.
     * @return the numeric value represented by this object after conversion to type double.
     * */
    @Override
    public double doubleValue() {
        checkCompatibility(this,ZERO); // require that the quantity must have no units
        return value;
    }

    /**
     * Gets a physical constant.
     *
     * @param name String a String contains the name of physical constant.
     * @return Physical a physical expressed in SI units.
     */
    public static Physical constant(String name) {
        // Names are uppercased, so lookup is case-insensitive. The stored instance is returned,
        // not a copy, so changing its public fields changes the constant for later callers.
        Physical physical=hashConstant.get(name.toUpperCase());
        if (physical==null)
            Messages.throwIllegalArgumentException("com.telvovio.math", "Physical.UndefinedConstant", new Object[] { name });
        return physical;
    }

    /**
     * Gets a physical constant and converts it to the provided units.
     *
     * @param name String a String contains the name of physical constant.
     * @param units String a String contains the name of physical units.
     * @return double the value of the physical constant in the provided units.
     */
    public static double constant(String name,String units) {
        Physical physical=hashConstant.get(name.toUpperCase());
        if (physical==null)
            Messages.throwIllegalArgumentException("com.telvovio.math", "Physical.UndefinedConstant", new Object[] { name });
        // The result is the plain number in the requested units, e.g. "C" in "km/s" gives
        // 299792.458.
        return convert(physical,units).value;
    }

    /**
     * Define a new physical constant.
     *
     * @param name String a String contains the name of physical constant.
     * @param value Physical the value of physical constant.
     */
    public static void defineConstant(String name,Physical value) {
        // The given object itself is stored and replaces any constant of the same name.
        hashConstant.put(name.toUpperCase(),value);
    }

    /**
     * defines a new unit in terms of the SI base units.
     *
     * @param name String a String contains the name of physical quantity.
     * @param value Physical the value of physical.
     */
    public static void defineUnit(String name,Physical value) {
        hashUnit.put(name.toUpperCase(),value);
    }

    /**
     * defines a new prefix.
     *
     * @param name String a String contains the name of the prefix.
     * @param value double the scale factor of the prefix.
     */
    public static void definePrefix(String name,double value) {
        // toSI only matches prefixes of four or five characters, so only such names take effect
        // there.
        hashPrefix.put(name.toUpperCase(),new Double(value));
    }

   /**
    * Convert the Physical quantity in terms of a new units.
    *
    * @param physical Physical a quantity
    * @param units String a String contains the name of physical units
    * @return Physical a quantity in terms of units
    */
    public static Physical convert(Physical physical, String units) {
        // phy is the SI scale of the target units. Dividing by it leaves all exponents zero when
        // the check passes. For example, 1609.344 m converted to "mile" gives a dimensionless 1.
        Physical phy=toSI(new Physical(ONE),units);
        try{
            checkCompatibility(physical,phy);
        }catch(IllegalArgumentException e){
            // The message is rethrown with the units as the caller wrote them rather than in SI
            // form.
            Messages.throwIllegalArgumentException("com.telvovio.math", "Physical.IncompatibleUnits", new Object[] { physical.unitsString(), units });
        }
        Physical res=divide(physical,phy);
        return res;
    }

 /**
 * Checks compatible units of physical1 and physical2[dimensions only].
 * @param physical1 a Physical whose units will be compared to a Physical.
 * @param physical2 a Physical whose units will be compared to a Physical.
 * @exception IllegalArgumentException if the dimensions of physical1
 * are not compatible with the dimensions of physical2
 */
    public static void checkCompatibility(Physical physical1,Physical physical2) {
        // This assumes physical2.dim is at least as long as physical1.dim; all constructors make
        // both length 5.
        for (int i=0;i<physical1.dim.length;i++) {
            if (physical1.dim[i]!=physical2.dim[i]) {
                 Messages.throwIllegalArgumentException("com.telvovio.math", "Physical.IncompatibleUnits", new Object[] { physical1.unitsString(), physical2.unitsString() });
            }
        }
    }

    /** Returns a <tt>String</tt> object representing the
     *  specified <tt>Physical</tt>.
     *  Shows the value followed by its SI base units.
     *
     *  @return a String representation of this object.
     */
    @Override
    public String toString() {
        StringBuffer str = new StringBuffer(32);
        str.append(value);
        String units = unitsString();

        // A dimensionless value prints as the bare number.
        if (units.length() > 0)
        {
            str.append(' ');
            str.append(units);
        }

        return str.toString();
    }

    /**
     * forms nice units String
     * using the exponents of the SI base units
     * m, kg, s, a and K.
     */
    public String unitsString() {
        // For example, {2,1,-3,-1,0} gives "m^2*kg/s^3/a" and {-1,0,0,0,0} gives "1/m".
        StringBuffer str = new StringBuffer(32);
        int num = 0;  // number of positive components
        int den = 0;  // number of negative components
        int zero = 0; // number of zero components

        for (int i = 0; i < dim.length; i++)
        {
            if (dim[i] == 0)
            {
                zero++;
            }
            else if (dim[i] > 0)
            {
                num++;
            }
            else
            {
                den++;
            }
        }

        // dimensionless quantity
        if (zero == dim.length)
        {
            return "";
        }

        // With no positive exponents, a "1" is written first so that the text starts "1/".
        if (num == 0)
        {
            str.append("1");
        }

        boolean hasPrefix = true; // if true then dont begin with *

        for (int i = 0; i < dim.length; i++)
        {
            if (dim[i] > 0)
            {
                if (!hasPrefix)
                {
                    str.append('*');
                }

                hasPrefix = false;
                str.append(UNIT_NAME[i]);

                if (dim[i] > 1)
                {
                    str.append('^');
                    str.append(dim[i]);
                }
            }
        }

        // Each negative exponent gets its own slash instead of a grouped denominator.
        for (int i = 0; i < dim.length; i++)
        {
            if (dim[i] < 0)
            {
                str.append('/');
                str.append(UNIT_NAME[i]);

                if (dim[i] < -1)
                {
                    str.append('^');
                    str.append(-dim[i]);
                }
            }
        }

        return str.toString();
    }

    /**
     * Returns a new Physical holding the SI scale of unitName and its exponents. An empty string
     * has no terms and yields a dimensionless 1.
     */
    private static Physical toSI(Physical physical0, String unitName) {
        String[] unit = new String[MAX_TERMS];
        int[] exponent = new int[MAX_TERMS];
        Physical res=new Physical(ONE);

        int n = parse(unitName, unit, exponent);
        double[] conv = new double[MAX_TERMS];

        for (int i = 0; i < MAX_TERMS; i++) {
            conv[i] = 1.0;
        }

        for (int i = 0; i < n; i++) {
            int amax = 0;
            // A two-character name that is a defined unit is looked up whole; otherwise a first
            // letter in the list below is taken as a prefix.
            if (unit[i].length() == 2 && !hashUnit.containsKey(unit[i].toUpperCase())) {
                // possible 1 char prefix
                int prefix_offset = "AFPNUMCK GTD".indexOf(Character.toUpperCase(unit[i].charAt(0)));
                if (prefix_offset >= 0) {
                    // prefix exists
                    int prefix_exp = 3 * prefix_offset - 18;
                    // c sits at index 6, where 3*6-18 = 0 would mean no scaling, so it is remapped
                    // to centi (10^-2), e.g. "cm" = 0.01 m.
                    if (prefix_exp == 0) {
                        prefix_exp = -2;
                    }
                    // d sits at index 11 and computes 15; it is remapped to deci (10^-1), e.g.
                    // "dm" = 0.1 m.
                    if (prefix_exp == 15) {
                        prefix_exp = -1;
                    }
                    unit[i] = unit[i].substring(1);
                    conv[i] *= Math.pow(10.0, prefix_exp);
                }
            } else if (unit[i].length() == 3
                    && unit[i].toUpperCase().startsWith("DK")) {
                // multiply by 10, then multiply by that unit.
                unit[i] = unit[i].substring(2);
                conv[i] *= 10.0;

            } else if (unit[i].length() > 4 && !hashUnit.containsKey(unit[i].toUpperCase())) {
                // check possible 5 or 4 char prefix
                int plen = (unit[i].length() > 5
                        && hashPrefix.containsKey(unit[i].substring(0, 5).toUpperCase())) ? 5 : 4;
                Double d = hashPrefix.get(unit[i].substring(0, plen).toUpperCase());
                if (d != null) {
                    unit[i] = unit[i].substring(plen);
                    conv[i] *= d.doubleValue();
                }
            }

            Physical unitInfo = hashUnit.get(unit[i].toUpperCase());

            // The error names the remainder after any prefix was stripped, not the whole token.
            if (unitInfo == null) {
                Messages.throwIllegalArgumentException("com.telvovio.math", "Physical.BadUnit", new Object[] { unit[i] });
            }

            conv[i] *= unitInfo.value;

            for (int j = 0; j < res.dim.length; j++) {
                // Each term adds exponent times the unit's exponents, e.g. "m^2" adds 2 to LENGTH.
                res.dim[j] += exponent[i] * unitInfo.dim[j];
            }

            // The prefix scale sits inside the power: "km^2" gives (10^3)^2 = 10^6 with length
            // exponent 2, and an exponent of -1 divides by the scale.
            if ((exponent[i] == 1) || conv[i] == 1.0) {
                res.value *= conv[i];
            } else {
                res.value*=Math.pow(conv[i], exponent[i]);
            }
        }

        return res;
    }

    /**
    * Parses units.
    * @param units String
    * @param unit String[]
    * @param exponent int[]
    * @return int
    */
    private static int parse(String units, String[] unit, int[] exponent) {
        int count = 0;
        int last = TOKEN_BEGIN;
        // Every slot starts at exponent 1 before slashes and powers modify it.
        for(int i=0;i<exponent.length;i++)
            exponent[i]=1;

        // The delimiters come back as tokens. Whitespace is not a delimiter, so a space stays
        // inside a unit name and the lookup then fails.
        StringTokenizer toke = new StringTokenizer(units,"*^/",true);

        while (toke.hasMoreTokens()) {
            String t = toke.nextToken();
            Object[] args = new Object[] { units };
            if (t.equals("*")) {
                if (last != TOKEN_UNIT && last != TOKEN_NUMBER) {
                    Messages.throwIllegalArgumentException("com.telvovio.math", "Physical.BadUnit", args);
                }
                last = TOKEN_STAR;
            } else if (t.equals("/")) {
                if (last != TOKEN_UNIT && last != TOKEN_NUMBER) {
                    Messages.throwIllegalArgumentException("com.telvovio.math", "Physical.BadUnit", args);
                }
                // The slash negates only the slot of the next unit, so "J/mole/K" becomes J^1
                // mole^-1 K^-1; "a/b/c" means a/(b*c).
                exponent[count] = -exponent[count];
                last = TOKEN_SLASH;
            } else if (t.equals("^")) {
                if (last != TOKEN_UNIT) {
                    Messages.throwIllegalArgumentException("com.telvovio.math", "Physical.BadUnit", args);
                }
                last = TOKEN_POWER;
            } else {
                try {
                    // try to read an integer
                    Integer i = Integer.valueOf(t);
                    // A leading "1" is taken as the dimensionless unit "1" so that forms like
                    // "1/m" parse. A 1 anywhere else is an exponent.
                    if (last == TOKEN_BEGIN && i == 1) {
                        unit[count++] = "1";
                        last = TOKEN_UNIT;
                    } else {
                        // A power multiplies the previous unit's exponent and keeps the sign a
                        // slash gave it. "W/K^4/m^2" gives W 1, K -4, m -2.
                        exponent[count - 1] *= i;
                        // any other number must follow ^
                        if (last != TOKEN_POWER) {
                            Messages.throwIllegalArgumentException("com.telvovio.math",
                                    "Physical.BadUnit", args);
                        }
                        last = TOKEN_NUMBER;
                    }

                } catch (NumberFormatException exc) {
                    // not an int, must be a unit
                    if (last == TOKEN_UNIT) {
                        if (last != TOKEN_POWER) {
                            Messages.throwIllegalArgumentException("com.telvovio.math",
                                    "Physical.BadUnit", args);
                        }
                    }
                    unit[count++] = t;
                    last = TOKEN_UNIT;
                }
            }
        }

        return count;
    }

    // tokens for parsing units
    private final static int TOKEN_BEGIN = 1;
    private final static int TOKEN_UNIT = 2;
    private final static int TOKEN_STAR = 3;
    private final static int TOKEN_SLASH = 4;
    private final static int TOKEN_POWER = 5;
    private final static int TOKEN_NUMBER = 6;
    /**
     * parse and toSI size their arrays with this. A string with more than MAX_TERMS units runs
     * past the arrays and throws ArrayIndexOutOfBoundsException.
     */
    private final static int MAX_TERMS = 10;

    static {
        // This block must run before the constant table, whose put calls toSI and looks units up
        // here. Keys are uppercase because every lookup uppercases the name.
        hashUnit = new HashMap<String,Physical>(100);
        put("1",0,0,0,0,0,1.0);
        put("A", 0, 0, 0, 1, 0, 1.0);
        put("ABAMPERE", 0, 0, 0, 1, 0, 10.0);
        put("ABCOULOMB", 0, 0, 1, 1, 0, 10.0);
        put("ABVOLT", 2, 1, -3, -1, 0, 1.e-8);
        put("ACRE", 2, 0, 0, 0, 0, 4046.8564223999992);
        put("AMPERE", 0, 0, 0, 1, 0, 1.0);
        put("AMU", 0, 1, 0, 0, 0, 1.6605402e-27);
        put("ANGSTROM", 1, 0, 0, 0, 0, 1.e-10);
        put("ATM", -1, 1, -2, 0, 0, ATM);
        put("ATMOSPHERE", -1, 1, -2, 0, 0, ATM);
        put("AU", 1, 0, 0, 0, 0, AU);
        put("BAR", -1, 1, -2, 0, 0, 1e5);
        put("BTU", 2, 1, -2, 0, 0, 1.05435e3);
        put("C", 0, 0, 1, 1, 0, 1.0);
        put("CELSIUS", 0, 0, 0, 0, 1,  1.0);
        put("COULOMB", 0, 0, 1, 1, 0, 1.0);
        // 24 * 60 * 60 = 86400 s; YEAR below is 365 such days, 31,536,000 s.
        put("DAY", 0, 0, 1, 0, 0, 24.0 * 60.0 * 60.0);
        put("DEGC", 0, 0, 0, 0, 1,  1.0);
        // Temperature units carry only a scale factor and no offset anywhere, so they convert
        // intervals: 9 degF becomes 5 K.
        put("DEGF", 0, 0, 0, 0, 1,  5/9.0);
        put("DEGK", 0, 0, 0, 0, 1,  1.0);
        put("DYNE", 1, 1, -2, 0, 0, 1.e-5);
        put("ERG", 2, 1, -2, 0, 0, 1.e-7);
        put("FAHRENHEIT", 0, 0, 0, 0, 1,  5/9.0);
        put("FARAD", -2, -1, 4, 2, 0, 1.0);
        put("FEET", 1, 0, 0, 0, 0, 0.30479999999999996);
        put("FOOT", 1, 0, 0, 0, 0, 0.30479999999999996);
        put("G", 0, 1, 0, 0, 0, 1.e-3);
        put("GAUSS", 0, 1, -2, -1, 0, 1e-4);
        put("GRAM", 0, 1, 0, 0, 0, 1.e-3);
        put("HENRY", 2, 1, -2, -2, 0, 1.0);
        put("HERTZ", 0, 0, -1, 0, 0, 1.0);
        put("HOUR", 0, 0, 1, 0, 0, 3600.0);
        put("HR", 0, 0, 1, 0, 0, 3600.0);
        put("HZ", 0, 0, -1, 0, 0, 1.0);
        put("IN", 1, 0, 0, 0, 0, INCH);
        put("J", 2, 1, -2, 0, 0, 1.0);
        put("JOULE", 2, 1, -2, 0, 0, 1.0);
        put("K", 0, 0, 0, 0, 1,  1.0);
        put("KELVIN", 0, 0, 0, 0, 1,  1.0);
        put("L", 3, 0, 0, 0, 0, 1/1000.0);
        put("LB", 0, 1, 0, 0, 0, POUND);
        put("LITER", 3, 0, 0, 0, 0, 1/1000.0);
        put("LITRE", 3, 0, 0, 0, 0, 1/1000.0);
        put("M", 1, 0, 0, 0, 0, 1.0);
        put("MAXWELL", 2, 1, -2, -1, 0, 1.e-8);
        put("METER", 1, 0, 0, 0, 0, 1.0);
        put("METRE", 1, 0, 0, 0, 0, 1.0);
        put("MICRON", 1, 0, 0, 0, 0, 1.e-6);
        put("MILE", 1, 0, 0, 0, 0, 1609.3439999999998);
        put("MILL", 1, 0, 0, 0, 0, 2.54e-05);
        put("MIN", 0, 0, 1, 0, 0, 60);
        put("MINUTE", 0, 0, 1, 0, 0, 60.0);
        // MOLE has all-zero exponents, so "J/mole/K" in the constants reduces to the dimensions of
        // J/K.
        put("MOLE", 0, 0, 0, 0, 0, 1.0);
        put("N", 1, 1, -2, 0, 0, 1.0);
        put("NEWTON", 1, 1, -2, 0, 0, 1.0);
        put("OHM", 2, 1, -3, -2, 0, 1.0);
        put("OUNCE", 0, 1, 0, 0, 0, POUND / 16);
        put("OZ", 0, 1, 0, 0, 0,   POUND / 16);
        put("PARSEC", 1, 0, 0, 0, 0, 3.0857215014323856E16);
        put("PASCAL", -1, 1, -2, 0, 0, 1.0);
        put("POINT",  1,0,0,0,0,0.0003514598);
        put("POISE", -1, 1, -1, 0, 0, 1 / 10.0);
        put("POUND", 0, 1, 0, 0, 0, POUND);
        put("POUNDAL", 1, 1, -2, 0, 0, 1.38255e-1);
        put("S", 0, 0, 1, 0, 0, 1.0);
        put("SEC", 0, 0, 1, 0, 0, 1.0);
        put("SECOND", 0, 0, 1, 0, 0, 1.0);
        put("SLUG", 0, 1, 0, 0, 0, 14.5939);
        put("STATAMPERE", 0, 0, 0, 1, 0, 3.3356409519815207e-10);
        put("STATCOULOMB", 0, 0, 1, 1, 0, 3.3356409519815207e-10);
        put("STOKE", 2, 0, -1, 0, 0, 1 / 10000.0);
        put("T", 0, 1, -2, -1, 0, 1.0);
        put("TESLA", 0, 1, -2, -1, 0, 1.0);
        put("V", 2, 1, -3, -1, 0, 1.0);
        put("VOLT", 2, 1, -3, -1,  0, 1.0);
        put("W", 2, 1, -3, 0, 0, 1.0);
        put("WATT", 2, 1, -3, 0, 0, 1.0);
        put("WB", 2, 1, -2, -1, 0, 1.0);
        put("WEBER", 2, 1, -2, -1, 0, 1.0);
        put("YARD", 1, 0, 0, 0, 0, 0.9144);
        put("YEAR", 0, 0, 1, 0, 0, 365.0*24.0 * 60.0 * 60.0);
    }

    static {
        // This block runs after the unit table but before the prefix table. Unit strings here must
        // stay four characters or shorter per name; a longer one would make toSI read hashPrefix
        // while it is still null and fail class initialization.
        hashConstant=new HashMap<String,Physical>(50);
        put("AMU",1.6605402e-27,"kg");
        put("ATM",1.01325e5,"N/m^2");
        put("AU",1.49600e11,"m");
        // Empty units make the constant dimensionless.
        put("AVOGADRO",6.0221367e23,"");
        put("BOLTZMAN",1.380658e-23,"J/K");
        put("BOLTZMANN",1.380658e-23,"J/K");
        put("C",299792458.0,"m/s");
        put("CATALAN",0.91596559417721901505460351493238411077414937428167,"");
        put("E",Math.E,"");
        put("ELECTRONCHARGE",1.60217733e-19,"C");
        put("ELECTRONMASS",9.1093897e-31,"kg");
        put("ELECTRONVOLT",1.60217733e-19,"J");
        put("EULER",0.57721566490153286060651209008240243104215933593992,"");
        put("FARADAY",96485.309,"C"); // Faraday constant
        put("FINESTRUCTURE",0.00729735308,"");
        put("GAMMA",0.57721566490153286060651209008240243104215933593992,"");
        put("GAS",8.31451,"J/mole/K");
        put("GRAVITY",6.67259e-11,"N*m^2/kg^2");
        put("HBAR",1.05457266e-34,"J*s");
        put("PERFECTGASVOLUME",22.41383e-3,"m^3/mole");
        put("PI",3.14159265358979323846,"");
        put("PLANCK",6.6260755e-34,"J*s");
        put("PROTONMASS",1.6726231e-27,"kg");
        put("RYDBERG",1.0973731534e+7,"1/m");
        put("SPEEDLIGHT",299792458,"m/s");
        put("STANDARDGRAVITY",9.80665,"m/s^2");
        put("STANDARDPRESSURE",1.01325e5,"N/m^2");
        put("STEFANBOLTZMAN",5.67051e-8,"W/K^4/m^2");
        put("STEFANBOLTZMANN",5.67051e-8,"W/K^4/m^2");
        put("WATERTRIPLE",273.16,"K");
    }

    // unit name prefixes
    static {
        hashPrefix=new HashMap<String,Double>(20);
        hashPrefix.put("ATTO",new Double(1e-18));
        hashPrefix.put("FEMTO",new Double(1e-15));
        hashPrefix.put("PICO",new Double(1e-12));
        hashPrefix.put("NANO",new Double(1e-09));
        hashPrefix.put("MICRO",new Double(1e-06));
        hashPrefix.put("MILLI",new Double(1e-03));
        hashPrefix.put("CENTI",new Double(1e-02));
        hashPrefix.put("DECI",new Double(1e-01));
        hashPrefix.put("DECA",new Double(1e+01));
        hashPrefix.put("KILO",new Double(1e+03));
        hashPrefix.put("MYRIA",new Double(1e+04));
        hashPrefix.put("MEGA",new Double(1e+06));
        hashPrefix.put("GIGA",new Double(1e+09));
        hashPrefix.put("TERA",new Double(1e+12));
    }

}
