/*
 * Holds the application's settings. Most values are read from and written to a private
 * SharedPreferences file, while the app id and the activity background resource id live only in
 * memory on the shared instance. getInstance creates one instance lazily from the application
 * context and returns that same instance on later calls. In-memory values are therefore seen by
 * every caller in the process but are lost when the process ends. Each setter commits its change
 * at once, and setLastVote writes all seven last-vote values in a single commit.
 */
package com.ixtetra.mvplibrary;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton che gestisce le preferenze dell'applicazione 
 */
public class Configuration {

	private static final String PREFS_NAME = "APP_PREFS";
	private static final String DEVICE_ID_NAME = "DEVICE_ID";
	private static final String TOURNAMENT_ID_NAME = "TOURNAMENT_ID";
	private static final String SERVICE_URL_NAME = "SERVICE_URL";
	
	private static final String LAST_VOTE_HOME_TEAM_NAME = "LAST_VOTE_HOME_TEAM_NAME";
	private static final String LAST_VOTE_GUEST_TEAM_NAME = "LAST_VOTE_GUEST_TEAM_NAME";
	
	private static final String LAST_VOTE_ID = "LAST_VOTE_ID";
	private static final String LAST_VOTE_PLAYER_FIRST_NAME = "LAST_VOTE_PLAYER_FIRST_NAME";
	private static final String LAST_VOTE_PLAYER_LAST_NAME = "LAST_VOTE_PLAYER_LAST_NAME";
	private static final String LAST_VOTE_HAS_PRIZE_NAME = "LAST_VOTE_HAS_PRIZE_NAME";
	private static final String LAST_VOTE_PRIZE_DESCRIPTION_NAME = "LAST_VOTE_PRIZE_DESCRIPTION_NAME";
	
	/**
	 * Created on the first getInstance call; the Context passed to later calls is ignored.
	 */
	private static Configuration instance = null;
	
	private Context context;
	private SharedPreferences prefs;
	/**
	 * -1 until set. It is kept in memory only, so it has to be set again after each process start;
	 * appId below works the same way.
	 */
	private int activityBackgroundResourceId = -1;
	private int appId = -1;
	
	private Configuration(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static Configuration getInstance(Context context) {
		if (instance == null) {
			// Storing the application context keeps the singleton from holding on to an activity.
			instance = new Configuration(context.getApplicationContext());
		}
		
		return instance;
	}
	
	public String getDeviceId() {
		// null until a device id has been stored.
		return prefs.getString(DEVICE_ID_NAME, null);
	}
	
	public void setDeviceId(String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(DEVICE_ID_NAME, value);
		editor.commit();
	}
	
	public String getServiceUrl() {
		return prefs.getString(SERVICE_URL_NAME, null);
	}
	
	public void setServiceUrl(String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(SERVICE_URL_NAME, value);
		editor.commit();
	}
	
	public int getTournamentId() {
		// 0 when no tournament has been stored.
		return prefs.getInt(TOURNAMENT_ID_NAME, 0);
	}
	
	public void setTournamentId(int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(TOURNAMENT_ID_NAME, value);
		editor.commit();
	}
	
	public void setLastVote(String playerFirstName, String playerLastName, String homeTeamName, String guestTeamName, 
			int voteId, boolean hasPrize, String prizeDescription) {
		// One editor and one commit for all seven values, so readers never see a mix of old and
		// new last-vote fields.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(LAST_VOTE_PLAYER_FIRST_NAME, playerFirstName);
		editor.putString(LAST_VOTE_PLAYER_LAST_NAME, playerLastName);
		editor.putString(LAST_VOTE_HOME_TEAM_NAME, homeTeamName);
		editor.putString(LAST_VOTE_GUEST_TEAM_NAME, guestTeamName);
		editor.putInt(LAST_VOTE_ID, voteId);
		editor.putBoolean(LAST_VOTE_HAS_PRIZE_NAME, hasPrize);
		editor.putString(LAST_VOTE_PRIZE_DESCRIPTION_NAME, prizeDescription);
		editor.commit();
	}
	
	public String getLastVoteHomeTeamName() {
		return prefs.getString(LAST_VOTE_HOME_TEAM_NAME, null);
	}
	
	public String getLastVoteGuestTeamName() {
		return prefs.getString(LAST_VOTE_GUEST_TEAM_NAME, null);
	}
	
	public int getLastVoteId() {
		// -1 means no vote has been recorded.
		return prefs.getInt(LAST_VOTE_ID, -1);
	}
	
	public String getLastVotePlayerFirstName() {
		return prefs.getString(LAST_VOTE_PLAYER_FIRST_NAME, null);
	}
	
	public String getLastVotePlayerLastName() {
		return prefs.getString(LAST_VOTE_PLAYER_LAST_NAME, null);
	}
	
	public boolean getLastVoteHasPrize() {
		// Defaults to true when nothing is stored, unlike the null or -1 defaults of the other
		// last-vote getters.
		return prefs.getBoolean(LAST_VOTE_HAS_PRIZE_NAME, true);
	}
	
	public String getLastVotePrizeDescription() {
		return prefs.getString(LAST_VOTE_PRIZE_DESCRIPTION_NAME, null);
	}
	
	public int getActivityBackgroundResourceId() {
		return activityBackgroundResourceId;
	}

	public void setActivityBackgroundResourceId(int activityBackgroundResourceId) {
		this.activityBackgroundResourceId = activityBackgroundResourceId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public int getAppId() {
		return appId;
	}
	
}
