/*
 * Keeps the spectator-mode lock of the open document in static state shared by all callers.
 * lockDocument checks the settings and the saved pattern, then either locks at once or first
 * starts a pattern check whose result arrives in onActivityResult. lockCurrentWorkstepDocument
 * records the start and end times, hides the drawer and starts the counter. The counter reposts
 * itself on the main looper, updates the remaining-time view and unlocks once the end time has
 * passed. init supplies the DocumentImage that hosts that view and starts the checks, and
 * onDestroy resets the state again.
 */
package com.evberel.handler;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evberel.enums.DocumentLockState;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.DocumentLockRemainingTimeView;
import com.evberel.ui.SIGNificantLockpatternActivity;

import haibison.android.lockpattern.LockPatternActivity;
import haibison.android.lockpattern.utils.AlpSettings;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Spectator mode: the open document is locked for the configured time, so that someone else can
 * look at it without changing anything. Unlocking before the end needs the saved lock pattern;
 * locking needs it too when "password before lock" is set.
 */
public class LockPatternHandler {

	/** Request code of the pattern check before locking. */
	public static final int REQUEST_CODE_LOCK = 8;
	/** Request code of the pattern check for unlocking. */
	public static final int REQUEST_CODE_UNLOCK = 9;

	/**
	 * Upper bound of the counter's repost delay; calculateLockCheckInterval shortens it near the
	 * end of the lock.
	 */
	private static final long CHECK_INTERVAL_MS = 1000;
	/**
	 * Used when the spectator time setting is missing or is not a whole number.
	 */
	private static final int DEFAULT_LOCK_MINUTES = 15;

	public static boolean sDocumentLockingEnabled = false;
	public static boolean sDocumentLockAllowAttachments = false;
	public static DocumentLockState sDocumentLockState = DocumentLockState.UNLOCKED;
	/**
	 * Wall-clock milliseconds from Calendar; -1 means no lock, and unlockDocument and onDestroy
	 * both set -1 again.
	 */
	public static long sDocumentLockTimeStarted = -1;
	public static long sDocumentLockTimeEnding = -1;

	private static DocumentImage sDocumentImage = null;
	/**
	 * Created lazily on the main looper and kept across locks, so all checks run on the UI thread.
	 */
	private static Handler sCheckHandler = null;
	private static long sCheckInterval = CHECK_INTERVAL_MS;
	private static DocumentLockRemainingTimeView sRemainingTimeView = null;

	/**
	 * Each run either unlocks the document once the end time has passed or updates the view and
	 * reposts itself; the chain stops as soon as the state is no longer LOCKED.
	 */
	private static final Runnable sLockCheck = new Runnable() {
		@Override
		public void run() {
			if (!isDocumentLocked())
				return;

			// Example: end 10:00:00.000, now 09:59:59.400 gives 600 ms left, so the view shows it
			// and the next check is set 600 ms later, right at the end.
			long remaining = sDocumentLockTimeEnding - Calendar.getInstance().getTimeInMillis();
			if (remaining <= 0) {
				SIGNificantLog.d("LockPatternHandler, the lock time is over, unlocking the document.");
				unlockDocument();
				return;
			}

			if (sRemainingTimeView != null)
				sRemainingTimeView.setRemainingTime(remaining);

			calculateLockCheckInterval();
			// sCheckHandler is set here because the runnable is only started after
			// startLockTimeRemainingCounter has created the handler.
			sCheckHandler.postDelayed(this, sCheckInterval);
		}
	};

	public static void init(DocumentImage documentImage) {
		sDocumentImage = documentImage;
		sRemainingTimeView = null;
		// When preferences or resources are missing, the flags keep their previous values.
		readPreferences(AppContext.mPreferences);
	}

	private static void readPreferences(SharedPreferences prefs) {
		if (prefs == null || AppContext.mResources == null)
			return;

		sDocumentLockingEnabled = prefs.getBoolean(AppContext.mResources.getString(R.string.pref_key_spectator_mode),
				AppContext.mResources.getBoolean(R.bool.pref_default_spectator_mode));
		// The attachments option defaults to false, while spectator mode takes its default from
		// resources.
		sDocumentLockAllowAttachments = prefs.getBoolean(AppContext.mResources.getString(R.string.pref_key_spectator_mode_attachments), false);
	}

