/*
 * Extends the AndroidX text preference with four XML flags (used, empty allowed, zero allowed,
 * password), a shared change listener and its own dialog fragment. Attaching a listener stores it,
 * installs the static listener in its place and runs that at once, so password summaries are
 * masked and other changes are forwarded. A click records this preference in a static field the
 * dialog reads, sets a password or number input type, and shows the dialog through the current
 * activity's fragment manager. On OK the dialog reports the negative button instead when the flags
 * forbid the input, so the text is not saved.
 */
package com.evberel.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceViewHolder;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;

public class EditTextPreference extends androidx.preference.EditTextPreference {
    /**
     * The caller's listener; super holds the static listener instead, which reaches this one only
     * by forwarding.
     */
    private androidx.preference.Preference.OnPreferenceChangeListener mChangeListener;
    /**
     * Set only by handleCustomAttributes. The context-only constructor skips that, so there all
     * four flags stay false and the dialog rejects empty and zero input.
     */
    private boolean mUsePreference;
    private boolean mAllowEmptyText;
    private boolean mAllowZero;
    private boolean mIsPasswordField;

    /**
     * The current value is read by key from AppContext.mPreferences, with "" if absent, so the
     * summary is set as soon as a listener is attached. For a non-password preference this also
     * calls the caller's listener once with that stored value.
     */
    @Override
    public void setOnPreferenceChangeListener(androidx.preference.Preference.OnPreferenceChangeListener onPreferenceChangeListener) {
        mChangeListener = onPreferenceChangeListener;

        // Set the listener to watch for value changes
        super.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's current value
        sBindPreferenceSummaryToValueListener.onPreferenceChange(this,
                AppContext.mPreferences.getString(getKey(), ""));
    }

    public androidx.preference.Preference.OnPreferenceChangeListener getChangeListener() {
        return mChangeListener;
    }

