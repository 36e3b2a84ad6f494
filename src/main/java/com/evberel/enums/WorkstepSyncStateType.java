/*
 * Four sync source kinds, made Parcelable so they travel through a Parcel as their ordinal int.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

public enum WorkstepSyncStateType implements Parcelable
{
	WorkstepDocument,
	WorkstepLink,
	URL,
	Template;

	public static final Parcelable.Creator<WorkstepSyncStateType> CREATOR = new Parcelable.Creator<WorkstepSyncStateType>()
	{
		@Override
		public WorkstepSyncStateType createFromParcel(Parcel in)
		{
			// Reads the ordinal written by writeToParcel, so reordering constants changes what a
			// written value maps to, and an out-of-range int throws
			// ArrayIndexOutOfBoundsException.
			return WorkstepSyncStateType.values()[in.readInt()];
		}

		@Override
		public WorkstepSyncStateType[] newArray(int size)
		{
			return new WorkstepSyncStateType[size];
		}
	};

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
}
