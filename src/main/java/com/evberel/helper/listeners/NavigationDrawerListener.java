package com.evberel.helper.listeners;

import com.evberel.enums.NavigationDrawerModes;

/**
 * Controls whether the navigation drawer is visible, which mode it shows and when its contents are
 * refreshed. The mode-restricted update leaves a drawer in any other mode alone.
 */
public interface NavigationDrawerListener
{
	/**
	 * display or hide the navigation drawer based on the parameter
	 *
	 * @param display
	 * 		true -> show navigation drawer
	 * 		false -> hide navigation drawer
	 */
	public void displayNavigationDrawer(boolean display);

	/**
	 * resets the mode of the navigation drawer
	 */
	public void resetNavigationDrawer();

	/**
	 * sets the current mode to the given mode and sets up all necessary items
	 *
	 * @param navigationDrawerMode - mode which is requested to be shown
	 */
	public void setCurrentNavigationDrawerMode(NavigationDrawerModes navigationDrawerMode);

	/**
	 * sets the current mode to the given mode and sets up all necessary items
	 *
	 * @param navigationDrawerMode - mode which is requested to be shown
	 *
	 * @param useAnimation - true -> the state change animation will be shown<br>
	 *                       false -> no animation will be shown but the state change will be done
	 */
	public void setCurrentNavigationDrawerMode(NavigationDrawerModes navigationDrawerMode, boolean useAnimation);

	/**
	 * update the current navigation drawers contents
	 *
	 * Note: this can be called in case you have changed the contents and want to refresh them
	 */
	public void updateNavigationDrawer();

	/**
	 * if the navigation drawer is in the mode navigationDrawerMode it will be updated
	 *
	 * @param modeOfDrawerToUpdate - mode which should be updated, but only if current one is like this (e.g. to prevent an update of the settings mode)
	 */
	public void updateNavigationDrawer(NavigationDrawerModes modeOfDrawerToUpdate);
}
