/*
 * Applies the theme chosen in preferences and starts a background fetch of the newest-image list.
 * Only when the fetch ends, whether or not it succeeded, are the two tabs added; their listeners
 * swap a fixed fragment into the content area. The fetched JSON text is kept under "newimage" in
 * the default preferences. The options menu opens either a search dialog that starts the image
 * grid, or the settings screen.
 */
package com.zalvarex.ultrahd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalvarex.ultrahd.fragment.TopDownload;
import com.zalvarex.ultrahd.fragment.TopFavorites;
import com.zalvarex.ultrahd.section.ImageGridActivity;
import com.zalvarex.ultrahd.setting.UserSettingActivity;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

/**
 * The main screen: fetches the newest images into the "newimage" preference, then shows the
 * most downloaded and the most favourited, one per tab.
 */
public class MainActivity extends SherlockFragmentActivity {
	/**
	 * The response body must be a JSON array to be kept.
	 */
	static final String NEW_IMAGES_URL = "http://images.example/new_images.php";
	static final int MENU_SEARCH = 1;
	static final int MENU_SETTINGS = 2;
	/**
	 * Default shared preferences, set first in onCreate and also used by the fetch thread.
	 */
	SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// An unset value gives "" and so the red theme; a value outside "1" to "6" leaves the
		// manifest's theme in place.
		String theme = prefs.getString("preftheme", "");
		if (theme.equals("2") || theme.equals("3") || theme.equals("4")) {
			setTheme(R.style.Theme_Publer);
		} else if (theme.equals("5")) {
			setTheme(R.style.Theme_Sherlock);
		} else if (theme.equals("6")) {
			setTheme(R.style.Theme_Sherlock_Light);
		} else if (theme.equals("") || theme.equals("1")) {
			setTheme(R.style.Theme_Red);
		}
		// The theme must be set before super.onCreate builds the window, or it would not take
		// effect.
		super.onCreate(savedInstanceState);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Runs on every onCreate, so a recreated activity fetches again.
		new GetNewImages().execute();
	}

	/** Keeps the fetched list under "newimage"; when the fetch fails the kept list stays. */
	class GetNewImages extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The status code is not checked; whatever body comes back is parsed below.
				HttpResponse response = new DefaultHttpClient().execute(new HttpGet(NEW_IMAGES_URL));
				String list = EntityUtils.toString(response.getEntity());
				// Parsed only as a check: a body that is not a JSON array throws JSONException,
				// and the kept list is left unchanged.
				new JSONArray(list); // only a list is kept
				// Stores the raw text, not the parsed array.
				prefs.edit().putString("newimage", list).commit();
			} catch (Exception e) {
				Log.w("MainActivity", "Newest images not fetched, the kept list stays", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after doInBackground, even when the fetch failed, so the
			// tabs always appear.
			ActionBar bar = getSupportActionBar();
			bar.addTab(bar.newTab().setText("Top Downloads").setTabListener(new TabListener(new TopDownload())));
			bar.addTab(bar.newTab().setText("Top Favorites").setTabListener(new TabListener(new TopFavorites())));
		}
	}

	/**
	 * Each tab owns one fragment instance, which is reused every time the tab is selected.
	 */
	static class TabListener implements ActionBar.TabListener {
		private final Fragment fragment;

		TabListener(Fragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Replaces the activity's root content with the tab's fragment.
			ft.replace(android.R.id.content, fragment);
		}

		/**
		 * Nothing is removed on unselect, because the next tab's replace swaps the fragment out.
		 */
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, "Search");
		// The settings title comes from a string resource, while the search title is a literal.
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SEARCH) {
			final EditText term = new EditText(this);
			new AlertDialog.Builder(this).setTitle("Search").setView(term)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The trimmed text goes out as both title and cat; an empty search
							// still starts the grid.
							String text = term.getText().toString().trim();
							startActivity(new Intent(MainActivity.this, ImageGridActivity.class)
									.putExtra("title", text).putExtra("cat", text));
						}
					}).show();
			return true;
		} else if (item.getItemId() == MENU_SETTINGS) {
			startActivity(new Intent(this, UserSettingActivity.class));
			return true;
		}
		// Other items, such as home, fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
