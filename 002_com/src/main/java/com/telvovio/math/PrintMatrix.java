package com.telvovio.math;

import com.telvovio.Messages;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.text.ParsePosition;

/**
 * Prints matrices in various formats.
 * Note that all setter methods of {@code PrintMatrix} return
 * {@code this} so that initialization can be
 * accomplished with the following type of code:
 * 
 * <pre>
 * <code>
 *     PrintMatrix pm = new PrintMatrix("myMatrix:");
 *     pm.setPageWidth(60)
 *         .setMatrixType(PrintMatrix.UPPER_TRIANGULAR)
 *         .print(a);
 * </code></pre>
 * 
 */
public class PrintMatrix {
  /**
   * Runs Messages.check once when the class is initialized; the field is not read anywhere in this
   * class.
   */
  private static final int check = Messages.check(0);

  /**
   * Matrix with no constraints (That is, a full rectangular matrix.)
   * 
   */
  public static final int FULL = 0;
  /**
   * Upper triangular matrix.
   * 
   */
  public static final int UPPER_TRIANGULAR = 1;
  /**
   * Lower triangular matrix.
   * 
   */
  public static final int LOWER_TRIANGULAR = 2;
  /**
   * Strict upper triangular matrix.
   * 
   */
  public static final int STRICT_UPPER_TRIANGULAR = 3;
  /**
   * Strict lower triangular matrix.
   * 
   */
  public static final int STRICT_LOWER_TRIANGULAR = 4;

  /* The string from which spaces are extracted */
  private static final String SPACES = "            ";
  private PrintStream out;
  private String title;
  private boolean equalColumnWidths;
  /**
   * Spaces between columns. The same amount is added to each column's right-hand width and to the
   * row label width.
   */
  private int columnSpacing = 2;
  /**
   * The constructors set this to Integer.MAX_VALUE, so all columns print in one block unless
   * setPageWidth narrows it.
   */
  private int pageWidth;
  /**
   * Defaults to 0, which is FULL. In print, a value other than the five type constants prints
   * every entry, as FULL does.
   */
  private int matrixType;

  /**
   * Constructor for the {@code PrintMatrix} class.
   * {@code System.out} is used as the {@code PrintStream}.
   * 
   */
  public PrintMatrix() {
    this(System.out);
  }

  /**
   * Constructor for the {@code PrintMatrix} class.
   * 
   * @param out
   *          {@code PrintStream} to use for printing.
   */
  public PrintMatrix(PrintStream out) {
    this.out = out;
    this.equalColumnWidths = false;
    this.pageWidth = Integer.MAX_VALUE;
  }

  /**
   * Constructor for the {@code PrintMatrix} class.
   * 
   * @param title
   *          Used as a title line.
   */
  public PrintMatrix(String title) {
    this();
    this.title = title;
  }

  /**
   * Constructor for the {@code PrintMatrix} class.
   * 
   * @param out
   *          {@code PrintStream} to use for printing.
   * @param title
   *          Used as a title line.
   */
  public PrintMatrix(PrintStream out, String title) {
    this(out);
    this.title = title;
  }

  /**
   * Set the optional title line.
   * 
   * @param title
   *          Used as a title line.
   * @return this
   */
  public PrintMatrix setTitle(String title) {
    this.title = title;
    return this;
  }

  /**
   * Set the column width behavior.
   * 
   * @param b
   *          If {@code true} then all columns are the same width.
   *          The default is {@code false}.
   * @return this
   */
  public PrintMatrix setEqualColumnWidths(boolean b) {
    this.equalColumnWidths = b;
    return this;
  }

  /**
   * Set the column spacing
   * 
   * @param n
   *          The number of spaces between columns. The default is 2
   * @return this
   */
  public PrintMatrix setColumnSpacing(int n) {
    this.columnSpacing = n;
    return this;
  }

  /**
   * Set the page width
   * 
   * @param nChars
   *          The number of characters available for printing a single
   *          matrix.
   *          Note that an unlimited number of pages can be used to print
   *          a matrix if there are many columns
   * @return this
   */
  public PrintMatrix setPageWidth(int nChars) {
    this.pageWidth = nChars;
    return this;
  }

