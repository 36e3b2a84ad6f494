/*
 * Holds one picture field and moves it three ways: through a Parcel between Android components,
 * through Java serialization, and out as JDOM XML elements. The parcel path writes and reads
 * fields in one fixed order, packing six flags into a boolean array and the time into a long. Java
 * serialization writes the public fields by default, while the three RectF values are transient;
 * writeObject and readObject store only the picture rectangle. clone copies the rectangles so a
 * copy can be moved on screen without changing the original's.
 */
package com.evberel.picture;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.jdom2.Element;

/**
 * A picture annotation field on a document page: its position in PDF points, its rectangle on
 * the page bitmap and on screen, its limits and state, and the picture taken for it.
 */
public class PictureRectangle implements Parcelable, Serializable, Cloneable {

	/**
	 * Kept fixed so that streams written earlier stay readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 4460813290524815871L;

	public String mId;
	public int mIndex;
	public int mPage;
	/**
	 * These defaults hold for objects made with the no-argument constructor; the Parcel
	 * constructor overwrites them with the parcelled values.
	 */
	public int mDocRefNumber = 1;
	public boolean mIsAdhoc;
	public boolean mIsCompleted;
	public boolean mIsEnabled = true;
	public boolean mIsRequired;
	public boolean mSelected;
	public boolean mAddAsAttachment;
	public int mColorDepth;
	public int mMinResolution;
	public int mMaxResolution;
	public Date mLocalTimeInUtc;
	public byte[] mPictureImageBytes;

	/** Position and size in PDF points. */
	public float mPDF_X;
	public float mPDF_Y;
	public float mPDF_Width;
	public float mPDF_Height;

	/** Rectangle on the page bitmap; written by hand in writeObject. */
	private transient RectF mPictureRect = new RectF();
	/**
	 * The screen rectangles are neither parcelled nor serialized; after unparcelling they keep the
	 * empty RectF from their initializers.
	 */
	private transient RectF mScreenRect = new RectF();
	private transient RectF mOldScreenRect = new RectF();

	public static final Parcelable.Creator<PictureRectangle> CREATOR = new Parcelable.Creator<PictureRectangle>() {
		public PictureRectangle createFromParcel(Parcel in) {
			return new PictureRectangle(in);
		}

		public PictureRectangle[] newArray(int size) {
			return new PictureRectangle[size];
		}
	};

	public PictureRectangle() {
	}

