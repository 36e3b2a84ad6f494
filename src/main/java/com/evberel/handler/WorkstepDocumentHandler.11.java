package com.evberel.handler;

import android.annotation.SuppressLint;
import android.os.Bundle;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.EditMode;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.Attachment;

import java.io.File;
import java.util.ArrayList;

public class WorkstepDocumentHandler {
    public static WorkstepDocument mWorkstepDocument;

    public static ArrayList<WorkstepDocument> mWorkstepDocumentList;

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
            WebService.setAuthInRequestHeaderProperties(mWorkstepDocument.mURLpre, mWorkstepDocument.mServerUsername, mWorkstepDocument.mServerPassword, mWorkstepDocument, false);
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
            int size = 262144;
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
            int size = 262144;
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
}
