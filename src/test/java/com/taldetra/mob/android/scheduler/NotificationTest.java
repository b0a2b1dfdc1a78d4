/*
 * Robolectric tests that run ScheduledService directly with TestTask, whose static message list
 * each test fills, and then inspect what the shadow NotificationManager recorded. runTask sends
 * the extras an alarm would carry, runs onHandleIntent on the test thread and returns every
 * notification posted so far. The click and delete intents of a notification are replayed through
 * NotificationClickActivity with open. Analytics events are awaited on the test server that setUp
 * starts.
 */
package com.taldetra.mob.android.scheduler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.taldetra.mob.android.scheduler.analytics.HttpUtils;
import com.taldetra.mob.android.scheduler.ui.SchedulerLogActivity;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	Application app;
	StandInServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = StandInServer.start();
		// TestTask state is static and outlives a test, so it is reset here; status 0 is the
		// outcome that SchedulerTest sees recorded as a success.
		TestTask.status = 0;
		TestTask.messages.clear();
	}

	List<Notification> runTask() {
		Intent work = new Intent(app, ScheduledService.class).putExtra("taskClass", TestTask.class.getName()).putExtra("cron", "0 9 * * *");
		Robolectric.buildService(ScheduledService.class, work).create().get().onHandleIntent(work);
		// The list is cumulative across runs within one test, which is why s2 cancels all
		// notifications before its second batch.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	static Notification find(List<Notification> posted, String ticker) {
		// Matches on ticker text; String.valueOf turns a null ticker into "null" instead of
		// throwing, and only the first match is returned.
		for (Notification n : posted) if (ticker.equals(String.valueOf(n.tickerText))) return n;
		return null;
	}

	@Test
	public void s2_notificationSettingsDecideWhetherAndHowEachShows() {
		TestTask.messages.add(new NotificationMessage("default", "text"));
		Notification byDefault = find(runTask(), "default"); // shown, with the LED and without sound or vibration
		assertEquals(Notification.FLAG_SHOW_LIGHTS, byDefault.flags & Notification.FLAG_SHOW_LIGHTS);
		assertNull(byDefault.sound);
		assertNull(byDefault.vibrate);
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		TestTask.messages.clear();

		// Defaults use keys of the form cron.<setting>, and a type adds .<type>; commit writes
		// synchronously, so the service reads these values.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cron.statusBar", false)
				.putBoolean("cron.statusBar.news", true).putBoolean("cron.sound.news", true).putBoolean("cron.led.news", false).commit();
		TestTask.messages.add(new NotificationMessage("plain", "text"));
		TestTask.messages.add(new NotificationMessage("news", "typed", "Typed", "text", 0));
		// Going by the assertions below, the three flags are sound, vibration and LED, in that
		// order.
		TestTask.messages.add(new NotificationMessage("news", "own", "Own", "text", 0).setNotificationSettings(false, true, true));
		TestTask.messages.add(new NotificationMessage("offers", "offers", "Offers", "text", 0));
		List<Notification> posted = runTask();

		// Four messages go in and two come out: the type-level status-bar switch lets through only
		// the two news messages.
		assertEquals(2, posted.size());
		assertNull(find(posted, "plain")); // the status bar is off by default
		assertNull(find(posted, "offers")); // a type without settings of its own takes the defaults
		Notification typed = find(posted, "typed");
		assertNotNull(typed.sound);
		// The news type turned sound on and the LED off, while vibration stays at the default,
		// off.
		assertEquals(0, typed.flags & Notification.FLAG_SHOW_LIGHTS);
		assertNull(typed.vibrate);
		Notification own = find(posted, "own"); // the message's own settings win over the type's
		assertNull(own.sound);
		assertNotNull(own.vibrate);
		assertEquals(Notification.FLAG_SHOW_LIGHTS, own.flags & Notification.FLAG_SHOW_LIGHTS);
	}

	/** Opens NotificationClickActivity with the intent a notification holds; returns the activity it starts. */
	Intent open(Intent intent) {
		Robolectric.buildActivity(NotificationClickActivity.class, intent).setup();
		// getNextStartedActivity removes the intent from the shadow's queue and returns null when
		// nothing was started.
		return shadowOf(app).getNextStartedActivity();
	}

	static Intent saved(android.app.PendingIntent pending) {
		return shadowOf(pending).getSavedIntent();
	}

	/** Waits for the analytics event to reach the stand-in server. */
	Map<String, String> await(String event, String taskId) throws InterruptedException {
		// Events reach the server asynchronously, so this polls up to 200 times at 50 ms, about
		// ten seconds, before failing.
		for (int i = 0; i < 200; i++) {
			for (Map<String, String> e : server.events()) {
				if (event.equals(e.get("event")) && taskId.equals(e.get("taskId"))) return e;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + event + " event for " + taskId);
	}

	@Test
	public void s5_clickOpensTheUrlOrTheTargetActivityAndDismissIsRecorded() throws Exception {
		Intent browser = open(new Intent(app, NotificationClickActivity.class).putExtra("openBrowser", true).putExtra("url", "http://news.example/1"));
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://news.example/1", browser.getDataString());

		Bundle extras = new Bundle();
		extras.putString("article", "42");
		TestTask.messages.add(new NotificationMessage("news", "click", "Click", "text", 0)
				.setNotificationClickIntentClass(SchedulerLogActivity.class).setNotificationClickIntentBundle(extras));
		Notification posted = find(runTask(), "click");
		Intent target = open(saved(posted.contentIntent));
		assertEquals(SchedulerLogActivity.class.getName(), target.getComponent().getClassName());
		assertEquals("42", target.getStringExtra("article"));
		// The task id joins the forwarded extras, and CLEAR_TOP brings an already open target
		// activity to the top.
		assertEquals("test-task-news", target.getStringExtra("message.task.id"));
		assertTrue((target.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// Replaying the delete intent starts no activity but still records a cleared event.
		assertNull(open(saved(posted.deleteIntent)));
		await("cleared", "test-task-news");
	}

	@Test
	public void s14_createdClickedAndDismissedReachTheAnalyticsServer() throws Exception {
		TestTask.messages.add(new NotificationMessage("tracked", "tracked", "Tracked", "text", 0));
		Notification posted = find(runTask(), "tracked");
		open(saved(posted.contentIntent));
		open(saved(posted.deleteIntent));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		for (String event : new String[] { "created", "clicked", "cleared" }) {
			Map<String, String> e = await(event, "test-task-tracked");
			assertEquals("com.zalvarex.ultrahd", e.get("appId"));
			assertEquals(prefs.getString("taldetra.analytics.userid", null), e.get("userId"));
			assertEquals(securityCode(e), e.get("securityCode"));
		}
		// With nothing stored, the defaults give 0 >= 1 and the check fails, so at least the
		// session time must have been stored.
		assertTrue(prefs.getLong("taldetra.analytics.sessionts", 0) >= prefs.getLong("taldetra.analytics.installts", 1));
	}

	static String securityCode(Map<String, String> e) {
		// Recomputes the code as the MD5 of appId, userId, API_SECRET and ts joined in that order.
		return HttpUtils.MD5.encode(e.get("appId") + e.get("userId") + HttpUtils.API_SECRET + e.get("ts"));
	}
}
