/*
 * Reacts to a clock change by measuring how far wall time jumped compared with the monotonic clock
 * since the values saved at boot. It then shifts the stored analytics install and session
 * timestamps by that amount.
 */
package com.taldetra.mob.android.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taldetra.mob.android.scheduler.analytics.AnalyticsManager;

public class TimeChangeReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		Log.i("taldetra-analytics", "Intent name["+intent.getAction()+"]");
		
		long currentTimeMillis = System.currentTimeMillis();
		long elapsedRealtime = SystemClock.elapsedRealtime();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// These values must be read before saveTimeInfoInPreferences below overwrites them.
		long currentTimeMillisOnBoot = prefs.getLong("BootReceiverSchedulerManager.currentTimeMillis", 0);
		long elapsedRealtimeOnBoot = prefs.getLong("BootReceiverSchedulerManager.elapsedRealtime", 0);
		
		// saves the new information 
		AnalyticsManager.saveTimeInfoInPreferences(context, true);
		
		// Checking if the time changed
		long millisDifference = currentTimeMillis - (currentTimeMillisOnBoot + (elapsedRealtime-elapsedRealtimeOnBoot));
		
		// adjust the session and the install date
		long originalInstallDayTs = prefs.getLong("taldetra.analytics.installts", 0);
		long originalLastOpenDayTs = prefs.getLong("taldetra.analytics.sessionts", 0);
		SharedPreferences.Editor editPrefs = prefs.edit();
		// E.g. boot saved wall 1,000,000 and elapsed 5,000. Now elapsed is 65,000 and wall
		// 1,160,000, so the expected wall time is 1,060,000 and both timestamps move forward by
		// 100,000 ms.
		editPrefs.putLong("taldetra.analytics.installts", originalInstallDayTs+millisDifference);
		editPrefs.putLong("taldetra.analytics.sessionts", originalLastOpenDayTs+millisDifference);
		editPrefs.commit();
	}

}
