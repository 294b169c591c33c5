/*
 * Declares an empty public class in this package, with no fields, constructors or methods.
 */
package com.telvovio.math;

public class ZeroPolynomial$1
{
}
