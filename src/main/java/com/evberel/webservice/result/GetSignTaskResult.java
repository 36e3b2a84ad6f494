/*
 * Holds the state and signing description of a sign task, built from a SOAP reply (V1 or V2 result
 * node), from a JSON reply, or as a bare default. Both parsers read Success first, then fill
 * either the error code and message or the task state. Only for an Active task with a description
 * do they load the licence flag, certificate, background image, signing area, binding XML,
 * positioning and optional document area. The SOAP path loads the description only on request and
 * also reads caption texts; the JSON path maps numeric task states and reads creation ticks only
 * for active tasks. Each rectangle is a four-element list ordered X, Y, Width, Height.
 */
package com.evberel.webservice.result;

import android.text.TextUtils;

import com.evberel.enums.SigPositioningType;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.online.SOPOnlineCommunication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.repackage.ksoap2.serialization.SoapObject;

public class GetSignTaskResult extends AbstractWebServiceResult {

    private static final String GetSignTask_V1Result = "GetSignTask_V1Result";
    private static final String GetSignTask_V2Result = "GetSignTask_V2Result";
    private static final String SUCCESS = "Success";
    private static final String RESULT = "Result";
    private static final String ERROR = "Error";
    private static final String ERROR_CODE = "Code";
    private static final String ERROR_MESSAGE = "Message";
    private static final String TASK_STATE = "TaskState";
    private static final String HAS_DESCRIPTION = "HasDescription";
    private static final String TEXTS = "Texts";
    private static final String CAPTION = "Caption";
    private static final String TEXT = "Text";
    private static final String ISLICENSED = "IsLicensed";
    private static final String BIOMETRIC_ENCRYPTION_CERTIFICATE = "BiometricEncryptionCertificate";
    private static final String SigningBackgroundImage = "SigningBackgroundImage";
    private static final String SigningAreaInPixelsFromUpperLeft = "SigningAreaInPixelsFromUpperLeft";
    private static final String X = "X";
    private static final String Y = "Y";
    private static final String WIDTH = "Width";
    private static final String HEIGHT = "Height";
    private static final String DESCRIPTION = "Description";
    private static final String BINDING_XML = "BindingXml";
    private static final String CREATION_TICKS = "CreationTicks";
    private static final String SIGNATURE_POSITIONING = "SignaturePositioning";
    private static final String DOCUMENT_AREA_IN_PIXELS_FROM_UPPER_LEFT = "DocumentAreaInPixelsFromUpperLeft";

    /**
     * The SOAP path maps TaskState by exact constant name and the JSON path by the numbers 1 to 5,
     * so renaming a constant breaks SOAP parsing.
     */
    public enum TaskState {
        Deleted,
        Active,
        InactiveAccepted,
        InactiveRejected,
        InactiveUndefined,
    }

    // success
    private boolean mSuccess;

    // error
    private String mErrorCode;
    private String mErrorMessage;

    // result
    private TaskState mTaskState;
    private boolean mHasDescription;
    private HashMap<String, String> mTexts;
    private boolean mIsLicensed;
    private String mBiometricEncryptionCertificate;
    private String mSigningBackgroundImage;
    /**
     * Stays null until a description is parsed; after that it holds X, Y, Width and Height in that
     * order.
     */
    private ArrayList<Float> mSigningAreaInPixelsFromUpperLeft;
    private String mBindingXml;
    private long mCreationTicks;
    /**
     * Stays withinfield when no description is parsed or when the reply gives no positioning.
     */
    private SigPositioningType mSignaturePositioning = SigPositioningType.withinfield;
    /**
     * Starts empty and is replaced by a new list when a description is parsed; it stays empty when
     * the reply has no document area.
     */
    private ArrayList<Float> mDocumentAreaInPixelsFromUpperLeft = new ArrayList<>();

    /**
     * Describes a successful, active task without a description; texts, areas and binding XML stay
     * unset, and hasDescription returning false tells callers not to read them.
     */
    public GetSignTaskResult() {
        mSuccess = true;
        mTaskState = TaskState.valueOf("Active");
        mHasDescription = false;
    }

    /**
     * With forceLoadDescription false, the description is skipped even when the server reports
     * one, so texts, signing area and binding XML stay unset.
     */
    @SuppressWarnings("WeakerAccess")
    public GetSignTaskResult(SOPOnlineCommunication.ServerVersion currentServerVersion, SoapObject soapObject, boolean forceLoadDescription) {
        fromSoapObject(currentServerVersion, soapObject, forceLoadDescription);
    }

