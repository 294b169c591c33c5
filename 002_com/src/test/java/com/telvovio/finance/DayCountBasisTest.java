/*
 * Compares the four basis parts on the same pair of dates, in the order NASD, 30E360, Actual, 365
 * that days() sets.
 */
package com.telvovio.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class DayCountBasisTest {

    private static int[] days(GregorianCalendar l, GregorianCalendar r) {
        return new int[]{DayCountBasis.BasisPartNASD.daysBetween(l, r),
                DayCountBasis.BasisPart30E360.daysBetween(l, r),
                DayCountBasis.BasisPartActual.daysBetween(l, r),
                DayCountBasis.BasisPart365.daysBetween(l, r)};
    }

    @Test
    void daysBetweenOnEachBasisPart() {
        // On 30/360, Jan 31 acts as the 30th, so (3 − 1)·30 + (1 − 30) = 31. The actual span in
        // leap-year 2008 is 30 days.
        int[] d = days(new GregorianCalendar(2008, Calendar.JANUARY, 31), new GregorianCalendar(2008, Calendar.MARCH, 1));
        assertEquals(31, d[0]);
        assertEquals(31, d[1]);
        assertEquals(30, d[2]);
        assertEquals(29, d[3]);
    }

    @Test
    void endOfFebruaryCountsAsThirtiethOnlyInNasd() {
        // NASD treats Feb 29 as the 30th and gets 30 days. 30E360 keeps it as the 29th and gets
        // 31.
        int[] d = days(new GregorianCalendar(2008, Calendar.FEBRUARY, 29), new GregorianCalendar(2008, Calendar.MARCH, 31));
        assertEquals(30, d[0]);
        assertEquals(31, d[1]);
        assertEquals(31, d[2]);
    }
}
