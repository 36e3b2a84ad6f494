/*
 * Holds the reply to a SetSignTaskResult call, read from either a SOAP reply or a JSON string. It
 * keeps a success flag plus either a Result text on success or an error Code and Message on
 * failure. The SOAP path picks the wrapper element by server version, and the JSON path fills only
 * the flag and the error fields.
 */
package com.evberel.webservice.result;

import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.online.SOPOnlineCommunication;

import org.json.JSONException;
import org.json.JSONObject;
import org.repackage.ksoap2.serialization.SoapObject;

public class SetSignTaskResultResult extends AbstractWebServiceResult
{
	private static final String SetSignTaskResult_V1Result = "SetSignTaskResult_V1Result";
	private static final String SetSignTaskResult_V2Result = "SetSignTaskResult_V2Result";
	private static final String SUCCESS = "Success";
	private static final String RESULT = "Result";
	
	private static final String ERROR = "Error";
	private static final String ERROR_CODE = "Code";
	private static final String ERROR_MESSAGE = "Message";

	private boolean mSuccess;
	private String mErrorCode;
	private String mErrorMessage;
	private String mResult;
	
	/**
	 * Starts as success with all text fields null.
	 */
	public SetSignTaskResultResult()
	{
		mSuccess = true;
	}
	
	public SetSignTaskResultResult(SoapObject soapObject)
	{
		// Without a version the reply is read as V1.
		fromSoapObject(SOPOnlineCommunication.ServerVersion.V1, soapObject);
	}

	public SetSignTaskResultResult(SOPOnlineCommunication.ServerVersion version, SoapObject soapObject)
	{
		fromSoapObject(version, soapObject);
	}

	public SetSignTaskResultResult(JSONObject jsonObject) throws JSONException {
		// getBoolean and getJSONObject throw JSONException when a key is missing or has the wrong
		// type, and this constructor passes it on; Result is never read from JSON, so getResult
		// returns null here.
		boolean success = jsonObject.getBoolean(SUCCESS);
		mSuccess = success;

		if (!mSuccess)
		{
			JSONObject errorObject = jsonObject.getJSONObject(ERROR);

			mErrorCode = errorObject.getString(ERROR_CODE);
			mErrorMessage = errorObject.getString(ERROR_MESSAGE);
		}
	}

	/**
	 * Logs the raw text, then returns null for null input, malformed input or any missing field
	 * rather than throwing.
	 */
	public static SetSignTaskResultResult fromJSONString(String jsonString)
	{
		if (jsonString == null)
		{
			return null;
		}
		SIGNificantLog.d("SOPDesktopActivity", jsonString);

		try {
			JSONObject jsonObject = new JSONObject(jsonString);

			return new SetSignTaskResultResult(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void fromSoapObject(SOPOnlineCommunication.ServerVersion version, SoapObject soapObject) throws IllegalArgumentException
	{
		SoapObject resultObject;
		// Only V3 reads the V2Result element; V1 and every other version read V1Result.
		if (version == SOPOnlineCommunication.ServerVersion.V3)
		{
			resultObject = (SoapObject) soapObject.getProperty(SetSignTaskResult_V2Result);
		}
		else
		{
			resultObject = (SoapObject) soapObject.getProperty(SetSignTaskResult_V1Result);
		}
		
		String successValue = resultObject.getPrimitivePropertySafelyAsString(SUCCESS);
		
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
