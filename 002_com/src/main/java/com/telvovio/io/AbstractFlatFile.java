/*
 * Adapts row data that a subclass produces into a read-only, forward-only java.sql.ResultSet. A
 * subclass registers column names and classes with setColumnName and setColumnClass, moves between
 * rows in doNext and returns raw values from getObject and doGetBytes. The typed getters call
 * beginGet first, fetch the raw value, record wasNull and convert Number, String, Date or URL
 * values, throwing a message-keyed FlatFileSQLException when they cannot. Name-based getters
 * resolve the name with findColumn and then use the index form. A stream or reader that a getter
 * returns is held in a field and closed by the next getter call or by close, so it must be used up
 * before another column is read. Cursor moves other than next and all update methods throw;
 * getMetaData, getBlob and getClob expose the registered columns and values through small inner
 * ResultSetMetaData, Blob and Clob types.
 */
package com.telvovio.io;

import com.telvovio.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for read-only, forward-only <code>ResultSet</code> views of
 * flat data. Subclasses supply the rows and the column values.
 */

public abstract class AbstractFlatFile implements ResultSet {

    /**
     * Maps a Java class to the java.sql.Types code that MetaData.getColumnType reports. Lookup is
     * by exact class, so a subclass such as java.sql.Timestamp is not found there and falls back
     * to Types.OTHER.
     */
    static private final Map<Class, Integer> mapTypes = new HashMap<Class, Integer>(50);

    static {
        // Each primitive shares its code with its wrapper class, and java.util.Date maps to
        // Types.DATE.
        mapTypes.put(boolean.class, new Integer(Types.BOOLEAN));
        mapTypes.put(char.class, new Integer(Types.CHAR));
        mapTypes.put(byte.class, new Integer(Types.TINYINT));
        mapTypes.put(short.class, new Integer(Types.SMALLINT));
        mapTypes.put(int.class, new Integer(Types.INTEGER));
        mapTypes.put(long.class, new Integer(Types.BIGINT));
        mapTypes.put(float.class, new Integer(Types.FLOAT));
        mapTypes.put(double.class, new Integer(Types.DOUBLE));
        mapTypes.put(Boolean.class, new Integer(Types.BOOLEAN));
        mapTypes.put(Character.class, new Integer(Types.CHAR));
        mapTypes.put(Byte.class, new Integer(Types.TINYINT));
        mapTypes.put(Short.class, new Integer(Types.SMALLINT));
        mapTypes.put(Integer.class, new Integer(Types.INTEGER));
        mapTypes.put(Long.class, new Integer(Types.BIGINT));
        mapTypes.put(Float.class, new Integer(Types.FLOAT));
        mapTypes.put(Double.class, new Integer(Types.DOUBLE));
        mapTypes.put(java.util.Date.class, new Integer(Types.DATE));
        mapTypes.put(String.class, new Integer(Types.VARCHAR));
    }

    /**
     * A null-filled Object array, indexed directly by position, that enlarges itself on writes
     * past its end; reads past its end give null instead of throwing. It backs the per-index
     * column names and classes.
     */
    static class GrowableArray {
        private Object[] array;

        public GrowableArray(int size) {
            array = new Object[size];
        }

        public void set(int pos, Object item) {
            // Grows to twice the requested position, not twice the old size: with length 10,
            // set(15, x) makes a 30-slot array, copies the 10 old slots and leaves the rest null.
            // A negative pos fails with ArrayIndexOutOfBoundsException.
            if (pos >= array.length) {
                Object[] tmp = new Object[pos << 1];
                System.arraycopy(array, 0, tmp, 0, array.length);
                array = tmp;
            }
            array[pos] = item;
        }

        public Object get(int pos) {
            // Positions never written, inside or beyond the array, read as null, which callers
            // turn into Object.class or a null name.
            return pos < array.length ? array[pos] : null;
        }
    };

    /**
     * Records the name both ways. Reusing a name for a second index moves the name lookup to the
     * new index while the first index still reports that name; renaming an index leaves its old
     * name resolving to it.
     */
    public void setColumnName(int index, String name) {
        columnNamesByIndex.set(index, name);
        columnNamesByName.put(name, new Integer(index));
    }

    /**
     * The class drives only MetaData's type, sign and class-name answers; the getters convert from
     * whatever object getObject actually returns.
     */
    public void setColumnClass(int index, Class type) {
        columnClass.set(index, type);
    }

    /**
     * Exact, case-sensitive lookup in the name map; an unregistered name, including one that
     * differs only in letter case, throws an SQLException naming it.
     */
    public int findColumn(String name) throws SQLException {
        Integer rc = columnNamesByName.get(name);
        if (rc == null) {
            throw new SQLException("No column " + name);
        } else {
            return rc;
        }
    }

    /**
     * Returns null, not an exception, for an index with no name set.
     */
    public String findColumnName(int i) throws SQLException {
        return (String) columnNamesByIndex.get(i);
    }

    /**
     * Both per-index arrays start with 10 slots and grow on demand, so columns need not be
     * registered in index order.
     */
    public AbstractFlatFile() {
        columnNamesByIndex = new GrowableArray(10);
        columnClass = new GrowableArray(10);
    }

    /**
     * Runs at the start of the typed getters. It closes and forgets the stream or reader the
     * previous getter handed out, so a caller must finish with it before reading another column,
     * and it resets wasNull so that flag describes only the current read. An IOException from
     * close is ignored, and the finally block clears the fields even then.
     */
    public void beginGet() {
        try {
            if (inputStream != null)
                inputStream.close();
            if (reader != null)
                reader.close();
        } catch (IOException e) {
        } finally {
            inputStream = null;
            reader = null;
            wasNull = false;
        }
    }

    /**
     * Before the first call isBeforeFirst is true, so only the first call can set isFirst; the
     * second call copies the now false isBeforeFirst. Warnings gathered on the previous row are
     * dropped first.
     */
    public boolean next() throws SQLException {
        clearWarnings();
        isFirst = isBeforeFirst;
        isBeforeFirst = false;
        // Counts calls to next(), so the first row reports 1. Past the last row there is no
        // current row: the number goes back to 0 and, if there were rows, isAfterLast is true.
        ++rowNumber;
        if (doNext()) {
            return true;
        }
        // With an empty source the first call gets here with rowNumber 1, so isAfterLast stays
        // false; after three rows the fourth call has rowNumber 4 and sets it.
        isFirst = false;
        isAfterLast = isAfterLast || rowNumber > 1;
        rowNumber = 0;
        return false;
    }

