/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.telvovio.stat;

public class CategoricalGenLinModel$1 {
}
