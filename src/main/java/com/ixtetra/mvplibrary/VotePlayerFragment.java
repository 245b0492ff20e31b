/*
 * Loads the players of one match from a remote service and shows the home and guest squads as two
 * pages of a ViewPager. The host sets the match id and team names, then onActivityCreated calls
 * startRefresh. startRefresh runs RefreshMatchPlayersTask, which fetches and parses JSON on a
 * background thread into two lists. The task's completion calls onRefreshCompleted on the UI
 * thread, which shows an error, an empty state with a retry button, or the pager.
 * refreshInProgress keeps at most one task running. The retained instance keeps that flag and the
 * match fields across configuration changes.
 */
package com.ixtetra.mvplibrary;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.network.NetworkRequestHandler;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that shows players for a specific matchId. Used to fetch players associated to a match.
 */
public class VotePlayerFragment extends SherlockFragment {
	
	private static final String TAG = "VotePlayerFragment";
	
	private View loadingGroup;
	private TextView msgText;
	private Button retryButton;
	private ProgressBar progressBar;
	/**
	 * Holds the most recent task; each startRefresh that passes its guard replaces it with a new
	 * one.
	 */
	private RefreshMatchPlayersTask refreshTask;
	private ViewPager pager;
	/**
	 * Set by the host before loading; the background thread reads it to build the request URL.
	 */
	private int matchId;
	private String homeTeamName;
	private String guestTeamName;
	
