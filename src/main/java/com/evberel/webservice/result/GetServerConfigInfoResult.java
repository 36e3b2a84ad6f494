/*
 * Turns the server-configuration reply into a base result plus either the minimum signature count
 * or an ErrorInfo, all inside the constructor. Unlike the profile replies, the ok value is parsed
 * to an int, so a reply can still fail after its base result is known. On a non-ok base result the
 * count stays 0, the int default. A caller can tell that apart from a real zero only through
 * getBaseResult.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import org.repackage.ksoap2.serialization.SoapObject;

/**
 * Parses a GetServerConfigInfoResult response into either an ErrorInfo or the server's
 * configuration, of which the minimum number of signatures a profile needs for verification is
 * used.
 */
public class GetServerConfigInfoResult extends AbstractWebServiceResult
{
	private static final String RESULT_OBJECT = "GetServerConfigInfoResult";
	private static final String REQUEST_ID = "requestID";
	private static final String BASE_RESULT = "baseResult";
	private static final String ERROR_INFO = "errorInfo";
	private static final String OK_INFO = "okInfo";
	private static final String PROFILE_MIN_NR_SIGNATURES_FOR_VERIFICATION = "profileMinNrSignaturesForVerification";

	private BaseResult mBaseResult;
	private ErrorInfo mErrorInfo;
	private int mProfileMinNrSignaturesForVerification;

	public GetServerConfigInfoResult(SoapObject soapObject)
	{
		fromSoapObject(soapObject);
	}

	private void fromSoapObject(SoapObject soapObject) throws IllegalArgumentException
	{
		SoapObject resultObject = (SoapObject) soapObject.getProperty(RESULT_OBJECT);

		mRequestId = resultObject.getPrimitivePropertySafelyAsString(REQUEST_ID);

		// get Result
		String baseResultString = resultObject.getPrimitivePropertySafelyAsString(BASE_RESULT);

		// The base result is parsed before either branch. Unknown text throws
		// IllegalArgumentException, and neither okInfo nor errorInfo is read.
		mBaseResult = BaseResult.valueOf(baseResultString);

		if (mBaseResult == BaseResult.ok)
		{
			SoapObject okInfoObject = (SoapObject) resultObject.getProperty(OK_INFO);

			// The count must be a decimal integer, or Integer.parseInt throws NumberFormatException.
			mProfileMinNrSignaturesForVerification = Integer.parseInt(
					okInfoObject.getPrimitivePropertySafelyAsString(PROFILE_MIN_NR_SIGNATURES_FOR_VERIFICATION));
		}
		else
		{
			SoapObject errorInfoObject = (SoapObject) resultObject.getProperty(ERROR_INFO);

			mErrorInfo = new ErrorInfo(errorInfoObject);
		}
	}

	/**
	 * Meaningful only when getBaseResult is ok; otherwise it returns 0.
	 */
	public int getProfileMinNrSignaturesForVerification()
	{
		return mProfileMinNrSignaturesForVerification;
	}

	public ErrorInfo getErrorInfo() {
		return mErrorInfo;
	}

	public BaseResult getBaseResult() {
		return mBaseResult;
	}
}
