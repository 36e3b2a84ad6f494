/*
 * Turns server error info into user-facing dialogs. The instance method handleError looks up a
 * string resource named after the error ID by reflection on R.string and rewrites the message with
 * it. It then picks a GenericSimpleDialog type by comparing the ID with WebServiceResult names and
 * shows it through the stored fragment manager. The static parseErrorInfo stores the error on a
 * workstep document and localizes it the same way. It lets SdkManager handle it first, shows a
 * dialog only when asked and not handled, and marks a given sync state as failed. It returns
 * whether the error matches the document-not-exists resource.
 */
package com.evberel.handler;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.AllowingStateLossDialogFragment;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.SyncStateManager;

import exceptions.WebServiceWrongResultException;

import java.lang.reflect.Field;

public class ErrorHandler {
    private static final String TAG = "ErrorHandler";

    private FragmentManager mFragmentManager;
    private FragmentActivity mActivity;

    private final static int DOCUMENT_NOT_EXISTS_ERROR = 12461;

    /**
     * Evaluates to "ERROR_12461"; parseErrorInfo looks up an R.string field of this name to detect
     * that error.
     */
    static final String DOCUMENT_NOT_EXISTS_ERROR_CODE = "ERROR_" + DOCUMENT_NOT_EXISTS_ERROR;

    private static final String ERROR_PREFIX = "ERROR_";

    /**
     * The fragment manager comes from the activity here and can be replaced later through
     * setFragmentManager.
     */
    public ErrorHandler(FragmentActivity activity) {
        mActivity = activity;
        mFragmentManager = activity.getSupportFragmentManager();
    }

    public void handleError(ErrorInfo errorInfo) {
        handleError(errorInfo, null, null);
    }

