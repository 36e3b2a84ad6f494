/*
 * Describes a signature field rectangle: x, y, width and height on page PageNr, measured from
 * ReferenceCorner, plus a document reference number that defaults to 1. The Parcel constructor
 * reads all seven values in exactly the order writeToParcel writes them.
 */
package com.evberel.workstepcontroller.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SigFieldPosition implements Serializable, Parcelable {

	private static final long serialVersionUID = -3234586332146108692L;
	public float x;
	public float y;
	public float width;
	public float height;
	public int PageNr;
	public String ReferenceCorner;
	/**
	 * The default of 1 only applies to objects built with the no-arg constructor; the Parcel
	 * constructor replaces it with the value that was written.
	 */
	public int mDocRefNumber = 1;

	public SigFieldPosition() {
		this.ReferenceCorner = "Lower_Left";
	}

	public SigFieldPosition(Parcel in) {
		x = in.readFloat();
		y = in.readFloat();
		width = in.readFloat();
		height = in.readFloat();
		PageNr = in.readInt();
		// mDocRefNumber is read before ReferenceCorner to match writeToParcel, not the order the
		// fields are declared in.
		mDocRefNumber = in.readInt();
		ReferenceCorner = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(x);
		dest.writeFloat(y);
		dest.writeFloat(width);
		dest.writeFloat(height);
		dest.writeInt(PageNr);
		dest.writeInt(mDocRefNumber);
		dest.writeString(ReferenceCorner);
	}
	
	public static final Creator<SigFieldPosition> CREATOR = new Creator<SigFieldPosition>() {
		@Override
		public SigFieldPosition createFromParcel(Parcel in) {
			return new SigFieldPosition(in);
		}

		@Override
		public SigFieldPosition[] newArray(int size) {
			return new SigFieldPosition[size];
		}
	};
}
