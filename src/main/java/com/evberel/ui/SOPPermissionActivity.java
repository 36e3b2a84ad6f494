/*
 * An activity that starts signature capture from parameters passed in its intent: a token, a
 * server URL, foreground and background colors, and a request code. onCreate initialises the
 * shared app context, registers its fragment manager with SOPErrorHandling, and asks
 * PermissionsHandler to show a permission dialog if needed. The five parameters survive recreation
 * in two ways: as a retained HashMap and as saved instance state, both using the LASTCONFIG_ keys.
 * startCorrectActivity hands the parameters to SOPOnlineCommunication. Any activity result that
 * comes back is passed on to this activity's caller, and the activity then finishes.
 */
package com.evberel.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.evberel.enums.AppType;
import com.evberel.handler.DialogHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.ISOPActivityStart;
import com.evberel.signonphone.SOPErrorHandling;
import com.evberel.signonphone.online.SOPOnlineCommunication;

import java.util.HashMap;

public class SOPPermissionActivity extends AppCompatActivity implements ISOPActivityStart
{
	private static final String DEBUG_TAG = "SOPPermissionActivity";
	
	/**
	 * LASTCONFIG_ keys name the values in both the saved Bundle and the retained map, while
	 * BUNDLE_ keys name the intent extras that callers supply.
	 */
	private static final String LASTCONFIG_TOKEN = "lastconfig_token";
	public static final String BUNDLE_TOKEN = "token";
	private String mToken = null;
	
	private static final String LASTCONFIG_SERVER_URL = "lastconfig_server_url";
	public static final String BUNDLE_SERVER_URL = "server_url";
	private String mServerUrl = null;
	
	private static final String LASTCONFIG_FOREGROUD_COLOR = "lastconfig_foregroundColor";
	public static final String BUNDLE_FOREGROUD_COLOR = "foregroundColor";
	/**
	 * A value of 0 means no color was given; getInt also returns 0 for a missing extra.
	 */
	private int mForegroundColor = 0;		
	
	private static final String LASTCONFIG_BACKGROUND_COLOR = "lastconfig_backgroundColor";
	public static final String BUNDLE_BACKGROUND_COLOR = "backgroundColor";
	private int mBackgroundColor = 0;		
	
	private static final String LASTCONFIG_ACTIVITY_REQUEST_CODE = "lastconfig_activityRequestCode";
	public static final String BUNDLE_ACTIVITY_REQUEST_CODE = "activityRequestCode";
	private int mActivityRequestCode;		

