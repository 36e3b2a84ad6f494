/*
 * Captures a finished signature from the signature view and hands it back to the calling activity.
 * processCompletedSignature packs the signature data, colors, screen-to-document matrix, bounding
 * boxes and the current rect and workstep ids into one result Intent. It then takes one of three
 * paths: it sends a bio-verification broadcast and waits for the reply in mMessageReceiver, it
 * shows a free-workstep dialog whose OK button finishes with that Intent, or it finishes at once.
 * The lifecycle methods drive LocationHandler and the Bluetooth pen library. mAktRectId and
 * mAktWorkstepId come from the launch extras or from the map kept across configuration changes.
 * mProgressDialog is shared by the dialog code and the receiver.
 */
package com.evberel.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renreria.android.library.RenreriaLibrary;
import com.renreria.android.library.RenreriaLibraryEventCallback;
import com.evberel.enums.ShowSignedWithResult;
import com.evberel.enums.SignatureModes;
import com.evberel.enums.RenreriaFiltering;
import com.evberel.enums.RenreriaHandedness;
import com.evberel.enums.WorkstepFreeCounterlistCheckResult;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.inapp.IABManager;
import com.evberel.inapp.WorkstepCounter;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature_sdk.R;

import java.io.File;
import java.util.HashMap;

/**
 * Activity that captures a signature and returns it to the caller through setResult. Depending on
 * configuration, the result may first pass through bio-verification or a free-workstep dialog.
 * Also drives Renreria Bluetooth pen input and location handling.
 */
