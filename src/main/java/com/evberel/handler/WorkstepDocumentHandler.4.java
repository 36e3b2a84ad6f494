package com.evberel.handler;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import com.evberel.crypto.EncryptedSerialization;
import com.evberel.enums.EditMode;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareSyncAsyncTask;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;
import exceptions.PdfFileTooLargeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import org.jdom2.JDOMException;

public class WorkstepDocumentHandler {

	public static WorkstepDocument mWorkstepDocument;
	public static ArrayList<WorkstepDocument> mWorkstepDocumentList;

	public static ArrayList<PDFDocument> sCurEnvelopeDocumentsToUpload;

	public static HashMap<String, PDFDocument> sDocumentsToUpload = new HashMap<String, PDFDocument>();

	/**
	 * Loads the recently opened Workstep documents listed in the link map.
	 * 
	 * @return ArrayList containing the loaded documents sorted with the
	 *         defined workstep comparator, or null if there is no link map.
	 */
	public static ArrayList<WorkstepDocument> createWorkstepDocumentListFromLinkMap() {
		// This stays null when no link map exists, which callers can tell apart from an empty
		// list.
		ArrayList<WorkstepDocument> workstepDocumentList = null;

		HashMap<String, String> workstepsMap = loadRecentWorkstepDocumentLinkMapfromFile();

		if (workstepsMap != null) {
			workstepDocumentList = new ArrayList<WorkstepDocument>(workstepsMap.size());

			for (String workstepId : workstepsMap.keySet()) {
				String filePath = workstepsMap.get(workstepId);
				WorkstepDocument workstepDocument = loadWorkstepDocumentfromFile(filePath);
				// Files that cannot be loaded are skipped without notice.
				if (workstepDocument != null)
					workstepDocumentList.add(workstepDocument);			
			}

			Collections.sort(workstepDocumentList, getDefinedWorkstepComparator());
		}

		return workstepDocumentList;
	}
		
