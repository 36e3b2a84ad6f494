/*
 * Routes SDK callbacks from one shared object to whichever manager singleton should handle them.
 * Document callbacks go to StandaloneSdkManager when its mDocumentEventListener is set, and to
 * SdkManager otherwise. Signature-view callbacks go to SignAnywhereSdkManager when its
 * mSignAnywhereEventListener is set, and to SignOnPhoneSdkManager otherwise. Enrollment callbacks
 * go to EnrollSdkManager. The listener fields are read again on each call, so setting or clearing
 * a listener on a manager changes the routing of the next callback without any change here. Some
 * callbacks skip the check and always reach SdkManager, and the task callbacks choose by
 * AppContext.isStandaloneApp() instead.
 */
package com.evberel.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.evberel.helper.AppContext;
import com.evberel.sdk.enroll.EnrollEventListener;
import com.evberel.sdk.enroll.EnrollSdkManager;
import com.evberel.sdk.signanywhere.SignAnywhereSdkManager;
import com.evberel.sdk.signonphone.SignOnPhoneEventListener;
import com.evberel.sdk.signonphone.SignOnPhoneSdkManager;
import com.evberel.sdk.standalone.StandaloneDocumentEventListener;
import com.evberel.sdk.standalone.StandaloneSdkManager;
import com.evberel.workstepcontroller.Task;

import java.io.File;

