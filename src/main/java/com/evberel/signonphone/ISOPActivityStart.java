/*
 * Contract for starting the fitting activity for a roaming state, optionally with a toast,
 * returning a boolean result.
 */
package com.evberel.signonphone;

public interface ISOPActivityStart
{
	public boolean startCorrectActivity(boolean isRoaming, boolean showToastMessage);

}
