/*
 * After a reboot, saves a fresh wall-clock and uptime reference and sets every stored task's alarm
 * again, with retry counts back at 0.
 */
package com.taldetra.mob.android.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldetra.mob.android.scheduler.analytics.AnalyticsManager;

/** Alarms do not survive a reboot: on boot the time reference is saved and every task is set again. */
public class BootReceiverSchedulerManager extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Overwrite is needed because elapsedRealtime restarts at boot, so a reference saved
		// before the reboot no longer pairs with the current uptime.
		AnalyticsManager.saveTimeInfoInPreferences(context, true);
		SchedulerManager.getInstance().reScheduleNetworkTasks(context);
	}
}
