/*
 * Describes one notification a task asks ScheduledService to post: texts, icon, optional type,
 * alert settings, click target and id. Setters return this so calls can be chained. Fields without
 * public setters are read directly by ScheduledService in the same package.
 */
package com.taldetra.mob.android.scheduler;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

public class NotificationMessage {
	/**
	 * A non-blank type makes ScheduledService look up per-type preference overrides, and also
	 * suffixes the analytics task id.
	 */
	String notificationType;
	public String statusBarMessage;
	public String notificationPanelTitle;
	public String notificationPanelText;
	/**
	 * 0 means ScheduledService uses the platform stat_notify_error icon.
	 */
	public int notificationIconResource = 0;
	public int priority;

	boolean doVibrate = false;
	boolean doSound = false;
	boolean doLed = false;
	/**
	 * Set to 1 by setNotificationSettings. After that, doSound, doVibrate and doLed fully replace
	 * the preference-driven choices.
	 */
	int notificationSettingsEnabled = 0;
	/**
	 * ARGB colour, applied only when the light is enabled.
	 */
	int ledColor = 0xFFFF00FF;
	String sound = "content://settings/system/notification_sound";
	/**
	 * Shown as the notification count only when greater than 0; TaskResult.countTotal sums this
	 * field.
	 */
	int number=0;
	boolean notificationStatusBarEnabled;
	/**
	 * Activity that NotificationClickActivity starts on click; null means the click is only
	 * counted.
	 */
	Class notificationClickIntentClass; // set your Intent class
	/**
	 * Added to the forwarded intent by NotificationClickActivity.
	 */
	int notificationClickIntentFlags = Intent.FLAG_ACTIVITY_NEW_TASK | 
			Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
	/**
	 * Extras copied into the click intent; a null bundle is skipped.
	 */
	Bundle notificationClickIntentBundle = new Bundle(); // set the extras
	int notificationPendingIntentFlags = PendingIntent.FLAG_CANCEL_CURRENT;
	
	/**
	 * A value of 0 or less makes ScheduledService derive the id from a hash of task class name
	 * plus status bar text.
	 */
	int notificationId = 0;
	
	public NotificationMessage(String statusBarMessage, String notificationPanelText) {
		this.notificationType = null;
		this.statusBarMessage = statusBarMessage;
		// The panel title defaults to the status bar text.
		this.notificationPanelTitle = statusBarMessage;
		this.notificationPanelText = notificationPanelText;
		this.notificationIconResource=0;
	}
	
	public NotificationMessage(String notificationType, String statusBarMessage, String notificationPanelTitle, String notificationPanelText, int notificationIconResource) {
		this.notificationType = notificationType;
		this.statusBarMessage = statusBarMessage;
		this.notificationPanelTitle = notificationPanelTitle;
		this.notificationPanelText = notificationPanelText;
		this.notificationIconResource = notificationIconResource;
	}
	
	public String getStatusBarMessage() {
		return statusBarMessage;
	}

	public String getNotificationPanelText() {
		return notificationPanelText;
	}

	public String getNotificationPanelTitle() {
		return notificationPanelTitle;
	}	
	
	public NotificationMessage setNumber(int i) {
		this.number = i;
		return this;
	}

	public NotificationMessage setPriority(int p) {
		this.priority = p;
		return this;
	}

	public NotificationMessage setSound(String uri) {
		this.sound = uri;
		return this;
	}
	
	public int getNotificationTypeSet(){
		return notificationSettingsEnabled;
	}

	public boolean isNotificationStatusBarEnabled() {
		return notificationStatusBarEnabled;
	}

	public void setNotificationStatusBarEnabled(boolean notificationStatusBarEnabled) {
		this.notificationStatusBarEnabled = notificationStatusBarEnabled;
	}

	public NotificationMessage setNotificationSettings(boolean doSound, boolean doVibrate, boolean doLed) {
		this.notificationSettingsEnabled = 1;
		this.doVibrate = doVibrate;
		this.doSound = doSound;
		this.doLed = doLed;
		return this;
	}
	
	public NotificationMessage setNotificationClickIntentBundle(Bundle notificationClickIntentBundle){
		// Replaces the default empty bundle rather than merging into it.
		this.notificationClickIntentBundle = notificationClickIntentBundle;
		return this;
	}	

	public NotificationMessage setNotificationClickIntentClass(	Class notificationClickIntentClass){
		this.notificationClickIntentClass = notificationClickIntentClass;
		return this;
	}	
	
	public NotificationMessage setNotificationId(int notificationId){
		this.notificationId = notificationId;
		return this;
	}

	public int getNotificationId(){
		return this.notificationId;
	}
	
}
