/*
 * Callback through which list rows request removal or deactivation of a position.
 */
package com.evberel.ui.adapters;

import android.widget.Adapter;
import android.widget.ListAdapter;

public interface IListAdapterListener {
	void onRemoveSelected(ListAdapter adapter, final int position);
	void onDeactivateSelected(Adapter adapter, final int position);
}
