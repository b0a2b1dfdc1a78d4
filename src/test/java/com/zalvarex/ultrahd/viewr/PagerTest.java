/*
 * Tests the image pager, the single-image screen and the full-size preview. The pager receives
 * parallel arrays of thumbnail urls, ids, counts and descriptions plus a start position. Each page
 * shows its description as tag buttons and shows its image, and a click on the image opens the
 * preview with the full-size url. The save, set-as and favourite menu items download into the save
 * folder, record favourites in the database and post new counts to the server. The tests wait on
 * the message shown and on the server's stored counts.
 */
package com.zalvarex.ultrahd.viewr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.zalvarex.ultrahd.AppTest;
import com.zalvarex.ultrahd.PreViewImage;
import com.zalvarex.ultrahd.R;
import com.zalvarex.ultrahd.db.DatabaseHandler;
import com.zalvarex.ultrahd.section.TagsGridActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PagerTest extends AppTest {
	/**
	 * A thumbnail lives in a gallery's thumbs folder with a thumbs_ prefix. The full image drops
	 * both, so nature/thumbs/thumbs_forest.jpg becomes nature/forest.jpg.
	 */
	static final String THUMBS = "http://gallery-host.example/wp-content/gallery//";

	@Before
	public void clearSaved() {
		// Saved files outlive a test, so each test starts without these names and goes through the
		// download path.
		for (String name : new String[] { "forest", "sunset", "car", "city" }) new File(SAVED, "thumbs_" + name + ".jpg").delete();
	}

	/** The pager as a grid tap opens it: the car (no tags, counts "0" and "") and the forest. */
	ImagePagerActivity openPager(int position) {
		Intent intent = new Intent(app, ImagePagerActivity.class)
				.putExtra("IMAGES", new String[] { THUMBS + "cars/thumbs/thumbs_car.jpg", THUMBS + "nature/thumbs/thumbs_forest.jpg" })
				.putExtra("pid", new String[] { "3", "2" }).putExtra("down", new String[] { "", "5" })
				.putExtra("fav", new String[] { "", "40" }).putExtra("desc", new String[] { "", "forest, green" })
				.putExtra("IMAGE_POSITION", position);
		return Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
	}

	/** The tag buttons of the page, in order. */
	static String tags(View page) {
		// The tags view holds a single flow layout whose children are the buttons.
		ViewGroup flow = (ViewGroup) ((ViewGroup) page.findViewById(R.id.tags)).getChildAt(0);
		StringBuilder tags = new StringBuilder();
		for (int i = 0; i < flow.getChildCount(); i++) tags.append(i > 0 ? "," : "").append(((Button) flow.getChildAt(i)).getText());
		return tags.toString();
	}

	static View page(ViewPager pager, String tags) {
		// Matches pages by their tag text rather than by child index; returns null when no page
		// matches.
		for (int i = 0; i < pager.getChildCount(); i++) if (tags.equals(tags(pager.getChildAt(i)))) return pager.getChildAt(i);
		return null;
	}

	@Test
	public void w4_pagerShowsTagsThatOpenTheTagGridAndTheImageOpensThePreview() throws Exception {
		ViewPager pager = (ViewPager) openPager(1).findViewById(R.id.pager);
		// The pager opens at the given position, and the neighbouring car page is laid out as
		// well.
		assertEquals(1, pager.getCurrentItem());
		assertNotNull(page(pager, "ULtraHD")); // an empty description
		View forest = page(pager, "forest,green");

		((ViewGroup) ((ViewGroup) forest.findViewById(R.id.tags)).getChildAt(0)).getChildAt(1).performClick();
		Intent tagGrid = nextStarted();
		assertEquals(TagsGridActivity.class.getName(), tagGrid.getComponent().getClassName());
		// The second button, green, opens the tag grid with that tag as its search term.
		assertEquals("green", tagGrid.getStringExtra("cat"));

		final ImageView image = (ImageView) forest.findViewById(R.id.image);
		// The click listener appears once the image has loaded, so the test waits for it before
		// clicking.
		waitFor(() -> image.hasOnClickListeners());
		image.performClick();
		Intent preview = nextStarted();
		assertEquals(PreViewImage.class.getName(), preview.getComponent().getClassName());
		// The preview gets the full-size url, with the thumbs folder and prefix removed.
		assertEquals(THUMBS + "nature/forest.jpg", preview.getStringExtra("data"));
	}

	@Test
	public void w5_saveWritesTheFilePostsTheNewCountAndSaysAlreadyTheSecondTime() throws Exception {
		final ImagePagerActivity activity = openPager(1);
		// Saving downloads the full image into the save folder under the thumbnail's file name,
		// then raises the server's download count for id 2 from 5 to 6.
		menu(activity, R.id.save);
		final File saved = new File(SAVED, "thumbs_forest.jpg");
		waitFor(() -> app.getString(R.string.complete_download).equals(message(activity)) && "6".equals(server.image("2")[6]));
		assertEquals(new File("stubs/server/gallery/nature/forest.jpg").length(), saved.length());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the first message goes
		menu(activity, R.id.save);
		// The second save finds the file already present and shows the already-exists message.
		waitFor(() -> app.getString(R.string.fiel_exit_already).equals(message(activity)));
	}

	@Test
	public void w5_aFailedDownloadSaysSoAndLeavesNoFile() throws Exception {
		final ImagePagerActivity activity = Robolectric.buildActivity(ImagePagerActivity.class, new Intent(app, ImagePagerActivity.class)
				.putExtra("IMAGES", new String[] { THUMBS + "cars/thumbs/thumbs_gone.jpg" }).putExtra("pid", new String[] { "9" })
				.putExtra("down", new String[] { "1" }).putExtra("fav", new String[] { "0" }).putExtra("desc", new String[] { "" })).setup().get();
		menu(activity, R.id.save); // the server has no such image
		waitFor(() -> app.getString(R.string.download_failed).equals(message(activity)));
		// A failed download leaves no file under the image's name.
		assertFalse(new File(SAVED, "thumbs_gone.jpg").exists());
	}

	@Test
	public void w6_setAsOpensTheChooserForTheSavedFile() throws Exception {
		ImagePagerActivity activity = openPager(1);
		menu(activity, R.id.setwall); // not saved yet: downloaded first
		// The chooser is started after the background download finishes, so the test waits for a
		// started activity.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// The first pass checks the chooser that follows the download. It then asks again, now for
		// a file that exists, and the second pass checks that chooser the same way.
		for (int time = 0; time < 2; time++) {
			Intent chooser = nextStarted();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
			// The set-as Intent points at the saved file through a file Uri.
			assertEquals(Uri.fromFile(new File(SAVED, "thumbs_forest.jpg")), setAs.getData());
			assertTrue(new File(SAVED, "thumbs_forest.jpg").exists());
			menu(activity, R.id.setwall); // saved: the chooser at once
		}
		waitFor(() -> "6".equals(server.image("2")[6])); // the one download counted
	}

	@Test
	public void w7_favouriteStoresTheRowPostsTheCountAndSaysAlreadyTheSecondTime() throws Exception {
		final ImagePagerActivity activity = openPager(0);
		menu(activity, R.id.faver);
		waitFor(() -> app.getString(R.string.add_fav).equals(message(activity)) && "1".equals(server.image("3")[7])); // "" counts as 0
		Cursor rows = new DatabaseHandler(app).getReadableDatabase().rawQuery("SELECT url, name FROM Favoritesimg", null);
		assertTrue(rows.moveToFirst());
		assertEquals(THUMBS + "cars/thumbs/thumbs_car.jpg", rows.getString(0));
		assertEquals("thumbs_car", rows.getString(1)); // named as a save names it, though not saved
		assertEquals(1, rows.getCount());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the first message goes
		menu(activity, R.id.faver);
		waitFor(() -> app.getString(R.string.fiel_exit_already).equals(message(activity)));
		// The repeated favourite adds no second row.
		assertEquals(1, new DatabaseHandler(app).getReadableDatabase().rawQuery("SELECT url FROM Favoritesimg", null).getCount());
	}

	@Test
	public void w8_singleImageShowsItsTagsAndMenu() throws Exception {
		final SingleImagePagerActivity activity = Robolectric.buildActivity(SingleImagePagerActivity.class,
				new Intent(app, SingleImagePagerActivity.class).putExtra("url", THUMBS + "city/thumbs/thumbs_city.jpg")
						.putExtra("pid", "4").putExtra("down", "3").putExtra("fav", "0").putExtra("desc", "night, city")).setup().get();
		// The comma-separated description becomes one button per tag, with the space after each
		// comma dropped.
		assertEquals("night,city", tags(activity.findViewById(android.R.id.content)));
		final ImageView image = (ImageView) activity.findViewById(R.id.image);
		waitFor(() -> image.hasOnClickListeners());
		image.performClick();
		// The same url rule applies as in the pager: the thumbs folder and prefix are removed.
		assertEquals(THUMBS + "city/city.jpg", nextStarted().getStringExtra("data"));

		menu(activity, R.id.save);
		// Saving raises the download count for id 4 from 3 to 4 and keeps the file in the save
		// folder.
		waitFor(() -> app.getString(R.string.complete_download).equals(message(activity)) && "4".equals(server.image("4")[6]));
		assertTrue(new File(SAVED, "thumbs_city.jpg").exists());
		menu(activity, R.id.faver);
		// Favouriting posts the new favourite count, 0 raised to 1.
		waitFor(() -> "1".equals(server.image("4")[7]));
	}

	@Test
	public void w9_previewShowsTheFullImage() throws Exception {
		PreViewImage preview = Robolectric.buildActivity(PreViewImage.class,
				new Intent(app, PreViewImage.class).putExtra("data", THUMBS + "nature/sunset.jpg")).setup().get();
		// The preview's content view holds the image directly as its first child.
		final ImageView image = (ImageView) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(() -> image.getScaleType() == ImageView.ScaleType.MATRIX); // loaded, and zoomable
		// An intrinsic width of 96 shows that the drawable is the image served for sunset.jpg.
		assertEquals(96, image.getDrawable().getIntrinsicWidth());
	}
}
