/*
 * Robolectric tests for the vote screens. The drawer leads to active polls, closed-poll winners
 * and the last vote; a poll opens its teams' players; a player screen sends a vote that
 * VoteIdActivity then shows. Every test steers the code through the Configuration singleton
 * (service URL, app id, device id, last vote id) and reaches the error and retry paths by
 * switching the URL to DOWN_URL. Robolectric never launches the activities the code starts, so
 * started() takes the recorded Intent and the test builds the next screen from it. Fetches run in
 * the background, so views are read only after waitFor has polled them into the expected state.
 */
package com.ixtetra.mvplibrary;

import static com.ixtetra.rebecchivolley.TestSupport.DOWN_URL;
import static com.ixtetra.rebecchivolley.TestSupport.VOTE_SERVICE_URL;
import static com.ixtetra.rebecchivolley.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtetra.rebecchivolley.MainActivity;
import com.ixtetra.rebecchivolley.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The MVP screens against the vote service stand-in (stubs/vote_service.py, data in
 * stubs/vote_data.json): app 3 has open polls 101 (with prize) and 102, closed polls 90 and 91.
 */
@RunWith(RobolectricTestRunner.class)
public class MvpTest {

	/**
	 * Team names as the service returns them; row texts and page titles are compared against
	 * these.
	 */
	private static final String REBECCHI = "Rebecchi Volley";
	private static final String VAL_TIDONE = "Volley Val Tidone";
	private static final String TREBBIA = "Pallavolo Trebbia";

