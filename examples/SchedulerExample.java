/*
 * Runs the scheduler end to end under Robolectric: it registers the RSS task with a cron, fires
 * the alarm that SchedulerManager sets, and hands the resulting service intent to ScheduledService
 * by hand. It then polls until a notification and a log entry exist, and prints them along with
 * the alarm queued afterwards. Robolectric's shadows record alarms, started services and
 * notifications instead of acting on them, so each hand-off is driven explicitly and in this
 * order.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.taldetra.mob.android.scheduler.Logger;
import com.taldetra.mob.android.scheduler.ScheduledService;
import com.taldetra.mob.android.scheduler.ScheduledTask;
import com.taldetra.mob.android.scheduler.SchedulerManager;
import com.taldetra.mob.android.scheduler.task.RssReaderTask;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * A host app's part: sets the RSS task's feed and registers the task with a cron; then the device's
 * part: the alarm fires and the service runs. Prints the notification and the run log.
 * Run: mvn -B test -Dtest=SchedulerExample
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulerExample {

	@Test
	public void run() throws Exception {
		Application host = RuntimeEnvironment.getApplication();
		// The feed address is a file URI built from a path relative to the working directory, so
		// the run needs examples/feed.xml where Maven runs.
		RssReaderTask.setRssUrl(host, new File("examples/feed.xml").toURI().toString());
		// Cron "0 8-20/2 * * *" means minute 0 of hours 8, 10, …, 20: at 09:30 the alarm is set
		// for 10:00, and at 20:30 for 08:00 the next day. The retry count starts at 0.
		SchedulerManager.getInstance().scheduleNext(host, new ScheduledTask(RssReaderTask.class.getName(), "0 8-20/2 * * *", true), 0);

		// the device: the alarm fires, AlarmReceiver starts ScheduledService, which works on its own thread
		ScheduledAlarm alarm = shadowOf((AlarmManager) host.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		System.out.println("alarm set for " + new Date(alarm.triggerAtTime));
		// Sending the PendingIntent only queues the broadcast; idling the main looper delivers it
		// to AlarmReceiver, which takes the wake lock and asks to start the service.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records startService calls without running them, so the intent carrying
		// taskClass, cron and retryCount is taken from that record and the service is built from
		// it.
		Intent work = shadowOf(host).getNextStartedService();
		// Flags 0 and start id 1; the work then runs off this thread, which is why the results
		// below are polled.
		Robolectric.buildService(ScheduledService.class, work).create().startCommand(0, 1);

		NotificationManager notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		// Waits at most 200 × 25 ms = 5 s for both a posted notification and a non-empty run log;
		// if either never appears, the loop ends and the prints show whatever exists.
		for (int i = 0; i < 200 && (posted.isEmpty() || Logger.loadLog(host).isEmpty()); i++) {
			Thread.sleep(25);
			posted = shadowOf(notifications).getAllNotifications();
		}
		for (Notification n : posted) {
			System.out.println("notification: " + n.tickerText + " | " + shadowOf(n).getContentTitle() + " | " + shadowOf(n).getContentText());
		}
		for (Logger.Entry entry : Logger.loadLog(host)) System.out.println("log: " + entry);
		// Peeks the alarm manager again after the run and prints whichever alarm is now queued
		// first.
		System.out.println("next alarm "
				+ new Date(shadowOf((AlarmManager) host.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime));
	}
}
