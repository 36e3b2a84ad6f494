/*
 * Fetches the mapping string from the web service on an AsyncTask thread and hands the outcome to
 * a listener. start stamps the start time and runs doInBackground on the given executor.
 * doInBackground stores either a LoadMappingResult or an ErrorInfo in mResult and returns it.
 * onPostExecute delivers that returned value, while onPostFinished delivers the stored mResult,
 * and both only log when mListener is null.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.LoadMappingResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

public class ConfigChangeAwareLoadMappingAsyncTask
		extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {

	/**
	 * Holds the last outcome of doInBackground so onPostFinished can deliver it without an
	 * argument; it stays null until the background work has run.
	 */
	private AbstractWebServiceResult mResult;
	private WebService mWebService;

	public ConfigChangeAwareLoadMappingAsyncTask(
			ConfigChangeAwareAsyncTaskListener listener, WebService webService) {

		super(listener);
		this.mWebService = webService;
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

		// The launch time is recorded before the work is queued, so the timestamp exists even if
		// the executor delays the run.
		mCallExecutionStartedTimeMillis = Calendar.getInstance()
				.getTimeInMillis();
		this.executeOnExecutor(executor, new Void[] {});
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params) {

		try {
			// Any exception from this call or from building the result is caught below, so a
			// failed call yields an ErrorInfo tagged with this class's simple name instead of
			// propagating.
			final String loadMapping = mWebService.loadMapping_v1();

			mResult = new LoadMappingResult(loadMapping);
		} catch (Exception e) {
			mResult = new ErrorInfo(e,
					ConfigChangeAwareLoadMappingAsyncTask.class.getSimpleName());
		}
		return mResult;
	}

	@Override
	protected void onPostExecute(final AbstractWebServiceResult result) {

		if (mListener == null) {
			SIGNificantLog
					.d("SignOnPhoneOnline",
							"ConfigChangeAwareLoadMappingAsyncTask, onPostExecute() for task "
									+ mTaskID
									+ " skipped -- no mListener, Status: "
									+ getStatus());
		} else {
			SIGNificantLog
					.d("SignOnPhoneOnline",
							"ConfigChangeAwareLoadMappingAsyncTask, onPostExecute");

			mListener.handleLoadMappingAsyncTaskResult(result);
		}
	}

	@Override
	public void onPostFinished() {

		if (mListener == null) {
			SIGNificantLog
					.d("SignOnPhoneOnline",
							"ConfigChangeAwareLoadMappingAsyncTask, onPostFinished() for task "
									+ mTaskID
									+ " skipped -- no mListener, Status: "
									+ getStatus());
		} else {
			SIGNificantLog
					.d("SignOnPhoneOnline",
							"ConfigChangeAwareLoadMappingAsyncTask, onPostExecute");

			// Reads the field rather than a parameter, so calling this before doInBackground has
			// finished passes null to the listener.
			mListener.handleLoadMappingAsyncTaskResult(mResult);
		}
	}

}
