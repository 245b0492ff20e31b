package com.ixtetra.rebecchivolley;

import android.app.Application;

/**
 * The app's process: initializes it at every start, also when the system starts a process for the
 * crash report screen or restores a screen other than the launcher.
 */
public class RebecchiVolleyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppInitializer.getInstance(this).init();
	}
}
