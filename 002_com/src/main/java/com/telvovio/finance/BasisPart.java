/*
 * Day-count rules behind one contract; DayCountBasis pairs one implementation for days between
 * dates with one for year length.
 */
package com.telvovio.finance;

import java.util.GregorianCalendar;

public interface BasisPart {
    int daysBetween(GregorianCalendar d1, GregorianCalendar d2);

    int getDaysInYear(GregorianCalendar d);

    int getDaysInYear(GregorianCalendar d1, GregorianCalendar d2);

    /**
     * Fixed 360 and 365 parts divide their year by numPeriodsPerYear; the actual part counts back
     * from settlement.
     */
    double daysInPeriod(GregorianCalendar settlement, int numPeriodsPerYear);
}
