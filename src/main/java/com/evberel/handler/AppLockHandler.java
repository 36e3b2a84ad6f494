/*
 * Locks the app once a configured session time has passed. init reads the session length and
 * either shows the authentication dialog or starts a session. updateSession sets the end time, and
 * calculateSessionCheckInterval schedules a one-shot Timer that rechecks on the UI thread,
 * rescheduling itself until the end time passes and then showing the dialog. init must run first:
 * sAppSessionDuration stays 0 until then, so isAppSessionEnabled returns false.
 * handleAuthentificationAttempt stores the first credentials entered and compares later attempts
 * against them.
 */
package com.evberel.handler;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evberel.enums.AuthentificationDialogType;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.AuthentificationDialog;
import com.evberel.webservice.SoapEnvelopeHeader;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class AppLockHandler
{
	/**
	 * Session start and end times are epoch milliseconds.
	 */
	public static long sAppSessionTimeStarted;
	public static long sAppSessionTimeEnding;
	private static Timer mAlarmTimer_AppLock;

	/**
	 * Delay in ms before the next check, recomputed each time the timer fires.
	 */
	private static int sAppSessionCheckInterval;

	/**
	 * Session length in ms; the lock is enabled only when it exceeds MIN_LOCK_CHECK_INTERVAL.
	 */
	private static int sAppSessionDuration;
	private static final int MIN_LOCK_CHECK_INTERVAL = 1000; // one second
	
	public static AuthentificationDialog sSessionDialog;
	
	//part of the app session length should be used as check interval:
	private final static float DELTA_TIME_DIVIDER = (1.0f / 4.0f);
	
	public static void init(boolean showAuthDialog)
	{	
		// This Timer is replaced by calculateSessionCheckInterval on every reschedule.
		mAlarmTimer_AppLock = new Timer();
		
		sAppSessionDuration = AppContext.mResources.getInteger(R.integer.pref_default_appsession_timeout);

		if(showAuthDialog == true) 
		{
			showAuthentificationDialog();
		}
		else
		{
			updateSession();
		}
	}
	
	public static void showAuthentificationDialog()
	{
		// Nothing is shown while the session is disabled, so init with showAuthDialog true then
		// starts no check either.
		if(isAppSessionEnabled() == true)
		{
			// authentification dialog id
			AppContext.mCurrentActivity.showDialog(97);
		}
	}
	
	public static void updateSession()
	{
		if(isAppSessionEnabled() == true)
		{
			sAppSessionTimeStarted = Calendar.getInstance().getTimeInMillis();
			// Each call restarts the full session from now, pushing the end time back by
			// sAppSessionDuration.
			sAppSessionTimeEnding = sAppSessionTimeStarted + sAppSessionDuration;
			
			calculateSessionCheckInterval();
		}
	}
	
	private static void calculateSessionCheckInterval()
	{
		final long myFrameTime = Calendar.getInstance().getTimeInMillis();	
		// Example: with 600000 ms left, the interval is ceil(600000 * 0.25) = 150000 ms. Checks
		// grow closer as time runs out until they are clamped to 1000 ms. A negative remainder
		// also ends up at 1000.
		int deltaTime4AppSessionCheckInterval = (int) (sAppSessionTimeEnding - myFrameTime);
		
		//... and divide that one through our divider:
		sAppSessionCheckInterval = (int) (Math.ceil(deltaTime4AppSessionCheckInterval * DELTA_TIME_DIVIDER));
		
		//set it, to a minimum value, if it is smaller than our defined constant:		
		if(sAppSessionCheckInterval < MIN_LOCK_CHECK_INTERVAL)
		{
			sAppSessionCheckInterval = MIN_LOCK_CHECK_INTERVAL;
		}
		
		if(mAlarmTimer_AppLock != null)
		{
			// Cancelling first keeps only one check pending, and a cancelled Timer cannot schedule
			// again, hence the new Timer below.
			mAlarmTimer_AppLock.cancel();
			mAlarmTimer_AppLock.purge();
		}
		
		mAlarmTimer_AppLock = new Timer();
		mAlarmTimer_AppLock.schedule(new TimerTask()
		{
			@Override
			public void run() 
			{
				// The TimerTask runs on the Timer's own thread, so the check is posted to the UI
				// thread because it may show a dialog.
				AppContext.mCurrentActivity.runOnUiThread(new Runnable() 
				{
				    @Override
				    public void run() 
				    {
				    	SIGNificantLog.d("received APP_LOCK_TIMER_SERVICE_STATUS_FIRED intent! now check if app session is still valid");
				    	
				    	final long myCurrentTime = Calendar.getInstance().getTimeInMillis();
						// Once past the end time, no further check is scheduled; the chain
						// restarts only through updateSession.
						if (myCurrentTime >= sAppSessionTimeEnding) 
						{
							showAuthentificationDialog();
						} 
						else 
						{
							calculateSessionCheckInterval();
						}
				    }//run
				});	
			}
		}, sAppSessionCheckInterval);
	}
	
	private static boolean isPasswordSaved()
	{
		// A null or empty stored password counts as not saved.
		String saved_password = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_password), null);
		return !TextUtils.isEmpty(saved_password);
	}
	
	public static boolean handleAuthentificationAttempt(String usernameFromValidation, String passwordFromValidation)
	{
		if(TextUtils.isEmpty(usernameFromValidation) || TextUtils.isEmpty(passwordFromValidation))
		{
			return false;
		}
		else
		{
			if(isPasswordSaved() == false)
			{
				//save password, if this is the first (and real authentification)
				SharedPreferences.Editor editor = AppContext.mPreferences.edit();
				// The first attempt with non-empty input always stores the credentials as entered
				// and succeeds if the commit succeeds.
				editor.putString(AppContext.mResources.getString(R.string.pref_key_server_username), usernameFromValidation);
				editor.putString(AppContext.mResources.getString(R.string.pref_key_server_password), passwordFromValidation);
				return editor.commit();
			}
			else
			{
				String saved_username = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_username), "");
				String saved_password = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_password), "");
				
				//hash the input password:
				try
				{
					String input_username = usernameFromValidation;
					// Both the input and the stored value are hashed with SHAsum and compared as
					// digests; the username is compared as it is, case-sensitively.
					String input_password = SoapEnvelopeHeader.SHAsum(passwordFromValidation.getBytes());
					
					//now we have now two hash based password to compare:
					saved_password = SoapEnvelopeHeader.SHAsum(saved_password.getBytes());
					
					if(input_username.equals(saved_username) && input_password.equals(saved_password))
					{
						//ok, correct username and password
						return true;				
					}
					else
					{
						//not same, wrong entry
						return false;
					}
				}
				catch (Exception ex)
				{
					// Any exception while hashing counts as a failed attempt.
					ex.printStackTrace();
					return false;
				}
			}
		}
	}
	
	public static boolean isAppSessionEnabled()
	{
		// The comparison is strict, so a duration of exactly 1000 ms or less disables the session
		// lock.
		if(sAppSessionDuration > MIN_LOCK_CHECK_INTERVAL)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public static void endApp()
	{
		// Ends the whole process through System.exit(0).
		System.exit(0);
	}
	
	/**
	 * Removes dialog 97, the id showAuthentificationDialog shows, so the activity builds a fresh
	 * dialog; the new instance is kept in sSessionDialog.
	 */
	public static AuthentificationDialog getAuthentificationDialog()
	{
		//remove the old dialog before creating a new one
		AppContext.mCurrentActivity.removeDialog(97);
		
		sSessionDialog = new AuthentificationDialog(AppContext.mCurrentActivity, AuthentificationDialogType.AppSessionAuthentification);
		return sSessionDialog;
	}
	
	public static void onDestroy()
	{
		// Stops any pending check; a later updateSession still works because
		// calculateSessionCheckInterval creates a new Timer.
		if(mAlarmTimer_AppLock != null)
		{
			mAlarmTimer_AppLock.cancel();
			mAlarmTimer_AppLock.purge();
		}

		mAlarmTimer_AppLock = null;
	}
}
