/*
 * Handles an address from a device scan by starting a connection for the library, but only while
 * the connection manager reports disconnected or scanning. A null address is logged and still
 * passed on.
 */
package unnamed;

import android.util.Log;

import com.renreria.android.library.ConnectionManager;
import com.renreria.android.library.RenreriaLibrary;

public class  ScanAddressCallback implements
RenreriaLibrary.RenreriaDeviceFoundCallback {
	
	final RenreriaLibrary library;

	public ScanAddressCallback(RenreriaLibrary library) {
		super();
		this.library = library;
	}

	/**
	 * Receives the address returned by a device scan.
	 */
	@Override
	public void onDeviceFound(String address) {
		if ( address == null ) {
			Log.e(RenreriaLibrary.getTag(library),"scan returned null address");
		}
		if ( RenreriaLibrary.isDebugLogging()  ) {
			RenreriaLibrary.getTag(library);
			new StringBuilder("scan returned address ").append(address).append(ConnectionManager.describeState());
		}
		// A scan result that arrives once the manager is in any other state, such as connecting,
		// returns here instead of starting a second connect.
		if ( !ConnectionManager.isDisconnected() && !ConnectionManager.isScanning() ) {
			Log.w(RenreriaLibrary.getTag(library),"received address when not disconnected or scanning ");
			return; 
		}
		RenreriaLibrary.connect(library, address);
	}
}
