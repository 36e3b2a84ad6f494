package com.evberel.handler;
import android.os.Bundle;
import com.evberel.enums.BaseResult;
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
import com.evberel.signature.FolderList;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareCreateWorkstepAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Handles the progress and the results of configuration-change-aware background tasks,
 * including error, password and success outcomes of create-workstep tasks.
 */
public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener {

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
                    ConfigChangeAwareAsyncTask deleteProblem2 = GeneralUtils.removeAsyncWebServiceTask(task);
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
                    ConfigChangeAwareAsyncTask deleteProblem = task.clone();
                    deleteProblem.setWaitingForCredentials(true);

                    ThreadPool.sharedInstance().remove(task.mTaskID);
                    ConfigChangeAwareAsyncTask t = GeneralUtils.removeAsyncWebServiceTask(task);

                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleCreateWorkstepAsyncTaskResult, authentication error!", null);

                    ThreadPool.sharedInstance().enqueue(deleteProblem);

                    SdkManager.sharedInstance().onWebServiceResultError(
                            webServiceResult, WebServiceCall.CreateAdhocWorkstep_v2, result.getException(), workstepId);

                    Bundle dialogBundle6 = new Bundle();
                    dialogBundle6.putString("asyncTaskId", deleteProblem.mTaskID);
                    AppContext.mCurrentActivity.showDialog(68, dialogBundle6);

                    if (WorkstepDocumentHandler.mWorkstepDocument == null) {
                        AppContext.getDocumentImage().refreshDocumentTitle();
                    }
                    break;
                case IsPasswordRequired_v2_Result:
                    ThreadPool.sharedInstance().remove(task.mTaskID);
                    final ConfigChangeAwareCreateWorkstepAsyncTask nt = task.clone();
                    ConfigChangeAwareAsyncTask deleteProblem4 = GeneralUtils.removeAsyncWebServiceTask(task);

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
                    ConfigChangeAwareAsyncTask deleteProblem3 = GeneralUtils.removeAsyncWebServiceTask(task);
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
                    ConfigChangeAwareAsyncTask deleteProblem5 = GeneralUtils.removeAsyncWebServiceTask(task);
                    break;
            }

            // Runs for every result code that reached the switch. For the generic-error group this
            // is the second refresh.
            DocumentImage.updateGlobalSyncState();
        }
    }
}
