/*
 * Each notification event updates the stored user id, install time and session time, makes sure a
 * clock reference exists, and then posts the event on a new background thread. The three public
 * hooks differ only in the event name they pass to track.
 */
package com.taldetra.mob.android.scheduler.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;
import java.util.UUID;

/**
 * Records notification events: keeps the install and session times that TimeChangeReceiver
 * adjusts, and sends each event with its task id to the analytics server off the main thread.
 */
public class AnalyticsManager {
	/**
	 * Endpoint each event is posted to.
	 */
	static final String EVENT_URL = "http://analytics.sdkvendor.example/event";
	static final String INSTALL_TS = "taldetra.analytics.installts";
	static final String SESSION_TS = "taldetra.analytics.sessionts";
	static final String USER_ID = "taldetra.analytics.userid";

	/** Saves the clock reference a clock jump is measured against; without overwrite only when none is kept. */
	public static void saveTimeInfoInPreferences(Context ctx, boolean overwrite) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The pair of wall-clock time and time since boot lets a later comparison tell a clock
		// change from time passing; without overwrite, an existing pair is kept.
		if (overwrite || !prefs.contains("BootReceiverSchedulerManager.currentTimeMillis")) {
			prefs.edit().putLong("BootReceiverSchedulerManager.currentTimeMillis", System.currentTimeMillis())
				.putLong("BootReceiverSchedulerManager.elapsedRealtime", SystemClock.elapsedRealtime()).commit();
		}
	}

	public static void onNotificationCreated(Context ctx, String taskId) {
		track(ctx, "created", taskId);
	}

	public static void onNotificationClicked(Context ctx, String taskId) {
		track(ctx, "clicked", taskId);
	}

	public static void onNotificationCleared(Context ctx, String taskId) {
		track(ctx, "cleared", taskId);
	}

	private static void track(Context context, final String event, final String taskId) {
		// Uses the application context, so the background thread does not keep an activity alive.
		final Context ctx = context.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		long now = System.currentTimeMillis();
		SharedPreferences.Editor e = prefs.edit();
		// Generated once as a random UUID and reused for every later event.
		String userId = prefs.getString(USER_ID, null);
		if (userId == null) {
			userId = UUID.randomUUID().toString();
			e.putString(USER_ID, userId);
		}
		// Set only by the first event ever tracked.
		if (!prefs.contains(INSTALL_TS)) e.putLong(INSTALL_TS, now);
		// Session time moves with every event; the commit runs on the caller's thread before the
		// network thread starts.
		e.putLong(SESSION_TS, now).commit();
		saveTimeInfoInPreferences(ctx, false);

		final String user = userId;
		// Network work cannot run on Android's main thread, so each event gets its own thread;
		// nothing waits for it or retries it.
		new Thread("taldetra-analytics") {
			@Override
			public void run() {
				// Posts event, taskId and day as name/value pairs, together with the package name
				// and user id.
				HttpUtils.HttpUtilsResponse res = HttpUtils.http(ctx, ctx.getPackageName(), user, true, true, EVENT_URL,
						"event", event, "taskId", taskId, "day", StaticDay.day(new Date()));
				// A failed send is only logged, and the event is lost.
				if (res.status != 200) {
					Log.w("taldetra-analytics", "Event [" + event + "] not sent: " + res.status + " " + res.statusMessage);
				}
			}
		}.start();
	}
}