    /**
     * A preference value change listener that masks the summary of password
     * preferences and forwards changes of other preferences to their own listener.
     */
    private static final androidx.preference.Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, newValue) -> {
        String stringValue = newValue.toString();

        if (preference instanceof EditTextPreference && ((EditTextPreference)preference).isPasswordField()) {
            // For password preferences, only show a set of asterisks instead of the value.
            if (stringValue.length() > 0) {
                preference.setSummary("*****");
            } else {
                preference.setSummary("");
            }
        } else if (preference instanceof EditTextPreference) {
            // Try to forward the change listener
            if (((EditTextPreference)preference).getChangeListener() != null) {
                return ((EditTextPreference)preference).getChangeListener().onPreferenceChange(preference, newValue);
            }
        }

        // The new value is stored unless the forwarded listener returns false.
        return true;
    };

    public EditTextPreference(Context context) {
        super(context);
    }

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        handleCustomAttributes(context, attrs, 0);
    }

    public EditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        handleCustomAttributes(context, attrs, defStyle);
    }

    /**
     * If an attribute is absent, used, empty allowed and zero allowed default to true and password
     * defaults to false. The typed array is recycled in finally, so it is released even if reading
     * fails.
     */
    private void handleCustomAttributes(Context context, AttributeSet attrs, int defStyle){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Significant_EditTextPreference, defStyle, 0);
        try {
            mUsePreference = a.getBoolean(R.styleable.Significant_EditTextPreference_useEditTextPref, true);
            mAllowEmptyText = a.getBoolean(R.styleable.Significant_EditTextPreference_canBeEmpty, true);
            mAllowZero = a.getBoolean(R.styleable.Significant_EditTextPreference_canBeZero, true);
            mIsPasswordField = a.getBoolean(R.styleable.Significant_EditTextPreference_isPasswordField, false);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            a.recycle();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onClick() {
        // setPreference stores this preference in a static field shared by every dialog instance,
        // so the last clicked preference is the one validated.
        EditTextPreferenceDialogFragment editTextPreferenceDialogFragment = EditTextPreferenceDialogFragment.newInstance(this.getKey());
        editTextPreferenceDialogFragment.setPreference(this);

        if (isPasswordField()) {
            try {
                // The bind listener stays set on this preference and is applied each time the
                // dialog binds its EditText, hiding the typed characters.
                setOnBindEditTextListener(editText -> {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                });
            } catch (Exception messedUpThePrefButTrySomethingSilly) {
                SIGNificantLog.e("Change input type for " + getKey() + " failed.\nPassword is visible by editing it!!", null);
            }
        } else if (AppContext.mResources.getString(R.string.pref_key_autosync_intervall).equals(getKey())) {
            try {
                setOnBindEditTextListener(editText -> {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                });
            } catch (Exception e) {
                SIGNificantLog.e("Change input type for main_settings_autosync_intervall failed.\nThere is possible to enter letters!!", null);
            }
        }

        // Assumes the current activity is a FragmentActivity. The target is the most recently
        // added fragment, which the base dialog uses to find the preference by key.
        FragmentManager fm = ((FragmentActivity)AppContext.mCurrentActivity).getSupportFragmentManager();
        if (fm != null) {
            editTextPreferenceDialogFragment.setTargetFragment(fm.getFragments().get(fm.getFragments().size() - 1), 0);
            editTextPreferenceDialogFragment.show(fm, this.getKey());
        }
    }

    public boolean isPreferenceUsed() {
        return mUsePreference;
    }

    public boolean isPasswordField() {
        return mIsPasswordField;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }

    public static class EditTextPreferenceDialogFragment extends androidx.preference.EditTextPreferenceDialogFragmentCompat {

        private EditText mEditText;
        /**
         * Static, so onBindDialogView refills it from getPreference() only when it is null.
         */
        public static EditTextPreference sPreference;

        /**
         * This public no-argument constructor lets Android recreate the fragment.
         */
        public EditTextPreferenceDialogFragment() {
        }

        public static EditTextPreferenceDialogFragment newInstance(String key) {
            return new EditTextPreferenceDialogFragment(key);
        }

        private EditTextPreferenceDialogFragment(String key) {
            super();
            // The base dialog class reads the preference key from the "key" argument.
            Bundle bundle = new Bundle(1);
            bundle.putString("key", key);
            this.setArguments(bundle);
        }

        public void setPreference(EditTextPreference preference){
            sPreference = preference;
        }

        /** {@inheritDoc} */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Records the clicked button first. A later call with BUTTON_NEGATIVE overrides it, so
            // when the dialog closes the base class treats it as cancelled and keeps the old
            // value.
            super.onClick(dialog, which);

            switch (which)
            {
                case AlertDialog.BUTTON_NEGATIVE:
                    super.onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
                    dialog.dismiss();
                    break;
                case AlertDialog.BUTTON_POSITIVE:
                    if (mEditText != null) {
                        String input = mEditText.getText().toString().trim();
                        // Do not allow empty texts if the preference does not allow it
                        if (!sPreference.mAllowEmptyText && TextUtils.isEmpty(input)) {
                            super.onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
                            return;
                        }

                        // Do not allow 0 inputs for preference who only allow numbers (e.g. auto-sync intervall, ...)
                        if (mEditText.getInputType() == InputType.TYPE_CLASS_NUMBER) {
                            try {
                                int value = Integer.parseInt(input);

                                if (!sPreference.mAllowZero && value == 0) {
                                    super.onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
                                    return;
                                }
                            } catch(Exception e) {
                                e.printStackTrace();

                                super.onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
                                return;
                            }
                        }
                    }

                    // For valid input this records the positive button, so the base class saves
                    // the text on close.
                    super.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                    dialog.dismiss();
                default:
            }
        }

        /** {@inheritDoc} */
        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);

            // android.R.id.edit is the EditText id in the AndroidX dialog layout. Keeping it lets
            // onClick read the entered text.
            mEditText = view.findViewById(android.R.id.edit);
            if (sPreference == null && getPreference() instanceof EditTextPreference) {
                sPreference = (EditTextPreference) getPreference();
            }
        }

        /**
         * Asks the base class to show the soft keyboard when the dialog opens.
         */
        @Override
        protected boolean needInputMethod() {
            return true;
        }
    }
}