	public static boolean syncWorkstepDocument(WorkstepDocument workstepDocument, boolean showProgressDialogDuringSync, boolean showErrorDialog) {

		if(AppContext.isStandaloneApp()){
			// A standalone app has no server, so nothing is ever synced.
			return false; // break if we are running standalone!
		}
		
		SIGNificantLog.d("DocumentImage, syncWorkstepDocument, "+workstepDocument.getWorkstepId());

		// abort if a sync or upload task for this workstep is already running
		if (ThreadPool.sharedInstance().taskExists("SyncTask_" + workstepDocument.getWorkstepId())) {
			SIGNificantLog.d("DocumentImage, syncWorkstepDocument, a sync task for this document already exists!");
			return false;
		} else if (ThreadPool.sharedInstance().taskExistsWithPrefix("UploadTask_" + workstepDocument.getWorkstepId())){
			SIGNificantLog.d("DocumentImage, syncWorkstepDocument, a upload task for this document already exists!");
			return false;
		}

		// A workstep without a server id is first created on the server by uploading its PDF, so
		// nothing else is synced until it has an id. The return is true even when that upload
		// failed and only an error dialog was shown.
		if (createWorkstepDocument(workstepDocument, showProgressDialogDuringSync, showErrorDialog))
			return false;

		// Drop workstep credentials if they are obsolete
		checkIfWorkstepCredentialsAreValid(workstepDocument);
		
        // remove invalid Textannotations from workstepdocument prior syncing
        Iterator<TextAnnotation> annotationsIterator = workstepDocument.getTextAnnotations().iterator();
        // Removing through the iterator avoids a ConcurrentModificationException. Null entries are
        // kept.
        while (annotationsIterator.hasNext()){
            TextAnnotation annotation = annotationsIterator.next();
            if (annotation != null &&
                    !annotation.mValid){
                annotationsIterator.remove();
            }
        }

        // syncing textannotations, when there are some to sync.
		if (workstepDocument.getTextAnnotations() != null && !workstepDocument.getTextAnnotations().isEmpty()) {
			WorkstepWebserviceRequestData wwrd = new WorkstepWebserviceRequestData();
			wwrd.mTextAnnotations = workstepDocument.getTextAnnotations();
			if(!AppContext.isStandaloneApp()){
                wwrd.generateTransactionInformation(workstepDocument);
            }
			TextAnnotateHandler.offlineTextAnnotate(wwrd, workstepDocument);

			// update thumbnails
			if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
				ThumbnailHandler.sharedInstance().mThumbnailListView.update();

			// Only the open document gets its result pushed to the UI handler. Other documents
			// only refresh the global sync state.
			if (workstepDocument == mWorkstepDocument) {
				AppMembers.sOfflineResult = WebServiceResult.TypewriterAnnotations_v1Added;
				DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(
						AppMembers.sOfflineResult, mWorkstepDocument);

			} else {
				DocumentImage.updateGlobalSyncState();
			}
		}
		// Even with no offline states, these three post-sync signing actions still need the sync
		// to run.
		if(!workstepDocument.isSyncable() && Action2CallAfterSyncHandler.getAction2CallAfterSync() != PostSyncAction.SignBioVerificationSignatureField 
				&& Action2CallAfterSyncHandler.getAction2CallAfterSync() != PostSyncAction.SignSignatureFieldForImmediateSign
                && Action2CallAfterSyncHandler.getAction2CallAfterSync() != PostSyncAction.SignRemoteSignatureAfterSync){
			SIGNificantLog.i("Significant", "DocumentImage, syncWorkstepDocument, es gibt keine offline zustände zum syncen!");
			return false;
		}

		
		// This is the live list, not a copy. Entries are removed only after the loop, so the loop
		// indices stay valid.
		Stack<String> filenameStack = workstepDocument.mOfflineFilenames;

		// The images are marked incomplete for the duration of the sync.
		workstepDocument.mImagesDownloadCompleted = false;

		ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();

		final Stack<String> emptyFilenameStack = new Stack<String>(); // raw (offline)workstep files without path.
		WorkstepDocument loadedWorkstepDocument;
		// loading the request data from the offline workstep files
		for (int i = 0; i < filenameStack.size(); i++) {
			SIGNificantLog.d("syncWorkstepDocument, lade offline filename " + filenameStack.get(i) + " vom pfad " + workstepDocument.getPath4Saving2Disk(i));
			String workstepPath = workstepDocument.getPath4Saving2Disk(i);
			if (workstepPath != null){

				if ((loadedWorkstepDocument = loadWorkstepDocumentfromFile(workstepPath)) != null) {

					WorkstepWebserviceRequestData wwrd = loadedWorkstepDocument.getWorkstepWebserviceRequestData();
					// Request data saved without a call defaults to GetWorkstepInformation_v2.
					if (wwrd.mWebServiceCall == null)
						wwrd.mWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
					workstepWebserviceRequestDataArrayList.add(wwrd);
				} else {
					SIGNificantLog.w("Significant","DocumentImage, syncWorkstepDocument, could not load Workstep file " + workstepPath
                            + " for syncing! Its possibly deleted after a partial sync.");
					emptyFilenameStack.add(filenameStack.get(i));
				}
			}
		}

		// deleting offlinefilestuff from empty files
		if (!emptyFilenameStack.isEmpty()) {
			// Names of files that could not be loaded are dropped from the offline list. The list
			// is then persisted under the existing filename.
			workstepDocument.mOfflineFilenames.removeAll(emptyFilenameStack);
			saveWorkstepDocument2File(workstepDocument, false);
		}

		// When there is nothing to send, no task is queued and the sync state is left unchanged.
		if(workstepWebserviceRequestDataArrayList.isEmpty()){
			return false;
		}
		
		// show that we have started an async task 
		AppMembers.sOfflineResult = null;

		// The document is marked as syncing before the task is queued, so the UI shows it
		// immediately.
		SyncStateManager.sharedInstance().addItem(WorkstepSyncStateType.WorkstepDocument, workstepDocument, null, SyncState.syncing);

		SyncStateManager.sharedInstance().updateGlobalSyncState(mWorkstepDocumentList);

		// The "UploadTask_" prefix is what the taskExistsWithPrefix check matches, so a second
		// call is refused while this task runs.
		final String threadTitle = "UploadTask_" + workstepDocument.getWorkstepId();

		ConfigChangeAwareSyncAsyncTask onlineSync = new ConfigChangeAwareSyncAsyncTask( DocumentImage.sConfigChangeAwareAsyncTaskHandler);
		onlineSync.mTaskID = threadTitle;
		onlineSync.mWorkstepDocument = workstepDocument;
		onlineSync.setShowErrorDialogInCaseOfError(showErrorDialog);

        // This fills AppMembers.sRequestHeaderProperties, which the WebService below reads, so it
        // must run first.
        WebService.setAuthInRequestHeaderProperties(
                workstepDocument.mURLpre, workstepDocument.mServerUsername,
                workstepDocument.mServerPassword, workstepDocument, false);
		onlineSync.mWebService = new WebService(workstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

		 onlineSync.setTransactionInformationXMLString(new TransactionInformation(workstepDocument).toXMLString());
		// mWorkstepInfo must not be null.
		onlineSync.setWorkstepModifications(workstepDocument.mWorkstepInfo.getWorkstepModifications());
		onlineSync.setClientId(DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext));
		onlineSync.setUserId(DeviceUuidFactory.getUserIdAsString());

		onlineSync.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;

		onlineSync.mShowCancelButton = true;

		// show the dialog
		if (showProgressDialogDuringSync) {
			Bundle bundle = new Bundle();
			String progressDialogSyncWorkstep_v1Title = AppContext.mResources.getString(R.string.progressDialogSyncWorkstep_v1Title);
			bundle.putString("progress_dialog_title", progressDialogSyncWorkstep_v1Title);
			String progressDialogSyncWorkstep_v1Message = AppContext.mResources.getString(R.string.progressDialogSyncWorkstep_v1Message);
			bundle.putString("progress_dialog_message", progressDialogSyncWorkstep_v1Message);
			bundle.putInt("progress_dialog_style", ProgressDialog.STYLE_HORIZONTAL);
			// The dialog can be cancelled only when there are at least three request items.
			bundle.putBoolean("progress_dialog_cancelable", workstepWebserviceRequestDataArrayList.size() >= 3 ? true : false);
			bundle.putString("asyncTaskId", onlineSync.mTaskID);
			// Progress is reported on a 0..100 scale.
			bundle.putInt("progress_dialog_max", 100);

			// 55: id of the sync progress dialog
		    AppContext.mCurrentActivity.showDialog(55, bundle); 
		}
		
		// The task is enqueued last, after all of its fields are set.
		ThreadPool.sharedInstance().enqueue(onlineSync);

		return true;
	}

