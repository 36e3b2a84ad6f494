/*
 * Supplies the decoration with header views, one per header id, and builds each one on its first
 * request. The adapter creates and binds a holder for the requested position, and the view is
 * measured against the parent's size, laid out at the origin and stored. Later requests for any
 * position with the same id return the stored view unchanged until invalidate empties the map.
 */
package com.evberel.recyclerview.stickyheaders.caching;

import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evberel.recyclerview.stickyheaders.StickyRecyclerHeadersAdapter;
import com.evberel.recyclerview.stickyheaders.util.OrientationProvider;

/**
 * Keeps one measured and laid out header view per header id. A header fills the list's cross
 * axis (its height in a horizontal list, its width in a vertical one).
 */
public class HeaderViewCache implements HeaderProvider {

    private final StickyRecyclerHeadersAdapter mAdapter;
    private final OrientationProvider mOrientationProvider;
    private final LongSparseArray<View> mHeaderViews = new LongSparseArray<>();

    public HeaderViewCache(StickyRecyclerHeadersAdapter adapter, OrientationProvider orientationProvider) {
        mAdapter = adapter;
        mOrientationProvider = orientationProvider;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getHeader(RecyclerView parent, int position) {
        long headerId = mAdapter.getHeaderId(position);

        // The key is the header id, not the position, so all items of a group share one view,
        // bound with whichever position was asked for first.
        View header = mHeaderViews.get(headerId);
        if (header == null) {
            RecyclerView.ViewHolder viewHolder = mAdapter.onCreateHeaderViewHolder(parent);
            mAdapter.onBindHeaderViewHolder(viewHolder, position);
            header = viewHolder.itemView;
            // getChildMeasureSpec below reads width and height from the layout params, so a header
            // view without params is given wrap-content in both directions.
            if (header.getLayoutParams() == null)
                header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            int widthSpec;
            int heightSpec;
            // The cross axis is fixed at the parent's size and the scroll axis is left
            // unspecified, so a wrap-content header takes its natural length along the scroll
            // axis. getChildMeasureSpec subtracts the parent's padding.
            if (mOrientationProvider.getOrientation(parent) == LinearLayoutManager.VERTICAL) {
                widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
                heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            } else {
                widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.UNSPECIFIED);
                heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY);
            }

            int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
            int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);
            header.measure(childWidth, childHeight);
            // The view is laid out at the origin; drawHeader moves it into place by translating
            // the canvas.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

            mHeaderViews.put(headerId, header);
        }
        return header;
    }

    @Override
    public void invalidate() {
        mHeaderViews.clear();
    }
}
