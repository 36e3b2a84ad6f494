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

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.evberel.crypto.EncryptedSerialization;
import com.evberel.enums.AdhocPolicyTypes;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.BaseResult;
import com.evberel.enums.CheckBoxEvalPolicy;
import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.FinishType;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.GfxFormats;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PositionReferenceCorner;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.SequenceMode;
import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SigType;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepAgreementEnum;
import com.evberel.enums.WorkstepDocumentComparatorTypes;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.Network;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.SigTypeChecker;
import com.evberel.helper.SignatureParams;
import com.evberel.helper.UrlUtils;
import com.evberel.helper.WorkstepDocumentComparator;
import com.evberel.helper.XmlHandling;
import com.evberel.licensing.ProductLicense;
import com.evberel.pdf.ParsedSignatureField;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.PdfPageInformation;
import com.evberel.pdf.attachments.PdfAttachmentInformation;
import com.evberel.pdf.exceptions.PdfReadPasswordIsInvalidException;
import com.evberel.pdf.exceptions.PdfReadPasswordIsRequiredException;
import com.evberel.pdf.forms.PdfForm;
import com.evberel.pdf.forms.PdfFormCheckBox;
import com.evberel.pdf.forms.PdfFormComboBox;
import com.evberel.pdf.forms.PdfFormListBox;
import com.evberel.pdf.forms.PdfFormListBoxEntry;
import com.evberel.pdf.forms.PdfFormRadioButton;
import com.evberel.pdf.forms.PdfFormTextField;
import com.evberel.pdf.parser.ParsePattern;
import com.evberel.pdf.parser.fields.FieldInformation;
import com.evberel.pdf.parser.fields.FieldInformationCollection;
import com.evberel.permissions.PermissionState;
import com.evberel.picture.PictureRectangle;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.PredefinedSignRect;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.Folder;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.template.Template;
import com.evberel.template.TemplateDefinition;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.TouchImageViewPager;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.AsyncMethods;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareDocumentUploadAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetDocIdAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetWorkstepInfoAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareImageDownloadAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareSyncAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.ImageDownloadParameters;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.CheckBox;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfForms;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.PictureAnnotationConfiguration;
import com.evberel.workstepcontroller.PictureAnnotationTaskInfo;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.RadioButton;
import com.evberel.workstepcontroller.RadioButtonGroup;
import com.evberel.workstepcontroller.ReadingTask;
import com.evberel.workstepcontroller.ReadingTaskPosition;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.SignatureTemplate;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.TextBox;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepTasks;
import exceptions.InvalidWorkstepinformationException;
import exceptions.PdfFileTooLargeException;
import exceptions.ProductLicenseException;
import exceptions.UnsupportedWorkstepinformationException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import org.apache.http.message.BasicNameValuePair;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;


