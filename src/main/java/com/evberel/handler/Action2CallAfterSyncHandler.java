/*
 * Keeps a pending post-sync action in a static Bundle and runs it once a workstep's offline
 * changes are synced. setAction2CallAfterSync stores the PostSyncAction. callActionToCallAfterSync
 * reads it together with a "filename2SaveSend" string from the same Bundle, optionally clears the
 * Bundle, works out from the status map whether the workstep was finished or rejected, and
 * dispatches on the action. callFinishAction runs the client-action steps after a finish or
 * reject: opening a URL, closing the shown document, removing it from the list and deleting its
 * folder. Those steps are guarded by the workstep's mFinishActionsAlreadyCalled flag.
 * callFinishActionOnSyncError reuses callFinishAction with the sync reported as failed.
 */
package com.evberel.handler;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.FinishType;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.CaptureSignature;
import com.evberel.ui.DocumentImage;
import com.evberel.workstepcontroller.ClientAction;
import com.evberel.workstepcontroller.WorkStepInformation;

import java.util.HashMap;

public class Action2CallAfterSyncHandler
{
	// Holds the action (and its parameters) which has to be called on a
	// workstep document after its offline changes have been synced.

	public static Bundle sAction2CallAfterSyncParameters = new Bundle();

	/**
	 * Stores the action under "Action2CallAfterSync", replacing any earlier one; other Bundle
	 * entries such as the file name are kept.
	 */
	public static void setAction2CallAfterSync(PostSyncAction actionToCall)
	{
		SIGNificantLog.d("Action2CallAfterSyncHandler: setAction2CallAfterSync: " + actionToCall);
		sAction2CallAfterSyncParameters.putParcelable("Action2CallAfterSync", actionToCall);
	}

	public static PostSyncAction getAction2CallAfterSync()
	{
		// This class only ever reassigns the Bundle to a new instance, so after clear() or
		// onDestroy() the lookup below returns null rather than this branch being taken.
		if (sAction2CallAfterSyncParameters != null)
		{
			return (PostSyncAction) sAction2CallAfterSyncParameters.getParcelable("Action2CallAfterSync");
		}
		else
		{
			return null;
		}
	}

