/*
 * Handles credential entry for SignOnPhone through a single shared instance. It builds the
 * authentication dialog and saves the entered username and password to shared preferences. When
 * the current activity is an SOPOnlineActivity, it then resumes token acceptance. It can also
 * report whether a username is stored and whether a given pair is complete.
 */
package com.evberel.signonphone;

import android.app.Activity;
import android.content.SharedPreferences;

import com.evberel.enums.AuthentificationDialogType;
import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.SOPOnlineActivity;
import com.evberel.ui.dialog.AuthentificationDialog;

public class SOPAuthenticationHandler {
    /**
     * Created lazily on the first sharedInstance call, without any locking.
     */
    private static SOPAuthenticationHandler sInstance;

    private SOPAuthenticationHandler() {
    }

    public static SOPAuthenticationHandler sharedInstance() {
        if (sInstance == null) {
            sInstance = new SOPAuthenticationHandler();
        }

        return sInstance;
    }

    public AuthentificationDialog getAuthentificationDialog() {
        // Removes the current activity's managed dialog with id 106 before creating a fresh
        // dialog.
        AppContext.mCurrentActivity.removeDialog(106);
        return new AuthentificationDialog(AppContext.mCurrentActivity,
                AuthentificationDialogType.SignOnPhoneAuthentifcation);
    }

    /**
     * commit writes both values synchronously, so the credentials are stored before
     * onAcceptTokenClicked runs. Only an SOPOnlineActivity is notified; any other current activity
     * just gets the saved preferences.
     */
    public void onPositiveButtonClicked(String username, String password) {

        SharedPreferences.Editor editor = AppContext.mPreferences.edit();
        editor.putString(
                AppContext.mResources.getString(R.string.pref_key_signonphone_server_username), username);
        editor.putString(
                AppContext.mResources.getString(R.string.pref_key_signonphone_server_password), password);
        editor.commit();

        Activity currentActivity = AppContext.mCurrentActivity;
        if (currentActivity instanceof SOPOnlineActivity) {
            SOPOnlineActivity onlineActivity = (SOPOnlineActivity) currentActivity;
            onlineActivity.onAcceptTokenClicked();
        }
    }

    /**
     * Falls back to the default username resource when nothing is stored, and is true only for a
     * non-null, non-empty result.
     */
    public boolean isUsernameAvailable() {
        String username = AppContext.mPreferences.getString(
                AppContext.mResources.getString(R.string.pref_key_signonphone_server_username),
                AppContext.mResources.getString(R.string.pref_default_signonphone_server_username));

        if (username != null && !username.equals("")) {
            return true;
        }

        return false;
    }

    /**
     * True only when both values are non-null and non-empty, so a username without a password
     * gives false.
     */
    public boolean shouldAddCredentials(String username, String password) {
        if (username != null && !username.equals("") &&
            password != null && !password.equals("")) {
            return true;
        } else {
            return false;
        }
    }
}
