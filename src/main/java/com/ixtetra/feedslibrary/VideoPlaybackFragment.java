/*
 * Hosts a VideoView handed over with a WebChromeClient custom-view callback, inside a retained
 * fragment. The video is moved into the fragment's own layout, started on resume, and the progress
 * bar is hidden once the media is prepared. On completion or error, playbackTerminated hides the
 * custom view, stops the video, clears both references and finishes the activity. onDestroy does
 * the same hiding and stopping for whatever references are still set.
 */
package com.ixtetra.feedslibrary;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtetra.utils.log.Log;

/**
 * Lint's ValidFragment check is suppressed for the two-argument constructor; when the framework
 * recreates a fragment it uses the empty constructor, so video and callback are then null.
 */
@SuppressLint("ValidFragment")
public class VideoPlaybackFragment extends SherlockFragment 
	implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener{
	
	private static final String TAG = "VideoPlaybackFragment";
	/**
	 * Told that the custom view is hidden when playback ends or the fragment is destroyed.
	 */
	private WebChromeClient.CustomViewCallback callback;
	private FrameLayout containerView;
	private ProgressBar progressBar;
	private VideoView video;
	
	public VideoPlaybackFragment() {}
	
	public VideoPlaybackFragment(VideoView video, WebChromeClient.CustomViewCallback callback) {
		this.video = video;
		this.callback = callback;
		// A retained instance keeps video and callback across activity recreation, because the
		// fragment object itself survives.
		this.setRetainInstance(true);
	}
	
	@Override
	public void onDestroy() {
		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, "Destroying "+ callback + "," + video);
		}
		// Both are null after playbackTerminated has run, or when the fragment was built through
		// the empty constructor.
		if (callback!=null)
			callback.onCustomViewHidden();
		if (video!=null)
			video.stopPlayback();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		
		// Restored through the empty constructor (e.g. after a process restart) there is no video.
		if (video == null) {
			super.onResume();
			getActivity().finish();
			return;
		}
		// Listeners are attached on every resume, so completion, errors and readiness are routed
		// back to this fragment.
		video.setOnCompletionListener(this);
		video.setOnErrorListener(this);
		video.setOnPreparedListener(this);
		
		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, "Start playing video " + video.isPlaying() + "," + video.getCurrentPosition());
		}
		// A video that is idle at the start position is started fresh. One that is playing or
		// paused part-way goes on from where it is: resume() would open it again from the start.
		if (!video.isPlaying() && video.getCurrentPosition()<=0) {
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG, "Starting video playback");
			}
		}
		else {
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG, "Resuming video playback");
			}
		}
		video.start();
		
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		containerView = (FrameLayout)inflater.inflate(R.layout.fragment_video_player, null);
		progressBar = (ProgressBar)containerView.findViewById(R.id.fragment_video_player_progress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);
		
		// A view can have only one parent, so the video is detached from its current holder (the
		// web view's container, or this fragment's previous layout after recreation) before it is
		// added. Index 0 makes it the first child, drawn beneath the layout's own children such as
		// the progress bar.
		if (video != null) {
			ViewGroup vg = (ViewGroup)video.getParent();
			if (vg != null)
				vg.removeView(video);
			containerView.addView(video, 0);
		}
		return containerView;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Log.debug(TAG, "Video played completely " + getActivity());
		playbackTerminated();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		Log.debug(TAG, "Video played completely");
		playbackTerminated();
		// Handled: the video view then neither shows its error dialog nor reports completion.
		return true;
	}
	
	/**
	 * Shared end path for completion and errors. Because the references are nulled here, onDestroy
	 * skips them later. Finishing is skipped when the fragment is no longer attached to an
	 * activity.
	 */
	private void playbackTerminated() {
		callback.onCustomViewHidden();
		video.stopPlayback();
		callback = null;
		video = null;
		if (getActivity() != null)
			getActivity().finish();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, "Video ready to play");
		}
		// The bar has been visible and indeterminate since onCreateView, until the media is ready.
		progressBar.setVisibility(View.GONE);
	}

}
