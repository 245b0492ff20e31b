package com.ixtetra.utils.log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs every line to android.util.Log and, once file logging is enabled, appends it to the log
 * file. When the file grows past MAX_LOG_FILE_SIZE it becomes the backup file and a new one starts.
 */
public class Log {
	public static final int DEBUG = android.util.Log.DEBUG;
	
	private static final long MAX_LOG_FILE_SIZE = 256 * 1024;
	private static final String BACKUP_SUFFIX = ".bak";
	
	private static String logDir;
	private static String logFileName;
	private static boolean fileLoggingEnabled = false;
	
	public static boolean isLoggable(int level) {
		return level >= DEBUG;
	}
	
	public static void debug(String tag, String msg) {
		android.util.Log.d(tag, msg);
		writeToFile("D", tag, msg, null);
	}
	
	public static void error(String tag, String msg) {
		android.util.Log.e(tag, msg);
		writeToFile("E", tag, msg, null);
	}
	
	public static void error(String tag, String msg, Throwable t) {
		android.util.Log.e(tag, msg, t);
		writeToFile("E", tag, msg, t);
	}
	
	public static synchronized void setFileLoggingParams(String dir, String fileName) {
		logDir = dir;
		logFileName = fileName;
	}
	
	public static boolean isFileLoggingEnabled() {
		return fileLoggingEnabled;
	}
	
	public static void enableFileLogging(boolean enable) {
		fileLoggingEnabled = enable;
	}
	
	/**
	 * The names of the log files are relative to the log directory, so they can follow
	 * LogProvider's content URI.
	 */
	public static String getLogFile() {
		return logFileName;
	}
	
	public static String getBackupLogFile() {
		return logFileName + BACKUP_SUFFIX;
	}
	
	public static boolean doesLogFileExist() {
		return logFileName != null && getFile(getLogFile()).exists();
	}
	
	public static boolean doesBackupLogFileExist() {
		return logFileName != null && getFile(getBackupLogFile()).exists();
	}
	
	static File getFile(String name) {
		return new File(logDir, name);
	}
	
	private static synchronized void writeToFile(String level, String tag, String msg, Throwable t) {
		if (!fileLoggingEnabled || logFileName == null) {
			return;
		}
		try {
			File file = getFile(getLogFile());
			if (file.length() > MAX_LOG_FILE_SIZE) {
				File backup = getFile(getBackupLogFile());
				backup.delete();
				file.renameTo(backup);
			}
			PrintWriter out = new PrintWriter(new FileWriter(file, true));
			try {
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
				out.println(time + " " + level + "/" + tag + ": " + msg);
				if (t != null) {
					t.printStackTrace(out);
				}
			} finally {
				out.close();
			}
		} catch (Exception e) {
			android.util.Log.e("Log", "Cannot write to log file", e);
		}
	}
}
