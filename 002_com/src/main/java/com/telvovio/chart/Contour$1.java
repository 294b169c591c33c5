/*
 * Declares an empty public class in the chart package, with no members.
 */
package com.telvovio.chart;

public class Contour$1 {
}
