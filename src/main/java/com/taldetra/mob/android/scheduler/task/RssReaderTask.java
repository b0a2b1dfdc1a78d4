package com.taldetra.mob.android.scheduler.task;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taldetra.mob.android.scheduler.GenericRssParser;
import com.taldetra.mob.android.scheduler.NotificationClickActivity;
import com.taldetra.mob.android.scheduler.NotificationMessage;
import com.taldetra.mob.android.scheduler.Task;
import com.taldetra.mob.android.scheduler.TaskResult;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** Generic RSS Reader task. 
 * 
 * At every run, checks for new contents on the RSS feed stored under <code>PREFS_KEY_RSS_URL</code>.
 * 
 * In order to use this task you need to set the url simply with this code:
 * <code>
 * RssReaderTask.setRssUrl(this, "http://feeds.example/feed/");
 * </code>
 * 
 * and that's it. In this example, everytime there is a new content available from the RSS feed, you'll receive
 * a notification message.
 */
public class RssReaderTask implements Task {

	public static final String PREFS_KEY_LAST_ITEM = "rssreader.lastitem";
	public static final String PREFS_KEY_RSS_URL = "rssreader.rssurl";
	public static final String LOG_TAG = "RssTask";
	
	/**
	 * The same TaskResult instance is returned on every path of doWork, including the early return
	 * and the catch.
	 */
	protected TaskResult res = new TaskResult();
	protected GenericRssParser myXMLHandler = new GenericRssParser();
	protected List<GenericRssParser.SingleResult> parsedResults = new ArrayList<GenericRssParser.SingleResult>();
	private String rssUrl = null;

