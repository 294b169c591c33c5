/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package com.telvovio.chart;

class Chart$1 {}