public class SdkEventListenerWrapper
	implements DocumentEventListener, StandaloneDocumentEventListener, SignOnPhoneEventListener, EnrollEventListener
{
	/**
	 * Holds the single instance, created on the first sharedInstance() call and returned from then
	 * on; the private constructor leaves no other way to get an instance.
	 */
	private static SdkEventListenerWrapper mSharedInstance = null;

	private SdkEventListenerWrapper()
	{
	}

	public static SdkEventListenerWrapper sharedInstance()
	{
		// Creates the instance on first use, so every interface this class implements is served by
		// the same object.
		if (mSharedInstance == null)
			mSharedInstance = new SdkEventListenerWrapper();

		return mSharedInstance;
	}

	/**
	 * This single-argument form forwards nothing and always returns false; only the overload
	 * taking isCleared reaches a manager.
	 */
	@Override
	public boolean onFinishDocument(String workstepID)
	{
		return false;
	}
	
	@Override
	public boolean onFinishDocument(String workstepID, boolean isCleared) 
	{
		// Standalone wins whenever its listener is non-null, and on that path isCleared is not
		// passed on because only the workstep id is handed over; otherwise both values go to
		// SdkManager.
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onFinishDocument(workstepID);
		else
			return SdkManager.sharedInstance().onFinishDocument(workstepID, isCleared);
	}
	
	@Override
	public boolean onSyncCanceled(String workstepId)
	{
		// There is no standalone check here, so a sync cancellation reaches SdkManager even while
		// a standalone listener is registered.
		return SdkManager.sharedInstance().onSyncCanceled(workstepId);
	}
	
	@Override
	public boolean onOpenDocumentWith(Intent openIntent) 
	{
		// Follows the same rule as the other document callbacks: the standalone listener being
		// non-null decides the manager, and that manager's boolean is returned unchanged.
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onOpenDocumentWith(openIntent);
		else
			return SdkManager.sharedInstance().onOpenDocumentWith(openIntent);
	}

	@Override
	public boolean onRejectDocument(String workstepID)
	{
		// Like the single-argument finish callback, this forwards nothing and always returns
		// false.
		return false;
	}

	@Override
	public boolean onRejectDocument(String workstepID, boolean isCleared)
	{
		// As with finishing, isCleared reaches SdkManager only; the standalone path gets just the
		// workstep id.
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onRejectDocument(workstepID);
		else
			return SdkManager.sharedInstance().onRejectDocument(workstepID, isCleared);
	}

	@Override
	public boolean onSendDocument(Intent mailIntentParams)
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onSendDocument(mailIntentParams);
		else
			return SdkManager.sharedInstance().onSendDocument(mailIntentParams);
	}

	@Override
	public boolean onWorkstepDocumentSaved2Disk(String workstepID, File fileThatWasSaved)
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onWorkstepDocumentSaved2Disk(workstepID, fileThatWasSaved);
		else
			return SdkManager.sharedInstance().onWorkstepDocumentSaved2Disk(workstepID, fileThatWasSaved);
	}

	@Override
	public boolean onWorkstepDocumentSynced(String workstepID, String fileThatWasSynced)
	{
		// Synced, completely-downloaded, template and sync-state events have no standalone branch
		// and always go to SdkManager.
		return SdkManager.sharedInstance().onWorkstepDocumentSynced(workstepID, fileThatWasSynced);
	}

	@Override
	public boolean onWorkstepDocumentCreated(String workstepID)
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onWorkstepDocumentCreated(workstepID);
		else
			return SdkManager.sharedInstance().onWorkstepDocumentCreated(workstepID);
	}

	@Override
	public boolean onWorkstepDocumentCompletelyDownloaded(String workstepID)
	{
		return SdkManager.sharedInstance().onWorkstepDocumentCompletelyDownloaded(workstepID);
	}

	@Override
	public boolean onTemplateCompletelyDownloaded(String templateId, String templateName)
	{
		return SdkManager.sharedInstance().onTemplateCompletelyDownloaded(templateId, templateName);
	}

	@Override
	public boolean onDocumentInitiallyLoadedToScreen(String documentName)
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onDocumentInitiallyLoadedToScreen(documentName);
		else
			return SdkManager.sharedInstance().onDocumentInitiallyLoadedToScreen(documentName);
	}

	@Override
	public boolean onCloseDocument()
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onCloseDocument();
		else
			return SdkManager.sharedInstance().onCloseDocument();
	}

	@Override
	public EvberelBoolean onCaptureSignature(String workstepId, String signatureRectangleId)
	{
		// The EvberelBoolean result, Default, True or False, comes back unchanged from whichever
		// manager handles the capture.
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onCaptureSignature(workstepId, signatureRectangleId);
		else
			return SdkManager.sharedInstance().onCaptureSignature(workstepId, signatureRectangleId);
	}

	@Override
	public boolean onCaptureSignatureResult(String workstepId, String signatureRectangleId, int resultCode)
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onCaptureSignatureResult(workstepId, signatureRectangleId, resultCode);
		else
			return SdkManager.sharedInstance().onCaptureSignatureResult(workstepId, signatureRectangleId, resultCode);
	}

	@Override
	public boolean onSyncStateChange(Bundle bundle)
	{
		return SdkManager.sharedInstance().onSyncStateChange(bundle);
	}

	@Override
	public boolean onSaveDocument()
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onSaveDocument();
		else
			return SdkManager.sharedInstance().onSaveDocument();
	}

	@Override
	public boolean onViewDocumentIn(Intent viewIntent)
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onViewDocumentIn(viewIntent);
		else
			return SdkManager.sharedInstance().onViewDocumentIn(viewIntent);
	}

	@Override
	public boolean onDocumentLoadedToScreen(String documentName, boolean loadedRecently)
	{
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onDocumentLoadedToScreen(documentName, loadedRecently);
		else
			return SdkManager.sharedInstance().onDocumentLoadedToScreen(documentName, loadedRecently);
	}

	@Override
	public boolean onSignatureViewFailedWithResult(String resultMessage)
	{
		// Signature-view callbacks switch on the SignAnywhere listener instead. When it is null,
		// SignOnPhoneSdkManager handles the event, whether or not its own listener is set.
		if (SignAnywhereSdkManager.sharedInstance().mSignAnywhereEventListener != null)
			return SignAnywhereSdkManager.sharedInstance().onSignatureViewFailedWithResult(resultMessage);
		else
			return SignOnPhoneSdkManager.sharedInstance().onSignatureViewFailedWithResult(resultMessage);
	}

	@Override
	public void onSignatureViewWillClose()
	{
		if (SignAnywhereSdkManager.sharedInstance().mSignAnywhereEventListener != null)
			SignAnywhereSdkManager.sharedInstance().onSignatureViewWillClose();
		else
			SignOnPhoneSdkManager.sharedInstance().onSignatureViewWillClose();
	}

	@Override
	public void onSignatureAccepted(String resultMessage)
	{
		if (SignAnywhereSdkManager.sharedInstance().mSignAnywhereEventListener != null)
			SignAnywhereSdkManager.sharedInstance().onSignatureAccepted(resultMessage);
		else
			SignOnPhoneSdkManager.sharedInstance().onSignatureAccepted(resultMessage);
	}

	@Override
	public void onSignatureTaskWillBeDisplayed(String resultMessage)
	{
		if(SignAnywhereSdkManager.sharedInstance().mSignAnywhereEventListener != null)
			SignAnywhereSdkManager.sharedInstance().onSignatureTaskWillBeDisplayed(resultMessage);
		else
			SignOnPhoneSdkManager.sharedInstance().onSignatureTaskWillBeDisplayed(resultMessage);
	}

	@Override
	public void onSignatureCancelled(String resultMessage)
	{
		if(SignAnywhereSdkManager.sharedInstance().mSignAnywhereEventListener != null)
			SignAnywhereSdkManager.sharedInstance().onSignatureCancelled(resultMessage);
		else
			SignOnPhoneSdkManager.sharedInstance().onSignatureCancelled(resultMessage);
	}

	@Override
	public void onConnectedToClient()
	{
		// A client connection is forwarded only to SignOnPhoneSdkManager, with no SignAnywhere
		// check.
		SignOnPhoneSdkManager.sharedInstance().onConnectedToClient();
	}

	@Override
	public boolean onDeviceNotAllowedToSign()
	{
		// Uses the same SignAnywhere-first rule as the signature-view callbacks, returning that
		// manager's boolean.
		if (SignAnywhereSdkManager.sharedInstance().mSignAnywhereEventListener != null)
			return SignAnywhereSdkManager.sharedInstance().onDeviceNotAllowedToSign();
		else
			return SignOnPhoneSdkManager.sharedInstance().onDeviceNotAllowedToSign();
	}

	@Override
	public boolean onWorkstepUndone(String workstepId)
	{
		// Delegates with isBulkWorkstep false, so both forms follow one routing path.
		return onWorkstepUndone(workstepId, false);
	}

	@Override
	public boolean onWorkstepUndone(String workstepId, boolean isBulkWorkstep)
	{
		// The standalone path receives only the id, so isBulkWorkstep has an effect only when
		// SdkManager handles the undo.
		if (StandaloneSdkManager.sharedInstance().mDocumentEventListener != null)
			return StandaloneSdkManager.sharedInstance().onWorkstepUndone(workstepId);
		else
			return SdkManager.sharedInstance().onWorkstepUndone(workstepId, isBulkWorkstep);
	}

	@Override
	public boolean onFreehandAnnotationResult(String workstepId,
											  boolean markerMode,
											  boolean successfullySaved)
	{
		// Freehand annotation results have no standalone branch and always go to SdkManager.
		return SdkManager.sharedInstance().onFreehandAnnotationResult(workstepId, markerMode, successfullySaved);
	}

	@Override
	public void onBiometricServerErrorOccurred(String errorMessage)
	{
		// Biometric error, enrollment and verification events all have a single target,
		// EnrollSdkManager, and no listener check.
		EnrollSdkManager.sharedInstance().onBiometricServerErrorOccurred(errorMessage);
	}

	@Override
	public void onEnrollmentDidFinish(boolean successful)
	{
		EnrollSdkManager.sharedInstance().onEnrollmentDidFinish(successful);
	}

	@Override
	public void onVerificationDidFinish(boolean successful, int score)
	{
		EnrollSdkManager.sharedInstance().onVerificationDidFinish(successful, score);
	}

	@Override
	public String getAdditionalDeviceInformation()
	{
		// Checks in a fixed order: the SignOnPhone listener first, then SignAnywhere, then
		// SdkManager as the fallback. Unlike the signature-view callbacks, SignOnPhone wins here
		// when both listeners are set. For example, with both listeners non-null, the string comes
		// from SignOnPhoneSdkManager; with neither set, it comes from SdkManager.
		if (SignOnPhoneSdkManager.sharedInstance().mSignOnPhoneEventListener != null) {
			return SignOnPhoneSdkManager.sharedInstance().getAdditionalDeviceInformation();
		}
		else if (SignAnywhereSdkManager.sharedInstance().mSignAnywhereEventListener != null) {
			return SignAnywhereSdkManager.sharedInstance().getAdditionalDeviceInformation();
		}
		else {
			return SdkManager.sharedInstance().getAdditionalDeviceInformation();
		}
	}

	@Override
	public void onWillStartTask(Task task)
	{
		// Task start and finish pick the manager by AppContext.isStandaloneApp() rather than by a
		// registered listener. A standalone app therefore sends tasks to StandaloneSdkManager even
		// when mDocumentEventListener is null.
		if(AppContext.isStandaloneApp()) {
			StandaloneSdkManager.sharedInstance().onWillStartTask(task);
		}
		else {
			SdkManager.sharedInstance().onWillStartTask(task);
		}
	}

	@Override
	public void didFinishTask(Task finishedTask)
	{
		// Must stay on the same test as onWillStartTask, so that the start and finish of one task
		// reach the same manager.
		if(AppContext.isStandaloneApp()) {
			StandaloneSdkManager.sharedInstance().didFinishTask(finishedTask);
		}
		else {
			SdkManager.sharedInstance().didFinishTask(finishedTask);
		}
	}

	@Override
	public void workstepAgreementDeclined(String agreementRequestId)
	{
		// Agreement decisions, whether declined or accepted, always go to SdkManager, with the
		// request id passed through unchanged.
		SdkManager.sharedInstance().workstepAgreementDeclined(agreementRequestId);
	}

	@Override
	public void workstepAgreementAccepted(String agreementRequestId)
	{
		SdkManager.sharedInstance().workstepAgreementAccepted(agreementRequestId);
	}
}
