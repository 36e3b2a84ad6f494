package com.evberel.webservice.thread;

import android.os.AsyncTask;

import com.evberel.enums.BaseResult;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.ConfigChangeAwareAsyncTaskHandler;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.UpdateLicenseActiveStateConfiguration;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.NtlmAuthenticationException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Runs the workstep web-service call(s) given to execute, one after the other, for mWorkstepId
 * with mWebService, and hands the WebServiceResult of the last call to the listener
 * (handleAsyncTaskResult). The request data of call i is entry i of
 * mWorkstepWebserviceRequestDataArrayList (the first entry when there are fewer). The controller
 * reply of the last call is kept in mWorkstepControllerResult, the replies of all calls in
 * mWorkstepControllerResultList. A call that throws stops the run with its exception in mException
 * and a result telling the kind of failure (NetworkNotAvailable, AuthenticationRequired,
 * Success_ServerConnectionFailed, Success_OutOfMainMemoryError, WebserviceError); a call the
 * server answers with a failed base result stops it with WebService_Wrong_Result_Error. The
 * failing call stays in mWebservice2Call.
 */
public class ConfigChangeAwareAsyncTaskGeneral extends AsyncTask<WebServiceCall, Void, WebServiceResult>
{
	private ConfigChangeAwareAsyncTaskHandler mListener;

	public WebService mWebService;
	public String mWorkstepId;
	public WorkstepDocument mWorkstepDocument;
	public ArrayList<WorkstepWebserviceRequestData> mWorkstepWebserviceRequestDataArrayList;

	public String mProgressDialogTitle;
	public String mProgressDialogMessage;

	public DocumentContentNeeded4 mSave4Mode;
	public SendOrExportFileMode mSendOrExportFileMode;

	public WebServiceResult mWebServiceResult;
	public WebServiceCall mWebservice2Call;
	public Exception mException;
	public WorkstepControllerResult mWorkstepControllerResult;
	public WorkstepControllerResult mWorkstepControllerResult2;
	public ArrayList<WorkstepControllerResult> mWorkstepControllerResultList = new ArrayList<WorkstepControllerResult>();

	private String mTransactionInformationXMLString;
	private String mLicenseConfiguration;

	public ConfigChangeAwareAsyncTaskGeneral(ConfigChangeAwareAsyncTaskHandler listener)
	{
		super();
		mListener = listener;
	}

	/**
	 * A new, not yet executed task with the same listener, parameters and texts (an AsyncTask runs
	 * only once), for running the same call again.
	 */
	@Override
	public ConfigChangeAwareAsyncTaskGeneral clone()
	{
		ConfigChangeAwareAsyncTaskGeneral clone = new ConfigChangeAwareAsyncTaskGeneral(mListener);
		clone.mWebService = mWebService;
		clone.mWorkstepId = mWorkstepId;
		clone.mWorkstepDocument = mWorkstepDocument;
		clone.mWorkstepWebserviceRequestDataArrayList = mWorkstepWebserviceRequestDataArrayList;
		clone.mProgressDialogTitle = mProgressDialogTitle;
		clone.mProgressDialogMessage = mProgressDialogMessage;
		clone.mSave4Mode = mSave4Mode;
		clone.mSendOrExportFileMode = mSendOrExportFileMode;
		clone.mTransactionInformationXMLString = mTransactionInformationXMLString;
		clone.mLicenseConfiguration = mLicenseConfiguration;
		return clone;
	}

	public void setListener(ConfigChangeAwareAsyncTaskHandler listener)
	{
		mListener = listener;
	}

	public void removeListener()
	{
		mListener = null;
	}

	public String getTransactionInformationXMLString()
	{
		return mTransactionInformationXMLString;
	}

	public void setTransactionInformationXMLString(String transactionInformationXMLString)
	{
		mTransactionInformationXMLString = transactionInformationXMLString;
	}

	/**
	 * The license parameter: an e-mail address for GetLicenseDetailsForUser_v1, or the
	 * UpdateLicenseActiveStateConfiguration XML for UpdateLicenseActiveState_v1.
	 */
	public void setLicenseConfiguration(String licenseConfiguration)
	{
		mLicenseConfiguration = licenseConfiguration;
	}

