/*
 * Callbacks for USB accessory detach, attach and permission results; the accessory argument may be
 * null.
 */
package com.evberel.accessory;

import android.hardware.usb.UsbAccessory;

/**
 * Interface to connect to accessory Service
 */
public interface IAccessorySetupListener {
	void onAccessoryDetached(UsbAccessory accessory);
	void onAccessoryAttached(UsbAccessory accessory, boolean error);
	void onAccessoryPermissionGranted(UsbAccessory accessory, boolean permissionGranted);
}
