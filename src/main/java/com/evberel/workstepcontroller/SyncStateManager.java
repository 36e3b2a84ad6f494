/*
 * Keeps one shared list of WorkstepSyncState entries that track each workstep's sync progress, and
 * mirrors every change into a drawer adapter, an action-bar sync button and a progress circle that
 * callers register through the setters. addItem creates or reuses entries keyed by workstep id.
 * The remove and update methods find an entry by sync-state id or workstep id, change it, and call
 * notifyDataSetChanged when an adapter is set. updateGlobalSyncState rebuilds the unsynced entries
 * from a document list, publishes a map from workstep id to state to the SDK event listener, and
 * then picks the button icon and the action-bar view. Each use of a UI reference is guarded by a
 * null check, and only the two progress update methods lock on the instance.
 */
package com.evberel.workstepcontroller;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.evberel.enums.SyncState;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.adapters.NavigationDrawerSyncStateAdapter;

import java.util.ArrayList;

public class SyncStateManager {
    /**
     * Created lazily by sharedInstance, so every caller shares this one object together with its
     * list and its registered views.
     */
    private static SyncStateManager mSharedInstance = null;

    private SyncStateManager() {

    }

    /**
     * Returns the single instance and creates it on the first call.
     */
    public static SyncStateManager sharedInstance() {
        if (mSharedInstance == null) {
            mSharedInstance = new SyncStateManager();
        }
        return mSharedInstance;
    }

    /**
     * Backs every lookup below and keeps insertion order; updateGlobalSyncState keeps the entries
     * that are not unsynced in their relative order and then appends the unsynced ones again.
     */
    private ArrayList<WorkstepSyncState> mWorkstepSyncStateListe = new ArrayList<>();
    private NavigationDrawerSyncStateAdapter mListAdapter = null;
    private ImageButton mSyncStateButton = null;
    private ProgressBar mSyncStateActivityCircle = null;
    private ActionBar mActionBar = null;

    /**
     * Returns this same list object, so changes made through it reach the adapter only at the next
     * method here that notifies it.
     */
    public ArrayList<WorkstepSyncState> getWorkstepSyncStateListe() {
        return mWorkstepSyncStateListe;
    }

    public void setWorkstepSyncStateListe(ArrayList<WorkstepSyncState> workstepSyncStateListe) {
        mWorkstepSyncStateListe = workstepSyncStateListe;
    }

    public void setListAdapter(NavigationDrawerSyncStateAdapter listAdapter) {
        mListAdapter = listAdapter;
    }

    public void setSyncStateButton(ImageButton syncStateButton) {
        mSyncStateButton = syncStateButton;
    }

    /**
     * Takes an Android View visibility constant and does nothing until a button has been
     * registered.
     */
    public void setSyncStateButtonVisibility(int visibility) {
        if (mSyncStateButton != null) {
            mSyncStateButton.setVisibility(visibility);
        }
    }

    public void setSyncStateActivityCircle(ProgressBar syncStateActivityCircle) {
        mSyncStateActivityCircle = syncStateActivityCircle;
    }

    public void setSupportActionBar(ActionBar actionBar) {
        mActionBar = actionBar;
    }

    /* ========================================================================================== */
    /* =========================== List Manipulation ============================================ */
    /* ========================================================================================== */

    public WorkstepSyncState addItem(WorkstepSyncStateType whatIsBeeingSynced, WorkstepDocument document, Uri uri, SyncState syncState) {
        // The workstep id is logged only when a document exists, because reading it needs a
        // non-null document.
        SIGNificantLog.d((document == null) ?
                ("SyncStateManager addItem: type " + whatIsBeeingSynced + ", " + uri + ", syncState " + syncState) :
                ("SyncStateManager addItem: type " + whatIsBeeingSynced + ", " + document.getWorkstepId() + ", " + uri + ", syncState " + syncState));

        WorkstepSyncState wss = null;

        // Only a non-null document is matched against existing entries, by workstep id, so a null
        // document always appends a new entry. Example: two calls with documents whose id is "A"
        // update one entry instead of making two. A document whose id is null matches nothing.
        if (document != null) {
            for (WorkstepSyncState item : mWorkstepSyncStateListe) {
                if (item.getWorkstepDocument() != null && item.getWorkstepDocument().getWorkstepId() != null &&
                        item.getWorkstepDocument().getWorkstepId().equals(document.getWorkstepId())) {
                    wss = item;
                    break;
                }
            }
        }

        // A reused entry keeps the type it was created with; whatIsBeeingSynced only affects new
        // entries.
        if (wss == null) {
            wss = new WorkstepSyncState(whatIsBeeingSynced);
            mWorkstepSyncStateListe.add(wss);
        }

        // Both branches set the same two fields and differ only in the order.
        if (document != null) {
            wss.setWorkstepUri(uri);
            wss.setWorkstepDocument(document);
        }
        else {
            wss.setWorkstepDocument(document);
            wss.setWorkstepUri(uri);
        }

        wss.setSyncState(syncState);

        // For loadingImages the progress comes from the document, for example 3 of 10 page images
        // downloaded gives progress 3 and max 10. This branch reads the document, so loadingImages
        // needs a non-null document.
        if (syncState == SyncState.loadingImages) {
            wss.setProgress(document.pageImagesDownloaded());
            wss.setProgressMax(document.getPageNumbers());
        }
        else {
            // für indeterminate prog bars
            wss.setProgress(0);
            wss.setProgressMax(100);
        }

        // Refresh the drawer so it shows the changed entry.
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }

