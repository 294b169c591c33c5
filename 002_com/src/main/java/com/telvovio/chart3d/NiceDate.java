/*
 * Computes date-axis tick positions, as epoch milliseconds, for a range between two times. The
 * constructor orders and widens the range and marks the object dirty, and getTicks and getDensity
 * run compute while it is dirty. compute picks a Calendar field from the range length. A Field
 * subclass then rounds the shared calMin and calMax outward on the fields finer than that one, and
 * its roundToNice sets nTicks and incr. compute finally steps calMin by incr to fill ticks, and
 * each setter marks the object dirty again.
 */
package com.telvovio.chart3d;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class NiceDate {

	/**
	 * Units are milliseconds; YEAR is 52 weeks, so 364 days rather than a calendar year.
	 */
	private static final double SECOND = 1000;
	private static final double MINUTE = 60*SECOND;
	private static final double HOUR = 60*MINUTE;
	private static final double DAY = 24*HOUR;
	private static final double WEEK = 7*DAY;
	private static final double YEAR = 52*WEEK;

	private static final int[] FIELDS = {
		Calendar.MILLISECOND,
		Calendar.SECOND,
		Calendar.MINUTE,
		Calendar.HOUR_OF_DAY,
		Calendar.DATE,
		Calendar.MONTH };
	/**
	 * Upper bounds on the range length. The first index i whose delta is below BREAKPOINT[i]
	 * selects BREAKPOINT_FIELD[i] and FIELD_DENSITY[i]; a 3-day range passes 2*DAY and stops at
	 * WEEK, index 4, so ticks fall on days.
	 */
	private static final double[] BREAKPOINT = {
		SECOND,
		MINUTE,
		HOUR,
		2*DAY,
		WEEK,
		9*WEEK,
		YEAR,
		2*YEAR,
		3*YEAR,
		Double.MAX_VALUE};
	private static final int[] BREAKPOINT_FIELD = {
		Calendar.MILLISECOND,
		Calendar.SECOND,
		Calendar.MINUTE,
		Calendar.HOUR_OF_DAY,
		Calendar.DAY_OF_WEEK,
		Calendar.WEEK_OF_YEAR,
		Calendar.MONTH,
		Calendar.MONTH,
		Calendar.MONTH,
		Calendar.YEAR};

	/**
	 * Multiplied by incr in compute and then passed through roundDensity, so the zero entries come
	 * out as 1.
	 */
	private static final int[] FIELD_DENSITY = {
		5,
		6,
		6,
		6,
		7,
		0,
		0,
		0,
		0,
		12};

	private double first;
	private double last;
	/**
	 * Filled by compute with nTicks values.
	 */
	private double[] ticks;
	/**
	 * Step between ticks, in units of the chosen field; set by the Field subclasses.
	 */
	private int incr;
	/**
	 * roundToNice reads this as a requested count when it is positive, then overwrites it with the
	 * count used.
	 */
	private int nTicks;
	private int requestedTicks;
	private int density;
	private boolean skipWeekends;
	/**
	 * On the first search pass, breakpoints before the entry whose field equals this code are
	 * skipped.
	 */
	private int autoscaleMinimumTimeInterval = Calendar.MILLISECOND;

	private boolean isDirty;

	public NiceDate(double first, double last) {
		this(first, last, -1);
	}

	public NiceDate(double first, double last, int nTicks) {

		// An empty range is widened to one week
		if (first == last) {
			// With both ends zero, the week starts one day before the current time.
			if (first == 0) {
				this.first = System.currentTimeMillis() - DAY;
				this.last = this.first + WEEK;
			} else {
				this.first = first;
				this.last = first + WEEK;
			}
		} else {
			// Reversed ends are swapped so first is below last.
			if (first < last) {
				this.first = first;
				this.last = last;
			} else {
				this.first = last;
				this.last = first;
			}
		}
		// At zero or below the count is automatic; compute starts each time from this request.
		this.nTicks = nTicks;
		requestedTicks = nTicks;
		skipWeekends = false;

		isDirty = true;
	}

	public double[] getTicks() {
		if (isDirty) {
			compute();
		}
		return ticks;
	}

	/**
	 * When set, day ticks are placed on weekdays only.
	 */
	public void setSkipWeekends(boolean skip) {
		skipWeekends = skip;
		isDirty = true;
	}

	/**
	 * @param fieldCode The smallest Calendar field used for the tick spacing.
	 * <br>0 Era&nbsp;&nbsp;&nbsp;
	 * <br>1 YEAR&nbsp;&nbsp;&nbsp;
	 * <br>2 MONTH&nbsp;&nbsp;&nbsp;
	 * <br>3 WEEK_OF_YEAR&nbsp;&nbsp;&nbsp;
	 * <br>5 DAY_OF_MONTH 
	 * <br>7 DAY_OF_WEEK&nbsp;&nbsp;&nbsp;
	 * <br>11 HOUR_OF_DAY&nbsp;&nbsp;&nbsp;
	 * <br>12 MINUTE&nbsp;&nbsp;&nbsp;
	 * <br>13 SECOND&nbsp;&nbsp;&nbsp;
	 * <br>14 MILLISECOND
	 */
	public void setAutoscaleMinimumTimeInterval(int fieldCode) {
		autoscaleMinimumTimeInterval = fieldCode;
		isDirty = true;
	}

	public int getDensity() {
		if (isDirty) {
			compute();
		}
		return density;
	}

	private void compute() {
		nTicks = requestedTicks;

		// The ends are pushed outward to whole milliseconds before the span is measured.
		double delta = Math.ceil(last) - Math.floor(first);
		GregorianCalendar calMin = new GregorianCalendar();
		GregorianCalendar calMax = new GregorianCalendar();
		calMin.setTime(new Date((long) first));
		calMax.setTime(new Date((long) last));

		// Find the appropriate field to buffer
		int k = -1;
		int field = -1;
		boolean autoscaleHasPassed = false;
		// The first pass ignores breakpoints until one whose field matches the minimum interval.
		// If none matches, field stays -1 and the second pass accepts any breakpoint; the last
		// breakpoint is Double.MAX_VALUE, so that pass always picks one. Example: a minimum of
		// DAY_OF_WEEK and a 10-minute range skip indices 0 to 3 and pick days at index 4.
		while(field < 0) {
			for (int i = 0; i < BREAKPOINT.length; i++) {
				if (autoscaleMinimumTimeInterval == BREAKPOINT_FIELD[i]) {
					autoscaleHasPassed = true;
				}
				if (autoscaleHasPassed && delta < BREAKPOINT[i]) {
					k = i;
					field = BREAKPOINT_FIELD[k];
					// setNiceField changes calMin and calMax in place and sets nTicks and incr,
					// which the density and the tick loop below depend on.
					setNiceField(field, calMin, calMax);
					density = roundDensity(FIELD_DENSITY[i] * incr);
					break;
				}
			}
			autoscaleHasPassed = true;
		}

		// Each tick records calMin, then calMin advances by incr of the field. For day ticks with
		// skipWeekends, further steps pass over Saturday and Sunday.
		ticks = new double[nTicks];
		for (int i = 0; i < nTicks; i++) {

			// Create a double value for the axis tick from the Date
			// associated with the "nice" Calendar field.
			ticks[i] = calMin.getTime().getTime();
			do {
				calMin.add(field, incr);
			} while (skipWeekends && field == Calendar.DAY_OF_WEEK
					&& !isWeekday(calMin));
		}
	}

	/**
	 * Values below 1 become 1. Values above 12 are divided by their smallest factor until they
	 * reach 12 or less: 21 becomes 7, 42 becomes 21 then 7, and a prime such as 13 becomes 1.
	 */
	private static int roundDensity(int density) {
		if (density < 1) {
			density = 1;
		} else {
			while (density > 12) {
				// factor
				int div = 2;
				while (true) {
					if (density%div == 0) {
						density /= div;
						break;
					}
					div++;
				}
			}
		}
		return density;
	}

	/**
	 * Every field that BREAKPOINT_FIELD holds has a case here.
	 */
	private void setNiceField(int field, GregorianCalendar calMin,
			GregorianCalendar calMax) {
		Field fld = null;
		switch (field) {
		case Calendar.MILLISECOND:
			fld = new FieldMillisecond();
			break;
		case Calendar.SECOND:
			fld = new FieldSecond();
			break;
		case Calendar.MINUTE:
			fld = new FieldMinute();
			break;
		case Calendar.HOUR_OF_DAY:
			fld = new FieldHourOfDay();
			break;
		case Calendar.DAY_OF_WEEK:
			fld = new FieldDayOfWeek();
			break;
		case Calendar.WEEK_OF_YEAR:
			fld = new FieldWeekOfYear();
			break;
		case Calendar.MONTH:
			fld = new FieldMonth();
			break;
		case Calendar.YEAR:
			fld = new FieldYear();
			break;
		}
		fld.setNice(calMin, calMax);
	}

	/**
	 * Nothing lies below milliseconds, so no field is rounded.
	 */
	private class FieldMillisecond extends Field {
		public FieldMillisecond() {
			super(Calendar.MILLISECOND);
		}
		@Override
		public void roundLowerFields() {
		}
	}

	/**
	 * Each subclass works finest field first. On calFirst it zeros the fields finer than its own;
	 * calLast it rounds up to the next such boundary.
	 */
	private class FieldSecond extends Field {
		public FieldSecond() {
			super(Calendar.SECOND);
		}
		@Override
		public void roundLowerFields() {
			round(Calendar.MILLISECOND, calFirst, calLast);
		}
	}
	private class FieldMinute extends Field {
		public FieldMinute() {
			super(Calendar.MINUTE);
		}
		@Override
		public void roundLowerFields() {
			round(Calendar.MILLISECOND, calFirst, calLast);
			round(Calendar.SECOND, calFirst, calLast);
		}
	}
	private class FieldHourOfDay extends Field {
		public FieldHourOfDay() {
			super(Calendar.HOUR_OF_DAY);
		}
		@Override
		public void roundLowerFields() {
			round(Calendar.MILLISECOND, calFirst, calLast);
			round(Calendar.SECOND, calFirst, calLast);
			round(Calendar.MINUTE, calFirst, calLast);
		}
	}
	private class FieldDayOfWeek extends Field {
		public FieldDayOfWeek() {
			super(Calendar.DAY_OF_WEEK);
		}
		@Override
		public void roundLowerFields() {
			round(Calendar.MILLISECOND, calFirst, calLast);
			round(Calendar.SECOND, calFirst, calLast);
			round(Calendar.MINUTE, calFirst, calLast);
			round(Calendar.HOUR_OF_DAY, calFirst, calLast);
		}
		/**
		 * Ignores any requested count. It steps one day at a time from calFirst until past
		 * calLast, counting each tick and, with skipWeekends, stepping over weekend days. It then
		 * moves calLast to the first day after the range.
		 */
		@Override
		public void roundToNice() {
			// Adjust ending time to last tick
			GregorianCalendar cal = (GregorianCalendar)calFirst.clone();
			nTicks = 0;
			incr = 1;
			while (!cal.after(calLast)) {
				nTicks++;
				do {
					cal.add(field, incr);
				} while (skipWeekends && !isWeekday(cal));
			}
			calLast.setTime(cal.getTime());
		}
	}
	private class FieldWeekOfYear extends Field {
		public FieldWeekOfYear() {
			super(Calendar.WEEK_OF_YEAR);
		}
		@Override
		public void roundLowerFields() {
			round(Calendar.MILLISECOND, calFirst, calLast);
			round(Calendar.SECOND, calFirst, calLast);
			round(Calendar.MINUTE, calFirst, calLast);
			round(Calendar.HOUR_OF_DAY, calFirst, calLast);
			// Also aligns both ends to the start of a week.
			round(Calendar.WEEK_OF_YEAR, calFirst, calLast);
		}
		@Override
		public void roundToNice() {
			// Adjust ending time to last tick
			GregorianCalendar cal = (GregorianCalendar)calFirst.clone();
			// Counting starts at 1, so nTicks is one more than the week positions from calFirst
			// through calLast; calLast itself is not moved.
			nTicks = 1;
			while (!cal.after(calLast)) {
				nTicks++;
				cal.add(field, 1);
			}
			incr = 1;
		}
	}
	private class FieldMonth extends Field {
		public FieldMonth() {
			super(Calendar.MONTH);
		}
		@Override
		public void roundLowerFields() {
			round(Calendar.MILLISECOND, calFirst, calLast);
			round(Calendar.SECOND, calFirst, calLast);
			round(Calendar.MINUTE, calFirst, calLast);
			round(Calendar.HOUR_OF_DAY, calFirst, calLast);
			round(Calendar.DAY_OF_MONTH, calFirst, calLast);
		}
	}
	private class FieldYear extends Field {
		public FieldYear() {
			super(Calendar.YEAR);
		}
		@Override
		public void roundLowerFields() {
			round(Calendar.MILLISECOND, calFirst, calLast);
			round(Calendar.SECOND, calFirst, calLast);
			round(Calendar.MINUTE, calFirst, calLast);
			round(Calendar.HOUR_OF_DAY, calFirst, calLast);
			round(Calendar.DAY_OF_MONTH, calFirst, calLast);
			// YEAR uses the default roundToNice, which counts from 0 rather than from the year
			// number.
			round(Calendar.MONTH, calFirst, calLast);
		}
	}

	/**
	 * Moves cal1 down to the start of the given field and cal2 up to the next start, unless cal2
	 * is already on one. In the default case cal2 gains the field's actual maximum and then the
	 * field is zeroed. For hours, 10:00 plus 23 hours is 09:00 the next day and becomes 00:00 the
	 * next day, while 00:00 plus 23 hours stays on the same day and returns to 00:00.
	 */
	private void round(int field, 
			GregorianCalendar cal1,
			GregorianCalendar cal2) {
		int i;
		int m;
		switch (field) {
		// cal2 moves one day later and then to the first day of the week it is in.
		case Calendar.WEEK_OF_YEAR:
			i = firstDayOfWeek(cal1);
			cal1.set(Calendar.DAY_OF_WEEK, i);
			cal2.add(Calendar.DAY_OF_WEEK,1);
			cal2.set(Calendar.DAY_OF_WEEK, i);
			break;
		// cal2 moves to the first of the next month unless it is already on the first.
		case Calendar.DAY_OF_MONTH:
			cal1.set(field, 1);
			if (cal2.get(field) > 1)
				cal2.add(Calendar.MONTH, 1);
			cal2.set(field, 1);
			break;
		case Calendar.DAY_OF_WEEK:
			i = firstDayOfWeek(cal1);
			cal1.set(field, i);
			m = cal2.getActualMaximum(field);
			cal2.add(field, m);
			cal2.set(field, i);
			break;
		default:
			cal1.set(field, 0); 
			m = cal2.getActualMaximum(field);
			cal2.add(field, m);
			cal2.set(field, 0);
			break;
		}
	}

	private static boolean isWeekday(GregorianCalendar cal) {
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		return dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY;
	}

	/**
	 * Uses the calendar's own first weekday, replaced by Monday when weekends are skipped and that
	 * day is Saturday or Sunday.
	 */
	private int firstDayOfWeek(GregorianCalendar cal) {
		int first = cal.getFirstDayOfWeek();
		if (skipWeekends && 
			(first == Calendar.SATURDAY || first == Calendar.SUNDAY)) {
			first = Calendar.MONDAY;
		}
		return first;
	}

	/**
	 * calFirst and calLast are the same objects as compute's calMin and calMax, so rounding here
	 * moves compute's start point. setNice rounds the finer fields before roundToNice measures the
	 * span.
	 */
	private abstract class Field {
		public final int field;
		public GregorianCalendar calFirst;
		public GregorianCalendar calLast;
		public Field(int field) {
			this.field = field;
		}
		public void setNice(GregorianCalendar c1, GregorianCalendar c2) {
			calFirst = c1;
			calLast = c2;
			roundLowerFields();
			roundToNice();
		}
		public abstract void roundLowerFields();
		public void roundToNice() {
			// Adjust ending time to last tick
			GregorianCalendar cal = (GregorianCalendar)calFirst.clone();
			int k = 0;
			// k counts whole field steps until calFirst reaches or passes calLast.
			while (cal.before(calLast)) {
				cal.add(field, 1);
				k++;
			}
			// Find nice tick style
			int lowerA = calFirst.get(field);
			int lowerB;
			int upper;
			// Nice works on field values; YEAR uses the span from 0 to k instead of the year
			// number itself.
			if (field != Calendar.YEAR) {
				lowerB = lowerA;
				upper = lowerA + k;
			} else {
				lowerB = 0;
				upper = k;
			}
			// A positive nTicks is a requested count, and Nice is given the number of intervals,
			// one fewer.
			Nice nice = new Nice(lowerB,upper);
			// Check for user specified number of ticks
			if (nTicks > 0) {
				nice.setN(nTicks-1);
			}
			// Save number of ticks
			nTicks = nice.getBestN() + 1;

			// Adjust max date so that incr is rounded up to integer
			double bestA = Math.floor(nice.getBestA());
			// Example: if Nice reports A 0, B 12 and N 6, nTicks becomes 7 and incr is ceil(12/6),
			// which is 2.
			double bestB = Math.floor(nice.getBestB());
			// Divide incr by nTicks - 1 although nTicks is defined as
			// number of nice ticks. It does not include the tick at
			// the end of the range
			incr = (int) Math.ceil((bestB - bestA)/(nTicks-1));
			// Outside YEAR, upper - lowerA equals k, so calLast moves by incr - k from the rounded
			// end; with k 10 and incr 2 it moves back 8 units.
			calLast.add(field, incr - upper + lowerA);
		}
	}

}
