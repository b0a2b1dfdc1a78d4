/*
 * Tests RssReaderTask against a feed written to a temporary file and given as a file URI, so no
 * network is used. run rewrites the whole feed before each call to doWork. lastItem reads the
 * preference in which the task keeps the key of the newest item it has seen, and that key decides
 * what counts as new.
 */
package com.taldetra.mob.android.scheduler;

import static org.junit.Assert.*;

import android.app.Application;
import android.preference.PreferenceManager;

import com.taldetra.mob.android.scheduler.task.RssReaderTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RssReaderTaskTest {
	Application app;
	File feed;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		feed = File.createTempFile("feed", ".xml");
		RssReaderTask.setRssUrl(app, feed.toURI().toString());
	}

	/** Writes the feed with the given items, newest first; an item without a guid is known by its link. */
	List<NotificationMessage> run(String... items) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
				+ "<link>http://news.example/</link><image><title>Logo</title><link>http://news.example/logo</link></image>");
		for (String item : items) {
			// A title starting with nolink leaves out only the guid element; the link is still
			// written and becomes the item's key.
			xml.append("<item><title>").append(item).append("</title><link>http://news.example/").append(item).append("</link>")
					.append(item.startsWith("nolink") ? "" : "<guid>id-" + item + "</guid>").append("</item>");
		}
		Files.write(feed.toPath(), xml.append("</channel></rss>").toString().getBytes("UTF-8"));
		return new RssReaderTask().doWork(app).getMessages();
	}

	String lastItem() {
		return PreferenceManager.getDefaultSharedPreferences(app).getString(RssReaderTask.PREFS_KEY_LAST_ITEM, null);
	}

	@Test
	public void s4_newItemsSinceTheLastSeenGiveOneNotification() throws Exception {
		// With no stored item all three are new; several new items give one summary with the
		// count, the newest title and the channel link.
		List<NotificationMessage> first = run("c", "b", "a");
		assertEquals(1, first.size());
		assertEquals("News - 3 new", first.get(0).getNotificationPanelTitle());
		assertEquals("c", first.get(0).getNotificationPanelText());
		assertEquals("New stories from News!", first.get(0).getStatusBarMessage());
		assertEquals("http://news.example/", first.get(0).notificationClickIntentBundle.getString("url"));
		assertEquals(NotificationClickActivity.class, first.get(0).notificationClickIntentClass);
		assertEquals("id-c", lastItem());

		// The newest guid equals the stored one, so nothing is new and the stored value stays.
		assertTrue(run("c", "b", "a").isEmpty());
		assertEquals("id-c", lastItem());

		// Exactly one new item switches to its own title, the channel name as text and a browser
		// click on the item's link.
		List<NotificationMessage> one = run("d", "c", "b");
		assertEquals(1, one.size());
		assertEquals("d", one.get(0).getNotificationPanelTitle());
		assertEquals("News", one.get(0).getNotificationPanelText());
		assertEquals("http://news.example/d", one.get(0).notificationClickIntentBundle.getString("url"));
		assertTrue(one.get(0).notificationClickIntentBundle.getBoolean("openBrowser"));
		assertEquals("id-d", lastItem());

		List<NotificationMessage> several = run("nolink-f", "e", "d");
		assertEquals("News - 2 new", several.get(0).getNotificationPanelTitle());
		// With no guid, the link is stored instead.
		assertEquals("http://news.example/nolink-f", lastItem());
	}

	@Test
	public void s4_aBlankUrlGivesNoNotification() throws Exception {
		RssReaderTask.setRssUrl(app, "  ");
		assertTrue(run("a").isEmpty());
		// A blank URL stops the task before it records anything.
		assertNull(lastItem());
	}

	@Test
	public void s4_anUnreadableFeedGivesNoNotificationAndKeepsTheLastItem() throws Exception {
		run("a");
		RssReaderTask.setRssUrl(app, new File(feed.getPath() + ".missing").toURI().toString());
		assertTrue(new RssReaderTask().doWork(app).getMessages().isEmpty());
		// A failed read keeps the previous last item, so the next good read still counts from it.
		assertEquals("id-a", lastItem());
	}
}
