/*
 * Runs an image search for a term passed in the launching intent and shows the matching thumbnails
 * in a grid, with download and favourite counts on each cell. onCreate applies the saved theme,
 * builds the layout, ad banner and custom action bar title, then starts GetSectionDetails. Its
 * background step fills imgList from the JSON reply, and its UI-thread step reverses that list
 * into parallel arrays indexed by grid position and only then attaches ImageAdapter. A tap hands
 * all the arrays plus the tapped position to ImagePagerActivity.
 */
package com.zalvarex.ultrahd.section;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.zalvarex.ultrahd.R;
import com.zalvarex.ultrahd.fragment.ViewHolder;
import com.zalvarex.ultrahd.options.OptionImage;
import com.zalvarex.ultrahd.viewr.ImagePagerActivity;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsGridActivity extends SherlockActivity implements
		AdListener {
	String cat_num;
	/**
	 * Holds the same array as urls once the search finishes; the adapter's count and each cell's
	 * image come from it.
	 */
	String[] imageUrls;
	SharedPreferences prefs;
	DisplayImageOptions options;
	String title;
	protected ImageLoader imageLoader;
	/**
	 * With these values the image loader keeps loading during a normal scroll but pauses during a
	 * fling.
	 */
	boolean pauseOnScroll = false;
	boolean pauseOnFling = true;
	GridView listView;
	private String urls[];
	private String name[];
	String desc[];
	private String pid[];
	String down_num[];
	String fav_num[];
	/**
	 * Filled by the background task, one map per search result; reversed in place before display,
	 * so grid position 0 is the last entry in the JSON reply.
	 */
	ArrayList<HashMap<String, String>> imgList = new ArrayList<HashMap<String, String>>();
	JSONParser jsonParser = new JSONParser();
	private static final String TAG_PID = "pid";
	private static final String TAG_DOWN = "down";
	private static final String TAG_FAV = "fav";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference value picks the theme: empty or "1" gives Red, "2" to "4" give Publer,
		// "5" Sherlock, "6" Sherlock Light; any other value keeps the manifest theme. setTheme has
		// to run before setContentView so the inflated views use it.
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

		// Android only accepts window features requested before setContentView, so this call must
		// stay above it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.ac_image_grid);
		AdView adView = new AdView(this, AdSize.SMART_BANNER,
				"YOUR_AD_UNIT_ID");
		adView.setAdListener(this);
		RelativeLayout monyLayout = (RelativeLayout) findViewById(R.id.mony);
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The banner is pinned to the bottom of the mony layout; the emulator is registered as a
		// test device so requests from it get test ads.
		adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		monyLayout.addView(adView, adParams);
		AdRequest adRequest = new AdRequest();
		adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
		adView.loadAd(adRequest);

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			cat_num = extras.getString("cat");
			// The category with spaces removed, e.g. "Sports Cars" becomes "SportsCars"; it serves
			// both as the search term and as the header text.
			title = extras.getString("cat").replace(" ", "");

			getSupportActionBar().setTitle(extras.getString("title"));

			// The task's onPostExecute runs on the UI thread after onCreate returns, so the custom
			// title view set up below already exists when the count is written into it.
			new GetSectionDetails().execute();
		}

		getSupportActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));

		setTitle("");

		// The standard title is hidden and replaced by an inflated view whose text uses the
		// BebasNeue font from assets.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.action_bar_text, null);
		TextView titleTV = (TextView) v.findViewById(R.id.action_custom_title);
		Typeface type = Typeface.createFromAsset(getAssets(),
				"fonts/BebasNeue.otf");
		titleTV.setTypeface(type);

		titleTV.setText(title);

		getSupportActionBar().setCustomView(v);

		getSupportActionBar().setDisplayShowCustomEnabled(true);

		// use Default Configuration

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		// Display settings: memory and disc caching, RGB_565 bitmaps at two bytes per pixel,
		// exact-stretched scaling and a 1500 ms fade-in.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(1500)).build();

		PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader,
				pauseOnScroll, pauseOnFling);

		listView = (GridView) findViewById(R.id.gridview);
		listView.setOnScrollListener(listener);

	}

	/**
	 * Fetches the search results off the UI thread, then builds the arrays and adapter on the UI
	 * thread, showing the indeterminate progress spinner in between.
	 */
	class GetSectionDetails extends
			AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getSherlock().setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... arg0) {
			// HTTP
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter("http.protocol.version",
					HttpVersion.HTTP_1_1);
			HttpResponse response;

			// The term is URI-encoded from the field title; inside the loop below a local title
			// shadows that field and holds each result's gallery folder instead.
			String url1 = "http://wallpaper-site.example/?callback=json&format=json&method=search&&term="
					+ Uri.encode(title);
			String URL = url1.replace(" ", "%20");
			HttpGet get = new HttpGet(URL);

			try {

				response = httpclient.execute(get);
				HttpEntity resEntity = response.getEntity();

				String _response = EntityUtils.toString(resEntity);

				JSONObject json = new JSONObject(_response);
				// getting Array of images
				JSONArray productObj = json.getJSONArray("images");

				// looping through all images
				for (int i = 0; i < productObj.length(); i++) {
					JSONObject product = productObj.getJSONObject(i);
					// Every field comes from the record's _ngiw._cache object; a missing key
					// throws JSONException, which ends the loop but keeps the entries already
					// added.
					String filename = product.getJSONObject("_ngiw")
							.getJSONObject("_cache").getString("filename");

					String down = product.getJSONObject("_ngiw")
							.getJSONObject("_cache").getString("down");

					String fav = product.getJSONObject("_ngiw")
							.getJSONObject("_cache").getString("fav");

					String pid = product.getJSONObject("_ngiw")
							.getJSONObject("_cache").getString("pid");

					String title = product.getJSONObject("_ngiw")
							.getJSONObject("_cache").getString("title");

					HashMap<String, String> map = new HashMap<String, String>();

					map.put(TAG_PID, pid);
					map.put("filename", filename);
					map.put("title", title);
					map.put("down", down);
					map.put("fav", fav);
					map.put("description", product.getJSONObject("_ngiw")
							.getJSONObject("_cache").getString("description"));

					imgList.add(map);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Runs after both success and a caught exception, releasing the client's connections.
			httpclient.getConnectionManager().shutdown();

			return imgList;

		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			// hide the progress indicator after getting all images
			getSherlock().setProgressBarIndeterminateVisibility(false);
			Collections.reverse(imgList);

			// The standard title is hidden, so the count goes to the custom title view.
			((TextView) getSupportActionBar().getCustomView()).setText(
					title + "[ " + imgList.size() + " ]");
			urls = new String[imgList.size()];
			desc = new String[imgList.size()];
			pid = new String[imgList.size()];
			down_num = new String[imgList.size()];
			fav_num = new String[imgList.size()];

			for (int i = 0; i < imgList.size(); i++) {
				// Thumbnail path is the gallery folder named by the result's title, then
				// thumbs/thumbs_ prefixed to the filename, e.g. title "cars" and file "a.jpg" give
				// gallery//cars/thumbs/thumbs_a.jpg.
				urls[i] = "http://wallpaper-site.example/wp-content/gallery//"
						+ imgList.get(i).get("title") + "/thumbs/thumbs_"
						+ imgList.get(i).get("filename");
				// These arrays share indexes with urls, so one grid position picks the matching
				// description, counts and pid.
				desc[i] = imgList.get(i).get("description");
				down_num[i] = imgList.get(i).get("down");
				fav_num[i] = imgList.get(i).get("fav");
				pid[i] = imgList.get(i).get(TAG_PID);

			}
			Log.i("array String[]", Arrays.toString(urls));

			imageUrls = urls;
			// The adapter is attached only here, after every array is filled, because getView and
			// the click handler index them directly.
			listView.setAdapter(new ImageAdapter());
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					startImagePagerActivity(position);
					Log.w("pid", pid[position]);
				}
			});

		}

	}

	/**
	 * Grid cells backed by imageUrls; getItem returns null, so callers work by position only.
	 */
	public class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imageUrls.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			View view = convertView;
			// New cells are inflated once and their child views cached in a ViewHolder stored as
			// the tag; recycled cells reuse that holder.
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.item_grid_image_text,
						parent, false);
				holder = new ViewHolder();
				
				
				holder.down_text = (TextView) view.findViewById(R.id.down_view);
				holder.fav_text = (TextView) view.findViewById(R.id.fav_view);
				
				holder.imageview = (ImageView) view.findViewById(R.id.image);
				holder.spinner = (ProgressBar) view.findViewById(R.id.loading);
				holder.delete = (ImageView) view.findViewById(R.id.delete);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// A recycled cell may still show the previous item's spinner and counts, so everything
			// is hidden before the new image loads.
			holder.spinner.setVisibility(View.GONE);
			holder.delete.setVisibility(View.GONE);
			holder.down_text.setVisibility(View.GONE);
			holder.fav_text.setVisibility(View.GONE);

			// The listener callbacks run later, so they capture this final holder and the final
			// position instead of the mutable holder variable.
			final ViewHolder boundHolder = holder;
			ImageLoader.getInstance().displayImage(imageUrls[position],
					holder.imageview, OptionImage.options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							boundHolder.spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							boundHolder.spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							boundHolder.spinner.setVisibility(View.GONE);

							// Counts are filled in only after the image arrives; a count of "0"
							// stays hidden, any other value is shown.
							boundHolder.down_text.setText(down_num[position]);
							boundHolder.fav_text.setText(fav_num[position]);

							if (down_num[position].equals("0")) {
								boundHolder.down_text.setVisibility(View.GONE);
							} else {
								boundHolder.down_text.setVisibility(View.VISIBLE);
							}
							
							if (fav_num[position].equals("0")) {
								boundHolder.fav_text.setVisibility(View.GONE);
							} else {
								boundHolder.fav_text.setVisibility(View.VISIBLE);
							}

						}
					});

			return view;
		}

	}

	/**
	 * The pager receives every array plus the tapped position, so it can page through all results
	 * starting at the one chosen.
	 */
	private void startImagePagerActivity(int position) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("IMAGES", imageUrls);
		intent.putExtra("pid", pid);
		intent.putExtra("down", down_num);
		intent.putExtra("fav", fav_num);
		intent.putExtra("desc", desc);
		intent.putExtra("IMAGE_POSITION", position);
		startActivity(intent);

	}

	/**
	 * Banner events are required by AdListener but each callback here does nothing, so ad activity
	 * never changes the screen.
	 */
	@Override
	public void onDismissScreen(Ad arg0) {

	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {

	}

	@Override
	public void onLeaveApplication(Ad arg0) {

	}

	@Override
	public void onPresentScreen(Ad arg0) {

	}

	@Override
	public void onReceiveAd(Ad arg0) {

	}

}
