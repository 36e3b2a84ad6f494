package com.evberel.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import com.evberel.enums.EditMode;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepDocumentComparatorTypes;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.WorkstepDocumentComparator;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.TouchImageViewPager;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareImageDownloadAsyncTask;
import com.evberel.webservice.thread.ImageDownloadParameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;
import org.jdom2.Element;

/**
 * Holds the current workstep document, the document list and pending upload state as static
 * fields, plus helpers for page downloads and for closing editors.
 */
public class WorkstepDocumentHandler
{
	public static ArrayList<WorkstepDocument> mWorkstepDocumentList;

	public static WorkstepDocument mWorkstepDocument;

	/**
	 * Pending uploads are kept across configuration changes by the save and retain methods below.
	 */
	public static HashMap<String, PDFDocument> sDocumentsToUpload = new HashMap<String, PDFDocument>();
	public static HashMap<String, String> sDocumentsToUploadIdRelations = new HashMap<String, String>();
    public static ArrayList<PDFDocument> sCurEnvelopeDocumentsToUpload;

	private static Element sConvertpdf2ImageConfig;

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
		WorkstepSyncState syncState = SyncStateManager.sharedInstance().getSyncstateOfWorkstepByWorkstepId(document.getWorkstepId());
		if (syncState == null) {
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
			int pageZaehl = ((Integer)pagenumbers.get(i).getValue()).intValue();
			int refNr = ((Integer)pagenumbers.get(i).getKey()).intValue();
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


}
