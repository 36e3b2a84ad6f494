/*
 * Asks the web service for the information needed before sending a transaction code, parses the
 * XML reply and hands the result to a listener. The constructor takes a
 * ConfigChangeAwareAsyncTaskHandler as listener. It stores the workstep id in the inherited
 * mWorkstepId, next to the config element and the transaction information. doInBackground makes
 * the call and parses the reply with RequestInformationForSendTransactionCodeResult.FromXmlString,
 * storing either that result or an ErrorInfo in mResult. onPostExecute delivers the returned value
 * and onPostFinished the stored one; both only log when mListener is null.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.handler.ConfigChangeAwareAsyncTaskHandler;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.RequestInformationForSendTransactionCodeResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.jdom2.Element;

public class ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask
		extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {

	private AbstractWebServiceResult mResult;
	/**
	 * JDOM element passed unchanged to the web service call together with the workstep id.
	 */
	private Element mConfig;
	private WebService mWebService;
	private String mTransactionInformation;

	public ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask(
			ConfigChangeAwareAsyncTaskHandler listener,
			WebService webService, String workstepId, Element config,
			String transactionInformation) {

		super(listener);
		this.mWebService = webService;
		// mWorkstepId is declared in the base class and is filled here so the background call can
		// send it.
		this.mWorkstepId = workstepId;
		this.mConfig = config;
		this.mTransactionInformation = transactionInformation;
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
			final String webserviceXml = mWebService
					.requestInformationForSendTransactionCode_v1(mWorkstepId, mConfig, mTransactionInformation);
			// Parsing sits inside the same try as the call, so an exception thrown while parsing
			// is caught and turned into an ErrorInfo just like one from the call.
			mResult = RequestInformationForSendTransactionCodeResult.FromXmlString(webserviceXml);

		} catch (Exception e) {
			mResult = new ErrorInfo(e, ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask.class.getSimpleName());
		}
		return mResult;
	}

	@Override
	protected void onPostExecute(final AbstractWebServiceResult result) {

		if (mListener == null) {
			SIGNificantLog
					.d("SignOnPhoneOnline",
							"ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask, onPostExecute() for task "
									+ mTaskID
									+ " skipped -- no mListener, Status: "
									+ getStatus());
		} else {
			SIGNificantLog
					.d("SignOnPhoneOnline",
							"ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask, onPostExecute");

			mListener.handleRequestInformationForSendTransactionCodeAsyncTaskResult(result);
		}
	}

	@Override
	public void onPostFinished() {

		// Uses mResult rather than a parameter, so calling this before doInBackground has finished
		// passes null to the handler.
		if (mListener == null) {
			SIGNificantLog
					.d("SignOnPhoneOnline",
							"ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask, onPostFinished() for task "
									+ mTaskID
									+ " skipped -- no mListener, Status: "
									+ getStatus());
		} else {
			SIGNificantLog
					.d("SignOnPhoneOnline",
							"ConfigChangeAwareRequestInformationForSendTransactionCodeAsyncTask, onPostExecute");

			mListener.handleRequestInformationForSendTransactionCodeAsyncTaskResult(mResult);
		}
	}

}
