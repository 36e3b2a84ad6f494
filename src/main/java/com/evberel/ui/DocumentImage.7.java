package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.InputMode;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.ConfirmReadingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.SyncTimeHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.Task;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener {

    private RelativeLayout mMultiWindowDropIndicator = null;
    private ImageView mMultiWindowDropImage = null;
    private TextView mMultiWindowDropText = null;

    private boolean mHasBeenNotifiedThatViewIsObscured = false;
    private List<String> mDropDataValidMimeTypes = Arrays.asList("application/pdf", "application/xml", "application/octet-stream", "text/xml");

    private static TextView sBtnPage;
    private static TextView sEnvelopeTitle;
    private static View sBtnPageNext;
    private static View sBtnPagePrevious;

    @Override
    public boolean onDrag(View dragView, DragEvent event) {

        // The value returned for ACTION_DRAG_STARTED decides whether this view gets any further
        // events of this drag, so every early rejection below leaves result false.
        boolean result = true;
        int dragAction = event.getAction();

        switch (dragAction) {
            case DragEvent.ACTION_DRAG_STARTED:
                if (AppContext.isStandaloneApp()) {
                    // In the standalone app the drag is refused if the storage permission request
                    // returns false, and the drawer and indicator are then left untouched.
                    result = PermissionsHandler.sharedInstance().requestWriteExternalStoragePermission(DocumentImage.this);
                    if (!result) {
                        break;
                    }
                }

                NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);

                ClipDescription dragDescription = event.getClipDescription();

                // Every offered MIME type must be in mDropDataValidMimeTypes, and one unlisted
                // type rejects the whole drag. A drag without a ClipDescription is accepted.
                if (dragDescription != null) {
                    for (int i = 0; i < dragDescription.getMimeTypeCount(); ++i) {
                        if (!mDropDataValidMimeTypes.contains(dragDescription.getMimeType(i))) {
                            result = false;
                            break;
                        }
                    }
                }

                if (result) {
                    SIGNificantLog.d("Dragging started in other app ... drop the files!");
                } else {
                    SIGNificantLog.d("Dragging started in other app ... but sadly with the false data.");
                }

                if (mMultiWindowDropIndicator != null) {
                    // The indicator is only shown for an accepted drag. It stays disabled until
                    // the drag enters the view, and bringToFront keeps it above the document.
                    mMultiWindowDropIndicator.setVisibility(result ? View.VISIBLE : View.GONE);
                    mMultiWindowDropIndicator.setEnabled(false);
                    mMultiWindowDropIndicator.bringToFront();

                    if (mMultiWindowDropImage != null)
                        mMultiWindowDropImage.setEnabled(false);
                    if (mMultiWindowDropText != null)
                        mMultiWindowDropText.setEnabled(false);
                }
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                SIGNificantLog.d("Dragged element has hit the view ...");
                if (mMultiWindowDropIndicator != null) {
                    mMultiWindowDropIndicator.setEnabled(true);
                    if (mMultiWindowDropImage != null)
                        mMultiWindowDropImage.setEnabled(true);
                    if (mMultiWindowDropText != null)
                        mMultiWindowDropText.setEnabled(true);
                }
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                SIGNificantLog.d("Dragged element no longer hits the view ...");
                if (mMultiWindowDropIndicator != null) {
                    mMultiWindowDropIndicator.setEnabled(false);
                    if (mMultiWindowDropImage != null)
                        mMultiWindowDropImage.setEnabled(false);
                    if (mMultiWindowDropText != null)
                        mMultiWindowDropText.setEnabled(false);
                }
                break;

            case DragEvent.ACTION_DROP:
                SIGNificantLog.d("Successfully dropped the element here ... hopefully not too hard ;)");
                // This comes before getClipData so that the content URIs coming from the other app
                // can be read while the workstep is loaded from them.
                requestDragAndDropPermissions(event);

                ClipData clipData = event.getClipData();
                if (clipData != null) {
                    ArrayList<Uri> droppedFileData = new ArrayList<>();

                    for (int i = 0; i < clipData.getItemCount(); ++i) {
                        droppedFileData.add(clipData.getItemAt(i).getUri());
                    }

                    WorkstepDocumentHandler.loadWorkstepFromNonSignificantUri(droppedFileData, true);
                }
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                SIGNificantLog.d("Dropping has ended ...");
                if (mMultiWindowDropIndicator != null) {
                    mMultiWindowDropIndicator.setVisibility(View.GONE);
                }
                // The indicator is hidden on every drag end, whether or not a drop happened.
                result = false;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * refresh document title in action bar according to loaded PDF
     */
    public void refreshDocumentTitle() {
        String string_to_show;
        // The title falls back in order: the workstep name, then the file name (only when a
        // document id also exists), then the app name.
        if ((WorkstepDocumentHandler.mWorkstepDocument != null) && (WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName != null))
            string_to_show = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName;
        else if ((WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getDocument() != null)
                && (WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFileNameOnly() != null && WorkstepDocumentHandler
                .mWorkstepDocument.getDocument().getDocId() != null))
            string_to_show = WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFileNameOnly();
        else
            string_to_show = AppContext.getAppName();

        SIGNificantLog.d("Significant refreshDocumnetTitle called ... title = " + string_to_show);

        getSupportActionBar().setTitle(string_to_show);
    }


    /**
     * Registers for preference changes, reconciles pen mode, reads the signature data folder and
     * returns the server base URL.
     */
    private String initializePreferences() {
        // register to preference changes
        AppContext.mPreferences.registerOnSharedPreferenceChangeListener(this);

        // check if the preference for using the pen is consistent with the actual pen detection
        SharedPreferences.Editor edit = AppContext.mPreferences.edit();
        boolean sUsePenMode = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), false);
        // A stored pen preference counts as a fresh pen detection. Otherwise, whether the device
        // has a pen is decided by hardware detection.
        if (sUsePenMode == true) {
            // assume that the pen has been just detected
            PenDeviceDetector.newPenDetected();
        } else
            sUsePenMode = PenDeviceDetector.isDeviceWithPen();

        if (sUsePenMode == false) {
            // for phones without pen ...
            if (AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign)) {
                // finger allowed
                edit.putBoolean(getResources().getString(R.string.pref_key_usepenmode), false);
            } else {
                // only pen allowed (currently this is a contradictory option)
                edit.putBoolean(getResources().getString(R.string.pref_key_usepenmode), true);
            }
            edit.remove(getResources().getString(R.string.pref_key_usepenmode));
            edit.apply();
        } else {
            // for phones with a pen
            if (AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign)) {
                // no change needed
            } else {
                // restrict to pen usage
                edit.putBoolean(getResources().getString(R.string.pref_key_usepenmode), true);
                edit.remove(getResources().getString(R.string.pref_key_usepenmode));
                edit.apply();
            }
        }

        // read preferences for general actions
        FileHandler.sPublicsigdatafolder = AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_sigdata_folder), FileHandler.sDefaultPublicsigdatafolder);

        // remove graphics quality preference
        edit.remove(getResources().getString(R.string.pref_key_gfx_quality));
        // The graphics quality preference is dropped on every start.
        edit.apply();

        // update old stored server URL to new default one
        String server_url = AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_server_url), getResources().getString(R.string.pref_default_server4_url));
        // Old default URLs are matched case-insensitively and also as substrings, so longer URLs
        // built on them are replaced too.
        if (server_url.equalsIgnoreCase(getResources().getString(R.string.pref_default_OLD_server_url)) || server_url.equalsIgnoreCase(getResources().getString(R.string.pref_default_server_url)) || server_url.contains(getResources().getString(R.string.pref_default_OLD_server_url)) || server_url.contains(getResources().getString(R.string.pref_default_server_url))) {
            SharedPreferences mpreferences = AppContext.mPreferences;
            server_url = getResources().getString(R.string.pref_default_server4_url);
            // commit is synchronous, so later reads of the server URL already see the new default.
            mpreferences.edit().putString(getResources().getString(R.string.pref_key_server_url), server_url).commit();
            SIGNificantLog.i("Significant", "Documentimage onCreate, alte server URL ersetzt!");
        }


        String sServerBaseUrl;
        // Only the client app gets "/WorkstepController." appended to the stored URL, trailing dot
        // included. Other builds use the URL unchanged.
        if (AppContext.isClientApp())
            sServerBaseUrl = server_url + "/WorkstepController.";
        else
            sServerBaseUrl = server_url;
        return sServerBaseUrl;
    }


    private void updateActiveDocumentToPrefs() {
        // save name to preserver settings
        boolean sPreserveActiveDocument = AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_preserve_active_document), getResources().getBoolean(R.bool.pref_default_preserve_active_document));
        SharedPreferences.Editor edit = AppContext.mPreferences.edit();
        // A locked document is always preserved together with its lock end time, whatever the
        // preserve preference says. This relies on a loaded workstep document while locked.
        if (SdkManager.sharedInstance().isDocumentLocked()) {
            edit.putString(getResources().getString(R.string.pref_key_preserved_document), WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
            edit.putLong(getResources().getString(R.string.pref_key_preserved_document_locking_ended), LockPatternHandler.sDocumentLockTimeEnding);
        } else if (sPreserveActiveDocument && WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() != null) {
            edit.putString(getResources().getString(R.string.pref_key_preserved_document), WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
            // -1 as the lock end time records that the preserved document is not locked.
            edit.putLong(getResources().getString(R.string.pref_key_preserved_document_locking_ended), -1);
        } else if (sPreserveActiveDocument == true && AppMembers.sDocumentView != null && AppMembers.sDocumentView.mBackgroundImageType != null) {
            edit.putString(getResources().getString(R.string.pref_key_preserved_document), AppMembers.sDocumentView.mBackgroundImageType.name());
        } else if (sPreserveActiveDocument == true) {
            edit.putString(getResources().getString(R.string.pref_key_preserved_document), BackgroundImageType.Idle.name());
        } else {
            edit.remove(getResources().getString(R.string.pref_key_preserved_document));
        }
        // commit writes synchronously, so the stored entry is in place before this method returns.
        edit.commit();
    }


    /**
     * send broadcast to the Local Broadcast Manager,
     *
     * @param status             status of the signature capture
     * @param internalErrorCode  error code, only added if not negative
     */
    public static void sendBroadcast2CaptureSignature(int status, int internalErrorCode) {
        Intent localIntent = new Intent("bio-verification");
        localIntent.putExtra("status", status);
        // A negative internalErrorCode, such as -1, leaves the extra out, so receivers see it only
        // for real codes.
        if (internalErrorCode > -1) {
            localIntent.putExtra("internalErrorCode", internalErrorCode);
        }
        LocalBroadcastManager.getInstance(AppContext.mCurrentActivity).sendBroadcast(localIntent);
    }

    /**
     * send broadcast to the Local Broadcast Manager,
     *
     * @param status           status of the signature capture
     * @param localizedMessage error message, only added if not empty
     */
    public static void sendBroadcast2CaptureSignature(int status, String localizedMessage) {
        Intent localIntent = new Intent("bio-verification");
        localIntent.putExtra("status", status);
        // The message goes under the "unlocalizedError" extra. A null or empty message leaves it
        // out.
        if (localizedMessage != null && !TextUtils.isEmpty(localizedMessage)) {
            localIntent.putExtra("unlocalizedError", localizedMessage);
        }
        LocalBroadcastManager.getInstance(AppContext.mCurrentActivity).sendBroadcast(localIntent);
    }

    /**
     * decide what to do depending on task in workstep
     */
    public void executeNextTask(Task task, boolean sbehave_for_sign, boolean sDo_not_switch_to_attached_image_for_edit) {
        // close any open drawer, if the device is not in landscape mode on a tablet
        if (!NavigationDrawerHandler.sharedInstance().mIsTablet || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
        } else if (AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!NavigationDrawerHandler.sharedInstance().isNavigationDrawerEnabledOnTabletInLandscape()) {
                NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
            }
        }

        // The key is the document reference number and the value is the 1-based page; -1 in either
        // means "leave unchanged". Task types whose handler returns no pair keep the default, so
        // mDocRefNumber becomes 1 and the page index stays as it was.
        SIGNificantDataPair<Integer, Integer> sascii_and_page_index = new SIGNificantDataPair<>(1, -1);
        switch (task.mType) {
            case SignField:
                sascii_and_page_index = SignHandler.taskClicked(task, sbehave_for_sign);
                break;
            case FillFormsGroup:
                sascii_and_page_index = FormFillingHandler.taskClicked(task, sbehave_for_sign, sDo_not_switch_to_attached_image_for_edit);
                break;
            case AddAttachment:
            case AppendPages:
                AttachAndAppendHandler.taskClicked(task);
                break;
            case ConfirmReading:
                sascii_and_page_index = ConfirmReadingHandler.taskClicked(task);
                break;
            case AddPictureAnnotation:
                sascii_and_page_index = PictureAnnotationHandler.taskClicked(task, sbehave_for_sign);
                break;
            default:
                break;
        }

        // Example: a handler result of (2, 3) sets mDocRefNumber to 2 and mPageIndex to 2.
        if (sascii_and_page_index.getValue() != -1)
            WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = sascii_and_page_index.getValue() - 1; // since the 0 index
        if (sascii_and_page_index.getKey() != -1)
            WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = sascii_and_page_index.getKey();
        // A page is only rendered once both the page index and the document reference are known.
        // This block relies on a loaded workstep document.
        if (WorkstepDocumentHandler.mWorkstepDocument.mPageIndex != -1 && WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber != -1)
            setPageBitmap(WorkstepDocumentHandler.mWorkstepDocument.mPageIndex, WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber, ZoomMode.FullPage);

    }

    /**
     * do the required action depending on current workstep task
     */
    public void taskClicked(Task task, boolean sbehave_for_sign) {

        // hide thumbnails if visible
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
            ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);

        // A task click is ignored while any input mode is active, but the thumbnails above are
        // hidden regardless.
        if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.getActInputMode() != InputMode.None)
            return;

        executeNextTask(task, sbehave_for_sign, false);
    }


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        return NavigationDrawerHandler.sharedInstance().onTouch(v, event);
    }


    /**
     * adjust color of the overscroll "glow effect" on Android versions before API level 21
     */
    private void brandGlowEffect() {
        // Tinting the system overscroll drawables only applies below API 21. Newer versions are
        // left untouched.
        if (Build.VERSION.SDK_INT < 21) {
            int default_overscroll_glow_id = getResources().getIdentifier("overscroll_glow", "drawable", "android");
            int default_overscroll_edge_id = getResources().getIdentifier("overscroll_edge", "drawable", "android");
            int glow_color = ContextCompat.getColor(DocumentImage.this, R.color.view_pager_glow_color);
            int edge_color = ContextCompat.getColor(DocumentImage.this, R.color.view_pager_edge_color);
            // Passing the same colour as multiplier and addend tints the drawable toward that
            // colour.
            ContextCompat.getDrawable(DocumentImage.this, default_overscroll_glow_id).setColorFilter(new LightingColorFilter(glow_color, glow_color));
            ContextCompat.getDrawable(DocumentImage.this, default_overscroll_edge_id).setColorFilter(new LightingColorFilter(edge_color, edge_color));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The platform sets FLAG_WINDOW_IS_OBSCURED when another visible window covers this one at
        // the touch point.
        boolean viewIsObscured = (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;

        SIGNificantLog.d("dispatchTouchEvent: view is obscured = " + viewIsObscured);

        // The obscured-window dialog is shown at most once per activity instance. The event is
        // still dispatched either way.
        if (viewIsObscured && !mHasBeenNotifiedThatViewIsObscured) {
            mHasBeenNotifiedThatViewIsObscured = true;
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DIALOG_VIEW_GETS_OBSCURED);
        }

        return super.dispatchTouchEvent(event);
    }


    /**
     * The static views may not have been set yet, so each one is checked separately.
     */
    public void setUIButtonsClickable(boolean state) {
        if (sBtnPage != null)
            sBtnPage.setClickable(state);
        if (sBtnPageNext != null)
            sBtnPageNext.setClickable(state);
        if (sBtnPagePrevious != null)
            sBtnPagePrevious.setClickable(state);
        if (sEnvelopeTitle != null)
            sEnvelopeTitle.setClickable(state);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // While the document is locked, Back shows a blocked-function dialog and the event
                // is consumed.
                if (SdkManager.sharedInstance().isDocumentLocked()) {
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_FUNCTION_BLOCKED);
                    return true;
                }

                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getResources().getString(R.string.pref_key_show_sync_button)) || key.equals(getResources().getString(R.string.pref_key_actionbar_finish_reject_buttons))) {
            setWorkstepIconsVisibility(true);
        } else if (key.equals(getResources().getString(R.string.pref_key_autosync)) || key.equals(getResources().getString(R.string.pref_key_autosync_intervall))) {
            SyncTimeHandler.updateSyncTimerService();
        } else if (key.equals(getResources().getString(R.string.pref_key_document_viewer_use_vertical_scrolling))) {
            if (AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.setScrollingDirection(sharedPreferences.getBoolean(getResources().getString(R.string.pref_key_document_viewer_use_vertical_scrolling), getResources().getBoolean(R.bool.pref_default_document_viewer_use_vertical_scrolling)));
            }
        }
        else if ((key.equals(getResources().getString(R.string.pref_key_use_location)))) {
            if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_location), AppContext.mResources.getBoolean(R.bool.pref_default_location_use)) == true) {
                LocationHandler.startLocationUpdates();
            } else {
                LocationHandler.onStop();
            }
        }
        // The lock pattern handler receives every changed key, including the ones handled above.
        LockPatternHandler.onSharedPreferenceChanged(AppContext.mPreferences, key);
    }

    /**
     * getLayoutDirection requires API 17, which is why NewApi is suppressed.
     */
    @SuppressLint({"NewApi", "InlinedApi"})
    public static boolean isRTL() {
        return AppContext.mResources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
