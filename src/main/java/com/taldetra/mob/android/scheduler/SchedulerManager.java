/*
 * Keeps a comma-separated list of registered task classes in the default shared preferences, plus
 * each class's cron and enabled flag. scheduleNext writes these and sets or cancels the task's
 * alarm, and reScheduleNetworkTasks reads them back to set every alarm again. scheduleRetry sets a
 * one-off alarm after a delay. All alarms for a task share one PendingIntent identity, so the
 * latest call decides that task's single pending alarm.
 */
package com.taldetra.mob.android.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taldetra.mob.android.scheduler.cron.SchedulingPattern;

import java.util.Date;
import java.util.TimeZone;

/**
 * Stores the registered tasks in the default shared preferences and keeps one alarm per task,
 * to AlarmReceiver, at the next time its cron matches.
 */
public class SchedulerManager {
	/**
	 * A value such as "a.FooTask,b.BarTask", in registration order.
	 */
	static final String TASKS_KEY = "scheduler.tasks";
	/**
	 * Prefix for per-task keys, such as "scheduler.task.a.FooTask.cron".
	 */
	static final String TASK_KEY = "scheduler.task.";

	private static SchedulerManager instance;

	/**
	 * Lazily created single instance; synchronized so two threads cannot each create one.
	 */
	public static synchronized SchedulerManager getInstance() {
		if (instance == null) instance = new SchedulerManager();
		return instance;
	}

	/** Stores the task and sets its alarm at the next cron time; a disabled task's alarm is cancelled. */
	public void scheduleNext(Context ctx, ScheduledTask task, int retryCount) {
		if (task == null) return;
		// Parsed first, so an invalid cron throws IllegalArgumentException before any preference
		// or alarm changes.
		SchedulingPattern pattern = new SchedulingPattern(task.cron); // a refused cron is not stored
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String tasks = prefs.getString(TASKS_KEY, "");
		SharedPreferences.Editor e = prefs.edit();
		// Both sides are wrapped in commas so that only whole names match: with "a.FooTask"
		// stored, "a.Foo" is not taken as present and gets appended.
		if (!("," + tasks + ",").contains("," + task.taskClass + ",")) {
			e.putString(TASKS_KEY, tasks.length() == 0 ? task.taskClass : tasks + "," + task.taskClass);
		}
		e.putString(TASK_KEY + task.taskClass + ".cron", task.cron);
		e.putBoolean(TASK_KEY + task.taskClass + ".enabled", task.enabled);
		// commit writes synchronously, so the stored task is in place before its alarm is set.
		e.commit();

		// Built even when cancelling, because cancel needs a PendingIntent equal to the pending
		// one, and extras are not part of that equality.
		PendingIntent alarm = alarmIntent(ctx, task.taskClass, task.cron, retryCount);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// -1 when the task is disabled or when the pattern has no match within eight years; both
		// cases cancel the alarm.
		long next = task.enabled ? pattern.next(System.currentTimeMillis(), TimeZone.getDefault()) : -1;
		if (next < 0) {
			am.cancel(alarm);
			Log.i("taldetra-scheduler", "No alarm for [" + task.taskClass + "]");
		} else {
			// RTC_WAKEUP takes wall-clock millis and wakes the device for the alarm.
			am.set(AlarmManager.RTC_WAKEUP, next, alarm);
			Log.i("taldetra-scheduler", "Next run of [" + task.taskClass + "] at " + new Date(next));
		}
	}

	/**
	 * Leaves stored tasks untouched; because the request code is the task's own, this alarm
	 * replaces the task's pending cron alarm until the next scheduleNext.
	 */
	public void scheduleRetry(Context ctx, String taskClass, String cron, long delayMillis, int retryCount) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, alarmIntent(ctx, taskClass, cron, retryCount));
	}

	/** The stored task, or null when the class was never registered. */
	public ScheduledTask loadTask(Context ctx, String taskClass) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String cron = prefs.getString(TASK_KEY + taskClass + ".cron", null);
		// A task stored without an enabled flag counts as enabled.
		return cron == null ? null : new ScheduledTask(taskClass, cron, prefs.getBoolean(TASK_KEY + taskClass + ".enabled", true));
	}

	/**
	 * Records the caller's time under the class's lastOk key, replacing the previous one;
	 * notifyError does the same for lastError.
	 */
	public void notifyOk(Context ctx, String taskClass, long time) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong(TASK_KEY + taskClass + ".lastOk", time).commit();
	}

	public void notifyError(Context ctx, String taskClass, long time) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong(TASK_KEY + taskClass + ".lastError", time).commit();
	}

	/** Sets every stored task's alarm again at its next cron time, replacing any retry alarm. */
	public void reScheduleNetworkTasks(Context ctx) {
		String tasks = PreferenceManager.getDefaultSharedPreferences(ctx).getString(TASKS_KEY, "");
		for (String taskClass : tasks.split(",")) {
			// Splitting an empty string yields one empty name, which is skipped. A listed class
			// whose cron key is missing loads as null, which scheduleNext ignores.
			if (taskClass.length() > 0) scheduleNext(ctx, loadTask(ctx, taskClass), 0);
		}
	}

	/**
	 * The extras carry taskClass, cron and retryCount to AlarmReceiver, which copies them into the
	 * service intent.
	 */
	private PendingIntent alarmIntent(Context ctx, String taskClass, String cron, int retryCount) {
		Intent i = new Intent(ctx, AlarmReceiver.class);
		i.putExtra("taskClass", taskClass);
		i.putExtra("cron", cron);
		i.putExtra("retryCount", retryCount);
		// one request code per task, so a new alarm replaces the task's pending one
		return PendingIntent.getBroadcast(ctx, taskClass.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
