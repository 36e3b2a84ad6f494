/*
 * A custom RelativeLayout that inflates the navigation drawer and wires its sidebar icons, two
 * ViewPager2 pagers and their tab layouts. A mode byte picks the pager: modes 0–2 go to the
 * general pager, and modes 3–4 go to the workstep-specific pager at page mode minus 3. Clicks and
 * page changes funnel through setCurMode or prepareViewSettings, which refresh the sidebar
 * highlight and the category button. setViewPagerAdapter must run before update or setCurMode can
 * do anything, because both return early while either pager has no adapter. The loaded workstep is
 * held in a static field, so every instance shares it.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.evberel.enums.AppType;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.helper.AppContext;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.QrCodeHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerTitleStripListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.NavigationDrawerSpecificWorkstepTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;
import com.evberel.ui.fragments.NavigationDrawerTabFragment;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;

/**
 * Acts as its own click listener for the sidebar icons, and as the title-strip listener that
 * fragments call to show or hide the general pager's tab layout.
 */
@SuppressLint("ClickableViewAccessibility")
public class NavigationDrawer extends RelativeLayout implements View.OnClickListener, NavigationDrawerTitleStripListener {

    /**
     * Static, so the value stored by setWorkstep on any instance is what getAktWorkstep returns
     * everywhere.
     */
    private static WorkstepDocument mWorkstep;

    // Tab-Buttons
    private ImageView mBulkloadAdd;
    /**
     * Icon fields stay null when the inflated layout lacks the matching id, so every later use is
     * null-checked.
     */
    private ImageView mFileAdd;
    private ImageView mFileTab;
    private ImageView mTemplateTab;
    private ImageView mQrCodeTab;

    // parent RelativeLayout of the NavigationDrawer
    private RelativeLayout mNavigationDrawerContainer;

    // RelativeLayout which contains the Tab-Buttons
    private RelativeLayout mNavSideBar;

    // ImageViews
    private ImageView mEditCategories;
    /**
     * Opens the settings activity when the option-item resource flag enables it; it is tinted
     * white in both cases.
     */
    private ImageView mNavOptionButton;

    // Dividers
    private View mSideSeperator;

    // ViewPager
    public ViewPager2 mContentTabView;
    /**
     * Holds the task and attachment pages, which are mode 3 at page 0 and mode 4 at page 1.
     */
    public ViewPager2 mContentWorkstepTabView;

    /**
     * True while the workstep-specific pager is the visible one; definePager sets it from the mode
     * range, and the page index and sidebar highlight both depend on it.
     */
    private boolean mIsTabWorkstepSpecific;

    /**
     * Evaluated once at setup. When false, the template tab is hidden and general-pager item 2 is
     * remapped to 1 in updateListFragmentAtPosition.
     */
    private boolean mTemplateUsageEnabled;

    // TabLayout for the viewPager
    private TabLayout mContentTabViewTabLayout;
    private TabLayout mContentWorkstepTabViewTabLayout;

    // TabLayoutMediator's to link TabLayouts with ViewPagers
    private TabLayoutMediator mContentTabViewTabLayoutMediator;
    private TabLayoutMediator mContentWorkstepTabViewTabLayoutMediator;

    /**
     * Decides whether the general tab layout is shown on page 0; onPageSelected shows it on later
     * pages regardless.
     */
    private boolean mContentTabViewTitleStripShouldBeVisible;

