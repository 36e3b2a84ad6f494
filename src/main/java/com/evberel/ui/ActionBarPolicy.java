/*
 * Decides, each time the menu is prepared, which action bar and overflow items are shown and
 * enabled for the current workstep document. applyPolicyToMenu is the only public method that does
 * work: it stores the document list, sets the lock/unlock pair, and computes one spectator flag.
 * It then runs three passes in a fixed order: general policies, current possible actions, and the
 * remaining app items. The passes read the document and workstep info captured by the constructor,
 * the public lock state field, app-wide preferences and resources from AppContext, and singleton
 * handlers for viewer-only mode, permissions, attachments and in-app purchases. Nearly every item
 * gets setVisible and setEnabled with the same value, and each id missing from the menu is skipped
 * by a null check, so one policy serves menus that hold only some of these items.
 */
package com.evberel.ui;

import android.Manifest;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.DocumentLockState;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.inapp.IABManager;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkStepInformation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Built for one document. mWorkstepInfo and mWorkstepDocument are set only in the constructor,
 * while the document list and lock state can change between calls, so switching documents needs a
 * new instance.
 */
public class ActionBarPolicy
{
    /**
     * Compared with DisplayMetrics.widthPixels, so it counts raw pixels, not density-independent
     * units. Both sync items stay hidden below it: a 480-pixel-wide screen never shows them,
     * whatever the preferences say.
     */
    private static final int MIN_SCREEN_WIDTH_FOR_FULL_ICONBAR = 540;

	/**
	 * Taken from the document at construction and null when no document was given, which makes
	 * applyGeneralPolicies fall back to an all-false policy map.
	 */
	private WorkStepInformation mWorkstepInfo = null;
	private WorkstepDocument mWorkstepDocument = null;
	/**
	 * Decides the sync-all item and, together with the recent-links file, the remove-recent-list
	 * item. The reference is replaced on every applyPolicyToMenu call and may then be null, which
	 * both readers check before use.
	 */
	private ArrayList<WorkstepDocument> mWorkstepDocumentListe; // document list

	public ActionBarPolicy(WorkstepDocument currentWorkstepDocument)
	{
        // A null document leaves both fields null, so close, sync, the editing tools, finish,
        // reject and the lock pair all end up hidden.
        if (currentWorkstepDocument != null) {
            mWorkstepInfo = currentWorkstepDocument.getWorkstepInfo();
            mWorkstepDocument = currentWorkstepDocument;
        }

        // Starts empty rather than null, so the list is defined before the first applyPolicyToMenu
        // call replaces it.
        mWorkstepDocumentListe = new ArrayList<WorkstepDocument>();
	}

