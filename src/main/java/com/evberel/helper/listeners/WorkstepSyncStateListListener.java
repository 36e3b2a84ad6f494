/*
 * Callbacks for the sync state list: removing or reloading an entry by its sync state, optionally
 * asking before reloading, or syncing a workstep along with a post-sync action.
 */
package com.evberel.helper.listeners;

import com.evberel.enums.PostSyncAction;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.WorkstepSyncState;

public interface WorkstepSyncStateListListener
{
	public void onRemoveWorkstepSelected(WorkstepSyncState workstepSyncState);

	public void onSyncWorkstepSelected(WorkstepDocument workstep, PostSyncAction postSyncAction);

	public void onReloadWorkstepSelected(WorkstepSyncState workstepSyncState, boolean askBeforeReloading);
}
