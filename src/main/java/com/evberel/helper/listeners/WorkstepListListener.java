/*
 * Callbacks for a workstep list: removing a workstep, or syncing one along with the action to take
 * after syncing.
 */
package com.evberel.helper.listeners;

import com.evberel.enums.PostSyncAction;
import com.evberel.signature.WorkstepDocument;

public interface WorkstepListListener
{
	public void onRemoveWorkstepSelected(WorkstepDocument workstep);

	public void onSyncWorkstepSelected(WorkstepDocument workstep, PostSyncAction postSyncAction);
}
