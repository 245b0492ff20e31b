/*
 * Shows a coloured message in a status view that a subclass registers, then hides it after a delay
 * in seconds or at the next touch anywhere in the activity; until a view is registered, messages
 * are ignored.
 */
package com.ixtetra.feedslibrary;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class FragmentActivityWithStatusBar extends SherlockFragmentActivity
{
	/**
	 * Passed as timeSecs, this keeps the message until the next touch rather than a timer.
	 */
	private static final int DISMISS_ON_TOUCH = -1;
	private TextView statusView;
	private boolean dismissStatusViewOnTouch;
	private Runnable hideStatusView = new Runnable()
	{
		@Override
		public void run()
		{
			statusView.setVisibility(View.GONE);
		}
	};
	
	protected void setStatusBarView(TextView view)
	{
		statusView = view;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if(statusView != null && dismissStatusViewOnTouch)
		{
			statusView.setVisibility(View.GONE);
			dismissStatusViewOnTouch = false;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	public void showMessage(final String msg, final int timeSecs, final boolean error)
	{
		if(statusView == null)
			return;
		// Example: timeSecs 3 clears the touch flag and hides after 3000 ms; zero or another
		// negative sets neither, so the message stays until replaced.
		dismissStatusViewOnTouch = timeSecs == DISMISS_ON_TOUCH;
		// Cancels an older pending hide so it cannot remove this newer message early.
		statusView.removeCallbacks(hideStatusView);
		if(timeSecs > 0)
			statusView.postDelayed(hideStatusView, timeSecs * 1000L);
		if(error)
			statusView.setTextColor(getResources().getColor(R.color.status_msg_error));
		else
			statusView.setTextColor(getResources().getColor(R.color.status_msg_info));
		statusView.setBackgroundColor(getResources().getColor(R.color.status_msg_background));
		statusView.setText(msg);
		statusView.setVisibility(View.VISIBLE);
	}
	
	public void showMessage(final String msg, final boolean error)
	{
		showMessage(msg, DISMISS_ON_TOUCH, error);
	}
}
