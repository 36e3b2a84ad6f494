/*
 * Shows the version's change-log text in an alert dialog on the current activity, titled with the
 * change-log title and the app version.
 */
package com.evberel.handler;

import androidx.appcompat.app.AlertDialog;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;

/**
 * Shows the changes of this version in a dialog.
 */
public class ChangeLogHandler {

	public static void showChangeLog() {
		// A dialog needs an activity window, so without one the call only logs.
		if (AppContext.mCurrentActivity == null) {
			SIGNificantLog.d("ChangeLogHandler, showChangeLog, no activity to show the change log.");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.mCurrentActivity);
		builder.setTitle(AppContext.mResources.getString(R.string.changelog_title) + " - "
				+ AppContext.mResources.getString(R.string.about_version, AppContext.getAppVersion()));
		builder.setMessage(AppContext.mResources.getString(R.string.changelog_text));
		// The only button just dismisses the dialog.
		builder.setPositiveButton(AppContext.mResources.getString(R.string.ok), (dialogInterface, i) -> dialogInterface.dismiss());
		builder.show();
	}
}
