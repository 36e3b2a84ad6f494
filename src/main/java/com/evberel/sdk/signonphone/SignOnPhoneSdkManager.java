/*
 * Singleton facade that lets a host app start a signature capture session, either from explicit
 * arguments or from a URI carried by an intent, and that relays signature lifecycle events to one
 * listener the host sets. Both launch paths check two permissions, each switched on by a boolean
 * resource. When every required permission is granted, the path initialises AppContext with the
 * activity and hands the token, server URL and colors to SOPOnlineCommunication; otherwise it
 * starts SOPPermissionActivity for a result with the same values as extras. The manager implements
 * SignOnPhoneEventListener itself and forwards each callback to the host listener, with fixed
 * defaults when none is set.
 */
package com.evberel.sdk.signonphone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.evberel.handler.IssueReportHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.CheckString;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.ui.SOPCaptureSignature;
import com.evberel.ui.SOPPermissionActivity;

import java.io.File;

import javax.net.ssl.TrustManager;

/**
 * Implementing the listener interface lets this one object receive the SDK's signature events and
 * pass each to the host's listener, logging it first.
 */
public class SignOnPhoneSdkManager implements SignOnPhoneEventListener {

    private static final String DEBUG_TAG = "SignOnPhoneSDKManager";

    /**
     * Created on the first call to sharedInstance() and returned by every later call.
     */
    private static SignOnPhoneSdkManager mSharedInstance = null;

    /**
     * Target for forwarded callbacks; while null, each callback below only logs and returns its
     * default.
     */
    public SignOnPhoneEventListener mSignOnPhoneEventListener = null;

    /**
     * Private so that instances come only from sharedInstance().
     */
    private SignOnPhoneSdkManager() {
    }

    public static SignOnPhoneSdkManager sharedInstance() {
        if(mSharedInstance == null) {
            mSharedInstance = new SignOnPhoneSdkManager();
        }

        return mSharedInstance;
    }

    /**
     * Set the event listener for signature view events.
     *
     * @param eventListener
     *     The event listener.
     */
    public void setSignOnPhoneEventListener(SignOnPhoneEventListener eventListener) {
        // Registering the manager as its own listener is ignored, because every forwarding
        // callback would then call itself again without end.
        if(eventListener != this) {
            mSignOnPhoneEventListener = eventListener;
        }
    }

    public void setCustomTrustManager(TrustManager trustManagers) {
        // Only passes the trust manager on to the SdkManager singleton; this class keeps no copy.
        SdkManager.sharedInstance().setCustomTrustManager(trustManagers);
    }

    /**
     * Send an issue report.
     */
    public void sendIssueReport() {
        SIGNificantLog.d(DEBUG_TAG, "sendIssueReport called");
        // The report itself is built and sent by IssueReportHandler; this method only logs the
        // call.
        IssueReportHandler.sendSignOnPhoneIssueReportIntent();
    }

    /**
     * Get the app version.
     *
     * @return the app version
     */
    public static String getAppVersion() {
        SIGNificantLog.d(DEBUG_TAG, "getAppVersion called");
        return AppContext.getAppVersionWithGitHash();
    }

