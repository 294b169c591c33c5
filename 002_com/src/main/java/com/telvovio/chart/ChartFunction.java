package com.telvovio.chart;

/**
 * The ChartFunction interface provides a way to implement
 * custom proportional related rules.
 *
 */

public interface ChartFunction {
    /**
     * @param x double value
     * @return double function value at x
     */
    double f(double x);
}
