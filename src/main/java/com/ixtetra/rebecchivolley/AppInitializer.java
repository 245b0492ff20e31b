/*
 * A process-wide singleton performs one-time app setup. init installs an uncaught-exception
 * handler that opens CrashReportActivity and sets file logging. It gives Configuration its service
 * URL, a device id, the background resource and app id. It then loads a bundled banner as the
 * default ad and turns ad syncing off. The initialized flag makes later init calls do nothing.
 */
package com.ixtetra.rebecchivolley;

import android.content.Context;
import android.content.res.AssetManager;
import android.telephony.TelephonyManager;

import com.ixtetra.adslibrary.Ad;
import com.ixtetra.mvplibrary.Configuration;
import com.ixtetra.utils.AppUncaughtExceptionHandler;
import com.ixtetra.utils.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AppInitializer {

	private static final String TAG = "AppInitializer";
	private Context appContext;
	
	private boolean initialized = false;
	
	public static AppInitializer instance = null;
	
	private AppInitializer(Context appContext) {
		this.appContext = appContext;
	}
	
	public static AppInitializer getInstance(Context appContext) {
		if (instance == null) {
			// The application context is stored, so the singleton does not keep hold of whichever
			// Activity first called it.
			instance = new AppInitializer(appContext.getApplicationContext());
		}
		return instance;
	}
	
	public void init() {
		if (!initialized) {
			// Set crash report activity
    		AppUncaughtExceptionHandler.installHandler(appContext, CrashReportActivity.class);
    		
			// Setup file logging
			Log.setFileLoggingParams(appContext.getFilesDir().getAbsolutePath(), 
					"log.txt");
			
			Configuration config = Configuration.getInstance(appContext);
			config.setServiceUrl("https://www.vote-service.example/mvp/");
			// Set unique device id (if not set)
			String deviceId = config.getDeviceId();
			// An id is made only when none is stored; later runs reuse the stored one.
			if (deviceId == null) {
				TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getDeviceId();
				// The fallback is "ts" followed by the current millisecond count.
				if (deviceId == null || deviceId.length() == 0) {
					// No device id available, fall back to a timestamp-based one
					deviceId = "ts" + System.currentTimeMillis();
				}
				config.setDeviceId(deviceId);
			}
			config.setActivityBackgroundResourceId(R.drawable.main_page_background);
			config.setAppId(3);
			
			com.ixtetra.adslibrary.Configuration adsConfig = 
					com.ixtetra.adslibrary.Configuration.getInstance(appContext);
			AssetManager assets = appContext.getAssets();
			try {
				InputStream is = assets.open("RebecchiBanner.png");
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				// Copies the asset in 1024-byte chunks until read returns -1; a 2500-byte file is
				// read as 1024, 1024 and 452 bytes.
				int read = is.read(buf);
				while (read != -1) {
					os.write(buf, 0, read);
					read = is.read(buf);
				}
				is.close();
				os.close();
				
				Ad defaultAd = new Ad();
				defaultAd.setContentType("image/jpg");
				defaultAd.setContent(os.toByteArray());
				adsConfig.setDefaultAd(defaultAd);
			}
			catch (Exception e) {
				android.util.Log.e(TAG, "Cannot load default ad", e);
			}
			adsConfig.setSyncPeriod(com.ixtetra.adslibrary.Configuration.SYNC_PERIOD_NEVER);
			
			// Set only after every step has run, so a throw before this line lets a later init
			// call try again.
			initialized = true;
		}
	}
}
