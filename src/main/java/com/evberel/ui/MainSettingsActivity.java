/*
 * Builds the app's settings screens. The activity hosts an overview fragment, and each section
 * fragment (general, display, attachment, signature, envelope, security) inflates its XML and
 * hands the screen to a static handler. That handler removes entries that are unused, unlicensed
 * or unsuited to the app variant, and binds summaries to stored values. The handlers and fragments
 * share static fields: the toolbar title each fragment sets on resume, the security and signature
 * groups kept for the pattern and Bluetooth flows, the license preference, and the flag that the
 * documents folder changed. An optional CustomSettingsListener receives each group during
 * handling; onDestroy clears it and copies sample documents when the folder changed.
 */
package com.evberel.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NavUtils;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import com.evberel.handler.FileHandler;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LicenseHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.CustomSettingsListener;
import com.evberel.licensing.ProductLicense;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.preference.CheckBoxPreference;
import com.evberel.preference.EditTextPreference;
import com.evberel.preference.ListPreference;
import com.evberel.preference.SwitchPreference;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.SSLConnectionManager;

import exceptions.ProductLicenseException;

import haibison.android.lockpattern.LockPatternActivity;
import haibison.android.lockpattern.utils.AlpSettings;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class MainSettingsActivity extends SettingsViewWithActionBar implements Preference.OnPreferenceClickListener
{
    /**
     * Optional hook that every static section handler calls with its group so extra preferences
     * can be adjusted; each handler checks it for null first, and onDestroy sets it back to null.
     */
    protected static CustomSettingsListener sCustomSettingsListener;
    /**
     * Toolbar title view looked up in onCreate; every fragment's onResume writes its own section
     * title into it after a null check, so the title follows whichever section is visible.
     */
    private static TextView sSettingsToolbarTitle;
    /**
     * Set to true only by the documents folder listener after it accepts a value; reset in
     * onCreate and read in onDestroy to decide whether the sample documents are copied.
     */
    private static boolean mFolderForDocumentsChanged;
    /**
     * Kept from handleGeneralSettings so handleCustomLicenseInformation can refresh the license
     * summary after the custom license text changes; it stays null when the key is missing.
     */
    private static com.evberel.preference.Preference mLicensePref;

    /**
     * Used by the section fragments' findPref when in tablet mode; onCreate sets it to null in the
     * multi-pane branch, and findPref then falls back to each fragment's own hierarchy.
     */
    private static PreferenceFragmentCompat sMainPreferenceFragment;
    /**
     * Activity context saved in onStart; the static folder listener builds its error dialog with
     * it, since a dialog needs an activity context.
     */
    private static Context mContext;

    /**
     * Security group kept by handleSecuritySettings only when the set-password preference is used;
     * onResume and createPattern look the password and stealth entries up in it and do nothing
     * while it is null.
     */
    private static PreferenceGroup mPreferenceSecurityGroupPatternHelper;
    /**
     * Signature screen kept by setupPenSettings so onActivityResult can still find the Renreria
     * switch after the Bluetooth enable dialog returns.
     */
    private static PreferenceGroup mPreferenceSignatureGroupPatternHelper;

    // tablet
    private static boolean mIsTablet;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before the fragment transactions run, because the section handlers cast
        // AppContext.mCurrentActivity to a click listener, which works only when it is this
        // activity.
        AppContext.mCurrentActivity = this;

        sSettingsToolbarTitle = findViewById(R.id.toolbar_title);

        // The base class reports multi-pane layout; the result picks the container for the
        // overview fragment, the sidebar on tablets and the main area otherwise, and findPref in
        // the fragments also reads it.
        mIsTablet = onIsMultiPane();
        // The flag is static, so it is reset for each new activity; only a folder accepted while
        // this instance lives triggers the copy in onDestroy.
        mFolderForDocumentsChanged = false;

        if (mIsTablet)
        {
            // With this null, findPref in the section fragments uses the fragment's own
            // findPreference even in tablet mode.
            sMainPreferenceFragment = null;

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_sidebar, new MainSettingsFragment(mIsTablet))
                    .commit();

        }
        else
        {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_main, new MainSettingsFragment(mIsTablet))
                    .commit();
        }

        // Runs right after the transactions are committed but before they execute, so the seeded
        // body is already stored when the general fragment binds the body summary.
        setInitialEmailBody();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Set again on every start so static code reading these references gets this activity when
        // the user returns to the settings.
        AppContext.mCurrentActivity = this;
        // The folder error dialog uses this context; it is assigned only here, so that listener
        // depends on onStart having run.
        mContext = this;
    }

    @Override
    public void onDestroy()
    {
        // Teardown order: the custom hook is dropped first so later screens do not reuse it, then
        // the sample copy runs only when the folder changed.
        super.onDestroy();

        //disable custom settings listener
        sCustomSettingsListener = null;

        if (mFolderForDocumentsChanged)
        {
            // The copy needs all of: a changed folder, the client or standalone variant, and
            // either write permission already granted, or read permission granted and
            // requestWriteExternalStoragePermission returning true.
            if ((AppContext.isClientApp() || AppContext.isStandaloneApp()) &&
                    (PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                            (PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                                    PermissionsHandler.sharedInstance().requestWriteExternalStoragePermission(AppContext.mContext))))
            {
                // Fills the newly chosen folder with the bundled sample documents taken from raw
                // resources.
                FileHandler.copyAllSampleDocsFromRawToDisk();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's home button navigates to this activity's declared parent rather than just
        // finishing.
        if (item.getItemId() == android.R.id.home)
        {
            NavUtils.navigateUpFromSameTask(this);
            // Returning true marks the item as consumed so the base class does not handle it
            // again.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onResume also runs when the pattern screen closes, so the password entry is refreshed
        // here to show set or change depending on whether a pattern now exists.
        PreferenceGroup preferenceGroup = mPreferenceSecurityGroupPatternHelper;
        if (preferenceGroup != null)
        {
            Preference setPasswordPreference = preferenceGroup.findPreference(getString(R.string.pref_key_spectator_set_password));

            if (setPasswordPreference != null)
            {
                // This listener replaces the activity-wide one set in handleSecuritySettings and
                // goes straight to createPattern; both return false, leaving default click
                // handling to the framework.
                setPasswordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        createPattern();
                        return false;
                    }
                });

                // isPatternSaved reads the library's stored pattern, which auto-save writes when
                // the user finishes drawing it in the pattern screen started by createPattern.
                if (isPatternSaved())
                {
                    setPasswordPreference.setTitle(getString(R.string.pref_title_spectator_change_password));
                    setPasswordPreference.setSummary(getString(R.string.pref_hint_spectator_change_password));
                }
                else
                {
                    setPasswordPreference.setTitle(getString(R.string.pref_title_spectator_set_password));
                    setPasswordPreference.setSummary(getString(R.string.pref_hint_spectator_set_password));
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 10 is the Bluetooth enable request from sPenPreferenceChangeListener. A refusal
        // unchecks the Renreria switch so the stored setting does not claim Renreria mode while
        // Bluetooth stays off.
        switch (requestCode)
        {
            // request to enable Bluetooth
            case 10:
                // Only the result of request code 10 is inspected; any other code falls through to
                // the empty default.
                switch (resultCode)
                {
                    case Activity.RESULT_OK:
                        SIGNificantLog.d("MainSettingsActivity onActivityResult: Bluetooth got turned on.");
                        break;
                    case Activity.RESULT_CANCELED:
                        SIGNificantLog.d("MainSettingsActivity onActivityResult: Bluetooth did not get turned on!");
                        // The group is null if the signature screen was never opened; then the
                        // refusal only gets logged.
                        PreferenceGroup preferenceGroup = mPreferenceSignatureGroupPatternHelper;
                        if (preferenceGroup != null)
                        {
                            // setChecked stores false but does not invoke the change listener, so
                            // sPenPreferenceChangeListener does not run again and Bluetooth is
                            // left alone.
                            SwitchPreference useRenreriaPenModePreference = (SwitchPreference)preferenceGroup.findPreference(getResources().getString(R.string.pref_key_use_renreria_penmode));
                            useRenreriaPenModePreference.setChecked(false);
                        }
                        break;
                    default:
                }
                break;
            default:
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // The licensing key comes from AppContext.mResources and the password key from this
        // activity; a licensing click shows the license list, a password click starts pattern
        // creation, and any other key does nothing.
        if (preference.getKey().equals(AppContext.mResources.getString((R.string.pref_key_licensing))))
        {
            createPreferenceLicenseList();
        }
        else if (preference.getKey().equals(getString(R.string.pref_key_spectator_set_password)))
        {
            createPattern();
        }
        // Returning false leaves the click unconsumed, so any intent or fragment set on the
        // preference is still handled by the framework.
        return false;
    }

    private void createPreferenceLicenseList()
    {
        // Every entry of the license preference store is listed; when the store is empty no dialog
        // is shown at all.
        Map<String, ?> licenseKeys = LicenseHandler.getLicensePreference().getAll();
        CharSequence[] entries = null;

        if (licenseKeys.size() > 0)
        {
            Set<String> keys = licenseKeys.keySet();
            entries = new CharSequence[keys.size()];
            int i = 0;
            // Rows follow the key set's iteration order, and the index counter fills the array in
            // that order, so the array holds exactly one row per key.
            for (String key : keys)
            {
                // Each row is the key, a line break, then the stored value; a key K with value V
                // shows K on the first line and V below it.
                entries[i] = key + "\n" + licenseKeys.get(key);
                i++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(AppContext.mResources.getString(R.string.license_license));
            // Tapping a row only closes the dialog; the list is for display.
            builder.setItems(entries, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // do nothing
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @SuppressLint("NewApi")
    private static void handleGeneralSettings(PreferenceGroup generalSettings)
    {
        // hide if not used as preference
        final EditTextPreference target_storage_folder = (EditTextPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_sigdata_folder));
        // Every block in this handler follows one rule: find the preference by key, remove it when
        // isPreferenceUsed is false or a variant or license condition excludes it, otherwise
        // attach a listener or bind its summary; a key not in the group is skipped.
        if (target_storage_folder != null)
        {
            if (target_storage_folder.isPreferenceUsed() == false)
            {
                generalSettings.removePreference(target_storage_folder);
            }
            else
            {
                target_storage_folder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newVal)
                    {
                        // The entered text is a folder relative to external storage; with base
                        // /storage/emulated/0/ the input Sign/../Docs becomes
                        // /storage/emulated/0/Docs below and is stored as Docs.
                        String newValue = (String) newVal;
                        String baseDir = Environment.getExternalStorageDirectory().toString() + File.separator;
                        String publicsigdatafolder = null;

                        try
                        {
                            File fileDir = new File(baseDir + newValue);
                            // getCanonicalPath collapses dot segments, so the prefix test sees the
                            // real target; an IOException leaves the path null and sends the input
                            // to the error branch.
                            publicsigdatafolder = fileDir.getCanonicalPath();
                        }
                        catch (IOException e)
                        {
                            // lets handle this below
                        }

                        // Inputs that climb out of the base, such as ../other, fail the prefix
                        // test; an empty input fails too, since the canonical base has no trailing
                        // separator and so does not start with baseDir.
                        if (publicsigdatafolder != null && publicsigdatafolder.startsWith(baseDir))
                        {
                            // Only the normalized relative part is kept and published to
                            // FileHandler's static folder and full path, so file operations use
                            // the new folder at once.
                            publicsigdatafolder = publicsigdatafolder.substring(baseDir.length());
                            FileHandler.sPublicsigdatafolder = publicsigdatafolder;
                            FileHandler.sPublicsigdatapath = baseDir + publicsigdatafolder;
                            preference.setSummary(publicsigdatafolder);
                            // Writes the normalized folder back into the preference so the editor
                            // shows the cleaned value, not the raw input.
                            target_storage_folder.setText(publicsigdatafolder);
                            // Marks the folder as changed so onDestroy copies the sample documents
                            // into it.
                            mFolderForDocumentsChanged = true;
                        }
                        else
                        {
                            // Built with mContext from onStart; the static listener has no
                            // activity of its own.
                            new AlertDialog.Builder(mContext)
                                    .setTitle(AppContext.mResources.getString(R.string.error_generic))
                                    .setMessage(AppContext.mResources.getString(R.string.error_invalid_start_parameters_please_reenter))
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener()
                                            {
                                                @SuppressLint("RestrictedApi")
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    target_storage_folder.performClick();
                                                    // Puts the last accepted folder back only when one
                                                    // is known; a null or empty folder leaves the
                                                    // reopened editor as it is.
                                                    if (FileHandler.sPublicsigdatafolder != null && !FileHandler.sPublicsigdatafolder.isEmpty())
                                                    {
                                                        target_storage_folder.setText(FileHandler.sPublicsigdatafolder);
                                                    }
                                                }
                                            }).show();
                            return false;
                        }
                        // Returns true only for an accepted folder, so a rejected value is not
                        // stored. The error dialog's OK handler is what reopens the editor and
                        // puts the last accepted folder back.
                        return true;
                    }
                });
                // Summary starts from the stored folder text, or is empty when none is stored;
                // afterwards only the change listener above updates it.
                target_storage_folder.setSummary(AppContext.mPreferences.getString(target_storage_folder.getKey(), ""));
            }
        }

        // hide if not used as preference
        CheckBoxPreference useSigDataFolder = (CheckBoxPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_use_sigdata_folder));
        if (useSigDataFolder != null)
        {
            if (useSigDataFolder.isPreferenceUsed() == false)
            {
                generalSettings.removePreference(useSigDataFolder);
            }
        }

        // The server URL summary follows its stored value; the test environment switch below also
        // refreshes it when it rewrites the URL.
        final EditTextPreference serverURLPref = (EditTextPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_server_url));
        if (serverURLPref != null)
        {
            if (serverURLPref.isPreferenceUsed() == false)
            {
                generalSettings.removePreference(serverURLPref);
            }
            else
            {
                bindPreferenceSummaryToValue(serverURLPref);
            }
        }

        // Bulk loading entries appear only when the resource default enables the icon and the app
        // is the client variant; this flag decides both the bulk loading server URL and the
        // don't-show-again checkbox.
        boolean showBulkloadingIcon = AppContext.mResources.getBoolean(R.bool.pref_default_use_bulkloading_icon);
        if (showBulkloadingIcon && AppContext.isClientApp())
        {
            showBulkloadingIcon = true;
        }
        else
        {
            showBulkloadingIcon = false;
        }
        final EditTextPreference bulkLoadingServerURLPref = (EditTextPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_bulkloading_server));
        if (bulkLoadingServerURLPref != null)
        {
            // Removed when the icon is not shown or the entry is unused; otherwise its summary is
            // bound to the stored server.
            if (!showBulkloadingIcon |
                    !bulkLoadingServerURLPref.isPreferenceUsed())
            {
                generalSettings.removePreference(bulkLoadingServerURLPref);
            }
            else
            {
                bindPreferenceSummaryToValue(bulkLoadingServerURLPref);
            }
        }

        final CheckBoxPreference useTestenvironment = (CheckBoxPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_use_testenvironment));
        if (useTestenvironment != null)
        {
            if (!useTestenvironment.isPreferenceUsed())
            {
                generalSettings.removePreference(useTestenvironment);
            }
            else
            {
                // Toggling the test environment rewrites both server URLs in storage from resource
                // defaults: checking it stores the test server and test bulk loading URLs,
                // unchecking restores the regular ones.
                useTestenvironment.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newVal)
                    {
                        String serverUrl;
                        String bulkLoadingServerUrl;

                        if ((Boolean) newVal)
                        {
                            //store testenvironment URLs
                            serverUrl = AppContext.mResources.getString(R.string.pref_default_server4_url_testenvironment);
                            bulkLoadingServerUrl = AppContext.mResources.getString(R.string.pref_default_bulkloading_server_testenvironment);
                        }
                        else
                        {
                            //store regular URLs
                            serverUrl = AppContext.mResources.getString(R.string.pref_default_server4_url);
                            bulkLoadingServerUrl = AppContext.mResources.getString(R.string.pref_default_bulkloading_server);
                        }

                        // store url and bulkloading server
                        SharedPreferences.Editor editor = AppContext.mPreferences.edit();
                        // Both URLs are written in one editor, so they always change together.
                        editor.putString(AppContext.mResources.getString(R.string.pref_key_server_url), serverUrl);
                        editor.putString(AppContext.mResources.getString(R.string.pref_key_bulkloading_server), bulkLoadingServerUrl);
                        // commit writes synchronously, so the new URLs are in storage before this
                        // listener returns.
                        editor.commit();

                        //refresh server settings summaries
                        if (serverURLPref != null)
                        {
                            // Calling the shared summary listener directly shows the new URL in
                            // the summary without waiting for a change event on that preference;
                            // it is skipped when the entry was not found or was removed earlier.
                            sBindPreferenceSummaryToValueListener.onPreferenceChange(serverURLPref, serverUrl);
                        }

                        if (bulkLoadingServerURLPref != null)
                        {
                            sBindPreferenceSummaryToValueListener.onPreferenceChange(bulkLoadingServerURLPref, bulkLoadingServerUrl);
                        }

                        // Returning true lets the framework store the checkbox value itself.
                        return true;
                    }
                });
            }
        }

        final EditTextPreference serverUsernamePref = (EditTextPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_server_username));
        if (serverUsernamePref != null)
        {
            if (serverUsernamePref.isPreferenceUsed() == false)
            {
                generalSettings.removePreference(serverUsernamePref);
            }
            else
            {
                // Username summary mirrors the stored text through the shared listener.
                bindPreferenceSummaryToValue(serverUsernamePref);
            }
        }

        final EditTextPreference serverPasswordPref = (EditTextPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_server_password));
        if (serverPasswordPref != null)
        {
            if (serverPasswordPref.isPreferenceUsed() == false)
            {
                generalSettings.removePreference(serverPasswordPref);
            }
            else
            {
                // If this entry is a password field, bindPreferenceSummaryToValue skips the
                // initial summary and the listener never writes the value into the summary, so the
                // password is not displayed.
                bindPreferenceSummaryToValue(serverPasswordPref);
            }
        }

        final EditTextPreference customLicenseInfo = (EditTextPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_custom_license_info));
        if (customLicenseInfo != null)
        {
            if (customLicenseInfo.isPreferenceUsed() == false)
            {
                generalSettings.removePreference(customLicenseInfo);
            }
            else
            {
                // Binding runs the listener at once with the stored text, which trims trailing
                // spaces and passes the text to handleCustomLicenseInformation; that method acts
                // only when the text differs from its cached copy.
                bindPreferenceSummaryToValue(customLicenseInfo);
            }
        }

        // hide for standalone or if not used as preference
        CheckBoxPreference useNTLMAuthentication = (CheckBoxPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_use_ntlm_authentication));
        if (useNTLMAuthentication != null)
        {
            // NTLM authentication is hidden for the standalone variant as well as when unused.
            if ((AppContext.isStandaloneApp() == true) | (useNTLMAuthentication.isPreferenceUsed() == false))
            {
                generalSettings.removePreference(useNTLMAuthentication);
            }
        }

        // hide for standalone or if not used as preference
        CheckBoxPreference saveServerCredentials = (CheckBoxPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_server_save_all_credentials));
        if (saveServerCredentials != null)
        {
            // Saving server credentials is hidden for the standalone variant or when unused.
            if ((AppContext.isStandaloneApp() == true) | (saveServerCredentials.isPreferenceUsed() == false))
            {
                generalSettings.removePreference(saveServerCredentials);
            }
        }

        CheckBoxPreference bulkloadingDialogDontShowAgainPref = (CheckBoxPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_bulkloading_dialog_dont_show_again));
        if (bulkloadingDialogDontShowAgainPref != null)
        {
            // Shares showBulkloadingIcon with the server URL above, so both bulk loading entries
            // vanish together.
            if (!showBulkloadingIcon | (bulkloadingDialogDontShowAgainPref.isPreferenceUsed() == false))
            {
                generalSettings.removePreference(bulkloadingDialogDontShowAgainPref);
            }
        }

        // hide if not used as preference
        final ListPreference storage_style = (ListPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_save_file_mode));
        if (storage_style != null)
        {
            if (storage_style.isPreferenceUsed() == false)
            {
                generalSettings.removePreference(storage_style);
            }
            else
            {
                // List summaries show the entry label matching the stored value, found through
                // findIndexOfValue in the shared listener.
                bindPreferenceSummaryToValue(storage_style);
            }
        }

        // hide if not used as preference
        final ListPreference storage_style_onSent = (ListPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_send_file_mode));
        if (storage_style_onSent != null)
        {
            if (storage_style_onSent.isPreferenceUsed() == false)
            {
                generalSettings.removePreference(storage_style_onSent);
            }
            else
            {
                bindPreferenceSummaryToValue(storage_style_onSent);
            }
        }

        // hide if not used as preference
        final ListPreference storage_style_onViewIn = (ListPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_viewin_file_mode));
        if (storage_style_onViewIn != null)
        {
            if (storage_style_onViewIn.isPreferenceUsed() == false)
            {
                generalSettings.removePreference(storage_style_onViewIn);
            }
            else
            {
                bindPreferenceSummaryToValue(storage_style_onViewIn);
            }
        }

        // Read once and applied to both the email subject and body, so the license combination
        // hides or shows them together.
        boolean allowEmailSubjectAndBodyChanges = LicenseCombinationHandler.sharedInstance().allowEmailSubjectAndBodyChanges();

        // hide if license combination prohibits changes, also hide when pref shall not be used
        final EditTextPreference email_subject = (EditTextPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_email_subject));
        if (email_subject != null)
        {
            if (!allowEmailSubjectAndBodyChanges |
                    (email_subject.isPreferenceUsed() == false))
            {
                generalSettings.removePreference(email_subject);
            }
            else
            {
                bindPreferenceSummaryToValue(email_subject);
            }
        }

        // hide if license combination prohibits changes, also hide when pref shall not be used
        final EditTextPreference email_body = (EditTextPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_email_body));
        if (email_body != null)
        {
            if (!allowEmailSubjectAndBodyChanges |
                    (email_body.isPreferenceUsed() == false))
            {
                generalSettings.removePreference(email_body);
            }
            else
            {
                bindPreferenceSummaryToValue(email_body);
            }
        }

        // Stored in the static field so handleCustomLicenseInformation can update it later.
        mLicensePref = (com.evberel.preference.Preference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_licensing));
        if (mLicensePref != null)
        {
            if (mLicensePref.isPreferenceUsed() == false)
            {
                generalSettings.removePreference(mLicensePref);
            }
            else
            {
                // The listener is the current activity, which implements
                // OnPreferenceClickListener, so a click reaches onPreferenceClick and opens the
                // license list.
                mLicensePref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) AppContext.mCurrentActivity);
                // Summary shows the email and device id text built by DeviceUuidFactory.
                mLicensePref.setSummary(DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext));
            }
        }

        // hide if not client app or not used as preference
        SwitchPreference autoSyncPref = (SwitchPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_autosync));
        if (autoSyncPref != null)
        {
            // The auto sync switch is kept only for the client variant, while the interval below
            // is removed only for standalone.
            if ((!AppContext.isClientApp()) |
                    (autoSyncPref.isPreferenceUsed() == false))
            {
                generalSettings.removePreference(autoSyncPref);
            }
        }

        // hide for standalone or if not used as preference
        final EditTextPreference autoSyncIntervallPref = (EditTextPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_autosync_intervall));
        if (autoSyncIntervallPref != null)
        {
            if ((AppContext.isStandaloneApp()) |
                    (autoSyncIntervallPref.isPreferenceUsed() == false))
            {
                generalSettings.removePreference(autoSyncIntervallPref);
            }
            else
            {
                // The interval summary shows its stored text.
                bindPreferenceSummaryToValue(autoSyncIntervallPref);
            }
        }

        // update the debug log state on change
        Preference debugLogPref = (CheckBoxPreference) generalSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_enable_debug_log));
        if (debugLogPref != null)
        {
            // The static log flag changes as soon as the box is toggled, with no restart;
            // returning true also stores the value.
            debugLogPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newVal)
                {
                    SIGNificantLog.sEnableDebugLog = (Boolean) newVal;
                    return true;
                }
            });
        }

        // Runs after every built-in removal in this group, so the hook sees the reduced set.
        if (sCustomSettingsListener != null)
        {
            sCustomSettingsListener.handleCustomGeneralSettings(generalSettings);
        }
    }

    private static void handleDisplaySettings(PreferenceGroup displaySettings)
    {
        // hide for standalone or if not used as preference
        CheckBoxPreference showInfoGuidePref = (CheckBoxPreference) displaySettings.findPreference(AppContext.mResources.getString(R.string.pref_key_showinfoguide));
        if (showInfoGuidePref != null)
        {
            // The info guide option is hidden for the standalone variant or when unused.
            if ((AppContext.isStandaloneApp()) |
                    (showInfoGuidePref.isPreferenceUsed() == false))
            {
                displaySettings.removePreference(showInfoGuidePref);
            }
        }

        // hide if not used as preference
        CheckBoxPreference preserveActiveDoc = (CheckBoxPreference) displaySettings.findPreference(AppContext.mResources.getString(R.string.pref_key_preserve_active_document));
        if (preserveActiveDoc != null)
        {
            if (preserveActiveDoc.isPreferenceUsed() == false)
            {
                displaySettings.removePreference(preserveActiveDoc);
            }
        }

        // hide for standalone or if not used as preference
        CheckBoxPreference showSyncButton = (CheckBoxPreference) displaySettings.findPreference(AppContext.mResources.getString(R.string.pref_key_show_sync_button));
        if (showSyncButton != null)
        {
            if ((AppContext.isStandaloneApp()) |
                    (showSyncButton.isPreferenceUsed() == false))
            {
                displaySettings.removePreference(showSyncButton);
            }
        }

        // hide for standalone or if not used as preference
        CheckBoxPreference finishRejectButtons = (CheckBoxPreference) displaySettings.findPreference(AppContext.mResources.getString(R.string.pref_key_actionbar_finish_reject_buttons));
        if (finishRejectButtons != null)
        {
            if ((AppContext.isStandaloneApp()) |
                    (finishRejectButtons.isPreferenceUsed() == false))
            {
                displaySettings.removePreference(finishRejectButtons);
            }
        }

        // hide if not used as preference
        final ListPreference gfxResolution = (ListPreference) displaySettings.findPreference(AppContext.mResources.getString(R.string.pref_key_gfx_resolution));
        if (gfxResolution != null)
        {
            if (gfxResolution.isPreferenceUsed() == false)
            {
                displaySettings.removePreference(gfxResolution);
            }
            else
            {
                // Summary shows the label of the chosen resolution.
                bindPreferenceSummaryToValue(gfxResolution);
            }
        }

        // hide if not used as preference
        CheckBoxPreference combineFolder = (CheckBoxPreference) displaySettings.findPreference(AppContext.mResources.getString(R.string.pref_key_combine_folder));
        if (combineFolder != null)
        {
            if (combineFolder.isPreferenceUsed() == false)
            {
                displaySettings.removePreference(combineFolder);
            }
        }

        // hide if not used as preference
        final ListPreference workstep_comparator_type_selection = (ListPreference) displaySettings.findPreference(AppContext.mResources.getString(R.string.pref_key_workstep_comparator_type_selection));
        if (workstep_comparator_type_selection != null)
        {
            if (workstep_comparator_type_selection.isPreferenceUsed() == false)
            {
                displaySettings.removePreference(workstep_comparator_type_selection);
            }
            else
            {
                // Entries and values are swapped per variant before binding, so the summary lookup
                // uses the matching list; if the app is neither variant, the lists from the XML
                // stay.
                if (AppContext.isStandaloneApp())
                {
                    workstep_comparator_type_selection.setEntries(R.array.workstep_comparator_names_standalone);
                    workstep_comparator_type_selection.setEntryValues(R.array.pref_default_workstep_comparator_types_entry_keys_standalone);
                }
                else if (AppContext.isClientApp())
                {
                    workstep_comparator_type_selection.setEntries(R.array.workstep_comparator_names);
                    workstep_comparator_type_selection.setEntryValues(R.array.pref_default_workstep_comparator_types_entry_keys);
                }

                // Binding after the swap means a stored value missing from the new values list
                // leaves the summary empty.
                bindPreferenceSummaryToValue(workstep_comparator_type_selection);
            }
        }

        // hide if not used as preference
        CheckBoxPreference enable_folder_category = (CheckBoxPreference) displaySettings.findPreference(AppContext.mResources.getString(R.string.pref_key_enable_folder_category));
        if (enable_folder_category != null)
        {
            if (enable_folder_category.isPreferenceUsed() == false)
            {
                displaySettings.removePreference(enable_folder_category);
            }
        }

        // hide if not used as preference
        final CheckBoxPreference use_colorpicker = (CheckBoxPreference) displaySettings.findPreference(AppContext.mResources.getString(R.string.pref_key_use_simple_color_picker));
        if (use_colorpicker != null)
        {
            if (use_colorpicker.isPreferenceUsed() == false)
            {
                displaySettings.removePreference(use_colorpicker);
            }
        }

        // Here the hook runs before the last two checks, so it still sees the ad hoc picture and
        // vertical scrolling entries, which may be removed after it returns.
        if (sCustomSettingsListener != null)
        {
            sCustomSettingsListener.handleCustomDisplaySettings(displaySettings);
        }

        // hide if not standalone or not used as preference
        final CheckBoxPreference adhoc_pic_as_task = (CheckBoxPreference) displaySettings.findPreference(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_picture_asTask));
        if (adhoc_pic_as_task != null)
        {
            // The ad hoc picture option is hidden for every variant except standalone, or when
            // unused.
            if ((!AppContext.isStandaloneApp()) |
                    (adhoc_pic_as_task.isPreferenceUsed() == false))
            {
                displaySettings.removePreference(adhoc_pic_as_task);
            }
        }

        // hide if not used as preference
        CheckBoxPreference useVerticalScrolling = (CheckBoxPreference) displaySettings.findPreference(AppContext.mResources.getString(R.string.pref_key_document_viewer_use_vertical_scrolling));
        if (useVerticalScrolling != null)
        {
            if (useVerticalScrolling.isPreferenceUsed() == false)
            {
                displaySettings.removePreference(useVerticalScrolling);
            }
        }
    }

    private static void handleAttachmentSettings(PreferenceGroup attachmentSettings)
    {
        // hide if not used as preference
        final ListPreference fotosize = (ListPreference) attachmentSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_fotoSize));
        if (fotosize != null)
        {
            if (fotosize.isPreferenceUsed() == false)
            {
                attachmentSettings.removePreference(fotosize);
            }
            else
            {
                // Photo size summary shows the chosen list label.
                bindPreferenceSummaryToValue(fotosize);
            }
        }

        // hide if not used as preference
        final ListPreference maxattachmentsize = (ListPreference) attachmentSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_max_attachment_size));
        if (maxattachmentsize != null)
        {
            if (maxattachmentsize.isPreferenceUsed() == false)
            {
                attachmentSettings.removePreference(maxattachmentsize);
            }
            else
            {
                // Maximum attachment size summary shows the chosen list label.
                bindPreferenceSummaryToValue(maxattachmentsize);
            }
        }

        // Hook receives the attachment group after both removals.
        if (sCustomSettingsListener != null)
        {
            sCustomSettingsListener.handleCustomAttachmentSettings(attachmentSettings);
        }
    }

    private static void handleSignatureSettings(PreferenceGroup signatureSettings)
    {
        // These two are bound without a usage check; a missing key gives null, which
        // bindPreferenceSummaryToValue ignores. setupPenSettingsInternal may still remove them
        // later on small screens.
        bindPreferenceSummaryToValue(signatureSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_rightlefthanded)));
        bindPreferenceSummaryToValue(signatureSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_sigfieldSize)));

        // hide if not used as preference
        CheckBoxPreference demoLicense = (CheckBoxPreference) signatureSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_DemoLicense));
        if (demoLicense != null)
        {
            if (demoLicense.isPreferenceUsed() == false)
            {
                signatureSettings.removePreference(demoLicense);
            }
        }

        // hide if not used as preference
        final ListPreference leftrightlanguage = (ListPreference) signatureSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_leftrightlanguage));
        if (leftrightlanguage != null)
        {
            if (leftrightlanguage.isPreferenceUsed() == false)
            {
                signatureSettings.removePreference(leftrightlanguage);
            }
            else
            {
                bindPreferenceSummaryToValue(leftrightlanguage);
            }
        }

        // hide if not used as preference
        CheckBoxPreference useLocation = (CheckBoxPreference) signatureSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_use_location));
        if (useLocation != null)
        {
            if (useLocation.isPreferenceUsed() == false)
            {
                signatureSettings.removePreference(useLocation);
            }
        }

        // hide when location services are not enabled or not used as preference
        CheckBoxPreference ask4Location = (CheckBoxPreference) signatureSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_ask_4_location));
        if (ask4Location != null)
        {
            // Short-circuit or: location status is queried only when the preference is in use, and
            // a disabled location service hides the prompt.
            if ((!ask4Location.isPreferenceUsed()) ||
                    (!LocationHandler.isLocationEnabled()))
            {
                signatureSettings.removePreference(ask4Location);
            }
        }

        // hide if not used as preference
        final CheckBoxPreference show_dateLocation_on_signature = (CheckBoxPreference) signatureSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_show_date_location_signature));
        if (show_dateLocation_on_signature != null)
        {
            if (show_dateLocation_on_signature.isPreferenceUsed() == false)
            {
                signatureSettings.removePreference(show_dateLocation_on_signature);
            }
        }

        // hide if not used as preference
        final ListPreference sigthickness = (ListPreference) signatureSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_sigthickness));
        if (sigthickness != null)
        {
            if (sigthickness.isPreferenceUsed() == false)
            {
                signatureSettings.removePreference(sigthickness);
            }
            else
            {
                bindPreferenceSummaryToValue(sigthickness);
            }
        }

        // hide if pref says so, also hide if not shown as preference
        boolean allow_change_sigcolor = AppContext.mResources.getBoolean(R.bool.pref_default_allow_change_sig_color);
        final ListPreference sigcolor = (ListPreference) signatureSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_sigcolor));
        if (sigcolor != null)
        {
            if (!allow_change_sigcolor | (sigcolor.isPreferenceUsed() == false))
            {
                signatureSettings.removePreference(sigcolor);
            }
            else
            {
                bindPreferenceSummaryToValue(sigcolor);
            }
        }

        // hide if not used as preference
        final CheckBoxPreference enter_signature_on_task_clicked = (CheckBoxPreference) signatureSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_enter_signature_on_task_clicked));
        if (enter_signature_on_task_clicked != null)
        {
            if (enter_signature_on_task_clicked.isPreferenceUsed() == false)
            {
                signatureSettings.removePreference(enter_signature_on_task_clicked);
            }
        }

        // hide if not standalone or not used as preference
        final CheckBoxPreference adhoc_sig_as_task = (CheckBoxPreference) signatureSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask));
        if (adhoc_sig_as_task != null)
        {
            if ((!AppContext.isStandaloneApp()) |
                    (adhoc_sig_as_task.isPreferenceUsed() == false))
            {
                signatureSettings.removePreference(adhoc_sig_as_task);
            }
        }

        // hide if not client app or not used as preference
        final SwitchPreference immediateSingConnection = (SwitchPreference) signatureSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_immediate_sign_connection));
        if (immediateSingConnection != null)
        {
            // The immediate sign connection switch is kept only for the client variant.
            if ((!AppContext.isClientApp()) |
                    (immediateSingConnection.isPreferenceUsed() == false))
            {
                signatureSettings.removePreference(immediateSingConnection);
            }
        }

        // hide if not standalone or not used as preference
        SwitchPreference allowModifications = (SwitchPreference) signatureSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_ST_allow_modifications_after_signature));
        if (allowModifications != null)
        {
            // Modifications after signing are offered only in the standalone variant.
            if ((!AppContext.isStandaloneApp()) |
                    (allowModifications.isPreferenceUsed() == false))
            {
                signatureSettings.removePreference(allowModifications);
            }
        }

        // Hook runs before setupPenSettings, which is called after this handler by the signature
        // fragment.
        if (sCustomSettingsListener != null)
        {
            sCustomSettingsListener.handleCustomSignatureSettings(signatureSettings);
        }
    }

    private static boolean isRenreriaCompatible()
    {
        boolean renreriaCompatible;

        // Renreria use needs Bluetooth LE and SDK level 19 or above
        if (AppContext.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            renreriaCompatible = true;
            SIGNificantLog.w("Significant", "MainSettingsActivity, setupPenSettings, Renreria Stylus CAN be used on this device!");
        }
        else
        {
            SIGNificantLog.w("Significant", "MainSettingsActivity, setupPenSettings, Renreria Stylus can't be used on this device!");
            renreriaCompatible = false;
        }

        return renreriaCompatible;
    }

    @SuppressLint("NewApi")
    private static void setupPenSettingsInternal(boolean isDeviceWithPen, boolean renreriaCompatible, PreferenceGroup signatureSettings, Preference usePenModePref, Preference useRenreriaPenModePref, Preference usePalmProtection, Preference useAutoPenDetection, Preference rightlefthanded, Preference sigfieldSize)
    {
        Resources resources = AppContext.mResources;

        // The pen branch runs only when a pen was detected and this resource flag is true; every
        // other case takes the else branch, which removes or unlocks entries.
        boolean penModeAllowed = resources.getBoolean(R.bool.pref_default_finger_allowed_to_sign);
        if ((isDeviceWithPen) && (penModeAllowed))
        {
            // get stored value
            SharedPreferences pref = AppContext.mPreferences;
            // Stored pen mode, falling back to the resource default, decides the starting Renreria
            // state and the enabled state of palm protection and auto pen detection.
            boolean usepenmode = pref.getBoolean(resources.getString(R.string.pref_key_usepenmode), resources.getBoolean(R.bool.pref_default_usepenmode));

            if (useRenreriaPenModePref != null)
            {
                // The pen-mode listener enforces only one direction: turning pen mode on unchecks
                // Renreria. Turning Renreria on does not touch pen mode here; the Renreria switch's own
                // listener handles only Bluetooth.
                if (renreriaCompatible)
                {
                    // Pen mode and Renreria pen mode are kept exclusive. If pen mode is already
                    // stored as on, the Renreria switch starts unchecked.
                    if (usepenmode)
                    {
                        // default is only on when no normal pen (penmode) is activated
                        ((SwitchPreference) useRenreriaPenModePref).setChecked(false);
                    }
                    //add listener to set pref value to false when usePenMode is turned on
                    usePenModePref.setOnPreferenceChangeListener((preference, newVal) ->
                     {
                         // Turning pen mode on clears the Renreria switch; turning it off leaves
                         // Renreria unchanged.
                         boolean newPrefValue = (boolean) newVal;
                         if (newPrefValue)
                         {
                             ((SwitchPreference) useRenreriaPenModePref).setChecked(false);
                         }
                         // Returning true lets pen mode store its new value.
                         return true;
                     });
                }
                else
                {
                    // Without Renreria support the switch is removed. Palm protection and auto pen
                    // detection then take their enabled state directly from pen mode, inverted,
                    // with any XML dependency cleared so only these setEnabled calls govern them.
                    useRenreriaPenModePref.setEnabled(false);
                    signatureSettings.removePreference(useRenreriaPenModePref);

                    // also make use palm protection visible, if applicable
                    if (usePalmProtection != null)
                    {
                        // Inverted: stored pen mode on disables both entries, so usepenmode true
                        // gives setEnabled(false).
                        usePalmProtection.setEnabled(!usepenmode);
                        usePalmProtection.setDependency(null);
                    }

                    if (useAutoPenDetection != null)
                    {
                        useAutoPenDetection.setEnabled(!usepenmode);
                        useAutoPenDetection.setDependency(null);
                    }

                    //add listener to make palmProtectPref  and autoPenDetectPref available if usePenMode is turned on
                    usePenModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                    {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newVal)
                        {
                            boolean newPrefValue = (boolean) newVal;
                            // Same inversion on each change, so checking pen mode disables palm
                            // protection and auto detection at once.
                            usePalmProtection.setEnabled(!newPrefValue);
                            useAutoPenDetection.setEnabled(!newPrefValue);
                            return true;
                        }
                    });
                }
            }
        }

        else
        {
            if (usePenModePref != null)
            {
                // The pen mode switch is removed only when PenDeviceDetector reports the
                // ask-pen-as-default setting; penDeleted runs in both cases.
                if (PenDeviceDetector.isAskPenAsDefaultSet())
                {
                    usePenModePref.setEnabled(false);
                    signatureSettings.removePreference(usePenModePref);
                }
                // Tells the detector the pen is gone on every pass through this branch, even when
                // the switch stays visible.
                PenDeviceDetector.penDeleted();

                if (useRenreriaPenModePref != null)
                {
                    if (renreriaCompatible)
                    {
                        // allow renreria penmode while leaving penmode alone
                        useRenreriaPenModePref.setEnabled(true);
                        // Clearing the dependency lets the Renreria switch stay enabled regardless of
                        // the pen-mode value.
                        useRenreriaPenModePref.setDependency(null);
                    }
                    else
                    {
                        // With no pen and no Renreria support, the Renreria switch is removed and
                        // both dependent entries are enabled unconditionally, with their XML
                        // dependency cleared.
                        useRenreriaPenModePref.setEnabled(false);
                        signatureSettings.removePreference(useRenreriaPenModePref);

                        // also make use palm protection visible, if applicable
                        if (usePalmProtection != null)
                        {
                            usePalmProtection.setEnabled(true);
                            usePalmProtection.setDependency(null);
                        }

                        if (useAutoPenDetection != null)
                        {
                            useAutoPenDetection.setEnabled(true);
                            useAutoPenDetection.setDependency(null);
                        }
                    }
                }
            }

            // hide left/right handed and signature field size preferences on small screens
            double screenDiagonal = Calculate.CalcScreenDiagonal(resources);

            // Screens whose diagonal is at or below FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL
            // lose handedness and signature field size; this check is only in the no-pen branch,
            // so devices in the pen branch keep both.
            if (screenDiagonal <= FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL)
            {
                if (rightlefthanded != null)
                {
                    rightlefthanded.setEnabled(false);
                    signatureSettings.removePreference(rightlefthanded);
                }
                if (sigfieldSize != null)
                {
                    sigfieldSize.setEnabled(false);
                    signatureSettings.removePreference(sigfieldSize);
                }
            }

            // Logged at the end of the no-pen branch, whether or not anything was actually
            // removed.
            SIGNificantLog.d("MainSettingsActivity setupPenSettings, pen preferences removed!");
        }
    }

    private static void handleSecuritySettings(PreferenceGroup preferenceSecurityGroup)
    {
        // Spectator mode itself is removed only when unused.
        SwitchPreference spectatorModePrefernce = (SwitchPreference) preferenceSecurityGroup.findPreference(AppContext.mResources.getString(R.string.pref_key_spectator_mode));
        if (spectatorModePrefernce != null)
        {
            if ((spectatorModePrefernce.isPreferenceUsed() == false))
            {
                preferenceSecurityGroup.removePreference(spectatorModePrefernce);
            }
        }

        // hide if not used as preference
        final ListPreference spectatorModeTimePreference = (ListPreference) preferenceSecurityGroup.findPreference(AppContext.mResources.getString(R.string.pref_key_spectator_mode_time));
        if (spectatorModeTimePreference != null)
        {
            if (spectatorModeTimePreference.isPreferenceUsed() == false)
            {
                preferenceSecurityGroup.removePreference(spectatorModeTimePreference);
            }
            else
            {
                // The lock timeout summary shows the chosen list label.
                bindPreferenceSummaryToValue(spectatorModeTimePreference);
            }
        }

        // hide if not used as preference
        final CheckBoxPreference spectatorModePasswordBeforeLockPref = (CheckBoxPreference) preferenceSecurityGroup.findPreference(AppContext.mResources.getString(R.string.pref_key_spectator_password_before_lock));
        if (spectatorModePasswordBeforeLockPref != null)
        {
            if (spectatorModePasswordBeforeLockPref.isPreferenceUsed() == false)
            {
                preferenceSecurityGroup.removePreference(spectatorModePasswordBeforeLockPref);
            }
        }

        // hide if not used as preference
        CheckBoxPreference stealthModePreferenceCheck = (CheckBoxPreference) preferenceSecurityGroup.findPreference(AppContext.mResources.getString(R.string.pref_key_stealth_mode));
        if (stealthModePreferenceCheck != null)
        {
            if (stealthModePreferenceCheck.isPreferenceUsed() == false)
            {
                preferenceSecurityGroup.removePreference(stealthModePreferenceCheck);
            }
        }

        // hide if not used as preference
        CheckBoxPreference spectatorModeAttachmentsPreferenceCheck = (CheckBoxPreference) preferenceSecurityGroup.findPreference(AppContext.mResources.getString(R.string.pref_key_spectator_mode_attachments));
        if (spectatorModeAttachmentsPreferenceCheck != null)
        {
            if (spectatorModeAttachmentsPreferenceCheck.isPreferenceUsed() == false)
            {
                preferenceSecurityGroup.removePreference(spectatorModeAttachmentsPreferenceCheck);
            }
        }

        // hide if not used as preference
        com.evberel.preference.Preference setPasswordPref = (com.evberel.preference.Preference) preferenceSecurityGroup.findPreference(AppContext.mResources.getString(R.string.pref_key_spectator_set_password));
        if (setPasswordPref != null)
        {
            if (setPasswordPref.isPreferenceUsed())
            {
                // The group is kept only when the password entry is used; createPattern and
                // onResume depend on this field being non-null.
                mPreferenceSecurityGroupPatternHelper = preferenceSecurityGroup;
                // The cast works because this activity implements OnPreferenceClickListener;
                // clicks reach onPreferenceClick, which calls createPattern.
                setPasswordPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) AppContext.mCurrentActivity);
                // Title and summary read change when a pattern is already stored and set
                // otherwise; onResume repeats this check after pattern creation.
                if (isPatternSaved())
                {
                    setPasswordPref.setTitle(AppContext.mResources.getString(R.string.pref_title_spectator_change_password));
                    setPasswordPref.setSummary(AppContext.mResources.getString(R.string.pref_hint_spectator_change_password));
                }
                else
                {
                    setPasswordPref.setTitle(AppContext.mResources.getString(R.string.pref_title_spectator_set_password));
                    setPasswordPref.setSummary(AppContext.mResources.getString(R.string.pref_hint_spectator_set_password));
                }
            }
            else
            {
                preferenceSecurityGroup.removePreference(setPasswordPref);
            }
        }

        // only show if available, i.e. if keychain use is allowed in client app
        Preference resetClientCertPref = (com.evberel.preference.Preference) preferenceSecurityGroup.findPreference(AppContext.mResources.getString(R.string.pref_key_reset_client_certificate));
        if (resetClientCertPref != null)
        {
            // Short-circuit: the keychain resource flag is read only for the client variant, and
            // both must hold for the reset entry to stay.
            if ((!AppContext.isClientApp()) ||
                    (!AppContext.mResources.getBoolean(R.bool.pref_default_use_client_certificate_from_keychain_for_ssl_connections)))
            {
                preferenceSecurityGroup.removePreference(resetClientCertPref);
            }
            else
            {
                resetClientCertPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        // Clears the client certificate held by SSLConnectionManager; returning
                        // true marks the click as handled.
                        SSLConnectionManager.resetClientCertificate();
                        return true;
                    }
                });
            }
        }

        // Hook receives the security group after all built-in removals.
        if (sCustomSettingsListener != null)
        {
            sCustomSettingsListener.handleCustomSecuritySettings(preferenceSecurityGroup);
        }

    }

    private static void handleEnvelopeSettings(PreferenceGroup envelopeSettings)
    {
        // hide if not client app or not shown as preference
        SwitchPreference allowAdhocEnvelopeCreation = (SwitchPreference) envelopeSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_allow_adhoc_envelope_creation));
        if (allowAdhocEnvelopeCreation != null)
        {
            // Ad hoc envelope creation is offered only in the client variant.
            if ((!AppContext.isClientApp()) |
                    (allowAdhocEnvelopeCreation.isPreferenceUsed() == false))
            {
                envelopeSettings.removePreference(allowAdhocEnvelopeCreation);
            }
        }

        final ListPreference maxDocs = (ListPreference) envelopeSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_maximum_amount_adhoc_envelope_documents));
        if (maxDocs != null)
        {
            if (maxDocs.isPreferenceUsed() == false)
            {
                envelopeSettings.removePreference(maxDocs);
            }
            else
            {
                // Maximum documents summary shows the chosen list label.
                bindPreferenceSummaryToValue(maxDocs);
            }
        }

        // hide for standalone or if not used as preference
        CheckBoxPreference useCurrentDoc = (CheckBoxPreference) envelopeSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_use_currentDocRef_for_appendAttach));
        if (useCurrentDoc != null)
        {
            if ((AppContext.isStandaloneApp()) |
                    (useCurrentDoc.isPreferenceUsed() == false))
            {
                envelopeSettings.removePreference(useCurrentDoc);
            }
        }

        // hide for standalone or if not used as preference
        CheckBoxPreference viewCurrentDoc = (CheckBoxPreference) envelopeSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_view_currentDocRef_in));
        if (viewCurrentDoc != null)
        {
            if ((AppContext.isStandaloneApp()) |
                    (viewCurrentDoc.isPreferenceUsed() == false))
            {
                envelopeSettings.removePreference(viewCurrentDoc);
            }
        }

        // hide for standalone or if not used as preference
        CheckBoxPreference enableNavigationButtons = (CheckBoxPreference) envelopeSettings.findPreference(AppContext.mResources.getString(R.string.pref_key_show_envelope_back_next));
        if (enableNavigationButtons != null)
        {
            if ((AppContext.isStandaloneApp()) |
                    (enableNavigationButtons.isPreferenceUsed() == false))
            {
                envelopeSettings.removePreference(enableNavigationButtons);
            }
        }

        // Hook receives the envelope group after all built-in removals.
        if (sCustomSettingsListener != null)
        {
            sCustomSettingsListener.handleCustomEnvelopeSettings(envelopeSettings);
        }
    }

    private void setInitialEmailBody()
    {
        // The default body is the email_text resource with the app name formatted into it.
        String initial_email_body = AppContext.mResources.getString(R.string.email_text, AppContext.getAppName());

        // Only an absent or empty body is replaced, so a body the user wrote is kept; apply
        // updates memory at once and writes to disk in the background.
        if (AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_email_body), "").equals(""))
        {
            SharedPreferences.Editor editor = AppContext.mPreferences.edit();
            editor.putString(AppContext.mCurrentActivity.getString(R.string.pref_key_email_body), initial_email_body);
            editor.apply();
        }
    }

    private static void handleCustomLicenseInformation(String newValue)
    {
        //activate license and store new information
        SharedPreferences settingsPrefs = AppContext.mContext.getSharedPreferences("CachedPreferences",
                MODE_PRIVATE);
        // The last processed license text is kept in a separate private preferences file under
        // this key; comparing against it makes repeated refreshes with the same text do nothing.
        String getCustomLicenseInfo = "custom_license_information";
        String oldCustomLicenseInformation = settingsPrefs.getString(getCustomLicenseInfo, "");
        // Null or unchanged text returns at once; binding the summary at screen creation with the
        // already cached text triggers no license check.
        if (newValue != null && !oldCustomLicenseInformation.equals(newValue))
        {
            //store new custom license info in settings
            settingsPrefs.edit()
                    .putString(getCustomLicenseInfo,
                            newValue)
                    .apply();

            //check license and make app available if valid
            if (AppContext.isStandaloneApp())
            {
                // Standalone only: the file named license in the app's files directory is loaded,
                // and the license counts as valid only when checkValid returns true.
                ProductLicense productLicense = ProductLicense.loadFromFile(AppContext.mContext.getFilesDir().getAbsolutePath() + File.separator + "license");
                boolean isLicenseValid = false;

                if (productLicense != null)
                {
                    try
                    {
                        if (productLicense.checkValid())
                        {
                            LicenseHandler.setProductLicense(productLicense);
                            SIGNificantLog.d("ProductLicense IS VALID!");
                            isLicenseValid = true;
                        }
                        else
                        {
                            // no, is not valid
                            SIGNificantLog.w("Significant", "ProductLicense is not valid!");
                        }

                    }
                    catch (ProductLicenseException e)
                    {
                        // A check that throws is treated like an invalid license, so
                        // isLicenseValid stays false.
                        e.printStackTrace();
                        SIGNificantLog.w("Significant", "ProductLicense is not valid!");
                    }
                }
                else
                {
                    SIGNificantLog.w("Significant", "found no ProductLicense file!");
                }

                // Called for every outcome, so a missing, invalid or throwing license sets the
                // licensed state to false.
                LicenseHandler.setLicensedState(isLicenseValid);
            }

            //update license pref summary, if necessary
            if (mLicensePref != null && mLicensePref.isPreferenceUsed())
            {
                // The summary refresh runs for both variants once new text has been stored.
                mLicensePref.setSummary(DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext));
            }
        }
    }

    protected static void bindPreferenceSummaryToValue(Preference preference)
    {
        // Set the listener to watch for value changes.
        if (preference != null)
        {
            // The shared listener replaces any change listener set earlier on this preference, so
            // a preference that needs its own listener must not be bound after that listener is
            // attached.
            preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

            // Trigger the listener immediately with the preference's
            // current value.
            if ((preference instanceof EditTextPreference) && (((EditTextPreference) preference).isPasswordField()))
            {
                // do nothing
            }
            else
            {
                // The stored value is read as a string with an empty default, which suits text and
                // list entries; for a list, an empty stored value matches no entry and the summary
                // becomes null.
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, AppContext.mPreferences.getString(preference.getKey(), ""));
            }
        }
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            // All branches work on the string form of the value, whether a list value, the license
            // text or a URL.
            String stringValue = value.toString();

            if (preference instanceof ListPreference)
            {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for a value not among the entry values, which blanks
                // the summary; value 2 in values 1, 2 shows the second entry label.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
            }
            else if (AppContext.mResources.getString(R.string.pref_key_custom_license_info).equals(preference.getKey()))
            {
                // Custom license text gets its own branch: trimmed, shown, then passed on to the
                // license check.
                if (stringValue != null)
                {
                    // remove trailing whitespaces
                    boolean trimmedValue = false;
                    // Only trailing space characters are removed, one per pass, so ABC followed by
                    // two spaces becomes ABC after two passes; tabs and leading spaces stay.
                    while (stringValue.endsWith(" "))
                    {
                        stringValue = stringValue.substring(0, stringValue.length() - 1);
                        trimmedValue = true;
                    }

                    // Storage is rewritten only when something was trimmed, and commit writes it
                    // synchronously.
                    if (trimmedValue)
                    {
                        //save altered value
                        SharedPreferences.Editor editor = AppContext.mPreferences.edit();
                        editor.putString(AppContext.mResources.getString(R.string.pref_key_custom_license_info), stringValue);
                        editor.commit();
                    }

                    // show the trimmed value
                    preference.setSummary(stringValue);

                    // Every refresh of this key reaches the license check, which filters unchanged
                    // text itself.
                    handleCustomLicenseInformation(stringValue);
                }
            }
            else
            {
                // For all other preferences, set the summary to the value's
                // simple string representation. Password fields keep their summary.
                if (!((preference instanceof EditTextPreference) && ((EditTextPreference) preference).isPasswordField()))
                {
                    // Any other preference shows its raw string, unless it is a password field.
                    preference.setSummary(stringValue);
                }
            }
            // Always true, so the framework stores the new value for every preference bound to
            // this listener.
            return true;
        }
    };

    private void createPattern()
    {
        // Does nothing until handleSecuritySettings has kept the security group, meaning the
        // password entry is in use.
        if (mPreferenceSecurityGroupPatternHelper != null)
        {
            // Auto-save makes the library store the drawn pattern itself, which isPatternSaved
            // later reads back.
            AlpSettings.Security.setAutoSavePattern(AppContext.mContext, true);
            // Stealth mode of the pattern screen mirrors the stealth checkbox; a missing checkbox
            // counts as off.
            TwoStatePreference stealthModePreference = (CheckBoxPreference) mPreferenceSecurityGroupPatternHelper.findPreference(getString(R.string.pref_key_stealth_mode));
            AlpSettings.Display.setStealthMode(AppContext.mContext,
                    stealthModePreference != null && stealthModePreference.isChecked());
            // Started without a result code; onResume refreshes the password entry when the user
            // returns.
            Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, AppContext.mContext,
                    SIGNificantLockpatternActivity.class);
            startActivity(intent);
        }
    }

    private static boolean isPatternSaved()
    {
        // Any non-null stored pattern counts as saved, whatever its length.
        char[] savedPattern = AlpSettings.Security.getPattern(AppContext.mContext);
        return savedPattern != null;
    }

    // Create the fragments for tablet mode
    // ============================================================================================
    // ============================================================================================
    // ============================================================================================

    //This fragment shows the overview when multipane preferences are used
    public static class MainSettingsFragment extends TabletSettingsOverviewFragment
    {
        /**
         * No-argument constructor so the framework can recreate the fragment on its own.
         */
        public MainSettingsFragment(){}

        protected MainSettingsFragment(boolean isTablet)
        {
            // Passes the tablet flag on to the overview base class.
            super(isTablet);
        }

        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
        {
            // The client variant loads the full overview XML; every other variant loads the
            // standalone overview.
            if (AppContext.isClientApp())
            {
                setPreferencesFromResource(R.xml.pref_main_settings, rootKey);
            }
            else
            {
                setPreferencesFromResource(R.xml.pref_main_settings_standalone, rootKey);
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // Restores the main settings title whenever the overview becomes visible again.
            if (sSettingsToolbarTitle != null)
                sSettingsToolbarTitle.setText(R.string.title_activity_main_settings);
        }
    }

    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
        {
            //GeneralPreferenceFragment is always called from MainSettingsFragment and thus tablets if multipane is required
            addPreferencesFromResource(R.xml.pref_main_general);
            // The handler runs right after inflation, so entries are removed before the screen is
            // first shown.
            handleGeneralSettings(this.getPreferenceScreen());
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // Sets the general section title each time this screen resumes.
            if (sSettingsToolbarTitle != null)
                sSettingsToolbarTitle.setText(R.string.pref_title_mainPrefs);
        }
    }

    public static class DisplayPreferenceFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
        {
            //DisplayPreferenceFragment is always called from MainSettingsFragment and thus tablets if multipane is required
            addPreferencesFromResource(R.xml.pref_main_display);
            // Runs the shared display handler first, then the client-only finish/reject setup.
            handleDisplaySettings(this.getPreferenceScreen());

            // Finish/reject setup is only for the client variant; the standalone variant already
            // lost that checkbox in handleDisplaySettings.
            if (AppContext.isClientApp())
            {
                handleActionBarFinishReject();
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();
            if (sSettingsToolbarTitle != null)
                sSettingsToolbarTitle.setText(R.string.pref_title_displayPrefs);
        }

        private void handleActionBarFinishReject()
        {
            // Three resource flags decide the finish/reject option: the user option must be
            // allowed and at least one of finish or reject enabled.
            boolean isFinishRejectallowed = getResources().getBoolean(R.bool.pref_default_user_option_actionbar_finish_reject);
            boolean isFinishallowed = getResources().getBoolean(R.bool.pref_default_actionbar_finish);
            boolean isRejectallowed = getResources().getBoolean(R.bool.pref_default_actionbar_reject);
            CheckBoxPreference finishRejectPref = (CheckBoxPreference) findPref(getString(R.string.pref_key_actionbar_finish_reject_buttons));

            if (finishRejectPref != null)
            {

                // With the user option and finish allowed but reject not allowed, this is true and
                // only the finish part is labelled.
                boolean setFinishRejectEnabled = isFinishRejectallowed && (isFinishallowed || isRejectallowed);
                finishRejectPref.setEnabled(setFinishRejectEnabled);
                if (setFinishRejectEnabled)
                {
                    StringBuilder finishRejectButtons = new StringBuilder();

                    // Builds the label from the button titles; with titles F and R, both allowed
                    // gives F-/R-, and reject alone gives R-.
                    if (isFinishallowed)
                    {
                        finishRejectButtons.append(getString(R.string.opt_finish_title));
                        finishRejectButtons.append("-");
                        if (isRejectallowed)
                        {
                            finishRejectButtons.append("/");
                        }
                    }
                    if (isRejectallowed)
                    {
                        finishRejectButtons.append(getString(R.string.opt_reject_title));
                        finishRejectButtons.append("-");
                    }

                    // The same label fills both the title and summary templates.
                    finishRejectPref.setTitle(String.format(getString(R.string.pref_title_actionbar_finish_reject_buttons), finishRejectButtons.toString()));
                    finishRejectPref.setSummary(String.format(getString(R.string.pref_hint_actionbar_finish_reject_buttons), finishRejectButtons.toString()));
                }
                else
                {
                    //remove unused pref
                    PreferenceGroup displayPrefs = (PreferenceGroup) findPref(getResources().getString(R.string.pref_key_displayPrefs));
                    if (displayPrefs != null)
                    {
                        displayPrefs.removePreference(finishRejectPref);
                    }
                }
            }
        }

        private androidx.preference.Preference findPref(String keyword)
        {
            // In tablet mode with the overview fragment set, keys are looked up there; otherwise
            // in this fragment's own hierarchy.
            if (mIsTablet && sMainPreferenceFragment != null)
            {
                return sMainPreferenceFragment.findPreference(keyword);
            }
            else
            {
                return findPreference(keyword);
            }
        }
    }

    public static class AttachmentPreferenceFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
        {
            //AttachmentPreferenceFragment is always called from MainSettingsFragment and thus tablets if multipane is required
            addPreferencesFromResource(R.xml.pref_main_attachment);
            // Attachment handling runs right after inflation.
            handleAttachmentSettings(this.getPreferenceScreen());
        }

        @Override
        public void onResume()
        {
            super.onResume();
            if (sSettingsToolbarTitle != null)
                sSettingsToolbarTitle.setText(R.string.pref_title_attachmentPrefs);
        }
    }

    public static class SignaturePreferenceFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
        {
            //SignaturePreferenceFragment is always called from MainSettingsFragment and thus tablets if multipane is required
            addPreferencesFromResource(R.xml.pref_main_signature);
            // Usage-based removals come first, so setupPenSettings sees the reduced group and may
            // remove further pen and size entries.
            handleSignatureSettings(this.getPreferenceScreen());
            setupPenSettings();

        }

        @Override
        public void onResume()
        {
            super.onResume();
            if (sSettingsToolbarTitle != null)
                sSettingsToolbarTitle.setText(R.string.pref_title_signaturePrefs);
        }

        private void setupPenSettings()
        {
            // Compatibility is computed once and passed in, so the feature check and its log run
            // once per screen creation.
            boolean renreriaCompatible = isRenreriaCompatible();

            // The group found by this key is the one setupPenSettingsInternal removes pen entries
            // from.
            PreferenceGroup signatureSettings = (PreferenceGroup) findPref(getResources().getString(R.string.pref_key_signaturePrefs));

            // get pref devices elements
            Preference usePenModePref = findPref(getResources().getString(R.string.pref_key_usepenmode));
            Preference useAutoPenDetect = findPref(getResources().getString(R.string.pref_key_useautopendetection));
            Preference usePalmProtect = findPref(getResources().getString(R.string.pref_key_usepalmprotection));
            Preference rightlefthanded = findPref(getResources().getString(R.string.pref_key_rightlefthanded));
            Preference sigfieldsize = findPref(getResources().getString(R.string.pref_key_sigfieldSize));
            Preference useRenreriaPenModePref = findPref(getResources().getString(R.string.pref_key_use_renreria_penmode));

            // The Bluetooth listener goes on the Renreria switch. setupPenSettingsInternal installs
            // its listeners only on the pen-mode preference, so neither replaces the other.
            useRenreriaPenModePref.setOnPreferenceChangeListener(sPenPreferenceChangeListener);

            // Stored for onActivityResult, which must find the Renreria switch after the Bluetooth
            // dialog returns.
            mPreferenceSignatureGroupPatternHelper = getPreferenceScreen();
            setupPenSettingsInternal(PenDeviceDetector.isDeviceWithPen(), renreriaCompatible, signatureSettings, usePenModePref, useRenreriaPenModePref, usePalmProtect, useAutoPenDetect, rightlefthanded, sigfieldsize);
        }

        private androidx.preference.Preference findPref(String keyword)
        {
            if (mIsTablet && sMainPreferenceFragment != null)
            {
                return sMainPreferenceFragment.findPreference(keyword);
            }
            else
            {
                // Normal lookup inside this fragment's own screen.
                return findPreference(keyword);
            }
        }
    }

    /**
     * Attached to the Renreria switch. Checking it while Bluetooth is off asks the system to enable
     * Bluetooth. Unchecking it turns Bluetooth off only when the resource flag allows it and
     * Bluetooth is on. A null adapter means no Bluetooth, and nothing happens. It always returns
     * true, so the new value is stored either way.
     */
    private static Preference.OnPreferenceChangeListener sPenPreferenceChangeListener = new Preference.OnPreferenceChangeListener()
    {
        @SuppressLint("NewApi")
        @Override
        public boolean onPreferenceChange(Preference preference, Object o)
        {
            // The new switch value decides whether Bluetooth is requested or may be turned off.
            boolean isChecked = (Boolean) o;

            // The key check makes the listener do nothing if it is attached to any other
            // preference.
            if ((preference.getKey()).equals(AppContext.mResources.getString(R.string.pref_key_use_renreria_penmode)))
            {
                // Fetched on every change, so the current adapter state is used.
                BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();

                /*
                 * If the adapter is null, then Bluetooth is not supported.
                 */
                if (mBtAdapter != null)
                {
                    // Ensure Bluetooth is enabled
                    if (isChecked)
                    {
                        if (!mBtAdapter.isEnabled())
                        {
                            // Request code 10 matches the case in onActivityResult; the result is
                            // delivered to the current activity, which starts the request.
                            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // Make sure that the intent supplies the result code we will check in onActivityResult()
                            AppContext.mCurrentActivity.startActivityForResult(enableIntent, 10);
                        }
                    }
                    else if ((AppContext.mResources.getBoolean(R.bool.pref_default_disable_bluetooth_after_renreria_pensetting_unchecked))
                            && (mBtAdapter.isEnabled()))
                    {
                        // turn Bluetooth off again
                        mBtAdapter.disable();
                    }
                }
            }
            // Returning true keeps the new switch value even while the enable request is still
            // pending; onActivityResult unchecks it on refusal.
            return true;
        }
    };

    public static class EnvelopePreferenceFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
        {
            //EnvelopePreferenceFragment is always called from MainSettingsFragment and thus tablets if multipane is required
            addPreferencesFromResource(R.xml.pref_main_envelopes);
            // Envelope handling runs right after inflation.
            handleEnvelopeSettings(this.getPreferenceScreen());
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // Sets the envelope section title on each resume.
            if (sSettingsToolbarTitle != null)
                sSettingsToolbarTitle.setText(R.string.pref_title_envelopePrefs);
        }
    }

    public static class SecurityPreferenceFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
        {
            //SecurityPreferenceFragment is always called from MainSettingsFragment and thus tablets if multipane is required
            addPreferencesFromResource(R.xml.pref_main_security);
            // Security handling runs right after inflation; it also stores the group that
            // createPattern and onResume use.
            handleSecuritySettings(this.getPreferenceScreen());
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // Sets the security section title on each resume.
            if (sSettingsToolbarTitle != null)
                sSettingsToolbarTitle.setText(R.string.pref_title_securityPrefs);
        }
    }
}
