/*
 * Bluetooth transport for the local signing link: it lists bonded and discovered devices as server
 * identifiers in the shared SOPLocalCommunication list, pairs or unpairs them, and opens an RFCOMM
 * socket whose streams the superclass reads and writes. One lazily created instance is reached
 * through sharedInstance. A single broadcast receiver handles discovery results and bond changes;
 * it is registered on AppContext.mCurrentActivity by searchAvailableDevices, sendPairRequest and
 * sendUnPairRequest, and unregistered on finish, on bond outcome or in stopDiscovery. connect
 * matches the target against bonded devices on a worker thread, then retries socket connection and
 * authentication until success or mStopConnecting; a disconnect resets state and may start
 * connecting again.
 */
package com.evberel.signonphone.local;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.SOPFileHandler;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.ui.SOPCaptureSignature;
import com.evberel.ui.SOPDesktopActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SOPBluetoothCommunication extends SOPSocketCommunication {

    private static String DEBUG_TAG = "SOPBluetoothCommunication";
    /**
     * Service record UUID passed to every createRfcommSocketToServiceRecord call here, so the
     * remote side must advertise a record with this same UUID for a connect to succeed.
     */
    private static final UUID BLUETOOTH_SPP_UUID = UUID
            .fromString("9E056B0A-9D79-40ED-9F44-6C8D11BEC18A");
    /**
     * Volatile because the connect thread assigns it while other threads close it through
     * resetSetup or fetch its streams.
     */
    private volatile BluetoothSocket mBluetoothSocket;
    /**
     * Refreshed by findServers and searchAvailableDevices, and set lazily by connect;
     * stopDiscovery does nothing with it while it is still null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created on the first sharedInstance call and kept for the life of the process.
     */
    private static SOPBluetoothCommunication sSOPBluetoothCommunication;

    
    /**
     * One receiver serves discovery (ACTION_FOUND, ACTION_DISCOVERY_FINISHED) and bonding
     * (ACTION_BOND_STATE_CHANGED); unregistering it after a bond outcome therefore also stops any
     * discovery results still arriving.
     */
    private final BroadcastReceiver mActionFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Built with false, as for devices not taken from the bonded set.
                SOPServerIdentifier serviceIdentifier = new SOPServerIdentifier(
                        device, false);

                // Only identifiers that SOPServerIdentifier marks as valid are listed, so
                // unrelated devices seen during discovery are dropped.
                if (serviceIdentifier.mValidServiceIdentifier) {
                    addServerIdentifier(serviceIdentifier, false);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                    ((SOPDesktopActivity) AppContext.mCurrentActivity)
                            .stopSearchingDevices();
                }
                // Discovery is over, so listening stops; the exception is ignored because
                // stopDiscovery or a bond outcome may already have unregistered it.
                try {
                    AppContext.mCurrentActivity
                            .unregisterReceiver(mActionFoundReceiver);
                } catch (Exception e) {

                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                // The default -1 matches neither branch below, so a missing extra is only logged;
                // intermediate states such as bonding are likewise only logged.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                SIGNificantLog.d(DEBUG_TAG, "Bond state changed to " + state);

                if (state == BluetoothDevice.BOND_BONDED) {

                    if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                        ((SOPDesktopActivity) AppContext.mCurrentActivity)
                                .stopSearchingDevices();
                    }

                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // A newly bonded device is added as paired (true) without the validity check
                    // used for discovery results.
                    SOPServerIdentifier serviceIdentifier = new SOPServerIdentifier(
                            device, true);
                    addServerIdentifier(serviceIdentifier, true);
                    try {
                        AppContext.mCurrentActivity
                                .unregisterReceiver(mActionFoundReceiver);
                    } catch (Exception e) {

                    }
                } else if (state == BluetoothDevice.BOND_NONE) {
                    if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                        ((SOPDesktopActivity) AppContext.mCurrentActivity)
                                .stopSearchingDevices();
                    }
                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // The removal relies on SOPServerIdentifier equality to find the listed entry
                    // for this device.
                    SOPServerIdentifier serviceIdentifier = new SOPServerIdentifier(
                            device, false);
                    removeServerIdentifier(serviceIdentifier);
                    try {
                        AppContext.mCurrentActivity
                                .unregisterReceiver(mActionFoundReceiver);
                    } catch (Exception e) {

                    }
                }
            }
}
    };

    /**
     * Private so that instances come only from sharedInstance.
     */
    private SOPBluetoothCommunication() {

    }

    public static SOPBluetoothCommunication sharedInstance() {
        if (sSOPBluetoothCommunication == null) {
            sSOPBluetoothCommunication = new SOPBluetoothCommunication();
        }
        return sSOPBluetoothCommunication;
    }

    /**
     * Lists only devices already bonded to the adapter and starts no discovery. mFindServerPending
     * is reset before either branch returns, so the early return only blocks a call that overlaps
     * a running one. With no adapter or Bluetooth off, the system enable dialog is shown with
     * request code 0 and nothing is listed.
     */
    @Override
    public void findServers() {
        SIGNificantLog.d(DEBUG_TAG, "findServers: start");

        if (mFindServerPending) {
            SIGNificantLog.d(DEBUG_TAG, "findServers: already started");
            return;
        }

        mFindServerPending = true;

        // Creates the shared list on first use so identifiers can be added to it.
        if (SOPLocalCommunication.sServerIdentifiers == null) {
            SOPLocalCommunication.sServerIdentifiers = new ArrayList<SOPServerIdentifier>();
        }
        
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
               // Loop through paired devices
               for (BluetoothDevice device : pairedDevices) {
                  addServerIdentifier(new SOPServerIdentifier(device,true),true);
               }
            }
            mFindServerPending = false;
        } else {
            //inform the user to enable his bluetooth
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            AppContext.mCurrentActivity.startActivityForResult(enableBTIntent, 0);
            mFindServerPending = false;
        }
    }
    
    /**
     * cancelDiscovery and unregisterReceiver share one try, so if cancelling throws, the receiver
     * stays registered. The pending flag is cleared and the desktop search state is ended in every
     * case; updateViews additionally refreshes the lists.
     */
    public void stopDiscovery(boolean updateViews) {
    	if(mBluetoothAdapter != null) {
	        try {
				mBluetoothAdapter.cancelDiscovery();
				AppContext.mCurrentActivity.unregisterReceiver(mActionFoundReceiver);
			} catch (Exception e) {
				//Unregister Receiver may cause and exception if receiver already unregistered
			}
    	}

		mFindServerPending = false;

		if(updateViews) {
            updateTableViews(true);
        }
		
        if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
            ((SOPDesktopActivity) AppContext.mCurrentActivity)
                    .stopSearchingDevices();
        }
    }

    /**
     * Returns true once discovery has been started and false when Bluetooth is unavailable or off,
     * in which case only a StartBluetooth placeholder entry is ensured. The stop at the start also
     * unregisters the receiver, so registering it again below does not stack a second
     * registration.
     */
    public boolean searchAvailableDevices() {

        /* Stop current search here. */
        stopDiscovery(false);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // If any StartBluetooth placeholder is listed, the whole list is cleared, not just the
            // placeholder; the clear is posted to the UI thread, and break keeps it to a single
            // post.
            synchronized (this) {
                if (SOPLocalCommunication.sServerIdentifiers != null && !SOPLocalCommunication.sServerIdentifiers.isEmpty()) {
                    for (SOPServerIdentifier sid : SOPLocalCommunication.sServerIdentifiers) {
                        if (sid != null && sid.mHeaderType != null && sid.mHeaderType.equals(SOPServerIdentifier.HeaderType.StartBluetooth)) {
                            AppContext.mCurrentActivity.runOnUiThread(() -> SOPLocalCommunication.sServerIdentifiers.clear());
                            break;
                        }
                    }
                }
            }
            // DISCOVERY_STARTED is registered but the receiver has no branch for it, so it is
            // ignored.
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            AppContext.mCurrentActivity.registerReceiver(mActionFoundReceiver, filter);
            // Discovery runs asynchronously; devices arrive later as ACTION_FOUND broadcasts and
            // the end as DISCOVERY_FINISHED.
            mBluetoothAdapter.startDiscovery();
            return true;
        } else {
            addStartBluetoothServerIdentifierIfMissing();
            return false;
        }
    }

    /**
     * The receiver is registered before bonding starts so that the resulting bond broadcast is
     * caught; the outcome is reported only through that receiver. Any failure to look up or invoke
     * createBond shows dialog 101, but only on the desktop activity.
     */
    public void sendPairRequest(SOPServerIdentifier serverIdentifier) {

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        AppContext.mCurrentActivity.registerReceiver(mActionFoundReceiver, filter);
        try {
            Class<?> cl = Class.forName("android.bluetooth.BluetoothDevice");
            Method method = cl.getMethod("createBond");

            method.invoke(serverIdentifier.mBluetoothDevice, (Object[]) null);
        } catch (Exception e) {
            if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                AppContext.mCurrentActivity.showDialog(101);
            }
        }
    }

    public void sendUnPairRequest(SOPServerIdentifier serverIdentifier) {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        AppContext.mCurrentActivity.registerReceiver(mActionFoundReceiver, filter);
        try {
            Class<?> cl = Class.forName("android.bluetooth.BluetoothDevice");
            // removeBond is not part of the public BluetoothDevice API, so it can only be reached
            // by reflection; any failure shows dialog 102 on the desktop activity.
            Method method = cl.getMethod("removeBond");

            method.invoke(serverIdentifier.mBluetoothDevice, (Object[]) null);

        } catch (Exception e) {
            if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                AppContext.mCurrentActivity.showDialog(102);
            }
        }
    }

    /**
     * Returns to the unconnected state: flags off, socket closed, the shared byte buffer dropped,
     * and an open signature capture screen closed.
     */
    @Override
    protected void resetSetup() {
        mFindServerPending = false;
        mConnected = false;
        closeBluetoothSocket();
        SOPLocalCommunication.sByteBuffer = null;

        if (AppContext.mCurrentActivity instanceof SOPCaptureSignature) {
            ((SOPCaptureSignature) AppContext.mCurrentActivity).closeSignatureView();
        }
    }

    /**
     * Rebuilds the shared list with every entry whose type is neither BluetoothFound nor
     * BluetoothPaired, so identifiers from other transports survive; a null list is left as it is.
     */
    @Override
    public void removeAll() {

        if (SOPLocalCommunication.sServerIdentifiers == null) {
            return;
        }

        List<SOPServerIdentifier> serverIdentifiersToKeep = new ArrayList<>();
        for (int i = 0; i < SOPLocalCommunication.sServerIdentifiers.size(); i++) {
            if (SOPLocalCommunication.sServerIdentifiers.get(i).getType() != SOPServerIdentifier.ServerIdentifierType.BluetoothFound
                    && SOPLocalCommunication.sServerIdentifiers.get(i).getType() != SOPServerIdentifier.ServerIdentifierType.BluetoothPaired) {
                serverIdentifiersToKeep.add(SOPLocalCommunication.sServerIdentifiers.get(i));
            }
        }
        SOPLocalCommunication.sServerIdentifiers = serverIdentifiersToKeep;
    }

    /**
     * Runs on its own thread because socket connect and authentication block. Being already
     * connected is only logged and does not stop a new attempt.
     */
    @Override
    @SuppressLint("NewApi")
    public void connect(final SOPServerIdentifier serverIdentifier) {
        Thread connectThread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (mConnected) {
                    SIGNificantLog.d(DEBUG_TAG, "connect: Already connected");
                }

                if (mBluetoothAdapter == null) {
                    mBluetoothAdapter = BluetoothAdapter
                            .getDefaultAdapter();
                }

                //find the paired deviceList
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                            .getBondedDevices();
                    if (pairedDevices.size() > 0) {
                        // Loop through paired deviceList
                        for (BluetoothDevice device : pairedDevices) {
                            SOPServerIdentifier pairedIdentifier = new SOPServerIdentifier(device, true);
                            // The target is matched against a freshly built paired identifier, so
                            // a target that is not currently bonded never matches and ends in
                            // dialog 104.
                            if (pairedIdentifier.equals(serverIdentifier)) {
                                // The bonded identifier, not the one passed in, is saved to file
                                // and used for the connection; doConnect blocks this worker thread
                                // until it finishes.
                                SOPFileHandler.saveServiceIdentifierToFile(pairedIdentifier);
                                doConnect(pairedIdentifier);
                                return;
                            }
                        }
                    }
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetSetup();
                            stopUIRepresentationConnectingTo();
                            if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
                                AppContext.mCurrentActivity
                                        .showDialog(104);
                            }
                        }
                    });
                } else {
                    // Bluetooth is off or absent: the enable dialog is launched straight from the
                    // worker thread and no connection is tried.
                    Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    AppContext.mCurrentActivity.startActivityForResult(enableBTIntent, 0);
                }
            }

        });

        connectThread.start();
    }

    /**
     * Any previous socket is closed first so a new one can be created for this device.
     */
    private void doConnect(SOPServerIdentifier serverIdentifier) {
        closeBluetoothSocket();
        // After five failed attempts this starts over with a fresh count of five. It repeats until
        // a connect succeeds or mStopConnecting is set, in a loop rather than by recursion.
        while (!doConnectAttempts(serverIdentifier)) {
        }
    }

    /**
     * True when connecting ended (stop requested or handshake done), false after five failed
     * attempts.
     */
    @SuppressLint("NewApi")
    private boolean doConnectAttempts(SOPServerIdentifier serverIdentifier) {
        // The stop flag is checked once per round of five and again before each pass of the
        // handshake loop.
        if (mStopConnecting) {
            resetSetup();
            return true;
        }
        // Five attempts with a one second pause after each failure; if all five throw, the pauses
        // alone add five seconds, then the problem solver is shown and false makes doConnect start
        // another round.
        int retryCounter = 5;
        while (retryCounter != 0) {
            try {
                mBluetoothSocket = serverIdentifier.mBluetoothDevice
                        .createRfcommSocketToServiceRecord(BLUETOOTH_SPP_UUID);
                String returnCode = null;
                // Keeps going while not stopped and the handshake has either not run yet (null) or
                // asked for "Reconnect"; any other return code ends the loop.
                while ((!mStopConnecting)
                        && (returnCode == null || returnCode
                                .equals("Reconnect"))) {
                    if (returnCode != null
                            && returnCode.equals("Reconnect")) {
                        SIGNificantLog.d(DEBUG_TAG,
                                "DoConnect again by reopening socket");
                        // For "Reconnect" the old socket is closed and a fresh one is created for
                        // the same device before connecting again.
                        mBluetoothSocket.close();
                        mBluetoothSocket = serverIdentifier.mBluetoothDevice
                                .createRfcommSocketToServiceRecord(BLUETOOTH_SPP_UUID);
                    }

                    if(!mBluetoothSocket.isConnected()) {
						// Discovery is cancelled before each connect because a running discovery
						// slows down RFCOMM connection setup.
						stopDiscovery(false);
                        mBluetoothSocket.connect();
                    }
                    SIGNificantLog.d(DEBUG_TAG,
                            "isConnected: " + mBluetoothSocket.isConnected());

                    if (mBluetoothSocket.isConnected()) {
                        mConnected = true;
                        // authenticate_V1 runs over the streams from getInputStream and
                        // getOutputStream, so mConnected and the socket must be set before it is
                        // called.
                        returnCode = authenticate_V1(getHostName());
                    }
                }
                // Reached on a stop request or after a final return code; both count as finished,
                // and the code itself is not inspected.
                return true;
            } catch (IOException e) {
                // An IOException from creating, connecting, reopening or the handshake counts as
                // one failed attempt; the socket is closed before the pause so the next attempt
                // starts clean.
                closeBluetoothSocket();
                retryCounter--;
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e1) {

                    // An interrupt only cuts the pause short; the retry loop carries on.
                    e1.printStackTrace();
                }
                SIGNificantLog.w(
                        DEBUG_TAG,
                        "Cannot connect to bluetooth device, maybe try again!",
                        e);
            }
        }
        if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
            ((SOPDesktopActivity) AppContext.mCurrentActivity)
                    .showProblemSolver(false);
        }
        return false;
    }

    /**
     * Both stream getters use whichever socket doConnectAttempts last assigned.
     */
    @Override
    protected InputStream getInputStream() throws IOException {
        return mBluetoothSocket.getInputStream();
    }

    @Override
    protected OutputStream getOutputStream() throws IOException {

        return mBluetoothSocket.getOutputStream();
    }

    /**
     * On a lost connection the state is reset, the connecting indicator stops, and if the desktop
     * activity allows it, connecting starts again through onConnectClicked.
     */
    @Override
    protected void socketDidDisconnect() {
        resetSetup();
        stopUIRepresentationConnectingTo();
        closeBluetoothSocket();

        if (AppContext.mCurrentActivity instanceof SOPDesktopActivity
                && ((SOPDesktopActivity) AppContext.mCurrentActivity).mReconnectAllowed) {
            ((SOPDesktopActivity) AppContext.mCurrentActivity).onConnectClicked();
        }
    }

    /**
     * mConnected is cleared before any close is tried, so it reads false even if closing fails. An
     * IOException skips the remaining closes and is only printed, and the field keeps the closed
     * socket instead of being set to null.
     */
    public void closeBluetoothSocket() {
        try {
            mConnected = false;
            if (mBluetoothSocket != null) {
                // close the streams before the socket itself
                mBluetoothSocket.getInputStream().close();
                mBluetoothSocket.getOutputStream().close();
                mBluetoothSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
