/*
 * Builds the settings screen: it picks a theme from the stored "preftheme" preference before the
 * activity is created, puts a custom-font title in the action bar on Honeycomb and later, then
 * loads the preference XML and wires three entries. The "clear" entry empties the image loader's
 * memory and disk caches and shows a short confirmation at the top. "share" sends a plain-text
 * store link built from the package name through a chooser, and "app" opens a store page. The
 * image loader is the shared singleton, initialised here before any click can use it.
 */
package com.zalvarex.ultrahd.setting;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalvarex.ultrahd.R;
import com.devspark.appmsg.AppMsg;
import com.devspark.appmsg.AppMsg.Style;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UserSettingActivity extends PreferenceActivity {

	SharedPreferences prefs;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Matching ignores case. An empty value or "1" gives Theme_Red, "2" to "4" give
		// Theme_Publer, and "5" and "6" give the two Sherlock themes. Any other value leaves the
		// theme from the manifest in place.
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
		// setTheme has to run before super.onCreate so the chosen theme applies to the views the
		// activity creates.
		super.onCreate(savedInstanceState);

		// getActionBar exists only from Honeycomb, so older devices keep the default title bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setIcon(
					new ColorDrawable(getResources().getColor(
							android.R.color.transparent)));
			// Clearing and hiding the stock title keeps it from showing beside the custom title
			// view.
			setTitle("");
			getActionBar().setDisplayShowTitleEnabled(false);
			View customView = LayoutInflater.from(this).inflate(
					R.layout.action_bar_text, null);
			TextView titleTV = (TextView) customView
					.findViewById(R.id.action_custom_title);
			Typeface type = Typeface.createFromAsset(getAssets(),
					"fonts/BebasNeue.otf");
			titleTV.setText(getResources().getString(R.string.menu_settings));
			titleTV.setTypeface(type);
			getActionBar().setCustomView(customView);
			getActionBar().setDisplayShowCustomEnabled(true);
		}
		
		
		// This must run before the findPreference calls below. The XML has to define the keys
		// "clear", "share" and "app", or those lookups return null and setting their listeners
		// throws.
		addPreferencesFromResource(R.xml.settings);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		
		Preference button = findPreference("clear");
		button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				imageLoader.clearMemoryCache();
				imageLoader.clearDiscCache();
				final Style style = new Style(AppMsg.LENGTH_SHORT, R.color.pressed_red);
				AppMsg appMsg = AppMsg.makeText(UserSettingActivity.this,getResources().getString(R.string.done), style);
				appMsg.setLayoutGravity(Gravity.TOP);
				appMsg.show();
				// Returning true marks the click as handled, so no default preference action
				// follows.
				return true;
			}
		});
		
		Preference share = findPreference("share");
		share.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						getResources().getString(R.string.app_name));
				// Add data to the intent, the receiving app will decide what to
				// do with it.
				String shareMessage = "https://play.google.com/store/apps/details?id="	+ getPackageName();
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n"
						+ shareMessage + "\n");
				// The chooser lets the user pick any app that accepts plain text. Its title is a
				// single space.
				startActivity(Intent.createChooser(shareIntent, " "));
				return true;
			}
		});
		Preference my_app = findPreference("app");
		my_app.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent own_app = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
				startActivity(own_app);
				return true;
			}
		});
	}

	public void Setting() {
		
	}
}
