/*
 * Reads a signature verification SOAP reply from either the profile or the user verification call
 * into fields, once, in the constructor. baseResult decides the branch. An ok result fills the
 * score, quality level and match flag, and fills the profile ID, name and replacement flag only on
 * a match. Any other result keeps an ErrorInfo built from errorInfo. Fields of the branch not
 * taken keep their defaults of null, 0 or false.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ErrorInfo;

import org.repackage.ksoap2.serialization.SoapObject;

public class SignatureVerifyResult extends AbstractWebServiceResult
{
	private static final String RESULT_OBJECT_PROFILE_V1 = "VerifyUserProfileBySignatureDynamicToDynamic_v1Result";
	private static final String RESULT_OBJECT_USER_V1 = "VerifyUserBySignatureDynamicToDynamic_v1Result";
	private static final String REQUEST_ID = "requestID";
	private static final String BASE_RESULT = "baseResult";
	private static final String ERROR_INFO = "errorInfo";
	private static final String OK_INFO = "okInfo";
	
	private static final String QUALITY_LEVEL = "qualityLevel";
	private static final String SCORE = "score";
	private static final String VERIFY_RESULT = "verifyResult";
	private static final String INFO_VERIFY_MATCH = "infoVerifyMatch";
	private static final String MATCHING_PROFILE_ID = "matchingProfileId";
	private static final String MATCHING_PROFILE_NAME = "matchingProfileName";
	private static final String SIGNATURE_REPLACED = "signatureInProfileReplaced";
	
	private BaseResult mBaseResult;
	private ErrorInfo mErrorInfo;
	private String mQualityLevel;
	private int mScore;
	private boolean mVerifyMatch;
	private String mProfileId;
	private String mProfileName;
	private boolean mSignatureInProfileReplaced;
	
	public SignatureVerifyResult(SoapObject soapObject)
	{
		fromSoapObject(soapObject);
	}
	
	private void fromSoapObject(SoapObject soapObject) throws IllegalArgumentException
	{
		SoapObject resultObject;
		
		// The profile result is used when present; otherwise the user result is read.
		if (soapObject.hasProperty(RESULT_OBJECT_PROFILE_V1))
		{
			resultObject = (SoapObject) soapObject.getProperty(RESULT_OBJECT_PROFILE_V1);
		}
		else
		{
			resultObject = (SoapObject) soapObject.getProperty(RESULT_OBJECT_USER_V1);
		}
		
		// mRequestId is inherited from AbstractWebServiceResult and returned by the getRequestId
		// override below.
		mRequestId = resultObject.getPrimitivePropertySafelyAsString(REQUEST_ID);
		
		// get Result
		String baseResultString = resultObject.getPrimitivePropertySafelyAsString(BASE_RESULT);

		// Text that names no BaseResult constant makes valueOf throw IllegalArgumentException out
		// of the constructor.
		mBaseResult = BaseResult.valueOf(baseResultString);

		if (mBaseResult == BaseResult.ok)
		{
			SoapObject okInfoObject = (SoapObject) resultObject.getProperty(OK_INFO);
			
			String scoreString = okInfoObject.getPrimitivePropertySafelyAsString(SCORE);
			
			// A non-numeric score throws NumberFormatException out of the constructor.
			mScore = Integer.parseInt(scoreString);
			
			mQualityLevel = okInfoObject.getPrimitivePropertySafelyAsString(QUALITY_LEVEL);
			

			String verifyResultString = okInfoObject.getPrimitivePropertyAsString(VERIFY_RESULT);
			// Only the exact text VerifyMatch counts as a match; any other verify result leaves
			// the profile fields null.
			mVerifyMatch = verifyResultString.equals("VerifyMatch");
			
			// Fetched on every ok reply but used only when there is a match.
			SoapObject verifyMatchInfo = (SoapObject) okInfoObject.getProperty(INFO_VERIFY_MATCH);
			
			if (mVerifyMatch)
			{
				mProfileId = verifyMatchInfo.getPrimitivePropertySafelyAsString(MATCHING_PROFILE_ID);
				mProfileName = verifyMatchInfo.getPrimitivePropertySafelyAsString(MATCHING_PROFILE_NAME);
	
				
				String signatureReplacedString = verifyMatchInfo.getPrimitivePropertyAsString(SIGNATURE_REPLACED);
				// The comparison is case-sensitive, so only lowercase "true" sets the flag, unlike
				// Boolean.parseBoolean.
				mSignatureInProfileReplaced = signatureReplacedString.equals("true");
			}
		}
		else
		{
			SoapObject errorInfoObject = (SoapObject) resultObject.getProperty(ERROR_INFO);
			
			mErrorInfo = new ErrorInfo(errorInfoObject);
		}
	}
	
	@Override
	public String getRequestId()
	{
		return mRequestId;
	}

	public String getProfileId()
	{
		return mProfileId;
	}
	
	public String getProfileName()
	{
		return mProfileName;
	}
	
	public boolean isSignatureInProfileReplaced()
	{
		return mSignatureInProfileReplaced;
	}
	
	public String getQualityLevel() 
	{
		return mQualityLevel;
	}
	
	public int getScore()
	{
		return mScore;
	}
	
	public boolean isVerifyMatch()
	{
		return mVerifyMatch;
	}
	
	public ErrorInfo getErrorInfo() {
		return mErrorInfo;
	}

	public BaseResult getBaseResult() {
		return mBaseResult;
	}

}
