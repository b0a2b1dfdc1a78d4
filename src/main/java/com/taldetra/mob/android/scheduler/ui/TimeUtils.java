/*
 * Formats an hour and minute for display, padding only the minute.
 */
package com.taldetra.mob.android.scheduler.ui;

public class TimeUtils {

	/** A time of day as shown in the summaries, e.g. "9:05". */
	public static String formatTime(int h, int m) {
		return h + ":" + (m < 10 ? "0" : "") + m;
	}
}
