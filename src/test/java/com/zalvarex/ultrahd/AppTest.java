/*
 * Base for the app's Robolectric tests. Before each test it starts the StandInServer, creates the
 * save folder and destroys any initialised ImageLoader, so the app configures the loader again.
 * Subclasses build activities and then use the static helpers. These let them wait on background
 * work by pumping the main looper, replay menu choices, and read grid cells and on-screen messages
 * as the user sees them.
 */
package com.zalvarex.ultrahd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import standin.StandInServer;

/** The device's part in a run: the stand-in server, /sdcard/UltraWallpaper, and waiting for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Saved images land here, and tests check or delete files in it by name.
	 */
	protected static final File SAVED = new File("/sdcard/UltraWallpaper");
	protected Application app;
	protected StandInServer server;

	@Before
	public void setUpDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A fresh server for every test; tests that call StandInServer.stop see how the app
		// behaves with the server unreachable.
		server = StandInServer.start();
		SAVED.mkdirs();
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy(); // each run configures the loader anew, as a fresh process does
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 200 tries with a 25 ms pause give about five seconds before the test fails. Idling first
		// runs whatever the background threads posted to the main thread.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(25);
		}
		fail("timed out");
	}

	/** Builds the activity's options menu as the action bar does, then picks the item. */
	protected static void menu(Activity activity, int itemId) {
		RoboMenu menu = new RoboMenu(activity);
		// Creating the panel menu first fills it with the activity's items, so findItem can return
		// the one to select.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
	}

	/** The cells of a grid, once its images have loaded. */
	protected static View[] cells(final GridView grid) throws Exception {
		waitFor(() -> grid.getAdapter() != null);
		final View[] cells = new View[grid.getAdapter().getCount()];
		// Each cell is built by the adapter without a recycled view, so each starts from its own
		// layout.
		for (int i = 0; i < cells.length; i++) cells[i] = grid.getAdapter().getView(i, null, grid);
		waitFor(() -> {
			// A cell counts as done once its loading indicator is no longer visible.
			for (View cell : cells) if (cell.findViewById(R.id.loading).getVisibility() == View.VISIBLE) return false;
			return true;
		});
		return cells;
	}

	/** A count as shown in a cell, or null when hidden. */
	protected static String shown(View cell, int id) {
		TextView count = (TextView) cell.findViewById(id);
		// Returns null for a hidden view, so tests can tell a hidden count from an empty one.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** The text AppMsg shows at the top of the activity. */
	protected static String message(Activity activity) {
		// Searches the whole decor view because the message is placed above the content; returns
		// null when no message is shown.
		View shown = ((ViewGroup) activity.getWindow().getDecorView()).findViewById(android.R.id.message);
		return shown == null ? null : ((TextView) shown).getText().toString();
	}
}
