/*
 * Invisible trampoline activity started from notifications. It either opens a URL in a browser, or
 * records a click or dismissal with AnalyticsManager and forwards a click to the message's target
 * activity. It finishes within onCreate in every path.
 */
package com.taldetra.mob.android.scheduler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.taldetra.mob.android.scheduler.analytics.AnalyticsManager;

public class NotificationClickActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent data = getIntent();
		// The browser path ignores all message extras and records no analytics.
		boolean haveToOpenBrowser = data.getBooleanExtra("openBrowser", false);
		
		// if I am just opening the browser 
		if(haveToOpenBrowser){
			String url = data.getStringExtra("url");
			Intent brIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(brIntent);
			finish();
		} else {
			
			// using this activity I can intercept the notification click events to 
			// make some statistics on our side

			String taskId = data.getStringExtra("message.task.id");
			// ScheduledService sets clear only on the notification's delete intent, so a dismissal
			// is counted without starting anything.
			boolean clearEvent = data.getBooleanExtra("clear", false);

			if (clearEvent)
				AnalyticsManager.onNotificationCleared(this, taskId);
			else {
				int flags = data.getIntExtra("message.flags", 0);
				int code = data.getIntExtra("message.code", 0);
				String title = data.getStringExtra("message.title");
				// The target arrives as a Serializable Class extra put by ScheduledService; null
				// means the click is only counted.
				Class cl = (Class) data.getSerializableExtra("message.class");
				AnalyticsManager.onNotificationClicked(this, taskId);
				
				// then start the target activity
				if (cl != null) {
					Intent t = new Intent(this, cl);
					// All extras, including the message's own bundle, are copied before the stored
					// flags are added.
					t.putExtras(data.getExtras()); // repackage all
					t.addFlags(flags);
					startActivity(t);
				} else {
					Log.i("taldetra-scheduler", "Nothing to do with this notification");
				}
			}
			finish();
		}
	}
	
}
