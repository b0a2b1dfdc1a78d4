/*
 * Shows the image list saved in preferences as a thumbnail grid ordered by download count, with a
 * banner ad pinned to the bottom. onCreateView builds the views and the ad, configures the shared
 * image loader, then starts GetSectionDetails. That task parses the JSON list stored under
 * "newimage" on a background thread and sorts it. Its onPostExecute flattens the sorted entries
 * into parallel array fields and attaches ImageAdapter and the click listener, so the grid fills
 * and taps work only after it has run. A tap opens ImagePagerActivity with those arrays and the
 * tapped index.
 */
package com.zalvarex.ultrahd.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import com.actionbarsherlock.app.SherlockFragment;
import com.zalvarex.ultrahd.R;
import com.zalvarex.ultrahd.options.OptionImage;
import com.zalvarex.ultrahd.viewr.ImagePagerActivity;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopDownload extends SherlockFragment implements AdListener {
	SharedPreferences prefs;
	JSONObject jsonobject;
	JSONArray jsonarray;
    GridView listView;
	protected ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * The adapter reads this array, so its length is the grid's item count; it is replaced with
	 * urls once parsing finishes.
	 */
	String[] imageUrls;
	@SuppressLint("SdCardPath")
	private String[] urls;
	@SuppressLint("SdCardPath")
	private String[] pid;
	@SuppressLint("SdCardPath")
	private String[] desc;
	@SuppressLint("SdCardPath")
	private String[] down_num;
	@SuppressLint("SdCardPath")
	private String[] fav_num;
	@SuppressLint("SdCardPath")
	private String[] cat;
	/**
	 * One map per parsed JSON object, keyed pid, filename, down, fav, gallery and description; the
	 * background task fills it and the UI thread reads it afterwards.
	 */
	ArrayList<HashMap<String, String>> arraylist;
	private static final String TAG_PID = "pid";

	/**
	 * With these values the loader keeps fetching while the user drags the grid and pauses only
	 * during a fling.
	 */
	boolean pauseOnScroll = false;
	boolean pauseOnFling = true;
	AdView adView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ac_image_grid, container, false);
		arraylist = new ArrayList<HashMap<String, String>>();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// urls is null on a fresh fragment, so imageUrls stays null until onPostExecute; no
		// adapter is attached before then, so nothing reads it early.
		imageUrls = urls;

		adView = new AdView(getActivity(), AdSize.SMART_BANNER,
				"YOUR_AD_UNIT_ID");
		adView.setAdListener(this);
		RelativeLayout mony = (RelativeLayout) view.findViewById(R.id.mony);
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mony.addView(adView, adParams);
		AdRequest request = new AdRequest();
		// Marks the emulator as a test device, so requests from it are served test ads.
		request.addTestDevice(AdRequest.TEST_EMULATOR);
		adView.loadAd(request);
		
		File cacheDir = StorageUtils.getCacheDirectory(getActivity());
		// ImageLoader is a process-wide singleton, and TopFavorites applies this same
		// configuration: five threads, lowered priority and an unbounded disc cache with hash-code
		// file names.
		imageLoader = ImageLoader.getInstance();  
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getActivity()).threadPoolSize(5)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCache(new UnlimitedDiscCache(cacheDir))
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.build();
		// Initialize ImageLoader with configuration.
		imageLoader.init(config);
		PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, pauseOnScroll, pauseOnFling);

		// DisplayImageOptions : Use it if you want Cache Memory or Disc or
		// define action when Loading, Fail, During loading
		options = OptionImage.options;
		
		listView = (GridView) view.findViewById(R.id.gridview);
		listView.setOnScrollListener(listener);

		// Load the cached image list in the background
		new GetSectionDetails().execute();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		adView.destroy(); // each view makes its own banner, released with it
	}

	/**
	 * Sends every parallel array plus the tapped index. Because they share one order, the receiver
	 * can find the same entry in each one by IMAGE_POSITION.
	 */
	private void startImagePagerActivity(int position) {
		Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
		intent.putExtra("IMAGES", imageUrls);
		intent.putExtra("IMAGE_POSITION", position);
		intent.putExtra(TAG_PID, pid);

		intent.putExtra("down", down_num);
		intent.putExtra("fav", fav_num);
		intent.putExtra("desc", desc);
		startActivity(intent);
	}

	/**
	 * The task's return value is not used; parsed data reaches onPostExecute through the arraylist
	 * field.
	 */
	class GetSectionDetails extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {

			// Parse the image list stored in the preferences
			try {

				// A missing key yields "[]", which parses to an empty array and skips the branch,
				// leaving the list created in onCreateView empty.
				JSONArray jsonArray2 = new JSONArray(prefs.getString("newimage", "[]"));
				if(jsonArray2.length()!=0){
				// Clearing first means the list holds only the entries from this parse.
				arraylist.clear();
				for (int i = 0; i < jsonArray2.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();

					jsonArray2.getJSONObject(i);
					jsonobject = jsonArray2.getJSONObject(i);
					// Retrive JSON Objects
					map.put("pid", jsonobject.getString("pid"));
					// Each getString throws if its key is absent; the catch then leaves arraylist
					// with only the entries added before that object.
					map.put("filename", jsonobject.getString("filename"));
					map.put("down", jsonobject.getString("down"));
					map.put("fav", jsonobject.getString("fav"));
					map.put("gallery", jsonobject.getString("gallery"));
					map.put("description", jsonobject.getString("description"));
					// Set the JSON Objects into the array
					arraylist.add(map);
				}

				// Most downloaded first
				 Collections.sort(arraylist, new Comparator<HashMap<String,
				 String>>() { public int compare(HashMap<String,String> m1,
				 HashMap<String,String> m2) { return Double.compare(Integer.parseInt(m2.get("down")),
				 Integer.parseInt(m1.get("down"))); } });
				}

			} catch (Exception e) {
				// Sorting compares m2 to m1, so larger counts come first: down values 12, 40 and 7
				// end as 40, 12, 7. A non-numeric count throws NumberFormatException and lands
				// here. Any failure is only logged, and onPostExecute still shows whatever
				// arraylist holds.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			// The arrays are sized to the list, so an empty list gives zero-length arrays and an
			// empty grid.
			urls = new String[arraylist.size()];
			pid = new String[arraylist.size()];
			desc = new String[arraylist.size()];
			down_num = new String[arraylist.size()];
			fav_num = new String[arraylist.size()];

			for (int i = 0; i < arraylist.size(); i++) {
				// Each thumbnail address is the fixed base, then the gallery folder,
				// "/thumbs/thumbs_" and the filename; gallery "g1" with filename "a.jpg" gives
				// base + "g1/thumbs/thumbs_a.jpg".
				urls[i] = "http://images.example/wp-content/gallery//"
						+ arraylist.get(i).get("gallery") + "/thumbs/thumbs_"
						+ arraylist.get(i).get("filename");

				down_num[i] = arraylist.get(i).get("down");
				fav_num[i] = arraylist.get(i).get("fav");
				pid[i] = arraylist.get(i).get("pid");
				desc[i] = arraylist.get(i).get("description");
				
			}

			// This must come before setAdapter, because the adapter takes its count and addresses
			// from this field.
			imageUrls = urls;
			listView.setAdapter(new ImageAdapter());
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position is the sorted index, which lines up with every array sent in the
					// intent.
					startImagePagerActivity(position);
				}
			});
		}
	}

	/**
	 * Adapter over imageUrls that uses the position as the id; getItem returns null, so callers
	 * work with positions.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
               View view = convertView;
			ViewHolder holder;
			// A new cell inflates the layout and caches its child views in a ViewHolder tag; a
			// recycled cell reuses that tag instead of searching again.
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(
						R.layout.item_grid_image_text, parent, false);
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

			// Every bound cell is reset to hidden, because a recycled cell may still show the
			// spinner or count from its earlier position.
			holder.spinner.setVisibility(View.GONE);
			holder.down_text.setVisibility(View.GONE);
			holder.fav_text.setVisibility(View.GONE);
			holder.delete.setVisibility(View.GONE);

            ViewHolder holderRef = holder;
			// The listener shows the spinner while loading and hides it on failure. On success it
			// shows this position's download count, so counts appear only on thumbnails that
			// loaded.
			imageLoader.displayImage(imageUrls[position],
					holder.imageview, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							holderRef.spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							holderRef.spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							holderRef.spinner.setVisibility(View.GONE);
							holderRef.down_text.setVisibility(View.VISIBLE);
							holderRef.down_text.setText(down_num[position]);
						}
					});
			
			return view;
		}
	}

	/**
	 * Every AdListener callback has an empty body, so ad events leave the grid untouched.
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
