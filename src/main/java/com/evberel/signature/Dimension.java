/*
 * Holds an integer width and height and carries them through Android Parcels and Java
 * serialization. The Parcel form is just the two ints, width first.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Integer width and height, e.g. the physical size of a signing device in points or the size of
 * its signature area.
 */
public class Dimension implements Parcelable, Serializable {

	private static final long serialVersionUID = -2374601594323153530L;

	/**
	 * Android uses this to rebuild instances from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Dimension> CREATOR = new Parcelable.Creator<Dimension>() {
		public Dimension createFromParcel(Parcel in) {
			return new Dimension(in);
		}

		public Dimension[] newArray(int size) {
			return new Dimension[size];
		}
	};

	private int width;

	private int height;

	/**
	 * Leaves both values at 0.
	 */
	public Dimension() {
	}

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Reads width, then height, the order writeToParcel writes them; changing one side alone would
	 * swap or misread the values.
	 */
	public Dimension(Parcel in) {
		width = in.readInt();
		height = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(width);
		dest.writeInt(height);
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