    @SuppressWarnings("WeakerAccess")
    public GetSignTaskResult(JSONObject jsonObject) throws JSONException {
        // getBoolean throws JSONException when the key is missing; the strings "true" and "false"
        // are accepted as well as JSON booleans.
        mSuccess = jsonObject.getBoolean(SUCCESS);
        JSONObject result;

        if (!mSuccess) {
            JSONObject error = jsonObject.getJSONObject(ERROR);
            mErrorCode = error.getString(ERROR_CODE);
            mErrorMessage = error.getString(ERROR_MESSAGE);
        } else {
            result = jsonObject.getJSONObject(RESULT);
            if (result != JSONObject.NULL) {
                String taskState = result.getString(TASK_STATE);
                // The task state arrives as a number string; for example, "2" gives
                // InactiveAccepted. Any other value matches no case and leaves mTaskState null, so
                // the Active block is skipped and getTaskState returns null.
                switch (taskState) {
                    case "1":
                        mTaskState = TaskState.valueOf("Active");
                        break;
                    case "2":
                        mTaskState = TaskState.valueOf("InactiveAccepted");
                        break;
                    case "3":
                        mTaskState = TaskState.valueOf("InactiveRejected");
                        break;
                    case "4":
                        mTaskState = TaskState.valueOf("InactiveUndefined");
                        break;
                    case "5":
                        mTaskState = TaskState.valueOf("Deleted");
                        break;
                }

                if (mTaskState == TaskState.Active) {
                    mHasDescription = result.getBoolean(HAS_DESCRIPTION);
                    // Creation ticks are read only for active tasks here; other states leave 0.
                    mCreationTicks = result.getLong(CREATION_TICKS);
                    // isNull is true for a missing key or a JSON null, so a task flagged with a
                    // description can still have every description field unset.
                    if (mHasDescription && !result.isNull(DESCRIPTION)) {
                        JSONObject description = result.getJSONObject(DESCRIPTION);
                        mIsLicensed = description.getBoolean(ISLICENSED);
                        mBiometricEncryptionCertificate = description.getString(BIOMETRIC_ENCRYPTION_CERTIFICATE);
                        mSigningBackgroundImage = description.getString(SigningBackgroundImage);
                        JSONObject signingAreaInPixelsFromUpperLeft = description.getJSONObject(SigningAreaInPixelsFromUpperLeft);
                        mSigningAreaInPixelsFromUpperLeft = new ArrayList<>();
                        // Coordinates are read as strings and parsed with Float.valueOf; a
                        // non-numeric value throws NumberFormatException, which fromJSONString
                        // does not catch.
                        mSigningAreaInPixelsFromUpperLeft.add(Float.valueOf(signingAreaInPixelsFromUpperLeft.getString(X)));
                        mSigningAreaInPixelsFromUpperLeft.add(Float.valueOf(signingAreaInPixelsFromUpperLeft.getString(Y)));
                        mSigningAreaInPixelsFromUpperLeft.add(Float.valueOf(signingAreaInPixelsFromUpperLeft.getString(WIDTH)));
                        mSigningAreaInPixelsFromUpperLeft.add(Float.valueOf(signingAreaInPixelsFromUpperLeft.getString(HEIGHT)));
                        mBindingXml = description.getString(BINDING_XML);
                        // Only in hash-binding XML is this exact UTF-8 standalone declaration
                        // removed, and only when a newline follows it; any other declaration stays
                        // in place.
                        if (mBindingXml.contains("HashBinding")) {
                            mBindingXml = mBindingXml.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n", "");
                        }
                        if (description.has(SIGNATURE_POSITIONING)) {
                            // The server sends an ordinal; for example, 0 selects the first
                            // SigPositioningType constant. An index outside the enum throws
                            // ArrayIndexOutOfBoundsException, so the constant order must match the
                            // server's numbering.
                            mSignaturePositioning = SigPositioningType.values()[(description.getInt(SIGNATURE_POSITIONING))];
                        } else {
                            mSignaturePositioning = SigPositioningType.withinfield;
                        }
                        mDocumentAreaInPixelsFromUpperLeft = new ArrayList<>();
                        // The document area is optional; without the key the list stays empty.
                        if(description.has(DOCUMENT_AREA_IN_PIXELS_FROM_UPPER_LEFT)) {
                            JSONObject documentAreaInPixelsFromUpperLeft = description.getJSONObject(DOCUMENT_AREA_IN_PIXELS_FROM_UPPER_LEFT);
                            mDocumentAreaInPixelsFromUpperLeft.add(Float.valueOf(documentAreaInPixelsFromUpperLeft.getString(X)));
                            mDocumentAreaInPixelsFromUpperLeft.add(Float.valueOf(documentAreaInPixelsFromUpperLeft.getString(Y)));
                            mDocumentAreaInPixelsFromUpperLeft.add(Float.valueOf(documentAreaInPixelsFromUpperLeft.getString(WIDTH)));
                            mDocumentAreaInPixelsFromUpperLeft.add(Float.valueOf(documentAreaInPixelsFromUpperLeft.getString(HEIGHT)));
                        }
                    }
                }
            }
        }
    }

