/*
 * Manages the document screen's navigation drawer as one shared instance, tracking phone versus
 * tablet, orientation, multi-window and document-viewer-only mode. loadLayout caches the drawer
 * layout, the drawer and the main content layout and builds the drawer toggle. setViewPagerAdapter
 * decides whether the device is a tablet. onResume registers the toggle and sets lock mode and
 * content margin. On tablets in landscape outside multi-window the drawer is locked open beside
 * the content, and the content is shifted right by a padding dimension. Elsewhere the drawer
 * overlays the content and can be swiped. Mode changes pick which list the drawer shows (tasks,
 * attachments, worksteps) and then open or close it through displayNavigationDrawer.
 */
package com.evberel.handler;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.drawerlayout.widget.SIGNificantDrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerListener;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.adapters.NavigationDrawerSpecificWorkstepTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Semaphore;

/**
 * The two static flags outlive onDestroy, which only drops the instance, so a freshly created
 * handler keeps the last landscape and toggle settings.
 */
public class NavigationDrawerHandler implements NavigationDrawerListener {
    /**
     * Index of the folder group to re-expand in onResume; -1 means none is re-expanded.
     */
    public int mLastDisplayedFolderIndex = -1;
    private ActionBarDrawerToggle mDrawerToggle;
    private static NavigationDrawerHandler sNavigationDrawerHandler;
    /**
     * Stays false until setViewPagerAdapter runs, and usesLockedDrawer returns false while it is
     * false.
     */
    public boolean mIsTablet = false;

    /**
     * Set by updateNavigationDrawerAndToggleBehaviour and flipped on each home click; read by
     * onWindowFocusChanged and onMultiWindowModeChanged to decide whether the landscape drawer may
     * stay open.
     */
    private static boolean mIsNavigationDrawerEnabledOnTabletInLandscape = true;
    /**
     * When false, home clicks do not toggle the drawer.
     */
    private static boolean mIsToggleAllowed = true;

    public NavigationDrawer mNavigationDrawer;
    public SIGNificantDrawerLayout mDrawerLayout;
    RelativeLayout mMainLayout;
    /**
     * The same params object is edited in place and passed back through setLayoutParams, so margin
     * changes reach the layout.
     */
    FrameLayout.LayoutParams mMainLayoutParams;

    private NavigationDrawerHandler() {
    }

    /**
     * Lazily created and not synchronized; after onDestroy the next call builds a new instance
     * with empty view fields.
     */
    public static NavigationDrawerHandler sharedInstance() {
        // Return the single instance of this handler.
        if (sNavigationDrawerHandler == null) {
            sNavigationDrawerHandler = new NavigationDrawerHandler();
        }
        return sNavigationDrawerHandler;
    }

