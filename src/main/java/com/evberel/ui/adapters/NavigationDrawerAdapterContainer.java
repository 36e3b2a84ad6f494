/*
 * Holds view-holder types for navigation drawer rows: NavigationDrawerItemContainer caches the
 * child views of an item row and NavigationDrawerGroupItemContainer those of a group row. Both are
 * package-private static nested classes, so only code in this package can create them.
 * NavigationDrawerAdapter fills an item container when it first inflates a row and keeps it as
 * that view's tag.
 */
package com.evberel.ui.adapters;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NavigationDrawerAdapterContainer {
    /**
     * NavigationDrawerAdapter looks up every field here, but binds item data to only some of them.
     */
    static class NavigationDrawerItemContainer {
        public LinearLayout mDrawerItemContainer;
        public ImageView mIcon;
        public ImageView mIconProgress;
        public ImageView mSync;
        public ImageView mHasAttachment;
        public ImageView mDelete;
        public TextView mName;
        public TextView mRequired;
        public TextView mOpenTasks;
        public TextView mCreationDate;
        public TextView mExpireDate;
        public RelativeLayout mTitleContainer;
        public RelativeLayout mExtraContainer;
        public RelativeLayout mIconLayout;
        public RelativeLayout mDescriptionLayout;
        public LinearLayout mActionItemlayout;
        public ProgressBar mProgressBar;
    }

    static class NavigationDrawerGroupItemContainer {
        public RelativeLayout mGroupItemContainer;
        public ImageView mDeleteAfter;
        public LinearLayout mIndicators;
        public ImageView mExpiresSoon;
        public ImageView mCategoryLabel;

        public RelativeLayout mNameLayout;

        public TextView mName;
        public TextView mNumberDocuments;
        public TextView mNumberUnreadDocuments;

        public LinearLayout mDescription;
    }
}
