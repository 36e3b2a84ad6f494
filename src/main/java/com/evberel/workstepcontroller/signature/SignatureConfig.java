/*
 * Bundles the settings for one signature: display-name values, a timestamp, a reason, contact info
 * and an optional latitude and longitude. The Parcel form treats null differently for each field,
 * so a round trip does not always give back what was sent.
 */
package com.evberel.workstepcontroller.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

public class SignatureConfig implements Serializable, Parcelable {

	private static final long serialVersionUID = -43456877955691125L;
	public AdditionalSignatureConfigValues mValues;
	public Date mLocalTimeInUtc;
	public String mReason;
	public String mContactinfo;

	/**
	 * Boxed so that null can mean no location; writeValue records a type tag, so null survives the
	 * Parcel round trip.
	 */
	public Double mLocationLatitude = null;
	public Double mLocationLongitude = null;

	public SignatureConfig() {
	}

	public SignatureConfig(Parcel in) {
		mValues = in.readParcelable(AdditionalSignatureConfigValues.class.getClassLoader());
		// A null timestamp is written as 0L and comes back as a Date at epoch millisecond 0, not
		// as null.
		mLocalTimeInUtc = new Date(in.readLong());
		mReason = in.readString();
		mContactinfo = in.readString();
		mLocationLatitude = (Double) in.readValue(Double.class.getClassLoader());
		mLocationLongitude = (Double) in.readValue(Double.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// mValues may be null; writeParcelable records that, and readParcelable then returns null.
		dest.writeParcelable(mValues, flags);
		dest.writeLong(mLocalTimeInUtc != null ? mLocalTimeInUtc.getTime() : 0L);
		dest.writeString(mReason);
		dest.writeString(mContactinfo);
		dest.writeValue(mLocationLatitude);
		dest.writeValue(mLocationLongitude);
	}

	public static final Creator<SignatureConfig> CREATOR = new Creator<SignatureConfig>() {
		@Override
		public SignatureConfig createFromParcel(Parcel in) {
			return new SignatureConfig(in);
		}

		@Override
		public SignatureConfig[] newArray(int size) {
			return new SignatureConfig[size];
		}
	};
}
