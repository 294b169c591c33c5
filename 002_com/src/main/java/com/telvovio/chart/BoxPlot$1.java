/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.telvovio.chart;

public class BoxPlot$1 {}
