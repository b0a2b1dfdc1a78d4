/*
 * Keeps an append-only, tab-separated text log of task runs in app-private storage and reads it
 * back newest first. Each run writes one line: name, start, end, duration, status and notification
 * count. loadLog parses those six fields into Entry objects. The time of the last reset is kept in
 * default shared preferences. When it is older than AUTO_DELETE_TIME, the next log call rewrites
 * the file with a single Log Reset line and updates the stored time.
 */
package com.taldetra.mob.android.scheduler;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Logger {
	
	/**
	 * 1000*60*60*24*7*3 = 1,814,400,000 ms, which still fits in int arithmetic before it is
	 * widened to long.
	 */
	static final long AUTO_DELETE_TIME = 1000*60*60*24*7*3; // delete after three weeks
	static final String LOG_FILENAME = "taldetra-scheduler.log";
	private static final String TALDETRA_SCHEDULER_CREATED_KEY = "taldetra-scheduler.created";

	public static void log(Context ctx, String taskName, long start, long end, int status, int notifCount){

		// A missing key reads as 0, so the first call always finds the log too old and resets it
		// before appending.
		long created = PreferenceManager.getDefaultSharedPreferences(ctx).getLong(TALDETRA_SCHEDULER_CREATED_KEY, 0);
		
		
		if ( (System.currentTimeMillis() - created) > AUTO_DELETE_TIME)
			deleteLog(ctx);

		Log.d("scheduler-log", taskName + " took [" + (end - start) + "] notif=" + notifCount + " status=" + status);
		StringBuilder sb = new StringBuilder(taskName);
		sb.append("\t").append(start).append("\t").append(end).append("\t").append(end - start)
			.append("\t").append(status)
			.append("\t").append(notifCount)
			.append("\n");
		try {
			// MODE_APPEND adds to the end of the file and creates the file if it is absent.
			FileOutputStream fos = ctx.openFileOutput(LOG_FILENAME,  Context.MODE_APPEND);
			fos.write(sb.toString().getBytes());
			fos.close();
		} catch (Exception ex) {
			Log.e("taldetra-scheduler", "Error writing to log file [" + LOG_FILENAME + "]", ex);
		}
	}
	
	/**
	 * A single shared SimpleDateFormat with the default pattern and locale, used by every
	 * Entry.toString.
	 */
	static DateFormat df = new SimpleDateFormat();
	
	public static class Entry {
		long start;
		long end;
		long duration;
		String taskName;
		int status;
		int num;
		
		@Override
		public String toString() {
			return df.format(new Date(start)) + " : " + taskName + " #" + num + " " + duration + " ms"; 
		}
	}
	
	public static void log(Context ctx, Task t, long start, long end, TaskResult res) {
		// The count passed on is the number of messages, not the sum of their number fields.
		log(ctx, t.getId(), start, end, res.status, res.messages.size());
	}

	public static void deleteLog(Context ctx) {
		long now = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder("Log Reset").append("\t")
			.append(now).append("\t").append(now).append("\t").append(0)
			.append("\t").append(0).append("\t").append(0).append("\n");
		
		try {
			// MODE_PRIVATE truncates the file, so afterwards it holds only the reset line.
			FileOutputStream fos = ctx.openFileOutput(LOG_FILENAME, Context.MODE_PRIVATE);
			fos.write(sb.toString().getBytes());
			fos.close();
		} catch (Exception ex) {
			Log.e("taldetra-scheduler", "Error writing to log file [" + LOG_FILENAME + "]", ex);
		}
		
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		e.putLong(TALDETRA_SCHEDULER_CREATED_KEY, System.currentTimeMillis());
		e.commit();
	}
	
	public static List<Entry> loadLog(Context ctx) {
		List<Entry> res = new LinkedList<Entry>();
		try {
			  FileInputStream fis = ctx.openFileInput(LOG_FILENAME);
			  BufferedReader buf = new BufferedReader(new InputStreamReader(fis));
			  try {
			  String line = null;
			  // Each line must have the six tab-separated fields in the order log writes them.
			  while( (line = buf.readLine()) != null) {
					String[] parts = line.split("\t");
					Entry e = new Entry();
					try {
					e.taskName = parts[0];
					// A line with fewer than six fields throws ArrayIndexOutOfBoundsException, and
					// a bad number throws NumberFormatException. Both are RuntimeExceptions, so
					// the catch below drops that line.
					e.start = Long.parseLong(parts[1]);
					e.end = Long.parseLong(parts[2]);
					e.duration = Long.parseLong(parts[3]);
					e.status = Integer.parseInt(parts[4]);
					e.num = Integer.parseInt(parts[5]);
					} catch (RuntimeException ex) {
						continue; // a truncated or malformed line is skipped
					}
					// Inserting at index 0 reverses file order, so the newest entry comes first.
					res.add(0, e);
			  }
			  } finally {
				  buf.close();
			  }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}	
	    // If the file is absent or unreadable, the list holds whatever was parsed before that,
	    // possibly nothing.
	    return res;
	}
}
