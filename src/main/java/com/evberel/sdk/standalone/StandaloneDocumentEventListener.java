package com.evberel.sdk.standalone;

import android.content.Intent;

import com.evberel.sdk.EvberelBoolean;
import com.evberel.workstepcontroller.Task;

import java.io.File;

/**
 * This interface will hold all callback methods for document events of the standalone SDK. A
 * method that returns a boolean returns true when the listener handled the event itself.
 */
public interface StandaloneDocumentEventListener {

    boolean onDocumentInitiallyLoadedToScreen(String fileName);

    boolean onDocumentLoadedToScreen(String fileName, boolean wasInitiallyLoaded);

    boolean onSendDocument(Intent sendDocumentIntentFilled);

    boolean onSaveDocument();

    boolean onCloseDocument();

    boolean onOpenDocumentWith(Intent sendDocumentIntentFilled);

    boolean onViewDocumentIn(Intent openDocumentInIntentFilled);

    boolean onWorkstepDocumentCreated(String currentWorkStepPath);

    boolean onWorkstepDocumentSaved2Disk(String fileName, File file);

    EvberelBoolean onCaptureSignature(String workstepId, String signatureRectangleId);

    boolean onCaptureSignatureResult(String workstepId, String signatureRectangleId, int captureResult);

    boolean onWorkstepUndone(String workstepId);

    boolean onFinishDocument(String workstepId);

    boolean onRejectDocument(String workstepId);

    void onWillStartTask(Task accomplishableTask);

    void didFinishTask(Task receivedTask);
}
