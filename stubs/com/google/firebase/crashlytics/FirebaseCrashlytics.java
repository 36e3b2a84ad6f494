/*
 * Stand-in for Firebase Crashlytics (not served; a crash-reporting service that is not rebuilt).
 * Nothing is sent anywhere: log lines and recorded exceptions go to the device log under the tag
 * "Crashlytics". Only the members SIGNificantLog calls.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recorded exception", throwable);
    }
}