  /**
   * Set the matrix type to print. Matrices with symmetrical structure
   * (such as
   * triangular matrices) can be printed with only one half of the
   * matrix printed. The default is {@code FULL}.
   * Possible values are:
   * <ol>
   * <li>{@code FULL} - The matrix is full</li>
   * <li>{@code UPPER_TRIANGULAR} - The matrix is upper triangular</li>
   * <li>{@code LOWER_TRIANGULAR} - The matrix is lower triangular</li>
   * <li>{@code STRICT_UPPER_TRIANGULAR} - The matrix is strictly upper
   * triangular</li>
   * <li>{@code STRICT_LOWER_TRIANGULAR} - The matrix is strictly lower
   * triangular</li>
   * </ol>
   * 
   * @param type
   *          The matrix type
   * @return this
   */
  public PrintMatrix setMatrixType(int type) {
    this.matrixType = type;
    return this;
  }

  /**
   * Print a string.
   * 
   * @param s
   *          The string to print/
   */
  public void print(String s) {
    out.print(s);
  }

  /**
   * Print an end of line character.
   * 
   */
  public void println() {
    out.println();
  }

  /*
   * Check an Object to make sure it is a array, and determine its length.
   * The object should already be verified to be non-null;
   * Returns the length of the rows in the matrix and the number of columns
   */
  private int[] check(Object ax) {
    // Checks for a rectangular two-dimensional array and returns {rows, columns}. A non-array,
    // zero rows, a non-array first row, zero columns or unequal row lengths each go to
    // Messages.throwIllegalArgumentException.
    if (!(ax.getClass().isArray()))
      Messages.throwIllegalArgumentException("com.telvovio.math", "PrintMatrix.NotArray",
          (Object[]) null);

    /* Check the number of rows length > 0 */
    int m = Array.getLength(ax);
    if (m == 0)
      Messages.throwIllegalArgumentException("com.telvovio.math", "PrintMatrix.NotArray",
          (Object[]) null);

    /* Check the first rows; it must be an array and its length must be > 0 */
    Object col = Array.get(ax, 0);
    // A null first row gives a NullPointerException here, before any message is raised.
    if (!(col.getClass().isArray()))
      Messages.throwIllegalArgumentException("com.telvovio.math", "PrintMatrix.NotArray",
          (Object[]) null);

    int n = Array.getLength(col);
    if (n == 0)
      Messages.throwIllegalArgumentException("com.telvovio.math", "PrintMatrix.NotArray",
          (Object[]) null);

    /*
     * Check the rest of the rows, make sure that
     * the length equals the length of the first row
     */
    for (int i = 1; i < m; ++i)
      if (Array.getLength(Array.get(ax, i)) != n)
        Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.Rows", (Object[]) null);

    /* Return the number of rows and columns */
    int[] dim = { m, n };
    return dim;
  }

  /**
   * Print a matrix or vector
   * 
   * @param ax
   *          a Java object representing a matrix or vector.
   *          ax may be a two-dimensional array or a one-dimensional array.
   */
  public void print(Object ax) {
    // PrintMatrixFormat default(column and row numbers start with 0):
    this.print(new PrintMatrixFormat(), ax);
  }

