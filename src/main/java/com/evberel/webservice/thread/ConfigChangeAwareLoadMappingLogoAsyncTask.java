/*
 * Downloads the logo bytes for a mapping from the web service in the background and passes them to
 * a listener. The constructor fixes the logo path and the flag that goes with it to
 * loadMappingLogo_v1, and start stamps the start time and runs on the given executor.
 * doInBackground fills mLogo on success and mResult only on failure, so the value it returns is
 * null when the download works and an ErrorInfo when it throws. onPostExecute and onPostFinished
 * both pass mLogo rather than that value, and mLogo is still null after a failure; with no
 * listener they only log.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

public class ConfigChangeAwareLoadMappingLogoAsyncTask
		extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {

	/**
	 * Set only by a successful download and read by both delivery callbacks.
	 */
	private byte[] mLogo;
	/**
	 * Assigned only in the catch block, so it is either null or an ErrorInfo.
	 */
	private AbstractWebServiceResult mResult;
	private WebService mWebService;
	private String mLogoPath;
	private boolean mUseCompletePath;

	public ConfigChangeAwareLoadMappingLogoAsyncTask(
			final ConfigChangeAwareAsyncTaskListener listener,
			final WebService webService, final String logoPath, final boolean useCompletePath) {

		super(listener);
		this.mWebService = webService;
		this.mLogoPath = logoPath;
		this.mUseCompletePath = useCompletePath;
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

		mCallExecutionStartedTimeMillis = Calendar.getInstance()
				.getTimeInMillis();
		this.executeOnExecutor(executor, new Void[] {});
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params) {

		try {
			// mUseCompletePath is handed through unchanged, and WebService decides how it alters
			// the path.
			mLogo = mWebService.loadMappingLogo_v1(mLogoPath, mUseCompletePath);
		} catch (Exception e) {
			mResult = new ErrorInfo(e, ConfigChangeAwareLoadMappingLogoAsyncTask.class.getSimpleName());
		}
		return mResult;
	}

	@Override
	protected void onPostExecute(final AbstractWebServiceResult result) {

		if (mListener == null) {
			SIGNificantLog
					.d("SignOnPhoneOnline",
							"ConfigChangeAwareLoadMappingLogoAsyncTask, onPostExecute() for task "
									+ mTaskID
									+ " skipped -- no mListener, Status: "
									+ getStatus());
		} else {
			SIGNificantLog
					.d("SignOnPhoneOnline",
							"ConfigChangeAwareLoadMappingLogoAsyncTask, onPostExecute");

			// The result parameter is not used here; the listener receives only the downloaded
			// bytes.
			mListener.handleLoadMappingLogoAsyncTaskResult(mLogo);
		}
	}

	@Override
	public void onPostFinished() {

		if (mListener == null) {
			SIGNificantLog
					.d("SignOnPhoneOnline",
							"ConfigChangeAwareLoadMappingLogoAsyncTask, onPostFinished() for task "
									+ mTaskID
									+ " skipped -- no mListener, Status: "
									+ getStatus());
		} else {
			SIGNificantLog
					.d("SignOnPhoneOnline",
							"ConfigChangeAwareLoadMappingLogoAsyncTask, onPostExecute");

			mListener.handleLoadMappingLogoAsyncTaskResult(mLogo);
		}
	}

}