	/**
	 * Acts only when all of these hold: the blocking call was SyncOfflineWorksteps, the pending
	 * call was FinishWorkstep_v2 or RejectWorkstep_v2, and the workstep that tried to sync is the
	 * one currently open. With the sync reported as failed, callFinishAction opens the URL only if
	 * mCallClientActionOnlyAfterSuccessfulSync is false, and it skips list removal, folder
	 * deletion and closing the activity.
	 */
	public static void callFinishActionOnSyncError(WebServiceCall currentBlockingCall, WebServiceCall currentBlockingResult, WorkstepDocument workstepWhichTriedToSync)
	{
		if (currentBlockingCall == WebServiceCall.SyncOfflineWorksteps)
		{
			if ((currentBlockingResult != null) && (WorkstepDocumentHandler.mWorkstepDocumentList != null))
			{
				// try to set the correct finishtype
				FinishType areWeFinished = null;
				if (currentBlockingResult == WebServiceCall.FinishWorkstep_v2)
				{
					areWeFinished = FinishType.Finish;
				}
				else if (currentBlockingResult == WebServiceCall.RejectWorkstep_v2)
				{
					areWeFinished = FinishType.Reject;
				}

				// The match below compares by reference, so a different instance carrying the same
				// id does not count.
				if (workstepWhichTriedToSync != null)
				{
					// check if current worksteps == workstep which tried to sync
					if (workstepWhichTriedToSync == WorkstepDocumentHandler.mWorkstepDocument)
					{
						if (areWeFinished != null)
						{
							// The id is read before callFinishAction, which may save and detach
							// the open document, so the id passed below stays that of the workstep
							// that tried to sync.
							String workstepId = WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId();

							callFinishAction(false, WorkstepDocumentHandler.mWorkstepDocument, areWeFinished);

							// also close Activity if needed
							if (AppMembers.sFinishAfterIntentProcessed)
							{
								// Closing happens here because callFinishAction never closes the
								// activity when the sync is reported as failed.
								DocumentImage.finishActivity(workstepId, (areWeFinished == FinishType.Finish));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The action and file name are read before the optional clear(), which would empty the Bundle.
	 * An unknown workstep id runs nothing. A null action returns only after the finish state has
	 * been computed.
	 */
	public static void callActionToCallAfterSync(String workstepId, boolean bClearActionParams)
	{
		PostSyncAction whatToDoAfterSync = getAction2CallAfterSync();
		String filename2SaveSend = sAction2CallAfterSyncParameters.getString("filename2SaveSend");

		if (bClearActionParams)
			clear();

		boolean synced = false;

		// get correct workstep
		WorkstepDocument ws = WorkstepDocumentHandler.findWorkstepDocumentById(workstepId);
		if (ws != null)
		{
			// recalculate areWeFinished?
			FinishType areWeFinished = FinishType.Unfinished;
			// A missing map, an empty map or null entries leave the state Unfinished. Finish wins
			// over Reject: workstepFinished=1 with workstepRejected=1 gives Finish.
			if (ws.mWorkstepInfo != null)
			{
				if (ws.mWorkstepInfo.mWorkstepStatus != null && !ws.mWorkstepInfo.mWorkstepStatus.isEmpty())
				{
					// The entries are cast to Integer, so a non-Integer value under either key
					// throws ClassCastException.
					Integer workstepFinished = ((Integer) ws.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepFinished));
					Integer workstepRejected = ((Integer) ws.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepRejected));
					if ((workstepFinished != null) && (workstepFinished != 0))
					{
						areWeFinished = FinishType.Finish;
					}
					else if ((workstepRejected != null) && (workstepRejected != 0))
					{
						areWeFinished = FinishType.Reject;
					}

					// only a finished or rejected workstep counts as synced
					if ((areWeFinished != FinishType.Unfinished) && ws.isNotSyncable())
					{
						// synced is true only for a finished or rejected workstep for which
						// isNotSyncable() returns true; the finish cases pass it as
						// onlineFinishSuccsessful.
						synced = true;
					}
				}
			}

			SIGNificantLog.d("callActionToCallAfterSync: whatToDoAfterSync before switch: " + whatToDoAfterSync);

			// With bClearActionParams false, the Bundle still holds its entries after this early
			// return.
			if (whatToDoAfterSync == null)
			{
				return;
			}

			// now check what to do
			switch (whatToDoAfterSync)
			{
				case CallSDKOnWorkstepUndoneWithOnline:
				{
					if (WorkstepDocumentHandler.mWorkstepDocument != null)
					{
						// Reports the currently open workstep rather than ws, so the event may
						// name a workstep other than workstepId.
						SdkEventListenerWrapper.sharedInstance().onWorkstepUndone(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), true);
					}
					break;
				}
				case CallFinishActionAfterFinish:
				{
					// Both finish cases pass a fixed FinishType and ignore the computed
					// areWeFinished; only synced comes from the status map.
					callFinishAction(synced, ws, FinishType.Finish);
					break;
				}
				case CallFinishActionAfterReject:
				{
					callFinishAction(synced, ws, FinishType.Reject);
					break;
				}
				// These three actions share one path into signature capture.
				case SignSignatureFieldForImmediateSign:
				case SignRemoteSignatureAfterSync:
				case SignBioVerificationSignatureField:
				{
					// go to signature capturing
					SignHandler.captureSignature(true);
					break;
				}
				case SetAsTemplate:
				{
					AppContext.mCurrentActivity.showDialog(72);
					break;
				}
				case ShowWorkstepListDialog:
				{
					NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.WorkstepList);
					break;
				}
				case ShowWorkstepSyncStateDialog:
				{
					NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
					break;
				}
				case SendDocumentLink:
				{
					WorkstepDocumentHandler.sendWorkstepLink();
					break;
				}
				case SendBroadcast2CaptureSignatureBioVerificationOk:
				{
					SIGNificantLog.d("callActionToCallAfterSync: call SendBroadcast2CaptureSignatureBioVerificationOk");
					// verification result ok, no signature data id
					DocumentImage.sendBroadcast2CaptureSignature(CaptureSignature.BIO_VERIFICATION_OK, -1);

					break;
				}
				case SendIssueReport:
				{
					IssueReportHandler.sendIssueReportIntent(WorkstepDocumentHandler.mWorkstepDocument);
					break;
				}
				case GetDocumentContent_v1:
				{
					// filename2SaveSend is null if nothing was stored under that key, and it is
					// passed on as it is.
					WorkstepDocumentHandler.getDocumentContent_v1(filename2SaveSend, EvberelBoolean.True);
					break;
				}
				case GetDocumentContent_v1_4Send:
				{
					WorkstepDocumentHandler.getDocumentContent_v1_4Send(DocumentContentNeeded4.Save4Send, filename2SaveSend);
					break;
				}
				case GetDocumentContent_v1_4OpenWith:
				{
					WorkstepDocumentHandler.getDocumentContent_v1_4Send(DocumentContentNeeded4.Save4OpenWith, filename2SaveSend);
					break;
				}
				case GetDocumentContent_v1_4ViewIn:
				{
					WorkstepDocumentHandler.getDocumentContent_v1_4Send(DocumentContentNeeded4.Save4ViewIn, filename2SaveSend);
					break;
				}
				case CallAutostepNext:
				{
					// Steps forward only while the open workstep is still the synced one;
					// otherwise the step is dropped.
					if ((WorkstepDocumentHandler.mWorkstepDocument != null) && (WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId().equals(workstepId)))
					{
						AutoSteppingHandler.autoStepNext();
					}
					break;
				}
				default:
				{
					break;
				}
			}
		}
		else
		{
			SIGNificantLog.d("callActionToCallAfterSync: workstep document not found (id: " + workstepId + ")");
		}
	}

	/**
	 * Returns at once unless areWeFinished is Finish or Reject and ws is not null.
	 */
	public static void callFinishAction(boolean onlineFinishSuccsessful, WorkstepDocument ws, FinishType areWeFinished)
	{
		//do nothing, if we do not want to finish or reject anyway
		if ((areWeFinished != FinishType.Finish) && (areWeFinished != FinishType.Reject))
		{
			return;
		}

		if (ws == null)
		{
			SIGNificantLog.d("DocumentImage, callFinishAction: workstep is null");
			return;
		}

		String currentWorkstepId = ws.getWorkstepId();
		// The flag is copied before the block below may set it. On the first successful call the
		// copy is false, the flag becomes true and the folder is still deleted. A second call sees
		// true and neither opens the URL nor deletes the folder.
		boolean finishActionsAlreadyCalled = ws.mFinishActionsAlreadyCalled;

		SIGNificantLog.d("DocumentImage, callFinishAction: onlineFinishSuccsessful=" + onlineFinishSuccsessful);

		if (ws.getClientAction() != null)
		{
			// URL and Document only in case of sync success or if
			// CallClientActionOnlyAfterSuccessfulSync is false:
			if (((onlineFinishSuccsessful == true) || (ws.getClientAction().mCallClientActionOnlyAfterSuccessfulSync == false)) && (ws.mFinishActionsAlreadyCalled == false))
			{
				// Set before the URL is opened, so a repeated call for the same workstep does not
				// open it again.
				ws.mFinishActionsAlreadyCalled = true;
				// call this URL, if we got one
				if ((ws.getClientAction().mURL2Open != null) && (ws.getClientAction().mURL2Open.equalsIgnoreCase("") == false))
				{
					Intent viewUriService = new Intent(Intent.ACTION_VIEW, Uri.parse(ws.getClientAction().mURL2Open));
					AppContext.mCurrentActivity.startActivity(Intent.createChooser(viewUriService, AppContext.mResources.getString(R.string.chooserDialogOpenClientAction)));
				}
			}

			// close the current document, if needed, and cleanup
			// everything:
			if (ws.getClientAction().mCloseApp && (ws == WorkstepDocumentHandler.mWorkstepDocument))
			{
				SIGNificantLog.i("Significant", "DocumentImage, callFinishAction, closing document");

				// Saves the page currently shown in the view back into the workstep before
				// detaching it, mapping the view position to a document reference and page number.
				int currentViewPos = AppMembers.sDocumentView.getCurrentItem();

				SIGNificantDataPair<Integer, Integer> currentDocRefAndPage = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(currentViewPos);
				WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, currentDocRefAndPage.getValue(), currentDocRefAndPage.getKey());
				WorkstepDocumentHandler.detachDocumentFromView(true, -1);
			}

			// remove this workstep document only in case of sync
			// success:
			if ((onlineFinishSuccsessful == true) && (ws.getClientAction().mRemoveDocumentFromRecentDocumentList))
			{
				// Removal requires a successful sync in addition to the client action's
				// mRemoveDocumentFromRecentDocumentList.
				WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(ws);
			}
		}

		// remove this workstepfolder only in case of sync success:
		if ((onlineFinishSuccsessful == true) & (finishActionsAlreadyCalled == false))
		{
			// This runs even when ws has no client action.
			FolderHandler.deleteFolderAfterFinish(ws.mFolder);
		}

		// close possible open Activity, depending on the fact, if
		// we started/opened it or not:
		boolean activityHasToBeClosed = onlineFinishSuccsessful && (AppMembers.sFinishAfterIntentProcessed || ((ws.getClientAction() != null) && (ws.getClientAction().mCloseApp && AppContext.mResources.getBoolean(R.bool.pref_default_close_app_closes_app))));

		// Closing needs a successful sync plus either sFinishAfterIntentProcessed, or mCloseApp
		// together with a true close-app resource. For example, success with
		// sFinishAfterIntentProcessed false, mCloseApp true and the resource false keeps the
		// activity open.
		if (activityHasToBeClosed)
		{
			DocumentImage.finishActivity(currentWorkstepId, (areWeFinished == FinishType.Finish));
		}
	}

	/**
	 * Empties the shared Bundle, dropping both the action and the file name.
	 */
	public static void clear()
	{
		SIGNificantLog.d("Action2CallAfterSyncHandler: sAction2CallAfterSyncParameters: clear()");

		sAction2CallAfterSyncParameters.clear();
	}

	/**
	 * Swaps in a new empty Bundle instead of clearing the old one, so a reference obtained earlier
	 * through the public field keeps its contents.
	 */
	public static void onDestroy()
	{
		SIGNificantLog.d("Action2CallAfterSyncHandler: setAction2CallAfterSync: onDestroy");
		sAction2CallAfterSyncParameters = new Bundle();
	}
}
