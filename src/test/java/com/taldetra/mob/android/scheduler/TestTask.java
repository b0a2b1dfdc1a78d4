/*
 * Task stub for scheduler tests whose doWork result comes from static fields a test sets
 * beforehand; the fields are static, so their values carry over from one test to the next.
 */
package com.taldetra.mob.android.scheduler;

import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.List;

/** A task whose result the test sets beforehand. */
public class TestTask implements Task {
	static int status;
	static TaskResult.RetryPolicy retry = TaskResult.RetryPolicy.WAIT_EXPONENTIAL;
	static List<NotificationMessage> messages = new ArrayList<NotificationMessage>();

	@Override
	public TaskResult doWork(ContextWrapper ctx) {
		TaskResult result = new TaskResult();
		result.setStatus(status);
		result.setRetry(retry);
		// Each run copies every message in the shared list into a fresh result, in list order, so
		// repeated runs report the same messages.
		for (NotificationMessage m : messages) result.addMessage(m);
		return result;
	}

	@Override
	public String getId() {
		return "test-task";
	}

	@Override
	public String getTitle() {
		return "Test task";
	}
}
