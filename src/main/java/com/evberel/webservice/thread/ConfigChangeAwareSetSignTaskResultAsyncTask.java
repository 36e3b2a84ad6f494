/*
 * Uploads a signing outcome to the web service in the background: the token, creation ticks,
 * encrypted signature data container XML, base64 signature image and its rectangle. It then
 * reports the result along with the retry count it was created with. doInBackground reads the
 * server version from the shared SOPOnlineCommunication instance. For V3 it calls
 * setSignTaskResult_V2, which also sends the additional signature information; for every other
 * version it calls setSignTaskResult_V1, which does not. Either SOAP reply is wrapped with that
 * version in a SetSignTaskResultResult, and any exception becomes an ErrorInfo. Both delivery
 * callbacks pass mRetryCount unchanged beside the result and only log when mListener is null.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.graphics.RectF;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.SetSignTaskResultResult;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareSetSignTaskResultAsyncTask
		extends
		ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {

    private String mToken;
    private long mCreationTicks;
    private String mEncryptedSignatureDataContainerXml;
    private String mBase64SignatureImage;
    /**
     * Sent with both protocol versions.
     */
    private RectF mSignatureRectangleInPixelsFromUpperLeft;
    /**
     * Sent only on the V3 path and ignored when the server reports any other version.
     */
    private AdditionalInformationConfigValues mAdditionalSignatureInformation;

	private WebService mWebService;
	/**
	 * Never read or changed by the task itself; it is only echoed to the listener with each
	 * result, so any counting of attempts happens outside this class.
	 */
	private int mRetryCount;
	private AbstractWebServiceResult mResult;

    public ConfigChangeAwareSetSignTaskResultAsyncTask(
            ConfigChangeAwareAsyncTaskListener listener,
            WebService webService,
            int retryCount,
            String token,
            long creationTicks,
            String encryptedSignatureDataContainerXml,
            String base64SignatureImage,
            RectF signatureRectangleInPixelsFromUpperLeft,
            AdditionalInformationConfigValues additionalSignatureInformation) {

        super(listener);
        this.mWebService = webService;
        this.mRetryCount = retryCount;
        this.mToken = token;
        this.mCreationTicks = creationTicks;
        this.mEncryptedSignatureDataContainerXml = encryptedSignatureDataContainerXml;
        this.mBase64SignatureImage = base64SignatureImage;
        this.mSignatureRectangleInPixelsFromUpperLeft = signatureRectangleInPixelsFromUpperLeft;
        this.mAdditionalSignatureInformation = additionalSignatureInformation;
    }

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {

		return null;
	}

	@Override
	public WebService getWebService() {
		return mWebService;
	}

	@SuppressLint("NewApi")
	@Override
	public void start(Executor executor) {

		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		this.executeOnExecutor(executor, new Void[] {});
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params) {

		try {
            // Starts null and is overwritten by whichever call runs; if that call throws, it is
            // never used.
            SoapObject ret = null;

            // Call WS depending on protocol version
            if (SOPOnlineCommunication.sharedInstance().mServerVersion
                    == SOPOnlineCommunication.ServerVersion.V3) {

                    // Example: with mServerVersion equal to V3 this branch runs and
                    // mAdditionalSignatureInformation is included; with any other value the else
                    // branch below runs without it.
                    ret = mWebService.setSignTaskResult_V2(
                            mToken,
                            mCreationTicks,
                            mEncryptedSignatureDataContainerXml,
                            mBase64SignatureImage,
                            mSignatureRectangleInPixelsFromUpperLeft,
                            mAdditionalSignatureInformation);
                    // The SOAP reply is paired with the server version, so SetSignTaskResultResult
                    // receives both.
                    mResult = new SetSignTaskResultResult(SOPOnlineCommunication.sharedInstance().mServerVersion, ret);

               } else {

                    // Same payload as the V3 call, minus the additional signature information.
                    ret =  mWebService.setSignTaskResult_V1(
                            mToken,
                            mCreationTicks,
                            mEncryptedSignatureDataContainerXml,
                            mBase64SignatureImage,
                            mSignatureRectangleInPixelsFromUpperLeft);
                    mResult = new SetSignTaskResultResult(SOPOnlineCommunication.sharedInstance().mServerVersion, ret);
               }
		} catch (Exception e) {
			mResult = new ErrorInfo(e, ConfigChangeAwareSetSignTaskResultAsyncTask.class.getSimpleName());
		}
		return mResult;
	}

	@Override
	protected void onPostExecute(final AbstractWebServiceResult result) {

		if (mListener == null) {
			SIGNificantLog
					.d("SignOnPhoneOnline",
							"ConfigChangeAwareGetSignTask, onPostExecute() for task "
									+ mTaskID
									+ " skipped -- no mListener, Status: "
									+ getStatus());
		} else {
			SIGNificantLog.d("SignOnPhoneOnline",
					"ConfigChangeAwareGetSignTask, onPostExecute");
			// Hands over the value returned by doInBackground together with the retry count fixed
			// at construction.
			mListener.handleSetSignTaskResultAsyncTaskResult(result, mRetryCount);
		}
	}

	@Override
	public void onPostFinished() {

		if (mListener == null) {
			SIGNificantLog
					.d("SignOnPhoneOnline",
							"ConfigChangeAwareGetSignTask, onPostFinished() for task "
									+ mTaskID
									+ " skipped -- no mListener, Status: "
									+ getStatus());
		} else {
			SIGNificantLog.d("SignOnPhoneOnline",
					"ConfigChangeAwareGetSignTask, onPostExecute");
			// Delivers the stored mResult, which is null if doInBackground has not run yet.
			mListener.handleSetSignTaskResultAsyncTaskResult(mResult, mRetryCount);
		}
	}

}
