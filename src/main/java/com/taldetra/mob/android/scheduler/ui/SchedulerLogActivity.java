/*
 * Shows the scheduler's stored log in a scrollable text view, one entry per line, under a fixed
 * banner line.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taldetra.mob.android.scheduler.Logger;

import java.util.List;

public class SchedulerLogActivity extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("TaldeTra Sdk Scheduler Log");
		
		// Each entry's toString() becomes one line of the text.
		final List<Logger.Entry> entries = Logger.loadLog(this);
		StringBuilder sb = new StringBuilder();
		for (Logger.Entry e : entries) {
			sb.append(e.toString()).append("\n");
		}
		
		// Fills the width, wraps its height and takes weight 1.
		LinearLayout.LayoutParams paramS = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT,
		        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		
		ScrollView scroll = new ScrollView(this);
		scroll.setLayoutParams(paramS);

		
		TextView text = new TextView(this);
		
		// The banner and a blank line come before the log lines.
		text.setText("Scheduler powered by TaldeTra Sdk 0.5.3/Milano:" + "\n\n" + sb.toString());
		text.setPadding(3, 3, 3, 3);
		
		scroll.addView(text);
		
		setContentView(scroll);


	}


}
