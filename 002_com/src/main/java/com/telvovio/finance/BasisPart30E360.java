package com.telvovio.finance;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * BasisPart30E360 is used for financial day count calculations.
 */
public class BasisPart30E360 extends BasisPartNASD {

	/**
	 * Inherits the 360-day year and period lengths from BasisPartNASD; only the day rule differs.
	 */
	public BasisPart30E360() {

	}

	/**
	 * Calculate the number of days between two GregorianCalendar dates.
	 *
	 * @param lDate a GregorianCalendar.
	 * @param rDate a GregorianCalendar.
	 * @return the number of days between the two GregorianCalendar dates.
	 */
	@Override
	public int daysBetween(GregorianCalendar lDate, GregorianCalendar rDate) {
		int lDay = lDate.get(Calendar.DAY_OF_MONTH);
		int lMonth = lDate.get(Calendar.MONTH);
		int lYear = lDate.get(Calendar.YEAR);

		int rDay = rDate.get(Calendar.DAY_OF_MONTH);
		int rMonth = rDate.get(Calendar.MONTH);
		int rYear = rDate.get(Calendar.YEAR);

		// a 31st day counts as the 30th on either side
		if (lDay == 31)
			lDay = 30;

		if (rDay == 31)
			rDay = 30;

		// Months count as 30 days and MONTH is zero-based: the 31st of January to the 1st of March
		// gives 2*30 + (1 - 30) = 31.
		return (rYear - lYear) * 360 + (rMonth - lMonth) * 30 + (rDay - lDay);
	}

}
