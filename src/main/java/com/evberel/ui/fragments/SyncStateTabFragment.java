/*
 * Shows the navigation drawer's sync-state tab, which lists workstep sync states taken from
 * SyncStateManager under a configurable top bar. newInstance fixes the mode and item list before
 * the fragment is attached. onCreateView wires the top bar to the SDK's setup listener for the
 * SyncStateList mode, and uses resource defaults or built-in button listeners wherever that
 * listener is null or returns none. update() is the refresh path: it creates the adapter on first
 * use, rebuilds mItems, calls listChanged and refreshes the top bar. Tapping an entry whose state
 * is unsynced opens its workstep document through NavigationDrawerHandler.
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
import com.evberel.enums.SyncState;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerTopBarButtonSetupListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.helper.listeners.WorkstepSyncStateListListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.NavigationDrawerTopBar;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.adapters.NavigationDrawerSyncStateAdapter;
import com.evberel.workstepcontroller.SyncStateManager;

import java.util.ArrayList;

public class SyncStateTabFragment extends NavigationDrawerTabFragment {
    /**
     * Bound in onCreateView. It stays null before that, or if the layout has no view with that id,
     * so update() checks it before refreshing.
     */
    private NavigationDrawerTopBar mNavTopBar;

    public static SyncStateTabFragment newInstance() {
        SyncStateTabFragment fragment = new SyncStateTabFragment();
        // The mode is set before initializeArrayList and is also written into the arguments Bundle
        // under "MODE". Android restores arguments when it recreates a fragment, but it does not
        // restore plain fields.
        fragment.mCurMode = NavigationDrawerTabFragment.M_MODE_SYNC;
        fragment.initializeArrayList();
        Bundle args = new Bundle();
        args.putByte("MODE", fragment.mCurMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.navigation_drawer_tab_fragment_layout, container, false);
        mNavTopBar = rootView.findViewById(R.id.navigation_drawer_tab_fragment_topbar);

        if (mNavTopBar != null) {
            // May be null when the SDK has no listener for this mode. It is captured as final so
            // every callback below can fall back per method.
            final NavigationDrawerTopBarSetupListener navigationDrawerTopBarSetupListener = SdkManager.sharedInstance().getNavigationDrawerTopBarSetupListenerForMode(NavigationDrawerModes.SyncStateList);

            mNavTopBar.setSetupListener(new NavigationDrawerTopBarSetupListener() {
                @Override
                public boolean shouldTitleBarBeUsed() {
                    // With no SDK listener, a boolean resource decides whether the title bar
                    // shows.
                    return (navigationDrawerTopBarSetupListener != null) ? navigationDrawerTopBarSetupListener.shouldTitleBarBeUsed() : AppContext.mResources.getBoolean(R.bool.pref_default_syncstate_fragment_show_nav_title);
                }

                @Override
                public boolean shouldTitleBarDividerBeUsed() {
                    // With no SDK listener the divider is shown; otherwise the SDK listener
                    // decides.
                    return navigationDrawerTopBarSetupListener == null || navigationDrawerTopBarSetupListener.shouldTitleBarDividerBeUsed();
                }

                @Override
                public String getTitleText() {
                    return (navigationDrawerTopBarSetupListener != null) ? navigationDrawerTopBarSetupListener.getTitleText() : AppContext.mResources.getString(R.string.dialog_workstep_syncstate_list_title);
                }

                @Override
                public NavigationDrawerTopBarButtonSetupListener getStartTitleButtonSetupListener() {
                    NavigationDrawerTopBarButtonSetupListener buttonSetupListener = (navigationDrawerTopBarSetupListener != null) ? navigationDrawerTopBarSetupListener.getStartTitleButtonSetupListener() : null;

                    // Used both when there is no SDK listener and when the SDK listener returns
                    // null. The fallback start button is hidden, has no image (-1) and does
                    // nothing on click.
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
                                // Checked on every call, so the sync button appears only while
                                // SyncStateManager holds at least one entry. A null list hides it
                                // just as an empty one does.
                                ArrayList<WorkstepSyncState> syncStateListe = SyncStateManager.sharedInstance().getWorkstepSyncStateListe();
                                return syncStateListe != null && !syncStateListe.isEmpty();
                            }

                            @Override
                            public int getTitleButtonImageResource() {
                                return R.drawable.btn_sync;
                            }

                            @Override
                            public void executeTitleButtonClick() {
                                SIGNificantLog.d("Navigation Drawer -> starting sync-all.");

                                // Starts syncing every workstep document; the two flags are passed
                                // through to SdkManager unchanged.
                                SdkManager.sharedInstance().syncAllWorkstepDocuments(true, true);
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
     * Rebuilds mItems from the current sync-state list. A null list yields one placeholder item
     * built with the no-argument constructor, an empty list yields no items, and a list of three
     * states yields three items in list order. On any exception the stack trace is printed and a
     * placeholder is appended after whatever items were added before the failure.
     */
    private void initializeSyncStateList() {
        initializeArrayList();

        try {
            ArrayList<WorkstepSyncState> syncStateListe = SyncStateManager.sharedInstance().getWorkstepSyncStateListe();

            if (syncStateListe == null) {
                mItems.add(new NavigationDrawerItem());
            } else if (!syncStateListe.isEmpty()) {
                for (WorkstepSyncState syncState : syncStateListe) {
                    mItems.add(new NavigationDrawerItem(syncState));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mItems.add(new NavigationDrawerItem());
        }
    }

    /**
     * The adapter is created first, so listChanged has an adapter to notify after the items are
     * rebuilt. The top bar is refreshed last so it re-queries its button visibility.
     */
    public void update() {
        if (getListAdapter() == null) {
            setListAdapter();
        }

        initializeSyncStateList();
        listChanged();

        if (mNavTopBar != null) {
            mNavTopBar.update();
        }
    }

    public Drawable getDrawable() {
        Drawable tempDrawable = null;
        // Returns null while AppContext.mResources is unset, even though the drawable itself is
        // loaded through AppContext.mContext.
        if (AppContext.mResources != null) {
            tempDrawable = ContextCompat.getDrawable(AppContext.mContext, R.drawable.tab_sync);
        }
        return tempDrawable;
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        // Placeholder items carry no sync state. These, and states other than unsynced, are
        // ignored on click.
        NavigationDrawerItem item = (NavigationDrawerItem) getListView().getItemAtPosition(position);
        WorkstepSyncState syncState = item.getSyncState();

        if (syncState != null && syncState.getSyncState() == SyncState.unsynced) {
            NavigationDrawerHandler.sharedInstance().selectWorkstepDocumentFromNavigationDrawer(syncState.getWorkstepDocument());

            SIGNificantLog.d(item.toString());
        }
    }

    private WorkstepSyncStateListListener getWorkstepSyncStateListener() {
        // The listener comes from a static field on DocumentImage and is handed to each new
        // adapter.
        return DocumentImage.sWorkstepListenerHandler;
    }

    @Override
    public void setListAdapter() {
        // Called from update() only when no adapter is set yet, so the adapter is built once
        // around mItems.
        setListAdapter(new NavigationDrawerSyncStateAdapter(mItems, getWorkstepSyncStateListener()));
    }
}
