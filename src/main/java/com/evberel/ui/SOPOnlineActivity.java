/*
 * Runs the screen where a user types or scans a token to start an online signing session for one
 * customer, whose colours and logo restyle the whole screen. The customer comes from the
 * custom-URL preferences, from the saved customer file, or, in the "Web" start view, from the
 * first entry of the bundled mapping. Accepting a token hands it to SOPOnlineCommunication, which
 * opens the signature activity; its result returns through onActivityResult, and failures return
 * through the SOPOnlineResultListener callbacks, which put the entry view back. The token,
 * customer and server URL survive both configuration changes and saved-state restarts. Downloaded
 * logos are cached in private storage and reused while their version matches.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.evberel.enums.AppType;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.AppLockHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.IssueReportHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.QrCodeHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPErrorHandling;
import com.evberel.signonphone.SOPFileHandler;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.signonphone.online.SOPOnlineResultListener;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.result.LoadMappingResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as its own listener for preference changes made while the settings screen is open, and as
 * the listener for logo downloads and signing errors from SOPOnlineCommunication.
 */
public class SOPOnlineActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, SOPOnlineResultListener {

    /**
     * Parsed in onCreate from a string resource with valueOf, so that resource must spell one of
     * these constant names exactly. Both keeps the QR and manual sections; each other value hides
     * one of them.
     */
    private enum EnterTokenMode {
        Both, QRCodeScanner, Manually
    }

    /**
     * Measured in seconds. The time from the first to the last logo tap must stay below this for
     * the test-environment toggle to fire.
     */
    private static final int CLICK_ON_CUSTOMER_LOGO_TIMEOUT = 3;
    /**
     * Tap count on the customer logo that ends one timing window. Reaching it either toggles test
     * environments or, if too slow, just restarts the count.
     */
    private static final int NUMBER_OF_CLICKS_NEEDED_ON_CUSTOMER_LOGO = 5;

    public static final String DEBUG_TAG = "SignOnPhoneOnline";

    /**
     * These three keys name the same values both in the saved-state Bundle and in the retained
     * HashMap, so both restore paths in onCreate read them the same way.
     */
    private static final String LASTCONFIG_token = "token";
    private static final String LASTCONFIG_currentcustomer = "currentcustomer";
    private static final String LASTCONFIG_urlservercustomer = "urlservercustomer";

    /**
     * Passed to startCaptureSignature, so the signing activity's result comes back to
     * onActivityResult under this code.
     */
    private static final int REQUESTCODE_SIGNATURE = 1;
    private static final int REQUESTCODE_SETTINGS = 2;

    private FragmentManager mFragmentManager;
    private GenericSimpleDialog mDialog;

    /**
     * The token currently being processed. It is cleared whenever the entry view is reset after
     * success, cancel or error, except after a bad-password error.
     */
    private String mToken;
    private Toolbar mToolbar;
    private MenuItem mMenuSettings;
    private MenuItem mMenuHelp;
    private MenuItem mMenuIssueReport;
    private MenuItem mMenuAbout;
    private MenuItem mMenuOverflow;
    /**
     * Loaded in onCreate and updated in onSharedPreferenceChanged. When true, the customer is
     * built from preferences instead of read from the customer file.
     */
    private boolean mUseCustomURL = false;
    /**
     * Must be non-null before applyCustomersChanges runs, because that method reads its colours
     * even when resetToDefaultUI is true.
     */
    private SOPCustomer mCurrentCustomer;
    /**
     * Always set from mCurrentCustomer.mCustomerURL after the customer changes, and passed
     * separately to startCaptureSignature.
     */
    private String mUrlServerCustomer;
    /**
     * Built once and reused, so validateTokenString can check isShown and avoid stacking repeated
     * toasts.
     */
    private SIGNificantToast mToastTokenProblem;

    /**
     * Tap counter and first-tap timestamp in milliseconds for the hidden test-environment toggle
     * on the customer logo.
     */
    private int mClicksOnCustomerLogo = 0;
    private long mStartTimeClickOnCustomerLogo = 0;

    private View mRoot;
    private View mRootContainer;
    private View mProgressTokenContainer;
    private ProgressBar mProgressBarToken;
    private ImageView mImageViewCustomer;
    private ImageButton mImageButtonQrCode;
    private EditText mEditTextToken;
    private ImageButton mAcceptTokenButton;
    private View mViewDivider;

    private TextView mToolbarTitle;

