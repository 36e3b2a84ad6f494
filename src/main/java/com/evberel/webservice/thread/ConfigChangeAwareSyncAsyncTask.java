/*
 * Each request goes through the general task's static callWebService, so both tasks share the same
 * mapping from call to request. Exceptions are mapped by errorResult, not generalErrorResult. A
 * request counts as failed when its reply is null or carries ErrorInfo; its base result is not
 * checked. The result is stored in mResult as well as returned, so onPostFinished can deliver it
 * again.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.ConfigChangeAwareAsyncTaskHandler;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executor;

/**
 * Syncs a workstep that was changed offline: sends the recorded requests
 * (mWorkstepWebserviceRequestDataArrayList, each with its own call) in order, then fetches the
 * workstep information, and reports OfflineWorkstepsSynced through handleDocumentSyncTaskResult.
 * On a failing request the run stops; mWorkstepWebserviceRequestDataArrayListIndex is the index of
 * that request (the number sent when all went through) and the result carries its error code.
 */
public class ConfigChangeAwareSyncAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, GenericWebServiceAsyncTaskReturnType>
{
	public WebService mWebService;
	public ArrayList<WorkstepWebserviceRequestData> mWorkstepWebserviceRequestDataArrayList;
	/**
	 * -1 until doInBackground runs. After that it holds the index of the failing or throwing
	 * request, or the index reached at a cancel. When all requests were sent it holds the list
	 * size (0 for a null list), e.g. 3 after three requests.
	 */
	public int mWorkstepWebserviceRequestDataArrayListIndex = -1;
	public WorkstepControllerResult mWorkstepControllerResult;
	public boolean mShowCancelButton;
	/**
	 * Set inside the loop when a cancel is seen, and also by onCancelled. When set inside the
	 * loop, the final GetWorkstepInformation_v2 call is skipped.
	 */
	public boolean mSyncWasCanceled;

	private boolean mShowErrorDialogInCaseOfError;
	private String mTransactionInformationXMLString;
	private ArrayList<WorkstepModification> mWorkstepModifications;
	private String mClientId;
	private String mUserId;
	private GenericWebServiceAsyncTaskReturnType mResult;

	public ConfigChangeAwareSyncAsyncTask(ConfigChangeAwareAsyncTaskHandler listener)
	{
		super(listener);
	}

	public void setShowErrorDialogInCaseOfError(boolean showErrorDialogInCaseOfError)
	{
		mShowErrorDialogInCaseOfError = showErrorDialogInCaseOfError;
	}

	public boolean showErrorDialogInCaseOfError()
	{
		return mShowErrorDialogInCaseOfError;
	}

	public void setTransactionInformationXMLString(String transactionInformationXMLString)
	{
		mTransactionInformationXMLString = transactionInformationXMLString;
	}

	/** The modifications the workstep recorded; kept with the task for the result handling. */
	public void setWorkstepModifications(ArrayList<WorkstepModification> workstepModifications)
	{
		mWorkstepModifications = workstepModifications;
	}

	public void setClientId(String clientId)
	{
		mClientId = clientId;
	}

	public void setUserId(String userId)
	{
		mUserId = userId;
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
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		executeOnExecutor(executor);
	}

