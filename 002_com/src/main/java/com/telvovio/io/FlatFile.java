package com.telvovio.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a {@link com.telvovio.io.Tokenizer Tokenizer}-delimited line of text as
 * a {@link java.sql.ResultSet ResultSet} object.
 *
 */
public class FlatFile extends AbstractFlatFile {

    /**
     * Returns a parser that returns a Byte object.
     */
    public static final Parser PARSE_BYTE = new ParseByte();

    /**
     * Returns a parser that returns a Short object.
     */
    public static final Parser PARSE_SHORT = new ParseShort();

    /**
     * Returns a parser that returns an Integer object.
     */
    public static final Parser PARSE_INTEGER = new ParseInteger();

    /**
     * Returns a parser that returns a Long object.
     */
    public static final Parser PARSE_LONG = new ParseLong();

    /**
     * Returns a parser that returns a Float object.
     */
    public static final Parser PARSE_FLOAT = new ParseFloat();

    /**
     * Returns a parser that returns a Double object.
     */
    public static final Parser PARSE_DOUBLE = new ParseDouble();

    /**
     * Both wrapper and primitive classes map to the same parser, so setColumnClass(i, int.class)
     * and setColumnClass(i, Integer.class) parse a column the same way.
     */
    private static final Map<Class,Parser> mapParser = new HashMap<Class,Parser>(20);
    static {
        mapParser.put(Byte.class, PARSE_BYTE);
        mapParser.put(Short.class, PARSE_SHORT);
        mapParser.put(Integer.class, PARSE_INTEGER);
        mapParser.put(Long.class, PARSE_LONG);
        mapParser.put(Float.class, PARSE_FLOAT);
        mapParser.put(Double.class, PARSE_DOUBLE);
        mapParser.put(Byte.TYPE, PARSE_BYTE);
        mapParser.put(Short.TYPE, PARSE_SHORT);
        mapParser.put(Integer.TYPE, PARSE_INTEGER);
        mapParser.put(Long.TYPE, PARSE_LONG);
        mapParser.put(Float.TYPE, PARSE_FLOAT);
        mapParser.put(Double.TYPE, PARSE_DOUBLE);
    }

    private com.telvovio.io.Tokenizer tokenizer;
    private BufferedReader reader;
    private String[] column;
    private GrowableArray columnParser;


    /**
     * Constructor with a buffered reader and Tokenizer.
     * @param reader the BufferedReader with text.
     * @param tokenizer the Tokenizer to do the parsing.
     */
    public FlatFile (BufferedReader reader, Tokenizer tokenizer) throws IOException {
        this.reader = reader;
        this.tokenizer = tokenizer;
        columnParser = new GrowableArray(10);
    }

    /**
     * Constructor with a reader and default tokenizer.
     * The default tokenizer splits the text along a
     * comma delimiter.
     * @param reader the BufferedReader with text.
     */
    public FlatFile (BufferedReader reader) throws IOException {
        this(reader, new Tokenizer(",", (char) 0, false));
    }

    /**
     * Constructor with a file name and default tokenizer.
     * The default tokenizer splits the text along a
     * comma delimiter.
     * @param fileName the name of a text file
     */
    public FlatFile (String fileName) throws IOException {
        this (new BufferedReader(new FileReader(fileName)));
    }

    /**
     * Constructor with a file name and tokenizer.
     * @param fileName the name of a text file
     * @param tokenizer the Tokenizer to do the parsing
     */
    public FlatFile (String fileName, Tokenizer tokenizer) throws IOException {
        this (new BufferedReader(new FileReader(fileName)), tokenizer);
    }

    public String readLine() throws IOException {
        return reader.readLine();
    }

    /**
     * {@inheritDoc}
     * If no parser has been set for the column, the default parser
     * for the given class is used.
     */
    @Override
    public void setColumnClass (int index, Class theClass) {
        super.setColumnClass(index, theClass);
        // A parser set earlier with setColumnParser or setDateColumnParser is kept. A class with
        // no entry in mapParser stores null, and that column then comes back as its raw string.
        if (columnParser.get(index) == null) {
            columnParser.set(index, mapParser.get(theClass));
        }
    }

    /** Sets a column parser.
     * @param index the column index (first column has index 1).
     * @param parser the parser object for this column.
     */
    public void setColumnParser(int index, Parser parser) {
        columnParser.set(index, parser);
    }

    /**
     * Sets a column parser to parse a dates with a given pattern.
     * @param index the column index (first column has index 1).
     * @param pattern the SimpleDateFormat data pattern (e.g., "d-MMM-yyyy")
     * @param locale the Locale for any language specific aspects of the data
     */
    public void setDateColumnParser(int index, String pattern, Locale locale) {
        columnParser.set(index, new ParseDate(pattern, locale));
    }