    @SuppressLint("CommitTransaction")
    public void handleError(ErrorInfo errorInfo, String bioUserLogin, String profileName) {
        if (errorInfo == null) {
            return;
        }

        Field field = null;
        int stringResource = -1;

        // Looks for an R.string field whose name equals the error ID. Any failure, including an
        // unknown name or a null ID, is swallowed and leaves field null or stringResource at -1.
        // For a static field, the argument given to getInt is ignored.
        try {
            String errorId = errorInfo.mErrorID;
            field = R.string.class.getDeclaredField(errorId);
            stringResource = field.getInt(field);
        } catch (Exception ignored) {
        }

        // When a resource matches, the message becomes the localized text, with ERR0016 formatted
        // with the product name. The ID becomes the error_generic text, so unless that text equals
        // a WebServiceResult name, the error ends in the UNKNOWN_ERROR dialog.
        if (field != null && stringResource != -1) {
            //first check for custom message
            if (errorInfo.mErrorID.equals(AppContext.mResources.getResourceEntryName(R.string.ERR0016))) {
                errorInfo.mErrorMessage = mActivity.getString(stringResource, AppContext.getProductName());
            } else {
                errorInfo.mErrorMessage = mActivity.getString(stringResource);
            }
            errorInfo.mErrorID = mActivity.getString(R.string.error_generic);
        }

        String errorCode = errorInfo.getErrorID();
        AllowingStateLossDialogFragment dialog;
        SIGNificantLog.d(TAG, errorInfo.getErrorID() + " occurred!");
        // Matching uses the toString() of each WebServiceResult constant, so the error ID must
        // equal that string exactly.
        if (errorCode.equals(WebServiceResult.DeviceProfileAlreadyEnrolled.toString())) {
            dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.PROFILE_ALREADY_ENROLLED);
        } else if (errorCode.equals(WebServiceResult.BioUserUnknown.toString())) {
            Bundle errorBundle = new Bundle();
            errorBundle.putString("BIOUSER_UNKNOWN_BIOUSER", bioUserLogin);
            dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.BIOUSER_UNKNOWN, errorBundle);
        } else if (errorCode.equals(WebServiceResult.EncryptedSignatureDataDecryptionFailed.toString())) {
            dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.SIGNATURE_DECYPTION_FAILD);
        } else if (errorCode.equals(WebServiceResult.Network_Generic_Error.toString()) || errorCode.equals(WebServiceResult.NoInternetConnection.toString())) {
            dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
        } else if (errorCode.equals(WebServiceResult.MalformedURLError.toString())) {
            dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.MALFORMED_URL);
        } else if (errorCode.equals(WebServiceResult.WebService_Generic_Error.toString())) {
            dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.GENERIC_ERROR);
        } else if (errorCode.equals(WebServiceResult.ProfileUnknown.toString())) {
            Bundle errorBundle = new Bundle();
            errorBundle.putString("PROFILE_UNKNOWN_PROFILE", profileName);
            dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.PROFILE_UNKNOWN, errorBundle);
        } else if (errorCode.equals(WebServiceResult.NoProfileToCompare.toString())) {
            // With a non-empty profile name this shows the same PROFILE_INACTIVE dialog as
            // ProfileNotActive; with a null or empty name it shows NO_PROFILE_TO_COMPARE instead.
            if (profileName != null && profileName.length() > 0) {
                Bundle messageBundle = new Bundle();
                messageBundle.putString("PROFILE_INACTIVE_PROFILE", profileName);
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.PROFILE_INACTIVE, messageBundle);
            } else {
                dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.NO_PROFILE_TO_COMPARE);
            }
        } else if (errorCode.equals(WebServiceResult.BioUserInactive.toString())) {
            Bundle errorBundle = new Bundle();
            errorBundle.putString("BIOUSER_INACTIVE_BIOUSER", bioUserLogin);
            dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.BIOUSER_INACTIVE, errorBundle);
        } else if (errorCode.equals(WebServiceResult.SignaturePlausibilityCheckFailed.toString())) {
            dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.INVALID_SIGNATURE);
        } else if (errorCode.equals(WebServiceResult.ProfileNotActive.toString())) {
            Bundle messageBundle = new Bundle();
            messageBundle.putString("PROFILE_INACTIVE_PROFILE", profileName);
            dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.PROFILE_INACTIVE, messageBundle);
        } else {
            Bundle messageBundle = new Bundle();
            messageBundle.putString("UNKNOWN_ERROR_TITLE", errorInfo.getErrorID());
            messageBundle.putString("UNKNOWN_ERROR_MESSAGE", errorInfo.getErrorMessage());
            dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.UNKNOWN_ERROR, messageBundle);
        }

        // The dialog is built in every case but shown only while a current activity exists and is
        // not finishing; otherwise it is dropped.
        if (AppContext.mCurrentActivity != null && !AppContext.mCurrentActivity.isFinishing()) {
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            dialog.show(transaction, "Generic_Error");
        }
    }

    /**
     * Returns true only for the document-not-exists error. syncStateId may be null, in which case
     * no sync state is changed.
     */
    public static boolean parseErrorInfo(WorkstepDocument evberelSignatureDocument, ErrorInfo wsErrorInfo, boolean showMessage, WebServiceCall webServiceCall, String syncStateId) {
        // A null document is replaced by a new placeholder so the error can still be stored on it.
        // Since that object is never the current document, it always takes the non-current branch
        // below.
        if (evberelSignatureDocument == null) {
            evberelSignatureDocument = new WorkstepDocument("adhoc_dummy");
        }
        evberelSignatureDocument.mWorkstepErrorInfo = wsErrorInfo;

        boolean isErrorDocumentNotExists = false;

        int resourceId = -1;
        try {
            // Dashes are turned into underscores because resource field names cannot contain them,
            // so "ERROR-12461" finds the field "ERROR_12461". If this lookup fails, the second
            // lookup is skipped, resourceId stays -1 and the flag stays false.
            Field field = R.string.class.getDeclaredField(wsErrorInfo.mErrorID.replace("-", "_"));
            resourceId = field.getInt(field);

            Field documentNotExistsField = R.string.class.getDeclaredField(DOCUMENT_NOT_EXISTS_ERROR_CODE);
            int documentNotExistsResourceId = documentNotExistsField.getInt(documentNotExistsField);
            // Equal resource ids mean the server code names the same field as
            // DOCUMENT_NOT_EXISTS_ERROR_CODE.
            if (resourceId != -1 && resourceId == documentNotExistsResourceId)  {
                isErrorDocumentNotExists = true;
            }

        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException e) {
            e.printStackTrace();
        }

        // wenn der fehlercode vorhanden ist, dann anzeigen (unabhängig welches dokument im vordergrund ist)
        SIGNificantLog.d("DocumentImage, parseErrorInfo, ErrorId: " + wsErrorInfo.mErrorID + ", ErrorMessage: " + wsErrorInfo.mErrorMessage);
        String onlineWorkstepId = evberelSignatureDocument.getWorkstepId();
        // Identity with the document currently held by WorkstepDocumentHandler decides the
        // wording. The current document gets the bare localized text, and other documents get it
        // prefixed with error_workstep_old_failed.
        if (evberelSignatureDocument == WorkstepDocumentHandler.mWorkstepDocument) {
            if (resourceId != -1) {
                evberelSignatureDocument.mLocalizedErrorMessage = AppContext.mResources.getString(resourceId);

                WebServiceWrongResultException exception = new WebServiceWrongResultException(
                        evberelSignatureDocument.mLocalizedErrorMessage);
                String errorString = "DocumentImage, parseErrorInfo, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_ACTUAL_ERROR), bei workstepdocument mit id: "
                        + evberelSignatureDocument.getWorkstepId();
                SIGNificantLog.e("Significant", errorString, null);

                // SdkManager is always told WebService_Server_Error whatever the actual error ID;
                // a dialog follows only if showMessage is set and the SDK did not handle it.
                boolean handled = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Server_Error, webServiceCall, exception, onlineWorkstepId);

                if (showMessage && !handled) {
                    Bundle messageBundle = new Bundle();
                    messageBundle.putString("DialogParameter_LocalizedErrorMessage", evberelSignatureDocument.mLocalizedErrorMessage);

                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ACTUAL_SERVER_ERROR, messageBundle);
                }

                // Pending after-sync actions are cleared only when the error belongs to the
                // current document.
                Action2CallAfterSyncHandler.clear();
            } else {
                // Without a matching resource, the message falls back to the raw error ID behind
                // the error_getworkstepinfo_v1 and error_code texts.
                String message = "";

                if (evberelSignatureDocument.mWorkstepErrorInfo != null) {
                    message = AppContext.mResources.getString(R.string.error_getworkstepinfo_v1) + ":\n" + AppContext.mResources.getString(R.string.error_code)
                            + ": " + evberelSignatureDocument.mWorkstepErrorInfo.mErrorID;
                }

                WebServiceWrongResultException exception = new WebServiceWrongResultException(message);

                String errorString = "DocumentImage, parseErrorInfo, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_GETWORKSTEPINFOV1_ERROR)";
                SIGNificantLog.e("Significant", errorString, null);

                boolean handled = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Server_Error, webServiceCall, exception, onlineWorkstepId);

                if (showMessage && !handled) {
                    Bundle messageBundle = new Bundle();
                    messageBundle.putString("DialogParameter_WorkstepInfoErrorMessage", message);
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR, messageBundle);
                }

                Action2CallAfterSyncHandler.clear();
            }

        } else { // bei nicht aktuellem workstepdokument

            if (resourceId != -1) {
                String errorText = AppContext.mResources.getString(R.string.error_workstep_old_failed) + "\n"
                        + AppContext.mResources.getString(resourceId);

                WebServiceWrongResultException exception = new WebServiceWrongResultException(errorText);

                String errorString = "DocumentImage, parseErrorInfo, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_ACTUAL_ERROR), bei NICHT aktuellem workstepdocument mit id: "
                        + evberelSignatureDocument.getWorkstepId() + ", mit folgender meldung: " + errorText;
                SIGNificantLog.e("Significant", errorString, null);

                boolean handled = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Server_Error, webServiceCall, exception, onlineWorkstepId);

                if (showMessage && !handled) {
                    Bundle messageBundle = new Bundle();
                    messageBundle.putString("DialogParameter_LocalizedErrorMessage", errorText);
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ACTUAL_SERVER_ERROR, messageBundle);
                }
            } else {
                // For a non-current document without a resource, both the raw ID and the raw
                // server message are shown.
                String errorText = AppContext.mResources.getString(R.string.error_workstep_old_failed) + "\n"
                        + AppContext.mResources.getString(R.string.error_getworkstepinfo_v1) + ":\n" + wsErrorInfo.mErrorID + "\n"
                        + wsErrorInfo.mErrorMessage;
                WebServiceWrongResultException exception = new WebServiceWrongResultException(errorText);

                String errorString = "DocumentImage, parseErrorInfo, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_GETWORKSTEPINFOV1_ERROR)";
                SIGNificantLog.e("Significant", errorString, null);

                boolean handled = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Server_Error, webServiceCall, exception, onlineWorkstepId);
                if (showMessage && !handled) {
                    Bundle messageBundle = new Bundle();
                    messageBundle.putString("DialogParameter_WorkstepInfoErrorMessage", errorText);
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR, messageBundle);
                }
            }
        }

        // Applied in every branch, after any dialog: the sync entry is marked as failed and the
        // drawer switches to the sync state list.
        if (syncStateId != null) {
            SyncStateManager.sharedInstance().updateSyncStateBySyncStateId(syncStateId, SyncState.error);
            NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
        }

        return isErrorDocumentNotExists;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }
}
