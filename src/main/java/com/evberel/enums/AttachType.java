package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where an attachment comes from. Read from the dialog values with valueOf; saved in a Bundle as a Parcelable.
 */
public enum AttachType implements Parcelable
{
    CAMERA, GALLERY, FILE;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Written as ordinal, so this write and the read in createFromParcel must stay symmetric.
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<AttachType> CREATOR = new Creator<AttachType>()
    {
        @Override
        public AttachType createFromParcel(Parcel source)
        {
            return AttachType.values()[source.readInt()];
        }

        @Override
        public AttachType[] newArray(int size)
        {
            return new AttachType[size];
        }
    };
}
