package com.evberel.handler;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Pair;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.EditMode;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.DocRefChooserDialog;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import org.jdom2.Element;

public class WorkstepDocumentHandler
{
	// name of the folder holding the directories of the recent worksteps
	public static final String sRecentWorkstepsDirname = "recentWorkstepsDir";

	// filename of Android file containing recent Workstep Document links
	public static final String sRecentWorkstepDocumentLinksFilename = "recentWorkstepDocLinks";

	/**
	 * 297 mm / 25.4 × 72 ≈ 842 pdf units, the A3 short side.
	 */
	public static final int MAX_PDFUNIT_WIDTH = 842; // pdf unit -> corresponds to DIN A3 @ 72 dpi
	/**
	 * 420 mm / 25.4 × 72 ≈ 1191 pdf units, the A3 long side.
	 */
	public static final int MAX_PDF_UNIT_HEIGHT = 1191; // pdf unit -> corresponds to DIN A3 @ 72 dpi

	/**
	 * 256 × 1024 = 262144 bytes per chunk.
	 */
	public static final int FILECHUNKSIZE = 256 * 1024;

	// xml constants for loading
	static final String XmlRootNode = "SIGNificantControl";
	static final String XmlBulkloading = "Bulkloading";
	static final String XmlWorksteps = "Worksteps";
	static final String XmlWorkstep = "Workstep";
	static final String Xmlfolder = "folder";
	static final String XmlId = "id";

	public static WorkstepDocument mWorkstepDocument;

	public static ArrayList<WorkstepDocument> mWorkstepDocumentList;

	public static int mDocRefNumberToViewIn = 1;

	private static Element sConvertpdf2ImageConfig;

	// (during covert envelope) list of documents to send
	public static ArrayList<PDFDocument> sCurEnvelopeDocumentsToUpload;

	// stores path of current file to upload (key) and its corresponding PDFDocument object
	public static HashMap<String, PDFDocument> sDocumentsToUpload = new HashMap<String, PDFDocument>();

	// stores path of current file to upload (key) and its corresponding workstep id (value)
	public static HashMap<String, String> sDocumentsToUploadIdRelations = new HashMap<String, String>();

	// first object of pair is filename to save, second object is path to save document (with or without filename)
	public static Pair<String, String> sSaveFunctionCalledStateForDisabledPermission = null;

	/****************
	 * Method calls *
	 ****************/