	/** Set the RSS url the task will check for new news.
	 * @param ctx the current context, eg: this
	 * @param rssUrl the rss feed url
	 */
	public static void setRssUrl(Context ctx, String rssUrl) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);

		SharedPreferences.Editor editPrefs = prefs.edit();
		editPrefs.putString(PREFS_KEY_RSS_URL, rssUrl);
		editPrefs.commit();

	}

	/** Get the RSS url the task will check for new news.
	 * @param ctx the current context, eg: this
	 * @return the RSS url
	*/
	public static String getRssUrl(Context ctx) {
		final SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(ctx);
		return prefs.getString(RssReaderTask.PREFS_KEY_RSS_URL, null);
	}
	
	@Override
	public TaskResult doWork(ContextWrapper ctx) {

		try {
			// The previous run's stories are dropped before anything below can return.
			parsedResults.clear();
			rssUrl = getRssUrl(ctx);
			// A null or blank URL ends the run here. No parse takes place and no message is added.
			if (rssUrl == null || "".equals(rssUrl.trim())) {
				Log.e(LOG_TAG, "url null!");
				return res;
			}

			Log.i(LOG_TAG, "it seems to work! url[" + rssUrl + "]");

			/* Get a SAXParser from the SAXPArserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();

			/* Ignore external entities referenced by the feed. */
			xr.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(ctx);

			// This is the id of the first item from the last parse, or null on the first run. It
			// must reach the handler before parse starts.
			GenericRssParser.SingleResult lastResult = loadLastResult(prefs);
			myXMLHandler.setLastResult(lastResult);

			URL sourceUrl = new URL(rssUrl);

			Log.d(LOG_TAG, "* " + sourceUrl.toString());

			xr.setContentHandler(myXMLHandler);
			/* Parse the xml-data from our URL. */
			InputStream stream = sourceUrl.openStream();
			InputSource is = new InputSource(stream);

			// A SAXException still lets the run go on with whatever the handler collected. IO
			// errors reach the outer catch instead, and no notification is built.
			try {
				xr.parse(is);
			} catch (SAXException e) {
				Log.i(LOG_TAG, "parsing interrupted");
			} finally {
				stream.close();
			}

			parsedResults = (myXMLHandler.getResult() != null ? myXMLHandler.getResult().items : null);

			Log.d(LOG_TAG, "RSS Title[" + myXMLHandler.getResult().title
					+ "] RSS Link[" + myXMLHandler.getResult().link + "]");

			// Only the first item's id is kept, and it becomes the reference for the next run. An
			// empty list leaves the stored id untouched.
			if (parsedResults != null && parsedResults.size() > 0) {
				saveLastResult(prefs, parsedResults.get(0));
			}

			createNotificationMessages(ctx);

		} catch (Exception e) {
			// The exception message may be null; concatenating with "" keeps the log call from
			// receiving null.
			Log.e(LOG_TAG, e.getMessage() + "");
		}

		return res;
	}



	/**
	 * Builds at most one message per run. One story uses its title and link; several use a count
	 * and the feed link. It reads parsedResults, so it belongs after parsing.
	 */
	public void createNotificationMessages(ContextWrapper ctx) {
		// Only the single-story branch sets this id.
		int notificationId = 43242;
		NotificationMessage notificationMsg;

		if (parsedResults.size() == 0) {
			Log.i(LOG_TAG, "no new stories");
		} else {
			
			String feedTitle = myXMLHandler.getResult().title; 
			String feedLink = myXMLHandler.getResult().link; 
			
			// A title of "News" gives "New stories from News!", and a null title gives "New
			// stories!".
			String statusBarMsg = "New stories" + (feedTitle != null ? " from " + feedTitle : "") + "!";
			
			if (parsedResults.size() == 1) {

				GenericRssParser.SingleResult story = parsedResults.get(0);
				
				notificationMsg = new NotificationMessage(story.title, feedTitle );
				notificationMsg.statusBarMessage = statusBarMsg;
				
				notificationMsg
						.setNotificationId(notificationId++)
						.setNotificationClickIntentBundle(getBundle(true, story.link, parsedResults.size()))
						.setNotificationClickIntentClass(getIntentClass());
				
				res.addMessage(notificationMsg);

			} else {
				
				GenericRssParser.SingleResult story = parsedResults.get(0);
				
				// With a title of "News" and 3 items this gives "News - 3 new".
				String notificationTitle = (feedTitle != null ? feedTitle + " - " : "") + parsedResults.size() + " new";

				notificationMsg = new NotificationMessage(notificationTitle, story.title);
				notificationMsg.statusBarMessage = statusBarMsg;

				// If the feed link is blank, no click bundle or target class is set.
				if (feedLink != null && ! "".equals(feedLink.trim())) {
					notificationMsg
						.setNotificationClickIntentBundle(getBundle(true, feedLink, parsedResults.size()))
						.setNotificationClickIntentClass(getIntentClass());
				}

				res.addMessage(notificationMsg);
			}
		}
	}

	private void saveLastResult(SharedPreferences prefs, GenericRssParser.SingleResult singleResult) {
		SharedPreferences.Editor editPrefs = prefs.edit();
		editPrefs.putString(PREFS_KEY_LAST_ITEM, singleResult.id);
		editPrefs.commit();
	}
	
	/**
	 * Returns null when nothing is stored, otherwise a result carrying only the id.
	 */
	private GenericRssParser.SingleResult loadLastResult(SharedPreferences prefs) {
		GenericRssParser.SingleResult sr = null;
		String id = prefs.getString(PREFS_KEY_LAST_ITEM, null);
		if (id != null) {
			sr = new GenericRssParser.SingleResult();
			sr.id = id;
		}
		
		return sr;
	}
	
	/**
	 * Return the bundle put in the Intent to be received inside the expected
	 * Activity.
	 */
	public Bundle getBundle(boolean isFromNotification, String url, int resultsCount) {
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putInt("resultsCount", resultsCount);
		bundle.putBoolean("isFromNotification", isFromNotification);
		bundle.putBoolean("openBrowser", true);
		
		return bundle;
	}
	
	/**
	 * Subclasses override this to send notification clicks to another Activity.
	 */
	public  Class getIntentClass() {
		return NotificationClickActivity.class;
	}


	@Override
	public String getId() {
		return "rss-reader";
	}

	@Override
	public String getTitle() {
		return "Rss Reader";
	}


}
