/*
 * Shows the outcome of the most recent vote, as stored in Configuration: the match teams, the
 * voted player, the vote ID, the prize description, or a no-votes state when the stored ID is
 * negative. A host can call setJustVoted to add a success message on top. The flags are kept in
 * fields, so the message appears whether the call comes before the views exist (onCreateView
 * applies it) or after (updateJustVotedInfo applies it at once).
 */
package com.ixtetra.mvplibrary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fragment that shows the ID and the details of the last vote.
 */
public class VoteIdFragment extends Fragment {
	
	private static final String TAG = "VoteIdFragment";
		
	/**
	 * Bound in onCreateView; it stays null until then, and updateJustVotedInfo uses that null to
	 * tell whether the views exist yet.
	 */
	private TextView msgView;
	private TextView voteIdView;
	private TextView voteIdDescView;
	private TextView noVotesView;
	private TextView noteView;
	private TextView matchView;
	private TextView playerView;
	private TextView prizeDescriptionView;
	
	/**
	 * Only setJustVoted sets this, and nothing resets it, so once true it stays true for this
	 * instance.
	 */
	private boolean justVoted;
	/**
	 * Chooses between the "updated" and "inserted" success texts when justVoted is true.
	 */
	private boolean update;
	
	/**
	 * Because the instance is retained, justVoted and update survive a rotation, and the recreated
	 * views show the success message again.
	 */
	public VoteIdFragment() {
		// retain instance across configuration changes
		setRetainInstance(true);
	}
	
	/**
	 * Safe to call before the view exists: updateJustVotedInfo returns early while msgView is
	 * null, and onCreateView replays the stored flags once the views are bound.
	 */
	public void setJustVoted(boolean update) {
		this.justVoted = true;
		this.update = update;
		
		updateJustVotedInfo();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		// The last two arguments ensure LayoutParams are inflated properly.
		View layout = inflater.inflate(R.layout.fragment_vote_id, container, false);

		msgView = (TextView) layout.findViewById(R.id.fragment_vote_id_msg);
		matchView = (TextView) layout.findViewById(R.id.fragment_vote_id_match_description);
		playerView = (TextView) layout.findViewById(R.id.fragment_vote_id_player_name);
		noVotesView = (TextView) layout.findViewById(R.id.fragment_vote_id_no_votes);
		voteIdDescView = (TextView) layout.findViewById(R.id.fragment_vote_id_description);
		voteIdView = (TextView) layout.findViewById(R.id.fragment_vote_id_vote_id);
		noteView = (TextView) layout.findViewById(R.id.fragment_vote_id_note);
		prizeDescriptionView = (TextView) layout.findViewById(R.id.fragment_vote_id_prize_description);
		
		// get info from last vote
		final Configuration config = Configuration.getInstance(getActivity());
		StringBuffer msgDesc = new StringBuffer();

		// Runs before the vote branches below, so the no-vote branch can still hide noteView; when
		// a vote exists, noteView keeps the visibility chosen here.
		updateJustVotedInfo();
		
		// A negative ID means no stored vote. For example, -1 takes the final else branch, which
		// hides every detail view.
		int voteId = config.getLastVoteId();
		
		if(voteId>=0) {
			// Both team names are needed; if either is null, the match line is hidden instead of
			// showing a half-empty pair.
			if(config.getLastVoteHomeTeamName()!=null && config.getLastVoteGuestTeamName()!=null) {
				msgDesc.append(layout.getContext().getString(R.string.vote_id_match)).append("\n");
				msgDesc.append(config.getLastVoteHomeTeamName()).append(" - ").append(config.getLastVoteGuestTeamName());
			} else {
				matchView.setVisibility(View.GONE);
			}
		}

		StringBuffer playerDesc = new StringBuffer();
		if(config.getLastVotePlayerFirstName()!=null && config.getLastVotePlayerLastName()!=null) {
			playerDesc.append(layout.getContext().getString(R.string.vote_id_voted_player)).append("\n");
			playerDesc.append(config.getLastVotePlayerFirstName()).append(" ").append(config.getLastVotePlayerLastName());
			playerView.setText(playerDesc.toString());
		} else {
			playerView.setVisibility(View.GONE);
		}
		
		// msgDesc is empty only when matchView has already been hidden by one of the branches, so
		// an empty text is never visible.
		matchView.setText(msgDesc.toString());
		
		if(voteId>=0) {
			// The numeric vote ID and its description appear only when the last vote carried a
			// prize.
			if(config.getLastVoteHasPrize()) {
				voteIdView.setText(String.valueOf(voteId));
				voteIdDescView.setText(R.string.vote_id_desc);
				voteIdView.setVisibility(View.VISIBLE);
				voteIdDescView.setVisibility(View.VISIBLE);
			} else {
				voteIdView.setVisibility(View.GONE);
				voteIdDescView.setVisibility(View.GONE);			
			}
			noteView.setText(R.string.vote_id_note);
			// noVotesView is only ever hidden, here; when there is no vote it keeps its layout
			// visibility.
			noVotesView.setVisibility(View.GONE);
			if(config.getLastVotePrizeDescription()!=null) {
				prizeDescriptionView.setVisibility(View.VISIBLE);
				prizeDescriptionView.setText(config.getLastVotePrizeDescription());				
			} else {
				prizeDescriptionView.setVisibility(View.GONE);
			}
		} else {
			voteIdView.setVisibility(View.GONE);
			voteIdDescView.setVisibility(View.GONE);
			noteView.setVisibility(View.GONE);
			matchView.setVisibility(View.GONE);
			playerView.setVisibility(View.GONE);
			prizeDescriptionView.setVisibility(View.GONE);
		}

		return layout;
	}
	
	/**
	 * Returns early until views are bound or while the fragment is detached. When justVoted is
	 * set, it shows a two-line message: the success title, then the inserted or updated text.
	 */
	private void updateJustVotedInfo() {
		if(msgView == null || getActivity() == null)
			return;
		
		if(justVoted) {
			StringBuffer msg = new StringBuffer();
			msg.append(getActivity().getString(R.string.vote_dialog_success_title)).append("\n");
			msg.append(update ? getActivity().getString(R.string.vote_dialog_success_updated) : getActivity().getString(R.string.vote_dialog_success_inserted));
			
			msgView.setText(msg.toString());
			msgView.setVisibility(View.VISIBLE);		
			noteView.setVisibility(View.VISIBLE);		
		}
		else {	
			msgView.setVisibility(View.GONE);		
			noteView.setVisibility(View.GONE);		
		}
		
	}
}
