/*
 * Runs two web service calls in turn on a background thread: first the workstep information for
 * the document's server-side workstep id, then the client license information, both sent with the
 * same transaction information XML. Each call's controller result, web service result and
 * exception are copied into a set of public fields. Only the workstep result is returned and
 * passed to handleGetWorkstepInfoAsyncTaskResult, so the license outcome is reachable only through
 * its fields. clone builds a new task and copies this task's state and result objects into it.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.concurrent.Executor;

public class ConfigChangeAwareGetWorkstepInfoAsyncTask extends ConfigChangeAwareAsyncTask<Void, Integer, GenericWebServiceAsyncTaskReturnType> {

	public WorkstepControllerResult mWorkstepControllerResult;
	/**
	 * Created in the constructor and filled in place by doInBackground, so it is the same object
	 * onPostExecute receives; clones share this instance.
	 */
	public GenericWebServiceAsyncTaskReturnType mResult;

	public WorkstepControllerResult mGetClientLicenseInformation_v1WorkstepControllerResult;
	/**
	 * Holds the license-information outcome; it is never returned by the task, but it gets the
	 * task id in the post-execution hooks.
	 */
	public GenericWebServiceAsyncTaskReturnType mGetClientLicenseInformation_v1Result;

	/**
	 * Null unless set before start; passed as-is to both calls.
	 */
	private String mTransactionInformationXMLString = null;
	public WebService mWebService;

	public ConfigChangeAwareGetWorkstepInfoAsyncTask( final ConfigChangeAwareAsyncTaskListener listener) {
		super( listener);

		// Each new task gets a random UUID string as its id, which is later stamped onto the
		// results.
		this.mTaskID = GeneralUtils.generateRandomUUIDString();

		this.mResult = new GenericWebServiceAsyncTaskReturnType();

		this.mGetClientLicenseInformation_v1Result = new GenericWebServiceAsyncTaskReturnType();
	}

	@Override
	public ConfigChangeAwareGetWorkstepInfoAsyncTask clone() {
		// The constructor creates fresh result objects, but cloneInto then replaces them with this
		// task's own, so original and copy write to the same results.
		ConfigChangeAwareGetWorkstepInfoAsyncTask task = new ConfigChangeAwareGetWorkstepInfoAsyncTask(mListener);
		this.cloneBaseMembers( task);
		return cloneInto(task);
	}

	public ConfigChangeAwareGetWorkstepInfoAsyncTask cloneInto(ConfigChangeAwareGetWorkstepInfoAsyncTask task) {
		task.setTransactionInformationXMLString( this.getTransactionInformationXMLString() );
		task.mWebService = mWebService;

		task.mResult = this.mResult;

		task.mGetClientLicenseInformation_v1Result = this.mGetClientLicenseInformation_v1Result;

		//here one or more copied tasks, also the originally created, will share objects
		task.mWorkstepControllerResult = this.mWorkstepControllerResult;
		task.mGetClientLicenseInformation_v1WorkstepControllerResult = this.mGetClientLicenseInformation_v1WorkstepControllerResult;

		// The document must be copied because doInBackground reads the server-side workstep id
		// from it.
		task.mWorkstepId = this.mWorkstepId;
		task.mSyncStateId = this.mSyncStateId;
		task.mWorkstepDocument = this.mWorkstepDocument;

		return task;
	}

	public String getTransactionInformationXMLString() {
		return mTransactionInformationXMLString;
	}


	public void setTransactionInformationXMLString(String mTransactionInformationXMLString) {
		this.mTransactionInformationXMLString = mTransactionInformationXMLString;
	}


	@SuppressLint("NewApi")
	public void start(final Executor executor) {
		// mWebService and mWorkstepDocument must be set beforehand, since doInBackground
		// dereferences the document.
		this.executeOnExecutor(executor);
	}


	/**
	 * Empty and without a super call, so no pre-execution step runs.
	 */
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected GenericWebServiceAsyncTaskReturnType doInBackground(final Void... args) {
		SIGNificantLog.d( "ConfigChangeAwareGetWorkstepInfoAsyncTask, doInBackground");

		// Throws NullPointerException if mWorkstepDocument was never set.
		GenericWorkstepControllerReturnTypeClass workstepResult = AsyncMethods.getWorkstepInformation_v2(mWorkstepDocument.getWorkstepIdOnServer(), mWebService, mTransactionInformationXMLString);
		mWorkstepControllerResult = workstepResult.getWorkstepControllerResult();
		mResult.setResult(workstepResult.getWebServiceResult());
		mResult.setException(workstepResult.getException());

		// The license call runs even if the workstep call failed; its outcome goes only into the
		// license fields.
		GenericWorkstepControllerReturnTypeClass licenseInfoResult = AsyncMethods.getClientLicenseInformation_v1(mWebService, mTransactionInformationXMLString);
		mGetClientLicenseInformation_v1WorkstepControllerResult = licenseInfoResult.getWorkstepControllerResult();
		mGetClientLicenseInformation_v1Result.setResult(licenseInfoResult.getWebServiceResult());
		mGetClientLicenseInformation_v1Result.setException(licenseInfoResult.getException());

		return this.mResult;
	}

	@Override
	protected void onCancelled(final GenericWebServiceAsyncTaskReturnType result) {
		if (mListener == null) {
			SIGNificantLog.d( "ConfigChangeAwareGetWorkstepInfoAsyncTask, onCancelled() skipped -- no mListener");
		} else {
			// A cancelled task may hand over a null result, which reaches the listener without a
			// task id; the license result is not stamped here.
			if (result != null) {
				result.setTaskID(mTaskID);
			}
			mListener.handleGetWorkstepInfoAsyncTaskResult(result);
		}
	}

	@Override
	protected void onPostExecute(final GenericWebServiceAsyncTaskReturnType result) {
		if (mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareGetWorkstepInfoAsyncTask, onPostExecute() skipped -- no mListener");
		} else {
			// Both result objects are stamped with the task id, though only the workstep result is
			// passed on.
			result.setTaskID(mTaskID);
			mGetClientLicenseInformation_v1Result.setTaskID(mTaskID);
			mListener.handleGetWorkstepInfoAsyncTaskResult(result);
		}
	}

	public void onPostFinished() {
		if (mListener == null) {
			SIGNificantLog.d("ConfigChangeAwareGetWorkstepInfoAsyncTask, onPostFinished() -- no mActivity");
		} else {
			// Reads the mResult field, which clones share, rather than a parameter.
			mResult.setTaskID(mTaskID);
			mGetClientLicenseInformation_v1Result.setTaskID(mTaskID);
			mListener.handleGetWorkstepInfoAsyncTaskResult(mResult);
		}
	}

	@Override
	public WebService getWebService() {
		return mWebService;
	}

}
