/*
 * Activity that shows the closed-polls layout with an up arrow in the action bar. Pressing the
 * arrow finishes the activity and returns to the previous screen. Other menu items are reported as
 * not handled.
 */
package com.ixtetra.mvplibrary;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

public class ClosedPollsActivity extends BaseFragmentActivity{
	
	public static final String MATCH_ID_EXTRA = "MATCH_ID";
	public static final String HOME_TEAM_NAME_EXTRA = "HOME_TEAM_NAME";
	public static final String GUEST_TEAM_NAME_EXTRA = "GUEST_TEAM_NAME";
	
	private static final String TAG = "ClosedPollsActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_closed_polls);
		// The up arrow arrives as android.R.id.home in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return false;
		}
	}
	
}
