/*
 * Carries a task's outcome to ScheduledService: a status where any non-zero value is an error, the
 * notification messages, and the retry policy with its base delays.
 */
package com.taldetra.mob.android.scheduler;

import java.util.ArrayList;
import java.util.List;

public class TaskResult {
	
	public enum RetryPolicy { CONTINUE_NO_RETRY, WAIT_FIX, WAIT_EXPONENTIAL, ABORT }

	
	
	String statusMessage;
	int status;
	List<NotificationMessage> messages = new ArrayList<NotificationMessage>();
	
	
	int fixRetryMillis = 1000 * 60 * 5; // 5 minutes
	int exponentialRetryMillis = 60 * 1000; // 1 minute
	/**
	 * Failing results retry with a growing delay unless the task picks another policy.
	 */
	RetryPolicy retry = RetryPolicy.WAIT_EXPONENTIAL;
	
	public TaskResult() { }
	
	public void setRetry(RetryPolicy retry) {
		this.retry = retry;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void addMessage(NotificationMessage msg) {
		messages.add(msg);
	}

	public List<NotificationMessage> getMessages() {
		return messages;
	}

	public RetryPolicy getRetry() {
		return retry;
	}

	public boolean isError() {
		return status != 0;
	}
	
	/**
	 * Sums the messages' number fields; messages left at 0 add nothing.
	 */
	public int countTotal() {
		int tot = 0;
		for (NotificationMessage m : messages) tot += m.number;
		return tot;
	}
}
