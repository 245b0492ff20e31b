/*
 * Fetches the list of finished polls from the configured web service in the background and shows
 * each one as a row with the two team names and the winner's full name. The fragment is retained
 * across configuration changes, so the running RefreshClosedPollsTask, the adapter and the last
 * status message survive while onCreateView rebuilds the views. A refresh starts when the activity
 * is created and no task is pending, or when the retry button is pressed. The task parses the JSON
 * reply on a worker thread and hands the list and an error flag to onRefreshCompleted on the UI
 * thread. That method clears refreshTask, which lets the next startRefresh launch a new task.
 */
package com.ixtetra.mvplibrary;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.network.NetworkRequestHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Una lista di eventi conclusi e il premiato
 */
public class ClosedPollsFragment extends SherlockFragment {
	private static final String TAG = "ClosedPollsFragment";
	
	/**
	 * Non-null while a fetch is pending, so startRefresh and onActivityCreated do not launch a
	 * second task.
	 */
	private RefreshClosedPollsTask refreshTask;
	private ProgressBar loadingProgressBar;
	private ListView pollsList;
	private TextView emptyMsgView;
	private Button retryBtn;
	private ArrayList<Player> polls;
	private ClosedPollsAdapter pollsAdapter;
	/**
	 * String resource id of the last error or no-entries message, or -1 before either has been
	 * shown. It is kept so a rebuilt view can show the same message again.
	 */
	private int currentEmptyMsgId = -1;
	
