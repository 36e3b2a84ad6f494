package com.evberel.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evberel.accessory.AccessoryBroadcastReceiver;
import com.evberel.accessory.AccessoryService;
import com.evberel.handler.DialogHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.ISOPActivityStart;
import com.evberel.signonphone.SOPErrorHandling;
import com.evberel.signonphone.SOPFileHandler;

/**
 * Launcher of the SignOnPhone app. After the permission dialog it opens the start view that
 * pref_default_signonphone_start_view names: "Desktop" (SOPDesktopActivity as root), "Web"
 * (SOPOnlineActivity as root), or else this choice screen with desktop, online, settings and
 * About. A USB accessory that starts the app is handed on to the desktop screen.
 */
public class SOPStartActivity extends AppCompatActivity implements ISOPActivityStart {

    public static final String DEBUG_TAG = "SOPStartActivity";

    private static final int REQUESTCODE_DESKTOP = 1;
    private static final int REQUESTCODE_SETTINGS = 2;

    /**
     * Set by SOPDesktopActivity when the user reset the settings there. The reset is done here once
     * the desktop screen has returned.
     */
    public static boolean sReset = false;

    /**
     * The accessory whose attachment started this activity; it is handed on to the desktop screen.
     */
    private UsbAccessory mAttachedAccessory;

    private View mRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SIGNificantLog.d(DEBUG_TAG, "SOPStartActivity, onCreate!");

        AppContext.init(this);

        if (SOPeSAWActivity.sCloseApplication) {
            finish();
            return;
        }

        setContentView(R.layout.signonphone_start);

