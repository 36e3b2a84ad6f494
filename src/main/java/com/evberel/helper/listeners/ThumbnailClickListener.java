/*
 * Callback reporting the position of a clicked thumbnail item.
 */
package com.evberel.helper.listeners;

public interface ThumbnailClickListener
{
	public void onItemClick(int position);
}
