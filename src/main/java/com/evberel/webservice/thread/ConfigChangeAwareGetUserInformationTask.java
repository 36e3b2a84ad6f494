/*
 * Looks up information on one bio user through the web service in the background and passes the
 * outcome to the listener's user-information handler. doInBackground sends the stored bio user id,
 * wraps the SOAP reply in a GetUserInformationResult, or wraps any exception in an ErrorInfo, and
 * keeps the outcome in mResult. onPostExecute forwards the returned value. onPostFinished forwards
 * mResult again and passes null if the background work has not finished.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetUserInformationResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareGetUserInformationTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	private WebService mWebService;
	/**
	 * Sent unchanged as the only argument of the lookup; no check for null or empty is made here.
	 */
	private String mBioUserId;
	private AbstractWebServiceResult mResult;

	public ConfigChangeAwareGetUserInformationTask(final ConfigChangeAwareAsyncTaskListener listener, final WebService ws, final String bioUserId)
	{
		super(listener);
		this.mWebService = ws;
		this.mBioUserId = bioUserId;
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
		// The start time is recorded before the task is handed to the executor, so it is set even
		// if the task has not yet run.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		this.executeOnExecutor(executor);
	}


	@Override
	protected AbstractWebServiceResult doInBackground(final Void... args)
	{
		SoapObject soap = null;
		try
		{
			soap = mWebService.user_GetInfo_v1(mBioUserId);
			mResult = new GetUserInformationResult(soap);
		}
		catch (Exception e)
		{
			mResult = new ErrorInfo(e, ConfigChangeAwareEnrollmentTask.class.getSimpleName());
		}


		return this.mResult;
	}

	@Override
	protected void onPostExecute(final AbstractWebServiceResult result)
	{
		// Without a listener the result is only logged, but it stays in mResult for a later
		// onPostFinished.
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute() for task "+mTaskID+" skipped -- no mListener, Status: "+this.getStatus());
		}
		else
		{
			SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute");
			mListener.handleGetUserInformationResult(result);
		}
	}

	public void onPostFinished()
	{
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostFinished() for task "+mTaskID+" skipped -- no mListener, Status: "+this.getStatus());
		}
		else
		{
			SIGNificantLog.d("ConfigChangeAwareBioUserAddTask, onPostExecute");
			mListener.handleGetUserInformationResult(mResult);
		}
	}
}
