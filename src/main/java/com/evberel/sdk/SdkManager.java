/*
 * Exposes a single shared SdkManager that external code uses to drive the signing SDK and to
 * receive its events. Most public commands log their call and then delegate to static handler
 * classes, which read and change shared global state such as AppContext, AppMembers and
 * WorkstepDocumentHandler.mWorkstepDocument. Events flow the other way: the SDK calls the manager
 * as DocumentEventListener or ApplicationEventListener, and each callback is passed on to the
 * listener registered through a setter, or answered with a default when none is set. Register the
 * listeners before starting work whose results should be reported, because the callbacks read the
 * listener fields at the moment the event fires.
 */
package com.evberel.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.evberel.enums.AttachMode;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.EditMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.ChangeLogHandler;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.IssueReportHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.handler.LicenseHandler;
import com.evberel.handler.LoadBulkloadXMLHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.TemplateHandler;
import com.evberel.handler.TextAnnotateHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.FileExplorerHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;
import com.evberel.webservice.SSLConnectionManager;
import com.evberel.webservice.SSLServerCertificateData;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.Task;

import exceptions.PermissionNotGrantedException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.TrustManager;

/**
 * This class manages all external SDK accesses
 */
public class SdkManager implements DocumentEventListener, ApplicationEventListener {

    /**
     * Created on the first sharedInstance call and never reset or replaced anywhere in this class,
     * so listeners, certificate data and top-bar listeners stored on it persist for as long as the
     * class stays loaded.
     */
    private static SdkManager mSharedInstance = null;
    private static final String DEBUG_TAG = "SDKManager";
    /**
     * Receives every forwarded document event; while it is null, document callbacks answer with
     * their defaults. Because the field is public, code can assign it directly, which skips the
     * self-reference check done in setDocumentEventListener.
     */
    public DocumentEventListener mDocumentEventListener = null;
    /**
     * Receives forwarded application events such as SDK errors, web-service errors and licensing
     * results; null means those callbacks report false or null.
     */
    private ApplicationEventListener mApplicationEventListener = null;
    /**
     * Holds the resource id and password stored by setSSLServerCertificate; it is null until a
     * valid pair is set, and any invalid pair resets it to null.
     */
    private SSLServerCertificateData mSslServerCertificateData = null;

    // one listener for each navigation drawer mode, indexed by the mode's ordinal
    private final NavigationDrawerTopBarSetupListener[] mNavigationDrawerTopBarSetupListeners =
            new NavigationDrawerTopBarSetupListener[5];

    /**
     * Private, so the only way to obtain an instance is sharedInstance, which keeps all listener
     * and certificate state on one object.
     */
    private SdkManager() {
    }

    /**
     * Checks the static field and creates the instance only when it is still null; every later
     * call returns that same object.
     */
    public static SdkManager sharedInstance() {

        if (mSharedInstance == null) {
            mSharedInstance = new SdkManager();
        }

        return mSharedInstance;
    }

    /**
     * Refuses the manager itself as its listener: every document callback here forwards to
     * mDocumentEventListener, so self-registration would make each callback call itself until the
     * stack overflows. Passing null is accepted and removes the current listener.
     */
    public void setDocumentEventListener(DocumentEventListener documentEventListener) {
        if (documentEventListener != this) {
            mDocumentEventListener = documentEventListener;
        }
    }

    /**
     * Same guard as setDocumentEventListener, for the application listener: registering the
     * manager itself would make each forwarded application callback recurse endlessly, and null
     * clears the registration.
     */
    public void setApplicationEventListener(ApplicationEventListener applicationEventListener) {
        if (applicationEventListener != this) {
            mApplicationEventListener = applicationEventListener;
        }
    }

    /**
     * Static, so it can run before sharedInstance is used; it builds an explicit intent for the
     * DocumentImage screen and starts it from the supplied context.
     */
    public static void startSIGNificantActivity(Context applicationContext) {
        SIGNificantLog.d(DEBUG_TAG, "startSIGNificantActivity called");

        Intent activityIntent = new Intent(applicationContext, DocumentImage.class);
        applicationContext.startActivity(activityIntent);
    }

    /**
     * Convenience overload that always asks the handler to show an error dialog when loading
     * fails.
     */
    public void loadWorkstepDocumentFromUri(Uri workstepDocumentUri) {
        SIGNificantLog.d(DEBUG_TAG, "loadWorkstepDocumentFromUri called, uri: " + workstepDocumentUri);

        boolean showErrorDialog = true;
        WorkstepDocumentHandler.loadWorkstepDocumentFromUri(workstepDocumentUri, showErrorDialog);
    }

    /**
     * Lets the caller suppress the error dialog, for example when the host app reports load
     * failures itself.
     */
    public void loadWorkstepDocumentFromUri(Uri workstepDocumentUri, boolean showErrorDialog) {
        SIGNificantLog.d(DEBUG_TAG, "loadWorkstepDocumentFromUri called, uri: " + workstepDocumentUri +
                ", showErrorDialog: " + showErrorDialog);

        WorkstepDocumentHandler.loadWorkstepDocumentFromUri(workstepDocumentUri, showErrorDialog);
    }

    /**
     * Hands the XML definition to the handler with no file name and no extra parameter Bundle; the
     * cast gives the null argument the type Bundle so the call resolves against a Bundle
     * parameter.
     */
    public void createAdhocWorkstep(String xmlDefinition) {
        SIGNificantLog.d(DEBUG_TAG, "createAdhocWorkstep called, path: " + xmlDefinition);

        final String fileName = null;
        final String templateNameForResult = null;
        WorkstepDocumentHandler.prepareAdhocWorkstepCreation(xmlDefinition, fileName, (android.os.Bundle) null);
    }