	private Context ctx;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		ctx = RuntimeEnvironment.getApplication();
		// The main screen also loads news, so it is given a feed source.
		com.ixtetra.feedslibrary.Configuration.getInstance(ctx).setNewsSourceUri(TestSupport.NEWS_FEED_URL);
	}

	/** Active polls from the drawer: the open matches of app 3 only; a tap opens their players. */
	@Test
	public void activePollsListOpenMatchesAndOpenPlayers() throws Exception {
		// openMain sets the service URL after setup; the polls are fetched only when the drawer
		// row is clicked.
		MainActivity main = openMain(VOTE_SERVICE_URL);
		clickDrawer(main, 1);
		ListView list = waitForList(main, R.id.fragment_active_polls_list);
		assertEquals(Arrays.asList(REBECCHI + "|" + VAL_TIDONE, TREBBIA + "|" + REBECCHI), rows(list,
				R.id.view_poll_list_row_home_team_name, R.id.view_poll_list_row_guest_team_name));

		// Tapping row 1 opens the players of poll 102, with its home team passed as an extra.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent i = started(main);
		assertEquals(VotePlayerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(102, i.getIntExtra(VotePlayerActivity.MATCH_ID_EXTRA, -1));
		assertEquals(TREBBIA, i.getStringExtra(VotePlayerActivity.HOME_TEAM_NAME_EXTRA));
	}

	/** Service down shows the error text; the refresh item fetches again: no polls, then polls. */
	@Test
	public void activePollsErrorNoPollsAndRefresh() throws Exception {
		final MainActivity main = openMain(DOWN_URL);
		clickDrawer(main, 1);
		waitForText(main, R.id.fragment_active_polls_static_msg, R.string.fetch_error);

		// App id 42 has no polls, so the reachable service gives the empty message. App id 3 then
		// gives two rows and hides the message.
		Configuration config = Configuration.getInstance(ctx);
		config.setServiceUrl(VOTE_SERVICE_URL);
		config.setAppId(42);
		shadowOf(main).clickMenuItem(R.id.menu_list_refresh);
		waitForText(main, R.id.fragment_active_polls_static_msg, R.string.no_active_polls);

		config.setAppId(3);
		shadowOf(main).clickMenuItem(R.id.menu_list_refresh);
		assertEquals(2, waitForList(main, R.id.fragment_active_polls_list).getAdapter().getCount());
		assertEquals(View.GONE, main.findViewById(R.id.fragment_active_polls_static_msg).getVisibility());
	}

	/** Players: a page per team, titled by team; a tap opens the player's details and picture. */
	@Test
	public void playersPagesOpenPlayerDetails() throws Exception {
		initApp();
		// The match id and both team names travel as extras, and the team names become the page
		// titles.
		Intent i = new Intent(ctx, VotePlayerActivity.class).putExtra(VotePlayerActivity.MATCH_ID_EXTRA, 101)
				.putExtra(VotePlayerActivity.HOME_TEAM_NAME_EXTRA, REBECCHI)
				.putExtra(VotePlayerActivity.GUEST_TEAM_NAME_EXTRA, VAL_TIDONE);
		final VotePlayerActivity a = Robolectric.buildActivity(VotePlayerActivity.class, i).setup().get();
		final ViewPager pager = (ViewPager) a.findViewById(R.id.fragment_vote_player_pager);
		// The wait covers both the pager becoming visible and the guest page's view being among
		// its children.
		waitFor(() -> pager.getVisibility() == View.VISIBLE && teamPage(pager, VAL_TIDONE) != null);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(REBECCHI, pager.getAdapter().getPageTitle(0));
		assertEquals(VAL_TIDONE, pager.getAdapter().getPageTitle(1));
		ListView guests = (ListView) teamPage(pager, VAL_TIDONE).findViewById(R.id.fragment_vote_single_team_players);
		// Rows are number|first name|last name, in the order the service lists the players.
		assertEquals(Arrays.asList("5|Paolo|Rinaldi", "9|Nikola|Petrovic", "2|Simone|Costa"), rows(guests,
				R.id.view_player_list_row_number, R.id.view_player_list_row_first_name, R.id.view_player_list_row_last_name));

		guests.performItemClick(guests.getAdapter().getView(1, null, guests), 1, 0);
		// Delivered as Android delivers it, through a Parcel.
		Parcel p = Parcel.obtain();
		started(a).writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent playerIntent = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		// The extras class loader must be set before any extra is read, or the Player in the
		// parceled bundle cannot be unmarshalled.
		playerIntent.setExtrasClassLoader(Player.class.getClassLoader());
		assertEquals(101, playerIntent.getIntExtra(VoteSinglePlayerActivity.MATCH_ID_EXTRA, -1));
		final VoteSinglePlayerActivity s = Robolectric.buildActivity(VoteSinglePlayerActivity.class, playerIntent).setup().get();
		// All six detail fields are joined with spaces, so one assertion covers them all.
		assertEquals("Nikola Petrovic 9 Opposto 30/04/1992 Serbia", text(s, R.id.fragment_vote_single_player_first_name) + " "
				+ text(s, R.id.fragment_vote_single_player_last_name) + " " + text(s, R.id.fragment_vote_single_player_number) + " "
				+ text(s, R.id.fragment_vote_single_player_role) + " " + text(s, R.id.fragment_vote_single_player_birthday) + " "
				+ text(s, R.id.fragment_vote_single_player_national));
		// The picture loads in the background; once its progress view is gone, a drawable must be
		// set and the message hidden.
		waitFor(() -> s.findViewById(R.id.fragment_vote_single_player_picture_progress).getVisibility() == View.GONE);
		assertNotNull(((ImageView) s.findViewById(R.id.fragment_vote_single_player_picture)).getDrawable());
		assertEquals(View.GONE, s.findViewById(R.id.fragment_vote_single_player_picture_msg).getVisibility());
	}

	/** Service down: error text and retry; retry fetches the players again. */
	@Test
	public void playersRetryAfterError() throws Exception {
		initApp();
		// Set after initApp so that the players fetch fails; no team names are passed here.
		Configuration.getInstance(ctx).setServiceUrl(DOWN_URL);
		Intent i = new Intent(ctx, VotePlayerActivity.class).putExtra(VotePlayerActivity.MATCH_ID_EXTRA, 102);
		final VotePlayerActivity a = Robolectric.buildActivity(VotePlayerActivity.class, i).setup().get();
		final View retry = a.findViewById(R.id.fragment_vote_player_retry_button);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals(ctx.getString(R.string.fetch_players_error), text(a, R.id.fragment_vote_player_loading_msg));

		// Only the URL changes, so the pager appearing proves the retry fetched the players again.
		Configuration.getInstance(ctx).setServiceUrl(VOTE_SERVICE_URL);
		retry.performClick();
		waitFor(() -> a.findViewById(R.id.fragment_vote_player_pager).getVisibility() == View.VISIBLE);
	}

	/** Vote: recorded, stored as last vote and shown by VoteIdActivity; voting again is an update. */
	@Test
	public void voteIsStoredShownAndUpdated() throws Exception {
		initApp();
		// playerScreen gives a fresh device id, so this first vote is an insert.
		VoteSinglePlayerActivity a = playerScreen(101, new Player(13, "Diego", "Souza", "11"));
		a.findViewById(R.id.fragment_vote_single_player_vote_btn).performClick();
		Intent i = started(a);
		assertEquals(VoteIdActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra(VoteIdActivity.JUST_VOTED_EXTRA, false));
		assertFalse(i.getBooleanExtra(VoteIdActivity.VOTE_UPDATE_EXTRA, true));
		Configuration config = Configuration.getInstance(ctx);
		int voteId = config.getLastVoteId();
		// A stored last vote id is non-negative; -1 means no vote, as the refused-vote test
		// checks.
		assertTrue(voteId >= 0);

		VoteIdActivity v = Robolectric.buildActivity(VoteIdActivity.class, i).setup().get();
		assertTrue(text(v, R.id.fragment_vote_id_match_description).endsWith(REBECCHI + " - " + VAL_TIDONE));
		assertTrue(text(v, R.id.fragment_vote_id_player_name).endsWith("Diego Souza"));
		assertEquals(String.valueOf(voteId), text(v, R.id.fragment_vote_id_vote_id));
		// Poll 101 has a prize, so its description is shown.
		assertEquals("Maglia autografata dalla squadra", text(v, R.id.fragment_vote_id_prize_description));
		assertTrue(text(v, R.id.fragment_vote_id_msg).endsWith(ctx.getString(R.string.vote_dialog_success_inserted)));
		assertEquals(View.GONE, v.findViewById(R.id.fragment_vote_id_no_votes).getVisibility());

		// Same screen, same device id: the second vote comes back as an update and keeps the same
		// vote id.
		a.findViewById(R.id.fragment_vote_single_player_vote_btn).performClick();
		assertTrue(started(a).getBooleanExtra(VoteIdActivity.VOTE_UPDATE_EXTRA, false));
		assertEquals(voteId, config.getLastVoteId());
	}

	/** A rotation while the vote is sent makes the kept dialog's view again, not a second vote. */
	@Test
	public void rotationWhileVotingSendsTheVoteOnce() throws Exception {
		initApp();
		VoteSinglePlayerActivity a = playerScreen(101, new Player(13, "Diego", "Souza", "11"));
		// The background tasks wait until the rotation is over, so no answer can come first.
		CountDownLatch rotated = new CountDownLatch(1);
		// On the serial executor this blocking job holds back every AsyncTask queued after it
		// until the latch opens.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				rotated.await();
			} catch (InterruptedException e) {
			}
		});
		a.findViewById(R.id.fragment_vote_single_player_vote_btn).performClick();
		// Commits the dialog before recreate, so it exists when the activity is rebuilt.
		a.getSupportFragmentManager().executePendingTransactions();
		a.recreate();
		// Opening the latch lets the held work run; exactly one vote goes out, and it is reported
		// as an insert.
		rotated.countDown();
		assertFalse(started(a).getBooleanExtra(VoteIdActivity.VOTE_UPDATE_EXTRA, true));
		// A second vote would now be answered as an update and open the screen again.
		TestSupport.finishAsyncTasks();
		// No second started activity means no second vote was sent.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** A refused vote (player of neither team) shows the error title and retry, and stores nothing. */
	@Test
	public void refusedVoteShowsErrorAndRetry() throws Exception {
		initApp();
		final VoteSinglePlayerActivity a = playerScreen(101, new Player(31, "Matteo", "Longhi", "4"));
		a.findViewById(R.id.fragment_vote_single_player_vote_btn).performClick();
		// The dialog's view appears after it is added, so the wait checks for null before reading
		// the retry button.
		waitFor(() -> dialog(a) != null && dialog(a).getView() != null
				&& dialog(a).getView().findViewById(R.id.fragment_voting_dialog_retry_btn).getVisibility() == View.VISIBLE);
		assertEquals(ctx.getString(R.string.vote_dialog_error), shadowOf(dialog(a).getDialog()).getTitle().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(-1, Configuration.getInstance(ctx).getLastVoteId());
	}

	/** My vote from the drawer: "no votes" first; after a vote in a match without prize, no id or prize. */
	@Test
	public void myVoteFromDrawer() throws Exception {
		MainActivity main = openMain(VOTE_SERVICE_URL);
		clickDrawer(main, 3);
		// Drawer row 3 only starts VoteIdActivity, which is built here from the recorded Intent.
		VoteIdActivity v = Robolectric.buildActivity(VoteIdActivity.class, started(main)).setup().get();
		assertEquals(View.VISIBLE, v.findViewById(R.id.fragment_vote_id_no_votes).getVisibility());
		// With no vote stored, only the no-votes text shows and every vote field is hidden.
		for (int id : new int[] {R.id.fragment_vote_id_match_description, R.id.fragment_vote_id_player_name,
				R.id.fragment_vote_id_vote_id, R.id.fragment_vote_id_prize_description, R.id.fragment_vote_id_msg}) {
			assertEquals(View.GONE, v.findViewById(id).getVisibility());
		}

		// Poll 102 has no prize; after this vote the screen shows the match and the player but
		// hides the vote id, prize and message.
		VoteSinglePlayerActivity a = playerScreen(102, new Player(32, "Filippo", "Sala", "8"));
		a.findViewById(R.id.fragment_vote_single_player_vote_btn).performClick();
		// Consumes the start made by the vote, so the next started() returns the drawer's Intent.
		started(a);
		clickDrawer(main, 3);
		v = Robolectric.buildActivity(VoteIdActivity.class, started(main)).setup().get();
		assertTrue(text(v, R.id.fragment_vote_id_match_description).endsWith(TREBBIA + " - " + REBECCHI));
		assertTrue(text(v, R.id.fragment_vote_id_player_name).endsWith("Filippo Sala"));
		for (int id : new int[] {R.id.fragment_vote_id_no_votes, R.id.fragment_vote_id_vote_id,
				R.id.fragment_vote_id_prize_description, R.id.fragment_vote_id_msg}) {
			assertEquals(View.GONE, v.findViewById(id).getVisibility());
		}
	}

	/** Past winners from the drawer: the most voted player of each closed poll of app 3. */
	@Test
	public void pastWinnersFromDrawer() throws Exception {
		MainActivity main = openMain(VOTE_SERVICE_URL);
		clickDrawer(main, 2);
		ClosedPollsActivity a = Robolectric.buildActivity(ClosedPollsActivity.class, started(main)).setup().get();
		// Rows are home|guest|most voted, one per closed poll.
		assertEquals(Arrays.asList(REBECCHI + "|Polisportiva Po|Marco Ferrari", VAL_TIDONE + "|" + REBECCHI + "|Nikola Petrovic"),
				rows(waitForList(a, R.id.fragment_closed_polls_polls_list), R.id.view_closed_poll_list_row_home_team,
						R.id.view_closed_poll_list_row_guest_team, R.id.view_closed_poll_list_row_mvp));
	}

	/** Past winners with the service down: error text and retry; retry fetches again. */
	@Test
	public void pastWinnersRetryAfterError() throws Exception {
		initApp();
		Configuration.getInstance(ctx).setServiceUrl(DOWN_URL);
		// Built with no Intent at all; it fetches at once from the down URL.
		final ClosedPollsActivity a = Robolectric.buildActivity(ClosedPollsActivity.class).setup().get();
		final View retry = a.findViewById(R.id.fragment_closed_polls_retry_btn);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals(ctx.getString(R.string.closed_polls_loading_error), text(a, R.id.fragment_closed_polls_empty_msg));

		Configuration.getInstance(ctx).setServiceUrl(VOTE_SERVICE_URL);
		retry.performClick();
		assertEquals(2, waitForList(a, R.id.fragment_closed_polls_polls_list).getAdapter().getCount());
		// A successful retry hides the retry button.
		assertEquals(View.GONE, retry.getVisibility());
	}

	private void initApp() {
		// Points the vote screens at the reachable service; most tests start here.
		Configuration.getInstance(ctx).setServiceUrl(VOTE_SERVICE_URL);
	}

	private MainActivity openMain(String serviceUrl) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Configuration.getInstance(ctx).setServiceUrl(serviceUrl);
		return main;
	}

	private static void clickDrawer(MainActivity main, int row) {
		ListView drawer = (ListView) main.findViewById(R.id.main_drawer_list);
		// performItemClick needs the row's view, so the adapter makes one; position and id are
		// both the row index.
		drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
	}

	/** The player screen for a player of the given match; each call votes from a new device. */
	private VoteSinglePlayerActivity playerScreen(int matchId, Player player) {
		// nanoTime gives a new device id on each call, so each screen's first vote is an insert;
		// voting again on the same screen reuses the id.
		Configuration.getInstance(ctx).setDeviceId("test-" + System.nanoTime());
		// Any match id other than 101 gets the teams of 102.
		String[] teams = matchId == 101 ? new String[] {REBECCHI, VAL_TIDONE} : new String[] {TREBBIA, REBECCHI};
		Intent i = new Intent(ctx, VoteSinglePlayerActivity.class).putExtra(VoteSinglePlayerActivity.PLAYER_EXTRA, player)
				.putExtra(VoteSinglePlayerActivity.MATCH_ID_EXTRA, matchId)
				.putExtra(VoteSinglePlayerActivity.MATCH_HOME_TEAM_NAME_EXTRA, teams[0])
				.putExtra(VoteSinglePlayerActivity.MATCH_GUEST_TEAM_NAME_EXTRA, teams[1]);
		return Robolectric.buildActivity(VoteSinglePlayerActivity.class, i).setup().get();
	}

	private static VotingDialog dialog(VoteSinglePlayerActivity a) {
		// Looked up by its class name as tag; null until the dialog is added.
		return (VotingDialog) a.getSupportFragmentManager().findFragmentByTag(VotingDialog.class.getName());
	}

	/** The page of the pager whose title view shows the team. */
	private static View teamPage(ViewPager pager, String team) {
		// Scans only the page views that exist, so a page not yet made yields null and waitFor
		// keeps polling.
		for (int c = 0; c < pager.getChildCount(); c++) {
			TextView title = (TextView) pager.getChildAt(c).findViewById(R.id.fragment_vote_single_team_players_title);
			if (title != null && team.equals(title.getText().toString())) {
				return pager.getChildAt(c);
			}
		}
		return null;
	}

	private static Intent started(final Activity a) throws Exception {
		final Intent[] out = new Intent[1];
		// Polling removes the recorded Intent, so each call returns the next start and starts must
		// be taken in order.
		waitFor(() -> (out[0] = shadowOf(a).getNextStartedActivity()) != null);
		return out[0];
	}

	private static ListView waitForList(final Activity a, final int id) throws Exception {
		// A list counts as ready only once it is found, shown and given an adapter.
		waitFor(() -> a.findViewById(id) != null && a.findViewById(id).isShown()
				&& ((ListView) a.findViewById(id)).getAdapter() != null);
		return (ListView) a.findViewById(id);
	}

	private void waitForText(final Activity a, final int id, int stringId) throws Exception {
		final String expected = ctx.getString(stringId);
		// The expected text is read from resources once and then compared on each poll.
		waitFor(() -> a.findViewById(id) != null && expected.equals(text(a, id)));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Each row's text views joined with "|". */
	private static List<String> rows(ListView list, int... ids) {
		List<String> rows = new ArrayList<String>();
		for (int r = 0; r < list.getAdapter().getCount(); r++) {
			View row = list.getAdapter().getView(r, null, list);
			StringBuilder sb = new StringBuilder();
			for (int id : ids) {
				// The separator goes before every field but the first; if the first field is
				// empty, no bar precedes the second either.
				sb.append(sb.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
			}
			rows.add(sb.toString());
		}
		return rows;
	}
}
