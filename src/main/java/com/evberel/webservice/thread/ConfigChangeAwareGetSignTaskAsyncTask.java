package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetSignTaskResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

/**
 * Fetches a sign task for a token. The server version held by the shared communication instance
 * decides between the V1 and V2 calls.
 */
public class ConfigChangeAwareGetSignTaskAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	private WebService mWebService;
	private int mRetryCount;
	private AbstractWebServiceResult mResult;
	private String mToken;
	private String mEmail;
	private String mClientIdentifier;
	private String mClientIp;
	private boolean mReturnDescription;
	private boolean mIsTokenValidRequest;

	/**
	 * AsyncTask to call the GetSignTask function at WorkstepController Web
	 * Service.
	 *
	 * @param listener
	 *        listener to call back with the result
	 * @param webService
	 *        WebService object to use
	 * @param retryCount
	 *        retry count
	 * @param token
	 *        token for which the SignTask should be fetched
	 * @param email
	 *        the email to identify the wallet to use for that sign task
	 * @param clientIdentifier
	 *        identification string to use
	 * @param returnDescription
	 *        whether the return sign task is a description or the sign task itself
	 */
	public ConfigChangeAwareGetSignTaskAsyncTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, int retryCount, String token, String email, String clientIdentifier, String clientIp, boolean returnDescription, boolean isTokenValidRequest)
	{
		super(listener);
		this.mWebService = webService;
		this.mRetryCount = retryCount;
		this.mToken = token;
		this.mEmail = email;
		this.mClientIdentifier = clientIdentifier;
		this.mClientIp = clientIp;
		this.mReturnDescription = returnDescription;
		this.mIsTokenValidRequest = isTokenValidRequest;
	}

	@Override
	public WebService getWebService() {
		return mWebService;
	}

	@SuppressLint("NewApi")
	@Override
	public void start(Executor executor)
	{
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		executeOnExecutor(executor, new Void[0]);
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params)
	{
		try
		{
			// The version is read from the shared instance at call time. Both calls take the same
			// arguments, so only the server endpoint differs.
			SoapObject soResp =
					SOPOnlineCommunication.sharedInstance().mServerVersion == SOPOnlineCommunication.ServerVersion.V1 ?
							mWebService.getSignTask_V1(mToken, mEmail, mClientIdentifier, mClientIp, mReturnDescription) :
							mWebService.getSignTask_V2(mToken, mEmail, mClientIdentifier, mClientIp, mReturnDescription);

			// The same server version and description flag are passed to the result so it parses
			// the response in the format that was requested.
			mResult = new GetSignTaskResult(SOPOnlineCommunication.sharedInstance().mServerVersion, soResp, mReturnDescription);
		}
		catch (Exception e)
		{
			// Any exception becomes an ErrorInfo tagged with this class name, so the listener
			// always receives a non-null result once background work ends.
			mResult = new ErrorInfo(e, ConfigChangeAwareGetSignTaskAsyncTask.class.getSimpleName());
		}
		return mResult;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result)
	{
		if(this.mListener == null)
		{
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetSignTask, onPostExecute() for task " + this.mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
		}
		else
		{
			// Retry count and both flags are handed back unchanged. This task never retries by
			// itself, so any retry decision lies with the listener.
			this.mListener.handleGetSignTaskAsyncTaskResult(result, this.mRetryCount, this.mReturnDescription, this.mIsTokenValidRequest);
		}
	}

	@Override
	public void onPostFinished()
	{
		if(this.mListener == null)
		{
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetSignTask, onPostFinished() for task " + this.mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
		}
		else
		{
			// Same callback as onPostExecute, but with the stored result. That result is null if
			// background work never ran.
			this.mListener.handleGetSignTaskAsyncTaskResult(this.mResult, this.mRetryCount, this.mReturnDescription, this.mIsTokenValidRequest);
		}
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
		return null;
	}
}
