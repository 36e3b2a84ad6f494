package com.evberel.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.evberel.signature_sdk.R;

/**
 * Switch preference with a useSwitchPref XML attribute, which tells the settings screens whether this app type
 * uses it. Screens remove preferences that are not used.
 */
public class SwitchPreference extends androidx.preference.SwitchPreferenceCompat {
    private boolean mUsePreference;

    public SwitchPreference(Context context) {
        super(context);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        handleCustomAttributes(context, attrs, 0);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        handleCustomAttributes(context, attrs, defStyle);
    }

    /**
     * useSwitchPref defaults to true when absent. The one-argument constructor skips this method,
     * which leaves the flag false.
     */
    private void handleCustomAttributes(Context context, AttributeSet attrs, int defStyle){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Significant_SwitchPreference, defStyle, 0);
        try {
            mUsePreference = a.getBoolean(R.styleable.Significant_SwitchPreference_useSwitchPref, true);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            a.recycle();
        }
    }

    public boolean isPreferenceUsed() {
        return mUsePreference;
    }
}
