package com.evberel.licensing;

/**
 * One row of the license dialog's device list: the identifier of a device that uses the license.
 */
public class LicenseDeviceRowItem {
	private final String mDeviceId;

	public LicenseDeviceRowItem(String deviceId) {
		mDeviceId = deviceId;
	}

	public String getdeviceId() {
		return mDeviceId;
	}
}
