/*
 * Hosts the settings screens. The activity sets the toolbar colors before the base class builds
 * the layout. It then places the overview fragment in the sidebar on multi-pane screens, or in the
 * main pane otherwise. Static fields pass state from the activity to its nested fragments: the
 * toolbar title view that each fragment retitles in onResume, the report text read from the
 * intent, and a flag that lets the issue report start once per resume. The security and signature
 * fragments send selected preferences through one shared change listener so their summaries show
 * the stored value.
 */
package com.evberel.ui;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.evberel.handler.IssueReportHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.preference.CheckBoxPreference;
import com.evberel.preference.EditTextPreference;
import com.evberel.signature_sdk.R;

public class SOPeSAWSettingsActivity extends SettingsViewWithActionBar {

    /**
     * Intent extra key for a string that, if present, is logged when an issue report is started
     * from the general settings.
     */
    public static final String BUNDLE_ADDITIONAL_REPORT_CONTENT = "BUNDLE_ADDITIONAL_REPORT_CONTENT";
    public static final String DEBUG_TAG = "SOPeSAWSettingsActivity";

    /**
     * Set in onCreate from onIsMultiPane. It decides which container gets the overview fragment
     * and whether a back press also finishes the activity.
     */
    private static boolean mIsTablet;
    /**
     * Static so the nested fragments can set their own titles. onDestroy clears it only if it
     * still points at this instance's view, so a newer instance's title view is kept.
     */
    private static TextView sSettingsToolbarTitle;
    /**
     * Set true on the first issue report click and reset in onResume, so repeated taps before the
     * activity resumes start only one report.
     */
    private static boolean sDoubleClickCheck;
    /**
     * Stays null when the intent had no extras or no string under the key.
     */
    private static String sAdditionalReportContent;

