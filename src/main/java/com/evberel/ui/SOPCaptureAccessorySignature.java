/*
 * Runs the on-phone signature capture screen for signing tasks that a client sends over a USB
 * accessory link, and reports the pen input back to that client. onCreate checks that accessory
 * signing is available and binds AccessoryService. onResume connects mCommunication and registers
 * this activity to receive incoming data, which is handled on the UI thread: device information
 * requests, new signing tasks, remote button clicks and public key exchange. Local button presses
 * change local state first and are then forwarded to the client as named clickable areas. Two
 * timers cancel an idle task or auto-accept a finished one, the foreground notification title
 * follows the current state, and endSigningProcess closes the activity with a cancelled result.
 */
package com.evberel.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.RectF;
import android.hardware.usb.UsbAccessory;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.evberel.accessory.AccessoryService;
import com.evberel.accessory.AccessoryServiceConnection;
import com.evberel.accessory.IAccessorySetupListener;
import com.evberel.handler.FileHandler;
import com.evberel.handler.NotificationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.notification.BaseNotification;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.IBinding;
import com.evberel.signature.Packet;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.data.accessory.AbstractAccessoryData;
import com.evberel.signonphone.data.accessory.AccessoryClickableArea;
import com.evberel.signonphone.data.accessory.ClickableAreaClickedAccessoryData;
import com.evberel.signonphone.data.accessory.DeviceInformationAccessoryData;
import com.evberel.signonphone.data.accessory.ExchangeEncryptionPublicKeyAccessoryData;
import com.evberel.signonphone.data.accessory.SignatureTaskAccessoryData;
import com.evberel.signonphone.local.SOPAccessoryCommunication;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.kobjects.base64.Base64;

/**
 * Acts as the setup listener, whose detach callback ends the activity, and as the data-read
 * listener that receives every message the accessory client sends.
 */
