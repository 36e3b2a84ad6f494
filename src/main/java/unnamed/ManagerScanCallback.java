package unnamed;

import android.util.Log;

import com.renreria.android.library.ConnectionManager;

/**
 * Stores a scanned address and passes it on to the scan callback
 * while disconnected or scanning.
 */
public class ManagerScanCallback implements  ConnectionManager.RenreriaAddressFoundCallback {

	@Override
	public void onAddressFound(String address) {
		Log.i(ConnectionManager.getTag(),"managerScanCallback");
		// The address is stored before the state check, so even an address ignored below replaces
		// the saved one.
		ConnectionManager.setBluetoothAddress( address );
		if ( !ConnectionManager.isDisconnected() && !ConnectionManager.isScanning() ) {
			return;
		}
		if ( address == null ) {
			Log.e(ConnectionManager.getTag(),"got null return address");
		}
		ConnectionManager.getScanCallback().onDeviceFound(address);
	}

}