  /**
   * Print a matrix or vector
   * 
   * @param format
   *          PrintMatrixFormat
   * @param ax
   *          The matrix {@code ax} may be a rectangular two
   *          dimensional array or a one dimensional array.
   */
  public void print(PrintMatrixFormat format, Object ax) {
    // Converts every entry to a string first, so each column's width is known before anything
    // prints. The matrix then prints in blocks of columnsPerBlock columns, and each block has its
    // own heading line.
    int m, n;
    int mType = this.matrixType;

    // ax must not be null; a null ax throws NullPointerException here.
    if (!(ax.getClass().isArray()))
      Messages.throwIllegalArgumentException("com.telvovio.math", "PrintMatrix.NotArray",
          (Object[]) null);
    m = Array.getLength(ax);
    if (m == 0)
      Messages.throwIllegalArgumentException("com.telvovio.math", "PrintMatrix.NotArray",
          (Object[]) null);
    Object col = Array.get(ax, 0);

    // Only the first element decides the shape. If it is not an array, the whole input is treated
    // as a vector and printed as m rows by 1 column.
    if (!(col.getClass().isArray())) {
      // A vector is printed as a single column
      Object[][] newax = new Object[m][1];
      for (int i = 0; i < m; i++) {
        newax[i][0] = Array.get(ax, i);
      }
      // From here on ax is always two-dimensional, so Array.get(Array.get(ax, i), j) works for
      // both input shapes.
      ax = newax;
      n = 1;
    } else {
      n = Array.getLength(col);
      if (n == 0)
        Messages.throwIllegalArgumentException("com.telvovio.math", "PrintMatrix.NotArray",
            (Object[]) null);

      /* Check the rest of the rows and make sure that they have the same length. */
      for (int i = 1; i < m; ++i)
        if (Array.getLength(Array.get(ax, i)) != n)
          Messages.throwIllegalArgumentException("com.telvovio.math", "Matrix.Rows", (Object[]) null);
    }

    // Convert the matrix elements to strings:
    Object x;
    String[][] s = new String[m][n];
    int[][] index = new int[m][n];
    // One ParsePosition is shared by every format call, so its index is reset before each entry.
    ParsePosition pos = new ParsePosition(0);

    // Every row has exactly n entries by this point, so maxCols ends equal to n.
    int maxCols = 0;
    for (int i = 0; i < m; i++) {
      maxCols = Math.max(maxCols, n);
    }

    // Arrays to hold for each column, the number of characters before
    // the decimal point and for the rest of the string:
    int[] nBackColumn = new int[maxCols];
    int[] nAfterColumn = new int[maxCols];

    String[] rowLabel = new String[m];
    int rowLabelWidth = 0;

    String[] columnLabel = new String[maxCols];
    for (int j = 0; j < maxCols; j++) {
      // Labels are built for every column, even for columns a triangular type leaves out.
      columnLabel[j] = format.format(PrintMatrixFormat.COLUMN_LABEL, null, -1, j, pos);
    }

    // Create the matrix elements, row labels and determine the correct
    // widths of the printed columns, the number of columns to place on a
    // single page:
    for (int i = 0; i < m; i++) {
      rowLabel[i] = format.format(PrintMatrixFormat.ROW_LABEL, null, i, -1, pos);
      // The row label width includes columnSpacing; that spacing is taken back off when the label
      // prints.
      rowLabelWidth = Math.max(rowLabelWidth, rowLabel[i].length() + columnSpacing);

      for (int j = 0; j < n; j++) {
        try {
          // Reset pos; the format call sets it to the alignment
          // position of the element:
          pos.setIndex(0);
          // pos comes back holding the alignment index of the returned string. For "12.5" from the
          // default format the index is 2, the position of the decimal point.
          x = format.format(PrintMatrixFormat.ENTRY, Array.get(Array.get(ax, i), j), i, j, pos);
          s[i][j] = (String) x;
          int len = s[i][j].length();

          // See how may characters appear before the decimal
          // point:
          index[i][j] = pos.getIndex();
          // Example: "12.5" with index 2 and spacing 2 gives nBack 2 and nAfter 4, so the column
          // is 6 wide.
          nBackColumn[j] = Math.max(nBackColumn[j], index[i][j]);

          // Add 'columnSpacing' extra spaces to number of
          // characters to the right of the decimal point
          // so that the length of a column is the max length
          // of the numbers found in that column plus the
          // column spacing:
          nAfterColumn[j] = Math.max(nAfterColumn[j], len - index[i][j] + columnSpacing);

        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
          // Skip entries that are out of range
        }
      }
    }
    // columnLabel is always allocated above, so this always runs. It widens each column to at
    // least its label length plus columnSpacing.
    if (columnLabel != null) // If there are headings, use at least their
                             // width
      for (int j = 0, lenj = Math.min(maxCols, columnLabel.length); j < lenj; ++j) {
        int len = columnLabel[j].length() + columnSpacing;
        int nSpacesRequired = len - (nBackColumn[j] + nAfterColumn[j]);
        if (nSpacesRequired <= 0)
          continue;
        // The extra space is split with the larger half going after the alignment point. For
        // example, 3 missing spaces add 1 before and 2 after.
        nBackColumn[j] += nSpacesRequired / 2;
        nAfterColumn[j] += nSpacesRequired - nSpacesRequired / 2;
      }

    // If equalColumnWidths is true, make all columns the same width:
    if (equalColumnWidths) {
      // Starting from rowLabelWidth lets the row label column share the common width.
      int nBackMax = rowLabelWidth;
      int nAfterMax = 0;
      for (int j = 0; j < maxCols; j++) {
        nBackMax = Math.max(nBackMax, nBackColumn[j]);
        nAfterMax = Math.max(nAfterMax, nAfterColumn[j]);
      }
      for (int j = 0; j < maxCols; j++) {
        nBackColumn[j] = nBackMax;
        nAfterColumn[j] = nAfterMax;
      }
      rowLabelWidth = nBackMax;
    }

    // Compute the number of columns in each block
    int columnNumberWidth = 0;
    int columnsPerBlock = 0;
    columnNumberWidth = 0;
    // The block width is taken from column 1 alone. With a single column it stays 0, which gives
    // one column per block.
    if (nBackColumn.length > 1) {
      columnNumberWidth += nBackColumn[1];
    }
    if (nAfterColumn.length > 1) {
      columnNumberWidth += nAfterColumn[1];
    }
    // Example: pageWidth 60, rowLabelWidth 3 and a column width of 9 give (60 - 3) / 9 = 6 columns
    // per block.
    columnsPerBlock = (columnNumberWidth == 0) ? 1 : Math.max(1, (pageWidth - rowLabelWidth) / columnNumberWidth);

    // Print the title, if any:
    if (title != null) {
      int titleLength = rowLabelWidth;
      for (int j = 0, lenj = Math.min(nBackColumn.length, columnsPerBlock); j < lenj; ++j)
        titleLength += nBackColumn[j] + nAfterColumn[j];
      // Centres the title over the first block. A title wider than that block starts at column 0.
      int blankLength = Math.max(0, (titleLength - title.length()) / 2);
      printSpaces(blankLength);
      print(title);
      println();
    }
    // Print the matrix in blocks of 'columnsPerblock' columns:
    int firstColumn;
    boolean retval = true;

    // Each pass prints one block of at most columnsPerBlock columns, starting at firstColumn.
    for (firstColumn = 0; firstColumn < maxCols; firstColumn += columnsPerBlock) {
      if (firstColumn > 0)
        println(); // Separate blocks by a blank line

      // Print the heading (if any):
      if (columnLabel != null) {
        printSpaces(rowLabelWidth);
        int maxj = Math.min(firstColumn + columnsPerBlock, columnLabel.length);
        switch (mType) {
        case LOWER_TRIANGULAR:
          // A lower triangular matrix has no entries right of column m-1, so the headings stop
          // there.
          maxj = Math.min(maxj, m);
          break;
        case STRICT_UPPER_TRIANGULAR:
          // Column 0 of a strictly upper matrix is empty, so headings start at column 1. This also
          // changes the loop variable, so the rows of this block and the next block's start shift
          // as well.
          firstColumn = Math.max(firstColumn, 1);
          maxj = Math.min(firstColumn + columnsPerBlock, columnLabel.length);
          break;
        case STRICT_LOWER_TRIANGULAR:
          maxj = Math.min(maxj, m - 1);
          break;
        }
        for (int j = firstColumn; j < maxj; j++) {
          printColumnLabel(columnLabel[j], nBackColumn[j], nAfterColumn[j]);
        }
        println();
      }

      // Print each line of the matrix for this block of columns:
      row: for (int i = 0; i < m; i++) {
        int lastColumn = Math.min(s[i].length, firstColumn + columnsPerBlock);
        switch (mType) {
        case UPPER_TRIANGULAR:
          // For upper types, a row at or past the block's last column has no entries in the block,
          // and neither does any later row, so the row loop ends. Lower types instead skip rows
          // above the block's first column and continue.
          if (i < lastColumn)
            break;
          else
            break row;
        case LOWER_TRIANGULAR:
          if (i >= firstColumn)
            break;
          else
            continue row;
        case STRICT_UPPER_TRIANGULAR:
          if (i + 1 < lastColumn)
            break;
          else
            break row;
        case STRICT_LOWER_TRIANGULAR:
          if (i > firstColumn)
            break;
          else
            continue row;
        }

        // When every row label is empty, rowLabelWidth equals columnSpacing, so no label is
        // printed.
        if (rowLabelWidth > columnSpacing) {
          // Passing the label length as the index right-aligns the label, leaving columnSpacing
          // spaces after it.
          printEntry(rowLabel[i], rowLabelWidth - columnSpacing, columnSpacing, rowLabel[i]
              .length());
        }
        for (int j = firstColumn; j < lastColumn; j++) {
          switch (mType) {
          case FULL:
            retval = true;
            break;
          case UPPER_TRIANGULAR:
            retval = (i <= j);
            break;
          case LOWER_TRIANGULAR:
            retval = (i >= j);
            break;
          case STRICT_UPPER_TRIANGULAR:
            retval = (i < j);
            break;
          case STRICT_LOWER_TRIANGULAR:
            retval = (i > j);
            break;
          }

          if (retval == true) {
            printEntry(s[i][j], nBackColumn[j], nAfterColumn[j], index[i][j]);
          } else {
            // Entries outside the triangle print as blanks of full column width, so later columns
            // stay aligned.
            printSpaces(nBackColumn[j] + nAfterColumn[j]);
          }
        }
        println();
      }
    }
    println();
    return;
  }

