/*
 * A pair of display-name strings, a key and a value, that can travel as a Parcelable or through
 * Java serialization.
 */
package com.evberel.workstepcontroller.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AdditionalSignatureConfigValues implements Serializable, Parcelable {

	private static final long serialVersionUID = 976838933796917359L;

	public String DisplayNameKey;
	public String DisplayNameValue;

	public AdditionalSignatureConfigValues() {
	}

	/**
	 * Reads the key and then the value, the order writeToParcel writes them; either may be null,
	 * since writeString accepts null and readString returns it.
	 */
	public AdditionalSignatureConfigValues(Parcel in) {
		DisplayNameKey = in.readString();
		DisplayNameValue = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(DisplayNameKey);
		dest.writeString(DisplayNameValue);

	}
	
	public static final Creator<AdditionalSignatureConfigValues> CREATOR = new Creator<AdditionalSignatureConfigValues>() {
		@Override
		public AdditionalSignatureConfigValues createFromParcel(Parcel in) {
			return new AdditionalSignatureConfigValues(in);
		}

		@Override
		public AdditionalSignatureConfigValues[] newArray(int size) {
			return new AdditionalSignatureConfigValues[size];
		}
	};
}
