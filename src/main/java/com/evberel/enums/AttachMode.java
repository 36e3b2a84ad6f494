package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How an attachment is added. Read from the dialog values with valueOf; saved in a Bundle as a Parcelable.
 */
public enum AttachMode implements Parcelable
{
    asFile, asNewPage;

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

    public static final Parcelable.Creator<AttachMode> CREATOR = new Creator<AttachMode>()
    {
        @Override
        public AttachMode createFromParcel(Parcel source)
        {
            return AttachMode.values()[source.readInt()];
        }

        @Override
        public AttachMode[] newArray(int size)
        {
            return new AttachMode[size];
        }
    };
}