	public String getLicenseConfigurationXMLString()
	{
		return mLicenseConfiguration;
	}

	/** The e-mail of the license parameter: the Email element of the XML, or the plain value. */
	public String getLicenseConfigurationEmail()
	{
		if (mLicenseConfiguration == null || !mLicenseConfiguration.trim().startsWith("<"))
		{
			return mLicenseConfiguration;
		}
		try
		{
			Element root = new SAXBuilder().build(new StringReader(mLicenseConfiguration)).getRootElement();
			return root.getChildTextTrim(UpdateLicenseActiveStateConfiguration.XmlNameEmail);
		}
		catch (Exception e)
		{
			SIGNificantLog.d("ConfigChangeAwareAsyncTaskGeneral, getLicenseConfigurationEmail: " + e);
			return null;
		}
	}

	@Override
	protected WebServiceResult doInBackground(WebServiceCall... calls)
	{
		WebServiceResult result = null;
		mWorkstepControllerResultList.clear();
		if (calls == null)
		{
			return null;
		}
		for (int i = 0; i < calls.length && !isCancelled(); i++)
		{
			WebServiceCall call = calls[i];
			mWebservice2Call = call;
			WorkstepWebserviceRequestData requestData = null;
			if (mWorkstepWebserviceRequestDataArrayList != null && !mWorkstepWebserviceRequestDataArrayList.isEmpty())
			{
				requestData = mWorkstepWebserviceRequestDataArrayList.get(Math.min(i, mWorkstepWebserviceRequestDataArrayList.size() - 1));
			}
			try
			{
				CallResult callResult = callWebService(mWebService, call, requestData, mWorkstepId, mTransactionInformationXMLString, mLicenseConfiguration);
				mWorkstepControllerResult = callResult.mWorkstepControllerResult;
				mWorkstepControllerResultList.add(callResult.mWorkstepControllerResult);
				result = callResult.mResult;
				if (mWorkstepControllerResult != null && mWorkstepControllerResult.mBaseResult != BaseResult.ok)
				{
					result = WebServiceResult.WebService_Wrong_Result_Error;
					break;
				}
			}
			catch (Exception e)
			{
				SIGNificantLog.w("ConfigChangeAwareAsyncTaskGeneral", "call " + call + " failed", e);
				mException = e;
				result = generalErrorResult(e);
				break;
			}
		}
		mWebServiceResult = result;
		return result;
	}

