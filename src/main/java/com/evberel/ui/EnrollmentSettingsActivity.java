package com.evberel.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.preference.CheckBoxPreference;
import com.evberel.preference.EditTextPreference;
import com.evberel.signature_sdk.R;

/**
 * A {@link SettingsViewWithActionBar} for editing the preferences of guided
 * enrollment and verification.<br>
 * Edit the preferences by showing the main settings, and options for a regular
 * signature, see {@link GeneralPreferenceFragment} and
 * {@link SignaturePreferenceFragment}.
 */
public class EnrollmentSettingsActivity extends SettingsViewWithActionBar {
    /**
     * Static so the static nested fragments can set the title. Each fragment writes its own title
     * in onResume.
     */
    private static TextView sSettingsToolbarTitle;

    /**
     * A preference-value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, value) -> {
        // The returned true accepts the change, so the new value is also stored.
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // If the value is not in the list, the index is -1 and the summary is cleared to null
            // instead of showing the raw value.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        } else if (!(preference instanceof EditTextPreference
                && ((EditTextPreference) preference).isPasswordField())) {
            // For all other preferences except password fields, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }

        return true;
    };
    /**
     * Static, so it holds the value from the most recently created instance of this activity.
     */
    private static boolean mIsTablet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate. The toolbar title lookup comes after it, once the base class
        // has set up the layout.
        setPrimaryAndSecondaryColor(R.color.enroll_default_primary_color,
                R.color.enroll_default_secondary_color);
        super.onCreate(savedInstanceState);

        // Set in both onCreate and onStart, so it points back here after returning from another
        // activity.
        AppContext.mCurrentActivity = this;

        sSettingsToolbarTitle = findViewById(R.id.toolbar_title);

        // Determine whether we are in single-pane or multi-pane mode.
        mIsTablet = onIsMultiPane();

