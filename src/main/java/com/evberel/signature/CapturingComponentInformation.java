/*
 * Stores two strings, a name and a version, and converts them to and from two formats. One is an
 * Android Parcel, handled by writeToParcel and the Parcel constructor. The other is a list of
 * UTF-8 string data types, handled by serializeTo and deserializeFrom. Both formats write the name
 * first and then the version, and each reader must read them in that order.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.SerializableObjectList;
import com.evberel.significantTransportProtocol.content.Utf8StringDataType;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Name and version of the software that captured a signature. Carried as a Parcel and as
 * protocol data types.
 */
public class CapturingComponentInformation extends SerializableObjectList implements Parcelable, Serializable {

	private static final long serialVersionUID = -3090741271558262346L;

	public static final Parcelable.Creator<CapturingComponentInformation> CREATOR = new Parcelable.Creator<CapturingComponentInformation>() {
		public CapturingComponentInformation createFromParcel(Parcel in) {
			return new CapturingComponentInformation(in);
		}

		public CapturingComponentInformation[] newArray(int size) {
			return new CapturingComponentInformation[size];
		}
	};

	private String name;

	private String version;

	public CapturingComponentInformation() {
	}

	/**
	 * Used by CREATOR and reads in the order that writeToParcel writes.
	 */
	public CapturingComponentInformation(Parcel in) {
		name = in.readString();
		version = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(version);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Appends name and version; deserializeFrom reads this order.
	 */
	@Override
	public void serializeTo(ArrayList<DataType> dataList) {
		dataList.add(new Utf8StringDataType(name));
		dataList.add(new Utf8StringDataType(version));
	}

	@Override
	public int deserializeFrom(ArrayList<DataType> dataList, int index) {
		// Reads two consecutive entries starting at index and returns the index just past them, so
		// the caller can go on with the next object in the same list. For example, index 4 reads
		// entries 4 and 5 and returns 6.
		name = (String) dataList.get(index++).getValue();
		version = (String) dataList.get(index++).getValue();
		return index;
	}
}
