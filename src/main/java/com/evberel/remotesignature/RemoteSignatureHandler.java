/*
 * Runs a remote signing flow in which a one-time code is sent to a device. A single shared
 * instance keeps all flow state in its fields: user and device ids, the code id, transaction data,
 * the expiry and the certificate names. initWithSignature must run first; it resets the state and
 * reads the ids from the signature parameters. The start methods then open the user, device and
 * sign screens and launch one web service task at a time. The matching handle methods take each
 * result, update the fields and move to the next screen. startSignCall ends the flow by drawing a
 * text-only signature image and passing it, with the code and server time, to SignHandler.
 */
package com.evberel.remotesignature;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.evberel.enums.WebServiceCall;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.ErrorHandler;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Draw;
import com.evberel.helper.IpAddressUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SignatureParams;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.webservice.PrepareSendTransactionCodeConfiguration;
import com.evberel.webservice.RequestInformationForSendTransactionCodeConfiguration;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetServerInformationResult;
import com.evberel.webservice.result.RequestInformationForSendTransactionCodeResult;
import com.evberel.webservice.result.SendTransactionCodeInformation;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetServerInformationTask;
import com.evberel.webservice.thread.ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTransactionCodeAsyncTask;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.Sig;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Singleton class, which handles the SMS signature.
 */
public class RemoteSignatureHandler
{
    //Shared instance
    private static RemoteSignatureHandler sSharedInstance;

    //Which remote signature params were provided
    public RemoteSignatureParams mRemoteSignatureParams;

    //Representation
    public IRemoteSignatureView mRemoteSignatureView;

    //User id
    public String mUserId;
    //OTP ID
    public String mOtpId;
    //DeviceIDs
    public List<String> mDeviceIds = new ArrayList<String>();
    /**
     * Device the code is sent to; it is set from the signature parameters in initWithSignature and
     * passed as the device id in startRequestOTPCall.
     */
    public String mSelectedDeviceId;
    //Hash algorithm
    public String mHashAlgorithm;
    //Transaction id
    public String mTransactionId;
    //Expiration datetime
    public Date mExpirationDateTime;
    //Expiration time in Seconds
    public int mExpirationTimeSecondsLeft;
    //Signing expired
    public boolean mHasSigningExpired;
    //Show signing time error
    public boolean mShowServerTimeError;
    //OTP
    public String mOtp;
    //Signature rectangle
    public SignatureRectangle mSignatureRectangle;

    //Workstep and task id
    private String mWorkstepId;
    /**
     * Starts as the signature rectangle's id and is replaced by the task id returned with the
     * send-transaction-code result, so later requests use the server's value.
     */
    private String mTaskId;

    //Demo mode
    private boolean mIsDemoMode;

    //Currently running webservice task
    private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> mAsyncWebServiceTask = null;

    //Should only the values be updated, not switch the activity
    private boolean mJustUpdateValues;

    //Is the sign call running
    private boolean mSignCallRunning;
    //Signing time used for the sign call
    private Date mSigningTimeSignCall;
    /**
     * UTC text form of mSigningTimeSignCall; it is drawn into the signature image, while the Date
     * itself is passed to the sign call.
     */
    private String mSigningTime;

    //For the signature image
    private String mCommonName;
    /**
     * Common name of the certificate issuer, drawn on the "issued by" row of the signature image.
     */
    private String mIssuer;

    /**
     * Records which of the two generic parameters were present; initWithSignature picks the value
     * and startTransactionCodeSigning uses it to skip the user-id screen whenever a user id is
     * known.
     */
    public enum RemoteSignatureParams
    {
        RemoteSignatureParamsUserIdAndDeviceId,
        RemoteSignatureParamsUserIdOnly,
        RemoteSignatureParamsDeviceIdOnly,
        RemoteSignatureParamsNoData
    }

    /**
     * Private constructor, needed to safely construct singleton.
     */
    private RemoteSignatureHandler()
    {

    }

    /**
     * This method returns a shared instance of this object.
     * @return the shared instance of this object.
     */
    public static RemoteSignatureHandler sharedInstance()
    {
        // Created lazily on the first call; later calls return the same object, so every screen
        // and callback shares one set of flow fields.
        if (sSharedInstance == null)
        {
            sSharedInstance = new RemoteSignatureHandler();
        }

        return sSharedInstance;
    }