	/**
	 * Set in startRefresh and cleared only in onRefreshCompleted, and only while an activity is
	 * attached.
	 */
	private boolean refreshInProgress = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With a retained instance, a rotation during a load finds refreshInProgress still true,
		// so the new onActivityCreated does not start a second request. If the load has already
		// finished, a rotation fetches again.
		setRetainInstance(true);
	}
	
	
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		
		// The last two arguments ensure LayoutParams are inflated properly.
		View layout = inflater.inflate(R.layout.fragment_vote_player, container, false);

		loadingGroup = layout.findViewById(R.id.fragment_vote_player_loading_group);
		msgText = (TextView) layout.findViewById(R.id.fragment_vote_player_loading_msg);
		retryButton = (Button) layout.findViewById(R.id.fragment_vote_player_retry_button);
		// The retry button stays hidden until a load fails or returns an empty team.
		retryButton.setVisibility(View.GONE);
		retryButton.setOnClickListener(new RefreshListener());

		progressBar = (ProgressBar) layout.findViewById(R.id.fragment_vote_player_loading_progress);
		
		pager = (ViewPager) layout.findViewById(R.id.fragment_vote_player_pager);
		// The pager stays hidden until both teams have players.
		pager.setVisibility(View.GONE);
		
		return layout;
	}
	
	public void setMatchId(int matchId) {
		this.matchId = matchId;
	}
	
	public void setHomeTeamName(String homeTeamName){
		this.homeTeamName = homeTeamName;
	}
	
	public void setGuestTeamName(String guestTeamName){
		this.guestTeamName = guestTeamName;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Each (re)creation of the activity starts a load unless one is already running.
		startRefresh();
	}
	
	
	private void startRefresh() {
		
		// Also skips when detached, because the task needs the application context from the
		// activity.
		if(!refreshInProgress && getActivity()!=null) {
			refreshInProgress = true;
			loadingGroup.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			retryButton.setVisibility(View.GONE);
			
			msgText.setText(R.string.loading_active_polls);
			
			// The task receives the application context, which it uses only to read Configuration.
			refreshTask = new RefreshMatchPlayersTask(getActivity().getApplicationContext());
			// doInBackground ignores its parameters, so nulls fill the varargs.
			refreshTask.execute(null, null, null);
		}
	}

	
	
	/**
	 * Called from onPostExecute on the UI thread. When detached, nothing changes, including the
	 * in-progress flag. The view fields are whichever views the fragment holds at this moment.
	 */
	private void onRefreshCompleted(ArrayList<Player> homePlayers, ArrayList<Player> guestPlayers, boolean error) {
		if(getActivity()!=null) {
			refreshInProgress = false;
			
			// On error the lists are not examined; they may be partly filled if parsing stopped
			// midway.
			if(error) {
				msgText.setText(R.string.fetch_players_error);
				retryButton.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			} else if(homePlayers.size() <= 0 || guestPlayers.size() <= 0) {
				loadingGroup.setVisibility(View.VISIBLE);
				pager.setVisibility(View.GONE);
				msgText.setText(R.string.no_active_polls);
				progressBar.setVisibility(View.GONE);
				retryButton.setVisibility(View.VISIBLE);
			} else {
				// Each success builds a fresh adapter holding the fetched lists and the current
				// match fields.
				PlayersPagerAdapter pagerAdapter = new PlayersPagerAdapter(getActivity().getSupportFragmentManager());
				pagerAdapter.setHomePlayers(homePlayers);
				pagerAdapter.setGuestPlayers(guestPlayers);
				pagerAdapter.setHomeTeamName(homeTeamName);
				pagerAdapter.setGuestTeamName(guestTeamName);
				pagerAdapter.setMatchId(matchId);

				pager.setAdapter(pagerAdapter);

				pager.setVisibility(View.VISIBLE);
				loadingGroup.setVisibility(View.GONE);
			}
		}
	}

	
	
	/**
	 * Appends to players rather than replacing its contents. A null array adds nothing. A missing
	 * key or wrong type throws a JSON exception, which doInBackground turns into the error flag.
	 */
	private void createPlayers(JSONArray jsonPlayers, ArrayList<Player> players) throws Exception {
		for(int i = 0; jsonPlayers!=null && i < jsonPlayers.length(); i++) {					
			JSONObject player = jsonPlayers.getJSONObject(i);
			int playerId = player.getInt("id");
			String firstName = player.getString("first_name");
			String lastName = player.getString("last_name");
			String number = player.getString("number");
			String role = player.getString("role");
			String birthday = player.getString("birthday");
			String national = player.getString("national");
			String pictureUrl = player.getString("picture_url");

			// The constructor takes the id, names and number; the remaining fields are set through
			// setters.
			Player newPlayer = new Player(playerId, firstName, lastName, number);				
			newPlayer.setPhotoUrl(pictureUrl);				
			newPlayer.setRole(role);				
			newPlayer.setBirthday(birthday);				
			newPlayer.setNational(national);				
			players.add(newPlayer);
		}
	}

	
	
	/**
	 * Being a static nested class, it holds no reference to the fragment and gets all its data
	 * through setters before being attached. Page 0 is the home team and page 1 the guest team.
	 */
	public static class PlayersPagerAdapter extends FragmentStatePagerAdapter {

		private ArrayList<Player> homePlayers;
		private ArrayList<Player> guestPlayers;
		private String homeTeamName;
		private String guestTeamName;
		private int matchId;
		
		public PlayersPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		public void setHomePlayers(ArrayList<Player> homePlayers) {
			this.homePlayers = homePlayers;
		}
		
		public void setHomeTeamName(String homeTeamName) {
			this.homeTeamName = homeTeamName;
		}
		
		public void setGuestPlayers(ArrayList<Player> guestPlayers) {
			this.guestPlayers = guestPlayers;
		}
		
		public void setGuestTeamName(String guestTeamName) {
			this.guestTeamName = guestTeamName;
		}
		
		public void setMatchId(int matchId) {
			this.matchId = matchId;
		}

		@Override
		public int getCount() {
			// match has always two teams
			return 2;
		}

		/**
		 * POSITION_NONE makes the pager destroy and rebuild its pages whenever it asks, instead of
		 * keeping fragments built from old lists.
		 */
		@Override
		public int getItemPosition(Object object) {
			// disable reusing pages to work with dynamic data
			return PagerAdapter.POSITION_NONE;
		}
		
		@Override
		public Fragment getItem(int position) {
			// Each page gets its team's list under PLAYERS_ARG, plus the match id and both team
			// names.
			TeamPlayersFragment page = new TeamPlayersFragment();
			Bundle bundle = new Bundle();
			// Every position other than 0 is treated as the guest team.
			if(position == 0)
				bundle.putParcelableArrayList(TeamPlayersFragment.PLAYERS_ARG, homePlayers);
			else
				bundle.putParcelableArrayList(TeamPlayersFragment.PLAYERS_ARG, guestPlayers);
			bundle.putString(TeamPlayersFragment.TEAM_NAME_ARG, position == 0 ? homeTeamName : guestTeamName);
			// The match keys are VotePlayerFragment's constants, so anything reading these
			// arguments must use them rather than TeamPlayersFragment's.
			bundle.putInt(VotePlayerFragment.MATCH_ID_ARG, matchId);
			bundle.putString(VotePlayerFragment.HOME_TEAM_NAME_ARG, homeTeamName);
			bundle.putString(VotePlayerFragment.GUEST_TEAM_NAME_ARG, guestTeamName);
			
			page.setArguments(bundle);
			return page;
		}
		
		@Override
		public CharSequence getPageTitle (int position) {
			// The title is null when the team name was never set.
			return (position == 0 ? homeTeamName : guestTeamName);
		}
	}
	
	
	
	/**
	 * Bundle keys under which getItem passes the match id and team names to each page.
	 */
	public static final String MATCH_ID_ARG = "MatchId";
	public static final String HOME_TEAM_NAME_ARG = "HomeTeamName";
	public static final String GUEST_TEAM_NAME_ARG = "GuestTeamName";
	
	
	
	private class RefreshMatchPlayersTask extends AsyncTask<Void, Void, Void> {

		private static final String TAG = "RefreshMatchPlayersTask";
		
		/**
		 * Each task starts with empty lists, so a retry never adds to players from an earlier
		 * attempt.
		 */
		private ArrayList<Player> matchHomePlayers = new ArrayList<Player>();
		private ArrayList<Player> matchGuestPlayers = new ArrayList<Player>();
		/**
		 * Written on the background thread and read in onPostExecute; AsyncTask makes the
		 * background results visible on the UI thread.
		 */
		private boolean error;
		
		private Context appContext;
		
		public RefreshMatchPlayersTask(Context appContext) {
			this.appContext = appContext;
		}	

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void res) {
			onRefreshCompleted(matchHomePlayers, matchGuestPlayers, error);
		}


		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... params) {
			error = false;
			try {
				HttpClient httpClient = new DefaultHttpClient();
				
				Configuration config = Configuration.getInstance(appContext);
				
				// For matchId 42, this becomes the configured service URL followed by
				// /get_match_players.php?match_id=42.
				String url = config.getServiceUrl()+"/get_match_players.php" + "?match_id=" + matchId;
				
				if(Log.isLoggable(Log.DEBUG))
					Log.debug(TAG, "Requesting match players at URL "+url);
				
				NetworkRequestHandler nrh = new NetworkRequestHandler();
				String playersString = nrh.performRequest(httpClient, url);
				
				if(Log.isLoggable(Log.DEBUG))
					Log.debug(TAG, "Received match players from server "+playersString);
				
				// The response must be a JSON object holding home_players and guest_players
				// arrays; getJSONArray throws if either is missing.
				JSONObject jsonResponse = new JSONObject(playersString);
				
				JSONArray homePlayers = jsonResponse.getJSONArray("home_players");				
				createPlayers(homePlayers, matchHomePlayers);
				
				JSONArray guestPlayers = jsonResponse.getJSONArray("guest_players");				
				createPlayers(guestPlayers, matchGuestPlayers);

				
			} catch (Exception e) {
				// Any failure, whether network, JSON or missing fields, ends here and is reported
				// only through the error flag.
				Log.error(TAG, "Error while fetching match players", e);
				error = true;
			}

			return null;
		}
	}
	

	/**
	 * Used by the retry button; startRefresh ignores clicks while a load is running.
	 */
	private class RefreshListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startRefresh();
		}		
	}
}