    /**
     * Open a signature view to let the user capture the signature.
     *
     * @param activity
     *     {@link Activity} to create {@link SOPPermissionActivity}
     * @param token
     *     The token
     * @param serverUrl
     *     The URL of the server
     * @param foregroundColor
     *     The foreground color
     * @param backgroundColor
     *     The background color
     * @param activityRequestCode
     *     The activity request code. Used to identify the result in onActivityResult().
     *
     * @throws Exception
     *     if the activity or the server URL is null
     */
    public void openSignatureView(Activity activity, String token, String serverUrl, int foregroundColor,
        int backgroundColor, int activityRequestCode) throws Exception {
        SIGNificantLog.d(DEBUG_TAG, "openSignatureView called, token: " + token +
            ", serverUrl: " + serverUrl + ", foregroundColoer: " + foregroundColor + ", backgroundColor: " +
            backgroundColor + ", activityRequestCode: " + activityRequestCode);

        // Precondition: activity and serverUrl must be non-null, or a plain Exception is thrown. A
        // null token is not checked and is passed on unchanged.
        if(activity == null || serverUrl == null) {
            throw new Exception("SignOnPhoneSdkManager->openSignatureView: Not all method parameters have been set!");
        }

        // Check permissions
        boolean isGetAccountsPermissionRequired = activity.getResources().getBoolean(R.bool.pref_default_activate_get_accounts_permission);
        // Each resource flag decides whether a permission matters at all; when a flag is false,
        // that permission counts as granted even if the user denied it.
        boolean isPhoneStatePermissionRequired = activity.getResources().getBoolean(R.bool.pref_default_activate_read_phone_state_permission);

        boolean isGetAccountsPermissionGranted = false;
        boolean isPhoneStatePermissionGranted = false;

        // Granted unless the permission is both required and not held. For example, required true
        // and check denied gives false, while required false gives true whatever the check would
        // return.
        if((isGetAccountsPermissionRequired && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)) {
            isGetAccountsPermissionGranted = false;
        } else {
            isGetAccountsPermissionGranted = true;
        }

        if((isPhoneStatePermissionRequired && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
            isPhoneStatePermissionGranted = false;
        } else {
            isPhoneStatePermissionGranted = true;
        }

        // Both permissions must be satisfied to skip the permission screen; a single missing one
        // sends the user there.
        if(isGetAccountsPermissionGranted && isPhoneStatePermissionGranted) {
            // AppContext is initialised with this activity before the online communication starts;
            // the permission branch does not call it here.
            AppContext.init(activity);
            // start online communication
            SOPOnlineCommunication.sharedInstance().startCaptureSignatureFromSDK(token, serverUrl, foregroundColor, backgroundColor, activityRequestCode);
        } else {
            // create intent
            Intent permissionIntent = new Intent(activity, SOPPermissionActivity.class);
            // These extras carry the whole request to SOPPermissionActivity; note that the URL
            // goes under "server_url", while the other keys match the parameter names.
            permissionIntent.putExtra("token", token);
            permissionIntent.putExtra("activityRequestCode", activityRequestCode);
            permissionIntent.putExtra("backgroundColor", backgroundColor);
            permissionIntent.putExtra("foregroundColor", foregroundColor);
            permissionIntent.putExtra("server_url", serverUrl);
            // The host's request code is used both as an extra and as the startActivityForResult
            // code, so the host sees the same value in onActivityResult().
            activity.startActivityForResult(permissionIntent, activityRequestCode);
        }
    }

    /**
     * Open a signature view to let the user capture the signature.
     *
     * @param activity
     *      {@link Activity} for request permission, for start {@link SOPPermissionActivity}
     * @param intent
     *     The received intent from triggered URI.
     * @param foregroundColor
     *     The foreground color of the control's view
     * @param backgroundColor
     *     The background color of the control's view
     */
    public void openSignatureViewFromIntent(Activity activity, Intent intent, int foregroundColor,
        int backgroundColor) throws Exception {
        SIGNificantLog.d(DEBUG_TAG, "openSignatureViewFromIntent called, foregroundColoer: " +
            foregroundColor + ", backgroundColor: " + backgroundColor);

        // Unlike the explicit overload, missing arguments here are only logged and the call
        // returns without throwing.
        if(activity == null || intent == null) {
            SIGNificantLog.e("SignOnPhoneSdkManager->openSignatureViewFromIntent: Not all parameters have been " +
                    "set!", null);
            return;
        }

        // check if the intent contains the necessary information
        if(intent.getAction() == null || intent.getAction().equals(Intent.ACTION_MAIN)) {
            return;
        }

        Uri intentUri = intent.getData();

        // With no data URI the method does nothing at all.
        if(intentUri != null) {
            String appScheme = intentUri.getScheme();
            // The scheme must exist, but its value is not compared against anything.
            if(appScheme == null) {
                return;
            }

            String protocol = intentUri.getQueryParameter("protocol");
            String server = intentUri.getQueryParameter("server");
            String port = intentUri.getQueryParameter("port");
            String path = intentUri.getQueryParameter("path");
            String token = intentUri.getQueryParameter("token");

            // Protocol and server are required; a value of only whitespace counts as missing.
            // Port, path and token are optional.
            if(protocol == null || protocol.trim().length() == 0 || server == null || server.trim().length() == 0) {
                SIGNificantLog.e("SignOnPhoneSdkManager->openSignatureViewFromIntent: " +
                        "Not all parameters are set in the intent: protocol: " + protocol + " server: " + server, null);
                return;
            }

            // A missing path becomes empty so the string building below never sees null.
            if(path == null) {
                path = "";
            }

            String baseUrl = protocol + "://" + server;
            if(port != null && port.length() > 0) {
                baseUrl += ":" + port;
            }

            baseUrl += CheckString.addSlash2Path(path);
            // Every URL built from an intent ends with this fixed service endpoint.
            String serverUrl = baseUrl + "/JobProcessingService.asmx";

            // Check permissions
            boolean isGetAccountsPermissionRequired = activity.getResources().getBoolean(R.bool.pref_default_activate_get_accounts_permission);
            boolean isPhoneStatePermissionRequired = activity.getResources().getBoolean(R.bool.pref_default_activate_read_phone_state_permission);

            boolean isGetAccountsPermissionGranted = false;
            boolean isPhoneStatePermissionGranted = false;

            if((isGetAccountsPermissionRequired && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)) {
                isGetAccountsPermissionGranted = false;
            } else {
                isGetAccountsPermissionGranted = true;
            }

            if((isPhoneStatePermissionRequired && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
                isPhoneStatePermissionGranted = false;
            } else {
                isPhoneStatePermissionGranted = true;
            }

            if(isGetAccountsPermissionGranted && isPhoneStatePermissionGranted) {
                AppContext.init(activity);
                // start online communication
                SIGNificantLog.d("Significant", "startCaptureSignatureFromSDK: " + serverUrl);
                // The intent path has no request code of its own, so 0 is used here and for the
                // permission screen below.
                SOPOnlineCommunication.sharedInstance().startCaptureSignatureFromSDK(token, serverUrl, foregroundColor, backgroundColor, 0);
            } else {
                // create intent
                Intent permissionIntent = new Intent(activity, SOPPermissionActivity.class);
                permissionIntent.putExtra("token", token);
                permissionIntent.putExtra("activityRequestCode", 0);
                permissionIntent.putExtra("backgroundColor", backgroundColor);
                permissionIntent.putExtra("foregroundColor", foregroundColor);
                permissionIntent.putExtra("server_url", serverUrl);
                activity.startActivityForResult(permissionIntent, 0);
            }
        }
    }

    /**
     * Open a signature view to let the user capture the signature.
     *
     * @param activity
     *      {@link Activity} for request permission, for start {@link SOPPermissionActivity}
     * @param intent
     *     The received intent from triggered URI.
     */
    public void openSignatureViewFromIntent(Activity activity, Intent intent) {
        SIGNificantLog.d(DEBUG_TAG, "openSignatureViewFromIntent called");

        // Integer.MIN_VALUE marks a color as not supplied. A URI color that parses to exactly that
        // int (0x80000000, "#80000000") is treated the same way and replaced by the default.
        int foregroundColor = Integer.MIN_VALUE;
        int backgroundColor = Integer.MIN_VALUE;

        if(intent != null) {
            Uri intentUri = intent.getData();
            if (intentUri != null) {
                try {
                // The "sc" value becomes the foreground color and "fc" the background color. A
                // missing "#" is added, so "ff0000" is parsed as "#ff0000".
                String schemeColorString = intentUri.getQueryParameter("sc");
                if (schemeColorString != null && schemeColorString.trim().length() != 0) {
                    if (!schemeColorString.startsWith("#"))
                        schemeColorString = "#" + schemeColorString;

                    // Color.parseColor throws IllegalArgumentException for text it cannot read.
                    // The catch below then stops all parsing, but a color that was already parsed
                    // keeps its value.
                    foregroundColor = Color.parseColor(schemeColorString);
                }

                String fontColorString = intentUri.getQueryParameter("fc");
                if (fontColorString != null && fontColorString.trim().length() != 0) {
                    if (!fontColorString.startsWith("#"))
                        fontColorString = "#" + fontColorString;

                    backgroundColor = Color.parseColor(fontColorString);
                }

                String penWidthString = intentUri.getQueryParameter("pw"); // pen width
                if (penWidthString != null && penWidthString.trim().length() != 0) {
                    // A non-numeric "pw" throws NumberFormatException, which is an
                    // IllegalArgumentException, so it lands in the same catch block as a bad
                    // color.
                    int penWidth = Integer.parseInt(penWidthString);
                }

                String penColor = intentUri.getQueryParameter("pc");
                if (penColor != null && penColor.trim().length() != 0) {
                    if (!penColor.startsWith("#"))
                        penColor = "#" + penColor;

                    int optionalSignatureColor = Color.parseColor(penColor);
                }
                } catch (IllegalArgumentException ex) {
                    // After a parse failure the method still opens the view. Any color not yet set
                    // falls back to the resource defaults below.
                    SIGNificantLog.e("SignOnPhoneSdkManager->openSignatureViewFromIntent: Invalid parameter in the intent: " + ex.getMessage(), ex);
                }
            }
        }

        // set the default values if nothing is set yet
        if(foregroundColor == Integer.MIN_VALUE) {
            // Defaults come from the toolbar color resources and are read through the application
            // context.
            foregroundColor = ContextCompat.getColor(activity.getApplicationContext(), R.color.esaw_default_toolbar_fg);
        }

        if(backgroundColor == Integer.MIN_VALUE) {
            backgroundColor = ContextCompat.getColor(activity.getApplicationContext(), R.color.esaw_default_toolbar_bg);
        }

        // open the signature view
        try {
            // Checked exceptions from the four-argument overload are caught and logged here, which
            // is why this overload declares none.
            openSignatureViewFromIntent(activity, intent, foregroundColor, backgroundColor);
        } catch(Exception exx) {
            SIGNificantLog.e("SignOnPhoneSdkManager->openSignatureViewFromIntent: Could not open the signature view: " + exx.getMessage(), exx);
        }
    }

    /**
     * Close the signature view if it is currently shown.
     */
    public void closeSignatureView() {
        // Only acts when the activity AppContext records as current is the capture screen. In any
        // other case the call is a silent no-op.
        if(AppContext.mCurrentActivity != null && AppContext.mCurrentActivity instanceof SOPCaptureSignature) {
            SIGNificantLog.d(DEBUG_TAG, "closeSignatureView called");
            ((SOPCaptureSignature) AppContext.mCurrentActivity).onDisconnectClicked();
        }
    }

    /**
     * Get all screens stored in the .kiosk file.
     *
     * @param kioskFile
     *     The file for the kiosk advertisement mode.
     *
     * @return true if screens are read otherwise false.
     */
    public boolean getAdvertisementScreensFromFile(File kioskFile) {
        SIGNificantLog.d(DEBUG_TAG, "getAdvertisementScreensFromFile called, kioskFile: " + kioskFile);
        // The boolean result is the handler's own: true when screens were read from the file.
        return KioskAdvertisementHandler.getAdvertisementScreensFromFile(kioskFile);
    }

    /**
     * Start the advertisement mode activity.
     *
     * @throws ArgumentNullException
     */
    public void startAdvertisementModeActivity() throws ArgumentNullException {
        SIGNificantLog.d(DEBUG_TAG, "startAdvertisementModeActivity called");
        // An ArgumentNullException raised by the handler propagates unchanged to the caller.
        KioskAdvertisementHandler.startAdvertisementModeActivity();
    }

    /**
     * Start the advertisement mode dialog.
     *
     * @throws ArgumentNullException
     */
    public void startAdvertisementModeDialog() throws ArgumentNullException {
        SIGNificantLog.d(DEBUG_TAG, "startAdvertisementModeDialog called");
        // Like the activity variant, it only delegates, and any ArgumentNullException reaches the
        // caller.
        KioskAdvertisementHandler.startAdvertisementModeDialog();
    }

    /**
     * End the advertisement mode activity.
     */
    public void endAdvertisementModeActivity() {
        SIGNificantLog.d(DEBUG_TAG, "endAdvertisementModeActivity called");
        // Ending is delegated to the handler, with no check here that the mode was started.
        KioskAdvertisementHandler.endAdvertisementModeActivity();
    }

    /**
     * End the advertisement mode dialog.
     */
    public void endAdvertisementModeDialog() {
        SIGNificantLog.d(DEBUG_TAG, "endAdvertisementModeDialog called");
        // Same pattern for the dialog variant: log, then delegate to the handler.
        KioskAdvertisementHandler.endAdvertisementModeDialog();
    }

    @Override
    public boolean onSignatureViewFailedWithResult(String errorMessage) {
        SIGNificantLog.d("SignOnPhoneSdkManager onSignatureViewFailedWithResult: errorMessage = " + errorMessage);
        // With no listener set, the failure result defaults to true; otherwise the listener's
        // answer is returned as is.
        boolean acceptOnMissingListener = true;

        if(mSignOnPhoneEventListener == null) {
            acceptOnMissingListener = true;
        } else {
            acceptOnMissingListener = mSignOnPhoneEventListener.onSignatureViewFailedWithResult(errorMessage);
        }
        return acceptOnMissingListener;
    }

    @Override
    public void onSignatureViewWillClose() {
        SIGNificantLog.d("SignOnPhoneSdkManager onSignatureViewWillClose");

        if(mSignOnPhoneEventListener != null) {
            // Forwarded only when a listener is set; without one the event is just logged.
            mSignOnPhoneEventListener.onSignatureViewWillClose();
        }
    }

    @Override
    public void onSignatureAccepted(String token) {
        SIGNificantLog.d("SignOnPhoneSdkManager onSignatureAccepted: token = " + token);

        if(mSignOnPhoneEventListener != null) {
            // The token passed in goes to the listener unchanged.
            mSignOnPhoneEventListener.onSignatureAccepted(token);
        }
    }

    @Override
    public void onSignatureTaskWillBeDisplayed(String token) {
        SIGNificantLog.d("SignOnPhoneSdkManager onSignatureTaskWillBeDisplayed: token = " + token);

        if(mSignOnPhoneEventListener != null) {
            // As with the other events, nothing besides the log happens when no listener is set.
            mSignOnPhoneEventListener.onSignatureTaskWillBeDisplayed(token);
        }
    }

    @Override
    public void onConnectedToClient() {
        SIGNificantLog.d("SignOnPhoneSdkManager onConnectedToClient");
        // Forwarded only when a listener is present.
        if(mSignOnPhoneEventListener != null) {
            mSignOnPhoneEventListener.onConnectedToClient();
        }
    }

    @Override
    public void onSignatureCancelled(String token) {
        SIGNificantLog.d("SignOnPhoneSdkManager onSignatureCancelled: token = " + token);
        // The token of the cancelled task is passed to the listener as received.
        if(mSignOnPhoneEventListener != null) {
            mSignOnPhoneEventListener.onSignatureCancelled(token);
        }
    }

    @Override
    public boolean onDeviceNotAllowedToSign() {
        SIGNificantLog.d("SignOnPhoneSdkManager onDeviceNotAllowedToSign");
        // Defaults to false when no listener is set, which is the opposite default from
        // onSignatureViewFailedWithResult.
        boolean bRetValue = false;

        if(mSignOnPhoneEventListener != null) {
            bRetValue = mSignOnPhoneEventListener.onDeviceNotAllowedToSign();
        }

        return bRetValue;
    }

    @Override
    public String getAdditionalDeviceInformation() {
        SIGNificantLog.d("SignOnPhoneSdkManager getAdditionalDeviceInformation");
        // Returns null when no listener is set; otherwise it returns whatever string the listener
        // supplies, which may also be null.
        String sRetValue = null;

        if(mSignOnPhoneEventListener != null) {
            sRetValue = mSignOnPhoneEventListener.getAdditionalDeviceInformation();
        }

        return sRetValue;
    }
}
