/*
 * Shows stored feed entries as list rows. getView moves the shared cursor to the requested row,
 * turns that row into a FeedDescriptor with readFeedDescriptor, and fills an inflated or recycled
 * row view with the title, date and thumbnail. The thumbnail comes, in this order, from a
 * per-adapter cache of decoded bitmaps keyed by local file path, from decoding that file, from the
 * feed's original category, and finally from a generic icon. The feed passed to setSelectedFeed is
 * highlighted by id. The Configuration singleton decides whether the thumbnail column is shown at
 * all.
 */
package com.ixtetra.feedslibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtetra.utils.log.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

public class FeedsAdapter extends CursorAdapter {

	private static final String TAG = "FeedsAdapter";
	private Context context;
	/**
	 * Decoded and possibly scaled thumbnails keyed by local path. Entries are only added, never
	 * removed, so each file is decoded once for the adapter's life.
	 */
	private HashMap<String, Bitmap> imagesMap = new HashMap<String, Bitmap>();
	private FeedDescriptor selectedFeed;
	/**
	 * WHITE also means "not read yet": getView replaces it with the theme's background color on
	 * first use.
	 */
	private int backgroundColor = Color.WHITE;

	public FeedsAdapter(Context context, Cursor c) {
		super(context, c);
		// The application context is kept, so inflation, resource lookups and Configuration calls
		// do not depend on the caller's lifetime.
		this.context = context.getApplicationContext();
	}

