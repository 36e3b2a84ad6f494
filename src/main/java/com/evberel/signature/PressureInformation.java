/*
 * Describes a device's pressure support as two flags and a min/max range, and moves it in two
 * forms. In an Android Parcel, both flags go in one boolean array, followed by the two values as
 * ints. In a list of protocol data types, serializeTo appends the four values and deserializeFrom
 * reads them back. Each reader must take the fields in the order its writer puts them.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.significantTransportProtocol.content.BoolDataType;
import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.SerializableObjectList;
import com.evberel.significantTransportProtocol.content.SignedInt32DataType;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Pressure capabilities of a signing device: whether pressure is reported, also while the pen is
 * in the air, and its range. Carried as a Parcel and as protocol data types.
 */
public class PressureInformation extends SerializableObjectList implements Parcelable, Serializable {

	private static final long serialVersionUID = 8216433460191372935L;

	public static final Parcelable.Creator<PressureInformation> CREATOR = new Parcelable.Creator<PressureInformation>() {
		public PressureInformation createFromParcel(Parcel in) {
			return new PressureInformation(in);
		}

		public PressureInformation[] newArray(int size) {
			return new PressureInformation[size];
		}
	};

	private boolean supported;

	private boolean airmovesSupported;

	private short minPressure;

	private short maxPressure;

	public PressureInformation() {
	}

	public PressureInformation(Parcel in) {
		// The array length of 2 has to match the array writeToParcel writes, because
		// readBooleanArray rejects a length mismatch.
		boolean[] flags = new boolean[2];
		in.readBooleanArray(flags);
		supported = flags[0];
		airmovesSupported = flags[1];
		// The shorts are widened to int on writing and narrowed back here.
		minPressure = (short) in.readInt();
		maxPressure = (short) in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBooleanArray(new boolean[]{supported, airmovesSupported});
		dest.writeInt(minPressure);
		dest.writeInt(maxPressure);
	}

	public boolean isSupported() {
		return supported;
	}

	public void setSupported(boolean supported) {
		this.supported = supported;
	}

	public boolean isAirmovesSupported() {
		return airmovesSupported;
	}

	public void setAirmovesSupported(boolean airmovesSupported) {
		this.airmovesSupported = airmovesSupported;
	}

	public short getMinPressure() {
		return minPressure;
	}

	public void setMinPressure(short minPressure) {
		this.minPressure = minPressure;
	}

	public short getMaxPressure() {
		return maxPressure;
	}

	public void setMaxPressure(short maxPressure) {
		this.maxPressure = maxPressure;
	}

	/**
	 * Appends supported, airmoves supported, min and max pressure; deserializeFrom reads this order.
	 */
	@Override
	public void serializeTo(ArrayList<DataType> dataList) {
		dataList.add(new BoolDataType(supported));
		dataList.add(new BoolDataType(airmovesSupported));
		dataList.add(new SignedInt32DataType(minPressure));
		dataList.add(new SignedInt32DataType(maxPressure));
	}

	@Override
	public int deserializeFrom(ArrayList<DataType> dataList, int index) {
		supported = ((Boolean) dataList.get(index++).getValue()).booleanValue();
		airmovesSupported = ((Boolean) dataList.get(index++).getValue()).booleanValue();
		// Narrowing keeps the low 16 bits, so an Integer of 70000 would become 4464.
		minPressure = ((Integer) dataList.get(index++).getValue()).shortValue();
		maxPressure = ((Integer) dataList.get(index++).getValue()).shortValue();
		return index;
	}
}
