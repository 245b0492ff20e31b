/*
 * Keeps the app's settings: most values are read from and written to one private SharedPreferences
 * file, and each getter supplies its own default when its key is absent. Widget classes, resource
 * ids and the news source plugin list live only in memory on the single shared instance. Callers
 * reach that instance through getInstance. Each persisted setter writes its one key and commits
 * before returning, so the value is stored by the time the setter ends.
 */
package com.ixtetra.feedslibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.List;

public class Configuration {

	/**
	 * Saved under REFRESH_MODE; getRefreshMode falls back to REFRESH_MODE_SCHEDULED when nothing
	 * has been saved.
	 */
	public static final int REFRESH_MODE_MANUAL = 0;
	public static final int REFRESH_MODE_SCHEDULED = 1;	
	public static final int REFRESH_MODE_PUSH = 2;

	/**
	 * The stored key is the string "HELP_READ", not the constant's name; changing that string
	 * would hide values already saved, and the getter would then return 0.
	 */
	private static final String NEWS_SHOWN_FOR_VERSION = "HELP_READ";
	private static final String NEWS_SOURCE_URI = "NEWS_SOURCE_URI";
	private static final String UPDATER_CLASS_NAME = "UPDATER_CLASS_NAME";
	private static final String SUBSCRIPTION_PURCHASE_TIME = "SUBSCRIPTION_PURCHASE_TIME";
	private static final String SUBSCRIPTION_EXPIRATION_LAST_CHECK_TIME = "SUBSCRIPTION_EXPIRATION_LAST_CHECK_TIME";
	private static final String IAB_SUBSCRIPTION_SKU = "IAB_SUBSCRIPTION_SKU";
	private static final String PUSH_DEVICEID_REGISTRATION_URL = "PUSH_DEVICEID_REGISTRATION_URL";

	private static final String REFRESH_MODE = "REFRESH_MODE";
	private static final String REFRESH_PENDING = "REFRESH_PENDING";
	private static final String DEVELOPER_MODE_NAME = "DEVELOPER_MODE";
	private static final String SUBSCRIPTIONS_ENABLED = "SUBSCRIPTIONS_ENABLED";	
	private static final String IAB_APP_TOKEN = "IAB_APP_TOKEN";
	/**
	 * Name of the one preferences file that holds every persisted setting; it is opened in private
	 * mode.
	 */
	private static final String PREFS_NAME = "APP_PREFS";
	private static final String LAST_REFRESH_SERVER_TIME = "LAST_REFRESH_SERVER_TIME";
	private static final String SCHEDULED_REFRESH_PERIOD_MINS = "SCHEDULED_REFRESH_PERIOD_MINS";
	private static final String SHOW_THUMBNAIL_IN_NEWS_LIST = "SHOW_THUMBNAIL_IN_NEWS_LIST";
	private static final String ENABLE_SOUND_ON_NEWS = "ENABLE_SOUND_ON_NEWS";

	/**
	 * Created lazily by getInstance and kept for the rest of the process.
	 */
	private static Configuration instance = null;
	private Context context;
	private SharedPreferences prefs;
	private long subscriptionExpirationTime;
	/**
	 * In memory only: the widget and fragment classes and both resource ids are lost when the
	 * process ends and must be set again on each start.
	 */
	private Class widgetIntentClass;
	private Class newsDetailFragmentClass;
	private int widgetTitleResId;
	private int widgetDefaultImageResId;

	private List<NewsSourcePlugin> newsSourcePlugins = new ArrayList<NewsSourcePlugin>();
	
	private Configuration(Context context) {
		this.context = context;

		// Opened once here; every getter and setter shares this handle.
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// Both resource ids stay -1 until the app sets them.
		widgetTitleResId = -1;
		widgetDefaultImageResId = -1;
	}

	/**
	 * Synchronized so that two threads calling at once cannot each build an instance. The
	 * application context is kept instead of the caller's, so the singleton never holds on to an
	 * activity.
	 */
	public static synchronized Configuration getInstance(Context context) {
		if (instance == null) {
			instance = new Configuration(context.getApplicationContext());
		}
		return instance;
	}

	public int getNewsShownForVersion() {
		return prefs.getInt(NEWS_SHOWN_FOR_VERSION, 0);
	}

	public void setNewsShownForVersion(int value) {
		// Each setter opens its own editor, and commit writes synchronously, so the calling thread
		// waits until the file is written.
		Editor e = prefs.edit();
		e.putInt(NEWS_SHOWN_FOR_VERSION, value);
		e.commit();
	}

	public String getNewsSourceUri() {
		return prefs.getString(NEWS_SOURCE_URI, null);
	}

	public void setNewsSourceUri(String value) {
		Editor e = prefs.edit();
		e.putString(NEWS_SOURCE_URI, value);
		e.commit();
	}

	public String getUpdaterClassName() {
		return prefs.getString(UPDATER_CLASS_NAME, null);
	}

	public void setUpdaterClassName(String value) {
		Editor e = prefs.edit();
		e.putString(UPDATER_CLASS_NAME, value);
		e.commit();
	}

	public int getRefreshMode() {
		return prefs.getInt(REFRESH_MODE, REFRESH_MODE_SCHEDULED);
	}

	public void setRefreshMode(int mode) {
		Editor e = prefs.edit();
		e.putInt(REFRESH_MODE, mode);
		e.commit();
	}

	public boolean getRefreshPending() {
		return prefs.getBoolean(REFRESH_PENDING, false);
	}

	public void setRefreshPending(boolean value) {
		Editor e = prefs.edit();
		e.putBoolean(REFRESH_PENDING, value);
		e.commit();
	}