	/**
	 * This method creates a Workstep document on the server and uploads the
	 * document(s) for signing.
	 * 
	 * @return true if the workstep has no id on the server yet.
	 */
	public static boolean createWorkstepDocument(WorkstepDocument workstepDocument,
			boolean showProgressDialogDuringSync, boolean showErrorDialog) {
		if (workstepDocument.getWorkstepIdOnServer() == null) {

			try {

				File offlineFile = AbsoluteFile
						.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getWorkstepId());

				if (workstepDocument.hasEnvelopes()) {
					// This blocks when a different workstep's envelope list is still being
					// uploaded, meaning the slot is non-empty and a different object. The same
					// list, or an empty one, passes through.
					if ((sCurEnvelopeDocumentsToUpload != null)
							&& ((sCurEnvelopeDocumentsToUpload == null)
									|| (!sCurEnvelopeDocumentsToUpload.isEmpty() && (sCurEnvelopeDocumentsToUpload != workstepDocument.mPDFDocuments)))) {
						DialogHandler.getInstance()
								.showGenericDialog(GenericSimpleDialog.DialogType.ERROR_WAIT_ENVELOPE_UPLOAD);
						return true;
					} else {
						// Lists are compared by reference, so claiming the slot with this list
						// lets a retry of the same workstep pass the check above.
						sCurEnvelopeDocumentsToUpload = workstepDocument.mPDFDocuments;
						SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepDocument.getWorkstepId(), SyncState.syncing);
						for(PDFDocument pdfDocument : workstepDocument.mPDFDocuments) {
							// The whole file is read into memory before upload. An oversized PDF
							// ends in the PDF_TOO_LARGE dialog, and any other failure ends in the
							// PDFFILEPATH_ERROR dialog.
							pdfDocument.setBytes(FileHandler.fileFromPathToByteArray(pdfDocument.getFilewithAbsolutePath()));
							uploadDocument(pdfDocument, showProgressDialogDuringSync, showErrorDialog);
						}
					}
                } else {
					SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepDocument.getWorkstepId(), SyncState.syncing);
					PDFDocument doc = new PDFDocument(offlineFile.getAbsolutePath(), workstepDocument.getDocument().getFileNameOnly());
					doc.setFilePathOnly(offlineFile.getAbsolutePath());
					workstepDocument.getDocument().setBytes(FileHandler.fileFromPathToByteArray(doc.getFilewithAbsolutePath()));
					uploadDocument(doc, showProgressDialogDuringSync, showErrorDialog);
				}
			} catch (PdfFileTooLargeException exception) {
				exception.printStackTrace();
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDF_TOO_LARGE);
			} catch (Exception exception) {
				exception.printStackTrace();
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);
			}
			return true;
		}
		return false;
	}

	public static void uploadDocument(PDFDocument document, boolean showProgressDialogDuringSync, boolean showErrorDialog) throws JDOMException, IOException {

		if(AppContext.isStandaloneApp()){
			return; // break if we are running standalone!
		}
		
		Resources r = AppContext.mResources;

		SharedPreferences preferences = AppContext.mPreferences;

		// The server URL falls back to the default from resources. Username and password are null
		// if they are unset.
		String serverUrl = preferences.getString(
				r.getString(R.string.pref_key_server_url),
                r.getString(R.string.pref_default_server4_url));
		String serverUserName = preferences.getString(
				r.getString(R.string.pref_key_server_username), null);
		String serverPassword = preferences.getString(
				r.getString(R.string.pref_key_server_password), null);

		SIGNificantLog.i("Significant",
				"WorkstepDocumentHandler -> uploadDocument called on server url " + serverUrl);

		WebService.setAuthInRequestHeaderProperties(serverUrl,
				serverUserName, serverPassword, null, true);
        AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

		WorkstepDocument curWorkstepDocument = findTemplateBasedWorkstep(document);

		// Template-based worksteps keep -1 and are not registered in sDocumentsToUpload.
		int nSyncCounter = -1;

		// The progress counters are reset on the document that is actually uploaded, which is the
		// envelope PDF or the workstep's own document.
		if (curWorkstepDocument != null) {
			if (curWorkstepDocument.hasEnvelopes()) {
				document.setBytesProcessed(0);
				document.setBytePosition(0);
			} else {
				curWorkstepDocument.getDocument().setBytesProcessed(0);
				curWorkstepDocument.getDocument().setBytePosition(0);
			}
		} else {
			document.setBytesProcessed(0);
			document.setBytePosition(0);

			// find the first free upload key for this file
			do {
				nSyncCounter++;
			} while (sDocumentsToUpload.containsKey(document.getFilewithAbsolutePath()
					+ "_" + nSyncCounter));
			sDocumentsToUpload.put(
					document.getFilewithAbsolutePath() + "_" + nSyncCounter, document);
		}

		uploadDocumentParallelChunked(document, null, nSyncCounter, showProgressDialogDuringSync, showErrorDialog);
	}

	/**
	 * Checks the credentials assigned to the workstep and removes them if they
	 * are obsolete.
	 */
	private static void checkIfWorkstepCredentialsAreValid(WorkstepDocument workstepDocument) {
		// Credentials bound to a session are cleared once the current session differs.
		// AppMembers.sSessionId must not be null.
		if (workstepDocument.mUseCredentialsOnlyInSessionId != null
				&& !AppMembers.sSessionId.equals(workstepDocument.mUseCredentialsOnlyInSessionId)) {
			workstepDocument.mUseCredentialsOnlyInSessionId = null;
			workstepDocument.mServerUsername = null;
			workstepDocument.mServerPassword = null;
			// As we changed workstepDocument, we have to save it again.
			saveWorkstepDocument2File(workstepDocument, false);
		}		
	}

	private static WorkstepDocument findTemplateBasedWorkstep(PDFDocument document) {
		String filename = new File(document.getFilePathOnly()).getName();
		WorkstepDocument curWorkstepDocument = null;
		// Only files whose names start with "template_" are looked up. The full file name is
		// compared against both local and server workstep ids.
		if (filename.startsWith("template_")) {
			curWorkstepDocument = findWorkstepDocumentById(filename);
		}
		return curWorkstepDocument;
	}

	public static WorkstepDocument loadWorkstepDocumentfromFile(String filePath) {

        // A null path yields null without touching the file system.
        if (filePath == null){
            return null;
        }

		File offlineFile = AbsoluteFile
				.getAbsoluteInternalAppDirPath2WorkstepFile(filePath);

		FileInputStream fis = null;
		ObjectInputStream objStream = null;
		WorkstepDocument workstepDocument = null;
		try {
			fis = new FileInputStream(offlineFile);

			objStream = new ObjectInputStream(fis);

			workstepDocument = (WorkstepDocument) EncryptedSerialization.readObject(
					objStream, offlineFile.getParentFile().getName());

		} catch (FileNotFoundException e) {
			// a missing file is not reported, null is returned
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			GeneralUtils.closeQuietly(fis);
			GeneralUtils.closeQuietly(objStream);
		}

        // set the default DPI in bitmap references that have none
        if (workstepDocument != null){
            workstepDocument.setDefaultDPIinBitmapRefsWithoutDPI();
        }

		return workstepDocument;
	}

	public static void loadWorkstepDocumentFromIntent() {
		Intent intent = AppContext.mCurrentActivity.getIntent();

		// Reset persistent offlineresult for initial state
		Action2CallAfterSyncHandler.clear();

		SIGNificantLog.i("Significant", "Significant loadWorkstepDocumentFromIntent, Intent daten zum starten "
				+ "intent type: " + intent.getType() + ", "
				+ "intent package: " + intent.getPackage() + ", "
				+ "intent action: " + intent.getAction() + ", "
				+ "intent schema: " + intent.getScheme() + ", "
				+ "intent class: " + intent.getClass() + ", "
				+ "intent component: " + intent.getComponent());
		SIGNificantLog.i("Significant", "Significant loadWorkstepDocumentFromIntent, daten zum starten erhalten: " + intent.getDataString());

		// A launcher start, or an intent without an action, reopens the preserved document and
		// skips closing the editors.
		if (intent.getAction() == null
				|| intent.getAction().equals(Intent.ACTION_MAIN)) {
			SIGNificantLog
					.i("Significant",
							"Significant loadWorkstepDocumentFromIntent, keine Intent daten zum starten erhalten, Start vom Launcher es wird das letzte dokument angezeigt, wenn erwünscht!");
			loadPreservedDocumentToScreen();
			return;
		}
		
		//set none as default, manually loading a new doc should disable "template management mode"
		closeAllEditors(EditMode.none, true);

		Uri uri = intent.getData();
		
		loadWorkstepDocumentFromUri(intent, uri, true, true);
	}

	/**
	 *
	 * @param workstepDocument the workstepDocument object to be saved.
	 * @param generateNewFilename When set to true a new filename for the raw workstepDocument file is created
	 */
	public static void saveWorkstepDocument2File(WorkstepDocument workstepDocument, boolean generateNewFilename) {
        // Help or demo documents are never written to disk.
        boolean isPreloadDocument = workstepDocument.isOnlyHelpDemoDocument();

        if (isPreloadDocument){
            return;
        }

        // The new name has to be generated before the path below is read, because the path is
        // built from it.
        if (generateNewFilename){
            workstepDocument.generateNewOfflineFilename();
        }

        // When no path can be built, nothing is written.
        if (workstepDocument.getPath4Saving2Disk() != null){
            saveWorkstepDocument2File(workstepDocument, workstepDocument.getPath4Saving2Disk());
        }
	}

	public static void saveWorkstepDocument2File(WorkstepDocument workstepDocument, String filePathString) {

        // A null document or a null path is a silent no-op.
        if ((workstepDocument == null) || (filePathString == null)){
            return;
        }

		FileHandler.saveObject2EncryptedFile(workstepDocument,
                AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(filePathString).getAbsolutePath(),
				workstepDocument.getWorkstepId());
	}

	/**
	 * Searches all known workstepDocuments, based on the workstepid's, for a
	 * workstepdocument with a corresponding id.
	 */
	public static WorkstepDocument findWorkstepDocumentById(String name) {
		if (mWorkstepDocumentList == null) {
			return null;
		}
		for (WorkstepDocument temp : mWorkstepDocumentList) {
			// getWorkstepId() must not be null here. The first match in list order wins.
			if (temp.getWorkstepId().equals(name)
					|| ((temp.getWorkstepIdOnServer() != null) && temp.getWorkstepIdOnServer().equals(name))) {
				return temp;
			}
		}
		return null;
	}

	public static WorkstepDocument findWorkstepDocumentByWorkstepIdOnServerOrLocal(String name) {
		if (mWorkstepDocumentList == null) {
			return null;
		}
		for (WorkstepDocument temp : mWorkstepDocumentList) {			
			// && binds tighter than ||, so this is (server id matches) || (local id matches). Both
			// checks are null-guarded, unlike findWorkstepDocumentById.
			if((temp.getWorkstepIdOnServer() != null) 
					&& temp.getWorkstepIdOnServer().equals(name) 
						|| temp.getWorkstepId() != null 
							&& temp.getWorkstepId().equals(name)){
				return temp;
			}			
		}
		return null;
	}

}