    @Override
    public boolean doNext() throws SQLException {
        String line;

        // try to get the next line
        try {
            // An IOException from the reader is rethrown as an SQLException that carries only its
            // message.
            line = readLine();
            if (line == null) {
                // At end of input every column is set to null, so getObject returns null, and
                // false tells the caller there are no more rows.
                if (column != null) {
                    for (int i=0; i<column.length; i++) {
                        column[i] = null;
                    }
                }
                return false;
            } else {
                tokenizer.parse(line);
            }
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        }

        // parse the line into a text array
        int n = tokenizer.countTokens();
        // The first line read fixes the number of columns for the rest of the file.
        if (column == null) {
            column = new String[n];
        }
        // Later lines are fitted to that width. If the first line had 3 tokens, a 5-token line
        // keeps only its first 3, and a 2-token line leaves column 3 null.
        int m = Math.min(n, column.length);
        int i;
        for (i=0; i<m; i++) {
            column[i] = tokenizer.nextToken();
        }
        for (; i<column.length; i++) {
            column[i] = null;
        }

        return true;
    }

    @Override
    public byte[] doGetBytes(int columnIndex) throws SQLException {
        try {
            // This cast needs getObject to return a String, so it only holds for a column with no
            // parser.
            String value = (String)getObject(columnIndex);
            return value == null ? null : value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SQLException(e.getMessage());
        }
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        // Column indexes are 1-based. The text array is read at columnIndex-1, but columnParser is
        // read at columnIndex itself, the same index passed to the setters.
        if (columnIndex < 1 || columnIndex > getColumnCount()) {
            // throwIndexOutOfRange always throws, so the array access below is never reached with
            // a bad index.
            throwIndexOutOfRange(columnIndex);
        }
        String value = column[columnIndex-1];
        Parser parser = (Parser) columnParser.get(columnIndex);
        // With no parser the raw token is returned, including any surrounding whitespace.
        return (parser == null || value == null) ? value : parser.parse(value);
    }

    /**
     * This always throws and never returns normally.
     */
    private void throwIndexOutOfRange(int colIdx) throws SQLException {
        throw new FlatFileSQLException("com.telvovio.io", "ColumnIndexOutOfRange", new Object[] { new Integer(colIdx) });
    }

    @Override
    public int getColumnCount() throws SQLException {
        // The count is the token count of the first line read, not of the current line, and 0
        // before any line is read.
        return column == null ? 0 : column.length;
    }

    private static class ParseDouble implements Parser {
        public Object parse(String aString) throws SQLException {
            try {
                // Whitespace is trimmed before conversion, so " 42 " parses, but "4 2" still
                // fails.
                return Double.valueOf(aString.trim());
            } catch (NumberFormatException e) {
                throw new SQLException(e.getMessage());
            }
        }
    }

    private static class ParseDate implements Parser {
        private DateFormat format;

        private ParseDate(String pattern, Locale locale) {
            // Each setDateColumnParser call builds its own format, so columns do not share one
            // formatter.
            format = new SimpleDateFormat(pattern, locale);
        }

        public Object parse(String aString) throws SQLException {
                try {
                    // The whole trimmed token must match the pattern.
                    return format.parse(aString.trim());
                } catch (ParseException e) {
                    throw new SQLException(e.getMessage());
                }
        }
    }

    private static class ParseFloat implements Parser {
        public Object parse(String aString) throws SQLException {
            try {
                return Float.valueOf(aString.trim());
            } catch (NumberFormatException e) {
                throw new SQLException(e.getMessage());
            }
        }
    }

    private static class ParseInteger implements Parser {
        public Object parse(String aString) throws SQLException {
            try {
                return Integer.valueOf(aString.trim());
            } catch (NumberFormatException e) {
                throw new SQLException(e.getMessage());
            }
        }
    }

    private static class ParseLong implements Parser {
        public Object parse(String aString) throws SQLException {
            try {
                return Long.valueOf(aString.trim());
            } catch (NumberFormatException e) {
                throw new SQLException(e.getMessage());
            }
        }
    }

    private static class ParseShort implements Parser {
        public Object parse(String aString) throws SQLException {
            try {
                return Short.valueOf(aString.trim());
            } catch (NumberFormatException e) {
                throw new SQLException(e.getMessage());
            }
        }
    }

    private static class ParseByte implements Parser {
        public Object parse(String aString) throws SQLException {
            try {
                return Byte.valueOf(aString.trim());
            } catch (NumberFormatException e) {
                throw new SQLException(e.getMessage());
            }
        }
    }

    /**
     * Converts the text of a column into an object.
     */
    public interface Parser {
        /**
         * A conversion failure is reported as an SQLException.
         */
        Object parse(String aString) throws SQLException;
    }

}
