package com.ixtetra.mvplibrary;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

/**
 * Generic activity that shows the {@link VoteSinglePlayerFragment} fragment with a player's information. Extends {@link BaseFragmentActivity} class.
 */
public class VoteSinglePlayerActivity extends BaseFragmentActivity {
	
	private static final String TAG = "VoteSinglePlayerActivity";
	
	/**
	 * The player to be shown in the activity. The extra is expected to be of type {@link Player}.
	 */
	public static final String PLAYER_EXTRA = "PLAYER";
	
	/**
	 * The matchId the player belongs to. The extra is expected to be of type {@link Integer}.
	 */
	public static final String MATCH_ID_EXTRA = "MATCH_ID";
	
	/**
	 * The team's name of the home team. The extra is expected to be of type {@link String}.
	 */
	public static final String MATCH_HOME_TEAM_NAME_EXTRA = "HOME_TEAM_NAME";
	
	/**
	 * The team's name of the guest team. The extra is expected to be of type {@link String}.
	 */
	public static final String MATCH_GUEST_TEAM_NAME_EXTRA = "GUEST_TEAM_NAME";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_vote_single_player);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// These extra key strings equal those of VotePlayerActivity, so one set of values serves
		// both.
		final Intent intent = getIntent();
		// This is null when the extra is missing, and the fragment then leaves its views as
		// inflated.
		final Player player = intent.getParcelableExtra(VoteSinglePlayerActivity.PLAYER_EXTRA);
		// This is -1 when the extra is missing. It is passed unchanged to the voting dialog.
		final int matchId = intent.getIntExtra(VoteSinglePlayerActivity.MATCH_ID_EXTRA, -1);
		final String homeTeamName = intent.getStringExtra(VoteSinglePlayerActivity.MATCH_HOME_TEAM_NAME_EXTRA);
		final String guestTeamName = intent.getStringExtra(VoteSinglePlayerActivity.MATCH_GUEST_TEAM_NAME_EXTRA);

		// The fragment comes from the layout. Its data is set here, before its onActivityCreated
		// fills the views.
		VoteSinglePlayerFragment playerFragment = (VoteSinglePlayerFragment)getSupportFragmentManager().findFragmentById(  
			      R.id.vote_single_player_activity_player_fragment);
		playerFragment.setPlayer(player);
		playerFragment.setMatch(matchId, homeTeamName, guestTeamName);		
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
