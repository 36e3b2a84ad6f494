/*
 * Records a point on a PDF page together with the corner it is measured from, which defaults to
 * "Lower_Left". Location is transient, so Java serialization writes it by hand: writeObject
 * appends a presence flag and the two coordinates after the default fields, and readObject reads
 * them back in that order. Parcel transfer is separate and writes the point with writeParcelable
 * and then the corner string.
 */
package com.evberel.workstepcontroller.signature;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CorrespondingPdfPagePositionOfActiveArea implements Serializable, Parcelable {

	private static final long serialVersionUID = -1449417829057014099L;
	public transient PointF Location;
	public String ReferenceCorner;

	public CorrespondingPdfPagePositionOfActiveArea() {
		this.ReferenceCorner = "Lower_Left";
	}

	/**
	 * Reads in Parcel order, point first and then corner, the reverse of the serialized layout; a
	 * null corner written by the sender stays null rather than taking the default.
	 */
	public CorrespondingPdfPagePositionOfActiveArea(Parcel in) {
		Location = in.readParcelable(PointF.class.getClassLoader());
		ReferenceCorner = in.readString();
	}

	/**
	 * Example: Location (3.5, 7) adds true, 3.5f and 7f after ReferenceCorner; a null Location
	 * adds only false.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeBoolean(Location != null);
		if (Location != null) {
			out.writeFloat(Location.x);
			out.writeFloat(Location.y);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		try {
			if (in.readBoolean()) {
				Location = new PointF(in.readFloat(), in.readFloat());
			}
		} catch (EOFException e) {
			Location = null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(Location, flags);
		dest.writeString(ReferenceCorner);

	}

	public static final Creator<CorrespondingPdfPagePositionOfActiveArea> CREATOR = new Creator<CorrespondingPdfPagePositionOfActiveArea>() {
		@Override
		public CorrespondingPdfPagePositionOfActiveArea createFromParcel(Parcel in) {
			return new CorrespondingPdfPagePositionOfActiveArea(in);
		}

		@Override
		public CorrespondingPdfPagePositionOfActiveArea[] newArray(int size) {
			return new CorrespondingPdfPagePositionOfActiveArea[size];
		}
	};
}
