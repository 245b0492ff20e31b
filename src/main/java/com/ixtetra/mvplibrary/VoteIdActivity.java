/*
 * Hosts the vote id fragment declared in the activity_vote_id layout, passes it the vote state
 * from the launching intent, and shows or hides an ad banner. When JUST_VOTED is true, the
 * fragment's setJustVoted receives the VOTE_UPDATE flag; otherwise nothing is passed. Subclasses
 * turn the banner on by overriding shallShowAdsBanner.
 */
package com.ixtetra.mvplibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.ixtetra.adslibrary.AdView;

/**
 * Activity di voto, contiene solo la fragment vote id
 */
public class VoteIdActivity extends BaseFragmentActivity {

	private static final String TAG = "VoteIdActivity";
	
	public static final String JUST_VOTED_EXTRA = "JUST_VOTED";
	public static final String VOTE_UPDATE_EXTRA = "VOTE_UPDATE";
	
	private boolean justVoted;
	private boolean update;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vote_id);
		
		Intent i = getIntent();
		justVoted = i.getBooleanExtra(JUST_VOTED_EXTRA, false);
		update = i.getBooleanExtra(VOTE_UPDATE_EXTRA, false);
		// The fragment comes from the layout inflated above, so setContentView must run first.
		VoteIdFragment f = (VoteIdFragment)getSupportFragmentManager().findFragmentById(R.id.vote_id_activity_vote_fragment);
		if (justVoted) {
			f.setJustVoted(update); 
		}
		
		
		// Display ADS
		AdView adView = (AdView)findViewById(R.id.vote_id_ads_view);
		adView.setVisibility(shallShowAdsBanner() ? View.VISIBLE : View.GONE);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Up navigation only finishes this activity, which returns to whichever screen started
	        // it.
	        case android.R.id.home:
	            // app icon in action bar clicked; goto parent activity.
	            finish();
	            return true;
	        default:
	            return false;
	    }
	}
	
	/**
	 * Returns false here, which keeps the banner hidden unless a subclass overrides this method.
	 */
	protected boolean shallShowAdsBanner() {
		// Default implementation
		return false;
	}
}