public class CaptureSignature extends AbstractNamirialSigningActivity implements
													  	ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Extra key for a float DPI read in onCreate. If it is missing, getFloat yields 0f, and
	 * onCreate then falls back to the resolution preference.
	 */
	public static final String BUNDLE_DPI = "DPI";

	/**
	 * Launch extra keys read in onCreate. A missing boolean reads as false, so bio-verification is
	 * off unless the caller asks for it.
	 */
	public static final String BUNDLE_BIO_VERIFICATION = "BioVerification";
	public static final String BUNDLE_AKT_RECT_ID = "bundle_aktRectId";
	public static final String BUNDLE_AKT_WORKSTEP_ID = "bundle_aktWorkstepId";

	/**
	 * The same action is used for the outgoing request and for the local receiver filter. The
	 * activity therefore also hears its own request, whose status 1 matches no branch in onReceive
	 * and is ignored.
	 */
	public static final String INTENT_BIO_VERIFICATION_ACTION = "bio-verification";
	/**
	 * Key for an int that showBioErrorDialog uses as a string resource id when it is greater than
	 * -1.
	 */
	public static final String INTENT_BIO_VERIFICATION_ERROR_CODE_BUNDLE_KEY = "internalErrorCode";
	public static final String INTENT_BIO_VERIFICATION_UNLOCALIZED_ERROR = "unlocalizedError";
	/**
	 * Key for the status int that onReceive compares against the BIO_VERIFICATION_* values.
	 */
	public static final String INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY = "status";

	/**
	 * Status values carried under INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY. 1 marks an outgoing
	 * request, 2 success and 3 a generic failure.
	 */
	public static final int BIO_VERIFICATION_REQUEST = 1;
	public static final int BIO_VERIFICATION_OK = 2;
	public static final int BIO_VERIFICATION_OTHER_ERROR = 3;

	/**
	 * Status values that onReceive maps to the three error dialogs: verification, decrypt and
	 * user-suspended.
	 */
	public static final int BIO_VERIFICATION_ERROR = 12864;
	public static final int BIO_VERIFICATION_DECRYPT_ERROR = 13409;
	public static final int BIO_VERIFICATION_USER_SUSPENDED_ERROR = 13407;

	/**
	 * Text forms built by concatenation, e.g. "ERROR_" + 12864 gives "ERROR_12864".
	 */
	public static final String BIO_VERIFICATION_ERROR_CODE = "ERROR_" + BIO_VERIFICATION_ERROR;
	public static final String BIO_VERIFICATION_DECRYPT_ERROR_CODE = "ERROR_" + BIO_VERIFICATION_DECRYPT_ERROR;
	public static final String BIO_VERIFICATION_USER_SUSPENDED_ERROR_CODE = "ERROR_" + BIO_VERIFICATION_USER_SUSPENDED_ERROR;

	protected static final int DIALOG_NETWORK_ERROR_GENERIC_UNKNOWN = 1;

	/**
	 * Dialog ids dispatched by the switch statements in internalCreateDialog and
	 * internalPrepareDialog.
	 */
	public static final int DIALOG_BIO_PROGRESS = 3;
	public static final int DIALOG_BIO_VERIFICATION_ERROR = 4;
	public static final int DIALOG_BIO_USER_SUSPENDED_ERROR = 5;
	public static final int DIALOG_BIO_DECRYPT_ERROR = 6;

	public static final int DIALOG_FREE_WORSTEP_SIGNS_LEFT = 7;
	public static final int DIALOG_NO_FREE_WORSTEP_SIGNS_LEFT = 8;
	public static final int DIALOG_ENABLE_LOCATION = 9;

	/**
	 * Carries the resolved error text from showBioErrorDialog into the error dialogs, where both
	 * create and prepare read it.
	 */
	private static final String BUNDLE_KEY_ERROR_MESSAGE = "ErrorMessage";

	// CreateSignature Intent Bundle Keys
	public static final String INTENT_BUNDLE_SignatureDataContainer = "com.evberel.signature.SignatureDataContainer";
	/**
	 * Set instead of INTENT_BUNDLE_SignatureDataContainer when the packet count is over the bundle
	 * limit. A result carries exactly one of the two, so the caller has to check which is present.
	 */
	public static final String INTENT_BUNDLE_SignatureDataContainerPath = "com.evberel.signature.SignatureDataContainerPath";
	public static final String INTENT_BUNDLE_SignatureColors = "com.evberel.signature.SignatureColors";
	public static final String INTENT_BUNDLE_SignatureThicknesses = "com.evberel.signature.Thicknesses";
	/**
	 * Holds the nine float values of the view's screen-to-document Matrix.
	 */
	public static final String INTENT_BUNDLE_Screen2DocMatrix = "com.evberel.signature.Screen2DocMatrix";

	/**
	 * Signature bounding box. It is widened to take in the sign-date rect when a date or
	 * signed-with line is shown.
	 */
	public static final String INTENT_BUNDLE_SignatureBoundingBoxLeft = "com.evberel.signature.SignatureBoundingBoxLeft";
	public static final String INTENT_BUNDLE_SignatureBoundingBoxTop = "com.evberel.signature.SignatureBoundingBoxTop";
	public static final String INTENT_BUNDLE_SignatureBoundingBoxRight = "com.evberel.signature.SignatureBoundingBoxRight";
	public static final String INTENT_BUNDLE_SignatureBoundingBoxBottom = "com.evberel.signature.SignatureBoundingBoxBottom";

	/**
	 * The area of the document that was highlighted for signing, taken from
	 * mSigView.getSignAreaDoc().
	 */
	public static final String INTENT_BUNDLE_SignAreaDocLeft = "com.evberel.signature.SignAreaDocLeft";
	public static final String INTENT_BUNDLE_SignAreaDocTop = "com.evberel.signature.SignAreaDocTop";
	public static final String INTENT_BUNDLE_SignAreaDocRight = "com.evberel.signature.SignAreaDocRight";
	public static final String INTENT_BUNDLE_SignAreaDocBottom = "com.evberel.signature.SignAreaDocBottom";

	/**
	 * The ids received at launch, passed back unchanged so the caller can match the result to its
	 * rect and workstep.
	 */
	public static final String INTENT_BUNDLE_AktRectId = "com.evberel.signature.ibundle_aktRectId";
	public static final String INTENT_BUNDLE_AktWorkstepId = "com.evberel.signature.ibundle_aktWorkstepId";

	// workstep related
	private static final String BUNDLE_FREE_WORSTEP_SIGN = "freeWorkstepSign";
	/**
	 * Keys for the free-workstep dialog bundle. BUNDLE_INTENT carries the finished result Intent
	 * as a Parcelable, so the dialog's OK button can complete the activity with it.
	 */
	private static final String BUNDLE_FREE_WORSTEP_SIGN_LEFT = "freeWorkstepSignsLeft";
	private static final String BUNDLE_FREE_WORSTEP_SIGN_NEXT_DATE = "freeWorkstepSignsNextDate";
	private static final String BUNDLE_INTENT = "intentBundleKey";

	/**
	 * Keys in the HashMap passed from onRetainNonConfigurationInstance to
	 * getLastNonConfigurationInstance across a configuration change.
	 */
	private static final String LASTCONFIG_aktRectId = "last_aktRectId";
	private static final String LASTCONFIG_aktWorkstepId = "last_aktWorkstepId";

	// renreria related
	RenreriaLibrary mRenreriaLibrary = null;
	/**
	 * Set in onResume from the screen size and preference, then flipped by toggleHandedness before
	 * it reaches the library.
	 */
	private RenreriaHandedness mHandedness = RenreriaHandedness.RENRERIA_RIGHTHANDED;

	/**
	 * Start as the launch extras and are replaced by the retained values after a configuration
	 * change.
	 */
	private String mAktRectId;
	private String mAktWorkstepId;

	/**
	 * Assigned only when DIALOG_BIO_PROGRESS is created. onReceive and showBioErrorDialog call
	 * dismiss on it, so the progress dialog must be shown before a verification reply arrives.
	 */
	private ProgressDialog mProgressDialog = null;

	public CaptureSignature()
	{

	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		SIGNificantLog.d("CaptureSignature, onCreate");

		super.onCreate(savedInstanceState);

		// bio-verification receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(INTENT_BIO_VERIFICATION_ACTION));

		// The receiver for INTENT_BIO_VERIFICATION_ACTION is registered before this line and
		// unregistered in onDestroy. This default handedness is replaced in onResume.
		mHandedness = RenreriaHandedness.RENRERIA_RIGHTHANDED;

		Bundle initBundle = getIntent().getExtras();
		if (initBundle != null)
		{
			if (mSigView != null)
				mSigView.setDPI(initBundle.getFloat(BUNDLE_DPI)); // info: load Dpi before setting Signposition which needs Dpi info
			// Decides in processCompletedSignature whether the result goes to bio-verification
			// first.
			mIsBioVerificationNeeded = initBundle.getBoolean(BUNDLE_BIO_VERIFICATION);
			mAktRectId = initBundle.getString(BUNDLE_AKT_RECT_ID);
			mAktWorkstepId = initBundle.getString(BUNDLE_AKT_WORKSTEP_ID);
		}

		if (mSigView != null)
		{
			// getFloat returns 0f when no DPI extra was given. In that case the preference string
			// is parsed with Float.valueOf, and a non-numeric preference would throw
			// NumberFormatException.
			if (mSigView.getDPI() <= 0f)
				mSigView.setDPI(Float.valueOf(AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_gfx_resolution), getResources().getString(R.string.pref_default_gfx_resolution))));

			SIGNificantLog.d( "CaptureSignature onCreate, DPI: " + mSigView.getDPI());

			SIGNificantLog.d( "CaptureSignature onCreate, mView.mSigPositioning: " + mSigView.getSigPositioning());
		}

		// Retained data is present only after a configuration change. Its ids override those read
		// from the extras, so the values in effect before rotation are kept.
		Object data = getLastNonConfigurationInstance(); // load retained data
		if (data != null)
		{
			// The map is the one returned by this class's onRetainNonConfigurationInstance, with
			// both keys added there.
			HashMap ht = (HashMap) data;

			mAktRectId = (String) ht.get(LASTCONFIG_aktRectId);
			mAktWorkstepId = (String) ht.get(LASTCONFIG_aktWorkstepId);
		}


		// Visibility depends on the rect id, so it has to run after the retained id has been
		// applied.
		if (mSkipButton != null)
			mSkipButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(mAktRectId));

		// Runs only on the very first creation. A rotation brings saved state or retained data, so
		// permissions and location are not requested again.
		if (savedInstanceState == null && data == null) // in initialization
		{
			boolean bUseGPSHeavily = false;
			if (AppContext.isClientApp() || AppContext.isStandaloneApp())
			{
				LicenseCombinationHandler.LicenseCombinationType licenseCombinationType = LicenseCombinationHandler.sharedInstance().getLicenseType();
				// Only the four not-paid in-app license types, in a client or standalone app,
				// switch on heavy GPS use.
				if (licenseCombinationType == LicenseCombinationHandler.LicenseCombinationType.CLIENT_INAPP_NOT_PAID_SERVER_LICENSED ||
						licenseCombinationType == LicenseCombinationHandler.LicenseCombinationType.CLIENT_INAPP_NOT_PAID_SERVER_NOT_LICENSED ||
						licenseCombinationType == LicenseCombinationHandler.LicenseCombinationType.CLIENT_INAPP_NOT_PAID_SERVER_LICENSED_UNKNOWN ||
						licenseCombinationType == LicenseCombinationHandler.LicenseCombinationType.STANDALONE_INAPP_NOT_PAID)
				{
					bUseGPSHeavily = true;
				}
			}


			LocationHandler.handleLocationAndStoragePermissions(bUseGPSHeavily, true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Started here and paused or stopped through LocationHandler in onPause and onStop, so
		// updates follow the visible lifetime.
		LocationHandler.startLocationUpdates();
	}

	@Override
	protected void onResume() {
		super.onResume();

		LocationHandler.onResume();
		// The IAB connection is set up on each resume; the workstep counter used in
		// processCompletedSignature is an in-app component.
		IABManager.sharedInstance().connect();

		// A screen larger than MIN_STYLUSMODE_SCREENDIAGONAL counts as a tablet. Only on tablets
		// is the handedness preference applied.
		float fDiagonal = Calculate.CalcScreenDiagonal(getResources());
		SIGNificantLog.d("bildschirmdiagonale: " + fDiagonal);
		boolean bTabletScreen = false;
		if (fDiagonal > FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL)
		{
			bTabletScreen = true;
		}

		boolean bRenreriaPen = PenDeviceDetector.isRenreriaPenEnabledInPrefs();

		// check bluetooth-preference and whether bluetooth is supported for Renreria Pen Mode
		if (bRenreriaPen)
		{
			// When the adapter is present and enabled, the pen library is created once and reused,
			// then resumed and bound to the view on each resume.
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// If Bluetooth is missing or off, the code falls back from the Renreria pen only when
			// finger signing is allowed. Otherwise bRenreriaPen stays true and Bluetooth mode is
			// still selected below.
			if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
			{
				// Device does not support Bluetooth or is disabled
				if (AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign))
				{
					SIGNificantToast.makeText(AppContext.mContext,
							getString(R.string.toast_renreria_pen_support_but_no_bluetooth),
							Toast.LENGTH_LONG).show();
					bRenreriaPen = false;
				}
			}
			else
			{
				// Creates the library only once; later resumes reuse it. setView is still called
				// on every resume.
				if (mRenreriaLibrary == null)
					initRenreriaLibrary();

				mRenreriaLibrary.onResume();
				mRenreriaLibrary.setView(mSigView);
			}
		}

		if (bTabletScreen)
		{
			String handedness = AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_rightlefthanded), getResources().getString(R.string.pref_default_rightlefthanded));
			// Only "right", in any letter case, selects right-handed. Any other value, e.g. "Left"
			// or an empty string, selects left-handed.
			if (handedness.equalsIgnoreCase("right")) // right handed
				mHandedness = RenreriaHandedness.RENRERIA_RIGHTHANDED;
			else
				mHandedness = RenreriaHandedness.RENRERIA_LEFTHANDED;
		}
		else
		{
			mHandedness = RenreriaHandedness.RENRERIA_RIGHTHANDED;
		}

		// Flips the value just set, so a "right" preference reaches the library as left-handed.
		// Nothing changes when no library exists.
		toggleHandedness();

		// handle disabled pen-signing also
		if(PenDeviceDetector.isAnyPenActiveAndSupported())
		{
			setNewSignatureMode(bRenreriaPen ? SignatureModes.SignatureMode_Bluetooth: SignatureModes.SignatureMode_Pen);
		}
		else
		{
			setNewSignatureMode(SignatureModes.SignatureMode_Touch);
			PenDeviceDetector.penDeleted();
		}
		showSignModeToastMessage();

		// Pen settings and hint are set up after the mode is chosen, so they follow the current
		// mode.
		if (mSigView != null)
		{
			mSigView.initializePenSettings(false);
			mSigView.setupPenHint();
		}

	}


	@Override
	protected boolean isSigningOnlyAllowedInLandscape()
	{
		// The landscape restriction comes from a boolean resource, not a user preference.
		return AppContext.mResources.getBoolean(R.bool.pref_default_CaptureSignatue_only_landscape);
	}


	@Override
	protected boolean isMovingSignatureViewAllowed()
	{
		return FeatureDetector.hasTabletDisplay();
	}


	/**
	 * Adds no entries, and the click handler below returns false, so this activity contributes no
	 * overflow actions.
	 */
	@Override
	protected void onCreateOverflowButtonPopupMenu(PopupMenu menu)
	{}

	@Override
	protected boolean onOverflowButtonPopupMenuItemClicked(MenuItem item)
	{
		return false;
	}


	@Override
	protected boolean isAllowedToAlterSignatureColor()
	{
		return AppContext.mResources.getBoolean(R.bool.pref_default_allow_change_sig_color);
	}


	@Override
	protected void onDisconnectSignatureClicked()
	{}


	@Override
	protected boolean isAllowedToShowAcceptButtonForTooShortSignature()
	{
		// The resource states whether to hide the button, so it is negated to answer "allowed to
		// show".
		return !AppContext.mResources.getBoolean(R.bool.pref_default_sig_too_short_hide_acceptButton);
	}


	@Override
	protected boolean isAllowedToShowCancelButtonForTooShortSignature()
	{
		return true;
	}

	@Override
	protected void onRetrySignatureClicked()
	{}

	/**
	 * Forwards the result to PermissionsHandler first. It then starts location updates on the
	 * first granted fine or coarse location entry and returns, so later entries are not examined.
	 */
	@Override
	public void onRequestPermissionsResult(	int _requestCode,
	                                       	String[] _permissions,
	                                       	int[] _grantResults)
	{
		PermissionsHandler.sharedInstance().onRequestPermissionsResult(_requestCode, _permissions, _grantResults);

		for (int i = 0; i < _permissions.length; i++)
		{
			// The length check covers an interrupted request, which delivers empty arrays.
			boolean bAskPermissionAllowed = _grantResults.length > 0 && _grantResults[i] == PackageManager.PERMISSION_GRANTED;

			if (bAskPermissionAllowed)
			{
				if (Manifest.permission.ACCESS_FINE_LOCATION.equals(_permissions[i]) ||
					Manifest.permission.ACCESS_COARSE_LOCATION.equals(_permissions[i]))
				{
					LocationHandler.startLocationUpdates();
					LocationHandler.handleLocationPermission(true);
					return;
				}
			}
		}
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// The library exists only after a Bluetooth-enabled resume, hence the null checks in each
		// lifecycle method.
		if (mRenreriaLibrary != null)
			mRenreriaLibrary.onPause();

		LocationHandler.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (mRenreriaLibrary != null)
			mRenreriaLibrary.onStop();

		LocationHandler.onStop();
	}

	@Override
	public void onDestroy()
	{
		// Unregisters the receiver added in onCreate before teardown, so no verification reply
		// reaches a destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
		if (mRenreriaLibrary != null)
			mRenreriaLibrary.onDestroy();
	}

	/**
	 * Reuses the finished result Intent, so every signature extra travels with the request. The
	 * status marks it as a request.
	 */
	private void requestBioVerification(Intent intent)
	{
		intent.setAction(INTENT_BIO_VERIFICATION_ACTION);
		intent.putExtra(INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY, BIO_VERIFICATION_REQUEST);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Returns false without building a result when the superclass rejects the signature. Otherwise
	 * it returns true on every path, including those still waiting for a dialog or verification
	 * reply.
	 */
	@Override
	protected boolean processCompletedSignature(boolean _bSigChanged)
	{
		if (!super.processCompletedSignature(_bSigChanged))
			return false;

		// WorkstepCounter handling
		WorkstepCounter workstepCounter = WorkstepCounter.sharedInstance();
		// The workstep check decides whether free signing is available. That in turn decides the
		// signed-with output and which workstep dialog, if any, is shown.
		WorkstepFreeCounterlistCheckResult workstepFreeCounterlistCheckResult = workstepCounter.check4Workstep2BAdded2FreeCounterList(mAktWorkstepId);
		boolean bAllowSigning = WorkstepCounter.isFreeSigningAvailable(workstepFreeCounterlistCheckResult);
		int nFreeWorksteps = workstepCounter.getFreeWorkstepsLeft(); // needed by the free-workstep-popup-messages
        ShowSignedWithResult showSignedWithResult = SignHandler.getShowSignedWithResult(bAllowSigning);
		// Read below: a value above 0 shows the signs-left dialog, 0 shows the no-signs-left
		// dialog, and a negative value finishes directly. Bio-verification takes precedence over
		// all three.
		int counterState4FreeWorksteps = WorkstepCounter.showFreeWorkstepsLeftDialog(workstepFreeCounterlistCheckResult, showSignedWithResult, nFreeWorksteps);
		// Date text placed into both workstep dialogs.
		String sCounterDate = workstepCounter.getNextNewCounterDate().toLocaleString();

		boolean bWithSignDate = AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_show_date_location_signature),getResources().getBoolean(R.bool.pref_default_show_date_location_signature));
		boolean bWithSignedWith = WorkstepCounter.showSignedWith(showSignedWithResult);

		// calculate bounding Box if signature should be output into document
		RectF doc_rectBB = mSigView.getSignatureBoundingBoxRectF();
		// Widens the bounding box to the union with the last sign rect. Example: box
		// (100,200,300,260) and rect (80,270,320,290) give (80,200,320,290).
		if (bWithSignDate || bWithSignedWith)
		{
			// add signDate-Rect

			RectF signRectScreen = mSigView.getSignRectScreenLast();
			doc_rectBB.left = Math.min(doc_rectBB.left, signRectScreen.left);
			doc_rectBB.right = Math.max(doc_rectBB.right, signRectScreen.right);
			doc_rectBB.top = Math.min(doc_rectBB.top, signRectScreen.top);
			doc_rectBB.bottom = Math.max(doc_rectBB.bottom, signRectScreen.bottom);

		}

		// Builds the container that getSignatureDataContainer returns on the next line, so the two
		// calls must stay in this order.
		mSigView.StoreSignature2SignatureDataContainer(AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_debug_savesigdatacontainer), getResources().getBoolean(R.bool.pref_default_savesigdatacontainer)));  // create SignatureDataContainer-object

		mSignatureData = mSigView.getSignatureDataContainer();

		Intent resultIntent = new Intent();

		// decide whether to pass SigDataContainer as direct data-object, or as path to file
		int bundle_max_4_packetanz = AppContext.mResources.getInteger(R.integer.pref_default_max_packets_4_bundle);
		// Uses strict "greater than": with a limit of N, exactly N packets still go into the
		// bundle and N+1 go to a file.
		if (mSignatureData.getSignatureData().length > bundle_max_4_packetanz)
		{
			// A fixed file name in the app's files directory. The existing file is deleted first
			// so the new container is written in its place.
			String sSignatureDataContainerPath = getFilesDir().toString() + "/sdc";
			File file = new File(sSignatureDataContainerPath);
			if (file.exists())
				file.delete();

			SIGNificantLog.d("CaptureSignature captureCompleteListener, packetanz: " + mSignatureData.getSignatureData().length + " zu groß, speichere in file ");
			mSignatureData.save2File(sSignatureDataContainerPath);
			resultIntent.putExtra(INTENT_BUNDLE_SignatureDataContainerPath, sSignatureDataContainerPath);
		}
		else
		{
			SIGNificantLog.d("CaptureSignature captureCompleteListener, packetanz: " + mSignatureData.getSignatureData().length + " klein genug, übergebe direkt!");
			// Requires the container object to implement Parcelable; otherwise the cast throws
			// ClassCastException.
			resultIntent.putExtra(INTENT_BUNDLE_SignatureDataContainer, (Parcelable) mSignatureData);
		}

		resultIntent.putExtra(CaptureSignature.INTENT_BUNDLE_SignatureColors, mSigView.getSignatureColorsWithIntArray());
		// Matrix.getValues copies all nine entries in row order into the array sent as
		// INTENT_BUNDLE_Screen2DocMatrix.
		Matrix screen2DocMatrix = mSigView.getScreen2DocMatrix();
		float[] arrResultScreen2DocMatrix = new float[9];
		screen2DocMatrix.getValues(arrResultScreen2DocMatrix);

		// send bounding box to parent-activity
		resultIntent.putExtra(INTENT_BUNDLE_AktRectId, mAktRectId);
		resultIntent.putExtra(INTENT_BUNDLE_AktWorkstepId, mAktWorkstepId);
		resultIntent.putExtra(INTENT_BUNDLE_Screen2DocMatrix, arrResultScreen2DocMatrix);
		// The left and right values may come from the widened union computed above.
		resultIntent.putExtra(INTENT_BUNDLE_SignatureBoundingBoxLeft, doc_rectBB.left);
		resultIntent.putExtra(INTENT_BUNDLE_SignatureBoundingBoxTop, doc_rectBB.top);
		resultIntent.putExtra(INTENT_BUNDLE_SignatureBoundingBoxRight, doc_rectBB.right);
		resultIntent.putExtra(INTENT_BUNDLE_SignatureBoundingBoxBottom, doc_rectBB.bottom);

		// signArea coordinates to Hostapplication -> area on doc that has been highlighted for user to sign
		resultIntent.putExtra(INTENT_BUNDLE_SignAreaDocLeft, mSigView.getSignAreaDoc().left);
		resultIntent.putExtra(INTENT_BUNDLE_SignAreaDocTop, mSigView.getSignAreaDoc().top);
		resultIntent.putExtra(INTENT_BUNDLE_SignAreaDocRight, mSigView.getSignAreaDoc().right);
		resultIntent.putExtra(INTENT_BUNDLE_SignAreaDocBottom, mSigView.getSignAreaDoc().bottom);


		// Shows the progress dialog before sending, so mProgressDialog exists when onReceive
		// dismisses it.
		if (mIsBioVerificationNeeded)
		{
			showDialog(DIALOG_BIO_PROGRESS);

			requestBioVerification(resultIntent);
		}
		else if (counterState4FreeWorksteps > 0)  // free signatures are left -> count down till counter-reset is reached
		{
			// Packs the count, date and result Intent so the dialog can show the numbers and
			// finish with the Intent when OK is pressed.
			Bundle freeStepBundle = new Bundle();
			freeStepBundle.putInt(BUNDLE_FREE_WORSTEP_SIGN_LEFT, nFreeWorksteps);
			freeStepBundle.putString(BUNDLE_FREE_WORSTEP_SIGN_NEXT_DATE, sCounterDate);
			freeStepBundle.putParcelable(BUNDLE_INTENT, resultIntent);
			showDialog(DIALOG_FREE_WORSTEP_SIGNS_LEFT, freeStepBundle);
		}
		else if (counterState4FreeWorksteps == 0)  // there're no free worksteps left
		{
			// Passes the maximum free count, not the remaining count, for the no-signs-left
			// message.
			Bundle freeStepBundle = new Bundle();
			freeStepBundle.putInt(BUNDLE_FREE_WORSTEP_SIGN, workstepCounter.getMaxFreeWorksteps());
			freeStepBundle.putString(BUNDLE_FREE_WORSTEP_SIGN_NEXT_DATE, sCounterDate);
			freeStepBundle.putParcelable(BUNDLE_INTENT, resultIntent);
			showDialog(DIALOG_NO_FREE_WORSTEP_SIGNS_LEFT, freeStepBundle);
		}
		else
			finishWithResult(RESULT_OK, resultIntent);

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returns true for every key, the back key included, so the activity is left only through
		// its buttons or the result paths.
		return true; // consume all key events
	}

	@Override
	protected void onCancelSignatureClicked()
	{
		// info: user wants to cancel signing, returns no signaturedatacontainer -> implicitly marks that cancel has been clicked by user

		// disable all view-buttons
		setViewEnabled(mCancelButton, false);
		// Disables the button and marks no signature before finishing, so a repeated tap cannot
		// send a second result.
		setSignatureAvailable(false);

		// dispatch back to main-application
		finishWithResult(RESULT_CANCELED, new Intent());
	}

	@Override
	protected void onSkipSignatureClicked()
	{
		// info: user wants to skip signing, returns no signaturedatacontainer

		// disable all view-buttons
		setViewEnabled(mSkipButton, false);
		// Result code 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), which lets the caller
		// tell a skip apart from the other results.
		setSignatureAvailable(false);

		// dispatch back to main-application (and notify main-application about skipping)
		finishWithResult(2, new Intent());
	}
	
	/**
	 * Clears the drawn signature only for RESULT_CANCELED. A null Intent is replaced with an empty
	 * one before setResult and finish.
	 */
	private void finishWithResult(	int _nResult,
	                              	Intent _intent)
	{
		if (_nResult == RESULT_CANCELED && mSigView != null)
    		mSigView.clear(); // -> has been implicitly canceled -> delete signature

		if (_intent == null)
			_intent = new Intent();

		setResult(_nResult, _intent);
		SIGNificantLog.d("CaptureSignature, finishWithResult, calling finish, leaving CaptureSignature!");
		finish();
	}



	// ____________________________________________________________________________
	// following methods handle the bio-verification broadcast -> needed for closing of activity

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing status or error code reads as -1. A missing status matches no branch, so
			// nothing happens.
			int verificationStatus = intent.getIntExtra(INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY, -1);
			int internalErrorCode = intent.getIntExtra(INTENT_BIO_VERIFICATION_ERROR_CODE_BUNDLE_KEY, -1);
			String unlocalizedError = intent.hasExtra(INTENT_BIO_VERIFICATION_UNLOCALIZED_ERROR) ? intent.getStringExtra(INTENT_BIO_VERIFICATION_UNLOCALIZED_ERROR) : null;

			// Looks the view up by id if mSigView is unset, because the cancel branch below needs
			// it.
			if (mSigView == null)
				mSigView = (SigView) findViewById(R.id.SigView);

			// On success it finishes with a new, empty Intent rather than the result Intent built
			// in processCompletedSignature.
			if (verificationStatus == BIO_VERIFICATION_OK)	// there's even no error -> success
			{
				mProgressDialog.dismiss();

				finishWithResult(RESULT_OK, new Intent());
			}
			else if (verificationStatus == BIO_VERIFICATION_ERROR)
				showBioErrorDialog(internalErrorCode, unlocalizedError, DIALOG_BIO_VERIFICATION_ERROR);
			else if (verificationStatus == BIO_VERIFICATION_DECRYPT_ERROR)
				showBioErrorDialog(internalErrorCode, unlocalizedError, DIALOG_BIO_DECRYPT_ERROR);
			else if (verificationStatus == BIO_VERIFICATION_USER_SUSPENDED_ERROR)
				showBioErrorDialog(internalErrorCode, unlocalizedError, DIALOG_BIO_USER_SUSPENDED_ERROR);
			else if (verificationStatus == BIO_VERIFICATION_OTHER_ERROR)
			{
				// A generic failure finishes as a cancel, which also clears the signature. If no
				// view can be found, the progress dialog is dismissed and the activity stays open.
				mProgressDialog.dismiss();
				// info: generic error during verification -> treated as user-canceling signing

				if (mSigView != null)
				{
					finishWithResult(RESULT_CANCELED, new Intent());
				}
			}
		}
	};

	/**
	 * Dismisses progress and clears the signature first. A non-negative code is resolved as a
	 * string resource id; otherwise non-empty unlocalized text is used. With neither, no error
	 * dialog appears.
	 */
	private void showBioErrorDialog(int internalErrorCode, String unlocalizedError, int dialogID)
	{
		mProgressDialog.dismiss();

		// there's no good signature to return -> therefore remove signature
		if(mSigView != null)
		{
			mSigView.clear();
			setSignatureAvailable(false);
		}

		Bundle bundle = new Bundle();
		if (internalErrorCode > -1)
		{
			String sErrorMsg = getString(internalErrorCode);
			bundle.putString(CaptureSignature.BUNDLE_KEY_ERROR_MESSAGE, sErrorMsg);
			showDialog(dialogID, bundle);
		}
		else if (unlocalizedError != null && !TextUtils.isEmpty(unlocalizedError))
		{
			bundle.putString(CaptureSignature.BUNDLE_KEY_ERROR_MESSAGE, unlocalizedError);
			showDialog(dialogID, bundle);
		}
	}



	/**
	 * Builds each dialog once from the supplied builder and returns null for ids it does not know.
	 * Per-show contents are refreshed in internalPrepareDialog.
	 */
	@Override
	protected Dialog internalCreateDialog(AlertDialog.Builder _builder,
	                                      int _dialogId, final Bundle _bunddle)
	{
		switch (_dialogId)
		{

			case DIALOG_NETWORK_ERROR_GENERIC_UNKNOWN:
			{
				_builder.setTitle(getString(R.string.error_network));
				_builder.setMessage(getString(R.string.error_network_unknown));
				_builder.setNeutralButton(R.string.okText,
						(dialog, id) -> dialog.dismiss());

				return _builder.create();
			}

			case DIALOG_BIO_VERIFICATION_ERROR:
			case DIALOG_BIO_DECRYPT_ERROR:
			case DIALOG_BIO_USER_SUSPENDED_ERROR:
			{
                // The message comes from the bundle filled in by showBioErrorDialog, and OK only
                // closes the dialog.
                String message = _bunddle.getString(BUNDLE_KEY_ERROR_MESSAGE);

                _builder.setTitle(getString(R.string.error_generic));
                _builder.setMessage(message);
                _builder.setNeutralButton(R.string.okText,
                                            (dialog, id) ->
                                            {
                                                dialog.dismiss();
                                            });


                return _builder.create();
            }

			case DIALOG_BIO_PROGRESS:
			{
                // Stores the dialog in mProgressDialog for the dismiss calls. It is not
                // cancelable, so the user cannot close it while waiting for the reply.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                mProgressDialog.setMessage(getResources().getString(R.string.hint_bio_verifying));
                mProgressDialog.setCancelable(false);

                return mProgressDialog;
            }

			case DIALOG_FREE_WORSTEP_SIGNS_LEFT:
			{
				final Bundle bundle = _bunddle;

				final int freeWorkstepSignsLeft = bundle.getInt(BUNDLE_FREE_WORSTEP_SIGN_LEFT);
				final String freeWorkstepSignsNextDate = bundle.getString(BUNDLE_FREE_WORSTEP_SIGN_NEXT_DATE);
                final Intent resultIntent = bundle.getParcelable(BUNDLE_INTENT);

                _builder.setTitle(getString(R.string.hint_generic));
                // The plural form is chosen by the remaining count. The format arguments are the
                // count, then the date.
                _builder.setMessage(String.format(AppContext.mResources.getQuantityString(R.plurals.dialog_message_free_workstep_signs_left, freeWorkstepSignsLeft),freeWorkstepSignsLeft,freeWorkstepSignsNextDate));
                _builder.setNeutralButton(R.string.okText,
                        (dialog, id) ->
                        {
                            dialog.dismiss();

                            // Completes the activity with the Intent carried in the bundle.
                            finishWithResult(RESULT_OK, resultIntent);
                        });
                AlertDialog alert = _builder.create();
                return alert;
            }

			case DIALOG_NO_FREE_WORSTEP_SIGNS_LEFT:
			{
                final Bundle bundle = _bunddle;

                final int freeWorkstepSignsMax = bundle.getInt(BUNDLE_FREE_WORSTEP_SIGN);
                final String freeWorkstepSignsNextDate = bundle.getString(BUNDLE_FREE_WORSTEP_SIGN_NEXT_DATE);
                final Intent resultIntent = bundle.getParcelable(BUNDLE_INTENT);

                _builder.setTitle(getString(R.string.hint_generic));
                // The format arguments here are the date first, then the maximum free count.
                _builder.setMessage(String.format(getString(R.string.dialog_message_free_workstep_signs), freeWorkstepSignsNextDate, freeWorkstepSignsMax));
                _builder.setNeutralButton(R.string.okText,
                        (dialog, id) ->
                        {
                            dialog.dismiss();

                            finishWithResult(RESULT_OK, resultIntent);
                        });
                AlertDialog alert = _builder.create();
                return alert;
            }

			case DIALOG_ENABLE_LOCATION:
			{
				_builder.setTitle(getString(R.string.hint_generic));
				// The dialog text includes the app name.
				_builder.setMessage(AppContext.mResources.getString(R.string.dialog_ask_4_location_Message, AppContext.getAppName()));
				_builder.setPositiveButton(R.string.okText,
				        (dialog, id) ->
				        {
                            dialog.dismiss();
                            LocationHandler.enableLocationSettings();
                        });
				// "Don't ask again" turns the ask-for-location preference off, and commit writes
				// it at once.
				_builder.setNeutralButton(getString(R.string.dontaskagain),
						(dialog, id) ->
						{
                            dialog.dismiss();

                            SharedPreferences.Editor prefEditor = AppContext.mPreferences.edit();
                            prefEditor.putBoolean(getString(R.string.pref_key_ask_4_location), false);
                            prefEditor.commit();
                        });
				_builder.setNegativeButton(R.string.cancelText,
						(dialog, id) -> dialog.dismiss());
				return _builder.create();
			}
		}

		// Reached only for dialog ids with no case above.
		return null;
	}


	@Override
	protected void internalPrepareDialog(final Dialog _dialog,
	                                     final int _dialogId, final Bundle _bunddle)
	{
		// Every dialog created above is an AlertDialog, since ProgressDialog extends AlertDialog,
		// so this cast holds for all of them.
		AlertDialog alertDialog = (AlertDialog) _dialog;

		switch (_dialogId)
		{
			case DIALOG_BIO_VERIFICATION_ERROR:
			case DIALOG_BIO_DECRYPT_ERROR:
			case DIALOG_BIO_USER_SUSPENDED_ERROR:
			{
				// A reused error dialog would otherwise show the text from its first appearance,
				// so the message is set again from the new bundle.
				String message = _bunddle.getString(BUNDLE_KEY_ERROR_MESSAGE);
				alertDialog.setMessage(message);
                break;
            }
			case DIALOG_FREE_WORSTEP_SIGNS_LEFT:
			{
				final int freeWorkstepSignsLeft = _bunddle.getInt(BUNDLE_FREE_WORSTEP_SIGN_LEFT);
				final String freeWorkstepSignsNextDate = _bunddle.getString(BUNDLE_FREE_WORSTEP_SIGN_NEXT_DATE);
				alertDialog.setMessage(String.format(AppContext.mResources.getQuantityString(R.plurals.dialog_message_free_workstep_signs_left, freeWorkstepSignsLeft),freeWorkstepSignsLeft,freeWorkstepSignsNextDate));
				// The button is rebound to the new bundle's Intent; otherwise a reused dialog
				// would finish with the Intent from its first showing.
				final Intent resultIntent = _bunddle.getParcelable(BUNDLE_INTENT);
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.okText),
                        (dialog, id) ->
                        {
                            dialog.dismiss();

                            finishWithResult(RESULT_OK, resultIntent);
                        });
                break;
            }
			case DIALOG_NO_FREE_WORSTEP_SIGNS_LEFT:
			{
				final int freeWorkstepSignsMax =_bunddle.getInt(BUNDLE_FREE_WORSTEP_SIGN);
				final String freeWorkstepSignsNextDate =_bunddle.getString(BUNDLE_FREE_WORSTEP_SIGN_NEXT_DATE);

				// Repeats the create-time formatting with the new bundle's date and maximum.
				alertDialog.setMessage(String.format(getString(R.string.dialog_message_free_workstep_signs), freeWorkstepSignsNextDate, freeWorkstepSignsMax));
				final Intent resultIntent =_bunddle.getParcelable(BUNDLE_INTENT);
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.okText),
                        (dialog, id) ->
                        {
                            dialog.dismiss();

                            finishWithResult(RESULT_OK, resultIntent);
                        });
                break;
            }

			default:
				break;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() // is called between onPause and onStop
	{
		SIGNificantLog.d("CaptureSignature, onRetainNonConfigurationInstance");

		// Requires the superclass to return a non-null HashMap; the two ids are added to it and
		// restored in onCreate.
		HashMap ht = (HashMap) super.onRetainNonConfigurationInstance();

		ht.put(LASTCONFIG_aktRectId, mAktRectId);
		ht.put(LASTCONFIG_aktWorkstepId, mAktWorkstepId);

		return ht;
	}


	private void initRenreriaLibrary()
	{
		SIGNificantLog.d("CaptureSignature, initRenreriaLibrary.");

		// Display, configuration and base context are the inputs the library constructor takes
		// with the filter level, callback, handedness and view.
		Configuration configuration = getResources().getConfiguration();
		Display display = this.getWindowManager().getDefaultDisplay();
		Context context = getBaseContext();
		// A null handedness is passed as RENRERIA_UNKNOWN_HANDEDNESS. The library is installed as the
		// SigView's touch listener, and it forwards pen events back through mRenreriaLibraryCallback.
		mRenreriaLibrary = new RenreriaLibrary(RenreriaFiltering.RENRERIA_FILTERING_LEVEL_PEN_TOOL_ONLY_INCLUDE_HISTORICAL_EVENTS.getValue(),
										mRenreriaLibraryCallback, display, configuration,context, (mHandedness != null ? mHandedness : RenreriaHandedness.RENRERIA_UNKNOWN_HANDEDNESS).getValue(), mSigView);

		// Without a view the library is still created but not attached; onResume later passes
		// mSigView to it through setView.
		if (null == mSigView)
		{
			SIGNificantLog.w("Significant", "View is null");
		}
		else
		{
			mSigView.setOnTouchListener(mRenreriaLibrary);
		}
	}

	public RenreriaLibraryEventCallback mRenreriaLibraryCallback = new RenreriaLibraryEventCallback() {
		@Override
		public void onTouchEvent(MotionEvent event)
		{
			// A null event is only logged and is still passed on to the view.
			if (event == null)
				SIGNificantLog.w("Significant", "event is null");

			if (mSigView == null)
				return;
			// Pen events from the library reach the view's normal touch handling.
			mSigView.onTouchEvent(event);
		}

		@Override
		public void onRenreriaBatteryLevel(int batteryLevel)
		{
			SIGNificantLog.d("Battery Level " + batteryLevel);
			// Without braces, the check covers just the runOnUiThread call. A negative level is
			// logged but no toast is shown.
			if (batteryLevel >= 0)
			AppContext.mCurrentActivity.runOnUiThread(
					() -> {
						StringBuilder sb = new StringBuilder();
						sb.append("Battery Level: ").append(Integer.toString(batteryLevel));
						SIGNificantToast.makeText(AppContext.mCurrentActivity, sb.toString(), Toast.LENGTH_LONG).show();
					});
		}

		@Override
		@SuppressLint("NewApi")
		public void onHoverEvent(MotionEvent event)
		{
			// Only a hover with the primary button pressed switches to Bluetooth mode. Other hover
			// events are ignored.
			if (event.getButtonState() == MotionEvent.BUTTON_PRIMARY)
			{
				SIGNificantLog.d("CaptureSignature, mRenreriaLibraryCallback, onHoverEvent, button: " + event.getButtonState());

				AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        SIGNificantToast.makeText(AppContext.mContext,
                                getString(R.string.toast_renreria_pen_ready_to_sign),
                                Toast.LENGTH_SHORT).show();
                    }
                });

				// The mode switch runs on the calling thread; only the toast is posted to the UI
				// thread.
				setNewSignatureMode(SignatureModes.SignatureMode_Bluetooth);
			}
		}
	};

	/**
	 * This inverts mHandedness before handing it to the Renreria library. It only does so once a
	 * library exists. onResume reassigns mHandedness right before calling this, so the inversion
	 * does not build up across resumes.
	 */
	private void toggleHandedness()
	{
		if (mRenreriaLibrary != null)
		{
			if (mHandedness == RenreriaHandedness.RENRERIA_RIGHTHANDED)
				mHandedness = RenreriaHandedness.RENRERIA_LEFTHANDED;
			else
				mHandedness = RenreriaHandedness.RENRERIA_RIGHTHANDED;

			mRenreriaLibrary.setHandedness(mHandedness.getValue());
		}
	}
}
