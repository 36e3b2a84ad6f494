/*
 * Holds four nullable strings of extra signing information and moves them through Android Parcels
 * or Java serialization. The Parcel constructor and writeToParcel must stay in step: the device
 * password goes first, then the OTP, device information and signature type id, which differs from
 * the order the fields are declared in.
 */
package com.evberel.workstepcontroller.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AdditionalInformationConfigValues implements Serializable, Parcelable {

	private static final long serialVersionUID = 1675558315804217339L;
	
	public String mNamirialOtp;
	public String mNamirialDevicePassword;
	public String mDeviceInformation;
	public String mSigTypeId;
	
	public AdditionalInformationConfigValues() {
		// nothing to do
	}
	
	protected AdditionalInformationConfigValues(Parcel in) {
		// The read order must match writeToParcel exactly; because all four values are strings,
		// swapping two lines would put one value into another field without any error.
		mNamirialDevicePassword = in.readString();
		mNamirialOtp = in.readString();
		mDeviceInformation = in.readString();
		mSigTypeId = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mNamirialDevicePassword);
		dest.writeString(mNamirialOtp);
		dest.writeString(mDeviceInformation);
		dest.writeString(mSigTypeId);
	}
	
	public static final Creator<AdditionalInformationConfigValues> CREATOR = new Creator<AdditionalInformationConfigValues>() {
		@Override
		public AdditionalInformationConfigValues createFromParcel(Parcel in) {
			return new AdditionalInformationConfigValues(in);
		}

		@Override
		public AdditionalInformationConfigValues[] newArray(int size) {
			return new AdditionalInformationConfigValues[size];
		}
	};
}
