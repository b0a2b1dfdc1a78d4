/*
 * Shows one image full screen: it loads the URL from the "data" extra into a plain ImageView
 * through Universal Image Loader and, once the bitmap is in place, attaches PhotoView so the image
 * can be pinch-zoomed.
 */
package com.zalvarex.ultrahd;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

/** Shows the full image whose URL comes in the "data" extra, zoomable once loaded. */
public class PreViewImage extends Activity {
	ImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		image = new ImageView(this);
		setContentView(image);
		// The loader is configured with defaults before first use, since displayImage needs an
		// initialized instance.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// Loading is asynchronous, and the listener's callback runs only after the bitmap is set
		// on the view.
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("data"), image,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// Attached only after loading, so the attacher works on the loaded
						// drawable; if loading fails, no zoom is added.
						new PhotoViewAttacher(image);
					}
				});
	}
}
