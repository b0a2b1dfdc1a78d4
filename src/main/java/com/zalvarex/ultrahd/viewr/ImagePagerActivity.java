/*
 * Shows a swipeable full-screen gallery of wallpaper images passed in through intent extras, and
 * turns each page's comma-separated description into tag buttons that open a tag grid. Menu
 * actions work on the page last selected, tracked in url_pos. Saving or setting an image downloads
 * it into a fixed folder on external storage with DownloadFileFromURL, while DownloadCount and
 * FavoriteCount post incremented counters to a server. The menu handler writes file_name,
 * for_message, new_download_num and new_fav_num before it starts a task, and the task reads them
 * later, so they must be set first.
 */
package com.zalvarex.ultrahd.viewr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalvarex.ultrahd.PreViewImage;
import com.zalvarex.ultrahd.R;
import com.zalvarex.ultrahd.db.DatabaseHandler;
import com.zalvarex.ultrahd.db.Image;
import com.zalvarex.ultrahd.search.FlowLayout;
import com.zalvarex.ultrahd.section.JSONParser;
import com.zalvarex.ultrahd.section.TagsGridActivity;
import com.devspark.appmsg.AppMsg;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImagePagerActivity extends SherlockActivity {

	/**
	 * Bundle key under which the current page survives recreation; onCreate reads it back.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";
	DisplayImageOptions options;
	ViewPager pager;
	/**
	 * The arrays are parallel and indexed by page position. down_num and fav_num hold counts as
	 * text, and an empty string counts as zero. file_name is the base name of the current page's
	 * image and is read by DownloadFileFromURL.
	 */
	String file_name, imageUrls[], pid[], desc[], down_num[], fav_num[];
	/**
	 * new_download_num and new_fav_num are the values DownloadCount and FavoriteCount send.
	 * for_message picks what a finished download does: 0 shows a completion message, and 1 opens
	 * the set-as chooser.
	 */
	int new_download_num,pagerPosition, for_message, new_fav_num;
	Context context = this;
	JSONParser jsonParser = new JSONParser();
	PhotoViewAttacher mAttacher;
	SharedPreferences prefs;
	private static final String TAG_SUCCESS = "success";
	protected ImageLoader imageLoader;
	ProgressDialog mProgressDialog;
	File set_as_check;
	/**
	 * url_pos is the page index used by every menu action; it is seeded in onCreate and then
	 * updated by the page change listener.
	 */
	int url_pos, prev;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the Theme
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// An empty value or "1" gives Red, "2" to "4" give Publer, and "5" and "6" give Sherlock
		// and Sherlock Light. Any other value leaves the theme unchanged. The theme is set before
		// setContentView so the layout inflates with it.
		String Theme = prefs.getString("preftheme", "");
		if (Theme.equalsIgnoreCase("")) {
			setTheme(R.style.Theme_Red);
		} else if (Theme.equalsIgnoreCase("1")) {
			setTheme(R.style.Theme_Red);
		} else if (Theme.equalsIgnoreCase("2")) {
			setTheme(R.style.Theme_Publer);
		} else if (Theme.equalsIgnoreCase("3")) {
			setTheme(R.style.Theme_Publer);
		} else if (Theme.equalsIgnoreCase("4")) {
			setTheme(R.style.Theme_Publer);
		} else if (Theme.equalsIgnoreCase("5")) {
			setTheme(R.style.Theme_Sherlock);
		} else if (Theme.equalsIgnoreCase("6")) {
			setTheme(R.style.Theme_Sherlock_Light);
		}
		setContentView(R.layout.ac_image_pager);

		// Start Custom Actionbar
		getSupportActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));
		setTitle("");
		getSupportActionBar().setDisplayShowTitleEnabled(false); //Disable the OriginalTitle
		LayoutInflater adbInflater = LayoutInflater.from(this);
		// Inflated with no parent because setCustomView attaches it to the action bar below.
		View customView = adbInflater.inflate(R.layout.action_bar_text, null);
		TextView titleTV = (TextView) customView.findViewById(R.id.action_custom_title);
		Typeface type = Typeface.createFromAsset(getAssets(),"fonts/BebasNeue.otf"); 
		titleTV.setTypeface(type);
		getSupportActionBar().setCustomView(customView);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		// End of Custom Actionbar

		mProgressDialog = new ProgressDialog(this);
		// One dialog is reused by every download. It starts indeterminate until the first progress
		// update switches it to a 0 to 100 bar.
		mProgressDialog.setTitle(getResources().getString(
				R.string.download_string));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(true);

		// All five arrays must be present. Pages, tags and menu actions index desc, pid, down and
		// fav by the same position as IMAGES, so each must be at least as long.
		Bundle bundle = getIntent().getExtras();
		imageUrls = bundle.getStringArray("IMAGES");
		pid = bundle.getStringArray("pid");
		down_num = bundle.getStringArray("down");
		fav_num = bundle.getStringArray("fav");
		desc = bundle.getStringArray("desc");
		// Starting page, 0 by default; the saved state below replaces it.
		int pagerPosition = bundle.getInt("IMAGE_POSITION", 0);

		// Initialize the ImageLoader
		File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());
		// Sets up the shared ImageLoader with five loader threads at just below normal priority, a
		// 10 MB memory cache holding one size per image, and an unlimited disc cache in the app
		// cache directory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPoolSize(5)
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCacheSize(10 * 1024 * 1024)
				.discCache(new UnlimitedDiscCache(cacheDir)).build();
		ImageLoader.getInstance().init(config);

		// After recreation, the page saved in onSaveInstanceState wins over the position from the
		// intent.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		// Every page uses these options. Images are scaled exactly to the view, decoded as RGB_565
		// (two bytes per pixel), cached in memory and on disc, and faded in over 300 ms. Fixed
		// drawables are shown for an empty URI or a failed load.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.resetViewBeforeLoading(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		// ViewPager
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter(imageUrls));
		pager.setCurrentItem(pagerPosition);
		// The listener is attached only after this call, so it never hears of the first page;
		// url_pos is seeded here instead.
		url_pos = pager.getCurrentItem();

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int currentPage) {
				url_pos = currentPage;
				Log.i("**pager**", "" + currentPage);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Ads
		AdView adView = (AdView) this.findViewById(R.id.adView);
		adView.loadAd(new AdRequest());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back when the activity is recreated.
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_paper, menu);
		return true;
	}

	@SuppressLint("SdCardPath")
	public boolean onOptionsItemSelected(MenuItem menu) {
		switch (menu.getItemId()) {

			// Set-as raises the local download count first. If the file is already saved, the
			// chooser opens at once; otherwise the image is downloaded and for_message 1 makes the
			// finished download open the chooser.
			case R.id.setwall:
				new_download_num = 0;
				// An empty count becomes "0", giving new_download_num 1, while "41" gives 42.
				// parseInt needs the text to be a plain integer.
				if (down_num[url_pos].equalsIgnoreCase("")) {
					down_num[url_pos] = "0";
				}
				int downCount = Integer.parseInt(down_num[url_pos]);
				new_download_num = downCount + 1;
				// The name is the text between the last '/' and the last '.'. For example,
				// ".../thumbs/thumbs_sunset.jpg" gives "thumbs_sunset", and the file becomes
				// thumbs_sunset.jpg.
				file_name = imageUrls[url_pos].substring(
						imageUrls[url_pos].lastIndexOf('/') + 1,
						imageUrls[url_pos].lastIndexOf('.'));
				set_as_check = new File("/sdcard/UltraWallpaper/" + file_name
						+ ".jpg");
				if (set_as_check.exists()) {

					Intent intent = Pass.createSetAsIntent(Uri
							.fromFile(set_as_check),null);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(intent,
							getResources().getString(R.string.set_as_string)));
				} else {
					// Execute Actions Async Task
					new DownloadFileFromURL()
							.execute(imageUrls[url_pos].replace("thumbs/thumbs_",""));
					// The counter is posted alongside the download, so it is sent whether or not
					// the download later succeeds. The download itself fetches the URL with
					// "thumbs/thumbs_" removed.
					new DownloadCount().execute(pid[url_pos]);

					// Setting this after execute still works, because onPostExecute runs later on
					// this same UI thread.
					for_message = 1;
				}
				break;

			// Save uses the same counting and naming as set-as. An existing file only raises an
			// alert, and for_message 0 makes the finished download show an info message.
			case R.id.save:
				new_download_num = 0;
				if (down_num[url_pos].equalsIgnoreCase("")) {
					down_num[url_pos] = "0";
				}
				int downCount1 = Integer.parseInt(down_num[url_pos]);
				new_download_num = downCount1 + 1;
				file_name = imageUrls[url_pos].substring(
						imageUrls[url_pos].lastIndexOf('/') + 1,
						imageUrls[url_pos].lastIndexOf('.'));
				File check = new File("/sdcard/UltraWallpaper/" + file_name
						+ ".jpg");
				if (check.exists()) {
					AppMsg appMsg = AppMsg.makeText((Activity) context,
							getResources().getString(R.string.fiel_exit_already),
							AppMsg.STYLE_ALERT);
					appMsg.setLayoutGravity(Gravity.TOP);
					appMsg.show();
				} else {
					// Execute Actions Async Task
					new DownloadFileFromURL()
							.execute(imageUrls[url_pos].replace("thumbs/thumbs_",""));
					new DownloadCount().execute(pid[url_pos]);

					for_message = 0;
				}

				break;

			// Favourite looks the page URL up in Favoritesimg. A match shows an alert; otherwise
			// the base name and full URL are stored through addContact.
			case R.id.faver:
				DatabaseHandler dbv = new DatabaseHandler(this);
				SQLiteDatabase db = dbv.getWritableDatabase();
				Cursor cursor = db.rawQuery(
						"SELECT * FROM Favoritesimg WHERE url = ?",
						new String[] { imageUrls[url_pos] });
				if (cursor.moveToFirst()) {
					AppMsg.Style style = new AppMsg.Style(AppMsg.LENGTH_SHORT,
							R.color.darkred);
					AppMsg appMsg = AppMsg
							.makeText(
									(Activity) context,
									getResources().getString(
											R.string.fiel_exit_already), style);
					appMsg.setLayoutGravity(Gravity.TOP);
					appMsg.show();

				} else {
					dbv.addContact(new Image(imageUrls[url_pos].substring(
							imageUrls[url_pos].lastIndexOf('/') + 1,
							imageUrls[url_pos].lastIndexOf('.')), imageUrls[url_pos]));
					AppMsg.Style style = new AppMsg.Style(AppMsg.LENGTH_SHORT, R.color.tomato);
					AppMsg appMsg = AppMsg.makeText((Activity) context,
							getResources().getString(R.string.add_fav), style);
					appMsg.setLayoutGravity(Gravity.TOP);
					appMsg.show();

				}
				cursor.close();
				dbv.close();
				// The favourite counter is raised and posted in both branches, even when the image
				// was already a favourite.
				new_fav_num = 0;
				if (fav_num[url_pos].equalsIgnoreCase("")) {
					fav_num[url_pos] = "0";
				}
				int favCount = Integer.parseInt(fav_num[url_pos]);
				new_fav_num = favCount + 1;
				// FavoriteCount reads new_fav_num when its background work runs, and it is set
				// just above.
				new FavoriteCount().execute(pid[url_pos]);
				break;
		}
		return super.onOptionsItemSelected(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		new DownloadCount().cancel(true);
		new FavoriteCount().cancel(true);
		// A download dialog still on screen is cancelled along with the activity.
		if (mProgressDialog.isShowing())
			mProgressDialog.cancel();
	}

	/**
	 * Builds every page on demand from the URL array. saveState returns null and restoreState does
	 * nothing, so the pager keeps no adapter state.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;

		ImagePagerAdapter(String[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The key object for each page is the inflated layout itself, which is why
			// isViewFromObject compares the two directly.
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// The page count follows IMAGES only.
			return images.length;
		}

		@Override
		 public Object instantiateItem(final ViewGroup container, final int position) {
			final View imageLayout = inflater.inflate(
					R.layout.item_pager_image, container, false);
			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);
			
			// Loads the full-size image by removing "thumbs/thumbs_" and shows the spinner while
			// loading. Only a successful load makes the image tappable, and a tap opens
			// PreViewImage with that same full-size URL under "data".
			ImageLoader.getInstance().displayImage(
					images[position].
					replace("thumbs/thumbs_", ""),
					imageView,
					options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri,View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							imageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String imageUrl = images[position].replace("thumbs/thumbs_", "");
									Intent i = new Intent(getApplicationContext(),PreViewImage.class);
									i.putExtra("data", imageUrl);
									startActivity(i);
								}
							});
							
						}
					});

			// Show Tags
			FlowLayout fl = new FlowLayout(getApplicationContext());
			RelativeLayout layout = (RelativeLayout) imageLayout
					.findViewById(R.id.tags);

			// An empty description shows a single default tag. Otherwise each comma-separated
			// piece, trimmed, becomes a button; for example, "sea, sunset" gives "sea" and
			// "sunset".
			String descc = desc[position];
			if (descc.equals("")) {
				descc = "ULtraHD";
			}
			String[] myStrings = descc.split(",");
			int prevTextViewId = 0;
			for (int i = 0; i < myStrings.length; i++) {

				final Button textView = new Button(getApplicationContext());
				textView.setText(myStrings[i].trim());
				TypedValue outValue = new TypedValue();
				// The button background follows the current theme's themeName attribute: "bup"
				// gets the Publer drawable, and "red" or any other value gets the red one.
				getTheme().resolveAttribute(R.attr.themeName, outValue, true);
				if ("red".equals(outValue.string)) {
					textView.setBackgroundResource(R.drawable.btn_cab_done_red);
				} else if ("bup".equals(outValue.string)) {
					textView.setBackgroundResource(R.drawable.btn_cab_done_publer);
				} else {
					textView.setBackgroundResource(R.drawable.btn_cab_done_red);
				}

				textView.setTextSize(10);
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i("TAG", "The Text is" + textView.getText());

						Intent intent = new Intent(getApplicationContext(),
								TagsGridActivity.class);
						// The tag text is passed as "cat" to TagsGridActivity.
						intent.putExtra("cat", textView.getText().toString());
						startActivity(intent);

					}
				});
				textView.setPadding(2, 2, 2, 2);
				textView.setGravity(Gravity.CENTER);
				textView.setTypeface(null, Typeface.ITALIC);

				// Calculate ViewId
				prevTextViewId = prevTextViewId + 1;
				textView.setId(prevTextViewId);
				final FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
						2, 0);

				fl.addView(textView, params);
			}

			layout.addView(fl);
			// The page is added at index 0 of the pager, and the returned layout is the key that
			// destroyItem later removes.
			container.addView(imageLayout, 0);
			return imageLayout;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	// Sends the new download count to the server
	class DownloadCount extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... args) {

			// Sends the page's pid together with new_download_num, read when this runs rather than
			// when the task was created.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("pid", args[0])); // the pid of the page the count was taken on
			params.add(new BasicNameValuePair("down", "" + new_download_num));

			JSONObject json = jsonParser.makeHttpRequest(
					"http://wallpapers.example/new_down_count.php", "POST",
					params);
			Log.w("***", json.toString());

			try {
				// A reply without an integer success field only logs a stack trace; the task
				// returns null either way.
				json.getInt(TAG_SUCCESS);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {

		}
	}// End of DownloadCount Class

	// Download File
	class DownloadFileFromURL extends AsyncTask<String, String, String> {
		// The name when this download starts; another download started meanwhile keeps its own.
		final String file_name = ImagePagerActivity.this.file_name;

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work, so the dialog is visible before
			// any bytes arrive.
			mProgressDialog.show();
		}

		/**
		 * Downloading file in background thread
		 * */
		@SuppressLint("SdCardPath")
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			InputStream input = null;
			OutputStream output = null;
			try {

				// Only spaces are escaped as %20; other characters pass through unchanged.
				String spaveUrl = f_url[0].replace(" ", "%20");
				URL url = new URL(spaveUrl);
				URLConnection conection = url.openConnection();
				// This first connection supplies only the Content-Length. The bytes are read from
				// url.openStream(), a second connection to the same URL.
				conection.connect();
				// getting file length
				int lenghtOfFile = conection.getContentLength();

				// input stream to read file - with 8k buffer
				input = new BufferedInputStream(url.openStream(),
						8192);

				// Output stream to write file
				String root = Environment.getExternalStorageDirectory()
						.toString();
				File myDir = new File(root + "/UltraWallpaper");
				// mkdirs creates the folder and any missing parents, and does nothing if it
				// already exists.
				myDir.mkdirs();
				output = new FileOutputStream(
						"/sdcard/UltraWallpaper/" + file_name + ".jpg");

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					// Progress is total*100/length in long arithmetic, so large files do not
					// overflow int. For example, 512000 of 2048000 bytes gives 25.
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
				// A failed download leaves no open stream, and no partial file to pass for a saved one.
				try {
					if (output != null) output.close();
					if (input != null) input.close();
				} catch (Exception closing) {
				}
				new File("/sdcard/UltraWallpaper/" + file_name + ".jpg").delete();
				// A non-null result tells onPostExecute that the download failed.
				return e.toString();
			}

			// null tells onPostExecute that the file was written in full.
			return null;
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			mProgressDialog.setIndeterminate(false);
			// The first update switches the dialog to a 0 to 100 bar. Each value is an integer
			// string built in doInBackground, so parseInt accepts it.
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task Dismiss the progress bar
		 * **/
		@SuppressLint("SdCardPath")
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after the file was downloaded
			mProgressDialog.dismiss();
			if (file_url != null) { // the download failed
				AppMsg appMsg = AppMsg.makeText((Activity) context,
						getResources().getString(R.string.download_failed),
						AppMsg.STYLE_ALERT);
				appMsg.setLayoutGravity(Gravity.TOP);
				appMsg.show();
				return;
			}

			// for_message is read at completion, so it holds whatever the most recent menu action
			// set.
			if (for_message == 0) {
				AppMsg appMsg = AppMsg.makeText((Activity) context,
						getResources().getString(R.string.complete_download),
						AppMsg.STYLE_INFO);
				appMsg.setLayoutGravity(Gravity.TOP);
				appMsg.show();
			} else if (for_message == 1) {
				// The file is checked again on disk. If present, the same set-as chooser as the
				// menu path opens; if absent, a share chooser opens with a Uri parsed from the
				// plain path.
				set_as_check = new File("/sdcard/UltraWallpaper/" + file_name
						+ ".jpg");
				if (set_as_check.exists()) {

					Intent intent = Pass.createSetAsIntent(Uri
							.fromFile(set_as_check), null);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(intent, getResources()
							.getString(R.string.set_as_string)));
				} else {

					Uri imageUri = Uri.parse("/sdcard/UltraWallpaper/"
							+ file_name + ".jpg");
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.setType("image/png");
					shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
					startActivity(Intent.createChooser(shareIntent, "Share"));
				}
			}

		}

	}

	// Sends the new favourite count to the server
	class FavoriteCount extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... args) {

			// Mirrors DownloadCount but sends new_fav_num under "fav", read when this runs.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("pid", args[0]));
			params.add(new BasicNameValuePair("fav", "" + new_fav_num));
			JSONObject json = jsonParser.makeHttpRequest(
					"http://wallpapers.example/new_fav_count.php", "POST",
					params);
			Log.w("***", json.toString());

			try {
				// As in DownloadCount, a missing success field only logs a stack trace, and the
				// result is always null.
				json.getInt(TAG_SUCCESS);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {

		}
	}// End of FavoriteCount Class

}
