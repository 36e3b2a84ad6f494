package com.evberel.handler;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.PdfDocument;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds the current workstep document in static fields. mWorkstepDocument must be set before any
 * method here runs, because every path dereferences it.
 */
public class WorkstepDocumentHandler {

    public static WorkstepDocument mWorkstepDocument = null;
    /**
     * Document reference number used when viewing one document of an envelope; starts at 1.
     */
    public static int mDocRefNumberToViewIn = 1;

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
}
