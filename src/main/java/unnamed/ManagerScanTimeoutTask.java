/*
 * Runs as a scan timeout: if the manager is still connecting, scanning or disconnected, it stops
 * the scan task and marks the manager disconnected; in any other state it only logs.
 */
package unnamed;

import android.util.Log;

import com.renreria.android.library.ConnectionManager;

public class ManagerScanTimeoutTask implements Runnable {

	@Override
	public void run() {
		Log.i(ConnectionManager.getTag(),"scan timeout");
		ConnectionManager.isInitialized();
		if ( ConnectionManager.isConnecting() || ConnectionManager.isScanning() || ConnectionManager.isDisconnected() ) {
			if ( ConnectionManager.getScanTask() != null ) {
				ConnectionManager.getScanTask().scan(false);								
			} else {
				Log.e(ConnectionManager.getTag(),"Prevented scan termination on null device scan");
			}
			// Marks the manager disconnected even when there was no scan task to stop.
			ConnectionManager.setDisconnected();	 
		}
	}

}
