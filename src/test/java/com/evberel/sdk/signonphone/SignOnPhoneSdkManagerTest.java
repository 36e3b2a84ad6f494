/*
 * Drives the SDK singleton the way a host app would, against a local SOAP server seeded with one
 * task under TOKEN and a bare Robolectric host activity. Setup registers a Listener that records
 * each failure message in mFailures, and teardown unregisters it and stops the server. Because the
 * SDK's results arrive later, the tests poll: they idle the main looper, sleep 20 ms, and check
 * for a started activity or a recorded failure, giving up after ten seconds. The kiosk test
 * instead writes a kiosk XML file and reads the colour of the first image shown, first in an
 * activity and then in a dialog.
 */
package com.evberel.sdk.signonphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.evberel.helper.AppContext;
import com.evberel.kiosk.ui.AdvertisementActivity;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.ui.SOPCaptureSignature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import peers.SopSoapServer;

/** The library API as a host app calls it: open the signature view for a token of the SOAP server; kiosk mode from a kiosk file. */
@RunWith(RobolectricTestRunner.class)
public class SignOnPhoneSdkManagerTest {

    /**
     * The token under which setup registers the server's single task; the link test expects it
     * back as the "token" extra of the started activity.
     */
    private static final String TOKEN = "SDKTOKEN01";

    /**
     * Port 0 lets the server pick a free port, which the tests read back through getPort and
     * getBaseUrl.
     */
    private SopSoapServer mServer;
    private Activity mHost;
    /**
     * JUnit creates a new test instance per test method, so each test starts with an empty list;
     * the polling loops stop as soon as it is non-empty.
     */
    private final List<String> mFailures = new ArrayList<>();

    @Before
    public void startServerAndHost() throws Exception {
        // The image and certificate bytes are read through paths relative to the working
        // directory, so the test must run with the module directory as its working directory.
        Map<String, SopSoapServer.Task> tasks = new HashMap<>();
        tasks.put(TOKEN, new SopSoapServer.Task(TOKEN, Files.readAllBytes(new File("src/main/res/drawable/check.png").toPath()),
                new int[] {10, 20, 300, 80}, "<Binding/>", Files.readAllBytes(new File("src/main/res/raw/democertificate.cer").toPath())));
        // Each run gets its own temporary directory for the server.
        mServer = new SopSoapServer(0, tasks, Files.createTempDirectory("sop-sdk").toFile());
        mServer.start();
        // setup() takes the activity through create, start and resume, so it can start activities
        // for result.
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK is a shared singleton, so this listener stays registered beyond this test unless
        // teardown clears it.
        SignOnPhoneSdkManager.sharedInstance().setSignOnPhoneEventListener(new Listener());
    }

    @After
    public void stopServer() {
        // Cleared so a listener bound to this test instance's mFailures does not carry over
        // through the singleton into the next test.
        SignOnPhoneSdkManager.sharedInstance().setSignOnPhoneEventListener(null);
        mServer.stop();
    }

