package com.evberel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.evberel.enums.SignatureModes;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.listeners.SignatureModeChangeListener;
import com.evberel.signature.Packet;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the signature capture screen of the client and standalone apps (CaptureSignature). It
 * shows the capture layout (button bar, SigView, notification overlay), routes the buttons to the
 * hooks of the subclass and builds its dialogs through internalCreateDialog and
 * internalPrepareDialog.
 *
 * It extends Activity because the subclass retains its state through
 * onRetainNonConfigurationInstance.
 */
public abstract class AbstractNamirialSigningActivity extends Activity
        implements SigView.SigViewNotificationListener, SignatureModeChangeListener {

    private static final String DEBUG_TAG = "AbstractNamirialSigningActivity";

    protected SigView mSigView;
    protected SignatureDataContainer mSignatureData;
    protected boolean mIsBioVerificationNeeded = false;

    protected View mAcceptButton;
    protected View mRetryButton;
    protected View mCancelButton;
    protected View mSkipButton;
    protected View mDisconnectButton;
    protected View mOverflowButton;

    private SignatureModes mSignatureMode = SignatureModes.SignatureMode_Touch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SigView reads the preferences in its constructor, so AppContext is set up first.
        AppContext.init(this);

        if (isSigningOnlyAllowedInLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        setContentView(R.layout.signonphone_capture_signature);

        mSigView = findViewById(R.id.SigView);
        mAcceptButton = findViewById(R.id.AcceptButton);
        mRetryButton = findViewById(R.id.RetryButton);
        mCancelButton = findViewById(R.id.CancelButton);
        mSkipButton = findViewById(R.id.SkipButton);
        mDisconnectButton = findViewById(R.id.DisconnectButton);
        mOverflowButton = findViewById(R.id.OverflowButton);

        mAcceptButton.setOnClickListener(v -> processCompletedSignature(true));
        mRetryButton.setOnClickListener(v -> {
            mSigView.getRetryClickListener().onClick(v);
            onRetrySignatureClicked();
        });
        mCancelButton.setOnClickListener(v -> onCancelSignatureClicked());
        mSkipButton.setOnClickListener(v -> onSkipSignatureClicked());
        mDisconnectButton.setOnClickListener(v -> onDisconnectSignatureClicked());
        mOverflowButton.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(this, v);
            onCreateOverflowButtonPopupMenu(popupMenu);
            popupMenu.setOnMenuItemClickListener(this::onOverflowButtonPopupMenuItemClicked);
            popupMenu.show();
        });
        // The client screen has no connection to end.
        mDisconnectButton.setVisibility(View.GONE);

        // SigView needs its stroke lists before its first layout.
        mSigView.setSignaturePackets(new ArrayList<>());
        mSigView.setSignatureColors(new ArrayList<>());
        mSigView.setSigViewNotificationListener(this);
        mSigView.setSignModeListener(this);
        mSigView.initializePenSettings(false);
        mSignatureData = mSigView.getSignatureDataContainer();

        setSignatureAvailable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContext.mCurrentActivity = this;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Subclasses add their entries to this map.
        return new HashMap<String, Object>();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return internalCreateDialog(new AlertDialog.Builder(this), id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        internalPrepareDialog(dialog, id, args);
    }

    // ****************************************************************************************
    // * hooks of the subclasses
    // ****************************************************************************************

    /**
     * Builds the dialog with the given id on the given builder; null if the id is unknown.
     */
    protected abstract Dialog internalCreateDialog(AlertDialog.Builder _builder, int _dialogId, final Bundle _bunddle);

    protected abstract void internalPrepareDialog(final Dialog _dialog, final int _dialogId, final Bundle _bunddle);

    protected abstract boolean isSigningOnlyAllowedInLandscape();

    protected abstract boolean isMovingSignatureViewAllowed();

    protected abstract boolean isAllowedToAlterSignatureColor();

    protected abstract boolean isAllowedToShowAcceptButtonForTooShortSignature();

    protected abstract boolean isAllowedToShowCancelButtonForTooShortSignature();

    protected abstract void onCancelSignatureClicked();

    protected abstract void onRetrySignatureClicked();

    protected abstract void onSkipSignatureClicked();

    protected abstract void onDisconnectSignatureClicked();

    /**
     * Fills the menu of the overflow button before it is shown.
     */
    protected abstract void onCreateOverflowButtonPopupMenu(PopupMenu menu);

    protected abstract boolean onOverflowButtonPopupMenuItemClicked(MenuItem item);

    /**
     * Called by the accept button. The base only checks that there is a signature; the subclass
     * returns it.
     *
     * @return false if there is nothing to accept
     */
    protected boolean processCompletedSignature(boolean _bSigChanged) {
        return mSigView != null && mSigView.getSignaturePackets() != null && mSigView.getSignaturePackets().size() > 0;
    }

    // ****************************************************************************************
    // * screen state
    // ****************************************************************************************

    /**
     * Accept and retry are enabled only while there are strokes.
     */
    public void setSignatureAvailable(boolean available) {
        setViewEnabled(mAcceptButton, available);
        setViewEnabled(mRetryButton, available);
    }

    protected void setViewEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
            // A disabled button is shown half transparent.
            view.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }

    @Override
    public void setNewSignatureMode(SignatureModes sigMode) {
        mSignatureMode = sigMode;
    }

    /**
     * Tells the user whether finger, pen or Bluetooth pen input is used.
     */
    protected void showSignModeToastMessage() {
        showSignModeToast(mSignatureMode);
    }

    static void showSignModeToast(SignatureModes signatureMode) {
        final int textId;
        switch (signatureMode) {
            case SignatureMode_Pen:
                textId = R.string.toast_message_sign_mode_pen;
                break;
            case SignatureMode_Bluetooth:
                textId = R.string.toast_message_sign_mode_bluetooth;
                break;
            default:
                textId = R.string.toast_message_sign_mode_touch;
                break;
        }
        SIGNificantToast.makeText(AppContext.mContext, textId, Toast.LENGTH_SHORT).show();
    }

    // ****************************************************************************************
    // * SigView.SigViewNotificationListener
    // ****************************************************************************************

    @Override
    public void notifySignatureIsAvailable(boolean isAvailable) {
        setSignatureAvailable(isAvailable);
    }

    @Override
    public void notifyIsObscured() {
        // Another window lies over the signature view; touches are filtered by SigView.
        SIGNificantLog.w(DEBUG_TAG, "signature view is obscured");
        SIGNificantToast.makeText(AppContext.mContext, R.string.generic_dialog_view_gets_obscured, Toast.LENGTH_LONG).show();
    }

    @Override
    public void notifyOrientationLock(int orientationMode) {
        setRequestedOrientation(orientationMode);
    }

    @Override
    public void notifySignaturePacketAdded(Packet packet) {
    }

    @Override
    public void notifyIsOutOfMemory() {
        SIGNificantLog.w(DEBUG_TAG, "signature view is out of memory");
    }
}
