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

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.EditMode;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Calculate;
import com.evberel.helper.Compress;
import com.evberel.helper.Network;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.remotesignature.RemoteSignatureHandler;
import com.evberel.sdk.ApplicationEventListener.SDKError;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.FolderList;
import com.evberel.signature.PDFDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.GetLicenseDetailsForUserResult;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.thread.AsyncMethods;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareCreateWorkstepAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareDocumentUploadAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetDocIdAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetWorkstepInfoAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareImageDownloadAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_ReturnType;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.ImageDownloadParameters;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.webservice.thread.TemplateDownloadReturnType;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.EnvelopeDocumentInformation;
import com.evberel.workstepcontroller.Signature;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepModification;
import exceptions.WebServiceWrongResultException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.jdom2.Element;


// Listener callbacks that receive async task results and pass them on to the
// responsible handlers.
/**
 * Reacts to the outcome of background web service tasks, e.g. a document
 * sync task: it cleans up the task, shows the matching dialog for each
 * error kind, and then continues the post-sync workflow.
 *
 * Handles the progress and the results of configuration-change-aware background tasks,
 * including error, password and success outcomes of create-workstep tasks.
 *
 * Receives the results of every step of a template download and either enqueues the next step or
 * ends the download. Each step's task is taken out of ThreadPool and GeneralUtils before its
 * follow-up is enqueued, so only one step per template is tracked at a time.
 *
 * Receives the results of the configuration-change-aware async web-service tasks and turns them
 * into sync state, dialogs, SDK events and follow-up calls.
 *
 * Receives the result of each finished document upload chunk. A successful chunk either starts the
 * next chunk of that document or, once no upload task is left for the sync state, enqueues the
 * workstep creation; error results tear down the upload and update the sync state.
 *
 * Asynchroner Handler für die Verarbeitung von Rückgaben an
 * config change aware WebService Zugriffen.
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



    /**
     * This method is called by the ThreadPool and updates the sync progress and the progress dialog.
     */
    @Override
    public void handleTaskProgress(String taskID, int progress) {
        // The lock is the String object itself, so two progress calls run one after the other only
        // when they pass the same String instance.
        synchronized (taskID) {
            SIGNificantLog.d("handleTaskProgress: " + progress);
            SyncStateManager.sharedInstance().updateProgressByWorkstepId(taskID, progress, false);

            if (DialogHandler.getInstance().mProgressDialog != null) {
                DialogHandler.getInstance().mProgressDialog.setProgress(progress);
            }

            // Any value of 100 or more counts as finished. It drops the sync entry and the
            // progress dialog.
            if (progress >= 100) {
                SyncStateManager.sharedInstance().removeItemByWorkstepId(taskID);

                AppContext.mCurrentActivity.removeDialog(55);
                // Cleared so later progress calls skip the dismissed dialog instead of updating
                // it.
                DialogHandler.getInstance().mProgressDialog = null;
            }
        }
    }

    /**
     * This method is called by the ThreadPool and handles the result of an instance of class "ConfigChangeAwareCreateWorkstepAsyncTask".
     */
    @Override
    public void handleCreateWorkstepAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
        if (result == null) {
            SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, result war null!");
            return;
        }

        synchronized (result) {
            // The task registered under this ID is assumed to be a create-workstep task. If the ID
            // is unknown, the result is dropped without any sync-state or dialog change.
            ConfigChangeAwareCreateWorkstepAsyncTask task = (ConfigChangeAwareCreateWorkstepAsyncTask) ThreadPool.sharedInstance().get(result.getTaskID());
            if (task == null) {
                SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, task not found!");
                return;
            }

            WebServiceResult webServiceResult = result.getResult();
            // With no result code, the task is only unregistered. The return also skips the global
            // sync-state refresh at the end.
            if (webServiceResult == null) {
                ThreadPool.sharedInstance().remove(task.mTaskID);
                ConfigChangeAwareAsyncTask asyncTask = GeneralUtils.removeAsyncWebServiceTask(task);

                SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, webserviceresult war null!");
                return;
            }

            // Read before the switch so every branch sees the same values. workstepId stays null
            // when the task has no workstep document, and the SDK callbacks receive that null.
            String taskSyncStateId = task.mSyncStateId;
            boolean displayWorkstep = task.mDisplayWorkstep;
            String workstepId = null;
            WorkstepDocument workstepDocument = task.mWorkstepDocument;
            if (workstepDocument != null) {
                workstepId = workstepDocument.getWorkstepId();
            }

            // Only the AdhocWorkstepCreated branch can set this. Every other branch leaves it
            // false.
            boolean showErrorBox = false;
            // Result codes not listed here change nothing except the global sync-state refresh
            // below. Their task stays registered in the pool.
            switch (webServiceResult) {
                case NoInternetConnection:
                case Network_Generic_Error:
                case OutOfMemoryError:
                case WebService_Generic_Error:
                case WebService_Wrong_Result_Error:
                case WebService_Unknown_Error:
                case IsPasswordRequired_v2_Error:
                    WorkstepDocument stackWorkstep = task.mWorkstepDocument;

                    ThreadPool.sharedInstance().remove(task.mTaskID);
                    ConfigChangeAwareAsyncTask ct = GeneralUtils.removeAsyncWebServiceTask(task);

                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, irgend ein generic error!", null);

                    // cancel running workstep synchronization progress display
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    // A true return means the SDK listener took over the error, so the generic
                    // network dialog is shown only on false.
                    if (!SdkManager.sharedInstance().onWebServiceResultError(
                            webServiceResult, WebServiceCall.CreateAdhocWorkstep_v2, result.getException(), workstepId)) {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
                    }

                    // template worksteps go back to unsynced, all others are marked as failed
                    if (stackWorkstep != null && stackWorkstep.getWorkstepId() != null && stackWorkstep.getWorkstepId().startsWith("template_")) {
                        // A template's sync entry is removed outright, so the template shows as
                        // unsynced again rather than failed.
                        SyncStateManager.sharedInstance().removeItemBySyncStateId(taskSyncStateId);
                        SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(stackWorkstep.getWorkstepId(), SyncState.unsynced);
                    } else {
                        SyncStateManager.sharedInstance().updateSyncStateBySyncStateId(taskSyncStateId, SyncState.error);
                        // Switches the drawer to the sync-state list, where the failed entry is
                        // visible.
                        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                    }

                    DocumentImage.updateGlobalSyncState();
                    break;
                // The task is replaced by a clone that waits for credentials. The password dialog
                // gets the clone's ID, so the entered password resumes the clone, not the removed
                // original. Unlike the generic-error branch, the dialog is shown whatever the SDK
                // listener returns.
                case ReadPasswordRequiredError:
                    ThreadPool.sharedInstance().remove(task.mTaskID);
                    ConfigChangeAwareAsyncTask passwordTask = task.clone();
                    passwordTask.setWaitingForCredentials(true);
                    GeneralUtils.removeAsyncWebServiceTask(task);
                    ThreadPool.sharedInstance().enqueue(passwordTask);

                    SdkManager.sharedInstance().onWebServiceResultError(webServiceResult, WebServiceCall.CreateAdhocWorkstep_v2, result.getException(), workstepId);

                    Bundle dialogBundle5 = new Bundle();
                    dialogBundle5.putString("asyncTaskId", passwordTask.mTaskID);
                    // This flag is set only here, not in the first password prompt shown after
                    // IsPasswordRequired returns "1".
                    dialogBundle5.putBoolean("client_password_invalid", true);
                    AppContext.mCurrentActivity.showDialog(90, dialogBundle5);

                    if (WorkstepDocumentHandler.mWorkstepDocument == null) {
                        AppContext.getDocumentImage().refreshDocumentTitle();
                    }
                    break;
                case ServerAuthentication_Error:
                    // cancel running workstep synchronization progress display
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    // The clone is taken before the original is unregistered. It is queued waiting
                    // for credentials, and the credentials dialog is pointed at it.
                    ConfigChangeAwareAsyncTask credentialsTask = task.clone();
                    credentialsTask.setWaitingForCredentials(true);

                    ThreadPool.sharedInstance().remove(task.mTaskID);
                    GeneralUtils.removeAsyncWebServiceTask(task);

                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, authentication error!", null);

                    ThreadPool.sharedInstance().enqueue(credentialsTask);

                    SdkManager.sharedInstance().onWebServiceResultError(
                            webServiceResult, WebServiceCall.CreateAdhocWorkstep_v2, result.getException(), workstepId);

                    Bundle dialogBundle6 = new Bundle();
                    dialogBundle6.putString("asyncTaskId", credentialsTask.mTaskID);
                    AppContext.mCurrentActivity.showDialog(68, dialogBundle6);

                    if (WorkstepDocumentHandler.mWorkstepDocument == null) {
                        AppContext.getDocumentImage().refreshDocumentTitle();
                    }
                    break;
                case IsPasswordRequired_v2_Result:
                    ThreadPool.sharedInstance().remove(task.mTaskID);
                    final ConfigChangeAwareCreateWorkstepAsyncTask nt = task.clone();
                    GeneralUtils.removeAsyncWebServiceTask(task);

                    WorkstepControllerResult workstepControllerResult = nt.mWorkstepControllerResult;

                    // With no controller result yet, the next step is chosen here. The loop has no
                    // break, so of the documents not yet asked, the last one in list order is
                    // picked.
                    if (workstepControllerResult == null) {
                        // ask for the next pdf document that has not been checked yet, otherwise create the workstep
                        boolean allDocumentsAsked = true;
                        for (PDFDocument document : nt.mPDFDocuments) {
                            if (!document.mAlreadyAskedForPasswordRequired) {
                                nt.mPDFDocument = document;
                                nt.mWebServiceToCall = WebServiceCall.IsPasswordRequired_v2;
                                allDocumentsAsked = false;
                            }
                        }
                        // Once every document has been asked, more than one document gives an
                        // envelope workstep and one gives a single workstep. An empty list also
                        // counts as all asked and takes the single-workstep call.
                        if (allDocumentsAsked) {
                            if (nt.mPDFDocuments.size() > 1) {
                                nt.mWebServiceToCall = WebServiceCall.CreateAdhocEnvelopeWorkstepAfterUpload;
                            } else {
                                nt.mWebServiceToCall = WebServiceCall.CreateAdhocWorkstepAfterUpload;
                            }
                        }
                        ThreadPool.sharedInstance().enqueue(nt);
                        break;
                    }

                    String isPasswordRequired = null;

                    if (workstepControllerResult != null) {
                        if (workstepControllerResult.mBaseResult == BaseResult.ok) {
                            isPasswordRequired = workstepControllerResult.mOkInfo.getChildTextTrim("IsPasswordRequired");
                            // A value of "1", compared case-insensitively, means the document
                            // needs a password. The clone is parked waiting for credentials until
                            // the dialog supplies them.
                            if (isPasswordRequired.equalsIgnoreCase("1")) {
                                nt.setWaitingForCredentials(true);
                                ThreadPool.sharedInstance().enqueue(nt);

                                // Copied into a final local because workstepId is reassigned
                                // above, and the anonymous Runnable can only capture a final or
                                // effectively final variable.
                                final String workId = workstepId;

                                // show the password dialog on the ui thread
                                AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.ReadPasswordRequiredError, WebServiceCall.IsPasswordRequired_v2, null, workId);

                                        Bundle dialogBundle5 = new Bundle();
                                        dialogBundle5.putString("asyncTaskId", nt.mTaskID);
                                        AppContext.mCurrentActivity.showDialog(90, dialogBundle5);

                                        if (WorkstepDocumentHandler.mWorkstepDocument == null) {
                                            AppContext.getDocumentImage().refreshDocumentTitle();
                                        }
                                    }
                                });
                                // Leaves the switch, so the document is not marked as already
                                // asked while its password is still pending.
                                break;
                            }
                        }
                    }

                    // if a pdf document did not need password information, set internal flag for password mechanism
                    nt.mPDFDocument.mAlreadyAskedForPasswordRequired = true;

                    ThreadPool.sharedInstance().enqueue(nt);
                    break;
                case WorkstepAdobeCreated:
                    WorkstepControllerResult res = task.mWorkstepControllerResult;
                    if (res.mBaseResult == BaseResult.ok) {
                        SyncStateManager.sharedInstance().removeItemBySyncStateId(task.mSyncStateId);

                        PostSyncAction whatToDoAfterSync = Action2CallAfterSyncHandler.getAction2CallAfterSync();
                        if (whatToDoAfterSync != null) {
                            // A document that cannot be synced runs the post-sync action directly,
                            // except for the bio-verification signing action, which always goes
                            // through a sync first.
                            if (!task.mWorkstepDocument.isSyncable() && (whatToDoAfterSync != PostSyncAction.SignBioVerificationSignatureField)) {
                                Action2CallAfterSyncHandler.callActionToCallAfterSync(task.mWorkstepDocument.getWorkstepId(), true);
                            } else {
                                WorkstepDocumentHandler.syncWorkstepDocument(task.mWorkstepDocument, true, true);
                            }
                        } else {
                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, whatToDoAfterSync is null!", null);
                        }
                    } else {
                        // A true return from the error parser removes the workstep document from
                        // the list and from its file.
                        if (ErrorHandler.parseErrorInfo(task.mWorkstepDocument, res.mErrorInfo, true, WebServiceCall.CreateAdhocWorkstepAfterUpload, task.mSyncStateId)) {

                            WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(task.mWorkstepDocument);
                        }
                    }

                    ThreadPool.sharedInstance().remove(task.mTaskID);
                    GeneralUtils.removeAsyncWebServiceTask(task);
                    break;
                case AdhocWorkstepCreated:
                    WorkstepControllerResult res3 = task.mWorkstepControllerResult;
                    if (res3.mBaseResult == BaseResult.ok) {
                        SyncStateManager.sharedInstance().removeItemBySyncStateId(task.mSyncStateId);

                        if (WorkstepDocumentHandler.mWorkstepDocumentList == null) {
                            WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
                        }

                        if (FolderHandler.sFolderList == null) {
                            FolderHandler.sFolderList = new FolderList();
                        }

                        // The contains check keeps a repeated delivery of the same result from
                        // adding the document twice. It also keeps it from re-sorting and from
                        // dismissing the dialog again.
                        if (!WorkstepDocumentHandler.mWorkstepDocumentList.contains(task.mWorkstepDocument)) {
                            WorkstepDocumentHandler.mWorkstepDocumentList.add(task.mWorkstepDocument);
                            FolderHandler.sFolderList.addFolder(task.mWorkstepDocument.mFolder);

                            // The list is kept ordered by the defined comparator after every
                            // insert, before the new document becomes the current one.
                            Collections.sort(WorkstepDocumentHandler.mWorkstepDocumentList, WorkstepDocumentHandler.getDefinedWorkstepComparator());
                            WorkstepDocumentHandler.mWorkstepDocument = task.mWorkstepDocument;

                            // remove progress dialog if any
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;

                            // remove the document from the hash maps
                            WorkstepDocumentHandler.removeDocumentFromHashMaps(WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFilewithAbsolutePath(), taskSyncStateId);
                        }

                        if (displayWorkstep) {
                            WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
                        }

                        SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCreated(task.mWorkstepDocument.getWorkstepIdOnServer());
                    } else {
                        showErrorBox = ErrorHandler.parseErrorInfo(task.mWorkstepDocument, res3.mErrorInfo, true, WebServiceCall.CreateAdhocWorkstepAfterUpload, task.mSyncStateId);

                        if (showErrorBox) {
                            WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(task.mWorkstepDocument);
                        }
                    }

                    // Runs on the ok path too, even though the sync entry was removed above. It is
                    // skipped only when the error parser asked for the document to be removed.
                    if (!showErrorBox) {
                        SyncStateManager.sharedInstance().updateWorkstepDocumentBySyncStateId(task.mWorkstepDocument, task.mSyncStateId);
                    }

                    ThreadPool.sharedInstance().remove(task.mTaskID);
                    GeneralUtils.removeAsyncWebServiceTask(task);
                    break;
            }

            // Runs for every result code that reached the switch. For the generic-error group this
            // is the second refresh.
            DocumentImage.updateGlobalSyncState();
        }
    }



	@Override
	public void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType pParam) {
		//wenn pParam==null
		if(pParam == null) {
			SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, result war null!");
			// With no result object there is no task ID to look up. The handler only restarts the
			// background download.
			WorkstepDocumentHandler.startWorkstepDownloadInBackground();
			return;
		}
		
		// Locking on the result object only serializes handlers that share this same object. The
		// static handler state changed below is not guarded by any other lock.
		synchronized (pParam) {
			//tasks der threadpool
			ConfigChangeAwareGetWorkstepInfoAsyncTask task = (ConfigChangeAwareGetWorkstepInfoAsyncTask) ThreadPool.sharedInstance().get(pParam.getTaskID());
			String workstepID = null;
			//wenn der task nicht in der threadpool ist
			if(task == null){
	            // The task is unknown to the pool, so the result is dropped and the download queue
	            // is restarted.
	            SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, task not found!");
	            WorkstepDocumentHandler.startWorkstepDownloadInBackground();
	            return;
			}
			
			//wenn das Ergebnis nicht null 
			if(pParam.getResult() != null){
				//wenn workstep vorhanden
				if(task != null && task.mWorkstepDocument != null)
					workstepID = task.mWorkstepDocument.getWorkstepId();
				switch(pParam.getResult()){
				//workstepinfo erhalten
				case WorkstepInformation_v1: {
					workstepID = null;
						//wenn workstep vorhanden
						if(task.mWorkstepDocument != null){
							workstepID = task.mWorkstepDocument.getWorkstepId();
						}
						//das Ergebnis
						WorkstepControllerResult result = task.mWorkstepControllerResult;
						//wenn kein Ergebnis erhalten
						if(result == null){
							// This exception is never thrown. It only carries the failure reason
							// to the SDK callback.
							WebServiceWrongResultException exception = new WebServiceWrongResultException("no WorkstepControllerResult");
							//Task wieder aus der Threadpool
							ThreadPool.sharedInstance().remove(task.mTaskID);
							//Task mit eigener Methode aus der ThreadPool
							GeneralUtils.removeAsyncWebServiceTask(task);
					        //Hier nochmal zeigen, dass result = null ist
					        SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, mWorkstepControllerResult is null!");
					        // When the SDK callback returns true it has handled the error, and the
					        // app's own dialog is not shown. The same rule applies to every
					        // onWebServiceResultError call whose return value is checked.
					        if (!SdkManager.sharedInstance().onWebServiceResultError(pParam.getResult(), WebServiceCall.GetWorkstepInformation_v2, exception, workstepID)) {
					      	  DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
					        }

					        WorkstepDocumentHandler.setupWorkstepMode();
					        WorkstepDocumentHandler.startWorkstepDownloadInBackground();
					        return;
						}

						SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, habe WorkstepInfo erhalten für: " + task.mWorkstepId);
						// These task fields are read into locals before the task is removed from
						// the pool. From here on only the locals are used.
						String syncStateId = task.mSyncStateId;
						WorkstepDocument workstepDocument = task.mWorkstepDocument;
						WorkstepControllerResult licenseResult = task.mGetClientLicenseInformation_v1WorkstepControllerResult;
						//tasks aus threadpool
						ThreadPool.sharedInstance().remove(task.mTaskID);
						//tasks mit methode aus threadpool
						GeneralUtils.removeAsyncWebServiceTask(task);

						if (result.mBaseResult == BaseResult.ok) {
							SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult: WorkstepControllerResult ergebnis für workstep mit id: " + workstepDocument.getWorkstepId() + ": " + result.mBaseResult);
							
				            // The sync state record is updated before the content is checked. If
				            // the check fails, the document is removed again below.
				            SyncStateManager.sharedInstance().updateWorkstepDocumentBySyncStateId(workstepDocument, syncStateId);
							
							try {
				                // hier schon einmal versuchen Informationen aus dem WorkstepInformation Content zu lesen - falls das nicht funktioniert, das Workstep gleich wieder löschen
								if (result.mOkInfo.getChild("WorkStepInformation") == null){
					                //Der Workstep ist ungültig
									//Der Root-Node ist gleich null, deswegen null reinnehmen
			                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, WorkstepInformation_v1, GetWorkstepInformation_v1 failed!", null);
			                        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WorkstepInformation_v1_Error, WebServiceCall.GetWorkstepInformation_v2, null, workstepID)) {
			                          DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
			                        }
			                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
			                        WorkstepDocumentHandler.startWorkstepDownloadInBackground();
			                        return;
								}
								
	                            WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(workstepDocument, pParam.getResult(), result, licenseResult, true);
	                            // Progress starts at step 1 of page count plus one. For example, a
	                            // 3-page workstep reports 1 of 4.
	                            SyncStateManager.sharedInstance().updateProgressByWorkstepId(workstepDocument.getWorkstepId(), 1, false, workstepDocument.mWorkstepInfo.mNumberOfPages + 1);
	                            // The list is created lazily when nothing has been loaded yet.
	                            if (WorkstepDocumentHandler.mWorkstepDocumentList == null) {
	                            	WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
	                            }
	                            // workstep nur hinzufügen, wenn es nicht schon in der liste vorhanden war
	                            if (!WorkstepDocumentHandler.mWorkstepDocumentList.contains(workstepDocument)) {
	                              WorkstepDocumentHandler.mWorkstepDocumentList.add(workstepDocument);
	                              WorkstepDocumentHandler.mWorkstepDocument = workstepDocument;
	                              WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
	                            }
	                            
	                            // die workstep liste sortieren
	                            Collections.sort(WorkstepDocumentHandler.mWorkstepDocumentList, WorkstepDocumentHandler.getDefinedWorkstepComparator());
							} catch (IllegalArgumentException e) {
								//Dismiss Dialog
								AppContext.mCurrentActivity.removeDialog(55);
								DialogHandler.getInstance().mProgressDialog = null;
								e.printStackTrace();
								SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, WorkStepInformation, error: "+e.getLocalizedMessage(), e);
								if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetWorkstepInformation_v2, e, workstepID)) {
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
								}
								WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
								WorkstepDocumentHandler.startWorkstepDownloadInBackground();
								return;
							} catch (UnsupportedWorkstepinformationException e) {
								//Dismiss Dialog
								AppContext.mCurrentActivity.removeDialog(55);
								DialogHandler.getInstance().mProgressDialog = null;
								e.printStackTrace();
								SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, WorkStepInformation, error: "+e.getLocalizedMessage(), e);
								if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.UnsupportedWorkstepInformation_Error, WebServiceCall.GetWorkstepInformation_v2, e, workstepID)) {
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
								}
								WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
								WorkstepDocumentHandler.startWorkstepDownloadInBackground();
								return;
							} catch (InvalidWorkstepinformationException e) {
								//Dismiss Dialog
								AppContext.mCurrentActivity.removeDialog(55);
								DialogHandler.getInstance().mProgressDialog = null;
								e.printStackTrace();
								SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, WorkStepInformation, error: "+e.getLocalizedMessage(), e);
								if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.InvalidWorkstepInformation_Error, WebServiceCall.GetWorkstepInformation_v2, e, workstepID)) {
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
								}
								WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
								WorkstepDocumentHandler.startWorkstepDownloadInBackground();
								return;
							}

				            // This point is reached only when parsing succeeded, since every catch
				            // returns.
				            DocumentImage.updateGlobalSyncState();
				            
				            WorkstepDocumentHandler.setupWorkstepMode();
				            WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();
				            SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, got WorkstepInformation_v1 for " + workstepID);


				            WorkstepDocumentHandler.setDpiFromPrefs(workstepDocument);
				            
				            SharedPreferences prefs = AppContext.mPreferences;
				            Resources res = AppContext.mResources;
				            boolean saveCheckboxResult = prefs.getBoolean(res.getString(R.string.pref_key_server_save_all_credentials), res.getBoolean(R.bool.pref_default_server_save_all_credentials));
				            SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, case WorkstepInformation_v1, save-checkbox: " + saveCheckboxResult);
				            
				            // When saving all credentials is enabled, the document is not bound to
				            // a session. Otherwise its credentials are tied to the current session
				            // ID.
				            if (saveCheckboxResult) {
				              workstepDocument.mUseCredentialsOnlyInSessionId = null;
				            }
				            else {
				              workstepDocument.mUseCredentialsOnlyInSessionId = AppMembers.sSessionId;
				            }
				            
		                    String auth = null;
		                    String user = null;
		                    String password = null;
		                    auth = AppMembers.sRequestHeaderProperties.get("Authorization");
		                    if (auth != null) {
		                      // Only the first two colon-separated parts are used. With no colon,
		                      // or with no Authorization entry, user and password stay null and
		                      // are still passed on below.
		                      String authValues[] = auth.split(":");
		                      if (authValues.length > 1) {
		                        user = authValues[0];
		                        password = authValues[1];
		                      }
		                    }
		                    WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, user, password, workstepDocument, false);
				            // Image download starts only after the document's request
				            // authorization has been set.
				            WorkstepDocumentHandler.getWorkstepDocumentImages_v1(workstepDocument);
			            }
			            else {
			            	//Fehler beim Downloaden der Workstep Informationen
			               AppContext.mCurrentActivity.removeDialog(55);
			               DialogHandler.getInstance().mProgressDialog = null;
				           // Before the document is saved and removed, it is marked as an error
				           // and the drawer switches to the sync state list.
				           SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepID, SyncState.error);
				           NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
				           SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult: WorkstepControllerResult ergebnis für workstep mit id: " + workstepID + ": " + result.mBaseResult);
			               ErrorHandler.parseErrorInfo(workstepDocument, result.mErrorInfo, true, WebServiceCall.GetWorkstepInformation_v2, null);
				           WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, true);
			               WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument);
				           WorkstepDocumentHandler.startWorkstepDownloadInBackground();
				           return;
			            }
					}
					// Only the successful branch reaches this line. Every other path inside case 1
					// returns earlier.
					DocumentImage.updateGlobalSyncState();
					break;
				//allgemeine Fehler
				case NoInternetConnection:
				case Network_Generic_Error:
				case OutOfMemoryError:
				case WebService_Generic_Error:
				case WebService_Wrong_Result_Error:
				case WebService_Unknown_Error: {
			          AppContext.mCurrentActivity.removeDialog(55);
			          DialogHandler.getInstance().mProgressDialog = null;
			          ThreadPool.sharedInstance().remove(task.mTaskID);
			          WorkstepDocument workstepDocument = task.mWorkstepDocument;

			          // The callback's return value is ignored here. A dialog is shown only when
			          // no network is available.
			          SdkManager.sharedInstance().onWebServiceResultError(pParam.getResult(), WebServiceCall.GetWorkstepInformation_v2, pParam.getException(), workstepID);

			          GeneralUtils.removeAsyncWebServiceTask(task);

			          if (pParam.getException() != null) {
			            SIGNificantLog.w("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, any generic error!", pParam.getException());
			          }
			          else {
			            SIGNificantLog.w("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, any generic error!", null);
			          }

			          SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepID, SyncState.error);
			          WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepDocument, false);
			          // The drawer switches to the sync state list only when no further download
			          // was started.
			          if (!WorkstepDocumentHandler.startWorkstepDownloadInBackground()) {
			            NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
			          }
			          // prüfen ob gar kein internet mehr
		                if(!Network.isNetworkAvailable()) {
		                	DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
		                }
		                DocumentImage.updateGlobalSyncState();
					break;
				}
				//Authentifizierungsfehler
				case ServerAuthentication_Error:
					AppContext.mCurrentActivity.removeDialog(55);
					DialogHandler.getInstance().mProgressDialog = null;
					//Neuer Task, der mit belegten Credentials gesetzt wird
					ConfigChangeAwareAsyncTask newTask = task.clone();
					newTask.setWaitingForCredentials(true);
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);
			          SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, authentication error!", null);
					
					//hier nochmal enqueuen, damit der Task auf jeden Fall in der ThreadPool drin ist
					ThreadPool.sharedInstance().enqueue(newTask);
	                SdkManager.sharedInstance().onWebServiceResultError(pParam.getResult(), WebServiceCall.GetWorkstepInformation_v2, pParam.getException(), workstepID);
					
					Bundle bundle = new Bundle();
					bundle.putString("asyncTaskId", newTask.mTaskID);
				    AppContext.mCurrentActivity.showDialog(68, bundle);

					
					//wenn das Dokument nicht noch auf dem Screen ist
					if(WorkstepDocumentHandler.mWorkstepDocument == null) {
						AppContext.getDocumentImage().refreshDocumentTitle();
					}
					DocumentImage.updateGlobalSyncState();
					break;
				// Any other result only refreshes the global sync state. The task is not removed
				// from the pool here, and no download is started.
				default:
			        DocumentImage.updateGlobalSyncState();
				}
			}

			//wenn das Ergebnis gleich null
			else{
				// A task with a null result is discarded with no error callback and no dialog.
				ThreadPool.sharedInstance().remove(task.mTaskID);

		        GeneralUtils.removeAsyncWebServiceTask(task);

		        //Hier nochmal zeigen, dass result = null ist
		        SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleGetWorkstepInfoAsyncTaskResult, webserviceresult war null!");
		        WorkstepDocumentHandler.startWorkstepDownloadInBackground();
		        return;
			}
		}
	}


	/**
	 * Runs once per finished task. Every failure path calls
	 * DocumentImage.finishAfterIntentProcessed(false), so a caller waiting on the intent is always
	 * released, even when the download stops early.
	 */
	@Override
	public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType wscr)
	{
		try
		{
			// With no result there is no task ID, so nothing can be removed from the pool and no
			// template name is known. Only the integrating app and the user are told.
			if (wscr == null)
			{
				SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, result war null!");
				// inform integrating app about error, in case of no inheritance, show error dialog
				if(!SdkManager.sharedInstance().onWebServiceResultError(
					   null, WebServiceCall.GetTemplate, null, null))
				{
				   DialogHandler.getInstance().showGenericDialog(DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
				}
				DocumentImage.finishAfterIntentProcessed(false);
				return;
			}

			// Locks on the result object so two deliveries of the same result cannot interleave
			// their pool removals and template updates.
			synchronized (wscr)
			{
				WebServiceResult errcode = wscr.getResult();
				ConfigChangeAwareAsyncTask task = 
					ThreadPool.sharedInstance().get(wscr.getTaskID());
				if (task == null)
				{
					SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, task not found!");
					return;
				}
				
				String workstepId = null;
				if(task.mWorkstepDocument != null)
				{
					workstepId = task.mWorkstepDocument.getWorkstepId();
				}
				// Only the template download task carries mTemplateDownloadParameters, which is
				// needed below. An exact class match is required, so subclasses are also rejected.
				if (task.getClass() != ConfigChangeAwareTemplateDownloadAsyncTask.class)
				{
					SIGNificantLog
						  .e("Significant",
								"ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult: error - task not of type ConfigChangeAwareTemplateDownloadAsyncTask!",
								null);
					// inform integrating app about error, in case of no inheritance, show 
					// error dialog
					if(!SdkManager.sharedInstance().onWebServiceResultError(
						  WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetTemplate, 
						  null, workstepId))
					{
					   DialogHandler.getInstance().showGenericDialog(
							 DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
					}
					DocumentImage.finishAfterIntentProcessed(false);
					return;
				}
				ConfigChangeAwareTemplateDownloadAsyncTask tSpecificTask = 
					(ConfigChangeAwareTemplateDownloadAsyncTask) task;
				Template template = tSpecificTask.mTemplateDownloadParameters.getTemplate();
				WebService webService = 
						tSpecificTask.mTemplateDownloadParameters.getWebService();
				
				ArrayList<Element> usafs = tSpecificTask.mTemplateDownloadParameters.getUnsignedAdhocSignFields();
				
				ArrayList<Element> auifs = tSpecificTask.mTemplateDownloadParameters.getUncompletedAdhocPictureFields();

				// A result without a code cannot be routed to any step. The half-built template is
				// dropped entirely rather than left in a partial state.
				if (errcode == null)
				{
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);
					
					TemplateHandler.removeTemplate(template.getName());
					
					SIGNificantLog.d("ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, webserviceresult war null!");
					// inform integrating app about error, in case of no inheritance, show error dialog
					if(!SdkManager.sharedInstance().onWebServiceResultError(
						  WebServiceResult.WebService_Wrong_Result_Error, WebServiceCall.GetTemplate, 
						  wscr.getException(), workstepId))
					{
					   DialogHandler.getInstance().showGenericDialog(DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
					}
					DocumentImage.finishAfterIntentProcessed(false);
					return;
				}
				
				switch (errcode)
				{
				case ServerAuthentication_Error:
				{
					// retry: re-enqueue a clone of the task and replace the progress dialog
					DocumentImage.sCurAsyncTask = task.clone();
					// inform integrating app about the error
					SdkManager.sharedInstance().onWebServiceResultError(errcode, WebServiceCall.GetTemplate,
						  wscr.getException(), workstepId);
					
					// The old task is removed by its own ID before the clone is enqueued, so the
					// pool never holds the failed task and its replacement at the same time.
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);

					ThreadPool.sharedInstance().enqueue(DocumentImage.sCurAsyncTask);
					
					// Swaps the progress dialog for the retry dialog. The cleared field keeps
					// later steps from touching the dismissed dialog.
					AppContext.mCurrentActivity.showDialog(69);
					AppContext.mCurrentActivity.removeDialog(55);
					DialogHandler.getInstance().mProgressDialog = null;
					break;
				}
				case NoInternetConnection:
				case Network_Generic_Error:
				case OutOfMemoryError:
				case WebService_Generic_Error:
				case WebService_Wrong_Result_Error:
				case WebService_Unknown_Error:
				case FileWithIdChunk_v3_Error:
				case DocumentContent_v3_Error:
				{
					// generic errors
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);
					SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, irgend ein generic error!",
					   null);
					TemplateHandler.onTemplateDownloadError(template, errcode);
					DocumentImage.finishAfterIntentProcessed(false);
					break;
				}
				case WorkstepInformation_v1:
				{
					// workstepinformation_v1
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);
					
					// A failed step stops the chain here, so none of the follow-up requests below
					// are sent.
					if (wscr.getWorkstepControllerResult().mBaseResult == BaseResult.failed)
					{
						if(wscr.getWorkstepControllerResult().mErrorInfo != null)
						{
							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, WorkstepInformation_v1: " + wscr.getWorkstepControllerResult().mErrorInfo.mErrorMessage, null);
						}
						TemplateHandler.onTemplateDownloadError(template, WebServiceResult.WorkstepInformation_v1_Error);
						DocumentImage.finishAfterIntentProcessed(false);
						return;
					}

					WorkStepInformation workstepInfo;
					
					ClientLicenseInformation lInfo;
					
					try 
					{
						workstepInfo = WorkStepInformation.FromXmlElement(
								wscr.getWorkstepControllerResult().mOkInfo
										.getChild("WorkStepInformation"));
						
						WorkstepControllerResult licWscr = wscr.getClientLicenseInformation_v1WorkstepControllerResult();
						// Default when the license result is missing, not ok or unparsable:
						// licensed and not a demo. Parse errors are only logged, so this default
						// survives them.
						lInfo = new ClientLicenseInformation();
						lInfo.setDemoLicense(false);
						lInfo.setLicensed(true);
						
						try
						{
							if (licWscr != null && licWscr.mBaseResult != null && licWscr.mBaseResult == BaseResult.ok)
							{
								lInfo = ClientLicenseInformation.FromXmlElement(licWscr.mOkInfo.getChild("LicenseInformation"));	
							}
						}
						catch (Exception e)
						{
							SIGNificantLog.d("handleTemplateDownloadAsyncTaskResult, GetClientLicenseInformation_v1Wscr was wrong or null: " + e.getLocalizedMessage());
						}

						// A license that is already set on the template is kept. It is not
						// overwritten by a later download.
						if (template.getClientLicenseInformation() == null)
						{
							template.setClientLicenseInformation(lInfo);
						}
						
						// TextUtils.isEmpty covers both null and "". In either case the document
						// name is used as the workstep name.
						if(TextUtils.isEmpty(workstepInfo.mWorkstepLabel))
						{
							template.setOriginalWorkstepName(workstepInfo.mDocumentName);
						}
						else
						{
							template.setOriginalWorkstepName(workstepInfo.mWorkstepLabel);
						}
						
						Vector<BitmapReference> bitmapReferences = 
								template.getBitmapRefVector();
						ArrayList<SIGNificantDataPair> pageNumbers = 
								template.getPageNumbers();
						// The template may have been loaded before. Clearing both lists stops
						// stale pages from mixing with the ones added below.
						bitmapReferences.clear();
						pageNumbers.clear();
						
						// Falls back to the resolution preference only when no positive DPI is
						// set. A non-numeric preference makes Float.valueOf throw, which is caught
						// by the outer handler.
						if(template.getDPI() <= 0)
						{
							final String sDPIpref = AppContext.mPreferences.getString(
									AppContext.mResources.getString(R.string.pref_key_gfx_resolution), 
									AppContext.mResources.getString(R.string.pref_default_gfx_resolution));
							template.setDPI(Float.valueOf(sDPIpref));
						}
						
						// determine max possible dpi
						for (int i = 0; i < workstepInfo.mNumberOfPages; i++)
						{
							// mPageSizes is keyed from 1, so page index 0 looks up key 1. Pages
							// without a size get no BitmapReference, so the vector can be shorter
							// than mNumberOfPages.
							final DimensionF ds = 
									workstepInfo.mPageSizes.get(i+1);

							if (ds == null)
							{
								continue;
							}
							final float maxpossibledpi = 
									Calculate.getMaxPossibleDPI(
									ds.getWidth(), ds.getHeight(), 
									WorkstepDocumentHandler.MAX_PDFUNIT_WIDTH, 
									WorkstepDocumentHandler.MAX_PDF_UNIT_HEIGHT, 
									template.getDPI());
							
							bitmapReferences.add(new BitmapReference(Integer.toString(i), maxpossibledpi));

						}

						// do the EnvelopeInformation thing
						List<EnvelopeDocumentInformation> envelopeInformationlist =
								workstepInfo.mEnvelopeInformation;
						
						ArrayList<String> envelopeNames = new ArrayList<String>();
						if (envelopeInformationlist != null)
						{
							// Envelope numbers start at 1 and page numbers at 0. Two documents
							// with 3 and 2 pages give (1,0),(1,1),(1,2),(2,0),(2,1).
							int envelopenumber = 1;
							for (EnvelopeDocumentInformation edi : envelopeInformationlist)
							{
								// add envelopefilename
								envelopeNames.add(edi.getDocumentName());    
								// add pagenumbers
								
								for (int pagenr = 0; pagenr < edi.getNumberOfPages(); pagenr++)
								{
									SIGNificantDataPair dp = new SIGNificantDataPair(
											envelopenumber, pagenr);
									pageNumbers.add(dp);
								}
								
								envelopenumber++;
							}
						}
						else
						{
							// Without envelope data the whole workstep counts as document 1. Its
							// single name is the workstep name chosen above.
							envelopeNames.add(template.getOriginalWorkstepName());
							// no envelope, but one document 
							for (int i = 0; i < workstepInfo.mNumberOfPages; i++)
							{
								// 1 == document order number
								final SIGNificantDataPair dp = 
										new SIGNificantDataPair(1, i);
								pageNumbers.add(dp);
							}
						}
						
						template.setEnvelopeNames(envelopeNames);
					}
					catch (UnsupportedWorkstepinformationException e)
					{
						e.printStackTrace();

						TemplateHandler.onTemplateDownloadError(
								template, WebServiceResult.UnsupportedWorkstepInformation_Error);

						DocumentImage.finishAfterIntentProcessed(false);
						return;
					}
					catch (InvalidWorkstepinformationException e)
					{
						e.printStackTrace();
					
						TemplateHandler.onTemplateDownloadError(
								template, WebServiceResult.InvalidWorkstepInformation_Error);

						DocumentImage.finishAfterIntentProcessed(false);
						return;
					}

					ConfigChangeAwareTemplateDownloadAsyncTask tempTask = 
					  new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
					// The task ID is built from the template name, e.g.
					// "T1_GetOriginalWorkstepConfiguration_v1".
					tempTask.mTaskID = template.getName() 
						+ "_GetOriginalWorkstepConfiguration_v1";
					TransactionInformation ti = new TransactionInformation(template);
					tempTask.mTransactionInformationXMLString = ti.toXMLString();
					TemplateDownloadParameters tdp = new TemplateDownloadParameters();
					tdp.setTemplate(template);
					tdp.setWebService(webService);
					tdp.setUnsignedAdhocSignFields(usafs);
					tdp.setUncompletedAdhocPictureFields(auifs);
					
					tempTask.mTemplateDownloadParameters = tdp;
					
					// set the authentication to the ConfigChange aware task as well
					WebService.setAuthInRequestHeaderProperties(template.getUrlPre(), 
						  template.getServerUsername(), template.getServerPassword(), null, false);
					
					tdp.setWebServiceToCall(WebServiceCall.GetOriginalWorkstepConfiguration_v1);
							
					// Credentials are set statically before this enqueue, so the pool thread sends
					// the request with this template's server credentials.
					ThreadPool.sharedInstance().enqueue(tempTask);

					break;
				}
				case OriginalWorkstepConfiguration_v1:
				{
					// originalworkstepconfiguration
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);


					if (wscr.getWorkstepControllerResult().mBaseResult == BaseResult.failed)
					{
						if(wscr.getWorkstepControllerResult().mErrorInfo != null)
						{
						   SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, OriginalWorkstepConfiguration_v1: " + wscr.getWorkstepControllerResult().mErrorInfo.mErrorMessage, null);
						}
						TemplateHandler.onTemplateDownloadError(template, 
								WebServiceResult.OriginalWorkstepConfiguration_v1_Error);

						DocumentImage.finishAfterIntentProcessed(false);
						return;
					}

					// get (envelope) documents from ORIGINAL document configuration
					GetPDFFileWithIdChunk_v3_Parameters gfpic = 
							new GetPDFFileWithIdChunk_v3_Parameters();
					// Fetches the original documents from the original workstep rather than from
					// the current workstep.
					gfpic.setWorkstepId(template.getOriginalWorkstepId());
					gfpic.setWebService(webService);
					gfpic.setNeedDocumentContentInformation(true);
					gfpic.setSendOrExportFileMode(SendOrExportFileMode.original);

					ConfigChangeAwareTemplateDownloadAsyncTask ctdat = 
							new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
					
					TransactionInformation ti = new TransactionInformation(template);
					ctdat.mTransactionInformationXMLString = ti.toXMLString();
					
					TemplateDownloadParameters tdp = new TemplateDownloadParameters();
					tdp.setTemplate(template);
					tdp.setWebService(webService);
					tdp.setGetFileWithIdChunkParameters(gfpic);
					ctdat.mTemplateDownloadParameters = tdp;
					
					// set the authentication to the ConfigChange aware task as well
					WebService.setAuthInRequestHeaderProperties(template.getUrlPre(), 
						  template.getServerUsername(), template.getServerPassword(), null, false);
					
					// Envelope templates fetch all documents in one call, which is handled by the
					// DocumentContent_v3 branch. Single documents are fetched in chunks, handled
					// by the FileWithIdChunk_v3 branch.
					if(template.isEnvelopeTemplate())
					{
						ctdat.mTaskID = template.getName() 
								+ "_GetFilesWithId_v3";
						tdp.setWebServiceToCall(WebServiceCall.GetDocumentContent_v3);
					}
					else
					{
						ctdat.mTaskID = template.getName() 
								+ "_GetFileWithIdChunk_v2";
						tdp.setWebServiceToCall(WebServiceCall.GetFileWithIdChunk_v3);
					}

					ThreadPool.sharedInstance().enqueue(ctdat);
					
					break;
				}
				case FileWithIdChunk_v3:
				{
					// FileWithIdChunk_v3
					final GetPDFFileWithIdChunk_v3_Parameters getFileWithIdChunkParameters = 
							tSpecificTask.mTemplateDownloadParameters.getGetFileWithIdChunkParameters();
					
					final GetFileWithIdChunk_v3_ReturnType gfpicrt = 
							wscr.getGetFileWithIdChunkResult();
					
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);

					
					if (wscr.getWorkstepControllerResult().mBaseResult == BaseResult.failed)
					{
						if(wscr.getWorkstepControllerResult().mErrorInfo != null)
						{
						   SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1: " + wscr.getWorkstepControllerResult().mErrorInfo.mErrorMessage, null);
						}
						TemplateHandler.onTemplateDownloadError(template, 
								WebServiceResult.FileWithIdChunk_v3_Error);

						DocumentImage.finishAfterIntentProcessed(false);
						return;
					}

					if (gfpicrt.getDocumentId() != null)
					{
						// A negative size marks a follow-up chunk. A size of zero or more marks
						// the first response, which carries the total size and allocates the
						// buffer.
						final int size = (int) gfpicrt.getFileSize();
						
						if (size < 0)
						{
							if (gfpicrt.getSourceFileContent() != null)
							{
								// The chunk is copied only if it fits in the buffer. For a buffer
								// of 1000 bytes, a chunk at offset 900 with length 100 fits, since
								// 1000 >= 900 + 100.
								if (template.getPDFDocument().getBytes().length 
										>= (int) gfpicrt.getChunkStartIndex() 
										+ gfpicrt.getChunkLength())
								{
									System.arraycopy(
											gfpicrt.getSourceFileContent(), 
											0, 
											template.getPDFDocument().getBytes(), 
											(int) gfpicrt.getChunkStartIndex(), 
											gfpicrt.getChunkLength());
									
									template.getPDFDocument().setBytesProcessed(
											template.getPDFDocument().getBytesProcessed() 
											+ gfpicrt.getChunkLength());
								}
								else
								{
									TemplateHandler.onTemplateDownloadError(template, 
										  WebServiceResult.FileWithIdChunk_v3_Error);
									
									DocumentImage.finishAfterIntentProcessed(false);
									return;
								}
							}
							
							SIGNificantLog.d("Documentimage, handleTemplateDownloadAsyncTaskResult, gerade empfangen: " 
									+ gfpicrt.getChunkLength() + ", progress/processed: " 
									+ template.getPDFDocument().getBytesProcessed() 
									+ ", von insgesamt: " 
									+ template.getPDFDocument().getBytes().length);
						

							// Further chunks are requested until the bytes processed reach the
							// buffer length. Then the buffer is written out in one go.
							if (template.getPDFDocument().getBytesProcessed() 
									< template.getPDFDocument().getBytes().length)
							{
								// start new getpdffilechunckasynctask
								WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(null, template, 
										getFileWithIdChunkParameters.getSendOrSave(), 
										getFileWithIdChunkParameters.getSendOrExportFileMode(), 
										getFileWithIdChunkParameters.getSave4Mode());
							}
							
							else
							{
								final String templatePDFFileName = 
										template.getPDFDocument().getFileNameOnly();
								
								// create file from bytearray
								File f = new File(template.getTemplateDirectory(), 
										templatePDFFileName);
								
								FileOutputStream fileOutputStream = null;
								try
								{
									SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file: " + f.getAbsolutePath());
									// Rejects a server-supplied file name that would resolve
									// outside the template directory. The IOException it throws
									// takes the write-error path below.
									if (!isInsideDirectory(new File(template.getTemplateDirectory(), "."), f))
									{
										throw new IOException("File is outside of the template directory: " + f.getName());
									}
									fileOutputStream = 
											new FileOutputStream(f);

									fileOutputStream.write(
											template.getPDFDocument().getBytes());
								}
								catch (IOException e)
								{
									e.printStackTrace();
									SdkManager.sharedInstance().onSDKError(
										  SDKError.FileWriteError, e, workstepId);
									SIGNificantLog.e("Significant", 
											"ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!", e);
									TemplateHandler.onTemplateDownloadError(template, null);
									DocumentImage.finishAfterIntentProcessed(false);
									break;
								}
								catch (NullPointerException e)
								{
									e.printStackTrace();
									SdkManager.sharedInstance().onSDKError(SDKError.FileWriteError, e, workstepId);
									SIGNificantLog.e(
											"Significant", 
											"ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!", e);
									TemplateHandler.onTemplateDownloadError(template, null);
									
									DocumentImage.finishAfterIntentProcessed(false);
									break;
								}
								finally
								{
									GeneralUtils.closeQuietly(fileOutputStream);
								}
								// Releases the whole-file buffer once it is on disk. Page images
								// are requested only after that.
								template.getPDFDocument().setBytes(null);

								WorkstepDocumentHandler.
										getWorkstepDocumentImages_v1(template);

							}
						}
						else
						{
							byte[] bytearray = null;
							
							try
							{
								// The size comes from the server. An allocation that fails removes
								// the template and shows the out-of-memory dialog instead of
								// crashing.
								bytearray = new byte[size];
							}
							catch (OutOfMemoryError e)
							{
								e.printStackTrace();
								SdkManager.sharedInstance().onSDKError(SDKError.OutOfMemoryError, null, workstepId);
								SIGNificantLog.e("Significant", 
										"ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, FileWithIdChunk_v1 file, beim result von GetDocumentContentInformation_v1, OutOfMemoryError, konnte bytearray nicht anlegen!", null);
								
								DialogHandler.getInstance().showGenericDialog(DialogType.OUT_OF_MAINMEMORY);
								
								TemplateHandler.removeTemplate(template.getName());
								
								DocumentImage.finishAfterIntentProcessed(false);
								return;
							}
							// A template downloaded for the first time has no PDFDocument yet.
							if (template.getPDFDocument() == null)
							{
								template.setPDFDocument(new PDFDocument(
										FileHandler.sPublicsigdatapath));
							}
							
							template.getPDFDocument().setFileNameOnly(
									gfpicrt.getSourceFileName());
							template.getPDFDocument().
									setDefaultFilename(gfpicrt.getSourceFileName());
							template.getPDFDocument().setFilePathOnly(
									template.getTemplateDirectory());
							template.getPDFDocument().setBytes(bytearray);
							// Position and progress start at 0, so the chunk loop above fills the
							// buffer from the beginning.
							template.getPDFDocument().setBytePosition(0);
							template.getPDFDocument().setBytesProcessed(0);
							template.getPDFDocument().setDocId(gfpicrt.getDocumentId());
							
							// get next chunks and so on and so on
							WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(null, template, 
									getFileWithIdChunkParameters.getSendOrSave(), 
									getFileWithIdChunkParameters.getSendOrExportFileMode(), 
									getFileWithIdChunkParameters.getSave4Mode());
						}
					}
					else
					{
						TemplateHandler.onTemplateDownloadError(template, 
								WebServiceResult.FileWithIdChunk_v3_Error);

						DocumentImage.finishAfterIntentProcessed(false);
					}

					break;
				}
				case EnvelopeContent_v3:
				{
					// DocumentContent_v3
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);

					ArrayList<PDFDocument> pdfdocs = new ArrayList<PDFDocument>();

					// Index i addresses both the result list and template.getEnvelopeNames(), so
					// both must hold the documents in the same order.
					for (int i = 0; i < tSpecificTask.mWorkstepControllerResultList.size(); i++)
					{
						final WorkstepControllerResult wsr = 
								tSpecificTask.mWorkstepControllerResultList.get(i);
						
						// A missing or non-ok result for any single document stops the whole
						// envelope download.
						if (wsr != null 
								&& wsr.mBaseResult == BaseResult.ok)
						{
							FileOutputStream fileOutputStream = null;

							try
							{
								final FileContainer filecontainer = FileContainer.FromXmlElement(wsr.mOkInfo
										.getChild("FileContainer"));
								
								// file name: document order number + "_" + envelope name
								final String templatePDFFileName = 
										(i + 1) + "_" + template.getEnvelopeNames().get(i);
								
								// create file from bytearray
								File f = new File(template.getTemplateDirectory(), 
										templatePDFFileName);
								SIGNificantLog.d("DocumentImage, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file: " 
										+ template.getTemplateDirectory() + File.separator 
										+ templatePDFFileName);

								if (!isInsideDirectory(new File(template.getTemplateDirectory(), "."), f))
								{
									throw new IOException("File is outside of the template directory: " + f.getName());
								}
								fileOutputStream = new FileOutputStream(f);
								fileOutputStream.write(filecontainer.getSourceFileContent());
								
								PDFDocument pdfdoc = new PDFDocument(template.getTemplateDirectory(), templatePDFFileName);
								pdfdoc.setFileNameOnly(templatePDFFileName);
								pdfdoc.setFilePathOnly(template.getTemplateDirectory());
								
								pdfdocs.add(pdfdoc);
								
							}
							catch (IOException e)
							{
								e.printStackTrace();
								SIGNificantLog.e(
										"Significant", 
										"ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!", e);

								TemplateHandler.onTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error);

								DocumentImage.finishAfterIntentProcessed(false);
								return;
							}
							catch (NullPointerException e)
							{
								e.printStackTrace();
								SIGNificantLog.e(
										"Significant", 
										"ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, NullPointerException, konnte PDF file nicht erzeugen!", e);

								TemplateHandler.onTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error);
								
								DocumentImage.finishAfterIntentProcessed(false);
								return;
							}
							catch (IllegalArgumentException e)
							{
								e.printStackTrace();
								SIGNificantLog.e(
										"Significant", 
										"ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!", e);

								TemplateHandler.onTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error);

								DocumentImage.finishAfterIntentProcessed(false);
								return;
							}
							catch (Exception e)
							{
								e.printStackTrace();
								SIGNificantLog.e(
										"Significant", 
										"ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, GetEnvelopeDocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!", e);

								TemplateHandler.onTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error);
								
								DocumentImage.finishAfterIntentProcessed(false);
								return;
							}
							finally
							{
								GeneralUtils.closeQuietly(fileOutputStream);
							}
						}
						else
						{
							TemplateHandler.onTemplateDownloadError(template, WebServiceResult.DocumentContent_v3_Error);

							DocumentImage.finishAfterIntentProcessed(false);
							return;
						}
					}
					template.setPDFDocuments(pdfdocs);

					WorkstepDocumentHandler.getWorkstepDocumentImages_v1(template);
				
					break;
				}
				case PagePNGBytes:
				{
					// check whether all page images are cached
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);

					// An empty bitmap vector counts as fully loaded.
					boolean loaded = true;

					for (BitmapReference br : template.getBitmapRefVector())
					{
						if (!br.isCached2Disk())
						{
							loaded = false;
							break;
						}
					}

					if (loaded)
					{
						// inform integrating app, that template is fully downloaded and cached
						SdkEventListenerWrapper.sharedInstance().onTemplateCompletelyDownloaded(
							  template.getOriginalWorkstepId(), template.getName());
						
						template.setIsCompletelyLoaded(true);
						template.saveToFile();
						
						AppContext.mCurrentActivity.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;
						
						// if there is another template left to process, start com process for
						// loading next template
						if (!TemplateHandler.loadNextTemplate())
						{
						   SIGNificantToast.makeText(
								 AppContext.mContext,
								 String.format(
									   AppContext.mResources
											 .getString(R.string.toast_template_loaded),
									   template.getName()),
									   Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						// Some page images are still missing, so the page fetch continues. This
						// branch is reached again afterwards.
						TemplateHandler.retrievePagePNG(template);
					}

					break;
				}
				case WorkstepDocumentImages_v1:
				{
					// WorkstepDocumentImages_v1
					TemplateDownloadReturnType tdrt = 
						  tSpecificTask.mTemplateDownloadResult;
					// This step reads the result stored on the task rather than wscr.
					if (tdrt == null 
						  || tdrt.getWorkstepControllerResult() == null)
					{
						SIGNificantLog
							  .e("Significant",
							  "DocumentImage, handleAsyncTaskResult, WorkstepDocumentImages_v1 failed!",
							  null);
						ThreadPool.sharedInstance().remove(task.mTaskID);
						GeneralUtils.removeAsyncWebServiceTask(task);
						TemplateHandler.onTemplateDownloadError(
							  template, WebServiceResult.WorkstepDocumentImages_v1_Error);
		
						DocumentImage.finishAfterIntentProcessed(false);
						break;
					}
					
					WorkstepControllerResult innerWscr = tSpecificTask.mTemplateDownloadResult.getWorkstepControllerResult();
					
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);
					
					
					if (innerWscr.mBaseResult == BaseResult.ok)
					{
						try
						{
							List<Element> xml = innerWscr.mOkInfo
									.getChild("documentPages").getChildren("page");
							Vector<BitmapReference> bitmapReferences = 
									template.getBitmapRefVector();
							
							for (Element page : xml)
							{
								// The page "number" attribute is 1-based, so page 1 becomes index
								// 0. DocRefNumber selects the document, which is then mapped to a
								// global page index.
								final int pagenr = 
										Integer.parseInt(page.getAttributeValue("number")) - 1;
								final int docrefnum = 
										Integer.parseInt(page.
												getAttributeValue("DocRefNumber"));
								final int globalPageNumber = 
										template.getDocumentIndexForPageIndexInDocReference(pagenr, docrefnum);
						

								final BitmapReference br = 
										bitmapReferences.get(globalPageNumber);
								final String tempDocId = page.getTextTrim();

								
								// Same document ID as the cached image: the image is kept and no
								// reload is forced.
								if (br.getDocId().equals(tempDocId))
								{
									br.setForceReload(false);
								}
								else
								{
									// The old image is deleted and replaced at the same index with
									// the same DPI. The new file name is
									// "<docrefnum>_<pagenr>.<quality>", e.g. "2_0.png" in the
									// template directory.
									float tempdpi = br.getDPI();
									
									DocumentImage.deleteBitmapReference(br);
									final BitmapReference newbr = 
											new BitmapReference(tempDocId, tempdpi);
									newbr.setPath2File(template.getTemplateDirectory() 
											+ File.separator 
											+ String.valueOf(docrefnum) 
											+ "_" + String.valueOf(pagenr) + "." 
											+ AppContext.mResources.getString(R.string.pref_default_gfx_quality));
									
									bitmapReferences.set(globalPageNumber, newbr);
								}

							}
							// Page images are fetched only once every page has a document ID and
							// none is marked for reload. Otherwise the image list is requested
							// again.
							if(template.hasAllDocIdsLoaded() && !template.isAnyImageDocIdForceReload())
							{
								TemplateHandler.retrievePagePNG(template);
							}
							else
							{
								WorkstepDocumentHandler.
										getWorkstepDocumentImages_v1(template);
							}
							// Returning here skips the navigation drawer update at the end of the
							// method.
							return;
						}
						catch (IllegalArgumentException e)
						{
							e.printStackTrace();

							SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkstepDocumentImages_v1, error: " 
									+ e.getLocalizedMessage(), e);

							TemplateHandler.onTemplateDownloadError(template, 
									WebServiceResult.WorkstepDocumentImages_v1_Error);

							DocumentImage.finishAfterIntentProcessed(false);
						}
					}
					else
					{
						if(innerWscr.mErrorInfo != null)
						{
						   SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleTemplateDownloadAsyncTaskResult, WorkstepDocumentImages_v1: " + innerWscr.mErrorInfo.mErrorMessage, null);
						}
						TemplateHandler.onTemplateDownloadError(
								template, WebServiceResult.WorkstepDocumentImages_v1_Error);

						DocumentImage.finishAfterIntentProcessed(false);
					}
					break;
				}
				default:
					break;
				}
				
				// Runs only for branches that end with break. Every early return skips this
				// refresh.
				NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TemplateList);
			}
		}
		catch (Throwable thrown)
		{
			// Anything thrown, checked or unchecked, is passed on through rethrow$ rather than
			// swallowed here.
			throw rethrow$(thrown);
		}
	}

	/**
	 * Throws if the canonical path of f does not lie under base. Canonical paths resolve ".." and
	 * symbolic links first.
	 */
	private static void checkInsideDirectory(File base, File f) throws IOException
	{
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling sharing the prefix from passing. With base
		// "/t/x", "/t/xy/f" fails because the prefix checked is "/t/x/".
		if (!basePath.endsWith(File.separator))
		{
			basePath = basePath + File.separator;
		}
		if (!f.getCanonicalPath().startsWith(basePath))
		{
			throw new IOException("File is outside of the template directory: " + f.getName());
		}
	}


    /**
     * Handles the result of a document-id lookup task: reacts to errors, updates the
     * bitmap references of the workstep document and refreshes the screen.
     */
    @Override
    public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType result)
    {
        if (result == null)
        {
            SIGNificantLog.d("Documentimage, handleGetDocIdTaskResult, webserviceresult war null!");

            // A null result leaves no task to clean up, so only the background download is
            // restarted.
            WorkstepDocumentHandler.startWorkstepDownloadInBackground();
        }
        else
        {
            // The result object is locked so that this result is handled by only one thread at a
            // time.
            synchronized (result)
            {
                WebServiceResult webServiceResult = result.getResult();

                // The task is looked up by the id stored in the result. Without a matching task,
                // nothing can be cleaned up and only a background download is started.
                ConfigChangeAwareGetDocIdAsyncTask task = (ConfigChangeAwareGetDocIdAsyncTask) ThreadPool.sharedInstance().get(result.getTaskID());
                if (task == null)
                {
                    SIGNificantLog.d("Documentimage, handleGetDocIdTaskResult, no task instance available!");

                    WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                    return;
                }

                if (webServiceResult == null)
                {
                    // Each exit path drops the task both from the thread pool and from the async
                    // task list before anything else is started.
                    ThreadPool.sharedInstance().remove(task.mTaskID);
                    task = (ConfigChangeAwareGetDocIdAsyncTask) GeneralUtils.removeAsyncWebServiceTask(task);

                    SIGNificantLog.d("Documentimage, handleGetDocIdTaskResult, webserviceresult war null!");

                    WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                }
                else
                {
                    String strWorkstepId = task.mWorkstepId;

                    switch (webServiceResult)
                    {
                        case NoInternetConnection:
                        case Network_Generic_Error:
                        case OutOfMemoryError:
                        case WebService_Generic_Error:
                        case WebService_Wrong_Result_Error:
                        case WebService_Unknown_Error:
                            ThreadPool.sharedInstance().remove(task.mTaskID);

                            SdkManager.sharedInstance().onWebServiceResultError(
                                    webServiceResult,
                                    WebServiceCall.GetWorkstepDocumentImages_v2,
                                    result.getException(), strWorkstepId);

                            task = (ConfigChangeAwareGetDocIdAsyncTask) GeneralUtils.removeAsyncWebServiceTask(task);

                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, any generic error!", null);

                            // The workstep is marked as errored before the global sync state is
                            // recomputed from all worksteps.
                            SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(strWorkstepId, SyncState.error);
                            DocumentImage.updateGlobalSyncState();

                            // If no further download is started, the drawer switches to the sync
                            // state list.
                            if (!WorkstepDocumentHandler.startWorkstepDownloadInBackground())
                                NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
                            break;
                        case WorkstepDocumentImages_v1:
                            WorkstepDocument werkstepDocument = WorkstepDocumentHandler.findWorkstepDocumentByIdOnServer(strWorkstepId);
                            boolean reloadWorkstepDocument = false;

                            // Success requires a controller result. It is later cleared if the
                            // document list is missing or empty, or if the workstep is not found,
                            // and the failure branch below handles that.
                            boolean bSuccess = task.mWorkstepControllerResult != null;

                            if (bSuccess)
                            {
                                ArrayList<WorkstepDocument> docList = WorkstepDocumentHandler.mWorkstepDocumentList;

                                if (docList == null || docList.isEmpty() || werkstepDocument == null)
                                    bSuccess = false;
                                else
                                {
                                    WorkstepControllerResult workstepControllerResult = task.mWorkstepControllerResult;

                                    SIGNificantLog.d("DocumentImage, handleGetDocIdTaskResult, got workstep document image ids for " + werkstepDocument.getWorkstepId());

                                    // From here on the task has already been removed. The failure
                                    // branch further down runs only when bSuccess is false, which
                                    // never happens after this point.
                                    ThreadPool.sharedInstance().remove(task.mTaskID);
                                    task = (ConfigChangeAwareGetDocIdAsyncTask) GeneralUtils.removeAsyncWebServiceTask(task);

                                    // Only an ok result updates the bitmap references. Any other
                                    // result removes the workstep document altogether.
                                    if (workstepControllerResult.mBaseResult == BaseResult.ok)
                                    {
                                        try
                                        {
                                            Element rootElement = workstepControllerResult.mOkInfo;
                                            Element docPages = rootElement.getChild("documentPages");
                                            List<Element> pagesList = docPages.getChildren("page");
                                            ArrayList<Integer> updatedDocIds = new ArrayList<Integer>();

                                            // Without a document view, no reference is touched and
                                            // only the download error dialog is shown.
                                            if (AppMembers.sDocumentView != null)
                                            {

                                                if (werkstepDocument.mBitmapRefVector == null) // new workstep document
                                                    werkstepDocument.mBitmapRefVector = new Vector<BitmapReference>();

                                                if (werkstepDocument.mBitmapRefVector.size() < werkstepDocument.mWorkstepInfo.mNumberOfPages)
                                                {
                                                    // Fills the vector up to the page count. mPageSizes
                                                    // is read with a key one higher than the index.
                                                    // Example: with 2 references and 4 pages, references
                                                    // named "2" and "3" are added from size keys 3 and
                                                    // 4. A page without a size gets no reference, so the
                                                    // vector can stay shorter than the page count.
                                                    for (int i = werkstepDocument.mBitmapRefVector.size(); i < werkstepDocument.mWorkstepInfo.mNumberOfPages; i++)
                                                    {
                                                        DimensionF size = werkstepDocument.mWorkstepInfo.mPageSizes.get(i + 1);
                                                        if (size != null)
                                                        {
                                                            BitmapReference ref = new BitmapReference(Integer
                                                                    .toString(i), Calculate
                                                                    .getMaxPossibleDPI(size
                                                                                    .getWidth(),
                                                                            size.getHeight(),
                                                                            WorkstepDocumentHandler.MAX_PDFUNIT_WIDTH,
                                                                            WorkstepDocumentHandler.MAX_PDF_UNIT_HEIGHT,
                                                                            werkstepDocument
                                                                                    .getDefaultDocumentDPI()));
                                                            werkstepDocument.mBitmapRefVector.add(ref);
                                                        }
                                                    }
                                                }
                                                else if (werkstepDocument.mBitmapRefVector.size() > werkstepDocument.mWorkstepInfo.mNumberOfPages)
                                                {
                                                    Vector<BitmapReference> bitmaps2Delete = new Vector<BitmapReference>();

                                                    // move the current page back into range if it lies behind the new last page
                                                    int currentDocIndex = werkstepDocument.getDocumentIndexForPageIndexInDocReference(werkstepDocument.mPageIndex, werkstepDocument.mDocRefNumber);
                                                    // If the current page lies at or behind the new page
                                                    // count, the position is moved to the new last page,
                                                    // the page count minus one.
                                                    // reloadWorkstepDocument then forces a reload of the
                                                    // screen further down.
                                                    if (currentDocIndex >= werkstepDocument.mWorkstepInfo.mNumberOfPages)
                                                    {
                                                        SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = werkstepDocument.getDocRefAndPageNumberForDocumentIndex(werkstepDocument.mWorkstepInfo.mNumberOfPages - 1);
                                                        werkstepDocument.mDocRefNumber = docRefAndPageNumber.getKey();
                                                        werkstepDocument.mPageIndex = docRefAndPageNumber.getValue();
                                                        reloadWorkstepDocument = true;
                                                    }

                                                    // Surplus references are collected first and removed
                                                    // afterwards with removeAll, so the indices in this
                                                    // loop do not shift. Example: with 5 references and
                                                    // 3 pages, the references at indices 3 and 4 are
                                                    // deleted and dropped.
                                                    for (int i = 0; i < werkstepDocument.mBitmapRefVector.size(); i++)
                                                    {
                                                        if (i >= werkstepDocument.mWorkstepInfo.mNumberOfPages)
                                                        {
                                                            DocumentImage
                                                                    .deleteBitmapReference(werkstepDocument.mBitmapRefVector
                                                                            .get(i));
                                                            bitmaps2Delete
                                                                    .add(werkstepDocument.mBitmapRefVector
                                                                            .get(i));
                                                        }
                                                    }
                                                    werkstepDocument.mBitmapRefVector
                                                            .removeAll(bitmaps2Delete);
                                                }

                                                // The flag is only ever set here, never cleared, so
                                                // an empty page list leaves the previous value in
                                                // place.
                                                if(pagesList.size() > 0)
                                                {
                                                    werkstepDocument.mHasAnyImageDocIdLoaded = true;
                                                }

                                                for (Element pageElement : pagesList)
                                                {
                                                    // The "number" attribute is one-based and is turned
                                                    // into a zero-based page index within its doc
                                                    // reference. Example: number="1" with
                                                    // DocRefNumber="2" maps to page index 0 of doc
                                                    // reference 2.
                                                    int idx = werkstepDocument.getDocumentIndexForPageIndexInDocReference(
                                                            Integer.parseInt(pageElement.getAttributeValue("number")) - 1,
                                                            Integer.parseInt(pageElement.getAttributeValue("DocRefNumber")));
                                                    BitmapReference ref = werkstepDocument.mBitmapRefVector.get(idx);
                                                    String newDocId = pageElement.getTextTrim();

                                                    // An unchanged id keeps the existing reference and
                                                    // only clears its force reload flag.
                                                    if (!ref.getDocId().equals(newDocId))
                                                    {
                                                        String refPath = "";
                                                        if (ref.getPath2File() != null)
                                                            refPath = new File(ref.getPath2File()).getName();

                                                        // A template reference whose file name does not
                                                        // start with "Workstep" only has its id replaced.
                                                        // Its bitmap is kept, force reload is cleared and
                                                        // the index is not added to updatedDocIds, so this
                                                        // page alone does not trigger a screen reload.
                                                        if (ref.getDocId().startsWith("template_") && !refPath.startsWith("Workstep"))
                                                        {
                                                            SIGNificantLog.d("DocumentImage, handleGetDocIdTaskResult, ersetze bei template BitmapReference mit dem index: " + idx + " die id von: " + ref.getDocId() + " auf: " + newDocId);
                                                            ref.setDocId(newDocId);
                                                            ref.setForceReload(false);
                                                            continue;
                                                        }

                                                        // The DPI is read before the old reference is
                                                        // deleted, so the new reference keeps the same
                                                        // resolution.
                                                        float dpi = ref.getDPI();

                                                        DocumentImage.deleteBitmapReference(ref);
                                                        ref = new BitmapReference(newDocId, dpi);

                                                        werkstepDocument.mBitmapRefVector.set(idx, ref);
                                                        updatedDocIds.add(idx);
                                                    }
                                                    else
                                                        ref.setForceReload(false);
                                                }

                                                // The document is saved before more images may be
                                                // requested, so the file holds the new ids.
                                                WorkstepDocumentHandler.saveWorkstepDocument2File(werkstepDocument, false);
                                                // The screen is only touched when the updated
                                                // document is the one currently shown. Other
                                                // documents just have their PNGs retrieved.
                                                if (werkstepDocument == WorkstepDocumentHandler.mWorkstepDocument)
                                                {
                                                    // Image ids are requested again while any page still
                                                    // lacks an id or is marked for forced reload.
                                                    if (!werkstepDocument.hasAllDocIdsLoaded() || werkstepDocument.isAnyImageDocIdForceReload())
                                                    {
                                                        SIGNificantLog.d("DocumentImage, handleGetDocIdTaskResult, WorkstepDocumentImages_v1, rufe GetWorkstepDocumentImages_v1 erneut!");

                                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(werkstepDocument);
                                                    }

                                                    int pageIndex = werkstepDocument.getDocumentIndexForPageIndexInDocReference(werkstepDocument.mPageIndex, werkstepDocument.mDocRefNumber);
                                                    // If the current page is not cached to disk, the
                                                    // screen is always reloaded. If it is cached, the
                                                    // reload depends on the conditions below.
                                                    if (werkstepDocument.mBitmapRefVector
                                                            .get(pageIndex)
                                                            .isCached2Disk())
                                                    {
                                                        // The after-sync action runs only when the number of
                                                        // retrieved PNGs equals the number of bitmap
                                                        // references.
                                                        if (WorkstepDocumentHandler
                                                                .retrieveAllPagePNGs(werkstepDocument) == werkstepDocument.mBitmapRefVector
                                                                .size())
                                                            Action2CallAfterSyncHandler
                                                                    .callActionToCallAfterSync(
                                                                            werkstepDocument
                                                                                    .getWorkstepId(),
                                                                            true);

                                                        // Reloads the screen only if the current page was
                                                        // moved back into range, if no page id changed, or
                                                        // if the current page's id changed. An id change on
                                                        // another page alone leaves the displayed page as it
                                                        // is.
                                                        if (reloadWorkstepDocument
                                                                || updatedDocIds.isEmpty()
                                                                || updatedDocIds
                                                                .contains(pageIndex))
                                                        {
                                                            if (WorkstepDocumentHandler.mWorkstepDocument != null)
                                                            {
                                                                WorkstepDocumentHandler
                                                                        .setWorkstepDocumentPageAsPageBitmap(true);
                                                                WorkstepDocumentHandler
                                                                        .loadWorkstepDocumentToScreenThreadSave(
                                                                                true, false,
                                                                                true);
                                                            }
                                                        }
                                                    }
                                                    else
                                                    {
                                                        WorkstepDocumentHandler
                                                                .setWorkstepDocumentPageAsPageBitmap(true);
                                                        WorkstepDocumentHandler
                                                                .loadWorkstepDocumentToScreenThreadSave(
                                                                        true, false, true);
                                                    }

                                                    // The navigation bar takes a one-based page number,
                                                    // hence the plus one on the current item.
                                                    DocumentImage
                                                            .updateNavigationBar(
                                                                    AppMembers.sDocumentView.getCurrentItem() + 1,
                                                                    AppMembers.sDocumentView
                                                                            .getBitmapRefVector()
                                                                            .size());
                                                }
                                                else
                                                {
                                                    SIGNificantLog
                                                            .w("Significant",
                                                                    "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, retrieving PNGs for + "
                                                                            + werkstepDocument
                                                                            .getWorkstepId()
                                                                            + " (ids "
                                                                            + updatedDocIds
                                                                            + ")");

                                                    if (!werkstepDocument.hasAllDocIdsLoaded() || werkstepDocument.isAnyImageDocIdForceReload())
                                                    {
                                                        SIGNificantLog.d("DocumentImage, handleGetDocIdTaskResult, WorkstepDocumentImages_v1, rufe GetWorkstepDocumentImages_v1!");

                                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(werkstepDocument);
                                                    }

                                                    if (WorkstepDocumentHandler
                                                            .retrieveAllPagePNGs(werkstepDocument) == werkstepDocument.mBitmapRefVector
                                                            .size())
                                                        Action2CallAfterSyncHandler
                                                                .callActionToCallAfterSync(
                                                                        werkstepDocument
                                                                                .getWorkstepId(),
                                                                        true);
                                                }

                                                DocumentImage
                                                        .updateGlobalSyncState();
                                            }
                                            else
                                            {
                                                DialogHandler
                                                        .getInstance()
                                                        .showGenericDialog(
                                                                GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                                            }
                                        }
                                        catch (IllegalArgumentException excep)
                                        {
                                            // parseInt throws NumberFormatException, which is a
                                            // subclass of IllegalArgumentException, so a malformed
                                            // "number" or "DocRefNumber" attribute also ends up
                                            // here. The result is then reported as a
                                            // document-images error.
                                            webServiceResult = WebServiceResult.WorkstepDocumentImages_v1_Error;

                                            excep.printStackTrace();

                                            SdkManager.sharedInstance().onWebServiceResultError(
                                                    webServiceResult,
                                                    WebServiceCall.GetWorkstepDocumentImages_v2,
                                                    excep, strWorkstepId);

                                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, WorkstepDocumentImages_v1, error: " + excep.getLocalizedMessage(), excep);
                                        }

                                    }
                                    else
                                    {
                                        // The progress dialog is closed and its handler reference
                                        // is cleared, so the dialog is not reused later.
                                        AppContext.mCurrentActivity.removeDialog(55);
                                        DialogHandler.getInstance().mProgressDialog = null;

                                        ErrorHandler.parseErrorInfo(werkstepDocument, workstepControllerResult.mErrorInfo, true, WebServiceCall.GetWorkstepDocumentImages_v2, null);

                                        // The failed document is removed from the list and from
                                        // its file. If it is the one on screen, it is also
                                        // detached from the view.
                                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(werkstepDocument);

                                        if (werkstepDocument == WorkstepDocumentHandler.mWorkstepDocument)
                                            WorkstepDocumentHandler.detachDocumentFromView(true, -1);

                                        WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                                    }
                                }
                            }

                            if (!bSuccess)
                            {
                                SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, WorkstepDocumentImages_v1 failed!", null);

                                ThreadPool.sharedInstance().remove(task.mTaskID);

                                task = (ConfigChangeAwareGetDocIdAsyncTask) GeneralUtils.removeAsyncWebServiceTask(task);

                                // The generic dialog appears only when the SDK manager reports
                                // that it did not handle the error.
                                if (!SdkManager.sharedInstance().onWebServiceResultError(
                                        WebServiceResult.WebService_Wrong_Result_Error,
                                        WebServiceCall.GetWorkstepDocumentImages_v2, null, strWorkstepId))
                                {
                                    DialogHandler
                                            .getInstance()
                                            .showGenericDialog(
                                                    GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                                }

                                WorkstepDocumentHandler.startWorkstepDownloadInBackground();
                            }
                            break;
                        case ServerAuthentication_Error:
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;

                            // The task is cloned before it is removed from the pool and the async
                            // task list, so the copy keeps its data. The copy is re-enqueued to
                            // wait for credentials, and its id reaches the dialog through the
                            // "asyncTaskId" bundle entry.
                            ConfigChangeAwareAsyncTask tasknotAuth = task.clone();
                            tasknotAuth.setWaitingForCredentials(true);

                            ThreadPool.sharedInstance().remove(task.mTaskID);

                            task = (ConfigChangeAwareGetDocIdAsyncTask) GeneralUtils.removeAsyncWebServiceTask(task);

                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleGetDocIdTaskResult, authentication error!", null);

                            ThreadPool.sharedInstance().enqueue(tasknotAuth);

                            SdkManager.sharedInstance().onWebServiceResultError(
                                    webServiceResult,
                                    WebServiceCall.GetWorkstepDocumentImages_v2,
                                    result.getException(), strWorkstepId);

                            Bundle b = new Bundle();
                            b.putString("asyncTaskId", tasknotAuth.mTaskID);
                            AppContext.mCurrentActivity.showDialog(68, b);
                            break;
                        default:
                            break;
                    }

                    // This runs after every result branch, including unknown ones, so the sync
                    // indicator always reflects the latest state.
                    DocumentImage.updateGlobalSyncState();
                }
            }
        }
    }



    @Override
    public void handleAsyncTaskResult(WebServiceResult result, WorkstepDocument workstepDocument) {
        try {
            boolean errorDuringSync = false;
            // License results are handled only while a task is present. Without one, even a
            // license result goes through the general handling below.
            if (DocumentImage.mAsyncWebServiceTask != null) {
                if (result == WebServiceResult.LicenseConfigurationProcessed) {
                    // write activation email to local sandbox storage to make sure it can be used when needed
                    SharedPreferences.Editor editor = LicenseHandler.getLicensePreference().edit();
                    // The activation email is stored under the server as key, before the active
                    // state is checked.
                    editor.putString(DocumentImage.mAsyncWebServiceTask.mWebService.getServer(),
                            DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationEmail());
                    editor.apply();

                    // This is a plain substring test on the XML, so any other spelling of the
                    // element does not match.
                    if (DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationXMLString().contains("<ActiveState>0</ActiveState>")) {
                        // Both values are read before the task is removed, because removal
                        // reassigns the field.
                        final String serverUrl = DocumentImage.mAsyncWebServiceTask.mWebService.getURLpre();
                        final String activationEmail = DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationEmail();

                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                        // An inactive license is followed by a license-details request for the
                        // same email.
                        LicenseHandler.getLicenseDetailsForUser_v1(serverUrl, activationEmail);
                    } else {
                        SIGNificantToast.makeText(AppContext.mContext,
                                AppContext.mResources.getString(R.string.device_activated),
                                Toast.LENGTH_LONG).show();

                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                        SdkManager.sharedInstance().onProductGotLicensed();
                    }

                    // Returns without updating the global sync state.
                    return;
                } else if (result == WebServiceResult.GetLicenseDetailsForUserProcessed) {
                    // check if already activated on this device or not (if activated on same or other device)
                    boolean alreadyActivated = false;

                    // When the license-details call did not return ok, none of the returns in this
                    // block are reached. The result then falls through to the general handling
                    // below, which ends in the default branch of the switch.
                    WorkstepControllerResult wsCtrlResult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                    if (wsCtrlResult.mBaseResult == BaseResult.ok) {
                        GetLicenseDetailsForUserResult licenseDetails = new GetLicenseDetailsForUserResult(wsCtrlResult.mOkInfo);

                        final String clientIdentifier = DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext);
                        // An empty identifier list skips the dialog and marks the license active
                        // for this device instead.
                        if (licenseDetails.getClientIdentifiers().length > 0) {
                            final Bundle dialogParams = new Bundle();
                            dialogParams.putParcelable("licenseResult",
                                    licenseDetails);
                            dialogParams.putString("ActivationEmail",
                                    DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationXMLString());
                            dialogParams.putString("urlPre",
                                    DocumentImage.mAsyncWebServiceTask.mWebService.getURLpre());
                            // check if already activated on this device or not (if activated on other device?)
                            for (int i = 0; i < licenseDetails.getClientIdentifiers().length; i++) {
                                // The comparison ignores case and stops at the first match.
                                if (licenseDetails.getClientIdentifiers()[i].equalsIgnoreCase(clientIdentifier)) {
                                    alreadyActivated = true;
                                    break;
                                }
                            }

                            // already activated on this device or on another?
                            if (alreadyActivated) {
                                SharedPreferences.Editor editor = LicenseHandler.getLicensePreference().edit();
                                // This overwrites, under the same server key, the value written
                                // for LicenseConfigurationProcessed, this time with the
                                // configuration XML string.
                                editor.putString(DocumentImage.mAsyncWebServiceTask.mWebService.getServer(),
                                        DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationXMLString());
                                editor.apply();

                                SIGNificantToast.makeText(AppContext.mContext,
                                        AppContext.mResources.getString(R.string.device_already_activated),
                                        Toast.LENGTH_LONG).show();

                                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                SdkManager.sharedInstance().onProductGotLicensed();
                            } else {
                                // The dialog is shown and the task removed only when the SDK
                                // listener does not take over. When the listener returns true, the
                                // task stays in mAsyncWebServiceTask.
                                if (!SdkManager.sharedInstance().onProductFailedToBeLicensed(null)) {
                                    AppContext.mCurrentActivity.showDialog(75, dialogParams);
                                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                }
                            }

                            return;
                        } else {
                            final String serverUrl = DocumentImage.mAsyncWebServiceTask.mWebService.getURLpre();
                            final String productName = TransactionInformation.mNameProductName;
                            final String productVersion = SdkManager.getAppVersion();
                            final String productBuildTimeStamp = SdkManager.getAppBuildDate();
                            final String activationEmail = DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationXMLString();

                            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                            // Every value is captured before the task is removed. The trailing
                            // true is passed as the active state to set.
                            LicenseHandler.updateLicenseActiveState_v1(serverUrl, activationEmail, clientIdentifier, productName, productVersion, productBuildTimeStamp,
                                    true);

                            return;
                        }
                    }
                }
            }

            // also check if bioverification was used so the user can be informed about it if needed...
            boolean bioVerificationWasUsed = false;
            boolean isUsingEF4 = false;
            SIGNificantLog.d("WorkstepControllerResult: ergebnis: init bioVerificationWasUsed 1: " + bioVerificationWasUsed);
            // Only the first request-data entry is inspected for the bio-verification and EF4
            // flags.
            if ((result != AppMembers.sOfflineResult) && (DocumentImage.mAsyncWebServiceTask != null) && (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) &&
                    (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.size() > 0)) {
                bioVerificationWasUsed = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mUseBioVerification;

                Signature signatureConfig = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mSignatureConfig;
                // EF4 counts as used only when both the OTP and the device-password values are
                // present.
                if (signatureConfig != null
                        && signatureConfig.mAdditionalInformationConfigValues != null
                        && signatureConfig.mAdditionalInformationConfigValues.mNamirialOtp != null
                        && signatureConfig.mAdditionalInformationConfigValues.mNamirialDevicePassword != null) {
                    isUsingEF4 = true;
                }
            }

            // Every result other than a signing result, including the null result and successful
            // ones, notifies capture-signature with code 3 when bio verification was requested.
            if (result != WebServiceResult.SignedWorkstepDocument_v1) {
                if (bioVerificationWasUsed) {
                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, some other error while trying the bioverification!", null);
                    DocumentImage.sendBroadcast2CaptureSignature(3, -1);
                }
            }

            // Workstep Dokument erstellen (is needed for further usage)
            WorkstepDocument newWorstepDocument = workstepDocument;
            // When the task carries a workstep id, the document passed in is replaced by the one
            // found by that server id. The parameter is used only when there is no task or no id.
            if ((DocumentImage.mAsyncWebServiceTask != null) && (DocumentImage.mAsyncWebServiceTask.mWorkstepId != null)) {
                newWorstepDocument = WorkstepDocumentHandler.findWorkstepDocumentByIdOnServer(DocumentImage.mAsyncWebServiceTask.mWorkstepId);
            }

            // Values are copied before removal. The finish action for the sync error runs before
            // the post-sync handler is cleared, and the listener receives the null result.
            if (result == null) {
                WebServiceCall tmpWebservice2Call = null;
                Exception tmpException = null;
                String tmpWorkstepId = null;

                if (DocumentImage.mAsyncWebServiceTask != null) {
                    tmpException = DocumentImage.mAsyncWebServiceTask.mException;
                    tmpWebservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(tmpWebservice2Call, null, newWorstepDocument);
                    tmpWorkstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                }
                Action2CallAfterSyncHandler.clear();
                SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, result from AsyncTask is null!");
                AppContext.mCurrentActivity.removeDialog(55);
                DialogHandler.getInstance().mProgressDialog = null;
                // Throughout this method, a listener that returns true suppresses the built-in
                // dialog.
                if (!SdkManager.sharedInstance().onWebServiceResultError(result, tmpWebservice2Call, tmpException, tmpWorkstepId)) {
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
                }
                WorkstepDocumentHandler.setupWorkstepMode();
                return;
            }

            switch (result) {
                case Ping:
                case Success_ServerConnectionFailed:
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    // The sync state is set before removal, because the workstep id is read from
                    // the task.
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();

                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, newWorstepDocument);
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    // This condition is evaluated after the task field has been reassigned. A null
                    // field short-circuits it, so the listener is not consulted and the generic
                    // dialog is shown.
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
                    }
                    errorDuringSync = true;
                    break;
                case Success_OutOfMainMemoryError:
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();

                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, newWorstepDocument);
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY);
                    }
                    errorDuringSync = true;
                    break;
                case WebserviceError:
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();

                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, newWorstepDocument);
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_GENERIC_ERROR);
                    }
                    errorDuringSync = true;
                    break;
                case WebService_Wrong_Result_Error: {
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();

                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, newWorstepDocument);
                    // The controller result is read before removal so the error id can still be
                    // mapped.
                    WorkstepControllerResult wsCtrlResult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                    WebServiceCall wrongResultCall = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;
                    Exception wrongResultException = DocumentImage.mAsyncWebServiceTask.mException;
                    String wrongResultWorkstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                    int localizedStringId = -1;
                    int ErrorIdEscalation = -1;
                    if ((wsCtrlResult != null) && (wsCtrlResult.mBaseResult == BaseResult.failed) && (wsCtrlResult.mErrorInfo != null) && (wsCtrlResult.mErrorInfo.mErrorID != null)) {
                        // map the server error id to a localized string resource
                        try {
                            // Field names cannot contain '-', so an id such as A-B is looked up as
                            // A_B.
                            String errorId = wsCtrlResult.mErrorInfo.mErrorID.replace("-", "_");
                            // Resources are looked up by field name on R.string. getInt ignores
                            // its argument for a static field. A missing name throws
                            // NoSuchFieldException and leaves the id at -1.
                            localizedStringId = R.string.class.getDeclaredField(errorId).getInt(errorId);
                            // If the lookup above fails, this line is skipped as well, so both ids
                            // stay -1. The check at the escalation test then cannot match.
                            ErrorIdEscalation = R.string.class.getDeclaredField("ERROR_12461").getInt("ERROR_12461");
                        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException | SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                    Action2CallAfterSyncHandler.clear();
                    // The call, exception and workstep id were read before the removal above.
                    if (!SdkManager.sharedInstance().onWebServiceResultError(result, wrongResultCall,
                            wrongResultException, wrongResultWorkstepId)) {
                        if (localizedStringId != -1) {
                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WebService_Wrong_Result_Error, showDialog(StaticIdentifier.DIALOG_ACTUAL_ERROR)", null);
                            Bundle dialogBundle = new Bundle();
                            dialogBundle.putString("DialogParameter_LocalizedErrorMessage",
                                    AppContext.mResources.getString(localizedStringId));
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ACTUAL_SERVER_ERROR, dialogBundle);
                        } else {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
                        }
                    }

                    // A match removes the document from the list and file and returns at once. The
                    // final updateInvalidWorkstepDocuments and updateGlobalSyncState calls are
                    // skipped.
                    if ((localizedStringId != -1) && (localizedStringId == ErrorIdEscalation)) {
                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(newWorstepDocument);
                        return;
                    }

                    DocumentImage.updateGlobalSyncState();
                    errorDuringSync = true;
                    break;
                }
                // A missing network marks the workstep unsynced rather than error. Dialog 52
                // receives the document so the action can be retried.
                case NetworkNotAvailable: {
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();

                    Bundle dialogBundle = new Bundle();
                    dialogBundle.putParcelable("processingWorkstepDocument", newWorstepDocument);
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;
                        AppContext.mCurrentActivity.showDialog(52, dialogBundle);
                    }

                    // newWorstepDocument must be non-null here.
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(newWorstepDocument.getWorkstepIdOnServer(), SyncState.unsynced);
                    DocumentImage.updateGlobalSyncState();
                    errorDuringSync = true;
                    break;
                }
                // This branch keeps Action2CallAfterSyncHandler as it is so the pending post-sync
                // action survives the retry. The listener's answer is ignored here, and dialog 68
                // is always shown.
                case AuthenticationRequired: {
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;
                    if (DocumentImage.mAsyncWebServiceTask != null) {
                        // keep a copy of the task so it can be executed again after the dialog
                        ConfigChangeAwareAsyncTaskGeneral clonedTask = DocumentImage.mAsyncWebServiceTask.clone();
                        SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                                DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId);
                        // The finished task is removed first and the clone is stored afterwards.
                        // Swapping these two lines would leave the field holding whatever
                        // removeAsyncWebServiceTask returns, and the clone would be lost.
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                        DocumentImage.mAsyncWebServiceTask = clonedTask;
                        AppContext.mCurrentActivity.showDialog(68);
                        if (WorkstepDocumentHandler.mWorkstepDocument == null) {
                            AppContext.getDocumentImage().refreshDocumentTitle();
                        }
                    }
                    errorDuringSync = true;
                    break;
                }
                case DocumentContent_v3_Error:
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                    }
                    errorDuringSync = true;
                    break;
                case FinishedWorkstep_v1:
                case RejectedWorkstep_v1:
                case AttachmentToWorkstepDocument_v1Added:
                case DocumentToWorkstepDocument_v1Appended:
                case SignedWorkstepDocument_v1:
                case FilledFormsGroup_v1:
                case ConfirmReadingResult_v1:
                case AddPictureAnnotation_v1_Result:
                case RotateWorkstepDocumentPages_v1_Result:
                case UndoneLastAction_v1:
                case FreeHandAnnotations_v1Added:
                case OfflineWorkstepsSynced:
                case WorkstepInformation_v1: {
                    if ((result != AppMembers.sOfflineResult) && !newWorstepDocument.isOffline()) {
                        if ((DocumentImage.mAsyncWebServiceTask != null) && (DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult != null)) {
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;

                            // The SDK is told there is no workstep list, and the method returns
                            // before any sync state is touched.
                            if (WorkstepDocumentHandler.mWorkstepDocumentList == null && DocumentImage.mAsyncWebServiceTask.mWorkstepDocument == null) {
                                SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.WorkstepListIsNull, null, null);
                                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                Action2CallAfterSyncHandler.clear();

                                SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, online result, mWorkstepDocumentList is null!");
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
                                WorkstepDocumentHandler.setupWorkstepMode();
                                return;
                            }

                            // Need to know if any text annotations are part of the finish in case that the finish was successful and postSync is needed
                            // for retrieving the text annotation info this workstepdocument's images needs to be downloaded for their server docIds
                            final boolean textAnnotation2Execute = (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) &&
                                    (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.size() > 0) &&
                                    (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mTextAnnotations != null) &&
                                    (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mTextAnnotations.size() > 0);

                            WorkstepControllerResult workstepControllerResult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                            WebServiceCall webservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;

                            final String transactionInfoString = DocumentImage.mAsyncWebServiceTask.getTransactionInformationXMLString();
                            String currentTransactionId;
                            try {
                                // If parsing fails, currentTransactionId stays null, and the
                                // failed branch below then counts the error as occurring at
                                // finish.
                                currentTransactionId = TransactionInformation.FromXMLString(transactionInfoString).mTransactionId;
                            } catch (Exception e) {
                                SIGNificantLog.w("Retrieving transactionId for webservice with failed result did not succeed...");
                                currentTransactionId = null;
                            }

                            ArrayList<WorkstepModification> successfullModifications = new ArrayList<>();
                            // Server modifications are fetched only for a failed result. The fetch
                            // has to happen before the task is removed because it uses the task's
                            // web service.
                            if ((workstepControllerResult != null) && (workstepControllerResult.mBaseResult == BaseResult.failed)) {
                                successfullModifications = AsyncMethods.retrieveServerModifications(DocumentImage.mAsyncWebServiceTask.mWebService,
                                        newWorstepDocument.getWorkstepIdOnServer(), transactionInfoString);
                            }

                            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                            if (workstepControllerResult == null) {
                                SIGNificantLog.d("WorkstepControllerResult ist ein dummy result!");
                            } else if (workstepControllerResult.mBaseResult != BaseResult.ok) {
                                // boolean to indicate if WSC returned an error response starting with the Finish
                                boolean WSCReturnedErrorAtFinish = (currentTransactionId == null);
                                // if the workstep which had a reported BaseResult.failed is actually in the successfull Modifications => no error should be shown
                                boolean showErrorMessage = true;
                                if (successfullModifications != null) {
                                    for (int i = 0; i < successfullModifications.size(); i++) {
                                        if (successfullModifications.get(i).getTransactionId().equals(currentTransactionId)) {
                                            // This is a workstep which returned a failed result BUT actually got executed successfully
                                            // Don't show an error message
                                            showErrorMessage = false;
                                            // A failed response whose transaction the server
                                            // already applied is treated like an error at finish.
                                            // The workstep information is fetched again so the
                                            // local copy matches the server.
                                            WSCReturnedErrorAtFinish = true; // re-get the WSInfo as if the WSC returned an error response starting with the Finish
                                            SIGNificantLog.d("Significant", "ConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult, BaseResult.failed received, but transaction with id '"
                                                    + currentTransactionId + "' previously got executed on the server successfully! " +
                                                    "Therefore no error message will be shown and the WSInfo should get updated as well as the page images...");
                                            SIGNificantLog.w("Significant", "=> Ignored WSC error:\n" + workstepControllerResult.mErrorInfo.getErrorID()
                                                    + " - " + workstepControllerResult.mErrorInfo.getErrorMessage());
                                            break;
                                        }
                                    }
                                }

                                // The remote signing call is reported as failed, and as succeeded
                                // in the ok branch below.
                                if (isUsingEF4) {
                                    RemoteSignatureHandler.sharedInstance().handleSigningCall(false);
                                }

                                SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(newWorstepDocument.getWorkstepId(), SyncState.error);
                                NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

                                boolean signingWithBioverification = ((result == WebServiceResult.SignedWorkstepDocument_v1) && bioVerificationWasUsed);
                                SIGNificantLog.i("Significant", "WorkstepControllerResult ergebnis f\u00fcr workstep mit id: " + newWorstepDocument.getWorkstepId() + ": " + workstepControllerResult.mBaseResult);

                                // The bio-verification handling applies only to a signing result
                                // for the document currently on screen.
                                if ((newWorstepDocument == WorkstepDocumentHandler.mWorkstepDocument) && (signingWithBioverification)) {
                                    newWorstepDocument.mWorkstepErrorInfo = workstepControllerResult.mErrorInfo;

                                    int localizedErrorStringId = -1;
                                    int bioverificationFailedErrorStringId = -1;
                                    int bioverificationUserSuspendedErrorStringId = -1;
                                    int bioverificationDecryptionFailedErrorStringId = -1;
                                    int bioverificationFailureErrorStringId = -1;
                                    // The lookups run in order, and the first missing field skips
                                    // the rest. If the server error id has no resource, all five
                                    // ids stay -1 and the unlocalized branch below is taken. Every
                                    // comparison therefore also checks for -1.
                                    try {
                                        String errorId = newWorstepDocument.mWorkstepErrorInfo.mErrorID.replace("-", "_");
                                        localizedErrorStringId = R.string.class.getDeclaredField(errorId).getInt(errorId);
                                        bioverificationFailedErrorStringId = R.string.class.getDeclaredField("ERROR_12864").getInt("ERROR_12864");
                                        bioverificationUserSuspendedErrorStringId = R.string.class.getDeclaredField("ERROR_13407").getInt("ERROR_13407");
                                        bioverificationDecryptionFailedErrorStringId = R.string.class.getDeclaredField("ERROR_13409").getInt("ERROR_13409");
                                        bioverificationFailureErrorStringId = R.string.class.getDeclaredField("ERROR_12461").getInt("ERROR_12461");
                                    } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException | SecurityException e) {
                                        e.printStackTrace();
                                    }

                                    SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, ErrorId: " + newWorstepDocument.mWorkstepErrorInfo.mErrorID
                                            + ", ErrorMessage: "
                                            + newWorstepDocument.mWorkstepErrorInfo.mErrorMessage);

                                    // The three recognised bio-verification errors notify
                                    // capture-signature with their own error number and the
                                    // resolved string. They clear the refetch flag so workstep
                                    // information is not requested again.
                                    if ((localizedErrorStringId != -1) && (localizedErrorStringId == bioverificationFailedErrorStringId)) {
                                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, bioverification failed!", null);
                                        DocumentImage.sendBroadcast2CaptureSignature(12864, localizedErrorStringId);
                                        WSCReturnedErrorAtFinish = false;
                                    } else if ((localizedErrorStringId != -1) && (localizedErrorStringId == bioverificationDecryptionFailedErrorStringId)) {
                                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, bioverification decryption failed!", null);
                                        DocumentImage.sendBroadcast2CaptureSignature(13409, localizedErrorStringId);
                                        WSCReturnedErrorAtFinish = false;
                                    } else if ((localizedErrorStringId != -1) && (localizedErrorStringId == bioverificationUserSuspendedErrorStringId)) {
                                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, bioverification User Suspended error!", null);
                                        DocumentImage.sendBroadcast2CaptureSignature(13407, localizedErrorStringId);
                                        WSCReturnedErrorAtFinish = false;
                                    } else {
                                        // Any other error while signing with bio verification
                                        // notifies capture-signature with code 3 and no string.
                                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, some other sync error while trying the bioverification!", null);
                                        //notify the capturesignature in case of Exception during the bioloading
                                        DocumentImage.sendBroadcast2CaptureSignature(3, -1);

                                        Action2CallAfterSyncHandler.clear();

                                        if (localizedErrorStringId != -1) {
                                            newWorstepDocument.mLocalizedErrorMessage = AppContext.mResources.getString(localizedErrorStringId);
                                            WebServiceWrongResultException wsException = new WebServiceWrongResultException(newWorstepDocument.mLocalizedErrorMessage);
                                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_ACTUAL_ERROR), bei workstepdocument mit id: " + newWorstepDocument.getWorkstepId(), null);
                                            SIGNificantLog.d("Original error message: ", workstepControllerResult.mErrorInfo.mErrorMessage);

                                            // When showErrorMessage is false, the &&
                                            // short-circuits, so neither the listener nor the
                                            // dialog is reached.
                                            if (showErrorMessage && !SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.BioVerification_Error, webservice2Call, wsException,
                                                    newWorstepDocument.getWorkstepId())) {
                                                Bundle dialogBundle = new Bundle();
                                                dialogBundle.putString("DialogParameter_LocalizedErrorMessage",
                                                        newWorstepDocument.mLocalizedErrorMessage);
                                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ACTUAL_SERVER_ERROR, dialogBundle);
                                            }

                                            // This is the same resource name that triggers removal
                                            // in WebService_Wrong_Result_Error. The document is
                                            // dropped and the method returns before it is saved
                                            // again below.
                                            if (localizedErrorStringId == bioverificationFailureErrorStringId) {
                                                WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(newWorstepDocument);
                                                return;
                                            }
                                        } else {
                                            // The message stays empty when the document carries no
                                            // error info.
                                            String localizedWorkstepInfoErrorMessage = "";
                                            SIGNificantLog.e("Significant", "DocumentImage, handleAsyncTaskResult, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_GETWORKSTEPINFOV1_ERROR)", null);

                                            if (newWorstepDocument.mWorkstepErrorInfo != null) {
                                                localizedWorkstepInfoErrorMessage = AppContext.mResources.getString(R.string.error_getworkstepinfo_v1) + ":\n" +
                                                        AppContext.mResources.getString(R.string.error_code) + ": " + workstepControllerResult.mErrorInfo.mErrorID + "\n" +
                                                        workstepControllerResult.mErrorInfo.mErrorMessage;
                                            }
                                            WebServiceWrongResultException wsException =
                                                    new WebServiceWrongResultException(localizedWorkstepInfoErrorMessage);

                                            if (showErrorMessage && !SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.BioVerification_Error, webservice2Call, wsException,
                                                    newWorstepDocument.getWorkstepId())) {
                                                Bundle dialogBundle = new Bundle();
                                                dialogBundle.putString("DialogParameter_WorkstepInfoErrorMessage",
                                                        localizedWorkstepInfoErrorMessage);
                                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR, dialogBundle);
                                            }
                                        }
                                    }
                                } else if (showErrorMessage) {
                                    // A true result from parseErrorInfo drops the document and
                                    // returns before it is saved.
                                    if (ErrorHandler.parseErrorInfo(newWorstepDocument, workstepControllerResult.mErrorInfo, true, webservice2Call, null)) {
                                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(newWorstepDocument);
                                        return;
                                    }
                                }

                                // Old offline files are removed before the document is saved, and
                                // the saved state is then shown.
                                newWorstepDocument.removeOldOfflineFiles();
                                WorkstepDocumentHandler.saveWorkstepDocument2File(newWorstepDocument, false);
                                DocumentImage.updateGlobalSyncState();
                                Action2CallAfterSyncHandler.clear();
                                WorkstepDocumentHandler.setupWorkstepMode();
                                // The refetch runs after the document is saved, so the fresh
                                // workstep information is applied to the stored copy.
                                if (WSCReturnedErrorAtFinish) {
                                    // get WorkstepStatusFlag => Content could change
                                    WorkstepDocumentHandler.getWorkstepInformation_v1(newWorstepDocument);
                                }
                                WorkstepDocumentHandler.updateInvalidWorkstepDocuments();
                                return;
                            } else //if WorkstepControllerResult is Ok
                            {
                                if (isUsingEF4) {
                                    RemoteSignatureHandler.sharedInstance().handleSigningCall(true);
                                }

                                // This holds only for the currently shown document, an
                                // OfflineWorkstepsSynced result and an already synced document. In
                                // that case the document is not rebuilt from the response.
                                boolean wsReturnedEmptyResponseAtSync = ((newWorstepDocument == WorkstepDocumentHandler.mWorkstepDocument) &&
                                        (result == WebServiceResult.OfflineWorkstepsSynced)) && newWorstepDocument.isSynced();

                                SIGNificantLog.d("WorkstepControllerResult ergebnis f\u00fcr workstep mit id: " + newWorstepDocument.getWorkstepId() + ": " + workstepControllerResult.mBaseResult);
                                try {

                                    // first test if workstep is still there (could be finished/rejected)
                                    if (workstepControllerResult.mOkInfo.getChild("WorkStepInformation") == null) {
                                        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WorkstepInformation_v1_Error,
                                                webservice2Call,
                                                null,
                                                newWorstepDocument.getWorkstepId())) {
                                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                                        }

                                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkstepInformation_v1, GetWorkstepInformation_v1 failed!", null);
                                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(newWorstepDocument);
                                        return;
                                    }


                                    if (!wsReturnedEmptyResponseAtSync) {
                                        WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(newWorstepDocument, result, workstepControllerResult, null, true);
                                    }

                                    boolean signedWorkstepDocWithActivatedBioVerification = ((result == WebServiceResult.SignedWorkstepDocument_v1) &&
                                            bioVerificationWasUsed);
                                    if ((newWorstepDocument == WorkstepDocumentHandler.mWorkstepDocument) && (signedWorkstepDocWithActivatedBioVerification)) {
                                        // The bio-verification success broadcast is deferred to
                                        // the post-sync action.
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.SendBroadcast2CaptureSignatureBioVerificationOk);
                                    }
                                    //call event listener
                                    SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentSynced(newWorstepDocument.getWorkstepId(),
                                            newWorstepDocument.getWorkstepIdOnServer());

                                    //informiere Listener
                                    if (bioVerificationWasUsed && (result == WebServiceResult.SignedWorkstepDocument_v1)) {
                                        // The task is looked up on
                                        // WorkstepDocumentHandler.mWorkstepDocument by the id of
                                        // the active rectangle.
                                        if (AppMembers.sDocumentView.mAktRect != null) {
                                            Task targetTask = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(AppMembers.sDocumentView.mAktRect.mId);
                                            SdkEventListenerWrapper.sharedInstance().didFinishTask(targetTask);
                                        }
                                    }
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
                                    if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, webservice2Call, e,
                                            newWorstepDocument.getWorkstepId())) {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
                                    }

                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(newWorstepDocument);
                                    return;
                                } catch (UnsupportedWorkstepinformationException e) {
                                    e.printStackTrace();
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
                                    if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.UnsupportedWorkstepInformation_Error, webservice2Call, e,
                                            newWorstepDocument.getWorkstepId())) {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
                                    }

                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(newWorstepDocument);
                                    return;
                                } catch (InvalidWorkstepinformationException e) {
                                    e.printStackTrace();
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
                                    if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.InvalidWorkstepInformation_Error, webservice2Call, e,
                                            newWorstepDocument.getWorkstepId())) {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
                                    }

                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(newWorstepDocument);
                                    return;
                                }
                            }

                            DocumentImage.updateGlobalSyncState();
                            WorkstepDocumentHandler.setupWorkstepMode();
                            WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

                            // Finish, reject and attachment with text annotations defer their
                            // follow-up action. The images are downloaded with all doc ids first,
                            // and the stored PostSyncAction runs once that download completes.
                            // mGetAllImageDocIds must be set before getWorkstepDocumentImages_v1
                            // is called.
                            switch (result) {
                                case FinishedWorkstep_v1:
                                    SdkEventListenerWrapper.sharedInstance().onFinishDocument(newWorstepDocument.getWorkstepIdOnServer(), true);
                                    if (textAnnotation2Execute) {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterFinish);
                                        newWorstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                                    } else {
                                        Action2CallAfterSyncHandler.callFinishAction(true, WorkstepDocumentHandler.mWorkstepDocument, FinishType.Finish);
                                    }
                                    break;
                                case RejectedWorkstep_v1:
                                    // The reject event uses the server id of
                                    // WorkstepDocumentHandler.mWorkstepDocument, while finish uses
                                    // newWorstepDocument.
                                    SdkEventListenerWrapper.sharedInstance().onRejectDocument(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer(), true);
                                    if (textAnnotation2Execute) {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterReject);
                                        newWorstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                                    } else {
                                        Action2CallAfterSyncHandler.callFinishAction(true, newWorstepDocument, FinishType.Reject);
                                    }
                                    break;
                                case AttachmentToWorkstepDocument_v1Added:
                                    if (!AutoSteppingHandler.sAutostepping) {
                                        SIGNificantToast.makeText(AppContext.mContext,
                                                AppContext.mResources.getString(R.string.hint_file_added),
                                                Toast.LENGTH_LONG).show();
                                    }

                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);

                                    if (textAnnotation2Execute) {
                                        newWorstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                                    }

                                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.AttachmentList, true);

                                    break;
                                case DocumentToWorkstepDocument_v1Appended:
                                    if (!AutoSteppingHandler.sAutostepping) {
                                        SIGNificantToast.makeText(AppContext.mContext,
                                                AppContext.mResources.getString(R.string.hint_foto_added_new_page),
                                                Toast.LENGTH_LONG).show();
                                    }
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    newWorstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                                    break;
                                case SignedWorkstepDocument_v1:

                                    // With bio verification or EF4, the next automatic step is
                                    // left to those flows.
                                    if ((!bioVerificationWasUsed) && (!isUsingEF4)) {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    }

                                    newWorstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);

                                    // An ad-hoc signature rectangle is removed once the server has
                                    // placed the signature.
                                    if ((AppMembers.sDocumentView.mAktRect != null) && (AppMembers.sDocumentView.mAktRect.isSignatureAdhoc())) {
                                        newWorstepDocument.mRects.remove(AppMembers.sDocumentView.mAktRect);
                                    }

                                    break;
                                case FilledFormsGroup_v1:
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    newWorstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                                    break;
                                case ConfirmReadingResult_v1:
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    newWorstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                                    break;
                                case AddPictureAnnotation_v1_Result:
                                    newWorstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                                    // An ad-hoc picture rectangle is removed once the server has
                                    // placed the picture.
                                    if ((AppMembers.sDocumentView.mPictureRect != null) && (AppMembers.sDocumentView.mPictureRect.isPictureAdhoc())) {
                                        newWorstepDocument.mPictureRects.remove(AppMembers.sDocumentView.mPictureRect);
                                    }
                                    break;
                                case UndoneLastAction_v1:
                                    // Bitmaps are invalidated from the last offline file index.
                                    // With an empty mOfflineFilenames list this passes -1.
                                    newWorstepDocument.invalidateBitmapReferences(newWorstepDocument.mOfflineFilenames.size() - 1);
                                    newWorstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallSDKOnWorkstepUndoneWithOnline);
                                    NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
                                    break;
                                case FreeHandAnnotations_v1Added:
                                    newWorstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                                    break;
                                // This covers RotateWorkstepDocumentPages_v1_Result,
                                // OfflineWorkstepsSynced and WorkstepInformation_v1. Only the
                                // currently shown document is reloaded, and only when one is set.
                                default:
                                    if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(WorkstepDocumentHandler.mWorkstepDocument);
                                    }
                                    break;
                            }

                            DocumentImage.updateGlobalSyncState();
                            return;
                        }

                        // This is reached when no controller result came back: the request is
                        // replayed locally and the app is switched to offline mode globally. Each
                        // case needs at least one request-data entry for get(0), and only the
                        // first entry is replayed. When the list is null, the task is left in the
                        // field and nothing is replayed.
                        if (DocumentImage.mAsyncWebServiceTask != null) {
                            // no server result: execute the action offline instead
                            AppMembers.sIsOffline = true;
                            switch (result) {
                                case FinishedWorkstep_v1: {
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        // Text annotations from the same request are applied
                                        // before the action itself.
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(requestData, newWorstepDocument);
                                        WorkstepDocumentHandler.offlineFinish(requestData, newWorstepDocument);
                                    }
                                    break;
                                }
                                case RejectedWorkstep_v1: {
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        // Reject is replayed on the document currently shown, not
                                        // on newWorstepDocument.
                                        WorkstepDocumentHandler.offlineReject(requestData, WorkstepDocumentHandler.mWorkstepDocument);
                                    }
                                    break;
                                }
                                case AttachmentToWorkstepDocument_v1Added: {
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(requestData, newWorstepDocument);
                                        // The attachment is written with a ".jpg" extension
                                        // regardless of the request.
                                        AttachAndAppendHandler.offlineFileAttach(requestData, ".jpg");
                                        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.AttachmentList, true);
                                    }
                                    break;
                                }
                                case DocumentToWorkstepDocument_v1Appended: {
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(requestData, newWorstepDocument);
                                        AttachAndAppendHandler.offlineAppendDocument(requestData, newWorstepDocument);
                                    }
                                    break;
                                }
                                case SignedWorkstepDocument_v1: {
                                    // The preference counts only in the client app. Its default
                                    // comes from the boolean resource.
                                    boolean immediateSignConnection = AppContext.isClientApp()
                                            && AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_immediate_sign_connection),
                                            AppContext.mResources.getBoolean(R.bool.pref_default_immediate_sign_connection));
                                    // EF4 signing has no offline replay, so it is checked before
                                    // the immediate-sign preference and reports a failed remote
                                    // signing call.
                                    if (isUsingEF4) {
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        RemoteSignatureHandler.sharedInstance().handleSigningCall(false);
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.REMOTE_SIGN_SYNC_FAILED);
                                        break;
                                    }
                                    if (immediateSignConnection) {
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.IMMEDIATE_SIGN_SYNC_FAILED);
                                        break;
                                    }
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(requestData, newWorstepDocument);
                                        SignHandler.offlineSign(requestData, WorkstepDocumentHandler.mWorkstepDocument);
                                        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                                            ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                                        }
                                    }
                                    break;
                                }
                                case FilledFormsGroup_v1: {
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(requestData, newWorstepDocument);
                                        FormFillingHandler.offlineFillFormsGroup(requestData);
                                    }
                                    break;
                                }
                                case ConfirmReadingResult_v1: {
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(requestData, newWorstepDocument);
                                        ConfirmReadingHandler.offlineConfirmRead(requestData, newWorstepDocument);
                                    }
                                    break;
                                }
                                case AddPictureAnnotation_v1_Result: {
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(requestData, newWorstepDocument);
                                        PictureAnnotationHandler.sharedInstance().offlinePictureAnnotate(requestData, newWorstepDocument);
                                    }
                                    break;
                                }
                                case RotateWorkstepDocumentPages_v1_Result: {
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(requestData, newWorstepDocument);
                                        RotateDocumentHandler.sharedInstance().offlineRotate(requestData);
                                    }
                                    break;
                                }
                                case FreeHandAnnotations_v1Added: {
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(requestData, newWorstepDocument);
                                        FreehandAnnotationHandler.sharedInstance().offlineFreehandAnnotate(requestData);
                                    }
                                    break;
                                }
                                // The remaining results, such as WorkstepInformation_v1,
                                // OfflineWorkstepsSynced and UndoneLastAction_v1, have no offline
                                // replay. They are reported as a workstep-information error.
                                default: {
                                    WebServiceCall webservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;
                                    String workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, online Workstep Method " + result + " failed!", null);
                                    Action2CallAfterSyncHandler.clear();
                                    if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WorkstepInformation_v1_Error,
                                            webservice2Call,
                                            null,
                                            workstepId)) {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                                    }
                                    break;
                                }
                            }
                            // Leaves the outer switch with errorDuringSync still false, so only
                            // updateGlobalSyncState runs afterwards.
                            break;
                        }

                        // This is reached on the online path when no task is present at all.
                        // workstepId then stays null, and removal is called with a null task.
                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, online Workstep Method " + result + " failed!", null);

                        String workstepId = null;
                        if (DocumentImage.mAsyncWebServiceTask != null) {
                            workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                        }

                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                        Action2CallAfterSyncHandler.clear();
                        if (!SdkManager.sharedInstance().onWebServiceResultError(result,
                                null,
                                null,
                                workstepId)) {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                        }

                        break;
                    }

                    // sign with enterprise-id?
                    if (isUsingEF4) {
                        RemoteSignatureHandler.sharedInstance().handleSigningCall(true);
                    }
                    // Only a document created from a template and not yet synced gets a new
                    // expiry.
                    if ((newWorstepDocument != null) && (newWorstepDocument.isTemplateCreatedDocumentNotYetSyncedWithServer())) {
                        int timeToLive;
                        FileInputStream fileIS = null;
                        try {
                            File fileFromTemplateTimeToLive = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(newWorstepDocument.getWorkstepId()) + File.separator + "originalWorkstepConfiguration.xml");
                            fileIS = new FileInputStream(fileFromTemplateTimeToLive);
                            // If the stored configuration cannot be read, the default time-to-live
                            // from the string resource is used instead.
                            timeToLive = XmlHandling.getTimeToLiveFromConfigXML(fileIS,
                                    Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            timeToLive = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive));
                        } finally {
                            GeneralUtils.closeQuietly(fileIS);
                        }


                        // A time-to-live of 0 leaves the existing expiry untouched. Any other
                        // value sets the expiry that many minutes from now; for example, 1440
                        // gives the same time one day later.
                        if (timeToLive != 0) {
                            Calendar newExpireDate = Calendar.getInstance();
                            newExpireDate.add(Calendar.MINUTE, timeToLive);
                            newWorstepDocument.mWorkstepInfo.mExpireDate = newExpireDate.getTime();
                        }
                    }

                    // Only the document on screen is reloaded. The second flag is true just for an
                    // added attachment.
                    if (WorkstepDocumentHandler.mWorkstepDocument == newWorstepDocument) {
                        WorkstepDocumentHandler.loadWorkstepDocumentToScreenThreadSave(true,
                                (result == WebServiceResult.AttachmentToWorkstepDocument_v1Added),
                                true);
                    }

                    WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

                    switch (result) {
                        case FinishedWorkstep_v1:
                        case RejectedWorkstep_v1: {
                            FinishType finishType;
                            if (result == WebServiceResult.FinishedWorkstep_v1) {
                                SdkEventListenerWrapper.sharedInstance().onFinishDocument(newWorstepDocument.getWorkstepId(), false);
                                finishType = FinishType.Finish;
                                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterFinish);
                            } else {
                                SdkEventListenerWrapper.sharedInstance().onRejectDocument(newWorstepDocument.getWorkstepId(), false);
                                finishType = FinishType.Reject;
                                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterReject);
                            }

                            // Offline, the finish action runs at once with false. The
                            // PostSyncAction set just above is kept for the later sync.
                            Action2CallAfterSyncHandler.callFinishAction(false, newWorstepDocument, finishType);

                            // Only the client app syncs right away. The two flags are true only
                            // when the finished document is the one on screen.
                            if (AppContext.isClientApp()) {
                                WorkstepDocumentHandler.syncWorkstepDocument(newWorstepDocument,
                                        newWorstepDocument == WorkstepDocumentHandler.mWorkstepDocument,
                                        newWorstepDocument == WorkstepDocumentHandler.mWorkstepDocument);
                            }
                            break;
                        }
                        case AttachmentToWorkstepDocument_v1Added:
                            if (!AutoSteppingHandler.sAutostepping) {
                                // Toasts must be created on the main looper, so from any other
                                // thread the toast is posted to it.
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    SIGNificantToast.makeText(AppContext.mContext,
                                            AppContext.mResources.getString(R.string.hint_file_added),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SIGNificantToast.makeText(AppContext.mContext,
                                                    AppContext.mResources.getString(R.string.hint_file_added),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } else {
                                AutoSteppingHandler.autoStepNext();
                            }
                            break;
                        case DocumentToWorkstepDocument_v1Appended:
                            if (!AutoSteppingHandler.sAutostepping) {
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    SIGNificantToast.makeText(AppContext.mContext,
                                            AppContext.mResources.getString(R.string.hint_foto_added_new_page),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SIGNificantToast.makeText(AppContext.mContext,
                                                    AppContext.mResources.getString(R.string.hint_foto_added_new_page),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } else {
                                AutoSteppingHandler.autoStepNext();
                            }
                            break;
                        case SignedWorkstepDocument_v1:
                        case FilledFormsGroup_v1:
                        case ConfirmReadingResult_v1:
                        case AddPictureAnnotation_v1_Result:
                        case RotateWorkstepDocumentPages_v1_Result:
                            AutoSteppingHandler.autoStepNext();
                            break;
                        case UndoneLastAction_v1:
                            SdkEventListenerWrapper.sharedInstance().onWorkstepUndone(newWorstepDocument.getWorkstepId(), false);
                            break;
                        default:
                            break;
                    }

                    DocumentImage.updateGlobalSyncState();
                    return;
                }
                case DocumentContent_v3:
                case DocumentContent_v3Ready2Send: {
                    // This reads the task field without a null check, so the task must still be
                    // present for this result.
                    WorkstepControllerResult wsCtrlResult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                    if (wsCtrlResult == null) {
                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, DocumentContent_v1 failed!", null);
                        WebServiceCall failedWebservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;
                        String workstepId = null;

                        if (DocumentImage.mAsyncWebServiceTask != null) {
                            workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                        }
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;

                        // The call was read before the task was removed.
                        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                failedWebservice2Call,
                                null,
                                workstepId)) {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                        }
                        errorDuringSync = true;
                        break;
                    }

                    // The second controller result is read only in "both" mode, for the flattened
                    // file.
                    WorkstepControllerResult wsCtrlResult2 = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult2;
                    SendOrExportFileMode sendOrExportFileMode = DocumentImage.mAsyncWebServiceTask.mSendOrExportFileMode;
                    DocumentContentNeeded4 save4Mode = DocumentImage.mAsyncWebServiceTask.mSave4Mode;
                    ArrayList<WorkstepControllerResult> ctrlResultList = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResultList;
                    WebServiceCall webservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;

                    String workstepId = null;

                    if (DocumentImage.mAsyncWebServiceTask != null) {
                        workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                    }

                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                    // The document is refreshed from the first list entry. Its parse exceptions
                    // are only printed, so the file save below still runs.
                    if ((ctrlResultList != null) && (ctrlResultList.size() > 0)) {
                        try {
                            WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(newWorstepDocument, result, ctrlResultList.get(0), null, true);
                            newWorstepDocument.mGetAllImageDocIds = true;
                            WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                        } catch (UnsupportedWorkstepinformationException | InvalidWorkstepinformationException e) {
                            e.printStackTrace();
                        }
                    }

                    if (wsCtrlResult.mBaseResult == BaseResult.ok) {
                        FileContainer fileContainer;
                        FileContainer flattenedFileContainer = null;
                        String saveFileName;
                        String saveFlattenedFileName = null;

                        try {
                            fileContainer = FileContainer.FromXmlElement(wsCtrlResult.mOkInfo.getChild("FileContainer"));

                            SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 filecontainer id: " + fileContainer.getDocumentId());
                            SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 filecontainer filename: " + fileContainer.getSourceFileName());

                            saveFileName = newWorstepDocument.getDocument().getProcessedFilename();

                            // The original processed name is the default. Flattened mode swaps it,
                            // and both mode keeps it and adds the flattened name as a second file.
                            if (sendOrExportFileMode == SendOrExportFileMode.flattened) {
                                saveFileName = newWorstepDocument.getDocument().getProcessedFlattenedFilename();
                            }

                            if (sendOrExportFileMode == SendOrExportFileMode.both) {
                                flattenedFileContainer = FileContainer.FromXmlElement(wsCtrlResult2.mOkInfo.getChild("FileContainer"));
                                saveFlattenedFileName = newWorstepDocument.getDocument().getProcessedFlattenedFilename();
                            }
                        } catch (IllegalArgumentException iae) {
                            iae.printStackTrace();
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;

                            if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                    webservice2Call,
                                    iae,
                                    workstepId)) {
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                            }
                            errorDuringSync = true;
                            break;
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;

                            if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                    webservice2Call,
                                    e,
                                    workstepId)) {
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                            }
                            errorDuringSync = true;
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorDuringSync = true;
                            break;
                        }

                        FileOutputStream fos = null;
                        try {
                            String filePathOnly;

                            // A plain content request saves next to the document. Ready2Send
                            // writes to the shared folder so the file can be sent.
                            if (result == WebServiceResult.DocumentContent_v3) {
                                filePathOnly = newWorstepDocument.getDocument().getFilePathOnly();
                            } else {
                                filePathOnly = SIGNificantFileProvider.getSharedFolder().getAbsolutePath();
                            }

                            File file = new File(filePathOnly, saveFileName);

                            SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, GetDocumentContent_v1 file: " + filePathOnly + "/" + saveFileName);

                            fos = new FileOutputStream(file);
                            fos.write(fileContainer.getSourceFileContent());

                            // The first stream is closed before the variable is reused. The
                            // finally block then closes only the second one.
                            if (sendOrExportFileMode == SendOrExportFileMode.both) {
                                GeneralUtils.closeQuietly(fos);
                                file = new File(filePathOnly, saveFlattenedFileName);
                                fos = new FileOutputStream(file);
                                fos.write(flattenedFileContainer.getSourceFileContent());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 file, IOException, konnte PDF file nicht erzeugen!", e);
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;
                            if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                    webservice2Call,
                                    e,
                                    workstepId)) {
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                            }
                            errorDuringSync = true;
                            break;
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 file, IOException, konnte PDF file nicht erzeugen!", e);
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;
                            if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                    webservice2Call,
                                    e,
                                    workstepId)) {
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                            }
                            errorDuringSync = true;
                            break;
                        } finally {
                            GeneralUtils.closeQuietly(fos);
                        }

                        // Ready2Send hands both names to sendDocument; the flattened name is null
                        // unless "both" mode was used.
                        if (result == WebServiceResult.DocumentContent_v3Ready2Send) {
                            WorkstepDocumentHandler.sendDocument(saveFileName, saveFlattenedFileName, save4Mode);
                            DocumentImage.updateGlobalSyncState();
                            return;
                        } else if (result == WebServiceResult.DocumentContent_v3) {
                            if (newWorstepDocument.getDocument() != null) {
                                Bundle dialogParamBundle;
                                dialogParamBundle = new Bundle();

                                // saveFlattenedFileName is set only in "both" mode, so null means
                                // a single file was written.
                                if (saveFlattenedFileName == null) {
                                    if (sendOrExportFileMode == SendOrExportFileMode.flattened) {
                                        dialogParamBundle.putString("DOCUMENTSAVED_PATH",
                                                newWorstepDocument.getDocument().getFilePathOnly() + "/"
                                                        + newWorstepDocument.getDocument().getProcessedFlattenedFilename());
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVEDFLATTENED,
                                                dialogParamBundle);
                                    } else {
                                        dialogParamBundle.putString("DOCUMENTSAVED_PATH",
                                                newWorstepDocument.getDocument().getFilePathOnly() + "/" + newWorstepDocument.getDocument().getProcessedFilename());
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVED,
                                                dialogParamBundle);
                                    }
                                } else {
                                    // Both paths go into one string joined by " and ".
                                    dialogParamBundle.putString("DOCUMENTSAVED_PATH",
                                            newWorstepDocument.getDocument().getFilePathOnly() + "/" + newWorstepDocument.getDocument().getProcessedFilename() +
                                                    " and " + newWorstepDocument.getDocument().getFilePathOnly() + "/" + newWorstepDocument.getDocument().getProcessedFlattenedFilename());
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED,
                                            dialogParamBundle);
                                }
                            }
                            DocumentImage.updateGlobalSyncState();
                            return;
                        }
                        break;
                    } else {
                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;
                        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                webservice2Call,
                                null,
                                workstepId)) {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                        }
                    }
                    errorDuringSync = true;
                    break;
                }
                case EnvelopeContent_v3:
                case EnvelopeContent_v3Ready2Send: {
                    SIGNificantLog.d("handleAsyncTaskResult ... entered EnvelopeContent_v3");

                    // The task must still be present here. An empty list is treated like a missing
                    // result.
                    ArrayList<WorkstepControllerResult> ctrlResultList = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResultList;
                    if ((ctrlResultList == null) || ctrlResultList.isEmpty()) {
                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, (Envelope)DocumentContent_v3 failed!", null);
                        WebServiceCall failedWebservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;
                        String workstepId = null;

                        if (DocumentImage.mAsyncWebServiceTask != null) {
                            workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                        }
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;

                        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                failedWebservice2Call,
                                null,
                                workstepId)) {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                        }
                        errorDuringSync = true;
                        break;
                    }

                    SendOrExportFileMode sendOrExportFileMode = DocumentImage.mAsyncWebServiceTask.mSendOrExportFileMode;
                    DocumentContentNeeded4 save4Mode = DocumentImage.mAsyncWebServiceTask.mSave4Mode;
                    // This single controller result refreshes the document. The variable is then
                    // reused as the loop variable below.
                    WorkstepControllerResult ctrlResult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                    WebServiceCall webservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;

                    String workstepId = null;

                    if (DocumentImage.mAsyncWebServiceTask != null) {
                        workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                    }
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                    if (ctrlResult != null) {
                        try {
                            WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(newWorstepDocument, result, ctrlResult, null, true);
                            newWorstepDocument.mGetAllImageDocIds = true;
                            WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                        } catch (UnsupportedWorkstepinformationException e) {
                            e.printStackTrace();
                        } catch (InvalidWorkstepinformationException e) {
                            e.printStackTrace();
                        }
                    }

                    // Every individual file is written to the shared folder. Only the zip path
                    // moves next to the document for EnvelopeContent_v3.
                    File mediaDir = SIGNificantFileProvider.getSharedFolder();
                    String filePathOnly = mediaDir.getAbsolutePath();

                    if (result == WebServiceResult.EnvelopeContent_v3) {
                        filePathOnly = newWorstepDocument.getDocument().getFilePathOnly();
                    }

                    String saveFileName = newWorstepDocument.getDocument().getProcessedFilename();
                    String fileNameWithoutZipSuffix = saveFileName;
                    if (fileNameWithoutZipSuffix != null) {
                        // Only a ".pdf" at index > 0 is cut, and the match is case sensitive. For
                        // example, "contract.pdf" becomes "contract", while ".pdf" alone and
                        // "a.PDF" stay unchanged.
                        int zipFileSuffixIndex = fileNameWithoutZipSuffix.lastIndexOf(".pdf");
                        if (zipFileSuffixIndex > 0) {
                            fileNameWithoutZipSuffix = fileNameWithoutZipSuffix.substring(0, zipFileSuffixIndex);
                        }
                    }

                    // An empty base name falls back to the workstep name. A null name stays null
                    // and turns into "null" in the concatenation below.
                    if ((fileNameWithoutZipSuffix != null) && (fileNameWithoutZipSuffix.isEmpty())) {
                        fileNameWithoutZipSuffix = newWorstepDocument.mWorkstepName + "_envelopeDocuments";
                    }

                    String envelopeZipFileName = filePathOnly + File.separator + fileNameWithoutZipSuffix + ".zip";

                    String[] docFileNames = new String[ctrlResultList.size()];

                    // any failed entry prevents creating the zip file
                    boolean success = true;
                    for (int i = 0; i < ctrlResultList.size(); i++) {
                        ctrlResult = ctrlResultList.get(i);

                        if ((ctrlResult != null) && (ctrlResult.mBaseResult == BaseResult.ok)) {
                            FileContainer fileContainer;
                            String fileName = "";

                            try {
                                fileContainer = FileContainer.FromXmlElement(ctrlResult.mOkInfo.getChild("FileContainer"));

                                SIGNificantLog.i("Significant",
                                        "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 filecontainer id: "
                                                + fileContainer.getDocumentId());
                                SIGNificantLog.i("Significant",
                                        "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 filecontainer filename: "
                                                + fileContainer.getSourceFileName());

                                if (sendOrExportFileMode == SendOrExportFileMode.original) {
                                    // The 1-based prefix keeps the files unique and in response
                                    // order even when several documents share a source name.
                                    fileName = (i + 1) + "_" + fileContainer.getProcessedSourceFileName();
                                } else if (sendOrExportFileMode == SendOrExportFileMode.flattened) {
                                    fileName = (i + 1) + "_" + fileContainer.getProcessedFlattenedSourceFileName();
                                } else {
                                    // In "both" mode the list alternates original and flattened
                                    // content for each document, and two entries share one number.
                                    // (i + 2) / 2 gives 1, 1, 2, 2 for i = 0, 1, 2, 3. Even
                                    // indexes take the original name and odd indexes the flattened
                                    // one.
                                    fileName = ((i + 2) / 2) + "_";

                                    if ((i % 2) == 0) {
                                        fileName += fileContainer.getProcessedSourceFileName();
                                    } else {
                                        fileName += fileContainer.getProcessedFlattenedSourceFileName();
                                    }
                                }
                            } catch (IllegalArgumentException iae) {
                                iae.printStackTrace();

                                if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                        webservice2Call,
                                        iae,
                                        workstepId)) {
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }

                                success = false;
                                errorDuringSync = true;
                                // These breaks sit inside the for loop, so they leave only the
                                // loop and not the switch. Execution continues at the success
                                // check, which is false after a parse failure or a non-ok entry,
                                // so no zip is built.
                                break;
                            } catch (NullPointerException e) {
                                e.printStackTrace();

                                if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                        webservice2Call,
                                        e,
                                        workstepId)) {
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }

                                success = false;
                                errorDuringSync = true;
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                success = false;
                                errorDuringSync = true;
                                break;
                            }

                            FileOutputStream fos = null;
                            try {
                                File file = new File(mediaDir, fileName);

                                SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 file: " + mediaDir.getAbsolutePath() + File.separator +
                                        fileName);

                                fos = new FileOutputStream(file);
                                fos.write(fileContainer.getSourceFileContent());

                                //merke Dir das Dokument für später...
                                docFileNames[i] = file.getAbsolutePath();
                            } catch (IOException e) {
                                e.printStackTrace();
                                SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!", e);

                                if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                        webservice2Call,
                                        e,
                                        workstepId)) {
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }

                                success = false;
                                errorDuringSync = true;
                                break;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 file, NullPointerException, konnte PDF file nicht erzeugen!",
                                        e);

                                if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                        webservice2Call,
                                        e,
                                        workstepId)) {
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }

                                success = false;
                                errorDuringSync = true;
                                break;
                            } finally {
                                GeneralUtils.closeQuietly(fos);
                            }
                        } else {
                            if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                    webservice2Call,
                                    null,
                                    workstepId)) {
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                            }

                            success = false;
                            errorDuringSync = true;
                            break;
                        }
                    }

                    if (success) {
                        //erzeuge ein komplettes Zip-File mit allen AntwortDokumenten unserer Mehrfachabfrage...
                        Compress comp = new Compress(docFileNames, envelopeZipFileName);
                        comp.zip();

                        if (result == WebServiceResult.EnvelopeContent_v3Ready2Send) {
                            WorkstepDocumentHandler.sendDocumentZip(envelopeZipFileName, save4Mode);
                            DocumentImage.updateGlobalSyncState();
                        } else if (result == WebServiceResult.EnvelopeContent_v3) {
                            Bundle dialogParamBundle = new Bundle();
                            dialogParamBundle.putString("DOCUMENTSAVED_PATH", envelopeZipFileName);
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED, dialogParamBundle);
                            DocumentImage.updateGlobalSyncState();
                        }
                    }

                    // The progress dialog is removed whether or not the zip was built.
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    break;
                }
                // A report result only removes the task, with no dialog.
                case ReportAdded_v1:
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, ReportAdded!");
                    break;
                // Unlisted results remove the task and fall through to the final sync-state
                // refresh.
                default:
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                    break;
            }

            // Only error branches that end with break set this flag. Branches that return skip the
            // refresh.
            if (errorDuringSync) {
                WorkstepDocumentHandler.updateInvalidWorkstepDocuments();
            }

            DocumentImage.updateGlobalSyncState();
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }


	@Override
	public void handleDocumentUploadAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result)
	{
		try
		{
			// Result null => Fehler!
			if (result == null)
			{
				SIGNificantLog.d("Documentimage, handleDocumentUploadAsyncTaskResult, result war null!");
				// A null result cannot be tied to one task, so every pending upload task is
				// dropped, not only one.
				AppContext.mCurrentActivity.removeDialog(55);
				DialogHandler.getInstance().mProgressDialog = null;
				ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareDocumentUploadAsyncTask.class);
				if (!SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.UploadDocumentChunk_v3, null, null))
				{
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
				}
				return;
			}
			else
			{
				// The lock is on this result object, so it only serializes handlers working on the
				// same result, not results of different chunks.
				synchronized (result)
				{
					// Hole den Task
					WebServiceResult iResult = result.getResult();
					// The lookup is by the task ID carried in the result; null means the task is
					// no longer in the pool.
					ConfigChangeAwareDocumentUploadAsyncTask curAsyncTask = (ConfigChangeAwareDocumentUploadAsyncTask) ThreadPool.sharedInstance().get(result.getTaskID());

					// Taskabbruch bei Task == null
					if (curAsyncTask == null)
					{
						AppContext.mCurrentActivity.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;
						ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareDocumentUploadAsyncTask.class);
						if (!SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.UploadDocumentChunk_v3, null, null))
						{
							DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
						}
						return;
					}
					else
					{
						// Both flags are read here because the task is removed from the pool
						// further down.
						boolean showErrorDialogInCaseOfError = curAsyncTask.showErrorDialogInCaseOfError();
						boolean loadWorkstep = curAsyncTask.showWorkstepAfterCreation();

						WorkstepDocument wd = curAsyncTask.mWorkstepDocument;

						// The workstep ID, or null without a workstep document, is handed to the
						// SDK error callback as its reply message.
						String errorReplyMessage = null;

						if (wd != null)
						{
							errorReplyMessage = wd.getWorkstepId();
						}

						PDFDocument pdf = null;
						PDFDocument docRef = null;
						PDFDocument pdfToUpload = null;

						int mode = 0;
						// Mode 0 covers a plain document or any workstep whose ID does not start
						// with "template_"; only template worksteps use mode 1.
						if (wd == null || (wd != null && (wd.getWorkstepId() == null || (wd.getWorkstepId() != null && !wd.getWorkstepId().startsWith("template_")))))
						{
							// ermittel pdf aus documentsToUpload list
							for (Map.Entry<String, PDFDocument> entry : WorkstepDocumentHandler.sDocumentsToUpload.entrySet())
							{
								// The task ID embeds the upload key, and the first matching key
								// wins. The relation is stored only once, so the first sync state
								// ID seen for a key is kept.
								if (curAsyncTask.mTaskID.contains(entry.getKey()))
								{
									pdf = WorkstepDocumentHandler.sDocumentsToUpload.get(entry.getKey());
									// Relation zwischen TaskID & SyncStateID
									// eintragen
									if (!WorkstepDocumentHandler.sDocumentsToUploadIdRelations.containsKey(entry.getKey()))
									{
										WorkstepDocumentHandler.sDocumentsToUploadIdRelations.put(entry.getKey(), curAsyncTask.mSyncStateId);
									}
									break;
								}
							}

							// Envelope parts are matched by file name instead, and only when no
							// key matched.
							if (pdf == null && WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload != null)
							{

								for (PDFDocument pdfEnv : WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload)
								{
									if (curAsyncTask.mTaskID.contains(pdfEnv.getFileNameOnly()))
									{
										pdf = pdfEnv;
										break;
									}
								}
							}

							pdfToUpload = pdf;
						}
						else
						{
							mode = 1;

							if (wd.hasEnvelopes() && WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload != null)
							{
								for (PDFDocument pdfEnv : WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload)
								{
									if (curAsyncTask.mTaskID.contains(pdfEnv.getFileNameOnly()))
									{
										pdf = pdfEnv;
										docRef = pdfEnv;
										break;
									}
								}

								if (pdf == null)
								{
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ERROR_WAIT_ENVELOPE_UPLOAD);
								}
							}
							else
							{
								// Progress is counted on the workstep's document, but the upload
								// source is a new PDFDocument pointing at the workstep file's
								// directory.
								pdf = wd.getDocument();
								File wsFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(wd.getWorkstepId());
								docRef = new PDFDocument(wsFile.getAbsolutePath(), pdf.getFileNameOnly());
								docRef.setFilePathOnly(wsFile.getAbsolutePath());
							}

							pdfToUpload = docRef;
						}

						// In den PDFs mit zurueck schreiben
						if (pdf != null)
						{
							// Progress is reported in KiB, e.g. three 65536-byte chunks give
							// 196608 bytes and a progress of 192.
							pdf.setBytesProcessed(pdf.getBytesProcessed() + curAsyncTask.getChunkBytesLength());
							// Progress fuer die ID setzen
							SyncStateManager.sharedInstance().updateProgressBySyncStateId(curAsyncTask.mSyncStateId, pdf.getBytesProcessed() / 1024);

							// Only the first result that reports a file ID sets it; later chunks
							// keep it.
							if (pdf.getDocId() == null)
							{
								pdf.setDocId(curAsyncTask.getFileId());
							}
						}

						// ChunkArrayID aus der TaskID ermitteln

						int chunkID = -1;

						// Only mode 0 parses a chunk ID; mode 1 keeps -1.
						if (mode == 0)
						{

							try
							{
								String test = curAsyncTask.mTaskID;
								// Drops the last "_" segment and parses the one before it, e.g.
								// "doc_3_x" gives "doc_3" and then 3. A non-numeric segment leaves
								// -1.
								test = test.substring(0, test.lastIndexOf("_"));
								chunkID = Integer.valueOf(test.substring(test.lastIndexOf("_") + 1, test.length()));
							}
							catch (NumberFormatException e)
							{

							}
						}

						String syncStateId = curAsyncTask.mSyncStateId;

						if (iResult != null)
						{
							// Every result not listed takes the success path.
							switch (iResult)
							{
								default:

									// The current task is removed before counting, so openTasks
									// counts only the other uploads for this sync state.
									ThreadPool.sharedInstance().remove(curAsyncTask.mTaskID);
									ConfigChangeAwareDocumentUploadAsyncTask asyncTask = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils.removeAsyncWebServiceTask(curAsyncTask);

									int openTasks = ThreadPool.sharedInstance().runningTasksOfTypeWithSyncStateId(ConfigChangeAwareDocumentUploadAsyncTask.class, syncStateId);

									// Bytes are still left, so the next chunk is scheduled for the
									// same source and chunk ID.
									if (pdf != null && pdf.getBytes() != null && pdf.getBytePosition() < pdf.getBytes().length)
									{
										// Fuehre die Naechste Uebertragung durch

										WorkstepDocumentHandler.uploadDocumentParallelChunked(pdfToUpload, syncStateId, chunkID, loadWorkstep, showErrorDialogInCaseOfError);
									}
									// Pruefe ob noch Tasks laufen
									else if (openTasks == 0 && pdf != null && pdf.getBytes() != null)
									{
										// This handler is the listener, so the creation result
										// comes back to it.
										ConfigChangeAwareCreateWorkstepAsyncTask createTask = new ConfigChangeAwareCreateWorkstepAsyncTask(this);
										createTask.mDisplayWorkstep = loadWorkstep;
										createTask.mSyncStateId = syncStateId;
										// setup the TransactionInformation
										createTask.mWebService = AppMembers.sWebService;

										TransactionInformation ti = new TransactionInformation(AppMembers.sWebService.getServer());
										createTask.setTransactionInformationXMLString(ti.toXMLString());

										createTask.mPDFDocument = pdf;
										// Es wird zunaechst die Konfiguration
										// des Template-Workstep probiert, sonst
										// die Standardkonfiguration benutzt
										createTask.mWorkstepConfig = null;
										FileInputStream is = null;

										// A template workstep first tries its saved configuration.
										// A read failure returns here and no workstep is created.
										if (wd != null && wd.getWorkstepId() != null && wd.getWorkstepId().startsWith("template_"))
										{
											try
											{

												File f = new File(docRef.getFilePathOnly() + File.separator + "originalWorkstepConfiguration.xml");
												if (f.exists())
												{
													is = new FileInputStream(f);
													createTask.mWorkstepConfig = XmlHandling.LoadXmlConfigFromFile(is);
													createTask.mWorkstepDocument = wd;
												}

											}
											catch (Exception e)
											{
												SIGNificantLog.e("Significant", "UploadDocument, fehler beim laden der originalWorkstepConfiguration.xml: " + e.toString(), e);
												return;
											}
											finally
											{
												GeneralUtils.closeQuietly(is);
											}
										}
										else
										{
											GeneralUtils.closeQuietly(is);
										}

										// Without a template configuration, the ad hoc
										// configuration bundled in the raw resources is used.
										if (createTask.mWorkstepConfig == null)
										{

											InputStream iStream = AppContext.mResources.openRawResource(R.raw.createadhocworkstep);

											createTask.mWorkstepConfig = XmlHandling.LoadXmlConfigFromFile(iStream);
											GeneralUtils.closeQuietly(iStream);
										}

										// Time to live fuer nicht zahlende User
										// begrenzen
										Element timeToLive = createTask.mWorkstepConfig.getChild("WorkstepTimeToLiveInMinutes");

										if (timeToLive != null)
										{
											// The time to live is only ever lowered, e.g. 1440
											// with a limit of 60 is sent as 60, while 30 stays 30.
											// Text that is not an integer throws
											// NumberFormatException.
											int minutesToBeSend = Integer.valueOf(timeToLive.getTextTrim());
											if (LicenseCombinationHandler.sharedInstance().reduceTimeToLive())
											{

												int nonPayingSetMinutesInConfig = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive_non_paying_users));

												if (minutesToBeSend > nonPayingSetMinutesInConfig)
												{
													timeToLive.setText(Integer.toString(nonPayingSetMinutesInConfig));
													SIGNificantLog.d("DocumentImage, handleDocumentUploadAsyncTaskResult, setting timetolive for nonPayingUser to " + nonPayingSetMinutesInConfig);
												}
											}

										}

										// The list is created on first use.
										if (WorkstepDocumentHandler.mWorkstepDocumentList == null)
										{
											SIGNificantLog.d("UploadDocument, erzeuge neue leere mWorkstepDocumentList!");
											WorkstepDocumentHandler.mWorkstepDocumentList = new ArrayList<>();
										}
										// für Envelope die Pdfs adden
										boolean startEnvelope = false;
										if (pdf.isPartOfEnvelope())
										{
											pdf.setEnvelopePartFinishedUploading(true);
											// A local reference is kept because the static list is
											// set to null below, before the copy for the create
											// task is made.
											ArrayList<PDFDocument> envelopeDocuments = WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload;
											// pruefe ob alle Envelope-Dokumente
											// fertig hochgeladen sind
											boolean finishedAllEnvelopePdf = true;
											// A missing or empty envelope list counts as not
											// finished, so nothing is enqueued.
											if (WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload != null && !WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload.isEmpty())
											{
												for (PDFDocument curPDFDocument : WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload)
												{
													if (!curPDFDocument.isEnvelopePartFinishedUploading())
													{
														finishedAllEnvelopePdf = false;
														break;
													}
												}
											}
											else
											{
												finishedAllEnvelopePdf = false;
											}

											if (finishedAllEnvelopePdf)
											{
												startEnvelope = true;
												WorkstepDocumentHandler.sCurEnvelopeDocumentsToUpload = null;
												WorkstepDocumentHandler.sDocumentsToUploadIdRelations.clear();
												SIGNificantLog.d("Uploading envelope: has now finished ... try to create it now!");

												createTask.mPDFDocuments = new ArrayList<PDFDocument>(envelopeDocuments);

												boolean isPasswordRequired = false;
												for (PDFDocument curPDFDocument : createTask.mPDFDocuments)
												{
													// If any document lacks a password, the password
													// check runs before envelope creation.
													if (curPDFDocument.mDocumentPassword == null)
													{
														isPasswordRequired = true;
													}
												}

												if (isPasswordRequired)
												{
													// wenn password required, fuehre
													// isPasswordRequiredBefore
													// Workstep Aus
													createTask.mWebServiceToCall = WebServiceCall.IsPasswordRequired_v2;
												}
												else
												{
													createTask.mWebServiceToCall = WebServiceCall.CreateAdhocEnvelopeWorkstepAfterUpload;
												}

											}
											else
											{
												// Only this part's sync state item is removed; the
												// create task is not enqueued until the last part
												// finishes.
												SyncStateManager.sharedInstance().removeItemBySyncStateId(syncStateId);
												SIGNificantLog.d("Uploading envelope: " + createTask.mPDFDocument.getFileNameOnly() + " is now finished uploading ... waiting for next document to be finished uploading");
											}

										}
										else
										{
											startEnvelope = true;
											// A document without a password goes through the
											// password check first.
											if (pdf.mDocumentPassword == null)
											{
												// wenn password required, fuehre
												// isPasswordRequiredBefore Workstep
												// Aus
												createTask.mWebServiceToCall = WebServiceCall.IsPasswordRequired_v2;
											}
											else
											{
												createTask.mWebServiceToCall = WebServiceCall.CreateAdhocWorkstepAfterUpload;
											}
										}

										if (startEnvelope)
										{
											ThreadPool.sharedInstance().enqueue(createTask);
										}
									}
									else
									{
										SIGNificantLog.d("Documentimage, handleDocumentUploadAsyncTaskResult, there are still upload tasks running, stopping HERE!");
									}
									break;
								// An authentication failure: a clone flagged as waiting for
								// credentials replaces the original task, so the upload can
								// restart after login.
								case ServerAuthentication_Error:
									// Authentifizierungsfehler

									AppContext.mCurrentActivity.removeDialog(55);
									DialogHandler.getInstance().mProgressDialog = null;

									// Task einstellen ..., damit nach Einloggen
									// erneuter Versuch stattfinden kann, RESTART
									ConfigChangeAwareAsyncTask authFailureClone = curAsyncTask.clone();

									authFailureClone.setWaitingForCredentials(true);

									ThreadPool.sharedInstance().remove(curAsyncTask.mTaskID);
									ConfigChangeAwareDocumentUploadAsyncTask authtask = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils.removeAsyncWebServiceTask(curAsyncTask);

									SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, authentication error!", null);

									// wieder auf die Threadqueue
									ThreadPool.sharedInstance().enqueue(authFailureClone);

									SdkManager.sharedInstance().onWebServiceResultError(iResult, WebServiceCall.UploadDocumentChunk_v3, result.getException(), errorReplyMessage);

									Bundle parameter = new Bundle();

									// The dialog gets the clone's task ID, since the original task
									// has been removed.
									parameter.putString("asyncTaskId", authFailureClone.mTaskID);
									if (pdf != null)
									{
										parameter.putParcelable("pdfDocument", pdf);
									}

									AppContext.mCurrentActivity.showDialog(68, parameter);

									if (WorkstepDocumentHandler.mWorkstepDocument == null)
									{
										AppContext.getDocumentImage().refreshDocumentTitle();
									}

									break;

								// Network errors: the document's upload entries and this task
								// are removed before the dialogs are shown.
								case NoInternetConnection:
								case Network_Generic_Error:

									WorkstepDocumentHandler.removeDocumentFromHashMaps(curAsyncTask.mTaskID, syncStateId);

									WorkstepDocument tmpWd = curAsyncTask.mWorkstepDocument;

									ThreadPool.sharedInstance().remove(curAsyncTask.mTaskID);
									ConfigChangeAwareDocumentUploadAsyncTask netCom = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils.removeAsyncWebServiceTask(curAsyncTask);

									SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleDocumentUploadAsyncTaskResult, irgend ein network generic error!", null);
									AppContext.mCurrentActivity.removeDialog(55);
									DialogHandler.getInstance().mProgressDialog = null;

									boolean errorWasHandled = SdkManager.sharedInstance().onWebServiceResultError(iResult, WebServiceCall.UploadDocumentChunk_v3, result.getException(), errorReplyMessage);

									if (showErrorDialogInCaseOfError && !errorWasHandled)
									{
										DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
									}

									// In mode 1, every upload task of the workstep is cancelled
									// and the workstep is marked unsynced. Mode 0 cancels only
									// this sync state's tasks and marks it as an error.
									if (mode != 0)
									{
										ThreadPool.sharedInstance().removeTasksOfTypeOfWorkstep(ConfigChangeAwareDocumentUploadAsyncTask.class, wd);
										SyncStateManager.sharedInstance().removeItemBySyncStateId(syncStateId);
										// fuer wdocument unsynced
										SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(wd.getWorkstepId(), SyncState.unsynced);
									}
									else
									{
										ThreadPool.sharedInstance().removeTasksOfTypeWithSyncstateId(ConfigChangeAwareDocumentUploadAsyncTask.class, syncStateId);
										SyncStateManager.sharedInstance().updateSyncStateBySyncStateId(syncStateId, SyncState.error);
										if (showErrorDialogInCaseOfError)
										{
											NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
										}
									}

									DocumentImage.updateGlobalSyncState();

									// When the app is set to finish after processing an intent, a
									// finished or rejected workstep closes the activity even
									// though the upload failed.
									if (AppMembers.sFinishAfterIntentProcessed && tmpWd != null && (tmpWd.isFinished() || tmpWd.isRejected()))
									{
										DocumentImage.finishActivity(tmpWd.getWorkstepId(), tmpWd.isFinished());
									}

									if (pdf != null)
									{
										// Resets the document's upload counters so a later upload
										// starts over.
										pdf.resetAfterUploadFailed();
									}

									break;

								// Webservice errors get the same cleanup as network errors, but
								// a different dialog and no activity finish.
								case FileWithIdChunk_v3_Error:
								case OutOfMemoryError:
								case WebService_Generic_Error:
								case WebService_Wrong_Result_Error:
								case WebService_Unknown_Error:
									WorkstepDocumentHandler.removeDocumentFromHashMaps(curAsyncTask.mTaskID, syncStateId);
									// Task entfernen
									ThreadPool.sharedInstance().remove(curAsyncTask.mTaskID);
									ConfigChangeAwareDocumentUploadAsyncTask task = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils.removeAsyncWebServiceTask(curAsyncTask);
									SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleDocumentUploadAsyncTaskResult, irgend ein webservice error!", null);
									AppContext.mCurrentActivity.removeDialog(55);
									DialogHandler.getInstance().mProgressDialog = null;

									boolean errorWasHandledDefault = SdkManager.sharedInstance().onWebServiceResultError(iResult, WebServiceCall.UploadDocumentChunk_v3, result.getException(), errorReplyMessage);

									if (showErrorDialogInCaseOfError && !errorWasHandledDefault)
									{
										DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
									}

									if (mode != 0)
									{
										ThreadPool.sharedInstance().removeTasksOfTypeOfWorkstep(ConfigChangeAwareDocumentUploadAsyncTask.class, wd);
										SyncStateManager.sharedInstance().removeItemBySyncStateId(syncStateId);
										// fuer wdocument unsynced
										SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(wd.getWorkstepId(), SyncState.unsynced);
									}
									else
									{
										ThreadPool.sharedInstance().removeTasksOfTypeWithSyncstateId(ConfigChangeAwareDocumentUploadAsyncTask.class, syncStateId);
										SyncStateManager.sharedInstance().updateSyncStateBySyncStateId(syncStateId, SyncState.error);
										if (showErrorDialogInCaseOfError)
										{
											NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
										}
									}

									DocumentImage.updateGlobalSyncState();

									if (pdf != null)
									{
										pdf.resetAfterUploadFailed();
									}
									break;
							}
						}
						else
						{
							// A missing WebServiceResult cancels upload tasks of all sync states,
							// not only this one.
							ThreadPool.sharedInstance().remove(curAsyncTask.mTaskID);
							ConfigChangeAwareDocumentUploadAsyncTask task = (ConfigChangeAwareDocumentUploadAsyncTask) GeneralUtils.removeAsyncWebServiceTask(curAsyncTask);
							SIGNificantLog.d("Documentimage, handleDocumentUploadAsyncTaskResult, webserviceresult war null!");
							AppContext.mCurrentActivity.removeDialog(55);
							DialogHandler.getInstance().mProgressDialog = null;
							ThreadPool.sharedInstance().removeTasksOfType(ConfigChangeAwareDocumentUploadAsyncTask.class);

							boolean errorWasHandledResultNull = SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.UploadDocumentChunk_v3, result.getException(),
									errorReplyMessage);

							if (showErrorDialogInCaseOfError && !errorWasHandledResultNull)
							{
								DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_UPLOADING_ERROR);
							}

							if (pdf != null)
							{
								pdf.resetAfterUploadFailed();
							}
						}
					}
				}
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}


	/**
	 * Handles the result of a chunked PDF download: allocates the buffer on the
	 * first response, stores received chunks, writes the finished file and
	 * shows the matching dialogs or errors.
	 * 
	 * @param return_type
	 */
	@Override
	public void handleGetPDFFileWithIdChunkAsyncTaskResult(
			GenericWebServiceAsyncTaskReturnType return_type)
	{
		try
		{
			if (return_type == null)
			{
				SIGNificantLog
					.d("Documentimage, handleGetPDFFileWithIdChunkAsyncTaskResult, result war null!");

				AppContext.mCurrentActivity.removeDialog(55);
				DialogHandler.getInstance().mProgressDialog = null;

				// Removes every queued chunk task of this download, so chunk results that arrive
				// later hit the missing-task return below.
				ThreadPool.sharedInstance()
					.removeTasksOfType(
							ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
				
				// The SDK listener gets the error first; the generic dialog is shown only when the
				// listener returns false.
				if(!SdkManager.sharedInstance().onWebServiceResultError(null, null, null, null))
					DialogHandler
						.getInstance()
						.showGenericDialog(
								GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);

				return;
			}

			// The lock is on this result object only, so handling of one result is serialized, but
			// results in different objects can still run at the same time.
			synchronized (return_type)
			{
				WebServiceResult webServiceResult = return_type.getResult();

				// get task out of threadpool
				ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask task = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask)ThreadPool
					.sharedInstance().get(return_type.getTaskID());
				// A result whose task is no longer in the pool is dropped; this is how late chunks
				// are ignored after an abort has removed all chunk tasks.
				if (task == null)
					return;

				if (webServiceResult == null)
				{
					// remove task from threadpool
					ThreadPool.sharedInstance().remove(task.mTaskID);

					// remove task from my tasklist
					ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask requestTask = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask)GeneralUtils
						.removeAsyncWebServiceTask(task);

					SIGNificantLog
						.d("Documentimage, handleGetPDFFileWithIdChunkAsyncTaskResult, webserviceresult war null!");

					AppContext.mCurrentActivity.removeDialog(55);
					DialogHandler.getInstance().mProgressDialog = null;

					ThreadPool.sharedInstance()
						.removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
					
					if(!SdkManager.sharedInstance().onWebServiceResultError(null, WebServiceCall.GetFileWithIdChunk_v3, return_type.getException(), null))
						DialogHandler
							.getInstance()
							.showGenericDialog(
									GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);

					return;
				}

				// This stays null when the task carries no workstep document, and it is passed on
				// as null to the error callbacks.
				String currentWorkstepId = (task.mWorkstepDocument != null) ? task.mWorkstepDocument.getWorkstepId() : null;

				switch (webServiceResult)
				{
					// Only these results and the error groups below are handled; any other
					// result falls out of the switch and the method returns without closing the
					// dialog or removing the task.
					case FileWithIdChunk_v3:
					case FileWithIdChunk_v3_Ready2Send:
					{
						// This is an exact class match, so a subclass of the return type is
						// treated as a wrong result.
						if (return_type.getClass() == GetFileWithIdChunk_v3_ReturnType.class)
						{
							GetPDFFileWithIdChunk_v3_Parameters parameters = task.mGetPDFFileWithIdChunkParameters;
							GetFileWithIdChunk_v3_ReturnType getFileWithIdChunkResult = (GetFileWithIdChunk_v3_ReturnType) return_type;

							// remove task from threadpool
							ThreadPool.sharedInstance().remove(task.mTaskID);

							// remove task from my tasklist
							ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask requestTask = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask)GeneralUtils
								.removeAsyncWebServiceTask(task);

							if (getFileWithIdChunkResult.getDocumentId() != null)
							{
								// A negative size marks a chunk response, and zero or more marks
								// the first response carrying the whole file size. The size is
								// narrowed to int because Java array lengths are int.
								int fileSize = (int) getFileWithIdChunkResult.getFileSize();

								if (fileSize < 0) // a chunk of the file
								{
									// A chunk without content copies nothing and leaves
									// bytesProcessed unchanged, but the progress update and
									// completion check below still run.
									if (getFileWithIdChunkResult.getSourceFileContent() != null)
									{
										// checking array != null before using it
										if (WorkstepDocumentHandler.mWorkstepDocument != null &&
											WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null &&
											WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes() != null &&
											WorkstepDocumentHandler.mWorkstepDocument.getDocument().getBytes().length >= 
											(int) getFileWithIdChunkResult.getChunkStartIndex() + getFileWithIdChunkResult.getChunkLength())
										{								
											// The bounds check makes sure the chunk fits the
											// buffer, e.g. start 4096 and length 1024 need a
											// buffer of at least 5120 bytes.
											System.arraycopy(
												getFileWithIdChunkResult.getSourceFileContent(),
												0,
												WorkstepDocumentHandler.mWorkstepDocument
														.getDocument()
														.getBytes(),
												(int) getFileWithIdChunkResult.getChunkStartIndex(),
												getFileWithIdChunkResult.getChunkLength());
			
											// save bytesprocessed
											WorkstepDocumentHandler.mWorkstepDocument
												.getDocument()
													.setBytesProcessed(
														WorkstepDocumentHandler.mWorkstepDocument
																.getDocument()
																.getBytesProcessed()
																+ getFileWithIdChunkResult.getChunkLength());
										}
										else 
										{
											AppContext.mCurrentActivity.removeDialog(55);
											DialogHandler.getInstance().mProgressDialog = null;
					
											ThreadPool.sharedInstance()
												.removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
											
											if(!SdkManager.sharedInstance().onWebServiceResultError(
													WebServiceResult.WebService_Wrong_Result_Error, 
													WebServiceCall.GetFileWithIdChunk_v3, 
													null, 
													currentWorkstepId))
												DialogHandler
													.getInstance()
													.showGenericDialog(
															GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
											return;
										}
									}

									// update progress dialog
									if (DialogHandler.getInstance().mProgressDialog != null)
										DialogHandler
											.getInstance()
												.mProgressDialog
													.setProgress(WorkstepDocumentHandler.mWorkstepDocument
															.getDocument()
																.getBytesProcessed() / 1024);

									// something to do?
									if (WorkstepDocumentHandler.mWorkstepDocument
											.getDocument() != null
											&& WorkstepDocumentHandler.mWorkstepDocument
												.getDocument()
													.getBytes() != null)
									{							
										// complete file loaded?
										// more ranges to load?
										if (WorkstepDocumentHandler.mWorkstepDocument
													.getDocument()
													.getBytesProcessed() < WorkstepDocumentHandler.mWorkstepDocument
														.getDocument()
														.getBytes().length)
										{
											// The download finishes when bytesProcessed reaches
											// the buffer length, e.g. three 1024-byte chunks into
											// a 3072-byte buffer give 3072, which is not less than
											// 3072, so the file is written.
											WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(
													WorkstepDocumentHandler.mWorkstepDocument,
													null,
													parameters.getSendOrSave(),
													parameters.getSendOrExportFileMode(),
													parameters.getSave4Mode());
										}
										else
										// everything loaded!
										{
											AppContext.mCurrentActivity.removeDialog(55);
											DialogHandler.getInstance().mProgressDialog = null;

											String filenameToSave = WorkstepDocumentHandler.mWorkstepDocument
												.getDocument()
													.getProcessedFilename();
											String filenameToSaveFlattened = null;
											// In the flattened modes the names swap:
											// filenameToSave takes the flattened name and
											// filenameToSaveFlattened keeps the processed name,
											// which the send call below relies on.
											if(parameters.getSendOrExportFileMode() == SendOrExportFileMode.flattened
												|| parameters.getSendOrExportFileMode() == SendOrExportFileMode.flattenedAfterOriginal)
											{
												filenameToSaveFlattened = filenameToSave;
												filenameToSave = WorkstepDocumentHandler.mWorkstepDocument
														.getDocument()
															.getProcessedFlattenedFilename();
											}
											// For a send result the file goes to the shared
											// provider folder instead of the document's own path.
											boolean direct2SendOrShare = webServiceResult == WebServiceResult.FileWithIdChunk_v3_Ready2Send;
											boolean savedSuccessful = false;
											
											File processedFilePath = null;
											if(direct2SendOrShare)
											{
												processedFilePath = new File(SIGNificantFileProvider.getSharedFolder(), filenameToSave);
											}
											else
											{
												// If the document is missing, processedFilePath
												// stays null and the stream constructor below throws
												// NullPointerException, which the second catch
												// handles like a write error.
												if(WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null)
												{
													File processedPath = new File(WorkstepDocumentHandler.mWorkstepDocument
														.getDocument()
															.getFilePathOnly());	
			
													if(!processedPath.exists())
														processedPath.mkdirs();
			
													processedFilePath = new File(processedPath, filenameToSave);
												}
											}

											FileOutputStream savePDFStream = null;
											try
											{
												SIGNificantLog
													.i("Significant",
															"ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file: "
																+ WorkstepDocumentHandler.mWorkstepDocument
																.getDocument()
																.getFilePathOnly()
																+ "/"
																+ filenameToSave);
												
			
												// FileOutputStream truncates an existing file, so a
												// file from an earlier download with the same name
												// is overwritten.
												savePDFStream = new FileOutputStream(
														processedFilePath);
												savePDFStream
														.write(WorkstepDocumentHandler.mWorkstepDocument
															.getDocument()
															.getBytes());	
												
												savedSuccessful = true;
											}
											catch (IOException e)
											{
												e.printStackTrace();
												SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e, currentWorkstepId);

												SIGNificantLog
													.e("Significant",
															"ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!",
															e);

												DialogHandler
													.getInstance()
													.showGenericDialog(
															GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
											}
											catch (NullPointerException e)
											{
												e.printStackTrace();
												SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileWriteError, e, currentWorkstepId);

												SIGNificantLog
													.e("Significant",
															"ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte PDF file nicht erzeugen!",
															e);

												DialogHandler
													.getInstance()
													.showGenericDialog(
															GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
											}
											finally
											{											
												// The stream is closed on every path, including
												// after a failed write.
												GeneralUtils.closeQuietly(savePDFStream);
											}
												
												if(savedSuccessful)
												{
													// release the downloaded bytes
													WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytes(null);

													// In mode both, the original has just been saved, so
													// the content is requested again in
													// flattenedAfterOriginal mode to produce the
													// flattened file in a second download.
													if(parameters.getSendOrExportFileMode() == SendOrExportFileMode.both)
													{
														WorkstepDocumentHandler.genericGetDocumentContent_v1(parameters.getSave4Mode(), SendOrExportFileMode.flattenedAfterOriginal);
													}
													else
													{
														boolean flattenedHasPriority = parameters.getSendOrExportFileMode() == SendOrExportFileMode.flattenedAfterOriginal;
				
														if(direct2SendOrShare)
														{
															if(flattenedHasPriority)
																WorkstepDocumentHandler.sendDocument(filenameToSaveFlattened, filenameToSave, parameters.getSave4Mode());
															else
																WorkstepDocumentHandler.sendDocument(filenameToSave, null, parameters.getSave4Mode());
														}
														else
														{
															if (WorkstepDocumentHandler.mWorkstepDocument != null &&
																WorkstepDocumentHandler.mWorkstepDocument
																	.getDocument() != null)
															{
																Bundle parameter = new Bundle();
																
																if(flattenedHasPriority)
																{
																	// The dialog lists both the processed file and the
																	// flattened file, since this branch runs only after
																	// the second download in mode both.
																	parameter
																			.putString(
																					"DOCUMENTSAVED_PATH",
																					WorkstepDocumentHandler.mWorkstepDocument
																							.getDocument()
																							.getFilePathOnly()
																							+ "/"
																							+ WorkstepDocumentHandler.mWorkstepDocument
																									.getDocument()
																									.getProcessedFilename() 
																									+ " and " +
																									WorkstepDocumentHandler.mWorkstepDocument
																									.getDocument()
																									.getFilePathOnly()
																									+ "/"
																									+ WorkstepDocumentHandler.mWorkstepDocument
																											.getDocument()
																											.getProcessedFlattenedFilename());
			
																	// call dialog
																	DialogHandler
																		.getInstance()
																			.showGenericDialog(
																				GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED,
																				parameter);
																}
																else if(parameters
																	.getSendOrExportFileMode() == SendOrExportFileMode.flattened)
																{
																	parameter
																			.putString(
																					"DOCUMENTSAVED_PATH",
																					WorkstepDocumentHandler.mWorkstepDocument
																							.getDocument()
																							.getFilePathOnly()
																							+ "/"
																							+ WorkstepDocumentHandler.mWorkstepDocument
																									.getDocument()
																									.getProcessedFlattenedFilename());
			
																	// call dialog
																	DialogHandler
																		.getInstance()
																			.showGenericDialog(
																				GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVEDFLATTENED,
																				parameter);
																}
																else
																{
																	parameter
																			.putString(
																					"DOCUMENTSAVED_PATH",
																					WorkstepDocumentHandler.mWorkstepDocument
																							.getDocument()
																							.getFilePathOnly()
																							+ "/"
																							+ WorkstepDocumentHandler.mWorkstepDocument
																									.getDocument()
																									.getProcessedFilename());
			
																	// call dialog
																	DialogHandler
																		.getInstance()
																			.showGenericDialog(
																				GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVED,
																				parameter);
																}
															}
														}
													}
												}					
										}
									}
									return;
								}

								// first response: prepare progress dialog and buffer for the whole file
								Bundle progressParameter = new Bundle();
								progressParameter.putString("progress_dialog_message",
										AppContext.mResources.getString(R.string.progressDialogDefaultMessage));
								if (webServiceResult == WebServiceResult.FileWithIdChunk_v3)
									progressParameter.putString("progress_dialog_title",
											AppContext.mResources.getString(R.string.progressDialogSaveTitle));
								else
									progressParameter.putString("progress_dialog_title",
											AppContext.mResources.getString(R.string.progressDialogSendTitle));
								progressParameter.putInt("progress_dialog_style", 1);
								// The progress maximum is the file size from this first response.
								progressParameter.putInt("progress_dialog_max", fileSize);
								DialogHandler.refreshAlertDialog(55, false, progressParameter);

								byte[] fileBytes;
								try
								{
									// The whole file is allocated at once. If that fails, no
									// buffer is set and no chunk requests are started.
									fileBytes = new byte[fileSize];
								}
								catch (OutOfMemoryError e)
								{
									e.printStackTrace();
									SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.OutOfMemoryError, null, currentWorkstepId);

									SIGNificantLog
										.e("Significant",
												"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, beim result von GetDocumentContentInformation_v1, OutOfMemoryError, konnte bytearray nicht anlegen!",
												null);

									DialogHandler
										.getInstance()
										.showGenericDialog(
												GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY);
									return;
								}

								// A document object must exist before the buffer and counters
								// below are set on it.
								if (WorkstepDocumentHandler.mWorkstepDocument.getDocument() == null)
									WorkstepDocumentHandler.mWorkstepDocument.mPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath);

								// The processed filename is read before setFileNameOnly and put
								// back afterwards, so a non-empty name set earlier survives taking
								// the server's file name.
								if (!WorkstepDocumentHandler.mWorkstepDocument.isAdhocDocument())
								{
									// keep an already set processed filename
									String processedFilename = WorkstepDocumentHandler.mWorkstepDocument
										.getDocument()
											.getProcessedFilename();
									WorkstepDocumentHandler.mWorkstepDocument
										.getDocument()
											.setFileNameOnly(getFileWithIdChunkResult.getSourceFileName());
									if (processedFilename != null && processedFilename.length() > 0)
										WorkstepDocumentHandler.mWorkstepDocument
											.getDocument()
												.setProcessedFilename(processedFilename);
								}

								// The counters restart at zero for the new buffer, and the
								// completion check compares bytesProcessed with this buffer's
								// length.
								WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytes(fileBytes);
								WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytePosition(0);
								WorkstepDocumentHandler.mWorkstepDocument.getDocument().setBytesProcessed(0);
								WorkstepDocumentHandler.mWorkstepDocument.getDocument().setDocId(getFileWithIdChunkResult.getDocumentId());

								// The chunk requests start before the controller result is
								// checked, so the download goes on whether that result is ok,
								// failed or absent.
								WorkstepDocumentHandler.startNextGetPDFFileIdChunkAsyncTasks(
										WorkstepDocumentHandler.mWorkstepDocument,
										null,
										parameters.getSendOrSave(),
										parameters.getSendOrExportFileMode(),
										parameters.getSave4Mode());

								// On an ok controller result the workstep document is updated and
								// all page images are requested. Workstep exceptions are only
								// printed, and the download still goes on.
								if (getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult() != null
										&& getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mBaseResult == BaseResult.ok)
								{
									try
									{
										WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(
												WorkstepDocumentHandler.mWorkstepDocument,
												webServiceResult,
												getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult(),
												null,
												true);
										WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
										workstepDocument.mGetAllImageDocIds = true;
										WorkstepDocumentHandler.getWorkstepDocumentImages_v1(workstepDocument);
									}
									catch (UnsupportedWorkstepinformationException e)
									{
										e.printStackTrace();
									}
									catch (InvalidWorkstepinformationException e)
									{
										e.printStackTrace();
									}
									return;
								}

								// A failed controller result is only logged.
								if (getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult() != null
										&& getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mBaseResult == BaseResult.failed)
								{
									SIGNificantLog
										.e("Significant",
												"ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file: "
														+ getFileWithIdChunkResult.getSourceFileName()
														+ ", getTypeWriterWorkstepControllerResult().mErrorInfo.ErrorID: "
														+ getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mErrorInfo.mErrorID
														+ ", getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mErrorInfo.ErrorMessage: "
														+ getFileWithIdChunkResult.getTypeWriterWorkstepControllerResult().mErrorInfo.mErrorMessage,
												null);
								}
								return;
							}
							else
							{
								// A first response without a document id aborts the whole download
								// as a wrong result.
								AppContext.mCurrentActivity.removeDialog(55);
								DialogHandler.getInstance().mProgressDialog = null;

								ThreadPool.sharedInstance()
									.removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
								
								if(!SdkManager.sharedInstance().onWebServiceResultError(
										WebServiceResult.WebService_Wrong_Result_Error, 
										WebServiceCall.GetFileWithIdChunk_v3, 
										null, 
										currentWorkstepId))
									DialogHandler
										.getInstance()
										.showGenericDialog(
												GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);

								return;
							}
						}
						else
						{
							AppContext.mCurrentActivity.removeDialog(55);
							DialogHandler.getInstance().mProgressDialog = null;

							ThreadPool.sharedInstance()
								.removeTasksOfType(ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
							
							if(!SdkManager.sharedInstance().onWebServiceResultError(
									WebServiceResult.WebService_Wrong_Result_Error, 
									WebServiceCall.GetFileWithIdChunk_v3, 
									null, 
									currentWorkstepId))
								DialogHandler
									.getInstance()
									.showGenericDialog(
											GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
									
							return;
						}
					}
					// Unlike the network error case, this case also clears pending after-sync
					// actions and removes all other queued chunk tasks.
					case OutOfMemoryError:
					case WebService_Generic_Error:
					case WebService_Unknown_Error:
					case FileWithIdChunk_v3_Error:
					case WebService_Wrong_Result_Error:
					{
						// remove task from threadpool
						ThreadPool.sharedInstance().remove(task.mTaskID);

						// remove task from my tasklist
						ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask requestTask = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask)GeneralUtils
							.removeAsyncWebServiceTask(task);
						
						// clear eventually waiting Sync and call task
						Action2CallAfterSyncHandler.clear();

						SIGNificantLog
							.e("Significant",
									"ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, any generic error!",
									null);
						AppContext.mCurrentActivity.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;

						ThreadPool.sharedInstance()
							.removeTasksOfType(
									ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class);
						
						if (!SdkManager.sharedInstance().onWebServiceResultError(
								webServiceResult, WebServiceCall.GetFileWithIdChunk_v3, return_type.getException(), currentWorkstepId))
							DialogHandler
								.getInstance()
								.showGenericDialog(
										GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);

						return;
					}
					// Only this task is removed. Other queued chunk tasks and pending after-sync
					// actions are kept, and the fallback dialog is the network error dialog.
					case Network_Generic_Error:
					case NoInternetConnection:
					{
						// remove task from threadpool
						ThreadPool.sharedInstance().remove(task.mTaskID);

						// remove task from my tasklist
						ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask requestTask = (ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask)GeneralUtils
							.removeAsyncWebServiceTask(task);

						SIGNificantLog
							.e("Significant",
									"ConfigChangeAwareAsyncTaskHandler, handleGetPDFFileWithIdChunkAsyncTaskResult, any network error!",
									null);
						AppContext.mCurrentActivity.removeDialog(55);
						DialogHandler.getInstance().mProgressDialog = null;

						if (!SdkManager.sharedInstance().onWebServiceResultError(
								webServiceResult, WebServiceCall.GetFileWithIdChunk_v3, return_type.getException(), currentWorkstepId))
							DialogHandler
								.getInstance()
									.showGenericDialog(
											GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);

						return;
					}
				}
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}


	/**
	 * Handles the result of a GetFileWithIdChunk call and downloads the attachment chunk by chunk.
	 */
	@Override
	public void handleGetFileWithIdChunkAsyncTaskResult( GenericWebServiceAsyncTaskReturnType result )
	{
		if ( result == null )
		{
			SIGNificantLog.d( "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, result war null!" );
			
			AppContext.mCurrentActivity.removeDialog( 55 );
			DialogHandler.getInstance().mProgressDialog = null;
			
			ThreadPool.sharedInstance()
			.removeTasksOfType( ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class );
			
			// The built-in dialog is shown only when the SDK error callback returns false. A true
			// return suppresses it.
			if ( !SdkManager.sharedInstance().onWebServiceResultError( null, null, null, null ) )
			{
				DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
			}
			
			return;
		}
		
		// Locks on the result object, so handling of the same result is serialized. A result whose
		// task ID is not found in the thread pool is ignored with no dialog change.
		synchronized ( result )
		{
			// hole zuerst result und webservice status
			WebServiceResult webServiceResult = result.getResult();
			
			// hole mir jetzt den alten worker task aus dem store
			ConfigChangeAwareGetFileWithIdChunkAsyncTask oldTask =
			(ConfigChangeAwareGetFileWithIdChunkAsyncTask) ThreadPool.sharedInstance().get( result.getTaskID() );
			
			// wenn wir dort überhaupt was gefunden haben, handeln wir auch dementsprechend
			if ( oldTask != null )
			{
				if ( webServiceResult == null )
				{
					ThreadPool.sharedInstance().remove( oldTask.mTaskID );
					oldTask = (ConfigChangeAwareGetFileWithIdChunkAsyncTask) GeneralUtils.removeAsyncWebServiceTask( oldTask );
					
					SIGNificantLog.d( "ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, webserviceresult war null!" );
					
					AppContext.mCurrentActivity.removeDialog( 55 );
					DialogHandler.getInstance().mProgressDialog = null;
					
					ThreadPool.sharedInstance()
					.removeTasksOfType( ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class );
					
					if ( !SdkManager.sharedInstance().onWebServiceResultError( null,
																				WebServiceCall.GetFileWithIdChunk_v3,
																				result.getException(),
																				null ) )
					{
						DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
					}
					
					return;
				}
				
				String workstepId = null;
				if ( oldTask.mWorkstepDocument != null )
				{
					// May stay null and is passed as is to the error callbacks.
					workstepId = oldTask.mWorkstepDocument.getWorkstepId();
				}
				
				Attachment currentAttachment = null;
				
				switch ( webServiceResult )
				{
					// Every path of this case ends in a return, so nothing falls through into the
					// following cases.
					case FileWithIdChunk_v3:
					{
						Class resultClass = result.getClass();
						// Only this exact return type carries chunk data. Any other class,
						// including subclasses, is treated as a wrong result.
						if ( resultClass == GetFileWithIdChunk_v3_ReturnType.class )
						{
							GetFileWithIdChunk_v3_ReturnType fileChunkResult = (GetFileWithIdChunk_v3_ReturnType) result;
							
							ThreadPool.sharedInstance().remove( oldTask.mTaskID );
							oldTask = (ConfigChangeAwareGetFileWithIdChunkAsyncTask) GeneralUtils.removeAsyncWebServiceTask( oldTask );
							
							currentAttachment = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.getAttachmentById( fileChunkResult.getDocumentId() );
							
							if ( fileChunkResult.getDocumentId() != null )
							{
								// A non-negative size marks the first chunk. It carries the total
								// file size, which is used below to allocate the buffer and set
								// the progress maximum.
								if ( (int) fileChunkResult.getFileSize() < 0 )
								{
									// a negative file size marks a further chunk of a file
									// whose download has already been started
									if ( fileChunkResult.getSourceFileContent() != null )
									{
										if ( currentAttachment == null )
										{
											AppContext.mCurrentActivity.removeDialog( 55 );
											DialogHandler.getInstance().mProgressDialog = null;
											
											ThreadPool.sharedInstance()
											.removeTasksOfType( ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class );
											
											if ( !SdkManager.sharedInstance()
											.onWebServiceResultError( WebServiceResult.WebService_Wrong_Result_Error,
																		WebServiceCall.GetFileWithIdChunk_v3,
																		null,
																		workstepId ) )
											{
												DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
											}
											return;
										}
										
										// copy new chunk into our file byte array
										if ( currentAttachment.getBytes().length >= (int) fileChunkResult.getChunkStartIndex()
										+ fileChunkResult.getChunkLength() )
										{
											// copy the file data chunk of current getFileWithIdChunk
											// call into
											// our file holding byte array
											System.arraycopy( fileChunkResult.getSourceFileContent(),
																0,
																currentAttachment.getBytes(),
																(int) fileChunkResult.getChunkStartIndex(),
																fileChunkResult.getChunkLength() );
											
											// update current processed file byte array
											currentAttachment.setBytesProcessed( currentAttachment.getBytesProcessed()
											+ fileChunkResult.getChunkLength() );
										}
										else
										{
											AppContext.mCurrentActivity.removeDialog( 55 );
											DialogHandler.getInstance().mProgressDialog = null;
											
											ThreadPool.sharedInstance()
											.removeTasksOfType( ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class );
											
											if ( !SdkManager.sharedInstance()
											.onWebServiceResultError( WebServiceResult.WebService_Wrong_Result_Error,
																		WebServiceCall.GetFileWithIdChunk_v3,
																		null,
																		workstepId ) )
											{
												DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
											}
											return;
										}
									}
									
									// update the progress dialog that displays how much data we
									// already loaded of current file
									if ( DialogHandler.getInstance().mProgressDialog != null )
									{
										// Progress is set in units of 1024 bytes, so 5000
										// processed bytes show as 4.
										DialogHandler.getInstance().mProgressDialog.setProgress( currentAttachment.getBytesProcessed() / 1024 );
									}
									
									// The download is complete once the processed bytes reach the
									// buffer length. Until then the next chunk is requested and
									// this handler returns, to be called again with that chunk's
									// result.
									if ( currentAttachment.getBytesProcessed() < currentAttachment.getBytes().length )
									{
										// if we have data for a file and want to append more,
										// download the next chunks from this file
										WorkstepDocumentHandler.startNextGetFileIdChunkAsyncTasks( WorkstepDocumentHandler.mWorkstepDocument,
																									currentAttachment );
										// Returns with the progress dialog still open, because the
										// download continues.
										return;
									}
									AppContext.mCurrentActivity.removeDialog( 55 );
									DialogHandler.getInstance().mProgressDialog = null;
									
									FileOutputStream fos = null;
									
									String fileName = currentAttachment.getFilename();
									// Stands for the workstep directory and serves only as the
									// base for the containment check. Both paths use the handler's
									// current workstep document, not the task's.
									File workstepDir = new File( AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile( WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() ),
																	"" );
									File file = new File( AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile( WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() ),
															fileName );
									
									try
									{
										// This check runs before the output stream is opened, so
										// no file is created outside the workstep directory. The
										// thrown IOException takes the same path as a write
										// failure: a FileWriteError is reported and the error
										// dialog is shown.
										if ( !isInsideDirectory( workstepDir, file ) )
										{
											throw new IOException( "attachment file name points outside of the workstep directory: " + fileName );
										}
										SIGNificantLog.i( "Significant",
															"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file: " + file );
										fos = new FileOutputStream( file );
										fos.write( currentAttachment.getBytes() );
										// The cached flag and path are set only after the write
										// succeeded. Releasing the in-memory bytes afterwards
										// means later readers must use the stored path.
										currentAttachment.setCached2Disk( true );
										currentAttachment.setPath2File( file.getAbsolutePath() );
										currentAttachment.setBytes( null );
									}
									catch ( IOException e )
									{
										e.printStackTrace();
										SdkManager.sharedInstance()
										.onSDKError( ApplicationEventListener.SDKError.FileWriteError,
														e,
														workstepId );
										SIGNificantLog.e( "Significant",
															"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte attachment file nicht erzeugen!",
															e );
										DialogHandler.getInstance()
										.showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
										return;
									}
									catch ( NullPointerException e )
									{
										// A NullPointerException inside the write block is handled
										// exactly like a write failure.
										e.printStackTrace();
										SdkManager.sharedInstance()
										.onSDKError( ApplicationEventListener.SDKError.FileWriteError,
														e,
														workstepId );
										SIGNificantLog.e( "Significant",
															"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, IOException, konnte attachment file nicht erzeugen!",
															e );
										DialogHandler.getInstance()
										.showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
										return;
									}
									finally
									{
										// Runs on success and on every early return above. The
										// stream is still null if the directory check or the
										// stream constructor failed.
										GeneralUtils.closeQuietly( fos );
									}
									
									// The drawer is updated and the file shown only after it was
									// written to disk.
									NavigationDrawerHandler.sharedInstance()
									.updateNavigationDrawer( NavigationDrawerModes.AttachmentList );
									
									AttachAndAppendHandler.showAttachmentFile( file );
									
									return;
								}
								
								// start downloading a new file, so create the initial progress
								// dialog for doing so
								Bundle args = new Bundle();
								
								args.putString( "progress_dialog_message",
												AppContext.mResources.getString( R.string.progressDialogDefaultMessage ) );
								args.putString( "progress_dialog_title",
												AppContext.mResources.getString( R.string.progressDialogDownloadAttachmentTitle ) );
								args.putInt( "progress_dialog_style",
												ProgressDialog.STYLE_HORIZONTAL );
								args.putInt( "progress_dialog_max",
												(int) fileChunkResult.getFileSize() );
								
								DialogHandler.refreshAlertDialog( 55,
																	false,
																	args );
								
								byte[] fileContent = null;
								try
								{
									// The whole file is held in memory at once. An
									// OutOfMemoryError is caught, so a file too large to hold
									// reports an error instead of ending the process.
									fileContent = new byte[(int) fileChunkResult.getFileSize()];
								}
								catch ( OutOfMemoryError e )
								{
									e.printStackTrace();
									
									AppContext.mCurrentActivity.removeDialog( 55 );
									DialogHandler.getInstance().mProgressDialog = null;
									
									SdkManager.sharedInstance()
									.onSDKError( ApplicationEventListener.SDKError.OutOfMemoryError,
													null,
													workstepId );
									SIGNificantLog.e( "Significant",
														"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, FileWithIdChunk_v1 file, "
																+ "beim result von GetFileInformation_v2, OutOfMemoryError, konnte bytearray nicht anlegen!",
														null );
									
									DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY );
									return;
								}
								
								// The attachment looked up by the document ID may not exist. In
								// that case the buffer is dropped and a wrong-result error is
								// reported.
								if ( currentAttachment != null )
								{
									currentAttachment.setBytes( fileContent );
									// Position and processed count are reset before the first
									// chunk request, so progress and the completion check start
									// from zero for this file.
									currentAttachment.setBytePosition( 0 );
									currentAttachment.setBytesProcessed( 0 );
									
									WorkstepDocumentHandler.startNextGetFileIdChunkAsyncTasks( WorkstepDocumentHandler.mWorkstepDocument,
																								currentAttachment );
									return;
								}
								else
								{
									AppContext.mCurrentActivity.removeDialog( 55 );
									DialogHandler.getInstance().mProgressDialog = null;
									
									ThreadPool.sharedInstance()
									.removeTasksOfType( ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class );
									
									if ( !SdkManager.sharedInstance()
									.onWebServiceResultError( WebServiceResult.WebService_Wrong_Result_Error,
																WebServiceCall.GetFileWithIdChunk_v3,
																null,
																workstepId ) )
									{
										DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
									}
									return;
								}
							}
							else
							{
								AppContext.mCurrentActivity.removeDialog( 55 );
								DialogHandler.getInstance().mProgressDialog = null;
								
								ThreadPool.sharedInstance()
								.removeTasksOfType( ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class );
								
								if ( !SdkManager.sharedInstance()
								.onWebServiceResultError( WebServiceResult.WebService_Wrong_Result_Error,
															WebServiceCall.GetFileWithIdChunk_v3,
															null,
															workstepId ) )
								{
									DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
								}
								return;
							}
						}
						else
						{
							AppContext.mCurrentActivity.removeDialog( 55 );
							DialogHandler.getInstance().mProgressDialog = null;
							
							ThreadPool.sharedInstance()
							.removeTasksOfType( ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class );
							
							if ( !SdkManager.sharedInstance().onWebServiceResultError( WebServiceResult.WebService_Wrong_Result_Error,
																						WebServiceCall.GetFileWithIdChunk_v3,
																						null,
																						workstepId ) )
							{
								DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
								
							}
							return;
						}
						
					}
					
					// Unlike the other error paths, this one leaves tasks of type
					// ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask in the pool and shows the
					// network error dialog.
					case NoInternetConnection:
					case Network_Generic_Error:
					{
						ThreadPool.sharedInstance().remove( oldTask.mTaskID );
						oldTask = (ConfigChangeAwareGetFileWithIdChunkAsyncTask) GeneralUtils.removeAsyncWebServiceTask( oldTask );
						
						SIGNificantLog.e( "Significant",
											"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, any network error!",
											null );
						
						AppContext.mCurrentActivity.removeDialog( 55 );
						DialogHandler.getInstance().mProgressDialog = null;
						
						if ( !SdkManager.sharedInstance().onWebServiceResultError( webServiceResult,
																					WebServiceCall.GetFileWithIdChunk_v3,
																					result.getException(),
																					workstepId ) )
						{
							DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC );
						}
						return;
					}
					
					case FileWithIdChunk_v3_Error:
					case OutOfMemoryError:
					case WebService_Generic_Error:
					case WebService_Wrong_Result_Error:
					case WebService_Unknown_Error:
					{
						ThreadPool.sharedInstance().remove( oldTask.mTaskID );
						oldTask = (ConfigChangeAwareGetFileWithIdChunkAsyncTask) GeneralUtils.removeAsyncWebServiceTask( oldTask );
						
						// Only this group of results clears the actions pending after sync.
						Action2CallAfterSyncHandler.clear();
						
						SIGNificantLog.e( "Significant",
											"ConfigChangeAwareAsyncTaskHandler, handleGetFileWithIdChunkAsyncTaskResult, any generic error!",
											null );
						
						AppContext.mCurrentActivity.removeDialog( 55 );
						DialogHandler.getInstance().mProgressDialog = null;
						
						ThreadPool.sharedInstance()
						.removeTasksOfType( ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask.class );
						
						if ( !SdkManager.sharedInstance().onWebServiceResultError( webServiceResult,
																					WebServiceCall.GetFileWithIdChunk_v3,
																					result.getException(),
																					workstepId ) )
						{
							DialogHandler.getInstance().showGenericDialog( GenericSimpleDialog.DialogType.ATTACHMENT_DOWNLOAD_ERROR );
						}
						return;
					}
				}
			}
			
		}
	}
	
	/**
	 * Compares canonical paths, which resolve "." and ".." segments and symbolic links, so a file
	 * name such as "../x" is caught even though the plain path looks inside the directory.
	 * Canonicalization can throw an IOException, which goes to the caller's catch block.
	 */
	private static boolean isInsideDirectory( File dir, File file ) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// A trailing separator is appended so that a sibling such as "/data/wsX/a" does not match
		// the directory "/data/ws". The directory itself, "/data/ws", does not match either. A
		// path that already ends in a separator, such as "/", is kept unchanged.
		String prefix = dirPath.endsWith( File.separator ) ? dirPath : dirPath + File.separator;
		return filePath.startsWith( prefix );
	}



	/**
	 * Handles one finished page image download. Every path deregisters the task or lets the
	 * background download continue, so one failed or missing result does not stall the download
	 * chain.
	 */
	@Override
	public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType asyncTaskReturnType) {
		// With no result there is no task ID to look up, so only the background download is
		// restarted.
		if(asyncTaskReturnType == null) {
			SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult, webserviceresult war null!");
			WorkstepDocumentHandler.startWorkstepDownloadInBackground();
			return;
		}
		
		// Locks on the result object so handling of the same result is serialized.
		synchronized (asyncTaskReturnType) {
			WebServiceResult webServiceResult = asyncTaskReturnType.getResult();
			
			ConfigChangeAwareImageDownloadAsyncTask task = (ConfigChangeAwareImageDownloadAsyncTask)ThreadPool.sharedInstance().get(asyncTaskReturnType.getTaskID());
			
			// The task is no longer registered in the pool, so there is nothing to deregister.
			// Continue with the next download.
			if(task == null) {
				WorkstepDocumentHandler.startWorkstepDownloadInBackground();
				return;
			}

			// The task is deregistered from both the pool and GeneralUtils before restarting, so
			// it does not linger in either.
			if(webServiceResult == null) {
				ThreadPool.sharedInstance().remove(task.mTaskID);
				GeneralUtils.removeAsyncWebServiceTask(task);

				SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult, webserviceresult war null!");
				WorkstepDocumentHandler.startWorkstepDownloadInBackground();
				return;
			}
			
			// Stays null when the task has no download parameters. The error calls below then
			// receive null.
			String taskWorkstepID = null; 
			ImageDownloadParameters downloadParameters = task.mImageDownloadParameters;
			if (downloadParameters != null) {
				taskWorkstepID = downloadParameters.getWorkstepId();
			}
			
			switch (webServiceResult) {
				// authentication error
				case ServerAuthentication_Error:
				{
					AppContext.mCurrentActivity.removeDialog(55);
					DialogHandler.getInstance().mProgressDialog = null;
					
					// re-enqueue a copy of the task that waits for credentials
					ConfigChangeAwareAsyncTask newTask = task.clone();
					newTask.setWaitingForCredentials(true);
					
					// The original is removed before the copy is enqueued, so a remove by ID
					// cannot drop the re-enqueued copy even if the clone shares the ID.
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);
					
					SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleImageAsyncTaskResult, authentication error!", null);					
					
					ThreadPool.sharedInstance().enqueue(newTask);
					
					SdkManager.sharedInstance().onWebServiceResultError(
							webServiceResult,
							WebServiceCall.RetrievePagePNG,
							asyncTaskReturnType.getException(),
							taskWorkstepID);
					
					
					Bundle data = new Bundle();
					// The dialog gets the copy's ID, not the removed task's, so it can resume the
					// task that is waiting for credentials.
					data.putString("asyncTaskId", newTask.mTaskID);
					AppContext.mCurrentActivity.showDialog(68, data);
											
					break;
				}
				// success
				case PagePNGBytes:
				{
					ImageDownloadParameters parameters = task.mImageDownloadParameters;
        			
        			SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult: " + taskWorkstepID + ", page " + parameters.getPagenumber());
        			
        			ThreadPool.sharedInstance().remove(task.mTaskID);
		   			GeneralUtils.removeAsyncWebServiceTask(task);
					
	    			// The UI is refreshed only when the image belongs to the workstep that is
	    			// open. Other worksteps are handled in the else-if branch.
	    			if(WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer() != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer().equals(taskWorkstepID)) {
	    				// Flat index of the shown page across all doc references. It is compared
	    				// with the finished page's flat index below.
	    				int savePageIndex = WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(WorkstepDocumentHandler.mWorkstepDocument.mPageIndex, WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
	    				
    					// only show current page!
	    				if (AppMembers.sDocumentView != null) {
		    				// The finished page is the one on screen, so switch the background to
		    				// the document image.
		    				if (WorkstepDocumentHandler.mWorkstepDocument.mPageIndex == parameters.getPagenumber() && WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber == parameters.getDocRefNumber()) {
		    				
	    						AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Document;
		    					AppMembers.sDocumentView.invalidate();
		    					
		    					// The first image for a document not yet marked uploaded and
		    					// converted sets the flag and forces the task list open.
		    					boolean showSyncList = false;
					    		if (!WorkstepDocumentHandler.mWorkstepDocument.mIsUploadedAndConverted) {
					    			showSyncList = true;
					    			WorkstepDocumentHandler.mWorkstepDocument.mIsUploadedAndConverted = true;
					    		}
		    				
					    		AppContext.mCurrentActivity.removeDialog(55);
					    		DialogHandler.getInstance().mProgressDialog = null;
					    		
					    		if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
						    		NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
					    		}
					    		
					    		if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
									ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
									ThumbnailHandler.sharedInstance().mThumbnailListView.update();
								}
					    		
					    		SIGNificantDataPair<Integer, Integer> result = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
								WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, result.getValue(), result.getKey());
					    		
								boolean isNavigationDrawerOpen = NavigationDrawerHandler.sharedInstance().isNavigationDrawerOpen();
								
								boolean workstepFragmentAvailable = WorkstepDocumentHandler.mWorkstepDocument.isNavigationDrawerTaskTabFragmentAvailable(); 
								// The task list opens when the drawer is already open or this is
								// the first conversion. Otherwise the mode is still set, passing
								// false.
								if (((isNavigationDrawerOpen || showSyncList) && workstepFragmentAvailable)) {
									 NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TaskList);
								} else if (workstepFragmentAvailable) {
									NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TaskList, false);
								}
		    				} else {
	    						// The finished page is not the visible one, so it is only
	    						// persisted. The view is redrawn only if it is an immediate
	    						// neighbour.
	    						WorkstepDocumentHandler.saveWorkstepDocument2File(WorkstepDocumentHandler.mWorkstepDocument, false);
	    						
	    						int lastPage = savePageIndex - 1;
	    						int nextPage = savePageIndex + 1;
	    						// Same flat index scheme as savePageIndex, so the two can be
	    						// compared directly.
	    						int finishingPageIndex = WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(parameters.getPagenumber(), parameters.getDocRefNumber());
	    						
	    						// && binds tighter than ||, so this reads (lastPage valid and
	    						// finished) or (nextPage valid and finished). For example, with
	    						// savePageIndex 4, a finished index of 3 or 5 redraws and 6 does
	    						// not. nextPage must also stay below getPageNumbers().
	    						if ((AppMembers.sDocumentView != null && lastPage >= 0) && lastPage == finishingPageIndex
	    						|| nextPage < WorkstepDocumentHandler.mWorkstepDocument.getPageNumbers() && nextPage == finishingPageIndex) {
		    						
	    							// a neighbouring page has finished, redraw
	    							AppMembers.sDocumentView.invalidate();
		    					}
	    						
					    		if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
						    		NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
	    						}
	    						
	    						if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
	    							ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
	    							ThumbnailHandler.sharedInstance().mThumbnailListView.update();
	    						}
		    				}
		    				
	    				}
	    				
	    				// Progress advances by one for each page image received.
	    				SyncStateManager.sharedInstance().updateProgressByWorkstepId(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), 1, true);
	    				
	    				// mImagesDownloadCompleted makes the completion steps (toast, SDK event,
	    				// sync item removal, editor close) run once per document. Later results
	    				// fall into the else branch.
	    				if (!WorkstepDocumentHandler.mWorkstepDocument.mImagesDownloadCompleted && WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded() == true) {
	    					WorkstepDocumentHandler.mWorkstepDocument.mImagesDownloadCompleted = true;
	    					
	    					SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.hint_downloaded_all_pages), Toast.LENGTH_LONG).show();
	    					
	    					if (WorkstepDocumentHandler.mWorkstepDocument != null) {
	    						if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
		        					NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
		        				}
	    						
	    						if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
	    							ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(WorkstepDocumentHandler.mWorkstepDocument);
	    							ThumbnailHandler.sharedInstance().mThumbnailListView.update();
	    						}
	        				}

	        				SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCompletelyDownloaded(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());

	        				SyncStateManager.sharedInstance().removeItemByWorkstepId(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
	        				    					
	        				WorkstepDocumentHandler.closeAllEditors(EditMode.Autostep, false);
	        				
	    					Action2CallAfterSyncHandler.callActionToCallAfterSync(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), true);
							
	    					// If no further background download starts, the progress dialog is
	    					// dropped here.
	    					if (!WorkstepDocumentHandler.startWorkstepDownloadInBackground()) {
								AppContext.mCurrentActivity.removeDialog(55);
					    		DialogHandler.getInstance().mProgressDialog = null;
							}
	    				} else{
	    					// Either completion was already handled earlier or pages are still
	    					// missing. In the second case the remaining images are requested.
	    					if (WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded() == true) {
	    						Action2CallAfterSyncHandler.callActionToCallAfterSync(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), true);
	    					} else {
	    						WorkstepDocumentHandler.retrieveAllPagePNGs(WorkstepDocumentHandler.mWorkstepDocument);
	    					}
	    				}
	    				
	    				AppContext.getDocumentImage().updateDownloadTextAndIcon();
	    				
	    			} else if (parameters.getWorkstepId() != null) {
						WorkstepDocument workstepDocument = WorkstepDocumentHandler.findWorkstepDocumentById(parameters.getWorkstepId());
	    				if (workstepDocument != null) {
							WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, false);
							
							SyncStateManager.sharedInstance().updateProgressByWorkstepId(workstepDocument.getWorkstepId(), 1, true);
							
		    				// The same once-only completion guard as for the open workstep,
		    				// without the toast or UI updates.
		    				if (!workstepDocument.mImagesDownloadCompleted && workstepDocument.allPageImagesDownloaded() == true) {
		    					workstepDocument.mImagesDownloadCompleted = true;
		    					
		    					SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCompletelyDownloaded(workstepDocument.getWorkstepId());
		        				
		            			SyncStateManager.sharedInstance().removeItemByWorkstepId(workstepDocument.getWorkstepId());
		            			
		    					WorkstepDocumentHandler.startWorkstepDownloadInBackground();
		    				} else {
		    					WorkstepDocumentHandler.retrieveAllPagePNGs(workstepDocument);
		    					
		    					SIGNificantLog.d("Documentimage, handleImageAsyncTaskResult: startWorkstepDownloadInBackground() not called! pageImagesDownloaded = " + workstepDocument.pageImagesDownloaded());
		    				}
		    				
		    				Action2CallAfterSyncHandler.callActionToCallAfterSync(workstepDocument.getWorkstepId(), true);
	    				} else {
							// The workstep is unknown locally, so just continue with the next
							// background download.
							WorkstepDocumentHandler.startWorkstepDownloadInBackground();
						}
	    			}
	    			
					break;
				}
				
				// generic errors
				case NoInternetConnection: 
				case Network_Generic_Error: 
				case OutOfMemoryError:
				case WebService_Generic_Error:
				case WebService_Wrong_Result_Error:
				case WebService_Unknown_Error:
				{
					SdkManager.sharedInstance().onWebServiceResultError(
							webServiceResult,
							WebServiceCall.RetrievePagePNG,
							asyncTaskReturnType.getException(),
							taskWorkstepID);
					
					// Marks the workstep's sync state as error before the task is deregistered.
					SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(taskWorkstepID, SyncState.error);
					
					ThreadPool.sharedInstance().remove(task.mTaskID);
					GeneralUtils.removeAsyncWebServiceTask(task);
					
					SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleImageAsyncTaskResult, any generic error!", null);
					
					WorkstepDocumentHandler.updateInvalidWorkstepDocuments();
					
					// When no further download starts, the sync state list is shown so the error
					// is visible.
					if(!WorkstepDocumentHandler.startWorkstepDownloadInBackground()) {
		    			NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
					}
					
					break;
				}
				
				default: {
					break;
				}
			}
			
			// Runs after every branch, including default, but not after the early returns above.
			DocumentImage.updateGlobalSyncState();
		}
		
	}

	@Override
	public void handleGetLicense_v1Result(AbstractWebServiceResult result)
	{
		LicenseHandler.handleGetLicense_v1Result(result);
	}

	@Override
	public void handleCancelTransactionCode_v1Result(
			WorkstepControllerResult result, String taskId) {
		TransactionCodeHandler.handleCancelTransactionCode_v1Result(result, taskId);
		
	}

	@Override
	public void handleSendTransactionCode_v2Result(
			AbstractWebServiceResult result) {
		TransactionCodeHandler.handleSendTransactionCode_v2Result(result);
		
	}

	@Override
	public void handleLoadBulkloadingXMLAsyncTaskResult(String xmlFileValue) {
		LoadBulkloadXMLHandler.handleLoadBulkloadingXMLAsyncTaskResult(xmlFileValue);		
	}

	@Override
	public void handleGetServerConfigInfoResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleGetServerInformationResult(
			AbstractWebServiceResult result) {
		RemoteSignatureHandler.sharedInstance().handleGetServerInformationResult(result);
	}

	@Override
	public void handleDummyWebServiceConnectionResult(
			AbstractWebServiceResult result, DummyWebServiceConnectionAction action) {
		// Only ImmediateSign and RemoteSignature are handled. Any other action does nothing.
		switch (action) {
		case ImmediateSign:
			SignHandler.handleImmediateSignResult(result);
			break;
			
		case RemoteSignature:
			SignHandler.handleDummyRemoteSignatureSignResult(result);
			break;
		}
		
	}

	@Override
	public void handleRequestInformationForSendTransactionCodeAsyncTaskResult(
			AbstractWebServiceResult result) {
		RemoteSignatureHandler.sharedInstance().handleRequestInformationForSendTransactionCodeAsyncTaskResult(result);
	}

	@Override
	public void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(
			AbstractWebServiceResult result) {
		RemoteSignatureHandler.sharedInstance().handleSendTransactionCodeRemoteSignatureAsyncTaskResult(result);
	}

	@Override
	public void handleSignatureVerifyResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleGetUserInformationResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleAddProfileResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleAddBioUserResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleGetProfileInformationResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleEnrollmentTaskResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleLoadMappingLogoAsyncTaskResult(byte[] logo) {
	}

	@Override
	public void handleGetTokenLengthAsyncTaskResult(
			AbstractWebServiceResult result, int documentId) {
	}

	@Override
	public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult result,
			int retryCount, boolean returnDescription, boolean isTokenValidRequest) {
	}

	@Override
	public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult result,
			int documentId) {
	}

	@Override
	public void handleSetSignTaskResultAsyncTaskResult(
			AbstractWebServiceResult result, int documentId) {
	}

	@Override
	public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult result, int documentId) {
	}

	/**
	 * Re-throws t unchanged, checked or not, without wrapping it (what lombok's @SneakyThrows
	 * does). Callers write "throw rethrow$(t);" so the compiler sees the throw; it never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T
	{
		throw (T) t;
	}
}
