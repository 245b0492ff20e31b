package com.ixtetra.feedslibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtetra.utils.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the feeds, of the image URLs found in each feed and of the local copies of
 * downloaded images (shared with ImagesCache). Feed cursors are ordered newest first.
 */
public class FeedsDB {

	private static final String TAG = "FeedsDB";
	private static final String DB_NAME = "feeds.db";
	private static final int DB_VERSION = 1;

	private static final String FEEDS = "feeds";
	private static final String IMAGES = "feed_images";
	private static final String CACHED_IMAGES = "cached_images";
	private static final String ORDER = "date DESC, _id DESC";

	private static FeedsDB instance = null;

	private OpenHelper helper;
	private FeedsDBListener listener;
	/**
	 * Changes made inside the open write transaction, reported once it commits. Only the thread
	 * that holds the transaction fills them.
	 */
	private List<Long> added = new ArrayList<Long>();
	private List<Long> updated = new ArrayList<Long>();
	private List<Long> deleted = new ArrayList<Long>();
	private boolean writeSuccessful;

	private FeedsDB(Context context) {
		helper = new OpenHelper(context);
	}

	public static synchronized FeedsDB getInstance(Context context) {
		if (instance == null) {
			instance = new FeedsDB(context.getApplicationContext());
		}
		return instance;
	}

	public void setListener(FeedsDBListener listener) {
		this.listener = listener;
	}

	/** Removes the listener, unless another one has been set since. */
	public void unsetListener(FeedsDBListener listener) {
		if (this.listener == listener) {
			this.listener = null;
		}
	}

	public Cursor getAllFeeds() {
		return helper.getReadableDatabase().query(FEEDS, null, null, null, null, null, ORDER);
	}

	public Cursor getFeeds(String category) {
		return helper.getReadableDatabase().query(FEEDS, null, "category = ?", new String[] { category }, null, null, ORDER);
	}

	public Cursor getFeedsFilteringBySourceIds(List<String> sourceIds) {
		StringBuilder selection = new StringBuilder("source_id IN (");
		for (int i = 0; i < sourceIds.size(); i++) {
			selection.append(i == 0 ? "?" : ",?");
		}
		selection.append(")");
		return helper.getReadableDatabase().query(FEEDS, null, selection.toString(),
				sourceIds.toArray(new String[sourceIds.size()]), null, null, ORDER);
	}

	public FeedDescriptor getFeedById(long id) {
		return readSingleFeed("_id = ?", String.valueOf(id));
	}

	public FeedDescriptor getFeedByUrl(String url) {
		if (url == null) {
			return null;
		}
		return readSingleFeed("content_url = ?", url);
	}