public class SOPCaptureAccessorySignature extends
        AbstractSOPCaptureSignature<SOPAccessoryCommunication> implements
        IAccessorySetupListener, SOPAccessoryCommunication.AccessoryCommunicationDataReadListener {

    private static final String DEBUG_TAG = "SOPCaptureAccessorySignature";

    /**
     * The task now on screen, or null while waiting; its clickable areas drive the Skip and
     * overflow buttons and its two timeouts feed the timers below.
     */
    private SignatureTaskAccessoryData mCurrentSigningTask;

    /**
     * Set in onCreate only when accessory signing is supported, and cleared in onDestroy; while it
     * is null, notification title updates do nothing.
     */
    private AccessoryServiceConnection mAccessoryServiceConnection;
    /**
     * Cancels the task when nobody draws in time; null while not scheduled.
     */
    private Timer mNoUserInteractionTimeoutTimer;
    /**
     * Auto-accepts the signature once drawing stops; each new packet reschedules it.
     */
    private Timer mSignatureFinishedTimeoutTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check if usb accessory signing is supported and enabled
        boolean supportingUsbAccessorySigning = AccessoryService
                .supportsUSBAccessoryAndIsAccessorySigningEnabled(this);
        SIGNificantLog.i(DEBUG_TAG, "Supporting accessory signing: "
                + supportingUsbAccessorySigning);
        
        // Returning before the binding is made leaves mAccessoryServiceConnection null, and
        // onDestroy's null check relies on that to skip unbinding.
        if (!supportingUsbAccessorySigning) {
            endSigningProcess("ERR_ACCESSORY_0001");
            return;
        }

        // connect to AccessoryService
        mAccessoryServiceConnection = new AccessoryServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                    IBinder service) {
                super.onServiceConnected(className, service);

                alterAccessoryServiceForegroundNotificationText(
                        R.string.accessory_foregroundservice_notification_sigtask_waiting);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                super.onServiceDisconnected(className);

                alterAccessoryServiceForegroundNotificationText(
                        R.string.accessory_foregroundservice_notification_connection_waiting);
            }            
        };
        // Without this registration onAccessoryDetached would never reach the activity; onDestroy
        // removes it again.
        mAccessoryServiceConnection.addAccessorySetupListener(this);

        Intent intent = new Intent(this, AccessoryService.class);

        // BIND_AUTO_CREATE starts the service if needed; the binding is released in onDestroy.
        bindService(intent, mAccessoryServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // connect with client device
        if (!mConnectedToClient && mCommunication != null
                && mServerIdentifier != null) {
            mCommunication
                    .addAccessoryCommunicationDataReadListener(SOPCaptureAccessorySignature.this);
            mCommunication.connect(mServerIdentifier);
            mConnectedToClient = mCommunication.isConnected();
        }

        // Recomputed in every case so the flag matches the real link even when the connect branch
        // was skipped, for example after the link dropped while paused; stopSigView then drops any
        // task so a resumed screen always starts in the waiting state.
        mConnectedToClient = (mCommunication != null && mCommunication
                .isConnected());
        stopSigView();
        showConnectedToText();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen mid-task cancels locally and, through onCancelSignatureClicked, sends
        // Cancel to the client.
        if (mCurrentlyInSignMode) {
            SIGNificantLog
                    .i(DEBUG_TAG,
                            "SOPCaptureAccessorySignature activity was paused, "
                                    + "while currently applying any signature! Thus we need to cancel it now...");
            onCancelSignatureClicked();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only a finishing activity resets the notification text; the binding is always released.
        if (mAccessoryServiceConnection != null) {
            // Unbinding comes before the listener is removed and the field nulled, so later
            // notification title updates become no-ops.
            if (this.isFinishing()) {
                alterAccessoryServiceForegroundNotificationText(R.string.accessory_foregroundservice_notification_connection_waiting);
            }

            unbindService(mAccessoryServiceConnection);
            mAccessoryServiceConnection.removeAccessorySetupListener(this);
            mAccessoryServiceConnection = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back cancels any running task, reports the failure to the SDK listener, and then closes
        // through onDisconnectSignatureClicked rather than the default back handling.
        if (mCurrentlyInSignMode) {
            SIGNificantLog
                    .i(DEBUG_TAG,
                            "SOPCaptureAccessorySignature activity was paused, "
                                    + "while currently applying any signature! Thus we need to cancel it now...");
            onCancelSignatureClicked();
        }
        
        SdkEventListenerWrapper.sharedInstance()
                .onSignatureViewFailedWithResult("onBackPressed");

       
        onDisconnectSignatureClicked();
    }

    private void showConnectedToText() {

        // The progress bar setting is read from a resource default, not from a stored user
        // preference.
        boolean showProgressBar = AppContext.mResources.getBoolean(
                R.bool.pref_default_signonphone_show_waiting_for_signing_progress_bar);

        String waitingForSigningText = getString(R.string.signonphone_TextViewWaitingForSigningTask);

        String connectedToText;
        // When connected, a line naming the client comes before the waiting text; otherwise only
        // the waiting text is shown.
        if (mConnectedToClient) {
            connectedToText = getString(
                    R.string.signonphone_TextViewConnectedToClient,
                    mServerIdentifier.getDisplayName()) +
                    "\n" +
                    waitingForSigningText;
        }
        else {
            connectedToText = waitingForSigningText;
        }
                
        showNotificationText(showProgressBar, connectedToText);
    }

    @Override
    protected void onCancelSignatureClicked() {
        // Local state is reset before the client is told; the names sent here and in the other
        // click handlers (Cancel, Retry, Skip, Accept) are the ones
        // onAccessoryCommunicationDataRead matches for clicks coming from the client.
        mCancelButton.setClickable(false);
        handleCancelSignature();

        if (mConnectedToClient && mCommunication != null) {
            mCommunication
                    .forwardClickableAreaClicked(new AccessoryClickableArea(
                            "Cancel"));
        }
        mCancelButton.setClickable(true);
    }

    /**
     * Shared by local cancel, skip and a remote Cancel. The task is nulled before
     * setSignatureAvailable(false), so that override finds no task and starts no new idle timer.
     */
    private void handleCancelSignature() {
        mCurrentSigningTask = null;
        mCurrentlyInSignMode = false;
        setSignatureAvailable(false);

        stopSigView();
        showConnectedToText();
    }

    @Override
    protected void onRetrySignatureClicked() {
        handleRetrySignature();

        if (mConnectedToClient && mCommunication != null) {
            mCommunication
                    .forwardClickableAreaClicked(new AccessoryClickableArea(
                            "Retry"));
        }
    }

    /**
     * Keeps the task and only clears the strokes; since the task is still set,
     * setSignatureAvailable(false) restarts the idle timer with the task's timeout and stops the
     * finished timer.
     */
    private void handleRetrySignature() {
        if (mSigView != null) {
            mSigView.clear();
        }

        setSignatureAvailable(false);
    }

    @Override
    protected void onSkipSignatureClicked() {
        handleCancelSignature();

        if (mConnectedToClient && mCommunication != null) {
            mCommunication
                    .forwardClickableAreaClicked(new AccessoryClickableArea(
                            "Skip"));
        }
    }

    @Override
    protected void onDisconnectSignatureClicked() {
        // The data-read listener is removed only when connected; the activity then closes with no
        // error code, and the result's disconnect flag still carries mConnectedToClient.
        if (mConnectedToClient&& mCommunication != null) {
            mCommunication
                    .removeAccessoryCommunicationDataReadListener(this);
        }
        endSigningProcess();
    }

    @Override
    protected void onCreateOverflowButtonPopupMenu(PopupMenu popup) {
        // Menu items exist only while a task with clickable areas is active.
        if (!mConnectedToClient || !mCurrentlyInSignMode
                || mCurrentSigningTask == null
                || mCurrentSigningTask.mClickableAreas == null) {
            return;
        }

        // fill menu
        int index = 1;
        // The item id is the area's 1-based position in the full list, and index grows even for
        // skipped areas, so ids map straight back to list positions. Example: with three areas
        // where only the third qualifies, it gets id 3, and a click on it gives index 2.
        for (Iterator<AccessoryClickableArea> i = mCurrentSigningTask.mClickableAreas
                .iterator(); i.hasNext(); index++) {
            AccessoryClickableArea clickableArea = i.next();
            if (clickableArea == null || !clickableArea.isNotHandledInTopbar()) {
                continue;
            }

            MenuItem item = popup.getMenu().add(Menu.NONE, index, index,
                    clickableArea.mName);
            boolean enabled = true;

            // Areas that need signature data stay disabled until the pad holds at least one
            // packet.
            if (clickableArea.mNeedsSignatureData
                    && (mSigView == null || !mSigView.hasSignaturePackets())) {
                enabled = false;
            }
            item.setEnabled(enabled);
        }
    }

    @Override
    protected boolean onOverflowButtonPopupMenuItemClicked(MenuItem item) {
        if (!mConnectedToClient || mCommunication == null || !mCurrentlyInSignMode
                || mCurrentSigningTask == null
                || mCurrentSigningTask.mClickableAreas == null) {
            return false;
        }

        // Reverses the id mapping; ids outside the list or null entries return false. A valid
        // click is only forwarded to the client, with no local handling.
        int index = item.getItemId() - 1;
        if (index < 0
                || index >= mCurrentSigningTask.mClickableAreas.size()) {
            return false;
        }
        AccessoryClickableArea clickableArea = mCurrentSigningTask.mClickableAreas
                .get(index);
        if (clickableArea == null) {
            return false;
        }

        mCommunication.forwardClickableAreaClicked(clickableArea);

        return true;
    }

    @Override
    protected void toggleHeaderButtons(boolean waitingForTask) {
        // Skip is shown only when the task has an area named Skip in any letter case; the first
        // match decides, and it stays hidden while it needs signature data and the pad is empty.
        super.toggleHeaderButtons(waitingForTask);

        if (mSkipButton != null) {
            boolean enabled = false;
            if (mConnectedToClient && mCurrentlyInSignMode
                    && mCurrentSigningTask != null
                    && mCurrentSigningTask.mClickableAreas != null) {
                for (AccessoryClickableArea clickableArea : mCurrentSigningTask.mClickableAreas) {
                    if (clickableArea != null
                            && !TextUtils.isEmpty(clickableArea.mName)
                            && clickableArea.mName
                                    .equalsIgnoreCase("Skip")) {
                        enabled = true;
                        if (clickableArea.mNeedsSignatureData
                                && (mSigView == null || !mSigView
                                        .hasSignaturePackets())) {
                            enabled = false;
                        }
                        break;
                    }
                }
            }

            mSkipButton.setEnabled(enabled);
            mSkipButton.setVisibility((enabled) ? View.VISIBLE : View.GONE);
        }

        if (mOverflowButton != null) {
            // Follows the same filter as the menu, so the overflow button appears exactly when at
            // least one menu item would be added.
            boolean enabled = false;
            if (mConnectedToClient && mCurrentlyInSignMode
                    && mCurrentSigningTask != null
                    && mCurrentSigningTask.mClickableAreas != null) {
                for (AccessoryClickableArea clickableArea : mCurrentSigningTask.mClickableAreas) {
                    if (clickableArea != null
                            && clickableArea.isNotHandledInTopbar()) {
                        enabled = true;
                        break;
                    }
                }
            }

            mOverflowButton.setEnabled(enabled);
            mOverflowButton.setVisibility((enabled) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Also run by the signature-finished timer; the client is told Accept only when local
     * processing succeeded.
     */
    @Override
    protected boolean processCompletedSignature(boolean userAction) {
        boolean success = handleAcceptSignature(userAction);

        if (success && mConnectedToClient && mCommunication != null) {
            mCommunication
                    .forwardClickableAreaClicked(new AccessoryClickableArea(
                            "Accept"));
        }

        return success;
    }

    /**
     * The base class result gates everything. With packets on the pad, the pad is stopped, which
     * also clears the task and both timers, and the progress text replaces it; true is returned
     * even when there were no packets. A remote Accept calls this directly, so nothing is echoed
     * back to the client.
     */
    private boolean handleAcceptSignature(boolean userAction) {
        boolean success = super.processCompletedSignature(userAction);
        if (!success) {
            return false;
        }

        if (mSigView != null && mSigView.getSignaturePackets() != null
                && mSigView.getSignaturePackets().size() > 0) {
            stopSigView();

            // The disconnect button is made unusable while the progress text is shown and is
            // restored right after.
            if (mDisconnectButton != null) {
                mDisconnectButton.setClickable(false);
                setViewEnabled(mDisconnectButton, false);
            }
            showNotificationText(AppContext.mResources
                    .getBoolean(R.bool.pref_default_signonphone_show_waiting_for_signing_progress_bar),
                    getString(R.string.signonphone_text_view_progress_signing_document));
            if (mDisconnectButton != null) {
                mDisconnectButton.setClickable(true);
                setViewEnabled(mDisconnectButton, true);
            }
        }

        return true;
    }

    /**
     * Ties the timers to whether a signature is available. With no signature the finished timer
     * stops and, if a task is set, the idle timer restarts; a value of 30000 fires 30 s later,
     * since Timer takes milliseconds, and a value of 0 or less starts nothing. With a signature
     * the idle timer stops.
     */
    @Override
    public void setSignatureAvailable(boolean available) {
        super.setSignatureAvailable(available);

        if (!available) {
            stopSignatureFinishedTimeout();

            if (mCurrentSigningTask != null) {
                startNoUserInteractionTimeout(mCurrentSigningTask.mNoUserInteractionTimeout);
            }
        } else {
            stopNoUserInteractionTimeout();
        }
    }

    @Override
    protected boolean isAllowedToAlterSignatureColor() {
        // Answers false to the base class; the stroke colour here comes from each task's
        // mStrokeColor instead.
        return false;
    }

    @Override
    protected void stopSigView() {
        mCurrentlyInSignMode = false;
        mCurrentSigningTask = null;

        super.stopSigView();

        alterAccessoryServiceForegroundNotificationText(R.string.accessory_foregroundservice_notification_sigtask_waiting);

        stopNoUserInteractionTimeout();
        stopSignatureFinishedTimeout();
    }

    /**
     * Both shorter forms lead to the three-argument form: no arguments adds no error extras, and a
     * code alone adds the message "Error".
     */
    private void endSigningProcess() {
        endSigningProcess(null, null);
    }

    private void endSigningProcess(String errorCode) {
        endSigningProcess(errorCode, "Error");
    }

    private void endSigningProcess(String errorCode, String errorMessage) {
        Intent result = new Intent();

        // Null or empty values are skipped, so they add no extra; the result is always
        // RESULT_CANCELED.
        if (!TextUtils.isEmpty(errorCode)) {
            result.putExtra("intent_error_code",
                    errorCode);
        }
        if (!TextUtils.isEmpty(errorMessage)) {
            result.putExtra("intent_error_message",
                    errorMessage);
        }
        result.putExtra("intent_bundle_do_disconnect", mConnectedToClient);
        setResult(android.app.Activity.RESULT_CANCELED, result);

        finish();
    }

    @Override
    public void notifySignaturePacketAdded(Packet packet) {
        // Each packet stops the idle timer and, when connected with a task, reschedules the
        // finished timer, so auto-accept fires that long after the last packet. Example: a timeout
        // of 2000 with packets at 0, 500 and 900 ms accepts at about 2900 ms.
        stopNoUserInteractionTimeout();

        if (mCurrentSigningTask != null) {
            if (mConnectedToClient) {
                startSignatureFinishedTimeout(mCurrentSigningTask.mSignatureFinishedTimeout);
            }
        }

        // Packets are streamed to the client live, but only while a task is active.
        if (mCommunication != null && mConnectedToClient && mCurrentlyInSignMode) {
            mCommunication.forwardSignaturePacket(packet);
        }
    }
    
    // ****************************************************************************************
    // * IAccessorySetupListener methods:
    // ****************************************************************************************

    @Override
    public void onAccessoryAttached(UsbAccessory newAccessory, boolean userAllowed) {

    }

    @Override
    public void onAccessoryDetached(UsbAccessory oldAccessory) {
        // Detaching ends the activity with this code whatever its state; the attach and permission
        // callbacks do nothing here.
        endSigningProcess("ERR_ACCESSORY_0002");
    }

    @Override
    public void onAccessoryPermissionGranted(UsbAccessory accessory, boolean userAllowed) {

    }

    // ****************************************************************************************
    // * AccessoryCommunicationDataReadListener methods:
    // ****************************************************************************************

    @Override
    public <TAccessoryData extends AbstractAccessoryData> void onAccessoryCommunicationDataRead(
            final int requestByClientCode, final TAccessoryData dataRead) {
        // Posting to the UI thread means these changes happen on the same thread as the button
        // handlers and the timer actions, so the fields are changed from one thread only.
        runOnUiThread(() -> {
            // Data that arrives after the link is gone is dropped.
            if (mCommunication == null || !mConnectedToClient) {
                return;
            }

            if (dataRead instanceof DeviceInformationAccessoryData) {
                // The reply carries the same request code; null device information is sent when
                // there is no pad.
                mCommunication.forwardDeviceInformation(
                        requestByClientCode,
                        (mSigView != null) ? mSigView
                                .getDeviceInformation() : null);

            } else if (dataRead instanceof SignatureTaskAccessoryData) {
                SignatureTaskAccessoryData data = (SignatureTaskAccessoryData) dataRead;

                startSigningProcess(requestByClientCode, data);

            } else if (dataRead instanceof ClickableAreaClickedAccessoryData) {
                ClickableAreaClickedAccessoryData data = (ClickableAreaClickedAccessoryData) dataRead;

                AccessoryClickableArea clickableArea = data.mClickableArea;

                // Remote clicks are ignored without a name, or when they need signature data and
                // the pad is empty.
                if (clickableArea == null || TextUtils.isEmpty(clickableArea.mName)) {
                    return;
                }

                if (clickableArea.mNeedsSignatureData
                        && (mSigView == null || !mSigView
                        .hasSignaturePackets())) {
                    return;
                }

                String clickableAreaName = clickableArea.mName;
                // Only these names act, through the handle variants that don't forward back; other
                // names, such as Skip, are ignored.
                switch (clickableAreaName) {
                    case "Accept":
                    case "SignatureAccepted":
                        handleAcceptSignature(true);
                        break;

                    case "Cancel":
                        handleCancelSignature();
                        break;

                    case "Retry":
                        handleRetrySignature();
                        break;
                }
            } else if (dataRead instanceof ExchangeEncryptionPublicKeyAccessoryData) {
                ExchangeEncryptionPublicKeyAccessoryData data =
                        (ExchangeEncryptionPublicKeyAccessoryData) dataRead;

                // Passes the client's elliptic-curve public key coordinates along with the request
                // code.
                mCommunication.exchangePublicKeys(requestByClientCode,
                        data.getEncryptionPublicKeyEllipticCurveX(),
                        data.getEncryptionPublicKeyEllipticCurveY());
            }
        });
    }

    /**
     * A task is ignored when there is no pad. A new task replaces the current one without sending
     * Cancel.
     */
    private void startSigningProcess(int requestByClientCode,
            SignatureTaskAccessoryData data) {
        if (data == null || mSigView == null) {
            return;
        }

        mCurrentSigningTask = data;
        mCurrentlyInSignMode = true;

        alterAccessoryServiceForegroundNotificationText(R.string.accessory_foregroundservice_notification_sigtask_applying);

        // The request code makes the ID, for example 7 gives "SoPAccessorySignature_7"; it names
        // the background image file and the SDK event.
        String uniqueID = "SoPAccessorySignature_" + requestByClientCode;
        String signatureBackgroundFileName = FileHandler
                .generateSignOnPhoneSigViewBackgroundImage(uniqueID,
                        mCurrentSigningTask.mSignatureBackgroundImage);

        mSigView.setBackgroundImagePath(signatureBackgroundFileName);

        // Each rectangle is applied only when present, with its edges converted to floats for
        // RectF.
        if (mCurrentSigningTask.mSignatureAreaInPixelsFromUpperLeft != null) {
            mSigView.setSignRectDoc(new RectF(
                    (float) mCurrentSigningTask.mSignatureAreaInPixelsFromUpperLeft
                            .left(), (float) mCurrentSigningTask.mSignatureAreaInPixelsFromUpperLeft
                    .top(),
                    (float) mCurrentSigningTask.mSignatureAreaInPixelsFromUpperLeft
                            .right(),
                    (float) mCurrentSigningTask.mSignatureAreaInPixelsFromUpperLeft
                            .bottom()));
        }
        mSigView.setSigPositioning(mCurrentSigningTask.mSignaturePositioning);
        if (mCurrentSigningTask.mDocumentAreaInPixelsFromUpperLeft != null) {
            mSigView.setSOPSignRectDoc(new RectF(
                    (float) mCurrentSigningTask.mDocumentAreaInPixelsFromUpperLeft
                            .left(), (float) mCurrentSigningTask.mDocumentAreaInPixelsFromUpperLeft
                    .top(),
                    (float) mCurrentSigningTask.mDocumentAreaInPixelsFromUpperLeft
                            .right(),
                    (float) mCurrentSigningTask.mDocumentAreaInPixelsFromUpperLeft
                            .bottom()));
        }
        mSigView.setShowSignatureBackgroundAsFullScreen(false);
        mSigView.setSlideUpSignatureField(true);
        // The binding is stored as text and the biometric certificate as Base64, both from this
        // task.
        mBindingXML = IBinding.toString(mCurrentSigningTask.mSignatureBinding);

        mBioEncryptCertificate = Base64
                .encode(mCurrentSigningTask.mBiometricEncryptionCertificate);
        mTexts = mCurrentSigningTask.mTexts;
        String fieldDescription = "";
        // Without a FieldDescription entry an empty description is applied.
        if (mTexts != null
                && mTexts.containsKey("FieldDescription")) {
            fieldDescription = mTexts
                    .get("FieldDescription");
        }
        applyFieldDescriptorChanges(fieldDescription);

        mIsLicensed = mCurrentSigningTask.mIsLicensed;

        mSigView.setSignatureColor(mCurrentSigningTask.mStrokeColor);
        mSigView.setStrokeThickness(mCurrentSigningTask.mStrokeThickness);

        mSigView.reset();

        hideNotificationText();

        // A watermark is shown when the task is not licensed.
        mSigView.setShowWatermark(!mIsLicensed);
        mSigView.setVisibility(View.VISIBLE);
        mSigView.setEnabled(true);

        if (mSignModeIndicator != null) {
            mSignModeIndicator.setVisibility(View.VISIBLE);
        }
        // Runs after the task and sign mode are set, so Skip and overflow reflect this task's
        // areas.
        toggleHeaderButtons(false);

        // With the task already set, this starts the idle timer for the new task.
        setSignatureAvailable(false);

        // issue new event for client
        SdkEventListenerWrapper.sharedInstance()
                .onSignatureTaskWillBeDisplayed(uniqueID);
    }

    /**
     * Any earlier idle timer is cancelled first, so at most one is pending; each start makes a new
     * Timer with its own thread.
     */
    private void startNoUserInteractionTimeout(long timeout) {
        // clear the old NoUserInteract Timeout timer if it exists
        if (mNoUserInteractionTimeoutTimer != null) {
            mNoUserInteractionTimeoutTimer.cancel();
            // cancel ends the timer thread and purge drops its cancelled tasks before the
            // reference is released.
            mNoUserInteractionTimeoutTimer.purge();
            mNoUserInteractionTimeoutTimer = null;
        }
        
        if (timeout <= 0) {
            return;
        }

        mNoUserInteractionTimeoutTimer = new Timer();
        mNoUserInteractionTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer thread, so the cancel is posted to the UI thread; it
                // also sends Cancel to the client.
                SOPCaptureAccessorySignature.this.runOnUiThread(() -> {
                    onCancelSignatureClicked();
                });
            }
        }, timeout);
    }

    private void stopNoUserInteractionTimeout() {
        if (mNoUserInteractionTimeoutTimer != null) {
            mNoUserInteractionTimeoutTimer.cancel();
            mNoUserInteractionTimeoutTimer.purge();
            mNoUserInteractionTimeoutTimer = null;
        }
    }

    /**
     * Works like the idle timer, but when it fires it accepts the signature as a user action,
     * which forwards Accept to the client on success.
     */
    private void startSignatureFinishedTimeout(long timeout) {
        // clear the old SignatureFinished Timeout timer if it exists
        if (mSignatureFinishedTimeoutTimer != null) {
            mSignatureFinishedTimeoutTimer.cancel();
            mSignatureFinishedTimeoutTimer.purge();
            mSignatureFinishedTimeoutTimer = null;
        }

        if (timeout <= 0) {
            return;
        }

        mSignatureFinishedTimeoutTimer = new Timer();
        mSignatureFinishedTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // the timer runs on a background thread, so switch to the
                // UI thread to get things done.
                SOPCaptureAccessorySignature.this.runOnUiThread(() -> {
                    processCompletedSignature(true);
                });
            }
        }, timeout);
    }

    /**
     * Called whenever a signature is found missing and from stopSigView, so a stale auto-accept
     * cannot fire after the task ends.
     */
    private void stopSignatureFinishedTimeout() {
        if (mSignatureFinishedTimeoutTimer != null) {
            mSignatureFinishedTimeoutTimer.cancel();
            mSignatureFinishedTimeoutTimer.purge();
            mSignatureFinishedTimeoutTimer = null;
        }
    }

    private void alterAccessoryServiceForegroundNotificationText(
            int contentTitleResourceId) {
        // Does nothing for resource id 0, without a bound connection, for example after onDestroy,
        // or when the service provides no notification.
        if (contentTitleResourceId == 0 || mAccessoryServiceConnection == null) {
            return;
        }

        BaseNotification accessoryServiceForegroundNotification = mAccessoryServiceConnection.getAccessoryServiceForegroundNotification();
        if (accessoryServiceForegroundNotification == null) {
            return;
        }

        // update the title and show the notification again
        accessoryServiceForegroundNotification.setContentTitleId(contentTitleResourceId);

        // The changed notification is shown again through NotificationHandler so the new title
        // appears.
        NotificationHandler.sharedInstance().showNotification(this,
                accessoryServiceForegroundNotification, true);
    }
}
