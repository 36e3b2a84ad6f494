/*
 * Lets the user pick one document of the current workstep's envelope and passes its 1-based number
 * on, either to an attach/append request or to a document-content send. Each static factory stores
 * its input both in fields and in the argument bundle. After recreation, onCreateDialog refills
 * the fields from the keys written by onSaveInstanceState, then lists the envelope information
 * held in WorkstepDocumentHandler. The item click listener does the actual dispatch; request data
 * wins over send mode when both are set. Cancelling, or a request that throws, ends an
 * auto-stepping run that is running or paused.
 */
package com.evberel.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.WebServiceCall;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.EnvelopeAdapter;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

public class DocRefChooserDialog extends DialogFragment {
  /**
   * Null unless the dialog was opened for a send; the click listener only uses it when no request
   * data is present.
   */
  private DocumentContentNeeded4 mSendMode = null;
  /**
   * Set for attach/append requests; its mDocRefNumber is overwritten with the picked entry before
   * the handler runs.
   */
  private WorkstepWebserviceRequestData mWorkstepWebserviceRequestData;
  /**
   * Kept so that getDialog returns the instance built in onCreateDialog.
   */
  private Dialog mDocRefChooserDialog;
  private String mSendFileName;

  private final AdapterView.OnItemClickListener ENVELOPE_ITEM_CLICK_LISTENER = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Dismissed first, so the dialog closes whether or not the handler below throws.
      DocRefChooserDialog.this.dismiss();
      if (mWorkstepWebserviceRequestData != null) {
        // List positions are 0-based and document reference numbers 1-based: tapping the first row
        // (position 0) sends 1, the third row sends 3.
        mWorkstepWebserviceRequestData.mDocRefNumber = position + 1;
        try {
          if (mWorkstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v4
              || mWorkstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v3) {
            AttachAndAppendHandler.handleAddAttachment(mWorkstepWebserviceRequestData,
                WorkstepDocumentHandler.mWorkstepDocument);
          } else if (mWorkstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AppendDocumentToWorkstepDocument_v3) {
            AttachAndAppendHandler.handleAppendDocument(mWorkstepWebserviceRequestData,
                WorkstepDocumentHandler.mWorkstepDocument);
          }
        } catch (Exception e) {
          e.printStackTrace();
          // A failed request is logged and not rethrown, and an auto-stepping run, whether running
          // or paused, is cancelled.
          if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
            AutoSteppingHandler.autoStepCanceled();
          }
        }
      } else if (mSendMode != null) {
        // Send mode stores the choice in shared static state that the send call reads, so these
        // two lines must stay in this order.
        WorkstepDocumentHandler.mDocRefNumberToViewIn = position + 1;
        WorkstepDocumentHandler.getDocumentContent_v1_4Send(mSendMode, mSendFileName);
      }
    }
  };

  /**
   * @param sendMode that we need in onCreateDialog when dialog is restored by orientation
   *                 change!
   * @return DocRefChooserDialog
   */
  public static DocRefChooserDialog newInstance(DocumentContentNeeded4 sendMode,
                                                String sendFileName) {
    final DocRefChooserDialog dialog = new DocRefChooserDialog();
    final Bundle bundle = new Bundle();
    bundle.putString("SendFilename", sendFileName);
    // The mode is stored by ordinal, so reordering the DocumentContentNeeded4 constants would
    // restore a different mode from saved state.
    bundle.putInt(DocumentContentNeeded4.class.getName(), sendMode.ordinal());
    dialog.setArguments(bundle);
    dialog.mSendMode = sendMode;
    dialog.mSendFileName = sendFileName;
    return dialog;
  }

  /**
   * @param workstepWebserviceRequestData that we need to remember which request (attach, append,
   *                                      etc.) we are currently heading for
   * @return DocRefChooserDialog
   */
  public static DocRefChooserDialog newInstance(WorkstepWebserviceRequestData workstepWebserviceRequestData) {
    final DocRefChooserDialog dialog = new DocRefChooserDialog();
    final Bundle bundle = new Bundle();
    bundle.putParcelable(WorkstepWebserviceRequestData.class.getName(), workstepWebserviceRequestData);
    dialog.setArguments(bundle);
    dialog.mWorkstepWebserviceRequestData = workstepWebserviceRequestData;
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Without envelope information there is nothing to list, so no dialog is created.
    if (WorkstepDocumentHandler.mWorkstepDocument == null ||
        WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo == null ||
        WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mEnvelopeInformation == null) {
      return null;
    }

    // The framework recreates the fragment without the factory, which leaves the fields empty;
    // they are refilled here from the keys written in onSaveInstanceState.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey(WorkstepWebserviceRequestData.class.getName())) {
        mWorkstepWebserviceRequestData = savedInstanceState.getParcelable(WorkstepWebserviceRequestData.class.getName());
      }

      if (savedInstanceState.containsKey(DocumentContentNeeded4.class.getName())) {
        final int currentItemAsInt = savedInstanceState.getInt(DocumentContentNeeded4.class.getName());
        // values()[ordinal] turns the saved int back into the mode; an ordinal outside the enum
        // would throw.
        mSendMode = DocumentContentNeeded4.values()[currentItemAsInt];
        mSendFileName = savedInstanceState.getString("SendFilename");
      }
    }

    // Built on the activity held in AppContext, not on the fragment's own activity.
    final AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.mCurrentActivity);

    if (mWorkstepWebserviceRequestData != null) {
      if (mWorkstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v4
          || mWorkstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v3) {
        builder.setTitle(AppContext.mResources.getString(R.string.choose_doc_ref_number_attachment_dialog_title));
      } else if (mWorkstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AppendDocumentToWorkstepDocument_v3) {
        builder.setTitle(AppContext.mResources.getString(R.string.choose_doc_ref_number_append_dialog_title));
      } else {
        builder.setTitle(AppContext.mResources.getString(R.string.choose_doc_ref_number_default_dialog_title));
      }
    } else {
      builder.setTitle(AppContext.mResources.getString(R.string.choose_doc_ref_number_default_dialog_title));
    }

    ListView envelopeListView = new ListView(AppContext.mCurrentActivity);
    envelopeListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Rows come from EnvelopeAdapter over the envelope information; row order decides the number
    // sent on click.
    envelopeListView.setAdapter(new EnvelopeAdapter(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mEnvelopeInformation));
    envelopeListView.setOnItemClickListener(ENVELOPE_ITEM_CLICK_LISTENER);
    builder.setView(envelopeListView);

    // Cancel closes the dialog without making any request, and stops auto-stepping when it is
    // running or paused.
    builder.setNeutralButton(AppContext.mResources.getString(R.string.cancelText), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
          AutoSteppingHandler.autoStepCanceled();
        }
      }
    });

    mDocRefChooserDialog = builder.create();

    return mDocRefChooserDialog;
  }

  @Override
  public Dialog getDialog() {
    return mDocRefChooserDialog;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // A null bundle is replaced so the puts below cannot throw; the caller never sees that
    // replacement.
    if (outState == null) {
      outState = new Bundle();
    }
    super.onSaveInstanceState(outState);
    // Written even when null; on restore, containsKey then finds the key and getParcelable yields
    // null again.
    outState.putParcelable(WorkstepWebserviceRequestData.class.getName(), mWorkstepWebserviceRequestData);
    if (mSendMode != null) {
      outState.putInt(DocumentContentNeeded4.class.getName(), mSendMode.ordinal());
      outState.putString("SendFilename", mSendFileName);
    }
  }

  @Override
  public void show(FragmentManager manager, String tag) {
    // only show if no fragment with this tag is present after pending transactions ran
    manager.executePendingTransactions();

    if (manager.findFragmentByTag(tag) == null) {
      super.show(manager, tag);
    }
  }
}