	/**
	 * Reads in the order writeToParcel writes; the screen rectangles are not parcelled.
	 */
	public PictureRectangle(Parcel in) {
		mId = in.readString();
		mIndex = in.readInt();
		mPage = in.readInt();
		mDocRefNumber = in.readInt();
		// The length must be 6 to match the array writeToParcel writes; Parcel.readBooleanArray
		// throws when the lengths differ.
		boolean[] flags = new boolean[6];
		in.readBooleanArray(flags);
		mIsAdhoc = flags[0];
		mIsCompleted = flags[1];
		mIsEnabled = flags[2];
		mIsRequired = flags[3];
		mSelected = flags[4];
		mAddAsAttachment = flags[5];
		mColorDepth = in.readInt();
		mMinResolution = in.readInt();
		mMaxResolution = in.readInt();
		long time = in.readLong();
		// 0 stands for no time, so a Date at epoch zero also reads back as null.
		mLocalTimeInUtc = time != 0 ? new Date(time) : null;
		mPictureImageBytes = in.createByteArray();
		mPDF_X = in.readFloat();
		mPDF_Y = in.readFloat();
		mPDF_Width = in.readFloat();
		mPDF_Height = in.readFloat();
		// The RectF class loader lets the Parcel build the rectangle; a null written rectangle
		// reads back as null.
		mPictureRect = in.readParcelable(RectF.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeInt(mIndex);
		dest.writeInt(mPage);
		dest.writeInt(mDocRefNumber);
		// Any change of order or count here must be made in the Parcel constructor too.
		dest.writeBooleanArray(new boolean[]{mIsAdhoc, mIsCompleted, mIsEnabled, mIsRequired, mSelected, mAddAsAttachment});
		dest.writeInt(mColorDepth);
		dest.writeInt(mMinResolution);
		dest.writeInt(mMaxResolution);
		// A null time is written as 0, which the constructor turns back into null.
		dest.writeLong(mLocalTimeInUtc != null ? mLocalTimeInUtc.getTime() : 0);
		dest.writeByteArray(mPictureImageBytes);
		dest.writeFloat(mPDF_X);
		dest.writeFloat(mPDF_Y);
		dest.writeFloat(mPDF_Width);
		dest.writeFloat(mPDF_Height);
		dest.writeParcelable(mPictureRect, flags);
	}

	public RectF getPictureRect() {
		return mPictureRect;
	}

	public void setPictureRect(RectF pictureRect) {
		mPictureRect = pictureRect;
	}

	public RectF getScreenRect() {
		return mScreenRect;
	}

	public void setScreenRect(RectF screenRect) {
		mScreenRect = screenRect;
	}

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

	/**
	 * The Integer is unboxed, so passing null throws a NullPointerException.
	 */
	public void setDocRefNumber(Integer docRefNumber) {
		mDocRefNumber = docRefNumber;
	}

	public void setColorDepth(int colorDepth) {
		mColorDepth = colorDepth;
	}

	public boolean isSelected() {
		return mSelected;
	}

	/** Adhoc fields are the ones placed by the user, their ids start with "adhoc_". */
	public boolean isPictureAdhoc() {
		// Either test is enough, e.g. id "adhoc_3" counts as adhoc even when mIsAdhoc is false.
		return mIsAdhoc || (mId != null && mId.startsWith("adhoc_"));
	}

	@Override
	public PictureRectangle clone() {
		try {
			PictureRectangle copy = (PictureRectangle) super.clone();
			// super.clone copies fields shallowly, so each RectF is copied here; the image bytes
			// and the Date stay shared with the original.
			copy.mPictureRect = new RectF(mPictureRect);
			copy.mScreenRect = new RectF(mScreenRect);
			copy.mOldScreenRect = new RectF(mOldScreenRect);
			return copy;
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so super.clone cannot throw here.
			throw new AssertionError(e);
		}
	}

	/**
	 * One PictureAnnotationConfiguration element per rectangle, in the form that
	 * PictureAnnotationConfiguration.FromXmlElement reads.
	 */
	public static ArrayList<Element> pictureRectanglesToXmlElements(ArrayList<PictureRectangle> rects) {
		ArrayList<Element> elements = new ArrayList<Element>();
		// Only id, reference, page, attachment flag, limits and PDF position are written; floats
		// use String.valueOf, e.g. 72.5 gives "72.5", and the flag gives "1" or "0".
		for (PictureRectangle rect : rects) {
			Element element = new Element("PictureAnnotationConfiguration");
			element.setAttribute("id", rect.mId);
			element.setAttribute("DocRefNumber", String.valueOf(rect.mDocRefNumber));
			element.setAttribute("page", String.valueOf(rect.mPage));
			element.setAttribute("addAsAttachment", rect.mAddAsAttachment ? "1" : "0");
			element.setAttribute("colorDepth", String.valueOf(rect.mColorDepth));
			element.setAttribute("minResolution", String.valueOf(rect.mMinResolution));
			element.setAttribute("maxResolution", String.valueOf(rect.mMaxResolution));
			Element position = new Element("Position");
			position.setAttribute("positionX", String.valueOf(rect.mPDF_X));
			position.setAttribute("positionY", String.valueOf(rect.mPDF_Y));
			position.setAttribute("width", String.valueOf(rect.mPDF_Width));
			position.setAttribute("height", String.valueOf(rect.mPDF_Height));
			element.addContent(position);
			elements.add(element);
		}
		return elements;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// After the default fields the picture rectangle follows as left, top, right, bottom;
		// mPictureRect must not be null here.
		out.writeObject(new float[]{mPictureRect.left, mPictureRect.top, mPictureRect.right, mPictureRect.bottom});
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Reads the four floats in the order writeObject wrote them.
		float[] r = (float[]) in.readObject();
		mPictureRect = new RectF(r[0], r[1], r[2], r[3]);
		// Transient fields are null after defaultReadObject, so the screen rectangles are
		// recreated empty.
		mScreenRect = new RectF();
		mOldScreenRect = new RectF();
	}
}
