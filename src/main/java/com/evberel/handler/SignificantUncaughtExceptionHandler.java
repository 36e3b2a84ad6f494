/*
 * Records any uncaught exception in the app log and tries to save the collected log to a
 * timestamped text file in a SIGNificant_Logs folder on external storage. It then passes the
 * exception to the handler that was the default when this object was built. Installing an instance
 * as the default after construction is what chains the two, and a failed save is only logged so
 * that the handoff still happens.
 */
package com.evberel.handler;

import android.Manifest;
import android.os.Environment;

import com.evberel.helper.AppContext;
import com.evberel.helper.LogHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SignificantUncaughtExceptionHandler implements
		Thread.UncaughtExceptionHandler {
	
	private Thread.UncaughtExceptionHandler defaultUEH;
	
	public SignificantUncaughtExceptionHandler() {
		// Captured before this object is installed, so it refers to the previous default handler
		// rather than to this one.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		SIGNificantLog.e("UncaughtExceptionHandler has caught " +
						 "following unhandled exception:", 
						 new Exception(throwable));
		
		// Saves when write permission is granted, or when read is granted and the write-permission
		// request reports success; otherwise only a warning is logged.
		if (PermissionsHandler.sharedInstance()
                .isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
			(PermissionsHandler.sharedInstance()
                .isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.READ_EXTERNAL_STORAGE) &&
				PermissionsHandler.sharedInstance()
                .requestWriteExternalStoragePermission(AppContext.mContext))) {
		
			try {
				// SAVING LOG TO FILE ...
				// get public dir path
				File logFileDirectory = new File(
												Environment.getExternalStorageDirectory()
												.getAbsolutePath()+"/SIGNificant_Logs");
				logFileDirectory.mkdirs();
		
				// prepare filename
				Calendar calendar = Calendar.getInstance();
				// Hour, minute and second are not zero-padded; the file name is app type, _log_,
				// this timestamp and .txt.
				SimpleDateFormat dateFormat = 
						new SimpleDateFormat("yyyy_MM_dd-H-m-s", Locale.US);
				String fileName = AppContext.getAppType() + 
										  "_log_" + 
										  dateFormat.format(calendar.getTime()) + 
										  ".txt";
		
				// save file	
				File logFile = new File(logFileDirectory, fileName);
				LogHelper.saveToLogFile(logFile);
	
			} catch (Exception e) {
				SIGNificantLog.e("saving log to file failed with exception:", e);
			}
			
		} else {
			SIGNificantLog.w(
					"UncaughtExceptionHandler has not saved the log "+
					"to a file, because the WRITE_EXTERNAL_STORAGE "+
					"permission wasn't granted!");			
		}
		
		// call the original handler
		this.defaultUEH.uncaughtException(thread, throwable);
	}

}
