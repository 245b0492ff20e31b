/*
 * Shows stored ads one at a time inside this frame, as HTML in a WebView or as a decoded image in
 * an ImageView, and opens the ad's link when either view is tapped. A layout change or the timed
 * refresh calls loadNextAd. It takes the next id from the store's valid ads, using an iterator
 * kept across calls, and falls back to the configured default ad when none are valid. It then
 * starts a store sync if one is due. The sync result comes back as a local broadcast, and a
 * successful sync that brought changes queues another load. Detaching recycles the bitmap and
 * unregisters that receiver.
 */
package com.ixtetra.adslibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixtetra.utils.UIUtils;
import com.ixtetra.utils.log.Log;

import java.util.Iterator;
import java.util.Set;

public class AdView extends FrameLayout {
	private static final String TAG = "AdView";
	
	private Context appContext;
	private ImageView imageView;
	private WebView webView;
	private Bitmap bmp;
	/**
	 * Until it runs out, this walks the id set fetched when it was created, so ads stored since
	 * then appear only after it restarts.
	 */
	private Iterator<Long> adsIterator=null;
	/**
	 * Delay between timed loads in milliseconds: 60000 is one minute.
	 */
	private long refreshPeriod = 60000;
	/**
	 * True while a refresh runnable is posted, so repeated loads keep at most one queued.
	 */
	private boolean refreshEnqueued = false;
	/**
	 * Created on the first layout and shared by both child views.
	 */
	private AdClickListener clickListener = null;
	/**
	 * Ad now on screen; its id is compared to skip re-rendering the same ad, and the click
	 * listener reads its URL.
	 */
	private Ad currentAd;
	/**
	 * Registered on the first due sync and kept until detach, so loads that find a sync due do not
	 * register it twice.
	 */
	private AdsStoreSyncEngineListener syncListener = null;
	
	public AdView(Context context) {
		super(context);
		appContext = context;
	}
	
