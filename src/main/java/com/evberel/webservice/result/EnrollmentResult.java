/*
 * Parses an enrollment web service reply from a ksoap2 SoapObject into typed fields during
 * construction, then exposes them through getters. fromSoapObject picks the v1 or v2 result
 * wrapper, reads baseResult and branches: on ok it fills the enrollment outcome, completion
 * details and rejected signatures; otherwise it fills only an ErrorInfo. Fields of the branch not
 * taken stay null, zero or false, so callers need getBaseResult before trusting the other getters.
 */
package com.evberel.webservice.result;

import android.util.SparseArray;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import java.util.ArrayList;

import org.repackage.ksoap2.serialization.SoapObject;

public class EnrollmentResult extends AbstractWebServiceResult
{
    /**
     * Outcome read from okInfo; valueOf requires the reply text to match a constant name exactly,
     * including case.
     */
    public enum EnrollmentResultType
    {
        EnrollCompleted, EnrollContinued, EnrollRejected,
    }

    // Property names
    private static final String BASE_RESULT = "baseResult";
    private static final String ERROR_INFO = "errorInfo";
    private static final String ENROLL_RESULT = "enrollResult";
    private static final String DB_SIG_IDS_REMOVED_ON_ENROLL_COMPLETE = "dbSigIdsRemovedOnEnrollComplete";
    private static final String INDEX = "index";
    private static final String REASON = "reason";
    private static final String NR_ENROLLED = "nrEnrolled";
    private static final String NR_NOT_VERIFIED_ENABLED_SIGNATURES = "nrNotVerificationEnabledSignaturesInProfile";
    private static final String REJECTED_SIGNATURES = "rejectedSignatures";
    private static final String PROFILE_ID = "profileId";
    private static final String SIGNATURE_NORMALIZATION_ACTIVE = "signatureNormalizationActive";

    // Property names
    private static final String ERROR_NAME = "error";
    private static final String ERROR_MESSAGE = "errorMsg";

    private static final String INFO_ENROLL_OK = "infoEnrollOk";
    private static final String OK_INFO = "okInfo";

    /**
     * Wrapper property names for the two handled reply versions; v1 is checked first and v2 is
     * read otherwise.
     */
    private static final String RESULT_OBJECT_V1 = "EnrollDynamicProfile_v1Result";
    private static final String RESULT_OBJECT_V2 = "EnrollDynamicProfile_v2Result";

    // enrollment result type
    private EnrollmentResultType mEnrollResult;
    /**
     * Filled only when the outcome is EnrollCompleted; it stays null for EnrollContinued,
     * EnrollRejected and error replies, and the two counts stay 0.
     */
    private String mDbSigIdsRemovedOnEnrollComplete;
    private int mNrEnrolled;
    private int mNrNotVerificationEnabledSignaturesInProfile;
    /**
     * Rejected indexes in reply order; a repeated index appears twice here but keeps only its last
     * reason in mRejectedSignaturesReason, because SparseArray.put replaces.
     */
    private ArrayList<Integer> mRejectedSignaturesNumber;
    private SparseArray<String> mRejectedSignaturesReason;
    private String mProfileId;
    private boolean mSignatureNormalizationActive;
    private BaseResult mBaseResult;

    private ErrorInfo mErrorInfo;

    public EnrollmentResult(SoapObject soapObject)
    {
        // All parsing happens here, so a malformed reply surfaces as an exception from the
        // constructor and no partially built object is returned.
        this.fromSoapObject(soapObject);
    }

