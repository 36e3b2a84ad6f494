/*
 * Models a reading task area and carries it both as an Android Parcel and by Java serialization.
 * The Parcel form writes the id, the four flags in one boolean array, the four PDF values, the
 * page and the document reference number, and then the page bitmap rectangle as a Parcelable. Java
 * serialization writes the non-transient fields by default and adds the bitmap rectangle as a
 * four-float array, since RectF is not Serializable. The two screen rectangles exist in memory
 * only and come back empty.
 */
package com.evberel.signature;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A confirm-reading task area on a document page: its position in PDF points, its rectangle on
 * the page bitmap and on screen, and its state.
 */
public class ReadingTaskRectangle implements Parcelable, Serializable {

	private static final long serialVersionUID = -3946203937810254916L;

	public String mId;
	public boolean mIsEnabled = true;
	public boolean mRequired;

	/** Position and size in PDF points. */
	public float mPDF_X;
	public float mPDF_Y;
	public float mPDF_Width;
	public float mPDF_Height;

	private boolean mIsCompleted;
	private boolean mSelected;
	private int mPage;
	/**
	 * Stays 1 unless set.
	 */
	private int mDocRefNumber = 1;

	/** Rectangle on the page bitmap; written by hand in writeObject. */
	private transient RectF mDocRect = new RectF();
	private transient RectF mScreenRect = new RectF();
	private transient RectF mOldScreenRect = new RectF();

	public static final Parcelable.Creator<ReadingTaskRectangle> CREATOR = new Parcelable.Creator<ReadingTaskRectangle>() {
		public ReadingTaskRectangle createFromParcel(Parcel in) {
			return new ReadingTaskRectangle(in);
		}

		public ReadingTaskRectangle[] newArray(int size) {
			return new ReadingTaskRectangle[size];
		}
	};

	public ReadingTaskRectangle() {
	}

	/**
	 * Reads in the order writeToParcel writes; the screen rectangles are not parcelled.
	 */
	public ReadingTaskRectangle(Parcel in) {
		mId = in.readString();
		boolean[] flags = new boolean[4];
		// The array length of 4 must match the array written by writeToParcel.
		in.readBooleanArray(flags);
		mIsEnabled = flags[0];
		mRequired = flags[1];
		mIsCompleted = flags[2];
		mSelected = flags[3];
		mPDF_X = in.readFloat();
		mPDF_Y = in.readFloat();
		mPDF_Width = in.readFloat();
		mPDF_Height = in.readFloat();
		mPage = in.readInt();
		mDocRefNumber = in.readInt();
		// The two screen rectangles keep the empty rectangles from their field initializers.
		mDocRect = in.readParcelable(RectF.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeBooleanArray(new boolean[]{mIsEnabled, mRequired, mIsCompleted, mSelected});
		dest.writeFloat(mPDF_X);
		dest.writeFloat(mPDF_Y);
		dest.writeFloat(mPDF_Width);
		dest.writeFloat(mPDF_Height);
		dest.writeInt(mPage);
		dest.writeInt(mDocRefNumber);
		dest.writeParcelable(mDocRect, flags);
	}

	public RectF getDocRect() {
		return mDocRect;
	}

	public void setDocRect(RectF docRect) {
		mDocRect = docRect;
	}

	public RectF getScreenRect() {
		return mScreenRect;
	}

	/**
	 * Returns the live rectangle rather than a copy, so callers can update it in place.
	 */
	public RectF getOldScreenRect() {
		return mOldScreenRect;
	}

	/** 1-based page number. */
	public int getPage() {
		return mPage;
	}

	public void setPage(int page) {
		mPage = page;
	}

	public int getDocRefNumber() {
		return mDocRefNumber;
	}

	public void setDocRefNumber(Integer docRefNumber) {
		mDocRefNumber = docRefNumber;
	}

	public boolean isCompleted() {
		return mIsCompleted;
	}

	public void setIsCompleted(boolean isCompleted) {
		mIsCompleted = isCompleted;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Stored as left, top, right, bottom, the order readObject uses to rebuild the RectF; this
		// needs a non-null mDocRect.
		out.writeObject(new float[]{mDocRect.left, mDocRect.top, mDocRect.right, mDocRect.bottom});
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		float[] r = (float[]) in.readObject();
		mDocRect = new RectF(r[0], r[1], r[2], r[3]);
		// defaultReadObject skips transient fields and field initializers do not run on
		// deserialization, so without these lines the screen rectangles would be null.
		mScreenRect = new RectF();
		mOldScreenRect = new RectF();
	}
}