	public static boolean syncWorkstepDocument()
	{
		// The standalone app never syncs, so this always returns false there.
		if(AppContext.isStandaloneApp())
		{
			return false;
		}
		else if(mWorkstepDocument != null && mWorkstepDocument.getWorkstepId() != null && mWorkstepDocumentList != null)
		{
			// Replaces any pending post-sync action, so a plain sync does not trigger an export or
			// template action that was queued earlier.
			Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.DoNothing);

			return syncWorkstepDocument(mWorkstepDocument, true, true);
		}
		else
		{
			return false; // false if the workstep document, its id or the workstep document list is not set
		}
	}

	/**
	 * Finishes a workstep.
	 *
	 * @param workstepId If null is passed, the workstep, that is loaded, is finished, otherwise the workstep with this id is finished
	 * @param demandConfirmation true if a confirmation dialog should be shown
	 */
	public static void finishWorkstep(String workstepId, boolean demandConfirmation)
	{
		if (workstepId == null && mWorkstepDocument == null)
		{
			SIGNificantLog.e("finishWorkstep call failed, because no current workstep document loaded or workstepId set as parameter", null);
		}
		else if ((workstepId == null && (mWorkstepDocument.getWorkstepId() == null || mWorkstepDocumentList == null)))
		{
			SIGNificantLog.e("finishWorkstep call failed, one of following values not set: workstepId = " + mWorkstepDocument.getWorkstepId()
					+ " , workstep document list = " + mWorkstepDocumentList, null);
		}
		else
		{
			// Confirmation is only asked for the loaded workstep (null id). An explicit id is
			// finished at once, even when demandConfirmation is true.
			if (workstepId == null && demandConfirmation)
			{
				AppContext.mCurrentActivity.showDialog(65);
			}
			else
			{
				boolean workstepIsCurrent = (mWorkstepDocument != null && (workstepId == null || mWorkstepDocument.getWorkstepId().equals(workstepId))) ? true : false;
				// Editors are closed only when the target is the workstep shown in the view.
				if (workstepIsCurrent)
				{
					WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);
				}
				finishWorkstep_v1(workstepId);
			}
		}
	}

	/**
	 * Rejects a workstep.
	 *
	 * @param workstepId If null is passed, the workstep, that is loaded, is rejected, otherwise the workstep with this id is rejected
	 * @param mRejectReason is the reason for the rejection; if it is empty, a dialog asks for it
	 */
	public static void rejectWorkstep(String workstepId, String mRejectReason)
	{
		if (workstepId == null && mWorkstepDocument == null)
		{
			SIGNificantLog.e("rejectWorkstep call failed, because no current workstep document loaded or workstepId set as parameter", null);
		}
		else if ((workstepId == null && (mWorkstepDocument.getWorkstepId() == null || mWorkstepDocumentList == null)))
		{
			SIGNificantLog.e("rejectWorkstep call failed, one of following values not set: workstepId = " + mWorkstepDocument.getWorkstepId() + " , workstep document list = "
					+ mWorkstepDocumentList, null);
		}
		else
		{
			// A null, empty or whitespace-only reason opens the reason dialog instead of
			// rejecting. This applies whether or not an id is given.
			if (mRejectReason == null || mRejectReason.trim().length() == 0)
			{
				AppContext.mCurrentActivity.showDialog(23);
			}
			else
			{
				boolean workstepIsCurrent = (mWorkstepDocument != null && (workstepId == null || mWorkstepDocument.getWorkstepId().equals(workstepId))) ? true : false;
				if (workstepIsCurrent)
				{
					WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);
				}
				rejectWorkstep_v1(workstepId, mRejectReason);
			}
		}
	}

	/**
	 * Exports the current document for viewing it in another app. Unsynced worksteps are synced first.
	 *
	 * @param filename Filename of exported document.
	 */
	public static void viewDocumentIn(String filename)
	{
		if (mWorkstepDocument != null && mWorkstepDocument.getWorkstepId() != null)
		{
			WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);

			// A sync is needed first when the document has local changes, or when it was created
			// from a template but does not yet exist on the server. The export then runs as the
			// post-sync action.
			if (mWorkstepDocument.isUnSynced() || (mWorkstepDocument.isTemplateCreatedDocument() && !mWorkstepDocument.isTemplateCreatedDocumentOnServer()))
			{
				Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1_4ViewIn);
				// The key "filename2SaveSend" is how the post-sync action receives the export file
				// name.
				Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString("filename2SaveSend", filename);
				syncWorkstepDocument(mWorkstepDocument, true, true);
			}
			else
			{
				if (AppContext.isStandaloneApp())
				{
					prepareStandaloneWorkstepForExport(DocumentContentNeeded4.Save4ViewIn, filename, EvberelBoolean.True);
				}
				else
				{
					// preference: always use the currently shown doc ref
					if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_view_currentDocRef_in), AppContext.mResources.getBoolean(R.bool.pref_default_view_currentDocRef_in)))
					{
						// The shared static is set to the doc ref shown now before the export
						// call. Its initial value is 1.
						mDocRefNumberToViewIn = mWorkstepDocument.mDocRefNumber;
						getDocumentContent_v1_4Send(DocumentContentNeeded4.Save4ViewIn, filename);
					}
					else
					// let the user choose the doc ref
					{
						DocRefChooserDialog.newInstance(DocumentContentNeeded4.Save4ViewIn, filename).show(AppContext.mCurrentActivity.getFragmentManager(),
								DocRefChooserDialog.class.toString());
					}
				}
			}
		}
	}

	/**
	 * remove expired worksteps from worksteplist
	 */
	public static void removeExpiredWorksteps()
	{
		// implementation not for standalone app
		if (AppContext.isStandaloneApp())
		{
			return;
		}

		if (mWorkstepDocumentList != null)
		{

			// Iterates over a copy so that entries removed from mWorkstepDocumentList inside the
			// loop do not break the iteration, since changing an ArrayList while a for-each loop
			// walks it throws ConcurrentModificationException.
			ArrayList<WorkstepDocument> worksteps = new ArrayList<WorkstepDocument>(mWorkstepDocumentList);
			for (WorkstepDocument workstep : worksteps)
			{
				if (workstep != null && workstep.mWorkstepInfo != null && workstep.mWorkstepInfo.isExpired())
				{
					removeWorkstepDocumentFromListAndFile(workstep);

					Bundle bundle = new Bundle();
					bundle.putString("DOCUMENT_NAME", workstep.mWorkstepName);
					bundle.putString("DOCUMENT_EXPIRE_DATE", workstep.mWorkstepInfo.getExpirationDate());
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WORKSTEP_EXPIRED, bundle);
				}
			}
		}
	}

	/**
	 * Exports the current document for opening it with another app. Unsynced worksteps are synced first.
	 *
	 * @param filename Filename of exported document.
	 */
	public static void openDocumentWith(String filename)
	{
		if (mWorkstepDocument != null && mWorkstepDocument.getWorkstepId() != null)
		{
			WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);

			if (mWorkstepDocument.isUnSynced() || (mWorkstepDocument.isTemplateCreatedDocument() && !mWorkstepDocument.isTemplateCreatedDocumentOnServer()))
			{
				Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1_4OpenWith);
				Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString("filename2SaveSend", filename);
				syncWorkstepDocument(mWorkstepDocument, true, true);
			}
			else
			{
				if (AppContext.isStandaloneApp())
				{
					prepareStandaloneWorkstepForExport(DocumentContentNeeded4.Save4OpenWith, filename, EvberelBoolean.True);
				}
				else
				{
					// preference: always use the currently shown doc ref
					if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_view_currentDocRef_in), AppContext.mResources.getBoolean(R.bool.pref_default_view_currentDocRef_in)))
					{
						mDocRefNumberToViewIn = mWorkstepDocument.mDocRefNumber;
						getDocumentContent_v1_4Send(DocumentContentNeeded4.Save4OpenWith, filename);
					}
					else
					// let the user choose the doc ref
					{
						DocRefChooserDialog.newInstance(DocumentContentNeeded4.Save4OpenWith, filename).show(AppContext.mCurrentActivity.getFragmentManager(),
								DocRefChooserDialog.class.toString());
					}
				}
			}
		}
	}

	private static void prepareStandaloneWorkstepForExport(final DocumentContentNeeded4 sendMode, final String filename, final EvberelBoolean overrideExistingFile)
	{
		// Does nothing outside the standalone app. In that case no dialog is shown and no export
		// happens.
		if (AppContext.isStandaloneApp())
		{
			// show progress dialog
			Bundle progressDialogData = new Bundle();
			progressDialogData.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogConvertTitle));
			progressDialogData.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogConvertMessage));
			progressDialogData.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
			progressDialogData.putBoolean("progress_dialog_cancelable", false);
			// Dialog 55 cannot be cancelled, so every path of the worker thread must remove it, on
			// success as well as on failure.
			AppContext.mCurrentActivity.showDialog(55, progressDialogData);

			// create Workstep request data object
			final WorkstepWebserviceRequestData data = new WorkstepWebserviceRequestData();
			data.mWebServiceCall = WebServiceCall.AddTypewriterAnnotations_v2;

			final File standalonePDFDir = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(mWorkstepDocument.getWorkstepId());

			// This input path must be built before offlineTextAnnotate and setupWorkstepMode run.
			// The output path below uses the same getLastOfflineFileName() call afterwards, and
			// the two paths serve as the source and target of textAnnotateDocument.
			final File formerTextAnnotationStateStandalonePDFPath = new File(standalonePDFDir,
					mWorkstepDocument.getLastOfflineFileName() + ".pdf");

			// Snapshot of the view's annotations, taken before the view's list is replaced with
			// the document's annotations. The background thread works only on this copy.
			final ArrayList textAnnotations = data.mTextAnnotations = new ArrayList<>(AppMembers.sDocumentView.mTextAnnotations);

			// process typewriter annotations
			TextAnnotateHandler.offlineTextAnnotate(data, mWorkstepDocument);

			// show text annotation text in PDF view
			AppMembers.sDocumentView.setTextAnnotations(new ArrayList<>(mWorkstepDocument.getTextAnnotations()));
			AppMembers.sDocumentView.unsetAktTextAnnotation();
			AppMembers.sDocumentView.invalidate();

			setupWorkstepMode();

			// update thumbnail view, for surfacing changes
			if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
			{
				ThumbnailHandler.sharedInstance().mThumbnailListView.update();
			}

			final File textAnnotationStateStandalonePDFPath = new File(standalonePDFDir,
					mWorkstepDocument.getLastOfflineFileName() + ".pdf");

			// process web-service-like request from Workstep Data
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// run processing operation
						if (!textAnnotations.isEmpty())
						{
							StandaloneWorkstepHandler.textAnnotateDocument(formerTextAnnotationStateStandalonePDFPath, mWorkstepDocument.getDocument().mDocumentPassword, true, textAnnotations,
									textAnnotationStateStandalonePDFPath);
						}

						// finally call get document operation
						AppContext.mCurrentActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								AppContext.mCurrentActivity.removeDialog(55);

								// export request specific method call
								if (sendMode == DocumentContentNeeded4.SaveOnly)
								{
									WorkstepDocumentHandler.getDocumentContent_v1(filename, overrideExistingFile);
								}
								else
								{
									WorkstepDocumentHandler.getDocumentContent_v1_4Send(sendMode, filename);
								}
							}
						});
					}
					catch (Exception e)
					{
						e.printStackTrace();
						AppContext.mCurrentActivity.removeDialog(55);
						Bundle bundle = new Bundle();
						bundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
						bundle.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_textannot_standalone_workstep));
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, bundle);

						AppContext.mCurrentActivity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								// A failed annotation step rolls the workstep back. The rollback
								// runs on the UI thread.
								undoWorkstep_v1();
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Sends the document link. Unsynced worksteps are synced first.
	 */
	public static void sendWorkstepLink()
	{
		if (mWorkstepDocument != null && mWorkstepDocument.getWorkstepId() != null)
		{
			if (mWorkstepDocument.isUnSynced() || (mWorkstepDocument.isTemplateCreatedDocument() && !mWorkstepDocument.isTemplateCreatedDocumentOnServer()))
			{
				Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.SendDocumentLink);
				syncWorkstepDocument(mWorkstepDocument, true, true);
			}
			else
			{
				sendDocumentLink();
			}
		}
	}

	/**
	 * Saves the state of the current document and detaches it from the view.
	 */
	public static void closeCurrentDocument()
	{
		if (mWorkstepDocument != null && mWorkstepDocument.getWorkstepId() != null)
		{
			// The position is saved before onCloseDocument and the detach, while the view still
			// reports the current item.
			SIGNificantDataPair<Integer, Integer> backKey = mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

			updateWorkstepDocumentFromViewAndSave(mWorkstepDocument, backKey.getValue(), backKey.getKey());

			SdkEventListenerWrapper.sharedInstance().onCloseDocument();
			detachDocumentFromView(true, -1);
		}
	}

	/**
	 * Sets current workstep document as a template.
	 */
	public static void setWorkstepDocumentAsTemplate()
	{

		if (AppContext.isStandaloneApp())
		{
			// not for standalone app
		}
		else
		{
			if (mWorkstepDocument != null && mWorkstepDocument.getWorkstepId() != null)
			{
				closeAllEditors(EditMode.none, true);
				Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.SetAsTemplate);

				if (!syncWorkstepDocument(mWorkstepDocument, true, true))
				{
					Action2CallAfterSyncHandler.clear();
					AppContext.mCurrentActivity.showDialog(72);
				}
			}
		}
	}

	public static boolean syncWorkstepDocument(String workstepId, boolean showRefreshFeedback, boolean showSyncedFeedback)
	{
		// A blank or unknown id returns false without touching the pending post-sync action.
		if (workstepId != null && workstepId.trim().length() != 0)
		{
			WorkstepDocument workstepDocument = findWorkstepDocumentById(workstepId);
			if (workstepDocument == null)
			{
				return false;
			}

			Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.DoNothing);

			return syncWorkstepDocument(workstepDocument, showRefreshFeedback, showSyncedFeedback);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Saves the current document to external storage. Unsynced worksteps are synced first.
	 *
	 * @param filename Filename of exported document.
	 * @param filePath Folder, where document should be saved. If null is passed and the preference is set, the public sigdata folder is used.
	 * @param overrideExistingFile Decides, whether existing files should be overwritten or not
	 */
	public static void saveDocument(String filename, String filePath, EvberelBoolean overrideExistingFile)
	{
		// Without permission, only the filename and path are remembered so the save can be
		// repeated later. overrideExistingFile is not kept.
		if (!PermissionsHandler.sharedInstance().requestWriteExternalStoragePermission(AppContext.mContext))
		{
			sSaveFunctionCalledStateForDisabledPermission = new Pair<>(filename, filePath);
			return;
		}
		else if (filePath == null && AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_sigdata_folder),
				AppContext.mResources.getBoolean(R.bool.pref_default_always_export_to_sigdata_folder)))
		{
			// Used only when no path is passed and the sigdata preference is on.
			filePath = "/storage/emulated/0/" + FileHandler.sPublicsigdatafolder;
		}

		// The remembered request is cleared once permission is available.
		sSaveFunctionCalledStateForDisabledPermission = null;

		if (mWorkstepDocument != null && mWorkstepDocument.getWorkstepId() != null)
		{
			if (mWorkstepDocument.getDocument() == null)
			{
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.EXPORT_DOCUMENT_ERROR);
				return;
			}

			// A null or blank path keeps the document's current folder. Otherwise the trimmed path
			// replaces it on the document.
			if (filePath != null && filePath.trim().length() > 0)
			{
				mWorkstepDocument.getDocument().setFilePathOnly(filePath.trim());
			}

			File checkfile = new File(mWorkstepDocument.getDocument().getFilePathOnly());

			if (!checkfile.exists())
			{
				checkfile.mkdirs();
			}

			// mkdirs can fail, so existence is checked again before exporting.
			if (!checkfile.exists())
			{
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.EXPORT_DOCUMENT_ERROR);
				return;
			}

			// close all Editors, before sending (necessary to update mDocumentView)
			WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);

			if (mWorkstepDocument.isUnSynced() || (mWorkstepDocument.isTemplateCreatedDocument() && !mWorkstepDocument.isTemplateCreatedDocumentOnServer()))
			{
				Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1);
				Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString("filename2SaveSend", filename);
				syncWorkstepDocument(mWorkstepDocument, true, true);
			}
			else
			{
				if (AppContext.isStandaloneApp())
				{
					prepareStandaloneWorkstepForExport(DocumentContentNeeded4.SaveOnly, filename, overrideExistingFile);
				}
				else
				{
					getDocumentContent_v1(filename, overrideExistingFile);
				}
			}
		}
	}

	public static void removeWorkstepDocumentFromListAndFile(String workstepId, boolean demandConfirmation)
	{
		// An unknown id does nothing. No dialog and no log entry are produced.
		WorkstepDocument workstepDocument = findWorkstepDocumentById(workstepId);
		if (workstepDocument != null)
		{
			if (demandConfirmation)
			{
				tryRemoveWorkstep(workstepDocument);
			}
			else
			{
				removeWorkstepDocumentFromListAndFile(workstepDocument);
			}
		}
	}

	public static ArrayList<String> getWorkstepIds()
	{
		ArrayList<String> result = new ArrayList<String>();
		// With no list loaded, an empty list is returned, never null.
		if (mWorkstepDocumentList != null && !mWorkstepDocumentList.isEmpty())
		{
			for (WorkstepDocument workstepDocument : mWorkstepDocumentList)
			{
				result.add(workstepDocument.getWorkstepId());
			}
		}
		return result;
	}

}
