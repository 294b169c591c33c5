package com.telvovio.chart;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * TransformDate maps dates to normalized coordinates, skipping weekends.
 */
public class TransformDate implements Transform {
    private static final long DAY = 24*60*60*1000;
    private int[] map;
    private long timeStart;
    private double lastDay;
    
    public void setupMapping(Axis1D axis) {
        double[] window = axis.getWindow();
        timeStart = Math.round(window[0]);
        long l = Math.round(window[1]);
        // The window is in milliseconds, and the range covers n calendar days, both ends included.
        int n = (int) ((l - timeStart)/DAY) + 1;
        map = new int[n];
        int i = 0;
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(new Date(timeStart));
        for (int ii=0; ii<n; ii++) {
            // map[ii] is a weekday count. Saturday gets Monday's value and Sunday gets Friday's,
            // so weekends collapse to no width. Fri=4 gives Sat=5, Sun=4, Mon=5.
            map[ii] = i;
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            if (day == Calendar.SUNDAY) {
                if (i > 0)
                    map[ii]--;
            } else if (day == Calendar.SATURDAY)
                ; // Saturday does not advance the weekday count
            else
                i++;
            // Adding to DAY_OF_WEEK moves the calendar forward one day in the default time zone.
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }
        lastDay = map[map.length-1];
    }
    
    public double mapUnitToUser(double u) {
        u *= lastDay;
        GregorianCalendar calendar = new GregorianCalendar();
        for (int i=map.length-1; i>=0; i--) {
            calendar.setTime(new Date(timeStart));
            calendar.add(Calendar.DAY_OF_WEEK, i);
            if (Math.abs(map[i]-u) <= 0.5 && isWeekday(calendar))
                return timeStart + DAY*i;
        }
        
        return timeStart;
    }
    
    public double mapUserToUnit(double t) {
        double f = (t-timeStart)/DAY;
        int i = (int) f;
        f -= i;
        double u;
        // Times before the start clamp to 0 and times at or past the last day clamp to 1. Between
        // days, u is linear between adjacent map entries.
        if (i < 0)
            u = 0.0;
        else if (i >= map.length-1)
            u = 1.0;
        else if (f == 0.0)
            u = map[i]/lastDay;
        else
            u = ((1.0-f)*map[i] + f*map[i+1])/lastDay;
        return u;
    }
    
    public boolean isWeekday(GregorianCalendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        return (day != Calendar.SATURDAY && day != Calendar.SUNDAY);
    }
}
