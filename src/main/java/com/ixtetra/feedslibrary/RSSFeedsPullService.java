/*
 * Handles each pull on the IntentService worker thread in three stages: fetch the document, parse
 * it into Item objects, then store them. Each stage runs only when the one before produced its
 * result, so the reported status is that of the first stage to fail. The store pass matches each
 * item to the feed already held for its link, writes the page file and fetches the thumbnail
 * outside any transaction. It then applies all adds, updates and the per-source trim in one
 * FeedsDB write transaction.
 */
package com.ixtetra.feedslibrary;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.network.NetworkRequestHandler;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pulls the RSS 2.0 document at the DataSourceUri extra and stores its items in FeedsDB: a new
 * feed for each unknown link, an update for a known one whose data changed. Each item's HTML is
 * saved to a local file and its thumbnail downloaded. The start and the end of the pull are
 * broadcast locally with action STATUS_ACTION; the end carries the status (0 on success), the
 * numbers of new and updated feeds and the PullTriggerType extra it was given.
 */
public class RSSFeedsPullService extends IntentService {

	private static final String TAG = "RSSFeedsPullService";

	public static final String STATUS_ACTION = "com.ixtetra.feedslibrary.REFRESH_STATUS";
	public static final String EXTRA_EVENT_TYPE = "FeedsUpdaterNotificationEventType";
	public static final String EXTRA_STATUS = "FeedsUpdaterRefreshStatus";
	public static final String EXTRA_NUM_NEW = "FeedsUpdaterNotificationNumNew";
	public static final String EXTRA_NUM_UPD = "FeedsUpdaterNotificationNumUpd";
	public static final String EXTRA_TRIGGER_TYPE = "FeedsUpdaterNotificationTriggerType";

	public static final int EVENT_STARTED = 0;
	public static final int EVENT_ENDED = 1;

	/**
	 * These are the values of EXTRA_STATUS in the ended broadcast; only one applies per pull,
	 * since a failed stage stops the ones after it.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_NO_SOURCE = 1;
	public static final int STATUS_NETWORK_ERROR = 2;
	public static final int STATUS_PARSE_ERROR = 3;
	public static final int STATUS_STORAGE_ERROR = 4;

	/**
	 * Older feeds of a source beyond this many are deleted after each pull.
	 */
	private static final int MAX_FEEDS_PER_SOURCE = 100;

