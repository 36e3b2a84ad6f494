package com.renreria.android.library;

/**
 * Receives the Bluetooth address that a scan found.
 */
public abstract interface ConnectionManager$RenreriaScanCallbackToo {

	/**
	 * Queried after scanning.
	 *
	 * @param bluetoothAddress
	 */
	public abstract void onAddressFound(String bluetoothAddress);

}