    /**
     * Prepares a new signing process for the given signature rectangle.
     * Existing data from the previous sign process is removed.
     *
     * @param signatureRectangle SignatureRectangle in which the signature image should appear
     * @param sigKey A sigkey of current SignatureRectangle
     */
    public void initWithSignature(SignatureRectangle signatureRectangle, Sig sigKey)
    {
        //Signature rect
        this.mSignatureRectangle = signatureRectangle;

        // Requires a loaded workstep document; the workstep id is sent with every web service
        // request below.
        this.mWorkstepId = WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId();
        // Initial task id for the information and code requests until the server supplies its own.
        this.mTaskId = mSignatureRectangle.mId;

        //Update demoCertificate usage
        LicenseCombinationHandler.sharedInstance().updateIsServerLicensed(
                (WorkstepDocumentHandler.mWorkstepDocument.mClientLicenseInformation!=null)&&   //if we know our license info now and
                        !WorkstepDocumentHandler.mWorkstepDocument.mClientLicenseInformation.isDemoLicense() && //we have a real licens now and
                        !WorkstepDocumentHandler.mWorkstepDocument.mClientLicenseInformation.isLicensed()); //we are not licensed
        // The server-licensed flag above is true only when license info is known, is not a demo
        // license and is not licensed. The resulting demo flag is fixed for this signing run and
        // later decides whether createSignatureImageOfSize adds the demo marking.
        mIsDemoMode = LicenseCombinationHandler.sharedInstance().useDemoCertificate();

        //Representation
        mRemoteSignatureView = null;

        //User information and signing settings
        mUserId = null;
        mOtpId = null;
        mSelectedDeviceId = null;
        // A fresh list, so device ids from an earlier signing run don't carry over.
        mDeviceIds = new ArrayList<>();

        //Signing can't have expired yet
        mHasSigningExpired = false;
        // Cleared so that signingExpired may switch screens again once the new code has expired.
        mSignCallRunning = false;

        //Expiration date time
        mExpirationDateTime = null;

        //Hash algorithm
        mHashAlgorithm = null;

        //Transaction id
        mTransactionId = null;

        // Stays 0 until setServerTime derives it from the server time and the expiry.
        mExpirationTimeSecondsLeft = 0;

        //Webservice task
        mAsyncWebServiceTask = null;

        // By default an information result opens the device screen rather than only refreshing
        // values.
        mJustUpdateValues = false;


        //Reset sign data
        mSigningTimeSignCall = null;
        mSigningTime = null;
        mCommonName = null;
        mIssuer = null;

        //Reset otp
        mOtp = null;
        // This flag is set only in the failure path of handleGetServerInformationResult.
        mShowServerTimeError = false;

        // A null return is treated as an absent parameter in the case choice below.
        String userId = SignatureParams.getGenericParamValue(sigKey.mParamsBundle, "trRsNamUserId");
        String deviceId = SignatureParams.getGenericParamValue(sigKey.mParamsBundle, "trRsNamRemoteDeviceId");

        // Example: both parameters present gives UserIdAndDeviceId, with the one device id
        // selected and also the only entry in the device list; the user-id-only case leaves the
        // list empty.
        if (userId != null && deviceId != null)
        {
            mRemoteSignatureParams = RemoteSignatureParams.RemoteSignatureParamsUserIdAndDeviceId;
            mUserId = userId;
            mSelectedDeviceId = deviceId;
            mDeviceIds.add(deviceId);
        }
        else if (userId != null)
        {
            mRemoteSignatureParams = RemoteSignatureParams.RemoteSignatureParamsUserIdOnly;
            mUserId = userId;
        }
        else if (deviceId != null)
        {
            mRemoteSignatureParams = RemoteSignatureParams.RemoteSignatureParamsDeviceIdOnly;
            mSelectedDeviceId = deviceId;
            mDeviceIds.add(deviceId);
        }
        else
        {
            // Neither id is known, so startTransactionCodeSigning opens the user-id screen.
            mRemoteSignatureParams = RemoteSignatureParams.RemoteSignatureParamsNoData;
        }
    }

    /**
     * This method shows a small dialog, in which user can enter a user id, if not provided over params or jumps to second dialog, in which user can choose the correct device.
     */
    public void startTransactionCodeSigning()
    {
        //if we have userId
        if(mRemoteSignatureParams == RemoteSignatureParams.RemoteSignatureParamsUserIdAndDeviceId || mRemoteSignatureParams == RemoteSignatureParams.RemoteSignatureParamsUserIdOnly)
        {
            // RemoteSignatureDeviceActivity ("choose device")
            openDeviceActivity();
        }
        else
        {
            //RemoteSignatureUserActivity ("choose user id")
            openUserActivity();
        }
    }