    /**
     * Subclass hook: move to the next row and return true if one is there. It runs after rowNumber
     * is incremented, so getRow called inside it already reports the new row number.
     */
    abstract public boolean doNext() throws SQLException;

    /**
     * Also answers MetaData.getColumnCount.
     */
    abstract public int getColumnCount() throws SQLException;

    /**
     * @see java.sql.ResultSet
     */
    public void close() throws SQLException {
        // Only the held stream and reader are released and wasNull cleared; row position, warnings
        // and column registrations stay as they were.
        beginGet();
    }

    /**
     * A column with no class registered reports Object.class, never null, so the MetaData calls
     * that use it always have a class to inspect.
     */
    public Class getColumnClass(int index) throws SQLException {
        Class type = (Class) columnClass.get(index);
        return (type == null) ? Object.class : type;
    }

    /**
     * @see java.sql.ResultSet
     */
    public boolean wasNull() throws SQLException {
        // Reflects only the most recent typed getter, since beginGet clears it before each read.
        return wasNull;
    }

    /**
     * Declared void though it always throws, so each caller still needs a return statement after
     * it. The key is resolved by FlatFileSQLException under the com.telvovio.io base name.
     */
    private static void throwSQLException(String msg) throws SQLException {
        throw new FlatFileSQLException("com.telvovio.io", msg);
    }

    /**
     * Same as above with arguments for the message; the CannotConvert callers pass the value's
     * class and the target type name.
     */
    private static void throwSQLException(String msg, Object[] args) throws SQLException {
        throw new FlatFileSQLException("com.telvovio.io", msg, args);
    }

    /**
     * @see java.sql.ResultSet
     */
    public String getString(int i) throws SQLException {
        // getObject supplies the raw value and toString gives the text, so an Integer 42 yields
        // "42" and a Boolean yields "true" or "false".
        beginGet();
        Object data = getObject(i);
        if (data == null) {
            wasNull = true;
            return null;
        } else {
            return data.toString();
        }
    }

    /**
     * @see java.sql.ResultSet
     */
    public boolean getBoolean(int i) throws SQLException {
        beginGet();
        Object data = getObject(i);
        if (data == null) {
            wasNull = true;
            return false;
        } else if (data instanceof Boolean) {
            return ((Boolean) data).booleanValue();
        } else if (data instanceof String) {
            // Only "true" in any letter case, or "1", after trimming, gives true. "yes" or any
            // other text gives false rather than an error.
            String text = ((String) data).trim();
            return Boolean.valueOf(text).booleanValue() || text.equals("1");
        } else {
            // A Number, even 1, is not accepted as a boolean and lands here.
            throwSQLException("CannotConvert", new Object[]{data.getClass(), "boolean"});
            // Fall through, unreachable.
            return false;
        }
    }

    /**
     * @see java.sql.ResultSet
     */
    public byte getByte(int i) throws SQLException {
        beginGet();
        Object data = getObject(i);
        if (data == null) {
            wasNull = true;
            return 0;
        } else if (data instanceof Number) {
            // byteValue narrows like a cast: an Integer 300 gives 44, which is 300 - 256, and a
            // Double 2.9 gives 2.
            return ((Number) data).byteValue();
        } else if (data instanceof String) {
            // Text goes through FlatFile.PARSE_BYTE and its result is cast to Byte; any exception
            // it raises passes out of this method.
            return ((Byte) FlatFile.PARSE_BYTE.parse((String) data)).byteValue();
        } else {
            throwSQLException("CannotConvert", new Object[]{data.getClass(), "byte"});
            // Fall through, unreachable.
            return 0;
        }

    }

    /**
     * @see java.sql.ResultSet
     */
    public short getShort(int i) throws SQLException {
        beginGet();
        Object data = getObject(i);
        if (data == null) {
            wasNull = true;
            return 0;
        } else if (data instanceof Number) {
            // Narrows like a cast: an Integer 70000 gives 4464, which is 70000 - 65536.
            return ((Number) data).shortValue();
        } else if (data instanceof String) {
            return ((Short) FlatFile.PARSE_SHORT.parse((String) data)).shortValue();
        } else {
            throwSQLException("CannotConvert", new Object[]{data.getClass(), "short"});
            // Fall through, unreachable.
            return 0;
        }
    }

    /**
     * @see java.sql.ResultSet
     */
    public int getInt(int i) throws SQLException {
        beginGet();
        Object data = getObject(i);
        if (data == null) {
            wasNull = true;
            return 0;
        } else if (data instanceof Number) {
            // A Long 2147483648 wraps to -2147483648, and a Double 3.7 truncates to 3.
            return ((Number) data).intValue();
        } else if (data instanceof String) {
            return ((Integer) FlatFile.PARSE_INTEGER.parse((String) data)).intValue();
        } else {
            throwSQLException("CannotConvert", new Object[]{data.getClass(), "int"});
            // Fall through, unreachable.
            return 0;
        }
    }

    /**
     * @see java.sql.ResultSet
     */
    public long getLong(int i) throws SQLException {
        beginGet();
        Object data = getObject(i);
        if (data == null) {
            wasNull = true;
            return 0L;
        } else if (data instanceof Number) {
            // Fractions are dropped: a BigDecimal 9.99 gives 9.
            return ((Number) data).longValue();
        } else if (data instanceof String) {
            return ((Long) FlatFile.PARSE_LONG.parse((String) data)).longValue();
        } else {
            throwSQLException("CannotConvert", new Object[]{data.getClass(), "long"});
            // Fall through, unreachable.
            return 0;
        }
    }

