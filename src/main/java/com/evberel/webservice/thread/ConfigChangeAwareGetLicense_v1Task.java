/*
 * Requests a license from the web service on a background thread and delivers the result, or an
 * ErrorInfo, to the listener's handleGetLicense_v1Result. start stamps the start time and then
 * queues the task on the given executor. doInBackground checks the request parameters and web
 * service before calling, then records the outcome in mResult and returns it. onPostExecute passes
 * the returned value, while onPostFinished passes the stored one.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.GetLicense_v1Request;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

public class ConfigChangeAwareGetLicense_v1Task extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	/**
	 * Prefix for every log line from this task.
	 */
	private static final String TAG = ConfigChangeAwareGetLicense_v1Task.class.getSimpleName();

	private WebService mWebService = null;
	private AbstractWebServiceResult mResult = null;
	private GetLicense_v1Request mGetLicenseRequestParameters = null;

	public ConfigChangeAwareGetLicense_v1Task(ConfigChangeAwareAsyncTaskListener listener, WebService webservice,
			GetLicense_v1Request getLicenseRequestParameters)
	{
		super(listener);
		mWebService = webservice;
		mGetLicenseRequestParameters = getLicenseRequestParameters;
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
	{
		ConfigChangeAwareGetLicense_v1Task task = new ConfigChangeAwareGetLicense_v1Task(mListener, mWebService,
				mGetLicenseRequestParameters);
		cloneBaseMembers(task);
		// The clone also takes over any result already computed, so onPostFinished on the clone
		// can deliver it.
		task.mResult = this.mResult;
		return task;
	}

	@Override
	public WebService getWebService()
	{
		return mWebService;
	}

	@Override
	@SuppressLint("NewApi")
	public void start(Executor executor)
	{
		// Records the start time in the inherited field before the task is queued.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();

		executeOnExecutor(executor);
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params)
	{
		// Missing inputs become an ErrorInfo with the WebService_Generic_Error id instead of a
		// thrown exception; parameters are checked first, so if both are null the message names
		// the parameters.
		if (mGetLicenseRequestParameters == null)
		{
			mResult = new ErrorInfo("WebService_Generic_Error", "mGetLicenseRequestParameters is null!");
			return mResult;
		}

		if (mWebService == null)
		{
			mResult = new ErrorInfo("WebService_Generic_Error", "mWebService is null!");
			return mResult;
		}

		try
		{
			mResult = mWebService.GetLicense_v1(mGetLicenseRequestParameters);

		}
		catch (Exception e)
		{
			// Any Exception from the license call becomes an ErrorInfo tagged with this class's
			// simple name.
			mResult = new ErrorInfo(e, ConfigChangeAwareGetLicense_v1Task.class.getSimpleName());
		}

		return mResult;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result)
	{
		// With no listener attached, the result is logged with its task id and status and then
		// dropped.
		if (mListener == null)
		{
			SIGNificantLog.d(TAG + ", onPostExecute() for task " + mTaskID + " skipped -- no mListener, Status: " + getStatus());
			return;
		}

		SIGNificantLog.d(TAG + ", onPostExecute");
		mListener.handleGetLicense_v1Result(result);
	}

	@Override
	public void onPostFinished()
	{
		if (mListener == null)
		{
			SIGNificantLog.d(TAG + ", onPostFinished() for task " + mTaskID + " skipped -- no mListener, Status: " + getStatus());
			return;
		}

		SIGNificantLog.d(TAG + ", onPostExecute");
		// Delivers the stored mResult because this callback receives no argument.
		mListener.handleGetLicense_v1Result(mResult);
	}
}
