/*
 * Shows the navigation drawer's task tab: a list of tasks for the current workstep, a top bar, and
 * a panel of finish and reject buttons. update() rebuilds the items from the workstep's policy
 * tasks, and in the standalone app it can also add ad-hoc picture and signature fields as tasks.
 * It then notifies the list, recomputes the buttons from the policies and the document lock, and
 * refreshes the top bar. A tapped item is forwarded to AppContext.mCurrentDocumentImage. The
 * finish and reject buttons call SdkManager, and both act only when NavigationDrawer reports a
 * current workstep.
 */
package com.evberel.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.TaskType;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerTopBarButtonSetupListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.NavigationDrawerTopBar;
import com.evberel.ui.adapters.NavigationDrawerTaskAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;

public class TaskTabFragment extends NavigationDrawerTabFragment implements View.OnClickListener {
    /**
     * Holds both buttons. It is set to GONE when there is no workstep, the document is locked,
     * both buttons are hidden by policy, or reading the policies fails.
     */
    private LinearLayout mFinishRejectButtonPanel;
    private Button mFinishButton;
    private Button mRejectButton;

    private NavigationDrawerTopBar mNavTopBar;

    public static TaskTabFragment newInstance() {
        TaskTabFragment fragment = new TaskTabFragment();
        // The mode is stored both in the field and in the arguments Bundle, which Android restores
        // when it recreates the fragment.
        fragment.mCurMode = NavigationDrawerTabFragment.M_MODE_TASKS;
        fragment.initializeArrayList();
        Bundle args = new Bundle();
        args.putByte("MODE", fragment.mCurMode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.task_tab_fragment_custom_layout, container, false);

        mFinishRejectButtonPanel = (LinearLayout) rootView.findViewById(R.id.task_fragment_finish_reject_button_panel);
        mFinishButton = (Button) rootView.findViewById(R.id.task_fragment_finish_button);
        mRejectButton = (Button) rootView.findViewById(R.id.task_fragment_reject_button);

        // Both buttons share this fragment as their listener; onClick tells them apart by view id.
        mFinishButton.setOnClickListener(this);
        mRejectButton.setOnClickListener(this);

        // The top bar is looked up under this id in the task layout. If it is absent the bar is
        // skipped here and in update().
        mNavTopBar = (NavigationDrawerTopBar) rootView.findViewById(R.id.file_tab_fragment_topbar);

        if (mNavTopBar != null) {
            // May be null when the SDK supplies no listener for TaskList. When set, it overrides
            // every default below.
            final NavigationDrawerTopBarSetupListener navigationDrawerTopBarSetupListener = SdkManager.sharedInstance().getNavigationDrawerTopBarSetupListenerForMode(NavigationDrawerModes.TaskList);

            mNavTopBar.setSetupListener(new NavigationDrawerTopBarSetupListener() {
                @Override
                public boolean shouldTitleBarBeUsed() {
                    return (navigationDrawerTopBarSetupListener != null) ? navigationDrawerTopBarSetupListener.shouldTitleBarBeUsed() : AppContext.mResources.getBoolean(R.bool.pref_default_task_fragment_show_nav_title);
                }

                @Override
                public boolean shouldTitleBarDividerBeUsed() {
                    return navigationDrawerTopBarSetupListener == null || navigationDrawerTopBarSetupListener.shouldTitleBarDividerBeUsed();
                }

                @Override
                public String getTitleText() {
                    // When an SDK listener exists, its title is used as-is and none of the
                    // workstep-based titles apply.
                    if (navigationDrawerTopBarSetupListener != null) {
                        return navigationDrawerTopBarSetupListener.getTitleText();
                    } else {
                        WorkstepDocument workstep = WorkstepDocumentHandler.mWorkstepDocument;
                        if (workstep != null) {
                            // The base title is dialog_tasklist_title when the workstep has
                            // required tasks, and opt_tasks otherwise.
                            boolean hasRequiredTasks = workstep.hasRequiredTasksAvailable();

                            // Finished is checked before rejected. For example, a finished
                            // workstep with only optional tasks gives the opt_tasks text, a line
                            // break, then the "already finished" hint.
                            if (WorkstepDocumentHandler.mWorkstepDocument.isFinished()) {
                                return (hasRequiredTasks)
                                        ? AppContext.mResources.getString(R.string.dialog_tasklist_title) + "\n" + AppContext.mResources.getString(R.string.hint_workstep_already_finished)
                                        : AppContext.mResources.getString(R.string.opt_tasks) + "\n" + AppContext.mResources.getString(R.string.hint_workstep_already_finished);
                            } else if (WorkstepDocumentHandler.mWorkstepDocument.isRejected()) {
                                return (hasRequiredTasks)
                                        ? AppContext.mResources.getString(R.string.dialog_tasklist_title) + "\n" + AppContext.mResources.getString(R.string.hint_workstep_already_rejected)
                                        : AppContext.mResources.getString(R.string.opt_tasks) + "\n" + AppContext.mResources.getString(R.string.hint_workstep_already_rejected);
                            } else if (hasRequiredTasks) {
                                return AppContext.mResources.getString(R.string.dialog_tasklist_title);
                            }
                        }

                        return AppContext.mResources.getString(R.string.opt_tasks);
                    }
                }

                @Override
                public NavigationDrawerTopBarButtonSetupListener getStartTitleButtonSetupListener() {
                    NavigationDrawerTopBarButtonSetupListener buttonSetupListener = (navigationDrawerTopBarSetupListener != null) ? navigationDrawerTopBarSetupListener.getStartTitleButtonSetupListener() : null;

                    // Used both when there is no SDK listener and when the SDK listener returns
                    // null. The default start button is hidden, has no image (-1) and does nothing
                    // on click.
                    if (buttonSetupListener == null) {
                        buttonSetupListener = new NavigationDrawerTopBarButtonSetupListener() {
                            @Override
                            public boolean shouldTitleButtonBeUsed() {
                                return false;
                            }

                            @Override
                            public int getTitleButtonImageResource() {
                                return -1;
                            }

                            @Override
                            public void executeTitleButtonClick() {
                            }
                        };
                    }

                    return buttonSetupListener;
                }

                @Override
                public NavigationDrawerTopBarButtonSetupListener getEndTitleButtonSetupListener() {
                    NavigationDrawerTopBarButtonSetupListener buttonSetupListener = (navigationDrawerTopBarSetupListener != null) ? navigationDrawerTopBarSetupListener.getEndTitleButtonSetupListener() : null;

                    if (buttonSetupListener == null) {
                        buttonSetupListener = new NavigationDrawerTopBarButtonSetupListener() {
                            @Override
                            public boolean shouldTitleButtonBeUsed() {
                                // Both the auto-stepping resource flag and available tasks are
                                // needed to show the play button. A detached fragment, where
                                // getActivity() is null, counts as auto-stepping disabled.
                                boolean isAutoSteppingEnabled = false;
                                if (getActivity() != null) {
                                    isAutoSteppingEnabled = getActivity().getResources().getBoolean(R.bool.pref_default_enable_autostepping);
                                }

                                boolean hasTasksAvailable = false;
                                WorkstepDocument workstep = WorkstepDocumentHandler.mWorkstepDocument;
                                if (workstep != null) {
                                    hasTasksAvailable = workstep.hasTasksAvailable();
                                }

                                return isAutoSteppingEnabled && hasTasksAvailable;
                            }

                            @Override
                            public int getTitleButtonImageResource() {
                                return R.drawable.ic_action_play_over_video;
                            }

                            @Override
                            public void executeTitleButtonClick() {
                                SIGNificantLog.d("Navigation Drawer -> Play-Button clicked.");

                                // Clicking the play button hands control to AutoSteppingHandler.
                                AutoSteppingHandler.startAutoStepping();
                            }
                        };
                    }

                    return buttonSetupListener;
                }
            });
        }

        return rootView;
    }

