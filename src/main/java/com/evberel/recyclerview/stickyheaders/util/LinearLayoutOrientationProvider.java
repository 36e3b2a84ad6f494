/*
 * Reads orientation and reverseLayout from the RecyclerView's current layout manager on each call,
 * so a replaced manager takes effect at the next query.
 */
package com.evberel.recyclerview.stickyheaders.util;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Orientation and direction of a RecyclerView laid out by a LinearLayoutManager.
 */
public class LinearLayoutOrientationProvider implements OrientationProvider {

    @Override
    public int getOrientation(RecyclerView parent) {
        return getLinearLayoutManager(parent).getOrientation();
    }

    @Override
    public boolean isReverseLayout(RecyclerView parent) {
        return getLinearLayoutManager(parent).getReverseLayout();
    }

    private LinearLayoutManager getLinearLayoutManager(RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager)
            return (LinearLayoutManager) layoutManager;
        // A missing layout manager, or one that is not a LinearLayoutManager, fails here;
        // subclasses such as GridLayoutManager pass the check.
        throw new IllegalStateException("Sticky headers need a LinearLayoutManager.");
    }
}
