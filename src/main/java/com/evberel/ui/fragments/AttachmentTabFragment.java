/*
 * Drawer tab that lists the attachments of the current workstep and opens one when it is tapped.
 * newInstance fixes the mode to attachments and stores it in the arguments. onCreateView wires the
 * top bar to a setup listener that defers to an SDK listener for attachment-list mode and falls
 * back to resource defaults when none is given. Each update rebuilds the item list from
 * NavigationDrawer.getAktWorkstep(), pushes it to the adapter through listChanged and refreshes
 * the top bar.
 */
package com.evberel.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.listeners.NavigationDrawerTopBarButtonSetupListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.NavigationDrawerTopBar;
import com.evberel.ui.adapters.NavigationDrawerAttachmentAdapter;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.WorkStepInformation;

import java.util.ArrayList;

public class AttachmentTabFragment extends NavigationDrawerTabFragment {

    private NavigationDrawerTopBar mNavTopBar;

    public static AttachmentTabFragment newInstance() {
        AttachmentTabFragment fragment = new AttachmentTabFragment();

        // The mode and the list are set here so the fragment can be used before onCreate; onCreate
        // later reads the mode again from the bundle and starts a fresh list.
        fragment.mCurMode = NavigationDrawerTabFragment.M_MODE_ATTACHMENTS;
        fragment.initializeArrayList();

        Bundle b = new Bundle();
        // Stored as a byte under the base-class key, which retainData reads back.
        b.putByte(NavigationDrawerTabFragment.BUNDLE_TAG_MODE, fragment.mCurMode);

        fragment.setArguments(b);

        return fragment;
    }

    /**
     * A public no-argument constructor is needed so the framework can re-create the fragment.
     */
    public AttachmentTabFragment() {
        super();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.navigation_drawer_tab_fragment_layout, container, false);

        // If the layout has no view with this id, the result is null and no top bar is set up.
        mNavTopBar = res.findViewById(R.id.navigation_drawer_tab_fragment_topbar);

        if (mNavTopBar != null) {
            // Fetched once for each onCreateView and captured by the listener below; every method
            // falls back to a default when it is null.
            final NavigationDrawerTopBarSetupListener navigationDrawerTopBarSetupListener = SdkManager.
                    sharedInstance().getNavigationDrawerTopBarSetupListenerForMode(NavigationDrawerModes.AttachmentList);

            mNavTopBar.setSetupListener(new NavigationDrawerTopBarSetupListener() {
                @Override
                public boolean shouldTitleBarBeUsed() {
                    if (navigationDrawerTopBarSetupListener != null) {
                        return navigationDrawerTopBarSetupListener.shouldTitleBarBeUsed();
                    }

                    // The default comes from a boolean resource, so the title bar can be turned
                    // off without code changes.
                    return AppContext.mResources.getBoolean(R.bool.pref_default_attachment_fragment_show_nav_title);
                }

                @Override
                public String getTitleText() {
                    if (navigationDrawerTopBarSetupListener != null) {
                        return navigationDrawerTopBarSetupListener.getTitleText();
                    }

                    return AppContext.mResources.getString(R.string.attachments_list);
                }

                @Override
                public boolean shouldTitleBarDividerBeUsed() {
                    if (navigationDrawerTopBarSetupListener != null) {
                        return navigationDrawerTopBarSetupListener.shouldTitleBarDividerBeUsed();
                    }

                    // Without an SDK listener the divider is always shown.
                    return true;
                }

                @Override
                public NavigationDrawerTopBarButtonSetupListener getStartTitleButtonSetupListener() {
                    // The SDK listener's start button is used if it returns one; otherwise a
                    // hidden no-op button with image -1 is used, so the top bar never receives
                    // null.
                    NavigationDrawerTopBarButtonSetupListener navigationDrawerTopBarButtonSetupListener = null;

                    if (navigationDrawerTopBarSetupListener != null) {
                        navigationDrawerTopBarButtonSetupListener = navigationDrawerTopBarSetupListener.getStartTitleButtonSetupListener();
                    }

                    if (navigationDrawerTopBarButtonSetupListener == null) {
                        navigationDrawerTopBarButtonSetupListener = new NavigationDrawerTopBarButtonSetupListener() {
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

                    return navigationDrawerTopBarButtonSetupListener;
                }

                @Override
                public NavigationDrawerTopBarButtonSetupListener getEndTitleButtonSetupListener() {
                    // Same fallback as for the start button: a hidden no-op button with image -1.
                    NavigationDrawerTopBarButtonSetupListener navigationDrawerTopBarButtonSetupListener = null;

                    if (navigationDrawerTopBarSetupListener != null) {
                        navigationDrawerTopBarButtonSetupListener = navigationDrawerTopBarSetupListener.getEndTitleButtonSetupListener();
                    }

                    if (navigationDrawerTopBarButtonSetupListener == null) {
                        navigationDrawerTopBarButtonSetupListener = new NavigationDrawerTopBarButtonSetupListener() {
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

                    return navigationDrawerTopBarButtonSetupListener;
                }
            });
        }

        return res;
    }

    @Override
    public void setListAdapter() {
        // The adapter wraps the current mItems instance; when update later replaces that list,
        // listChanged's setItemList points the adapter at the new one.
        setListAdapter(new NavigationDrawerAttachmentAdapter(mItems));
    }

    private void initalizeAttachmentList() {
        // The list is rebuilt from scratch, so attachments that were removed from the workstep
        // disappear from the tab.
        initializeArrayList();

        WorkstepDocument workstepDocument = NavigationDrawer.getAktWorkstep();

        if (workstepDocument != null) {
            WorkStepInformation workstepInfo = workstepDocument.getWorkstepInfo();

            if (workstepInfo != null) {
                ArrayList<Attachment> attachments = workstepInfo.mAttachments;

                if (attachments != null && !attachments.isEmpty()) {
                    // Each attachment becomes one item tied to its document. For example, a
                    // workstep with two attachments yields two items; one with none leaves the
                    // list empty, and listChanged then adds a single placeholder item.
                    for (final Attachment attachment : workstepDocument.mWorkstepInfo.mAttachments) {
                        mItems.add(new NavigationDrawerItem(attachment, workstepDocument));
                    }
                }
            }
        }
    }

    @Override
    public void update() {
        // The adapter is created here if none exists yet, so calls to update before
        // onActivityCreated still have one.
        if (this.getListAdapter() == null) {
            this.setListAdapter();
        }

        this.initalizeAttachmentList();

        // Adds a placeholder when no attachments were found, then refreshes the adapter and the
        // list views.
        this.listChanged();

        if (mNavTopBar != null) {
            mNavTopBar.update();
        }
    }

    @Override
    public Drawable getDrawable() {
        // Returns null while resources are not available yet, even though the drawable itself is
        // loaded through mContext.
        if (AppContext.mResources == null)
            return null;

        return ContextCompat.getDrawable(AppContext.mContext, R.drawable.tab_attach);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final NavigationDrawerItem item = (NavigationDrawerItem) l.getItemAtPosition(position);

        if (item != null) {
            // Items of type -1 are skipped; any other item opens its attachment.
            if (item.getType() != -1) { // show/open attachment
                AttachAndAppendHandler.showAttachment(item.getAttachment());
            }
        }
    }
}
