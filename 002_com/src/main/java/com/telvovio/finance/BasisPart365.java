package com.telvovio.finance;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * BasisPart365 is used for financial day count calculations.
 */
public class BasisPart365 implements BasisPart {

	/**
	 * BasisPart365 constructor.
	 */
	public BasisPart365() {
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

		// Actual day numbers are taken first and leap days removed below, so every year counts 365
		// days.
		int leftDays = BasisPartActual.getNumDays(lDay, lMonth, lYear);
		int rightDays = BasisPartActual.getNumDays(rDay, rMonth, rYear);

		int result = rightDays - leftDays;

		// day numbers one day after the last day of February of the left and right years
		int leftMarchFirst;
		int rightMarchFirst;

		if (lDate.isLeapYear(lYear))
			leftMarchFirst = BasisPartActual.getNumDays(29, 1, lYear) + 1;
		else
			leftMarchFirst = BasisPartActual.getNumDays(28, 1, lYear) + 1;

		if (rDate.isLeapYear(rYear))
			rightMarchFirst = BasisPartActual.getNumDays(29, 1, rYear) + 1;
		else
			rightMarchFirst = BasisPartActual.getNumDays(28, 1, rYear) + 1;

		// Case: left date on or after its mark, right date on or after its mark
		// Action: subtract one day for each leap year from the year after the left year through the right year
		if ((leftMarchFirst <= leftDays) && (rightMarchFirst <= rightDays))
			for (int t = lYear + 1; t <= rYear; t++)
				if (lDate.isLeapYear(t))
					result--;

		// Case: left date on or after its mark, right date before its mark
		// Action: subtract one day for each leap year strictly between the left year and the right year
		if ((leftMarchFirst <= leftDays) && (rightMarchFirst > rightDays))
			for (int t = lYear + 1; t <= rYear - 1; t++)
				if (lDate.isLeapYear(t))
					result--;

		// Case: left date before its mark, right date on or after its mark
		// Action: subtract one day for each leap year from the left year through the right year
		if ((leftMarchFirst > leftDays) && (rightMarchFirst <= rightDays))
			for (int t = lYear; t <= rYear; t++)
				if (lDate.isLeapYear(t))
					result--;
		// Case: left date before its mark, right date before its mark
		// Action: subtract one day for each leap year from the left year through the year before the right year
		if ((leftMarchFirst > leftDays) && (rightMarchFirst > rightDays))
			for (int t = lYear; t <= rYear - 1; t++)
				if (lDate.isLeapYear(t))
					result--;

		// From the 1st of February to the 1st of April of a leap year, the actual 60 days lose the
		// one leap day and give 59.
		return result;
	}

	/**
	 * Find the number of days in a year
	 *
	 * @param date a GregorianCalendar
	 * @return the number of days in the year of the GregorianCalendar date
	 * passed in.
	 */
	public	int getDaysInYear(GregorianCalendar date) {
		// Always 365, leap year or not.
		return 365;
	}

	public int getDaysInYear(GregorianCalendar settleDate, GregorianCalendar maturityDate) {
		return 365;
	}

	public double daysInPeriod(GregorianCalendar settleDate, int numPeriodsPerYear) {
		// Fractional for most counts: two periods per year give 182.5 days.
		return 365.0 / (double) numPeriodsPerYear;
	}
}
