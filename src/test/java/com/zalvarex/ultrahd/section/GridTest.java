/*
 * Tests the search and tag grids against the server's images. ImageGridActivity searches for the
 * "cat" extra and lists the matches newest first. Each cell shows its download and favourite
 * counts and hides a zero count. A tap starts the pager with all results as parallel arrays plus
 * the tapped position. TagsGridActivity lists the images carrying a tag and puts the result count
 * in its title.
 */
package com.zalvarex.ultrahd.section;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvarex.ultrahd.AppTest;
import com.zalvarex.ultrahd.R;
import com.zalvarex.ultrahd.viewr.ImagePagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GridTest extends AppTest {

	@Test
	public void w2_searchGridShowsResultsLastFirstWithCountsAndOpensThePager() throws Exception {
		ImageGridActivity activity = Robolectric.buildActivity(ImageGridActivity.class,
				new Intent(app, ImageGridActivity.class).putExtra("title", "a").putExtra("cat", "a")).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		View[] cells = cells(grid);
		assertEquals(3, cells.length); // car, forest and sunset hold an "a"; the newest comes first
		assertEquals(null, shown(cells[0], R.id.down_view)); // "0" is hidden
		assertEquals("7", shown(cells[0], R.id.fav_view));
		assertEquals("5", shown(cells[1], R.id.down_view));
		assertEquals("40", shown(cells[1], R.id.fav_view));
		assertEquals("12", shown(cells[2], R.id.down_view));

		// Tapping position 1 passes that position and the full result arrays in grid order.
		grid.performItemClick(cells[1], 1, 1);
		Intent pager = nextStarted();
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		assertEquals(1, pager.getIntExtra("IMAGE_POSITION", -1));
		assertEquals("http://gallery-host.example/wp-content/gallery//nature/thumbs/thumbs_forest.jpg", pager.getStringArrayExtra("IMAGES")[1]);
		// The ids 3, 2, 1 confirm the newest-first order, and the count arrays carry the raw
		// strings, "0" included.
		assertArrayEquals(new String[] { "3", "2", "1" }, pager.getStringArrayExtra("pid"));
		assertArrayEquals(new String[] { "0", "5", "12" }, pager.getStringArrayExtra("down"));
		assertArrayEquals(new String[] { "7", "40", "3" }, pager.getStringArrayExtra("fav"));
		assertEquals("forest, green", pager.getStringArrayExtra("desc")[1]);

		activity = Robolectric.buildActivity(ImageGridActivity.class,
				new Intent(app, ImageGridActivity.class).putExtra("title", "city & night").putExtra("cat", "city & night")).setup().get();
		assertEquals(0, cells((GridView) activity.findViewById(R.id.gridview)).length); // the whole term is searched, not "city "
	}

	@Test
	public void w3_tagGridTitleCountsTheResults() throws Exception {
		TagsGridActivity activity = Robolectric.buildActivity(TagsGridActivity.class,
				new Intent(app, TagsGridActivity.class).putExtra("cat", "night ")).setup().get();
		View[] cells = cells((GridView) activity.findViewById(R.id.gridview));
		assertEquals(1, cells.length);
		assertEquals("3", shown(cells[0], R.id.down_view));
		assertEquals(null, shown(cells[0], R.id.fav_view));
		assertEquals("night[ 1 ]", ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString()); // the title shown
	}
}
