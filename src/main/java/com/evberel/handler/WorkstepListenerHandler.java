package com.evberel.handler;

import android.net.Uri;
import android.os.Bundle;

import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SyncState;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.WorkstepListListener;
import com.evberel.helper.listeners.WorkstepSyncStateListListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.workstepcontroller.SyncStateManager;

/**
 * Forwards user actions from the workstep and sync-state lists to the handlers that do the work.
 */
public class WorkstepListenerHandler implements WorkstepSyncStateListListener, WorkstepListListener
{
    ////////////////////////////////////WORKFLOWS///////////////////////////////////////////////

    /**
     * Called when the user selects synchronization to a workstep
     *
     * @param item         The workstep that should be synchronized.
     * @param pPostSyncAction What to do after sync and perhaps document view activation finished.
     */
    @Override
    public void onSyncWorkstepSelected(final WorkstepDocument item, PostSyncAction pPostSyncAction)
    {
        // The post-sync action is stored before the sync is started, so it is already set when the
        // sync completes.
        Action2CallAfterSyncHandler.setAction2CallAfterSync(pPostSyncAction);
        WorkstepDocumentHandler.syncWorkstepDocument(item, true, true);
    }

    /**
     * Called when the user selects a workstep that should be deleted
     *
     * @param item The workstep that should be removed.
     */
    public static void tryRemoveWorkstep(WorkstepSyncState item)
    {
        if (item == null)
        {
            SIGNificantLog.d("ich wollte workstep sync entry " + item + " löschen, aber der ist null!");
        }

        // Nothing is removed here. The entry is only handed to the dialog under
        // "processingWorkstepDocument".
        Bundle args = new Bundle();
        args.putParcelable("processingWorkstepDocument", item);
        AppContext.mCurrentActivity.showDialog(108, args);
    }

    /**
     * Removes the given sync entry and updates the global sync state.
     *
     * @param item The workstep that should be removed.
     */
    public static void removeWorkstepSelected(WorkstepSyncState item)
    {
        if (item != null)
        {
            SIGNificantLog.d("ich remove workstep sync entry: " + item);
            SyncStateManager.sharedInstance().removeItem(item);
            // The global sync state is refreshed after removal so it no longer reflects the
            // removed entry.
            DocumentImage.updateGlobalSyncState();
        }
        else
        {
            SIGNificantLog.d("ich wollte workstep sync entry " + item + " löschen, aber der ist null!");
        }
    }

    //////////////////////////////////////WORKSTEPS//////////////////////////////////////////////

    /**
     * Called when the user selects that the download of a workstep has failed and he wants to download it again.
     *
     * @param item         The workstep that failed to download.
     * @param askBeforeReloading Passed on when the workstep is loaded again from its link.
     */
    @Override
    public void onReloadWorkstepSelected(WorkstepSyncState item, boolean askBeforeReloading)
    {
        // item is dereferenced at once, so it must not be null.
        WorkstepDocument doc = item.getWorkstepDocument();
        if (doc != null)
        {
            //reload the item associated with the syncstate
            SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(doc.getWorkstepId(), SyncState.downloading);

            // Loading runs in stages: workstep info, then document IDs, then page images. Only the
            // first missing stage is requested per call.
            if (doc.getWorkstepInfo() == null)
                WorkstepDocumentHandler.getWorkstepInformation_v1(doc);
            else if (!doc.hasAllDocIdsLoaded())
            {
                //load Dpi from preferences
                WorkstepDocumentHandler.setDpiFromPrefs(doc);
                // The DPI from preferences has to be set first, because the view parameters are
                // initialized from the default DPI.
                doc.initializeViewParameters(doc.getDefaultDocumentDPI(), 0);
                WorkstepDocumentHandler.getWorkstepDocumentImages_v1(doc);
            }
            else if (!doc.allPageImagesDownloaded())
            {
                WorkstepDocumentHandler.retrieveAllPagePNGs(doc);
            }
        }
        else
        {
            //reload link
            SyncStateManager.sharedInstance().removeItem(item);
            // Without a document, the sync entry has already been dropped and the workstep is
            // loaded again from its link with askBeforeReloading passed along.
            Uri workStepLink = item.getWorkstepUri();
            SdkManager.sharedInstance().loadWorkstepDocumentFromUri(workStepLink, askBeforeReloading);
        }
        // Runs after both branches so the overall state matches the changed entry.
        DocumentImage.updateGlobalSyncState();
    }

    /**
     * Called when the user selects a workstep that should be deleted
     *
     * @param item The workstep that should be removed.
     */
    @Override
    public void onRemoveWorkstepSelected(WorkstepSyncState item)
    {
        tryRemoveWorkstep(item);
    }

    /**
     * This overload takes a document rather than a sync entry and delegates to
     * WorkstepDocumentHandler.
     */
    @Override
    public void onRemoveWorkstepSelected(WorkstepDocument pWorkstepDocument)
    {
        WorkstepDocumentHandler.tryRemoveWorkstep(pWorkstepDocument);
    }
}
