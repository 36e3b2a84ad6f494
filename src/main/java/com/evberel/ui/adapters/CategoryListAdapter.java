/*
 * Supplies rows for a list of folder categories, each showing a color marker and the category
 * label. The label appears as plain text, or as a checkbox in filter mode. The checked state lives
 * in a boolean array indexed by row position and sized once from the category list. getView binds
 * the row; getDropDownView reuses it, sets the background and installs the checkbox listener,
 * which writes into that array and passes the whole array to the registered
 * MultiSelectionSpinnerListener. Callers can swap in a same-length array with
 * setCategoryFilterArray and read it back with getCategoryFilterArray.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.MultiSelectionSpinnerListener;
import com.evberel.signature.FolderCategory;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature_sdk.R;

public class CategoryListAdapter extends ArrayAdapter<String> {

    /**
     * Checked state per row. Its length is fixed at construction from the category list size, so
     * rows added to the list later have no entry.
     */
    private boolean[] mCategoryFilter;
    /**
     * Row position whose checkbox getView makes non-clickable and getDropDownView makes clickable
     * again.
     */
    public int mDisplayedSearchLabelIndex = 6;

    private FolderCategoryList mCategoryList;

    private boolean mUseFilter;

    private MultiSelectionSpinnerListener mMultiSelectionListener;

    public CategoryListAdapter(FolderCategoryList categoryList) {
        this(categoryList, false);
    }

    public CategoryListAdapter(FolderCategoryList categoryList, boolean useFilter) {
        // No items are handed to the superclass; getCount and getView read mCategoryList directly.
        super(AppContext.mCurrentActivity, R.layout.category_list_item);

        mCategoryList = categoryList;

        mCategoryFilter = new boolean[categoryList.getSize()];
        mUseFilter = useFilter;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryContainer container;
        // On first use the row is inflated and its three child views are cached in a holder;
        // recycled views get the holder back from their tag.
        if (convertView == null) {
            LayoutInflater layoutInflater = AppContext.getLayoutInflater(true);
            convertView = layoutInflater.inflate(R.layout.category_list_item, null);
            container = new CategoryContainer();

            container.mCategoryColor = (ImageView) convertView.findViewById(R.id.category_list_color);
            container.mCategoryName = (TextView) convertView.findViewById(R.id.category_list_title);
            container.mCategoryFilter = (CheckBox) convertView.findViewById(R.id.category_list_check);

            convertView.setTag(container);
        } else {
            container = (CategoryContainer) convertView.getTag();
        }

        try {
            FolderCategory category = mCategoryList.get(position);
            container.mCategoryName.setText(category.getLabel());

            if (mUseFilter) {
                container.mCategoryName.setVisibility(View.GONE);
                container.mCategoryFilter.setVisibility(View.VISIBLE);
                container.mCategoryFilter.setText(category.getLabel());
                // The old listener is removed before setChecked, so restoring a recycled row's
                // state does not fire a listener bound to another position.
                container.mCategoryFilter.setOnCheckedChangeListener(null);
                // Rows past the end of the filter array show as unchecked instead of throwing.
                container.mCategoryFilter.setChecked(position < mCategoryFilter.length && mCategoryFilter[position]);

                // the displayed search label option is not clickable here
                if (position == mDisplayedSearchLabelIndex) {
                    container.mCategoryFilter.setClickable(false);
                }
            } else {
                container.mCategoryName.setVisibility(View.VISIBLE);
                container.mCategoryFilter.setVisibility(View.GONE);
            }

            int color = category.getColor();
            // A color value of 0 hides the marker. INVISIBLE rather than GONE keeps its space, so
            // labels stay aligned.
            if (color != 0) {
                container.mCategoryColor.setVisibility(View.VISIBLE);
                container.mCategoryColor.setColorFilter(color);
            } else {
                container.mCategoryColor.setVisibility(View.INVISIBLE);
            }

        } catch (Exception ex) {
            // Any failure while binding is printed, and the partly bound view is still returned.
            ex.printStackTrace();
        }

        return convertView;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        View v = getView(position, convertView, parent);
        CategoryContainer container = (CategoryContainer) v.getTag();

        int textBackgroundColor = Color.WHITE;

        if (position == mDisplayedSearchLabelIndex) {
            container.mCategoryFilter.setClickable(true);
        }

        // Only filter mode gets the search background and a live listener; otherwise rows stay
        // white.
        if (mUseFilter) {
            textBackgroundColor = ContextCompat.getColor(AppContext.mContext, R.color.search_view_bgcolor);
            container.mCategoryFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes into whichever array is currently held, so an array accepted by
                    // setCategoryFilterArray is updated in place and that same array is passed to
                    // the listener.
                    mCategoryFilter[position] = isChecked;
                    SIGNificantLog.d(position + " -> " + isChecked);
                    if (mMultiSelectionListener != null) {
                        mMultiSelectionListener.onSelectionChanged(mCategoryFilter);
                    }
                }
            });
        }

        v.setBackgroundColor(textBackgroundColor);

        return v;
    }

    @Override
    public int getCount() {
        // A null list yields an empty adapter.
        if (mCategoryList == null) {
            return 0;
        }
        return mCategoryList.getSize();
    }

    public void setCategoryFilterArray(boolean[] filterArray) {
        if (mCategoryFilter != null && filterArray != null) {
            // A null array or one of a different length is ignored and the current array is kept.
            // An accepted array is held by reference, not copied.
            if (mCategoryFilter.length == filterArray.length) {
                mCategoryFilter = filterArray;
            }
        }
    }

    public boolean[] getCategoryFilterArray() {
        // Returns the live array, so changes the caller makes show in the checkboxes the next time
        // rows are bound.
        return mCategoryFilter;
    }

    public void setMultiSelectionSpinnerListener(MultiSelectionSpinnerListener listener) {
        mMultiSelectionListener = listener;
    }

	/*
     * View Holder to avoid long scrolling processes
	 */
    public static class CategoryContainer {
        public ImageView mCategoryColor;
        public TextView mCategoryName;
        public CheckBox mCategoryFilter;
    }
}
