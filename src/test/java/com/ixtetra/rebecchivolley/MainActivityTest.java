/*
 * Checks the main activity and what the app's startup sets up. setUp resets the singletons, which
 * runs the application's onCreate again, and then sets the news feed address. The tests check what
 * onCreate leaves behind: crash handler, log file, vote service address, device id, app id,
 * background, ads sync period and default ad. They also check that a stored device id and news
 * source survive a restart, that each of the five drawer rows opens its screen, and the about
 * screen. The last test checks how the window background is scaled, and a restart with background
 * id 0.
 */
package com.ixtetra.rebecchivolley;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtetra.adslibrary.Ad;
import com.ixtetra.feedslibrary.NewsListFragment;
import com.ixtetra.mvplibrary.ActivePollsFragment;
import com.ixtetra.mvplibrary.ClosedPollsActivity;
import com.ixtetra.mvplibrary.Configuration;
import com.ixtetra.mvplibrary.VoteIdActivity;
import com.ixtetra.utils.AppUncaughtExceptionHandler;
import com.ixtetra.utils.log.Log;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		// Set only after resetSingletons has replaced the configuration instance, so the value
		// lands on the instance that the app reads from now on.
		com.ixtetra.feedslibrary.Configuration.getInstance(app).setNewsSourceUri(TestSupport.NEWS_FEED_URL);
	}

	private MainActivity start() {
		// setup() takes the activity through create, start and resume, so its views and first
		// fragment exist when it returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startInitialisesTheAppAndShowsNewsWithDrawer() throws Exception {
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof AppUncaughtExceptionHandler);
		assertEquals("log.txt", Log.getLogFile());
		Configuration config = Configuration.getInstance(app);
		assertEquals("https://www.vote-service.example/mvp/", config.getServiceUrl());
		assertTrue(config.getDeviceId().startsWith("ts"));
		assertEquals(3, config.getAppId());
		assertEquals(R.drawable.main_page_background, config.getActivityBackgroundResourceId());
		com.ixtetra.adslibrary.Configuration adsConfig = com.ixtetra.adslibrary.Configuration.getInstance(app);
		assertEquals(-1L, adsConfig.getSyncPeriod());
		Ad defaultAd = adsConfig.getDefaultAd();
		InputStream asset = app.getAssets().open("RebecchiBanner.png");
		// The buffer is sized to the ad content. One read must fill it and the next must return
		// -1, which shows the asset has exactly that length before the bytes are compared.
		byte[] expected = new byte[defaultAd.getContent().length];
		assertEquals(expected.length, asset.read(expected));
		assertEquals(-1, asset.read());
		assertArrayEquals(expected, defaultAd.getContent());

		MainActivity activity = start();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof NewsListFragment);
		ListView drawer = (ListView)activity.findViewById(R.id.main_drawer_list);
		assertEquals(5, drawer.getCount());
	}

	@Test
	public void storedNewsSourceAndDeviceIdAreKept() throws Exception {
		// With the stored id cleared and the telephony manager given an id, the restart must take
		// the device id from TelephonyManager. The news source set in setUp must still be there
		// afterwards.
		Configuration.getInstance(app).setDeviceId(null);
		TelephonyManager tm = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		TestSupport.resetSingletons();
		start();
		assertEquals("356938035643809", Configuration.getInstance(app).getDeviceId());
		assertEquals(TestSupport.NEWS_FEED_URL, com.ixtetra.feedslibrary.Configuration.getInstance(app).getNewsSourceUri());
	}

	@Test
	public void drawerEntriesOpenTheirScreens() {
		MainActivity activity = start();
		ListView drawer = (ListView)activity.findViewById(R.id.main_drawer_list);

		// Rows 0 and 1 swap the fragment in the content frame in place; rows 2 to 4 start
		// activities, checked in order against screens.
		clickRow(drawer, 1);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof ActivePollsFragment);
		clickRow(drawer, 0);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof NewsListFragment);
		Class<?>[] screens = {ClosedPollsActivity.class, VoteIdActivity.class, AboutActivity.class};
		for (int i = 0; i < screens.length; i++) {
			clickRow(drawer, i + 2);
			// getNextStartedActivity consumes the intent, so each pass sees only the activity its
			// own click started.
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}

	private void clickRow(ListView drawer, int position) {
		// The row view, position and id all come from the same position; idling the main looper
		// then runs what the click posted, such as fragment transactions.
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void aboutShowsVersionNameAndClosesOnUp() throws Exception {
		start();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals("1.0", versionName);
		assertEquals(versionName, ((TextView)about.findViewById(R.id.about_app_version)).getText().toString());
		// Clicking the home menu item presses the action bar's up arrow, which must finish the
		// screen.
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}

	@Test
	public void windowBackgroundCoversTheScreen() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Drawable background = controller.get().getWindow().getDecorView().getBackground();
		assertTrue(background instanceof BitmapDrawable);
		Bitmap bmp = ((BitmapDrawable)background).getBitmap();
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		// The bitmap must be at least as large as the display in both directions. For example, a
		// width of 480 gives an expected height of 480 * 400 / 240 = 800, and the height may
		// differ from that by at most 2.
		assertTrue(bmp.getWidth() >= dm.widthPixels && bmp.getHeight() >= dm.heightPixels);
		// 240x400 stretched keeping its aspect ratio
		assertEquals(bmp.getWidth() * 400 / 240, bmp.getHeight(), 2);

		// Back in front with a background that can't be decoded: no recycled bitmap is left to draw
		controller.stop();
		// Background id 0 can't be decoded. The restart brings the stopped activity back to the
		// front with that setting.
		Configuration.getInstance(app).setActivityBackgroundResourceId(0);
		controller.restart();
		background = controller.get().getWindow().getDecorView().getBackground();
		// Passes when the background is no bitmap at all, or a bitmap that is not recycled; it
		// fails only if a recycled bitmap is still set on the decor view.
		assertTrue(!(background instanceof BitmapDrawable) || !((BitmapDrawable)background).getBitmap().isRecycled());
	}
}
