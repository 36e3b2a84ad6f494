/*
 * Drives the start screen's desktop button into the desktop screen, and builds the online screen
 * after storing a custom-server preference. For each screen, the shared helpMessage helper checks
 * that the help menu item shows a dialog with the expected text. The desktop test also follows the
 * About item's intent into AboutActivity and looks for the name-and-version text among its views.
 * Each activity is built by hand from the intent the previous one started, because Robolectric
 * only records started activities.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The help entries of the desktop and online menus show their help, and About shows the
 * app name and version.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void desktopMenuShowsHelpAndAbout() {
        SOPStartActivity start = Robolectric.buildActivity(SOPStartActivity.class).setup().get();
        start.findViewById(R.id.sop_start_button_desktop).performClick();
        // The start screen starts the desktop screen for a result; its recorded intent is replayed
        // so the desktop screen gets the same extras.
        SOPDesktopActivity desktop = Robolectric.buildActivity(SOPDesktopActivity.class,
                shadowOf(start).getNextStartedActivityForResult().intent).setup().get();

        assertEquals(desktop.getString(R.string.generic_dialog_signonphone_help_desktop),
                helpMessage(desktop, GenericSimpleDialog.DialogType.DIALOG_SIGNONPHONE_HELP_DESKTOP));

        shadowOf(desktop).clickMenuItem(R.id.opt_about);
        Intent aboutIntent = shadowOf(desktop).getNextStartedActivity();
        Activity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
        List<String> texts = new ArrayList<>();
        // The expected entry is the app name and the version line joined by a newline, so both
        // must sit in one TextView for contains to match.
        StartScreenTest.collectTexts(about.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains(about.getString(R.string.significant_app_name_signonphone)
                + "\n" + about.getString(R.string.about_version, AppContext.getAppVersionWithGitHash())));
    }

    @Test
    public void onlineMenuShowsHelp() {
        SOPStartActivity start = Robolectric.buildActivity(SOPStartActivity.class).setup().get();
        // the online screen with an own server, as set in the settings
        AppContext.mPreferences.edit()
                .putBoolean(start.getString(R.string.pref_key_signonphone_use_custom_url), true)
                .putString(start.getString(R.string.pref_key_signonphone_custom_url), "http://127.0.0.1:1")
                .commit();
        // Built only after the commit above, so setup reads the custom-server setting; commit,
        // unlike apply, writes synchronously.
        SOPOnlineActivity online = Robolectric.buildActivity(SOPOnlineActivity.class).setup().get();

        assertEquals(online.getString(R.string.generic_dialog_signonphone_help_web),
                helpMessage(online, GenericSimpleDialog.DialogType.DIALOG_SIGNONPHONE_HELP_WEB));
    }

    private static String helpMessage(FragmentActivity activity, GenericSimpleDialog.DialogType type) {
        shadowOf(activity).clickMenuItem(R.id.opt_help);
        // Showing a DialogFragment goes through a fragment transaction posted to the main looper,
        // so the looper is idled before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // The tag is the dialog type's toString; a different type leaves help null and the next
        // line throws.
        DialogFragment help = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.toString());
        assertTrue(help.getDialog().isShowing());
        return ((TextView) help.getDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
