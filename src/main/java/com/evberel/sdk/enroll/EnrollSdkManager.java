package com.evberel.sdk.enroll;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.evberel.enums.SigPositioningType;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkManager;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.ui.SOPCaptureSignature;

import javax.net.ssl.TrustManager;

/**
 * Singleton that receives enrollment events and forwards each one to the listener set by the host
 * app. With no listener set, events are only logged.
 */
public class EnrollSdkManager implements EnrollEventListener {
    private static final String DEBUG_TAG = "EnrollSDKManager";

    private static EnrollSdkManager mSharedInstance;

    /**
     * Private constructor to prevent instantiation
     */
    private EnrollSdkManager() { }

    /**
     * @return Instance of the SDKManager
     */
    public static EnrollSdkManager sharedInstance() {
        // Created on first call; every later call returns the same instance.
        if (mSharedInstance == null) {
            mSharedInstance = new EnrollSdkManager();
        }
        return mSharedInstance;
    }

    public EnrollEventListener mEnrollEventListener = null;

    /**
     * Method to set the callback methods object for ENROLL related purposes.
     *
     * @param enrollEventListener the object which using this SDK and wish to get the callbacks
     */
    public void setEnrollEventListener(EnrollEventListener enrollEventListener) {
        // Registering the manager itself is ignored, since each callback forwards to this field
        // and would then call itself without end. Passing null clears the listener.
        if (enrollEventListener != this)
            mEnrollEventListener = enrollEventListener;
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
     * Opens the signature capture activity.
     *
     * @param activity              activity which started the signature capture screen
     * @param activityRequestCode   requestCode of this activity call.
     * @param bioEncryptionCertificate  certificate which allows biometric encryption
     *                                  capabilities.
     */
    public static void startCaptureSignatureWithResult(Activity activity, int activityRequestCode,
                                                       String bioEncryptionCertificate) {
        SIGNificantLog.d(DEBUG_TAG, "startCaptureSignatureWithResult called, activity: "
                + activity + "activityRequestCode: " + activityRequestCode);
        // The result comes back to the given activity's onActivityResult with activityRequestCode.
        Intent captureSigIntent = new Intent(activity, SOPCaptureSignature.class);
        captureSigIntent.putExtra("has_description", true);
        captureSigIntent.putExtra("SigPositioning", SigPositioningType.onpage);
        // dummy customer
        captureSigIntent.putExtra("customer", (Parcelable) new SOPCustomer(null, (String) null));
        captureSigIntent.putExtra("islicensed", true);
        // certificate for bio-encryption
        captureSigIntent.putExtra("bio_encryp_certificat",
                bioEncryptionCertificate);
        activity.startActivityForResult(captureSigIntent, activityRequestCode);
    }

    /**
     * Overwrites the custom trust manager with the current instance
     * @param trustManager custom trust manager provided
     */
    public void setCustomTrustManager(final TrustManager trustManager) {
        // The trust manager is held by the shared SdkManager, so this also replaces one set
        // through SignAnywhereSdkManager, and the other way round.
        SdkManager.sharedInstance().setCustomTrustManager(trustManager);
    }

    @Override
    public void onBiometricServerErrorOccurred(String errormessage) {
        SIGNificantLog.d("EnrollSdkManager onBiometricServerErrorOccurred: errorMessage = " +
                errormessage);
        // Events that arrive before a listener is registered are dropped, not queued.
        if (mEnrollEventListener != null) {
            mEnrollEventListener.onBiometricServerErrorOccurred(errormessage);
        }
    }

    @Override
    public void onEnrollmentDidFinish(boolean success) {
        SIGNificantLog.d("EnrollSdkManager onEnrollmentDidFinish: success = " +
                success);
        if (mEnrollEventListener != null) {
            mEnrollEventListener.onEnrollmentDidFinish(success);
        }
    }

    @Override
    public void onVerificationDidFinish(boolean success, int score) {
        SIGNificantLog.d("EnrollSdkManager onVerificationDidFinish: success = " +
                success + ", score = " + score);
        if (mEnrollEventListener != null) {
            mEnrollEventListener.onVerificationDidFinish(success, score);
        }
    }
}