  /**
   * Centres the label in the column, one space left of true centre. Example: width 6 and label "3"
   * give (6 - 1) / 2 - 1 = 1 space before and 4 after.
   */
  private void printColumnLabel(String label, int nBack, int nAfter) {
    int len = label.length();
    int totalLen = nBack + nAfter;
    int nBeforeHeading = Math.max(0, (totalLen - len) / 2 - 1);
    printSpaces(nBeforeHeading);
    print(label);
    printSpaces(totalLen - len - nBeforeHeading);
  }

  /**
   * Places the entry so its alignment index falls nBack characters into the column, and pads the
   * rest. Example: "12.5" with index 2, nBack 3 and nAfter 4 prints 1 space, the entry, then 2
   * spaces.
   */
  private void printEntry(String e, int nBack, int nAfter, int index) {
    int len = e.length();
    int nBeforeNumber = nBack - index;
    printSpaces(nBeforeNumber);
    print(e);
    printSpaces(nBack + nAfter - len - nBeforeNumber);
  }

  /**
   * Writes spaces through print in chunks of at most SPACES.length() characters, so a subclass
   * that overrides print receives them. A negative n writes a message to System.out and prints no
   * spaces.
   */
  private void printSpaces(int n) {
    if (n == 0)
      return;
    if (n < 0) {
      System.out.println("nSpaces " + n);
    }

    int maxLen = SPACES.length();
    int len = n;
    while (len > 0) {
      int curLen = Math.min(maxLen, len);
      print(SPACES.substring(0, curLen));
      len -= curLen;
    }
  }

