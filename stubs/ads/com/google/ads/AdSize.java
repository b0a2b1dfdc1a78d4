// Stand-in for the ads SDK (not served by any registry): the members this app calls, no ad is fetched.
package com.google.ads;

public enum AdSize {
	/**
	 * The only size here; the SDK offers other banner sizes too.
	 */
	SMART_BANNER
}
