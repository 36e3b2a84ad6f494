/*
 * Reads a User_Add_v1Result SOAP reply into its request ID and BaseResult, once, in the
 * constructor. It builds an ErrorInfo from errorInfo only when the result is not ok, so
 * getErrorInfo returns null on success.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import org.repackage.ksoap2.serialization.SoapObject;

public class UserAddResult extends AbstractWebServiceResult
{
	private static final String RESULT_OBJECT_V1 = "User_Add_v1Result";
	private static final String REQUEST_ID = "requestID";
	private static final String BASE_RESULT = "baseResult";
	private static final String ERROR_INFO = "errorInfo";
	
	private BaseResult mBaseResult;
	private ErrorInfo mErrorInfo;
	
	
	public UserAddResult(SoapObject soapObject)
	{
		fromSoapObject(soapObject);
	}
	
	private void fromSoapObject(SoapObject soapObject) throws IllegalArgumentException
	{
		SoapObject resultObject = (SoapObject) soapObject.getProperty(RESULT_OBJECT_V1);
		
		// mRequestId is a field inherited from AbstractWebServiceResult.
		mRequestId = resultObject.getPrimitivePropertySafelyAsString(REQUEST_ID);
		
		// get Result
		String baseResultString = resultObject.getPrimitivePropertySafelyAsString(BASE_RESULT);
		
		// valueOf throws IllegalArgumentException for text that names no BaseResult constant, and
		// the constructor lets it propagate.
		mBaseResult = BaseResult.valueOf(baseResultString);
		
		if (mBaseResult != BaseResult.ok)
		{
			SoapObject errorInfoObject = (SoapObject) resultObject.getProperty(ERROR_INFO);
		
			mErrorInfo = new ErrorInfo(errorInfoObject);
		}
	}

	public ErrorInfo getErrorInfo() {
		return mErrorInfo;
	}

	public BaseResult getBaseResult() {
		return mBaseResult;
	}
}
