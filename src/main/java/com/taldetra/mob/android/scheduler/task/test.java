/*
 * Subclass of the RSS reader task that returns the same click activity.
 */
package com.taldetra.mob.android.scheduler.task;

import com.taldetra.mob.android.scheduler.NotificationClickActivity;

class test extends RssReaderTask {

	@Override
	public Class getIntentClass() {
		return NotificationClickActivity.class;
	}

}
