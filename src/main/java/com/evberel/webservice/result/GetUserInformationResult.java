/*
 * Parses a user-information SOAP reply. The request ID and baseResult are read from the result
 * node, and then either an ErrorInfo is built or the user's ID, display name, six counters, status
 * and validation level are read. Parsing happens once, in the constructor. Fields of the branch
 * not taken stay null or 0.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import org.repackage.ksoap2.serialization.SoapObject;

public class GetUserInformationResult extends AbstractWebServiceResult {
    private static final String User_GetInfo_v1Result = "User_GetInfo_v1Result";
    private static final String REQUEST_ID = "requestID";
    private static final String BASE_RESULT = "baseResult";
    private static final String ERROR_INFO = "errorInfo";
    private static final String OK_INFO = "okInfo";
    private static final String USER_INFO = "userInfo";
    private static final String BIO_USER_ID = "bioUserId";
    private static final String DISPLAY_NAME = "displayName";
    private static final String STAT_DYNAMIC_FAILED_COUNT = "statDynamicFailedCount";
    private static final String STAT_DYNAMIC_FAILED_SEQ_COUNT = "statDynamicFailedSeqCount";
    private static final String STAT_DYNAMIC_SUCCESS_COUNT = "statDynamicSuccessCount";
    private static final String STAT_STATIC_FAILED_COUNT = "statStaticFailedCount";
    private static final String STAT_STATIC_FAILED_SEQ_COUNT = "statStaticFailedSeqCount";
    private static final String STAT_STATIC_SUCCESS_COUNT = "statStaticSuccessCount";
    private static final String USER_STATUS = "userStatus";
    private static final String VALIDATION_LEVEL = "validationLevel";

    private BaseResult mBaseResult;
    private ErrorInfo mErrorInfo;
    private String mBioUserId;
    private String mDisplayName;
    private int mStatDynamicFailedCount;
    private int mStatDynamicFailedSeqCount;
    private int mStatDynamicSuccessCount;
    private int mStatStaticFailedCount;
    private int mStatStaticFailedSeqCount;
    private int mStatStaticSuccessCount;
    private UserStatus mUserStatus;
    private ValidationLevel mValidationLevel;

    public GetUserInformationResult(SoapObject soapObject) {
        fromSoapObject(soapObject);
    }

    private void fromSoapObject(SoapObject soapObject) throws IllegalArgumentException {
        SoapObject getUserInformationNode = (SoapObject) soapObject.getProperty(User_GetInfo_v1Result);

        // Stored in mRequestId, which is not declared here and so is inherited from
        // AbstractWebServiceResult.
        mRequestId = getUserInformationNode.getPrimitivePropertySafelyAsString(REQUEST_ID);
        // valueOf needs the exact constant name; an unknown name throws IllegalArgumentException
        // out of the constructor.
        mBaseResult = BaseResult.valueOf(getUserInformationNode.getPrimitivePropertySafelyAsString(BASE_RESULT));

        if (mBaseResult != BaseResult.ok) {
            SoapObject errorInfoNode = (SoapObject) getUserInformationNode.getProperty(ERROR_INFO);
            // ErrorInfo is built straight from the SOAP node; no user fields are read on this
            // branch.
            mErrorInfo = new ErrorInfo(errorInfoNode);
        } else {
            SoapObject okInfoNode = (SoapObject) getUserInformationNode.getProperty(OK_INFO);
            // okInfo and userInfo are expected to be complex SoapObjects, as the casts require.
            SoapObject userInfo = (SoapObject) okInfoNode.getProperty(USER_INFO);

            mBioUserId = userInfo.getPrimitivePropertySafelyAsString(BIO_USER_ID);
            mDisplayName = userInfo.getPrimitivePropertySafelyAsString(DISPLAY_NAME);
            // Each counter is parsed as a decimal Integer and unboxed into an int; for example,
            // "3" gives 3, while an empty or non-numeric value throws NumberFormatException and
            // aborts the constructor.
            mStatDynamicFailedCount = Integer.valueOf(userInfo.getPrimitivePropertySafelyAsString(STAT_DYNAMIC_FAILED_COUNT));
            mStatDynamicFailedSeqCount = Integer.valueOf(userInfo.getPrimitivePropertySafelyAsString(STAT_DYNAMIC_FAILED_SEQ_COUNT));
            mStatDynamicSuccessCount = Integer.valueOf(userInfo.getPrimitivePropertySafelyAsString(STAT_DYNAMIC_SUCCESS_COUNT));
            mStatStaticFailedCount = Integer.valueOf(userInfo.getPrimitivePropertySafelyAsString(STAT_STATIC_FAILED_COUNT));
            mStatStaticFailedSeqCount = Integer.valueOf(userInfo.getPrimitivePropertySafelyAsString(STAT_STATIC_FAILED_SEQ_COUNT));
            mStatStaticSuccessCount = Integer.valueOf(userInfo.getPrimitivePropertySafelyAsString(STAT_STATIC_SUCCESS_COUNT));
            // Status and validation level are parsed by exact enum name, for example "Active"; any
            // other text throws IllegalArgumentException.
            mUserStatus = UserStatus.valueOf(userInfo.getPrimitivePropertySafelyAsString(USER_STATUS));
            mValidationLevel = ValidationLevel.valueOf(userInfo.getPrimitivePropertySafelyAsString(VALIDATION_LEVEL));
        }
    }

    /**
     * Constant names must match the strings the server sends, because the parser maps them by
     * name.
     */
    public enum UserStatus {
        Inactive,
        Active,
    }

    /**
     * Parsed by name like UserStatus, so renaming a constant breaks parsing of that server value.
     */
    public enum ValidationLevel {
        Undefined,
        Default,
        Off,
    }

    public String getBioUserId() {
        return mBioUserId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int getStatDynamicFailedCount() {
        return mStatDynamicFailedCount;
    }

    public int getStatDynamicFailedSeqCount() {
        return mStatDynamicFailedSeqCount;
    }

    public int getStatDynamicSuccessCount() {
        return mStatDynamicSuccessCount;
    }

    public int getStatStaticFailedCount() {
        return mStatStaticFailedCount;
    }

    public int getStatStaticFailedSeqCount() {
        return mStatStaticFailedSeqCount;
    }

    public int getStatStaticSuccessCount() {
        return mStatStaticSuccessCount;
    }

    public UserStatus getUserStatus() {
        return mUserStatus;
    }

    public ValidationLevel getValidationLevel() {
        return mValidationLevel;
    }

    public ErrorInfo getErrorInfo() {
        return mErrorInfo;
    }

    public BaseResult getBaseResult() {
        return mBaseResult;
    }
}