/**
 * manages the whole workstep and document handling
 *
 * Diese Klasse dient unter anderem dem Laden einer Dokumentenversion in die Internen Datenstrukturen der App.
 *
 * Holds the known workstep documents and the current one as static state.
 *
 * Keeps the current workstep document and merges new workstep information into a document's
 * rectangles, bitmap references and request data.
 *
 * Holds the current workstep document in static fields. mWorkstepDocument must be set before any
 * method here runs, because every path dereferences it.
 *
 * Static holder for the displayed workstep document, plus helpers that hand documents to other
 * apps, detach a document from the view and finish a workstep. All state here is static and shared
 * by every caller.
 *
 * Static holders for the visible workstep and all loaded worksteps, shared by every call below.
 *
 * Static state and operations for the workstep document on screen: undo, offline finish and
 * reject, sending the document link, and ordering pages for image retrieval.
 *
 * Holds the current workstep document, the document list and pending upload state as static
 * fields, plus helpers for page downloads and for closing editors.
 */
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

	/**
	 * Only updates to this document reach the shared document view.
	 *
	 * The currently displayed workstep document. finishWorkstep_v1 falls back to it when no id is
	 * given, and detachDocumentFromView can reset it to null.
	 *
	 * The workstep currently shown. The offline undo path replaces it, and the same object in
	 * mWorkstepDocumentList, with the state reloaded from disk.
	 */
	public static WorkstepDocument mWorkstepDocument;

	/**
	 * Stays null until the first workstep is created here.
	 *
	 * When this list is null and no "recentWorkstepDocLinks" file exists, detachDocumentFromView
	 * deletes the old background bitmaps instead of only dropping the references to them.
	 */
	public static ArrayList<WorkstepDocument> mWorkstepDocumentList;

	/**
	 * Document reference number used when viewing one document of an envelope; starts at 1.
	 */
	public static int mDocRefNumberToViewIn = 1;

	private static Element sConvertpdf2ImageConfig;

	// (during covert envelope) list of documents to send
	public static ArrayList<PDFDocument> sCurEnvelopeDocumentsToUpload; //contains the documents that need to be uploaded

	// stores path of current file to upload (key) and its corresponding PDFDocument object
	/**
	 * Pending uploads are kept across configuration changes by the save and retain methods below.
	 */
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

	
	public static void syncAllWorkstepDocuments(boolean manuelSync, boolean refreshAll) {
		if (AppContext.isStandaloneApp()) {
			// no sync for standalone apps
			return;
		}
		PostSyncAction postSyncAction = Action2CallAfterSyncHandler.getAction2CallAfterSync();
		if (postSyncAction != null && postSyncAction != PostSyncAction.DoNothing
				&& postSyncAction != PostSyncAction.CallFinishActionAfterFinish
				&& postSyncAction != PostSyncAction.CallFinishActionAfterReject) {
			// while a post sync action is pending, no automatic syncing is started
			SIGNificantLog.d("Auto-Sync: syncAllWorkstepDocuments: postSyncAction = " + postSyncAction + ". Auto-Sync cancelled");
			return;
		}
		if(mWorkstepDocumentList != null)
			for (int i = 0; i < mWorkstepDocumentList.size(); i++) {
				WorkstepDocument workstepDocument = mWorkstepDocumentList.get(i);
				
				// the current workstep is only synced when refreshing all, or when it is finished, rejected
				// or the only one in a manual sync
				if(workstepDocument != null && 
						workstepDocument.isUnSynced() &&
						(refreshAll || workstepDocument != mWorkstepDocument || 
								workstepDocument.isFinished() || workstepDocument.isRejected() ||
								(mWorkstepDocumentList.size() == 1 && manuelSync))) {
					
					if(syncWorkstepDocument(workstepDocument, (mWorkstepDocumentList.size() == 1 && manuelSync), manuelSync)) {
						SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepDocument.getWorkstepId(), SyncState.syncing);
					}
				}
			}
		// reload the worksteps whose sync state is error
		ArrayList<WorkstepSyncState> mWorkstepSyncStateListe = SyncStateManager.sharedInstance().getWorkstepSyncStateListe();
		ArrayList<WorkstepSyncState> workstepSyncStateList2Reload = new ArrayList<WorkstepSyncState>();
		int anzahl = mWorkstepSyncStateListe.size();
		for (int i = 0; i < anzahl; i++) {
			WorkstepSyncState workstepSyncState = mWorkstepSyncStateListe.get(i);
			
			if (workstepSyncState.getSyncState() == com.evberel.enums.SyncState.error) {
				workstepSyncStateList2Reload.add(workstepSyncState);
			}
		}
		int size2Reload = workstepSyncStateList2Reload.size();
		for (int i = 0; i < size2Reload; i++) {
			DocumentImage.sWorkstepListenerHandler.onReloadWorkstepSelected(workstepSyncStateList2Reload.get(i), manuelSync);
		}
		DocumentImage.updateGlobalSyncState();
	}
	
	public static void sendDocument(String filename2SaveSend) {
		if(mWorkstepDocument != null && mWorkstepDocument.getWorkstepId() != null) {
			closeAllEditors(EditMode.none, true);
			
			if(mWorkstepDocument.isUnSynced() || 
					(mWorkstepDocument.isTemplateCreatedDocument() && !mWorkstepDocument.isTemplateCreatedDocumentOnServer())) {
				Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1_4Send);
				Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString("filename2SaveSend", filename2SaveSend);
				syncWorkstepDocument(mWorkstepDocument, true, true);
				return;
			}
			
			if (AppContext.isStandaloneApp()) {
				prepareStandaloneWorkstepForExport(DocumentContentNeeded4.Save4Send, filename2SaveSend, EvberelBoolean.True);
			}
			else {
				getDocumentContent_v1_4Send(DocumentContentNeeded4.Save4Send, filename2SaveSend);
			}
		}
	}

	public static void loadWorkstepDocumentFromUri(Uri uri, boolean forceReload) {
		loadWorkstepDocumentFromUri(null, uri, false, forceReload);
	}

	public static void loadWorkstepDocumentFromUri(Intent intent, Uri uri, boolean forceReInitialization, boolean forceReload) {
		if (uri == null) {
			SIGNificantLog.e("Significant", "Significant loadWorkstepDocumentFromUri, keine URI daten zum starten erhalten!", null);
			return;
		}
		String uriScheme = uri.getScheme();
		
		if (uriScheme == null) {
			SIGNificantLog.e("Significant", "Significant loadWorkstepDocumentFromUri, keine URI daten zum starten erhalten!", null);
			return;
		}
		
		if(uri.toString().contains("licenseactivation")) {
			// license activation link
			if (!AppContext.isClientApp()) {
				SIGNificantLog.e("This type of license is not available for this app type", null);
				DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WRONG_LICENSE_TYPE);
				return;
			}
			
			String activationEmail = uri.getQueryParameter("ActivationEmail");
			LicenseHandler.getLicenseDetailsForUser_v1(UrlUtils.createUrlPreFromQueryParameters(uri), activationEmail);
		}
		else if (uriScheme.equalsIgnoreCase(AppMembers.sUrlKeySignificantScheme)
				|| uriScheme.equalsIgnoreCase("http")
				|| uriScheme.equalsIgnoreCase("https")) {
			SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, url: host: "  + uri.getHost() + ", Authority: "  + uri.getAuthority() + ", Fragment: "  + uri.getFragment() + ", LastPathSegment: "  + uri.getLastPathSegment() + ", Path: "  + uri.getPath() + ", getPathSegments: "  + uri.getPathSegments() + ", query: "  + uri.getQuery());
			
			String serverName = uri.getHost();
			Bundle urlParameterBundle = UrlUtils.splitUri(uri);
			if (!TextUtils.isEmpty(urlParameterBundle.getString("server"))) {
				serverName = urlParameterBundle.getString("server");
			}
			
			String protocol = uriScheme;
			if (!TextUtils.isEmpty(urlParameterBundle.getString("protocol"))) {
				protocol = urlParameterBundle.getString("protocol");
			}
			int portnumber = urlParameterBundle.getInt("portnumber");
			String path = urlParameterBundle.getString("path");
			
			String folderNameStr = urlParameterBundle.getString("FolderName");
			boolean folderName2DeleteField = false;
			if (folderNameStr == null)
				folderNameStr = "Inbox";	// if not set, set to default Inbox
			else
				folderName2DeleteField = uri.getQueryParameter("RemoveFolderAfterFinish") != null 
											&& uri.getQueryParameter("RemoveFolderAfterFinish").equals("True");
			
			// erstelle gleich eine neue folder für das folder deleting check, falls RemoveFolderAfterFinish aktiviert ist
			Folder folder = new Folder(folderNameStr, folderName2DeleteField);
			if (FolderHandler.sFolderList != null) {
				FolderHandler.sFolderList.addFolder(folder);
			}
			
			ArrayList<String> workstepIdList = new ArrayList<>(uri.getQueryParameters("WorkstepId"));
			ArrayList<Folder> folderList = new ArrayList<>();
			for(int i = 0; i < workstepIdList.size(); i++) {
				folderList.add(folder);
			}
			ArrayList<String> templateNameList = new ArrayList<>(uri.getQueryParameters("templateName"));
			
			// check at least servername, protocol and workstepid
			if(protocol == null || protocol.trim().isEmpty() || serverName == null || serverName.trim().isEmpty() || workstepIdList.size() <= 0) {
				AppContext.mCurrentActivity.showDialog(28);
				
				return;
			}
			
			if (!templateNameList.isEmpty()) {
				// each templateName belongs to the WorkstepId at the same position
				if (TemplateHandler.sTemplatesList == null) {
					SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, erzeuge neue leere mTemplatesList!");
					TemplateHandler.sTemplatesList = new Bundle();
				}
				
				ArrayList<TemplateDefinition> templateDefinitionList = new ArrayList<TemplateDefinition>();
				int size = templateNameList.size();
				for (int i = 0; i < size && i < workstepIdList.size(); i++) {
					String templateName = templateNameList.get(i);
					if(templateName == null || templateName.length() == 0)
						continue;
					String templateWorkstepId = workstepIdList.get(i);
					
					SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, template " + templateName + " wird geladen!");
					
					templateDefinitionList.add(new TemplateDefinition(protocol, serverName, portnumber, path, templateWorkstepId, templateName));
				}
				if(templateDefinitionList.size() > 0)
					TemplateHandler.processTemplatesFromIntent(templateDefinitionList);
					
				return;
			}
			
			WorkstepDocument preservedCurrentWsDoc = mWorkstepDocument;
			
			loadWorkstepsFromNewWorkstepList(workstepIdList, folderList, serverName, portnumber, protocol, path, forceReInitialization);
			
			if(AppContext.isCurrentActivityCaptureSignature() || workstepIdList.size() != 1) {
				// keep the previously displayed workstep as the current one and load the rest in the background
				if(preservedCurrentWsDoc != null) {
					mWorkstepDocument = preservedCurrentWsDoc;
					
					loadWorkstepDocumentToScreen(true, false, true);	// load it now
				}
				else {
					mWorkstepDocument = null;
				}
				
				startWorkstepDownloadInBackground();
			}
			else {
				loadWorkstepDocumentToScreen(true, false, true);
			}
		}
		else {
			SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, kein significant scheme: "  + uriScheme);
			
			ArrayList<Uri> uriList = new ArrayList<>();
			uriList.add(uri);
			
			loadWorkstepFromNonSignificantUri(intent, uriList, forceReInitialization, forceReload);
		}
	}

	public static void loadWorkstepFromNonSignificantUri(ArrayList<Uri> uriList, boolean forceReInitialization) {
		loadWorkstepFromNonSignificantUri(null, uriList, false, forceReInitialization);
	}


    private static String getBaseFileName(final String iName)
    {
        // Returns null for a null name and for names that have no usable last part ("", "/", ".",
        // "..").
        if (iName == null)
        {
            return null;
        }
        // Backslashes become slashes first so File.getName() strips every directory part, e.g.
        // "..\\docs\\a.pdf" gives "a.pdf". The name comes from the URI provider and is later used
        // as a bare file name.
        final String theName = new File(iName.replace('\\', '/')).getName();
        if (theName.isEmpty() || theName.equals(".") || theName.equals(".."))
        {
            return null;
        }
        return theName;
    }
    public static void loadWorkstepFromNonSignificantUri(final Intent iIntent, final ArrayList<Uri> iUriList,
                                                         final boolean iCreateForegroundTasks, final boolean iIsNewEnvelope)
    {
        // A null or empty list is only logged; no dialog is shown.
        if (iUriList == null || iUriList.isEmpty())
        {
            SIGNificantLog.e("Significant", "Significant loadWorkstepFromNonSignificantUri, keine URI daten zum starten erhalten!", null);
            return;
        }

        final ArrayList<PDFDocument> theWorkstepDocumentsFromUri = new ArrayList<>();

        InputStream likeINeedThatInStream = null;
        for (final Uri theUri : iUriList)
        {
            final String theScheme = theUri.getScheme();

            // Reset per URI so the finally block closes only the stream opened in this pass.
            likeINeedThatInStream = null;
            String urifilename = null;
            boolean theFilePathExists = false;

            // check for read permissions for file uris only
            final ContentResolver cR = AppContext.mCurrentActivity.getContentResolver();
            if (theScheme.equalsIgnoreCase("file"))
            {
                final boolean theReadExternalStoreAuthorized = PermissionsHandler.sharedInstance().requestReadExternalStoragePermission(AppContext.mContext, theUri,
                        iCreateForegroundTasks, iIsNewEnvelope);

                if (!theReadExternalStoreAuthorized)
                {
                    // if the permission state is DENIED_ALWAYS we have to show a note that tells the user he needs to activate
                    // the external storage permission
                    if (PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.READ_EXTERNAL_STORAGE) == PermissionState.DENIED_ALWAYS)
                    {
                        AppContext.mCurrentActivity.showDialog(118);
                    }
                    // This returns from the whole method, not just this URI, so later URIs are
                    // skipped and documents already collected are never passed on.
                    return;
                }
            }

            try
            {
                if (!theScheme.equalsIgnoreCase("file"))
                {
                    // firstly we try to open the stream (in order to catch error explicitly) and then we try getting the filename
                    Cursor theCursor = null;
                    try
                    {
                        // The stream is opened before the query so that an unreadable URI fails
                        // here; any exception only leaves the stream or name null, which is
                        // reported below.
                        likeINeedThatInStream = cR.openInputStream(theUri);
                        theCursor = cR.query(theUri, null, null, null, null);
                        if (theCursor != null && theCursor.moveToFirst())
                        {
                            // I ONLYZ want the name
                            int filenameidx = theCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            // getColumnIndex returns -1 when the provider has no DISPLAY_NAME
                            // column.
                            if (filenameidx >= 0 && theCursor.moveToFirst())
                            {
                                urifilename = getBaseFileName(theCursor.getString(filenameidx));
                                SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, urifilename von cursor.getString: " + urifilename);
                            }
                        }
                        else // TODO: there might be other mime types for that
                        {
                            // Without a cursor row the name is taken from the intent's MIME type;
                            // any other type leaves it null.
                            if ((iIntent != null && iIntent.getType().equals("application/xml")) ||
                                    (iIntent.getType().equals("text/xml")))
                            {
                                urifilename = "no_name.xml";  // hardcoded for significant control files
                            }
                            else if (iIntent.getType().equals("application/pdf"))
                            {
                                urifilename = "no_name.pdf";
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (theCursor != null)
                            theCursor.close();
                    }
                }
                else
                {
                    // for file: uris we use the LastPathSegment
                    // (while using OpenableColumns.DISPLAY_NAME isnt suitable for file: files)
                    try
                    {
                        urifilename = getBaseFileName(theUri.getLastPathSegment());
                        // open the input stream here so that access errors show up early
                        likeINeedThatInStream = cR.openInputStream(theUri);
                        SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, urifilename von getLastPathSegment: : " + urifilename);
                        theFilePathExists = true;
                    }
                    catch (SecurityException e)
                    {
                        e.printStackTrace();
                    }
                }

                // A missing name or stream shows the path error for this URI only; the loop goes
                // on with the next one.
                if (urifilename == null || likeINeedThatInStream == null)
                {
                    SIGNificantLog.e("Significant", "Significant, loadWorkstepDocumentFromUri: urifilename: " + urifilename + ", Adhoc Workstep wurde nicht erstellt", null);
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);
                }
                else
                {
                    SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, urifilename: " + urifilename + ", inputstream vom resolver hat " + likeINeedThatInStream.available() + " bytes, die ich jetzt lese!");

                    byte[] fileBytes = null;
                    try
                    {
                        fileBytes = FileHandler.inputStreamToByteArray(likeINeedThatInStream);
                    }
                    catch (OutOfMemoryError ome)
                    {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MEMORY);
                        continue;
                    }

                    boolean kioskModeStarting = false;
                    // Because && binds tighter than ||, this branch runs when the intent type is
                    // an XML type or the name ends in ".xml" or ".significant". The ".xml" check
                    // lowercases with the display locale on API 24 (N) and later, before that the
                    // default locale; the ".significant" check uses the root locale, so an
                    // uppercase name also matches on a Turkish device.
                    if (iIntent != null && iIntent.getType() != null && (iIntent.getType().equals("text/xml") || iIntent.getType().equals("application/xml")) ||
                            urifilename.toLowerCase(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(".xml") ||
                            urifilename.toLowerCase(Locale.ROOT).endsWith(".significant"))
                    {
                        // In the standalone app an XML file is first read as advertisement screens
                        // and, if it has none, as a product license. Otherwise it is read as a
                        // bulk load control file.
                        if (AppContext.isStandaloneApp())
                        {
                            kioskModeStarting = KioskAdvertisementHandler.getAdvertisementScreensFromString(new String(fileBytes, "UTF-8"));
                            if (!kioskModeStarting)
                            {
                                // no advertisement screens, so the file is treated as a product license
                                try
                                {
                                    final ProductLicense productLicense = ProductLicense.FromByteArray(fileBytes);
                                    LicenseHandler.processLicenseFromIntent(productLicense);
                                } catch (ProductLicenseException p)
                                {
                                    p.printStackTrace();
                                    SIGNificantLog.w("Significant", "found no ProductLicense file!");
                                    SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.error_license_not_found), Toast.LENGTH_LONG).show();
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                    SIGNificantLog.w("Significant", "No valid ProductLicense file!");
                                    SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.error_license_file_not_valid), Toast.LENGTH_LONG).show();
                                }
                            }
                        } else
                        {
                            SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, found significant control file");
                            WorkstepDocumentHandler.getWorkstepsFromBulkLoadXMLFileString(new String(fileBytes, "UTF-8"));
                        }
                    }
                    else if ((iIntent != null && iIntent.getType() != null && iIntent.getType().equals("application/pdf")) ||
                            (urifilename.toLowerCase(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(".pdf")))
                    {
                        // clear the stored async task if still set
                        DocumentImage.mAsyncWebServiceTask =
                                GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        SIGNificantLog.d("onActivityResult, start des backgroundtasks!");
                        // The path and name given here are replaced below by either the URI's path
                        // or the default names.
                        final PDFDocument thePDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath, "attachment.pdf");

                        // test if we cant simply use a filepath instead of the filebytes
                        if (theFilePathExists)
                        {
                            final String filepath = theUri.getPath();
                            // can I write to the directory?
                            // Regardless of what getPath() returns, we can use the bytes aproach
                            final File existfile = new File(filepath);
                            if (existfile.getParentFile().canWrite())
                            {
                                thePDFDocument.setFilewithAbsolutePath(theUri.getPath());
                            } else
                            {
                                thePDFDocument.useDefaultNames();
                                thePDFDocument.setFileNameOnly(urifilename);
                            }
                        } else
                        {
                            thePDFDocument.useDefaultNames();
                            thePDFDocument.setFileNameOnly(urifilename);
                        }

                        thePDFDocument.mDocumentPassword = null;
                        SIGNificantLog.d("Significant", "aus dem intent ermittelte namen und pfade: mPDFFilePath: " + thePDFDocument.getFilePathOnly() + ", mPDFFilewithAbsolutePath: " + thePDFDocument.getFilewithAbsolutePath() + ", mPDFFileNameOnly: " + thePDFDocument.getFileNameOnly() + ", mProcessedPDFFilename: " + thePDFDocument.getProcessedFilename());

                        // fill the documemt
                        try
                        {
                            // The bytes are set in every case, also when the document points at
                            // the original file path.
                            thePDFDocument.setBytes(fileBytes);
                            theWorkstepDocumentsFromUri.add(thePDFDocument);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // kioskModeStarting can only be true in the standalone app when the file held
                    // advertisement screens.
                    if (kioskModeStarting)
                    {
                        try
                        {
                            // start the ad mode
                            KioskAdvertisementHandler.startAdvertisementModeActivity();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.KIOSK_ADVERTISEMENT_MODE_SHOW_FAILED);
                        }
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);
            }
            finally
            {
                // Closing failures are only printed, so one URI cannot stop the others from
                // loading.
                try
                {
                    if (likeINeedThatInStream != null)
                    {
                        likeINeedThatInStream.close();
                    }
                }
                catch (IOException ee)
                {
                    ee.printStackTrace();
                }
            }
        }

        // Only PDF files are collected here; XML files were already handled inside the loop.
        if (!theWorkstepDocumentsFromUri.isEmpty())
        {
            // Client app with ad hoc creation allowed: all collected documents go into one
            // envelope, but only when no upload is pending (null and empty both count as none). If
            // an upload is pending, the wait dialog is shown and the documents are not used.
            if (AppContext.isClientApp() && AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_allow_adhoc_envelope_creation), false) && (sCurEnvelopeDocumentsToUpload == null || (sCurEnvelopeDocumentsToUpload != null && sCurEnvelopeDocumentsToUpload.isEmpty())))
            {
                prepareAdhocWorkstepCreation(theWorkstepDocumentsFromUri, true, iIsNewEnvelope);
            }
            else if (AppContext.isClientApp() && AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_allow_adhoc_envelope_creation), false))
            {
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ERROR_WAIT_ENVELOPE_UPLOAD);
            }
            else
            {
                for (int cnt = 0; cnt < theWorkstepDocumentsFromUri.size(); cnt++)
                {
                    // Outside the ad hoc envelope path each document gets its own workstep; the
                    // third argument is true only for the first one (cnt 0).
                    prepareAdhocWorkstepCreation(theWorkstepDocumentsFromUri.get(cnt), null, cnt >= 1 ? false : true, iIsNewEnvelope, null);
                }
            }
        }
    }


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


	
	 @SuppressWarnings("unchecked")
	 public static HashMap<String, String> loadRecentWorkstepDocumentLinkMapfromFile()
	 {
		 // Stays null when nothing has been saved yet or the file can't be read, so callers must
		 // handle null.
		 HashMap<String, String> recentLinks = null;
		 FileInputStream fis = null;
		 ObjectInputStream ois = null;
		 try
		 {
			 fis = AppContext.mContext.openFileInput("recentWorkstepDocLinks");
			 ois = new ObjectInputStream(fis);
			 recentLinks = (HashMap<String, String>) ois.readObject();
		 }
		 catch(FileNotFoundException e)
		 {
			 // nothing saved yet
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
		 finally
		 {
			 GeneralUtils.closeQuietly(fis);
			 GeneralUtils.closeQuietly(ois);
		 }
		 return recentLinks;
	 }

	
	 public static void removeDocumentFromHashMaps(String filewithAbsolutePath, String workstepId)
	 {
		 boolean found = false;
		 for(Map.Entry<String, PDFDocument> entry1 : sDocumentsToUpload.entrySet()) 
   		 {
			 // A path matches when either string contains the other, so a shorter key can match
			 // several longer paths; only the first matching entry is removed.
			 if(filewithAbsolutePath.contains(entry1.getKey()) || entry1.getKey().contains(filewithAbsolutePath))
			 {
				 for(Map.Entry<String, String>entry2 : sDocumentsToUploadIdRelations.entrySet())
				 {
					 if(entry2.getValue().equals(workstepId))
					 {
						 // Both maps are keyed by the same file path, so the relation entry is
						 // removed with the document's key. The break right after keeps iteration
						 // from going on over the modified map.
						 sDocumentsToUpload.remove(entry1.getKey());
						 sDocumentsToUploadIdRelations.remove(entry1.getKey());
						 found = true;
						 break;
					 }
				 }
				 if(found)
				 {
					 break;
				 }
			 }
		 }
     }
	
	 
	 @SuppressLint("NewApi")
	 public static void uploadDocumentParallelChunked(PDFDocument document, String syncStateId, int threadId, boolean showWorksteplistAfterUpload, boolean showAllErrorsInDialogue)
	 {
		 if(AppContext.isStandaloneApp())
		 {
			 return;
		 }

		 if(document == null)
		 {
			 return;
		 }
		 
		 WorkstepDocument correspondingWorkstepDocument = findTemplateBasedWorkstep(document);
		 PDFDocument documentToGetBytes = document;
		 String workstepId = "";
		 if(correspondingWorkstepDocument != null)
		 {
			 // Without envelopes, the bytes come from the workstep's own document instead of the
			 // one passed in.
			 if(correspondingWorkstepDocument.hasEnvelopes() == false)
			 {
			     documentToGetBytes = correspondingWorkstepDocument.getDocument();
			 }
			 workstepId = correspondingWorkstepDocument.getWorkstepId();
			 // This has to run before the uploader is given sWebService and its server for the
			 // transaction information.
			 AppMembers.sWebService.setURLpre(correspondingWorkstepDocument.mURLpre);
		 }

		 SIGNificantLog.d("uploadDocumentParallelChunked: " + syncStateId);
		 int maxByteSize = documentToGetBytes.getBytes().length;
		 int offset = documentToGetBytes.getBytePosition();

		 SIGNificantLog.d("uploadDocumentParallelChunked - documentToGetBytes.getDocId() = " + documentToGetBytes.getDocId());
		 // If docId == null, then don't upload chunked, instead begin the regular way
		 if(documentToGetBytes.getDocId() == null)
		 {
			 // chunks of 256 KB
			 byte[] byteArray = new byte[AsyncMethods.UPLOADCHUNKSIZE];
			 // The last chunk is shortened to the bytes left. For example, with 600000 bytes and
			 // offset 524288, the chunk is 75712 bytes.
			 if(maxByteSize - offset < AsyncMethods.UPLOADCHUNKSIZE)
			 {
				 byteArray = new byte[maxByteSize - offset];
			 }

			 System.arraycopy(documentToGetBytes.getBytes(), offset, byteArray, 0, byteArray.length);

			 int timetolive = 0;
			 FileInputStream fis = null;
			 if(correspondingWorkstepDocument != null)
			 {
				 try 
				 {
					 // Load XMLString form config files
					 File configFile = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(correspondingWorkstepDocument.getWorkstepId()) + File.separator +"originalWorkstepConfiguration.xml" );
					 fis = new FileInputStream(configFile);
					 // The resource default is used when the configuration gives no value. Any
					 // read or parse error also falls back to that default.
					 timetolive = XmlHandling.getTimeToLiveFromConfigXML(fis, Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)));
				 } 
				 catch(Exception e) 
				 {
					 e.printStackTrace();
					 timetolive = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive));
				 }
				 finally
				 {
					 GeneralUtils.closeQuietly(fis);
				 }
			 }
			 else
			 {
				 // Load XMLString form app ressources
				 timetolive = XmlHandling.getTimeToLiveFromConfigXML(AppContext.mResources.openRawResource(R.raw.createadhocworkstep), Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)));
			 }

			 // This only lowers the time to live to the non-paying limit and never raises it.
			 if(LicenseCombinationHandler.sharedInstance().reduceTimeToLive())
			 {
				 int nonPayingTimeToLive = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive_non_paying_users));
				 if(timetolive > nonPayingTimeToLive)
				 {
					 SIGNificantLog.d("DocumentImage, uploadDocumentParallelChunked, setting timetolive for nonPayingUser to " + nonPayingTimeToLive);
					 timetolive = nonPayingTimeToLive;
				 }
			 }

			 ConfigChangeAwareDocumentUploadAsyncTask chunkUploader = new ConfigChangeAwareDocumentUploadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
			 if(threadId == -1)
			 {
				 // The offset is part of the task id, so each chunk of the same document gets its
				 // own id. A threadId of -1 leaves the thread number out.
				 chunkUploader.mTaskID = "UploadTask_" + workstepId + "_" + documentToGetBytes.getDocId() + "_" + document.getFilewithAbsolutePath() + "_" + Integer.toString(offset);
			 }
			 else
			 {
				 chunkUploader.mTaskID = "UploadTask_" + workstepId + "_" + documentToGetBytes.getDocId() + "_" + document.getFilewithAbsolutePath() + "_" + threadId + "_" + Integer.toString(offset);
			 }

			 WorkstepSyncState workstepSyncState = SyncStateManager.sharedInstance().addItem(WorkstepSyncStateType.URL, null, Uri.parse("file:///" + document.getFilewithAbsolutePath()), SyncState.downloading);
			 // Progress is counted in kilobytes, so a document under 1024 bytes has a maximum of
			 // 0.
			 workstepSyncState.setProgressMax(maxByteSize/1024);
			 DocumentImage.updateGlobalSyncState();
			 chunkUploader.mSyncStateId = workstepSyncState.getSyncStateId();
			 chunkUploader.setOffset(offset);
			 chunkUploader.setFileId(documentToGetBytes.getDocId());
			 chunkUploader.setChunkBytes(byteArray);
			 chunkUploader.setTimetolive(timetolive);
			 chunkUploader.setWebService(AppMembers.sWebService);
			 chunkUploader.setTransactionInformationXMLString(new TransactionInformation(AppMembers.sWebService.getServer()).toXMLString());
			 chunkUploader.setShowErrorDialogInCaseOfError(showAllErrorsInDialogue); // Here errors of each chunk-upload thread will be shown.
			 chunkUploader.setShowWorkstepAfterCreation(showWorksteplistAfterUpload);
			 chunkUploader.setDocumentByteSize(maxByteSize);
			 chunkUploader.setDocumentName(documentToGetBytes.getFileNameOnly());
			 chunkUploader.mWorkstepDocument = correspondingWorkstepDocument;
			 ThreadPool.sharedInstance().enqueue(chunkUploader);
			 
			 offset += byteArray.length;
		 }
		 else
		 {
			 // Upload first chunks, use for-loop to start as many threads as the ThreadPool supports
			 for(int i = 0; i < ThreadPool.sharedInstance().getMaxRunningTasks() && offset < maxByteSize; ++i)
			 {
				 byte[] byteArray = new byte[AsyncMethods.UPLOADCHUNKSIZE];
				 if(maxByteSize - offset < AsyncMethods.UPLOADCHUNKSIZE)
				 {
					 byteArray = new byte[maxByteSize - offset];
				 }

				 System.arraycopy(documentToGetBytes.getBytes(), offset, byteArray, 0, byteArray.length);

				 ConfigChangeAwareDocumentUploadAsyncTask chunkUploader = new ConfigChangeAwareDocumentUploadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
				 if(threadId == -1)
				 {
					 chunkUploader.mTaskID = "UploadTask_" + workstepId + "_" + documentToGetBytes.getDocId() + "_" + document.getFilewithAbsolutePath() + "_" + Integer.toString(offset);
				 }
				 else
				 {
					 chunkUploader.mTaskID = "UploadTask_" + workstepId + "_" + documentToGetBytes.getDocId() + "_" + document.getFilewithAbsolutePath() + "_" + threadId + "_" + Integer.toString(offset);
				 }
				 chunkUploader.mSyncStateId = syncStateId;
				 chunkUploader.setOffset(offset);
				 chunkUploader.setFileId(documentToGetBytes.getDocId());
				 chunkUploader.setChunkBytes(byteArray);
				 chunkUploader.setWebService(AppMembers.sWebService);
				 chunkUploader.setTransactionInformationXMLString(new TransactionInformation(AppMembers.sWebService.getServer()).toXMLString());
				 chunkUploader.setShowErrorDialogInCaseOfError(showAllErrorsInDialogue); // Here errors of each chunk-upload thread will be shown.
				 chunkUploader.setShowWorkstepAfterCreation(showWorksteplistAfterUpload);
				 chunkUploader.mWorkstepDocument = correspondingWorkstepDocument;
				 ThreadPool.sharedInstance().enqueue(chunkUploader);

				 offset += byteArray.length;
			 }
		 }

		 // Stores where the next call has to continue, for example 1048576 after four full chunks
		 // from 0.
		 documentToGetBytes.setBytePosition(offset);
	 }
	  
	 
	/**
	 * prueft, ob die entsprechende id gesetzt ist, wenn es die id zu laden ist, dann wird sie auf den bildschirm geladen!
	 */
	public static void loadPreservedDocumentToScreen()
	{
		Resources r = AppContext.mResources;
    	SIGNificantLog.i("Significant", "Significant loadPreservedDocumentToScreen, es wird das letzte dokument angezeigt, wenn erw\u00fcnscht!)");
    	
		boolean preserveDocument      	= AppContext.mPreferences.getBoolean(r.getString(R.string.pref_key_preserve_active_document), r.getBoolean(R.bool.pref_default_preserve_active_document));
    	long    rememberTime    		= AppContext.mPreferences.getLong(r.getString(R.string.pref_key_preserved_document_locking_ended), -1);
    	long    currentTime     		= Calendar.getInstance().getTimeInMillis();
    	// With the default of -1 and no stored end time, the document never counts as locked.
    	boolean isDocumentPreserved 	= LockPatternHandler.sDocumentLockingEnabled && currentTime < rememberTime;
    	
    	SIGNificantLog.i("Significant", "Significant loadPreservedDocumentToScreen, setting preserve document (=" + preserveDocument + ") | preserve locked document (=" + isDocumentPreserved + ")");
    	
    	// nur laden, wenn diese option gewünscht ist oder das dokument gesperrt bleibt
    	if(preserveDocument | isDocumentPreserved)
    	{
    		String workstepId = AppContext.mPreferences.getString(r.getString(R.string.pref_key_preserved_document), null);
    		
    		try 
    		{
    			// versuchen, eines der enumwerte zu laden!
    			if(AppMembers.sDocumentView != null)
    			{
    				// If the stored value is a BackgroundImageType name, only the background type
    				// is set and no workstep is loaded.
    				AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.valueOf(workstepId);
    			}
			}
    		catch(Exception e) 
			{	
    			if(AppMembers.sDocumentView != null)
    				AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Idle;
    			
				if(workstepId != null && WorkstepDocumentHandler.mWorkstepDocumentList != null && WorkstepDocumentHandler.mWorkstepDocumentList.size() > 0)
				{					
					WorkstepDocument worksteptodisplay = null;
					for(WorkstepDocument docIt : WorkstepDocumentHandler.mWorkstepDocumentList)
					{
						if(docIt.getWorkstepId().equals(workstepId))
						{
							worksteptodisplay = docIt;
							break;
						}
					}
					
					if(worksteptodisplay != null)
					{
						// The workstep's own URL and credentials are set before the web service is
						// rebuilt, so the load below talks to that workstep's server.
						mWorkstepDocument = worksteptodisplay;
						WebService.setAuthInRequestHeaderProperties(
								mWorkstepDocument.mURLpre, 
								mWorkstepDocument.mServerUsername, 
								mWorkstepDocument.mServerPassword, 
								mWorkstepDocument,
								false);
						AppMembers.sWebService = new WebService(mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
	
						SIGNificantLog.i("Significant", "DocumentImage, loadPreservedDocumentToScreen, habe workstepdocument mit id "+workstepId+" aus den prefs gelesen und gefunden und aktiviert!");
						loadWorkstepDocumentToScreen(false, false, true);
						
						if(isDocumentPreserved)
						{
							DateFormat formatter = DateFormat.getTimeInstance();
							Date time = new Date(rememberTime);
							
							Bundle bundle = new Bundle();
							
							if(formatter != null)
							{
								bundle.putString("SPECTATOR_MODE_END_TIME", formatter.format(time));
							}
							else
							{
								bundle.putString("SPECTATOR_MODE_END_TIME", time.toLocaleString());
							}
							
							DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_PRESERVED_DOCUMENT_LOCKED, bundle);
							// Keeps the document locked until the stored end time.
							LockPatternHandler.lockCurrentWorkstepDocument(rememberTime);
						}
					}
				}
				
				// This also runs when no stored workstep was found, and then refreshes the views
				// with whatever workstep was active before.
				if(mWorkstepDocument != null)
				{
					if(NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
						NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(mWorkstepDocument);
					
					if(ThumbnailHandler.sharedInstance().mThumbnailListView != null)
						ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(mWorkstepDocument);
				}
			}
    	}
	}
	
	/**
	* Lädt eine liste von gescannten workstepId in den internen Datenpool und verknüpft sie mit dem Ziel Server!
	*/
	public static void loadWorkstepsFromNewWorkstepList(ArrayList<String> workstepIds, ArrayList<Folder> folders, String server, int port, String protocol, String path, boolean credentialsFromPrefs)
	{
		if(workstepIds != null && workstepIds.isEmpty() == false)
		{
			String baseUrl = protocol + "://" + server + (port > 0 ? ":" + port : "");
			
			String serverPath = (path == null) ? "" : path;
			String customPath = CheckString.addSlash2Path(serverPath);
			String baseUrlWithPath = baseUrl + customPath;
			
			String urlpre = baseUrlWithPath + "/WorkstepController.";

	    	int currentFolderIndex = 0;

	    	if(mWorkstepDocumentList == null)
	    	{
	    		SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, erzeuge neue leere mWorkstepDocumentList!");
	    		mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
	    	}
	    	
	    	// After the loop, this refers to the workstep of the last id in the list.
	    	mWorkstepDocument = null;
			for(String id : workstepIds)
			{
				// See if Workstep is already in the local list, but ignore old entries (if the server urlpre differs)
				boolean workstepAlreadyInList = false;
				for(WorkstepDocument wd : mWorkstepDocumentList)
				{
					// The id alone is not enough. The controller URL has to match too, ignoring
					// case, or an entry from another server would be reused.
					if(	wd.getWorkstepId().equals(id) && 
						wd.mURLpre.equalsIgnoreCase(urlpre))
					{
						workstepAlreadyInList = true;
						SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, eintrag mit id "+id+" wurde schon in recent list gefunden, und wird ignoriert!");
						
						// setzen des gescannten Docs!
						mWorkstepDocument = wd;
						WebService.setAuthInRequestHeaderProperties(
								mWorkstepDocument.mURLpre, 
								mWorkstepDocument.mServerUsername, 
								mWorkstepDocument.mServerPassword, 
								mWorkstepDocument,
								false);
						AppMembers.sWebService = new WebService(mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
						
						break;
					}
				}
				
				if(workstepAlreadyInList == false)
				{
					// Activate workstep link, this will load infos later on separately in the background, to not block here
					SIGNificantLog.i("Significant", "DocumentImage, loadWorkstepDocumentFromUri, create new local workstep document with id " + id + " from server url " + baseUrlWithPath);

					mWorkstepDocument = new WorkstepDocument(id);
					mWorkstepDocument.mPageIndex = 0; // start at the first page
					mWorkstepDocument.mDocRefNumber = 1;
					mWorkstepDocument.mURLpre = urlpre;
					// Folders are taken by position, so the list needs an entry for every workstep
					// id.
					mWorkstepDocument.mFolder = folders.get(currentFolderIndex);

					boolean saveCredentials = (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_server_save_all_credentials), AppContext.mResources.getBoolean(R.bool.pref_default_server_save_all_credentials)));
					SIGNificantLog.d("DocumentImage, loadWorkstepDocumentFromUri, save-checkbox: " + saveCredentials);

		 			if(saveCredentials)
		 			{
		 				// When credentials are not saved, they are tied to the current session id.
		 				mWorkstepDocument.mUseCredentialsOnlyInSessionId = null;
		 			}
		 			else
		 			{
		 				mWorkstepDocument.mUseCredentialsOnlyInSessionId = AppMembers.sSessionId;
		 			}
		 			
		 			String username = null;
		 			String password = null;
		 			if(!credentialsFromPrefs)
		 			{
		 				String encodedLoginString = AppMembers.sRequestHeaderProperties.get("Authorization");
						if(encodedLoginString != null)
				         {
							String[] loginParts = encodedLoginString.split(":");
				        	// Username and password stay null unless the Authorization value
				        	// contains a colon.
				        	if(loginParts.length > 1)
				        	{
				        		username = loginParts[0];
				        		password = loginParts[1];
				        	}
	      				 }
		 			}
		 			else
		 			{
		 				SharedPreferences p = AppContext.mPreferences;
		 				Resources r = AppContext.mResources;
		 				Uri configuredServerUri = Uri.parse(p.getString(r.getString(R.string.pref_key_server_url), r.getString(R.string.pref_default_server4_url)));
		 				if(server.equalsIgnoreCase(configuredServerUri.getHost()) && protocol.equalsIgnoreCase(configuredServerUri.getScheme()))
		 				{
		 					username = p.getString(r.getString(R.string.pref_key_server_username), "");
		 					password = p.getString(r.getString(R.string.pref_key_server_password), "");
		 				}
		 			}
					 			
		 			WebService.setAuthInRequestHeaderProperties(
		 					baseUrlWithPath, 
		 					username, 
		 					password, 
		 					mWorkstepDocument,
		 					credentialsFromPrefs);
					AppMembers.sWebService = new WebService(urlpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
					
					// mimic the usual load-behaviour of a pdf document file
					mWorkstepDocument.mPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath);
					mWorkstepDocument.getDocument().useDefaultNames();
					
					mWorkstepDocumentList.add(mWorkstepDocument);
					
					if(FolderHandler.sFolderList != null)
					{
						FolderHandler.sFolderList.addFolder(mWorkstepDocument.mFolder);
					}
					
					// The list is sorted after each addition, so it stays in order while further
					// ids are handled.
					Collections.sort(mWorkstepDocumentList, getDefinedWorkstepComparator());

					// uri handling for controller urls
					String uriWithSchemeAndHost = AppMembers.sUrlKeySignificantScheme + "://launch.signing-app.example";
					String uriWithWorkstepId = uriWithSchemeAndHost + "?WorkstepId=" + id;
					String uriWithServerUrl = uriWithWorkstepId + "&server=" + server;
					if(port > 0)
					{
						uriWithServerUrl = uriWithServerUrl + "&port=" + port;
					}
					if(serverPath.trim().length() > 0)
					{
						uriWithServerUrl = uriWithServerUrl + "&path=" + serverPath;
					}
					uriWithServerUrl = uriWithServerUrl + "&" + "protocol=" + protocol;
					
					Uri targetUri = Uri.parse(uriWithServerUrl);
					
					// add a workstep link sync state, so the workstep document gets downloaded
					SyncStateManager.sharedInstance().addItem(WorkstepSyncStateType.WorkstepLink, mWorkstepDocument, targetUri, SyncState.downloading);
					
					DocumentImage.updateGlobalSyncState();
				}
				else
				{
					// Update sync state, so these workstep links get (re)synced
					SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(id, SyncState.downloading);
					DocumentImage.updateGlobalSyncState();
				}
				
				// The index also advances for ids that were already in the list, so it keeps pace
				// with workstepIds.
				++currentFolderIndex;
			}
			
			// Once the loop has run, mWorkstepDocument is set. The background download therefore
			// only starts when the last workstep already has info and all its page images.
			if(mWorkstepDocument == null || 
				(mWorkstepDocument != null && 
				 mWorkstepDocument.mWorkstepInfo != null &&
				 mWorkstepDocument.allPageImagesDownloaded()))
			{
				startWorkstepDownloadInBackground();
			}
		}
	}


	public static boolean getWorkstepsFromBulkLoadXMLFileString(String xmlString) {
		if (TextUtils.isEmpty(xmlString)) { return false; }

		SAXBuilder builder = new SAXBuilder();
		// external entities are resolved to empty content
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Element rootElement;
		int workstepsFound = 0;
		boolean bTemplateSet = false, bFolderSet = false, bWorkstepSet = false;
		boolean advertisementScreensProcessed = false;
		// The document open before parsing is kept so that, when worksteps are found, it can be
		// put back and shown again.
		WorkstepDocument backupWD = WorkstepDocumentHandler.mWorkstepDocument;

		try {
			rootElement = builder.build(new StringReader(xmlString)).getRootElement();
			// Folders, root-level worksteps and templates are read only by the client app;
			// advertisement screens are read in every mode.
			if (AppContext.isClientApp()) {
				Pair<Integer, Integer> folders = FolderHandler.getFoldersFromBulkLoadXML(rootElement);
				// A folder result counts as set when either value of the pair is above zero.
				if ((folders != null && folders.first > 0) || (folders != null && folders.second > 0)) {
					bFolderSet = true;
				}

				// The pair's second value is counted as worksteps, so worksteps found through
				// folders add to the root-level ones.
				workstepsFound = folders != null ? folders.second : 0;

				int workstepsFoundFromRootLevel = getWorkstepsFromBulkLoadXML(rootElement);
				workstepsFound += workstepsFoundFromRootLevel;

				if (workstepsFoundFromRootLevel > 0) {
					bWorkstepSet = true;
				}

				bTemplateSet = TemplateHandler.getTemplatesFromBulkLoadXml(rootElement);
			}

			advertisementScreensProcessed = KioskAdvertisementHandler.getAdvertisementScreensFromXML(rootElement);
		} catch (IOException | JDOMException e1) {
			e1.printStackTrace();
			return false;
		}

		if (advertisementScreensProcessed) {
			// If advertisement mode cannot start, an error dialog is shown and processing
			// continues.
			try {
				KioskAdvertisementHandler.startAdvertisementModeActivity();
			} catch (Exception e) {
				e.printStackTrace();
				DialogHandler.getInstance().showGenericDialog(DialogType.KIOSK_ADVERTISEMENT_MODE_SHOW_FAILED);
			}
		}

		// The error dialog appears only when none of templates, folders, root-level worksteps or
		// advertisement screens were found.
		if ((bTemplateSet | bFolderSet | bWorkstepSet | advertisementScreensProcessed) == false) {
			Bundle paramsBundle = new Bundle();
			paramsBundle.putBoolean("BULKLOAD_ERROR_EMPTY", !bWorkstepSet);
			DialogHandler.getInstance().showGenericDialog(DialogType.INVALID_BULKLOADFILE_ERROR, paramsBundle);
		}

		// A download is started only when folders and root level together give at least one
		// workstep.
		if (workstepsFound >= 1) {
			if (backupWD != null) {
				WorkstepDocumentHandler.mWorkstepDocument = backupWD;
				loadWorkstepDocumentToScreen(true, false, true);
			}
			else {
				WorkstepDocumentHandler.mWorkstepDocument = null;
			}
			startWorkstepDownloadInBackground();
		}

		// In the client app the result ignores advertisement screens; in other modes it reflects
		// only them.
		return AppContext.isClientApp() ? (bTemplateSet | bFolderSet | bWorkstepSet) : advertisementScreensProcessed;
	}

	private static int getWorkstepsFromBulkLoadXML(final Element rootElement) {
		// The root must be named SIGNificantControl and have children; otherwise nothing is
		// counted.
		if (!rootElement.getName().equals("SIGNificantControl")) {
			SIGNificantLog.e("Significant", "getWorkstepsFromBulkLoadXML, falscher root node " + rootElement.getName() + "!", null);
			return 0;
		} else if (rootElement.getChildren().isEmpty()) {
			SIGNificantLog.e("Significant", "getWorkstepsFromBulkLoadXML, empty root node " + rootElement.getName() + "!", null);
			return 0;
		}

		List<Element> bulkloadingChilds = rootElement.getChildren("Bulkloading", rootElement.getNamespace());
		if (bulkloadingChilds == null) { return 0; }

		int workstepCount = 0;
		// a port given by an earlier element is kept for the following ones
		int port = 0;
		for (Element bulkloadingElement: bulkloadingChilds) {

			String serverUrl = bulkloadingElement.getAttributeValue("server");
			String protocol = bulkloadingElement.getAttributeValue("protocol");
			String portStr = bulkloadingElement.getAttributeValue("port");

			if (portStr != null && !portStr.isEmpty()) {
				try {
					// A port that does not parse is ignored, so the previous element's port, or 0
					// before any, is used.
					port = Integer.parseInt(portStr);
				} catch (Exception e) {  }
			}
			String path = bulkloadingElement.getAttributeValue("path");

			SIGNificantLog.d("getWorkstepsFromBulkLoadXML, server: " + serverUrl + ", port: " + portStr + ", protocol: " + protocol + ", path: " + path);
			// A missing or blank server ends the whole scan with 0, even if earlier elements were
			// already passed to processWorkstepElements.
			if ((serverUrl == null) || (serverUrl.trim().length() == 0))
				return 0;
			// A missing or blank protocol falls back to http.
			if ((protocol == null) || (protocol.trim().length() == 0))
				protocol = "http";

			List<Element> workstepElementsFromEnvelope = null;
			// worksteps nested in a Worksteps element
			Element workstepsElements = bulkloadingElement.getChild("Worksteps", rootElement.getNamespace());
			if (workstepsElements != null) {
				workstepElementsFromEnvelope = workstepsElements.getChildren("Workstep", rootElement.getNamespace());
			}

			final List<Element> workstepElements = bulkloadingElement.getChildren("Workstep", rootElement.getNamespace());
			// An element with neither kind of workstep is skipped and adds nothing to the count.
			if ((workstepElementsFromEnvelope == null || workstepElementsFromEnvelope.isEmpty()) && (workstepElements == null || workstepElements.isEmpty())) {
				// no worksteps found, continue with next bulkloadingElement
				continue;
			}

			processWorkstepElements(workstepElementsFromEnvelope, serverUrl, port, protocol, path);
			processWorkstepElements(workstepElements, serverUrl, port, protocol, path);

			workstepCount += workstepElementsFromEnvelope != null ? workstepElementsFromEnvelope.size() : 0;
			workstepCount += workstepElements != null ? workstepElements.size() : 0;
		}

		return workstepCount;
	}

	/**
	 * The ID list and folder list are filled in step, so index i of one belongs to index i of the
	 * other. An empty folder name maps to the inbox, and an unknown name gets a new Folder that is
	 * added to the folder list.
	 */
	static void processWorkstepElements(final List<Element> workstepElements, String serverUrl, int port, String protocol, String path) {
		if (workstepElements == null) { return; }

		final ArrayList<String> workstepIDList = new ArrayList<>();
		final ArrayList<Folder> workstepFolderList = new ArrayList<>();
		for (int e = 0; e < workstepElements.size(); e++) {
			final Element workstepElement = workstepElements.get(e);
			String workstepID = workstepElement.getAttributeValue("id");
			workstepIDList.add(workstepID);
			String folderName = workstepElement.getAttributeValue("folder");
			Folder folder = null;
			if (TextUtils.isEmpty(folderName)) {
				folder = Folder.inboxFolder;
			} else {
				folder = FolderHandler.sFolderList.getFolder(folderName);
				if (folder == null) {
					folder = new Folder(folderName);
				}
			}

			workstepFolderList.add(folder);
			if (FolderHandler.sFolderList != null) {
				FolderHandler.sFolderList.addFolder(folder);
			}
			SIGNificantLog.d("getWorkstepsFromBulkLoadXML, workstep id: " + workstepID);
		}

		loadWorkstepsFromNewWorkstepList(workstepIDList, workstepFolderList, serverUrl, port, protocol, path, true);
	}

	/**
	 * A null path does nothing. Otherwise the path is wrapped in a PDFDocument with the default
	 * name document.pdf.
	 */
	public static void prepareAdhocWorkstepCreation(final String filePath, final String password, final Bundle parameters) {
		if(filePath != null) {
			PDFDocument pdfDocument = new PDFDocument(FileHandler.sPublicsigdatapath, "document.pdf");
			pdfDocument.setFilewithAbsolutePath(filePath);
			prepareAdhocWorkstepCreation(pdfDocument, password, true, true, parameters);
		}
	}

	/**
	 * In standalone mode the work runs on a new thread, and dialog 55 is shown only when the
	 * workstep is to be shown and an activity exists. Otherwise the document is uploaded to the
	 * configured server.
	 */
	public static void prepareAdhocWorkstepCreation(final PDFDocument pdfDocument, final String password, final boolean showWorkstepAfterCreation
			, final boolean backupPDF, final Bundle parameters) {
		if (AppContext.isStandaloneApp()) {
			if(showWorkstepAfterCreation == true) {
				if(AppContext.mCurrentActivity != null) {
					// progress dialog while the document is converted
					final Bundle dialogBundle = new Bundle();
					dialogBundle.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogConvertTitle));
					dialogBundle.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogConvertMessage));
					dialogBundle.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
					dialogBundle.putBoolean("progress_dialog_cancelable", false);
					AppContext.mCurrentActivity.showDialog(55, dialogBundle);
				}
			}

			new Thread(new Runnable() {
				@Override
				public void run() {
					final File f = new File(pdfDocument.getFilewithAbsolutePath());
					// && binds tighter than ||, so the file is used in place only if it exists and
					// either write permission is granted, or read permission is granted and the
					// write-permission request returns true.
					if (f.exists() && (PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							|| PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
							&& PermissionsHandler.sharedInstance().requestWriteExternalStoragePermission(AppContext.mContext))) {
						// the file can be used where it is
						standaloneCreateWorkstep(pdfDocument, pdfDocument.getFilewithAbsolutePath(), password, parameters, showWorkstepAfterCreation);
					} else {
						// work on a temporary copy in the internal app directory
						File dir = AbsoluteFile.getAbsoluteInternalAppDirPath2File("temp", pdfDocument.getFileNameOnly());
						try {
							FileHandler.writeFile(dir, pdfDocument.getBytes());
						}
						catch (IOException e) {
							e.printStackTrace();

							// On a failed copy the progress dialog is removed before the error
							// dialog, and no workstep is created.
							AppContext.mCurrentActivity.removeDialog(55);
							final Bundle dialogBundle = new Bundle();
							dialogBundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
							dialogBundle.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_create_standalone_workstep));
							DialogHandler.getInstance().showGenericDialog(DialogType.TOTALLY_GENERIC, dialogBundle);
							return;
						}

						standaloneCreateWorkstep(pdfDocument, dir.getAbsolutePath(), password, parameters, showWorkstepAfterCreation);

						// The temporary copy is deleted once standaloneCreateWorkstep returns.
						if (dir.exists()) {
							dir.delete();
						}
					}
				}
			}).start();
		}
		else {
			// online workstep creation
			if (pdfDocument.getFilewithAbsolutePath() != null) {
				SIGNificantLog.i("Significant", "CreateAndUploadPDFDocument, uns wurde die datei " + pdfDocument.getFilewithAbsolutePath()
						+ " übergeben!");
				// reset the currently pending action
				Action2CallAfterSyncHandler.clear();

				// The server URL is read from preferences on every call, with the default server
				// URL as fallback.
				String url = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_url),
									AppContext.mResources.getString(R.string.pref_default_server4_url));
				AppMembers.sWebService.setURLpre(url + "/WorkstepController.");
				try {
					String fixedFilename = CheckString.replaceInvalidFilenameString(pdfDocument.getProcessedFilename());
					if (!fixedFilename.equals(pdfDocument.getProcessedFilename())) {
						final Bundle dialogBundle = new Bundle();
						dialogBundle.putString("DialogParameter_NewPDFFilenameWithoutInvalidCharacters", fixedFilename);
						DialogHandler.getInstance().showGenericDialog(DialogType.INVALIDCHARACTERINFILENAME, dialogBundle);
					}
					pdfDocument.setProcessedFilename(fixedFilename);
				} catch (Exception e) {
					e.printStackTrace();
					DialogHandler.getInstance().showGenericDialog(DialogType.PDFFILEPATH_ERROR);
					// A filename that cannot be processed stops the creation before any upload.
					return;
				}
				try {
					// Bytes are read from the path only when the document does not already hold
					// them.
					if (pdfDocument.getBytes() == null) {
						pdfDocument.setBytes(FileHandler.fileFromPathToByteArray(pdfDocument.getFilewithAbsolutePath()));
					}
					uploadDocument(pdfDocument, showWorkstepAfterCreation, backupPDF);
				} catch (final PdfFileTooLargeException e) {
					e.printStackTrace();
					DialogHandler.getInstance().showGenericDialog(DialogType.PDF_TOO_LARGE);

				} catch (final Exception e) {
					e.printStackTrace();
					DialogHandler.getInstance().showGenericDialog(DialogType.PDFFILEPATH_ERROR);

				}
			}
		}
	}

	/**
	 * Each path becomes a separate PDFDocument, uploaded with createTemplate and backupPDF both
	 * true.
	 */
	public static void prepareAdhocWorkstepCreation(ArrayList<String> paths, String tabletownid, ArrayList<PredefinedSignRect> predinfo) {
		if( paths != null ) {
			ArrayList<PDFDocument> pdfDocuments = new ArrayList<>();
			for (String path: paths) {
				PDFDocument pdfDocument = new PDFDocument(FileHandler.sPublicsigdatapath, "document.pdf");
				pdfDocument.setFilewithAbsolutePath(path);
				pdfDocuments.add(pdfDocument);
			}
			prepareAdhocWorkstepCreation(pdfDocuments, true, true);
		}
	}

	/**
	 * In standalone mode nothing happens. Otherwise the list must not be null, and it is kept as
	 * the current envelope before any upload.
	 */
	public static void prepareAdhocWorkstepCreation(final ArrayList<PDFDocument> pdfDocuments, final boolean createTemplate, final boolean backupPDF) {
		if (AppContext.isStandaloneApp()) {
			return;
		}
		else {
			sCurEnvelopeDocumentsToUpload = pdfDocuments;
			// online workstep creation
			for (PDFDocument pdfDocument : pdfDocuments) {
				// A document is marked as part of an envelope only when more than one document is
				// given.
				pdfDocument.setIsPartOfEnvelope(pdfDocuments.size() > 1);

				if (pdfDocument.getFilewithAbsolutePath() != null) {
					SIGNificantLog.i("Significant", "CreateAndUploadPDFDocument, uns wurde die datei " + pdfDocument.getFilewithAbsolutePath()
							+ " übergeben!");
					// reset the currently pending action
					Action2CallAfterSyncHandler.clear();

					String url = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_url),
							AppContext.mResources.getString(R.string.pref_default_server4_url));
					AppMembers.sWebService.setURLpre(url + "/WorkstepController.");
					try {
						String fixedFilename = CheckString.replaceInvalidFilenameString(pdfDocument.getProcessedFilename());
						if (!fixedFilename.equals(pdfDocument.getProcessedFilename())) {
							final Bundle dialogBundle = new Bundle();
							dialogBundle.putString("DialogParameter_NewPDFFilenameWithoutInvalidCharacters", fixedFilename);
							DialogHandler.getInstance().showGenericDialog(DialogType.INVALIDCHARACTERINFILENAME, dialogBundle);
						}
						pdfDocument.setProcessedFilename(fixedFilename);
					} catch (Exception e) {
						e.printStackTrace();
						DialogHandler.getInstance().showGenericDialog(DialogType.PDFFILEPATH_ERROR);
						// A filename failure returns and abandons the remaining documents, while
						// earlier ones have already been uploaded.
						return;
					}
					try {
						if (pdfDocument.getBytes() == null) {
							pdfDocument.setBytes(FileHandler.fileFromPathToByteArray(pdfDocument.getFilewithAbsolutePath()));
						}

						uploadDocument(pdfDocument, createTemplate, backupPDF);
					} catch (final PdfFileTooLargeException e) {
						e.printStackTrace();
						DialogHandler.getInstance().showGenericDialog(DialogType.PDF_TOO_LARGE);
					} catch (final Exception e) {
						e.printStackTrace();
						DialogHandler.getInstance().showGenericDialog(DialogType.PDFFILEPATH_ERROR);
					}
				}
			}
		}
	}

	/**
	 * The workstep is always shown after creation.
	 */
	public static void standaloneCreateWorkstep(PDFDocument pdfDocument, String filePath, String password,
												Bundle parameters) {
		standaloneCreateWorkstep(pdfDocument, filePath, password, parameters, true);
	}

	
	/**
	 * Builds a standalone workstep from a local PDF. It collects signature fields (existing fields
	 * plus either predefined rects or parsed sig strings) and form fields, then builds the task
	 * order, renders every page to disk, saves the workstep and PDF, and makes it the current
	 * workstep. Failures are reported through dialogs, not thrown.
	 */
	public static void standaloneCreateWorkstep(final PDFDocument pdfDocument, final String abPDFPath, final String pdfPassword, final Bundle additionalParams, final boolean showLoadingDialog)
	{		
		String workstepId = GeneralUtils.generateRandomUUIDString();
		WorkstepDocument workstepDocument = new WorkstepDocument(workstepId);
		
		setDpiFromPrefs	(workstepDocument);
		
		WorkStepInformation workstepInfo = new WorkStepInformation();
		workstepDocument.setWorkstepInfo(workstepInfo);
	
		workstepDocument.mURLpre = AppContext.mResources.getString(R.string.pref_default_server4_url) + "/WorkstepController.";
		
		workstepDocument.mPDFDocument = new PDFDocument(abPDFPath);
		workstepDocument.getDocument().mDocumentPassword = pdfPassword;
    	
    	workstepDocument.getDocument().setFilewithAbsolutePath(abPDFPath);
    	PdfForms pdfFormsObject = new PdfForms();
    	workstepInfo.mPdfForms = pdfFormsObject;
    	ArrayList<PdfFormsGroup> pdfFormGroups = new ArrayList<PdfFormsGroup>();
    	pdfFormsObject.setPdfFormsGroups(pdfFormGroups);
    	workstepDocument.mRects = new ArrayList<SignatureRectangle>();
    	workstepDocument.mPictureRects = new ArrayList<>();
    	
		//set name for workstep document
		workstepDocument.mWorkstepName = workstepDocument.getDocument().getFileNameOnly();
	
		workstepInfo.mPicturesInfo = new PictureAnnotationTaskInfo();
		
		
		workstepInfo.mCreationDate = new Date();
		
		try {
			SimpleDateFormat dfNoExt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'",Locale.US);
			dfNoExt.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			// Far-future expiry, so standalone worksteps do not expire. If parsing fails,
			// mExpireDate stays unset.
			workstepInfo.mExpireDate = dfNoExt.parse("9999-12-31T23:59:59.9999999Z");
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		int unsignedFields = 0;
		int numSigs = 0;
		
		try
		{
			// Open the PDF
			PdfDocument pdfDoc = new PdfDocument(abPDFPath, pdfPassword);
			
			// Taken from "enableFinishAndReject" when present, otherwise from the resource
			// default. It drives both the Finish and the Reject policy and action.
			boolean allowAddPagesAfterSignaturesWorkstep = false;
			
			if (additionalParams != null)
			{
				if (additionalParams.containsKey("enableFinishAndReject"))
				{
					allowAddPagesAfterSignaturesWorkstep = additionalParams.getBoolean("enableFinishAndReject");
				}
				else
				{
					allowAddPagesAfterSignaturesWorkstep = AppContext.mResources.getBoolean(R.bool.pref_default_enable_finish_and_reject);
				}
			}
			else
			{
				allowAddPagesAfterSignaturesWorkstep = AppContext.mResources.getBoolean(R.bool.pref_default_enable_finish_and_reject);
			}
	
			workstepInfo.mWorkstepLabel = workstepInfo.mDocumentName = workstepDocument.getDocument().getFileNameOnly();
			workstepInfo.mNumberOfPages = pdfDoc.NumberOfPages();
			workstepInfo.mSignaturesInfo = new SignatureTemplate();
			workstepInfo.mSignaturesInfo.mSignatures = new Vector<Sig>();
			workstepInfo.mPolicyInfo = new Policy();
			workstepInfo.mPolicyInfo.mGeneralPolicies = new HashMap<GeneralPolicyTypes, Boolean>();
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocFreeHandAnnotations, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocPdfAttachments, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocPdfPageAppending, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocSignatures, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocTypewriterAnnotations, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowEmailDocument, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowFinishWorkstep, allowAddPagesAfterSignaturesWorkstep);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowPrintDocument, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowRejectWorkstep, allowAddPagesAfterSignaturesWorkstep);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowSaveAuditTrail, false);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowSaveDocument, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowUndoLastAction, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocPictureAnnotations, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowRotatingPages, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions = new HashMap<CurrentPossibleActionTypes, Boolean>();
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddAndSignField, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddAndStampField, false);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddAttachment, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddFreeHandAnnotation, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddTextAnnotations, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AppendDocument, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.FinishDocument, allowAddPagesAfterSignaturesWorkstep);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.RejectWorkstep, allowAddPagesAfterSignaturesWorkstep);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, false);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddPictureAnnotation, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.RotatePages, true);
			workstepInfo.mPolicyInfo.mWorkstepTasks = new WorkstepTasks();
			workstepInfo.mPolicyInfo.mWorkstepTasks.setSequenceMode(SequenceMode.SequenceOnlyRequiredTasks);
			
			boolean modificationsAfterSignatureAllowed = false;
			if (additionalParams != null)
			{
				if (additionalParams.containsKey("st_allowModificationsAfterSignature"))
				{
					// allow modification after signature explicitely set
					modificationsAfterSignatureAllowed = additionalParams.getBoolean("st_allowModificationsAfterSignature");
				}
				else
				{
					// allow modification after signature not explicetely set, get from preferences
					modificationsAfterSignatureAllowed = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_ST_allow_modifications_after_signature), AppContext.mResources.getBoolean(R.bool.pref_default_ST_allow_modifications_after_signature));
				}
			}
			else
			{
				// no additional params at all, get from preferences
				modificationsAfterSignatureAllowed = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_ST_allow_modifications_after_signature), AppContext.mResources.getBoolean(R.bool.pref_default_ST_allow_modifications_after_signature));
			}
			// An explicit parameter wins over the stored preference, which in turn wins over the
			// resource default.
			workstepInfo.mPolicyInfo.mAdhocPolicies = new HashMap<AdhocPolicyTypes, Boolean>();
			workstepInfo.mPolicyInfo.mAdhocPolicies.put(AdhocPolicyTypes.AllowModificationsAfterSignature, modificationsAfterSignatureAllowed);
			
			ArrayList<ParsedSignatureField> allSigFields = pdfDoc.FindAllSignatureFields();
			for (ParsedSignatureField parsedSignatureField : allSigFields)
			{
				Sig sig = new Sig();
				sig.mId = parsedSignatureField.mName;
				sig.mX = (float)parsedSignatureField.mPositionLowerLeft.mX;
				sig.mY = (float)parsedSignatureField.mPositionLowerLeft.mY;
				sig.mPage = parsedSignatureField.mPositionPage;
				sig.setDocRefNumber(parsedSignatureField.mDocRefNumber);
				sig.mWidth = (float)parsedSignatureField.size().mWidth;
				sig.mHeight = (float)parsedSignatureField.size().mHeight;
				
				sig.mParamsBundle = new Bundle();
				
				sig.mParamsBundle.putString("sigType", SigType.biometricsignature.toString());
				sig.mParamsBundle.putString("positioning", SigPositioningType.onpage.toString());
				sig.mIsEnabled = true;
				sig.mIsBioVerificationEnabled = false;
				sig.mIsCompleted = parsedSignatureField.mSigned;
				sig.mRequired = parsedSignatureField.mIsRequired;
					
				workstepInfo.mSignaturesInfo.mSignatures.add(sig);
				
				// create SignatureRectangle for every Sig
				
				SignatureRectangle signatureRectangle = new SignatureRectangle();
				signatureRectangle.mId = sig.mId;
				signatureRectangle.mIsCompleted = sig.mIsCompleted;
				// Only fields already signed in the PDF count toward numSigs. That count later
				// becomes totalNumberOfSignatures.
				if (sig.mIsCompleted)
				{
					numSigs++;
				}
				signatureRectangle.mIsEnabled = sig.mIsEnabled;
				signatureRectangle.setPage(sig.mPage);
				signatureRectangle.setDocRefNumber(sig.getDocRefNumber());
				signatureRectangle.mRequired = sig.mRequired;
				
				signatureRectangle.mPDF_X = sig.mX;
				signatureRectangle.mPDF_Y = sig.mY;
				signatureRectangle.mPDF_Height = sig.mHeight;
				signatureRectangle.mPDF_Width = sig.mWidth;
				
				// Sig and rectangle share one Bundle object, so a change through either is seen by
				// both.
				signatureRectangle.mParamsBundle = sig.mParamsBundle;
				signatureRectangle.mAllowedSigTypes = sig.mAllowedSigTypes;
				
				workstepDocument.mRects.add(signatureRectangle);
				
				SIGNificantLog.d("Found signature field with id " + sig.mId + " on page " + sig.mPage);
			}
			
			// When non-empty, predefined rects replace sig-string parsing completely. Signature
			// fields already in the PDF are kept either way.
			ArrayList<PredefinedSignRect> predefinedSignRects = null;
			if (additionalParams != null)
			{
				predefinedSignRects = additionalParams.getParcelableArrayList("predefinedSignRects");
			}
			
			// Filled only from "sq" parameters of sig strings, so predefined rects never carry a
			// tab index.
			HashMap<String, Integer> idTabIndexMap = new HashMap<String, Integer>();
			
			// sig strings are only parsed when no predefined sig rects are given
			if (predefinedSignRects != null && !predefinedSignRects.isEmpty())
			{
				for (PredefinedSignRect predefinedSignRect : predefinedSignRects)
				{
					Sig sig = new Sig();
					
					sig.mId = predefinedSignRect.getId();
					if (!TextUtils.isEmpty(sig.mId))
					{
						// Ids are checked against every Sig added so far, which includes the PDF
						// fields and earlier predefined rects. A clash aborts the whole workstep
						// creation.
						String idToCheck = sig.mId;
						for (Sig curSig : workstepInfo.mSignaturesInfo.mSignatures)
						{
							if (curSig.mId.equals(idToCheck))
							{
								throw new Exception("Failed to create workstep: Signature field '" + idToCheck + "' has a already used id!");
							}
						}
					}
					else
					{
						// generate a random uuid
						sig.mId = GeneralUtils.generateRandomUUIDString();
					}
					
					sig.mX = predefinedSignRect.getX();
					sig.mY = predefinedSignRect.getY();
					sig.mPage = predefinedSignRect.getPage();
					sig.setDocRefNumber(predefinedSignRect.getDocRefNumber());
					sig.mWidth = predefinedSignRect.getWidth();
					sig.mHeight = predefinedSignRect.getHeight();
					sig.mParamsBundle = predefinedSignRect.getParamsBundle();
					
					if (sig.mParamsBundle == null)
					{
						sig.mParamsBundle = new Bundle();
					}
					
					// The signature type is always forced to biometric, overwriting any value in
					// the caller's bundle. An unknown positioning falls back to onpage.
					sig.mParamsBundle.putString("sigType", SigType.biometricsignature.toString());
					Enum<?> sigPositionTypeEnum = SignatureParams.getSigPositioning(sig.mParamsBundle);
					if (sigPositionTypeEnum != SigPositioningType.UNKNOWN)
					{
						sig.mParamsBundle.putString("positioning", sigPositionTypeEnum.toString());
					}
					else
					{
						// fallback in case it was set to some unknown value
						sig.mParamsBundle.putString("positioning", SigPositioningType.onpage.toString());
					}
					sig.mIsEnabled = true;
					sig.mIsBioVerificationEnabled = false;	
					sig.mIsCompleted = false;
					sig.mRequired = predefinedSignRect.isRequired();
						
					// check rect itself
					RectF signatureRectInPdf = new RectF(sig.mX, sig.mY, sig.mWidth + sig.mX, sig.mHeight + sig.mY);
					PdfPageInformation pdfPageInfo = pdfDoc.GetPageSize(sig.mPage);
					RectF pageBounds = new RectF(0, 0, (float)pdfPageInfo.mPageSizeInPoints.mWidth, (float)pdfPageInfo.mPageSizeInPoints.mHeight);
					
					// A zero width or height aborts creation. The next check aborts it too if any
					// part of the rect lies outside the page.
					if (sig.mWidth == 0 || sig.mHeight == 0)
					{
						throw new Exception("Failed to create workstep: Signature field '" + sig.mId + "' has invalid size.");
					}
					
					if (!pageBounds.contains(signatureRectInPdf))
					{
						throw new Exception("Failed to create workstep: Signature field '" + sig.mId + "' is not inside page bounds.");
					}
					
					workstepInfo.mSignaturesInfo.mSignatures.add(sig);
					
					// create SignatureRectangle for every Sig
					
					SignatureRectangle signatureRectangle = new SignatureRectangle();
					signatureRectangle.mId = sig.mId;
					signatureRectangle.mIsCompleted = sig.mIsCompleted;
					signatureRectangle.mIsEnabled = sig.mIsEnabled;
					signatureRectangle.setPage(sig.mPage);
					signatureRectangle.setDocRefNumber(sig.getDocRefNumber());
					signatureRectangle.mRequired = sig.mRequired;
					
					signatureRectangle.mPDF_X = sig.mX;
					signatureRectangle.mPDF_Y = sig.mY;
					signatureRectangle.mPDF_Height = sig.mHeight;
					signatureRectangle.mPDF_Width = sig.mWidth;
					
					signatureRectangle.mParamsBundle = sig.mParamsBundle;
					signatureRectangle.mAllowedSigTypes = sig.mAllowedSigTypes;
					
					workstepDocument.mRects.add(signatureRectangle);
					
					SIGNificantLog.d("Found predefined sig rect with id " + sig.mId + " on page " + sig.mPage);
				}
				
				// Counts every field not yet signed. Example: 3 fields in the PDF, 1 already
				// signed, plus 2 predefined rects gives 3 + 2 - 1 = 4.
				unsignedFields = allSigFields.size() + predefinedSignRects.size() - numSigs;
			}
			else
			{
				// Parse document and remove all sig strings
				
				ArrayList<ParsePattern> parsePatterns = new ArrayList<ParsePattern>();
	
				ParsePattern startPattern = new ParsePattern();
				startPattern.mStartPattern = AppContext.mResources.getString(R.string.pref_default_standalone_sigstring_pattern_start);
				startPattern.mEndPattern = AppContext.mResources.getString(R.string.pref_default_standalone_sigstring_pattern_end);
				parsePatterns.add(startPattern);
				
				FieldInformationCollection fieldInformationCollection = pdfDoc.ParseDocument(parsePatterns);
				
				for (FieldInformation fieldInformation : fieldInformationCollection)
				{
					Sig sig = new Sig();
					sig.mId = GeneralUtils.generateRandomUUIDString();
					sig.mX = (float)fieldInformation.lowerLeft().mX;
					sig.mY = (float)fieldInformation.lowerLeft().mY;
					sig.mPage = fieldInformation.mPageNumber;
					sig.setDocRefNumber(fieldInformation.mDocRefNumber);
					// Default field size, used unless "sfw" or "sfh" overrides it.
					sig.mWidth = 170.0f;
					sig.mHeight = 72.0f;
					
					sig.mParamsBundle = new Bundle();
					sig.mParamsBundle.putString("sigType", SigType.biometricsignature.toString());
					sig.mParamsBundle.putString("positioning", SigPositioningType.onpage.toString());
					sig.mIsEnabled = true;
					sig.mIsBioVerificationEnabled = false;	
					sig.mIsCompleted = false;
					sig.mRequired = false;
					
					if (fieldInformation.mParameters != null)
					{
						// Unknown keys and null values are skipped.
						Iterator<String> keys = fieldInformation.mParameters.keySet().iterator();
						while(keys.hasNext())
						{
							String currentKey = keys.next();
							String currentValue = fieldInformation.mParameters.get(currentKey);
							
							if (currentValue != null)
							{
								switch (currentKey)
								{
									case "sfw":
									{
										try
										{
											sig.mWidth = Integer.parseInt(currentValue);
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant", "Could not parse sig string param value for key '"+ currentKey + "'. Ignoring it.", ex);
										}
										
										break;
									}
									case "sfh":
									{
										try
										{
											sig.mHeight = Integer.parseInt(currentValue);
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant", "Could not parse sig string param value for key '"+ currentKey + "'. Ignoring it.", ex);
										}
										
										break;
									}
									case "positioning":
									{
										String signaturePositioningTypeString = currentValue;
										try
										{
											// Lowercased with the display locale on API 24 and
											// later, and with the default locale before that, then
											// trimmed, so it matches the lowercase enum constant
											// names.
											signaturePositioningTypeString = signaturePositioningTypeString.toLowerCase(Build.VERSION.SDK_INT >= 24 ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).trim();
											
											SigPositioningType sigPositionTypeEnum = SigPositioningType.valueOf(signaturePositioningTypeString);
											
											if (sigPositionTypeEnum == SigPositioningType.UNKNOWN)
											{
												throw new Exception();
											}
										}
										catch (Exception ex)
										{
											// An unknown or UNKNOWN positioning is fatal for the
											// whole workstep. Unparsable sizes, offsets and sq
											// values are only logged and ignored.
											throw new Exception("Failed to create workstep: Found invalid signature positioning: '" + signaturePositioningTypeString + "'", ex);
										}
										sig.mParamsBundle.putString(currentKey, signaturePositioningTypeString);
										break;
									}
									case "offx":
									{
										try
										{
											int offsetX = Integer.parseInt(currentValue);
											// Offsets are added to the lower-left position.
											// Because they are additive, the order in which keys
											// are iterated does not matter.
											sig.mX += offsetX;
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant", "Could not parse sig string param value for key '"+ currentKey + "'. Ignoring it.", ex);
										}
										break;
									}
									case "offy":
									{
										try
										{
											int offsetY = Integer.parseInt(currentValue);
											sig.mY += offsetY;
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant", "Could not parse sig string param value for key '"+ currentKey + "'. Ignoring it.", ex);
										}
										break;
									}
									case "sq":
									{
										try
										{
											idTabIndexMap.put(sig.mId, Integer.parseInt(currentValue));
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant", "Could not parse sig string param value for key '"+ currentKey + "'. Ignoring it.", ex);
										}
										break;
									}
									case "req":
									{
										// Only the exact value "1" makes the field required. Any
										// other value leaves it optional.
										sig.mRequired = currentValue.equals("1");
										break;
									}
									case "fd":
									case "fd_dateformat":
									case "fd_timeformat":
									{
										sig.mParamsBundle.putString(currentKey, currentValue);
										break;
									}
									default:
									{
										break;
									}
								}
								
							}
						}
					}
					
					// check rect itself
					RectF signatureRectInPdf = new RectF(sig.mX, sig.mY, sig.mWidth + sig.mX, sig.mHeight + sig.mY);
					// The rect is built from the lower-left corner, so RectF "top" holds the lower
					// y value and "bottom" holds y + height. contains() then requires the field to
					// lie fully within 0..width and 0..height of the page.
					PdfPageInformation pdfPageInfo = pdfDoc.GetPageSize(sig.mPage);
					RectF pageBounds = new RectF(0, 0, (float)pdfPageInfo.mPageSizeInPoints.mWidth, (float)pdfPageInfo.mPageSizeInPoints.mHeight);
					
					if (sig.mWidth == 0 || sig.mHeight == 0)
					{
						throw new Exception("Failed to create workstep: Signature field '" + sig.mId + "' has invalid size.");
					}
					
					// Sig-string fields are fitted to the page rather than rejected: first cropped
					// to at most the page size, then shifted inside. Predefined rects get no such
					// correction and throw instead.
					RectF croppedRect = new RectF(signatureRectInPdf);
					
					// crop rect if to big for page
					if ((signatureRectInPdf.width() > pageBounds.width()) || (signatureRectInPdf.height() > pageBounds.height()))
					{
						SIGNificantLog.d("sig string based signature is too big for the page, now crop it");
						croppedRect.set(signatureRectInPdf.left, signatureRectInPdf.top, 
								signatureRectInPdf.left + Math.min(signatureRectInPdf.width(), pageBounds.width()), 
								signatureRectInPdf.top + Math.min(signatureRectInPdf.height(), pageBounds.height()));
					}
					
					float leftRightOffset = 0;
					float topBottomOffset = 0;
					
					// Shift the rect back onto the page on each axis. Example: on a 595-wide page,
					// a field at x=500 with width 170 ends at 670, so the offset is -75 and the
					// field moves to 425..595.
					if (croppedRect.right > pageBounds.right)
					{
						leftRightOffset = pageBounds.right - croppedRect.right;
					}
					else if (croppedRect.left < pageBounds.left)
					{
						leftRightOffset = pageBounds.left - croppedRect.left;
					}
					
					if (croppedRect.bottom > pageBounds.bottom)
					{
						topBottomOffset = pageBounds.bottom - croppedRect.bottom;
					}
					else if (croppedRect.top < pageBounds.top)
					{
						topBottomOffset = pageBounds.top - croppedRect.top;
					}
					
					// move rect into the page bounds
					signatureRectInPdf.set(croppedRect.left + leftRightOffset, croppedRect.top + topBottomOffset, croppedRect.right + leftRightOffset, croppedRect.bottom + topBottomOffset);
					
					if (leftRightOffset != 0 || topBottomOffset != 0)
					{
						// The rectangle takes the cropped and shifted bounds, while the Sig keeps
						// the position and size parsed from the sig string.
						SIGNificantLog.d("sig string based signature is offside the page, now move it (left/right: " + leftRightOffset + " | top/bottom: " + topBottomOffset + ")");
					}
					
					if (!pageBounds.contains(signatureRectInPdf))
					{
						throw new Exception("Failed to create workstep: Signature field '" + sig.mId + "' is not inside page bounds.");
					}
					
					workstepInfo.mSignaturesInfo.mSignatures.add(sig);
					
					// create SignatureRectangle for every Sig
					
					SignatureRectangle signatureRectangle = new SignatureRectangle();
					signatureRectangle.mId = sig.mId;
					signatureRectangle.mIsCompleted = sig.mIsCompleted;
					signatureRectangle.mIsEnabled = sig.mIsEnabled;
					signatureRectangle.setPage(sig.mPage);
					signatureRectangle.setDocRefNumber(sig.getDocRefNumber());
					signatureRectangle.mRequired = sig.mRequired;
					
					signatureRectangle.mPDF_X = signatureRectInPdf.left;
					signatureRectangle.mPDF_Y = signatureRectInPdf.top;
					signatureRectangle.mPDF_Height = signatureRectInPdf.height();
					signatureRectangle.mPDF_Width = signatureRectInPdf.width();
					
					signatureRectangle.mParamsBundle = sig.mParamsBundle;
					signatureRectangle.mAllowedSigTypes = sig.mAllowedSigTypes;
					
					workstepDocument.mRects.add(signatureRectangle);
					
					SIGNificantLog.d("Found sig string with id " + sig.mId + " on page " + sig.mPage);
				}
				
				// Same count as for predefined rects, using the sig strings found instead.
				// Example: 2 fields with 0 signed plus 3 sig strings gives 5.
				unsignedFields = allSigFields.size() + fieldInformationCollection.size() - numSigs;
				
				// The sig-string placeholders are removed only after their positions have been
				// read. This must happen before SaveToFile so the stored PDF no longer contains
				// them.
				pdfDoc.RemoveFields(fieldInformationCollection);
			}
			
			ArrayList<PdfFormsGroup> formsGroups;
			
			{
				// Parse document and collect all form fields
				
				ArrayList<PdfFormField> formFields = new ArrayList<PdfFormField>();
				ArrayList<RadioButtonGroup> radioButtonGroups = new ArrayList<RadioButtonGroup>();
				
				ArrayList<PdfForm> fieldCollection = pdfDoc.GetFormFields().mPdfForms;
				
				// Initialize workstep document PDFFormFields
				if(fieldCollection != null)
				{
					for (PdfForm pdfForm : fieldCollection) 
					{
						SIGNificantLog.d("Found form field with id " + pdfForm.mId + " on page " + pdfForm.mPageNumber);
						
						PdfFormField pdfFormField = null;
						
						if (pdfForm instanceof PdfFormTextField)
						{
							TextBox textBox = new TextBox();
							pdfFormField = textBox;
							textBox.setMultiLine(((PdfFormTextField)pdfForm).mIsMultiline);
							textBox.setIsPassword(((PdfFormTextField)pdfForm).mIsPassword);
							textBox.setFileSelect(((PdfFormTextField)pdfForm).mIsFileSelect);
							textBox.setMaxLength(((PdfFormTextField)pdfForm).mMaxLength);
							textBox.setInitialValue(((PdfFormTextField)pdfForm).mDefaultValue);
							textBox.setValue(((PdfFormTextField)pdfForm).mValue);
						}
						else if (pdfForm instanceof PdfFormListBox)
						{
							ListBox listBox = new ListBox();
							pdfFormField = listBox;
							listBox.setMultiSelect(((PdfFormListBox)pdfForm).mIsMultiselect);
							
							ArrayList<ListBoxItem> listBoxItems = new ArrayList<ListBoxItem>();
							
							if (((PdfFormListBox)pdfForm).mItems != null)
							{
								for (PdfFormListBoxEntry pdfFormListBoxEntry : ((PdfFormListBox)pdfForm).mItems)
								{
									ListBoxItem listBoxItem = new ListBoxItem();
									BasicNameValuePair listBoxEntry = pdfFormListBoxEntry.mListBoxEntry;
									
									listBoxItem.setSelected(pdfFormListBoxEntry.mIsSelected);
									
									if (listBoxEntry != null)
									{
										listBoxItem.setKey(listBoxEntry.getName());
										listBoxItem.setValue(listBoxEntry.getValue());
									}
									
									listBoxItems.add(listBoxItem);
								}
							}
							
							listBox.setItems(listBoxItems);
						}
							else if (pdfForm instanceof PdfFormComboBox)
						{
							ComboBox comboBox = new ComboBox();
							pdfFormField = comboBox;
							comboBox.setEditable(((PdfFormComboBox)pdfForm).mIsEditable);
							
							String selectedValue = ((PdfFormComboBox)pdfForm).mValue;
							
							ArrayList<ListBoxItem> listBoxItems = new ArrayList<ListBoxItem>();
							
							if (((PdfFormComboBox)pdfForm).mItems != null)
							{
								for (PdfFormListBoxEntry pdfFormListBoxEntry : ((PdfFormComboBox)pdfForm).mItems)
								{
									ListBoxItem listBoxItem = new ListBoxItem();
									BasicNameValuePair listBoxEntry = pdfFormListBoxEntry.mListBoxEntry;
									
									if (listBoxEntry != null)
									{
										listBoxItem.setSelected(selectedValue.equals(listBoxEntry.getValue()));
										
										listBoxItem.setKey(listBoxEntry.getName());
										listBoxItem.setValue(listBoxEntry.getValue());
									}
									
									listBoxItems.add(listBoxItem);
								}
							}
							
							comboBox.setItems(listBoxItems);
						}
						else if (pdfForm instanceof PdfFormCheckBox)
						{
							CheckBox checkBox = new CheckBox();
							pdfFormField = checkBox;
							checkBox.setRequiredEvalPolicy(CheckBoxEvalPolicy.None);
							checkBox.setChecked(((PdfFormCheckBox)pdfForm).mIsChecked);
						}
						else if (pdfForm instanceof PdfFormRadioButton)
						{
							RadioButton radioButton = new RadioButton();
							pdfFormField = radioButton;
							radioButton.setGroupName(((PdfFormRadioButton)pdfForm).mGroupName);
							radioButton.setChecked(((PdfFormRadioButton)pdfForm).mIsChecked);
							radioButton.setSelectUnison(((PdfFormRadioButton)pdfForm).mIsSelectInUnison);
							radioButton.setToggleToOff(((PdfFormRadioButton)pdfForm).mIsToggleToOff);
							radioButton.setValue(((PdfFormRadioButton)pdfForm).mValue);
						}
						else
						{
							// unsupported form type: skip it and go on with the next field
							continue;
						}
						
						pdfFormField.setId(pdfForm.mId);
						pdfFormField.setRequired(pdfForm.mIsRequired);
						pdfFormField.setReadonly(pdfForm.mIsReadonly);
						pdfFormField.setPositionPage(pdfForm.mPageNumber);
						
						if (pdfForm.mPosition != null)
						{
							pdfFormField.setPositionX(pdfForm.mPosition.x);
							pdfFormField.setPositionY(pdfForm.mPosition.y);
						}
						
						if (pdfForm.mSize != null)
						{
							pdfFormField.setHeight(pdfForm.mSize.mHeight);
							pdfFormField.setWidth(pdfForm.mSize.mWidth);
						}
						
						formFields.add(pdfFormField);
					}
				}
				
				// Create FormsGroups
				formsGroups = new ArrayList<PdfFormsGroup>();
				
				// One forms group is made per page that has fields. Pages without fields get no
				// group, and so get no task later.
				for(int curPageNum = 0; curPageNum < pdfDoc.NumberOfPages(); curPageNum++)
				{
					PdfFormsGroup curFormGroup = new PdfFormsGroup();
					curFormGroup.setId(GeneralUtils.generateRandomUUIDString());
					
					ArrayList<PdfFormField> pageFormFields = new ArrayList<PdfFormField>();
					ArrayList<RadioButtonGroup> pageRadioButtonGroups = new ArrayList<RadioButtonGroup>();
					
					for (PdfFormField field : formFields)
					{
						// This compares the field's 0-based page index against the 0-based loop
						// counter.
						if (field.getPositionPageIndex() == curPageNum)
						{
							field.setFormsGroup(curFormGroup);
							pageFormFields.add(field);
						}
					}
					
					if (!pageFormFields.isEmpty())
					{
						ArrayList<RadioButton> pageRadioButtons = new ArrayList<RadioButton>();
						
						for (PdfFormField pdfFormField : pageFormFields)
						{
							if (pdfFormField instanceof RadioButton)
							{
								pageRadioButtons.add((RadioButton) pdfFormField);
							}
						}
						
						if (!pageRadioButtons.isEmpty())
						{
							// Groups
							ArrayList<String> groupNames = new ArrayList<String>();
							
							for (RadioButton radioButton : pageRadioButtons)
							{
								if (!groupNames.contains(radioButton.getGroupName()))
								{
									groupNames.add(radioButton.getGroupName());
								}
							}
							
							for (String groupName : groupNames)
							{
								RadioButtonGroup radioButtonGroup = new RadioButtonGroup(groupName);
								// Radio button ids are rewritten to group name, the separator and
								// a running index. The index counts buttons of that group in page
								// order and restarts at 0 on every page.
								byte i = 0;
								
								for (RadioButton radioButton : pageRadioButtons)
								{
									if (groupName.equals(radioButton.getGroupName()))
									{
										radioButtonGroup.addRadioButton(radioButton);
										String fixedNameIdForRadiobutton = groupName + "#EvberelIndexSeparator#" + i;
										radioButton.setId(fixedNameIdForRadiobutton);
										
										i++;
									}
								}
								
								pageRadioButtonGroups.add(radioButtonGroup);
							}
						}
						
						curFormGroup.setFormFields(pageFormFields);
						curFormGroup.setRadioButtonGroups(pageRadioButtonGroups);
						
						curFormGroup.setEnabled(true);
						
						formsGroups.add(curFormGroup);
					}
				}
				
				
				workstepInfo.mPdfForms.setPdfFormsGroups(formsGroups);
				
			}
			
			{
				/*start generate document tasklist from individual document signatures and forms*/

				// create separate tasks for every forms group and signatureRectangle
				ArrayList<Task> documentTasks = new ArrayList<Task>();
				
				for(PdfFormsGroup formsGroup : workstepInfo.mPdfForms.getPdfFormsGroups())
				{
					// Groups without any field produce no task.
					if (formsGroup.getFirstFormField() == null)
					{
						continue;
					}
					
					Task t = new Task(formsGroup);
					documentTasks.add(t);
				}
				
				// Fields already signed in the PDF get no task. They are counted in numSigs
				// instead.
				for (SignatureRectangle signatureRectangle : workstepDocument.mRects)
				{
					// skip adhoc and completed signatures
					if (signatureRectangle.isSignatureAdhoc() || signatureRectangle.mIsCompleted)
					{
						continue;
					}
					
					Task t = new Task(signatureRectangle);
					
					// Only sig-string fields with a parsable "sq" value have a tab index. Example:
					// with a forms task F, a sig with sq=2 goes before F, giving [A,F]. A sig with
					// sq=1 goes before A, giving [B,A,F]. A sig without sq is appended, giving
					// [B,A,F,C].
					Integer signatureRectangleTabIndex = idTabIndexMap.get(signatureRectangle.mId);
					
					if (signatureRectangleTabIndex != null)
					{
						for (int i = 0; i < documentTasks.size(); i++)
						{
							Task insertCheck = documentTasks.get(i);
							
							Integer insertTabIndex = idTabIndexMap.get(insertCheck.mID);
							
							// Tasks without a tab index, such as forms groups, end the search, so
							// indexed signatures always come before them.
							if (insertTabIndex == null)
							{
							    // insert task if no tabindex found
								documentTasks.add(i, t);
								break;
							}
							
							if (insertTabIndex > signatureRectangleTabIndex)
							{
							    // insert task before the first task with a higher tabindex
							    documentTasks.add(i, t);
								break;
							}
						}
					}
					
					// add signature rect if not added yet
					if (!documentTasks.contains(t))
					{
						documentTasks.add(t);
					}
				}
				
				/* disable everything after the first required field */

				// SequenceOnlyRequiredTasks
				boolean disableTasks = false;
				// Everything after the first required task is disabled, and so is the matching
				// Sig. The first required task itself stays enabled, which drives the
				// SequenceOnlyRequiredTasks order.
				for (Task curTask : documentTasks)
				{
					if (disableTasks)
					{
						curTask.mIsEnabled = false;
						for (Sig curSig : workstepInfo.mSignaturesInfo.mSignatures)
						{
							if (curSig.mId.equals(curTask.mID))
							{
								curSig.mIsEnabled = false;
								break;
							}
						}
					}
					else if (curTask.mIsRequired)
					{
						disableTasks = true;
					}
				}
				
				workstepInfo.mPolicyInfo.mWorkstepTasks.setTasks(documentTasks);

				workstepInfo.updateFinishRejectState();
				
				/*end generate document tasklist from individual document signatures and forms*/
			}

			
			workstepDocument.mBitmapRefVector = new Vector<BitmapReference>();
			
			workstepInfo.mPageSizes = new ArrayList<DimensionF>();
			// Index 0 stays empty, so page n (1-based, as passed to RenderPage) sits at index n.
			workstepInfo.mPageSizes.add(null);
			
			{
				String defaultFileDir = AppContext.mCurrentActivity.getFilesDir() + File.separator;
				defaultFileDir = defaultFileDir + CheckString.replaceInvalidFilenameString(workstepInfo.mDocumentName);
				
				String gfxExtension = GfxFormats.png.toString();
				
				ArrayList<PdfPageInformation> pageSizesInfos = pdfDoc.GetPageSizes();
				
				for (int curPageNum = 0; curPageNum < workstepInfo.mNumberOfPages; curPageNum++) 
				{
					PdfPageInformation curPageSize = pageSizesInfos.get(curPageNum);
					
					// The page DPI is capped by Calculate.getMaxPossibleDPI, based on the page
					// size in points and the document's default DPI.
					final BitmapReference pageBitmapRef = new BitmapReference(workstepId + "_" + curPageNum, Calculate.getMaxPossibleDPI((float)curPageSize.mPageSizeInPoints.mWidth, (float)curPageSize.mPageSizeInPoints.mHeight, MAX_PDFUNIT_WIDTH, MAX_PDF_UNIT_HEIGHT, workstepDocument.getDefaultDocumentDPI()));
					
					pageBitmapRef.setCached2Disk(true);
					
					// Each page is rendered once to a PNG in the app files directory. The workstep
					// id in the name keeps pages of equally named documents apart.
					String path2file = defaultFileDir + "_" + curPageNum + "_WorkstepId_" + workstepId + "." + gfxExtension;
									
					pageBitmapRef.setPath2File(path2file);
					
					workstepDocument.mBitmapRefVector.add(pageBitmapRef);
					
					DimensionF sizeRelation = new DimensionF();
					sizeRelation.setWidth((float)curPageSize.mPageSizeInPoints.mWidth);
					sizeRelation.setHeight((float)curPageSize.mPageSizeInPoints.mHeight);
					workstepInfo.mPageSizes.add(sizeRelation);
					
					// now save the current file
					Bitmaps.dumpBitmap(pdfDoc.RenderPage(curPageNum + 1, pageBitmapRef.getDPI(), true, path2file));
				}
			}

			// Runs after the page bitmaps and sizes are set up. The forms groups are initialised
			// only after that.
			workstepDocument.updatePdfFormFieldsDocRect(new Matrix());
			
			for(PdfFormsGroup formsGroup : formsGroups)
			{
				formsGroup.initOnScreenValues();
			}
			
			workstepDocument.setTextAnnotations(new ArrayList<>());
			
			// Attachments that fromPdfAttachmentInfo turns into null are dropped.
			ArrayList<PdfAttachmentInformation> documentAttachments = pdfDoc.ExtractAttachments();
			ArrayList<Attachment> attachments = new ArrayList<Attachment>();
			
			if (documentAttachments != null)
			{
				for (PdfAttachmentInformation curAttachment : documentAttachments)
				{
					Attachment a = Attachment.fromPdfAttachmentInfo(curAttachment, workstepDocument);
				
					if (a != null)
					{
						attachments.add(a);
					}
				}
			}
			
			workstepDocument.mWorkstepInfo.mAttachments = attachments;
			
			workstepInfo.mWorkstepStatus = new HashMap<>();
			// Already-signed fields count as total signatures. All applied counters start at 0.
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.totalNumberOfSignatures, numSigs);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedSignatures, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedAttachments, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.unsignedFields, unsignedFields);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.workstepFinished, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.workstepRejected, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedFreeHandAnnotations, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedTextAnnotations, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedPictureAnnotations, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.workstepRejectMessage, "");
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.filledFormGroups, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appendedDocuments, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.WorkstepModifications, new ArrayList<>());
			
			saveWorkstepDocument2File(workstepDocument, true);
			
			// save input document to offline
			File fileTmp = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(workstepDocument.getWorkstepId());
	     	// Per-workstep directory for the offline copy of the modified PDF.
	     	fileTmp.mkdir();
	     	File outputFileTmp = new File(fileTmp, workstepDocument.getLastOfflineFileName() + ".pdf");
			
			pdfDoc.SaveToFile(outputFileTmp);
			pdfDoc.Close();
			
			// The list is created on the first workstep and kept sorted by the defined workstep
			// comparator.
			if (mWorkstepDocumentList == null) 
			{
				mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
			}
			mWorkstepDocumentList.add(workstepDocument);
			
			//sort list
			Collections.sort(mWorkstepDocumentList, getDefinedWorkstepComparator());
			
			saveRecentWorkstepDocumentLinkMap2File();	
			
			// Set before the listener is notified, because the listener call reads the id from
			// mWorkstepDocument.
			mWorkstepDocument = workstepDocument;

			SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCreated(mWorkstepDocument.getWorkstepId());
			
			if (showLoadingDialog)
			{
				// Screen loading and dialog removal run on the UI thread. Dialog 55 is removed on
				// success as well as in every catch branch.
				AppContext.mCurrentActivity.runOnUiThread(new Runnable() 
				{
					
					@Override
					public void run() 
					{
						WorkstepDocumentHandler.loadWorkstepDocumentToScreen(false, false, true);
						AppContext.mCurrentActivity.removeDialog(55);
						
						boolean standalone_show_dpi_correction_warning = false;
						
						if (standalone_show_dpi_correction_warning)
						{
							// show dpi correction warning
							DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.STANDALONE_DPI_CORRECTION);	
						}
					}
				});
			}
		}
		catch(PdfReadPasswordIsRequiredException passwordRequiredException)
		{
			// Asks for a password. The original document and parameters are passed along so
			// creation can be retried.
			passwordRequiredException.printStackTrace();
			if (showLoadingDialog)
			{
				AppContext.mCurrentActivity.removeDialog(55);
			}
			
			AppContext.mCurrentActivity.runOnUiThread(new Runnable()
			{		
				@Override
				public void run()
				{
					Bundle bundle = new Bundle();
					bundle.putParcelable("pdfDocument", pdfDocument);
					bundle.putParcelable("additionalParams", additionalParams);
					
					AppContext.mCurrentActivity.showDialog(92, bundle);
				}
			});
		}
		catch(PdfReadPasswordIsInvalidException passwordInvalidException)
		{
			// Same as above, but the rejected password is also passed to the dialog.
			passwordInvalidException.printStackTrace();
			if (showLoadingDialog)
			{
				AppContext.mCurrentActivity.removeDialog(55);				
			}
			
			AppContext.mCurrentActivity.runOnUiThread(new Runnable()
			{		
				@Override
				public void run()
				{
					Bundle bundle = new Bundle();
					bundle.putParcelable("pdfDocument", pdfDocument);
					bundle.putParcelable("additionalParams", additionalParams);
					bundle.putString("invalidPassword", pdfPassword);
					
					AppContext.mCurrentActivity.showDialog(93, bundle);
				}
			});
		}
		catch(Exception e)
		{
			// Every other failure ends here, including duplicate ids, invalid sizes, fields
			// outside the page and invalid positioning. Nothing is added to mWorkstepDocumentList
			// in that case.
			e.printStackTrace();
			
			if (showLoadingDialog)
			{
				AppContext.mCurrentActivity.removeDialog(55);
			}
			
			Bundle b = new Bundle();
			b.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
			b.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_create_standalone_workstep));
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, b);
		}
	}




	public static void setupWorkstepMode()
	{
		if(mWorkstepDocument == null)
		{
			WorkstepDocumentHandler.detachDocumentFromView(true, -1);
		}

		// Jetzt sind wir mit allem fertig, und das ist der Moment, an dem wir die UI updaten wollen
		try
		{
			if (Looper.myLooper() == Looper.getMainLooper())
			{
				// Current Thread is Main Thread.
				AppContext.getDocumentImage().refreshDocumentTitle();
				AppContext.getDocumentImage().setWorkstepIconsVisibility(true);
			}
			else
			{
				// run the UI update on the UI thread and wait until it is done
				final Semaphore mutex = new Semaphore(0);
				AppContext.mCurrentActivity.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						AppContext.getDocumentImage().refreshDocumentTitle();
						AppContext.getDocumentImage().setWorkstepIconsVisibility(true);
						// The release must stay the last statement, so the waiting thread resumes
						// only after both UI updates have run.
						mutex.release();
					}
				});
				try
				{
					// If the wait is interrupted, the trace is printed and the method returns
					// without waiting for the UI update.
					mutex.acquire();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (ClassCastException e) {
			// current activity is not a DocumentImage
		}
	}

	public static void loadWorkstepDocumentToScreenThreadSave(final boolean initializeDocumentView, final boolean hideThumbnailButton, final boolean setSignaturesEnabledCurrently)
	{
		// On the main thread the load runs synchronously. From any other thread it is posted to
		// the main looper, so this method returns before the document is on screen.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			loadWorkstepDocumentToScreen(initializeDocumentView, hideThumbnailButton, setSignaturesEnabledCurrently);
		}
		else
		{
			Handler handler2LoadWorkstep = new Handler(Looper.getMainLooper());
			handler2LoadWorkstep.post(new Runnable() {
				@Override
				public void run() {
					loadWorkstepDocumentToScreen(initializeDocumentView, hideThumbnailButton, setSignaturesEnabledCurrently);
				}
			});
		}
	}

	public static void loadWorkstepDocumentToScreen(boolean initializeDocumentView, boolean hideThumbnailButton, boolean setSignaturesEnabledCurrently)
	{
		// There is nothing to do
		if(AppContext.isCurrentActivityCaptureSignature())
		{
			SIGNificantLog.d("loadWorkstepDocumentToScreen is not allowed, because CaptureSignature activity is shown");
			return;
		}

		setupWorkstepMode();

		// We have a new workstep to show
		if (mWorkstepDocument == null || AppMembers.sDocumentView == null)
		{
			return;
		}

		if (mWorkstepDocument.mWorkstepInfo != null) {
			mWorkstepDocument.mWorkstepInfo.applyAdhocPolicies();
		}

		checkIfWorkstepCredentialsAreValid(mWorkstepDocument);

		SdkEventListenerWrapper.sharedInstance()
				.onDocumentLoadedToScreen(
						mWorkstepDocument.getWorkstepIdOnServer() != null
								? mWorkstepDocument.getWorkstepIdOnServer()
								: mWorkstepDocument.getWorkstepId(),
						mWorkstepDocument.mHasNotBeenViewedAlready
				);

		// The document is checked again after the listener callback, so that if the static field
		// was cleared in the meantime nothing below dereferences it.
		if(mWorkstepDocument == null)
		{
			return;
		}

		// save workstep state (which is has already been viewed)
		if(mWorkstepDocument.mHasNotBeenViewedAlready)
		{
			mWorkstepDocument.mHasNotBeenViewedAlready = false;
			saveWorkstepDocument2File(mWorkstepDocument, false);
		}

		// handle the location permission
		if(AppContext.isClientApp())
		{
			LocationHandler.handleLocationPermission(false);
		}

		// For every time we open a workstep, we have to set this
		LicenseCombinationHandler.sharedInstance().updateIsServerLicensed(
				mWorkstepDocument.mClientLicenseInformation != null && !mWorkstepDocument.mClientLicenseInformation.isDemoLicense() && mWorkstepDocument.mClientLicenseInformation.isLicensed());

		if (mWorkstepDocument.mWorkstepInfo != null && mWorkstepDocument.mWorkstepInfo.mNumberOfPages > 0)
		{

			if(NavigationDrawerHandler.sharedInstance().mNavigationDrawer !=null)
			{
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(mWorkstepDocument);
			}

			if(ThumbnailHandler.sharedInstance().mThumbnailListView !=null)
			{
				ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(mWorkstepDocument);
				ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
			}

			SignatureRectangle tmpSig;
			// Each signature state is copied onto the rectangle with the same id. Signatures
			// without a rectangle are ignored, and disabled rectangles are also deselected.
			for (int i = 0; i < mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures.size(); i++)
			{
				// copy signature states to signature rects
				Sig sig = mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures.get(i);
				tmpSig = null;
				for (SignatureRectangle aktRect : mWorkstepDocument.mRects)
				{
					if (aktRect.mId.equals(sig.mId))
					{
						tmpSig = aktRect;
						break;
					}
				}
				if (tmpSig != null)
				{
					tmpSig.mIsCompleted = sig.mIsCompleted;
					tmpSig.mIsEnabled = sig.mIsEnabled;
					if(!tmpSig.mIsEnabled) tmpSig.mSelected = false;
				}
			}

			// set show value for the drawn
			AppMembers.sDocumentView.mRects = mWorkstepDocument.mRects;

			// copy pdfimage data
			if (mWorkstepDocument.mPictureRects != null && mWorkstepDocument.mWorkstepInfo.mPicturesInfo != null && mWorkstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig != null) {
				for (int i = 0; i < mWorkstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig.size(); i++) {
					PictureAnnotationConfiguration aktPictureConfiguration = mWorkstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig.get(i);
					PictureRectangle aktRect = null;
					for (PictureRectangle drawRect : mWorkstepDocument.mPictureRects) {
						if (drawRect.mId.equals(aktPictureConfiguration.mId)) {
							aktRect = drawRect;
							break;
						}
					}
					if (aktRect != null) {
						aktRect.mId = aktPictureConfiguration.mId;
						aktRect.mPDF_X = aktPictureConfiguration.mPositionX;
						aktRect.mPDF_Y = aktPictureConfiguration.mPositionY;
						aktRect.mPDF_Width = aktPictureConfiguration.mWidth;
						aktRect.mPDF_Height = aktPictureConfiguration.mHeight;
						aktRect.mMinResolution = aktPictureConfiguration.mMinResolution;
						aktRect.mMaxResolution = aktPictureConfiguration.mMaxResolution;
						aktRect.mDocRefNumber = aktPictureConfiguration.mDocRefNumber;
						aktRect.mPage = aktPictureConfiguration.mPageNumber;
						aktRect.setColorDepth(aktPictureConfiguration.mColorDepth);

						// The task is looked up by rectangle id. This assumes mPolicyInfo and
						// mWorkstepTasks are non-null once mWorkstepInfo is.
						Task task = mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(aktRect.mId);

						if(task != null) {
							aktRect.mIsCompleted = task.isCompleted();
							aktRect.mIsEnabled = task.mIsEnabled;
							aktRect.mIsRequired =task.mIsRequired;
						} else {
							//if task is set to null it is possible the pdfimage policy is not set
							//but if a image is still attached - show it as completed
							aktRect.mIsCompleted = aktPictureConfiguration.mImageName != null && !aktPictureConfiguration.mImageName.isEmpty();
							aktRect.mIsEnabled = true;
							aktRect.mIsRequired = false;
						}

					}
				}
				AppMembers.sDocumentView.mPictureRects = mWorkstepDocument.mPictureRects;
			}

			//copy annotation
			AppMembers.sDocumentView.mTextAnnotations = mWorkstepDocument.getTextAnnotations();

			// copy pdfform data
			AppMembers.sDocumentView.setPdfFormsGroups(mWorkstepDocument.getWorkstepInfo().mPdfForms.getPdfFormsGroups());

			// copy reading regions
			AppMembers.sDocumentView.mReadingRects = mWorkstepDocument.mReadingRects;

			// datenein/ausblendung
			if (setSignaturesEnabledCurrently)
			{
				AppMembers.sOnlySupportedSigTypes = SigTypeChecker.check4UnsupportedSigTypes(mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures);
				// If any signature type is unsupported, every rectangle is disabled. The dialog is
				// shown only when check4ToMuchSigTypesSet returns false.
				if (!AppMembers.sOnlySupportedSigTypes)
				{
					AppMembers.sDocumentView.setAllRectsIsEnableState(false);
					if (!SigTypeChecker.check4ToMuchSigTypesSet(mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures))
					{
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WORKSTEPHASUNSUPPORTEDSIGTYPES);
					}
				}
			}

			if (mWorkstepDocument.mBitmapRefVector != null)
			{
				AppMembers.sDocumentView.setBitmapRefVector(mWorkstepDocument.mBitmapRefVector);
				AppMembers.sDocumentView.setAktBitmapIndex(mWorkstepDocument.mPageIndex,
						                                          mWorkstepDocument.mDocRefNumber);

				// Prevent portrait pages to be shown in landscape view
				if(AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && mWorkstepDocument.mIsPortraitView)
				{
					// Because the pages doesn't match, we have to reset the matrix to prevent showing a strange workstep ;-)
					mWorkstepDocument.mMatrix.reset();
					mWorkstepDocument.mIsPortraitView = false;
				}
				else if(AppContext.mResources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE && !mWorkstepDocument.mIsPortraitView)
				{
					// Because the pages doesn't match, we have to reset the matrix to prevent showing a strange workstep ;-)
					mWorkstepDocument.mMatrix.reset();
					mWorkstepDocument.mIsPortraitView = true;
				}

				setWorkstepDocumentPageAsPageBitmap(initializeDocumentView);

				if(!mWorkstepDocument.isOnlyHelpDemoDocument())
				{
					// Download all missing other documents
					if(!mWorkstepDocument.hasAllDocIdsLoaded())
					{
						getWorkstepDocumentImages_v1(mWorkstepDocument);
					}
					// try to load all already downloaded documents (and cache them)
					retrieveAllPagePNGs(mWorkstepDocument);
				}

				// The document index is zero-based, so 1 is added for the navigation bar. For
				// example, index 0 of 4 pages shows as 1/4.
				DocumentImage.updateNavigationBar(mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(mWorkstepDocument.mPageIndex, mWorkstepDocument.mDocRefNumber) + 1, mWorkstepDocument.mBitmapRefVector.size());
			}
			else
			{
				// When there are no page bitmaps yet, the view is cleared to page index 0 of
				// document reference 1 and the images are requested. The early return skips the
				// finish-action check and the drawer update.
				AppMembers.sDocumentView.setBitmapRefVector(null);
				AppMembers.sDocumentView.setAktBitmapIndex(0, 1);

				getWorkstepDocumentImages_v1(mWorkstepDocument);
				return;
			}

			Integer nFinished = (Integer)mWorkstepDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepFinished);
			Integer nRejected = (Integer)mWorkstepDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepRejected);

			FinishType finishTypeInternal = FinishType.Unfinished;

			// A null or zero count means the status is not set. Finished wins over rejected when
			// both are set.
			if (nFinished != null && nFinished != 0)
			{
				finishTypeInternal = FinishType.Finish;
			}
			else if (nRejected != null && nRejected != 0)
			{
				finishTypeInternal = FinishType.Reject;
			}

			// now we know if the workstep was finished or rejected and call FinishAction
			if (finishTypeInternal != FinishType.Unfinished && mWorkstepDocument.isNotSyncable() && !mWorkstepDocument.mFinishActionsAlreadyCalled)
			{
				Action2CallAfterSyncHandler.callFinishAction(true, mWorkstepDocument, finishTypeInternal);
			}

			if (mWorkstepDocument != null)
			{
				NavigationDrawerHandler.sharedInstance().updateNavigationDrawerVisibilityAfterDocumentLoadedThreadSave(hideThumbnailButton);
			}
		}
		else
		{
			// There is no workstep info, or it has zero pages, so the information is requested
			// instead of drawing anything.
			getWorkstepInformation_v1(mWorkstepDocument);
		}
	}

	public static boolean startWorkstepDownloadInBackground()
	{
		boolean isRunning = false;
		// The return value tells the caller whether a background download was started.
		if (AppContext.isStandaloneApp()) {
			// The standalone app does not handle background sync.
			return isRunning;
		}

		if(!Network.isNetworkAvailable())
		{
			SIGNificantLog.d("No connection to the internet is given! startWorkstepDownloadInBackground will not executed.");
			return isRunning;
		}
		if(mWorkstepDocumentList != null)
		{
			// At most one workstep is worked on per call. The loop stops at the first one that
			// starts a download. A workstep with no info whose request does not start is skipped.
			for (WorkstepDocument currentWorkstep : mWorkstepDocumentList) {

				if(currentWorkstep.mWorkstepInfo == null)
				{
					SIGNificantLog.d("startImagesDownloadInBackground: WorkstepInfo null for Workstep " + currentWorkstep.getWorkstepId());
					isRunning = getWorkstepInformation_v1(currentWorkstep);
					if (isRunning) {
						break;
					}
					else
					{
						continue;
					}
				}

				// DocumentImages
				if(!currentWorkstep.hasAllDocIdsLoaded())
				{
					SIGNificantLog.d("startImagesDownloadInBackground: Calling GetWorkstepDocumentImages for Workstep " + currentWorkstep.getWorkstepId());
					SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(currentWorkstep.getWorkstepIdOnServer(), SyncState.downloading);

					currentWorkstep.initializeViewParameters(Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution),AppContext.mResources.getString(R.string.pref_default_gfx_resolution))), 0);
					isRunning = getWorkstepDocumentImages_v1(currentWorkstep);
					break;
				}
				// PNGs
				else if(!currentWorkstep.allPageImagesDownloaded())
				{
					SIGNificantLog.d("startImagesDownloadInBackground: Calling retrieveAllPagePNGs for Workstep " + currentWorkstep.getWorkstepId());

					SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(currentWorkstep.getWorkstepIdOnServer(), SyncState.downloading);

					int doneRetrieves = retrieveAllPagePNGs(currentWorkstep);
					// This is still running when fewer pages were retrieved than exist. For
					// example, 3 of 5 pages gives true.
					isRunning = doneRetrieves < currentWorkstep.mBitmapRefVector.size();
					break;
				}
				else
				{
					SIGNificantLog.d("Workstep " + currentWorkstep.getWorkstepId() + " ist vollst\u00e4ndig, versuche n\u00e4chsten WS.");
				}
			}
		}

		return isRunning;
	}

	/**
	 * Set download error state for all non downloaded documents
	 * which have empty mWorkstepInfo or no content.
	 */
	public static void updateInvalidWorkstepDocuments()
	{
		if(mWorkstepDocumentList != null && mWorkstepDocumentList.size() != 0)
		{
			// The list is walked backwards because removeWorkstepDocumentFromListAndFile can
			// remove the current entry, and removing it shifts only the later indices, which are
			// already done.
			for (int i = mWorkstepDocumentList.size() - 1; i >= 0; --i)
			{
				WorkstepDocument currentWorkstep = mWorkstepDocumentList.get(i);

				if(currentWorkstep.mWorkstepInfo == null)
				{
					// Workstep data is invalid, so remove it and set to error
					removeWorkstepDocumentFromListAndFile(currentWorkstep, false);
					// Entries with no workstep info are dropped from the list and file and marked
					// as errors. Incomplete downloads are kept but also marked as errors.
					SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(currentWorkstep.getWorkstepId(), SyncState.error);
				}
				else if(!currentWorkstep.allPageImagesDownloaded())
				{
					// document content is incomplete, so set to error
					SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(currentWorkstep.getWorkstepId(), SyncState.error);
				}
			}
			NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);
		}

	}

	// WSCR
	public static void updateWorkstepDocumentFromWorkstepControllerResult(WorkstepDocument workstepDocument, WebServiceResult wsResult, WorkstepControllerResult workstepInformationWscr, WorkstepControllerResult clientLicenseInformationWscr, boolean isWorkstepSoap) throws UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
	{
		// Without ok info the workstep document is left unchanged.
		if(workstepInformationWscr.mOkInfo == null)
		{
			return;
		}

		WorkStepInformation workstepInformation = WorkStepInformation.FromXmlElement(workstepInformationWscr.mOkInfo.getChild("WorkStepInformation"));
		ClientLicenseInformation licenseInformation = null;
		if(clientLicenseInformationWscr != null)
		{
			try
			{
				// we have no server side error
				if(clientLicenseInformationWscr.mBaseResult != null && clientLicenseInformationWscr.mBaseResult == BaseResult.ok)
				{
					licenseInformation = ClientLicenseInformation.FromXmlElement(clientLicenseInformationWscr.mOkInfo.getChild("LicenseInformation"));
				}
			}
			catch (Exception e) {
				SIGNificantLog.d("updateWorkstepDocumentFromWorkstepControllerResult, GetClientLicenseInformation_v1Wscr was wrong or null: " + e.getLocalizedMessage());
			}
		}

		// The workstep id is used as the folder name under the internal app directory.
		String workstepInformationFilePath = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(new File(workstepDocument.getWorkstepId()).getPath()).toString();
		// Workstepinformation wieder als Datei speichern
		XmlHandling.ElementToXmlFileWithAbsoultePathAndFileName(workstepInformationWscr.mOkInfo.getChild("WorkStepInformation"), workstepInformationFilePath, "WorkStepInformation.xml");

		WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepInformation(workstepDocument, wsResult, workstepInformation, licenseInformation, isWorkstepSoap);
	}


    /**
     *
     * @param workstepDocument the new / updated workstepDocument
     * @param webServiceResult -> one of the result of WebServiceResult, may be null
     * @throws UnsupportedWorkstepinformationException
     *             ,InvalidWorkstepinformationException
     */
    public static void updateWorkstepDocumentFromWorkstepInformation(
            WorkstepDocument workstepDocument,
            WebServiceResult webServiceResult,
            WorkStepInformation workStepInformation,
            ClientLicenseInformation clientLicenseInformation,
            boolean refreshDocument) throws UnsupportedWorkstepinformationException,
            InvalidWorkstepinformationException {

        // reset runs before mWorkstepInfo is replaced. Its first flag is true only when a web
        // service result was passed.
        workstepDocument.reset(webServiceResult != null, refreshDocument);

        workstepDocument.mWorkstepInfo = workStepInformation;

        // A null license keeps the previous license and leaves the server-licensed flag as it was.
        if (clientLicenseInformation != null) {
            workstepDocument.mClientLicenseInformation = clientLicenseInformation;
            LicenseCombinationHandler.sharedInstance().updateIsServerLicensed(workstepDocument.mClientLicenseInformation != null && !workstepDocument.mClientLicenseInformation.isDemoLicense() && workstepDocument.mClientLicenseInformation.isLicensed());
        }

        // update the form field rects only if the document view already exists
        if (AppMembers.sDocumentView != null) {
            // Form field rects are mapped with the view's current matrix.
            workstepDocument.updatePdfFormFieldsDocRect(AppMembers.sDocumentView.getCurMatrix());
        }

        try {
            SIGNificantLog
                    .d("DocumentImage, updateWorkstepDocumentFromWorkstepInformation, WorkStepInformation, mWorkstepInfo.mDocumentName: "
                            + workstepDocument.mWorkstepInfo.mDocumentName);

            // This holds the name before filtering. The warning below is logged only when
            // filtering changed it.
            final String filteredDocumentName = workstepDocument.mWorkstepInfo.mDocumentName;
            workstepDocument.mWorkstepInfo.mDocumentName = CheckString.replaceInvalidFilenameString(filteredDocumentName);

            if (!workstepDocument.mWorkstepInfo.mDocumentName.equals(filteredDocumentName)) {
                SIGNificantLog
                        .w("Significant",
                                "DocumentImage, updateWorkstepDocumentFromWorkstepInformation, WorkStepInformation, mWorkstepInfo.mDocumentName NACH der entfernung unerlaubter buchstaben: "
                                        + workstepDocument.mWorkstepInfo.mDocumentName);
            }
        } catch (Exception e) {
            // A failure here leaves mDocumentName unfiltered and the update carries on.
            e.printStackTrace();
        }


        // update the file name if it is "MyDocument.pdf"
        if (workstepDocument.isDesignerDocument()) {
            if (workstepDocument.getDocument() != null) {
                // The placeholder file name of a designer document is replaced by the workstep
                // document name. The ".pdf" check ignores case, so "Contract" becomes
                // "Contract.pdf" while "Offer.PDF" stays as it is.
                if (workstepDocument.getDocument().getFileNameOnly().equalsIgnoreCase("MyDocument.pdf")) {
                    String docName = workstepDocument.mWorkstepInfo.mDocumentName;
                    if (!docName.toLowerCase(Build.VERSION.SDK_INT >= 24 ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(".pdf"))
                        docName = docName + ".pdf";
                    // The name is filtered again because ".pdf" may have been appended.
                    docName = CheckString.replaceInvalidFilenameString(docName);
                    workstepDocument.getDocument().setFileNameOnly(docName);
                }
            }
        }

        // A null or empty label falls back to the document name.
        if (workstepDocument.mWorkstepInfo.mWorkstepLabel != null
                && !workstepDocument.mWorkstepInfo.mWorkstepLabel.equalsIgnoreCase("")) {
            workstepDocument.mWorkstepName = workstepDocument.mWorkstepInfo.mWorkstepLabel;
        } else {
            workstepDocument.mWorkstepName = workstepDocument.mWorkstepInfo.mDocumentName;
        }

        if (workstepDocument.mRects == null)
            workstepDocument.mRects = new ArrayList<SignatureRectangle>();

        if (workstepDocument.mPictureRects == null)
            workstepDocument.mPictureRects = new ArrayList<PictureRectangle>();

        // Text annotations always start empty, unlike the other lists, which keep their contents.
        workstepDocument.setTextAnnotations(new ArrayList<>());

        if (workstepDocument.mReadingRects == null)
            workstepDocument.mReadingRects = new ArrayList<ReadingTaskRectangle>();

        // The DPI preference is applied before the bitmap references below are built.
        setDpiFromPrefs(workstepDocument);

        // Bitmapreferences
        // remove or add bitmapreferences if the number of pages differs
        // from the size of mBitmapRefVector

        if (workstepDocument.mBitmapRefVector == null) {
            workstepDocument.mBitmapRefVector = new Vector<BitmapReference>();

            // Problem: when creating a WorkstepDocument from a docuemnt
            // (sharing) we do not have page sizes!
            for (int i = 0; i < workstepDocument.mWorkstepInfo.mNumberOfPages; i++) {
                // Page sizes are keyed from 1, while the bitmap reference name is the 0-based
                // index, so i = 0 reads key 1 and names the reference "0". Pages without a size
                // get no reference, so the vector can end up shorter than mNumberOfPages.
                DimensionF tmpSize = workstepDocument.mWorkstepInfo.mPageSizes.get(i + 1);
                if (tmpSize != null) {
                    BitmapReference tmpBitmapRef = new BitmapReference(Integer.toString(i),
                            Calculate.getMaxPossibleDPI(tmpSize.getWidth(),
                                    tmpSize.getHeight(), MAX_PDFUNIT_WIDTH, MAX_PDF_UNIT_HEIGHT,
                                    workstepDocument.getDefaultDocumentDPI()));
                    workstepDocument.mBitmapRefVector.add(tmpBitmapRef);
                }
            }
        } else if (workstepDocument.mBitmapRefVector.size() > workstepDocument.mWorkstepInfo.mNumberOfPages) {
            // delete the surplus refs at the end
            int keep2Size = workstepDocument.mWorkstepInfo.mNumberOfPages;
            // The document index is taken before the surplus references are removed. If the
            // current page lies beyond the kept pages, the view moves to the last kept page.
            int docindex = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

            int deleteSize = workstepDocument.mBitmapRefVector.size()
                    - keep2Size;
            // Ensure that we don't end up on a non-existing page in our view
            if (docindex > keep2Size - 1) {
                final SIGNificantDataPair<Integer, Integer> docRefNumberAndPageNumber = workstepDocument.getDocRefAndPageNumberForDocumentIndex(keep2Size - 1);
                workstepDocument.mPageIndex =  docRefNumberAndPageNumber.getValue();
                workstepDocument.mDocRefNumber = docRefNumberAndPageNumber.getKey();
            }

            // References are removed from the end, one per pass, and each removed reference is
            // also handed to DocumentImage for deletion. For example, 5 references and 3 pages
            // give deleteSize 2, removing "4" and then "3".
            for (int i = 0; i < deleteSize; i++) {
                BitmapReference tmpBitmapRefToDelete = workstepDocument.mBitmapRefVector
                        .get(workstepDocument.mBitmapRefVector.size() - 1);
                workstepDocument.mBitmapRefVector.remove(tmpBitmapRefToDelete);
                DocumentImage.deleteBitmapReference(tmpBitmapRefToDelete);
            }
        } else if (workstepDocument.mBitmapRefVector.size() < workstepDocument.mWorkstepInfo.mNumberOfPages) {
            // add missing bitmaprefs

            for (int i = workstepDocument.mBitmapRefVector.size(); i < workstepDocument.mWorkstepInfo.mNumberOfPages; i++) {
                DimensionF tmpSize = workstepDocument.mWorkstepInfo.mPageSizes.get(i + 1);
                if (tmpSize != null) {
                    BitmapReference tmpBitmapRef = new BitmapReference(Integer.toString(i),
                            Calculate.getMaxPossibleDPI(tmpSize.getWidth(),
                                    tmpSize.getHeight(), MAX_PDFUNIT_WIDTH, MAX_PDF_UNIT_HEIGHT,
                                    workstepDocument.getDefaultDocumentDPI()));
                    workstepDocument.mBitmapRefVector.add(tmpBitmapRef);
                }
            }
        }

        // The flag starts as true for every update. A single unsupported field clears it for the
        // whole document, and it is read when the view is rewired.
        AppMembers.sOnlySupportedSigTypes = true;

        // Completed adhoc signatures are dropped before matching. If the server still lists such
        // an id, a fresh rectangle is created for it below.
        for (Iterator<SignatureRectangle> iter = workstepDocument.mRects
                .iterator(); iter.hasNext(); ) {
            SignatureRectangle sigrect = iter.next();
            if (sigrect.mIsCompleted && sigrect.isSignatureAdhoc()) {
                SIGNificantLog
                        .d("DocumentImage, updateWorkstepDocumentFromWorkstepInformation: completed adhoc sigrect "
                                + sigrect.mId + " will be deleted!");
                iter.remove();
            }
        }

        for (int i = 0; i < workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures
                .size(); i++) {
            Sig tmpSigInfo = workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures.get(i);

            SignatureRectangle tmpRect = null;
            Iterator<SignatureRectangle> rectIterator = workstepDocument.mRects.iterator();

            while (rectIterator.hasNext()) {
                SignatureRectangle candidateRect = rectIterator.next();
                if (candidateRect.mId.equals(tmpSigInfo.mId)) {
                    tmpRect = candidateRect;
                    // While a signing action is pending, the existing doc rect is kept as it is.
                    // The field values below are still copied from the server signature.
                    if(Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignBioVerificationSignatureField || Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignSignatureFieldForImmediateSign || Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignRemoteSignatureAfterSync) {
                        // keep the doc-rect while a signing action is pending
                        break;
                    }

                    tmpRect.getDocRect().setEmpty();
                    // The document index is 1-based for mPageSizes and 0-based for
                    // mBitmapRefVector, hence the "- 1" below. For example, document index 3 reads
                    // page size key 3 and the bitmap reference at position 2.
                    int docRectCompIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(tmpRect.getPage(), tmpRect.getDocRefNumber());

                    // convert pdf coordinates to view coordinates and convert those to
                    // document coordinates.
                    PointF convertedPdfCoords = Calculate.getUpdatedPositionForReferenceCorners(
                            tmpSigInfo.mX,
                            tmpSigInfo.mY,
                            tmpSigInfo.mWidth,
                            tmpSigInfo.mHeight,
                            (double) workStepInformation.mPageSizes.get(docRectCompIndex).getWidth(),
                            (double) workStepInformation.mPageSizes.get(docRectCompIndex).getHeight(),
                            workStepInformation.mSignaturesInfo.mPositionReferenceCorner,
                            PositionReferenceCorner.Lower_Left);
                    // The DPI comes from the bitmap reference of that page, so the reference must
                    // exist at this position.
                    float dpiOfPage = workstepDocument.mBitmapRefVector.get(docRectCompIndex - 1).getDPI();
                    float docRectWidth = Calculate.Points2Pixel(tmpSigInfo.mWidth, dpiOfPage);
                    float docRectHeight = Calculate.Points2Pixel(tmpSigInfo.mHeight, dpiOfPage);

                    // The rect spans from the converted origin by the pixel width and height, so
                    // right = x + width and bottom = y + height.
                    tmpRect.setDocRect(new RectF(convertedPdfCoords.x, convertedPdfCoords.y, convertedPdfCoords.x + docRectWidth, convertedPdfCoords.y + docRectHeight));
                    break;
                }
            }

            // remove adhoc signature rects that lie outside their page
            Iterator<SignatureRectangle> adhocIterator = workstepDocument.mRects.iterator();

            while (adhocIterator.hasNext()) {
                SignatureRectangle sigrect = adhocIterator.next();
                if (sigrect.isSignatureAdhoc()) {
                    int docRectCompIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(sigrect.getPage(),
                            sigrect.getDocRefNumber());
                    DimensionF size = workstepDocument.mWorkstepInfo.mPageSizes
                            .get(docRectCompIndex);
                    float dpiOfPage = workstepDocument.getDPIofPage(docRectCompIndex - 1);
                    RectF sigrectCompareBounds = new RectF(0, 0, Calculate.Points2Pixel(size.getWidth(), dpiOfPage), Calculate.Points2Pixel(size.getHeight(), dpiOfPage));
                    // An adhoc rect survives only when it lies fully inside its page, measured in
                    // pixels at that page's DPI.
                    if (!sigrectCompareBounds.contains(sigrect.getDocRect()))
                        adhocIterator.remove();
                }
            }

            // A server signature without a local rect gets a new rect appended at the end of
            // mRects.
            if (tmpRect == null) {
                tmpRect = new SignatureRectangle();
                workstepDocument.mRects.add(tmpRect);
            }

            // These values are overwritten whether or not a doc rect was recomputed above, so a
            // new rectangle gets an empty doc rect until a later update finds it by id.
            tmpRect.mId = tmpSigInfo.mId;
            tmpRect.mIsCompleted = tmpSigInfo.mIsCompleted;
            tmpRect.mIsEnabled = tmpSigInfo.mIsEnabled;
            tmpRect.setPage(tmpSigInfo.mPage);
            tmpRect.setDocRefNumber(tmpSigInfo.getDocRefNumber());
            tmpRect.mRequired = tmpSigInfo.mRequired;
            tmpRect.mPDF_X = tmpSigInfo.mX;
            tmpRect.mPDF_Y = tmpSigInfo.mY;
            tmpRect.mPDF_Height = tmpSigInfo.mHeight;
            tmpRect.mPDF_Width = tmpSigInfo.mWidth;

            tmpRect.mParamsBundle = tmpSigInfo.mParamsBundle;

            tmpRect.mAllowedSigTypes = tmpSigInfo.mAllowedSigTypes;

            // The check uses both the params bundle and the allowed types copied just above.
            if (!SigTypeChecker.check4SupportedSigType(
                    tmpRect.mParamsBundle,
                    tmpRect.mAllowedSigTypes))
                AppMembers.sOnlySupportedSigTypes = false;
        }

        for (Iterator<PictureRectangle> iter = workstepDocument.mPictureRects
                .iterator(); iter.hasNext(); ) {
            PictureRectangle rect = iter.next();
            if (rect.mIsCompleted && rect.isPictureAdhoc()) {
                SIGNificantLog
                        .d("DocumentImage, updateWorkstepDocumentFromWorkstepInformation: completed adhoc sigrect "
                                + rect.mId + " will be deleted!");
                iter.remove();
            }
        }

        // remove adhoc picture rects that lie outside their page
        for (Iterator<PictureRectangle> iter = workstepDocument.mPictureRects
                .iterator(); iter.hasNext(); ) {
            PictureRectangle pictureRectangle = iter.next();
            if (pictureRectangle.isPictureAdhoc()) {
                int docRectCompIndex = workstepDocument
                        .getDocumentIndexForPageIndexInDocReference(
                                pictureRectangle.getPage(),
                                pictureRectangle.getDocRefNumber());
                DimensionF size = workstepDocument.mWorkstepInfo.mPageSizes
                        .get(docRectCompIndex);
                float dpiOfPage = workstepDocument
                        .getDPIofPage(docRectCompIndex - 1);
                RectF sigrectCompareBounds = new RectF(
                        0,
                        0,
                        Calculate
                                .Points2Pixel(size.getWidth(), dpiOfPage),
                        Calculate
                                .Points2Pixel(size.getHeight(), dpiOfPage));
                if (!sigrectCompareBounds
                        .contains(pictureRectangle.getPictureRect()))
                    iter.remove();
            }
        }

        // Without a picture annotation configuration, the existing picture rects are left as they
        // are.
        if(workstepDocument.mWorkstepInfo != null &&
                workstepDocument.mWorkstepInfo.mPicturesInfo != null &&
                workstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig!=null) {

            for (int i = 0; i < workstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig
                    .size(); i++) {
                PictureAnnotationConfiguration tmpPictureAnnotationConfiguration = workstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig
                        .get(i);

                PictureRectangle tmpPictureRect = null;
                Iterator<PictureRectangle> pictureRectIterator = workstepDocument.mPictureRects
                        .iterator();

                while (pictureRectIterator.hasNext()) {
                    PictureRectangle candidatePictureRect = pictureRectIterator.next();
                    if (candidatePictureRect.mId
                            .equals(tmpPictureAnnotationConfiguration.mId)) {
                        tmpPictureRect = candidatePictureRect;
                        tmpPictureRect.getPictureRect().setEmpty();

                        int docRectCompIndex = workstepDocument
                                .getDocumentIndexForPageIndexInDocReference(
                                        tmpPictureRect.getPage(),
                                        tmpPictureRect.getDocRefNumber());

                        float dpiOfPage = workstepDocument.mBitmapRefVector.get(
                                docRectCompIndex - 1).getDPI();

                        PointF updatedPositionForReferenceCorners =
                                Calculate.getUpdatedPositionForReferenceCorners(
                                        tmpPictureAnnotationConfiguration.mPositionX,
                                        tmpPictureAnnotationConfiguration.mPositionY,
                                        tmpPictureAnnotationConfiguration.mWidth,
                                        tmpPictureAnnotationConfiguration.mHeight,
                                        (double) workStepInformation.mPageSizes.get(docRectCompIndex).getWidth(),
                                        (double) workStepInformation.mPageSizes.get(docRectCompIndex).getHeight(),
                                        PositionReferenceCorner.Lower_Left,
                                        PositionReferenceCorner.Lower_Left);

                        float docRectWidth = Calculate.Points2Pixel(
                                tmpPictureAnnotationConfiguration.mWidth,
                                dpiOfPage);
                        float docRectHeight = Calculate.Points2Pixel(
                                tmpPictureAnnotationConfiguration.mHeight,
                                dpiOfPage);

                        // The rect spans from the converted position by the pixel width and
                        // height.
                        tmpPictureRect.setPictureRect(new RectF(updatedPositionForReferenceCorners.x,
                                updatedPositionForReferenceCorners.y, updatedPositionForReferenceCorners.x + docRectWidth, updatedPositionForReferenceCorners.y + docRectHeight));
                        break;
                    }
                }

                // A configuration without a local rect gets a new rect appended.
                if (tmpPictureRect == null) {
                    tmpPictureRect = new PictureRectangle();
                    workstepDocument.mPictureRects.add(tmpPictureRect);
                }

                tmpPictureRect.mId = tmpPictureAnnotationConfiguration.mId;
                tmpPictureRect.mPDF_X = tmpPictureAnnotationConfiguration.mPositionX;
                tmpPictureRect.mPDF_Y = tmpPictureAnnotationConfiguration.mPositionY;
                tmpPictureRect.mPDF_Width = tmpPictureAnnotationConfiguration.mWidth;
                tmpPictureRect.mPDF_Height = tmpPictureAnnotationConfiguration.mHeight;
                tmpPictureRect.mMinResolution = tmpPictureAnnotationConfiguration.mMinResolution;
                tmpPictureRect.mMaxResolution = tmpPictureAnnotationConfiguration.mMaxResolution;
                tmpPictureRect.mDocRefNumber = tmpPictureAnnotationConfiguration.mDocRefNumber;
                tmpPictureRect.mPage = tmpPictureAnnotationConfiguration.mPageNumber;
                tmpPictureRect.setColorDepth(tmpPictureAnnotationConfiguration.mColorDepth);
                tmpPictureRect.mAddAsAttachment = tmpPictureAnnotationConfiguration.mAddAsAttachment;

                // The policy task state wins. Without a task, a picture counts as completed only
                // when an image name is set, and it is enabled and optional.
                Task tmpTask = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks
                        .getTaskById(tmpPictureRect.mId);
                if (tmpTask != null) {
                    tmpPictureRect.mIsCompleted = tmpTask.isCompleted();
                    // The completed state is also written back into the configuration object.
                    tmpPictureAnnotationConfiguration.mIsCompleted = tmpTask.isCompleted();
                    tmpPictureRect.mIsEnabled = tmpTask.mIsEnabled;
                    tmpPictureRect.mIsRequired = tmpTask.mIsRequired;
                } else {
                    tmpPictureRect.mIsCompleted = tmpPictureAnnotationConfiguration.mImageName != null && !tmpPictureAnnotationConfiguration.mImageName.isEmpty();
                    tmpPictureRect.mIsEnabled = true;
                    tmpPictureRect.mIsRequired = false;
                }
            }
        }

        // Without reading task info, existing reading rects are left as they are.
        if(workstepDocument.mWorkstepInfo.mReadingTaskInfo != null) {
            WorkstepTasks workstepTasks = null;
            try {
                // mPolicyInfo may not be available yet; the tasks stay null then
                workstepTasks = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // tmpTask is only reassigned when workstepTasks exists. getTaskById decides it per
            // reading task.
            Task tmpTask = null;

            for (int i = 0; i < workstepDocument.mWorkstepInfo.mReadingTaskInfo.getReadingTasks().size(); i++) {
                ReadingTask tmpReadingTask = workstepDocument.mWorkstepInfo.mReadingTaskInfo.getReadingTasks().get(i);

                if (workstepTasks != null) {
                    tmpTask = workstepTasks.getTaskById(tmpReadingTask.getId());
                }

                ReadingTaskRectangle tmpReadingRect = null;
                Iterator<ReadingTaskRectangle> readingRectIterator = workstepDocument.mReadingRects.iterator();

                while (readingRectIterator.hasNext()) {
                    ReadingTaskRectangle candidateReadingRect = readingRectIterator.next();
                    if (candidateReadingRect.mId.equals(tmpReadingTask.getId())) {
                        tmpReadingRect = candidateReadingRect;
                        // The doc rect is computed from the position of this reading task, so a
                        // moved task shows its new place at once.
                        tmpReadingRect.getDocRect().setEmpty();
                        ReadingTaskPosition newPosition = tmpReadingTask.getReadingTaskPosition();

                        int docRectCompIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(tmpReadingTask.getPageNumber(), tmpReadingTask.getDocRefNumber());
                        float dpiOfPage = workstepDocument.mBitmapRefVector.get(docRectCompIndex - 1).getDPI();

                        PointF tmpConvertedPdfCoords = Calculate.getUpdatedPositionForReferenceCorners(
                                newPosition.positionX,
                                newPosition.positionY,
                                newPosition.mWidth,
                                newPosition.mHeight,
                                (double) workStepInformation.mPageSizes.get(docRectCompIndex).getWidth(),
                                (double) workStepInformation.mPageSizes.get(docRectCompIndex).getHeight(),
                                workStepInformation.mReadingTaskInfo.getPositionReferenceCorner(),
                                PositionReferenceCorner.Upper_Left);

                        float docRectWidth = Calculate.Points2Pixel(newPosition.mWidth, dpiOfPage);
                        float docRectHeight = Calculate.Points2Pixel(newPosition.mHeight, dpiOfPage);

                        // The rect spans from the converted position by the pixel width and
                        // height.
                        tmpReadingRect.setDocRect(new RectF(tmpConvertedPdfCoords.x, tmpConvertedPdfCoords.y, tmpConvertedPdfCoords.x + docRectWidth, tmpConvertedPdfCoords.y + docRectHeight));
                        break;
                    }
                }

                // A reading task without a local rect gets a new rect appended.
                if (tmpReadingRect == null) {
                    tmpReadingRect = new ReadingTaskRectangle();
                    workstepDocument.mReadingRects.add(tmpReadingRect);
                }

                tmpReadingRect.mId = tmpReadingTask.getId();
                tmpReadingRect.setPage(tmpReadingTask.getPageNumber());
                tmpReadingRect.setDocRefNumber(tmpReadingTask.getDocRefNumber());
                // The selection follows the reading rect the view currently marks, compared by id.
                if(AppMembers.sDocumentView != null && AppMembers.sDocumentView.mAktReadingRect != null) {
                    tmpReadingRect.setSelected(tmpReadingRect.mId.equals(AppMembers.sDocumentView.mAktReadingRect.mId));
                } else {
                    tmpReadingRect.setSelected(false);
                }

                // Without a matching task, or once the document is finished or rejected, the
                // reading rect is shown as not completed, disabled and optional.
                if (tmpTask == null || workstepDocument.isFinished() || workstepDocument.isRejected()) {
                    tmpReadingRect.setIsCompleted(false);
                    tmpReadingRect.mIsEnabled = false;
                    tmpReadingRect.mRequired = false;
                } else {
                    tmpReadingRect.setIsCompleted(tmpTask.isCompleted());
                    tmpReadingRect.mIsEnabled = tmpTask.mIsEnabled;
                    tmpReadingRect.mRequired = tmpTask.mIsRequired;
                }

                ReadingTaskPosition tmpRTPosition = tmpReadingTask.getReadingTaskPosition();
                tmpReadingRect.mPDF_X = tmpRTPosition.positionX;
                tmpReadingRect.mPDF_Y = tmpRTPosition.positionY;
                tmpReadingRect.mPDF_Height = tmpRTPosition.mHeight;
                tmpReadingRect.mPDF_Width = tmpRTPosition.mWidth;
            }
        }

        // The page index is clamped to 0 and the document reference number to 1, its lowest valid
        // value.
        if (workstepDocument.mPageIndex < 0)
            // Problem: when creating a WorkstepDocument from a document
            // (shareing)
            workstepDocument.mPageIndex = 0; // we do not have created a single
        // bitmapref yet --> mPageIndex -1
        // possible
        if (workstepDocument.mDocRefNumber < 1)
            workstepDocument.mDocRefNumber = 1;

        // initialize the view params
        String strDpi = AppContext.mPreferences
                .getString(
                        AppContext.mResources
                                .getString(R.string.pref_key_gfx_resolution),
                        AppContext.mResources
                                .getString(R.string.pref_default_gfx_resolution));
        // Float.valueOf throws NumberFormatException when the stored resolution is not a number.
        workstepDocument.initializeViewParameters(
                Float.valueOf(
                        strDpi),0);


        // The view is rewired only for the current static document. It receives the same list
        // instances, so later changes to these lists are seen by the view.
        if (workstepDocument == mWorkstepDocument
                && AppMembers.sDocumentView != null) {
            AppMembers.sDocumentView.mRects = workstepDocument.mRects;
            AppMembers.sDocumentView.mPictureRects = workstepDocument.mPictureRects;
            AppMembers.sDocumentView.mTextAnnotations = workstepDocument.getTextAnnotations();
            AppMembers.sDocumentView.setPdfFormsGroups(workstepDocument.getWorkstepInfo().mPdfForms.getPdfFormsGroups());
            AppMembers.sDocumentView.mReadingRects = workstepDocument.mReadingRects;

            // One unsupported signature type disables every rectangle in the view and shows a
            // dialog.
            if (!AppMembers.sOnlySupportedSigTypes) {
                // show workstep has unsupported sig types
                AppMembers.sDocumentView.setAllRectsIsEnableState(false); //set all Rects to false
                DialogHandler
                        .getInstance()
                        .showGenericDialog(
                                GenericSimpleDialog.DialogType.WORKSTEPHASUNSUPPORTEDSIGTYPES);
            }

            AppMembers.sDocumentView
                    .unsetAktReadingTask(ConfirmReadingNextAction.KeepSelected);

            AppMembers.sDocumentView
                    .setBitmapRefVector(workstepDocument.mBitmapRefVector);

            // The page is only switched when the view is on a different item. An index beyond the
            // available bitmap references falls back to the last one.
            int docindexforpageanddocrefnumber =  workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);
            if (AppMembers.sDocumentView.getCurrentItem() != docindexforpageanddocrefnumber) {
                if (docindexforpageanddocrefnumber >= workstepDocument.mBitmapRefVector
                        .size()) {
                    // the current page is beyond the available pages,
                    // so we take the last page

                    final SIGNificantDataPair<Integer, Integer> docRefNumberAndPageNumber = workstepDocument.getDocRefAndPageNumberForDocumentIndex(workstepDocument.mBitmapRefVector
                            .size() - 1);
                    workstepDocument.mPageIndex =  docRefNumberAndPageNumber.getValue();
                    workstepDocument.mDocRefNumber = docRefNumberAndPageNumber.getKey();
                }

                int pageIndex2Use = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

                AppMembers.sDocumentView.setAktBitmapIndex(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

                // only when the current page is already cached
                if (workstepDocument.mBitmapRefVector.get(pageIndex2Use)
                        .isCached2Disk()) {
                    setWorkstepDocumentPageAsPageBitmap(true);
                }
            }
        }

        // Attachment paths are restored on every call, also when no web service result was passed.
        final ArrayList<Attachment> attachments = workstepDocument.mWorkstepInfo.mAttachments;
        if(attachments != null) {
            for(Attachment attachment : attachments) {
                attachment.restorePath(workstepDocument);
            }
        }

        // Without a web service result, no request data is set and nothing is saved.
        if (webServiceResult == null)
            return;

        // Each result replaces any previous request data with a fresh object.
        workstepDocument.setWorkstepWebserviceRequestData(new WorkstepWebserviceRequestData());

        // Results without a case fall back to GetWorkstepInformation_v2. Three different results
        // map to CreateWorkstepAdobe_v1.
        switch (webServiceResult) {
            case WorkstepInformation_v1:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
                break;
            case FinishedWorkstep_v1:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.FinishWorkstep_v2;
                break;
            case OfflineWorkstepsSynced:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.SyncOfflineWorksteps;
                break;
			case WorkstepDocumentCreatedFromTemplate:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.CreateWorkstepAdobe_v1;
				break;
            case OriginalWorkstepConfiguration_v1:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.CreateWorkstepAdobe_v1;
                break;
            case WorkstepAdobeCreated:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.CreateWorkstepAdobe_v1;
                break;
            case RejectedWorkstep_v1:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.RejectWorkstep_v2;
                break;
            case SignedWorkstepDocument_v1:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.SignWorkstepDocument_v2;
                break;
            case DocumentToWorkstepDocument_v1Appended:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AppendDocumentToWorkstepDocument_v3;
                break;
            case FilledFormsGroup_v1:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.FillFormsGroup_v2;
                break;
            case UndoneLastAction_v1:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.UndoLastAction_v2;
                break;
            case AttachmentToWorkstepDocument_v1Added:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AddAttachmentToWorkstepDocument_v4;
                break;
			case ConfirmReadingResult_v1:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.ConfirmReading_v2;
                break;
			case PdfLoadedAndWorkstepCreated:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.LoadPdfAndCreateWorkstep;
                break;
			case TypewriterAnnotations_v1Added:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AddTypewriterAnnotations_v2;
                break;
			case FreeHandAnnotations_v1Added:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AddFreeHandAnnotations_v2;
                break;
            default:
                workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
                break;

        }

        // Information and sync results are saved with true. A refresh below may save the same
        // document a second time with false.
        if (    (webServiceResult == WebServiceResult.WorkstepInformation_v1) ||
                        (webServiceResult == WebServiceResult.OfflineWorkstepsSynced)
                ) {
            saveWorkstepDocument2File(workstepDocument, true);
        }

        // A document created from a template is never refreshed here, even when refreshDocument is
        // set.
        if (webServiceResult != WebServiceResult.WorkstepDocumentCreatedFromTemplate) {
            if (refreshDocument) {
                // Old offline files are removed before the new save.
                workstepDocument.removeOldOfflineFiles();
                saveWorkstepDocument2File(workstepDocument, false);
            }
        }

    }


    public static boolean getWorkstepInformation_v1(WorkstepDocument workstepDocument) {
        // The task id built here matches mTaskID below. A second request for the same workstep
        // returns false without queueing while the first one is still known to the pool.
        if (ThreadPool.sharedInstance().taskExists("GetWorkstepInformation_v1_" + workstepDocument.getWorkstepIdOnServer())) {
            return false;
        }
        SIGNificantLog.d("GetWorkstepInformation_v1, start des backgroundtasks for workstep " + workstepDocument.getWorkstepIdOnServer());
        ConfigChangeAwareGetWorkstepInfoAsyncTask getWorkstepInformationAsyncTask = new ConfigChangeAwareGetWorkstepInfoAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);

        getWorkstepInformationAsyncTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();
        getWorkstepInformationAsyncTask.mWorkstepDocument = workstepDocument;
        getWorkstepInformationAsyncTask.mTaskID = "GetWorkstepInformation_v1_" + workstepDocument.getWorkstepIdOnServer();

        // Auth headers go into shared AppMembers state first, and the shared sWebService is then
        // pointed at them and at this document's URL. Another request running at the same time
        // sees the same shared instance.
        WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
        AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
        AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
        getWorkstepInformationAsyncTask.mWebService = AppMembers.sWebService;
        getWorkstepInformationAsyncTask.setTransactionInformationXMLString(new TransactionInformation(workstepDocument).toXMLString());

        // The progress dialog is shown only for the displayed document and only when an activity
        // is present. Background requests for other documents run silently.
        if (mWorkstepDocument == workstepDocument && AppContext.mCurrentActivity != null) {
            Bundle bundle = new Bundle();
            bundle.putString("progress_dialog_title", AppContext.mCurrentActivity.getString(R.string.progressDialogGetWorkstepInformation_v1Title));
            bundle.putString("progress_dialog_message", AppContext.mCurrentActivity.getString(R.string.progressDialogGetWorkstepInformation_v1Message));
            bundle.putInt("progress_dialog_style", 0);
            bundle.putBoolean("progress_dialog_cancelable", false);
            AppContext.mCurrentActivity.showDialog(55, bundle);
        }

        ThreadPool.sharedInstance().enqueue(getWorkstepInformationAsyncTask);

        return true;
    }

    public static void getWorkstepDocumentImages_v1(Template template) {
        if (template == null) {
            return;
        }

	    if (sConvertpdf2ImageConfig == null) {
            sConvertpdf2ImageConfig = XmlHandling.LoadXmlConfigFromFile(AppContext.mResources.openRawResource(R.raw.convertpdf2image));
        }
        // The cached config is loaded once and then cloned per request, because the dpi,
        // imageFormat and Pages edits below must not leak into the cached copy or into a request
        // already queued.
        Element serverConvertpdf2jpgConfig = sConvertpdf2ImageConfig.clone();

        ArrayList<Integer> pageIndizes2Load = new ArrayList<>();
        Vector<BitmapReference> bitmapRefVector = template.getBitmapRefVector();
        for (int u = 0, len = bitmapRefVector.size(); u < len; ++u) {
            if (!bitmapRefVector.get(u).hasValidDocId() || bitmapRefVector.get(u).isForceReload()) {
                pageIndizes2Load.add(u);
            }
        }
        SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template: pageIndizes "+pageIndizes2Load);
        if (pageIndizes2Load.isEmpty()) {
            SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1 4 template: no page indizes found to load!", null);
            return;
        }

        Element dpiElement = serverConvertpdf2jpgConfig.getChild("dpi");
        // A single request carries a single DPI. The rounded DPI of the first page to load wins,
        // and pages with another DPI are dropped here and left for a later call. Example: DPIs
        // 150.2, 149.6 and 200 round to 150, 150 and 200, so only the first two pages are
        // requested.
        int dpi2Load = Math.round(bitmapRefVector.get(pageIndizes2Load.get(0)).getDPI());
        if (dpiElement != null) {
            SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template, hole bilder mit " + dpi2Load + " DPI.");
            dpiElement.setText(Integer.valueOf(dpi2Load).toString());

            Iterator<Integer> iterator = pageIndizes2Load.iterator();
            while (iterator.hasNext()) {
                Integer index = iterator.next();
                int otherDpi = Math.round(bitmapRefVector.get(index).getDPI());
                if (otherDpi != dpi2Load) {
                    SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template, seite mit index " + index + " wird noch nicht geholt, weil sie folgende DPI hat: " + otherDpi + ".");
                    iterator.remove();
                }
            }
            SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template: finale pageIndizes: "+pageIndizes2Load);
        } else {
            SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1 4 template: dpi not found in XML!", null);
            return;
        }

        Element imageFormatElement = serverConvertpdf2jpgConfig.getChild("imageFormat");
        if (imageFormatElement != null) {
            imageFormatElement.setText(AppContext.mResources.getString(R.string.pref_default_gfx_quality));
        } else {
            SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1 4 template, imageFormat not found in XML", null);
            return;
        }

        Element pagesElement = serverConvertpdf2jpgConfig.getChild("Pages");
        if (pagesElement == null) {
            pagesElement = new Element("Pages");
            serverConvertpdf2jpgConfig.addContent(pagesElement);
        } else {
            // Any Page entries already in the config are cleared so that only the pages chosen in
            // this call are requested.
            pagesElement.removeChildren("Page");

        }

        ArrayList<SIGNificantDataPair<Integer, Integer>> pagesForRetrieve = template.getPageNumbers();
	    for(Integer index : pageIndizes2Load) {
            // pagesForRetrieve is indexed with positions taken from bitmapRefVector, so both lists
            // must stay in the same order and length.
            SIGNificantDataPair<Integer, Integer> dataPair = pagesForRetrieve.get(index);
            Element pageElement = new Element("Page");
            pageElement.setAttribute("DocRefNumber", String.valueOf(dataPair.getKey()));
            // The pair value is a 0-based page index and the server expects 1-based numbers, so
            // index 0 is sent as "1".
            pageElement.setAttribute("Number", String.valueOf(dataPair.getValue() + 1));
            pagesElement.addContent(pageElement);
	    }

        ThreadPool threadPool = ThreadPool.sharedInstance();
	    ConfigChangeAwareTemplateDownloadAsyncTask templateDownloadAsyncTask = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
        templateDownloadAsyncTask.mTaskID = template.getName() + "_GetWorkstepDocumentImages_v1";

        templateDownloadAsyncTask.mTransactionInformationXMLString = new TransactionInformation(template).toXMLString();
        templateDownloadAsyncTask.mTemplateDownloadParameters = new TemplateDownloadParameters();
	    templateDownloadAsyncTask.mTemplateDownloadParameters.setTemplate(template);
        // This writes the shared AppMembers.sRequestHeaderProperties, which the WebService
        // constructor below reads, so it has to run first.
        WebService.setAuthInRequestHeaderProperties(template.getUrlPre(), template.getServerUsername(), template.getServerPassword(), null, false);
        WebService webService = new WebService(template.getUrlPre(), AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

	    templateDownloadAsyncTask.mTemplateDownloadParameters.setWebService(webService);
	    templateDownloadAsyncTask.mTemplateDownloadParameters.setImageFormat(serverConvertpdf2jpgConfig);
	    templateDownloadAsyncTask.mTemplateDownloadParameters.setWebServiceToCall(WebServiceCall.GetWorkstepDocumentImages_v2);

	    threadPool.enqueue(templateDownloadAsyncTask);
	}

	public static boolean getWorkstepDocumentImages_v1(WorkstepDocument wstepdoc) {
        if(wstepdoc == null || wstepdoc.mWorkstepInfo == null) {
            return false;
        }
        // For the displayed document, the current page and view matrix are saved first so the
        // stored position reflects what is on screen.
        if (wstepdoc == mWorkstepDocument && AppMembers.sDocumentView != null) {
            SIGNificantDataPair<Integer, Integer> dataPair = wstepdoc.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
            updateWorkstepDocumentFromViewAndSave(wstepdoc, dataPair.getValue(), dataPair.getKey());
        }

        ArrayList<SIGNificantDataPair<Integer, Integer>> pageOrder = new ArrayList<>();
        for (int doc2load = 0; doc2load < wstepdoc.mWorkstepInfo.mNumberOfPages; ++doc2load) {
            SIGNificantDataPair<Integer, Integer> dataPair = wstepdoc.getDocRefAndPageNumberForDocumentIndex(doc2load);
            pageOrder.add(dataPair);
        }

        boolean doSthWithFindPageOrder = true;
        pageOrder = WorkstepDocumentHandler.findPageOrder4Retrieve(pageOrder, wstepdoc.mPageIndex, wstepdoc.mDocRefNumber, true, wstepdoc);
        // When nothing is left to fetch page by page, the flag is set on the document itself, so
        // later calls take the all-images path below.
        if (pageOrder.isEmpty() && !wstepdoc.mGetAllImageDocIds) {
            wstepdoc.mGetAllImageDocIds = true;
            doSthWithFindPageOrder = false;
        }
        // nothing left to fetch page by page: hand over to the full workstep download
	    if (!doSthWithFindPageOrder) {
            return startWorkstepDownloadInBackground();
        }

        SIGNificantLog.d("GetWorkstepDocumentImages_v1, start des backgroundtasks!");

	    if (sConvertpdf2ImageConfig == null) {
            sConvertpdf2ImageConfig = XmlHandling.LoadXmlConfigFromFile(AppContext.mResources.openRawResource(R.raw.convertpdf2image));
        }
        Element mServerConvertpdf2jpgConfig = sConvertpdf2ImageConfig.clone();

        // This branch only runs when mGetAllImageDocIds was already set before this call, since a
        // flag set just above returns earlier. With an empty list it forces every page to reload,
        // rebuilds the full page list and asks findPageOrder4Retrieve again.
        if (wstepdoc.mGetAllImageDocIds) {
            SIGNificantLog.d("Significant", "GetWorkstepDocumentImages_v1: wstepdoc.mGetAllImageDocIds ist gesetzt, ich mu\u00df alle images auf force stellen, wenn die list leer ist!");
            if (pageOrder.isEmpty()) {
                wstepdoc.forceAllDocIds2Load();
                for (int doc2load = 0; doc2load < wstepdoc.mWorkstepInfo.mNumberOfPages; ++doc2load) {
                    SIGNificantDataPair<Integer, Integer> dataPair = wstepdoc.getDocRefAndPageNumberForDocumentIndex(doc2load);
                    pageOrder.add(dataPair);
                }
                SIGNificantLog.d("Significant", "GetWorkstepDocumentImages_v1: rufe jetzt findPageOrder4Retrieve erneut!");
                pageOrder = WorkstepDocumentHandler.findPageOrder4Retrieve(pageOrder, wstepdoc.mPageIndex, wstepdoc.mDocRefNumber, true, wstepdoc);
            }
        }

        if (pageOrder.isEmpty()) {
            SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1: no page indizes found to load!", null);
            return false;
        }

        Element dpiElement = mServerConvertpdf2jpgConfig.getChild("dpi");
        // The DPI comes from the first entry of pageOrder, so the order from
        // findPageOrder4Retrieve decides which pages go in this batch. Pages with another rounded
        // DPI are removed below.
        int indexOfFirstPage = wstepdoc.getDocumentIndexForPageIndexInDocReference(pageOrder.get(0).getValue(), pageOrder.get(0).getKey());
        SIGNificantLog.d("GetWorkstepDocumentImages_v1: benutze die DPI von seite: " + pageOrder.get(0) + ", und das ist: " + wstepdoc.mBitmapRefVector.get(indexOfFirstPage).getDPI());
        int dpi2Load = Math.round(wstepdoc.mBitmapRefVector.get(indexOfFirstPage).getDPI());
        // Unlike the template variant, a missing dpi element only logs a warning. The request
        // still goes out with the config's own dpi text and no DPI filtering.
        if (dpiElement != null) {
            SIGNificantLog.d("GetWorkstepDocumentImages_v1, hole bilder mit " + dpi2Load + " DPI.");
            dpiElement.setText(Integer.valueOf(dpi2Load).toString());

            Iterator<SIGNificantDataPair<Integer, Integer>> iterator = pageOrder.iterator();
            while (iterator.hasNext()) {
                SIGNificantDataPair<Integer, Integer> dataPair = iterator.next();
                Integer index = wstepdoc.getDocumentIndexForPageIndexInDocReference(dataPair.getValue(), dataPair.getKey());
                int otherDpi = Math.round(wstepdoc.mBitmapRefVector.get(index).getDPI());
                if (otherDpi != dpi2Load) {
                    SIGNificantLog.d("GetWorkstepDocumentImages_v1, seite mit index " + index + " wird noch nicht geholt, weil sie folgende DPI hat: " + otherDpi + ".");
                    iterator.remove();
                }
            }
        } else {
            SIGNificantLog.w("Significant", "GetWorkstepDocumentImages_v1: dpi not found in XML!");
        }

        Element imageFormatElement = mServerConvertpdf2jpgConfig.getChild("imageFormat");
        if (imageFormatElement != null) {
            imageFormatElement.setText(AppContext.mResources.getString(R.string.pref_default_gfx_quality));
        } else {
            SIGNificantLog.w("Significant", "GetWorkstepDocumentImages_v1, imageFormat not found in XML");
        }

        // In all-images mode every remaining page goes into one request. Otherwise the batch is
        // capped at the pool's maximum running tasks. Example: a cap of 3 and 10 pending pages
        // sends the first 3 in pageOrder order.
        int maxDownload = wstepdoc.mGetAllImageDocIds ? pageOrder.size() : ThreadPool.sharedInstance().getMaxRunningTasks();
        Element pagesElement = mServerConvertpdf2jpgConfig.getChild("Pages");
        if (pagesElement == null) {
            pagesElement = new Element("Pages");
            mServerConvertpdf2jpgConfig.addContent(pagesElement);
        } else {
            pagesElement.removeChildren("Page");
        }

        int run = 0;
        for (SIGNificantDataPair<Integer, Integer> dataPair : pageOrder) {
            if (run >= maxDownload) {
                break;
            }
            Element pageElement = new Element("Page");
            // Same 0-based to 1-based shift as in the template variant.
            pageElement.setAttribute("Number", Integer.toString(dataPair.getValue() + 1));
            pageElement.setAttribute("DocRefNumber", String.valueOf(dataPair.getKey()));
            pagesElement.addContent(pageElement);
            run++;
        }

        ThreadPool threadPool = ThreadPool.sharedInstance();
	    ConfigChangeAwareGetDocIdAsyncTask asyncTask = new ConfigChangeAwareGetDocIdAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);

        asyncTask.mWorkstepId = wstepdoc.getWorkstepIdOnServer();
        // This must run before the WebService is built on the next line, which picks up the shared
        // header properties. Each request gets its own WebService instance.
        WebService.setAuthInRequestHeaderProperties(wstepdoc.mURLpre, wstepdoc.mServerUsername, wstepdoc.mServerPassword, wstepdoc, false);
        asyncTask.mWebService = new WebService(wstepdoc.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
        asyncTask.setTransactionInformationXMLString(new TransactionInformation(wstepdoc).toXMLString());
        asyncTask.mServerConvertpdf2jpgConfig = mServerConvertpdf2jpgConfig;

        threadPool.enqueue(asyncTask);

	    return true;
	}
	
	public static void removeWorkstepDocumentFromListAndFile(WorkstepDocument wstepdoc) {
	    removeWorkstepDocumentFromListAndFile(wstepdoc, true);
	}

	public static void removeWorkstepDocumentFromListAndFile(WorkstepDocument wstepdoc, boolean also2RemoveFromSyncState) {
		// If the passed instance has no info or no bitmaps, the instance held in the list is
		// looked up by workstep id. If none is found, nothing is removed.
		if (wstepdoc.mWorkstepInfo == null || wstepdoc.mBitmapRefVector == null || wstepdoc.mBitmapRefVector.isEmpty()) {
			wstepdoc = findWorkstepDocumentById(wstepdoc.getWorkstepId());
		}
		if (wstepdoc == null)
			return;
		
		DocumentImage.deleteBitmapRefVector(wstepdoc.mBitmapRefVector);
		
		String pathName = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(wstepdoc.getWorkstepId()).getAbsolutePath();
		AbsoluteFile.deleteRecursive(pathName);

		// Bitmaps and the workstep directory are deleted even without a list. Sync state, the link
		// map and the UI are then left unchanged.
		if (mWorkstepDocumentList == null)
			return;

		mWorkstepDocumentList.remove(wstepdoc);
		
		if (also2RemoveFromSyncState) {
			SyncStateManager.sharedInstance().removeItemByWorkstepId(wstepdoc.getWorkstepId());
		}

		saveRecentWorkstepDocumentLinkMap2File();

		// If other worksteps remain and the removed one was current, the current document is
		// cleared and the mode rebuilt. Otherwise only the global sync state is recomputed. If the
		// list is now empty, all stored data is wiped and memory cleared.
		if (mWorkstepDocumentList.size() > 0) {
			if (wstepdoc == mWorkstepDocument) {
				mWorkstepDocument = null;
				setupWorkstepMode();
			} else {
				SyncStateManager.sharedInstance().updateGlobalSyncState(mWorkstepDocumentList);
			}
		} else {
			removeRecentWorkstepDocumentLinkMapFile(true);
		}

        FolderHandler.deleteFolderAfterFinish(wstepdoc.mFolder);

        NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();

        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
            ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
        }
	}

	/**
	 * Requires AppMembers.sDocumentView to be non-null, since its matrix is read unconditionally.
	 */
	public static void updateWorkstepDocumentFromViewAndSave(WorkstepDocument workstepDocument, int pageIndex, int docRefNumber) {
	    if (workstepDocument == null)
	        return;
	    
	    int indexOfPage = workstepDocument.getDocumentIndexForPageIndexInDocReference(pageIndex, docRefNumber);
        // An index past the last bitmap is clamped to the last one. Example: 5 bitmaps and index 7
        // give index 4.
        if (workstepDocument.mBitmapRefVector != null && indexOfPage >= workstepDocument.mBitmapRefVector.size()) {
            indexOfPage = workstepDocument.mBitmapRefVector.size() - 1;
        }
        // For a negative index the stored position is kept, unless it is itself negative, in which
        // case it resets to page 0 of doc ref 1.
        if (indexOfPage >= 0) {
            workstepDocument.mPageIndex = pageIndex;
            workstepDocument.mDocRefNumber = docRefNumber;
        } else if (workstepDocument.mPageIndex < 0 ) {
            workstepDocument.mPageIndex = 0;
            workstepDocument.mDocRefNumber = 1;
        }
        if (workstepDocument.getDefaultDocumentDPI() < 0) {
            workstepDocument.setDefaultDocumentDPI(Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution), AppContext.mResources.getString(R.string.pref_default_gfx_resolution))));
        }
        workstepDocument.updatePdfFormFieldsDocRect(AppMembers.sDocumentView.getCurMatrix());
        // The view matrix is stored only for a page cached to disk whose current view has been
        // transformed, that is, whose matrix is not identity.
        if (indexOfPage >= 0 && workstepDocument.mBitmapRefVector != null && workstepDocument.mBitmapRefVector.get(indexOfPage).isCached2Disk() && AppMembers.sDocumentView.getCurView() != null && !(AppMembers.sDocumentView.getCurView().matrix.isIdentity())) {
            workstepDocument.mMatrix.set(AppMembers.sDocumentView.getCurMatrix());
        }
        // Any orientation other than landscape, undefined included, is stored as portrait.
        workstepDocument.mIsPortraitView = AppContext.mResources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

        saveWorkstepDocument2File(workstepDocument, false);
	}
	
    /**
     * This does not remove anything itself. It hands the document to dialog 54 and needs a current
     * activity.
     */
    public static void tryRemoveWorkstep(WorkstepDocument wD) {
        if (wD == null || mWorkstepDocumentList == null)
	        return;

	    Bundle bundle = new Bundle();
	    bundle.putParcelable("processingWorkstepDocument", wD);
	    AppContext.mCurrentActivity.showDialog(54, bundle);
	}

	/**
	 * The map goes from workstep id to save path and keeps list order through LinkedHashMap. A
	 * repeated id keeps its first position with the last path. With no list nothing is written and
	 * the old file stays. Errors are only printed.
	 */
	public static void saveRecentWorkstepDocumentLinkMap2File() {
		Map<String, String> recentFilesMap = null;
		FileOutputStream outStream = null;
		ObjectOutputStream oos = null;
	    
	    try {
	        if (mWorkstepDocumentList == null)
                return;
	        
	        recentFilesMap = new LinkedHashMap<String, String>(mWorkstepDocumentList.size());
	        
	        for (WorkstepDocument wD : mWorkstepDocumentList) {
	        	recentFilesMap.put(wD.getWorkstepId(), wD.getPath4Saving2Disk());
	        }
	        
	        outStream = AppContext.mContext.openFileOutput("recentWorkstepDocLinks", Context.MODE_PRIVATE);
	        oos = new ObjectOutputStream(outStream);
	        oos.writeObject(recentFilesMap);
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	    	GeneralUtils.closeQuietly(outStream);
	    	GeneralUtils.closeQuietly(oos);
	    }
	}
	
	/**
	 * Bitmaps of every listed document are deleted before the list itself is optionally dropped.
	 * The drawer always switches to the workstep list mode.
	 */
	public static void removeRecentWorkstepDocumentLinkMapFile(boolean also2RemoveFromMemory) {
		if (mWorkstepDocumentList != null) {
			for (WorkstepDocument wD : mWorkstepDocumentList) {
				DocumentImage.deleteBitmapRefVector(wD.mBitmapRefVector);
			}
		}
		
		File recentWorkstepsDir = AppContext.mContext.getDir("recentWorkstepsDir", Context.MODE_PRIVATE);
		AbsoluteFile.deleteRecursive(recentWorkstepsDir);
		
	    AppContext.mContext.deleteFile("recentWorkstepDocLinks");
        
	    if (also2RemoveFromMemory) {
	        removeWorkstepDocumentsFromMemory();
	        setupWorkstepMode();
	    }

        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.WorkstepList);
	}
	
	public static void removeWorkstepDocumentsFromMemory() {
		setWorkstepDocumentList(null, -1);
	}


    /**
     * A null or empty list clears both the list and the selection. A valid list with an
     * out-of-range index or a null entry is kept, but no document is selected.
     */
    public static void setWorkstepDocumentList(ArrayList<WorkstepDocument> documentList, int selectedIdx) {
        if (documentList != null && !documentList.isEmpty()) {
            mWorkstepDocumentList = documentList;
            if (selectedIdx >= 0 && selectedIdx < documentList.size()
                    && documentList.get(selectedIdx) != null) {
                mWorkstepDocument = mWorkstepDocumentList.get(selectedIdx);
            } else {
                mWorkstepDocument = null;
            }
        } else {
            mWorkstepDocumentList = null;
            mWorkstepDocument = null;
        }
    }

    public static void selectWorkstepDocument(int index) {
        if (index >= 0 && mWorkstepDocumentList != null && !mWorkstepDocumentList.isEmpty()
                    && mWorkstepDocumentList.get(index) != null) {
            // Editors are closed while the previous document is still selected. The new document
            // then gets fresh after-sync actions, auth headers and web service before it is loaded
            // to screen.
            closeAllEditors(EditMode.none, true);
            mWorkstepDocument = mWorkstepDocumentList.get(index);

            //clear "post-call-after-sync" looper
            Action2CallAfterSyncHandler.clear();

            // switch the web service to the selected document's server and credentials
            WebService.setAuthInRequestHeaderProperties(mWorkstepDocument.mURLpre, mWorkstepDocument.mServerUsername, mWorkstepDocument.mServerPassword, mWorkstepDocument, false);
            // The shared web service is replaced by one bound to the selected document's URL
            // prefix and the header properties just set, so later calls go to that server.
            AppMembers.sWebService = new WebService(mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

            loadWorkstepDocumentToScreen(false, false, true);
        }
    }

    /**
     * Returns null in the standalone app, when no list is loaded, or when no document has this
     * server ID. Documents without a server ID never match.
     */
    public static WorkstepDocument findWorkstepDocumentByIdOnServer(String idOnServer) {
        if (AppContext.isStandaloneApp()) {
            return null;
        }

        if (mWorkstepDocumentList == null) {
            return null;
        }

        for (WorkstepDocument wsd : mWorkstepDocumentList) {
            if (wsd.getWorkstepIdOnServer() != null && wsd.getWorkstepIdOnServer().equals(idOnServer)) {
                return wsd;
            }
        }

        return null;
    }

    public static void setWorkstepDocumentPdfFormsGroups2TouchImageView(WorkstepDocument wsd) {
        if (wsd != null && wsd.getWorkstepInfo() != null) {
            AppMembers.sDocumentView.setPdfFormsGroups(wsd.getWorkstepInfo().mPdfForms.getPdfFormsGroups());
        }
    }

    public static void setWorkstepDocumentPageAsPageBitmap(boolean scalePage) {
        // A stored non-identity matrix is reapplied only when scalePage is true, keeping the zoom
        // with FullKeep. Otherwise the page is shown as a full page. A document must be selected.
        if (mWorkstepDocument.mMatrix != null && !mWorkstepDocument.mMatrix.isIdentity() && scalePage) {
            AppMembers.sDocumentView.setMatrix(mWorkstepDocument.mMatrix);
            AppContext.getDocumentImage().setPageBitmap(mWorkstepDocument.mPageIndex, mWorkstepDocument.mDocRefNumber, ZoomMode.FullKeep);
        } else {
            // create pdf image and display the current page as a full page
            AppContext.getDocumentImage().setPageBitmap(mWorkstepDocument.mPageIndex, mWorkstepDocument.mDocRefNumber, ZoomMode.FullPage);
        }
    }

    @SuppressLint("NewApi")
    public static void startNextGetPDFFileIdChunkAsyncTasks(WorkstepDocument wsd, Template template, WebServiceCall sendOrSave, SendOrExportFileMode sendOrExportFileMode, DocumentContentNeeded4 requestedSave4Mode) {
        ArrayList<ConfigChangeAwareAsyncTask> startedTasksList = new ArrayList<ConfigChangeAwareAsyncTask>();

        PDFDocument pdfdocument =  null;
        String workstepId = null;
        String urlPre = null;

        // The workstep document takes precedence over the template. One of the two must be
        // non-null, because pdfdocument is used unconditionally below.
        if (wsd != null) {
            pdfdocument = wsd.getDocument();
            workstepId = wsd.getWorkstepIdOnServer();
            urlPre = wsd.mURLpre;

            //update current auth user
            WebService.setAuthInRequestHeaderProperties(wsd.mURLpre, wsd.mServerUsername, wsd.mServerPassword, wsd, false);
        } else if (template != null) {
            pdfdocument = template.getPDFDocument();
            workstepId = template.getOriginalWorkstepId();
            urlPre = template.getUrlPre();

            //update current auth user
            WebService.setAuthInRequestHeaderProperties(template.getUrlPre(), template.getServerUsername(), template.getServerPassword(), null, false);
        }

        final int bytepos;
        // A negative byte position is treated as the start of the file.
        if (pdfdocument.getBytePosition() < 0) {
            bytepos = 0;
        } else {
            bytepos = pdfdocument.getBytePosition();
        }

        final int length = pdfdocument.getBytes().length;
        final String fileId = pdfdocument.getDocId();

        WebService webService = new WebService(urlPre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

        int tmpbytepos = bytepos;
        // At most getMaxRunningTasks() chunk downloads are started per call, each for the next
        // unrequested byte range, and the loop stops early at the end of the file. Example: length
        // 600000, start 0, four tasks allowed gives chunks at 0 (262144 bytes), 262144 (262144
        // bytes) and 524288 (75712 bytes), then the loop ends.
        for (int idx=0; (idx < ThreadPool.sharedInstance().getMaxRunningTasks()) && (tmpbytepos < length); idx++) {
            // Chunks are at most 262144 bytes; the last one is cut to the bytes that remain.
            int size = FILECHUNKSIZE;
            if (length - tmpbytepos < size) {
                size = length - tmpbytepos;
            }

            GetPDFFileWithIdChunk_v3_Parameters params = new GetPDFFileWithIdChunk_v3_Parameters();
            params.setWorkstepId(workstepId);
            params.setWebService(webService);
            if (wsd != null) {
                params.setTransactionInformationXMLString(new TransactionInformation(wsd).toXMLString());
            } else {
                params.setTransactionInformationXMLString(new TransactionInformation(template).toXMLString());
            }
            params.setFileId(fileId);
            params.setLength(size);
            params.setStartIdx(tmpbytepos);
            params.setSendOrSave(sendOrSave);
            params.setSendOrExportFileMode(sendOrExportFileMode);
            params.setSave4Mode(requestedSave4Mode);

            // A workstep document gets a PDF chunk task. A template gets its chunk wrapped in a
            // template download task that calls GetFileWithIdChunk_v3.
            if (wsd != null) {
                ConfigChangeAwareAsyncTask task = new ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask(params, DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                // The start offset and workstep ID in the task ID keep the chunks of one file
                // apart from each other.
                task.mTaskID = "GetPDFFileWithIdChunk_v2_" + params.getStartIdx() + "_" + params.getWorkstepId();
                ThreadPool.sharedInstance().enqueue(task);
                startedTasksList.add(task);
            } else {
                ConfigChangeAwareTemplateDownloadAsyncTask task = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                task.mTaskID = template.getName() + "_StartNextGetFileIdChunkAsyncTasks_" + params.getStartIdx();
                task.mTransactionInformationXMLString = new TransactionInformation(template).toXMLString();
                task.mTemplateDownloadParameters = new TemplateDownloadParameters();
                task.mTemplateDownloadParameters.setGetFileWithIdChunkParameters(params);
                task.mTemplateDownloadParameters.setTemplate(template);
                task.mTemplateDownloadParameters.setWebServiceToCall(WebServiceCall.GetFileWithIdChunk_v3);
                ThreadPool.sharedInstance().enqueue(task);
                startedTasksList.add(task);
            }

            tmpbytepos += size;
        }

        // This stores the position after the last requested chunk, not the last received one, so
        // the next call continues after it and no range is requested twice. Once it equals the
        // length, a further call starts no tasks.
        pdfdocument.setBytePosition(tmpbytepos);
    }

    @SuppressLint("NewApi")
    public static void startNextGetFileIdChunkAsyncTasks(WorkstepDocument wsd, Attachment attachment) {
        ArrayList<ConfigChangeAwareAsyncTask> startedTasksList = new ArrayList<ConfigChangeAwareAsyncTask>();

        // A missing document, workstep info or attachment is logged and aborts the call before the
        // auth headers or byte position change.
        if (wsd == null || wsd.mWorkstepInfo == null) {
            SIGNificantLog.w("Significant", "StartNextGetFileIdChunkAsyncTasks, Abbruch! ein startparameter war null!");
            return;
        }

        if (attachment == null) {
            SIGNificantLog.e("Significant", "StartNextGetFileIdChunkAsyncTasks, Abbruch! attachment war null!", null);
            return;
        }

        String workstepId = wsd.getWorkstepIdOnServer();
        String urlPre = wsd.mURLpre;
        String username = wsd.mServerUsername;
        String password = wsd.mServerPassword;

        //update current auth user
        WebService.setAuthInRequestHeaderProperties(urlPre, username, password, wsd, false);

        final int bytepos;
        if(attachment.getBytePosition() < 0) {
            bytepos=0;
        } else {
            bytepos = attachment.getBytePosition();
        }

        final int length = attachment.getBytes().length;
        final String fileId = attachment.getDocID();

        WebService webService = new WebService(urlPre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

        int tmpbytepos = bytepos;
        // Same chunking as for the PDF: at most getMaxRunningTasks() chunks of up to 262144 bytes
        // from the stored position onward.
        for (int idx=0; (idx < ThreadPool.sharedInstance().getMaxRunningTasks()) && (tmpbytepos < length); idx++) {
            int size = FILECHUNKSIZE;
            if (length - tmpbytepos < size){
                size = length - tmpbytepos;
            }

            GetFileWithIdChunk_v3_Parameters params = new GetFileWithIdChunk_v3_Parameters();
            params.setWebService(webService);
            params.setTransactionInformationXMLString(new TransactionInformation(wsd).toXMLString());
            params.setFileId(fileId);
            params.setLength(size);
            params.setStartIdx(tmpbytepos);

            ConfigChangeAwareAsyncTask task = new ConfigChangeAwareGetFileWithIdChunkAsyncTask(params, DocumentImage.sConfigChangeAwareAsyncTaskHandler);
            task.mTaskID = "GetFileWithIdChunk_v2_" + params.getStartIdx() + "_" + workstepId;
            ThreadPool.sharedInstance().enqueue(task);
            startedTasksList.add(task);

            tmpbytepos += size;
        }

        // The next call resumes after the last requested chunk of this attachment.
        attachment.setBytePosition(tmpbytepos);
    }

    /**
     *
     * @param newFileName to set on get
     */
    public static void getDocumentContent_v1(String newFileName, EvberelBoolean overrideExistingFile) {
        if (mWorkstepDocument == null) {
            return;
        }

        // Continues when write permission is granted, or when read permission is granted and the
        // write permission request returns true. Otherwise it shows the missing-permission hint
        // and stops.
        if (!PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, "android.permission.WRITE_EXTERNAL_STORAGE") && (!PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, "android.permission.READ_EXTERNAL_STORAGE") || !PermissionsHandler.sharedInstance().requestWriteExternalStoragePermission(AppContext.mContext))) {
            PermissionsHandler.sharedInstance().showPermissionNotGrantedDialog(AppContext.mResources.getString(R.string.storage_permission_missingHint));

            return;
        }

        // Shortcut for an ad hoc document without envelopes, with no new name given and the save
        // file mode preference set to original.
        if ((newFileName == null && mWorkstepDocument.isAdhocDocument() && !mWorkstepDocument.hasEnvelopes() && (SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_save_file_mode), AppContext.mCurrentActivity.getString(R.string.pref_default_save_file_mode))) == SendOrExportFileMode.original))) {
            // Applies only when the workstep has no modifications and, in the standalone app,
            // exactly one offline file. Otherwise the template and server logic below runs.
            if (mWorkstepDocument.mWorkstepInfo != null
                    && (mWorkstepDocument.mWorkstepInfo.getWorkstepModifications() == null
                    || mWorkstepDocument.mWorkstepInfo.getWorkstepModifications().isEmpty())
                    && (AppContext.isClientApp() || (AppContext.isStandaloneApp() && mWorkstepDocument.mOfflineFilenames.size() == 1))) {

                File originalFile;
                if (mWorkstepDocument != null && mWorkstepDocument.getDocument() != null) {
                    originalFile = new File(mWorkstepDocument.getDocument().getFilewithAbsolutePath());
                } else {
                    return;
                }

                // With the sigdata folder preference on, the content is always fetched, even if
                // the original file already exists.
                if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_sigdata_folder), AppContext.mResources.getBoolean(R.bool.pref_default_always_export_to_sigdata_folder))) {
                    genericGetDocumentContent_v1(DocumentContentNeeded4.SaveOnly, overrideExistingFile);
                    return;
                }

                // An existing original file is reported as saved at its own path, and nothing is
                // written.
                if (originalFile.exists()) {
                    Bundle args = new Bundle();
                    args.putString("DOCUMENTSAVED_PATH", mWorkstepDocument.getDocument().getFilewithAbsolutePath());
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTSAVED, args);
                } else {
                    genericGetDocumentContent_v1(DocumentContentNeeded4.SaveOnly, overrideExistingFile);
                }

                return;
            }
        }

        // otherwise check if the document was created from a local template
        if (mWorkstepDocument.isTemplateCreatedDocument() && !mWorkstepDocument.isTemplateCreatedDocumentOnServer() && !mWorkstepDocument.hasEnvelopes() && (SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_save_file_mode) , AppContext.mCurrentActivity.getString(R.string.pref_default_save_file_mode))) == SendOrExportFileMode.original)) {
            // The original PDF is copied from the internal workstep directory. Without a non-blank
            // new name the target is the document's own path, which gets overwritten.
            File originalFile = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(mWorkstepDocument.getWorkstepId()), mWorkstepDocument.getDocument().getFileNameOnly());
            String targetFilePath = "";

            // use the given file name if there is one, otherwise the document's own path
            if (newFileName != null && newFileName.trim().length() > 0) {
                targetFilePath = mWorkstepDocument.getDocument().getFilePathOnly() + File.separator + newFileName;
            } else {
                targetFilePath = mWorkstepDocument.getDocument().getFilewithAbsolutePath();
            }

            File targetFile = new File(targetFilePath);
            try {
                // A failed copy shows the error dialog and returns before the saved dialog and the
                // SDK save event.
                FileHandler.copyUsingGoogleCommonLibrary(originalFile, targetFile);
            } catch (Exception ioe) {
                SIGNificantLog.e("Significant", "DocumentImage, GetDocumentContent_v1: Error while copying pdf: " + ioe.toString(), ioe);
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);

                return;
            }

            Bundle args = new Bundle();
            args.putString("DOCUMENTSAVED_PATH", targetFilePath);
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTSAVED, args);
            SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentSaved2Disk(mWorkstepDocument.getWorkstepId(), targetFile);
        } else {
            // A non-blank new name becomes the processed filename and the content is fetched at
            // once. Otherwise a dialog asks for a name, carrying the mode, the envelope and
            // template flags and the override choice.
            if (newFileName != null && newFileName.trim().length() > 0) {
                mWorkstepDocument.getDocument().setProcessedFilename(newFileName);

                genericGetDocumentContent_v1(DocumentContentNeeded4.SaveOnly, overrideExistingFile);
                return;
            } else {
                Bundle args = new Bundle();
                args.putSerializable("save4Mode", DocumentContentNeeded4.SaveOnly);
                args.putBoolean("isEnvelope", mWorkstepDocument.hasEnvelopes());
                args.putBoolean("isFromTemplate", mWorkstepDocument.isTemplateCreatedDocument());
                args.putSerializable("overrideExistingFile", overrideExistingFile);
                AppContext.mCurrentActivity.showDialog(64, args);
            }
        }
    }

    public static void getDocumentContent_v1_4Send(DocumentContentNeeded4 save4Mode, String newFileName) {
        if (mWorkstepDocument == null) {
            return;
        }

        SendOrExportFileMode currentSendOrExportFileMode;
        if (save4Mode == DocumentContentNeeded4.Save4ViewIn) {
            currentSendOrExportFileMode = SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_viewin_file_mode), AppContext.mCurrentActivity.getString(R.string.pref_default_viewin_file_mode)));

            currentSendOrExportFileMode = SendOrExportFileMode.original;
        } else {
            currentSendOrExportFileMode = SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_send_file_mode), AppContext.mCurrentActivity.getString(R.string.pref_default_send_file_mode)));

            currentSendOrExportFileMode = SendOrExportFileMode.original;
        }

        // otherwise check if the document was created from a local template
        if (mWorkstepDocument.isTemplateCreatedDocument() && !mWorkstepDocument.isTemplateCreatedDocumentOnServer() && (SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(AppContext.mCurrentActivity.getString(R.string.pref_key_save_file_mode), AppContext.mCurrentActivity.getString(R.string.pref_default_save_file_mode))) == SendOrExportFileMode.original)) {
            // copy original pdf to a shared file
            File originalFile = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(mWorkstepDocument.getWorkstepId()), mWorkstepDocument.getDocument().getFileNameOnly());

            try {
                // The local original is copied to a shared file under the given name, and
                // sendDocument is then started with that name. A failed copy shows the error
                // dialog and nothing is sent.
                SIGNificantFileProvider.copySharedFile(originalFile, newFileName);
            } catch (Exception ioe) {
                SIGNificantLog.e("Significant", "DocumentImage, GetDocumentContent_v1_4Send: Error while copying pdf: " + ioe.toString(), ioe);
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);

                return;
            }

            // start appropriate action with file
            sendDocument(newFileName, null, save4Mode);
        } else {
            if (newFileName != null && newFileName.trim().length() > 0) {
                mWorkstepDocument.getDocument().setProcessedFilename(newFileName);

                // Fetching for sending always overrides an existing file of the same name.
                genericGetDocumentContent_v1(save4Mode, EvberelBoolean.True);
                return;
            } else {
                // Without a name, a dialog is shown with the requested mode and the envelope and
                // template flags. No override flag is passed here, unlike when saving.
                Bundle args = new Bundle();
                args.putSerializable("save4Mode", save4Mode);
                args.putBoolean("isEnvelope", mWorkstepDocument.hasEnvelopes());
                args.putBoolean("isFromTemplate", mWorkstepDocument.isTemplateCreatedDocument());
                AppContext.mCurrentActivity.showDialog(64, args);
            }
        }
    }


    /**
     * Resolves the file mode for the given purpose, then saves, asks the user, or reports an error
     * depending on whether target files exist and on overwriteExisting.
     */
    public static void genericGetDocumentContent_v1(DocumentContentNeeded4 doContentNeededFor, EvberelBoolean overwriteExisting) {
        SendOrExportFileMode sendOrExportFileMode;
        // Each purpose reads its own preference key. valueOf throws IllegalArgumentException if
        // the stored string matches no SendOrExportFileMode constant.
        if (doContentNeededFor == DocumentContentNeeded4.SaveOnly == true) {
            sendOrExportFileMode = SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(
                    AppContext.mCurrentActivity.getString(R.string.pref_key_save_file_mode),
                    AppContext.mCurrentActivity.getString(R.string.pref_default_save_file_mode)));
        } else if (doContentNeededFor == DocumentContentNeeded4.Save4ViewIn == true) {
            sendOrExportFileMode = SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(
                    AppContext.mCurrentActivity.getString(R.string.pref_key_viewin_file_mode),
                    AppContext.mCurrentActivity.getString(R.string.pref_default_viewin_file_mode)));
        } else {
            // all other purposes use the send file mode
            sendOrExportFileMode = SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(
                    AppContext.mCurrentActivity.getString(R.string.pref_key_send_file_mode),
                    AppContext.mCurrentActivity.getString(R.string.pref_default_send_file_mode)));
        }

        // An empty name means this mode does not produce that file, so the existence checks below
        // skip it.
        String originalFileName = "";
        String flattenedFileName = "";
        switch (sendOrExportFileMode) {
            case original:
                originalFileName = mWorkstepDocument.getDocument().getProcessedFilename();
                break;
            case flattened:
                flattenedFileName = mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                break;
            case both:
            case flattenedAfterOriginal:
                originalFileName = mWorkstepDocument.getDocument().getProcessedFilename();
                flattenedFileName = mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                break;
        }

        String externalDir = mWorkstepDocument.getDocument().getFilePathOnly();
        // Save directly only when none of the files this mode produces exists yet.
        if ((originalFileName.isEmpty() || !new File(externalDir, originalFileName).exists()) &&
                (flattenedFileName.isEmpty() || !new File(externalDir, flattenedFileName).exists())) {
            // no file with the same name exist, save the file as usual
            save(doContentNeededFor, sendOrExportFileMode);
        } else {
            // file already exist, decide whether to ask the user, overwrite or report an error
            EvberelBoolean overwrite = overwriteExisting == null ? EvberelBoolean.Default : overwriteExisting;
            // A null overwriteExisting is treated as Default, which asks the user.
            switch (overwrite) {
                case Default: {
                    SendOrExportFileMode finalSendOrExportFileMode = sendOrExportFileMode;
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.mCurrentActivity);
                    builder.setTitle(AppContext.mResources.getString(R.string.error_file_for_saving_already_exist_title));
                    String tempPath = mWorkstepDocument.getDocument().getFilewithAbsolutePath();
                    // The prefix is 20 characters long, so "/storage/emulated/0/Download/a.pdf" is
                    // shown as "Download/a.pdf".
                    if (tempPath.contains("/storage/emulated/0/")) {
                        tempPath = tempPath.substring(20); // Strip the external storage prefix to cut the length short
                    }
                    builder.setMessage(String.format(AppContext.mResources.getString(R.string.error_file_for_saving_already_exist_message), tempPath));
                    // Overwrite saves with the already resolved mode. Cancel only dismisses, so
                    // nothing is saved and no SDK error is reported.
                    builder.setPositiveButton(AppContext.mResources.getString(R.string.overwrite_Text), (dialogInterface, i) -> {
                        dialogInterface.dismiss();

                        // pass the decisions to overwrite the file
                        save(doContentNeededFor, finalSendOrExportFileMode);
                    });
                    builder.setNegativeButton(AppContext.mResources.getString(R.string.cancelText),
                            (dialogInterface, i) -> dialogInterface.dismiss());
                    builder.create().show();
                    break;
                }
                case True:
                    save(doContentNeededFor, sendOrExportFileMode);
                    break;
                // Nothing is saved. One FileAlreadyExist error is reported per existing file, so
                // "both" can report two.
                case False:
                    if (!originalFileName.isEmpty() && new File(externalDir, originalFileName).exists()) {
                        SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileAlreadyExist,
                                new Exception(externalDir + "/" + originalFileName + " already exist"),
                                mWorkstepDocument.getWorkstepId());
                    }
                    if (!flattenedFileName.isEmpty() && new File(externalDir, flattenedFileName).exists()) {
                        SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.FileAlreadyExist,
                                new Exception(externalDir + "/" + flattenedFileName + " already exist"),
                                mWorkstepDocument.getWorkstepId());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Overload resolution picks the genericGetDocumentContent_v1(DocumentContentNeeded4,
     * SendOrExportFileMode) variant here, which downloads from the server; this does not recurse
     * into the existence check.
     */
    private static void save(DocumentContentNeeded4 doContentNeededFor, SendOrExportFileMode sendOrExportFileMode) {
        if (AppContext.isStandaloneApp()) {
            standaloneSaveDocument(doContentNeededFor, sendOrExportFileMode);
        } else {
            genericGetDocumentContent_v1(doContentNeededFor, sendOrExportFileMode);
        }
    }


    /**
     * Standalone path: writes the original and/or flattened PDF locally, then either hands them to
     * sending or shows a saved-path dialog.
     */
    private static void standaloneSaveDocument(DocumentContentNeeded4 doContentNeededFor, SendOrExportFileMode sendOrExportFileMode) {
        // Only SaveOnly needs storage permission. It passes if WRITE is granted, or if READ is
        // granted and the write request returns true. Otherwise a hint dialog is shown and nothing
        // is written.
        if (doContentNeededFor == DocumentContentNeeded4.SaveOnly &&
                !PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                !(PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        PermissionsHandler.sharedInstance().requestWriteExternalStoragePermission(AppContext.mContext))) {
            PermissionsHandler.sharedInstance().showPermissionNotGrantedDialog(AppContext.mResources.getString(R.string.storage_permission_missingHint));
            return;
        }
        // Here null means "not requested". A name is also reset to null when writing that file
        // fails, so the summary dialog lists only files that were written.
        String originalFileName = null;
        String flattenedFileName = null;

        switch (sendOrExportFileMode) {
            case original:
                SIGNificantLog.d("Significant", "standaloneSaveDocument, original");
                originalFileName = mWorkstepDocument.getDocument().getProcessedFilename();
                break;
            case flattened:
                SIGNificantLog.d("Significant", "standaloneSaveDocument, flattened");
                flattenedFileName = mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                break;
            case both:
            case flattenedAfterOriginal:
                SIGNificantLog.d("Significant", "standaloneSaveDocument, flattened and original");
                originalFileName = mWorkstepDocument.getDocument().getProcessedFilename();
                flattenedFileName = mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
                break;
        }
        // Taken from the requested mode before anything is written. The failure resets below do
        // not change it.
        boolean needToSaveTwoFiles = (flattenedFileName != null) && (originalFileName != null);
        File absolutePath2PDF;
        File source;
        File destination = null;
        File flattenedDestination = null;
        String directoryName = "";
        absolutePath2PDF = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(mWorkstepDocument.getWorkstepId());
        // Both outputs are made from the same internal offline copy, named after the last offline
        // file name plus ".pdf".
        source = new File(absolutePath2PDF, mWorkstepDocument.getLastOfflineFileName() + ".pdf");
        if (originalFileName != null) {
            if (doContentNeededFor == DocumentContentNeeded4.SaveOnly) {
                // Save the document in the same directory as the original one.
                directoryName = mWorkstepDocument.getDocument().getFilePathOnly();
                destination = new File(directoryName, originalFileName);
                try {
                    FileHandler.copy(source, destination, false);
                    SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentSaved2Disk(mWorkstepDocument.getWorkstepId(), destination);
                } catch (IOException e) {
                    e.printStackTrace();
                    SIGNificantLog.e("Significant", "standaloneSaveDocument, SaveOnly, PDF cannot be created!", e);
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                    // Keeps the summary dialog from reporting the original as saved.
                    originalFileName = null;
                }
            } else {
                // The file is for sending or viewing
                destination = SIGNificantFileProvider.copySharedFile(source, originalFileName);
            }
        }
        if (flattenedFileName != null) {
            if (doContentNeededFor == DocumentContentNeeded4.SaveOnly) {
                // Save the file in the same directory as the original one.
                directoryName = mWorkstepDocument.getDocument().getFilePathOnly();
                flattenedDestination = new File(directoryName, flattenedFileName);
            } else {
                // The file is for sending or viewing
                flattenedDestination = new File(SIGNificantFileProvider.getSharedFolder(), flattenedFileName);
            }
            try {
                // The flattened output is built from the unflattened source opened with the
                // document password, then signed after saving.
                PdfDocument finalPDFdocument = new PdfDocument(source.getAbsolutePath(), mWorkstepDocument.getDocument().mDocumentPassword, PdfDocument.PdfSaveMode.Linearized);
                finalPDFdocument.Flatten(true, true);
                finalPDFdocument.SaveToFile(flattenedDestination);
                SignHandler.standaloneSignAfterFlattened(flattenedDestination);

                if (doContentNeededFor == DocumentContentNeeded4.SaveOnly) {
                    SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentSaved2Disk(mWorkstepDocument.getWorkstepId(), flattenedDestination);

                }

            } catch (Exception e) {
                // Any failure here only prints the stack trace and clears the name; no error
                // dialog is shown for it.
                flattenedFileName = null;
                e.printStackTrace();
            }
        }

        // Send, OpenWith and ViewIn get both destinations, either of which may be null when that
        // file was not produced.
        switch (doContentNeededFor) {
            case Save4Send:
            case Save4OpenWith:
            case Save4ViewIn:
                standaloneSendDocument(destination, flattenedDestination, doContentNeededFor);
                break;
            case SaveOnly:
            default:
                Bundle bundle = new Bundle();
                if (mWorkstepDocument != null) {
                    // If neither name survives, no summary dialog is shown.
                    if (needToSaveTwoFiles) {
                        bundle.putString("DOCUMENTSAVED_PATH", mWorkstepDocument.getDocument().getFilePathOnly() + "/" + mWorkstepDocument.getDocument().getProcessedFilename()
                                + " and " + mWorkstepDocument.getDocument().getFilePathOnly() + "/" + mWorkstepDocument.getDocument().getProcessedFlattenedFilename());
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED, bundle);
                    } else if (flattenedFileName != null) {
                        bundle.putString("DOCUMENTSAVED_PATH", mWorkstepDocument.getDocument().getFilePathOnly() + "/" + mWorkstepDocument.getDocument().getProcessedFlattenedFilename());
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVEDFLATTENED, bundle);
                    } else if (originalFileName != null) {
                        bundle.putString("DOCUMENTSAVED_PATH", mWorkstepDocument.getDocument().getFilePathOnly() + "/" + mWorkstepDocument.getDocument().getProcessedFilename());
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVED, bundle);
                    }
                }
                break;
        }
    }

    /*
     * Requests the document content from the server, either as chunked PDF download
     * or, for documents with envelopes, via the document content web service call.
     */
    @SuppressLint("NewApi")
    public static void genericGetDocumentContent_v1(DocumentContentNeeded4 mSave4Mode, SendOrExportFileMode mSendOrExportFileMode) {
        // Only SaveOnly needs storage permission. It passes if WRITE is granted, or if READ is
        // granted and the write request returns true. Because of short-circuiting, the request is
        // made only when WRITE is missing and READ is granted.
        if (mSave4Mode == DocumentContentNeeded4.SaveOnly &&
                !PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                !(PermissionsHandler.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        PermissionsHandler.sharedInstance().requestWriteExternalStoragePermission(AppContext.mContext))) {
            PermissionsHandler.sharedInstance().showPermissionNotGrantedDialog(AppContext.mResources.getString(R.string.storage_permission_missingHint));
            return;
        }

        WorkstepWebserviceRequestData tWorkstepWebserviceRequestData = new WorkstepWebserviceRequestData();

        // Text annotations from the shared document view travel with the request.
        tWorkstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

        TransactionInformation tTransactionInformation = new TransactionInformation(mWorkstepDocument);
        tWorkstepWebserviceRequestData.mTransactionInformationXMLString = tTransactionInformation.toXMLString();

        String tProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogSaveTitle);
        if (mSave4Mode == DocumentContentNeeded4.Save4Send) {
            tProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogSendTitle);
        } else if (mSave4Mode == DocumentContentNeeded4.Save4OpenWith) {
            tProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogOpenWithTitle);
        } else if (mSave4Mode == DocumentContentNeeded4.Save4ViewIn) {
            tProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogViewInTitle);
        }

        String tProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogDefaultMessage);

        // Chunked download is used for ViewIn and OpenWith always, and for Save and Send when the
        // document has no envelopes. Envelope documents being saved or sent use the document
        // content call instead.
        if (mSave4Mode == DocumentContentNeeded4.Save4ViewIn || mSave4Mode == DocumentContentNeeded4.Save4OpenWith || !mWorkstepDocument.hasEnvelopes()) {

            // Only SaveOnly uses the plain call. Every other purpose, including ViewIn and
            // OpenWith, uses the _4Send variant.
            WebServiceCall tWebServiceCall = mSave4Mode == DocumentContentNeeded4.SaveOnly
                    ? WebServiceCall.GetFileWithIdChunk_v3
                    : WebServiceCall.GetFileWithIdChunk_v3_4Send;

            WorkstepDocument tWorkstepDocument = mWorkstepDocument;
            // Runs before the web service below is created from the shared request header
            // properties.
            WebService.setAuthInRequestHeaderProperties(
                    tWorkstepDocument.mURLpre,
                    tWorkstepDocument.mServerUsername,
                    tWorkstepDocument.mServerPassword,
                    tWorkstepDocument,
                    false
            );

            WebService tWebService = new WebService(
                    mWorkstepDocument.mURLpre,
                    AppMembers.sRequestHeaderProperties,
                    AppMembers.sCustomQueryParams
            );

            GetPDFFileWithIdChunk_v3_Parameters tGetPDFFileWithIdChunk_v3_Parameters = new GetPDFFileWithIdChunk_v3_Parameters();
            tGetPDFFileWithIdChunk_v3_Parameters.setWorkstepId(mWorkstepDocument.getWorkstepIdOnServer());

            tGetPDFFileWithIdChunk_v3_Parameters.setWebService(tWebService);
            tGetPDFFileWithIdChunk_v3_Parameters.setTransactionInformationXMLString(new TransactionInformation(mWorkstepDocument).toXMLString());
            tGetPDFFileWithIdChunk_v3_Parameters.setNeedDocumentContentInformation(true);
            tGetPDFFileWithIdChunk_v3_Parameters.setWorkstepWebserviceRequestData(tWorkstepWebserviceRequestData);

            tGetPDFFileWithIdChunk_v3_Parameters.setSendOrExportFileMode(mSendOrExportFileMode);
            tGetPDFFileWithIdChunk_v3_Parameters.setSave4Mode(mSave4Mode);

            // The preference is inverted: the envelope document number applies when the "view
            // current doc ref" preference is off.
            boolean tShowDoubleSideDialog = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_view_currentDocRef_in),
                    AppContext.mResources.getBoolean(R.bool.pref_default_view_currentDocRef_in));
            tShowDoubleSideDialog = !tShowDoubleSideDialog;
            // In this branch, envelopes are only present for ViewIn and OpenWith.
            if (mWorkstepDocument.hasEnvelopes() && tShowDoubleSideDialog) {
                tGetPDFFileWithIdChunk_v3_Parameters.setDocRefNumber(mDocRefNumberToViewIn);
            } else {
                tGetPDFFileWithIdChunk_v3_Parameters.setDocRefNumber(mWorkstepDocument.mDocRefNumber);
            }

            tGetPDFFileWithIdChunk_v3_Parameters.setSendOrSave(tWebServiceCall);

            ConfigChangeAwareAsyncTask tConfigChangeAwareAsyncTask = new ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask(
                    tGetPDFFileWithIdChunk_v3_Parameters,
                    DocumentImage.sConfigChangeAwareAsyncTaskHandler
            );
            tConfigChangeAwareAsyncTask.mTaskID = "GetDocumentContentInformation_v3_" + tGetPDFFileWithIdChunk_v3_Parameters.getWorkstepId();
            ThreadPool.sharedInstance().enqueue(tConfigChangeAwareAsyncTask);

        } else {

            WebServiceCall tWebServiceCall = mSave4Mode == DocumentContentNeeded4.SaveOnly
                    ? WebServiceCall.GetDocumentContent_v3
                    : WebServiceCall.GetDocumentContent_v3_4Send;

            // Replaces whatever task the static DocumentImage.mAsyncWebServiceTask held before.
            DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(
                    DocumentImage.sConfigChangeAwareAsyncTaskHandler
            );
            DocumentImage.mAsyncWebServiceTask.mWorkstepId = mWorkstepDocument.getWorkstepIdOnServer();

            WorkstepDocument tWorkstepDocument = mWorkstepDocument;
            WebService.setAuthInRequestHeaderProperties(
                    tWorkstepDocument.mURLpre,
                    tWorkstepDocument.mServerUsername,
                    tWorkstepDocument.mServerPassword,
                    tWorkstepDocument,
                    false
            );

            // Unlike the chunked branch, this reuses the shared AppMembers.sWebService and changes
            // its headers, parameters and URL in place.
            AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
            AppMembers.sWebService.setURLpre(mWorkstepDocument.mURLpre);

            DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

            tTransactionInformation = new TransactionInformation(mWorkstepDocument);
            DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(tTransactionInformation.toXMLString());

            DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = tProgressDialogMessage;
            DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = tProgressDialogTitle;

            // The call takes a list; this request sends a single entry.
            ArrayList<WorkstepWebserviceRequestData> tWorkstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
            tWorkstepWebserviceRequestDataArrayList.add(tWorkstepWebserviceRequestData);
            DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = tWorkstepWebserviceRequestDataArrayList;
            DocumentImage.mAsyncWebServiceTask.mSendOrExportFileMode = mSendOrExportFileMode;
            DocumentImage.mAsyncWebServiceTask.mSave4Mode = mSave4Mode;
            DocumentImage.mAsyncWebServiceTask.mWorkstepDocument = mWorkstepDocument;

            DocumentImage.mAsyncWebServiceTask.execute(tWebServiceCall);
        }

        // The progress dialog is shown for both branches. The chunked branch gets its title and
        // message only through this bundle.
        Bundle tDialogData = new Bundle();
        tDialogData.putString("progress_dialog_message", tProgressDialogMessage);
        tDialogData.putString("progress_dialog_title", tProgressDialogTitle);
        tDialogData.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);

        DialogHandler.refreshAlertDialog(55, false, tDialogData);
    }


	/**
	 * Sends the provided files, opens them with or views them in another app,
	 * depending on the requested content mode.
	 * <p>
	 * The files are attached to an intent which is first offered to the SDK
	 * event listener. If the listener does not handle it, a chooser is shown
	 * or, if the intent already names a package, that activity is started.
	 * 
	 * @param doc1File
	 *  The first file to be sent, may be {@code null}.
	 * @param doc2File
	 *  The second file to be sent, may be {@code null}.
	 * @param content
	 *  The mode deciding whether the files are sent, opened with or viewed in another app.
	 */
	private static void standaloneSendDocument(File doc1File,
			File doc2File,
			DocumentContentNeeded4 content) {
		// Only the case where both files are null shows a toast. A file that is given but missing
		// is only logged, and nothing is sent.
		if (doc1File == null && doc2File == null) {
			SIGNificantLog.e("Significant",
					"DocumentImage, sendDocumentStandalone, No Signed Document to send. unable to find file",
					null);
			SIGNificantToast t = SIGNificantToast.makeText(AppContext.mContext,
					R.string.error_no_file_2_send, Toast.LENGTH_LONG);
			t.show();
			return;
		}

		if (doc1File != null && !doc1File.exists()) {
			SIGNificantLog.e("Significant",
					"DocumentImage, SendDocument, can't find file "
							+ doc1File.getAbsolutePath()
							+ ". unable to send file", null);
			return;
		}

		if (doc2File != null && !doc2File.exists()) {
			SIGNificantLog.e("Significant",
					"DocumentImage, SendDocument, can't find file "
							+ doc2File.getAbsolutePath()
							+ ". unable to send file", null);
			return;
		}

		ArrayList<File> sendFiles = new ArrayList<File>();
		if (doc1File != null) {
			sendFiles.add(doc1File);
		}
		if (doc2File != null) {
			sendFiles.add(doc2File);
		}

		Intent shareIntent = new Intent();
		String chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_send_title)
				+ ":";
			
		// One file gets ACTION_SEND and two get ACTION_SEND_MULTIPLE. For any mode other than
		// these three, the intent keeps no action and no type.
		if (content == DocumentContentNeeded4.Save4Send) {
			shareIntent.setType("text/plain");
            shareIntent.setAction(sendFiles.size() <= 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					GeneralUtils.getEmailSubjectText());
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					GeneralUtils.getEmailBodyText());
			SIGNificantLog.i("Significant",
					"DocumentImage, SendDocument, preparing send to ...!");
		} else if (content == DocumentContentNeeded4.Save4OpenWith) {
			chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_open_with_title);
			shareIntent.setType("application/pdf");
            shareIntent.setAction(sendFiles.size() <= 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
			SIGNificantLog.i("Significant",
					"DocumentImage, SendDocument, preparing open with ...!");
		} else if (content == DocumentContentNeeded4.Save4ViewIn) {
			chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_view_in_title);
			shareIntent.setAction(Intent.ACTION_VIEW);
			shareIntent.setType("application/pdf");
			SIGNificantLog.i("Significant",
					"DocumentImage, SendDocument, preparing view in ...!");
		}

        // The files are attached before the listener is asked, so the listener always receives the
        // fully prepared intent.
        boolean usedCustomSendIntent = false;
        if (content == DocumentContentNeeded4.Save4ViewIn) {
            // View mode passes on only one file: doc1File if it is non-null, otherwise doc2File.
            SIGNificantFileProvider.prepareViewIntentForShareFile(shareIntent, sendFiles.get(0));
        } else {
            SIGNificantFileProvider.prepareSendIntentForShareFiles(shareIntent, sendFiles);
        }

		if (content == DocumentContentNeeded4.Save4Send) {
			usedCustomSendIntent = SdkEventListenerWrapper.sharedInstance().onSendDocument(shareIntent);
		}else if (content == DocumentContentNeeded4.Save4OpenWith) {
			usedCustomSendIntent = SdkEventListenerWrapper.sharedInstance().onOpenDocumentWith(shareIntent);
		} else if (content == DocumentContentNeeded4.Save4ViewIn) {
			usedCustomSendIntent = SdkEventListenerWrapper.sharedInstance().onViewDocumentIn(shareIntent);
		}
		

		// If the SDK listener returns true, it has taken over the intent and no activity is
		// started here.
		if (!usedCustomSendIntent) {
			// With no package set, the user picks the target from a chooser. With a package set,
			// the chooser is skipped and a missing activity is reported through onSDKError instead
			// of crashing.
			if (shareIntent.getPackage() == null) {
				AppContext.mCurrentActivity.startActivity(Intent.createChooser(shareIntent,
						chooserTitle));
			} else {
				try {
					// the share intent contains a package, we can directly jump into the activity.
                    AppContext.mCurrentActivity.startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    SIGNificantLog.e("Significant", "DocumentImage, SendDocument, " +
                            "startActivity didn't find the Activity supplied by the Callback onSendDocument!", e);
                    SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.ActivityNotFound, e, null);
                }
			}
		}
	}

	/**
	 * Same flow as standaloneSendDocument, but the names are resolved inside the file provider's
	 * shared folder. Only a null doc1Filename shows a toast.
	 */
	public static void sendDocument(String doc1Filename, String doc2Filename, DocumentContentNeeded4 content) {
		if (doc1Filename == null) {
			SIGNificantLog.e("Significant", "DocumentImage, SendDocument, No Signed Document to send. unable to find file", null);
			SIGNificantToast t = SIGNificantToast.makeText(AppContext.mContext,
					R.string.error_no_file_2_send, Toast.LENGTH_LONG);
			t.show();
			return;
		}

		File sharedFolder = SIGNificantFileProvider.getSharedFolder();

		final File doc1File = new File(sharedFolder, doc1Filename);
		final File doc2File;

		if (doc2Filename != null) {			
			doc2File = new File(sharedFolder, doc2Filename);
        } else {
			doc2File = null;
        }

		SIGNificantLog.d("DocumentImage, SendDocument, Filename: " + doc1Filename);

		ArrayList<File> sendFiles = new ArrayList<File>();
		// Files that do not exist are left out here without aborting, unlike in
		// standaloneSendDocument.
		if (doc1File.exists()) {
			sendFiles.add(doc1File);
		}

		if (doc2File != null && doc2File.exists()) {
			sendFiles.add(doc2File);
		}

		Intent shareIntent = new Intent();
		String chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_send_title)
				+ ":";

		if (content == DocumentContentNeeded4.Save4Send) {
			shareIntent.setType("text/plain");
            shareIntent.setAction(sendFiles.size() <= 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					GeneralUtils.getEmailSubjectText());
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					GeneralUtils.getEmailBodyText());
			SIGNificantLog.i("Significant",
					"DocumentImage, SendDocument, preparing send to ...!");
		} else if (content == DocumentContentNeeded4.Save4OpenWith) {
			chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_open_with_title);
			shareIntent.setType("application/pdf");
            shareIntent.setAction(sendFiles.size() <= 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
			SIGNificantLog.i("Significant",
					"DocumentImage, SendDocument, preparing open with ...!");
		} else if (content == DocumentContentNeeded4.Save4ViewIn) {
			chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_view_in_title);
			// View mode starts from a fresh ACTION_VIEW intent and uses no EXTRA_SUBJECT or
			// EXTRA_TEXT.
			shareIntent = new Intent(Intent.ACTION_VIEW);
			shareIntent.setType("application/pdf");
			SIGNificantLog.i("Significant",
					"DocumentImage, SendDocument, preparing view in ...!");
		}

        boolean usedCustomSendIntent = false;
        if (content == DocumentContentNeeded4.Save4ViewIn) {
            // Uses the first existing file, so doc2File is only viewed when doc1File does not
            // exist.
            SIGNificantFileProvider.prepareViewIntentForShareFile(shareIntent, sendFiles.get(0));
        } else {
            SIGNificantFileProvider.prepareSendIntentForShareFiles(shareIntent, sendFiles);
        }

		if (content == DocumentContentNeeded4.Save4Send) {
			usedCustomSendIntent = SdkEventListenerWrapper.sharedInstance().onSendDocument(shareIntent);
		}else if (content == DocumentContentNeeded4.Save4OpenWith) {
			usedCustomSendIntent = SdkEventListenerWrapper.sharedInstance().onOpenDocumentWith(shareIntent);
		} else if (content == DocumentContentNeeded4.Save4ViewIn) {
			usedCustomSendIntent = SdkEventListenerWrapper.sharedInstance().onViewDocumentIn(shareIntent);
		}

		if (!usedCustomSendIntent) {
			if (shareIntent.getPackage() == null) {
				AppContext.mCurrentActivity.startActivity(Intent.createChooser(shareIntent,
						chooserTitle));
			} else {
				try {
					// the share intent contains a package, we can directly jump into the activity.
                    AppContext.mCurrentActivity.startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    SIGNificantLog.e("Significant", "DocumentImage, SendDocument, " +
                            "startActivity didn't find the Activity supplied by the Callback onSendDocument!", e);
                    SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.ActivityNotFound, e, null);
                }
			}
		}
	}

    /**
     * Sends the zip file that is provided, only allowed for Save4Send and SaveOnly.
     *
     * @param zipFilePath the path of the zip file to be sent
     * @param content the requested content mode
     */
    public static void sendDocumentZip(String zipFilePath, DocumentContentNeeded4 content) {

        // The zip path itself is not checked for existence, only for null.
        if (zipFilePath == null) {
            SIGNificantLog.e("Significant", "DocumentImage, SendDocumentZip, No Document " +
                    "zip-file to send. unable to find files", null);
            SIGNificantToast t = SIGNificantToast.makeText(AppContext.mContext,
                    R.string.error_no_file_2_send, Toast.LENGTH_LONG);
            t.show();
            return;
        }

        // only allow Save4Send and SaveOnly
        if (content != DocumentContentNeeded4.Save4Send && content != DocumentContentNeeded4.SaveOnly) {
            SIGNificantLog.e("Significant", "DocumentImage, SendDocumentZip, wrong document content mode", null);
            SIGNificantToast t = SIGNificantToast.makeText(AppContext.mContext,
                    R.string.error_export_document, Toast.LENGTH_LONG);
            t.show();
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_send_title) + ":";

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, GeneralUtils.getEmailSubjectText());
        shareIntent.putExtra(Intent.EXTRA_TEXT, GeneralUtils.getEmailBodyText());

        SIGNificantLog.i("Significant", "DocumentImage, SendDocument, attache " +
                "file://" + zipFilePath + " zur mail!");

        SIGNificantFileProvider.prepareSendIntentForShareFile(shareIntent, new File(zipFilePath));

        if (!SdkEventListenerWrapper.sharedInstance().onSendDocument(shareIntent)) {
            if (shareIntent.getPackage() == null) {
                AppContext.mCurrentActivity.startActivity(Intent.createChooser(shareIntent, chooserTitle));
            } else {
                try {
                    // the share intent contains a package, we can directly jump into the activity.
                    AppContext.mCurrentActivity.startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    SIGNificantLog.e("Significant", "DocumentImage, SendDocument, " +
                            "startActivity didn't find the Activity supplied by the Callback onSendDocument!", e);
                    SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.ActivityNotFound, e, null);
                }
            }
        }
    }

	/**
	 * Empties the arrays containing the displayed signable objects
	 * of the viewpager that is displaying the document and shows
	 * a background bitmap instead of the document.
	 * 
	 * @param setmWorkstepDocumentNull
	 * 	Whether the current workstep document should be reset to {@code null}.
	 * @param resId
	 * 	An int containing the resId of a resource bitmap that should be displayed as background,
	 * 	or -1 to display the idle logo.
	 */
	public static void detachDocumentFromView(boolean setmWorkstepDocumentNull, int resId) {
		// The document is reset even when no document view exists. The rest of the method needs
		// AppMembers.sDocumentView.
		if (setmWorkstepDocumentNull) {
			mWorkstepDocument = null;
        }
		if (AppMembers.sDocumentView != null) {
			SIGNificantLog.d("DocumentImage, detachDocumentFromView, detache View!");
			
			// Editors are closed before the view's lists below are replaced.
			closeAllEditors(EditMode.none, false);
			
			File recentWorkstepInformationFile = new File(AppContext.mContext.getFilesDir(), "recentWorkstepDocLinks");
			if (mWorkstepDocumentList == null && !recentWorkstepInformationFile.exists()) {
				SIGNificantLog.d("DocumentImage, cleanUpView, dumpe und l\u00f6sche alle alten backgroundbitmaps!");
				AppMembers.sDocumentView.setBitmapRefVector(DocumentImage.deleteBitmapRefVector(AppMembers.sDocumentView
						.getBitmapRefVector()));
			} else {
				SIGNificantLog.d("DocumentImage, cleanUpView, nulle nur alle alten backgroundbitmaps und l\u00f6sche sie nicht!");
			}
			// -1 selects the idle logo, which differs between client and non-client apps. Any
			// resId other than -1 or import_help leaves mBackgroundImageType unchanged from the
			// previous call.
			if (resId == -1) {
				if (AppContext.isClientApp()) {
					resId = R.drawable.logo_idle_significant;
				} else {
					resId = R.drawable.logo_idle_evberel;
				}
				AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Idle;
			} else if (resId == R.raw.import_help) {
				AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Help;
			}
			
			final Bitmap b = BitmapFactory.decodeResource(AppContext.mResources, resId);
			
			Bitmap tmpBitmap = b;
			// replace the idle logo by an empty bitmap of the same size if it should not be shown
			if (!AppContext.mResources.getBoolean(R.bool.pref_default_show_idle_logo)
					&& AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Idle) {
				// The size is read before dumpBitmap so the blank ARGB_8888 replacement matches
				// the logo's dimensions.
				int width = b.getWidth();
				int height = b.getHeight();
				Bitmaps.dumpBitmap(b);
				tmpBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}

			// Replacing the vector drops all references. Bitmaps are deleted only in the branch
			// above.
			AppMembers.sDocumentView.setBitmapRefVector(new Vector<>());

			AppMembers.sDocumentView.setAdapter(new TouchImageViewPagerAdapter(tmpBitmap));
			// The view now holds exactly one page: the background bitmap.
			AppMembers.sDocumentView.setAktBitmapIndex(1, 1);
			
			// The signable-object lists are replaced with empty ones so that nothing from the
			// detached document stays drawable or selectable.
			AppMembers.sDocumentView.mRects = new ArrayList<>();
			AppMembers.sDocumentView.mPictureRects = new ArrayList<>();
			AppMembers.sDocumentView.mTextAnnotations = new ArrayList<>();
			AppMembers.sDocumentView.setPdfFormsGroups(new ArrayList<>());
			AppMembers.sDocumentView.mReadingRects = new ArrayList<>();

			AppContext.getDocumentImage().refreshDocumentTitle();
			AppContext.getDocumentImage().setWorkstepIconsVisibility(false);
			
			DocumentImage.updateNavigationBar(-1, -1);
			if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer.reset();
			}
		}
	}
	
	/**
	 * This function finishes the workstep if its policy allows it to be finished.
	 * <p>
	 * When online with a client app and a workstep that is not syncable, the finish
	 * workstep request is sent to the server in a background task. Otherwise the
	 * workstep is finished offline.
	 * @param workstepId
	 *      The String representing the workStepId of the workstep that should be finished. If this value is
	 *      {@code null} the function assumes that the workstep is the currently displayed workstep.
	 */
	static void finishWorkstep_v1(String workstepId) {
		// Returns silently when no id is given and nothing is displayed. An unknown id is logged
		// as an error.
		WorkstepDocument finishThisWsDoc = null;

		// Without a workstepId the currently displayed workstep is used
		if (workstepId == null) {
			if (null == mWorkstepDocument)
				return;
            else {
				finishThisWsDoc = mWorkstepDocument;
            }
		} else {
			finishThisWsDoc = findWorkstepDocumentById(workstepId);

            // If we can not find a workstep with provided id return
			if (finishThisWsDoc == null) {
				SIGNificantLog
						.e("finishWorkstep: There is no workstep with workstepId: "
								+ workstepId, null);
				return;
			}
		}
        // Check if the workstep is allowed to be finished
		if (finishThisWsDoc.mWorkstepInfo != null
				&& finishThisWsDoc.mWorkstepInfo.mPolicyInfo != null
				&& finishThisWsDoc.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions != null
				&& finishThisWsDoc.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions
						.get(CurrentPossibleActionTypes.FinishDocument)) {

            // The text annotations always come from the visible document view, even when a
            // different workstep is finished by id, so AppMembers.sDocumentView must not be null
            // here.
            WorkstepWebserviceRequestData webserviceRequestData = new WorkstepWebserviceRequestData();
            webserviceRequestData.mWebServiceCall = WebServiceCall.FinishWorkstep_v2;
            //set explicitly the frontend's, i.e., the current (visible) document's fields in the webservice request data
            webserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

			// The server request is used only when all three hold: online, the workstep is not
			// syncable, and this is a client app. Every other case finishes offline.
			if (!AppMembers.sIsOffline && finishThisWsDoc.isNotSyncable() && AppContext.isClientApp()) {

				// clear last web service results
				AppMembers.sOfflineResult = null;

                //Remove the background task which may still be running
                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                SIGNificantLog.d("FinishWorkstep_v1, start des backgroundtasks!");
				DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
				DocumentImage.mAsyncWebServiceTask.mWorkstepId = finishThisWsDoc.getWorkstepIdOnServer();

				// This runs before the next call, which hands AppMembers.sRequestHeaderProperties
				// and the custom query params to the shared web service.
				WebService.setAuthInRequestHeaderProperties(finishThisWsDoc.mURLpre,
						finishThisWsDoc.mServerUsername,
						finishThisWsDoc.mServerPassword,
						finishThisWsDoc,
						false);

				AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(
						AppMembers.sRequestHeaderProperties,
						AppMembers.sCustomQueryParams);
				AppMembers.sWebService
						.setURLpre(finishThisWsDoc.mURLpre);
				DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

				DocumentImage.mAsyncWebServiceTask
						.setTransactionInformationXMLString((new TransactionInformation(
								finishThisWsDoc)).toXMLString());

                DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources
                        .getString(R.string.progressDialogFinishWorkstep_v1Message);

                DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources
                        .getString(R.string.progressDialogFinishWorkstep_v1Title);
                // The task receives a list with the single FinishWorkstep_v2 request and is
                // executed with the same call type.
                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.add(webserviceRequestData);
                DocumentImage.mAsyncWebServiceTask
                        .execute(WebServiceCall.FinishWorkstep_v2);
                return;

			}

            // Finish the workstep offline
            File userLoadedPDF = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(finishThisWsDoc.getWorkstepId());
            // Both this and userLoadedPDFLastPDF resolve to the same "<lastOfflineFileName>.pdf"
            // in the workstep folder. For example, "abc" gives abc.pdf as both source and target,
            // so annotating writes over the input.
            File originalWSDoc = new File(userLoadedPDF, finishThisWsDoc.getLastOfflineFileName() + ".pdf");
            // The copy is taken before offlineTextAnnotate receives the request data, so the
            // standalone step below sees the annotations as they were collected.
            ArrayList textAnnotations = new ArrayList<>(webserviceRequestData.mTextAnnotations);
            TextAnnotateHandler.offlineTextAnnotate(webserviceRequestData, finishThisWsDoc);

            if (AppContext.isStandaloneApp() && !textAnnotations.isEmpty()) {
                File userLoadedPDFLastPDF = new File(userLoadedPDF, finishThisWsDoc.getLastOfflineFileName() + ".pdf");
                try {
                    StandaloneWorkstepHandler.textAnnotateDocument(originalWSDoc,
                            finishThisWsDoc.getDocument().mDocumentPassword,
                            true, textAnnotations, userLoadedPDFLastPDF);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the dialog with id 55 is removed, an error dialog is shown, and
                    // the undo is handed to runOnUiThread.
                    AppContext.mCurrentActivity.removeDialog(55);
                    Bundle bundle = new Bundle();
                    bundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
                    bundle.putString("MESSAGETEXT",
                            AppContext.mResources.getString(R.string.error_textannot_standalone_workstep));
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, bundle);
                    //Undo the finish of the workstep
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WorkstepDocumentHandler.undoWorkstep_v1();
                        }
                    });
                }
            }
			// Runs whether or not the standalone annotation step succeeded.
			offlineFinish(webserviceRequestData, finishThisWsDoc);

			// The thumbnails are refreshed only when the finished workstep is the one on screen.
			if (finishThisWsDoc == mWorkstepDocument
					&& ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
				ThumbnailHandler.sharedInstance().mThumbnailListView.update();
			}
			return;
		}

		// With a complete policy chain, the workstep was reachable but not allowed to finish.
		// Otherwise the second message reports the incomplete data.
		if (finishThisWsDoc.mWorkstepInfo != null
				&& finishThisWsDoc.mWorkstepInfo.mPolicyInfo != null
				&& finishThisWsDoc.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions != null) {
			SIGNificantLog.e("finishWorkstep: Workstep is not allowed to be finished, maybe it is already finished or not all required tasks are done.",
					null);
			return;
		}
		SIGNificantLog.e("finishWorkstep: There was a problem finishing the workstep, because not all workstep related variables are set.",
				null);
	}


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
										port = Integer.parseInt(portStr);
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

					SdkEventListenerWrapper.sharedInstance().onWorkstepUndone(workstepDocument.getWorkstepId(), false);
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
				if (workstepDocument == mWorkstepDocument) {
					mWorkstepDocument = tempWorkstepDoc;
				}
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
						.makeText(AppContext.mContext, toastMessage, Toast.LENGTH_LONG)
						.show();

				return true;
			}
		}

		return false;
	}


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


	@SuppressLint("NewApi")
	public static void retrievePagePNG(ArrayList<SIGNificantDataPair<Integer, Integer>> pagenumbers, ZoomMode zoomcmd, WorkstepDocument document)
	{
		if ((document == null) || (document.getWorkstepId() == null)) {
			SIGNificantLog.e("Significant", "retrievePagePNG, weiß nicht welcher webservice zum holen eines bildes benutzt werden soll, sowohl docid als auch mWorkstepId sind null!", null);
			return;
		}
		if (pagenumbers.size() <= 0) {
			return;
		}
		int pageIndex = document.mPageIndex;
		int docrefID = document.mDocRefNumber;
		pagenumbers = findPageOrder4Retrieve(pagenumbers, pageIndex, docrefID, false, document);
		// findPageOrder4Retrieve may return an empty list, and then nothing is queued and the sync
		// state stays untouched.
		if (pagenumbers.size() <= 0) {
			SIGNificantLog.d("retrievePagePNG: pagenumbers.size = 0 after findPageOrder4Retrieve");
			return;
		}
		// The sync state is set to loadingImages before any task is queued, reusing the existing
		// entry for this workstep or adding one if none exists.
		WorkstepSyncState syncState;
		if (SyncStateManager.sharedInstance().getSyncstateOfWorkstepByWorkstepId(document.getWorkstepId()) == null) {
			syncState = SyncStateManager.sharedInstance().addItem(
				WorkstepSyncStateType.WorkstepDocument, document, null, SyncState.loadingImages);
		} else {
			syncState = SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
				document.getWorkstepId(), SyncState.loadingImages);
		}
		DocumentImage.updateGlobalSyncState();
		// The PDF document is created lazily with default names here because it is passed to every
		// download task below.
		if (null == document.getDocument())
		{
			document.mPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath, document.mWorkstepInfo.mDocumentName);
			document.getDocument().useDefaultNames();
		}

		WebService.setAuthInRequestHeaderProperties(document.mURLpre, document.mServerUsername, document.mServerPassword,
			document, false);
		WebService webservice = new WebService(document.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
		int threadAnz = 0, restpagesAnz = 0;
		SIGNificantLog.d("retrievePagePNG: threadAnz "+threadAnz+", restpagesAnz "+restpagesAnz);
		// at most getMaxRunningTasks() new downloads are started, pages already being loaded are skipped
		for (int i = 0; (threadAnz < ThreadPool.sharedInstance().getMaxRunningTasks()) && (i < pagenumbers.size()); i++)
		{
			// Each pair holds the doc reference number as key and the page number within that
			// reference as value.
			int pageZaehl = pagenumbers.get(i).getValue().intValue();
			int refNr = pagenumbers.get(i).getKey().intValue();
			int absIndex = document.getDocumentIndexForPageIndexInDocReference(pageZaehl, refNr);
			// The task id joins the absolute page index and the workstep id, for example index 3
			// of workstep "ws1" gives "3_ws1", so the same page of the same workstep is never
			// queued twice while its task exists.
			String taskID = absIndex + "_" + document.getWorkstepId();
			if (!ThreadPool.sharedInstance().taskExists(taskID))
			{
				ImageDownloadParameters imgDldParameter = new ImageDownloadParameters();
				imgDldParameter.setWorkstepId(document.getWorkstepIdOnServer());
				imgDldParameter.setWebService(webservice);
				imgDldParameter.setTransactioninfoXMLString(new TransactionInformation(document).toXMLString());
				imgDldParameter.setUsedGfxFormat(AppContext.mResources.getString(R.string.pref_default_gfx_quality));
				imgDldParameter.setPDFDocument(document.getDocument());
				// absIndex must lie within mBitmapRefVector, since the downloaded page is written
				// through the reference at that index.
				imgDldParameter.setBitmapReference(document.mBitmapRefVector.get(absIndex));
				imgDldParameter.setPagenumber(pageZaehl);
				imgDldParameter.setDocRefNumber(refNr);

				ConfigChangeAwareAsyncTask task = new ConfigChangeAwareImageDownloadAsyncTask(imgDldParameter, DocumentImage.sConfigChangeAwareAsyncTaskHandler);
				task.mTaskID = taskID;
				task.mWorkstepId = document.getWorkstepId();
				task.mWorkstepDocument = document;
				task.mSyncStateId = syncState != null ? syncState.getSyncStateId() : null;
				ThreadPool.sharedInstance().enqueue(task);
				threadAnz++;
			}
		}
	}

	/**
	 * Queues downloads for all pages not yet cached to disk and returns how many pages were
	 * already cached. That count is taken before any download starts.
	 */
	public static int retrieveAllPagePNGs(final WorkstepDocument document)
	{
		SIGNificantLog.d("retrieveAllPagePNGs: " + document.getWorkstepIdOnServer());
		ArrayList<SIGNificantDataPair<Integer, Integer>> unretrievedpages = new ArrayList<SIGNificantDataPair<Integer, Integer>>();
		int numberofretrievedpages = 0;
		int size = document.mBitmapRefVector.size();
		for(int i = 0; i < size; i++) {
			BitmapReference BitmapReference = document.mBitmapRefVector.get(i);
			if(false == BitmapReference.isCached2Disk()) {
				unretrievedpages.add(document.getDocRefAndPageNumberForDocumentIndex(i));
			} else {
				numberofretrievedpages++;
			}
		}

		// refresh the download indicator when this is the current document
		if(document == mWorkstepDocument) {
			// A ClassCastException from getDocumentImage is ignored so that the missing pages are
			// still requested.
			try {
				AppContext.getDocumentImage().updateDownloadTextAndIcon();
			} catch(ClassCastException t) {
			}
		}

		if (numberofretrievedpages < size) {
			ZoomMode zoomMode = ZoomMode.FullPage;
			// A non-identity matrix on the document selects FullKeep instead of FullPage.
			if(null != document.mMatrix) {
				if(!document.mMatrix.isIdentity()) {
					zoomMode = ZoomMode.FullKeep;
				}
			}
			retrievePagePNG(unretrievedpages, zoomMode, document);
		}
		return numberofretrievedpages;
	}

	public static void createDocumentFromQuickstartTemplate()
	{
		// All editors are closed, with none excepted, before the current document is replaced.
		closeAllEditors(EditMode.none, true);

		Template template = new Template();
		// The stored resolution is parsed as a float, so a non-numeric preference value throws
		// NumberFormatException.
		template.setDPI(Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution),
			AppContext.mResources.getString(R.string.pref_default_gfx_resolution))));

		SIGNificantLog.d("DocumentImage, create quickstart guide");
		WorkstepDocument document = new WorkstepDocument("template_"+GeneralUtils.generateRandomUUIDString());
		document.mPageIndex = 0;
		document.mDocRefNumber = 1;
		document.mGetAllImageDocIds = false;
		document.setIsOnlyHelpDemoDocument(true);
		document.setDefaultDocumentDPI(template.getDPI());
		Element xmlroot = null;
		try
		{
			xmlroot = XmlHandling.LoadXmlConfigFromFile(AppContext.mResources.openRawResource(R.raw.workstepinformation));
		} catch (Exception e) {
			SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate: Error reading file: "+e.toString(), e);
			Bundle bundle = new Bundle();
			bundle.putString("TEMPLATE_INVALID_TEMPLATE_NAME", "Quickstart Guide");
			DialogHandler.getInstance().showGenericDialog(
				GenericSimpleDialog.DialogType.TEMPLATE_INVALID, bundle);
			return;
		}

		document.mBitmapRefVector = new Vector<BitmapReference>();
		File quickstart_dir = AppContext.mContext.getDir("quickstart_guide", Context.MODE_PRIVATE);
		ArrayList<Integer> quickstartimg_ids = new ArrayList<Integer>(100);
		int quickstart_no = 0, i = 0;
		// collect the raw resources quickstart_0, quickstart_1, ... until the first missing one
		while(i < 100)
		{
			try
			{
				Field field = R.raw.class.getDeclaredField("quickstart_"+i);
				// The field is static, so the object passed to getInt is ignored.
				int id = field.getInt(field);
				quickstart_no++;
				i++;
				quickstartimg_ids.add(id);
			}
			catch (Exception e)
			{
				SIGNificantLog.d("found " + quickstart_no + " quickstartguide pages!");
				break;
			}
		}
		for(i=0; i< quickstart_no; i++) {
			InputStream quickstartimg_stream = AppContext.mResources.openRawResource(quickstartimg_ids.get(i));
			File quickstartimg_file = new File(quickstart_dir.getAbsolutePath() + File.separator + "quickstart_" + i + ".jpg");
			FileHandler.copy(quickstartimg_stream, quickstartimg_file);
			BitmapReference bitmapref = new BitmapReference();
			// Quickstart pages are marked as cached to disk, so retrieveAllPagePNGs counts them as
			// retrieved and never downloads them.
			bitmapref.setCached2Disk(true);
			bitmapref.setDocId("template_"+i);
			bitmapref.setPath2File(quickstartimg_file.getAbsolutePath());
			document.mBitmapRefVector.add(bitmapref);
		}

		try
		{
			WorkStepInformation workStepInformation = WorkStepInformation.FromXmlElement(xmlroot);
			updateWorkstepDocumentFromWorkstepInformation(document, WebServiceResult.WorkstepDocumentCreatedFromTemplate,
				workStepInformation, null, false);
		} catch (UnsupportedWorkstepinformationException e) {
			e.printStackTrace();
			SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate, WorkStepInformation, error: "+e.getLocalizedMessage(), e);
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
			return;
		} catch (InvalidWorkstepinformationException e) {
			e.printStackTrace();
			SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate, WorkStepInformation, error: "+e.getLocalizedMessage(), e);
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
			return;
		}

		// The document becomes current only after the workstep information has been applied. Every
		// failure above returns with the previous document still set, although the editors have
		// already been closed.
		mWorkstepDocument = document;
		Action2CallAfterSyncHandler.clear();
		loadWorkstepDocumentToScreen(true, false, true);
	}

	public static String generateDocumentLinks(WorkstepDocument document)
	{
		String workstepId = null, server = null;
		if(null != document)
		{
			workstepId = document.getWorkstepIdOnServer();
			server = document.mURLpre;
		}
		Bundle result = CheckString.splitUrlPre(server, AppContext.mResources.getString(R.string.pref_default_server4_url));
		// Returns null when the server URL cannot be split into its parts.
		if(null == result)
		{
			return null;
		}
		String protocol = result.getString("protocol");
		server = result.getString("server");
		String port = "&port="+result.getString("port");
		String path = "&path="+result.getString("path");

		String appifierTitle = String.format(AppContext.mCurrentActivity.getString(R.string.workstepLinkTitle),
			AppContext.getAppName(), "Android/iOS");
		String httpTitle = String.format(AppContext.mCurrentActivity.getString(R.string.httpWorkstepLinkTitle),
			AppContext.getAppName(), "Android/iOS");

		// With a null document, string concatenation puts the literal "null" into the WorkstepId
		// parameter.
		String httpLinkBase = "launch.vendor.example/SignificantAndroidAppLauncher.aspx?WorkstepId="+workstepId+"&server="+server+""+port+"&protocol="+protocol+""+path;
		String httpLinkFull = "http://"+httpLinkBase;
		String httpLinkText = httpTitle+": <a href='"+httpLinkFull+"'>"+httpLinkFull+"</a>";

		// Uses the same host and query as the http link, only with the significant scheme.
		String appifierLinkBase = "significant://"+httpLinkBase;
		String appifierLinkFull = appifierLinkBase;
		String appifierLinkText = appifierTitle+": <a href='"+appifierLinkFull+"'>"+appifierLinkFull+"</a>";

		// The app-scheme link comes first and the http link second, separated by a degree sign, so
		// a caller can split the result on that character.
		String links = appifierLinkText+"\u00b0"+httpLinkText;
		return links;
	}

	public static void setDpiFromPrefs(WorkstepDocument document) {
		// A negative DPI means it is unset. Only then is the preference read, and an existing DPI
		// is never overwritten.
		if (document.getDefaultDocumentDPI() < 0.0f) {
			SharedPreferences sharedPrefs = AppContext.mPreferences;
			document.setDefaultDocumentDPI(Float.valueOf(sharedPrefs.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution),
					Float.valueOf(AppContext.mResources.getString(R.string.pref_default_gfx_resolution)).toString())));
		}
	}

	public static void onCreateSavedInstanceState(Bundle savedInstanceState) {
		// Keys must match onSaveInstanceState. That method skips null fields, so a missing key
		// leaves the field null here.
		sDocumentsToUpload = (HashMap<String, PDFDocument>) savedInstanceState.getSerializable("documentToUpload");
		sDocumentsToUploadIdRelations = (HashMap<String, String>) savedInstanceState.getSerializable("documentToUploadIdRelations");
        sCurEnvelopeDocumentsToUpload = savedInstanceState.getParcelableArrayList("envelope_upload_documents");
	}

	public static void onCreateLastDocumentViewData(HashMap<String, Object> lastDocumentViewData) {
		// Keys must match onRetainCustomNonConfigurationInstance. A missing key yields null.
		sDocumentsToUpload = (HashMap<String, PDFDocument>) lastDocumentViewData.get("documentToUpload");
		sDocumentsToUploadIdRelations = (HashMap<String, String>) lastDocumentViewData.get("documentToUploadIdRelations");
        sCurEnvelopeDocumentsToUpload = (ArrayList<PDFDocument>) lastDocumentViewData.get("envelope_upload_documents");
	}

	public static void onSaveInstanceState(Bundle outState) {
		if(sDocumentsToUpload!=null)
		{
			outState.putSerializable("documentToUpload", sDocumentsToUpload);
		}
		if(sDocumentsToUploadIdRelations!=null)
		{
			outState.putSerializable("documentToUploadIdRelations", sDocumentsToUploadIdRelations);
		}
        if(null != sCurEnvelopeDocumentsToUpload)
        {
            outState.putParcelableArrayList("envelope_upload_documents", sCurEnvelopeDocumentsToUpload);
        }

	}
	//retain stuff that we dont need in bundle on orientation change
	public static void onRetainCustomNonConfigurationInstance(HashMap<String,Object> hashmap) {
		// The same map and list instances are handed over, null included, so pending uploads
		// survive an orientation change without going through the bundle.
		hashmap.put("documentToUpload", sDocumentsToUpload);
		hashmap.put("documentToUploadIdRelations", sDocumentsToUploadIdRelations);
        hashmap.put("envelope_upload_documents", sCurEnvelopeDocumentsToUpload);
	}

	/**
	 * The upload maps and the envelope list are not reset here, so they stay in place after
	 * destroy.
	 */
	public static void onDestroy() {
		mWorkstepDocument = null;
		mWorkstepDocumentList = null;
		sConvertpdf2ImageConfig = null;
	}

	public static Comparator<WorkstepDocument> getDefinedWorkstepComparator() {
		SharedPreferences sharedPrefs = AppContext.mPreferences;
		if(null != sharedPrefs) {
			try {
				WorkstepDocumentComparatorTypes comparatorType =
						WorkstepDocumentComparatorTypes.valueOf(sharedPrefs.getString(AppContext.mResources.getString(R.string.pref_key_workstep_comparator_type_selection),
								AppContext.mResources.getString(R.string.pref_default_workstep_comparator_selection)));
				// An unset preference falls back to the default comparator type. A stored name
				// that matches no enum constant makes valueOf throw, and the catch then falls
				// through to NAME_ASCENDING.
				return WorkstepDocumentComparator.getWorkstepDocumentComparator(comparatorType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return WorkstepDocumentComparator.NAME_ASCENDING;
	}

	/**
	 * Closes every editor except exceptEditor. Passing EditMode.none closes them all. The
	 * thumbnail list is hidden only if it is currently visible.
	 */
	public static void closeAllEditors(EditMode exceptEditor, boolean updateUI){
		if(EditMode.Autostep != exceptEditor) {
			AutoSteppingHandler.autoStepCanceled();
		}

		if(EditMode.Formfilling != exceptEditor) {
			FormFillingHandler.endFormFillingMode(updateUI);
		}

		if(EditMode.CreateNewSignRect != exceptEditor) {
			TouchImageViewPager documentView = AppMembers.sDocumentView;
			if (documentView != null) {
				documentView.setCreateNewAktRect(false);
			}
		}

		if(EditMode.Textannotation != exceptEditor) {
			TextAnnotateHandler.cancelTextAnnotationEdit();
		}

		if(EditMode.FreehandAnnotation != exceptEditor) {
			FreehandAnnotationHandler.sharedInstance().cancelFreehandAnnotation();
		}

		if(EditMode.PictureAnnotation != exceptEditor) {
			TouchImageViewPager documentView = AppMembers.sDocumentView;
			if(documentView != null) {
				documentView.setCreateNewPictRect(false);
			}
			PictureAnnotationHandler.sharedInstance().cancelPictureAnnotation();
		}

		if(EditMode.ThumbnailShow != exceptEditor && null != ThumbnailHandler.sharedInstance().mThumbnailListView
				&& ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility() == View.VISIBLE) {
			ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
		}
	}

	public static void rotateDocument() {
		AppContext.mCurrentActivity.showDialog(115);
	}

	// closes every editor whose EditMode bit is set in editorsToClose
	public static void closeSomeEditors(int editorsToClose, boolean updateUI) {
		if((EditMode.Autostep.getNumber() & editorsToClose) == EditMode.Autostep.getNumber()) {
			AutoSteppingHandler.autoStepCanceled();
		}

		if((EditMode.Formfilling.getNumber() & editorsToClose) == EditMode.Formfilling.getNumber()) {
			FormFillingHandler.endFormFillingMode(updateUI);
		}

		if((EditMode.CreateNewSignRect.getNumber() & editorsToClose) == EditMode.CreateNewSignRect.getNumber()) {
			TouchImageViewPager documentView = AppMembers.sDocumentView;
			if (documentView != null) {
				documentView.setCreateNewAktRect(false);
			}
		}

		if((EditMode.Textannotation.getNumber() & editorsToClose) == EditMode.Textannotation.getNumber()) {
			TextAnnotateHandler.cancelTextAnnotationEdit();
		}

		if((EditMode.FreehandAnnotation.getNumber() & editorsToClose) == EditMode.FreehandAnnotation.getNumber()) {
			FreehandAnnotationHandler.sharedInstance().cancelFreehandAnnotation();
		}

		if((EditMode.PictureAnnotation.getNumber() & editorsToClose) == EditMode.PictureAnnotation.getNumber()) {
			TouchImageViewPager documentView = AppMembers.sDocumentView;
			if(documentView != null) {
				documentView.setCreateNewPictRect(false);
			}
			PictureAnnotationHandler.sharedInstance().cancelPictureAnnotation();
		}

		if((EditMode.ThumbnailShow.getNumber() & editorsToClose) == EditMode.ThumbnailShow.getNumber()
				&& null != ThumbnailHandler.sharedInstance().mThumbnailListView
				&& ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility() == View.VISIBLE) {
			ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
		}
	}

	public static boolean detectMidAirCollision(String workstepId, ArrayList<WorkstepModification> workstepModificationList,
	           ArrayList<WorkstepModification> workstepDeleteModificationList, ArrayList<WorkstepWebserviceRequestData> addedData) {
		// Resolves the workstep id to its document and delegates to the document-based overload.
		return detectMidAirCollision(findWorkstepDocumentById(workstepId), workstepModificationList,
				workstepDeleteModificationList, addedData);
	}



    /**
     * Returns true at the first modification from the Action Service whose transaction id is in
     * none of the three known sources, and false otherwise. A null source list is skipped, so it
     * counts as not holding the id rather than causing an alarm.
     */
    public static boolean detectMidAirCollision(    WorkstepDocument aWorkstepSignaturePdf,
                                                    ArrayList<WorkstepModification> someWorkstepModificationsFromAS,
                                                    ArrayList<WorkstepModification> someWorkstepModificationsWaitingForTransfer,
                                                    ArrayList<WorkstepWebserviceRequestData> someWorkstepWebserviceRequestDatasInProcess)
    {
        if(someWorkstepModificationsFromAS != null)
        {
            //search all workstep modifications from the Action Service ...
            mainLoop:
            for (WorkstepModification workstepModificationFromAS : someWorkstepModificationsFromAS) {
                // ... and check if they are known. Continue on the next Workstep Modification
                // if the transaction-id of the workstepModificationFromAS is anywhere in the list of known ids
                // and report a mid-air collision otherwise.

                // Workstep Modifications that disable / enable policy and validity checks are not checked for mid-air collisions.
                if (workstepModificationFromAS.getType().equalsIgnoreCase("DisablePolicyAndValidityChecks") ||
                        workstepModificationFromAS.getType().equalsIgnoreCase("EnablePolicyAndValidityChecks")) {
                    continue;
                }

                // All three lookups compare by exact, case-sensitive equality with this id.
                final String transactionId = workstepModificationFromAS.getTransactionId();

                // 1. somewhere in workstepModificationsWaitingForTransfer?
                if(someWorkstepModificationsWaitingForTransfer != null)
                {
                    boolean workstepModificationsWaitingForTransferContainsTransactionId = false;
                    for (WorkstepModification workstepModificationWaitingForTransfer : someWorkstepModificationsWaitingForTransfer) {
                        if (transactionId.equals(workstepModificationWaitingForTransfer.getTransactionId())) {
                            workstepModificationsWaitingForTransferContainsTransactionId = true;
                            break;
                        }
                    }
                    if (workstepModificationsWaitingForTransferContainsTransactionId) {
                        // Sources are checked cheapest first; the disk lookup below reads files
                        // and runs only when the in-memory lists give no match.
                        continue mainLoop;
                    }
                }

                // 2. somewhere in the webservice requests in process?
                if(someWorkstepWebserviceRequestDatasInProcess != null)
                {
                    boolean workstepWebserviceRequestDatasInProcessContainTransactionId = false;
                    for (WorkstepWebserviceRequestData oneReq : someWorkstepWebserviceRequestDatasInProcess) {
                        if (transactionId.equals(oneReq.mTransactionId)) {
                            workstepWebserviceRequestDatasInProcessContainTransactionId = true;
                            break;
                        }
                    }
                    if (workstepWebserviceRequestDatasInProcessContainTransactionId) {
                        continue;
                    }
                }

                // 3. somewhere in the local files of the WorkstepSignaturePdf?
                if(aWorkstepSignaturePdf != null)
                {
                    // Every offline file of the document is reloaded for each modification that
                    // reaches this point.
                    boolean filesLoadedFromDiskContainTransactionId = false;
                    // ... load all its local files from the offline path ...
                    for (int fileIndex = 0; fileIndex < aWorkstepSignaturePdf.mOfflineFilenames.size(); ++fileIndex) {
                        final String filePath = aWorkstepSignaturePdf.getPath4Saving2Disk(fileIndex);
                        // A file with no save path, one that fails to load, or one with no
                        // modification list is skipped and never counts as a match.
                        if (filePath == null) {
                            continue;
                        }
                        final WorkstepDocument workstepSignaturePdfLoadedFromDisk = loadWorkstepDocumentfromFile(filePath);
                        if (workstepSignaturePdfLoadedFromDisk == null) {
                            continue;
                        }

                        // ... and check if their workstep modifications are known ...
                        final ArrayList<WorkstepModification> workstepModificationsWaitingForTransferLoadedFromDisk = workstepSignaturePdfLoadedFromDisk.mWorkstepInfo.getWorkstepModifications();
                        if (workstepModificationsWaitingForTransferLoadedFromDisk == null) {
                            continue;
                        }
                        for (WorkstepModification workstepModificationWaitingForTransferLoadedFromDisk : workstepModificationsWaitingForTransferLoadedFromDisk) {
                            if (transactionId.equals(workstepModificationWaitingForTransferLoadedFromDisk.getTransactionId())) {
                                filesLoadedFromDiskContainTransactionId = true;
                                break;
                            }
                        }
                    }
                    if (filesLoadedFromDiskContainTransactionId) {
                        continue;
                    }
                }

                // ... and report a mid-air collision otherwise.
                // Only logged - no solution offered yet!
                SIGNificantLog.w("AsyncMethods.detectMidAirCollision => WorkstepModification, userid: "+workstepModificationFromAS.getUserId()+", clientid: "+workstepModificationFromAS.getClientId()+", transactionid: "+workstepModificationFromAS.getTransactionId()+" NOT found in my list: MidAir Collision Alarm!");
                // Stops at the first unknown id, so later modifications are not checked and only
                // this one is logged.
                return true;
            }
        }
        // Also reached when the Action Service list is null or empty, or holds only policy and
        // validity check toggles.
        return false;
    }
}
