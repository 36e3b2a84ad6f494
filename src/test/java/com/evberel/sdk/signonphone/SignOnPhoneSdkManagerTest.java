package com.evberel.sdk.signonphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.ui.SOPCaptureSignature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import peers.SopSoapServer;

/** The library API as a host app calls it: open the signature view for a token of the SOAP server. */
@RunWith(RobolectricTestRunner.class)
public class SignOnPhoneSdkManagerTest {

    private static final String TOKEN = "SDKTOKEN01";

    private SopSoapServer mServer;
    private Activity mHost;
    private final List<String> mFailures = new ArrayList<>();

    @Before
    public void startServerAndHost() throws Exception {
        Map<String, SopSoapServer.Task> tasks = new HashMap<>();
        tasks.put(TOKEN, new SopSoapServer.Task(TOKEN, Files.readAllBytes(new File("src/main/res/drawable/check.png").toPath()),
                new int[] {10, 20, 300, 80}, "<Binding/>", Files.readAllBytes(new File("src/main/res/raw/democertificate.cer").toPath())));
        mServer = new SopSoapServer(0, tasks, Files.createTempDirectory("sop-sdk").toFile());
        mServer.start();
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
        SignOnPhoneSdkManager.sharedInstance().setSignOnPhoneEventListener(new Listener());
    }

    @After
    public void stopServer() {
        SignOnPhoneSdkManager.sharedInstance().setSignOnPhoneEventListener(null);
        mServer.stop();
    }

    @Test
    public void linkOpensSignatureViewForItsToken() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("signonphone://sign?protocol=http&server=127.0.0.1&port="
                + mServer.getPort() + "&path=SignOnPhone&token=" + TOKEN + "&sc=0D47A1"));
        SignOnPhoneSdkManager.sharedInstance().openSignatureViewFromIntent(mHost, link);

        ShadowActivity.IntentForResult started = awaitStartedActivity();
        assertEquals(SOPCaptureSignature.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.requestCode);
        assertEquals(TOKEN, started.intent.getStringExtra("token"));
        SOPCustomer customer = started.intent.getParcelableExtra("customer");
        assertEquals(mServer.getBaseUrl() + "SignOnPhone/JobProcessingService.asmx", customer.mCustomerURL);
        assertEquals(Color.parseColor("#0D47A1"), customer.mSigButtonFg);
        assertTrue(mFailures.isEmpty());

        String versionName = mHost.getPackageManager().getPackageInfo(mHost.getPackageName(), 0).versionName;
        assertTrue(SignOnPhoneSdkManager.getAppVersion().startsWith(versionName + " "));
    }

    @Test
    public void missingServerOrTokenIsRefused() throws Exception {
        try {
            SignOnPhoneSdkManager.sharedInstance().openSignatureView(mHost, TOKEN, null, Color.WHITE, Color.BLUE, 7);
            fail("no server URL");
        } catch (Exception expected) {
        }

        SignOnPhoneSdkManager.sharedInstance().openSignatureView(mHost, null,
                mServer.getBaseUrl() + "SignOnPhone/JobProcessingService.asmx", Color.WHITE, Color.BLUE, 7);
        long deadline = System.currentTimeMillis() + 10000;
        while (mFailures.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(AppContext.mResources.getString(R.string.signonphone_dialog_text_token_has_invalid_length, (Object) null),
                mFailures.get(0));
        assertNull(shadowOf(mHost).getNextStartedActivity());
    }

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