	private FragmentManager mFragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signonphone_permission);

		SIGNificantLog.d(DEBUG_TAG, "SOPPermissionActivity onCreate!");
		
		// The app context is set up before doAppSetup and the logging and permission calls that
		// follow.
		AppContext.init(this);
		
		doAppSetup();

		GeneralUtils.logAppInformation(this, DEBUG_TAG);
		setFragmentManager();
		
		// Asks the shared permission handler to show its dialog if one is needed for this
		// activity.
		PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, false);
				
		Bundle extras = getIntent().getExtras();
		
		if(extras != null)
		{
		    // Intent extras are read first; values restored below replace them after a recreation.
		    mToken = extras.getString(BUNDLE_TOKEN);
		    mServerUrl = extras.getString(BUNDLE_SERVER_URL);
		    mForegroundColor = extras.getInt(BUNDLE_FOREGROUD_COLOR);
		    mBackgroundColor = extras.getInt(BUNDLE_BACKGROUND_COLOR);
		    mActivityRequestCode = extras.getInt(BUNDLE_ACTIVITY_REQUEST_CODE);
		}

		// A retained object exists only when this instance replaced one that returned a map from
		// onRetainCustomNonConfigurationInstance.
		Object lastConfig = getLastCustomNonConfigurationInstance();
		
		// The saved Bundle is used only when there is no retained object.
		if(lastConfig == null && savedInstanceState != null)
		{							
			mToken = savedInstanceState.getString(LASTCONFIG_TOKEN);
			mServerUrl = savedInstanceState.getString(LASTCONFIG_SERVER_URL);
			mForegroundColor = savedInstanceState.getInt(LASTCONFIG_FOREGROUD_COLOR);
			mBackgroundColor = savedInstanceState.getInt(LASTCONFIG_BACKGROUND_COLOR);
			mActivityRequestCode = savedInstanceState.getInt(LASTCONFIG_ACTIVITY_REQUEST_CODE);
		}
		else
		{
			// This branch also runs on a fresh start, when both are null; the map is then null and
			// the extras remain in effect.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> mapLastConfig = (HashMap<String, Object>) lastConfig;
			{
				if(mapLastConfig != null)
				{
					mToken = (String) mapLastConfig.get(LASTCONFIG_TOKEN);
					mServerUrl = (String) mapLastConfig.get(LASTCONFIG_SERVER_URL);
					// The values unbox without error because the map was filled from int fields.
					mForegroundColor = (Integer) mapLastConfig.get(LASTCONFIG_FOREGROUD_COLOR);
					mBackgroundColor = (Integer) mapLastConfig.get(LASTCONFIG_BACKGROUND_COLOR);
					mActivityRequestCode = (Integer) mapLastConfig.get(LASTCONFIG_ACTIVITY_REQUEST_CODE);
				}
			}
		}
					
		// With no color extra this stays 0, so the default text and progress bar colors are kept.
		if(mForegroundColor != 0)
		{
			// text and progress bar coloring
			TextView textViewProgressTokenInfo = (TextView) findViewById(R.id.textViewProgressTokenInfo);
			textViewProgressTokenInfo.setTextColor(mForegroundColor);
			// A static field, so dialogs built by DialogHandler use this color as well.
			DialogHandler.sSOPPrimaryColor = mForegroundColor;
			
			// A failure while tinting the progress bar is printed and ignored, so onCreate still
			// completes.
			try
			{
		    	ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarToken);		    	
		    	progressBar.getIndeterminateDrawable().setColorFilter(mForegroundColor, PorterDuff.Mode.SRC_IN);
			}
		    catch(Exception ex)
		    {
		    	ex.printStackTrace();
		    }
		}
	}
	
	@Override
 	protected void onResume()
	{
		super.onResume();
		// The permission handler is notified on every resume.
		PermissionsHandler.sharedInstance().onResume(this);
	}	
	
	private void doAppSetup()
	{
		// The app type changes only when the context reports a combined client and sign-on-phone
		// app.
		if(AppContext.isClientAndSignOnPhoneApp())
		{
			AppContext.setAppType(AppType.SIGNificantSignOnPhone4Android);
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
 		SIGNificantLog.d(DEBUG_TAG, "onRetainNonConfigurationInstance");
		// The next instance receives this map from getLastCustomNonConfigurationInstance, where it
		// takes priority over the saved Bundle.
		HashMap<String, Object> mapLastConfig = new HashMap<String, Object>();
		
		mapLastConfig.put(LASTCONFIG_TOKEN, mToken);
		mapLastConfig.put(LASTCONFIG_SERVER_URL, mServerUrl);
		mapLastConfig.put(LASTCONFIG_FOREGROUD_COLOR, mForegroundColor);
		mapLastConfig.put(LASTCONFIG_BACKGROUND_COLOR, mBackgroundColor);
		mapLastConfig.put(LASTCONFIG_ACTIVITY_REQUEST_CODE, mActivityRequestCode);	
		
		return mapLastConfig;
	}	

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
 		SIGNificantLog.d(DEBUG_TAG, "onSaveInstanceState");
		// These keys match the ones used in the retained map, and onCreate reads them back only
		// when there is no retained map.
		outState.putString(LASTCONFIG_TOKEN, mToken);
		outState.putString(LASTCONFIG_SERVER_URL, mServerUrl);
		outState.putInt(LASTCONFIG_FOREGROUD_COLOR, mForegroundColor);
		outState.putInt(LASTCONFIG_BACKGROUND_COLOR, mBackgroundColor);
		outState.putInt(LASTCONFIG_ACTIVITY_REQUEST_CODE, mActivityRequestCode);

		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		// Preparing and creating dialogs are both delegated to the shared DialogHandler instance.
		DialogHandler.getInstance().onPrepareDialog(id, dialog, args);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		return DialogHandler.getInstance().onCreateDialog(id, args);
	}	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SIGNificantLog.d("SOPPermissionActivity: onRequestPermissionsResult");
		
		// The permission result goes to the shared handler, which also took part in the check made
		// in onCreate.
		PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}	

	@Override
	public boolean startCorrectActivity(boolean isRoaming, boolean showToastMessage)
	{
		// The root view is shown before capture starts, and the method returns true once capture has
		// started.
		View rootView = this.findViewById(R.id.sop_permission_root);
		// The root view is made visible before capture starts.
		rootView.setVisibility(View.VISIBLE);

		try
		{
			// If starting capture throws, the activity ends with RESULT_CANCELED and returns
			// false.
			SOPOnlineCommunication.sharedInstance().startCaptureSignatureFromSDK(mToken, mServerUrl, mForegroundColor, mBackgroundColor, mActivityRequestCode);
		}
		catch(Exception ex)
		{
			SIGNificantLog.d(DEBUG_TAG, "startCaptureSignatureFromSDK failed: " + ex.getMessage());
			ex.printStackTrace();
			setResult(RESULT_CANCELED);
			finish();
			return false;
		}

		return true;
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 14 with RESULT_OK, and only when the permission handler allows it,
		// builds a DeviceUuidFactory for this activity.
		if (requestCode == 14)
		{
			if (resultCode == RESULT_OK)
			{
				if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this))
				{
					DeviceUuidFactory factory = new DeviceUuidFactory(this);
				}
			}
		}
		
		// Whatever the request code, the result code and data are passed on unchanged and the
		// activity closes.
		setResult(resultCode, data);
		finish();
	}
	
	private void setFragmentManager()
	{
		mFragmentManager = getSupportFragmentManager();
		
		// Gives the shared error-handling instance this activity's support fragment manager.
		SOPErrorHandling.sharedInstance().setFragmentManager(mFragmentManager);
	}

}
