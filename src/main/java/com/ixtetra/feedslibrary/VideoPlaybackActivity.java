package com.ixtetra.feedslibrary;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixtetra.utils.log.Log;

/**
 * Plays a VideoView taken out of a web page. Views cannot travel in an Intent, so the caller hands
 * the view and its callback over with setActivityStaticView just before starting this activity,
 * which passes them to a VideoPlaybackFragment.
 */
public class VideoPlaybackActivity extends SherlockFragmentActivity {

	private static final String TAG = "VideoPlaybackActivity";

	private static VideoView staticVideoView;
	private static WebChromeClient.CustomViewCallback staticCallback;

	public static void setActivityStaticView(VideoView video, WebChromeClient.CustomViewCallback callback) {
		staticVideoView = video;
		staticCallback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a configuration change the retained fragment is restored with its view, so a new
		// one is made only on the first creation.
		if (savedInstanceState == null) {
			if (staticVideoView == null) {
				Log.error(TAG, "No video to play");
				finish();
				return;
			}
			VideoPlaybackFragment fragment = new VideoPlaybackFragment(staticVideoView, staticCallback);
			// The statics are cleared so they hold no view of the web page once handed over.
			staticVideoView = null;
			staticCallback = null;
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