    /**
     * Handles the outcome of the sign call.
     *
     * @param success True if signature call was successfully, false if not
     */
    public void handleSigningCall(boolean success)
    {
        // Cleared before either branch so that a later expiry can switch screens again.
        mSignCallRunning = false;

        // if the sign call was performed succesfully
        if (success)
        {
            // Dialogs are pointed at the document image because the current dialog activity is
            // finished on the next line.
            DialogHandler.getInstance().setFragmentManager(AppContext.getDocumentImage());
            // finish all other activities
            AppContext.mCurrentDialogActivity.finish();

            // a very simple way to wait until the activity has been finished
            Thread mThread = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // A fixed 100 ms pause before touching the document view, giving the
                        // finishing dialog time to close; it waits no longer than that.
                        Thread.sleep(100);
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    // Set click listener again on DocumentView.
                    // Needs to be on UiThread, because we refer to an UI object
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Re-enables taps on the document view before auto stepping may move
                            // to the next field.
                            AppMembers.sDocumentView.setClickable(true);

                            // check if we must continue in auto step mode
                            AutoSteppingHandler.autoStepNext();
                        }
                    });
                }
            });

            // Runs in the background, so handleSigningCall returns at once while the UI work is
            // posted later.
            mThread.start();

        }
        else
        {
            // On failure after expiry, the user goes back to the device screen to ask for a new
            // code; otherwise only the sign screen's busy state is cleared, and only if that
            // screen is current.
            if(mHasSigningExpired)
            {
                openDeviceActivity();
            }
            else if(AppContext.mCurrentDialogActivity instanceof RemoteSignatureSignActivity)
            {
                mRemoteSignatureView.onWebserviceNotRunningRepresentation();
            }
        }
    }

    /**
     * This method saves the given device password to the preferences.
     *
     * @param devicePassword Device password entered by the user
     */
    public void saveDevicePassword(String devicePassword)
    {
        // commit() writes at once and blocks, so getDevicePassword sees the value immediately
        // afterwards.
        AppContext.mPreferences.edit().putString(AppContext.mResources.getString(R.string.pref_key_remote_signature_device_password), devicePassword).commit();
    }

    /**
     * This method gets the saved device password.
     *
     * @return the device password as saved, or "" if not set yet.
     */
    public String getDevicePassword()
    {
        // The default is an empty string, and startSignCall passes this value to the sign handler
        // unchanged.
        return AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_remote_signature_device_password), "");
    }


    /**
     * Opens the user-id screen from the current dialog, or from the main activity when no dialog
     * is open. No-history keeps it out of the back stack, and unlike the other two open methods it
     * leaves the launching activity running.
     */
    private void openUserActivity()
    {
        final Activity curActivity = AppContext.mCurrentDialogActivity != null
                ? AppContext.mCurrentDialogActivity
                : AppContext.mCurrentActivity;

        curActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent remoteSignatureNoUserIdIntent = new Intent(curActivity, RemoteSignatureUserActivity.class);
                remoteSignatureNoUserIdIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                curActivity.startActivity(remoteSignatureNoUserIdIntent);
            }
        });
    }

    /**
     * Opens the device screen on the UI thread so it can be called from web service callbacks.
     */
    private void openDeviceActivity()
    {
        final Activity curActivity = AppContext.mCurrentDialogActivity != null
                ? AppContext.mCurrentDialogActivity
                : AppContext.mCurrentActivity;

        curActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent remoteSignatureDevice = new Intent(curActivity, RemoteSignatureDeviceActivity.class);
                remoteSignatureDevice.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                curActivity.startActivity(remoteSignatureDevice);

                // A dialog activity that launched the screen is finished so screens replace each
                // other, but the document image below them stays alive.
                if(!(curActivity instanceof DocumentImage))
                {
                    curActivity.finish();
                }
            }
        });
    }

    /**
     * Same launch pattern as openDeviceActivity, for the screen where the code is entered and the
     * sign call starts.
     */
    private void openSignActivity()
    {
        final Activity curActivity = AppContext.mCurrentDialogActivity != null
                ? AppContext.mCurrentDialogActivity
                : AppContext.mCurrentActivity;

        curActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent remoteSignatureSign = new Intent(curActivity, RemoteSignatureSignActivity.class);
                remoteSignatureSign.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                curActivity.startActivity(remoteSignatureSign);
                if(!(curActivity instanceof DocumentImage))
                {
                    curActivity.finish();
                }
            }
        });
    }

    /**
     * Asks the server for its time. Unlike the other start methods it does not check for a running
     * task; it just replaces the stored task reference.
     */
    public void getServerTime()
    {
        WebService webService = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
        ConfigChangeAwareGetServerInformationTask getServerInformationTask = new ConfigChangeAwareGetServerInformationTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler, webService);
        mAsyncWebServiceTask = getServerInformationTask;
        // The call type is recorded on the task before it executes.
        getServerInformationTask.mLastWebServiceCall = WebServiceCall.GetServerInformation_v1;
        getServerInformationTask.execute();
    }

    /**
     * Stores the server time for the sign call and derives the seconds left until expiry. Example:
     * expiry 300 s after date with isUTC true gives 300. With isUTC false and getTimezoneOffset()
     * returning -60 (minutes, local ahead of UTC), 300 - (-3600) gives 3900. Requires
     * mExpirationDateTime and mRemoteSignatureView to be set.
     */
    public void setServerTime(Date date, boolean isUTC)
    {
        //If isUTC == false the timezone offset of the date is taken into account
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);
        // The text shows year-month-day and hours:minutes:seconds in UTC, followed by a literal "
        // UTC".
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mSigningTimeSignCall = date;
        mSigningTime = simpleDateFormat.format(date);
        mExpirationTimeSecondsLeft = (int) ((mExpirationDateTime.getTime() - date.getTime()) / 1000 - (isUTC ? 0 : date.getTimezoneOffset() * 60));
        // The view is told to show the new seconds-left and signing-time values.
        mRemoteSignatureView.onUpdateValues();
    }

    /**
     * Handle the result of the get server information call
     * @param result
     */
    public void handleGetServerInformationResult(AbstractWebServiceResult result)
    {
        SIGNificantLog.d("handleGetServerInformationResult called");
        try
        {
            // Only a GetServerInformationResult is parsed; null or any other result type falls
            // through to the error path below.
            if (result != null && result instanceof GetServerInformationResult)
            {
                GetServerInformationResult r = (GetServerInformationResult) result;
                SimpleDateFormat df;
                // API 24 and later use the display-category default locale; older versions use the
                // plain default locale.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault(Locale.Category.DISPLAY));
                }
                else
                {
                    df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                }
                // The server string is read as UTC, so setServerTime is called with isUTC true and
                // no offset correction.
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = df.parse(r.getServerTimeUtc());
                setServerTime(date, true);
                mAsyncWebServiceTask = null;

                // Returning here skips the error path, leaving mShowServerTimeError false.
                return;
            }
        }
        catch (Exception e)
        {
            // A parse failure or other exception only prints a stack trace and then goes to the
            // error path.
            e.printStackTrace();
        }

		/* If server time can't be gotten,
		 * the device activity is opened with an error.
		 */
        SIGNificantLog.d("handleGetServerInformationResult: Cannot get server time");
        // The task reference is cleared on failure too, so the guard in the other start methods
        // lets new calls through.
        mAsyncWebServiceTask = null;
        // The flag is set and the device screen opened only when the device screen is not already
        // the current dialog.
        if (!(AppContext.mCurrentDialogActivity instanceof RemoteSignatureDeviceActivity))
        {
            mShowServerTimeError = true;
            openDeviceActivity();
        }
    }

    /**
     * Public method for handle when signing expires.
     */
    public void signingExpired()
    {
        // Expiry is always recorded. The screen switches only when no sign call is in flight and
        // the sign screen is current; during a sign call, handleSigningCall checks the flag when
        // the call fails.
        mHasSigningExpired = true;
        if(!mSignCallRunning && AppContext.mCurrentDialogActivity instanceof RemoteSignatureSignActivity)
        {
            openDeviceActivity();
        }
    }

    public void startRequestInformationCall(boolean justUpdateValues)
    {
        // The flag is stored before the busy check, so even a refused call changes how the next
        // information result is handled.
        mJustUpdateValues = justUpdateValues;

        // Allows one web service task at a time; a null or finished task lets the new call start.
        if(mAsyncWebServiceTask != null && mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            SIGNificantLog.e("startRequestInformationCall: Webservice is still running", null);
            return;
        }

        SIGNificantLog.d("startRequestInformationCall called");
        // The view shows its busy state until a result handler clears it.
        mRemoteSignatureView.onWebserviceRunningRepresentation();

        // The configuration carries the current task id and the user id, which may be null in the
        // device-only case.
        RequestInformationForSendTransactionCodeConfiguration requestInformationForSendTransactionCodeConfiguration = new RequestInformationForSendTransactionCodeConfiguration(mTaskId);
        requestInformationForSendTransactionCodeConfiguration.setUserId(mUserId);

        WebService webService = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
        ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask requestInformationTask = new ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler, webService,
                mWorkstepId,
                requestInformationForSendTransactionCodeConfiguration.toJdomElement(),
                new TransactionInformation(WorkstepDocumentHandler.mWorkstepDocument).toXMLString());
        // Stored so cancelClicked and the busy guards can reach the running task.
        mAsyncWebServiceTask = requestInformationTask;
        requestInformationTask.mLastWebServiceCall = WebServiceCall.RequestInformationForSendTransactionCode_v1;
        requestInformationTask.execute();
    }

    /***
     * Handles the result of the request information for send transaction code call
     * @param result - result from the request information for send transaction code call
     */
    public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(AbstractWebServiceResult result)
    {
        SIGNificantLog.d("handleRequestInformationForSendTransactionCodeAsyncTaskResult");
        try
        {
            if(result != null)
            {
                // request data for sending otp was successfully retrieved
                if (result instanceof RequestInformationForSendTransactionCodeResult)
                {
                    // The busy state is cleared before the result is checked, so it is cleared for
                    // errors too.
                    mRemoteSignatureView.onWebserviceNotRunningRepresentation();
                    RequestInformationForSendTransactionCodeResult r = (RequestInformationForSendTransactionCodeResult) result;
                    // A server error carried inside the result is shown by the view, and the code
                    // id and device list stay unchanged.
                    if (r.getErrorInfo() != null)
                    {
                        // error has occurred
                        mRemoteSignatureView.showErrorMessage(r.getErrorInfo(), WorkstepDocumentHandler.mWorkstepDocument, WebServiceCall.RequestInformationForSendTransactionCode_v1);
                    }
                    else
                    {
                        // The code id and device list come from the server; the list is replaced
                        // as a whole, dropping any device added from the parameters.
                        mOtpId = r.getSMS();
                        mDeviceIds = r.getDeviceIds();
                        // A refresh only updates the open screen; otherwise the device screen is
                        // opened for the user to choose.
                        if(mJustUpdateValues)
                        {
                            mRemoteSignatureView.onUpdateValues();
                        }
                        else
                        {
                            openDeviceActivity();
                        }
                    }
                }
                else
                {
                    // Error results are shown through an ErrorHandler on the current dialog
                    // activity, which is cast to FragmentActivity. Nothing is shown when no dialog
                    // is open.
                    if (result instanceof ErrorInfo)
                    {
                        if (AppContext.mCurrentDialogActivity != null)
                        {
                            DialogHandler.getInstance().setFragmentManager((FragmentActivity) AppContext.mCurrentDialogActivity);
                            ErrorHandler errorHandler = new ErrorHandler((FragmentActivity) AppContext.mCurrentDialogActivity);
                            errorHandler.handleError((ErrorInfo) result);
                        }
                    } else
                    {
                        SIGNificantLog.e("Significant", "Unknown result form server", null);
                    }
                    // The busy state is cleared for error and unknown results alike.
                    mRemoteSignatureView.onWebserviceNotRunningRepresentation();
                }
            }
        }
        catch(Exception e)
        {
            // Exceptions are only logged here; unlike the send-code handler, this one leaves the
            // view's busy state unchanged.
            SIGNificantLog.w("Unknown error occurred: " + e);
        }

        // Reached on every path, so the next start call passes the busy guard.
        mAsyncWebServiceTask = null;
    }

    /**
     * Requests an OTP to be sent to the selected device.
     * After the OTP has been sent, we continue to RemoteSignatureSignActivity
     */
    public void startRequestOTPCall()
    {
        // Same one-task-at-a-time guard as startRequestInformationCall.
        if(mAsyncWebServiceTask != null && mAsyncWebServiceTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            SIGNificantLog.e("startRequestOTPCall: Webservice is still running", null);
            return;
        }

        SIGNificantLog.d("startRequestOTPCall called");
        // The view shows its busy state until
        // handleSendTransactionCodeRemoteSignatureAsyncTaskResult clears it.
        mRemoteSignatureView.onWebserviceRunningRepresentation();

        // create the configuration XMLElement
        PrepareSendTransactionCodeConfiguration prepareSendTransactionCodeConfiguration = new PrepareSendTransactionCodeConfiguration(mTaskId);
        prepareSendTransactionCodeConfiguration.setUserId(mUserId);
        prepareSendTransactionCodeConfiguration.setDeviceId(mSelectedDeviceId);
        prepareSendTransactionCodeConfiguration.setOtpId(mOtpId);
        // User, selected device and code id come from the earlier steps; the device type is always
        // "SMS".
        prepareSendTransactionCodeConfiguration.setOtpDeviceType("SMS");

        WebService webService = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
        ConfigChangeAwareTransactionCodeAsyncTask transactionCodeTask = new ConfigChangeAwareTransactionCodeAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler, webService,
                mWorkstepId,
                prepareSendTransactionCodeConfiguration.toJdomElement(),
                new TransactionInformation(WorkstepDocumentHandler.mWorkstepDocument).toXMLString(),
                SignatureParams.getTransactionModeType(mSignatureRectangle.mParamsBundle));
        mAsyncWebServiceTask = transactionCodeTask;
        // The call type is recorded on the task before it executes.
        transactionCodeTask.mLastWebServiceCall = WebServiceCall.SendTransactionCode_v2;
        transactionCodeTask.execute();
    }

    /***
     * Handles the result of the send transaction code call
     * @param result - result from the send transaction code call
     */
    public void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(AbstractWebServiceResult result)
    {
        SIGNificantLog.d("handleSendTransactionCodeRemoteSignatureAsyncTaskResult");
        try
        {
            if(result != null)
            {
                // check if a communication error has occurred
                if(result instanceof SendTransactionCodeInformation)
                {
                    // The busy state is cleared first, for both the success and the error branch.
                    mRemoteSignatureView.onWebserviceNotRunningRepresentation();
                    SendTransactionCodeInformation r = (SendTransactionCodeInformation) result;
                    if(r.getErrorInfo() != null)
                    {
                        // error has occurred
                        mRemoteSignatureView.showErrorMessage(r.getErrorInfo(), WorkstepDocumentHandler.mWorkstepDocument, WebServiceCall.SendTransactionCode_v2);
                    }
                    else
                    {
                        // OTP has successfully been sent
                        //Get values from response
                        mHashAlgorithm = r.getHashAlgorithm();
                        // setServerTime uses this expiry to compute the seconds left.
                        mExpirationDateTime = r.getExpirationDateTime();
                        // From here on the server's task id replaces the rectangle id for later
                        // requests.
                        mTaskId = r.getTaskId();
                        mTransactionId = r.getTransactionId();
                        // The certificate names are parsed before the sign screen opens, so they
                        // are in place when the signature image is drawn.
                        setCertificateDetails(r.getBase64EncodedCertificate());
                        openSignActivity();
                    }
                }
                else
                {
                    if(result instanceof ErrorInfo)
                    {
                        if(AppContext.mCurrentDialogActivity != null)
                        {
                            DialogHandler.getInstance().setFragmentManager((FragmentActivity) AppContext.mCurrentDialogActivity);
                            ErrorHandler errorHandler = new ErrorHandler((FragmentActivity) AppContext.mCurrentDialogActivity);
                            errorHandler.handleError((ErrorInfo) result);
                        }
                    }
                    else
                    {
                        SIGNificantLog.e("Significant", "Unknown result form server", null);
                    }
                    // The busy state is cleared for error and unknown results alike.
                    mRemoteSignatureView.onWebserviceNotRunningRepresentation();
                }
            }
        }
        catch(Exception e)
        {
            SIGNificantLog.w("Unknown error occurred: " + e);
            // The view is null-checked here because an exception can occur before the view was
            // used.
            if(mRemoteSignatureView != null)
            {
                mRemoteSignatureView.onWebserviceNotRunningRepresentation();
            }
        }

        // Reached on every path, so the next start call passes the busy guard.
        mAsyncWebServiceTask = null;
    }

    /**
     * Decodes the Base64 DER certificate and takes the first CN value of the subject and of the
     * issuer. Only CertificateException is caught here; a name with no CN throws an index
     * exception to the caller's catch, which logs it and does not open the sign screen.
     */
    private void setCertificateDetails(String base64EncodedCertificate)
    {
        try
        {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            byte[] encodedCertificate = Base64.decode(base64EncodedCertificate, Base64.DEFAULT);
            X509Certificate certificate =  (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encodedCertificate));
            X500Name subject = new JcaX509CertificateHolder(certificate).getSubject();

            // Only the first value of the first CN entry is used; extra CN entries are ignored.
            mCommonName = IETFUtils.valueToString(subject.getRDNs(BCStyle.CN)[0].getFirst().getValue());
            mIssuer = IETFUtils.valueToString(new JcaX509CertificateHolder(certificate).getIssuer().getRDNs(BCStyle.CN)[0].getFirst().getValue());
        }
        catch (CertificateException e)
        {
            e.printStackTrace();
        }
    }

    public void startSignCall()
    {
        // Set before the call so that signingExpired does not switch screens while signing runs;
        // handleSigningCall clears it.
        mSignCallRunning = true;
        // The image is drawn at three times the rectangle's screen size and sent together with the
        // saved device password, the entered code, the server signing time and the transaction id.
        SignHandler.handleTransactionCodeRemoteSignatureSignButtonClick(createSignatureImage(0, 0, false), getDevicePassword(), mOtp, mSigningTimeSignCall, mTransactionId, WorkstepDocumentHandler.mWorkstepDocument);
    }

    public void cancelClicked()
    {
        // Cancels with interruption allowed and drops the reference, so the busy guards let the
        // next call start.
        if(mAsyncWebServiceTask != null)
        {
            mAsyncWebServiceTask.cancel(true);
            mAsyncWebServiceTask = null;
        }
    }

    /**
     * With fullSize the given size is used as is; otherwise the arguments are ignored and the
     * rectangle's screen size is used, then tripled.
     */
    public Bitmap createSignatureImage(int width, int height, boolean fullSize)
    {
        if(fullSize)
        {
            return createSignatureImageOfSize(width, height, true);
        }
        else
        {
            return createSignatureImageOfSize((int) mSignatureRectangle.getScreenRect().width(), (int) mSignatureRectangle.getScreenRect().height(), false);
        }
    }

    private Bitmap createSignatureImageOfSize(int width, int height, boolean fullSize)
    {
        if(!fullSize)
        {
            // Example: a 200x60 rectangle gives a 600x180 bitmap.
            width *= 3;
            height *= 3;
        }

	    Bitmap bitmap = null;
        Canvas bitmapCanvas = new Canvas();	// canvas for initiated Bitmap

        // Set Paint parameter.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setColor(Color.BLACK);

        try
        {
            // Uses the shared bitmap config. On out-of-memory, dialog 2 is shown on the current
            // dialog activity, if any, and null is returned.
            bitmap = Bitmap.createBitmap(width, height, Bitmaps.sBitmapOpts.inPreferredConfig);
            bitmap.eraseColor(Color.WHITE); //Background of final bitmap
            bitmapCanvas.setBitmap(bitmap);

        } catch (OutOfMemoryError e)
        {
        	if (AppContext.mCurrentDialogActivity != null)
        	{
        		AppContext.mCurrentDialogActivity.showDialog(2);
        	}
            return null;
        }

        // Full-size images get a smaller side margin and wider line spacing than tripled images.
        int textMargin = (fullSize ? 7 : 9);
        int textMarginTop = (fullSize ? 10 : 9);
        int lineSpacing = (fullSize ? 7 : 6);

        // Example: width 600 with margin 9 leaves 582 for text.
        int availableSpaceWidth = width - (textMargin * 2);

        String signedBy = AppContext.mResources.getString(R.string.RemoteSignatureViewSignedBy);
        String issuedBy = AppContext.mResources.getString(R.string.RemoteSignatureViewIssuedBy);
        String signingTime = AppContext.mResources.getString(R.string.RemoteSignatureViewSigningTimeInfo);
        String ip = AppContext.mResources.getString(R.string.RemoteSignatureViewIPAdressInfo);

        String commonName = mCommonName;
        String issuer = mIssuer;
        String signingTimeString = mSigningTime;

        // The device IP is read at drawing time, not when the code was requested.
        String ipAdressString = IpAddressUtils.getDeviceIPAddress();

        bitmapCanvas.save();
        // The size grows by 1 from 1 until any limit is reached: "signed by" label plus name reach
        // 40% of the available width, "issued by" plus issuer reach 60%, or four lines plus three
        // gaps plus both margins reach the height. Example: height 180, spacing 6, margin 9: 4h +
        // 18 + 18 >= 180 stops at a line height of 36.
        int fontSizeRange = 1; //Font size delta between test size and real size
        boolean isRealFontFound = false;

        Rect boundsSignedBy = new Rect();
        Rect boundsCommonName = new Rect();
        Rect boundsIssuedBy = new Rect();
        Rect boundsIssuer = new Rect();

        while(!isRealFontFound) //Define approximate font size which still fits into the bitmap
        {
            //Prepare temporarily paint
            paint.setTextSize(fontSizeRange);
            paint.getTextBounds(signedBy, 0, signedBy.length(), boundsSignedBy);
            paint.getTextBounds(commonName, 0, commonName.length(), boundsCommonName);
            paint.getTextBounds(issuedBy, 0, issuedBy.length(), boundsIssuedBy);
            paint.getTextBounds(issuer, 0, issuer.length(), boundsIssuer);

            if (boundsSignedBy.width() + boundsCommonName.width() >= availableSpaceWidth * 0.4f ||
                    boundsIssuedBy.width() + boundsIssuer.width() >= availableSpaceWidth * 0.6 ||
                    boundsSignedBy.height() * 4 + lineSpacing * 3 + textMargin * 2 >= height)
            {
                isRealFontFound = true;
            }
            else
            {
                fontSizeRange++;
            }
        }

        // The loop stops at the first size that reaches a limit, so one step back is taken; size 1
        // is kept even if it already reaches one.
        float detectedFontSize = fontSizeRange == 1 ? fontSizeRange : fontSizeRange - 1;
        SIGNificantLog.d("Detected Fontsize for remote signature: " + detectedFontSize);

        paint.setTextSize(detectedFontSize);

        Rect boundsFinal = new Rect();
        paint.getTextBounds(signedBy, 0, signedBy.length(), boundsFinal);
        // Every row uses the height of the "signed by" label as its line height.
        int lineHeight = boundsFinal.height();

        //Draw the results
        float firstColumnX = textMargin;
        // The value column starts 40% of the available width past the margin, truncated. Example:
        // 582 * 0.4 = 232.8, plus 9 gives 241.
        float secondColumnX = (int) (availableSpaceWidth*0.4f + firstColumnX);

        //Signed by
        float currentHeight = textMarginTop + lineHeight;
        // Row n has its baseline at textMarginTop + n * lineHeight + (n - 1) * lineSpacing; this
        // is row 1.
        bitmapCanvas.drawText(signedBy, firstColumnX, currentHeight, paint);
        bitmapCanvas.drawText(commonName, secondColumnX, currentHeight, paint);

        //Issued By
        currentHeight = textMarginTop + lineHeight*2 + lineSpacing;
        // Row 2, one line height and one spacing below row 1.
        bitmapCanvas.drawText(issuedBy, firstColumnX, currentHeight, paint);
        bitmapCanvas.drawText(issuer, secondColumnX, currentHeight, paint);

        //Signing time
        currentHeight = textMarginTop + lineHeight*3 + lineSpacing*2;
        // Row 3 shows the server signing time set by setServerTime.
        bitmapCanvas.drawText(signingTime, firstColumnX, currentHeight, paint);
        bitmapCanvas.drawText(signingTimeString, secondColumnX, currentHeight, paint);

        //IP address
        currentHeight = textMarginTop + lineHeight*4 + lineSpacing*3;
        // Row 4; its bottom lines up with the four-line height limit checked in the loop.
        bitmapCanvas.drawText(ip, firstColumnX, currentHeight, paint);
        bitmapCanvas.drawText(ipAdressString, secondColumnX, currentHeight, paint);

        // The demo marking, when enabled, is drawn over the finished text.
        Draw.generateDemoUsageForSignature(mIsDemoMode, bitmap, paint, bitmapCanvas);

        // Pairs with the save() before the font-size search.
        bitmapCanvas.restore();

        return bitmap;
    }
}