	private static final String NS_CONTENT = "http://purl.org/rss/1.0/modules/content/";
	private static final String NS_MEDIA = "http://search.yahoo.com/mrss/";
	/**
	 * Group 1 is the src value of an img tag, in single or double quotes, with case ignored; for
	 * <IMG alt="x" SRC='/p.jpg'> it is /p.jpg.
	 */
	private static final Pattern IMG_SRC = Pattern.compile("<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']",
			Pattern.CASE_INSENSITIVE);
	/**
	 * The formats are tried in this order; "Tue, 3 Jun 2008 11:05:30 +0200" fits the first, while
	 * a date without seconds fits only the third.
	 */
	private static final String[] DATE_FORMATS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm Z",
	};

	private NetworkRequestHandler requestHandler = new NetworkRequestHandler();

	public RSSFeedsPullService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String sourceUri = intent.getStringExtra("DataSourceUri");
		int triggerType = intent.getIntExtra("PullTriggerType", 0);

		// This is sent before the source check, so every intent gets both a started and an ended
		// broadcast, even one with no source.
		Intent started = new Intent(STATUS_ACTION);
		started.putExtra(EXTRA_EVENT_TYPE, EVENT_STARTED);
		started.putExtra(EXTRA_TRIGGER_TYPE, triggerType);
		LocalBroadcastManager.getInstance(this).sendBroadcast(started);

		int status = STATUS_OK;
		// The counts stay {0, 0} unless store returns, so any failure reports zero new and zero
		// updated feeds.
		int[] counts = new int[2];
		if (sourceUri == null) {
			Log.error(TAG, "No news source URI");
			status = STATUS_NO_SOURCE;
		} else {
			byte[] doc = null;
			try {
				doc = requestHandler.performRawRequest(sourceUri);
			} catch (Exception e) {
				Log.error(TAG, "Cannot fetch " + sourceUri, e);
				status = STATUS_NETWORK_ERROR;
			}
			List<Item> items = null;
			if (doc != null) {
				try {
					items = parse(doc);
				} catch (Exception e) {
					Log.error(TAG, "Cannot parse " + sourceUri, e);
					status = STATUS_PARSE_ERROR;
				}
			}
			if (items != null) {
				try {
					counts = store(sourceUri, items);
				} catch (Exception e) {
					Log.error(TAG, "Cannot store the feeds of " + sourceUri, e);
					status = STATUS_STORAGE_ERROR;
				}
			}
		}

		if (Log.isLoggable(Log.DEBUG)) {
			Log.debug(TAG, "Pull of " + sourceUri + " ended, status " + status + ", new " + counts[0] + ", updated "
					+ counts[1]);
		}
		Intent ended = new Intent(STATUS_ACTION);
		ended.putExtra(EXTRA_EVENT_TYPE, EVENT_ENDED);
		ended.putExtra(EXTRA_STATUS, status);
		ended.putExtra(EXTRA_NUM_NEW, counts[0]);
		ended.putExtra(EXTRA_NUM_UPD, counts[1]);
		ended.putExtra(EXTRA_TRIGGER_TYPE, triggerType);
		LocalBroadcastManager.getInstance(this).sendBroadcast(ended);
	}

	/**
	 * Saves the items' files, then writes the feeds in one transaction. Returns the numbers of
	 * new and updated feeds.
	 */
	private int[] store(String sourceUri, List<Item> items) throws IOException {
		FeedsDB db = FeedsDB.getInstance(this);
		File dir = new File(getFilesDir(), "news");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}

		List<FeedDescriptor> newFeeds = new ArrayList<FeedDescriptor>();
		List<FeedDescriptor> changedFeeds = new ArrayList<FeedDescriptor>();
		List<List<String>> newImages = new ArrayList<List<String>>();
		List<List<String>> changedImages = new ArrayList<List<String>>();
		Set<String> seen = new HashSet<String>();

		// Downloads and file writes happen before the transaction, so readers of the DB are not
		// held up by the network.
		for (Item item : items) {
			// Items with no link are dropped, and a link repeated within one document is handled
			// only the first time it appears.
			if (item.link == null || !seen.add(item.link)) {
				continue;
			}
			FeedDescriptor old = db.getFeedByUrl(item.link);
			String html = item.content != null ? item.content : (item.description != null ? item.description : "");
			List<String> images = findImages(html, item.link);
			String thumbUrl = item.thumbnailUrl != null ? resolve(item.link, item.thumbnailUrl)
					: (images.isEmpty() ? null : images.get(0));

			Date date = parseDate(item.pubDate);
			// Keeping the stored date of a known feed stops a missing or unreadable pubDate from
			// marking it changed on every pull; a new feed gets the pull time instead.
			if (date == null) {
				date = old != null ? old.getDate() : new Date();
			}
			CategoryInfo info = CategoryInfo.getCategoryInfo(item.category);
			// A known category is stored under its canonical name, so " giovanili " becomes
			// Giovanili; unknown text is kept as written, and the raw text goes to origCategory.
			String category = info != null ? info.getName() : item.category;

			FeedDescriptor feed = new FeedDescriptor(item.title, html, category, item.link, date);
			feed.setOrigCategory(item.category);
			String name = fileName(item.link);
			File contentFile = new File(dir, name + ".html");
			// The page holds both the title and the body, so a change to either rewrites the file
			// and counts as a change.
			boolean contentChanged = writeIfChanged(contentFile, page(feed));
			feed.setContentLocalPath(contentFile.getAbsolutePath());

			feed.setThumbnailRemoteUrl(thumbUrl);
			if (thumbUrl != null) {
				// The old thumbnail file is reused only when the remote URL is unchanged and the
				// file still exists. Otherwise the thumbnail is downloaded again over name.thumb,
				// and a failed download leaves the local path and the current URL null.
				if (old != null && thumbUrl.equals(old.getCurrentThumbnailRemoteUrl())
						&& old.getThumbnailLocalPath() != null && new File(old.getThumbnailLocalPath()).exists()) {
					feed.setThumbnailLocalPath(old.getThumbnailLocalPath());
					feed.setCurrentThumbnailRemoteUrl(thumbUrl);
				} else if (download(thumbUrl, new File(dir, name + ".thumb"))) {
					feed.setThumbnailLocalPath(new File(dir, name + ".thumb").getAbsolutePath());
					feed.setCurrentThumbnailRemoteUrl(thumbUrl);
				}
			}

			if (old == null) {
				newFeeds.add(feed);
				newImages.add(images);
			} else if (contentChanged || !sameData(old, feed) || !images.equals(db.getImages(old.getId()))) {
				feed.setId(old.getId());
				changedFeeds.add(feed);
				changedImages.add(images);
			}
		}

		// An exception here skips setWriteSuccessful, so endWrite rolls back every write of the
		// pull and onHandleIntent reports STATUS_STORAGE_ERROR; the files written above remain on
		// disk.
		db.beginWrite();
		try {
			for (int i = 0; i < newFeeds.size(); i++) {
				db.addFeed(newFeeds.get(i), sourceUri, newImages.get(i));
			}
			for (int i = 0; i < changedFeeds.size(); i++) {
				db.updateFeed(changedFeeds.get(i), changedImages.get(i));
			}
			// Trimming after the adds counts the new feeds toward the limit, so a new feed dated
			// older than the source's newest 100 is deleted in the same transaction yet still
			// counted as new.
			db.trimFeeds(sourceUri, MAX_FEEDS_PER_SOURCE);
			db.setWriteSuccessful();
		} finally {
			db.endWrite();
		}
		return new int[] { newFeeds.size(), changedFeeds.size() };
	}

	/**
	 * Reads the items of an RSS 2.0 document. A document whose root is not rss is an error.
	 */
	private List<Item> parse(byte[] doc) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		// With namespaces on, content:encoded and the media elements are recognised by namespace
		// URI, whatever prefix the document uses.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new ByteArrayInputStream(doc), null);

		List<Item> items = new ArrayList<Item>();
		Item item = null;
		int event = parser.nextTag();
		if (!"rss".equals(parser.getName())) {
			throw new XmlPullParserException("Not an RSS document: " + parser.getName());
		}
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();
			String ns = parser.getNamespace();
			if (event == XmlPullParser.START_TAG) {
				// Outside an item only the item start tag is looked for, so the channel's own
				// title, link and other elements are ignored.
				if (item == null) {
					if (name.equals("item") && ns.length() == 0) {
						item = new Item();
					}
				} else if (ns.length() == 0) {
					if (name.equals("title")) {
						// nextText reads up to the closing tag; title and link are trimmed here,
						// while pubDate is trimmed later by parseDate.
						item.title = parser.nextText().trim();
					} else if (name.equals("link")) {
						item.link = parser.nextText().trim();
					} else if (name.equals("description")) {
						item.description = parser.nextText();
					} else if (name.equals("pubDate")) {
						item.pubDate = parser.nextText();
					} else if (name.equals("category")) {
						String category = parser.nextText().trim();
						if (item.category == null && category.length() > 0) {
							item.category = category;
						}
					} else if (name.equals("enclosure")) {
						if (isImage(parser.getAttributeValue(null, "type"), null)) {
							item.setThumbnail(parser.getAttributeValue(null, "url"));
						}
					}
				} else if (ns.equals(NS_CONTENT) && name.equals("encoded")) {
					item.content = parser.nextText();
				} else if (ns.equals(NS_MEDIA)) {
					// Any media:thumbnail qualifies, but media:content counts only when its type
					// or its medium names an image.
					if (name.equals("thumbnail")
							|| (name.equals("content") && isImage(parser.getAttributeValue(null, "type"),
									parser.getAttributeValue(null, "medium")))) {
						item.setThumbnail(parser.getAttributeValue(null, "url"));
					}
				}
			} else if (event == XmlPullParser.END_TAG && item != null && name.equals("item") && ns.length() == 0) {
				items.add(item);
				item = null;
			}
		}
		return items;
	}

	private static boolean isImage(String type, String medium) {
		return (type != null && type.startsWith("image/")) || "image".equals(medium);
	}

	/**
	 * Returns the absolute http(s) URLs of the img elements of html, first occurrence only.
	 */
	private static List<String> findImages(String html, String baseUrl) {
		List<String> res = new ArrayList<String>();
		Matcher m = IMG_SRC.matcher(html);
		while (m.find()) {
			// The src comes from raw HTML, so &amp; is turned back into & before it is resolved
			// against the feed link; a repeated URL keeps its first position.
			String url = resolve(baseUrl, m.group(1).replace("&amp;", "&").trim());
			if (url != null && !res.contains(url)) {
				res.add(url);
			}
		}
		return res;
	}

	/**
	 * Resolves url against base; null when the result is not an http(s) URL.
	 */
	private static String resolve(String base, String url) {
		try {
			URL u = base != null ? new URL(new URL(base), url) : new URL(url);
			String protocol = u.getProtocol();
			return protocol.equals("http") || protocol.equals("https") ? u.toString() : null;
		} catch (IOException e) {
			return null;
		}
	}

	private static Date parseDate(String value) {
		if (value == null) {
			return null;
		}
		for (String format : DATE_FORMATS) {
			try {
				// Returns the result of the first format that parses; Locale.US keeps the day and
				// month names English whatever the device language.
				return new SimpleDateFormat(format, Locale.US).parse(value.trim());
			} catch (ParseException e) {
				// try the next format
			}
		}
		Log.error(TAG, "Unknown date format " + value);
		return null;
	}

	private static boolean sameData(FeedDescriptor a, FeedDescriptor b) {
		// Compares the fields FeedsDB stores, except the link (already matched by the lookup) and
		// the source. The description is left out because it is not stored and lives in the page
		// file.
		return same(a.getTitle(), b.getTitle()) && a.getDate().equals(b.getDate())
				&& same(a.getCategory(), b.getCategory()) && same(a.getOrigCategory(), b.getOrigCategory())
				&& same(a.getContentLocalPath(), b.getContentLocalPath())
				&& same(a.getThumbnailRemoteUrl(), b.getThumbnailRemoteUrl())
				&& same(a.getThumbnailLocalPath(), b.getThumbnailLocalPath())
				&& same(a.getCurrentThumbnailRemoteUrl(), b.getCurrentThumbnailRemoteUrl());
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The page saved for a feed: its title and HTML, with the link as base for relative URLs.
	 */
	private static String page(FeedDescriptor feed) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"/><base href=\"" + escape(feed.getContentUrl())
				+ "\"/></head>\n<body><h2>" + escape(feed.getTitle() != null ? feed.getTitle() : "") + "</h2>\n"
				+ feed.getDescription() + "\n</body></html>\n";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Writes text to file unless the file already holds it; returns whether it wrote.
	 */
	private static boolean writeIfChanged(File file, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		// The length check avoids reading a file that cannot match; a missing file has length 0
		// and is simply written.
		if (file.length() == bytes.length) {
			byte[] current = new byte[bytes.length];
			FileInputStream in = new FileInputStream(file);
			try {
				int read = 0;
				// read may return fewer bytes than asked, so it loops until the buffer is full or
				// the stream ends; a short file leaves zeros behind and fails the comparison.
				while (read < current.length) {
					int n = in.read(current, read, current.length - read);
					if (n < 0) {
						break;
					}
					read += n;
				}
			} finally {
				in.close();
			}
			if (Arrays.equals(bytes, current)) {
				return false;
			}
		}
		writeFile(file, bytes);
		return true;
	}

	private static void writeFile(File file, byte[] bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	private boolean download(String url, File file) {
		try {
			// The request completes before the file is opened, so a failed download leaves any
			// earlier thumbnail file untouched.
			writeFile(file, requestHandler.performRawRequest(url));
			return true;
		} catch (Exception e) {
			Log.error(TAG, "Cannot download thumbnail " + url, e);
			return false;
		}
	}

	/**
	 * A file name made from the link, so an updated feed reuses its files.
	 */
	private static String fileName(String link) {
		try {
			// The name is the MD5 of the link as 32 lowercase hex digits, with b & 0xff keeping
			// each byte positive; the hash-code fallback is used only if MD5 or UTF-8 is
			// unavailable.
			byte[] digest = MessageDigest.getInstance("MD5").digest(link.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return Integer.toHexString(link.hashCode());
		}
	}

	private static class Item {
		String title;
		String link;
		String description;
		String content;
		String pubDate;
		String category;
		String thumbnailUrl;

		/**
		 * The first image given by an enclosure or a media element is the thumbnail.
		 */
		void setThumbnail(String url) {
			// The first non-blank URL in document order wins, whether it came from an enclosure or
			// a media element.
			if (thumbnailUrl == null && url != null && url.trim().length() > 0) {
				thumbnailUrl = url.trim();
			}
		}
	}
}
