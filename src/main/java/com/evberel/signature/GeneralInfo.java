/*
 * Holds three device description strings (name, device id and device version) and carries them in
 * two ways: through an Android Parcel, and through the transport protocol's list of typed values,
 * where serializeTo appends them and deserializeFrom reads them back from a given index. The two
 * formats use different field orders, so each writer must stay paired with its own reader.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.SerializableObjectList;
import com.evberel.significantTransportProtocol.content.Utf8StringDataType;

import java.io.Serializable;
import java.util.ArrayList;

public class GeneralInfo extends SerializableObjectList implements Parcelable, Serializable {

	private static final long serialVersionUID = -4158714843851355034L;

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<GeneralInfo> CREATOR
				= new Parcelable.Creator<GeneralInfo>() {
		public GeneralInfo createFromParcel(Parcel in) {
			return new GeneralInfo(in);
		}

		public GeneralInfo[] newArray(int size) {
			return new GeneralInfo[size];
		}
	};

	private String name;

	private String deviceId;

	private String deviceVersion;
	
	public GeneralInfo()
	{
		
	}
	
	/**
	 * Reads the strings in the same order writeToParcel writes them: name, device id, device
	 * version.
	 */
	public GeneralInfo(Parcel in)
	{
		name = in.readString();
		deviceId = in.readString();
		deviceVersion = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(deviceId);
		dest.writeString(deviceVersion);
	}
	
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getDeviceId() {
		return deviceId;
	}


	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}


	public String getDeviceVersion() {
		return deviceVersion;
	}


	public void setDeviceVersion(String deviceVersion) {
		this.deviceVersion = deviceVersion;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("");
		sb.append("DeviceId:").append(deviceId).append("|");
		sb.append("DeviceVersion:").append(deviceVersion).append("|");
		sb.append("Name:").append(name);
		return sb.toString();
	}
	
	@Override
	public void serializeTo(ArrayList<DataType> dataTypeList) 
	{
		dataTypeList.add(new Utf8StringDataType(deviceId));
		dataTypeList.add(new Utf8StringDataType(deviceVersion));
		dataTypeList.add(new Utf8StringDataType(name));
	}

	/**
	 * Reads three consecutive entries starting at position, in the order serializeTo wrote them,
	 * and returns the index just past them; for example position 5 reads entries 5, 6 and 7 and
	 * returns 8. Each entry's value must be a String or the cast fails.
	 */
	@Override
	public int deserializeFrom(ArrayList<DataType> dataTypeList, int position) 
	{
		int pos = position;
		deviceId = (String) dataTypeList.get(pos++).getValue();
		deviceVersion = (String) dataTypeList.get(pos++).getValue();
		name = (String)dataTypeList.get(pos++).getValue();
		
		return pos;
	}
}
