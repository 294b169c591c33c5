/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.telvovio.chart;

public class ContourLevel$1 {
}
