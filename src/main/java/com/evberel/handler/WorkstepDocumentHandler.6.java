package com.evberel.handler;
import android.Manifest;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.PredefinedSignRect;
import com.evberel.signature.Folder;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import exceptions.PdfFileTooLargeException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class WorkstepDocumentHandler {

	public static WorkstepDocument mWorkstepDocument = null;
	public static ArrayList<PDFDocument> sCurEnvelopeDocumentsToUpload;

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
					pdfDocument.setProcessedFilename(fixedFilename);
					if (!fixedFilename.equals(pdfDocument.getProcessedFilename())) {
						final Bundle dialogBundle = new Bundle();
						dialogBundle.putString("DialogParameter_NewPDFFilenameWithoutInvalidCharacters", fixedFilename);
						DialogHandler.getInstance().showGenericDialog(DialogType.INVALIDCHARACTERINFILENAME, dialogBundle);
					}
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
						pdfDocument.setProcessedFilename(fixedFilename);
						if (!fixedFilename.equals(pdfDocument.getProcessedFilename())) {
							final Bundle dialogBundle = new Bundle();
							dialogBundle.putString("DialogParameter_NewPDFFilenameWithoutInvalidCharacters", fixedFilename);
							DialogHandler.getInstance().showGenericDialog(DialogType.INVALIDCHARACTERINFILENAME, dialogBundle);
						}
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

}
