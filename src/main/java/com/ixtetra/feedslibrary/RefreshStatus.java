/*
 * A single receiver per process, created on the first getInstance call and registered there with
 * the local broadcast manager for the pull service's status action. onReceive first updates the
 * refresh flag on start and end events. It then forwards every status intent to each listener,
 * including intents with any other event type. The copy-on-write list lets a listener unregister
 * itself while that loop runs. registerListener skips a listener that is already present, so each
 * listener is called once per broadcast.
 */
package com.ixtetra.feedslibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ixtetra.utils.log.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens to the pull service's status broadcasts, keeps whether a refresh is running and passes
 * each broadcast on to the registered listeners.
 */
public class RefreshStatus extends BroadcastReceiver {

	private static final String TAG = "RefreshStatus";

	private static RefreshStatus instance = null;
	private List<RefreshStatusListener> listeners = new CopyOnWriteArrayList<RefreshStatusListener>();
	/**
	 * Volatile because onReceive writes it on the main thread, while isRefreshInProgress may be
	 * read from another thread.
	 */
	private volatile boolean refreshInProgress;

	private RefreshStatus(Context appContext) {
		LocalBroadcastManager.getInstance(appContext).registerReceiver(this,
				new IntentFilter(RSSFeedsPullService.STATUS_ACTION));
	}

	public static synchronized RefreshStatus getInstance(Context context) {
		if (instance == null) {
			// Holding the application context keeps the long-lived singleton from pinning an
			// activity.
			instance = new RefreshStatus(context.getApplicationContext());
		}
		return instance;
	}

	public void registerListener(RefreshStatusListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterListener(RefreshStatusListener listener) {
		listeners.remove(listener);
	}

	public boolean isRefreshInProgress() {
		return refreshInProgress;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without the extra gets -1. That matches neither event, so the flag is left
		// unchanged, but the intent is still forwarded.
		int eventType = intent.getIntExtra(RSSFeedsPullService.EXTRA_EVENT_TYPE, -1);
		if (eventType == RSSFeedsPullService.EVENT_STARTED) {
			refreshInProgress = true;
		} else if (eventType == RSSFeedsPullService.EVENT_ENDED) {
			refreshInProgress = false;
		}
		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, "Refresh event " + eventType + " to " + listeners.size() + " listeners");
		}
		for (RefreshStatusListener listener : listeners) {
			listener.onReceive(context, intent);
		}
	}
}
