/*
 * A dialog fragment sends one vote for a player in a match to the vote service on a background
 * task, shows progress, and offers retry on failure. newInstance packs the match id, team names
 * and player into the arguments, and onCreate reads them back. onCreateView wires the buttons,
 * reads the device id from Configuration and starts a VoteTask. The task builds the request URL
 * and parses the JSON reply off the main thread. Its onPostExecute then shows the error state, or
 * dismisses the dialog, records the last vote and notifies the listener. The fragment is retained,
 * so voteTask and its outcome survive the view being rebuilt.
 */
package com.ixtetra.mvplibrary;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.network.NetworkRequestHandler;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class VotingDialog extends DialogFragment {

	private final static String MATCH_ID_ARG = "MatchId";
	private final static String MATCH_HOME_TEAM_ARG = "HomeTeamName";
	private final static String MATCH_GUEST_TEAM_ARG = "GuestTeamName";
	private final static String PLAYER_ARG = "Player";
	
	private final static String TAG = "VotingDialog"; 
	
	private String homeTeamName;
	private String guestTeamName;
	private String deviceId;
	
	private int matchId;
	private ProgressBar progress;
	private Button cancelButton;
	private Button retryButton;
	private Player player;
	private VotingDialogListener listener;
	
	private VoteTask voteTask;
	
	public VotingDialog() {
		// Retaining the instance keeps voteTask and the argument-derived fields when the activity
		// is recreated, so a running vote is not sent twice.
		setRetainInstance(true);
	}

	static VotingDialog newInstance(int matchId, String homeTeamName, String guestTeamName, Player player) {
		VotingDialog f = new VotingDialog();
		
        // Supply parameters as an argument.
        Bundle args = new Bundle();
        // These keys must match the reads in onCreate; the player travels as a Parcelable.
        args.putInt(MATCH_ID_ARG, matchId);
        args.putParcelable(PLAYER_ARG, player);
        args.putString(MATCH_HOME_TEAM_ARG, homeTeamName);
        args.putString(MATCH_GUEST_TEAM_ARG, guestTeamName);
        f.setArguments(args);

        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		matchId = getArguments().getInt(MATCH_ID_ARG);
		homeTeamName = getArguments().getString(MATCH_HOME_TEAM_ARG);
		guestTeamName = getArguments().getString(MATCH_GUEST_TEAM_ARG);
		player = getArguments().getParcelable(PLAYER_ARG);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_voting_dialog, container, false);
        
        progress = (ProgressBar)v.findViewById(R.id.fragment_voting_dialog_progress);
        cancelButton = (Button)v.findViewById(R.id.fragment_voting_dialog_cancel_btn);
        retryButton = (Button)v.findViewById(R.id.fragment_voting_dialog_retry_btn);
        retryButton.setVisibility(View.GONE);
        
        getDialog().setTitle(R.string.vote_dialog_title);
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (voteTask != null) {
					// Cancelling makes isCancelled true, so the check at the top of onPostExecute
					// skips the result UI, the stored vote and the listener call.
					voteTask.cancel(true);
				}
				VotingDialog.this.dismiss();
			}
		});
        
        retryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startVoteTask();
			}
		});
        
        Configuration config = Configuration.getInstance(getActivity().getApplicationContext());
        deviceId = config.getDeviceId();

        // Start voting, unless this retained dialog's view is made again (e.g. on rotation) while
        // its vote is sent or after it went through
        if (voteTask == null || voteTask.error) {
        	// A retained dialog whose task is null or ended in error gets a new task; a running or
        	// successful task is left alone.
        	startVoteTask();
        }
        
        return v;
	}

	public void setListener(VotingDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void onDestroyView() {
	  // Clearing the dismiss message stops the dialog's teardown on view destruction from
	  // reporting a dismissal, so the retained fragment stays attached and shows again with its
	  // new view.
	  if (getDialog() != null && getRetainInstance())
	    getDialog().setDismissMessage(null);
	  super.onDestroyView();
	}

	private void startVoteTask() {
		// When detached there is no context to build the task from, so nothing starts.
		if (getActivity() != null) {
			// Resets the UI from the error state set in onPostExecute back to progress.
			retryButton.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			getDialog().setTitle(R.string.vote_dialog_title);
			voteTask = new VoteTask(getActivity().getApplicationContext(), deviceId);
	        // doInBackground never reads these parameters.
	        voteTask.execute(new Void[] { null, null, null });
		}
	}

	private class VoteTask extends AsyncTask<Void, Void, Void> {

		private Context appContext;
		private boolean error;
		private boolean update;
		private String deviceId;
		private boolean hasPrize;
		private String prizeDescription;
		private int voteId;

        public VoteTask(Context appContext, String deviceId) {
            this.appContext = appContext;
            this.deviceId = deviceId;
        }
        
        @Override
        protected void onPostExecute(Void arg) {
        	if (!isCancelled()) {
	        	if (error) {
	        		// The cancel button stays usable, and retry calls startVoteTask with a fresh
	        		// task.
	        		retryButton.setVisibility(View.VISIBLE);
	        		getDialog().setTitle(R.string.vote_dialog_error);
	        		progress.setVisibility(View.GONE);
	        	}
	        	else {
	        		VotingDialog.this.dismiss();
	        		// voteId is -1 when the reply had no vote_id, and then no last vote is saved.
	        		if (getActivity() != null && voteId >=0 ) {
		        		// Set last vote in configuration        		
		        		Configuration config = Configuration.getInstance(getActivity());
		        		config.setLastVote(player.getFirstName(), player.getLastName(), 
		        				homeTeamName, guestTeamName, voteId, hasPrize, prizeDescription);
	        		}
	        		
	        		if (listener != null) {
	        			// error is false on this branch, so success is passed as true.
	        			listener.onVoteCompleted(!error, update, voteId);
	        		}
	        	}
        	}
        }
           
        @Override
		protected Void doInBackground(Void... params) {
        	error = false;
        	
        	try {
        		HttpClient httpClient = new DefaultHttpClient();
        		
	        	Configuration config = Configuration.getInstance(appContext);
	        	// For example, player 7 and match 12 give the service URL followed by
	        	// "/vote.php?device_id=" plus the device id, then "&player_id=7&match_id=12".
	        	String url = config.getServiceUrl() + "/vote.php?device_id=" + deviceId +
	        			"&player_id=" + player.getPlayerId() + "&match_id=" + matchId;
	        	
	        	if (Log.isLoggable(Log.DEBUG)) {
	        		Log.debug(TAG, "Requesting to vote at URL " + url);
	        	}
	        	
	        	NetworkRequestHandler nrh = new NetworkRequestHandler();
				String voteString = nrh.performRequest(httpClient, url);
				
				if (Log.isLoggable(Log.DEBUG)) {
	        		Log.debug(TAG, "Received voting response " + voteString);
	        	}
				
				JSONObject jsonResponse = new JSONObject(voteString);
				// A missing "success" key throws JSONException, which the catch turns into an
				// error; update is read only when success is 1.
				boolean success = jsonResponse.getInt("success") == 1;
				if (success) {
					update = jsonResponse.getBoolean("update");
				}
				
				if (jsonResponse.has("vote_id")) {
					voteId = jsonResponse.getInt("vote_id");
				}
				else {
					voteId = -1;
				}
				
				if (jsonResponse.has("has_prize")) {
					hasPrize = jsonResponse.getBoolean("has_prize");
				}
				
				if (jsonResponse.has("prize_description")) {
					prizeDescription = jsonResponse.getString("prize_description");
				}
				
				// Set after the other fields are parsed, so a failed reply can still fill voteId
				// and prize data.
				if (!success) {
					error = true;
				}
	        }
	        catch (Exception e) {
	        	// Any network, parsing or missing-key failure ends here, and onPostExecute then
	        	// shows the retry state.
	        	Log.error(TAG, "Error while voting", e);
	        	error = true;
	        }
			
			return null;
		}
    }
}
