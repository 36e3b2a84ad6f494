/*
 * Reserves space and draws header views for a linear RecyclerView in two passes. getItemOffsets
 * leaves a gap before the first item of each header group when the adapter asks headers to use up
 * space. onDrawOver then paints the headers on top of the already drawn children. Both passes ask
 * the orientation provider for axis and direction, and both take header views from a
 * HeaderViewCache, so a header is created, bound and measured once per header id until
 * invalidateHeaders clears the cache. Positions are kept as distances from the list's start edge
 * inside the padding and become canvas coordinates only in drawHeader.
 */
package com.evberel.recyclerview.stickyheaders;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evberel.recyclerview.stickyheaders.caching.HeaderProvider;
import com.evberel.recyclerview.stickyheaders.caching.HeaderViewCache;
import com.evberel.recyclerview.stickyheaders.util.LinearLayoutOrientationProvider;
import com.evberel.recyclerview.stickyheaders.util.OrientationProvider;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Draws the headers of a StickyRecyclerHeadersAdapter before the first item of each group. The
 * header of the first visible group sticks to the list's start edge until the next group's
 * header pushes it out. Works with a LinearLayoutManager in either orientation and direction.
 * The cached header views must be invalidated when the adapter's data changes.
 */
public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration {

    private final StickyRecyclerHeadersAdapter mAdapter;
    private final OrientationProvider mOrientationProvider;
    private final HeaderProvider mHeaderProvider;

    public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter) {
        mAdapter = adapter;
        mOrientationProvider = new LinearLayoutOrientationProvider();
        mHeaderProvider = new HeaderViewCache(adapter, mOrientationProvider);
    }

    /**
     * The cache is keyed by header id, so without this call an id would keep its old binding and
     * size after the adapter's data changes.
     */
    public void invalidateHeaders() {
        mHeaderProvider.invalidate();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // RecyclerView reuses the Rect across children, so it is cleared first; every early return
        // below then leaves zero offsets.
        outRect.setEmpty();

        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION || !mAdapter.shouldHeadersUseUpSpace() || !startsNewHeader(position))
            return;

        // The gap equals the header's measured size along the scroll axis. In a reversed layout it
        // goes on the bottom or right side, because adapter order runs from that edge.
        View header = mHeaderProvider.getHeader(parent, position);
        boolean reverse = mOrientationProvider.isReverseLayout(parent);
        if (isVertical(parent)) {
            if (reverse)
                outRect.bottom = header.getHeight();
            else
                outRect.top = header.getHeight();
        } else {
            if (reverse)
                outRect.right = header.getWidth();
            else
                outRect.left = header.getWidth();
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);

        // the visible items in adapter order
        ArrayList<ChildAndPosition> children = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && position < mAdapter.getItemCount())
                children.add(new ChildAndPosition(child, position));
        }
        // getChildAt order need not match adapter order, so sorting by position makes index 0 the
        // first item and lets the lookahead below find the next group start.
        Collections.sort(children);

        for (int i = 0; i < children.size(); i++) {
            ChildAndPosition item = children.get(i);
            boolean first = (i == 0);
            // A header is drawn at the first visible item, whose group may have begun off screen,
            // and at each visible group start. Items with a negative header id are skipped, so a
            // first item without a header gets no sticky header.
            if (!hasHeader(item.mPosition) || !(first || startsNewHeader(item.mPosition)))
                continue;

            View header = mHeaderProvider.getHeader(parent, item.mPosition);
            int headerSize = isVertical(parent) ? header.getHeight() : header.getWidth();
            // This is a distance from the start edge and is negative when the group start has
            // scrolled past that edge.
            int start = headerStart(parent, item.mView, headerSize);

            if (first) {
                // sticky: at least at the start edge, pushed out by the next group's header
                start = Math.max(start, 0);
                // Only the next visible group start matters; the loop stops at the first one it
                // finds.
                for (int j = i + 1; j < children.size(); j++) {
                    ChildAndPosition next = children.get(j);
                    if (startsNewHeader(next.mPosition)) {
                        int nextStart = headerStart(parent, next.mView, headerSize);
                        // For example, with headerSize 40, a clamped start of 0 and the next
                        // header starting at 25: 25 < 40 gives start = -15, so the sticky header
                        // slides 15 px out ahead of the next one.
                        if (nextStart < start + headerSize)
                            start = nextStart - headerSize;
                        break;
                    }
                }
            }

            drawHeader(canvas, parent, header, start, headerSize);
        }
    }

    /** Where the header of a group starting with this child begins, counted from the start edge. */
    private int headerStart(RecyclerView parent, View child, int headerSize) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        boolean reverse = mOrientationProvider.isReverseLayout(parent);
        int childStart;
        if (isVertical(parent))
            childStart = reverse ? (parent.getHeight() - parent.getPaddingBottom()) - (child.getBottom() + lp.bottomMargin)
                    : (child.getTop() - lp.topMargin) - parent.getPaddingTop();
        else
            childStart = reverse ? (parent.getWidth() - parent.getPaddingRight()) - (child.getRight() + lp.rightMargin)
                    : (child.getLeft() - lp.leftMargin) - parent.getPaddingLeft();

        // With reserved space the header sits in the gap just before the child, so it starts
        // headerSize earlier; otherwise it overlaps the child. For example, a child at 100 with a
        // header of 40 gives 60.
        return mAdapter.shouldHeadersUseUpSpace() ? childStart - headerSize : childStart;
    }

    private void drawHeader(Canvas canvas, RecyclerView parent, View header, int start, int headerSize) {
        boolean reverse = mOrientationProvider.isReverseLayout(parent);
        int left;
        int top;
        if (isVertical(parent)) {
            left = parent.getPaddingLeft();
            // In a reversed vertical list, distances run upward from the bottom padding edge, and
            // headerSize is subtracted so the header's far side lands at start. For example,
            // height 800, no padding, start 0 and header 40 give top 760.
            top = reverse ? (parent.getHeight() - parent.getPaddingBottom()) - start - headerSize : parent.getPaddingTop() + start;
        } else {
            top = parent.getPaddingTop();
            left = reverse ? (parent.getWidth() - parent.getPaddingRight()) - start - headerSize : parent.getPaddingLeft() + start;
        }

        canvas.save();
        // The clip keeps a header pushed past the edge from drawing into the padding. The save and
        // restore undo both the clip and the translation, so later drawing on the canvas is
        // unaffected.
        canvas.clipRect(parent.getPaddingLeft(), parent.getPaddingTop(), parent.getWidth() - parent.getPaddingRight(), parent.getHeight() - parent.getPaddingBottom());
        canvas.translate(left, top);
        // The cache lays each header out at (0,0), so the translation alone places it.
        header.draw(canvas);
        canvas.restore();
    }

    private boolean isVertical(RecyclerView parent) {
        return mOrientationProvider.getOrientation(parent) == LinearLayoutManager.VERTICAL;
    }

    private boolean hasHeader(int position) {
        return mAdapter.getHeaderId(position) >= 0;
    }

    private boolean startsNewHeader(int position) {
        // A group starts at position 0 or wherever the header id differs from the previous item's.
        // For example, with ids 5, 5, 7, position 2 starts a group and position 1 does not.
        return hasHeader(position) && (position == 0 || mAdapter.getHeaderId(position - 1) != mAdapter.getHeaderId(position));
    }

    /**
     * Pairs each child view with its adapter position, so children can be sorted by position and
     * still be drawn from their views.
     */
    private static class ChildAndPosition implements Comparable<ChildAndPosition> {
        final View mView;
        final int mPosition;

        ChildAndPosition(View view, int position) {
            mView = view;
            mPosition = position;
        }

        @Override
        public int compareTo(ChildAndPosition other) {
            return Integer.compare(mPosition, other.mPosition);
        }
    }
}
