package com.evberel.handler;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.DocumentImage;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareGetDocIdAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetWorkstepInfoAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import org.jdom2.Element;

public class WorkstepDocumentHandler {
    public static WorkstepDocument mWorkstepDocument = null;
    public static ArrayList<WorkstepDocument> mWorkstepDocumentList = null;
    private static Element sConvertpdf2ImageConfig = null;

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
		
		String pathName = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(wstepdoc.getWorkstepId());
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
}
