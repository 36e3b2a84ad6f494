package com.evberel.handler;
import android.os.Bundle;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepAgreementEnum;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.Folder;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static holders for the visible workstep and all loaded worksteps, shared by every call below.
 */
public class WorkstepDocumentHandler {
	public static WorkstepDocument mWorkstepDocument;
	public static ArrayList<WorkstepDocument> mWorkstepDocumentList;

	/**
	 * A null workstepId means the visible workstep. Returns without action when no workstep is
	 * found, when its info, policy or possible actions are unset, or when rejecting is not
	 * allowed.
	 */
	static void rejectWorkstep_v1(String workstepId, String rejectReason) {
		// use currently visible workstep
		WorkstepDocument workstepDocument = null;

		if (workstepId == null) {
			workstepDocument = mWorkstepDocument;
			if (workstepDocument == null) {
				return;
			}
		} else {
			workstepDocument = findWorkstepDocumentById(workstepId);

			// sanity check
			if (workstepDocument == null) {
				SIGNificantLog.e("rejectWorkstep: There is no workstep with workstepId: " + workstepId, null);
				return;
			}
		}

		if ((workstepDocument.mWorkstepInfo == null)
				|| (workstepDocument.mWorkstepInfo.mPolicyInfo == null)
				|| (workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions == null)) {
			SIGNificantLog.e("rejectWorkstep: There was a problem rejecting the workstep, because not all workstep related variables are set.", null);
			return;
		}

		// do nothing if RejectWorkstep not allowed
		if ((!workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.RejectWorkstep))) {
			SIGNificantLog.e("rejectWorkstep: Workstep is not allowed to be rejected, maybe it is already finished/rejected.", null);
			return;
		}

		final WorkstepWebserviceRequestData moreInfoHelper = new WorkstepWebserviceRequestData();
		// The request uses the v2 reject call.
		final WebServiceCall webServiceCall = WebServiceCall.RejectWorkstep_v2;
		moreInfoHelper.mWebServiceCall = webServiceCall;
		moreInfoHelper.mRejectReason = rejectReason;

