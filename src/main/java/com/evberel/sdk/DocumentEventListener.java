package com.evberel.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.evberel.workstepcontroller.Task;

import java.io.File;

/**
 * This interface will hold all callback methods for document events. A method that returns a
 * boolean returns true when the listener handled the event itself.
 */
public interface DocumentEventListener {

    boolean onDocumentInitiallyLoadedToScreen(String documentTitle);

    boolean onDocumentLoadedToScreen(String documentTitle, boolean loadedRecently);

    boolean onFinishDocument(String workstepId, boolean initiatedByUser);

    boolean onRejectDocument(String workstepId, boolean initiatedByUser);

    boolean onSendDocument(Intent sendIntent);

    boolean onSaveDocument();

    boolean onCloseDocument();

    boolean onOpenDocumentWith(Intent openIntent);

    boolean onViewDocumentIn(Intent viewIntent);

    boolean onSyncCanceled(String workstepId);

    boolean onWorkstepDocumentSynced(String workstepId, String errorMessage);

    boolean onWorkstepDocumentCreated(String workstepId);

    boolean onWorkstepDocumentCompletelyDownloaded(String workstepId);

    boolean onWorkstepDocumentSaved2Disk(String documentTitle, File storagePath);

    boolean onTemplateCompletelyDownloaded(String templateName, String path);

    /**
     * @return whether the signature is captured now; the third state leaves the decision to the SDK
     */
    EvberelBoolean onCaptureSignature(String workstepId, String signersFirstName);

    boolean onCaptureSignatureResult(String workstepId, String signersFirstName, int signResult);

    boolean onSyncStateChange(Bundle syncState);

    boolean onWorkstepUndone(String workstepId, boolean documentFinished);

    boolean onFreehandAnnotationResult(String workstepId, boolean markerMode, boolean successfullySaved);

    /**
     * @return additional information about the device, added to the signature, or null
     */
    String getAdditionalDeviceInformation();

    void onWillStartTask(Task task);

    void didFinishTask(Task task);

    void workstepAgreementAccepted(String workstepId);

    void workstepAgreementDeclined(String workstepId);
}
