/*
 * Shows a grid of thumbnail images found by searching a gallery web service for the title passed
 * in the launching intent. onCreate applies the saved theme, adds an ad banner and a custom action
 * bar title, then starts GetSectionDetails, which downloads and parses the search JSON on a
 * background thread into imgList. Its onPostExecute reverses that list, splits it into parallel
 * arrays (thumbnail URLs, descriptions, ids, download and favourite counts) and attaches
 * ImageAdapter, which loads each thumbnail and shows its counts. Tapping a cell hands every array
 * plus the tapped position to ImagePagerActivity.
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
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

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageGridActivity extends SherlockActivity implements AdListener {
	protected ImageLoader imageLoader;
	DisplayImageOptions options;
	boolean pauseOnScroll = false;
	boolean pauseOnFling = true;
	GridView listView;
	String cat_num;
	String title;
	SharedPreferences prefs;
	/**
	 * Parallel arrays filled together in onPostExecute, so index i in each describes the same
	 * image; they stay null until the search finishes.
	 */
	private String[] urls;
	private String[] desc;
	private String[] pid;
	private String[] name;
	String[] imageUrls;
	String[] down_num;
	String[] fav_num;

	JSONParser jsonParser = new JSONParser();
	
	private static final String TAG_PID = "pid";
	private static final String TAG_DOWN = "down";
	private static final String TAG_FAV  = "fav";
	/**
	 * Filled by doInBackground and read again in onPostExecute; both the returned result and this
	 * field are the same list object.
	 */
	ArrayList<HashMap<String, String>> imgList = new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//load themes
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// An empty or "1" value gives the red theme, "2" to "4" the purple one, "5" and "6" the
		// Sherlock dark and light themes; any other value leaves the manifest theme in place.
		String Theme = prefs.getString("preftheme", "");
	    if (Theme.equalsIgnoreCase("")) {
	    	setTheme(R.style.Theme_Red);
	    }else if (Theme.equalsIgnoreCase("1")) {
	    	setTheme(R.style.Theme_Red);
		}else if (Theme.equalsIgnoreCase("2")) {
			setTheme(R.style.Theme_Publer);
		}else if (Theme.equalsIgnoreCase("3")) {
			setTheme(R.style.Theme_Publer);
		}else if (Theme.equalsIgnoreCase("4")) {
			setTheme(R.style.Theme_Publer);
		}else if (Theme.equalsIgnoreCase("5")) {
			setTheme(R.style.Theme_Sherlock);
		}else if (Theme.equalsIgnoreCase("6")) {
			setTheme(R.style.Theme_Sherlock_Light);
		}
		
		//end load theme
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.ac_image_grid);

		//ads
		AdView adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_AD_UNIT_ID");		
		adView.setAdListener(this);
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.mony);
		// The banner is pinned to the bottom of the R.id.mony container; the test-device entry
		// makes emulator runs receive test ads.
		RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); //For Align Bottom
		rl.addView(adView,params);
		AdRequest request = new AdRequest();	
		request.addTestDevice(AdRequest.TEST_EMULATOR);		
		adView.loadAd(request);		
		//end ads
		
		// get section title
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		Bundle bundle = getIntent().getExtras();
		// Without extras, cat_num and title stay null, and the action bar title and search term
		// are built from that null title.
		if (bundle != null) {
		cat_num = bundle.getString("cat");
		title = bundle.getString("title");
		getSupportActionBar().setTitle(bundle.getString("title"));
		}			
		// end section title
		
		//top title
		getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		setTitle("");	
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		LayoutInflater inflator = LayoutInflater.from(this);
		final View v = inflator
		.inflate(R.layout.action_bar_text, null);
		TextView titleTV = (TextView) v
		.findViewById(R.id.action_custom_title);
		Typeface type = Typeface.createFromAsset(getAssets(),"fonts/BebasNeue.otf");
		titleTV.setTypeface(type);
		titleTV.setText(title);
		getSupportActionBar().setCustomView(v);
		getSupportActionBar().setDisplayShowCustomEnabled(true);	
		
		
		//json start
		new GetSectionDetails().execute();
		//end json
		
		
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		// Display settings for thumbnails: a 1500 ms fade-in, memory and disc caching, and RGB_565
		// bitmaps, which take two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(1500))
				.build();

		// With pauseOnScroll false and pauseOnFling true, image loading keeps running during slow
		// scrolls and pauses only while the grid flings.
		PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, pauseOnScroll, pauseOnFling);
		listView = (GridView) findViewById(R.id.gridview);		
		listView.setOnScrollListener(listener);
		
		
	}
	
	
	/**
	 * Runs the search off the UI thread and shows the indeterminate title-bar spinner from
	 * onPreExecute until onPostExecute hides it.
	 */
	class GetSectionDetails extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ImageGridActivity.this.getSherlock().setProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
			
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			// The title is percent-encoded, so spaces, "&", "#" and other letters reach the search whole.
			HttpGet request = new HttpGet("http://gallery-host.example/?callback=json&format=json&method=search&&term="+Uri.encode(title));
			try {
			HttpResponse response = httpclient.execute(request);
			
			String _response = EntityUtils.toString(response.getEntity());
	            	
        		JSONObject json = new JSONObject(_response); 
        		
        		JSONArray productObj  = json.getJSONArray("images"); // JSON Array
        		
        		
        		// Each array element must hold _ngiw._cache with all keys read below; getString
        		// throws JSONException on a missing key, which ends the loop and leaves only the
        		// entries added before it.
        		for (int i = 0; i < productObj.length(); i++) {
        			 JSONObject product = productObj.getJSONObject(i);
        			 // These two values are discarded, but the lookups still throw if alttext or
        			 // author is absent.
        			 product.getJSONObject("_ngiw").getJSONObject("_cache").getString("alttext");
        			 product.getJSONObject("_ngiw").getJSONObject("_cache").getString("author");      			 
        			 String filename = product.getJSONObject("_ngiw").getJSONObject("_cache").getString("filename");
        			 String down = product.getJSONObject("_ngiw").getJSONObject("_cache").getString("down");
        			 String fav = product.getJSONObject("_ngiw").getJSONObject("_cache").getString("fav");
        			 String desc = product.getJSONObject("_ngiw").getJSONObject("_cache").getString("description");
        			 String pid = product.getJSONObject("_ngiw").getJSONObject("_cache").getString("pid");
        			 // This local title is the entry's own title, later used as the folder name in
        			 // the thumbnail path, and differs from the activity's search title.
        			 String title = product.getJSONObject("_ngiw").getJSONObject("_cache").getString("title");
        			
        			 HashMap<String, String> map = new HashMap<String, String>();
        			 map.put(TAG_PID, pid);
        			 map.put("filename", filename);    
        			 map.put("title", title); 
        			 map.put("down", down);
        			 map.put("fav", fav);
        			 map.put("description", desc);        			
					 imgList.add(map);        			
        			
        			 }
        		
				}catch (JSONException e) {
					 e.printStackTrace();		 
				 } catch (ClientProtocolException e) {
					e.printStackTrace();
				 } catch (IOException e) {
					e.printStackTrace();
				 	}
			httpclient.getConnectionManager().shutdown();
		
			return imgList;
			
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			
			ImageGridActivity.this.getSherlock().setProgressBarIndeterminateVisibility(false);
			
			Log.w("*Array*", result.toString());
			// Reversing puts the last entry from the server first; with entries A, B, C the grid
			// shows C, B, A, and every array below follows that order.
			Collections.reverse(imgList);		
						
	        urls = new String[imgList.size()];
	    	desc = new String[imgList.size()];
	    	pid = new String[imgList.size()];
	    	down_num = new String[imgList.size()];
	    	fav_num = new String[imgList.size()];
	        for (int i = 0; i < imgList.size(); i++) {
	            // Builds each thumbnail URL from the entry's title folder and its filename
	            // prefixed with "thumbs_" under the thumbs directory.
	            urls[i] = "http://gallery-host.example/wp-content/gallery//"+imgList.get(i).get("title")+"/thumbs/thumbs_"+imgList.get(i).get("filename");
	            desc[i] = imgList.get(i).get("description");
	            down_num[i] = imgList.get(i).get("down");
	            fav_num[i] = imgList.get(i).get("fav");
	            pid[i] = imgList.get(i).get(TAG_PID);
	        }
	        Log.i("array String[]", Arrays.toString(urls));
	        imageUrls = urls;
	        // The adapter is attached only after imageUrls is assigned, because getCount reads its
	        // length.
	        listView.setAdapter(new ImageAdapter());	
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	startImagePagerActivity(position);
	            	Log.w("pid", pid[position]);
	            }
	        });
		
		}
		
	}
	
	

	/**
	 * Binds each grid cell to imageUrls[position] and shows the matching download and favourite
	 * counts once the image has loaded.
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
			View v = convertView;
			final ViewHolder holder;			
			// Recycled cells reuse the ViewHolder stored in the view tag instead of calling
			// findViewById again.
			if (convertView == null) {
				v = getLayoutInflater().inflate(R.layout.item_grid_image_text, parent, false);
				holder = new ViewHolder();
				holder.down_text = ((TextView) v.findViewById(R.id.down_view));
				holder.fav_text = ((TextView) v.findViewById(R.id.fav_view));
				holder.imageview = ((ImageView) v.findViewById(R.id.image));
				holder.spinner = (ProgressBar) v.findViewById(R.id.loading);
				holder.delete = ((ImageView) v.findViewById(R.id.delete));
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}						
			// Every overlay is hidden first because a recycled cell may still show the spinner or
			// counts of the image it held before.
			holder.spinner.setVisibility(View.GONE);
			holder.delete.setVisibility(View.GONE);
			holder.down_text.setVisibility(View.GONE);
			holder.fav_text.setVisibility(View.GONE);
			final ViewHolder boundHolder = holder;
			// Loads through the shared ImageLoader with the settings in OptionImage.options; the
			// listener toggles the spinner and fills in the counts.
			ImageLoader
			.getInstance()
			.displayImage(
			imageUrls[position],
			holder.imageview, OptionImage.options,
			new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				boundHolder.spinner.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
				// Every failure type takes the same path, so the spinner is hidden whatever the
				// reason.
				switch (failReason.getType()) {
					default:
					break;
				}
				boundHolder.spinner.setVisibility(View.GONE);
				}
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						boundHolder.spinner.setVisibility(View.GONE);
						boundHolder.down_text.setText(down_num[position]);
						boundHolder.fav_text.setText(fav_num[position]);
						
						// A count of exactly "0" stays hidden; for example, down "0" and fav "12"
						// show only the favourite count.
						if (down_num[position].equals("0")) {
							boundHolder.down_text.setVisibility(View.GONE);
						}else{
							boundHolder.down_text.setVisibility(View.VISIBLE);
						}
						if (fav_num[position].equals("0")) {
							boundHolder.fav_text.setVisibility(View.GONE);
						}else{
							boundHolder.fav_text.setVisibility(View.VISIBLE);
						}
					}	
			});				
			return v;
		}
	}

	
	/**
	 * Sends the full parallel arrays under fixed keys together with the tapped index, so the pager
	 * can open at that image and page through the rest.
	 */
	private void startImagePagerActivity(int position) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("IMAGES", imageUrls);
		intent.putExtra(TAG_PID, pid);
		intent.putExtra(TAG_DOWN, down_num);
		intent.putExtra(TAG_FAV, fav_num);	
		intent.putExtra("desc", desc);
		intent.putExtra("IMAGE_POSITION", position);
		startActivity(intent);
	}
	
	/**
	 * The screen takes no action on any ad event; these callbacks only satisfy AdListener.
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
