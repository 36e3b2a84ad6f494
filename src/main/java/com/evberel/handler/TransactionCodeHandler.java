/*
 * Runs the transaction-code flow for signature rectangles: it asks the server for a code, cancels
 * one, and passes each web-service result to the shared dialog. Each request is wrapped in a
 * config-change-aware async task and queued on the shared ThreadPool under a task ID made of a
 * fixed prefix plus an id. While a task with that ID exists, a repeat request is skipped, and the
 * result handlers remove the ID once they finish. All state is static: the current dialog, the
 * rectangle the last new code was requested for, and a Bundle of saved dialog state.
 */
package com.evberel.handler;

import android.os.Bundle;
import android.text.TextUtils;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SignatureParams;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.TransactionCodeDialog;
import com.evberel.ui.dialog.TransactionCodeDialog.TransactionCodeDialogState;
import com.evberel.webservice.PrepareSendTransactionCodeConfiguration;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.SendTransactionCodeInformation;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareCancelTransactionCodeAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTransactionCodeAsyncTask;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.HashMap;

public class TransactionCodeHandler
{

    /**
     * Rectangle for which the last new code was requested. sendTransactionCode_v2 compares it by
     * reference to decide whether a still valid code can be reused. The send result handler falls
     * back to it to rebuild the task ID. onDestroy clears it.
     */
    private static SignatureRectangle sCurrentTransactionCodeSignatureRect;
    /**
     * Holds the code result under "transactionCodeResult" and a dialog state ordinal under
     * "transactionDialogStateOrdinal". onSavedInstanceState and onLastDocumentViewData each
     * replace it with a new Bundle, and onDestroy nulls it.
     */
    public static Bundle sSavedInstanceState;

    /**
     * Dialog that receives state changes and results. While it is null, requests and result
     * handling still run, but every UI update is skipped.
     */
    public static TransactionCodeDialog sTransactionCodeDialog;

    //################# WEBSERVICE CALLS + HANDLE RESULTS ###################

