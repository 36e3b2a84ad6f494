/*
 * Fills navigation drawer rows from its own list of NavigationDrawerItem, kept in mItems rather
 * than in ArrayAdapter's storage, so getCount, getItem and getView all read mItems. A null list
 * passed to the constructor is replaced by a one-element list holding a default item. getView
 * inflates a row once, caches its child views in a NavigationDrawerItemContainer stored as the
 * view tag, and on each bind sets the icon tints, the item name and the required flag.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.adapters.NavigationDrawerAdapterContainer.NavigationDrawerItemContainer;

import java.util.ArrayList;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerItem> {

    protected boolean mSyncButtonEnabled;
    protected ArrayList<NavigationDrawerItem> mItems;

    public NavigationDrawerAdapter(final ArrayList<NavigationDrawerItem> list) {
        // Passing no objects to super leaves ArrayAdapter's own list empty; the overrides below
        // supply the data.
        super(AppContext.mCurrentActivity, R.layout.nav_drawer_item);

        if (null != list) {
            setItemList(list);
        } else {
            ArrayList<NavigationDrawerItem> tmpList = new ArrayList<>();
            tmpList.add(new NavigationDrawerItem());
            setItemList(tmpList);
        }
    }

    /**
     * Stores the given list itself, not a copy, and does not notify observers; a bound list view
     * shows the change only after notifyDataSetChanged.
     */
    public void setItemList(final ArrayList<NavigationDrawerItem> list) {
        mItems = list;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position,
                        final View convertView,
                        final ViewGroup parent) {
        NavigationDrawerItemContainer cCurrentItemContainer;
        final View vCurrentView;

        NavigationDrawerItem item;

        // A new row is inflated without a parent and every child view is looked up once; later
        // binds of a recycled row reuse the holder from its tag.
        if(null == convertView) {
            vCurrentView = AppContext.getLayoutInflater(true).inflate(R.layout.nav_drawer_item, null);
            cCurrentItemContainer = new NavigationDrawerItemContainer();

            cCurrentItemContainer.mDrawerItemContainer = vCurrentView.findViewById(R.id.nav_drawer_item_container);
            cCurrentItemContainer.mIcon = vCurrentView.findViewById(R.id.nav_drawer_item_icon);
            cCurrentItemContainer.mIconProgress = vCurrentView.findViewById(R.id.nav_drawer_item_progress);
            cCurrentItemContainer.mSync = vCurrentView.findViewById(R.id.nav_drawer_item_sync);
            cCurrentItemContainer.mDelete = vCurrentView.findViewById(R.id.nav_drawer_item_delete);
            cCurrentItemContainer.mHasAttachment = vCurrentView.findViewById(R.id.nav_drawer_has_attachments);
            cCurrentItemContainer.mName = vCurrentView.findViewById(R.id.nav_drawer_item_name);
            cCurrentItemContainer.mRequired = vCurrentView.findViewById(R.id.nav_drawer_item_reqired_flag);
            cCurrentItemContainer.mOpenTasks = vCurrentView.findViewById(R.id.nav_drawer_item_opentasks);
            cCurrentItemContainer.mCreationDate = vCurrentView.findViewById(R.id.nav_drawer_item_creationdate);
            cCurrentItemContainer.mExpireDate = vCurrentView.findViewById(R.id.nav_drawer_item_expiredate);
            cCurrentItemContainer.mTitleContainer = vCurrentView.findViewById(R.id.nav_drawer_item_titlecontainer);
            cCurrentItemContainer.mExtraContainer = vCurrentView.findViewById(R.id.nav_drawer_item_extracontainer);
            cCurrentItemContainer.mIconLayout = vCurrentView.findViewById(R.id.nav_drawer_item_icon_layout);
            cCurrentItemContainer.mDescriptionLayout = vCurrentView.findViewById(R.id.nav_drawer_item_description_layout);
            cCurrentItemContainer.mActionItemlayout = vCurrentView.findViewById(R.id.nav_drawer_item_action_icon_layout);
            cCurrentItemContainer.mProgressBar = vCurrentView.findViewById(R.id.nav_drawer_syncstate_progress);

            // The progress bar tint is applied once at inflation since it does not depend on the
            // item; rows without a progress bar or progress drawable skip it.
            if (null != cCurrentItemContainer.mProgressBar &&
                null != cCurrentItemContainer.mProgressBar.getProgressDrawable()) {
                cCurrentItemContainer.mProgressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(AppContext.mContext, R.color.progressbar_color_horizontal),  PorterDuff.Mode.SRC_IN);
            }
            vCurrentView.setTag(cCurrentItemContainer);
        } else {
            vCurrentView = convertView;
            cCurrentItemContainer = (NavigationDrawerItemContainer) vCurrentView.getTag();
        }

        // Any exception while binding, such as a position beyond mItems, is swallowed and the view
        // is returned showing whatever it held before.
        try {
            item = mItems.get(position);

            // Sync and delete icons get the same drawer icon color on every bind.
            int iNavIconColor = ContextCompat.getColor(AppContext.mContext, R.color.nav_drawer_icon_color);
            cCurrentItemContainer.mSync.setColorFilter(iNavIconColor);
            cCurrentItemContainer.mDelete.setColorFilter(iNavIconColor);
            cCurrentItemContainer.mName.setText(item.getName());

            //---------------------------------------------------------------------------------------------
            // show required flag if needed
            //---------------------------------------------------------------------------------------------
            if (!item.isRequired()) {
                // Visibility is set in both branches because a recycled row may still show the
                // flag; bringToFront keeps the flag drawn above siblings that overlap it in its
                // parent.
                cCurrentItemContainer.mRequired.setVisibility(View.GONE);
            } else {
                cCurrentItemContainer.mRequired.setVisibility(View.VISIBLE);
                cCurrentItemContainer.mRequired.bringToFront();
            }
        } catch (Exception e) {

        }
        return vCurrentView;
    }

    @Override
    public NavigationDrawerItem getItem(final int position) {
        NavigationDrawerItem theItem;

        // Out-of-range positions return null rather than throwing.
        if(position >= 0 && position < mItems.size()) {
            theItem = mItems.get(position);
        } else {
            theItem = null;
        }

        return theItem;
    }

    @Override
    public int getCount() {
        // With mItems null the count is -1; otherwise it is the list size, for example 1 for the
        // default list built from a null constructor argument.
        return mItems != null ? mItems.size() : -1;
    }
}
