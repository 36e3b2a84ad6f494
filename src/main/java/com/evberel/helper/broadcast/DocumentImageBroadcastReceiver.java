package com.evberel.helper.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evberel.handler.SignHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.SIGNificantLog;
import com.evberel.ui.CaptureSignature;
import com.evberel.ui.DocumentImage;

/**
 * Local broadcasts to the document screen. CaptureSignature asks for the bio-verification of a
 * signature by sending its result intent with the status BIO_VERIFICATION_REQUEST; the signature
 * is then handled as a captured one, and the outcome goes back to CaptureSignature through
 * DocumentImage.sendBroadcast2CaptureSignature. Those answers, on the same action, are not for
 * this receiver.
 */
public class DocumentImageBroadcastReceiver extends BroadcastReceiver {

	private final DocumentImage mDocumentImage;

	public DocumentImageBroadcastReceiver(DocumentImage documentImage) {
		mDocumentImage = documentImage;
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		if (intent == null || !CaptureSignature.INTENT_BIO_VERIFICATION_ACTION.equals(intent.getAction()))
			return;

		int status = intent.getIntExtra(CaptureSignature.INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY, -1);
		if (status != CaptureSignature.BIO_VERIFICATION_REQUEST)
			return;

		SIGNificantLog.d("DocumentImageBroadcastReceiver, bio-verification requested for the captured signature.");
		mDocumentImage.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SignHandler.handleOnActivityResultCaptureSignature(intent, Activity.RESULT_OK, WorkstepDocumentHandler.mWorkstepDocument);
			}
		});
	}
}
