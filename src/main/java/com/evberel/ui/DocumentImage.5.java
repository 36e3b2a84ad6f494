package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.WorkstepAgreementEnum;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.Action2CallAfterSyncHandler;
import com.evberel.handler.AppLockHandler;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.ConfirmReadingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.FolderHandler;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.KioskAdvertisementHandler;
import com.evberel.handler.LicenseCombinationHandler;
import com.evberel.handler.LicenseHandler;
import com.evberel.handler.LoadBulkloadXMLHandler;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.NotificationHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.SessionTimeOutHandler;
import com.evberel.handler.SyncTimeHandler;
import com.evberel.handler.TemplateHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.TransactionCodeHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.inapp.IABManager;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.BitmapReference;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepTasks;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

/**
 * Displays an Image or multiple Pages.
 */

@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity implements View.OnTouchListener,
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener {
    private Timer mAlarmTimer_OverlayActionBar;
    private DocumentImageBroadcastReceiver mMessageReceiver = new DocumentImageBroadcastReceiver(this);

    public static ConfigChangeAwareAsyncTaskGeneral mAsyncWebServiceTask = null;

    /**
     * displays the portion of the selected page
     *
     * @param pagenr         the page
     * @param doc_ref_number the document reference the page belongs to
     * @param aktZoomMode    the zoom mode that shall be used
     */
    public void setPageBitmap(int pagenr, int doc_ref_number, ZoomMode aktZoomMode) {
        if (WorkstepDocumentHandler.mWorkstepDocument == null) {
            return;
        }

        int documentIndex = -1;

        if (WorkstepDocumentHandler.mWorkstepDocument != null) {
            documentIndex = WorkstepDocumentHandler.mWorkstepDocument
                    .getDocumentIndexForPageIndexInDocReference(pagenr, doc_ref_number);
        }

        // The requested page and document reference are stored before the bitmap vector is
        // checked, so the document keeps the requested position even when nothing can be drawn
        // yet.
        WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = pagenr;
        WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = doc_ref_number;

        if (AppMembers.sDocumentView.getBitmapRefVector() == null) {
            return;
        }

        // A negative index becomes the first page and an index past the end becomes the last one,
        // e.g. with 5 cached references an index of 7 shows index 4.
        if (documentIndex < 0) {
            // Index konnte nicht bestimmt werden -> erste Seite anzeigen
            documentIndex = 0;
        } else {
            if (documentIndex >= AppMembers.sDocumentView.getBitmapRefVector().size()) {
                // Index außerhalb des Bereichs -> zur letzten Seite springen
                documentIndex = AppMembers.sDocumentView.getBitmapRefVector().size() -1;
            }
        }

        WorkStepInformation workstepInfo = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo;
        if (workstepInfo != null) {
            Policy policy = workstepInfo.mPolicyInfo;

            if (policy != null) {
                WorkstepTasks tasks = policy.mWorkstepTasks;

                if (tasks != null && tasks.getAgreementTask() != null) {
                    workstepInfo = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo;

                    if (workstepInfo.mWorkstepStatus != null) {
                        Task agreementTask = workstepInfo.mPolicyInfo.mWorkstepTasks.getAgreementTask();

                        if (!agreementTask.isCompleted()) {
                            // An unread agreement shows the dialog and returns without showing the
                            // page; a declined agreement only shows a toast and the page is still
                            // displayed.
                            if (workstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepAgreementAccepted) == WorkstepAgreementEnum.Unread) {
                                // Zustimmung noch nicht gelesen -> Dialog anzeigen
                                AppContext.mCurrentActivity.showDialog(119);
                                return;
                            } else if (workstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepAgreementAccepted) == WorkstepAgreementEnum.Declined) {
                                SIGNificantToast.makeText(AppContext.mContext, getString(R.string.toast_agreement_declined), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }

        BitmapReference bitmapref = AppMembers.sDocumentView.getBitmapRefVector().get(documentIndex);
        if (bitmapref == null)
            return;

        // The cleanup below runs only when the visible page actually changes; calling again for
        // the same page only refreshes the image with the given zoom mode.
        if (AppMembers.sDocumentView.getCurrentItem() != documentIndex) {
            // Seite ändert sich ...
            AppMembers.sDocumentView.setAktBitmapIndex(WorkstepDocumentHandler.mWorkstepDocument.mPageIndex, WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
            // wenn eine Bildseite aufgerufen wird, müssen die Test-Box für FormFilling Texte versteckt werden
            AppMembers.sDocumentView.updateFormFillingEditTextVisibility();
            // wenn eine Bildseite aufgerufen wird, muss der Freitext Eingabe Dialog geschlossen werden
            AppMembers.sDocumentView.hideEditTextAnnotation();
            // wenn eine Bildseite aufgerufen wird, muss der Freitext Annotation Modus vorzeitig beendet werden
            FreehandAnnotationHandler.sharedInstance().cancelFreehandAnnotation();
            // wenn eine Bildseite aufgerufen wird, muss der Bildauswahl Annotation Modus vorzeitig beendet werden
            PictureAnnotationHandler.sharedInstance().cancelPictureAnnotation();

            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                ThumbnailHandler.sharedInstance().mThumbnailListView.setPageNumber(documentIndex);

            // While auto-stepping, the selected reading task and the selected rectangles are kept
            // so stepping can continue on the new page.
            if (!AutoSteppingHandler.sAutostepping) {
                AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.KeepSelected);
                AppMembers.sDocumentView.unsetAktRect();
                AppMembers.sDocumentView.unsetPictureRect();
            }

            // A page rendered at a different DPI than the one shown is always opened in FullPage,
            // whatever zoom mode was requested.
            if (AppMembers.sDocumentView.getCurView() != null
                    && AppMembers.sDocumentView.getCurView().mDPI != bitmapref.getDPI()) {
                SIGNificantLog.d("DocumentImage, setPageBitmap, AppMembers.sDocumentView DPI aktuelle seite: "
                        + AppMembers.sDocumentView.getCurView().mDPI + ", AppMembers.sDocumentView DPI nächste seite: "
                        + bitmapref.getDPI() + ". ändere zoom mode von " + aktZoomMode + " auf ZoomMode.FullPage.");
                aktZoomMode = ZoomMode.FullPage;
            }
        }

        if (bitmapref.isCached2Disk()) {

            AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Document;

            // setImage can run out of memory on large pages, so the error is caught and reported
            // in a dialog instead of ending the activity.
            try {
                if (AppMembers.sDocumentView.getCurView() != null) {
                    AppMembers.sDocumentView.getCurView().mAktZoomMode = aktZoomMode;
                    AppMembers.sDocumentView.getCurView().setImage(null, aktZoomMode);
                }
                AppMembers.sDocumentView.invalidate();
            } catch (OutOfMemoryError e) {
                // set Image kann Out of memory exception auslösen, dann informieren wir den user
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MEMORY);
            }
        } else {
            SIGNificantLog.d("setPageBitmap, habe seite " + documentIndex + " nicht auf disk gefunden! Muß aus Netz laden!");

            // The stored page and document reference are rewritten from the resolved index, so
            // after clamping they match the page actually being loaded.
            SIGNificantDataPair<Integer, Integer> newDocRefAndPagenumber = WorkstepDocumentHandler.mWorkstepDocument
                    .getDocRefAndPageNumberForDocumentIndex(documentIndex);

            WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = newDocRefAndPagenumber.getValue();
            WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = newDocRefAndPagenumber.getKey();

            // Without a valid DocId the pages are requested through the v1 call; otherwise all
            // page PNGs of the whole document are requested, not only this page.
            if (!bitmapref.hasValidDocId()) {
                // keine gültige DocId -> Seiten über die v1-Variante laden
                WorkstepDocumentHandler.getWorkstepDocumentImages_v1(WorkstepDocumentHandler.mWorkstepDocument);
            } else {
                WorkstepDocumentHandler.retrieveAllPagePNGs(WorkstepDocumentHandler.mWorkstepDocument);
            }
        }
    }

    public static void updateGlobalSyncState() {
        // The navigation drawer is a view and must be updated on the main thread; from any other
        // thread the same three steps are posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The global sync state is computed first so both drawer lists show the new state.
            SyncStateManager.sharedInstance().updateGlobalSyncState(WorkstepDocumentHandler.mWorkstepDocumentList);
            NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.SyncStateList);
            NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {
                SyncStateManager.sharedInstance().updateGlobalSyncState(WorkstepDocumentHandler.mWorkstepDocumentList);
                NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.SyncStateList);
                NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
            });
        }
    }

    /**
     * updateDownloadTextAndIcon updates the download subtitle, e.g.
     * Downloading 5/25 pages, or shows the task list count once all pages are cached
     */
    public void updateDownloadTextAndIcon() {
        if (WorkstepDocumentHandler.mWorkstepDocument == null) {
            return;
        }

        List<Integer> notCachedPageIndex = new ArrayList<Integer>();
        int cachedCount = 0;
        // A missing bitmap vector counts as zero pages, so cachedCount equals count and the task
        // list count is shown instead of a download subtitle.
        int count = (WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector != null) ? WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector
                .size() : 0;

        // check which documents are already cached
        for (int i = 0; i < count; i++) {
            if (!WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.get(i).isCached2Disk()) {
                notCachedPageIndex.add(i);
            } else {
                cachedCount++;
            }
        }

        // Document is loaded, display the tasklist note
        if (cachedCount == count) {
            SIGNificantLog.d("updateDownloadTextAndIcon, rufe updateTaskListCount!");

            updateTaskListCount();

        } else {
            // Document is not loaded, display the subtitle text for download
            String subtitle;

            // A single page uses a text with only the total; otherwise cached and total are shown,
            // e.g. 5 of 25 cached gives 5/25.
            if (count == 1)
                subtitle = String.format(getString(R.string.hint_downloading_page), count);
            else
                subtitle = String.format(getString(R.string.hint_downloading_pages), cachedCount, count);

            this.getSupportActionBar().setSubtitle(subtitle);
        }
    }

    /**
     * Runs only when the activity is finishing, so the handlers survive a recreation after a
     * configuration change.
     */
    private void destroyAllHandler() {
        AppLockHandler.onDestroy();
        AttachAndAppendHandler.onDestroy();
        ConfirmReadingHandler.onDestroy();
        DialogHandler.onHandlerDestroy();
        FolderHandler.onDestroy();
        FormFillingHandler.onDestroy();
        LicenseHandler.onDestroy();
        LockPatternHandler.onDestroy();
        NavigationDrawerHandler.onDestroy();
        SyncTimeHandler.onDestroy();
        TemplateHandler.onDestroy();
        ThumbnailHandler.onDestroy();
        WorkstepDocumentHandler.onDestroy();
        Action2CallAfterSyncHandler.onDestroy();
        FileHandler.onDestroy();
        LocationHandler.onDestroy();
        TransactionCodeHandler.onDestroy();
        LoadBulkloadXMLHandler.onDestroy();
        SessionTimeOutHandler.onDestroy();
        KioskAdvertisementHandler.onDestroy();
        LicenseCombinationHandler.onDestroy();
        IABManager.onDestroy();
        NotificationHandler.onDestroy();
    }

    /**
     * Deletes cachedfile and thumbnailfile
     *
     * @param bitmapref the bitmapReference
     */
    public static void deleteBitmapReference(BitmapReference bitmapref) {
        // The cached flag is cleared only if the thumbnail or the bitmap file existed; with no
        // paths set or both files absent it stays unchanged.
        if (bitmapref.getPath2Thumbnail() != null) {
            File file = new File(bitmapref.getPath2Thumbnail());

            SIGNificantLog.d("DocumentImage, deleteBitmapReference, versuche thumbnail " + file + " zu löschen!");

            if (file.exists()) {
                file.delete();
                SIGNificantLog.d("DocumentImage, deleteBitmapReference, habe thumbnail " + file + " gelöscht!");
                bitmapref.setCached2Disk(false);
            }
        }

        if (bitmapref.getPath2File() != null) {
            File file = new File(bitmapref.getPath2File());

            SIGNificantLog.d("DocumentImage, deleteBitmapReference, versuche bitmap " + file + " zu löschen!");

            if (file.exists()) {
                file.delete();
                SIGNificantLog.d("DocumentImage, deleteBitmapReference, habe bitmap " + file + " gelöscht!");
                bitmapref.setCached2Disk(false);
            }
        }
    }

    /**
     * Always returns null, whether or not a vector was given; callers assign the result to drop
     * their reference to the vector.
     */
    public static Vector<BitmapReference> deleteBitmapRefVector(Vector<BitmapReference> bitmaprefs) {
        if (bitmaprefs != null) {
            for (final BitmapReference bitmapref : bitmaprefs) {
                deleteBitmapReference(bitmapref);
            }
            bitmaprefs = null;
        }

        return bitmaprefs;
    }

    /**
     * Called when this activity is destroyed.
     * <p>
     * This activity is destroyed when:
     * - the user leaves it, for example with the back (<) button
     * - the user switch to another app (keyboard, home, multitask, etc.) and the system takes this opportunity to
     * destroy this activity to free resources.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        SIGNificantLog.i("Significant", "DocumentImage, onDestroy, isFinishing(): " + isFinishing());

        // isFinishing is true only when the activity is really closed, not when it is destroyed to
        // be recreated.
        if (isFinishing()) {

            this.destroyAllHandler();

        }

        // Unregister since the activity is about to be closed
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        // purge removes the cancelled tasks from the timer queue after cancel stops further runs.
        if (mAlarmTimer_OverlayActionBar != null) {
            mAlarmTimer_OverlayActionBar.cancel();
            mAlarmTimer_OverlayActionBar.purge();
        }

        // ==================== CLEAN UP! =====================

        if (AppMembers.sDocumentView != null) {
            // These bitmaps are static and would outlive the activity; each result of dumpBitmap
            // or dumpNinePatch is written back to the static field.
            TouchImageViewPager.mCheckBoxBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mCheckBoxBitmap);
            TouchImageViewPager.mCheckBoxDisabledBitmap = Bitmaps
                    .dumpBitmap(TouchImageViewPager.mCheckBoxDisabledBitmap);
            TouchImageViewPager.mRadioButtonBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mRadioButtonBitmap);
            TouchImageViewPager.mRadioButtonDisabledBitmap = Bitmaps
                    .dumpBitmap(TouchImageViewPager.mRadioButtonDisabledBitmap);

            TouchImageViewPager.mRectBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mRectBitmap);
            TouchImageViewPager.mAdhocRectBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mAdhocRectBitmap);
            TouchImageViewPager.mTransactionCodeRectBitmap = Bitmaps
                    .dumpBitmap(TouchImageViewPager.mTransactionCodeRectBitmap);
            TouchImageViewPager.mRectRequiredBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mRectRequiredBitmap);
            TouchImageViewPager.mTransactionCodeRectRequiredBitmap = Bitmaps
                    .dumpBitmap(TouchImageViewPager.mTransactionCodeRectRequiredBitmap);
            TouchImageViewPager.mRectSelectedBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mRectSelectedBitmap);
            TouchImageViewPager.mAdhocSelectedRectBitmap = Bitmaps
                    .dumpBitmap(TouchImageViewPager.mAdhocSelectedRectBitmap);
            TouchImageViewPager.mTransactionCodeRectSelectedBitmap = Bitmaps
                    .dumpBitmap(TouchImageViewPager.mTransactionCodeRectSelectedBitmap);
            TouchImageViewPager.mInactiveRectBitmap = Bitmaps.dumpBitmap(TouchImageViewPager.mInactiveRectBitmap);

            TouchImageViewPager.mRect9Patch = Bitmaps.dumpNinePatch(AppMembers.sDocumentView.getRectBitmap());
            TouchImageViewPager.mTransactionCodeRect9Patch = Bitmaps
                    .dumpNinePatch(TouchImageViewPager.mTransactionCodeRect9Patch);
            TouchImageViewPager.mRectRequired9Patch = Bitmaps
                    .dumpNinePatch(AppMembers.sDocumentView.getSignRectBitmap());
            TouchImageViewPager.mTransactionCodeRectRequired9Patch = Bitmaps
                    .dumpNinePatch(TouchImageViewPager.mTransactionCodeRectRequired9Patch);
            TouchImageViewPager.mInactiveRect9Patch = Bitmaps.dumpNinePatch(TouchImageViewPager.mInactiveRect9Patch);
            TouchImageViewPager.mRectSelected9Patch = Bitmaps.dumpNinePatch(TouchImageViewPager.mRectSelected9Patch);
            TouchImageViewPager.mTransactionCodeRectSelected9Patch = Bitmaps
                    .dumpNinePatch(TouchImageViewPager.mTransactionCodeRectSelected9Patch);

            TouchImageViewPager.mConfirmReadingBorder = Bitmaps.dumpNinePatch(TouchImageViewPager.mConfirmReadingBorder);
            TouchImageViewPager.mConfirmReadingBorderRequired = Bitmaps
                    .dumpNinePatch(TouchImageViewPager.mConfirmReadingBorderRequired);

            TouchImageViewPager.mComboBoxDrawable = Bitmaps.dumpNinePatch(TouchImageViewPager.mComboBoxDrawable);

            // Handlers and cached files are removed only when finishing; a recreated activity
            // still needs them.
            if (isFinishing()) {

                AutoSteppingHandler.onDestroy();

                // The presence of this file in the app files directory means recently opened
                // worksteps can be reopened and their pages may still be used.
                File recentWorksteps = new File(this.getFilesDir(), "recentWorkstepDocLinks");

                // die Bitmaps nur dann löschen, wenn keine Workstep-Liste und keine zuletzt geöffneten Worksteps
                // mehr existieren, sonst nur die Referenzen nullen

                if (WorkstepDocumentHandler.mWorkstepDocumentList == null && !recentWorksteps.exists()) {
                    SIGNificantLog.d("DocumentImage, onDestroy, dumpe und lösche alle alten backgroundbitmaps!");
                    AppMembers.sDocumentView.setBitmapRefVector(deleteBitmapRefVector(AppMembers.sDocumentView
                            .getBitmapRefVector()));
                } else {
                    SIGNificantLog
                            .d("DocumentImage, onDestroy, nulle nur alle alten backgroundbitmaps und lösche sie nicht!");
                    AppMembers.sDocumentView.setBitmapRefVector(null);
                }

                FileHandler.deleteOldAppFiles();

            }

            // The static document view is cleared even when not finishing, so a recreated activity
            // has to set its own view.
            AppMembers.sDocumentView = null;
        }

        if (isFinishing()) {
            // The session, the temp file and the queued and running async tasks are removed only
            // when finishing, so work started before a configuration change keeps running.
            AppMembers.sSessionId = null;
            if (AttachAndAppendHandler.mTempFile != null && AttachAndAppendHandler.mTempFile.exists()) {
                AttachAndAppendHandler.mTempFile.delete();
            }

            // The result of removeAsyncWebServiceTask is stored back into the static field.
            mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(mAsyncWebServiceTask);

            GeneralUtils.removeConfigChangeAwareAsyncTasks(ThreadPool.sharedInstance().getTasksRunning());
            GeneralUtils.removeConfigChangeAwareAsyncTasks(ThreadPool.sharedInstance().getTasksQueued());

            setResult(android.app.Activity.RESULT_OK, new Intent());

            // Finish this activity
            this.finish();
        }
    }

}
