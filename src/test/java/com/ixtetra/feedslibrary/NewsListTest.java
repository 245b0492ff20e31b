/*
 * Robolectric tests that drive the news list and its pull service together. A test sets a feed URL
 * in Configuration and builds MainActivity. Robolectric only records the started pull service, so
 * the test takes the recorded Intent and runs RSSFeedsPullService by hand. runPull waits for the
 * end broadcast, which RefreshStatus hands to a temporary listener, so each helper returns only
 * after the pull has ended. Checks then read either the list fragment's adapter or FeedsDB
 * directly. setUp calls TestSupport.resetSingletons before every test, and the failure test relies
 * on the store starting empty.
 */
package com.ixtetra.feedslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtetra.rebecchivolley.MainActivity;
import com.ixtetra.rebecchivolley.R;
import com.ixtetra.rebecchivolley.TestSupport;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NewsListTest {
	/**
	 * Prefix of every article and image URL the pull tests expect; MATCH is the article whose
	 * page, thumbnail and images are checked in detail.
	 */
	static final String BASE = "http://127.0.0.1:8183/";
	static final String MATCH = BASE + "articoli/vittoria-modena.html";
	/**
	 * Titles in the order the list shows them after a full pull; the category filters keep index 2
	 * alone, or indexes 0 and 1.
	 */
	static final String[] TITLES = {"Vittoria al tie-break contro Modena", "Presentata la nuova maglia",
		"Al via il campionato Under 16", "Nuovi orari della segreteria"};

	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher against the given news source and runs the pull its list asks for. */
	static MainActivity startApp(Application app, String newsSource) throws Exception {
		// The source is set before the activity is built, because the activity asks for its pull
		// during setup.
		Configuration.getInstance(app).setNewsSourceUri(newsSource);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// setup() only records the service start; the pull runs here, and finishAsyncTasks then
		// lets the list's reload finish so the adapter holds the rows.
		runRequestedPull(app);
		TestSupport.finishAsyncTasks();
		return main;
	}

	/** Robolectric does not run started services: this runs the next one asked for. */
	static Intent runRequestedPull(Application app) throws Exception {
		// One-element array so the lambda can hand back the Intent it polled;
		// getNextStartedService removes what it returns, so each call sees the next request.
		final Intent[] request = new Intent[1];
		TestSupport.waitFor(() -> (request[0] = shadowOf(app).getNextStartedService()) != null);
		return runPull(app, request[0]);
	}

	/** Runs the pull service on its own thread and returns its end broadcast. */
	static Intent runPull(Application app, Intent request) throws Exception {
		final Intent[] end = new Intent[1];
		// Only events whose type extra is 1 are kept as the end; any other type, or a missing
		// extra read as -1, is ignored.
		RefreshStatusListener listener = (context, intent) -> {
			if (intent.getIntExtra("FeedsUpdaterNotificationEventType", -1) == 1) {
				end[0] = intent;
			}
		};
		// Registered before the service starts so the end cannot be missed, and removed afterwards
		// so later pulls don't write into this array.
		RefreshStatus.getInstance(app).registerListener(listener);
		// startCommand returns before the pull is over, so the end is detected by polling end[0].
		Robolectric.buildService(RSSFeedsPullService.class, request).create().startCommand(0, 1);
		TestSupport.waitFor(() -> end[0] != null);
		RefreshStatus.getInstance(app).unregisterListener(listener);
		// The end event must also have cleared the in-progress flag; the detached-refresh test
		// depends on this.
		assertFalse(RefreshStatus.getInstance(app).isRefreshInProgress());
		return end[0];
	}

	static NewsListFragment newsList(MainActivity main) {
		// The cast fails if the content frame holds some other fragment.
		return (NewsListFragment)main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
	}

	private static List<String> titles(MainActivity main) {
		ListView list = newsList(main).getListView();
		List<String> res = new ArrayList<String>();
		// Titles come from the adapter's items rather than from row views, so they reflect a
		// filter change as soon as the adapter does.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			res.add(((FeedDescriptor)list.getAdapter().getItem(i)).getTitle());
		}
		return res;
	}

	private Intent pullRequest(String source) {
		// Trigger type 4 comes back unchanged in the end broadcast, as the pull tests assert; a
		// null source leaves DataSourceUri out entirely.
		Intent request = new Intent(app, RSSFeedsPullService.class).putExtra("PullTriggerType", 4);
		return source == null ? request : request.putExtra("DataSourceUri", source);
	}

	@Test
	public void refreshFillsTheListOnStartAndOnTheMenuUpdatingRatherThanDuplicating() throws Exception {
		// The startup pull runs on an empty store, so all four feeds count as new.
		MainActivity main = startApp(app, TestSupport.NEWS_FEED_URL);
		TextView status = (TextView)main.findViewById(R.id.main_status_bar);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals("4 nuove notizie", status.getText().toString());
		assertEquals(Arrays.asList(TITLES), titles(main));

		ListView list = newsList(main).getListView();
		View first = list.getAdapter().getView(0, null, list);
		assertEquals(TITLES[0], ((TextView)first.findViewById(R.id.feed_title)).getText().toString());
		// The expected text is formatted with the same default DateFormat, so the check holds
		// under any default locale.
		assertEquals(DateFormat.getInstance().format(new Date(1710102600000L)),
				((TextView)first.findViewById(R.id.feed_date)).getText().toString());
		// local thumbnail file, local file from the first img, category icon, generic icon
		int[] thumbs = {-1, -1, R.drawable.feeds_thumb_youth, R.drawable.feeds_thumb_generic};
		// The shadow reports -1 for a drawable not made from a resource, as with a file loaded
		// from disk; rows 2 and 3 must use the named resources.
		for (int i = 0; i < thumbs.length; i++) {
			ImageView thumb = (ImageView)list.getAdapter().getView(i, null, list).findViewById(R.id.feed_thumbnail);
			assertEquals(thumbs[i], shadowOf(thumb.getDrawable()).getCreatedFromResId());
		}

		// The menu refresh also only records a service start, which is run here. The same four
		// items come back, so nothing is new or updated and the list keeps four rows, not eight.
		shadowOf(main).clickMenuItem(R.id.menu_list_refresh);
		Intent end = runRequestedPull(app);
		// Trigger type 0 here, against 4 for pullRequest, shows the menu refresh sends its own
		// trigger value.
		assertEquals(0, end.getIntExtra("FeedsUpdaterNotificationTriggerType", -1));
		assertEquals(0, end.getIntExtra("FeedsUpdaterNotificationNumUpd", -1));
		assertEquals("Nessuna nuova notizia", status.getText().toString());
		assertEquals(Arrays.asList(TITLES), titles(main));
	}

	@Test
	public void refreshFromAFeedThatIsDownShowsTheError() throws Exception {
		// The failed pull stores nothing: the list stays empty and the status bar turns to the
		// error color.
		MainActivity main = startApp(app, TestSupport.DOWN_URL);
		TextView status = (TextView)main.findViewById(R.id.main_status_bar);
		assertEquals("Aggiornamento delle notizie non riuscito", status.getText().toString());
		assertEquals(app.getResources().getColor(R.color.status_msg_error), status.getCurrentTextColor());
		assertEquals(0, newsList(main).getListView().getAdapter().getCount());
	}

	@Test
	public void filtersChangeTheRowsShown() throws Exception {
		MainActivity main = startApp(app, TestSupport.NEWS_FEED_URL);
		final NewsListFragment news = newsList(main);

		// Filters take effect asynchronously, so each change is awaited by polling the titles
		// rather than asserted at once.
		news.setCategory("Giovanili");
		TestSupport.waitFor(() -> titles(main).equals(Arrays.asList(TITLES[2])));
		// A pull that writes the store reloads the list with the filter kept
		runPull(app, pullRequest(TestSupport.NEWS_FEED_URL));
		TestSupport.finishAsyncTasks();
		assertEquals(Arrays.asList(TITLES[2]), titles(main));
		news.setCategory("Prima squadra");
		TestSupport.waitFor(() -> titles(main).equals(Arrays.asList(TITLES[0], TITLES[1])));
		news.setCategoryAll();
		TestSupport.waitFor(() -> titles(main).size() == 4);

		// A source filter holding only an unknown URL hides every row. Adding the feed's URL shows
		// all four again, an empty filter list hides them all, and only unsetFilterByNewsSource
		// removes the filter.
		news.setFilterByNewsSource(Arrays.asList(new NewsSourcePlugin("http://elsewhere.example/rss")));
		TestSupport.waitFor(() -> titles(main).isEmpty());
		news.setFilterByNewsSource(Arrays.asList(new NewsSourcePlugin("http://elsewhere.example/rss"),
				new NewsSourcePlugin(TestSupport.NEWS_FEED_URL)));
		TestSupport.waitFor(() -> titles(main).size() == 4);
		news.setFilterByNewsSource(Collections.<NewsSourcePlugin>emptyList());
		TestSupport.waitFor(() -> titles(main).isEmpty());
		news.unsetFilterByNewsSource();
		TestSupport.waitFor(() -> titles(main).size() == 4);
	}

	/** The kept list gets the end of its refresh between two activities, as on a rotation. */
	@Test
	public void refreshEndingWhileDetachedLetsTheNextOneStart() throws Exception {
		// Unlike startApp, the recorded pull is not run yet, so the refresh is still in progress
		// when the activity goes away.
		Configuration.getInstance(app).setNewsSourceUri(TestSupport.NEWS_FEED_URL);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		NewsListFragment news = newsList(controller.get());
		final Intent[] request = new Intent[1];
		TestSupport.waitFor(() -> (request[0] = shadowOf(app).getNextStartedService()) != null);
		// Tears the activity down as a configuration change does, with the fragment kept, before
		// the pull's end arrives.
		controller.pause().stop();
		controller.get().onRetainNonConfigurationInstance();
		controller.destroy();
		// The end arrives while the fragment has no activity; startRefresh returning true shows
		// the in-progress state was still cleared.
		runPull(app, request[0]);
		assertTrue(news.startRefresh(true));
	}

	@Test
	public void pullStoresFilesThumbnailsAndImagesAndUpdatesOnlyChangedFeeds() throws Exception {
		// A direct pull with no activity: status 0 is success, and all four items are new.
		Intent end = runPull(app, pullRequest(TestSupport.NEWS_FEED_URL));
		assertEquals(0, end.getIntExtra("FeedsUpdaterRefreshStatus", -1));
		assertEquals(4, end.getIntExtra("FeedsUpdaterNotificationNumNew", -1));
		assertEquals(4, end.getIntExtra("FeedsUpdaterNotificationTriggerType", -1));

		FeedsDB db = FeedsDB.getInstance(app);
		FeedDescriptor match = db.getFeedByUrl(MATCH);
		assertEquals("Prima squadra", match.getCategory());
		assertEquals(BASE + "img/thumb.png", match.getCurrentThumbnailRemoteUrl());
		assertEquals(2482, new File(match.getThumbnailLocalPath()).length());
		// Images are listed in page order. The shirt article takes its thumbnail URL from an
		// image, and the youth article gets no thumbnail file and no images.
		assertEquals(Arrays.asList(BASE + "img/photo1.png", BASE + "img/photo2.png"), db.getImages(match.getId()));
		assertTrue(read(match.getContentLocalPath()).contains("Decisivo il muro a tre"));
		FeedDescriptor shirt = db.getFeedByUrl(BASE + "articoli/nuova-maglia.html");
		assertEquals(BASE + "img/photo2.png", shirt.getThumbnailRemoteUrl());
		assertTrue(new File(shirt.getThumbnailLocalPath()).exists());
		FeedDescriptor youth = db.getFeedByUrl(BASE + "articoli/under-16.html");
		assertNull(youth.getThumbnailLocalPath());
		assertTrue(db.getImages(youth.getId()).isEmpty());
		assertTrue(read(youth.getContentLocalPath()).contains("forza ragazze!"));

		// A changed page and a lost thumbnail make the one feed an update.
		FileWriter w = new FileWriter(match.getContentLocalPath());
		w.write("<p>vecchio</p>");
		w.close();
		// Losing the thumbnail too means this one feed must get its page rewritten and its image
		// downloaded again.
		new File(match.getThumbnailLocalPath()).delete();
		end = runPull(app, pullRequest(TestSupport.NEWS_FEED_URL));
		// The same items are fetched again, so none are new, only the altered feed counts as
		// updated, and the total stays four.
		assertEquals(0, end.getIntExtra("FeedsUpdaterNotificationNumNew", -1));
		assertEquals(1, end.getIntExtra("FeedsUpdaterNotificationNumUpd", -1));
		assertTrue(read(match.getContentLocalPath()).contains("Decisivo il muro a tre"));
		// The re-downloaded thumbnail must be the same size as the first download.
		assertEquals(2482, new File(match.getThumbnailLocalPath()).length());
		assertEquals(4, db.getAllFeeds().getCount());

		FeedDescriptor office = db.getFeedByUrl(BASE + "articoli/orari-segreteria.html");
		// Fetched before the trim so its id can be matched against the deleted ids.
		assertNull(office.getOrigCategory());
		// Trimming keeps the newest feeds and tells the listener after the commit.
		final List<Long> deleted = new ArrayList<Long>();
		final List<List<Long>> closed = new ArrayList<List<Long>>();
		// Records single deletions and the gone list of each closed transaction, so the test can
		// check when notifications arrive and in what order.
		db.setListener(new FeedsDBListener() {
			public void feedAdded(long id) {
			}

			public void feedUpdated(long id) {
			}

			public void feedDeleted(long id) {
				deleted.add(id);
			}

			public void transactionClosed(List<Long> added, List<Long> updated, List<Long> gone) {
				closed.add(gone);
			}
		});
		db.beginWrite();
		// Keeping 2 of this source's 4 feeds deletes 2, yet no feedDeleted has fired while the
		// write is still open.
		assertEquals(2, db.trimFeeds(TestSupport.NEWS_FEED_URL, 2));
		assertTrue(deleted.isEmpty());
		db.setWriteSuccessful();
		db.endWrite();
		// Deletions are reported only after endWrite, in list order, and the same ids arrive as
		// the gone list of one transactionClosed call.
		assertEquals(Arrays.asList(youth.getId(), office.getId()), deleted);
		assertEquals(Arrays.asList(deleted), closed);
		// Trimming also removes the stored page file.
		assertFalse(new File(youth.getContentLocalPath()).exists());
		assertEquals(Arrays.asList(TITLES[0], TITLES[1]), Arrays.asList(db.getFeedById(match.getId()).getTitle(),
				db.getFeedById(shirt.getId()).getTitle()));
		assertEquals(2, db.getAllFeeds().getCount());
	}

	@Test
	public void pullFailuresEndWithNonZeroStatusAndStoreNothing() throws Exception {
		// Paired by index with the statuses below: no source at all, an HTML article instead of a
		// feed, and a path that does not exist.
		String[] sources = {null, BASE + "articoli/under-16.html", BASE + "missing.xml"};
		int[] statuses = {RSSFeedsPullService.STATUS_NO_SOURCE, RSSFeedsPullService.STATUS_PARSE_ERROR,
			RSSFeedsPullService.STATUS_NETWORK_ERROR};
		for (int i = 0; i < sources.length; i++) {
			Intent end = runPull(app, pullRequest(sources[i]));
			// The source is the assertion message, so a failure names its case.
			assertEquals(sources[i], statuses[i], end.getIntExtra("FeedsUpdaterRefreshStatus", -1));
			assertEquals(4, end.getIntExtra("FeedsUpdaterNotificationTriggerType", -1));
		}
		// No failing case may leave a feed in the store.
		assertEquals(0, FeedsDB.getInstance(app).getAllFeeds().getCount());
	}

	static String read(String path) throws Exception {
		// Reads the whole stored file as UTF-8 text for the substring checks.
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}
}
