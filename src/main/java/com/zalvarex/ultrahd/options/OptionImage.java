/*
 * Shared Universal Image Loader settings for the grid thumbnails.
 */
package com.zalvarex.ultrahd.options;

import android.graphics.Bitmap;

import com.zalvarex.ultrahd.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/** Display options of the grid thumbnails. */
public class OptionImage {
	/**
	 * Placeholders cover loading, an empty URI and failure; results are cached in memory and on
	 * disk, and RGB_565 uses two bytes per pixel with no alpha.
	 */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.ic_stub)
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
}
