/*
 * Runs the signing of one signature field in the open workstep document, from the user's tap to a
 * signed result. captureSignature checks the device, the finger-signing setting and the ad-hoc
 * task policy. It may then sync the document or probe the server before processCaptureSignature
 * routes the field to bio-verification, transaction-code signing or the CaptureSignature activity.
 * handleOnActivityResultCaptureSignature turns the activity result into a Signature with a PDF
 * position and a rendered bitmap, then hands it to onlineSign, offlineSign or standaloneSign. The
 * transaction-code handlers build the same kind of request data from the field rectangle and a
 * text bitmap instead of pen strokes. All methods share static state, above all
 * AppMembers.sDocumentView.mAktRect (the field being signed),
 * WorkstepDocumentHandler.mWorkstepDocument and DocumentImage.mAsyncWebServiceTask.
 */
package com.evberel.handler;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pdftron.common.PDFNetException;
import com.evberel.enums.AdhocPolicyTypes;
import com.evberel.enums.DigestAlgorithms;
import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.EditMode;
import com.evberel.enums.GfxFormats;
import com.evberel.enums.InputMode;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.ShowSignedWithResult;
import com.evberel.enums.SigPositioningType;
import com.evberel.enums.TaskType;
import com.evberel.enums.TransactionModeType;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepFreeCounterlistCheckResult;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.Draw;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.SignatureParams;
import com.evberel.helper.XmlHandling;
import com.evberel.helper.listeners.MyLocationListener;
import com.evberel.inapp.WorkstepCounter;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.exceptions.ApplicationException;
import com.evberel.pdf.exceptions.ArgumentException;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.pdf.exceptions.ArgumentOutOfRangeException;
import com.evberel.pdf.exceptions.InvalidSignatureDataContainerException;
import com.evberel.pdf.exceptions.NotSupportedException;
import com.evberel.pdf.exceptions.PdfPageDoesNotExistException;
import com.evberel.pdf.exceptions.PdfReadPasswordIsInvalidException;
import com.evberel.pdf.exceptions.PdfReadPasswordIsRequiredException;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.pdf.signature.SignatureCryptographicDataCertificate;
import com.evberel.pdf.signature.SignatureInformation;
import com.evberel.pdf.signature.SignatureLocation;
import com.evberel.pdf.signature.SignaturePreparationConfiguration;
import com.evberel.remotesignature.RemoteSignatureHandler;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.sdk.standalone.StandaloneSdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.HashBinding;
import com.evberel.signature.Packet;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.CaptureSignature;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.TouchImageView;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.utilities.conversion.MetricUnits;
import com.evberel.utilities.types.PointD;
import com.evberel.utilities.types.SizeD;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.SendTransactionCodeInformation;
import com.evberel.webservice.thread.AsyncMethods;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareDummyWebServiceConnectionTask;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.Signature;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;
import com.evberel.workstepcontroller.signature.AdditionalInformationConfigValues;
import com.evberel.workstepcontroller.signature.AllowedSignatureTypes;
import com.evberel.workstepcontroller.signature.SigFieldPosition;
import com.evberel.workstepcontroller.signature.SignatureConfig;
import com.evberel.workstepcontroller.signature.TransactionCodeSignatureValues;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

/**
 * Holds only static members and no instance state. Every method works through the shared static
 * fields of AppMembers, AppContext, DocumentImage and the other handlers, so each call acts on
 * whatever document, page and active rectangle are current at the moment it runs.
 */
public class SignHandler
{
  // Minimum height of the signature field for showing location and date information
  private static final int MIN_SIGNATURE_HEIGHT_FOR_INFORMATION = 75;

  /* =================================
     ============= public ============
     ================================= */

  public static void prepareCaptureSignature()
  {
    // Acts only when a document is loaded and the view reports a page index of 0 or more.
    // Otherwise it returns silently. It captures nothing itself: it sets a flag on the document
    // view and shows a hint, and a later call does the actual capture.
    if (WorkstepDocumentHandler.mWorkstepDocument != null &&
        AppMembers.sDocumentView != null &&
        AppMembers.sDocumentView.getCurrentItem() >= 0)
    {
      // Setting this flag is the only state change made here, so calling the method twice in a row
      // just shows the hint again.
      AppMembers.sDocumentView.mCreateNewAktRect = true;

      SIGNificantToast.makeText(AppContext.mContext, R.string.hint_adhoc_signature, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Equivalent to a fresh tap. Passing false means none of the server steps has run yet, so the
   * remote-signature sync and the bio-verification sync can still be triggered.
   */
  public static void captureSignature()
  {
    captureSignature(false);
  }

  /**
   * @param isDummyWebServiceConnectionResult
   *  true, if called after a dummy web service connection check.
   */
  public static void captureSignature(boolean isDummyWebServiceConnectionResult)
  {
    // Blocks finger signing only when three things hold together: the device has no pen, the
    // resource default forbids finger signing, and the isRenreriaPenEnabledInPrefs setting is off.
    // If any one of them allows signing, this guard is passed. The value comes from the resource
    // default, not from a user preference.
    if (!PenDeviceDetector.isDeviceWithPen() &&
        !AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign) &&
        !PenDeviceDetector.isRenreriaPenEnabledInPrefs())
    {
      SIGNificantLog.d("captureSignature, finger allowed to sign = false");
      DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FINGER_IS_NOT_ALLOWED_TO_SIGN);

      // Every early exit in this method and in processCaptureSignature sets the document view
      // clickable again before returning, so the user can tap once more after a dialog. A new exit
      // path needs the same line.
      AppMembers.sDocumentView.setClickable(true);
      return;
    }
    // The SDK decides here; a true result stops the capture with its own dialog, any other outcome
    // lets the checks continue.
    if (SdkManager.sharedInstance().onDeviceNotAllowedToSign())
    {
      SIGNificantLog.d("captureSignature, isDeviceAllowedToSign = false");
      DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DEVICE_IS_NOT_ALLOWED_TO_SIGN);

      AppMembers.sDocumentView.setClickable(true);
      return;
    }

    // Read once into a final local, so the policy check, the field lookup and the later call to
    // processCaptureSignature all see the same document object.
    final WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

    // The policy check needs the whole chain from document to ad-hoc policy map. If any link is
    // null, the check is skipped and signing is allowed.
    if (workstepDocument != null                                              &&
        workstepDocument.mWorkstepInfo != null                                &&
        workstepDocument.mWorkstepInfo.mPolicyInfo != null                    &&
        workstepDocument.mWorkstepInfo.mPolicyInfo.mAdhocPolicies != null)
    {
      AdhocPolicyTypes allowModificationsPolicy = AdhocPolicyTypes.AllowModificationsAfterSignature;
      // only a present and disabled policy forbids modifications after signing
      boolean modificationsAfterSignatureForbidden = workstepDocument.mWorkstepInfo.mPolicyInfo.mAdhocPolicies.containsKey(allowModificationsPolicy) &&
                                                     !workstepDocument.mWorkstepInfo.mPolicyInfo.mAdhocPolicies.get(allowModificationsPolicy);
      // Example: the map holds AllowModificationsAfterSignature = false and tasks exist. The loop
      // then looks at the open required tasks. The first one whose type is not SignField aborts
      // with the sequence-break dialog. If every open required task is a signature field, or the
      // policy is absent or true, the loop finds nothing and signing goes on.
      if (modificationsAfterSignatureForbidden &&
           workstepDocument.mWorkstepInfo.mPolicyInfo.hasTasksAvailable())
      {
        for (Task task : workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks())
        {
          // Optional tasks and tasks already done cannot break the sequence, so only tasks that
          // are both required and not yet completed are checked.
          if (!task.mIsRequired || task.isCompleted())
            continue;

          if (task.mType != TaskType.SignField)
          {
            SIGNificantLog.d("captureSignature, 'AllowModificationsAfterSignature is set, " +
                "whereas signing this signature field would 'break' the workstep sequence flow!");

            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ALLOW_MODIFICATIONS_AFTER_SIGNATURE_SEQUENCE_BREAK);

            AppMembers.sDocumentView.setClickable(true);
            return;
          }
        }
      }
    }

    // Searches the signature list for the entry whose id matches the active rectangle, ignoring
    // case. If several entries match, the last one wins. The active rectangle and its id must be
    // non-null whenever a signature list exists, because they are read inside the loop.
    Sig tmpSignatureFieldSig = null;
    boolean aktSignIsRemoteSignature = false;
    if (workstepDocument != null &&
        workstepDocument.mWorkstepInfo != null &&
        workstepDocument.mWorkstepInfo.mSignaturesInfo != null &&
        workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures != null)
    {
      for (Sig signature : workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures)
      {
        if (signature.mId.equalsIgnoreCase(AppMembers.sDocumentView.mAktRect.mId))
        {
          // A field counts as remote only if its params select TransactionModeType.RemoteSignature
          // and the app is not the standalone build. In standalone, remote fields take the
          // ordinary capture path.
          aktSignIsRemoteSignature = SignatureParams.getTransactionModeType(signature.mParamsBundle) == TransactionModeType.RemoteSignature &&
                                     !AppContext.isStandaloneApp();
          tmpSignatureFieldSig = signature;
        }
      }
    }

