/*
 * A ListPreference whose dialog is replaced by a multi-choice list of weekdays. Checking rows
 * edits a pending copy, newDaysOfWeek. OK copies it into daysOfWeek and rebuilds the summary,
 * while Cancel copies the committed bits back. Both copies use the same index order, 0 Monday to 6
 * Sunday, which matches the dialog rows.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/** Picks days of the week, Monday to Sunday, in a multi-choice dialog; the summary names them. */
public class RepeatPreference extends ListPreference {
	/**
	 * Maps row index to Calendar's constants, so row 0 is Monday even though Calendar counts
	 * Sunday as 1.
	 */
	private static final int[] DAYS = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
			Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };

	private final String[] shortNames = new String[7];
	private final DaysOfWeek daysOfWeek = new DaysOfWeek(0);
	private final DaysOfWeek newDaysOfWeek = new DaysOfWeek(0);

	public RepeatPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		DateFormatSymbols symbols = new DateFormatSymbols();
		String[] names = new String[7];
		for (int i = 0; i < 7; i++) {
			// DateFormatSymbols arrays are indexed by Calendar day constants, with slot 0 empty,
			// and use the default locale.
			names[i] = symbols.getWeekdays()[DAYS[i]];
			shortNames[i] = symbols.getShortWeekdays()[DAYS[i]];
		}
		setEntries(names);
		// Entries and values are both the day names; the dialog's selection is kept in the bit
		// fields.
		setEntryValues(names);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Rows start checked from the committed bits, and which is both the row index and the bit
		// number.
		builder.setMultiChoiceItems(getEntries(), daysOfWeek.getBooleanArray(),
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						newDaysOfWeek.set(which, isChecked);
					}
				});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			setDaysOfWeek(newDaysOfWeek);
		} else {
			// Copies the int back, dropping any checks made since the dialog opened.
			newDaysOfWeek.days = daysOfWeek.days;
		}
	}

	public void setDaysOfWeek(DaysOfWeek dow) {
		// Only the int is copied, so later changes to dow do not reach this preference.
		daysOfWeek.days = dow.days;
		newDaysOfWeek.days = dow.days;
		StringBuilder summary = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			if (dow.isSet(i)) summary.append(summary.length() > 0 ? ", " : "").append(shortNames[i]);
		}
		// 0x7f means all seven bits set. Example: bits 0 and 2 give "Mon, Wed" in English, and no
		// bits give "Never".
		setSummary(dow.days == 0x7f ? "Every day" : summary.length() == 0 ? "Never" : summary.toString());
	}

	public DaysOfWeek getDaysOfWeek() {
		// Returns the live object, so changes made through it bypass the summary.
		return daysOfWeek;
	}

	/** Days as bits, 0 Monday to 6 Sunday. */
	public static class DaysOfWeek {
		int days;

		public DaysOfWeek(int days) {
			this.days = days;
		}

		public void set(int day, boolean set) {
			// Example: from 0, set(3, true) gives 8, which is Thursday, and set(3, false) clears
			// it again.
			days = set ? days | (1 << day) : days & ~(1 << day);
		}

		boolean isSet(int day) {
			return (days & (1 << day)) != 0;
		}

		public boolean[] getBooleanArray() {
			boolean[] array = new boolean[7];
			for (int i = 0; i < 7; i++) array[i] = isSet(i);
			return array;
		}
	}
}
