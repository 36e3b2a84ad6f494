package com.evberel.recyclerview.stickyheaders;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter whose items are grouped under headers: items with the same header id share one
 * header, which StickyRecyclerHeadersDecoration draws before the group and keeps at the start
 * edge while the group is scrolled. A negative header id means the item has no header.
 */
public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder> {

    long getHeaderId(int position);

    VH onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(VH holder, int position);

    int getItemCount();

    /**
     * True: the first item of a group is moved aside by the header's size. False: the header is
     * drawn over the items.
     */
    boolean shouldHeadersUseUpSpace();
}