	public AdView(Context context, AttributeSet attrs) {
		super(context,attrs);
		appContext = context;
	}
	
	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		appContext = context;
	}
	    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		try {
		    // Only a new size or place moves on to the next ad: adding the ad's own views lays this
		    // view out again, unchanged
		    if(changed) {
		    	loadNextAd();
		    }
		    
		    // The listener is attached after loadNextAd, so child views it has just created get it
		    // on this pass.
		    if(clickListener==null) {
		    	clickListener = new AdClickListener();
		    }
		    
		    if(imageView!=null) {
		    	imageView.setOnClickListener(clickListener);
		    }
		    if(webView!=null) {
		    	webView.setOnClickListener(clickListener);
		    }

		}
		catch(Throwable t) {
			Log.error(TAG, "Error loading next ad", t);
		}
		super.onLayout(changed, left, top, right, bottom);
    }
    
    /**
     * Picks and renders an ad, then checks the sync deadline and schedules the next call; the last
     * two steps run even when nothing new is rendered.
     */
    private void loadNextAd() {
    	Set<Long> availableAds;
    	byte [] adContent = null;
    	String adContentType = null;
    	    	
    	Configuration config = Configuration.getInstance(appContext);
		AdsStore store = AdsStore.getInstance(appContext);
		
		// Get a list of available ads
		availableAds = store.getValidAdsId();

		if((availableAds==null) || (availableAds.size() == 0)) {
	    	// No ads in the DB, if configuration has a default ad, display it
			currentAd = config.getDefaultAd();
	    	if(currentAd != null) {
	    		adContent = currentAd.getContent();
	    		adContentType = currentAd.getContentType();
	    	}
		} else {
			// Restart the iterator if needed
			if((adsIterator==null) || !adsIterator.hasNext()) {
				adsIterator = availableAds.iterator();
			}

			// Example: with only id 5 valid and already shown, the restarted iterator yields 5
			// again, content stays null and nothing is redrawn.
			long adId = adsIterator.next();
			if((currentAd==null) || (currentAd.getId()!= adId)) {
				
				currentAd = store.getAd(adId);
		    	adContent = currentAd.getContent();
	    		adContentType = currentAd.getContentType();
			}
			else {
				// the selected ad is already shown on the screen, do nothing
			}			
		}

	    // Empty content or a missing type leaves the current views as they are.
	    if(adContent != null && adContent.length > 0 && adContentType != null) {
	    	// Supported formats: HTML and images
	    	boolean isWeb = false;
	    	boolean isImage = false;

	    	// startsWith also matches types with parameters, such as a charset suffix.
	    	if(adContentType.startsWith("text/html")) {
	    		isWeb = true;
	    	} else if(adContentType.startsWith("image/")) {
	    		isImage = true;
	    	}

	    	// Both children fill the frame and sit on top of each other, so showing one means
	    	// hiding the other.
	    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    	if(isWeb) {
	    		if(webView==null) {
	    			webView = new WebView(appContext);
	    			this.addView(webView, params);
	    		}
	    		webView.setVisibility(VISIBLE);
	    		if(imageView!=null) {
	    			imageView.setVisibility(INVISIBLE);
	    		}
	    		try {
	    			// The bytes are read as UTF-8 and loaded with no base URL.
	    			webView.loadDataWithBaseURL(null, new String(adContent, "UTF-8"), "text/html", "UTF-8", null);
	    		} catch(Exception e) {
	    			Log.error(TAG, "Cannot load html ad", e);
	    		}    		
	    	} else if(isImage) {
	    		// The previous bitmap is released before a new one replaces it.
	    		if(bmp!=null) {
	    			bmp.recycle();
	    		}

	    		if(imageView==null) {
	    			imageView = new ImageView(appContext);
	    			this.addView(imageView, params);
	    		}
	    		imageView.setVisibility(VISIBLE);
	    		if(webView!=null) {
	    			webView.setVisibility(INVISIBLE);
	    		}

	    		// Decode a subsampled image to avoid using too much memory
	    		// First decode with inJustDecodeBounds=true to check dimensions
	    		BitmapFactory.Options options = new BitmapFactory.Options();
	    		options.inJustDecodeBounds = true;
	    		// With inJustDecodeBounds set, this pass fills in only the image size, not pixels.
	    		BitmapFactory.decodeByteArray(adContent, 0, adContent.length, options);
	    		// Calculate inSampleSize
	    		int reqWidth = getWidth(), reqHeight = getHeight();
	    		// The sample factor comes from the image bounds and this view's current width and
	    		// height.
	    		options.inSampleSize = UIUtils.calculateInSampleSize(options, reqWidth, reqHeight);

	    		// Decode bitmap with inSampleSize set
	    		options.inJustDecodeBounds = false;

	    		// The second pass decodes the pixels at the reduced size.
	    		bmp = BitmapFactory.decodeByteArray(adContent, 0, adContent.length, options);

	    		imageView.setImageBitmap(bmp);
	    	} else {
	    		// Any other type is logged and nothing new is shown.
	    		Log.error(TAG, "Unexpected ad content type:"+adContentType);
	    	}
	    }
    	
    	{
    		// Check if it's time to sync the AdsStore
    		long now = System.currentTimeMillis();
    		long syncPeriod = config.getSyncPeriod();

    		// SYNC_PERIOD_NEVER turns syncing off. Otherwise a sync is due once now passes last
    		// sync plus the period: with last sync 1000000 and period 3600000, it is due after
    		// 4600000.
    		boolean needRefresh = (syncPeriod == Configuration.SYNC_PERIOD_NEVER) ? false : (now > config.getLastSync()+syncPeriod);
    		if(needRefresh) {
    			// Run the updater engine
    			// One listener for this view, however many loads find the sync due
    			if(syncListener == null) {
    				IntentFilter statusIntentFilter = new IntentFilter(AdsStoreSyncEngine.ADS_STORE_SYNC_ENGINE_UPDATER_NOTIFICATION_NAME);
    				syncListener = new AdsStoreSyncEngineListener();
    				LocalBroadcastManager.getInstance(appContext.getApplicationContext()).registerReceiver(syncListener, statusIntentFilter);
    			}
    	    	
    			AdsStoreSyncEngine engine = AdsStoreSyncEngine.getInstance(appContext);
    			// The engine ignores this call while a sync is already running.
    			engine.syncInBackground();
    		}
    	}
    		
    		if(!refreshEnqueued) {
    			// The runnable clears the flag before reloading, so the reload can post the next
    			// one and loads repeat every refreshPeriod.
    			postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					refreshEnqueued = false;
    						loadNextAd();
    					}
    			}, refreshPeriod);
    			
    			refreshEnqueued = true;
    		}
    }
    
    
    @Override
    protected void onDetachedFromWindow() {
    	if(bmp != null) {
    		bmp.recycle();
    	}
    	if(syncListener != null) {
    		// Unregisters from the same application-context manager that the receiver was
    		// registered with.
    		LocalBroadcastManager.getInstance(appContext.getApplicationContext()).unregisterReceiver(syncListener);
    		syncListener = null;
    	}
    }
    

    /**
     * Returning false lets the WebView follow links itself.
     */
    private class AdViewWebViewClient extends WebViewClient {
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		return false;
    	}
    }
    
    /**
     * Reloads only on a broadcast reporting both success and changes; post queues the load on this
     * view's message queue.
     */
    private class AdsStoreSyncEngineListener extends BroadcastReceiver {
	   @Override
	   public void onReceive(Context context, Intent intent) {
		  boolean success = intent.getBooleanExtra(AdsStoreSyncEngine.ADS_STORE_SYNC_ENGINE_UPDATER_STATUS, false);
		  boolean gotChanges = intent.getBooleanExtra(AdsStoreSyncEngine.ADS_STORE_SYNC_ENGINE_UPDATER_GOT_CHANGES, false);
		  if(!success) {
			  Log.debug(TAG, "Fetching ads failed, do not update UI");
		  } else {
			  if(!gotChanges) {
				  Log.debug(TAG, "No new/mod ads received, do not update UI");
			  } else {
				  post(new Runnable() {
					  @Override
					  public void run() {
						  loadNextAd();
						  }
					  });
			  }
		  }
	   }
    }
    
    private class AdClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View view) {	
			// Ads with a null or empty URL ignore taps.
			if((currentAd!= null) && (currentAd.getUrl() != null) && (currentAd.getUrl().length() > 0)) {
				String url = currentAd.getUrl();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				// The flag lets startActivity work from a context that is not an Activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appContext.startActivity(i);
			}
		}
    }
}
