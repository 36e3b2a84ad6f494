/*
 * Shows a centred dialog where the user enters a device password and a one-time password to finish
 * a remote signature, and serves as the view that RemoteSignatureHandler's shared instance reports
 * back to. onResume registers the activity as the handler's mRemoteSignatureView. From then on,
 * the handler's callbacks toggle the progress state, start the expiry countdown and draw the
 * signature image, each switching to the UI thread first. Pressing sign copies both inputs into
 * the handler and starts its sign call. Cancel and skip close the dialog and pass control to
 * AutoSteppingHandler with different result codes.
 */
package com.evberel.remotesignature;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.evberel.enums.WebServiceCall;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.ErrorHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Timer;
import java.util.TimerTask;

public class RemoteSignatureSignActivity extends FragmentActivity implements IRemoteSignatureView {

    /**
     * reference on currently used timer to update the expiration date textview
     */
    private Timer mTimerExpirationLabelUpdater = null;

    /**
     * Being static, these view references are overwritten by each onCreate and point at the views
     * of the most recently created instance; the handler callbacks and the timer thread reach the
     * views through them.
     */
    private static View sSigningInfoContainer;
    private static TextView sTextViewExpirationTime;
    private static ImageView sImageViewSignature;
    private static EditText sEditTextDevicePassword;
    private static EditText sEditTextOTP;
    private static View sSignButton;
    private static ScrollView sScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, since the platform rejects window features requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // onPause clears this reference and onResume sets it again, so it names this dialog only
        // while it is in the foreground.
        AppContext.mCurrentDialogActivity = this;

        setContentView(R.layout.remote_signature_sign);
        // The window is sized to its content, centred, dims what lies behind it by 0.6 and has a
        // transparent background; touching outside does not finish it.
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().getAttributes().dimAmount = 0.6f;
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setFinishOnTouchOutside(false);

        final View mCancelButton = findViewById(R.id.RemoteSignatureCancelButton);
        final View mSkipButton = findViewById(R.id.RemoteSignatureSkipButton);
        sSignButton = findViewById(R.id.RemoteSignatureRequestInformationButton);

        mCancelButton.setOnClickListener(mCancelClickListener);
        mSkipButton.setOnClickListener(mSkipClickListener);
        sSignButton.setOnClickListener(mSignClickListener);
        // The sign button starts disabled; the two text watchers enable it once both fields hold
        // text.
        setViewEnabled(sSignButton, false);

