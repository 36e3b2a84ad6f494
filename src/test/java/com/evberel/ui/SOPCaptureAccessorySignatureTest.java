/*
 * Runs the USB accessory signing flow end to end under Robolectric. The PeerUsbManager shadow
 * returns the AccessoryPeer's phone end as the accessory's file descriptor and keeps the
 * permission PendingIntent. setUp prepares an attached accessory and a peer holding a one-field
 * task. startDesktop and startCapture then replay the launcher, service, desktop screen and
 * capture screen intents by hand. The tests drive strokes, host clicks, detach broadcasts,
 * recreation, the service notification and permission answers, waiting with awaitOnMainLooper
 * because the peer works on its own threads. The static sPeer and sPermissionIntent are shared
 * between the shadow and the tests, so setUp resets them each time.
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
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evberel.accessory.AccessoryBroadcastReceiver;
import com.evberel.accessory.AccessoryService;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.local.SOPAccessoryCommunication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import peers.AccessoryPeer;

/**
 * A desktop attached as a USB accessory (the stand-in AccessoryPeer at the other end of
 * the accessory stream) sends an unlicensed task, the phone streams the strokes and reports Accept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SOPCaptureAccessorySignatureTest.PeerUsbManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SOPCaptureAccessorySignatureTest {

    /** UsbManager whose accessory stream is the peer's, and whose permission request is kept. */
    @Implements(UsbManager.class)
    public static class PeerUsbManager extends ShadowUsbManager {
        /**
         * Static because Robolectric creates the shadow itself, so the test can only hand the peer
         * over through this field; setUp sets it after the peer is open.
         */
        static AccessoryPeer sPeer;
        /**
         * The PendingIntent of the last permission request, or null if none was made since the
         * last reset; answerPermissionRequest fires it.
         */
        static PendingIntent sPermissionIntent;

        @Implementation
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            try {
                // Every openAccessory call gets the peer's phone end; an IOException is rethrown
                // unchecked because the overridden method declares none.
                return sPeer.getPhoneEnd();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Implementation
        protected void requestPermission(UsbAccessory accessory, PendingIntent pendingIntent) {
            // The request is only recorded, never answered, so the app waits until the test sends
            // the answer itself.
            sPermissionIntent = pendingIntent;
        }
    }

    private Application mApp;
    private UsbAccessory mAccessory;
    private PeerUsbManager mUsbManager;
    private AccessoryPeer mPeer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The package manager reports USB accessory support, so the app's feature checks pass.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_ACCESSORY, true);
        // Runtime permissions are granted up front so no prompt interrupts the screens; the
        // accessory permission is separate and granted per test with grantPermission.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS);
        mAccessory = new UsbAccessory("evberel", "Desktop", "SignOnPhone desktop", "1.0", "http://localhost", "1");
        // Shadow.extract returns PeerUsbManager, because the class's @Config installs it as the
        // UsbManager shadow.
        mUsbManager = Shadow.extract(mApp.getSystemService(UsbManager.class));
        mUsbManager.setAttachedUsbAccessory(mAccessory);
        // Reset because the static field outlives each test.
        PeerUsbManager.sPermissionIntent = null;

        AccessoryPeer.Task task = new AccessoryPeer.Task();
        task.texts.put("FieldDescription", "Signature of the customer");
        // A white 400x200 PNG, the same 400 and 200 that documentArea lists.
        Bitmap background = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        background.compress(Bitmap.CompressFormat.PNG, 100, png);
        task.backgroundPng = png.toByteArray();
        task.documentArea = new double[]{0, 0, 400, 200};
        // Skip shows its button, Print (no top bar name) the overflow button
        task.clickableAreas.put("Skip", false);
        task.clickableAreas.put("Print", false);
        File out = Files.createTempDirectory("accessory-peer").toFile();
        mPeer = new AccessoryPeer(task, out, null);
        // Opened before any screen starts, so openAccessory has a phone end to return.
        mPeer.open();
        PeerUsbManager.sPeer = mPeer;
    }

    @After
    public void tearDown() {
        mPeer.stop();
        // The accessory communication singleton is shared by all tests, so it is disconnected to
        // keep one test's connection out of the next.
        SOPAccessoryCommunication.sharedInstance().disconnect();
    }

    @Test
    public void signsTheTaskOfTheAttachedDesktop() throws Exception {
        // Granted before the screens start, so startCapture can expect the desktop screen to go
        // straight on to the capture screen.
        mUsbManager.grantPermission(mAccessory);
        SOPCaptureAccessorySignature capture = startCapture().get();
        View sigView = capture.findViewById(R.id.SigView);

        // The peer starts talking only once the capture screen is set up; the SigView turns
        // visible after the task is shown.
        mPeer.startConversation();
        awaitOnMainLooper(() -> sigView.getVisibility() == View.VISIBLE);
        assertNotNull(mPeer.getDeviceInformation());
        // all six controls show, each whole inside the window (320 dp) with its text on one line, not ellipsized
        int windowWidth = capture.getWindow().getDecorView().getWidth();
        for (int id : new int[]{R.id.CancelButton, R.id.DisconnectButton, R.id.SkipButton, R.id.RetryButton, R.id.AcceptButton, R.id.OverflowButton}) {
            View control = capture.findViewById(id);
            int[] at = new int[2];
            control.getLocationInWindow(at);
            assertEquals(View.VISIBLE, control.getVisibility());
            // at[0] is the left edge in window coordinates, so the control fits when that edge is
            // at least 0 and edge plus width is at most the decor view's width.
            assertTrue(capture.getResources().getResourceEntryName(id) + " lies in the window", at[0] >= 0 && at[0] + control.getWidth() <= windowWidth);
            if (control instanceof TextView) {
                Layout text = ((TextView) control).getLayout();
                assertTrue(capture.getResources().getResourceEntryName(id) + " text whole", text.getLineCount() == 1 && text.getEllipsisCount(0) == 0);
            }
        }

        float[][] drawn = stroke(sigView);
        // Waits until the peer holds at least one packet per drawn point (seven) before comparing
        // them.
        awaitOnMainLooper(() -> mPeer.getPackets().size() >= drawn.length);
        // the packets the peer decrypted hold the drawn points (moved by the signing field's place on the screen)
        List<int[]> packets = mPeer.getPackets();
        for (int i = 0; i < drawn.length; i++) {
            // Offsets from the first point are compared, so the signing field's position drops out
            // and delta 1 allows rounding; e.g. drawn x 120 then 140 and packet x 520 then 540
            // both give 20.
            assertEquals(drawn[i][0] - drawn[0][0], packets.get(i)[0] - packets.get(0)[0], 1);
            assertEquals(drawn[i][1] - drawn[0][1], packets.get(i)[1] - packets.get(0)[1], 1);
        }

        capture.findViewById(R.id.AcceptButton).performClick();
        // awaitClick returns false if the Accept click does not reach the peer within five
        // seconds, which fails the test.
        assertTrue(mPeer.awaitClick("Accept", 5, TimeUnit.SECONDS));
    }

    /** The host's Cancel and Retry clear the screen; a detached accessory closes it. */
    @Test
    public void hostCancelRetryAndDetachClearTheScreen() throws Exception {
        mUsbManager.grantPermission(mAccessory);
        SOPCaptureAccessorySignature capture = startCapture().get();
        View sigView = capture.findViewById(R.id.SigView);
        mPeer.startConversation();
        awaitOnMainLooper(() -> sigView.getVisibility() == View.VISIBLE);

        stroke(sigView);
        // Accept turns enabled only after a stroke; the host's Retry must disable it again while
        // the signing view stays shown.
        awaitOnMainLooper(() -> capture.findViewById(R.id.AcceptButton).isEnabled());
        mPeer.clickArea("Retry");
        awaitOnMainLooper(() -> !capture.findViewById(R.id.AcceptButton).isEnabled());
        assertEquals(View.VISIBLE, sigView.getVisibility());

        mPeer.clickArea("Cancel");
        awaitOnMainLooper(() -> sigView.getVisibility() != View.VISIBLE);
        // Cancel hides the signing view and shows the progress container, yet the screen stays
        // open.
        assertEquals(View.VISIBLE, capture.findViewById(R.id.SigViewProgressContainer).getVisibility());

        Intent detached = new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, mAccessory);
        // A detach broadcast for the attached accessory must finish the screen as cancelled, with
        // ERR_ACCESSORY_0002 as the error code.
        mApp.sendBroadcast(detached);
        awaitOnMainLooper(capture::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        assertEquals("ERR_ACCESSORY_0002", shadowOf(capture).getResultIntent().getStringExtra("intent_error_code"));
    }

    /** Turned while waiting for a task, the screen lets go of the service; a detach then closes only the new one. */
    @Test
    public void turnedScreenLeavesOnlyTheNewOneListening() throws Exception {
        mUsbManager.grantPermission(mAccessory);
        ActivityController<SOPCaptureAccessorySignature> controller = startCapture();
        SOPCaptureAccessorySignature before = controller.get();
        // recreate destroys the first instance and builds a new one, as on rotation; idling then
        // runs what the recreation posted.
        SOPCaptureAccessorySignature after = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        mApp.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, mAccessory));
        awaitOnMainLooper(after::isFinishing);
        // Had the destroyed instance kept listening, the detach would also have finished it.
        assertFalse("the destroyed screen was still told of the detach", before.isFinishing());
    }

    /** Tapped after the desktop was plugged in, the service's notification opens the desktop screen with it. */
    @Test
    public void notificationTapCarriesTheAccessoryAttachedLater() throws Exception {
        mUsbManager.grantPermission(mAccessory);
        // The service starts with no accessory attached, so its first notification is built
        // without one.
        mUsbManager.setAttachedUsbAccessory(null);
        AccessoryService service = Robolectric.buildService(AccessoryService.class).create().startCommand(0, 1).get();
        assertNotNull(service.getNotificationTapAction(R.id.accessory_foregroundservice_notificationid));

        mUsbManager.setAttachedUsbAccessory(mAccessory);
        // setPackage limits the broadcast to this app; it carries the accessory attached just
        // above.
        mApp.sendBroadcast(new Intent(AccessoryBroadcastReceiver.ACTION_USB_ACCESSORY_ATTACHED_WORKAROUND)
                .setPackage(mApp.getPackageName()).putExtra(UsbManager.EXTRA_ACCESSORY, mAccessory));
        shadowOf(Looper.getMainLooper()).idle();
        Intent tapped = shadowOf(service.getNotificationTapAction(R.id.accessory_foregroundservice_notificationid)).getSavedIntent();
        // The notification's tap action must now be rebuilt so that its saved intent carries the
        // accessory attached later.
        assertEquals(mAccessory, tapped.getParcelableExtra(SOPDesktopActivity.BUNDLE_ATTACHED_ACCESSORY));
    }

    /** Denied, the desktop screen says the permission is missing; granted, it connects. */
    @Test
    public void permissionAnswerDecidesBetweenMissingAndConnect() throws Exception {
        // No grantPermission here, so the desktop screen asks for permission and the shadow keeps
        // the PendingIntent.
        SOPDesktopActivity desktop = startDesktop();
        answerPermissionRequest(false);
        assertEquals(View.VISIBLE, desktop.findViewById(R.id.textViewAccessoryPermissionMissing).getVisibility());
        assertEquals(View.GONE, desktop.findViewById(R.id.sop_desktop_accessory_start).getVisibility());
        // After a denial no capture screen may start.
        assertNull(shadowOf(desktop).getNextStartedActivity());

        // Cleared so that the non-null check in answerPermissionRequest proves the request button
        // asked again.
        PeerUsbManager.sPermissionIntent = null;
        desktop.findViewById(R.id.sop_desktop_accessory_request).performClick();
        // Granted in the manager before the answer is sent, so a later permission check agrees
        // with the granted flag.
        mUsbManager.grantPermission(mAccessory);
        answerPermissionRequest(true);
        assertEquals(View.GONE, desktop.findViewById(R.id.textViewAccessoryPermissionMissing).getVisibility());
        desktop.findViewById(R.id.sop_desktop_accessory_start).performClick();
        Intent captureIntent = shadowOf(desktop).getNextStartedActivity();
        assertEquals(SOPCaptureAccessorySignature.class.getName(), captureIntent.getComponent().getClassName());
    }

    /** The system's answer to the last permission request, as UsbManager sends it. */
    private void answerPermissionRequest(boolean granted) throws Exception {
        assertNotNull(PeerUsbManager.sPermissionIntent);
        // Sends the kept PendingIntent with the extras a real answer carries, the accessory and
        // the granted flag; idling delivers it.
        PeerUsbManager.sPermissionIntent.send(mApp, 0, new Intent().putExtra(UsbManager.EXTRA_ACCESSORY, mAccessory)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The accessory starts the launcher, which starts the accessory service and hands the
     * accessory to the desktop screen; the service is bound as Android would bind it.
     */
    private SOPDesktopActivity startDesktop() {
        Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, mAccessory);
        SOPStartActivity launcher = Robolectric.buildActivity(SOPStartActivity.class, attached).setup().get();

        // The launcher started the accessory service; its intent is used to build the service by
        // hand.
        Intent serviceIntent = shadowOf(mApp).getNextStartedService();
        assertNotNull(serviceIntent);
        AccessoryService service = Robolectric.buildService(AccessoryService.class, serviceIntent).create().startCommand(0, 1).get();
        // Later bindService calls for AccessoryService receive this service's own binder, as the
        // system would provide.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, AccessoryService.class), service.onBind(serviceIntent));

        Intent desktopIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SOPDesktopActivity.class.getName(), desktopIntent.getComponent().getClassName());
        SOPDesktopActivity desktop = Robolectric.buildActivity(SOPDesktopActivity.class, desktopIntent).setup().get();
        // Idling runs the bind and the screen's posted work before callers look for started
        // activities.
        shadowOf(Looper.getMainLooper()).idle();
        return desktop;
    }

    private ActivityController<SOPCaptureAccessorySignature> startCapture() {
        SOPDesktopActivity desktop = startDesktop();
        Intent captureIntent = shadowOf(desktop).getNextStartedActivity();
        assertNotNull(captureIntent);
        assertEquals(SOPCaptureAccessorySignature.class.getName(), captureIntent.getComponent().getClassName());
        return Robolectric.buildActivity(SOPCaptureAccessorySignature.class, captureIntent).setup();
    }

    /** A stroke across the middle of the signature view; returns its points (x, y). */
    private static float[][] stroke(View view) {
        long down = SystemClock.uptimeMillis();
        // Starts a third of the way across and halfway down, stepping 1/18 of the width; e.g. a
        // 360 px view gives x 120, 140 ... 240, with y alternating between the middle and 20 px
        // below it.
        float x = view.getWidth() / 3f, y = view.getHeight() / 2f, step = view.getWidth() / 18f;
        float[][] points = new float[7][];
        for (int i = 0; i < points.length; i++) {
            points[i] = new float[]{x + step * i, y + step * (i % 2)};
            // The first point is DOWN, the last UP, the rest MOVE; event times are 10 ms apart
            // from the same down time.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, action, points[i][0], points[i][1], 0));
        }
        return points;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private static void awaitOnMainLooper(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline; the looper is idled before each check because the peer's replies
        // reach the screen as posted messages.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertFalse("timed out", System.currentTimeMillis() > deadline);
            // The 20 ms sleep gives the peer's threads time between idles.
            Thread.sleep(20);
        }
    }
}
