/*
 * Declares an empty class whose main method does nothing when run.
 */
package myUtils;

public class Param {

	public static void main(String[] args) {
	}

}
