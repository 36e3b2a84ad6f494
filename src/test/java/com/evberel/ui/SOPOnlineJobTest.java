/*
 * Drives the SignOnPhone online flow end to end under Robolectric against a local SOAP server that
 * is started before each test and stopped after it. The start screen leads to the provider list,
 * which loads the customer mapping from that server; choosing a row opens the token screen, and an
 * accepted token leads to the signing screen. Robolectric records started activities instead of
 * launching them, so the helpers build each screen from the intent the previous one recorded.
 * Server replies arrive asynchronously, so waitFor idles the main looper and polls a condition
 * until it holds. Tests then check the server's task states and the files it wrote to outDir.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evberel.enums.AuthentificationDialogType;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.ui.dialog.AuthentificationDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CaptureManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import peers.SopSoapServer;

/**
 * Choose an online service provider from the mapping the SignOnPhone server
 * serves, type a token, sign the task and send the result to that server (the stand-in peer), also
 * through a custom server URL with a server login; and the errors the token screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SOPOnlineJobTest {

    /**
     * The only token the server has a task for. It is ten characters long; "UNKNOWN123", also ten,
     * reaches the server and gets "no task found", while the five-character "SHORT" gets the
     * invalid-length dialog.
     */
    static final String TOKEN = "TOKEN12345";

    /**
     * Recreated by startServer and stopped by stopServer, so every test begins with the TOKEN task
     * unchanged; tokenErrorsAreShown relies on it still being Active.
     */
    SopSoapServer server;
    /**
     * Folder handed to the server; tests look there for result-<token>-1.xml and
     * result-<token>-1.png after signing.
     */
    File outDir;

    @Before
    public void startServer() throws Exception {
        // A fresh temporary folder for each test, so the mapping, logo and results of one test
        // cannot be seen by the next.
        File dir = Files.createTempDirectory("sop-online").toFile();
        outDir = new File(dir, "out");
        File mapping = new File(dir, "mapping.xml");
        // Two customers. The second is marked test="true", and chooseFirstProvider expects only
        // "Test bank" in the list. Both point at logo.png, which is written next to the mapping
        // below.
        Files.write(mapping.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><root version=\"1.1\">"
                + "<cust fn=\"Test bank\" url=\"{base}Bank/JobProcessingService.asmx\" test=\"false\"><i path=\"logo.png\" version=\"1\"/></cust>"
                + "<cust fn=\"Test bank (staging)\" url=\"{base}Staging/JobProcessingService.asmx\" test=\"true\"><i path=\"logo.png\" version=\"1\"/></cust>"
                + "</root>").getBytes(StandardCharsets.UTF_8));

        // One white 600x800 PNG serves both as the logo file the mapping names and as the task's
        // document image.
        Bitmap background = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        background.compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(new File(dir, "logo.png").toPath(), png.toByteArray());
        // LinkedHashMap keyed by token, which is how server.getTask(TOKEN) finds the task later.
        Map<String, SopSoapServer.Task> tasks = new LinkedHashMap<>();
        // The certificate path is relative, so it resolves against the working directory; the test
        // must run from the module folder that holds src/main/res.
        tasks.put(TOKEN, new SopSoapServer.Task(TOKEN, png.toByteArray(), new int[] {100, 500, 300, 100},
                "<HashBinding><Hash>q83vEjRWeJCrze8SNFZ4kKvN7xI0VniQq83vEjRWeJA=</Hash><DigestAlgorithm>SHA256</DigestAlgorithm></HashBinding>",
                Files.readAllBytes(new File("src/main/res/raw/encryptioncertificate.cer").toPath())));

        // The app's server base (pref_default_signonphone_server_url_base) names port 8090.
        server = new SopSoapServer(8090, tasks, outDir);
        server.setMapping(mapping, null);
        // Stopping in @After frees port 8090 for the next test's server.
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void chooseProviderTypeTokenAndSign() throws Exception {
        // setup() takes the activity through create, start and resume. The click below only
        // records the next intent, which is read back with getNextStartedActivity.
        Activity start = Robolectric.buildActivity(SOPStartActivity.class).setup().get();
        start.findViewById(R.id.sop_start_button_online).performClick();
        Intent providerIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(SOPServiceProviderActivity.class.getName(), providerIntent.getComponent().getClassName());

        SOPOnlineActivity online = chooseFirstProvider(providerIntent);
        SOPCaptureSignature signing = acceptToken(online, TOKEN);
        drawStroke(signing.findViewById(R.id.SigView));
        signing.findViewById(R.id.AcceptButton).performClick();

        // With TOKEN this is result-TOKEN12345-1.xml inside outDir.
        File result = new File(outDir, "result-" + TOKEN + "-1.xml");
        // The result is sent off the main thread, so the test polls for the file instead of
        // checking it at once.
        waitFor(result::isFile);
        String xml = new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8);
        // The encrypted container is XML-escaped text inside the element, which is why the check
        // looks for &lt; rather than a literal tag.
        assertTrue(xml, xml.contains("<EncryptedSignatureDataContainerXml>&lt;EncryptedSignatureDataContainer"));
        assertTrue(new File(outDir, "result-" + TOKEN + "-1.png").length() > 0);
        // InactiveAccepted shows the server took the result, not just that a file was written.
        assertEquals(SopSoapServer.TaskState.InactiveAccepted, server.getTask(TOKEN).state);
    }

    @Test
    public void customServerUrlWithLogin() throws Exception {
        // From here on, the server accepts only this user and password.
        server.setLogin("signer", "secret");
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the provider screen built next already sees the custom
        // URL.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_signonphone_use_custom_url), true)
                .putString(context.getString(R.string.pref_key_signonphone_custom_url), server.getBaseUrl() + "Own").commit();

        // With a custom URL the provider screen opens the token screen at once.
        SOPServiceProviderActivity provider = Robolectric.buildActivity(SOPServiceProviderActivity.class).setup().get();
        // The intent the provider screen recorded during setup is used directly; there is no list
        // to wait for.
        SOPOnlineActivity online = Robolectric.buildActivity(SOPOnlineActivity.class, shadowOf(provider).getNextStartedActivity()).setup().get();
        ((EditText) online.findViewById(R.id.editTextToken)).setText(TOKEN);
        online.findViewById(R.id.AcceptTokenButton).performClick();

        // The server asks for a login: the screen shows its login dialog (106), whose OK sends the token again.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AuthentificationDialog
                && ((AuthentificationDialog) ShadowDialog.getLatestDialog()).getDialogType() == AuthentificationDialogType.SignOnPhoneAuthentifcation);
        // Found by polling because the login request comes back asynchronously from the server.
        AuthentificationDialog login = (AuthentificationDialog) ShadowDialog.getLatestDialog();
        EditText user = login.findViewById(R.id.dialog_authentification_user_input);
        EditText password = login.findViewById(R.id.dialog_authentification_password_input);
        user.setText("signer");
        password.setText("wrong");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String wrongLogin = online.getString(R.string.signonphone_dialog_text_wrong_user_credentials_without_scan_alert);
        // Requiring isShowing proves a wrong password keeps the dialog open, with the error text
        // shown inside a dialog.
        waitFor(() -> login.isShowing() && dialogTexts().contains(wrongLogin));

        // The token stays typed in and the dialog keeps the user; with the right password it is accepted.
        assertEquals("signer", user.getText().toString());
        password.setText("secret");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the right password the token screen starts the signing screen itself; no second
        // accept click is made.
        Intent capture = waitForStartedActivity(online);
        assertEquals(SOPCaptureSignature.class.getName(), capture.getComponent().getClassName());
        SOPCustomer customer = capture.getParcelableExtra("customer");
        // The customer's URL must lie under the custom URL, so signing goes to the server's "Own"
        // path and not to a mapped customer.
        assertTrue(customer.mCustomerURL, customer.mCustomerURL.startsWith(server.getBaseUrl() + "Own/"));
    }

    @Test
    public void tokenErrorsAreShown() throws Exception {
        // An empty intent still gives a provider list, since the list comes from the served
        // mapping.
        SOPOnlineActivity online = chooseFirstProvider(new Intent());
        EditText token = online.findViewById(R.id.editTextToken);

        token.setText("");
        online.findViewById(R.id.AcceptTokenButton).performClick();
        // One idle is enough here, unlike the polled cases below that need a server round trip
        // before their dialog appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(online.getString(R.string.signonphone_toast_message_no_token_available), ShadowToast.getTextOfLatestToast());

        token.setText("UNKNOWN123");
        online.findViewById(R.id.AcceptTokenButton).performClick();
        // The dialog text includes the typed token, so the expected string is formatted with it.
        String noTask = online.getString(R.string.signonphone_dialog_text_no_task_found, "UNKNOWN123");
        waitFor(() -> dialogTexts().contains(noTask));

        token.setText("SHORT");
        online.findViewById(R.id.AcceptTokenButton).performClick();
        String invalidLength = online.getString(R.string.signonphone_dialog_text_token_has_invalid_length, "SHORT");
        waitFor(() -> dialogTexts().contains(invalidLength));

        // None of the three attempts may start the signing screen or touch the task.
        assertNull(shadowOf(online).getNextStartedActivity());
        assertEquals(SopSoapServer.TaskState.Active, server.getTask(TOKEN).state);
    }

    @Test
    public void serverCancelsTheShownTask() throws Exception {
        SOPOnlineActivity online = chooseFirstProvider(new Intent());
        SOPCaptureSignature signing = acceptToken(online, TOKEN);
        assertFalse(signing.isFinishing());

        // The state is changed directly on the server with no user action; the signing screen must
        // find out about it by itself, so the test waits for it to finish.
        server.getTask(TOKEN).state = SopSoapServer.TaskState.InactiveRejected;
        waitFor(signing::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signing).getResultCode());
        // The token is part of the expected error message passed back under
        // "intent_error_message".
        assertEquals(signing.getString(R.string.signonphone_dialog_text_rejected, TOKEN),
                shadowOf(signing).getResultIntent().getStringExtra("intent_error_message"));
    }

    @Test
    public void scanTokenAndSign() throws Exception {
        // Granted up front so the scan button starts the scanner instead of asking for the camera
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SOPOnlineActivity online = chooseFirstProvider(new Intent());
        online.findViewById(R.id.imageButtonQRCode).performClick();

        // The app's own scanner takes the scan request; the camera is a device, so the test reads the code for it.
        Intent scan = shadowOf(online).getNextStartedActivity();
        // The scan intent is resolved through the package manager, which proves the app's manifest
        // routes it to CaptureActivity.
        assertEquals(CaptureActivity.class.getName(), online.getPackageManager().resolveActivity(scan, 0).activityInfo.name);
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, new Intent(scan)).setup().get();
        // CaptureManager.resultIntent builds the same result a real QR scan of TOKEN would return.
        scanner.setResult(Activity.RESULT_OK, CaptureManager.resultIntent(new BarcodeResult(new Result(TOKEN, null, null, BarcodeFormat.QR_CODE), null), null));
        scanner.finish();
        // Hands the scanner's result to the online screen's onActivityResult as if the scanner had
        // closed.
        shadowOf(online).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(TOKEN, ((EditText) online.findViewById(R.id.editTextToken)).getText().toString());

        // After a scan the online screen goes straight on to the signing screen; unlike
        // acceptToken, nothing is clicked.
        SOPCaptureSignature signing = openSigning(online);
        drawStroke(signing.findViewById(R.id.SigView));
        signing.findViewById(R.id.AcceptButton).performClick();
        waitFor(new File(outDir, "result-" + TOKEN + "-1.xml")::isFile);
        assertEquals(SopSoapServer.TaskState.InactiveAccepted, server.getTask(TOKEN).state);
    }

    /** The provider list from the served mapping (without its test environment), its first row chosen. */
    static SOPOnlineActivity chooseFirstProvider(Intent providerIntent) throws InterruptedException {
        SOPServiceProviderActivity provider = Robolectric.buildActivity(SOPServiceProviderActivity.class, providerIntent).setup().get();
        ListView list = provider.findViewById(R.id.listViewServiceProvider);
        // The mapping loads asynchronously, so the adapter is empty at first.
        waitFor(() -> list.getAdapter().getCount() > 0);
        // One row, not two: the test="true" customer is left out.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Test bank", ((SOPCustomer) list.getAdapter().getItem(0)).mCustomerName);
        // getView builds a row view to pass as the clicked view, as a real tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent onlineIntent = shadowOf(provider).getNextStartedActivity();
        return Robolectric.buildActivity(SOPOnlineActivity.class, onlineIntent).setup().get();
    }

    /** Types the token, accepts it and opens the signing screen that the online screen starts. */
    static SOPCaptureSignature acceptToken(SOPOnlineActivity online, String token) throws InterruptedException {
        ((EditText) online.findViewById(R.id.editTextToken)).setText(token);
        online.findViewById(R.id.AcceptTokenButton).performClick();
        return openSigning(online);
    }

    /** Opens the signing screen that the online screen starts. */
    static SOPCaptureSignature openSigning(SOPOnlineActivity online) throws InterruptedException {
        // Takes the first intent the online screen records, which may arrive only after a server
        // reply.
        Intent capture = waitForStartedActivity(online);
        assertEquals(SOPCaptureSignature.class.getName(), capture.getComponent().getClassName());
        return Robolectric.buildActivity(SOPCaptureSignature.class, capture).setup().get();
    }

    /** A stroke across the rectangle that SigView takes strokes in (its boundary rect, which touchStart checks). */
    static void drawStroke(SigView sigView) {
        // Reads SigView's private boundary so the stroke lands inside it.
        RectF field = ReflectionHelpers.getField(sigView, "mBoundaryRect");
        long t = SystemClock.uptimeMillis();
        // The stroke starts 10% in from the left at mid-height. Twenty steps of 4% of the width
        // end at 0.1 + 20 × 0.04 = 90%. Vertically it wobbles from 0 to 20% of the height below
        // the center, so it stays inside the rectangle.
        float x = field.left + field.width() * 0.1f, y = field.centerY(), dx = field.width() * 0.04f, dy = field.height() * 0.05f;
        sigView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            // Events are 10 ms apart, so the last move is at t+200 and the up event follows at
            // t+210.
            sigView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * dx, y + (i % 5) * dy, 0));
        }
        sigView.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, x + 20 * dx, y, 0));
        // Runs whatever the touch handling posted before the caller presses Accept.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the dialogs on screen. */
    static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        // getShownDialogs also lists dialogs that were dismissed, so only those still showing are
        // read.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                collectTexts(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    /**
     * Depth-first walk of the view tree. TextView is checked first, so EditTexts count too and
     * their typed text is collected. A TextView is not a ViewGroup, so its branch never recurses.
     */
    static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static Intent waitForStartedActivity(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept in the array the
        // lambda can assign to.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Twenty seconds, measured in wall-clock time because the server runs on real threads.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before each idle, so a condition that already holds returns
            // at once; once the deadline has passed, the next false check fails the test.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping briefly gives the server and network threads time to reply before the
            // looper is idled again.
            Thread.sleep(20);
        }
    }
}
