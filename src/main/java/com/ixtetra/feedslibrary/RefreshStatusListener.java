package com.ixtetra.feedslibrary;

import android.content.Context;
import android.content.Intent;

/**
 * Receives, on the main thread, each status intent the pull service broadcasts: the start and the
 * end of a refresh (see RSSFeedsPullService for the extras).
 */
public interface RefreshStatusListener {
	void onReceive(Context context, Intent intent);
}
