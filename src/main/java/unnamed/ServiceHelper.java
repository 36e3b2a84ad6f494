/*
 * Caches the device's pressure and battery GATT characteristics in static fields shared by every
 * caller, and fills them lazily. The first getter call that finds its slot empty runs
 * discoverServices. That one scan can fill both slots, so a later call to the other getter may not
 * scan again. clear() empties every cache, so the next getter call scans afresh.
 * readDeviceInformation works apart from this cache, queuing each device-information
 * characteristic into a new collector.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Retrieves the services of the pen BLE device and looks up its pressure and battery characteristics.
 */
public class ServiceHelper {

	private static BluetoothGattCharacteristic 		pressureCharacteristic;
	private static BluetoothGattCharacteristic 		batteryCharacteristic;
	static List<BluetoothGattCharacteristic> characteristics;
	static List<BluetoothGattService> services;


	public static BluetoothGattCharacteristic getPressureCharacteristic(BluetoothGatt mBluetoothGatt) {
		if (pressureCharacteristic == null) {
			// One scan fills whichever of the two slots it finds, so the battery slot may be
			// filled here as well.
			discoverServices(mBluetoothGatt);
		}

		// Still null when the gatt was null or no matching characteristic was found; the caller
		// gets null and must handle it.
		if (pressureCharacteristic == null) {
			Log.e("ServiceHelper", "returning null pressureCharacteristic");
		}
		return pressureCharacteristic;
	}

	public static void clear()
	{
		services = null;
		characteristics = null;
		// Resetting all four fields forces the next getter call to rescan, for example after the
		// gatt changes.
		pressureCharacteristic = batteryCharacteristic = null;
	}

	public static BluetoothGattCharacteristic getBatteryCharacteristic(BluetoothGatt mBluetoothGatt) {
		if (batteryCharacteristic == null) {

			discoverServices(mBluetoothGatt);
		}
		if (batteryCharacteristic == null) {
			Log.e("ServiceHelper", "returning null battery characteristic");
		}
		return batteryCharacteristic;
	}

	public static CharacteristicCollector readDeviceInformation(BluetoothGatt mBluetoothGatt) {

		BluetoothGattService bgsDeviceInformationService = mBluetoothGatt.getService(Constants.deviceInfoServiceUuid);
		if (bgsDeviceInformationService == null) {
			Log.e("ServiceHelper", "bgsDeviceInformationService is null");
			// A missing service yields an empty collector rather than null, so callers can enqueue
			// or iterate without a null check.
			return new CharacteristicCollector();
		}
		// Overwrites the shared static list that discoverServices does not touch.
		characteristics = bgsDeviceInformationService.getCharacteristics();
		CharacteristicCollector charCollector = new CharacteristicCollector();
		for (BluetoothGattCharacteristic bgc : characteristics) {
			charCollector.enqueue(bgc);
		}
		return charCollector;
	}

	/**
	 * Only services whose UUID string equals the Renreria or battery service UUID are searched. A
	 * later matching characteristic overwrites an earlier one, so the last match wins. A null gatt
	 * leaves every cached value untouched.
	 */
	public static void discoverServices(BluetoothGatt mBluetoothGatt) {
		if (mBluetoothGatt == null) {
			Log.e("ServiceHelper", "mBluetoothGatt is null");
			return;
		}
		// Replaces the cached service list on every call; the gatt returns only what it has
		// discovered so far.
		services = mBluetoothGatt.getServices();
		List<HashMap<String, String>> serviceDetails = new ArrayList<>();
		int serviceSize = services.size();
		for (BluetoothGattService bgs : services) {
			HashMap<String, String> serviceInfo = new HashMap<>();
			serviceInfo.put("NAME", Constants.getUuidName(bgs
					.getUuid().toString(), "unkown service"));
			serviceInfo.put("UUID", bgs.getUuid().toString());

			serviceDetails.add(serviceInfo);

			String serviceUUID = bgs.getUuid().toString();


			if (serviceUUID.equals(Constants.renreriaPressureServiceUuidString)

					|| serviceUUID.equals(Constants.batteryServiceUuidString)) {
				final String serviceName = Constants.getUuidName(bgs
						.getUuid().toString(), "uknown characteristic");

				for (BluetoothGattCharacteristic bgc : bgs.getCharacteristics()) {

					UUID characuuid = bgc.getUuid();

					final String characName = Constants.getUuidName(bgc
							.getUuid().toString(), "uknown characteristic");

					// A scan that finds no match leaves the previous cached value in place, so
					// stale characteristics survive until clear().
					if (Constants.renreriaStylusPressureUuid.equals(bgc.getUuid())) {
						pressureCharacteristic = bgc;
					}
					if (Constants.batteryLevelUuid.equals(bgc.getUuid())) {
						batteryCharacteristic = bgc;
					}
				}

			}

		}

	}
}