    private void fromSoapObject(SoapObject soapObject) throws IllegalArgumentException
    {
        SoapObject enrollResultObject;

        // check version of used enrollment
        if (soapObject.hasProperty(RESULT_OBJECT_V1))
        {
            // v1 takes precedence when both wrappers are present.
            enrollResultObject = (SoapObject) soapObject.getProperty(RESULT_OBJECT_V1);
        }
        else
        {
            // Reached whenever the v1 wrapper is absent; the v2 property is read without a
            // presence check.
            enrollResultObject = (SoapObject) soapObject.getProperty(RESULT_OBJECT_V2);
        }

        // Get result of base webservice call
        this.mBaseResult = BaseResult.valueOf(enrollResultObject.getPrimitivePropertySafelyAsString(BASE_RESULT));

        // If call was ok
        if (mBaseResult == BaseResult.ok)
        {
            // get OkInfo object
            SoapObject okInfo = (SoapObject) enrollResultObject.getProperty(OK_INFO);
            // valueOf throws IllegalArgumentException for any string not naming an
            // EnrollmentResultType constant, aborting construction.
            this.mEnrollResult = EnrollmentResultType.valueOf(okInfo.getPrimitivePropertySafelyAsString(ENROLL_RESULT));

            // get InfoEnrollOk object
            if (mEnrollResult == EnrollmentResultType.EnrollCompleted)
            {
                // Completion details exist only for EnrollCompleted; Integer.parseInt on the two
                // counts throws NumberFormatException on empty or non-numeric text.
                SoapObject infoEnrollOkObject = (SoapObject) okInfo.getProperty(INFO_ENROLL_OK);
                this.mDbSigIdsRemovedOnEnrollComplete = infoEnrollOkObject.getPrimitivePropertySafelyAsString(DB_SIG_IDS_REMOVED_ON_ENROLL_COMPLETE);
                this.mNrEnrolled = Integer.parseInt(infoEnrollOkObject.getPrimitivePropertySafelyAsString(NR_ENROLLED));
                this.mNrNotVerificationEnabledSignaturesInProfile = Integer.parseInt(infoEnrollOkObject.getPrimitivePropertySafelyAsString(NR_NOT_VERIFIED_ENABLED_SIGNATURES));
                this.mProfileId = infoEnrollOkObject.getPrimitivePropertySafelyAsString(PROFILE_ID);
            }

            // get rejected signatures reasons
            SoapObject rejSigs = (SoapObject) okInfo.getProperty(REJECTED_SIGNATURES);
            // Created fresh on every ok reply, so both are empty rather than null when nothing was
            // rejected; e.g. entries with index 1 and 3 give the list [1, 3] and reasons keyed at
            // 1 and 3. On the error branch both stay null.
            mRejectedSignaturesNumber = new ArrayList<Integer>();
            mRejectedSignaturesReason = new SparseArray<String>();
            for (int i = 0; i < rejSigs.getPropertyCount(); i++)
            {
                // get one rejected signature
                SoapObject sig = (SoapObject) rejSigs.getProperty(i);
                // The index sent by the server, not the loop counter i, keys the reason map.
                int index = Integer.parseInt(sig.getPrimitivePropertySafelyAsString(INDEX));
                String reason = sig.getPrimitivePropertySafelyAsString(REASON);
                mRejectedSignaturesNumber.add(index);
                mRejectedSignaturesReason.put(index, reason);
            }

            String sigNormActive = okInfo.getPrimitivePropertySafelyAsString(SIGNATURE_NORMALIZATION_ACTIVE);
            // Case-insensitive match on "true"; any other text, such as "1" or "yes", yields
            // false.
            mSignatureNormalizationActive = sigNormActive.equalsIgnoreCase("true");
        }
        else
        { // Enrollment with error
            // Error branch: only mErrorInfo is filled, and both error fields are read with
            // getPropertySafelyAsString rather than the primitive getter used above.
            SoapObject errorInfo = (SoapObject) enrollResultObject.getProperty(ERROR_INFO);
            mErrorInfo = new ErrorInfo();
            String errName = errorInfo.getPropertySafelyAsString(ERROR_NAME);
            String errMsg = errorInfo.getPropertySafelyAsString(ERROR_MESSAGE);
            mErrorInfo.setErrorID(errName);
            mErrorInfo.setErrorMessage(errMsg);
        }
    }

    /**
     * Null unless baseResult was ok.
     */
    public EnrollmentResultType getEnrollResult()
    {
        return mEnrollResult;
    }

    public String getDbSigIdsRemovedOnEnrollComplete()
    {
        return mDbSigIdsRemovedOnEnrollComplete;
    }

    public int getNrEnrolled()
    {
        return mNrEnrolled;
    }

    public int getNrNotVerificationEnabledSignaturesInProfile()
    {
        return mNrNotVerificationEnabledSignaturesInProfile;
    }

    /**
     * Returns the internal list itself, so changes made by a caller change this result; null after
     * an error reply.
     */
    public ArrayList<Integer> getRejectedSignaturesNumber()
    {
        return mRejectedSignaturesNumber;
    }

    /**
     * Keyed by the server index; look up a reason with an entry from getRejectedSignaturesNumber,
     * not with a list position.
     */
    public SparseArray<String> getRejectedSignaturesReason()
    {
        return mRejectedSignaturesReason;
    }

    public String getProfileId()
    {
        return mProfileId;
    }

    public boolean isSignatureNormalizationActive()
    {
        return mSignatureNormalizationActive;
    }

    /**
     * Non-null only when baseResult was not ok.
     */
    public ErrorInfo getErrorInfo()
    {
        return mErrorInfo;
    }

    public BaseResult getBaseResult()
    {
        return mBaseResult;
    }
}
