/*
 * Lists binding types, with NONE as the last constant, and passes them through Android parcels as
 * their ordinal.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The binding types.
 */
public enum IBindingType implements Parcelable{
	HashBinding,
	SignOnPhoneTransactionBinding,
	SignOnPhoneHashBinding,
	SignOnPhoneMultiBinding,
	NONE;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.ordinal());
		
	}

	public static final Creator<IBindingType> CREATOR = new Creator<IBindingType> ()
	{
		@Override
		public IBindingType createFromParcel(Parcel source)
		{
			// The ordinal is read back by indexing values(), so both sides must agree on constant
			// order; an int outside 0..4 throws ArrayIndexOutOfBoundsException.
			return IBindingType.values()[source.readInt()];
		}

		@Override
		public IBindingType[] newArray(int size)
		{
			return new IBindingType[size];
		}
	};
}
