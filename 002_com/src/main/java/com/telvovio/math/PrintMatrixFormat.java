package com.telvovio.math;

import com.telvovio.Messages;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * {@code PrintMatrixFormat} is used by {@code PrintMatrix}
 * to format its output.
 * 
 */
public class PrintMatrixFormat {
  private static final int check = Messages.check(0);

  /**
   * This constant is used by {@code format(int,
   * Object, int, int, ParsePosition)} at the beginning of a matrix.
   * Note that the value of x is not used.
   * 
   */
  public static final int BEGIN_MATRIX = 0x100;

  /**
   * This constant is used by {@code format(int,
   * Object, int, int, ParsePosition)} at the end of a matrix.
   * It can return a string to be printed at the end of the matrix.
   * For example, it returns {@code "</table>"} when the matrix is
   * being printed in an HTML table.
   * 
   */
  public static final int END_MATRIX = 0x300;

  /**
   * This constant is used by {@code format(int,
   * Object, int, int, ParsePosition)} at the beginning of a list
   * of column labels.
   * 
   */
  public static final int BEGIN_COLUMN_LABELS = 0x101;
  /**
   * This constant is used by {@code format(int,
   * Object, int, int, ParsePosition)} at the end of a list
   * of column labels.
   * 
   */
  public static final int END_COLUMN_LABELS = 0x301;

  /**
   * This constant is used by {@code format(int,
   * Object, int, int, ParsePosition)} at the beginning of a column label.
   * 
   */
  public static final int BEGIN_COLUMN_LABEL = 0x102;
  /**
   * This constant is used by {@code format(int,
   * Object, int, int, ParsePosition)} to format a column label.
   * The value returned must be a {@code String}.
   * 
   */
  public static final int COLUMN_LABEL = 0x202;
  /**
   * This constant is used by {@code format(int,
   * Object, int, int, ParsePosition)} at the end of a column label.
   * 
   */
  public static final int END_COLUMN_LABEL = 0x302;

  /**
   * This constant is used by {@code format(int,
   * Object, int, int, ParsePosition)} at the beginning of a row
   * including the row label.
   * 
   */
  public static final int BEGIN_ROW = 0x103;
  /**
   * This constant is used by {@code format(int,
   * Object, int, int, ParsePosition)} at the end of a row.
   * 
   */
  public static final int END_ROW = 0x203;

  /**
   * This constant is used by {@code format(int,
   * Object, int, int, ParsePosition)} at the beginning of a row label.
   * 
   */
  public static final int BEGIN_ROW_LABEL = 0x104;
  /**
   * This constant is used by {@code format(int,
   * Object, int, int, ParsePosition)} to format a row label.
   * The value returned must be a {@code String}.
   * 
   */
  public static final int ROW_LABEL = 0x204;
  /**
   * This constant is used by {@code format(int,
   * Object, int, int, ParsePosition)} at the end of a row label.
   * 
   */
  public static final int END_ROW_LABEL = 0x304;

  /**
   * This constant is used by {@code format(int,
   * Object, int, int, ParsePosition)} at the beginning of an entry.
   * 
   */
  public static final int BEGIN_ENTRY = 0x105;
  /**
   * This constant is used by {@code format(int,
   * Object, int, int, ParsePosition)} to format an entry.
   * The value returned must be a {@code String}. In that case,
   * the {@code pos} is used to return the character position where
   * the number is to be aligned.
   * For example, "1,234" and "5,657" can be aligned properly by
   * setting the index in {@code pos} to 5 since the formatter
   * places the entries with the thousands separator in the proper
   * positions.
   * 
   */
  public static final int ENTRY = 0x205;
  /**
   * This constant is used by {@code format(int, Object, int, int, ParsePosition)}
   * at the end of an entry.
   * 
   */
  public static final int END_ENTRY = 0x305;

  /**
   * {@code numberFormat} is used by the {@code format}
   * to format entries and labels. The default is the number
   * format set by the {@code NumberFormat} class.
   * 
   */
  public NumberFormat numberFormat;

  /**
   * How a row or column is labelled: no label, a given string, or a number counted from the first
   * number.
   */
  private final static int LABEL_NONE = 0;
  private final static int LABEL_STRING = 1;
  private final static int LABEL_NUMBER = 2;

  private int firstRowNumber; // Integer value of first row number,
  // only used when rowLabelType == LABEL_NUMBER
  private int rowLabelType;
  private int columnLabelType;
  private int firstColumnNumber;
  /**
   * A copy of the labels passed to setColumnLabels; read only while columnLabelType is
   * LABEL_STRING.
   */
  private String[] columnLabels;

