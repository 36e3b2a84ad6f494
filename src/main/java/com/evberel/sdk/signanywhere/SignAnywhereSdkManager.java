package com.evberel.sdk.signanywhere;

import android.net.Uri;

import com.evberel.handler.IssueReportHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.sdk.SdkManager;
import com.evberel.ui.SOPCaptureSignature;
import com.evberel.ui.SOPeSAWActivity;

import java.io.File;

import javax.net.ssl.TrustManager;

/**
 * Singleton that forwards SignAnywhere callbacks to the host app's listener. When none is set, the
 * callbacks that return a value fall back to fixed defaults instead.
 */
public class SignAnywhereSdkManager implements SignAnywhereEventListener {
    private static final String DEBUG_TAG = "SignAnywhereSDKManager";

    private static SignAnywhereSdkManager mSharedInstance;

    /**
     * Private constructor to prevent instantiation
     */
    private SignAnywhereSdkManager() { }

    /**
     * @return Instance of the SDKManager
     */
    public static SignAnywhereSdkManager sharedInstance() {
        // Created on first call; every later call returns the same instance.
        if (mSharedInstance == null) {
            mSharedInstance = new SignAnywhereSdkManager();
        }
        return mSharedInstance;
    }

    public SignAnywhereEventListener mSignAnywhereEventListener = null;

    /**
     * Method to set the callback methods object for SignAnywhere related purposes.
     *
     * @param eventListener the object which using this SDK and wish to get these callbacks
     */
    public void setSignAnywhereEventListener(SignAnywhereEventListener eventListener) {
        // Registering the manager itself is ignored, since each callback forwards to this field
        // and would then call itself without end. Passing null clears the listener.
        if (eventListener != this)
            mSignAnywhereEventListener = eventListener;
    }

    /**
     * Overwrites the default trustmanager and sets the current trust manager for
     * secure connections.
     * @param trustManager custom trust manager provided
     */
    public void setCustomTrustManager(final TrustManager trustManager) {
        // Stored in the shared SdkManager, so this also replaces a trust manager set through
        // EnrollSdkManager.
        SdkManager.sharedInstance().setCustomTrustManager(trustManager);
    }

    /**
     * Opens an activity to send an issue report.
     */
    public void sendIssueReport() {
        SIGNificantLog.d(DEBUG_TAG, "sendIssueReport called");
        IssueReportHandler.sendSignOnPhoneIssueReportIntent();
    }

    /**
     * Returns the app version (including the last git commit hash).
     *
     * @return a String with the app's version and the last git commit hash.
     */
    public static String getAppVersion() {
        SIGNificantLog.d(DEBUG_TAG, "getAppVersion called");
        return AppContext.getAppVersionWithGitHash();
    }

    /**
     * Opens a workstep from a Uri.
     * @param couldBeUri Uri of the workstep
     * @throws ArgumentNullException If Uri is null
     */
    public void openWorkstepFromUri(Uri couldBeUri) throws ArgumentNullException {
        SIGNificantLog.d(DEBUG_TAG, "openWorkstepFromUri called, uri: " + couldBeUri);
        // Null is rejected before the activity check, so it throws even when no workstep screen is
        // open.
        if (couldBeUri == null) {
            throw new ArgumentNullException("Cannot load empty uri!");
        }

        // Only acts when the current activity is SOPeSAWActivity. Otherwise the Uri is dropped
        // without an error.
        if (AppContext.mCurrentActivity instanceof SOPeSAWActivity) {
            ((SOPeSAWActivity) AppContext.mCurrentActivity).openWorkstepFromUri(couldBeUri);
        }
    }

    /**
     * Closes the currently open signature screen.
     */
    public void closeSignatureView(){
        // Nothing happens, and nothing is logged, unless the signature screen is the current
        // activity.
        if(AppContext.mCurrentActivity != null &&
                AppContext.mCurrentActivity instanceof SOPCaptureSignature)
        {
            SIGNificantLog.d(DEBUG_TAG, "closeSignatureView called");
            ((SOPCaptureSignature) AppContext.mCurrentActivity).onDisconnectClicked();
        }
    }

