/*
 * Builds an array of tick times, in milliseconds, for a time range. getTicks and getDensity run
 * compute only when the constructor or a setter has marked the state dirty. compute picks a
 * calendar field from the length of the range. The matching inner Field subclass then rounds both
 * end calendars in place and sets nTicks and incr, and compute steps from the rounded start by
 * incr units of that field. The inner classes are non-static and write the outer fields directly,
 * so they act only as steps within one compute call.
 */
package com.telvovio.chart;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

// Find "nice" times for date axes.  The length of the input range
// selects a calendar field; the lower fields are rounded and Nice
// is used to find the increment and number of ticks in that field.
public class NiceDate {

	// -----------------------------------------------------
	// private constants 
	// ------------------------------------------------------

	private static final double SECOND 	= 1000.0;
	private static final double MINUTE 	= 60.0 * SECOND;
	private static final double HOUR 	= 60.0 * MINUTE;
	private static final double DAY 	= 24.0 * HOUR;
	private static final double WEEK 	= 7.0 * DAY;
	/**
	 * A year here is 52 weeks, or 364 days, and it is used only in the range breakpoints.
	 */
	private static final double YEAR 	= 52.0 * WEEK;

	private static final int FIELDS[] = { Calendar.MILLISECOND, Calendar.SECOND, 
	    Calendar.MINUTE,
	    Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, Calendar.MONTH };

	// Range breakpoints and the field used for a range below each one
	private static final double BREAKPOINT[] = { 
		SECOND, MINUTE, HOUR, 2 * DAY, WEEK, 9 * WEEK, YEAR, 
		2.0 * YEAR, 3.0 * YEAR, Double.MAX_VALUE };
	/**
	 * BREAKPOINT_FIELD[i] is the field used when the range is below BREAKPOINT[i]. These two
	 * tables and FIELD_DENSITY each have ten entries and must stay aligned by index. A 3-day
	 * range, for example, is not below 2*DAY but is below WEEK, so it picks DAY_OF_WEEK.
	 */
	private static final int BREAKPOINT_FIELD[] = {
		Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE, 
	    Calendar.HOUR_OF_DAY, Calendar.DAY_OF_WEEK, Calendar.WEEK_OF_YEAR, Calendar.MONTH,
	    Calendar.MONTH, Calendar.MONTH, Calendar.YEAR, };
	/**
	 * These are minor divisions per increment, and the zero entries become density 1 through
	 * roundDensity.
	 */
	private static final int FIELD_DENSITY[] = { 
		5, 6, 6, 6, 7, 0, 0, 0, 0, 12 };

	private double      first;
	private double      last;
	private double[]    ticks;
	private int         incr;
	private int         nTicks;
	private int         requestedTicks;
	private int         density;
	private boolean     skipWeekends;
	private int			autoscaleMinimumTimeInterval = Calendar.MILLISECOND;
    private boolean 	isDirty;
	        
    // -----------------------------------------------------
    // constructors 
    // ------------------------------------------------------
    public NiceDate(double a, double b) {
    	this( a, b, -1);
    }

    public NiceDate(double a, double b, int nLevels) {
		// Put date in order
		// Equal inputs get a one-week span. When both are zero, the span starts one day before the
		// current time.
		if (a == b) {
			if (a == 0) {
				first = System.currentTimeMillis() - DAY;
				last = first + WEEK;
			} else {
				first = a;
				last = first + WEEK;
			}
		} else if (a < b) {
			first = a;
			last = b;
		} else {
			first = b;
			last = a;
		}
		// A count of zero or less, such as the -1 from the two-argument constructor, lets Nice
		// choose the count; a positive count is forced through Nice.setN. The week and day fields
		// ignore it and count their own ticks.
		nTicks = nLevels;
		requestedTicks = nLevels;
		skipWeekends = false;
		isDirty = true;
	}

	// -----------------------------------------------------
	// public methods 
	// ------------------------------------------------------
	public double[] getTicks() {
		if (isDirty) compute();
		return ticks;
	}
	
	public void setSkipWeekends(boolean skip){
		skipWeekends = skip;
		isDirty = true;
	}
	
	public void setAutoscaleMinimumTimeInterval(int v) {
		autoscaleMinimumTimeInterval = v;
		isDirty = true;
	}
	
	public int getDensity() {
		if (isDirty) compute();
		return density;
	}

