/*
 * Abstract list fragment that serves as the base for the navigation drawer tabs. Each subclass has
 * a byte mode that selects its title and decides which items addItem keeps; the mode travels in
 * the arguments bundle under BUNDLE_TAG_MODE. onCreate restores the mode and starts an empty list,
 * and onActivityCreated installs the adapter and then calls update. setItems and listChanged add a
 * placeholder NavigationDrawerItem whenever no items remain, so the list always shows at least one
 * row.
 */
package com.evberel.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.adapters.NavigationDrawerAdapter;

import java.util.ArrayList;

public abstract class NavigationDrawerTabFragment extends ListFragment {

    /**
     * The mode values also serve as indices into array_tab_titles in getTitle, and as the item
     * types that addItem accepts.
     */
    public static final byte M_MODE_FILES = 0x00;

    public static final byte M_MODE_TEMPLATE = 0x01;

    public static final byte M_MODE_SYNC = 0x02;

    public static final byte M_MODE_TASKS = 0x03;

    public static final byte M_MODE_ATTACHMENTS = 0x04;

    public static final byte M_HIGHEST_MODE = M_MODE_ATTACHMENTS;
    static final String BUNDLE_TAG_MODE = "MODE"; //NON-NLS

    protected byte mCurMode;
    protected ArrayList<NavigationDrawerItem> mItems;

    /**
     * Creates a new instance of <code>NavigationDrawerTabFragment</code>.
     */
    public NavigationDrawerTabFragment() {
        super();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode is restored from the arguments before the list is created, which replaces any
        // list set up in a factory method.
        this.retainData();
        this.initializeArrayList();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * @see Fragment#onActivityCreated(Bundle)
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before update runs, because update pushes items into it.
        this.setListAdapter();
        this.update();
    }

    public abstract void setListAdapter();

    public abstract void update();

    public abstract Drawable getDrawable();

    public String getTitle() {
        // A fixed placeholder title is used while resources are not available yet.
        if (AppContext.mResources == null)
            return "..........";

        // The mode indexes the title array; for example M_MODE_ATTACHMENTS (4) picks the fifth
        // entry, and an array shorter than that throws ArrayIndexOutOfBoundsException.
        return AppContext.mResources.getStringArray(R.array.array_tab_titles)[mCurMode];
    }

    public NavigationDrawerItem GetbyId(String Id) {
        for (NavigationDrawerItem i : mItems) {
            // Returns the first item whose id equals the given one, or null if none does; an item
            // whose getId returns null throws NullPointerException here.
            if (i.getId().equals(Id)) {
                return i;
            }
        }
        return null;
    }

    public void setItems(final ArrayList<NavigationDrawerItem> items) {
        // Items of other modes are filtered out by addItem; if every one is dropped, a placeholder
        // is added so the list is never empty.
        if (items != null && !items.isEmpty()) {
            this.initializeArrayList();
            for (NavigationDrawerItem item : items) {
                this.addItem(item);
            }

            if (mItems.isEmpty()) {
                mItems.add(new NavigationDrawerItem());
            }

        } else {
            this.initializeArrayList();
            mItems.add(new NavigationDrawerItem());
        }

        // This only swaps in the list without calling notifyDataSetChanged, unlike listChanged.
        if (this.getListAdapter() != null) {
            ((NavigationDrawerAdapter) this.getListAdapter())
                    .setItemList(mItems);
        }
    }

    public ArrayList<NavigationDrawerItem> getItems() {
        return mItems;
    }

    public byte getCurMode() {
        return mCurMode;
    }

    public void setCurMode(final byte curMode) {
        this.mCurMode = curMode;
    }

    public void addItem(final NavigationDrawerItem item) {
        // Keeps items whose type equals the mode or is -1; for example, in attachments mode (4) an
        // item of type 3 is dropped.
        if (item.getType() == mCurMode || item.getType() == -1) {
            mItems.add(item);
        }
    }

    protected void initializeArrayList() {
        // Replaces the list instance instead of clearing it, so the adapter keeps the old list
        // until setItemList is called.
        this.mItems = new ArrayList<NavigationDrawerItem>();
    }

    protected void listChanged() {
        if (this.getListAdapter() != null) {

            final NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) this
                    .getListAdapter();
            if (this.mItems.isEmpty()) {
                this.mItems.add(new NavigationDrawerItem());
            }

            adapter.setItemList(this.mItems);
            adapter.notifyDataSetChanged();

            // getListView throws when the content view does not exist yet; any exception here is
            // ignored, so the adapter is still refreshed.
            try {
                this.getListView().invalidateViews();
            } catch (final Exception localException) {
            }
        }
    }

    protected void retainData() {
        // the fragment has already an arguments object (the one used to create
        // this)
        // retrieve all saved data
        final Bundle b = this.getArguments();
        if (b != null) {
            // getByte returns 0, which is M_MODE_FILES, when the key is missing.
            mCurMode = b.getByte(NavigationDrawerTabFragment.BUNDLE_TAG_MODE);
        }
    }
}
