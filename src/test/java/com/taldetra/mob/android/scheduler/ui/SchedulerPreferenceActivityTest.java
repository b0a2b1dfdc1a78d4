/*
 * Drives SchedulerPreferenceActivity under Robolectric as a user would. The activity opens with a
 * cron string and flags as Intent extras, then shows rows for frequency, from time, days of week
 * and a list of times. On a back press it returns the rebuilt cron and settings in its result
 * Intent. The helpers find rows, pick values through the rows' own listeners, answer time pickers
 * and press back, so each test is a series of user steps followed by checks on summaries and
 * returned extras. Application meta-data can hide rows and declare notification types.
 */
package com.taldetra.mob.android.scheduler.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SchedulerPreferenceActivityTest {
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Every open passes the schedule as disabled and names a task class, so the tests can check
	 * that both come back unchanged.
	 */
	SchedulerPreferenceActivity open(String cron) {
		Intent intent = new Intent(app, SchedulerPreferenceActivity.class).putExtra("cron", cron)
				.putExtra("cron.enabled", false).putExtra("task.class", "com.example.Task");
		return Robolectric.buildActivity(SchedulerPreferenceActivity.class, intent).setup().get();
	}

	/** Presses back as the user would; returns the result the activity sets. */
	static Intent back(SchedulerPreferenceActivity activity) {
		// Only the key-down event is sent, so the activity must finish and set its result on that
		// alone.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getResultIntent();
	}

	/** The frequency list (it shares its key with the days row). */
	static ListPreference frequency(SchedulerPreferenceActivity activity) {
		// Index 0 of the screen is the header and index 1 is the category holding the schedule
		// rows. RepeatPreference is also a ListPreference, so the frequency row is picked out by
		// type rather than by key.
		android.preference.PreferenceGroup category = (android.preference.PreferenceGroup) activity.getPreferenceScreen().getPreference(1);
		for (int i = 0; i < category.getPreferenceCount(); i++) {
			Preference p = category.getPreference(i);
			if (p instanceof ListPreference && !(p instanceof RepeatPreference)) return (ListPreference) p;
		}
		return null;
	}

	/** Picks a frequency as the list does: through its change listener. */
	static void choose(SchedulerPreferenceActivity activity, String value) {
		// Calling the listener directly skips the list dialog. The values are the same strings
		// that getValue reports, such as "3h" for a three-hour step.
		frequency(activity).getOnPreferenceChangeListener().onPreferenceChange(frequency(activity), value);
	}

	static void pickTime(int h, int m) {
		// Takes the most recent dialog, so call it right after the click that opened the picker.
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(h, m);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void s10_frequencyFromToAndDaysGoBackAsTheSameCron() {
		// A three-hour step over 9-20 maps to frequency "3h" with a from time of 9:00. While a
		// frequency is set, the times list stays disabled.
		SchedulerPreferenceActivity activity = open("0 9-20/3 * * 0,1,3");
		assertEquals("3h", frequency(activity).getValue());
		assertEquals("Every 3 Hours", frequency(activity).getSummary());
		assertEquals("From 9:00", activity.findPreference("cron.from").getSummary());
		assertEquals("Mon, Wed, Sun", activity.findPreference("cron.daysofweek").getSummary().toString());
		assertFalse(activity.timeListPreference.isEnabled());

		// Days come back in Monday-to-Sunday order, so the input 0,1,3 is returned as 1,3,7.
		Intent result = back(activity);
		assertEquals("0 9-20/3 * * 1,3,7", result.getStringExtra("cron")); // Sunday comes back as 7
		activity.findPreference("cron.daysofweek").performClick(activity.getPreferenceScreen());
		AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
		// populateItems makes the dialog's list build its rows, so the item clicks reach the
		// multi-choice handling.
		shadowOf(days.getListView()).populateItems();
		days.getListView().performItemClick(null, 0, 0); // Monday off
		days.getListView().performItemClick(null, 4, 4); // Friday on
		days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the dialog's handling run before the summary is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Wed, Fri, Sun", activity.findPreference("cron.daysofweek").getSummary().toString());
		assertEquals("0 9-20/3 * * 3,5,7", back(activity).getStringExtra("cron"));
		assertFalse(result.getBooleanExtra("cron.enabled", true));
		assertEquals("com.example.Task", result.getStringExtra("task.class"));
		// Status bar and sound were not passed in, so these are the defaults the activity fills
		// in: status bar on and sound off.
		assertTrue(result.getBooleanExtra("cron.statusBar", false));
		assertFalse(result.getBooleanExtra("cron.sound", true));
	}

	@Test
	public void s10_changingFrequencyFromAndAddingTimes() {
		SchedulerPreferenceActivity activity = open("0 9-20/3 * * *");
		// Choosing 15 minutes and then 7:45 as the from time keeps only the hour: the summary says
		// 7:00, the range starts at 7, and the end hour 20 is kept.
		choose(activity, "15m");
		activity.onPreferenceTreeClick(activity.getPreferenceScreen(), activity.findPreference("cron.from"));
		pickTime(7, 45);
		assertEquals("From 7:00", activity.findPreference("cron.from").getSummary());
		// A day field of "*" is written out as all seven days, 1 to 7.
		assertEquals("*/15 7-20 * * 1,2,3,4,5,6,7", back(activity).getStringExtra("cron"));

		// Two times joined by "|" select the frequency value "s", which enables the times list.
		activity = open("30 7 * * 1-5|0 18 * * 1-5");
		assertEquals("s", frequency(activity).getValue());
		assertTrue(activity.timeListPreference.isEnabled());
		activity.timeListPreference.getOnPreferenceClickListener().onPreferenceClick(activity.timeListPreference);
		// A new time is merged in time order, so 12:05 lands between 7:30 and 18:00. Each time
		// becomes its own sub-pattern with the same days.
		pickTime(12, 5);
		assertEquals("[7:30, 12:05, 18:00] click to add, long click to reset", activity.timeListPreference.getSummary());
		assertEquals("30 7 * * 1,2,3,4,5|5 12 * * 1,2,3,4,5|0 18 * * 1,2,3,4,5", back(activity).getStringExtra("cron"));

		// A long click on the frequency row leaves the times untouched; only the long click on the
		// times row below resets them.
		longClick(activity, frequency(activity));
		assertEquals("[7:30, 12:05, 18:00] click to add, long click to reset", activity.timeListPreference.getSummary());
		longClick(activity, activity.timeListPreference);
		assertEquals("Click to select what time", activity.timeListPreference.getSummary());
		// With the times reset, the result holds a single 9:00 entry on the kept weekdays.
		assertEquals("0 9 * * 1,2,3,4,5", back(activity).getStringExtra("cron"));
	}

	/** Long-clicks the list row that shows the preference, as the user would. */
	static void longClick(SchedulerPreferenceActivity activity, Preference preference) {
		android.widget.ListView list = activity.getListView();
		for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
			// Rows are compared by identity because the adapter hands back the preference objects
			// themselves. The list's own long-click listener is called, as a real long press would
			// do.
			if (list.getAdapter().getItem(pos) == preference) list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		}
	}

	@Test
	public void s10_rowsHiddenThroughMetaData() {
		Bundle metaData = new Bundle();
		metaData.putBoolean("SchedulerPreferenceActivity.show.daysOfWeek", false);
		metaData.putBoolean("SchedulerPreferenceActivity.show.enabledFromTo", false);
		metaData.putString("SchedulerPreferenceActivity.notificationTypes", "news,offers");
		metaData.putString("SchedulerPreferenceActivity.notificationTypes.defaultSettings.news", "statusBar=enabled,sound=enabled");
		// Robolectric's package info can be changed, so the activity reads this meta-data from its
		// application info on the next open. It stays in place for the later opens in this test.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

		SchedulerPreferenceActivity activity = open("0 8-20/2 * * *");
		// Hidden rows are absent, not just disabled, so findPreference returns null. With
		// notification types declared, the single status-bar row gives way to per-type settings,
		// returned as cron.<setting>.<type>.
		assertNull(activity.findPreference("cron.from"));
		assertNull(activity.findPreference("cron.statusBar"));
		Intent result = back(activity);
		assertEquals("0 */2 * * *", result.getStringExtra("cron"));
		// news takes its declared defaults, with sound on. offers has none declared and gets the
		// general defaults: status bar on and sound off.
		assertTrue(result.getBooleanExtra("cron.sound.news", false));
		assertFalse(result.getBooleanExtra("cron.sound.offers", true));
		assertTrue(result.getBooleanExtra("cron.statusBar.offers", false));

		activity = open("0 8-20/2 * * *");
		choose(activity, "5m");
		assertEquals("*/5 * * * *", back(activity).getStringExtra("cron"));

		metaData.putBoolean("SchedulerPreferenceActivity.show.enabledFromTo", true);
		metaData.putBoolean("SchedulerPreferenceActivity.show.frequency", false);
		// With the frequency row hidden, the from row still reads its start hour out of the
		// incoming pattern.
		activity = open("0 7-22 * * *");
		assertEquals("From 7:00", activity.findPreference("cron.from").getSummary());
		assertEquals("0 7-22 * * *", back(activity).getStringExtra("cron")); // the range passed in is kept
	}

	@Test
	public void s11_headerShowsTheSdkDialogWhoseButtonOpensTheVendorPage() {
		// A null cron still builds the screen, and the header is its first row.
		SchedulerPreferenceActivity activity = open(null);
		shadowOf(activity.getListView()).populateItems();
		Preference header = activity.getPreferenceScreen().getPreference(0);
		assertTrue(header instanceof HeaderPreference);
		activity.getListView().performItemClick(null, 0, 0);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The neutral button starts an ACTION_VIEW Intent for a web page. Idling the looper lets
		// the click's handler run before the started activity is read.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://hub.sdkvendor.example/m/sdk?utm_source=app&utm_medium=com.zalvarex.ultrahd&utm_campaign=sdkconfig", page.getDataString());
	}
}
