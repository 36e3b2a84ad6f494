/*
 * Fetches profile information for a user and profile name from the web service on a background
 * thread and reports it to a listener. doInBackground stores either a GetProfileInformationResult
 * or, on any exception, an ErrorInfo in mResult. onPostExecute hands over the returned value, and
 * onPostFinished redelivers the stored one.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.ui.EnrollActivity;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetProfileInformationResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareGetProfileInformationTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	private String mBioUserId;
	private String mProfileName;
	private boolean mIsProfileDynamic;
	private WebService mWebService;
	/**
	 * Null until doInBackground has run; onPostFinished reads it from here.
	 */
	private AbstractWebServiceResult mResult;
	
	public ConfigChangeAwareGetProfileInformationTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, String bioUserId, String profileName, boolean getDynamicProfile)
	{
		super(listener);
		this.mWebService = webService;
		this.mBioUserId = bioUserId;
		this.mProfileName = profileName;
		this.mIsProfileDynamic = getDynamicProfile;
	}

	@Override
	public WebService getWebService() {
		return mWebService;
	}


	@SuppressLint("NewApi")
	@Override
	public void start(Executor executor)
	{
		// The start time is recorded before execution is queued, so it includes any wait on the
		// executor.
		this.mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		this.executeOnExecutor(executor, new Void[0]);
	}
	
	@Override
	protected AbstractWebServiceResult doInBackground(Void... params) 
	{
		try
		{
			SoapObject response = this.mWebService.profile_GetInfo_v3(this.mBioUserId, this.mProfileName, this.mIsProfileDynamic);
			mResult = new GetProfileInformationResult(response);
		} 
		catch (Exception e)
		{
			// Any exception, such as a network or parse failure, becomes an ErrorInfo tagged with
			// this class's simple name, so the listener gets a result object instead of an
			// exception.
			mResult = new ErrorInfo(e, ConfigChangeAwareGetProfileInformationTask.class.getSimpleName());
		}
		return mResult;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result)
	{
		// Without a listener the result is only logged.
		if(this.mListener == null)
		{
			SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "ConfigChangeAwareBioUserAddTask, onPostExecute() for task " + this.mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
		}
		else
		{
			SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "ConfigChangeAwareBioUserAddTask, onPostExecute");
			this.mListener.handleGetProfileInformationResult(result);
		}
	}
	
	@Override
	public void onPostFinished() 
	{
		if(this.mListener == null)
		{
			SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "ConfigChangeAwareBioUserAddTask, onPostFinished() for task " + this.mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
		}
		else
		{
			SIGNificantLog.d(EnrollActivity.DEBUG_TAG, "ConfigChangeAwareBioUserAddTask, onPostExecute");
			// Uses the stored result, so a call before doInBackground finishes passes null to the
			// listener.
			this.mListener.handleGetProfileInformationResult(this.mResult);
		}
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
		return null;
	}
}
