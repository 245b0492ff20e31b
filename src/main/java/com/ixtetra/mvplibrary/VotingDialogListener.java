/*
 * A VotingDialog calls this after a successful vote with the server's update flag and vote id.
 */
package com.ixtetra.mvplibrary;

public interface VotingDialogListener {
	public void onVoteCompleted(boolean success, boolean update, int voteId);
}
