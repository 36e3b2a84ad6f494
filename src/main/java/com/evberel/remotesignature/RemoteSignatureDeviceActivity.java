/*
 * Shows a dialog-style activity where the user picks a device id for a remote signature and
 * requests a one-time password, or cancels or skips the step. It reads and writes state held by
 * the RemoteSignatureHandler shared instance: selected device id, OTP id, parameter mode, and
 * expiry and server-time flags. In onResume it registers itself as the handler's view, so the
 * handler can call back through the IRemoteSignatureView methods. Those callbacks run on the UI
 * thread and toggle a progress container, the list's clickability and the request button. The
 * button's current text decides whether a click requests user information or an OTP.
 */
package com.evberel.remotesignature;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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
import com.evberel.ui.TouchImageViewPager;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Collections;

public class RemoteSignatureDeviceActivity extends FragmentActivity implements IRemoteSignatureView
{
    /**
     * View references are static and assigned in onCreate, so every callback works on the views of
     * the most recently created instance.
     */
    private static ListView sListViewDeviceIds;
    private static Button sRequestOTPButton;
    private static EditText sEditTextSendOTPWith;
    private static View sLabelExpirationInformation;
    private static ScrollView sScrollView;

    private static TextView sTextViewRequestingOTPProcessingInfo;
    private static View sRequestingOTPContainer;

    /**
     * Stores the clicked entry as the handler's selected device id, enables the request button,
     * and paints only the selected row.
     */
    private AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The clicked item is read from the adapter, which holds the entries that are shown.
            RemoteSignatureHandler.sharedInstance().mSelectedDeviceId = (String) parent.getItemAtPosition(position);
            setViewEnabled(sRequestOTPButton, true);

