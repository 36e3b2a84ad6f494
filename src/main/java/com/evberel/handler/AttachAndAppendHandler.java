/*
 * Adds a picture or file to the open workstep document, either as an attachment or as an appended
 * page, and opens attachments that already exist. The public entry points (openCamera,
 * openGallery, openFile, addAttachment, taskClicked) check the workstep and its policy. They then
 * start a camera, gallery or file-picker intent, or load a given path, so that onActivityResult or
 * loadFileFromLocalSystem receives the chosen file into mTempFile. processImageFromIntent and
 * processAttachmentFileFromIntent turn that file into a WorkstepWebserviceRequestData, and
 * handleAddAttachment or handleAppendDocument send it to the server, apply it offline, or write it
 * into a standalone PDF. The methods share state only through static fields such as mTempFile,
 * mTempAttachmentId, mTempDocRefNumber and mChosenAttachmentMode. The id and mode must therefore
 * be set before a file is processed, and onSavedInstanceState or onLastDocumentViewData restore
 * them after the activity is recreated.
 */
package com.evberel.handler;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.evberel.enums.AttachMode;
import com.evberel.enums.AttachType;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GfxFormats;
import com.evberel.enums.TaskType;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.AttachmentFileHandler;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.AndroidExplorer;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.Thumbnail;
import com.evberel.ui.dialog.DocRefChooserDialog;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareGetFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_Parameters;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * <b>class AttachAndAppendHandler</b><br>
 * <br>
 * <i>class implemented according to singleton pattern</i>
 */
public class AttachAndAppendHandler {

  /**
   * <b> The variable mTempFile. </b><br>
   * <br>
   * <brief>The temporary file helper.</brief>
   */
  public static File mTempFile = null;

  /**
   * <b> The variable mTempAttachmentId. </b><br>
   * <br>
   * <brief>The temp attachment id.</brief>
   */
  private static String mTempAttachmentId;

  /**
   * <b> The variable mAttachmentName. </b><br>
   * <br>
   * <brief>The name of the attachment.</brief>
   */
  private static String mAttachmentName;

  /**
   * <b> The variable mTempDocRefNumber. </b><br>
   * <br>
   * <brief>The mTempDocRefNumber.</brief>
   */
  public static int mTempDocRefNumber = 1;

  /**
   * <b> The instance of AttachAndAppendHandler. </b><br>
   * <br>
   * <brief>The the shared instance (singleton) of this class</brief>
   */
  private static AttachAndAppendHandler sAttachAndAppendHandler = null;

  /**
   * <b> The mChosenAttachmentType. </b><br>
   * <br>
   * <brief>AttachType, either from camera or gallery.</brief>
   */
  public static AttachType mChosenAttachmentType = AttachType.CAMERA;

  /**
   * <b> The mChosenAttachmentMode. </b><br>
   * <br>
   * <brief>AttachMode, either as File or as a new page in the current
   * envelope.</brief>
   */
  public static AttachMode mChosenAttachmentMode = AttachMode.asNewPage;


  /**
   * Instantiates a new attach and append handler.
   */
  private AttachAndAppendHandler() {
    // Nothing to be initialized
  }

  /**
   * Returns the shared instance of this class
   * (singleton pattern).
   *
   * @return the shared instance
   */
  public static AttachAndAppendHandler sharedInstance() {
    // The instance is created lazily on the first call. onDestroy clears the reference, so the
    // next call after that builds a fresh instance.
    if (sAttachAndAppendHandler == null) {
      sAttachAndAppendHandler = new AttachAndAppendHandler();
    }
    return sAttachAndAppendHandler;
  }

  /**
   * Gets the temp attachment id.
   *
   * @return the temp attachment id
   */
  public static String getTempAttachmentId() {
    // Holds either a task id or an id of the form "adhoc_" plus the current millis. Much of the
    // flow below branches on that prefix: ad-hoc ids let the user choose the mode and docRef, and
    // task ids fix both.
    return mTempAttachmentId;
  }


  /**
   * PUBLIC API METHOD<br>
   * <br>
   * Method opens the camera app and lets you take a picture.<br>
   * <br>
   */
  public static void openCamera() {

    // All three guards return silently: when no workstep is loaded, when the document view reports
    // no current page (a negative index), and when the policy allows neither adding an attachment
    // nor appending a page.
    if (WorkstepDocumentHandler.mWorkstepDocument == null) {
      return;
    }

    if (AppMembers.sDocumentView.getCurrentItem() < 0) {
      return;
    }

    if (!isAppendOrAsAttachmentAllowed()) {
      return;
    }


    // A null taskId makes startWorkstepImageIntent create an "adhoc_" id. A docRefNumber of -1
    // means no docRef is forced, and a null path opens the camera instead of loading a file.
    startWorkstepImageIntent(null, null, AttachType.CAMERA, -1);

  }


  /**
   * PUBLIC API METHOD<br>
   * <br>
   * Method loads the given image, or opens the gallery and lets you pick an image
   * if no path is given.<br>
   *
   * @param filePath the absolute path to the image file
   */
  public static void openGallery(final String filePath) {

    // Uses the same three silent guards as openCamera, so a gallery request on an unloaded or
    // read-only workstep does nothing.
    if (WorkstepDocumentHandler.mWorkstepDocument == null) {
      return;
    }

    if (AppMembers.sDocumentView.getCurrentItem() < 0) {
      return;
    }

    if (!isAppendOrAsAttachmentAllowed()) {
      return;
    }


    // With a non-empty filePath the image is loaded directly through loadFileFromLocalSystem. A
    // null or empty path opens the system gallery with request code 5.
    startWorkstepImageIntent(null, filePath, AttachType.GALLERY, -1);

  }


  /**
   * PUBLIC API METHOD<br>
   * <br>
   * Method loads the given file, or opens a file picker and lets you pick a file
   * from your local system if no path is given.<br>
   *
   * @param filePath              the absolute path to the file
   * @param docRefNumber          the docRefNumber in your cases in order to be a valid task the
   *                              docRefNumber have to be legitimate
   * @param skipImagePreprocessor true if you want to skip the image preprocessor otherwise false
   * @param taskId                the task id of an "AddAttachment" or "AppendPage" task
   */
  public static void openFile(final String filePath, int docRefNumber, boolean skipImagePreprocessor, String taskId) {
    // Each guard returns without feedback to the caller. Only the path that reaches
    // startWorkstepFileIntent can show the picker or process the file.
    if (WorkstepDocumentHandler.mWorkstepDocument == null) {
      return;
    }

    if (AppMembers.sDocumentView.getCurrentItem() < 0) {
      return;
    }
    if (!isAppendOrAsAttachmentAllowed()) {
      return;
    }
    // addAttachment reaches this line with skipImagePreprocessor set to true, so an image attached
    // as a file skips the mode dialog and goes straight to processAttachmentFileFromIntent.
    startWorkstepFileIntent(taskId, filePath, docRefNumber, skipImagePreprocessor);
  }


  /**
   * Shows the attachment dialog and tells it whether adding attachments is
   * allowed.
   */
  public static void createAttachment() {
    // Unlike the other entry points, this does not check the policy first. It passes the
    // AddAttachment flag into the dialog bundle so the dialog itself can react to it.
    if (WorkstepDocumentHandler.mWorkstepDocument == null) {
      return;
    }

    if (AppMembers.sDocumentView.getCurrentItem() < 0) {
      return;
    }
    Bundle bundle = new Bundle();
    // Reads the AddAttachment entry of the current-possible-actions map and unboxes it into a
    // boolean.
    boolean attachmentAllowed = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions
      .get(CurrentPossibleActionTypes.AddAttachment);
    bundle.putBoolean("attachmentAllowed", attachmentAllowed);
    AppContext.mCurrentActivity.showDialog(83, bundle);
  }


  /**
   * Add attachment/append document
   *
   * @param filePath        file path
   * @param attachmentName  attachment name, used when attaching as file
   * @param attachMode      attach mode, as file or as new page
   * @param docRefNumber    document reference number
   * @param showErrorDialog show error dialog
   * @param taskId          task Id
   */
  public static void addAttachment(String filePath,
                                   String attachmentName,
                                   AttachMode attachMode,
                                   int docRefNumber,
                                   boolean showErrorDialog,
                                   String taskId) throws Exception {

    // Only files under the parent of the app's files directory are accepted. For a files dir of
    // ".../app/files", the allowed prefix is ".../app", which also admits the app's cache and
    // other private folders.
    String internalPath = AppContext.mContext.getFilesDir().toString();

    if (filePath == null || filePath.isEmpty() || !filePath.startsWith(internalPath.substring(0, internalPath.lastIndexOf("/")))) {
      // throwExceptionAndLog always throws, so the checks below and the task checks only run for a
      // path under the allowed prefix.
      throwExceptionAndLog("The specified file must be in: " + internalPath.substring(0, internalPath.lastIndexOf("/")));
    } else {

      // The first failing check throws, so every later step can rely on a loaded document, an
      // existing file and a document view.
      WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

      if (workstepDocument == null) {
        throwExceptionAndLog("No workstep document is given");
      } else if (docRefNumber > workstepDocument.getEnvelopeCount() || docRefNumber < 1) {
        // docRefNumber must lie in 1..getEnvelopeCount(). For example, with 3 envelopes, 0 and 4
        // are both rejected here.
        throwExceptionAndLog("Invalid docRefNumber entered.\nUsed: " + docRefNumber + "\nAvailable between 1 and " + WorkstepDocumentHandler.mWorkstepDocument.getEnvelopeCount());
      } else if (!new File(filePath).exists()) {
        throwExceptionAndLog("No file under the filepath " + filePath + " found.");
      } else if (AppMembers.sDocumentView == null) {
        throwExceptionAndLog("Document view is null");
      }
    }

    // A null taskId skips task validation and leaves the attachment ad-hoc. A non-null id must
    // name an open, enabled task whose type matches the mode and whose docRef equals docRefNumber.
    if (taskId != null) {
      boolean isValid = false;
      List<Task> workstepTasks = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks();
      // The loop stops at the first task with a matching id. Every mismatch throws a plain
      // Exception with a specific message instead of falling through to the "does not exist"
      // error.
      for (Task task : workstepTasks) {
        if (task.mID.equals(taskId)) {
          // In asFile mode the task must be AddAttachment, and in asNewPage mode it must be
          // AppendPages. Any other mode skips both type checks.
          if (attachMode.equals(AttachMode.asFile) && !task.mType.equals(TaskType.AddAttachment)) {
            throw new Exception("The configured taskId does NOT belong to any addAttachment task!");
          }

          if (attachMode.equals(AttachMode.asNewPage) && !task.mType.equals(TaskType.AppendPages)) {
            throw new Exception("The configured taskId does NOT belong to any appendPages task!");
          }

          if (task.isCompleted()) {
            throw new Exception("Task is already completed!");
          }

          if (!task.mIsEnabled) {
            throw new Exception("Task is not enabled!");
          }


          // Compares the task's own docRef with the caller's value, so a task bound to envelope 2
          // rejects a request for envelope 1 even when envelope 1 is valid.
          if (task.getDocRefNumber() != docRefNumber) {
            throw new Exception("The configured docRefNumber does not match the docRefNumber of the task");
          }

          isValid = true;
          break;
        }
      }


      // Reached when no task in the list had this id. The loop only breaks with isValid set,
      // because every other matching case has already thrown.
      if (!isValid) {
        throw new Exception("TaskId does not exist for current workstep");
      }
    }

    // The spinner is shown before the mode branch and removed in the finally block, so exceptions
    // from openFile or addPictureAsNewPage still dismiss it before they propagate.
    showProgressDialog(AppContext.mResources.getString(R.string.progressDialogConvertTitle),
      AppContext.mResources.getString(R.string.progressDialogConvertMessage));
    try {
      if (attachMode == AttachMode.asFile) {
        // Stored for processAttachmentFileFromIntent, which uses it as the attachment file name
        // once and then clears it.
        mAttachmentName = attachmentName;
        openFile(filePath, docRefNumber, true, taskId);
      } else if (attachMode == AttachMode.asNewPage) {
        // When append is not allowed, asNewPage mode ends here without an error or exception, and
        // only the progress dialog flashes.
        if (isAppendAllowed()) {
          addPictureAsNewPage(filePath, docRefNumber, showErrorDialog, taskId);
        }
      }
    } finally {
      removeProgressDialog();
    }
  }

