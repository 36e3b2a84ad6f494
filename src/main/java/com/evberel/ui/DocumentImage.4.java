package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.EditMode;
import com.evberel.enums.InputMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.TouchImageViewState;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.Action2CallAfterSyncHandler;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.ConfirmReadingHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Draw;
import com.evberel.helper.SIGNificantLog;
import com.evberel.inapp.IABManager;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.SdkManager;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.IABPurchaseDialog;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.Task;
import java.util.HashMap;

/**
 * This class represents the presentation activity which contains the
 * TouchImageViewPager (custom zoomable and scrollable image view) widget to show one
 * or more signature documents. This activity contains the signature views,
 * buttons to forward after reading the document, sending the document via mail,
 * holding fingers on document for context menues to sign or add text
 * annotations.
 */
@SuppressLint("InlinedApi")
public class DocumentImage extends AppCompatActivity 
        implements View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener {

    // Optionen Menü auf der ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any options item, including ones that open a dialog or another activity, first makes the
        // action bar and navigation bar visible again.
        setActionAndNavigationBarVisibility(true);
        int itemId = item.getItemId();
        // Home, close, remove-recent-list and tasks leave the navigation drawer as it is. Every
        // other item closes it on phones, and on tablets only in portrait orientation.
        if(itemId == android.R.id.home || 
           itemId == R.id.opt_close ||
           itemId == R.id.opt_remove_recentlist ||
           itemId == R.id.opt_tasks) {
        } else if(NavigationDrawerHandler.sharedInstance().mIsTablet) {
            if(AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
            }
        } else {
            // only on phone automatically close the task list
            NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
        }
        // Only the item that opens an editor passes its own edit mode to closeAllEditors; every
        // other item passes none. Both freehand items, plain and marker, map to
        // FreehandAnnotation.
        EditMode tempEditMode = EditMode.none;
        if(itemId == R.id.opt_annotation)
            tempEditMode = EditMode.Textannotation;
        else if(itemId == R.id.opt_sign)
            tempEditMode = EditMode.CreateNewSignRect;
        else if(itemId == R.id.opt_add_picture_annotation)
            tempEditMode = EditMode.PictureAnnotation;
            else if(itemId == R.id.opt_freehand_annotation ||
                itemId == R.id.opt_freehand_annotation_mark){
            tempEditMode = EditMode.FreehandAnnotation;
        }
        // Calls closeAllEditors function with the tempEditMode variable
        WorkstepDocumentHandler.closeAllEditors(tempEditMode, true);
        // Optionen Menü je nach Kontext anpassen
        invalidateOptionsMenu();

        //Menu of the Actionbar
        if(itemId == android.R.id.home) {
            // The document list is built from the link map on first use, so the drawer opened by
            // home always has a list to show.
            if(WorkstepDocumentHandler.mWorkstepDocumentList == null)
                WorkstepDocumentHandler.mWorkstepDocumentList = WorkstepDocumentHandler.createWorkstepDocumentListFromLinkMap();
            NavigationDrawerHandler.sharedInstance().onOptionsItemHomeClicked();
            return true;
        } else if (itemId == R.id.opt_annotation) {
            SdkManager.sharedInstance().openTextAnnotation();
            return true;
        } else if (itemId == R.id.opt_freehand_annotation){
            SdkManager.sharedInstance().openFreehandAnnotation();
            return true;
        } else if (itemId == R.id.opt_freehand_annotation_mark){
            SdkManager.sharedInstance().openFreehandAnnotationMarkerMode();
            return true;
        } else if(itemId == R.id.opt_tasks) {
            NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.TaskList);
            return true;
        } else if(itemId == R.id.opt_attachments) {
            NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.AttachmentList);
            return true;
        } else if (itemId == R.id.opt_sign) {
            SdkManager.sharedInstance().prepareCaptureSignature();
            return true;
        } else if (itemId == R.id.opt_attachment) {
            SdkManager.sharedInstance().createAttachment();
            return true;
        } else if (itemId == R.id.opt_rotate) {
            SdkManager.sharedInstance().rotateDocument();
            return true;
        } else if (itemId == R.id.opt_sync) {
            SdkManager.sharedInstance().syncWorkstepDocument();
            return true;
        } else if (itemId == R.id.opt_sync_all) {
            SdkManager.sharedInstance().syncAllWorkstepDocuments(true, true);
            return true;
        } else if (itemId == R.id.opt_undo) {
            SdkManager.sharedInstance().undoLastAction(true);
            return true;
        } else if (itemId == R.id.opt_send) {
            SdkManager.sharedInstance().sendDocument(null);
            return true;
        } else if (itemId == R.id.opt_open_with) {
            SdkManager.sharedInstance().openDocumentWith(null);
            return true;
        } else if (itemId == R.id.opt_view_in) {
            SdkManager.sharedInstance().viewDocumentIn(null);
            return true;
        } else if (itemId == R.id.opt_save) {
            WorkstepDocumentHandler.saveDocument(null, null, EvberelBoolean.Default);
            return true;
        } else if (itemId == R.id.opt_set_as_template) {
            WorkstepDocumentHandler.setWorkstepDocumentAsTemplate();
            return true;
        } else if (itemId == R.id.opt_send_documentlink) {
            SdkManager.sharedInstance().sendWorkstepLink();
            return true;
        } else if (itemId == R.id.opt_close) {
            SdkManager.sharedInstance().closeCurrentDocument();
            return true;
        } else if (itemId == R.id.opt_open_feedback) {
            SdkManager.sharedInstance().sendFeedbackURLIntent();
            return true;
        } else if (itemId == R.id.opt_prefs) {
            startActivity(new Intent(this, MainSettingsActivity.class));
            return true;
        } else if (itemId == R.id.opt_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        } else if (itemId == R.id.opt_remove_recentlist) {
            // Uses the int-keyed Activity dialog API. The id selects the dialog in this activity's
            // dialog creation.
            showDialog(76);
            return true;
        } else if (itemId == R.id.opt_send_feedback) {
            SdkManager.sharedInstance().sendIssueReport();
            return true;
        } else if (itemId == R.id.opt_open_help) {
            WorkstepDocumentHandler.createDocumentFromQuickstartTemplate();
            return true;
        } else if (itemId == R.id.opt_how_to_import) {
            // Pending after-sync actions are dropped before the current document is detached and
            // the import help resource is shown in its place.
            Action2CallAfterSyncHandler.clear();
            WorkstepDocumentHandler.detachDocumentFromView(true,
                    R.raw.import_help);
            return true;
        } else if (itemId == R.id.opt_finish) {
            // onShowDialog is evaluated first for the confirm-finish dialog type, and
            // finishWorkstep receives its inverted result.
            SdkManager.sharedInstance().finishWorkstep(
                    !SdkManager.sharedInstance().onShowDialog(
                            GenericSimpleDialog.DialogType.CONFIRM_FINISH_WORKSTEP));
            return true;
        } else if (itemId == R.id.opt_reject) {
            SdkManager.sharedInstance().rejectWorkstep(null);
            return true;
        } else if (itemId == R.id.opt_lock_document) {
            SdkManager.sharedInstance().lockDocument();
            return true;
        } else if (itemId == R.id.opt_unlock_document) {
            SdkManager.sharedInstance().tryUnlockDocument();
            return true;
        } else if (itemId == R.id.opt_inapp_purchase) {
            IABPurchaseDialog iabDialog = IABPurchaseDialog.newInstance(IABManager.sharedInstance().getIabItems());
            // If newInstance returns null, no dialog is shown, but the item still counts as
            // handled. The class name string is the fragment tag.
            if(iabDialog != null)
              iabDialog.show(getSupportFragmentManager(), IABPurchaseDialog.class.toString());
            return true;
        } else if (itemId == R.id.opt_license) {
            showDialog(91);
            return true;
        } else if (itemId == R.id.opt_add_picture_annotation) {
            SdkManager.sharedInstance().prepareAddPictureAnnotation();
            return true;
        }
        // Ids not matched above go to the framework. The drawer and editor side effects above have
        // already happened for them.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * At most one context menu is inflated, chosen in this order: selected signature rectangle,
     * selected text annotation, selected open reading rectangle, selected open picture rectangle,
     * then the free document area at the long-press point. Every branch requires that the current
     * view has not already processed the touch. Nothing is shown when zoomed, when there is no
     * document view or current view, or in freehand or picture input mode.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // no context menu while zoomed
        if(AppMembers.sDocumentView != null &&
           AppMembers.sDocumentView.getCurView() != null &&
           AppMembers.sDocumentView.getCurView().getState() != TouchImageViewState.ZOOM) {
            InputMode actInputMode = AppMembers.sDocumentView.getActInputMode();
            if(actInputMode != InputMode.FreehandAnnotation &&
               actInputMode != InputMode.PictureAnnotation) {
                if(AppMembers.sDocumentView.mAktRect.mSelected &&
                   AppMembers.sDocumentView.getCurView().mTouchEventProcessed == false) {
                    super.onCreateContextMenu(menu, v, menuInfo);
                    MenuInflater menuinflater = this.getMenuInflater();
                    menuinflater.inflate(R.menu.documentview_signrect_context, menu);
                    // Signing is offered only for a rectangle that is enabled and not yet
                    // completed. The menu itself still opens so the delete and cancel items stay
                    // reachable.
                    if(AppMembers.sDocumentView.mAktRect.mIsCompleted ||
                       !AppMembers.sDocumentView.mAktRect.mIsEnabled) {
                        MenuItem item = menu.findItem(R.id.context_opt_sign);
                        if(item != null)
                            item.setEnabled(false);
                    }
                    MenuItem item = menu.findItem(R.id.context_opt_delete);
                    if(null != item) {
                        // enable the delete menu option only for 
                        // SignatureRectangle objects that were added
                        // after loading the RSA document (ad hoc)
                        item.setEnabled(AppMembers.sDocumentView.mAktRect.isSignatureAdhoc());
                    }
                } else if(AppMembers.sDocumentView.mAktTextAnno.mSelected &&
                          AppMembers.sDocumentView.getCurView().mTouchEventProcessed == false &&
                          AppMembers.sDocumentView.mEditTextAnnotation.getVisibility() != View.VISIBLE) {
                    super.onCreateContextMenu(menu, v, menuInfo);
                    MenuInflater menuinflater = this.getMenuInflater();
                    menuinflater.inflate(R.menu.documentview_textannotation_context, menu);
                    MenuItem item = menu.findItem(R.id.context_text_annotation_opt_delete);
                    if(item != null)
                        item.setEnabled(true);
                } else if(AppMembers.sDocumentView.mAktReadingRect.isSelected() &&
                          !AppMembers.sDocumentView.mAktReadingRect.isCompleted() &&
                          AppMembers.sDocumentView.getCurView().mTouchEventProcessed == false) {
                    SIGNificantLog.d("DocumentImage, onCreateContextMenu, mAktReadingRect contextmenü!");
                    super.onCreateContextMenu(menu, v, menuInfo);
                    MenuInflater menuinflater = this.getMenuInflater();
                    menuinflater.inflate(R.menu.documentview_confirmreadrect_context, menu);
                    // The skip item is shown only when auto-stepping would show the skip button
                    // for this reading rectangle's id.
                    MenuItem confirmSkipTaskItem = menu.findItem(R.id.context_opt_confirm_read_skip);
                    if(confirmSkipTaskItem != null)
                        confirmSkipTaskItem.setVisible(
                                AutoSteppingHandler.getSkippingButtonVisibility(AppMembers.sDocumentView.mAktReadingRect.mId) == View.VISIBLE);
                    // The task listener is told a reading task starts as soon as its context menu
                    // opens, before the user picks confirm, skip or cancel.
                    final Task readingTask = 
                            WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.
                            mWorkstepTasks.getTaskById(AppMembers.sDocumentView.mAktReadingRect.mId);
                    SdkEventListenerWrapper.sharedInstance().onWillStartTask(readingTask);
                } else if(AppMembers.sDocumentView.mPictureRect.isSelected() &&
                          AppMembers.sDocumentView.mPictureRect.mIsCompleted == false &&
                          AppMembers.sDocumentView.getCurView().mTouchEventProcessed == false) {
                    super.onCreateContextMenu(menu, v, menuInfo);
                    MenuInflater menuinflater = this.getMenuInflater();
                    menuinflater.inflate(R.menu.documentview_pictureannotation_context, menu);
                    // This branch already requires mIsCompleted to be false, so camera and gallery
                    // are disabled here only when the rectangle is not enabled.
                    if(AppMembers.sDocumentView.mPictureRect.mIsCompleted ||
                            !AppMembers.sDocumentView.mPictureRect.mIsEnabled) {
                        MenuItem addFromCameraItem = menu.findItem(R.id.context_opt_add_picture_from_camera);
                        if(addFromCameraItem != null) {
                            addFromCameraItem.setEnabled(false);
                        }
                        MenuItem addFromGalleryItem = menu.findItem(R.id.context_opt_add_picture_from_gallery);
                        if(addFromGalleryItem != null) {
                            addFromGalleryItem.setEnabled(false);
                        }
                    }
                    MenuItem item = menu.findItem(R.id.context_opt_delete_picture);
                    if(null != item) {
                        item.setEnabled(AppMembers.sDocumentView.mPictureRect.isPictureAdhoc());
                    }
                } else if(AppMembers.sDocumentView.getCurView().isInPictureBounds(AppMembers.sLongPressX, AppMembers.sLongPressY) &&
                          AppMembers.sDocumentView.mAktRect.mSelected == false &&
                          AppMembers.sDocumentView.mPictureRect.mSelected == false &&
                          AppMembers.sDocumentView.getActInputMode() != InputMode.FormField &&
                          AppMembers.sDocumentView.getActInputMode() != InputMode.TextAnnotation &&
                          AppMembers.sDocumentView.getCurView().mTouchEventProcessed == false) {
                    /*
                     *  Context Menü für Dokumentenbereich!
                     */
                    WorkstepDocument wstDoc = WorkstepDocumentHandler.mWorkstepDocument;
                    // Without workstep info or policy there are no permitted actions, so no menu
                    // is shown.
                    if(wstDoc != null &&
                       wstDoc.mWorkstepInfo != null &&
                       wstDoc.mWorkstepInfo.mPolicyInfo != null) {
                        Policy policyInfo = wstDoc.mWorkstepInfo.mPolicyInfo;
                        HashMap<CurrentPossibleActionTypes, Boolean> actions = policyInfo.
                                                                              mCurrentPossibleActions;
                        // A missing map or a missing key counts as not allowed. Example: a map
                        // holding only AddTextAnnotations=true gives false, true, false for the
                        // three flags.
                        boolean addAndSignField = actions == null ? false :
                                actions.containsKey(CurrentPossibleActionTypes.AddAndSignField) ?
                                actions.get(CurrentPossibleActionTypes.AddAndSignField) : false;
                        boolean addTextAnnotation = actions == null ? false :
                            actions.containsKey(CurrentPossibleActionTypes.AddTextAnnotations) ?
                            actions.get(CurrentPossibleActionTypes.AddTextAnnotations) : false;
                            boolean addPictureAnnotation = actions == null ? false :
                                    actions.containsKey(CurrentPossibleActionTypes.AddPictureAnnotation) ?
                                    actions.get(CurrentPossibleActionTypes.AddPictureAnnotation) : false;
                        // The menu opens only if at least one action is allowed. Each item is then
                        // both enabled and shown by its own flag, so forbidden actions do not
                        // appear at all.
                        if(addAndSignField || addTextAnnotation || addPictureAnnotation) {
                            super.onCreateContextMenu(menu, v, menuInfo);
                            MenuInflater menuinflater = this.getMenuInflater();
                            menuinflater.inflate(R.menu.documentview_docarea_context, menu);
                            MenuItem docarea_signature = menu.findItem(R.id.context_opt_docarea_signature);
                            if(docarea_signature != null) {
                                docarea_signature.setEnabled(addAndSignField);
                                docarea_signature.setVisible(addAndSignField);
                            }
                            MenuItem docarea_direct_signature = menu.findItem(R.id.context_opt_docarea_direct_signature);
                            if(docarea_direct_signature != null) {
                                docarea_direct_signature.setEnabled(addAndSignField);
                                docarea_direct_signature.setVisible(addAndSignField);
                            }
                            MenuItem docarea_text_annotation = menu.findItem(R.id.context_opt_docarea_text_annotation);
                            if(docarea_text_annotation != null) {
                                docarea_text_annotation.setEnabled(addTextAnnotation);
                                docarea_text_annotation.setVisible(addTextAnnotation);
                            }
                            MenuItem docarea_picture_annotation = menu.findItem(R.id.context_opt_docarea_picture_annotation);
                            if(docarea_picture_annotation != null) {
                                docarea_picture_annotation.setEnabled(addPictureAnnotation);
                                docarea_picture_annotation.setVisible(addPictureAnnotation);
                            }
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Sign Rect context menue -> delete
        int itemId = item.getItemId();
        // After removing the rectangle, the workstep icons are shown again. The same applies to
        // the text annotation and picture deletes below.
        if (itemId == R.id.context_opt_delete) {
            AppMembers.sDocumentView.removeAktRect();
            setWorkstepIconsVisibility(true);
            return true;
            // Sign Rect context menue -> sign
        } else if (itemId == R.id.context_opt_sign) {
            SignHandler.captureSignature();
            return true;
        } else if (itemId == R.id.context_text_annotation_opt_delete) {
            AppMembers.sDocumentView.removeAktTextAnnotation(true);
            setWorkstepIconsVisibility(true);
            return true;
        } else if (itemId == R.id.context_opt_confirm_read) {
            ConfirmReadingHandler.onContextItemSelected(WorkstepDocumentHandler.mWorkstepDocument);
            return true;
        } else if (itemId == R.id.context_confirmread_opt_cancel) {
            // Cancel and skip both drop the current reading task. They differ only in the
            // auto-step action passed: cancel stops stepping, skip moves on to the next task.
            AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.AutoStepCancel);
            return true;
        } else if (itemId == R.id.context_opt_confirm_read_skip) {
            AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.AutoStepNext);
            return true;
        } else if (itemId == R.id.context_opt_add_picture_from_camera) {
            PictureAnnotationHandler.openPictureAnnotationCamera(null);
            return true;
        } else if (itemId == R.id.context_opt_add_picture_from_gallery) {
            PictureAnnotationHandler.openPictureAnnotationGallery(null, null);
            return true;
        } else if (itemId == R.id.context_opt_delete_picture) {
            AppMembers.sDocumentView.removePictureRect();
            setWorkstepIconsVisibility(true);
            return true;
        } else if(itemId == R.id.context_opt_docarea_signature) {
            if(AppMembers.sDocumentView.getCurView() != null) {
                AppMembers.sDocumentView.getCurView().
                                         createNewSignRectOnScreen(
                                                 AppMembers.sLongPressX,
                                                 AppMembers.sLongPressY);
            }
            return true;
        } else if(itemId == R.id.context_opt_docarea_direct_signature) {
            if(AppMembers.sDocumentView.getCurView() != null) {
                AppMembers.sDocumentView.getCurView().
                                         createNewSignRectOnScreen(
                                                 AppMembers.sLongPressX,
                                                 AppMembers.sLongPressY);
                // Direct signature creates the rectangle first, so capture starts on the rectangle
                // just placed.
                SignHandler.captureSignature();
            }
            return true;
        } else if(itemId == R.id.context_opt_docarea_text_annotation) {
            // The order matters. The view's touch state is reset, any current annotation is unset,
            // and any open form field editor is closed before a new annotation is created. Any
            // exception is only printed, and the item still counts as handled.
            try {
                if(AppMembers.sDocumentView.getCurView() != null) {
                    // reset touch and move states of current view
                    AppMembers.sDocumentView.getCurView().setState(TouchImageViewState.NONE);
                    // unset the current mAktTextAnno object
                    AppMembers.sDocumentView.unsetAktTextAnnotation();
                    AppMembers.sDocumentView.openTextAnnotation(AppMembers.sDocumentView.getEditTextAnnotationView().getVisibility());
                    // close a pdf form field editor that might still be open
                    AppMembers.sDocumentView.unsetAktPdfFormField();
                    AppMembers.sDocumentView.clearTextAnnotationEditText();
                    // create the TextAnnotation object and add it to the list
                    TextAnnotation newTa = AppMembers.sDocumentView.getCurView().createNewTextAnnotationOnScreen(null, AppMembers.sLongPressX, AppMembers.sLongPressY);
                    // If creation returns null, nothing is added to the list, the edit text is not
                    // positioned and no redraw is requested.
                    if (newTa != null) {
                        AppMembers.sDocumentView.mTextAnnotations.add(newTa);
                        newTa.generateAllTextRects();
                        // The edit text is placed over the new annotation's screen rectangle and
                        // uses its paint's text size, so typing appears where the annotation will
                        // be drawn.
                        Draw.updateTextAnnotationEditText(
                                AppMembers.sDocumentView.mTextinput,
                                newTa.mScreenRect,
                                newTa.mPaint.getTextSize());
                        AppMembers.sDocumentView.showTextAnnotationEditText(newTa, true);
                        AppMembers.sDocumentView.invalidate();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if(itemId == R.id.context_opt_docarea_picture_annotation) {
            if(AppMembers.sDocumentView.getCurView() != null) {
                AppMembers.sDocumentView.getCurView().
                        createNewPictureRectOnScreen(
                        AppMembers.sLongPressX,
                        AppMembers.sLongPressY);
            }
            return true;
        } else if(itemId == R.id.context_opt_cancel ||
                  itemId == R.id.context_text_annotation_opt_cancel ||
                  itemId == R.id.context_opt_docarea_cancel) {
            if(AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.unsetAktRect();
                AppMembers.sDocumentView.unsetPictureRect();
                AppMembers.sDocumentView.unsetAktTextAnnotation();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Thumbnail selection forwards its page index, document reference number and zoom mode
     * unchanged to setPageBitmap.
     */
    public void setPageBitmapFromThumbnailList(
            int pageIndex,
            int docRefNumber,
            ZoomMode zoomMode) {
        setPageBitmap(pageIndex, docRefNumber, zoomMode);
    }
}