    private void fromSoapObject(SOPOnlineCommunication.ServerVersion currentServerVersion, SoapObject soapObject, boolean forceLoadDescription) throws IllegalArgumentException {
        SoapObject getSignTaskNode;

        // Any version other than V1 reads the V2 result node.
        if (currentServerVersion == SOPOnlineCommunication.ServerVersion.V1) {
            getSignTaskNode = (SoapObject) soapObject.getProperty(GetSignTask_V1Result);
        } else {
            getSignTaskNode = (SoapObject) soapObject.getProperty(GetSignTask_V2Result);
        }

        // parseBoolean is true only for "true", ignoring case; any other value, including an
        // absent property, takes the error branch.
        mSuccess = Boolean.parseBoolean(getSignTaskNode.getPrimitivePropertySafelyAsString(SUCCESS));

        if (mSuccess) {
            SoapObject result = (SoapObject) getSignTaskNode.getProperty(RESULT);
            // The state must be an exact enum name such as "Active"; an unknown name throws
            // IllegalArgumentException out of the constructor.
            mTaskState = TaskState.valueOf(result.getPrimitivePropertySafelyAsString(TASK_STATE));

            if (mTaskState == TaskState.Active) {
                mHasDescription = Boolean.parseBoolean(result.getPrimitivePropertySafelyAsString(HAS_DESCRIPTION));
                // The description is loaded only when the server reports one and the caller asked
                // for it.
                if (mHasDescription && forceLoadDescription) {
                    SoapObject description = (SoapObject) result.getProperty(DESCRIPTION);
                    SoapObject texts = (SoapObject) description.getProperty(TEXTS);
                    mTexts = new HashMap<>();
                    // Each child of Texts is a caption and text pair; a duplicate caption keeps
                    // the last text read.
                    for (int i = 0; i < texts.getPropertyCount(); ++i) {
                        SoapObject text = (SoapObject) texts.getProperty(i);
                        String caption = text.getPrimitivePropertySafelyAsString(CAPTION);
                        String theText = text.getPrimitivePropertySafelyAsString(TEXT);
                        mTexts.put(caption, theText);
                    }
                    mIsLicensed = Boolean.parseBoolean(description.getPrimitivePropertySafelyAsString(ISLICENSED));
                    mBiometricEncryptionCertificate = description.getPrimitivePropertySafelyAsString(BIOMETRIC_ENCRYPTION_CERTIFICATE);
                    mSigningBackgroundImage = description.getPrimitivePropertySafelyAsString(SigningBackgroundImage);


                    SoapObject signingAreaInPixelsFromUpperLeft = (SoapObject) description.getProperty(SigningAreaInPixelsFromUpperLeft);
                    mSigningAreaInPixelsFromUpperLeft = new ArrayList<>();
                    mSigningAreaInPixelsFromUpperLeft.add(Float.valueOf(signingAreaInPixelsFromUpperLeft.getPrimitivePropertySafelyAsString(X)));
                    mSigningAreaInPixelsFromUpperLeft.add(Float.valueOf(signingAreaInPixelsFromUpperLeft.getPrimitivePropertySafelyAsString(Y)));
                    mSigningAreaInPixelsFromUpperLeft.add(Float.valueOf(signingAreaInPixelsFromUpperLeft.getPrimitivePropertySafelyAsString(WIDTH)));
                    mSigningAreaInPixelsFromUpperLeft.add(Float.valueOf(signingAreaInPixelsFromUpperLeft.getPrimitivePropertySafelyAsString(HEIGHT)));
                    SIGNificantLog.d("GetSignTaskResult: X: " + String.valueOf(mSigningAreaInPixelsFromUpperLeft.get(0)));
                    SIGNificantLog.d("GetSignTaskResult: Y: " + String.valueOf(mSigningAreaInPixelsFromUpperLeft.get(1)));
                    SIGNificantLog.d("GetSignTaskResult: Width: " + String.valueOf(mSigningAreaInPixelsFromUpperLeft.get(2)));
                    SIGNificantLog.d("GetSignTaskResult: Height: " + String.valueOf(mSigningAreaInPixelsFromUpperLeft.get(3)));

                    mBindingXml = description.getPrimitivePropertySafelyAsString(BINDING_XML);
                    // Removes every XML declaration, matching each one lazily, then trims; for
                    // example, "<?xml version=\"1.0\"?>\n<Binding/>" becomes "<Binding/>".
                    mBindingXml = mBindingXml.replaceAll("\\<\\?xml(.+?)\\?\\>", "").trim();

                    String signaturePositioning = description.getPrimitivePropertySafelyAsString(SIGNATURE_POSITIONING);
                    // TextUtils.isEmpty is true for null or zero length, and both fall back to
                    // withinfield.
                    if (!TextUtils.isEmpty(signaturePositioning)) {
                        mSignaturePositioning = SigPositioningType.values()[Integer.parseInt(signaturePositioning)];
                    } else {
                        mSignaturePositioning = SigPositioningType.withinfield;
                    }

                    mDocumentAreaInPixelsFromUpperLeft = new ArrayList<>();
                    // getPropertySafely returns the given null default when the property is
                    // absent, which makes the document area optional.
                    SoapObject documentAreaInPixelsFromUpperLeft = (SoapObject) description.getPropertySafely(DOCUMENT_AREA_IN_PIXELS_FROM_UPPER_LEFT, null);
                    if(documentAreaInPixelsFromUpperLeft != null) {
                        mDocumentAreaInPixelsFromUpperLeft.add(Float.valueOf(documentAreaInPixelsFromUpperLeft.getPrimitivePropertySafelyAsString(X)));
                        mDocumentAreaInPixelsFromUpperLeft.add(Float.valueOf(documentAreaInPixelsFromUpperLeft.getPrimitivePropertySafelyAsString(Y)));
                        mDocumentAreaInPixelsFromUpperLeft.add(Float.valueOf(documentAreaInPixelsFromUpperLeft.getPrimitivePropertySafelyAsString(WIDTH)));
                        mDocumentAreaInPixelsFromUpperLeft.add(Float.valueOf(documentAreaInPixelsFromUpperLeft.getPrimitivePropertySafelyAsString(HEIGHT)));
                    }
                }
            }

            // Read for every successful reply whatever the task state; Long.parseLong throws
            // NumberFormatException on a non-numeric value.
            mCreationTicks = Long.parseLong(result.getPrimitivePropertySafelyAsString(CREATION_TICKS));
        } else {
            SoapObject error = (SoapObject) getSignTaskNode.getProperty(ERROR);
            mErrorCode = error.getPrimitivePropertySafelyAsString(ERROR_CODE);
            mErrorMessage = error.getPrimitivePropertySafelyAsString(ERROR_MESSAGE);
        }
    }

