/*
 * Supplies a title bar button's image resource and click action, and whether the button is used.
 */
package com.evberel.helper.listeners;

public interface NavigationDrawerTopBarButtonSetupListener
{
	public int getTitleButtonImageResource();
	public void executeTitleButtonClick();
	public boolean shouldTitleButtonBeUsed();
}
