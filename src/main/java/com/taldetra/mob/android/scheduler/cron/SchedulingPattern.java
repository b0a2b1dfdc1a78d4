/*
 * Parses a cron string into parallel lists of per-field matchers, one entry per "|"-separated
 * sub-pattern, and works out when the pattern next fires. Each field becomes a boolean table
 * indexed by value. next walks forward from the following minute and uses matchLevel to skip a
 * whole day or hour when nothing inside it can match.
 */
package com.taldetra.mob.android.scheduler.cron;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * One or more crons (minute hour day-of-month month day-of-week) joined by "|". A field takes
 * "*", numbers, ranges "a-b", steps "/n" and lists "a,b"; in the day of week 0 and 7 are Sunday.
 */
public class SchedulingPattern {
	/**
	 * Search horizon: a cron that never matches, such as "0 0 31 2 *", returns -1 instead of
	 * looping forever.
	 */
	private static final long EIGHT_YEARS = 8L * 366 * 24 * 60 * 60 * 1000;

	private final String asString;
	/**
	 * Index i of every list belongs to the same sub-pattern.
	 */
	public final List<ValueMatcher> minuteMatchers = new ArrayList<ValueMatcher>();
	public final List<ValueMatcher> hourMatchers = new ArrayList<ValueMatcher>();
	final List<ValueMatcher> dayOfMonthMatchers = new ArrayList<ValueMatcher>();
	final List<ValueMatcher> monthMatchers = new ArrayList<ValueMatcher>();
	public final List<ValueMatcher> dayOfWeekMatchers = new ArrayList<ValueMatcher>();

	public SchedulingPattern(String pattern) {
		asString = pattern;
		for (String cron : pattern.split("\\|")) {
			// Fields are split on any run of whitespace, so "0  8 * * *" is accepted.
			String[] fields = cron.trim().split("\\s+");
			if (fields.length != 5) {
				throw new IllegalArgumentException("Invalid cron [" + cron + "]: five fields expected");
			}
			minuteMatchers.add(matcher(fields[0], 0, 59));
			hourMatchers.add(matcher(fields[1], 0, 23));
			dayOfMonthMatchers.add(matcher(fields[2], 1, 31));
			monthMatchers.add(matcher(fields[3], 1, 12));
			ValueMatcher dayOfWeek = matcher(fields[4], 0, 7);
			// Sunday may be written as 0 or 7, and both slots are set whenever either is, so "5-7"
			// covers Friday, Saturday and Sunday.
			boolean sunday = dayOfWeek.match(0) || dayOfWeek.match(7);
			boolean[] days = new boolean[8];
			for (int d = 0; d < 8; d++) days[d] = dayOfWeek.match(d) || (sunday && (d == 0 || d == 7));
			dayOfWeekMatchers.add(new ValueMatcher(fields[4], days));
		}
	}

	private static ValueMatcher matcher(String field, int min, int max) {
		// The table has max+1 slots, so indexes below min always stay false.
		boolean[] values = new boolean[max + 1];
		try {
			for (String part : field.split(",")) {
				// The -1 limit keeps empty parts, so "5/" yields an empty step that fails to
				// parse.
				String[] rangeStep = part.split("/", -1);
				int step = rangeStep.length == 2 ? Integer.parseInt(rangeStep[1]) : 1;
				String range = rangeStep[0];
				int from = min, to = max;
				if (!"*".equals(range)) {
					int dash = range.indexOf('-');
					from = Integer.parseInt(dash < 0 ? range : range.substring(0, dash));
					// A bare number with a step runs up to the maximum, so in minutes "5/15" gives
					// 5, 20, 35, 50; without a step it is a single value.
					to = dash >= 0 ? Integer.parseInt(range.substring(dash + 1)) : (rangeStep.length == 2 ? max : from);
				}
				// Also refuses "a/b/c", steps below 1 and reversed ranges such as "20-8".
				if (rangeStep.length > 2 || step < 1 || from < min || to > max || from > to) {
					throw new IllegalArgumentException("out of range");
				}
				// In hours, "8-20/2" marks 8, 10, …, 20.
				for (int v = from; v <= to; v += step) values[v] = true;
			}
		} catch (RuntimeException ex) {
			// NumberFormatException and the range check both surface as IllegalArgumentException
			// naming the field.
			throw new IllegalArgumentException("Invalid cron field [" + field + "]", ex);
		}
		return new ValueMatcher(field, values);
	}

	/** The first whole minute after millis that any sub-pattern matches in the zone, or -1 if none within eight years. */
	public long next(long millis, TimeZone zone) {
		Calendar c = Calendar.getInstance(zone);
		c.setTimeInMillis(millis);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Starts at the next whole minute strictly after millis, so from exactly 10:00:00 the
		// earliest result is 10:01.
		c.add(Calendar.MINUTE, 1);
		while (c.getTimeInMillis() - millis < EIGHT_YEARS) {
			// Example for "0 8-20/2 * * *" from 20:30: 20:31 is level 2 and steps minute by minute
			// to 21:00, which is level 1. It then jumps hour by hour to 08:00 the next day, which
			// matches.
			int level = matchLevel(c);
			if (level == 3) return c.getTimeInMillis();
			if (level == 0) { // no sub-pattern takes this day
				c.add(Calendar.DAY_OF_MONTH, 1);
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
			} else if (level == 1) { // the day matches, the hour does not
				c.add(Calendar.HOUR_OF_DAY, 1);
				c.set(Calendar.MINUTE, 0);
			} else {
				c.add(Calendar.MINUTE, 1);
			}
		}
		return -1;
	}

	/** 3 when a sub-pattern matches the minute, 2 when one matches its hour, 1 its day, else 0. */
	private int matchLevel(Calendar c) {
		int level = 0;
		for (int i = 0; i < minuteMatchers.size(); i++) {
			// Month, day of month and day of week must all match. Calendar months start at 0 and
			// its days of week count Sunday as 1, hence the shifts.
			if (!monthMatchers.get(i).match(c.get(Calendar.MONTH) + 1)
					|| !dayOfMonthMatchers.get(i).match(c.get(Calendar.DAY_OF_MONTH))
					|| !dayOfWeekMatchers.get(i).match(c.get(Calendar.DAY_OF_WEEK) - 1)) {
				continue;
			}
			if (!hourMatchers.get(i).match(c.get(Calendar.HOUR_OF_DAY))) {
				level = Math.max(level, 1);
			} else if (!minuteMatchers.get(i).match(c.get(Calendar.MINUTE))) {
				level = Math.max(level, 2);
			} else {
				// A full match in any sub-pattern ends the search; otherwise the highest partial
				// level wins, so a sub-pattern that matches the hour stops that hour from being
				// skipped.
				return 3;
			}
		}
		return level;
	}

	@Override
	public String toString() {
		return asString;
	}
}
