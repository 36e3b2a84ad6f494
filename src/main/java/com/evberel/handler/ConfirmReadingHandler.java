/*
 * Confirms a reading task, meaning the reading rectangle currently focused in the document view,
 * either locally or through an asynchronous web service call. It also reacts when reading
 * rectangles gain or lose focus. onContextItemSelected builds the request from the view's current
 * rectangle and routes it. Offline or syncable documents go through text annotation and then
 * offlineConfirmRead, which saves the document, records the confirmation, refreshes rectangle
 * states and thumbnails, and feeds a result to the shared async task handler. Other documents go
 * to onlineConfirmRead, which replaces the shared web service task and executes it. State is
 * shared through static fields of AppMembers, AppContext, DocumentImage and
 * WorkstepDocumentHandler.
 */
package com.evberel.handler;

import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.EditMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.ConfirmReadingTaskFocusListener;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.TouchImageViewPager;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.util.ArrayList;

public class ConfirmReadingHandler implements ConfirmReadingTaskFocusListener {

    /**
     * Created lazily by sharedInstance; onDestroy sets it back to null so the next sharedInstance
     * call builds a new handler.
     */
    private static ConfirmReadingHandler sConfirmReadingHandler;

    public static ConfirmReadingHandler sharedInstance() {
        if (sConfirmReadingHandler == null) {
            sConfirmReadingHandler = new ConfirmReadingHandler();
        }
        return sConfirmReadingHandler;
    }

    private ConfirmReadingHandler() {
        // prevent direct instantiation of this class
    }

    /**
     * Completes a confirm-read without the server. The document is first updated from the view and
     * saved, then the confirmation is recorded and the file is saved again. The result is handed
     * to the async handler only after that, and the SDK listener is notified last.
     */
    public static void offlineConfirmRead(WorkstepWebserviceRequestData data, WorkstepDocument doc) {
        if (AppContext.isStandaloneApp() == true) {
            return;
        }
        // The view pager's current item is a document index; it is mapped to a pair whose value is
        // passed before its key in the following call.
        SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = doc.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
        WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(doc, docRefAndPageNumber.getValue(), docRefAndPageNumber.getKey());

        data.mWebServiceCall = WebServiceCall.ConfirmReading_v2;
        if (!AppContext.isStandaloneApp()) {
            data.generateTransactionInformation(doc);
        }
        doc.setWorkstepWebserviceRequestData(data);
        // Recording the confirmation before the rectangle states are re-derived lets the refreshed
        // states include this task.
        doc.mWorkstepInfo.offlineCompleteConfirmRead(data.mConfirmReadingRect);

        offlineMapTaskState2ConfirmReadingRectangles();

        AppContext.getDocumentImage().supportInvalidateOptionsMenu();

        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
            ThumbnailHandler.sharedInstance().mThumbnailListView.update();
        }

        WorkstepDocumentHandler.saveWorkstepDocument2File(doc, true);

