/*
 * Sends a transaction code through the web service in the background and delivers the result to
 * one of two listener methods chosen by the transaction mode. The result is either the parsed
 * SendTransactionCodeInformation or an ErrorInfo. The constructor records the handler, workstep
 * id, config element, transaction information and mode. doInBackground calls
 * sendTransactionCode_v2 with the id, config and information, then stores the parsed reply in
 * mResult. Unlike its sibling tasks, clone builds a working copy that carries mResult and the base
 * members. onPostExecute and onPostFinished use the same mode switch, with the returned value and
 * the stored mResult respectively.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.enums.TransactionModeType;
import com.evberel.handler.ConfigChangeAwareAsyncTaskHandler;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.SendTransactionCodeInformation;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.jdom2.Element;

public class ConfigChangeAwareTransactionCodeAsyncTask
		extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {

	/**
	 * Log tag taken from the class's simple name, used instead of the fixed tag the other tasks
	 * log under.
	 */
	private static final String DEBUG_TAG = ConfigChangeAwareTransactionCodeAsyncTask.class.getSimpleName();

	private AbstractWebServiceResult mResult;
	private Element mConfig;
	private WebService mWebService;
	private String mTransactionInformation;
	/**
	 * Not sent to the server; it only selects which listener method receives the result and
	 * appears in the log text.
	 */
	private TransactionModeType mTrModeType;

	public ConfigChangeAwareTransactionCodeAsyncTask(
			ConfigChangeAwareAsyncTaskHandler listener, WebService webService,
			String workstepId, Element config, String transactionInformation, TransactionModeType trModeType) {

		super(listener);
		this.mWebService = webService;
		this.mWorkstepId = workstepId;
		this.mConfig = config;
		this.mTransactionInformation = transactionInformation;
		this.mTrModeType = trModeType;
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {

		// mListener is cast back to ConfigChangeAwareAsyncTaskHandler, the type the constructor
		// requires, so the copy reports to the same handler.
		ConfigChangeAwareTransactionCodeAsyncTask newAsyncTask = new ConfigChangeAwareTransactionCodeAsyncTask(
				(ConfigChangeAwareAsyncTaskHandler) mListener, mWebService,
				mWorkstepId, mConfig, mTransactionInformation, mTrModeType);

		// Copying mResult lets the copy's onPostFinished deliver an outcome this task already
		// fetched without running the call again.
		newAsyncTask.mResult = mResult;

		// Inherited state is copied by cloneBaseMembers after construction, since the constructor
		// sets only what it receives.
		super.cloneBaseMembers(newAsyncTask);

		return newAsyncTask;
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
			final String webserviceXml = mWebService.sendTransactionCode_v2(mWorkstepId, mConfig, mTransactionInformation);
			// Parsing shares the try block with the call, so an exception from either one becomes
			// an ErrorInfo.
			mResult = SendTransactionCodeInformation.FromXmlString(webserviceXml);
		} catch (Exception e) {
			mResult = new ErrorInfo(e, ConfigChangeAwareTransactionCodeAsyncTask.class.getSimpleName());
		}
		return mResult;
	}

	@Override
	protected void onPostExecute(final AbstractWebServiceResult result) {

		if (mListener == null) {
			SIGNificantLog.d(
					DEBUG_TAG,
					"ConfigChangeAwareTransactionCodeAsyncTask, onPostExecute() for task "
							+ mTaskID + "(mode: '" + mTrModeType + "') skipped -- no mListener, Status: "
							+ getStatus());
		} else {
			SIGNificantLog.d(DEBUG_TAG, "ConfigChangeAwareTransactionCodeAsyncTask, onPostExecute");

			// Example: built with mode RemoteSignature, the result goes to
			// handleSendTransactionCodeRemoteSignatureAsyncTaskResult. A null mode, or any mode
			// other than the two cases below, drops the result after the log line.
			if (mTrModeType != null) {
				switch (mTrModeType) {
					case RemoteSignature:
						mListener.handleSendTransactionCodeRemoteSignatureAsyncTaskResult(result);
						break;
					case TransactionCodeSenderPlugin:
						mListener.handleSendTransactionCode_v2Result(result);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onPostFinished() {

		if (mListener == null) {
			SIGNificantLog.d(
					DEBUG_TAG,
					"ConfigChangeAwareTransactionCodeAsyncTask, onPostFinished() for task "
							+ mTaskID + "(mode: '" + mTrModeType + "') skipped -- no mListener, Status: "
							+ getStatus());
		} else {
			SIGNificantLog.d(DEBUG_TAG, "ConfigChangeAwareTransactionCodeAsyncTask, onPostExecute");

			if (mTrModeType != null) {
				switch (mTrModeType) {
					case RemoteSignature:
						// Same routing as onPostExecute, but with the stored mResult, so a copy
						// made by clone can deliver the original's outcome.
						mListener.handleSendTransactionCodeRemoteSignatureAsyncTaskResult(mResult);
						break;
					case TransactionCodeSenderPlugin:
						mListener.handleSendTransactionCode_v2Result(mResult);
						break;
					default:
						break;
				}
			}
		}
	}

}
