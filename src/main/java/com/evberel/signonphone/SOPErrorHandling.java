/*
 * Turns an error code from the SignOnPhone exchange into a localized dialog title and message,
 * reports the message to the SDK event listener, and then shows it through an ErrorHandler. One
 * shared instance, obtained with sharedInstance(), keeps that ErrorHandler across calls, so
 * setFragmentManager has no effect until handleError has created it. Known codes replace both
 * title and text, some formatted with the task token, while unknown codes pass through unchanged.
 * When the given activity is an SOPPermissionActivity it is finished after handling.
 */
package com.evberel.signonphone;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.evberel.enums.WebServiceResult;
import com.evberel.handler.ErrorHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature_sdk.R;
import com.evberel.ui.SOPPermissionActivity;
import com.evberel.workstepcontroller.ErrorInfo;

/**
 * Singleton class for handling errors within the communication in SignOnPhone mode
 */
public class SOPErrorHandling {

    private final static String DEBUG_TAG = "SOPErrorHandling";

    /**
     * Created on the first sharedInstance() call and then held in this static field.
     */
    private static SOPErrorHandling sSOPErrorHandling;

    /**
     * Built on the first handleError call that has a non-null activity and a true listener result.
     * It is constructed with that activity and reused for all later calls.
     */
    private ErrorHandler          mErrorHandler;

    /**
     * Prevent someone from accidentally instantiating the singleton. This constructor is declared
     * private to prevent direct instantiation.
     * <p>
     * Note that call to static method sharedInstance() from any class achieves instantiation.
     */
    private SOPErrorHandling() {
        super();
    }

    /**
     * Every call after the first returns the same object.
     */
    public static SOPErrorHandling sharedInstance() {
        if (sSOPErrorHandling == null) {
            sSOPErrorHandling = new SOPErrorHandling();
        }

        return sSOPErrorHandling;
    }

    /**
     * After mapping, errorCode is used as the dialog title, not as a code.
     */
    public void handleError(FragmentActivity context, String errorCode, String errorMessage,
            String taskToken) {
        boolean sendError;
        SIGNificantLog.d(DEBUG_TAG,
                "ErrorCode: " + errorCode + ", ErrorMessage: " + errorMessage);

        // With both values null, the title becomes the generic error string and the text the
        // unknown network error string, and handling continues as for any unmapped code.
        if (errorCode == null && errorMessage == null) {
            errorCode = AppContext.mResources.getString(R.string.error_generic);
            errorMessage = AppContext.mResources.getString(R.string.error_network_unknown);
        }

        // A message without a code ends here: the listener is not called and no dialog is shown.
        if (errorCode == null) {
            return;
        }

        // Matching is exact and case-sensitive string equality, so the English server texts below
        // must arrive verbatim.
        switch (errorCode) {
            // The token-error cases share one title, and each except ERR0005 passes taskToken as
            // the format argument of its text.
            case "ERR0002":
                errorCode = AppContext.mResources
                        .getString(R.string.signonphone_dialog_title_token_error);
                errorMessage = AppContext.mResources
                        .getString(R.string.signonphone_dialog_text_no_task_found, taskToken);
                break;
            case "ERR0003":
                errorCode = AppContext.mResources
                        .getString(R.string.signonphone_dialog_title_token_error);
                errorMessage = AppContext.mResources
                        .getString(R.string.signonphone_dialog_text_token_has_invalid_length,
                                taskToken);
                break;
            case "ERR0004":
                errorCode = AppContext.mResources
                        .getString(R.string.signonphone_dialog_title_token_error);
                errorMessage = AppContext.mResources
                        .getString(R.string.signonphone_dialog_text_token_was_modified, taskToken);
                break;
            case "ERR0005":
                errorCode = AppContext.mResources
                        .getString(R.string.signonphone_dialog_title_token_error);
                errorMessage =
                        AppContext.mResources.getString(
                                R.string.signonphone_dialog_text_task_already_processed);
                break;
            // Gives the same title and text as ERR0004.
            case "ERR0007":
                errorCode = AppContext.mResources
                        .getString(R.string.signonphone_dialog_title_token_error);
                errorMessage = AppContext.mResources
                        .getString(R.string.signonphone_dialog_text_token_was_modified, taskToken);
                break;
            case "Token does not exist anymore":
                errorCode = AppContext.mResources
                        .getString(R.string.signonphone_dialog_title_information);
                errorMessage = AppContext.mResources.getString(
                        R.string.signonphone_dialog_text_token_does_not_exist_anymore, taskToken);
                break;
            case "Invalid link error":
                errorCode = AppContext.mResources.getString(R.string.error_generic);
                errorMessage = AppContext.mResources
                        .getString(R.string.signonphone_dialog_text_invalid_link);
                break;
            case "Device is not allowed to sign":
                errorCode = AppContext.mResources.getString(R.string.warning_generic);
                errorMessage = AppContext.mResources
                        .getString(R.string.dialog_message_device_is_not_allowed_to_sign);
                break;
            case "Finger is not allowed to sign":
                errorCode = AppContext.mResources.getString(R.string.warning_generic);
                errorMessage = AppContext.mResources
                        .getString(R.string.dialog_message_finger_is_not_allowed_to_sign);
                break;
            case "ERR_ACCESSORY_0001":
                errorCode = AppContext.mResources.getString(R.string.warning_generic);
                errorMessage = AppContext.mResources
                        .getString(R.string.dialog_message_device_not_compatible_accessory);
                break;
            case "ERR_ACCESSORY_0002":
                errorCode = AppContext.mResources.getString(R.string.warning_generic);
                errorMessage = AppContext.mResources
                        .getString(R.string.dialog_message_accessory_detached);
                break;
            // Codes that match no case and neither enum name keep their original code and message
            // as title and text.
            default:
            	if (errorCode.equals(WebServiceResult.BadPasswordException.toString())) {
            		// The dialog is requested before the username check, so it also appears on the
            		// early return below.
            		AppContext.mCurrentActivity.showDialog(106);
            		// Without an available username, the method returns without notifying the
            		// listener or showing the error dialog.
            		if(SOPAuthenticationHandler.sharedInstance().isUsernameAvailable()) {
            			errorCode = AppContext.mResources.getString(R.string.signonphone_dialog_title_wrong_user_credentials);
            			errorMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_wrong_user_credentials_without_scan_alert);
            		} else {
            			return;
            		}
            	} else if(errorCode.equals(WebServiceResult.WrongUserCredentialsWithScanAlert_Error.toString())) {
            		errorCode = AppContext.mResources.getString(R.string.signonphone_dialog_title_wrong_user_credentials);
            		errorMessage = AppContext.mResources.getString(R.string.signonphone_dialog_text_wrong_user_credentials_with_scan_alert);
            	}
        }

        // A false result skips the error dialog, but the SOPPermissionActivity check below still
        // runs.
        sendError = SdkEventListenerWrapper.sharedInstance().onSignatureViewFailedWithResult(
                errorMessage);

        // With a null activity, only the listener is notified.
        if (context != null) {
            if (sendError) {
                if(mErrorHandler == null) {
                    mErrorHandler = new ErrorHandler(context);
                }

                mErrorHandler.handleError(new ErrorInfo(errorCode, errorMessage));
            }

            // Closes the permission screen once the error has been handled, whether or not a
            // dialog was shown.
            if (context instanceof SOPPermissionActivity) {
                context.finish();
            }
        }
    }

    /**
     * Does nothing until handleError has created mErrorHandler.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        if(mErrorHandler != null) {
            mErrorHandler.setFragmentManager(fragmentManager);
        }
    }
}