    /**
     * @see java.sql.ResultSet
     */
    public float getFloat(int i) throws SQLException {
        beginGet();
        Object data = getObject(i);
        if (data == null) {
            wasNull = true;
            return 0f;
        } else if (data instanceof Number) {
            // A Double beyond float range gives Infinity, and a Long needing more than 24
            // significant bits loses its low digits, so 16777217 becomes 16777216.0.
            return ((Number) data).floatValue();
        } else if (data instanceof String) {
            return ((Float) FlatFile.PARSE_FLOAT.parse((String) data)).floatValue();
        } else {
            throwSQLException("CannotConvert", new Object[]{data.getClass(), "float"});
            // Fall through, unreachable.
            return 0;
        }
    }

    /**
     * @see java.sql.ResultSet
     */
    public double getDouble(int i) throws SQLException {
        beginGet();
        Object data = getObject(i);
        if (data == null) {
            wasNull = true;
            return 0.0;
        } else if (data instanceof Number) {
            // Long values above 2^53 can lose their lowest digits in this conversion.
            return ((Number) data).doubleValue();
        } else if (data instanceof String) {
            return ((Double) FlatFile.PARSE_DOUBLE.parse((String) data)).doubleValue();
        } else {
            throwSQLException("CannotConvert", new Object[]{data.getClass(), "double"});
            // Fall through, unreachable.
            return 0;
        }
    }

    /**
     * @see java.sql.ResultSet
     */
    @SuppressWarnings("deprecation")
    public BigDecimal getBigDecimal(int i, int j) throws SQLException {
        // Works through the one-argument form, which calls beginGet and sets wasNull. With scale
        // 3, a value of 1.2 becomes 1.200.
        BigDecimal v = getBigDecimal(i);
        if (v == null) {
            return null;
        } else {
            // setScale without a rounding mode throws ArithmeticException when digits would be
            // lost, so 1.25 with scale 1 fails.
            return v.setScale(j);
        }
    }

    /**
     * @see java.sql.ResultSet
     */
    public byte[] getBytes(int i) throws SQLException {
        beginGet();
        // The subclass reads the bytes, and a null result from it, not getObject, decides wasNull
        // here.
        byte[] rc = doGetBytes(i);
        wasNull = (rc == null);
        return rc;
    }

    // This is invoked by getBytes to perform the implementation work
    // and is between the beginGet() and wasNull checks.
    abstract public byte[] doGetBytes(int i) throws SQLException;

    /**
     * @see java.sql.ResultSet
     */
    public java.sql.Date getDate(int i) throws SQLException {
        beginGet();
        Object data = getObject(i);
        if (data == null) {
            wasNull = true;
            return null;
        } else if (data instanceof java.sql.Date) {
            // Tested before the java.util.Date branch because java.sql.Date extends it; the same
            // object comes back, not a copy.
            return (java.sql.Date) data;
        } else if (data instanceof java.util.Date) {
            java.util.Date tmp = (java.util.Date) data;
            // Keeps the millisecond value, time of day included, so a Timestamp value becomes a
            // Date for the same instant.
            return new java.sql.Date(tmp.getTime());
        } else if (data instanceof String) {
            // Text must be in yyyy-[m]m-[d]d form; other text makes valueOf throw
            // IllegalArgumentException, which passes out as it is rather than as SQLException.
            return java.sql.Date.valueOf((String) data);
        } else {
            throwSQLException("CannotConvert", new Object[]{data.getClass(), "java.sql.Date"});
            // Fall through, unreachable.
            return null;
        }
    }

    /**
     * @see java.sql.ResultSet
     */
    public Time getTime(int i) throws SQLException {
        beginGet();
        Object data = getObject(i);
        if (data == null) {
            wasNull = true;
            return null;
        } else if (data instanceof Time) {
            return (Time) data;
        } else if (data instanceof java.util.Date) {
            java.util.Date tmp = (java.util.Date) data;
            // A java.sql.Date or Timestamp value arrives here and keeps its full millisecond
            // value, date part included.
            return new Time(tmp.getTime());
        } else if (data instanceof String) {
            // Text must be in hh:mm:ss form; other text makes valueOf throw
            // IllegalArgumentException, not SQLException.
            return Time.valueOf((String) data);
        } else {
            throwSQLException("CannotConvert", new Object[]{data.getClass(), "java.sql.Time"});
            // Fall through, unreachable.
            return null;
        }
    }

    /**
     * @see java.sql.ResultSet
     */
    public Timestamp getTimestamp(int i) throws SQLException {
        beginGet();
        Object data = getObject(i);
        if (data == null) {
            wasNull = true;
            return null;
        } else if (data instanceof Timestamp) {
            // Tested first because Timestamp extends java.util.Date; the same object comes back.
            return (Timestamp) data;
        } else if (data instanceof java.util.Date) {
            java.util.Date tmp = (java.util.Date) data;
            // Nanoseconds are derived from the milliseconds, so any precision finer than a
            // millisecond is zero.
            return new Timestamp(tmp.getTime());
        } else if (data instanceof String) {
            // Text must be in yyyy-[m]m-[d]d hh:mm:ss[.f...] form; other text makes valueOf throw
            // IllegalArgumentException.
            return Timestamp.valueOf((String) data);
        } else {
            throwSQLException("CannotConvert", new Object[]{data.getClass(), "java.sql.Timestamp"});
            // Fall through, unreachable.
            return null;
        }
    }

    /**
     * @see java.sql.ResultSet
     */
    public InputStream getAsciiStream(int i) throws SQLException {
        // String.getBytes writes characters outside ASCII as '?'.
        return getStringStream(i, "US-ASCII");
    }

    /**
     * @see java.sql.ResultSet
     */
    public InputStream getUnicodeStream(int i) throws SQLException {
        // Returns UTF-8 bytes, so one non-ASCII character can take two to four bytes.
        return getStringStream(i, "UTF-8");
    }

    /**
     * Shared by the ASCII and Unicode streams. Both encoding names are charsets every Java
     * platform must support, so the catch branch does not run for them.
     */
    private InputStream getStringStream(int i, String enc) throws SQLException {
        beginGet();
        String tmp = getString(i);
        if (tmp == null) {
            wasNull = true;
            return null;
        } else {
            try {
                byte[] b = tmp.getBytes(enc);
                // Held so that the next getter or close closes it through beginGet.
                inputStream = new ByteArrayInputStream(b);
                return inputStream;
            } catch (UnsupportedEncodingException e) {
                throw new SQLException(e.getMessage());
            }
        }
    }

