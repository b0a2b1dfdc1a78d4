/*
 * Holds one parsed cron field as a table of allowed values, plus its text.
 */
package com.taldetra.mob.android.scheduler.cron;

/** One field of a cron: the values it allows, and its own text. */
public class ValueMatcher {
	private final String text;
	private final boolean[] values;

	ValueMatcher(String text, boolean[] values) {
		this.text = text;
		this.values = values;
	}

	public boolean match(int value) {
		// Values outside the table, such as 60 for minutes or -1, return false rather than
		// throwing.
		return value >= 0 && value < values.length && values[value];
	}

	/** The field as written, e.g. "8-20/2", "0" or "*". */
	public String asString() {
		return text;
	}
}
