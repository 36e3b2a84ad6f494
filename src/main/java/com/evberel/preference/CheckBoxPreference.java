package com.evberel.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.evberel.signature_sdk.R;

/**
 * Check box preference with a useCheckBoxPref XML attribute, which tells the settings screens whether this app type
 * uses it. Screens remove preferences that are not used.
 */
public class CheckBoxPreference extends androidx.preference.CheckBoxPreference {
    private boolean mUsePreference;

    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        handleCustomAttributes(context, attrs, 0);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        handleCustomAttributes(context, attrs, defStyle);
    }

    /**
     * useCheckBoxPref defaults to true when absent. The one-argument constructor skips this method,
     * which leaves the flag false.
     */
    private void handleCustomAttributes(Context context, AttributeSet attrs, int defStyle){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Significant_CheckBoxPreference, defStyle, 0);
        try {
            mUsePreference = a.getBoolean(R.styleable.Significant_CheckBoxPreference_useCheckBoxPref, true);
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
