package com.telvovio.finance;

import com.telvovio.Messages;

/**
 * DayCountBasises are used for various day count calculations.
 */
public class DayCountBasis {

	private static final int check = Messages.check(0);

	/**
	 * These fields share their classes' names; after `new` the name means the class, but a bare
	 * name elsewhere here means the field. The shown parts hold no fields, so one instance of each
	 * serves every basis.
	 */
	public static final BasisPart BasisPartNASD = new BasisPartNASD();
	public static final BasisPart BasisPart30E360 = new BasisPart30E360();
	public static final BasisPart BasisPart365 = new BasisPart365();
	public static final BasisPart BasisPartActual= new BasisPartActual();

	public static final DayCountBasis BasisNASD = new DayCountBasis(BasisPartNASD,
		BasisPartNASD);
	public static final DayCountBasis BasisActualActual = new DayCountBasis(BasisPartActual,
			BasisPartActual);
	/**
	 * Pairs BasisPartActual as month part with BasisPartNASD, whose year is 360 days, as year
	 * part.
	 */
	public static final DayCountBasis BasisActual360 = new DayCountBasis(BasisPartActual,
			BasisPartNASD);
	public static final DayCountBasis BasisActual365 = new DayCountBasis(BasisPartActual,
			BasisPart365);
	public static final DayCountBasis Basis30e360 = new DayCountBasis(BasisPart30E360,
			BasisPart30E360);


	private BasisPart monthBasis;
	private BasisPart yearBasis;

	/**
	 * DayCountBasis constructor.
	 *
	 * @param monthBasis the month basis part.
	 * @param yearBasis the year basis part.
	 */
	public DayCountBasis(BasisPart monthBasis, BasisPart yearBasis) {
		this.monthBasis = monthBasis;
		this.yearBasis = yearBasis;
	}

	/**
	 * Get the month basis.
	 *
	 * @return the months basis.
	 */
	public BasisPart getMonthBasis() {
		return monthBasis;
	}

	/**
	 * Get the year basis.
	 *
	 * @return the year basis.
	 */
	public BasisPart getYearBasis() {
		return yearBasis;
	}
}
