/*
 * Describes the drawer title bar: the setups for its start and end buttons, its title text, and
 * whether the bar and its divider are used.
 */
package com.evberel.helper.listeners;

public interface NavigationDrawerTopBarSetupListener
{
	public NavigationDrawerTopBarButtonSetupListener getStartTitleButtonSetupListener();

	public NavigationDrawerTopBarButtonSetupListener getEndTitleButtonSetupListener();

	public String getTitleText();

	public boolean shouldTitleBarBeUsed();
	
	public boolean shouldTitleBarDividerBeUsed();
}
