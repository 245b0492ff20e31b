/*
 * This activity is the target that AppInitializer registers with the uncaught-exception handler.
 * On creation it shows a dialog fragment asking whether to send a crash report. Accepting calls
 * sendReport, which fills an email intent with device details and any existing log files, opens a
 * chooser, waits two seconds and ends the process. Declining calls cancelSendReport, which ends
 * the process at once. The fragment reaches these methods by casting its host activity.
 */
package com.ixtetra.rebecchivolley;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.log.LogProvider;

import java.util.ArrayList;

public class CrashReportActivity extends FragmentActivity {

	private static final String TAG = "CrashReportActivity";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	DialogFragment newFragment = CrashReportDialogFragment.newInstance();
        newFragment.show(getSupportFragmentManager(), "dialog");
    }
	
	public void sendReport() {
		// Prepare the log file url
		Uri logUri = null;
		if (Log.doesLogFileExist()) {
			// The attachment URI is the LogProvider content URI string with the log file name
			// appended; it is made only when the file exists.
			logUri = Uri.parse(LogProvider.getContentUri(this) + Log.getLogFile());
		}
		
		// Prepare the backup log file url
		Uri backupLogUri = null;
		if (Log.doesBackupLogFileExist()) {
			backupLogUri = Uri.parse(LogProvider.getContentUri(this) + Log.getBackupLogFile());
		}
		
		// Prepare the message text
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		
		// For example: "Manufacturer:" plus the maker, "Model:" plus the model, then "SDK-VERSION
		// 19", each followed by a newline; null fields are skipped.
		StringBuffer body = new StringBuffer();
		if (manufacturer != null) {
			body.append("Manufacturer:").append(manufacturer).append("\n");
		}
		if (model != null) {
			body.append("Model:").append(model).append("\n");
		}
		body.append("SDK-VERSION ").append(sdkVersion).append("\n");
		
		// ACTION_SEND_MULTIPLE allows both log files to be attached; the recipient and subject are
		// fixed.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,  new String[]{"crash-reports@mail.example"});
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.send_report_email_subject));
	    
	    // The text goes in as a string list, in the same list form as the attachment extra below.
	    ArrayList<String> extraText = new ArrayList<String>();
	    extraText.add(body.toString());
	    emailIntent.putStringArrayListExtra(Intent.EXTRA_TEXT, extraText);
	    
	    ArrayList<Uri> uris = new ArrayList<Uri>();
	    if (logUri != null) {
	    	uris.add(logUri);
	    }
	    if (backupLogUri != null) {
	    	uris.add(backupLogUri);
	    }
	    // EXTRA_STREAM is added only when at least one log file exists.
	    if (uris.size() > 0) {
	    	emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	    }
	    
	    Log.debug(TAG, "Starting email app chooser");
	    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	    
	    try {
	    	// The two-second pause gives the chooser time to start before this process ends; an
	    	// interrupt only shortens the wait.
	    	Thread.sleep(2000);
	    }
	    catch (Exception e) {
	    }
	    // System.exit(10) runs only if killProcess returns.
	    android.os.Process.killProcess(android.os.Process.myPid());
	    System.exit(10);
	}
	
	public void cancelSendReport() {
		// Declining ends the process without sending anything.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}
	
	
	 public static class CrashReportDialogFragment extends DialogFragment {
	     
	     public static CrashReportDialogFragment newInstance() {
	        return new CrashReportDialogFragment();
	    }


	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	
	    	PackageManager pm = getActivity().getApplicationContext().getPackageManager();
	    	ApplicationInfo ai = null;
	    	try {
			    ai = pm.getApplicationInfo(getActivity().getPackageName(), 0);
			} catch (final PackageManager.NameNotFoundException e) {
			}
	    	// When the package lookup fails, the label is an empty string.
	    	final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "");

	    	String title = getActivity().getString(R.string.send_report_dialog_title);
	    	// The title resource's "__APP__" placeholder is replaced with the app label.
	    	title = title.replaceAll("__APP__", applicationName);
	    	return new AlertDialog.Builder(getActivity())
	                .setTitle(title)
	                .setPositiveButton(R.string.send_report_dialog_ok,
	                    new DialogInterface.OnClickListener() {
	                        // Both buttons cast the host, so this fragment works only inside
	                        // CrashReportActivity.
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        	((CrashReportActivity)getActivity()).sendReport();
	                        }
	                    }
	                )
	                .setNegativeButton(R.string.send_report_dialog_cancel,
	                        new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int whichButton) {
	                            	((CrashReportActivity)getActivity()).cancelSendReport();
	                            }
	                        }
	                    )
	                .create();
	    }
	}
}
