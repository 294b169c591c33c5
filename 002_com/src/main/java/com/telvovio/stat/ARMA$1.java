/*
 * Declares an empty package-private class holding no fields or methods.
 */
package com.telvovio.stat;

class ARMA$1 {
}
