/*
 * Fetches new ads from the configured server on a background task, stores them, and then sends a
 * local broadcast saying whether the sync worked and whether the store changed. syncInBackground
 * starts a task only when no sync is in progress, and the task clears that flag when it finishes.
 * The task fetches the list of ads, skips remote ids already stored, and looks up the banners for
 * each new ad. It downloads the first banner's bytes, saves all new ads in one addAds call and
 * records the sync time.
 */
package com.ixtetra.adslibrary;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.network.NetworkRequestHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsStoreSyncEngine {
	private static AdsStoreSyncEngine instance = null;
	/**
	 * Set under synchronized(this) in syncInBackground and cleared in onPostExecute.
	 */
	private boolean syncInProgress = false;
	private Context appContext;
	
	private static final String TAG = "AdsStoreSyncEngine";
	public static final String ADS_STORE_SYNC_ENGINE_UPDATER_NOTIFICATION_NAME = "AdsStoreSyncEngineNotification";
	public static final String ADS_STORE_SYNC_ENGINE_UPDATER_STATUS = "AdsStoreSyncEngineStatus";
	public static final String ADS_STORE_SYNC_ENGINE_UPDATER_GOT_CHANGES = "AdsStoreSyncEngineGotChanges";
	
	private AdsStoreSyncEngine(Context appContext) {
		this.appContext = appContext;
	}
	
	public static AdsStoreSyncEngine getInstance(Context appContext) {
		if(instance == null) {
			instance = new AdsStoreSyncEngine(appContext);
		}
		
		return instance;
	}
	
	/**
	 * Returns false without starting anything when a sync is already running.
	 */
	public boolean syncInBackground() {
		boolean started = false;
		synchronized(this) {
			if(!syncInProgress) {
				syncInProgress = true;
		        SyncEngine engine = new SyncEngine();
		        engine.execute(null, null, null);
		        started = true;
			}
		}
		
		return started;
	}
	
	private class SyncEngine extends AsyncTask<Void, Void, Void> {
		private boolean success;
		private boolean adsStoreChanged;
		
		@Override
	    protected void onPostExecute(Void result) {
			Intent intent;
			
			// Cleared before the broadcast, so a listener can start another sync at once.
			syncInProgress = false;						

			// Notify the UI these changes
			intent = new Intent(ADS_STORE_SYNC_ENGINE_UPDATER_NOTIFICATION_NAME);
			intent.putExtra(ADS_STORE_SYNC_ENGINE_UPDATER_STATUS, success);
			intent.putExtra(ADS_STORE_SYNC_ENGINE_UPDATER_GOT_CHANGES, adsStoreChanged);
		    // AdView listens for this action to decide whether to reload.
		    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{ 
			adsStoreChanged = false;
			success = false;

			// Get new ads from server
			Configuration config = Configuration.getInstance(appContext);
			int maxAdsPerRequest = config.getMaxNumAdsPerRequest();
			AdsStore store = AdsStore.getInstance(appContext);
			Set<String> availableAds = store.getValidAdsRemoteId();
			NetworkRequestHandler reqHandler = new NetworkRequestHandler();
			StringBuffer url = new StringBuffer(config.getUrl());
			int appId = config.getAppId();

			// Example: with server URL U, a maximum of 5 and app id 7, the request is
			// U/get_ads.php?max_num=5&type=banner&app_id=7.
			url.append("/get_ads.php?max_num=").append(maxAdsPerRequest)
			.append("&type=banner")
			.append("&app_id=").append(appId);
			
			try {
				// Get new ads id
				String response = reqHandler.performRequest(url.toString());
				
				JSONObject jsonResponse = new JSONObject(response);
				// The value is not kept; a missing field throws and fails the whole sync.
				jsonResponse.getInt("total_num_ads");
				JSONArray ads = jsonResponse.getJSONArray("ads");
				List<Ad> newAds = new ArrayList<Ad>();
				
				for(int i=0; i<ads.length(); i++) {
					JSONObject jsonAd = ads.getJSONObject(i);
					String id = jsonAd.getString("id");
					String adUrl = jsonAd.getString("url");
					long expiration = jsonAd.getLong("expiration");
					String contentType = jsonAd.getString("content_type");

					// Compared by remote id as text against the unexpired ads already stored.
					if(availableAds.contains(id)) {
						if(Log.isLoggable(Log.DEBUG)) {
							Log.debug(TAG, "Found is already in DB "+id);
						}
					} else {
						StringBuffer bannersUrl = new StringBuffer(config.getUrl());
						int adMaxWidth = config.getAdMaxWidth();
						int adMaxHeight = config.getAdMaxHeight();

						bannersUrl.append("/get_banners.php?ad_id=").append(id);
						// Size limits are sent only when positive, so 0 leaves them out.
						if(adMaxWidth > 0) {
							bannersUrl.append("&width=").append(adMaxWidth);
						}
						if(adMaxHeight > 0) {
							bannersUrl.append("&height=").append(adMaxHeight);
						}

						// A failure on one ad is logged and skipped; the other ads still load.
						try {
							String bannerResponse = reqHandler.performRequest(bannersUrl.toString());
							JSONObject jsonBannerResponse = new JSONObject(bannerResponse);
							JSONArray jsonBanners = jsonBannerResponse.getJSONArray("banners");		

							int numBanners = jsonBanners.length();
							
							// Only the first banner is used, and an ad with none is left out.
							if(numBanners > 0) {
								JSONObject banner = jsonBanners.getJSONObject(0);
								banner.getInt("id");
								String bannerUrl = banner.getString("url");

								byte [] bannerContent = reqHandler.performRawRequest(bannerUrl);
								Ad newAd = new Ad();
								newAd.setUrl(adUrl);
								newAd.setRemoteId(id);
								newAd.setContent(bannerContent);
								newAd.setExpiration(expiration);
								newAd.setContentType(contentType);
								
								newAds.add(newAd);
							}
						} catch(Exception e) {
							Log.error(TAG, "Cannot get ad content", e);
						}
					}
					
				}
				// adsStoreChanged follows from having new ads, not from what addAds returns.
				if(newAds.size()>0) {
					store.addAds(newAds);
					adsStoreChanged = true;
				}
				
				// Reached only after the list request and parsing succeed, even if single ads
				// failed. A failed list leaves the last sync time alone, so the next load tries
				// again.
				config.setLastSync(System.currentTimeMillis());

				success = true;
			} catch(Exception e) {
				Log.error(TAG, "Error getting new ads", e);
			}
			
			return null; 
		}

	}
	
}
