/*
 * Shows one wallpaper at full size with its tags, and lets the user save it, set it as wallpaper
 * or add it to favorites. onCreate reads the url, pid, download and favorite counts and
 * comma-separated tags from the launching intent, loads the full image and builds one button per
 * tag. The menu handler fills shared fields (file_name, new_download_num, new_fav_num,
 * for_message) before starting background tasks. DownloadFileFromURL writes the image to the
 * UltraWallpaper folder and reads for_message to choose its follow-up. DownloadCount and
 * FavoriteCount post the incremented counters for pid to the server.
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
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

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

public class SingleImagePagerActivity extends SherlockActivity {

	DisplayImageOptions options;
	ImageView im;
	protected ImageLoader imageLoader;

	String imageUrls;
	/**
	 * for_message tells DownloadFileFromURL.onPostExecute what to do after a successful download:
	 * 0 shows the completed message, 1 opens a set-as chooser.
	 */
	int pagerPosition, url_pos, new_download_num, new_fav_num, for_message;
	/**
	 * down_num and fav_num hold the counts as received from the intent; new_download_num and
	 * new_fav_num hold those counts plus one, which are the values the count tasks send.
	 */
	String file_name, pid, desc, down_num, fav_num;

	ProgressDialog mProgressDialog;
	/**
	 * This activity, kept so the inner tasks can cast it to Activity for AppMsg.
	 */
	Context context = this;
	JSONParser jsonParser = new JSONParser();
	SharedPreferences prefs;

	private static final String TAG_SUCCESS = "success";

	/**
	 * The local copy of the image that the set-as action hands on; it is reassigned both in the
	 * menu handler and after a download finishes.
	 */
	File set_as_check;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Values "" and "1" give the red theme, "2" to "4" the Publer theme, "5" and "6" the two
		// Sherlock themes; any other value calls no setTheme, so the activity keeps its default
		// theme.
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
		// setTheme has to run before setContentView, because inflation reads the theme's
		// attributes; the tag buttons below also resolve themeName from this same theme.
		setContentView(R.layout.singelimage);
		getSupportActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));
		setTitle("");
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = LayoutInflater.from(this);
		View customView = inflater.inflate(R.layout.action_bar_text, null);
		ProgressBar spinner = (ProgressBar) findViewById(R.id.loading);
		TextView titleTV = (TextView) customView
				.findViewById(R.id.action_custom_title);
		Typeface type = Typeface.createFromAsset(getAssets(),
				"fonts/BebasNeue.otf");
		titleTV.setTypeface(type);
		getSupportActionBar().setCustomView(customView);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		// One dialog serves every DownloadFileFromURL run. It starts indeterminate and switches to
		// a 0–100 bar at the first progress update.
		mProgressDialog = new ProgressDialog(SingleImagePagerActivity.this);
		mProgressDialog.setTitle(getResources().getString(
				R.string.download_string));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(true);
		// Every later step reads the extras url, pid, down, fav and desc through these fields.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			imageUrls = bundle.getString("url");
			pid = bundle.getString("pid");
			down_num = bundle.getString("down");
			fav_num = bundle.getString("fav");
			desc = bundle.getString("desc");
		}

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		im = (ImageView) findViewById(R.id.image);
		// RGB_565 uses two bytes per pixel instead of four, and cacheOnDisc keeps the full image
		// on disk so it is not fetched again when the viewer is reopened.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300))
				.resetViewBeforeLoading(true).build();

		// look up the AdView as a resource and load a request.
		AdView adView = (AdView) this.findViewById(R.id.adView);
		adView.loadAd(new AdRequest());
		// Dropping "thumbs/thumbs_" from the thumbnail URL gives the full-size image URL. The
		// spinner shows while it loads and hides on success or failure.
		ImageLoader.getInstance().displayImage(
				imageUrls.replace("thumbs/thumbs_", ""), im, options,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						spinner.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						spinner.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						spinner.setVisibility(View.GONE);
						im.setScaleType(ScaleType.CENTER_CROP);
						// The click-through to PreViewImage is attached only in onLoadingComplete,
						// so an image that failed to load cannot be tapped.
						im.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(getApplicationContext(),
										PreViewImage.class);
								i.putExtra("data", imageUrls.replace(
										"thumbs/thumbs_", ""));
								startActivity(i);
							}
						});
					}
				});

		FlowLayout fl = new FlowLayout(this);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.tags);
		// Each comma-separated tag becomes a trimmed button label; for example "nature, sky" gives
		// the buttons "nature" and "sky".
		String[] myStrings = desc.split(",");
		int prevTextViewId = 0;
		for (int i = 0; i < myStrings.length; i++) {
			final Button textView = new Button(getApplicationContext());
			textView.setText(myStrings[i].trim());
			TypedValue outValue = new TypedValue();
			// themeName resolves to "red" or "bup" under the themes above. Any other value,
			// including the Sherlock themes, falls back to the red button background.
			getTheme().resolveAttribute(R.attr.themeName, outValue, true);

			if ("red".equals(outValue.string)) {
				textView.setBackgroundResource(R.drawable.btn_cab_done_red);
			} else if ("bup".equals(outValue.string)) {
				textView.setBackgroundResource(R.drawable.btn_cab_done_publer);
			} else {
				textView.setBackgroundResource(R.drawable.btn_cab_done_red);
			}

			textView.setTextSize(10);
			// Tapping a tag opens TagsGridActivity with the tag text as the "cat" extra.
			textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("TAG", "The Text is" + textView.getText());
					Intent intent = new Intent(getApplicationContext(),
							TagsGridActivity.class);
					intent.putExtra("cat", textView.getText());
					startActivity(intent);
				}
			});

			textView.setPadding(4, 4, 4, 4);
			textView.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			// The buttons get ids 1, 2, 3 and so on in tag order.
			textView.setId(++prevTextViewId);
			fl.addView(textView, new FlowLayout.LayoutParams(3, 0));
		}
		layout.addView(fl);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_paper, menu);

		return true;
	}

	@SuppressLint("SdCardPath")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.save:
			// Save this image
			new_download_num = 0;
			// down_num must be empty or a decimal integer; empty counts as 0, so the value sent
			// becomes 1.
			if (down_num.equalsIgnoreCase("")) {
				down_num = "0";
			}
			int parsedDown = Integer.parseInt(down_num);
			new_download_num = parsedDown + 1;
			// The name is the text between the last '/' and the last '.' of the URL as received,
			// thumbnail prefix included: ".../thumbs/thumbs_sky.png" gives "thumbs_sky", saved as
			// thumbs_sky.jpg.
			file_name = imageUrls.substring(imageUrls.lastIndexOf('/') + 1,
					imageUrls.lastIndexOf('.'));
			File check = new File("/sdcard/UltraWallpaper/" + file_name + ".jpg");
			// If the file already exists, only a message is shown: nothing is downloaded and no
			// count is posted.
			if (check.exists()) {
				AppMsg appMsg = AppMsg.makeText(
						(Activity) context,
						getResources().getString(R.string.fiel_exit_already),
						AppMsg.STYLE_ALERT);
				appMsg.setLayoutGravity(Gravity.TOP);
				appMsg.show();
			} else {
				// The download and the count post run as separate tasks, so the count is sent
				// without waiting for the download to finish or succeed.
				new DownloadFileFromURL().execute(imageUrls.replace(
						"thumbs/thumbs_", ""));
				new DownloadCount().execute();
				for_message = 0;
			}
			break;

		case R.id.setwall:
			// set this image

			new_download_num = 0;
			if (down_num.equalsIgnoreCase("")) {
				down_num = "0";
			}
			int parsedDownSet = Integer.parseInt(down_num);
			new_download_num = parsedDownSet + 1;
			file_name = imageUrls.substring(imageUrls.lastIndexOf('/') + 1,
					imageUrls.lastIndexOf('.'));

			set_as_check = new File("/sdcard/UltraWallpaper/" + file_name + ".jpg");
			if (set_as_check.exists()) {
				// An image that is already saved goes straight to the set-as chooser; the
				// read-permission flag lets the chosen app open the file URI.
				Intent intent = Pass.createSetAsIntent(Uri.fromFile(set_as_check), null);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(intent,getResources().getString(R.string.set_as_string)));
			} else {
				new DownloadFileFromURL().execute(imageUrls.replace(
						"thumbs/thumbs_", ""));
				new DownloadCount().execute();
				// Setting for_message after execute still works, because onPostExecute runs on the
				// main thread and so cannot run until this handler returns.
				for_message = 1;
			}

			break;

		case R.id.faver:
			// Add me to fav
			DatabaseHandler dbv = new DatabaseHandler(this);
			SQLiteDatabase db = dbv.getWritableDatabase();
			// The favorite lookup matches the full received URL, bound as a query argument.
			Cursor cursor = db.rawQuery(
					"SELECT * FROM Favoritesimg WHERE url = ?",
					new String[] { imageUrls });
			if (cursor.moveToFirst()) {
				AppMsg.Style style = new AppMsg.Style(AppMsg.LENGTH_SHORT, R.color.darkred);
				AppMsg appMsg = AppMsg.makeText((Activity) context,
						getResources().getString(R.string.fiel_exit_already),
						style);
				appMsg.setLayoutGravity(Gravity.TOP);
				appMsg.show();
			} else {
				// The stored name is worked out exactly like file_name, and the stored URL is the
				// one as received.
				dbv.addContact(new Image(imageUrls.substring(imageUrls.lastIndexOf('/') + 1,
						imageUrls.lastIndexOf('.')), imageUrls));
				AppMsg.Style style = new AppMsg.Style(AppMsg.LENGTH_SHORT, R.color.tomato);
				AppMsg appMsg = AppMsg.makeText((Activity) context,
						getResources().getString(R.string.add_fav), style);
				appMsg.setLayoutGravity(Gravity.TOP);
				appMsg.show();

			}
			cursor.close();
			dbv.close();
			// The favorite counter is increased and posted in both branches, including when the
			// image was already a favorite.
			new_fav_num = 0;
			if (fav_num.equalsIgnoreCase("")) {
				fav_num = "0";
			}
			int parsedFav = Integer.parseInt(fav_num);
			new_fav_num = parsedFav + 1;
			new FavoriteCount().execute();
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		new DownloadCount().cancel(true);
		new FavoriteCount().cancel(true);
		// The dialog is closed if it is still on screen when the activity is destroyed, so its
		// window does not outlive the activity.
		if (mProgressDialog.isShowing()) {
			mProgressDialog.cancel();
		}
	}

	/**
	 * Background Count
	 * */

	class DownloadCount extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The server gets the image's pid and the already-incremented download count, as
			// strings.
			params.add(new BasicNameValuePair("pid", pid));
			params.add(new BasicNameValuePair("down", ""
					+ new_download_num));

			// getting JSON string from URL
			JSONObject json = jsonParser.makeHttpRequest(
					"http://wallpapers.example/new_down_count.php", "POST", params);
			// The reply is logged as received. A reply without a success field only leads to
			// printStackTrace; nothing else reacts to the result.
			Log.w("***", json.toString());

			try {
				int success = json.getInt(TAG_SUCCESS);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String file_url) {

		}
	}

	/**
	 * Background Async Task to download file
	 * */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();
		}

		@SuppressLint("SdCardPath")
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			InputStream input = null;
			OutputStream output = null;
			try {
				String test = f_url[0];
				// Spaces in the URL are encoded before it is opened; for example "my wall.jpg"
				// becomes "my%20wall.jpg".
				test = test.replace(" ", "%20");
				URL url = new URL(test);
				URLConnection conection = url.openConnection();
				conection.connect();
				// this will be useful so that you can show a tipical 0-100%
				// progress bar
				int lenghtOfFile = conection.getContentLength();

				// download the file
				input = new BufferedInputStream(url.openStream(),
						8192);

				String root = Environment.getExternalStorageDirectory()
						.toString();
				File myDir = new File(root + "/UltraWallpaper");
				// mkdirs creates the UltraWallpaper folder when it is missing; its return value is
				// ignored.
				myDir.mkdirs();

				// Output stream
				output = new FileOutputStream(
						"/sdcard/UltraWallpaper/" + file_name + ".jpg");

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					// Percent is total*100/length, computed in long so the product cannot overflow
					// an int. For example, 524288 bytes read of 1048576 gives 50.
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
				// A non-null result tells onPostExecute that the download failed; success returns
				// null.
				return e.toString();
			}

			return null;
		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			mProgressDialog.setIndeterminate(false);
			// A maximum of 100 matches the percentages published from doInBackground.
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/

		@SuppressLint("SdCardPath")
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after the file was downloaded
			mProgressDialog.dismiss();
			// The failure message ends the method early, so neither the completed message nor the
			// set-as step runs for a failed download.
			if (file_url != null) { // the download failed
				AppMsg appMsg = AppMsg.makeText((Activity) context,
						getResources().getString(R.string.download_failed),
						AppMsg.STYLE_ALERT);
				appMsg.setLayoutGravity(Gravity.TOP);
				appMsg.show();
				return;
			}
			// for_message was set by the menu branch that started this task: 0 after save, 1 after
			// set-as.
			if (for_message == 0) {

				AppMsg appMsg = AppMsg.makeText((Activity) context,
						getResources().getString(R.string.complete_download),
						AppMsg.STYLE_INFO);
				appMsg.setLayoutGravity(Gravity.TOP);
				appMsg.show();
			} else if (for_message == 1) {
				// The file is checked again after the download: when it exists, the same set-as
				// chooser opens as for an image that was already saved.
				set_as_check = new File("/sdcard/UltraWallpaper/" + file_name
						+ ".jpg");
				if (set_as_check.exists()) {
					Intent intent = Pass.createSetAsIntent(Uri.fromFile(set_as_check), null);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(intent, getResources().getString(R.string.set_as_string)));
				} else {
					// When the file is not found, an ACTION_SEND share chooser is offered with a
					// URI parsed from the plain file path.
					Uri imageUri = Uri.parse("/sdcard/UltraWallpaper/"
							+ file_name + ".jpg");
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/png");
					intent.putExtra(Intent.EXTRA_STREAM, imageUri);
					startActivity(Intent.createChooser(intent, "Share"));
				}

			}
		}

	}

	class FavoriteCount extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The favorite update follows the same pattern as DownloadCount: it posts pid and the
			// incremented favorite count and only logs the reply.
			params.add(new BasicNameValuePair("pid", pid));
			params.add(new BasicNameValuePair("fav", ""
					+ new_fav_num));

			// getting JSON string from URL
			JSONObject json = jsonParser.makeHttpRequest(
					"http://wallpapers.example/new_fav_count.php", "POST", params);
			// check log cat fro response
			Log.w("***", json.toString());

			try {
				int success = json.getInt(TAG_SUCCESS);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String file_url) {

		}
	}
}
