/*
 * Reports a device as an emulator only when the manufacturer is "unknown", both product and model
 * contain "sdk", and the secure Android ID read through the current activity is null.
 */
package com.evberel.helper;

import android.os.Build;
import android.provider.Settings;

public final class Emulator {
    public static boolean DeviceIsEmulator() {
        if (Build.MANUFACTURER.equalsIgnoreCase("unknown")
                && Build.PRODUCT.contains("sdk")
                && Build.MODEL.contains("sdk")) {
            if (android.provider.Settings.Secure.getString(AppContext.mCurrentActivity.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
                SIGNificantLog.d("Emulator, DeviceIsEmulator, habe emulator erkannt!");
                return true;
            }
        }

        return false;
    }
}