    /**
     * @see java.sql.ResultSet
     */
    public InputStream getBinaryStream(int i) throws SQLException {
        beginGet();
        // getObject only decides whether the column is null; the bytes themselves come from
        // doGetBytes through getBytes.
        Object data = getObject(i);
        if (data == null) {
            wasNull = true;
            return null;
        } else {
            // getBytes calls beginGet again, which finds no stream held yet; the new stream is
            // then held for the next beginGet to close.
            inputStream = new ByteArrayInputStream(getBytes(i));
            return inputStream;
        }
    }

    /**
     * @see java.sql.ResultSet
     */
    public String getString(String colName) throws SQLException {
        // Each name-based getter resolves the name first, so an unknown name throws before
        // beginGet runs and leaves wasNull and any open stream as they were.
        return getString(findColumn(colName));
    }

    /**
     * @see java.sql.ResultSet
     */
    public boolean getBoolean(String colName) throws SQLException {
        return getBoolean(findColumn(colName));
    }

    /**
     * @see java.sql.ResultSet
     */
    public byte getByte(String colName) throws SQLException {
        return getByte(findColumn(colName));
    }

    /**
     * @see java.sql.ResultSet
     */
    public short getShort(String colName) throws SQLException {
        return getShort(findColumn(colName));
    }

    /**
     * @see java.sql.ResultSet
     */
    public int getInt(String colName) throws SQLException {
        return getInt(findColumn(colName));
    }

    /**
     * @see java.sql.ResultSet
     */
    public long getLong(String colName) throws SQLException {
        return getLong(findColumn(colName));
    }

    /**
     * @see java.sql.ResultSet
     */
    public float getFloat(String colName) throws SQLException {
        return getFloat(findColumn(colName));
    }

    /**
     * @see java.sql.ResultSet
     */
    public double getDouble(String colName) throws SQLException {
        return getDouble(findColumn(colName));
    }

    /**
     * @see java.sql.ResultSet
     */
    public BigDecimal getBigDecimal(String colName, int scale) throws SQLException {
        return getBigDecimal(findColumn(colName), scale);
    }

    /**
     * @see java.sql.ResultSet
     */
    public byte[] getBytes(String colName) throws SQLException {
        return getBytes(findColumn(colName));
    }

    /**
     * @see java.sql.ResultSet
     */
    public java.sql.Date getDate(String colName) throws SQLException {
        return getDate(findColumn(colName));
    }

    /**
     * @see java.sql.ResultSet
     */
    public Time getTime(String colName) throws SQLException {
        return getTime(findColumn(colName));
    }

    /**
     * @see java.sql.ResultSet
     */
    public Timestamp getTimestamp(String colName) throws SQLException {
        return getTimestamp(findColumn(colName));
    }

    /**
     * @see java.sql.ResultSet
     */
    public InputStream getAsciiStream(String colName) throws SQLException {
        return getAsciiStream(findColumn(colName));
    }

    /**
     * @see java.sql.ResultSet
     */
    public InputStream getUnicodeStream(String colName) throws SQLException {
        return getUnicodeStream(findColumn(colName));
    }

    /**
     * @see java.sql.ResultSet
     */
    public InputStream getBinaryStream(String colName) throws SQLException {
        return getBinaryStream(findColumn(colName));
    }

    /**
     * @see java.sql.ResultSet
     */
    public SQLWarning getWarnings() throws SQLException {
        // Returns the head of the chain built by setWarning; next() clears it.
        return warning;
    }

    /**
     * @see java.sql.ResultSet
     */
    public void clearWarnings() throws SQLException {
        warning = null;
    }

    /**
     * The first warning becomes the head and later ones are appended with setNextWarning, so
     * getWarnings lists them in the order they were added.
     */
    public void setWarning(SQLWarning warning) {
        if (this.warning == null) {
            this.warning = warning;
        } else {
            this.warning.setNextWarning(warning);
        }
    }

    /**
     * @see java.sql.ResultSet
     */
    public String getCursorName() throws SQLException {
        // No named cursor exists, so this throws with the NoUpdates key.
        throwSQLException("NoUpdates");
        return null;
    }

    /**
     * @see java.sql.ResultSet
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        // A fresh view on each call that reads names, classes and count live, so registrations
        // made afterwards show up in it.
        return new MetaData();
    }

    /**
     * @see java.sql.ResultSet
     */
    abstract public Object getObject(int i) throws SQLException;

    /**
     * @see java.sql.ResultSet
     */
    public Object getObject(String colName) throws SQLException {
        return getObject(findColumn(colName));
    }

    /**
     * @see java.sql.ResultSet
     */
    public Reader getCharacterStream(int i) throws SQLException {
        // Wraps the value's toString text, so a column of any type can be read as characters. The
        // reader is held for beginGet to close on the next read.
        beginGet();
        Object data = getObject(i);
        if (data == null) {
            wasNull = true;
            return null;
        } else {
            reader = new StringReader(data.toString());
            return reader;
        }
    }

    /**
     * @see java.sql.ResultSet
     */
    public Reader getCharacterStream(String colName) throws SQLException {
        return getCharacterStream(findColumn(colName));
    }

    /**
     * @see java.sql.ResultSet
     */
    public BigDecimal getBigDecimal(int i) throws SQLException {
        // Returns a BigDecimal value as it is, converts other Numbers and Strings through their
        // text, and throws CannotConvert for anything else.
        beginGet();
        Object data = getObject(i);
        if (data == null) {
            wasNull = true;
            return null;
        }
        if (data instanceof BigDecimal) {
            return (BigDecimal) data;
        }
        if (data instanceof Number) {
            try {
                // The number's own text keeps every digit of a Long and gives a Float 0.1f as
                // 0.1. NaN and infinities make the constructor throw NumberFormatException, which
                // ends in the CannotConvert error below.
                return new BigDecimal(data.toString());
            } catch (NumberFormatException e) {
            }
        } else if (data instanceof String) {
            try {
                // Only plain numeric text parses: " 12" with a space or "1,000" throws
                // NumberFormatException, caught so that CannotConvert is thrown below instead.
                return new BigDecimal((String) data);
            } catch (NumberFormatException e) {
            }
        }
        // Reached for values of other types and for Numbers or Strings whose text did not parse.
        throwSQLException("CannotConvert", new Object[]{data.getClass(), "java.math.BigDecimal"});
        // Fall through, unreachable.
        return null;
    }

