/*
 * Splits a string of "key=value" options into a map.
 */
package com.taldetra.mob.android.scheduler.ui;

import java.util.HashMap;
import java.util.Map;

public class StringUtils {

	/** "statusBar=enabled,led=disabled" with "," and '=' gives {statusBar=enabled, led=disabled}. */
	public static Map<String, String> options2map(String separator, char equals, String text) {
		Map<String, String> map = new HashMap<String, String>();
		// separator is a regular expression for String.split, so a "|" separator would have to be
		// passed as "\\|".
		for (String option : text.split(separator)) {
			int at = option.indexOf(equals);
			// Parts without the equals char, or starting with it, are skipped; a repeated key
			// keeps its last value.
			if (at > 0) map.put(option.substring(0, at).trim(), option.substring(at + 1).trim());
		}
		return map;
	}
}
