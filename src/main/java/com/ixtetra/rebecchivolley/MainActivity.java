/*
 * onCreate fills in a default news source URI when the configuration has none, then sets up the
 * layout and builds five drawer entries. Each entry pairs a title with a Runnable that either
 * swaps the fragment in the content frame or starts another activity. A click runs the entry's
 * action and then closes its drawer, and the home button toggles the same drawer. Choosing a news
 * item launches NewsDetailActivity with the feed's local file, URL, title and id. The remaining
 * callbacks turn auto refresh on, ignore refresh start and end, and turn row highlighting off.
 */
package com.ixtetra.rebecchivolley;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.ixtetra.feedslibrary.Configuration;
import com.ixtetra.feedslibrary.DrawerMenuItem;
import com.ixtetra.feedslibrary.FeedDescriptor;
import com.ixtetra.feedslibrary.NewsDetailActivity;
import com.ixtetra.feedslibrary.NewsDetailFragment;
import com.ixtetra.feedslibrary.NewsListFragment;
import com.ixtetra.mvplibrary.ActivePollsFragment;
import com.ixtetra.mvplibrary.ActivityFactory;
import com.ixtetra.mvplibrary.BaseFragmentActivity;

/**
 * Launcher activity: the news list, or the active polls, in the content frame, with the
 * navigation drawer leading to every other screen.
 */
public class MainActivity extends BaseFragmentActivity implements NewsListFragment.Callbacks {

	private DrawerLayout drawerLayout;
	private ListView drawerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Configuration config = Configuration.getInstance(this);
		// Only a missing URI is filled in, so a URI already stored in the configuration survives
		// every launch.
		if (config.getNewsSourceUri() == null) {
			config.setNewsSourceUri(getString(R.string.news_source_uri));
		}

		setContentView(R.layout.activity_main);
		setStatusBarView((TextView)findViewById(R.id.main_status_bar));
		// The home arrow shown here opens and closes the drawer, through onOptionsItemSelected,
		// instead of navigating up.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		drawerLayout = (DrawerLayout)findViewById(R.id.main_drawer_layout);
		drawerList = (ListView)findViewById(R.id.main_drawer_list);
		// Final so the adapter and the click listener can read it. A list position maps directly
		// to the same index in this array.
		final DrawerMenuItem[] items = {
			new DrawerMenuItem(drawerLayout, getString(R.string.drawer_news), 0, new Runnable() {
				public void run() {
					showFragment(new NewsListFragment());
				}
			}),
			new DrawerMenuItem(drawerLayout, getString(R.string.drawer_mvp_vote), 0, new Runnable() {
				public void run() {
					showFragment(new ActivePollsFragment());
				}
			}),
			new DrawerMenuItem(drawerLayout, getString(R.string.drawer_past_winners), 0, new Runnable() {
				public void run() {
					startActivity(new Intent(MainActivity.this, ActivityFactory.getInstance().getClosedPollsActivityClass()));
				}
			}),
			new DrawerMenuItem(drawerLayout, getString(R.string.drawer_my_vote), 0, new Runnable() {
				public void run() {
					startActivity(new Intent(MainActivity.this, ActivityFactory.getInstance().getVoteIdActivityClass()));
				}
			}),
			new DrawerMenuItem(drawerLayout, getString(R.string.drawer_about), 0, new Runnable() {
				public void run() {
					startActivity(new Intent(MainActivity.this, AboutActivity.class));
				}
			}),
		};
		drawerList.setAdapter(new ArrayAdapter<DrawerMenuItem>(this, android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// ArrayAdapter fills the row with toString(), so the title is set again here. An
				// icon resource of 0 leaves the row without a drawable.
				TextView row = (TextView)super.getView(position, convertView, parent);
				row.setText(items[position].getTitle());
				row.setCompoundDrawablesWithIntrinsicBounds(items[position].getIconRes(), 0, 0, 0);
				return row;
			}
		});
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Runs the entry's action first, then closes the drawer the entry carries, which
				// is this activity's drawer.
				items[position].getAction().run();
				items[position].getDrawerLayout().closeDrawer(drawerList);
			}
		});

		// On recreation the fragment manager restores whichever fragment was shown. Replacing it
		// here would, for example, swap an open polls screen back to the news list.
		if (savedInstanceState == null) {
			showFragment(new NewsListFragment());
		}
	}

	private void showFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
				drawerLayout.closeDrawer(GravityCompat.START);
			} else {
				drawerLayout.openDrawer(GravityCompat.START);
			}
			// Returning true marks the home press as handled, so the superclass never sees it.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemSelected(FeedDescriptor selectedFeed) {
		Intent intent = new Intent(this, NewsDetailActivity.class);
		// Extras are keyed by NewsDetailFragment's argument names, which the detail screen reads
		// back.
		intent.putExtra(NewsDetailFragment.ARG_ITEM_CONTENT_FILE, selectedFeed.getContentLocalPath());
		intent.putExtra(NewsDetailFragment.ARG_ITEM_URL, selectedFeed.getContentUrl());
		intent.putExtra(NewsDetailFragment.ARG_ITEM_TITLE, selectedFeed.getTitle());
		intent.putExtra(NewsDetailFragment.ARG_ITEM_ID, selectedFeed.getId());
		startActivity(intent);
	}

	@Override
	public boolean shallPerformAutoRefresh() {
		return true;
	}

	@Override
	public void onRefreshStarted() {
	}

	@Override
	public void onRefreshCompleted() {
	}

	@Override
	public boolean shallHighlightSelectedItem() {
		return false;
	}
}
