/*
 * A lazily created, process-wide holder of the activity classes the library opens, so callers such
 * as ActivePollsFragment ask it which class to start. The defaults are the library's own
 * activities. The vote-id and closed-polls classes can be replaced through setters, and a
 * replacement affects every later lookup through the shared instance.
 */
package com.ixtetra.mvplibrary;

public class ActivityFactory {
	
	private static ActivityFactory instance = null;
	
	private Class votePlayerActivity = VotePlayerActivity.class;
	private Class voteSinglePlayerActivity = VoteSinglePlayerActivity.class;
	private Class voteIdActivity = VoteIdActivity.class;
	private Class closedPollsActivity = ClosedPollsActivity.class;
	
	public static ActivityFactory getInstance() {
		if (instance==null)
			instance = new ActivityFactory();
		return instance;
	}
	
	public Class getVotePlayerActivityClass() {
		return votePlayerActivity;
	}
	
	public Class getVoteSinglePlayerActivityClass() {
		return voteSinglePlayerActivity;
	}
	
	public Class getVoteIdActivityClass() {
		return voteIdActivity;
	}
	
	public Class getClosedPollsActivityClass() {
		return closedPollsActivity;
	}
	
	public void setVoteIdActivityClass(Class klass) {
		voteIdActivity = klass;
	}
	
	public void setClosedPollsActivityClass(Class klass) {
		closedPollsActivity = klass;
	}
}
