/*
 * Callback telling an implementer whether the drawer title strip is enabled.
 */
package com.evberel.helper.listeners;

public interface NavigationDrawerTitleStripListener
{
	public void handleTitleStripVisibility(boolean enabled);
}