        // This stores a result for the shared handler to process as if the call had returned
        // ConfirmReadingResult_v1; onlineConfirmRead sets this field back to null before starting
        // a real call.
        AppMembers.sOfflineResult = WebServiceResult.ConfirmReadingResult_v1;
        DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, doc);

        // inform dependent app
        if (!AppContext.isStandaloneApp()) {
            // The task is found by the id of the confirmed rectangle, so rectangle ids and task
            // ids must match.
            Task task = doc.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(data.mConfirmReadingRect.mId);
            SdkEventListenerWrapper.sharedInstance().didFinishTask(task);
        }
    }

    /**
     * Its result reaches DocumentImage.sConfigChangeAwareAsyncTaskHandler, the same handler the
     * offline path feeds directly. Any previous task in the shared field is removed first, so only
     * one confirm-read task is held at a time.
     */
    private static void onlineConfirmRead(WorkstepWebserviceRequestData data, WorkstepDocument workstepDocument) {
        // cancel any running asyncwebservicetask
        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

        SIGNificantLog.d("ConfirmReading_v2, start des backgroundtasks!");
        AppMembers.sOfflineResult = null;
        DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
        DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();
        // The auth header data is prepared first and then copied into the shared web service
        // together with the custom query params, before the URL prefix is set.
        WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
        AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
        AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);

        DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
        DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(workstepDocument).toXMLString());
        DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogConfirmReadingMessage);
        DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogConfirmReadingTitle);
        // The request list always holds exactly this one entry.
        ArrayList<WorkstepWebserviceRequestData> webServiceDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
        webServiceDataArrayList.add(data);
        DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = webServiceDataArrayList;

        DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.ConfirmReading_v2);
    }

    /**
     * Entry point from the context menu for confirming the current reading rectangle.
     */
    public static void onContextItemSelected(WorkstepDocument workstepDocument) {
        if (AppContext.isStandaloneApp() == true) {
            return;
        }

        // The view's mEmptyReadingRect placeholder is compared by identity, so only a real focused
        // rectangle is confirmed.
        if (AppMembers.sDocumentView == null || AppMembers.sDocumentView.mAktReadingRect == null || AppMembers.sDocumentView.mAktReadingRect == AppMembers.sDocumentView.mEmptyReadingRect) {
            // do not try to confirm an empty readingtaskrectangle !
            return;
        }
        WorkstepWebserviceRequestData confirmReadingData = new WorkstepWebserviceRequestData();

        // alle Felder des webServiceDatas mit den Daten des aktuellen readingRects fuellen
        confirmReadingData.mWebServiceCall = WebServiceCall.ConfirmReading_v2;
        confirmReadingData.mConfirmReadingRect = AppMembers.sDocumentView.mAktReadingRect;
        if (!AppContext.isStandaloneApp()) {
            confirmReadingData.generateTransactionInformation(workstepDocument);
        }
        confirmReadingData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

        // Offline mode or a syncable document takes the local path, which also stores the text
        // annotations; otherwise the server call is started and runs on after this method returns.
        if (AppMembers.sIsOffline == true || workstepDocument.isSyncable() == true) {
            TextAnnotateHandler.offlineTextAnnotate(confirmReadingData, workstepDocument);
            offlineConfirmRead(confirmReadingData, workstepDocument);
        } else {
            onlineConfirmRead(confirmReadingData, workstepDocument);
        }

        // The current reading task is unset with AutoStepNext in both paths, without waiting for
        // the online result.
        AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.AutoStepNext);
        NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
    }

    /**
     * Shows the page of a clicked task, closes open editors and focuses the task's reading
     * rectangle. It returns (doc ref, 1-based page). The page is passed 0-based to setPageBitmap,
     * so page 3 loads index 2. In the standalone app it returns the fixed pair (1, -1) and changes
     * nothing.
     */
    public static SIGNificantDataPair<Integer, Integer> taskClicked(Task tmpTask) {
        if (AppContext.isStandaloneApp() == true) {
            return new SIGNificantDataPair<Integer, Integer>(1, -1);
        } else {
            int pageNumber = tmpTask.getCorrespondingPage();
            AppContext.getDocumentImage().setPageBitmap(pageNumber - 1, tmpTask.getDocRefNumber(), ZoomMode.FullPage);
            WorkstepDocumentHandler.closeAllEditors(EditMode.Autostep, true);

            // set the reading rect
            AppMembers.sDocumentView.switchToReadingRectWithId(tmpTask.mID);

            return new SIGNificantDataPair<Integer, Integer>(tmpTask.getDocRefNumber(), pageNumber);
        }

    }

    /**
     * Re-derives each reading rectangle's state from the current document's task list. If that
     * throws for any reason, for example a null along the field chain, all rectangles are enabled
     * when the view exists, and the failure is logged.
     */
    public static void offlineMapTaskState2ConfirmReadingRectangles() {
        try {
            AppMembers.sDocumentView.setAllReadingRectsTaskCorrespondingState(
                    WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks, true);
        } catch (Exception e) {
            if (AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.setAllReadingRectsRectsIsEnableState(true);
            }
            else {
                SIGNificantLog.i("offlineMapTaskState2ConfirmReadingRectangles - documentView is null");
            }
            SIGNificantLog.e("offlineMapTaskState2ConfirmReadingRectangles failed", e);
        }
    }

    @Override
    public void onConfirmReadingTaskGotFocus(ReadingTaskRectangle newReadingTask) {
        if (newReadingTask != null) {
            SIGNificantLog.d("Reading Rect: " + newReadingTask.mId + " got focus.");
        }
    }

    @Override
    public void onConfirmReadingTaskLostFocus(ReadingTaskRectangle previousReadingTask, ConfirmReadingNextAction confirmReadAction) {
        if (previousReadingTask != null) {
            SIGNificantLog.d("Reading Rect: " + previousReadingTask.mId + " lost focus.");
            // AutoStepNext moves to the next step and AutoStepCancel ends auto-stepping; any other
            // action leaves auto-stepping as it is.
            switch (confirmReadAction) {
                case AutoStepNext:
                    AutoSteppingHandler.autoStepNext();
                    break;
                case AutoStepCancel:
                    AutoSteppingHandler.autoStepCanceled();
                    break;
                default:
                    ;
            }
        }
    }

    /**
     * Drops the singleton, so a later sharedInstance call creates a fresh handler.
     */
    public static void onDestroy() {
        sConfirmReadingHandler = null;
    }

}