    @Test
    public void linkOpensSignatureViewForItsToken() throws Exception {
        // The query carries protocol, server, port, path and token, plus sc as a hex colour
        // without '#'. The assertions below show how they are used: the customer URL becomes
        // baseUrl + "SignOnPhone/JobProcessingService.asmx", and sc becomes mSigButtonFg as
        // #0D47A1.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("signonphone://sign?protocol=http&server=127.0.0.1&port="
                + mServer.getPort() + "&path=SignOnPhone&token=" + TOKEN + "&sc=0D47A1"));
        SignOnPhoneSdkManager.sharedInstance().openSignatureViewFromIntent(mHost, link);

        // awaitStartedActivity also fails the test if any failure was reported while waiting.
        ShadowActivity.IntentForResult started = awaitStartedActivity();
        assertEquals(SOPCaptureSignature.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.requestCode);
        assertEquals(TOKEN, started.intent.getStringExtra("token"));
        SOPCustomer customer = started.intent.getParcelableExtra("customer");
        assertEquals(mServer.getBaseUrl() + "SignOnPhone/JobProcessingService.asmx", customer.mCustomerURL);
        assertEquals(Color.parseColor("#0D47A1"), customer.mSigButtonFg);
        assertTrue(mFailures.isEmpty());

        // Only the prefix is fixed: the host package's versionName followed by a space; whatever
        // follows is not checked.
        String versionName = mHost.getPackageManager().getPackageInfo(mHost.getPackageName(), 0).versionName;
        assertTrue(SignOnPhoneSdkManager.getAppVersion().startsWith(versionName + " "));
    }

    @Test
    public void missingServerOrTokenIsRefused() throws Exception {
        // A null server URL must throw synchronously, before any network work starts.
        try {
            SignOnPhoneSdkManager.sharedInstance().openSignatureView(mHost, TOKEN, null, Color.WHITE, Color.BLUE, 7);
            fail("no server URL");
        } catch (Exception expected) {
        }

        // A null token does not throw here; it is reported later through the listener, so the loop
        // below polls for up to ten seconds.
        SignOnPhoneSdkManager.sharedInstance().openSignatureView(mHost, null,
                mServer.getBaseUrl() + "SignOnPhone/JobProcessingService.asmx", Color.WHITE, Color.BLUE, 7);
        long deadline = System.currentTimeMillis() + 10000;
        while (mFailures.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The expected text is the invalid-length resource string formatted with null as its
        // argument, the value the token had.
        assertEquals(AppContext.mResources.getString(R.string.signonphone_dialog_text_token_has_invalid_length, (Object) null),
                mFailures.get(0));
        // When the token is refused, no activity may be started.
        assertNull(shadowOf(mHost).getNextStartedActivity());
    }

    /**
     * NATIVE graphics mode makes Robolectric encode, decode and read real bitmap pixels, which png
     * and shownColor depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void kioskFileShowsItsFirstImageAsActivityThenAsDialog() throws Exception {
        File dir = Files.createTempDirectory("sop-kiosk").toFile();
        File red = png(new File(dir, "red.png"), Color.RED);
        File blue = png(new File(dir, "blue.png"), Color.BLUE);
        File kiosk = new File(dir, "ads.kiosk");
        // One default advertisement screen with a 40 by 30 slideshow of the two PNGs, named by
        // absolute path; with a 60-second interval each, the red image is still the one shown when
        // the colour is read.
        Files.write(kiosk.toPath(), ("<SIGNificantControl><AdvertisementScreens>"
                + "<AdvertisementScreen Name=\"Ads\" Default=\"true\"><SlideShow Width=\"40\" Height=\"30\">"
                + "<Image Path=\"" + red + "\" IntervalInSeconds=\"60\"/><Image Path=\"" + blue + "\" IntervalInSeconds=\"60\"/>"
                + "</SlideShow></AdvertisementScreen></AdvertisementScreens></SIGNificantControl>").getBytes("UTF-8"));
        // The advertisement calls below take no context argument, so the host is set through
        // AppContext first.
        AppContext.init(mHost);
        SignOnPhoneSdkManager sdk = SignOnPhoneSdkManager.sharedInstance();
        assertTrue(sdk.getAdvertisementScreensFromFile(kiosk));

        sdk.startAdvertisementModeActivity();
        // The SDK starts the activity from the host, so the intent is taken from the host's shadow
        // and the activity is built from it by hand.
        Intent started = shadowOf(mHost).getNextStartedActivity();
        // Exactly one activity in the manifest must resolve this intent.
        assertEquals(1, mHost.getPackageManager().queryIntentActivities(started, 0).size());
        ActivityController<AdvertisementActivity> advertisement = Robolectric.buildActivity(AdvertisementActivity.class, started).setup();
        // Lets work posted to the main looper, such as loading the first slide, run before the
        // pixel is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, shownColor(advertisement.get().getWindow().getDecorView()));

        sdk.endAdvertisementModeActivity();
        assertTrue(advertisement.get().isFinishing());
        // The controller drives the rest of the lifecycle so the activity is torn down before the
        // dialog variant starts.
        advertisement.pause().stop().destroy();

        sdk.startAdvertisementModeDialog();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Color.RED, shownColor(dialog.getWindow().getDecorView()));
        sdk.endAdvertisementModeDialog();
        // Idle again so any dismissal posted to the main looper has run before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Fills a 4 by 3 ARGB bitmap with one colour and writes it as PNG, so every pixel read back,
     * including (0,0), is that colour.
     */
    private static File png(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The colour of the image the advertisement view in this window shows. */
    private static int shownColor(View window) {
        // The advertisement view's first child is the slideshow container, and its first child is
        // an ImageSwitcher; these casts throw if that layout changes.
        ViewGroup slideShow = (ViewGroup) ((ViewGroup) window.findViewById(R.id.advertisement_mode_advertisementView)).getChildAt(0);
        ImageView shown = (ImageView) ((ImageSwitcher) slideShow.getChildAt(0)).getCurrentView();
        return ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /**
     * Polls every 20 ms, idling the main looper each time, until the host has a
     * startActivityForResult, a failure is recorded, or ten seconds pass; it returns null on
     * timeout. Comparing mFailures with "[]" puts any failure texts into the assertion message.
     */
    private ShadowActivity.IntentForResult awaitStartedActivity() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        ShadowActivity.IntentForResult started = null;
        while (started == null && mFailures.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(mHost).getNextStartedActivityForResult();
            Thread.sleep(20);
        }
        assertEquals("[]", mFailures.toString());
        return started;
    }

    /**
     * Only the failure callback records anything; the two boolean callbacks return false, and
     * getAdditionalDeviceInformation returns null.
     */
    private class Listener implements SignOnPhoneEventListener {
        @Override
        public boolean onSignatureViewFailedWithResult(String errorMessage) {
            mFailures.add(errorMessage);
            return false;
        }

        @Override
        public void onSignatureViewWillClose() {
        }

        @Override
        public void onSignatureAccepted(String token) {
        }

        @Override
        public void onSignatureTaskWillBeDisplayed(String token) {
        }

        @Override
        public void onSignatureCancelled(String token) {
        }

        @Override
        public void onConnectedToClient() {
        }

        @Override
        public boolean onDeviceNotAllowedToSign() {
            return false;
        }

        @Override
        public String getAdditionalDeviceInformation() {
            return null;
        }
    }
}
