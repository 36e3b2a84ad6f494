/*
 * Shows the signing desktops this device can reach over WiFi or Ethernet, over Bluetooth and
 * through an attached USB accessory, and starts a signature capture on the one the user picks.
 * Background discovery threads fill the shared list SOPLocalCommunication.sServerIdentifiers, and
 * updateTableViews splits that list by type into the WiFi and Bluetooth adapters on the UI thread.
 * Tapping a row saves its identifier to file, and onConnectClicked reads it back and connects
 * through the matching communication singleton held in mCommunication. startGetSignTask then
 * fetches a sign task on a worker thread, and handleGetSignTaskResult either opens the capture
 * activity or reports an error. onResume starts the polling threads and may reconnect
 * automatically, and onPause stops them; the flags mReconnectAllowed, mGettingSignTask and
 * mDoubleClick decide when the connecting screen is shown and when a tap may start a connection.
 */
package com.evberel.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbAccessory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evberel.accessory.AccessoryService;
import com.evberel.accessory.AccessoryServiceConnection;
import com.evberel.accessory.IAccessorySetupListener;
import com.evberel.enums.SigPositioningType;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.IpAddressUtils;
import com.evberel.helper.Network;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.ClientArrayAdapter;
import com.evberel.signonphone.SOPErrorHandling;
import com.evberel.signonphone.SOPFileHandler;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.signonphone.json.SOPJsonBuilder;
import com.evberel.signonphone.local.SOPAccessoryCommunication;
import com.evberel.signonphone.local.SOPBluetoothCommunication;
import com.evberel.signonphone.local.SOPLanCommunication;
import com.evberel.signonphone.local.SOPLocalCommunication;
import com.evberel.signonphone.local.SOPSocketCommunication;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.result.GetSignTaskResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.kobjects.base64.Base64;

