/*
 * Extends the AndroidX list preference with one XML flag. It lets every text line in its row wrap
 * instead of being cut off, and it shows the choice dialog through its own fragment on the current
 * activity, as the text preference beside it does.
 */
package com.evberel.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

public class ListPreference extends androidx.preference.ListPreference {
    private boolean mUsePreference;

    public ListPreference(Context context) {
        super(context);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        handleCustomAttributes(context, attrs, 0);
    }

    public ListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        handleCustomAttributes(context, attrs, defStyle);
    }

    /**
     * If the attribute is absent the flag defaults to true. The context-only constructor skips
     * this, leaving the flag false. The typed array is recycled in finally.
     */
    private void handleCustomAttributes(Context context, AttributeSet attrs, int defStyle){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Significant_ListBoxPreference, defStyle, 0);
        try {
            mUsePreference = a.getBoolean(R.styleable.Significant_ListBoxPreference_useListPref, true);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            a.recycle();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        makeMultiline(holder.itemView);
    }

    /**
     * Walks the row's view tree depth first. Each TextView found loses single-line mode and
     * ellipsizing, so long titles and summaries wrap in full.
     */
    private void makeMultiline(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                makeMultiline(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setSingleLine(false);
            ((TextView) view).setEllipsize(null);
        }
    }

    public boolean isPreferenceUsed() {
        return mUsePreference;
    }

    /** {@inheritDoc} */
    @Override
    protected void onClick() {
        ListPreferenceDialogFragment listPreferenceDialogFragment = ListPreferenceDialogFragment.newInstance(this.getKey());

        // Assumes a FragmentActivity. The target is the most recently added fragment, which the
        // base dialog uses to find this preference by its key.
        androidx.fragment.app.FragmentManager fm = ((androidx.fragment.app.FragmentActivity)AppContext.mCurrentActivity).getSupportFragmentManager();
        if (fm != null) {
            listPreferenceDialogFragment.setTargetFragment(fm.getFragments().get(fm.getFragments().size() - 1), 0);
            listPreferenceDialogFragment.show(fm, this.getKey());
        }
    }

    public static class ListPreferenceDialogFragment extends androidx.preference.ListPreferenceDialogFragmentCompat {

        /**
         * This public no-argument constructor lets Android recreate the fragment.
         */
        public ListPreferenceDialogFragment() {
        }

        public static ListPreferenceDialogFragment newInstance(String key) {
            return new ListPreferenceDialogFragment(key);
        }

        private ListPreferenceDialogFragment(String key) {
            super();
            // The base dialog class reads the preference key from the "key" argument.
            Bundle bundle = new Bundle(1);
            bundle.putString("key", key);
            this.setArguments(bundle);
        }
    }
}
