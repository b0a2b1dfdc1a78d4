// Stand-in for the ads SDK (not served by any registry): the members this app calls, no ad is fetched.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	/**
	 * Only NO_FILL exists here; the SDK's enum also has other error codes.
	 */
	public enum ErrorCode { NO_FILL }

	final Set<String> testDevices = new HashSet<String>();

	public void addTestDevice(String device) {
		testDevices.add(device);
	}
}
