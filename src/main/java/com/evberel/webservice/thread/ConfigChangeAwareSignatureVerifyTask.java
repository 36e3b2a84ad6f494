/*
 * Verifies a user's dynamic signature against the server in the background and reports a
 * SignatureVerifyResult or an ErrorInfo to the listener. The two constructors differ only in the
 * profile name: the four-argument one sets it to null. doInBackground uses that to choose between
 * verifyUserProfileBySignatureDynamicToDynamic_v1, which takes the profile, and
 * verifyUserBySignatureDynamicToDynamic_v1, which does not. start runs on the executor without
 * recording a start time. Delivery follows the same pattern as the other tasks, logging under
 * EnrollActivity.DEBUG_TAG.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.helper.SIGNificantLog;
import com.evberel.ui.EnrollActivity;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.SignatureVerifyResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.concurrent.Executor;

import org.repackage.ksoap2.serialization.SoapObject;

public class ConfigChangeAwareSignatureVerifyTask
		extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {

	private AbstractWebServiceResult mResult;
	private WebService mWebService;
	private String mBioUserId;
	/**
	 * Null selects the user-wide verification call; any other value selects the profile-specific
	 * one.
	 */
	private String mProfileName;
	private String mEncryptedSignature;

	public ConfigChangeAwareSignatureVerifyTask(
			ConfigChangeAwareAsyncTaskListener listener, WebService webService,
			String bioUserId, String profileName, String encryptedSignature) {

		super(listener);
		this.mWebService = webService;
		this.mBioUserId = bioUserId;
		this.mProfileName = profileName;
		this.mEncryptedSignature = encryptedSignature;
	}

	/**
	 * Leaves mProfileName null, which routes verification to the call without a profile.
	 */
	public ConfigChangeAwareSignatureVerifyTask(
			ConfigChangeAwareAsyncTaskListener listener, WebService webService,
			String bioUserId, String encryptedSignature) {

		super(listener);
		this.mWebService = webService;
		this.mBioUserId = bioUserId;
		this.mProfileName = null;
		this.mEncryptedSignature = encryptedSignature;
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

		// Unlike start in the other tasks here, mCallExecutionStartedTimeMillis is not set, so it
		// keeps whatever value the base class gave it.
		this.executeOnExecutor(executor, new Void[] {});
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params) {

		try {
			SoapObject soapResult = null;
			// Only a null profile name selects the user-wide call.
			if (mProfileName != null) {
				soapResult = mWebService
						.verifyUserProfileBySignatureDynamicToDynamic_v1(
								mBioUserId, mProfileName, mEncryptedSignature);
			} else {
				soapResult = mWebService
						.verifyUserBySignatureDynamicToDynamic_v1(mBioUserId,
								mEncryptedSignature);
			}
			// Both branches yield a SoapObject, so one result type wraps either reply.
			mResult = new SignatureVerifyResult(soapResult);
		} catch (Exception e) {
			mResult = new ErrorInfo(e, ConfigChangeAwareSignatureVerifyTask.class.getSimpleName());
		}
		return mResult;
	}

	@Override
	protected void onPostExecute(final AbstractWebServiceResult result) {

		if (mListener == null) {
			SIGNificantLog
					.d(EnrollActivity.DEBUG_TAG,
							"ConfigChangeAwareAsyncEnrollmentTask, onPostExecute() for task "
									+ mTaskID
									+ " skipped -- no mListener, Status: "
									+ getStatus());
		} else {
			SIGNificantLog.d(EnrollActivity.DEBUG_TAG,
					"ConfigChangeAwareAsyncTaskEnrollment, onPostExecute");

			mListener.handleSignatureVerifyResult(result);
		}
	}

	@Override
	public void onPostFinished() {

		if (mListener == null) {
			SIGNificantLog
					.d(EnrollActivity.DEBUG_TAG,
							"ConfigChangeAwareAsyncEnrollmentTask, onPostFinished() for task "
									+ mTaskID
									+ " skipped -- no mListener, Status: "
									+ getStatus());
		} else {
			SIGNificantLog.d(EnrollActivity.DEBUG_TAG,
					"ConfigChangeAwareAsyncEnrollmentTask, onPostExecute");

			// Delivers the stored mResult, which is null if called before doInBackground has
			// finished.
			mListener.handleSignatureVerifyResult(mResult);
		}
	}

}
