/*
 * Calls the web service's version query in the background and reports the outcome, with the retry
 * count given at construction, to the listener. doInBackground turns the SOAP reply into a
 * GetVersionResult, or any exception into an ErrorInfo, and keeps it in mResult. The listener gets
 * the returned value in onPostExecute, or the stored mResult when onPostFinished is called. With
 * no listener, either method only logs the task id and status.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.GetVersionResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareGetVersionAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {


	private WebService mWebService;
	/**
	 * Not used by the call; only handed back to the listener alongside each result.
	 */
	private int mRetryCount;
	private AbstractWebServiceResult mResult;

	public ConfigChangeAwareGetVersionAsyncTask(final ConfigChangeAwareAsyncTaskListener listener, final WebService ws, int retryCount) {
		super(listener);
		this.mWebService = ws;
		this.mRetryCount = retryCount;
	}


	@Override
	public WebService getWebService() {
		return mWebService;
	}


	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
		return null;
	}

	@SuppressLint("NewApi")
	public void start(final Executor executor) {
		// Start time in milliseconds, set before execution begins.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		this.executeOnExecutor(executor);
	}


	@Override
	protected AbstractWebServiceResult doInBackground(final Void... args) {
		SoapObject soap = null;
		try {

			soap = mWebService.getVersion_v1();

			mResult = new GetVersionResult(soap);
		} catch (Exception e) {
			// Exceptions from the call or from building the result both end here, so a non-null
			// result is always returned.
			mResult = new ErrorInfo(e, ConfigChangeAwareGetVersionAsyncTask.class.getSimpleName());
		}


		return this.mResult;
	}

	@Override
	protected void onPostExecute(final AbstractWebServiceResult result) {
		if (mListener == null) {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetVersionAsyncTask, onPostExecute() for task " + mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
		} else {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetVersionAsyncTask, onPostExecute");
			mListener.handleGetVersionAsyncTaskResult(result, mRetryCount);
		}
	}

	public void onPostFinished() {
		if (mListener == null) {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetVersionAsyncTask, onPostFinished() for task " + mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
		} else {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareGetVersionAsyncTask, onPostFinished");
			mListener.handleGetVersionAsyncTaskResult(mResult, mRetryCount);
		}
	}
}