        return wss;
    }

    /**
     * Removes by object equality and does nothing if the entry is absent, but the adapter is still
     * notified.
     */
    public void removeItem(WorkstepSyncState item) {
        mWorkstepSyncStateListe.remove(item);
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * An index outside 0..size-1 throws IndexOutOfBoundsException before the adapter is notified.
     */
    public void removeItem(int index) {
        mWorkstepSyncStateListe.remove(index);
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the removed entry, or null when the id is null or nothing matches. The adapter is
     * notified even when nothing was removed, but not when the id is null.
     */
    public WorkstepSyncState removeItemBySyncStateId(String syncStateId) {
        if (syncStateId == null) {
            return null;
        }

        SIGNificantLog.d("SyncStateManager removeItemBySyncStateId: " + syncStateId);

        WorkstepSyncState foundItem = null;
        for (WorkstepSyncState item : mWorkstepSyncStateListe) {
            if (item.getSyncStateId().equals(syncStateId)) {
                foundItem = item;
                break;
            }
        }

        if (foundItem != null) {
            mWorkstepSyncStateListe.remove(foundItem);
        }

        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
        return foundItem;
    }

    /**
     * Removes the first entry whose document has this workstep id; entries without a document or
     * without an id are never matched.
     */
    public WorkstepSyncState removeItemByWorkstepId(String workstepId) {
        if (workstepId == null) {
            return null;
        }

        SIGNificantLog.d("SyncStateManager removeItemByWorkstepId: " + workstepId);

        WorkstepSyncState foundItem = null;
        for (WorkstepSyncState item : mWorkstepSyncStateListe) {
            if(item.getWorkstepDocument() != null && item.getWorkstepDocument().getWorkstepId() != null &&
                    workstepId.equals(item.getWorkstepDocument().getWorkstepId())) {
                foundItem = item;
                break;
            }
        }

        if (foundItem != null) {
            mWorkstepSyncStateListe.remove(foundItem);
        }

        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
        return foundItem;
    }

    /* ========================================================================================== */
    /* ====================== Synstate and Progress update methods ============================== */
    /* =============== None of the following methods should add a syncState ===================== */
    /* =============================== Add Methods are above ==================================== */
    /* ========================================================================================== */

    public WorkstepSyncState updateSyncStateBySyncStateId(String syncStateId, SyncState syncState) {
        // Changes only the first matching entry and returns it, or null. The adapter is notified
        // only when both the list and the id are non-null.
        SIGNificantLog.d("SyncStateManager updateSyncStateBySyncStateId: " + syncStateId + ", state " + syncState);
        WorkstepSyncState wss = null;

        if (mWorkstepSyncStateListe != null && syncStateId != null) {
            for (WorkstepSyncState item : mWorkstepSyncStateListe) {
                if (item.getSyncStateId() != null && item.getSyncStateId().equals(syncStateId)) {
                    wss = item;
                    item.setSyncState(syncState);
                    break;
                }
            }

            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }
        }

        return wss;
    }

    /**
     * Works like the sync-state-id variant but matches on the document's workstep id, so entries
     * without a document are skipped.
     */
    public WorkstepSyncState updateSyncStateByWorkstepId(String workstepId, SyncState syncState) {
        SIGNificantLog.d("SyncStateManager updateSyncStateByWorkstepId: " + workstepId + ", state " + syncState);
        WorkstepSyncState wss = null;

        if (mWorkstepSyncStateListe != null && workstepId != null) {
            for (WorkstepSyncState item : mWorkstepSyncStateListe) {
                if (item.getWorkstepDocument() != null && item.getWorkstepDocument().getWorkstepId() != null &&
                        item.getWorkstepDocument().getWorkstepId().equals(workstepId)) {
                    wss = item;
                    item.setSyncState(syncState);
                    break;
                }
            }

            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }
        }

        return wss;
    }

    /**
     * Passes absoluteMaxValue 0, which leaves the entry's current maximum unchanged.
     */
    public WorkstepSyncState updateProgressByWorkstepId(String workstepId, int progress, boolean isRelative) {
        return updateProgressByWorkstepId(workstepId, progress, isRelative, 0);
    }

    /**
     * Example: for an entry at progress 4, a call with progress 2 and isRelative true gives 6, and
     * with isRelative false gives 2. An absoluteMaxValue of 12 sets the max to 12 first. The lock
     * makes the read-add-write of relative updates atomic among callers of the locked methods.
     */
    public WorkstepSyncState updateProgressByWorkstepId(String workstepId, int progress, boolean isRelative, int absoluteMaxValue) {
        SIGNificantLog.d("SyncStateManager updateProgressByWorkstepId: " + workstepId + ", progress " + progress + ", addProgress " + isRelative);
        synchronized (this) {
            WorkstepSyncState wss = null;

            if (mWorkstepSyncStateListe != null && workstepId != null) {
                for (WorkstepSyncState item : mWorkstepSyncStateListe) {
                    if (item.getWorkstepDocument() != null && item.getWorkstepDocument().getWorkstepId() != null &&
                            item.getWorkstepDocument().getWorkstepId().equals(workstepId)) {
                        wss = item;
                        if (absoluteMaxValue > 0) {
                            item.setProgressMax(absoluteMaxValue);
                        }

                        if (isRelative) {
                            SIGNificantLog.d("SyncStateManager updateProgressByWorkstepId: " + workstepId + ", progress " + (item.getProgress() + progress));
                            item.setProgress(item.getProgress() + progress);
                        }
                        else {
                            SIGNificantLog.d("SyncStateManager updateProgressByWorkstepId: " + workstepId + ", progress " + progress);
                            item.setProgress(progress);
                        }

                        break;
                    }
                }

                if (mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                }
            }

            return wss;
        }
    }

    /**
     * Sets an absolute progress and leaves the maximum as it is.
     */
    public WorkstepSyncState updateProgressBySyncStateId(String syncStateId, int progress) {
        SIGNificantLog.d("SyncStateManager updateProgressBySyncStateId: " + syncStateId + ", progress " + progress);
        synchronized (this) {
            WorkstepSyncState wss = null;

            if (mWorkstepSyncStateListe != null && syncStateId != null) {
                for (WorkstepSyncState item : mWorkstepSyncStateListe) {
                    if (item.getSyncStateId() != null && item.getSyncStateId().equals(syncStateId)) {
                        wss = item;
                        item.setProgress(progress);
                        break;
                    }
                }

                if (mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                }
            }

            return wss;
        }
    }

    /**
     * A null syncStateId matches nothing because equals(null) is false, so null is returned. A
     * null document skips both the search and the adapter refresh.
     */
    public WorkstepSyncState updateWorkstepDocumentBySyncStateId(WorkstepDocument workstepDocument, String syncStateId) {
        WorkstepSyncState wss = null;

        if (mWorkstepSyncStateListe != null && workstepDocument != null) {
            for (WorkstepSyncState item : mWorkstepSyncStateListe) {
                if (item.getSyncStateId() != null && item.getSyncStateId().equals(syncStateId)) {
                    wss = item;
                    item.setWorkstepDocument(workstepDocument);
                    break;
                }
            }

            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }
        }

        return wss;
    }

    /* ========================================================================================== */
    /* ========================== General List Methods ========================================== */
    /* ========================================================================================== */

    public boolean isEmpty() {
        // A null list and an empty list both count as empty.
        return (mWorkstepSyncStateListe == null || mWorkstepSyncStateListe.isEmpty());
    }

    /**
     * Counts only entries in the unsynced state. Example: the states unsynced, syncing and
     * unsynced give 2, and error entries are not counted.
     */
    public int getSyncableCount() {
        int count = 0;
        if (!isEmpty()) {
            for (WorkstepSyncState item : mWorkstepSyncStateListe) {
                if (item.getSyncState() == SyncState.unsynced) {
                    count += 1;
                }
            }
        }
        return count;
    }

    /**
     * Returns null both when nothing matches and when the id is null, so callers cannot tell those
     * cases from the result alone.
     */
    public SyncState getSyncstateOfWorkstepByWorkstepId(String workstepId) {
        SIGNificantLog.d("SyncStateManager getSyncstateOfWorkstepByWorkstepId: " + workstepId);
        if (mWorkstepSyncStateListe != null && workstepId != null) {
            for (WorkstepSyncState item : mWorkstepSyncStateListe) {
                if (item.getWorkstepDocument() != null && item.getWorkstepDocument().getWorkstepId() != null &&
                        item.getWorkstepDocument().getWorkstepId().equals(workstepId)) {

                    return item.getSyncState();
                }
            }
        }

        return null;
    }

    /* ========================================================================================== */
    /* ==================================== Logic like methods ================================== */
    /* ========================================================================================== */

    public void updateGlobalSyncState(ArrayList<WorkstepDocument> workstepDocuments) {
        // alle behalten die nicht unsynced sind
        ArrayList<WorkstepSyncState> keepList = new ArrayList<WorkstepSyncState>();
        // Dropping every unsynced entry first lets documents that are no longer unsynced lose
        // their stale entries.
        for (WorkstepSyncState item : mWorkstepSyncStateListe) {
            if(item.getSyncState() != SyncState.unsynced) {
                keepList.add(item);
            }
        }

        SIGNificantLog.d("updateGlobalSyncState: List will be cleared");
        // alles raushauen
        mWorkstepSyncStateListe.clear();
        // und gekeepte sachen wieder reintun
        mWorkstepSyncStateListe.addAll(keepList);
        // Notifies once after the purge; each addItem below notifies again.
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
        // Set only when this call adds an unsynced entry, and it selects the unsynced icon.
        boolean hasUnsynced = false;

        // unsynced documents get a new item unless their first matching item is syncing
        if (workstepDocuments != null) {
            for (WorkstepDocument doc : workstepDocuments) {
                if (doc != null && doc.isUnSynced()) {
                    boolean needsToBeAdded = true;

                    for (WorkstepSyncState item : mWorkstepSyncStateListe) {
                        // The lookup compares document references, but addItem matches by workstep
                        // id. Example: a kept error entry for document D lets D pass this check,
                        // and addItem then reuses that entry and sets it to unsynced.
                        if (item.getWorkstepDocument() == doc) {
                            if (item.getSyncState() == SyncState.syncing) {
                                needsToBeAdded = false;
                            }
                            break;
                        }
                    }
                    if (needsToBeAdded) {
                        addItem(WorkstepSyncStateType.WorkstepDocument, doc, null, SyncState.unsynced);
                        hasUnsynced = true;
                    }
                }
            }
        }

        // Keys are workstep ids, so when two entries share an id the later entry's state wins.
        // Entries without a document are left out.
        Bundle returnBundle = new Bundle();
        for (WorkstepSyncState item : mWorkstepSyncStateListe) {
            if (item.getWorkstepDocument() != null) {
                returnBundle.putParcelable(item.getWorkstepDocument().getWorkstepId(), item.getSyncState());
            }
        }
        SdkEventListenerWrapper.sharedInstance().onSyncStateChange(returnBundle);

        boolean hasError = false;
        boolean hasDownloadingOrSyncingAnimatedItems = false;
        // A downloading, syncing or loadingImages entry calls for the animated circle; an error is
        // recorded only for entries in none of those states.
        for (WorkstepSyncState item : mWorkstepSyncStateListe) {
            if ((item.getSyncState() == SyncState.downloading) || (item.getSyncState() == SyncState.syncing)
                    || (item.getSyncState() == SyncState.loadingImages)) {
                hasDownloadingOrSyncingAnimatedItems = true;
                // sonst nach error checken
            }
            else if (item.getSyncState() == SyncState.error) {
                hasError = true;
            }
        }

        // Error takes precedence over unsynced, and unsynced over ok. Example: one error entry
        // plus a newly added unsynced one shows the error icon.
        int resourceId = (hasError ? R.drawable.btn_sync_state_error : (hasUnsynced ? R.drawable.btn_sync_state_unsynced : R.drawable.btn_sync_state_ok));
        if (mSyncStateButton != null) {
            mSyncStateButton.setImageResource(resourceId);
        }

        // The circle is set only when it is not already the custom view. If no circle is
        // registered the view stays unchanged, and the sync button is shown only when no entry is
        // animated.
        if (hasDownloadingOrSyncingAnimatedItems && mActionBar != null) {
            if (mActionBar.getCustomView() != mSyncStateActivityCircle && mSyncStateActivityCircle != null) {
                SIGNificantLog.d("generateSyncStateList: setting custom action bar view to activity circle!");
                mActionBar.setCustomView(mSyncStateActivityCircle);
            }
        }
        else {
            if (mActionBar != null && mSyncStateButton != null) {
                SIGNificantLog.d("generateSyncStateList: setting custom action bar view to sync icon!");
                mActionBar.setCustomView(mSyncStateButton);
            }
        }
    }
}
