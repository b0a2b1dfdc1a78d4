/*
 * Robolectric tests for scheduling. SchedulerManager turns a cron line into a shadow AlarmManager
 * alarm, fire replays that alarm the way the device would, and ScheduledService then runs the
 * task, logs it and sets either the next alarm or a retry. Expected times come from nextAt, which
 * models only daily "m h * * *" lines, under the time zone fixed in setUp. Other tests drive the
 * service directly through run, and reach the network and boot receivers by broadcasting and
 * idling the main looper.
 */
package com.taldetra.mob.android.scheduler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.os.Looper;


import com.taldetra.mob.android.scheduler.task.RssReaderTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
	Application app;
	ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Pinning the default zone makes cron hours and nextAt agree on any host; the change stays
		// in effect for the rest of the JVM.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
	}

	static long nextAt(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// An exact match with now also moves to the next day. Example: at 11:00 nextAt(10, 30)
		// gives tomorrow at 10:30, and at 10:00 it gives today's.
		if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	/** Fires the alarm as the device would and runs the service it starts; returns the service's intent. */
	Intent fire(ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		// Idling the main looper lets whatever the alarm triggers run; the shadow only records the
		// service start, so the service is run by hand below.
		shadowOf(Looper.getMainLooper()).idle();
		Intent work = shadowOf(app).getNextStartedService();
		assertEquals(ScheduledService.class.getName(), work.getComponent().getClassName());
		Robolectric.buildService(ScheduledService.class, work).create().get().onHandleIntent(work);
		return work;
	}

	@Test
	public void s1_registeredTaskRunsAtItsCronTimeAndIsSetAgain() throws Exception {
		File feed = File.createTempFile("feed", ".xml");
		Files.write(feed.toPath(), ("<rss version=\"2.0\"><channel><title>News</title><link>http://news.example/</link>"
				+ "<item><title>Second</title><link>http://news.example/2</link><guid>2</guid></item>"
				+ "<item><title>First</title><link>http://news.example/1</link><guid>1</guid></item>"
				+ "</channel></rss>").getBytes("UTF-8"));
		RssReaderTask.setRssUrl(app, feed.toURI().toString());

		SchedulerManager.getInstance().scheduleNext(app, new ScheduledTask(RssReaderTask.class.getName(), "30 10 * * *", true), 0);
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(nextAt(10, 30), alarm.triggerAtTime);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

		Intent work = fire(alarm);
		assertEquals("30 10 * * *", work.getStringExtra("cron"));
		assertEquals(0, work.getIntExtra("retryCount", -1));

		List<Logger.Entry> log = Logger.loadLog(app);
		assertEquals("rss-reader", log.get(0).taskName);
		assertEquals(1, log.get(0).num);
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("News - 2 new", shadowOf(posted.get(0)).getContentTitle());
		// One alarm remains after the run, because the next cron alarm takes the fired one's
		// place. Since it fired before 10:30, the same instant is chosen again.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(nextAt(10, 30), alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	static final String TEST_TASK = TestTask.class.getName();

	/** Runs the test task through the service with the extras an alarm carries; returns the time before the run. */
	long run(int retryCount) {
		Intent work = new Intent(app, ScheduledService.class).putExtra("taskClass", TEST_TASK)
				.putExtra("cron", "0 9 * * *").putExtra("retryCount", retryCount);
		// The time taken before the run bounds the retry trigger from below in assertRetry.
		long before = System.currentTimeMillis();
		Robolectric.buildService(ScheduledService.class, work).create().get().onHandleIntent(work);
		return before;
	}

	void assertRetry(long before, long delay, int retryCount) {
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Accepts any trigger between before + delay and now + delay, since the run itself takes
		// time.
		assertTrue(alarm.triggerAtTime >= before + delay && alarm.triggerAtTime <= System.currentTimeMillis() + delay);
		assertEquals(retryCount, shadowOf(alarm.operation).getSavedIntent().getIntExtra("retryCount", -1));
		// A single alarm shows that the retry took the place of the cron alarm.
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	long stored(String key) {
		// Keys are TASK_KEY, then the task class, then a suffix; 0 means the key was never
		// written.
		return PreferenceManager.getDefaultSharedPreferences(app).getLong(SchedulerManager.TASK_KEY + TEST_TASK + key, 0);
	}

	@Test
	public void s3_retryPolicies() throws Exception {
		SchedulerManager.getInstance().scheduleNext(app, new ScheduledTask(TEST_TASK, "0 9 * * *", true), 0);
		// Status 1 makes every run below fail until it is set back to 0.
		TestTask.status = 1;

		TestTask.retry = TaskResult.RetryPolicy.WAIT_FIX;
		// A fixed wait is five minutes and resets retryCount to 0, whatever count came in.
		assertRetry(run(3), 5 * 60 * 1000L, 0);

		TestTask.retry = TaskResult.RetryPolicy.WAIT_EXPONENTIAL;
		long before = System.currentTimeMillis();
		// The fixed-wait alarm carries retryCount 0, so this run waits 60 s × 2^0 = 1 minute.
		fire(alarms.peekNextScheduledAlarm());
		assertRetry(before, 60 * 1000L, 1);
		before = System.currentTimeMillis();
		fire(alarms.peekNextScheduledAlarm()); // the retry alarm carries retryCount 1: the delay doubles
		assertRetry(before, 2 * 60 * 1000L, 2);
		// Count 20 would mean 60 s × 2^20, about 728 days, so the delay is capped at
		// MAX_RETRY_DELAY_MILLIS while the count still rises to 21.
		assertRetry(run(20), ScheduledService.MAX_RETRY_DELAY_MILLIS, 21);
		// None of the waiting retries wrote lastError.
		assertEquals(0, stored(".lastError"));

		TestTask.retry = TaskResult.RetryPolicy.CONTINUE_NO_RETRY;
		before = run(5);
		// Giving up on the retry records lastError and returns to the 9:00 cron with retryCount 0.
		assertTrue(stored(".lastError") >= before);
		assertEquals(nextAt(9, 0), alarms.peekNextScheduledAlarm().triggerAtTime);
		assertEquals(0, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("retryCount", -1));

		TestTask.retry = TaskResult.RetryPolicy.ABORT;
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Cancelling first means an empty alarm list below proves the ABORT run scheduled nothing
		// and left lastError as it was.
		am.cancel(alarms.peekNextScheduledAlarm().operation);
		long lastError = stored(".lastError");
		run(0);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(lastError, stored(".lastError"));

		TestTask.status = 0;
		before = run(0);
		assertTrue(stored(".lastOk") >= before);
		// A successful run records lastOk and schedules the cron again, even after ABORT.
		assertEquals(nextAt(9, 0), alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	void setNetwork(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each network type is given a connected or disconnected state, and the broadcast plus
		// idle then runs the connectivity receiver synchronously.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(mobile ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void s6_knownNetworkPutsARetryingTaskBackOnItsCron() {
		SchedulerManager.getInstance().scheduleNext(app, new ScheduledTask(TEST_TASK, "0 9 * * *", true), 0);
		// The retry, 12 attempts in at the maximum delay, replaces the 9:00 alarm.
		SchedulerManager.getInstance().scheduleRetry(app, TEST_TASK, "0 9 * * *", ScheduledService.MAX_RETRY_DELAY_MILLIS, 12);
		long retryAt = alarms.peekNextScheduledAlarm().triggerAtTime;

		setNetwork(false, false);
		assertEquals("unknown", PreferenceManager.getDefaultSharedPreferences(app).getString("app_network_state", null));
		// With neither network, the state reads unknown and the retry keeps its time.
		assertEquals(retryAt, alarms.peekNextScheduledAlarm().triggerAtTime);

		setNetwork(true, false);
		assertEquals("wifi", PreferenceManager.getDefaultSharedPreferences(app).getString("app_network_state", null));
		assertEquals(1, alarms.getScheduledAlarms().size());
		// Wifi puts the retrying task back on its 9:00 cron, replacing the retry alarm.
		assertEquals(nextAt(9, 0), alarms.peekNextScheduledAlarm().triggerAtTime);

		setNetwork(false, true);
		assertEquals("local", PreferenceManager.getDefaultSharedPreferences(app).getString("app_network_state", null));
	}

	@Test
	public void s7_bootSetsEveryStoredTaskAgain() {
		SchedulerManager.getInstance().scheduleNext(app, new ScheduledTask(TEST_TASK, "0 9 * * *", true), 0);
		try {
			// Hour 25 is outside 0–23, so the call throws and stores nothing, as loadTask
			// confirms.
			SchedulerManager.getInstance().scheduleNext(app, new ScheduledTask("com.example.Refused", "0 25 * * *", true), 0);
			fail("hour 25 is refused");
		} catch (IllegalArgumentException expected) {
		}
		assertNull(SchedulerManager.getInstance().loadTask(app, "com.example.Refused"));
		SchedulerManager.getInstance().scheduleNext(app, new ScheduledTask(RssReaderTask.class.getName(), "15 18 * * 1-5", true), 0);
		SchedulerManager.getInstance().scheduleNext(app, new ScheduledTask("com.example.Disabled", "0 * * * *", false), 0);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Clearing every alarm leaves the stored tasks as the only source for the boot receiver.
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) am.cancel(alarm.operation); // alarms do not survive a reboot
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		// Two alarms are set, for the test task and the RSS task; the refused task and the
		// disabled one get none.
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertEquals(nextAt(9, 0), alarms.peekNextScheduledAlarm().triggerAtTime);
		// The boot receiver stores elapsedRealtime, one half of the pair that SdkTest s8 uses to
		// detect a clock change.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("BootReceiverSchedulerManager.elapsedRealtime"));
	}
}
