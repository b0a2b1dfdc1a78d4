/*
 * Bridges a broadcast and an IntentService without letting the device sleep in between.
 * sendWakefulWork takes one reference on a process-wide wake lock and starts the service.
 * onHandleIntent releases one reference after the subclass's work, even when that work throws.
 */
package com.taldetra.mob.android.scheduler;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that keeps the device awake, through a static partial wake lock, from the
 * moment its work is handed over until doWakefulWork returns.
 */
public abstract class WakefulIntentService extends IntentService {

	/**
	 * Static, so the lock acquired through the receiver's context is the same one released by the
	 * service.
	 */
	private static PowerManager.WakeLock lockStatic;

	public WakefulIntentService(String name) {
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	private static synchronized PowerManager.WakeLock getLock(Context ctx) {
		if (lockStatic == null) {
			PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			lockStatic = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "taldetra-scheduler");
			// Reference counted: each acquire needs its own release, so overlapping work items
			// keep the device awake until the last one finishes.
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	/** Acquires the wake lock, then starts the service for the intent. */
	public static void sendWakefulWork(Context ctx, Intent intent) {
		getLock(ctx.getApplicationContext()).acquire();
		ctx.startService(intent);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock lock = getLock(getApplicationContext());
			// Releasing a lock that is not held throws, for example when the service was started
			// without sendWakefulWork.
			if (lock.isHeld()) lock.release();
		}
	}
}
