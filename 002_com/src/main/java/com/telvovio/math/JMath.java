package com.telvovio.math;

/**
 * Elementary functions with results that are the same on every platform
 * (the <code>StrictMath</code> algorithms).
 */
public final class JMath {

    private JMath() {
    }

    /** Returns the natural logarithm of x. */
    public static double log(double x) {
        return StrictMath.log(x);
    }

    /** Returns e raised to the power x. */
    public static double exp(double x) {
        return StrictMath.exp(x);
    }

    /** Returns the cosine of x (radians). */
    public static double cos(double x) {
        return StrictMath.cos(x);
    }

    /** Returns the sine of x (radians). */
    public static double sin(double x) {
        return StrictMath.sin(x);
    }

    /** Returns x raised to the power y. */
    public static double pow(double x, double y) {
        return StrictMath.pow(x, y);
    }
}
