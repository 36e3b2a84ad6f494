package com.evberel.handler;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.EditMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Static holder for the displayed workstep document, plus helpers that hand documents to other
 * apps, detach a document from the view and finish a workstep. All state here is static and shared
 * by every caller.
 */
public class WorkstepDocumentHandler {

	/**
	 * The currently displayed workstep document. finishWorkstep_v1 falls back to it when no id is
	 * given, and detachDocumentFromView can reset it to null.
	 */
	public static WorkstepDocument mWorkstepDocument;
	/**
	 * When this list is null and no "recentWorkstepDocLinks" file exists, detachDocumentFromView
	 * deletes the old background bitmaps instead of only dropping the references to them.
	 */
	public static ArrayList<WorkstepDocument> mWorkstepDocumentList;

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

}
