/*
 * Callback reporting which file list item was clicked, by its position.
 */
package com.evberel.helper.listeners;

public interface FileSelectItemClickListener
{
	public void onFileItemClick(int position);
}
