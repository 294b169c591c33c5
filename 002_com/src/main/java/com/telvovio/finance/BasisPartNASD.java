package com.telvovio.finance;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * BasisPartNASD is used for financial day count calculations.
 */
public class BasisPartNASD implements BasisPart {

	/**
	 * BasisPartNASD constructor.
	 */
	public BasisPartNASD() {
	}

   /**
    * Calculates the number of days between two GregorianCalendar dates.
    *
    * @param lDate a GregorianCalendar.
    * @param rDate a GregorianCalendar.
    * @return the number of days between the two GregorianCalendar dates.
    */
	public int daysBetween(GregorianCalendar lDate, GregorianCalendar rDate) {
		int lDay = lDate.get(Calendar.DAY_OF_MONTH);
		int lMonth = lDate.get(Calendar.MONTH);
		int lYear = lDate.get(Calendar.YEAR);
		int rDay = rDate.get(Calendar.DAY_OF_MONTH);
		int rMonth = rDate.get(Calendar.MONTH);
		int rYear = rDate.get(Calendar.YEAR);

		// The last day of February counts as the 30th; when both dates are end-of-February, the
		// right one also becomes the 30th.
		boolean lDateFBD = isLastDayofFeb(lDate, lDay, lMonth, lYear);
		boolean rDateLBD = isLastDayofFeb(rDate, rDay, rMonth, rYear);

		if (rDateLBD && lDateFBD)
			rDay = 30;

		// Setting lDay before the 31 checks lets an end-of-February start also pull a 31st end
		// down to 30.
		if (lDateFBD)
			lDay = 30;

		if (lDay == 31)
			lDay = 30;

		// A 31st end stays 31 unless the start is now 30: the 15th of January to the 31st of March
		// gives 2*30 + 16 = 76.
		if (rDay == 31 && lDay >= 30)
			rDay = 30;

		int d1 = lDay;
		int d2 = rDay;

		return (rYear - lYear) * 360 + (rMonth - lMonth) * 30 + (d2 - d1);
	}

	private static boolean isLastDayofFeb(GregorianCalendar date, int day, int month, int year) {
		// Month 1 is February, since MONTH is zero-based.
		if (month == 1) {
			if (day == (date.isLeapYear(year) ? 29 : 28))
				return true;
		}
		return false;
	}

	/**
	 * Find the number of days in a year
	 *
	 * @param date a GregorianCalendar
	 * @return the number of days in the year of the GregorianCalendar date
	 * passed in.
	 */
	public	int getDaysInYear(GregorianCalendar date) {
		return 360;
	}

	public int getDaysInYear(GregorianCalendar settleDate, GregorianCalendar maturityDate) {
		return 360;
	}

	public double daysInPeriod(GregorianCalendar settleDate, int numPeriodsPerYear) {
		return 360.0 / (double) numPeriodsPerYear;
	}
}
