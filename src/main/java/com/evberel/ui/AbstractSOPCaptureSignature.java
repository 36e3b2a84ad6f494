package com.evberel.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SignatureModes;
import com.evberel.handler.DialogHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.listeners.SignatureModeChangeListener;
import com.evberel.signature.Packet;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.signonphone.local.SOPAccessoryCommunication;
import com.evberel.signonphone.local.SOPBluetoothCommunication;
import com.evberel.signonphone.local.SOPLanCommunication;
import com.evberel.signonphone.local.SOPLocalCommunication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the SignOnPhone signature capture screens (SOPCaptureSignature over LAN, Bluetooth or
 * the web service, SOPCaptureAccessorySignature over a USB accessory). It owns the capture layout
 * (signonphone_capture_signature): the button bar, the SigView and the notification overlay. It
 * reads the task extras that every caller puts (server identifier, background, signing area,
 * positioning, binding, certificate, texts, licence flag) and routes the buttons to the hooks of
 * the subclass.
 *
 * It extends Activity and not AppCompatActivity because the subclasses retain their state through
 * onRetainNonConfigurationInstance, which ComponentActivity makes final.
 *
 * @param <T> the local communication the screen talks through when it is connected to a client
 */
public abstract class AbstractSOPCaptureSignature<T extends SOPLocalCommunication<?, ?>> extends Activity
        implements SigView.SigViewNotificationListener, SignatureModeChangeListener {

    private static final String DEBUG_TAG = "AbstractSOPCaptureSignature";

    public static final String BUNDLE_SERVER_IDENTIFIER = "server_identifier";
    public static final String BUNDLE_SIG_POSITIONING = "SigPositioning";
    public static final String BUNDLE_BACKGROUND_IMAGE = "background_image_bytes";
    public static final String BUNDLE_SIGNRECTDOCLEFT = "signrectDoc_left";
    public static final String BUNDLE_SIGNRECTDOCTOP = "signrectDoc_top";
    public static final String BUNDLE_SIGNRECTDOCRIGHT = "signrectDoc_right";
    public static final String BUNDLE_SIGNRECTDOCBOTTOM = "signrectDoc_bottom";
    public static final String BUNDLE_BINDING_XML = "binding_xml";
    public static final String BUNDLE_BIO_ENCRYPT_CERTIFICATE = "bio_encryp_certificat";
    public static final String BUNDLE_TEXTS = "texts";
    public static final String BUNDLE_IS_LICENSED = "islicensed";

    protected SigView mSigView;
    /**
     * Null in web mode; set from the server identifier of a desktop or accessory connection.
     */
    protected T mCommunication;
    protected boolean mConnectedToClient = false;
    protected SOPServerIdentifier mServerIdentifier;
    protected SignatureDataContainer mSignatureData;

    protected HashMap<String, String> mTexts;
    protected boolean mIsLicensed = false;
    protected String mBindingXML;
    protected String mBioEncryptCertificate;

    protected View mAcceptButton;
    protected View mRetryButton;
    protected View mCancelButton;
    protected View mDisconnectButton;
    protected View mSkipButton;
    protected View mOverflowButton;
    /**
     * Null unless isAllowedToAlterSignatureColor().
     */
    protected Spinner mSignatureColorSpinner;
    protected View mSignModeIndicator;
    protected ProgressBar mProgressBarSigView;
    protected View mSigViewProgressContainer;
    protected SIGNificantToast mPleaseSignFirstToast;

    /**
     * True while a task is shown and may be signed.
     */
    protected boolean mCurrentlyInSignMode = false;

    private TextView mNotificationText;
    private TextView mFieldDescriptionText;
    private SignatureModes mSignatureMode = SignatureModes.SignatureMode_Touch;
    private int[] mSignatureColors;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SigView reads the preferences in its constructor, so AppContext is set up first.
        AppContext.init(this);

        setContentView(R.layout.signonphone_capture_signature);

        mSigView = findViewById(R.id.SigView);
        mAcceptButton = findViewById(R.id.AcceptButton);
        mRetryButton = findViewById(R.id.RetryButton);
        mCancelButton = findViewById(R.id.CancelButton);
        mDisconnectButton = findViewById(R.id.DisconnectButton);
        mSkipButton = findViewById(R.id.SkipButton);
        mOverflowButton = findViewById(R.id.OverflowButton);
        mSignModeIndicator = findViewById(R.id.SignModeIndicator);
        mProgressBarSigView = findViewById(R.id.SigViewProgressBar);
        mSigViewProgressContainer = findViewById(R.id.SigViewProgressContainer);
        mNotificationText = findViewById(R.id.SigViewNotificationText);
        mFieldDescriptionText = findViewById(R.id.signtitle);

        mAcceptButton.setOnClickListener(v -> processCompletedSignature(true));
        mRetryButton.setOnClickListener(v -> {
            // The pad is cleared here; the subclass adds what its client needs.
            if (mSigView != null) {
                mSigView.getRetryClickListener().onClick(v);
            }
            onRetrySignatureClicked();
        });
        mCancelButton.setOnClickListener(v -> onCancelSignatureClicked());
        mDisconnectButton.setOnClickListener(v -> onDisconnectSignatureClicked());
        mSkipButton.setOnClickListener(v -> onSkipSignatureClicked());
        mOverflowButton.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(this, v);
            onCreateOverflowButtonPopupMenu(popupMenu);
            popupMenu.setOnMenuItemClickListener(this::onOverflowButtonPopupMenuItemClicked);
            popupMenu.show();
        });

        setUpSignatureColorSpinner();

        // SigView keeps the strokes in lists that its activity hands in.
        mSigView.setSignaturePackets(new ArrayList<>());
        mSigView.setSignatureColors(new ArrayList<>());
        mSigView.setSigViewNotificationListener(this);
        mSigView.setSignModeListener(this);
        mSigView.initializePenSettings(true);
        mSignatureData = mSigView.getSignatureDataContainer();
        // Nothing is shown until a task is there.
        mSigView.setVisibility(View.INVISIBLE);
        mSigView.setEnabled(false);
        mSigViewProgressContainer.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mServerIdentifier = extras.getParcelable(BUNDLE_SERVER_IDENTIFIER);
            if (mServerIdentifier != null) {
                mCommunication = (T) getCommunication(mServerIdentifier);
                mConnectedToClient = (mCommunication != null && mCommunication.isConnected());
            }

            if (extras.containsKey(BUNDLE_BACKGROUND_IMAGE)) {
                mSigView.setBackgroundImagePath(extras.getString(BUNDLE_BACKGROUND_IMAGE));
            }
            if (extras.containsKey(BUNDLE_SIGNRECTDOCLEFT) && extras.containsKey(BUNDLE_SIGNRECTDOCTOP)
                    && extras.containsKey(BUNDLE_SIGNRECTDOCRIGHT) && extras.containsKey(BUNDLE_SIGNRECTDOCBOTTOM)) {
                mSigView.setSignRectDoc(new RectF(
                        extras.getFloat(BUNDLE_SIGNRECTDOCLEFT),
                        extras.getFloat(BUNDLE_SIGNRECTDOCTOP),
                        extras.getFloat(BUNDLE_SIGNRECTDOCRIGHT),
                        extras.getFloat(BUNDLE_SIGNRECTDOCBOTTOM)));
            }
            if (extras.getSerializable(BUNDLE_SIG_POSITIONING) instanceof SigPositioningType) {
                mSigView.setSigPositioning((SigPositioningType) extras.getSerializable(BUNDLE_SIG_POSITIONING));
            }
            mBindingXML = extras.getString(BUNDLE_BINDING_XML);
            mBioEncryptCertificate = extras.getString(BUNDLE_BIO_ENCRYPT_CERTIFICATE);
            mTexts = (HashMap<String, String>) extras.getSerializable(BUNDLE_TEXTS);
            mIsLicensed = extras.getBoolean(BUNDLE_IS_LICENSED);
        }

        setSignatureAvailable(false);
    }

    /**
     * The shared communication that belongs to the kind of the server identifier.
     */
    private static SOPLocalCommunication<?, ?> getCommunication(SOPServerIdentifier serverIdentifier) {
        switch (serverIdentifier.getType()) {
            case WLAN:
                return SOPLanCommunication.sharedInstance();
            case BluetoothPaired:
            case BluetoothFound:
                return SOPBluetoothCommunication.sharedInstance();
            case Accessory:
                return SOPAccessoryCommunication.sharedInstance();
            default:
                return null;
        }
    }

    private void setUpSignatureColorSpinner() {
        Spinner spinner = findViewById(R.id.SignatureColorSpinner);
        if (spinner == null || !isAllowedToAlterSignatureColor()) {
            return;
        }

        mSignatureColors = getResources().getIntArray(R.array.color_palette_predefined_colors);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.signonphone_signature_color_spinner_item,
                R.id.spinner_signature_color_textview, getResources().getStringArray(R.array.color_palette_color_names));
        spinner.setAdapter(adapter);

        // Preselect the colour of the preferences, comparing without alpha.
        int currentColor = Color.parseColor(AppContext.mPreferences.getString(getString(R.string.pref_key_sigcolor), getString(R.string.pref_default_sigcolor)));
        for (int i = 0; i < mSignatureColors.length && i < adapter.getCount(); i++) {
            if ((mSignatureColors[i] | 0xFF000000) == (currentColor | 0xFF000000)) {
                spinner.setSelection(i);
                break;
            }
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mSigView != null && position < mSignatureColors.length) {
                    mSigView.setSignatureColor(mSignatureColors[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSignatureColorSpinner = spinner;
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
        return DialogHandler.getInstance().onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        DialogHandler.getInstance().onPrepareDialog(id, dialog, args);
    }

    // ****************************************************************************************
    // * hooks of the subclasses
    // ****************************************************************************************

    protected abstract boolean isAllowedToAlterSignatureColor();

    protected abstract void onCancelSignatureClicked();

    protected abstract void onRetrySignatureClicked();

    protected abstract void onSkipSignatureClicked();

    protected abstract void onDisconnectSignatureClicked();

    /**
     * Fills the menu of the overflow button before it is shown.
     */
    protected abstract void onCreateOverflowButtonPopupMenu(PopupMenu popupMenu);

    protected abstract boolean onOverflowButtonPopupMenuItemClicked(MenuItem item);

    /**
     * Called by the accept button. The base only checks that a task is being signed; the
     * subclass sends the signature.
     *
     * @param userAction true when the user (or a timeout acting for him) accepted
     * @return false if there is nothing to accept
     */
    protected boolean processCompletedSignature(boolean userAction) {
        return mSigView != null && mCurrentlyInSignMode;
    }

    // ****************************************************************************************
    // * screen state
    // ****************************************************************************************

    /**
     * Switches the button bar between waiting for a task (true) and signing a task (false).
     * Disconnect stays available in both.
     */
    protected void toggleHeaderButtons(boolean waitingForTask) {
        final int signingVisibility = waitingForTask ? View.GONE : View.VISIBLE;
        mAcceptButton.setVisibility(signingVisibility);
        mRetryButton.setVisibility(signingVisibility);
        mCancelButton.setVisibility(signingVisibility);
        mDisconnectButton.setVisibility(View.VISIBLE);
        if (mSignatureColorSpinner != null) {
            mSignatureColorSpinner.setVisibility(signingVisibility);
        }
        if (mSignModeIndicator != null) {
            mSignModeIndicator.setVisibility(signingVisibility);
        }
    }

    /**
     * Hides the signature view and goes back to waiting for a task. The strokes stay, since
     * accepting reads them after this; the next task resets the view.
     */
    protected void stopSigView() {
        mCurrentlyInSignMode = false;
        if (mSigView != null) {
            mSigView.setEnabled(false);
            mSigView.setVisibility(View.INVISIBLE);
        }
        applyFieldDescriptorChanges("");
        toggleHeaderButtons(true);
    }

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

    protected void showNotificationText(boolean showProgressBar, String text) {
        mProgressBarSigView.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
        mNotificationText.setText(text);
        mSigViewProgressContainer.setVisibility(View.VISIBLE);
    }

    protected void hideNotificationText() {
        mSigViewProgressContainer.setVisibility(View.GONE);
    }

    /**
     * Shows the text the task gives for its field ("FieldDescription") above the signature view.
     */
    protected void applyFieldDescriptorChanges(String fieldDescription) {
        if (mFieldDescriptionText != null) {
            mFieldDescriptionText.setText(fieldDescription);
            mFieldDescriptionText.setVisibility((fieldDescription == null || fieldDescription.isEmpty()) ? View.GONE : View.VISIBLE);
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
        AbstractNamirialSigningActivity.showSignModeToast(mSignatureMode);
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
        // only SOPCaptureAccessorySignature streams the packets
    }

    @Override
    public void notifyIsOutOfMemory() {
        // dialog 2: out of memory
        showDialog(2);
    }
}