	/**
	 * Returns the image URLs found in the feed, in page order, as a new list the caller may change.
	 */
	public List<String> getImages(long itemId) {
		List<String> res = new ArrayList<String>();
		Cursor c = helper.getReadableDatabase().query(IMAGES, new String[] { "url" }, "feed_id = ?",
				new String[] { String.valueOf(itemId) }, null, null, "_id");
		try {
			while (c.moveToNext()) {
				res.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return res;
	}

	/**
	 * Returns the local copy of the image at url, or null when there is none or its file is gone.
	 */
	public String getCachedImagePath(String url) {
		String path = null;
		Cursor c = helper.getReadableDatabase().query(CACHED_IMAGES, new String[] { "path" }, "url = ?",
				new String[] { url }, null, null, null);
		try {
			if (c.moveToFirst()) {
				path = c.getString(0);
			}
		} finally {
			c.close();
		}
		if (path != null && !new File(path).exists()) {
			path = null;
		}
		return path;
	}

	void setCachedImagePath(String url, String path) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("path", path);
		helper.getWritableDatabase().insertWithOnConflict(CACHED_IMAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Opens a write transaction on the calling thread; close it with endWrite in a finally block.
	 * addFeed, updateFeed and trimFeeds are called between the two.
	 */
	public void beginWrite() {
		helper.getWritableDatabase().beginTransaction();
		writeSuccessful = false;
		added.clear();
		updated.clear();
		deleted.clear();
	}

	public void setWriteSuccessful() {
		helper.getWritableDatabase().setTransactionSuccessful();
		writeSuccessful = true;
	}

	/**
	 * Commits the transaction if setWriteSuccessful was called, else rolls it back. After a commit
	 * the listener hears of each change, then of the closed transaction.
	 */
	public void endWrite() {
		helper.getWritableDatabase().endTransaction();
		List<Long> a = new ArrayList<Long>(added);
		List<Long> u = new ArrayList<Long>(updated);
		List<Long> d = new ArrayList<Long>(deleted);
		added.clear();
		updated.clear();
		deleted.clear();
		FeedsDBListener l = listener;
		if (writeSuccessful && l != null) {
			for (Long id : a) {
				l.feedAdded(id);
			}
			for (Long id : u) {
				l.feedUpdated(id);
			}
			for (Long id : d) {
				l.feedDeleted(id);
			}
			l.transactionClosed(a, u, d);
		}
	}

	/**
	 * Stores a new feed from the given source with the image URLs of its page, and returns its id.
	 */
	public long addFeed(FeedDescriptor feed, String sourceId, List<String> images) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = toValues(feed);
		values.put("source_id", sourceId);
		long id = db.insertOrThrow(FEEDS, null, values);
		feed.setId(id);
		storeImages(db, id, images);
		added.add(id);
		return id;
	}

	/**
	 * Rewrites the feed with feed's id, keeping the source it came from, and replaces its image URLs.
	 */
	public void updateFeed(FeedDescriptor feed, List<String> images) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String[] args = new String[] { String.valueOf(feed.getId()) };
		db.update(FEEDS, toValues(feed), "_id = ?", args);
		db.delete(IMAGES, "feed_id = ?", args);
		storeImages(db, feed.getId(), images);
		updated.add(feed.getId());
	}

	/**
	 * Deletes the feeds of the source beyond the newest keep ones, with their files, and returns
	 * how many went.
	 */
	public int trimFeeds(String sourceId, int keep) {
		SQLiteDatabase db = helper.getWritableDatabase();
		List<Long> ids = new ArrayList<Long>();
		List<String> files = new ArrayList<String>();
		Cursor c = db.query(FEEDS, new String[] { "_id", "content_path", "local_thumbnail_path" }, "source_id = ?",
				new String[] { sourceId }, null, null, ORDER);
		try {
			if (c.moveToPosition(keep)) {
				do {
					ids.add(c.getLong(0));
					files.add(c.getString(1));
					files.add(c.getString(2));
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}
		for (Long id : ids) {
			String[] args = new String[] { String.valueOf(id) };
			db.delete(IMAGES, "feed_id = ?", args);
			db.delete(FEEDS, "_id = ?", args);
			deleted.add(id);
		}
		for (String file : files) {
			if (file != null) {
				new File(file).delete();
			}
		}
		if (ids.size() > 0 && Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, "Deleted " + ids.size() + " old feeds of " + sourceId);
		}
		return ids.size();
	}

	private void storeImages(SQLiteDatabase db, long feedId, List<String> images) {
		if (images == null) {
			return;
		}
		for (String url : images) {
			ContentValues values = new ContentValues();
			values.put("feed_id", feedId);
			values.put("url", url);
			db.insert(IMAGES, null, values);
		}
	}

	private ContentValues toValues(FeedDescriptor feed) {
		ContentValues values = new ContentValues();
		values.put("title", feed.getTitle());
		values.put("date", feed.getDate() != null ? feed.getDate().getTime() : 0);
		values.put("category", feed.getCategory());
		values.put("orig_category", feed.getOrigCategory());
		values.put("content_url", feed.getContentUrl());
		values.put("content_path", feed.getContentLocalPath());
		values.put("remote_thumbnail_url", feed.getThumbnailRemoteUrl());
		values.put("local_thumbnail_path", feed.getThumbnailLocalPath());
		values.put("current_thumbnail_url", feed.getCurrentThumbnailRemoteUrl());
		return values;
	}

	private FeedDescriptor readSingleFeed(String selection, String arg) {
		FeedDescriptor res = null;
		Cursor c = helper.getReadableDatabase().query(FEEDS, null, selection, new String[] { arg }, null, null, null);
		try {
			if (c.moveToFirst()) {
				res = FeedsAdapter.readFeedDescriptor(c);
			}
		} finally {
			c.close();
		}
		return res;
	}

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + FEEDS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, date INTEGER,"
					+ " category TEXT, orig_category TEXT, content_url TEXT UNIQUE, content_path TEXT,"
					+ " remote_thumbnail_url TEXT, local_thumbnail_path TEXT, current_thumbnail_url TEXT,"
					+ " source_id TEXT)");
			db.execSQL("CREATE TABLE " + IMAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, feed_id INTEGER NOT NULL,"
					+ " url TEXT NOT NULL)");
			db.execSQL("CREATE INDEX feed_images_feed ON " + IMAGES + " (feed_id)");
			db.execSQL("CREATE TABLE " + CACHED_IMAGES + " (url TEXT PRIMARY KEY, path TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The stored feeds are a cache of the sources, so an old schema is dropped and the
			// next refresh fills the new one.
			db.execSQL("DROP TABLE IF EXISTS " + FEEDS);
			db.execSQL("DROP TABLE IF EXISTS " + IMAGES);
			db.execSQL("DROP TABLE IF EXISTS " + CACHED_IMAGES);
			onCreate(db);
		}
	}
}