    /**
     * Every constructor delegates to setUpNavigationDrawer, so the view is fully wired no matter
     * how it is inflated.
     */
    public NavigationDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setUpNavigationDrawer(context);
    }

    public NavigationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);

        setUpNavigationDrawer(context);
    }

    public NavigationDrawer(Context context) {
        super(context);

        setUpNavigationDrawer(context);
    }

    /**
     * Initialize the view, which will be used as the NavigatioDrawer and set the ClickListener on
     * the single ImageView's.
     */
    @SuppressLint("WrongConstant")
    private void setUpNavigationDrawer(Context context) {
        // Inflating with attachToRoot true adds the layout's children to this view, which is why
        // the following findViewById calls search this view.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.navigation_drawer_layout, this, true);

        // Templates are only enabled for client apps and only when the resource default allows
        // them.
        mTemplateUsageEnabled = AppContext.isClientApp()
                && getResources().getBoolean(R.bool.pref_default_enable_template_usage);

        mContentTabViewTitleStripShouldBeVisible = true;

        // The drawable is loaded and tinted here but is not assigned to any view in this method.
        if (!getResources().getBoolean(R.bool.pref_default_use_classic_open_icon)) {
            Drawable bulkloadDrawable = ContextCompat.getDrawable(AppContext.mContext, R.drawable.ic_action_add_to_queue);
            bulkloadDrawable.setColorFilter(ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_icon_color), PorterDuff.Mode.SRC_IN);
        }

        // An exception from any lookup or cast below logs a debug message and skips the rest of
        // the setup, so later views keep their layout defaults.
        try {
            // find the views and set the ClickListener's
            mNavigationDrawerContainer = (RelativeLayout) findViewById(R.id.nav_drawer_container);
            mNavSideBar = (RelativeLayout) findViewById(R.id.nav_drawer_sidebar);

            mFileAdd = (ImageView) findViewById(R.id.nav_file_add);
            if (mFileAdd != null) {
                // The classic file-add icon needs both the storage-permission flag and the
                // classic-open-icon flag; otherwise it stays INVISIBLE, which keeps its layout
                // space, unlike the GONE used for the other icons.
                if (AppContext.mResources
                        .getBoolean(R.bool.pref_default_activate_write_external_storage_permission)
                        && getResources().getBoolean(R.bool.pref_default_use_classic_open_icon)) {
                    mFileAdd.setClickable(true);
                    mFileAdd.setOnClickListener(this);
                } else {
                    mFileAdd.setClickable(false);
                    mFileAdd.setVisibility(View.INVISIBLE);
                }
            }

            mBulkloadAdd = (ImageView) findViewById(R.id.nav_bulkload_add);
            if (mBulkloadAdd != null) {
                if (getResources().getBoolean(R.bool.pref_default_use_bulkloading_icon)) {
                    mBulkloadAdd.setClickable(true);
                    mBulkloadAdd.setVisibility(View.VISIBLE);
                    mBulkloadAdd.setOnClickListener(this);
            } else {
                    mBulkloadAdd.setClickable(false);
                    mBulkloadAdd.setVisibility(View.GONE);
                }
            }

            mFileTab = (ImageView) findViewById(R.id.nav_file_tab);
            if (mFileTab != null) {
                mFileTab.setClickable(true);
                mFileTab.setOnClickListener(this);
            }

            mTemplateTab = (ImageView) findViewById(R.id.nav_template_tab);
            // With templates disabled, the template tab is removed from the sidebar and never gets
            // a listener.
            if (mTemplateTab != null && (mTemplateUsageEnabled)) {
                mTemplateTab.setClickable(true);
                mTemplateTab.setOnClickListener(this);
            } else if (mTemplateTab != null) {
                mTemplateTab.setClickable(false);
                mTemplateTab.setVisibility(View.GONE);
                }

            mQrCodeTab = (ImageView) findViewById(R.id.nav_qrcode_category);
            if (mQrCodeTab != null) {
                // The QR scanner icon is shown only when the resource flag allows it, the app is
                // not standalone and the app type is known.
                if (getResources().getBoolean(R.bool.pref_default_show_nav_drawer_qrcode_scanner) && !AppContext.isStandaloneApp()
                        && (AppContext.getAppType() != AppType.unknown)) {
                    mQrCodeTab.setClickable(true);
                    mQrCodeTab.setOnClickListener(this);
                    mQrCodeTab.setVisibility(View.VISIBLE);
                } else {
                    mQrCodeTab.setClickable(false);
                    mQrCodeTab.setVisibility(View.GONE);
                }
            }

            mEditCategories = (ImageView) findViewById(R.id.nav_drawer_edit_category);
            if (null != mEditCategories) {
                // Reads the user preference, with the resource value as its default;
                // prepareViewSettings repeats this check so a later preference change is picked
                // up.
                if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_enable_folder_category), getResources().getBoolean(R.bool.pref_default_enable_folder_category))) {
                    mEditCategories.setClickable(true);
                    mEditCategories.setOnClickListener(this);
                } else {
                    mEditCategories.setClickable(false);
                    mEditCategories.setVisibility(View.GONE);
                }
            }

            mNavOptionButton = (ImageView) findViewById(R.id.nav_drawer_option_item);
            if (mNavOptionButton != null) {
                if (getResources().getBoolean(R.bool.pref_default_show_nav_drawer_option_item)) {
                    mNavOptionButton.setClickable(true);
                    mNavOptionButton.setOnClickListener(this);
                } else {
                    mNavOptionButton.setClickable(false);
                    mNavOptionButton.setVisibility(View.GONE);
                }
                mNavOptionButton.setColorFilter(Color.WHITE);
            }

            // viewPager tabView workstep
            mContentTabView = findViewById(R.id.nav_drawer_workstep_pager);
            if (mContentTabView != null) {
                // Both pagers share one page-change callback, which branches on
                // mIsTabWorkstepSpecific to tell them apart.
                mContentTabView.registerOnPageChangeCallback(mViewPagerPageChangeCallback);
                int contentTabViewOffscreenPageLimit;
                // Client apps keep two pages on each side alive instead of one, so neighbouring
                // lists are already built when the user swipes.
                if (AppContext.isClientApp()) {
                    contentTabViewOffscreenPageLimit = 2;
                } else {
                    contentTabViewOffscreenPageLimit = 1;
                }
                mContentTabView.setOffscreenPageLimit(contentTabViewOffscreenPageLimit);

                mContentTabViewTabLayout = findViewById(R.id.nav_tab_selection_workstep);
                if (mContentTabViewTabLayout != null) {
                    // The tab layouts get identical styling; the indicator sits on top and tabs
                    // share the width equally in fixed mode.
                    mContentTabViewTabLayout.setTabMode(TabLayout.MODE_FIXED);
                    mContentTabViewTabLayout.setSelectedTabIndicatorGravity(TabLayout.INDICATOR_GRAVITY_TOP);
                    mContentTabViewTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.view_pager_tab_layout_selected_indicator_color));
                    mContentTabViewTabLayout.setTabTextColors(getResources().getColor(R.color.view_pager_tab_layout_font_color), getResources().getColor(R.color.view_pager_tab_layout_font_selected_color));
                    mContentTabViewTabLayout.setTabRippleColorResource(R.color.view_pager_tab_layout_selected_indicator_color);
                }
            }

            // viewPager tabView workstep specific
            mContentWorkstepTabView = findViewById(R.id.nav_drawer_workstep_specific_pager);
            if (mContentWorkstepTabView != null) {
                mContentWorkstepTabView.registerOnPageChangeCallback(mViewPagerPageChangeCallback);
                mContentWorkstepTabView.setOffscreenPageLimit(1);

                mContentWorkstepTabViewTabLayout = findViewById(R.id.nav_tab_selection_workstep_specific);
                if (mContentWorkstepTabViewTabLayout != null) {
                    mContentWorkstepTabViewTabLayout.setTabMode(TabLayout.MODE_FIXED);
                    mContentWorkstepTabViewTabLayout.setSelectedTabIndicatorGravity(TabLayout.INDICATOR_GRAVITY_TOP);
                    mContentWorkstepTabViewTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.view_pager_tab_layout_selected_indicator_color));
                    mContentWorkstepTabViewTabLayout.setTabTextColors(getResources().getColor(R.color.view_pager_tab_layout_font_color), getResources().getColor(R.color.view_pager_tab_layout_font_selected_color));
                    mContentWorkstepTabViewTabLayout.setTabRippleColorResource(R.color.view_pager_tab_layout_selected_indicator_color);
                }
            }

            // side seperator
            mSideSeperator = findViewById(R.id.nav_drawer_left_seperator);
            if (null != mSideSeperator) {
                // Orientation is read only at setup, so the separator does not follow a later
                // rotation unless the view is rebuilt.
                if (FeatureDetector.hasTabletDisplay() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mSideSeperator.setVisibility(View.VISIBLE);
                } else {
                    mSideSeperator.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            SIGNificantLog.d("NullPointerException while trying to get Views for the NavigationDrawer");
        }
    }
    // ***********************************************************************************************
    // Listener
    // ***********************************************************************************************

    @Override
    public void onClick(View v) {
        // Each branch matches one sidebar icon id; an id that matches no branch is ignored.
        int id = v.getId();
        // The resource flag is checked again at click time, so the icon does nothing unless the
        // classic open icon is configured.
        if (id == R.id.nav_file_add && getResources().getBoolean(R.bool.pref_default_use_classic_open_icon)) {
            SdkManager.sharedInstance().openFileExplorer();
            SIGNificantLog.d("Navigation Drawer -> File add clicked.");
        } else if (id == R.id.nav_file_tab) {
            // Tapping the file tab while already on page 0 of the general pager, with its list in
            // workstep mode, collapses all groups; any other state just switches mode.
            try {
                if (null != mContentTabView) {
                    NavigationDrawerTabPagerAdapter adapter = (NavigationDrawerTabPagerAdapter) mContentTabView.getAdapter();
                    if (null != adapter) {
                        // Adapter item 0 is cast to WorkstepDocumentTabFragment, so the general
                        // adapter must place that fragment first; a cast failure lands in the
                        // catch and the mode switch still follows.
                        WorkstepDocumentTabFragment fragment = (WorkstepDocumentTabFragment) adapter.getItem(0);
                        if (null != fragment) {
                            NavigationDrawerWorkstepAdapter workstepAdapter = (NavigationDrawerWorkstepAdapter) fragment.getListAdapter();
                            if (!mIsTabWorkstepSpecific && mContentTabView.getCurrentItem() == 0 && null != workstepAdapter && workstepAdapter.isModeWorkstep()) {
                                fragment.onCollapseAllGroups();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            setCurMode(NavigationDrawerTabFragment.M_MODE_FILES);
            SIGNificantLog.d("Navigation Drawer -> File tab clicked.");
        } else if (id == R.id.nav_template_tab) {
            setCurMode(NavigationDrawerTabFragment.M_MODE_TEMPLATE);
            SIGNificantLog.d("Navigation Drawer -> Template tab clicked.");
        } else if (id == R.id.nav_drawer_edit_category) {
            // The numeric dialog id is dispatched by the current activity's dialog handling, and a
            // fresh Bundle is passed as its arguments.
            AppContext.mCurrentActivity.showDialog(82, new Bundle());
            SIGNificantLog.d("Navigation Drawer -> Rename Category clicked.");
        } else if (id == R.id.nav_drawer_option_item) {
            Intent intent = new Intent(AppContext.mCurrentActivity, MainSettingsActivity.class);
            // NEW_TASK is set because the start goes through a static activity reference held
            // outside this view.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.mCurrentActivity.startActivity(intent);
        } else if (id == R.id.nav_bulkload_add) {
            AppContext.mCurrentActivity.showDialog(95);
        } else if (id == R.id.nav_qrcode_category) {
            SIGNificantLog.d("Navigation Drawer -> QrCode tab clicked.");
            QrCodeHelper.getInstance().executeQrCodeScanner();
        }
    }
    // ***********************************************************************************************
    // Set/Get
    // ***********************************************************************************************

    /**
     * Sets the {@link WorkstepDocument}.
     * The corresponding layout files will be updated.
     *
     * @param workstep The loaded {@link WorkstepDocument} or null.
     */
    public void setWorkstep(WorkstepDocument workstep) {
        // The workstep is stored before update runs so that refreshed fragments can read it
        // through getAktWorkstep.
        mWorkstep = workstep;

        update();
    }

    /**
     * Gets the {@code workstep} which has been set.
     *
     * @return The loaded {@link WorkstepDocument}, or null.
     */
    public static WorkstepDocument getAktWorkstep() {
        return mWorkstep;
    }

    /**
     * Re-applies the category button state from current preferences, then repaints the sidebar
     * highlight; many paths call it after a page or data change.
     */
    public void prepareViewSettings() {
        if (null != mEditCategories) {
            if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_enable_folder_category), getResources().getBoolean(R.bool.pref_default_enable_folder_category))) {
                mEditCategories.setClickable(true);
                mEditCategories.setOnClickListener(this);
                mEditCategories.setVisibility(View.VISIBLE);
            } else {
                mEditCategories.setClickable(false);
                mEditCategories.setVisibility(View.GONE);
            }
        }

        setTabIndicatorsSideBar();
    }

    /**
     * Sets the current mode. Depended on the mode the corresponding ViewPager will be set.
     *
     * @param mode A Byte indicating the mode.
     */
    public void setCurMode(byte mode) {
        // Mode bytes outside 0–4, or a missing pager, make this a no-op.
        if (null != mContentTabView && null != mContentWorkstepTabView && mode >= 0 && mode <= 4) {

            // definePager must run first so mIsTabWorkstepSpecific reflects the new mode before
            // the target pager is chosen.
            definePager(mode);

            if (mIsTabWorkstepSpecific) {
                // Workstep-specific pages start at mode 3. For example, mode 4 (attachments)
                // selects page 1 of the workstep pager.
                mContentWorkstepTabView.setCurrentItem((byte) (mode - 3), true);
            } else {
                mContentTabView.setCurrentItem(mode, true);
            }
            notifyViewPager();

            prepareViewSettings();
        }
    }

    /**
     * Update the Adapter with their Fragments for the ViewPager.
     */
    public void update() {
        // Nothing is refreshed until setViewPagerAdapter has given both pagers an adapter; a
        // workstep set earlier is only stored.
        if (null != mContentTabView && null != mContentTabView.getAdapter() && null != mContentWorkstepTabView
                && null != mContentWorkstepTabView.getAdapter()) {
            // Every page of both pagers is refreshed without re-running prepareViewSettings per
            // item; that runs once at the end.
            for (byte i = 0; i < mContentTabView.getAdapter().getItemCount(); i++) {
                updateListFragmentAtPosition(i, false, false);
            }

            for (byte i = 0; i < mContentWorkstepTabView.getAdapter().getItemCount(); i++) {
                updateListFragmentAtPosition(i, true, false);
            }

            prepareViewSettings();
        }
    }

    /**
     * Position is a page index in the chosen pager, not a mode byte. setupAllSettings also
     * re-applies the category button and sidebar highlight.
     */
    public void updateListFragmentAtPosition(int position, boolean workstepSpecific, boolean setupAllSettings) {
        if (workstepSpecific && null != mContentWorkstepTabView) {
            NavigationDrawerSpecificWorkstepTabPagerAdapter adapter = (NavigationDrawerSpecificWorkstepTabPagerAdapter) mContentWorkstepTabView.getAdapter();
            if (null != adapter) {
                adapter.updateItem(position);
            }
        } else if (null != mContentTabView) {
            // Without templates, general-pager position 2 is shifted to 1. For example, a refresh
            // aimed at page 2 (the sync list) updates adapter item 1 instead.
            if (!mTemplateUsageEnabled && position == 2) {
                position--;
            }
            NavigationDrawerTabPagerAdapter adapter = (NavigationDrawerTabPagerAdapter) mContentTabView.getAdapter();
            if (null != adapter) {
                adapter.updateItem(position);
            }
        }

        if (setupAllSettings) {
            prepareViewSettings();
        }
    }

    /**
     * Updates the fragment list at the viewpager position of the given mode.
     *
     * @param newCurMode The new current mode.
     */
    public void updateListFragmentAtPosition(NavigationDrawerModes newCurMode) {
        // convertModeToByte returns -1 for modes it does not map, and the range check then skips
        // the update.
        byte modeAsByte = convertModeToByte(newCurMode);
        if (modeAsByte >= 0 && modeAsByte <= 4) {

            boolean isWorkstepSpecific = isModeWorkstepSpecific(newCurMode);
            if (isWorkstepSpecific) {
                // Converts the mode byte into a workstep-pager index. TaskList becomes 3 − 3 = 0,
                // and AttachmentList becomes 4 − 3 = 1.
                modeAsByte = (byte) (modeAsByte - 3);
            }

            updateListFragmentAtPosition(modeAsByte, isWorkstepSpecific, true);
        }
    }

    /**
     * Resets the workstep and refresh the corresponding layout files.
     */
    public void reset() {
        // Clears the static workstep directly, then setWorkstep(null) clears it again and
        // refreshes every page.
        mWorkstep = null;
        setWorkstep(null);
    }

    /**
     * Attaches both adapters and builds a TabLayoutMediator for each pager, so tab icons and
     * titles come from the fragments the adapters return.
     */
    public void setViewPagerAdapter(NavigationDrawerTabPagerAdapter adapter, NavigationDrawerSpecificWorkstepTabPagerAdapter workstepSpecificAdapter) {
        if (null != mContentTabView) {
            mContentTabView.setAdapter(adapter);

            // Standalone apps get no mediator for the general pager, and handleViewPagerVisibility
            // also keeps its tab layout hidden there.
            if (!AppContext.isStandaloneApp() && null != mContentTabViewTabLayout) {
                mContentTabViewTabLayoutMediator = new TabLayoutMediator(mContentTabViewTabLayout, mContentTabView, (tab, position) -> {
                    if (null != adapter) {
                        try {
                            // The first general page is a WorkstepDocumentTabFragment and the
                            // later pages are NavigationDrawerTabFragment, so each needs its own
                            // cast; a failing cast only leaves that tab without icon or text.
                            if (position == 0) {
                                final WorkstepDocumentTabFragment item = (WorkstepDocumentTabFragment) adapter.getItem(position);
                                tab.setIcon(item.getDrawable());
                                tab.setText(item.getTitle());
                            } else {
                                final NavigationDrawerTabFragment item = (NavigationDrawerTabFragment) adapter.getItem(position);
                                tab.setIcon(item.getDrawable());
                                tab.setText(item.getTitle());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // attach populates the tabs immediately from the adapter's current item count.
                mContentTabViewTabLayoutMediator.attach();
            }
        }

        if (null != mContentWorkstepTabView) {
            mContentWorkstepTabView.setAdapter(workstepSpecificAdapter);

            if (null != mContentWorkstepTabViewTabLayout) {
                mContentWorkstepTabViewTabLayoutMediator = new TabLayoutMediator(mContentWorkstepTabViewTabLayout, mContentWorkstepTabView, (tab, position) -> {
                    if (null != workstepSpecificAdapter) {
                        try {
                            final NavigationDrawerTabFragment item = workstepSpecificAdapter.getItem(position);
                            tab.setIcon(item.getDrawable());
                            tab.setText(item.getTitle());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                mContentWorkstepTabViewTabLayoutMediator.attach();
            }
        }
    }

    private void notifyViewPager() {
        if (null != mContentTabView && null != mContentTabView.getAdapter()) {
            // A full data-set change makes each pager rebind its pages after a mode switch.
            mContentTabView.getAdapter().notifyDataSetChanged();
        }

        if (null != mContentWorkstepTabView && null != mContentWorkstepTabView.getAdapter()) {
            mContentWorkstepTabView.getAdapter().notifyDataSetChanged();
        }
    }

    // ***********************************************************************************************
    // mode of viewpager
    // ***********************************************************************************************

    public boolean getTabWorkstepSpecific() {
        return mIsTabWorkstepSpecific;
    }

    /**
     * Only sets the flag; unlike definePager, it does not change pager visibility.
     */
    public void setTabWorkstepSpecific(boolean value) {
        mIsTabWorkstepSpecific = value;
    }

    /**
     * Defines the current mode depended on the given {@code mode} byte
     * and sets the corresponding ViewPager on visible or invisible.
     *
     * @param mode             The current mode as byte: <br>
     *                         * 0 for FileList/WorkstepList; <br>
     *                         * 1 for TemplateList; <br>
     *                         * 2 for SyncStateList; <br>
     *                         * 3 for TaskList; <br>
     *                         * 4 for AttachmentList;
     */
    public void definePager(int mode) {
        // A mode outside 0–4 yields false, which switches to the general pager.
        boolean workstepSpecificPager = false;
        if (mode >= 0 && mode <= 2) {
            workstepSpecificPager = false;
        } else if (mode >= 3 && mode <= 4) {
            workstepSpecificPager = true;
        }

        // Returning when the pager kind is unchanged avoids toggling visibility on every mode
        // change within the same pager.
        if (workstepSpecificPager == mIsTabWorkstepSpecific) {
            return;
        }

        mIsTabWorkstepSpecific = workstepSpecificPager;
        handleViewPagerVisibility();
    }

    public void handleViewPagerVisibility() {
        if (null != mContentTabView) {
            // Exactly one pager is VISIBLE at a time; the other is GONE so it takes no space.
            mContentTabView.setVisibility((mIsTabWorkstepSpecific) ? View.GONE : View.VISIBLE);

            if (null != mContentTabViewTabLayout) {
                // The general tab layout also needs a non-standalone app, matching the mediator
                // condition in setViewPagerAdapter.
                mContentTabViewTabLayout.setVisibility(((!AppContext.isStandaloneApp()) && (!mIsTabWorkstepSpecific)) ? View.VISIBLE : View.GONE);
            }
        }

        if (null != mContentWorkstepTabView) {
            mContentWorkstepTabView.setVisibility((mIsTabWorkstepSpecific) ? View.VISIBLE : View.GONE);

            if (null != mContentWorkstepTabViewTabLayout) {
                mContentWorkstepTabViewTabLayout.setVisibility((mIsTabWorkstepSpecific) ? View.VISIBLE : View.GONE);
            }
        }
    }

    public byte convertModeToByte(NavigationDrawerModes mode) {
        // Standalone apps map only the workstep, task and attachment lists; TemplateList and
        // SyncStateList fall through to -1 there.
        if (AppContext.isStandaloneApp()) {
            if (mode == NavigationDrawerModes.WorkstepList) {
                return NavigationDrawerTabFragment.M_MODE_FILES;
            }
            if (mode == NavigationDrawerModes.TaskList) {
                return NavigationDrawerTabFragment.M_MODE_TASKS;
            }
            if (mode == NavigationDrawerModes.AttachmentList) {
                return NavigationDrawerTabFragment.M_MODE_ATTACHMENTS;
            }
        } else {
            if (mode == NavigationDrawerModes.WorkstepList) {
                return NavigationDrawerTabFragment.M_MODE_FILES;
            }
            if (mode == NavigationDrawerModes.TemplateList) {
                return NavigationDrawerTabFragment.M_MODE_TEMPLATE;
            }
            if (mode == NavigationDrawerModes.SyncStateList) {
                return NavigationDrawerTabFragment.M_MODE_SYNC;
            }
            if (mode == NavigationDrawerModes.TaskList) {
                return NavigationDrawerTabFragment.M_MODE_TASKS;
            }
            if (mode == NavigationDrawerModes.AttachmentList) {
                return NavigationDrawerTabFragment.M_MODE_ATTACHMENTS;
            }
        }

        // -1 marks an unmapped mode, and callers that range-check 0–4 reject it.
        return -1;
    }

    /**
     * TaskList and AttachmentList are the only modes that return true; every other mode, including
     * null, returns false.
     */
    public boolean isModeWorkstepSpecific(NavigationDrawerModes mode) {
        if (mode == NavigationDrawerModes.WorkstepList
                || mode == NavigationDrawerModes.TemplateList
                || mode == NavigationDrawerModes.SyncStateList) {
            return false;
        }

        if (mode == NavigationDrawerModes.TaskList
                || mode == NavigationDrawerModes.AttachmentList) {
            return true;
        }

        return false;
    }

    // ***********************************************************************************************
    // sidebar
    // ***********************************************************************************************

    private void setTabIndicatorsSideBar() {
        final int colorSelected = ContextCompat.getColor(AppContext.mContext, R.color.pressed_significant);
        final int color = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_sidebar_color);

        // Both highlights stay off while the workstep-specific pager is shown, since those pages
        // have no sidebar tab.
        boolean fileTab = false, templateTab = false;

        if (!mIsTabWorkstepSpecific && null != mContentTabView) {
            // General page 0 highlights the file tab and page 1 the template tab; page 2 or higher
            // highlights neither.
            if (mContentTabView.getCurrentItem() == 0) {
                fileTab = true;
            } else if (mContentTabView.getCurrentItem() == 1) {
                templateTab = true;
            }
        }

        if (null != mFileTab) {
            if (fileTab) {
                mFileTab.setBackgroundColor(colorSelected);
            } else {
                mFileTab.setBackgroundColor(color);
            }
        }

        if (null != mTemplateTab) {
            if (templateTab) {
                mTemplateTab.setBackgroundColor(colorSelected);
            } else {
                mTemplateTab.setBackgroundColor(color);
        }
    }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden sidebar frees its width for the pager content.
     */
    public void showSideBar(boolean show) {
        if (null != mNavSideBar) {
            if (show) {
                mNavSideBar.setVisibility(View.VISIBLE);
            } else {
                mNavSideBar.setVisibility(View.GONE);
            }
        }
    }

    // ***********************************************************************************************
    // ViewPager
    // ***********************************************************************************************

    private ViewPager2.OnPageChangeCallback mViewPagerPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(final int position, float positionOffset,
                                   int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int pos) {
            // Pages outside 0–4 are ignored, matching the mode range used by setCurMode.
            if (!(pos < 0 || pos > 4)) {
                if (mIsTabWorkstepSpecific && null != mContentWorkstepTabView) {
                    // Only the pager currently marked as active is driven, chosen by
                    // mIsTabWorkstepSpecific rather than by which pager raised the event.
                    mContentWorkstepTabView.setCurrentItem(pos, true);
                } else if (null != mContentTabView) {
                    mContentTabView.setCurrentItem(pos, true);

                    if (!AppContext.isStandaloneApp()) {
                        // True here means the tab layout becomes VISIBLE. It is
                        // shown on any page after 0, and on page 0 only while
                        // mContentTabViewTitleStripShouldBeVisible is set.
                        boolean showTitleStrip = false;
                         if (pos > 0) {
                             showTitleStrip = true;
                         }

                         // For example, with the flag false, page 0 hides the tab layout while
                         // page 1 shows it.
                         showTitleStrip |= mContentTabViewTitleStripShouldBeVisible;
                        mContentTabViewTabLayout.setVisibility((true == showTitleStrip) ? View.VISIBLE : View.GONE);
                    }
                }

                // Refreshes the sidebar highlight after each page selection, so a swipe updates it
                // just as a tab click does.
                prepareViewSettings();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }
    };

    // ***********************************************************************************************
    // Helper
    // ***********************************************************************************************

    @Override
    public void handleTitleStripVisibility(boolean showTitleStrip) {
        // When the folder-hiding resource flag is off, requests are ignored, and the flag is
        // forced true so page 0 shows the tab layout again on the next page selection.
        boolean hideTitleStripInFolders = AppContext.mResources.getBoolean(R.bool.pref_default_hide_title_strip_in_folder_hierarchie);
        if (mContentTabViewTabLayout != null) {
            if(hideTitleStripInFolders) {
                mContentTabViewTitleStripShouldBeVisible = showTitleStrip;
                // The stored flag is applied immediately as well as kept, so later page selections
                // respect it.
                mContentTabViewTabLayout.setVisibility((showTitleStrip) ? View.VISIBLE : View.GONE);
            } else {
                mContentTabViewTitleStripShouldBeVisible = true;
            }
        }
    }

    public void setMargin(int left, int top, int right, int bottom) {
        if (null != mNavigationDrawerContainer) {
            // The cast requires the container's layout params to be RelativeLayout.LayoutParams,
            // as they are when its parent is a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNavigationDrawerContainer.getLayoutParams();
            params.leftMargin = left;
            params.topMargin = top;
            params.rightMargin = right;
            params.bottomMargin = bottom;
            // The modified params are set back and a layout pass is requested, so the new margins
            // take effect.
            mNavigationDrawerContainer.setLayoutParams(params);
            mNavigationDrawerContainer.requestLayout();
        }
    }

}
