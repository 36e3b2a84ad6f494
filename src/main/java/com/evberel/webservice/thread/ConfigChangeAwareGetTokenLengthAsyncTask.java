/*
 * Fetches the token length from the web service in the background and hands the outcome, with the
 * retry count given at construction, to the listener. start records the start time and runs the
 * task on the given executor. doInBackground builds a GetTokenLengthTaskResult from the SOAP
 * reply, or an ErrorInfo from any exception, and keeps it in mResult. onPostExecute delivers the
 * returned value, and onPostFinished delivers the stored mResult again.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.online.SOPOnlineCommunication;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetTokenLengthTaskResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareGetTokenLengthAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{


	private WebService mWebService;
	/**
	 * Not used by the call itself; it is only passed through unchanged with each result to the
	 * listener.
	 */
	private int mRetryCount;
	/**
	 * Set by doInBackground, so it stays null until the background work ends and onPostFinished
	 * called before then passes null.
	 */
	private AbstractWebServiceResult mResult;

	public ConfigChangeAwareGetTokenLengthAsyncTask(final ConfigChangeAwareAsyncTaskListener listener, final WebService ws, int retryCount)
	{
		super(listener);
		this.mWebService = ws;
		mRetryCount = retryCount;
	}


	@Override
	public WebService getWebService()
	{
		return mWebService;
	}


	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
	{
		return null;
	}

	@SuppressLint("NewApi")
	public void start(final Executor executor)
	{
		// Start time in milliseconds since the epoch, stored in the inherited field before the
		// task is handed to the executor.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		this.executeOnExecutor(executor);
	}


	@Override
	protected AbstractWebServiceResult doInBackground(final Void... args)
	{
		SoapObject soap = null;
		try {

			// both server versions use the v1 call
			if( SOPOnlineCommunication.sharedInstance().mServerVersion == SOPOnlineCommunication.ServerVersion.V1 ){
				soap = mWebService.getTokenLength_V1();
			} else {
				soap = mWebService.getTokenLength_V1();
			}

			mResult = new GetTokenLengthTaskResult( soap );
		}
		catch (Exception e) {
			// Any exception, including one thrown while parsing the reply, becomes an ErrorInfo,
			// so the listener gets a non-null result rather than an exception.
			mResult = new ErrorInfo(e, ConfigChangeAwareGetTokenLengthAsyncTask.class.getSimpleName());
		} 


		return mResult;
	}

	@Override
	protected void onPostExecute(final AbstractWebServiceResult result)
	{
		// Without a listener the result is only logged and is not delivered.
		if (mListener == null)
		{
			SIGNificantLog.d("SignOnPhoneOnline","ConfigChangeAwareGetTokenLengthAsyncTask, onPostExecute() for task "+mTaskID+" skipped -- no mListener, Status: "+this.getStatus());
		}
		else
		{
			mListener.handleGetTokenLengthAsyncTaskResult( result, mRetryCount );
		}
	}

	public void onPostFinished()
	{
		if (mListener == null)
		{
			SIGNificantLog.d("SignOnPhoneOnline","ConfigChangeAwareGetTokenLengthAsyncTask, onPostFinished() for task "+mTaskID+" skipped -- no mListener, Status: "+this.getStatus());
		}
		else
		{
			mListener.handleGetTokenLengthAsyncTaskResult( mResult, mRetryCount );
		}

	}
}
