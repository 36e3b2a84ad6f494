package com.evberel.helper.listeners;

/**
 * this listener is needed to communicate the visibility of the group indicator (showing a triangle) for group elements in the navigation drawer settings menu.
 * based on the information received the indicator will be visible or hidden.
 *
 */
public interface GroupIndicatorListener
{
	/**
	 * true shows the group indicator and false hides it.
	 */
	public void setGroupIndicatorVisibility(boolean visibility);
}
