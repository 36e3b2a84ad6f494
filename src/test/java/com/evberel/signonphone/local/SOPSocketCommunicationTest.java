/*
 * Exercises SOPSocketCommunication's request and reply handling over a real loopback TCP
 * connection, through a minimal subclass whose streams come from an already-connected socket. The
 * read timeout is a private static field; setup saves it, the tests lower it through reflection to
 * a few seconds, and teardown restores it. One test leaves the desktop silent and checks that
 * getSignTask returns null after the timeout, that the request was still sent, and that the
 * transport ended up disconnected. The other sends a reply in two parts to show that a frame split
 * across reads is still assembled.
 */
package com.evberel.signonphone.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evberel.helper.AppContext;
import com.evberel.signonphone.SOPMethodType;
import com.evberel.signonphone.data.SOPServerIdentifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import peers.PeerProtocol;

/**
 * The rule the LAN and Bluetooth sessions rest on: a request that gets no reply within the read
 * timeout means the desktop is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class SOPSocketCommunicationTest {

    /** The socket transport over a connected loopback socket, as SOPLanCommunication has it after connecting. */
    private static final class SocketTransport extends SOPSocketCommunication {
        /**
         * The phone end of the loopback pair; both stream getters read from it.
         */
        private final Socket mSocket;
        /**
         * Volatile because socketDidDisconnect may be called on a thread other than the test's;
         * the test idles the main looper before reading it.
         */
        volatile boolean mSocketDidDisconnect;

        SocketTransport(Socket socket) {
            mSocket = socket;
            // The socket is connected before construction, so the transport starts connected and
            // connect does nothing.
            mConnected = true;
        }

        @Override
        public void findServers() {
        }

        @Override
        public void removeAll() {
        }

        @Override
        public void connect(SOPServerIdentifier serverIdentifier) {
        }

        @Override
        protected InputStream getInputStream() throws IOException {
            return mSocket.getInputStream();
        }

        @Override
        protected OutputStream getOutputStream() throws IOException {
            return mSocket.getOutputStream();
        }

        @Override
        protected void socketDidDisconnect() {
            mSocketDidDisconnect = true;
        }

        /**
         * Clears only mConnected, which the first test then observes through isConnected.
         */
        @Override
        protected void resetSetup() {
            mConnected = false;
        }
    }

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private Field readTimeout;
    private int codeTimeout;

    @Before
    public void startAppAndKeepReadTimeout() throws Exception {
        AppContext.init(Robolectric.buildActivity(Activity.class).setup().get());
        // Field.setInt on a static final field throws even after setAccessible, so these tests
        // depend on SOP_READ_TIMEOUT not being final.
        readTimeout = SOPSocketCommunication.class.getDeclaredField("SOP_READ_TIMEOUT");
        readTimeout.setAccessible(true);
        codeTimeout = readTimeout.getInt(null);
    }

    @After
    public void restoreReadTimeout() throws Exception {
        // Restored so later tests in the same JVM see the code's own timeout.
        readTimeout.setInt(null, codeTimeout);
    }

    @Test
    public void desktopThatDoesNotAnswerIsTreatedAsGone() throws Exception {
        // The code's read timeout is at least 25 s; a second is enough to see the rule.
        try (ServerSocket silentDesktop = new ServerSocket(0, 1, loopback);
             Socket phone = new Socket(loopback, silentDesktop.getLocalPort());
             Socket desktop = silentDesktop.accept()) {
            SocketTransport transport = new SocketTransport(phone);
            readTimeout.setInt(null, 1);

            long start = System.currentTimeMillis();
            // With no reply, getSignTask returns null; an elapsed time of at least 1000 ms shows
            // it waited out the full one-second timeout rather than failing at once.
            assertNull(transport.getSignTask("{\"returnDescription\":true}"));
            assertTrue(System.currentTimeMillis() - start >= 1000);
            // The desktop reads a GetTask frame only after the call returned, which shows the
            // request was written before the wait.
            assertEquals(SOPMethodType.MethodGetTask.getValue(), PeerProtocol.readFrame(desktop.getInputStream()).type);

            // Lets any disconnect handling posted to the main looper run before the flags are
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(transport.mSocketDidDisconnect);
            assertFalse(transport.isConnected());
        }
    }

    @Test
    public void replyWhoseLastFewBytesArriveLaterIsStillRead() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
             Socket phone = new Socket(loopback, server.getLocalPort());
             Socket desktop = server.accept()) {
            SocketTransport transport = new SocketTransport(phone);
            // Three seconds exceeds the desktop's one-second pause, so the tail arrives within the
            // timeout.
            readTimeout.setInt(null, 3);
            // The desktop reads the request and answers with a MethodResult frame carrying the
            // same msgId, so the phone can match the reply to its request.
            Thread desktopSide = new Thread(() -> {
                try {
                    PeerProtocol.Frame request = PeerProtocol.readFrame(desktop.getInputStream());
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    PeerProtocol.writeFrame(frame, request.msgId, SOPMethodType.MethodResult.getValue(), "accept".getBytes("UTF-8"));
                    byte[] bytes = frame.toByteArray();
                    // The frame arrives in two TCP reads; the second carries the last 4 bytes.
                    desktop.getOutputStream().write(bytes, 0, bytes.length - 4);
                    desktop.getOutputStream().flush();
                    Thread.sleep(1000);
                    desktop.getOutputStream().write(bytes, bytes.length - 4, 4);
                    desktop.getOutputStream().flush();
                } catch (Exception e) {
                    // Any failure here ends the desktop thread, and the phone side then times out
                    // instead of reading "accept".
                    throw new RuntimeException(e);
                }
            });
            desktopSide.start();

            // authenticate_V1 returns the reply payload as text, so "accept" arrives only once the
            // delayed last 4 bytes have been read.
            assertEquals("accept", transport.authenticate_V1("phone"));
            // Joined before the try-with-resources closes the sockets, so the desktop thread has
            // finished writing.
            desktopSide.join();
        }
    }
}
