/*
 * Holds the Bluetooth GATT service and characteristic UUIDs the library uses, as strings and, for
 * some, as parsed UUID objects, plus a table mapping UUID strings to readable names. The static
 * initializer fills that table once when the class loads, and getUuidName looks names up by exact
 * string. It also holds the shared pressure ThresholdRange.
 */
package unnamed;

import java.util.HashMap;
import java.util.UUID;

public class Constants {
	
	public static String intuosStylusUuidString =  "00002a24-0000-1000-8000-00805f9b34fb";
	public static String softwareRevisionUuidString =  "00002a28-0000-1000-8000-00805f9b34fb";



	public static String manufacturerNameUuidString =  "00002a29-0000-1000-8000-00805f9b34fb";
	public static String bluetoothAddressUuidString = "00002a25-0000-1000-8000-00805f9b34fb";
	public static String firmwareRevisionUuidString = "00002a26-0000-1000-8000-00805f9b34fb"; 

	public static String pnpIdUuidString =  "00002a50-0000-1000-8000-00805f9b34fb"; 

	public static String batteryLevelUuidString =  "00002a19-0000-1000-8000-00805f9b34fb";

	public static String renreriaStylusPressureUuidString =   "00001524-1212-efde-1523-785feabcd123";
	public static String renreriaPressureServiceUuidString =   "00001523-1212-efde-1523-785feabcd123";
	
	public static String clientConfigUuidString =   "00002902-0000-1000-8000-00805f9b34fb";

	public static String deviceInfoServiceUuidString =   "0000180a-0000-1000-8000-00805f9b34fb";
	public static String batteryServiceUuidString =   "0000180f-0000-1000-8000-00805f9b34fb";

	public static String serviceChangedUuidString =   "00002a05-0000-1000-8000-00805f9b34fb";

	/**
	 * These are parsed from the strings above during class initialization, so the strings must be
	 * declared first; a malformed string makes fromString throw IllegalArgumentException and class
	 * loading fail with ExceptionInInitializerError.
	 */
	public static final UUID clientConfigUuid = UUID.fromString(clientConfigUuidString);
	public static final UUID softwareRevisionUuid = UUID.fromString(softwareRevisionUuidString);
	public static final UUID batteryLevelUuid = UUID.fromString(batteryLevelUuidString);
	public static final UUID renreriaStylusPressureUuid = UUID.fromString(renreriaStylusPressureUuidString);
	public static final UUID deviceInfoServiceUuid = UUID.fromString(deviceInfoServiceUuidString);
	public static final UUID renreriaPressureServiceUuid = UUID.fromString(renreriaPressureServiceUuidString);
	public static final UUID pnpIdUuid = UUID.fromString(pnpIdUuidString);

	// Stores a human readable name for each uuid
	private static HashMap uuidNames = new HashMap();
	static {
		// parsed only to validate the format; the result is not kept
		UUID.fromString(intuosStylusUuidString);

		// Keys are lowercase hyphenated strings, the form UUID.toString produces, so lookups with
		// that output match, while an uppercase spelling of the same UUID finds nothing.
		uuidNames.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access Profile");
		uuidNames.put(batteryServiceUuidString, "Battery Service");
		uuidNames.put(renreriaPressureServiceUuidString, "Renreria Pressure Service");
		uuidNames.put(deviceInfoServiceUuidString, "Device Information Service");

		uuidNames.put(renreriaStylusPressureUuidString, "Renreria Stylus Pressure");
		uuidNames.put(batteryLevelUuidString, "Battery Level");
		uuidNames.put(manufacturerNameUuidString, "Manufacturer Name String");
		uuidNames.put("00002a00-0000-1000-8000-00805f9b34fb", "Renreria Intuos Creative Stylus- FLAG");

		uuidNames.put(intuosStylusUuidString, "Intuos Creative Stylus");
		uuidNames.put(bluetoothAddressUuidString, "Device Unique BT address");
		uuidNames.put(firmwareRevisionUuidString, "Firmware Revision String");
		uuidNames.put(softwareRevisionUuidString, "Software Revision String");

		uuidNames.put(pnpIdUuidString, "PnP ID (vid pid ver)");
		uuidNames.put(clientConfigUuidString, "Client Characteristic Config");
		uuidNames.put(serviceChangedUuidString, "Service Changed");
	}
	
	/**
	 * Pressure bounds of 0.001 to 0.0990, package-private and shared as one mutable instance.
	 */
	static final ThresholdRange pressureRange = new ThresholdRange(0.001f,0.0990f);
	/**
	 * Returns the registered name for the exact string, or the caller's fallback when none is
	 * registered; for example, passing batteryLevelUuidString with "?" gives "Battery Level", and
	 * an unregistered string gives "?".
	 */
	public static String getUuidName(String uuidString,String unknown)  {
		String name = (String)uuidNames.get(uuidString);
		if ( name == null ) {
			return unknown;
		}
		return name;
	}
	
}
