/*
 * Checks the static Bond calculations against fixed expected values: price, yield and duration of
 * one bond, the coupon-date helpers, treasury-bill formulas and year fractions on shorter spans,
 * and the refusal of bad input. Every date is built through date().
 */
package com.telvovio.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class BondTest {

    /**
     * Months are zero-based here, so callers pass Calendar constants such as Calendar.FEBRUARY
     * rather than 2.
     */
    private static GregorianCalendar date(int year, int month, int day) {
        return new GregorianCalendar(year, month, day);
    }

    private static final GregorianCalendar SETTLEMENT = date(2008, Calendar.FEBRUARY, 15);
    private static final GregorianCalendar MATURITY = date(2016, Calendar.NOVEMBER, 15);

    @Test
    void priceYieldAndDuration() {
        // The yield check below feeds this price back in and expects the 6.5% rate it came from,
        // so price and yield must stay inverse to each other.
        assertEquals(95.04287, Bond.price(SETTLEMENT, MATURITY, .0575, .065, 100, Bond.SEMIANNUAL,
                DayCountBasis.BasisNASD), 1e-5);
        // yield searches with ZeroFunction from the guess 0.1
        assertEquals(.065, Bond.yield(SETTLEMENT, MATURITY, .0575, 95.04287, 100, Bond.SEMIANNUAL,
                DayCountBasis.BasisNASD), 1e-7);
        assertEquals(5.99377, Bond.duration(date(2008, Calendar.JANUARY, 1), date(2016, Calendar.JANUARY, 1),
                .08, .09, Bond.SEMIANNUAL, DayCountBasis.BasisActualActual), 1e-5);
    }

    @Test
    void couponScheduleTreasuryBillsAndYearFraction() {
        GregorianCalendar s = date(2011, Calendar.JANUARY, 25);
        GregorianCalendar m = date(2011, Calendar.NOVEMBER, 15);
        DayCountBasis b = DayCountBasis.BasisActualActual;
        // From the previous coupon on Nov 15 2010 to Jan 25 2011 is 30 + 31 + 10 = 71 days. The
        // full period to May 15 is 181 days, which leaves 181 − 71 = 110.
        assertEquals(71, Bond.coupdaybs(s, m, Bond.SEMIANNUAL, b));
        assertEquals(181, Bond.coupdays(s, m, Bond.SEMIANNUAL, b), 0);
        assertEquals(110, Bond.coupdaysnc(s, m, Bond.SEMIANNUAL, b));
        assertEquals(date(2011, Calendar.MAY, 15), Bond.coupncd(s, m, Bond.SEMIANNUAL, b));
        assertEquals(date(2010, Calendar.NOVEMBER, 15), Bond.couppcd(s, m, Bond.SEMIANNUAL, b));
        // Coupons on May 15 and Nov 15 of 2007 and of 2008 give four payments.
        assertEquals(4, Bond.coupnum(date(2007, Calendar.JANUARY, 25), date(2008, Calendar.NOVEMBER, 15),
                Bond.SEMIANNUAL, b));
        // On 30/360, Mar 1 to May 1 is 60 days, so the interest is 1000 · 0.1 · 60/360 ≈
        // 16.666667.
        assertEquals(16.666667, Bond.accrint(date(2008, Calendar.MARCH, 1), date(2008, Calendar.AUGUST, 31),
                date(2008, Calendar.MAY, 1), .1, 1000, Bond.SEMIANNUAL, DayCountBasis.BasisNASD), 1e-6);
        GregorianCalendar ts = date(2008, Calendar.MARCH, 31);
        GregorianCalendar tm = date(2008, Calendar.JUNE, 1);
        // March 31 to June 1 is 62 days, so 100 · (1 − 0.09 · 62/360) = 98.45. The yield is (100 −
        // 98.45)/98.45 · 360/62 ≈ 0.091417.
        assertEquals(98.45, Bond.tbillprice(ts, tm, .09), 1e-9);
        assertEquals(.0914170, Bond.tbillyield(ts, tm, 98.45), 1e-7);
        assertEquals(.0941515, Bond.tbilleq(ts, tm, .0914), 1e-7);
        GregorianCalendar y1 = date(2012, Calendar.JANUARY, 1);
        GregorianCalendar y2 = date(2012, Calendar.JULY, 30);
        // Jan 1 to Jul 30 2012 is 209 days on 30/360, giving 209/360. It is 211 actual days in a
        // leap year, giving 211/366 and 211/365 on the next two bases.
        assertEquals(.5805556, Bond.yearfrac(y1, y2, DayCountBasis.BasisNASD), 1e-7);
        assertEquals(.5765027, Bond.yearfrac(y1, y2, DayCountBasis.BasisActualActual), 1e-7);
        assertEquals(.5780822, Bond.yearfrac(y1, y2, DayCountBasis.BasisActual365), 1e-7);
    }

    @Test
    void settlementAfterMaturityIsRefused() {
        GregorianCalendar late = date(2017, Calendar.FEBRUARY, 15);
        // The settlement falls after maturity, and the message must name both the field and the
        // year.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> Bond.yield(late, MATURITY, .0575, 95.04287, 100, Bond.SEMIANNUAL, DayCountBasis.BasisNASD));
        assertTrue(e.getMessage().contains("settlement") && e.getMessage().contains("2017"), e.getMessage());
        // A frequency of 3 is refused, and the bad value must appear in the message.
        e = assertThrows(IllegalArgumentException.class,
                () -> Bond.price(SETTLEMENT, MATURITY, .0575, .065, 100, 3, DayCountBasis.BasisNASD));
        assertTrue(e.getMessage().contains("3"), e.getMessage());
    }

    @Test
    void yieldWithoutRootIsNaN() {
        // No yield gives a price of 1000; the search ends without a root instead of failing on an
        // empty result.
        assertTrue(Double.isNaN(Bond.yield(SETTLEMENT, MATURITY, .0575, 1000, 100, Bond.SEMIANNUAL,
                DayCountBasis.BasisNASD)));
    }
}
