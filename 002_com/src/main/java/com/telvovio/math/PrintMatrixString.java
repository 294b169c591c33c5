package com.telvovio.math;

import java.io.PrintStream;

/**
 * Allows a matrix to be printed to a {@code String}.
 * The string can be retrieved by a call to {@code getOutput}.
 * 
 */
public class PrintMatrixString extends PrintMatrix {

  /**
   * The platform line separator, the same one PrintStream.println writes.
   */
  private static final String NEWLINE = System.getProperty("line.separator");
  /**
   * {@code StringBuffer} used to accumulate the {@code String}.
   * 
   */
  public StringBuffer sb = new StringBuffer();

  /**
   * Constructor for the {@code PrintMatrixString} class.
   * {@code System.out} is used as the {@code PrintStream}.
   * 
   */
  public PrintMatrixString() {
    super();
  }

  /**
   * Constructor for the {@code PrintMatrixString} class.
   * 
   * @param out
   *          {@code PrintStream} to use for printing.
   */
  public PrintMatrixString(PrintStream out) {
    // out is passed on to PrintMatrix, but print and println here write only to sb.
    super(out);
  }

  /**
   * Constructor for the {@code PrintMatrixString} class.
   * 
   * @param out
   *          {@code PrintStream} to use for printing.
   * @param s
   *          {@code String} used as a title for the matrix.
   */
  public PrintMatrixString(PrintStream out, String s) {
    super(out, s);
  }

  /**
   * Constructor for the {@code PrintMatrixString} class.
   * {@code System.out} is used as the {@code PrintStream}.
   * 
   * @param s
   *          {@code String} used as a title for the matrix.
   */
  public PrintMatrixString(String s) {
    super(s);
  }

  /**
   * Print a string
   * 
   * @param s
   *          {@code String} to print
   */
  @Override
  public void print(String s) {
    // All output from PrintMatrix, including padding from printSpaces, passes through here.
    sb.append(s);
  }

  /**
   * Print an end of line character.
   * 
   */
  @Override
  public void println() {
    sb.append(NEWLINE);
  }

  /**
   * Returns the string with a printed representation of the matrix
   * 
   * @return A string with the requested output
   */
  public String getOutput() {
    // Output accumulates across print calls, because sb is never cleared by this class.
    return sb.toString();
  }
}