    /**
     * Cancels a transaction code.
     *
     * @param pTaskID task id of this web service call
     */
    public static void cancelTransactionCode_v1(String pTaskID)
    {
        // The ID "CancelTransactionCode_v1_" + pTaskID works as a dedup key: if that task already
        // exists, the call does nothing. handleCancelTransactionCode_v1Result removes the same
        // string, so both places must build it identically.
        if (!ThreadPool.sharedInstance().taskExists("CancelTransactionCode_v1_" + pTaskID))
        {
            WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
            // This writes the auth settings into the shared AppMembers.sRequestHeaderProperties,
            // which the WebService on the next line reads, so it must run first.
            WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
            WebService wsCall = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
            ConfigChangeAwareAsyncTask cancelTransactionCode = new ConfigChangeAwareCancelTransactionCodeAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler, wsCall, pTaskID);
            cancelTransactionCode.mTaskID = "CancelTransactionCode_v1_" + pTaskID;
            cancelTransactionCode.mWorkstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
            cancelTransactionCode.mLastWebServiceCall = WebServiceCall.CancelTransactionCode_v1;
            ThreadPool.sharedInstance().enqueue(cancelTransactionCode);
        }
    }

    /**
     * Requests a transaction code for the given signature rectangle.
     *
     * @param pRect                the signature rectangle
     * @param pOnlySendTransactionCodeNotLaunchSending if true a new code is always requested, otherwise a still valid code for the same rectangle is reused
     */
    public static void sendTransactionCode_v2(SignatureRectangle pRect, boolean pOnlySendTransactionCodeNotLaunchSending)
    {
        if (!ThreadPool.sharedInstance().taskExists("SendTransactionCode_v2_" + pRect.mId))
        {
            if (sTransactionCodeDialog != null)
            {
                // The non-short-circuit | evaluates all three operands, so
                // isTransactionCodeStillValid is always called. Example: same rectangle object,
                // code still valid, flag false gives false|false|false = false, so the existing
                // code is reused.
                boolean sendTransactionToServer = (pOnlySendTransactionCodeNotLaunchSending //a new code is requested explicitly
                        | !sTransactionCodeDialog.isTransactionCodeStillValid() //no valid code exists
                        | pRect != sCurrentTransactionCodeSignatureRect); //the valid code belongs to another rectangle

                if (!sendTransactionToServer)
                {
                    //A valid code for this rectangle exists: wait for its input.
                    sTransactionCodeDialog.setCurState(TransactionCodeDialogState.WaitingForAlreadySendtTokenInput);
                    // Returning here queues nothing and leaves
                    // sCurrentTransactionCodeSignatureRect unchanged, so the dialog keeps waiting
                    // for the code already sent.
                    return; // no further request is sent to the server
                }

                //else -> request a new code from the server
                sCurrentTransactionCodeSignatureRect = pRect;
                // The rectangle is recorded before the request is queued, so a later call for the
                // same rectangle can reuse the code while it stays valid.
                sTransactionCodeDialog.setCurState(TransactionCodeDialogState.WaitingForWebServiceCall);
            }

            // When no dialog exists, the reuse check above is skipped. A request is always sent,
            // and sCurrentTransactionCodeSignatureRect keeps its previous value.
            WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

            // set current connection preference always
            WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
            WebService wsCall = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

            PrepareSendTransactionCodeConfiguration prepareTransactionCodeData = new PrepareSendTransactionCodeConfiguration(pRect.mId);
            TransactionInformation transactionInformation = new TransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);
            // The task is given the workstep's server id, the rectangle's code configuration as a
            // JDOM element, the transaction information as an XML string, and the transaction mode
            // read from the rectangle's params bundle.
            ConfigChangeAwareAsyncTask sendTransactionCode = new ConfigChangeAwareTransactionCodeAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler, wsCall, WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer(), prepareTransactionCodeData.toJdomElement(), transactionInformation.toXMLString(), SignatureParams.getTransactionModeType(pRect.mParamsBundle));

            // This must equal the "SendTransactionCode_v2_" + mId used in the taskExists check
            // above and in the removal in handleSendTransactionCode_v2Result. Otherwise the task
            // would block later requests for this rectangle or never be removed.
            sendTransactionCode.mTaskID = "SendTransactionCode_v2_" + pRect.mId;
            sendTransactionCode.mWorkstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
            sendTransactionCode.mLastWebServiceCall = WebServiceCall.SendTransactionCode_v2;
            ThreadPool.sharedInstance().enqueue(sendTransactionCode);
        }
    }

    /**
     * Handles the result of cancelling a transaction code.
     *
     * @param pBaseResult result of web service call
     * @param pTaskID     task id of this web service call
     */
    public static void handleCancelTransactionCode_v1Result(WorkstepControllerResult pBaseResult, String pTaskID)
    {
        try
        {
            // A null result skips all handling here, but the task removal below still runs.
            if (pBaseResult != null)
            {
                // ok notifies the dialog that the code was cancelled. A result with error info is
                // logged and handed to an ErrorHandler built on the current document image. Any
                // other result only logs a warning.
                if (pBaseResult.mBaseResult == BaseResult.ok)
                {
                    SIGNificantLog.d("handleCancelTransactionCode successfull.");
                    if (sTransactionCodeDialog != null)
                    {
                        sTransactionCodeDialog.transactionCodeSuccessfullyCanceled();
                    }
                }
                else if (pBaseResult.mErrorInfo != null)
                {
                    SIGNificantLog.d("CancelTransactionCode Error: " + pBaseResult.mErrorInfo.getErrorID() + ", message: " + pBaseResult.mErrorInfo.getErrorMessage());
                    new ErrorHandler(AppContext.getDocumentImage()).handleError(pBaseResult.mErrorInfo);
                }

                else
                {
                    SIGNificantLog.w("Significant", "Unknown result form server");
                }
            }
        }
        catch (Exception e)
        {
            // Catching here keeps any failure during handling from skipping the task removal that
            // follows.
            SIGNificantLog.e("Significant", "Error in handleCancelTransactionCode", e);
        }

        // Removal runs after every outcome above. An empty or null pTaskID skips it, so a task
        // queued under such an ID stays in the pool.
        if (!TextUtils.isEmpty(pTaskID))
        {
            ThreadPool.sharedInstance().remove("CancelTransactionCode_v1_" + pTaskID);
        }
    }

    /**
     * Handles the result of sending a transaction code.
     *
     * @param pBaseResult result of web service call
     */
    public static void handleSendTransactionCode_v2Result(AbstractWebServiceResult pBaseResult)
    {
        try
        {
            // A null result puts the dialog into ErrorOccurred, just like an error result.
            if (pBaseResult != null)
            {
                // A SendTransactionCodeInformation hands the result to the dialog. An ErrorInfo is
                // logged and passed to an ErrorHandler, and any other type only logs a warning. In
                // both of those cases the dialog is then set to ErrorOccurred.
                if (pBaseResult instanceof SendTransactionCodeInformation)
                {
                    SendTransactionCodeInformation transactionCodeInfo = (SendTransactionCodeInformation) pBaseResult;
                    SIGNificantLog.d("handleSendTransactionCode successfull for transaction-ID: " + transactionCodeInfo.getTransactionId());

                    if (sTransactionCodeDialog != null)
                        sTransactionCodeDialog.setTransactionCodeResult(transactionCodeInfo);
                }
                else
                {
                    if (pBaseResult instanceof ErrorInfo)
                    {
                        ErrorInfo errorInfoResult = (ErrorInfo) pBaseResult;
                        SIGNificantLog.d("SendTransactionCode Error: " + errorInfoResult.getErrorID() + ", message: " + errorInfoResult.getErrorMessage());
                        new ErrorHandler(AppContext.getDocumentImage()).handleError(errorInfoResult);
                    }
                    else// Undefined state
                    {
                        SIGNificantLog.w("Significant", "Unknown result form server");
                    }

                    if (sTransactionCodeDialog != null)
                        sTransactionCodeDialog.setCurState(TransactionCodeDialogState.ErrorOccurred);
                }
            }
            else//Result is null -> set error state
            {
                if (sTransactionCodeDialog != null)
                    sTransactionCodeDialog.setCurState(TransactionCodeDialogState.ErrorOccurred);
            }
        }
        catch (Exception e)
        {
            // As in the cancel handler, exceptions are only logged so that the ID removal below
            // still runs.
            SIGNificantLog.e("Significant", "Error in handleSendTransactionCode", e);
        }

        // The task ID is rebuilt from the result's task ID, falling back to the stored rectangle
        // when the result carries none. With neither, nothing is removed. For example, rectangle
        // mId "R1" removes "SendTransactionCode_v2_R1".
        String rectId = "";
        if (pBaseResult != null && pBaseResult instanceof SendTransactionCodeInformation
                && !TextUtils.isEmpty(((SendTransactionCodeInformation) pBaseResult).getTaskId()))
        {
            rectId = ((SendTransactionCodeInformation) pBaseResult).getTaskId();
        }
        else if (sCurrentTransactionCodeSignatureRect != null)
        {
            rectId = sCurrentTransactionCodeSignatureRect.mId;
        }
        if (!TextUtils.isEmpty(rectId))
        {
            ThreadPool.sharedInstance().remove("SendTransactionCode_v2_" + rectId);
        }
    }

    /**
     * Get a new dialog for entering a transaction code.
     */
    public static TransactionCodeDialog getTransactionCodeDialog()
    {
        // Remove any old dialog instance from the activity
        AppContext.mCurrentActivity.removeDialog(94);
        // Each call replaces the static reference, so results that arrive later go to the newest
        // dialog only.
        sTransactionCodeDialog = new TransactionCodeDialog(AppContext.mCurrentActivity);

        return sTransactionCodeDialog;
    }

    //################# Save instance states ############################################

    public static void onDestroy()
    {
        // The dialog reference, the rectangle and the saved state are cleared.
        sTransactionCodeDialog = null;
        // After this, any send result that arrives without a task ID can't fall back to a
        // rectangle, so its task ID is not removed.
        sCurrentTransactionCodeSignatureRect = null;
        sSavedInstanceState = null;
    }

    public static void onSavedInstanceState(Bundle pSavedInstanceState)
    {
        // Every call replaces the previous saved state with a new Bundle, even when the incoming
        // Bundle is null.
        sSavedInstanceState = new Bundle();
        try
        {
            SendTransactionCodeInformation info = null;
            if (pSavedInstanceState != null && pSavedInstanceState.containsKey("transactionCodeResult"))
                info = pSavedInstanceState.getParcelable("transactionCodeResult");
            // When the key is missing, a null result is stored, so readers of this Bundle must
            // handle null.
            sSavedInstanceState.putParcelable("transactionCodeResult", info);

            // If no ordinal was saved, the last constant of TransactionCodeDialogState is used.
            // With N constants, that is ordinal N - 1.
            int state = TransactionCodeDialogState.values().length - 1;
            if (pSavedInstanceState != null && pSavedInstanceState.containsKey("transactionDialogStateOrdinal"))
                state = pSavedInstanceState.getInt("transactionDialogStateOrdinal");
            sSavedInstanceState.putInt("transactionDialogStateOrdinal", state);
        }
        catch (Exception e)
        {
            // An exception leaves sSavedInstanceState holding only the entries put before the
            // failure.
            e.printStackTrace();
        }
    }

    public static void onLastDocumentViewData(HashMap<String, Object> pLastDocumentViewData)
    {
        // This mirrors onSavedInstanceState but reads from a map, so the values are cast instead
        // of read with typed getters.
        sSavedInstanceState = new Bundle();
        try
        {
            SendTransactionCodeInformation info = null;
            if (pLastDocumentViewData != null && pLastDocumentViewData.containsKey("transactionCodeResult"))
                info = (SendTransactionCodeInformation) pLastDocumentViewData.get("transactionCodeResult");
            sSavedInstanceState.putParcelable("transactionCodeResult", info);

            int state = TransactionCodeDialogState.values().length - 1;
            if (pLastDocumentViewData != null && pLastDocumentViewData.containsKey("transactionDialogStateOrdinal"))
                state = (Integer) pLastDocumentViewData.get("transactionDialogStateOrdinal");
            sSavedInstanceState.putInt("transactionDialogStateOrdinal", state);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
