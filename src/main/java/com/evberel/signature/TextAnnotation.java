package com.evberel.signature;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;

import com.evberel.helper.AppContext;
import com.evberel.helper.Fonts;
import com.evberel.helper.Rects;
import com.evberel.signature_sdk.R;
import com.evberel.ui.TouchImageView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * A typewriter (text) annotation on a page. The text is placed at a baseline position, kept
 * both on the page bitmap (doc, in pixels) and on the screen; mDocmatrix maps the screen to the
 * page, so the text size on the page is the paint's (screen) text size times its scale. The
 * "old screen" values are the screen state at the start of a move or zoom, which is then mapped
 * by the whole gesture's matrix.
 */
public class TextAnnotation implements Parcelable, Serializable, Comparable<TextAnnotation>
{
	private static final long serialVersionUID = -2374185040917627368L;

	public String mId;
	public String mText;
	/** True when the text is allowed (see check4AllowedText). */
	public boolean mValid;
	public boolean mSelected;
	public boolean mIsEnabled = true;
	/** 1-based page number. */
	public int mPage;
	public int mDocRefNumber = 1;
	/** Height of the page bitmap, in pixels. */
	public int mDocHeight;
	public Date mLocalTimeInUtc;

	/** Text size on the page bitmap and on the screen when the old screen state was saved. */
	public float mDocTextSize;
	public float mOldScreenTextSize;
	/** Font name (value of font_namesValuesArray) and font family name of the text. */
	public String mTypefaceString;
	public String mFontfamilyName;

	/** Baseline start of the text: on the page, on the screen and saved screen position. */
	public float[] mDocPos = new float[2];
	public float[] mScreenPos = new float[2];
	private float[] mOldScreenPos = new float[2];

	/** Colour, typeface, alignment and screen text size; written by hand. */
	public transient Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Screen to page bitmap; written by hand. */
	public transient Matrix mDocmatrix = new Matrix();
	/** Bounds of the text on the page; written by hand. The screen rects are not kept. */
	public transient RectF mDocRect = new RectF();
	public transient RectF mScreenRect = new RectF();
	public transient RectF mOldScreenRect = new RectF();

	/** Pixels to points of the page bitmap. */
	private float mPointsFactor = 1f;

	public static final Parcelable.Creator<TextAnnotation> CREATOR = new Parcelable.Creator<TextAnnotation>()
	{
		@Override
		public TextAnnotation createFromParcel(Parcel in)
		{
			return new TextAnnotation(in);
		}

		@Override
		public TextAnnotation[] newArray(int size)
		{
			return new TextAnnotation[size];
		}
	};

	/**
	 * An empty annotation without text (not valid), e.g. the placeholder for "none selected".
	 */
	public TextAnnotation()
	{
		mText = "";
	}

	public TextAnnotation(String text)
	{
		mId = UUID.randomUUID().toString();
		mText = text;
		mValid = check4AllowedText(text);
		mLocalTimeInUtc = new Date();
	}

	/**
	 * A deep copy; paint, matrix, rects and positions are the copy's own.
	 */
	public TextAnnotation(TextAnnotation other)
	{
		mId = other.mId;
		mText = other.mText;
		mValid = other.mValid;
		mSelected = other.mSelected;
		mIsEnabled = other.mIsEnabled;
		mPage = other.mPage;
		mDocRefNumber = other.mDocRefNumber;
		mDocHeight = other.mDocHeight;
		mLocalTimeInUtc = (other.mLocalTimeInUtc != null) ? new Date(other.mLocalTimeInUtc.getTime()) : null;
		mDocTextSize = other.mDocTextSize;
		mOldScreenTextSize = other.mOldScreenTextSize;
		mTypefaceString = other.mTypefaceString;
		mFontfamilyName = other.mFontfamilyName;
		mDocPos = other.mDocPos.clone();
		mScreenPos = other.mScreenPos.clone();
		mOldScreenPos = other.mOldScreenPos.clone();
		mPaint = new Paint(other.mPaint);
		mDocmatrix = new Matrix(other.mDocmatrix);
		mDocRect = new RectF(other.mDocRect);
		mScreenRect = new RectF(other.mScreenRect);
		mOldScreenRect = new RectF(other.mOldScreenRect);
		mPointsFactor = other.mPointsFactor;
	}

