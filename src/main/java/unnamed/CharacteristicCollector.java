/*
 * Bounded first-in, first-out queue of GATT characteristics waiting to be read.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.concurrent.ArrayBlockingQueue;

public class CharacteristicCollector {

	/**
	 * Holds at most six; add throws IllegalStateException when full, while poll returns null when
	 * empty.
	 */
	ArrayBlockingQueue queue = new ArrayBlockingQueue(6);

	public BluetoothGattCharacteristic poll() {
		return (BluetoothGattCharacteristic) queue.poll();
	}

	public void enqueue(BluetoothGattCharacteristic characteristic) {
		queue.add(characteristic);
	}

	public void clear() {
		queue.clear();
		
	}

	
	

}
