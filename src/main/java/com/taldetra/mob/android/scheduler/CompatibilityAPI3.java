/*
 * Builds the device string with the first two fields fixed as unknown, for platform levels below
 * 4.
 */
package com.taldetra.mob.android.scheduler;

import android.os.Build;

public class CompatibilityAPI3 extends Compatibility {

	
	@Override
	public String getUa() {
		return "unknown|unknown|" + Build.DEVICE + "|" + Build.PRODUCT + "|"
				+ Build.BRAND + "|" + Build.VERSION.SDK;
	}
	
}