	/**
	 * mainWindowActive tells whether the document view is in front; most editing, sync, finish and
	 * reject items require it. Nothing in this class reacts to later changes in the list, lock
	 * state, preferences or permissions, so call it again after any of them change.
	 */
	public void applyPolicyToMenu(Menu menu, boolean mainWindowActive, ArrayList<WorkstepDocument> workstepDocumentListe)
    {
	    mWorkstepDocumentListe = workstepDocumentListe; // set document list

        // The same preference is read again inside applyCurrentDocumentLockToMenu; both reads use
        // the resource default when the user never set it.
        boolean spectatorMode = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_spectator_mode), AppContext.mResources.getBoolean(R.bool.pref_default_spectator_mode));

        // Touches only the lock and unlock items, and no later pass sets those ids, so they keep
        // the result from this call.
        applyCurrentDocumentLockToMenu(menu, mainWindowActive);

        // False only when spectator mode is on and the lock state is LOCKED. Spectator on with
        // UNLOCKED, spectator off, or a null lock state all give true. False hides close,
        // feedback, the save/send items, the editing tools, finish, reject, prefs, help, about and
        // in-app purchase.
        boolean spectatorModeRestrictionsAreFulfilled = !(mDocumentLockState != null && spectatorMode == true && mDocumentLockState == DocumentLockState.LOCKED);

        // first, apply general item visibility, then the policies
        applyGeneralPolicies(menu, spectatorModeRestrictionsAreFulfilled);
        // mainWindowActive is passed by value, so when this pass forces it false for a missing
        // policy, the caller's value is unchanged.
        applyCurrentPossibleActions(menu, mainWindowActive, spectatorModeRestrictionsAreFulfilled);
        // prefs, help, in-app purchase, license and about items
        applyVisibilityToRemainingIcons(menu, spectatorModeRestrictionsAreFulfilled);
	}

    /**
     * Applies the workstep-wide permissions to the save and send family of items, plus close,
     * feedback, sync-all, the save/send submenu and help. The spectator flag is ANDed into every
     * item it shows.
     */
    private void applyGeneralPolicies(Menu menu, boolean spectatorModeRestrictionsAreFulfilled)
    {
        HashMap<GeneralPolicyTypes, Boolean> cGeneralPolicy;

        // With no info, all six generated keys are false, so the loop hides save, send, open with,
        // send link, view in and set as template.
        if (mWorkstepInfo == null) {
            // no workstep info -> everything disallowed
            cGeneralPolicy = generateGeneralPolicy(false);
        } else {
            // When info exists, its policy info and general-policy map are used without null
            // checks, so both must be set by then.
            cGeneralPolicy = mWorkstepInfo.mPolicyInfo.mGeneralPolicies;
        }

        // check if documentViewerOnly Mode is enabled or disabled
        boolean btDisabledByDocumentViewerOnlyMode = NavigationDrawerHandler.sharedInstance().isDocumentViewerOnlyMode();

        Set<GeneralPolicyTypes> keys = cGeneralPolicy.keySet();

        MenuItem closeDocumentItem = menu.findItem(R.id.opt_close);
        if (closeDocumentItem != null) {
            // Close needs a current document; without one it is hidden even when neither
            // viewer-only mode nor the spectator restriction applies.
            if (mWorkstepDocument != null) {
                closeDocumentItem.setVisible(!btDisabledByDocumentViewerOnlyMode && spectatorModeRestrictionsAreFulfilled);
                closeDocumentItem.setEnabled(!btDisabledByDocumentViewerOnlyMode && spectatorModeRestrictionsAreFulfilled);
            } else {
                closeDocumentItem.setVisible(false);
                closeDocumentItem.setEnabled(false);
            }
        }

        MenuItem sendFeedback = menu.findItem(R.id.opt_send_feedback);
        if (sendFeedback != null) {
            sendFeedback.setVisible(spectatorModeRestrictionsAreFulfilled);
            sendFeedback.setEnabled(spectatorModeRestrictionsAreFulfilled);
        }

        // sync_all visibility
        MenuItem mSyncAllButton = menu.findItem(R.id.opt_sync_all);
        if (mSyncAllButton != null) {
            // handle workstep document list
            boolean showSyncButton = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_show_sync_button), AppContext.mResources.getBoolean(R.bool.pref_default_show_sync_button));

            // Read in pixels at every call, so a rotation that changes the width changes the
            // result on the next menu preparation.
            int width = AppContext.mResources.getDisplayMetrics().widthPixels;

            // if at least one document in recent workstep document links list is unsynced the sync icon is visible
            boolean tempUnSynced = false;
            // Stops at the first unsynced document. A null or empty list leaves the flag false and
            // hides sync-all.
            if (mWorkstepDocumentListe != null) {
                for (WorkstepDocument bTempDoc : mWorkstepDocumentListe) {
                    if (bTempDoc.isUnSynced()) {
                        tempUnSynced = true;
                        break;
                    }
                }
            }

            // check if user can see and use syncButton
            if (showSyncButton && tempUnSynced && width >= MIN_SCREEN_WIDTH_FOR_FULL_ICONBAR && AppContext.isClientApp()) {
                // Reached only when all four conditions hold: user preference on, an unsynced
                // document, width at least 540 pixels, and the client app. Only then does the
                // spectator flag decide. A standalone app or a fully synced list hides the item
                // either way.
                mSyncAllButton.setVisible(spectatorModeRestrictionsAreFulfilled);
                mSyncAllButton.setEnabled(spectatorModeRestrictionsAreFulfilled);
            } else {
                mSyncAllButton.setVisible(false);
                mSyncAllButton.setEnabled(false);
            }
        }

        // Only two keys have items attached; every other key falls to the default case and changes
        // nothing. For the attached items, visibility is the key's map value ANDed with the
        // spectator flag.
        for (GeneralPolicyTypes key : keys) {
            MenuItem sendLinkButton = null;
            MenuItem openWithButton = null;
            MenuItem viewInButton = null;
            MenuItem mButton = null;

            // only if keyFound lookup for connected button
            switch (key) {
                case AllowSaveDocument: {
                    mButton = menu.findItem(R.id.opt_save);
                    // openWithButton holds set as template for the save key and open with for the
                    // e-mail key. The id check further down tells the two apart.
                    openWithButton = menu.findItem(R.id.opt_set_as_template);
                    break;
                }
                case AllowEmailDocument: {
                    mButton = menu.findItem(R.id.opt_send);
                    openWithButton = menu.findItem(R.id.opt_open_with);
                    sendLinkButton = menu.findItem(R.id.opt_send_documentlink);
                    viewInButton = menu.findItem(R.id.opt_view_in);
                    break;
                }
                default: {
                    // no buttons connected to this policy
                }
            }

            if (mButton != null) {
                // The map value is unboxed here, so each key present in the map must hold a
                // non-null Boolean.
                boolean policyVisibility = cGeneralPolicy.get(key) && spectatorModeRestrictionsAreFulfilled;
                mButton.setVisible(policyVisibility);
                mButton.setEnabled(policyVisibility);
            }

            if (openWithButton != null) {
                boolean policyVisibility = (cGeneralPolicy.get(key) && spectatorModeRestrictionsAreFulfilled);

                // hide set as template for standalone app -> use clientapp for this function because templates should be only used for productive systems
                if (openWithButton.getItemId() == R.id.opt_set_as_template && AppContext.isStandaloneApp()) {
                    // Set as template is hidden in the standalone app whatever the save policy
                    // says. Open with, reached under the e-mail key, fails the id check and
                    // follows the policy.
                    openWithButton.setVisible(false);
                    openWithButton.setEnabled(false);
                } else {
                    openWithButton.setVisible(policyVisibility);
                    openWithButton.setEnabled(policyVisibility);
                }
            }

            if (sendLinkButton != null) {
                boolean policyVisibility = (cGeneralPolicy.get(key) && spectatorModeRestrictionsAreFulfilled);

                // hide send documentlink for standalone app -> use clientapp for this function because a documentlink isn't possible without a server
                if (sendLinkButton.getItemId() == R.id.opt_send_documentlink && AppContext.isStandaloneApp()) {
                    // The send-document-link item is likewise forced hidden in the standalone app,
                    // regardless of AllowEmailDocument.
                    sendLinkButton.setVisible(false);
                    sendLinkButton.setEnabled(false);
                } else {
                    sendLinkButton.setVisible(policyVisibility);
                    sendLinkButton.setEnabled(policyVisibility);
                }
            }

            if (viewInButton != null) {
                boolean policyVisibility = (cGeneralPolicy.get(key) && spectatorModeRestrictionsAreFulfilled);

                viewInButton.setVisible(policyVisibility);
                viewInButton.setEnabled(policyVisibility);
            }
        }

        // Runs after the loop, so it can override the save policy. A false resource flag hides
        // save outright. A true flag changes only the enabled state and leaves visibility as the
        // loop set it.
        MenuItem saveButton = menu.findItem(R.id.opt_save);
        if (saveButton != null) {
            if (!AppContext.mResources.getBoolean(R.bool.pref_default_activate_write_external_storage_permission)) {
                saveButton.setVisible(false);
                saveButton.setEnabled(false);
            } else {
                // get permission state
                PermissionState permissionStateWriteExternalStorage = PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Save stays enabled unless both storage permissions are DENIED_ALWAYS. For
                // example, write DENIED_ALWAYS with read in any other state still enables it.
                PermissionState permissionStateReadExternalStorage = PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.READ_EXTERNAL_STORAGE);

                // disable save only if both write and read access are always denied
                saveButton.setEnabled(!((permissionStateWriteExternalStorage == PermissionState.DENIED_ALWAYS) && (permissionStateReadExternalStorage == PermissionState.DENIED_ALWAYS)));
            }
        }

        // hide send, open with, view in and set as template items of the save/send submenu if saving is not allowed
        MenuItem saveSendicon = menu.findItem(R.id.opt_submenu_save_send);
        if (saveSendicon != null) {
            SubMenu saveSendSubmenu = saveSendicon.getSubMenu();
            // hasVisibleItems is read from whatever the submenu items show at this point, i.e.
            // after the loop and the save check above.
            if (saveSendSubmenu != null) {
                // hide save, send, open and view submenu icon if submenu is empty
                saveSendicon.setVisible(saveSendSubmenu.hasVisibleItems());

                // check save document policy
                boolean policyVisibility = true;
                // Reads the save policy from the handler's static document rather than
                // mWorkstepDocument. Every link in the chain is null-checked, and only an explicit
                // false turns policyVisibility off; missing info or a missing key keeps it true.
                if (WorkstepDocumentHandler.mWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo != null && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies != null && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowSaveDocument) != null && WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowSaveDocument).booleanValue() == false) {
                    policyVisibility = false;
                }

                // set_as_template
                MenuItem setAsTemplate = saveSendSubmenu.findItem(R.id.opt_set_as_template);
                boolean useTemplate = AppContext.mResources.getBoolean(R.bool.pref_default_enable_template_usage);
                if (setAsTemplate != null) {
                    // Set as template requires the template resource flag, the save policy and the
                    // client app. This overrides whatever the loop set earlier for the same item.
                    setAsTemplate.setEnabled(useTemplate && policyVisibility && AppContext.isClientApp());
                    setAsTemplate.setVisible(useTemplate && policyVisibility && AppContext.isClientApp());
                }

                // send
                // visibility
                // 1. check general policy
                MenuItem send = saveSendSubmenu.findItem(R.id.opt_send);
                if (send != null) {
                    // Send, open with and view in are only ever hidden in this block, never shown.
                    // When saving is allowed they keep what the e-mail policy loop gave them.
                    if (policyVisibility == false) {
                        send.setEnabled(false);
                        send.setVisible(false);
                    }
                }

                // open with
                // 2. check general policy
                MenuItem openWith = saveSendSubmenu.findItem(R.id.opt_open_with);
                if (openWith != null) {
                    if (policyVisibility == false) {
                        openWith.setEnabled(false);
                        openWith.setVisible(false);
                    }
                }

                // view in
                // 3. check general policy
                MenuItem viewIn = saveSendSubmenu.findItem(R.id.opt_view_in);
                if (viewIn != null) {
                    if (policyVisibility == false) {
                        viewIn.setEnabled(false);
                        viewIn.setVisible(false);
                    }
                }
            }
        }

        // hide help for standalone app
        MenuItem helpButton = menu.findItem(R.id.opt_open_help);
        if (helpButton != null) {
            // Help is only hidden here; outside the standalone app its state is left as it was.
            if (AppContext.isStandaloneApp()) {
                helpButton.setVisible(false);
                helpButton.setEnabled(false);
            }
        }
    }

    /**
     * Builds a map of six keys, all set to mode. AllowRotatingPages is not among them. The only
     * call in this class passes false.
     */
    private HashMap<GeneralPolicyTypes, Boolean> generateGeneralPolicy(boolean mode)
    {
        HashMap<GeneralPolicyTypes, Boolean> generalPolicy = new HashMap<GeneralPolicyTypes, Boolean>();

        generalPolicy.put(GeneralPolicyTypes.AllowSaveDocument, mode);
        generalPolicy.put(GeneralPolicyTypes.AllowEmailDocument, mode);
        generalPolicy.put(GeneralPolicyTypes.AllowPrintDocument, mode);
        generalPolicy.put(GeneralPolicyTypes.AllowRejectWorkstep, mode);
        generalPolicy.put(GeneralPolicyTypes.AllowUndoLastAction, mode);
        generalPolicy.put(GeneralPolicyTypes.AllowFinishWorkstep, mode);

        return generalPolicy;
    }

    /**
     * Applies per-step actions: tasks versus attachments, sync, undo, the editing tools and their
     * submenu titles, rotate, attach, finish, reject and remove-recent-list.
     */
    private void applyCurrentPossibleActions(Menu menu, boolean mainWindowActive, boolean spectatorModeRestrictionsAreFulfilled)
    {
        boolean useEditDocumentSubmenuTitles = AppContext.mResources.getBoolean(R.bool.pref_default_edit_document_submenu_use_titles);

        // Both flags are set together, and only when the document, its info, the policy info and
        // both policy maps are non-null. Later code dereferences the maps only behind a
        // policyExists test.
        boolean policyExists = false, policyIsValid = false;

        // in document viewer only mode the tasks and attachments items are disabled
        boolean btDisabledByDocumentViewerOnlyMode = NavigationDrawerHandler.sharedInstance().isDocumentViewerOnlyMode();

        // ensure that there is a workstepInfo object, if so:
        // check if there are generalPolicies and possibleActions to apply, to avoid nullpointer-exceptions
        if (mWorkstepDocument != null) {
            if (mWorkstepDocument.mWorkstepInfo != null) {
                if (mWorkstepDocument.mWorkstepInfo.mPolicyInfo != null) {
                    if (mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies != null && mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions != null) {
                        policyExists = true;
                        policyIsValid = true;
                    }
                }
            }
        }

        // without a complete policy nothing depending on the main window is shown
        if (!policyExists) {
            // Forces every item gated on mainWindowActive to hidden when no full policy exists.
            mainWindowActive = false;
        }

        MenuItem tasksItem = menu.findItem(R.id.opt_tasks);
        MenuItem attachmentsItem = menu.findItem(R.id.opt_attachments);

        // check tasks fragment and attachment fragment context sequence
        if (mWorkstepDocument != null && mWorkstepDocument.isNavigationDrawerTaskTabFragmentAvailable()) {
            // show only correct context (one of the both)
            if (tasksItem != null) {
                // With a task tab, at most one of tasks and attachments is visible. Attachments is
                // considered only when tasks ended up hidden, and then only if attachments exist.
                tasksItem.setVisible(mainWindowActive && !btDisabledByDocumentViewerOnlyMode && spectatorModeRestrictionsAreFulfilled);
                tasksItem.setEnabled(mainWindowActive && !btDisabledByDocumentViewerOnlyMode && spectatorModeRestrictionsAreFulfilled);

                if (attachmentsItem != null) {
                    if (tasksItem.isVisible()) {
                        attachmentsItem.setVisible(false);
                        attachmentsItem.setEnabled(false);
                    } else {
                        // Attachments also stays hidden when hasAttachments is false, even if the
                        // main window is active and no restriction applies.
                        if (AttachAndAppendHandler.hasAttachments()) {
                            attachmentsItem.setVisible(mainWindowActive && !btDisabledByDocumentViewerOnlyMode && spectatorModeRestrictionsAreFulfilled);
                            attachmentsItem.setEnabled(mainWindowActive && !btDisabledByDocumentViewerOnlyMode && spectatorModeRestrictionsAreFulfilled);
                        } else {
                            attachmentsItem.setVisible(false);
                            attachmentsItem.setEnabled(false);
                        }
                    }
                }
            } else {
                if (attachmentsItem != null) {
                    if (AttachAndAppendHandler.hasAttachments()) {
                        attachmentsItem.setVisible(mainWindowActive && !btDisabledByDocumentViewerOnlyMode && spectatorModeRestrictionsAreFulfilled);
                        attachmentsItem.setEnabled(mainWindowActive && !btDisabledByDocumentViewerOnlyMode && spectatorModeRestrictionsAreFulfilled);
                    } else {
                        attachmentsItem.setVisible(false);
                        attachmentsItem.setEnabled(false);
                    }
                }
            }
        } else {
            if (tasksItem != null) {
                // disable tasks if they are not part of current navigationdrawer tab
                tasksItem.setVisible(false);
                // Without a task tab, tasks is always hidden and attachments depends only on the
                // attachments check.
                tasksItem.setEnabled(false);

                if (attachmentsItem != null) {
                    if (AttachAndAppendHandler.hasAttachments()) {
                        attachmentsItem.setVisible(mainWindowActive && !btDisabledByDocumentViewerOnlyMode && spectatorModeRestrictionsAreFulfilled);
                        attachmentsItem.setEnabled(mainWindowActive && !btDisabledByDocumentViewerOnlyMode && spectatorModeRestrictionsAreFulfilled);
                    } else {
                        attachmentsItem.setVisible(false);
                        attachmentsItem.setEnabled(false);
                    }
                }
            } else {
                if (attachmentsItem != null) {
                    if (AttachAndAppendHandler.hasAttachments()) {
                        attachmentsItem.setVisible(mainWindowActive && !btDisabledByDocumentViewerOnlyMode && spectatorModeRestrictionsAreFulfilled);
                        attachmentsItem.setEnabled(mainWindowActive && !btDisabledByDocumentViewerOnlyMode && spectatorModeRestrictionsAreFulfilled);
                    } else {
                        attachmentsItem.setVisible(false);
                        attachmentsItem.setEnabled(false);
                    }
                }
            }
        }
        // end of tasks & attachments

        // sync visibility
        MenuItem syncButton = menu.findItem(R.id.opt_sync);
        if (syncButton != null) {
            boolean showSyncButton = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_show_sync_button), AppContext.mResources.getBoolean(R.bool.pref_default_show_sync_button));

            int width = AppContext.mResources.getDisplayMetrics().widthPixels;

            // policyExists is tested before isSyncable, so short-circuiting guarantees
            // mWorkstepDocument is non-null when isSyncable runs.
            if (showSyncButton && policyExists && mWorkstepDocument.isSyncable() && width >= MIN_SCREEN_WIDTH_FOR_FULL_ICONBAR && AppContext.isClientApp()) {
                syncButton.setVisible(mainWindowActive && spectatorModeRestrictionsAreFulfilled);
                syncButton.setEnabled(mainWindowActive && spectatorModeRestrictionsAreFulfilled);
            } else {
                syncButton.setVisible(false);
                syncButton.setEnabled(false);
            }
        }

        // undo visibility
        MenuItem undoButton = menu.findItem(R.id.opt_undo);
        // Evaluated even when the undo item is absent. With no full policy it is false and the
        // maps are not touched.
        boolean policyVisibility = policyExists ? mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.UndoLastAction).booleanValue() : false;
        if (undoButton != null) {
            // Three cases. A policy with undo false hides the item. A policy with undo true shows
            // it subject only to the spectator flag, not to mainWindowActive. No policy reaches
            // the last branch with mainWindowActive already forced false, so it hides too.
            if (policyExists && policyVisibility == false)  {
                undoButton.setVisible(false);
                undoButton.setEnabled(false);
            } else if (policyExists) {
                undoButton.setVisible(spectatorModeRestrictionsAreFulfilled);
                undoButton.setEnabled(spectatorModeRestrictionsAreFulfilled);
            } else {
                undoButton.setVisible(mainWindowActive && spectatorModeRestrictionsAreFulfilled);
                undoButton.setEnabled(mainWindowActive && spectatorModeRestrictionsAreFulfilled);
            }
        }

        // annotation visibility
        boolean annVisible = false;
        MenuItem annActionItem = menu.findItem(R.id.opt_annotation);
        if (annActionItem != null) {
            policyVisibility = policyExists && mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddTextAnnotations).booleanValue();

            if (policyVisibility) {
                // A tool allowed by policy is still hidden while another window is in front or the
                // spectator restriction applies.
                annVisible = mainWindowActive && spectatorModeRestrictionsAreFulfilled;
                annActionItem.setVisible(annVisible);
                annActionItem.setEnabled(annVisible);
            } else {
                annActionItem.setVisible(false);
                annActionItem.setEnabled(false);
            }
        }

        // sign visibility
        boolean signVisible = false;
        MenuItem signActionItem = menu.findItem(R.id.opt_sign);
        if (signActionItem != null) {
            policyVisibility = policyExists && mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddAndSignField).booleanValue();

            if (policyVisibility) {
                signVisible = mainWindowActive && spectatorModeRestrictionsAreFulfilled;
                signActionItem.setVisible(signVisible);
                signActionItem.setEnabled(signVisible);
            } else {
                signActionItem.setVisible(false);
                signActionItem.setEnabled(false);
            }
        }

        // scribble visibility
        boolean scribbleVisible = false;
        MenuItem scribbleActionItem = menu.findItem(R.id.opt_freehand_annotation);
        if (scribbleActionItem != null) {
            policyVisibility = policyExists && mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddFreeHandAnnotation).booleanValue();

            if (policyVisibility) {
                scribbleVisible = mainWindowActive && spectatorModeRestrictionsAreFulfilled;
                scribbleActionItem.setVisible(scribbleVisible);
                scribbleActionItem.setEnabled(scribbleVisible);
            } else {
                scribbleActionItem.setVisible(false);
                scribbleActionItem.setEnabled(false);
            }
        }

        // the marker follows the scribble item
        MenuItem markerActionItem = menu.findItem(R.id.opt_freehand_annotation_mark);
        if (markerActionItem != null) {
            // The marker copies the freehand item's final visibility. If the freehand item is
            // absent, scribbleVisible stays false and the marker is hidden as well.
            markerActionItem.setVisible(scribbleVisible);
            markerActionItem.setEnabled(scribbleVisible);
        }

        // cliparts visibility
        boolean pictureVisible = false;
        MenuItem pictureActionItem = menu.findItem(R.id.opt_add_picture_annotation);
        if (pictureActionItem != null) {
            // Unlike the other tools, a missing AddPictureAnnotation key counts as not allowed
            // instead of being unboxed.
            if (policyExists && mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddPictureAnnotation) != null && mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddPictureAnnotation).booleanValue() == true) {
                pictureVisible = mainWindowActive && spectatorModeRestrictionsAreFulfilled;
                pictureActionItem.setVisible(pictureVisible);
                pictureActionItem.setEnabled(pictureVisible);
            } else {
                pictureActionItem.setVisible(false);
                pictureActionItem.setEnabled(false);
            }
        }

        // rotate visibility: current possible action first, general policy as fallback
        MenuItem rotateActionItem = menu.findItem(R.id.opt_rotate);
        if (rotateActionItem != null) {
            if (policyExists) {
                // The current-action key wins when present. If it is absent, a finished or
                // rejected document hides rotate; otherwise AllowRotatingPages decides. Example:
                // key absent, document open, general flag true gives visibility equal to
                // mainWindowActive AND the spectator flag.
                if (mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.RotatePages) != null) {
                    if (mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.RotatePages).booleanValue() == false) {
                        rotateActionItem.setVisible(false);
                        rotateActionItem.setEnabled(false);

                    } else {
                        rotateActionItem.setVisible(mainWindowActive && spectatorModeRestrictionsAreFulfilled);
                        rotateActionItem.setEnabled(mainWindowActive && spectatorModeRestrictionsAreFulfilled);

                    }
                } else {
                    if (mWorkstepDocument.isFinishedOrRejected()) {
                        rotateActionItem.setVisible(false);
                        rotateActionItem.setEnabled(false);
                    } else {
                        if (mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowRotatingPages) != null && mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowRotatingPages).booleanValue() == true) {
                            // mWorkstepDocument.isFinishedOrRejected() checked above, so no need to check again (->if)
                            rotateActionItem.setVisible(mainWindowActive && spectatorModeRestrictionsAreFulfilled);
                            rotateActionItem.setEnabled(mainWindowActive && spectatorModeRestrictionsAreFulfilled);
                        } else {
                            rotateActionItem.setVisible(false);
                            rotateActionItem.setEnabled(false);
                        }
                    }
                }
            } else {
                rotateActionItem.setVisible(false);
                rotateActionItem.setEnabled(false);
            }
        }

        // attachment visibility menu; policy key for attach file=AddAttachment; for add inline attach=AppendDocument
        boolean attachmentVisible = false;
        MenuItem attachmentActionItem = menu.findItem(R.id.opt_attachment);
        if (attachmentActionItem != null) {
            // Either of two actions enables the single attach item. For example, AddAttachment
            // false with AppendDocument true still shows it.
            if (policyExists && (mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddAttachment).booleanValue() || mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AppendDocument).booleanValue())) {
                attachmentVisible = mainWindowActive && spectatorModeRestrictionsAreFulfilled;
                attachmentActionItem.setVisible(attachmentVisible);
                attachmentActionItem.setEnabled(attachmentVisible);
            } else {
                attachmentActionItem.setVisible(false);
                attachmentActionItem.setEnabled(false);
            }
        }

        // set visibility for submenu switch, when we have sub menu items with true visibility
        // edit document submenu, restructured for each page and this document
        MenuItem pageSubMenuOption = menu.findItem(R.id.opt_edit_document_category_page);
        if (pageSubMenuOption != null) {
            // The page category title needs the titles resource and at least one visible item
            // among sign, text annotation, freehand and picture.
            pageSubMenuOption.setVisible(useEditDocumentSubmenuTitles && (signVisible || annVisible || scribbleVisible || pictureVisible));
        }

        MenuItem documentSubMenuOption = menu.findItem(R.id.opt_edit_document_category_document);
        if (documentSubMenuOption != null) {
            // The document category title depends only on the attach item among the items set
            // here.
            documentSubMenuOption.setVisible(useEditDocumentSubmenuTitles && (attachmentVisible));
        }

        MenuItem documentEditingIcon = menu.findItem(R.id.opt_document_editing);
        if (documentEditingIcon != null) {
            SubMenu documentEditingSubmenu = documentEditingIcon.getSubMenu();
            if (documentEditingSubmenu != null) {
                // Placed after every editing item is set, so hasVisibleItems sees final states. A
                // submenu with nothing visible hides its toolbar icon.
                documentEditingIcon.setVisible(documentEditingSubmenu.hasVisibleItems());
            }
        }

        // finish visibility menu
        MenuItem finishButton = menu.findItem(R.id.opt_finish);
        if (finishButton != null) {
            boolean showFinishRejectButtons = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_actionbar_finish_reject_buttons), AppContext.mResources.getBoolean(R.bool.pref_default_actionbar_finish_reject_buttons));

            boolean btTempFinish = AppContext.mResources.getBoolean(R.bool.pref_default_actionbar_finish);

            // Finish requires four things to be true: the user preference, the resource flag, the
            // general AllowFinishWorkstep, and the current FinishDocument. Beyond that, the main
            // window must be active and the spectator flag true.
            if (showFinishRejectButtons && btTempFinish && policyExists && policyIsValid && mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowFinishWorkstep).booleanValue() == true && mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.FinishDocument).booleanValue() == true) {
                finishButton.setVisible(mainWindowActive && spectatorModeRestrictionsAreFulfilled);
                finishButton.setEnabled(mainWindowActive && spectatorModeRestrictionsAreFulfilled);
            } else {
                finishButton.setVisible(false);
                finishButton.setEnabled(false);
            }
        }

        // reject visibility menu
        MenuItem rejectButton = menu.findItem(R.id.opt_reject);
        if (rejectButton != null) {
            boolean showFinishRejectButtons = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_actionbar_finish_reject_buttons), AppContext.mResources.getBoolean(R.bool.pref_default_actionbar_finish_reject_buttons));

            boolean btTempReject = AppContext.mResources.getBoolean(R.bool.pref_default_actionbar_reject);
            // Reject uses the same pattern with AllowRejectWorkstep and RejectWorkstep, sharing
            // the finish/reject preference but using its own resource flag.
            if (showFinishRejectButtons && btTempReject && policyExists && policyIsValid && mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowRejectWorkstep).booleanValue() == true && mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.RejectWorkstep).booleanValue() == true) {
                rejectButton.setVisible(mainWindowActive && spectatorModeRestrictionsAreFulfilled);
                rejectButton.setEnabled(mainWindowActive && spectatorModeRestrictionsAreFulfilled);
            } else {
                rejectButton.setVisible(false);
                rejectButton.setEnabled(false);
            }
        }

        // Checks for the recent-links file in the app's internal files directory; the file only
        // has to exist, its content is not read here.
        boolean existRecentWorkstepDocumentsContainer = (new File(AppContext.mContext.getFilesDir(), "recentWorkstepDocLinks")).exists();

        // boolean: has our created list at least one document?
        boolean isWorkstepDocumentListEmpty = true;
        if (mWorkstepDocumentListe != null && !mWorkstepDocumentListe.isEmpty()) {
            isWorkstepDocumentListEmpty = false;
        }

        // remove item
        MenuItem removeRecentWorkstepList = menu.findItem(R.id.opt_remove_recentlist);
        if (removeRecentWorkstepList != null) {
            // Hidden only when both the list is empty and the file is missing. An empty list with
            // an existing file still shows the item, subject to viewer-only mode and the spectator
            // flag.
            if (isWorkstepDocumentListEmpty && !existRecentWorkstepDocumentsContainer) {
                removeRecentWorkstepList.setEnabled(false);
                removeRecentWorkstepList.setVisible(false);
            } else {
                removeRecentWorkstepList.setEnabled(!btDisabledByDocumentViewerOnlyMode && spectatorModeRestrictionsAreFulfilled);
                removeRecentWorkstepList.setVisible(!btDisabledByDocumentViewerOnlyMode && spectatorModeRestrictionsAreFulfilled);
            }
        }
    }

    /**
     * Read by applyPolicyToMenu and applyCurrentDocumentLockToMenu but not assigned in this class,
     * so it must be set before the menu is built. Null counts as neither locked nor unlocked.
     */
    public DocumentLockState mDocumentLockState;
    /**
     * Shows at most one of the lock pair, and only when the main window is active, spectator mode
     * is on, a document exists and the state is set. UNLOCKED shows lock, LOCKED shows unlock, and
     * every other case hides both.
     */
    private void applyCurrentDocumentLockToMenu(Menu menu, boolean mainWindowActive)
    {
        boolean spectatorMode = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_spectator_mode), AppContext.mResources.getBoolean(R.bool.pref_default_spectator_mode));

        boolean unlocked = false, locked = false;
        MenuItem unlockItem = menu.findItem(R.id.opt_unlock_document);
        MenuItem lockItem = menu.findItem(R.id.opt_lock_document);

        if (mainWindowActive && spectatorMode && mDocumentLockState != null && mWorkstepDocument != null) {
            if (mDocumentLockState == DocumentLockState.UNLOCKED) {
                    unlocked = true;
            } else if (mDocumentLockState == DocumentLockState.LOCKED) {
                    locked = true;
            }
        }

        if (lockItem != null) {
            lockItem.setEnabled(unlocked);
            lockItem.setVisible(unlocked);
        }

        if (unlockItem != null) {
            unlockItem.setEnabled(locked);
            unlockItem.setVisible(locked);
        }
    }

    /**
     * The parameter receives the spectator restriction flag, which is true unless spectator mode
     * is on and the document is locked.
     */
    private void applyVisibilityToRemainingIcons(Menu menu, boolean spectatorModeIsActive)
    {
        // hide prefs
        MenuItem prefs = menu.findItem(R.id.opt_prefs);
        if (prefs != null) {
            prefs.setVisible(spectatorModeIsActive);
            prefs.setEnabled(spectatorModeIsActive);
        }

        MenuItem help = menu.findItem(R.id.opt_submenu_help);
        if (help != null) {
            help.setVisible(spectatorModeIsActive);
            help.setEnabled(spectatorModeIsActive);
        }

        // hide inapp if in-app purchases are disabled or no inventory is available
        MenuItem inapp = menu.findItem(R.id.opt_inapp_purchase);
        if (inapp != null) {
            boolean btTempVisible = spectatorModeIsActive;
            // In-app purchase additionally needs purchases enabled and an inventory loaded; either
            // missing hides it even when no spectator restriction applies.
            if (IABManager.sharedInstance().enableInAppPurchases() == false || IABManager.sharedInstance().isInventoryAvailable() == false) {
                btTempVisible = false;
            }

            inapp.setVisible(btTempVisible);
            inapp.setEnabled(btTempVisible);
        }

        // the license item is always hidden
        MenuItem license = menu.findItem(R.id.opt_license);
        if (license != null) {
            AppContext.isStandaloneApp();
            // License is hidden in every case, whatever the app type or spectator flag.
            license.setVisible(false);
            license.setEnabled(false);
        }

        MenuItem about = menu.findItem(R.id.opt_about);
        if (about != null) {
            about.setVisible(spectatorModeIsActive);
            about.setEnabled(spectatorModeIsActive);
        }

        // Only the client app touches the sync-state button. Under the spectator restriction it
        // gets GONE, which removes it from layout rather than just hiding it.
        if (AppContext.isClientApp()) {
            if (!spectatorModeIsActive) {
                SyncStateManager.sharedInstance().setSyncStateButtonVisibility(View.GONE);
            } else {
                SyncStateManager.sharedInstance().setSyncStateButtonVisibility(View.VISIBLE);
            }
        }
    }
}
