/*
 * Asks the web service for its server configuration on a background thread. It passes either a
 * GetServerConfigInfoResult or an ErrorInfo to the listener's handleGetServerConfigInfoResult. The
 * result is kept in mResult so onPostFinished can deliver it again after execution.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetServerConfigInfoResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareGetServerConfigInfoTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	private WebService mWebService;
	/**
	 * Set only by doInBackground; null before the call finishes.
	 */
	private AbstractWebServiceResult mResult;

	public ConfigChangeAwareGetServerConfigInfoTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService)
	{
		super(listener);
		this.mWebService = webService;
	}

	@Override
	public WebService getWebService() {
		return mWebService;
	}


	@SuppressLint("NewApi")
	@Override
	public void start(Executor executor)
	{
		// Recorded before queuing, so the time includes any wait on the executor.
		this.mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		this.executeOnExecutor(executor, new Void[0]);
	}
	
	@Override
	protected AbstractWebServiceResult doInBackground(Void... params) 
	{
		try
		{
			SoapObject response = this.mWebService.getServerConfigInfo();
			mResult = new GetServerConfigInfoResult(response);
		} 
		catch (Exception e)
		{
			// Every exception is turned into an ErrorInfo named after this class, so the task
			// yields a result object instead of failing.
			mResult = new ErrorInfo(e, ConfigChangeAwareGetServerConfigInfoTask.class.getSimpleName());
		}
		return mResult;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result)
	{
		// When no listener is attached the result is logged and discarded.
		if(this.mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareGetServerConfigInfoTask, onPostExecute() for task " + this.mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
		}
		else
		{
			SIGNificantLog.d("ConfigChangeAwareGetServerConfigInfoTask, onPostExecute");
			this.mListener.handleGetServerConfigInfoResult(result);
		}
	}
	
	@Override
	public void onPostFinished() 
	{
		if(this.mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareGetServerConfigInfoTask, onPostFinished() for task " + this.mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
		}
		else
		{
			SIGNificantLog.d("ConfigChangeAwareGetServerConfigInfoTask, onPostExecute");
			// Redelivers the stored result; null if the background work has not completed.
			this.mListener.handleGetServerConfigInfoResult(this.mResult);
		}
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
		return null;
	}
}
