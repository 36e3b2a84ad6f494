/*
 * Reuses the background work of ConfigChangeAwareGetServerInformationTask unchanged and only
 * changes how the outcome is delivered. A caller-chosen DummyWebServiceConnectionAction is stored
 * at construction and carried into clones. It is handed to the listener's
 * handleDummyWebServiceConnectionResult together with the result. onPostExecute passes the value
 * the framework hands it, while onPostFinished passes the inherited mResult field.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;

/**
 * doInBackground is not overridden, so the request that runs is the superclass's own.
 */
public class ConfigChangeAwareDummyWebServiceConnectionTask extends ConfigChangeAwareGetServerInformationTask
{

	/**
	 * This indicates the action which has to be taken after the execution of this task
	 */
	private DummyWebServiceConnectionAction mActionAfterExecution = DummyWebServiceConnectionAction.Nothing;

	public ConfigChangeAwareDummyWebServiceConnectionTask(
			ConfigChangeAwareAsyncTaskListener listener, WebService webService,
			DummyWebServiceConnectionAction actionAfterExecution)
	{
		super(listener, webService);
		mActionAfterExecution = actionAfterExecution;
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
	{
		// The clone is rebuilt with the same listener, web service and action, then
		// cloneBaseMembers copies the state kept by the base class.
		ConfigChangeAwareDummyWebServiceConnectionTask task = new ConfigChangeAwareDummyWebServiceConnectionTask(mListener, mWebService,
				mActionAfterExecution);
		cloneBaseMembers(task);
		return task;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result)
	{
		// With no listener attached, the result is only logged and then dropped.
		if (mListener == null)
		{
			SIGNificantLog.d("Significant", "ConfigChangeAwareDummyWebServiceConnectionTask, onPostExecute() for task " + mTaskID
					+ " with action " + mActionAfterExecution.toString() + " skipped -- no mListener, Status: " + getStatus());
			return;
		}

		SIGNificantLog.d("Significant",
				"ConfigChangeAwareDummyWebServiceConnectionTask, onPostExecute with action " + mActionAfterExecution.toString());

		// Passes the parameter from the framework, not the mResult field that onPostFinished uses.
		mListener.handleDummyWebServiceConnectionResult(result, mActionAfterExecution);
	}

	@Override
	public void onPostFinished()
	{
		if (mListener == null)
		{
			SIGNificantLog.d("Significant", "ConfigChangeAwareDummyWebServiceConnectionTask, onPostFinished() for task " + mTaskID
					+ "with action " + mActionAfterExecution.toString() + " skipped -- no mListener, Status: " + getStatus());
			return;
		}

		SIGNificantLog.d("Significant",
				"ConfigChangeAwareDummyWebServiceConnectionTask, onPostFinished with action " + mActionAfterExecution.toString());

		// This callback receives no argument, so it delivers the inherited mResult with the same
		// action as onPostExecute.
		mListener.handleDummyWebServiceConnectionResult(mResult, mActionAfterExecution);

	}

}
