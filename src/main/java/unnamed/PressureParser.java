/*
 * Parses pressure notifications into the base parser's state. It needs at least 9 bytes and takes
 * the pointer id from byte 8. For the stylus pressure characteristic it reads a 16-bit pressure
 * from bytes 2 and 3, plus range bounds from bytes 4 to 7 when a range is due; other
 * characteristics are logged as not processed.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.renreria.android.library.RenreriaLibrary;

public class PressureParser extends BasePacketParser {

	PressureParser(RenreriaLibrary.RenreriaParserCallback callback) {
		super(callback);
	}

	@Override
	public void parse(BluetoothGattCharacteristic characteristic) {
		byte[] bytes = characteristic.getValue();
		if (bytes == null || bytes.length < 9) {
			Log.e("Chamomile", " characteristic not processed");
			return;
		}
		pointerId = bytes[8];
		
		if (bytes.length > 0) {
			if (Constants.renreriaStylusPressureUuid.equals(characteristic.getUuid())) {
				// Low byte first; for example, bytes[2]=0x10 and bytes[3]=0x02 give 16 + 512 =
				// 528.
				int pressure = (bytes[2] & 0xFF) + (bytes[3] << 8);
				// The range is read on the first packet, while rawMax is still 0, or whenever
				// hasStarted is set, and clearing the flag keeps later packets from re-reading it.
				if ( hasStarted || rawMax == 0 ) {
					hasStarted = false;
					rawMin = (bytes[4] & 0xFF) + (bytes[5] << 8);   // set for pressure range
					rawMax = (bytes[6] & 0xFF) + ( bytes[7] << 8);
				}
				setRawValue(pressure);
				recordTouchTime();
				if ( overflowed ) {
					logPressureState(bytes);
				}
			} else {
				if (!Constants.pnpIdUuidString.equals(characteristic.getUuid())) {
					Constants.softwareRevisionUuid.equals(characteristic.getUuid());
				}
				Log.e("Chamomile", " characteristic not processed");
			}
		}
	}

	/**
	 * Formats pressure, range minimum, range maximum and pointer id from the same byte positions
	 * parse uses.
	 */
	private void logPressureState(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length);
		sb.append("Pressure (min, max)    |Button| \n");
		sb.append(String.format("%d", ((bytes[2] & 0xFF) + (bytes[3] << 8)))).append(" (");
		sb.append(String.format("%d ", ((bytes[4] & 0xFF) + (bytes[5] << 8)))).append(", ");
		sb.append(String.format("%d ", ((bytes[6] & 0xFF) + (bytes[7] << 8)))).append(" )    | ");
		sb.append(String.format("%d ", (bytes[8]))).append(" |");  // pointer id
		String pressureString = sb.toString();
		new StringBuilder("pfbt ").append(pressureString);
	}
}
