package com.renreria.android.library;

/**
 * Reports the Bluetooth address of a device found while scanning.
 */
public interface RenreriaLibrary$RenreriaScanCallbackOne {
	public void onDeviceFound(final String bluetoothAddress);
}
