/*
 * Callback contract through which an implementer adds or adjusts preferences inside each settings
 * menu section; every method is handed that section's PreferenceGroup to change.
 */
package com.evberel.helper.listeners;

import androidx.preference.PreferenceGroup;

public interface CustomSettingsListener
{
	// -----------------------Menu Settings---------------------------
	public void handleCustomSecuritySettings(PreferenceGroup settingsCategory);
	public void handleCustomDisplaySettings(PreferenceGroup settingsCategory);
	public void handleCustomAttachmentSettings(PreferenceGroup settingsCategory);
	public void handleCustomSignatureSettings(PreferenceGroup settingsCategory);
	public void handleCustomEnvelopeSettings(PreferenceGroup settingsCategory);
	public void handleCustomGeneralSettings(PreferenceGroup settingsCategory);
}