	// -----------------------------------------------------
	// private methods 
	// ------------------------------------------------------
	private void compute() {
	 	// Restored from the request on each run, because the Field classes overwrite nTicks.
	 	nTicks = requestedTicks;
	 	double range = Math.ceil(last)-Math.floor(first);
	 	// A new GregorianCalendar uses the default time zone and locale, which decide where day
	 	// and week boundaries fall.
	 	GregorianCalendar calFirst = new GregorianCalendar();
	 	GregorianCalendar calLast = new GregorianCalendar();
	 	calFirst.setTime(new Date((long)first));
	 	calLast.setTime(new Date((long)last));

		boolean okToUse = false;
		int field = -1;
		// On the first pass, entries before the one whose field equals
		// autoscaleMinimumTimeInterval are skipped, so the field is never finer than that minimum.
		// If the minimum matches no table field, the first pass finds nothing and the second pass
		// takes the first breakpoint above the range. The last breakpoint is Double.MAX_VALUE, so
		// any finite range finds one.
		while( field < 0 ) {
		 	for( int i = 0; i < BREAKPOINT.length; i++ ) {	
		 		if( autoscaleMinimumTimeInterval == BREAKPOINT_FIELD[i])
		 			okToUse = true;
		 		if( okToUse && range < BREAKPOINT[i] ) {
	    			field = BREAKPOINT_FIELD[i];
	    			setNiceField( field, calFirst, calLast );
	    			// incr has just been set by setNiceField; DAY_OF_WEEK, whose incr is 1, gives
	    			// density 7.
	    			density = roundDensity( FIELD_DENSITY[i]*incr );
		    		break;
		    	}
		 	}	
		 	okToUse = true;
		}	
		
		// Ticks start at the rounded calFirst and advance by incr units of the field. With
		// skipWeekends set on a day axis, each step continues past Saturday and Sunday, so every
		// later tick falls on a weekday.
		ticks = new double[nTicks];
		for( int i=0; i < nTicks; i++ ) {
			ticks[i] = calFirst.getTime().getTime();
			do {
				calFirst.add( field, incr );
			}
			while( skipWeekends && field == Calendar.DAY_OF_WEEK && !isWeekday( calFirst ) );
		}
	}
	
	// Round density to a value of at most 12 by repeatedly dividing
	// by its smallest factor.
	private static int roundDensity(int density) {
		// For example, 26 has smallest factor 2 and becomes 13, then 13 is prime and divides by
		// itself to 1; 24 becomes 12 in one step.
		if (density < 1) return 1;
		while (density > 12) {
			int i = 2;
			while (true) {
				if (density % i == 0) {
					density /= i;
					break;
				}
				i++;
			}
		}
		return density;
	}

	private void setNiceField( int field, GregorianCalendar calFirst, GregorianCalendar calLast ) {
		// Every field in BREAKPOINT_FIELD has a case here, so compute always gets a Field.
		Field f = null;
		switch( field ) {
			case Calendar.MILLISECOND:
				f = new FieldMillisecond();
				break;
			case Calendar.SECOND:
				f = new FieldSecond();
			    break;
			case Calendar.MINUTE:
				f = new FieldMinute();
				break;
			case Calendar.HOUR_OF_DAY:
				f = new FieldHourOfDay();
			    break;
			case Calendar.DAY_OF_WEEK:
				f = new FieldDayOfWeek();
				break;
			case Calendar.WEEK_OF_YEAR:
				f = new FieldWeekOfYear();
				break;
			case Calendar.MONTH:
				f = new FieldMonth();
				break;
			case Calendar.YEAR:
				f = new FieldYear();
				break;
		}
		f.setNice( calFirst, calLast );
	}
	
	private abstract class Field {
		final public int field;
		public GregorianCalendar calFirst;
		public GregorianCalendar calLast;
		
		public Field(int f) {
			field = f;
		}
		
		/**
		 * These are compute's own calendars and are changed in place; the lower fields are rounded
		 * first so that roundToNice counts whole steps of the field.
		 */
		public void setNice(GregorianCalendar calFirst, GregorianCalendar calLast) {
			this.calFirst = calFirst;
			this.calLast = calLast;
			roundLowerFields();
			roundToNice();
		}
		
		public abstract void roundLowerFields();

