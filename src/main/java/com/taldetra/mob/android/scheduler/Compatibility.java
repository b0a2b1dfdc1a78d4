/*
 * Picks which subclass builds the pipe-separated device string, based on the platform SDK level.
 */
package com.taldetra.mob.android.scheduler;

import android.os.Build;

public abstract class Compatibility {

	public static Compatibility getInstance() {
		// The value stays 3 if parsing fails, which selects the API3 variant.
		int api = 3;
		try {
			api = Integer.parseInt(Build.VERSION.SDK);
		} catch (Exception ex) {
		}

		if (api < 4) {
			return new CompatibilityAPI3();
		} else {
			return new CompatibilityAPI7();
		}
	}

	public abstract String getUa();

}
