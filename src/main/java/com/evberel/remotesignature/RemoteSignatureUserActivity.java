/*
 * Shows a centred dialog that asks for a user ID and sends it to RemoteSignatureHandler's shared
 * instance to request remote-signature information. onResume registers the activity as the
 * handler's view, whose running and not-running callbacks toggle a progress area and lock or
 * unlock the input. The request button works only while the ID field holds text. The keyboard's
 * Done or Enter key triggers the same request when the button is enabled. Cancel and skip behave
 * as in the sign dialog, and onUpdateValues has nothing to refresh here.
 */
package com.evberel.remotesignature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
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

public class RemoteSignatureUserActivity extends FragmentActivity implements IRemoteSignatureView {

    /**
     * Static, so each onCreate overwrites them; handler callbacks reach the views of the latest
     * created dialog through them.
     */
    private static View sRequestingInformationContainer;
    private static EditText sEditTextUserId;
    private static View sRequestInformationButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, since window features cannot be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        AppContext.mCurrentDialogActivity = this;

        setContentView(R.layout.remote_signature_user);
        // Sized to content and centred, with the background dimmed by 0.6 and made transparent;
        // touching outside does not close it.
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().getAttributes().dimAmount = 0.6f;
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setFinishOnTouchOutside(false);

        final View mCancelButton = findViewById(R.id.RemoteSignatureCancelButton);
        final View mSkipButton = findViewById(R.id.RemoteSignatureSkipButton);
        sRequestInformationButton = findViewById(R.id.RemoteSignatureRequestInformationButton);

        mCancelButton.setOnClickListener(mCancelClickListener);
        mSkipButton.setOnClickListener(mSkipClickListener);
        sRequestInformationButton.setOnClickListener(mRequestInformationClickListener);
        // Stays disabled until the user ID watcher sees text.
        setViewEnabled(sRequestInformationButton, false);

        // Without a signature rectangle the skip button is INVISIBLE; otherwise
        // AutoSteppingHandler decides from the rectangle's id.
        if (RemoteSignatureHandler.sharedInstance().mSignatureRectangle != null) {
            mSkipButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(RemoteSignatureHandler.sharedInstance().mSignatureRectangle.mId));
        } else {
            mSkipButton.setVisibility(View.INVISIBLE);
        }

        sRequestingInformationContainer = findViewById(R.id.rlRemoteSignatureRequestingInformationContainer);
        sRequestingInformationContainer.setVisibility(View.INVISIBLE);
        final ProgressBar progressBar = findViewById(R.id.pbRemoteSignatureRequestingInformation);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(RemoteSignatureUserActivity.this, R.color.alertDialog_primaryColor), PorterDuff.Mode.SRC_ATOP);

        sEditTextUserId = (EditText) findViewById(R.id.etRemoteSignatureUserID);
        sEditTextUserId.setOnEditorActionListener(mEditorActionListener);
        sEditTextUserId.addTextChangedListener(mUserIdTextWatcher);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handler callbacks go to whichever remote-signature activity resumed last.
        RemoteSignatureHandler.sharedInstance().mRemoteSignatureView = this;
        AppContext.mCurrentDialogActivity = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        DialogHandler.getInstance().setFragmentManager(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared on pause. onResume sets it again.
        AppContext.mCurrentDialogActivity = null;
    }

    /**
     * Here one null check on the document view guards both the clickable reset and the clearing of
     * its active rectangle; autostepping is switched off before stepping on.
     */
    private View.OnClickListener mCancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            setViewEnabled(view, false);
            hideKeyboard();
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();

            DialogHandler.getInstance().setFragmentManager(AppContext.getDocumentImage());

            SIGNificantLog.d("onActivityResult, REQUESTCODE_REMOTE_SIGNED: Activity.RESULT_CANCELED");

            if (AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.setClickable(true);
                AppMembers.sDocumentView.unsetAktRect();
            }
            AutoSteppingHandler.sAutostepping = false;
            AutoSteppingHandler.sAutosteppingPaused = false;
            AutoSteppingHandler.autoStepNext();
        }
    };

    /**
     * Result value 2 marks a skip; after a 100 ms wait the UI thread re-enables the document view
     * and advances autostepping.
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

    private View.OnClickListener mRequestInformationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setViewEnabled(view, false);
            hideKeyboard();
            performRequestInformation();
        }
    };

    /**
     * Reached from the button and from the keyboard action; only the button path disables the
     * button and hides the keyboard first. The user ID is stored in the handler before the call
     * starts, with false as its argument.
     */
    private void performRequestInformation() {
        RemoteSignatureHandler.sharedInstance().mUserId = sEditTextUserId.getText().toString();

        RemoteSignatureHandler.sharedInstance().startRequestInformationCall(false);
    }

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
     * The ID field is fully disabled here, not just made unclickable, while the request runs.
     */
    @Override
    public void onWebserviceRunningRepresentation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sRequestingInformationContainer.setVisibility(View.VISIBLE);
                sEditTextUserId.setEnabled(false);
                setViewEnabled(sRequestInformationButton, false);
            }
        });
    }

    @Override
    public void onWebserviceNotRunningRepresentation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sRequestingInformationContainer.setVisibility(View.INVISIBLE);
                sEditTextUserId.setEnabled(true);
                setViewEnabled(sRequestInformationButton, true);
            }
        });
    }

    /**
     * This dialog shows no countdown or image, so there is nothing to update.
     */
    @Override
    public void onUpdateValues() {

    }

    /**
     * ErrorHandler gets finishActivity true; a true result removes the workstep document from the
     * list and its file.
     */
    @Override
    public void showErrorMessage(ErrorInfo errorInfo, WorkstepDocument aktWorkstepDocument, WebServiceCall callingServiceName) {
        DialogHandler.getInstance().setFragmentManager(RemoteSignatureUserActivity.this);

        hideKeyboard();
        final boolean finishActivity = true;
        if (ErrorHandler.parseErrorInfo(aktWorkstepDocument, errorInfo, finishActivity, callingServiceName, null)) {
            WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(aktWorkstepDocument);
        }
    }

    /**
     * Done and Enter-up are consumed by returning true even when no request is sent, so the editor
     * runs no default action for them; other actions return false.
     */
    private final TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            // keyEvent is null when the action comes from the soft keyboard
            if (i == EditorInfo.IME_ACTION_DONE ||
                    (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                // The enabled button stands for a non-empty ID and no running request, because
                // both the watcher and the running callback clear it.
                if (sRequestInformationButton != null && sRequestInformationButton.isEnabled()) {
                    performRequestInformation();
                }
                return true;
            } else {
                return false;
            }
        }
    };

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The button is enabled exactly when the ID is non-empty; a single character enables it and
     * clearing the field disables it again.
     */
    private final TextWatcher mUserIdTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            String userId = charSequence.toString();
            setViewEnabled(sRequestInformationButton, userId.length() > 0);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // do nothing
        }
    };
}
