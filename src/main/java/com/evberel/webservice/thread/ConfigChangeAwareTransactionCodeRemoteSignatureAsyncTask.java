/*
 * Runs a remote-signature transaction-code request on a background thread and hands the parsed
 * result to a handler that survives configuration changes. start records the start time and
 * launches the task; doInBackground sends the workstep id, config element and transaction
 * information to the web service, then parses the XML reply. The result is kept in mResult so
 * onPostExecute can deliver it and onPostFinished can deliver it again later. When no listener is
 * attached, delivery is skipped and only logged.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.os.Build;

import com.evberel.handler.ConfigChangeAwareAsyncTaskHandler;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.SendTransactionCodeRemoteSignatureResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.jdom2.Element;

public class ConfigChangeAwareTransactionCodeRemoteSignatureAsyncTask extends
		ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	// service
	private WebService mWebService;

	/**
	 * These inputs are passed unchanged to sendTransactionCode_v2 in doInBackground.
	 */
	private String mWorkstepId;
	private Element mConfig;
	private String mTransactionInformation;


	// result of the web service call, delivered again in onPostFinished()
	private AbstractWebServiceResult mResult;


	public ConfigChangeAwareTransactionCodeRemoteSignatureAsyncTask(ConfigChangeAwareAsyncTaskHandler listener,
																	WebService webService,
																	String workstepId,
																	Element config,
																	String transactionInformation)
	{
		super(listener);
		mWebService = webService;

		mWorkstepId = workstepId;
		mConfig = config;
		mTransactionInformation = transactionInformation;
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>clone()
	{
		return null;
	}

	@Override
	public WebService getWebService()
	{
		return mWebService;
	}

	@Override
	@SuppressLint("NewApi")
	public void start(Executor _executor)
	{
		// Stores the wall-clock start time in the inherited field before the task is queued.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		// On Honeycomb and later the task runs on the supplied executor; on older releases
		// execute() is used and the executor argument is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			executeOnExecutor(_executor);
		else
			execute();
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params)
	{
		try
		{
			String responseString = mWebService.sendTransactionCode_v2(
					mWorkstepId, mConfig, mTransactionInformation);

			mResult = SendTransactionCodeRemoteSignatureResult.FromXmlString(responseString);
		}
		catch(Exception e)
		{
			// Any exception, whether from the call or from parsing, becomes an ErrorInfo tagged
			// with this class's simple name, so the listener receives a result instead of an
			// exception.
			mResult = new ErrorInfo(e, ConfigChangeAwareTransactionCodeRemoteSignatureAsyncTask.class.getSimpleName());
		}
		return mResult;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result)
	{
		// With no listener attached, the result is not handed on here.
		if (mListener == null)
		{
			SIGNificantLog.d("SignOnPhoneOnline",
					"ConfigChangeAwareTransactionCodeRemoteSignatureAsyncTask" +
							", onPostExecute() for task " + mTaskID + " skipped -- no mListener, Status: " + getStatus());
		}
		else
		{
			SIGNificantLog.d("SignOnPhoneOnline",
					"ConfigChangeAwareTransactionCodeRemoteSignatureAsyncTask" + ", onPostExecute");

			// handle the result
			mListener.handleSendTransactionCodeRemoteSignatureAsyncTaskResult(result);
		}
	}

	@Override
	public void onPostFinished()
	{
		if (mListener == null)
		{
			SIGNificantLog.d("SignOnPhoneOnline",
					"ConfigChangeAwareTransactionCodeRemoteSignatureAsyncTask" +
							", onPostFinished() for task " + mTaskID + " skipped -- no mListener, Status: " + getStatus());
		}
		else
		{
			SIGNificantLog.d("SignOnPhoneOnline",
					"ConfigChangeAwareTransactionCodeRemoteSignatureAsyncTask" + ", onPostExecute");

			// handle the result
			mListener.handleSendTransactionCodeRemoteSignatureAsyncTaskResult(mResult);
		}
	}
}