    /**
     * @see java.sql.ResultSet
     */
    public BigDecimal getBigDecimal(String colName) throws SQLException {
        return getBigDecimal(findColumn(colName));
    }

    public URL getURL(String colName) throws SQLException {
        return getURL(findColumn(colName));
    }

    /**
     * Accepts URL objects and strings; a string the URL constructor rejects, such as one without a
     * protocol, becomes an SQLException carrying its message, and other types throw CannotConvert.
     */
    public URL getURL(int i) throws SQLException {
        beginGet();
        Object data = getObject(i);
        if (data == null) {
            wasNull = true;
            return null;
        } else if (data instanceof URL) {
            return (URL) data;
        } else if (data instanceof String) {
            try {
                return new URL((String) data);
            } catch (MalformedURLException e) {
                throw new SQLException(e.getMessage());
            }
        } else {
            throwSQLException("CannotConvert", new Object[]{data.getClass(), "java.net.URL"});
            // Fall through, unreachable.
            return null;
        }
    }

    /**
     * The position flags are kept by next(); isAfterLast stays true once it is set.
     */
    public boolean isBeforeFirst() throws SQLException {
        return isBeforeFirst;
    }

    public boolean isAfterLast() throws SQLException {
        return isAfterLast;
    }

    public boolean isFirst() throws SQLException {
        return isFirst;
    }

    public boolean isLast() throws SQLException {
        return isLast;
    }

    /**
     * Each cursor move except next throws ForwardOnly, since rows can only be read once, in order.
     */
    public void beforeFirst() throws SQLException {
        throwSQLException("ForwardOnly");
    }

    public void afterLast() throws SQLException {
        throwSQLException("ForwardOnly");
    }

    public boolean first() throws SQLException {
        throwSQLException("ForwardOnly");
        return false;
    }

    public boolean last() throws SQLException {
        throwSQLException("ForwardOnly");
        return false;
    }

    /**
     * 0 before the first row and again once next has run out; while on a row it is that row's
     * one-based number.
     */
    public int getRow() throws SQLException {
        return rowNumber;
    }

    public boolean absolute(int i) throws SQLException {
        throwSQLException("ForwardOnly");
        return false;
    }

    public boolean relative(int i) throws SQLException {
        throwSQLException("ForwardOnly");
        return false;
    }

    public boolean previous() throws SQLException {
        throwSQLException("ForwardOnly");
        return false;
    }

    /**
     * Only 1000, the value getFetchDirection reports, is accepted; any other direction throws
     * ForwardOnly.
     */
    public void setFetchDirection(int direction) throws SQLException {
        if (direction != 1000) {
            throwSQLException("ForwardOnly");
        }
    }

    public int getFetchDirection() throws SQLException {
        return 1000;
    }

