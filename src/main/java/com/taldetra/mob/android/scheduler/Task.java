/*
 * Contract for scheduled work: doWork runs the job with a context and returns a TaskResult, while
 * the id and title identify it.
 */
package com.taldetra.mob.android.scheduler;

import android.content.ContextWrapper;

/** A unit of background work that the scheduler runs at each time its cron matches. */
public interface Task {

	TaskResult doWork(ContextWrapper ctx);

	String getId();

	String getTitle();
}