            // visualize selection
            for (int lCount = 0; lCount < sListViewDeviceIds.getChildCount(); lCount++)
            {
                // getChildAt indexes only the rows on screen, so the adapter position is rebuilt
                // from the first visible position; with first visible 3, child 2 is position 5 and
                // is highlighted when 5 was clicked.
                if (position == sListViewDeviceIds.getFirstVisiblePosition() + lCount)
                {
                    sListViewDeviceIds.getChildAt(lCount).setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.remote_signature_selected_list_item_bg_color));
                }
                else
                {
                    sListViewDeviceIds.getChildAt(lCount).setBackgroundColor(ContextCompat.getColor(AppContext.mContext, android.R.color.transparent));
                }
            }
        }
    };


    /**
     * Closes the dialog as cancelled, then hands control back to the document view and restarts
     * auto-stepping.
     */
    private View.OnClickListener mCancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Disabling the clicked view first means further taps cannot run the closing sequence
            // a second time.
            setViewEnabled(v, false);

            // notify listeners about the click-action
            RemoteSignatureHandler.sharedInstance().cancelClicked();
            // close this view
            hideKeyboard();
            setResult(RESULT_CANCELED, new Intent());
            finish();
            // onStart routed dialogs to this activity; since it is finishing, the document image
            // becomes the fragment manager for later dialogs again.
            DialogHandler.getInstance().setFragmentManager(AppContext.getDocumentImage());
            SIGNificantLog.d("onActivityResult, REQUESTCODE_REMOTE_SIGNED: Activity.RESULT_CANCELED");

            TouchImageViewPager lDocumentView = AppMembers.sDocumentView;
            // The document view is made clickable again and its active rectangle cleared, but only
            // if one exists.
            if (lDocumentView != null)
            {
                lDocumentView.setClickable(true);
                lDocumentView.unsetAktRect();
            }

            // Both auto-stepping flags are cleared before autoStepNext, so the next step starts
            // from a non-paused state.
            AutoSteppingHandler.sAutostepping = false;
            AutoSteppingHandler.sAutosteppingPaused = false;
            AutoSteppingHandler.autoStepNext();
        }
    };


    /**
     * Closes the dialog with result code 2, which differs from RESULT_OK and RESULT_CANCELED and
     * so lets the caller tell a skip from a cancel.
     */
    private View.OnClickListener mSkipClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setViewEnabled(v, false);

            // close this view
            hideKeyboard();
            setResult(2, new Intent());
            finish();

            // A background thread waits about 100 ms and then posts back to the UI thread, so the
            // document view and auto-stepping are touched only after finish has been requested.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e) {
                        // An interruption only logs the stack trace; the UI work below still runs.
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {
                            AppMembers.sDocumentView.setClickable(true);
                            AutoSteppingHandler.autoStepNext();
                        }
                    });
                }
            }).start();
        }
    };


    /**
     * The same button drives two calls; its text is set to the request-information label in
     * onResume and to the OTP label in onUpdateValues.
     */
    private View.OnClickListener mRequestOTPClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setViewEnabled(v, false);

            // hide keyboard
            hideKeyboard();
            if (sRequestOTPButton.getText().equals(getString(R.string.RemoteSignatureViewRequestInformation)))
            {
                RemoteSignatureHandler.sharedInstance().startRequestInformationCall(true);
            }
            else
            {
                RemoteSignatureHandler.sharedInstance().startRequestOTPCall();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The title feature has to be requested before content is set, which is why this comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        AppContext.mCurrentDialogActivity = this;
        setContentView(R.layout.remote_signature_device);

        // The window wraps its content, sits centered, dims the screen behind by 0.60 and cannot
        // be closed by touching outside it.
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().getAttributes().dimAmount = 0.60f;
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setFinishOnTouchOutside(false);

        // view cancel button
        View lView = findViewById(R.id.RemoteSignatureCancelButton);
        View lSkipButton = findViewById(R.id.RemoteSignatureSkipButton);
        sRequestOTPButton = (Button) findViewById(R.id.RemoteSignatureRequestOTPButton);
        // The request button starts disabled and is enabled below only for the device-id-only mode
        // or once a device is selected.
        setViewEnabled(sRequestOTPButton, false);

        lView.setOnClickListener(mCancelClickListener);
        lSkipButton.setOnClickListener(mSkipClickListener);
        // Without a signature rectangle there is no id to ask auto-stepping about, so the skip
        // button is hidden; INVISIBLE keeps its layout space.
        if (RemoteSignatureHandler.sharedInstance().mSignatureRectangle != null)
        {
            lSkipButton.setVisibility(AutoSteppingHandler.getSkippingButtonVisibility(RemoteSignatureHandler.sharedInstance().mSignatureRectangle.mId));
        }
        else
        {
            lSkipButton.setVisibility(View.INVISIBLE);
        }

        sRequestOTPButton.setOnClickListener(mRequestOTPClickListener);

        sListViewDeviceIds = (ListView) findViewById(R.id.lvRemoteSignatureDeviceIds);
        sListViewDeviceIds.setOnItemClickListener(mListItemClickListener);

        sEditTextSendOTPWith = (EditText) findViewById(R.id.etRemoteSignatureSendOTPWith);
        // The field only displays the OTP channel and is never edited.
        sEditTextSendOTPWith.setClickable(false);
        sEditTextSendOTPWith.setEnabled(false);

        sLabelExpirationInformation = findViewById(R.id.tvRemoteSignatureViewHasBeenExpiredInformation);
        sLabelExpirationInformation.setVisibility(View.INVISIBLE);

        sScrollView = (ScrollView) findViewById(R.id.svRemoteSignatureScrollView);

        sTextViewRequestingOTPProcessingInfo = (TextView) findViewById(R.id.tvRemoteSignatureRequestingOTP);
        sRequestingOTPContainer = findViewById(R.id.rlRemoteSignatureRequestingOTPContainer);
        sRequestingOTPContainer.setVisibility(View.INVISIBLE);

        ProgressBar lProgressBar = (ProgressBar) findViewById(R.id.pbRemoteSignatureRequestingOTP);
        lProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.alertDialog_primaryColor), PorterDuff.Mode.SRC_ATOP);

        // An existing OTP id means an OTP was already requested, so the channel is shown at once.
        if (RemoteSignatureHandler.sharedInstance().mOtpId != null)
        {
            sEditTextSendOTPWith.setText("SMS");
        }

        // In device-id-only mode the device is already known, so an OTP can be requested without a
        // selection step.
        if (RemoteSignatureHandler.sharedInstance().mRemoteSignatureParams == RemoteSignatureHandler.RemoteSignatureParams.RemoteSignatureParamsDeviceIdOnly)
        {
            setViewEnabled(sRequestOTPButton, true);
        }
        else
        {
            setViewEnabled(sRequestOTPButton, false);
        }

        updateDeviceIdList();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Re-registers this activity as the current dialog and as the handler's view, since
        // onPause cleared the former.
        AppContext.mCurrentDialogActivity = this;
        RemoteSignatureHandler.sharedInstance().mRemoteSignatureView = this;
        // Expiry takes priority over the server-time error, and each flag is cleared once handled
        // so the message appears only on one resume.
        if (RemoteSignatureHandler.sharedInstance().mHasSigningExpired == true)
        {
            sLabelExpirationInformation.setVisibility(View.VISIBLE);
            // Scrolling is posted so it runs after layout, when the newly shown label has a
            // position to scroll to.
            sScrollView.post(new Runnable() {@Override public void run() {sScrollView.fullScroll(ScrollView.FOCUS_DOWN);}});
            RemoteSignatureHandler.sharedInstance().mHasSigningExpired = false;
        }
        else if (RemoteSignatureHandler.sharedInstance().mShowServerTimeError == true)
        {
            RemoteSignatureHandler.sharedInstance().mShowServerTimeError = false;
            // A server-time error is reported as the GetServerInformation_v1 call failing for the
            // current workstep document.
            ErrorInfo errorinfo = new ErrorInfo("ERROR_210001", "");
            showErrorMessage(errorinfo, WorkstepDocumentHandler.mWorkstepDocument, WebServiceCall.GetServerInformation_v1);
        }
        else
        {
            sLabelExpirationInformation.setVisibility(View.INVISIBLE);

            // request the user information first if a user id is involved and no OTP requested yet
            if (((RemoteSignatureHandler.sharedInstance().mRemoteSignatureParams == RemoteSignatureHandler.RemoteSignatureParams.RemoteSignatureParamsUserIdAndDeviceId)
                    || (RemoteSignatureHandler.sharedInstance().mRemoteSignatureParams == RemoteSignatureHandler.RemoteSignatureParams.RemoteSignatureParamsUserIdOnly)) && (RemoteSignatureHandler.sharedInstance().mOtpId == null))
            {
                sRequestOTPButton.setText(getString(R.string.RemoteSignatureViewRequestInformation));
                setViewEnabled(sRequestOTPButton, false);
                sTextViewRequestingOTPProcessingInfo.setText(getString(R.string.RemoteSignatureViewRequestUserInformation));
                RemoteSignatureHandler.sharedInstance().startRequestInformationCall(true);
            }
        }
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // Dialogs shown through DialogHandler attach to this activity while it is visible.
        DialogHandler.getInstance().setFragmentManager(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        AppContext.mCurrentDialogActivity = null;
    }


    ///////////////////////////////////////////////////////////////////////////////
    /////////////
    ///////////// helper methods
    /////////////
    ///////////////////////////////////////////////////////////////////////////////

    private void setViewEnabled(View v, boolean enabledStatus)
    {
        // Accepts null; disabled views are drawn at half opacity so the state is visible.
        if (v == null)
        {
            return;
        }

        v.setEnabled(enabledStatus);
        if (enabledStatus)
        {
            v.setAlpha(1.0f);
        }
        else
        {
            v.setAlpha(0.5f);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////
    /////////////
    ///////////// IRemoteSignatureView implementation
    /////////////
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public void onWebserviceRunningRepresentation()
    {
        // Callbacks may arrive from a webservice thread, so all view changes go through
        // runOnUiThread.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                sRequestingOTPContainer.setVisibility(View.VISIBLE);
                sListViewDeviceIds.setClickable(false);
                setViewEnabled(sRequestOTPButton, false);
                sLabelExpirationInformation.setVisibility(View.INVISIBLE);
                // Scrolls down so the progress container is in view while the call runs.
                sScrollView.post(new Runnable() {@Override public void run() {sScrollView.fullScroll(ScrollView.FOCUS_DOWN);}});
            }
        });
    }

    @Override
    public void onWebserviceNotRunningRepresentation()
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                sRequestingOTPContainer.setVisibility(View.INVISIBLE);
                sListViewDeviceIds.setClickable(true);

                // In request-information mode the button stays enabled unless an OTP id already
                // exists in user-id-only mode; in OTP mode it is enabled only once a device id is
                // selected.
                if (sRequestOTPButton.getText().equals(getString(R.string.RemoteSignatureViewRequestInformation)))
                {
                    boolean lButtonEnable = true;
                    if ((RemoteSignatureHandler.sharedInstance().mOtpId != null) && (RemoteSignatureHandler.sharedInstance().mRemoteSignatureParams == RemoteSignatureHandler.RemoteSignatureParams.RemoteSignatureParamsUserIdOnly))
                    {
                        lButtonEnable = false;
                    }

                    setViewEnabled(sRequestOTPButton, lButtonEnable);
                }
                else
                {
                    boolean lButtonEnable = true;
                    if (RemoteSignatureHandler.sharedInstance().mSelectedDeviceId == null)
                    {
                        lButtonEnable = false;
                    }
                    setViewEnabled(sRequestOTPButton, lButtonEnable);
                }
                // Scrolls back to the top once the progress container is hidden.
                sScrollView.post(new Runnable() {@Override public void run() {sScrollView.fullScroll(ScrollView.FOCUS_UP);}});
            }
        });
    }

    @Override
    public void onUpdateValues()
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Switching the label makes the next click of the button request an OTP instead of
                // user information.
                sRequestOTPButton.setText(getString(R.string.RemoteSignatureViewRequestOTP));
                sTextViewRequestingOTPProcessingInfo.setText(getString(R.string.RemoteSignatureViewRequestingOTP));

                // The list is rebuilt because the handler may now hold new device ids or a new
                // selection.
                updateDeviceIdList();
                if (RemoteSignatureHandler.sharedInstance().mOtpId != null)
                {
                    sEditTextSendOTPWith.setText("SMS");
                }
            }
        });
    }

    @Override
    public void showErrorMessage(ErrorInfo errorInfo, WorkstepDocument workstepDocument, WebServiceCall webServiceCall)
    {
        // Error dialogs are routed to this activity and the keyboard is hidden before they appear.
        DialogHandler.getInstance().setFragmentManager(this);
        hideKeyboard();

        // parseErrorInfo reports whether the error makes the workstep document unusable; in that
        // case it is removed from the list and from its file.
        boolean lRemoveWorkstepDocument = ErrorHandler.parseErrorInfo(workstepDocument, errorInfo, true, webServiceCall, null);
        if (lRemoveWorkstepDocument == true)
        {
            WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
        }
    }


    ///////////////////////////////////////////////////////////////////////////////
    /////////////
    ///////////// private helper methods
    /////////////
    ///////////////////////////////////////////////////////////////////////////////

    private void updateDeviceIdList()
    {
        ArrayAdapter lArrayAdapter = null;
        boolean lFirstDeviceIdSelected = false;
        // In the two modes with a known device id the list holds just the handler's selected
        // device id; otherwise it lists all device ids and the first becomes selected, e.g. ids
        // ["a","b"] select "a".
        if ((RemoteSignatureHandler.sharedInstance().mRemoteSignatureParams == RemoteSignatureHandler.RemoteSignatureParams.RemoteSignatureParamsUserIdAndDeviceId) || (RemoteSignatureHandler.sharedInstance().mRemoteSignatureParams == RemoteSignatureHandler.RemoteSignatureParams.RemoteSignatureParamsDeviceIdOnly))
        {
            lArrayAdapter = new ArrayAdapter(this, R.layout.remote_signature_deviceid_listlayout, android.R.id.text1, Collections.singletonList(RemoteSignatureHandler.sharedInstance().mSelectedDeviceId));
            lFirstDeviceIdSelected = true;
        }
        else
        {
            lArrayAdapter = new ArrayAdapter(this, R.layout.remote_signature_deviceid_listlayout, android.R.id.text1, RemoteSignatureHandler.sharedInstance().mDeviceIds);
            // A null or empty device id list leaves the selection as it was and selects nothing.
            if ((RemoteSignatureHandler.sharedInstance().mDeviceIds != null) && (RemoteSignatureHandler.sharedInstance().mDeviceIds.size() >= 1))
            {
                lFirstDeviceIdSelected = true;
                RemoteSignatureHandler.sharedInstance().mSelectedDeviceId = RemoteSignatureHandler.sharedInstance().mDeviceIds.get(0);
            }
        }

        // The new adapter replaces any earlier one, so repeated calls do not add duplicate rows.
        sListViewDeviceIds.setAdapter(lArrayAdapter);
        lArrayAdapter.notifyDataSetChanged();
        sListViewDeviceIds.invalidate();

        // select the first device id by default
        if (lFirstDeviceIdSelected)
        {
            // The button is enabled right away instead of waiting for the posted click below.
            setViewEnabled(sRequestOTPButton, true);

            // Posting defers the simulated click until the list has laid out its rows, so the
            // listener has visible rows to highlight.
            sListViewDeviceIds.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // getView with null convertView and parent builds a detached row only to pass
                    // to performItemClick. The listener then sets mSelectedDeviceId from
                    // the adapter's first item and highlights the real visible row.
                    View lView = sListViewDeviceIds.getAdapter().getView(0, null, null);
                    sListViewDeviceIds.performItemClick(lView, 0, sListViewDeviceIds.getItemIdAtPosition(0));
                }
            });
        }
    }

    private void hideKeyboard()
    {
        // Only a focused view supplies the window token the input method needs; with no focus
        // nothing is done.
        View field = getCurrentFocus();
        if (field != null)
        {
            InputMethodManager lInputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            lInputMethodManager.hideSoftInputFromWindow(field.getWindowToken(), 0);
        }
    }
}