		public  void roundToNice() {
			// Counts single steps of the field until the copy is no longer before calLast, so
			// March 1 to June 1 in MONTH gives 3.
			GregorianCalendar calFirstCopy = (GregorianCalendar)calFirst.clone();
			int count = 0;
			while (calFirstCopy.before(calLast)) {
				calFirstCopy.add(field, 1);
				count++;
			}
			
			int t0, t1;
			int begin = calFirst.get(field);
			// For YEAR, Nice gets the span 0 to count instead of the year numbers.
			if (field != Calendar.YEAR) {
				t0 = begin;
				t1 = t0 + count;
			} else {
				t0 = 0;
				t1 = count;
			}
			Nice nice = new Nice(t0, t1);
			// A positive request fixes Nice's interval count at nTicks-1, and the tick count is
			// always one more than the interval count.
			if (nTicks > 0) {
				nice.setN(nTicks-1);
			}
			nTicks = nice.getBestN()+1;
			double niceBegin = Math.floor(nice.getBestA());
			double niceEnd = Math.floor(nice.getBestB());
			// The step is the nice span divided by the intervals and rounded up: if Nice gives 0
			// to 10 with 5 intervals, nTicks is 6 and incr is 2. Ticks still start from calFirst;
			// Nice supplies only the step and the count.
			incr = (int)Math.ceil((niceEnd-niceBegin)/(nTicks-1));
			 
			// Make sure that the calLast date is at least as big as the 
			// biggest tick.
			calLast.add(field, incr-t1+begin);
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
			round(Calendar.MONTH, calFirst, calLast);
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
			round(Calendar.WEEK_OF_YEAR, calFirst, calLast);
		}
		@Override
		public void roundToNice() {
			// Counts weeks starting from 1 while the copy is not after calLast, with a step of one
			// week. A span of exactly two weeks between week starts gives 4 ticks.
			GregorianCalendar calCopy = (GregorianCalendar)calFirst.clone();
			nTicks = 1;
			while (!calCopy.after(calLast)) {
				nTicks++;
				calCopy.add(field, 1);
			}
			incr = 1;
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
		@Override
		public void roundToNice() {
			// Makes one tick per day, or per weekday when skipWeekends is set, while the copy is
			// not after calLast. calLast is then moved to the first step past the last tick.
			GregorianCalendar calCopy = (GregorianCalendar)calFirst.clone();
			nTicks = 0;
			incr = 1;
			while (!calCopy.after(calLast)) {
				nTicks++;
				do {
					calCopy.add(field, 1);
				} while(skipWeekends && !isWeekday(calCopy)); 
			}
			calLast.setTime(calCopy.getTime());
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
	
	private class FieldSecond extends Field {
		public FieldSecond() {
			super(Calendar.SECOND);
		}
		@Override
		public void roundLowerFields() {
			round(Calendar.MILLISECOND, calFirst, calLast);
		}
	}
	
	private class FieldMillisecond extends Field {
		public FieldMillisecond() {
			super(Calendar.MILLISECOND);
		}
		@Override
		public void roundLowerFields() {
			;  // nothing
		}
	}
		
	
	/**
	 * Rounds first down and last up at the given field. In the default case, last is pushed
	 * forward by the field's largest value and then zeroed, which lands on the next boundary
	 * unless it already sits on one. At MINUTE, 10:37 becomes 11:36 and then 11:00, while 10:00
	 * stays 10:00.
	 */
	private void round( int type, GregorianCalendar first, GregorianCalendar last ) {
		switch( type ) {
			default:
				first.set( type, 0 );
				last.add( type, last.getActualMaximum( type ) );
				last.set( type, 0 );
				break;
			// Days of the month count from 1, so both ends go to the 1st, and last moves to the
			// next month unless it is already on day 1.
			case Calendar.DAY_OF_MONTH:
				first.set( type, 1 );
				if( last.get( type ) > 1 )
					last.add( Calendar.MONTH, 1 );
				last.set( type, 1 );
				break;
			// Both ends go to the first day of their week as firstDayOfWeek gives it, after last
			// is stepped one day forward.
			case Calendar.WEEK_OF_YEAR:
				int firstDayOfWeek = firstDayOfWeek( first );
				first.set( Calendar.DAY_OF_WEEK, firstDayOfWeek );
				last.add( Calendar.DAY_OF_WEEK, 1 );
				last.set( Calendar.DAY_OF_WEEK, firstDayOfWeek );
				break;
			case Calendar.DAY_OF_WEEK:
				firstDayOfWeek = firstDayOfWeek( first );
				first.set( type, firstDayOfWeek );
				last.add( type, last.getActualMaximum( type ) );
				last.set( type, firstDayOfWeek );
				break;
		}
	}
	
	// If the first day of the week is Saturday or Sunday, 
	// then use Monday as the first day of the week.
	// Used in round().
	private int firstDayOfWeek( GregorianCalendar cal ) {
		int firstDayOfWeek = cal.getFirstDayOfWeek();
		if( skipWeekends == true ) {
			if( firstDayOfWeek == Calendar.SATURDAY || firstDayOfWeek == Calendar.SUNDAY )
				firstDayOfWeek = Calendar.MONDAY;
		}
		return firstDayOfWeek;
	}
	
	private static boolean isWeekday( GregorianCalendar cal ) {
		// Only Saturday and Sunday count as the weekend, whatever the locale.
		int day = cal.get( Calendar.DAY_OF_WEEK );
		return day != Calendar.SATURDAY && day != Calendar.SUNDAY;	
	}
}