    // Immediate-sign mode exists only in the client app. It is read from the shared preferences,
    // with the resource boolean as the default.
    final boolean isImmediateSignConnectionNeeded = AppContext.isClientApp() && AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_immediate_sign_connection),
                                                                                                                    AppContext.mResources.getBoolean(R.bool.pref_default_immediate_sign_connection));
    // Remote field, first pass, syncable document: the local state is pushed to the server before
    // anything is captured. A non-null document is implied here, because aktSignIsRemoteSignature
    // can only be true after the signature list was read from it. The call returns right away, and
    // the registered PostSyncAction says what runs once the sync finishes.
    if (aktSignIsRemoteSignature && !isDummyWebServiceConnectionResult && workstepDocument.isSyncable())
    {
      // Paused because this call returns before any signature exists, so automatic stepping must
      // not move on in the meantime.
      AutoSteppingHandler.pauseAutoStepping();

      AppMembers.sDocumentView.setClickable(true);

      // first sync the changes from this workstepDocument
      SIGNificantDataPair<Integer, Integer> docRefAndPageNo = workstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
      // The pair's key is the document reference number and its value is the page number. That is
      // why value is passed before key: page first, then doc ref. The view's current state is
      // written into the document and saved before the sync reads it.
      WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument,
                                                                    docRefAndPageNo.getValue(),
                                                                    docRefAndPageNo.getKey());

      // Registered before the sync is started, so the follow-up is already in place when the sync
      // reports back.
      Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.SignRemoteSignatureAfterSync);

      WorkstepDocumentHandler.syncWorkstepDocument(workstepDocument, true, true);

      return;
    }
    else if (isImmediateSignConnectionNeeded && !aktSignIsRemoteSignature)
    {
      // Immediate-sign path for fields that are not remote. Within this branch
      // aktSignIsRemoteSignature is always false, so every conditional on it below picks the
      // ImmediateSign variant.
      AutoSteppingHandler.pauseAutoStepping();

      AppMembers.sDocumentView.setClickable(true);

      // A document with unsynced changes is synced first, using the
      // SignSignatureFieldForImmediateSign follow-up. The server probe runs only once the document
      // is in sync.
      boolean needToSyncWorkstepBeforeSeeingIfServerIsAvailableForImmediateSign = !workstepDocument.isSynced();

      if (needToSyncWorkstepBeforeSeeingIfServerIsAvailableForImmediateSign)
      {
        // first sync the changes from this workstepDocument
        SIGNificantDataPair<Integer, Integer> docRefAndPageNo = workstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
        WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument,
                                                                      docRefAndPageNo.getValue(),
                                                                      docRefAndPageNo.getKey());

        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.SignSignatureFieldForImmediateSign);

        WorkstepDocumentHandler.syncWorkstepDocument(workstepDocument, true, true);

        return;
      }

      // Task ids are "DummyWebServiceConnectionTask_" followed by the action name. If a probe for
      // this action is already queued or running, a repeated tap returns here without starting a
      // second one. The same string is built when the task is enqueued and again when its result
      // is handled, so all three places must stay identical.
      boolean dummyWebServiceConnectionTaskIsRunning = ThreadPool.sharedInstance().taskExists("DummyWebServiceConnectionTask_" +
          (aktSignIsRemoteSignature ? DummyWebServiceConnectionAction.RemoteSignature : DummyWebServiceConnectionAction.ImmediateSign));
      if (dummyWebServiceConnectionTaskIsRunning)
        return;

      // Clears any follow-up left from an earlier sync, so that the probe path below starts with
      // DoNothing. Only the branch without a server id sets another action.
      Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.DoNothing);

      // With no server-side workstep id, nothing can be probed yet. A progress dialog is shown if
      // an activity exists, the immediate-sign follow-up is registered, and the workstep is
      // created on the server. Capture goes on from that follow-up, not from here.
      if (workstepDocument.getWorkstepIdOnServer() == null)
      {
        if (AppContext.mCurrentActivity != null)
        {
          Bundle bundle = new Bundle();
          bundle.putString("progress_dialog_title", AppContext.mCurrentActivity.getString(R.string.opt_sync_title));
          bundle.putString("progress_dialog_message", AppContext.mCurrentActivity.getString(R.string.progressDialogGetWorkstepInformation_v1Message));
          bundle.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
          bundle.putBoolean("progress_dialog_cancelable", false);
          AppContext.mCurrentActivity.showDialog(55, bundle);
        }

        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.SignSignatureFieldForImmediateSign);

        // now create the workstep on the server
        WorkstepDocumentHandler.createWorkstepDocument(workstepDocument, true, true);

        return;
      }

      // Only when the field was found and page images exist. The page index returned for the
      // field's page and doc ref is used minus one, so it is treated as one-based. If that page's
      // image id still starts with "template_", the workstep document images are fetched first.
      if (tmpSignatureFieldSig != null &&
          workstepDocument.mBitmapRefVector != null)
      {
        int aktPageNr = workstepDocument.getDocumentIndexForPageIndexInDocReference(tmpSignatureFieldSig.mPage, tmpSignatureFieldSig.getDocRefNumber());
        BitmapReference bitmapRef = workstepDocument.mBitmapRefVector.get(aktPageNr-1);
        // page image is still a template, so fetch the workstep document images
        if (bitmapRef.getDocId().startsWith("template_"))
          WorkstepDocumentHandler.getWorkstepDocumentImages_v1(workstepDocument);
      }

      // Dialog 55 is removed before it is shown again with a new bundle. An Activity-managed
      // dialog with the same id would otherwise be reused with its old title and message, for
      // example the one shown for workstep creation.
      AppContext.mCurrentActivity.removeDialog(55);

      Bundle bundle = new Bundle();
      bundle.putString("progress_dialog_title", AppContext.mResources.getString(aktSignIsRemoteSignature ? R.string.RemoteSignatureViewCheckInternetConnectionTitle : R.string.pref_title_immediate_sign_connection));
      bundle.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progress_dialog_immediate_sign_message));
      bundle.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
      bundle.putBoolean("progress_dialog_cancelable", false);
      AppContext.mCurrentActivity.showDialog(55, bundle);

      // check the server for modifications of this workstep
      WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
      // setAuthInRequestHeaderProperties runs first, and this WebService is then built from
      // AppMembers.sRequestHeaderProperties and sCustomQueryParams, so it gets whatever those
      // shared fields hold after that call. Swapping the two lines would build the service before
      // the auth setup.
      WebService dummyWebService = new WebService(workstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

      // The server's list of modifications for this workstep comes back here.
      // detectMidAirCollision compares it with the modifications recorded locally, together with
      // the transaction information built from the document.
      ArrayList<WorkstepModification> modificationsFromServer =
          AsyncMethods.retrieveServerModifications(dummyWebService,
                                                   workstepDocument.getWorkstepIdOnServer(),
                                                   new TransactionInformation(workstepDocument).toXMLString());
      // On a collision the capture stops. The progress dialog is removed and DialogHandler's
      // reference to it is cleared. The SDK is told about MidAir_Collision_Error, and only when
      // that callback returns false does the app show dialog 52 with the document in its bundle.
      if (workstepDocument.mWorkstepInfo != null &&
          WorkstepDocumentHandler.detectMidAirCollision(workstepDocument,
                                                        modificationsFromServer,
                                                        workstepDocument.mWorkstepInfo.getWorkstepModifications(),
                                                        null))
      {
        SIGNificantLog.w("Cannot continue to capture signature, as a mid-air collision was detected!");

        AppContext.mCurrentActivity.removeDialog(55);
        DialogHandler.getInstance().mProgressDialog = null;

        if (!SdkManager.sharedInstance().onWebServiceResultError(WebServiceResult.MidAir_Collision_Error, WebServiceCall.SignWorkstepDocument_v2, null, workstepDocument.getWorkstepId()))
        {
          bundle = new Bundle();
          bundle.putParcelable("processingWorkstepDocument", workstepDocument);

          AppContext.mCurrentActivity.showDialog(52, bundle);
        }

        return;
      }

      // The probe task gets the handler that receives its result, the web service built above, and
      // the action. Its mTaskID must match the id checked before enqueueing and the id that
      // handleImmediateSignResult and handleDummyRemoteSignatureSignResult look up and remove.
      ConfigChangeAwareAsyncTask dummyWebServiceConnectionTask =
          new ConfigChangeAwareDummyWebServiceConnectionTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler,
                                                             dummyWebService,
                                                             aktSignIsRemoteSignature ? DummyWebServiceConnectionAction.RemoteSignature : DummyWebServiceConnectionAction.ImmediateSign);
      dummyWebServiceConnectionTask.mTaskID = "DummyWebServiceConnectionTask_" + (aktSignIsRemoteSignature ?
                                                                                      DummyWebServiceConnectionAction.RemoteSignature :
                                                                                      DummyWebServiceConnectionAction.ImmediateSign);

      // Once queued the method returns. The signature is captured only when the matching result
      // handler calls processCaptureSignature with true.
      ThreadPool.sharedInstance().enqueue(dummyWebServiceConnectionTask);

      return;
    }

    // Reached when neither branch applied: a remote field being resumed, a remote field whose
    // document is not syncable, or any field with immediate-sign mode off.
    processCaptureSignature(isDummyWebServiceConnectionResult, workstepDocument);
  }

  /**
   * Second phase of the capture. It reports the task start, hides the thumbnail list, and routes
   * the field by its type. It is called directly by captureSignature and, with true, from the
   * delayed runnables of the two probe-result handlers, which pass the current static document
   * rather than a stored one.
   */
  private static void processCaptureSignature(boolean isDummyWebServiceConnectionResult, WorkstepDocument workstepDocument)
  {
    // Only the direct call, with false, validates the document, policy and active-rectangle chain
    // and reports onWillStartTask. A call resumed after a connection probe skips both steps.
    if (!isDummyWebServiceConnectionResult)
    {
      if (workstepDocument == null ||
          workstepDocument.mWorkstepInfo == null ||
          workstepDocument.mWorkstepInfo.mPolicyInfo == null ||
          workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks == null ||
          AppMembers.sDocumentView.mAktRect == null ||
          AppMembers.sDocumentView.mAktRect.mId == null)
      {
        AppMembers.sDocumentView.setClickable(true);

        return;
      }

      // The task is found by the active rectangle's id, which is the same id the signature entries
      // are matched on below.
      Task t = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(AppMembers.sDocumentView.mAktRect.mId);
      SdkEventListenerWrapper.sharedInstance().onWillStartTask(t);
    }

    // Thumbnail View ausblenden, wenn aktiviert
    if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
      ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);

    if (AppMembers.sDocumentView == null)
      return;

    if (workstepDocument != null &&
        workstepDocument.mWorkstepInfo != null &&
        workstepDocument.mWorkstepInfo.mSignaturesInfo != null &&
        workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures != null)
    {
      Sig tmpSignatureFieldSig = null;
      boolean aktSignIsBioVerification = false;
      boolean aktSignIsTransactionCodeSignature = false;
      boolean aktSignIsRemoteSignature = false;
      // Same case-insensitive match as in captureSignature, repeated here because this method can
      // be entered from the result handlers, where the earlier lookup's locals are gone. If
      // several entries match, the last one sets the flags.
      for (Sig signature : workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures)
      {
        if (signature.mId.equalsIgnoreCase(AppMembers.sDocumentView.mAktRect.mId))
        {
          aktSignIsBioVerification = signature.mIsBioVerificationEnabled;

          // Both transaction-code flags derive from one TransactionModeType value and are forced
          // false in the standalone app, so standalone fields always reach the capture activity.
          TransactionModeType transactionModeType = SignatureParams.getTransactionModeType(signature.mParamsBundle);
          aktSignIsTransactionCodeSignature = transactionModeType == TransactionModeType.TransactionCodeSenderPlugin && !AppContext.isStandaloneApp();
          aktSignIsRemoteSignature = transactionModeType == TransactionModeType.RemoteSignature && !AppContext.isStandaloneApp();
          tmpSignatureFieldSig = signature;
        }
      }

      // Bio-verification fields are synced before capture on the first pass, with
      // SignBioVerificationSignatureField registered as the follow-up. A resumed call, with true,
      // skips this and goes straight to capture.
      if (aktSignIsBioVerification && !isDummyWebServiceConnectionResult)
      {
        AutoSteppingHandler.pauseAutoStepping();
        
        AppMembers.sDocumentView.setClickable(true);
        
        // first sync the changes from this workstepDocument
        SIGNificantDataPair<Integer, Integer> docRefAndPageNo = workstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
        WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument,
                                                                      docRefAndPageNo.getValue(),
                                                                      docRefAndPageNo.getKey());

        Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.SignBioVerificationSignatureField);

        WorkstepDocumentHandler.syncWorkstepDocument(workstepDocument, true, true);
        return;
      }
      else if (aktSignIsTransactionCodeSignature)
      {
        // Transaction-code fields never open the capture activity. They are handed to the
        // remote-signature handler or to the transaction-code sender, and the view is made
        // clickable again right after.
        if (aktSignIsRemoteSignature)
          captureTransactionCodeRemoteSignature(tmpSignatureFieldSig);
        else
          captureTransactionCodeSignature();

        AppMembers.sDocumentView.setClickable(true);
        return;
      }

      // sIntentIsRunning is set before the intent is built and set back to false on each abort
      // path below. While it is true, a second tap skips launching and still returns, so two
      // capture activities cannot start at once.
      if (!AppMembers.sIntentIsRunning)
      {
        AppMembers.sIntentIsRunning = true;
        Intent startCaptureSignatureIntent = new Intent(AppContext.mCurrentActivity, CaptureSignature.class);

        // The field rectangle is sent in document pixel space, together with the document's
        // current DPI. The rectangle id and workstep id are sent too, and
        // handleOnActivityResultCaptureSignature checks them against the open workstep and active
        // rectangle when the result comes back.
        startCaptureSignatureIntent.putExtra("signrectDoc_left", AppMembers.sDocumentView.mAktRect.getDocRect().left);
        startCaptureSignatureIntent.putExtra("signrectDoc_top", AppMembers.sDocumentView.mAktRect.getDocRect().top);
        startCaptureSignatureIntent.putExtra("signrectDoc_right", AppMembers.sDocumentView.mAktRect.getDocRect().right);
        startCaptureSignatureIntent.putExtra("signrectDoc_bottom", AppMembers.sDocumentView.mAktRect.getDocRect().bottom);
        startCaptureSignatureIntent.putExtra("DPI", workstepDocument.getCurrentDPI());
        startCaptureSignatureIntent.putExtra("bundle_aktRectId", AppMembers.sDocumentView.mAktRect.mId);
        startCaptureSignatureIntent.putExtra("bundle_aktWorkstepId", workstepDocument.getWorkstepId ());
        startCaptureSignatureIntent.putExtra("BioVerification", aktSignIsBioVerification);
        // Positioning is read only when the rectangle carries a params bundle. An UNKNOWN
        // positioning type stops the launch with a dialog, and a field without params is launched
        // with no SigPositioning extra.
        if (AppMembers.sDocumentView.mAktRect.mParamsBundle!=null) {
          if ( SignatureParams.getSigPositioning(AppMembers.sDocumentView.mAktRect.mParamsBundle) == SigPositioningType.UNKNOWN ) {
            SIGNificantLog.e("Significant", "captureSignature, SigPositioningType.UNKNOWN, Abbruch!", null );
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WORKSTEP_WRONG_SigPositioningType);
            AppMembers.sIntentIsRunning = false;
          
            AppMembers.sDocumentView.setClickable(true);
            return;
          }
          startCaptureSignatureIntent.putExtra("SigPositioning", SignatureParams.getSigPositioning(AppMembers.sDocumentView.mAktRect.mParamsBundle));
          String fieldDescriptorValue = SignatureParams.getSigFieldDescriptorText(AppMembers.sDocumentView.mAktRect.mParamsBundle);
          if (fieldDescriptorValue != null)
            startCaptureSignatureIntent.putExtra("FieldDescriptor", fieldDescriptorValue);
        }

        // The SDK can veto the capture for this workstep and rectangle. Only EvberelBoolean.False
        // cancels; any other value continues to the launch.
        EvberelBoolean result4usesSignature = SdkEventListenerWrapper.sharedInstance().onCaptureSignature(workstepDocument.getWorkstepId(), AppMembers.sDocumentView.mAktRect.mId);

        if (result4usesSignature == EvberelBoolean.False)
        {
          SIGNificantLog.d("captureSignature: Cancelling due to result of SDK callback 'onCaptureSignature'.");
          AppMembers.sIntentIsRunning = false;

          AppMembers.sDocumentView.setClickable(true);

          return;
        }

        // The page is composed into an image file first. The extra is named
        // background_image_bytes, but it carries the returned file path string.
        String screenshotImagePath = generateCapturesSignatureBackgroundImage(workstepDocument);
        startCaptureSignatureIntent.putExtra("background_image_bytes", screenshotImagePath);

        SIGNificantLog.d("calling captureSignatureIntent!");
        // Started for a result with request code 1, from the current activity.
        AppContext.mCurrentActivity.startActivityForResult(startCaptureSignatureIntent, 1);
      }

      // Every path through the signature-list branch returns here without touching clickability.
      // The abort paths already reset it, and a successful launch leaves the view to the capture
      // activity.
      return;
    }

    // Reached only when the document has no signature list. The view is made clickable again, so
    // the tap is not lost.
    AppMembers.sDocumentView.setClickable(true);
  }

  private static void captureTransactionCodeSignature()
  {
    // When the field's params require a phone number, this method does nothing. Otherwise it shows
    // dialog 94 and sends the transaction code for the active rectangle with false as the second
    // argument.
    boolean isPhoneNumberRequired = SignatureParams.getGenericBooleanParamValue(AppMembers.sDocumentView.mAktRect.mParamsBundle, "isPhoneNumberRequired");
    if (!isPhoneNumberRequired)
    {
      SIGNificantLog.d("Significant, prepareCaptureSignature, Signature is a transaction code signature ... show dialog");
      AppContext.mCurrentActivity.showDialog(94);

      TransactionCodeHandler.sendTransactionCode_v2(AppMembers.sDocumentView.mAktRect, false);
    }
  }

  private static void captureTransactionCodeRemoteSignature(Sig aktSignatureFieldSig)
  {
    SIGNificantLog.d("Significant, prepareCaptureSignature, Signature is a transaction code remote signature ... show dialog");
    // The remote-signature handler is initialised with both the active rectangle and its matching
    // Sig entry before signing starts. startTransactionCodeSigning depends on that state, so this
    // order must be kept.
    RemoteSignatureHandler.sharedInstance().initWithSignature(AppMembers.sDocumentView.mAktRect, aktSignatureFieldSig);
    RemoteSignatureHandler.sharedInstance().startTransactionCodeSigning();
  }

  /**
   * SneakyThrows lets checked exceptions from the drawing and file calls escape undeclared. The
   * current page is composed with its form groups, text annotations, signature rectangles and
   * picture rectangles, written as a PNG at quality 100, and the absolute path is returned.
   * Example: save path "ws/a" on page item 2 gives the file "ws/a_2.png" in the internal workstep
   * directory.
   */
  @SneakyThrows
  private static String generateCapturesSignatureBackgroundImage(WorkstepDocument workstepDocument)
  {
    Canvas canvas = new Canvas();

    final BitmapReference bitmapRefBackgroundImage = AppMembers.sDocumentView.mBitmapRefVector.get(AppMembers.sDocumentView.getCurrentItem());
    // Without a document the pair falls back to doc ref 1, with the view's current item as the
    // page. The key is passed to prepareBackgroundImage as the doc ref and the value as the page.
    final SIGNificantDataPair<Integer, Integer> pageAndDocRefNrPair = workstepDocument != null ? workstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem()) :
                                                                      new SIGNificantDataPair<Integer, Integer>(1, AppMembers.sDocumentView.getCurrentItem());

    Bitmap backgroundImage = Draw.prepareBackgroundImage(canvas,
        bitmapRefBackgroundImage,
        pageAndDocRefNrPair.getValue(),
        pageAndDocRefNrPair.getKey(),
        null,
        InputMode.None,
        workstepDocument.mWorkstepInfo.mPdfForms.getPdfFormsGroups(),
        AppMembers.sDocumentView.mTextAnnotations,
        AppMembers.sDocumentView.mRects,
        AppMembers.sDocumentView.mPictureRects,
        null,
        null,
        null,
        null,
        null,
        null);

    String imagePath = null;
    // If composing yields no bitmap, the path of the page's stored image is returned instead. If
    // opening or writing the file throws, the exception is only printed and the method returns
    // null.
    if (backgroundImage != null)
    {
      GfxFormats imageFileFormat = GfxFormats.png;
      File imageFilePath = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk() + "_" + AppMembers.sDocumentView.getCurrentItem() + "." + imageFileFormat.toString());

      FileOutputStream out = null;
      try
      {
        out = new FileOutputStream(imageFilePath);
        backgroundImage.compress(Bitmap.CompressFormat.PNG, 100, out);

        imagePath = imageFilePath.getAbsolutePath();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        GeneralUtils.closeQuietly(out);
      }
    }
    else
      imagePath = workstepDocument.mBitmapRefVector.get(AppMembers.sDocumentView.getCurrentItem()).getPath2File();

    // Called after writing on either path, including when the composed bitmap is null, so the
    // bitmap is not used after this point.
    Bitmaps.dumpBitmap(backgroundImage);

    return imagePath;
  }

  /**
   * Builds the text drawn under a signature. The date comes first, then "  |  ", then the address
   * line and the country code in brackets. Example: date and location both present give "<date>  |
   * <line> (DE)". With only a location there is no separator. A null config, or one with neither
   * value, gives the empty string.
   */
  private static String getLocationAndDateInformationAsString(SignatureConfig signatureConfig)
  {
    StringBuilder locationAndDateInformationAsString = new StringBuilder();

    if (signatureConfig != null)
    {
      final boolean hasDate = signatureConfig.mLocalTimeInUtc != null;
      // The location is used only when both latitude and longitude are set; a single coordinate is
      // ignored.
      final boolean hasLocation = signatureConfig.mLocationLatitude != null && signatureConfig.mLocationLongitude != null;

      if (hasDate)
      {
        try
        {
          Date localTime = signatureConfig.mLocalTimeInUtc;
          locationAndDateInformationAsString.append(localTime.toLocaleString());
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      if (hasLocation)
      {
        try
        {
          // From API level 24 the DISPLAY locale category is used, on older platforms the plain
          // default locale. getFromLocation asks for at most one address, and any geocoder failure
          // is caught, so the date part is kept.
          Geocoder geocoder = new Geocoder(AppContext.mCurrentActivity, (Build.VERSION.SDK_INT >= 24 ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()));

          List<Address> addresses = geocoder.getFromLocation(signatureConfig.mLocationLatitude, signatureConfig.mLocationLongitude, 1);
          if (!addresses.isEmpty())
          {
            // The separator goes in only if the date part was added first, so a location-only text
            // starts directly with the address.
            if (locationAndDateInformationAsString.length() > 0)
              locationAndDateInformationAsString.append("  |  ");

            Address addr = addresses.get(0);
            if (addr != null)
            {
              SIGNificantLog.d("SigInformation ... location: " + addr.toString());

              // Address line index 1 is used, not index 0. Either this part or the country code
              // may be null, and each is appended only when present.
              String addressLine = addr.getAddressLine(1);
              String countryCode = addr.getCountryCode();

              if (addressLine != null)
                locationAndDateInformationAsString.append(addressLine).append(" ");

              if (countryCode != null)
                locationAndDateInformationAsString.append("(").append(countryCode).append(")");
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    return locationAndDateInformationAsString.toString();
  }

  /**
   * Handles the activity result of the signature capture.
   * @param workstepDocument Correct WorkstepDocument of "application view state"
   */
  public static void handleOnActivityResultCaptureSignature(Intent data, int resultCode, WorkstepDocument workstepDocument)
  {
    // Validates that the result belongs to the open workstep and field. It then loads the captured
    // strokes, converts the capture rectangle to PDF points and builds the Signature with time,
    // location, device data and a rendered image. Finally it picks online, standalone or offline
    // signing. On a missing document or workstep id it shows an error, stops auto-stepping and
    // refreshes the thumbnails outside standalone.
    if (workstepDocument == null ||
        workstepDocument.getWorkstepId() == null)
    {
      SIGNificantLog.d("onActivityResult, REQUESTCODECAPTURE - workstepDocument, Cannot add signature, because " + (workstepDocument == null ?
          "workstepDocument is null" :
          "workstep is null"));

      DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SIGNATURE_RESULT_OTHER_DOCUMENT_ERROR);

      AutoSteppingHandler.sAutostepping = false; // Cancel any Auto-stepping

      if (ThumbnailHandler.sharedInstance().mThumbnailListView != null && !AppContext.isStandaloneApp())
        ThumbnailHandler.sharedInstance().mThumbnailListView.update();

      return;
    }

    SIGNificantLog.d("SignHandler, handleOnActivityResultCaptureSignature!");

    // Die Id des rects wird vom Intent mitgesendet und diesem wird die Unterschrifts-Matrix hinzugefügt
    String aktRectId = data.getExtras().getString("com.evberel.signature.ibundle_aktRectId");
    // The ids come back under the "com.evberel.signature." prefix. If the workstep id differs from
    // the open document's id, the result is dropped with an error dialog, because the user has
    // opened another workstep in the meantime.
    String aktWorkstepId = data.getExtras().getString("com.evberel.signature.ibundle_aktWorkstepId");

    // Abbrechen, wenn es sich nicht um die gleiche workstepID handelt
    if (!aktWorkstepId.equals(workstepDocument.getWorkstepId()))
    {
      SIGNificantLog.d("Cannot add signature, because another workstep is open");

      DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SIGNATURE_RESULT_OTHER_DOCUMENT_ERROR);
      return;
    }

    // If the active rectangle is missing or is not the signed one, the view switches to the signed
    // rectangle and shows its page in full-page zoom. It then switches again, so the signed
    // rectangle is active after the page change too. getPage() is one-based, hence the minus one
    // for the page bitmap index.
    if (AppMembers.sDocumentView.mAktRect == null || AppMembers.sDocumentView.mAktRect.mId == null || !AppMembers.sDocumentView.mAktRect.mId.equals(aktRectId))
    {
      // Jetzt wird auf die EVG der unterschriebenen Unterschrift gewechselt
      AppMembers.sDocumentView.switchToRectWithId(aktRectId);
      AppContext.getDocumentImage().setPageBitmap(AppMembers.sDocumentView.mAktRect.getPage() - 1, AppMembers.sDocumentView.mAktRect.getDocRefNumber (), ZoomMode.FullPage);

      AppMembers.sDocumentView.switchToRectWithId(aktRectId);
    }

    SignatureDataContainer tmpSignatureContainer = null;
    // The file path extra takes precedence over the parcelable extra. A container read from a file
    // has that file deleted straight after loading. If neither key is present, or the path is
    // empty, null is stored on the rectangle.
    if (data.getExtras().containsKey("com.evberel.signature.SignatureDataContainerPath"))
    {
      String pathTmpSignatureContainer = data.getExtras().getString("com.evberel.signature.SignatureDataContainerPath");

      if (!TextUtils.isEmpty(pathTmpSignatureContainer))
      {
        SIGNificantLog.d("SignHandler, handleOnActivityResultCaptureSignature, reading SignatureDataContainer from File!");

        tmpSignatureContainer = SignatureDataContainer.loadFromFile(pathTmpSignatureContainer);

        File signDataContainerFile = new File(pathTmpSignatureContainer);
        signDataContainerFile.delete();
      }
    }
    else if (data.getExtras().containsKey("com.evberel.signature.SignatureDataContainer"))
    {
      SIGNificantLog.d("SignHandler, handleOnActivityResultCaptureSignature, reading SignatureDataContainer from Bundle!");

      tmpSignatureContainer = data.getExtras().getParcelable("com.evberel.signature.SignatureDataContainer");
    }
    AppMembers.sDocumentView.mAktRect.setSignatureData(tmpSignatureContainer);

    int[] sigColors = data.getExtras().getIntArray("com.evberel.signature.SignatureColors");
    float[] sigThicknesses = data.getExtras().getFloatArray("com.evberel.signature.Thicknesses");

    RectF signRectInDocSpace = new RectF(data.getExtras().getFloat("com.evberel.signature.SignAreaDocLeft"),
        data.getExtras().getFloat("com.evberel.signature.SignAreaDocTop"),
        data.getExtras().getFloat("com.evberel.signature.SignAreaDocRight"),
        data.getExtras().getFloat("com.evberel.signature.SignAreaDocBottom"));

    // All four values are converted from capture pixels to PDF points with the document's current
    // DPI, the same DPI that was sent to the capture activity.
    float width_pts = Calculate.Pixel2Points(signRectInDocSpace.width(), workstepDocument.getCurrentDPI());
    float height_pts = Calculate.Pixel2Points(signRectInDocSpace.height(), workstepDocument.getCurrentDPI());
    float x_pts = Calculate.Pixel2Points(signRectInDocSpace.left, workstepDocument.getCurrentDPI());
    float y_pts = Calculate.Pixel2Points(signRectInDocSpace.top, workstepDocument.getCurrentDPI());

    // Page height in points
    float pdf_height_pts;
    try
    {
      // The page height is looked up with the document page index plus one and the doc ref number.
      // Any failure, for example a missing page size, shows a document-view error and stops before
      // anything is signed. Worked example for the y flip that follows: page height 842 pt, field
      // height 50 pt and top 100 pt give y = 842 − 50 − 100 = 692 pt from the bottom.
      pdf_height_pts = workstepDocument.mWorkstepInfo.mPageSizes.get(workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex + 1, workstepDocument.mDocRefNumber)).getHeight();
    }
    catch (Exception ex)
    {
      SIGNificantLog.e("SignHandler, handleOnActivityResultCaptureSignature, Cannot add signature", ex);
      DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SIGNATURE_RESULT_DOCUMENT_VIEW_ERROR);

      return;
    }

    // PDF y axis starts at the bottom of the page
    y_pts = (float) Math.rint(pdf_height_pts - height_pts - y_pts);

    // Signaturefeld erstellen
    Signature tmpSigField = new Signature();

    try
    {
      // If the rectangle's signature data cannot be read, both auto-stepping flags are cleared but
      // signing continues, with the field's data left unset.
      tmpSigField.mSignatureData = AppMembers.sDocumentView.mAktRect.getSignatureData();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      AutoSteppingHandler.sAutostepping = false;
      AutoSteppingHandler.sAutosteppingPaused = false;
    }

    // The server counts as licensed only when license info exists and is not a demo license. The
    // handler's useDemoCertificate result then sets whether this signature uses the demo
    // certificate.
    LicenseCombinationHandler.sharedInstance().updateIsServerLicensed(workstepDocument.mClientLicenseInformation != null && !workstepDocument.mClientLicenseInformation.isDemoLicense());

    tmpSigField.mSignatureID = AppMembers.sDocumentView.mAktRect.mId;
    tmpSigField.mSignatureIsAdhoc = AppMembers.sDocumentView.mAktRect.isSignatureAdhoc();
    tmpSigField.mPositionOfSigField = new SigFieldPosition();
    // These point values are provisional. generateBitmapFromSignature later overwrites x, y, width
    // and height from the enlarged document rectangle.
    tmpSigField.mPositionOfSigField.x = x_pts;
    tmpSigField.mPositionOfSigField.y = y_pts;
    tmpSigField.mPositionOfSigField.height = height_pts;
    tmpSigField.mPositionOfSigField.width = width_pts;
    tmpSigField.mPositionOfSigField.PageNr = AppMembers.sDocumentView.mAktRect.getPage();
    tmpSigField.mPositionOfSigField.mDocRefNumber = AppMembers.sDocumentView.mAktRect.getDocRefNumber();
    tmpSigField.setUseDemoCertificate(LicenseCombinationHandler.sharedInstance().useDemoCertificate());

    // Signature config with the local signing time
    tmpSigField.mSignatureConfig = new SignatureConfig();
    // The signing time is taken when the result is processed, not when the strokes were drawn.
    tmpSigField.mSignatureConfig.mLocalTimeInUtc = new Date();
    tmpSigField.mSigType = AppMembers.sDocumentView.mAktRect.getSigType();

    // Write location information, if enabled in the preferences
    SharedPreferences prefs = AppContext.mPreferences;
    // Location is stored only when the preference is on and the listener holds both coordinates.
    // LocationHandler.sLocationListener must be non-null, because it is read before the coordinate
    // checks.
    boolean saveLocation = prefs.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_location),
                                            AppContext.mResources.getBoolean(R.bool.pref_default_location_use));

    final MyLocationListener tmpLocationListener = LocationHandler.sLocationListener;
    if (saveLocation && tmpLocationListener.getLatitude() != null && tmpLocationListener.getLongitude() != null)
    {
      tmpSigField.mSignatureConfig.mLocationLatitude = tmpLocationListener.getLatitude();
      tmpSigField.mSignatureConfig.mLocationLongitude = tmpLocationListener.getLongitude();

      SIGNificantLog.d("DocumentImage onActivityResult, Latitude: " + tmpLocationListener.getLatitude() +  ", and Longitude: " + tmpLocationListener.getLongitude() + " stored to signature.");
    }

    prefs = AppContext.mPreferences;
    // The date format preference is stored on the rectangle each time a signature is added, so a
    // changed setting takes effect on the next signature.
    String dateFormat = prefs.getString(AppContext.mResources.getString(R.string.pref_key_dateformat),
                                        AppContext.mResources.getString(R.string.pref_default_dateformat));
    AppMembers.sDocumentView.mAktRect.setDateFormat(dateFormat);


    WorkstepWebserviceRequestData wwrd = new WorkstepWebserviceRequestData();
    wwrd.mWebServiceCall = WebServiceCall.SignWorkstepDocument_v2;
    wwrd.mDocRefNumber = AppMembers.sDocumentView.mAktRect.getDocRefNumber();

    // Margin around the bounding box, unless the signature is placed within the field
    int borderWidth = (SignatureParams.getSigPositioning(AppMembers.sDocumentView.mAktRect.mParamsBundle) == SigPositioningType.withinfield) ?
                              0 : 2;
    // The bounding box from the capture activity is in screen pixels. Outside withinfield
    // positioning it grows by 2 px on every side. Example: box (10, 20, 110, 70) becomes (8, 18,
    // 112, 72), while withinfield keeps it unchanged.
    wwrd.mAktSignBoundingRect = new RectF(
        data.getExtras().getFloat("com.evberel.signature.SignatureBoundingBoxLeft") - borderWidth,
        data.getExtras().getFloat("com.evberel.signature.SignatureBoundingBoxTop") - borderWidth,
        data.getExtras().getFloat("com.evberel.signature.SignatureBoundingBoxRight") + borderWidth,
        data.getExtras().getFloat("com.evberel.signature.SignatureBoundingBoxBottom") + borderWidth);

    // Diese Matrix wird 1:1 von der CaptureSignatureActivity übernommen
    float[] values = data.getExtras().getFloatArray("com.evberel.signature.Screen2DocMatrix");
    // The screen-to-document matrix from the capture activity is used unchanged.
    // generateBitmapFromSignature maps the enlarged bounding box through it into mNewDocRect.
    wwrd.mScreen2DocMatrix.setValues(values);

    // Besides returning the image, this call sets mNewDocRect and rewrites the position of the
    // field in points, so every point value used later comes from the enlarged rectangle.
    tmpSigField.mSignatureImage = generateBitmapFromSignature(wwrd,
                                                              tmpSigField.mPositionOfSigField,
                                                              tmpSigField.getUseDemoCertificate(),
                                                              tmpSigField.mSignatureConfig,
                                                              sigColors,
                                                              sigThicknesses,
                                                              aktWorkstepId,
                                                              workstepDocument);

    if (AppContext.isClientApp())
    {
      String additionalDeviceInformationFromSignatureData = null;
      // Device information is the container's device string followed by the SDK's extra string. A
      // missing part counts as "". Example: only the SDK string present gives just that string,
      // and if both are missing it is the empty string.
      if (tmpSignatureContainer != null && tmpSignatureContainer.getDeviceInfo() != null && tmpSignatureContainer.getDeviceInfo().Device != null)
        additionalDeviceInformationFromSignatureData = tmpSignatureContainer.getDeviceInfo().Device.toString();

      // Write additional device information for logging (only in the client app)
      String deviceInformation = SdkEventListenerWrapper.sharedInstance().getAdditionalDeviceInformation();

      if (tmpSigField.mAdditionalInformationConfigValues == null)
        tmpSigField.mAdditionalInformationConfigValues = new AdditionalInformationConfigValues();

      tmpSigField.mAdditionalInformationConfigValues.mDeviceInformation = (additionalDeviceInformationFromSignatureData != null ? additionalDeviceInformationFromSignatureData : "")
                                                                          + (deviceInformation != null ? deviceInformation : "");

      // The allowed-types id is copied only when the rectangle has an AllowedSignatureTypes
      // object; otherwise mSigTypeId is not set.
      AllowedSignatureTypes allowedSigTypes = AppMembers.sDocumentView.mAktRect.mAllowedSigTypes;
      if (allowedSigTypes != null)
        tmpSigField.mAdditionalInformationConfigValues.mSigTypeId = allowedSigTypes.mId;
    }

    wwrd.mSignatureConfig = tmpSigField;
    wwrd.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

    // inform SDK callback listener, if present
    SdkEventListenerWrapper.sharedInstance().onCaptureSignatureResult(workstepDocument.getWorkstepId(), tmpSigField.mSignatureID, resultCode);

    // Bio verification is on only when the returned status equals
    // CaptureSignature.BIO_VERIFICATION_REQUEST. A missing status defaults to −1 and counts as
    // off.
    boolean useBioVerification = (data.getIntExtra("status", -1) == CaptureSignature.BIO_VERIFICATION_REQUEST);
    wwrd.mUseBioVerification = useBioVerification;

    SharedPreferences sharedPref = AppContext.mPreferences;
    boolean useImmediateSignConnection = AppContext.isClientApp() &&
                                         sharedPref.getBoolean(AppContext.mResources.getString(R.string.pref_key_immediate_sign_connection),
                                                               AppContext.mResources.getBoolean(R.bool.pref_default_immediate_sign_connection));

    // In immediate-sign mode the signature always goes online, whatever the offline flag or the
    // document's syncable state, and the thumbnails are refreshed.
    if (useImmediateSignConnection)
    {
      onlineSign(wwrd, workstepDocument);

      if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
        ThumbnailHandler.sharedInstance().mThumbnailListView.update();

      return;
    }

    // Choice of signing path: the standalone app always signs locally with PDF signing. Online
    // mode with a non-syncable document, or any bio-verification capture, goes to the server.
    // Everything else gets its text annotations applied and is signed offline.
    if (AppContext.isStandaloneApp())
    {
      SIGNificantLog.d("SignHandler, handleOnActivityResultCaptureSignature, calling standaloneSign!");
      standaloneSign(wwrd, tmpSigField, workstepDocument);
    }
    else if ((!AppMembers.sIsOffline && !workstepDocument.isSyncable()) || wwrd.mUseBioVerification)
      onlineSign(wwrd, workstepDocument);
    else
    {
      TextAnnotateHandler.offlineTextAnnotate(wwrd, workstepDocument);

      SIGNificantLog.d("SignHandler, handleOnActivityResultCaptureSignature, calling offlineSign!");
      offlineSign(wwrd, workstepDocument);
    }

    // Standalone is skipped here because standaloneSign refreshes the thumbnails itself once its
    // background thread finishes.
    if (ThumbnailHandler.sharedInstance().mThumbnailListView != null && !AppContext.isStandaloneApp())
      ThumbnailHandler.sharedInstance().mThumbnailListView.update();
  }

  public static void handleDummyRemoteSignatureSignResult(final AbstractWebServiceResult webServiceResult)
  {
    // The probe task is fetched and then removed from the pool under the id used when it was
    // enqueued. Removing it lets the next tap start a fresh probe.
    ConfigChangeAwareAsyncTask dummyWebServiceConnectionTask = ThreadPool.sharedInstance().get("DummyWebServiceConnectionTask_" + DummyWebServiceConnectionAction.RemoteSignature);
    ThreadPool.sharedInstance().remove("DummyWebServiceConnectionTask_" + DummyWebServiceConnectionAction.RemoteSignature);

    // keep the progress dialog open for at least 2 seconds after the task was started
    long delayForProgressDialogShowInMillis = dummyWebServiceConnectionTask != null ?
        2000L -
        Math.abs(Calendar.getInstance().getTimeInMillis() - dummyWebServiceConnectionTask.getCallExecutionStartedInTimeMillis()) :
        2000L;
    // The no-argument Handler binds to the calling thread's Looper, so this must run on a thread
    // that has one. The delay is 2000 ms minus the task's running time, floored at 0. Example:
    // started 500 ms ago gives 1500 ms, started 3000 ms ago gives 0. A task that was not found
    // gives the full 2000 ms.
    final Handler handler = new Handler();
    handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        AppContext.mCurrentActivity.removeDialog(55);

        // A null result or an ErrorInfo means the server is unreachable. The unavailable dialog is
        // shown, both auto-stepping flags are reset, and autoStepNext is called. Any other result
        // resumes capture as a second pass.
        if (webServiceResult == null || (webServiceResult instanceof ErrorInfo))
        {
          DialogHandler.getInstance().setFragmentManager(AppContext.getDocumentImage());
          DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.REMOTE_SIGNATURE_WEBSERVICE_UNAVAILABLE);

          AutoSteppingHandler.sAutostepping = false;
          AutoSteppingHandler.sAutosteppingPaused = false;

          AutoSteppingHandler.autoStepNext();

          return;
        }

        processCaptureSignature(true, WorkstepDocumentHandler.mWorkstepDocument);
      }
    }, Math.max(0, delayForProgressDialogShowInMillis));
  }

  /**
   * Same delayed-dialog pattern as the remote-signature variant, keyed on the ImmediateSign id. On
   * failure it only shows the unavailable dialog and leaves auto-stepping untouched.
   */
  public static void handleImmediateSignResult(final AbstractWebServiceResult webServiceResult)
  {
    ConfigChangeAwareAsyncTask dummyWebServiceConnectionTask = ThreadPool.sharedInstance().get("DummyWebServiceConnectionTask_" + DummyWebServiceConnectionAction.ImmediateSign);
    ThreadPool.sharedInstance().remove("DummyWebServiceConnectionTask_" + DummyWebServiceConnectionAction.ImmediateSign);

    // keep the progress dialog open for at least 2 seconds after the task was started
    long delayForProgressDialogShowInMillis = dummyWebServiceConnectionTask != null ?
        2000L -
        Math.abs(Calendar.getInstance().getTimeInMillis() - dummyWebServiceConnectionTask.getCallExecutionStartedInTimeMillis()) :
        2000L;
    final Handler handler = new Handler();
    handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        AppContext.mCurrentActivity.removeDialog(55);

        if (webServiceResult == null || (webServiceResult instanceof ErrorInfo))
        {
          DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.IMMEDIATE_SIGN_WEBSERVICE_UNAVAILABLE);

          return;
        }

        processCaptureSignature(true, WorkstepDocumentHandler.mWorkstepDocument);
      }
    }, Math.max(0, delayForProgressDialogShowInMillis));
  }

  /**
   * Signs a remote transaction-code field with a signature image and signing time supplied by the
   * caller. No strokes are drawn here. The field position comes from the active rectangle, the
   * password and OTP strings go into the additional information, and the request always goes to
   * the server as SignWorkstepDocument_v2.
   */
  public static void handleTransactionCodeRemoteSignatureSignButtonClick(Bitmap signatureImage,
                                                                         String namirialDevicePassword,
                                                                         String namirialOtp,
                                                                         Date localTimeInUtc,
                                                                         String transactionId,
                                                                         WorkstepDocument workstepDocument)
  {
    // A missing document, workstep id, current view or page bitmap clears both auto-stepping flags
    // and returns. A missing active rectangle, checked next, returns without touching them.
    if (workstepDocument == null ||
        workstepDocument.getWorkstepId() == null ||
        AppMembers.sDocumentView.getCurView() == null ||
        AppMembers.sDocumentView.getCurView().getBitmap() == null)
    {
      SIGNificantLog.d("handleTransactionCodeRemoteSignatureSignButtonClick, workstep document oder workstepid sind null!");
      AutoSteppingHandler.sAutostepping = false;
      AutoSteppingHandler.sAutosteppingPaused = false;
      return;
    }

    SignatureRectangle aktRect = AppMembers.sDocumentView.mAktRect;
    if (aktRect == null)
      return;

    // Unlike the capture path, the y flip here uses the height of the current page bitmap in
    // points rather than the stored page size. Example: bitmap height 842 pt, field height 60 pt
    // and top 200 pt give y = 582 pt.
    float width_pts = Calculate.Pixel2Points(aktRect.getDocRect().width(), workstepDocument.getCurrentDPI());
    float height_pts = Calculate.Pixel2Points(aktRect.getDocRect().height(), workstepDocument.getCurrentDPI());
    float x_pts = Calculate.Pixel2Points(aktRect.getDocRect().left, workstepDocument.getCurrentDPI());
    float y_pts = Calculate.Pixel2Points(aktRect.getDocRect().top, workstepDocument.getCurrentDPI());

    // Page bitmap height in points
    float bitmapHeightInPoints = Calculate.Pixel2Points(AppMembers.sDocumentView.getCurView().getBitmap().getHeight(), workstepDocument.getCurrentDPI());

    // PDF y axis starts at the bottom of the page
    y_pts = (float) Math.rint(bitmapHeightInPoints - height_pts - y_pts);

    // Ein Signaturfeld erstellen
    Signature tmpSigField = new Signature();

    // No captured container exists on this path, so a fresh SignatureDataContainer built with true
    // is attached as the field's data.
    tmpSigField.mSignatureData = new SignatureDataContainer(true);

    tmpSigField.mSignatureID = aktRect.mId;
    tmpSigField.mSignatureIsAdhoc = aktRect.isSignatureAdhoc();
    tmpSigField.mPositionOfSigField = new SigFieldPosition();
    tmpSigField.mPositionOfSigField.x = x_pts;
    tmpSigField.mPositionOfSigField.y = y_pts;
    tmpSigField.mPositionOfSigField.height = height_pts;
    tmpSigField.mPositionOfSigField.width = width_pts;
    tmpSigField.mPositionOfSigField.PageNr = AppMembers.sDocumentView.mAktRect.getPage();
    tmpSigField.mPositionOfSigField.mDocRefNumber = AppMembers.sDocumentView.mAktRect.getDocRefNumber();
    tmpSigField.mPositionOfSigField.mDocRefNumber = aktRect.getDocRefNumber();

    // Signature config with the given signing time
    tmpSigField.mSignatureConfig = new SignatureConfig();
    tmpSigField.mSignatureConfig.mLocalTimeInUtc = localTimeInUtc;

    // Write location information, if enabled in the preferences
    SharedPreferences prefs = AppContext.mPreferences;
    // Same location rule as the capture path: the preference must be on and both coordinates
    // present, and LocationHandler.sLocationListener must be set.
    boolean saveLocation = prefs.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_location),
                                            AppContext.mResources.getBoolean(R.bool.pref_default_location_use));

    final MyLocationListener tmpLocationListener = LocationHandler.sLocationListener;
    if (saveLocation && tmpLocationListener.getLatitude() != null && tmpLocationListener.getLongitude() != null)
    {
      tmpSigField.mSignatureConfig.mLocationLatitude = tmpLocationListener.getLatitude();
      tmpSigField.mSignatureConfig.mLocationLongitude = tmpLocationListener.getLongitude();

      SIGNificantLog.d("DocumentImage handleTransactionCodeRemoteSignatureSignButtonClick, Latitude: " + tmpLocationListener.getLatitude() +  ", and Longitude: " + tmpLocationListener.getLongitude() + " stored to signature.");
    }

    AdditionalInformationConfigValues additionalInformationConfigValues = new AdditionalInformationConfigValues();
    {
      tmpSigField.mAdditionalInformationConfigValues = additionalInformationConfigValues;

      additionalInformationConfigValues.mNamirialDevicePassword = namirialDevicePassword;
      additionalInformationConfigValues.mNamirialOtp = namirialOtp;

      AllowedSignatureTypes allowedSigTypes = aktRect.mAllowedSigTypes;
      if (allowedSigTypes != null)
        tmpSigField.mAdditionalInformationConfigValues.mSigTypeId = allowedSigTypes.mId;
    }

    TransactionCodeSignatureValues transactionCodeSignatureValues = new TransactionCodeSignatureValues();
    {
      tmpSigField.mTransactionCodeSignatureValues = transactionCodeSignatureValues;

      transactionCodeSignatureValues.transactionId = transactionId;
    }

    prefs = AppContext.mPreferences;
    String dateFormat = prefs.getString(AppContext.mResources.getString(R.string.pref_key_dateformat),
                                        AppContext.mResources.getString(R.string.pref_default_dateformat));
    AppMembers.sDocumentView.mAktRect.setDateFormat(dateFormat);


    WorkstepWebserviceRequestData wwrd = new WorkstepWebserviceRequestData();
    wwrd.mWebServiceCall = WebServiceCall.SignWorkstepDocument_v2;

    // The bounding rectangle here is in PDF points, built from the flipped y, while the copied doc
    // rectangle stays in document pixels. This is unlike the capture path, where the bounding box
    // arrives in screen pixels.
    RectF newAktSignBoundingRect = new RectF(x_pts,
        y_pts,
        x_pts + width_pts,
        y_pts + height_pts);
    wwrd.mAktSignBoundingRect = newAktSignBoundingRect;

    RectF newDocRect = new RectF(aktRect.getDocRect());
    wwrd.mNewDocRect = newDocRect;

    tmpSigField.mSignatureImage = signatureImage;

    wwrd.mSignatureConfig = tmpSigField;
    wwrd.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

    // Any earlier sign task is removed before the new one is stored in the shared field, so only
    // one sign task is kept there at a time. sOfflineResult is cleared because this result will
    // come from the server.
    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

    SIGNificantLog.d("handleTransactionCodeRemoteSignatureSignButtonClick, start des SignWorkstepDocument_v2 backgroundtasks!");

    AppMembers.sOfflineResult = null;

    DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
    DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();

    // The auth headers are set before they are copied into the shared AppMembers.sWebService. The
    // remaining setup matches onlineSign, with a list holding just this one request.
    WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre,
                                                workstepDocument.mServerUsername,
                                                workstepDocument.mServerPassword,
                                                workstepDocument,
                                                false);

    AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
    AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
    DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
    DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(workstepDocument).toXMLString());
    DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogSignMessage);
    DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogSignTitle);
    SIGNificantLog.d("onActivityResult, SignWorkstepDocument_v2, page der mAktRect: " + AppMembers.sDocumentView.mAktRect.getPage() + ", aktPage: " + AppMembers.sDocumentView.getCurrentItem());

    ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
    workstepWebserviceRequestDataArrayList.add(wwrd);

    DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;

    DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.SignWorkstepDocument_v2);
  }

  /**
   * Signs a transaction-code field with the token the user entered. The position is built from the
   * active rectangle as in the remote variant, and the image is rendered from the phone number,
   * transaction id and token. The document is then signed offline and synced, or sent to the
   * server directly.
   */
  public static void handleTransactionCodeSignButtonClick(SendTransactionCodeInformation transactionCodeInformation,
                                                           String enteredToken,
                                                           WorkstepDocument workstepDocument)
  {
    // The entered token is written to the debug log before the early return.
    if (workstepDocument == null ||
        workstepDocument.getWorkstepId() == null ||
        AppMembers.sDocumentView.getCurView() == null ||
        AppMembers.sDocumentView.getCurView().getBitmap() == null)
    {
      SIGNificantLog.d("handleTransactionCodeSignButtonClick, enteredToken: " + enteredToken + ", workstep document oder workstepid sind null!");
      AutoSteppingHandler.sAutostepping = false;
      AutoSteppingHandler.sAutosteppingPaused = false;
      return;
    }

    SignatureRectangle aktRect = AppMembers.sDocumentView.mAktRect;
    if (aktRect == null)
      return;

    float width_pts = Calculate.Pixel2Points(aktRect.getDocRect().width(), workstepDocument.getCurrentDPI());
    float height_pts = Calculate.Pixel2Points(aktRect.getDocRect().height(), workstepDocument.getCurrentDPI());
    float x_pts = Calculate.Pixel2Points(aktRect.getDocRect().left, workstepDocument.getCurrentDPI());
    float y_pts = Calculate.Pixel2Points(aktRect.getDocRect().top, workstepDocument.getCurrentDPI());

    // Page bitmap height in points
    float bitmapHeightInPoints = Calculate.Pixel2Points(AppMembers.sDocumentView.getCurView().getBitmap().getHeight(), workstepDocument.getCurrentDPI());

    // PDF y axis starts at the bottom of the page
    y_pts = (float) Math.rint(bitmapHeightInPoints - height_pts - y_pts);

    // Ein Signaturfeld erstellen
    Signature tmpSigField = new Signature();

    tmpSigField.mSignatureData = new SignatureDataContainer(true);

    tmpSigField.mSignatureID = aktRect.mId;
    tmpSigField.mSignatureIsAdhoc = aktRect.isSignatureAdhoc();
    tmpSigField.mPositionOfSigField = new SigFieldPosition();
    tmpSigField.mPositionOfSigField.x = x_pts;
    tmpSigField.mPositionOfSigField.y = y_pts;
    tmpSigField.mPositionOfSigField.height = height_pts;
    tmpSigField.mPositionOfSigField.width = width_pts;
    tmpSigField.mPositionOfSigField.PageNr = AppMembers.sDocumentView.mAktRect.getPage();
    tmpSigField.mPositionOfSigField.mDocRefNumber = AppMembers.sDocumentView.mAktRect.getDocRefNumber();
    tmpSigField.mPositionOfSigField.mDocRefNumber = aktRect.getDocRefNumber();

    // Signature config with the local signing time
    tmpSigField.mSignatureConfig = new SignatureConfig();
    tmpSigField.mSignatureConfig.mLocalTimeInUtc = new Date();

    // Write location information, if enabled in the preferences
    SharedPreferences prefs = AppContext.mPreferences;
    boolean saveLocation = prefs.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_location),
                                            AppContext.mResources.getBoolean(R.bool.pref_default_location_use));

    final MyLocationListener tmpLocationListener = LocationHandler.sLocationListener;
    if (saveLocation && tmpLocationListener.getLatitude() != null && tmpLocationListener.getLongitude() != null)
    {
      tmpSigField.mSignatureConfig.mLocationLatitude = tmpLocationListener.getLatitude();
      tmpSigField.mSignatureConfig.mLocationLongitude = tmpLocationListener.getLongitude();

      SIGNificantLog.d("DocumentImage onActivityResult, Latitude: " + tmpLocationListener.getLatitude() +  ", and Longitude: " + tmpLocationListener.getLongitude() + " stored to signature.");
    }

    TransactionCodeSignatureValues transactionCodeSignatureValues = new TransactionCodeSignatureValues();
    {
      tmpSigField.mTransactionCodeSignatureValues = transactionCodeSignatureValues;

      transactionCodeSignatureValues.transactionId = transactionCodeInformation.getTransactionId();
      transactionCodeSignatureValues.transactionToken = enteredToken;
    }

    prefs = AppContext.mPreferences;
    String dateFormat = prefs.getString(AppContext.mResources.getString(R.string.pref_key_dateformat),
                                        AppContext.mResources.getString(R.string.pref_default_dateformat));
    AppMembers.sDocumentView.mAktRect.setDateFormat(dateFormat);


    WorkstepWebserviceRequestData wwrd = new WorkstepWebserviceRequestData();
    wwrd.mWebServiceCall = WebServiceCall.SignWorkstepDocument_v2;

    RectF newAktSignBoundingRect = new RectF(x_pts,
                                             y_pts,
                                             x_pts + width_pts,
                                             y_pts + height_pts);
    wwrd.mAktSignBoundingRect = newAktSignBoundingRect;

    RectF newDocRect = new RectF(aktRect.getDocRect());
    wwrd.mNewDocRect = newDocRect;

    // This license check also requires isLicensed(), which the capture path does not check. It has
    // to run before useDemoCertificate is read in the next call.
    LicenseCombinationHandler.sharedInstance().updateIsServerLicensed(workstepDocument.mClientLicenseInformation != null && !workstepDocument.mClientLicenseInformation.isDemoLicense() && workstepDocument.mClientLicenseInformation.isLicensed());
    tmpSigField.mSignatureImage = generateBitmapFromTransactionCodeSignature(wwrd,
                                                                             LicenseCombinationHandler.sharedInstance().useDemoCertificate(),
                                                                             tmpSigField.mSignatureConfig,
                                                                             transactionCodeInformation,
                                                                             enteredToken,
                                                                             workstepDocument.getWorkstepId());

    wwrd.mSignatureConfig = tmpSigField;
    wwrd.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

    // Offline mode or a syncable document signs locally and then starts a sync through the SDK
    // manager, so the server gets the result straight away. Otherwise the request is sent online
    // as SignWorkstepDocument_v2.
    if ((AppMembers.sIsOffline || workstepDocument.isSyncable()) && !wwrd.mUseBioVerification)
    {
      TextAnnotateHandler.offlineTextAnnotate(wwrd, workstepDocument);

     offlineSign(wwrd, workstepDocument);

      SdkManager.sharedInstance().syncWorkstepDocument();
    }
    else
    {
      DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

      SIGNificantLog.d("onActivityResult, start des SignWorkstepDocument_v2 backgroundtasks!");

      AppMembers.sOfflineResult = null;

      DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
      DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();

      WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);

      AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
      AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
      DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
      DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(workstepDocument).toXMLString());
      DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogSignMessage);
      DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogSignTitle);
      SIGNificantLog.d("onActivityResult, SignWorkstepDocument_v1, page der mAktRect: " + AppMembers.sDocumentView.mAktRect.getPage() + ", aktPage: " + AppMembers.sDocumentView.getCurrentItem());

      ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
      workstepWebserviceRequestDataArrayList.add(wwrd);

      DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;

      DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.SignWorkstepDocument_v2);
    }
  }

  /**
   * A certificate supplied through StandaloneSdkManager always wins. Otherwise a raw resource is
   * looked up by name in the app package. An id of 0 means it is absent and throws a
   * RuntimeException, which in standaloneSign is caught by its thread's catch block.
   */
  private static SignatureCryptographicDataCertificate getSigningCertificate()
  {
    SignatureCryptographicDataCertificate certificateFromApiIntegrator = StandaloneSdkManager.sharedInstance().getCustomSigningCertificate();
    if (certificateFromApiIntegrator != null)
      return certificateFromApiIntegrator;

    int certificateResourceId = AppContext.mResources.getIdentifier("namirial_gmbh", "raw", AppContext.mContext.getPackageName());
    if (certificateResourceId == 0)
      throw new RuntimeException("Signing vendor certificate was not found in resources!");

    SignatureCryptographicDataCertificate namirialCertificate = new SignatureCryptographicDataCertificate();
    namirialCertificate.mCertificateResourceId = certificateResourceId;
    namirialCertificate.mCertificatePassword = "<certificate-password>";

    return namirialCertificate;
  }

  /**
   * Three outcomes, checked in order. If the license handler hides the powered-by text, the result
   * is Dont. Otherwise a free-sign workstep gives DontBecauseFreeWorkstepSignsAvailable, and
   * everything else gives Do.
   */
  public static ShowSignedWithResult getShowSignedWithResult(boolean workstepIsFreeSign)
  {
    if (!LicenseCombinationHandler.sharedInstance().showPoweredByText())
    {
      return ShowSignedWithResult.Dont;
    }

    if (workstepIsFreeSign)
    {
      return ShowSignedWithResult.DontBecauseFreeWorkstepSignsAvailable;
    }

    return ShowSignedWithResult.Do;
  }

  public static boolean showSigLocationAndDate()
  {
    SharedPreferences prefs = AppContext.mPreferences;

    // Returns false when the preferences are not yet available; otherwise the user setting, with
    // the resource boolean as the default.
    return prefs != null ? prefs.getBoolean(AppContext.mResources.getString(R.string.pref_key_show_date_location_signature),
                                AppContext.mResources.getBoolean(R.bool.pref_default_show_date_location_signature)) :
               false;
  }

  /* =================================
     ============ private ============
     ================================= */

  private static Bitmap generateBitmapFromTransactionCodeSignature(WorkstepWebserviceRequestData wwrd,
                                                                   boolean useDemoCertificate,
                                                                   SignatureConfig signReferenceData,
                                                                   SendTransactionCodeInformation transactionCodeInformation,
                                                                   String enteredToken,
                                                                   String aktWorkstepId)
  {
    // Renders the transaction-code evidence into a transparent bitmap as wide as the bounding
    // rectangle. Three centred grey lines are drawn at the top: phone number, transaction id and
    // token. Optional powered-by and location/date lines go at the bottom. It grows the bounding
    // and doc rectangles by the added height, and it returns null on out-of-memory or when no
    // transaction information is given.
    SignatureRectangle aktRect = AppMembers.sDocumentView.mAktRect;
    RectF signrectBounding = wwrd.mAktSignBoundingRect;

    Paint paint = new Paint();
    Canvas tmpCanvas = new Canvas();
    Path tmpPath = new Path();
    tmpPath.incReserve(200);

    // smoothness
    paint.setAntiAlias(true);
    paint.setDither(true);
    paint.setFilterBitmap(true);

    // The width and height are rounded from the bounding rectangle, which is in points on this
    // path, so the bitmap's pixel size equals the field size in points.
    final int rectWidth = (int) Math.rint(signrectBounding.width());
    final int rectHeight = (int) Math.rint(signrectBounding.height());

    // free workstep counting only exists in the client app
    WorkstepCounter workstepCounter = null;
    // The defaults of −1 and "" apply outside the client app. A dialog flag of −1 matches neither
    // the greater-than-zero nor the zero branch at the end, so no free-workstep dialog is shown
    // there.
    int freeWorkstepsLeft = -1;
    ShowSignedWithResult showSignedWithResult;
    int showFreeWorkstepsLeftDialog = -1;
    String nextNewCounterDate = "";
    if (AppContext.isClientApp())
    {
      workstepCounter = WorkstepCounter.sharedInstance();
      WorkstepFreeCounterlistCheckResult workstepFreeCounterlistCheckResult = workstepCounter.check4Workstep2BAdded2FreeCounterList(aktWorkstepId);
      boolean freeWorkstepIsAvailable = WorkstepCounter.isFreeSigningAvailable(workstepFreeCounterlistCheckResult);
      freeWorkstepsLeft = workstepCounter.getFreeWorkstepsLeft();
      showSignedWithResult = SignHandler.getShowSignedWithResult(freeWorkstepIsAvailable);
      showFreeWorkstepsLeftDialog = WorkstepCounter.showFreeWorkstepsLeftDialog(workstepFreeCounterlistCheckResult,
                                                                                showSignedWithResult,
                                                                                freeWorkstepsLeft);
      nextNewCounterDate = workstepCounter.getNextNewCounterDate().toLocaleString();
    }
    else
      showSignedWithResult = SignHandler.getShowSignedWithResult(false);

    final boolean showPoweredByText = WorkstepCounter.showSignedWith(showSignedWithResult);
    boolean showSigLocationAndDate = SignHandler.showSigLocationAndDate();

    Rect poweredByTextRect = new Rect();
    Rect locationAndDateTextRect = new Rect();
    String locationAndDateText = null;
    String poweredByText = null;
    int poweredByTextSize = 0;
    int locationAndDateTextSize = 0;
    int poweredByTextWidth = 0;
    int locationAndDateTextWidth = 0;
    if (showSigLocationAndDate || showPoweredByText)
    {
      locationAndDateText = getLocationAndDateInformationAsString(signReferenceData);
      poweredByText = AppContext.mResources.getString(R.string.powered_by_text);
      // If the localized resource does not contain the expected marker text, a fixed English
      // fallback is used instead.
      if (!poweredByText.contains("signing-vendor.example"))
        poweredByText = "Signed with signing-vendor.example";

      // Shrink the text sizes until the texts fit into the signature width
      if (showPoweredByText)
      {
        // The start size uses integer division, for example a height of 100 gives 100 / 8 = 12.
        // The loop then lowers the size by one until the measured width fits within rectWidth.
        poweredByTextSize = Math.round(rectHeight / 8);
        paint.setTextSize(poweredByTextSize);
        paint.getTextBounds(poweredByText, 0, poweredByText.length(), poweredByTextRect);
        poweredByTextWidth = poweredByTextRect.width();

        while (poweredByTextWidth > rectWidth)
        {
          poweredByTextSize--;
          paint.setTextSize(poweredByTextSize);
          paint.getTextBounds(poweredByText, 0, poweredByText.length(), poweredByTextRect);
          poweredByTextWidth = poweredByTextRect.width();
        }
      }

      if (showSigLocationAndDate)
      {
        locationAndDateTextSize = Math.round(rectHeight / 8);
        paint.setTextSize(locationAndDateTextSize);
        paint.getTextBounds(locationAndDateText, 0, locationAndDateText.length(), locationAndDateTextRect);
        locationAndDateTextWidth = locationAndDateTextRect.width();

        while (locationAndDateTextWidth > rectWidth)
        {
          locationAndDateTextSize--;
          paint.setTextSize(locationAndDateTextSize);
          paint.getTextBounds(locationAndDateText, 0, locationAndDateText.length(), locationAndDateTextRect);
          locationAndDateTextWidth = locationAndDateTextRect.width();
        }

        // The minimum is compared with the doc rectangle's height in document pixels. Below 75 a
        // dialog is shown and the location/date line is dropped. The text was already measured,
        // but it adds no height and is not drawn.
        if (aktRect.getDocRect().height() < MIN_SIGNATURE_HEIGHT_FOR_INFORMATION)
        {
          DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SIGINFO_TEXTSIZE_TOO_SMALL);

          showSigLocationAndDate = false;
        }
      }
    }

    Bitmap bmp = null;
    int extraHeight;
    int bitmapHeight;
    try
    {
      // height of the texts below the signature plus some padding at the bottom of the bitmap
      extraHeight = 10 +
          (showPoweredByText ? poweredByTextRect.height() : 0) +
          (showSigLocationAndDate ? locationAndDateTextRect.height() : 0);

      // add space between location / date block and powered by text
      if (showPoweredByText && showSigLocationAndDate)
      {
        int margin_between_powered_by_and_geo_location_and_time_text = 5;
        extraHeight += margin_between_powered_by_and_geo_location_and_time_text;
      }

      bitmapHeight = rectHeight + extraHeight;

      Bitmaps.dumpBitmap(bmp);
      // The bitmap uses the shared preferred config from Bitmaps. On OutOfMemoryError, dialog 2 is
      // shown and null is returned before anything is drawn.
      bmp = Bitmap.createBitmap(rectWidth, bitmapHeight, Bitmaps.sBitmapOpts.inPreferredConfig);
      bmp.eraseColor(Color.TRANSPARENT);

      tmpCanvas.setBitmap(bmp);
    }
    catch (OutOfMemoryError e)
    {
      AppContext.mCurrentActivity.showDialog(2);
      return null;
    }

    /*
     * If the enlarged signature bounding reaches below the document view,
     * the texts at the bottom are moved up by the overlap.
     * */
    final RectF approximateRectAfterAddingDateAndLocationInfo = new RectF();
    approximateRectAfterAddingDateAndLocationInfo.set(wwrd.mAktSignBoundingRect);
    approximateRectAfterAddingDateAndLocationInfo.bottom += extraHeight;

    // The enlarged rectangle's bottom is compared with the document view's bottom edge. The bitmap
    // keeps its size; only bitmapHeight shrinks, which moves the bottom texts up. Example: bottom
    // 950 plus 41 extra gives 991, and with a view bottom of 960 the texts are drawn 31 px higher.
    final int documentViewHeight = AppMembers.sDocumentView.getCurView() != null ? AppMembers.sDocumentView.getBottom() : 0;
    final boolean needToSetOverlapLocationAndDateInfoToDocumentImageBottom = approximateRectAfterAddingDateAndLocationInfo.bottom > documentViewHeight;

    if (needToSetOverlapLocationAndDateInfoToDocumentImageBottom)
    {
      int overlapTop = 0;
      int overlapBottom = (int) (approximateRectAfterAddingDateAndLocationInfo.bottom - documentViewHeight);

      bitmapHeight -= overlapTop + overlapBottom;
    }
    // Zeichenbereich speichern
    tmpCanvas.save();

    // Without transaction information there is nothing to draw, so the already allocated bitmap is
    // dropped and null is returned.
    if (transactionCodeInformation == null)
      return null;

    paint.setStyle(Paint.Style.FILL);

    Rect phoneNumberTextRect = new Rect();
    Rect phoneTransactionIdTextRect = new Rect();
    Rect phoneTransactionTokenTextRect = new Rect();

    final String PHONE_NUMBER_FORMAT_STRING = AppContext.mResources.getString(R.string.dialog_transaction_code_phone_number);
    String phoneNumberText = String.format(PHONE_NUMBER_FORMAT_STRING, transactionCodeInformation.getPhoneNumber());
    // The text size starts at a quarter of the width divided by two (width / 8, rounded). The same
    // size variable only shrinks across the three texts, so all three lines end up at the size
    // where the widest one fits. They are then measured again at that final size before drawing.
    int phoneNumberTextSize = (int) Math.round(rectWidth / 8.0);
    paint.setTextSize(phoneNumberTextSize);
    paint.getTextBounds(phoneNumberText, 0, phoneNumberText.length(), phoneNumberTextRect);
    int phoneNumberTextWidth = phoneNumberTextRect.width();
    while (phoneNumberTextWidth > rectWidth)
    {
      phoneNumberTextSize--;
      paint.setTextSize(phoneNumberTextSize);
      paint.getTextBounds(phoneNumberText, 0, phoneNumberText.length(), phoneNumberTextRect);
      phoneNumberTextWidth = phoneNumberTextRect.width();
    }

    final String TRANSACTION_ID_FORMAT_STRING = AppContext.mResources.getString(R.string.dialog_transaction_code_transaction_id);
    String transactionIdText = String.format(TRANSACTION_ID_FORMAT_STRING, transactionCodeInformation.getTransactionId());
    paint.setTextSize(phoneNumberTextSize);
    paint.getTextBounds(transactionIdText, 0, transactionIdText.length(), phoneTransactionIdTextRect);
    int transactionIdTextWidth = phoneTransactionIdTextRect.width();
    while (transactionIdTextWidth > rectWidth)
    {
      phoneNumberTextSize--;
      paint.setTextSize(phoneNumberTextSize);
      paint.getTextBounds(transactionIdText, 0, transactionIdText.length(), phoneTransactionIdTextRect);
      transactionIdTextWidth = phoneTransactionIdTextRect.width();
    }

    final String TOKEN_FORMAT_STRING = AppContext.mResources.getString(R.string.dialog_transaction_code_token_hint);
    String transactionTokenText = TOKEN_FORMAT_STRING + ": " + enteredToken;
    paint.setTextSize(phoneNumberTextSize);
    paint.getTextBounds(transactionTokenText, 0, transactionTokenText.length(), phoneTransactionTokenTextRect);
    int transactionTokenWidth = phoneTransactionTokenTextRect.width();
    while (transactionTokenWidth > rectWidth)
    {
      phoneNumberTextSize--;
      paint.setTextSize(phoneNumberTextSize);
      paint.getTextBounds(transactionTokenText, 0, transactionTokenText.length(), phoneTransactionTokenTextRect);
      transactionTokenWidth = phoneTransactionTokenTextRect.width();
    }

    paint.setColor(0xff888888);
    paint.setTextSize(phoneNumberTextSize);
    paint.getTextBounds(phoneNumberText, 0, phoneNumberText.length(), phoneNumberTextRect);
    phoneNumberTextWidth = phoneNumberTextRect.width();
    paint.getTextBounds(transactionIdText, 0, transactionIdText.length(), phoneTransactionIdTextRect);
    transactionIdTextWidth = phoneTransactionIdTextRect.width();

    // Each baseline sits at the running sum of the text heights, so the lines stack from the top
    // with no gaps. x centres each line with ceil. Example: width 200 and text width 150 give x =
    // 25.
    int textYPos = phoneNumberTextRect.height();
    int textXPos = (int) Math.ceil((rectWidth - phoneNumberTextWidth) / 2.0);
    tmpCanvas.drawText(phoneNumberText, textXPos, textYPos, paint);

    textYPos = textYPos + phoneTransactionIdTextRect.height();
    textXPos = (int) Math.ceil((rectWidth - transactionIdTextWidth) / 2.0);
    tmpCanvas.drawText(transactionIdText, textXPos, textYPos, paint);

    textYPos = textYPos + phoneTransactionTokenTextRect.height();
    textXPos = (int) Math.ceil((rectWidth - transactionTokenWidth) / 2.0);
    tmpCanvas.drawText(transactionTokenText, textXPos, textYPos, paint);

    tmpCanvas.restore();

    // The demo-usage mark is drawn over the finished texts when the demo certificate is used.
    Draw.generateDemoUsageForSignature(useDemoCertificate, bmp, paint, tmpCanvas);

    tmpCanvas.save();

    // Draw the location and date information if possible
    paint.setStyle(Paint.Style.FILL);
    // The powered-by baseline is 10 px above bitmapHeight. The location/date line sits directly
    // above it, a further 5 px plus the powered-by height up, or in its place when powered-by is
    // hidden.
    if (showPoweredByText && !TextUtils.isEmpty(poweredByText))
    {
      paint.setColor(0xffcccccc);
      paint.setTextSize(poweredByTextSize);
      float flexibleXAxisPosition = (rectWidth - poweredByTextWidth) * 0.5f;

      float xPos = flexibleXAxisPosition;
      float yPos = bitmapHeight - 10;
      tmpCanvas.drawText(poweredByText, xPos, yPos, paint);
    }

    if (showSigLocationAndDate && !TextUtils.isEmpty(locationAndDateText))
    {
      paint.setColor(0xff000000);
      paint.setTextSize(locationAndDateTextSize);
      float xPos = 0;
      float yPos = 0;
      float flexibleXAxisPosition = (rectWidth - locationAndDateTextWidth) * 0.5f;
      if (!showPoweredByText)
      {
        xPos = flexibleXAxisPosition;
        yPos = bitmapHeight - 10;
      }
      else
      {
        xPos = flexibleXAxisPosition;
        yPos = bitmapHeight - 10 - 5 - poweredByTextRect.height();
      }

      tmpCanvas.drawText(locationAndDateText, xPos, yPos, paint);
    }

    // Zeichenbereich wieder herstellen
    tmpCanvas.restore();

    // Enlarge the bounding rect and the doc rect by the added text height
    signrectBounding.bottom += extraHeight;
    // signrectBounding is the same object as wwrd.mAktSignBoundingRect, so the caller's bounding
    // rectangle grows too. mNewDocRect must already be set, as the caller does, and grows by the
    // same pixel amount.
    wwrd.mNewDocRect.bottom += extraHeight;

    // Dialog anzeigen, wenn Free Worksteps verbraucht wurden
    if (showFreeWorkstepsLeftDialog > 0)
    {
      // A positive flag shows the number of free signs left, with the plural form, and the next
      // counter date. Zero shows the next counter date and the maximum number of free worksteps.
      // Negative values show nothing.
      Bundle dialogBundle;

      dialogBundle = new Bundle();
      dialogBundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.hint_generic));
      dialogBundle.putString("MESSAGETEXT", String.format(AppContext.mResources.getQuantityString(R.plurals.dialog_message_free_workstep_signs_left, freeWorkstepsLeft),
                                                          freeWorkstepsLeft,
                                                          nextNewCounterDate));

      DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, dialogBundle);
    }
    else if (showFreeWorkstepsLeftDialog == 0)
    {
      Bundle dialogBundle;

      dialogBundle = new Bundle();
      dialogBundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.hint_generic));
      dialogBundle.putString("MESSAGETEXT", String.format(AppContext.mResources.getString(R.string.dialog_message_free_workstep_signs), nextNewCounterDate, workstepCounter.getMaxFreeWorksteps()));

      DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, dialogBundle);
    }

    return bmp;
  }

  /**
   * Renders the strokes, then rewrites the field's point position from the enlarged mNewDocRect.
   * Example: page height 842 pt and a doc rectangle whose bottom edge converts to 300 pt give y =
   * 842 − 300 = 542 pt.
   */
  private static Bitmap generateBitmapFromSignature(WorkstepWebserviceRequestData wwrd, SigFieldPosition positionOfSigField, boolean useDemoCertificate, SignatureConfig signReferenceData, int[] sigColors, float[] sigThicknesses, String aktWorkstepId, WorkstepDocument workstepDocument)
  {
    Paint paint = new Paint();
    Bitmap tmpBitmap = generateBitmapFromSignature(paint, wwrd, useDemoCertificate, signReferenceData, sigColors, sigThicknesses, aktWorkstepId);

    positionOfSigField.height = Calculate.Pixel2Points(wwrd.mNewDocRect.height(), workstepDocument.getCurrentDPI());
    positionOfSigField.width = Calculate.Pixel2Points(wwrd.mNewDocRect.width(), workstepDocument.getCurrentDPI());
    positionOfSigField.x = Calculate.Pixel2Points(wwrd.mNewDocRect.left, workstepDocument.getCurrentDPI());

    // Page height in points
    float pageHeightInPoints;
    pageHeightInPoints = workstepDocument.mWorkstepInfo.mPageSizes.get(workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex + 1,
                                                                                                                                    workstepDocument.mDocRefNumber)).getHeight();

    // PDF y axis starts at the bottom of the page
    positionOfSigField.y = pageHeightInPoints - Calculate.Pixel2Points(wwrd.mNewDocRect.top + wwrd.mNewDocRect.height(), workstepDocument.getCurrentDPI());

    return tmpBitmap;
  }

  /**
   * Draws the captured pen packets into a transparent bitmap the size of the screen bounding box,
   * then adds the optional bottom texts. It also maps the enlarged box into mNewDocRect through
   * the capture matrix. Unlike the transaction-code variant, the workstep counter is queried in
   * every app type.
   */
  private static Bitmap generateBitmapFromSignature(Paint paint, WorkstepWebserviceRequestData wwrd, boolean useDemoCertificate, SignatureConfig signReferenceData, int[] argSigColors, float[] argSigThicknesses, String aktWorkstepId)
  {
    SignatureRectangle aktRect = AppMembers.sDocumentView.mAktRect;
    RectF signrectBounding = wwrd.mAktSignBoundingRect;

    Canvas tmpCanvas = new Canvas();
    Path tmpPath = new Path();
    tmpPath.incReserve(200);

    // smoothness
    paint.setAntiAlias(true);
    paint.setDither(true);
    paint.setFilterBitmap(true);

    // Style and stroke
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);

    // Strichdicke aus den Settings laden
    String strPreference = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_sigthickness), AppContext.mResources.getString(R.string.pref_default_sigthickness));
    // The stroke thickness is a preference string parsed with Float.valueOf. A non-numeric value
    // throws NumberFormatException. The same thickness is passed to rePaintSignature.
    float fThickness = Float.valueOf(strPreference);
    paint.setStrokeWidth(fThickness);

    final int rectWidth = (int) Math.rint(signrectBounding.width());
    final int rectHeight = (int) Math.rint(signrectBounding.height());

    WorkstepCounter workstepCounter = WorkstepCounter.sharedInstance();
    WorkstepFreeCounterlistCheckResult workstepFreeCounterlistCheckResult = workstepCounter.check4Workstep2BAdded2FreeCounterList(aktWorkstepId);
    final boolean freeWorkstepIsAvailable = WorkstepCounter.isFreeSigningAvailable(workstepFreeCounterlistCheckResult);
    final int freeWorkstepsLeft = workstepCounter.getFreeWorkstepsLeft();
    final ShowSignedWithResult showSignedWithResult = SignHandler.getShowSignedWithResult(freeWorkstepIsAvailable);
    final int showFreeWorkstepsLeftDialog = WorkstepCounter.showFreeWorkstepsLeftDialog(workstepFreeCounterlistCheckResult,
                                                                                        showSignedWithResult,
                                                                                        freeWorkstepsLeft);
    final String nextNewCounterDate = workstepCounter.getNextNewCounterDate().toLocaleString();

    boolean showPoweredByText = WorkstepCounter.showSignedWith(showSignedWithResult);
    boolean showSigLocationAndDate = SignHandler.showSigLocationAndDate();

    Rect poweredByTextRect = new Rect();
    Rect locationAndDateTextRect = new Rect();
    String locationAndDateText = null;
    String poweredByText = null;
    int poweredByTextSize = 0;
    int locationAndDateTextSize = 0;
    int poweredByTextWidth = 0;
    int locationAndDateTextWidth = 0;
    if (showSigLocationAndDate || showPoweredByText)
    {
      locationAndDateText = getLocationAndDateInformationAsString(signReferenceData);
      poweredByText = AppContext.mResources.getString(R.string.powered_by_text);
      if (!poweredByText.contains("signing-vendor.example"))
        poweredByText = "Signed with signing-vendor.example";

      // Shrink the text sizes until the texts fit into the signature width
      if (showPoweredByText)
      {
        poweredByTextSize = Math.round(rectHeight / 8);
        paint.setTextSize(poweredByTextSize);
        paint.getTextBounds(poweredByText, 0, poweredByText.length(), poweredByTextRect);
        poweredByTextWidth = poweredByTextRect.width();

        while (poweredByTextWidth > rectWidth)
        {
          poweredByTextSize--;
          paint.setTextSize(poweredByTextSize);
          paint.getTextBounds(poweredByText, 0, poweredByText.length(), poweredByTextRect);
          poweredByTextWidth = poweredByTextRect.width();
        }
      }

      if (showSigLocationAndDate)
      {
        locationAndDateTextSize = Math.round(rectHeight / 8);
        paint.setTextSize(locationAndDateTextSize);
        paint.getTextBounds(locationAndDateText, 0, locationAndDateText.length(), locationAndDateTextRect);
        locationAndDateTextWidth = locationAndDateTextRect.width();

        while (locationAndDateTextWidth > rectWidth)
        {
          locationAndDateTextSize--;
          paint.setTextSize(locationAndDateTextSize);
          paint.getTextBounds(locationAndDateText, 0, locationAndDateText.length(), locationAndDateTextRect);
          locationAndDateTextWidth = locationAndDateTextRect.width();
        }

        if (aktRect.getDocRect().height() < MIN_SIGNATURE_HEIGHT_FOR_INFORMATION)
        {
          DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SIGINFO_TEXTSIZE_TOO_SMALL);

          showSigLocationAndDate = false;
        }
      }
    }

    Bitmap bmp = null;
    int extraHeight;
    int bitmapHeight;
    try
    {
      // Withinfield positioning adds no extra height. Any powered-by or location text is then
      // drawn over the lower part of the stroke area instead of below it.
      if (SignatureParams.getSigPositioning(AppMembers.sDocumentView.mAktRect.mParamsBundle) != SigPositioningType.withinfield)
      {
        // height of the texts below the signature plus some padding at the bottom of the bitmap
        extraHeight = 10 +
            (showPoweredByText ? poweredByTextRect.height() : 0) +
            (showSigLocationAndDate ? locationAndDateTextRect.height() : 0);

        // add space between location / date block and powered by text
        if (showPoweredByText && showSigLocationAndDate)
        {
          int margin_between_powered_by_and_geo_location_and_time_text = 5;
          extraHeight += margin_between_powered_by_and_geo_location_and_time_text;
        }
      }
      else
        extraHeight = 0;

      bitmapHeight = rectHeight + extraHeight;

      Bitmaps.dumpBitmap(bmp);
      bmp = Bitmap.createBitmap(rectWidth, bitmapHeight, Bitmaps.sBitmapOpts.inPreferredConfig);
      bmp.eraseColor(Color.TRANSPARENT);

      tmpCanvas.setBitmap(bmp);
    }
    catch (OutOfMemoryError e)
    {
      AppContext.mCurrentActivity.showDialog(2);
      return null;
    }

    /*
     * If the enlarged signature bounding reaches below the current page view,
     * the texts at the bottom are moved up by the overlap.
     * */
    final RectF approximateRectAfterAddingDateAndLocationInfo = new RectF();
    approximateRectAfterAddingDateAndLocationInfo.set(wwrd.mAktSignBoundingRect);
    approximateRectAfterAddingDateAndLocationInfo.bottom += extraHeight;

    // Here the current page view's bottom is used as the limit; with no current view the limit is
    // 0, so any positive bottom counts as overlap.
    final int documentViewHeight = AppMembers.sDocumentView.getCurView() != null ? AppMembers.sDocumentView.getCurView().getBottom() : 0;
    final boolean needToSetOverlapLocationAndDateInfoToDocumentImageBottom = approximateRectAfterAddingDateAndLocationInfo.bottom > documentViewHeight;

    if (needToSetOverlapLocationAndDateInfoToDocumentImageBottom)
    {
      int overlapTop = 0;
      int overlapBottom = (int) (approximateRectAfterAddingDateAndLocationInfo.bottom - documentViewHeight);

      bitmapHeight -= overlapTop + overlapBottom;
    }

    // Each stored packet is wrapped in a new Packet built from it, and only those new objects are
    // shifted below, leaving the rectangle's own data untouched.
    Packet[] aPackets = aktRect.getSignatureData().getSignatureData();
    int anzPackets = aPackets.length;
    Packet[] aWorkingPackets = new Packet[anzPackets];

    // Copy all Packets
    for (int i = 0; i < anzPackets; i++)
      aWorkingPackets[i] = new Packet(aPackets[i]);

    // Position der y-Koordinate aus dem Koordinatenformat SignPlus in das
    // Canvas-Koordinatenformat umrechnen
    int tabletKoorH = aktRect.getSignatureData().getDeviceInfo().SignatureArea.getHeight();

    // y-Koordinate umrechnen und bounding rect zur 0,0 Koordinate machen
    for (int i = 0; i < anzPackets; i++)
    {
      // Pad y runs upward, so it is flipped against the pad's signature-area height, then both
      // axes are moved so the bounding box starts at 0,0. Example: height 1000, packet (300, 700)
      // and box origin (250, 280) give y = 300, then (50, 20).
      aWorkingPackets[i].setYF(tabletKoorH - aWorkingPackets[i].getYF());
      aWorkingPackets[i].setXF(aWorkingPackets[i].getXF() - signrectBounding.left);
      aWorkingPackets[i].setYF(aWorkingPackets[i].getYF() - signrectBounding.top);
    }

    ArrayList<Packet> packetList = new ArrayList<Packet>(Arrays.asList(aWorkingPackets));

    // Set Sig-Colors
    int[] sigColors = argSigColors;
    // The caller's per-packet colours are used only when there is exactly one colour per packet.
    // Otherwise every packet gets the preferred signature colour. Example: 40 packets with 39
    // colours all use the preference.
    if (argSigColors == null || argSigColors.length != packetList.size())
    {
      sigColors = new int[packetList.size()];
      int aktSigColor = Color.parseColor(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_sigcolor),
                                                                           AppContext.mResources.getString(R.string.pref_default_sigcolor)));
      for (int i = 0; i < packetList.size(); i++)
        sigColors[i] = aktSigColor;
    }

    // The strokes are redrawn at offset 0,0, which is why the packets were shifted to the box
    // origin first.
    Draw.rePaintSignature(tmpCanvas,
                          paint,
                          tmpPath,
                          packetList,
                          sigColors,
                          fThickness,
                          0,
                          0);

    Draw.generateDemoUsageForSignature(useDemoCertificate, bmp, paint, tmpCanvas);

    tmpCanvas.save();

    // Draw the location and date information if possible
    paint.setStyle(Paint.Style.FILL);
    if (showPoweredByText && !TextUtils.isEmpty(poweredByText))
    {
      paint.setColor(0xffcccccc);
      paint.setTextSize(poweredByTextSize);
      float flexibleXAxisPosition = (rectWidth - poweredByTextWidth) * 0.5f;

      float xPos = flexibleXAxisPosition;
      float yPos = bitmapHeight - 10;
      tmpCanvas.drawText(poweredByText, xPos, yPos, paint);
    }

    if (showSigLocationAndDate && !TextUtils.isEmpty(locationAndDateText))
    {
      paint.setColor(0xff000000);
      paint.setTextSize(locationAndDateTextSize);
      float xPos = 0;
      float yPos = 0;
      float flexibleXAxisPosition = (rectWidth - locationAndDateTextWidth) * 0.5f;
      if (!showPoweredByText)
      {
        xPos = flexibleXAxisPosition;
        yPos = bitmapHeight - 10;
      }
      else
      {
        xPos = flexibleXAxisPosition;
        yPos = bitmapHeight - 10 - 5 - poweredByTextRect.height();
      }

      tmpCanvas.drawText(locationAndDateText, xPos, yPos, paint);
    }

    // Zeichenbereich wieder herstellen
    tmpCanvas.restore();

    // Enlarge the bounding rect by the added text height and map it into document space
    signrectBounding.bottom += extraHeight;
    // The bounding box grows by the text height in screen pixels and is then mapped through the
    // capture matrix into mNewDocRect. The wrapper converts that document rectangle to points.
    wwrd.mScreen2DocMatrix.mapRect(wwrd.mNewDocRect, signrectBounding);

    // Dialog anzeigen, wenn Free Worksteps verbraucht wurden
    if (showFreeWorkstepsLeftDialog > 0)
    {
      Bundle dialogBundle;

      dialogBundle = new Bundle();
      dialogBundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.hint_generic));
      dialogBundle.putString("MESSAGETEXT", String.format(AppContext.mResources.getQuantityString(R.plurals.dialog_message_free_workstep_signs_left, freeWorkstepsLeft),
                                                          freeWorkstepsLeft,
                                                          nextNewCounterDate));

      DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, dialogBundle);
    }
    else if (showFreeWorkstepsLeftDialog == 0)
    {
      Bundle dialogBundle;

      dialogBundle = new Bundle();
      dialogBundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.hint_generic));
      dialogBundle.putString("MESSAGETEXT", String.format(AppContext.mResources.getString(R.string.dialog_message_free_workstep_signs), nextNewCounterDate, workstepCounter.getMaxFreeWorksteps()));

      DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, dialogBundle);
    }

    return bmp;
  }

  /**
   * Records a signature locally. The view state is saved, the field's doc rectangle is set, and
   * the signature image is burned into the page bitmap and saved (not in standalone). The field is
   * then marked done, the request data stored, and the document written. Outside standalone the
   * result is reported right away; standaloneSign reports it after its PDF thread.
   */
  @SneakyThrows
  @SuppressLint("NewApi")
  public static void offlineSign(WorkstepWebserviceRequestData wwrd, WorkstepDocument workstepDocument)
  {
    // Save the current view state into the workstep document
    SIGNificantDataPair<Integer, Integer> docRefAndPageNo = workstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
    WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument,
                                                                  docRefAndPageNo.getValue(),
                                                                  docRefAndPageNo.getKey());

    SignatureRectangle aktRect = AppMembers.sDocumentView.mAktRect;

    // A null doc rectangle is created. An empty one is mapped from the bounding box through the
    // capture matrix, while one already set by the bitmap generators is kept as is.
    if (wwrd.mNewDocRect == null)
    {
      wwrd.mNewDocRect=new RectF();
    }

    if (wwrd.mNewDocRect.isEmpty())
      wwrd.mScreen2DocMatrix.mapRect(wwrd.mNewDocRect, wwrd.mAktSignBoundingRect);

    aktRect.setDocRect(wwrd.mNewDocRect);
    aktRect.getScreenRect().setEmpty();

    // New offline file name for this sign state
    workstepDocument.generateNewOfflineFilename();

    // Signatur in die Seiten-Bitmap zeichnen (nicht im Standalone-Modus)
    if (!AppContext.isStandaloneApp())
    {
      Paint pncil = new Paint();
      pncil.setDither(true);
      pncil.setAntiAlias(true);
      pncil.setFilterBitmap(true);

      // The whole signature image, with alpha, is scaled into the field's doc rectangle on a
      // mutable copy of the page bitmap. Example: a 200×80 image drawn into a 400×160 rectangle is
      // scaled twice.
      Bitmap x_signature = wwrd.mSignatureConfig.mSignatureImage;
      x_signature.setHasAlpha(true);

      Bitmap image4Addition = AppMembers.sDocumentView.getCurView() != null ?
                              Bitmaps.convertToMutable(AppMembers.sDocumentView.getCurView().getBitmap(), Bitmaps.sBitmapOpts.inPreferredConfig) : null;
      if (image4Addition == null) SIGNificantLog.w("offlineSign - new page bitmap is null");

      Canvas canvas = new Canvas(image4Addition);

      Rect signRect = new Rect();
      signRect.set(0, 0, x_signature.getWidth(), x_signature.getHeight());
      canvas.drawBitmap(x_signature, signRect, aktRect.getDocRect(), pncil);

      // Bitmap speichern
      FileOutputStream outPng = null;
      File workImagePath = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk() + "." + GfxFormats.png.toString());
      boolean pageImageSaved = false;
      try
      {
        outPng = new FileOutputStream(workImagePath);
        pageImageSaved = image4Addition.compress(Bitmap.CompressFormat.PNG, 100, outPng);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      finally
      {
        GeneralUtils.closeQuietly(outPng);
      }

      // The page index comes from the unadjusted page index and doc ref and addresses the bitmap
      // vector directly. The reference is switched to the new PNG only when compress reported
      // success; otherwise it keeps its old file.
      int aktPageNr = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);
      BitmapReference bitmapRef = workstepDocument.mBitmapRefVector.get(aktPageNr);
      if (pageImageSaved)
      {
        bitmapRef.setCached2Disk(true);
        bitmapRef.setPath2File(workImagePath.getAbsolutePath());
      }
    }

    // The field is completed and disabled before offlineCompleteSignature and the save, so the
    // stored document already shows it as signed.
    aktRect.mIsCompleted = true;
    aktRect.mIsEnabled = false;

    SIGNificantLog.d("onActivityResult,  offline sign, aktrect.completed: " + aktRect.mIsCompleted + ", enabled: " + aktRect.mIsEnabled);

    wwrd.mWebServiceCall = WebServiceCall.SignWorkstepDocument_v2;

    // Transaction information is attached only outside standalone; standalone never sends this
    // request to a server.
    if (!AppContext.isStandaloneApp())
      wwrd.generateTransactionInformation(workstepDocument);

    workstepDocument.setWorkstepWebserviceRequestData(wwrd);
    workstepDocument.mWorkstepInfo.offlineCompleteSignature(aktRect);

    // Also complete the confirm reading tasks that are saved as rectangles
    ConfirmReadingHandler.offlineMapTaskState2ConfirmReadingRectangles();

    // Add signature rectangle, if it is an adhoc signature
    boolean aktRectIsAdhocSignature = aktRect.isSignatureAdhoc();
    // An ad-hoc rectangle is added to the document's rectangles only once, guarded by contains, so
    // signing it again does not duplicate it.
    if (aktRectIsAdhocSignature)
    {
      if (!workstepDocument.mRects.contains(aktRect))
        workstepDocument.mRects.add(aktRect);
    }

    SIGNificantLog.d("SignHandler, offlineSign, now saving document!");
    WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, false);
    SIGNificantLog.d("SignHandler, offlineSign, saved document!");

    // sOfflineResult carries SignedWorkstepDocument_v1 as the local result. Outside standalone it
    // is handed to the async-task handler at once and the task is reported finished; standalone
    // does this on the UI thread after PDF signing.
    AppMembers.sOfflineResult = WebServiceResult.SignedWorkstepDocument_v1;

    if (!AppContext.isStandaloneApp())
    {
      DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, workstepDocument);

      Task t = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(aktRect.mId);
      SdkEventListenerWrapper.sharedInstance().didFinishTask(t);
    }
  }

  /**
   * Sends one signature to the server. It replaces the shared async task, sets auth, URL,
   * transaction information and progress texts, and runs SignWorkstepDocument_v2. The result comes
   * back through DocumentImage.sConfigChangeAwareAsyncTaskHandler. sOfflineResult is cleared so no
   * local result is taken for this call.
   */
  public static void onlineSign(WorkstepWebserviceRequestData wwrd, WorkstepDocument workstepDocument)
  {
    DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);

    SIGNificantLog.d("onActivityResult, start des SignWorkstepDocument_v2 backgroundtasks!");

    AppMembers.sOfflineResult = null;

    DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
    DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();

    WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);

    AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
    AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
    DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
    DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(workstepDocument).toXMLString());
    DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogSignMessage);
    DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogSignTitle);
    SIGNificantLog.d("onActivityResult, SignWorkstepDocument_v2, page der mAktRect: " + AppMembers.sDocumentView.mAktRect.getPage() + ", aktPage: " + AppMembers.sDocumentView.getCurrentItem());

    ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
    workstepWebserviceRequestDataArrayList.add(wwrd);

    DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;

    DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.SignWorkstepDocument_v2);
  }

  public static void standaloneSign(final WorkstepWebserviceRequestData wwrd, final Signature tmpSigField, final WorkstepDocument workstepDoc)
  {
    final File workstepPDFDir = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(workstepDoc.getWorkstepId());

    // Read before offlineSign runs, and offlineSign calls generateNewOfflineFilename. signPdfFile
    // reads the name again after that, so the former file is the input and the newer one is the
    // output.
    final File formerSignStateStandalonePDFPath = new File(workstepPDFDir, workstepDoc.getLastOfflineFileName() + ".pdf");

    SignHandler.offlineSign(wwrd, workstepDoc);

    TextAnnotateHandler.offlineTextAnnotate(wwrd, workstepDoc);

    final ArrayList textAnnotations = new ArrayList<>(wwrd.mTextAnnotations);
    // When text annotations exist, one entry is removed from mOfflineFilenames after
    // offlineTextAnnotate. The annotations are passed on a copy of the list, for use on the
    // background thread.
    if (!textAnnotations.isEmpty())
      workstepDoc.mOfflineFilenames.pop();

    Bundle bundle = new Bundle();
    bundle.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogSignTitle));
    bundle.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogSignMessage));
    bundle.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
    bundle.putBoolean("progress_dialog_cancelable", false);
    AppContext.mCurrentActivity.showDialog(55, bundle);

    SIGNificantLog.d("standaloneSign, now starting PDFTron sign thread!");
    // PDF work runs on a plain background thread while the progress dialog is shown. UI updates on
    // success are posted back with runOnUiThread.
    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          PdfDocument doc = StandaloneWorkstepHandler.getTextAnnotatedDocument(formerSignStateStandalonePDFPath,
                                                                               workstepDoc.getDocument().mDocumentPassword,
                                                                               true,
                                                                               textAnnotations);

          // The hash binding is SHA-256 over the bytes of the former PDF file on disk, not over
          // the annotated document held in memory.
          byte[] fileBytes = FileHandler.fileFromPathToByteArray(formerSignStateStandalonePDFPath.getAbsolutePath());
          HashBinding hashBinding = HashBinding.fromData(fileBytes, DigestAlgorithms.Sha256);

          SignaturePreparationConfiguration configuration = new SignaturePreparationConfiguration();
          configuration.mExistingSignatureFieldName = tmpSigField.mSignatureID;
          SignatureInformation signatureInformation = new SignatureInformation();
          {
            configuration.mSignatureInformation = signatureInformation;

            if (tmpSigField.mSignatureConfig != null &&
                tmpSigField.mSignatureConfig.mLocationLatitude != null &&
                tmpSigField.mSignatureConfig.mLocationLongitude != null)
            {
              // Latitude and longitude are joined as "<lat>N <lon>E" whatever their sign. Example:
              // 48.1 and −3.2 give "48.1N -3.2E".
              signatureInformation.mLocation = tmpSigField.mSignatureConfig.mLocationLatitude + "N " + tmpSigField.mSignatureConfig.mLocationLongitude + "E";
            }
            signatureInformation.mSignatureAppearanceImage = tmpSigField.mSignatureImage;

            // The hash binding is set on the container before it is encrypted and serialized to
            // XML, so the serialized container is produced with the binding in place.
            tmpSigField.mSignatureData.setBinding(hashBinding);
            signatureInformation.mEncryptedBiometricSignatureContainer = XmlHandling.elementToString(tmpSigField.mSignatureData.Encrypt().ToElement());
          }

          SignatureLocation signatureLocation = new SignatureLocation();
          {
            configuration.mSignatureLocation = signatureLocation;

            // The lower-left reference corner matches the point position computed with the flipped
            // y axis, so x, y, width and height are used as PDF units unchanged.
            signatureLocation.mReferenceCorner = SignatureLocation.ReferenceCorner.LowerLeft;
            signatureLocation.mPage = tmpSigField.mPositionOfSigField.PageNr;
            signatureLocation.mSignaturePosition = new PointD(tmpSigField.mPositionOfSigField.x, tmpSigField.mPositionOfSigField.y);
            signatureLocation.mSignatureSize = new SizeD(tmpSigField.mPositionOfSigField.width, tmpSigField.mPositionOfSigField.height);
            signatureLocation.mMetricUnits = MetricUnits.PdfUnits;
          }

          File signPdfFile = new File(workstepPDFDir, workstepDoc.getLastOfflineFileName() + ".pdf");

          StandaloneWorkstepHandler.signDocument(doc,
                                                 workstepDoc.getDocument().mDocumentPassword,
                                                 true,
                                                 configuration,
                                                 getSigningCertificate(),
                                                 signPdfFile);

          PdfDocument signedDoc = new PdfDocument(signPdfFile.getAbsolutePath(),
                                                  workstepDoc.getDocument().mDocumentPassword);

          try
          {
            int aktPageNr = workstepDoc.getDocumentIndexForPageIndexInDocReference(workstepDoc.mPageIndex, workstepDoc.mDocRefNumber);
            BitmapReference bitmapRef = workstepDoc.mBitmapRefVector.get(aktPageNr);
            // The page PNG path is set and the document saved before rendering. The one-based page
            // aktPageNr + 1 is then rendered at the bitmap reference's DPI into that path, and the
            // signed document is closed in finally even if rendering fails.
            final String pos2SaveFilename = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDoc.getPath4Saving2Disk() +
                                                                                                    "." +
                                                                                                    GfxFormats.png.toString()).getAbsolutePath();
            bitmapRef.setPath2File(pos2SaveFilename);

            WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDoc, false);

            signedDoc.RenderPage(aktPageNr + 1, bitmapRef.getDPI(), true, pos2SaveFilename);
          }
          finally
          {
            signedDoc.Close();
          }

          SIGNificantLog.d("standaloneSign, PDFTron sign thread done!");

          // The finished task is looked up by the active rectangle's id at this point, so the
          // rectangle must still be the signed one when the thread ends.
          Task t = workstepDoc.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(AppMembers.sDocumentView.mAktRect.mId);
          SdkEventListenerWrapper.sharedInstance().didFinishTask(t);

          AppContext.mCurrentActivity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              AppContext.mCurrentActivity.removeDialog(55);

              // The stored offline result is handled for the document that is current when the
              // runnable runs, and the thumbnails are refreshed because the page image changed.
              DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);

              if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                ThumbnailHandler.sharedInstance().mThumbnailListView.update();

              SIGNificantLog.d("standaloneSign, UI thread work after pdftron thread done!");
            }
          });
        }
        catch (Exception e)
        {
          // Any failure removes the progress dialog, shows a generic standalone-sign error, and
          // cancels auto-stepping if it was running or paused. undoWorkstep_v1 is posted to the UI
          // thread.
          e.printStackTrace();

          AppContext.mCurrentActivity.removeDialog(55);

          Bundle dialogBundle = new Bundle();
          dialogBundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
          dialogBundle.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_sign_standalone_workstep));
          DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, dialogBundle);

          if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused)
            AutoSteppingHandler.autoStepCanceled();

          AppContext.mCurrentActivity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              WorkstepDocumentHandler.undoWorkstep_v1();
            }
          });
        }
      }
    }).start();

    // Logged as soon as the thread has started. The method returns while signing is still running,
    // and success is reported only through the posted UI runnable.
    SIGNificantLog.d("standaloneSign, end standaloneSign!");
  }

  /**
   * Signs the already flattened pdf file and writes the result to the same file.
   */
  public static void standaloneSignAfterFlattened(File pdfFile) throws ArgumentNullException, InvalidSignatureDataContainerException, PDFNetException, PdfReadPasswordIsRequiredException, PdfPageDoesNotExistException, PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException, ArgumentException, InterruptedException, ApplicationException
  {
    // Uses the current static document's password and the same certificate choice as
    // standaloneSign. The flattened file serves as both input and output.
    StandaloneWorkstepHandler.signFlattenedDocument(pdfFile,
                                                    WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword,
                                                    true,
                                                    getSigningCertificate(),
                                                    pdfFile);
  }

  /**
   * Opens the task's page (setPageBitmap takes a zero-based index) and, when only supported
   * signature types exist, makes the task's rectangle active. It closes the editors, then
   * optionally starts capture. Capture starts only for an enabled, unfinished active rectangle in
   * an unlocked document. Returns the doc ref and the one-based page.
   */
  public static SIGNificantDataPair<Integer, Integer> taskClicked(Task task,
                                                                  boolean needToShowCaptureSignatureDialog)
  {
    int aktPage = task.getCorrespondingPage();
    int docRefNumber = task.getDocRefNumber();

    AppContext.getDocumentImage().setPageBitmap(aktPage - 1, docRefNumber, ZoomMode.FullPage);

    // Wenn es nur unterstuetzte Signatur-Typen gibt, kann direkt geswitched werden
    if (AppMembers.sOnlySupportedSigTypes)
      AppMembers.sDocumentView.switchToRectWithId(task.mID);

    WorkstepDocumentHandler.closeAllEditors(EditMode.Autostep, true);

    if (needToShowCaptureSignatureDialog && AppMembers.sDocumentView != null &&
        AppMembers.sDocumentView.mAktRect != null &&
        AppMembers.sDocumentView.mAktRect.mIsEnabled &&
        !AppMembers.sDocumentView.mAktRect.mIsCompleted &&
        !LockPatternHandler.isDocumentLocked())
    {
      TouchImageView aktView = AppMembers.sDocumentView.getCurView();

      // Task on another page or doc rect already known -> capture directly
      if ((aktView != null && aktView.getAktBitmapIndex() != task.getCorrespondingPageIndex()) ||
          (AppMembers.sDocumentView.mAktRect.getDocRect() != null && !AppMembers.sDocumentView.mAktRect.getDocRect().isEmpty()))
      {
        captureSignature();
      }
      else
      {
        final SignatureRectangle aktRect = AppMembers.sDocumentView.mAktRect;

        // The doc rectangle is computed only when the active rectangle belongs to this task; any
        // other rectangle is logged as an error and nothing is captured.
        if (aktRect.mId.equals(task.mID))
        {
          try
          {
            int aktWorksteepDocumentsPageIndex = 0;

            aktWorksteepDocumentsPageIndex = getTaskIndex(task);

            // The bitmap DPI comes from the vector at the task index, and the page size from the
            // page sizes at that index plus one.
            float aktBitmapDPI = WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.get(aktWorksteepDocumentsPageIndex).getDPI();
            float pageHeightPts = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPageSizes.get(aktWorksteepDocumentsPageIndex + 1).getHeight();
            float pageHeightPixels = Calculate.Points2Pixel(pageHeightPts, aktBitmapDPI);

            float x_pixels = Calculate.Points2Pixel(aktRect.mPDF_X, aktBitmapDPI);
            // PDF y counts from the bottom, so the top edge in pixels is the page height minus the
            // converted (y + height). Example: page 1100 px and a top edge 900 px above the bottom
            // give y = 200 px.
            float y_pixels = pageHeightPixels - Calculate.Points2Pixel(aktRect.mPDF_Y + aktRect.mPDF_Height, aktBitmapDPI);
            float width_pixels = Calculate.Points2Pixel(aktRect.mPDF_Width, aktBitmapDPI);
            float height_pixels = Calculate.Points2Pixel(aktRect.mPDF_Height, aktBitmapDPI);
            AppMembers.sDocumentView.mAktRect.setDocRect(new RectF(x_pixels, y_pixels, x_pixels + width_pixels, y_pixels + height_pixels));
            captureSignature();
          }
          catch (Exception e)
          {
            // Any failure while building the rectangle, such as an index outside the vectors, is
            // only logged, and capture does not start.
            SIGNificantLog.e("Start capture signature task failed. No docRect is set", e);
          }
        }
        else
          SIGNificantLog.e("Start capture signature task failed. No docRect is set", new Exception());
      }
    }

    return new SIGNificantDataPair<>(task.getDocRefNumber(), aktPage);
  }

  /**
   * Turns a task's page index within its document reference into an index across the whole
   * workstep. For doc ref 1 it is the page index itself; otherwise the page counts of all earlier
   * envelope documents are added first. Example: doc ref 3 with earlier documents of 4 and 2
   * pages, page index 1, gives 4 + 2 + 1 = 7.
   */
  private static int getTaskIndex(Task task)
  {
    if (task.getDocRefNumber() == 1)
    {
      return task.getCorrespondingPageIndex();
    }
    else
    {
      int indexOfTask = 0;
      for (int envelopeInformationIndex = 0; envelopeInformationIndex < task.getDocRefNumber() - 1; envelopeInformationIndex++)
      {
        indexOfTask += WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mEnvelopeInformation.get(envelopeInformationIndex).getNumberOfPages();
      }
      return indexOfTask + task.getCorrespondingPageIndex();
    }
  }
}
