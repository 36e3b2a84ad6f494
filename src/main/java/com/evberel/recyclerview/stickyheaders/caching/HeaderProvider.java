package com.evberel.recyclerview.stickyheaders.caching;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Provides header views for a RecyclerView.
 */
public interface HeaderProvider {
    /**
     * Returns the header view for the given list {position}.
     *
     * @param parent  parent recycler view
     * @param position adapter position
     * @return header view
     */
    View getHeader(RecyclerView parent, int position);

    /**
     * Invalidates all cached headers.
     */
    void invalidate();
}
