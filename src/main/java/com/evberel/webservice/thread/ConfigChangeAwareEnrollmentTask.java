/*
 * Sends a set of encrypted signatures to the web service for enrollment on a background thread and
 * passes the outcome to the listener. Each constructor fixes an enrollment version and fills only
 * the fields that version reads. doInBackground picks the matching WebService call, wraps the SOAP
 * reply in an EnrollmentResult and turns any exception into an ErrorInfo. The outcome is both
 * returned and kept in mResult, so onPostExecute delivers the returned value and onPostFinished
 * delivers the stored one.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.EnrollmentResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.Calendar;
import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareEnrollmentTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult>
{
	private WebService mWebService = null;
	private String mProfileId = null;

	private boolean mContinuous = false;

	private AbstractWebServiceResult mResult = null;

	private String[] mEncryptedSignatures = null;

	/**
	 * Selects which of the three WebService enrollment calls doInBackground makes.
	 */
	public enum EnrollSignatureVersion { V1, V2, V3 };
	private EnrollSignatureVersion mEnrollSignatureVersion = null;

	private String mBioUserId = null;
	private String mProfileName = null;

	// V3 members, used in enrollSignatureV3()
	private String mRequestId = null;

	/**
	 * Takes the version from the caller and fills the profile id and request id; bio user id and
	 * profile name stay null.
	 */
	public ConfigChangeAwareEnrollmentTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService,
			String profileId, String requestId, boolean continuous, String[] encryptedSignatures,
			EnrollSignatureVersion enrollSignatureVersion)
	{
		super(listener);
		mWebService = webService;
		mProfileId = profileId;
		mRequestId = requestId;
		mContinuous = continuous;
		mEncryptedSignatures = encryptedSignatures;
		mEnrollSignatureVersion = enrollSignatureVersion;
	}

	/**
	 * Always selects V2; mRequestId stays null because the V2 call does not take it.
	 */
	public ConfigChangeAwareEnrollmentTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService,
			String profileId, boolean continuous, String[] encryptedSignatures)
	{
		super(listener);
		mWebService = webService;
		mProfileId = profileId;
		mContinuous = continuous;
		mEncryptedSignatures = encryptedSignatures;
		mEnrollSignatureVersion = EnrollSignatureVersion.V2;
	}

	/**
	 * Always selects V1, which identifies the user by bio user id and profile name instead of a
	 * profile id.
	 */
	public ConfigChangeAwareEnrollmentTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService,
			String bioUserId, String profileName, boolean continuous, String[] encryptedSignatures)
	{
		super(listener);
		mWebService = webService;
		mBioUserId = bioUserId;
		mProfileName = profileName;
		mContinuous = continuous;
		mEncryptedSignatures = encryptedSignatures;
		mEnrollSignatureVersion = EnrollSignatureVersion.V1;
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone()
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
	public void start(Executor executor)
	{
		// Records the start time in the inherited field before the task is queued on the executor.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();

		executeOnExecutor(executor);
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params)
	{
		try
		{
			SoapObject result = null;

			// Any version other than V1 or V2, including a null mEnrollSignatureVersion, falls
			// through to the V3 call.
			if (mEnrollSignatureVersion == EnrollSignatureVersion.V1)
				result = mWebService.enrollSignatureV1(mBioUserId, mProfileName, mContinuous, mEncryptedSignatures);
			else if (mEnrollSignatureVersion == EnrollSignatureVersion.V2)
				result = mWebService.enrollSignatureV2(mProfileId, mContinuous, mEncryptedSignatures);
			else
				result = mWebService.enrollSignatureV3(mProfileId, mRequestId, mContinuous, mEncryptedSignatures);

			// The raw SoapObject reply is wrapped as it is; nothing here checks its content.
			mResult = new EnrollmentResult(result);

		}
		catch (Exception e)
		{
			// Any Exception, including one thrown while building the EnrollmentResult, becomes an
			// ErrorInfo tagged with this class's simple name, so doInBackground still returns a
			// result.
			mResult = new ErrorInfo(e, ConfigChangeAwareEnrollmentTask.class.getSimpleName());
		}

		// The returned value and mResult are the same object.
		return mResult;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result)
	{
		// With no listener attached, the result is logged and dropped.
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareAsyncEnrollmentTask, onPostExecute() for task " + mTaskID
					+ " skipped -- no mListener, Status: " + getStatus());
			return;
		}

		SIGNificantLog.d("ConfigChangeAwareAsyncTaskEnrollment, onPostExecute");
		mListener.handleEnrollmentTaskResult(result);
	}

	@Override
	public void onPostFinished()
	{
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareAsyncEnrollmentTask, onPostFinished() for task " + mTaskID
					+ " skipped -- no mListener, Status: " + getStatus());
			return;
		}

		SIGNificantLog.d("ConfigChangeAwareAsyncEnrollmentTask, onPostExecute");
		// Delivers the stored mResult, the same object doInBackground returned.
		mListener.handleEnrollmentTaskResult(mResult);
	}
}
