/*
 * Shows the signature app's settings: the activity puts an overview fragment in the sidebar on
 * multi-pane layouts or in the main container otherwise, and nested fragments show the signature,
 * security and service-provider screens. Static fields hold state shared across those pieces: a
 * toolbar title view that each fragment retitles in onResume, a reset flag that the reset dialog
 * sets and the activity's onResume acts on, and a guard against sending the issue report twice.
 * resetToDefaultSettings writes resource defaults back for a fixed set of keys. The
 * service-provider fragment binds to the accessory service between onStart and onStop and enables
 * or disables its switch as an accessory is attached or detached.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbAccessory;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.evberel.accessory.AccessoryService;
import com.evberel.accessory.AccessoryServiceConnection;
import com.evberel.accessory.IAccessorySetupListener;
import com.evberel.handler.IssueReportHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.preference.CheckBoxPreference;
import com.evberel.preference.EditTextPreference;
import com.evberel.preference.ListPreference;
import com.evberel.preference.SwitchPreference;
import com.evberel.signature_sdk.R;

public class SOPSettingsActivity extends SettingsViewWithActionBar {
    /**
     * Shared change listener that turns a new value into the preference's summary. A list
     * preference shows the display entry whose stored value matches: if "2" sits at index 1 of the
     * entry values, the summary becomes entries[1]. If no entry matches, the index is -1 and the
     * summary is cleared to null. Other preferences show the raw string. The value must not be
     * null, because toString is called on it. Returning true lets the framework store the new
     * value.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, value) -> {
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            //For list preferences, look up the correct display value in
            //the preference's 'entries' list.
            androidx.preference.ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            //Set the summary to reflect the new value
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        } else {
            //For all other preferences, set the summary to the value's simple string representation
            preference.setSummary(stringValue);
        }
        return true;
    };

    /**
     * Static so the nested fragments, which get no activity reference, can change the toolbar
     * text. It holds the view found by the most recent onCreate.
     */
    private static TextView sSettingsToolbarTitle;

    /**
     * Set once in onCreate; onBackPressed reads it to decide whether to close the activity as
     * well.
     */
    private static boolean mIsTablet;
    /**
     * Set by the reset dialog's OK button; onResume checks it and closes this activity when it is
     * true.
     */
    public static boolean sResetUI;
    /**
     * Blocks a second issue report while one is already under way. The click handler sets it, and
     * the activity's onResume clears it, so two quick taps send a single report.
     */
    private static boolean sDoubleClickCheck;

    /**
     * Shows the settings overview in the sidebar (multi pane) or in the main container.
     */
    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the colours are already set while the superclass runs
        // its own creation.
        setPrimaryAndSecondaryColor(R.color.sop_default_button_bg, R.color.sop_default_button_fg);
        super.onCreate(savedInstanceState);

        //set current activity to sop settings activity
        AppContext.mCurrentActivity = this;
        // Looked up after super.onCreate has run, and kept in the static field that the fragments
        // use.
        sSettingsToolbarTitle = findViewById(R.id.toolbar_title);

        // Multi-pane puts the overview in the sidebar and passes true to the fragment; single-pane
        // puts it in the main container and passes false.
        mIsTablet = onIsMultiPane();
        if (mIsTablet) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_sidebar,
                    new SOPSettingsFragment(true)).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_main,
                    new SOPSettingsFragment(false)).commit();
        }
    }

    /**
     * Closes the settings if the user pressed the reset button
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Each return to the activity allows the issue report to be sent again.
        sDoubleClickCheck = false;
        // The reset dialog finishes whichever activity is current. If that was another activity,
        // this one sees the flag when it comes back to the foreground and closes as well.
        if (sResetUI) {
            finish();
        }
    }

    /**
     * Method that is called when the user presses the back button.
     * In multi pane mode the activity is closed as well.
     */
    @Override
    public void onBackPressed() {
        // The default handling runs first. In multi-pane mode the activity is then finished as
        // well, so the sidebar does not stay open alone.
        super.onBackPressed();

        if (mIsTablet) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's home arrow is handled here. Every other item goes to the
        // superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // The home arrow behaves exactly like the back button, including closing the activity in
        // multi-pane mode.
        onBackPressed();
        return true;
    }

    /**
     * Fragment for displaying the settings overview.
     */
    public static class SOPSettingsFragment extends TabletSettingsOverviewFragment {
        /**
         * Public no-argument constructor, which the fragment manager needs to re-create the
         * fragment. A fragment built this way does not receive the multi-pane flag.
         */
        public SOPSettingsFragment() {
        }

        /**
         * Used by the activity to tell the base overview fragment whether it sits in the sidebar.
         */
        protected SOPSettingsFragment(boolean isMultiPane) {
            super(isMultiPane);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            // Loads the overview starting at rootKey, so a nested screen can be shown on its own.
            setPreferencesFromResource(R.xml.pref_signonphone_settings_main, rootKey);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The title view is null until an activity has found it in onCreate, so each fragment
            // checks before setting text.
            if(sSettingsToolbarTitle != null) {
                sSettingsToolbarTitle.setText(R.string.title_activity_main_settings);
            }
        }
    }

    /**
     * Method for resetting all values of the SharedPreferences to the default values.
     */
    public static void resetToDefaultSettings() {
        // Writes the resource default back for each listed key. The mapping version is set to the
        // literal "-1" instead of a resource value. Keys not listed here, such as accessory
        // signing and signature field size, keep their current values. apply updates the in-memory
        // preferences at once and saves to disk in the background.
        SharedPreferences.Editor editor = AppContext.mPreferences.edit();

        editor.putBoolean(AppContext.mResources.getString(R.string.pref_key_use_ntlm_authentication), AppContext.mResources.getBoolean(R.bool.pref_default_use_ntlm_authentication));
        editor.putString(AppContext.mResources.getString(R.string.pref_key_signonphone_server_username), AppContext.mResources.getString(R.string.pref_default_signonphone_server_username));
        editor.putString(AppContext.mResources.getString(R.string.pref_key_signonphone_server_password), AppContext.mResources.getString(R.string.pref_default_signonphone_server_password));
        editor.putString(AppContext.mResources.getString(R.string.pref_key_signonphone_mapping_version), "-1");

        editor.putBoolean(AppContext.mResources.getString(R.string.pref_key_signonphone_use_custom_url), AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_use_custom_url));
        editor.putString(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_url), AppContext.mResources.getString(R.string.pref_default_signonphone_custom_url));
        editor.putString(AppContext.mResources.getString(R.string.pref_key_signonphone_custom_name), AppContext.mResources.getString(R.string.signonphone_pref_default_custom_name));
        editor.putBoolean(AppContext.mResources.getString(R.string.pref_key_signonphone_ask_for_service_provider_at_start), AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_ask_for_service_provider_at_start));

        editor.putBoolean(AppContext.mResources.getString(R.string.pref_key_enable_debug_log), AppContext.mResources.getBoolean(R.bool.pref_default_enable_debug_log));

        editor.putBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), AppContext.mResources.getBoolean(R.bool.pref_default_usepenmode));
        editor.putBoolean(AppContext.mResources.getString(R.string.pref_key_usepalmprotection), AppContext.mResources.getBoolean(R.bool.pref_default_usepalmprotection));
        editor.putBoolean(AppContext.mResources.getString(R.string.pref_key_useautopendetection), AppContext.mResources.getBoolean(R.bool.pref_default_useautopendetection));
        editor.putString(AppContext.mResources.getString(R.string.pref_key_sigcolor), AppContext.mResources.getString(R.string.pref_default_sigcolor));
        editor.putString(AppContext.mResources.getString(R.string.pref_key_sigthickness), AppContext.mResources.getString(R.string.pref_default_sigthickness));
        editor.putString(AppContext.mResources.getString(R.string.pref_key_rightlefthanded), AppContext.mResources.getString(R.string.pref_default_rightlefthanded));
        editor.putString(AppContext.mResources.getString(R.string.pref_key_leftrightlanguage), AppContext.mResources.getString(R.string.pref_default_leftrightlanguage));

        editor.apply();
    }

    /**
     * Attaches a listener so the summary is always updated with the preference value.
     * Also fires the listener once, to initialize the summary (so it shows up before the value
     * is changed.)
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // findPreference returns null when a key is not on the screen, for example after
        // setupPenSettings removed it, so such keys are skipped.
        if (null != preference) {
            //Set the listener to watch for value changes.
            preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
            // Password fields get the listener but no initial summary, so the stored password is
            // not shown when the screen opens. The initial read uses getString, so any key bound
            // here must hold a string value.
            if (!(preference instanceof EditTextPreference) || !((EditTextPreference) preference).isPasswordField()) {
                //Trigger the listener immediately with the preference's current value.
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, AppContext.mPreferences.getString(preference.getKey(), ""));
            }
        }
    }

    /**
     * Fragment for displaying the settings for stylus and finger usage
     */
    public static class SignaturePreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Loads the whole resource and ignores rootKey.
            addPreferencesFromResource(R.xml.pref_signonphone_signature);

            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_leftrightlanguage)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_sigcolor)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_sigthickness)));

            // Runs after the XML is loaded, because it looks up and removes preferences from that
            // hierarchy.
            setupPenSettings();
        }

        /**
         * Method for deleting unnecessary pen settings depending on the device
         */
        private void setupPenSettings() {
            // remove pen settings if device does not have pen support
            PreferenceGroup signaturePrefsPrefGroup = findPreference(getResources().getString(R.string.pref_key_signaturePrefs));

            // Runs when the device has no pen, or when the default resource does not allow finger
            // signing. Only a pen device that allows finger signing keeps every preference.
            if (!PenDeviceDetector.isDeviceWithPen() || !AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign)) {
                // pen mode prefs
                Preference usePenModePref = findPreference(getString(R.string.pref_key_usepenmode));
                if (usePenModePref != null) {
                    // The pen-mode option is disabled and removed only when asking for the pen is
                    // the default. Otherwise it stays visible.
                    if (PenDeviceDetector.isAskPenAsDefaultSet()) {
                        // disable and remove pen setting
                        usePenModePref.setEnabled(false);
                        if (signaturePrefsPrefGroup != null) {
                            signaturePrefsPrefGroup.removePreference(usePenModePref);
                        }
                    }

                    // Called whenever the pen-mode preference exists, whether or not it was
                    // removed.
                    PenDeviceDetector.penDeleted();

                    // Palm protection and automatic pen detection are enabled and freed from their
                    // dependency. Without this they would follow the pen-mode option, which may be
                    // gone or disabled, and could stay greyed out.
                    Preference usePalmProtectionPref = findPreference(getString(R.string.pref_key_usepalmprotection));
                    if (usePalmProtectionPref != null) {
                        usePalmProtectionPref.setEnabled(true);
                        usePalmProtectionPref.setDependency(null);
                    }

                    Preference useAutoPenDetectionPref = findPreference(getString(R.string.pref_key_useautopendetection));
                    if (useAutoPenDetectionPref != null) {
                        useAutoPenDetectionPref.setEnabled(true);
                        useAutoPenDetectionPref.setDependency(null);
                    }
                }

                // The comparison is <=, so a screen whose diagonal equals the threshold also loses
                // the handedness and field-size options.
                if (Calculate.CalcScreenDiagonal(getResources()) <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL) {
                    // small screen => remove right left handed and signature field size prefs
                    Preference rightLeftHandedPref = findPreference(getString(R.string.pref_key_rightlefthanded));
                    if (rightLeftHandedPref != null) {
                        // Disabled first, so the option stays unusable even if the group is
                        // missing and it cannot be removed.
                        rightLeftHandedPref.setEnabled(false);
                        if (signaturePrefsPrefGroup != null) {
                            signaturePrefsPrefGroup.removePreference(rightLeftHandedPref);
                        }
                    }

                    Preference sigFieldSizePref = findPreference(getString(R.string.pref_key_sigfieldSize));
                    if (sigFieldSizePref != null) {
                        sigFieldSizePref.setEnabled(false);
                        if (signaturePrefsPrefGroup != null) {
                            signaturePrefsPrefGroup.removePreference(sigFieldSizePref);
                        }
                    }
                }

                // Logged whenever the removal branch runs, even if nothing was removed.
                SIGNificantLog.d("SignOnPhoneOnline", "MainSettingsActivity setupPenSettings, pen preferences removed!");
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
     * Fragment for displaying the Security settings
     */
    public static class SecurityPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_signonphone_security);

            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_signonphone_server_username)));
            // The password gets the change listener but no initial summary, because
            // bindPreferenceSummaryToValue skips the first call for password fields.
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_signonphone_server_password)));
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
     * Fragment for displaying the custom Service Provider settings
     */
    public static class ServiceProviderPreferenceFragment extends PreferenceFragmentCompat implements IAccessorySetupListener {
        /**
         * Connection to the Accessory Service
         */
        private AccessoryServiceConnection mAccessoryServiceConnection;
        /**
         * Keeps a reference even after the switch is removed from the screen, so the accessory
         * callbacks can still run on it.
         */
        SwitchPreference mEnableAccessorySigningPref;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_signonphone_customers);

            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_signonphone_custom_url)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_key_signonphone_custom_name)));

            Preference signOnPhoneResetPref = findPreference(getString(R.string.pref_key_signonphone_reset));
            if (signOnPhoneResetPref != null) {
                // The click only asks for confirmation. Cancel does nothing more than close the
                // dialog. OK changes no preferences itself: it sets sResetUI and finishes the
                // current activity, which then closes the settings through onResume.
                signOnPhoneResetPref.setOnPreferenceClickListener(preference -> {
                    // ask the user before resetting
                    final AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.mCurrentActivity);
                    builder.setTitle(AppContext.mResources.getString(R.string.signonphone_dialog_title_information));
                    builder.setMessage(AppContext.mResources.getString(R.string.signonphone_dialog_text_doyoureallywantoreset));
                    builder.setNegativeButton(R.string.cancelText, null);
                    //register on ok dialog button click
                    builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // request UI reset and close the current activity
                            sResetUI = true;
                            AppContext.mCurrentActivity.finish();
                        }
                    });
                    // create and show dialog
                    builder.create().show();
                    // Returning true marks the click as handled.
                    return true;
                });
            }

            // activate signing by connected usb accessory
            if ((mEnableAccessorySigningPref = (SwitchPreference) findPreference(getString(R.string.pref_key_enable_accessorysigning))) != null) {
                // On devices without USB accessory support the switch is removed and gets no
                // listener.
                if (!AccessoryService.supportsUSBAccessory(AppContext.mContext)) {
                    getPreferenceScreen().removePreference(mEnableAccessorySigningPref);
                } else {
                    // The switch is locked while an accessory is attached. The attach and detach
                    // callbacks keep this state up to date.
                    mEnableAccessorySigningPref.setEnabled(!AccessoryService.isAccessoryAttached(AppContext.mContext));
                    mEnableAccessorySigningPref.setOnPreferenceChangeListener((preference, newVal) -> {
                        boolean enable = (Boolean) newVal;
                        if (enable) {
                            // activated => enable service
                            Intent serviceIntent = new Intent(getContext(), AccessoryService.class);
                            // distinguish due to needed foreground service for android O or higher
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // Android O and later require a started service to be a foreground
                                // service, so the start call depends on the SDK level.
                                AppContext.mContext.startForegroundService(serviceIntent);
                            } else {
                                AppContext.mContext.startService(serviceIntent);
                            }
                            // store the new state first, the bind check reads the saved preference
                            preference.getSharedPreferences().edit().putBoolean(preference.getKey(), true).apply();
                            // If onStart already bound the service, the connection is not null and
                            // this call does nothing.
                            bindAccessoryService();
                        } else {
                            // deactivated => stop service as well as connection
                            unbindAccessoryService();
                            Intent serviceIntent = new Intent(AppContext.mContext, AccessoryService.class);
                            AppContext.mContext.stopService(serviceIntent);
                        }
                        // Returning true lets the framework store the value. For false this is the
                        // only write; for true it repeats the earlier one.
                        return true;
                    });
                }
            }

            // enable debug-log for request
            CheckBoxPreference enableDebugLogPref = findPreference(getString(R.string.pref_key_enable_debug_log));
            if (enableDebugLogPref != null) {
                enableDebugLogPref.setOnPreferenceChangeListener((preference, newVal) -> {
                    // Takes effect at once in the log class, without waiting for the preference to
                    // be saved.
                    SIGNificantLog.sEnableDebugLog = (Boolean) newVal;
                    return true;
                });
            }

            Preference sendLogInfoButton = findPreference(getString(R.string.pref_key_signonphone_issue_report));
            if (sendLogInfoButton != null) {
                sendLogInfoButton.setOnPreferenceClickListener(preference -> {
                    // Only the first tap before the activity's next resume sends the report.
                    if (!sDoubleClickCheck) {
                        //call SignOnPhone Online issue report intent
                        sDoubleClickCheck = true;
                        IssueReportHandler.sendSignOnPhoneIssueReportIntent();
                    }
                    return true;
                });
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Paired with onStop, so the fragment is bound only while it is visible.
            bindAccessoryService();
        }

        /**
         * Binds to the Accessory Service
         */
        private void bindAccessoryService() {
            // Binds only when accessory signing is supported and turned on, and only if no
            // connection exists yet, so the switch and onStart cannot bind twice.
            if (AppContext.mContext != null &&
                    AccessoryService.supportsUSBAccessoryAndIsAccessorySigningEnabled(AppContext.mContext) &&
                    mAccessoryServiceConnection == null) {
                mAccessoryServiceConnection = new AccessoryServiceConnection();
                // The listener is registered before binding, so setup events from the connection
                // reach this fragment.
                mAccessoryServiceConnection.addAccessorySetupListener(this);

                //Bind to Accessory Service
                Intent intent = new Intent(getContext(), AccessoryService.class);
                // BIND_AUTO_CREATE creates the service if it is not running yet.
                AppContext.mContext.bindService(intent, mAccessoryServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if(sSettingsToolbarTitle != null) {
                sSettingsToolbarTitle.setText(R.string.signonphone_pref_title_service_provider);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            unbindAccessoryService();
        }

        private void unbindAccessoryService() {
            // A null connection means nothing is bound, so a second call does nothing.
            if (AppContext.mContext != null && mAccessoryServiceConnection != null) {
                //Unbind from the Accessory Service
                AppContext.mContext.unbindService(mAccessoryServiceConnection);

                //No longer listening for service setup complete events
                mAccessoryServiceConnection.removeAccessorySetupListener(this);
                // Clearing the field lets bindAccessoryService bind again on the next onStart or
                // when the switch is turned on.
                mAccessoryServiceConnection = null;
            }
        }

        @Override
        public void onAccessoryAttached(UsbAccessory usbAccessory, boolean error) {
            if (mEnableAccessorySigningPref != null) {
                // An attached accessory locks the switch, the same as at creation time.
                mEnableAccessorySigningPref.setEnabled(false);
            }
        }

        @Override
        public void onAccessoryPermissionGranted(UsbAccessory usbAccessory, boolean permissionGranted) {
            //nothing to do
        }

        @Override
        public void onAccessoryDetached(UsbAccessory usbAccessory) {
            // if Accessory detached enable preference again
            if (mEnableAccessorySigningPref != null) {
                // Detaching unlocks the switch, even on a screen where it was removed.
                mEnableAccessorySigningPref.setEnabled(true);
            }
        }
    }

}
