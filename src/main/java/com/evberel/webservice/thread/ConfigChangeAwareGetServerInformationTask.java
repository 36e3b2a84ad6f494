/*
 * Requests general server information from the web service in the background. It reports a
 * GetServerInformationResult, or an ErrorInfo on any exception, to the listener's
 * handleGetServerInformationResult. The fields are protected, so subclasses share the web service
 * and the stored result that onPostFinished redelivers.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetServerInformationResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareGetServerInformationTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	protected WebService mWebService;
	protected AbstractWebServiceResult mResult;
	
	public ConfigChangeAwareGetServerInformationTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService)
	{
		super(listener);
		this.mWebService = webService;
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
		// The clone gets the same listener and web service, and cloneBaseMembers copies the
		// base-class state; mResult is not carried over, so the clone's onPostFinished passes null
		// until the clone itself has run.
		ConfigChangeAwareGetServerInformationTask clone = new ConfigChangeAwareGetServerInformationTask(this.mListener, this.mWebService);
		super.cloneBaseMembers(clone);
		return clone;
	}

	@Override
	public WebService getWebService() {
		return mWebService;
	}


	@SuppressLint("NewApi")
	@Override
	public void start(Executor executor)
	{
		// The start time is taken before the task is queued on the executor.
		this.mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		this.executeOnExecutor(executor, new Void[0]);
	}
	
	@Override
	protected AbstractWebServiceResult doInBackground(Void... params) 
	{
		try
		{
			SoapObject response = this.mWebService.getServerInformation_v1();
			mResult = new GetServerInformationResult(response);
		}
		catch (Exception e)
		{
			// Failures become an ErrorInfo carrying the exception and this class's simple name, so
			// the listener gets a result instead of an exception.
			mResult = new ErrorInfo(e, ConfigChangeAwareGetServerInformationTask.class.getSimpleName());
		}
		return mResult;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result)
	{
		// Skips delivery when no listener is attached, logging the task ID and status instead.
		if(this.mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareGetServerInformationTask, onPostExecute() for task " + this.mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
		}
		else
		{
			SIGNificantLog.d("ConfigChangeAwareGetServerInformationTask, onPostExecute");
			this.mListener.handleGetServerInformationResult(result);
		}
	}
	
	@Override
	public void onPostFinished() 
	{
		if(this.mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareGetServerInformationTask, onPostFinished() for task " + this.mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
		}
		else
		{
			SIGNificantLog.d("ConfigChangeAwareGetServerInformationTask, onPostExecute");
			// Hands over the stored result rather than a parameter; null before doInBackground
			// completes.
			this.mListener.handleGetServerInformationResult(this.mResult);
		}
	}
}
