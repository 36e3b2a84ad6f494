/*
 * Parcelable sync states of a workstep document: writeToParcel stores the ordinal and CREATOR maps
 * it back through values().
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sync state of a workstep document in the sync list.
 */
public enum SyncState implements Parcelable
{
    /**
     * Order defines the parcelled value: error is written as 4, and a constant inserted before it
     * would shift every later number.
     */
    unsynced, syncing, downloading, loadingImages, error;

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

    public static final Parcelable.Creator<SyncState> CREATOR = new Creator<SyncState>()
    {
        @Override
        public SyncState createFromParcel(Parcel source)
        {
            return SyncState.values()[source.readInt()];
        }

        @Override
        public SyncState[] newArray(int size)
        {
            return new SyncState[size];
        }
    };
}
