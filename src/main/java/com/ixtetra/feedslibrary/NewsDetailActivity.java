package com.ixtetra.feedslibrary;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixtetra.utils.log.Log;

/**
 * An activity representing a single NewsDetail detail screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link NewsDetailFragment}.
 */
public class NewsDetailActivity extends SherlockFragmentActivity {
	
	private static final String TAG = "NewsDetailActivity"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) 
		{
			String contentFile = getIntent().getStringExtra(NewsDetailFragment.ARG_ITEM_CONTENT_FILE);
			String url = getIntent().getStringExtra(NewsDetailFragment.ARG_ITEM_URL);
			String title = getIntent().getStringExtra(NewsDetailFragment.ARG_ITEM_TITLE);
			// A missing id becomes -1 and is boxed, so ARG_ITEM_ID is always put into the arguments.
			Long itemId = getIntent().getLongExtra(NewsDetailFragment.ARG_ITEM_ID, -1);
			addDefaultFragment(contentFile, url, title, itemId);
		}
	}
	
	protected void addDefaultFragment(String contentFile, String url, String title, Long itemId)
	{
		Bundle arguments = new Bundle();
		// Absent extras are left out of the bundle instead of being stored as null.
		if(contentFile != null)
			arguments.putString(NewsDetailFragment.ARG_ITEM_CONTENT_FILE, contentFile);
		if(url != null)
			arguments.putString(NewsDetailFragment.ARG_ITEM_URL, url);
		if(title != null)
			arguments.putString(NewsDetailFragment.ARG_ITEM_TITLE, title);
		if(itemId != null)
			arguments.putLong(NewsDetailFragment.ARG_ITEM_ID, itemId);
		
		// A configured class must be a NewsDetailFragment subclass with a public no-argument
		// constructor. If instantiation fails or the cast fails, the catch below falls back to the
		// standard fragment.
		Configuration configuration = Configuration.getInstance(getApplicationContext());
		@SuppressWarnings("rawtypes")
		Class fragmentToShowClass = configuration.getNewsDetailFragmentClass();
		if(fragmentToShowClass == null)
			fragmentToShowClass = NewsDetailFragment.class;
		
		NewsDetailFragment fragmentToShow;
		try
		{
			fragmentToShow = (NewsDetailFragment)fragmentToShowClass.newInstance();
		}
		catch(Exception e)
		{
			Log.error(TAG, "Cannot instantiate news detail fragment, revert to standard one", e);
			fragmentToShow = new NewsDetailFragment();
		}
		
		fragmentToShow.setArguments(arguments);
		// Runs only on a fresh start; after recreation the fragment manager restores the fragment
		// itself.
		getSupportFragmentManager().beginTransaction().add(R.id.news_detail_container, fragmentToShow).commit();
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean res = false;
		int id = item.getItemId();
		if (id == android.R.id.home) 
		{
			finish();
			res = true;
		}
		else
		{
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}
}
