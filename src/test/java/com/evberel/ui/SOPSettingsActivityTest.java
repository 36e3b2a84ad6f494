/*
 * Drives the settings screen the way a user would: it opens the start screen, presses its settings
 * button and starts the settings activity from the intent that button sent. It then opens three
 * pages from the settings overview and checks that each one shows a key preference. On the
 * signature page it picks an entry from the colour list dialog and checks two things: the stored
 * value and the summary. openPage is static so that the start-screen test can reuse it. Before
 * each call, the page opened earlier must be popped so that the overview is shown again.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.evberel.helper.AppContext;
import com.evberel.preference.ListPreference;
import com.evberel.signature_sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings pages open from the overview, and a signature setting chosen in its list
 * dialog is stored under the key the capture screen reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SOPSettingsActivityTest {

    @Test
    public void pagesOpenAndSignatureColourIsStored() {
        SOPStartActivity start = Robolectric.buildActivity(SOPStartActivity.class).setup().get();
        start.findViewById(R.id.sop_start_button_settings).performClick();
        // The settings activity is built from the exact intent the start screen queued, so it gets
        // whatever extras the start screen put there.
        SOPSettingsActivity settings = Robolectric.buildActivity(SOPSettingsActivity.class,
                shadowOf(start).getNextStartedActivityForResult().intent).setup().get();

        assertNotNull(openPage(settings, SOPSettingsActivity.ServiceProviderPreferenceFragment.class)
                .findPreference(settings.getString(R.string.pref_key_signonphone_custom_url)));
        // Popping the page puts the overview back in settings_main; otherwise the next openPage
        // would read the page's preferences instead of the overview entries.
        settings.getSupportFragmentManager().popBackStackImmediate();
        assertNotNull(openPage(settings, SOPSettingsActivity.SecurityPreferenceFragment.class)
                .findPreference(settings.getString(R.string.pref_key_signonphone_server_username)));
        settings.getSupportFragmentManager().popBackStackImmediate();
        PreferenceFragmentCompat signaturePage = openPage(settings, SOPSettingsActivity.SignaturePreferenceFragment.class);

        String key = settings.getString(R.string.pref_key_sigcolor);
        ListPreference colour = signaturePage.findPreference(key);
        colour.performClick();
        // The click only schedules the dialog fragment, so the main looper must run before the
        // fragment can be found under the preference key tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment colourDialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(key);
        ListView choices = ((AlertDialog) colourDialog.getDialog()).getListView();
        int red = 3;
        // performItemClick needs the row view, its position and its id; all three are taken for
        // position 3 so the list handles the click like a real tap.
        choices.performItemClick(choices.getChildAt(red), red, choices.getItemIdAtPosition(red));
        // Running the looper again lets the dialog close and the preference change go through
        // before anything is read.
        shadowOf(Looper.getMainLooper()).idle();

        String[] values = settings.getResources().getStringArray(R.array.pref_sigcolor_values);
        // The stored value comes from the values array and the summary from the entries array,
        // both at the same index 3, so the two arrays must stay in step.
        assertEquals(values[red], AppContext.mPreferences.getString(key, null));
        assertEquals(settings.getResources().getStringArray(R.array.pref_sigcolor_entries)[red], colour.getSummary().toString());
    }

    /**
     * Clicks the overview entry that opens the given page and returns the page shown.
     */
    static <T extends PreferenceFragmentCompat> T openPage(SOPSettingsActivity settings, Class<T> pageClass) {
        // Runs pending fragment transactions first, so settings_main holds the committed overview
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat overview = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_main);
        PreferenceScreen screen = overview.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference entry = screen.getPreference(i);
            // An entry opens a page when its fragment class name matches; every matching entry is
            // clicked.
            if (pageClass.getName().equals(entry.getFragment())) {
                entry.performClick();
            }
        }
        // The click only queues the fragment replacement, and this second idle commits it.
        shadowOf(Looper.getMainLooper()).idle();
        // Class.cast throws if no entry matched and the overview is still shown, so a missing
        // entry fails here rather than returning the wrong page.
        return pageClass.cast(settings.getSupportFragmentManager().findFragmentById(R.id.settings_main));
    }
}
