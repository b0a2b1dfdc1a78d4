/*
 * Builds the system intent that offers apps able to take an image, for example as a contact photo.
 */
package com.zalvarex.ultrahd.viewr;

import android.content.Intent;
import android.net.Uri;

public class Pass {

	/** The "set as" intent for an image; without a MIME type it is any image. */
	public static Intent createSetAsIntent(Uri uri, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		intent.setDataAndType(uri, mimeType != null ? mimeType : "image/*");
		return intent;
	}
}