    /**
     * Submits the token from the soft keyboard's Done action, or from a hardware Enter key on
     * release only, so one press submits once. When the action is Done, the key event is never
     * read.
     */
    private final TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE || (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                onAcceptTokenClicked();
                handled = true;
            }
            return handled;
        }
    };

    private final View.OnClickListener mAcceptTokenListener = new View.OnClickListener() {

        public void onClick(View v) {
            onAcceptTokenClicked();
        }
    };

    /**
     * Starts the QR scanner. The scan result is expected back in onActivityResult under request
     * code 15.
     */
    private final View.OnClickListener mQrCodeClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            QrCodeHelper.getInstance().executeQrCodeScanner();
        }
    };

    /**
     * Builds the views, applies the token-entry mode, restores state, and then loads the customer
     * from custom preferences, the customer file, or the bundled mapping. Several branches finish
     * the activity early and return before the logo tap listener is installed.
     */
    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SIGNificantLog.d(DEBUG_TAG, "SignOnPhoneOnlineActivity, onCreate!");

        // Initialised before any AppContext.mResources or mPreferences access below, since nearly
        // every later step reads them.
        AppContext.init(this);

        // Only in the combined client and sign-on-phone build is the app type switched here.
        if (AppContext.isClientAndSignOnPhoneApp()) {
            AppContext.setAppType(AppType.SIGNificantSignOnPhone4Android);
        }

        setContentView(R.layout.signonphone_online);

        if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
            new DeviceUuidFactory(this); // create UUID Factory to have a valid uuid also in the first start of the app
        }

        // Also hands the fragment manager to SOPErrorHandling, so error dialogs can be shown from
        // this screen.
        setFragmentManager();

        mUseCustomURL = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_signonphone_use_custom_url), AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_use_custom_url));


        mEditTextToken = (EditText)findViewById(R.id.editTextToken);
        mEditTextToken.setOnEditorActionListener(mEditorActionListener);

        mEditTextToken.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mAcceptTokenButton = (ImageButton)findViewById(R.id.AcceptTokenButton);
        mAcceptTokenButton.setOnClickListener(mAcceptTokenListener);
        mRoot = findViewById(R.id.signOnPhoneRoot);
        mRootContainer = findViewById(R.id.signOnPhoneRootContainer);
        mProgressTokenContainer = findViewById(R.id.progressTokenContainer);
        mProgressBarToken = (ProgressBar)findViewById(R.id.progressBarToken);
        mImageViewCustomer = (ImageView)findViewById(R.id.imageViewServiceProvider);
        mImageButtonQrCode = (ImageButton)findViewById(R.id.imageButtonQRCode);
        mImageButtonQrCode.setOnClickListener(mQrCodeClickListener);
        mViewDivider = findViewById(R.id.viewDivider);

        mToastTokenProblem = SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.signonphone_toast_message_no_token_available), Toast.LENGTH_SHORT);

        // hide the QR code part or the manual token part, depending on the configured enter token mode
        EnterTokenMode enterTokenMode = EnterTokenMode.valueOf(AppContext.mResources.getString(R.string.pref_default_signonphone_enter_token_mode));
        // The QR section is hidden when the mode is Manually or when camera permission is
        // configured off, so a QRCodeScanner mode without camera permission still shows only the
        // manual entry. The layout params let the remaining section size to its content.
        if (enterTokenMode == EnterTokenMode.Manually || !AppContext.mResources.getBoolean(R.bool.pref_default_activate_camera_permission)) {
            findViewById(R.id.llTextViewUserInfo1).setVisibility(View.GONE);
            findViewById(R.id.textViewUserInfo2).setVisibility(View.GONE);
            RelativeLayout.LayoutParams relParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            findViewById(R.id.llTextViewUserInfo3).setLayoutParams(relParam);
            findViewById(R.id.rlQRCodeScanner).setVisibility(View.GONE);
            mViewDivider.setVisibility(View.GONE);
        }else{
            // QR-only mode hides the manual token row and its info text, leaving just the scanner
            // button.
            if(enterTokenMode == EnterTokenMode.QRCodeScanner) {
                findViewById(R.id.llTextViewUserInfo3).setVisibility(View.GONE);
                findViewById(R.id.textViewUserInfo2).setVisibility(View.GONE);
                RelativeLayout.LayoutParams relParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                findViewById(R.id.llTextViewUserInfo1).setLayoutParams(relParam);
                findViewById(R.id.rlManualToken).setVisibility(View.GONE);
                mViewDivider.setVisibility(View.GONE);
            }
        }

        // The title is drawn by a TextView inside the toolbar, so it can be recoloured per
        // customer in applyActionBarChanges.
        mToolbarTitle = (TextView) (mToolbar = (Toolbar)findViewById(R.id.toolbar)).findViewById(R.id.toolbar_title);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            // Outside the "Web" start view, the default action bar title is switched off (the
            // custom toolbar TextView is used) and the home button acts as back. In the "Web"
            // view, title and home are both hidden.
            if (!AppContext.mResources.getString(R.string.pref_default_signonphone_start_view).equals("Web")) {
                getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
                getSupportActionBar().setHomeButtonEnabled(true);
            } else {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
        }

        // Non-null only after a configuration change, holding the map built in
        // onRetainCustomNonConfigurationInstance. Null means a fresh start or a restart from a
        // saved Bundle.
        final HashMap<String, Object> retain = (HashMap<String, Object>)getLastCustomNonConfigurationInstance();
        if (retain == null) {
            // first time
            if (savedInstanceState != null) {
                // restore
                mToken = savedInstanceState.getString(LASTCONFIG_token);
                mCurrentCustomer = savedInstanceState.getParcelable(LASTCONFIG_currentcustomer);
                mUrlServerCustomer = savedInstanceState.getString(LASTCONFIG_urlservercustomer);

                // The Bundle restore path gives the session timeout handler the same Bundle, where
                // onSaveInstanceState stored "WebServiceSession".
                SessionTimeOutHandler.onSavedInstanceState(savedInstanceState);
            }else{
                SessionTimeOutHandler.init();
            }

            // AppLockHandler gets true on a fresh or Bundle restart and false after a
            // configuration change. The permission dialog check runs in both branches.
            PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);
            AppLockHandler.init(true);

        }else {
            // The casts match the types stored in onRetainCustomNonConfigurationInstance: String,
            // SOPCustomer, String.
            mToken = (String)retain.get(LASTCONFIG_token);
            mCurrentCustomer = (SOPCustomer)retain.get(LASTCONFIG_currentcustomer);
            mUrlServerCustomer = (String)retain.get(LASTCONFIG_urlservercustomer);

            SessionTimeOutHandler.onLastDocumentViewData(retain);

            PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);
            AppLockHandler.init(false);
        }

        // A custom URL replaces whatever customer was restored above, built from the preference
        // URL and name with resource defaults.
        if(mUseCustomURL) {
            mCurrentCustomer = new SOPCustomer(
                    AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_url), AppContext.mResources.getString(R.string.pref_default_signonphone_custom_url)),
                    AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_name), AppContext.mResources.getString(R.string.signonphone_pref_default_custom_name)));
            applyCustomersChanges(mUseCustomURL, false);
            // Assigned after applyCustomersChanges. That method reads only mCurrentCustomer, so
            // the order makes no difference to the styling.
            mUrlServerCustomer = mCurrentCustomer.mCustomerURL;
        }else{
            mCurrentCustomer = SOPFileHandler.getCustomerFromFile();

            // A file customer without a name is rejected: the file is deleted, the service
            // provider screen is flagged for reset, and this activity finishes with RESULT_OK.
            if (mCurrentCustomer != null && mCurrentCustomer.mCustomerName == null) {
                SIGNificantLog.w(DEBUG_TAG, "Customer name is not set, therefore this is not a correct customer, f.e. from SAW Viewer");
                SOPFileHandler.removeCustomFile();
                SOPServiceProviderActivity.sReset = true;
                setResult(RESULT_OK);
                finish();
                return;
            }

            // In the "Web" start view the file customer is replaced by the first customer of the
            // bundled mapping. Otherwise the file customer is required.
            if (AppContext.mResources.getString(R.string.pref_default_signonphone_start_view).equals("Web")) {
                handleStartingViewWeb();
            }else{
                // Without a saved customer this screen cannot be styled, so it restarts the
                // service provider screen as a new task and finishes.
                if (mCurrentCustomer == null) {
                    SIGNificantLog.e(DEBUG_TAG, "Customer from file is null, therefore we cannot do anything here anymore and have to go back to Service Provider view", null);

                    Intent intent = new Intent(getApplicationContext(), SOPServiceProviderActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    finish();
                    return;
                }else {
                    // everything was okay, now use the received service provider
                    SIGNificantLog.d(DEBUG_TAG, "2: loadServiceProviderFromUri");
                    useServiceProviderFromUri();
                }
            }

        }

        // Reached only when onCreate did not return early, so the tap listener is never installed
        // on a finishing activity.
        activateTestEnvironmentsClickListener();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A static flag raised elsewhere asks the whole flow to close. The service provider screen
        // is restarted as a fresh task with no history, and this one finishes.
        if (SOPeSAWActivity.sCloseApplication) {
            Intent intent = new Intent(getApplicationContext(), SOPServiceProviderActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            finish();
        }else {
            SIGNificantLog.d(DEBUG_TAG, "SignOnPhoneOnlineActivity, onStart!");
            // Helpers such as handleError and saveImageToInternalStorage use
            // AppContext.mCurrentActivity, so it must point here while this screen is visible.
            AppContext.mCurrentActivity = this;

            // Returning from another screen always shows the token entry again rather than a
            // leftover progress view.
            mRootContainer.setVisibility(View.VISIBLE);
            mProgressTokenContainer.setVisibility(View.INVISIBLE);
            enableMenuButtons(true);

            setFragmentManager();

            applyActionBarChanges(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PermissionsHandler.sharedInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any running web service request is stopped when the screen leaves the foreground, so its
        // results don't arrive while paused.
        SOPOnlineCommunication.sharedInstance().stopAsyncWebServiceTask();
        SIGNificantLog.d(DEBUG_TAG, "SignOnPhoneOnlineActivity, onPause!");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SessionTimeOutHandler.onDestroy();
        AppLockHandler.onDestroy();
        SIGNificantLog.d(DEBUG_TAG, "SignOnPhoneOnlineActivity, onDestroy!");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu item fields stay null until this runs, so enableMenuButtons and
        // applyActionBarChanges skip them before that. Once icons exist, the customer is rebuilt
        // if needed and the action bar is recoloured here.
        getMenuInflater().inflate(R.menu.signonphone_online, menu);

        MenuItem menuItem;
        for (int i = 0; i < menu.size(); ++i) {
            menuItem = menu.getItem(i);
            final int id = menuItem.getItemId();
            if (id == R.id.opt_prefs) {
                mMenuSettings = menu.getItem(i);
            }else if (id == R.id.opt_cancel) {
                menu.getItem(i).setVisible(false);
            }else if (id == R.id.opt_help) {
                mMenuHelp = menu.getItem(i);
            }else if (id == R.id.opt_send_feedback) {
                mMenuIssueReport = menu.getItem(i);
            }else if (id == R.id.opt_about) {
                mMenuAbout = menu.getItem(i);
            }else if (id == R.id.opt_overflow) {
                mMenuOverflow = menu.getItem(i);
            }
        }

        if(mUseCustomURL) {
            mCurrentCustomer = new SOPCustomer(
                    AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_url), AppContext.mResources.getString(R.string.pref_default_signonphone_custom_url)),
                    AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_name), AppContext.mResources.getString(R.string.signonphone_pref_default_custom_name)));
            mUrlServerCustomer = mCurrentCustomer.mCustomerURL;
            applyCustomersChanges(mUseCustomURL, false);
        }

        applyActionBarChanges(false);

        return true;
    }

    /**
	 * {@inheritDoc}
	 */
    @Override
    public void onBackPressed() {
        // While a signing request is running, Back cancels it and returns to an empty token entry
        // instead of leaving. mStopGettingSignTask marks the stop for SOPOnlineCommunication.
        if (SOPOnlineCommunication.sharedInstance().mGettingSignTask) {
            SOPOnlineCommunication.sharedInstance().mGettingSignTask = false;
            SOPOnlineCommunication.sharedInstance().mStopGettingSignTask = true;
            SOPOnlineCommunication.sharedInstance().stopAsyncWebServiceTask();
            mToken = null;
            mEditTextToken.setText("");
            mProgressTokenContainer.setVisibility(View.INVISIBLE);
            mRootContainer.setVisibility(View.VISIBLE);
            enableMenuButtons(true);
        }else{
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if(id == R.id.opt_prefs)
        {
            // Registered only while settings are open and unregistered in onActivityResult under
            // REQUESTCODE_SETTINGS, so preference edits apply to this screen right away.
            AppContext.mPreferences.registerOnSharedPreferenceChangeListener(this);
            Intent intent = new Intent(AppContext.mCurrentActivity, SOPSettingsActivity.class);

            if(mCurrentCustomer != null) {
                intent.putExtra("BUNDLE_PRIMARY_COLOR", mCurrentCustomer.mButtonBg);
                intent.putExtra("BUNDLE_SECONDARY_COLOR", mCurrentCustomer.mButtonFg);
            }

            startActivityForResult(intent, REQUESTCODE_SETTINGS);
        }else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }else if(id == R.id.opt_help)
        {
            // The help dialog is opened only when none is visible, so repeated taps do not stack
            // dialogs.
            if (mDialog == null || !mDialog.isVisible()) {
                mDialog = GenericSimpleDialog.showGenericDialog(this, mFragmentManager, GenericSimpleDialog.DialogType.DIALOG_SIGNONPHONE_HELP_WEB);
            }
        }else if(id == R.id.opt_send_feedback)
        {
            IssueReportHandler.sendSignOnPhoneIssueReportIntent();
        }else if(id == R.id.opt_about)
        {
            Intent intent = new Intent(AppContext.mCurrentActivity, AboutActivity.class);

            if(mCurrentCustomer != null) {
                intent.putExtra("BUNDLE_PRIMARY_COLOR", mCurrentCustomer.mButtonBg);
                intent.putExtra("BUNDLE_SECONDARY_COLOR", mCurrentCustomer.mButtonFg);
            }

            AppContext.mCurrentActivity.startActivity(intent);
        }

        // Every handled item also falls through to the superclass, except home, which returns true
        // directly.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        SIGNificantLog.d(DEBUG_TAG, "onRetainNonConfigurationInstance");

        // Keys mirror onSaveInstanceState. The "WebServiceSession" entry is read back by
        // SessionTimeOutHandler.onLastDocumentViewData in onCreate.
        final HashMap<String, Object> retain = new HashMap<String, Object>();
        retain.put(LASTCONFIG_token, mToken);
        retain.put(LASTCONFIG_currentcustomer, mCurrentCustomer);
        retain.put(LASTCONFIG_urlservercustomer, mUrlServerCustomer);

        retain.put("WebServiceSession", SessionTimeOutHandler.sWebServiceSession);
        return retain;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        SIGNificantLog.d(DEBUG_TAG, "onSaveInstanceState");

        // The customer is stored as a Parcelable, and onCreate reads it back with getParcelable
        // under the same key.
        outState.putString(LASTCONFIG_token, mToken);
        outState.putParcelable(LASTCONFIG_currentcustomer, mCurrentCustomer);
        outState.putString(LASTCONFIG_urlservercustomer, mUrlServerCustomer);

        outState.putParcelable("WebServiceSession", SessionTimeOutHandler.sWebServiceSession);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The closed screen may have changed AppContext.mCurrentActivity, so it is reset before
        // any handler uses it.
        AppContext.mCurrentActivity = this;

        if (requestCode == REQUESTCODE_SIGNATURE) {

            mRootContainer.setVisibility(View.VISIBLE);
            mProgressTokenContainer.setVisibility(View.INVISIBLE);
            enableMenuButtons(true);

            // Any result other than RESULT_CANCELED counts as finished and clears the token. A
            // cancel with data restores the returned token, so handleError can pass it to
            // SOPErrorHandling before clearing it again.
            if (resultCode != Activity.RESULT_CANCELED) {
                mToken = null;
                mEditTextToken.setText("");
            }else
            if (intent != null) {
                mEditTextToken.setText("");
                mToken = intent.getStringExtra("intent_bundle_token");

                final String errorCode = intent.getStringExtra("intent_error_code");
                final String errorMessage = intent.getStringExtra("intent_error_message");

                if (errorCode != null && errorMessage != null) {
                    String errorCodeDecoded = null;

                    // BadPasswordException from the signing screen is reported to SOPErrorHandling
                    // as WrongUserCredentialsWithScanAlert_Error. All other codes pass through
                    // unchanged.
                    if (errorCode.equals(WebServiceResult.BadPasswordException.toString())) {
                        errorCodeDecoded = WebServiceResult.WrongUserCredentialsWithScanAlert_Error.toString();
                    }else {
                        errorCodeDecoded = errorCode;
                    }

                    handleError(errorCodeDecoded, errorMessage);
                }
            }
        }else
        if (requestCode == 15) { // QR code scanner
            if (resultCode == Activity.RESULT_OK) {
                // The scanned text fills the edit field first, because onAcceptTokenClicked reads
                // the token from it. UI changes inside that path are posted with runOnUiThread.
                mEditTextToken.setText(intent.getStringExtra("SCAN_RESULT"));
                // accept the scanned token on a separate thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onAcceptTokenClicked();
                    }
                }).start();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.signonphone_dialog_text_qr_code_scanner), Toast.LENGTH_SHORT).show();
            }
            // Cleared for every scanner result, OK, cancelled or other, so the scanner can be
            // opened again.
            QrCodeHelper.getInstance().changeIsQRCodeScannerExecuted(false);
        }else
        if (requestCode == REQUESTCODE_SETTINGS) {
            // Pairs with the registration in onOptionsItemSelected. sResetUI is a one-shot flag,
            // cleared before resetSettings runs.
            AppContext.mPreferences.unregisterOnSharedPreferenceChangeListener(this);

            if (SOPSettingsActivity.sResetUI) {
                SOPSettingsActivity.sResetUI = false;
                resetSettings();
            }
        }else
        if (requestCode == 14) {
            // For request code 14 with RESULT_OK, the UUID factory is created once it is allowed,
            // matching the check in onCreate.
            if (resultCode == Activity.RESULT_OK) {
                if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
                    new DeviceUuidFactory(this);
                }
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        SIGNificantLog.d(DEBUG_TAG, "Changed shared preference: " + key);
        // Any of the three custom-URL keys rebuilds the customer. Turning custom URL off falls
        // back to the customer file and finishes if there is none.
        if (key.equals(AppContext.mResources.getString(R.string.pref_key_signonphone_use_custom_url)) ||
            key.equals(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_url)) ||
            key.equals(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_name))
            ) {
            mUseCustomURL = sharedPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_signonphone_use_custom_url), AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_use_custom_url));
            if (!mUseCustomURL) {
                mCurrentCustomer = SOPFileHandler.getCustomerFromFile();

                if(mCurrentCustomer == null) {
                    this.finish();
                }else {
                    mUrlServerCustomer = mCurrentCustomer.mCustomerURL;
                    applyCustomersChanges(false, false);
                }
            }else{
                mCurrentCustomer = new SOPCustomer(
                        AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_url), AppContext.mResources.getString(R.string.pref_default_signonphone_custom_url)),
                        AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_name), AppContext.mResources.getString(R.string.signonphone_pref_default_custom_name)));
                applyCustomersChanges(mUseCustomURL, false);
                mUrlServerCustomer = mCurrentCustomer.mCustomerURL;
            }
        }else if (key.equals(AppContext.mResources.getString(R.string.pref_key_usepenmode))) {
            // Turning pen mode off tells PenDeviceDetector that the pen is gone. Turning it on
            // does nothing here.
            if (!AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), AppContext.mResources.getBoolean(R.bool.pref_default_usepenmode))) {
                PenDeviceDetector.penDeleted();
            }
        }
    }

    private void useServiceProviderFromUri()
    {
        // Applies mCurrentCustomer: it copies its URL, writes it to the customer file so later
        // starts read it back, and restyles the screen. It expects mCurrentCustomer to be
        // non-null.
        mUrlServerCustomer = mCurrentCustomer.mCustomerURL;
        SOPFileHandler.saveCustomerToFile(mCurrentCustomer);
        applyCustomersChanges(false, false);
    }

    private void handleStartingViewWeb() {
        // Loads the bundled offline mapping, stores it on disk, and takes its first customer. With
        // no mapping, the activity finishes.
        LoadMappingResult mappingResult = FileHandler.loadSignOnPhoneOfflineMappingFromResources();
        if (mappingResult == null) {
            SIGNificantLog.e(DEBUG_TAG, "Customer from file is null, cannot do anything in this view anymore", null);
            this.finish();
            return;
        }
        FileHandler.saveSignOnPhoneMappingFileToDisc(mappingResult);

        if (mappingResult != null) {
            // Takes index 0 of mCustomers, so the mapping must hold at least one customer.
            mCurrentCustomer = mappingResult.mCustomers.get(0);
        }

        useServiceProviderFromUri();
    }

    private void activateTestEnvironmentsClickListener() {

        // Installed only when the resource flag allows test environments in the mapping, and only
        // if the logo view exists.
        if (mImageViewCustomer != null && AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_mapping_file_include_test_environments)) {
            mClicksOnCustomerLogo = 0;
            mImageViewCustomer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mClicksOnCustomerLogo++;

                    // Example: first tap at 0 ms and fifth at 2500 ms gives 2.5 s, under 3, so the
                    // toggle fires. A fifth tap at 4000 ms gives 4.0 s, so the count resets with
                    // no change.
                    if (mClicksOnCustomerLogo == 1) {
                        mStartTimeClickOnCustomerLogo = (new Date()).getTime();
                    } else if (mClicksOnCustomerLogo >= NUMBER_OF_CLICKS_NEEDED_ON_CUSTOMER_LOGO) {
                        mClicksOnCustomerLogo = 0;
                        long endTime = (new Date()).getTime();

                        float diffTimeInSeconds = (float)((endTime - mStartTimeClickOnCustomerLogo) * 0.001);

                        if (diffTimeInSeconds < CLICK_ON_CUSTOMER_LOGO_TIMEOUT) {
                            boolean useTestEnvironments = AppContext.mPreferences.getBoolean(getString(R.string.pref_key_signonphone_show_test_environments), getResources().getBoolean(R.bool.pref_default_signonphone_show_test_environments));
                            // Stores the inverse of the current value. The toast below uses the
                            // old value, so old true means test environments are now off.
                            AppContext.mPreferences.edit().putBoolean(getString(R.string.pref_key_signonphone_show_test_environments), !useTestEnvironments).apply();

                            if (useTestEnvironments) {
                                SIGNificantLog.d("Test environments are now deactivated");
                                SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.signonphone_toast_message_deactivate_test_environment), Toast.LENGTH_SHORT).show();
                            }else{
                                SIGNificantLog.d("Test environments are now active");
                                SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.signonphone_toast_message_activate_test_environment), Toast.LENGTH_SHORT).show();
                            }

                            // Finishes with RESULT_OK so the previous screen can rebuild with the
                            // changed test-environment setting.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }
            });
        }
    }

    public void onAcceptTokenClicked() {
        SOPOnlineCommunication.sharedInstance().mStopGettingSignTask = false; // reset this one here when we start a new signature process, f.e. startCaptureSignature
        // Reads the token from the edit field, so callers such as the QR path must fill the field
        // first.
        mToken = mEditTextToken.getText().toString();

        final boolean tokenIsValid = validateTokenString(mToken);

        if (tokenIsValid) {

            // Posted to the UI thread because this method is also called from the background
            // thread started after a QR scan. It hides the entry view, shows progress and dims the
            // menu.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRootContainer.setVisibility(View.INVISIBLE);
                    mProgressTokenContainer.setVisibility(View.VISIBLE);
                    enableMenuButtons(false);
                }
            });

            // The keyboard is closed before the request starts so it does not cover the progress
            // view.
            InputMethodManager imm = (InputMethodManager)AppContext.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mRootContainer.getApplicationWindowToken(), 0);
            }

            try {
                // The token, customer and URL are passed in separately. REQUESTCODE_SIGNATURE
                // routes the signing activity's result back to onActivityResult.
                SOPOnlineCommunication.sharedInstance().startCaptureSignature(this, mToken, mCurrentCustomer, mUrlServerCustomer, REQUESTCODE_SIGNATURE);
            } catch (Exception e) {
                // A thrown exception goes to onHandleError with a null code, which restores the
                // entry view and clears the token.
                SIGNificantLog.e("startCaptureSignature", e);
                onHandleError(null, e.getMessage());
            }
        }
    }

    @SuppressLint("NewApi")
    private boolean validateTokenString(String token)
    {
        // Only null or empty is rejected, so a token of spaces passes. On rejection, the shared
        // toast is shown unless it is already showing.
        if (
            token == null ||
            token.isEmpty()
           ) {
            if (mToastTokenProblem != null && !mToastTokenProblem.isShown()) {
                mToastTokenProblem.show();
            }

            return false;
        }else{
            return true;
        }
    }

    private void resetSettings()
    {
        // Outside the "Web" start view, a reset returns to the service provider screen, flagged to
        // reset. In the "Web" view, settings go back to defaults and the bundled customer is
        // reloaded in place.
        if (!AppContext.mResources.getString(R.string.pref_default_signonphone_start_view).equals("Web")) {
            SOPServiceProviderActivity.sReset = true;
            SIGNificantLog.d(DEBUG_TAG, "resetSettings");
            setResult(RESULT_OK);
            finish();
        }else{
            SOPSettingsActivity.resetToDefaultSettings();
            handleStartingViewWeb();
        }
    }

    /**
     * Disables or enables each menu item that exists and dims its icon to alpha 130 of 255 while
     * disabled. Items still null before the menu is created are skipped.
     */
    private void enableMenuButtons(boolean enable)
    {
        if (mMenuSettings != null) {
            mMenuSettings.setEnabled(enable);
            if (enable) {
                mMenuSettings.getIcon().setAlpha(255);
            }else{
                mMenuSettings.getIcon().setAlpha(130);
            }
        }

        if (mMenuHelp != null) {
            mMenuHelp.setEnabled(enable);
            if (enable) {
                mMenuHelp.getIcon().setAlpha(255);
            }else{
                mMenuHelp.getIcon().setAlpha(130);
            }
        }

        if (mMenuIssueReport != null) {
            mMenuIssueReport.setEnabled(enable);
            if (enable) {
                mMenuIssueReport.getIcon().setAlpha(255);
            }else{
                mMenuIssueReport.getIcon().setAlpha(130);
            }
        }

        if (mMenuAbout != null) {
            mMenuAbout.setEnabled(enable);
            if (enable) {
                mMenuAbout.getIcon().setAlpha(255);
            }else{
                mMenuAbout.getIcon().setAlpha(130);
            }
        }

        if (mMenuOverflow != null) {
            mMenuOverflow.setEnabled(enable);
            if (enable) {
                mMenuOverflow.getIcon().setAlpha(255);
            }else{
                mMenuOverflow.getIcon().setAlpha(130);
            }
        }
    }

    @SuppressLint("NewApi")
    private void applyActionBarChanges(boolean resetToDefaultUI)
    {
        SIGNificantLog.d(DEBUG_TAG, "applyActionBarChanges");
        // Without a customer nothing is recoloured, even when resetToDefaultUI asks for defaults.
        if (mCurrentCustomer == null) { return; }

        // Change background color
        mToolbar.setBackgroundColor(resetToDefaultUI ? SOPCustomer.sDefaultButtonBg : mCurrentCustomer.mButtonBg);

        // Change text color
        if (mToolbarTitle != null) {
            mToolbarTitle.setTextColor(resetToDefaultUI ? SOPCustomer.sDefaultButtonFg : mCurrentCustomer.mButtonFg);
            mToolbarTitle.setText(mCurrentCustomer.mCustomerName);
        }

        // Change icon colors
        Drawable drawable = AppContext.mResources.getDrawable(R.drawable.ic_action_arrow_left);
        if (drawable != null) {
            drawable.setColorFilter(resetToDefaultUI ? SOPCustomer.sDefaultButtonFg : mCurrentCustomer.mButtonFg, PorterDuff.Mode.SRC_ATOP);

            // The recoloured back arrow is set as the home indicator, so it follows the customer's
            // foreground colour.
            if (getSupportActionBar() != null) { getSupportActionBar().setHomeAsUpIndicator(drawable); }
        }

        // Change Icons of menu buttons
        if (mMenuSettings != null) {
            drawable = AppContext.mResources.getDrawable(R.drawable.ic_action_settings);
            if (drawable != null)
                drawable.setColorFilter(resetToDefaultUI ? SOPCustomer.sDefaultButtonFg : mCurrentCustomer.mButtonFg, PorterDuff.Mode.SRC_ATOP);
            mMenuSettings.setIcon(drawable);
            mMenuSettings.setVisible(true);
        }

        if (mMenuHelp != null) {
            drawable = AppContext.mResources.getDrawable(R.drawable.ic_action_help);
            if (drawable != null)
                drawable.setColorFilter(resetToDefaultUI ? SOPCustomer.sDefaultButtonFg : mCurrentCustomer.mButtonFg, PorterDuff.Mode.SRC_ATOP);
            mMenuHelp.setIcon(drawable);
            mMenuHelp.setVisible(true);
        }

        if (mMenuIssueReport != null) {
            drawable = AppContext.mResources.getDrawable(R.drawable.ic_menu_report_image);
            if (drawable != null)
                drawable.setColorFilter(resetToDefaultUI ? SOPCustomer.sDefaultButtonFg : mCurrentCustomer.mButtonFg, PorterDuff.Mode.SRC_ATOP);
            mMenuIssueReport.setIcon(drawable);
            mMenuIssueReport.setVisible(true);
        }

        if (mMenuAbout != null) {
            drawable = AppContext.mResources.getDrawable(R.drawable.ic_action_about);
            if (drawable != null)
                drawable.setColorFilter(resetToDefaultUI ? SOPCustomer.sDefaultButtonFg : mCurrentCustomer.mButtonFg, PorterDuff.Mode.SRC_ATOP);
            mMenuAbout.setIcon(drawable);
            mMenuAbout.setVisible(true);
        }

        if (mMenuOverflow != null) {
            drawable = AppContext.mResources.getDrawable(R.drawable.ic_action_overflow);
            if (drawable != null)
                drawable.setColorFilter(resetToDefaultUI ? SOPCustomer.sDefaultButtonFg : mCurrentCustomer.mButtonFg, PorterDuff.Mode.SRC_ATOP);
            mMenuOverflow.setIcon(drawable);
            mMenuOverflow.setVisible(true);
        }

        // The navigation bar colour comes from GeneralUtils.darkerColor applied to the customer's
        // button background with factor 0.8f.
        getWindow().setNavigationBarColor(GeneralUtils.darkerColor(mCurrentCustomer.mButtonBg, 0.8f));
    }

    private void applyCustomersChanges(final boolean custom, boolean resetToDefaultUI) {

        // Restyles every view for mCurrentCustomer, or for SOPCustomer's static defaults when
        // resetToDefaultUI is true, then chooses the logo. It first stops any running web request.
        SOPOnlineCommunication.sharedInstance().stopAsyncWebServiceTask();

        mRootContainer.setVisibility(View.VISIBLE);

        // Update menu
        if (mMenuSettings != null) {
            mMenuSettings.setVisible(true);
        }

        // Change background (except progress and accept token view)
        mRoot.setBackgroundColor(resetToDefaultUI ? SOPCustomer.sDefaultBG : mCurrentCustomer.mBG);
        // The progress view keeps its own background. Only the root and the entry container take
        // the customer background.
        mRootContainer.setBackgroundColor(resetToDefaultUI ? SOPCustomer.sDefaultBG : mCurrentCustomer.mBG);

        // Change text
        mEditTextToken.setTextColor(resetToDefaultUI ? SOPCustomer.sDefaultText : mCurrentCustomer.mText);
        mViewDivider.setBackgroundColor(resetToDefaultUI ? SOPCustomer.sDefaultSeperator : mCurrentCustomer.mSeperator);
        ((TextView)findViewById(R.id.textViewProgressTokenInfo)).setTextColor(resetToDefaultUI ? SOPCustomer.sDefaultText : mCurrentCustomer.mText);
        ((TextView)findViewById(R.id.textViewUserInfo1)).setTextColor(resetToDefaultUI ? SOPCustomer.sDefaultText : mCurrentCustomer.mText);
        ((TextView)findViewById(R.id.textViewUserInfo2)).setTextColor(resetToDefaultUI ? SOPCustomer.sDefaultText : mCurrentCustomer.mText);
        ((TextView)findViewById(R.id.textViewUserInfo3)).setTextColor(resetToDefaultUI ? SOPCustomer.sDefaultText : mCurrentCustomer.mText);
        ((TextView)findViewById(R.id.textViewPoweredBy)).setTextColor(resetToDefaultUI ? SOPCustomer.sDefaultText : mCurrentCustomer.mText);

        // Update buttons
        mAcceptTokenButton.getDrawable().setColorFilter(resetToDefaultUI ? SOPCustomer.sDefaultConnectButtonFg : mCurrentCustomer.mConnectButtonFg, PorterDuff.Mode.SRC_IN);
        // Tinted with SRC_IN, so each icon keeps its shape and alpha but takes the customer
        // colour. The accept button uses the connect-button colours and the QR button uses the
        // general button colours.
        mImageButtonQrCode.getDrawable().setColorFilter(resetToDefaultUI ? SOPCustomer.sDefaultButtonFg : mCurrentCustomer.mButtonFg, PorterDuff.Mode.SRC_IN);
        Drawable drawable = AppContext.mResources.getDrawable(R.drawable.btn_accept_token_selector);
        if (drawable != null)
            drawable.setColorFilter(resetToDefaultUI ? SOPCustomer.sDefaultConnectButtonBg : mCurrentCustomer.mConnectButtonBg, PorterDuff.Mode.SRC_IN);
        mAcceptTokenButton.setBackgroundDrawable(drawable);

        drawable = AppContext.mResources.getDrawable(R.drawable.btn_accept_token_selector2);
        if (drawable != null)
            drawable.setColorFilter(resetToDefaultUI ? SOPCustomer.sDefaultButtonBg : mCurrentCustomer.mButtonBg, PorterDuff.Mode.SRC_IN);
        mImageButtonQrCode.setBackgroundDrawable(drawable);
        // Stored in a static field so dialogs built by DialogHandler can use the same primary
        // colour.
        DialogHandler.sSOPPrimaryColor = resetToDefaultUI ? SOPCustomer.sDefaultButtonBg : mCurrentCustomer.mButtonBg;

        try {
            // A failure while tinting the progress bar is printed and ignored, so the rest of the
            // styling still runs.
            mProgressBarToken.getIndeterminateDrawable().setColorFilter(resetToDefaultUI ? SOPCustomer.sDefaultButtonBg : mCurrentCustomer.mButtonBg, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            e.printStackTrace();
        }

        applyActionBarChanges(resetToDefaultUI);

        mRootContainer.setVisibility(View.VISIBLE);

        try {
            // A custom URL customer, or the local-logo resource flag, always uses the bundled logo
            // and never downloads one.
            if (custom || AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_use_local_custom_logo)) {
                mImageViewCustomer.setImageBitmap(BitmapFactory.decodeResource(AppContext.mResources, R.drawable.sop_custom_logo));
            }else{
                if (resetToDefaultUI) {
                    mImageViewCustomer.setImageBitmap(null);
                } else {
                    mImageViewCustomer.setImageBitmap(null);

                    // The same sanitised "<name>_<logo file>" string names the cached file and the
                    // preference key that holds its version, as in offlineLoadLogo and
                    // onLoadLogoWithResult.
                    final String savedCustomerLogoFileName = CheckString.replaceInvalidFilenameString(mCurrentCustomer.mCustomerName+ "_" + mCurrentCustomer.mLogoFileName);
                    // -1 is the default for a logo never saved. Any stored version different from
                    // the mapping's mLogoVersion triggers a download.
                    final int savedCustomerLogoVersion = AppContext.mPreferences.getInt(savedCustomerLogoFileName, -1);

                    if (savedCustomerLogoVersion != mCurrentCustomer.mLogoVersion) {
                        // if we don't have any saved version of the logo or the saved version differs from the version from the mapping file, load the logo from online
                        SOPOnlineCommunication.sharedInstance().loadCustomerLogo(this, mCurrentCustomer);
                    }else{
                        // When the versions match, the cached file is used. If it cannot be read,
                        // the logo is downloaded again.
                        final Bitmap logo = offlineLoadLogo();

                        if (logo != null) {
                            mImageViewCustomer.setImageBitmap(logo);
                        }else{
                            SOPOnlineCommunication.sharedInstance().loadCustomerLogo(this, mCurrentCustomer);
                        }
                    }
                }
            }
        }catch(OutOfMemoryError error) { mImageViewCustomer.setImageBitmap(null); }
    }

    @SuppressLint("LongLogTag")
    private Bitmap offlineLoadLogo() {
        // Decodes the cached logo from the app's private files. Any failure, including a missing
        // file, is logged and returns null so the caller falls back to downloading.
        FileInputStream fis = null;

        try {
            final File file = getFileStreamPath(CheckString.replaceInvalidFilenameString(mCurrentCustomer.mCustomerName + "_" + mCurrentCustomer.mLogoFileName));
            fis = new FileInputStream(file);
            return BitmapFactory.decodeStream(fis);
        } catch (Exception e) {
            SIGNificantLog.e("load logo offline on internal storage", e);
        } finally {
            GeneralUtils.closeQuietly(fis);
        }
        return null;
    }

    private void handleError(final String errorCode, final String errorMessage)
    {
        // SOPErrorHandling gets the current activity only if it is a FragmentActivity, otherwise
        // null, along with the token before it is cleared below.
        SOPErrorHandling.sharedInstance().handleError((AppContext.mCurrentActivity instanceof FragmentActivity) ? (FragmentActivity)AppContext.mCurrentActivity : null, errorCode, errorMessage, mToken);

        if (mProgressTokenContainer != null) {
            // reset everything necessary, to let the user try again
            mProgressTokenContainer.setVisibility(View.INVISIBLE);
            mRootContainer.setVisibility(View.VISIBLE);

            mEditTextToken.setText("");

            mToken = null;
            enableMenuButtons(true);
        }
    }

    //region Async get logo

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        // Dialog creation and preparation are handed entirely to DialogHandler.
        return DialogHandler.getInstance().onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
        DialogHandler.getInstance().onPrepareDialog(id, dialog, args);
    }

    /**
     * Called from both onCreate and onStart, so SOPErrorHandling always holds this activity's
     * current fragment manager.
     */
    private void setFragmentManager() {
        mFragmentManager = getSupportFragmentManager();
        SOPErrorHandling.sharedInstance().setFragmentManager(mFragmentManager);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onLoadLogoWithResult(final byte[] response) {
        mRootContainer.setVisibility(View.VISIBLE);
        // A null response leaves the logo blank and records no version, so the next styling tries
        // the download again.
        if (response != null) {
            // If the bytes do not decode, bt is null. Saving it then throws inside
            // saveImageToInternalStorage's try, so it returns false and no version is recorded.
            final Bitmap bt = BitmapFactory.decodeByteArray(response, 0, response.length);
            mImageViewCustomer.setImageBitmap(bt);

            final boolean saved = saveImageToInternalStorage(bt);
            try {
                final String savedCustomerLogoFileName = CheckString.replaceInvalidFilenameString(mCurrentCustomer.mCustomerName + "_" + mCurrentCustomer.mLogoFileName);
                // The version is recorded only after the file is confirmed to exist, so a matching
                // version later means offlineLoadLogo has a file to read.
                if (saved && getFileStreamPath(savedCustomerLogoFileName).exists()) {
                    AppContext.mPreferences.edit().putInt(savedCustomerLogoFileName, mCurrentCustomer.mLogoVersion).apply();
                }
            } catch (Exception e) {
                SIGNificantLog.w("handleLoadMappingLogoAsyncTaskResult() on internal storage", e);
            }
        }
    }

    /**
     * Writes the bitmap as PNG to a private file named after the customer and logo, replacing any
     * earlier file of that name. It returns false only when an exception occurs.
     */
    private boolean saveImageToInternalStorage(Bitmap image) {
        FileOutputStream fos = null;
        try {
            fos = AppContext.mCurrentActivity.openFileOutput(CheckString.replaceInvalidFilenameString(mCurrentCustomer.mCustomerName + "_" + mCurrentCustomer.mLogoFileName), MODE_PRIVATE);
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            SIGNificantLog.w("saveToInternalStorage()", e);
            return false;
        } finally {
            GeneralUtils.closeQuietly(fos);
        }
        return true;
    }

    //endregion

    @Override
    public void onHandleError(final String errorCode, final String errorMessage)
    {
        // Posted to the UI thread because the error can come from the background request or from
        // the caught exception in onAcceptTokenClicked.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mProgressTokenContainer.setVisibility(View.INVISIBLE);
                mRootContainer.setVisibility(View.VISIBLE);


                // A null code, as sent from onAcceptTokenClicked's exception path, is treated like
                // any non-password error and clears the field.
                if (errorCode == null || !errorCode.equals(WebServiceResult.BadPasswordException.toString())) {
                    // only remove the text from the edit text, when it is no password exception, so the user can try again
                    mEditTextToken.setText("");
                    mToken = null;
                }

                enableMenuButtons(true);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        SIGNificantLog.d("SignOnPhoneOnline: onRequestPermissionsResult");

        // Permission results are forwarded to PermissionsHandler, which also checks permissions
        // again in onResume.
        PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch or key event refreshes the app-lock session, so only inactivity counts toward
        // the lock.
        AppLockHandler.updateSession();
    }
}
