/*
 * Callback that receives the newly chosen signature mode.
 */
package com.evberel.helper.listeners;

import com.evberel.enums.SignatureModes;

public interface SignatureModeChangeListener
{
	public void setNewSignatureMode(SignatureModes sigMode);
}
