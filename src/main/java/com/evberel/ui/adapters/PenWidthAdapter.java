/*
 * Spinner adapter that lists pen widths read from an integer array resource, drawing each width as
 * a bar in the current pen colour whose height equals the width value. The closed spinner and its
 * dropdown share one private getView, and only dropdown rows highlight the width set through
 * setPenWidth. setColor and setPenWidth store their value and call notifyDataSetChanged so visible
 * rows redraw. The count and positions come from the width array rather than from the
 * ArrayAdapter's own item list.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

public class PenWidthAdapter extends ArrayAdapter<Integer> {
    /**
     * Replaced by an empty array if the resource cannot be read, so getCount returns 0 and no rows
     * are built.
     */
    private int[] mPenWidths = null;
    private int mPenColor = Color.BLUE;
    private int mUsedPenWidth;
    public static class PenWidthContainer {
        public ImageView mPenWidth;
        public RelativeLayout mPenWidthContainer;
    }

    public PenWidthAdapter(int resourceId) {
        super(AppContext.mCurrentActivity, R.layout.freehand_annotation_color_width_spinner_item);
        try{
            mPenWidths = AppContext.mResources.getIntArray(resourceId);
        }catch (Exception e) {
            e.printStackTrace();
            mPenWidths = new int[0];
        }
    }

    @SuppressLint("InflateParams")
    private View getView(int position, View convertView, ViewGroup parent, boolean dropDown) {
        PenWidthContainer c;
        View ret;
        // A new view stores its ImageView and container in a tag holder, and recycled views reuse
        // that holder instead of looking the views up again.
        if (convertView == null) {
            c = new PenWidthContainer();
            ret = AppContext.getLayoutInflater(true).inflate(
                    R.layout.freehand_annotation_color_width_spinner_item, null);
            c.mPenWidth = (ImageView) ret.findViewById(R.id.pen_width_item);
            c.mPenWidthContainer = (RelativeLayout) ret.findViewById(R.id.pen_width_container);
            ret.setTag(c);
        } else {
            ret = convertView;
            c = (PenWidthContainer) convertView.getTag();
        }
        try{
            c.mPenWidth.setBackgroundColor(mPenColor);

            RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) c.mPenWidth.getLayoutParams();
            // Layout heights are in pixels, so an array value of 5 draws a bar 5 pixels tall.
            l.height = mPenWidths[position];
            c.mPenWidth.setLayoutParams(l);
            c.mPenWidth.requestLayout();
            c.mPenWidth.invalidate();

            // The bar height is compared with the width in use, so equal values in the array are
            // all highlighted.
            if (dropDown && l.height == mUsedPenWidth) {
                c.mPenWidthContainer.setBackgroundColor(ContextCompat.getColor(
                        AppContext.mContext, R.color.color_picker_highlight_color));
            } else {
                // White is set explicitly because a recycled view may still carry the highlight
                // from another position.
                c.mPenWidthContainer.setBackgroundColor(Color.WHITE);
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return this.getView(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, true);
    }

    @Override
    public int getCount() {
        if(mPenWidths == null)
            return 0;
        return mPenWidths.length;
    }

    @Override
    public int getPosition(Integer item) {
        if(mPenWidths == null)
            return -1;

        // Returns the first index whose width matches; if none matches, the search falls back to
        // the parent's own item list.
        for(int i = 0; i < mPenWidths.length; i++){
            if(mPenWidths[i] == item.intValue()){
                return i;
            }
        }

        return super.getPosition(item);
    }

    public void setColor(int color) {
        this.mPenColor = color;
        notifyDataSetChanged();
    }

    public void setPenWidth(int width) {
        this.mUsedPenWidth = width;
        notifyDataSetChanged();
    }
}
