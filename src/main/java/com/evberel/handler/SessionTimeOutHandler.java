package com.evberel.handler;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.evberel.enums.AuthentificationDialogType;
import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.SOPOnlineActivity;
import com.evberel.ui.dialog.AuthentificationDialog;
import com.evberel.webservice.WebServiceSession;
import com.evberel.webservice.thread.ThreadPool;

import java.util.HashMap;

public class SessionTimeOutHandler {
	public static WebServiceSession sWebServiceSession;
	public static AuthentificationDialog sSessionDialog;
	
	/**
	 * Starts the webservice tasks of the thread pool, or, within the
	 * SOPOnlineActivity, accepts the token if requested.
	 * 
	 * @param updateWebSessionAllowed if false, the SOPOnlineActivity will
	 * 								  accept the token; ignored for other activities
	 */
	public static void startWebserviceTasks(final boolean updateWebSessionAllowed) {
		if ( AppContext.mCurrentActivity == null )
			return;
		
		// Inside SOPOnlineActivity the thread pool is never started from here. The token is only
		// accepted when updateWebSessionAllowed is false.
		if ((AppContext.mCurrentActivity instanceof SOPOnlineActivity)) {
			if ( !updateWebSessionAllowed ) {
				((SOPOnlineActivity)AppContext.mCurrentActivity).onAcceptTokenClicked();
			}			
		} else {
			ThreadPool.sharedInstance().startTasks();
		}
	}
	
	/**
	 * This function will start the webservice tasks if the session is still valid
	 * 
	 * @return true if the session is still valid (or not used) and the tasks were started,
	 * 		   if false an authentification dialog will be shown
	 */
	public static boolean checkWebServiceSession() {
		// Returns true when no session is in use or it is still valid, and tasks start at once.
		// For an expired session it returns false and the dialog appears later on the UI thread.
		if ((sWebServiceSession != null) && sWebServiceSession.isWebServiceSessionEnabled()) {
			if (sWebServiceSession.isSessionStillValid() ) {
				startWebserviceTasks(true);
				return true;
			} else {
				// we have to open the dialog from within the main thread
				AppContext.mCurrentActivity.runOnUiThread(
					new Thread() {
						@SuppressWarnings("deprecation")
						@Override
						public void run() {
							// Both dialog ids must match what the current activity's
							// onCreateDialog handles. Removing before showing forces the dialog to
							// be rebuilt.
							AppContext.mCurrentActivity.showDialog(96);
							if ( (AppLockHandler.sSessionDialog != null) && AppLockHandler.sSessionDialog.isShowing() ) {
								AppLockHandler.sSessionDialog.hide();
								AppLockHandler.sSessionDialog.setDialogState(AuthentificationDialogType.SessionAuthentification);
								AppContext.mCurrentActivity.removeDialog(97);
								AppContext.mCurrentActivity.showDialog(97);
							}
						}
					});
			}
		} else {
			startWebserviceTasks(true);
			return true;
		}
		
		return false; // showing the dialog might take a second
	}

    public static boolean isWebServiceSessionUsedAndValid()
    {
        if ((sWebServiceSession != null) &&
                sWebServiceSession.isWebServiceSessionEnabled()) {
            return sWebServiceSession.isSessionStillValid();
        }

        return false;
    }

    public static void disableWebServiceSession() {
        if ((sWebServiceSession != null) &&
                sWebServiceSession.isWebServiceSessionEnabled()) {
            sWebServiceSession.disableWebServiceSession();
        }

        // start the webservice tasks
        startWebserviceTasks(true);
    }

    private static void updateWebServiceSession(boolean forceSessionRefresh) {
        if ((sWebServiceSession != null) &&
                sWebServiceSession.isWebServiceSessionEnabled()) {
            sWebServiceSession.updateWebServiceSession();
        }

        // start the webservice tasks
        startWebserviceTasks(forceSessionRefresh);
    }

    public static void enableWebServiceSession(String currentUser, String currentPassword) {
        if ( sWebServiceSession != null ) {
            sWebServiceSession.setUser(currentUser);
            sWebServiceSession.setPassword(currentPassword);
        }

        // update the session and start the webservice tasks
        updateWebServiceSession(false);
    }
	
	/**
	 * On success the session is refreshed and tasks start with true. Credentials are persisted
	 * only when both user and password are non-empty. On failure the session is disabled, yet
	 * tasks still start.
	 */
	public static void handleWebServiceCallResult(boolean sessionRefreshSuccess) {
		if (sessionRefreshSuccess) {
			updateWebServiceSession(true);
			
			if ((sWebServiceSession != null) && sWebServiceSession.isWebServiceSessionEnabled()) {
				if (
				   (!TextUtils.isEmpty(
				    		sWebServiceSession.getUser())) &&
				   (!TextUtils.isEmpty(
				    		sWebServiceSession.getPassword()))
				) {
					// store the session credentials as server credentials
					// in the preferences
					SharedPreferences.Editor editor = AppContext.mPreferences.edit();
					editor.putString(
							AppContext.mResources.getString(R.string.pref_key_server_username),
							sWebServiceSession.getUser());
					editor.putString(
							AppContext.mResources.getString(R.string.pref_key_server_password),
							sWebServiceSession.getPassword());
					// Synchronous commit, so the stored server credentials are in place before the
					// method returns.
					editor.commit();
				}
			}
		}
		else {
			disableWebServiceSession();
		}
	}
	
	/**
	 * Each call replaces the stored dialog with a new one.
	 */
	public static AuthentificationDialog getAuthentificationDialog() {
		sSessionDialog = new AuthentificationDialog(
							 AppContext.mCurrentActivity,
							 AuthentificationDialogType.SessionAuthentification);
		return sSessionDialog;
	}
	
	public static void onDestroy() {
		sWebServiceSession = null;
	}
	
	public static void init() {
		sWebServiceSession = new WebServiceSession();
	}

	//////////////////////////////////
	// states of webservice session
	//////////////////////////////////
	public static void onSavedInstanceState(Bundle savedInstanceState) {
		// A missing key resets to a new, empty session instead of keeping the current one.
		if (savedInstanceState.containsKey("WebServiceSession"))
			sWebServiceSession = savedInstanceState.getParcelable("WebServiceSession");
		else
			SessionTimeOutHandler.init();
	}
	
	public static void onLastDocumentViewData(HashMap<String, Object> lastDocumentViewData) {
        if (lastDocumentViewData.containsKey("WebServiceSession")) {
            sWebServiceSession =
                    (WebServiceSession) lastDocumentViewData.get(
                            "WebServiceSession");
        } else {
			SessionTimeOutHandler.init();
        }
	}
}
