/*
 * Shows the matches that have open polls, fetched from a web service, and opens the voting screen
 * for a tapped match. startRefresh switches to a loading message, puts a spinning action view on
 * the refresh menu item and runs RefreshActivePollsTask. That task builds the URL from
 * Configuration, parses the JSON "polls" array into MatchWithActivePoll objects off the UI thread,
 * and hands them to onRefreshCompleted. onRefreshCompleted stops the spinner and shows either the
 * list through PollsAdapter or a message for an error or an empty result. The fragment is
 * retained, so the adapter, refresh flags and last message id survive activity recreation and are
 * reapplied by onCreateView and onCreateOptionsMenu.
 */
package com.ixtetra.mvplibrary;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.network.NetworkRequestHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This fragment displays the active polls retrieved from the server
 */
public class ActivePollsFragment extends SherlockFragment 
	implements AdapterView.OnItemClickListener{
	
	private static final String TAG = "ActivePollsFragment";

	private RefreshActivePollsTask refreshTask;
	/**
	 * Set in startRefresh and cleared in onRefreshCompleted; it blocks a second refresh while one
	 * runs and tells onCreateOptionsMenu to restart the spinner.
	 */
	private boolean refreshInProgress = false;
	
	private View activePollsGroup = null;
	private ListView activePollsList;
	private TextView msgText;
	private PollsAdapter pollsAdapter;
	
	private MenuItem refreshMenuItem;
	/**
	 * Cleared when the first refresh finishes, whether or not it failed, so onActivityCreated
	 * fetches automatically only until then.
	 */
	private boolean autoRefresh = true;
	
	/**
	 * String resource id last shown in msgText, or -1 if none; onCreateView reapplies it when the
	 * view is rebuilt.
	 */
	private int currentTitleId = -1;
	
	public ActivePollsFragment() {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Fields survive configuration changes while the views are inflated again in onCreateView.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_active_polls, container,false);
		
		activePollsGroup = view.findViewById(R.id.fragment_active_polls_group);
		activePollsList = (ListView)view.findViewById(R.id.fragment_active_polls_list);
		activePollsList.setOnItemClickListener(this);
		msgText = (TextView)view.findViewById(R.id.fragment_active_polls_static_msg);
		
		// A retained adapter that already holds items is shown again without a new fetch;
		// otherwise the message text is shown.
		if (pollsAdapter!=null && pollsAdapter.getCount()>0) {
			activePollsGroup.setVisibility(View.VISIBLE);
			activePollsList.setAdapter(pollsAdapter);
			msgText.setVisibility(View.GONE);
		}
		else {
			activePollsGroup.setVisibility(View.GONE);
			msgText.setVisibility(View.VISIBLE);
		}
		
		if (currentTitleId != -1)
			msgText.setText(currentTitleId);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.active_polls_menu, menu);
			
		boolean restartAnimation = false;
		
		// A rebuilt menu during a refresh still leaves the running animation on the old item's
		// action view, so it is cleared. The restart must come after findItem, because
		// startRefreshAnimation works on refreshMenuItem.
		if (refreshInProgress && refreshMenuItem!=null) {
			if (refreshMenuItem.getActionView() != null) {
				refreshMenuItem.getActionView().clearAnimation();
				refreshMenuItem.setActionView(null);
			}
			restartAnimation = true;
		}
		
		refreshMenuItem = menu.findItem(R.id.menu_list_refresh);
		
		if (restartAnimation) {
			startRefreshAnimation();
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		
		if (item.getItemId() == R.id.menu_list_refresh) {
			Log.debug(TAG, "Starting manual refresh from UI");
			startRefresh();
		}
		else {
			res = super.onOptionsItemSelected(item);
		}
		
		return res;
	}
	
	private void startRefreshAnimation() {
		 if (refreshMenuItem!=null && getActivity()!=null) {
			 if (Log.isLoggable(Log.DEBUG)) {
				 Log.debug(TAG, "Starting refresh animation");
			 }
			 
			 // The rotation repeats until onRefreshCompleted or a menu rebuild clears it.
			 Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_refresh_anim);
			 rotation.setRepeatCount(Animation.INFINITE);
			 
			 
		     // Do animation start
			 LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		     ImageView iv  = (ImageView)layoutInflater.inflate(R.layout.menu_refresh_action_view, null);
		     
		     int currentWidth = 0;
		     int currentHeight = 0;
		     
		     // The item's on-screen view is looked up by its id so its size can cap the spinner.
		     // When the view is not found or not yet laid out (size 0), no cap is applied.
		     View refreshMenuView = getActivity().findViewById(refreshMenuItem.getItemId());
		     if (refreshMenuView != null) {
		    	 currentWidth = refreshMenuView.getWidth();
		    	 currentHeight = refreshMenuView.getHeight();
		     }
		     
		     if (currentWidth > 0 && currentHeight > 0) {
		    	 iv.setAdjustViewBounds(true);
		    	 iv.setMaxHeight(currentHeight);
		    	 iv.setMaxWidth(currentWidth);
		     }

		     iv.startAnimation(rotation);
		     refreshMenuItem.setActionView(iv);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		if (autoRefresh)
			startRefresh();
		
	}
	
	@Override
	public void onDestroy() {

		super.onDestroy();
		
	}

	private void startRefresh() {
		// Ignored while a refresh runs or while the fragment is detached. The task gets the
		// application context, which outlives the activity.
		if (!refreshInProgress && getActivity()!=null) {
			refreshInProgress = true;
			startRefreshAnimation();
			
			msgText.setText(R.string.loading_active_polls);
			currentTitleId =  R.string.loading_active_polls;
			activePollsGroup.setVisibility(View.GONE);
			msgText.setVisibility(View.VISIBLE);
			refreshTask = new RefreshActivePollsTask(getActivity().getApplicationContext());
			// The three nulls only fill the varargs; doInBackground ignores its parameters.
			refreshTask.execute((Void)null,(Void)null,(Void)null);

		}
	}
	
	/**
	 * Runs on the UI thread from onPostExecute, and does nothing when the fragment has no activity
	 * by then.
	 */
	private void onRefreshCompleted(List<MatchWithActivePoll> polls, boolean error) {
		if (getActivity()!=null) {
			if (refreshMenuItem!=null && refreshMenuItem.getActionView()!=null) {
				if (Log.isLoggable(Log.DEBUG)) {
					Log.debug(TAG, "Stopping refresh animation");
				}
				refreshMenuItem.getActionView().clearAnimation();
				refreshMenuItem.setActionView(null);
			}
			refreshInProgress = false;
			autoRefresh = false;
			
			if (error) {
				activePollsGroup.setVisibility(View.GONE);
				msgText.setVisibility(View.VISIBLE);
				msgText.setText(R.string.fetch_error);
				currentTitleId = R.string.fetch_error;
			}
			else {
				// The adapter is created on the first successful result; updateItems swaps in the
				// task's list without notifying the view, so one of the two calls below must
				// follow.
				if (pollsAdapter == null) {
					pollsAdapter = new PollsAdapter(getActivity().getApplicationContext());
				}
				pollsAdapter.updateItems(polls);
				if (polls.size()>0) {
					// After the view is rebuilt, the new ListView may lack the adapter, because
					// onCreateView attaches it only when it has items. In that case it is attached
					// here; otherwise notifyDataSetChanged redraws the rows.
					if (activePollsList.getAdapter() != pollsAdapter) {
						activePollsList.setAdapter(pollsAdapter);
					}
					else {
						pollsAdapter.notifyDataSetChanged();
					}
					activePollsGroup.setVisibility(View.VISIBLE);
					msgText.setVisibility(View.GONE);
				}
				else {
					activePollsGroup.setVisibility(View.GONE);
					msgText.setText(R.string.no_active_polls);
					currentTitleId = R.string.no_active_polls;
					msgText.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * An AsyncTask can run only once, so startRefresh creates a new instance for each refresh.
	 * activePolls is filled in the background and read in onPostExecute.
	 */
	private class RefreshActivePollsTask extends AsyncTask<Void,Void,Void> {
		
		private static final String TAG = "RefreshActivePollsTask";
		
		private List<MatchWithActivePoll> activePolls = new ArrayList<MatchWithActivePoll>();
		private Context appContext;
		/**
		 * Set in doInBackground and passed to onRefreshCompleted, which ignores the list when it
		 * is true.
		 */
		private boolean error;
		
		public RefreshActivePollsTask(Context appContext) {
			this.appContext = appContext;
		}
		
		@Override
		protected void onPostExecute(Void res) {
			onRefreshCompleted(activePolls,error);
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			HttpClient httpClient = null;
			int attempt = 0;
			error = false;
			
			try {
				// The loop makes one pass: a client is created while attempt is 0, and the loop
				// breaks after parsing. Any exception from the request or the JSON ends it with
				// error set, and entries parsed before the failure are not shown.
				while (true) {
					
					if (attempt == 0) {
						httpClient = new DefaultHttpClient();
					}
					
					Configuration config = Configuration.getInstance(appContext);
					int appId = config.getAppId();
					
					// For example, service URL "<service>" with appId 7 gives
					// "<service>/get_active_polls.php?app_id=7"; a negative appId leaves the
					// parameter out.
					StringBuffer urlBuf = new StringBuffer(config.getServiceUrl());
					urlBuf.append("/get_active_polls.php");
					if (appId>=0) {
						urlBuf.append("?app_id=").append(appId);
					}
					
					String url = urlBuf.toString();
					if (Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG, "Requesting active polls at URL " + url);
					}
					
					NetworkRequestHandler nrh = new NetworkRequestHandler();
					
					String activePollsString = nrh.performRequest(httpClient, url);
					if (Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG, "Received active polls from server " + activePollsString);
					}
					JSONObject jsonResponse = new JSONObject(activePollsString);
					
					// getJSONArray throws when "polls" is missing or is not an array, which the
					// catch below reports as an error.
					JSONArray polls = jsonResponse.getJSONArray("polls");
					
					for (int index = 0; polls!=null && index<polls.length(); index++) {
						JSONObject poll = polls.getJSONObject(index);
						// Each entry must carry all five fields; getInt and getString throw if one
						// is absent, failing the whole refresh.
						int matchId = poll.getInt("match_id");
						int homeTeamId = poll.getInt("home_team_id");
						String homeTeamName = poll.getString("home_team_name");
						int guestTeamId = poll.getInt("guest_team_id");
						String guestTeamName = poll.getString("guest_team_name");
						
						if (Log.isLoggable(Log.DEBUG)) {
							Log.debug(TAG, "Active poll for " + homeTeamName  + " vs " + guestTeamName);
						}
						
						MatchWithActivePoll match = new MatchWithActivePoll(homeTeamName, 
								homeTeamId, 
								guestTeamName, 
								guestTeamId, 
								matchId);
						
						activePolls.add(match);
					}
					break;
				}
			} catch (Exception e) {
				Log.error(TAG, "Error while fetching active polls", e);
				error = true;
			}
			
			return null;
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The position indexes the adapter's current list.
		MatchWithActivePoll m = (MatchWithActivePoll)pollsAdapter.getItem(position);
		int matchId = m.getMatchId();
		ActivityFactory factory = ActivityFactory.getInstance();
		Class votePlayerActivityClass = factory.getVotePlayerActivityClass();
		// The activity class comes from ActivityFactory so it can be replaced; the match id and
		// team names are passed as extras.
		Intent i = new Intent(getActivity(), votePlayerActivityClass);
		i.putExtra(VotePlayerActivity.MATCH_ID_EXTRA, matchId);
		i.putExtra(VotePlayerActivity.HOME_TEAM_NAME_EXTRA, m.getHomeTeamName());
		i.putExtra(VotePlayerActivity.GUEST_TEAM_NAME_EXTRA, m.getGuestTeamName());
		getActivity().startActivity(i);
		
	}
	
	/**
	 * Feeds one row per MatchWithActivePoll to the list; the rows show the home and guest team
	 * names.
	 */
	private class PollsAdapter extends BaseAdapter {
		
		private List<MatchWithActivePoll> items;
		private Context context;
		
		public PollsAdapter(Context context) {
			this.items = new ArrayList<MatchWithActivePoll>();
			this.context = context.getApplicationContext();
		}
		
		public void updateItems(List<MatchWithActivePoll> items) {
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
	        
			// A recycled row is reused as is, and only its two texts are overwritten.
			if (v == null) {
	        	// inflate a row of the list view
	            LayoutInflater vi = LayoutInflater.from(context);
	            v = vi.inflate(R.layout.view_poll_list_row, null);
	        }
	        
	        MatchWithActivePoll m = items.get(position);

	        TextView homeTeamView = (TextView)v.findViewById(R.id.view_poll_list_row_home_team_name);
	        TextView guestTeamView = (TextView)v.findViewById(R.id.view_poll_list_row_guest_team_name);

	        homeTeamView.setText(m.getHomeTeamName());
	        guestTeamView.setText(m.getGuestTeamName());

	        return v;
		}

		@Override
		public int getCount() {
			return ((items!=null) ? items.size() : 0);
		}

		@Override
		public Object getItem(int idx) {
			return items.get(idx);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0, which is consistent with hasStableIds returning false.
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
		
	}
	
	/**
	 * Value object for one entry of the server's "polls" array; its fields are set once in the
	 * constructor.
	 */
	private class MatchWithActivePoll {
		private String homeTeamName;
		private int homeTeamId;
		private String guestTeamName;
		private int guestTeamId;
		private int matchId;
		
		public MatchWithActivePoll(String homeTeamName, 
				int homeTeamId,
				String guestTeamName,
				int guestTeamId,
				int matchId) {
			this.homeTeamName = homeTeamName;
			this.homeTeamId = homeTeamId;
			this.guestTeamName = guestTeamName;
			this.guestTeamId = guestTeamId;
			this.matchId = matchId;
		}

		public String getHomeTeamName() {
			return homeTeamName;
		}

		public int getHomeTeamId() {
			return homeTeamId;
		}

		public String getGuestTeamName() {
			return guestTeamName;
		}

		public int getGuestTeamId() {
			return guestTeamId;
		}

		public int getMatchId() {
			return matchId;
		}
	}
	
}
