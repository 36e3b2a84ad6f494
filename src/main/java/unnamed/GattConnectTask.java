/*
 * Runnable that opens a GATT connection to one device on behalf of a library instance.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

import com.renreria.android.library.RenreriaLibrary;

public class GattConnectTask  implements Runnable {

	final RenreriaLibrary library;
	private final BluetoothDevice device;

	public GattConnectTask(RenreriaLibrary library, BluetoothDevice device) {
		super();
		this.library = library;
		this.device = device;
	}

	@Override
	public void run() {
		// connectGatt with autoConnect false asks for a direct connection; the returned
		// BluetoothGatt is stored in the library, and events arrive on the library's gatt
		// callback.
		RenreriaLibrary.setBluetoothGatt(library, device.connectGatt(RenreriaLibrary.getContext(library),false, RenreriaLibrary.getGattCallback(library)));
	}
	
}