    /**
     * Returns null for null input or malformed JSON, after printing the stack trace, so callers
     * must check for null; other runtime exceptions raised during parsing still propagate.
     */
    public static GetSignTaskResult fromJSONString(String jsonString) {
        if (jsonString == null) return null;
        SIGNificantLog.d("SOPDesktopActivity", Thread.currentThread().getName() + ": " + jsonString);

        try {
            return new GetSignTaskResult(new JSONObject(jsonString));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public boolean hasDescription() {
        return mHasDescription;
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

    public TaskState getTaskState() {
        return mTaskState;
    }

    public boolean isLicensed() {
        return mIsLicensed;
    }

    /**
     * Null unless a SOAP description was loaded, because the JSON path never fills the texts.
     */
    public HashMap<String, String> getTexts() {
        return mTexts;
    }

    public String getBiometricEncryptionCertificate() {
        return mBiometricEncryptionCertificate;
    }

    public String getSigningBackgroundImage() {
        return mSigningBackgroundImage;
    }

    public ArrayList<Float> getSigningAreaInPixelsFromUpperLeft() {
        return mSigningAreaInPixelsFromUpperLeft;
    }

    public String getBindingXml() {
        return mBindingXml;
    }

    public long getCreationTicks() {
        return mCreationTicks;
    }

    public SigPositioningType getSignaturePositioning() {
        return mSignaturePositioning;
    }

    public ArrayList<Float> getDocumentAreaInPixelsFromUpperLeft() {
        return mDocumentAreaInPixelsFromUpperLeft;
    }

    /**
     * Not taken from the reply: reads a boolean Android resource through AppContext.mResources,
     * which must be set before this is called.
     */
    public boolean getShowSignatureBackgroundAsFullscreen(){
        return AppContext.mResources.getBoolean(R.bool.SIGNificantClient_returns_fullPage_image);
    }

}
