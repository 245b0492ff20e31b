/*
 * Shows the players of one team passed in through the fragment arguments and, when a row is
 * tapped, opens the vote screen for that player. onCreate copies the player list, team name and
 * match details out of the arguments. Because the instance is retained, those values survive
 * recreation while onCreateView builds a fresh list view and adapter each time. The tap handler
 * gets the tapped player from the adapter and forwards it, with the match id and both team names,
 * as extras to the activity class supplied by ActivityFactory.
 */
package com.ixtetra.mvplibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * La lista dei giocatori della squadra selezionata
 */
public class TeamPlayersFragment extends SherlockFragment {
	private static final String TAG = "TeamPlayersFragment";
	
	private ArrayList<Player> players;
	private String teamName;
	private ListView playersList;
	private PlayersAdapter playersAdapter;
	private TextView teamNameView;
	private int matchId;
	private String matchHomeTeamName;
	private String matchGuestTeamName;
	
	public static final String PLAYERS_ARG = "Players"; 
	public static final String TEAM_NAME_ARG = "TeamName";
	public static final String MATCH_ID_ARG = "MatchId";
	public static final String MATCH_HOME_TEAM_ARG = "HomeTeamName";
	public static final String MATCH_GUEST_TEAM_ARG = "GuestTeamName";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRetainInstance(true);
		// Arguments must be set before the fragment is created. With the instance retained, these
		// reads run only once per instance, and a missing string key reads as null.
		players = getArguments().getParcelableArrayList(PLAYERS_ARG);
		teamName = getArguments().getString(TEAM_NAME_ARG);
		// A missing MatchId reads as 0.
		matchId = getArguments().getInt(MATCH_ID_ARG);
		matchHomeTeamName = getArguments().getString(MATCH_HOME_TEAM_ARG);
		matchGuestTeamName = getArguments().getString(MATCH_GUEST_TEAM_ARG);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_vote_single_team, container, false);
		
		playersList = (ListView)view.findViewById(R.id.fragment_vote_single_team_players);
		teamNameView = (TextView)view.findViewById(R.id.fragment_vote_single_team_players_title);
		
		playersList.setOnItemClickListener(new PlayersListListener());
		
		// The adapter wraps the same list object taken from the arguments.
		playersAdapter = new PlayersAdapter(getActivity(), players);
		playersList.setAdapter(playersAdapter);
		
		teamNameView.setText(teamName);
		
		return view;
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private class PlayersListListener implements AdapterView.OnItemClickListener {
	   	 public void onItemClick(AdapterView<?> playersList, View view, int index, long id) {
	   		 // The click index is used directly as the adapter position; this fragment adds no
	   		 // header views that would shift it.
	   		 Player player = (Player)playersAdapter.getItem(index);
	   		 
	   		 ActivityFactory factory = ActivityFactory.getInstance();
	   		 // The activity to launch is chosen by ActivityFactory rather than named here.
	   		 Class voteSinglePlayerActivityClass = factory.getVoteSinglePlayerActivityClass();
	   		 
	   		 Intent i = new Intent(getActivity(), voteSinglePlayerActivityClass);
	   		 // Player is passed as a Parcelable, as it arrived in the arguments.
	   		 i.putExtra(VoteSinglePlayerActivity.PLAYER_EXTRA, player);
	   		 i.putExtra(VoteSinglePlayerActivity.MATCH_ID_EXTRA, matchId);
	   		 i.putExtra(VoteSinglePlayerActivity.MATCH_HOME_TEAM_NAME_EXTRA, matchHomeTeamName);
	   		 i.putExtra(VoteSinglePlayerActivity.MATCH_GUEST_TEAM_NAME_EXTRA, matchGuestTeamName);
	   		 getActivity().startActivity(i);
	     }
	 }
	
	private class PlayersAdapter extends BaseAdapter {
		private List<Player> items;
		private Context context;
		
		public PlayersAdapter(Context context, List<Player> players) {
			this.context = context.getApplicationContext();
			this.items = players;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses convertView when the list recycles a row and inflates a new row only when
			// none is offered.
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(context);
				v = vi.inflate(R.layout.view_player_list_row, null);
			}
			
			Player p = items.get(position);
			TextView firstNameView = (TextView)v.findViewById(R.id.view_player_list_row_first_name);
			TextView lastNameView = (TextView)v.findViewById(R.id.view_player_list_row_last_name);
			TextView numberView = (TextView)v.findViewById(R.id.view_player_list_row_number);
			
			firstNameView.setText(p.getFirstName());
			lastNameView.setText(p.getLastName());
			numberView.setText(p.getNumber());
			
			return v;
		}
		
		public int getCount() {
			return items.size();
		}

		public Object getItem(int idx) {
			return items.get(idx);
		}

		public long getItemId(int position) {
			// Every row reports id 0, which matches hasStableIds returning false.
			return 0;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public boolean hasStableIds() {
			return false;
		}
	}
}