	@Override
	protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... params)
	{
		GenericWebServiceAsyncTaskReturnType result = new GenericWebServiceAsyncTaskReturnType();
		result.setTaskID(mTaskID);
		// The server-side id of the attached document wins; the plain workstep id is used only
		// when no document is attached.
		String workstepId = mWorkstepDocument != null ? mWorkstepDocument.getWorkstepIdOnServer() : mWorkstepId;
		int index = 0;
		try
		{
			if (mWorkstepWebserviceRequestDataArrayList != null)
			{
				for (; index < mWorkstepWebserviceRequestDataArrayList.size(); index++)
				{
					if (isCancelled())
					{
						mSyncWasCanceled = true;
						break;
					}
					WorkstepWebserviceRequestData data = mWorkstepWebserviceRequestDataArrayList.get(index);
					// A request's own transaction information takes precedence; the task-wide
					// value is the fallback.
					String transactionInformation = data.mTransactionInformationXMLString != null
							? data.mTransactionInformationXMLString : mTransactionInformationXMLString;
					ConfigChangeAwareAsyncTaskGeneral.CallResult callResult = ConfigChangeAwareAsyncTaskGeneral.callWebService(
							mWebService, data.mWebServiceCall, data, workstepId, transactionInformation, null);
					mWorkstepControllerResult = callResult.mWorkstepControllerResult;
					// The early return skips the information refresh. Example: with three requests
					// and the second failing, the index is 1 and the result is
					// WebService_Generic_Error.
					if (mWorkstepControllerResult == null || mWorkstepControllerResult.mErrorInfo != null)
					{
						result.setResult(WebServiceResult.WebService_Generic_Error);
						mWorkstepWebserviceRequestDataArrayListIndex = index;
						mResult = result;
						return result;
					}
				}
			}
			mWorkstepWebserviceRequestDataArrayListIndex = index;
			if (!mSyncWasCanceled)
			{
				// Its reply replaces the last request's reply in mWorkstepControllerResult and is
				// not checked for errors.
				mWorkstepControllerResult = ConfigChangeAwareAsyncTaskGeneral.callWebService(mWebService,
						WebServiceCall.GetWorkstepInformation_v2, null, workstepId, mTransactionInformationXMLString, null).mWorkstepControllerResult;
			}
			// Also set when the loop stopped for a cancel.
			result.setResult(WebServiceResult.OfflineWorkstepsSynced);
		}
		catch (Exception e)
		{
			SIGNificantLog.w("ConfigChangeAwareSyncAsyncTask", "sync failed at request " + index, e);
			// An exception from the final information call leaves the index at the list size.
			mWorkstepWebserviceRequestDataArrayListIndex = index;
			result.setException(e);
			// errorResult uses the sync codes. For example, an IOException whose message
			// check4AuthError accepts becomes ServerAuthentication_Error, and any other
			// IOException becomes Network_Generic_Error.
			result.setResult(ConfigChangeAwareAsyncTaskGeneral.errorResult(e));
		}
		mResult = result;
		return result;
	}

	@Override
	protected void onCancelled(GenericWebServiceAsyncTaskReturnType result)
	{
		// AsyncTask calls onCancelled instead of onPostExecute after a cancel, so a cancelled run
		// reaches no listener here.
		mSyncWasCanceled = true;
	}

	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result)
	{
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareSyncAsyncTask, onPostExecute() for task " + mTaskID + " skipped -- no mListener, Status: " + getStatus());
			return;
		}
		mListener.handleDocumentSyncTaskResult(result);
	}

	@Override
	public void onPostFinished()
	{
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareSyncAsyncTask, onPostFinished() for task " + mTaskID + " skipped -- no mListener, Status: " + getStatus());
			return;
		}
		// Delivers the stored mResult, which is null until doInBackground has finished.
		mListener.handleDocumentSyncTaskResult(mResult);
	}

	@Override
	public ConfigChangeAwareSyncAsyncTask clone()
	{
		// The clone copies settings but not outcome fields (index, controller result, cancel flag,
		// mResult), so it starts fresh. The request list is shared by reference.
		ConfigChangeAwareSyncAsyncTask clone = new ConfigChangeAwareSyncAsyncTask((ConfigChangeAwareAsyncTaskHandler) mListener);
		cloneBaseMembers(clone);
		clone.mWebService = mWebService;
		clone.mWorkstepWebserviceRequestDataArrayList = mWorkstepWebserviceRequestDataArrayList;
		clone.mShowCancelButton = mShowCancelButton;
		clone.mShowErrorDialogInCaseOfError = mShowErrorDialogInCaseOfError;
		clone.mTransactionInformationXMLString = mTransactionInformationXMLString;
		clone.mWorkstepModifications = mWorkstepModifications;
		clone.mClientId = mClientId;
		clone.mUserId = mUserId;
		return clone;
	}
}
