/*
 * Shows the image list saved in preferences as a thumbnail grid ordered by favorite count, with a
 * bottom banner ad. onCreateView configures the shared image loader, adds the ad and starts
 * GetSectionDetails. That task parses the "newimage" JSON from default preferences off the UI
 * thread and sorts it by the fav field. Its onPostExecute copies the sorted entries into parallel
 * array fields and then attaches ImageAdapter and the click handler, so the grid content and taps
 * depend on that step finishing. A tap launches ImagePagerActivity with the arrays and the tapped
 * index.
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

public class TopFavorites extends SherlockFragment implements AdListener {
	SharedPreferences prefs;
	JSONObject jsonobject;
	JSONArray jsonarray;
    GridView listView;
	protected ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * The adapter's count and addresses come from this array; it is set to urls after parsing.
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
	 * Parsed entries, one map per JSON object with keys pid, filename, down, fav, gallery and
	 * description; written in the background and read later on the UI thread.
	 */
	ArrayList<HashMap<String, String>> arraylist;
	private static final String TAG_PID = "pid";

	/**
	 * With these flags image loading continues during a drag and pauses only while the grid
	 * flings.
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
		
		// This is the same singleton TopDownload configures, and both fragments pass identical
		// settings.
		imageLoader = ImageLoader.getInstance();  
		
		File cacheDir = StorageUtils.getCacheDirectory(getActivity());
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
		// The scroll listener can be set before any adapter exists; only the pause behaviour
		// depends on it.
		listView.setOnScrollListener(listener);
		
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
		// Requests from the emulator are flagged as test requests and get test ads.
		request.addTestDevice(AdRequest.TEST_EMULATOR);
		adView.loadAd(request);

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
	 * Passes all parallel arrays with the tapped index; their shared ordering lets the receiver
	 * read matching values for one entry at IMAGE_POSITION.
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
	 * The data travels through arraylist rather than the return value, which onPostExecute
	 * ignores.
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

				// With no stored list the default "[]" gives length 0, so parsing is skipped and
				// the grid ends up empty.
				JSONArray jsonArray2 = new JSONArray(prefs.getString("newimage", "[]"));
				if(jsonArray2.length()!=0){

				// Clearing makes the list reflect only this parse.
				arraylist.clear();
				for (int i = 0; i < jsonArray2.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();

					jsonArray2.getJSONObject(i);
					jsonobject = jsonArray2.getJSONObject(i);
					// Retrive JSON Objects
					map.put("pid", jsonobject.getString("pid"));
					// getString throws when a key is missing; the catch then keeps the entries
					// already added, with no sort applied.
					map.put("filename", jsonobject.getString("filename"));
					map.put("down", jsonobject.getString("down"));
					map.put("fav", jsonobject.getString("fav"));
					map.put("gallery", jsonobject.getString("gallery"));
					map.put("description", jsonobject.getString("description"));
					// Set the JSON Objects into the array
					arraylist.add(map);
				}

				// Most favorited first
				 Collections.sort(arraylist, new Comparator<HashMap<String,
						 String>>() { public int compare(HashMap<String,String> m1,
						 HashMap<String,String> m2) { return Double.compare(Integer.parseInt(m2.get("fav")),
						 Integer.parseInt(m1.get("fav"))); } });
				}

			} catch (Exception e) {
				// The comparator puts m2 before m1, so higher favorite counts come first: fav
				// values 3, 15 and 9 sort to 15, 9, 3. A non-numeric fav throws
				// NumberFormatException and ends here. The error is only printed, and
				// onPostExecute still runs on the current list.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			// The arrays are sized from the list, so zero entries give zero-length arrays and no
			// grid items.
			urls = new String[arraylist.size()];
			desc = new String[arraylist.size()];
			pid = new String[arraylist.size()];
			down_num = new String[arraylist.size()];
			fav_num = new String[arraylist.size()];

			for (int i = 0; i < arraylist.size(); i++) {
				// Each address joins the fixed base, the gallery value, "/thumbs/thumbs_" and the
				// filename; gallery "g2" with filename "b.png" yields base +
				// "g2/thumbs/thumbs_b.png".
				urls[i] = "http://images.example/wp-content/gallery//"
						+ arraylist.get(i).get("gallery") + "/thumbs/thumbs_"
						+ arraylist.get(i).get("filename");

				down_num[i] = arraylist.get(i).get("down");
				fav_num[i] = arraylist.get(i).get("fav");
				pid[i] = arraylist.get(i).get("pid");
				desc[i] = arraylist.get(i).get("description");
				
			}

			// Assigned before setAdapter, since the adapter reads the length and entries of this
			// field.
			imageUrls = urls;
			listView.setAdapter(new ImageAdapter());
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The clicked position is an index into the sorted arrays sent to the pager.
					startImagePagerActivity(position);
				}
			});
		}
	}

	/**
	 * Position serves as the item id; getItem returns null, so lookups go through positions into
	 * the field arrays.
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
			// A fresh cell is inflated and its child views stored as a ViewHolder tag; recycled
			// cells fetch that tag instead.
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

			// All overlays are hidden first, since a recycled cell could still be showing state
			// from another position.
			holder.spinner.setVisibility(View.GONE);
			holder.down_text.setVisibility(View.GONE);
			holder.fav_text.setVisibility(View.GONE);
			holder.delete.setVisibility(View.GONE);

            ViewHolder holderRef = holder;
			// The spinner shows while loading and hides on failure or success. Only after a
			// successful load does the favorite count for this position appear.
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
							holderRef.fav_text.setVisibility(View.VISIBLE);
							holderRef.fav_text.setText(fav_num[position]);
						}
					});
			
			return view;
		}
	}

	/**
	 * All ad callbacks are empty, so nothing in the grid reacts to ad events.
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
