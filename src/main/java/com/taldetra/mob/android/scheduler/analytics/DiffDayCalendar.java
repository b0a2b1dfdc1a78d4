/*
 * Counts whole calendar days between two instants in StaticDay's zone by comparing local day
 * numbers rather than elapsed time.
 */
package com.taldetra.mob.android.scheduler.analytics;

import java.util.GregorianCalendar;

/** A calendar in StaticDay's time zone that counts whole calendar days between two dates. */
public class DiffDayCalendar extends GregorianCalendar {
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	public DiffDayCalendar(long millis) {
		super(StaticDay.getTimeZone());
		setTimeInMillis(millis);
	}

	/** Calendar days from this date to the other one's: 0 on the same day, negative before it. */
	public long diffDayPeriods(DiffDayCalendar other) {
		return other.localDay() - localDay();
	}

	private long localDay() {
		// Shifts UTC millis by the zone and daylight offsets at this instant; floorDiv keeps
		// instants before 1970 on the right day. Example in UTC+2: 23:30 and 00:30 local time are
		// one hour apart but give day numbers differing by 1.
		return Math.floorDiv(getTimeInMillis() + get(ZONE_OFFSET) + get(DST_OFFSET), DAY_MILLIS);
	}
}
