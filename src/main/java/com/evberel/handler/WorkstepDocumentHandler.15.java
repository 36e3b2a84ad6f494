package com.evberel.handler;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.Folder;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static state and operations for the workstep document on screen: undo, offline finish and
 * reject, sending the document link, and ordering pages for image retrieval.
 */
public class WorkstepDocumentHandler {

	public static ArrayList<WorkstepDocument> mWorkstepDocumentList;

	/**
	 * The workstep currently shown. The offline undo path replaces it, and the same object in
	 * mWorkstepDocumentList, with the state reloaded from disk.
	 */
	public static WorkstepDocument mWorkstepDocument;

	/**
	 * Undoes the last action on the current workstep. Online worksteps run UndoLastAction_v2 as a
	 * background task. Offline worksteps drop the newest saved state and reload the previous one,
	 * or reset from the server when no earlier state exists.
	 */
	public static void undoWorkstep_v1()
	{
		if(mWorkstepDocument == null)
		{
			return;
		}
		SyncState currSyncstate = SyncStateManager.sharedInstance().getSyncstateOfWorkstepByWorkstepId(mWorkstepDocument.getWorkstepId());

		// Undo is refused while the workstep is syncing, so the saved state being sent is left
		// untouched.
		if (SyncState.syncing == currSyncstate){
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NO_UNDO_WORKSTEP_IS_SYNCING);
			return;
		}

		// In the standalone app, the PDF belonging to the newest offline file name is deleted
		// before either undo path runs.
		if(AppContext.isStandaloneApp())
		{
			File standalonePdfDir = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(mWorkstepDocument.getWorkstepId());
			File pdfFile = new File(standalonePdfDir, mWorkstepDocument.getLastOfflineFileName() + ".pdf");
			if (pdfFile.exists()) {
				pdfFile.delete();
			}
		}
		
		if(mWorkstepDocument.isOnline())
		{
			/************************************************
			 * if Workstep is online: UndoLastAction_v2
			 ************************************************/
			SIGNificantLog.d("UndoWorkstep_v1, start des backgroundtasks!");
			WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData(); 
			workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.UndoLastAction_v2;
			if(!AppContext.isStandaloneApp()) {
				workstepWebserviceRequestData.generateTransactionInformation(mWorkstepDocument);
			}
			mWorkstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);
			
			// updateWorkstepDocumentFromView
			SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
			// The view state is saved first, so the undo request acts on what the user currently
			// sees.
			updateWorkstepDocumentFromViewAndSave(mWorkstepDocument, docRefAndPageNumber.getValue(), docRefAndPageNumber.getKey());
			
