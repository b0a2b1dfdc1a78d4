/*
 * Tests the settings screen and the theme choice stored in default shared preferences under
 * "preftheme". Each screen reads that value when it is created, so themeOf writes it first and
 * then builds the activity. The settings screen also offers clearing the cache, sharing the app
 * and opening the developer's store page, each through a preference click listener that the tests
 * call directly.
 */
package com.zalvarex.ultrahd.setting;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.zalvarex.ultrahd.AppTest;
import com.zalvarex.ultrahd.R;
import com.zalvarex.ultrahd.section.ImageGridActivity;
import com.zalvarex.ultrahd.viewr.SingleImagePagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTest {

	/** The theme of a screen opened with the "preftheme" value. */
	int themeOf(Class<? extends android.app.Activity> screen, String value, Intent intent) {
		// commit writes synchronously, so the value is in place before the activity reads it
		// during setup.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preftheme", value).commit();
		return Robolectric.buildActivity(screen, intent).setup().get().getThemeResId();
	}

	@Test
	public void w10_themeChoiceIsHonouredByEveryScreen() {
		// Lined up with the values below: empty and 1 give Red, 2 to 4 give Publer, 5 gives
		// Sherlock and 6 gives Sherlock Light. A value with no theme of its own, 9, leaves the
		// theme from the manifest.
		int[] expected = { R.style.Theme_Red, R.style.Theme_Red, R.style.Theme_Publer, R.style.Theme_Publer, R.style.Theme_Publer,
				R.style.Theme_Sherlock, R.style.Theme_Sherlock_Light, R.style.Theme_Red /* the manifest's */ };
		String[] values = { "", "1", "2", "3", "4", "5", "6", "9" };
		Intent grid = new Intent(app, ImageGridActivity.class).putExtra("title", "x");
		Intent single = new Intent(app, SingleImagePagerActivity.class).putExtra("url", "http://images.example/a.jpg")
				.putExtra("pid", "1").putExtra("down", "0").putExtra("fav", "0").putExtra("desc", "");
		for (int i = 0; i < values.length; i++) {
			// The value string is the assertion message, so a failure names the setting and the
			// screen that broke.
			assertEquals(values[i], expected[i], themeOf(UserSettingActivity.class, values[i], null));
			assertEquals(values[i], expected[i], themeOf(ImageGridActivity.class, values[i], grid));
			assertEquals(values[i], expected[i], themeOf(SingleImagePagerActivity.class, values[i], single));
		}
		TypedValue name = new TypedValue();
		// Resolves the themeName attribute from the default theme; other views read this string to
		// match the chosen theme.
		Robolectric.setupActivity(UserSettingActivity.class).getTheme().resolveAttribute(R.attr.themeName, name, true);
		assertEquals("red", name.string); // what the tag buttons read
	}

	@Test
	public void w10_clearCacheShareAndDeveloperPage() throws Exception {
		final UserSettingActivity activity = Robolectric.setupActivity(UserSettingActivity.class);
		activity.findPreference("clear").getOnPreferenceClickListener().onPreferenceClick(activity.findPreference("clear"));
		// Clearing runs in the background, so the test waits for the Done message instead of
		// checking at once.
		waitFor(() -> "Done".equals(message(activity)));

		activity.findPreference("share").getOnPreferenceClickListener().onPreferenceClick(activity.findPreference("share"));
		// The send Intent is wrapped in a chooser under EXTRA_INTENT. Its text is the store page
		// with a newline on each side, and its subject is the app name.
		Intent share = (Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("\nhttps://play.google.com/store/apps/details?id=com.zalvarex.ultrahd\n", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(app.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));

		activity.findPreference("app").getOnPreferenceClickListener().onPreferenceClick(activity.findPreference("app"));
		assertEquals("https://play.google.com/store/apps/developer?id=ExampleDeveloper", nextStarted().getDataString());
	}
}