		// online client app: reject on the server
		if (!AppMembers.sIsOffline && workstepDocument.isNotSyncable() && AppContext.isClientApp()) {
			// remove old service call task
			DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

			SIGNificantLog.d("RejectWorkstep_v1, start des backgroundtasks!");

			// start web service async task here
			AppMembers.sOfflineResult = null;

			// The previous task is removed first, so DocumentImage only ever holds one running web
			// service task.
			DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
			DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();

			// Local Copies
			String urlPreString = workstepDocument.mURLpre;
			String username = workstepDocument.mServerUsername;

			// sWebService is shared, so it is reconfigured for this workstep's server and
			// credentials before the task takes it.
			WebService.setAuthInRequestHeaderProperties(urlPreString, username, workstepDocument.mServerPassword, workstepDocument, false);
			AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
			AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
			DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

			// add transaction information to request
			TransactionInformation transactionInformation = new TransactionInformation(workstepDocument);
			DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(transactionInformation.toXMLString());

			DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources
					.getString(R.string.progressDialogRejectWorkstep_v1Message);
			DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources
					.getString(R.string.progressDialogRejectWorkstep_v1Title);

			// add all data to the moreinfo object
			final ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<>();
			workstepWebserviceRequestDataArrayList.add(moreInfoHelper);
			DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;

			// start webservice call
			DocumentImage.mAsyncWebServiceTask.execute(webServiceCall);

		} else { // Handle offline case
			// Reached when offline, for syncable worksteps, and in non-client apps even while
			// online; the reject is then recorded locally.
			offlineReject(moreInfoHelper, workstepDocument);

			return;

		}

	}

	/**
	 * A null document is ignored. Undo is refused with a dialog while the workstep is syncing.
	 */
	public static void undoWorkstep_v1(WorkstepDocument workstepDocument) {

		if (workstepDocument == null) {
			return;
		}

		final SyncState syncstate = SyncStateManager.sharedInstance().getSyncstateOfWorkstepByWorkstepId(workstepDocument.getWorkstepId());

		if (SyncState.syncing == syncstate) {
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NO_UNDO_WORKSTEP_IS_SYNCING);

			return;
		}

		// In the standalone app the last offline PDF is deleted before either branch runs, online
		// or offline.
		if (AppContext.isStandaloneApp()) {
			final File pdfFolder = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(workstepDocument.getWorkstepId());

			final File lastOfflinePdf = new File(pdfFolder, workstepDocument.getLastOfflineFileName() + ".pdf");
			if (lastOfflinePdf.exists()) {
				lastOfflinePdf.delete();
			}
		}

		if (workstepDocument.isOnline()) {

			SIGNificantLog.d("UndoWorkstep_v1, start des backgroundtasks!");

			// create request
			final WorkstepWebserviceRequestData moreInfoHelper = new WorkstepWebserviceRequestData();
			final WebServiceCall webServiceCall = WebServiceCall.UndoLastAction_v2;
			moreInfoHelper.mWebServiceCall = webServiceCall;

			// Transaction information is only attached outside the standalone app.
			if (!AppContext.isStandaloneApp()) {
				moreInfoHelper.generateTransactionInformation(workstepDocument);
			}
			workstepDocument.setWorkstepWebserviceRequestData(moreInfoHelper);

			// save the current screen content of the visible workstep
			if (workstepDocument.getWorkstepId().equals(mWorkstepDocument.getWorkstepId())) {
				// The pair's value is passed before its key, matching the order the save call
				// takes them in.
				final SIGNificantDataPair<Integer, Integer> docAndPageNumber = mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
				updateWorkstepDocumentFromViewAndSave(mWorkstepDocument, docAndPageNumber.getValue(), docAndPageNumber.getKey());
			}

			// start web service async task here
			AppMembers.sOfflineResult = null;

			// delete old backgroundtask if running
			DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

			DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);

			// Local copies for background thread
			DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();
			String urlPreString = workstepDocument.mURLpre;
			String username = workstepDocument.mServerUsername;

			WebService.setAuthInRequestHeaderProperties(urlPreString, username, workstepDocument.mServerPassword, workstepDocument, false);
			AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
			AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
			DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

			// add transaction information to request
			TransactionInformation transactionInformation = new TransactionInformation(workstepDocument);
			DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(transactionInformation.toXMLString());

			DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources
					.getString(R.string.progressDialogUndoWorkstep_v1Message);
			DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources
					.getString(R.string.progressDialogUndoWorkstep_v1Title);

			// add all data to the moreinfo object
			DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = new ArrayList<>();
			DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
					.add(moreInfoHelper);

			// start webservice call
			DocumentImage.mAsyncWebServiceTask.execute(webServiceCall);

		} else { // offline

			// Set before anything else so handleAsyncTaskResult further down receives
			// UndoneLastAction_v1.
			AppMembers.sOfflineResult = WebServiceResult.UndoneLastAction_v1;

			// remove saved file
			workstepDocument.removeFromDisk();

			// delete last file from stack
			workstepDocument.mOfflineFilenames.pop();

			/*
			* try loading the previous version
			* if it loads then it replaces the workstep document
			* if not then the workstep document is reset
			*/

			final WorkstepDocument tempWorkstepDoc = loadWorkstepDocumentfromFile(workstepDocument.getPath4Saving2Disk());

			// No previous version could be loaded, so the workstep is wiped back to its initial
			// state and reloaded.
			if (tempWorkstepDoc == null) {

				// remove  old documents and workstepInformation
				workstepDocument.removeOldOfflineFiles();
				workstepDocument.mOfflineFilenames.clear();
				workstepDocument.mWorkstepInfo = null;
				workstepDocument.mImagesDownloadCompleted = false;
				workstepDocument.mHasAnyImageDocIdLoaded = false;

				// clear also all form data
				workstepDocument.mRects = new ArrayList<>();
				workstepDocument.mPictureRects = new ArrayList<>();
				workstepDocument.mBitmapRefVector = null;
				workstepDocument.mReadingRects = new ArrayList<>();
				workstepDocument.setTextAnnotations(new ArrayList<>());

				workstepDocument.reset(true, true);

				// Only the visible workstep is reloaded and redrawn; another workstep just has its
				// information fetched again.
				if (workstepDocument.getWorkstepId().equals(mWorkstepDocument.getWorkstepId())) {

					if (!AppContext.isStandaloneApp()) {

						// No break targets this label; the block only limits the scope of its
						// locals.
						very_tmp_replacement_code:
						{
							final Bundle preServerDataBundle = CheckString.splitUrlPre(workstepDocument.mURLpre,
									AppContext.mResources.getString(R.string.pref_default_server4_url));
							String urlPrefix = preServerDataBundle.getString("protocol");
							String mostImportantServerData = preServerDataBundle.getString("server");
							// Port stays 0 when missing, empty or not a number; for example "8443"
							// gives 8443 and "abc" gives 0.
							int port = 0;
							{
								final String portStr = preServerDataBundle.getString("port");
								if ((portStr != null) && (!portStr.isEmpty())) {

									try {
										int _portI = Integer.parseInt(portStr);
										port = _portI;
									} catch (Exception e) {
									}
								}
							}
							String urlSuffix = preServerDataBundle.getString("path");

							final ArrayList<String> workstepIDList = new ArrayList<String>();
							workstepIDList.add(workstepDocument.getWorkstepIdOnServer());

							final ArrayList<Folder> folderList = new ArrayList<Folder>();
							folderList.add(workstepDocument.mFolder);

							// Reloads just this one workstep from its own server, since both lists
							// hold a single entry.
							loadWorkstepsFromNewWorkstepList(workstepIDList, folderList, mostImportantServerData, port, urlPrefix, urlSuffix, false);
						}

					}

					loadWorkstepDocumentToScreen(true, false, true);
					SdkEventListenerWrapper.sharedInstance().onWorkstepUndone(mWorkstepDocument.getWorkstepId(), false);
				} else {

					final WorkstepDocument callbackWorkstep = mWorkstepDocument;

					SdkEventListenerWrapper.sharedInstance().onWorkstepUndone(callbackWorkstep.getWorkstepId(), false);
					getWorkstepInformation_v1(workstepDocument);
				}

			} else {
				// set new workstepDocument
				if (tempWorkstepDoc.mWorkstepInfo != null
						&& tempWorkstepDoc.mWorkstepInfo.mPdfForms.getPdfFormsGroups() != null) {
					// Restored form groups need their on-screen values rebuilt. This is skipped
					// when info or groups are null.
					for (PdfFormsGroup pfg : tempWorkstepDoc.mWorkstepInfo.mPdfForms.getPdfFormsGroups()) {
						pfg.initOnScreenValues();
					}
				}
				// The undone workstep must be in mWorkstepDocumentList; indexOf returns -1
				// otherwise and set then throws. The restored document takes the same slot.
				int index = mWorkstepDocumentList.indexOf(workstepDocument);
				mWorkstepDocumentList.set(index, tempWorkstepDoc);
				// Reassigned so the screen refresh below checks the restored document rather than
				// the stale one.
				workstepDocument = tempWorkstepDoc;

				DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, mWorkstepDocument);
			}
		}

		// UI refresh only applies when the undone workstep is the visible one. mWorkstepDocument
		// must be non-null here.
		if (workstepDocument.getWorkstepId().equals(mWorkstepDocument.getWorkstepId())) {
			// An undo invalidates any running or paused auto-stepping.
			if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
				AutoSteppingHandler.autoStepCanceled();
			}

			NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();

			if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
				ThumbnailHandler.sharedInstance().mThumbnailListView.update();
			}
			AppMembers.sDocumentView.unsetAllRects();
		}
	}


	/**
	 * Does nothing without a visible workstep, in the standalone app, or once the agreement was
	 * already processed. Online non-syncable worksteps go to the server; everything else is
	 * completed offline.
	 */
	public static void processWorkstepAgreement(boolean accept, String rejectReason) {
		if (WorkstepDocumentHandler.mWorkstepDocument == null) {
			return;
		}

		// check whether already accepted/declined
		if (AppContext.isStandaloneApp() || workstepAgreementAlreadyProcessed()) {
			return;
		}

		// determine whether to accept OR decline
		WebServiceCall declineCall = WebServiceCall.DeclineWorkstepAgreement_v1;
		// declineCall holds either call; accept switches it to the accept request.
		if (accept) {
			declineCall = WebServiceCall.AcceptWorkstepAgreement_v1;
		}

		// sync mode
		if (!AppMembers.sIsOffline && WorkstepDocumentHandler.mWorkstepDocument.isNotSyncable()) {

			// make sure that no action will be lost by saving current screen content before sending to server.
			final SIGNificantDataPair<Integer, Integer> docAndPageNumber = mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
			// Runs before the old task is removed, so the server sees the latest screen state.
			updateWorkstepDocumentFromViewAndSave(mWorkstepDocument, docAndPageNumber.getValue(), docAndPageNumber.getKey());

			// remove old service call task
			DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

			SIGNificantLog.d("syncWorkstepAgreement, start des backgroundtasks!");

			// start web service async task here
			AppMembers.sOfflineResult = null;

			DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
			DocumentImage.mAsyncWebServiceTask.mWorkstepId = WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer();

			WebService.setAuthInRequestHeaderProperties(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, WorkstepDocumentHandler.mWorkstepDocument.mServerUsername, WorkstepDocumentHandler.mWorkstepDocument.mServerPassword, WorkstepDocumentHandler.mWorkstepDocument, false);
			AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
			AppMembers.sWebService.setURLpre(WorkstepDocumentHandler.mWorkstepDocument.mURLpre);
			DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

			// add transaction information to request
			TransactionInformation transactionInformation = new TransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);
			DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(transactionInformation.toXMLString());

			DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources
					.getString(R.string.progressDialogAgreementTaskMessage);
			DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources
					.getString(R.string.progressDialogAgreementTaskTitle);

			// Fill data
			final WorkstepWebserviceRequestData moreInfoHelper = new WorkstepWebserviceRequestData();
			moreInfoHelper.mWebServiceCall = declineCall;
			moreInfoHelper.mRejectReason = rejectReason;
			// Transaction information goes both into the request data and, as XML, into the task.
			moreInfoHelper.generateTransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);

			// add all data to the moreinfo object
			final ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<>();
			workstepWebserviceRequestDataArrayList.add(moreInfoHelper);
			DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;

			// start webservice call
			DocumentImage.mAsyncWebServiceTask.execute(declineCall);

		} else { // offline mode
			// The offline path needs mWorkstepInfo to be set on the visible workstep.
			WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.offlineCompleteReadAgreement(declineCall, accept, rejectReason);
		}

	}

	/**
	 * Besides answering, this shows a toast when the agreement was already accepted or declined.
	 * mWorkstepDocument and its mWorkstepInfo must be non-null. A missing status or any other
	 * value returns false.
	 */
	public static boolean workstepAgreementAlreadyProcessed() {
		WorkstepAgreementEnum currentAgreement =
				(WorkstepAgreementEnum) WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepStatus
						.get(WorkstepStatusTypes.workstepAgreementAccepted);
		if (currentAgreement != null) {
			if (currentAgreement == WorkstepAgreementEnum.Accepted
					|| currentAgreement == WorkstepAgreementEnum.Declined) {

				String toastMessage = AppContext.mResources
						.getString(R.string.toast_agreement_already_accepted_declined);
				SIGNificantToast
						.makeText(AppContext.mContext, toastMessage, 1)
						.show();

				return true;
			}
		}

		return false;
	}

}
