package com.evberel.handler;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.evberel.enums.BaseResult;
import com.evberel.enums.FinishType;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Network;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SigTypeChecker;
import com.evberel.helper.XmlHandling;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.PictureAnnotationConfiguration;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class WorkstepDocumentHandler
{
	public static WorkstepDocument mWorkstepDocument = null;

	public static ArrayList<WorkstepDocument> mWorkstepDocumentList = null;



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

}
