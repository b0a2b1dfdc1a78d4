/*
 * Turns each scheduler alarm broadcast into a wakeful start of ScheduledService that carries the
 * alarm's extras.
 */
package com.taldetra.mob.android.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the alarms that SchedulerManager sets and hands the task over to ScheduledService. */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent work = new Intent(context, ScheduledService.class);
		work.putExtras(intent.getExtras()); // taskClass, cron, retryCount
		// The wake lock is taken before the service starts, so the device stays awake across the
		// gap after onReceive returns.
		WakefulIntentService.sendWakefulWork(context, work);
	}
}
