/*
 * Decodes stylus pressure notifications from a GATT characteristic into the fields inherited from
 * BasePacketParser. Any value with at least 11 bytes sets pointerId from byte 10. For the pressure
 * characteristic, bytes 2-3 give the current pressure, and bytes 4-5 and 8-9 give the raw minimum
 * and maximum, each with the low byte first.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.renreria.android.library.RenreriaLibrary.RenreriaParserCallback;

public class RenreriaPenParser extends BasePacketParser {
    RenreriaPenParser(RenreriaParserCallback callback){
        super(callback);
    }

    private void logPressureState(byte[] v) {
        StringBuilder out = new StringBuilder(v.length);
        out.append("Pressure (min, max)    |Button| \n");
        // The low byte is masked, but the high byte is shifted as a signed value. For example,
        // bytes 0x34 and 0x12 give 0x1234, which is 4660.
        int pressure = (v[2] & 0xFF) + (v[3] << 8);
        out.append(String.format("%d",pressure)).append(" (");

        int minPressure = (v[4] & 0xFF) + (v[5] << 8);
        out.append(String.format("%d ",minPressure));
        out.append(", "); //comma
        int maxPressure = (v[8] & 0xFF) + (v[9] << 8);
        out.append(String.format("%d ",maxPressure)).append(" )    | ");

        int button = v[10]; // button
        out.append(String.format("%d ", button)).append(" |");

        new StringBuilder("pfbt ").append(out.toString());
    }


    @Override
    public void parse(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // Byte 10 is read below, so values shorter than 11 bytes are ignored.
        if(value == null || value.length <= 10) {
            return;
        }
        pointerId = (int) value[10];
        if (Constants.renreriaStylusPressureUuid.equals(characteristic.getUuid()) ) {
            int pressure = (((value[2] & 0xFF) + (value[3] <<  8)));
            // The bounds are taken on the first packet after hasStarted is set, or while no
            // maximum is known. Clearing hasStarted keeps them for later packets.
            if ( hasStarted || rawMax  == 0) {
                hasStarted = false;
                this.rawMin = ((value[4] & 0xFF) + (value[5] << 8));
                this.rawMax = ((value[8] & 0xFF) + (value[9] << 8));
            }

            setRawValue(pressure);
            recordTouchTime();
            if ( overflowed ) {
                logPressureState(value);
            }
            return;
        }

        if (Constants.pnpIdUuid.equals(characteristic.getUuid())) {
            //not processed
        } else if ( Constants.softwareRevisionUuid.equals(characteristic.getUuid())) {
            //not processed
        }
        // Reached for every characteristic other than pressure, including the two recognised
        // above.
        Log.e("Elba", " characteristic not processed");
    }

}
