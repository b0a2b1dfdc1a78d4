/*
 * Immutable record of a registered task, which SchedulerManager stores in preferences and turns
 * into alarms.
 */
package com.taldetra.mob.android.scheduler;

/** A registered task: its class, its cron and whether it runs at all. */
public class ScheduledTask {
	/**
	 * Fully qualified class name; it is also the per-task key suffix and the source of the alarm's
	 * request code.
	 */
	final String taskClass;
	final String cron;
	final boolean enabled;

	public ScheduledTask(String taskClass, String cron, boolean enabled) {
		this.taskClass = taskClass;
		this.cron = cron;
		this.enabled = enabled;
	}
}
