package com.evberel.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.evberel.enums.AppType;
import com.evberel.enums.BaseResult;
import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.SigPositioningType;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.ErrorHandler;
import com.evberel.handler.FileHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.XmlHandling;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.Packet;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.SignatureImageAdapter;
import com.evberel.ui.dialog.AddUserDialog;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.UserDataDialog;
import com.evberel.ui.dialog.UserNotFoundDialog;
import com.evberel.ui.dialog.WrongUserCredentialsDialog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.AddProfileResult;
import com.evberel.webservice.result.EnrollmentResult;
import com.evberel.webservice.result.GetProfileInformationResult;
import com.evberel.webservice.result.GetServerConfigInfoResult;
import com.evberel.webservice.result.GetUserInformationResult;
import com.evberel.webservice.result.SignatureVerifyResult;
import com.evberel.webservice.result.UserAddResult;
import com.evberel.webservice.thread.ConfigChangeAwareAddProfileTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareBioUserAddTask;
import com.evberel.webservice.thread.ConfigChangeAwareEnrollmentTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetProfileInformationTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetServerConfigInfoTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetUserInformationTask;
import com.evberel.webservice.thread.ConfigChangeAwareSignatureVerifyTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.TemplateDownloadReturnType;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tutorial for understanding the init process of the App
 * 1.	Process the given Intent if savedInstanceState is null (=new start)
 * 2.	Is savedInstanceState not null ,restore instance state
 * 3.	Init local variables – e.g. imageAdapter, Listener, ..
 */