	public boolean getDeveloperMode() {
		return prefs.getBoolean(DEVELOPER_MODE_NAME, false);
	}

	public void setDeveloperMode(boolean value) {
		Editor e = prefs.edit();
		e.putBoolean(DEVELOPER_MODE_NAME, value);
		e.commit();
	}
	
	public boolean getShowThumbInNewsList() {
		// Thumbnails show by default when the setting was never saved; FeedsAdapter checks it for
		// every row.
		return prefs.getBoolean(SHOW_THUMBNAIL_IN_NEWS_LIST, true);
	}

	public void setShowThumbInNewsList(boolean value) {
		Editor e = prefs.edit();
		e.putBoolean(SHOW_THUMBNAIL_IN_NEWS_LIST, value);
		e.commit();
	}
	
	public boolean getSubscriptionsEnabled() {
		return prefs.getBoolean(SUBSCRIPTIONS_ENABLED, false);
	}	

	public void setSubscriptionsEnabled(boolean value) {
		Editor e = prefs.edit();
		e.putBoolean(SUBSCRIPTIONS_ENABLED, value);
		e.commit();
	}

	public long getSubscriptionPurchaseTime() {
		// Returns -1 when no purchase time has been saved.
		return prefs.getLong(SUBSCRIPTION_PURCHASE_TIME, -1);
	}

	public void setSubscriptionPurchaseTime(long time) {
		Editor e = prefs.edit();
		e.putLong(SUBSCRIPTION_PURCHASE_TIME, time);
		e.commit();
	}	
	
	public long getSubscriptionExpirationLastCheckTime() {
		return prefs.getLong(SUBSCRIPTION_EXPIRATION_LAST_CHECK_TIME, 0);
	}

	public void setSubscriptionExpirationLastCheckTime(long time) {
		Editor e = prefs.edit();
		e.putLong(SUBSCRIPTION_EXPIRATION_LAST_CHECK_TIME, time);
		e.commit();
	}	
	
	public String getIABAppToken() {
		// Returns an empty string, not null, before any value has been stored.
		return prefs.getString(IAB_APP_TOKEN, "");
	}
	
	public void setIABAppToken(String value) {
		Editor e = prefs.edit();
		e.putString(IAB_APP_TOKEN, value);
		e.commit();
	}
	
	public String getIABSubscriptionSKU() {
		return prefs.getString(IAB_SUBSCRIPTION_SKU, "");
	}
	
	public void setIABSubscriptionSKU(String value) {
		Editor e = prefs.edit();
		e.putString(IAB_SUBSCRIPTION_SKU, value);
		e.commit();
	}	

	public Class getWidgetIntentClass() {
		return widgetIntentClass;
	}
	
	public void setWidgetIntentClass(Class clazz) {
		this.widgetIntentClass = clazz;
	}

	public Class getNewsDetailFragmentClass() {
		return newsDetailFragmentClass;
	}
	
	public void setNewsDetailFragmentClass(Class clazz) {
		this.newsDetailFragmentClass = clazz;
	}
	
	public int getWidgetTitleResId() {
		return widgetTitleResId;
	}
	
	public void setWidgetTitleResId(int value) {
		this.widgetTitleResId = value;
	}	

	public int getWidgetDefaultImageResId() {
		return widgetDefaultImageResId;
	}
	
	public void setWidgetDefaultImageResId(int value) {
        this.widgetDefaultImageResId = value;
	}
	
	public long getLastRefreshServerTime() {
		return prefs.getLong(LAST_REFRESH_SERVER_TIME, 0);
	}

	public void setLastRefreshServerTime(long value) {
		Editor e = prefs.edit();
		e.putLong(LAST_REFRESH_SERVER_TIME, value);
		e.commit();
	}
	
	public int getScheduledRefreshPeriodMins() {
		// Returns 0 when no period has been saved.
		return prefs.getInt(SCHEDULED_REFRESH_PERIOD_MINS, 0);
	}
	
	public void setScheduledRefreshPeriodMins(int value) {
		Editor e = prefs.edit();
		e.putInt(SCHEDULED_REFRESH_PERIOD_MINS, value);
		e.commit();
	}
	
	public String getPushDeviceIdRegistrationUrl() {
		return prefs.getString(PUSH_DEVICEID_REGISTRATION_URL, null);
	}

	public void setPushDeviceIdRegistrationUrl(String value) {
		Editor e = prefs.edit();
		e.putString(PUSH_DEVICEID_REGISTRATION_URL, value);
		e.commit();
	}

	public boolean getEnableSoundOnNews() {
		// Sound is on by default when the setting was never saved.
		return prefs.getBoolean(ENABLE_SOUND_ON_NEWS, true);
	}

	public void setEnableSoundOnNews(boolean value) {
		Editor e = prefs.edit();
		e.putBoolean(ENABLE_SOUND_ON_NEWS, value);
		e.commit();
	}	
	
	/**
	 * Copies the list while holding its lock, so callers can iterate the result without locking
	 * and without seeing later registrations. Changing the copy does not change the registry.
	 */
	public List<NewsSourcePlugin> getNewsSourcePlugins() {
		List<NewsSourcePlugin> res = new ArrayList<NewsSourcePlugin>();
		synchronized (newsSourcePlugins) {
			for(NewsSourcePlugin plugin : newsSourcePlugins) {
				res.add(plugin);
			}			
		}
		return res;
	}
	
	/**
	 * Appends under the same lock that getNewsSourcePlugins reads under; registering the same
	 * plugin twice lists it twice.
	 */
	public void registerNewsSourcePlugin(NewsSourcePlugin plugin) {
		synchronized (newsSourcePlugins) {
			newsSourcePlugins.add(plugin);			
		}
	}
}
