/*
 * Shows an ExpandableListView inside a Fragment and hands group and child clicks and long clicks
 * to the subclass's abstract handlers. ensureList looks up the list in the fragment's view, wires
 * the listeners, and applies the adapter, group indicator and indicator bounds held in fields.
 * Because the setters both store their value and push it to a list that is already attached, they
 * can be called before or after the view exists. onDestroyView drops the list reference, so the
 * next view is looked up and wired again.
 */
package androidx.core.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

/**
 * A Fragment that shows an ExpandableListView, as ListFragment does for a ListView (a project
 * class, not part of AndroidX). A subclass's layout holds the list under the id
 * android.R.id.list and may hold an empty view under android.R.id.empty; without a layout of its
 * own a plain list is created. Clicks and long clicks on groups and children are handed to the
 * subclass.
 */
public abstract class ExpandableListFragment extends Fragment {

	private ExpandableListAdapter mAdapter;
	private ExpandableListView mList;
	private Drawable mGroupIndicator;
	/**
	 * Tells "never set" apart from "set to null", so an explicit null indicator is still applied
	 * in ensureList.
	 */
	private boolean mGroupIndicatorSet = false;
	/**
	 * -1 for both bounds means they were never set; ensureList applies them once either side is 0
	 * or more.
	 */
	private int mIndicatorLeft = -1;
	private int mIndicatorRight = -1;

	public abstract boolean onChildItemClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id);

	public abstract boolean onChildItemLongClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id);

	public abstract boolean onGroupItemClick(ExpandableListView parent, View v, int groupPosition, long id);

	public abstract boolean onGroupItemLongClick(ExpandableListView parent, View v, int groupPosition, long id);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The default view is the list itself with the id android.R.id.list, so ensureList takes
		// the root as the list.
		ExpandableListView list = new ExpandableListView(inflater.getContext());
		list.setId(android.R.id.list);
		return list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Wiring here means settings stored before the view existed take effect before the user
		// can touch the list.
		ensureList();
	}

	@Override
	public void onDestroyView() {
		// Without this reset, ensureList would return early after the view is recreated and leave
		// the new list unwired and without its adapter.
		mList = null;
		super.onDestroyView();
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		mAdapter = adapter;
		if (mList != null)
			mList.setAdapter(adapter);
	}

	public ExpandableListAdapter getListAdapter() {
		return mAdapter;
	}

	public ExpandableListView getListView() {
		// Before onViewCreated or after onDestroyView, getView() is null, so this returns null
		// then.
		ensureList();
		return mList;
	}

	public void setGroupIndicator(Drawable groupIndicator) {
		mGroupIndicator = groupIndicator;
		mGroupIndicatorSet = true;
		if (mList != null)
			mList.setGroupIndicator(groupIndicator);
	}

	public void setIndicatorBounds(int left, int right) {
		mIndicatorLeft = left;
		mIndicatorRight = right;
		if (mList != null)
			mList.setIndicatorBounds(left, right);
	}

	private void ensureList() {
		if (mList != null)
			return;

		View root = getView();
		if (root == null)
			return;

		// The root itself may be the list, as with the default onCreateView. When no view has the
		// id, findViewById gives null, the instanceof test fails, and the same exception is
		// thrown.
		View listView = (root instanceof ExpandableListView) ? root : root.findViewById(android.R.id.list);
		if (!(listView instanceof ExpandableListView))
			throw new RuntimeException("Content has view with id attribute 'android.R.id.list' that is not an ExpandableListView class");

		mList = (ExpandableListView) listView;

		View emptyView = root.findViewById(android.R.id.empty);
		if (emptyView != null)
			mList.setEmptyView(emptyView);

		mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				return onChildItemClick(parent, v, groupPosition, childPosition, id);
			}
		});
		mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return onGroupItemClick(parent, v, groupPosition, id);
			}
		});
		// ExpandableListView has no separate long-click listeners for groups and children, so the
		// flat position is mapped back by hand.
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ExpandableListView list = (ExpandableListView) parent;
				// The flat position counts visible group and child rows together. With group 0
				// expanded and holding two children, flat 0 is group 0, flat 1 and 2 are children
				// 0 and 1, and flat 3 is group 1.
				long packedPosition = list.getExpandableListPosition(position);
				int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);

				switch (ExpandableListView.getPackedPositionType(packedPosition)) {
					case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
						return onChildItemLongClick(list, view, groupPosition, ExpandableListView.getPackedPositionChild(packedPosition), id);
					case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
						return onGroupItemLongClick(list, view, groupPosition, id);
					default:
						// Rows that are neither group nor child, such as headers or footers, leave
						// the long click unconsumed.
						return false;
				}
			}
		});

		// Replays values given to the setters while no list was attached.
		if (mGroupIndicatorSet)
			mList.setGroupIndicator(mGroupIndicator);
		if (mIndicatorLeft >= 0 || mIndicatorRight >= 0)
			mList.setIndicatorBounds(mIndicatorLeft, mIndicatorRight);
		if (mAdapter != null)
			mList.setAdapter(mAdapter);
	}
}