    /**
     * Showing the task list is done only by switching the navigation drawer into its TaskList
     * mode; no list is built here.
     */
    public void showTasklist() {
        SIGNificantLog.d(DEBUG_TAG, "showTasklist called");

        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TaskList);
    }

    public void showThumbnailList() {
        SIGNificantLog.d(DEBUG_TAG, "showThumbnailList called");

        ThumbnailHandler.sharedInstance().showThumbnailList();
    }

    /**
     * The four lock methods below are thin pass-throughs to the static LockPatternHandler, so the
     * lock state lives there and not on this manager.
     */
    public void lockDocument() {
        SIGNificantLog.d(DEBUG_TAG, "lockDocument called");

        LockPatternHandler.lockDocument();
    }

    public void tryUnlockDocument() {
        SIGNificantLog.d(DEBUG_TAG, "tryUnlockDocument called");

        LockPatternHandler.tryUnlockDocument();
    }

    /**
     * Reports whether the current document is locked, as answered by LockPatternHandler.
     */
    public boolean isDocumentLocked() {
        SIGNificantLog.d(DEBUG_TAG, "isDocumentLocked called");

        return LockPatternHandler.isDocumentLocked();
    }

    /**
     * Reports whether a lock pattern has already been stored, as answered by LockPatternHandler.
     */
    public boolean isPatternSaved() {
        SIGNificantLog.d(DEBUG_TAG, "isPatternSaved called");

        return LockPatternHandler.isPatternSaved();
    }

    /**
     * Uses the FileExplorerHelper instance to start the explorer; nothing is returned to the
     * caller here.
     */
    public void openFileExplorer() {
        SIGNificantLog.d(DEBUG_TAG, "openFileExplorer called");

        FileExplorerHelper.getInstance().executeFileExplorer();
    }

    /**
     * In the standalone app the answer is always null; otherwise the handler's static Bundle is
     * returned directly, so a caller that changes it changes the list the handler holds.
     */
    public Bundle getTemplateList() {
        SIGNificantLog.d(DEBUG_TAG, "getTemplateList called");

        if (AppContext.isStandaloneApp()) {
            return null;
        }
        return TemplateHandler.sTemplatesList;
    }

    /**
     * Clears templates through TemplateHandler; getTemplateList and getTemplateListAsHashMap read
     * from the same handler afterwards.
     */
    public void removeAllTemplates() {
        SIGNificantLog.d(DEBUG_TAG, "removeAllTemplates called");

        TemplateHandler.removeAllTemplates();
    }

    /**
     * Both flags are passed through unchanged: one controls error dialogs, the other whether the
     * document currently on screen is included in the update.
     */
    public void syncAllWorkstepDocuments(boolean showErrorDialog, boolean updateCurrentWorkstepDocument) {
        SIGNificantLog.d(DEBUG_TAG, "syncAllWorkstepDocuments called, " +
                "showErrorDialog: " + showErrorDialog + "syncCurrentDocument: " + updateCurrentWorkstepDocument);

        WorkstepDocumentHandler.syncAllWorkstepDocuments(showErrorDialog, updateCurrentWorkstepDocument);
    }

    /**
     * Takes the license file location as a Uri; the outcome arrives later through
     * onProductGotLicensed or onProductFailedToBeLicensed if the handler reports it.
     */
    public void activateLicense(Uri licenseFileUri) {
        SIGNificantLog.d(DEBUG_TAG, "activateLicense called");

        LicenseHandler.activateLicense(licenseFileUri);
    }

    /**
     * Templates are fetched with the same loader used for workstep documents, with the error
     * dialog always enabled.
     */
    public void loadTemplateFromServer(Uri templateFileUri) {
        SIGNificantLog.d(DEBUG_TAG, "templateUri called, uri: " + templateFileUri);

        boolean showErrorDialog = true;
        WorkstepDocumentHandler.loadWorkstepDocumentFromUri(templateFileUri, showErrorDialog);
    }

    /**
     * Passes the workstep id in the position where the two-argument overload passes a file name,
     * with a null path so the handler decides where the file is written.
     */
    public void exportDocument2Disk(String workstepId) {
        SIGNificantLog.d(DEBUG_TAG, "exportDocument2Disk called, filename: " + workstepId);

        final String path = null;
        WorkstepDocumentHandler.saveDocument(workstepId, path, EvberelBoolean.True);
    }

    /**
     * Lets the caller choose both the export file name and the target directory; the third
     * argument is the same EvberelBoolean.True as in the single-argument overload.
     */
    public void exportDocument2Disk(String exportFileName, String exportLocationPath) {
        SIGNificantLog.d(DEBUG_TAG, "exportDocument2Disk called, filename: " + exportFileName + ", path: " + exportLocationPath);

        WorkstepDocumentHandler.saveDocument(exportFileName, exportLocationPath, EvberelBoolean.True);
    }

    /**
     * Syncs the current document and returns whatever the handler reports; compare the overload
     * below that targets a workstep by id.
     */
    public boolean syncWorkstepDocument() {
        SIGNificantLog.d(DEBUG_TAG, "syncWorkstepDocument called");

        return WorkstepDocumentHandler.syncWorkstepDocument();
    }

    /**
     * Deletes the stored list of recently used documents by removing its link-map file through the
     * handler, passing true as its only argument.
     */
    public void clearRecentDocuments() {
        SIGNificantLog.d(DEBUG_TAG, "clearRecentDocuments called");

        WorkstepDocumentHandler.removeRecentWorkstepDocumentLinkMapFile(true);
    }

    /**
     * The parameter Bundle and names are passed as they are; the created workstep is expected to
     * be reported through onWorkstepDocumentCreated if the handler fires it.
     */
    public void createTemplateBasedWorkstep(String templateName, String workstepName, Bundle templateParameterXml) {
        SIGNificantLog.d(DEBUG_TAG, "createTemplateBasedWorkstep called, templateName: " + templateName
                + ", workstepName: " + workstepName);

        TemplateHandler.createTemplateBasedWorkstep(templateName, workstepName, templateParameterXml);
    }

    /**
     * Passes the raw template definition XML string to TemplateHandler for processing.
     */
    public void processTemplateDefinitionXml(String templateDefinition) {
        SIGNificantLog.d(DEBUG_TAG, "processTemplateDefinitionXml called, templateDefinitionXml: " + templateDefinition);

        TemplateHandler.processTemplateDefinitionXml(templateDefinition);
    }

    /**
     * Targets a specific workstep and lets the caller control both the progress dialog and the
     * error dialog.
     */
    public boolean syncWorkstepDocument(String workstepId, boolean showProgressDialog, boolean showErrorDialog) {
        SIGNificantLog.d(DEBUG_TAG, "syncWorkstepDocument called, workstepId: " + workstepId
                + ", showProgressDialog: " + showProgressDialog + ", showErrorDialog: " + showErrorDialog);

        return WorkstepDocumentHandler.syncWorkstepDocument(workstepId, showProgressDialog, showErrorDialog);
    }

    /**
     * Starts attachment creation in AttachAndAppendHandler without any arguments; the handler
     * decides the flow.
     */
    public void createAttachment() {
        SIGNificantLog.d(DEBUG_TAG, "createAttachment called");

        AttachAndAppendHandler.createAttachment();
    }

    /**
     * Calls name() on the mode while building the log text, so a null attachmentMode throws
     * NullPointerException before the handler is reached. This overload passes a null task id to
     * the handler.
     */
    public void addAttachment(
            String contentIdentifier,
            String attachmentName,
            AttachMode attachmentMode,
            int priority,
            boolean keepOriginalFile) throws Exception {
        SIGNificantLog.d(DEBUG_TAG, "addAttachment called," +
                " filePath: " + contentIdentifier +
                ", attachmentName: " + attachmentName +
                ", attachmentType: " + attachmentMode.name() +
                ", docRefNumber: " + priority +
                ", showErrorDialog: " + keepOriginalFile);

        final String taskId = null;
        AttachAndAppendHandler.addAttachment(
                contentIdentifier,
                attachmentName,
                attachmentMode,
                priority,
                keepOriginalFile,
                taskId);
    }

    /**
     * Same delegation as the five-argument overload but with a task id the attachment belongs to;
     * a null attachmentType still fails in the log line with NullPointerException.
     */
    public void addAttachment(
            String contentIdentifier,
            String attachmentName,
            AttachMode attachmentType,
            int docRefNumber,
            boolean keepOriginalFile,
            String taskId) throws Exception {
        SIGNificantLog.d(DEBUG_TAG, "addAttachment called," +
                " filePath: " + contentIdentifier +
                ", attachmentName: " + attachmentName +
                ", attachmentType: " + attachmentType.name() +
                ", docRefNumber: " + docRefNumber +
                ", showErrorDialog: " + keepOriginalFile +
                ", taskId: " + taskId);

        AttachAndAppendHandler.addAttachment(
                contentIdentifier,
                attachmentName,
                attachmentType,
                docRefNumber,
                keepOriginalFile,
                taskId);
    }

    /**
     * Opens the camera through AttachAndAppendHandler so a taken picture can be attached.
     */
    public void openCamera() {
        SIGNificantLog.d(DEBUG_TAG, "openCamera called");

        AttachAndAppendHandler.openCamera();
    }

    /**
     * The custom content identifier is passed to the gallery flow unchanged and may be used to tag
     * the chosen image.
     */
    public void openGallery(String customContentIdentifier) {
        SIGNificantLog.d(DEBUG_TAG, "openGallery called");

        AttachAndAppendHandler.openGallery(customContentIdentifier);
    }

    /**
     * Opens the file with fixed defaults: an append priority of -1, no keeping of the original
     * file, and no task id.
     */
    public void openFile(String contentIdentifier) {
        SIGNificantLog.d(DEBUG_TAG, "openFile called, filepath: " + contentIdentifier);

        final int appendPriority = -1;
        final boolean keepOriginalFile = false;
        final String taskIdForResult = null;
        AttachAndAppendHandler.openFile(contentIdentifier, appendPriority, keepOriginalFile, taskIdForResult);
    }

    /**
     * Marks the current workstep document as a template via WorkstepDocumentHandler.
     */
    public void setWorkstepDocumentAsTemplate() {
        SIGNificantLog.d(DEBUG_TAG, "setWorkstepDocumentAsTemplate called");

        WorkstepDocumentHandler.setWorkstepDocumentAsTemplate();
    }

    /**
     * Hides the thumbnail list first so it does not stay over the help content, then detaches the
     * current document as a user action and hands over the import help PDF resource to show
     * instead.
     */
    public void openImportHelp() {
        SIGNificantLog.d(DEBUG_TAG, "openImportHelp called");

        // The thumbnail list view may not exist yet, for instance before any thumbnails were
        // shown, hence the null check.
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
            ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
        }

        boolean initiatedByUser = true;
        final int pdfDocumentResourceId = R.raw.import_help;
        WorkstepDocumentHandler.detachDocumentFromView(initiatedByUser, pdfDocumentResourceId);
    }

    /**
     * Returns the template list in map form as built by TemplateHandler; see getTemplateList for
     * the Bundle form.
     */
    public HashMap<String, String> getTemplateListAsHashMap() {
        SIGNificantLog.d(DEBUG_TAG, "getTemplateListAsHashMap called");

        return TemplateHandler.getTemplateListAsHashMap();
    }

    /**
     * The confirmation flag decides whether the user is asked before the workstep is removed from
     * the list and its file deleted; cancelBackgroundTask calls this with false.
     */
    public void removeWorkstepDocumentFromListAndFile(
            String workstepId,
            boolean showConfirmDeleteAlertDialog) {
        SIGNificantLog.d(DEBUG_TAG, "removeWorkstepDocumentFromListAndFile called" +
                ", workstepId: " + workstepId
                + ", showConfirmDeleteAlertDialog: " + showConfirmDeleteAlertDialog);

        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(workstepId, showConfirmDeleteAlertDialog);
    }

    /**
     * Passes the choice of whether to write changed form values to file and returns the handler's
     * result.
     */
    public boolean endFormFillingMode(boolean saveChangedValues2File) {
        SIGNificantLog.d(DEBUG_TAG, "endFormFillingMode called, saveValues: " + saveChangedValues2File);

        return FormFillingHandler.endFormFillingMode(saveChangedValues2File);
    }

    /**
     * Skips the current group of form fields and returns the handler's result.
     */
    public boolean skipFormsGroup() {
        SIGNificantLog.d(DEBUG_TAG, "skipFormsGroup called");

        return FormFillingHandler.skipFormsGroup();
    }

    /**
     * Returns the shared static map itself, so changes made to it by the caller affect headers
     * used elsewhere through AppMembers.
     */
    public HashMap<String, String> getRequestHeaderProperties() {
        SIGNificantLog.d(DEBUG_TAG, "getRequestHeaderProperties called");

        return AppMembers.sRequestHeaderProperties;
    }

    /**
     * Stores the given map by reference and marks whether the host supplied its own Authorization
     * header. The key test is an exact HashMap lookup, so {"Authorization": x} sets the flag true
     * while {"authorization": x} or a null map sets it false.
     */
    public void setRequestHeaderProperties(HashMap<String, String> sRequestHeaderProperties) {
        SIGNificantLog.d(DEBUG_TAG, "setRequestHeaderProperties called");

        AppMembers.sRequestHeaderProperties = sRequestHeaderProperties;

        if ((sRequestHeaderProperties != null) &&
                (sRequestHeaderProperties.containsKey("Authorization"))) {
            AppMembers.sAuthSetFromMe = true;
        } else {
            AppMembers.sAuthSetFromMe = false;
        }
    }

    /**
     * Static, so host code can query the version string with git hash without touching the shared
     * instance.
     */
    public static String getAppVersion() {
        SIGNificantLog.d(DEBUG_TAG, "getAppVersion called");

        return AppContext.getAppVersionWithGitHash();
    }

    /**
     * Static; returns the product creation value from GeneralUtils as a string.
     */
    public static String getAppBuildDate() {
        SIGNificantLog.d(DEBUG_TAG, "getAppBuildDate called");

        return GeneralUtils.getProductCreationDate();
    }

    /**
     * Removes worksteps the handler considers expired.
     */
    public void removeExpiredWorksteps() {
        SIGNificantLog.d(DEBUG_TAG, "removeExpiredWorksteps called");

        WorkstepDocumentHandler.removeExpiredWorksteps();
    }

    /**
     * Closes the document first and only then tells the drawer handler, as if its close option had
     * been clicked, so the drawer updates after the document is gone.
     */
    public void closeCurrentDocument() {
        SIGNificantLog.d(DEBUG_TAG, "closeCurrentDocument called");

        WorkstepDocumentHandler.closeCurrentDocument();

        NavigationDrawerHandler.sharedInstance().onOptionsItemCloseClicked();
    }

    /**
     * Passes a null workstep id, leaving the choice of workstep to the handler, and lets the
     * caller decide on the confirmation dialog.
     */
    public void finishWorkstep(boolean showConfirmDialog) {
        SIGNificantLog.d(DEBUG_TAG, "finishWorkstep called," +
                " showConfirmDialog: " + showConfirmDialog);

        final String idOfWorkstepToFinish = null;
        WorkstepDocumentHandler.finishWorkstep(idOfWorkstepToFinish, showConfirmDialog);
    }

    /**
     * Finishing a workstep named by id never asks for confirmation.
     */
    public void finishWorkstep(String workstepIdToFinish) {
        SIGNificantLog.d(DEBUG_TAG, "finishWorkstep called, workstepId: " + workstepIdToFinish);

        final boolean showConfirmDialog = false;
        WorkstepDocumentHandler.finishWorkstep(workstepIdToFinish, showConfirmDialog);
    }

    /**
     * Passes a null workstep id to the handler together with the caller's reason.
     */
    public void rejectWorkstep(String rejectReason) {
        SIGNificantLog.d(DEBUG_TAG, "rejectWorkstep called, rejectReason: " + rejectReason);

        final String idOfWorkstepToReject = null;
        WorkstepDocumentHandler.rejectWorkstep(idOfWorkstepToReject, rejectReason);
    }

    /**
     * Rejects the workstep with the given id, passing the reason unchanged.
     */
    public void rejectWorkstep(String workstepIdToReject, String rejectReason) {
        SIGNificantLog.d(DEBUG_TAG, "rejectWorkstep called, workstepId: " + workstepIdToReject +
                ", rejectReason: " + rejectReason);

        WorkstepDocumentHandler.rejectWorkstep(workstepIdToReject, rejectReason);
    }

    /**
     * Passes the file Uri string to the handler, whose chosen intent can be reported through
     * onOpenDocumentWith.
     */
    public void openDocumentWith(String fileUri) {
        SIGNificantLog.d(DEBUG_TAG, "openDocumentWith called, filename: " + fileUri);

        WorkstepDocumentHandler.openDocumentWith(fileUri);
    }

    /**
     * Passes the file Uri string to the handler, whose chosen intent can be reported through
     * onViewDocumentIn.
     */
    public void viewDocumentIn(String fileUri) {
        SIGNificantLog.d(DEBUG_TAG, "viewDocumentIn called, filename: " + fileUri);

        WorkstepDocumentHandler.viewDocumentIn(fileUri);
    }

    /**
     * Returns the id list built by WorkstepDocumentHandler.
     */
    public ArrayList<String> getWorkstepIds() {
        SIGNificantLog.d(DEBUG_TAG, "getWorkstepIds called");

        return WorkstepDocumentHandler.getWorkstepIds();
    }

    /**
     * Works only in the standalone app; elsewhere it returns false without any lookup. The result
     * reflects only whether the id was found, not whether loading to the screen succeeded.
     */
    public boolean openWorkstep(String workstepId) {
        SIGNificantLog.d(DEBUG_TAG, "openWorkstep called, workstepId: " + workstepId);

        boolean success = false;

        if (AppContext.isStandaloneApp()) {
            WorkstepDocument workstepDocument = WorkstepDocumentHandler.findWorkstepDocumentById(workstepId);
            if (workstepDocument != null) {
                // The load call below takes no document argument, so the found document is placed
                // in the shared current-document field first.
                WorkstepDocumentHandler.mWorkstepDocument = workstepDocument;

                final boolean warnIfMissingWorkstepFile = true;
                final boolean addDocumentToRecentDocumentList = true;
                WorkstepDocumentHandler.loadWorkstepDocumentToScreen(
                        warnIfMissingWorkstepFile,
                        false,
                        addDocumentToRecentDocumentList);
            }

            success = workstepDocument != null;
        }

        return success;
    }

    public void sendWorkstepLink() {
        SIGNificantLog.d(DEBUG_TAG, "sendWorkstepLink called");

        WorkstepDocumentHandler.sendWorkstepLink();
    }

    public void rotateDocument() {
        SIGNificantLog.d(DEBUG_TAG, "rotateDocument called");

        WorkstepDocumentHandler.rotateDocument();
    }

    public void openTextAnnotation() {
        SIGNificantLog.d(DEBUG_TAG, "openTextAnnotation called");

        TextAnnotateHandler.openTextAnnotation();
    }

    /**
     * Opens freehand annotation with marker mode off; openFreehandAnnotationMarkerMode is the same
     * call with marker mode on.
     */
    public void openFreehandAnnotation() {
        SIGNificantLog.d(DEBUG_TAG, "openFreehandAnnotation called");

        FreehandAnnotationHandler.sharedInstance().openFreehandAnnotation(false);
    }

    public void openFreehandAnnotationMarkerMode() {
        SIGNificantLog.d(DEBUG_TAG, "openFreehandAnnotationMarkerMode called");

        FreehandAnnotationHandler.sharedInstance().openFreehandAnnotation(true);
    }

    /**
     * Joins the map into key=value pairs separated by "&", in HashMap iteration order, so {a=1,
     * b=2} may give "a=1&b=2" or "b=2&a=1". An empty map stores null, a null map throws
     * NullPointerException, and a null value appears as the text null.
     */
    public void setCustomQueryParams(HashMap<String, String> queryParameterDictionary) {
        SIGNificantLog.d(DEBUG_TAG, "setCustomQueryParams called");

        String queryParameterString = null;
        for (String key : queryParameterDictionary.keySet()) {
            String value = queryParameterDictionary.get(key);
            // The first pair starts the string without a leading separator; every later pair is
            // appended after "&".
            if (queryParameterString == null) {
                queryParameterString = key + "=" + value;
            } else {
                queryParameterString += "&" + key + "=" + value;
            }
        }

        SIGNificantLog.d(DEBUG_TAG, "setCustomQueryParams called, sCustomQueryParams: " +
                queryParameterString);

        // Replaces any earlier value, so each call overrides the previous query parameters rather
        // than adding to them.
        AppMembers.sCustomQueryParams = queryParameterString;
    }

    public void showChangeLog() {
        SIGNificantLog.d(DEBUG_TAG, "showChangeLog called");

        ChangeLogHandler.showChangeLog();
    }

    /**
     * Prepares signature capture in SignHandler; the host may be consulted later through
     * onCaptureSignature.
     */
    public void prepareCaptureSignature() {
        SIGNificantLog.d(DEBUG_TAG, "prepareCaptureSignature called");

        SignHandler.prepareCaptureSignature();
    }

    /**
     * Prepares adding a picture annotation in PictureAnnotationHandler.
     */
    public void prepareAddPictureAnnotation() {
        SIGNificantLog.d(DEBUG_TAG, "prepareAddPictureAnnotation called");

        PictureAnnotationHandler.prepareAddPictureAnnotation();
    }

    /**
     * Builds a fresh Bundle that maps each workstep id to its parcelable sync state. Entries
     * without a document are skipped, a null state list yields an empty Bundle, and if two entries
     * share an id the later one overwrites the earlier.
     */
    public Bundle getSyncStateList() {
        SIGNificantLog.d(DEBUG_TAG, "getSyncStateList called");

        Bundle syncStateList = new Bundle();

        ArrayList<WorkstepSyncState> workstepSyncStates = SyncStateManager.sharedInstance().getWorkstepSyncStateListe();
        if (workstepSyncStates != null) {
            for (WorkstepSyncState workstepSyncState : workstepSyncStates) {
                WorkstepDocument workstepDocument = workstepSyncState.getWorkstepDocument();
                if (workstepDocument != null) {
                    syncStateList.putParcelable(workstepDocument.getWorkstepId(), workstepSyncState.getSyncState());
                }
            }
        }

        return syncStateList;
    }

    /**
     * Passes the file Uri string to the handler, whose send intent can be reported through
     * onSendDocument.
     */
    public void sendDocument(String fileUri) {
        SIGNificantLog.d(DEBUG_TAG, "sendDocument called, filename: " + fileUri);

        WorkstepDocumentHandler.sendDocument(fileUri);
    }

    /**
     * Closes all open editors first, passing EditMode.none and allowing a dialog, then opens a
     * chooser for the support web page. AppContext.mCurrentActivity must be set, since the chooser
     * is started from it.
     */
    public void sendFeedbackURLIntent() {
        SIGNificantLog.d(DEBUG_TAG, "sendFeedbackURLIntent called");

        final EditMode discardAllNewChanges = EditMode.none;
        final boolean showDialog = true;
        WorkstepDocumentHandler.closeAllEditors(discardAllNewChanges, showDialog);

        Intent supportwebPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                AppContext.mResources.getString(R.string.pref_default_support_url)));

        AppContext.mCurrentActivity.startActivity(Intent.createChooser(supportwebPageIntent,
                AppContext.mResources.getString(R.string.chooserDialogSendSupportTitle)));
    }

    /**
     * Starts an issue report through IssueReportHandler.
     */
    public void sendIssueReport() {
        SIGNificantLog.d(DEBUG_TAG, "sendIssueReport called");

        IssueReportHandler.sendIssueReport();
    }

    /**
     * Starts auto stepping through AutoSteppingHandler.
     */
    public void startAutoStepping() {
        SIGNificantLog.d(DEBUG_TAG, "startAutoStepping called");

        AutoSteppingHandler.startAutoStepping();
    }

    /**
     * The list is handed to the bulk-load handler as the attribute values used when requesting the
     * document list.
     */
    public void setGetDocumentListAttributeValues(ArrayList<String> customerId) {
        SIGNificantLog.d(DEBUG_TAG, "setGetDocumentListAttributeValues called");

        LoadBulkloadXMLHandler.setAttributeValues(customerId);
    }

    /**
     * Undo from the SDK runs without a confirmation dialog by default.
     */
    public boolean undoLastAction() {
        SIGNificantLog.d(DEBUG_TAG, "undoLastAction called");

        final boolean withConfirmationDialog = false;
        return undoLastAction(withConfirmationDialog);
    }

    public boolean undoLastAction(boolean withConfirmationDialog) {
        SIGNificantLog.d(DEBUG_TAG, "undoLastAction called, withConfirmationDialog: " + withConfirmationDialog);

        // Each level of the policy chain is checked for null; any missing level, or a permission
        // that is not granted, falls through to the warning and returns false.
        WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
        if ((workstepDocument != null) &&
                (workstepDocument.mWorkstepInfo != null) &&
                (workstepDocument.mWorkstepInfo.mPolicyInfo != null) &&
                (workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions != null) &&
                workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.UndoLastAction)) {

            // A confirmation request only takes effect while a DocumentImage screen exists;
            // otherwise the undo runs at once without asking. The return value true means the
            // dialog was requested or the undo was started, not that the undo finished. If
            // showing the dialog throws, false is returned.
            if (withConfirmationDialog && (AppContext.mCurrentDocumentImage != null)) {
                try {
                    // 63 is the id of the undo confirmation dialog
                    AppContext.mCurrentDocumentImage.showDialog(63);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            } else {
                // Without a dialog the undo is started directly through the handler.
                WorkstepDocumentHandler.undoWorkstep_v1();
            }
            return true;
        }

        SIGNificantLog.w("Calling undo from SDK is not working, as this is currently not allowed though.");
        return false;
    }

    /**
     * Reads advertisement screens from the given kiosk file and returns the handler's success
     * flag.
     */
    public boolean getAdvertisementScreensFromFile(File kioskFile) {
        SIGNificantLog.d(DEBUG_TAG, "getAdvertisementScreensFromFile called, kioskFile: " + kioskFile);

        return KioskAdvertisementHandler.getAdvertisementScreensFromFile(kioskFile);
    }

    /**
     * May throw ArgumentNullException from the handler; the activity variant of advertisement
     * mode, paired with endAdvertisementModeActivity.
     */
    public void startAdvertisementModeActivity() throws ArgumentNullException {
        SIGNificantLog.d(DEBUG_TAG, "startAdvertisementModeActivity called");

        KioskAdvertisementHandler.startAdvertisementModeActivity();
    }

    /**
     * Dialog variant of advertisement mode; it may also throw ArgumentNullException and is paired
     * with endAdvertisementModeDialog.
     */
    public void startAdvertisementModeDialog() throws ArgumentNullException {
        SIGNificantLog.d(DEBUG_TAG, "startAdvertisementModeDialog called");

        KioskAdvertisementHandler.startAdvertisementModeDialog();
    }

    public void endAdvertisementModeActivity() {
        SIGNificantLog.d(DEBUG_TAG, "endAdvertisementModeActivity called");

        KioskAdvertisementHandler.endAdvertisementModeActivity();
    }

    public void endAdvertisementModeDialog() {
        SIGNificantLog.d(DEBUG_TAG, "endAdvertisementModeDialog called");

        KioskAdvertisementHandler.endAdvertisementModeDialog();
    }

    /**
     * A null context throws RuntimeException at once. If PermissionsHandler reports the id cannot
     * yet be built, the checked PermissionNotGrantedException tells the caller to retry after the
     * user grants permissions.
     */
    public String getClientId(Context context) throws PermissionNotGrantedException {
        SIGNificantLog.d(DEBUG_TAG, "getClientId called");

        if (context == null) {
            throw new RuntimeException("Context has to be set in getClientId(Context context)");
        }

        if (PermissionsHandler.sharedInstance().isDeviceUuidFactorAlreadyCreatable(context)) {
            return DeviceUuidFactory.getEmailAndDeviceIdAsString(context);
        } else {
            throw new PermissionNotGrantedException("READ_PHONE_STATE and/or GET_ACCOUNTS are not already granted. Cannot get client ID. Please call getClientId after permissions have been accepted by the user.");
        }
    }

    /**
     * Data is stored only when resourceId is positive and a password is given; for example (0,
     * password) or (id, null) clears any earlier certificate. The log records the resource id but
     * never the password.
     */
    public void setSSLServerCertificate(int resourceId, String certificatePassword) {
        SIGNificantLog.d(DEBUG_TAG, "setSSLServerCertificate called, resourceId: " + resourceId);

        if ((resourceId > 0) && (certificatePassword != null)) {
            mSslServerCertificateData = new SSLServerCertificateData();
            mSslServerCertificateData.mCertificateResourceId = resourceId;
            mSslServerCertificateData.mCertificatePassword = certificatePassword;
        } else {
            mSslServerCertificateData = null;
        }
    }

    /**
     * Returns the stored object itself, or null when no valid certificate was set.
     */
    public SSLServerCertificateData getSSLServerCertificate() {
        SIGNificantLog.d(DEBUG_TAG, "getSSLServerCertificate called");

        return mSslServerCertificateData;
    }

    /**
     * The trust manager is held by SSLConnectionManager, not by this class, and is passed on
     * unchanged.
     */
    public void setCustomTrustManager(TrustManager customTrustManager2Use) {
        SIGNificantLog.d(DEBUG_TAG, "setCustomTrustManager called, resourceId: " + customTrustManager2Use);

        SSLConnectionManager.setCustomTrustManager(customTrustManager2Use);
    }

    /**
     * Builds a new WorkstepStatus for the id on every call; nothing is cached here.
     */
    public WorkstepStatus getCurrentWorkstepStateForWorkstep(String workstepId) throws IllegalArgumentException {
        SIGNificantLog.d(DEBUG_TAG, "getCurrentWorkstepStateForWorkstep called, workstepId: " + workstepId);

        return new WorkstepStatus(workstepId);
    }

    /**
     * Uses the mode's ordinal as the array index and accepts only 0 up to one less than the array
     * length (five slots). A null mode or an ordinal of 5 or more returns null.
     */
    public NavigationDrawerTopBarSetupListener getNavigationDrawerTopBarSetupListenerForMode(NavigationDrawerModes navDrawerMode) {
        SIGNificantLog.d(DEBUG_TAG, "getNavigationDrawerTopBarSetupListenerForMode called, navDrawerMode: " + navDrawerMode);

        if ((mNavigationDrawerTopBarSetupListeners != null) &&
                ((navDrawerMode != null) && (navDrawerMode.ordinal() >= 0) &&
                        (navDrawerMode.ordinal() < mNavigationDrawerTopBarSetupListeners.length))) {
            return mNavigationDrawerTopBarSetupListeners[navDrawerMode.ordinal()];
        } else {
            return null;
        }
    }

    /**
     * Stores the listener in the slot for the mode's ordinal and returns true. A null listener,
     * null mode or out-of-range ordinal returns false, so a slot cannot be cleared through this
     * method.
     */
    public boolean setNavigationDrawerTopBarSetupListenerForMode(NavigationDrawerModes navDrawerMode, NavigationDrawerTopBarSetupListener topBarSetupListener) {
        SIGNificantLog.d(DEBUG_TAG, "setNavigationDrawerTopBarSetupListenerForMode 2 called, navDrawerMode: " + navDrawerMode);

        if ((mNavigationDrawerTopBarSetupListeners != null) &&
                (topBarSetupListener != null) &&
                ((navDrawerMode != null) && (navDrawerMode.ordinal() >= 0) &&
                        (navDrawerMode.ordinal() < mNavigationDrawerTopBarSetupListeners.length))) {
            mNavigationDrawerTopBarSetupListeners[navDrawerMode.ordinal()] = topBarSetupListener;
            return true;
        }
        return false;
    }

    /**
     * Reaches the first tab fragment through the drawer, its tab view and pager adapter, returning
     * false if any link is null. Any exception, such as a failed cast, is caught, logged as a
     * warning and also returns false.
     */
    public boolean changeFolderExpandState(boolean expand, int folderIndex) {
        SIGNificantLog.d(DEBUG_TAG, "changeFolderExpandState called," +
                " expand: " + expand + ", folderIndex: " + folderIndex);

        try {
            if ((NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) &&
                    (NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView != null)) {

                NavigationDrawerTabPagerAdapter pageAdapter = (NavigationDrawerTabPagerAdapter) NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView.getAdapter();
                if (pageAdapter != null) {
                    WorkstepDocumentTabFragment fragment = (WorkstepDocumentTabFragment) pageAdapter.getItem(0);
                    if (fragment != null) {
                        // An active search is closed before the folder groups are changed.
                        if (fragment.isSearchInProgress()) {
                            fragment.onClose();
                        }
                        // Reads the combine-folder preference, falling back to the resource
                        // default when it was never saved.
                        boolean combineFolder = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_combine_folder), AppContext.mResources.getBoolean(R.bool.pref_default_combine_folder));
                        if (expand) {
                            // With combining off, every group is collapsed before the requested
                            // folder is expanded.
                            if (combineFolder == false) {
                                fragment.onCollapseAllGroups();
                            }
                            return fragment.onExpandGroup(folderIndex);
                        } else {
                            return fragment.onCollapseGroup(folderIndex);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            SIGNificantLog.w((expand ? "Expanding" : "Collapsing") + " " +
                    "folder at index " + folderIndex
                    + " failed!");
        }
        return false;
    }

    /**
     * Expanding all folders is allowed only when folders are combined; otherwise it returns false
     * without changing anything. Collapsing all is always tried. Exceptions are caught, logged and
     * reported as false.
     */
    public boolean changeAllFolderExpandStates(boolean expand) {
        SIGNificantLog.d(DEBUG_TAG, "changeAllFolderExpandStates called, expand: " + expand);

        try {
            if ((NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) &&
                    (NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView != null)) {
                NavigationDrawerTabPagerAdapter pageAdapter = (NavigationDrawerTabPagerAdapter) NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView.getAdapter();
                if (pageAdapter != null) {
                    WorkstepDocumentTabFragment fragment = (WorkstepDocumentTabFragment) pageAdapter.getItem(0);
                    if (fragment != null) {
                        if (fragment.isSearchInProgress()) {
                            fragment.onClose();
                        }
                        boolean combineFolders = AppContext.mPreferences.
                                getBoolean(AppContext.mResources.getString(R.string.pref_key_combine_folder),
                                        AppContext.mResources.getBoolean(R.bool.pref_default_combine_folder));
                        if (expand) {
                            if (combineFolders == false) {
                                return false;
                            } else {
                                return fragment.onExpandAllGroups();
                            }
                        } else {
                            return fragment.onCollapseAllGroups();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            SIGNificantLog.w((expand ? "Expanding" : "Collapsing") + " all folders failed!");
        }
        return false;
    }

    /**
     * Does nothing unless a DocumentImage screen exists, the id is non-empty, and the current
     * document reports available tasks. An unknown id is silently ignored; a found task is started
     * as if clicked, marked as triggered externally.
     */
    public void startTask(String taskId) {
        SIGNificantLog.d(DEBUG_TAG, "startTask called, taskId: " + taskId);

        if ((AppContext.mCurrentDocumentImage != null) &&
                !TextUtils.isEmpty(taskId) &&
                (WorkstepDocumentHandler.mWorkstepDocument != null) &&
                WorkstepDocumentHandler.mWorkstepDocument.hasTasksAvailable()) {
            Task task = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.
                    mPolicyInfo.mWorkstepTasks.getTaskById(taskId);
            if (task != null) {
                final boolean externalEventWasTriggered = true;
                AppContext.mCurrentDocumentImage.taskClicked(task, externalEventWasTriggered);
            }
        }
    }

    /**
     * Updates the static flag at once, so logging switches immediately, and stores the choice in
     * preferences. commit writes synchronously on the calling thread, so the value is saved when
     * this method returns.
     */
    public void setLogToFile(boolean logToFile) {
        SIGNificantLog.d(DEBUG_TAG, "setLogToFile called, bool: " + logToFile);

        SIGNificantLog.sSaveLogs2File = logToFile;
        SharedPreferences.Editor editor = AppContext.mPreferences.edit();
        editor.putBoolean(AppContext.mResources.getString(R.string.pref_key_log_to_file), logToFile);
        editor.commit();

        SIGNificantLog.d("Significant", DEBUG_TAG + ", setLogToFile called, end, bool: " + logToFile);
    }

    /**
     * Returns true if at least one matching task was cancelled; a null or other task type returns
     * false. For workstep id W1 the sync branch looks for tasks named "UploadTask_W1" and
     * "SyncTask_W1".
     */
    public boolean cancelBackgroundTask(TaskType taskType, String workstepId, boolean interrupt) {
        SIGNificantLog.d(DEBUG_TAG, "cancelBackgroundTask called, " +
                "taskType: " + taskType + ", workstepId: " + workstepId +
                ", interruptIfRunning: " + interrupt);
        boolean success = false;

        if (taskType == TaskType.synchronizeWorkstep) {
            String uploadTaskId = "UploadTask_" + workstepId;
            // The upload task is found by prefix, the sync task below by exact name.
            if (ThreadPool.sharedInstance().taskExistsWithPrefix(uploadTaskId)) {
                success = cancelSync(uploadTaskId, interrupt);
            }

            String syncTaskId = "SyncTask_" + workstepId;
            if (ThreadPool.sharedInstance().taskExists(syncTaskId)) {
                // The results are combined with OR, so cancelling either task is enough for true.
                success |= cancelSync(syncTaskId, interrupt);
            }
            SIGNificantLog.d("Significant", DEBUG_TAG + ", cancel sync task, successfull: " + success);
        } else if (taskType == TaskType.loadingWorkstep) {
            List<ConfigChangeAwareAsyncTask> taskList = ThreadPool.sharedInstance().getTasksWithWorkstepId(workstepId);
            if (taskList != null) {
                for (ConfigChangeAwareAsyncTask task : taskList) {
                    if (task.mTaskID != null) {
                        success |= cancelSync(task.mTaskID, interrupt);
                        // Each task is removed from the pool whether or not its cancel succeeded.
                        ThreadPool.sharedInstance().remove(task.mTaskID);
                    }
                }

                final boolean showConfirmDeleteAlertDialog = false;
                // Once a task list exists, even an empty one, the workstep is removed from the
                // list and its file deleted without asking the user.
                removeWorkstepDocumentFromListAndFile(workstepId, showConfirmDeleteAlertDialog);
                SIGNificantLog.d("Significant", DEBUG_TAG + ", cancel loading workstep, successfull: " + success);
            }
        }

        return success;
    }

    /**
     * Builds the document list from the stored link map only if it has not been built yet, then
     * shows the drawer with its toggle button enabled.
     */
    public void showNavigationDrawer() {
        SIGNificantLog.d(DEBUG_TAG, "showNavigationDrawer called");

        if (WorkstepDocumentHandler.mWorkstepDocumentList == null) {
            WorkstepDocumentHandler.mWorkstepDocumentList = WorkstepDocumentHandler.createWorkstepDocumentListFromLinkMap();
        }

        final boolean showDrawer = true;
        final boolean enableToggleButton = true;
        NavigationDrawerHandler.sharedInstance().updateNavigationDrawerAndToggleBehaviour(showDrawer, enableToggleButton);
    }

    /**
     * Hides the drawer while letting the caller decide whether its toggle button stays usable.
     */
    public void hideNavigationDrawer(boolean enableToggleButton) {
        final String functionName = "hideNavigationDrawer";
        SIGNificantLog.d(DEBUG_TAG, functionName + " called" +
                ", enableToggleButton: " + enableToggleButton);

        final boolean showDrawer = false;
        NavigationDrawerHandler.sharedInstance().updateNavigationDrawerAndToggleBehaviour(showDrawer, enableToggleButton);
    }

    /**
     * Looks the task up in ThreadPool by exact id; a missing task gives false. AsyncTask.cancel
     * returns false when the task already finished or was cancelled before.
     */
    private boolean cancelSync(String taskId, boolean interrupt) {
        final String functionName = "cancelSync";
        SIGNificantLog.d(DEBUG_TAG, functionName + " called" +
                ", taskId: " + taskId + ", interruptIfRunning: " + interrupt);

        boolean success = false;
        final AsyncTask asyncTask = ThreadPool.sharedInstance().get(taskId);

        if (asyncTask != null) {
            success = asyncTask.cancel(interrupt);
        }

        return success;
    }

    /**
     * Application events are forwarded to mApplicationEventListener; without one, boolean
     * callbacks report not handled and value callbacks return null.
     */
    @Override
    public boolean onSDKError(SDKError sdkError, Exception ex, String message) {
        boolean wasHandled = false;
        if (mApplicationEventListener != null) {
            wasHandled = mApplicationEventListener.onSDKError(sdkError, ex, message);
        }
        return wasHandled;
    }

    @Override
    public boolean onWebServiceResultError(WebServiceResult webServiceResult,
                                           WebServiceCall webServiceCall, Exception ex, String message) {
        boolean wasHandled = false;
        if (mApplicationEventListener != null) {
            wasHandled = mApplicationEventListener.onWebServiceResultError(webServiceResult,
                    webServiceCall, ex, message);
        }
        return wasHandled;
    }

    /**
     * Asks the host for the content identifier of a file to open; null means the host supplied
     * none.
     */
    @Override
    public String onStartOpenFileIntent() {
        String contentIdentifier = null;
        if (mApplicationEventListener != null) {
            contentIdentifier = mApplicationEventListener.onStartOpenFileIntent();
        }
        return contentIdentifier;
    }

    @Override
    public boolean onShowDialog(GenericSimpleDialog.DialogType dialogType) {
        boolean wasHandled = false;
        if (mApplicationEventListener != null) {
            wasHandled = mApplicationEventListener.onShowDialog(dialogType);
        }
        return wasHandled;
    }

    @Override
    public boolean onDeviceNotAllowedToSign() {
        boolean wasHandled = false;
        if (mApplicationEventListener != null) {
            wasHandled = mApplicationEventListener.onDeviceNotAllowedToSign();
        }
        return wasHandled;
    }

    /**
     * Asks the host for a client certificate alias from the key chain for SSL connections; null
     * lets the SDK go on without a preselected alias.
     */
    @Override
    public String onPreselectClientCertificateFromKeyChainForSSLConnections() {
        String clientCertificateAlias = null;
        if (mApplicationEventListener != null) {
            clientCertificateAlias = mApplicationEventListener.onPreselectClientCertificateFromKeyChainForSSLConnections();
        }
        return clientCertificateAlias;
    }

    /**
     * No return value, so without a listener the licensing success is simply dropped.
     */
    @Override
    public void onProductGotLicensed() {
        if (mApplicationEventListener != null) {
            mApplicationEventListener.onProductGotLicensed();
        }
    }

    @Override
    public boolean onProductFailedToBeLicensed(Exception ex) {
        boolean wasHandled = false;
        if (mApplicationEventListener != null) {
            wasHandled = mApplicationEventListener.onProductFailedToBeLicensed(ex);
        }
        return wasHandled;
    }

    /**
     * Each document event is forwarded to the registered document listener. Without a listener,
     * callbacks report false, return null, or return EvberelBoolean.Default.
     */
    @Override
    public boolean onDocumentInitiallyLoadedToScreen(String documentTitle) {
        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.onDocumentInitiallyLoadedToScreen(documentTitle);
        }
        return wasHandled;
    }

    /**
     * For a recently loaded document the initial-load event goes out first, then the general one,
     * so the listener receives two calls. Only the second call's result is returned.
     */
    @Override
    public boolean onDocumentLoadedToScreen(String documentTitle, boolean loadedRecently) {
        if (loadedRecently) {
            onDocumentInitiallyLoadedToScreen(documentTitle);
        }

        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.onDocumentLoadedToScreen(documentTitle, loadedRecently);
        }
        return wasHandled;
    }

    /**
     * The initiatedByUser flag is passed as received, letting the listener tell user finishes from
     * SDK-driven ones.
     */
    @Override
    public boolean onFinishDocument(String workstepId, boolean initiatedByUser) {
        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.onFinishDocument(workstepId, initiatedByUser);
        }
        return wasHandled;
    }

    @Override
    public boolean onRejectDocument(String workstepId, boolean initiatedByUser) {
        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.onRejectDocument(workstepId, initiatedByUser);
        }
        return wasHandled;
    }

    @Override
    public boolean onSendDocument(Intent sendIntent) {
        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.onSendDocument(sendIntent);
        }
        return wasHandled;
    }

    @Override
    public boolean onSaveDocument() {
        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.onSaveDocument();
        }
        return wasHandled;
    }

    @Override
    public boolean onCloseDocument() {
        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.onCloseDocument();
        }
        return wasHandled;
    }

    @Override
    public boolean onOpenDocumentWith(Intent openIntent) {
        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.onOpenDocumentWith(openIntent);
        }
        return wasHandled;
    }

    @Override
    public boolean onViewDocumentIn(Intent viewIntent) {
        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.onViewDocumentIn(viewIntent);
        }
        return wasHandled;
    }

    @Override
    public boolean onSyncCanceled(String workstepId) {
        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.onSyncCanceled(workstepId);
        }
        return wasHandled;
    }

    /**
     * The error message is passed unchanged alongside the workstep id whose sync completed.
     */
    @Override
    public boolean onWorkstepDocumentSynced(String workstepId, String errorMessage) {
        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.onWorkstepDocumentSynced(workstepId, errorMessage);
        }
        return wasHandled;
    }

    @Override
    public boolean onWorkstepDocumentCreated(String workstepId) {
        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.onWorkstepDocumentCreated(workstepId);
        }
        return wasHandled;
    }

    @Override
    public boolean onWorkstepDocumentCompletelyDownloaded(String workstepId) {
        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.onWorkstepDocumentCompletelyDownloaded(workstepId);
        }
        return wasHandled;
    }

    @Override
    public boolean onWorkstepDocumentSaved2Disk(String documentTitle, File storagePath) {
        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.
                    onWorkstepDocumentSaved2Disk(documentTitle, storagePath);
        }
        return wasHandled;
    }

    @Override
    public boolean onTemplateCompletelyDownloaded(String templateName, String path) {
        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.onTemplateCompletelyDownloaded(templateName, path);
        }
        return wasHandled;
    }

    /**
     * Unlike the other document callbacks this one returns a three-state EvberelBoolean, with
     * Default meaning the listener expressed no choice.
     */
    @Override
    public EvberelBoolean onCaptureSignature(String workstepId, String signersFirstName) {
        EvberelBoolean captureSignatureNow = EvberelBoolean.Default;
        if (mDocumentEventListener != null) {
            captureSignatureNow = mDocumentEventListener.onCaptureSignature(workstepId, signersFirstName);
        }
        return captureSignatureNow;
    }

    @Override
    public boolean onCaptureSignatureResult(String workstepId, String signersFirstName, int signResult) {
        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.onCaptureSignatureResult(workstepId, signersFirstName, signResult);
        }
        return wasHandled;
    }

    @Override
    public boolean onSyncStateChange(Bundle syncState) {
        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.onSyncStateChange(syncState);
        }
        return wasHandled;
    }

    @Override
    public boolean onWorkstepUndone(String workstepId, boolean documentFinished) {
        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.onWorkstepUndone(workstepId, documentFinished);
        }
        return wasHandled;
    }

    @Override
    public boolean onFreehandAnnotationResult(String workstepId, boolean markerMode, boolean successfullySaved) {
        boolean wasHandled = false;
        if (mDocumentEventListener != null) {
            wasHandled = mDocumentEventListener.onFreehandAnnotationResult(workstepId, markerMode, successfullySaved);
        }
        return wasHandled;
    }

    /**
     * Returns extra device information supplied by the listener, or null when none is registered.
     */
    @Override
    public String getAdditionalDeviceInformation() {
        String additionalDeviceInformation = null;
        if (mDocumentEventListener != null) {
            additionalDeviceInformation = mDocumentEventListener.getAdditionalDeviceInformation();
        }
        return additionalDeviceInformation;
    }

    /**
     * A null task is not forwarded; otherwise the listener receives the result of getDeepCopy
     * rather than the task object the SDK holds.
     */
    @Override
    public void onWillStartTask(Task task) {
        if (mDocumentEventListener != null && task != null) {
            mDocumentEventListener.onWillStartTask(task.getDeepCopy());
        }
    }

    /**
     * Same forwarding rule as onWillStartTask: no call for a null task, and the listener receives
     * the result of getDeepCopy.
     */
    @Override
    public void didFinishTask(Task task) {
        if (mDocumentEventListener != null && task != null) {
            mDocumentEventListener.didFinishTask(task.getDeepCopy());
        }
    }

    /**
     * Void callback; without a listener the accepted agreement is not reported anywhere.
     */
    @Override
    public void workstepAgreementAccepted(String workstepId) {
        if (mDocumentEventListener != null) {
            mDocumentEventListener.workstepAgreementAccepted(workstepId);
        }
    }

    /**
     * Void callback; without a listener the declined agreement is not reported anywhere.
     */
    @Override
    public void workstepAgreementDeclined(String workstepId) {
        if (mDocumentEventListener != null) {
            mDocumentEventListener.workstepAgreementDeclined(workstepId);
        }
    }

    /**
     * Selects the branch in cancelBackgroundTask: synchronizeWorkstep cancels upload and sync
     * tasks, loadingWorkstep cancels loading tasks and then removes the workstep.
     */
    public enum TaskType {
        synchronizeWorkstep,
        loadingWorkstep
    }
}
