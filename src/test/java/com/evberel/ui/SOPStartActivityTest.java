/*
 * Tests the launcher screen in three ways. The first test checks that, with the shipped permission
 * list, no dialog appears and each start button opens its screen. The second test adds one
 * required permission to the shared PermissionsHandler list, answers the system request by hand
 * and checks that the dialog gives way to the start view. The third test follows a reset from
 * start screen to desktop to settings and back, handing each activity result on by hand, and
 * checks that the stored settings and the saved customer are cleared. The ActivityController of
 * each screen is kept so that it can be paused and resumed in order.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;

import com.evberel.helper.AppContext;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.permissions.UsedPermission;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPFileHandler;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.ui.dialog.PermissionsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher, its permission dialog, the start view "Both" and the reset of the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SOPStartActivityTest {

    /**
     * The shipped flags ask only for optional permissions (location, Bluetooth, camera), which are
     * requested where they are used, so the dialog is skipped and the choices show at once.
     */
    @Test
    public void startShowsChoicesThatOpenTheScreens() {
        SOPStartActivity activity = Robolectric.buildActivity(SOPStartActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // No dialog at all means the permission check passed without asking.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sop_start_root).getVisibility());

        activity.findViewById(R.id.sop_start_button_desktop).performClick();
        // Desktop and settings are started for a result, while online and about use plain starts;
        // each getNext call takes the started intent off the queue.
        ShadowActivity.IntentForResult desktop = shadow.getNextStartedActivityForResult();
        assertEquals(SOPDesktopActivity.class.getName(), desktop.intent.getComponent().getClassName());

        activity.findViewById(R.id.sop_start_button_online).performClick();
        assertEquals(SOPServiceProviderActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.sop_start_button_settings).performClick();
        assertEquals(SOPSettingsActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());

        activity.findViewById(R.id.sop_start_button_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A required permission (as READ_PHONE_STATE is below API 29 when its flag is on; the test
     * adds the entry that init() would add) that is not granted shows dialog 116 first; its OK button appears once the permission is granted and
     * then opens the start view.
     */
    @Test
    public void requiredPermissionShowsDialogBeforeChoices() {
        PermissionsHandler handler = PermissionsHandler.sharedInstance();
        Application application = RuntimeEnvironment.getApplication();
        // The list's current size is passed as the first argument; the entry goes into the
        // process-wide singleton, so it affects every later screen in this run.
        UsedPermission phoneState = new UsedPermission(handler.mUsedPermissions.size(), Manifest.permission.READ_PHONE_STATE, true, 0, "Phone", "Device id");
        handler.mUsedPermissions.add(phoneState);
        // The finally block takes the entry out again even when an assertion fails, so later tests
        // see the shipped list.
        try {
            SOPStartActivity activity = Robolectric.buildActivity(SOPStartActivity.class).setup().get();
            PermissionsDialog dialog = (PermissionsDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The start view stays INVISIBLE, not GONE, while the dialog is up.
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.sop_start_root).getVisibility());
            assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

            // "Request all", the user grants the phone state, and the system answers
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // The shadow only records permission requests and never answers them, so the test
            // builds the answer itself.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                // Only READ_PHONE_STATE is marked granted in the answer; any other permission in
                // the same request is denied.
                results[i] = Manifest.permission.READ_PHONE_STATE.equals(request.requestedPermissions[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            // The grant is also made in the shadow application, so later permission checks agree
            // with the result array.
            shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            // The request code is passed back unchanged so the activity can match this answer to
            // the request it made.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

            // The OK button becoming visible proves the dialog re-checked the permission after the
            // result came in.
            assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            assertFalse(dialog.isShowing());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.sop_start_root).getVisibility());
        } finally {
            handler.mUsedPermissions.remove(phoneState);
        }
    }

    /**
     * Reset in the settings opened from the desktop screen: the desktop screen returns to the
     * start screen, which puts the settings back to their defaults and forgets the saved customer.
     */
    @Test
    public void resetFromDesktopSettingsRestoresDefaults() {
        // The controller is kept because the start screen must later be stopped, get its result
        // and be restarted like a real back stack.
        ActivityController<SOPStartActivity> start = Robolectric.buildActivity(SOPStartActivity.class).setup();
        SharedPreferences preferences = AppContext.mPreferences;
        String sigColorKey = start.get().getString(R.string.pref_key_sigcolor);
        // commit writes at once, and a non-default colour makes the reset visible.
        preferences.edit().putString(sigColorKey, "#C00000").commit();
        // A saved customer is written so that its removal can be checked.
        SOPFileHandler.saveCustomerToFile(new SOPCustomer("http://127.0.0.1:1", "Customer"));
        assertNotNull(SOPFileHandler.getCustomerFromFile());

        start.get().findViewById(R.id.sop_start_button_desktop).performClick();
        ShadowActivity.IntentForResult desktopRequest = shadowOf(start.get()).getNextStartedActivityForResult();
        // Stopping the start screen before the desktop appears matches the lifecycle order on a
        // device.
        start.pause().stop();
        ActivityController<SOPDesktopActivity> desktop = Robolectric.buildActivity(SOPDesktopActivity.class, desktopRequest.intent).setup();

        shadowOf(desktop.get()).clickMenuItem(R.id.opt_prefs);
        ShadowActivity.IntentForResult settingsRequest = shadowOf(desktop.get()).getNextStartedActivityForResult();
        desktop.pause().stop();
        SOPSettingsActivity settings = Robolectric.buildActivity(SOPSettingsActivity.class, settingsRequest.intent).setup().get();

        PreferenceFragmentCompat page = SOPSettingsActivityTest.openPage(settings, SOPSettingsActivity.ServiceProviderPreferenceFragment.class);
        page.findPreference(settings.getString(R.string.pref_key_signonphone_reset)).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());

        // The desktop gets RESULT_CANCELED from settings yet still finishes with RESULT_OK, so the
        // reset reaches it by some means other than the settings result code.
        shadowOf(desktop.get()).receiveResult(settingsRequest.intent, Activity.RESULT_CANCELED, null);
        assertTrue(desktop.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(desktop.get()).getResultCode());

        // The result is delivered before restart and resume, so the start screen sees it before it
        // comes back.
        shadowOf(start.get()).receiveResult(desktopRequest.intent, Activity.RESULT_OK, null);
        start.restart().resume();

        // Only after the resume are the colour back at its default and the customer file gone.
        assertEquals(start.get().getString(R.string.pref_default_sigcolor), preferences.getString(sigColorKey, null));
        assertNull(SOPFileHandler.getCustomerFromFile());
        // The static sReset flag has to be false again, or later screens in the same run would
        // still see a pending reset.
        assertFalse(SOPStartActivity.sReset);
        assertEquals(View.VISIBLE, start.get().findViewById(R.id.sop_start_root).getVisibility());
    }
}
