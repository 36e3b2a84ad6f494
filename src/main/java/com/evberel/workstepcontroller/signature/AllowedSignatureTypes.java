/*
 * Describes one signature type entry: an id, a SigType and a flag saying whether it is preferred.
 * getDeepCopy copies the three fields into a new object through the private copy constructor,
 * while the same SigType reference is shared. Parcel transfer writes the id, then the SigType as a
 * nested Parcelable, then the flag as a byte.
 */
package com.evberel.workstepcontroller.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.SigType;

import java.io.Serializable;

public class AllowedSignatureTypes implements Serializable, Parcelable {
    private static final long serialVersionUID = -4798891215392430444L;
    public String mId;
    public SigType mSigType;
    public boolean mPreferred;

    public AllowedSignatureTypes(String id, SigType sigType, boolean preferred) {
        mId = id;
        mSigType = sigType;
        mPreferred = preferred;
    }
    
	/**
	 * Private copy constructor, reached only through getDeepCopy.
	 */
	private AllowedSignatureTypes(AllowedSignatureTypes allowedSigTypes) {
		mId = allowedSigTypes.mId;
		mSigType = allowedSigTypes.mSigType;
		mPreferred = allowedSigTypes.mPreferred;
	}

	public AllowedSignatureTypes getDeepCopy() {
		return new AllowedSignatureTypes(this);
	}
    
    protected AllowedSignatureTypes(Parcel in) {
        mId = in.readString();
        // SigType must itself be Parcelable; passing its class loader lets the framework locate
        // its CREATOR.
        mSigType = in.readParcelable(SigType.class.getClassLoader());
        // The flag travels as one byte, 1 for true and 0 for false; any non-zero byte reads back
        // as true.
        mPreferred = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeParcelable(mSigType, flags);
        dest.writeByte((byte) (mPreferred ? 1 : 0));
    }
    
	public static final Creator<AllowedSignatureTypes> CREATOR = new Creator<AllowedSignatureTypes>() {
		@Override
		public AllowedSignatureTypes createFromParcel(Parcel in) {
			return new AllowedSignatureTypes(in);
		}

		@Override
		public AllowedSignatureTypes[] newArray(int size) {
			return new AllowedSignatureTypes[size];
		}
	};
}
