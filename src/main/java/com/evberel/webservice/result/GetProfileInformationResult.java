/*
 * Follows the same steps as the add-profile reply, one level deeper. The constructor reads the
 * request id and the base result. On ok it walks okInfo, then profileInfo, to reach the id. On any
 * other base result it builds an ErrorInfo from errorInfo. Only the field of the branch taken is
 * set; the other stays null.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import org.repackage.ksoap2.serialization.SoapObject;

/**
 * Parses a Profile_GetInfo_v3Result response into either an ErrorInfo or the id of the profile
 * found under the requested name (in okInfo/profileInfo).
 */
public class GetProfileInformationResult extends AbstractWebServiceResult
{
	private static final String RESULT_OBJECT_V1 = "Profile_GetInfo_v3Result";
	private static final String REQUEST_ID = "requestID";
	private static final String BASE_RESULT = "baseResult";
	private static final String ERROR_INFO = "errorInfo";
	private static final String OK_INFO = "okInfo";
	private static final String PROFILE_INFO = "profileInfo";
	private static final String PROFILE_ID = "profileId";

	private BaseResult mBaseResult;
	private ErrorInfo mErrorInfo;
	private String mProfileId;

	public GetProfileInformationResult(SoapObject soapObject)
	{
		fromSoapObject(soapObject);
	}

	private void fromSoapObject(SoapObject soapObject) throws IllegalArgumentException
	{
		SoapObject resultObject = (SoapObject) soapObject.getProperty(RESULT_OBJECT_V1);

		mRequestId = resultObject.getPrimitivePropertySafelyAsString(REQUEST_ID);

		// get Result
		String baseResultString = resultObject.getPrimitivePropertySafelyAsString(BASE_RESULT);

		// valueOf throws IllegalArgumentException for text that names no BaseResult constant, and
		// that exception leaves the constructor.
		mBaseResult = BaseResult.valueOf(baseResultString);

		if (mBaseResult == BaseResult.ok)
		{
			SoapObject okInfoObject = (SoapObject) resultObject.getProperty(OK_INFO);

			// The id sits inside profileInfo, not directly in okInfo as in the add-profile reply.
			SoapObject profileInfoObject = (SoapObject) okInfoObject.getProperty(PROFILE_INFO);

			mProfileId = profileInfoObject.getPrimitivePropertySafelyAsString(PROFILE_ID);
		}
		else
		{
			SoapObject errorInfoObject = (SoapObject) resultObject.getProperty(ERROR_INFO);

			mErrorInfo = new ErrorInfo(errorInfoObject);
		}
	}

	/**
	 * Null unless getBaseResult is ok.
	 */
	public String getProfileId()
	{
		return mProfileId;
	}

	public ErrorInfo getErrorInfo() {
		return mErrorInfo;
	}

	public BaseResult getBaseResult() {
		return mBaseResult;
	}
}
