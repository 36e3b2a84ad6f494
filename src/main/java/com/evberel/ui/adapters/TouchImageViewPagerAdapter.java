/*
 * Adapter for a pager of zoomable page views. Each position shows either one screensaver bitmap or
 * the bitmap reference at that index. Views are built in code with the shared document view as
 * parent. Binding tells each view its index, and recycling drops its bitmap so memory can be
 * reclaimed.
 */
package com.evberel.ui.adapters;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature.BitmapReference;
import com.evberel.ui.TouchImageView;

import java.util.Vector;

public class TouchImageViewPagerAdapter extends RecyclerView.Adapter<TouchImageView.TouchImageViewHolder> {

    private Bitmap mScreenSaverBitmap;
    private Vector<BitmapReference> mBitmapRef;

    /**
     * Leaves both fields null, so getItemCount returns 0.
     */
    public TouchImageViewPagerAdapter() {

    }

    /**
     * The single null entry makes the vector branch of getItemCount report one page.
     */
    public TouchImageViewPagerAdapter(Bitmap screenSaver) {
        mScreenSaverBitmap = screenSaver;
        mBitmapRef = new Vector<BitmapReference>();
        mBitmapRef.add(null);
    }

    public TouchImageViewPagerAdapter(Vector<BitmapReference> aktBitmapRefVector) {
        mBitmapRef = aktBitmapRefVector;
    }

    /**
     * Replaces the bitmap references and refreshes all views. A null vector is ignored.
     *
     * @param vector
     */
    public void updateViewsFromBitmapRefVector(Vector<BitmapReference> vector) {
        if (vector == null)
            return;

        // Replaces the vector itself rather than copying it, so later changes by the caller show
        // after the next refresh.
        mBitmapRef = vector;
        notifyDataSetChanged();
    }

    @Override
    public TouchImageView.TouchImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        TouchImageView touchView = new TouchImageView(parent.getContext());
        touchView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        touchView.setParent(AppMembers.sDocumentView);

        return new TouchImageView.TouchImageViewHolder(touchView);
    }

    @Override
    public void onBindViewHolder(TouchImageView.TouchImageViewHolder holder, int position) {
        // let the touch img view remember to which bitmapindex it belongs
        final TouchImageView touchView = holder.mTouchImageView;

        touchView.setAktBitmapIndex(position);

        try {
            // A set screensaver wins on every position; with both fields null the view gets a null
            // bitmap. An index out of range is caught and printed, leaving the view as it was.
            if (mBitmapRef == null || mScreenSaverBitmap != null) {
                touchView.setImageBitmap(mScreenSaverBitmap);
            } else {
                touchView.setBitmapReference(mBitmapRef.get(position));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The vector size takes precedence; a screensaver alone counts as one page.
        if (mBitmapRef != null)
            return mBitmapRef.size();
        else if (mScreenSaverBitmap != null)
            return 1;
        else
            return 0;
    }

    @Override
    public void onViewRecycled(TouchImageView.TouchImageViewHolder holder) {
        super.onViewRecycled(holder);

        final TouchImageView touchView = holder.mTouchImageView;
        if (touchView != null) {
            SIGNificantLog.d("TouchImageViewPager destroyItem -> Can I haz memory? ... dumping Bitmap #" + touchView.mBitmapIndex);
            // Clears the recycled view's bitmap; the next bind sets the image again.
            touchView.setImageBitmap(null);
        }
    }
}