        // AutoSteppingHandler decides the skip button's visibility from the current signature
        // rectangle's id; with no rectangle the button is INVISIBLE, which keeps its space in the
        // layout.
        if (RemoteSignatureHandler.sharedInstance().mSignatureRectangle != null) {
            mSkipButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(RemoteSignatureHandler.sharedInstance().mSignatureRectangle.mId));
        } else {
            mSkipButton.setVisibility(View.INVISIBLE);
        }

        sSigningInfoContainer = findViewById(R.id.rlRemoteSignatureSigningInfoContainer);
        // The progress area stays hidden until onWebserviceRunningRepresentation shows it.
        sSigningInfoContainer.setVisibility(View.INVISIBLE);
        final ProgressBar progressBar = findViewById(R.id.pbRemoteSignatureSigningInfo);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(RemoteSignatureSignActivity.this, R.color.alertDialog_primaryColor), PorterDuff.Mode.SRC_ATOP);

        sEditTextDevicePassword = (EditText) findViewById(R.id.etRemoteSignatureDevicePassword);
        sEditTextDevicePassword.addTextChangedListener(mDevicePasswordTextWatcherBasicAttributes);
        sEditTextOTP = (EditText) findViewById(R.id.etRemoteSignatureOTP);
        sEditTextOTP.addTextChangedListener(mOTPTextWatcherBasicAttributes);

        sImageViewSignature = (ImageView) findViewById(R.id.ivRemoteSignatureSignature);
        sTextViewExpirationTime = (TextView) findViewById(R.id.tvRemoteSignatureExpirationTime);
        sScrollView = (ScrollView) findViewById(R.id.svRemoteSignatureScrollView);

        final TextView devicePasswordTextView = (TextView) findViewById(R.id.tvRemoteSignatureDevicePassword);
        String devicePasswordTitle = String.format("%s:", getString(R.string.RemoteSignatureViewDevicePassword));
        devicePasswordTextView.setText(devicePasswordTitle);

        final TextView otpTextView = (TextView) findViewById(R.id.tvRemoteSignatureOTP);
        String otpTitle = String.format("%s:", getString(R.string.RemoteSignatureViewOTP));
        otpTextView.setText(otpTitle);

        // A stored device password is prefilled and focus moves to the OTP field; setText fires
        // the password watcher, but with the OTP still empty the sign button stays disabled.
        String devicePassword = RemoteSignatureHandler.sharedInstance().getDevicePassword();
        sEditTextDevicePassword.setText(devicePassword);
        if (devicePassword != null && devicePassword.length() > 0) {
            sEditTextOTP.requestFocus();
        }

        // Get the current server time in the background
        Thread dummyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; onCreate neither waits for the result nor keeps a
                // reference to the thread.
                RemoteSignatureHandler.sharedInstance().getServerTime();
            }
        });
        dummyThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handler callbacks go to whichever remote-signature activity resumed last.
        RemoteSignatureHandler.sharedInstance().mRemoteSignatureView = this;
        AppContext.mCurrentDialogActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared on pause. onResume sets it again.
        AppContext.mCurrentDialogActivity = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the countdown so timer ticks no longer touch this dialog's views after it is
        // destroyed.
        stopTimer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Dialogs raised through DialogHandler attach to this activity while it is started.
        DialogHandler.getInstance().setFragmentManager(this);
    }

    /**
     * The first tick comes after 100 ms and later ticks every 1000 ms, all on the Timer's own
     * background thread; each tick calls setExpirationTextView.
     */
    private void startTimer() {
        mTimerExpirationLabelUpdater = new Timer();
        mTimerExpirationLabelUpdater.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                setExpirationTextView();
            }
        }, 100, 1000);
    }

    /**
     * cancel stops future ticks, purge drops the cancelled task, and setting the field to null
     * makes a second call do nothing.
     */
    private void stopTimer() {
        if (mTimerExpirationLabelUpdater != null) {
            mTimerExpirationLabelUpdater.cancel();
            mTimerExpirationLabelUpdater.purge();
            mTimerExpirationLabelUpdater = null;
        }
    }

    /**
     * Called from timer ticks and once from onUpdateValues. A positive counter is shown as minutes
     * and seconds, a counter of exactly zero stops the timer and reports expiry to the handler,
     * and a negative one stops the timer and hides the label. Every call ends by decrementing the
     * shared counter, so each tick shows one second less. The lint suppression covers
     * String.format without a Locale.
     */
    @SuppressLint("DefaultLocale")
    private void setExpirationTextView() {
        if (RemoteSignatureHandler.sharedInstance().mExpirationTimeSecondsLeft > 0) {
            // Example: 125 seconds left gives minutes 2 and seconds 5, which "%d:%02d" renders as
            // "2:05".
            final int minutes = RemoteSignatureHandler.sharedInstance().mExpirationTimeSecondsLeft / 60;
            final int seconds = RemoteSignatureHandler.sharedInstance().mExpirationTimeSecondsLeft % 60;

            // Timer ticks run off the UI thread, so the label update is posted to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sTextViewExpirationTime.setText(getString(R.string.RemoteSignatureViewExpiredInformation, String.format("%d:%02d", minutes, seconds)));
                }
            });
        } else {
            stopTimer();

            // Zero means the countdown ran out on this tick; a negative value only hides the label
            // without calling signingExpired again.
            if (RemoteSignatureHandler.sharedInstance().mExpirationTimeSecondsLeft == 0) {
                RemoteSignatureHandler.sharedInstance().signingExpired();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sTextViewExpirationTime.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }

        // Decrement happens after display, so 60 shows "1:00" and then becomes 59.
        RemoteSignatureHandler.sharedInstance().mExpirationTimeSecondsLeft--;
    }

    /**
     * Disables itself against repeated taps, hides the keyboard and returns RESULT_CANCELED. It
     * then points DialogHandler back at the document image, makes the document view clickable
     * again, clears its active rectangle, and turns autostepping off before asking it to step on.
     */
    private View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setViewEnabled(view, false);
            hideKeyboard();
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();

            DialogHandler.getInstance().setFragmentManager(AppContext.getDocumentImage());
            if (AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.setClickable(true);
            }

            SIGNificantLog.d("onActivityResult, REQUESTCODE_REMOTE_SIGNED: Activity.RESULT_CANCELED");

            if (AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.unsetAktRect();
            }
            AutoSteppingHandler.sAutostepping = false;
            AutoSteppingHandler.sAutosteppingPaused = false;
            AutoSteppingHandler.autoStepNext();
        }
    };

    /**
     * Returns RESULT_FIRST_USER + 1 (value 2), which tells the caller a skip from a cancel. A
     * helper thread waits 100 ms, then on the UI thread re-enables the document view and advances
     * autostepping; an interrupted sleep is only logged and the step still runs.
     */
    private View.OnClickListener mSkipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setViewEnabled(view, false);
            hideKeyboard();
            setResult(Activity.RESULT_FIRST_USER + 1, new Intent());
            finish();

            Thread autoSteppingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppMembers.sDocumentView.setClickable(true);
                            AutoSteppingHandler.autoStepNext();
                        }
                    });
                }
            });
            autoSteppingThread.start();
        }
    };

    /**
     * Disables itself and points DialogHandler at this dialog so dialogs raised during the sign
     * call show over it. It stores the device password through the handler and the OTP in the
     * handler's field, then starts the sign call; onWebserviceNotRunningRepresentation enables the
     * button again.
     */
    private View.OnClickListener mSignClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setViewEnabled(view, false);
            hideKeyboard();
            DialogHandler.getInstance().setFragmentManager(RemoteSignatureSignActivity.this);

            RemoteSignatureHandler.sharedInstance().saveDevicePassword(sEditTextDevicePassword.getText().toString());
            RemoteSignatureHandler.sharedInstance().mOtp = sEditTextOTP.getText().toString();

            RemoteSignatureHandler.sharedInstance().startSignCall();
        }
    };

    /**
     * Ignores null; a disabled view is drawn at half opacity and an enabled one at full opacity.
     */
    private void setViewEnabled(final View view, final boolean enabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        if (enabled) {
            view.setAlpha(1.0f);
        } else {
            view.setAlpha(0.5f);
        }
    }

    /**
     * May be called by the handler from any thread, so it posts to the UI thread. It shows the
     * progress area, blocks the button and both fields, and scrolls to the bottom. The scroll is
     * posted so it runs after layout includes the now-visible progress area.
     */
    @Override
    public void onWebserviceRunningRepresentation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sSigningInfoContainer.setVisibility(View.VISIBLE);
                setViewEnabled(sSignButton, false);
                sEditTextDevicePassword.setClickable(false);
                sEditTextOTP.setClickable(false);
                sScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        sScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });
    }

    /**
     * Reverses onWebserviceRunningRepresentation: progress hidden, button and fields usable again,
     * scrolled back to the top.
     */
    @Override
    public void onWebserviceNotRunningRepresentation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sSigningInfoContainer.setVisibility(View.INVISIBLE);
                setViewEnabled(sSignButton, true);
                sEditTextDevicePassword.setClickable(true);
                sEditTextOTP.setClickable(true);
                sScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        sScrollView.fullScroll(ScrollView.FOCUS_UP);
                    }
                });
            }
        });
    }

    /**
     * The direct call shows the current value and decrements it, so the first timer tick 100 ms
     * later already shows the next second. The signature image is drawn at the ImageView's current
     * width and height.
     */
    @Override
    public void onUpdateValues() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setExpirationTextView();
                startTimer();
                sImageViewSignature.setImageBitmap(RemoteSignatureHandler.sharedInstance().createSignatureImage(sImageViewSignature.getWidth(), sImageViewSignature.getHeight(), true));
            }
        });
    }

    /**
     * The error is passed to ErrorHandler with finishActivity set to true; when parseErrorInfo
     * returns true, the workstep document is removed from both the list and its file.
     */
    @Override
    public void showErrorMessage(ErrorInfo errorInfo, WorkstepDocument aktWorkstepDocument, WebServiceCall callingServiceName) {
        DialogHandler.getInstance().setFragmentManager(RemoteSignatureSignActivity.this);

        hideKeyboard();
        final boolean finishActivity = true;
        if (ErrorHandler.parseErrorInfo(aktWorkstepDocument, errorInfo, finishActivity, callingServiceName, null)) {
            WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(aktWorkstepDocument);
        }
    }

    /**
     * Uses the focused view's window token; with nothing focused it does nothing.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Each watcher checks its own new text together with the other field's current text, so typing
     * in either field re-evaluates the button. Example: password "abc" and an empty OTP leave it
     * disabled; typing "1" as OTP enables it.
     */
    private final TextWatcher mDevicePasswordTextWatcherBasicAttributes = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            String devicePassword = charSequence.toString();
            setViewEnabled(sSignButton, devicePassword.length() > 0 &&
                    sEditTextOTP.getText().toString().length() != 0);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // do nothing
        }
    };

    private final TextWatcher mOTPTextWatcherBasicAttributes = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            String otp = charSequence.toString();
            setViewEnabled(sSignButton, otp.length() > 0 &&
                    sEditTextDevicePassword.getText().toString().length() != 0);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // do nothing
        }
    };
}
