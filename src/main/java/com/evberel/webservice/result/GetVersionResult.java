/*
 * Reads a SOAP version reply into plain fields once, in the constructor, so callers only use the
 * getters afterwards. The GetVersion_v1Result child carries a Success flag: when it is true the
 * Result text is kept, otherwise the Code and Message of the nested Error object are kept, and the
 * fields of the branch not taken stay null.
 */
package com.evberel.webservice.result;

import org.repackage.ksoap2.serialization.SoapObject;

public class GetVersionResult extends AbstractWebServiceResult
{
	private static final String GetVersion_v1Result = "GetVersion_v1Result";
	private static final String SUCCESS = "Success";
	private static final String RESULT = "Result";
	
	private static final String ERROR = "Error";
	private static final String ERROR_CODE = "Code";
	private static final String ERROR_MESSAGE = "Message";

	private boolean mSuccess;
	private String mErrorCode;
	private String mErrorMessage;
	private String mResult;
	
	public GetVersionResult(SoapObject soapObject)
	{
		fromSoapObject(soapObject);
	}
	
	private void fromSoapObject(SoapObject soapObject) throws IllegalArgumentException
	{
		SoapObject resultObject = (SoapObject) soapObject.getProperty(GetVersion_v1Result);
		
		String successValue = resultObject.getPrimitivePropertySafelyAsString(SUCCESS);
		
		// Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
		// different value counts as failure and leads to the Error branch.
		mSuccess = Boolean.parseBoolean(successValue);
		
		if (mSuccess)
		{
			mResult = resultObject.getPrimitivePropertySafelyAsString(RESULT);
		}
		else
		{
			SoapObject errorObject = (SoapObject) resultObject.getProperty(ERROR);
			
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

	public String getResult() {
		return mResult;
	}
	
}