public class SOPDesktopActivity extends AppCompatActivity implements OnItemClickListener, OnItemLongClickListener,
        IAccessorySetupListener, OnSharedPreferenceChangeListener {

    /**
     * Request code for the system enable-Bluetooth intent; on RESULT_OK, onActivityResult clears
     * the Bluetooth list and searches again.
     */
    public final static int REQUESTCODE_ENABLE_BT = 0;
    /**
     * onActivityResult uses this code to check SOPSettingsActivity.sResetUI once the settings
     * screen returns.
     */
    private final static int REQUESTCODE_SETTINGS = 1;
    /**
     * Shared by the desktop capture and the accessory capture; onActivityResult handles
     * disconnect, reconnect and error extras under this code.
     */
    private final static int REQUESTCODE_SIGNATURE = 2;

    public static final String DEBUG_TAG = "SOPDesktopActivity";
    /**
     * Intent extra holding a parcelable UsbAccessory; tryProcessAccessoryIntent reads it from the
     * launch intent and from each new intent.
     */
    public static final String BUNDLE_ATTACHED_ACCESSORY = "bundle_already_attached_accessory";
    /**
     * Bundle key under which onItemLongClick hands a paired Bluetooth identifier to dialog 103.
     */
    public static final String LASTCONFIG_unpair_device = "unpair_device";

    /**
     * Visible only while USB accessory signing is supported and enabled; set in onCreate and again
     * whenever that preference changes.
     */
    private RelativeLayout mAccessoryContainer;

    /**
     * Null until a device, a reconnect or an accessory picks a singleton; onConnectClicked and
     * onCancelButtonClicked dereference it without a check, so it must be assigned before either
     * runs.
     */
    private SOPLocalCommunication mCommunication;
    private AccessoryServiceConnection mAccessoryServiceConnection;
    /**
     * Volatile because the WLAN polling thread reads it while onResume and onPause write it on the
     * UI thread.
     */
    private volatile boolean mStopCheckingForWlanName = false;
    /**
     * Volatile for the same reason; the Bluetooth search loop reads it at the end of each pass.
     */
    private volatile boolean mStopCheckingForBluetooth = false;
    /**
     * Read and written only under synchronized on the activity, together with
     * mBluetoothSearchThread; true while a looping search thread owns the loop.
     */
    private boolean mSearchingBluetoothDevices = false;
    /**
     * Only the thread stored here keeps polling; setWlanName replaces it on each call, so an older
     * poller exits at its next loop check.
     */
    private volatile Thread mWlanNameThread;
    /**
     * onPause sets this to null, which makes the running Bluetooth loop fail its ownership check
     * after its current sleep.
     */
    private volatile Thread mBluetoothSearchThread;
    /**
     * While true, stopUIRepresentationConnectingTo leaves the connecting screen in place;
     * onConnectClicked sets it, and cancel, pause, errors and the automatic reconnect clear it.
     */
    public boolean mReconnectAllowed = false;
    /**
     * True from onConnectClicked until startGetSignTask runs; while set, the back button cancels
     * the connection instead of leaving the screen.
     */
    private boolean mGettingSignTask = false;
    /**
     * Set by the back button so a startGetSignTask that arrives after the cancel sends no request;
     * onConnectClicked clears it again.
     */
    private boolean mStopGettingSignTask = false;
    /**
     * Written by the WLAN poll; while false, updateTableViewWiFi updates the adapter but leaves
     * the no-WiFi panel alone.
     */
    private boolean mWiFiEnabled = false;
    /**
     * Blocks a second tap from starting a second connection; onResume, onActivityResult,
     * stopUIRepresentationConnectingTo and the non-connecting tap branches clear it again.
     */
    private boolean mDoubleClick = false;
    /**
     * Set from the last capture result; true stops onResume from reconnecting automatically right
     * after the user cancelled a signature.
     */
    private boolean activityReturnedWithResultCancel = false;
    /**
     * Help dialog; kept so a second tap on help does not stack another copy while one is visible.
     */
    private GenericSimpleDialog mDialog;
    /**
     * Device picked in the list or used for the automatic reconnect; captureSignature passes it to
     * the capture activity and uses its display name for the background image.
     */
    private SOPServerIdentifier mServerIdentifier;

    private TextView mTextViewWiFi;
    private ListView mListViewWiFi;
    private ListView mListViewBluetooth;
    private View mContainerNoWifi;
    private TextView mTextViewWiFiNothingFound;
    private TextView mTextViewBluetoothNothingFound;
    private SwipeRefreshLayout mSwipeLayoutWiFi;
    private SwipeRefreshLayout mSwipeLayoutBluetooth;

    private MenuItem mMenuSettings;
    private MenuItem mMenuRefresh;
    private MenuItem mMenuHelp;
    private MenuItem mMenuCancel;
    private MenuItem mMenuAbout;
    private View mConnectingToDeviceContainer;
    private View mContentViewContainer;
    private TextView mTextViewConnectToDevice;
    private TextView mTextViewDesktopChooseDevice;
    private View mTextViewProblemSolverContainer;
    private TextView mTextViewProblemSolverText1;
    private TextView mTextViewProblemSolverText2;
    /**
     * Both adapters start with a null list; setSOPServerIdentifiers in the update methods replaces
     * it with each filtered result.
     */
    private ClientArrayAdapter mAdapterWiFi;
    private ClientArrayAdapter mAdapterBluetooth;

    private TextView mAccessoryNothingFound;
    private TextView mAccessoryPermissionMissing;
    private Button mAccessoryConnect;
    private Button mAccessoryRequestPermission;

    /**
     * Constant names must match the connection-mode string resource exactly, because onCreate
     * converts it with valueOf, which throws IllegalArgumentException on any other text.
     */
    private enum DesktopConnectionMode {
        Both, WiFi_Ethernet, Bluetooth
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SIGNificantLog.d(DEBUG_TAG, "SOPDesktopActivity, onCreate!");

        // Must run first: the rest of onCreate reads AppContext.mResources and
        // AppContext.mPreferences.
        AppContext.init(this);

        this.setContentView(R.layout.signonphone_desktop);

        // The device UUID is created only once the permissions handler reports it can be; the same
        // check repeats when request code 14 returns RESULT_OK.
        if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
            DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(this);
        }

        mTextViewWiFiNothingFound = (TextView) findViewById(R.id.textViewWiFiNothingFound);
        mTextViewBluetoothNothingFound = (TextView) findViewById(R.id.textViewBluetoothNothingFound);
        Button buttonSettings = (Button) findViewById(R.id.buttonNoWifi);
        // Opens the system WiFi settings so the user can join a network; the WLAN poll picks up
        // the change within five seconds.
        buttonSettings.setOnClickListener(v -> {
            Intent intentWifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intentWifiSettings);
        });
        mContainerNoWifi = findViewById(R.id.linearLayoutNoWifi);

        mTextViewWiFi = findViewById(R.id.textViewWifi);

        mListViewWiFi = findViewById(R.id.listViewWifi);
        mListViewWiFi.setOnItemClickListener(this);
        mListViewBluetooth = findViewById(R.id.listViewBluetooth);
        mListViewBluetooth.setOnItemClickListener(this);
        mListViewBluetooth.setOnItemLongClickListener(this);
        mSwipeLayoutWiFi = (SwipeRefreshLayout) findViewById(R.id.listViewWifiSwipeLayout);

        int progressViewColor = getResources().getColor(R.color.sop_default_button_bg);
        mSwipeLayoutWiFi.setColorSchemeColors(progressViewColor, progressViewColor, progressViewColor, progressViewColor);
        // Clearing the LAN list first keeps desktops that no longer answer from staying in the
        // list after the new search.
        mSwipeLayoutWiFi.setOnRefreshListener(() -> {
            // remove everything
            SOPLanCommunication.sharedInstance().removeAll();

            // load devices again
            loadWiFiDevices();
        });

        mSwipeLayoutBluetooth = (SwipeRefreshLayout) findViewById(R.id.listViewBluetoothSwipeLayout);
        mSwipeLayoutBluetooth.setColorSchemeColors(progressViewColor, progressViewColor, progressViewColor, progressViewColor);
        mSwipeLayoutBluetooth.setOnRefreshListener(() -> {
            // The Bluetooth pull-to-refresh checks coarse location only; without it the spinner is
            // stopped at once so it does not keep turning with no search behind it.
            if (PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                SOPBluetoothCommunication.sharedInstance().removeAll();

                // load devices again
                loadBluetoothDevices();
            } else {
                mSwipeLayoutBluetooth.setRefreshing(false);
            }
        });

        mConnectingToDeviceContainer = findViewById(R.id.sop_desktop_connecting_to_container);
        // The connecting overlay and the content view are swapped by
        // startUIRepresentationConnectingTo and stopUIRepresentationConnectingTo; the screen
        // starts in the list state.
        mConnectingToDeviceContainer.setVisibility(View.INVISIBLE);
        mContentViewContainer = findViewById(R.id.sop_desktop_content_view);
        mContentViewContainer.setVisibility(View.VISIBLE);
        mTextViewConnectToDevice = findViewById(R.id.sop_desktop_connecting_to_text_view);
        mTextViewDesktopChooseDevice = findViewById(R.id.textViewDesktopChooseDevice);
        mTextViewProblemSolverText1 = findViewById(R.id.sop_desktop_problemsolver_text1);
        mTextViewProblemSolverText2 = findViewById(R.id.sop_desktop_problemsolver_text2);
        mTextViewProblemSolverContainer = findViewById(R.id.sop_desktop_problemsolver_container);

        ProgressBar waitingProgressBar = findViewById(R.id.sop_desktop_connecting_to_text_progressbar);

        View dividerView = findViewById(R.id.sop_main_viewDivider);
        dividerView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.sop_default_seperator)));

        // hide containers, depending on the configured connection mode and location permission flags
        LinearLayout containerWiFiEthernet = (LinearLayout) findViewById(R.id.sop_desktop_wifi_ethernet_containerView);
        LinearLayout containerBluetooth = (LinearLayout) findViewById(R.id.sop_desktop_bluetooth_containerView);

        // The mode comes from a resource default, not from the user's preferences, so it stays
        // fixed for the build.
        DesktopConnectionMode connectionMode = DesktopConnectionMode.valueOf(AppContext.mResources.getString(R.string.pref_default_signonphone_desktop_connection_mode));

        // Checks run in order: WiFi_Ethernet mode hides Bluetooth; otherwise Bluetooth is hidden
        // when the location flag for this SDK is off; only then does Bluetooth mode hide WiFi.
        // Example: Bluetooth mode on SDK 30 with the fine-location flag off takes the second
        // branch, so Bluetooth is hidden and WiFi stays visible.
        if (connectionMode == DesktopConnectionMode.WiFi_Ethernet) {
            containerBluetooth.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        } else if (((Build.VERSION.SDK_INT <= 28) && !AppContext.mResources.getBoolean(R.bool.pref_default_activate_access_coarse_location_permission)) ||
                (Build.VERSION.SDK_INT >= 29 && !AppContext.mResources.getBoolean(R.bool.pref_default_activate_access_fine_location_permission))) {
            containerBluetooth.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        } else if (connectionMode == DesktopConnectionMode.Bluetooth) {
            containerWiFiEthernet.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final TextView toolbarTitleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // When Desktop is not the start view the screen was reached from another one, so the
            // home button is enabled for going back; as the start view it shows neither title nor
            // home.
            if (!getResources().getString(R.string.pref_default_signonphone_start_view).equals("Desktop")) {
                getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
                getSupportActionBar().setHomeButtonEnabled(true);
            } else {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
        }
        toolbar.setBackgroundColor(getResources().getColor(R.color.sop_default_button_bg));
        if (toolbarTitleView != null) {
            toolbarTitleView.setTextColor(getResources().getColor(R.color.sop_default_button_fg));
            toolbarTitleView.setText(R.string.signonphone_ActionBarTitleDesktop);
        }

        // Tinting the spinner is best effort; any exception is printed and setup continues with
        // the default colour.
        try {
            waitingProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.sop_default_sigbutton_bg), android.graphics.PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stored statically so DialogHandler can colour dialogs it builds for any activity.
        DialogHandler.sSOPPrimaryColor = getResources().getColor(R.color.sop_default_sigbutton_bg);

        // set the up navigation icon
        final Drawable upArrow = getResources().getDrawable(R.drawable.ic_action_arrow_left);
        // The arrow is tinted with the toolbar foreground colour so it matches the title text.
        if (upArrow != null) {
            upArrow.setColorFilter(getResources().getColor(R.color.sop_default_button_fg), PorterDuff.Mode.SRC_ATOP);
        }
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        View rootView = findViewById(R.id.sop_main_root);
        rootView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.sop_default_bg)));

        mAccessoryContainer = findViewById(R.id.sop_desktop_accessory_containerView);
        // onSharedPreferenceChanged updates this same visibility when the accessory signing
        // preference changes at runtime.
        if (mAccessoryContainer != null) {
            final boolean usbAndAccessorySigningEnabled = AccessoryService.supportsUSBAccessoryAndIsAccessorySigningEnabled(this);
            mAccessoryContainer.setVisibility(usbAndAccessorySigningEnabled ? View.VISIBLE : View.GONE);
        }

        mAccessoryNothingFound = findViewById(R.id.textViewAccessoryNothingFound);
        mAccessoryPermissionMissing = findViewById(R.id.textViewAccessoryPermissionMissing);
        mAccessoryConnect = findViewById(R.id.sop_desktop_accessory_start);
        mAccessoryRequestPermission = findViewById(R.id.sop_desktop_accessory_request);

        // The boolean picks the WiFi or Bluetooth layout in the adapter; the lists stay empty
        // until updateTableViews fills them.
        mAdapterWiFi = new ClientArrayAdapter(null, true);
        mListViewWiFi.setAdapter(mAdapterWiFi);
        mAdapterBluetooth = new ClientArrayAdapter(null, false);
        mListViewBluetooth.setAdapter(mAdapterBluetooth);

        // show permission dialog if necessary
        PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);

        // update location permissions
        if (connectionMode != DesktopConnectionMode.WiFi_Ethernet && PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(SOPDesktopActivity.this)) {
            if (Build.VERSION.SDK_INT <= 28) {
                // ask for coarse location permission
                PermissionsHandler.sharedInstance().requestCoarseLocationPermission(SOPDesktopActivity.this);
            } else if (Build.VERSION.SDK_INT == 29 || Build.VERSION.SDK_INT == 30) {
                // ask for fine location permission
                PermissionsHandler.sharedInstance().requestFineLocationPermission(SOPDesktopActivity.this);
            } else if (Build.VERSION.SDK_INT >= 31) {
                // ask for bluetooth permission
                PermissionsHandler.sharedInstance().requestBluetoothPermissions(PermissionsHandler.sharedInstance().isPermissionInManifest(Manifest.permission.ACCESS_FINE_LOCATION));
            }
        }

        // Registered with the shared preferences for the whole life of the instance; onDestroy
        // removes it.
        AppContext.mPreferences.registerOnSharedPreferenceChangeListener(this);

        // Handles an accessory passed in the launch intent; onNewIntent repeats this for later
        // intents.
        tryProcessAccessoryIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A static flag set elsewhere asks the whole flow to close: the start activity is
        // relaunched on a cleared task and this one finishes without loading devices.
        if (SOPeSAWActivity.sCloseApplication) {
            // go back to the start activity and close this one
            Intent startPageIntent = new Intent(getApplicationContext(), SOPStartActivity.class);
            startPageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startPageIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(startPageIntent);
            this.finish();
        } else {
            SIGNificantLog.d(DEBUG_TAG, "SOPDesktopActivity, onStart!");
            // Dialogs and the reconnect code in onResume go through AppContext.mCurrentActivity,
            // so it must point here before they run.
            AppContext.mCurrentActivity = this;

            final boolean usbAndAccessorySigningEnabled = AccessoryService.supportsUSBAccessoryAndIsAccessorySigningEnabled(this);
            SIGNificantLog.i(DEBUG_TAG, "Supporting accessory signing: " + usbAndAccessorySigningEnabled);
            // The setup listener is added before binding so accessory callbacks reach this
            // activity; onStop unbinds and removes it again.
            if (usbAndAccessorySigningEnabled) {
                // bind accessory service
                mAccessoryServiceConnection = new AccessoryServiceConnection();
                mAccessoryServiceConnection.addAccessorySetupListener(this);
                Intent intent = new Intent(this, AccessoryService.class);
                bindService(intent, mAccessoryServiceConnection, BIND_AUTO_CREATE);
            }

            // Menu items stay dimmed until a list update finds at least one device; on the first
            // start the items may not exist yet, and enableMenuButtons skips null ones.
            enableMenuButtons(false);

            // Starts both the Bluetooth and the WiFi search.
            loadLanDevices();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        SIGNificantLog.d(DEBUG_TAG, "SOPDesktopActivity, onResume!");

        // Lets the permissions handler react to permission changes made while the activity was in
        // the background.
        PermissionsHandler.sharedInstance().onResume(this);

        // The stop flags are cleared before the pollers start; otherwise the new threads would
        // exit at their first check.
        mStopCheckingForWlanName = false;
        mStopCheckingForBluetooth = false;
        mDoubleClick = false;
        // False skips the permission prompts, so resuming does not ask again each time; it still
        // searches when permission is already granted.
        loadBluetoothDevices(false);
        setWlanName();

        // Example: the user cancels a capture, RESULT_CANCELED sets
        // activityReturnedWithResultCancel, and the next resume skips the reconnect even with the
        // resource flag on.
        boolean isAutomaticReconnectPossible = !activityReturnedWithResultCancel && AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_desktop_reconnect_to_last_known_connection);

        if (isAutomaticReconnectPossible) {
            SOPServerIdentifier serverIdentifier = SOPFileHandler.getServerIdentifierFromFile();
            // With no saved identifier there is nothing to reconnect to, and no progress dialog is
            // shown.
            if (serverIdentifier == null) {
                return;
            }

            // open dialog with progress view
            Bundle dialogArgs = new Bundle();
            dialogArgs.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogSignOnPhone_tryDesktopReconnectTitle));
            dialogArgs.putString("progress_dialog_message", String.format(AppContext.mResources.getString(R.string.progressDialogSignOnPhone_tryDesktopReconnectMessage), serverIdentifier.getDisplayName()));
            dialogArgs.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
            dialogArgs.putBoolean("progress_dialog_cancelable", false);
            // Dialog 55 is built by DialogHandler through onCreateDialog from these arguments and
            // cannot be cancelled by the user.
            AppContext.mCurrentActivity.showDialog(55, dialogArgs);

            try {
                mServerIdentifier = serverIdentifier;

                // reconnect to the last known device
                mCommunication = SOPLanCommunication.sharedInstance();
                // Cleared so a failed reconnect does not keep the connecting screen up.
                mReconnectAllowed = false;
                mCommunication.connect(serverIdentifier);
            } catch (Exception e) {
                // On failure the identifier and the communication are dropped and a generic error
                // names the desktop that could not be reached.
                e.printStackTrace();
                mServerIdentifier = null;
                mCommunication.disconnect();
                mCommunication = null;

                Bundle args = new Bundle();
                args.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
                args.putString("MESSAGETEXT", String.format(AppContext.mResources.getString(R.string.error_SignOnPhone_tryDesktopReconnect), serverIdentifier.getDisplayName()));
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, args);
            } finally {
                // remove the progress dialog after a delay
                Handler handler = new Handler();
                handler.postDelayed(() -> AppContext.mCurrentActivity.runOnUiThread(() -> AppContext.mCurrentActivity.removeDialog(55)), 2500);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SIGNificantLog.d(DEBUG_TAG, "SOPDesktopActivity, onPause!");

        // Ends the WLAN poll and the Bluetooth loop at their next checks; both threads may still
        // finish one sleep first.
        mStopCheckingForWlanName = true;
        mStopCheckingForBluetooth = true;
        // Under the same lock the search thread takes, the loop state is released so the next
        // resume starts a fresh loop rather than a single search.
        synchronized (this) {
            mSearchingBluetoothDevices = false;
            mBluetoothSearchThread = null;
        }
        // Cleared so any connect still running cannot keep the connecting screen up while the
        // activity is paused.
        mReconnectAllowed = false;
        // Stops UDP, service discovery and Bluetooth discovery so no search runs while the screen
        // is not shown.
        SOPLanCommunication.sharedInstance().closeUdpConnection();
        SOPLanCommunication.sharedInstance().stopServiceDiscovery();
        SOPBluetoothCommunication.sharedInstance().stopDiscovery(false);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Mirrors the bind in onStart; the field is only set when accessory signing was enabled at
        // start.
        if (mAccessoryServiceConnection != null) {
            unbindService(mAccessoryServiceConnection);
            mAccessoryServiceConnection.removeAccessorySetupListener(this);
            mAccessoryServiceConnection = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SIGNificantLog.d(DEBUG_TAG, "SOPDesktopActivity, onDestroy!");

        // The preference listener registered in onCreate is removed with each instance.
        AppContext.mPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        // While a connection or sign task is pending, back cancels it; mStopGettingSignTask also
        // stops a startGetSignTask that arrives afterwards from sending its request.
        if (mGettingSignTask) {
            mGettingSignTask = false;
            mStopGettingSignTask = true;
            onCancelButtonClicked();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.signonphone_desktop, menu);

        final int menu_items_color = getResources().getColor(R.color.sop_default_button_fg);
        // The menu items are cached so other methods can hide, show, enable and dim them without
        // searching the menu again.
        for (int i = 0; i < menu.size(); i++) {
            int itemId = menu.getItem(i).getItemId();
            if (itemId == R.id.opt_prefs) {
                mMenuSettings = menu.getItem(i);
                // Each icon gets the toolbar foreground colour with SRC_ATOP, the same tint as the
                // up arrow.
                final Drawable drawable = getResources().getDrawable(R.drawable.ic_action_settings);
                if (drawable != null) {
                    drawable.setColorFilter(menu_items_color, PorterDuff.Mode.SRC_ATOP);
                }
                mMenuSettings.setIcon(drawable);
                mMenuSettings.setVisible(true);
            } else if (itemId == R.id.opt_refresh) {
                mMenuRefresh = menu.getItem(i);
                final Drawable drawable = getResources().getDrawable(R.drawable.ic_action_refresh);
                if (drawable != null) {
                    drawable.setColorFilter(menu_items_color, PorterDuff.Mode.SRC_ATOP);
                }
                mMenuRefresh.setIcon(drawable);
                mMenuRefresh.setVisible(true);
            } else if (itemId == R.id.opt_help) {
                mMenuHelp = menu.getItem(i);
                final Drawable drawable = getResources().getDrawable(R.drawable.ic_action_help);
                if (drawable != null) {
                    drawable.setColorFilter(menu_items_color, PorterDuff.Mode.SRC_ATOP);
                }
                mMenuHelp.setIcon(drawable);
                mMenuHelp.setVisible(true);
            } else if (itemId == R.id.opt_cancel) {
                mMenuCancel = menu.getItem(i);
                // Hidden until startUIRepresentationConnectingTo shows it for a running
                // connection.
                mMenuCancel.setVisible(false);
                // The cancel item uses an action view, which swallows normal item clicks; the
                // listener forwards the tap through performIdentifierAction so it reaches
                // onOptionsItemSelected.
                mMenuCancel.getActionView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        menu.performIdentifierAction(mMenuCancel.getItemId(), 0);
                    }
                });
            } else if (itemId == R.id.opt_about) {
                mMenuAbout = menu.getItem(i);
                final Drawable drawable = getResources().getDrawable(R.drawable.ic_action_about);
                if (drawable != null) {
                    drawable.setColorFilter(menu_items_color, PorterDuff.Mode.SRC_ATOP);
                }
                mMenuAbout.setIcon(drawable);
                mMenuAbout.setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.opt_prefs) {
            final Intent settingsIntent = new Intent(this, SOPSettingsActivity.class);
            startActivityForResult(settingsIntent, REQUESTCODE_SETTINGS);
        } else if (itemId == R.id.opt_refresh) {
            // Dropping the shared list before searching removes desktops that no longer answer.
            SOPLocalCommunication.sServerIdentifiers = null;
            loadLanDevices();
        } else if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.opt_help) {
            // Opens help only when no help dialog is visible, so repeated taps do not stack
            // copies.
            if (mDialog == null || !mDialog.isVisible()) {
                mDialog = GenericSimpleDialog.showGenericDialog(this, getSupportFragmentManager(), GenericSimpleDialog.DialogType.DIALOG_SIGNONPHONE_HELP_DESKTOP);
            }
        } else if (itemId == R.id.opt_cancel) {
            onCancelButtonClicked();
        } else if (itemId == R.id.opt_about) {
            final Intent aboutIntent = new Intent(AppContext.mCurrentActivity, AboutActivity.class);
            AppContext.mCurrentActivity.startActivity(aboutIntent);
        }

        // All items except home also reach the superclass handler, and its value is returned.
        return super.onOptionsItemSelected(item);
    }

    private void onCancelButtonClicked() {
        SIGNificantLog.d(DEBUG_TAG, "onCancelButtonClicked");

        // Cleared first, because stopUIRepresentationConnectingTo at the end restores the list
        // only while reconnect is not allowed.
        mReconnectAllowed = false;
        // Tells any connect attempt still running to stop before the connection is closed.
        mCommunication.mStopConnecting = true;
        mCommunication.disconnect();

        // A Bluetooth connection also has its socket closed, beyond the generic disconnect.
        if (mCommunication instanceof SOPBluetoothCommunication) {
            ((SOPBluetoothCommunication) mCommunication).closeBluetoothSocket();
        }

        stopUIRepresentationConnectingTo();
    }

    private void setFragmentManager() {
        // SOPErrorHandling needs this activity's fragment manager to show error dialogs once a
        // child activity has returned.
        SOPErrorHandling.sharedInstance().setFragmentManager(getSupportFragmentManager());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A child activity may have taken over these shared references, so this activity claims
        // them again and re-enables taps.
        AppContext.mCurrentActivity = this;
        mDoubleClick = false;

        setFragmentManager();

        if (requestCode == REQUESTCODE_SIGNATURE) {
            // Any cancel, including a failed capture, blocks the next automatic reconnect in
            // onResume.
            activityReturnedWithResultCancel = (resultCode == RESULT_CANCELED);

            // The disconnect runs on its own thread so closing the connection does not block the
            // UI thread.
            if (intent != null && intent.getBooleanExtra("intent_bundle_do_disconnect", false)) {
                Thread disconnectThread = new Thread(() -> {
                    mReconnectAllowed = false;
                    if (mCommunication != null) {
                        mCommunication.mStopConnecting = true;
                        mCommunication.disconnect();
                    }
                });
                disconnectThread.start();
            }
            // Restores the list screen, unless a reconnect is still allowed.
            stopUIRepresentationConnectingTo();
            // A cancel carrying both an error code and a message is reported; otherwise a
            // reconnect request picks the singleton again by the runtime type of the old
            // connection and connects.
            if (resultCode == RESULT_CANCELED && intent != null) {
                String errorCode = intent.getStringExtra("intent_error_code");
                String errorMessage = intent.getStringExtra("intent_error_message");

                if (errorCode != null && errorMessage != null) {
                    handleError(errorCode, errorMessage);
                } else if (intent.getBooleanExtra("intent_bundle_do_reconnect", false)) {
                    if (mCommunication != null) {
                        if (mCommunication instanceof SOPBluetoothCommunication) {
                            mCommunication = SOPBluetoothCommunication.sharedInstance();
                        } else if (mCommunication instanceof SOPLanCommunication) {
                            mCommunication = SOPLanCommunication.sharedInstance();
                        } else {
                            // Any other communication type, such as the accessory, is not
                            // reconnected here.
                            return;
                        }
                        onConnectClicked();
                    }
                }
            }
        } else if (requestCode == REQUESTCODE_SETTINGS) {
            // The flag is cleared before the reset so a later settings visit without changes does
            // not reset again.
            if (SOPSettingsActivity.sResetUI) {
                SOPSettingsActivity.sResetUI = false;
                resetSettings();
            }
        } else if (requestCode == REQUESTCODE_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                SOPBluetoothCommunication.sharedInstance().removeAll();
                loadBluetoothDevices();
            }
        } else if (requestCode == 14) {
            if (resultCode == RESULT_OK) {
                if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
                    DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(this);
                }
            }
        }

    }

    /**
     * Enabled icons use alpha 255 and disabled ones 130, so disabled items show dimmed; null items
     * are skipped because the menu may not be inflated yet.
     */
    private void enableMenuButtons(boolean enable) {
        if (mMenuSettings != null) {
            mMenuSettings.setEnabled(enable);
            if (enable)
                mMenuSettings.getIcon().setAlpha(255);
            else
                mMenuSettings.getIcon().setAlpha(130);
        }
        if (mMenuRefresh != null) {
            mMenuRefresh.setEnabled(enable);
            if (enable)
                mMenuRefresh.getIcon().setAlpha(255);
            else
                mMenuRefresh.getIcon().setAlpha(130);
        }
        if (mMenuHelp != null) {
            mMenuHelp.setEnabled(enable);
            if (enable)
                mMenuHelp.getIcon().setAlpha(255);
            else
                mMenuHelp.getIcon().setAlpha(130);
        }
        if (mMenuAbout != null) {
            mMenuAbout.setEnabled(enable);
            if (enable)
                mMenuAbout.getIcon().setAlpha(255);
            else
                mMenuAbout.getIcon().setAlpha(130);
        }
    }

    private void loadLanDevices() {
        // Bluetooth is searched first, with the permission prompts, then WiFi.
        loadBluetoothDevices();
        loadWiFiDevices();
    }

    private void loadWiFiDevices() {
        // List and empty text are hidden while the spinner shows; a later list update makes them
        // visible again.
        mListViewWiFi.setVisibility(View.INVISIBLE);
        mTextViewWiFiNothingFound.setVisibility(View.INVISIBLE);

        // Posted so the spinner starts after the layout has been measured.
        mSwipeLayoutWiFi.post(new Runnable() {
            @Override
            public void run() {
                mSwipeLayoutWiFi.setRefreshing(true);
            }
        });

        // findServers runs on a new thread each call, so it never blocks the UI thread.
        Thread findingTask = new Thread(new Runnable() {
            @Override
            public void run() {
                SOPLanCommunication.sharedInstance().findServers();
            }
        });
        findingTask.start();
    }

    private void requestFineLocationPermissionAndLoadWifiDevicesIfNotAlreadyAsked() {
        // Only the first request goes out; a DENIED_ALWAYS state only logs, and other states do
        // nothing here.
        if (PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PermissionState.NOT_ASKED) {
            try {
                // Any exception from the request is logged with the resource flag needed, and the
                // WiFi search in finally still runs.
                PermissionsHandler.sharedInstance().requestFineLocationPermission(AppContext.mContext, false);
            } catch (Exception sopFlagExc) {
                SIGNificantLog.e("The flag \"pref_default_activate_access_fine_location_permission\" in defaults.xml must be true, to ask for the permission.", null);
            } finally {
                loadWiFiDevices();
            }
        } else if (PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PermissionState.DENIED_ALWAYS) {
            SIGNificantLog.d("Permission access fine location is denied by the user. Therefore no new bluetooth devices can be found.", null);
        }
    }

    /**
     * Public entry that always asks for any missing permission first.
     */
    public void loadBluetoothDevices() {
        loadBluetoothDevices(true);
    }

    private void loadBluetoothDevices(boolean requestPermissionIfNeeded) {
        // onResume passes false so resuming does not prompt; user-started searches pass true.
        if (requestPermissionIfNeeded) {
            requestBluetoothPermissionsIfNecessary();
        }

        // check permissions
        if ((Build.VERSION.SDK_INT < 29 && PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) ||
                ((Build.VERSION.SDK_INT == 29 || Build.VERSION.SDK_INT == 30) && PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) ||
                (Build.VERSION.SDK_INT >= 31 && PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(this, Manifest.permission.BLUETOOTH_SCAN) && PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(this, Manifest.permission.BLUETOOTH_CONNECT))) {

            mListViewBluetooth.setVisibility(View.INVISIBLE);
            mTextViewBluetoothNothingFound.setVisibility(View.INVISIBLE);
            mSwipeLayoutBluetooth.post(() -> mSwipeLayoutBluetooth.setRefreshing(true));

            // Reset before the new search so the adapter does not show results from the last one.
            mAdapterBluetooth.mBluetoothDevicesFound = false;

            // search devices
            Thread findingTask = new Thread(() -> {
                // Only the first search thread loops, repeating every 5 seconds until onPause sets
                // mStopCheckingForBluetooth or releases the loop. Later calls made while mSearchingBluetoothDevices is
                // true run one search and end, so no second loop starts. onPause also clears
                // mSearchingBluetoothDevices, so the next resume starts a new loop.
                boolean startLoop;
                synchronized (SOPDesktopActivity.this) {
                    // Example: a refresh while the loop runs finds mSearchingBluetoothDevices
                    // true, so it searches once and ends; after onPause the flag is false and the
                    // next call takes the loop.
                    startLoop = !mSearchingBluetoothDevices;
                    if (startLoop) {
                        mSearchingBluetoothDevices = true;
                        mBluetoothSearchThread = Thread.currentThread();
                    }
                }
                if (!startLoop) {
                    searchBluetoothDevices();
                } else {
                    do {
                        searchBluetoothDevices();

                        try {
                            // The five second pause sets the search period; an interrupt is only
                            // printed and the loop check follows.
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (!mStopCheckingForBluetooth && mBluetoothSearchThread == Thread.currentThread());
                }
            });
            findingTask.start();

            // gui
            mAdapterBluetooth.mSearchButtonClicked = true;
        }

    }

    private void requestBluetoothPermissionsIfNecessary() {
        // request permissions if they were not asked before
        // check for location permissions
        if (Build.VERSION.SDK_INT == 29 || Build.VERSION.SDK_INT == 30) {
            if (!PermissionsHandler.sharedInstance().isPermissionInManifest(Manifest.permission.ACCESS_FINE_LOCATION)) {
                SIGNificantLog.e("Permission access fine location is missing. Therefore no bluetooth devices can be found.", null);
                return;
            }
            requestFineLocationPermissionAndLoadWifiDevicesIfNotAlreadyAsked();
        }

        // From SDK 31 both Bluetooth permissions must be declared; the request goes out if either
        // of them has not been asked yet.
        if (Build.VERSION.SDK_INT >= 31) {
            if (!PermissionsHandler.sharedInstance().isPermissionInManifest(Manifest.permission.BLUETOOTH_SCAN)) {
                SIGNificantLog.e("BLUETOOTH_SCAN permission is missing.", null);
                return;
            }

            if (!PermissionsHandler.sharedInstance().isPermissionInManifest(Manifest.permission.BLUETOOTH_CONNECT)) {
                SIGNificantLog.e("BLUETOOTH_CONNECT permission is missing.", null);
                return;
            }

            if (PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.BLUETOOTH_SCAN) == PermissionState.NOT_ASKED ||
                    PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.BLUETOOTH_CONNECT) == PermissionState.NOT_ASKED) {

                PermissionsHandler.sharedInstance().requestBluetoothPermissions(PermissionsHandler.sharedInstance().isPermissionInManifest(Manifest.permission.ACCESS_FINE_LOCATION));
            }
        }
    }

    private void searchBluetoothDevices() {
        // Finds servers only after searchAvailableDevices returns true.
        if (SOPBluetoothCommunication.sharedInstance().searchAvailableDevices()) {
            SOPBluetoothCommunication.sharedInstance().findServers();
        }
    }

    public void updateTableViews(boolean getSignTaskNoDevice) {
        // Read once into a local, so a later swap of the static list does not change this pass.
        final List<SOPServerIdentifier> serverIdentifiers = SOPLocalCommunication.sServerIdentifiers;

        if (mListViewWiFi != null) {
            // If a list view lost its adapter, a new one is set through the current activity's UI
            // thread.
            if (mListViewWiFi.getAdapter() == null) {
                AppContext.mCurrentActivity.runOnUiThread(() -> mListViewWiFi.setAdapter(new ClientArrayAdapter(true)));
            }
        }

        if (mListViewBluetooth != null) {
            if (mListViewBluetooth.getAdapter() == null) {
                AppContext.mCurrentActivity.runOnUiThread(() -> mListViewBluetooth.setAdapter(new ClientArrayAdapter(false)));
            }
        }

        final List<SOPServerIdentifier> filteredServerIdentifiersWLAN = new ArrayList<>();
        final List<SOPServerIdentifier> filteredServerIdentifiersBluetooth = new ArrayList<>();

        // Example: WLAN A, BluetoothPaired B and NotDefined C give a WiFi list of A and a
        // Bluetooth list of B and C; types not named in the switch are dropped, and a null source
        // gives two empty lists.
        if (serverIdentifiers != null) {
            for (int i = 0; i < serverIdentifiers.size(); i++) {
                switch (serverIdentifiers.get(i).getType()) {
                    case BluetoothFound:
                    case BluetoothPaired:
                    case NotDefined:
                        filteredServerIdentifiersBluetooth.add(serverIdentifiers.get(i));
                        break;
                    case WLAN:
                        filteredServerIdentifiersWLAN.add(serverIdentifiers.get(i));
                        break;
                }
            }
        }

        // Both updates post to the UI thread, so this method may run on any thread.
        updateTableViewBluetooth(filteredServerIdentifiersBluetooth, getSignTaskNoDevice);
        updateTableViewWiFi(filteredServerIdentifiersWLAN, getSignTaskNoDevice);
    }

    private void updateTableViewWiFi(final List<SOPServerIdentifier> filteredServerIdentifiers, final boolean getSignTaskNoDevice) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdapterWiFi != null) {
                    // The adapter is refreshed even when WiFi is off, so its rows stay current for
                    // when the network returns.
                    mAdapterWiFi.setSOPServerIdentifiers(filteredServerIdentifiers);
                    mAdapterWiFi.notifyDataSetChanged();
                }

                // Without a network the no-WiFi panel from the WLAN poll stays in place and the
                // spinner is not changed here.
                if (!mWiFiEnabled) {
                    // no wifi enabled
                    return;
                }

                // An empty list stops the spinner and shows the nothing-found text only when
                // getSignTaskNoDevice is true; otherwise the spinner keeps turning, waiting for
                // more results.
                if (filteredServerIdentifiers.size() == 0) {
                    if (getSignTaskNoDevice) {
                        if (mSwipeLayoutWiFi != null) {
                            mSwipeLayoutWiFi.post(() -> mSwipeLayoutWiFi.setRefreshing(false));
                        }
                        if (mTextViewWiFiNothingFound != null) {
                            mTextViewWiFiNothingFound.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // The first non-empty result enables the menu items that onStart dimmed.
                    enableMenuButtons(true);

                    if (mTextViewWiFiNothingFound != null) {
                        mTextViewWiFiNothingFound.setVisibility(View.INVISIBLE);
                    }
                    if (mListViewWiFi != null) {
                        mListViewWiFi.setVisibility(View.VISIBLE);
                    }
                    if (mSwipeLayoutWiFi != null) {
                        mSwipeLayoutWiFi.post(() -> mSwipeLayoutWiFi.setRefreshing(false));
                    }
                }
            }
        });
    }

    private void updateTableViewBluetooth(final List<SOPServerIdentifier> filteredServerIdentifiers, final boolean getSignTaskNoDevice) {
        runOnUiThread(() -> {
            if (mAdapterBluetooth != null) {
                mAdapterBluetooth.setSOPServerIdentifiers(filteredServerIdentifiers);
                mAdapterBluetooth.notifyDataSetChanged();
            }

            // An empty Bluetooth list with getSignTaskNoDevice stops the spinner but keeps the
            // nothing-found text hidden and the list visible.
            if (filteredServerIdentifiers.size() == 0) {
                if (getSignTaskNoDevice) {
                    if (mSwipeLayoutBluetooth != null) {
                        mSwipeLayoutBluetooth.post(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeLayoutBluetooth.setRefreshing(false);
                            }
                        });
                    }
                    if (mTextViewBluetoothNothingFound != null) {
                        mTextViewBluetoothNothingFound.setVisibility(View.INVISIBLE);
                    }
                    if (mListViewBluetooth != null) {
                        mListViewBluetooth.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Any Bluetooth result enables the menu, like a WiFi result.
                enableMenuButtons(true);

                if (mTextViewBluetoothNothingFound != null) {
                    mTextViewBluetoothNothingFound.setVisibility(View.INVISIBLE);
                }
                if (mListViewBluetooth != null) {
                    mListViewBluetooth.setVisibility(View.VISIBLE);
                }
                if (mSwipeLayoutBluetooth != null) {
                    mSwipeLayoutBluetooth.post(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeLayoutBluetooth.setRefreshing(false);
                        }
                    });
                }
            }

        });
    }

    public void onConnectClicked() {
        SIGNificantLog.d(DEBUG_TAG, "Connect button clicked");

        // The identifier comes from the file that onItemClick writes, not from mServerIdentifier,
        // so the file must be saved before this runs.
        SOPServerIdentifier serverIdentifier = SOPFileHandler.getServerIdentifierFromFile();

        if (serverIdentifier != null) {
            // Set before the signing check; if it fails, handleError clears mReconnectAllowed and
            // restores the list.
            mReconnectAllowed = true;
            mGettingSignTask = true;
            mStopGettingSignTask = false;

            if (!isAllowedToSign()) {
                return;
            }

            startUIRepresentationConnectingTo(serverIdentifier.getDisplayName());
            // Cleared so a stop left by an earlier cancel does not abort this attempt.
            mCommunication.mStopConnecting = false;
            mCommunication.connect(serverIdentifier);
        }
    }

    /**
     * This sets the pen mode preference for the device. It refuses to sign when there is no pen,
     * fingers are not allowed and no Renreria pen is enabled in the preferences. It also refuses when
     * the SDK listener returns true from onDeviceNotAllowedToSign, so true there means "not
     * allowed".
     */
    private boolean isAllowedToSign() {
        // Example: a device without a pen and with finger signing allowed stores pen mode false
        // and passes this check; with finger signing not allowed it stores true and fails below
        // unless the pen preference is on.
        if (!PenDeviceDetector.isDeviceWithPen()) {
            SharedPreferences.Editor editor = AppContext.mPreferences.edit();
            if (AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign)) {
                editor.putBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), false);
            } else {
                editor.putBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), true);
            }
            editor.apply();
        }

        // A pen device with finger signing off is forced into pen mode.
        if (PenDeviceDetector.isDeviceWithPen() && !AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign)) {
            SharedPreferences.Editor editor = AppContext.mPreferences.edit();
            editor.putBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), true);
            editor.apply();
        }

        if (!PenDeviceDetector.isDeviceWithPen() && !AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign) && !PenDeviceDetector.isRenreriaPenEnabledInPrefs()) {
            SIGNificantLog.d("captureSignature, finger allowed to sign = false");
            handleError("Finger is not allowed to sign", AppContext.mResources.getString(R.string.dialog_message_finger_is_not_allowed_to_sign));
            return false;
        }

        if (SdkEventListenerWrapper.sharedInstance().onDeviceNotAllowedToSign()) {
            SIGNificantLog.d("captureSignature, isDeviceAllowedToSign = false");
            handleError("Device is not allowed to sign", AppContext.mResources.getString(R.string.dialog_message_device_is_not_allowed_to_sign));
            return false;
        }

        return true;
    }

    private void startUIRepresentationConnectingTo(String name) {
        // Runs on the UI thread, so callers on worker threads may use it too.
        runOnUiThread(() -> {
            if (mMenuSettings != null) {
                mMenuSettings.setVisible(false);
            }
            if (mMenuHelp != null) {
                mMenuHelp.setVisible(false);
            }
            if (mMenuRefresh != null) {
                mMenuRefresh.setVisible(false);
            }
            if (mMenuAbout != null) {
                mMenuAbout.setVisible(false);
            }
            if (mMenuCancel != null) {
                mMenuCancel.setVisible(true);
            }
            if (mMenuCancel != null) {
                mMenuCancel.setEnabled(true);
            }
            // Dims the hidden items as well, so they come back disabled until
            // stopUIRepresentationConnectingTo enables them.
            enableMenuButtons(false);
            if (mTextViewConnectToDevice != null) {
                mTextViewConnectToDevice.setText(getString(R.string.signonphone_TextViewConnectingToClient, name));
            }
            if (mContentViewContainer != null) {
                mContentViewContainer.setVisibility(View.INVISIBLE);
            }
            if (mTextViewDesktopChooseDevice != null) {
                mTextViewDesktopChooseDevice.setVisibility(View.INVISIBLE);
            }
            if (mConnectingToDeviceContainer != null) {
                mConnectingToDeviceContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    public void stopUIRepresentationConnectingTo() {
        // While a reconnect is still allowed nothing changes, so a retry keeps the connecting
        // screen; otherwise the pending-task and tap guards are cleared along with the view.
        if (!mReconnectAllowed) {
            mGettingSignTask = false;
            mDoubleClick = false;

            runOnUiThread(() -> {
                if (mMenuSettings != null) {
                    mMenuSettings.setVisible(true);
                }
                if (mMenuHelp != null) {
                    mMenuHelp.setVisible(true);
                }
                if (mMenuRefresh != null) {
                    mMenuRefresh.setVisible(true);
                }
                if (mMenuAbout != null) {
                    mMenuAbout.setVisible(true);
                }
                if (mMenuCancel != null) {
                    mMenuCancel.setVisible(false);
                }
                enableMenuButtons(true);
                if (mContentViewContainer != null) {
                    mContentViewContainer.setVisibility(View.VISIBLE);
                }
                if (mTextViewDesktopChooseDevice != null) {
                    mTextViewDesktopChooseDevice.setVisibility(View.VISIBLE);
                }
                if (mConnectingToDeviceContainer != null) {
                    mConnectingToDeviceContainer.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    private void resetSettings() {
        // When Desktop is not the start view the start activity is flagged to reset and this one
        // returns RESULT_OK; as the start view the defaults are restored here.
        if (!AppContext.mResources.getString(R.string.pref_default_signonphone_start_view).equals("Desktop")) {
            SOPStartActivity.sReset = true;
            SIGNificantLog.d(DEBUG_TAG, "resetSettings");
            setResult(RESULT_OK);
            this.finish();
        } else {
            SOPSettingsActivity.resetToDefaultSettings();

            // Deleting the saved identifier also stops onResume from reconnecting to the old
            // desktop.
            SOPFileHandler.removeServiceIdentifierFile();

            enableMenuButtons(false);
            loadLanDevices();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
        // Only paired Bluetooth rows offer an action; other rows and the WiFi list do nothing, but
        // the long click is still consumed.
        if (adapter == mListViewBluetooth) {
            SOPServerIdentifier serverIdentifier = mAdapterBluetooth.mServerIdentifiers.get(position);

            if (serverIdentifier.getType() == SOPServerIdentifier.ServerIdentifierType.BluetoothPaired) {
                Bundle args = new Bundle();
                args.putParcelable(LASTCONFIG_unpair_device, serverIdentifier);
                // Removing the dialog first makes the activity build it again with these arguments
                // instead of reusing one cached for another device.
                removeDialog(103);
                showDialog(103, args);
            }
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // A tap is ignored while a connection started by an earlier tap is still pending.
        if (mDoubleClick == false) {
            mDoubleClick = true;

            // Discovery is stopped before connecting so searching does not run alongside the
            // connection.
            SOPLanCommunication.sharedInstance().closeUdpConnection();
            SOPLanCommunication.sharedInstance().stopServiceDiscovery();
            SOPBluetoothCommunication.sharedInstance().stopDiscovery(false);

            dismissProblemSolver();

            // A position that no longer fits the adapter's list throws IndexOutOfBoundsException,
            // which only releases the tap guard.
            try {
                if (adapter == mListViewWiFi) {
                    mServerIdentifier = mAdapterWiFi.mServerIdentifiers.get(position);
                    // The identifier is saved before onConnectClicked, which reads it back from
                    // the file.
                    SOPFileHandler.saveServiceIdentifierToFile(mServerIdentifier);
                    SOPFileHandler.removeCustomFile();
                    mCommunication = SOPLanCommunication.sharedInstance();
                    onConnectClicked();
                } else if (adapter == mListViewBluetooth) {
                    SOPServerIdentifier serverIdentifier = mAdapterBluetooth.mServerIdentifiers.get(position);

                    // The enable-Bluetooth header row asks the system to turn Bluetooth on; the
                    // guard stays set until onActivityResult clears it.
                    if (serverIdentifier.mHeaderType == SOPServerIdentifier.HeaderType.StartBluetooth) {
                        // start bluetooth
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        AppContext.mCurrentActivity.startActivityForResult(intent, REQUESTCODE_ENABLE_BT);
                    } else {
                        // A found but unpaired device gets a pairing request and no connection, so
                        // the guard is released at once.
                        if (serverIdentifier.getType() == SOPServerIdentifier.ServerIdentifierType.BluetoothFound) {
                            // try to pair
                            SOPBluetoothCommunication.sharedInstance().sendPairRequest(serverIdentifier);
                            mDoubleClick = false;
                        } else if (serverIdentifier.getType() != SOPServerIdentifier.ServerIdentifierType.NotDefined) {
                            // device already paired
                            mServerIdentifier = serverIdentifier;
                            SOPFileHandler.saveServiceIdentifierToFile(serverIdentifier);
                            SOPFileHandler.removeCustomFile();
                            mCommunication = SOPBluetoothCommunication.sharedInstance();
                            onConnectClicked();
                        } else {
                            mDoubleClick = false;
                        }
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                mDoubleClick = false;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // All numbered dialogs, such as 55 and 103, are built and prepared by DialogHandler.
        return (DialogHandler.getInstance().onCreateDialog(id, args));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        DialogHandler.getInstance().onPrepareDialog(id, dialog, args);
    }

    public void startGetSignTask() {
        // Cleared first, so from here the back button no longer cancels the connection.
        mGettingSignTask = false;

        // A back press during connecting sets the stop flag, and no sign task is requested.
        if (!mStopGettingSignTask) {
            String deviceInfo = DeviceUuidFactory.getEmailAndDeviceIdAsString(SOPDesktopActivity.this);
            String deviceIP = IpAddressUtils.getDeviceIPAddress();
            final String jsonForServer = SOPJsonBuilder.getSignTaskWithToken_V1(null, "", deviceInfo, deviceIP, true);

            Thread getSignTaskThread = new Thread(() -> {
                // Only socket-based communications can fetch a sign task; for any other type the
                // thread ends without a UI change.
                if (mCommunication != null && mCommunication instanceof SOPSocketCommunication) {
                    final GetSignTaskResult getSignTaskResult = ((SOPSocketCommunication) mCommunication).getSignTask(jsonForServer);
                    AppContext.mCurrentActivity.runOnUiThread(() -> {
                        // Cancel is disabled while the result is handled; a null result connects
                        // again from the saved identifier.
                        if (getSignTaskResult != null) {
                            if (mMenuCancel != null) {
                                mMenuCancel.setEnabled(false);
                            }

                            handleGetSignTaskResult(getSignTaskResult);
                        } else {
                            onConnectClicked(); // retry
                        }
                    });
                }
            });
            getSignTaskThread.start();
        }
    }

    private void handleGetSignTaskResult(GetSignTaskResult result) {
        SIGNificantLog.d("SignOnPhoneOnline", "handleGetSignTaskAsyncTaskResult");

        // A successful result is routed by task state, and only Active opens the capture; states
        // not listed fall to the default case and change nothing.
        if (result.isSuccess()) {
            switch (result.getTaskState()) {
                case Active:
                    // start signature capturing
                    captureSignature(result);
                    break;
                case Deleted:
                    // error
                    handleError(getString(R.string.signonphone_dialog_title_token_error), getString(R.string.signonphone_dialog_text_token_does_not_exist, ""));
                    break;
                case InactiveAccepted:
                    // error
                    handleError(getString(R.string.signonphone_dialog_title_information), getString(R.string.signonphone_dialog_text_inactive_accepted, ""));
                    break;
                case InactiveRejected:
                    // error
                    handleError(getString(R.string.signonphone_dialog_title_information), getString(R.string.signonphone_dialog_text_inactive_rejected, ""));
                    break;
                case InactiveUndefined:
                    // error
                    handleError(getString(R.string.signonphone_dialog_title_information), getString(R.string.signonphone_dialog_text_inactive_undefined, ""));
                    break;
                default:
                    break;
            }
        } else {
            // general error
            handleError(result.getErrorCode(), result.getErrorMessage());
        }
    }

    private void captureSignature(GetSignTaskResult result) {
        // start signature capture
        Intent captureSignatureIntent = new Intent(this, SOPCaptureSignature.class);

        // checks if the task has a description
        captureSignatureIntent.putExtra("has_description", result.hasDescription());

        // puts the server identifier
        captureSignatureIntent.putExtra("server_identifier", (Parcelable) mServerIdentifier);

        // puts signature positioning
        captureSignatureIntent.putExtra("SigPositioning", SigPositioningType.withinfield);

        // Description tasks carry the background image, binding XML, certificate, texts, licence
        // flag and creation ticks; without a description only the three extras above are sent and
        // the SDK listener is told of the connection.
        if (result.hasDescription()) {
            // puts the background image, the signing area and the task data
            captureSignatureIntent.putExtra("background_image_bytes", FileHandler.generateSignOnPhoneSigViewBackgroundImage(mServerIdentifier.getDisplayName(), Base64.decode(result.getSigningBackgroundImage())));
            // The area list holds x, y, width and height; example 100, 200, 300, 50 gives left
            // 100, top 200, right 400 and bottom 250.
            captureSignatureIntent.putExtra("signrectDoc_left", result.getSigningAreaInPixelsFromUpperLeft().get(0));
            captureSignatureIntent.putExtra("signrectDoc_top", result.getSigningAreaInPixelsFromUpperLeft().get(1));
            captureSignatureIntent.putExtra("signrectDoc_right", result.getSigningAreaInPixelsFromUpperLeft().get(0) + result.getSigningAreaInPixelsFromUpperLeft().get(2));
            captureSignatureIntent.putExtra("signrectDoc_bottom", result.getSigningAreaInPixelsFromUpperLeft().get(1) + result.getSigningAreaInPixelsFromUpperLeft().get(3));
            captureSignatureIntent.putExtra("binding_xml", result.getBindingXml());
            captureSignatureIntent.putExtra("bio_encryp_certificat", result.getBiometricEncryptionCertificate());
            captureSignatureIntent.putExtra("texts", result.getTexts());
            captureSignatureIntent.putExtra("islicensed", result.isLicensed());
            captureSignatureIntent.putExtra("creation_ticks", result.getCreationTicks());
        } else {
            // notifies about connection to client
            SdkEventListenerWrapper.sharedInstance().onConnectedToClient();
        }

        SIGNificantLog.i(DEBUG_TAG, "captureSignature: IsLicensed = " + result.isLicensed());

        startActivityForResult(captureSignatureIntent, REQUESTCODE_SIGNATURE);
    }

    private void captureAccessorySignature(UsbAccessory accessory) {
        // Without accessory permission nothing happens; tryProcessAccessoryIntent asks for it in
        // that case.
        if (AccessoryService.accessoryHasPermission(this, accessory)) {
            mCommunication = SOPAccessoryCommunication.sharedInstance();

            // start signature capturing
            Intent captureSignatureIntent = new Intent(this, SOPCaptureAccessorySignature.class);
            // The identifier is built from the accessory, so onActivityResult treats it like any
            // other signature result.
            captureSignatureIntent.putExtra("server_identifier", (Parcelable) new SOPServerIdentifier(accessory));
            startActivityForResult(captureSignatureIntent, REQUESTCODE_SIGNATURE);
        }
    }

    private void handleError(String errorCode, String errorMessage) {
        // After the error is shown, reconnect is blocked and connecting is stopped, so
        // stopUIRepresentationConnectingTo can restore the list.
        SOPErrorHandling.sharedInstance().handleError(this, errorCode, errorMessage, "");
        mReconnectAllowed = false;
        if (mCommunication != null) {
            mCommunication.mStopConnecting = true;
        }
        stopUIRepresentationConnectingTo();
        // Re-enabled because startGetSignTask disables cancel when a result arrives.
        if (mMenuCancel != null) {
            mMenuCancel.setEnabled(true);
        }
    }

    public void closeSignatureViewIfOpened() {
        // Only re-enables the cancel item, on the UI thread.
        runOnUiThread(() -> {
            if (mMenuCancel != null) {
                mMenuCancel.setEnabled(true);
            }
        });
    }

    public void stopSearchingDevices() {
        runOnUiThread(() -> {
            // Clears the flag set when a Bluetooth search started and redraws the rows.
            mAdapterBluetooth.mSearchButtonClicked = false;
            mAdapterBluetooth.notifyDataSetChanged();
        });
    }

    public void showProblemSolver(boolean showForWiFi) {
        // The WiFi or Bluetooth hints are shown in the same container; onItemClick hides it again.
        runOnUiThread(() -> {
            if (showForWiFi) {
                mTextViewProblemSolverText1.setText(getString(R.string.signonphone_ProblemSolver_WiFi_Text1));
                mTextViewProblemSolverText2.setText(getString(R.string.signonphone_ProblemSolver_WiFi_Text2));
            } else {
                mTextViewProblemSolverText1.setText(getString(R.string.signonphone_ProblemSolver_BT_Text1));
                mTextViewProblemSolverText2.setText(getString(R.string.signonphone_ProblemSolver_BT_Text2));
            }
            mTextViewProblemSolverContainer.setVisibility(View.VISIBLE);
        });
    }

    private void dismissProblemSolver() {
        runOnUiThread(() -> mTextViewProblemSolverContainer.setVisibility(View.GONE));
    }

    @SuppressWarnings("deprecation")
    private void setWlanName() {
        // Checks hotspot state, SSID, WiFi and Ethernet every five seconds and sets both the WiFi
        // header and mWiFiEnabled.
        Thread checkForWlanNameThread = new Thread(() -> {
            // This poll repeats every 5 seconds until onPause sets mStopCheckingForWlanName or a
            // newer poll replaces it.
            // onResume clears the flag and calls setWlanName again, so each resume starts a fresh
            // polling thread.
            while (!mStopCheckingForWlanName && mWlanNameThread == Thread.currentThread()) {
                String wifiName = null;
                boolean personalHotspotEnabled = false;

                // The manager is fetched on each pass; when it is null the SSID stays null and the
                // hotspot check is skipped.
                final WifiManager wifiManager = (WifiManager) AppContext.mContext.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    wifiName = connectionInfo.getSSID();
                }

                int apState = 0;
                if (wifiManager != null) {
                    try {
                        // The hotspot state comes from a method found by reflection; if it is
                        // missing or fails, apState stays 0 and no hotspot is assumed.
                        final Method method = wifiManager.getClass().getDeclaredMethod("getWifiApState");
                        method.setAccessible(true);
                        apState = (Integer) method.invoke(wifiManager);
                        // Values above 10 lose 10 before the compare; example: 13 becomes 3, which
                        // counts as an active hotspot below.
                        if (apState > 10) {
                            apState = apState - 10;
                        }
                    } catch (Exception e) {
                        SIGNificantLog.d(DEBUG_TAG, "setWlanName: Cannot get information if Hotspot is enabled", e);
                    }
                }

                if (apState == 3) {
                    personalHotspotEnabled = true;
                }

                final boolean personalHotspotEnabledFinal = personalHotspotEnabled;
                final String wifiNameFinal = wifiName;

                // Sources are tried in order: hotspot, a real SSID, a WiFi connection found by
                // Network, Ethernet, and otherwise the no-WiFi panel.
                runOnUiThread(() -> {
                    if (personalHotspotEnabledFinal) {
                        mWiFiEnabled = true;
                        final StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(getString(R.string.signonphone_TextViewWiFi));
                        stringBuilder.append(" (");
                        stringBuilder.append(getString(R.string.signonphone_PersonalHotspot));
                        stringBuilder.append(")");
                        mTextViewWiFi.setText(stringBuilder.toString());
                    } else if (wifiNameFinal != null && !wifiNameFinal.equals("<unknown ssid>") && !wifiNameFinal.equals("0x")) {
                        mWiFiEnabled = true;
                        final StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(getString(R.string.signonphone_TextViewWiFi));
                        stringBuilder.append(" (");
                        stringBuilder.append(wifiNameFinal.replaceAll("\"", ""));
                        stringBuilder.append(")");
                        mTextViewWiFi.setText(stringBuilder.toString());
                    } else if (Network.isWifiConnected()) {
                        mWiFiEnabled = true;
                        String name = Network.getWifiName();
                        String defaultValue = getString(R.string.signonphone_TextViewWiFi);
                        // A null name leaves the plain WiFi label without a network name.
                        if (name != null) {
                            final StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(getString(R.string.signonphone_TextViewWiFi));
                            stringBuilder.append(" (");
                            stringBuilder.append(name);
                            stringBuilder.append(")");
                            defaultValue = stringBuilder.toString();
                        }
                        mTextViewWiFi.setText(defaultValue);
                    } else if (Network.currentlyUsesEthernet()) {
                        mWiFiEnabled = true;
                        final StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(getString(R.string.signonphone_TextViewEthernet));
                        stringBuilder.append(" (");
                        stringBuilder.append(getString(R.string.signonphone_EthernetConnections));
                        stringBuilder.append(")");
                        mTextViewWiFi.setText(stringBuilder.toString());
                    } else {
                        // With no network the WiFi list and spinner are removed and the settings
                        // panel is shown.
                        mWiFiEnabled = false;
                        mTextViewWiFi.setText(getString(R.string.signonphone_TextViewWiFi));
                        mContainerNoWifi.setVisibility(View.VISIBLE);

                        mSwipeLayoutWiFi.setRefreshing(false);
                        mSwipeLayoutWiFi.setVisibility(View.GONE);
                        mListViewWiFi.setVisibility(View.GONE);
                        mTextViewWiFiNothingFound.setVisibility(View.INVISIBLE);
                    }

                    // Any network source brings the list back and hides the no-WiFi panel, undoing
                    // an earlier else branch.
                    if (mWiFiEnabled) {
                        mContainerNoWifi.setVisibility(View.INVISIBLE);

                        mSwipeLayoutWiFi.setVisibility(View.VISIBLE);
                        mListViewWiFi.setVisibility(View.VISIBLE);
                    }
                });

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        // Stored before start, so the new thread passes its ownership check on the first loop and
        // any older poller fails its next one.
        mWlanNameThread = checkForWlanNameThread;
        checkForWlanNameThread.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SIGNificantLog.d("SOPDesktopActivity: onRequestPermissionsResult");

        // Forwards results to the permissions handler, which tracks the state the search methods
        // read.
        PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        SIGNificantLog.d(DEBUG_TAG, "SOPDesktopActivity, onNewIntent!");
        AppContext.mCurrentActivity = this;

        super.onNewIntent(intent);
        // setIntent makes getIntent in tryProcessAccessoryIntent return this new intent rather
        // than the launch intent.
        setIntent(intent);

        // The false argument sets how the shared prompt behaves when shown again for a new intent,
        // unlike the true used in onCreate.
        PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, false);

        tryProcessAccessoryIntent();
    }

    private void tryProcessAccessoryIntent() {
        final Intent intent = getIntent();
        // Accessory handling waits until all required permissions are granted; an intent without
        // the extra does nothing.
        if (intent != null && PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(this)) {
            UsbAccessory grantedAccessory = null;
            if (intent.hasExtra(BUNDLE_ATTACHED_ACCESSORY)) {
                grantedAccessory = getIntent().getParcelableExtra(BUNDLE_ATTACHED_ACCESSORY);
            }

            // check for usb accessory permission
            if (grantedAccessory != null) {
                // With permission the capture opens at once; otherwise the system request is made.
                if (AccessoryService.accessoryHasPermission(this, grantedAccessory)) {
                    // open capture signature
                    captureAccessorySignature(grantedAccessory);
                } else {
                    AccessoryService.requestAccessoryPermission(this, grantedAccessory);
                }
            }
        }
    }

    @Override
    public void onAccessoryAttached(UsbAccessory accessory, boolean permissionAlreadyGranted) {
        // Only the empty text is hidden here; the buttons follow in onAccessoryPermissionGranted.
        if (mAccessoryNothingFound != null) {
            mAccessoryNothingFound.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAccessoryPermissionGranted(final UsbAccessory accessory, final boolean permissionAlreadyGranted) {
        if (mAccessoryConnect != null) {
            // With permission the connect button is shown and the request button hidden; without
            // it the reverse, and the missing-permission text shows.
            mAccessoryConnect.setVisibility(permissionAlreadyGranted ? View.VISIBLE : View.GONE);
            mAccessoryConnect.setEnabled(permissionAlreadyGranted);
            // The listener holds this accessory, so the button opens capture for the device that
            // was attached last.
            mAccessoryConnect.setOnClickListener(v -> captureAccessorySignature(accessory));
        }

        if (mAccessoryRequestPermission != null) {
            mAccessoryRequestPermission.setVisibility(!permissionAlreadyGranted ? View.VISIBLE : View.GONE);
            mAccessoryRequestPermission.setEnabled(!permissionAlreadyGranted);
            mAccessoryRequestPermission.setOnClickListener(v -> {
                if (!permissionAlreadyGranted) {
                    AccessoryService.requestAccessoryPermission(this, accessory);
                }
            });
        }

        if (mAccessoryPermissionMissing != null) {
            mAccessoryPermissionMissing.setVisibility(permissionAlreadyGranted ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onAccessoryDetached(UsbAccessory accessory) {
        handleAccessoryDetached();
    }

    private void handleAccessoryDetached() {
        // Hides both buttons and the missing-permission text and shows the nothing-found text, the
        // state with no accessory.
        if (mAccessoryConnect != null) {
            mAccessoryConnect.setVisibility(View.GONE);
            mAccessoryConnect.setEnabled(false);
        }

        if (mAccessoryRequestPermission != null) {
            mAccessoryRequestPermission.setVisibility(View.GONE);
            mAccessoryRequestPermission.setEnabled(false);
        }

        if (mAccessoryPermissionMissing != null) {
            mAccessoryPermissionMissing.setVisibility(View.GONE);
        }

        if (mAccessoryNothingFound != null) {
            mAccessoryNothingFound.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the accessory signing key matters; a null or empty key is skipped before the
        // compare.
        if (!TextUtils.isEmpty(key) && key.equals(getString(R.string.pref_key_enable_accessorysigning))) {
            // update accessory state
            final boolean usbAndAccessorySigningEnabled = AccessoryService.supportsUSBAccessoryAndIsAccessorySigningEnabled(this);

            if (mAccessoryContainer != null) {
                mAccessoryContainer.setVisibility(usbAndAccessorySigningEnabled ? View.VISIBLE : View.GONE);
            }

            // When signing is turned on the accessory area starts in the detached state until the
            // service reports a device.
            if (usbAndAccessorySigningEnabled) {
                handleAccessoryDetached();
            }
        }
    }
}
