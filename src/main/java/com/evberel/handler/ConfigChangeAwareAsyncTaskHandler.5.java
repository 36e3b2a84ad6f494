package com.evberel.handler;
import android.os.Bundle;
import com.evberel.enums.BaseResult;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Calculate;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetDocIdAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.jdom2.Element;

public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener
{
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

                    // cases are WebServiceResult ordinals
                    switch (webServiceResult.ordinal())
                    {
                        case 72:
                        case 48:
                        case 47:
                        case 49:
                        case 59:
                        case 54:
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
                        case 3:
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
                                                                            842,
                                                                            1191,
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
                                                    // count, the position is moved using the new page
                                                    // count as the document index.
                                                    // reloadWorkstepDocument then forces a reload of the
                                                    // screen further down.
                                                    if (currentDocIndex >= werkstepDocument.mWorkstepInfo.mNumberOfPages)
                                                    {
                                                        SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = werkstepDocument.getDocRefAndPageNumberForDocumentIndex(werkstepDocument.mWorkstepInfo.mNumberOfPages);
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
                        case 61:
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;

                            // The task is cloned before it is removed from the pool and the async
                            // task list, so the copy keeps its data. The copy is re-enqueued to
                            // wait for credentials, and its id reaches the dialog through the
                            // "asyncTaskId" bundle entry.
                            ConfigChangeAwareAsyncTask tasknotAuth = (ConfigChangeAwareAsyncTask) task.clone();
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

}