    /**
     * Sets the kioskmode advertisement images.
     *
     * @param directory directory with image files
     * @return true if scanning images was successful and false if something went wrong
     */
    public boolean getAdvertisementScreensFromFile(File directory) {
        SIGNificantLog.d(DEBUG_TAG, "getAdvertisementScreensFromFile called");
        return KioskAdvertisementHandler.getAdvertisementScreensFromFile(directory);
    }

    /**
     * Starts advertisement mode in the app as an activity. Needs to be ended with this modes
     * end-method.
     *
     * @throws ArgumentNullException thrown by the advertisement handler
     */
    public void startAdvertisementModeActivity() throws ArgumentNullException {
        SIGNificantLog.d(DEBUG_TAG, "startAdvertisementModeActivity called");
        // End this with endAdvertisementModeActivity, not the dialog variant.
        KioskAdvertisementHandler.startAdvertisementModeActivity();
    }

    /**
     * Starts advertisement mode in the app as a dialog. Needs to be ended with this modes
     * end-method.
     *
     * @throws ArgumentNullException thrown by the advertisement handler
     */
    public void startAdvertisementModeDialog() throws ArgumentNullException {
        SIGNificantLog.d(DEBUG_TAG, "startAdvertisementModeDialog called");
        // End this with endAdvertisementModeDialog, not the activity variant.
        KioskAdvertisementHandler.startAdvertisementModeDialog();
    }

    /**
     * Ends the advertisement mode started as an activity.
     */
    public void endAdvertisementModeActivity() {
        SIGNificantLog.d(DEBUG_TAG, "endAdvertisementModeActivity called");
        KioskAdvertisementHandler.endAdvertisementModeActivity();
    }

    /**
     * Ends the advertisement mode started as a dialog.
     */
    public void endAdvertisementModeDialog() {
        SIGNificantLog.d(DEBUG_TAG, "endAdvertisementModeDialog called");
        KioskAdvertisementHandler.endAdvertisementModeDialog();
    }

    @Override
    public boolean onSignatureViewFailedWithResult(String errorMessage) {
        SIGNificantLog.d("SignAnywhereSdkManager onSignatureViewFailedWithResult: errorMessage = " +
                errorMessage);
        if (mSignAnywhereEventListener != null) {
            return mSignAnywhereEventListener.onSignatureViewFailedWithResult(errorMessage);
        }
        // With no listener set, a failed signature view is answered with true.
        return true;
    }

    @Override
    public void onSignatureViewWillClose() {
        SIGNificantLog.d("SignAnywhereSdkManager onSignatureViewWillClose");
        if (mSignAnywhereEventListener != null) {
            mSignAnywhereEventListener.onSignatureViewWillClose();
        }
    }

    @Override
    public void onSignatureAccepted(String token) {
        SIGNificantLog.d("SignAnywhereSdkManager onSignatureAccepted: token = " + token);
        if (mSignAnywhereEventListener != null) {
            mSignAnywhereEventListener.onSignatureAccepted(token);
        }
    }

    @Override
    public void onSignatureTaskWillBeDisplayed(String token) {
        SIGNificantLog.d("SignAnywhereSdkManager onSignatureTaskWillBeDisplayed: token = " +
                token);
        if (mSignAnywhereEventListener != null) {
            mSignAnywhereEventListener.onSignatureTaskWillBeDisplayed(token);
        }
    }

    @Override
    public void onSignatureCancelled(String token) {
        SIGNificantLog.d("SignAnywhereSdkManager onSignatureCancelled: token = " + token);
        if (mSignAnywhereEventListener != null) {
            mSignAnywhereEventListener.onSignatureCancelled(token);
        }
    }

    @Override
    public boolean onDeviceNotAllowedToSign() {
        SIGNificantLog.d("SignAnywhereSdkManager onDeviceNotAllowedToSign");
        if (mSignAnywhereEventListener != null) {
            return mSignAnywhereEventListener.onDeviceNotAllowedToSign();
        }
        // With no listener set, the answer is false.
        return false;
    }

    @Override
    public String getAdditionalDeviceInformation() {
        SIGNificantLog.d("SignAnywhereSdkManager getAdditionalDeviceInformation");
        if (mSignAnywhereEventListener != null) {
            return mSignAnywhereEventListener.getAdditionalDeviceInformation();
        }
        // With no listener set, callers receive null and must handle it.
        return null;
    }
}
