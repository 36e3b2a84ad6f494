package com.evberel.handler;
import android.app.ProgressDialog;
import android.os.Bundle;
import com.evberel.enums.BaseResult;
import com.evberel.enums.FinishType;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareSyncAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.ClientAction;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import java.util.ArrayList;

/**
 * Reacts to the outcome of background web service tasks, e.g. a document
 * sync task: it cleans up the task, shows the matching dialog for each
 * error kind, and then continues the post-sync workflow.
 */
public class ConfigChangeAwareAsyncTaskHandler implements
        ConfigChangeAwareAsyncTaskListener {
    /**
     * Handles the result of a sync task: updates the sync state, shows the
     * appropriate error dialog (if the task asks for error dialogs) and, in
     * the success case, triggers any pending post-sync action
     * (finish/reject) and reloads the workstep images if necessary.
     */
    @Override
    public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType genericWebServiceAsyncTaskReturnType) {
        if(genericWebServiceAsyncTaskReturnType == null) {
            SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, GenericWebServiceAsyncTaskReturnType was null!");
            return;
        }
        // Locking the result object serializes handling of the same result if it is delivered more
        // than once.
        synchronized(genericWebServiceAsyncTaskReturnType){
            WebServiceResult webServiceResult = genericWebServiceAsyncTaskReturnType.getResult();

            ConfigChangeAwareSyncAsyncTask asyncTask = (ConfigChangeAwareSyncAsyncTask) ThreadPool.sharedInstance().get(genericWebServiceAsyncTaskReturnType.getTaskID());
        
            // An unknown task id means nothing can be cleaned up, and the sync state is left
            // unchanged.
            if (asyncTask == null) {
                SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, task konnte nicht ermittelt werden!");
                return;
            }

            // workstepId stays null when the task carries no document. It is still passed to the
            // sync state and SDK calls.
            String workstepId = null;
            WorkstepDocument workstepDocument = asyncTask.mWorkstepDocument;
            if(workstepDocument != null){
                workstepId = workstepDocument.getWorkstepId();
            }

            // A null result is handled like a network error. The task is dropped and the workstep
            // is marked unsynced.
            if (webServiceResult == null) {
                // The flag is read before removal, because asyncTask is reassigned to the removal
                // result on the next lines.
                boolean showedProgressDialog = asyncTask.showErrorDialogInCaseOfError();

                ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
                asyncTask = (ConfigChangeAwareSyncAsyncTask) GeneralUtils.removeAsyncWebServiceTask(asyncTask);

                SIGNificantLog
                        .d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, webserviceresult war null!");

                if (showedProgressDialog) {
                    // Dialog 55 is the progress dialog, the same id shown with the progress bundle
                    // further down. The dialog and the cached reference are cleared together.
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;
                    DialogHandler.getInstance()
                            .showGenericDialog(
                                    GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
                }
                
                SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepId, SyncState.unsynced);
                DocumentImage.updateGlobalSyncState();

                return;
            }

            // The cancel flag and the index are copied before the task is removed from the pool.
            final boolean syncWasCanceled = asyncTask.mSyncWasCanceled;
            SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult "+(asyncTask.mWorkstepDocument != null ? asyncTask.mWorkstepDocument.getWorkstepIdOnServer() : "No mWorkstepDocument.getWorkstepIdOnServer") + ", syncWasCanceled = "+syncWasCanceled);
            int workstepWebserviceRequestDataArrayListIndex = asyncTask.mWorkstepWebserviceRequestDataArrayListIndex;

            WebServiceCall lastWebServiceCallInString2BeSend = null;
                
            if(workstepWebserviceRequestDataArrayListIndex > -1 && asyncTask.mWorkstepWebserviceRequestDataArrayList != null && asyncTask.mWorkstepWebserviceRequestDataArrayList.size() > workstepWebserviceRequestDataArrayListIndex){
                ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = asyncTask.mWorkstepWebserviceRequestDataArrayList; 
                // This reads the last entry of the list, not the one at the index. The check above
                // only ensures the list exists and holds more than index entries, so the lookup
                // cannot fail on an empty list.
                WorkstepWebserviceRequestData workstepWebserviceRequestData = workstepWebserviceRequestDataArrayList.get(workstepWebserviceRequestDataArrayList.size() - 1);
                lastWebServiceCallInString2BeSend = workstepWebserviceRequestData.mWebServiceCall;
            }
            
            // This is only set to false for a non-ok controller result. Every other path keeps the
            // post-sync action.
            boolean callActionToCallAfterSync = true;
                
            FinishType finishTypeToPerform = null;
            
            final WorkstepDocument currentWorkstepDoc = asyncTask.mWorkstepDocument;
            boolean showErrorDialogInCaseOfError = asyncTask.showErrorDialogInCaseOfError();
            
            // True only when the sync succeeded, was not canceled, and offline files beyond the
            // synced index remain. For example, index 1 with 4 offline filenames gives 1 < 3, so
            // newer states were queued during the sync. Short-circuiting means the document is
            // only dereferenced for the OfflineWorkstepsSynced result.
            boolean offlineWorkstepsSyncedForAtLeastOneOfflineInterval = !syncWasCanceled && webServiceResult.equals(WebServiceResult.OfflineWorkstepsSynced) && workstepWebserviceRequestDataArrayListIndex < currentWorkstepDoc.mOfflineFilenames.size() -1; 
            
            switch (webServiceResult) {
            case OutOfMemoryError:
            case WebService_Generic_Error:
            case WebService_Wrong_Result_Error:
            case WebService_Unknown_Error:{
                    // Every error is reported as SyncOfflineWorksteps. The actual last call is
                    // passed separately.
                    WebServiceCall webServiceCall = WebServiceCall.SyncOfflineWorksteps;
                    // The pending finish action is notified before the task is removed from the
                    // pool.
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(webServiceCall, lastWebServiceCallInString2BeSend, currentWorkstepDoc);
                    
                    ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
                    asyncTask = (ConfigChangeAwareSyncAsyncTask) GeneralUtils.removeAsyncWebServiceTask(asyncTask);

                    SIGNificantLog.e("Significant","ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, irgend ein generic error!",null);

                    // When the SDK reports the error as handled, the generic dialog is not shown,
                    // but the progress dialog is still closed.
                    boolean generalErrorHandled = SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, webServiceCall, genericWebServiceAsyncTaskReturnType.getException(), workstepId);
                    
                    if (showErrorDialogInCaseOfError) {
                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;

                        if(!generalErrorHandled){
                            DialogHandler.getInstance()
                                    .showGenericDialog(
                                            GenericSimpleDialog.DialogType.WEBSERVICE_GENERIC_ERROR);
                        }
                    }
                    // Unlike the network branch, this one leaves the workstep's sync state
                    // unchanged.
                    break;
                }
            case NoInternetConnection:
            case Network_Generic_Error:{
                    WebServiceCall webServiceCall = WebServiceCall.SyncOfflineWorksteps;
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(webServiceCall, lastWebServiceCallInString2BeSend, currentWorkstepDoc);
                    
                    ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
                    asyncTask = (ConfigChangeAwareSyncAsyncTask) GeneralUtils.removeAsyncWebServiceTask(asyncTask);

                    SIGNificantLog.e("Significant","ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, irgend ein Network_Generic_Error!",null);

                    boolean generalErrorHandled = SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, webServiceCall, genericWebServiceAsyncTaskReturnType.getException(), workstepId);

                    if (showErrorDialogInCaseOfError) {
                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;
                        if (!generalErrorHandled) {
                            DialogHandler.getInstance()
                                    .showGenericDialog(
                                            GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
                        }
                    }
                    
                    // Network failures mark the workstep as unsynced and refresh the global
                    // indicator.
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepId, SyncState.unsynced);
                    DocumentImage.updateGlobalSyncState();
                    break;
            }
            case MidAir_Collision_Error:{
                    
                    WebServiceCall webServiceCall = WebServiceCall.SyncOfflineWorksteps;
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(webServiceCall, lastWebServiceCallInString2BeSend, currentWorkstepDoc);

                    ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
                    asyncTask = (ConfigChangeAwareSyncAsyncTask) GeneralUtils.removeAsyncWebServiceTask(asyncTask);

                    // Any post-sync action is discarded after the error was passed to it.
                    Action2CallAfterSyncHandler.clear();
                    
                    Bundle dataBundle = new Bundle();
                    dataBundle.putParcelable("processingWorkstepDocument", currentWorkstepDoc);

                    // The SDK return value is ignored here, so dialog 52 is shown whenever error
                    // dialogs are requested.
                    SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, webServiceCall, null, workstepId);

                    if (showErrorDialogInCaseOfError) {
                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;

                        // Dialog 52 receives the document under the key
                        // "processingWorkstepDocument".
                        AppContext.mCurrentActivity.showDialog(52, dataBundle);
                    }
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepId, SyncState.unsynced);
                    DocumentImage.updateGlobalSyncState();

                break;
            }
            case TransactionCode_Error:{
                // A transaction code error undoes the workstep step and removes the upload task by
                // its "UploadTask_" plus workstep id key, not by mTaskID. The sync state is not
                // changed.
                WorkstepDocumentHandler.undoWorkstep_v1();

                String syncOfflineWorkstepsTaskId = "UploadTask_" + asyncTask.mWorkstepDocument.getWorkstepId();
                ThreadPool.sharedInstance().remove(syncOfflineWorkstepsTaskId);

                if (showErrorDialogInCaseOfError) {
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    DialogHandler.getInstance().showGenericDialog(
                            GenericSimpleDialog.DialogType.TRANSACTION_CODE_ERROR);
                }
                break;

            }
            case TransactionCodeRemoteSignatur_Error:{
                // This works the same as the transaction code branch above, with the remote
                // signature dialog.
                WorkstepDocumentHandler.undoWorkstep_v1();

                String syncOfflineWorkstepsTaskId = "UploadTask_" + asyncTask.mWorkstepDocument.getWorkstepId();
                ThreadPool.sharedInstance().remove(syncOfflineWorkstepsTaskId);

                if (showErrorDialogInCaseOfError) {
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    DialogHandler.getInstance().showGenericDialog(
                            GenericSimpleDialog.DialogType.TRANSACTION_CODE_REMOTE_SIGNATURE_ERROR);
                }
                break;
            }
            case OfflineWorkstepsSynced: {
                    // The controller result is read before the task is removed from the pool.
                    WorkstepControllerResult workstepControllerResult = asyncTask.mWorkstepControllerResult;

                    ThreadPool.sharedInstance().remove(asyncTask.mTaskID);
                    asyncTask = (ConfigChangeAwareSyncAsyncTask) GeneralUtils.removeAsyncWebServiceTask(asyncTask);

                    // The same flag that enables error dialogs also decides whether the progress
                    // dialog is closed.
                    if (showErrorDialogInCaseOfError) {
                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;
                    }

                    boolean allOfflinesSynced = false;

                    // A null controller result is treated as success. allOfflinesSynced stays
                    // false, so a signing pre-sync will fetch images.
                    if (workstepControllerResult == null) {
                        callActionToCallAfterSync = true;
                        SIGNificantLog.d("WorkstepControllerResult ist ein dummy result!");
                    } else {
                        if (workstepControllerResult.mBaseResult == BaseResult.ok) {
                            callActionToCallAfterSync = true; 

                            // This is true only when the synced document is the one currently
                            // open. For any other document it stays false, which forces an image
                            // fetch in the signing pre-sync path below.
                            allOfflinesSynced = currentWorkstepDoc == WorkstepDocumentHandler.mWorkstepDocument ? currentWorkstepDoc.isSynced() : false;
                            
                            SIGNificantLog.d("WorkstepControllerResult ergebnis "
                                    + "für workstep mit id: "
                                    + currentWorkstepDoc.getWorkstepId()
                                    + ": "
                                    + workstepControllerResult.mBaseResult);

                            try {
                                // A result without a WorkStepInformation child is reported as a
                                // WorkstepInformation_v1 error, and the local document is
                                // discarded.
                                if(workstepControllerResult.mOkInfo.getChild("WorkStepInformation") == null){
                                    SIGNificantLog.e("Significant","ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkstepInformation_v1, GetWorkstepInformation_v1 failed!",null);
                                    
                                    boolean generalErrorHandled = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WorkstepInformation_v1_Error, WebServiceCall.SyncOfflineWorksteps, null, workstepId);
                                    
                                    if(showErrorDialogInCaseOfError && !generalErrorHandled){
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                                    }
                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(currentWorkstepDoc);
                                    // Returning here exits the synchronized block early, so the
                                    // global sync state refresh after the switch and all post-sync
                                    // steps are skipped. The document is already gone from the
                                    // list and the file.
                                    return;
                                }

                                // More offline states were added while this sync ran. Only the
                                // synced ones are dropped and the document is saved, without
                                // applying the server's workstep information over the newer local
                                // states.
                                if(offlineWorkstepsSyncedForAtLeastOneOfflineInterval){
                                    SIGNificantLog.w("Significant","ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, it seems that there were offline states added while syncing! only removing the synced states!");
                                    currentWorkstepDoc.removeOldOfflineFiles(workstepWebserviceRequestDataArrayListIndex);
                                    
                                    WorkstepDocumentHandler.saveWorkstepDocument2File(currentWorkstepDoc, false);
                                }else if(!syncWasCanceled && allOfflinesSynced == false) {
                                    WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(currentWorkstepDoc, webServiceResult, workstepControllerResult, null, true);
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                SIGNificantLog.e("Significant","ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, "+ "error: " + e.getLocalizedMessage(), e);

                                boolean generalErrorHandled = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.SyncOfflineWorksteps, e, workstepId);
                                
                                if(showErrorDialogInCaseOfError && !generalErrorHandled){
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
                                }
                                WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(currentWorkstepDoc);
                                return;
                            } catch (UnsupportedWorkstepinformationException e) {
                                e.printStackTrace();
                                SIGNificantLog.e("Significant","ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, "+ "error: " + e.getLocalizedMessage(), e);

                                boolean generalErrorHandled = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.UnsupportedWorkstepInformation_Error, WebServiceCall.SyncOfflineWorksteps, e, workstepId);
                                
                                if(showErrorDialogInCaseOfError && !generalErrorHandled){
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
                                }
                                WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(currentWorkstepDoc);
                                return;
                            } catch (InvalidWorkstepinformationException e) {
                                e.printStackTrace();
                                SIGNificantLog.e("Significant","ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, "+ "error: " + e.getLocalizedMessage(), e);

                                boolean generalErrorHandled = SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.InvalidWorkstepInformation_Error, WebServiceCall.SyncOfflineWorksteps, e, workstepId);
                                
                                if(showErrorDialogInCaseOfError && !generalErrorHandled){
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
                                }
                                WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(currentWorkstepDoc);
                                return;
                            }
                        } else {
                            // A non-ok controller result suppresses the post-sync action, marks
                            // the workstep as errored and switches the drawer to the sync state
                            // list.
                            callActionToCallAfterSync = false;

                            SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                                    currentWorkstepDoc.getWorkstepId(), SyncState.error);

                            NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                            
                            allOfflinesSynced = currentWorkstepDoc == WorkstepDocumentHandler.mWorkstepDocument ? currentWorkstepDoc.isSynced() : false;
                            SIGNificantLog.i("Significant",
                                    "WorkstepControllerResult ergebnis "
                                            + "für workstep mit id: "
                                            + currentWorkstepDoc.getWorkstepId()
                                            + ": "
                                            + workstepControllerResult.mBaseResult);
                            
                            // If the error was tracked, the document is removed and handling
                            // stops, again skipping the refresh after the switch.
                            boolean errorTracked = ErrorHandler.parseErrorInfo(currentWorkstepDoc, workstepControllerResult.mErrorInfo, showErrorDialogInCaseOfError, WebServiceCall.SyncOfflineWorksteps, null);

                            Action2CallAfterSyncHandler.clear();
                            
                            if(errorTracked){
                                WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(currentWorkstepDoc);
                                return;
                            }
                            
                            // keep the offline state of the call that failed
                            int offlineWorkstepIndexToDeleteTo = workstepWebserviceRequestDataArrayListIndex - 1;
                            
                            // With index 3 this removes offline files up to 2, so the state at
                            // index 3, belonging to the failed call, stays on disk for a later
                            // retry.
                            currentWorkstepDoc.removeOldOfflineFiles(offlineWorkstepIndexToDeleteTo);

                            WorkstepDocumentHandler.saveWorkstepDocument2File(currentWorkstepDoc, false);
                        }
                    }
                    
                    DocumentImage.updateGlobalSyncState();

                    // Workstep mode is rebuilt only when the synced document is the one currently
                    // open.
                    if (currentWorkstepDoc == WorkstepDocumentHandler.mWorkstepDocument) {
                        WorkstepDocumentHandler.setupWorkstepMode();
                    }
                    
                    WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

                    if(syncWasCanceled){
                        SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, syncWasCancelled!");
                    }
                    
                    // The last queued call decides whether this sync ends in a finish or a reject.
                    // Every other call leaves the finish type null.
                    if (lastWebServiceCallInString2BeSend != null) {
                        if (lastWebServiceCallInString2BeSend == WebServiceCall.FinishWorkstep_v2) {
                            finishTypeToPerform = FinishType.Finish;

                            Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterFinish);
                        } else if (lastWebServiceCallInString2BeSend == WebServiceCall.RejectWorkstep_v2) {
                            finishTypeToPerform = FinishType.Reject;
                            
                            Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterReject);
                        }else{
                            // An action already queued with parameters is kept. DoNothing is set
                            // only when nothing is pending.
                            if(Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.isEmpty()){
                                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.DoNothing);
                            }
                        }
                    }
                    
                    // A canceled sync takes the workstep off the sync state list and drops any
                    // queued action before notifying the cancel listener.
                    if(syncWasCanceled){
                        SyncStateManager.sharedInstance().removeItemByWorkstepId(currentWorkstepDoc.getWorkstepId());

                        Action2CallAfterSyncHandler.clear();
                        
                        SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, es wurde ein SyncCanceledListener gefunden, und der wird nun gerufen!");

                        boolean callbackCalledForThisItem = SdkEventListenerWrapper.sharedInstance().onSyncCanceled(currentWorkstepDoc.getWorkstepIdOnServer());
                        SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, canceledSyncHandled: "+callbackCalledForThisItem);
                        if(!callbackCalledForThisItem){
                            // When no listener handled the cancel, the offline files up to the
                            // synced index are dropped so those states are not sent again.
                            currentWorkstepDoc.removeOldOfflineFiles(workstepWebserviceRequestDataArrayListIndex);
                        }
                    }else{
                        if(callActionToCallAfterSync) { 
                            SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, ein sync aufruf war, der ganz durchgegangen ist!");

                            SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentSynced(currentWorkstepDoc.getWorkstepId(), currentWorkstepDoc.getWorkstepIdOnServer());

                            // This is set before any image fetch below, so the fetch requests all
                            // image document ids.
                            currentWorkstepDoc.mGetAllImageDocIds = true;
                            
                            boolean closeApp = false;
                            
                            // The listener is told that the finish or reject succeeded, and the
                            // client action decides whether the app closes.
                            if (finishTypeToPerform != null) {
                                ClientAction finishClientAction = currentWorkstepDoc.getClientAction();
                                if(finishClientAction != null){
                                    closeApp = finishClientAction.mCloseApp;
                                }
                                
                                if (finishTypeToPerform == FinishType.Finish) {
                                    SdkEventListenerWrapper.sharedInstance().onFinishDocument(currentWorkstepDoc.getWorkstepId(), true);
                                } else {
                                    SdkEventListenerWrapper.sharedInstance().onRejectDocument(currentWorkstepDoc.getWorkstepId(), true);
                                }
                                
                                // With closeApp set, the finish action runs and no images are
                                // fetched.
                                if(closeApp){
                                    Action2CallAfterSyncHandler.callFinishAction(true, currentWorkstepDoc, finishTypeToPerform);
                                }else{
                                    /*
                                     *  getWorkstepImages wird nur dann noch manuell gemacht wenn die app noch nicht geschlossen werden soll!
                                     */
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(currentWorkstepDoc);
                                }
                            }else if(currentWorkstepDoc == WorkstepDocumentHandler.mWorkstepDocument && (Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignBioVerificationSignatureField || Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignSignatureFieldForImmediateSign
                                                        || Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignRemoteSignatureAfterSync)){
                                // This is a sync before signing. It only applies to the open
                                // document and one of the three signing actions queued for after
                                // the sync.
                                SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, sicherheitssync VOR einer SignBioVerificationSignatureField!");
                                if(allOfflinesSynced){
                                    SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, sicherheitssync VOR einer SignBioVerificationSignatureField! da vorher schon alles gesynct war, kann ich nun sofort callActionToCallAfterSync also captureSignature aufrufen!");
                                    // The second argument is true only for a remote signature.
                                    Action2CallAfterSyncHandler.callActionToCallAfterSync(currentWorkstepDoc.getWorkstepId(), Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignRemoteSignatureAfterSync ? true : false);
                                }else{
                                    SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, sicherheitssync VOR einer SignBioVerificationSignatureField! da vorher NICHT alles gesynct war, muß ich nun bilder holen gehen!");
                                    // The document was not fully synced before, so images are
                                    // fetched first under a non-cancelable horizontal progress
                                    // dialog, id 55.
                                    Bundle dataBundle = new Bundle();
                                    dataBundle.putString("progress_dialog_title", AppContext.mResources.getString(com.evberel.signature_sdk.R.string.sync_state_list_loadingImages));
                                    dataBundle.putString("progress_dialog_message", AppContext.mResources.getString(com.evberel.signature_sdk.R.string.progressDialogGetWorkstepDocumentImages_v1Message));
                                    dataBundle.putInt("progress_dialog_style", ProgressDialog.STYLE_HORIZONTAL);
                                    dataBundle.putBoolean("progress_dialog_cancelable", false);
    
                                    AppContext.mCurrentActivity.showDialog(55, dataBundle);
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(currentWorkstepDoc);
                                }
                            }else{
                                // While newer offline states remain queued, the image fetch is
                                // skipped.
                                if(!offlineWorkstepsSyncedForAtLeastOneOfflineInterval){
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(currentWorkstepDoc);
                                }
                            }
                        }else{
                            // The server rejected the sync, but a finish or reject was pending on
                            // the open document. The action queue is cleared and the finish action
                            // is called with false.
                            if (currentWorkstepDoc == WorkstepDocumentHandler.mWorkstepDocument && finishTypeToPerform != null) {
                                SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleDocumentSyncTaskResult, sync fehler!");
                                Action2CallAfterSyncHandler.clear();
                                Action2CallAfterSyncHandler.callFinishAction(false, WorkstepDocumentHandler.mWorkstepDocument, finishTypeToPerform);
                            }
                        }
                    }
                }
                break;

            }
            // This runs for every result that reaches a break, including results with no case,
            // which leave their task in the pool.
            DocumentImage.updateGlobalSyncState();
        }
    }
}
