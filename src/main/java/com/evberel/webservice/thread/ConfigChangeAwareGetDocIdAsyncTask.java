/*
 * Fetches a workstep's document images in the background through
 * AsyncMethods.getWorkstepDocumentImages_v2. The caller fills the public fields before start: web
 * service, pdf-to-jpg config and transaction information, plus the inherited mWorkstepId.
 * doInBackground keeps the returned WorkstepControllerResult in a public field and copies the
 * web-service result and exception into mResult. mResult is created once per task and shared by
 * reference with clones. onPostExecute, onCancelled and onPostFinished each stamp the task id
 * before calling handleGetDocIdTaskResult.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.concurrent.Executor;

import org.jdom2.Element;

public class ConfigChangeAwareGetDocIdAsyncTask extends ConfigChangeAwareAsyncTask<Void, Integer, GenericWebServiceAsyncTaskReturnType>
{
	public WebService mWebService;

	public WorkstepControllerResult mWorkstepControllerResult;

	public Element mServerConvertpdf2jpgConfig = null;

	public GenericWebServiceAsyncTaskReturnType mResult;

	private String mTransactionInformationXMLString = null;

	public ConfigChangeAwareGetDocIdAsyncTask(ConfigChangeAwareAsyncTaskListener listener)
	{
		super(listener);
	    // Every new task, including one made by clone, starts with a fresh random id.
	    mTaskID = GeneralUtils.generateRandomUUIDString();
		// Created once here; doInBackground fills this object in place rather than replacing it.
		mResult = new GenericWebServiceAsyncTaskReturnType();
	}

	@Override
	public ConfigChangeAwareGetDocIdAsyncTask clone()
	{
		ConfigChangeAwareGetDocIdAsyncTask clone = new ConfigChangeAwareGetDocIdAsyncTask(mListener);
		cloneBaseMembers(clone);
		cloneInto(clone);

		return clone;
	}

	/**
	 * Copies references, not contents: the clone shares mResult, the web service, the workstep
	 * result and the config element with this task, so a result written through either task is
	 * seen by both.
	 */
	public ConfigChangeAwareGetDocIdAsyncTask cloneInto(ConfigChangeAwareGetDocIdAsyncTask clone)
	{
		clone.setTransactionInformationXMLString(this.getTransactionInformationXMLString());

		clone.mWebService = this.mWebService;
		clone.mResult = this.mResult;
		clone.mWorkstepControllerResult = this.mWorkstepControllerResult;
		clone.mWorkstepId = this.mWorkstepId;
		clone.mSyncStateId = this.mSyncStateId;
		clone.mServerConvertpdf2jpgConfig = this.mServerConvertpdf2jpgConfig;

		return clone;
	}

	public String getTransactionInformationXMLString() {
		return mTransactionInformationXMLString;
	}

	public void setTransactionInformationXMLString(String mTransactionInformationXMLString) {
		this.mTransactionInformationXMLString = mTransactionInformationXMLString;
	}

	@Override
	@SuppressLint("NewApi")
	public void start(Executor executor)
	{
		executeOnExecutor(executor);
	}

	@Override
	protected void onPreExecute()
	{
		// empty implementation
	}

	@Override
	protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... params)
	{
		SIGNificantLog.d("ConfigChangeAwareGetDocIdAsyncTask, doInBackground");

		// Cleared first so a value from an earlier run is gone before the new one is assigned.
		mWorkstepControllerResult = null;

		// The call's exception is read back from the returned object and copied into mResult
		// alongside its web-service result.
		GenericWorkstepControllerReturnTypeClass documentImagesResult = AsyncMethods.getWorkstepDocumentImages_v2(mWorkstepId, mWebService, mServerConvertpdf2jpgConfig, mTransactionInformationXMLString);

		mWorkstepControllerResult = documentImagesResult.getWorkstepControllerResult();

		mResult.setResult(documentImagesResult.getWebServiceResult());
		mResult.setException(documentImagesResult.getException());

		return mResult;
	}

	@Override
	protected void onCancelled(GenericWebServiceAsyncTaskReturnType result)
	{
		if (this.mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareGetDocIdAsyncTask, onCancelled() skipped -- no mListener");
			return;
		}

		// The cancelled result can be null, so the id is stamped only when there is one; the
		// listener is called either way.
		if (result != null)
			result.setTaskID(mTaskID);

		mListener.handleGetDocIdTaskResult(result);
	}

	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result)
	{
		if (this.mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareGetDocIdAsyncTask, onPostExecute() skipped -- no mListener");
			return;
		}

		// Stamps the task id so the listener can tell which task produced the shared result
		// object.
		result.setTaskID(mTaskID);

		mListener.handleGetDocIdTaskResult(result);
	}

	@Override
	public void onPostFinished()
	{
		if (this.mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareGetDocIdAsyncTask, onPostFinished() -- no mActivity");
			return;
		}

		// Uses the stored mResult because this callback receives no argument.
		mResult.setTaskID(mTaskID);

		mListener.handleGetDocIdTaskResult(mResult);

	}

	@Override
	public WebService getWebService()
	{
		return mWebService;
	}

}
