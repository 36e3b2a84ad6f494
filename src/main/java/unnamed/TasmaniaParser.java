/*
 * Turns notifications from the stylus pressure characteristic into raw readings for
 * BasePacketParser. It reads a pointer id from byte 10 and the current pressure from bytes 2 and
 * 3. On the first packet, or whenever hasStarted is set, it latches the minimum from bytes 4 and 5
 * and the maximum from bytes 6 and 7. The current value then goes to setRawValue and
 * recordTouchTime. Any other characteristic is logged and dropped.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.renreria.android.library.RenreriaLibrary.RenreriaParserCallback;

/**
 * Parses pressure packets; the raw maximum is read from bytes 6 and 7.
 * 
 *
 */

public class TasmaniaParser extends BasePacketParser {

	TasmaniaParser(RenreriaParserCallback callback) {
		super(callback);
	}

	private void dumpPacket(byte[] value) {
		StringBuilder b = new StringBuilder(value.length);
		b.append("Pressure (min, max)    |Button| \n");
		// Fields are low byte first; the low byte is masked to 0..255, e.g. bytes 0x90 and 1 give
		// 144 + 256 = 400.
		int raw_current_pressure = ((value[2] & 0xFF) + (value[3] << 8));
		b.append(String.format("%d", raw_current_pressure));
		b.append(" (");
		b.append(String.format("%d ", (value[4] & 0xFF) + (value[5] << 8)));
		b.append(", ");
		b.append(String.format("%d ", (value[6] & 0xFF) + (value[7] << 8)));
				b.append(", ");
		b.append(String.format("%d ", (value[8] & 0xFF) + (value[9] << 8)));
				b.append(" )");
		b.append("    | ");
		b.append(String.format("%d ", value[10]));

		b.append(" |");

	}

	@Override
	public void parse(BluetoothGattCharacteristic characteristic) {
		final byte[] value = characteristic.getValue();
		// Runs before the UUID check, so any characteristic longer than 10 bytes sets pointerId;
		// the signed byte gives negative ids for 0x80 and above.
		if (value.length > 10) {
			final int software_id = value[10];
			pointerId = software_id;
		}

		if (value.length > 0) {

			if (Constants.renreriaStylusPressureUuid.equals(characteristic.getUuid())) {

				// Indices up to 10 are read below, so at least 11 bytes are needed.
				if (value.length <= 10) {
					Log.e("Tasmania", " pressure packet too short: " + value.length);
					return;
				}

				// parse raw BLE pressure

				int raw_current_pressure = ((value[2] & 0xFF) + (value[3] << 8));

				// rawMax of 0 means no calibration yet; clearing hasStarted keeps these bounds
				// until it is set again.
				if (hasStarted || rawMax == 0) { // now it's valid, take max from here
					hasStarted = false;
					rawMin = ((value[4] & 0xFF) + (value[5] << 8));

					// The high byte is not masked, so bytes 0x10 and 0xFF give 16 - 256 = -240.
					rawMax = ((value[6] & 0xFF) + (value[7] << 8));

				}


				setRawValue(raw_current_pressure);

				recordTouchTime();

				if (overflowed) {
					dumpPacket(value);

				}

			} else {
				if (!Constants.pnpIdUuid.equals(characteristic.getUuid())) {
					Constants.softwareRevisionUuid.equals(characteristic.getUuid());
				}
				Log.e("Tasmania", " characteristic not processed");
			}

		}

	}
}
