/*
 * Runs the LAN desktop flow under Robolectric with real sockets on loopback. Before each test
 * Wi-Fi is reported as connected and the fixed discovery port is freed. Each test then starts a
 * DesktopPeer or a ScriptedDesktop, which announce themselves over UDP and answer TCP frames.
 * openDesktopFromLauncher, tapDesktop and openCaptureScreen move from the launcher to the capture
 * screen by replaying recorded intents, while waitFor idles the main looper as the app's threads
 * work. Every activity built goes through track, so tearDown can take each one down after the
 * connect loops and desktops have stopped.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evberel.signature_sdk.R;
import com.evberel.signonphone.ClientArrayAdapter;
import com.evberel.signonphone.SOPMethodType;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.signonphone.local.SOPLanCommunication;
import com.evberel.signonphone.local.SOPLocalCommunication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import peers.DesktopPeer;
import peers.PeerProtocol;

/**
 * Pair with a desktop over the LAN (UDP announcement on loopback, TCP frames) and sign the
 * task it sends, from the launcher's desktop choice to the result the desktop peer writes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SOPDesktopLanJobTest {

    /** The UDP port SOPLanCommunication listens on for announcements (fixed by the code). */
    private static final int DISCOVERY_PORT = 5042;
    /**
     * X, Y, Width and Height as description sends them; result rectangles must lie within x
     * 100..400 and y 200..300.
     */
    private static final int[] SIGNING_AREA = {100, 200, 300, 100};
    /**
     * Sent with the task; the signature data file must contain its identifier abc.
     */
    private static final String BINDING = "<TransactionBinding><TransactionIdentifier>abc</TransactionIdentifier></TransactionBinding>";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Every controller built through track, in order, for tearDown and for openCaptureScreen's
     * last-entry lookup.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();
    private DesktopPeer mPeer;
    private ScriptedDesktop mScripted;

    @Before
    public void setUp() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        // The desktop screen only searches the LAN while Wi-Fi is connected.
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // a new app process: no desktops listed yet
        SOPLocalCommunication.sServerIdentifiers = null;
        // The phone must be able to bind the fixed discovery port, so this waits until no other
        // socket holds it.
        awaitDiscoveryPortFree();
    }

    @After
    public void tearDown() {
        // ends the phone's pending reads and connect loops before the peer goes away
        SOPLanCommunication.sharedInstance().mStopConnecting = true;
        if (mPeer != null) {
            mPeer.stop();
        }
        if (mScripted != null) {
            mScripted.stop();
        }
        // openCaptureScreen has already stopped the desktop screen, so a transition that no longer
        // applies throws and is ignored.
        for (ActivityController<?> controller : mControllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already past that state
            }
        }
    }

    @Test
    public void pairWithDesktopAndSignItsTask() throws Exception {
        // The peer is named Desktop, the name tapDesktop looks for.
        mPeer = startPeer(BINDING);

        SOPDesktopActivity desktop = openDesktopFromLauncher();
        tapDesktop(desktop, "Desktop");

        SOPCaptureSignature capture = openCaptureScreen(desktop);
        View sigView = capture.findViewById(R.id.SigView);
        assertEquals(View.VISIBLE, sigView.getVisibility());
        View accept = capture.findViewById(R.id.AcceptButton);
        int[] acceptAt = new int[2];
        accept.getLocationInWindow(acceptAt);
        // The right edge of OK must not pass the decor view's width.
        assertTrue("OK lies on the screen", acceptAt[0] + accept.getWidth() <= capture.getWindow().getDecorView().getWidth());
        drawStroke(sigView);
        // (no strokes here when the SigView could not read the task's background image file)
        assertTrue("the SigView took the strokes", ((SigView) sigView).hasSignaturePackets());
        capture.findViewById(R.id.AcceptButton).performClick();

        // awaitQuietly waits only 50 ms per try, so waitFor keeps idling the main looper while the
        // result is on its way.
        waitFor("the desktop peer to receive the result", 15000, () -> awaitQuietly(mPeer));
        // signed: the phone stays connected and waits for the desktop's next task
        TextView notification = capture.findViewById(R.id.SigViewNotificationText);
        String waiting = capture.getString(R.string.signonphone_TextViewWaitingForSigningTask);
        waitFor("the capture screen to wait for the next task", 8000, () -> notification.getText().toString().contains(waiting));
        assertFalse(capture.isFinishing());
        // The peer's result file holds JSON whose signTaskResult carries the base64 PNG and the
        // rectangle.
        JSONObject result = new JSONObject(new String(Files.readAllBytes(mPeer.getResultFile().toPath()), StandardCharsets.UTF_8))
                .getJSONObject("signTaskResult");
        // The MIME decoder accepts line breaks inside the base64 text.
        byte[] png = Base64.getMimeDecoder().decode(result.getString("SignatureImage"));
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull("signature image is a PNG", image);
        JSONObject rect = result.getJSONObject("SignatureRectangleInPixelsFromUpperLeft");
        int x = rect.getInt("X"), y = rect.getInt("Y"), width = rect.getInt("Width"), height = rect.getInt("Height");
        assertTrue(rect.toString(), width > 0 && height > 0);
        // E.g. X 150 with Width 200 passes (150 + 200 = 350 <= 400), while X 250 with Width 200
        // fails (450 > 400).
        assertTrue("rectangle inside the signing area: " + rect, x >= SIGNING_AREA[0] && y >= SIGNING_AREA[1]
                && x + width <= SIGNING_AREA[0] + SIGNING_AREA[2] && y + height <= SIGNING_AREA[1] + SIGNING_AREA[3]);
        String signatureData = new String(Files.readAllBytes(mPeer.getSignatureDataFile().toPath()), StandardCharsets.UTF_8);
        // The signature data must carry the binding's identifier.
        assertTrue(signatureData, signatureData.contains("abc"));
    }

    /**
     * The desktop drops the task while it is shown (no description any more): the capture screen
     * goes back to waiting; once the desktop deletes the task the screen closes with its message.
     */
    @Test
    public void desktopCancelsAndDeletesTheShownTask() throws Exception {
        // Read on the desktop's server thread at each GetTask request, so changing it from the
        // test changes the next answer.
        AtomicReference<String> state = new AtomicReference<>("shown");
        mScripted = new ScriptedDesktop((type, request) -> {
            // Authenticate is accepted; types other than Authenticate and GetTask get an empty
            // payload.
            if (type == SOPMethodType.MethodAuthenticate.getValue()) {
                return "accept";
            }
            if (type != SOPMethodType.MethodGetTask.getValue()) {
                return "";
            }
            boolean shown = state.get().equals("shown");
            // TaskState is 5 once deleted and 1 otherwise; HasDescription is true only while
            // shown, and the description is added only then and only if the request sets
            // returnDescription.
            JSONObject result = new JSONObject().put("TaskState", state.get().equals("deleted") ? "5" : "1")
                    .put("HasDescription", shown).put("CreationTicks", 1L);
            if (shown && new JSONObject(request).getBoolean("returnDescription")) {
                result.put("Description", description());
            }
            // The reply wraps the result object in Success and Result.
            return new JSONObject().put("Success", true).put("Result", result).toString();
        });

        SOPDesktopActivity desktop = openDesktopFromLauncher();
        tapDesktop(desktop, "Scripted");
        SOPCaptureSignature capture = openCaptureScreen(desktop);
        View sigView = capture.findViewById(R.id.SigView);
        assertEquals(View.VISIBLE, sigView.getVisibility());
        View accept = capture.findViewById(R.id.AcceptButton);
        int[] acceptAt = new int[2];
        accept.getLocationInWindow(acceptAt);
        assertTrue("OK lies on the screen", acceptAt[0] + accept.getWidth() <= capture.getWindow().getDecorView().getWidth());

        // Without a description the screen must hide the signing view and wait again, still open.
        state.set("cancelled");
        waitFor("the capture screen to drop the cancelled task", 10000, () -> sigView.getVisibility() != View.VISIBLE);
        TextView notification = capture.findViewById(R.id.SigViewNotificationText);
        assertTrue(notification.getText().toString(),
                notification.getText().toString().contains(capture.getString(R.string.signonphone_TextViewWaitingForSigningTask)));
        assertFalse(capture.isFinishing());

        state.set("deleted");
        waitFor("the capture screen to close", 10000, capture::isFinishing);
        // Deletion must close the screen as cancelled, with the success-signatures text as its
        // message.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        assertEquals(capture.getString(R.string.signonphone_dialog_text_success_signatures),
                shadowOf(capture).getResultIntent().getStringExtra("intent_error_message"));
    }

    /** A tap on a heading of the Bluetooth list does nothing, and the desktop list still answers taps. */
    @Test
    public void tapOnBluetoothHeadingLeavesTheListUsable() throws Exception {
        // Bluetooth on, so the Bluetooth list shows headings that can be tapped.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mPeer = startPeer(BINDING);

        SOPDesktopActivity desktop = openDesktopFromLauncher();
        ListView wifi = desktop.findViewById(R.id.listViewWifi);
        ListView bluetooth = desktop.findViewById(R.id.listViewBluetooth);
        // A one-element array lets the lambda store the index; the last FoundDevices heading found
        // wins.
        int[] heading = {-1};
        waitFor("the desktop and a Bluetooth heading listed", 15000, () -> {
            List<SOPServerIdentifier> headings = ((ClientArrayAdapter) bluetooth.getAdapter()).mServerIdentifiers;
            for (int i = 0; headings != null && i < headings.size(); i++) {
                if (headings.get(i).mHeaderType == SOPServerIdentifier.HeaderType.FoundDevices) {
                    heading[0] = i;
                }
            }
            List<SOPServerIdentifier> desktops = ((ClientArrayAdapter) wifi.getAdapter()).mServerIdentifiers;
            return heading[0] >= 0 && desktops != null && !desktops.isEmpty();
        });
        // Tapping the heading, with a null view and id 0, must start no activity.
        bluetooth.performItemClick(null, heading[0], 0);
        assertNull(shadowOf(desktop).getNextStartedActivityForResult());

        tapDesktop(desktop, "Desktop");
        // The desktop list must still reach the capture screen after the heading tap.
        openCaptureScreen(desktop);
    }

    /** Authenticate answered with anything but "accept": the phone says so, asks for no task and stops. */
    @Test
    public void desktopRejectsTheConnection() throws Exception {
        // Authenticate is answered busy, and any other request gets an empty payload.
        mScripted = new ScriptedDesktop((type, request) -> type == SOPMethodType.MethodAuthenticate.getValue() ? "busy" : "");

        SOPDesktopActivity desktop = openDesktopFromLauncher();
        tapDesktop(desktop, "Scripted");
        String rejected = desktop.getString(R.string.signonphone_MsgLanConnectionRejected);
        waitFor("the rejection message", 15000, () -> rejected.equals(ShadowToast.getTextOfLatestToast()));

        // Only the Authenticate request may have reached the desktop.
        assertEquals(Collections.singletonList(SOPMethodType.MethodAuthenticate.getValue()), mScripted.mRequests);
        assertFalse(SOPLanCommunication.sharedInstance().isConnected());
        // After the rejection the screen must not reconnect, and the connecting container must be
        // hidden.
        assertFalse(desktop.mReconnectAllowed);
        assertEquals(View.INVISIBLE, desktop.findViewById(R.id.sop_desktop_connecting_to_container).getVisibility());
        assertNull(shadowOf(desktop).getNextStartedActivityForResult());
    }

    // ---------------------------------------------------------------------------------------

    private static JSONObject description() throws Exception {
        Base64.Encoder base64 = Base64.getEncoder();
        // The task description: unlicensed, with the encryption certificate, background PNG and
        // signing area; binary values are base64.
        return new JSONObject().put("IsLicensed", false)
                .put("BiometricEncryptionCertificate", base64.encodeToString(
                        DesktopPeer.readCertificateDer(new File("src/main/res/raw/encryptioncertificate.cer"))))
                .put("SigningBackgroundImage", base64.encodeToString(backgroundPng()))
                .put("SigningAreaInPixelsFromUpperLeft", new JSONObject().put("X", SIGNING_AREA[0]).put("Y", SIGNING_AREA[1])
                        .put("Width", SIGNING_AREA[2]).put("Height", SIGNING_AREA[3]))
                .put("BindingXml", BINDING);
    }

    private static byte[] backgroundPng() {
        // A white 600x400 PNG, which holds the signing area's right edge 400 and bottom edge 300.
        Bitmap background = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        background.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Waits until the named desktop is listed (announced over loopback UDP), then taps it. */
    private static void tapDesktop(SOPDesktopActivity desktop, String name) {
        ListView list = desktop.findViewById(R.id.listViewWifi);
        // A one-element array lets the lambda store the index; the last row with the name wins.
        int[] position = {-1};
        waitFor("'" + name + "' in the desktop list (announced to 127.0.0.1:" + DISCOVERY_PORT + ")", 15000, () -> {
            List<SOPServerIdentifier> listed = ((ClientArrayAdapter) list.getAdapter()).mServerIdentifiers;
            for (int i = 0; listed != null && i < listed.size(); i++) {
                if (listed.get(i).getDisplayName().equals(name)) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        assertEquals(View.VISIBLE, list.getVisibility());
        // Only the position identifies the row here; the view is null and the id is 0.
        list.performItemClick(null, position[0], 0);
    }

    private DesktopPeer startPeer(String binding) throws Exception {
        // The peer announces itself to DISCOVERY_PORT, and it gets a temporary folder of its own.
        DesktopPeer peer = new DesktopPeer("Desktop", 0, DISCOVERY_PORT, backgroundPng(), SIGNING_AREA, binding,
                DesktopPeer.readCertificateDer(new File("src/main/res/raw/encryptioncertificate.cer")),
                DesktopPeer.readPrivateKey(new File("stubs/keys/democertificate.key.pk8.pem")), mTemp.newFolder("peer"));
        peer.start();
        return peer;
    }

    /** The launcher, its desktop choice, and the desktop screen it starts for a result. */
    private SOPDesktopActivity openDesktopFromLauncher() {
        SOPStartActivity start = track(Robolectric.buildActivity(SOPStartActivity.class)).setup().get();
        start.findViewById(R.id.sop_start_button_desktop).performClick();
        // The start screen starts the desktop screen for a result; that intent is replayed to
        // build it.
        ShadowActivity.IntentForResult desktopIntent = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(SOPDesktopActivity.class.getName(), desktopIntent.intent.getComponent().getClassName());
        return track(Robolectric.buildActivity(SOPDesktopActivity.class, desktopIntent.intent)).setup().get();
    }

    /** Waits for the desktop screen to start the capture screen, then starts it as Android would. */
    private SOPCaptureSignature openCaptureScreen(SOPDesktopActivity desktop) {
        ShadowActivity shadowDesktop = shadowOf(desktop);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Each call takes the next recorded start, so the assignment keeps the first non-null one
        // for the checks below.
        waitFor("the desktop screen to start the capture screen", 20000,
                () -> (started[0] = shadowDesktop.getNextStartedActivityForResult()) != null);
        assertEquals(SOPCaptureSignature.class.getName(), started[0].intent.getComponent().getClassName());
        // The last tracked controller is the desktop screen; it is paused and stopped as when the
        // capture screen covers it.
        mControllers.get(mControllers.size() - 1).pause().stop();
        return track(Robolectric.buildActivity(SOPCaptureSignature.class, started[0].intent)).setup().get();
    }

    private static void drawStroke(View sigView) {
        int width = sigView.getWidth(), height = sigView.getHeight();
        assertTrue("SigView laid out", width > 0 && height > 0);
        long down = SystemClock.uptimeMillis();
        // The stroke runs from 30% to 70% of the width at mid height, alternating 10 px above and
        // below; e.g. a 500 px wide view goes from x 150 through 170 ... 350.
        float y = height * 0.5f;
        sigView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width * 0.3f, y, 0));
        for (int i = 1; i <= 10; i++) {
            sigView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    width * (0.3f + i * 0.04f), y + (i % 2 == 0 ? 10 : -10), 0));
        }
        sigView.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, width * 0.7f, y, 0));
    }

    private <A extends Activity> ActivityController<A> track(ActivityController<A> controller) {
        mControllers.add(controller);
        return controller;
    }

    private static boolean awaitQuietly(DesktopPeer peer) {
        try {
            // Waits at most 50 ms so waitFor can idle between tries; an interruption fails the
            // test.
            return peer.awaitResult(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (the app's threads post to it) until the condition holds. */
    static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        // Checks first, then fails past the deadline or idles and sleeps 50 ms; a last idle runs
        // whatever the final change posted.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The phone's discovery port is fixed; another program (or test run) listening on it would
     * take the announcements, so this waits a while for it and then says so plainly.
     */
    static void awaitDiscoveryPortFree() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 45000;
        while (true) {
            // Binding the port proves it is free; try-with-resources closes the probe at once so
            // the phone can bind the port.
            try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), DISCOVERY_PORT))) {
                return;
            } catch (SocketException e) {
                if (System.currentTimeMillis() > deadline) {
                    fail("UDP port 127.0.0.1:" + DISCOVERY_PORT + " (SOPLanCommunication's fixed discovery port) stays in use"
                            + " by another process, so the phone cannot hear the desktop's announcements: " + e.getMessage());
                }
                Thread.sleep(500);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    interface Script {
        /** The reply payload to a request, or null for no reply. */
        String answer(int type, String request) throws Exception;
    }

    /** A desktop that announces itself like DesktopPeer and answers the phone's frames as scripted. */
    static final class ScriptedDesktop {
        /**
         * Frame types the phone sent, in order; copy-on-write because the server thread adds to it
         * while the test reads it.
         */
        final List<Integer> mRequests = new CopyOnWriteArrayList<>();
        /**
         * Port 0 lets the system pick a free loopback port, which the announcement carries; the
         * backlog is 1.
         */
        private final ServerSocket mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        private final DatagramSocket mAnnouncer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        private volatile boolean mRunning = true;

        ScriptedDesktop(Script script) throws IOException {
            // The announcement is the name and the TCP port joined by a colon, e.g.
            // Scripted:51234.
            byte[] announcement = ("Scripted:" + mServer.getLocalPort()).getBytes(StandardCharsets.UTF_8);
            daemon(() -> {
                while (mRunning) {
                    mAnnouncer.send(new DatagramPacket(announcement, announcement.length, InetAddress.getLoopbackAddress(), DISCOVERY_PORT));
                    // Announces every 500 ms until stopped; once stop closes the announcer, send
                    // throws and the thread ends.
                    Thread.sleep(500);
                }
            });
            daemon(() -> {
                while (mRunning) {
                    // Serves one phone connection at a time, reading frames until readFrame
                    // returns null, then accepts the next connection.
                    try (Socket phone = mServer.accept()) {
                        PeerProtocol.Frame frame;
                        while ((frame = PeerProtocol.readFrame(phone.getInputStream())) != null) {
                            mRequests.add(frame.type);
                            String reply = script.answer(frame.type, new String(frame.payload, StandardCharsets.UTF_8));
                            if (reply != null) {
                                // The reply reuses the request's message id with the MethodResult
                                // type; a null reply sends nothing.
                                PeerProtocol.writeFrame(phone.getOutputStream(), frame.msgId, SOPMethodType.MethodResult.getValue(), reply.getBytes(StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            });
        }

        void stop() {
            mRunning = false;
            // Closing the sockets breaks blocked send and accept calls, so both threads end.
            mAnnouncer.close();
            try {
                mServer.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }

        private interface Body {
            void run() throws Exception;
        }

        private void daemon(Body body) {
            Thread thread = new Thread(() -> {
                try {
                    body.run();
                } catch (Exception e) {
                    // Errors are printed only while running, so those caused by stop closing the
                    // sockets stay quiet.
                    if (mRunning) {
                        System.out.println("[scripted desktop] " + e);
                    }
                }
            });
            // As daemon threads they cannot keep the JVM alive if a test ends without calling
            // stop.
            thread.setDaemon(true);
            thread.start();
        }
    }
}
