/*
 * Exercises FlatFile as a forward-only, read-only ResultSet over comma-separated text. Columns are
 * typed, named or given a date parser before reading. Each next() then moves to one line, and the
 * getters convert its tokens. It covers metadata, BigDecimal, Clob, Blob and date conversion, row
 * numbers, and the errors for updates, backward moves and bad columns.
 */
package com.telvovio.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class FlatFileTest {

    private static FlatFile open(String text) throws Exception {
        // Splits on commas, uses the double quote as the quote mark and keeps empty tokens between
        // adjacent commas.
        return new FlatFile(new BufferedReader(new StringReader(text)), new Tokenizer(",", '"', false));
    }

    @Test
    void readsCsvWithTypedColumns() throws Exception {
        FlatFile ff = open("1,2.5,abc,2008-02-15\n2,3.5,\"x,y\",2016-11-15");
        // Column numbers start at 1, as in JDBC.
        ff.setColumnClass(1, Integer.class);
        ff.setColumnClass(2, Double.class);
        ff.setColumnName(3, "name");
        ff.setDateColumnParser(4, "yyyy-MM-dd", Locale.US);
        // Column 3 gets a name but no class, so its metadata reports Types.OTHER.
        ff.setColumnClass(4, java.util.Date.class);

        assertTrue(ff.next());
        assertEquals(1, ff.getInt(1));
        assertEquals(Integer.class, ff.getObject(1).getClass());
        assertEquals(2.5, ff.getDouble(2));
        assertEquals("abc", ff.getString("name"));
        assertEquals(java.sql.Date.valueOf("2008-02-15"), ff.getDate(4));
        ResultSetMetaData md = ff.getMetaData();
        assertEquals(4, md.getColumnCount());
        assertEquals(Types.INTEGER, md.getColumnType(1));
        assertEquals(Types.DOUBLE, md.getColumnType(2));
        assertEquals(Types.OTHER, md.getColumnType(3));
        assertEquals("name", md.getColumnName(3));

        assertTrue(ff.next());
        assertEquals(2, ff.getInt(1));
        assertEquals(3.5, ff.getDouble(2));
        assertEquals("x,y", ff.getString(3));
        assertEquals(2, ff.getRow());

        // Past the last line, getters return null and set wasNull, and getRow drops to 0.
        assertFalse(ff.next());
        assertNull(ff.getString(3));
        assertTrue(ff.wasNull());
        assertTrue(ff.isAfterLast());
        assertEquals(0, ff.getRow());
    }

    @Test
    void refusesUpdatesBackwardMovesAndBadColumns() throws Exception {
        FlatFile ff = open("1,2\n3,4");
        ff.setColumnClass(2, Double.class);
        assertTrue(ff.next());
        // Column 1 has no class set, yet its token "1" still reads as true.
        assertTrue(ff.getBoolean(1));
        SQLException e = assertThrows(SQLException.class, () -> ff.updateInt(1, 5));
        assertTrue(e.getMessage().contains("read-only"), e.getMessage());
        e = assertThrows(SQLException.class, () -> ff.updateNString(1, "x"));
        assertTrue(e.getMessage().contains("read-only"), e.getMessage());
        e = assertThrows(SQLException.class, ff::previous);
        assertTrue(e.getMessage().contains("forward-only"), e.getMessage());
        e = assertThrows(SQLException.class, () -> ff.getObject(3));
        assertTrue(e.getMessage().contains("3"), e.getMessage());
        // A Double column can't be read as boolean, and the message names the class.
        e = assertThrows(SQLException.class, () -> ff.getBoolean(2));
        assertTrue(e.getMessage().contains("java.lang.Double"), e.getMessage());
        // The failed calls leave the cursor on the first row.
        assertEquals(1, ff.getInt(1));
    }

    @Test
    void metadataLobsDatesAndDecimalsFollowTheResultSetRules() throws Exception {
        FlatFile ff = open("9007199254740993,0.1,abc,2008-02-15\nx");
        // The metadata is fetched before any column is set and reports 0 columns. Later asserts on
        // this same object see the columns added afterwards.
        ResultSetMetaData md = ff.getMetaData();
        assertEquals(0, md.getColumnCount());
        ff.setColumnClass(1, Long.class);
        ff.setColumnClass(2, float.class);
        ff.setColumnName(2, "f");
        ff.setColumnClass(3, String.class);
        ff.setDateColumnParser(4, "yyyy-MM-dd", Locale.US);
        assertTrue(ff.next());
        assertTrue(md.isSigned(1) && md.isSigned(2));
        assertFalse(md.isSigned(4));
        assertEquals(Types.BIGINT, md.getColumnType(1));
        assertEquals(Types.VARCHAR, md.getColumnType(3));
        // 9007199254740993 is 2^53 + 1, which a double can't hold exactly, so the Long column must
        // reach BigDecimal without passing through a double.
        assertEquals(new java.math.BigDecimal("9007199254740993"), ff.getBigDecimal(1));
        // The float column gives 0.1 rather than the float's binary expansion, and scale 3 turns
        // it into 0.100.
        assertEquals(new java.math.BigDecimal("0.1"), ff.getBigDecimal(2));
        assertEquals(new java.math.BigDecimal("0.100"), ff.getBigDecimal("f", 3));
        // Lob positions start at 1.
        assertEquals("abc", ff.getClob(3).getSubString(1, 3));
        assertEquals(3, ff.getClob(3).position("c", 1));
        assertEquals("abc", new String(ff.getBlob(3).getBytes(1, 3), "UTF-8"));
        // The date's fields are read in the calendar's zone, which is left as it was.
        java.util.Calendar gmt5 = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT+05:00"));
        gmt5.setTimeInMillis(0);
        java.util.Calendar expected = (java.util.Calendar) gmt5.clone();
        expected.set(2008, java.util.Calendar.FEBRUARY, 15, 0, 0, 0);
        assertEquals(expected.getTimeInMillis(), ff.getDate(4, gmt5).getTime());
        assertEquals(0, gmt5.getTimeInMillis());
        // The second line holds only "x", so columns 3 and 4 are absent and read as null.
        assertTrue(ff.next());
        assertNull(ff.getDate(4, gmt5));
        assertNull(ff.getClob(3));
        assertNull(ff.getBlob(3));
    }

    @Test
    void typedColumnMissingFromAShortLineIsNull() throws Exception {
        // The second line lacks a second token, yet the typed column yields null rather than an
        // error.
        FlatFile ff = open("1,2.5\n3");
        ff.setColumnClass(2, Double.class);
        assertTrue(ff.next());
        assertTrue(ff.next());
        assertNull(ff.getObject(2));
    }
}
