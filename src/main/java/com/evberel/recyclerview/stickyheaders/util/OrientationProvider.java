package com.evberel.recyclerview.stickyheaders.util;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gets orientation and layout from RecyclerView
 */
public interface OrientationProvider {
    /**
     * The RecyclerView is passed on each call instead of being held.
     */
    int getOrientation(RecyclerView parent);

    boolean isReverseLayout(RecyclerView parent);
}
