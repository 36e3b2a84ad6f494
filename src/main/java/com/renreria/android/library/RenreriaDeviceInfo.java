/*
 * Holds stylus device details in public string fields; the package-private constructor limits
 * creation to this package.
 */
package com.renreria.android.library;

public class RenreriaDeviceInfo {
	public String bluetoothMacAddress;
	public String manufacturerName;
	public String softwareVersion;
	public String firmwareVersion;

	public String vendorID = null;
	public String productId = null;
	public String productName;
	public String productVersion = null;

	RenreriaDeviceInfo() {
	}
}
