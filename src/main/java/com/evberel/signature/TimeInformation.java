/*
 * Holds a signing device's time capabilities and carries them two ways: through an Android Parcel
 * (writeToParcel and the Parcel constructor) and as a run of protocol values (serializeTo and
 * deserializeFrom). Both paths carry the same four fields in the same order: supported, time
 * during airmoves, fixed sampling rate, then the rate. Neither path stores field names, so each
 * reader must stay in step with its writer's order.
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
 * Time capabilities of a signing device: whether packets carry time stamps, also while the pen is
 * in the air, and whether it samples at a fixed rate. Carried as a Parcel and as protocol data types.
 */
public class TimeInformation extends SerializableObjectList implements Parcelable, Serializable {

	private static final long serialVersionUID = -6468095702415566219L;

	public static final Parcelable.Creator<TimeInformation> CREATOR = new Parcelable.Creator<TimeInformation>() {
		public TimeInformation createFromParcel(Parcel in) {
			return new TimeInformation(in);
		}

		public TimeInformation[] newArray(int size) {
			return new TimeInformation[size];
		}
	};

	private boolean supported;

	private boolean timeSupportDuringAirmoves;

	private boolean fixedSamplingRate;

	/**
	 * Kept as a short but carried as an int, both in the Parcel and as a SignedInt32DataType;
	 * reading casts it back to short, so only the low 16 bits survive.
	 */
	private short samplingRatePointsPerSecond;

	public TimeInformation() {
	}

	public TimeInformation(Parcel in) {
		// The array must have length three, the length writeToParcel writes, and the three flags
		// are read back by position.
		boolean[] flags = new boolean[3];
		in.readBooleanArray(flags);
		supported = flags[0];
		timeSupportDuringAirmoves = flags[1];
		fixedSamplingRate = flags[2];
		// This is a narrowing cast, so an int outside the short range wraps; for example, 70000
		// becomes 4464.
		samplingRatePointsPerSecond = (short) in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBooleanArray(new boolean[]{supported, timeSupportDuringAirmoves, fixedSamplingRate});
		dest.writeInt(samplingRatePointsPerSecond);
	}

	public boolean isSupported() {
		return supported;
	}

	public void setSupported(boolean supported) {
		this.supported = supported;
	}

	public boolean isTimeSupportDuringAirmoves() {
		return timeSupportDuringAirmoves;
	}

	public void setTimeSupportDuringAirmoves(boolean timeSupportDuringAirmoves) {
		this.timeSupportDuringAirmoves = timeSupportDuringAirmoves;
	}

	public boolean isFixedSamplingRate() {
		return fixedSamplingRate;
	}

	public void setFixedSamplingRate(boolean fixedSamplingRate) {
		this.fixedSamplingRate = fixedSamplingRate;
	}

	public short getSamplingRatePointsPerSecond() {
		return samplingRatePointsPerSecond;
	}

	public void setSamplingRatePointsPerSecond(short samplingRatePointsPerSecond) {
		this.samplingRatePointsPerSecond = samplingRatePointsPerSecond;
	}

	/**
	 * Appends supported, time during airmoves, fixed sampling rate and the rate; deserializeFrom
	 * reads this order.
	 */
	@Override
	public void serializeTo(ArrayList<DataType> dataList) {
		dataList.add(new BoolDataType(supported));
		dataList.add(new BoolDataType(timeSupportDuringAirmoves));
		dataList.add(new BoolDataType(fixedSamplingRate));
		dataList.add(new SignedInt32DataType(samplingRatePointsPerSecond));
	}

	@Override
	public int deserializeFrom(ArrayList<DataType> dataList, int index) {
		// Each value is cast to the boxed type serializeTo used at that position. A different type
		// at a position throws ClassCastException, and too few values make ArrayList.get throw.
		supported = ((Boolean) dataList.get(index++).getValue()).booleanValue();
		timeSupportDuringAirmoves = ((Boolean) dataList.get(index++).getValue()).booleanValue();
		fixedSamplingRate = ((Boolean) dataList.get(index++).getValue()).booleanValue();
		// The SignedInt32 value is narrowed to short. The returned index is the given index plus
		// four, where the next object's values begin.
		samplingRatePointsPerSecond = ((Integer) dataList.get(index++).getValue()).shortValue();
		return index;
	}
}
