/*
 * Starts a bulk-load XML request for a file name and the attribute values set earlier, shows a
 * spinner progress dialog, and queues the task on the shared thread pool under an ID built from
 * the first attribute value. When the task finishes, the result handler removes that dialog,
 * parses the returned string into worksteps, records whether this failed, shows an error dialog on
 * failure, and takes the task ID out of the pool. setAttributeValues must be called before
 * loadBulkloadXml, or the load returns without doing anything.
 */
package com.evberel.handler;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.LoadBulkloadXMLDialog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareLoadBulkloadingXMLAsyncTask;
import com.evberel.webservice.thread.ThreadPool;

import java.util.ArrayList;

public class LoadBulkloadXMLHandler {
  public static LoadBulkloadXMLDialog sLoadBulkloadDialog;

  /**
   * Set by the result handler: true when the result is empty or workstep parsing fails. Reset to
   * false by onDestroy.
   */
  private static boolean mLastRequestFailed = false;
  /**
   * The first element builds the task ID and names the user in the progress message, so the list
   * needs at least one element.
   */
  private static ArrayList<String> mAttributeValues;


  public static LoadBulkloadXMLDialog getLoadBulkloadDialog() {
    // Removing dialog 95 makes the activity build a new dialog instead of reusing its cached one.
    AppContext.mCurrentActivity.removeDialog(95);
    sLoadBulkloadDialog = new LoadBulkloadXMLDialog(AppContext.mCurrentActivity);
    return sLoadBulkloadDialog;
  }

  public static void loadBulkloadXml(String fileName) {
    // Prevents duplicate requests. For example, if the first value is "u1", a second call returns
    // while "GetDocumentList_v1_u1" is still in the pool.
    if (mAttributeValues == null
        || ThreadPool.sharedInstance().taskExists(
            "GetDocumentList_v1_" + mAttributeValues.get(0))) {
      return;
    }

    Bundle bundle = new Bundle();

    String userString = "";

    // An empty first value leaves userString empty, so the message shows only the file name.
    if (!TextUtils.isEmpty(mAttributeValues.get(0))) {
      userString =
          String.format(AppContext.mResources
              .getString(R.string.progress_message_for_user_bulkloading_dialog),
              mAttributeValues.get(0));
    }

    String progressTitle = AppContext.mResources.getString(R.string.progress_title_bulkloading_dialog);

    // formating progress message dialog text
    String progressMessage =
        String.format(AppContext.mResources.getString(R.string.progress_message_bulkloading_dialog),
            fileName, userString);

    bundle.putString("progress_dialog_message", progressMessage);
    bundle.putString("progress_dialog_title", progressTitle);
    bundle.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
    // Dialog 55 stays open until handleLoadBulkloadingXMLAsyncTaskResult removes it.
    AppContext.mCurrentActivity.showDialog(55, bundle);

    WebService webService =
        new WebService("", AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

    ConfigChangeAwareAsyncTask asyncTask =
        new ConfigChangeAwareLoadBulkloadingXMLAsyncTask(
            DocumentImage.sConfigChangeAwareAsyncTaskHandler, webService, fileName, mAttributeValues);

    // This ID must match the one checked at the guard above and removed after the result is
    // handled.
    asyncTask.mTaskID = "GetDocumentList_v1_" + mAttributeValues.get(0);
    ThreadPool.sharedInstance().enqueue(asyncTask);
  }

  public static void handleLoadBulkloadingXMLAsyncTaskResult(String result) {
    AppContext.mCurrentActivity.removeDialog(55);

    if (!TextUtils.isEmpty(result)) {
      SIGNificantLog.d("handleLoadBulkloadingXMLAsyncTaskResult result is not null");

      // The parser returns true on success, so its result is negated to get the failure flag.
      mLastRequestFailed = !(WorkstepDocumentHandler.getWorkstepsFromBulkLoadXMLFileString(result));

      if (mLastRequestFailed) {
        SIGNificantLog
            .d("handleLoadBulkloadingXMLAsyncTaskResult result is not null, but an error occurred in getWorkstepsFromBulkLoadString()");
        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.LOAD_BULKLOAD_XML_ERROR);
      }
    } else {
      SIGNificantLog.d("handleLoadBulkloadingXMLAsyncTaskResult result is null");
      mLastRequestFailed = true;
      DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.LOAD_BULKLOAD_XML_ERROR);
    }

    if (mAttributeValues != null) {
      // The ID is rebuilt from the current first attribute value.
      ThreadPool.sharedInstance().remove(
          "GetDocumentList_v1_" + mAttributeValues.get(0));
    }
  }

  /**
   * It can be possible, that there is an error in reading the xml document, this value shows if the
   * last request failed or not.
   * 
   * @return true if the last request failed
   */
  public static boolean didLastRequestFail() {
    return mLastRequestFailed;
  }

  public static void onDestroy() {
    sLoadBulkloadDialog = null;
    // mAttributeValues is not cleared here, so the values survive onDestroy.
    mLastRequestFailed = false;
  }

  public static ArrayList<String> getAttributeValues() {
    return mAttributeValues;
  }

  public static void setAttributeValues(ArrayList<String> attributeValues) {
    LoadBulkloadXMLHandler.mAttributeValues = attributeValues;
  }
}
