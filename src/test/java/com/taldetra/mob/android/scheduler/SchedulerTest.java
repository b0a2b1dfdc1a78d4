package com.taldetra.mob.android.scheduler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
	Application app;
	ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
	}

	static long nextAt(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	/** Fires the alarm as the device would and runs the service it starts; returns the service's intent. */
	Intent fire(ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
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
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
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
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(nextAt(10, 30), alarms.getNextScheduledAlarm().triggerAtTime);
	}
}
