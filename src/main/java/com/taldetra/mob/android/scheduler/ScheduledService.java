/*
 * Runs one scheduled task per wakeful intent. It instantiates the class named in the taskClass
 * extra, calls doWork, logs the result and posts a notification for each returned message, then
 * decides what to schedule next. Broadcasts taldetra.start.<class> and taldetra.end.<class>
 * bracket a run. A failing result may schedule a fixed or exponentially growing retry and return
 * early. Otherwise, including after any caught exception, the task's next regular run is scheduled
 * from its stored definition.
 */
package com.taldetra.mob.android.scheduler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taldetra.mob.android.scheduler.TaskResult.RetryPolicy;
import com.taldetra.mob.android.scheduler.analytics.AnalyticsManager;

public class ScheduledService extends WakefulIntentService {
	/**
	 * Cap for the exponential retry delay: 604,800,000 ms.
	 */
	static final long MAX_RETRY_DELAY_MILLIS = 1000L*60*60*24*7; // a week
	
	public ScheduledService(String name) {
		super(name);
	}
	
	public ScheduledService() {
		super(ScheduledService.class.getName());
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String taskClassName = intent.getExtras().getString("taskClass");
		String cron = intent.getExtras().getString("cron");
		Log.i("taldetra-scheduler", "Ready to run [" + taskClassName + "] with cron [" + cron + "]");
		try {
			// tracking
			sendBroadcast(new Intent("taldetra.start." + taskClassName));
			long startTime = System.currentTimeMillis();
			
			Class<?> c = Class.forName(taskClassName);
			// The class must implement Task and have an accessible no-argument constructor.
			// Otherwise the exception is caught below and the next regular run is still scheduled.
			Task task = (Task) c.newInstance();
			
			// effective execution
			TaskResult result = task.doWork(this);
			
			// logging 
			long endTime = System.currentTimeMillis();
			// The log records the message count, not countTotal.
			if (result != null) Logger.log(this, task, startTime, endTime, result);
			
			if (result == null) {
				Log.e("taldetra-scheduler", "null result on task [" + taskClassName + "] - aborted");
				// Returning here skips scheduleNext and the end broadcast.
				return;
			}
			
			// Global defaults when the keys are absent: light and status bar on, sound and
			// vibration off.
			boolean ledEnabledDefault = prefs.getBoolean("cron.led", true);
		    boolean soundEnabledDefault = prefs.getBoolean("cron.sound", false);
			boolean vibrateEnabledDefault = prefs.getBoolean("cron.vibrate", false);
			boolean statusBarNotificationEnabledDefault = prefs.getBoolean("cron.statusBar", true);
			
			Log.d("taldetra-scheduler", "Task [" + taskClassName + "] done. Result [" + result.status + "] Messages [" + result.getMessages().size() + "]");
						
			// notify
			for (NotificationMessage message : result.getMessages()) {
				
				boolean ledEnabled = ledEnabledDefault;
				boolean soundEnabled = soundEnabledDefault;
				boolean vibrateEnabled = vibrateEnabledDefault;
				boolean statusBarNotificationEnabled = statusBarNotificationEnabledDefault;
				
				// if the notification message has type I check if any of the
				// properties has been redefined
				if ((message.notificationType != null) && (!"".equals(message.notificationType.trim()))) {
					// Per-type keys override the globals and fall back to them when absent, e.g.
					// type news reads cron.led.news.
					ledEnabled = prefs.getBoolean("cron.led"+"."+message.notificationType, ledEnabledDefault);
				    soundEnabled = prefs.getBoolean("cron.sound"+"."+message.notificationType, soundEnabledDefault);
					vibrateEnabled = prefs.getBoolean("cron.vibrate"+"."+message.notificationType, vibrateEnabledDefault);
					statusBarNotificationEnabled = prefs.getBoolean("cron.statusBar"+"."+message.notificationType, statusBarNotificationEnabledDefault);
				} 

				
				if (statusBarNotificationEnabled) {

					// set system icon or app icon if any is set, fallback to error icon
					int defNotResource = Resources.getSystem().getIdentifier("stat_notify_error", "drawable","android");
					// An icon of 0 falls back to the platform stat_notify_error drawable.
					int icon = (message.notificationIconResource == 0? defNotResource: message.notificationIconResource);
					Notification notification = new Notification(icon, message.statusBarMessage, System.currentTimeMillis());
					
					// Once setNotificationSettings has been called, the message's own flags decide
					// vibration, light and sound, and preferences are ignored for them.
					if (message.getNotificationTypeSet() == 1 ? message.doVibrate : vibrateEnabled) {
						notification.defaults |= Notification.DEFAULT_VIBRATE;
						// Pattern: wait 100 ms, then vibrate 200 ms.
						notification.vibrate = new long[] { 100, 200 };
					}

					if (message.getNotificationTypeSet() == 1 ? message.doLed : ledEnabled) {
						notification.ledARGB = message.ledColor;
						notification.ledOnMS = 300;
						notification.ledOffMS = 2000;
						notification.flags |= Notification.FLAG_SHOW_LIGHTS;
					}

					if (message.getNotificationTypeSet() == 1 ? message.doSound : soundEnabled) {
						notification.sound = Uri.parse(message.sound);
					}

					notification.flags |= Notification.FLAG_AUTO_CANCEL; // dismiss the notification when clicked

					if (message.number > 0) notification.number = message.number;
					
					// pending intent on application
					// using NotificationClickActivity I make possible to track on our side
					// the click event
					int id = (message.getNotificationId() > 0 ? message.getNotificationId() : ("" + taskClassName + message.getStatusBarMessage()).hashCode());
					Intent t = new Intent(this, NotificationClickActivity.class);
					t.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
					if(message.notificationClickIntentBundle !=null)
						t.putExtras(message.notificationClickIntentBundle);
					t.putExtra("message.flags", message.notificationClickIntentFlags);
					// The Class is stored as a Serializable extra for NotificationClickActivity to
					// read back.
					t.putExtra("message.class", message.notificationClickIntentClass);
					t.putExtra("message.code", id);
					t.putExtra("message.title", message.getNotificationPanelTitle());
					String taskId = task.getId(); // default is task id 
					// E.g. task id feed with type alert gives feed-alert; the same string is
					// reported on create, click and clear.
					if (message.notificationType != null) taskId+= ("-"+message.notificationType); // task id and type 
					t.putExtra("message.task.id", taskId);

					// With the notification id as request code, FLAG_CANCEL_CURRENT replaces any
					// earlier pending intent for that id, so the extras are current.
					PendingIntent contentIntent = PendingIntent.getActivity(this, id, t, PendingIntent.FLAG_CANCEL_CURRENT);
					// dismissing the notification reaches NotificationClickActivity too, with "clear", under a request code of its own
					notification.deleteIntent = PendingIntent.getActivity(this, ~id, new Intent(t).putExtra("clear", true), PendingIntent.FLAG_CANCEL_CURRENT);
					
					// android notification and code
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// The panel title and text are shown in the expanded notification, and a tap
					// fires contentIntent.
					notification.setLatestEventInfo(this, message.getNotificationPanelTitle(), message.getNotificationPanelText(), contentIntent);
					mNotificationManager.notify(id, notification);
					
					// Record the notification created
					AnalyticsManager.onNotificationCreated(this, taskId);
				} else {
					Log.d("taldetra-scheduler", "Notification disabled. Type ["+message.notificationType+"] Msg ["+message.getNotificationPanelTitle()+"]");
				}
			}
			
			// calculate next delay on error
			if (result.isError()) {
				Log.e("taldetra-scheduler", "error on task [" + taskClassName  + "] status [" + result.status + "]");
				// A fixed retry waits fixRetryMillis and passes a retry count of 0.
				if (result.getRetry() == RetryPolicy.WAIT_FIX) {
					SchedulerManager.getInstance().scheduleRetry(this, taskClassName, cron, result.fixRetryMillis, 0);
					return;
				} else if (result.getRetry() == RetryPolicy.WAIT_EXPONENTIAL) {
					// getInt returns 0 when the extra is absent, as on a first failure.
					int retryCount = intent.getExtras().getInt("retryCount");
					// With the default 60,000 ms, retryCount 0, 1, 2 gives 60 s, 120 s, 240 s.
					// 60,000 × 2^14 = 983,040,000 is the first value above the cap, so delays are
					// capped from retryCount 14 on.
					long delay = (long) (result.exponentialRetryMillis * Math.pow(2 , retryCount));
					if (delay > MAX_RETRY_DELAY_MILLIS) delay = MAX_RETRY_DELAY_MILLIS;
					SchedulerManager.getInstance().scheduleRetry(this, taskClassName, cron, delay, retryCount + 1);
					return;
				} else if (result.getRetry() == RetryPolicy.CONTINUE_NO_RETRY) {
					// Falls through to notifyError and the regular next run.
					Log.i("taldetra-scheduler", "continue...");
					// continue 
				} else if (result.getRetry() == RetryPolicy.ABORT) {
					Log.i("taldetra-scheduler", "aborting task [" + taskClassName  + "]");
					// ABORT returns without notifyError, scheduleNext or the end broadcast.
					return;
				}
				SchedulerManager.getInstance().notifyError(this, taskClassName, System.currentTimeMillis()); // keep track of time
			} else {
				SchedulerManager.getInstance().notifyOk(this, taskClassName, System.currentTimeMillis()); // keep track of time
			}
						
		} catch (ClassNotFoundException ex) {
			Log.e("taldetra-scheduler", "Class not found [" + taskClassName + "]", ex);
		} catch (Exception ex) {
			Log.e("taldetra-scheduler", "Exception running [" + taskClassName + "]", ex);
		}

		// Reached after success, a continuing error, or any caught exception; the retry and abort
		// paths have already returned.
		ScheduledTask task = SchedulerManager.getInstance().loadTask(this, taskClassName);
		SchedulerManager.getInstance().scheduleNext(this, task, 0);
		sendBroadcast(new Intent("taldetra.end." + taskClassName));
	}
	
}