			/******************************
			 * start Undo-Backgroundtask
			 */
			AppMembers.sOfflineResult = null;
			// Any earlier task is detached before the field is reused, so only one web service
			// task stays bound to the handler.
			DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
			DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);

			DocumentImage.mAsyncWebServiceTask.mWorkstepId = mWorkstepDocument.getWorkstepIdOnServer();

			WebService.setAuthInRequestHeaderProperties(mWorkstepDocument.mURLpre,
					mWorkstepDocument.mServerUsername, mWorkstepDocument.mServerPassword, mWorkstepDocument, false);
			
			AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
			
			AppMembers.sWebService.setURLpre(mWorkstepDocument.mURLpre);
			
			DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
			DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(
					new TransactionInformation(mWorkstepDocument).toXMLString());

			DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.
					getString(R.string.progressDialogUndoWorkstep_v1Message);
			DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.
					getString(R.string.progressDialogUndoWorkstep_v1Title);

			// add WebserviceRequestData object to arrayList in ASyncTask
			DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
			DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.add(workstepWebserviceRequestData);
			
			DocumentImage.mAsyncWebServiceTask.execute(workstepWebserviceRequestData.mWebServiceCall);
			/********************** end Undo-Backgroundtask *********/
		}
		else {
			/************************************************
			 * if Workstep is offline: UndoneLastAction_v1
			 ************************************************/
			AppMembers.sOfflineResult = WebServiceResult.UndoneLastAction_v1;

			mWorkstepDocument.removeFromDisk();
			// The pop follows removeFromDisk, so the load below reads the path built from the
			// remaining, older file names.
			mWorkstepDocument.mOfflineFilenames.pop();
			WorkstepDocument tempWorkstepDocument = loadWorkstepDocumentfromFile(mWorkstepDocument.getPath4Saving2Disk());
			
			// Null means no earlier saved state could be loaded. Every local change is dropped and
			// the workstep is fetched again.
			if (tempWorkstepDocument == null) {
		    	/***************************************************************************
		    	 * reset from the server
		    	 ************************************************/
				mWorkstepDocument.removeOldOfflineFiles();
				mWorkstepDocument.mOfflineFilenames.clear();

				mWorkstepDocument.mWorkstepInfo = null;
				mWorkstepDocument.mImagesDownloadCompleted = false;
				mWorkstepDocument.mHasAnyImageDocIdLoaded = false;
				
				mWorkstepDocument.mRects = new ArrayList<>();
				mWorkstepDocument.mPictureRects = new ArrayList<>();
				mWorkstepDocument.mBitmapRefVector = null;
				
				mWorkstepDocument.mReadingRects = new ArrayList<ReadingTaskRectangle>();
				mWorkstepDocument.setTextAnnotations(new ArrayList<>());
				
				mWorkstepDocument.reset(true, true);
				
				if(!AppContext.isStandaloneApp()) {
					Bundle urlSplitted = CheckString.splitUrlPre(mWorkstepDocument.mURLpre, 
                            AppContext.mResources.getString(R.string.pref_default_server4_url));
					String protocol = urlSplitted.getString("protocol");
					String server = urlSplitted.getString("server");
					String port = urlSplitted.getString("port");
					// If the port string is missing or not numeric, the parse fails silently and
					// iPort stays 0.
					int iPort = 0;
					try {
						iPort = Integer.parseInt(port);
					}
					catch (Exception ex) {
						
					}
					String path = urlSplitted.getString("path");
			    	
					ArrayList<String> workstepIds = new ArrayList<String>();
					workstepIds.add(mWorkstepDocument.getWorkstepIdOnServer());
					ArrayList<Folder> workstepFolders = new ArrayList<Folder>();
					workstepFolders.add(mWorkstepDocument.mFolder);
					// loadWorkstepsFromNewWorkstepList
					loadWorkstepsFromNewWorkstepList(workstepIds, workstepFolders, server, iPort, protocol, path, false);
				}
				
				loadWorkstepDocumentToScreen(true, false, true);
				
				SdkEventListenerWrapper.sharedInstance().onWorkstepUndone(mWorkstepDocument.getWorkstepId(), false);
			}
			else {
				/***************************************************************************
				 * reload from the disk
				 ************************************************/
				if (tempWorkstepDocument.mWorkstepInfo != null &&
						tempWorkstepDocument.mWorkstepInfo.mPdfForms.getPdfFormsGroups() != null) {
					for(PdfFormsGroup formsGroup : tempWorkstepDocument.mWorkstepInfo.mPdfForms.getPdfFormsGroups())
					{
						formsGroup.initOnScreenValues();
					}
				}
				
				// replace in list
				int idx = mWorkstepDocumentList.indexOf(mWorkstepDocument);
				mWorkstepDocumentList.set(idx, tempWorkstepDocument);
				mWorkstepDocument = tempWorkstepDocument;
				
				DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, mWorkstepDocument);
			}
		}
		
		// Any undo invalidates the current auto-stepping position, so running or paused
		// auto-stepping is cancelled.
		if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
			AutoSteppingHandler.autoStepCanceled();
		}
		
		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
		if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
			ThumbnailHandler.sharedInstance().mThumbnailListView.update();
		}
	
		AppMembers.sDocumentView.unsetAllRects();
	}
	
	/**
	 * Completes the workstep locally and reports FinishedWorkstep_v1 as if the server had
	 * answered. mWorkstepInfo must not be null.
	 */
	static void offlineFinish(	WorkstepWebserviceRequestData workstepWebserviceRequestData, WorkstepDocument workstepDocument)
	{
		// updateWorkstepDocumentFromView
		SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = workstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
		updateWorkstepDocumentFromViewAndSave(workstepDocument, docRefAndPageNumber.getValue(), docRefAndPageNumber.getKey());
	
		workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.FinishWorkstep_v2;
		if(!AppContext.isStandaloneApp()) {
			workstepWebserviceRequestData.generateTransactionInformation(workstepDocument);
		}
		workstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);
		
		workstepDocument.mWorkstepInfo.offlineFinish();
		
		AppMembers.sDocumentView.setAllReadingRectsRectsIsEnableState(false);
		workstepDocument.removeAdhocSignRects();
		workstepDocument.removeAdhocPictureRects();
		
		// The PDF name is read before the save and again after it. When the save adds a new
		// offline file name, the previous state's PDF is copied to the new name. If the name is
		// unchanged, the copy targets the same file.
		File standalonePdfDir = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(workstepDocument.getWorkstepId());
		File tempPDFFile = new File(standalonePdfDir, workstepDocument.getLastOfflineFileName() + ".pdf");
		
		saveWorkstepDocument2File(workstepDocument, true);
		
		if(AppContext.isStandaloneApp())
		{
			File pdfFile = new File(standalonePdfDir, workstepDocument.getLastOfflineFileName() + ".pdf");
			try {
				// A failed copy is only logged. The finish result is still reported.
				FileHandler.copy(tempPDFFile, pdfFile, false);
			} catch (Exception e) {
				SIGNificantLog.d("offlineFinish: Could not copy PDF file!");
				e.printStackTrace();
			}
		}
		
		AppMembers.sOfflineResult = WebServiceResult.FinishedWorkstep_v1;
		DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, workstepDocument);
	}
	

	/**
	 * Rejects the workstep locally with the reason from the request data and reports
	 * RejectedWorkstep_v1. The steps and the PDF copy follow offlineFinish.
	 */
	public static void offlineReject(WorkstepWebserviceRequestData workstepWebserviceRequestData, WorkstepDocument workstepDocument)
	{	
		String rejectReason = workstepWebserviceRequestData.mRejectReason;
		
		// updateWorkstepDocumentFromView
		SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = workstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
		updateWorkstepDocumentFromViewAndSave(workstepDocument, docRefAndPageNumber.getValue(), docRefAndPageNumber.getKey());
		
		workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.RejectWorkstep_v2;
		if(!AppContext.isStandaloneApp()) {
			workstepWebserviceRequestData.generateTransactionInformation(workstepDocument);
		}
		workstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);
		
		workstepDocument.mWorkstepInfo.offlineReject(rejectReason);
		
		AppMembers.sDocumentView.setAllReadingRectsRectsIsEnableState(false);
		workstepDocument.removeAdhocSignRects();
		workstepDocument.removeAdhocPictureRects();

		File standalonePdfDir = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(workstepDocument.getWorkstepId());
		File tempPDFFile = new File(standalonePdfDir, workstepDocument.getLastOfflineFileName() + ".pdf");

		saveWorkstepDocument2File(workstepDocument, true);
		if(AppContext.isStandaloneApp())
		{
			File pdfFile = new File(standalonePdfDir, workstepDocument.getLastOfflineFileName() + ".pdf");
			try {
				FileHandler.copy(tempPDFFile, pdfFile, false);
			} catch (IOException e) {
				SIGNificantLog.d("offlineReject: Could not copy PDF file!");
				e.printStackTrace();
			}
		}
		
		AppMembers.sOfflineResult = WebServiceResult.RejectedWorkstep_v1;
		DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, workstepDocument);
	}

	/**
	 * Opens a chooser with a mail intent holding the document links and name. Does nothing in the
	 * standalone app or when no workstep is loaded.
	 */
	public static void sendWorkstepLinkToIntent() {

		if(AppContext.isStandaloneApp()) {
			return;
		}
		
		if( mWorkstepDocument == null ) return;
		
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle mail.
		emailIntent.setType("message/rfc822");
		
		String workstepName = mWorkstepDocument.mWorkstepName;
		
		String linkText1 = "";
		String linkText2 = "";
		
		
		
		String emailText = generateDocumentLinks(mWorkstepDocument);
		
		if (emailText != null) {
			// Links are separated by '°'. Only the first two parts are used, so "a°b°c" yields "a"
			// and "b". A null text leaves both links empty.
			String[] split = emailText.split("°");
			if (split != null && split.length > 0) {
				linkText1 = split[0];
				if (split.length > 1) {
					linkText2 = split[1];
				}
			}
		}
		String htmlLinkText = "<!DOCTYPE html><html><body><p>\n"+linkText1+"</p><p>\n"+linkText2+"</p><p>\n"+AppContext.mCurrentActivity.getString(R.string.documentName)+": "+workstepName+"</p>\n</body></html>";
		
		// The one-argument fromHtml is deprecated from Android N onward, so the flagged variant is
		// used there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(htmlLinkText, Html.FROM_HTML_MODE_LEGACY));
	    } else {
	    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(htmlLinkText));
	    }
		AppContext.mCurrentActivity.startActivity(Intent.createChooser(emailIntent, AppContext.mCurrentActivity.getText(R.string.opt_send_documentlink_title)+":"));
	}
	
	public static void sendDocumentLink() {

		sendWorkstepLinkToIntent();
	}
	
	/**
	 * Orders pages for image retrieval. The start page comes first, then signature pages, form
	 * field pages and reading task pages, then all other pages. Pairs hold (docRef, pageIndex)
	 * with a zero-based page index, so startY is the doc ref and startX the page. The passed
	 * allPages list is modified.
	 */
	public static ArrayList<SIGNificantDataPair<Integer, Integer>> findPageOrder4Retrieve(ArrayList<SIGNificantDataPair<Integer, Integer>> allPages, int startX, int startY, boolean useLoaded, WorkstepDocument workstepDocument) {
		
		ArrayList<SIGNificantDataPair<Integer, Integer>> removeFromAll = new ArrayList<SIGNificantDataPair<Integer, Integer>>();
		ArrayList<SIGNificantDataPair<Integer, Integer>> addToPriority = new ArrayList<SIGNificantDataPair<Integer, Integer>>();
		ArrayList<SIGNificantDataPair<Integer, Integer>> pageListReturn = new ArrayList<SIGNificantDataPair<Integer, Integer>>();
		
		// With useLoaded, pages whose image already has a valid doc id and needs no forced reload
		// are skipped. Otherwise, pages cached to disk, pages without a valid doc id and pages
		// already queued are skipped.
		if (useLoaded) {
			// search for all pages, with image downloaded
			for (SIGNificantDataPair<Integer, Integer> tmpDocRefAndPageNumber : allPages) {
				int docIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(tmpDocRefAndPageNumber.getValue(), tmpDocRefAndPageNumber.getKey());
				if (workstepDocument.mBitmapRefVector.get(docIndex).hasValidDocId() && !workstepDocument.mBitmapRefVector.get(docIndex).isForceReload()) {
					SIGNificantDataPair<Integer, Integer> tmpDocAndPageNumber = workstepDocument.getDocRefAndPageNumberForDocumentIndex(docIndex);
					removeFromAll.add(tmpDocAndPageNumber);
				}
			}
		}
		else {
			for (SIGNificantDataPair<Integer, Integer> tmpDocAndPageNumber : allPages) {
				int docIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(tmpDocAndPageNumber.getValue(), tmpDocAndPageNumber.getKey());
				if (workstepDocument.mBitmapRefVector.get(docIndex).isCached2Disk()) {
					SIGNificantDataPair<Integer, Integer> docAndPageNumber = workstepDocument.getDocRefAndPageNumberForDocumentIndex(docIndex);
					removeFromAll.add(docAndPageNumber);
				}
				else if (!workstepDocument.mBitmapRefVector.get(docIndex).hasValidDocId()) {
					SIGNificantDataPair<Integer, Integer> docAndPageNumber = workstepDocument.getDocRefAndPageNumberForDocumentIndex(docIndex);
					removeFromAll.add(docAndPageNumber);
				}
				else if (ThreadPool.sharedInstance().taskExists(docIndex + "_" + workstepDocument.getWorkstepId())){
					SIGNificantDataPair<Integer, Integer> docAndPageNumber = workstepDocument.getDocRefAndPageNumberForDocumentIndex(docIndex);
					removeFromAll.add(docAndPageNumber);
				}
			}
		}
		// removeAll and the contains checks below depend on pair equality, not identity, because
		// the pairs are rebuilt from the document index.
		if (!removeFromAll.isEmpty()) {
			allPages.removeAll(removeFromAll);
		}
		
		if (allPages.size() > 0) {
			SIGNificantDataPair<Integer, Integer> position = new SIGNificantDataPair<Integer, Integer>(startY, startX);
			if (allPages.contains(position)) {
				pageListReturn.add(allPages.remove(allPages.indexOf(position)));
			}
			
			for (Sig sig : workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures) {
				// Signature pages are one-based, so page 1 maps to index 0. Each page is removed
				// from allPages when it is moved, so it appears only once in the result.
				SIGNificantDataPair<Integer, Integer> signaturePage = new SIGNificantDataPair<Integer, Integer>(sig.getDocRefNumber(), sig.mPage - 1);
				if (allPages.contains(signaturePage)) {
					addToPriority.add(allPages.remove(allPages.indexOf(signaturePage)));
				}
			}
			
			if (workstepDocument.mWorkstepInfo != null && workstepDocument.mWorkstepInfo.mPdfForms != null 
					&& workstepDocument.mWorkstepInfo.mPdfForms.getPdfFormsGroups() != null) {
				for(PdfFormsGroup formsGroup : workstepDocument.mWorkstepInfo.mPdfForms.getPdfFormsGroups())
				{
					List<PdfFormField> pdfFormFields = formsGroup.getFormFields();
					for (PdfFormField pdfFormField : pdfFormFields) {
						// Form field page indexes are used as they are, with no one-based
						// adjustment.
						SIGNificantDataPair<Integer, Integer> formPage = new SIGNificantDataPair<Integer, Integer>(pdfFormField.getDocRefNumber(), pdfFormField.getPositionPageIndex());
						if (allPages.contains(formPage)) {
							addToPriority.add(allPages.remove(allPages.indexOf(formPage)));
						}
					}
				}
			}
			
			for (ReadingTaskRectangle readingRectangle : workstepDocument.mReadingRects) {
				// Reading task pages are one-based, like signature pages.
				SIGNificantDataPair<Integer, Integer> readingPage = new SIGNificantDataPair<Integer, Integer>(readingRectangle.getDocRefNumber(), readingRectangle.getPage() - 1);
				if (allPages.contains(readingPage)) {
					addToPriority.add(allPages.remove(allPages.indexOf(readingPage)));
				}
			}
			
			if (addToPriority.size() > 0) {
				pageListReturn.addAll(addToPriority);
			}
			if (allPages.size() > 0) {
				pageListReturn.addAll(allPages);
			}
		}
		
		return pageListReturn;
	}
	
}
