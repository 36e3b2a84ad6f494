/*
 * Finds a nearby BLE peripheral that advertises a supported 128-bit service UUID. setScanEnabled
 * starts a legacy LE scan with a LeScanListener, which it builds on first use, and posts a
 * ScanTimeoutTask on the given handler. For each advertisement, the listener calls parseUuids and
 * isSupportedDevice. On a match it turns scanning off and passes the address to the callback. The
 * scanning flag is shared with the timeout task, which stops the scan only while the flag is still
 * set.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.renreria.android.library.ConnectionManager.RenreriaAddressFoundCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleDeviceScanner {
    final String tag = BleDeviceScanner.class.getSimpleName();
    BluetoothAdapter bluetoothAdapter;
    RenreriaAddressFoundCallback listener;
    BluetoothAdapter.LeScanCallback scanCallback;

    boolean scanning;
    private Handler handler;
    private Runnable scanTimeout;
    /**
     * Signal floor in dBm. LeScanListener drops results whose rssi is strictly below it, so -81
     * passes and -82 does not.
     */
    static int minRssi = -81;

    public BleDeviceScanner(
            BluetoothAdapter bluetoothAdapter ,
            Context context,
            RenreriaAddressFoundCallback callback,
            Handler handler
    )
    {
        this.bluetoothAdapter = bluetoothAdapter;
        this.listener = callback ;
        this.handler =handler;
        scanning = false;

        Log.i(tag, "minRSSI is " + minRssi);

    }
    /**
     * Walks advertising structures laid out as length, type and data, where the length counts the
     * type byte plus the data. Only type 7 is decoded. Each 16 bytes become one UUID read
     * little-endian, with the first eight bytes as the low half. For example, a length of 17 gives
     * one UUID: i advances 1 and then 15, 16 in total, and the remaining length drops to 1, which
     * ends the inner loop. A length of 33 gives two UUIDs.
     */
    List parseUuids(byte[] bytes) {
        List out = new ArrayList();

        for (int i =0; i < bytes.length-2 ;){
            // A zero length marks the end of the significant data, so parsing stops there.
            int advertisingDataLength = bytes[i++];
            if(advertisingDataLength==0){break;}

            byte advertisingDataType = bytes[i++];

            // Type 7: Complete List of 128-bit Service Class UUIDs
            if(advertisingDataType!=7) {
                i+=(advertisingDataLength-1);
                continue;
            }

            while(advertisingDataLength>=16){
                try {
                    ByteBuffer buff = ByteBuffer.wrap(bytes, i++, 16).order(ByteOrder.LITTLE_ENDIAN);
                    long l0 = buff.getLong();
                    long l1 = buff.getLong();
                    out.add(new UUID(l1,l0));
                } catch (IndexOutOfBoundsException e) {
                    Log.e(tag,  e.toString());
                } finally {

                    advertisingDataLength -= 16;
                    i += 15;
                }
            }


        }

        return out;
    }


    boolean isSupportedDevice( UUID uuid )
    {
        new StringBuilder().append("uuid ").append(uuid);
        // The constant must be in UUID.toString form, lowercase with hyphens, for the string
        // comparison to match.
        if ( uuid.toString().equals(Constants.renreriaPressureServiceUuidString )){
            Log.i(tag,"found supported device ");
            return true;
        }else {
            Log.w(tag," found unsupported device");
            return false;
        }
    }

    final void setScanEnabled(boolean enable) {


        // The callback is created once and then reused, so stopLeScan gets the same object that
        // startLeScan got.
        if (scanCallback==null){ createCallback();  }
        if (bluetoothAdapter ==null) {
            Log.e(tag,"BLUETOOTH ADAPTER IS NULL");
        }
        if (scanTimeout != null) { handler.removeCallbacks(scanTimeout); scanTimeout = null; }
        if(enable)
        {

            // Each enable posts a fresh 20-second timeout, replacing any earlier one, which stops
            // the scan if it is still running.
            scanTimeout = new ScanTimeoutTask(this);
            handler.postDelayed(scanTimeout, 20000L);
            scanning= true;
            bluetoothAdapter.startLeScan(scanCallback);
        }
        else
        {
            scanning = false;
            bluetoothAdapter.stopLeScan(scanCallback);

        }

    }

    private void createCallback() {
        Log.w(tag,"creating callback in device scan");
        this.scanCallback = new LeScanListener(this);

    }

    public void scan(boolean b) {
        setScanEnabled(b);
    }
}
