package com.ixtetra.rebecchivolley;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the tests: the stand-in servers' addresses (started by stubs/serve.sh), a wait that
 * keeps the main looper running, and a restart of the app that resets the singletons that outlive
 * one test.
 */
public final class TestSupport {
	public static final String VOTE_SERVICE_URL = "http://127.0.0.1:8181/mvp/";
	public static final String AD_SERVER_URL = "http://127.0.0.1:8182/ads";
	public static final String NEWS_FEED_URL = "http://127.0.0.1:8183/feed.xml";
	/** Nothing listens here: a server that is down. */
	public static final String DOWN_URL = "http://127.0.0.1:8189/";

	private static final String[] SINGLETONS = {
		"com.ixtetra.rebecchivolley.AppInitializer",
		"com.ixtetra.mvplibrary.Configuration",
		"com.ixtetra.mvplibrary.ActivityFactory",
		"com.ixtetra.feedslibrary.Configuration",
		"com.ixtetra.feedslibrary.FeedsDB",
		"com.ixtetra.feedslibrary.RefreshStatus",
		"com.ixtetra.feedslibrary.ImagesCache",
		"com.ixtetra.adslibrary.Configuration",
		"com.ixtetra.adslibrary.AdsStore",
		"com.ixtetra.adslibrary.AdsStoreSyncEngine",
	};

	private TestSupport() {
	}

	/**
	 * Clears each singleton's static "instance", so a test starts on its own context, then starts
	 * the app again as the host does at a process start: through the application's onCreate.
	 */
	public static void resetSingletons() throws Exception {
		for (String name : SINGLETONS) {
			Field f = Class.forName(name).getDeclaredField("instance");
			if (Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				f.set(null, null);
			}
		}
		Thread.setDefaultUncaughtExceptionHandler(null);
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** Waits for the AsyncTasks started so far, which run one at a time, and runs what they post. */
	public static void finishAsyncTasks() throws Exception {
		final boolean[] done = new boolean[1];
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
		waitFor(() -> done[0]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, failing after 15 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			Thread.sleep(20);
		}
	}
}
