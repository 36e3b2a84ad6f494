/*
 * Lets the user pick one or more PDF files and hands the resulting paths to the workstep handler
 * to start an ad hoc workstep. executeFileExplorer checks read-storage permission first and opens
 * a picker through startOpenFileIntent only when it is already granted. The chosen files come back
 * in onActivityResult, which the hosting activity must forward. The shared mIsFileExplorerExecuted
 * flag blocks a second picker until a result for request code 16 arrives or
 * changeIsFileExplorerExecuted resets it.
 */
package com.evberel.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.evberel.enums.EditMode;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.AndroidExplorer;
import com.evberel.ui.dialog.GenericSimpleDialog;

import java.io.File;
import java.util.ArrayList;

public class FileExplorerHelper {
    /**
     * Single shared instance, created on the first getInstance call, so the executed flag persists
     * between launching the picker and receiving its result.
     */
    private static FileExplorerHelper mFileExplorer;
    private boolean mIsFileExplorerExecuted = false;

    @SuppressLint("InlinedApi")
    public static FileExplorerHelper getInstance() {
        if( mFileExplorer == null){
            mFileExplorer = new FileExplorerHelper();
        }
        return mFileExplorer;
    }

    /**
     * When permission is missing, this call only requests it or shows a dialog; it does not open
     * the picker itself.
     */
    public void executeFileExplorer() {
        // check at runtime whether the user has granted the permission
        boolean hasRequestedPermissionFromUser = PermissionsHandler.sharedInstance().requestReadExternalStoragePermission(AppContext.mContext, true);

        // permission not granted yet: ask again or show the denied dialog
        if (!hasRequestedPermissionFromUser) {
            // The stored state decides the next step: a one-time denial or no earlier request
            // leads to a new request, a permanent denial shows dialog 118, and any other state
            // does nothing.
            PermissionState permState = PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permState == PermissionState.DENIED_ONE_TIME || permState == PermissionState.NOT_ASKED) {
                PermissionsHandler.sharedInstance().requestReadExternalStoragePermission(AppContext.mContext);
            } else if (permState == PermissionState.DENIED_ALWAYS) {
                AppContext.mCurrentActivity.showDialog(118);
            }
        } else {
            // permission is present already, we can execute the storage file-access intent
            startOpenFileIntent();
        }
    }

    /**
     * use intent with Content-Provider to get wanted PDF file. Responsible implementation is done in onActivityResult()
     * when this method has been called.
     *
     */
    private void startOpenFileIntent() {
        // Re-entry guard: while a picker is outstanding, further calls return at once, so repeated
        // calls cannot stack pickers.
        if (!mIsFileExplorerExecuted) {
           mIsFileExplorerExecuted = true;

           // close all WorkstepEditors
           WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);

           // get filePath and name from SDK manager
           String nameFilePath = SdkManager.sharedInstance().onStartOpenFileIntent();

           // check whether there is an already document with adhoc-workstep pending, in order to save it before loading a new document.
           WorkstepDocument currentWorkstepDoc = WorkstepDocumentHandler.mWorkstepDocument;
           // Saving comes after the editors are closed and before the new document is prepared, so
           // the current document's pending work is written first.
           if (currentWorkstepDoc != null) {
                WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(currentWorkstepDoc, currentWorkstepDoc.mPageIndex, currentWorkstepDoc.mDocRefNumber);
            }

           // A path supplied by the SDK manager skips the picker and goes straight to ad hoc
           // workstep creation.
           if (nameFilePath != null) {
                WorkstepDocumentHandler.prepareAdhocWorkstepCreation(nameFilePath, null, null);
            } else {
               // A picker opens only while no other intent is flagged as running; the flag is set
               // before the launch.
               if (!AppMembers.sIntentIsRunning) {
                   AppMembers.sIntentIsRunning = true;
                   String filedirectory;
                   File pubPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + FileHandler.sPublicsigdatafolder);

                   if (pubPath.exists()) {
                       filedirectory = pubPath.getAbsolutePath();
                   } else {
                       // fall back to the app's external files directory
                       filedirectory = AppContext.mContext.getExternalFilesDir(null).toString();
                   }

                   // If no activity can handle ACTION_GET_CONTENT, startActivityForResult throws,
                   // and the catch below opens the in-app AndroidExplorer at the same start
                   // directory instead.
                   try {
                       Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

                       // multiple file selection only for client apps that allow adhoc envelope creation
                       if (AppContext.isClientApp() && AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_allow_adhoc_envelope_creation), AppContext.mResources.getBoolean(R.bool.pref_default_allow_adhoc_envelope_creation))) {
                           intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                       }else {
                           intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                       }

                       intent.setDataAndType(Uri.parse(filedirectory), "application/pdf");

                       AppContext.mCurrentActivity.startActivityForResult(intent, 16);
                   } catch (Exception e) {
                       // starting the intent failed => use self made file browser
                       Intent intent = new Intent(AppContext.mCurrentActivity, AndroidExplorer.class);
                       intent.putExtra("startpath", filedirectory);
                       // The in-app browser is launched with request code 0 and the PDF filter
                       // switched off; onActivityResult in this class only acts on code 16.
                       intent.putExtra("use_pdf_file_filter", false);

                       // execute handling from onActivityResult()
                       AppContext.mCurrentActivity.startActivityForResult(intent, 0);
                   }
               }
           }
       }
    }

    /**
     * Lets callers reset the re-entry guard, which otherwise is cleared only in onActivityResult
     * for code 16.
     */
    public void changeIsFileExplorerExecuted(boolean mIsFileExplorerExecuted) {
        this.mIsFileExplorerExecuted = mIsFileExplorerExecuted;
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // This code then will be called right after the file selection
        if (requestCode == 16) {
            if (resultCode == Activity.RESULT_OK) {
                // Limit in MB, stored as a string preference and parsed here; a non-numeric value
                // throws before the try below.
                int maxFileSizeInMB = Integer.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_max_file_size), AppContext.mResources.getString(R.string.pref_default_max_file_size)));
                try {
                    // A multiple selection arrives as ClipData. Each URI is wrapped in its own
                    // Intent so loadFileFromLocalSystem can treat it like a single pick, and all
                    // paths are passed together. If any item fails, the exception ends the loop
                    // and none are prepared.
                    if (data.getClipData() != null) {
                        ArrayList<String> fromExternal = new ArrayList<>();
                        for (int i = 0; i < data.getClipData().getItemCount(); i++){
                            Intent itemIntent = new Intent();
                            itemIntent.setData(data.getClipData().getItemAt(i).getUri());
                            fromExternal.add(FileHandler.loadFileFromLocalSystem(itemIntent, null, maxFileSizeInMB).getAbsolutePath());
                        }
                        WorkstepDocumentHandler.prepareAdhocWorkstepCreation(fromExternal, null, null);
                    }
                    else {
                        String path = data.getData().getPath();
                        // Primary-storage document URIs are mapped straight to a file path: the
                        // path "/document/primary:Download/a.pdf" has the 18-character prefix
                        // "/document/primary:", leaving "Download/a.pdf" and giving
                        // "/storage/emulated/0/Download/a.pdf". Other URIs go through
                        // loadFileFromLocalSystem.
                        if (data.getDataString().contains("content://com.android") && path.length() > 18 && path.substring(0, 18).contains("/document/primary:")) {
                            SIGNificantLog.d("Significant", "Load single file from local storage. Received path: " + data.getData().getPath());
                            WorkstepDocumentHandler.prepareAdhocWorkstepCreation("/storage/emulated/0/" + path.substring(18), null, null);
                        } else {
                            SIGNificantLog.d("Significant", "Load single file from external storage. data: " + data);
                            WorkstepDocumentHandler.prepareAdhocWorkstepCreation(FileHandler.loadFileFromLocalSystem(data, null, maxFileSizeInMB).getAbsolutePath(), null, null);
                        }
                    }
                } catch (Exception ex) {
                    // A message equal to the FILE_SIZE_EXCEEDED type name shows the size dialog
                    // with the configured limit; any other failure, including one without a
                    // message, shows the cannot-be-loaded dialog.
                    if (ex.getMessage() != null) {
                        if (ex.getMessage().equals(GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED.toString())) {
                            Bundle dialogArgs = new Bundle();
                            dialogArgs.putInt("DialogParameter_MaxFileSize", maxFileSizeInMB);
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED, dialogArgs);
                        }else {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
                        }
                    }else {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                SIGNificantLog.i("Significant", "onActivityResult-FileExplorerHelper, Activity.RESULT_CANCELED");
            }

            // Cleared for every code-16 result, whether OK, cancelled or failed, so the next call
            // can open a picker again.
            mIsFileExplorerExecuted = false;
        }
    }
}
