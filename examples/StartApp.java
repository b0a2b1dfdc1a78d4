/*
 * Launches the manifest's launcher activity under Robolectric and walks its tabs. For each tab it
 * taps the first grid cell and prints the image list that tap hands over, alongside the download
 * and favourite counts each cell shows. AppTest supplies app and the waitFor, cells and
 * nextStarted helpers used here.
 */
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zalvarex.ultrahd.AppTest;
import com.zalvarex.ultrahd.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as Android would: the manifest's launcher, under Robolectric, with the stand-in
 * server running; prints what the main screen shows. Run: mvn -B test -Dtest=StartApp
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		// Asks the package manager for the launch intent, so the test follows whatever activity
		// the manifest marks as launcher.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() drives create, start, resume and visible; if the class is not a
		// SherlockFragmentActivity, asSubclass throws ClassCastException.
		final SherlockFragmentActivity main = (SherlockFragmentActivity) Robolectric
				.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(SherlockFragmentActivity.class), launcher)
				.setup().get();
		// Tabs and grid may appear only after asynchronous work, so both are waited on before
		// anything is read.
		waitFor(() -> main.getSupportActionBar().getTabCount() > 0 && main.findViewById(R.id.gridview) != null);
		ActionBar bar = main.getSupportActionBar();
		System.out.println("== " + main.getTitle());
		for (int tab = 0; tab < bar.getTabCount(); tab++) {
			bar.selectTab(bar.getTabAt(tab));
			// Runs the tab's fragment transaction now, so the new tab's grid is in the view tree
			// for findViewById.
			main.getSupportFragmentManager().executePendingTransactions();
			System.out.println("[" + bar.getTabAt(tab).getText() + "]");
			GridView grid = (GridView) main.findViewById(R.id.gridview);
			View[] cells = cells(grid);
			grid.performItemClick(cells[0], 0, 0); // a tap hands the list, in its order, to the pager
			// images[i] is paired with cells[i], relying on the array keeping grid order.
			String[] images = nextStarted().getStringArrayExtra("IMAGES");
			for (int i = 0; i < cells.length; i++) {
				TextView down = (TextView) cells[i].findViewById(R.id.down_view), fav = (TextView) cells[i].findViewById(R.id.fav_view);
				// A count is printed only where the cell shows it; hidden views add nothing to the
				// line.
				System.out.println("  " + images[i] + (down.getVisibility() == View.VISIBLE ? "  downloads " + down.getText() : "")
						+ (fav.getVisibility() == View.VISIBLE ? "  favourites " + fav.getText() : ""));
			}
		}
	}
}
