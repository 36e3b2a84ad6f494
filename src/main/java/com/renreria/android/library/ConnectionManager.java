/*
 * Tracks one stylus link as process-wide static state: a four-value state, the stylus Bluetooth
 * address and a flag for whether pressure notifications were requested. init stores the adapter,
 * context, result callback and handler that later calls rely on. requestAddress then does one of
 * two things: it hands a cached address straight to the callback, or, from the disconnected state,
 * it switches to scanning, starts a BleDeviceScanner that reports to scanListener and posts a scan
 * timeout on the handler. Outside code moves the state on through the setter methods and reads it
 * back through the is... queries.
 */
package com.renreria.android.library;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import unnamed.BleDeviceScanner;
import unnamed.ConnectTimeoutTask;
import unnamed.ManagerScanCallback;
import unnamed.ManagerScanTimeoutTask;

public class ConnectionManager {
	/**
	 * Implemented by ManagerScanCallback; the single instance held in scanListener is given to
	 * each scanner that requestAddress creates.
	 */
	public abstract interface RenreriaAddressFoundCallback {

		/**
		 * Queried after scanning.
		 *
		 * @param bluetoothAddress
		 */
		public abstract void onAddressFound(String bluetoothAddress);

	}

	private static String tag = "ConnectionManager";

	private static BluetoothAdapter bluetoothAdapter = null;
	private static Context context = null;
	private static Handler handler = null;

	/**
	 * Delay before a ConnectTimeoutTask runs on the handler: 7500 ms = 7.5 s after each
	 * setConnecting call.
	 */
	private static long connectTimeoutMillis = 7500;
	/**
	 * Delay before a ManagerScanTimeoutTask runs: 15000 ms = 15 s after requestAddress starts a
	 * scan.
	 */
	private static long scanTimeoutMillis = 15000;

	private static final RenreriaAddressFoundCallback scanListener = new ManagerScanCallback();


	/**
	 * Receives the address in requestAddress; init sets it, and checkReady fails while it is null.
	 */
	private static RenreriaLibrary.RenreriaDeviceFoundCallback scanCallback;

	private static final int STATE_DISCONNECTED_FROM_STYLUS = 0;
	private static final int STATE_SCANNING_FOR_STYLUS = 1;
	private static final int STATE_CONNECTING_TO_STYLUS = 2;
	private static final int STATE_CONNECTED_TO_STYLUS = 3;
	/**
	 * Holds one of the four values above and starts disconnected; because it is static, every
	 * caller in the process sees one shared connection.
	 */
	private static int state = STATE_DISCONNECTED_FROM_STYLUS;

	private static boolean pressureNotificationsRequested = false;
	/**
	 * Cached stylus address; while it is non-null, requestAddress answers from it instead of
	 * scanning, and only reset or setBluetoothAddress(null) clear it.
	 */
	private static String bluetoothAddress = null;

	private static BleDeviceScanner scanTask = null;

	public static boolean isConnected() {
		return state == STATE_CONNECTED_TO_STYLUS;
	}

	public static boolean isScanning() {
		return state == STATE_SCANNING_FOR_STYLUS;
	}

	public static boolean isConnecting() {
		return state == STATE_CONNECTING_TO_STYLUS;
	}

	public static boolean isDisconnected() {
		return state == STATE_DISCONNECTED_FROM_STYLUS;
	}
	/**
	 * Each part starts with its own separator, so the text begins with a space; for example, a
	 * fresh state gives " STATE_DISCONNECTED_FROM_STYLUS" followed by the flag and
	 * "bluetoothAddress null", and any unknown state value gives " error".
	 */
	public static String describeState() {

		String stateText = "";
		if (state == STATE_CONNECTED_TO_STYLUS) {
			stateText += " STATE_CONNECTED_TO_STYLUS";
		} else if (state == STATE_CONNECTING_TO_STYLUS) {
			stateText += " STATE_CONNECTING_TO_STYLUS";
		} else if (state == STATE_SCANNING_FOR_STYLUS) {
			stateText += " STATE_SCANNING_FOR_STYLUS";
		} else if (state == STATE_DISCONNECTED_FROM_STYLUS) {
			stateText += " STATE_DISCONNECTED_FROM_STYLUS";
		} else {
			stateText += " error";
		}
		stateText += ", pressureNotificationsRequested yet" + pressureNotificationsRequested;
		stateText += ", bluetoothAddress " + bluetoothAddress;
		return stateText;
	}
	public static boolean isPressureNotificationsRequested() {
		return pressureNotificationsRequested;
	}
	public static boolean hasNoBluetoothAddress() {
		return bluetoothAddress == null;
	}

	/**
	 * Needs the handler from init; the task runs scanTimeoutMillis later on that handler's thread.
	 */
	static void postScanTimeout() {
		handler.postDelayed(new ManagerScanTimeoutTask(), scanTimeoutMillis);
	}
	static void postConnectTimeout() {
		handler.postDelayed(new ConnectTimeoutTask(), connectTimeoutMillis);
	}



