/*
 * openFile takes the URI's last path segment and opens it only when it equals Log's current log
 * file name or its backup name. Any other name, or no configured log file, throws
 * FileNotFoundException. Every other operation does nothing: query and insert return null, delete
 * and update report zero rows, and getType always answers text/plain.
 */
package com.ixtetra.utils.log;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * Serves the log file and its backup read-only, so that a mail app can attach them. Its authority
 * is the app's package name followed by ".logprovider".
 */
public class LogProvider extends ContentProvider {
	
	public static String getContentUri(Context context) {
		// The trailing slash lets a log file name be appended directly to form a URI that openFile
		// accepts.
		return "content://" + context.getPackageName() + ".logprovider/";
	}
	
	@Override
	public boolean onCreate() {
		return true;
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String name = uri.getLastPathSegment();
		if (name == null || Log.getLogFile() == null
				|| !(name.equals(Log.getLogFile()) || name.equals(Log.getBackupLogFile()))) {
			throw new FileNotFoundException("Not a log file: " + uri);
		}
		// Always opened read-only, whatever mode the caller asked for.
		return ParcelFileDescriptor.open(Log.getFile(name), ParcelFileDescriptor.MODE_READ_ONLY);
	}
	
	@Override
	public String getType(Uri uri) {
		return "text/plain";
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
