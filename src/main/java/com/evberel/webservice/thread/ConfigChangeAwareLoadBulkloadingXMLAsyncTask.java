/*
 * Asks a web service at a given URL for a custom document list and hands the resulting string to
 * the listener. Namespace, method name and attribute names come from app resources, while the
 * caller supplies the attribute values, and all of them are sent in one call. Any exception yields
 * null. The listener receives that null just like a successful result, either from onPostExecute
 * or, through the stored mResult, from onPostFinished.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.WebService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executor;

public class ConfigChangeAwareLoadBulkloadingXMLAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, String> {

	private WebService mWebService;

	private String mUrl;
	/**
	 * Sent together with the attribute names read from resources; this class does not check that
	 * the two lists have the same length.
	 */
	private ArrayList<String> mAttributeValues;

	private String mResult;

	public ConfigChangeAwareLoadBulkloadingXMLAsyncTask(final ConfigChangeAwareAsyncTaskListener listener, final WebService ws, final String url, final ArrayList<String> attributeValues) {
		super(listener);
		mUrl = url;
		mAttributeValues = attributeValues;
		mWebService = ws;
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, String> clone() {
		// The copy shares the web service, URL and value list by reference rather than duplicating
		// them.
		ConfigChangeAwareLoadBulkloadingXMLAsyncTask task = new ConfigChangeAwareLoadBulkloadingXMLAsyncTask(mListener, mWebService, mUrl, mAttributeValues);
		task.mResult = this.mResult;

		super.cloneBaseMembers( task);
		return task;
	}

	@SuppressLint("NewApi")
	public void start(final Executor executor) {
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		this.executeOnExecutor(executor);
	}

	@Override
	protected String doInBackground(final Void... args) {
		try {
			// Resources are read on the background thread from the static AppContext.mResources,
			// which must be set before the task runs.
			String sNamespace = AppContext.mResources.getString(R.string.pref_default_bulkloading_namespace);
			String sMethod = AppContext.mResources.getString(R.string.pref_default_bulkloading_method);

			String[] attributeNames = AppContext.mResources.getStringArray( R.array.pref_default_bulkloading_attribute_names );

			mResult = mWebService.getCustomDocumentList(mUrl, sNamespace, sMethod, attributeNames, mAttributeValues);
			return mResult;
		} catch (Exception e) {
			// Null signals failure; the exception itself is not kept, so the listener cannot tell
			// why the call failed.
			mResult = null;
			return null;
		}
	}

	@Override
	protected void onPostExecute(final String result) {
		if (mListener == null) {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadBulkloadingXMLAsyncTask, onPostExecute() for task " + mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
		} else {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadBulkloadingXMLAsyncTask, onPostExecute");
			mListener.handleLoadBulkloadingXMLAsyncTaskResult(result);
		}
	}

	public void onPostFinished() {
		if (mListener == null) {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadBulkloadingXMLAsyncTask, onPostFinished() for task " + mTaskID + " skipped -- no mListener, Status: " + this.getStatus());
		} else {
			SIGNificantLog.d("SignOnPhoneOnline", "ConfigChangeAwareLoadBulkloadingXMLAsyncTask, onPostExecute");
			mListener.handleLoadBulkloadingXMLAsyncTaskResult(mResult);
		}
	}

	@Override
	public WebService getWebService() {
		return mWebService;
	}
}