        if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
            new DeviceUuidFactory(this);
        }

        final int buttonBg = getResources().getColor(R.color.sop_default_button_bg);
        final int buttonFg = getResources().getColor(R.color.sop_default_button_fg);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // This is the root screen: no title and no up button.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        toolbar.setBackgroundColor(buttonBg);
        final TextView toolbarTitleView = toolbar.findViewById(R.id.toolbar_title);
        if (toolbarTitleView != null) {
            toolbarTitleView.setTextColor(buttonFg);
            toolbarTitleView.setText(R.string.signonphone_ActionBarTitleStart);
        }
        DialogHandler.sSOPPrimaryColor = getResources().getColor(R.color.sop_default_sigbutton_bg);

        mRootView = findViewById(R.id.sop_start_root);
        mRootView.setBackgroundColor(getResources().getColor(R.color.sop_default_bg));
        // The choices are shown only when the start view asks for them (see startCorrectActivity).
        mRootView.setVisibility(View.INVISIBLE);

        setUpButton(R.id.sop_start_button_desktop, buttonBg, buttonFg, v -> startDesktop(false));
        setUpButton(R.id.sop_start_button_online, buttonBg, buttonFg,
                v -> startActivity(new Intent(this, SOPServiceProviderActivity.class)));
        setUpButton(R.id.sop_start_button_settings, buttonBg, buttonFg,
                v -> startActivityForResult(new Intent(this, SOPSettingsActivity.class), REQUESTCODE_SETTINGS));
        setUpButton(R.id.sop_start_button_about, buttonBg, buttonFg,
                v -> startActivity(new Intent(this, AboutActivity.class)));

        handleAccessoryIntent(getIntent());

        // When accessory signing is switched on, the service runs in the foreground as it does
        // after switching it on in the settings.
        if (AccessoryService.supportsUSBAccessoryAndIsAccessorySigningEnabled(getApplicationContext())) {
            Intent serviceIntent = new Intent(getApplicationContext(), AccessoryService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getApplicationContext().startForegroundService(serviceIntent);
            } else {
                getApplicationContext().startService(serviceIntent);
            }
        }

        PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);
        // Without the dialog nothing calls startCorrectActivity, so it is called here. With the
        // dialog, its OK button calls it.
        if (savedInstanceState == null && PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(this)) {
            startCorrectActivity(false, false);
        } else if (savedInstanceState != null) {
            mRootView.setVisibility(View.VISIBLE);
        }
    }

    private void setUpButton(int id, int bg, int fg, View.OnClickListener listener) {
        Button button = findViewById(id);
        if (button != null) {
            button.getBackground().setColorFilter(bg, PorterDuff.Mode.SRC_ATOP);
            button.setTextColor(fg);
            button.setOnClickListener(listener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppContext.mCurrentActivity = this;
        SOPErrorHandling.sharedInstance().setFragmentManager(getSupportFragmentManager());
    }

    @Override
    protected void onResume() {
        super.onResume();

        PermissionsHandler.sharedInstance().onResume(this);

        // Another screen asked to close the app.
        if (SOPeSAWActivity.sCloseApplication) {
            finish();
            return;
        }

        if (sReset) {
            resetSettings();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        AppContext.mCurrentActivity = this;

        if (handleAccessoryIntent(intent) && PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(this)) {
            startCorrectActivity(false, false);
        }
    }

    /**
     * An attached accessory starts the app with USB_ACCESSORY_ATTACHED, which only activities
     * receive. It is passed on as the workaround broadcast, so a running AccessoryService sees it,
     * and kept for the desktop screen.
     *
     * @return true if the intent carried an attached accessory
     */
    private boolean handleAccessoryIntent(Intent intent) {
        if (intent == null || !UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intent.getAction())) {
            return false;
        }
        UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
        if (accessory == null) {
            return false;
        }
        SIGNificantLog.i(DEBUG_TAG, "Started by attached accessory: " + accessory);

        Intent attachedIntent = new Intent(AccessoryBroadcastReceiver.ACTION_USB_ACCESSORY_ATTACHED_WORKAROUND);
        attachedIntent.setPackage(getPackageName());
        attachedIntent.putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
        sendBroadcast(attachedIntent);

        mAttachedAccessory = AccessoryService.supportsUSBAccessoryAndIsAccessorySigningEnabled(getApplicationContext()) ? accessory : null;
        return mAttachedAccessory != null;
    }

    /**
     * Opens the start view. Called with the permission dialog's OK button, or directly when no
     * dialog was needed. Always returns true.
     */
    @Override
    public boolean startCorrectActivity(boolean isRoaming, boolean showToastMessage) {
        final String startView = getString(R.string.pref_default_signonphone_start_view);

        if (startView.equals("Desktop")) {
            // the desktop screen is the root
            startDesktop(true);
        } else if (startView.equals("Web")) {
            // the online screen is the root
            startActivity(new Intent(this, SOPOnlineActivity.class));
            finish();
        } else {
            mRootView.setVisibility(View.VISIBLE);
            if (mAttachedAccessory != null) {
                startDesktop(false);
            }
        }
        return true;
    }

    /**
     * @param asRoot true if the desktop screen replaces this one, false if it returns here
     */
    private void startDesktop(boolean asRoot) {
        Intent desktopIntent = new Intent(this, SOPDesktopActivity.class);
        if (mAttachedAccessory != null) {
            desktopIntent.putExtra(SOPDesktopActivity.BUNDLE_ATTACHED_ACCESSORY, mAttachedAccessory);
            mAttachedAccessory = null;
        }

        if (asRoot) {
            startActivity(desktopIntent);
            finish();
        } else {
            startActivityForResult(desktopIntent, REQUESTCODE_DESKTOP);
        }
    }

    /**
     * Resets the settings to their defaults and forgets the last desktop and customer; the choices
     * are shown again.
     */
    private void resetSettings() {
        SIGNificantLog.d(DEBUG_TAG, "resetSettings");
        sReset = false;
        SOPSettingsActivity.resetToDefaultSettings();
        SOPFileHandler.removeServiceIdentifierFile();
        SOPFileHandler.removeCustomFile();
        mRootView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        AppContext.mCurrentActivity = this;

        if (requestCode == REQUESTCODE_SETTINGS) {
            if (SOPSettingsActivity.sResetUI) {
                SOPSettingsActivity.sResetUI = false;
                resetSettings();
            }
        } else if (requestCode == 14) {
            if (resultCode == RESULT_OK && PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(this)) {
                new DeviceUuidFactory(this);
            }
        }
        // REQUESTCODE_DESKTOP: a reset asked for by the desktop screen (sReset) runs in onResume.
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SIGNificantLog.d("SOPStartActivity: onRequestPermissionsResult");

        PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return DialogHandler.getInstance().onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        DialogHandler.getInstance().onPrepareDialog(id, dialog, args);
    }
}
