/*
 * Robolectric tests for the scheduler library's support code. They cover the clock-change receiver
 * that shifts stored analytics times, Logger's run log and its display in SchedulerLogActivity,
 * and MetaDataUtils' manifest checks. They also cover HttpUtils requests against the test server,
 * StaticDay's day numbering and the device string from Compatibility. Each test seeds or reads the
 * default shared preferences obtained in setUp.
 */
package com.taldetra.mob.android.scheduler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taldetra.mob.android.scheduler.analytics.HttpUtils;
import com.taldetra.mob.android.scheduler.analytics.StaticDay;
import com.taldetra.mob.android.scheduler.ui.MetaDataUtils;
import com.taldetra.mob.android.scheduler.ui.SchedulerLogActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void s8_clockJumpShiftsInstallAndSessionTimes() {
		long hour = 60 * 60 * 1000L;
		// The stored wall clock is an hour behind now while the stored elapsedRealtime equals now,
		// so the receiver sees the clock jump forward an hour with no time passing.
		prefs.edit().putLong("BootReceiverSchedulerManager.currentTimeMillis", System.currentTimeMillis() - hour)
				.putLong("BootReceiverSchedulerManager.elapsedRealtime", SystemClock.elapsedRealtime())
				.putLong("taldetra.analytics.installts", 1000000L).putLong("taldetra.analytics.sessionts", 2000000L).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();

		// Both analytics times move by that hour, so 1,000,000 becomes 4,600,000, within a
		// one-second tolerance.
		assertEquals(1000000L + hour, prefs.getLong("taldetra.analytics.installts", 0), 1000);
		assertEquals(2000000L + hour, prefs.getLong("taldetra.analytics.sessionts", 0), 1000);
		// The stored wall clock is refreshed to now.
		assertEquals(System.currentTimeMillis(), prefs.getLong("BootReceiverSchedulerManager.currentTimeMillis", 0), 1000);
	}

	@Test
	public void s9_runLogNewestFirstResetAfterThreeWeeksAndShown() {
		// Arguments are task name, start, end, status and the number shown after #; duration is
		// end − start, so 1500 − 1000 = 500 ms.
		Logger.log(app, "first", 1000, 1500, 0, 2);
		Logger.log(app, "second", 2000, 2100, 1, 0);
		List<Logger.Entry> log = Logger.loadLog(app);
		assertEquals(3, log.size()); // a new log starts with its reset line
		assertEquals("second", log.get(0).taskName);
		assertEquals(100, log.get(0).duration);
		assertEquals(1, log.get(0).status);
		assertEquals("first", log.get(1).taskName);
		assertEquals("Log Reset", log.get(2).taskName);

		android.view.ViewGroup content = Robolectric.setupActivity(SchedulerLogActivity.class).findViewById(android.R.id.content);
		String shown = ((TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0)).getText().toString();
		// The activity prints each entry as its name, #number and duration, newest first.
		assertTrue(shown.indexOf("second #0 100 ms") < shown.indexOf("first #2 500 ms"));

		// Backdating the log's creation one second past AUTO_DELETE_TIME makes the next log call
		// start a fresh log.
		prefs.edit().putLong("taldetra-scheduler.created", System.currentTimeMillis() - Logger.AUTO_DELETE_TIME - 1000).commit();
		Logger.log(app, "third", 3000, 3001, 0, 1);
		log = Logger.loadLog(app);
		// Only the new entry and a new reset line remain.
		assertEquals(2, log.size());
		assertEquals("third", log.get(0).taskName);
		assertEquals("Log Reset", log.get(1).taskName);
	}

	@Test
	public void s12_manifestChecksAndMetaData() throws Exception {
		// The test manifest passes all three checks, and a key absent from meta-data yields the
		// given default.
		assertTrue(MetaDataUtils.checkSchedulerPermission(app));
		assertTrue(MetaDataUtils.checkSchedulerReceivers(app));
		assertTrue(MetaDataUtils.checkSchedulerServices(app));
		assertEquals("none", MetaDataUtils.getString(app, "SchedulerPreferenceActivity.notificationTypes", "none"));
		assertTrue(MetaDataUtils.getBoolean(app, "SchedulerPreferenceActivity.show.frequency", true));

		android.content.pm.PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		Bundle metaData = new Bundle();
		metaData.putString("Scheduler.Analytics.apiKey", "key");
		metaData.putBoolean("SchedulerPreferenceActivity.show.frequency", false);
		// The shadow's package info is live, so editing it changes what MetaDataUtils reads.
		info.applicationInfo.metaData = metaData;
		assertEquals("key", MetaDataUtils.getString(app, "Scheduler.Analytics.apiKey", ""));
		assertFalse(MetaDataUtils.getBoolean(app, "SchedulerPreferenceActivity.show.frequency", true));

		// Keeping one receiver, dropping the services and requesting only INTERNET each make the
		// matching check fail.
		info.receivers = new ActivityInfo[] { info.receivers[0] };
		info.services = null;
		info.requestedPermissions = new String[] { "android.permission.INTERNET" };
		assertFalse(MetaDataUtils.checkSchedulerReceivers(app));
		assertFalse(MetaDataUtils.checkSchedulerServices(app));
		assertFalse(MetaDataUtils.checkSchedulerPermission(app));
	}

	@Test
	public void s13_httpGetAndPostWithParametersAndErrors() throws Exception {
		StandInServer server = StandInServer.start();
		// Name-value pairs follow the POST flag, and the server answers with a JSON object holding
		// two images.
		HttpUtils.HttpUtilsResponse get = HttpUtils.http(app, "http://gallery-host.example/?callback=json", false, "method", "search", "term", "nature", "skipped", null);
		assertEquals(200, get.status);
		JSONObject json = get.getJSONObjectResponse();
		assertEquals(2, json.getJSONArray("images").length());

		HttpUtils.HttpUtilsResponse post = HttpUtils.http(app, "app.id", "user-1", true, false, "http://analytics.sdkvendor.example/event", "event", "posted");
		assertEquals("{\"success\":1}", post.getStringResponse());
		Map<String, String> event = null;
		for (Map<String, String> e : server.events()) if ("posted".equals(e.get("event"))) event = e;
		assertEquals("app.id", event.get("appId"));
		assertEquals("user-1", event.get("userId"));
		assertEquals("", event.get("apiKey"));
		assertEquals(HttpUtils.MD5.encode("app.id" + "user-1" + HttpUtils.API_SECRET + event.get("ts")), event.get("securityCode"));

		// A 404 comes back as the status rather than as an exception.
		assertEquals(404, HttpUtils.http(app, "http://images.example/missing", false).status);
		HttpUtils.HttpUtilsResponse refused = HttpUtils.http(app, "http://localhost:9/", false);
		// A refused connection gives status 0, and the stored error surfaces when the body is
		// read.
		assertEquals(0, refused.status);
		try {
			refused.getStringResponse();
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("refused"));
		}
	}

	@Test
	public void s15_dayNumbersCountCalendarDaysInTheStaticZone() throws Exception {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		// Day 0 starts at getDayOne, and days turn over at 05:00 UTC: 04:59 still belongs to the
		// earlier day, and one minute before day 0 starts is day −1.
		assertEquals(0, StaticDay.day(StaticDay.getDayOne()));
		assertEquals(0, StaticDay.day(utc.parse("2000-01-02 04:59")));
		assertEquals(1, StaticDay.day(utc.parse("2000-01-02 05:00")));
		assertEquals(-1, StaticDay.day(utc.parse("2000-01-01 04:59")));
		// A null date gives −1, the same as the day before day 0.
		assertEquals(-1, StaticDay.day(null));
		assertEquals(2, StaticDay.day(utc.parse("2025-03-10 12:00")) - StaticDay.day(utc.parse("2025-03-08 12:00")));
		// getDate returns the 05:00 UTC start of a day number, so noon maps back to that morning.
		assertEquals(utc.parse("2025-03-10 05:00"), StaticDay.getDate(StaticDay.day(utc.parse("2025-03-10 12:00"))));

		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// main prints to System.err, so its output is captured here, and finally restores the
		// stream even if main throws.
		System.setErr(new PrintStream(out, true));
		try {
			StaticDay.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		String[] lines = out.toString().split("\n");
		int today = StaticDay.day(new Date());
		// The first two lines are today's number and today + 40.
		assertEquals(String.valueOf(today), lines[0]);
		assertEquals(String.valueOf(today + 40), lines[1]);
		assertEquals(StaticDay.getDate(-36523).toString(), lines[2]);
	}

	@Test
	public void s16_deviceString() {
		// The −1 limit keeps trailing empty fields, so the count stays at six even when the last
		// fields are blank.
		String[] ua = Compatibility.getInstance().getUa().split("\\|", -1);
		assertEquals(6, ua.length);
		assertEquals(Build.MANUFACTURER, ua[0]);
		assertEquals(Build.MODEL, ua[1]);
		assertEquals("35", ua[5]);
	}
}