  /**
   * Print a matrix or vector in an HTML table
   * 
   * @param format
   *          PrintMatrixFormat
   * @param ax
   *          a Java object representing a matrix as a
   *          two-dimensional array.
   * @param rows
   *          number of rows.
   * @param columns
   *          number of columns (not including row labels)
   */
  public void printHTML(PrintMatrixFormat format, Object ax, int rows, int columns) {
    // Writes the matrix as a table using the format's BEGIN and END codes. rows and columns come
    // from the caller and are not checked against ax.
    int firstColumn, lastColumn;
    int mType = this.matrixType;

    // Print the initial table tag:
    ParsePosition pos = new ParsePosition(0);
    print(format.format(PrintMatrixFormat.BEGIN_MATRIX, null, -1, -1, pos));

    // Print the column headings for this block:
    firstColumn = 0;
    lastColumn = columns;
    switch (mType) {
    case LOWER_TRIANGULAR:
      lastColumn = Math.min(lastColumn, rows);
      break;
    case STRICT_UPPER_TRIANGULAR:
      firstColumn = Math.max(firstColumn, 1);
      break;
    case STRICT_LOWER_TRIANGULAR:
      lastColumn = Math.min(lastColumn, rows - 1);
      break;
    }
    print(format.format(PrintMatrixFormat.BEGIN_COLUMN_LABELS, null, -1, -1, pos));
    for (int j = firstColumn; j < lastColumn; j++) {
      print(format.format(PrintMatrixFormat.BEGIN_COLUMN_LABEL, null, -1, j, pos));
      print(format.format(PrintMatrixFormat.COLUMN_LABEL, null, -1, j, pos));
      print(format.format(PrintMatrixFormat.END_COLUMN_LABEL, null, -1, j, pos));
    }
    print(format.format(PrintMatrixFormat.END_COLUMN_LABELS, null, -1, -1, pos));
    println();
    Object rowi;
    boolean retval = true;
    for (int i = 0; i < rows; i++) {
      // Skip or stop at rows outside the printed part of the matrix:
      int lastj = columns;
      switch (mType) {
      case FULL:
        retval = true;
        break;
      case UPPER_TRIANGULAR:
        // For upper types, the first row with no entries ends the table at once, because no later
        // row has any.
        if (i < lastj)
          break;
        else {
          // Print table end:
          print(format.format(PrintMatrixFormat.END_MATRIX, null, -1, -1, pos));
          println();
          return;
        }
      case LOWER_TRIANGULAR:
        if (i >= firstColumn)
          break;
        else
          continue;
      case STRICT_UPPER_TRIANGULAR:
        if (i + 1 < lastj)
          break;
        else {
          // Print table end:
          print(format.format(PrintMatrixFormat.END_MATRIX, null, -1, -1, pos));
          println();
          return;
        }
      case STRICT_LOWER_TRIANGULAR:
        if (i > firstColumn)
          break;
        else
          continue;
      }

      // Print a row of the matrix:
      print(format.format(PrintMatrixFormat.BEGIN_ROW, null, i, -1, pos));
      print(format.format(PrintMatrixFormat.BEGIN_ROW_LABEL, null, i, -1, pos));
      print(format.format(PrintMatrixFormat.ROW_LABEL, null, i, -1, pos));
      print(format.format(PrintMatrixFormat.END_ROW_LABEL, null, i, -1, pos));
      // Cells outside the triangle are left out of the row entirely rather than printed blank.
      for (int j = firstColumn; j < lastj; j++) {
        switch (mType) {
        case FULL:
          retval = true;
          break;
        case UPPER_TRIANGULAR:
          retval = (i <= j);
          break;
        case LOWER_TRIANGULAR:
          retval = (i >= j);
          break;
        case STRICT_UPPER_TRIANGULAR:
          retval = (i < j);
          break;
        case STRICT_LOWER_TRIANGULAR:
          retval = (i > j);
          break;
        }
        if (retval == true) {

          rowi = Array.get(ax, i);
          Object x = Array.get(rowi, j);
          print(format.format(PrintMatrixFormat.BEGIN_ENTRY, x, i, j, pos));
          // Only ENTRY reads pos, so the index is reset just before that call.
          pos.setIndex(0);
          print((String) format.format(PrintMatrixFormat.ENTRY, x, i, j, pos));
          print(format.format(PrintMatrixFormat.END_ENTRY, x, i, j, pos));
        }
      }

      // Print the end of the row:
      print(format.format(PrintMatrixFormat.END_ROW, null, i, -1, pos));
      println();
    }

    // Print table end:
    print(format.format(PrintMatrixFormat.END_MATRIX, null, -1, -1, pos));
    println();
    return;
  }

}