	@Override
	protected void onPostExecute(WebServiceResult result)
	{
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareAsyncTaskGeneral, onPostExecute() skipped -- no listener, Status: " + getStatus());
			return;
		}
		mListener.handleAsyncTaskResult(result, mWorkstepDocument);
	}

	/** The result code of this task for an exception of a call. */
	static WebServiceResult generalErrorResult(Exception e)
	{
		if (e instanceof OutOfMemoryException)
			return WebServiceResult.Success_OutOfMainMemoryError;
		if (e instanceof NoInternetException)
			return WebServiceResult.NetworkNotAvailable;
		if (e instanceof NtlmAuthenticationException)
			return WebServiceResult.AuthenticationRequired;
		if (e instanceof IOException)
			return WebService.check4AuthError(e.getMessage()) ? WebServiceResult.AuthenticationRequired : WebServiceResult.Success_ServerConnectionFailed;
		return WebServiceResult.WebserviceError;
	}

	/** The result code for an exception of a call (sync task). */
	static WebServiceResult errorResult(Exception e)
	{
		if (e instanceof OutOfMemoryException)
			return WebServiceResult.OutOfMemoryError;
		if (e instanceof NoInternetException)
			return WebServiceResult.NoInternetConnection;
		if (e instanceof NtlmAuthenticationException)
			return WebServiceResult.ServerAuthentication_Error;
		if (e instanceof IOException)
			return WebService.check4AuthError(e.getMessage()) ? WebServiceResult.ServerAuthentication_Error : WebServiceResult.Network_Generic_Error;
		return WebServiceResult.WebService_Generic_Error;
	}

	/** Reply of one call: its controller result and the WebServiceResult that names it. */
	static class CallResult
	{
		WorkstepControllerResult mWorkstepControllerResult;
		WebServiceResult mResult;

		CallResult(String reply, WebServiceResult result)
		{
			mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(reply);
			mResult = result;
		}

		CallResult(WorkstepControllerResult reply, WebServiceResult result)
		{
			mWorkstepControllerResult = reply;
			mResult = result;
		}
	}

	/**
	 * Makes one workstep web-service call with the request data and returns the parsed reply.
	 * Calls whose configuration this app has no writer for throw UnsupportedOperationException.
	 */
	static CallResult callWebService(WebService webService, WebServiceCall call, WorkstepWebserviceRequestData data,
			String workstepId, String transactionInformation, String licenseConfiguration) throws Exception
	{
		ArrayList<WorkstepWebserviceRequestData> dataList = new ArrayList<WorkstepWebserviceRequestData>();
		if (data != null)
		{
			dataList.add(data);
		}
		switch (call)
		{
			case SignWorkstepDocument_v2:
			{
				GenericWorkstepControllerReturnTypeClass r = AsyncMethods.signWorkstepDocument_v2(dataList, workstepId, webService, transactionInformation);
				if (r.getException() != null)
					throw r.getException();
				return new CallResult(r.getWorkstepControllerResult(), r.getWebServiceResult());
			}
			case FinishWorkstep_v2:
			{
				GenericWorkstepControllerReturnTypeClass r = AsyncMethods.finishWorkstep_v2(dataList, workstepId, webService, transactionInformation);
				if (r.getException() != null)
					throw r.getException();
				return new CallResult(r.getWorkstepControllerResult(), r.getWebServiceResult());
			}
			case RejectWorkstep_v2:
				return new CallResult(webService.RejectWorkstep_v2(workstepId, data != null ? data.mRejectReason : "", transactionInformation),
						WebServiceResult.RejectedWorkstep_v1);
			case UndoLastAction_v2:
				return new CallResult(webService.UndoLastAction_v2(workstepId, transactionInformation), WebServiceResult.UndoneLastAction_v1);
			case ConfirmReading_v2:
				return new CallResult(webService.ConfirmReading_v2(workstepId, data.mConfirmReadingRect.mId, transactionInformation),
						WebServiceResult.ConfirmReadingResult_v1);
			case AddAttachmentToWorkstepDocument_v3:
				return new CallResult(webService.AddAttachmentToWorkstepDocument_v3(workstepId, data.mAttachmentbytes,
						data.mAttachmentFilename, data.mAttachmentId, data.mDocRefNumber, transactionInformation),
						WebServiceResult.AttachmentToWorkstepDocument_v1Added);
			case AppendDocumentToWorkstepDocument_v3:
				return new CallResult(webService.AppendDocumentToWorkstepDocument_v3(workstepId, data.mAttachmentbytes,
						data.mAttachmentFilename, data.mAttachmentId, data.mDocRefNumber, transactionInformation),
						WebServiceResult.DocumentToWorkstepDocument_v1Appended);
			case AddTypewriterAnnotations_v2:
				return new CallResult(AsyncMethods.addTypewriterAnnotations_v2(data.mTextAnnotations, workstepId, webService, transactionInformation),
						WebServiceResult.TypewriterAnnotations_v1Added);
			case UpdateLicenseActiveState_v1:
				return new CallResult(webService.UpdateLicenseActiveState_v1(licenseConfiguration, transactionInformation),
						WebServiceResult.LicenseConfigurationProcessed);
			case GetLicenseDetailsForUser_v1:
				return new CallResult(webService.GetLincenseDetailsForUser(licenseConfiguration, transactionInformation),
						WebServiceResult.GetLicenseDetailsForUserProcessed);
			case GetWorkstepInformation_v2:
				return new CallResult(webService.GetWorkstepInformation_v2(workstepId, transactionInformation),
						WebServiceResult.WorkstepInformation_v1);
			default:
				throw new UnsupportedOperationException("No request writer for " + call);
		}
	}
}
