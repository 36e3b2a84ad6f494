package com.evberel.helper;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class FeatureDetector {
    /**
     * Is the device capable to host the SW (= has sufficiently big screen)?
     */
    public static float MIN_STYLUSMODE_SCREENDIAGONAL = 3;

    /**
     * Diagonal (in inch) to determine is we are running on a smartphone
     * or tablet device
     */
    public static float MAX_SMARTPHONE_SCREENDIAGONAL = 4.8f;

    /**
     * Smallest screen width (in dp) from which a display counts as tablet display
     */
    public static int MIN_TABLET_SCREEN_WIDTH_DP = 520;

    public static boolean hasTouchscreenMultitouchDistinctSupport() {
        PackageManager packageManager = AppContext.mCurrentActivity.getPackageManager();
        boolean bHasMultiTouch_distinct = false;
        try {
            bHasMultiTouch_distinct = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
            SIGNificantLog.d("multitouch supported from device: " + bHasMultiTouch_distinct);
        }catch(VerifyError ex) {
            SIGNificantLog.d("multitouch supported from device: FALSE!");
        }
        return bHasMultiTouch_distinct;
    }

    @SuppressLint("NewApi")
    public static boolean hasTabletDisplay() {
        // resources may not be available yet
        if(AppContext.mResources == null) {
            return false;
        }

        // smallestScreenWidthDp is the smaller screen side, so the result does not change with
        // rotation. For example, 600 dp counts as a tablet and 411 dp does not.
        int smallestWidth = AppContext.mResources.getConfiguration().smallestScreenWidthDp;

        return (smallestWidth >= MIN_TABLET_SCREEN_WIDTH_DP);
    }

    /**
     * Emulators always get false whatever the flag says. Otherwise the flag is returned unchanged
     * and logged.
     */
    public static boolean hasPressureSupport(boolean badevicePressureSupport) {
        // no pressure support on emulators
        if(Emulator.DeviceIsEmulator()) {
            return false;
        }

        if(badevicePressureSupport) {
            SIGNificantLog.d("CaptureSignature, hasPressureSupport: " + badevicePressureSupport);
            return true;
        }
        else {
            SIGNificantLog.d("CaptureSignature, hasPressureSupport: false");
            return false;
        }
    }
}
