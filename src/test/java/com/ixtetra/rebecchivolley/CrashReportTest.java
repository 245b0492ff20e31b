/*
 * Checks the crash path. The app's default uncaught-exception handler writes the exception and
 * memory figures to log.txt and starts the report screen. That screen's dialog ends the process
 * with status 10 on either button, and the positive button first offers the logs by mail through a
 * content provider. setUp installs a security manager that turns System.exit into an ExitTrap
 * carrying the status, exitStatusOfClick turns that into a return value, and tearDown removes the
 * manager again.
 */
package com.ixtetra.rebecchivolley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ixtetra.utils.log.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	/** Stops System.exit, which the handler and the report screen call, from ending the JVM. */
	static class ExitTrap extends SecurityException {
		/**
		 * The status passed to System.exit, read back by exitStatusOfClick.
		 */
		final int status;

		ExitTrap(int status) {
			this.status = status;
		}
	}

	private Application app;

	@Before
	@SuppressWarnings("removal")
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		System.setSecurityManager(new SecurityManager() {
			// checkPermission is left empty so that every other check passes and only an exit
			// throws.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitTrap(status);
			}
		});
		Log.enableFileLogging(false);
	}

	@After
	@SuppressWarnings("removal")
	public void tearDown() {
		System.setSecurityManager(null);
		Log.enableFileLogging(false);
	}

	@Test
	public void crashIsLoggedAndReportScreenSendsTheLogs() throws Exception {
		// Calls the installed handler directly instead of throwing, so the test thread survives;
		// it is the handler that onCreate installed during resetSingletons in setUp.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

		String log = new String(Files.readAllBytes(app.getFilesDir().toPath().resolve("log.txt")), StandardCharsets.UTF_8);
		assertTrue(log.contains("Caught unhandled exception") && log.contains("boom"));
		assertTrue(log.contains("Heap max memory:") && log.contains("Native heap free size:"));
		Intent crash = shadowOf(app).getNextStartedActivity();
		assertEquals(CrashReportActivity.class.getName(), crash.getComponent().getClassName());
		assertTrue((crash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// The report screen runs in a new process: nothing of the crashed one is left but its files
		Log.setFileLoggingParams(null, null);
		Log.enableFileLogging(false);
		// Runs the application's onCreate again, as at a process start, before the report activity
		// is built from the crash intent.
		TestSupport.resetSingletons();
		CrashReportActivity report = Robolectric.buildActivity(CrashReportActivity.class, crash).setup().get();
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// The positive button sends the report and still ends the process with the same status as
		// cancel.
		assertEquals(10, exitStatusOfClick(dialog, DialogInterface.BUTTON_POSITIVE));

		Intent chooser = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals(app.getString(R.string.send_report_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringArrayListExtra(Intent.EXTRA_TEXT).get(0).contains("SDK-VERSION 35"));
		ArrayList<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, uris.size());
		assertEquals("content://com.ixtetra.rebecchivolley.logprovider/log.txt", uris.get(0).toString());
		InputStream in = app.getContentResolver().openInputStream(uris.get(0));
		// startsWith allows the served file to hold more than the text read before the report
		// screen started.
		assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith(log));
		in.close();
		try {
			// A file that is not a log must be refused with FileNotFoundException.
			app.getContentResolver().openInputStream(Uri.parse("content://com.ixtetra.rebecchivolley.logprovider/ads.db"));
			fail("only the log files are served");
		} catch (java.io.FileNotFoundException expected) {
		}
	}

	@Test
	public void cancelEndsTheProcess() {
		// Built without the crash intent, the screen still shows its dialog, whose title must
		// begin with the app name.
		Robolectric.buildActivity(CrashReportActivity.class).setup();
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getTitle().toString().startsWith(app.getString(R.string.app_name)));
		assertEquals(10, exitStatusOfClick(dialog, DialogInterface.BUTTON_NEGATIVE));
	}

	private int exitStatusOfClick(AlertDialog dialog, int button) {
		try {
			// The exit may come from the click itself or from a task it posts, so the looper is
			// idled inside the try too; an ExitTrap from either lands in the catch.
			dialog.getButton(button).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		} catch (ExitTrap exit) {
			return exit.status;
		}
		// Reaching here means no exit was requested; fail throws, so the return only satisfies the
		// compiler.
		fail("the process was not ended");
		return 0;
	}
}