  /**
   * Only sets the title and shows the progress dialog
   *
   * @param title   title of the progress dialog
   * @param message message of the progress dialog
   */
  @SuppressLint("NewApi")
  public static void showProgressDialog(String title, String message) {
    // Nothing is shown when no activity is registered. The bundle keys and dialog id 55 match the
    // ones removeProgressDialog and the standalone flows use for the same spinner.
    if (AppContext.mCurrentActivity != null) {
      final Bundle bundle = new Bundle();
      bundle.putString("progress_dialog_title", title);
      bundle.putString("progress_dialog_message", message);
      bundle.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
      bundle.putBoolean("progress_dialog_cancelable", false);
      // showDialog has to run on the main thread. Calls from worker threads, such as the
      // attachment thread in loadFileFromLocalSystem, are posted to the main looper, and this
      // method returns before the dialog appears.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        AppContext.mCurrentActivity.showDialog(55, bundle);
      } else {
        Handler handler = new Handler(Looper.getMainLooper());
        // The lambda reads AppContext.mCurrentActivity again when it runs, so it uses whichever
        // activity is current at that moment.
        handler.post(() -> AppContext.mCurrentActivity.showDialog(55, bundle));
      }
    }
  }

  /**
   * Only removes the progress dialog
   */
  @SuppressLint("NewApi")
  public static void removeProgressDialog() {
    // Mirrors showProgressDialog. A removal posted from a worker thread is queued after any
    // earlier posted show, so the two stay in order.
    if (AppContext.mCurrentActivity != null) {
      if (Looper.myLooper() == Looper.getMainLooper()) {
        AppContext.mCurrentActivity.removeDialog(55);
      } else {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> AppContext.mCurrentActivity.removeDialog(55));
      }
    }
  }

  /**
   * True when the policy allows at least one of the two ways to add a file, which is the gate
   * every public open method uses.
   */
  private static boolean isAppendOrAsAttachmentAllowed() {
    return isAsAttachmentAllowed() || isAppendAllowed();
  }

  /**
   * Returns false when no document is loaded. Otherwise it unboxes the AddAttachment flag of the
   * policy's current-possible-actions map.
   */
  private static boolean isAsAttachmentAllowed() {
    boolean attachmentAllowed = false;
    if (WorkstepDocumentHandler.mWorkstepDocument != null) {
      attachmentAllowed = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions
        .get(CurrentPossibleActionTypes.AddAttachment);
    }

    return attachmentAllowed;
  }

  /**
   * Same lookup as isAsAttachmentAllowed, but for the AppendDocument action. It returns false when
   * no document is loaded.
   */
  private static boolean isAppendAllowed() {
    boolean appendAllowed = false;
    if (WorkstepDocumentHandler.mWorkstepDocument != null) {
      appendAllowed = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions
        .get(CurrentPossibleActionTypes.AppendDocument);
    }

    return appendAllowed;
  }

  /**
   * The logged Exception only supplies a stack trace for the "SDK-addAttachment" log entry.
   * Callers receive a separate Exception that carries just the message.
   */
  private static void throwExceptionAndLog(String message) throws Exception {
    Exception exception = new Exception();
    String currentLog = "SDK-addAttachment";
    currentLog += "\n" + message;
    SIGNificantLog.e(currentLog, exception);
    throw new Exception(message);
  }


  /**
   * Public api method<br>
   * <br>
   * After the appropriate intent started an activity for a result we are
   * hooking into the onActivityResult function.<br>
   *
   * @param requestCode the request code associated with the activity
   * @param resultCode  the result code of the activity
   * @param data        the data the activity submits
   */
  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK and RESULT_CANCELED are handled, and any other result code is ignored.
    // Request codes 3, 5 and 6 match the startActivityForResult calls for the camera, the gallery
    // and the file picker.
    switch (resultCode) {
      case Activity.RESULT_OK: {

        switch (requestCode) {
          case 3: {
            // PROCESS THUMBNAIL RETURNED FROM CAMERA
            if (data != null) {
              // The camera's "data" extra, a thumbnail, is only logged. The full picture is read
              // from mTempFile, which startWorkstepImageIntent registered as the capture target.
              if (data.hasExtra("data")) {
                SIGNificantLog.d("thumbnail von der kamera!");
              }
            }

            // Both flags default to true when no document is loaded, so the mode dialog is offered
            // in that case.
            boolean asAttachmentAllowed = true;
            boolean appendAllowed = true;
            if (WorkstepDocumentHandler.mWorkstepDocument != null) {
              asAttachmentAllowed = isAsAttachmentAllowed();
              appendAllowed = isAppendAllowed();
            }

            // An ad-hoc photo with both modes allowed goes to dialog 84 and stops here, so the
            // dialog's handler must continue the processing. A task-bound id skips the dialog
            // because processImageFromIntent takes the mode from the task type.
            if (asAttachmentAllowed && appendAllowed && mTempAttachmentId.startsWith("adhoc_")) {
              AppContext.mCurrentActivity.showDialog(84); // offer + as attachment / + as new page
            } else {

              // With only one mode allowed, an ad-hoc photo prefers attachment. For example,
              // attachment false and append true gives asNewPage. Task-bound ids keep the mode
              // that taskClicked set.
              if (mTempAttachmentId.startsWith("adhoc_")) {
                mChosenAttachmentMode = asAttachmentAllowed ? AttachMode.asFile : AttachMode.asNewPage;
              }

              try {

                showProgressDialog(AppContext.mResources.getString(R.string.progressDialogAttachTitle),
                  AppContext.mResources.getString(R.string.progressDialogAttachMessage));


                // false makes a direct docRef path use the document's current docRef rather than
                // mTempDocRefNumber. See validateDocRefNumberAndDoFurtherProcessing.
                processImageFromIntent(false);


              } catch (Exception e) {
                // Any failure in processing ends in the generic "file cannot be loaded" dialog,
                // and the spinner is still removed by the finally block.
                e.printStackTrace();
                DialogHandler.getInstance().showGenericDialog(
                  GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
              } finally {
                removeProgressDialog();
              }
            }
            break;
          }
          case 5: {
            // PROCESS IMAGE RETURNED FROM GALLERY
            loadFileFromLocalSystem(data, null, AttachType.CAMERA, -1, false);
            break;
          }
          case 6: {

            // file picker for file-based attachments
            loadFileFromLocalSystem(data, null, AttachType.FILE, -1, false);

            break;
          }
        }


        break;
      }
      case Activity.RESULT_CANCELED: {

        // A cancelled camera, gallery or picker clears both autostepping flags before autoStepNext
        // is called.
        AutoSteppingHandler.sAutostepping = false;
        AutoSteppingHandler.sAutosteppingPaused = false;
        AutoSteppingHandler.autoStepNext();

        break;
      }
    }
  }


  /**
   * Start file intent
   *
   * @param taskId                the task Id
   * @param filePath              the file path
   * @param docRefNumber          the document reference number
   * @param skipImagePreprocessor true if we want to skip the image preprocessor otherwise false
   */
  @SuppressLint("InlinedApi")
  public static void startWorkstepFileIntent(String taskId, String filePath, int docRefNumber, boolean skipImagePreprocessor) {

    // Returns without feedback when no document is loaded, when it has no workstep id, or when its
    // workstep info is missing.
    WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

    if (workstepDocument == null || workstepDocument.getWorkstepId() == null) {
      return;
    }

    final WorkStepInformation workStepInformation = workstepDocument.mWorkstepInfo;
    if (workStepInformation == null) {
      return;
    }

    // Nothing happens until the document view has page bitmaps, so a request made while pages are
    // still loading is dropped.
    if (AppMembers.sDocumentView.mBitmapRefVector != null && AppMembers.sDocumentView.mBitmapRefVector.size() > 0) {

      // The pair's key is the docRef and its value is the page number. The update call takes the
      // page first and the docRef second, which saves pending edits on the visible page before
      // another activity takes the foreground.
      SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = workstepDocument
        .getDocRefAndPageNumberForDocumentIndex(
          AppMembers.sDocumentView.getCurrentItem());

      WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument,
        docRefAndPageNumberForDocumentIndex.getValue().intValue(),
        docRefAndPageNumberForDocumentIndex.getKey());

      // Deletes a temp file left over from an earlier attempt, so that only the newly chosen file
      // is processed.
      if (mTempFile != null && mTempFile.exists()) {
        mTempFile.delete();
      }

      // The millisecond suffix makes each ad-hoc id distinct. A non-null taskId replaces it, which
      // binds the attachment to that task.
      mTempAttachmentId = "adhoc_" + Long.toString(System.currentTimeMillis());

      if (taskId != null) {
        mTempAttachmentId = taskId;
      }

      // A given path skips the picker and is processed at once, and skipImagePreprocessor decides
      // whether an image file gets the mode dialog.
      if (filePath != null && !filePath.equals("")) {
        loadFileFromLocalSystem(null, filePath, AttachType.FILE, docRefNumber, skipImagePreprocessor);
      } else {
        // sIntentIsRunning stops a second picker from starting while one is already open. It is
        // set before the activity is started.
        if (!AppMembers.sIntentIsRunning) {

          AppMembers.sIntentIsRunning = true;

          Intent intent;
          try {
            // Any MIME type may be picked, one file at a time. Request code 6 routes the result to
            // the file branch of onActivityResult.
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.setType("*/*");
            AppContext.mCurrentActivity.startActivityForResult(intent, 6);

          } catch (Exception e) {

            // fallback to the built-in file explorer
            intent = new Intent(AppContext.mCurrentActivity,
              AndroidExplorer.class);
            // The fallback explorer starts at the external storage root with the PDF filter off,
            // and it uses the same request code 6, so both pickers are handled alike.
            intent.putExtra("startpath", Environment.getExternalStorageDirectory());
            intent.putExtra("use_pdf_file_filter", false);

            AppContext.mCurrentActivity.startActivityForResult(intent, 6);

          }
        }
      }
    }
  }

  /**
   * Start workstep image intent
   *
   * @param taskId       the task Id
   * @param filePath     the file Path
   * @param attachType   the attachType
   * @param docRefNumber the docRefNumber for a valid task
   */
  public static void startWorkstepImageIntent(String taskId,
                                              String filePath,
                                              AttachType attachType, int docRefNumber) {

    // Without a camera feature the method shows a dialog and returns before touching the document,
    // so no temp file is deleted and no id is changed.
    if (attachType == AttachType.CAMERA) {
      if (!AppContext.mCurrentActivity.getPackageManager().hasSystemFeature(
        PackageManager.FEATURE_CAMERA)) {
        // sorry wir koennen nicht fortfahren
        // das geht nur mit kamera

        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NO_CAMERA_AVAILABLE);
        return;
      }
    }

    // Same guards as startWorkstepFileIntent. A missing document, workstep id or workstep info
    // ends the request silently.
    WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

    if (workstepDocument == null || workstepDocument.getWorkstepId() == null) {
      return;
    }

    final WorkStepInformation workStepInformation = workstepDocument.mWorkstepInfo;
    if (workStepInformation == null) {
      return;
    }

    // The rest only runs once the document view holds page bitmaps. An empty view drops the
    // request without feedback.
    if (AppMembers.sDocumentView.mBitmapRefVector != null && AppMembers.sDocumentView.mBitmapRefVector.size() > 0) {

      SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = workstepDocument
        .getDocRefAndPageNumberForDocumentIndex(
          AppMembers.sDocumentView.getCurrentItem());

      // Saves the edits on the visible page first, so that the result handlers can work on an
      // up-to-date document.
      WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument,
        docRefAndPageNumberForDocumentIndex.getValue().intValue(),
        docRefAndPageNumberForDocumentIndex.getKey());

      if (mTempFile != null && mTempFile.exists()) {
        mTempFile.delete();
      }

      // For example, a call at millis 123 gives "adhoc_123", and a task id given by the caller
      // replaces it.
      mTempAttachmentId = "adhoc_" + Long.toString(System.currentTimeMillis());

      if (taskId != null) {
        mTempAttachmentId = taskId;
      }

      // A direct path always passes skipImagePreprocessor false, so an ad-hoc image may still get
      // the mode dialog.
      if (filePath != null && !filePath.equals("")) {
        loadFileFromLocalSystem(null, filePath, attachType, docRefNumber, false);
      } else {
        if (attachType == AttachType.CAMERA) {

          if (!AppMembers.sIntentIsRunning) {

            AppMembers.sIntentIsRunning = true;

            // The capture intent writes the full-size photo to mTempFile. For the id "adhoc_123"
            // that file is named "adhoc_123_photo.jpg".
            Intent takePictureIntent = new Intent(
              MediaStore.ACTION_IMAGE_CAPTURE);
            mTempFile = SIGNificantFileProvider.prepareIntentForReceivedFile(takePictureIntent,
              mTempAttachmentId + "_photo" + ".jpg");
            try {

              PermissionsHandler permissionsHandler = PermissionsHandler.sharedInstance();
              // When the camera permission is not yet granted, the method returns here, and dialog
              // 117 is shown only when the permission state is DENIED_ALWAYS.
              if (!permissionsHandler.requestCameraPermission(AppContext.mContext, false)) {

                if (permissionsHandler.getPermissionState(Manifest.permission.CAMERA) == PermissionState.DENIED_ALWAYS) {
                  // show rationale dialog
                  AppContext.mCurrentActivity.showDialog(117);
                }
                return;
              }

              // Request code 3 routes the photo to the camera branch of onActivityResult.
              AppContext.mCurrentActivity.startActivityForResult(takePictureIntent, 3);

            } catch (ActivityNotFoundException e) {
              // When no camera app can handle the intent, the running flag is reset so that a
              // later attempt can start again.
              AppMembers.sIntentIsRunning = false;
              DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NO_CAMERA_AVAILABLE);
            }
          }
        } else if (attachType == AttachType.GALLERY) {
          if (!AppMembers.sIntentIsRunning) {
            AppMembers.sIntentIsRunning = true;
            // ACTION_PICK on the external images collection limits the choice to gallery images,
            // and request code 5 routes the result.
            Intent intent = new Intent(Intent.ACTION_PICK,
              MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            AppContext.mCurrentActivity.startActivityForResult(intent, 5);
          }
        }
      }
    }
  }

  /**
   * Add picture as new page
   *
   * @param filePath         the file path
   * @param docRefNumber     the docRefNumber for a valid task
   * @param showErrorMessage whether show error message or not
   * @param taskId           the task Id
   */
  public static void addPictureAsNewPage(String filePath, int docRefNumber, boolean showErrorMessage, String taskId) throws Exception {
    // The size limit is a string preference read with Integer.valueOf outside the try, so a
    // non-numeric value propagates to the caller as a NumberFormatException.
    int maxFileSizeMB = Integer.valueOf(AppContext.mPreferences.getString(
      AppContext.mResources.getString(R.string.pref_key_max_attachment_size),
      AppContext.mResources.getString(R.string.pref_default_max_attachment_size)));

    try {
      // FileHandler enforces the size limit, and the loaded file becomes the shared mTempFile that
      // processImageFromIntent reads.
      mTempFile = FileHandler.loadFileFromLocalSystem(null, filePath, maxFileSizeMB);
      mChosenAttachmentMode = AttachMode.asNewPage;
      // The mode and type are forced to a gallery picture appended as a new page, whatever was
      // chosen earlier.
      mChosenAttachmentType = AttachType.GALLERY;

      if (taskId == null) {
        mTempAttachmentId = "adhoc_" + System.currentTimeMillis();
      } else {
        mTempAttachmentId = taskId;
      }

      // Stored for processImageFromIntent, which uses it as the docRef when no task matches.
      // Passing fromNewPage true keeps this value instead of the document's current docRef.
      mTempDocRefNumber = docRefNumber;

      processImageFromIntent(true);
    } catch (ImageProcessingException e) {
      e.printStackTrace();
      throw new Exception("Add picture as new page failed.", e);
    } catch (Exception e) {
      if (showErrorMessage) {
        // A size violation is recognised by an exception message equal to the FILE_SIZE_EXCEEDED
        // enum name, and the limit in MB is passed to the dialog.
        if (e.getMessage() != null && e.getMessage().equals(GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED.toString())) {
          Bundle args = new Bundle();
          args.putInt("DialogParameter_MaxFileSize", maxFileSizeMB);
          DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED, args);
        } else {
          DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
        }
      }

      SIGNificantLog.d("Add picture as new page failed.\nException: " + e.getMessage());

      // Every failure other than a metadata error is logged and then rethrown wrapped under the
      // same message, so callers see a single error type.
      throw new Exception("Add picture as new page failed.", e);
    }
  }


  /**
   * Load file from local system
   *
   * @param data                  the data
   * @param filePath              the file path
   * @param attachType            the attachType
   * @param docRefNumber          the docRefNumber for a valid task
   * @param skipImagePreprocessor the skip image preprocessor bool
   */
  public static void loadFileFromLocalSystem(Intent data, String filePath, AttachType attachType, int docRefNumber, boolean skipImagePreprocessor) {

    // The same preference-based size limit as in addPictureAsNewPage is computed here, and it is
    // also shown in the size-exceeded dialog below.
    int maxFileSizeMB = Integer.valueOf(AppContext.mPreferences.getString(
      AppContext.mResources.getString(R.string.pref_key_max_attachment_size),
      AppContext.mResources.getString(R.string.pref_default_max_attachment_size)));

    try {
      // Reads from the intent data when filePath is null, otherwise from the path, and fails with
      // the FILE_SIZE_EXCEEDED message when the file is larger than the limit.
      mTempFile = FileHandler.loadFileFromLocalSystem(data, filePath, maxFileSizeMB);

      if (attachType == AttachType.FILE) {

        // The mode dialog is offered only for an image file that has an ad-hoc id and does not
        // skip preprocessing. Non-images, task-bound ids and addAttachment calls attach directly
        // as a file.
        if (!skipImagePreprocessor && FileHandler.isFileAnImage(mTempFile.getAbsolutePath()) && mTempAttachmentId.startsWith("adhoc_")) {
          AppContext.mCurrentActivity.showDialog(84); // offer + as attachment / + as new page
        } else {

          // The attachment work runs on a new thread. showProgressDialog and removeProgressDialog
          // post to the main looper because they are called off the main thread.
          mChosenAttachmentMode = AttachMode.asFile;
          // progress dialog using thread
          Thread progressThread = new Thread(() -> {
            try {
              showProgressDialog(AppContext.mResources.getString(R.string.progressDialogAttachTitle),
                AppContext.mResources.getString(R.string.progressDialogAttachMessage));
              // The extension is taken from the loaded temp file's path and passed on as the
              // attachment's file extension.
              String fileExtension = FileHandler.getFileExtensionFromUrl(mTempFile.getAbsolutePath());
              // Receives the forced docRefNumber, where -1 means none, and uses the document that
              // is current when the thread runs.
              processAttachmentFileFromIntent(fileExtension, docRefNumber, WorkstepDocumentHandler.mWorkstepDocument);
            } catch (Exception e) {
              e.printStackTrace();
              DialogHandler.getInstance().showGenericDialog(
                GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
            } finally {
              removeProgressDialog();
            }

          });
          progressThread.start();

        }
      } else {

        // The image branch repeats the camera logic from onActivityResult: the mode dialog for
        // ad-hoc ids when both modes are allowed, and direct processing otherwise.
        boolean asAttachmentAllowed = true;
        boolean appendAllowed = true;
        if (WorkstepDocumentHandler.mWorkstepDocument != null) {
          asAttachmentAllowed = isAsAttachmentAllowed();
          appendAllowed = isAppendAllowed();
        }

        if (asAttachmentAllowed && appendAllowed && mTempAttachmentId.startsWith("adhoc_")) {
          AppContext.mCurrentActivity.showDialog(84); // offer + as attachment / + as new page
        } else {

          // Only ad-hoc ids get a mode here. Task-bound ids keep the mode set by taskClicked, and
          // processImageFromIntent then overrides it from the task type.
          if (mTempAttachmentId.startsWith("adhoc_")) {
            mChosenAttachmentMode = asAttachmentAllowed ? AttachMode.asFile : AttachMode.asNewPage;
          }

          try {
            showProgressDialog(AppContext.mResources.getString(R.string.progressDialogAttachTitle),
              AppContext.mResources.getString(R.string.progressDialogAttachMessage));
            processImageFromIntent(false);
          } catch (Exception e) {
            e.printStackTrace();
            DialogHandler.getInstance().showGenericDialog(
              GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
          } finally {
            removeProgressDialog();
          }
        }
      }
    } catch (Exception e) {
      // Handles failures of the file load itself, such as the size limit. Errors inside the worker
      // thread are handled in its own catch block.
      if (e.getMessage() != null && e.getMessage().equals(GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED.toString())) {
        Bundle args = new Bundle();
        args.putInt("DialogParameter_MaxFileSize", maxFileSizeMB);
        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED, args);
      } else {
        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
      }
    }
  }


  /**
   * <b>Process Attachment File From Intent</b><br>
   * <br>
   * Reads the file in <b>mTempFile</b> and attaches it to the workstep
   * document, asking for the docRef if needed.<br>
   *
   * @param fileExtension        the file extension
   * @param docRefNumber         the docRefNumber for a valid task
   * @param mWorkstepDocument    the workstep document
   */
  private static void processAttachmentFileFromIntent(String fileExtension, int docRefNumber, WorkstepDocument mWorkstepDocument)
    throws Exception {
    // Nothing happens when there is no temp file, for example when it was already deleted by an
    // earlier run.
    if (mTempFile != null && mTempFile.exists()) {


      String attachmentFilename = mTempFile.getName();
      // A name passed to addAttachment overrides the temp file name once and is then cleared, so
      // later attachments fall back to their file names again.
      if (mAttachmentName != null) {
        attachmentFilename = mAttachmentName;
        mAttachmentName = null;
      }

      if (attachmentFilename == null) {
        return;
      }

      // zuerst einmal webservice task aufraeumen
      DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);


      byte[] attachmentbytes = null;
      try {
        // The whole file is read into memory. A read failure is logged and rethrown to the worker
        // thread, which shows the load error.
        attachmentbytes = FileHandler.readFile(mTempFile);
      } catch (IOException e) {
        SIGNificantLog.e("Significant", "processAttachmentFileFromIntent, IOException, readFile failed", e);
        throw e; // sehr doof, kann nicht weitermachen
      }

      WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
      workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.AddAttachmentToWorkstepDocument_v4;
      workstepWebserviceRequestData.mAttachmentbytes = attachmentbytes;
      workstepWebserviceRequestData.mAttachmentFilename = attachmentFilename;
      workstepWebserviceRequestData.mAttachmentFileExtension = fileExtension;
      workstepWebserviceRequestData.mAttachmentId = mTempAttachmentId;
      // mLocalTimeInUtc gets the current instant as a Date.
      workstepWebserviceRequestData.mLocalTimeInUtc = new Date();

      // first check if the user forced a specific docRef number for a valid completion of a task
      if (docRefNumber > 0) {
        workstepWebserviceRequestData.mDocRefNumber = docRefNumber;
      }

      // When this preference is true, ad-hoc attachments use the document's current docRef instead
      // of asking the user with the chooser dialog.
      boolean useCurrentDocRefForAppendAttach = AppContext.mPreferences.getBoolean(
        AppContext.mResources.getString(R.string.pref_key_use_currentDocRef_for_appendAttach),
        AppContext.mResources.getBoolean(R.bool.pref_default_use_currentDocRef_for_appendAttach));


      // && binds tighter than ||, so this reads (id not null and ad-hoc) or id null. For example,
      // "adhoc_5" and null are ad-hoc, while a task id is not.
      boolean docRefIsAdhoc = mTempAttachmentId != null && mTempAttachmentId.startsWith("adhoc_") || mTempAttachmentId == null;
      // The user is asked only for ad-hoc attachments on a document that has envelopes. Task-bound
      // attachments keep their task's docRef.
      boolean askForDocRef = docRefIsAdhoc && mWorkstepDocument != null && mWorkstepDocument.hasEnvelopes();

      if (mTempAttachmentId != null && !askForDocRef) {
        // no need to ask for docRef: fall back to the stored docRef if none was forced
        if (docRefNumber < 1) {
          workstepWebserviceRequestData.mDocRefNumber = mTempDocRefNumber;
        }
        handleAddAttachment(workstepWebserviceRequestData, mWorkstepDocument);
      } else if (!useCurrentDocRefForAppendAttach) {
        // The chooser dialog receives the prepared request data and takes over, so no upload
        // happens in this method on that path.
        DocRefChooserDialog docRefChooserDialog = DocRefChooserDialog.newInstance(workstepWebserviceRequestData);
        docRefChooserDialog.show(AppContext.mCurrentActivity.getFragmentManager(), DocRefChooserDialog.class.toString());
      } else {
        // use the current docRef of the document if none was forced
        if (docRefNumber < 1) {
          workstepWebserviceRequestData.mDocRefNumber = mWorkstepDocument.mDocRefNumber;
        }
        handleAddAttachment(workstepWebserviceRequestData, mWorkstepDocument);
      }
    }
  }

  /**
   * Handle add attachment
   *
   * @param workstepWebserviceRequestData the workstep webservice request data
   * @param workstepDocument              the workstep document
   */

  public static void handleAddAttachment(WorkstepWebserviceRequestData workstepWebserviceRequestData, final WorkstepDocument workstepDocument) throws Exception {

    // A null request is ignored, which lets callers such as the docRef chooser pass their data
    // through unchecked.
    if (workstepWebserviceRequestData == null) {
      return;
    }

    // The document view's current text annotations travel with the request, so they are saved
    // together with the attachment.
    workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

    // Standalone builds never reach the server or offline branches. They write the attachment into
    // the local PDF instead.
    if (AppContext.isStandaloneApp()) {
      String extension = workstepWebserviceRequestData.mAttachmentFileExtension;
      standaloneFileAttach(workstepWebserviceRequestData, extension);
      return;
    }

    // The server is used only when the app is online and the document is not syncable. Otherwise
    // the attachment is applied locally by the offline branch.
    if (!AppMembers.sIsOffline && !workstepDocument.isSyncable()) {
      FileOutputStream attachFileOutputStream = null;
      try {
        try {

          // The bytes are copied into a workstep file named from the document's save path plus the
          // extension. The picked temp file is then deleted, and mTempFile points to the copy.
          workstepDocument.mTempFile = AbsoluteFile
            .getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument
              .getPath4Saving2Disk()
              + workstepWebserviceRequestData.mAttachmentFileExtension);

          attachFileOutputStream = new FileOutputStream(workstepDocument.mTempFile);
          attachFileOutputStream
            .write(workstepWebserviceRequestData.mAttachmentbytes);
          attachFileOutputStream.flush();

          mTempFile.delete();
          mTempFile = workstepDocument.mTempFile;

        } catch (IOException e) {
          SIGNificantLog
            .e("Significant",
              "onActivityResult, IOException, konnte file nicht erzeugen!",
              e);
          // If the copy cannot be written, the exception propagates and no web service task is
          // created.
          throw e; // sehr doof, kann nicht weitermachen
        }
      } finally {
        GeneralUtils.closeQuietly(attachFileOutputStream);
      }

      // Clearing the offline result keeps an earlier offline outcome from being taken for this
      // online call.
      AppMembers.sOfflineResult = null;
      DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
      DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();

      // Sets the auth header properties for this document's server first. The shared web service
      // then takes them together with the custom query params and the server URL.
      WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre,
        workstepDocument.mServerUsername,
        workstepDocument.mServerPassword,
        workstepDocument,
        false);

      AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(
        AppMembers.sRequestHeaderProperties,
        AppMembers.sCustomQueryParams);
      AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);

      DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

      // fuer workstep bitmap ondisk information
      DocumentImage.mAsyncWebServiceTask
        .setTransactionInformationXMLString((new TransactionInformation(workstepDocument)).toXMLString());

      DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources
        .getString(R.string.progressDialogAddAttachmentMessage);
      DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources
        .getString(R.string.progressDialogAddAttachmentTitle);


      // AsyncTask mit dem worker thread starten
      ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
      workstepWebserviceRequestDataArrayList
        .add(workstepWebserviceRequestData);
      DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;

      // The call version follows the request. processAttachmentFileFromIntent and
      // processImageFromIntent set v4 for attachments, and any other value falls back to v3.
      if (workstepWebserviceRequestData.mWebServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v4) {
        DocumentImage.mAsyncWebServiceTask
          .execute(WebServiceCall.AddAttachmentToWorkstepDocument_v4);
      } else {
        DocumentImage.mAsyncWebServiceTask
          .execute(WebServiceCall.AddAttachmentToWorkstepDocument_v3);
      }

    } else {
      // Offline mode applies the text annotations to the document before the file is recorded.
      TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, workstepDocument);
      offlineFileAttach(workstepWebserviceRequestData, workstepWebserviceRequestData.mAttachmentFileExtension);
    }
  }

  /**
   * Handle append document
   *
   * @param workstepWebserviceRequestData the workstep webservice request data
   * @param workstepDocument              the workstep document
   */
  public static void handleAppendDocument(WorkstepWebserviceRequestData workstepWebserviceRequestData, final WorkstepDocument workstepDocument) throws Exception {
    // Uses the same three-way split as handleAddAttachment, but the standalone branch needs no
    // extension because the appended page is always a JPEG.
    if (workstepWebserviceRequestData == null) {
      return;
    }

    workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;

    if (AppContext.isStandaloneApp()) {
      standaloneAppendDocumentBitmap(workstepWebserviceRequestData);
    } else if (AppMembers.sIsOffline || workstepDocument.isSyncable()) {
      TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, workstepDocument);
      offlineAppendDocument(workstepWebserviceRequestData, workstepDocument);
    } else {
      onlineAppendDocument(workstepWebserviceRequestData, workstepDocument);
    }
  }


  /**
   * Handle append document webservice call
   *
   * @param workstepWebserviceRequestData the workstep webservice request data
   * @param workstepDocument              the workstep document
   */
  private static void onlineAppendDocument(WorkstepWebserviceRequestData workstepWebserviceRequestData, final WorkstepDocument workstepDocument) throws Exception {

    // The photo bytes are written to a ".jpg" workstep file. The original temp file is deleted,
    // and mTempFile then refers to that copy.
    FileOutputStream attachFileOutputStream = null;
    try {
      try {
        workstepDocument.mTempFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk()
          + ".jpg");

        attachFileOutputStream = new FileOutputStream(workstepDocument.mTempFile);
        attachFileOutputStream.write(workstepWebserviceRequestData.mAttachmentbytes);
        mTempFile.delete();
        mTempFile = workstepDocument.mTempFile;
      } catch (IOException e) {
        SIGNificantLog.e("Significant", "onActivityResult, IOException, konnte JPG file vom foto nicht erzeugen!", e);
        throw e;
      }
    } finally {
      GeneralUtils.closeQuietly(attachFileOutputStream);
    }

    // The setup matches handleAddAttachment, so an online append and an online attachment run
    // through the same async task handler.
    AppMembers.sOfflineResult = null;
    DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
    DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();
    WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
    AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
    AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
    DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

    // fuer workstep bitmap ondisk information
    DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString((new TransactionInformation(workstepDocument)).toXMLString());

    // Only the dialog texts depend on the chosen mode. The call below is always the v3 append.
    if (mChosenAttachmentMode != null && mChosenAttachmentMode == AttachMode.asNewPage) {
      DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogAppendMessage);
      DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogAppendTitle);
    } else {
      DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogAddAttachmentMessage);
      DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogAddAttachmentTitle);
    }

    // AsyncTask mit dem worker thread starten
    ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
    workstepWebserviceRequestDataArrayList.add(workstepWebserviceRequestData);
    DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;
    DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.AppendDocumentToWorkstepDocument_v3);
  }

  /**
   * Offline append document
   *
   * @param workstepWebserviceRequestData workstep webservice request data
   * @param workstepDocument              workstep document
   */
  @SuppressLint("NewApi")
  public static void offlineAppendDocument(WorkstepWebserviceRequestData workstepWebserviceRequestData, final WorkstepDocument workstepDocument) {

    // The photo is decoded in full. Its pixel size and the DPI in the request decide how large it
    // is drawn on the new page.
    byte[] attachmentbytes = workstepWebserviceRequestData.mAttachmentbytes;
    Bitmap fotoBitmap = BitmapFactory.decodeByteArray(attachmentbytes, 0, attachmentbytes.length);

    // erst einmal die markers & co updaten! (zuerst, damit die temp infos nicht verloren
    // gehen)
    SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = workstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
    // The key is the docRef and the value is the page number. intValue makes the docRef argument
    // explicit, while the other callers pass it boxed.
    WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument,
      docRefAndPageNumberForDocumentIndex.getValue().intValue(),
      docRefAndPageNumberForDocumentIndex.getKey().intValue());

    final Paint paint = new Paint();
    paint.setDither(true);
    paint.setAntiAlias(true);
    paint.setFilterBitmap(true);

    // optionen fuers isInJustDecodeBounds setzen!
    BitmapFactory.Options options = new BitmapFactory.Options();
    // With inJustDecodeBounds, decodeFile only fills outWidth and outHeight, and these give the
    // new page the same pixel size as the last page of the target docRef.
    options.inJustDecodeBounds = true;
    options.inMutable = true; // WICHTIG!

    // die kumulierte seitenanzahl der dokumente
    // bis einschliesslich dem gewaehlten docRef
    ArrayList<Integer> seitenanzahlen = workstepDocument.getEnvelopePageCounts();

    // Sums the page counts of envelopes 1..docRef. For example, counts [3,2,4] and docRef 2 give
    // 5, so the last page of docRef 2 sits at index 4 and the new page is inserted at index 5.
    int currentPageIndex = 0;
    for (int i = 1; i <= workstepWebserviceRequestData.mDocRefNumber; i++) {
      currentPageIndex += seitenanzahlen.get(i - 1);
    }

    // die letzte seite des gewaehlten docRefs
    BitmapReference selectedBitmapRef = workstepDocument.mBitmapRefVector.get(currentPageIndex - 1);
    Bitmap backgroundbitmap = null;
    try {
      // An out-of-memory error only shows a dialog. The bounds in options are then unset, so the
      // following createBitmap receives the default sizes.
      backgroundbitmap = BitmapFactory.decodeFile(selectedBitmapRef.getPath2File(), options);
    } catch (OutOfMemoryError e) {
      DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MEMORY);
    }
    backgroundbitmap = Bitmaps.dumpBitmap(backgroundbitmap);
    // A fresh white ARGB canvas of the last page's size. The photo is drawn onto it, which keeps
    // the new page the same size as its neighbours.
    Bitmap mutableBitmap = Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.ARGB_8888);
    mutableBitmap.eraseColor(Color.WHITE);
    Canvas myCanvas = new Canvas(mutableBitmap);
    final Rect src = new Rect();
    final Rect dest = new Rect();


    FileOutputStream attachFileOutputStream = null;
    try {
      // als jpg dumpen
      workstepDocument.mTempFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk() + ".jpg");
      attachFileOutputStream = new FileOutputStream(WorkstepDocumentHandler.mWorkstepDocument.mTempFile);
      // The original photo is also saved as JPEG at quality 90 to the document's temp file,
      // separately from the PNG page written further down.
      fotoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, attachFileOutputStream);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      GeneralUtils.closeQuietly(attachFileOutputStream);
    }

    // processImageFromIntent sets both DPI values to 96. Pixel2Points converts the photo's pixel
    // size to PDF points at those resolutions, and the results are rounded.
    float xdpi = workstepWebserviceRequestData.mFotoXDPI;
    float ydpi = workstepWebserviceRequestData.mFotoYDPI;

    float fotowidthPdfunits = Math.round(Calculate.Pixel2Points(fotoBitmap.getWidth(), xdpi));
    float fotoheightPdfunits = Math.round(Calculate.Pixel2Points(fotoBitmap.getHeight(), ydpi));
    float backgroundbitmapwidthPdfunits = mutableBitmap.getWidth();
    float backgroundbitmapheightPdfunits = mutableBitmap.getHeight();
    ArrayList<DimensionF> sizes = workstepDocument.mWorkstepInfo.mPageSizes;
    // The page size is taken from the last entry in mPageSizes, and its width and height are both
    // rounded to whole points.
    DimensionF pageSize = sizes.get(sizes.size() - 1);
    float pdfseitenwidthPdfunits = Math.round(pageSize.getWidth());
    sizes = workstepDocument.mWorkstepInfo.mPageSizes;
    pageSize = sizes.get(sizes.size() - 1);
    float pdfseitenheightPdfunits = Math.round(pageSize.getHeight());

    // A photo larger than the page in either dimension is shrunk by the smaller of the two ratios,
    // which keeps its aspect. For example, 800x600 pt on 595x842 gives min(0.744, 1.403) = 0.744,
    // so the photo becomes about 595x446.
    if (fotowidthPdfunits > pdfseitenwidthPdfunits || fotoheightPdfunits > pdfseitenheightPdfunits) {
      SIGNificantLog.d("DocumentImage, offlineAppendDocument, das foto pdfunit gr" + (char) 246 + (char) 223 + "e: " + fotowidthPdfunits + "x" + fotoheightPdfunits + ", seite pdfunit gr" + (char) 246 + (char) 223 + "e: " + pdfseitenwidthPdfunits + "x" + pdfseitenheightPdfunits + ". foto mu" + (char) 223 + " verkleinert werden!");

      // scalefactor braucht man
      // bei einem skalierten foto auf die neue pdfunitgroesse
      float scalefactor = Math.min(pdfseitenwidthPdfunits / fotowidthPdfunits, pdfseitenheightPdfunits / fotoheightPdfunits);

      // die breite und die hoehe muessen in seitenunits
      // verkleinert werden
      fotowidthPdfunits = fotowidthPdfunits * scalefactor;
      fotoheightPdfunits = fotoheightPdfunits * scalefactor;
      SIGNificantLog.d("DocumentImage, offlineAppendDocument, das skalierte foto pdfunit gr" + (char) 246 + (char) 223 + "e: "
        + Math.round(fotowidthPdfunits) + "x" + Math.round(fotoheightPdfunits) + ", pixel gr" + (char) 246 + (char) 223 + "e: "
        + Math.round(fotoBitmap.getWidth() * scalefactor) + "x" + Math.round(fotoBitmap.getHeight() * scalefactor) + ".");
    }

    // The factor maps background pixels to page points. Dividing the photo's point size by it
    // gives its size in canvas pixels. For example, page 595 pt and canvas 1190 px give 0.5, so a
    // 595 pt photo covers 1190 px.
    float scalefactor = Math.min(pdfseitenwidthPdfunits / backgroundbitmapwidthPdfunits, pdfseitenheightPdfunits / backgroundbitmapheightPdfunits);

    // groesse vom foto auf dem backgroundimage
    float onbackgroundbitmapfotowidthPdfunits = fotowidthPdfunits / scalefactor;
    float onbackgroundbitmapfotoheightPdfunits = fotoheightPdfunits / scalefactor;
    SIGNificantLog.d("DocumentImage, offlineAppendDocument, backgroundimage gr" + (char) 246 + (char) 223 + "e: " + backgroundbitmapwidthPdfunits + "x" + backgroundbitmapheightPdfunits
      + ". foto gr" + (char) 246 + (char) 223 + "e auf backgroundimage: " + onbackgroundbitmapfotowidthPdfunits + "x" + onbackgroundbitmapfotoheightPdfunits + ".");

    // The whole photo is stretched into a rectangle anchored at the canvas's top-left corner. Any
    // remaining area stays white.
    src.set(0, 0, Math.round(fotoBitmap.getWidth()), Math.round(fotoBitmap.getHeight()));
    dest.set(0, 0, Math.round(onbackgroundbitmapfotowidthPdfunits), Math.round(onbackgroundbitmapfotoheightPdfunits));
    myCanvas.drawBitmap(fotoBitmap, src, dest, paint);
    Bitmaps.dumpBitmap(fotoBitmap);

    try {
      // offline filenameupdate
      workstepDocument.generateNewOfflineFilename();

      // A new offline filename is generated before this, so the PNG page never overwrites an
      // earlier page file.
      File newfile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk() + "." + GfxFormats.png.toString());
      FileOutputStream fOut = new FileOutputStream(newfile);
      mutableBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
      fOut.flush();
      fOut.close();

      final float width = mutableBitmap.getWidth();
      final float height = mutableBitmap.getHeight();

      // thumbnail der neuen seite erzeugen
      File newAbsoluteFileThumbnail = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepThumbnail(workstepDocument.getThumbnailPath4Saving2Disk() + ".jpg");
      // The thumbnail is created from the finished canvas before that bitmap is released on the
      // next line.
      Thumbnail.createAndSaveThumbnail(mutableBitmap, newAbsoluteFileThumbnail);

      Bitmaps.dumpBitmap(mutableBitmap);

      BitmapReference insertedBitmapRef = new BitmapReference();
      // The reference points to the PNG just written, so the page loads from disk. It inherits the
      // DPI of the last page and gets an ad-hoc doc id.
      insertedBitmapRef.setCached2Disk(true);
      insertedBitmapRef.setDPI(selectedBitmapRef.getDPI());
      insertedBitmapRef.setPath2File(newfile.getAbsolutePath());
      insertedBitmapRef.setDocId("adhoc_" + Long.toString(System.currentTimeMillis()));

      // Inserting at the cumulative index places the page directly after the last page of the
      // chosen docRef. The pages of later docRefs shift back by one.
      workstepDocument.mBitmapRefVector.insertElementAt(insertedBitmapRef, currentPageIndex);

      workstepDocument.mDocRefNumber = workstepWebserviceRequestData.mDocRefNumber;
      // The page index becomes the chosen docRef's page count from before the insert. For example,
      // [3,2,4] with docRef 2 gives 2.
      workstepDocument.mPageIndex = seitenanzahlen.get(workstepDocument.mDocRefNumber - 1);

      workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.AppendDocumentToWorkstepDocument_v3;

      if (!AppContext.isStandaloneApp()) {
        workstepWebserviceRequestData.generateTransactionInformation(workstepDocument);
      }

      // An ad-hoc id is sent as an empty attachment id, so only task-bound ids reach the server
      // record.
      if (workstepWebserviceRequestData.mAttachmentId.startsWith("adhoc_")) {
        workstepWebserviceRequestData.mAttachmentId = "";
      }

      workstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);

      // The workstep info records the append with the canvas width and height in pixels and the
      // chosen docRef.
      workstepDocument.mWorkstepInfo.offlineCompleteAppendDocument(
        workstepWebserviceRequestData.mAttachmentId,
        workstepWebserviceRequestData.mAttachmentFilename,
        width,
        height,
        workstepWebserviceRequestData.mDocRefNumber);

      if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
        ThumbnailHandler.sharedInstance().mThumbnailListView.update();
      }

      // mappe alle task referencen auf die confirm reading listenelemente
      ConfirmReadingHandler.offlineMapTaskState2ConfirmReadingRectangles();

      // jetzt noch auf disk sichern fuer next time:
      // das file, auf dem alle backgroundbitmaps des workstep files sind,
      // muss wieder gesichert werden (auch das halbfertige workstepFile muss
      // wieder gesichert werden)

      WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, false);

      // The same result constant is passed to the async handler as if the server had answered.
      // Outside standalone mode the task found under the request's id is reported as finished.
      AppMembers.sOfflineResult = WebServiceResult.DocumentToWorkstepDocument_v1Appended;

      if (!AppContext.isStandaloneApp()) {
        Task completedTask = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(workstepWebserviceRequestData.mAttachmentId);
        DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, workstepDocument);
        SdkEventListenerWrapper.sharedInstance().didFinishTask(completedTask);
      }
    } catch (IOException e) {
      SIGNificantLog.e("Significant", "AttachAndAppendHandler - offlineAppendDocument crashed", e);
      AutoSteppingHandler.sAutostepping = false;
      AutoSteppingHandler.sAutosteppingPaused = false;
      DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
    }
  }

  /**
   * Offline file attach
   *
   * @param workstepWebserviceRequestData workstep webservice request data
   * @param extension                     attachment file extension
   * @return false if writing the attachment file failed and nothing was recorded
   */
  public static boolean offlineFileAttach(WorkstepWebserviceRequestData workstepWebserviceRequestData, final String extension) {
    // An empty attachment only shows a toast and still returns true, because nothing failed to be
    // written.
    if (workstepWebserviceRequestData.mAttachmentbytes.length > 0) {
      WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
      String currentExtension = extension;
      // The extension is normalised to have a leading dot, so "pdf" and ".pdf" both become ".pdf".
      if (!currentExtension.startsWith(".")) {
        currentExtension = "." + currentExtension;
      }
      String tempID = workstepWebserviceRequestData.mAttachmentId;
      // erst einmal die markers & co updaten! (zuerst, damit die temp infos nicht verloren
      // gehen)
      SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = workstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
      // Saves the view state first. The existing comment explains that the temporary information
      // would otherwise be lost.
      WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(workstepDocument,
        docRefAndPageNumberForDocumentIndex.getValue().intValue(),
        docRefAndPageNumberForDocumentIndex.getKey());


      // offline filenameupdate
      workstepDocument.generateNewOfflineFilename();

      // Names that do not start with "adhoc" are kept as they are. An existing file gets a numeric
      // suffix instead of being overwritten. For example, "report.pdf" becomes "report_1.pdf",
      // then "report_2.pdf".
      if (!workstepWebserviceRequestData.mAttachmentFilename.startsWith("adhoc")) {

        workstepDocument.mTempFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk(workstepWebserviceRequestData.mAttachmentFilename));

        // append suffix if same file exists and thus would be an overwrite

        int uniqueIdenfier = 0;
        while (workstepDocument.mTempFile.exists()) {
          String attachFileNameWithoutExtension = workstepWebserviceRequestData.mAttachmentFilename;
          // grab file name without extension
          int lastDotPosition = attachFileNameWithoutExtension.lastIndexOf('.');
          // lastDotPosition > 0 keeps a leading-dot name such as ".cfg" whole, instead of cutting
          // it to an empty base.
          if (lastDotPosition > 0) {
            attachFileNameWithoutExtension = workstepWebserviceRequestData.mAttachmentFilename.substring(0, lastDotPosition);
          }

          uniqueIdenfier++;
          workstepDocument.mTempFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk(attachFileNameWithoutExtension + "_" + uniqueIdenfier + currentExtension));
        }

      } else {
        // Ad-hoc names are replaced by the document's generated offline path plus the extension.
        workstepDocument.mTempFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getPath4Saving2Disk() + currentExtension);
      }


      FileOutputStream attachFileOutputStream = null;
      try {
        // ".jpg" files are decoded and re-encoded at quality 90. Any other extension is written
        // byte for byte.
        if (currentExtension.equals(".jpg")) {
          byte[] attachmentbytes = workstepWebserviceRequestData.mAttachmentbytes;
          Bitmap fotoBitmap = BitmapFactory.decodeByteArray(attachmentbytes, 0, attachmentbytes.length);
          attachFileOutputStream = new FileOutputStream(workstepDocument.mTempFile);
          fotoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, attachFileOutputStream);
          Bitmaps.dumpBitmap(fotoBitmap);
        } else {
          FileHandler.writeFile(workstepDocument.mTempFile, workstepWebserviceRequestData.mAttachmentbytes);
        }
      } catch (Exception e) {
        SIGNificantLog.e("Significant", "offlineFileAttach, Exception, konnte file nicht erzeugen!", e);
        // A failed write ends autostepping, shows an error and records nothing. The offline
        // filename generated above is dropped again, as nothing was saved under it.
        AutoSteppingHandler.sAutostepping = false;
        AutoSteppingHandler.sAutosteppingPaused = false;
        workstepDocument.mOfflineFilenames.pop();
        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
        return false;
      } finally {
        GeneralUtils.closeQuietly(attachFileOutputStream);
      }

      // temporaeren file im tempfolder wegwerfen
      mTempFile.delete();

      workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.AddAttachmentToWorkstepDocument_v4;
      if (!AppContext.isStandaloneApp()) {
        workstepWebserviceRequestData.generateTransactionInformation(workstepDocument);
      }

      workstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);

      // The ad-hoc id is cleared only after the first setWorkstepWebserviceRequestData. tempID
      // keeps the original for offlineCompleteAttachment.
      if (tempID.startsWith("adhoc_")) {
        workstepWebserviceRequestData.mAttachmentId = "";
      }

      // The final on-disk name, including any "_n" suffix, replaces the requested name and is
      // stored again with the request.
      workstepWebserviceRequestData.mAttachmentFilename = workstepDocument.mTempFile.getName();
      workstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);

      SIGNificantLog.d("Significant", "offlineAttach, workstepWebserviceRequestData.mAttachmentFilename: " + workstepWebserviceRequestData.mAttachmentFilename);

      workstepDocument.mWorkstepInfo.offlineCompleteAttachment(tempID,
        workstepDocument.mTempFile,
        workstepWebserviceRequestData.mDocRefNumber);

      // mappe alle task referencen auf die confirm reading listenelemente
      ConfirmReadingHandler.offlineMapTaskState2ConfirmReadingRectangles();

      // jetzt noch auf disk sichern fuer next time:
      WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument, false);

      AppMembers.sOfflineResult = WebServiceResult.AttachmentToWorkstepDocument_v1Added;

      if (!AppContext.isStandaloneApp()) {
        // The task is looked up by the static mTempAttachmentId, because the request's own id may
        // already have been emptied above.
        Task completedTask = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(mTempAttachmentId);
        DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, workstepDocument);
        SdkEventListenerWrapper.sharedInstance().didFinishTask(completedTask);
      }
    } else {
      SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.toast_attachment_0_bytes), Toast.LENGTH_SHORT).show();
    }
    return true;
  }


  /**
   * Process image from intent, and then do append or attachment
   *
   * @param fromNewPage from new page
   */
  @SuppressLint("NewApi")
  public static void processImageFromIntent(boolean fromNewPage) throws Exception {

    // Processing needs the temp file from the camera, the gallery or addPictureAsNewPage. Without
    // it the method does nothing.
    if (mTempFile != null && mTempFile.exists()) {

      // Bestimmung der Orientierung vom Foto
      int fotoOrientation = ExifInterface.ORIENTATION_NORMAL;
      try {
        // The EXIF orientation from the first IFD0 directory drives the rotation further down.
        // ImageProcessingException is rethrown, and other errors leave the orientation normal.
        com.drew.metadata.Metadata metadata = ImageMetadataReader.readMetadata(mTempFile);
        Directory rootDirectory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
        if (rootDirectory != null) {
          int tagOrientation = rootDirectory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
          fotoOrientation = tagOrientation;
          SIGNificantLog.d("onActivityResult, orientierung vom foto: " + tagOrientation);
          SIGNificantLog.d("onActivityResult, orientierung description: " + rootDirectory.getDescription(ExifIFD0Directory.TAG_ORIENTATION) + ", String: "
            + rootDirectory.getString(ExifIFD0Directory.TAG_ORIENTATION));
        }
      } catch (ImageProcessingException e) {
        SIGNificantLog.e("Process image from intent failed.\nException: " + e.getMessage(), e);
        throw e;
      } catch (Exception e) {
        e.printStackTrace();
      }

      // optionen fuers isInJustDecodeBounds setzen!
      BitmapFactory.Options options = new BitmapFactory.Options();
      // The first decode reads only the bounds. Its dimensions choose portrait or landscape
      // handling and set the target size.
      options.inJustDecodeBounds = true;
      options.inMutable = true;
      Bitmap bitmap = null;
      try {
        bitmap = BitmapFactory.decodeFile(mTempFile.getPath(), options);
      } catch (OutOfMemoryError e) {
        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MEMORY);
        AutoSteppingHandler.sAutostepping = false;
        AutoSteppingHandler.sAutosteppingPaused = false;
      }
      bitmap = Bitmaps.dumpBitmap(bitmap);

      Task genericTask = null;

      // filename fuer den http upload
      String filename = mTempFile.getName();

      // abmessungen vom foto
      int myOriginalHeight = options.outHeight;
      int myOriginalWidth = options.outWidth;

      // die zielgroesse kommt aus den prefs,
      // die andere seite ergibt sich aus dem 3:4 verhaeltnis
      float ziel_propotion_aspect_h = 0.75f;
      int ziel_x = -1;
      int ziel_y = -1;

      // The preference sets the longer edge, and the other edge follows from the 3:4 ratio. For
      // example, a value of 1600 gives 1600x2133 for landscape and 1200x1600 for portrait.
      if (myOriginalHeight > myOriginalWidth) {
        // hochkant zu behandeln
        ziel_y = Integer.valueOf(AppContext.mPreferences.getString(
          AppContext.mResources.getString(R.string.pref_key_fotoSize),
          AppContext.mResources.getString(R.string.pref_default_fotoSize)));
      } else {
        // querkant...
        ziel_x = Integer.valueOf(AppContext.mPreferences.getString(
          AppContext.mResources.getString(R.string.pref_key_fotoSize),
          AppContext.mResources.getString(R.string.pref_default_fotoSize)));


      }

      // die andere seite berechnen
      if (ziel_x > 0) {
        // Both targets are positive after this when the preference is positive, so the ziel_x
        // check below decides whether scaling is considered.
        ziel_y = Math.round(ziel_x / ziel_propotion_aspect_h);
      } else if (ziel_y > 0) {
        ziel_x = Math.round(ziel_y * ziel_propotion_aspect_h);
      }

      final JniBitmapHolder bitmapHolder = new JniBitmapHolder();

      // The second decode loads the full image. The temp file is deleted right afterwards, so a
      // failed run cannot reread it.
      options.inJustDecodeBounds = false;
      try {
        bitmap = Bitmaps.dumpBitmap(bitmap);
        // Reload the photo from the file
        SIGNificantLog.i("Significant", "onActivityResult, Lade foto vom file " + mTempFile.getAbsolutePath());
        bitmap = BitmapFactory.decodeFile(mTempFile.getPath(), options);
        mTempFile.delete();
        SIGNificantLog.d("onActivityResult, fotoBitmapdimensionen nach dem laden: width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());

        if (ziel_x > 0) {
          float scale = Calculate.CalcScale(ziel_x, ziel_y, bitmap.getWidth(),
            bitmap.getHeight());

          // ist das foto groesser als das ziel,
          // muss eine skalierung erfolgen
          if (bitmap.getWidth() > ziel_x || bitmap.getHeight() > ziel_y) {

            bitmapHolder.storeBitmap(bitmap);
            int ziel_width = Math.round(bitmap.getWidth() * scale);
            int ziel_height = Math.round(bitmap.getHeight() * scale);
            // After scaling, the Java bitmap is null and the pixels live only in bitmapHolder
            // until the switch below takes them back.
            bitmap = Bitmaps.dumpBitmap(bitmap);
            bitmapHolder
              .scaleBitmap(
                ziel_width,
                ziel_height,
                JniBitmapHolder.ScaleMethod.BilinearInterpolation);
          }
        }
        Matrix m = new Matrix();

        float aspect = 0f;


        /* rotate all from 90, 180, 270 degree positive cw roation
         * rotate all to 0 degree to normal */
        switch (fotoOrientation) {
          // For 270 degrees the image is taken from the holder if needed and rotated further down
          // by a Matrix.
          case ExifInterface.ORIENTATION_ROTATE_270:
            aspect = 270f;
            if (bitmap == null) {
              bitmap = bitmapHolder.getBitmapAndFree();
            }
            break;
          // Rotations of 180 and 90 degrees happen in native code through the holder, and aspect
          // stays 0 so the Matrix step is skipped.
          case ExifInterface.ORIENTATION_ROTATE_180:
            if (bitmap != null) {
              bitmapHolder.storeBitmap(bitmap);
              bitmap = Bitmaps.dumpBitmap(bitmap);
            }
            bitmapHolder.rotateBitmap180();
            bitmap = bitmapHolder.getBitmapAndFree();
            break;
          case ExifInterface.ORIENTATION_ROTATE_90:
            if (bitmap != null) {
              bitmapHolder.storeBitmap(bitmap);
              bitmap = Bitmaps.dumpBitmap(bitmap);
            }
            bitmapHolder.rotateBitmapCw90();
            bitmap = bitmapHolder.getBitmapAndFree();
            break;
          // Any other orientation, including normal, only takes back a bitmap that was parked in
          // the holder by the scaling step.
          default: {
            aspect = 0f;
            if (bitmap == null) {
              bitmap = bitmapHolder.getBitmapAndFree();
            }
            break;
          }
        }

        if (aspect > 0f) {
          SIGNificantLog
            .d("onActivityResult, foto mu" + (char) 223 + " um " + aspect + " grad gedreht werden!");
          // postRotate with true filtering creates a new bitmap. The unrotated one is released
          // before the reference is replaced.
          m.postRotate(aspect);
          Bitmap bitmap_rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
            bitmap.getHeight(), m, true);
          bitmap = Bitmaps.dumpBitmap(bitmap);
          bitmap = bitmap_rotated;
        }
      } catch (OutOfMemoryError e) {
        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MEMORY);
        Bitmaps.dumpBitmap(bitmap);
        AutoSteppingHandler.sAutostepping = false;
        return;
      }

      if (filename == null) {
        return;
      }
      // zuerst einmal webservice task aufraeumen
      DocumentImage.mAsyncWebServiceTask = GeneralUtils
        .removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);


      // image quality between 0 and 100
      int quality = 90;

      byte[] attachmentbytes = null;
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // The processed bitmap is re-encoded as JPEG at quality 90, and these bytes are what gets
      // uploaded or stored.
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
      bitmap = Bitmaps.dumpBitmap(bitmap);

      attachmentbytes = stream.toByteArray();
      GeneralUtils.closeQuietly(stream);

      WebServiceCall webServiceCall = null;
      // A task-bound id overrides the chosen mode from the task's type: AddAttachment attaches a
      // file, and any other task type appends a page.
      if (!mTempAttachmentId.startsWith("adhoc_")) {
        try {
          List<Task> workstepTasks = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks();
          for (Task workstepTask : workstepTasks) {
            if (workstepTask.mID.equals(mTempAttachmentId)) {
              genericTask = workstepTask;
              break;
            }
          }

          if (genericTask != null) {
            if (genericTask.mType == TaskType.AddAttachment) {
              mChosenAttachmentMode = AttachMode.asFile;
            } else {
              mChosenAttachmentMode = AttachMode.asNewPage;
            }
          }

        } catch (Exception e) {
          AutoSteppingHandler.sAutostepping = false;
          e.printStackTrace();
        }
      }


      // asNewPage selects the append call, and everything else, including a null mode, attaches.
      if (mChosenAttachmentMode != null && mChosenAttachmentMode == AttachMode.asNewPage) {

        webServiceCall = WebServiceCall.AppendDocumentToWorkstepDocument_v3;

      } else {
        // der default: sollte der user nichts mit dem dialog gewaehlt haben
        webServiceCall = WebServiceCall.AddAttachmentToWorkstepDocument_v4;
      }

      WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();

      workstepWebserviceRequestData.mWebServiceCall = webServiceCall;
      workstepWebserviceRequestData.mAttachmentbytes = attachmentbytes;
      workstepWebserviceRequestData.mAttachmentFilename = filename;
      workstepWebserviceRequestData.mAttachmentId = mTempAttachmentId;
      // The extension is always ".jpeg", whatever the source format was.
      workstepWebserviceRequestData.mAttachmentFileExtension = ".jpeg";
      workstepWebserviceRequestData.mFotoXDPI = 96;
      workstepWebserviceRequestData.mFotoYDPI = 96;

      // A matching task fixes the docRef. Otherwise mTempDocRefNumber is used, as set by
      // taskClicked, addPictureAsNewPage or a restore.
      if (genericTask != null) {
        workstepWebserviceRequestData.mDocRefNumber = genericTask.getDocRefNumber();
      } else {
        workstepWebserviceRequestData.mDocRefNumber = mTempDocRefNumber;
      }

      workstepWebserviceRequestData.mLocalTimeInUtc = new Date();
      workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;
      boolean useCurrentDocRefForAppendAttach = AppContext.mPreferences.getBoolean(
        AppContext.mResources.getString(R.string.pref_key_use_currentDocRef_for_appendAttach),
        AppContext.mResources.getBoolean(R.bool.pref_default_use_currentDocRef_for_appendAttach));

      final WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
      // Same rule as in processAttachmentFileFromIntent: the id is ad-hoc when it is null or
      // starts with "adhoc_". The chooser is used only for ad-hoc ids on documents with envelopes.
      boolean docRefIsAdhoc = mTempAttachmentId != null && mTempAttachmentId.startsWith("adhoc_") || mTempAttachmentId == null;
      boolean askForDocRef = docRefIsAdhoc && workstepDocument != null && workstepDocument.hasEnvelopes();

      if (mTempAttachmentId != null && !askForDocRef) {
        // no need to ask for docRef: keep the docRef set above
        if (webServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v4) {
          handleAddAttachment(workstepWebserviceRequestData, workstepDocument);
        } else {
          handleAppendDocument(workstepWebserviceRequestData, workstepDocument);
        }
      } else if (!useCurrentDocRefForAppendAttach) {
        DocRefChooserDialog docRefChooserDialog = DocRefChooserDialog.newInstance(workstepWebserviceRequestData);
        docRefChooserDialog.show(AppContext.mCurrentActivity.getFragmentManager(), DocRefChooserDialog.class.toString());
      } else {
        // Reached for ad-hoc requests when the preference says to use the current docRef instead
        // of the chooser.
        validateDocRefNumberAndDoFurtherProcessing(webServiceCall, workstepWebserviceRequestData, workstepDocument, fromNewPage);
      }
    }
  }

  /**
   * Validate docRef for attachment or append
   *
   * @param webServiceCall                webservice call
   * @param workstepWebserviceRequestData workstep web service request data
   * @param workstepDocument              workstep document
   * @param fromNewPage                   from new page
   */
  private static void validateDocRefNumberAndDoFurtherProcessing(WebServiceCall webServiceCall, WorkstepWebserviceRequestData workstepWebserviceRequestData, WorkstepDocument workstepDocument, boolean fromNewPage) throws Exception {

    // fromNewPage true, which addPictureAsNewPage passes, keeps the docRef given by the caller.
    // Otherwise the document's current docRef replaces it.
    if (!fromNewPage) {
      workstepWebserviceRequestData.mDocRefNumber = workstepDocument.mDocRefNumber;
    }

    if (webServiceCall == WebServiceCall.AddAttachmentToWorkstepDocument_v4) {
      handleAddAttachment(workstepWebserviceRequestData, workstepDocument);
    } else {
      handleAppendDocument(workstepWebserviceRequestData, workstepDocument);
    }
  }

  /**
   * Returns the rotation of the photo in degrees, taken from its EXIF
   * orientation.<br>
   *
   * @param myFoto the my foto
   * @return the picture orientation
   */
  public static int getPictureOrientation(File myFoto) throws Exception {
    // Bestimmung der Orientierung vom Foto
    int fotoOrientation = ExifInterface.ORIENTATION_NORMAL;
    // Any read error is printed and ignored, so an unreadable file counts as normal orientation
    // and gives 0.
    try {
      com.drew.metadata.Metadata metadata = ImageMetadataReader.readMetadata(myFoto);
      Directory rootDirectory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
      if (rootDirectory != null) {
        fotoOrientation = rootDirectory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    int aspect = 0;
    // Only the three pure rotations map to degrees. Every other EXIF value, including mirrored
    // ones, returns 0.
    switch (fotoOrientation) {
      case ExifInterface.ORIENTATION_ROTATE_270:
        aspect = 270;
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        aspect = 180;
        break;
      case ExifInterface.ORIENTATION_ROTATE_90:
        aspect = 90;
        break;
    }

    return aspect;
  }


  /**
   * It creates an asynctask to download a file with GetFileWithIdChunk_v3<br>
   * and executes this task.
   *
   * @param attachmentKey GUID based key that is the attachment identifier
   * @param workstepDocument     the workstep document
   */
  private static void getFileWithIdChunk_v3(String attachmentKey, WorkstepDocument workstepDocument) {

    // Quit in the case attachmentKey is null
    if (attachmentKey == null || attachmentKey.trim().length() == 0) {
      // A null or blank key is logged and ignored, so no request is made and no dialog is shown.
      SIGNificantLog.w("Significant", "GetFileWithIdChunk_v2, fileId war null!");
      return;
    }

    WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre,
      workstepDocument.mServerUsername,
      workstepDocument.mServerPassword,
      workstepDocument,
      false);
    // Each download gets its own WebService built from the freshly set auth headers, instead of
    // the shared instance.
    WebService webService = new WebService(workstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

    GetFileWithIdChunk_v3_Parameters getFileWithIdChunk_v3_Parameters = new GetFileWithIdChunk_v3_Parameters();
    getFileWithIdChunk_v3_Parameters.setWebService(webService);
    getFileWithIdChunk_v3_Parameters.setTransactionInformationXMLString((new TransactionInformation(workstepDocument)).toXMLString());
    getFileWithIdChunk_v3_Parameters.setNeedDocumentContentInformation(true);
    getFileWithIdChunk_v3_Parameters.setFileId(attachmentKey);

    String progressDialogTitle = AppContext.mResources.getString(R.string.progressDialogDownloadAttachmentTitle);
    String progressDialogMessage = AppContext.mResources.getString(R.string.progressDialogDefaultMessage);

    // AsyncTask mit dem worker thread starten
    ConfigChangeAwareAsyncTask getFileWithIdChunkTask = new ConfigChangeAwareGetFileWithIdChunkAsyncTask(getFileWithIdChunk_v3_Parameters, DocumentImage.sConfigChangeAwareAsyncTaskHandler);
    // The task id combines a fixed prefix with the attachment key, and the task is queued on the
    // shared thread pool instead of being executed directly.
    getFileWithIdChunkTask.mTaskID = "GetFileInformation_v3_" + attachmentKey;
    ThreadPool.sharedInstance().enqueue(getFileWithIdChunkTask);

    Bundle bundle = new Bundle();
    bundle.putString("progress_dialog_message", progressDialogMessage);
    bundle.putString("progress_dialog_title", progressDialogTitle);
    bundle.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
    // Dialog 55 is refreshed with download texts while the queued task runs.
    DialogHandler.refreshAlertDialog(55, false, bundle);
  }


  /**
   * Show attachment
   *
   * @param attachmentid attachment id
   */
  public static void showAttachment(String attachmentid) {

    WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

    if (workstepDocument == null) {
      return;
    }

    WorkStepInformation workStepInformation = workstepDocument.mWorkstepInfo;
    if (workStepInformation == null) {
      return;
    }

    if (workStepInformation.mAttachments != null) {
      // Unknown ids and a missing attachment list are ignored without feedback.
      Attachment myAttachment = workStepInformation.getAttachmentById(attachmentid);

      if (myAttachment != null) {
        showAttachment(myAttachment);
      }
    }

  }


  /**
   * Checks if there are attachments.
   *
   * @return true, if successful
   */
  public static boolean hasAttachments() {

    WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
    if (workstepDocument != null) {
      WorkStepInformation workStepInformation = workstepDocument.mWorkstepInfo;
      if (workStepInformation != null) {
        // Needs a loaded document, workstep info and a non-empty attachment list, and returns
        // false when any of them is missing.
        if (workStepInformation.mAttachments != null && workStepInformation.mAttachments.size() > 0) {
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Show attachment
   *
   * @param myAttachment my attachment
   */
  public static void showAttachment(Attachment myAttachment) {
    if (myAttachment != null) {

      WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;

      // A cached attachment opens from disk only if its file still exists. Otherwise, or when it
      // is not cached, it is downloaded again.
      if (myAttachment.isCached2Disk()) {

        File cachedFile = new File(myAttachment.getPath2File());
        if (cachedFile.exists()) {
          showAttachmentFile(cachedFile);
        } else {
          downloadAttachment(myAttachment, workstepDocument);
        }

      } else {
        downloadAttachment(myAttachment, workstepDocument);
      }
    }
  }

  /**
   * Starts an intent to show an attachment
   *
   * @param cachedFile cached file
   */
  public static void showAttachmentFile(File cachedFile) {
    // Attachment opening is not allowed while the document is locked
    if (LockPatternHandler.isDocumentLocked() && !LockPatternHandler.sDocumentLockAllowAttachments) {
      // A locked document blocks opening unless the lock explicitly allows attachments.
      DialogHandler.getInstance().showGenericDialog(
        GenericSimpleDialog.DialogType.SPECTATOR_MODE_FUNCTION_BLOCKED);
      return;
    }

    AttachmentFileHandler.startIntentByMimeType(cachedFile);
  }

  /**
   * downloadAttachment<br>
   * <br>
   * This method will download an attachment from the server using
   * a webservice, or write it from the attachment data in standalone mode.<br>
   *
   * @param attachment       the generic attachment object
   * @param workstepDocument the workstep document
   */
  public static void downloadAttachment(Attachment attachment, WorkstepDocument workstepDocument) {

    // Standalone mode writes the attachment from its in-memory bytes and opens it directly,
    // without any server call.
    if (AppContext.isStandaloneApp()) {
      downloadStandaloneAttachment(attachment, true, workstepDocument);
      return;
    }

    if (workstepDocument == null) {
      return;
    }

    WorkStepInformation workstepInformation = workstepDocument.mWorkstepInfo;
    if (workstepInformation == null) {
      return;
    }

    // Only attachments that belong to this workstep are downloaded, after their local path has
    // been restored.
    if (workstepInformation.mAttachments.contains(attachment)) {
      attachment.restorePath(workstepDocument);
      getFileWithIdChunk_v3(attachment.getDocID(), workstepDocument);
    }
  }

  /**
   * Downloads an attachment in standalone mode
   *
   * @param attachment            the generic attachment object
   * @param openDocument          boolean to decide if the file should be directly opened after download
   * @param workstepDocument workstep document
   */
  private static void downloadStandaloneAttachment(Attachment attachment, boolean openDocument, WorkstepDocument workstepDocument) {
    if (attachment == null) {
      return;
    }

    if (workstepDocument == null) {
      return;
    }

    WorkStepInformation workstepInfo = workstepDocument.mWorkstepInfo;
    if (workstepInfo == null) {
      return;
    }

    if (workstepInfo.mAttachments.contains(attachment)) {
      attachment.restorePath(workstepDocument);
      String progressDialogTitle = AppContext.mResources.getString(R.string.progressDialogDownloadAttachmentTitle);
      String progressDialogMessage = AppContext.mResources.getString(R.string.progressDialogDefaultMessage);
      Bundle bundle = new Bundle();
      bundle.putString("progress_dialog_message", progressDialogMessage);
      bundle.putString("progress_dialog_title", progressDialogTitle);
      bundle.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
      // This runs on the calling thread, so the spinner is shown, the file written and the spinner
      // removed in one go.
      AppContext.mCurrentActivity.showDialog(55, bundle);

      boolean hadException = false;
      try {
        FileHandler.writeFile(new File(attachment.getPath2File()), attachment.getBytes());
        // Marking the attachment cached lets the showAttachment call below find the file and open
        // it, instead of downloading it again.
        attachment.setCached2Disk(true);
      } catch (Exception e) {
        e.printStackTrace();
        hadException = true;
      }

      AppContext.mCurrentActivity.removeDialog(55);

      if (!hadException) {
        if (openDocument) {
          showAttachment(attachment);
        }
      } else {
        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.STANDALONE_ATTACHMENT_DOWNLOAD_ERROR);
      }
    }
  }

  public static void taskClicked(Task task) {

    // A null task falls back to docRef 1. The value feeds later docRef choices through
    // mTempDocRefNumber.
    mTempDocRefNumber = task != null ? task.getDocRefNumber() : 1;

    if (task != null && task.mType == TaskType.AddAttachment) {

      // Only open, enabled tasks on an unlocked document open a dialog. For AddAttachment tasks
      // the mode is set to asFile and attachments are always marked allowed.
      if (task != null && !task.isCompleted() && task.mIsEnabled && !LockPatternHandler.isDocumentLocked()) {
        mChosenAttachmentMode = AttachMode.asFile;
        final Bundle bundle = new Bundle();
        bundle.putString("clickedTaskId", task.mID);
        boolean attachmentAllowed = true;
        bundle.putBoolean("attachmentAllowed", attachmentAllowed);
        AppContext.mCurrentActivity.showDialog(83, bundle);
      }

    } else if (task != null && task.mType == TaskType.AppendPages) {

      // AppendPages tasks set asNewPage and open dialog 85 with the task id.
      if (task != null && !task.isCompleted() && task.mIsEnabled && !LockPatternHandler.isDocumentLocked()) {
        mChosenAttachmentMode = AttachMode.asNewPage;
        final Bundle bundle = new Bundle();
        bundle.putString("clickedTaskId", task.mID);
        AppContext.mCurrentActivity.showDialog(85, bundle);
      }
    }

    // onWillStartTask runs on every call, including null, completed, disabled or locked tasks,
    // where no dialog was shown.
    SdkEventListenerWrapper.sharedInstance().onWillStartTask(task);
  }


  /**
   * On saved instance state
   *
   * @param savedInstanceState saved instance state
   */

  public static void onSavedInstanceState(Bundle savedInstanceState) {
    // Restores the state written under these keys. A missing "docRefNumber" gives 0, which is
    // Bundle.getInt's default.
    mChosenAttachmentType = (AttachType) savedInstanceState.getParcelable("attachmentType");
    mChosenAttachmentMode = (AttachMode) savedInstanceState.getParcelable("attachmentMode");
    String tempFilePath = savedInstanceState.getString("TempFile");
    // A missing temp file path keeps the current mTempFile instead of clearing it.
    if (tempFilePath != null) {
      mTempFile = new File(tempFilePath);
    }
    mTempAttachmentId = savedInstanceState.getString("TempAttachmentId");
    mTempDocRefNumber = savedInstanceState.getInt("docRefNumber");
  }


  /**
   * On last document view data
   *
   * @param savedInstanceHashMap saved instance state hash map
   */
  @SuppressWarnings("unchecked")
  public static void onLastDocumentViewData(HashMap<String, Object> savedInstanceHashMap) {

    // The map must hold all five keys with these types. A missing docRefNumber would fail when the
    // Integer is unboxed.
    mChosenAttachmentType = (AttachType) savedInstanceHashMap.get("attachmentType");
    mChosenAttachmentMode = (AttachMode) savedInstanceHashMap.get("attachmentMode");
    mTempFile = (File) savedInstanceHashMap.get("TempFile");
    mTempAttachmentId = (String) savedInstanceHashMap.get("TempAttachmentId");
    mTempDocRefNumber = (Integer) savedInstanceHashMap.get("docRefNumber");
  }

  public static void onDestroy() {
    // Only the singleton reference is cleared. The static attachment state stays as it is for the
    // next instance.
    sAttachAndAppendHandler = null;
  }


  /**
   * Standalone Attach Handler
   * Offline attach associated with workstep annotation flow
   *
   * @param workstepWebserviceRequestData workstep webservice request data
   * @param extension                     attachment file extension
   */
  public static void standaloneFileAttach(final WorkstepWebserviceRequestData workstepWebserviceRequestData, final String extension) {
    // The former PDF path is taken before offlineFileAttach generates a new offline filename, so
    // it names the PDF state from before this attachment.
    final File absoluteInternalAppDir = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
    final File formerAttachStateStandalonePDFPath = new File(absoluteInternalAppDir, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");
    // A failed write already showed an error and dropped its filename, so the PDF is not changed.
    if (!offlineFileAttach(workstepWebserviceRequestData, extension)) {
      return;
    }
    TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, WorkstepDocumentHandler.mWorkstepDocument);

    final ArrayList textAnnotations = new ArrayList<>(workstepWebserviceRequestData.mTextAnnotations);

    // Drop the latest offline filename when the workstep is text annotated
    final boolean isWorkstepTextAnnotated = !textAnnotations.isEmpty();
    // When text annotations exist, the most recent offline filename is dropped again, and the new
    // PDF below is named after whichever name is then last.
    if (isWorkstepTextAnnotated) {
      WorkstepDocumentHandler.mWorkstepDocument.mOfflineFilenames.pop();
    }

    // The attachment path comes from the file that offlineFileAttach just wrote, and the bytes are
    // copied into the PDF by the worker thread.
    final String attachmentPath = WorkstepDocumentHandler.mWorkstepDocument.mTempFile.getAbsolutePath();
    final byte[] attachmentData = workstepWebserviceRequestData.mAttachmentbytes;
    Bundle bundle = new Bundle();
    bundle.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogAttachTitle));
    bundle.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogAttachMessage));
    bundle.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
    bundle.putBoolean("progress_dialog_cancelable", false);
    AppContext.mCurrentActivity.showDialog(55, bundle);
    new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          // Preserve text annotations of the former PDF state
          PdfDocument pdfDocument = StandaloneWorkstepHandler.getTextAnnotatedDocument(formerAttachStateStandalonePDFPath, WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, true, textAnnotations);

          // Create a new PDF file with the attached file
          final File newAbsoluteFile = new File(absoluteInternalAppDir, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");
          StandaloneWorkstepHandler.addAttachment(pdfDocument, WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, true, attachmentPath, null, attachmentData, newAbsoluteFile);

          // Only annotated worksteps re-render the current page from the new PDF. RenderPage takes
          // a 1-based page number, hence currentIndex + 1.
          if (isWorkstepTextAnnotated) {
            // re-render the current page from the new PDF
            PdfDocument newDocument = new PdfDocument(newAbsoluteFile.getAbsolutePath(),
              WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword);

            final WorkstepDocument workstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
            int currentIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(
              workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);
            BitmapReference selectedBitmapRef = workstepDocument.mBitmapRefVector.get(currentIndex);
            String todevice = selectedBitmapRef.getPath2File();
            newDocument.RenderPage(currentIndex + 1, selectedBitmapRef.getDPI(), true, todevice);
            newDocument.Close();
          }

          // final update in the UI thread
          AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

              AppContext.mCurrentActivity.removeDialog(55);

              DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);
              if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                ThumbnailHandler.sharedInstance().mThumbnailListView.update();
              WorkstepDocumentHandler.setupWorkstepMode();
              NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
            }
          });

        } catch (Exception e) {
          e.printStackTrace();
          AppContext.mCurrentActivity.removeDialog(55);
          Bundle bundle = new Bundle();
          bundle.putString(
            "TITLETEXT",
            AppContext.mResources.getString(R.string.error_generic));
          bundle.putString(
            "MESSAGETEXT",
            AppContext.mResources.getString(R.string.error_attach_standalone_workstep));
          DialogHandler.getInstance().showGenericDialog(
            GenericSimpleDialog.DialogType.TOTALLY_GENERIC, bundle);

          // Stop exisiting auto step
          if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
            AutoSteppingHandler.autoStepCanceled();
          }

          // undo work step call
          AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              WorkstepDocumentHandler.undoWorkstep_v1();
            }
          });

        }

      }
    }).start();
  }

  /**
   * Standalone bitmap appending
   * From PDF bitmap to an independent bitmap and back to PDF
   *
   * @param workstepWebserviceRequestData workstep webservice request data
   */
  public static void standaloneAppendDocumentBitmap(final WorkstepWebserviceRequestData workstepWebserviceRequestData) {
    // As in standaloneFileAttach, the former PDF path is taken first, so it names the state before
    // this append.
    final File absoluteInternalAppDir = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
    final File formerAppendStateStandalonePDFPath = new File(absoluteInternalAppDir, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");
    TextAnnotateHandler.offlineTextAnnotate(workstepWebserviceRequestData, WorkstepDocumentHandler.mWorkstepDocument);
    final ArrayList textAnnotations = new ArrayList<>(workstepWebserviceRequestData.mTextAnnotations);

    workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.AppendDocumentToWorkstepDocument_v3;
    WorkstepDocumentHandler.mWorkstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);

    // The offline result is set before the worker starts, so the UI callback reports an append
    // even though the PDF is written later.
    AppMembers.sOfflineResult = WebServiceResult.DocumentToWorkstepDocument_v1Appended;

    final byte[] appendBitmapData = workstepWebserviceRequestData.mAttachmentbytes;
    Bundle bundle = new Bundle();
    bundle.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogAppendTitle));
    bundle.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogAppendMessage));
    bundle.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
    bundle.putBoolean("progress_dialog_cancelable", false);
    AppContext.mCurrentActivity.showDialog(55, bundle);
    new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          // Preserve text annotations of the former PDF state
          PdfDocument pdfDocument = StandaloneWorkstepHandler
            .getTextAnnotatedDocument(
              formerAppendStateStandalonePDFPath,
              WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword,
              true,
              textAnnotations);

          // new the filename only if the workstep is not already text annotated
          if (textAnnotations != null) {
            boolean isWorkstepAnnotated = !textAnnotations.isEmpty();
            if (!isWorkstepAnnotated) {
              WorkstepDocumentHandler.mWorkstepDocument.generateNewOfflineFilename();
            }
          }

          // Create a new PDF file with the appended picture
          final File newAbsoluteFile = new File(absoluteInternalAppDir, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");
          StandaloneWorkstepHandler.appendDocument(pdfDocument, WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, true, appendBitmapData, newAbsoluteFile);

          // final update in the UI thread
          AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              AppContext.mCurrentActivity.removeDialog(55);
              DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);

              // jump to the last page
              SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = WorkstepDocumentHandler.mWorkstepDocument
                .getDocRefAndPageNumberForDocumentIndex(WorkstepDocumentHandler.mWorkstepDocument.getPageNumbers() - 1);
              WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = docRefAndPageNumberForDocumentIndex.getKey();
              WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = docRefAndPageNumberForDocumentIndex.getValue();

              WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
            }
          });
        } catch (Exception e) {
          // As in the attach flow, an error shows a generic dialog, cancels autostepping and
          // undoes the workstep on the UI thread.
          e.printStackTrace();
          AppContext.mCurrentActivity.removeDialog(55);
          Bundle bundle = new Bundle();
          bundle.putString(
            "TITLETEXT",
            AppContext.mResources.getString(R.string.error_generic));
          bundle.putString(
            "MESSAGETEXT",
            AppContext.mResources.getString(R.string.error_append_standalone_workstep));
          DialogHandler.getInstance().showGenericDialog(
            GenericSimpleDialog.DialogType.TOTALLY_GENERIC, bundle);

          // Stop exisiting auto step
          if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
            AutoSteppingHandler.autoStepCanceled();
          }

          // undo work step call
          AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              WorkstepDocumentHandler.undoWorkstep_v1();
            }
          });

        }

      }
    }).start();
  }
}