	/**
	 * Reads in the order writeToParcel writes.
	 */
	private TextAnnotation(Parcel in)
	{
		mId = in.readString();
		mText = in.readString();
		boolean[] flags = new boolean[3];
		in.readBooleanArray(flags);
		mValid = flags[0];
		mSelected = flags[1];
		mIsEnabled = flags[2];
		mPage = in.readInt();
		mDocRefNumber = in.readInt();
		mDocHeight = in.readInt();
		long time = in.readLong();
		mLocalTimeInUtc = (time >= 0) ? new Date(time) : null;
		mDocTextSize = in.readFloat();
		mOldScreenTextSize = in.readFloat();
		mTypefaceString = in.readString();
		mFontfamilyName = in.readString();
		mPointsFactor = in.readFloat();
		in.readFloatArray(mDocPos);
		RectF docRect = in.readParcelable(RectF.class.getClassLoader());
		mDocRect = (docRect != null) ? docRect : new RectF();
		float[] values = new float[9];
		in.readFloatArray(values);
		mDocmatrix.setValues(values);
		readPaint(in.readInt(), in.readFloat(), in.readInt(), in.readInt());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The page side only: the screen state is rebuilt by MapDoc2Screen.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mId);
		dest.writeString(mText);
		dest.writeBooleanArray(new boolean[] { mValid, mSelected, mIsEnabled });
		dest.writeInt(mPage);
		dest.writeInt(mDocRefNumber);
		dest.writeInt(mDocHeight);
		dest.writeLong((mLocalTimeInUtc != null) ? mLocalTimeInUtc.getTime() : -1);
		dest.writeFloat(mDocTextSize);
		dest.writeFloat(mOldScreenTextSize);
		dest.writeString(mTypefaceString);
		dest.writeString(mFontfamilyName);
		dest.writeFloat(mPointsFactor);
		dest.writeFloatArray(mDocPos);
		dest.writeParcelable(mDocRect, flags);
		float[] values = new float[9];
		mDocmatrix.getValues(values);
		dest.writeFloatArray(values);
		dest.writeInt(mPaint.getColor());
		dest.writeFloat(mPaint.getTextSize());
		dest.writeInt(getTypefaceStyle());
		dest.writeInt(mPaint.getTextAlign().ordinal());
	}

	/**
	 * Text is allowed when it has other characters than white space and is not the default text
	 * a new annotation shows before anything is typed.
	 */
	public static boolean check4AllowedText(String text)
	{
		if (text == null || text.trim().isEmpty())
			return false;
		if (AppContext.mResources != null
				&& text.equals(AppContext.mResources.getString(R.string.default_textannotation_text)))
			return false;
		return true;
	}

	public TextAnnotation backup()
	{
		return new TextAnnotation(this);
	}

	public String getText()
	{
		return mText;
	}

	/** The paint's alignment as layout alignment (left is normal). */
	public Layout.Alignment getTextAlign()
	{
		switch (mPaint.getTextAlign())
		{
			case CENTER:
				return Layout.Alignment.ALIGN_CENTER;
			case RIGHT:
				return Layout.Alignment.ALIGN_OPPOSITE;
			default:
				return Layout.Alignment.ALIGN_NORMAL;
		}
	}

	public float getPointsFactor()
	{
		return mPointsFactor;
	}

	public void setPointsFactor(float pointsFactor)
	{
		mPointsFactor = pointsFactor;
	}

	/**
	 * Builds the screen rect from the text, the paint and the screen position, and from these the
	 * page rect and position through mDocmatrix. A never saved old screen state is set to it.
	 */
	public void generateAllTextRects()
	{
		String text = (mText != null) ? mText : "";
		float width = mPaint.measureText(text);
		Paint.FontMetrics metrics = mPaint.getFontMetrics();
		float left = mScreenPos[0];
		if (mPaint.getTextAlign() == Paint.Align.CENTER)
			left -= width / 2;
		else if (mPaint.getTextAlign() == Paint.Align.RIGHT)
			left -= width;
		mScreenRect.set(left, mScreenPos[1] + metrics.ascent, left + width, mScreenPos[1] + metrics.descent);

		mDocmatrix.mapRect(mDocRect, mScreenRect);
		float[] pos = mScreenPos.clone();
		mDocmatrix.mapPoints(pos);
		mDocPos = pos;

		if (mOldScreenRect.isEmpty())
			SaveScreen2OldScreen();
	}

	/**
	 * Maps the page rect and position to the screen by the given page to screen matrix; the
	 * screen text size follows its scale.
	 */
	public void MapDoc2Screen(Matrix doc2Screen)
	{
		doc2Screen.mapRect(mScreenRect, mDocRect);
		float[] pos = mDocPos.clone();
		doc2Screen.mapPoints(pos);
		mScreenPos = pos;
		mPaint.setTextSize(mDocTextSize * TouchImageView.getScaleFromMatrix(doc2Screen));
	}

	/**
	 * Maps the screen rect and position to the page by the given screen to page matrix, which
	 * becomes the annotation's mDocmatrix.
	 */
	public void MapScreen2Doc(Matrix screen2Doc)
	{
		mDocmatrix = screen2Doc;
		screen2Doc.mapRect(mDocRect, mScreenRect);
		float[] pos = mScreenPos.clone();
		screen2Doc.mapPoints(pos);
		mDocPos = pos;
		mDocTextSize = mPaint.getTextSize() * TouchImageView.getScaleFromMatrix(screen2Doc);
	}

	/**
	 * Maps the saved screen state by the matrix of the gesture into the current screen state.
	 */
	public void MapOldScreen2Screen(Matrix matrix)
	{
		matrix.mapRect(mScreenRect, mOldScreenRect);
		float[] pos = mOldScreenPos.clone();
		matrix.mapPoints(pos);
		mScreenPos = pos;
		mPaint.setTextSize(mOldScreenTextSize * TouchImageView.getScaleFromMatrix(matrix));
	}

	/** Saves the current screen rect, position and text size as the old screen state. */
	public void SaveScreen2OldScreen()
	{
		mOldScreenRect.set(mScreenRect);
		mOldScreenPos = mScreenPos.clone();
		mOldScreenTextSize = mPaint.getTextSize();
	}

	/**
	 * Orders by document, then page, the order of the pages of a workstep.
	 */
	@Override
	public int compareTo(TextAnnotation other)
	{
		if (mDocRefNumber != other.mDocRefNumber)
			return (mDocRefNumber < other.mDocRefNumber) ? -1 : 1;
		return (mPage < other.mPage) ? -1 : ((mPage == other.mPage) ? 0 : 1);
	}

	private int getTypefaceStyle()
	{
		Typeface typeface = mPaint.getTypeface();
		return (typeface != null) ? typeface.getStyle() : Typeface.NORMAL;
	}

	/**
	 * Rebuilds the paint; the typeface comes from the font family, or the default font of the
	 * style when that cannot be loaded.
	 */
	private void readPaint(int color, float textSize, int style, int align)
	{
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(color);
		mPaint.setTextSize(textSize);
		mPaint.setTextAlign(Paint.Align.values()[align]);
		Typeface typeface = null;
		if (mFontfamilyName != null && AppContext.mContext != null)
		{
			try
			{
				typeface = Fonts.getFontFromFontFamilyName(mFontfamilyName,
						(style & Typeface.BOLD) != 0, (style & Typeface.ITALIC) != 0);
			}
			catch (Exception e)
			{
				typeface = null;
			}
		}
		mPaint.setTypeface((typeface != null) ? typeface : Typeface.defaultFromStyle(style));
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		Rects.writeRectF(out, mDocRect);
		float[] values = new float[9];
		mDocmatrix.getValues(values);
		out.writeObject(values);
		out.writeInt(mPaint.getColor());
		out.writeFloat(mPaint.getTextSize());
		out.writeInt(getTypefaceStyle());
		out.writeInt(mPaint.getTextAlign().ordinal());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		mDocRect = Rects.readRectF(in);
		if (mDocRect == null)
			mDocRect = new RectF();
		mDocmatrix = new Matrix();
		mDocmatrix.setValues((float[]) in.readObject());
		readPaint(in.readInt(), in.readFloat(), in.readInt(), in.readInt());
		mScreenRect = new RectF();
		mOldScreenRect = new RectF();
	}
}
