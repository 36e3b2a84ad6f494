/*
 * Holds whether a signing device reports pen height and the short range of that value, and carries
 * it through an Android Parcel and as protocol values. The Parcel path writes three ints, and the
 * protocol path writes a bool and two SignedInt32 values. In each path the reader takes the fields
 * in the writer's order: supported, min, then max.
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
 * Z axis (pen height) capabilities of a signing device: whether it is reported and its range.
 * Carried as a Parcel and as protocol data types.
 */
public class ZAxisInformation extends SerializableObjectList implements Parcelable, Serializable {

	private static final long serialVersionUID = 2937714610284913473L;

	public static final Parcelable.Creator<ZAxisInformation> CREATOR = new Parcelable.Creator<ZAxisInformation>() {
		public ZAxisInformation createFromParcel(Parcel in) {
			return new ZAxisInformation(in);
		}

		public ZAxisInformation[] newArray(int size) {
			return new ZAxisInformation[size];
		}
	};

	private boolean supported;

	private short minValue;

	private short maxValue;

	public ZAxisInformation() {
	}

	public ZAxisInformation(Parcel in) {
		// Any nonzero int reads as true; writeToParcel only writes 1 or 0.
		supported = in.readInt() != 0;
		// The short values travel as ints and are narrowed back here, so values written from
		// shorts round-trip unchanged.
		minValue = (short) in.readInt();
		maxValue = (short) in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(supported ? 1 : 0);
		dest.writeInt(minValue);
		dest.writeInt(maxValue);
	}

	public boolean isSupported() {
		return supported;
	}

	public void setSupported(boolean supported) {
		this.supported = supported;
	}

	public short getMinValue() {
		return minValue;
	}

	public void setMinValue(short minValue) {
		this.minValue = minValue;
	}

	public short getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(short maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * Appends supported, min and max value; deserializeFrom reads this order.
	 */
	@Override
	public void serializeTo(ArrayList<DataType> dataList) {
		dataList.add(new BoolDataType(supported));
		dataList.add(new SignedInt32DataType(minValue));
		dataList.add(new SignedInt32DataType(maxValue));
	}

	@Override
	public int deserializeFrom(ArrayList<DataType> dataList, int index) {
		supported = ((Boolean) dataList.get(index++).getValue()).booleanValue();
		// Values are cast by position to Integer and narrowed to short, and the returned index is
		// three past the start.
		minValue = ((Integer) dataList.get(index++).getValue()).shortValue();
		maxValue = ((Integer) dataList.get(index++).getValue()).shortValue();
		return index;
	}
}
