/*
 * Receives each LE scan result for a BleDeviceScanner, drops weak signals and reports a device
 * whose type 7 service UUIDs include a supported one.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

class LeScanListener implements BluetoothAdapter.LeScanCallback
{
    private final BleDeviceScanner scanner;

    LeScanListener(BleDeviceScanner renreriaScanner) {
        this.scanner = renreriaScanner;
    }
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if(rssi < BleDeviceScanner.minRssi) {
            Log.w(scanner.tag,"ignoring device with rssi < minRSSI (" + rssi + ") " + device.getAddress());
            return ;
        }

        // A device that lists its services only in other structure types gives an empty list and
        // is skipped.
        List<UUID> uuidL = scanner.parseUuids(scanRecord);
        if (uuidL ==null) {
            Log.e(scanner.tag, "uuid list null");
            return;
        }
        if(uuidL.size()==0){
            Log.e(scanner.tag, "no Type 7 uuids found on this device");
            return;
        }

        boolean supported = false;
        Iterator iter = uuidL.iterator();
        // Stops at the first match; isSupportedDevice logs a warning for each non-matching UUID
        // before it.
        while (iter.hasNext()) {
            UUID uuid = (UUID)iter.next();
            if (scanner.isSupportedDevice(uuid)){
                supported=true;
                break;
            }
        }
        device.getAddress();
        if (!supported) {
            return;
        }

        // stop scanning once a supported device has been found
        scanner.setScanEnabled(false);
        // BluetoothDevice.toString() yields the hardware address, which is what the callback
        // receives.
        scanner.listener.onAddressFound(device.toString());
    }

}
