/*
 * Starts an in-app QR-code scan and hands the scanned text, as a URI, to the SDK to load a
 * workstep document. executeQrCodeScanner checks the camera permission first. StartQrCodeScanner
 * then launches the scan from the current activity and sets a flag that blocks repeat launches.
 * onActivityResult clears that flag for request code 15 and, on success, vibrates and passes the
 * result on.
 */
package com.evberel.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.appcompat.app.AppCompatActivity;

import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.SdkManager;

public class QrCodeHelper extends AppCompatActivity {

    /**
     * Launch guard: set when a scan starts and cleared when a result for request code 15 arrives,
     * so at most one scanner is open at a time.
     */
    private boolean mIsQRCodeScannerExecuted = false;
    private static QrCodeHelper sQrCodeHelper;

    @SuppressLint("InlinedApi")
    public static QrCodeHelper getInstance() {
        if (sQrCodeHelper == null)
            sQrCodeHelper = new QrCodeHelper();
        return sQrCodeHelper;
    }

    /**
     * Check for Camera-Permission and start the QR-Code scan.
     */
    public void executeQrCodeScanner() {
        // check and request permission
        if (!PermissionsHandler.sharedInstance().requestCameraPermission(AppContext.mContext, true)) {

            // permission not granted; show a dialog if it is denied permanently
            if (PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.CAMERA) == PermissionState.DENIED_ALWAYS) {
                // Only a permanent refusal shows dialog 117; any other refusal returns without
                // further action.
                AppContext.mCurrentActivity.showDialog(117);
            }

        } else {
            StartQrCodeScanner();
        }
    }

    /**
     * This method starts a QR-Code scanner.
     */
    private void StartQrCodeScanner() {
        if(!mIsQRCodeScannerExecuted) {
            final String CFG_SCAN_MODE = "SCAN_MODE";
            final String OPT_QR_CODE_MODE = "QR_CODE_MODE";
            final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
            final int QR_CODE = 15;

            mIsQRCodeScannerExecuted = true;

            Intent intent = new Intent(ACTION_SCAN);
            // Restricts the scan intent to activities inside this app's own package.
            intent.setPackage(AppContext.mContext.getPackageName());
            intent.putExtra(CFG_SCAN_MODE, OPT_QR_CODE_MODE);

            // Request code 15 must match the value that onActivityResult checks.
            AppContext.mCurrentActivity.startActivityForResult(intent, QR_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        final int QR_CODE = 15;

        if (requestCode == QR_CODE) {
            if (resultCode == RESULT_OK) {
                vibrateFeedback();
                // SCAN_RESULT holds the scanned text, which is parsed as a URI before loading.
                Uri uri = Uri.parse(intent.getStringExtra("SCAN_RESULT"));
                SdkManager.sharedInstance().loadWorkstepDocumentFromUri(uri, true);
            }
            // Cleared for every result of this request, including a cancelled scan, so the next
            // call can launch again.
            mIsQRCodeScannerExecuted = false; //reset
        }
    }

    /**
     * Setting this to true blocks StartQrCodeScanner until the flag is cleared.
     */
    public void changeIsQRCodeScannerExecuted(boolean isExecuted){ mIsQRCodeScannerExecuted = isExecuted; }

    /**
     * Short signal as notifier.
     */
    private void vibrateFeedback() {
        final int SHORT_VIBRATION = 200; // in milliseconds

        try {
            Vibrator vibrator = (Vibrator) AppContext.mContext.getSystemService(VIBRATOR_SERVICE);
            boolean canVibrate = vibrator.hasVibrator(); // check if device has vibration hardware
            if (canVibrate) {
                // API 26 and later use a 200 ms one-shot effect at default amplitude; older
                // versions use the plain duration overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(SHORT_VIBRATION, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(SHORT_VIBRATION);
                }
            }
        } catch (Exception e) {
            // Failures are only logged at debug level, so nothing appears unless sEnableDebugLog
            // is set.
            SIGNificantLog.d("QrCodeHelper - Vibrator error\nException: " + e.toString());
        }
    }
}
