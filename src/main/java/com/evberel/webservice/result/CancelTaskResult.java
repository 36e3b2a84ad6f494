/*
 * Builds the cancel outcome in the constructor from the reply's result object. The Success flag
 * decides whether the Error element is read; after a success, the code and message stay null.
 */
package com.evberel.webservice.result;

import org.repackage.ksoap2.serialization.SoapObject;

/**
 * Reply of CancelTask_V1: CancelTask_V1Result with Success, and Error{Code,Message} when the
 * server refused to cancel.
 */
public class CancelTaskResult extends AbstractWebServiceResult
{
	private static final String CancelTask_V1Result = "CancelTask_V1Result";
	private static final String SUCCESS = "Success";

	private static final String ERROR = "Error";
	private static final String ERROR_CODE = "Code";
	private static final String ERROR_MESSAGE = "Message";

	private boolean mSuccess;
	private String mErrorCode;
	private String mErrorMessage;

	public CancelTaskResult(SoapObject soapObject)
	{
		fromSoapObject(soapObject);
	}

	private void fromSoapObject(SoapObject soapObject) throws IllegalArgumentException
	{
		SoapObject resultObject = (SoapObject) soapObject.getProperty(CancelTask_V1Result);

		String successValue = resultObject.getPrimitivePropertySafelyAsString(SUCCESS);

		// Boolean.parseBoolean gives true only for "true" in any letter case. Any other text,
		// including null, counts as a refusal, and the Error element is then read.
		mSuccess = Boolean.parseBoolean(successValue);

		if (!mSuccess)
		{
			SoapObject errorObject = (SoapObject) resultObject.getProperty(ERROR);

			// Code and message are kept as plain text and are not parsed.
			mErrorCode = errorObject.getPrimitivePropertySafelyAsString(ERROR_CODE);
			mErrorMessage = errorObject.getPrimitivePropertySafelyAsString(ERROR_MESSAGE);
		}
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public String getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