	public static void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key == null || AppContext.mResources == null)
			return;

		// Only the two spectator keys trigger a re-read; any other key is ignored.
		if (key.equals(AppContext.mResources.getString(R.string.pref_key_spectator_mode))
				|| key.equals(AppContext.mResources.getString(R.string.pref_key_spectator_mode_attachments)))
			readPreferences(prefs);
	}

	public static boolean isDocumentLocked() {
		return sDocumentLockState == DocumentLockState.LOCKED;
	}

	public static boolean isPatternSaved() {
		return AppContext.mContext != null && AlpSettings.Security.getPattern(AppContext.mContext) != null;
	}

	/** Lets the user draw a new lock pattern, which is saved. */
	public static void createPattern() {
		Activity activity = AppContext.mCurrentActivity;
		if (activity == null)
			return;

		// The pattern library stores the drawn pattern itself, which isPatternSaved then finds.
		AlpSettings.Security.setAutoSavePattern(AppContext.mContext, true);
		AlpSettings.Display.setStealthMode(AppContext.mContext, isStealthMode());
		Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, AppContext.mContext, SIGNificantLockpatternActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Locks the open document for the configured spectator time. Without a saved pattern the user
	 * is asked to set one first (dialog 88).
	 */
	public static void lockDocument() {
		// Nothing happens when spectator mode is off, the document is already locked or no
		// workstep document is open.
		if (!sDocumentLockingEnabled || isDocumentLocked() || WorkstepDocumentHandler.mWorkstepDocument == null)
			return;

		if (!isPatternSaved()) {
			showPatternDialog(false);
			return;
		}

		boolean passwordBeforeLock = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_spectator_password_before_lock), false);
		// With this option, locking waits for a matching pattern, and the end time is computed
		// only when onActivityResult receives REQUEST_CODE_LOCK.
		if (passwordBeforeLock)
			startCompareActivity(REQUEST_CODE_LOCK);
		else
			lockCurrentWorkstepDocument(Calendar.getInstance().getTimeInMillis() + getLockDurationMillis());
	}

	/** Asks for the pattern; the document is unlocked when it matches. */
	public static void tryUnlockDocument() {
		if (!isDocumentLocked())
			return;

		startCompareActivity(REQUEST_CODE_UNLOCK);
	}

	/** Locks the open document until the given time (milliseconds). */
	public static void lockCurrentWorkstepDocument(long lockTimeEnding) {
		// An end time that has already passed unlocks the document again at the counter's first,
		// synchronous check.
		sDocumentLockTimeStarted = Calendar.getInstance().getTimeInMillis();
		sDocumentLockTimeEnding = lockTimeEnding;
		sDocumentLockState = DocumentLockState.LOCKED;
		SIGNificantLog.d("LockPatternHandler, document locked until " + lockTimeEnding);

		// The drawer is closed here; updateViews also hides the side bar and refreshes the options
		// menu.
		NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
		updateViews();
		startLockTimeRemainingCounter();
	}

	private static void unlockDocument() {
		sDocumentLockState = DocumentLockState.UNLOCKED;
		sDocumentLockTimeStarted = -1;
		sDocumentLockTimeEnding = -1;
		// Removes the pending check and hides the view; the view is kept for the next lock.
		stopCounter();
		SIGNificantLog.d("LockPatternHandler, document unlocked.");

		updateViews();
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_CODE_LOCK:
				if (resultCode == Activity.RESULT_OK)
					lockCurrentWorkstepDocument(Calendar.getInstance().getTimeInMillis() + getLockDurationMillis());
				break;
			// A canceled check, or any result other than OK or RESULT_FAILED, leaves the document
			// locked; a failed one offers the forgotten-pattern dialog.
			case REQUEST_CODE_UNLOCK:
				if (resultCode == Activity.RESULT_OK)
					unlockDocument();
				else if (resultCode == LockPatternActivity.RESULT_FAILED)
					showPatternDialog(true);
				break;
			default:
				break;
		}
	}

	/** Shows the remaining lock time and unlocks the document when it is over. */
	public static void startLockTimeRemainingCounter() {
		if (!isDocumentLocked())
			return;

		if (sCheckHandler == null)
			sCheckHandler = new Handler(Looper.getMainLooper());
		// Removing a pending check first keeps a single chain of checks when this is called again.
		sCheckHandler.removeCallbacks(sLockCheck);

		// The view is created once per init and added to the DocumentImage at its bottom end.
		if (sRemainingTimeView == null && sDocumentImage != null) {
			sRemainingTimeView = new DocumentLockRemainingTimeView(sDocumentImage);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
			sDocumentImage.addContentView(sRemainingTimeView, params);
		}
		if (sRemainingTimeView != null)
			sRemainingTimeView.setVisibility(View.VISIBLE);

		// The first check runs at once, so the remaining time is shown without waiting a second.
		sLockCheck.run();
	}

	/**
	 * The lock is checked every second; in the last second the check comes right at its end.
	 */
	public static void calculateLockCheckInterval() {
		long remaining = sDocumentLockTimeEnding - Calendar.getInstance().getTimeInMillis();
		// Examples: 5000 ms left gives 1000, 250 gives 250, 0 or less gives 1, so the delay is
		// never zero or negative.
		sCheckInterval = Math.max(1, Math.min(CHECK_INTERVAL_MS, remaining));
	}

	public static void onLastDocumentViewData(HashMap<String, Object> map) {
		if (map == null)
			return;

		// Only values of the expected type are taken; any other entry leaves that field as it was,
		// and the counter is not restarted here.
		if (map.get("workstep_lock_time") instanceof Long)
			sDocumentLockTimeStarted = (Long) map.get("workstep_lock_time");
		if (map.get("workstep_lock_end_time") instanceof Long)
			sDocumentLockTimeEnding = (Long) map.get("workstep_lock_end_time");
		if (map.get("workstep_lock_state") instanceof DocumentLockState)
			sDocumentLockState = (DocumentLockState) map.get("workstep_lock_state");
	}

	/**
	 * Resets the lock so the next document starts unlocked; the handler itself is kept.
	 */
	public static void onDestroy() {
		stopCounter();
		sDocumentLockState = DocumentLockState.UNLOCKED;
		sDocumentLockTimeStarted = -1;
		sDocumentLockTimeEnding = -1;
		sRemainingTimeView = null;
		sDocumentImage = null;
	}

	private static void stopCounter() {
		if (sCheckHandler != null)
			sCheckHandler.removeCallbacks(sLockCheck);
		if (sRemainingTimeView != null)
			sRemainingTimeView.setVisibility(View.GONE);
	}

	private static void updateViews() {
		if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
			NavigationDrawerHandler.sharedInstance().mNavigationDrawer.showSideBar(!isDocumentLocked());
		if (sDocumentImage != null)
			sDocumentImage.invalidateOptionsMenu();
	}

	private static void startCompareActivity(int requestCode) {
		// Falls back to the current activity when init has not set a document image.
		Activity activity = sDocumentImage != null ? sDocumentImage : AppContext.mCurrentActivity;
		if (activity == null)
			return;

		// The stealth setting is copied into the library before each check, so a changed
		// preference applies at once.
		AlpSettings.Display.setStealthMode(AppContext.mContext, isStealthMode());
		Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, AppContext.mContext, SIGNificantLockpatternActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Dialog 88: forgotten pattern (after a failed unlock), or no pattern set yet. */
	private static void showPatternDialog(boolean forgotPattern) {
		if (AppContext.mCurrentActivity == null)
			return;

		Bundle b = new Bundle();
		b.putBoolean("forgotPattern", forgotPattern);
		AppContext.mCurrentActivity.showDialog(88, b);
	}

	private static boolean isStealthMode() {
		return AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_stealth_mode), false);
	}

	private static long getLockDurationMillis() {
		int minutes = DEFAULT_LOCK_MINUTES;
		try {
			minutes = Integer.parseInt(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_spectator_mode_time),
					String.valueOf(DEFAULT_LOCK_MINUTES)));
		} catch (NumberFormatException e) {
			minutes = DEFAULT_LOCK_MINUTES;
		}
		// Example: "15" gives 15 * 60 * 1000 = 900000 ms; the long factors keep the product from
		// overflowing int.
		return minutes * 60L * 1000L;
	}
}
