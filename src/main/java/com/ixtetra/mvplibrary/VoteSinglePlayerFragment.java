/*
 * Shows one player's details and photo, and lets the user vote for that player in a match. The
 * host activity passes the player and match through setPlayer and setMatch. onActivityCreated
 * fills the text views and starts DownloadImageTask for the photo. The vote button opens
 * VotingDialog with this fragment as its listener. onVoteCompleted then either opens the vote ID
 * activity, when a nonnegative vote ID comes back, or shows a success dialog.
 */
package com.ixtetra.mvplibrary;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtetra.utils.log.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * Fragment that shows a single player's information.
 */
public class VoteSinglePlayerFragment extends SherlockFragment implements VotingDialogListener {
	
	private static final String TAG = "VoteSinglePlayerFragment";
	
	/**
	 * When null, the text views keep their layout contents and no photo is downloaded.
	 */
	private Player player;
	private ImageView pictureIv;
	private TextView firstNameTv;
	private TextView lastNameTv;
	private TextView numberTv;
	private TextView roleTv;
	private TextView birthdayTv;
	private TextView nationalTv;
	private ProgressBar loadingProgress;
	private TextView loadingMsg;
	private Button voteBtn;
	
	private String homeTeamName;
	private String guestTeamName;
	/**
	 * Passed to VotingDialog unchanged. VoteSinglePlayerActivity supplies -1 when its intent lacks
	 * the extra.
	 */
	private int matchId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps player and match fields across rotation, so onActivityCreated can refill
		// the recreated views.
		setRetainInstance(true);
	}
	
	
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {		

		// The last two arguments ensure LayoutParams are inflated properly.
		View layout = inflater.inflate(R.layout.fragment_vote_single_player, container, false);

		pictureIv = (ImageView) layout.findViewById(R.id.fragment_vote_single_player_picture);
		
		firstNameTv = (TextView) layout.findViewById(R.id.fragment_vote_single_player_first_name);
		lastNameTv = (TextView) layout.findViewById(R.id.fragment_vote_single_player_last_name);
		numberTv = (TextView) layout.findViewById(R.id.fragment_vote_single_player_number);
		roleTv = (TextView) layout.findViewById(R.id.fragment_vote_single_player_role);
		birthdayTv = (TextView) layout.findViewById(R.id.fragment_vote_single_player_birthday);
		nationalTv = (TextView) layout.findViewById(R.id.fragment_vote_single_player_national);
		
		loadingProgress = (ProgressBar) layout.findViewById(R.id.fragment_vote_single_player_picture_progress);
		loadingMsg = (TextView) layout.findViewById(R.id.fragment_vote_single_player_picture_msg);
		
		voteBtn = (Button) layout.findViewById(R.id.fragment_vote_single_player_vote_btn);
		voteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
		// The failure message starts hidden; DownloadImageTask shows it if no bitmap arrives.
		loadingMsg.setVisibility(View.GONE);
		
		return layout;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(player!=null) {
			firstNameTv.setText(player.getFirstName());
			lastNameTv.setText(player.getLastName());
			roleTv.setText(player.getRole());
			numberTv.setText(player.getNumber());
			birthdayTv.setText(player.getBirthday());
			nationalTv.setText(player.getNational());
			// Without a URL no task runs, so the progress bar keeps its layout visibility.
			if(player.getPhotoUrl()!=null) {
				DownloadImageTask downloadTask = new DownloadImageTask(pictureIv);
				downloadTask.execute(player.getPhotoUrl());
			}
		}
	}
	
	public void setPlayer(Player player) {
		this.player = player;
	}
	
	public void setMatch(int matchId, String homeTeamName, String guestTeamName) {
		this.matchId = matchId;
		this.homeTeamName = homeTeamName;
		this.guestTeamName = guestTeamName;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Downloads an image from a URL and shows it in the given {@link ImageView}.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    /**
	     * The target view is fixed when the task is created. loadingProgress and loadingMsg are
	     * read from the fragment at completion, so they are whichever views the fragment holds
	     * then.
	     */
	    private ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

	    @Override
	    protected Bitmap doInBackground(String... urls) {
	        // Only the first URL passed to execute is used.
	        String urldisplay = urls[0];
	        Bitmap bitmap = null;
	        try {
	            InputStream input = new URL(urldisplay).openStream();
	            // decodeStream returns null for data it cannot decode, which onPostExecute handles
	            // the same way as a failed download.
	            bitmap = BitmapFactory.decodeStream(input);
	            input.close();
	        } catch (Exception e) {
	            Log.error(TAG, "Cannot download player image", e);
	        }
	        return bitmap;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	    	// Either way the progress bar is hidden; only a missing bitmap reveals the failure
	    	// message.
	    	if(result != null) {
	    		bmImage.setImageBitmap(result);
	    		loadingProgress.setVisibility(View.GONE);
	    	} else {
	    		loadingProgress.setVisibility(View.GONE);
	    		loadingMsg.setVisibility(View.VISIBLE);
	    	}
	    }
	}
	
	/**
	 * Removes any open VotingDialog with the same tag within the same transaction, so at most one
	 * is shown. The back stack entry lets Back undo the transaction. show() commits the
	 * transaction under the class-name tag.
	 */
	void showDialog() {
	    FragmentTransaction ft = getFragmentManager().beginTransaction();
	    Fragment prev = getFragmentManager().findFragmentByTag(VotingDialog.class.getName());
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.addToBackStack(null);

	    // Create and show the dialog.
	    VotingDialog newFragment = VotingDialog.newInstance(matchId, homeTeamName, guestTeamName, player);
	    // Registering this fragment lets the dialog report its result through onVoteCompleted.
	    newFragment.setListener(this);
	    newFragment.show(ft, VotingDialog.class.getName());
	}

	@Override
	public void onVoteCompleted(boolean success, boolean update, int voteId) {
		// Failed votes and votes completing after detachment are ignored.
		if(success && getActivity()!=null) {
			// check if to change to ID activity display
			if(voteId>=0) {
				ActivityFactory factory = ActivityFactory.getInstance();	
				// The factory decides which activity class to launch, rather than this fragment
				// fixing it.
				Class<?> voteIdActivityClass = factory.getVoteIdActivityClass();
				Intent voteIdIntent = new Intent(getActivity(), voteIdActivityClass);
				// The extras carry the flags for the success message: that a vote was just made,
				// and whether it updated an earlier one.
				voteIdIntent.putExtra(VoteIdActivity.JUST_VOTED_EXTRA, true);
				voteIdIntent.putExtra(VoteIdActivity.VOTE_UPDATE_EXTRA, update);
				startActivity(voteIdIntent);
			} else {
				// success dialog
				AlertDialog successDialog = (new AlertDialog.Builder(getActivity()))
					.setTitle(R.string.vote_dialog_success_title)
					.setMessage(update ? R.string.vote_dialog_success_updated : R.string.vote_dialog_success_inserted)
					.setPositiveButton(R.string.vote_dialog_success_ok, null)
					.create();
				successDialog.show();
			}			
		}
	}
}
