/*
 * Signature-field types that travel in a Parcel as their ordinal: writeToParcel writes ordinal()
 * and CREATOR maps it back through values(), so the constant order is part of the format.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Signature types of a signature field. valueOf is called with the lowercased type name.
 */
public enum SigType implements Parcelable
{
    biometricsignature, picture, transactioncode, UNKNOWN, TOMUCHSIGTYPES;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<SigType> CREATOR = new Creator<SigType>()
    {
        @Override
        public SigType createFromParcel(Parcel source)
        {
            // The int is used directly as an index, e.g. 2 gives transactioncode; any value
            // outside 0 to 4 throws ArrayIndexOutOfBoundsException.
            return SigType.values()[source.readInt()];
        }

        @Override
        public SigType[] newArray(int size)
        {
            return new SigType[size];
        }
    };
}
