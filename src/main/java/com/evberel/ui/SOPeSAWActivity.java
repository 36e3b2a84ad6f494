package com.evberel.ui;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evberel.handler.DialogHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;

/**
 * Main screen of the SignAnywhere (eSAW) app type. The SignOnPhone app never starts it; the
 * SignOnPhone screens only read sCloseApplication, which stays false there.
 */
public class SOPeSAWActivity extends AppCompatActivity {

    private static final String DEBUG_TAG = "SOPeSAWActivity";

    /**
     * While true, the SignOnPhone screens go back to their start screen and finish instead of
     * starting their work.
     */
    public static boolean sCloseApplication = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContext.mCurrentActivity = this;
        PermissionsHandler.sharedInstance().onResume(this);
    }

    /**
     * Opens the workstep the link points to. Without write access to the storage the permission is
     * requested first; PermissionsHandler loads the document once it is granted.
     */
    public void openWorkstepFromUri(Uri uri) {
        if (PermissionsHandler.sharedInstance().requestWriteExternalStoragePermission(this, uri, true, true)) {
            WorkstepDocumentHandler.loadWorkstepDocumentFromUri(null, uri, true, true);
        }
    }

    /**
     * Called by PermissionsHandler when the storage permission changed; the menu entries that need
     * storage are rebuilt.
     */
    public void handleWriteExternalStorage(boolean granted, boolean additionalInfoProvided) {
        SIGNificantLog.d(DEBUG_TAG, "handleWriteExternalStorage: granted = " + granted + ", additional info = " + additionalInfoProvided);
        invalidateOptionsMenu();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return DialogHandler.getInstance().onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        DialogHandler.getInstance().onPrepareDialog(id, dialog, args);
    }
}