        // Multi-pane puts the overview, with headers, in the sidebar. Single-pane puts it, without
        // headers, in the main area.
        if (mIsTablet) {
            // In two-pane mode, show the preference headers in the side bar.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_sidebar,
                            new EnrollmentSettingsFragment(true))
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_main, new EnrollmentSettingsFragment(mIsTablet))
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppContext.mCurrentActivity = this;
    }

    @Override
    public void onBackPressed() {
        // In tablet mode the whole activity closes on back, not just the current page. In
        // single-pane mode only the base back handling runs.
        super.onBackPressed();

        // in tablet mode, close the whole settings activity
        if (mIsTablet) {
            finish();
        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method, except for password fields.
     * The exact display format is dependent on the type of preference.
     * 
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // A key missing from the loaded XML gives null and is skipped.
        if (preference != null) {
            // Set the listener to watch for value changes.
            preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

            // Trigger the listener immediately with the preference's
            // current value.
            if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                // Password fields get the listener but no initial summary, so the stored value is
                // not shown when the screen opens.
                if (!editTextPreference.isPasswordField()) {
                    sBindPreferenceSummaryToValueListener.onPreferenceChange(
                            preference, AppContext.mPreferences.getString(preference.getKey(), ""));
                }
            } else {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                        AppContext.mPreferences.getString(preference.getKey(), ""));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up button acts like back, including the tablet-mode finish.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This fragment shows general preferences
     * ({@code pref_enroll_verify_general.xml}) only.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_enroll_verify_general);

            // Bind the summaries of the preferences to their values. When
            // their values change, their summaries are updated to reflect
            // the new value.
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_bioserver_url)));
            bindPreferenceSummaryToValue(
                    findPreference(getString(R.string.pref_key_bioserver_username)));
            bindPreferenceSummaryToValue(
                    findPreference(getString(R.string.pref_key_bioserver_password)));
        }

        @Override
        public void onResume() {
            super.onResume();
            if (sSettingsToolbarTitle != null) {
                sSettingsToolbarTitle.setText(R.string.pref_title_mainPrefs);
            }
        }
    }

    /**
     * This fragment shows preferences related to the verification signature
     * only.
     */
    public static class SignaturePreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_enroll_verify_signature);

            // Bind the summaries of the preferences to their values. When
            // their values change, their summaries are updated to reflect
            // the new value.
            bindPreferenceSummaryToValue(
                    findPreference(getString(R.string.pref_key_numberOfRequiredSignatures)));
            bindPreferenceSummaryToValue(
                    findPreference(getString(R.string.pref_key_leftrightlanguage)));
            bindPreferenceSummaryToValue(
                    findPreference(getString(R.string.pref_key_sigcolor)));
            bindPreferenceSummaryToValue(
                    findPreference(getString(R.string.pref_key_sigthickness)));

            setupPenSettings();

            // Toggling the box switches the debug log flag right away, without a restart.
            Preference debugPref = (CheckBoxPreference) findPreference(AppContext.mResources.getString(R.string.pref_key_enable_debug_log));
            if (debugPref != null) {
                debugPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        SIGNificantLog.sEnableDebugLog = (Boolean) newValue;
                        return true;
                    }
                });
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (sSettingsToolbarTitle != null) {
                sSettingsToolbarTitle.setText(R.string.pref_title_signaturePrefs);
            }
        }

        /**
         * Runs only on devices without a pen. It removes options that need a pen, and also removes
         * options that need a large enough screen.
         */
        private void setupPenSettings() {
            // deactivate pen preferences according to connected device
            PreferenceGroup signaturePrefGroup = (PreferenceGroup) findPreference(
                    getResources().getString(R.string.pref_key_signaturePrefs));
            if (!PenDeviceDetector.isDeviceWithPen()) {
                // this device does not have a pen
                Preference penpref = findPreference(
                        getString(R.string.pref_key_usepenmode));
                // Palm protection and auto pen detection are only adjusted when the pen-mode
                // preference exists.
                if (penpref != null) {
                    penpref.setEnabled(false);
                    if (signaturePrefGroup != null) {
                        signaturePrefGroup.removePreference(penpref);
                    }

                    Preference penDependentPref = findPreference(
                            getString(R.string.pref_key_usepalmprotection));

                    if (penDependentPref != null) {
                        penDependentPref.setEnabled(true);
                        // Clearing the dependency keeps these preferences enabled no matter what
                        // another preference's state is.
                        penDependentPref.setDependency(null);
                    }

                    penDependentPref = findPreference(
                            getString(R.string.pref_key_useautopendetection));

                    if (penDependentPref != null) {
                        penDependentPref.setEnabled(true);
                        penDependentPref.setDependency(null);
                    }
                }

                // A diagonal equal to the minimum also counts as too small.
                if (Calculate.CalcScreenDiagonal(getResources()) <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL) {
                    // not supported from connected device
                    Preference pref = findPreference(
                            getString(R.string.pref_key_rightlefthanded));
                    if (pref != null) {
                        pref.setEnabled(false);
                        if (signaturePrefGroup != null) {
                            signaturePrefGroup.removePreference(pref);
                        }
                    }

                    Preference sigfieldpref = findPreference(
                            getString(R.string.pref_key_sigfieldSize));
                    if (sigfieldpref != null) {
                        sigfieldpref.setEnabled(false);
                        if (signaturePrefGroup != null) {
                            signaturePrefGroup.removePreference(sigfieldpref);
                        }
                    }
                }

                SIGNificantLog.d(EnrollActivity.DEBUG_TAG,
                        "MainSettingsActivity setupPenSettings, pen preferences removed!");
            }
        }
    }

    /**
     * A simple header containing the main preference options ("Signature" &
     * "Main" options) for the settings page.
     */
    public static class EnrollmentSettingsFragment extends TabletSettingsOverviewFragment {
        /**
         * A public no-argument constructor lets the framework recreate the fragment. Such a
         * fragment shows no headers.
         */
        public EnrollmentSettingsFragment() {
            super();
        }

        /**
         * true when shown in the tablet sidebar.
         */
        protected EnrollmentSettingsFragment(boolean showHeaders) {
            super(showHeaders);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            setPreferencesFromResource(R.xml.pref_enroll_settings_main, rootKey);
        }

        @Override
        public void onResume() {
            super.onResume();
            if (sSettingsToolbarTitle != null) {
                sSettingsToolbarTitle.setText(R.string.title_activity_main_settings);
            }
        }
    }
}
