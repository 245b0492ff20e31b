/*
 * Checks the file logger in a temporary folder. Messages reach the Android log in any case, but
 * they reach the file only after file logging is enabled. Errors are written with tag, message and
 * exception, and enough output rolls the file into a backup. tearDown turns file logging off so
 * the static logger state does not carry over.
 */
package com.ixtetra.utils.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@After
	public void tearDown() {
		Log.enableFileLogging(false);
	}

	@Test
	public void linesReachTheFileOnlyOnceEnabledAndRollToBackup() throws Exception {
		Log.setFileLoggingParams(dir.getRoot().getAbsolutePath(), "log.txt");
		Log.debug("T", "before");
		assertFalse(Log.doesLogFileExist());
		assertTrue(ShadowLog.getLogsForTag("T").get(0).msg.equals("before"));

		Log.enableFileLogging(true);
		Log.error("T", "failed", new RuntimeException("cause"));
		String text = new String(Files.readAllBytes(new File(dir.getRoot(), "log.txt").toPath()));
		assertTrue(text.contains("E/T: failed") && text.contains("RuntimeException: cause"));
		assertFalse(text.contains("before"));

		char[] line = new char[1000];
		java.util.Arrays.fill(line, 'x');
		// Writes about 300,000 characters, which the test expects to cause a roll. The backup must
		// then hold the earlier error, and the new log.txt must be smaller than the backup.
		for (int i = 0; i < 300; i++) {
			Log.debug("T", new String(line));
		}
		assertTrue(Log.doesBackupLogFileExist());
		File backup = new File(dir.getRoot(), Log.getBackupLogFile());
		assertTrue(new String(Files.readAllBytes(backup.toPath())).contains("failed"));
		assertTrue(new File(dir.getRoot(), "log.txt").length() < backup.length());
	}
}
