/*
 * Robolectric tests of the news detail screen, the image gallery, reading aloud and video
 * playback. openArticle starts MainActivity through NewsListTest, taps a row and builds
 * NewsDetailActivity from the intent that tap started, so the detail screen gets the extras the
 * app really sends. detail and menu reach the fragment and rebuild its options menu without an
 * action bar. The speech tests drive the shadow TextToSpeech by hand: they make a language
 * available and call onInit with SUCCESS before anything is spoken.
 */
package com.ixtetra.feedslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.android.internal.view.menu.MenuBuilder;
import com.ixtetra.rebecchivolley.MainActivity;
import com.ixtetra.rebecchivolley.R;
import com.ixtetra.rebecchivolley.TestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class NewsDetailTest {
	private Application app;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts the app on the stand-in feed and taps the news row at position. */
	private NewsDetailActivity openArticle(int position) throws Exception {
		// Kept in a field so a test can tap more rows of the same list later.
		main = NewsListTest.startApp(app, TestSupport.NEWS_FEED_URL);
		ListView list = NewsListTest.newsList(main).getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return Robolectric.buildActivity(NewsDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static NewsDetailFragment detail(NewsDetailActivity activity) {
		return (NewsDetailFragment)activity.getSupportFragmentManager().findFragmentById(R.id.news_detail_container);
	}

	/** The detail menu as the fragment builds it. */
	private static Menu menu(NewsDetailActivity activity) {
		// A Sherlock Menu over a bare MenuBuilder, so item visibility reflects only what
		// onCreateOptionsMenu sets.
		Menu menu = new MenuWrapper(new MenuBuilder(activity));
		detail(activity).onCreateOptionsMenu(menu, activity.getSupportMenuInflater());
		return menu;
	}

	@Test
	public void tappedArticleShowsItsFileWithShareAndImagesOnlyWhenItHasAThumbnail() throws Exception {
		NewsDetailActivity activity = openArticle(0);
		NewsDetailFragment fragment = detail(activity);
		FeedDescriptor feed = FeedsDB.getInstance(app).getFeedByUrl(NewsListTest.MATCH);
		// The article is loaded from its local file, not from its URL, and JavaScript stays off.
		assertEquals("file://" + feed.getContentLocalPath(), shadowOf(fragment.webView).getLastLoadedUrl());
		assertFalse(fragment.webView.getSettings().getJavaScriptEnabled());
		assertTrue(menu(activity).findItem(R.id.menu_detail_images).isVisible());

		shadowOf(activity).clickMenuItem(R.id.menu_detail_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share intent arrives wrapped in a chooser, and the shared text is the article's URL.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(NewsListTest.MATCH, share.getStringExtra(Intent.EXTRA_TEXT));

		String link = NewsListTest.BASE + "articoli/nuova-maglia.html";
		// Returning true means the web view never follows the link itself; instead an ACTION_VIEW
		// intent for it is started.
		assertTrue(shadowOf(fragment.webView).getWebViewClient().shouldOverrideUrlLoading(fragment.webView, link));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(link), view.getData());
		// A link that no app opens is passed over
		shadowOf(app).checkActivities(true);
		// With checkActivities on, Robolectric throws when no activity resolves an intent. This
		// returning true shows the unresolvable link is consumed without an exception. The check
		// is switched off again so later starts are not checked.
		assertTrue(shadowOf(fragment.webView).getWebViewClient().shouldOverrideUrlLoading(fragment.webView, "nessuna-app:x"));
		shadowOf(app).checkActivities(false);

		ListView list = NewsListTest.newsList(main).getListView();
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		NewsDetailActivity plain = Robolectric.buildActivity(NewsDetailActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// Row 0 shows the images item and row 3 hides it.
		assertFalse(menu(plain).findItem(R.id.menu_detail_images).isVisible());

		// Built without an intent, so there are no extras, and the fragment's root is a TextView
		// holding the no-news text.
		NewsDetailActivity empty = Robolectric.buildActivity(NewsDetailActivity.class).setup().get();
		assertEquals(app.getString(R.string.feeds_no_news_selected),
				((TextView)detail(empty).rootView).getText().toString());
	}

	@Test
	public void imagesMenuOpensTheGalleryAndKeepsDownloadedCopies() throws Exception {
		NewsDetailActivity activity = openArticle(0);
		shadowOf(activity).clickMenuItem(R.id.menu_detail_images);
		Intent galleryIntent = shadowOf(activity).getNextStartedActivity();
		ActivityController<ImagesGalleryActivity> controller = Robolectric.buildActivity(ImagesGalleryActivity.class, galleryIntent).setup();
		ImagesGalleryActivity gallery = controller.get();
		ViewPager pager = (ViewPager)gallery.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		// The first page title carries the page count; later pages show only their own number.
		assertEquals("1/2", pager.getAdapter().getPageTitle(0).toString());
		assertEquals("2", pager.getAdapter().getPageTitle(1).toString());

		final String photo = NewsListTest.BASE + "img/photo1.png";
		// The image downloads in the background, so the test polls until the cache has an entry.
		TestSupport.waitFor(() -> ImagesCache.getInstance(app).getEntry(photo) != null);
		String copy = FeedsDB.getInstance(app).getCachedImagePath(photo);
		assertEquals(ImagesCache.getInstance(app).getEntry(photo), copy);
		assertEquals(112, new File(copy).length());
		// The pages come back from saved state, as after a process restart.
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// Only checks that rebuilding from saved state completes without an exception.
		Robolectric.buildActivity(ImagesGalleryActivity.class, galleryIntent).setup(state);

		// The next opening shows the downloaded copy in place of the URL.
		gallery = Robolectric.buildActivity(ImagesGalleryActivity.class, galleryIntent).setup().get();
		ImagesGalleryActivity.GalleryAdapter adapter = (ImagesGalleryActivity.GalleryAdapter)
				((ViewPager)gallery.findViewById(R.id.pager)).getAdapter();
		assertEquals(copy, ((ImagesGalleryActivity.ImageFragment)adapter.getItem(0)).imagePath);
		new File(copy).delete();
		// Once the file is deleted, the cache no longer reports an entry for that URL.
		assertEquals(null, ImagesCache.getInstance(app).getEntry(photo));
	}

	@Test
	public void speakReadsTheFileInChunksAndASecondPressStops() throws Exception {
		NewsDetailActivity activity = openArticle(2);
		NewsDetailFragment fragment = detail(activity);
		// The speak item stays hidden until TextToSpeech reports a successful init.
		assertFalse(fragment.speakMenu.isVisible());
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertTrue(fragment.speakMenu.isVisible());

		shadowOf(activity).clickMenuItem(R.id.menu_detail_speak);
		assertEquals(app.getString(R.string.menu_stop_speak_title), fragment.speakMenu.getTitle().toString());
		shadowOf(Looper.getMainLooper()).idle();
		List<String> spoken = shadowOf(tts).getSpokenTextList();
		// The first press reads the whole file in two chunks; once both are spoken, the title
		// returns to speak.
		assertEquals(2, spoken.size());
		assertTrue(spoken.get(0).contains("Al via il campionato Under 16"));
		assertTrue(spoken.get(1).contains("forza ragazze!"));
		assertFalse(fragment.articleSpeaker.isSpeaking());
		assertEquals(app.getString(R.string.menu_speak_title), fragment.speakMenu.getTitle().toString());

		shadowOf(activity).clickMenuItem(R.id.menu_detail_speak);
		assertTrue(fragment.articleSpeaker.isSpeaking());
		// The menu made again, as on a rotation, still stops the reading.
		menu(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_detail_speak);
		assertFalse(fragment.articleSpeaker.isSpeaking());
		assertTrue(shadowOf(tts).isStopped());
		assertEquals(app.getString(R.string.menu_speak_title), fragment.speakMenu.getTitle().toString());
		shadowOf(Looper.getMainLooper()).idle();
		// Two chunks from the first reading plus one from the second, which the stop cut short: 2
		// + 1 = 3.
		assertEquals(3, shadowOf(tts).getSpokenTextList().size());
	}

	/** A chunk ends on a whole character and tag, which the next one begins with. */
	@Test
	public void chunksSplitNoCharacterOrTag() throws Exception {
		// A speaker on its own, with no fragment behind it.
		ArticleSpeaker speaker = new ArticleSpeaker(app, null);
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// 4095 bytes of words: the 4096th byte is inside "è", then inside "<b>"
		String words = "parola ".repeat(585);
		for (String text : new String[] {words + "è fine", words + "<b>forza</b> ragazze"}) {
			speaker.speak(new ByteArrayInputStream(text.getBytes("UTF-8")), true);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String spoken = String.join("", shadowOf(tts).getSpokenTextList());
		// The words on both sides of the cut must come out whole, and no ">" may remain, which
		// shows the tag was dropped rather than split.
		assertTrue(spoken.contains("parola è fine") && spoken.contains("parola forza ragazze"));
		assertFalse(spoken.contains(">"));
	}

	@Test
	public void videoPlaybackShowsTheViewUntilPlaybackCompletes() throws Exception {
		VideoView video = new VideoView(app);
		// An array so the anonymous callback can count its calls.
		final int[] hidden = new int[1];
		VideoPlaybackActivity.setActivityStaticView(video, new WebChromeClient.CustomViewCallback() {
			public void onCustomViewHidden() {
				hidden[0]++;
			}
		});
		ActivityController<VideoPlaybackActivity> controller = Robolectric.buildActivity(VideoPlaybackActivity.class).setup();
		VideoPlaybackActivity activity = controller.get();
		// A non-null parent shows the fragment placed the handed-over view into its own layout.
		ViewGroup frame = (ViewGroup)video.getParent();
		assertNotNull(frame);
		View progress = frame.findViewById(R.id.fragment_video_player_progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		ShadowVideoView shadowVideo = shadowOf(video);
		// START shows playback began as soon as the activity was created.
		assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());

		shadowVideo.getOnPreparedListener().onPrepared(null);
		// The prepared callback hides the progress view.
		assertEquals(View.GONE, progress.getVisibility());
		// Back in front while playing: it goes on, it is not opened again from the start.
		controller.pause().resume();
		assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
		// Restored through the empty constructor, as after a process restart: nothing to play.
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertTrue(Robolectric.buildActivity(VideoPlaybackActivity.class).setup(state).get().isFinishing());
		shadowVideo.getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
		assertEquals(1, hidden[0]);
		// Completion finishes the activity, calls onCustomViewHidden exactly once and stops the
		// video.
		assertEquals(ShadowVideoView.STOP, shadowVideo.getCurrentVideoState());

		// The view was handed over once: a second start has nothing to play.
		assertTrue(Robolectric.buildActivity(VideoPlaybackActivity.class).setup().get().isFinishing());
	}
}
