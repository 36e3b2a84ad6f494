/*
 * Lists the UI edit modes, each holding a number that is a distinct power of two except none,
 * which holds 0. Parcelable support writes the ordinal rather than that number and reads it back
 * through values().
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The possible edit mode for the UI.
 */
public enum EditMode implements Parcelable{
	Formfilling(1), 
	Textannotation(2),
	Autostep(4),
	CreateNewSignRect(8),
	FreehandAnnotation(16),
	PictureAnnotation(32),
	ThumbnailShow(64),
	none(0);
	
	private int mNumber;
	
	EditMode(int number)
	{
		mNumber = number;
	}
	
	public int getNumber()
	{
		return mNumber;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The ordinal, not mNumber, goes into the parcel, so the writer and createFromParcel must
		// share the same constant order.
		dest.writeInt(this.ordinal());
	}
	
	  public static final Parcelable.Creator<EditMode> CREATOR = new Creator<EditMode>()
	    {
	        @Override
	        public EditMode createFromParcel(Parcel source)
	        {
	            // An int outside 0..7 throws ArrayIndexOutOfBoundsException instead of falling
	            // back to none.
	            return EditMode.values()[source.readInt()];
	        }

	        @Override
	        public EditMode[] newArray(int size)
	        {
	            return new EditMode[size];
	        }
	    };
}