	public static final String PLAYERS_ARG = "Players"; 
	public static final String TEAM_NAME_ARG = "TeamName";
	public static final String MATCH_ID_ARG = "MatchId";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps this instance, with its task, adapter and message id, when the activity is
		// recreated; only the views are rebuilt.
		setRetainInstance(true);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_closed_polls, container, false);
		
		pollsList = (ListView)view.findViewById(R.id.fragment_closed_polls_polls_list);
		emptyMsgView = (TextView)view.findViewById(R.id.fragment_closed_polls_empty_msg);
		loadingProgressBar = (ProgressBar)view.findViewById(R.id.fragment_closed_polls_loading_progress);
		retryBtn = (Button)view.findViewById(R.id.fragment_closed_polls_retry_btn);
		retryBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startRefresh();
			}
			
		});
		
		// After a rotation the new TextView would show the layout's default text, so the last
		// result message is applied again.
		if (currentEmptyMsgId != -1) {
			emptyMsgView.setText(currentEmptyMsgId);
		}
		
        return view;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Skips the start while a fetch from before a recreation is still running. After a fetch
		// completes, refreshTask is null again, so each recreation triggers a new fetch.
		if (refreshTask == null) {
			startRefresh();
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancels with interruption so a pending request does not deliver into a destroyed
		// fragment; onPostExecute also checks isCancelled.
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}
		
		super.onDestroy();
	}
	
	/**
	 * The loading UI is shown on every call, but a task is created only when none is pending, so
	 * repeated retry taps issue one request.
	 */
	private void startRefresh() {
		retryBtn.setVisibility(View.GONE);
		loadingProgressBar.setVisibility(View.VISIBLE);
		emptyMsgView.setText(R.string.closed_polls_loading);
		
		if (refreshTask == null) {
			// The task gets the application context, which outlives any single activity the
			// fragment is attached to.
			refreshTask = new RefreshClosedPollsTask(getActivity().getApplicationContext());
			refreshTask.execute(null, null, null);
		}
	}
	
	private void onRefreshCompleted(List<ClosedPoll> polls, boolean error) {
		// When the fragment is detached, nothing is touched, including refreshTask.
		if (getActivity() != null) {
			loadingProgressBar.setVisibility(View.GONE);
			if (error) {
				pollsList.setVisibility(View.GONE);
				emptyMsgView.setVisibility(View.VISIBLE);
				emptyMsgView.setText(R.string.closed_polls_loading_error);
				currentEmptyMsgId = R.string.closed_polls_loading_error;
				retryBtn.setVisibility(View.VISIBLE);
			}else {
				// The adapter is built once. Later refreshes only swap its list, so the retained
				// adapter carries over to recreated views.
				if (pollsAdapter == null) {
					pollsAdapter = new ClosedPollsAdapter(getActivity().getApplicationContext(), polls);
				}else {
					pollsAdapter.updateItems(polls);
				}
				
				loadingProgressBar.setVisibility(View.GONE);
				if (polls.size() > 0) {
					// After recreation the new ListView has no adapter yet, so the adapter is
					// attached here; otherwise the existing binding is only told that the data
					// changed.
					if (pollsList.getAdapter() != pollsAdapter) {
						pollsList.setAdapter(pollsAdapter);
					}else {
						pollsAdapter.notifyDataSetChanged();
					}
					
					pollsList.setVisibility(View.VISIBLE);
					emptyMsgView.setVisibility(View.GONE);
					retryBtn.setVisibility(View.GONE);
				}else {
					pollsList.setVisibility(View.GONE);
					emptyMsgView.setText(R.string.closed_polls_no_entries);
					currentEmptyMsgId = R.string.closed_polls_no_entries;
					emptyMsgView.setVisibility(View.VISIBLE);
				}
			}
			
			refreshTask = null;
		}
	}
	
	/**
	 * Performs the HTTP request and JSON parsing off the UI thread, collecting rows in closedPolls
	 * and a failure in error for onPostExecute to read.
	 */
	private class RefreshClosedPollsTask extends AsyncTask<Void, Void, Void> {
		private static final String TAG = "RefreshClosedPollsTask";
		
		private Context appContext;
		private List<ClosedPoll> closedPolls;
		private boolean error;
		
		public RefreshClosedPollsTask(Context appContext) {
			super();
			
			this.closedPolls = new ArrayList<ClosedPoll>();
			this.appContext = appContext;
		}
		
		@Override
		protected void onPostExecute(Void res) {
			// Results are delivered only if the task was not cancelled and the fragment still has
			// an activity.
			if (!isCancelled() && getActivity() != null) {
				onRefreshCompleted(closedPolls, error);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpClient httpClient = null;
			
			error = false;
			
			try {
				// Build HTTP client
				httpClient = new DefaultHttpClient();
				
				Configuration config = Configuration.getInstance(appContext);
				
				// Build request URL
				StringBuilder urlSb = new StringBuilder();
				// Nothing is inserted between the stored service URL and the script name, so the
				// URL must end with a slash. With appId 7 the request ends in
				// get_closed_polls.php?app_id=7.
				urlSb.append(config.getServiceUrl()).append("get_closed_polls.php?app_id=").append(config.getAppId());
				
				String url = urlSb.toString();
				if (Log.isLoggable(Log.DEBUG)) {
					Log.debug(TAG, "Requesting closed polls at URL " + url);
				}
				
				NetworkRequestHandler nrh = new NetworkRequestHandler();
				String closedPollsString = nrh.performRequest(httpClient, url);
				httpClient.getConnectionManager().shutdown();
				
				if (Log.isLoggable(Log.DEBUG)) {
					Log.debug(TAG, "Received closed polls from server " + closedPollsString);
				}
				
				// The reply must be a JSON object with an mvps array. Each entry must carry all
				// seven keys read below, because the getters throw on a missing or mistyped key
				// and the catch turns that into an error for the whole fetch.
				JSONObject votesJsonResponse = new JSONObject(closedPollsString);
				JSONArray votesJsonArray = votesJsonResponse.getJSONArray("mvps");
				
				for (int index = 0; votesJsonArray != null && index < votesJsonArray.length(); index++) {
					JSONObject voteObj = votesJsonArray.getJSONObject(index);
					
					int matchId = voteObj.getInt("match_id");
					String homeTeamName = voteObj.getString("home_team_name");
					String guestTeamName = voteObj.getString("guest_team_name");
					int mvpId = voteObj.getInt("player_id");
					String mvpFirstName = voteObj.getString("first_name");
					String mvpLastName = voteObj.getString("last_name");
					int numVotesReceived = voteObj.getInt("num_votes");
					
					if (Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG, "Closed poll for " + homeTeamName + " vs " + guestTeamName);
					}
					
					ClosedPoll closedPoll = new ClosedPoll(homeTeamName, guestTeamName, mvpFirstName, mvpLastName);
					closedPolls.add(closedPoll);
				}
			}catch(Exception ex) {
				// Any failure, whether network or parsing, sets error. Entries parsed before the
				// failure stay in closedPolls, but onRefreshCompleted then shows only the error
				// message.
				Log.error(TAG, "Error while fetching closed polls", ex);
				
				error = true;
			}
			
			return null;
		}
		
	}
	
	/**
	 * Row model holding the two team names and the winner's names for one poll, set once in the
	 * constructor.
	 */
	private class ClosedPoll {
		private String homeTeamName;
		private String guestTeamName;
		private String mvpFirstName;
		private String mvpLastName;
		
		public ClosedPoll(String homeTeamName, String guestTeamName, String mvpFirstName, String mvpLastName) {
			this.homeTeamName = homeTeamName;
			this.guestTeamName = guestTeamName;
			this.mvpFirstName = mvpFirstName;
			this.mvpLastName = mvpLastName;
		}

		public String getHomeTeamName() {
			return homeTeamName;
		}

		public String getGuestTeamName() {
			return guestTeamName;
		}

		public String getMvpFirstName() {
			return mvpFirstName;
		}

		public String getMvpLastName() {
			return mvpLastName;
		}
	}
	
	/**
	 * Binds ClosedPoll rows to the row layout. It holds the list it is given, so updateItems swaps
	 * the list reference instead of copying it.
	 */
	private class ClosedPollsAdapter extends BaseAdapter {
		private List<ClosedPoll> items;
		private Context context;
		
		public ClosedPollsAdapter(Context context, List<ClosedPoll> polls) {
			this.context = context.getApplicationContext();
			this.items = polls;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses convertView when the list recycles a row and inflates a new row only when
			// none is offered.
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(context);
				v = vi.inflate(R.layout.view_closed_poll_list_row, null);
			}
			
			ClosedPoll p = items.get(position);
			TextView homeTeamView = (TextView)v.findViewById(R.id.view_closed_poll_list_row_home_team);
			TextView guestTeamView = (TextView)v.findViewById(R.id.view_closed_poll_list_row_guest_team);
			TextView mvpView = (TextView)v.findViewById(R.id.view_closed_poll_list_row_mvp);
			
			homeTeamView.setText(p.getHomeTeamName());
			guestTeamView.setText(p.getGuestTeamName());
			// The winner's name is the first name and the last name joined by a single space.
			mvpView.setText(p.getMvpFirstName() + " " + p.getMvpLastName());
			
			return v;
		}

		public void updateItems(List<ClosedPoll> polls) {
			this.items = polls;
			this.notifyDataSetChanged();
		}
		
		public int getCount() {
			return items.size();
		}

		public Object getItem(int idx) {
			return items.get(idx);
		}

		/**
		 * Every row reports id 0, which matches hasStableIds returning false.
		 */
		public long getItemId(int position) {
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
