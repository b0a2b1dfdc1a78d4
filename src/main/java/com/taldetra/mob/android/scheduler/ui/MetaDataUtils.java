/*
 * Reads configuration values from the application meta-data in the manifest and checks that the
 * manifest declares the permissions, receivers and service the scheduler needs. The three check
 * methods share one pattern: fetch the package info with the matching flag, count the expected
 * names, return true early once all are found, otherwise log the full required list and return
 * false.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Log;

/** Reads user configuration from the manifest */ 
public class MetaDataUtils {

	/**
	 * The cast runs outside getValue's try block, so a meta-data value of another type throws
	 * ClassCastException here instead of giving the default.
	 */
	public static String getString(Context context, String keyName, String defaultValue) {
		final String res = (String) getValue(context, keyName);
		return (res != null ? res : defaultValue);
	}

	/**
	 * A missing key returns the boxed default, so the result is never null.
	 */
	public static Boolean getBoolean(Context context, String keyName, boolean defaultValue) {
		final Boolean res = (Boolean) getValue(context, keyName);
		return (res != null ? res : defaultValue);
	}

	/**
	 * Any failure while reading the manifest, such as a missing package, is logged and yields
	 * null, which the typed getters turn into their default.
	 */
	private static Object getValue(Context context, String keyName) {
		Object value = null;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
			Bundle bundle = ai.metaData;
			if (bundle != null) {
				value = bundle.get( keyName );
			}
		} catch ( Throwable ex ) {
			Log.i( "", "readKey", ex );
		}
		return value;
	}

	public static boolean checkSchedulerPermission(Context context) {
		boolean result = true;
		 
		PackageInfo packageInfo = null;
		PackageManager pm = context.getPackageManager();
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
		}

		// For example, with all four permissions declared, count reaches 4 at the last match and
		// the method returns true right away.
		int count = 0;
		String[] requestedPermissions = packageInfo.requestedPermissions;
		for (int j = 0; requestedPermissions != null && j < requestedPermissions.length; j++) {
			
			if ("android.permission.RECEIVE_BOOT_COMPLETED".equals(requestedPermissions[j])) {
				count++;
			}
			if ("android.permission.WAKE_LOCK".equals(requestedPermissions[j])) {
				count++;
			}
			if ("android.permission.VIBRATE".equals(requestedPermissions[j])) {
				count++;
			}
			if ("android.permission.ACCESS_NETWORK_STATE".equals(requestedPermissions[j])) {
				count++;
			}
			
			// Stops scanning once the fourth required permission has been seen.
			if (count == 4) return result; // for performance reasons
			
		}
		
		// Reached when the list ends or is null with fewer than four matches.
		if (count != 4) {
			Log.e("Manifest - Permissions Error", "You need to include the following permissions in the manifest.xml:\n\n\tandroid.permission.RECEIVE_BOOT_COMPLETED\n\tandroid.permission.WAKE_LOCK\n\tandroid.permission.VIBRATE\n\tandroid.permission.ACCESS_NETWORK_STATE\n");
			result = false;
		}
		
		return result;
	}

	/**
	 * Same counting scheme as the permission check, but matching the three scheduler receiver
	 * class names against the manifest's receiver entries.
	 */
	public static boolean checkSchedulerReceivers(Context context) {
		boolean result = true;
		 
		PackageInfo packageInfo = null;
		PackageManager pm = context.getPackageManager();
		try {
			try {
				packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("scheduler", e.getMessage(),e);
			}

			int count = 0;
			ActivityInfo[] receivers = packageInfo.receivers;
			for (int j = 0; receivers != null && j < receivers.length; j++) {
				
				if ("com.taldetra.mob.android.scheduler.BootReceiverSchedulerManager".equals(receivers[j].name)) {
					count++;
				}
				if ("com.taldetra.mob.android.scheduler.AlarmReceiver".equals(receivers[j].name)) {
					count++;
				}
				if ("com.taldetra.mob.android.scheduler.TimeChangeReceiver".equals(receivers[j].name)) {
					count++;
				}
				
				// Returns as soon as the third receiver has been matched.
				if (count == 3) return result; // test only for our receivers to speed up operations
				
			}
			
			// With fewer than three matches, logs all three required receiver names and reports
			// false.
			if (count != 3) {
				Log.e("Manifest - Error", "You need to include the following receivers in the manifest.xml:\n\n\tcom.taldetra.mob.android.scheduler.AlarmReceiver\n\tcom.taldetra.mob.android.scheduler.BootReceiverSchedulerManager\n\tcom.taldetra.mob.android.scheduler.TimeChangeReceiver\n");
				result = false;
			}
		} catch (Exception e) {
			Log.e("scheduler", e.getMessage(),e);
		}
		
		return result;
	}

	/**
	 * Needs just one matching service, so the loop returns on the first match and any other count
	 * means the service is absent.
	 */
	public static boolean checkSchedulerServices(Context context) {
		boolean result = true;
		 
		PackageInfo packageInfo = null;
		PackageManager pm = context.getPackageManager();
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
		} catch (PackageManager.NameNotFoundException e) {
		}

		int count = 0;
		ServiceInfo[] services = packageInfo.services;
		for (int j = 0; services != null && j < services.length; j++) {
			
			if ("com.taldetra.mob.android.scheduler.ScheduledService".equals(services[j].name)) {
				count++;
			}
			
			if (count == 1) return result;
			
		}
		
		if (count != 1) {
			Log.e("Manifest - Error", "You need to include the following services in the manifest.xml:\n\n\tcom.taldetra.mob.android.scheduler.ScheduledService\n");
			result = false;
		}
		
		return result;
	}

	
	
}