    /**
     * Must run before onResume, displayNavigationDrawer and the margin code, which dereference the
     * cached views and params. The toggle built here is only registered as the drawer listener in
     * onResume.
     */
    public void loadLayout(final DocumentImage documentImage) {
        mMainLayout = (RelativeLayout) documentImage.findViewById(R.id.documentimage_main_relative);
        mMainLayoutParams = (FrameLayout.LayoutParams) mMainLayout.getLayoutParams();

        mDrawerLayout = (SIGNificantDrawerLayout) documentImage.findViewById(R.id.drawer_layout);
        mNavigationDrawer = (NavigationDrawer) documentImage.findViewById(R.id.left_drawer);

        mDrawerToggle = new ActionBarDrawerToggle(documentImage, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.string.nav_drawer_open, /* "open drawer" description for accessibility */
                R.string.nav_drawer_close /* "close drawer" description for accessibility */) {
            @Override
            public void onDrawerOpened(View drawerView) {
                // A locked drawer sits beside the content, so only an overlay drawer makes the
                // screen's buttons unclickable and hides the thumbnail list.
                if (!usesLockedDrawer()) {
                    documentImage.setUIButtonsClickable(false);
                    if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                        ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
                    }
                }

                // Rebuilds the action bar menu so its items can reflect the drawer's new state.
                documentImage.supportInvalidateOptionsMenu();
                SIGNificantLog.d("onDrawerOpened() called");
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Buttons are re-enabled unless the thumbnail list exists and is showing.
                if (ThumbnailHandler.sharedInstance().mThumbnailListView == null
                        || ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility() != View.VISIBLE) {
                    documentImage.setUIButtonsClickable(true);
                }

                documentImage.supportInvalidateOptionsMenu();
                SIGNificantLog.d("onDrawerClosed() called");
            }
            @Override
            @SuppressLint("NewApi")
            public void onDrawerStateChanged(int newState) {
                // Margins change only once the drawer settles. For example, a locked drawer that
                // ends up closed gives margin 0, and one that ends up open gives
                // drawer_content_padding so the content starts right of the drawer. Viewer-only or
                // multi-window mode gives 0 instead.
                if (newState == DrawerLayout.STATE_IDLE && usesLockedDrawer()) {
                    if (!isNavigationDrawerOpen()) {
                        mMainLayoutParams.setMargins(0, 0, 0, 0);
                        mMainLayoutParams.setMarginStart(0);
                        mMainLayout.setLayoutParams(mMainLayoutParams);
                    } else {
                        int leftPadding = 0;
                        if (!isDocumentViewerOnlyMode() && !isInMultiWindowMode())
                            leftPadding = (int) AppContext.mResources.getDimension(R.dimen.drawer_content_padding);
                        mMainLayoutParams.setMargins(leftPadding, 0, 0, 0);
                        mMainLayoutParams.setMarginStart(leftPadding);
                        mMainLayout.setLayoutParams(mMainLayoutParams);
                    }
                }
            }
        };

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
    }

    @SuppressLint("NewApi")
    public void onResume(final DocumentImage documentImage) {
        // Does nothing if loadLayout has not run.
        if (mDrawerLayout == null) {
            return;
        }

        // Set the drawer toggle as the DrawerListener.
        mDrawerLayout.removeDrawerListener(mDrawerToggle);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        isInMultiWindowMode();

        if (mIsTablet) {
            final boolean usesLockedDrawer = usesLockedDrawer();
            // Viewer-only mode gives locked closed. A locked drawer (tablet, not portrait, not
            // multi-window) gives locked open. Otherwise the drawer is unlocked, for example on a
            // tablet in portrait.
            mDrawerLayout.setDrawerLockMode(isDocumentViewerOnlyMode() ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : (usesLockedDrawer ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_UNLOCKED), Gravity.START);

            if (usesLockedDrawer) {
                // A transparent scrim keeps the content beside a locked-open drawer from being
                // dimmed.
                mDrawerLayout.setScrimColor(Color.TRANSPARENT);
                mDrawerLayout.setFocusableInTouchMode(false);
            }

            int leftPadding = 0;

            // Left padding is drawer_content_padding only for a locked drawer outside viewer-only
            // mode, and 0 otherwise.
            if (!isDocumentViewerOnlyMode() && usesLockedDrawer()) {
                leftPadding = (int) AppContext.mResources.getDimension(R.dimen.drawer_content_padding);
            }

            mMainLayoutParams.setMargins(leftPadding, 0, 0, 0);
            mMainLayoutParams.setMarginStart(leftPadding);
            mMainLayout.setLayoutParams(mMainLayoutParams);
        } else {
            // On phones, touches on both drawer pagers are routed to the document screen's touch
            // listener.
            if (mNavigationDrawer != null) {
                if (mNavigationDrawer.mContentTabView != null) {
                    mNavigationDrawer.mContentTabView.setOnTouchListener(documentImage);
                }

                if (mNavigationDrawer.mContentWorkstepTabView != null) {
                    mNavigationDrawer.mContentWorkstepTabView.setOnTouchListener(documentImage);
                }
            }

            mDrawerLayout.setDrawerLockMode(isDocumentViewerOnlyMode() ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
        }

        // Refreshes the task list when running standalone and not returning from an activity
        // result.
        if (AppContext.isStandaloneApp() && !AppMembers.sOnActivityForResultCalled) {
            // Update the navigation drawer view if we are in standalone mode
            // otherwise update the view from your app in onResume()
            sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TaskList);
        }

        try {
            // The cast chain expects page 0 of the tab adapter to be a WorkstepDocumentTabFragment
            // backed by a NavigationDrawerWorkstepAdapter. A null or a different type throws, and
            // the exception is caught and printed, so onResume continues.
            NavigationDrawerWorkstepAdapter adapter = (NavigationDrawerWorkstepAdapter) ((WorkstepDocumentTabFragment) ((NavigationDrawerTabPagerAdapter) mNavigationDrawer.mContentTabView.getAdapter()).getItem(0)).getListAdapter();
            adapter.checkSharedPrefs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!AppMembers.sOnActivityForResultCalled) {
                try {
                    // The index is read before all groups are collapsed, and then only that one
                    // group is expanded again, so the last shown folder is open after resume.
                    int previousExpandedGroup = mLastDisplayedFolderIndex;
                    ((WorkstepDocumentTabFragment) ((NavigationDrawerTabPagerAdapter) mNavigationDrawer.mContentTabView.getAdapter()).getItem(0)).onCollapseAllGroups();
                    if (previousExpandedGroup != -1) {
                        ((WorkstepDocumentTabFragment) ((NavigationDrawerTabPagerAdapter) mNavigationDrawer.mContentTabView.getAdapter()).getItem(0)).onExpandGroup(previousExpandedGroup);
                    }
                } catch (Exception e) {

                }

            ArrayList<WorkstepDocument> docList = WorkstepDocumentHandler.mWorkstepDocumentList;
            if (docList != null) {
                // Sorts the shared document list in place with the defined comparator before the
                // workstep list is redrawn.
                Collections.sort(docList, WorkstepDocumentHandler.getDefinedWorkstepComparator());
                // use this to update the appropriate fragment on rotation.
                NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.WorkstepList);
            }
        }
    }

    public void onPostCreate(Bundle savedInstanceState) {
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * Only on tablets: the drawer is closed in portrait, in landscape while the landscape drawer
     * is disabled, while the document is locked, or in multi-window mode. Otherwise it is left as
     * it is.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (mIsTablet) {
            if (AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                displayNavigationDrawer(false);
            } else if (AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !mIsNavigationDrawerEnabledOnTabletInLandscape) {
                displayNavigationDrawer(false);
            } else if (LockPatternHandler.isDocumentLocked() || isInMultiWindowMode()) {
                displayNavigationDrawer(false);
            }
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(configuration);
        }
    }

    /**
     * NavigationDrawer navigation
     */
    public void onOptionsItemHomeClicked() {
        // Handle toggling of the navigation drawer. If clicked again, close it.
        if (mNavigationDrawer != null && mIsToggleAllowed) {
            // Opens the drawer when it is not visible and closes it otherwise. The landscape flag
            // is flipped on every allowed click, whichever way the drawer moves.
            displayNavigationDrawer(mNavigationDrawer.getVisibility() != View.VISIBLE);
            mIsNavigationDrawerEnabledOnTabletInLandscape = !mIsNavigationDrawerEnabledOnTabletInLandscape;
        }
    }

    public void onOptionsItemCloseClicked() {
        if (mNavigationDrawer != null) {
            // Acts only while the workstep-specific tab is shown, and keeps the drawer's current
            // open state.
            if (mNavigationDrawer.getTabWorkstepSpecific()) {
                // setCurrentNavigationDrawerMode behaves similarly to back key, so - since we are on a workstep tab
                // go back to workstep list
                setCurrentNavigationDrawerMode(NavigationDrawerModes.WorkstepList, isNavigationDrawerOpen());
            }
        }
    }

    public void setViewPagerAdapter(FragmentActivity activity) {
        // The tablet flag is fixed here, so this must run before onResume for the lock and margin
        // logic to treat the device as a tablet.
        mIsTablet = FeatureDetector.hasTabletDisplay();
        // We need the FragmentManager to create the view pager adapter.
        NavigationDrawerTabPagerAdapter adapter = new NavigationDrawerTabPagerAdapter(activity.getSupportFragmentManager(), activity.getLifecycle());
        NavigationDrawerSpecificWorkstepTabPagerAdapter specificWorkstepTabPagerAdapter = new NavigationDrawerSpecificWorkstepTabPagerAdapter(activity.getSupportFragmentManager(), activity.getLifecycle());

        mNavigationDrawer.setViewPagerAdapter(adapter, specificWorkstepTabPagerAdapter);
    }

    public void selectWorkstepDocumentFromNavigationDrawer(WorkstepDocument clickedWorkstepDocument) {

        if (clickedWorkstepDocument != null && WorkstepDocumentHandler.mWorkstepDocumentList != null) {
            if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                SIGNificantDataPair<Integer, Integer> docRefAndPage
                        = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

                // Save the current workstep document.
                WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, docRefAndPage.getValue(), docRefAndPage.getKey());
            }

            // Open the selected workstep document.
            WorkstepDocumentHandler.selectWorkstepDocument(WorkstepDocumentHandler.mWorkstepDocumentList.indexOf(clickedWorkstepDocument));
        }
    }

    /**
     * On the main thread the update runs directly. From another thread it is posted to the main
     * looper, and the caller blocks on a zero-permit semaphore until the posted block releases it.
     * If interrupted, the trace is printed and the method returns without waiting further.
     */
    public void updateNavigationDrawerVisibilityAfterDocumentLoadedThreadSave(final boolean forceAttachmentsList) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateNavigationDrawerVisibilityAfterDocumentLoaded(forceAttachmentsList);
        } else {
            Semaphore latch = new Semaphore(0);
            new Handler(Looper.getMainLooper()).post(() -> {
                updateNavigationDrawerVisibilityAfterDocumentLoaded(forceAttachmentsList);
                latch.release();
            });

            try {
                latch.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateNavigationDrawerVisibilityAfterDocumentLoaded(final boolean forceAttachmentsList) {
        // Show the attachment list if the document has attachments but no tasks, or if it is forced;
        // otherwise show the task list. The drawer is only kept open if it is a locked drawer that is already open.

        NavigationDrawerModes drawerMode = NavigationDrawerModes.TaskList;
        // Example: a document with attachments but no tasks gets AttachmentList, and
        // forceAttachmentsList true gets AttachmentList whatever the document holds. Anything else
        // gets TaskList.
        if ((AttachAndAppendHandler.hasAttachments() && !WorkstepDocumentHandler.mWorkstepDocument.hasTasksAvailable()) || forceAttachmentsList) {
            drawerMode = NavigationDrawerModes.AttachmentList;
        }

        // An already open locked drawer goes through the one-argument overload, which keeps it
        // open. In every other case the mode is set and the drawer is closed.
        if (NavigationDrawerHandler.sharedInstance().isNavigationDrawerOpen() && usesLockedDrawer()) {
            setCurrentNavigationDrawerMode(drawerMode);
        } else {
            setCurrentNavigationDrawerMode(drawerMode, false);
        }
    }

    @Override
    public void updateNavigationDrawer() {
        // Unlike the overload below, this has no null check, so it needs loadLayout to have run.
        mNavigationDrawer.update();
    }

    @Override
    public void updateNavigationDrawer(NavigationDrawerModes currentMode) {
        if (mNavigationDrawer != null) {
            mNavigationDrawer.updateListFragmentAtPosition(currentMode);
        }

        // Selecting the task list also reapplies the stored workstep icon visibility on the
        // current document image, when one exists.
        if (currentMode == NavigationDrawerModes.TaskList) {
            // Let's hope this is a really quick operation to do. If it isn't reconsider this!
            if (AppContext.mCurrentDocumentImage != null) {
                AppContext.mCurrentDocumentImage.setWorkstepIconsVisibility(AppMembers.sWorkstepIconsVisibility);
            }
        }
    }

    @Override
    public void resetNavigationDrawer() {
        mNavigationDrawer.reset();
    }

    /**
     * NavigationDrawer helpers
     */
    @Override
    public void setCurrentNavigationDrawerMode(NavigationDrawerModes newMode) {
        // Defaults to opening the drawer after switching mode.
        setCurrentNavigationDrawerMode(newMode, true);
    }

    @Override
    public void setCurrentNavigationDrawerMode(NavigationDrawerModes newMode, boolean openalways) {
        // While the document is locked, nothing changes: no mode switch and no open or close.
        if (!LockPatternHandler.isDocumentLocked() && mNavigationDrawer != null) {
            mNavigationDrawer.setCurMode(mNavigationDrawer.convertModeToByte(newMode));

            displayNavigationDrawer(openalways);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void displayNavigationDrawer(boolean pShow) {
        // Viewer-only mode locks the drawer closed and zeroes the margins, then returns without
        // opening anything.
        if (mDrawerLayout == null) {
            return;
        }

        if (isDocumentViewerOnlyMode()) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
            mMainLayoutParams.setMargins(0, 0, 0, 0);
            mMainLayoutParams.setMarginStart(0);
            return;
        }

        if (pShow) {
            mDrawerLayout.openDrawer(mNavigationDrawer);
            // After opening, tablets get drawer_content_padding as the left margin only for a
            // locked drawer, and 0 otherwise.
            if (mIsTablet) {
                int leftPadding = 0;

                if (!isDocumentViewerOnlyMode() && usesLockedDrawer()) {
                    leftPadding = (int) AppContext.mResources.getDimension(R.dimen.drawer_content_padding);
                }

                mMainLayoutParams.setMargins(leftPadding, 0, 0, 0);
                mMainLayoutParams.setMarginStart(leftPadding);
                mMainLayout.setLayoutParams(mMainLayoutParams);
            }
        } else {
            // closeDrawers closes every drawer in the layout, not only the start one.
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * Opens or closes the drawer first, then sets the lock mode. The gravity-less
     * setDrawerLockMode applies to every drawer edge: unlocked when toggling is allowed, locked
     * closed when it is not.
     */
    public void updateNavigationDrawerAndToggleBehaviour(boolean enableNavigationDrawer, boolean pIsToggleAllowed) {
        // On tablets we have a special landscape behaviour where the navigation drawer is open and closed by a certain toggle action.
        mIsNavigationDrawerEnabledOnTabletInLandscape = enableNavigationDrawer;

        displayNavigationDrawer(enableNavigationDrawer);
        if (pIsToggleAllowed) {
            mIsToggleAllowed = true;
            if (mDrawerLayout != null) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        } else {
            mIsToggleAllowed = false;
            if (mDrawerLayout != null) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    public boolean isNavigationDrawerEnabledOnTabletInLandscape() {
        return mIsNavigationDrawerEnabledOnTabletInLandscape;
    }

    public boolean isNavigationDrawerOpen() {
        // Returns false before loadLayout has run.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mNavigationDrawer);
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        if (this.mNavigationDrawer == null) {
            return false;
        }

        SIGNificantLog.d("view :" + v.getId() + " Drawer: " + mNavigationDrawer.getId() + " pager: " + mNavigationDrawer.mContentTabView.getId());
        SIGNificantLog.d("MotionEvent " + event.getAction());

        // If the navigation drawer isn't visible just forward the event to the document view.
        if (this.mNavigationDrawer.getVisibility() == View.GONE) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mDrawerLayout.setDrawerLockMode(isDocumentViewerOnlyMode() ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : usesLockedDrawer() ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.START);
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDrawerLayout.setDrawerLockMode(isDocumentViewerOnlyMode() ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
                return AppContext.mCurrentActivity.onTouchEvent(event);
        }

        return false;
    }

    public boolean isDocumentViewerOnlyMode() {
        // Read from a boolean resource, so it is fixed by the build and resource configuration,
        // not by user settings.
        return AppContext.mResources.getBoolean(R.bool.pref_default_document_viewer_only_mode_enabled);
    }

    public static void onDestroy() {
        // Only drops the instance, and the static flags keep their values for the next instance.
        sNavigationDrawerHandler = null;
    }

    /**
     * Checks whether we are on a tablet device, not in multi-window mode and not in portrait.
     *
     * @return <code>true</code>if we have to use a locked drawer.
     */
    private boolean usesLockedDrawer() {
        // Example: a tablet in landscape in a single window gives true, and portrait or
        // multi-window gives false. Any orientation other than portrait, such as undefined, counts
        // as locked.
        return mIsTablet && !isInMultiWindowMode() && AppContext.mResources.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
    }

    private boolean isInMultiWindowMode() {
        // Always false below API level N or when no current activity is set.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && AppContext.mCurrentActivity != null && AppContext.mCurrentActivity.isInMultiWindowMode();
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Entering multi-window closes the drawer. Leaving it on a tablet in landscape with the
        // landscape drawer enabled reopens the drawer and locks it open with a transparent scrim,
        // as onResume does. Any other case changes nothing.
        if (isInMultiWindowMode) {
            // If we are in multi-window mode, a locked-open navigation drawer looks ugly
            // and would unnecessarily reduce the available screen size.
            displayNavigationDrawer(false);
        } else {
            if (mIsTablet
                    && AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    && mIsNavigationDrawerEnabledOnTabletInLandscape) {

                displayNavigationDrawer(true);
                if (mDrawerLayout != null) {
                    mDrawerLayout.setScrimColor(Color.TRANSPARENT);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.START);
                }
            }
        }
    }
}