  /**
   * Constructor for the {@code PrintMatrixFormat} class.
   * It calls {@code setNumberFormat} to set {@code numberFormat}
   * to the default.
   * By default, rows and columns are labeled with the numbers 0, 1, ....
   * 
   */
  public PrintMatrixFormat() {
    // Goes through setNumberFormat, so the default format is also a clone with integer-only
    // parsing.
    setNumberFormat(NumberFormat.getNumberInstance());

    // Initialize labels to be 0,1,... columns
    firstRowNumber = 0;
    firstColumnNumber = 0;
    rowLabelType = LABEL_NUMBER;
    columnLabels = null;
    columnLabelType = LABEL_NUMBER;
  }

  /**
   * Allows the {@code NumberFormat} used to
   * format the matrix to be changed. Note: a {@code null}
   * value may be used if the string representation of the entry is
   * returned to the caller.
   * 
   * @param format
   *          The new number format
   */
  public void setNumberFormat(NumberFormat format) {
    if (format == null) {
      numberFormat = null;
    } else {
      // The clone means later changes to the caller's NumberFormat do not reach this formatter,
      // and setting parse options here leaves the caller's format untouched. Integer-only parsing
      // stops at the decimal separator, and that stopping point is the alignment index.
      numberFormat = (NumberFormat) format.clone();
      numberFormat.setParseIntegerOnly(true);
    }
  }

  /**
   * Allows the {@code NumberFormat} used to
   * format the matrix to be retrieved.
   * 
   * @return The number format object.
   */
  public NumberFormat getNumberFormat() {
    return numberFormat;
  }

  /**
   * Set the class to not print column labels.
   * By default, it prints the numbers 0, 1, ...
   * 
   */
  public void setNoColumnLabels() {
    columnLabelType = LABEL_NONE;
  }

  /**
   * Set the class to not print row labels.
   * By default, it prints the numbers 0, 1, ...
   * 
   */
  public void setNoRowLabels() {
    rowLabelType = LABEL_NONE;
  }

  /**
   * Set the number to be used to label the first row.
   * Only integer values are allowed.
   * 
   * @param n
   *          First row number to label the matrix
   */
  public void setFirstRowNumber(int n) {
    firstRowNumber = n;
    rowLabelType = LABEL_NUMBER;
  }

  /**
   * Set the number to be used to label the first column.
   * Only integer values are allowed.
   * 
   * @param n
   *          First column number used to label the matrix
   */
  public void setFirstColumnNumber(int n) {
    firstColumnNumber = n;
    columnLabelType = LABEL_NUMBER;
  }

  /**
   * Set the column labels.
   * 
   * @param columnLabels
   *          Values to print for each column.
   */
  public void setColumnLabels(String[] columnLabels) {
    // The labels are copied. A null array throws NullPointerException.
    this.columnLabels = new String[columnLabels.length];
    System.arraycopy(columnLabels, 0, this.columnLabels, 0, columnLabels.length);
    columnLabelType = LABEL_STRING;
  }

