package com.ixtetra.mvplibrary;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

/**
 * Generic activity that shows the players of a specific matchId. Hosts the {@link VotePlayerFragment} fragment.
 */
public class VotePlayerActivity extends BaseFragmentActivity {
	
	private static final String TAG = "VotePlayerActivity";
	
	/**
	 * The matchId of the match owning the players to be shown in the activity. The extra is expected to be of type {@link Integer}.
	 */
	public static final String MATCH_ID_EXTRA = "MATCH_ID";
	
	/**
	 * The team's name of the home team. The extra is expected to be of type {@link String}.
	 */
	public static final String HOME_TEAM_NAME_EXTRA = "HOME_TEAM_NAME";
	
	/**
	 * The team's name of the guest team. The extra is expected to be of type {@link String}.
	 */
	public static final String GUEST_TEAM_NAME_EXTRA = "GUEST_TEAM_NAME";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_vote_player);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		final Intent intent = getIntent();
		// This is -1 when the extra is missing, and the value goes unchanged into the players
		// request query.
		final int matchId = intent.getIntExtra(MATCH_ID_EXTRA, -1);
		final String homeTeamName = intent.getStringExtra(HOME_TEAM_NAME_EXTRA);
		final String guestTeamName = intent.getStringExtra(GUEST_TEAM_NAME_EXTRA);
		
		// The fragment is declared in the layout, so it exists after setContentView. These setters
		// run before its onActivityCreated starts the request that reads them.
		VotePlayerFragment playersFragment = (VotePlayerFragment)getSupportFragmentManager().findFragmentById(
			      R.id.vote_player_activity_players_fragment);
		playersFragment.setMatchId(matchId);
		playersFragment.setHomeTeamName(homeTeamName);
		playersFragment.setGuestTeamName(guestTeamName);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Up button is handled. Every other item returns false.
		boolean handled = false;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // Respond to the action bar's Up/Home button
	        finish();
	        handled = true;
	    }
	    return handled;
	}
}
