/*
 * Drives the GATT lifecycle for one library instance. A connect while the library is resumed
 * starts service discovery, which fills library.readQueue with device-information characteristics;
 * each read callback stores its value and requests the next read, so only one read is outstanding
 * at a time. When the queue runs dry, whether the last read succeeded or failed, pressure
 * notifications are enabled and the battery characteristic is stored. Notifications go to the
 * library's parser, which a PnP ID read replaces with one chosen by product id. State is shared
 * through library.readQueue, library.deviceInfo and the static ConnectionManager.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.renreria.android.library.ConnectionManager;
import com.renreria.android.library.RenreriaLibrary;

import java.util.UUID;

public class LibraryGattCallback extends BluetoothGattCallback {

	final RenreriaLibrary library;
	public LibraryGattCallback(RenreriaLibrary library) {
		super();
		this.library = library;
	}

	/**
	 * Returns true once a characteristic has been taken from the queue and its read requested, and
	 * false when the queue is empty, which callers take as the end of the device-information
	 * reads.
	 */
	private boolean requestNextRead(BluetoothGatt gatt) {
		BluetoothGattCharacteristic next = library.readQueue.poll();
		if ( next != null ) {
			boolean outcome = gatt.readCharacteristic(next);
			UUID uuid = next.getUuid();
			if ( RenreriaLibrary.isDebugLogging() ) {
				RenreriaLibrary.getTag(library);
				new StringBuilder(" request read of characteristic ").append(uuid)
				.append(" ").append(outcome);
			}
			return true;
		}
		return false;
	}

	/** Called once the device-information queue is empty, from either outcome of the last read. */
	private void enablePressureAndBattery(BluetoothGatt gatt) {
		// The pressure characteristic must be stored before enableNotification, which reads it
		// back through the getter.
		RenreriaLibrary.setPressureCharacteristic(library, ServiceHelper.getPressureCharacteristic(gatt));
		RenreriaLibrary.enableNotification(library, RenreriaLibrary.getPressureCharacteristic(library), true,gatt);
		RenreriaLibrary.setBatteryCharacteristic(library, ServiceHelper.getBatteryCharacteristic(gatt));
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		// A notification seen while still scanning or connecting marks pressure notifications as
		// already requested.
		if ( ConnectionManager.isScanning() || ConnectionManager.isConnecting() ) {
			if ( !ConnectionManager.isPressureNotificationsRequested() ) {
				ConnectionManager.setPressureNotificationsRequested(true);
			}
		}
		if ( RenreriaLibrary.isDebugLogging() ) {
			RenreriaLibrary.getTag(library);
			new StringBuilder("onCharacteristicChanged ").append(characteristic.toString());
		}
		if ( RenreriaLibrary.getParser(library) != null ) {
			RenreriaLibrary.getParser(library).parse(characteristic);
			return;
		}
		if ( RenreriaLibrary.isDebugLogging() ) {
			Log.e(RenreriaLibrary.getTag(library),"PARSER IS NULL");
		}
		// With no parser, this notification goes unparsed; once connected, a default parser is
		// installed for later ones.
		if ( ConnectionManager.isConnected() ) {
			RenreriaLibrary.setParser(library, RenreriaLibrary.createDefaultParser(library));
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, 
			BluetoothGattCharacteristic characteristic, int status) {
		// Battery reads go only to deliverBattery and do not advance the device-information chain,
		// while other reads store their value and then chain the next read.
		if ( status == BluetoothGatt.GATT_SUCCESS ) {
			characteristic.getStringValue(0);
			if ( Constants.batteryLevelUuid.equals(characteristic.getUuid()) ) {				
				RenreriaLibrary.deliverBattery(library, characteristic);
			} else {
				handleCharacteristicValue(characteristic);
				if ( requestNextRead(gatt) ) {
					if ( RenreriaLibrary.isDebugLogging() ) {
						RenreriaLibrary.getTag(library);
					}
				} else {
					RenreriaLibrary.getTag(library);
					enablePressureAndBattery(gatt);
				}
			}
		} else {
			Log.e(RenreriaLibrary.getTag(library),"gatt read error status "+status+" ");
			// A failed read still advances the chain so one bad characteristic does not stall
			// setup; battery reads are excluded as on success.
			if ( !Constants.batteryLevelUuid.equals(characteristic.getUuid()) && !requestNextRead(gatt) ) {
				enablePressureAndBattery(gatt);
			}
		}
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		if ( RenreriaLibrary.isDebugLogging() ) {
			Log.i(RenreriaLibrary.getTag(library),"onConnectionStateChange "+status);
		}
		// Status 133 resets the connection manager and closes the gatt without looking at
		// newState.
		if ( status==133 ) {
			Log.e(RenreriaLibrary.getTag(library),"onConnectionStateChange "+status);
			ConnectionManager.reset();
			gatt.close();
			return;
		}
		// Service discovery starts only while the library is resumed; otherwise the new connection
		// is dropped right away.
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			ConnectionManager.setConnected(); 
			if ( RenreriaLibrary.isDebugLogging() ) {
				Log.i(RenreriaLibrary.getTag(library), "Connected to GATT server."+
						"Resumed is: "+RenreriaLibrary.isResumed(library));
			}
			// Disconnect is requested when not resumed, and service discovery is not started.
			if ( !RenreriaLibrary.isResumed(library) ) {
				Log.e(RenreriaLibrary.getTag(library),"reconnecting when app is not in foreground");
				RenreriaLibrary.disconnect(library, gatt);
				return;
			}
			RenreriaLibrary.getTag(library);
			new StringBuilder("Attempting to start service discovery:").append(gatt.discoverServices());
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			ConnectionManager.setDisconnected();
			if ( RenreriaLibrary.isDebugLogging() ) {
				Log.i(RenreriaLibrary.getTag(library), "Disconnected from GATT server. Resumed is: "+RenreriaLibrary.isResumed(library));
			}
			PointerTracker.reset();
			gatt.close();
		} else {
			Log.e(RenreriaLibrary.getTag(library),"unknown connection state change "+status);
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status)  {
		if ( status == BluetoothGatt.GATT_SUCCESS  ) {
			if ( RenreriaLibrary.isDebugLogging() ) {
				Log.i(RenreriaLibrary.getTag(library),"onServicesDiscovered, GATT_SUCCESS received status: " + status);
			}
			RenreriaLibrary.logState(library);
			// Replaces any earlier queue, and the first read starts the chain that
			// onCharacteristicRead continues.
			library.readQueue = ServiceHelper.readDeviceInformation(gatt);
			if ( this.requestNextRead(gatt) ) {
				return;
			}
			Log.e(RenreriaLibrary.getTag(library),"on services discovered, nothing in queue");
		} else {
			Log.e(RenreriaLibrary.getTag(library),"onServicesDiscovered FAILURE received: " + status);
		}
	}

	/**
	 * Stores string values read from offset 0 into deviceInfo by matching the UUID string; for the
	 * PnP ID it skips byte 0 and reads three little-endian 16-bit values from bytes 1 to 6, so it
	 * needs at least 7 bytes. For example, bytes[1]=0x2d and bytes[2]=0x05 give 0x2d + 0x0500 =
	 * 0x52d, stored as "0x52d" with no zero padding.
	 */
	private void handleCharacteristicValue(
			BluetoothGattCharacteristic characteristic) {
		String uuidString = characteristic.getUuid().toString();
		if ( uuidString.equals(Constants.manufacturerNameUuidString) ) {
			library.deviceInfo.manufacturerName = characteristic.getStringValue(0);
		} else if ( uuidString.equals(Constants.intuosStylusUuidString) ) {
			library.deviceInfo.productName = characteristic.getStringValue(0);
		} else if ( uuidString.equals(Constants.bluetoothAddressUuidString) ) {
			library.deviceInfo.bluetoothMacAddress = characteristic.getStringValue(0);  
		} else if ( uuidString.equals(Constants.firmwareRevisionUuidString) ) {
			library.deviceInfo.firmwareVersion = characteristic.getStringValue(0);
		} else if ( uuidString.equals(Constants.softwareRevisionUuidString) ) {
			library.deviceInfo.softwareVersion = characteristic.getStringValue(0);  
		} else if ( uuidString.equals(Constants.pnpIdUuidString) ) {
			byte[] bytes = characteristic.getValue();
			if ( bytes == null || bytes.length < 7 ) {
				Log.w(RenreriaLibrary.getTag(library),"dropping short pnp id value");
				return;
			}
			int vendor = (bytes[1] & 0xFF) + ( (bytes[2] & 0xFF) << 8);
			int product = (bytes[3] & 0xFF) + ( (bytes[4] & 0xFF) << 8);
			int version = (bytes[5] & 0xFF) + ( (bytes[6] & 0xFF) << 8);


			library.deviceInfo.vendorID = "0x"+Integer.toHexString(vendor);		
			library.deviceInfo.productId = "0x"+Integer.toHexString(product);	
			
			// productId is set just above, because the factory picks the parser from that string.
			RenreriaLibrary.setParser(library, ParserFactory.createParser(library.deviceInfo.productId, RenreriaLibrary.getParserCallback(library)));
			
			ConnectionManager.setPressureNotificationsRequested(true);

			
			library.deviceInfo.productVersion = "0x"+Integer.toHexString(version);	
			if ( RenreriaLibrary.isDebugLogging() ) {
				RenreriaLibrary.getTag(library);
				new StringBuilder(String.valueOf(library.deviceInfo.vendorID)).append(" ").append(library.deviceInfo.productId).append(" ").append(library.deviceInfo.productVersion);
			}
		} else {	  // not matched; dropping the result
			Log.w(RenreriaLibrary.getTag(library),"dropping read characteristic");
		}
	}
}
