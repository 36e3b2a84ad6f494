/*
 * Runs as a connect timeout: if the connection manager is still connecting when it fires, it logs
 * and marks the manager disconnected.
 */
package unnamed;

import android.util.Log;

import com.renreria.android.library.ConnectionManager;

public class ConnectTimeoutTask implements Runnable {

	@Override
	public void run() {
		ConnectionManager.isInitialized();
		if ( ConnectionManager.isConnecting() ) { 
			Log.i(ConnectionManager.getTag(),"Check for Connecting Timeout runs: CANCEL");
			ConnectionManager.setDisconnected();
		}
	}

}
