/*
 * Runs the phone-side signing screen of a sign-on-phone session: it polls for a signing task,
 * shows the task's signing area, and sends the encrypted signature and a PNG image of it back.
 * Requests go through mCommunication on plain threads when mConnectedToClient is set, and
 * otherwise as async web service calls to the customer URL whose replies arrive in the
 * handle…AsyncTaskResult callbacks. Two java.util.Timer loops drive the flow: a one-second poll
 * while waiting for a task, and a two-second validity check while a task is shown, and
 * handleGetSignTaskResult switches between them. Failed web calls are retried through
 * retryWebservice with a decreasing counter, and the end paths leave through finishWithResult,
 * which stops both timers and returns an Intent to the caller.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SignatureModes;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.FileHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.CanvasHelper;
import com.evberel.helper.Draw;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.IpAddressUtils;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.XmlHandling;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.IBinding;
import com.evberel.signature.Packet;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPAuthenticationHandler;
import com.evberel.signonphone.SOPWebserviceType;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.signonphone.json.SOPJsonBuilder;
import com.evberel.signonphone.local.SOPSocketCommunication;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.CancelTaskResult;
import com.evberel.webservice.result.GetSignTaskResult;
import com.evberel.webservice.result.SetSignTaskResultResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareCancelTaskResultAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetSignTaskAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareSetSignTaskResultAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.TemplateDownloadReturnType;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.kobjects.base64.Base64;

public class SOPCaptureSignature extends AbstractSOPCaptureSignature<SOPSocketCommunication> implements ConfigChangeAwareAsyncTaskListener {

    /**
     * Key under which result intents carry the session token; handleError leaves it null when the
     * token should not be reported.
     */
    public static final String INTENT_BUNDLE_TOKEN = "intent_bundle_token";
    /**
     * Result flag set when a socket request returned no reply, so the caller gets a reconnect
     * marker instead of an error code.
     */
    public static final String INTENT_BUNDLE_DO_RECONNECT = "intent_bundle_do_reconnect";
    /**
     * Launch extras read in onCreate: the token, the parcelable customer whose URL and colors are
     * used, and the task's creation ticks, which are read only when has_description is true.
     */
    public static final String BUNDLE_TOKEN = "token";
    public static final String BUNDLE_CUSTOMER = "customer";
    public static final String BUNDLE_CREATION_TICKS = "creation_ticks";
    public static final String BUNDLE_HAS_DESCRIPTION = "has_description";
    /**
     * Four floats for the document signing rectangle; onCreate applies them only when all four
     * keys are present.
     */
    public static final String BUNDLE_SIGNAREADOCRIGHT = "signareaDoc_right";
    public static final String BUNDLE_SIGNAREADOCLEFT = "signareaDoc_left";
    public static final String BUNDLE_SIGNAREADOCTOP = "signareaDoc_top";
    public static final String BUNDLE_SIGNAREADOCBOTTOM = "signareaDoc_bottom";
    /**
     * Keys shared by onSaveInstanceState, onRetainNonConfigurationInstance and onCreate to carry
     * the connected-mode flag and the customer across recreation.
     */
    private final static String LASTCONFIG_currentCustomer = "currentCustomer";
    private final static String LASTCONFIG_isConnectedMode = "isConnectedMode";
    private String mToken;
    private String mCredentialsUsername;
    private String mCredentialsPassword;
    private SOPCustomer mCurrentCustomer;
    /**
     * Creation ticks of the task currently shown; a validity-check reply carrying other ticks
     * means a different task and triggers a description request.
     */
    private long mCreationTicks;
    private boolean mHasDescriptionAtStart = false;
    private long mLastWebserviceStartTime = 0;
    /**
     * Default web timeout in milliseconds, overwritten in onCreate from a resource; it is the
     * request timeout of getSignTask and also the minimum spacing of retries in retryWebservice.
     */
    private int mWebServiceTimeout = 15000;
    /**
     * Set after a successful submit or a server-side cancel so the next Active validity reply
     * restarts the one-second poll timer.
     */
    private boolean mStartGetSignTask = false;
    /**
     * True between onResume and onPause; callbacks that find it false tear the session down
     * instead of acting on the reply.
     */
    private boolean mActivityRunning = false;
    /**
     * Arguments of the most recent background getSignTask, replayed by retryWebservice.
     */
    private boolean mLastReturnDescription = false;
    private boolean mLastIsTokenValidRequest = false;


    /**
     * Last set-sign-task payload, kept so retryWebservice can resend it unchanged.
     */
    private String mLastEncryptedSignatureData;
    private RectF mLastBoundingbox;
    private String mLastBase64SignatureImage;
    private AdditionalInformationConfigValues mLastAdditionalSignatureInformation;
    /**
     * Set by disconnect or cancel to stop pending retries; getSignTask clears the get and set
     * flags, setSignTaskResult the get flag and cancelTask the cancel flag when they start a
     * request.
     */
    private boolean mStopRetryingGetSignTaskWebservice = false;
    private boolean mStopRetryingSetSignTaskWebservice = false;
    private boolean mStopRetryingCancelSignTaskWebservice = false;
    /**
     * Selects the cancelled wording in setConnectToText; cleared once a new task is displayed.
     */
    private boolean mTaskWasCancelled = false;

    /**
     * Makes onSignatureViewWillClose reach the SDK listener once even if finishWithResult runs
     * more than once.
     */
    private boolean mSDKUserAlreadyInformed = false;
    /**
     * Slot shared by set-sign-task and cancel requests; a new one starts only when the slot is
     * empty or finished, so a submit and a cancel cannot run together.
     */
    private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> mAsyncWebServiceTask = null;
    /**
     * Separate slot for getSignTask polls, so a running poll does not block a submit or cancel.
     */
    private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> mAsyncWebServiceTaskBackground = null;

    /**
     * Timer tasks run on the timer's own thread, not the UI thread; stopTimers cancels and nulls
     * both.
     */
    private Timer mTimerGetSignTask = null;
    private Timer mTimerIsTokenValid = null;

    /**
     * Once true, startTimerGetSignTask and startTimerIsTokenValid refuse to start, so late
     * callbacks cannot revive polling after a disconnect.
     */
    private boolean mDisconnectButtonClicked = false;

    /**
     * Sets up the screen from the launch extras, restores connected mode and customer after
     * recreation, picks the input mode, and starts the polling timer that matches whether a task
     * description was already delivered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SIGNificantLog.d("SOPCaptureSignature", "SOPCaptureSignature, onCreate");
        super.onCreate(savedInstanceState);
        mDisconnectButtonClicked = false;

        // Credentials come from preferences and are later sent as an Authorization header of the
        // form username:password when SOPAuthenticationHandler allows it.
        mCredentialsUsername = AppContext.mPreferences.getString(getString(R.string.pref_key_signonphone_server_username), getString(R.string.pref_default_signonphone_server_username));
        mCredentialsPassword = AppContext.mPreferences.getString(getString(R.string.pref_key_signonphone_server_password), getString(R.string.pref_default_signonphone_server_password));

        // Integer.valueOf throws NumberFormatException if this resource is not a plain number.
        mWebServiceTimeout = Integer.valueOf(getResources().getString(R.string.pref_default_signonphone_network_timeout));

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (null != extras) {
            mHasDescriptionAtStart = extras.getBoolean(BUNDLE_HAS_DESCRIPTION);
            // With a description at start the task is shown at once: notification hidden and the
            // signature view enabled; its ticks are needed for the later validity checks.
            if (mHasDescriptionAtStart) {
                mCreationTicks = extras.getLong(BUNDLE_CREATION_TICKS);
                hideNotificationText();
                if (null != mSigView) {
                    if (extras.containsKey(BUNDLE_SIGNAREADOCLEFT)
                            && extras.containsKey(BUNDLE_SIGNAREADOCRIGHT)
                            && extras.containsKey(BUNDLE_SIGNAREADOCTOP)
                            && extras.containsKey(BUNDLE_SIGNAREADOCBOTTOM)) {
                        mSigView.setSOPSignRectDoc(new RectF(
                                extras.getFloat(BUNDLE_SIGNAREADOCLEFT),
                                extras.getFloat(BUNDLE_SIGNAREADOCTOP),
                                extras.getFloat(BUNDLE_SIGNAREADOCRIGHT),
                                extras.getFloat(BUNDLE_SIGNAREADOCBOTTOM)));
                    }
                    // The watermark appears only while the task is unlicensed.
                    mSigView.setShowWatermark(!mIsLicensed);
                    mSigView.setVisibility(View.VISIBLE);
                    mSigView.setEnabled(true);
                }
                if (null != mSignModeIndicator) {
                    mSignModeIndicator.setVisibility(View.VISIBLE);
                }
            } else if (AppContext.isESAWApp()) {
                onDisconnectClicked();
                return;
            } else {
                // Otherwise a progress container is shown while the poll timer waits for a task.
                mSigViewProgressContainer.setVisibility(View.VISIBLE);
            }
            if (null != mSigView) {
                mSigView.setSlideUpSignatureField(true);
                mSigView.setDPI(96);
            }

            // applyCustomerColors dereferences mCurrentCustomer, so launches that are not client
            // connections need the customer extra.
            mToken = extras.getString(BUNDLE_TOKEN);
            mCurrentCustomer = extras.getParcelable(BUNDLE_CUSTOMER);
            // Client connections use the default server colors; otherwise the customer's button
            // colors apply.
            if (mConnectedToClient) {
                applyServerIdentifierColors();
            } else {
                applyCustomerColors();
            }
        }

        if (!mHasDescriptionAtStart) {
            setConnectToText();
        }

        // The field description is applied when mTexts already holds a FieldDescription entry.
        if (mTexts != null && mTexts.containsKey("FieldDescription")) {
            applyFieldDescriptorChanges(mTexts.get("FieldDescription"));
        }
        // Header buttons are in waiting state when no task is shown; passing false also enters
        // sign mode and notifies the SDK, see toggleHeaderButtons.
        toggleHeaderButtons(!mHasDescriptionAtStart);

        // The retained map from a configuration change is preferred; the saved Bundle is the
        // fallback when only instance state survived.
        boolean isConnectedMode = false;
        Object retained = getLastNonConfigurationInstance();
        if (retained == null) {
            SIGNificantLog.d("SOPCaptureSignature", "SOPCaptureSignature onCreate, keine daten aus getLastNonConfigurationInstance");
            if (savedInstanceState != null) {
                isConnectedMode = savedInstanceState.getBoolean(LASTCONFIG_isConnectedMode);
                // The customer was stored with putSerializable in onSaveInstanceState, hence the
                // cast.
                mCurrentCustomer = (SOPCustomer) savedInstanceState.get(LASTCONFIG_currentCustomer);
            }
        } else {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> basicCapturesignatureRetaindeInstanceMap = (HashMap<String, Object>) retained;
            isConnectedMode = (Boolean) basicCapturesignatureRetaindeInstanceMap.get(LASTCONFIG_isConnectedMode);
            mCurrentCustomer = (SOPCustomer) basicCapturesignatureRetaindeInstanceMap.get(LASTCONFIG_currentCustomer);
        }

        // A saved connected mode stops the signature view; otherwise, if a task is shown, the
        // input mode is chosen before the user signs.
        if (isConnectedMode) {
            stopSigView();
        } else {
            if (mHasDescriptionAtStart) {
                boolean isConnectedViaUsb = PenDeviceDetector.isPenEnabledInPrefs();
                boolean isConnectedViaBluetooth = PenDeviceDetector.isAnyPenActiveAndSupported();
                boolean isRenreriaPenEnabledInPrefs = PenDeviceDetector.isRenreriaPenEnabledInPrefs();

                // Without an active supported Bluetooth pen, input is always touch. Otherwise the
                // pen preference wins over the Renreria preference, which wins over touch.
                if (isConnectedViaBluetooth == false) {
                    setNewSignatureMode(SignatureModes.SignatureMode_Touch);
                } else {
                    setNewSignatureMode(isConnectedViaUsb ? SignatureModes.SignatureMode_Pen : (isRenreriaPenEnabledInPrefs ? SignatureModes.SignatureMode_Bluetooth : SignatureModes.SignatureMode_Touch));
                }

                showSignModeToastMessage();
            }
        }

        // Enrollment builds never poll; with a task already shown only the two-second validity
        // check runs, otherwise the one-second task poll.
        if (!AppContext.isEnrollmentApp()) {
            if (mHasDescriptionAtStart) {
                startTimerIsTokenValid();
            } else {
                startTimerGetSignTask();
            }
        }

        // post defers the loop until the spinner has laid out its child rows; each row's text gets
        // the button foreground color, the default one for client connections.
        if (null != mSignatureColorSpinner) {
            mSignatureColorSpinner.post(() -> {
                for (int i = 0; i < mSignatureColorSpinner.getChildCount(); i++) {
                    TextView colorTextView = mSignatureColorSpinner.getChildAt(i).findViewById(R.id.spinner_signature_color_textview);
                    colorTextView.setTextColor(mConnectedToClient ? SOPCustomer.sDefaultSigButtonFg : mCurrentCustomer.mSigButtonFg);
                }
            });
        }
    }

    /**
     * Starts a fixed-rate timer that first fires after 2000 ms and then every 2000 ms, asking for
     * the task state without description as a validity check; the reply is evaluated in the
     * isTokenValidRequest branch of handleGetSignTaskResult. Each call creates a new Timer and
     * overwrites the field.
     */
    private void startTimerIsTokenValid() {
        if (AppContext.isEnrollmentApp()) {
            return;
        }
        if (mDisconnectButtonClicked) {
            return;
        }
        mTimerIsTokenValid = new Timer();
        mTimerIsTokenValid.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                SIGNificantLog.d("SOPCaptureSignature", "startTimerIsTokenValid getSignTask");
                // Every tick starts with a fresh retry counter from resources, so failures of one
                // tick do not shorten the budget of the next.
                getSignTask(
                        Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)),
                        false, true);
            }
        }, 2000, 2000);
    }

    /**
     * Starts the waiting poll: after 1000 ms and then every 1000 ms a getSignTask without
     * description and not flagged as validity check. It does not test for the enrollment build
     * itself; getSignTask does that on each tick.
     */
    private void startTimerGetSignTask() {
        if (mDisconnectButtonClicked) {
            return;
        }
        mTimerGetSignTask = new Timer();
        mTimerGetSignTask.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ": startTimerGetSignTask getSignTask");
                getSignTask(
                        Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)),
                        false, false);
            }
        }, 1000, 1000);
    }

    /**
     * cancel stops future ticks, purge drops cancelled tasks from the queue, and nulling the field
     * lets handleGetSignTaskResult see that polling is off.
     */
    private void stopTimerGetSignTask() {
        if (mTimerGetSignTask != null) {
            mTimerGetSignTask.cancel();
            mTimerGetSignTask.purge();
            mTimerGetSignTask = null;
        }
    }

    private void stopTimerIsTokenValid() {
        if (mTimerIsTokenValid != null) {
            mTimerIsTokenValid.cancel();
            mTimerIsTokenValid.purge();
            mTimerIsTokenValid = null;
        }
    }

    /**
     * Both timers must stop before an exit or a submit so a late tick cannot issue a request for a
     * finished screen.
     */
    private void stopTimers() {
        stopTimerGetSignTask();
        stopTimerIsTokenValid();
    }

    /**
     * Exit path: stops timers, notifies the SDK once, clears the drawn signature on cancel, and
     * sets the result before finishing; a null intent is replaced by an empty one.
     */
    private void finishWithResult(int resultCode, Intent intent) {
        stopTimers();
        if (!mSDKUserAlreadyInformed) {
            mSDKUserAlreadyInformed = true;
            SdkEventListenerWrapper.sharedInstance().onSignatureViewWillClose();
        }
        if (resultCode == RESULT_CANCELED && mSigView != null) {
            mSigView.clear();
        }
        setResult(resultCode, intent != null ? intent : new Intent());
        finish();
    }

    /**
     * Stops the timers too when the activity finishes by a route other than finishWithResult.
     */
    @Override
    public void finish() {
        super.finish();
        stopTimers();
    }

    // this is for Server Identifier
    private void applyServerIdentifierColors() {
        // Uses the static default colors from SOPCustomer, the set chosen when the session is with
        // a client.
        findViewById(R.id.SigButtonBar).setBackgroundColor(SOPCustomer.sDefaultSigButtonBg);
        try {
            // The progress drawable may be null or reject the filter; the failure is only printed
            // so the buttons are still colored.
            mProgressBarSigView.getIndeterminateDrawable().setColorFilter(SOPCustomer.sDefaultSigButtonBg, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mSignatureColorSpinner != null) {
                Drawable newDrawable = mSignatureColorSpinner.getBackground().getConstantState().newDrawable();
                newDrawable.setColorFilter(SOPCustomer.sDefaultSigButtonFg, PorterDuff.Mode.SRC_ATOP);
                mSignatureColorSpinner.setBackground(newDrawable);
            }

            Button acceptButton = findViewById(R.id.AcceptButton);
            if (acceptButton != null) {
                acceptButton.setTextColor(SOPCustomer.sDefaultSigButtonFg);
                // Index 0 of getCompoundDrawables is the left drawable, the icon beside the label;
                // buttons without one keep only the text color.
                Drawable acceptImageResource = acceptButton.getCompoundDrawables()[0];
                if (acceptImageResource != null) {
                    acceptImageResource.setColorFilter(SOPCustomer.sDefaultSigButtonFg, PorterDuff.Mode.SRC_IN);
                }
            }

            Button retryButton = findViewById(R.id.RetryButton);
            if (retryButton != null) {
                retryButton.setTextColor(SOPCustomer.sDefaultSigButtonFg);
                Drawable retryImageResource = retryButton.getCompoundDrawables()[0];
                if (retryImageResource != null) {
                    retryImageResource.setColorFilter(SOPCustomer.sDefaultSigButtonFg, PorterDuff.Mode.SRC_IN);
                }
            }

            Button cancelButton = findViewById(R.id.CancelButton);
            if (cancelButton != null) {
                cancelButton.setTextColor(SOPCustomer.sDefaultSigButtonFg);
                Drawable cancelImageResource = cancelButton.getCompoundDrawables()[0];
                if (cancelImageResource != null) {
                    cancelImageResource.setColorFilter(SOPCustomer.sDefaultSigButtonFg, PorterDuff.Mode.SRC_IN);
                }
            }

            Button disconnectButton = findViewById(R.id.DisconnectButton);
            if (disconnectButton != null) {
                disconnectButton.setTextColor(SOPCustomer.sDefaultSigButtonFg);
                Drawable disconnectImageResource = disconnectButton.getCompoundDrawables()[0];
                if (disconnectImageResource != null) {
                    disconnectImageResource.setColorFilter(SOPCustomer.sDefaultSigButtonFg, PorterDuff.Mode.SRC_IN);
                }
            }

        } catch (Exception e1) {

            ImageButton acceptButton = findViewById(R.id.AcceptButton);
            if (acceptButton != null) {
                acceptButton.setColorFilter(SOPCustomer.sDefaultSigButtonFg, PorterDuff.Mode.SRC_IN);
            }
            ImageButton retryButton = findViewById(R.id.RetryButton);
            if (retryButton != null) {
                retryButton.setColorFilter(SOPCustomer.sDefaultSigButtonFg, PorterDuff.Mode.SRC_IN);
            }
            ImageButton cancelButton = findViewById(R.id.CancelButton);
            if (cancelButton != null) {
                cancelButton.setColorFilter(SOPCustomer.sDefaultSigButtonFg, PorterDuff.Mode.SRC_IN);
            }
            ImageButton disconnectButton = findViewById(R.id.DisconnectButton);
            if (disconnectButton != null) {
                disconnectButton.setColorFilter(SOPCustomer.sDefaultSigButtonFg, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Colors the bar and buttons like applyServerIdentifierColors but from mCurrentCustomer, adds
     * a darker navigation bar and a pressed-state background per button; mCurrentCustomer must be
     * non-null.
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    private void applyCustomerColors() {
        findViewById(R.id.SigButtonBar).setBackgroundColor(mCurrentCustomer.mSigButtonBg);
        try {
            mProgressBarSigView.getIndeterminateDrawable().setColorFilter(mCurrentCustomer.mSigButtonBg, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // runOnUiThread runs the navigation bar change immediately when already on the UI thread.
        runOnUiThread(() -> getWindow().setNavigationBarColor(GeneralUtils.darkerColor(mCurrentCustomer.mSigButtonBg, .8f)));

        try {
            if (null != mSignatureColorSpinner) {
                Drawable newDrawable = mSignatureColorSpinner.getBackground().getConstantState().newDrawable();
                newDrawable.setColorFilter(mCurrentCustomer.mSigButtonFg, PorterDuff.Mode.SRC_ATOP);
                mSignatureColorSpinner.setBackground(newDrawable);
            }
            // Pressed color keeps alpha and scales red, green and blue by 0.8 with truncation:
            // 0xFF3366CC turns red 51 into 40, green 102 into 81 and blue 204 into 163.
            int newAlpha = (int) (1.0f * Color.alpha(mCurrentCustomer.mSigButtonBg));
            int newRed = (int) (0.8f * Color.red(mCurrentCustomer.mSigButtonBg));
            int newGreen = (int) (0.8f * Color.green(mCurrentCustomer.mSigButtonBg));
            int newBlue = (int) (0.8f * Color.blue(mCurrentCustomer.mSigButtonBg));
            int slightlyDarkerColor = Color.argb(newAlpha, newRed, newGreen, newBlue);

            Button acceptButton = findViewById(R.id.AcceptButton);
            if (acceptButton != null) {
                acceptButton.setTextColor(mCurrentCustomer.mSigButtonFg);
                Drawable acceptImageResource = acceptButton.getCompoundDrawables()[0];
                if (acceptImageResource != null) {
                    acceptImageResource.setColorFilter(mCurrentCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
                }
                // A StateListDrawable uses the first state that matches, so the pressed state must
                // come before the empty catch-all; in the other order the pressed color would not
                // show.
                StateListDrawable backgroundSelector = new StateListDrawable();
                backgroundSelector.addState(new int[]{android.R.attr.state_pressed},
                        new ColorDrawable(slightlyDarkerColor));
                backgroundSelector.addState(new int[]{},
                        new ColorDrawable(Color.TRANSPARENT));
                acceptButton.setBackground(backgroundSelector);
            }

            Button retryButton = findViewById(R.id.RetryButton);
            if (retryButton != null) {
                retryButton.setTextColor(mCurrentCustomer.mSigButtonFg);
                Drawable retryImageResource = retryButton.getCompoundDrawables()[0];
                if (retryImageResource != null) {
                    retryImageResource.setColorFilter(mCurrentCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
                }
                StateListDrawable backgroundSelector = new StateListDrawable();
                backgroundSelector.addState(new int[]{android.R.attr.state_pressed},
                        new ColorDrawable(slightlyDarkerColor));
                backgroundSelector.addState(new int[]{},
                        new ColorDrawable(Color.TRANSPARENT));
                retryButton.setBackground(backgroundSelector);
            }

            Button cancelButton = findViewById(R.id.CancelButton);
            if (cancelButton != null) {
                cancelButton.setTextColor(mCurrentCustomer.mSigButtonFg);
                Drawable cancelImageResource = cancelButton.getCompoundDrawables()[0];
                if (cancelImageResource != null) {
                    cancelImageResource.setColorFilter(mCurrentCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
                }
                StateListDrawable backgroundSelector = new StateListDrawable();
                backgroundSelector.addState(new int[]{android.R.attr.state_pressed},
                        new ColorDrawable(slightlyDarkerColor));
                backgroundSelector.addState(new int[]{},
                        new ColorDrawable(Color.TRANSPARENT));
                cancelButton.setBackground(backgroundSelector);
            }

            Button disconnectButton = findViewById(R.id.DisconnectButton);
            if (disconnectButton != null) {
                disconnectButton.setTextColor(mCurrentCustomer.mSigButtonFg);
                Drawable disconnectImageResource = disconnectButton.getCompoundDrawables()[0];
                if (disconnectImageResource != null) {
                    disconnectImageResource.setColorFilter(mCurrentCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
                }
                StateListDrawable backgroundSelector = new StateListDrawable();
                backgroundSelector.addState(new int[]{android.R.attr.state_pressed},
                        new ColorDrawable(slightlyDarkerColor));
                backgroundSelector.addState(new int[]{},
                        new ColorDrawable(Color.TRANSPARENT));
                disconnectButton.setBackground(backgroundSelector);
            }

        } catch (Exception e1) {

            ImageButton acceptButton = findViewById(R.id.AcceptButton);
            if (acceptButton != null) {
                acceptButton.setColorFilter(mCurrentCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
            }
            ImageButton retryButton = findViewById(R.id.RetryButton);
            if (retryButton != null) {
                retryButton.setColorFilter(mCurrentCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
            }
            ImageButton cancelButton = findViewById(R.id.CancelButton);
            if (cancelButton != null) {
                cancelButton.setColorFilter(mCurrentCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
            }
            ImageButton disconnectButton = findViewById(R.id.DisconnectButton);
            if (disconnectButton != null) {
                disconnectButton.setColorFilter(mCurrentCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Encrypts mSignatureData with the certificate received from the server and returns the XML
     * text, or null on failure, which processCompletedSignature turns into a cancelled result.
     */
    private String getEncryptedSignature() {
        // now encrypt with our key!
        mSignatureData.setUseCertificateFromFileSystem(false);
        mSignatureData.setCertificateFromServer(mBioEncryptCertificate);
        // Unlicensed tasks are encrypted with the demo certificate instead.
        if (!mIsLicensed)
            mSignatureData.setUseDemoCertificate(true);

        // The binding comes from mBindingXML, set by reinitializeSigView; without a parsable
        // binding only the enrollment build goes on to encrypt.
        IBinding binding = IBinding.getBindingFromString(mBindingXML);
        if (null != binding) {
            mSignatureData.setBinding(binding);
        } else {
            if (!AppContext.isEnrollmentApp()) {
                return null;
            }
        }

        String res = null;
        try {
            res = XmlHandling.elementToString(mSignatureData.Encrypt().ToElement());
        } catch (Exception e) {
            SIGNificantLog.e("SOPCaptureSignature", "Error while encrypting singature!", e);
            // Cannot encrypt => cancel....
            return null;

        }
        return res;
    }

    /**
     * Renders the captured strokes into a transparent PNG the size of the given box and returns it
     * Base64-encoded, or null when the bitmap cannot be allocated.
     */
    @SuppressLint("NewApi")
    private String generateBase64SignatureImage(RectF signatureBoundingBox) {
        Canvas signatureCanvas = new Canvas();

        Path mPath = new Path();
        mPath.incReserve(200);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Both scale factors stay 1, so the bitmap matches the box in pixels.
        float sizeWidthScale = 1;
        float sizeHeightScale = 1;

        Bitmap tempSignatureBitmap;

        // Stroke width comes from a preference string; Float.valueOf throws if it is not numeric.
        float mSigthickness = Float.valueOf(AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_sigthickness), getResources().getString(R.string.pref_default_sigthickness)));
        paint.setStrokeWidth(mSigthickness);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmaps.getBestBitmapConfig();
        options.inMutable = true;

        try {
            // Sizes are rounded with rint: a 300.4 by 120.6 box yields a 300 by 121 bitmap.
            // createBitmap throws IllegalArgumentException for a width or height of zero.
            tempSignatureBitmap = Bitmap.createBitmap((int) Math.rint(signatureBoundingBox.width() * sizeWidthScale),
                    (int) Math.rint(signatureBoundingBox.height() * sizeHeightScale), options.inPreferredConfig);
            // Zero fills with fully transparent pixels, so only strokes and the watermark are
            // visible.
            tempSignatureBitmap.eraseColor(0x0000);
            signatureCanvas.setBitmap(tempSignatureBitmap);
            if (!mIsLicensed)
                CanvasHelper.drawWatermark(signatureCanvas);
        } catch (OutOfMemoryError e) {
            // out of memory
            showDialog(2);
            return null;
        }

        // create a copy of the original
        Packet[] origSignData = mSignatureData.getSignatureData();
        // Each Packet is copied so the coordinate changes below leave mSignatureData intact.
        Packet[] signData = new Packet[origSignData.length];
        for (int i = 0; i < signData.length; i++)
            signData[i] = new Packet(origSignData[i]);

        // Y is flipped against the signature area height, then the box origin is subtracted: with
        // height 600, box left 100 and top 100, a packet at (150, 450) becomes (50, 50).
        int signatureAreaHeight = mSignatureData.getDeviceInfo().SignatureArea.getHeight();
        for (int i = 0; i < signData.length; i++) {
            signData[i].setYF(signatureAreaHeight - signData[i].getYF());
            signData[i].setXF(signData[i].getXF() - signatureBoundingBox.left);
            signData[i].setYF(signData[i].getYF() - signatureBoundingBox.top);
        }
        ArrayList<Packet> generatedImageSignaturePackets = new ArrayList<>(Arrays.asList(signData));

        // Per-stroke colors from the view are used only when there is exactly one per packet;
        // otherwise every packet gets the single color from preferences.
        int[] multiColorArray = mSigView!= null ? mSigView.getSignatureColorsWithIntArray() : null;
        if (multiColorArray == null || multiColorArray.length != origSignData.length) {
            multiColorArray = new int[origSignData.length];
            int singleColor = Color.parseColor(AppContext.mPreferences.getString(getString(R.string.pref_key_sigcolor), getString(R.string.pref_default_sigcolor)));
            for (int i = 0; i < origSignData.length; ++i) {
                multiColorArray[i] = singleColor;
            }
        }

        Draw.rePaintSignature(signatureCanvas, paint, mPath, generatedImageSignaturePackets, multiColorArray, mSigthickness, 0, 0);

        ByteArrayOutputStream currentStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        tempSignatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, currentStream);
        byte[] byteArray = currentStream.toByteArray();
        return Base64.encode(byteArray);
    }

    /**
     * Shows the waiting message; the first line names the client, the cancelled token or the
     * token, in that order of priority, and a resource flag decides whether a progress bar
     * appears.
     */
    private void setConnectToText() {
        boolean hasProgressBar = AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_show_waiting_for_signing_progress_bar);

        if (mConnectedToClient) {
            showNotificationText(hasProgressBar, getString(R.string.signonphone_TextViewConnectedToClient, mServerIdentifier.getDisplayName()) + "\n" + getString(R.string.signonphone_TextViewWaitingForSigningTask));
        } else if (mTaskWasCancelled) {
            showNotificationText(hasProgressBar, getString(R.string.signonphone_text_view_connected_with_token_cancelled, mToken) + "\n" + getString(R.string.signonphone_TextViewWaitingForSigningTask));
        } else {
            showNotificationText(hasProgressBar, getString(R.string.signonphone_text_view_connected_with_token, mToken) + "\n" + getString(R.string.signonphone_TextViewWaitingForSigningTask));
        }
    }


    /**
     * Sends the finished signature over the socket or through a web service task; a counter of
     * zero or less reports the network error instead.
     */
    private void setSignTaskResult(int retryCounter, RectF boundingBoxSignature, String encryptedSignatureData, String base64SignatureImage, AdditionalInformationConfigValues additionalSignatureInformation) {
        if (checkForLastRetry(retryCounter)) {
            return;
        }

        // Polling stops during the submit; after success handleSetSignTaskResult restarts it
        // through a validity check.
        stopTimers();
        SIGNificantLog.d("SOPCaptureSignature", "setSignTaskResult called");
        if (mConnectedToClient) {
            // The socket JSON gets null for the token argument and carries the creation ticks of
            // the shown task.
            String setSignTaskWithTokenJson = SOPJsonBuilder.setSignTaskResultWithToken(null, mCreationTicks, encryptedSignatureData, base64SignatureImage, boundingBoxSignature, additionalSignatureInformation);

            // The blocking socket call runs off the UI thread and the reply comes back through the
            // current activity's runOnUiThread.
            Thread thread = new Thread(() -> {
                SetSignTaskResultResult setSignTaskResult = mCommunication.setSignTask(setSignTaskWithTokenJson);
                AppContext.mCurrentActivity.runOnUiThread(() -> {
                    // A null reply counts as a lost connection: the screen closes once, guarded by
                    // mActivityRunning, with the reconnect flag set.
                    if (setSignTaskResult == null) {
                        if (mActivityRunning) {
                            mActivityRunning = false;
                            Intent intent = new Intent();
                            intent.putExtra(INTENT_BUNDLE_DO_RECONNECT, true);
                            finishWithResult(Activity.RESULT_CANCELED, intent);
                        }
                    } else {
                        handleSetSignTaskResult(setSignTaskResult);
                    }
                });
            });
            thread.start();

        } else {
            // While a submit or cancel is still running this call sends nothing; retryWebservice
            // clears the slot before it calls back in.
            if ((mAsyncWebServiceTask == null) || (mAsyncWebServiceTask.getStatus() == AsyncTask.Status.FINISHED)) {
                WebService currentService = new WebService(mCurrentCustomer.mCustomerURL);
                // add authentication data in the correct format to the headers
                if (SOPAuthenticationHandler.sharedInstance().shouldAddCredentials(mCredentialsUsername, mCredentialsPassword))
                {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", mCredentialsUsername + ":" + mCredentialsPassword);
                    currentService.setRequestHeaderPropertiesAndCustomQueryParams(headers, null);
                }
                mAsyncWebServiceTask = new ConfigChangeAwareSetSignTaskResultAsyncTask(this, currentService, retryCounter, mToken, mCreationTicks, encryptedSignatureData, base64SignatureImage, boundingBoxSignature, additionalSignatureInformation);
                mAsyncWebServiceTask.setListener(this);

                // The arguments are kept so retryWebservice can resend the same payload, and the
                // start time sets how long a retry waits.
                mLastEncryptedSignatureData = encryptedSignatureData;
                mLastBoundingbox = boundingBoxSignature;
                mLastBase64SignatureImage = base64SignatureImage;
                mLastAdditionalSignatureInformation = additionalSignatureInformation;
                mLastWebserviceStartTime = System.currentTimeMillis();
                mStopRetryingGetSignTaskWebservice = false;

                mAsyncWebServiceTask.execute();
            }
        }
    }

    /**
     * Evaluates a submit reply from either transport; a null reply is replaced by a default result
     * object before the checks.
     */
    private void handleSetSignTaskResult(SetSignTaskResultResult result) {
        if (result == null) {
            result = new SetSignTaskResultResult();
        }

        // Re-enables the disconnect button that processCompletedSignature disabled for the submit.
        if (null != mDisconnectButton) {
            mDisconnectButton.setClickable(true);
            setViewEnabled(mDisconnectButton, true);
        }

        // After onPause the session is torn down; the socket disconnect runs on its own thread so
        // network work stays off the UI thread.
        if (mActivityRunning == false) {
            stopSigView();
            stopTimers();
            if (mCommunication != null) {
                (new Thread(() -> mCommunication.disconnect())).start();
            }
        } else {
            // On success mStartGetSignTask makes the following Active validity reply restart the
            // one-second poll, because the timers were stopped before the submit.
            if (result.isSuccess()) {
                mStartGetSignTask = true;
                getSignTask(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)), false, true);
                runOnUiThread(() -> {
                    SIGNificantToast.makeText(AppContext.mContext, getString(R.string.signonphone_toast_message_sign_successful, new Date().toString()), Toast.LENGTH_SHORT).show();
                    SdkEventListenerWrapper.sharedInstance().onSignatureAccepted(mToken);
                });
            } else {
                handleError(result.getErrorCode(), result.getErrorMessage(), true);
            }
        }
    }

    /**
     * Callback for the web submit. The retry resource picks the route: when false, an ErrorInfo or
     * any unexpected result closes the screen with an error; when true, every result that is not a
     * SetSignTaskResultResult is retried through retryWebservice, which counts down to the error
     * in checkForLastRetry.
     */
    @Override
    public void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult result, int retryCounter) {
        if (result != null) {
            try {
                if (result instanceof SetSignTaskResultResult) {
                    SetSignTaskResultResult mwsResult = (SetSignTaskResultResult) result;
                    handleSetSignTaskResult(mwsResult);
                    mAsyncWebServiceTask = null;
                } else if ((result instanceof ErrorInfo) && !AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                    ErrorInfo error = (ErrorInfo) result;
                    SIGNificantLog.w("SOPCaptureSignature", "Error result: " + error.getErrorID());
                    handleError(error.getErrorID(), error.getErrorMessage(), true);
                    mAsyncWebServiceTask = null;
                } else if (!AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                    SIGNificantLog.w("SOPCaptureSignature", "Unknown result form server");
                    handleError(getString(R.string.error_generic), getString(R.string.signonphone_dialog_text_unknown_server_error), true);
                } else {
                    if (result instanceof ErrorInfo) {
                        ErrorInfo error = (ErrorInfo) result;
                        SIGNificantLog.w("SOPCaptureSignature", "Retry webservice, because of occurring error result: " + error.getErrorID() + ", message: " + error.getErrorMessage());
                    }

                    retryWebservice(SOPWebserviceType.SetSignTask, retryCounter);
                }
            } catch (Exception e) {
                SIGNificantLog.w("SOPCaptureSignature", "Error occuried, please try again: " + e);
                handleError(getString(R.string.error_generic), getString(R.string.signonphone_dialog_text_unknown_error), true);
            }
        }
        // The slot is cleared on every path, a null result included, so the next submit or cancel
        // can start.
        mAsyncWebServiceTask = null;
    }

    /**
     * Asks for the current task state, with the full description when returnDescription is set;
     * isTokenValidRequest is passed through to pick the branch in handleGetSignTaskResult.
     * Enrollment builds skip it, and a counter of zero or less reports the network error instead.
     */
    private void getSignTask(int retryCounter, boolean returnDescription, boolean isTokenValidRequest) {
        if (!AppContext.isEnrollmentApp() && !checkForLastRetry(retryCounter)) {
            // Each request carries the device id string and the current IP address.
            String emailAndDeviceIdAsString = DeviceUuidFactory.getEmailAndDeviceIdAsString(this);
            String deviceIPAddress = IpAddressUtils.getDeviceIPAddress();

            if (mConnectedToClient) {
                final String getSignTaskWithTokenJson = SOPJsonBuilder.getSignTaskWithToken_V1(null, "", emailAndDeviceIdAsString, deviceIPAddress, returnDescription);

                // Socket requests start a new thread per call without an in-flight check; a null
                // reply means the connection is gone and closes the screen with the reconnect
                // flag.
                Thread thread = new Thread(() -> {
                    if (mCommunication != null) {
                        final GetSignTaskResult getSignTaskResult = mCommunication.getSignTask(getSignTaskWithTokenJson);
                        AppContext.mCurrentActivity.runOnUiThread(() -> {
                            // Replies that arrive after onPause are dropped here.
                            if (mActivityRunning) {
                                if (getSignTaskResult == null) {
                                    mActivityRunning = false;
                                    Intent intent = new Intent();
                                    intent.putExtra(INTENT_BUNDLE_DO_RECONNECT, true);
                                    finishWithResult(Activity.RESULT_CANCELED, intent);
                                } else {
                                    handleGetSignTaskResult(getSignTaskResult, returnDescription, isTokenValidRequest);
                                }
                            }
                        });
                    }
                });
                thread.start();
            } else {
                // While the previous poll is still running this tick is skipped, so ticks do not
                // pile up behind a slow server.
                if ((mAsyncWebServiceTaskBackground == null) || (mAsyncWebServiceTaskBackground.getStatus() == AsyncTask.Status.FINISHED)) {
                    // Only this request gets the configured timeout; the submit and cancel paths
                    // build WebService without a timeout argument.
                    WebService currentService =
                            new WebService(mCurrentCustomer.mCustomerURL, mWebServiceTimeout);
                    // add authentication data in the correct format to the headers
                    if (SOPAuthenticationHandler.sharedInstance().shouldAddCredentials(mCredentialsUsername, mCredentialsPassword)) {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Authorization", mCredentialsUsername + ":" + mCredentialsPassword);
                        currentService.setRequestHeaderPropertiesAndCustomQueryParams(headers, null);
                    }
                    mAsyncWebServiceTaskBackground = new ConfigChangeAwareGetSignTaskAsyncTask(this, currentService, retryCounter, mToken, "", emailAndDeviceIdAsString, deviceIPAddress, returnDescription, isTokenValidRequest);
                    mAsyncWebServiceTaskBackground.setListener(this);

                    // Remembered so retryWebservice repeats the same kind of request.
                    mLastReturnDescription = returnDescription;
                    mLastIsTokenValidRequest = isTokenValidRequest;
                    mLastWebserviceStartTime = System.currentTimeMillis();
                    mStopRetryingSetSignTaskWebservice = false;
                    mStopRetryingGetSignTaskWebservice = false;

                    mAsyncWebServiceTaskBackground.execute();
                }
            }
        }
    }

    /**
     * State switch for polling replies. A reply after onPause tears the session down, an error
     * reply closes the screen with the token, and a successful reply is handled by task state,
     * where Active keeps the screen open and the other states close it with a message.
     */
    private void handleGetSignTaskResult(final GetSignTaskResult result, boolean returnDescription, boolean isTokenValidRequest) {
        if (!mActivityRunning) {
            stopSigView();
            stopTimers();
            if (mCommunication != null) {
                (new Thread(() -> mCommunication.disconnect())).start();
            }
        } else {
            if (result.isSuccess()) {
                switch (result.getTaskState()) {
                    case Deleted:
                        SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: Deleted");
                        // Deleted during a validity check means the shown task's token is gone,
                        // reported as an error with token; during the waiting poll it is reported
                        // as success without token.
                        if (isTokenValidRequest) {
                            handleError("Token does not exist anymore", getString(R.string.signonphone_dialog_text_token_does_not_exist_anymore, mToken), true);
                        } else {
                            handleError(getString(R.string.signonphone_dialog_title_success), getString(R.string.signonphone_dialog_text_success_signatures), false);
                        }
                        break;
                    case Active:
                        if (isTokenValidRequest) {
                            // The first matching branch wins: after a submit or cancel the stopped
                            // poll timer plus mStartGetSignTask restart the one-second poll, and
                            // the flag is consumed so this happens once.
                            if (mTimerGetSignTask == null && mStartGetSignTask) {
                                SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: t exists + isTokenValidRequest + mStartGetSignTask = " + mStartGetSignTask);
                                mStartGetSignTask = false;
                                startTimerGetSignTask();
                            } else if (!result.hasDescription()) // cancel signing activity and current signature sign fields => restart GetSignTask from beginning
                            {
                                SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: t exists + isTokenValidRequest + no description");
                                // No description while a task was shown means it was cancelled on
                                // the server; the SDK hears onSignatureCancelled only if sign mode
                                // was active.
                                mTaskWasCancelled = true;
                                if (mCurrentlyInSignMode) {
                                    mCurrentlyInSignMode = false;
                                    SdkEventListenerWrapper.sharedInstance().onSignatureCancelled(mToken);
                                }
                                runOnUiThread(() -> {
                                    if (!AppContext.isESAWApp()) {
                                        setConnectToText();
                                        stopSigView();
                                    }
                                });
                                stopTimers();
                                // Clearing the slot lets the immediate getSignTask pass its
                                // in-flight check; that call is a validity check whose Active
                                // reply then restarts polling through mStartGetSignTask.
                                mAsyncWebServiceTaskBackground = null;
                                mStartGetSignTask = true;
                                getSignTask(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)), false, true);
                            } else if (result.getCreationTicks() != mCreationTicks)
                            {
                                SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: t exists + isTokenValidRequest + returnDescription + wrong creation tick");
                                stopTimers();
                                mAsyncWebServiceTaskBackground = null;
                                getSignTask(
                                        Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)),
                                        true, false);
                            }
                            mAsyncWebServiceTaskBackground = null;
                        } else {
                            // Poll branch: a reply with a description but without the data asks
                            // again with returnDescription true; the second reply, carrying the
                            // background image, rebuilds the view and hands over to the validity
                            // timer.
                            if (result.hasDescription()) {
                                if (returnDescription && result.getSigningBackgroundImage() != null) {
                                    SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: t exists + description + returnDescription");
                                    // reinitialize sigview with new values
                                    reinitializeSigView(result);
                                    // The validity timer takes over from the poll timer, which was
                                    // stopped before the description request.
                                    startTimerIsTokenValid();
                                    mTaskWasCancelled = false;
                                } else {
                                    SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: t exists + description + no returnDescription");
                                    stopTimerGetSignTask();
                                    mAsyncWebServiceTaskBackground = null;
                                    getSignTask(
                                            Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)),
                                            true, false);
                                }
                            } else {
                                SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: t exists + no description");
                                // No description yet: the one-second poll keeps running, restarted
                                // if it was stopped, and the waiting text is shown.
                                if (mTimerGetSignTask == null) {
                                    startTimerGetSignTask();
                                }
                                runOnUiThread(() -> {
                                    if (!AppContext.isESAWApp()) {
                                        setConnectToText();
                                        stopSigView();
                                    }
                                });
                            }
                        }
                        break;
                    // The inactive states close the screen with an information message and no
                    // token in the result.
                    case InactiveAccepted:
                        SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: Accepted");
                        handleError(getString(R.string.signonphone_dialog_title_information), getString(R.string.signonphone_dialog_text_accepted, mToken), false);
                        break;
                    case InactiveRejected:
                        SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: Rejected");
                        handleError(getString(R.string.signonphone_dialog_title_information), getString(R.string.signonphone_dialog_text_rejected, mToken), false);
                        break;
                    case InactiveUndefined:
                        SIGNificantLog.d("SOPCaptureSignature", Thread.currentThread().getName() + ":GetSignTask: InactiveUndefined");
                        handleError(getString(R.string.signonphone_dialog_title_information), getString(R.string.signonphone_dialog_text_inactive_undefined, mToken), false);
                        break;
                }
            } else {
                handleError(result.getErrorCode(), result.getErrorMessage(), true);
            }
        }
    }

    /**
     * Callback for the web poll, routed by the retry resource like the submit callback; a
     * GetSignTaskResult goes to handleGetSignTaskResult with the flags its request was started
     * with.
     */
    @Override
    public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult result, int retryCounter, boolean returnDescription, boolean isTokenValidRequest) {
        if (result != null) {
            try {
                if (result instanceof GetSignTaskResult) {
                    GetSignTaskResult mwsResult = (GetSignTaskResult) result;
                    handleGetSignTaskResult(mwsResult, returnDescription, isTokenValidRequest);
                    mAsyncWebServiceTaskBackground = null;
                } else if ((result instanceof ErrorInfo) && !AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                    ErrorInfo error = (ErrorInfo) result;
                    SIGNificantLog.w("SOPCaptureSignature", "Error result: " + error.getErrorID());
                    handleError(error.getErrorID(), error.getErrorMessage(), true);
                } else if (!AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                    SIGNificantLog.w("SOPCaptureSignature", "Unknown result form server");
                    handleError(getString(R.string.error_generic), getString(R.string.signonphone_dialog_text_unknown_server_error), true);
                } else {
                    if (result instanceof ErrorInfo) {
                        ErrorInfo error = (ErrorInfo) result;
                        SIGNificantLog.w("SOPCaptureSignature", "Retry webservice, because of occurring error result: " + error.getErrorID() + ", message: " + error.getErrorMessage());
                    }
                    // only requests that asked for the description are retried
                    if (mLastReturnDescription) {
                        retryWebservice(SOPWebserviceType.GetSignTask, retryCounter);
                    }
                }
            } catch (Exception e) {
                SIGNificantLog.w("SOPCaptureSignature", "Error occuried, please try again: " + e);
                handleError(getString(R.string.error_generic), getString(R.string.signonphone_dialog_text_unknown_error), true);
            }
        }
        // Cleared on every path so the next tick or retry can start a poll.
        mAsyncWebServiceTaskBackground = null;
    }

    /**
     * Tells the server the shown task is abandoned and notifies the SDK; the counter check comes
     * first, so an exhausted retry closes the screen instead.
     */
    private void cancelTask(int retryCounter) {
        if (checkForLastRetry(retryCounter)) {
            return;
        }

        SIGNificantLog.d("SOPCaptureSignature", "cancelTask called");
        if (mConnectedToClient) {
            // Socket path: the cancel and the restart of the one-second poll share one new thread,
            // so polling resumes only after the blocking call returns.
            final String cancelTaskJson = SOPJsonBuilder.cancelTask_V1("");

            Thread thread = new Thread(() -> {
                mCommunication.cancelTask(cancelTaskJson);
                startTimerGetSignTask();
            });
            thread.start();
            // The SDK hears the cancellation right away, before the socket call completes.
            SdkEventListenerWrapper.sharedInstance().onSignatureCancelled(mToken);
        } else {
            // Web path: if a submit or cancel is in flight nothing is sent and the SDK event is
            // skipped as well.
            if ((mAsyncWebServiceTask == null) || (mAsyncWebServiceTask.getStatus() == AsyncTask.Status.FINISHED)) {
                WebService currentService = new WebService(mCurrentCustomer.mCustomerURL);
                // add authentication data in the correct format to the headers
                if (SOPAuthenticationHandler.sharedInstance().shouldAddCredentials(mCredentialsUsername, mCredentialsPassword)) {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", mCredentialsUsername + ":" + mCredentialsPassword);
                    currentService.setRequestHeaderPropertiesAndCustomQueryParams(headers, null);
                }
                mAsyncWebServiceTask = new ConfigChangeAwareCancelTaskResultAsyncTask(this, currentService, retryCounter, mToken);
                mAsyncWebServiceTask.setListener(this);

                // A new cancel re-enables cancel retries that onDisconnectClicked may have
                // stopped.
                mStopRetryingCancelSignTaskWebservice = false;

                mAsyncWebServiceTask.execute();
                SdkEventListenerWrapper.sharedInstance().onSignatureCancelled(mToken);
            }
        }
    }

    /**
     * Returns true when the retry budget is used up and then closes the screen with a network
     * error and no token. Each retry passes the counter minus one, so a start value of 3 allows
     * three requests and the fourth call ends here. runOnUiThread is needed because retries call
     * this from a plain thread.
     */
    private boolean checkForLastRetry(int retryCounter) {
        SIGNificantLog.w("checkForLastRetry = " + 0 + " => Show error: " + retryCounter);
        if (retryCounter <= 0) {
            SIGNificantLog.w("checkForLastRetry = " + 0 + " => Show error");
            runOnUiThread(() -> handleError(WebServiceResult.Network_Generic_Error.toString(), "", false));
            return true;
        }
        return false;
    }

    /**
     * Callback for the web cancel. A CancelTaskResult restarts the one-second poll whether or not
     * it succeeded and then reports a failed cancel; the error routes stop the timers before
     * closing, and with the retry resource set the screen shows a canceling message and retries.
     */
    @Override
    public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult result, int retryCounter) {
        SIGNificantLog.d("SOPCaptureSignature", "handleCancelTaskAsyncTaskResult");
        if (result != null) {
            try {
                if (result instanceof CancelTaskResult) {
                    CancelTaskResult mwsResult = (CancelTaskResult) result;
                    startTimerGetSignTask();
                    if (!mwsResult.isSuccess()) {
                        handleError(getString(R.string.error_generic), getString(R.string.signonphone_dialog_text_cannot_cancel_task), true);
                    }
                    mAsyncWebServiceTask = null;
                } else if ((result instanceof ErrorInfo) && !AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                    stopTimers();
                    ErrorInfo error = (ErrorInfo) result;
                    SIGNificantLog.w("SOPCaptureSignature", "Error result: " + error.getErrorID());
                    handleError(error.getErrorID(), error.getErrorMessage(), true);
                } else if (!AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_retry_request_when_no_network_connection)) {
                    stopTimers();
                    SIGNificantLog.w("SOPCaptureSignature", "Unknown result form server");
                    handleError(getString(R.string.error_generic), getString(R.string.signonphone_dialog_text_cannot_cancel_task), true);
                } else {
                    if (result instanceof ErrorInfo) {
                        ErrorInfo error = (ErrorInfo) result;
                        SIGNificantLog.w("SOPCaptureSignature", "Retrying canceling because of error result: " + error.getErrorID());
                    }
                    boolean hasProgressBar = AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_show_waiting_for_signing_progress_bar);
                    showNotificationText(hasProgressBar, getString(R.string.signonphone_dialog_text_canceling_task));
                    retryWebservice(SOPWebserviceType.CancelTask, retryCounter);
                }
            } catch (Exception e) {
                stopTimers();
                SIGNificantLog.w("SOPCaptureSignature", "Error occuried, please try again: " + e);
                handleError(getString(R.string.error_generic), getString(R.string.signonphone_dialog_text_cannot_cancel_task), true);
            }
        }
        mAsyncWebServiceTask = null;
    }

    /**
     * Whether the signature color may change comes from a build resource, not from a user
     * preference.
     */
    @Override
    protected boolean isAllowedToAlterSignatureColor() {
        return AppContext.mResources.getBoolean(R.bool.pref_default_allow_change_sig_color);
    }

    @Override
    protected void onCreateOverflowButtonPopupMenu(PopupMenu popupMenu) {
        // will not be used
    }

    @Override
    protected boolean onOverflowButtonPopupMenuItemClicked(MenuItem item) {
        // will not be used
        return false;
    }

    @Override
    protected void onSkipSignatureClicked() {
        // will not be used
    }

    /**
     * Passing false means a task is on screen: besides the header change, sign mode is set and the
     * SDK is told the task will be displayed.
     */
    @Override
    protected void toggleHeaderButtons(boolean waitingForTask) {
        super.toggleHeaderButtons(waitingForTask);
        if (!waitingForTask) {
            mCurrentlyInSignMode = true;
            SdkEventListenerWrapper.sharedInstance().onSignatureTaskWillBeDisplayed(mToken);
        }
    }

    /**
     * Runs when the user finishes a signature: after the superclass check, a non-empty signature
     * is stopped, bounded, encrypted, rendered and submitted, while an empty one only shows a
     * hint. Returns false when the superclass refuses or encryption or rendering fails, and true
     * otherwise, the empty case included.
     */
    @Override
    protected boolean processCompletedSignature(boolean isWithFinishButtonFlat) {
        if (!super.processCompletedSignature(isWithFinishButtonFlat)) {
            return false;
        }

        if ((mSigView != null) && (mSigView.getSignaturePackets() != null) && (mSigView.getSignaturePackets().size() > 0)) {
            if (mSigView.getVisibility() != View.INVISIBLE) {
                stopSigView();
                // The validity timer stops so no check runs during the submit; the disconnect
                // button stays disabled until handleSetSignTaskResult.
                stopTimerIsTokenValid();

                if (null != mDisconnectButton) {
                    mDisconnectButton.setClickable(false);
                    setViewEnabled(mDisconnectButton, false);
                }

                boolean hasProgressBar = AppContext.mResources.getBoolean(R.bool.pref_default_signonphone_show_waiting_for_signing_progress_bar);
                showNotificationText(hasProgressBar, getString(R.string.signonphone_text_view_progress_signing_document));

                // The on-screen bounding box is mapped into document coordinates with the view's
                // screen-to-document matrix; the screen box is still the one used for the image.
                RectF boundingBoxSignatureScreen = mSigView.getSignatureBoundingBoxRectF();
                RectF boundingBoxSignature = new RectF();
                Matrix screen2Doc = mSigView.getScreen2DocMatrix();
                screen2Doc.mapRect(boundingBoxSignature, boundingBoxSignatureScreen);

                // For within-field positioning each edge is clamped to the field: a field from 100
                // to 400 and a box from 80 to 420 give 100 to 400, while a box inside the field
                // stays unchanged.
                if (mSigView.getSigPositioning() == SigPositioningType.withinfield) {
                    if (boundingBoxSignature.left < mSigView.getSignRectDoc().left)
                        boundingBoxSignature.left = mSigView.getSignRectDoc().left;
                    if (boundingBoxSignature.right > mSigView.getSignRectDoc().right)
                        boundingBoxSignature.right = mSigView.getSignRectDoc().right;
                    if (boundingBoxSignature.top < mSigView.getSignRectDoc().top)
                        boundingBoxSignature.top = mSigView.getSignRectDoc().top;
                    if (boundingBoxSignature.bottom > mSigView.getSignRectDoc().bottom)
                        boundingBoxSignature.bottom = mSigView.getSignRectDoc().bottom;
                }

                // The strokes go into the data container first, because getEncryptedSignature and
                // generateBase64SignatureImage both read mSignatureData.
                mSigView.StoreSignature2SignatureDataContainer(false);
                mSignatureData = mSigView.getSignatureDataContainer();

                String encryptedSignatureData = getEncryptedSignature();
                // Encryption failure closes the screen with the token and a fixed error text; no
                // request is sent.
                if (encryptedSignatureData == null) {
                    Intent intent = new Intent();
                    intent.putExtra(INTENT_BUNDLE_TOKEN, mToken);
                    intent.putExtra("intent_error_code", "Error");
                    intent.putExtra("intent_error_message", "Encrypting signature failed");
                    finishWithResult(Activity.RESULT_CANCELED, intent);
                    return false;
                }

                String base64SignatureImage = generateBase64SignatureImage(boundingBoxSignatureScreen);
                if (base64SignatureImage == null) {
                    Intent intent = new Intent();
                    intent.putExtra(INTENT_BUNDLE_TOKEN, mToken);
                    intent.putExtra("intent_error_code", "Error");
                    intent.putExtra("intent_error_message", "Generating signature image failed");
                    finishWithResult(Activity.RESULT_CANCELED, intent);
                    return false;
                }

                String deviceInfo = null;
                if (null != mSignatureData && mSignatureData.getDeviceInfo() != null && mSignatureData.getDeviceInfo().Device != null) {
                    deviceInfo = mSignatureData.getDeviceInfo().Device.toString();
                }
                String additionalDeviceInformation = SdkEventListenerWrapper.sharedInstance().getAdditionalDeviceInformation();
                AdditionalInformationConfigValues additionalSignatureInformation = new AdditionalInformationConfigValues();
                // The device description from the signature data and the SDK's extra text are
                // concatenated, with null parts as empty strings.
                additionalSignatureInformation.mDeviceInformation = ((deviceInfo == null ? "" : deviceInfo) + (additionalDeviceInformation == null ? "" : additionalDeviceInformation));

                // The enrollment build returns the payload to the caller instead of sending it.
                if (AppContext.isEnrollmentApp()) {
                    setEnrollSignTaskResult(encryptedSignatureData, base64SignatureImage, boundingBoxSignature, additionalSignatureInformation);
                } else {
                    setSignTaskResult(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)), boundingBoxSignature, encryptedSignatureData, base64SignatureImage, additionalSignatureInformation);
                }
            }
        } else {
            // Empty signature: one toast instance is reused and shown only when not already
            // visible, so repeated taps do not stack toasts.
            runOnUiThread(() -> {
                SIGNificantLog.d("SOPCaptureSignature", "SOPCaptureSignature captureCompleteListener, leere mSignatureData, bzw. leere getSignatureData(), also keine signature da!");
                if (null == mPleaseSignFirstToast) {
                    mPleaseSignFirstToast = SIGNificantToast.makeText(AppContext.mContext, getString(R.string.toast_message_no_signature_available), Toast.LENGTH_SHORT);
                }
                if (!mPleaseSignFirstToast.isShown()) {
                    mPleaseSignFirstToast.show();
                }
            });
        }

        return true;
    }

    /**
     * Builds the same JSON the socket submit uses and returns it to the caller under
     * EnrollCaptureSignatureResult with RESULT_OK, then clears mActivityRunning so late callbacks
     * tear down.
     */
    private void setEnrollSignTaskResult(String encryptedSignatureData, String base64SignatureImage, RectF boundingBoxSignature, AdditionalInformationConfigValues additionalSignatureInformation) {
        String setSignTaskWithTokenJson = SOPJsonBuilder.setSignTaskResultWithToken(null, mCreationTicks, encryptedSignatureData, base64SignatureImage, boundingBoxSignature, additionalSignatureInformation);
        Intent intent = new Intent();
        intent.putExtra("EnrollCaptureSignatureResult", setSignTaskWithTokenJson);
        // Activity finished ok, return the data
        finishWithResult(Activity.RESULT_OK, intent);
        mActivityRunning = false;
    }

    /**
     * Loads a newly fetched task into the signature view on the UI thread: background image,
     * signing and document rectangles, positioning, binding, certificate, texts, license and
     * ticks, then resets the view into sign mode.
     */
    private void reinitializeSigView(final GetSignTaskResult result) {
        runOnUiThread(() -> {
            if (mSigView != null) {
                // The background image arrives Base64-encoded; FileHandler turns the decoded bytes
                // and the token into the path the view loads.
                mSigView.setBackgroundImagePath(FileHandler.generateSignOnPhoneSigViewBackgroundImage(mToken, Base64.decode(result.getSigningBackgroundImage())));

                // The server sends x, y, width, height from the upper left while RectF needs right
                // and bottom, so [50, 700, 300, 100] becomes left 50, top 700, right 350, bottom
                // 800.
                mSigView.setSignRectDoc(new RectF(
                        result.getSigningAreaInPixelsFromUpperLeft().get(0),
                        result.getSigningAreaInPixelsFromUpperLeft().get(1),
                        result.getSigningAreaInPixelsFromUpperLeft().get(0) + result.getSigningAreaInPixelsFromUpperLeft().get(2),
                        result.getSigningAreaInPixelsFromUpperLeft().get(1) + result.getSigningAreaInPixelsFromUpperLeft().get(3)));
                mSigView.setSigPositioning(result.getSignaturePositioning());

                // The document area is optional; an empty list keeps the rectangle set earlier.
                if (!result.getDocumentAreaInPixelsFromUpperLeft().isEmpty()) {
                    mSigView.setSOPSignRectDoc(new RectF(
                            result.getDocumentAreaInPixelsFromUpperLeft().get(0),
                            result.getDocumentAreaInPixelsFromUpperLeft().get(1),
                            result.getDocumentAreaInPixelsFromUpperLeft().get(0) + result.getDocumentAreaInPixelsFromUpperLeft().get(2),
                            result.getDocumentAreaInPixelsFromUpperLeft().get(1) + result.getDocumentAreaInPixelsFromUpperLeft().get(3)));
                }

                boolean showSignatureBackgroundAsFullscreen = result.getShowSignatureBackgroundAsFullscreen();
                mSigView.setShowSignatureBackgroundAsFullScreen(showSignatureBackgroundAsFullscreen);
                // A fullscreen background turns off the slide-up of the signing field.
                mSigView.setSlideUpSignatureField(!showSignatureBackgroundAsFullscreen);

                // These replace the values getEncryptedSignature reads, so a later submit encrypts
                // with this task's binding and certificate.
                mBindingXML = result.getBindingXml();
                mBioEncryptCertificate = result.getBiometricEncryptionCertificate();
                mTexts = result.getTexts();

                String fieldDescriptorText = "";
                if (mTexts != null && mTexts.containsKey("FieldDescription")) {
                    fieldDescriptorText = mTexts.get("FieldDescription");
                }
                applyFieldDescriptorChanges(fieldDescriptorText);
                mIsLicensed = result.isLicensed();
                // Stored ticks let later validity checks notice when the server switches tasks.
                mCreationTicks = result.getCreationTicks();

                mSigView.reset();

                hideNotificationText();

                mSigView.setShowWatermark(!mIsLicensed);
                mSigView.setVisibility(View.VISIBLE);
                mSigView.setEnabled(true);
                if (null != mSignModeIndicator) {
                    mSignModeIndicator.setVisibility(View.VISIBLE);
                }
                toggleHeaderButtons(false);

                mCurrentlyInSignMode = true;
                // No signature exists yet for the new task.
                setSignatureAvailable(false);
                SdkEventListenerWrapper.sharedInstance().onSignatureTaskWillBeDisplayed(mToken);
            }
        });
    }

    /**
     * Schedules one retry on a new thread with the counter reduced by one. The wait keeps retries
     * one timeout after the last start: started at 10,000 ms with a 15,000 ms timeout and failing
     * at 12,000 ms gives a 13,000 ms sleep, while a request that already took longer retries at
     * once.
     */
    private void retryWebservice(final SOPWebserviceType webserviceType, final int retryCounter) {
        // Clears the submit and cancel slot so setSignTaskResult and cancelTask pass their
        // in-flight check.
        mAsyncWebServiceTask = null;

        final long timeStamp = System.currentTimeMillis();
        final long waitTime = mLastWebserviceStartTime + mWebServiceTimeout - timeStamp;

        Thread thread = new Thread(() -> {
            if (waitTime > 0) {
                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            switch (webserviceType) {
                case GetSignTask: {
                    // Each branch reads its stop flag after the sleep, so a disconnect or cancel
                    // during the wait prevents the retry.
                    if (!mStopRetryingGetSignTaskWebservice) {
                        getSignTask(retryCounter - 1, mLastReturnDescription, mLastIsTokenValidRequest);
                    }
                }
                break;
                case SetSignTask: {
                    if (!mStopRetryingSetSignTaskWebservice) {
                        // The stored payload from the last submit is resent unchanged.
                        setSignTaskResult(retryCounter - 1, mLastBoundingbox, mLastEncryptedSignatureData, mLastBase64SignatureImage, mLastAdditionalSignatureInformation);
                    }
                }
                break;
                case CancelTask: {
                    if (!mStopRetryingCancelSignTaskWebservice) {
                        cancelTask(retryCounter - 1);
                    }
                }
                break;
            }
        });
        thread.start();
    }

    /**
     * Closes the screen with RESULT_CANCELED, an error code and message, and the token only when
     * addTokenToResult is set; the socket disconnect runs on its own thread so network work stays
     * off the calling thread.
     */
    private void handleError(String errorCode, String errorMessage, boolean addTokenToResult) {
        stopTimers();
        (new Thread(() -> {
            if (mCommunication != null) {
                mCommunication.disconnect();
            }
        })).start();
        Intent intent = new Intent();
        intent.putExtra(INTENT_BUNDLE_TOKEN, addTokenToResult ? mToken : null);
        intent.putExtra("intent_error_code", errorCode);
        intent.putExtra("intent_error_message", errorMessage);
        finishWithResult(Activity.RESULT_CANCELED, intent);
    }

    /**
     * Only stops polling; the activity stays open.
     */
    public void closeSignatureView() {
        stopTimers();
    }

    /**
     * Closes with the disconnect flag and the token; onPause also calls this, so leaving the
     * screen ends the session.
     */
    private void disconnect() {
        Intent intent = new Intent();
        intent.putExtra("intent_bundle_do_disconnect", true);
        intent.putExtra(INTENT_BUNDLE_TOKEN, mToken);
        finishWithResult(Activity.RESULT_CANCELED, intent);
    }

    /**
     * The flag is set before the timers stop so no callback can start a new timer afterwards, and
     * the stop flags cancel retries sleeping in retryWebservice.
     */
    public void onDisconnectClicked() {
        mDisconnectButtonClicked = true;
        stopTimers();
        setSignatureAvailable(false);
        mStopRetryingSetSignTaskWebservice = true;
        mStopRetryingGetSignTaskWebservice = true;
        mStopRetryingCancelSignTaskWebservice = true;
        disconnect();
    }

    /**
     * Connected mode is saved as whether the disconnect button is enabled; onCreate stops the
     * signature view when it reads true.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(LASTCONFIG_isConnectedMode, mDisconnectButton != null && mDisconnectButton.isEnabled());
        outState.putSerializable(LASTCONFIG_currentCustomer, mCurrentCustomer);
        super.onSaveInstanceState(outState);
    }

    /**
     * Adds the same two values to the superclass map, which must be a non-null HashMap for the
     * cast; onCreate prefers this map to the saved Bundle.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object onRetainNonConfigurationInstance() {
        SIGNificantLog.d("SOPCaptureSignature", "SOPCaptureSignature, onRetainNonConfigurationInstance");
        HashMap<String, Object> res = (HashMap<String, Object>) super.onRetainNonConfigurationInstance();
        res.put(LASTCONFIG_isConnectedMode, mDisconnectButton != null && mDisconnectButton.isEnabled());
        res.put(LASTCONFIG_currentCustomer, mCurrentCustomer);
        return res;
    }

    /**
     * Outside enrollment, leaving the foreground closes the session with the disconnect result;
     * mActivityRunning false makes replies still in flight tear down instead of updating the
     * screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!AppContext.isEnrollmentApp()) {
            stopTimers();
            disconnect();
            mActivityRunning = false;
        }
    }

    /**
     * Callbacks act on replies only from here on; the timers started in onCreate fire their first
     * tick one or two seconds later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mActivityRunning = true;
    }

    /**
     * Back reports a failure to the SDK and then leaves like the disconnect button.
     */
    @Override
    public void onBackPressed() {
        SdkEventListenerWrapper.sharedInstance().onSignatureViewFailedWithResult("onBackPressed");
        onDisconnectClicked();
    }

    /**
     * The button is unclickable while the cancel is set up. Outside enrollment the screen returns
     * to waiting, get and set retries stop, and cancelTask sends the cancel with a full counter;
     * polling resumes from the cancel reply.
     */
    @Override
    protected void onCancelSignatureClicked() {
        mCancelButton.setClickable(false);
        if (AppContext.isEnrollmentApp()) {
            onDisconnectClicked();
        } else {
            stopTimers();
            mTaskWasCancelled = true;
            setSignatureAvailable(false);
            mCurrentlyInSignMode = false;
            mStopRetryingSetSignTaskWebservice = true;
            mStopRetryingGetSignTaskWebservice = true;
            if (!AppContext.isESAWApp()) {
                setConnectToText();
                stopSigView();
            }
            cancelTask(Integer.parseInt(AppContext.mResources.getString(R.string.pref_default_signonphone_webservice_retry_counter)));
            mCancelButton.setClickable(true);
        }
    }

    /**
     * Only the enrollment build clears the drawn signature here.
     */
    @Override
    protected void onRetrySignatureClicked() {
        if (AppContext.isEnrollmentApp()) {
            if (mSigView != null) {
                mSigView.clear();
                mSigView.reset();
            }
            setSignatureAvailable(false);
        }
    }

    /**
     * Made unclickable first so repeated taps do not trigger a second disconnect.
     */
    @Override
    protected void onDisconnectSignatureClicked() {
        mDisconnectButton.setClickable(false);
        onDisconnectClicked();
    }

    @Override
    public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result) {
        // NOT USED
    }

    @Override
    public void handleGetTokenLengthAsyncTaskResult(AbstractWebServiceResult result, int retryCounter) {
        // NOT USED
    }

    @Override
    public void handleSendTransactionCode_v2Result(AbstractWebServiceResult result) {
        // NOT USED
    }

    @Override
    public void handleCancelTransactionCode_v1Result(final WorkstepControllerResult result, String transactionCode) {
        // NOT USED
    }

    @Override
    public void handleLoadMappingLogoAsyncTaskResult(byte[] logo) {
        // NOT USED
    }

    @Override
    public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult result, int taskCounter) {
        // NOT USED
    }

    @Override
    public void handleGetLicense_v1Result(AbstractWebServiceResult result) {
        // NOT USED
    }

    @Override
    public void handleGetServerInformationResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetProfileInformationResult(AbstractWebServiceResult result) {
        // NOT USED
    }

    @Override
    public void handleAddProfileResult(AbstractWebServiceResult result) {
        // NOT USED
    }

    @Override
    public void handleGetUserInformationResult(AbstractWebServiceResult result) {
        // NOT USED
    }

    @Override
    public void handleAddBioUserResult(AbstractWebServiceResult result) {
        // NOT USED
    }

    @Override
    public void handleDummyWebServiceConnectionResult(AbstractWebServiceResult result, DummyWebServiceConnectionAction connectionAction) {
        // NOT USED
    }

    @Override
    public void handleGetServerConfigInfoResult(AbstractWebServiceResult result) {
        // NOT USED
    }

    @Override
    public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(AbstractWebServiceResult result) {
        // NOT USED
    }

    @Override
    public void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(AbstractWebServiceResult result) {
        // NOT USED
    }

    @Override
    public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType result) {
        // NOT USED
    }

    @Override
    public void handleCreateWorkstepAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
        // NOT USED
    }

    @Override
    public void handleDocumentUploadAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
        // NOT USED
    }

    @Override
    public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType result) {
        // NOT USED
    }

    @Override
    public void handleGetPDFFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
        // NOT USED
    }

    @Override
    public void handleLoadBulkloadingXMLAsyncTaskResult(String xml) {
        // NOT USED
    }

    @Override
    public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
        // NOT USED
    }

    @Override
    public void handleSignatureVerifyResult(AbstractWebServiceResult result) {
        // NOT USED
    }

    @Override
    public void handleAsyncTaskResult(WebServiceResult result, WorkstepDocument wsdoc) {
        // NOT USED
    }

    @Override
    public void handleTaskProgress(String progressText, int progressPercentage) {
    }

    @Override
    public void handleGetFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
        // NOT USED
    }

    @Override
    public void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
        // NOT USED
    }

    @Override
    public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
        // NOT USED
    }

    @Override
    public void handleEnrollmentTaskResult(AbstractWebServiceResult result) {
        // NOT USED
    }
}
