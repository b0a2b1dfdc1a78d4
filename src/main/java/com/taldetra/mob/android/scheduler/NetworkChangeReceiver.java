/*
 * Tracks connectivity as a short label stored under app_network_state. When the label changes to a
 * known value, it asks SchedulerManager to reschedule network tasks. getNetworkState checks wifi
 * first, then mobile, then WiMAX, and splits each cellular link into roaming or local.
 */
package com.taldetra.mob.android.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context c, Intent intent) {
		Log.i("taldetra-scheduler", "NetworkChangeReceiver -> arrived "+intent.getAction());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String networkState = prefs.getString("app_network_state", null);
		String newNetworkState = getNetworkState(c);
		
		// newNetworkState is never null, so a stored null on the first broadcast counts as a
		// change.
		if (!newNetworkState.equals(networkState)) {
			SharedPreferences.Editor editor = prefs.edit();
	    	editor.putString("app_network_state", newNetworkState);
	    	editor.commit();
		
	    	Log.i("taldetra", "Network changed from '"+networkState+"' to '"+newNetworkState+"'");
			// A change to unknown is still saved but does not trigger rescheduling.
			if ( "unknown".equals(newNetworkState) == false) {  
			SchedulerManager.getInstance().reScheduleNetworkTasks(c);
		}
		}
		
	}
	
	public static String getNetworkState(Context c) {
		String newNetworkState = "unknown";
		try {
			ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
				newNetworkState = "wifi";
			} else if (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {
				if (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming()) 
					newNetworkState = "roaming";
				else
					newNetworkState = "local";
			} else if (manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX)  != null && manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected()) { // check for 4G trick for old/new api
				if (manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isRoaming()) 
					newNetworkState = "roaming_4g";
				else
					newNetworkState = "local_4g";
			}
			else newNetworkState = "unknown";
		} catch (Exception e) {
			// Any exception leaves the label at unknown.
			Log.e("taldetra", "getNetworkState error ", e);
		}
		return newNetworkState;
	}
}
