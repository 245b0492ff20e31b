/*
 * Keeps ads in one SQLite table, one row per ad, with expiry times in milliseconds. The shared
 * instance opens the database once and deletes expired rows when it is created. Reads keep only
 * rows whose expiration is not before now, so ads that expire later are hidden from reads but stay
 * in the table until another instance is built. AdView reads ids and full rows; the sync engine
 * reads remote ids to skip ads it already has and writes new ads in one transaction. Categories
 * are stored as one comma-joined text column.
 */
package com.ixtetra.adslibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdsStore {
	private static final String TAG = "AdsStore";
	/**
	 * Built on first use; later calls keep the instance made with the first context.
	 */
	private static AdsStore instance = null;
	private Context appContext;
	private SQLiteDatabase dbStore;
	private String dbName = "ads.db";
	private static final int DB_VERSION = 1;

	private static final String ADS_TABLE_NAME = "ads";
	private static final String ADS_ID_NAME = "id";
	private static final String ADS_CONTENT_NAME = "content";
	private static final String ADS_REMOTE_ID_NAME = "remote_id";
	private static final String ADS_CATEGORIES_NAME = "categories";
	private static final String ADS_LATITUDE_NAME = "latitude";
	private static final String ADS_LONGITUDE_NAME = "longitude";
	private static final String ADS_EXPIRATION_NAME = "expiration";
	private static final String ADS_LAST_UPDATE_NAME = "last_update";
	private static final String ADS_CONTENT_TYPE_NAME = "content_type";
	private static final String ADS_NUM_IMPRESSIONS_NAME = "num_impressions";
	private static final String ADS_LAST_IMPRESSION_NAME = "last_impression";
	private static final String ADS_WEIGHT_NAME = "weight";
	private static final String ADS_URL_NAME = "url";
	
	public static AdsStore getInstance(Context appContext) {
		if(instance == null) {
			instance = new AdsStore(appContext);
		}
		return instance;
	}
	
	/**
	 * Opens through the application context; getWritableDatabase creates the file and table when
	 * needed, so cleanup can run right away.
	 */
	public AdsStore(Context context) {
		//Open a connection to the DB
		DatabaseHelper dbHelper = new AdsStore.DatabaseHelper(context.getApplicationContext(), dbName);
		dbStore = dbHelper.getWritableDatabase();

		cleanup();
		
	}
	
	public void close() {
		this.dbStore.close();
	}
	
	/**
	 * Returns the local ids of unexpired ads, or an empty set, never null. Example: at now = 1000,
	 * an ad expiring at 1000 is included and one expiring at 999 is not. A HashSet does not keep
	 * id order.
	 */
	public Set<Long> getValidAdsId() {
		HashSet<Long> res = new HashSet<Long>();
		
		// Prepare query
		// Get only valid ads (expiration date >= System.currentTimeMillis)

		long now = System.currentTimeMillis();
		
		StringBuffer whereClause = new StringBuffer();
		// The clause holds only a column name and a number, so no selection arguments are needed.
		whereClause.append(ADS_EXPIRATION_NAME).append(">=").append(now);
		
		String [] projection = {ADS_ID_NAME};
		Cursor cursor = dbStore.query(ADS_TABLE_NAME, projection, whereClause.toString(),
				null, null, null, null);

		// Iterate over all valid ads getting the IDs
		try {
			if(cursor.moveToFirst()) {
				do {
					Long id = cursor.getLong(cursor.getColumnIndexOrThrow(ADS_ID_NAME));
					res.add(id);
				} while(cursor.moveToNext());
			}
			
		} finally {
			// Closed in finally, so an error while reading still releases the cursor.
			cursor.close();
		}

		return res;
	}
	
	/**
	 * Same filter as getValidAdsId but returns server ids; the sync engine uses them to skip ads
	 * it already holds.
	 */
	public Set<String> getValidAdsRemoteId() {
		HashSet<String> res = new HashSet<String>();
		
		// Prepare query
		// Get only valid ads (expiration date >= System.currentTimeMillis)

		long now = System.currentTimeMillis();
		
		StringBuffer whereClause = new StringBuffer();
		whereClause.append(ADS_EXPIRATION_NAME).append(">=").append(now);
		
		String [] projection = {ADS_REMOTE_ID_NAME};
		Cursor cursor = dbStore.query(ADS_TABLE_NAME, projection, whereClause.toString(),
				null, null, null, null);

		// Iterate over all valid ads getting the remote IDs
		try {
			if(cursor.moveToFirst()) {
				do {
					String remoteId = cursor.getString(cursor.getColumnIndexOrThrow(ADS_REMOTE_ID_NAME));
					res.add(remoteId);
				} while(cursor.moveToNext());
			}
			
		} finally {
			cursor.close();
		}

		return res;
	}
	
	/**
	 * Loads the full row for a local id, or returns null when no row matches; expiration is not
	 * checked here.
	 */
	public Ad getAd(long adId) {
		Ad ad = null;
		StringBuffer whereClause = new StringBuffer();
		whereClause.append(ADS_ID_NAME).append("=").append(adId);
		Cursor res = dbStore.query(ADS_TABLE_NAME, null, whereClause.toString(), null, null, null, null);
		try {
			// The early return still passes through finally, so the cursor is closed.
			if(!res.moveToFirst()) {
				return null;
			}
			
			long id = res.getLong(res.getColumnIndexOrThrow(ADS_ID_NAME));
			byte[] content = res.getBlob(res.getColumnIndexOrThrow(ADS_CONTENT_NAME));
			String categories = res.getString(res.getColumnIndexOrThrow(ADS_CATEGORIES_NAME));
			String latitude = res.getString(res.getColumnIndexOrThrow(ADS_LATITUDE_NAME));
			String longitude = res.getString(res.getColumnIndexOrThrow(ADS_LONGITUDE_NAME));
			Long expiration = res.getLong(res.getColumnIndexOrThrow(ADS_EXPIRATION_NAME));
			Long lastUpdate = res.getLong(res.getColumnIndexOrThrow(ADS_LAST_UPDATE_NAME));
			String contentType = res.getString(res.getColumnIndexOrThrow(ADS_CONTENT_TYPE_NAME));
			String remoteId = res.getString(res.getColumnIndexOrThrow(ADS_REMOTE_ID_NAME));
			int numImpressions = res.getInt(res.getColumnIndexOrThrow(ADS_NUM_IMPRESSIONS_NAME));
			long lastImpression = res.getLong(res.getColumnIndexOrThrow(ADS_LAST_IMPRESSION_NAME));
			int weight = res.getInt(res.getColumnIndexOrThrow(ADS_WEIGHT_NAME));
			String url = res.getString(res.getColumnIndexOrThrow(ADS_URL_NAME));
			
			ad = new Ad(id);
			ad.setContent(content);			
			ad.setExpiration(expiration);
			ad.setLatitude(latitude);
			ad.setLongitude(longitude);
			ad.setLastUpdate(lastUpdate);
			ad.setContentType(contentType);
			ad.setRemoteId(remoteId);
			ad.setNumImpressions(numImpressions);
			ad.setLastImpression(lastImpression);
			ad.setWeight(weight);
			ad.setUrl(url);
			
			// A null or empty categories column adds no categories.
			List<String> categoryList = unflattenCategories(categories);
			if(categoryList != null) {
				for(String category : categoryList) {
					ad.addCategory(category);
				}
			}
		} finally {
			res.close();
		}
		
		return ad;
	}
	
	/**
	 * Inserts every ad in one transaction and writes each new row id back into its Ad. Returns
	 * true if at least one insert succeeded. Example: with three ads where the second insert
	 * fails, two rows are committed, the method returns true, and the second Ad keeps its old id.
	 */
	public boolean addAds(List<Ad> ads) {
		boolean success = false;
		// One ContentValues is reused; every key is put again on each pass, so no value carries
		// over from the previous ad.
		ContentValues cv = new ContentValues();
		long rowId;
		
		// Start database transaction
		synchronized(dbStore) {
			dbStore.beginTransaction();

			for(Ad ad : ads) {

					cv.put(ADS_REMOTE_ID_NAME, ad.getRemoteId());
					cv.put(ADS_CONTENT_NAME, ad.getContent());
					cv.put(ADS_EXPIRATION_NAME, ad.getExpiration());
					cv.put(ADS_LATITUDE_NAME, ad.getLatitude());
					cv.put(ADS_LONGITUDE_NAME, ad.getLongitude());
					cv.put(ADS_CATEGORIES_NAME, flattenCategories(ad.getCategories()));
					cv.put(ADS_LAST_UPDATE_NAME, ad.getLastUpdate());
					cv.put(ADS_CONTENT_TYPE_NAME, ad.getContentType());
					cv.put(ADS_NUM_IMPRESSIONS_NAME, ad.getNumImpressions());
					cv.put(ADS_LAST_IMPRESSION_NAME, ad.getLastImpression());
					cv.put(ADS_WEIGHT_NAME, ad.getWeight());
					cv.put(ADS_URL_NAME, ad.getUrl());
					
					rowId = dbStore.insert(ADS_TABLE_NAME, null, cv);
					// insert returns -1 on failure, so only real rows update the id.
					if(rowId >= 0) {
						ad.setId(rowId);
						success = true;
					}
			}
			// Marked successful even after failed inserts, so the rows that were inserted are
			// committed.
			dbStore.setTransactionSuccessful();
			dbStore.endTransaction();
		}
		
		return success;
	}
	
	// Categories are kept as one comma-separated string; no categories -> null
	private String flattenCategories(List<String> categories) {
		if(categories == null || categories.isEmpty()) {
			return null;
		}
		StringBuilder res = new StringBuilder();
		for(String category : categories) {
			// A comma goes between entries, not before the first: a, b becomes "a,b". A category
			// that itself holds a comma comes back as two.
			if(res.length() > 0) {
				res.append(",");
			}
			res.append(category);
		}
		return res.toString();
	}
	
	/**
	 * Reverses flattenCategories: "a,b" gives a and b, and null or empty text gives null.
	 */
	private List<String> unflattenCategories(String categories) {
		if(categories == null || categories.length() == 0) {
			return null;
		}
		List<String> res = new ArrayList<String>();
		for(String category : categories.split(",")) {
			res.add(category);
		}
		return res;
	}

	/**
	 * Deletes rows with expiration strictly before now, the exact complement of the read filter.
	 */
	private void cleanup() {
		// Delete expired ads
		long now = System.currentTimeMillis();
		StringBuffer where = new StringBuffer();
		where.append(ADS_EXPIRATION_NAME).append("<").append(now);
		dbStore.delete(ADS_TABLE_NAME, where.toString(), null);
	}
	
	private class DatabaseHelper extends SQLiteOpenHelper
	{
	  public DatabaseHelper(Context context, String dbName)
	  {
	    super(context, dbName, null, DB_VERSION);
	  }
	  
	  /**
	   * id INTEGER PRIMARY KEY makes SQLite assign the row id on insert, which addAds reads back.
	   */
	  private String createAdsTableQuery() {
		  StringBuffer createQuery = new StringBuffer();
		  createQuery.append("CREATE TABLE IF NOT EXISTS ").append(ADS_TABLE_NAME).append("(")
	      .append(ADS_ID_NAME).append(" INTEGER PRIMARY KEY").append(",")
	      .append(ADS_CONTENT_NAME).append(" BLOB").append(",")
	      .append(ADS_REMOTE_ID_NAME).append(" TEXT").append(",")
		  .append(ADS_CATEGORIES_NAME).append(" TEXT").append(",")
		  .append(ADS_LATITUDE_NAME).append(" TEXT").append(",")
		  .append(ADS_LONGITUDE_NAME).append(" TEXT").append(",")
		  .append(ADS_URL_NAME).append(" TEXT").append(",")
		  .append(ADS_EXPIRATION_NAME).append(" INTEGER").append(",")
		  .append(ADS_LAST_UPDATE_NAME).append(" INTEGER").append(",")
		  .append(ADS_CONTENT_TYPE_NAME).append(" VARCHAR(32)").append(",")
		  .append(ADS_NUM_IMPRESSIONS_NAME).append(" INTEGER").append(",")
		  .append(ADS_LAST_IMPRESSION_NAME).append(" INTEGER").append(",")
		  .append(ADS_WEIGHT_NAME).append(" INTEGER").append(");");

		  return createQuery.toString();
	  }

	  @Override
	  public void onCreate(SQLiteDatabase db) {
		  db.execSQL(createAdsTableQuery());
	  }

	  @Override
	  public void onOpen(SQLiteDatabase db) {
		  // Runs the same statement on every open; IF NOT EXISTS makes it do nothing when the
		  // table is already there.
		  db.execSQL(createAdsTableQuery());
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	  {
	  }
	}
}
