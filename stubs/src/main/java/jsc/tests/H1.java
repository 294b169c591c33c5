// Stand-in for the jsc statistics library's alternative-hypothesis type (no package registry serves
// jsc): only the value this project uses.
package jsc.tests;

public enum H1 {
	/** Two-sided alternative. */
	NOT_EQUAL
}
