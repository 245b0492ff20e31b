package com.ixtetra.feedslibrary;

import android.content.Context;

/**
 * Local copies of the images the gallery downloaded, keyed by their URL. They are kept in FeedsDB,
 * so FeedsDB.getCachedImagePath finds them too.
 */
public class ImagesCache {

	private static ImagesCache instance = null;
	private Context appContext;

	private ImagesCache(Context appContext) {
		this.appContext = appContext;
	}

	public static synchronized ImagesCache getInstance(Context context) {
		if (instance == null) {
			instance = new ImagesCache(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns the local copy of url, or null when there is none or its file has been removed.
	 */
	public String getEntry(String url) {
		return FeedsDB.getInstance(appContext).getCachedImagePath(url);
	}

	public void addEntry(String url, String path) {
		FeedsDB.getInstance(appContext).setCachedImagePath(url, path);
	}
}
