/*
 * Becomes the process's default uncaught exception handler through installHandler, which sets it
 * at most once. A crash on any thread without a handler of its own is then logged and followed by
 * the crash report screen.
 */
package com.ixtetra.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Debug;

import com.ixtetra.utils.log.Log;

/**
 * Process-wide default handler. It writes the crash and the heap figures to the file log, then
 * opens the crash report activity given at install.
 */
public class AppUncaughtExceptionHandler implements
		Thread.UncaughtExceptionHandler {

	private static final String TAG_LOG = AppUncaughtExceptionHandler.class.getSimpleName();
	private Context appContext;
	private Thread.UncaughtExceptionHandler oldHandler;
	private Class<?> crashReportActivity;
	
	public AppUncaughtExceptionHandler(Context appContext, Thread.UncaughtExceptionHandler oldHandler, Class<?> crashReportActivity) {
		this.oldHandler = oldHandler;
		this.appContext = appContext;
		this.crashReportActivity = crashReportActivity;
	}
	
	/**
	 * Skips installing when the current default is already this type, so repeated calls never wrap
	 * the handler inside itself.
	 */
	public static void installHandler(Context appContext, Class<?> crashReportActivity) {
		Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (!(oldHandler instanceof AppUncaughtExceptionHandler)) {
			AppUncaughtExceptionHandler handler = new AppUncaughtExceptionHandler(appContext.getApplicationContext(), oldHandler, crashReportActivity);
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The whole body is guarded, so a failure while logging or starting the activity is
		// swallowed and never thrown out of the handler.
		try {
			// Switches file logging on if needed, so the crash record below reaches the log file.
			if(!Log.isFileLoggingEnabled()) {
				Log.enableFileLogging(true);
			}
			
			Log.error(TAG_LOG,
					"Caught unhandled exception in thread " + thread, ex);

			Log.error(TAG_LOG, "****** MEMORY INFO ******");
			
			Log.error(TAG_LOG, "Heap max memory:"
					+ Runtime.getRuntime().maxMemory());
			Log.error(TAG_LOG, "Heap total memory:"
					+ Runtime.getRuntime().totalMemory());
			Log.error(TAG_LOG, "Heap free memory:"
					+ Runtime.getRuntime().freeMemory());

			Log.error(TAG_LOG,
					"Native heap size:" + Debug.getNativeHeapSize());
			Log.error(TAG_LOG,
					"Native heap allocated size:"
							+ Debug.getNativeHeapAllocatedSize());
			Log.error(TAG_LOG,
					"Native heap free size:" + Debug.getNativeHeapFreeSize());
			
			if (appContext != null) {
				Intent crashedIntent = new Intent(appContext, crashReportActivity);
				// NEW_TASK is required because the activity is started from the application
				// context rather than from an activity.
				crashedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appContext.startActivity(crashedIntent);
				
				// The process exits right after the report activity is started; with a null
				// context, nothing follows the logging.
				System.exit(0);				
			}
		} catch (Throwable throwable){			
		}
	}
}
