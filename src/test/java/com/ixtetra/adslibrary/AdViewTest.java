/*
 * Robolectric tests of AdView. Each test resets the singletons, then either fills AdsStore with
 * generated single-colour PNG ads or points the sync Configuration at a test server. It then
 * attaches a new AdView to a fresh activity and moves time forward through the main looper. A
 * shown ad is identified by the colour of one pixel. syncFrom also registers a receiver that
 * stores the latest sync broadcast in syncResult, which the tests poll with TestSupport.waitFor.
 */
package com.ixtetra.adslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import com.ixtetra.rebecchivolley.TestSupport;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes PNG encoding, decoding and getPixel return real colours, which
 * shownColour depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdViewTest {
	// Corner colours of assets/RebecchiBanner.png and of the test's own ads
	private static final int BLUE = 0xFF1565C0, GREEN = 0xFF2E7D32, RED = 0xFFC62828;
	/**
	 * One hour in milliseconds, used both as an expiration offset and as the sync period.
	 */
	private static final long HOUR = 3600000;

	private Application app;
	private AdView adView;
	/**
	 * The latest sync broadcast; tests set it back to null before waiting for the next one.
	 */
	private Intent syncResult;

	@Before
	public void setUp() throws Exception {
		// Clears store and configuration state so nothing carries over from an earlier test.
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void emptyStoreShowsDefaultAd() {
		show();
		assertEquals(BLUE, shownColour());
	}

	@Test
	public void validAdsShownInTurnAndClickOpensTheirUrl() {
		long now = System.currentTimeMillis();
		// The BLUE ad expired a millisecond ago, so only GREEN and RED can rotate. The containsKey
		// check fails if the expired ad, or the BLUE default banner, ever appears.
		AdsStore.getInstance(app).addAds(Arrays.asList(ad(GREEN, "http://g.example/", now + HOUR),
				ad(RED, "http://r.example/", now + HOUR), ad(BLUE, "http://expired.example/", now - 1)));
		show();
		Map<Integer, String> urls = new HashMap<Integer, String>();
		urls.put(GREEN, "http://g.example/");
		urls.put(RED, "http://r.example/");
		int previous = 0;
		// With two valid ads, each minute of looper time must bring the other colour. previous
		// starts at 0, which matches no opaque colour, so the first round passes that check.
		for (int i = 0; i < 3; i++) {
			int colour = shownColour();
			assertTrue(urls.containsKey(colour));
			assertNotEquals(previous, colour);
			// The click must start ACTION_VIEW on the URL of the ad currently shown.
			visible(ImageView.class).performClick();
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(urls.get(colour), started.getDataString());
			// A layout pass that changes nothing keeps the ad
			adView.requestLayout();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(colour, shownColour());
			previous = colour;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
		}
	}

	@Test
	public void htmlAndImageAdsDoNotCoverEachOther() {
		// An HTML ad with no URL. It is shown by a different child class than the ImageView, so
		// the loop below can tell the two kinds of ad apart.
		Ad html = new Ad();
		html.setContentType("text/html");
		html.setContent("<b>Sponsor</b>".getBytes());
		html.setExpiration(System.currentTimeMillis() + HOUR);
		AdsStore.getInstance(app).addAds(Arrays.asList(html, ad(GREEN, null, html.getExpiration())));
		show();
		Set<Class<?>> shown = new HashSet<Class<?>>();
		// Over four minutes, the view holds at most two children and shows exactly one at a time.
		// By the end, both child classes must have been visible.
		for (int i = 0; i < 4; i++) {
			assertTrue(adView.getChildCount() <= 2);
			int visible = 0;
			for (int c = 0; c < adView.getChildCount(); c++) {
				if (adView.getChildAt(c).getVisibility() == View.VISIBLE) {
					visible++;
					shown.add(adView.getChildAt(c).getClass());
				}
			}
			assertEquals(1, visible);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
		}
		assertEquals(2, shown.size());
	}

	@Test
	public void layoutSyncsNewAdsFromServerOnce() throws Exception {
		Configuration config = syncFrom(TestSupport.AD_SERVER_URL);
		show();
		// The default banner is shown before the background sync finishes; the wait then requires
		// that a server ad has replaced it.
		assertEquals(BLUE, shownColour());
		TestSupport.waitFor(() -> syncResult != null && shownColour() != BLUE);
		AdsStore store = AdsStore.getInstance(app);
		Map<String, String> urls = new HashMap<String, String>();
		for (long id : store.getValidAdsId()) {
			Ad ad = store.getAd(id);
			assertEquals("image/png", ad.getContentType());
			urls.put(ad.getRemoteId(), ad.getUrl());
		}
		assertEquals(2, urls.size());
		assertEquals("http://www.example.com/sponsor-uno", urls.get("101"));
		assertEquals("http://www.example.com/sponsor-due", urls.get("102"));
		assertTrue(config.getLastSync() > 0);

		// A second sync that finds nothing new must report success with no changes and leave the
		// store at two ads.
		syncResult = null;
		assertTrue(AdsStoreSyncEngine.getInstance(app).syncInBackground());
		TestSupport.waitFor(() -> syncResult != null);
		// Each extra's default is the opposite of the expected value, so a missing extra fails the
		// assertion.
		assertTrue(syncResult.getBooleanExtra(AdsStoreSyncEngine.ADS_STORE_SYNC_ENGINE_UPDATER_STATUS, false));
		assertFalse(syncResult.getBooleanExtra(AdsStoreSyncEngine.ADS_STORE_SYNC_ENGINE_UPDATER_GOT_CHANGES, true));
		assertEquals(2, store.getValidAdsId().size());
	}

	@Test
	public void unreachableServerKeepsDefaultAdAndRetries() throws Exception {
		Configuration config = syncFrom(TestSupport.DOWN_URL);
		show();
		TestSupport.waitFor(() -> syncResult != null);
		assertFalse(syncResult.getBooleanExtra(AdsStoreSyncEngine.ADS_STORE_SYNC_ENGINE_UPDATER_STATUS, true));
		// A failed sync leaves the last sync time at 0, so the sync is still due on the next load.
		assertEquals(0, config.getLastSync());
		assertEquals(BLUE, shownColour());
	}

	/** Every load finds the sync due: one listener for the view, so a sync with new ads moves on one ad. */
	@Test
	public void dueSyncsShareOneListener() throws Exception {
		long now = System.currentTimeMillis();
		AdsStore.getInstance(app).addAds(Arrays.asList(ad(GREEN, null, now + HOUR), ad(RED, null, now + HOUR)));
		syncFrom(TestSupport.DOWN_URL);
		show();
		TestSupport.waitFor(() -> syncResult != null);
		// Every sync against the down URL fails, so the sync stays due. After a minute of looper
		// time the test waits for a second sync result.
		syncResult = null;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
		TestSupport.waitFor(() -> syncResult != null);
		int shown = shownColour();
		// A fake success-with-changes broadcast. With two ads, two registered listeners would each
		// move on one ad and land back on the same colour, so assertNotEquals catches the
		// duplicate.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AdsStoreSyncEngine.ADS_STORE_SYNC_ENGINE_UPDATER_NOTIFICATION_NAME)
				.putExtra(AdsStoreSyncEngine.ADS_STORE_SYNC_ENGINE_UPDATER_STATUS, true)
				.putExtra(AdsStoreSyncEngine.ADS_STORE_SYNC_ENGINE_UPDATER_GOT_CHANGES, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals(shown, shownColour());
	}

	private Configuration syncFrom(String url) {
		Configuration config = Configuration.getInstance(app);
		config.setUrl(url);
		config.setSyncPeriod(HOUR);
		config.setMaxNumAdsPerRequest(5);
		config.setAppId(3);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				syncResult = intent;
			}
		}, new IntentFilter(AdsStoreSyncEngine.ADS_STORE_SYNC_ENGINE_UPDATER_NOTIFICATION_NAME));
		return config;
	}

	private void show() {
		// setup() runs the activity through create, start and resume before the view is attached.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		adView = new AdView(activity);
		activity.setContentView(adView);
		// Runs posted work, such as layout and the first ad load, before the caller inspects the
		// view.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends View> T visible(Class<T> type) {
		for (int i = 0; i < adView.getChildCount(); i++) {
			View child = adView.getChildAt(i);
			if (type.isInstance(child) && child.getVisibility() == View.VISIBLE) {
				return type.cast(child);
			}
		}
		return null;
	}

	private int shownColour() {
		ImageView image = visible(ImageView.class);
		// Pixel (1, 1) lies inside the 32×8 bitmap. The result is 0 when no ImageView is visible,
		// for example while the HTML ad is shown.
		return image == null ? 0 : ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1);
	}

	private static Ad ad(int colour, String url, long expiration) {
		// A solid-colour bitmap, so any pixel gives the ad's colour. PNG is lossless, so the
		// colour survives the round trip.
		Bitmap bitmap = Bitmap.createBitmap(32, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		Ad ad = new Ad();
		ad.setContent(png.toByteArray());
		ad.setContentType("image/png");
		ad.setUrl(url);
		ad.setExpiration(expiration);
		return ad;
	}
}
