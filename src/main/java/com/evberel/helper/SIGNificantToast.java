/*
 * Wraps an Android Toast so that a flag can switch it off and callers can ask whether it is
 * visible. The makeText factories build the Toast on the current activity when one is set,
 * otherwise on the given context. When no flag is passed, they take it from a boolean resource. On
 * API 30 and later, a callback registered at creation records the shown and hidden state; older
 * versions query the toast's view instead.
 */
package com.evberel.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.evberel.signature_sdk.R;

/**
 * Wraps a toast which can be disabled and keeps track of whether it is shown.
 */
public class SIGNificantToast {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    private Toast mToast;
    private boolean mIsToastDisplayingEnabled;
    /**
     * Exists only on API 30 and later and is null below that, so every use is guarded by the same
     * version check.
     */
    private Callback mToastCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new Callback() {

        @Override
        public void onToastShown() {
            super.onToastShown();
            mIsShown = true;
        }

        @Override
        public void onToastHidden() {
            super.onToastHidden();
            mIsShown = false;
        }
    } : null;

    public SIGNificantToast() {
        // The enable flag defaults to the pref_default_enable_toast_messages resource.
        this(AppContext.mResources.getBoolean(R.bool.pref_default_enable_toast_messages));
    }

    public SIGNificantToast(boolean enableToast) {
        mIsToastDisplayingEnabled = enableToast;
    }

    @Override
    public void finalize() {
        // Cancels a toast that is still pending when this wrapper is finalized.
        cancel();
        mToast = null;
    }

    public void show() {
        // Does nothing when display is disabled or no Toast exists. Only makeText sets mToast, so
        // an instance built with a constructor alone never shows anything.
        if (mToast != null && mIsToastDisplayingEnabled) {
            mToast.show();
        }
    }

    public void cancel() {
        if (mToast != null) {
            mToast.cancel();
        }
    }

    public boolean isShown() {
        boolean isShown;
        if (mToast == null) {
            isShown = false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            isShown = mToastCallback != null && mToastCallback.isShown();
        } else {
            // A null view counts as not shown.
            isShown = mToast.getView() != null && mToast.getView().isShown();
        }
        return isShown;
    }

    @SuppressLint("ShowToast")
    public static SIGNificantToast makeText(Context context, int resId, int duration) {
        return makeText(context, resId, duration, context.getResources().getBoolean(R.bool.pref_default_enable_toast_messages));
    }

    @SuppressLint("ShowToast")
    public static SIGNificantToast makeText(Context context, int resId, int duration, boolean enableToast) {
        String text = context.getResources().getString(resId);
        return makeText(context, text, duration, enableToast);
    }

    @SuppressLint("ShowToast")
    public static SIGNificantToast makeText(Context context, String text, int duration) {
        return makeText(context, text, duration, context.getResources().getBoolean(R.bool.pref_default_enable_toast_messages));
    }

    @SuppressLint("ShowToast")
    public static SIGNificantToast makeText(Context context, String text, int duration, boolean enableToast) {
        SIGNificantToast result = new SIGNificantToast(enableToast);
        // Show toast in the context of the top activity
        Activity currentActivity = AppContext.mCurrentActivity;
        // The text is shown on the top activity when one is recorded, otherwise on the caller's
        // context.
        Context topActivityContext = currentActivity != null ? currentActivity : context;
        result.mToast = Toast.makeText(topActivityContext, text, duration);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Registers the state-tracking callback so that isShown reflects shown and hidden
            // events.
            result.mToast.addCallback(result.mToastCallback);
        }

        return result;
    }

    /**
     * Holds the visibility flag that the anonymous subclass updates from the toast's shown and
     * hidden events.
     */
    private static abstract class Callback extends Toast.Callback {

        protected boolean mIsShown;

        /**
         * @return true if the toast is currently shown.
         */
        public boolean isShown() {
            return mIsShown;
        }
    }
}
