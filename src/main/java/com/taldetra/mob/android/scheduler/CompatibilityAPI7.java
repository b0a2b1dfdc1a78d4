/*
 * Builds the pipe-separated device string from manufacturer, model, device, product, brand and SDK
 * level.
 */
package com.taldetra.mob.android.scheduler;

import android.os.Build;

public class CompatibilityAPI7 extends Compatibility {

	@Override
	public String getUa() {
		return Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE
				+ "|" + Build.PRODUCT + "|" + Build.BRAND 
				+ "|" + Build.VERSION.SDK;
	}

}
