/*
 * Converts between dates and day numbers counted from the fixed instant dayOne, returning -1 for a
 * null date. getDate goes the other way by adding the day count to dayOne. main prints sample
 * conversions.
 */
package com.taldetra.mob.android.scheduler.analytics;

import java.util.Date;
import java.util.TimeZone;

public class StaticDay {

	static final DiffDayCalendar dayOne = new DiffDayCalendar(946702800000L);

	public static int day(Date date) {
		return date == null ? -1 : (int) dayOne.diffDayPeriods(new DiffDayCalendar(date.getTime()));
	}

	public static Date getDate(int dayNumber) {
		// Works on a copy so that add never changes the shared dayOne.
		DiffDayCalendar ret = new DiffDayCalendar(dayOne.getTimeInMillis());
		ret.add(DiffDayCalendar.DAY_OF_MONTH, dayNumber);
		return ret.getTime();
	}
	
	public static Date getDayOne(){
		return dayOne.getTime();
	}
	
	public static TimeZone getTimeZone(){
		return TimeZone.getTimeZone("EST");
	}

	public static void main(String args[]) {
		System.err.println(day(new Date()));
		System.err.println(day(new Date(new Date().getTime() + 40 * 24 * 60 * 60 * 1000l)));
		
		System.err.println(getDate(-36523));
	}

}
