/*
 * Holds the ad settings in memory on a shared instance that the host app fills in. Only the last
 * sync time is stored, in private SharedPreferences, so it survives restarts. Fields never set
 * stay 0 or null, and with a sync period of 0 a sync is due on every load once the clock passes
 * the last sync.
 */
package com.ixtetra.adslibrary;

import android.content.Context;
import android.content.SharedPreferences;

public class Configuration {
	private static Configuration instance = null;
	private static final String PREFS_NAME = "AdsConfiguration";
	private static final String LAST_SYNC_NAME = "LastSync";
	
	private Ad defaultAd;
	private Context appContext;
	private int maxNumAdsPerRequest;
	private String url;
	private int appId;
	private int adMaxWidth;
	private int adMaxHeight;
	private SharedPreferences prefs;
	/**
	 * AdView treats this value as syncing turned off.
	 */
	public static final long SYNC_PERIOD_NEVER = -1;
	private long syncPeriod; // Number of milliseconds between two syncs of the ads store
	
	public static Configuration getInstance(Context appContext) {
		if(instance == null) {
			instance = new Configuration(appContext);
		}
		
		return instance;
	}
	
	public Configuration(Context context) {
		appContext = context;
		prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Writes the same field as setUrl.
	 */
	public void setServerUrl(String url) {
		this.url = url;
	}
	
	public void setDefaultAd(Ad ad) {
		defaultAd = ad;
	}
	
	public Ad getDefaultAd() {
		return defaultAd;
	}
	
	public long getLastSync() {
		// Defaults to 0 when never synced, so the first check with any period finds a sync due.
		return prefs.getLong(LAST_SYNC_NAME, 0);
	}

	public void setLastSync(long value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(LAST_SYNC_NAME, value);
		// commit writes synchronously; the sync engine calls this from its background task.
		editor.commit();
	}
	
	public long getSyncPeriod() {
		return syncPeriod;
	}

	public void setSyncPeriod(long value) {
		syncPeriod = value;
	}
	
	public void setMaxNumAdsPerRequest(int value) {
		maxNumAdsPerRequest = value;
	}
	
	public int getMaxNumAdsPerRequest() {
		return maxNumAdsPerRequest;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
	
	public int getAppId() {
		return appId;
	}

	public void setAppId(int value) {
		appId = value;
	}
	
	public int getAdMaxWidth() {
		return adMaxWidth;
	}

	public void setAdMaxWidth(int value) {
		adMaxWidth = value;
	}

	public int getAdMaxHeight() {
		return adMaxHeight;
	}

	public void setAdMaxHeight(int value) {
		adMaxHeight = value;
	}
}
