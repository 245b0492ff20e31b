/*
 * Starts the main activity under Robolectric and prints what its first screen shows. The news
 * source is set before the activity is built. The vote service address is set right after, on the
 * configuration instance that the activity's startup has created. The test picks up the
 * pull-service intent that the news list starts and runs that service itself. It then waits for
 * the status bar and the queued AsyncTasks before printing the title, the drawer rows, the news
 * rows and the status text.
 */
package com.ixtetra.rebecchivolley;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtetra.feedslibrary.Configuration;
import com.ixtetra.feedslibrary.NewsListFragment;
import com.ixtetra.feedslibrary.RSSFeedsPullService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command. Robolectric plays the Android host; the launcher
 * activity starts against the stand-in servers and what its first screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Configuration.getInstance(RuntimeEnvironment.getApplication()).setNewsSourceUri(TestSupport.NEWS_FEED_URL);
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		com.ixtetra.mvplibrary.Configuration.getInstance(activity).setServiceUrl(TestSupport.VOTE_SERVICE_URL);
		// The host's part: run the pull service the news list asks for
		final Intent[] request = new Intent[1];
		// A lambda can't assign a local, so the captured intent goes into the one-slot array, and
		// the same expression tests it; waitFor keeps idling the main looper until a started
		// service shows up.
		TestSupport.waitFor(() -> (request[0] = shadowOf(activity.getApplication()).getNextStartedService()) != null);
		// startCommand(0, 1) passes no flags and start id 1, so the service handles the captured
		// intent as one start.
		Robolectric.buildService(RSSFeedsPullService.class, request[0]).create().startCommand(0, 1);
		final TextView status = (TextView)activity.findViewById(R.id.main_status_bar);
		TestSupport.waitFor(() -> status.getVisibility() == View.VISIBLE);
		TestSupport.finishAsyncTasks();

		System.out.println("== " + activity.getSupportActionBar().getTitle());
		ListView drawer = (ListView)activity.findViewById(R.id.main_drawer_list);
		for (int i = 0; i < drawer.getCount(); i++) {
			// Calling getView with a null convertView builds a new row from the adapter, so every
			// row is read whether or not the list has laid it out.
			System.out.println("drawer: " + ((TextView)drawer.getAdapter().getView(i, null, drawer)).getText());
		}
		NewsListFragment news = (NewsListFragment)activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
		ListView list = news.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("news: " + ((TextView)row.findViewById(R.id.feed_title)).getText()
					+ " | " + ((TextView)row.findViewById(R.id.feed_date)).getText());
		}
		System.out.println("status bar: " + status.getText());
	}
}
