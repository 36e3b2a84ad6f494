package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which pages to rotate and by how much: one page (docRefNumber and 1-based page number) or all
 * pages, clockwise by the given angle.
 */
public class PageRotationConfiguration implements Parcelable
{
	public int mDocRefNumber;
	public int mNumber;
	public boolean mAllPages;
	public int mClockwiseAngle;

	public PageRotationConfiguration()
	{
	}

	protected PageRotationConfiguration(Parcel in)
	{
		mDocRefNumber = in.readInt();
		mNumber = in.readInt();
		mAllPages = in.readInt() != 0;
		mClockwiseAngle = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Read back in the same order by the Parcel constructor.
		dest.writeInt(mDocRefNumber);
		dest.writeInt(mNumber);
		dest.writeInt(mAllPages ? 1 : 0);
		dest.writeInt(mClockwiseAngle);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<PageRotationConfiguration> CREATOR = new Creator<PageRotationConfiguration>()
	{
		@Override
		public PageRotationConfiguration createFromParcel(Parcel in)
		{
			return new PageRotationConfiguration(in);
		}

		@Override
		public PageRotationConfiguration[] newArray(int size)
		{
			return new PageRotationConfiguration[size];
		}
	};
}