    /**
     * Items are added in a fixed order: policy tasks except ReadAgreement, then ad-hoc picture
     * fields, then ad-hoc signature fields. For example, three policy tasks including one
     * ReadAgreement, one ad-hoc picture and two ad-hoc signatures, with both preferences on, give
     * 2 + 1 + 2 = 5 items. With no current workstep the list is left as initializeArrayList
     * produced it.
     */
    private void initializeTaskList() {
        initializeArrayList();
        WorkstepDocument workOrder = NavigationDrawer.getAktWorkstep();

        if (workOrder != null) {
            WorkStepInformation workstepInfo = workOrder.getWorkstepInfo();
            // Every link in the chain is checked, so a workstep without info, policy info or tasks
            // contributes no policy tasks, but still reaches the standalone step.
            if (workstepInfo != null && workstepInfo.mPolicyInfo != null && workstepInfo.mPolicyInfo.mWorkstepTasks != null && !workstepInfo.mPolicyInfo.mWorkstepTasks.isEmpty()) {
                for (Task t : workstepInfo.mPolicyInfo.mWorkstepTasks.getTasks()) {
                    if (t.mType != TaskType.ReadAgreement) {
                        mItems.add(new NavigationDrawerItem(t));
                    }
                }
            }

            /* Standalone only stuff goes here */
            if (AppContext.isStandaloneApp()) {
                // Each preference key comes from a string resource, and its default from a bool
                // resource, when the user has not set it. Pictures and signatures are switched on
                // and off independently.
                if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_picture_asTask), AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_picture_asTasks))) {
                    if (workOrder.mPictureRects != null && !workOrder.mPictureRects.isEmpty()) {
                        for (PictureRectangle rect : workOrder.mPictureRects) {
                            if (rect.isPictureAdhoc()) {
                                // Only ad-hoc picture rectangles become tasks; they are wrapped in
                                // a Task built from the rectangle.
                                mItems.add(new NavigationDrawerItem(new Task(rect)));
                            }
                        }
                    }
                }

                if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask), AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_sign_asTasks))) {
                    if (workOrder.mRects != null && !workOrder.mRects.isEmpty()) {
                        for (SignatureRectangle rect : workOrder.mRects) {
                            if (rect.isSignatureAdhoc()) {
                                // Only ad-hoc signature rectangles become tasks, wrapped the same
                                // way as pictures.
                                mItems.add(new NavigationDrawerItem(new Task(rect)));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The adapter must exist before the list is rebuilt and listChanged is called. The buttons and
     * top bar are refreshed afterwards so they read the same workstep state.
     */
    public void update() {
        if (getListAdapter() == null) {
            setListAdapter();
        }

        initializeTaskList();
        listChanged();
        updateFinishRejectButtons();

        if (mNavTopBar != null) {
            mNavTopBar.update();
        }
    }

    public Drawable getDrawable() {
        Drawable tempDrawable = null;
        // Returns null while AppContext.mResources is unset, even though the drawable is loaded
        // through AppContext.mContext.
        if (AppContext.mResources != null) {
            tempDrawable = ContextCompat.getDrawable(AppContext.mContext, R.drawable.tab_task);
        }
        return tempDrawable;
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        try {
            // The item is read through the adapter, and its task may be null, yet it is still
            // passed to taskClicked.
            NavigationDrawerItem item = (NavigationDrawerItem) getListAdapter().getItem(position);
            Task task = item.getTask();

            boolean enterSignature = false;
            // Only SignField tasks consult the "enter signature on task click" preference. Every
            // other task, or a null task, passes false.
            if (task != null && task.mType == TaskType.SignField) {
                enterSignature = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_enter_signature_on_task_clicked), AppContext.mResources.getBoolean(R.bool.pref_default_enter_signature_on_task_clicked));
            }

            AppContext.mCurrentDocumentImage.taskClicked(task, enterSignature);
        } catch (Exception e) {
            e.printStackTrace();
            SIGNificantLog.d("Faild loading task.");
        }
    }

    @Override
    public void setListAdapter() {
        setListAdapter(new NavigationDrawerTaskAdapter(mItems));
    }

    private void updateFinishRejectButtons() {
        try {
            boolean isLocked = SdkManager.sharedInstance().isDocumentLocked();
            WorkstepDocument workstepDocument = NavigationDrawer.getAktWorkstep();

            // A locked document hides the whole panel, as does the lack of a current workstep,
            // regardless of the policies.
            if (workstepDocument == null || isLocked) {
                mFinishRejectButtonPanel.setVisibility(View.GONE);
            } else {
                mFinishRejectButtonPanel.setVisibility(View.VISIBLE);

                Policy policies = workstepDocument.mWorkstepInfo.mPolicyInfo;
                // if the option is disabled in the policies -> hide the button
                boolean rejectAllowed = policies.mGeneralPolicies.get(GeneralPolicyTypes.AllowRejectWorkstep);
                // A general policy that forbids rejecting hides the button with INVISIBLE, which
                // keeps its space, and also disables it.
                if (!rejectAllowed) {
                    mRejectButton.setVisibility(View.INVISIBLE);
                    mRejectButton.setEnabled(false);
                } else {
                    // if the option is not currently possible -> disable the button
                    if (policies.mCurrentPossibleActions != null && policies.mCurrentPossibleActions.get(CurrentPossibleActionTypes.RejectWorkstep)) {
                        mRejectButton.setVisibility(View.VISIBLE);
                        mRejectButton.setEnabled(true);
                    } else {
                        mRejectButton.setVisibility(View.VISIBLE);
                        mRejectButton.setEnabled(false);
                    }
                }

                // apply logic to button for finishing workstep
                boolean finishAllowed = policies.mGeneralPolicies.get(GeneralPolicyTypes.AllowFinishWorkstep);
                if (!finishAllowed) {
                    mFinishButton.setVisibility(View.INVISIBLE);
                    mFinishButton.setEnabled(false);
                } else {
                    // Finish follows the same three states as reject: hidden when forbidden, shown
                    // and enabled when currently possible, shown and disabled otherwise.
                    if (policies.mCurrentPossibleActions != null && policies.mCurrentPossibleActions.get(CurrentPossibleActionTypes.FinishDocument)) {
                        mFinishButton.setVisibility(View.VISIBLE);
                        mFinishButton.setEnabled(true);
                    } else {
                        mFinishButton.setVisibility(View.VISIBLE);
                        mFinishButton.setEnabled(false);
                    }
                }

                // hide the whole panel if both buttons are hidden
                if (mFinishButton.getVisibility() == View.INVISIBLE && mRejectButton.getVisibility() == View.INVISIBLE) {
                    mFinishRejectButtonPanel.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // If update() runs before onCreateView, the panel is still null and the first
            // setVisibility throws. That exception lands here, and the null check stops a second
            // one from being thrown.
            if (mFinishRejectButtonPanel != null) {
                mFinishRejectButtonPanel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The workstep is read once. Neither button does anything without one, and failures in the
        // SDK calls are only printed.
        WorkstepDocument workstepDocument = NavigationDrawer.getAktWorkstep();
        if (view.getId() == R.id.task_fragment_finish_button) {
            if (workstepDocument != null) {
                try {
                    // onShowDialog runs first for the finish-confirmation dialog type. Its boolean
                    // result is inverted and passed to finishWorkstep.
                    SdkManager.sharedInstance().finishWorkstep(!SdkManager.sharedInstance().onShowDialog(GenericSimpleDialog.DialogType.CONFIRM_FINISH_WORKSTEP));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (view.getId() == R.id.task_fragment_reject_button) {
            if (workstepDocument != null) {
                try {
                    // Reject is requested with a null argument; any exception is printed and not
                    // surfaced to the user.
                    SdkManager.sharedInstance().rejectWorkstep(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
