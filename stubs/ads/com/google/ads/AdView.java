// Stand-in for the ads SDK (not served by any registry): a plain empty view; no ad is fetched,
// so every load ends with NO_FILL.
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View implements Ad {
	private AdListener listener;

	/**
	 * The size and ad unit id are ignored here; the SDK's view uses them to request its banner.
	 */
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** Releases the banner: no more callbacks reach its listener. */
	public void destroy() {
		listener = null;
	}

	public void loadAd(AdRequest request) {
		if (listener != null) listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
	}
}
