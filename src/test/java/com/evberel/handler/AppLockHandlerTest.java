/*
 * Robolectric tests of the app lock on the online screen. The setup initialises AppContext with a
 * plain activity, saves the first customer of the offline mapping and stores a username and
 * password in the preferences. It then starts SOPOnlineActivity, whose lock dialog is
 * AppLockHandler.sSessionDialog. One test shortens the session through reflection, logs in and
 * waits for the dialog to come back; the other checks that wrong or empty passwords leave it open
 * with the error text. The login helper types a password, presses the neutral button and runs the
 * main looper.
 */
package com.evberel.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPFileHandler;
import com.evberel.ui.SOPOnlineActivity;
import com.evberel.ui.dialog.AuthentificationDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** The online screen locks the app session and only the saved password unlocks it. */
@RunWith(RobolectricTestRunner.class)
public class AppLockHandlerTest {

    private ActivityController<SOPOnlineActivity> mController;

    @Before
    public void openOnlineScreen() {
        // AppContext is set up first because the later steps read AppContext.mPreferences and
        // mResources.
        AppContext.init(Robolectric.buildActivity(Activity.class).setup().get());
        SOPFileHandler.saveCustomerToFile(FileHandler.loadSignOnPhoneOfflineMappingFromResources().mCustomers.get(0));
        // the app was unlocked with this login before (the first login is saved)
        AppContext.mPreferences.edit()
                .putString(AppContext.mResources.getString(R.string.pref_key_server_username), "clerk")
                .putString(AppContext.mResources.getString(R.string.pref_key_server_password), "s3cret").commit();
        // The activity is built only after the preferences hold the login, so the lock dialog it
        // opens has those values to compare with.
        mController = Robolectric.buildActivity(SOPOnlineActivity.class).setup();
    }

    @After
    public void closeOnlineScreen() {
        // Pause, stop and destroy end the activity so no screen survives into the next test.
        mController.pause().stop().destroy();
    }

    @Test
    public void sessionTimeoutAsksAgainAndRightPasswordUnlocks() throws Exception {
        AuthentificationDialog atStart = AppLockHandler.sSessionDialog;
        assertTrue(atStart.isShowing());
        // a short session so that the timeout comes within the test
        Field duration = AppLockHandler.class.getDeclaredField("sAppSessionDuration");
        duration.setAccessible(true);
        // A static field takes null as the object for setInt. The loop below gives the new session
        // up to 6000 ms of real time to run out.
        duration.setInt(null, 1001);
        login(atStart, "s3cret");
        assertFalse(atStart.isShowing());

        long deadline = System.currentTimeMillis() + 6000;
        // Idling the main looper runs posted tasks, and sleeping lets real time pass so a timed
        // timeout can fire. The deadline ends the loop after 6 s, after which the assertion fails.
        while (!AppLockHandler.sSessionDialog.isShowing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The static field is read again because the timeout may show a different dialog object.
        AuthentificationDialog afterTimeout = AppLockHandler.sSessionDialog;
        assertTrue(afterTimeout.isShowing());
        // After the timeout, the user field is prefilled with the saved username.
        assertEquals("clerk", ((EditText) afterTimeout.findViewById(R.id.dialog_authentification_user_input)).getText().toString());

        login(afterTimeout, "s3cret");
        assertFalse(afterTimeout.isShowing());
    }

    @Test
    public void wrongOrEmptyPasswordKeepsTheAppLocked() {
        AuthentificationDialog dialog = AppLockHandler.sSessionDialog;
        // Both attempts use the same dialog, so the empty password is also checked after a failed
        // one.
        for (String password : new String[] {"wrong", ""}) {
            login(dialog, password);
            assertTrue(dialog.isShowing());
            assertEquals(AppContext.mResources.getString(R.string.dialog_authentification_appsession_error),
                    ((TextView) dialog.findViewById(R.id.dialog_authentification_information_text)).getText().toString());
        }
    }

    private static void login(AuthentificationDialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.dialog_authentification_password_input)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling runs the work the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