	public FeedsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.context = context.getApplicationContext();
	}

	public FeedsAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		this.context = context.getApplicationContext();
	}

	public void setSelectedFeed(FeedDescriptor feed) {
		this.selectedFeed = feed;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	/**
	 * Reads the cursor's current row by column name, so the caller must position the cursor first.
	 * getColumnIndexOrThrow throws IllegalArgumentException when a column is missing. The date
	 * column holds epoch milliseconds, which are wrapped in a Date.
	 */
	public static FeedDescriptor readFeedDescriptor(Cursor cursor) {
		if (cursor.isClosed()) {
			throw new IllegalStateException("Cursor is closed");
		}

		String title = cursor.getString(cursor
				.getColumnIndexOrThrow("title"));

		long dateValue = cursor.getLong(cursor
				.getColumnIndexOrThrow("date"));

		Date date = new Date(dateValue);

		String category = cursor.getString(cursor
				.getColumnIndexOrThrow("category"));
		
		String origCategory = cursor.getString(cursor
				.getColumnIndexOrThrow("orig_category"));
		
		String url = cursor.getString(cursor
				.getColumnIndexOrThrow("content_url"));

		String path = cursor.getString(cursor
				.getColumnIndexOrThrow("content_path"));

		long id = cursor.getLong(cursor
				.getColumnIndexOrThrow("_id"));

		String thumbRemoteUrl = cursor.getString(cursor
				.getColumnIndexOrThrow("remote_thumbnail_url"));

		String thumbLocalPath = cursor.getString(cursor
				.getColumnIndexOrThrow("local_thumbnail_path"));
		
		String currentRemoteUrl = cursor.getString(cursor
				.getColumnIndexOrThrow("current_thumbnail_url"));		

		FeedDescriptor res = new FeedDescriptor(title, null, category, url, date);
		res.setOrigCategory(origCategory);
		res.setContentLocalPath(path);
		res.setThumbnailRemoteUrl(thumbRemoteUrl);
		res.setThumbnailLocalPath(thumbLocalPath);
		res.setCurrentThumbnailRemoteUrl(currentRemoteUrl);
		res.setId(id);
		return res;
	}

	@Override
	public Object getItem(int idx) {
		Cursor cursor = this.getCursor();
		// moveToPosition fails for an index out of range, and null is then returned; in either
		// case the shared cursor's position changes.
		boolean moved = cursor.moveToPosition(idx);
		return (moved) ? (readFeedDescriptor(cursor)) : (null);
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}

	@Override
	public View getView(int idx, View convertView, ViewGroup viewParent) {
		View view;
		// A recycled row is reused as it is, so every field it shows is set again below.
		if (convertView == null) {
			view = View.inflate(context, R.layout.view_feed_item, null);
		} else {
			view = convertView;
		}

		ImageView imageView = (ImageView) view.findViewById(R.id.feed_thumbnail);
		TextView titleView = (TextView) view.findViewById(R.id.feed_title);
		TextView dateView = (TextView) view.findViewById(R.id.feed_date);
		View imageViewContainer = view.findViewById(R.id.feed_thumbnail_container);
		
		Cursor cursor = this.getCursor();
		boolean moved = cursor.moveToPosition(idx);
				
		if (moved) {

			FeedDescriptor feed = readFeedDescriptor(cursor);

			String title = feed.getTitle();
			Date date = feed.getDate();

			String printableDate = DateFormat.getInstance().format(date);

			// Rows are matched by id rather than by object identity, because each call builds a
			// fresh FeedDescriptor.
			if(selectedFeed != null && selectedFeed.getId() == feed.getId()) {
				titleView.setBackgroundColor(Color.BLUE);
			} else {
				// If the theme color is itself white, the lookup repeats on every row and gives
				// the same color each time.
				if(backgroundColor == Color.WHITE) {
					// Read the theme's background color once
		            TypedArray a = context.getTheme().obtainStyledAttributes(
		                new int[] { android.R.attr.colorBackground });
		            // The second argument is the color returned when the theme lacks the
		            // attribute.
		            backgroundColor = a.getColor(0, 0x00FF00FF);
		            a.recycle();
				}
				titleView.setBackgroundColor(backgroundColor);
				view.setBackgroundColor(backgroundColor);
			}
			titleView.setText(title);
			dateView.setText(printableDate);
					
			Configuration config = Configuration.getInstance(context);
			if(config.getShowThumbInNewsList()) {				
				imageViewContainer.setVisibility(View.VISIBLE);
				
				// Set News Thumbnail
				
				String thumbLocalPath = feed.getThumbnailLocalPath();

				// A null path finds nothing here, because a bitmap is only stored under a non-null
				// path.
				Bitmap cachedImage = imagesMap.get(thumbLocalPath);

				if (cachedImage != null) {
					imageView.setImageBitmap(cachedImage);
				} else {
					boolean realImage = false;
					if (thumbLocalPath != null) {
						try {
							// Any failure while decoding or scaling, including running out of
							// memory, is caught below and falls through to the category and
							// generic thumbnails. A failed path is not cached, so it is tried
							// again on the next bind.
							Bitmap b = BitmapFactory.decodeFile(thumbLocalPath);
							if (b != null) {

								int origWidth = b.getWidth();
								int origHeight = b.getHeight();

								int h = context.getResources().getDimensionPixelSize(R.dimen.feed_thumb_height);
								int w = context.getResources().getDimensionPixelSize(R.dimen.feed_thumb_width);								

								// Only images that exceed the target by more than 16 pixels in
								// both dimensions are scaled; all others are shown and cached as
								// decoded.
								if (origWidth > w + 16 && origHeight > h + 16) {
									if (Log.isLoggable(Log.DEBUG)) {
										Log.debug(TAG,
												"Resizing image before showing it "
														+ origWidth + ","
														+ origHeight);
									}
									float scaleX = (float) w / (float) origWidth;
									float scaleY = (float) h / (float) origHeight;

									// The larger ratio makes the result cover both target
									// dimensions. For example, a 400x300 image with a 100x100
									// target gives scaleX 0.25 and scaleY 0.333, so scale is 0.333
									// and the image becomes 134x101.
									float scale = scaleX > scaleY ? scaleX
											: scaleY;

									// We do not need to upscale an image that is smaller than our requirements to fit the cell
									if (scale > 1) {
										scale = 1;
									}
									// Adding 1 after truncation keeps each dimension from falling
									// one pixel short of the target.
									int newHeight = ((int) (origHeight * scale)) + 1;
									int newWidth = ((int) (origWidth * scale)) + 1;
									
									Bitmap sb = Bitmap.createScaledBitmap(
											b, newWidth, newHeight, false);

									// The original is recycled only after the scaled copy exists,
									// which frees its pixels at once; only the scaled bitmap goes
									// into the cache.
									b.recycle();
									b = sb;
								}
								imageView.setImageBitmap(b);
								realImage = true;

								imagesMap.put(thumbLocalPath, b);
							}
						} catch (Throwable e) {
							Log.error(TAG, "Cannot load bitmap", e);
						}
					}

					// Try to see if there is a category for this feed
					if (!realImage) {
						realImage = matchThumbnailForCategory(feed.getOrigCategory(), imageView);
					}
					
					// Default thumbnail
					if (!realImage) {
						imageView.setImageResource(CategoryInfo.getGenericThumbIconResId());
					}				
				}				
			} else {
				imageViewContainer.setVisibility(View.GONE);
			}
		}
		return view;
	}
	
	/**
	 * When CategoryInfo knows the category, sets that category's default thumbnail and returns
	 * true; otherwise leaves the image untouched and returns false.
	 */
	boolean matchThumbnailForCategory(String origCategory, ImageView imageView) {
			boolean res = false;
			CategoryInfo categoryInfo = CategoryInfo.getCategoryInfo(origCategory);
			if(categoryInfo != null) {
				imageView.setImageResource(categoryInfo.getDefaultThumbnailResourceId());
				res = true;
			}
			return res;
	}
}
