/*
 * Backs a color picker spinner whose colors and display names come from two resource arrays paired
 * by index; each row shows a swatch and a name. The row whose color matches mUsedColor in red,
 * green and blue is highlighted. setColor changes that color and redraws the rows, and
 * getCurrentItemPosition looks the color up by index.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;

public class ColorListAdapter extends ArrayAdapter<String> {
    public int[] mColors;
    public String[] mColorNames;

    /**
     * Color whose row is highlighted; it is blue until setColor is called.
     */
    public int mUsedColor = Color.BLUE;

    private int mTextColor;

    public ColorListAdapter(Context context, int colorArrayId, int colorNameArrayId) {
        this(context, colorArrayId, colorNameArrayId, Color.BLACK);
    }

    public ColorListAdapter(Context context, int colorArrayId, int colorNameArrayId, int textColor) {
        super(context, R.layout.color_spinner_item_container);
        // Dropdown and closed views share one layout, and both paths go through the private
        // getView.
        setDropDownViewResource(R.layout.color_spinner_item_container);

        try {
            mTextColor = textColor;
            mColors = AppContext.mResources.getIntArray(colorArrayId);
            mColorNames = AppContext.mResources.getStringArray(colorNameArrayId);
        } catch (Exception ex) {
            ex.printStackTrace();
            mColors = new int[0];
            mColorNames = new String[0];
        }
    }

    @SuppressLint("InflateParams")
    private View getView(int position, View convertView, ViewGroup parent, boolean isDropDown) {
        ColorSpinnerContainer container;
        if (convertView == null) {
            LayoutInflater layoutInflater = AppContext.getLayoutInflater(true);
            convertView = layoutInflater.inflate(R.layout.color_spinner_item_container, null);
            container = new ColorSpinnerContainer();

            container.mColorItem = (ImageView) convertView.findViewById(R.id.color_spinner_color_view);
            container.mColorName = (TextView) convertView.findViewById(R.id.color_spinner_color_name);
            container.mColorLayout = (LinearLayout) convertView.findViewById(R.id.color_spinner_container);

            convertView.setTag(container);
        } else {
            container = (ColorSpinnerContainer) convertView.getTag();
        }

        try {
            // An out-of-range position throws here and is printed, leaving a recycled row with its
            // earlier content.
            int color = mColors[position];
            container.mColorItem.setBackgroundColor(color);
            container.mColorName.setText(mColorNames[position]);
            container.mColorName.setTextColor(mTextColor);

            // Alpha is forced to 255 on both sides, so only RGB is compared. For example,
            // 0x80FF0000 and 0xFFFF0000 both become 0xFFFF0000, and the row is highlighted.
            if (Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)) ==
                    Color.argb(255, Color.red(mUsedColor), Color.green(mUsedColor), Color.blue(mUsedColor))) {
                container.mColorLayout.setBackgroundColor(ContextCompat.getColor(AppContext.mContext, R.color.color_picker_highlight_color));
            } else {
                container.mColorLayout.setBackgroundColor(Color.WHITE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, true);
    }

    @Override
    public int getCount() {
        if (mColors != null && mColorNames != null) {
            // If the arrays differ in length, only the pairs present in both are shown: 5 colors
            // and 4 names give 4 rows.
            return Math.min(mColors.length, mColorNames.length);
        }
        return 0;
    }

    public void setColor(int color) {
        mUsedColor = color;
        // Triggers a rebind so the highlight moves to the new color.
        notifyDataSetChanged();
    }

    public int getCurrentItemPosition() {
        if (mColors != null) {
            for (int i = 0; i < mColors.length; i++) {
                // Uses an exact int comparison that includes alpha, unlike the row highlight. A
                // color differing only in alpha is highlighted in the list but gives -1 here.
                if (mColors[i] == mUsedColor) {
                    return i;
                }
            }
        }
        return -1;
    }

	/*
     * View Holder to avoid long scrolling processes
	 */
    public static class ColorSpinnerContainer {
        public ImageView mColorItem;
        public LinearLayout mColorLayout;
        public TextView mColorName;
    }
}