@SuppressLint("NewApi")
public class EnrollActivity extends AppCompatActivity implements ConfigChangeAwareAsyncTaskListener, View.OnClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener, WrongUserCredentialsDialog.WrongUserCredentialsDialogListener,
		UserDataDialog.UserDataDialogListener, SignatureTimeoutListener, ActionBar.OnNavigationListener,
		UserNotFoundDialog.UserNotFoundDialogDialogListener, AddUserDialog.AddUserDialogListener
{
	/**
	 * Intent actions compared with equals in processIntent; they are only looked at when the
	 * intent carries no URI with both a scheme and a host. A matching action hands the extras to
	 * processEnrollIntent or processVerifyIntent.
	 */
	public static final String KEY_ENROLL_ACTION = "com.evberel.ENROLL";
	public static final String KEY_VERIFY_ACTION = "com.evberel.VERIFY";
	/**
	 * These names are used three ways: as intent extra keys, as URI query parameter names, and as
	 * keys in the result intent or redirect query that finishWithResult builds, so renaming one
	 * changes all three contracts.
	 */
	public static final String KEY_BIOUSER_ID = "biouser_id";
	public static final String KEY_FULL_NAME = "fullname";
	public static final String KEY_PROFILE_NAME = "profilename";
	/**
	 * Accepted as a URI scheme in processIntent next to KEY_SIGNIFICANT_SCHEME, compared ignoring
	 * case; when no protocol is supplied, the server URL builders also default to the literal
	 * "http".
	 */
	public static final String KEY_HTTP_SCHEME = "http";
	public static final String KEY_PROTOCOL = "protocol";
	public static final String KEY_SERVER = "server";
	public static final String KEY_PORT = "port";
	public static final String KEY_PATH = "path";
	public static final String KEY_REDIRECT_URL = "redirectionUrl";
	public static final String KEY_SUCCESS = "success";
	public static final String KEY_REQUEST_ID = "request_id";
	/**
	 * A URI is acted on only when its scheme is one of the two schemes and its host equals one of
	 * these two hosts, ignoring case. A URI with another scheme or host leaves the start type at
	 * FROM_LAUNCHER, and the intent action is then not examined.
	 */
	public static final String KEY_SIGNIFICANT_SCHEME = "significant-enroll";
	public static final String KEY_SIGNIFICANT_ENROLLMENT_HOST = "enroll";
	public static final String KEY_SIGNIFICANT_VERIFY_HOST = "verify";
	/**
	 * Only its presence as an extra is tested, never its value, and only when the intent has an
	 * action that none of the URI or action branches consumed.
	 */
	public static final String KEY_FROM_SIGNIFICANT = "SIGNificant";
	public static final String KEY_ENROLL_CAPTURE_SIGNATURE_RESULT = "EnrollCaptureSignatureResult";

	/**
	 * Keys of the HashMap built in onRetainCustomNonConfigurationInstance and read in
	 * restoreLastNonConfigurationInstance; both sides must use the same keys and value types,
	 * since the reader casts without checks.
	 */
	private static final String LASTCONFIG_WEBSERVICE_TASK = "WebServiceTask";
	private static final String LASTCONFIG_PACKETS = "packets";
	private static final String LASTCONFIG_signrectdoc = "signrectdoc";
	private static final String LASTCONFIG_signrectscreenlast = "signrectscreenlast";
	private static final String LASTCONFIG_FirstPointAllowed = "FirstPointAllowed";
	private static final String LASTCONFIG_TimeReady4TouchEvents = "TimeReady4TouchEvents";

	/**
	 * Written to the saved-instance Bundle, not to the retained map, and only while the activity
	 * is in one of the verify states.
	 */
	private static final String LASTCONFIG_VERIFICATION_SCORE = "VerifyScore";
	private static final String LASTCONFIG_VERIFICATION_SUCCESS = "VerifySuccess";

	/**
	 * Signature count used when continuous enrollment is off, and the upper clamp for the
	 * configured count when it is on; for example a preference of 9 is stored back as 6.
	 */
	private static final int MIN_SIGNATURES_FOR_NOT_CONTINUES = 6;
	/**
	 * Static, so the value is shared by every instance of this activity in the process.
	 * addSignature compares the number of collected containers against it before it starts the
	 * enrollment chain.
	 */
	public static int sNumberOfRequiredSigns;

	/**
	 * Once mSignatureDataEncryptedList holds this many containers, addSignature stops accepting
	 * enrollment signatures, switches to ENROLL_FAIL and shows the MAX_SIGNATURES dialog instead.
	 */
	private static final int MAX_SIGNATURES = 15;

	/**
	 * Bundle keys written in onSaveInstanceState and read in restoreSavedInstanceState, except the
	 * navigation index, which onCreate reads directly.
	 */
	private static final String INSTANCE_STATE_USER_ID = "UserID";
	private static final String INSTANCE_STATE_PROFILE_ID = "ProfileID";
	private static final String INSTANCE_STATE_APP_MODE = "AppMode";
	private static final String INSTANCE_STATE_PROFILE_NAME = "ProfileName";
	private static final String INSTANCE_STATE_FULL_NAME = "FullName";
	private static final String INSTANCE_STATE_URL = "ServerUrl";
	private static final String INSTANCE_STATE_IMG_LIST = "ImageList";
	private static final String INSTANCE_STATE_ENCRYPTED_SIGNATURES = "EncryptedSignatures";
	private static final String INSTANCE_STATE_REDIRECTION_URL = "RedirectionUrl";
	private static final String INSTANCE_STATE_CURRENT_INDEX = "CurrentIndex";
	private static final String INSTANCE_STATE_START_TYPE = "StartType";
	private static final String INSTANCE_STATE_IS_LOADING = "IsLoading";
	private static final String INSTANCE_STATE_PROFILE_MIN_NR_SIGNATURES_FOR_VERIFICATION = "ProfileMinNrSignaturesForVerification";
	/**
	 * Passed as its decimal string to FileHandler.saveObject2EncryptedFile and to
	 * loadObjectFromEncryptedFile; the preview files written on save can only be read back when
	 * both calls get the same string.
	 */
	private static final long INITALIZATION_VECTOR = 516515616132132L;

	public static final String DEBUG_TAG = EnrollActivity.class.getSimpleName();
	private SigView mSignatureView;
	private TextView mTextViewProfileName;
	private TextView mTextViewUserId;
	private TextView mTextViewFullName;
	private ProgressBar mProgressBar;
	private Button mButtonOk;
	private Button mButtonClear;
	private Menu mOptionsMenu;
	private GridView mGridview;
	private TextView mTextViewSignHint;
	private ImageView mImageViewSuccess;
	private RelativeLayout mLayoutVerification;
	private View mLayoutEnroll;
	private TextView mTextViewVerificationText;
	private TextView mTextViewVerificationScoreValue;
	private TextView mTextViewVerificationScore;
	private ImageView mImageViewVerification;

	/**
	 * Current user id, profile name, display name and server base URL. They are filled from the
	 * intent, URI, dialogs, saved state or preferences, and every web call first checks the ones
	 * it needs for null or empty.
	 */
	private String mProfileName, mUserId, mFullName, mUrlServer;
	/**
	 * Only used for FROM_URI starts: finishWithResult appends success and request id parameters to
	 * it and opens it with ACTION_VIEW.
	 */
	private String mRedirectUrl;
	/**
	 * Holds the preview bitmaps shown in the grid. clearEnrollment and the restore path replace
	 * the adapter instead of clearing it, so the grid must be rebound with setAdapter after each
	 * replacement.
	 */
	private SignatureImageAdapter mSignatureImageAdapter;
	/**
	 * Server-side profile id. enrollSignature asks getProfileInformation for it while it is null
	 * or empty, and the profile-information or add-profile result handlers fill it before calling
	 * enrollSignature again.
	 */
	private String mProfileId;
	/**
	 * Read only in handleError: while true, an unknown-user error during enrollment opens
	 * UserNotFoundDialog so the user can be created.
	 */
	private boolean mEnableUserAdd = true;
	private ErrorHandler mErrorHandler;
	/**
	 * Decides which header rows can be edited, whether the Finish action appears, how back presses
	 * behave and whether the result goes out as a redirect or an activity result.
	 */
	private StartType mStartType;
	/**
	 * Minimum signature count reported by the server config call, 0 while unknown. When positive
	 * it can raise sNumberOfRequiredSigns, and getServerConfigInfo then skips the config call and
	 * goes straight to getUserInformation.
	 */
	private int mProfileMinNrSignaturesForVerification = 0;
	/**
	 * Encrypted signature containers as XML strings: in enroll states all collected signatures, in
	 * verify states just the one last sent. The retry paths in verify mode read it with get(size -
	 * 1), so the list must not be empty there.
	 */
	private ArrayList<String> mSignatureDataEncryptedList;
	/**
	 * Selects the continuous flag passed to the enrollment task and whether the required count
	 * comes from the preference or is fixed at MIN_SIGNATURES_FOR_NOT_CONTINUES.
	 */
	private boolean mUseContinuesEnrollment;
	/**
	 * The single web call in flight. Each starter method refuses to run while this task exists and
	 * is not FINISHED, and each result handler sets it back to null unless it has just started a
	 * follow-up call.
	 */
	private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> mAsyncWebServiceTask = null;
	/**
	 * handleError switches this on after the first BadPasswordException and repeats the call with
	 * credentials; a second such error opens WrongUserCredentialsDialog instead.
	 */
	private boolean mUseBasicAuthentication;
	/**
	 * Set to null in onCreate when isConfiguredServer fails, so the web calls fall back to the
	 * anonymous names and passwords returned by the two helper methods.
	 */
	private String mCredentialsUsername;
	private String mCredentialsPassword;
	/**
	 * Last encrypted signature sent for verification; the Again action resends it without the user
	 * signing again.
	 */
	private String mCurrentVerifySignature = null;
	/**
	 * Counts back presses for launcher starts; a delayed Runnable resets it to 0 five seconds
	 * after the first press.
	 */
	private int mBackButtonCount;
	/**
	 * Current screen state. Every change goes through setState, which also updates the menu and
	 * the views once the menu exists.
	 */
	private ApplicationState mAppState;
	private boolean mUseDemoLicense = false;
	private boolean mIsAutomaticSignModeEnabled;
	/**
	 * Read once from a resource default rather than from a preference; it controls whether the
	 * score views are shown in VERIFY_SUCCESS and VERIFY_FAIL.
	 */
	private boolean mShowVerificationScore;
	/**
	 * Set in onCreate right before the saved navigation index is restored, so the navigation
	 * callback that setSelectedNavigationItem triggers skips its reset once and then clears the
	 * flag.
	 */
	private boolean mRestoreStateInProgress = false;
	/**
	 * Last result received by any handler; finishWithResult takes the request id from it for both
	 * the redirect URL and the result intent.
	 */
	private AbstractWebServiceResult mWebServiceResult;
	/**
	 * Request id from the last successful enrollment result. While set, each new signature is sent
	 * alone through enrollSignature instead of waiting for the full count; clearEnrollment resets
	 * it to null.
	 */
	private String mCurrentRequestId = null;
	/**
	 * -1 means no verification result is known; restoreSavedInstanceState only redraws the result
	 * when the saved value is 0 or more.
	 */
	private int mVerificationScore = -1;
	private boolean mVerificationSuccess = false;

	/**
	 * Obtained from getSupportFragmentManager in onCreate and again in onStart; every dialog in
	 * this class is shown through a transaction begun on it.
	 */
	FragmentManager mFragmentManager;

	/**
	 * Reads preferences, binds views, restores or builds state and then sets up the action bar.
	 * setState only records the state here, because mOptionsMenu is still null until
	 * onCreateOptionsMenu runs and applies it to the views.
	 */
	@Override protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// AppContext.mPreferences and mResources are used on the following lines, so the shared
		// context must be initialised first.
		AppContext.init(this);

		// The debug flag is global and taken from the preference on each creation.
		SIGNificantLog.sEnableDebugLog = AppContext.mPreferences.getBoolean(
				getResources().getString(R.string.pref_key_enable_debug_log),
				getResources().getBoolean(R.bool.pref_default_enable_debug_log));

		setContentView(R.layout.activity_enroll);

		setFragmentManager();

		doAppSetup();

		// With readAgain false the XML defaults are written only if they were never applied
		// before, so values the user changed stay as they are.
		PreferenceManager.setDefaultValues(this, R.xml.pref_enroll_verify_signature, false);

		// Initial state; restoreSavedInstanceState or processIntent may overwrite it further down.
		mAppState = ApplicationState.ENROLL_START;

		GeneralUtils.logAppInformation(this, DEBUG_TAG);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		mUseContinuesEnrollment = preferences.getBoolean(
				getString(R.string.pref_key_useContinuesEnrollment),
				getResources().getBoolean(R.bool.pref_default_useContinuesEnrollment));

		// Continuous enrollment reads the required count from a string preference and clamps it to
		// the range 2 to MIN_SIGNATURES_FOR_NOT_CONTINUES, writing any corrected value back: "1"
		// becomes 2, "10" becomes 6, and text that is not a number becomes 6.
		if (mUseContinuesEnrollment)
		{
			try
			{
				sNumberOfRequiredSigns = Integer.valueOf(preferences.getString(
						getString(R.string.pref_key_numberOfRequiredSignatures),
						getString(R.string.pref_default_numberOfRequiredSignatures)));
			}
			catch (Exception e)
			{
				// A non-numeric preference string falls back to 6 and is committed back, so the
				// settings screen shows the value actually in use.
				sNumberOfRequiredSigns = MIN_SIGNATURES_FOR_NOT_CONTINUES;

				preferences.edit().putString(getString(R.string.pref_key_numberOfRequiredSignatures),
						Integer.toString(sNumberOfRequiredSigns)).commit();
			}

			// Each clamp commits the corrected string so preference and static field agree.
			if (sNumberOfRequiredSigns < 2)
			{
				sNumberOfRequiredSigns = 2;

				preferences.edit().putString(getString(R.string.pref_key_numberOfRequiredSignatures),
						Integer.toString(sNumberOfRequiredSigns)).commit();
			}
			else if (sNumberOfRequiredSigns > MIN_SIGNATURES_FOR_NOT_CONTINUES)
			{
				sNumberOfRequiredSigns = MIN_SIGNATURES_FOR_NOT_CONTINUES;

				preferences.edit().putString(getString(R.string.pref_key_numberOfRequiredSignatures),
						Integer.toString(sNumberOfRequiredSigns)).commit();
			}

			// During onCreate the field still holds its initial 0, because saved state is restored
			// further down; the same raise is repeated in handlePreferencesForEnrollmentChanged
			// when the preference changes later.
			if ((mProfileMinNrSignaturesForVerification > 0) &&
					(sNumberOfRequiredSigns < mProfileMinNrSignaturesForVerification))
			{
				sNumberOfRequiredSigns = mProfileMinNrSignaturesForVerification;
			}
		}
		else
		{
			sNumberOfRequiredSigns = MIN_SIGNATURES_FOR_NOT_CONTINUES;
		}

		// Pen mode is forced off in the shared preferences on each creation. The preference
		// listener is registered only at the end of onCreate, so this write does not reach
		// onSharedPreferenceChanged.
		SharedPreferences.Editor editor = AppContext.mPreferences.edit();
		editor.putBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), false);
		editor.commit();

		// Credentials and the basic-auth switch come from preferences; onCreate may drop the
		// credentials again below when the server does not match the configured one.
		mCredentialsUsername = preferences.getString(getString(R.string.pref_key_bioserver_username),
				getString(R.string.pref_default_bioserverUsername));
		mCredentialsPassword = preferences.getString(getString(R.string.pref_key_bioserver_password),
				getString(R.string.pref_default_bioserverPassword));
		mUseBasicAuthentication = preferences.getBoolean(
				getString(R.string.pref_key_bioserver_use_credentials),
				getResources().getBoolean(R.bool.pref_default_bioserverUseCredentials));

		// The capacity is only an initial size; restoreSavedInstanceState replaces this list with
		// the saved one on re-creation.
		mSignatureDataEncryptedList = new ArrayList<>(10);
		mErrorHandler = new ErrorHandler(this);

		mButtonOk = (Button) findViewById(R.id.button_enroll_ok);
		mButtonOk.setOnClickListener(this);
		mButtonClear = (Button) findViewById(R.id.button_enroll_clear);
		mButtonClear.setOnClickListener(this);
		mSignatureView = (SigView) findViewById(R.id.SignatureView);
		mTextViewProfileName = (TextView) findViewById(R.id.textViewProfileName);
		mTextViewUserId = (TextView) findViewById(R.id.textViewUserID);
		mTextViewFullName = (TextView) findViewById(R.id.textViewFullName);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBarEnroll);
		mTextViewSignHint = (TextView) findViewById(R.id.textViewSignHint);
		mImageViewSuccess = (ImageView) findViewById(R.id.imageViewSucess);
		mLayoutEnroll = findViewById(R.id.LinearLayoutEnroll);
		mGridview = (GridView) findViewById(R.id.gridViewEnroll);

		mLayoutVerification = (RelativeLayout) findViewById(R.id.RelativeLayoutVerify);
		mTextViewVerificationScoreValue = (TextView) findViewById(R.id.textViewVerifyScoreValue);
		mTextViewVerificationScore = (TextView) findViewById(R.id.textViewScore);
		mTextViewVerificationText = (TextView) findViewById(R.id.textViewVerifyResult);
		mImageViewVerification = (ImageView) findViewById(R.id.imageViewVerify);

		mUseDemoLicense = preferences.getBoolean(getString(R.string.pref_key_DemoLicense),
				getResources().getBoolean(R.bool.pref_default_DemoLicense));
		// The demo watermark is drawn on the capture view and passed again when preview bitmaps
		// are rendered in addSignature.
		mSignatureView.setShowWatermark(mUseDemoLicense);
		mShowVerificationScore = AppContext.mResources
				.getBoolean(R.bool.pref_default_show_verificationScore);
		// The view is initialised before any restore so that retained rects and packets are
		// applied on top of its fresh settings.
		initSignatureView();

		// On a fresh start (null Bundle) the adapter is created here and the start parameters come
		// from the intent; on re-creation the saved fields are used and the intent is not parsed
		// again.
		boolean isRestoreSucceeded = restoreSavedInstanceState(savedInstanceState);
		if (!isRestoreSucceeded)
		{
			setState(ApplicationState.ENROLL_START);
			mSignatureImageAdapter = new SignatureImageAdapter(true);

			mStartType = processIntent(getIntent());

			// No server was named by the intent or URI, so the configured URL from preferences is
			// used, with a trailing slash added.
			if ((mUrlServer == null) || (mUrlServer.length() == 0))
			{
				mUrlServer = preferences.getString(getString(R.string.pref_key_bioserver_url),
						getString(R.string.pref_default_bioserverUrl));
				mUrlServer = getServerUrlWithCorrectEnding(mUrlServer);
			}
		}
		// Stored credentials are dropped when the server URL comes from an intent or URI and does
		// not match the configured server, as decided by isConfiguredServer.
		if (!isConfiguredServer(preferences))
		{
			mCredentialsUsername = null;
			mCredentialsPassword = null;
		}

		mIsAutomaticSignModeEnabled = preferences.getBoolean(
				getString(R.string.pref_key_auto_accept_signature),
				getResources().getBoolean(R.bool.pref_default_autoAcceptSignature));
		// Applies the automatic sign mode to the OK button and the timeout listener before the
		// first signature is drawn.
		setAutmaticSignModeEnabled();

		boolean showFullName = preferences.getBoolean(getString(R.string.pref_key_show_fullname_textview),
				getResources().getBoolean(R.bool.pref_default_showFullNameTextView));
		if (!showFullName)
		{
			// Hides the whole full-name row; the click listener for that row is also skipped below
			// when the row is hidden.
			findViewById(R.id.LinearLayoutEnrollVerifyDataRow2).setVisibility(View.GONE);
		}

		final LinearLayout layoutProfileName = (LinearLayout) findViewById(R.id.LinearLayoutProfileName);
		final LinearLayout layoutUserId = (LinearLayout) findViewById(R.id.LinearLayoutUserId);
		final LinearLayout layoutFullName = (LinearLayout) findViewById(R.id.LinearLayoutFullName);

		final ActionBar ab = getSupportActionBar();
		// Launcher and FROM_SIGNificant starts get editable header rows and a list navigation in
		// the action bar that switches between enrollment at position 0 and verification at
		// position 1.
		if ((mStartType == StartType.FROM_LAUNCHER) || (mStartType == StartType.FROM_SIGNificant))
		{
			layoutProfileName.setOnClickListener(this);
			layoutUserId.setOnClickListener(this);
			if (showFullName)
			{
				layoutFullName.setOnClickListener(this);
			}

			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
					R.array.array_activity_mode, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			ab.setListNavigationCallbacks(adapter, this);
			ab.setDisplayHomeAsUpEnabled(false);
			ab.setDisplayShowTitleEnabled(false);

			// INSTANCE_STATE_CURRENT_INDEX is saved only for FROM_LAUNCHER starts, so a re-created
			// FROM_SIGNificant start keeps the default selection.
			if ((savedInstanceState != null) &&
					(savedInstanceState.containsKey(INSTANCE_STATE_CURRENT_INDEX)))
			{
				mRestoreStateInProgress = true;
				ab.setSelectedNavigationItem(savedInstanceState.getInt(INSTANCE_STATE_CURRENT_INDEX));
			}

		}
		else
		{
			// Intent and URI starts keep a row editable only while its value was not supplied;
			// rows with supplied values get the dark card background and no click listener.
			if ((mUserId == null) && (mProfileName == null))
			{
				layoutProfileName.setOnClickListener(this);
				layoutUserId.setOnClickListener(this);
			}
			else
			{
				findViewById(R.id.LinearLayoutEnrollVerifyDataRow1).setBackgroundResource(
						R.drawable.card_background_dark);
			}

			if (showFullName)
			{
				if (mFullName == null)
				{
					layoutFullName.setOnClickListener(this);
				}
				else
				{
					findViewById(R.id.LinearLayoutEnrollVerifyDataRow2).setBackgroundResource(
							R.drawable.card_background_dark);
				}
			}

			ab.setDisplayHomeAsUpEnabled(true);
		}

		// FROM_SIGNificant starts show the up arrow too, which onOptionsItemSelected handles as
		// android.R.id.home by finishing with a result.
		if (mStartType == StartType.FROM_SIGNificant)
		{
			ab.setDisplayHomeAsUpEnabled(true);
		}

		// Header texts are set only for non-empty values, leaving each view unchanged otherwise.
		if ((mProfileName != null) && (mProfileName.length() > 0))
		{
			mTextViewProfileName.setText(mProfileName);
		}

		if ((mUserId != null) && (mUserId.length() > 0))
		{
			mTextViewUserId.setText(mUserId);
		}

		if ((mFullName != null) && (mFullName.length() > 0))
		{
			mTextViewFullName.setText(mFullName);
		}

		// Binds whichever adapter the restore or fresh-start branch created above.
		mGridview.setAdapter(mSignatureImageAdapter);

		// Runs after the adapter and views are ready, because a retained task that has already
		// finished replays its result into this activity through onPostFinished.
		restoreLastNonConfigurationInstance();

		// Registered last, so the pen-mode write above does not call back into this listener;
		// onDestroy unregisters it.
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override protected void onResume()
	{
		super.onResume();
		doAppSetup();
	}

	/**
	 * Deletes the preview files 0.data, 1.data and so on in index order until the first index
	 * without a file. It runs only when the activity is finishing, not on a configuration change,
	 * where onSaveInstanceState has just written these files for the next instance.
	 */
	@Override protected void onDestroy()
	{
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

		if (isFinishing())
		{
			boolean exists;
			int index;
			String parentDirectory = AppContext.mContext.getFilesDir().toString();
			index = 0;
			exists = true;
			while (exists)
			{
				if (new File(parentDirectory + "/files/" + index + ".data").exists())
				{
					new File(parentDirectory + "/files/" + index + ".data").delete();
					index++;
				}
				else
				{
					exists = false;
				}
			}
		}
	}

	/**
	 * Switches the shared app type to Enrollment only when AppContext reports the combined client
	 * and enrollment build; called from onCreate, onStart and onResume so the type is set again
	 * whenever the activity returns.
	 */
	private void doAppSetup()
	{
		if (AppContext.isClientAndEnrollmentApp())
		{
			AppContext.setAppType(AppType.Enrollment);
		}
	}

	/**
	 * Registers this instance as AppContext.mCurrentActivity, which the About menu item uses to
	 * start its activity, and refreshes the fragment manager used by all dialogs.
	 */
	@Override protected void onStart()
	{
		super.onStart();
		SIGNificantLog.d(DEBUG_TAG, "EnrollActivity, onStart!");
		AppContext.mCurrentActivity = this;
		doAppSetup();
		setFragmentManager();
	}

	/**
	 * mOptionsMenu must be stored before setState, which needs it to show or hide items; states
	 * set during onCreate are applied to the views here. Each action item gets a custom action
	 * view whose button receives the clicks, so its listener repeats the matching branch of
	 * onOptionsItemSelected.
	 */
	@Override public boolean onCreateOptionsMenu(final Menu menu)
	{
		mOptionsMenu = menu;
		getMenuInflater().inflate(R.menu.enroll, menu);

		setState(mAppState);

		MenuItem actionRetry = mOptionsMenu.findItem(R.id.action_retry);
		actionRetry.setActionView(R.layout.actionbar_button_retry);
		View buttonRetry = actionRetry.getActionView().findViewById(
				R.id.button_action_retry);
		buttonRetry.setOnClickListener((View view) -> {
			mSignatureView.clear();
			setState(ApplicationState.VERIFY_START);
		});

		MenuItem actionFinish = mOptionsMenu.findItem(R.id.action_finish);
		actionFinish.setActionView(R.layout.actionbar_button_finish);
		Button buttonFinish = (Button) actionFinish.getActionView().findViewById(
				R.id.button_action_finish);
		buttonFinish.setOnClickListener((View view) -> finishWithResult());

		MenuItem actionAgain = mOptionsMenu.findItem(R.id.action_again);
		actionAgain.setActionView(R.layout.actionbar_button_again);
		Button buttonAgain = (Button) actionAgain.getActionView().findViewById(
				R.id.button_action_again);
		// Again: every enroll state restarts the chain at getServerConfigInfo, every verify state
		// resends mCurrentVerifySignature to the verification call.
		buttonAgain.setOnClickListener((View view) -> {
			switch (mAppState)
			{
				case ENROLL_ERROR:
				case ENROLL_FAIL:
				{
					getServerConfigInfo();
					break;
				}
				case ENROLL_LOADING:
				{
					getServerConfigInfo();
					break;
				}
				case ENROLL_PENDING:
				{
					getServerConfigInfo();
					break;
				}
				case ENROLL_START:
				{
					getServerConfigInfo();
					break;
				}
				case ENROLL_SUCCESS:
				{
					getServerConfigInfo();
					break;
				}
				case VERIFY_ERROR:
				case VERIFY_FAIL:
				case VERIFY_LOADING:
				case VERIFY_START:
				case VERIFY_SUCCESS:
				{
					verifySignature(mUserId, mProfileName, mCurrentVerifySignature);
					break;
				}
				default:
					break;
			}
		});

		return true;
	}

	/**
	 * Handles the overflow and action items; Again, Retry and Finish share their logic with the
	 * action-view buttons set up in onCreateOptionsMenu.
	 */
	@Override public boolean onOptionsItemSelected(final MenuItem item)
	{
		final int itemId = item.getItemId();
		if (itemId == R.id.opt_prefs)
		{
			final Intent intent = new Intent(this, EnrollmentSettingsActivity.class);
			startActivity(intent);
		}
		else if (itemId == R.id.action_again)
		{
			switch (mAppState)
			{
				case ENROLL_ERROR:
				case ENROLL_FAIL:
				{
					getServerConfigInfo();
					break;
				}
				case ENROLL_LOADING:
				{
					getServerConfigInfo();
					break;
				}
				case ENROLL_PENDING:
				{
					getServerConfigInfo();
					break;
				}
				case ENROLL_START:
				{
					getServerConfigInfo();
					break;
				}
				case ENROLL_SUCCESS:
				{
					getServerConfigInfo();
					break;
				}
				case VERIFY_ERROR:
				case VERIFY_FAIL:
				case VERIFY_LOADING:
				case VERIFY_START:
				case VERIFY_SUCCESS:
				{
					verifySignature(mUserId, mProfileName, mCurrentVerifySignature);
					break;
				}
				default:
					break;
			}
		}
		else if (itemId == R.id.action_clear)
		{
			// Clear drops the collected signatures and the request id, returns to ENROLL_START and
			// re-enables capture, so the next signature starts a new collection.
			clearEnrollment(true);
			setState(ApplicationState.ENROLL_START);
			mSignatureView.clear();
			setSigViewEnabled(true);
		}
		else if (itemId == R.id.action_retry)
		{
			mSignatureView.clear();
			setState(ApplicationState.VERIFY_START);
		}
		else if (itemId == R.id.action_finish)
		{
			finishWithResult();
		}
		else if (itemId == R.id.opt_about)
		{
			// Started through AppContext.mCurrentActivity, which onStart sets to this instance.
			Intent i = new Intent(AppContext.mContext, AboutActivity.class);
			AppContext.mCurrentActivity.startActivity(i);
		}
		else if (itemId == android.R.id.home)
		{
			// The up arrow leaves the same way as Finish, returning a result or opening the
			// redirect URL.
			finishWithResult();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Header rows open the data dialogs. The int argument of UserDataDialog.newInstance is the
	 * dialog type, 0 for the user id row and 1 for the profile name row, matching newDialogType in
	 * onUserDataDialogPositiveClick.
	 */
	@SuppressLint("CommitTransaction") @Override public void onClick(final View v)
	{
		if (v.getId() == R.id.button_enroll_ok)
		{
			addSignature();
		}
		else if (v.getId() == R.id.button_enroll_clear)
		{
			if (mSignatureView != null)
			{
				mSignatureView.clear();
			}
		}
		else if (v.getId() == R.id.LinearLayoutUserId)
		{
			UserDataDialog.newInstance(mUserId, mProfileName, false, false,
					0, false)
					.show(mFragmentManager.beginTransaction(), "EnrollmentDataDialog");
		}
		else if (v.getId() == R.id.LinearLayoutProfileName)
		{
			UserDataDialog.newInstance(mUserId, mProfileName, false, false,
					1, false)
					.show(mFragmentManager.beginTransaction(), "EnrollmentDataDialog");
		}
		else if (v.getId() == R.id.LinearLayoutFullName)
		{
			AddUserDialog.newInstance(mUserId, mFullName, false)
					.show(mFragmentManager.beginTransaction(), "EnrollmentDataDialog");
		}
	}

	/**
	 * Hands the running task and pen data to the next instance across a configuration change. The
	 * task's listener is removed so it does not call back into this instance;
	 * restoreLastNonConfigurationInstance attaches the new one. Rects are stored only when
	 * non-empty, while the two touch values are stored unconditionally because the reader unboxes
	 * them directly.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		SIGNificantLog.d(DEBUG_TAG, "CaptureSignature, onRetainNonConfigurationInstance");

		ArrayList<Packet> signature = mSignatureView.getSignaturePackets();
		HashMap<String, Object> ret = new HashMap<>();

		// WEBSERVICE TASK
		if (mAsyncWebServiceTask != null)
		{
			mAsyncWebServiceTask.removeListener();
			ret.put(LASTCONFIG_WEBSERVICE_TASK, mAsyncWebServiceTask);
		}

		if (signature != null)
		{
			ret.put(LASTCONFIG_PACKETS, signature);
		}

		if ((mSignatureView.getSignRectScreenLast() != null) &&
				(!mSignatureView.getSignRectScreenLast().isEmpty()))
		{
			ret.put(LASTCONFIG_signrectscreenlast, mSignatureView.getSignRectScreenLast());
		}

		if ((mSignatureView.getSignRectDoc() != null) && (!mSignatureView.getSignRectDoc().isEmpty()))
		{
			ret.put(LASTCONFIG_signrectdoc, mSignatureView.getSignRectDoc());
		}

		ret.put(LASTCONFIG_FirstPointAllowed, mSignatureView.isFirstPointAllowed());
		ret.put(LASTCONFIG_TimeReady4TouchEvents, mSignatureView.getTimeReady4TouchEvents());

		return ret;
	}

	/**
	 * Saves ids, URLs, start type and state as strings; the enums are stored by name() and read
	 * back with valueOf, so renaming a constant breaks the restore of saved Bundles.
	 */
	@Override protected void onSaveInstanceState(final Bundle savedInstanceState)
	{
		SIGNificantLog.d(DEBUG_TAG, "onSaveInstanceState");
		savedInstanceState.putString(INSTANCE_STATE_USER_ID, mUserId);
		savedInstanceState.putString(INSTANCE_STATE_PROFILE_ID, mProfileId);
		savedInstanceState.putString(INSTANCE_STATE_PROFILE_NAME, mProfileName);
		savedInstanceState.putString(INSTANCE_STATE_FULL_NAME, mFullName);
		savedInstanceState.putString(INSTANCE_STATE_URL, mUrlServer);
		savedInstanceState.putString(INSTANCE_STATE_REDIRECTION_URL, mRedirectUrl);
		savedInstanceState.putString(INSTANCE_STATE_START_TYPE, mStartType.name());
		savedInstanceState.putInt(INSTANCE_STATE_PROFILE_MIN_NR_SIGNATURES_FOR_VERIFICATION,
				mProfileMinNrSignaturesForVerification);
		savedInstanceState.putString(INSTANCE_STATE_APP_MODE, mAppState.name());

		// The navigation index is saved only for launcher starts; onCreate restores it when the
		// key is present.
		if (mStartType == StartType.FROM_LAUNCHER)
			savedInstanceState.putInt(INSTANCE_STATE_CURRENT_INDEX,
					getSupportActionBar().getSelectedNavigationIndex());
		switch (mAppState)
		{
			case ENROLL_START:
			case ENROLL_LOADING:
			case ENROLL_PENDING:
			case ENROLL_SUCCESS:
			case ENROLL_FAIL:
			case ENROLL_ERROR:
				// Preview bitmaps are not put into the Bundle; each one is PNG-compressed,
				// encrypted into a file named after its index, and only the list of paths is
				// saved.
				if (mSignatureImageAdapter != null)
				{
					ArrayList<Bitmap> images = mSignatureImageAdapter.getImages();
					if ((images != null) && (images.size() > 0))
					{

						File file;
						int index;
						ByteArrayOutputStream outputStream = null;
						ArrayList<String> imageList = new ArrayList<>();

						File directory = AppContext.mContext.getFilesDir();
						index = 0;

						try
						{
							while (index < images.size())
							{
								if (images.get(index) != null)
								{
									file = new File(directory + "/files/" + index + ".data");
									// The path goes in at the same position as its bitmap, so the
									// restore path rebuilds the previews in grid order.
									imageList.add(index, file.getAbsolutePath());

									outputStream = new ByteArrayOutputStream();
									// PNG is lossless, so the quality value 100 has no effect on
									// the bytes.
									images.get(index).compress(Bitmap.CompressFormat.PNG, 100, outputStream);

									// INITALIZATION_VECTOR as a string is given to the encrypted
									// write here and to the encrypted read in
									// restoreSavedInstanceState.
									FileHandler.saveObject2EncryptedFile(
											outputStream.toByteArray(),
											file.getAbsolutePath(), Long.toString(INITALIZATION_VECTOR));
								}
								index++;
							}
						}
						finally
						{
							GeneralUtils.closeQuietly(outputStream);
						}
						savedInstanceState.putStringArrayList(INSTANCE_STATE_IMG_LIST, imageList);
					}
				}
				// The encrypted containers are plain strings and go into the Bundle directly, in
				// both modes.
				savedInstanceState.putStringArrayList(INSTANCE_STATE_ENCRYPTED_SIGNATURES,
						mSignatureDataEncryptedList);
				break;
			case VERIFY_START:
			case VERIFY_FAIL:
			case VERIFY_ERROR:
			case VERIFY_LOADING:
			case VERIFY_SUCCESS:
				// Score and flag let restoreSavedInstanceState redraw the verification result
				// after re-creation.
				savedInstanceState.putInt(LASTCONFIG_VERIFICATION_SCORE, mVerificationScore);
				savedInstanceState.putBoolean(LASTCONFIG_VERIFICATION_SUCCESS, mVerificationSuccess);
				savedInstanceState.putStringArrayList(INSTANCE_STATE_ENCRYPTED_SIGNATURES,
						mSignatureDataEncryptedList);
				break;
			default:
				break;
		}

		// Records whether a web call had not yet finished when the state was saved.
		if ((mAsyncWebServiceTask != null) &&
				(mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED))
		{
			savedInstanceState.putBoolean(INSTANCE_STATE_IS_LOADING, true);
		}
		else
		{
			savedInstanceState.putBoolean(INSTANCE_STATE_IS_LOADING, false);
		}

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Takes the credentials typed into the dialog, optionally stores them, then repeats the call
	 * for the current mode: enrollment sends all collected containers, verification sends the last
	 * list entry.
	 */
	@Override
	public void onWrongUserCredentialsDialogPositiveClick(final WrongUserCredentialsDialog dialog)
	{
		mCredentialsUsername = dialog.getUsername();
		mCredentialsPassword = dialog.getPassword();

		// Committing these values triggers onSharedPreferenceChanged, which copies them into the
		// fields again only when isConfiguredServer holds.
		if (dialog.saveCredentials())
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(getString(R.string.pref_key_bioserver_username), mCredentialsUsername);
			editor.putString(getString(R.string.pref_key_bioserver_password), mCredentialsPassword);
			editor.commit();
		}

		switch (mAppState)
		{
			case ENROLL_ERROR:
			case ENROLL_FAIL:
				enrollSignature(mSignatureDataEncryptedList
						.toArray(new String[mSignatureDataEncryptedList.size()]));
				break;
			case ENROLL_LOADING:
				enrollSignature(mSignatureDataEncryptedList
						.toArray(new String[mSignatureDataEncryptedList.size()]));
				break;
			case ENROLL_PENDING:
				enrollSignature(mSignatureDataEncryptedList
						.toArray(new String[mSignatureDataEncryptedList.size()]));
				break;
			case ENROLL_START:
				enrollSignature(mSignatureDataEncryptedList
						.toArray(new String[mSignatureDataEncryptedList.size()]));
				break;
			case ENROLL_SUCCESS:
				enrollSignature(mSignatureDataEncryptedList
						.toArray(new String[mSignatureDataEncryptedList.size()]));
				break;
			case VERIFY_ERROR:
			case VERIFY_FAIL:
			case VERIFY_LOADING:
			case VERIFY_START:
			case VERIFY_SUCCESS:
				verifySignature(mUserId, mProfileName,
						mSignatureDataEncryptedList.get(mSignatureDataEncryptedList.size() - 1));
				break;
			default:
				break;
		}

		dialog.dismiss();

	}

	@Override public void onWrongUserCredentialsDialogNegativeClick(WrongUserCredentialsDialog dialog)
	{
		dialog.dismiss();
	}

	/**
	 * Applies each value unless it is empty and marked missing, in which case the dialog is shown
	 * again for that field. When both are empty and missing, the user id is asked for first,
	 * because its check runs second and overwrites newDialogType with 0.
	 */
	@SuppressLint("CommitTransaction") @Override
	public void onUserDataDialogPositiveClick(UserDataDialog dialog, boolean missingUserId,
			boolean missingProfileName, boolean savePressed)
	{
		String profileNameNew = dialog.getProfileName();
		String userIdNew = dialog.getUserId();
		boolean showDialog = false;
		int newDialogType = 1;

		// no new value
		if (((profileNameNew == null) || (profileNameNew.length() == 0)) && (missingProfileName))
		{
			newDialogType = 1;
			showDialog = true;
		}
		else
		{
			mProfileName = profileNameNew;
			mTextViewProfileName.setText(profileNameNew);
		}

		if (((userIdNew == null) || (userIdNew.length() == 0)) && (missingUserId))
		{
			newDialogType = 0;
			showDialog = true;
		}
		else
		{
			mUserId = userIdNew;
			mTextViewUserId.setText(userIdNew);
		}

		if (showDialog)
		{
			UserDataDialog.newInstance(mUserId, mProfileName, missingUserId, missingProfileName,
					newDialogType, true).show(mFragmentManager.beginTransaction(), "EnrollmentDataDialog");
			return;
		}

		// Without Save the values are only taken over; only Save continues the interrupted
		// enrollment or verification.
		if (!savePressed)
		{
			return;
		}

		// Enrollment restarts at getServerConfigInfo with the new user data; verification resends
		// the last encrypted signature.
		switch (mAppState)
		{
			case ENROLL_ERROR:
			case ENROLL_FAIL:
				SIGNificantLog.d(DEBUG_TAG,
						"User entered missing userId and/or profile name => GetUserInformation Webservice");
				getServerConfigInfo();
				break;
			case ENROLL_LOADING:
				SIGNificantLog.d(DEBUG_TAG,
						"User entered missing userId and/or profile name => GetUserInformation Webservice");
				getServerConfigInfo();
				break;
			case ENROLL_PENDING:
				SIGNificantLog.d(DEBUG_TAG,
						"User entered missing userId and/or profile name => GetUserInformation Webservice");
				getServerConfigInfo();
				break;
			case ENROLL_START:
				SIGNificantLog.d(DEBUG_TAG,
						"User entered missing userId and/or profile name => GetUserInformation Webservice");
				getServerConfigInfo();
				break;
			case ENROLL_SUCCESS:
				SIGNificantLog.d(DEBUG_TAG,
						"User entered missing userId and/or profile name => GetUserInformation Webservice");
				getServerConfigInfo();
				break;
			case VERIFY_ERROR:
			case VERIFY_FAIL:
			case VERIFY_LOADING:
			case VERIFY_START:
			case VERIFY_SUCCESS:
				verifySignature(mUserId, mProfileName,
						mSignatureDataEncryptedList.get(mSignatureDataEncryptedList.size() - 1));
				break;
			default:
				break;
		}

	}

	/**
	 * Cancelling the data dialog turns a loading or failed state into the mode's error state,
	 * which shows the Again action; START, PENDING and SUCCESS stay unchanged.
	 */
	@Override public void onUserDataDialogNegativeClick(UserDataDialog dialog)
	{
		switch (mAppState)
		{
			case ENROLL_ERROR:
			case ENROLL_FAIL:
			case ENROLL_LOADING:
				setState(ApplicationState.ENROLL_ERROR);
				break;
			case VERIFY_ERROR:
			case VERIFY_FAIL:
			case VERIFY_LOADING:
				setState(ApplicationState.VERIFY_ERROR);
				break;
			default:
				break;
		}

		dialog.dismiss();
	}

	/**
	 * Copies changes made on the settings screen into the fields while this activity is alive;
	 * listener registration happens at the end of onCreate and removal in onDestroy.
	 */
	@Override public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
	{
		SIGNificantLog.d(DEBUG_TAG, "Changed shared preference: " + key);

		if (key.equals(getString(R.string.pref_key_bioserver_url)))
		{
			// A changed server preference replaces mUrlServer only for launcher and
			// FROM_SIGNificant starts; intent and URI starts keep the server they were given.
			if ((mStartType == StartType.FROM_LAUNCHER) || (mStartType == StartType.FROM_SIGNificant))
			{
				mUrlServer = sharedPreferences.getString(getString(R.string.pref_key_bioserver_url),
						getString(R.string.pref_default_bioserverUrl));
				mUrlServer = getServerUrlWithCorrectEnding(mUrlServer);
			}
		}
		else if (key.equals(getString(R.string.pref_key_bioserver_use_credentials)))
		{
			mUseBasicAuthentication = sharedPreferences.getBoolean(
					getString(R.string.pref_key_bioserver_use_credentials),
					getResources().getBoolean(R.bool.pref_default_bioserverUseCredentials));
		}
		else if (key.equals(getString(R.string.pref_key_useContinuesEnrollment)))
		{
			// Both keys go to the same handler, which checks the key again to tell which one
			// changed.
			handlePreferencesForEnrollmentChanged(sharedPreferences, key);
		}
		else if (key.equals(getString(R.string.pref_key_numberOfRequiredSignatures)))
		{
			handlePreferencesForEnrollmentChanged(sharedPreferences, key);
		}
		else if (key.equals(getString(R.string.pref_key_bioserver_password)))
		{
			// Credential changes reach the fields only while the active server is the configured
			// one, matching the rule applied in onCreate.
			if (isConfiguredServer(sharedPreferences))
				mCredentialsPassword = sharedPreferences.getString(getString(R.string.pref_key_bioserver_password),
						getString(R.string.pref_default_bioserverPassword));
		}
		else if (key.equals(getString(R.string.pref_key_bioserver_username)))
		{
			if (isConfiguredServer(sharedPreferences))
				mCredentialsUsername = sharedPreferences.getString(
						getResources().getString(R.string.pref_key_bioserver_username),
						getString(R.string.pref_default_bioserverUsername));
		}
		else if (key.equals(getString(R.string.pref_key_auto_accept_signature)))
		{
			// Re-registers or removes the timeout listener and shows or hides OK to match the new
			// setting.
			mIsAutomaticSignModeEnabled = sharedPreferences.getBoolean(
					getString(R.string.pref_key_auto_accept_signature),
					getResources().getBoolean(R.bool.pref_default_autoAcceptSignature));
			setAutmaticSignModeEnabled();
		}
		else if (key.equals(getString(R.string.pref_key_usepenmode)) ||
				key.equals(getString(R.string.pref_key_usepalmprotection)) ||
				key.equals(getString(R.string.pref_key_useautopendetection)) ||
				key.equals(getString(R.string.pref_key_leftrightlanguage)) ||
				key.equals(getString(R.string.pref_key_rightlefthanded)) ||
				key.equals(getString(R.string.pref_key_sigthickness)) ||
				key.equals(getString(R.string.pref_key_sigcolor)))
		{
			// Any pen or stroke setting reapplies the view initialisation; the DPI is kept if the
			// view already has one.
			initSignatureView();
		}
		else if (key.equals(getString(R.string.pref_key_DemoLicense)))
		{
			// The containers collected so far were built with the previous demo-certificate
			// setting read in getEncryptedSignature, so either mode starts over: enrollment clears
			// signatures and request id, verification returns to VERIFY_START.
			mUseDemoLicense = sharedPreferences.getBoolean(getString(R.string.pref_key_DemoLicense),
					getResources().getBoolean(R.bool.pref_default_DemoLicense));
			mSignatureView.setShowWatermark(mUseDemoLicense);

			switch (mAppState)
			{
				case ENROLL_ERROR:
				case ENROLL_FAIL:
				case ENROLL_LOADING:
				case ENROLL_PENDING:
				case ENROLL_START:
				case ENROLL_SUCCESS:
					setState(ApplicationState.ENROLL_START);
					clearEnrollment(true);
					break;

				case VERIFY_ERROR:
				case VERIFY_FAIL:
				case VERIFY_LOADING:
				case VERIFY_START:
				case VERIFY_SUCCESS:
					setState(ApplicationState.VERIFY_START);
					clearEnrollment(false);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * In enroll states the adapter is told the new count so the grid can follow it; in other
	 * states only the static count changes. Unlike onCreate, the value read here is used without
	 * clamping to 2..6.
	 */
	private void handlePreferencesForEnrollmentChanged(SharedPreferences sharedPreferences, String key)
	{
		switch (mAppState)
		{
			case ENROLL_ERROR:
			case ENROLL_FAIL:
			case ENROLL_LOADING:
			case ENROLL_PENDING:
			case ENROLL_START:
			case ENROLL_SUCCESS:
				if (key.equals(getString(R.string.pref_key_numberOfRequiredSignatures)))
				{
					int numberOfSignatures = Integer.valueOf(sharedPreferences.getString(
							getString(R.string.pref_key_numberOfRequiredSignatures), ""));

					mSignatureImageAdapter.onPreferenceNumberOfRequiredSignsChanged(numberOfSignatures);
					sNumberOfRequiredSigns = numberOfSignatures;
				}
				else
				{
					mUseContinuesEnrollment = sharedPreferences.getBoolean(
							getString(R.string.pref_key_useContinuesEnrollment), false);
					// Turning continuous enrollment off fixes the count at
					// MIN_SIGNATURES_FOR_NOT_CONTINUES, ignoring the number preference.
					if (mUseContinuesEnrollment == false)
					{
						mSignatureImageAdapter.onPreferenceNumberOfRequiredSignsChanged(MIN_SIGNATURES_FOR_NOT_CONTINUES);
						sNumberOfRequiredSigns = MIN_SIGNATURES_FOR_NOT_CONTINUES;
					}
					else
					{
						int numberOfSignatures = Integer.valueOf(sharedPreferences.getString(
								getString(R.string.pref_key_numberOfRequiredSignatures), ""));

						mSignatureImageAdapter.onPreferenceNumberOfRequiredSignsChanged(numberOfSignatures);
						sNumberOfRequiredSigns = numberOfSignatures;

						// The server's profile minimum can raise the count: with a preference of 3
						// and a minimum of 5, sNumberOfRequiredSigns becomes 5 while the adapter
						// was told 3.
						if ((mProfileMinNrSignaturesForVerification > 0) &&
								(sNumberOfRequiredSigns < mProfileMinNrSignaturesForVerification))
						{
							sNumberOfRequiredSigns = mProfileMinNrSignaturesForVerification;
						}
					}
				}
				break;
			// Verify states leave the adapter untouched and only update the static count with the
			// same rules.
			default:
				if (key.equals(getString(R.string.pref_key_numberOfRequiredSignatures)))
				{
					sNumberOfRequiredSigns = Integer.valueOf(sharedPreferences.getString(
							getString(R.string.pref_key_numberOfRequiredSignatures), ""));
				}
				else
				{
					mUseContinuesEnrollment = sharedPreferences.getBoolean(
							getString(R.string.pref_key_useContinuesEnrollment), false);
					if (mUseContinuesEnrollment == false)
					{
						sNumberOfRequiredSigns = MIN_SIGNATURES_FOR_NOT_CONTINUES;
					}
					else
					{
						sNumberOfRequiredSigns = Integer.valueOf(sharedPreferences.getString(
								getString(R.string.pref_key_numberOfRequiredSignatures), ""));
						if ((mProfileMinNrSignaturesForVerification > 0) &&
								(sNumberOfRequiredSigns < mProfileMinNrSignaturesForVerification))
						{
							sNumberOfRequiredSigns = mProfileMinNrSignaturesForVerification;
						}
					}
				}
				break;
		}
	}

	/*
	*  Backbutton clicks
	 */
	@Override public void onBackPressed()
	{
		// Launcher starts need two presses within five seconds to leave: the first shows a toast
		// and counts, the second finishes. Other starts finish on the first press with their
		// result.
		if (mStartType == StartType.FROM_LAUNCHER)
		{
			if (mBackButtonCount >= 1)
			{
				finishWithResult();
			}
			else
			{
				SIGNificantToast
						.makeText(AppContext.mContext, getString(R.string.toast_close), Toast.LENGTH_SHORT)
						.show();
				mBackButtonCount++;
				// A Handler created here posts to the main thread's looper; the reset runs even if
				// the activity has finished meanwhile.
				new Handler().postDelayed(new Runnable()
				{

					@Override public void run()
					{
						mBackButtonCount = 0;
					}
				}, 5000);
			}
		}
		else
		{
			finishWithResult();
		}
	}

	/**
	 * In automatic sign mode the view reports a pause after drawing, and the signature is accepted
	 * as if OK had been pressed.
	 */
	@Override public void onSignatureTimeout()
	{
		SIGNificantLog.w(DEBUG_TAG, "Signature Timeout");
		addSignature();
	}

	/**
	 * The check matches on the enum name text, so every state whose name contains VERIFY clears
	 * the view when a new stroke starts.
	 */
	@Override public void onSignatureStart()
	{
		// after first sign in verify state, reset screen for new sign
		// (because just one sign allowed)
		if (mAppState.name().contains("VERIFY"))
		{
			mSignatureView.clear();
		}
	}

	/**
	 * Position 0 switches to enrollment and position 1 to verification, passing true or false to
	 * clearEnrollment; both drop collected signatures and the request id. Returns false, reporting
	 * the event as not handled.
	 */
	@Override public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		if (!mRestoreStateInProgress)
		{
			if (itemPosition == 0)
			{
				setState(ApplicationState.ENROLL_START);
				clearEnrollment(true);
			}
			else if (itemPosition == 1)
			{
				setState(ApplicationState.VERIFY_START);
				clearEnrollment(false);
			}
		}
		else
		{
			mRestoreStateInProgress = false;
		}

		return false;
	}

	/**
	 * Without a retained map (fresh start or restart after the process ended) the view starts with
	 * empty packet and color lists. Otherwise the retained task gets this activity as listener,
	 * and if it finished while detached, onPostFinished replays its result here.
	 */
	private void restoreLastNonConfigurationInstance()
	{
		final Object data = getLastCustomNonConfigurationInstance();
		if (data == null)
		{
			mSignatureView.setSignaturePackets(new ArrayList<Packet>());
			mSignatureView.setSignatureColors(new ArrayList<>());
			SIGNificantLog
					.d(DEBUG_TAG, "CaptureSignature onCreate, keine daten aus getLastNonConfigurationInstance");
		}
		else
		{
			// restore SignatureData Object from data
			@SuppressWarnings("unchecked") HashMap<String, Object> ht = (HashMap<String, Object>) data;

			// WEBSERVICE TASK
			mAsyncWebServiceTask = (ConfigChangeAwareAsyncTask) ht.get(LASTCONFIG_WEBSERVICE_TASK);
			if (mAsyncWebServiceTask != null)
			{
				mAsyncWebServiceTask.setListener(this);

				if (mAsyncWebServiceTask.getStatus() == AsyncTask.Status.FINISHED)
				{
					mAsyncWebServiceTask.onPostFinished();
				}

			}

			// The unchecked cast relies on onRetainCustomNonConfigurationInstance having stored
			// the view's packet list under this key.
			ArrayList<Packet> signaturePackets = (ArrayList<Packet>) ht.get(LASTCONFIG_PACKETS);

			if (signaturePackets != null)
			{
				mSignatureView.setSignaturePackets(signaturePackets);
			}
			else
			{
				mSignatureView.setSignaturePackets(new ArrayList<Packet>());
			}

			// Colors are reset to an empty list in both branches; only the packets are carried
			// over.
			mSignatureView.setSignatureColors(new ArrayList<>());

			RectF tmpSignRectDoc = (RectF) ht.get(LASTCONFIG_signrectdoc);
			if ((tmpSignRectDoc != null) && (!tmpSignRectDoc.isEmpty()))
			{
				mSignatureView.setSignRectDoc(tmpSignRectDoc);
			}

			// Both values are unboxed without a null check; onRetainCustomNonConfigurationInstance
			// puts both keys unconditionally.
			mSignatureView.setTimeReady4TouchEvents(
					(Long) ht.get(LASTCONFIG_TimeReady4TouchEvents));
			mSignatureView.setFirstPointAllowed((Boolean) ht.get(LASTCONFIG_FirstPointAllowed));
		}
	}

	/**
	 * Returns false only for a null Bundle, letting onCreate take the fresh-start path. Each
	 * preview file is deleted right after it is decoded, so these files live only between a save
	 * and the next creation.
	 */
	private boolean restoreSavedInstanceState(final Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			SIGNificantLog.d(DEBUG_TAG, "restore savedInstancestate");
			mUserId = savedInstanceState.getString(INSTANCE_STATE_USER_ID);
			mProfileId = savedInstanceState.getString(INSTANCE_STATE_PROFILE_ID);
			mProfileName = savedInstanceState.getString(INSTANCE_STATE_PROFILE_NAME);
			mFullName = savedInstanceState.getString(INSTANCE_STATE_FULL_NAME);
			mUrlServer = savedInstanceState.getString(INSTANCE_STATE_URL);

			mSignatureDataEncryptedList = savedInstanceState
					.getStringArrayList(INSTANCE_STATE_ENCRYPTED_SIGNATURES);
			mRedirectUrl = savedInstanceState.getString(INSTANCE_STATE_REDIRECTION_URL);
			mStartType = StartType.valueOf(savedInstanceState.getString(INSTANCE_STATE_START_TYPE));
			mProfileMinNrSignaturesForVerification = savedInstanceState
					.getInt(INSTANCE_STATE_PROFILE_MIN_NR_SIGNATURES_FOR_VERIFICATION);
			mAppState = ApplicationState.valueOf(savedInstanceState.getString(INSTANCE_STATE_APP_MODE));
			switch (mAppState)
			{
				case ENROLL_START:
				case ENROLL_LOADING:
				case ENROLL_PENDING:
				case ENROLL_SUCCESS:
				case ENROLL_FAIL:
				case ENROLL_ERROR:
					final ArrayList<String> imageList = savedInstanceState.getStringArrayList(
							INSTANCE_STATE_IMG_LIST);
					if ((imageList != null) && (imageList.size() > 0))
					{
						ArrayList<Bitmap> imageListDataNew = new ArrayList<>(imageList.size());
						for (int i = 0; i < imageList.size(); i++)
						{
							File previewFile = new File(imageList.get(i));
							byte[] byteArray = (byte[]) FileHandler.loadObjectFromEncryptedFile(
									previewFile, Long.toString(INITALIZATION_VECTOR));
							imageListDataNew.add(i, BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length));
							previewFile.delete();
						}
						mSignatureImageAdapter = new SignatureImageAdapter(imageListDataNew);
					}
					else
					{
						mSignatureImageAdapter = new SignatureImageAdapter(true);
					}
					break;
				case VERIFY_START:
				case VERIFY_FAIL:
				case VERIFY_ERROR:
				case VERIFY_LOADING:
				case VERIFY_SUCCESS:
					mVerificationScore = savedInstanceState.getInt(LASTCONFIG_VERIFICATION_SCORE);
					mVerificationSuccess = savedInstanceState.getBoolean(LASTCONFIG_VERIFICATION_SUCCESS);
					// A score of 0 or more means a result had arrived; setVerifcationResult then
					// picks VERIFY_SUCCESS or VERIFY_FAIL from the saved match flag.
					if (mVerificationScore >= 0)
					{
						setVerifcationResult();
					}
					break;
				default:
					break;
			}
			// Only records the state here, because mOptionsMenu is still null during onCreate;
			// onCreateOptionsMenu applies it to the views.
			setState(mAppState);

			return true;
		}
		return false;
	}

	/**
	 * Called by the OK button and by the signature timeout. Empty input only shows a toast, a
	 * running web call only shows a busy toast, and otherwise the current mode decides what
	 * happens with the drawn signature.
	 */
	@SuppressLint("CommitTransaction") private void addSignature()
	{
		if ((mSignatureView.getSignaturePackets().size()) <= 0)
		{
			SIGNificantLog.d(DEBUG_TAG,
					"leere mSignatureData, bzw. leere getSignatureData(), also keine signature da!");
			SIGNificantToast.makeText(AppContext.mContext, getString(R.string.error_no_signature),
					Toast.LENGTH_SHORT).show();
		}
		else if ((mAsyncWebServiceTask != null) &&
				(mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED))
		{
			switch (mAppState)
			{
				case ENROLL_ERROR:
				case ENROLL_FAIL:
				case ENROLL_LOADING:
				case ENROLL_PENDING:
				case ENROLL_START:
				case ENROLL_SUCCESS:
					SIGNificantToast
							.makeText(AppContext.mContext, getString(R.string.error_enrollment_still_running),
									Toast.LENGTH_SHORT).show();
					break;
				case VERIFY_ERROR:
				case VERIFY_FAIL:
				case VERIFY_LOADING:
				case VERIFY_START:
				case VERIFY_SUCCESS:
					SIGNificantToast
							.makeText(AppContext.mContext,
									getString(R.string.error_verification_still_running), Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					break;
			}
		}
		else
		{
			mButtonOk.setEnabled(false);

			switch (mAppState)
			{
				case ENROLL_ERROR:
				case ENROLL_FAIL:
				case ENROLL_PENDING:
				case ENROLL_START:
					// In these enroll states each signature becomes a grid preview at cell size
					// and an encrypted container appended to the list; then the method waits for
					// more, starts the chain, or, once the server has issued a request id, sends
					// just this new container.
					if (mSignatureDataEncryptedList.size() >= MAX_SIGNATURES)
					{
						setState(ApplicationState.ENROLL_FAIL);
						GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.MAX_SIGNATURES)
								.show(mFragmentManager.beginTransaction(), "EnrollRejected");
						break;
					}
					int sigWidth = (int) getResources().getDimension(R.dimen.enroll_grid_size_width);
					int sigHeight = (int) getResources().getDimension(R.dimen.enroll_grid_size_height);
					Bitmap signature = mSignatureView
							.getSignatureBitmap(new RectF(0, 0, sigWidth, sigHeight), mUseDemoLicense);
					if (signature != null)
					{
						int pos = mSignatureImageAdapter.addSignature(signature);
						scrollToPos(pos);
					}
					final String encryptedSignatureData = getEncryptedSignature();
					mSignatureDataEncryptedList.add(encryptedSignatureData);

					if (mCurrentRequestId == null)
					{
						// With sNumberOfRequiredSigns at 6, signatures 1 to 5 are only collected
						// and the sixth starts getServerConfigInfo. With continuous enrollment and
						// a server minimum of 8, collecting goes on until the eighth.
						if ((mSignatureDataEncryptedList.size() < sNumberOfRequiredSigns) ||
								((mUseContinuesEnrollment == true) &&
										(mProfileMinNrSignaturesForVerification > 0) &&
										(mSignatureDataEncryptedList.size() <
												mProfileMinNrSignaturesForVerification)))
						{
							// do nothing
						}
						else
						{
							getServerConfigInfo();
						}
					}
					else
					{
						enrollSignature(new String[] { encryptedSignatureData });
					}

					// The capture view is emptied after each accepted enrollment signature, ready
					// for the next one.
					mSignatureView.clear();
					break;
				// While loading or after success, new signatures are ignored and stay in the view.
				case ENROLL_LOADING:
				case ENROLL_SUCCESS:
					break;
				case VERIFY_ERROR:
				case VERIFY_FAIL:
				case VERIFY_START:
				case VERIFY_SUCCESS:
					// Verification uses exactly one signature: the list is reset to hold only it,
					// so the retry paths can read it as the last entry. After the request has
					// started, the container's normalization is reset and computed again.
					mCurrentVerifySignature = getEncryptedSignature();
					mSignatureDataEncryptedList.clear();
					mSignatureDataEncryptedList.add(mCurrentVerifySignature);
					getEncryptedSignature();
					verifySignature(mUserId, mProfileName, mCurrentVerifySignature);
					SignatureDataContainer sigData = mSignatureView.getSignatureDataContainer();
					sigData.resetNormalization();
					sigData.normalizeSignatureData();
					break;
				case VERIFY_LOADING:
					break;
				default:
					break;
			}
			mButtonOk.setEnabled(true);
		}
	}

	/**
	 * Copies the drawn strokes into the view's SignatureDataContainer, sets the demo-certificate
	 * flag from the preference, encrypts the container and serializes the resulting element to an
	 * XML string. Returns null when any of these steps throws; the error is only logged.
	 */
	private String getEncryptedSignature()
	{
		mSignatureView.StoreSignature2SignatureDataContainer(false);

		SignatureDataContainer sigData = mSignatureView.getSignatureDataContainer();
		sigData.setUseDemoCertificate(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				getString(R.string.pref_key_DemoLicense), false));

		try
		{
			return XmlHandling.elementToString(sigData.Encrypt().ToElement());
		}
		catch (Exception e)
		{
			SIGNificantLog.e(DEBUG_TAG, "Error while encrypting singature!", e);
		}
		return null;
	}

	/**
	 * Needs a non-empty mUserId; without one it opens the data dialog with the user id marked
	 * missing (type 0). The verification task is built with the profile name when one is set and
	 * with the user id alone otherwise.
	 */
	@SuppressLint("CommitTransaction")
	private void verifySignature(final String userId, final String profileName,
			final String encryptedSignatureData)
	{
		if ((mUserId != null) && (mUserId.length() != 0))
		{
			if ((mAsyncWebServiceTask != null) &&
					(mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED))
			{
				SIGNificantToast
						.makeText(AppContext.mContext, getString(R.string.error_verification_still_running),
								Toast.LENGTH_SHORT).show();
			}
			else
			{
				setState(ApplicationState.VERIFY_LOADING);
				final WebService service = new WebService(mUrlServer);
				// Verification calls fall back to the verifier names (isEnroller false);
				// enrollment-side calls use the enroller names. setAuthInRequestHeaderProperties
				// fills the shared AppMembers maps, which are then given to this WebService
				// instance.
				if (mUseBasicAuthentication)
				{
					String user = getUsernameForWebservice(mCredentialsUsername, false);
					String pw = getPasswordForWebservice(mCredentialsPassword, false);

					WebService.setAuthInRequestHeaderProperties(mUrlServer, user, pw, null, false);
					service.setRequestHeaderPropertiesAndCustomQueryParams(
							AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
				}
				if ((mProfileName != null) && (mProfileName.length() > 0))
				{
					mAsyncWebServiceTask = new ConfigChangeAwareSignatureVerifyTask(this, service,
							mUserId, mProfileName, encryptedSignatureData);
				}
				else
				{
					mAsyncWebServiceTask = new ConfigChangeAwareSignatureVerifyTask(this, service,
							mUserId, encryptedSignatureData);
				}
				mAsyncWebServiceTask.setListener(this);
				mAsyncWebServiceTask.execute();
			}
		}
		else
		{
			UserDataDialog
					.newInstance(mUserId, mProfileName, true, false, 0,
							true).show(mFragmentManager.beginTransaction(), "EnrollmentDataDialog");
		}
	}

	/**
	 * Checks run in order: user id, profile name, then profile id. A missing profile id calls
	 * getProfileInformation with createProfile true, and its result handler calls this method
	 * again with the whole list; only after all three pass and no call is running does the
	 * enrollment task start.
	 */
	@SuppressLint("CommitTransaction") private void enrollSignature(
			final String[] encryptedSignatureDataList)
	{
		if ((mUserId == null) || (mUserId.length() == 0))
		{
			UserDataDialog
					.newInstance(mUserId, mProfileName, true, true, 0,
							true).show(mFragmentManager.beginTransaction(), "EnrollmentDataDialog");
		}
		else if ((mProfileName == null) || (mProfileName.length() == 0))
		{
			UserDataDialog
					.newInstance(mUserId, mProfileName, true, true, 1,
							true).show(mFragmentManager.beginTransaction(), "EnrollmentDataDialog");
		}
		else if ((mProfileId == null) || (mProfileId.length() == 0))
		{
			getProfileInformation(mUserId, mProfileName, true);
		}
		else if ((mAsyncWebServiceTask != null) &&
				(mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED))
		{
			SIGNificantToast
					.makeText(AppContext.mContext, getString(R.string.error_enrollment_still_running),
							Toast.LENGTH_SHORT).show();
		}
		else
		{
			setState(ApplicationState.ENROLL_LOADING);
			final WebService service = new WebService(mUrlServer);
			if (mUseBasicAuthentication)
			{
				String user = getUsernameForWebservice(mCredentialsUsername, true);
				String pw = getPasswordForWebservice(mCredentialsPassword, true);

				WebService.setAuthInRequestHeaderProperties(mUrlServer, user, pw, null, false);
				service.setRequestHeaderPropertiesAndCustomQueryParams(
						AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
			}

			// Logs the count and every container in full, at debug level.
			SIGNificantLog.d(DEBUG_TAG,
					"Enroll with encryptedSignatureData container length: " +
							encryptedSignatureDataList.length);
			for (int i = 0; i < encryptedSignatureDataList.length; i++)
			{
				SIGNificantLog.d(DEBUG_TAG, "Container " + i + ": " + encryptedSignatureDataList[i]);
			}

			// Both branches use EnrollSignatureVersion.V3 and pass mCurrentRequestId; they differ
			// only in the continuous flag given to the task.
			if (mUseContinuesEnrollment == false)
			{
				mAsyncWebServiceTask = new ConfigChangeAwareEnrollmentTask(this, service, mProfileId,
						mCurrentRequestId, false, encryptedSignatureDataList,
						ConfigChangeAwareEnrollmentTask.EnrollSignatureVersion.V3);
			}
			else
			{
				mAsyncWebServiceTask = new ConfigChangeAwareEnrollmentTask(this, service, mProfileId,
						mCurrentRequestId, true, encryptedSignatureDataList,
						ConfigChangeAwareEnrollmentTask.EnrollSignatureVersion.V3);
			}
			mAsyncWebServiceTask.setListener(this);
			mAsyncWebServiceTask.execute();
		}
	}

	/**
	 * First step of the enrollment chain. When id or name is missing it sets ENROLL_LOADING before
	 * showing the data dialog, so cancelling lands in ENROLL_ERROR. Once the server minimum is
	 * known and positive, the config call is skipped and getUserInformation runs directly.
	 */
	@SuppressLint("CommitTransaction") private void getServerConfigInfo()
	{
		if ((mUserId == null) || (mUserId.length() == 0))
		{
			setState(ApplicationState.ENROLL_LOADING);
			UserDataDialog
					.newInstance(mUserId, mProfileName, true, true, 0,
							true).show(mFragmentManager.beginTransaction(), "EnrollmentDataDialog");
		}
		else if ((mProfileName == null) || (mProfileName.length() == 0))
		{
			setState(ApplicationState.ENROLL_LOADING);
			UserDataDialog
					.newInstance(mUserId, mProfileName, true, true, 1,
							true).show(mFragmentManager.beginTransaction(), "EnrollmentDataDialog");
		}
		else if (mProfileMinNrSignaturesForVerification > 0)
		{
			getUserInformation(mUserId);
		}
		else if ((mAsyncWebServiceTask != null) &&
				(mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED))
		{
			SIGNificantToast
					.makeText(AppContext.mContext, getString(R.string.error_enrollment_still_running),
							Toast.LENGTH_SHORT).show();
		}
		else
		{
			setState(ApplicationState.ENROLL_LOADING);
			final WebService service = new WebService(mUrlServer);
			if (mUseBasicAuthentication)
			{
				String user = getUsernameForWebservice(mCredentialsUsername, true);
				String pw = getPasswordForWebservice(mCredentialsPassword, true);

				WebService.setAuthInRequestHeaderProperties(mUrlServer, user, pw, null, false);
				service.setRequestHeaderPropertiesAndCustomQueryParams(
						AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
			}

			mAsyncWebServiceTask = new ConfigChangeAwareGetServerConfigInfoTask(this, service);
			mAsyncWebServiceTask.setListener(this);
			mAsyncWebServiceTask.execute();
		}
	}

	/**
	 * Second step; its result handler stores the display name and goes on to getProfileInformation
	 * with createProfile true.
	 */
	private void getUserInformation(final String userId)
	{
		if ((mAsyncWebServiceTask != null) &&
				(mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED))
		{
			SIGNificantToast
					.makeText(AppContext.mContext, getString(R.string.error_enrollment_still_running),
							Toast.LENGTH_SHORT).show();
		}
		else
		{
			setState(ApplicationState.ENROLL_LOADING);
			final WebService service = new WebService(mUrlServer);
			if (mUseBasicAuthentication)
			{
				String user = getUsernameForWebservice(mCredentialsUsername, true);
				String pw = getPasswordForWebservice(mCredentialsPassword, true);

				WebService.setAuthInRequestHeaderProperties(mUrlServer, user, pw, null, false);
				service.setRequestHeaderPropertiesAndCustomQueryParams(
						AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
			}

			mAsyncWebServiceTask = new ConfigChangeAwareGetUserInformationTask(this, service, userId);
			mAsyncWebServiceTask.setListener(this);
			mAsyncWebServiceTask.execute();
		}
	}

	/**
	 * Called from the user-not-found and add-user dialogs with forceOverwrite true; on success the
	 * result handler restarts the chain at getServerConfigInfo.
	 */
	private void addUser(final String userId, final String fullName, final boolean forceOverwrite)
	{
		if ((mAsyncWebServiceTask != null) &&
				(mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED))
		{
			SIGNificantToast
					.makeText(AppContext.mContext, getString(R.string.error_enrollment_still_running),
							Toast.LENGTH_SHORT).show();
		}
		else
		{
			setState(ApplicationState.ENROLL_LOADING);
			final WebService service = new WebService(mUrlServer);
			if (mUseBasicAuthentication)
			{
				String user = getUsernameForWebservice(mCredentialsUsername, true);
				String pw = getPasswordForWebservice(mCredentialsPassword, true);

				WebService.setAuthInRequestHeaderProperties(mUrlServer, user, pw, null, false);
				service.setRequestHeaderPropertiesAndCustomQueryParams(
						AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
			}

			mAsyncWebServiceTask = new ConfigChangeAwareBioUserAddTask(this, service, userId, fullName,
					forceOverwrite);
			mAsyncWebServiceTask.setListener(this);
			mAsyncWebServiceTask.execute();
		}
	}

	/**
	 * Called from handleError for ProfileDoesNotExist and ProfileNotActive during enrollment; its
	 * result sets mProfileId and then calls enrollSignature with all collected containers.
	 */
	private void addProfile(final String userId, final String profileName, final boolean forceOverwrite)
	{
		if ((mAsyncWebServiceTask != null) &&
				(mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED))
		{
			SIGNificantToast
					.makeText(AppContext.mContext, getString(R.string.error_enrollment_still_running),
							Toast.LENGTH_SHORT).show();
		}
		else
		{
			setState(ApplicationState.ENROLL_LOADING);
			final WebService service = new WebService(mUrlServer);
			if (mUseBasicAuthentication)
			{
				String user = getUsernameForWebservice(mCredentialsUsername, true);
				String pw = getPasswordForWebservice(mCredentialsPassword, true);

				WebService.setAuthInRequestHeaderProperties(mUrlServer, user, pw, null, false);
				service.setRequestHeaderPropertiesAndCustomQueryParams(
						AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
			}

			mAsyncWebServiceTask = new ConfigChangeAwareAddProfileTask(this, service, userId, profileName,
					forceOverwrite);
			mAsyncWebServiceTask.setListener(this);
			mAsyncWebServiceTask.execute();
		}
	}

	/**
	 * Third step; its result sets mProfileId, which lets enrollSignature pass its profile-id check
	 * on the next call.
	 */
	private void getProfileInformation(final String userId, final String profileName,
			final boolean createProfile)
	{
		if ((mAsyncWebServiceTask != null) &&
				(mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED))
		{
			SIGNificantToast
					.makeText(AppContext.mContext, getString(R.string.error_enrollment_still_running),
							Toast.LENGTH_SHORT).show();
		}
		else
		{
			setState(ApplicationState.ENROLL_LOADING);

			final WebService service = new WebService(mUrlServer);
			if (mUseBasicAuthentication)
			{
				String user = getUsernameForWebservice(mCredentialsUsername, true);
				String pw = getPasswordForWebservice(mCredentialsPassword, true);

				WebService.setAuthInRequestHeaderProperties(mUrlServer, user, pw, null, false);
				service.setRequestHeaderPropertiesAndCustomQueryParams(
						AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
			}

			mAsyncWebServiceTask = new ConfigChangeAwareGetProfileInformationTask(this, service, userId,
					profileName, createProfile);
			mAsyncWebServiceTask.setListener(this);
			mAsyncWebServiceTask.execute();
		}
	}

	/**
	 * Queues three UI actions: a smooth scroll to the new item, an extra scroll by one cell height
	 * over 600 ms when the item was outside the range visible before posting, and a setSelection
	 * 500 ms later that settles on the item.
	 */
	private void scrollToPos(final int pos)
	{
		final int curPos = mGridview.getFirstVisiblePosition();
		final int lastVisiblePosition = mGridview.getLastVisiblePosition();
		mGridview.post(new Runnable()
		{

			@Override public void run()
			{
				mGridview.smoothScrollToPosition(pos);
			}
		});
		if ((pos < curPos) || (pos > lastVisiblePosition))
		{
			mGridview.post(new Runnable()
			{

				@Override public void run()
				{
					int height = (int) getResources().getDimension(R.dimen.enroll_grid_size_height);
					mGridview.smoothScrollBy(height, 600);
				}
			});
		}
		mGridview.postDelayed(new Runnable()
		{

			@Override public void run()
			{
				mGridview.setSelection(pos);
			}
		}, 500);
	}

	/**
	 * Defaults to FROM_LAUNCHER. An intent with an action is checked in this order: a URI with
	 * scheme and host, then the enroll and verify actions, then the KEY_FROM_SIGNIFICANT extra.
	 * setState here only records the mode, because the menu does not exist yet.
	 */
	private StartType processIntent(final Intent intent)
	{
		StartType result = StartType.FROM_LAUNCHER;
		// intent includes correct information?
		if ((intent != null) && (intent.getAction() != null))
		{
			final Uri uri = intent.getData();
			// URI determines Start Parameter?
			if ((uri != null) && (uri.getScheme() != null) && (uri.getHost() != null))
			{
				if (((uri.getScheme().equalsIgnoreCase(KEY_SIGNIFICANT_SCHEME)) ||
						(uri.getScheme().equalsIgnoreCase(KEY_HTTP_SCHEME))) &&
						(uri.getHost().equalsIgnoreCase(KEY_SIGNIFICANT_ENROLLMENT_HOST)))
				{
					result = processEnrollUri(uri);
					setState(ApplicationState.ENROLL_START);
				}
				else if (((uri.getScheme().equalsIgnoreCase(KEY_SIGNIFICANT_SCHEME)) ||
						(uri.getScheme().equalsIgnoreCase(KEY_HTTP_SCHEME))) &&
						(uri.getHost().equalsIgnoreCase(KEY_SIGNIFICANT_VERIFY_HOST)))
				{
					result = processVerifyUri(uri);
					setState(ApplicationState.VERIFY_START);
				}

			}
			else if (intent.getAction().equals(KEY_ENROLL_ACTION))
			{
				result = processEnrollIntent(intent);
				setState(ApplicationState.ENROLL_START);
			}
			else if (intent.getAction().equals(KEY_VERIFY_ACTION))
			{
				result = processVerifyIntent(intent);
				setState(ApplicationState.VERIFY_START);
			}
			else if (intent.hasExtra(KEY_FROM_SIGNIFICANT))
			{
				// called from SIGNificant
				result = StartType.FROM_SIGNificant;
			}
		}
		return result;
	}

	@SuppressLint("CommitTransaction") private StartType processVerifyIntent(final Intent intent)
	{
		SIGNificantLog.d(DEBUG_TAG, "Found verification data in intent");

		if ((intent.hasExtra(KEY_BIOUSER_ID)) &&
				(intent.getStringExtra(KEY_BIOUSER_ID).length() > 0))
		{
			mUserId = intent.getStringExtra(KEY_BIOUSER_ID);
			SIGNificantLog.d(DEBUG_TAG, "userid: " + mUserId);

			if (intent.hasExtra(KEY_PROFILE_NAME))
			{
				mProfileName = intent.getStringExtra(KEY_PROFILE_NAME);
				SIGNificantLog.d(DEBUG_TAG, "Profilname: " + mProfileName);
			}

			if (intent.hasExtra(KEY_FULL_NAME))
			{
				mFullName = intent.getStringExtra(KEY_FULL_NAME);
				SIGNificantLog.d(DEBUG_TAG, "Fullname: " + mFullName);
			}

			if (intent.hasExtra(KEY_SERVER))
			{
				StringBuilder serverUri;
				String tmpStr;

				serverUri = new StringBuilder();
				tmpStr = intent.getStringExtra(KEY_PROTOCOL);
				serverUri.append((tmpStr == null ? "http" : tmpStr));
				serverUri.append("://");
				tmpStr = intent.getStringExtra(KEY_SERVER);
				serverUri.append(tmpStr);

				if (intent.hasExtra(KEY_PORT))
				{
					try
					{
						int port = Integer.valueOf(intent.getStringExtra(KEY_PORT));
						serverUri.append(":");
						serverUri.append(port);
					}
					catch (NumberFormatException e)
					{
						SIGNificantLog.w(DEBUG_TAG, "Port could not be converted to int!\nException: " +
								e.toString());
					}
				}

				if (intent.hasExtra(KEY_PATH))
				{
					serverUri.append(intent.getStringExtra(KEY_PATH));
				}
				mUrlServer = serverUri.toString();
				SIGNificantLog.d(DEBUG_TAG, "url: " + mUrlServer);

			}

			return StartType.FROM_INTENT;
		}
		else
		{
			// Invalid parameters show an error dialog through mFragmentManager, which onCreate set
			// before this call, and the activity continues as a launcher start.
			GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.INVALID_START_PARAMETERS)
					.show(mFragmentManager.beginTransaction(), "Generic_Error");
			return StartType.FROM_LAUNCHER;
		}
	}

	@SuppressLint("CommitTransaction") private StartType processVerifyUri(final Uri uri)
	{
		SIGNificantLog.d(DEBUG_TAG, "Found verificatino data in intent uri");
		try
		{
			mProfileName = uri.getQueryParameter(KEY_PROFILE_NAME);
			mUserId = uri.getQueryParameter(KEY_BIOUSER_ID);
			mFullName = uri.getQueryParameter(KEY_FULL_NAME);

			String protocol = uri.getQueryParameter(KEY_PROTOCOL);
			String server = uri.getQueryParameter(KEY_SERVER);
			String path = uri.getQueryParameter(KEY_PATH);

			mRedirectUrl = uri.getQueryParameter(KEY_REDIRECT_URL);

			if ((mUserId == null) || (mUserId.length() == 0))
			{
				// verify needs a userId
				GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.INVALID_START_PARAMETERS)
						.show(mFragmentManager.beginTransaction(), "Generic_Error");
				return StartType.FROM_LAUNCHER;
			}

			SIGNificantLog.d(DEBUG_TAG, "Profilname: " + mProfileName);
			SIGNificantLog.d(DEBUG_TAG, "userid: " + mUserId);
			SIGNificantLog.d(DEBUG_TAG, "Fullname: " + mFullName);

			// Without a server parameter mUrlServer stays null, and onCreate then falls back to
			// the configured server URL.
			if (server != null)
			{
				protocol = (protocol == null ? "http" : protocol);
				int port = 0;
				try
				{
					port = Integer.valueOf(uri.getQueryParameter(KEY_PORT));
				}
				catch (Exception e)
				{

				}
				StringBuilder serverUri = new StringBuilder();
				serverUri.append(protocol);
				serverUri.append("://");
				serverUri.append(server);
				if (port != 0)
				{
					serverUri.append(":");
					serverUri.append(port);
				}
				if (path != null)
				{
					serverUri.append("/");
					serverUri.append(path);
					serverUri.append("/");
				}

				SIGNificantLog.d(DEBUG_TAG, "url: " + serverUri.toString());
				mUrlServer = serverUri.toString();
			}

			return StartType.FROM_URI;
		}
		catch (Exception e)
		{
			SIGNificantLog.e(DEBUG_TAG, "Error while parsing uri", e);
			return StartType.FROM_LAUNCHER;
		}
	}

	/**
	 * Enrollment through an intent needs both a non-empty user id and a non-empty profile name;
	 * the full name is optional. The server URL is assembled as in processVerifyIntent, with the
	 * path appended exactly as given.
	 */
	@SuppressLint("CommitTransaction") private StartType processEnrollIntent(final Intent intent)
	{
		SIGNificantLog.d(DEBUG_TAG, "Found enrollment data in intent");

		if ((intent.hasExtra(KEY_BIOUSER_ID)) && (intent.hasExtra(KEY_PROFILE_NAME)) &&
				(intent.getStringExtra(KEY_BIOUSER_ID).length() > 0) &&
				(intent.getStringExtra(KEY_PROFILE_NAME).length() > 0))
		{
			mUserId = intent.getStringExtra(KEY_BIOUSER_ID);
			mProfileName = intent.getStringExtra(KEY_PROFILE_NAME);
			SIGNificantLog.d(DEBUG_TAG, "Profilname: " + mProfileName);
			SIGNificantLog.d(DEBUG_TAG, "userid: " + mUserId);

			mFullName = intent.getStringExtra(KEY_FULL_NAME);
			SIGNificantLog.d(DEBUG_TAG, "Fullname: " + mFullName);

			if (intent.hasExtra(KEY_SERVER))
			{
				StringBuilder serverUri;
				String tmpStr;

				serverUri = new StringBuilder();
				tmpStr = intent.getStringExtra(KEY_PROTOCOL);
				serverUri.append((tmpStr == null ? "http" : tmpStr));
				serverUri.append("://");
				tmpStr = intent.getStringExtra(KEY_SERVER);
				serverUri.append(tmpStr);

				if (intent.hasExtra(KEY_PORT))
				{
					try
					{
						int port = Integer.valueOf(intent.getStringExtra(KEY_PORT));
						serverUri.append(":");
						serverUri.append(port);
					}
					catch (NumberFormatException e)
					{
						SIGNificantLog.w(DEBUG_TAG, "Port could not be converted to int!\nException: " +
								e.toString());
					}
				}

				if (intent.hasExtra(KEY_PATH))
				{
					serverUri.append(intent.getStringExtra(KEY_PATH));
				}
				mUrlServer = serverUri.toString();
				SIGNificantLog.d(DEBUG_TAG, "Found enrollment data in intent");
				SIGNificantLog.d(DEBUG_TAG, "url: " + serverUri.toString());
			}

			return StartType.FROM_INTENT;

		}
		else
		{
			GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.INVALID_START_PARAMETERS)
					.show(mFragmentManager.beginTransaction(), "Generic_Error");

			return StartType.FROM_LAUNCHER;
		}
	}

	/**
	 * Reads every value from query parameters and requires a user id parameter and a non-empty
	 * profile name. Server URL building matches processVerifyUri: protocol defaults to http, a
	 * zero or unreadable port is left out, and a path is wrapped in slashes.
	 */
	@SuppressLint("CommitTransaction") private StartType processEnrollUri(final Uri uri)
	{
		SIGNificantLog.d(DEBUG_TAG, "Found enrollment data in intent uri");
		try
		{
			mProfileName = uri.getQueryParameter(KEY_PROFILE_NAME);
			mUserId = uri.getQueryParameter(KEY_BIOUSER_ID);
			mFullName = uri.getQueryParameter(KEY_FULL_NAME);

			String protocol = uri.getQueryParameter(KEY_PROTOCOL);
			String server = uri.getQueryParameter(KEY_SERVER);
			String path = uri.getQueryParameter(KEY_PATH);

			mRedirectUrl = uri.getQueryParameter(KEY_REDIRECT_URL);

			if ((mUserId == null) || (mProfileName == null) || (mProfileName.length() == 0) ||
					(mUserId == null))
			{
				GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.INVALID_START_PARAMETERS)
						.show(mFragmentManager.beginTransaction(), "Generic_Error");
				return StartType.FROM_LAUNCHER;
			}
			else
			{
				SIGNificantLog.d(DEBUG_TAG, "Profilname: " + mProfileName);
				SIGNificantLog.d(DEBUG_TAG, "userid: " + mUserId);
				SIGNificantLog.d(DEBUG_TAG, "Fullname: " + mFullName);
			}

			if (server != null)
			{
				protocol = (protocol == null ? "http" : protocol);
				int port = 0;
				try
				{
					port = Integer.valueOf(uri.getQueryParameter(KEY_PORT));
				}
				catch (Exception e)
				{

				}
				StringBuilder serverUri = new StringBuilder();
				serverUri.append(protocol);
				serverUri.append("://");
				serverUri.append(server);
				if (port != 0)
				{
					serverUri.append(":");
					serverUri.append(port);
				}
				if (path != null)
				{
					serverUri.append("/");
					serverUri.append(path);
					serverUri.append("/");
				}

				SIGNificantLog.d(DEBUG_TAG, "url: " + serverUri.toString());
				mUrlServer = serverUri.toString();
			}

			return StartType.FROM_URI;
		}
		catch (Exception e)
		{
			SIGNificantLog.e(DEBUG_TAG, "Error while parsing uri", e);
			return StartType.FROM_LAUNCHER;
		}
	}

	/**
	 * A null or empty username falls back to an anonymous name chosen by role: the enroller name
	 * for enrollment-side calls, the verifier name for verification.
	 */
	private String getUsernameForWebservice(final String username, boolean isEnroller)
	{
		String usernameReturn;
		if ((username == null) || (username.length() == 0))
		{
			if (isEnroller)
			{
				usernameReturn = "anon_enroller";
			}
			else
			{
				usernameReturn = "anon_verifier";
			}
		}
		else
		{
			usernameReturn = username;
		}
		return usernameReturn;
	}

	/**
	 * A null or empty password falls back to a fixed value chosen by role, in the same way as the
	 * username helper.
	 */
	private String getPasswordForWebservice(final String password, boolean isEnroller)
	{
		String passwordReturn;
		if ((password == null) || (password.length() == 0))
		{
			if (isEnroller)
			{
				passwordReturn = "ENROLLER_PASSWORD_PLACEHOLDER";
			}
			else
			{
				passwordReturn = "VERIFIER_PASSWORD_PLACEHOLDER";
			}
		}
		else
		{
			passwordReturn = password;
		}
		return passwordReturn;
	}

	/**
	 * Reapplies pen settings and on-page positioning. The DPI is read from the resolution
	 * preference only while the view has none; the default string is first normalised through
	 * Float, so "160" becomes "160.0". A document rect with positive size but negative left or top
	 * is moved to 0 with its size kept, e.g. left -10, right 90 becomes 0 to 100.
	 */
	private void initSignatureView()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		mSignatureView.initializePenSettings(false);

		mSignatureView.setSigPositioning(SigPositioningType.onpage);
		if (mSignatureView.getDPI() <= 0f)
		{
			mSignatureView.setDPI(Float.valueOf(
					preferences.getString(getString(R.string.pref_key_gfx_resolution),
							Float.valueOf(getString(R.string.pref_default_gfx_resolution)).toString())));
		}
		if ((mSignatureView.getSignRectDoc().width() > 0f) && (mSignatureView.getSignRectDoc().height() > 0f))
		{
			float width = mSignatureView.getSignRectDoc().width();
			float height = mSignatureView.getSignRectDoc().height();
			if (mSignatureView.getSignRectDoc().left < 0f)
			{
				mSignatureView.getSignRectDoc().left = 0f;
				mSignatureView.getSignRectDoc().right = width;
			}
			if (mSignatureView.getSignRectDoc().top < 0f)
			{
				mSignatureView.getSignRectDoc().top = 0f;
				mSignatureView.getSignRectDoc().bottom = height;
			}
		}
	}

	/**
	 * Turns capture on or off as a whole. In automatic sign mode OK's visibility is left to
	 * setAutmaticSignModeEnabled, though its enabled flag is still set here; the card background
	 * switches between light and dark.
	 */
	private void setSigViewEnabled(boolean value)
	{
		mSignatureView.setEnabled(value);
		mButtonOk.setEnabled(value);
		mButtonClear.setEnabled(value);

		if (value)
		{
			if (!mIsAutomaticSignModeEnabled)
			{
				mButtonOk.setVisibility(View.VISIBLE);
			}
			mButtonClear.setVisibility(View.VISIBLE);
			mSignatureView.setBackgroundDrawable(
					ContextCompat.getDrawable(this, R.drawable.card_background));
		}
		else
		{
			if (!mIsAutomaticSignModeEnabled)
			{
				mButtonOk.setVisibility(View.INVISIBLE);
			}
			mButtonClear.setVisibility(View.INVISIBLE);
			mSignatureView.setBackgroundDrawable(
					ContextCompat.getDrawable(this, R.drawable.card_background_dark));
		}
	}

	/**
	 * In automatic mode the view's timeout listener, handled in onSignatureTimeout, replaces the
	 * OK button, which is removed from the layout with GONE.
	 */
	private void setAutmaticSignModeEnabled()
	{
		if (mIsAutomaticSignModeEnabled)
		{
			mSignatureView.addSingatureTimeoutListener(this);
			mButtonOk.setEnabled(false);
			mButtonOk.setVisibility(View.GONE);
		}
		else
		{
			mSignatureView.removeSingatureTimeoutListener(this);
			mButtonOk.setEnabled(true);
			mButtonOk.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the score with a percent sign, e.g. 87 becomes "87 %", and picks VERIFY_SUCCESS or
	 * VERIFY_FAIL from the match flag, not from the score.
	 */
	private void setVerifcationResult()
	{
		mTextViewVerificationScoreValue.setText(mVerificationScore + " %");

		if (mVerificationSuccess)
		{
			setState(ApplicationState.VERIFY_SUCCESS);
		}
		else
		{
			setState(ApplicationState.VERIFY_FAIL);
		}
	}

	/**
	 * Stores the state first so it is kept even before the menu exists; menu and view updates are
	 * skipped until onCreateOptionsMenu has stored mOptionsMenu. In the terminal states the Finish
	 * action is shown only for starts other than FROM_LAUNCHER, which return a result.
	 */
	private void setState(final ApplicationState value)
	{
		mAppState = value;
		SIGNificantLog.d(DEBUG_TAG, "Changed state to: " + value.name());
		if (mOptionsMenu == null)
		{
			return;
		}

		MenuItem actionClear = mOptionsMenu.findItem(R.id.action_clear);
		MenuItem actionFinish = mOptionsMenu.findItem(R.id.action_finish);
		MenuItem actionRetry = mOptionsMenu.findItem(R.id.action_retry);
		MenuItem actionAgain = mOptionsMenu.findItem(R.id.action_again);
		switch (value)
		{
			// Error: Again is offered, the progress bar and hint are hidden and capture is off.
			case ENROLL_ERROR:
				// change actionbar
				getSupportActionBar().setTitle(R.string.title_activity_enroll_signature);
				actionClear.setVisible(true);
				actionRetry.setVisible(false);
				if (mStartType != StartType.FROM_LAUNCHER)
				{
					actionFinish.setVisible(true);
				}
				else
				{
					actionFinish.setVisible(false);
				}
				actionAgain.setVisible(true);

				mTextViewSignHint.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mLayoutEnroll.setVisibility(View.VISIBLE);
				mLayoutVerification.setVisibility(View.GONE);
				mImageViewSuccess.setVisibility(View.GONE);
				mTextViewSignHint.setText(R.string.enroll_signingText);
				mTextViewSignHint.setVisibility(View.INVISIBLE);

				setSigViewEnabled(false);

				break;
			// Failure (for example the signature limit): the enroll area is hidden, the
			// verification area and the fail hint are shown, capture is off and only Clear remains
			// as a way forward.
			case ENROLL_FAIL:
				// change actionbar
				getSupportActionBar().setTitle(R.string.title_activity_enroll_signature);
				actionClear.setVisible(true);
				actionRetry.setVisible(false);
				if (mStartType != StartType.FROM_LAUNCHER)
				{
					actionFinish.setVisible(true);
				}
				else
				{
					actionFinish.setVisible(false);
				}
				actionAgain.setVisible(false);

				mTextViewSignHint.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mLayoutEnroll.setVisibility(View.GONE);
				mImageViewSuccess.setVisibility(View.GONE);
				mLayoutVerification.setVisibility(View.VISIBLE);
				mTextViewSignHint.setText(R.string.enroll_signingText_fail);
				mTextViewSignHint.setVisibility(View.VISIBLE);

				setSigViewEnabled(false);

				break;
			// Loading: progress bar shown, capture off and no actions besides Clear.
			case ENROLL_LOADING:
				// change actionbar
				getSupportActionBar().setTitle(R.string.title_activity_enroll_signature);
				actionClear.setVisible(true);
				actionRetry.setVisible(false);
				actionFinish.setVisible(false);
				actionAgain.setVisible(false);

				mTextViewSignHint.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
				mLayoutEnroll.setVisibility(View.VISIBLE);
				mLayoutVerification.setVisibility(View.GONE);
				mImageViewSuccess.setVisibility(View.GONE);
				mTextViewSignHint.setVisibility(View.INVISIBLE);

				setSigViewEnabled(false);

				break;
			// Pending: capture is enabled again with the "add" hint, so the user can sign more
			// after a continued or rejected enrollment.
			case ENROLL_PENDING:
				// change actionbar
				getSupportActionBar().setTitle(R.string.title_activity_enroll_signature);
				actionClear.setVisible(true);
				actionRetry.setVisible(false);
				actionFinish.setVisible(false);
				actionAgain.setVisible(false);

				mTextViewSignHint.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mLayoutEnroll.setVisibility(View.VISIBLE);
				mLayoutVerification.setVisibility(View.GONE);
				mImageViewSuccess.setVisibility(View.GONE);
				mTextViewSignHint.setText(R.string.enroll_signingText_add);
				mTextViewSignHint.setVisibility(View.VISIBLE);

				setSigViewEnabled(true);

				break;
			case ENROLL_START:
				// change actionbar
				getSupportActionBar().setTitle(R.string.title_activity_enroll_signature);
				actionClear.setVisible(true);
				actionRetry.setVisible(false);
				actionFinish.setVisible(false);
				actionAgain.setVisible(false);

				mTextViewSignHint.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mLayoutEnroll.setVisibility(View.VISIBLE);
				mLayoutVerification.setVisibility(View.GONE);
				mImageViewSuccess.setVisibility(View.GONE);
				mTextViewSignHint.setText(R.string.enroll_signingText);
				mTextViewSignHint.setVisibility(View.VISIBLE);

				setSigViewEnabled(true);

				break;
			// Success: the success image is shown and capture stays off until Clear.
			case ENROLL_SUCCESS:
				// change actionbar
				getSupportActionBar().setTitle(R.string.title_activity_enroll_signature);
				actionClear.setVisible(true);
				actionRetry.setVisible(false);
				if (mStartType != StartType.FROM_LAUNCHER)
				{
					actionFinish.setVisible(true);
				}
				else
				{
					actionFinish.setVisible(false);
				}
				actionAgain.setVisible(false);

				mTextViewSignHint.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mLayoutEnroll.setVisibility(View.VISIBLE);
				mLayoutVerification.setVisibility(View.GONE);

				mImageViewSuccess.setVisibility(View.VISIBLE);
				mTextViewSignHint.setText(R.string.enroll_signingText_success);
				mTextViewSignHint.setVisibility(View.VISIBLE);

				setSigViewEnabled(false);

				break;
			// Verify error: the score is reset to -1 and the flag to false, so a later save does
			// not restore an outdated result; Again is offered.
			case VERIFY_ERROR:
				// change actionbar
				getSupportActionBar().setTitle(R.string.title_activity_verify_signature);
				actionClear.setVisible(false);
				actionRetry.setVisible(false);
				if (mStartType != StartType.FROM_LAUNCHER)
				{
					actionFinish.setVisible(true);
				}
				else
				{
					actionFinish.setVisible(false);
				}
				actionAgain.setVisible(true);

				mTextViewSignHint.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mLayoutEnroll.setVisibility(View.GONE);
				mLayoutVerification.setVisibility(View.VISIBLE);
				mVerificationScore = -1;
				mVerificationSuccess = false;
				mLayoutVerification.setBackgroundResource(R.drawable.card_background_dark);
				mImageViewVerification.setVisibility(View.INVISIBLE);
				mTextViewVerificationScore.setVisibility(View.INVISIBLE);
				mTextViewVerificationText.setVisibility(View.INVISIBLE);
				mTextViewVerificationScoreValue.setVisibility(View.INVISIBLE);

				setSigViewEnabled(false);

				mTextViewSignHint.setText(R.string.enroll_signingText);
				mTextViewSignHint.setVisibility(View.VISIBLE);

				break;
			// Verify fail and success share one layout; the score views follow
			// mShowVerificationScore and Retry is offered.
			case VERIFY_FAIL:
				// change actionbar
				getSupportActionBar().setTitle(R.string.title_activity_verify_signature);
				actionClear.setVisible(false);
				actionRetry.setVisible(true);
				if (mStartType != StartType.FROM_LAUNCHER)
				{
					actionFinish.setVisible(true);
				}
				else
				{
					actionFinish.setVisible(false);
				}
				actionAgain.setVisible(false);

				mTextViewSignHint.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mLayoutEnroll.setVisibility(View.GONE);
				mLayoutVerification.setVisibility(View.VISIBLE);
				mLayoutVerification.setBackgroundResource(R.drawable.card_background);
				mImageViewVerification.setVisibility(View.VISIBLE);
				mTextViewVerificationScore.setVisibility(
						mShowVerificationScore ? View.VISIBLE : View.INVISIBLE);
				mTextViewVerificationText.setVisibility(View.VISIBLE);
				mTextViewVerificationScoreValue.setVisibility(mShowVerificationScore ?
						View.VISIBLE :
						View.INVISIBLE);
				mImageViewVerification.setImageResource(R.drawable.cross);
				mTextViewVerificationText.setText(R.string.verify_no_success);

				setSigViewEnabled(false);

				mTextViewSignHint.setText(R.string.enroll_signingText);
				mTextViewSignHint.setVisibility(View.INVISIBLE);

				break;
			// Verify loading leaves the previous verification views as they are and only adds the
			// progress bar and disables capture.
			case VERIFY_LOADING:
				// change actionbar
				getSupportActionBar().setTitle(R.string.title_activity_verify_signature);
				actionClear.setVisible(false);
				actionRetry.setVisible(false);
				actionFinish.setVisible(false);
				actionAgain.setVisible(false);

				mTextViewSignHint.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
				mLayoutEnroll.setVisibility(View.GONE);
				mLayoutVerification.setVisibility(View.VISIBLE);

				setSigViewEnabled(false);

				mTextViewSignHint.setVisibility(View.VISIBLE);
				break;
			// Verify start clears any shown result, resets score and flag, and enables capture for
			// the single signature.
			case VERIFY_START:
				// change actionbar
				getSupportActionBar().setTitle(R.string.title_activity_verify_signature);
				actionClear.setVisible(false);
				actionRetry.setVisible(false);
				actionFinish.setVisible(false);
				actionAgain.setVisible(false);

				mTextViewSignHint.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mLayoutEnroll.setVisibility(View.GONE);

				mImageViewSuccess.setVisibility(View.GONE);
				mLayoutVerification.setVisibility(View.VISIBLE);

				mVerificationScore = -1;
				mVerificationSuccess = false;

				mLayoutVerification.setBackgroundResource(R.drawable.card_background_dark);
				mImageViewVerification.setVisibility(View.INVISIBLE);
				mTextViewVerificationScore.setVisibility(View.INVISIBLE);
				mTextViewVerificationText.setVisibility(View.INVISIBLE);
				mTextViewVerificationScoreValue.setVisibility(View.INVISIBLE);

				// set captureView clickable again
				setSigViewEnabled(true);
				mTextViewSignHint.setText(R.string.enroll_signingText);
				mTextViewSignHint.setVisibility(View.VISIBLE);

				break;
			case VERIFY_SUCCESS:
				// change actionbar
				getSupportActionBar().setTitle(R.string.title_activity_verify_signature);
				actionClear.setVisible(false);
				actionRetry.setVisible(true);
				if (mStartType != StartType.FROM_LAUNCHER)
				{
					actionFinish.setVisible(true);
				}
				else
				{
					actionFinish.setVisible(false);
				}
				actionAgain.setVisible(false);

				mTextViewSignHint.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mLayoutEnroll.setVisibility(View.GONE);
				mLayoutVerification.setVisibility(View.VISIBLE);
				mLayoutVerification.setBackgroundResource(R.drawable.card_background);
				mImageViewVerification.setVisibility(View.VISIBLE);
				mTextViewVerificationScore.setVisibility(
						mShowVerificationScore ? View.VISIBLE : View.INVISIBLE);
				mTextViewVerificationText.setVisibility(View.VISIBLE);
				mTextViewVerificationScoreValue.setVisibility(mShowVerificationScore ?
						View.VISIBLE :
						View.INVISIBLE);
				mImageViewVerification.setImageResource(R.drawable.check);
				mTextViewVerificationText.setText(R.string.verify_success);

				setSigViewEnabled(false);

				mTextViewSignHint.setText(R.string.enroll_signingText);
				mTextViewSignHint.setVisibility(View.INVISIBLE);
				break;
			default:
				break;

		}
	}

	/**
	 * An IllegalArgumentException from clear is ignored so the reset still happens. A new adapter
	 * is bound, because the grid keeps its own reference to the old one.
	 */
	private void clearEnrollment(boolean showAddicionalText)
	{
		try
		{
			mSignatureView.clear();
		}
		catch (IllegalArgumentException e)
		{

		}

		mCurrentRequestId = null;
		mSignatureDataEncryptedList.clear();
		mSignatureImageAdapter = new SignatureImageAdapter(showAddicionalText);
		mGridview.setAdapter(mSignatureImageAdapter);
	}

	/**
	 * For URI starts, appends success=true or false and, when a result exists, request_id to
	 * mRedirectUrl with ? or & as needed, then opens it; e.g. x?a=1 becomes
	 * x?a=1&success=true&request_id=R. A null or unparsable redirect is caught and logged, and the
	 * activity still finishes. Other starts return RESULT_OK with the user data, success flag and
	 * request id, sent to the parent when embedded.
	 */
	private void finishWithResult()
	{

		if (mStartType == StartType.FROM_URI)
		{
			try
			{
				if (mRedirectUrl.contains("?"))
				{
					mRedirectUrl += "&";
				}
				else
				{
					mRedirectUrl += "?";
				}
				// Only ENROLL_SUCCESS and VERIFY_SUCCESS count as success; every other state
				// reports false.
				if ((mAppState == ApplicationState.ENROLL_SUCCESS) ||
						(mAppState == ApplicationState.VERIFY_SUCCESS))
				{
					mRedirectUrl += KEY_SUCCESS + "=true";
				}
				else
				{
					mRedirectUrl += KEY_SUCCESS + "=false";
				}
				if (mWebServiceResult != null)
				{
					mRedirectUrl += "&" + KEY_REQUEST_ID + "=" + mWebServiceResult.getRequestId();
				}

				Intent startSocket = new Intent(Intent.ACTION_VIEW);
				startSocket.setData(Uri.parse(mRedirectUrl));
				// With the field set to null, a repeated call fails inside the try and only logs,
				// instead of appending the parameters twice.
				mRedirectUrl = null;
				startActivity(startSocket);

			}
			catch (Exception e)
			{
				SIGNificantLog.w(DEBUG_TAG, "wrong redirect url! " + mRedirectUrl);
			}
		}
		else
		{
			Intent intent = new Intent();
			if (mAppState == ApplicationState.ENROLL_SUCCESS)
			{
				intent.putExtra(KEY_PROFILE_NAME, mProfileName);
				intent.putExtra(KEY_BIOUSER_ID, mUserId);
				intent.putExtra(KEY_FULL_NAME, mFullName);
				intent.putExtra(KEY_SUCCESS, true);
				if (mWebServiceResult != null)
				{
					intent.putExtra(KEY_REQUEST_ID, mWebServiceResult.getRequestId());
				}
			}
			else if (mAppState == ApplicationState.VERIFY_SUCCESS)
			{
				intent.putExtra(KEY_PROFILE_NAME, mProfileName);
				intent.putExtra(KEY_BIOUSER_ID, mUserId);
				intent.putExtra(KEY_FULL_NAME, mFullName);
				intent.putExtra(KEY_SUCCESS, true);
				if (mWebServiceResult != null)
				{
					intent.putExtra(KEY_REQUEST_ID, mWebServiceResult.getRequestId());
				}
			}
			else
			{
				intent.putExtra(KEY_PROFILE_NAME, mProfileName);
				intent.putExtra(KEY_BIOUSER_ID, mUserId);
				intent.putExtra(KEY_FULL_NAME, mFullName);
				intent.putExtra(KEY_SUCCESS, false);
				if (mWebServiceResult != null)
				{
					intent.putExtra(KEY_REQUEST_ID, mWebServiceResult.getRequestId());
				}
			}

			if (getParent() == null)
			{
				setResult(Activity.RESULT_OK, intent);
			}
			else
			{
				getParent().setResult(Activity.RESULT_OK, intent);
			}
		}
		finish();
	}

	/**
	 * Stores the server's request id, which makes addSignature send each further signature alone.
	 * EnrollCompleted is success; EnrollContinued is success once the enrolled count reaches the
	 * profile minimum, e.g. 4 enrolled against a minimum of 6 stays PENDING; EnrollRejected asks
	 * for more signatures. The SDK listener learns whether enrollment finished.
	 */
	private void handleEnrollOkInfo(final EnrollmentResult result)
	{
		EnrollmentResult.EnrollmentResultType enrollmrnt = result.getEnrollResult();
		mCurrentRequestId = result.getRequestId();

		switch (enrollmrnt)
		{
			case EnrollCompleted:
				// change ui
				setState(ApplicationState.ENROLL_SUCCESS);
				SdkEventListenerWrapper.sharedInstance().onEnrollmentDidFinish(true);
				break;
			case EnrollContinued:
				if (result.getNrEnrolled() < mProfileMinNrSignaturesForVerification)
				{
					setState(ApplicationState.ENROLL_PENDING);
					SdkEventListenerWrapper.sharedInstance().onEnrollmentDidFinish(false);
				}
				else
				{
					setState(ApplicationState.ENROLL_SUCCESS);
					SdkEventListenerWrapper.sharedInstance().onEnrollmentDidFinish(true);
				}
				break;
			case EnrollRejected:
				setState(ApplicationState.ENROLL_PENDING);
				SdkEventListenerWrapper.sharedInstance().onEnrollmentDidFinish(false);
				break;
			default:
				break;
		}
	}

	/**
	 * Stores score and match flag, redraws the result, then passes both to the SDK listener; a
	 * null result changes nothing.
	 */
	private void handleVerifyOkInfo(final SignatureVerifyResult result)
	{
		if (result != null)
		{
			SIGNificantLog.d(DEBUG_TAG, "Verify match: " + result.isVerifyMatch());
			mVerificationScore = result.getScore();
			mVerificationSuccess = result.isVerifyMatch();

			setVerifcationResult();

			SdkEventListenerWrapper.sharedInstance().onVerificationDidFinish(mVerificationSuccess,
					mVerificationScore);
		}
	}

	/**
	 * The stored credentials go only to the configured server, not to another one that a link or an
	 * intent names.
	 */
	private boolean isConfiguredServer(final SharedPreferences preferences)
	{
		// Launcher and FROM_SIGNificant starts take their URL from preferences, so they pass
		// directly; other starts compare the configured URL with mUrlServer through
		// CheckString.compareServerFromUrls.
		return (mStartType == StartType.FROM_LAUNCHER) || (mStartType == StartType.FROM_SIGNificant) ||
				CheckString.compareServerFromUrls(preferences.getString(getString(R.string.pref_key_bioserver_url),
						getString(R.string.pref_default_bioserverUrl)), mUrlServer);
	}

	/**
	 * Adds one trailing slash when missing; null and empty strings are returned unchanged, e.g.
	 * ".../bio" becomes ".../bio/".
	 */
	private String getServerUrlWithCorrectEnding(String urlServer)
	{
		if ((urlServer != null) && (!urlServer.isEmpty()) && (!urlServer.endsWith("/")))
		{
			urlServer += "/";
		}
		return urlServer;
	}

	/**
	 * Routes server errors by id. A first BadPasswordException turns on basic auth and repeats the
	 * same call, leaving mAsyncWebServiceTask non-null so callers can see a follow-up is running;
	 * with auth already on, the credentials dialog opens. Unknown-user and profile errors during
	 * enrollment start the create flows; in verification, and for other ids, the state goes to the
	 * mode's error state and ErrorHandler and the SDK listener are informed.
	 */
	@SuppressLint("CommitTransaction") private void handleError(ErrorInfo errorInfo)
	{
		SIGNificantLog.d(DEBUG_TAG, errorInfo.getErrorID() + " occurred!");

		if (errorInfo.getErrorID().equals(WebServiceResult.BadPasswordException.toString()))
		{
			if (!mUseBasicAuthentication)
			{
				mUseBasicAuthentication = true;
				// Set to null so the repeated call is not refused as still running.
				mAsyncWebServiceTask = null;
				switch (mAppState)
				{
					case ENROLL_ERROR:
					case ENROLL_FAIL:
						enrollSignature(mSignatureDataEncryptedList
								.toArray(new String[mSignatureDataEncryptedList.size()]));
						break;
					case ENROLL_LOADING:
						enrollSignature(mSignatureDataEncryptedList
								.toArray(new String[mSignatureDataEncryptedList.size()]));
						break;
					case ENROLL_PENDING:
						enrollSignature(mSignatureDataEncryptedList
								.toArray(new String[mSignatureDataEncryptedList.size()]));
						break;
					case ENROLL_START:
						enrollSignature(mSignatureDataEncryptedList
								.toArray(new String[mSignatureDataEncryptedList.size()]));
						break;
					case ENROLL_SUCCESS:
						enrollSignature(mSignatureDataEncryptedList
								.toArray(new String[mSignatureDataEncryptedList.size()]));
						break;
					case VERIFY_ERROR:
					case VERIFY_FAIL:
					case VERIFY_LOADING:
					case VERIFY_START:
					case VERIFY_SUCCESS:
						verifySignature(mUserId, mProfileName,
								mSignatureDataEncryptedList.get(mSignatureDataEncryptedList.size() - 1));
						break;
					default:
						break;
				}
			}
			else
			{
				WrongUserCredentialsDialog
						.newInstance(mUrlServer, mCredentialsUsername, mCredentialsPassword)
						.show(mFragmentManager.beginTransaction(), "Enrollment_Generic_Error");
			}
		}
		else if (((errorInfo.getErrorID().equals("BioUserUnknown")) ||
				(errorInfo.getErrorID().equals("BioUserDoesNotExist"))) && (mEnableUserAdd))
		{
			switch (mAppState)
			{
				case ENROLL_ERROR:
				case ENROLL_FAIL:
				case ENROLL_LOADING:
				case ENROLL_PENDING:
				case ENROLL_START:
				case ENROLL_SUCCESS:
					SIGNificantLog.d(DEBUG_TAG,
							"BioUserUnknown or BioUserDoesNotExist => UserNotFoundDialog to create user");
					UserNotFoundDialog.newInstance(mUserId)
							.show(mFragmentManager.beginTransaction(), "UserNotFoundDialog");
					break;
				case VERIFY_ERROR:
				case VERIFY_FAIL:
				case VERIFY_LOADING:
				case VERIFY_START:
				case VERIFY_SUCCESS:
					setState(ApplicationState.VERIFY_ERROR);
					mErrorHandler.handleError(errorInfo, mUserId, mProfileName);
					SdkEventListenerWrapper.sharedInstance()
							.onBiometricServerErrorOccurred(errorInfo.getErrorID());
					break;
				default:
					break;
			}
		}
		else if (errorInfo.getErrorID().equals("ProfileDoesNotExist"))
		{
			switch (mAppState)
			{
				case ENROLL_ERROR:
				case ENROLL_FAIL:
				case ENROLL_LOADING:
				case ENROLL_PENDING:
				case ENROLL_START:
				case ENROLL_SUCCESS:
					SIGNificantLog.d(DEBUG_TAG, "ProfileDoesNotExist => AddProfile to create profile");
					addProfile(mUserId, mProfileName, true);
					break;
				case VERIFY_ERROR:
				case VERIFY_FAIL:
				case VERIFY_LOADING:
				case VERIFY_START:
				case VERIFY_SUCCESS:
					setState(ApplicationState.VERIFY_ERROR);
					mErrorHandler.handleError(errorInfo, mUserId, mProfileName);
					SdkEventListenerWrapper.sharedInstance()
							.onBiometricServerErrorOccurred(errorInfo.getErrorID());
					break;
				default:
					break;
			}
		}
		else if (errorInfo.getErrorID().equals("ProfileNotActive"))
		{
			// An inactive profile is handled like a missing one: during enrollment the profile is
			// added again with forceOverwrite true.
			switch (mAppState)
			{
				case ENROLL_ERROR:
				case ENROLL_FAIL:
				case ENROLL_LOADING:
				case ENROLL_PENDING:
				case ENROLL_START:
				case ENROLL_SUCCESS:
					SIGNificantLog.d(DEBUG_TAG, "ProfileDoesNotExist => AddProfile to create profile");
					addProfile(mUserId, mProfileName, true);
					break;
				case VERIFY_ERROR:
				case VERIFY_FAIL:
				case VERIFY_LOADING:
				case VERIFY_START:
				case VERIFY_SUCCESS:
					setState(ApplicationState.VERIFY_ERROR);
					mErrorHandler.handleError(errorInfo, mUserId, mProfileName);
					SdkEventListenerWrapper.sharedInstance()
							.onBiometricServerErrorOccurred(errorInfo.getErrorID());
					break;
				default:
					break;
			}
		}
		else
		{
			switch (mAppState)
			{
				case ENROLL_ERROR:
				case ENROLL_FAIL:
				case ENROLL_LOADING:
				case ENROLL_PENDING:
				case ENROLL_START:
				case ENROLL_SUCCESS:
					setState(ApplicationState.ENROLL_ERROR);
					break;
				case VERIFY_ERROR:
				case VERIFY_FAIL:
				case VERIFY_LOADING:
				case VERIFY_START:
				case VERIFY_SUCCESS:
					setState(ApplicationState.VERIFY_ERROR);
					break;
				default:
					break;
			}
			mErrorHandler.handleError(errorInfo, mUserId, mProfileName);
			SdkEventListenerWrapper.sharedInstance()
					.onBiometricServerErrorOccurred(errorInfo.getErrorID());
		}
	}

	/**
	 * On failure, handleError may start a new task; the method then returns at once, skipping the
	 * final null assignment, so the new task stays tracked. Otherwise the state falls back to
	 * ENROLL_PENDING, which replaces any error state handleError just set.
	 */
	@Override public void handleEnrollmentTaskResult(AbstractWebServiceResult result)
	{
		if (result != null)
		{
			try
			{
				mWebServiceResult = result;

				if (result instanceof EnrollmentResult)
				{
					EnrollmentResult enrollResult = ((EnrollmentResult) result);
					if (enrollResult.getBaseResult() == BaseResult.ok)
					{
						SIGNificantLog.d(DEBUG_TAG, "EnrollmentTask OK => FINISHED with " + enrollResult);
						handleEnrollOkInfo(enrollResult);
					}
					else
					{
						SIGNificantLog.d(DEBUG_TAG,
								"EnrollmentTask FAILED, because of " + enrollResult.getErrorInfo().getErrorID());
						mAsyncWebServiceTask = null;
						handleError(enrollResult.getErrorInfo());
						if (mAsyncWebServiceTask != null)
						{
							return;
						}
						setState(ApplicationState.ENROLL_PENDING);
					}
				}
				else if (result instanceof ErrorInfo)
				{
					mAsyncWebServiceTask = null;
					handleError((ErrorInfo) result);
					if (mAsyncWebServiceTask != null)
					{
						return;
					}
					setState(ApplicationState.ENROLL_PENDING);
				}
				else
				{
					SIGNificantLog.w(DEBUG_TAG, "Unknown result form server");
				}
			}
			catch (Exception e)
			{
				SIGNificantLog
						.w(DEBUG_TAG, "Error in handleEnrollmentTaskResult\nException: " + e.toString());
			}
		}

		// Reached on success, for unknown result types, after a caught exception and for a null
		// result.
		mAsyncWebServiceTask = null;
	}

	/**
	 * A successful result shows the score and match; a failed one goes to handleError and returns,
	 * keeping any task handleError started. A bare ErrorInfo result is handled and then shown as
	 * VERIFY_ERROR.
	 */
	@Override public void handleSignatureVerifyResult(AbstractWebServiceResult result)
	{
		if (result != null)
		{
			try
			{
				mWebServiceResult = result;

				if (result instanceof SignatureVerifyResult)
				{
					SignatureVerifyResult verifyResult = ((SignatureVerifyResult) result);
					if (verifyResult.getBaseResult() == BaseResult.ok)
					{
						SIGNificantLog.d(DEBUG_TAG, "SignatueVerify OK => FINISHED");
						handleVerifyOkInfo(verifyResult);
					}
					else
					{
						SIGNificantLog.d(DEBUG_TAG, "SignatueVerify FAILED, because of " +
								verifyResult.getErrorInfo().getErrorID());
						mAsyncWebServiceTask = null;
						handleError(verifyResult.getErrorInfo());
						return;
					}
				}
				else if (result instanceof ErrorInfo)
				{
					handleError((ErrorInfo) result);
					setState(ApplicationState.VERIFY_ERROR);
				}
				else
				{
					SIGNificantLog.w(DEBUG_TAG, "Unknown result form server");
				}
			}
			catch (Exception e)
			{
				SIGNificantLog
						.w(DEBUG_TAG, "Error in handleSignatueVerifyResult\nException: " + e.toString());
			}
		}

		mAsyncWebServiceTask = null;
	}

	/**
	 * A created user restarts the chain at getServerConfigInfo; the early returns keep any task
	 * that the follow-up call or handleError has started.
	 */
	@Override public void handleAddBioUserResult(AbstractWebServiceResult result)
	{
		if (result != null)
		{
			try
			{
				mWebServiceResult = result;

				if (result instanceof UserAddResult)
				{
					UserAddResult userAddResult = ((UserAddResult) result);
					if (userAddResult.getBaseResult() == BaseResult.ok)
					{
						SIGNificantLog.d(DEBUG_TAG, "AddBioUserResult OK => GetUserInformation Webservice");
						mAsyncWebServiceTask = null;
						getServerConfigInfo();
						return;
					}
					else
					{
						SIGNificantLog.d(DEBUG_TAG,
								"Add Bio User FAILED, because of " + userAddResult.getErrorInfo().getErrorID());
						mAsyncWebServiceTask = null;
						handleError(userAddResult.getErrorInfo());
						return;
					}
				}
				else if (result instanceof ErrorInfo)
				{
					handleError((ErrorInfo) result);
					setState(ApplicationState.ENROLL_ERROR);
				}
				else
				{
					SIGNificantLog.w(DEBUG_TAG, "Unknown result form server");
				}
			}
			catch (Exception e)
			{
				SIGNificantLog
						.w(DEBUG_TAG, "Error in handleAddBioUserResult\nException: " + e.toString());
			}
		}

		mAsyncWebServiceTask = null;
	}

	/**
	 * A created profile supplies mProfileId and continues straight to enrollSignature with all
	 * collected containers.
	 */
	@Override public void handleAddProfileResult(AbstractWebServiceResult result)
	{
		if (result != null)
		{
			try
			{
				mWebServiceResult = result;

				if (result instanceof AddProfileResult)
				{
					AddProfileResult addProfileResult = ((AddProfileResult) result);
					if (addProfileResult.getBaseResult() == BaseResult.ok)
					{
						SIGNificantLog
								.d(DEBUG_TAG, "AddProfileResult OK => EnrollSignature Webservice");
						mProfileId = addProfileResult.getProfileId();
						mAsyncWebServiceTask = null;
						enrollSignature(mSignatureDataEncryptedList
								.toArray(new String[mSignatureDataEncryptedList.size()]));
						return;
					}
					else
					{
						SIGNificantLog.d(DEBUG_TAG, "AddProfile FAILED, because of " +
								addProfileResult.getErrorInfo().getErrorID());
						mAsyncWebServiceTask = null;
						handleError(addProfileResult.getErrorInfo());
						return;
					}
				}
				else if (result instanceof ErrorInfo)
				{
					handleError((ErrorInfo) result);
					setState(ApplicationState.ENROLL_ERROR);
				}
				else
				{
					SIGNificantLog.w(DEBUG_TAG, "Unknown result form server");
				}
			}
			catch (Exception e)
			{
				SIGNificantLog
						.w(DEBUG_TAG, "Error in handleAddProfileResult\nException: " + e.toString());
			}
		}

		mAsyncWebServiceTask = null;
	}


	/**
	 * Stores the server's minimum before calling getUserInformation. When that minimum is
	 * positive, later calls to getServerConfigInfo skip the config call; when it is 0, the next
	 * chain start asks the server again.
	 */
	@Override public void handleGetServerConfigInfoResult(AbstractWebServiceResult result)
	{
		if (result != null)
		{
			try
			{
				mWebServiceResult = result;

				if (result instanceof GetServerConfigInfoResult)
				{
					GetServerConfigInfoResult serverInfoResult = ((GetServerConfigInfoResult) result);
					if (serverInfoResult.getBaseResult() == BaseResult.ok)
					{
						SIGNificantLog.d(DEBUG_TAG,
								"GetServerConfigInfo OK => GetServerConfigInfo Webservice");
						mAsyncWebServiceTask = null;
						mProfileMinNrSignaturesForVerification = serverInfoResult.getProfileMinNrSignaturesForVerification();
						getUserInformation(mUserId);
						return;
					}
					else
					{
						SIGNificantLog.d(DEBUG_TAG,
								"GetServerConfigInfo FAILED, because of " + serverInfoResult.getErrorInfo()
										.getErrorID());
						mAsyncWebServiceTask = null;
						handleError(serverInfoResult.getErrorInfo());
						return;
					}
				}
				else if (result instanceof ErrorInfo)
				{
					handleError((ErrorInfo) result);
					setState(ApplicationState.ENROLL_ERROR);
				}
				else
				{
					SIGNificantLog.w(DEBUG_TAG, "Unknown result form server");
				}
			}
			catch (Exception e)
			{
				SIGNificantLog
						.w(DEBUG_TAG, "Error in handleGetUserInformationResult\nException: " + e.toString());
			}
		}

		mAsyncWebServiceTask = null;
	}

	/**
	 * Shows the server's display name in the header, replacing any full name entered before, then
	 * asks for the profile with createProfile true.
	 */
	@Override public void handleGetUserInformationResult(AbstractWebServiceResult result)
	{
		if (result != null)
		{
			try
			{
				mWebServiceResult = result;

				if (result instanceof GetUserInformationResult)
				{
					GetUserInformationResult userInfoResult = ((GetUserInformationResult) result);
					if (userInfoResult.getBaseResult() == BaseResult.ok)
					{
						SIGNificantLog
								.d(DEBUG_TAG, "GetUserInformation OK => GetProfileInformation Webservice");
						mAsyncWebServiceTask = null;
						mFullName = userInfoResult.getDisplayName();
						mTextViewFullName.setText(mFullName);
						getProfileInformation(mUserId, mProfileName, true);
						return;
					}
					else
					{
						SIGNificantLog.d(DEBUG_TAG, "GetUserInformation FAILED, because of " +
								userInfoResult.getErrorInfo().getErrorID());
						mAsyncWebServiceTask = null;
						handleError(userInfoResult.getErrorInfo());
						return;
					}
				}
				else if (result instanceof ErrorInfo)
				{
					handleError((ErrorInfo) result);
					setState(ApplicationState.ENROLL_ERROR);
				}
				else
				{
					SIGNificantLog.w(DEBUG_TAG, "Unknown result form server");
				}
			}
			catch (Exception e)
			{
				SIGNificantLog
						.w(DEBUG_TAG, "Error in handleGetUserInformationResult\nException: " + e.toString());
			}
		}

		mAsyncWebServiceTask = null;
	}

	/**
	 * The profile id now set lets enrollSignature pass its profile-id check and start the
	 * enrollment task with every collected container.
	 */
	@Override public void handleGetProfileInformationResult(AbstractWebServiceResult result)
	{
		if (result != null)
		{
			try
			{
				mWebServiceResult = result;

				if (result instanceof GetProfileInformationResult)
				{
					GetProfileInformationResult profileInfoResult = ((GetProfileInformationResult) result);
					if (profileInfoResult.getBaseResult() == BaseResult.ok)
					{
						SIGNificantLog.d(DEBUG_TAG,
								"GetProfileInformation OK => EnrollSignature Webservice");
						mProfileId = profileInfoResult.getProfileId();
						mAsyncWebServiceTask = null;
						enrollSignature(mSignatureDataEncryptedList
								.toArray(new String[mSignatureDataEncryptedList.size()]));
						return;
					}
					else
					{
						SIGNificantLog.d(DEBUG_TAG, "GetProfileInformation FAILED, because of " +
								profileInfoResult.getErrorInfo().getErrorID());
						mAsyncWebServiceTask = null;
						handleError(profileInfoResult.getErrorInfo());
						return;
					}
				}
				else if (result instanceof ErrorInfo)
				{
					handleError((ErrorInfo) result);
					setState(ApplicationState.ENROLL_ERROR);
				}
				else
				{
					SIGNificantLog.w(DEBUG_TAG, "Unknown result form server");
				}
			}
			catch (Exception e)
			{
				SIGNificantLog.w(DEBUG_TAG,
						"Error in handleGetProfileInformationResult\nException: " + e.toString());
			}
		}

		mAsyncWebServiceTask = null;
	}

	/**
	 * Asks for the missing values with AddUserDialog when user id or full name is empty, otherwise
	 * creates the user directly with forceOverwrite true.
	 */
	@SuppressLint("CommitTransaction") @Override public void onUserNotFoundDialogDialogPositiveClick()
	{
		SIGNificantLog.d(DEBUG_TAG, "User not found dialog positive click => Show AddUserDialog");
		if ((mFullName == null) || (mFullName.length() == 0) ||
				(mUserId == null) || (mUserId.length() == 0))
		{
			AddUserDialog.newInstance(mUserId, true).show(mFragmentManager.beginTransaction(), "AddUserDialog");
		}
		else
		{
			addUser(mUserId, mFullName, true);
		}
	}

	/**
	 * Cancelling the user-not-found dialog moves a loading or failed state into the mode's error
	 * state; START, PENDING and SUCCESS stay as they are.
	 */
	@Override public void onUserNotFoundDialogDialogNegativeClick()
	{
		switch (mAppState)
		{
			case ENROLL_ERROR:
			case ENROLL_FAIL:
			case ENROLL_LOADING:
				setState(ApplicationState.ENROLL_ERROR);
				break;
			case VERIFY_ERROR:
			case VERIFY_FAIL:
			case VERIFY_LOADING:
				setState(ApplicationState.VERIFY_ERROR);
				break;
			default:
				break;
		}
	}

	/**
	 * Copies both values into the fields and header first. Only when invalid is true does anything
	 * follow: empty values reopen the dialog, complete ones call addUser.
	 */
	@SuppressLint("CommitTransaction") @Override
	public void onAddUserDialogPositiveClick(AddUserDialog dialog, boolean invalid)
	{
		SIGNificantLog.d(DEBUG_TAG, "AddUserDialog positive click => AddUser Webservice");
		mFullName = dialog.getFullName();
		mUserId = dialog.getUserId();
		mTextViewUserId.setText(mUserId);
		mTextViewFullName.setText(mFullName);
		if (invalid)
		{
			if ((dialog.getFullName() == null) || (dialog.getFullName().length() == 0) ||
					(dialog.getUserId() == null) || (dialog.getUserId().length() == 0))
			{
				AddUserDialog.newInstance(mUserId, invalid).show(mFragmentManager.beginTransaction(),
						"AddUserDialog");
			}
			else
			{
				addUser(mUserId, mFullName, true);
			}
		}
	}

	/**
	 * Same state handling as the other negative dialog callbacks: loading or failed states become
	 * the mode's error state.
	 */
	@Override public void onAddUserDialogNegativeClick(AddUserDialog dialog)
	{
		switch (mAppState)
		{
			case ENROLL_ERROR:
			case ENROLL_FAIL:
			case ENROLL_LOADING:
				setState(ApplicationState.ENROLL_ERROR);
				break;
			case VERIFY_ERROR:
			case VERIFY_FAIL:
			case VERIFY_LOADING:
				setState(ApplicationState.VERIFY_ERROR);
				break;
			default:
				break;
		}
	}

	/**
	 * Called in onCreate and onStart. mErrorHandler does not exist yet during the first call in
	 * onCreate, so it receives the manager from the call in onStart.
	 */
	private void setFragmentManager()
	{
		mFragmentManager = getSupportFragmentManager();

		if (mErrorHandler != null)
		{
			mErrorHandler.setFragmentManager(mFragmentManager);
		}
	}

	/**
	 * The listener interface also covers other web tasks; this class starts only the biometric
	 * tasks above, so these callbacks have empty bodies.
	 */
	@Override public void handleAsyncTaskResult(WebServiceResult result, WorkstepDocument workstepDocument)
	{

	}

	@Override public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult result, int requestCode)
	{

	}

	@Override public void handleCancelTransactionCode_v1Result(WorkstepControllerResult docResult,
			String transactionCode)
	{

	}

	@Override
	public void handleCreateWorkstepAsyncTaskResult(GenericWebServiceAsyncTaskReturnType webserviceReturnType)
	{

	}

	@Override
	public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType webserviceReturnType)
	{

	}

	@Override public void handleDocumentUploadAsyncTaskResult(
			GenericWebServiceAsyncTaskReturnType webserviceReturnType)
	{

	}

	@Override public void handleDummyWebServiceConnectionResult(AbstractWebServiceResult result,
			DummyWebServiceConnectionAction action)
	{

	}

	@Override
	public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType webserviceReturnType)
	{

	}

	@Override
	public void handleGetFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType webserviceReturnType)
	{

	}

	@Override public void handleGetLicense_v1Result(AbstractWebServiceResult result)
	{

	}

	@Override
	public void handleGetPDFFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType webserviceReturnType)
	{

	}

	@Override public void handleGetServerInformationResult(AbstractWebServiceResult result)
	{

	}

	@Override public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult result,
			int retryCount, boolean returnDescription, boolean isTokenValidRequest)
	{

	}

	@Override public void handleGetTokenLengthAsyncTaskResult(AbstractWebServiceResult result,
			int requestCode)
	{

	}

	@Override public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult result, int requestCode)
	{

	}

	@Override
	public void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType webserviceReturnType)
	{

	}

	@Override public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType webserviceReturnType)
	{

	}

	@Override public void handleLoadBulkloadingXMLAsyncTaskResult(String xmlString)
	{

	}

	@Override public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result)
	{

	}

	@Override public void handleLoadMappingLogoAsyncTaskResult(byte[] imageData)
	{

	}

	@Override
	public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(AbstractWebServiceResult result)
	{

	}

	@Override
	public void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(AbstractWebServiceResult result)
	{

	}

	@Override public void handleSendTransactionCode_v2Result(AbstractWebServiceResult result)
	{

	}

	@Override public void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult result,
			int returnType)
	{

	}

	@Override public void handleTaskProgress(String status, int maxValue)
	{

	}

	@Override public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType result)
	{

	}

	/**
	 * Enroll and verify screen states; their names are stored in the Bundle and matched by text in
	 * onSignatureStart, which looks for VERIFY in the name.
	 */
	private enum ApplicationState
	{
		ENROLL_START, ENROLL_PENDING, ENROLL_LOADING, ENROLL_SUCCESS, ENROLL_FAIL, ENROLL_ERROR,
		VERIFY_START, VERIFY_LOADING, VERIFY_SUCCESS, VERIFY_FAIL, VERIFY_ERROR,
	}

	/**
	 * How the activity was started; stored by name in the Bundle and used by setState,
	 * onBackPressed and finishWithResult.
	 */
	private enum StartType
	{
		FROM_LAUNCHER, FROM_INTENT, FROM_URI, FROM_SIGNificant
	}

}
