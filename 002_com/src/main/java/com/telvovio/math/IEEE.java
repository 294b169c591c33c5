package com.telvovio.math;

/**
 * IEEE 754 floating point support functions.
 */
public final class IEEE {

    private IEEE() {
    }

    /**
     * Returns x with the sign of y.
     * @param x the magnitude
     * @param y the sign source
     * @return |x| with the sign bit of y
     */
    public static double copysign(double x, double y) {
        return Math.copySign(x, y);
    }
}
