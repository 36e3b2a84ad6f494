/*
 * Parses a token-length SOAP reply: the Success flag decides whether the raw Result string or the
 * error code and message are stored, and the getters return them.
 */
package com.evberel.webservice.result;

import org.repackage.ksoap2.serialization.SoapObject;

public class GetTokenLengthTaskResult extends AbstractWebServiceResult {
    private static final String GetTokenLength_v1Result = "GetTokenLength_v1Result";
    private static final String SUCCESS = "Success";
    private static final String RESULT = "Result";
    private static final String ERROR = "Error";
    private static final String ERROR_CODE = "Code";
    private static final String ERROR_MESSAGE = "Message";

    private boolean mSuccess;
    private String mResult;
    private String mErrorCode;
    private String mErrorMessage;

    public GetTokenLengthTaskResult(SoapObject soapObject) {
        fromSoapObject(soapObject);
    }

    private void fromSoapObject(SoapObject soapObject) throws IllegalArgumentException {
        // The cast assumes the result node is a complex SoapObject and not a primitive.
        SoapObject getSignTaskNode = (SoapObject) soapObject.getProperty(GetTokenLength_v1Result);

        // parseBoolean treats anything other than "true", ignoring case, as failure.
        mSuccess = Boolean.parseBoolean(getSignTaskNode.getPrimitivePropertySafelyAsString(SUCCESS));

        if (mSuccess) {
            // The result is kept as the raw string, not converted to a number; the error fields
            // stay null on this branch, and mResult stays null on the other.
            mResult = getSignTaskNode.getPrimitivePropertySafelyAsString(RESULT);
        } else {
            SoapObject error = (SoapObject) getSignTaskNode.getProperty(ERROR);
            mErrorCode = error.getPrimitivePropertySafelyAsString(ERROR_CODE);
            mErrorMessage = error.getPrimitivePropertySafelyAsString(ERROR_MESSAGE);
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
