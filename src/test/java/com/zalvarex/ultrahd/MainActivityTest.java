/*
 * Tests the launcher screen. MainActivity fetches the newest images and keeps them in default
 * shared preferences under "newimage". It shows two tabs, each with a grid: one shows download
 * counts and one shows favourite counts. A tap on a cell starts the pager with the tab's list as
 * parallel arrays of urls, ids, counts and descriptions. With the server stopped, the kept list is
 * shown instead, and the tests check how malformed entries affect the sorting.
 */
package com.zalvarex.ultrahd;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import com.actionbarsherlock.app.ActionBar;
import com.zalvarex.ultrahd.viewr.ImagePagerActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandInServer;

public class MainActivityTest extends AppTest {

	/** Starts the launcher, as Android would, and waits for its list. */
	MainActivity launch() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The activity is ready once both tabs exist and the grid is in the layout, since both
		// come from background work.
		waitFor(() -> activity.getSupportActionBar().getTabCount() == 2 && activity.findViewById(R.id.gridview) != null);
		return activity;
	}

	/** Shows the tab; returns the counts its cells show once their images have loaded. */
	static String counts(MainActivity activity, int tab, int countView) throws Exception {
		ActionBar bar = activity.getSupportActionBar();
		bar.selectTab(bar.getTabAt(tab));
		// Runs the tab's fragment change at once, so the grid found next belongs to the selected
		// tab.
		activity.getSupportFragmentManager().executePendingTransactions();
		StringBuilder shown = new StringBuilder();
		// A hidden count is appended as "null", so hidden cells still show up in the result.
		for (View cell : cells((GridView) activity.findViewById(R.id.gridview))) shown.append(shown(cell, countView)).append(' ');
		return shown.toString().trim();
	}

	/** The counts of a tab's list in its order, as a tap hands them to the pager. */
	String order(MainActivity activity, int tab, String key) throws Exception {
		counts(activity, tab, R.id.down_view);
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		// Tapping the first cell sends the whole list in the tab's order, so the array under the
		// key shows that order.
		grid.performItemClick(null, 0, 0);
		return String.join(" ", nextStarted().getStringArrayExtra(key));
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void w1_mainScreenKeepsTheNewestImagesAndShowsBothTopLists() throws Exception {
		MainActivity activity = launch();
		// Four images are kept after the fetch. The first tab orders them by downloads, largest
		// first (12 5 3 0), and the second by favourites (40 7 3 0).
		assertEquals(4, new JSONArray(prefs().getString("newimage", "[]")).length());
		assertEquals("12 5 3 0", counts(activity, 0, R.id.down_view));
		assertEquals("40 7 3 0", counts(activity, 1, R.id.fav_view));

		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		// The favourites tab is still selected, so its first cell is the forest image, and its
		// thumbnail url, id and tags are passed to the pager.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent pager = nextStarted();
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		assertEquals("http://images.example/wp-content/gallery//nature/thumbs/thumbs_forest.jpg", pager.getStringArrayExtra("IMAGES")[0]);
		assertEquals("2", pager.getStringArrayExtra("pid")[0]);
		assertEquals("forest, green", pager.getStringArrayExtra("desc")[0]);
	}

	/**
	 * Builds one entry in the server's JSON shape, with the counts held as strings.
	 */
	static String image(String pid, String down, String fav) {
		return "{\"pid\":\"" + pid + "\",\"filename\":\"car.jpg\",\"down\":\"" + down + "\",\"fav\":\"" + fav + "\",\"gallery\":\"cars\",\"description\":\"\"}";
	}

	@Test
	public void w1_withTheServerDownTheKeptListIsShown() throws Exception {
		String kept = "[" + image("8", "1", "5") + "," + image("9", "4", "2") + "]";
		prefs().edit().putString("newimage", kept).commit();
		StandInServer.stop();
		MainActivity activity = launch();
		// A failed fetch leaves the kept list exactly as it was.
		assertEquals(kept, prefs().getString("newimage", null));
		// Both tabs sort in descending order: downloads give 4 then 1, the reverse of the stored
		// order, and favourites give 5 then 2.
		assertEquals("4 1", order(activity, 0, "down"));
		assertEquals("5 2", order(activity, 1, "fav"));
	}

	@Test
	public void topListsStopAtAMalformedEntryAndLeaveItUnsorted() throws Exception {
		StandInServer.stop();
		// The third entry has no counts, so the list ends before it: the first two, 1 and 9, come
		// through unsorted and entry 4 is not listed.
		prefs().edit().putString("newimage", "[" + image("1", "1", "1") + "," + image("2", "9", "9") + ",{\"pid\":\"3\"}," + image("4", "50", "50") + "]").commit();
		assertEquals("1 9", order(launch(), 0, "down"));

		prefs().edit().putString("newimage", "[" + image("1", "1", "2") + "," + image("2", "x", "9") + "]").commit();
		MainActivity activity = launch();
		assertEquals("1 x", order(activity, 0, "down")); // a count that is no number leaves the list as it came
		// By favourites both counts are numbers, so that tab still sorts: 9 before 2.
		assertEquals("9 2", order(activity, 1, "fav"));
	}
}
