/*
 * Checks how SchedulingPattern parses cron patterns and computes the next run. A pattern has five
 * space-separated fields: minute, hour, day of month, month and day of week. Several patterns may
 * be joined by "|", and each field of each sub-pattern becomes one ValueMatcher in the pattern's
 * per-field lists. The helpers turn readable UTC times into epoch milliseconds and format next()'s
 * result back with a weekday, so expectations read as wall-clock minutes.
 */
package com.taldetra.mob.android.scheduler.cron;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class SchedulingPatternTest {
	static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * Parses in UTC, so the instant returned does not depend on the JVM's default zone.
	 */
	static long at(String time) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(UTC);
		return f.parse(time).getTime();
	}

	static String next(String pattern, String from) throws Exception {
		// Locale.US fixes the English weekday abbreviations that the expected strings use.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm EEE", java.util.Locale.US);
		f.setTimeZone(UTC);
		return f.format(new Date(new SchedulingPattern(pattern).next(at(from), UTC)));
	}

	@Test
	public void fieldsTakeListsRangesAndSteps() {
		SchedulingPattern p = new SchedulingPattern("0,30 8-20/2 * * 1-5");
		// Each matcher list holds one entry per "|"-separated sub-pattern; a single pattern uses
		// index 0.
		ValueMatcher minute = p.minuteMatchers.get(0), hour = p.hourMatchers.get(0), day = p.dayOfWeekMatchers.get(0);
		assertTrue(minute.match(0) && minute.match(30) && !minute.match(15));
		// 8-20/2 keeps only 8, 10, ... 20: 9 is off the step, and 22 and 6 fall outside the range.
		assertTrue(hour.match(8) && hour.match(20) && !hour.match(9) && !hour.match(22) && !hour.match(6));
		assertTrue(day.match(1) && day.match(5) && !day.match(6) && !day.match(0));
		assertEquals("8-20/2", hour.asString());
		assertEquals("0,30", minute.asString());
		assertEquals("0,30 8-20/2 * * 1-5", p.toString());

		ValueMatcher quarter = new SchedulingPattern("*/15 * * * *").minuteMatchers.get(0);
		assertTrue(quarter.match(45) && !quarter.match(50));
		assertEquals("*", new SchedulingPattern("*/15 * * * *").hourMatchers.get(0).asString());
		// A single start with a step counts upward from it: 5/20 gives 5, 25 and 45, so 0 does not
		// match.
		ValueMatcher from = new SchedulingPattern("5/20 * * * *").minuteMatchers.get(0);
		assertTrue(from.match(5) && from.match(45) && !from.match(0));
	}

	@Test
	public void subPatternsJoinedByBarEachHaveTheirMatchers() {
		SchedulingPattern p = new SchedulingPattern("30 7 * * *|0 18 * * 6,7");
		assertEquals(2, p.hourMatchers.size());
		assertEquals("7", p.hourMatchers.get(0).asString());
		assertEquals("0", p.minuteMatchers.get(1).asString());
		assertEquals("6,7", p.dayOfWeekMatchers.get(1).asString());
	}

	@Test
	public void sundayIsBothZeroAndSeven() {
		assertTrue(new SchedulingPattern("0 9 * * 7").dayOfWeekMatchers.get(0).match(0));
		assertTrue(new SchedulingPattern("0 9 * * 0").dayOfWeekMatchers.get(0).match(7));
		assertFalse(new SchedulingPattern("0 9 * * 1-6").dayOfWeekMatchers.get(0).match(0));
	}

	@Test
	public void malformedPatternsAreRefused() {
		// Each entry breaks one rule: hour 25, a non-number, only four fields, step 0, a range
		// that runs backwards, day of week 8, day of month 0, and two steps.
		for (String bad : new String[] { "0 25 * * *", "x * * * *", "0 9 * *", "*/0 * * * *", "0 20-8 * * *", "0 9 * * 8", "0 9 0 * *", "1/2/3 * * * *" }) {
			try {
				new SchedulingPattern(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void nextIsTheFirstMatchingMinuteAfterTheTime() throws Exception {
		// next always moves strictly past the given time to a whole minute: from 10:59:30 it gives
		// 11:00, and from exactly 10:00:00 it skips that minute and also gives 11:00.
		assertEquals("2025-01-15 11:00 Wed", next("0 * * * *", "2025-01-15 10:59:30"));
		assertEquals("2025-01-15 11:00 Wed", next("0 * * * *", "2025-01-15 10:00:00"));
		assertEquals("2025-01-16 07:30 Thu", next("30 7 * * *", "2025-01-15 23:50:00"));
		// Day, month and year boundaries roll over, and a 29 February pattern waits for the next
		// leap year.
		assertEquals("2025-02-01 00:00 Sat", next("0 0 1 * *", "2025-01-31 23:59:00"));
		assertEquals("2026-01-01 06:00 Thu", next("0 6 * * *", "2025-12-31 06:00:00"));
		assertEquals("2025-01-15 18:00 Wed", next("30 7 * * *|0 18 * * *", "2025-01-15 08:00:00"));
		assertEquals("2025-01-19 09:00 Sun", next("0 9 * * 7", "2025-01-15 08:00:00"));
		assertEquals("2025-01-15 10:45 Wed", next("*/15 8-20 * * *", "2025-01-15 10:31:00"));
		assertEquals("2025-01-16 08:00 Thu", next("*/15 8-20 * * *", "2025-01-15 20:45:00"));
		assertEquals("2028-02-29 12:00 Tue", next("0 12 29 2 *", "2025-03-01 00:00:00"));
		// A date that never occurs, 31 February, makes next return -1.
		assertEquals(-1, new SchedulingPattern("0 0 31 2 *").next(at("2025-01-01 00:00:00"), UTC));
	}

	@Test
	public void nextFollowsTheLocalTimeAcrossADaylightSavingChange() throws Exception {
		// The zone passed to next decides which wall clock the fields are read in, so the same
		// local 9:00 maps to a different UTC hour after the change.
		TimeZone rome = TimeZone.getTimeZone("Europe/Rome");
		// 2025-03-30: clocks go from 02:00 to 03:00 in Rome; 9:00 local is 07:00 UTC after it
		assertEquals(at("2025-03-30 07:00:00"), new SchedulingPattern("0 9 * * *").next(at("2025-03-29 09:00:00"), rome));
	}
}