    /**
     * Stored as given, with no range check; it starts at 1.
     */
    public void setFetchSize(int fetchSize) throws SQLException {
        this.fetchSize = fetchSize;
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    public int getType() throws SQLException {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    /**
     * No row is ever changed here, so these three answer false.
     */
    public boolean rowUpdated() throws SQLException {
        return false;
    }

    public boolean rowInserted() throws SQLException {
        return false;
    }

    public boolean rowDeleted() throws SQLException {
        return false;
    }

    /**
     * This and every method from here through moveToCurrentRow throw NoUpdates, so nothing in the
     * result can be changed.
     */
    public void updateNull(int i) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateBoolean(int i, boolean x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateByte(int i, byte x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateShort(int i, short x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateInt(int i, int x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateLong(int i, long x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateFloat(int i, float x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateDouble(int i, double x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateBigDecimal(int i, BigDecimal x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateString(int i, String x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateBytes(int i, byte[] x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateDate(int i, java.sql.Date x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateTime(int i, Time x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateTimestamp(int i, Timestamp x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateAsciiStream(int i, java.io.InputStream x, int length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateBinaryStream(int i, java.io.InputStream x, int length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateCharacterStream(int i, Reader x, int length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateObject(int i, Object x, int scale) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateObject(int i, Object x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateNull(String colName) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateBoolean(String colName, boolean x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateByte(String colName, byte x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateShort(String colName, short x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateInt(String colName, int x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateLong(String colName, long x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateFloat(String colName, float x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateDouble(String colName, double x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateBigDecimal(String colName, BigDecimal x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateString(String colName, String x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateBytes(String colName, byte[] x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateDate(String colName, java.sql.Date x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateTime(String colName, Time x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateTimestamp(String colName, Timestamp x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateAsciiStream(String colName, java.io.InputStream x, int length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateBinaryStream(String colName, java.io.InputStream x, int length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateCharacterStream(String colName, Reader x, int length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateObject(String colName, Object x, int scale) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateObject(String colName, Object x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateArray(String colName, Array x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateArray(int i, Array x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateClob(String colName, Clob x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateBlob(int i, Blob x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateBlob(String colName, Blob x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateClob(int i, Clob x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateRef(String colName, Ref x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateRef(int i, Ref x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void insertRow() throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateRow() throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void deleteRow() throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void refreshRow() throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void cancelRowUpdates() throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void moveToInsertRow() throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void moveToCurrentRow() throws SQLException {
        throwSQLException("NoUpdates");
    }

    /**
     * There is no owning Statement; the call throws NoUpdates instead of returning null.
     */
    public Statement getStatement() throws SQLException {
        throwSQLException("NoUpdates");
        return null;
    }

    /**
     * Type maps are not supported; this and the other NotImplemented getters throw on every call.
     */
    public Object getObject(int i, Map map) throws SQLException {
        throwSQLException("NotImplemented");
        return null;
    }

    public Ref getRef(int i) throws SQLException {
        throwSQLException("NotImplemented");
        return null;
    }

    public Blob getBlob(int i) throws SQLException {
        // A null column gives a null Blob. Otherwise the array from getBytes is wrapped without
        // being copied here, so Blob.setBytes writes into that same array object.
        byte[] bytes = getBytes(i);
        return bytes == null ? null : new BlobObject(bytes);
    }

    public Clob getClob(int i) throws SQLException {
        // The Clob holds the getString text, so a column of any type can be read this way;
        // truncate on the Clob does not change the column.
        String text = getString(i);
        return text == null ? null : new ClobObject(text);
    }

    public Array getArray(int i) throws SQLException {
        throwSQLException("NotImplemented");
        return null;
    }

    public Object getObject(String colName, Map map) throws SQLException {
        throwSQLException("NotImplemented");
        return null;
    }

    public Ref getRef(String colName) throws SQLException {
        throwSQLException("NotImplemented");
        return null;
    }

    public Blob getBlob(String colName) throws SQLException {
        return getBlob(findColumn(colName));
    }

    public Clob getClob(String colName) throws SQLException {
        return getClob(findColumn(colName));
    }

    public Array getArray(String colName) throws SQLException {
        return getArray(findColumn(colName));
    }

    public java.sql.Date getDate(int columnIndex, Calendar cal) throws SQLException {
        java.sql.Date d = getDate(columnIndex);
        // A null column gives null. cal must not be null, and it is left unchanged.
        return d == null ? null : new java.sql.Date(inTimeZone(d, cal));
    }

    public java.sql.Date getDate(String columnName, Calendar cal) throws SQLException {
        return getDate(findColumn(columnName), cal);
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        Time t = getTime(columnIndex);
        // Same rules as the Date variant.
        return t == null ? null : new Time(inTimeZone(t, cal));
    }

    public Time getTime(String columnName, Calendar cal) throws SQLException {
        return getTime(findColumn(columnName), cal);
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        Timestamp ts = getTimestamp(columnIndex);
        // Same rules as the Date variant.
        return ts == null ? null : new Timestamp(inTimeZone(ts, cal));
    }

    public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnName), cal);
    }

    /**
     * The text holds no time zone, so the value's fields, read in the default time zone, are taken
     * as the same fields in cal's time zone. Returns those milliseconds; cal itself is unchanged.
     */
    private static long inTimeZone(java.util.Date value, Calendar cal) {
        // The clone keeps cal's calendar system and leniency but takes the default zone, so get()
        // below returns the fields the value shows locally.
        Calendar local = (Calendar) cal.clone();
        local.setTimeZone(java.util.TimeZone.getDefault());
        local.setTime(value);
        Calendar zoned = (Calendar) cal.clone();
        // clear() drops every field so only the eight set below define the result; leftover fields
        // such as DAY_OF_WEEK could otherwise compete with them.
        zoned.clear();
        // With a UTC default zone and cal in a zone two hours ahead, a value reading 10:00 keeps
        // the fields 10:00 in cal's zone, which is 08:00 UTC, so the result is two hours earlier.
        // ERA is copied so years before year 1 survive.
        for (int field : new int[] {Calendar.ERA, Calendar.YEAR, Calendar.MONTH,
                Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND,
                Calendar.MILLISECOND}) {
            zoned.set(field, local.get(field));
        }
        return zoned.getTimeInMillis();
    }

    public int getHoldability() throws SQLException {
        // The rows come from text, not from a transaction, so a commit does not close them.
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public boolean isClosed() throws SQLException {
        // close() only closes the last stream or reader handed out; rows can still be read.
        return false;
    }

    /**
     * Succeeds only when this object already is an instance of iface, returning it cast; otherwise
     * CannotConvert names this class and the interface.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (!iface.isInstance(this)) {
            throwSQLException("CannotConvert", new Object[]{getClass(), iface.getName()});
        }
        return iface.cast(this);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    /**
     * Typed getObject is not supported and throws NotImplemented, as do the N-variant, RowId and
     * SQLXML getters below.
     */
    public <T> T getObject(int i, Class<T> type) throws SQLException {
        throwSQLException("NotImplemented");
        return null;
    }

    public <T> T getObject(String colName, Class<T> type) throws SQLException {
        throwSQLException("NotImplemented");
        return null;
    }

    public String getNString(int i) throws SQLException {
        throwSQLException("NotImplemented");
        return null;
    }

    public String getNString(String colName) throws SQLException {
        throwSQLException("NotImplemented");
        return null;
    }

    public NClob getNClob(int i) throws SQLException {
        throwSQLException("NotImplemented");
        return null;
    }

    public NClob getNClob(String colName) throws SQLException {
        throwSQLException("NotImplemented");
        return null;
    }

    public Reader getNCharacterStream(int i) throws SQLException {
        throwSQLException("NotImplemented");
        return null;
    }

    public Reader getNCharacterStream(String colName) throws SQLException {
        throwSQLException("NotImplemented");
        return null;
    }

    public RowId getRowId(int i) throws SQLException {
        throwSQLException("NotImplemented");
        return null;
    }

    public RowId getRowId(String colName) throws SQLException {
        throwSQLException("NotImplemented");
        return null;
    }

    public SQLXML getSQLXML(int i) throws SQLException {
        throwSQLException("NotImplemented");
        return null;
    }

    public SQLXML getSQLXML(String colName) throws SQLException {
        throwSQLException("NotImplemented");
        return null;
    }

    /**
     * The long-length and no-length stream and LOB forms below are read-only too and throw
     * NoUpdates.
     */
    public void updateAsciiStream(int i, java.io.InputStream x, long length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateAsciiStream(String colName, java.io.InputStream x, long length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateBinaryStream(int i, java.io.InputStream x, long length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateBinaryStream(String colName, java.io.InputStream x, long length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateCharacterStream(int i, Reader x, long length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateCharacterStream(String colName, Reader x, long length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateAsciiStream(int i, java.io.InputStream x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateAsciiStream(String colName, java.io.InputStream x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateBinaryStream(int i, java.io.InputStream x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateBinaryStream(String colName, java.io.InputStream x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateCharacterStream(int i, Reader x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateCharacterStream(String colName, Reader x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateBlob(int i, java.io.InputStream x, long length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateBlob(String colName, java.io.InputStream x, long length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateBlob(int i, java.io.InputStream x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateBlob(String colName, java.io.InputStream x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateClob(int i, Reader x, long length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateClob(String colName, Reader x, long length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateClob(int i, Reader x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateClob(String colName, Reader x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateNCharacterStream(int i, Reader x, long length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateNCharacterStream(String colName, Reader x, long length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateNCharacterStream(int i, Reader x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateNCharacterStream(String colName, Reader x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateNClob(int i, NClob x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateNClob(String colName, NClob x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateNClob(int i, Reader x, long length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateNClob(String colName, Reader x, long length) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateNClob(int i, Reader x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateNClob(String colName, Reader x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateNString(int i, String x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateNString(String colName, String x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateRowId(int i, RowId x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateRowId(String colName, RowId x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateSQLXML(int i, SQLXML x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    public void updateSQLXML(String colName, SQLXML x) throws SQLException {
        throwSQLException("NoUpdates");
    }

    /**
     * Metadata view that answers from the enclosing object's registered names, classes and column
     * count; each column is reported read-only, nullable, case-sensitive and not searchable.
     */
    private class MetaData implements ResultSetMetaData {
        public int getColumnCount() throws SQLException {
            return AbstractFlatFile.this.getColumnCount();
        }

        public boolean isAutoIncrement(int column) throws SQLException {
            return false;
        }

        public boolean isCaseSensitive(int column) throws SQLException {
            return true;
        }

        public boolean isSearchable(int column) throws SQLException {
            return false;
        }

        public boolean isCurrency(int column) throws SQLException {
            // Currency, schema, precision, scale and table name are not kept, so these throw
            // NotImplemented.
            throwSQLException("NotImplemented");
            return false;
        }

        public int isNullable(int column) throws SQLException {
            // Each column is declared nullable, in line with the getters accepting null from
            // getObject.
            return ResultSetMetaData.columnNullable;
        }

        public boolean isSigned(int column) throws SQLException {
            Class type = getColumnClass(column);
            // A column with no class set is tested as Object, which is not a Number.
            return Number.class.isAssignableFrom(type)
                    || (type.isPrimitive() && type != boolean.class && type != char.class);
        }

        public int getColumnDisplaySize(int column) throws SQLException {
            // A fixed width for each column, whatever its class or content.
            return 15;
        }

        public String getColumnLabel(int column) throws SQLException {
            // Label and name are the same registered name, null when none was set for the column.
            return getColumnName(column);
        }

        public String getColumnName(int column) throws SQLException {
            return findColumnName(column);
        }

        public String getSchemaName(int column) throws SQLException {
            throwSQLException("NotImplemented");
            return null;
        }

        public int getPrecision(int column) throws SQLException {
            throwSQLException("NotImplemented");
            return 0;
        }

        public int getScale(int column) throws SQLException {
            throwSQLException("NotImplemented");
            return 0;
        }

        public String getTableName(int column) throws SQLException {
            throwSQLException("NotImplemented");
            return null;
        }

        public String getCatalogName(int column) throws SQLException {
            // Returns the column name again, not a catalog.
            return getColumnName(column);
        }

        public int getColumnType(int column) throws SQLException {
            // A column registered as int.class or Integer.class reports Types.INTEGER, while
            // java.sql.Timestamp.class or an unregistered column, seen as Object.class, reports
            // Types.OTHER.
            Class type = getColumnClass(column);
            Integer tmp = mapTypes.get(type);
            if (tmp != null) {
                return tmp.intValue();
            } else {
                return Types.OTHER;
            }
        }

        public String getColumnTypeName(int column) throws SQLException {
            // The Java class name, such as java.lang.Integer, or java.lang.Object for a column
            // with no class; getColumnClassName gives the same text.
            return getColumnClass(column).getName();
        }

        public boolean isReadOnly(int column) throws SQLException {
            return true;
        }

        public boolean isWritable(int column) throws SQLException {
            return false;
        }

        public boolean isDefinitelyWritable(int column) throws SQLException {
            return false;
        }

        public String getColumnClassName(int column) throws SQLException {
            return getColumnClass(column).getName();
        }

        public <T> T unwrap(Class<T> iface) throws SQLException {
            if (!iface.isInstance(this)) {
                throwSQLException("CannotConvert", new Object[]{getClass(), iface.getName()});
            }
            return iface.cast(this);
        }

        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            return iface.isInstance(this);
        }
    }

    /**
     * Column names by index, written by setColumnName and read by findColumnName.
     */
    private GrowableArray columnNamesByIndex;
    /**
     * Reverse lookup used by findColumn, keyed by exact name.
     */
    private Map<String, Integer> columnNamesByName = new HashMap<String, Integer>(10);
    /**
     * Column classes by index, read through getColumnClass with Object.class as the default.
     */
    private GrowableArray columnClass;
    private boolean isFirst = false;
    /**
     * True until the first next() call, whether or not that call finds a row.
     */
    private boolean isBeforeFirst = true;
    private boolean isLast = false;
    private boolean isAfterLast = false;
    /**
     * Set by the getter that last saw a null value and reset by beginGet.
     */
    private boolean wasNull = false;
    private SQLWarning warning;
    /**
     * Incremented by next() before doNext runs and reset to 0 when doNext finds no row.
     */
    private int rowNumber = 0;
    private int fetchSize = 1;
    /**
     * The stream and reader most recently handed out, held only so beginGet can close them.
     */
    private InputStream inputStream = null;
    private Reader reader = null;

    /**
     * A Clob over a single String. Positions are one-based, so position 1 is the first
     * character, and writing methods other than truncate throw NotImplemented.
     */
    private static class ClobObject implements Clob {
        /**
         * Not final because truncate replaces it with a shorter string.
         */
        private String data;

        private ClobObject(String data) {
            this.data = data;
        }

        public InputStream getAsciiStream() throws SQLException {
            try {
                // Characters outside ASCII become '?'.
                return new ByteArrayInputStream(data.getBytes("US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                throw new SQLException(e.getMessage());
            }
        }

        public Reader getCharacterStream() throws SQLException {
            return new StringReader(data);
        }

        public String getSubString(long pos, int len) throws SQLException {
            // On "abcdef", getSubString(1, 3) gives "abc", and a range past the end throws
            // StringIndexOutOfBoundsException.
            return data.substring((int) pos - 1, (int) pos - 1 + len);
        }

        public long length() throws SQLException {
            // Counts UTF-16 chars, so a character outside the Basic Multilingual Plane counts as
            // two.
            return data.length();
        }

        public long position(Clob clobPattern, long start) throws SQLException {
            // Clob patterns are not searched; only the String form works.
            throwSQLException("NotImplemented");
            return 0L;
        }

        public long position(String pattern, long start) throws SQLException {
            // Returns a one-based position, or -1 when the pattern does not occur from start on.
            int index = data.indexOf(pattern, (int) start - 1);
            return index < 0 ? -1 : index + 1;
        }

        public OutputStream setAsciiStream(long pos) throws SQLException {
            throwSQLException("NotImplemented");
            return null;
        }

        public Writer setCharacterStream(long pos) throws SQLException {
            throwSQLException("NotImplemented");
            return null;
        }

        public int setString(long pos, String str) throws SQLException {
            throwSQLException("NotImplemented");
            return 0;
        }

        public int setString(long pos, String str, int off, int len) throws SQLException {
            throwSQLException("NotImplemented");
            return 0;
        }

        public void truncate(long len) throws SQLException {
            // truncate(3) on "abcdef" keeps "abc"; a len beyond the length keeps the whole text.
            int nlen = Math.min(data.length(), (int) len);
            data = data.substring(0, nlen);
        }

        public void free() throws SQLException {
            // Holds only a String, so there is nothing to release.
        }

        public Reader getCharacterStream(long pos, long length) throws SQLException {
            // Partial readers are not supported; getCharacterStream() gives the whole text.
            throwSQLException("NotImplemented");
            return null;
        }
    }

    /**
     * A Blob over a byte array. Positions are one-based, so position 1 is the first byte, and
     * setBytes and truncate change the held data.
     */
    private static class BlobObject implements Blob {
        /**
         * Not final because truncate swaps in a new, shorter copy, after which setBytes no longer
         * writes into the array the Blob was built from.
         */
        private byte[] data;

        private BlobObject(byte[] data) {
            // Keeps the caller's array reference; getBlob passes the array that getBytes returned.
            this.data = data;
        }

        public InputStream getBinaryStream() throws SQLException {
            // Streams the whole current array from its first byte.
            return new ByteArrayInputStream(data);
        }

        public byte[] getBytes(long pos, int len) throws SQLException {
            // Clips the length to the bytes left from pos on. With 10 bytes, getBytes(9, 5)
            // returns 2 bytes, and getBytes(1, 0) returns an empty array.
            int nlen = Math.min(len, (int) (data.length - pos + 1));
            byte[] d = new byte[nlen];
            System.arraycopy(data, (int) pos - 1, d, 0, nlen);
            return d;
        }

        public long length() throws SQLException {
            return data.length;
        }

        /**
         * A plain left-to-right scan. It returns the first one-based position at or after start
         * where the whole pattern matches, or -1 if there is none. An empty pattern matches at
         * start whenever start is no greater than the length plus one.
         */
        public long position(byte[] pattern, long start) throws SQLException {
            // Turns the one-based start into a zero-based index. On {1, 2, 3, 2, 3} with pattern
            // {2, 3} and start 3, index 2 fails at once and index 3 matches, giving 4; start 1
            // gives 2.
            int pos = (int) start - 1;
            nextPos:
            while (pos <= data.length - pattern.length) {
                // A mismatching byte moves the window one step right and restarts the comparison;
                // the while bound stops once fewer bytes remain than the pattern holds.
                for (int k = 0; k < pattern.length; ++k) {
                    if (data[pos + k] != pattern[k]) {
                        ++pos;
                        continue nextPos;
                    }
                }
                return pos + 1;
            }
            return -1;
        }

        public long position(Blob blobPattern, long start) throws SQLException {
            // Reads the whole pattern from its first byte.
            return position(blobPattern.getBytes(1, (int) blobPattern.length()),
                             start);
        }

        public OutputStream setBinaryStream(long pos) throws SQLException {
            throwSQLException("NotImplemented");
            return null;
        }

        public int setBytes(long pos, byte[] bytes) throws SQLException {
            // Writes the whole array from its first element, with the same clipping as the longer
            // form.
            return setBytes(pos, bytes, 0, bytes.length);
        }

        public int setBytes(long pos, byte[] bytes, int offest, int len) throws SQLException {
            // Writes into the held array and never grows it. Bytes past its end are dropped and
            // the count actually written is returned: with 10 bytes, setBytes(9, b, 0, 5) writes 2
            // and returns 2.
            int nlen = Math.min(data.length - (int) pos + 1, len);
            // offest is the start within bytes, and pos the one-based start within data.
            System.arraycopy(bytes, offest, data, (int) pos - 1, nlen);
            return nlen;
        }

        public void truncate(long len) throws SQLException {
            // Keeps the first len bytes in a new array through getBytes; a len past the end keeps
            // every byte.
            data = getBytes(1, (int) len);
        }

        public void free() throws SQLException {
            // Holds only a byte array, so there is nothing to release.
        }

        public InputStream getBinaryStream(long pos, long length) throws SQLException {
            // Partial streams are not supported; getBinaryStream() gives the whole array.
            throwSQLException("NotImplemented");
            return null;
        }
    }

    /**
     * SQLException whose message comes from Messages.formatMessage, given a bundle name built as
     * base plus ".ErrorMessages" and a key such as CannotConvert, ForwardOnly, NoUpdates or
     * NotImplemented.
     */
    protected static class FlatFileSQLException extends SQLException {
        private static final long serialVersionUID = 3195993761748901492L;

        public FlatFileSQLException(String base, String key, Object[] args) {
            // The message arguments, such as a class and a target type name, are passed through to
            // the formatter.
            super(Messages.formatMessage(base + ".ErrorMessages", key, args));
        }

        public FlatFileSQLException(String base, String key) {
            super(Messages.formatMessage(base + ".ErrorMessages", key));
        }
    }
}
