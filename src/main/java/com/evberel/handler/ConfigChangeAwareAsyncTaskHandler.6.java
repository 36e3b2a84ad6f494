package com.evberel.handler;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import com.evberel.enums.BaseResult;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.FinishType;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.SyncState;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Compress;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.XmlHandling;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.remotesignature.RemoteSignatureHandler;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.GetLicenseDetailsForUserResult;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.thread.AsyncMethods;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.workstepcontroller.Signature;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import exceptions.WebServiceWrongResultException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Receives the results of the configuration-change-aware async web-service tasks and turns them
 * into sync state, dialogs, SDK events and follow-up calls.
 */
public class ConfigChangeAwareAsyncTaskHandler implements ConfigChangeAwareAsyncTaskListener {

    @Override
    public void handleAsyncTaskResult(WebServiceResult result, WorkstepDocument workstepDocument) {
        try {
            boolean errorDuringSync = false;
            // License results are handled only while a task is present. Without one, even a
            // license result goes through the general handling below.
            if (DocumentImage.mAsyncWebServiceTask != null) {
                if (result == WebServiceResult.LicenseConfigurationProcessed) {
                    // write activation email to local sandbox storage to make sure it can be used when needed
                    SharedPreferences.Editor editor = LicenseHandler.getLicensePreference().edit();
                    // The activation email is stored under the server as key, before the active
                    // state is checked.
                    editor.putString(DocumentImage.mAsyncWebServiceTask.mWebService.getServer(),
                            DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationEmail());
                    editor.apply();

                    // This is a plain substring test on the XML, so any other spelling of the
                    // element does not match.
                    if (DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationXMLString().contains("<ActiveState>0</ActiveState>")) {
                        // Both values are read before the task is removed, because removal
                        // reassigns the field.
                        final String serverUrl = DocumentImage.mAsyncWebServiceTask.mWebService.getURLpre();
                        final String activationEmail = DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationEmail();

                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                        // An inactive license is followed by a license-details request for the
                        // same email.
                        LicenseHandler.getLicenseDetailsForUser_v1(serverUrl, activationEmail);
                    } else {
                        SIGNificantToast.makeText(AppContext.mContext,
                                AppContext.mResources.getString(R.string.device_activated),
                                Toast.LENGTH_LONG).show();

                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                        SdkManager.sharedInstance().onProductGotLicensed();
                    }

                    // Returns without updating the global sync state.
                    return;
                } else if (result == WebServiceResult.GetLicenseDetailsForUserProcessed) {
                    // check if already activated on this device or not (if activated on same or other device)
                    boolean alreadyActivated = false;

                    // When the license-details call did not return ok, none of the returns in this
                    // block are reached. The result then falls through to the general handling
                    // below, which ends in the default branch of the switch.
                    WorkstepControllerResult wsCtrlResult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                    if (wsCtrlResult.mBaseResult == BaseResult.ok) {
                        GetLicenseDetailsForUserResult licenseDetails = new GetLicenseDetailsForUserResult(wsCtrlResult.mOkInfo);

                        final String clientIdentifier = DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext);
                        // An empty identifier list skips the dialog and marks the license active
                        // for this device instead.
                        if (licenseDetails.getClientIdentifiers().length > 0) {
                            final Bundle dialogParams = new Bundle();
                            dialogParams.putParcelable("licenseResult",
                                    licenseDetails);
                            dialogParams.putString("ActivationEmail",
                                    DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationXMLString());
                            dialogParams.putString("urlPre",
                                    DocumentImage.mAsyncWebServiceTask.mWebService.getURLpre());
                            // check if already activated on this device or not (if activated on other device?)
                            for (int i = 0; i < licenseDetails.getClientIdentifiers().length; i++) {
                                // The comparison ignores case and stops at the first match.
                                if (licenseDetails.getClientIdentifiers()[i].equalsIgnoreCase(clientIdentifier)) {
                                    alreadyActivated = true;
                                    break;
                                }
                            }

                            // already activated on this device or on another?
                            if (alreadyActivated) {
                                SharedPreferences.Editor editor = LicenseHandler.getLicensePreference().edit();
                                // This overwrites, under the same server key, the value written
                                // for LicenseConfigurationProcessed, this time with the
                                // configuration XML string.
                                editor.putString(DocumentImage.mAsyncWebServiceTask.mWebService.getServer(),
                                        DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationXMLString());
                                editor.apply();

                                SIGNificantToast.makeText(AppContext.mContext,
                                        AppContext.mResources.getString(R.string.device_already_activated),
                                        Toast.LENGTH_LONG).show();

                                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                                SdkManager.sharedInstance().onProductGotLicensed();
                            } else {
                                // The dialog is shown and the task removed only when the SDK
                                // listener does not take over. When the listener returns true, the
                                // task stays in mAsyncWebServiceTask.
                                if (!SdkManager.sharedInstance().onProductFailedToBeLicensed(null)) {
                                    AppContext.mCurrentActivity.showDialog(75, dialogParams);
                                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                }
                            }

                            return;
                        } else {
                            final String serverUrl = DocumentImage.mAsyncWebServiceTask.mWebService.getURLpre();
                            final String productName = TransactionInformation.mNameProductName;
                            final String productVersion = SdkManager.getAppVersion();
                            final String productBuildTimeStamp = SdkManager.getAppBuildDate();
                            final String activationEmail = DocumentImage.mAsyncWebServiceTask.getLicenseConfigurationXMLString();

                            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                            // Every value is captured before the task is removed. The trailing
                            // true is passed as the active state to set.
                            LicenseHandler.updateLicenseActiveState_v1(serverUrl, activationEmail, clientIdentifier, productName, productVersion, productBuildTimeStamp,
                                    true);

                            return;
                        }
                    }
                }
            }

            // also check if bioverification was used so the user can be informed about it if needed...
            boolean bioVerificationWasUsed = false;
            boolean isUsingEF4 = false;
            SIGNificantLog.d("WorkstepControllerResult: ergebnis: init bioVerificationWasUsed 1: " + bioVerificationWasUsed);
            // Only the first request-data entry is inspected for the bio-verification and EF4
            // flags.
            if ((result != AppMembers.sOfflineResult) && (DocumentImage.mAsyncWebServiceTask != null) && (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) &&
                    (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.size() > 0)) {
                bioVerificationWasUsed = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mUseBioVerification;

                Signature signatureConfig = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mSignatureConfig;
                // EF4 counts as used only when both the OTP and the device-password values are
                // present.
                if (signatureConfig != null
                        && signatureConfig.mAdditionalInformationConfigValues != null
                        && signatureConfig.mAdditionalInformationConfigValues.mNamirialOtp != null
                        && signatureConfig.mAdditionalInformationConfigValues.mNamirialDevicePassword != null) {
                    isUsingEF4 = true;
                }
            }

            // Every result other than a signing result, including the null result and successful
            // ones, notifies capture-signature with code 3 when bio verification was requested.
            if (result != WebServiceResult.SignedWorkstepDocument_v1) {
                if (bioVerificationWasUsed) {
                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, some other error while trying the bioverification!", null);
                    DocumentImage.sendBroadcast2CaptureSignature(3, -1);
                }
            }

            // Workstep Dokument erstellen (is needed for further usage)
            WorkstepDocument newWorstepDocument = workstepDocument;
            // When the task carries a workstep id, the document passed in is replaced by the one
            // found by that server id. The parameter is used only when there is no task or no id.
            if ((DocumentImage.mAsyncWebServiceTask != null) && (DocumentImage.mAsyncWebServiceTask.mWorkstepId != null)) {
                newWorstepDocument = WorkstepDocumentHandler.findWorkstepDocumentByIdOnServer(DocumentImage.mAsyncWebServiceTask.mWorkstepId);
            }

            // Values are copied before removal. The finish action for the sync error runs before
            // the post-sync handler is cleared, and the listener receives the null result.
            if (result == null) {
                WebServiceCall tmpWebservice2Call = null;
                Exception tmpException = null;
                String tmpWorkstepId = null;

                if (DocumentImage.mAsyncWebServiceTask != null) {
                    tmpException = DocumentImage.mAsyncWebServiceTask.mException;
                    tmpWebservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;
                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(tmpWebservice2Call, null, newWorstepDocument);
                    tmpWorkstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                }
                Action2CallAfterSyncHandler.clear();
                SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, result from AsyncTask is null!");
                AppContext.mCurrentActivity.removeDialog(55);
                DialogHandler.getInstance().mProgressDialog = null;
                // Throughout this method, a listener that returns true suppresses the built-in
                // dialog.
                if (!SdkManager.sharedInstance().onWebServiceResultError(result, tmpWebservice2Call, tmpException, tmpWorkstepId)) {
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
                }
                WorkstepDocumentHandler.setupWorkstepMode();
                return;
            }

            switch (result) {
                case Ping:
                case Success_ServerConnectionFailed:
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    // The sync state is set before removal, because the workstep id is read from
                    // the task.
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();

                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, newWorstepDocument);
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    // This condition is evaluated after the task field has been reassigned. A null
                    // field short-circuits it, so the listener is not consulted and the generic
                    // dialog is shown.
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC);
                    }
                    errorDuringSync = true;
                    break;
                case Success_OutOfMainMemoryError:
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();

                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, newWorstepDocument);
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MAINMEMORY);
                    }
                    errorDuringSync = true;
                    break;
                case WebserviceError:
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();

                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, newWorstepDocument);
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_GENERIC_ERROR);
                    }
                    errorDuringSync = true;
                    break;
                case WebService_Wrong_Result_Error: {
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(
                            DocumentImage.mAsyncWebServiceTask.mWorkstepId, SyncState.error);
                    DocumentImage.updateGlobalSyncState();

                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

                    Action2CallAfterSyncHandler.callFinishActionOnSyncError(DocumentImage.mAsyncWebServiceTask.mWebservice2Call, null, newWorstepDocument);
                    // The controller result is read before removal so the error id can still be
                    // mapped.
                    WorkstepControllerResult wsCtrlResult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                    int localizedStringId = -1;
                    int ErrorIdEscalation = -1;
                    if ((wsCtrlResult != null) && (wsCtrlResult.mBaseResult == BaseResult.failed) && (wsCtrlResult.mErrorInfo != null) && (wsCtrlResult.mErrorInfo.mErrorID != null)) {
                        // map the server error id to a localized string resource
                        try {
                            // Field names cannot contain '-', so an id such as A-B is looked up as
                            // A_B.
                            String errorId = wsCtrlResult.mErrorInfo.mErrorID.replace("-", "_");
                            // Resources are looked up by field name on R.string. getInt ignores
                            // its argument for a static field. A missing name throws
                            // NoSuchFieldException and leaves the id at -1.
                            localizedStringId = R.string.class.getDeclaredField(errorId).getInt(errorId);
                            // If the lookup above fails, this line is skipped as well, so both ids
                            // stay -1. The check at the escalation test then cannot match.
                            ErrorIdEscalation = R.string.class.getDeclaredField("ERROR_12461").getInt("ERROR_12461");
                        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException | SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                    Action2CallAfterSyncHandler.clear();
                    // This reads the task field after it was reassigned at the removal above.
                    if (!SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        if (localizedStringId != -1) {
                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WebService_Wrong_Result_Error, showDialog(StaticIdentifier.DIALOG_ACTUAL_ERROR)", null);
                            Bundle dialogBundle = new Bundle();
                            dialogBundle.putString("DialogParameter_LocalizedErrorMessage",
                                    AppContext.mResources.getString(localizedStringId));
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ACTUAL_SERVER_ERROR, dialogBundle);
                        } else {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
                        }
                    }

                    // A match removes the document from the list and file and returns at once. The
                    // final updateInvalidWorkstepDocuments and updateGlobalSyncState calls are
                    // skipped.
                    if ((localizedStringId != -1) && (localizedStringId == ErrorIdEscalation)) {
                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(newWorstepDocument);
                        return;
                    }

                    DocumentImage.updateGlobalSyncState();
                    errorDuringSync = true;
                    break;
                }
                // A missing network marks the workstep unsynced rather than error. Dialog 52
                // receives the document so the action can be retried.
                case NetworkNotAvailable: {
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();

                    Bundle dialogBundle = new Bundle();
                    dialogBundle.putParcelable("processingWorkstepDocument", newWorstepDocument);
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;
                        AppContext.mCurrentActivity.showDialog(52, dialogBundle);
                    }

                    // newWorstepDocument must be non-null here.
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(newWorstepDocument.getWorkstepIdOnServer(), SyncState.unsynced);
                    DocumentImage.updateGlobalSyncState();
                    errorDuringSync = true;
                    break;
                }
                // This branch keeps Action2CallAfterSyncHandler as it is so the pending post-sync
                // action survives the retry. The listener's answer is ignored here, and dialog 68
                // is always shown.
                case AuthenticationRequired: {
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;
                    if (DocumentImage.mAsyncWebServiceTask != null) {
                        // keep a copy of the task so it can be executed again after the dialog
                        ConfigChangeAwareAsyncTaskGeneral clonedTask = DocumentImage.mAsyncWebServiceTask.clone();
                        SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                                DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId);
                        // The finished task is removed first and the clone is stored afterwards.
                        // Swapping these two lines would leave the field holding whatever
                        // removeAsyncWebServiceTask returns, and the clone would be lost.
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                        DocumentImage.mAsyncWebServiceTask = clonedTask;
                        AppContext.mCurrentActivity.showDialog(68);
                        if (WorkstepDocumentHandler.mWorkstepDocument == null) {
                            AppContext.getDocumentImage().refreshDocumentTitle();
                        }
                    }
                    errorDuringSync = true;
                    break;
                }
                case DocumentContent_v3_Error:
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    Action2CallAfterSyncHandler.clear();
                    if (DocumentImage.mAsyncWebServiceTask == null || !SdkManager.sharedInstance().onWebServiceResultError(result, DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                            DocumentImage.mAsyncWebServiceTask.mException, DocumentImage.mAsyncWebServiceTask.mWorkstepId)) {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                    }
                    errorDuringSync = true;
                    break;
                case FinishedWorkstep_v1:
                case RejectedWorkstep_v1:
                case AttachmentToWorkstepDocument_v1Added:
                case DocumentToWorkstepDocument_v1Appended:
                case SignedWorkstepDocument_v1:
                case FilledFormsGroup_v1:
                case ConfirmReadingResult_v1:
                case AddPictureAnnotation_v1_Result:
                case RotateWorkstepDocumentPages_v1_Result:
                case UndoneLastAction_v1:
                case FreeHandAnnotations_v1Added:
                case OfflineWorkstepsSynced:
                case WorkstepInformation_v1: {
                    if ((result != AppMembers.sOfflineResult) && !newWorstepDocument.isOffline()) {
                        if ((DocumentImage.mAsyncWebServiceTask != null) && (DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult != null)) {
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;

                            // The SDK is told there is no workstep list, and the method returns
                            // before any sync state is touched.
                            if (WorkstepDocumentHandler.mWorkstepDocumentList == null && DocumentImage.mAsyncWebServiceTask.mWorkstepDocument == null) {
                                SdkManager.sharedInstance().onSDKError(ApplicationEventListener.SDKError.WorkstepListIsNull, null, null);
                                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                Action2CallAfterSyncHandler.clear();

                                SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, online result, mWorkstepDocumentList is null!");
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC_UNKNOWN);
                                WorkstepDocumentHandler.setupWorkstepMode();
                                return;
                            }

                            // Need to know if any text annotations are part of the finish in case that the finish was successful and postSync is needed
                            // for retrieving the text annotation info this workstepdocument's images needs to be downloaded for their server docIds
                            final boolean textAnnotation2Execute = (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList != null) &&
                                    (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.size() > 0) &&
                                    (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mTextAnnotations != null) &&
                                    (DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.get(0).mTextAnnotations.size() > 0);

                            WorkstepControllerResult workstepControllerResult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                            WebServiceCall webservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;

                            final String transactionInfoString = DocumentImage.mAsyncWebServiceTask.getTransactionInformationXMLString();
                            String currentTransactionId;
                            try {
                                // If parsing fails, currentTransactionId stays null, and the
                                // failed branch below then counts the error as occurring at
                                // finish.
                                currentTransactionId = TransactionInformation.FromXMLString(transactionInfoString).mTransactionId;
                            } catch (Exception e) {
                                SIGNificantLog.w("Retrieving transactionId for webservice with failed result did not succeed...");
                                currentTransactionId = null;
                            }

                            ArrayList<WorkstepModification> successfullModifications = new ArrayList<>();
                            // Server modifications are fetched only for a failed result. The fetch
                            // has to happen before the task is removed because it uses the task's
                            // web service.
                            if ((workstepControllerResult != null) && (workstepControllerResult.mBaseResult == BaseResult.failed)) {
                                successfullModifications = AsyncMethods.retrieveServerModifications(DocumentImage.mAsyncWebServiceTask.mWebService,
                                        newWorstepDocument.getWorkstepIdOnServer(), transactionInfoString);
                            }

                            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                            if (workstepControllerResult == null) {
                                SIGNificantLog.d("WorkstepControllerResult ist ein dummy result!");
                            } else if (workstepControllerResult.mBaseResult != BaseResult.ok) {
                                // boolean to indicate if WSC returned an error response starting with the Finish
                                boolean WSCReturnedErrorAtFinish = (currentTransactionId == null);
                                // if the workstep which had a reported BaseResult.failed is actually in the successfull Modifications => no error should be shown
                                boolean showErrorMessage = true;
                                if (successfullModifications != null) {
                                    for (int i = 0; i < successfullModifications.size(); i++) {
                                        if (successfullModifications.get(i).getTransactionId().equals(currentTransactionId)) {
                                            // This is a workstep which returned a failed result BUT actually got executed successfully
                                            // Don't show an error message
                                            showErrorMessage = false;
                                            // A failed response whose transaction the server
                                            // already applied is treated like an error at finish.
                                            // The workstep information is fetched again so the
                                            // local copy matches the server.
                                            WSCReturnedErrorAtFinish = true; // re-get the WSInfo as if the WSC returned an error response starting with the Finish
                                            SIGNificantLog.d("Significant", "ConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult, BaseResult.failed received, but transaction with id '"
                                                    + currentTransactionId + "' previously got executed on the server successfully! " +
                                                    "Therefore no error message will be shown and the WSInfo should get updated as well as the page images...");
                                            SIGNificantLog.w("Significant", "=> Ignored WSC error:\n" + workstepControllerResult.mErrorInfo.getErrorID()
                                                    + " - " + workstepControllerResult.mErrorInfo.getErrorMessage());
                                            break;
                                        }
                                    }
                                }

                                // The remote signing call is reported as failed, and as succeeded
                                // in the ok branch below.
                                if (isUsingEF4) {
                                    RemoteSignatureHandler.sharedInstance().handleSigningCall(false);
                                }

                                SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(newWorstepDocument.getWorkstepId(), SyncState.error);
                                NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

                                boolean signingWithBioverification = ((result == WebServiceResult.SignedWorkstepDocument_v1) && bioVerificationWasUsed);
                                SIGNificantLog.i("Significant", "WorkstepControllerResult ergebnis f\u00fcr workstep mit id: " + newWorstepDocument.getWorkstepId() + ": " + workstepControllerResult.mBaseResult);

                                // The bio-verification handling applies only to a signing result
                                // for the document currently on screen.
                                if ((newWorstepDocument == WorkstepDocumentHandler.mWorkstepDocument) && (signingWithBioverification)) {
                                    newWorstepDocument.mWorkstepErrorInfo = workstepControllerResult.mErrorInfo;

                                    int localizedErrorStringId = -1;
                                    int bioverificationFailedErrorStringId = -1;
                                    int bioverificationUserSuspendedErrorStringId = -1;
                                    int bioverificationDecryptionFailedErrorStringId = -1;
                                    int bioverificationFailureErrorStringId = -1;
                                    // The lookups run in order, and the first missing field skips
                                    // the rest. If the server error id has no resource, all five
                                    // ids stay -1 and the unlocalized branch below is taken. Every
                                    // comparison therefore also checks for -1.
                                    try {
                                        String errorId = newWorstepDocument.mWorkstepErrorInfo.mErrorID.replace("-", "_");
                                        localizedErrorStringId = R.string.class.getDeclaredField(errorId).getInt(errorId);
                                        bioverificationFailedErrorStringId = R.string.class.getDeclaredField("ERROR_12864").getInt("ERROR_12864");
                                        bioverificationUserSuspendedErrorStringId = R.string.class.getDeclaredField("ERROR_13407").getInt("ERROR_13407");
                                        bioverificationDecryptionFailedErrorStringId = R.string.class.getDeclaredField("ERROR_13409").getInt("ERROR_13409");
                                        bioverificationFailureErrorStringId = R.string.class.getDeclaredField("ERROR_12461").getInt("ERROR_12461");
                                    } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException | SecurityException e) {
                                        e.printStackTrace();
                                    }

                                    SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, ErrorId: " + newWorstepDocument.mWorkstepErrorInfo.mErrorID
                                            + ", ErrorMessage: "
                                            + newWorstepDocument.mWorkstepErrorInfo.mErrorMessage);

                                    // The three recognised bio-verification errors notify
                                    // capture-signature with their own error number and the
                                    // resolved string. They clear the refetch flag so workstep
                                    // information is not requested again.
                                    if ((localizedErrorStringId != -1) && (localizedErrorStringId == bioverificationFailedErrorStringId)) {
                                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, bioverification failed!", null);
                                        DocumentImage.sendBroadcast2CaptureSignature(12864, localizedErrorStringId);
                                        WSCReturnedErrorAtFinish = false;
                                    } else if ((localizedErrorStringId != -1) && (localizedErrorStringId == bioverificationDecryptionFailedErrorStringId)) {
                                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, bioverification decryption failed!", null);
                                        DocumentImage.sendBroadcast2CaptureSignature(13409, localizedErrorStringId);
                                        WSCReturnedErrorAtFinish = false;
                                    } else if ((localizedErrorStringId != -1) && (localizedErrorStringId == bioverificationUserSuspendedErrorStringId)) {
                                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, bioverification User Suspended error!", null);
                                        DocumentImage.sendBroadcast2CaptureSignature(13407, localizedErrorStringId);
                                        WSCReturnedErrorAtFinish = false;
                                    } else {
                                        // Any other error while signing with bio verification
                                        // notifies capture-signature with code 3 and no string.
                                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, some other sync error while trying the bioverification!", null);
                                        //notify the capturesignature in case of Exception during the bioloading
                                        DocumentImage.sendBroadcast2CaptureSignature(3, -1);

                                        Action2CallAfterSyncHandler.clear();

                                        if (localizedErrorStringId != -1) {
                                            newWorstepDocument.mLocalizedErrorMessage = AppContext.mResources.getString(localizedErrorStringId);
                                            WebServiceWrongResultException wsException = new WebServiceWrongResultException(newWorstepDocument.mLocalizedErrorMessage);
                                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_ACTUAL_ERROR), bei workstepdocument mit id: " + newWorstepDocument.getWorkstepId(), null);
                                            SIGNificantLog.d("Original error message: ", workstepControllerResult.mErrorInfo.mErrorMessage);

                                            // When showErrorMessage is false, the &&
                                            // short-circuits, so neither the listener nor the
                                            // dialog is reached.
                                            if (showErrorMessage && !SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.BioVerification_Error, webservice2Call, wsException,
                                                    newWorstepDocument.getWorkstepId())) {
                                                Bundle dialogBundle = new Bundle();
                                                dialogBundle.putString("DialogParameter_LocalizedErrorMessage",
                                                        newWorstepDocument.mLocalizedErrorMessage);
                                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ACTUAL_SERVER_ERROR, dialogBundle);
                                            }

                                            // This is the same resource name that triggers removal
                                            // in WebService_Wrong_Result_Error. The document is
                                            // dropped and the method returns before it is saved
                                            // again below.
                                            if (localizedErrorStringId == bioverificationFailureErrorStringId) {
                                                WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(newWorstepDocument);
                                                return;
                                            }
                                        } else {
                                            // The message stays empty when the document carries no
                                            // error info.
                                            String localizedWorkstepInfoErrorMessage = "";
                                            SIGNificantLog.e("Significant", "DocumentImage, handleAsyncTaskResult, WorkStepInformation, showDialog(StaticIdentifier.DIALOG_GETWORKSTEPINFOV1_ERROR)", null);

                                            if (newWorstepDocument.mWorkstepErrorInfo != null) {
                                                localizedWorkstepInfoErrorMessage = AppContext.mResources.getString(R.string.error_getworkstepinfo_v1) + ":\n" +
                                                        AppContext.mResources.getString(R.string.error_code) + ": " + workstepControllerResult.mErrorInfo.mErrorID + "\n" +
                                                        workstepControllerResult.mErrorInfo.mErrorMessage;
                                            }
                                            WebServiceWrongResultException wsException =
                                                    new WebServiceWrongResultException(localizedWorkstepInfoErrorMessage);

                                            if (showErrorMessage && !SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.BioVerification_Error, webservice2Call, wsException,
                                                    newWorstepDocument.getWorkstepId())) {
                                                Bundle dialogBundle = new Bundle();
                                                dialogBundle.putString("DialogParameter_WorkstepInfoErrorMessage",
                                                        localizedWorkstepInfoErrorMessage);
                                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR, dialogBundle);
                                            }
                                        }
                                    }
                                } else if (showErrorMessage) {
                                    // A true result from parseErrorInfo drops the document and
                                    // returns before it is saved.
                                    if (ErrorHandler.parseErrorInfo(newWorstepDocument, workstepControllerResult.mErrorInfo, true, webservice2Call, null)) {
                                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(newWorstepDocument);
                                        return;
                                    }
                                }

                                // Old offline files are removed before the document is saved, and
                                // the saved state is then shown.
                                newWorstepDocument.removeOldOfflineFiles();
                                WorkstepDocumentHandler.saveWorkstepDocument2File(newWorstepDocument, false);
                                DocumentImage.updateGlobalSyncState();
                                Action2CallAfterSyncHandler.clear();
                                WorkstepDocumentHandler.setupWorkstepMode();
                                // The refetch runs after the document is saved, so the fresh
                                // workstep information is applied to the stored copy.
                                if (WSCReturnedErrorAtFinish) {
                                    // get WorkstepStatusFlag => Content could change
                                    WorkstepDocumentHandler.getWorkstepInformation_v1(newWorstepDocument);
                                }
                                WorkstepDocumentHandler.updateInvalidWorkstepDocuments();
                                return;
                            } else //if WorkstepControllerResult is Ok
                            {
                                if (isUsingEF4) {
                                    RemoteSignatureHandler.sharedInstance().handleSigningCall(true);
                                }

                                // This holds only for the currently shown document, an
                                // OfflineWorkstepsSynced result and an already synced document. In
                                // that case the document is not rebuilt from the response.
                                boolean wsReturnedEmptyResponseAtSync = ((newWorstepDocument == WorkstepDocumentHandler.mWorkstepDocument) &&
                                        (result == WebServiceResult.OfflineWorkstepsSynced)) && newWorstepDocument.isSynced();

                                SIGNificantLog.d("WorkstepControllerResult ergebnis f\u00fcr workstep mit id: " + newWorstepDocument.getWorkstepId() + ": " + workstepControllerResult.mBaseResult);
                                try {

                                    // first test if workstep is still there (could be finished/rejected)
                                    if (workstepControllerResult.mOkInfo.getChild("WorkStepInformation") == null) {
                                        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WorkstepInformation_v1_Error,
                                                webservice2Call,
                                                null,
                                                newWorstepDocument.getWorkstepId())) {
                                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                                        }

                                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkstepInformation_v1, GetWorkstepInformation_v1 failed!", null);
                                        WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(newWorstepDocument);
                                        return;
                                    }


                                    if (!wsReturnedEmptyResponseAtSync) {
                                        WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(newWorstepDocument, result, workstepControllerResult, null, true);
                                    }

                                    boolean signedWorkstepDocWithActivatedBioVerification = ((result == WebServiceResult.SignedWorkstepDocument_v1) &&
                                            bioVerificationWasUsed);
                                    if ((newWorstepDocument == WorkstepDocumentHandler.mWorkstepDocument) && (signedWorkstepDocWithActivatedBioVerification)) {
                                        // The bio-verification success broadcast is deferred to
                                        // the post-sync action.
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.SendBroadcast2CaptureSignatureBioVerificationOk);
                                    }
                                    //call event listener
                                    SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentSynced(newWorstepDocument.getWorkstepId(),
                                            newWorstepDocument.getWorkstepIdOnServer());

                                    //informiere Listener
                                    if (bioVerificationWasUsed && (result == WebServiceResult.SignedWorkstepDocument_v1)) {
                                        // The task is looked up on
                                        // WorkstepDocumentHandler.mWorkstepDocument by the id of
                                        // the active rectangle.
                                        if (AppMembers.sDocumentView.mAktRect != null) {
                                            Task targetTask = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(AppMembers.sDocumentView.mAktRect.mId);
                                            SdkEventListenerWrapper.sharedInstance().didFinishTask(targetTask);
                                        }
                                    }
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
                                    if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WebService_Wrong_Result_Error, webservice2Call, e,
                                            newWorstepDocument.getWorkstepId())) {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WEBSERVICE_WRONG_RESULT_ERROR);
                                    }

                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(newWorstepDocument);
                                    return;
                                } catch (UnsupportedWorkstepinformationException e) {
                                    e.printStackTrace();
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
                                    if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.UnsupportedWorkstepInformation_Error, webservice2Call, e,
                                            newWorstepDocument.getWorkstepId())) {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
                                    }

                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(newWorstepDocument);
                                    return;
                                } catch (InvalidWorkstepinformationException e) {
                                    e.printStackTrace();
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
                                    if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.InvalidWorkstepInformation_Error, webservice2Call, e,
                                            newWorstepDocument.getWorkstepId())) {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
                                    }

                                    WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(newWorstepDocument);
                                    return;
                                }
                            }

                            DocumentImage.updateGlobalSyncState();
                            WorkstepDocumentHandler.setupWorkstepMode();
                            WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

                            // Finish, reject and attachment with text annotations defer their
                            // follow-up action. The images are downloaded with all doc ids first,
                            // and the stored PostSyncAction runs once that download completes.
                            // mGetAllImageDocIds must be set before getWorkstepDocumentImages_v1
                            // is called.
                            switch (result) {
                                case FinishedWorkstep_v1:
                                    SdkEventListenerWrapper.sharedInstance().onFinishDocument(newWorstepDocument.getWorkstepIdOnServer(), true);
                                    if (textAnnotation2Execute) {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterFinish);
                                        newWorstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                                    } else {
                                        Action2CallAfterSyncHandler.callFinishAction(true, WorkstepDocumentHandler.mWorkstepDocument, FinishType.Finish);
                                    }
                                    break;
                                case RejectedWorkstep_v1:
                                    // The reject event uses the server id of
                                    // WorkstepDocumentHandler.mWorkstepDocument, while finish uses
                                    // newWorstepDocument.
                                    SdkEventListenerWrapper.sharedInstance().onRejectDocument(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer(), true);
                                    if (textAnnotation2Execute) {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterReject);
                                        newWorstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                                    } else {
                                        Action2CallAfterSyncHandler.callFinishAction(true, newWorstepDocument, FinishType.Reject);
                                    }
                                    break;
                                case AttachmentToWorkstepDocument_v1Added:
                                    if (!AutoSteppingHandler.sAutostepping) {
                                        SIGNificantToast.makeText(AppContext.mContext,
                                                AppContext.mResources.getString(R.string.hint_file_added),
                                                Toast.LENGTH_LONG).show();
                                    }

                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);

                                    if (textAnnotation2Execute) {
                                        newWorstepDocument.mGetAllImageDocIds = true;
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                                    }

                                    NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.AttachmentList, true);

                                    break;
                                case DocumentToWorkstepDocument_v1Appended:
                                    if (!AutoSteppingHandler.sAutostepping) {
                                        SIGNificantToast.makeText(AppContext.mContext,
                                                AppContext.mResources.getString(R.string.hint_foto_added_new_page),
                                                Toast.LENGTH_LONG).show();
                                    }
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    newWorstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                                    break;
                                case SignedWorkstepDocument_v1:

                                    // With bio verification or EF4, the next automatic step is
                                    // left to those flows.
                                    if ((!bioVerificationWasUsed) && (!isUsingEF4)) {
                                        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    }

                                    newWorstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);

                                    // An ad-hoc signature rectangle is removed once the server has
                                    // placed the signature.
                                    if ((AppMembers.sDocumentView.mAktRect != null) && (AppMembers.sDocumentView.mAktRect.isSignatureAdhoc())) {
                                        newWorstepDocument.mRects.remove(AppMembers.sDocumentView.mAktRect);
                                    }

                                    break;
                                case FilledFormsGroup_v1:
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    newWorstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                                    break;
                                case ConfirmReadingResult_v1:
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallAutostepNext);
                                    newWorstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                                    break;
                                case AddPictureAnnotation_v1_Result:
                                    newWorstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                                    // An ad-hoc picture rectangle is removed once the server has
                                    // placed the picture.
                                    if ((AppMembers.sDocumentView.mPictureRect != null) && (AppMembers.sDocumentView.mPictureRect.isPictureAdhoc())) {
                                        newWorstepDocument.mPictureRects.remove(AppMembers.sDocumentView.mPictureRect);
                                    }
                                    break;
                                case UndoneLastAction_v1:
                                    // Bitmaps are invalidated from the last offline file index.
                                    // With an empty mOfflineFilenames list this passes -1.
                                    newWorstepDocument.invalidateBitmapReferences(newWorstepDocument.mOfflineFilenames.size() - 1);
                                    newWorstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallSDKOnWorkstepUndoneWithOnline);
                                    NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
                                    break;
                                case FreeHandAnnotations_v1Added:
                                    newWorstepDocument.mGetAllImageDocIds = true;
                                    WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                                    break;
                                // This covers RotateWorkstepDocumentPages_v1_Result,
                                // OfflineWorkstepsSynced and WorkstepInformation_v1. Only the
                                // currently shown document is reloaded, and only when one is set.
                                default:
                                    if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                                        WorkstepDocumentHandler.getWorkstepDocumentImages_v1(WorkstepDocumentHandler.mWorkstepDocument);
                                    }
                                    break;
                            }

                            DocumentImage.updateGlobalSyncState();
                            return;
                        }

                        // This is reached when no controller result came back: the request is
                        // replayed locally and the app is switched to offline mode globally. Each
                        // case needs at least one request-data entry for get(0), and only the
                        // first entry is replayed. When the list is null, the task is left in the
                        // field and nothing is replayed.
                        if (DocumentImage.mAsyncWebServiceTask != null) {
                            // no server result: execute the action offline instead
                            AppMembers.sIsOffline = true;
                            switch (result) {
                                case FinishedWorkstep_v1: {
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        // Text annotations from the same request are applied
                                        // before the action itself.
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(requestData, newWorstepDocument);
                                        WorkstepDocumentHandler.offlineFinish(requestData, newWorstepDocument);
                                    }
                                    break;
                                }
                                case RejectedWorkstep_v1: {
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        // Reject is replayed on the document currently shown, not
                                        // on newWorstepDocument.
                                        WorkstepDocumentHandler.offlineReject(requestData, WorkstepDocumentHandler.mWorkstepDocument);
                                    }
                                    break;
                                }
                                case AttachmentToWorkstepDocument_v1Added: {
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(requestData, newWorstepDocument);
                                        // The attachment is written with a ".jpg" extension
                                        // regardless of the request.
                                        AttachAndAppendHandler.offlineFileAttach(requestData, ".jpg");
                                        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.AttachmentList, true);
                                    }
                                    break;
                                }
                                case DocumentToWorkstepDocument_v1Appended: {
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(requestData, newWorstepDocument);
                                        AttachAndAppendHandler.offlineAppendDocument(requestData, newWorstepDocument);
                                    }
                                    break;
                                }
                                case SignedWorkstepDocument_v1: {
                                    // The preference counts only in the client app. Its default
                                    // comes from the boolean resource.
                                    boolean immediateSignConnection = AppContext.isClientApp()
                                            && AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_immediate_sign_connection),
                                            AppContext.mResources.getBoolean(R.bool.pref_default_immediate_sign_connection));
                                    // EF4 signing has no offline replay, so it is checked before
                                    // the immediate-sign preference and reports a failed remote
                                    // signing call.
                                    if (isUsingEF4) {
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        RemoteSignatureHandler.sharedInstance().handleSigningCall(false);
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.REMOTE_SIGN_SYNC_FAILED);
                                        break;
                                    }
                                    if (immediateSignConnection) {
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.IMMEDIATE_SIGN_SYNC_FAILED);
                                        break;
                                    }
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(requestData, newWorstepDocument);
                                        SignHandler.offlineSign(requestData, WorkstepDocumentHandler.mWorkstepDocument);
                                        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                                            ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                                        }
                                    }
                                    break;
                                }
                                case FilledFormsGroup_v1: {
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(requestData, newWorstepDocument);
                                        FormFillingHandler.offlineFillFormsGroup(requestData);
                                    }
                                    break;
                                }
                                case ConfirmReadingResult_v1: {
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(requestData, newWorstepDocument);
                                        ConfirmReadingHandler.offlineConfirmRead(requestData, newWorstepDocument);
                                    }
                                    break;
                                }
                                case AddPictureAnnotation_v1_Result: {
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(requestData, newWorstepDocument);
                                        PictureAnnotationHandler.sharedInstance().offlinePictureAnnotate(requestData, newWorstepDocument);
                                    }
                                    break;
                                }
                                case RotateWorkstepDocumentPages_v1_Result: {
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(requestData, newWorstepDocument);
                                        RotateDocumentHandler.sharedInstance().offlineRotate(requestData);
                                    }
                                    break;
                                }
                                case FreeHandAnnotations_v1Added: {
                                    ArrayList<WorkstepWebserviceRequestData> requestDataList = DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList;
                                    if (requestDataList != null) {
                                        WorkstepWebserviceRequestData requestData = requestDataList.get(0);
                                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                        TextAnnotateHandler.offlineTextAnnotate(requestData, newWorstepDocument);
                                        FreehandAnnotationHandler.sharedInstance().offlineFreehandAnnotate(requestData);
                                    }
                                    break;
                                }
                                // The remaining results, such as WorkstepInformation_v1,
                                // OfflineWorkstepsSynced and UndoneLastAction_v1, have no offline
                                // replay. They are reported as a workstep-information error.
                                default: {
                                    WebServiceCall webservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;
                                    String workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                                    SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, online Workstep Method " + result + " failed!", null);
                                    Action2CallAfterSyncHandler.clear();
                                    if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.WorkstepInformation_v1_Error,
                                            webservice2Call,
                                            null,
                                            workstepId)) {
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                                    }
                                    break;
                                }
                            }
                            // Leaves the outer switch with errorDuringSync still false, so only
                            // updateGlobalSyncState runs afterwards.
                            break;
                        }

                        // This is reached on the online path when no task is present at all.
                        // workstepId then stays null, and removal is called with a null task.
                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, online Workstep Method " + result + " failed!", null);

                        String workstepId = null;
                        if (DocumentImage.mAsyncWebServiceTask != null) {
                            workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                        }

                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                        Action2CallAfterSyncHandler.clear();
                        if (!SdkManager.sharedInstance().onWebServiceResultError(result,
                                null,
                                null,
                                workstepId)) {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GETWORKSTEPINFOV1_ERROR_DOWNLOAD);
                        }

                        break;
                    }

                    // sign with enterprise-id?
                    if (isUsingEF4) {
                        RemoteSignatureHandler.sharedInstance().handleSigningCall(true);
                    }
                    // Only a document created from a template and not yet synced gets a new
                    // expiry.
                    if ((newWorstepDocument != null) && (newWorstepDocument.isTemplateCreatedDocumentNotYetSyncedWithServer())) {
                        int timeToLive;
                        FileInputStream fileIS = null;
                        try {
                            File fileFromTemplateTimeToLive = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(newWorstepDocument.getWorkstepId()) + File.separator + "originalWorkstepConfiguration.xml");
                            fileIS = new FileInputStream(fileFromTemplateTimeToLive);
                            // If the stored configuration cannot be read, the default time-to-live
                            // from the string resource is used instead.
                            timeToLive = XmlHandling.getTimeToLiveFromConfigXML(fileIS,
                                    Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            timeToLive = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive));
                        } finally {
                            GeneralUtils.closeQuietly(fileIS);
                        }


                        // A time-to-live of 0 leaves the existing expiry untouched. Any other
                        // value sets the expiry that many minutes from now; for example, 1440
                        // gives the same time one day later.
                        if (timeToLive != 0) {
                            Calendar newExpireDate = Calendar.getInstance();
                            newExpireDate.add(Calendar.MINUTE, timeToLive);
                            newWorstepDocument.mWorkstepInfo.mExpireDate = newExpireDate.getTime();
                        }
                    }

                    // Only the document on screen is reloaded. The second flag is true just for an
                    // added attachment.
                    if (WorkstepDocumentHandler.mWorkstepDocument == newWorstepDocument) {
                        WorkstepDocumentHandler.loadWorkstepDocumentToScreenThreadSave(true,
                                (result == WebServiceResult.AttachmentToWorkstepDocument_v1Added),
                                true);
                    }

                    WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();

                    switch (result) {
                        case FinishedWorkstep_v1:
                        case RejectedWorkstep_v1: {
                            FinishType finishType;
                            if (result == WebServiceResult.FinishedWorkstep_v1) {
                                SdkEventListenerWrapper.sharedInstance().onFinishDocument(newWorstepDocument.getWorkstepId(), false);
                                finishType = FinishType.Finish;
                                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterFinish);
                            } else {
                                SdkEventListenerWrapper.sharedInstance().onRejectDocument(newWorstepDocument.getWorkstepId(), false);
                                finishType = FinishType.Reject;
                                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.CallFinishActionAfterReject);
                            }

                            // Offline, the finish action runs at once with false. The
                            // PostSyncAction set just above is kept for the later sync.
                            Action2CallAfterSyncHandler.callFinishAction(false, newWorstepDocument, finishType);

                            // Only the client app syncs right away. The two flags are true only
                            // when the finished document is the one on screen.
                            if (AppContext.isClientApp()) {
                                WorkstepDocumentHandler.syncWorkstepDocument(newWorstepDocument,
                                        newWorstepDocument == WorkstepDocumentHandler.mWorkstepDocument,
                                        newWorstepDocument == WorkstepDocumentHandler.mWorkstepDocument);
                            }
                            break;
                        }
                        case AttachmentToWorkstepDocument_v1Added:
                            if (!AutoSteppingHandler.sAutostepping) {
                                // Toasts must be created on the main looper, so from any other
                                // thread the toast is posted to it.
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    SIGNificantToast.makeText(AppContext.mContext,
                                            AppContext.mResources.getString(R.string.hint_file_added),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SIGNificantToast.makeText(AppContext.mContext,
                                                    AppContext.mResources.getString(R.string.hint_file_added),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } else {
                                AutoSteppingHandler.autoStepNext();
                            }
                            break;
                        case DocumentToWorkstepDocument_v1Appended:
                            if (!AutoSteppingHandler.sAutostepping) {
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    SIGNificantToast.makeText(AppContext.mContext,
                                            AppContext.mResources.getString(R.string.hint_foto_added_new_page),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SIGNificantToast.makeText(AppContext.mContext,
                                                    AppContext.mResources.getString(R.string.hint_foto_added_new_page),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } else {
                                AutoSteppingHandler.autoStepNext();
                            }
                            break;
                        case SignedWorkstepDocument_v1:
                        case FilledFormsGroup_v1:
                        case ConfirmReadingResult_v1:
                        case AddPictureAnnotation_v1_Result:
                        case RotateWorkstepDocumentPages_v1_Result:
                            AutoSteppingHandler.autoStepNext();
                            break;
                        case UndoneLastAction_v1:
                            SdkEventListenerWrapper.sharedInstance().onWorkstepUndone(newWorstepDocument.getWorkstepId(), false);
                            break;
                        default:
                            break;
                    }

                    DocumentImage.updateGlobalSyncState();
                    return;
                }
                case DocumentContent_v3:
                case DocumentContent_v3Ready2Send: {
                    // This reads the task field without a null check, so the task must still be
                    // present for this result.
                    WorkstepControllerResult wsCtrlResult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                    if (wsCtrlResult == null) {
                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, DocumentContent_v1 failed!", null);
                        String workstepId = null;

                        if (DocumentImage.mAsyncWebServiceTask != null) {
                            workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                        }
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;

                        // This reads the task field after it was reassigned by
                        // removeAsyncWebServiceTask.
                        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                                null,
                                workstepId)) {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                        }
                        errorDuringSync = true;
                        break;
                    }

                    // The second controller result is read only in "both" mode, for the flattened
                    // file.
                    WorkstepControllerResult wsCtrlResult2 = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult2;
                    SendOrExportFileMode sendOrExportFileMode = DocumentImage.mAsyncWebServiceTask.mSendOrExportFileMode;
                    DocumentContentNeeded4 save4Mode = DocumentImage.mAsyncWebServiceTask.mSave4Mode;
                    ArrayList<WorkstepControllerResult> ctrlResultList = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResultList;
                    WebServiceCall webservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;

                    String workstepId = null;

                    if (DocumentImage.mAsyncWebServiceTask != null) {
                        workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                    }

                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                    // The document is refreshed from the first list entry. Its parse exceptions
                    // are only printed, so the file save below still runs.
                    if ((ctrlResultList != null) && (ctrlResultList.size() > 0)) {
                        try {
                            WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(newWorstepDocument, result, ctrlResultList.get(0), null, true);
                            newWorstepDocument.mGetAllImageDocIds = true;
                            WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                        } catch (UnsupportedWorkstepinformationException | InvalidWorkstepinformationException e) {
                            e.printStackTrace();
                        }
                    }

                    if (wsCtrlResult.mBaseResult == BaseResult.ok) {
                        FileContainer fileContainer;
                        FileContainer flattenedFileContainer = null;
                        String saveFileName;
                        String saveFlattenedFileName = null;

                        try {
                            fileContainer = FileContainer.FromXmlElement(wsCtrlResult.mOkInfo.getChild("FileContainer"));

                            SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 filecontainer id: " + fileContainer.getDocumentId());
                            SIGNificantLog.i("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 filecontainer filename: " + fileContainer.getSourceFileName());

                            saveFileName = newWorstepDocument.getDocument().getProcessedFilename();

                            // The original processed name is the default. Flattened mode swaps it,
                            // and both mode keeps it and adds the flattened name as a second file.
                            if (sendOrExportFileMode == SendOrExportFileMode.flattened) {
                                saveFileName = newWorstepDocument.getDocument().getProcessedFlattenedFilename();
                            }

                            if (sendOrExportFileMode == SendOrExportFileMode.both) {
                                flattenedFileContainer = FileContainer.FromXmlElement(wsCtrlResult2.mOkInfo.getChild("FileContainer"));
                                saveFlattenedFileName = newWorstepDocument.getDocument().getProcessedFlattenedFilename();
                            }
                        } catch (IllegalArgumentException iae) {
                            iae.printStackTrace();
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;

                            if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                    webservice2Call,
                                    iae,
                                    workstepId)) {
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                            }
                            errorDuringSync = true;
                            break;
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;

                            if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                    webservice2Call,
                                    e,
                                    workstepId)) {
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                            }
                            errorDuringSync = true;
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorDuringSync = true;
                            break;
                        }

                        FileOutputStream fos = null;
                        try {
                            String filePathOnly;

                            // A plain content request saves next to the document. Ready2Send
                            // writes to the shared folder so the file can be sent.
                            if (result == WebServiceResult.DocumentContent_v3) {
                                filePathOnly = newWorstepDocument.getDocument().getFilePathOnly();
                            } else {
                                filePathOnly = SIGNificantFileProvider.getSharedFolder().getAbsolutePath();
                            }

                            File file = new File(filePathOnly, saveFileName);

                            SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, GetDocumentContent_v1 file: " + filePathOnly + "/" + saveFileName);

                            fos = new FileOutputStream(file);
                            fos.write(fileContainer.getSourceFileContent());

                            // The first stream is closed before the variable is reused. The
                            // finally block then closes only the second one.
                            if (sendOrExportFileMode == SendOrExportFileMode.both) {
                                GeneralUtils.closeQuietly(fos);
                                file = new File(filePathOnly, saveFlattenedFileName);
                                fos = new FileOutputStream(file);
                                fos.write(flattenedFileContainer.getSourceFileContent());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 file, IOException, konnte PDF file nicht erzeugen!", e);
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;
                            if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                    webservice2Call,
                                    e,
                                    workstepId)) {
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                            }
                            errorDuringSync = true;
                            break;
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, GetDocumentContent_v1 file, IOException, konnte PDF file nicht erzeugen!", e);
                            AppContext.mCurrentActivity.removeDialog(55);
                            DialogHandler.getInstance().mProgressDialog = null;
                            if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                    webservice2Call,
                                    e,
                                    workstepId)) {
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                            }
                            errorDuringSync = true;
                            break;
                        } finally {
                            GeneralUtils.closeQuietly(fos);
                        }

                        // Ready2Send hands both names to sendDocument; the flattened name is null
                        // unless "both" mode was used.
                        if (result == WebServiceResult.DocumentContent_v3Ready2Send) {
                            WorkstepDocumentHandler.sendDocument(saveFileName, saveFlattenedFileName, save4Mode);
                            DocumentImage.updateGlobalSyncState();
                            return;
                        } else if (result == WebServiceResult.DocumentContent_v3) {
                            if (newWorstepDocument.getDocument() != null) {
                                Bundle dialogParamBundle;
                                dialogParamBundle = new Bundle();

                                // saveFlattenedFileName is set only in "both" mode, so null means
                                // a single file was written.
                                if (saveFlattenedFileName == null) {
                                    if (sendOrExportFileMode == SendOrExportFileMode.flattened) {
                                        dialogParamBundle.putString("DOCUMENTSAVED_PATH",
                                                newWorstepDocument.getDocument().getFilePathOnly() + "/"
                                                        + newWorstepDocument.getDocument().getProcessedFlattenedFilename());
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVEDFLATTENED,
                                                dialogParamBundle);
                                    } else {
                                        dialogParamBundle.putString("DOCUMENTSAVED_PATH",
                                                newWorstepDocument.getDocument().getFilePathOnly() + "/" + newWorstepDocument.getDocument().getProcessedFilename());
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVED,
                                                dialogParamBundle);
                                    }
                                } else {
                                    // Both paths go into one string joined by " and ".
                                    dialogParamBundle.putString("DOCUMENTSAVED_PATH",
                                            newWorstepDocument.getDocument().getFilePathOnly() + "/" + newWorstepDocument.getDocument().getProcessedFilename() +
                                                    " and " + newWorstepDocument.getDocument().getFilePathOnly() + "/" + newWorstepDocument.getDocument().getProcessedFlattenedFilename());
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED,
                                            dialogParamBundle);
                                }
                            }
                            DocumentImage.updateGlobalSyncState();
                            return;
                        }
                        break;
                    } else {
                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;
                        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                webservice2Call,
                                null,
                                workstepId)) {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                        }
                    }
                    errorDuringSync = true;
                    break;
                }
                case EnvelopeContent_v3:
                case EnvelopeContent_v3Ready2Send: {
                    SIGNificantLog.d("handleAsyncTaskResult ... entered EnvelopeContent_v3");

                    // The task must still be present here. An empty list is treated like a missing
                    // result.
                    ArrayList<WorkstepControllerResult> ctrlResultList = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResultList;
                    if ((ctrlResultList == null) || ctrlResultList.isEmpty()) {
                        SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, (Envelope)DocumentContent_v3 failed!", null);
                        String workstepId = null;

                        if (DocumentImage.mAsyncWebServiceTask != null) {
                            workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                        }
                        DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                        AppContext.mCurrentActivity.removeDialog(55);
                        DialogHandler.getInstance().mProgressDialog = null;

                        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                DocumentImage.mAsyncWebServiceTask.mWebservice2Call,
                                null,
                                workstepId)) {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                        }
                        errorDuringSync = true;
                        break;
                    }

                    SendOrExportFileMode sendOrExportFileMode = DocumentImage.mAsyncWebServiceTask.mSendOrExportFileMode;
                    DocumentContentNeeded4 save4Mode = DocumentImage.mAsyncWebServiceTask.mSave4Mode;
                    // This single controller result refreshes the document. The variable is then
                    // reused as the loop variable below.
                    WorkstepControllerResult ctrlResult = DocumentImage.mAsyncWebServiceTask.mWorkstepControllerResult;
                    WebServiceCall webservice2Call = DocumentImage.mAsyncWebServiceTask.mWebservice2Call;

                    String workstepId = null;

                    if (DocumentImage.mAsyncWebServiceTask != null) {
                        workstepId = DocumentImage.mAsyncWebServiceTask.mWorkstepId;
                    }
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                    if (ctrlResult != null) {
                        try {
                            WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(newWorstepDocument, result, ctrlResult, null, true);
                            newWorstepDocument.mGetAllImageDocIds = true;
                            WorkstepDocumentHandler.getWorkstepDocumentImages_v1(newWorstepDocument);
                        } catch (UnsupportedWorkstepinformationException e) {
                            e.printStackTrace();
                        } catch (InvalidWorkstepinformationException e) {
                            e.printStackTrace();
                        }
                    }

                    // Every individual file is written to the shared folder. Only the zip path
                    // moves next to the document for EnvelopeContent_v3.
                    File mediaDir = SIGNificantFileProvider.getSharedFolder();
                    String filePathOnly = mediaDir.getAbsolutePath();

                    if (result == WebServiceResult.EnvelopeContent_v3) {
                        filePathOnly = newWorstepDocument.getDocument().getFilePathOnly();
                    }

                    String saveFileName = newWorstepDocument.getDocument().getProcessedFilename();
                    String fileNameWithoutZipSuffix = saveFileName;
                    if (fileNameWithoutZipSuffix != null) {
                        // Only a ".pdf" at index > 0 is cut, and the match is case sensitive. For
                        // example, "contract.pdf" becomes "contract", while ".pdf" alone and
                        // "a.PDF" stay unchanged.
                        int zipFileSuffixIndex = fileNameWithoutZipSuffix.lastIndexOf(".pdf");
                        if (zipFileSuffixIndex > 0) {
                            fileNameWithoutZipSuffix = fileNameWithoutZipSuffix.substring(0, zipFileSuffixIndex);
                        }
                    }

                    // An empty base name falls back to the workstep name. A null name stays null
                    // and turns into "null" in the concatenation below.
                    if ((fileNameWithoutZipSuffix != null) && (fileNameWithoutZipSuffix.isEmpty())) {
                        fileNameWithoutZipSuffix = newWorstepDocument.mWorkstepName + "_envelopeDocuments";
                    }

                    String envelopeZipFileName = filePathOnly + File.separator + fileNameWithoutZipSuffix + ".zip";

                    String[] docFileNames = new String[ctrlResultList.size()];

                    // only a failed write prevents creating the zip file
                    boolean success = true;
                    for (int i = 0; i < ctrlResultList.size(); i++) {
                        ctrlResult = ctrlResultList.get(i);

                        if ((ctrlResult != null) && (ctrlResult.mBaseResult == BaseResult.ok)) {
                            FileContainer fileContainer;
                            String fileName = "";

                            try {
                                fileContainer = FileContainer.FromXmlElement(ctrlResult.mOkInfo.getChild("FileContainer"));

                                SIGNificantLog.i("Significant",
                                        "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 filecontainer id: "
                                                + fileContainer.getDocumentId());
                                SIGNificantLog.i("Significant",
                                        "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 filecontainer filename: "
                                                + fileContainer.getSourceFileName());

                                if (sendOrExportFileMode == SendOrExportFileMode.original) {
                                    // The 1-based prefix keeps the files unique and in response
                                    // order even when several documents share a source name.
                                    fileName = (i + 1) + "_" + fileContainer.getProcessedSourceFileName();
                                } else if (sendOrExportFileMode == SendOrExportFileMode.flattened) {
                                    fileName = (i + 1) + "_" + fileContainer.getProcessedFlattenedSourceFileName();
                                } else {
                                    // In "both" mode the list alternates original and flattened
                                    // content for each document, and two entries share one number.
                                    // (i + 2) / 2 gives 1, 1, 2, 2 for i = 0, 1, 2, 3. Even
                                    // indexes take the original name and odd indexes the flattened
                                    // one.
                                    fileName = ((i + 2) / 2) + "_";

                                    if ((i % 2) == 0) {
                                        fileName += fileContainer.getProcessedSourceFileName();
                                    } else {
                                        fileName += fileContainer.getProcessedFlattenedSourceFileName();
                                    }
                                }
                            } catch (IllegalArgumentException iae) {
                                iae.printStackTrace();

                                if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                        webservice2Call,
                                        iae,
                                        workstepId)) {
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }

                                errorDuringSync = true;
                                // These breaks sit inside the for loop, so they leave only the
                                // loop and not the switch. Execution continues at the success
                                // check, and success is still true after a parse failure or a
                                // non-ok entry. The zip is therefore still built, and slots for
                                // entries never written stay null in docFileNames.
                                break;
                            } catch (NullPointerException e) {
                                e.printStackTrace();

                                if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                        webservice2Call,
                                        e,
                                        workstepId)) {
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }

                                errorDuringSync = true;
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                errorDuringSync = true;
                                break;
                            }

                            FileOutputStream fos = null;
                            try {
                                File file = new File(mediaDir, fileName);

                                SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 file: " + mediaDir.getAbsolutePath() + File.separator +
                                        fileName);

                                fos = new FileOutputStream(file);
                                fos.write(fileContainer.getSourceFileContent());

                                //merke Dir das Dokument für später...
                                docFileNames[i] = file.getAbsolutePath();
                            } catch (IOException e) {
                                e.printStackTrace();
                                SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 file, IOException, konnte PDF file nicht erzeugen!", e);

                                if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                        webservice2Call,
                                        e,
                                        workstepId)) {
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }

                                success = false;
                                errorDuringSync = true;
                                break;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                SIGNificantLog.e("Significant", "ConfigChangeAwareAsyncTaskHandler, handleAsyncTaskResult, Get(Envelope)DocumentContent_v3 file, NullPointerException, konnte PDF file nicht erzeugen!",
                                        e);

                                if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                        webservice2Call,
                                        e,
                                        workstepId)) {
                                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                                }

                                success = false;
                                errorDuringSync = true;
                                break;
                            } finally {
                                GeneralUtils.closeQuietly(fos);
                            }
                        } else {
                            if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.DocumentContent_v3_Error,
                                    webservice2Call,
                                    null,
                                    workstepId)) {
                                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
                            }

                            errorDuringSync = true;
                            break;
                        }
                    }

                    if (success) {
                        //erzeuge ein komplettes Zip-File mit allen AntwortDokumenten unserer Mehrfachabfrage...
                        Compress comp = new Compress(docFileNames, envelopeZipFileName);
                        comp.zip();

                        if (result == WebServiceResult.EnvelopeContent_v3Ready2Send) {
                            WorkstepDocumentHandler.sendDocumentZip(envelopeZipFileName, save4Mode);
                            DocumentImage.updateGlobalSyncState();
                        } else if (result == WebServiceResult.EnvelopeContent_v3) {
                            Bundle dialogParamBundle = new Bundle();
                            dialogParamBundle.putString("DOCUMENTSAVED_PATH", envelopeZipFileName);
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED, dialogParamBundle);
                            DocumentImage.updateGlobalSyncState();
                        }
                    }

                    // The progress dialog is removed whether or not the zip was built.
                    AppContext.mCurrentActivity.removeDialog(55);
                    DialogHandler.getInstance().mProgressDialog = null;

                    break;
                }
                // A report result only removes the task, with no dialog.
                case ReportAdded_v1:
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, ReportAdded!");
                    break;
                // Unlisted results remove the task and fall through to the final sync-state
                // refresh.
                default:
                    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

                    break;
            }

            // Only error branches that end with break set this flag. Branches that return skip the
            // refresh.
            if (errorDuringSync) {
                WorkstepDocumentHandler.updateInvalidWorkstepDocuments();
            }

            DocumentImage.updateGlobalSyncState();
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }
}
