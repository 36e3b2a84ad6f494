/*
 * Holds a click listener that switches the navigation drawer to the sync state list mode and then
 * hides the thumbnail list.
 */
package com.evberel.helper.listeners;

import android.view.View;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.ThumbnailHandler;

public class SyncStateClicker
{
	public View.OnClickListener mOnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			// navigate to SyncStateList
			NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

			// The thumbnail list view may not exist yet, so it is hidden only when present.
			if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
			{
				ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
			}
		}
	};
}