    // A preference value change listener that updates the preference's summary
    // to reflect its new value.
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener =
            (preference, value) -> {
                // Values arrive as Object, for example a String from a list or text preference.
                // toString gives the form used both for the lookup and for display.
                String stringValue = value.toString();
                if (preference instanceof ListPreference) {
                    // For list preferences, look up the correct display value in
                    // the preference's 'entries' list.
                    ListPreference listPreference = (ListPreference) preference;
                    // findIndexOfValue returns -1 when the value is not among the entry values. In
                    // that case the summary is set to null instead of showing the raw value.
                    int index = listPreference.findIndexOfValue(stringValue);

                    // Set the summary to reflect the new value.
                    preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                } else if (!(preference instanceof EditTextPreference) || !((EditTextPreference) preference).isPasswordField()) {
                    // For all other non-password preferences, set the summary to the value's
                    // simple string representation.
                    preference.setSummary(stringValue);
                }
                // Returning true lets the preference store the new value; false would reject the
                // change.
                return true;
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, because the base onCreate builds the toolbar and reads
        // these color resources there.
        setPrimaryAndSecondaryColor(R.color.esaw_default_toolbar_bg, R.color.esaw_default_toolbar_fg);

        super.onCreate(savedInstanceState);

        // Registers this activity in the shared app context. onStart repeats this so the reference
        // points here again after another activity replaced it.
        AppContext.mCurrentActivity = SOPeSAWSettingsActivity.this;

        sSettingsToolbarTitle = findViewById(R.id.toolbar_title);

        try {
            // Throws when the activity was started without extras. The exception is swallowed and
            // the static field is cleared.
            sAdditionalReportContent = getIntent().getExtras().getString(BUNDLE_ADDITIONAL_REPORT_CONTENT);
        } catch (Exception ignored) {
            sAdditionalReportContent = null;
        }

        // Stored before the fragment is created, because the fragment receives the same flag and
        // onBackPressed reads it later.
        mIsTablet = onIsMultiPane();

        //add first fragment depending on the type of the device:
        if (mIsTablet) {
            // On multi-pane screens the overview goes into the sidebar, and its onStart fills the
            // main pane with the first entry.
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_sidebar, new SOPeSAWSettingsFragment(mIsTablet)).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_main, new SOPeSAWSettingsFragment(mIsTablet)).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppContext.mCurrentActivity = SOPeSAWSettingsActivity.this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms the issue report entry each time the activity returns to the foreground.
        sDoubleClickCheck = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Compares references, so the static field is cleared only when it belongs to this
        // activity. A title view already installed by a newer instance is left alone.
        if (sSettingsToolbarTitle == findViewById(R.id.toolbar_title)) {
            sSettingsToolbarTitle = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // After the default back handling, multi-pane screens also finish the activity, so a
        // single back press leaves the settings.
        if (mIsTablet) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar home button behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
        // findPreference yields null when the key is not in the inflated XML; such entries are
        // skipped.
        if (preference == null)
            return;
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Trigger the listener immediately with the preference's
        // current value.
        String stringValue = "";
        // Password fields get the listener but no initial summary, so the stored secret is not
        // read into the summary here.
        if (!(preference instanceof EditTextPreference) || !((EditTextPreference) preference).isPasswordField()) {
            // Reads the stored value as a string with an empty default. The listener then maps it
            // to a list entry or shows it as is.
            stringValue = AppContext.mPreferences.getString(preference.getKey(), "");
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, stringValue);
        }
    }

    /**
     * Overview fragment. The no-argument constructor leaves the base tablet flag false, so a
     * fragment built that way shows no sidebar list.
     */
    public static class SOPeSAWSettingsFragment extends TabletSettingsOverviewFragment {

        public SOPeSAWSettingsFragment() {
            super();
        }

        /**
         * Used by the activity to pass the multi-pane flag to the base class.
         */
        protected SOPeSAWSettingsFragment(boolean isTablet) {
            super(isTablet);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_esaw_settings_main, rootKey);
        }

        @Override
        public void onResume() {
            super.onResume();

            // The null check matters because the title view is cleared when the activity is
            // destroyed. The other fragments use the same check.
            if(sSettingsToolbarTitle != null) {
                sSettingsToolbarTitle.setText(R.string.title_activity_main_settings);
            }
        }
    }

    /**
     * This fragment shows the preferences for the security settings.
     */
    public static class SecurityPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_signonphone_security);

            // Only the username and password are bound. The password goes through the same
            // binding, which installs the listener but leaves its summary unchanged.
            Preference preference = findPreference(getString(R.string.pref_key_signonphone_server_username));
            bindPreferenceSummaryToValue(preference);

            preference = findPreference(getString(R.string.pref_key_signonphone_server_password));
            bindPreferenceSummaryToValue(preference);
        }

        @Override
        public void onResume() {
            super.onResume();

            if(sSettingsToolbarTitle != null) {
                sSettingsToolbarTitle.setText(R.string.signonphone_pref_title_security);
            }
        }
    }

    /**
     * This fragment shows the preferences for the signature settings.
     */
    public static class SignaturePreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_signonphone_signature);

            Preference preference = findPreference(getString(R.string.pref_key_leftrightlanguage));
            bindPreferenceSummaryToValue(preference);

            preference = findPreference(getString(R.string.pref_key_sigcolor));
            bindPreferenceSummaryToValue(preference);

            preference = findPreference(getString(R.string.pref_key_sigthickness));
            bindPreferenceSummaryToValue(preference);

            // Runs after inflation so the pen preferences exist when it looks them up.
            setupPenSettings();
        }

        private void setupPenSettings() {
            // Group used to remove entries. When it is missing, the entries are only disabled.
            PreferenceGroup preferenceGroup = findPreference(this.getResources().getString(R.string.pref_key_signaturePrefs));
            // Devices with a pen keep every entry unchanged.
            if (!PenDeviceDetector.isDeviceWithPen()) {
                //Remove the preferences regarding pen, if the smartphone does not support a pen:
                Preference pref = findPreference(getString(R.string.pref_key_usepenmode));
                // The palm protection and auto pen detection changes run only when the pen mode
                // entry was found.
                if (pref != null) {
                    pref.setEnabled(false);
                    if (preferenceGroup != null) {
                        preferenceGroup.removePreference(pref);
                    }

                    pref = findPreference(getString(R.string.pref_key_usepalmprotection));
                    if (pref != null) {
                        pref.setEnabled(true);
                        // Clearing the dependency stops the removed pen mode preference from
                        // keeping this entry disabled.
                        pref.setDependency(null);
                    }

                    pref = findPreference(getString(R.string.pref_key_useautopendetection));
                    if (pref != null) {
                        pref.setEnabled(true);
                        pref.setDependency(null);
                    }
                }

                // Still inside the no-pen branch: screens whose diagonal is at or below the stylus
                // minimum also lose the handedness and field size entries.
                if (Calculate.CalcScreenDiagonal(this.getResources()) <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL) {
                    //Remove the left / right hand settings on small devices:
                    pref = findPreference(getString(R.string.pref_key_rightlefthanded));
                    if (pref != null) {
                        pref.setEnabled(false);
                        if (preferenceGroup != null) {
                            preferenceGroup.removePreference(pref);
                        }
                    }

                    //Remove the size changeability on small devices:
                    pref = findPreference(getString(R.string.pref_key_sigfieldSize));
                    if (pref != null) {
                        pref.setEnabled(false);
                        if (preferenceGroup != null) {
                            preferenceGroup.removePreference(pref);
                        }
                    }
                }

                SIGNificantLog.d(DEBUG_TAG, "SOPeSAWSettingsActivity setupPenSettings, pen preferences removed!");
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            if(sSettingsToolbarTitle != null) {
                sSettingsToolbarTitle.setText(R.string.pref_title_signaturePrefs);
            }
        }
    }

    /**
     * This fragment shows the preferences for the general settings.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_esaw_general);

            // The listener passes the switch to the log helper at once, before the preference
            // saves the value.
            Preference preference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_debug_log));
            if (preference != null) {
                preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                    SIGNificantLog.sEnableDebugLog = (Boolean) newValue;
                    return true;
                });
            }

            preference = findPreference(getString(R.string.pref_key_signonphone_issue_report));
            if (preference != null) {
                preference.setOnPreferenceClickListener((preference1) -> {
                    // A second tap does nothing until the activity's onResume clears the flag.
                    if (!sDoubleClickCheck) {
                        sDoubleClickCheck = true;
                        if (sAdditionalReportContent != null) {
                            // The extra text is written to the log before the report intent is
                            // sent.
                            SIGNificantLog.i("Significant", "Currently opened workstep URL: " + sAdditionalReportContent);
                        }

                        IssueReportHandler.sendSignOnPhoneIssueReportIntent();
                    }
                    return true;
                });
            }

            preference = (CheckBoxPreference) findPreference(getString(R.string.pref_esaw_key_enable_qrcode_scanner));
            if (preference != null) {
                preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                    // commit writes synchronously, so the value is saved before the listener
                    // returns. Returning true then lets the preference store the same value
                    // itself.
                    SharedPreferences.Editor editor = AppContext.mPreferences.edit();
                    editor.putBoolean(AppContext.mResources.getString(R.string.pref_esaw_key_enable_qrcode_scanner), (Boolean) newValue);
                    editor.commit();
                    return true;
                });
            }

            // hide the QR code scanner option if the app does not declare the camera permission
            boolean cameraInManifest = PermissionsHandler.sharedInstance().isPermissionInManifest(Manifest.permission.CAMERA);
            if (!cameraInManifest) {
                getPreferenceScreen().removePreference(preference);
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            if(sSettingsToolbarTitle != null) {
                sSettingsToolbarTitle.setText(R.string.pref_title_mainPrefs);
            }
        }
    }
}
