package com.evberel.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.Action2CallAfterSyncHandler;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.FolderHandler;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.handler.TemplateHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.TransactionCodeHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R$drawable;
import com.evberel.signature_sdk.R$id;
import com.evberel.signature_sdk.R$menu;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;
import com.evberel.ui.dialog.TransactionCodeDialog;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity that shows the workstep document. Most of its state lives in static handler fields, so
 * it saves that state twice: a Bundle for process recreation, which holds only primitives,
 * strings, Parcelables and Serializables, and a retained map that hands live objects to the next
 * instance across a configuration change.
 */
@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity
        implements View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnDragListener {

    private Menu mOptionsMenu;

    /**
     * Saves the current document page and pushes the active document to preferences whenever the
     * activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        LocationHandler.onPause();

        // Cleared on every pause, so the flag covers only the current foreground period.
        AppMembers.sOnActivityForResultCalled = false;

        SIGNificantLog.d("nDocumentImage, onPause!");

        if (AppMembers.sDocumentView != null) {
            // dieser Code darf nur ausgeführt werden, wenn die onCreate auch was
            // gemacht hat!!!

            if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(
                        WorkstepDocumentHandler.mWorkstepDocument, WorkstepDocumentHandler.mWorkstepDocument.mPageIndex,
                        WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
            }
        }

        // Runs even when there is no document view, after the document save above.
        updateActiveDocumentToPrefs();
    }

    /**
     * Writes the handlers' static state into the Bundle so it can be rebuilt after the process is
     * recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        SIGNificantLog.d("\n\n\nDocumentImage, onSaveInstanceState!\n\n\n");

        // Recent links, folders and folder categories are written to files on every state save, in
        // addition to the Bundle.
        WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File();
        FolderHandler.saveFolderList2File();
        FolderHandler.saveFolderCategoryList2File();

        if (WorkstepDocumentHandler.mWorkstepDocumentList != null && !WorkstepDocumentHandler.mWorkstepDocumentList.isEmpty()) {
            int workstepIndex;

            if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                // -1 is also the result when the current document is not in the list. The key is
                // written only when the list is non-empty, so it can be absent.
                workstepIndex = WorkstepDocumentHandler.mWorkstepDocumentList.indexOf(WorkstepDocumentHandler.mWorkstepDocument);
            } else {
                workstepIndex = -1;
            }
            outState.putInt("WorkstepDocIndex", workstepIndex);
        }
        outState.putBoolean("offline", AppMembers.sIsOffline);
        outState.putBundle("Action2CallAfterSyncParams", Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters);
        // Stores the View visibility constant. These views must exist in the current layout,
        // otherwise findViewById returns null and this throws.
        outState.putInt("mIsEditTextAnnotationGuiVisible", findViewById(R$id.TextAnnotationBar).getVisibility());
        outState.putInt("mIsEditFreehandAnnotationGuiVisible", findViewById(R$id.freehand_annotation_container).getVisibility());
        outState.putInt("mIsEditPictureAnnotationGuiVisible", findViewById(R$id.picture_annotation_container).getVisibility());
        FreehandAnnotationHandler.sharedInstance().onSaveInstanceState(outState);

        if (AppMembers.sDocumentView != null) {
            int currentPage = AppMembers.sDocumentView.getCurrentItem();
            // A negative current item is not stored, so "Seite" may be missing on restore.
            if (currentPage >= 0) {
                outState.putInt("Seite", AppMembers.sDocumentView.getCurrentItem());
            }
            outState.putBoolean("create_new_adhoc_signrect", AppMembers.sDocumentView.mCreateNewAktRect);
            outState.putBoolean("create_new_adhoc_pictrect", AppMembers.sDocumentView.mCreateNewPictureRect);

            // This handler adds its own keys to the same Bundle, so they must not collide with the
            // keys written in this method.
            WorkstepDocumentHandler.onSaveInstanceState(outState);

            // Stored by enum name, so renaming a constant makes older saved state unreadable.
            outState.putString("backgroundImageType", AppMembers.sDocumentView.mBackgroundImageType.name());
        }

        if (AppMembers.sRequestHeaderProperties != null && AppMembers.sRequestHeaderProperties.size() > 0) {
            // Keys and values are read from the same map with no change in between, so index i in
            // both arrays belongs to the same entry. A restore must pair them by index.
            String[] keys = new String[AppMembers.sRequestHeaderProperties.size()];
            keys = AppMembers.sRequestHeaderProperties.keySet().toArray(keys);
            String[] values = new String[AppMembers.sRequestHeaderProperties.size()];
            values = AppMembers.sRequestHeaderProperties.values().toArray(values);

            outState.putStringArray("ReqHeaderPropertyKeys", keys);
            outState.putStringArray("ReqHeaderPropertyValues", values);

            // header values may hold credentials, so only the keys are logged
            for (int i = 0; i < keys.length; i++) {
                SIGNificantLog.d("onSaveInstanceState, sichere RequestHeaderProperties: key: " + keys[i]);
            }
        }

        outState.putBoolean("AuthSetFromMe", AppMembers.sAuthSetFromMe);

        outState.putString("CustomQueryParams", AppMembers.sCustomQueryParams);

        outState.putString("sessionId", AppMembers.sSessionId);

        // store state of the (potentially active) editable form field
        outState.putParcelable("activeFormField", FormFillingHandler.sharedInstance().getActiveFormField());

        // false when no navigation drawer exists.
        outState.putBoolean("isWorkstepSpecific", NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null
                && NavigationDrawerHandler.sharedInstance().mNavigationDrawer.getTabWorkstepSpecific());

        //store the visibility of the thumbnail list
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
            outState.putInt("thumbnaillist_visibility", ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility());
        }

        //store whether autostepping is activated and or paused
        outState.putBoolean("autostep_active", AutoSteppingHandler.sAutostepping);
        outState.putBoolean("autostep_paused", AutoSteppingHandler.sAutosteppingPaused);

        //store the thumbnail page width
        outState.putInt("average_thumbnail_width", ThumbnailHandler.sharedInstance().mAverageThumbnailWidth);

        outState.putSerializable("license_combination_type", LicenseCombinationHandler.sharedInstance().getLicenseType());
        outState.putSerializable("server_licensed_state", LicenseCombinationHandler.sharedInstance().getServerLicensedState());

        //store which tab and thus group was opened
        int shownGroup = -1;
        // Any break along this chain yields -1: no drawer, an adapter of another type, or a
        // fragment without a list adapter.
        try {
            NavigationDrawerTabPagerAdapter navigationDrawerTabPagerAdapter = (NavigationDrawerTabPagerAdapter) NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView.getAdapter();
            WorkstepDocumentTabFragment workstepDocumentTabFragment = (WorkstepDocumentTabFragment) navigationDrawerTabPagerAdapter.getItem(0);
            NavigationDrawerWorkstepAdapter navigationDrawerWorkstepAdapter = (NavigationDrawerWorkstepAdapter) workstepDocumentTabFragment.getListAdapter();

            shownGroup = navigationDrawerWorkstepAdapter.getShownGroup();
        } catch (Exception e) {
            shownGroup = -1;
        }
        outState.putInt("last_opened_folder", shownGroup);

        if (FolderHandler.sFolderList != null) {
            outState.putParcelableArrayList("FolderList", FolderHandler.sFolderList.getContent());
        }

        if (FolderHandler.sFolderCategories != null) {
            outState.putParcelableArrayList("FolderCategoryList", FolderHandler.sFolderCategories.getCategories());
        }

        // store information for appending to/attaching to document
        outState.putParcelable("attachmentType", AttachAndAppendHandler.mChosenAttachmentType);
        outState.putParcelable("attachmentMode", AttachAndAppendHandler.mChosenAttachmentMode);
        if (AttachAndAppendHandler.mTempFile != null) {
            outState.putString("TempFile", AttachAndAppendHandler.mTempFile.getAbsolutePath());
        }
        // separately store the ID of the file to be attached
        outState.putString("TempAttachmentId", AttachAndAppendHandler.getTempAttachmentId());
        outState.putInt("docRefNumber", AttachAndAppendHandler.mTempDocRefNumber);

        // Only the string form is kept. null stays null.
        outState.putString("offline_result", AppMembers.sOfflineResult == null ? null : AppMembers.sOfflineResult.toString());

        try {
            TransactionCodeDialog dlg = TransactionCodeHandler.sTransactionCodeDialog;
            outState.putParcelable("transactionCodeResult", dlg != null ? dlg.getTransactionCodeResult()
                    : null);
            // Without a dialog, the last TransactionCodeDialogState ordinal is stored as the
            // default. Ordinals are persisted, so reordering or inserting enum constants changes
            // what a saved value means on restore.
            outState.putInt("transactionDialogStateOrdinal", dlg != null ?
                    dlg.getCurState().ordinal() : TransactionCodeDialog.TransactionCodeDialogState.values().length - 1);
        } catch (Exception e) {
        }

        outState.putParcelable("WebServiceSession", SessionTimeOutHandler.sWebServiceSession);

        outState.putInt("docRefNumber_viewIn", WorkstepDocumentHandler.mDocRefNumberToViewIn);

        KioskAdvertisementHandler.onSavedInstanceState(outState);
    }

    /**
     * Static, so it is shared by all instances and survives recreation of the activity.
     */
    public static ConfigChangeAwareAsyncTaskGeneral mAsyncWebServiceTask = null;

    @SuppressWarnings("unchecked")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        SIGNificantLog.d("DocumentImage, onRetainCustomNonConfigurationInstance");

        final HashMap<String, Object> map = new HashMap<String, Object>();

        // note that there might not have been a web service call
        if (mAsyncWebServiceTask != null) {
            // The task outlives this instance through the returned map, so its listener is removed
            // before handing it over.
            mAsyncWebServiceTask.removeListener();
            map.put("backgroundTask", mAsyncWebServiceTask);
        }

        // The running-task map is retained as the same object, not a copy. Entries with a null
        // task are kept but not detached.
        LinkedHashMap<String, ConfigChangeAwareAsyncTask> t = ThreadPool.sharedInstance().getTasksRunning();
        if (t != null && !t.isEmpty()) {
            for (Map.Entry<String, ConfigChangeAwareAsyncTask> e : t.entrySet()) {
                if (e.getValue() != null) {
                    e.getValue().removeListener();
                }
            }
            map.put("asyncTasksRunning", t);
        }

        ArrayList<ConfigChangeAwareAsyncTask> tA = ThreadPool.sharedInstance().getTasksQueued();
        if (tA != null) {
            for (ConfigChangeAwareAsyncTask task : tA) {
                task.removeListener();
            }
            map.put("asyncTasksQueued", tA);
        }

        if (AppMembers.sLastCall != null)
            map.put("mLastCall", AppMembers.sLastCall);


        if (WorkstepDocumentHandler.mWorkstepDocumentList != null && !WorkstepDocumentHandler.mWorkstepDocumentList.isEmpty()) {
            int workstepIndex;

            if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                workstepIndex = WorkstepDocumentHandler.mWorkstepDocumentList.indexOf(WorkstepDocumentHandler.mWorkstepDocument);
            } else {
                workstepIndex = -1;
            }
            map.put("WorkstepDocIndex", workstepIndex);
            // Copies the list into an array sized to fit, so later changes to the list do not
            // alter what is retained. The documents themselves are the same objects.
            WorkstepDocument[] workstepDocList = new WorkstepDocument[WorkstepDocumentHandler.mWorkstepDocumentList.size()];
            workstepDocList = WorkstepDocumentHandler.mWorkstepDocumentList.toArray(workstepDocList);
            map.put("WorkstepDocList", workstepDocList);

            SIGNificantLog.d("DocumentImage, onRetainCustomNonConfigurationInstance, sichere" +
                    " WorkstepDocumentHandler.mWorkstepDocumentList mit  " + workstepDocList.length +
                    " eintr\u00e4gen.");
        }

        if (!SyncStateManager.sharedInstance().getWorkstepSyncStateListe().isEmpty()) {
            WorkstepSyncState[] wssl = new WorkstepSyncState[SyncStateManager.sharedInstance().getWorkstepSyncStateListe().size()];
            wssl = SyncStateManager.sharedInstance().getWorkstepSyncStateListe().toArray(wssl);
            map.put("WorkstepSyncStateList", wssl);
        }
        // Stored even when null, unlike the Bundle, which has no such key.
        map.put("LastWorkstepDocument", WorkstepDocumentHandler.mWorkstepDocument);

        map.put("offline", AppMembers.sIsOffline);

        map.put("Action2CallAfterSyncParams", Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters);

        if (FileHandler.sPublicsigdatafolder != null) {
            map.put("Publicsigdatafolder", FileHandler.sPublicsigdatafolder);
        }

        // store states of the dialogs
        DialogHandler.getInstance().onRetainCustomNonConfigurationInstance(map);

        // store information for appending to/attaching to document
        if (AttachAndAppendHandler.mTempFile != null) {
            // The File object itself is retained here, while the Bundle keeps only its path. The
            // attachment ID is retained only with a temp file, but the Bundle always stores it.
            map.put("TempFile", AttachAndAppendHandler.mTempFile);
            map.put("TempAttachmentId", AttachAndAppendHandler.getTempAttachmentId());
        }
        map.put("docRefNumber", AttachAndAppendHandler.mTempDocRefNumber);
        map.put("attachmentType", AttachAndAppendHandler.mChosenAttachmentType);
        map.put("attachmentMode", AttachAndAppendHandler.mChosenAttachmentMode);

        if (AppMembers.sInfoGuide != null) {
            map.put("InfoGuide", AppMembers.sInfoGuide.toString());
        }
        map.put("mIsEditTextAnnotationGuiVisible", findViewById(R$id.TextAnnotationBar).getVisibility());
        map.put("mIsEditFreehandAnnotationGuiVisible", findViewById(R$id.freehand_annotation_container).getVisibility());
        // Handlers write their own keys into this shared map, so a handler key equal to one used
        // here overwrites it, or is overwritten, depending on call order.
        FreehandAnnotationHandler.sharedInstance().onRetainCustomNonConfigurationInstance(map);
        map.put("mIsEditPictureAnnotationGuiVisible", findViewById(R$id.picture_annotation_container).getVisibility());

        if (AppMembers.sDocumentView != null) {
            if (AppMembers.sDocumentView.getCurrentItem() >= 0)
                map.put("Seite", AppMembers.sDocumentView.getCurrentItem());
        }

        if (AppMembers.sWebService != null) {
            map.put("WebService", AppMembers.sWebService);
        }

        if (AppMembers.sRequestHeaderProperties != null && AppMembers.sRequestHeaderProperties.size() > 0) {
            map.put("ReqHeaderProperty", AppMembers.sRequestHeaderProperties);
        }

        map.put("AuthSetFromMe", AppMembers.sAuthSetFromMe);
        map.put("CustomQueryParams", AppMembers.sCustomQueryParams);

        if (null != AppMembers.sDocumentView) {
            map.put("create_new_adhoc_signrect", AppMembers.sDocumentView.mCreateNewAktRect);
            map.put("create_new_adhoc_pictrect", AppMembers.sDocumentView.mCreateNewPictureRect);
            map.put("backgroundImageType", AppMembers.sDocumentView.mBackgroundImageType.name());
        }
        // Zoom is not carried over. FullPage is stored every time, whatever the current zoom.
        map.put("zoom", ZoomMode.FullPage);

        WorkstepDocumentHandler.onRetainCustomNonConfigurationInstance(map);

        // keep track of a (potential) active form field
        map.put("activeFormField", FormFillingHandler.sharedInstance().getActiveFormField());

        map.put("sessionId", AppMembers.sSessionId);

        map.put("templatesList", TemplateHandler.sTemplatesList);

        map.put("isWorkstepSpecific", NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null
                && NavigationDrawerHandler.sharedInstance().mNavigationDrawer.getTabWorkstepSpecific());

        //store the visibility of the thumbnail list
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
            map.put("thumbnaillist_visibility", ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility());
        }

        //store whether autostepping is activated and or paused
        map.put("autostep_active", AutoSteppingHandler.sAutostepping);
        map.put("autostep_paused", AutoSteppingHandler.sAutosteppingPaused);

        //store the thumbnail page width
        map.put("average_thumbnail_width", ThumbnailHandler.sharedInstance().mAverageThumbnailWidth);

        //store license combination type
        map.put("license_combination_type", LicenseCombinationHandler.sharedInstance().getLicenseType());
        map.put("server_licensed_state", LicenseCombinationHandler.sharedInstance().getServerLicensedState());

        // Lock start, end and state are kept only in the retained map, not in the Bundle.
        map.put("workstep_lock_time", LockPatternHandler.sDocumentLockTimeStarted);
        map.put("workstep_lock_end_time", LockPatternHandler.sDocumentLockTimeEnding);
        map.put("workstep_lock_state", LockPatternHandler.sDocumentLockState);

        map.put("finish_after_intent_processed", AppMembers.sFinishAfterIntentProcessed);

        //store which tab and thus group was opened
        int shownGroup = -1;
        try {
            NavigationDrawerTabPagerAdapter navigationDrawerTabPagerAdapter = (NavigationDrawerTabPagerAdapter) NavigationDrawerHandler.sharedInstance().mNavigationDrawer.mContentTabView.getAdapter();
            WorkstepDocumentTabFragment workstepDocumentTabFragment = (WorkstepDocumentTabFragment) navigationDrawerTabPagerAdapter.getItem(0);
            NavigationDrawerWorkstepAdapter navigationDrawerWorkstepAdapter = (NavigationDrawerWorkstepAdapter) workstepDocumentTabFragment.getListAdapter();

            shownGroup = navigationDrawerWorkstepAdapter.getShownGroup();
        } catch (Exception e) {
            shownGroup = -1;
        }
        map.put("last_opened_folder", shownGroup);

        if (FolderHandler.sFolderList != null) {
            map.put("FolderList", FolderHandler.sFolderList.getContent());
        }

        if (FolderHandler.sFolderCategories != null) {
            map.put("FolderCategoryList", FolderHandler.sFolderCategories.getCategories());
        }

        map.put("offline_result", AppMembers.sOfflineResult == null ? null : AppMembers.sOfflineResult.toString());

        try {
            TransactionCodeDialog dlg = TransactionCodeHandler.sTransactionCodeDialog;
            // With no dialog, dlg is null and the exception skips both keys, so the map then holds
            // neither entry. The Bundle instead stores null and the last ordinal.
            map.put("transactionCodeResult", dlg.getTransactionCodeResult());
            map.put("transactionDialogStateOrdinal", dlg.getCurState().ordinal());
        } catch (Exception e) {
        }

        map.put("WebServiceSession", SessionTimeOutHandler.sWebServiceSession);

        map.put("docRefNumber_viewIn", WorkstepDocumentHandler.mDocRefNumberToViewIn);

        KioskAdvertisementHandler.onRetainCustomNonConfigurationInstance(map);

        return map;
    }

    /**
     * Dialog creation and preparation are delegated to DialogHandler, which also keeps dialog
     * state across recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return DialogHandler.getInstance().onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        DialogHandler.getInstance().onPrepareDialog(id, dialog, args);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so the menu can be reached outside the menu callbacks.
        mOptionsMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R$menu.documentview, mOptionsMenu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The policy is rebuilt on every preparation, so the menu follows the current document,
        // lock state and icon visibility.
        ActionBarPolicy abp = new ActionBarPolicy(WorkstepDocumentHandler.mWorkstepDocument);
        abp.mDocumentLockState = LockPatternHandler.sDocumentLockState;
        abp.applyPolicyToMenu(menu, AppMembers.sWorkstepIconsVisibility, WorkstepDocumentHandler.mWorkstepDocumentList);

        // tint the attach icon with the predefined colour
        ContextCompat.getDrawable(this, R$drawable.ic_action_attach).setColorFilter(-10086300, PorterDuff.Mode.MULTIPLY);

        // On a tablet in landscape, the drawer is hidden unless it is enabled for that mode.
        if (FeatureDetector.hasTabletDisplay() && AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !NavigationDrawerHandler.sharedInstance().isNavigationDrawerEnabledOnTabletInLandscape()) {
            NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
        }

        // true keeps the menu displayed.
        return true;

    }
}