  /**
   * Returns a string containing the suitably formatted output.
   * 
   * @param code
   *          One of several constants indicating what type of output is
   *          being made by {@code PrintMatrix}
   * @param x
   *          The element to be formatted. It has one of following types:
   *          an {@code Integer}, a {@code Double}, or a
   *          {@code Complex}. If {@code code} is
   *          {@code ROW_LABEL}, {@code COLUMN_LABEL},
   *          {@code BEGIN_MATRIX}, {@code END_MATRIX},
   *          {@code END_COLUMN_LABELS}, {@code END_COLUMN_LABEL},
   *          {@code END_ROW}, {@code END_ROW_LABEL},
   *          then x
   *          is {@code null}; otherwise, it is one of these types
   * @param i
   *          Row number
   * 
   * @param j
   *          Column number
   * 
   * @param pos
   *          {@code ParsePosition} for this format call.
   *          Its index entry should be set to the character position where
   *          the alignment will occur (this is the position after which
   *          no padding characters are required or added).
   *          The data type of the position should be integer
   * 
   * @return a string containing the suitably formatted output based on
   *         the value of {@code code}. See the {@code code}
   *         documentation for more information.
   */
  public String format(int code, Object x, int i, int j, ParsePosition pos) {
    // Codes not listed below, and label codes set to LABEL_NONE, return the empty string. Only
    // ENTRY reads x or sets pos.
    String s = "";

    switch (code) {

    case PrintMatrixFormat.COLUMN_LABEL:
      switch (columnLabelType) {
      case LABEL_NONE:
        break;
      case LABEL_STRING:
        // Labels repeat when there are more columns than labels. For example, with 3 labels,
        // column 4 uses label 1.
        s = columnLabels[j % columnLabels.length];
        break;
      case LABEL_NUMBER:
        s = Integer.toString(j + firstColumnNumber);
        break;
      }
      break;
    case PrintMatrixFormat.ROW_LABEL:
      switch (rowLabelType) {
      case LABEL_NONE:
        break;
      // No method in this class sets rowLabelType to LABEL_STRING, so this case yields the empty
      // string.
      case LABEL_STRING:
        break;
      case LABEL_NUMBER:
        s = Integer.toString(i + firstRowNumber);
        break;
      }
      break;
    case PrintMatrixFormat.ENTRY:

      // x must not be null for ENTRY.
      Class<? extends Object> xClass = x.getClass();

      if (xClass.equals(Integer.class)) {
        int intValue = (Integer) x;

        if (numberFormat != null) {
          s = numberFormat.format(intValue);
        } else {
          s = Integer.toString(intValue);
        }

        // Integers align at their right end, so the index is the string length.
        pos.setIndex(s.length());
      } else if (xClass.equals(Double.class)) {
        double doubleValue = (Double) x;

        s = format(doubleValue, pos);
      } else if (xClass.equals(Complex.class)) {
        Complex xValue = (Complex) x;
        double value = xValue.real(), value2 = xValue.imag();
        // The parts are formatted with a null pos, so no alignment index is computed for them.
        String s1 = format(value, null);
        String s2 = format(value2, null);

        // A negative imaginary part already carries its own minus sign.
        String sign = (value2 < 0.0) ? "" : "+";

        // Alignment falls after the real part, so the signs of the imaginary parts line up.
        // Example: "1.5" + "-2" + suffix aligns at 3. A value with zero real part aligns at 0.
        if (value2 == 0.0) {
          s = s1;
          pos.setIndex(s1.length());
        } else if (value == 0.0) {
          s = sign + s2 + Complex.suffix;
          pos.setIndex(0);
        } else {
          s = s1 + sign + s2 + Complex.suffix;
          pos.setIndex(s1.length());
        }
      } else {
        // Other types are centred on half their length, so "abcd" aligns at 2.
        s = x.toString();
        pos.setIndex(s.length() / 2);
      }

      break;
    case PrintMatrixFormat.BEGIN_MATRIX:
      s = "<table border=1>";
      break;
    case PrintMatrixFormat.END_MATRIX:
      s = "</table>";
      break;
    case PrintMatrixFormat.BEGIN_COLUMN_LABELS:
      s = "<tr>";
      break;
    case PrintMatrixFormat.BEGIN_COLUMN_LABEL:
      s = "<td>";
      break;
    case PrintMatrixFormat.END_COLUMN_LABEL:
      s = "</td>";
      break;
    case PrintMatrixFormat.END_COLUMN_LABELS:
      s = "</tr>";
      break;
    case PrintMatrixFormat.BEGIN_ROW:
      s = "<tr>";
      break;
    case PrintMatrixFormat.END_ROW:
      s = "</tr>";
      break;
    case PrintMatrixFormat.BEGIN_ROW_LABEL:
      s = "<td>";
      break;
    case PrintMatrixFormat.END_ROW_LABEL:
      s = "</td>";
      break;
    case PrintMatrixFormat.BEGIN_ENTRY:
      s = "<td>";
      break;
    case PrintMatrixFormat.END_ENTRY:
      s = "</td>";
      break;
    }

    return s;
  }

  /**
   * Formats a double and, when pos is given, sets its index to the alignment point.
   */
  private String format(double x, ParsePosition pos) {
    String s;

    if (numberFormat != null) {
      s = numberFormat.format(x);
      if (pos != null) {
        // Parsing the text back with integer-only parsing leaves the index just after the integer
        // digits, e.g. 2 for "12.5". If parsing fails, the index stays where the caller put it.
        numberFormat.parse(s, pos);
      }
    } else {
      s = Double.toString(x);

      if (pos != null) {
        // Double.toString output such as "1.0E10" always contains '.' for finite values; only
        // Infinity and NaN lack one.
        int position = s.indexOf('.');

        if (position < 0) {
          position = s.length();
          // Infinity and NaN are centred instead: "Infinity" aligns at 4.
          if (Double.isInfinite(x) || Double.isNaN(x)) {
            position /= 2;
          }
        }

        pos.setIndex(position);
      }
    }

    return s;
  }
}