	/**
	 * Must run before requestAddress; each argument is kept in a static field, and checkReady only
	 * logs missing ones, so null arguments are not rejected here.
	 */
	public static void init(BluetoothAdapter bluetoothAdapter, Context context, RenreriaLibrary.RenreriaDeviceFoundCallback mRenreriaScanCallback, Handler handler) {
		ConnectionManager.bluetoothAdapter = bluetoothAdapter;
		ConnectionManager.context = context;
		ConnectionManager.scanCallback = mRenreriaScanCallback;
		ConnectionManager.handler = handler;
		checkReady();
	}

	/**
	 * Logs an error when called while connected but sets scanning anyway; requestAddress, the only
	 * caller, reaches it only from the disconnected state.
	 */
	private static void setScanning() {
		checkReady();
		Log.i(tag, "setting state STATE_SCANNING_FOR_STYLUS");


		if (isConnected()) {
			Log.e(tag, "isConnected");
		}
		Log.i(tag, "setting state STATE_SCANNING_FOR_STYLUS");
		state = STATE_SCANNING_FOR_STYLUS;
	}

	/**
	 * Tests all four fields without stopping at the first failure, so one call logs every missing
	 * dependency; returns true only when all four are set.
	 */
	private static boolean checkReady() {
		boolean checkPassed = true;
		if (bluetoothAdapter == null) {
			checkPassed = false;
			Log.e(tag, "mBluetoothAdapter == null");
		}
		if (context == null) {
			checkPassed = false;
			Log.e(tag, "mContext == null");
		}
		if (scanCallback == null) {
			checkPassed = false;
			Log.e(tag, "mRenreriaScanCallback == null");
		}
		if (handler == null) {
			checkPassed = false;
			Log.e(tag, "mHandler == null");
		}
		return checkPassed;
	}

	public static void setBluetoothAddress(String address) {
		ConnectionManager.bluetoothAddress = address;
	}

	/**
	 * Passing true also moves the state to connected; passing false only clears the flag and
	 * leaves the state as it is.
	 */
	public static void setPressureNotificationsRequested(boolean pressureNotificationsRequested) {
		ConnectionManager.pressureNotificationsRequested = pressureNotificationsRequested;
		if (pressureNotificationsRequested == true) {
			setConnected();
		}
	}

	/**
	 * Posts a new connect timeout on each call, including repeat calls while already connecting,
	 * so several timeouts can be pending at once.
	 */
	public static void setConnecting() {
		if (isConnecting()) {
			Log.w(tag, "setting connecting when already connecting");
		}
		postConnectTimeout();
		Log.i(tag, "setting state STATE_CONNECTING_TO_STYLUS");
		state = STATE_CONNECTING_TO_STYLUS;
	}

	/**
	 * The warning and error logs do not block the change: the state becomes connected even when no
	 * address is stored.
	 */
	public static void setConnected() {
		if (isConnected()) {
			Log.w(tag, "setting connected when already connected");
		}
		if (hasNoBluetoothAddress()) {
			Log.e(tag, "Bluetooth Adress is null when setting state as connected");
		}

		Log.i(tag, "setting state STATE_CONNECTED_TO_STYLUS");
		state = STATE_CONNECTED_TO_STYLUS;
	}

	/**
	 * Also clears the pressure flag but keeps the address, so the next requestAddress returns that
	 * address without scanning.
	 */
	public static void setDisconnected() {
		if (isDisconnected()) {
			Log.w(tag, "setting disconnected when already disconnected");
		}
		Log.i(tag, "identifying state as disconnected");
		state = STATE_DISCONNECTED_FROM_STYLUS;
		pressureNotificationsRequested = false;
	}

	/**
	 * Requests the stylus address. A known address is passed to the scan
	 * callback at once; otherwise a scan is started when disconnected.
	 */
	public static void requestAddress() {
		Log.i(tag, "requestAddressAsync" + "scan == " + scanTask + describeState());
		// Branch order matters: a cached address is returned in any state, even while connected,
		// and a scan starts only from disconnected.
		if (!checkReady()) {
			Log.e(tag, "not inited ");
		} else if (!hasNoBluetoothAddress()) {// cache response of scan
			scanCallback.onDeviceFound(bluetoothAddress);
		} else if (isDisconnected()) {
			// The state changes before the scanner is created, so a second call during the scan,
			// while no address is cached, falls to the last branch instead of starting another
			// scanner.
			setScanning();

			scanTask = new BleDeviceScanner(bluetoothAdapter, context, scanListener, handler);
			scanTask.scan(true);
			postScanTimeout();
		} else {
			Log.e(tag, "requested address when not disconnected "
							+ ConnectionManager.describeState());
		}
	}



	/**
	 * Returns to disconnected and forgets the address, so the next requestAddress scans again; the
	 * dependencies stored by init stay set.
	 */
	public static void reset() {
		Log.w(tag, "resetting ConnectionManager");
		checkReady();
		setDisconnected();
		bluetoothAddress = null;
		pressureNotificationsRequested = false;
	}

	public static String getTag() {
		return tag;
	}

	public static RenreriaLibrary.RenreriaDeviceFoundCallback getScanCallback() {
		return scanCallback;
	}



	/**
	 * Runs the same check as checkReady, so calling it also logs each missing dependency.
	 */
	public static boolean isInitialized() {
		return checkReady();
	}

	public static BleDeviceScanner getScanTask() {
		return scanTask;
	}
}
