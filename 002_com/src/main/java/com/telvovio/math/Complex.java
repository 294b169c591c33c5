package com.telvovio.math;

/**
 * A complex number with double parts, and static complex arithmetic.
 * The static operations return new objects and leave their arguments
 * unchanged.
 */
public class Complex implements java.io.Serializable, Cloneable {

    private static final long serialVersionUID = 4478463416361339658L;

    /** The string written after the imaginary part when a complex number is printed. */
    public static String suffix = "i";

    /** The real part. */
    public double re;

    /** The imaginary part. */
    public double im;

    /** Creates the complex number 0. */
    public Complex() {
        this(0.0, 0.0);
    }

    /** Creates a complex number with the given real part and zero imaginary part. */
    public Complex(double re) {
        this(re, 0.0);
    }

    /** Creates the complex number re + im*i. */
    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    /** Returns the real part. */
    public double real() {
        return re;
    }

    /** Returns the imaginary part. */
    public double imag() {
        return im;
    }

    /** Compares by value: both parts must be equal (0.0 equals -0.0). */
    public boolean equals(Object obj) {
        if (!(obj instanceof Complex)) {
            return false;
        }
        Complex z = (Complex) obj;
        return re == z.re && im == z.im;
    }

    /** A hash code consistent with <code>equals</code>. */
    public int hashCode() {
        return Double.hashCode(re + 0.0) * 31 + Double.hashCode(im + 0.0);
    }

    /** Returns the modulus |z|. */
    public static double abs(Complex z) {
        return Math.hypot(z.re, z.im);
    }

    /** Returns x + y. */
    public static Complex add(Complex x, Complex y) {
        return new Complex(x.re + y.re, x.im + y.im);
    }

    /** Returns x - y. */
    public static Complex subtract(Complex x, Complex y) {
        return new Complex(x.re - y.re, x.im - y.im);
    }

    /** Returns x - y. */
    public static Complex subtract(double x, Complex y) {
        return new Complex(x - y.re, -y.im);
    }

    /** Returns x - y. */
    public static Complex subtract(Complex x, double y) {
        return new Complex(x.re - y, x.im);
    }

    /** Returns x * y. */
    public static Complex multiply(Complex x, Complex y) {
        return new Complex(x.re * y.re - x.im * y.im, x.re * y.im + x.im * y.re);
    }

    /** Returns x * y. */
    public static Complex multiply(double x, Complex y) {
        return new Complex(x * y.re, x * y.im);
    }

    /** Returns x / y, scaled to avoid overflow (Smith's method). */
    public static Complex divide(Complex x, Complex y) {
        double a = x.re, b = x.im, c = y.re, d = y.im;
        if (Math.abs(c) >= Math.abs(d)) {
            double r = d / c;
            double den = c + d * r;
            return new Complex((a + b * r) / den, (b - a * r) / den);
        } else {
            double r = c / d;
            double den = c * r + d;
            return new Complex((a * r + b) / den, (b * r - a) / den);
        }
    }

    /** Returns x / y. */
    public static Complex divide(Complex x, double y) {
        return new Complex(x.re / y, x.im / y);
    }

    /** Returns x / y. */
    public static Complex divide(double x, Complex y) {
        return divide(new Complex(x), y);
    }

    /** Returns -z. */
    public static Complex negate(Complex z) {
        return new Complex(-z.re, -z.im);
    }

    /** Returns the complex conjugate of z. */
    public static Complex conjugate(Complex z) {
        return new Complex(z.re, -z.im);
    }
}
