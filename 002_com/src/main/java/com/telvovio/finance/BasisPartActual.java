package com.telvovio.finance;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * BasisPartActual is used for financial day count calculations.
 */
public class BasisPartActual implements BasisPart {

	/**
	 * BasisPartActual constructor.
	 */
	public BasisPartActual() {
	}

	/**
	 * Calculate the number of days between two GregorianCalendar dates.
	 *
	 * @param lDate a GregorianCalendar.
	 * @param rDate a GregorianCalendar.
	 * @return the number of days between the two GregorianCalendar dates.
	 */
	public int daysBetween(GregorianCalendar lDate, GregorianCalendar rDate) {
		int lDay	= lDate.get(Calendar.DAY_OF_MONTH);
		int lMonth	= lDate.get(Calendar.MONTH);
		int lYear	= lDate.get(Calendar.YEAR);
		int rDay	= rDate.get(Calendar.DAY_OF_MONTH);
		int rMonth	= rDate.get(Calendar.MONTH);
		int rYear	= rDate.get(Calendar.YEAR);

		int leftDays = getNumDays(lDay, lMonth, lYear);
		int rightDays = getNumDays(rDay, rMonth, rYear);

		// Actual calendar days; negative when rDate is earlier than lDate.
		return rightDays - leftDays;
	}

	/**
	 * Find the number of days in a year
	 *
	 * @param date a GregorianCalendar
	 * @return the number of days in the year of the GregorianCalendar date
	 * passed in.
	 */
	public	int getDaysInYear(GregorianCalendar date) {
		int year = date.get(Calendar.YEAR);

		if (date.isLeapYear(year))
			return 366;
		else
			return 365;
	}

	/**
	 * Find the number of days in the year spanned by two GregorianCalendar dates.
	 * @param settleDate a GregorianCalendar
	 * @param maturityDate a GregorianCalendar
	 * @return 366 if both dates are in the same leap year, otherwise 365.
	 */
	public int getDaysInYear(GregorianCalendar settleDate, GregorianCalendar maturityDate) {
		int settleYear = settleDate.get(Calendar.YEAR);
		int maturityYear = maturityDate.get(Calendar.YEAR);

		// Dates in different years always give 365, even if one of them is a leap year.
		if (settleYear != maturityYear)
			return 365;
		if (settleDate.isLeapYear(maturityYear))
			return 366;
		else
			return 365;
	}

	public double daysInPeriod(GregorianCalendar settleDate, int numPeriodsPerYear) {
		// Integer division: 4 periods give 3 months, 5 give 2, more than 12 give 0 months and so 0
		// days, and 0 periods throws ArithmeticException.
		int periodLengthInMonths = 12 / numPeriodsPerYear;
		// Cloned so that moving back a period leaves settleDate unchanged.
		GregorianCalendar pmd = (GregorianCalendar) settleDate.clone();
		pmd.add(Calendar.MONTH, - periodLengthInMonths);
		// Actual length of the period ending at settlement, e.g. 181 days looking back six months
		// from the 15th of May when February has 28 days.
		return daysBetween(pmd, settleDate);
	}

	/**
	 * Month is zero-based; the result is a serial day number, meaningful only as a difference
	 * between two dates.
	 */
	public static int getNumDays(int day, int month, int year) {
		int E = 0;
		int y = year;

		// Day number of a date; January and February count their leap days from the previous year
		if (month > 1)
			E = (int) (0.4 * month + 2.7);
		else
			y = year - 1;
		return ((365 * year) + day + (31 * month) + (y / 4) - (y / 100) + (y / 400)) - E;
	}
}
