/*
 * Runs the automatic sync on a repeating java.util.Timer whose interval in minutes comes from
 * shared preferences. updateSyncTimerService starts or stops the timer according to the autosync
 * preference, so it is the call to make after those settings change. startSyncTimerService
 * replaces any running timer, stopSyncTimerService cancels it, and onDestroy also drops the
 * reference. Each tick hops onto the current activity's UI thread and asks SdkManager to sync all
 * workstep documents.
 */
package com.evberel.handler;

import android.content.SharedPreferences;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class SyncTimeHandler {
	/**
	 * Holds at most one live timer; a cancelled Timer accepts no new tasks, so each start builds a
	 * new one.
	 */
	private static Timer mAlarmTimer_Sync;
	
	// **************************************************
	// ** TIME HANDLER for AUTMATIC SYNC !!!
	// **************************************************
	public static  void init(){
		updateSyncTimerService();
	}

	/**
	 * A missing autosync preference falls back to the default from resources.
	 */
	public static void updateSyncTimerService() {
		if (AppContext.mPreferences.getBoolean(
				AppContext.mResources.getString(R.string.pref_key_autosync), 
				AppContext.mResources.getBoolean(R.bool.pref_default_autosync))	
			){
			startSyncTimerService();
		}
		else {
			stopSyncTimerService();
		}
	}
	
	/**
	 * Standalone apps never sync. Each call cancels the previous Timer and keeps the new one in
	 * mAlarmTimer_Sync.
	 */
	public static void startSyncTimerService(){
		if (AppContext.isStandaloneApp()) {
			return;
		}
		
		SIGNificantLog.d("SyncTimeHandler, startSyncTimerService");
		
		Calendar calendar = Calendar.getInstance();

	    float servertimerLoopTimeInMin;
	    // load servertimerLoop time from preferences
		try {
			// The interval is stored as a string; values below one minute are raised to 1.0, e.g.
			// 0.25 becomes 1, and an unparsable value is replaced in the preferences by the
			// default.
			servertimerLoopTimeInMin = Float.valueOf(
					AppContext.mPreferences.getString(
							AppContext.mResources
									.getString(R.string.pref_key_autosync_intervall), 
							AppContext.mResources
									.getString(R.string.pref_default_autosync_intervall_minutes)));
			if (servertimerLoopTimeInMin < 1.0) {
				// ensure that the automatic sync isn't done every millisecond (worst case configurable)
				servertimerLoopTimeInMin = 1.0f;
			}
		} catch (NumberFormatException e) {
			SharedPreferences.Editor editor = 
					AppContext.mPreferences.edit();
			SIGNificantLog.w("Significant",
					"SyncTimeHandler, startSyncTimerService, read invalid value from autosync_intervall prefs! reseting to default value " + AppContext.mResources.getString(R.string.pref_default_autosync_intervall_minutes));
			// reset invalid preferences value 
			servertimerLoopTimeInMin = 
					Float.valueOf(AppContext.mResources.getString(R.string.pref_default_autosync_intervall_minutes));
			editor.putString(AppContext.mResources.getString(R.string.pref_key_autosync_intervall), 
					AppContext.mResources.getString(R.string.pref_default_autosync_intervall_minutes))
				.commit();
		}
		// Example: 15 minutes gives 900000 ms; the later cast to long drops any fraction of a
		// millisecond.
		float servertimerLoopTimeInMillisecs = servertimerLoopTimeInMin * 60 * 1000;
		// Cancels the previous timer so repeated starts never leave two syncs running.
		stopSyncTimerService();
		mAlarmTimer_Sync = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// Timer tasks run on the timer's own background thread, so the sync is posted to
				// the UI thread of whichever activity is current when the tick fires.
				AppContext.mCurrentActivity.runOnUiThread(
					new Runnable() {
							@Override
							public void run() {
								SIGNificantLog.d("received SYNC_TIMER_SERVICE_STATUS_FIRED intent! starting syncAllWorkstepDocuments!");
								SdkManager
									.sharedInstance()
										.syncAllWorkstepDocuments(false, false);
							}
						});
			}
		};
		// The first run comes one full interval after starting, then runs repeat with that delay
		// between them.
		mAlarmTimer_Sync.schedule(timerTask, (long)servertimerLoopTimeInMillisecs, (long)servertimerLoopTimeInMillisecs);
	}
	
	public static void stopSyncTimerService(){
		if (mAlarmTimer_Sync != null){
			mAlarmTimer_Sync.cancel();
			// Removes the cancelled tasks from the timer's queue.
			mAlarmTimer_Sync.purge();
		}
	}
	
	/**
	 * After this the next start creates a fresh timer.
	 */
	public static void onDestroy() {
		// Cancel the scheduled timer and purge all outstanding canceled tasks from the queue.
		stopSyncTimerService();
		
		if (mAlarmTimer_Sync != null){
			mAlarmTimer_Sync = null;
		}
	}
}
